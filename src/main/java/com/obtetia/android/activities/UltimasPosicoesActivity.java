/*
 * Lists a vehicle's recorded positions: the latest ones on opening, or those of a day picked from
 * the calendar menu. Each load first runs TaskCheckInternet. When that reports a connection, a
 * progress dialog is shown and TaskGetPositions runs, and its result reaches Loaded, which sorts
 * the positions and hands them to AdapterEnderecos. On the opening load, each task is guarded by a
 * TaskCanceler posted on handler for 90 seconds and removed when the task reports back. A "BLOCK"
 * broadcast received while the screen is resumed sends the user to login.
 */
package com.obtetia.android.activities;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obtetia.android.ActivityLogin;
import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.adapters.AdapterEnderecos;
import com.obtetia.android.entity.posicao;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.tasks.TaskCheckInternet;
import com.obtetia.android.tasks.TaskGetPositions;
import com.obtetia.android.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UltimasPosicoesActivity extends AppCompatActivity {

    /**
     * Filled by Loaded from the task result and sorted in place before it reaches the adapter.
     */
    List<posicao> posicoes;
    /**
     * Progress dialog of the most recent load; Loaded, TaskCanceler and onBackPressed each dismiss
     * whichever dialog this points to.
     */
    SweetAlertDialog pDialog;
    /**
     * Holds the latest fetch so onBackPressed can cancel it; each new load overwrites it.
     */
    TaskGetPositions tgp;

    veiculos veiculo;
    ListView listLiew;
    private Toolbar toolbar;
    /**
     * Holds the latest connectivity check so onBackPressed can cancel it; each new load overwrites
     * it.
     */
    TaskCheckInternet tci;

    private static final String className = "UltimasPosicoesActivity";

    Preferences pref;
    MyReceiver mReceiver;
    DatePickerDialog.OnDateSetListener dpd;
    DatePickerDialog d;

    /**
     * Created with the activity, so cancelers posted here run on the main thread, where dialogs
     * can be shown.
     */
    private Handler handler = new Handler();
    /**
     * Points at the canceler of the task guarded most recently. The listeners remove it when their
     * task reports, so the timeout fires only for a task still running after 90 seconds.
     */
    private TaskCanceler taskCanceler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_ultimas_posicoes);

            toolbar = findViewById(R.id.toolbar);

            listLiew = findViewById(R.id.listLiew);

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            veiculo = App.getVeiculo();

            if (veiculo != null) {

                // The title uses the label when one is set and falls back to the plate.
                if (veiculo.rotulo == null) {
                    setTitle(veiculo.placa);
                } else {
                    setTitle(veiculo.rotulo);
                }

            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // Without a vehicle nothing is loaded and the list stays empty.
            if (veiculo != null) {

                tci = new TaskCheckInternet(this);
                taskCanceler = new TaskCanceler(tci);
                // 90000 ms is the 90 seconds named in the timeout message.
                handler.postDelayed(taskCanceler, 90000);
                tci.setListener(new OnLoadTask() {

                    @Override
                    public void Loaded(Object result) {
                        final boolean connected = (boolean) result;
                        // The check finished in time, so its timeout is dropped before the fetch
                        // gets its own canceler.
                        if (taskCanceler != null && handler != null)
                            handler.removeCallbacks(taskCanceler);
                        if (connected) {

                            pDialog = new SweetAlertDialog(
                                    UltimasPosicoesActivity.this,
                                    SweetAlertDialog.PROGRESS_TYPE);

                            pDialog.getProgressHelper().setBarColor(
                                    Color.parseColor("#A5DC86"));
                            pDialog.setTitleText("Loading");
                            pDialog.setCancelable(false);
                            pDialog.show();

                            // A null date asks for the latest positions; the date picker path
                            // passes a day instead.
                            tgp = new TaskGetPositions(
                                    UltimasPosicoesActivity.this, veiculo,
                                    null, true);

                            // Replacing the field means Loaded removes the fetch's timeout, not
                            // the finished check's.
                            taskCanceler = new TaskCanceler(tgp);
                            handler.postDelayed(taskCanceler, 90000);

                            tgp.setListener(new Loaded());
                            tgp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else {

                            new SweetAlertDialog(
                                    UltimasPosicoesActivity.this,
                                    SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Atenção")
                                    .setContentText(
                                            "Não há nenhuma conexão com internet disponível.")
                                    .show();

                        }
                    }
                });

                tci.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        } catch (Exception e) {
            App.makeLog(e, className, "onCreate", "onCreate");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {

            // A new receiver is made on every resume, and onPause unregisters it.
            mReceiver = new MyReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                    new IntentFilter("BLOCK"));

        } catch (Exception e) {
            App.makeLog(e, className, "onResume", "onResume");
        }
    }

    @Override
    protected void onDestroy() {
        // A timeout still pending is dropped, so no dialog shows on a closed screen.
        if (taskCanceler != null && handler != null)
            handler.removeCallbacks(taskCanceler);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trajetos, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. The dialog and both tasks are stopped afterwards, and
        // cancel(true) lets a running task's thread be interrupted.
        super.onBackPressed();

        if (pDialog != null && pDialog.isShowing())
            pDialog.dismissWithAnimation();

        if (tci != null)
            tci.cancel(true);

        if (tgp != null)
            tgp.cancel(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_calendar) {

            final Calendar myCalendar = Calendar.getInstance();

            // Each picked day runs the same check-then-fetch sequence as onCreate, but no
            // TaskCanceler is posted for these tasks.
            dpd = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {

                    tci = new TaskCheckInternet(
                            UltimasPosicoesActivity.this);

                    tci.setListener(new OnLoadTask() {

                        @Override
                        public void Loaded(Object result) {

                            final boolean connected = (boolean) result;
                            if (connected) {
                                // DatePicker months are zero-based, hence the + 1. Only the day is
                                // padded, so day 5 with monthOfYear 2 puts "05/3/" followed by the
                                // year in the title.
                                String data = (dayOfMonth > 9 ? dayOfMonth
                                        : "0" + dayOfMonth)
                                        + "/" + (monthOfYear + 1) + "/" + year;
                                // This title uses the plate even when the vehicle has a label.
                                setTitle(veiculo.placa + " | " + data);

                                // The request date is unpadded year-month-day, so the same pick
                                // gives the year followed by "-3-5".
                                String date = year + "-" + (monthOfYear + 1)
                                        + "-" + dayOfMonth;

                                pDialog = new SweetAlertDialog(
                                        UltimasPosicoesActivity.this,
                                        SweetAlertDialog.PROGRESS_TYPE);

                                pDialog.getProgressHelper().setBarColor(
                                        Color.parseColor("#A5DC86"));
                                pDialog.setTitleText("Loading");
                                pDialog.setCancelable(false);
                                pDialog.show();

                                // Passing the chosen date instead of null asks the task for that
                                // day's positions.
                                tgp = new TaskGetPositions(
                                        UltimasPosicoesActivity.this, veiculo,
                                        date, true);

                                tgp.setListener(new Loaded());
                                tgp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } else {
                                new SweetAlertDialog(
                                        UltimasPosicoesActivity.this,
                                        SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Atenção")
                                        .setContentText(
                                                "Não há nenhuma conexão com internet disponível.")
                                        .show();
                            }

                        }
                    });

                    tci.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            };

            // The picker opens on today's date from the device calendar.
            d = new DatePickerDialog(UltimasPosicoesActivity.this,
                    dpd, myCalendar.get(Calendar.YEAR), myCalendar
                    .get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));

            d.show();

        }

        // Every menu item is reported as handled, whatever its id.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {

            if (mReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        } catch (Exception e) {
            App.makeLog(e, className, "onPause", "onPause");
        }

    }

    /**
     * Handles the result of either fetch. Null means the request failed, an empty list means no
     * records, and otherwise the sorted list is shown. The progress dialog is dismissed afterwards
     * in every case, even after a logged exception.
     */
    class Loaded implements OnLoadTask {

        @Override
        public void Loaded(Object result) {
            try {
                // Drops the pending timeout so it cannot cancel a task that has already delivered.
                if (taskCanceler != null && handler != null)
                    handler.removeCallbacks(taskCanceler);

                String string_nao_localizado;

                string_nao_localizado = "Não foi possível obter as informações de posicionamento. Tente novamente mais tarde.";

                if (result == null) {

                    new SweetAlertDialog(UltimasPosicoesActivity.this,
                            SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Atenção")
                            .setContentText(string_nao_localizado)
                            .setConfirmText("Ok")
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {

                                        @Override
                                        public void onClick(
                                                SweetAlertDialog sDialog) {

                                            sDialog.dismissWithAnimation();
                                        }
                                    }).show();
                } else {
                    // The result is cast unchecked, so it has to be a List of posicao for the sort
                    // and the adapter to work.
                    posicoes = (List) result;

                    // Exactly 50 entries labels the title as the 50 latest positions.
                    if (posicoes.size() == 50) {

                        setTitle(veiculo.placa + " | 50 últimas");

                    }

                    if (posicoes == null) {

                        string_nao_localizado = "Não foram encontrados registros, tente novamente mais tarde.";

                        new SweetAlertDialog(UltimasPosicoesActivity.this,
                                SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Atenção")
                                .setContentText(string_nao_localizado)
                                .setConfirmText("Ok")
                                .setConfirmClickListener(
                                        new SweetAlertDialog.OnSweetClickListener() {

                                            @Override
                                            public void onClick(
                                                    SweetAlertDialog sDialog) {

                                                sDialog.dismissWithAnimation();
                                            }
                                        }).show();

                    } else if (posicoes.size() < 1) {

                        string_nao_localizado = "Não foram encontrados registros, tente novamente mais tarde.";

                        new SweetAlertDialog(UltimasPosicoesActivity.this,
                                SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Atenção")
                                .setConfirmText("Ok")
                                .setConfirmClickListener(
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(
                                                    SweetAlertDialog
                                                            sweetAlertDialog) {

                                                sweetAlertDialog
                                                        .dismissWithAnimation();

                                            }
                                        })
                                .setContentText(string_nao_localizado).show();

                    } else {

                        // Orders positions oldest first by their "yyyy-MM-dd HH:mm:ss" timestamp, as
                        // a chosen day's arrive. The latest positions come reformatted by the task
                        // and keep the order received.
                        Collections.sort(posicoes, new Comparator<posicao>() {

                            @Override
                            public int compare(posicao p1, posicao p2) {
                                // If either timestamp fails to parse, the exception is logged and
                                // 0 is returned, so that pair counts as equal. Collections.sort is
                                // stable, so such entries keep their relative order, while a
                                // 10:00:00 entry sorts before an 11:30:00 one from the same day.
                                int compareResult = 0;

                                try {
                                    new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss")
                                            .parse(p1.data);
                                    new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss")
                                            .parse(p2.data);

                                    compareResult = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss")
                                            .parse(p1.data)
                                            .compareTo(
                                                    new SimpleDateFormat(
                                                            "yyyy-MM-dd HH:mm:ss")
                                                            .parse(p2.data));

                                } catch (Exception e) {
                                    App.makeLog(e, className, "doInBackground",
                                            "doInBackground");
                                }

                                return compareResult;
                            }
                        });

                        // The new adapter replaces any list shown by an earlier load.
                        listLiew.setAdapter(new AdapterEnderecos(UltimasPosicoesActivity.this, posicoes));

                    }
                }

            } catch (Exception e) {
                App.makeLog(e, className, "Loaded", "Loaded");
            }

            if (pDialog != null && pDialog.isShowing())
                pDialog.dismissWithAnimation();
        }

    }

    /**
     * Posted on handler with a 90-second delay. At that point a task still RUNNING is cancelled,
     * the progress dialog is dismissed and a timeout error is shown; a task that has already
     * finished is left alone.
     */
    public class TaskCanceler implements Runnable {
        private AsyncTask task;

        public TaskCanceler(AsyncTask task) {
            this.task = task;
        }

        public void run() {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
                if (pDialog != null) {
                    pDialog.dismissWithAnimation();
                }

                new SweetAlertDialog(UltimasPosicoesActivity.this,
                        SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText(
                                "A conexão excedeu o limite de 90 segundos, verifique a qualidade do sinal e tendec novamente!")
                        .show();
            }
        }
    }

    /**
     * When a "BLOCK" broadcast arrives, it opens the login screen and finishes this one. It is
     * registered in onResume and removed in onPause, so it acts only while the screen is in the
     * foreground.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //extract our message from intent
            String msg_for_me = intent.getAction();

            if (msg_for_me.equals("BLOCK")) {
                startActivity(new Intent(UltimasPosicoesActivity.this,
                        ActivityLogin.class));
                UltimasPosicoesActivity.this.finish();
            }
        }
    }

}
