/*
 * Lists the stored evento rows, newest first. onCreate reads every row from the local table, sorts
 * the list with newestFirst and gives it to AdapterEventos. The reload menu item shows a progress
 * dialog and runs TaskGetEventos; its LoadedTask callback reads the table again, sorts again and
 * sets a new adapter. The vehicle from App.getVeiculo() only decides whether the title is set. A
 * local "BLOCK" broadcast, listened for between onResume and onPause, sends the user to
 * ActivityLogin.
 */
package com.obtetia.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obtetia.android.ActivityLogin;
import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.adapters.AdapterEventos;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.evento;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.tasks.TaskGetEventos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EventosActivity extends AppCompatActivity {
    Toolbar toolbar;
    ListView listLiew;
    veiculos veiculo;
    MyReceiver mReceiver;
    SweetAlertDialog pDialog;
    /**
     * Whatever ListAll returned. When it is null, sorting is skipped and the adapter is given
     * null.
     */
    List<Object> eventos;

    /**
     * The fully qualified class name is used as the log tag.
     */
    private static final String className = EventosActivity.class.getName();

    TaskGetEventos tge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventos);

        toolbar = findViewById(R.id.toolbar);
        listLiew = findViewById(R.id.listLiew);
        
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar exists here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        veiculo = App.getVeiculo();
        // The title becomes "Eventos" only when a vehicle with a plate exists; otherwise the
        // default title stays.
        if (veiculo != null) {
            if (veiculo.placa != null) {
                setTitle("Eventos");
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventosActivity.this.finish();
            }
        });

        AbstractTable at = new AbstractTable(EventosActivity.this);


        eventos = at.ListAll(new evento());

        if (eventos != null) {
            // Sorts in place, so the adapter gets the ordered list.
            Collections.sort(eventos, newestFirst);
        }

        listLiew.setAdapter(new AdapterEventos(EventosActivity.this, eventos));

        // Not shown here. The reload path dismisses this dialog and replaces it.
        pDialog = new SweetAlertDialog(EventosActivity.this, SweetAlertDialog.PROGRESS_TYPE);
    }

    /**
     * Events newest first, in onCreate and after a reload alike.
     */
    private static final Comparator<Object> newestFirst = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            evento e1 = (evento) o1;
            evento e2 = (evento) o2;

          int compareTo  = 0;
          Date date1;
            Date date2;

            // Newest first; each value is read in either date format, and only when one
            // reads in neither does the comparison fall back to plain text.
            try {
                date1 = parseData(e1.data);
                date2 = parseData(e2.data);
                // Arguments are reversed so that later dates sort first. If e2 is later than e1,
                // the result is positive and e2 goes before e1.
                compareTo = date2.compareTo(date1);
            } catch (ParseException e) {
                e.printStackTrace();
                // The text fallback is reversed too and ignores case. A null data value would
                // throw here.
                compareTo = e2.data.compareToIgnoreCase(e1.data);
            }


            return compareTo;
        }
    };

    /**
     * An event's data in either stored format, yyyy-MM-dd HH:mm:ss or dd/MM/yyyy HH:mm:ss, with
     * the default locale and time zone.
     */
    private static Date parseData(String data) throws ParseException {
        try {
            // A value written with slashes fails at the first separator and is tried again with
            // the second pattern.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data);
        } catch (ParseException e) {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_eventos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the reload item does anything, but every item reports that it was handled.
        if(item.getItemId() == R.id.menu_reload){

            // Dismisses a dialog still showing from an earlier reload before the field is
            // replaced.
            if(pDialog != null && pDialog.isShowing())
                pDialog.dismissWithAnimation();

            pDialog = new SweetAlertDialog(EventosActivity.this, SweetAlertDialog.PROGRESS_TYPE);

            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("Carregando...");
            // The dialog cannot be cancelled, so it stays up until LoadedTask dismisses it.
            pDialog.setCancelable(false);

            pDialog.show();

            tge = new TaskGetEventos(EventosActivity.this);
            tge.setListener(new LoadedTask());
            // Runs on the thread pool, so the reload is not queued behind other tasks.
            tge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return true;
    }

    /**
     * The callback ignores the data it is given and reads the local table again.
     */
    class LoadedTask implements OnLoadTask {
        @Override
        public void Loaded(Object data) {

            if(pDialog != null && pDialog.isShowing())
                pDialog. dismissWithAnimation();

            AbstractTable at = new AbstractTable(EventosActivity.this);

              // Reads after the task has finished, so rows the task stored in the table are
              // included.
              eventos = at.ListAll(new evento());

            if (eventos != null) {
                Collections.sort(eventos, newestFirst);
            }

            listLiew.setAdapter(new AdapterEventos(EventosActivity.this, eventos));

            pDialog.dismissWithAnimation();
        }
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any "BLOCK" broadcast replaces this screen with the login screen.
            if (intent.getAction().equals("BLOCK")) {
                startActivity(new Intent(EventosActivity.this, ActivityLogin.class));
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mReceiver != null) {
                // Undoes the registration made in onResume, so a paused screen gets no broadcasts.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            App.makeLog(e, className, "onPause", "onPause");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new receiver on each resume, since onPause dropped the previous one.
            mReceiver = new MyReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("BLOCK"));
        } catch (Exception e) {
            App.makeLog(e, className, "onResume", "onResume");
        }
    }
}
