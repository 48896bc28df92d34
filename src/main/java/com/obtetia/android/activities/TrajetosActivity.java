/*
 * Shows on a map the route one vehicle took on one day. onCreate reads the vehicle from App, runs
 * TaskCheckInternet and then TaskGetPositions for today's date; the calendar menu runs the same
 * chain for a picked date. Both chains pass their result to the inner Loaded listener, which
 * clears the map, sorts the positions by time, draws a pink polyline and one marker per point,
 * shows distance and time in a snackbar and fits the camera to the route. TaskCanceler, posted on
 * the shared handler, cancels a task still running after 90 seconds, and a local "BLOCK" broadcast
 * sends the user to login. googleMap is only set by onMapReady, so drawing needs the map loaded
 * before positions arrive.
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
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obtetia.android.ActivityLogin;
import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.eventosUsuario;
import com.obtetia.android.entity.posicao;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.tasks.TaskCheckInternet;
import com.obtetia.android.tasks.TaskGetPositions;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.IconVehicle;
import com.obtetia.android.util.Preferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrajetosActivity extends AppCompatActivity implements OnMapReadyCallback {
    MapView mapView;
    GoogleMap googleMap;
    /**
     * Vehicle from App.getVeiculo(). It gives the title, is passed to each TaskGetPositions, and
     * Loaded overwrites its ignicao before picking a marker icon. When it is null, onCreate starts
     * no task.
     */
    veiculos veiculo;
    Preferences pref;
    private Toolbar toolbar;
    DatePickerDialog.OnDateSetListener dpd;
    TaskCheckInternet tci;
    TaskGetPositions tgp;
    /**
     * Date of the shown route as text for display, set each time a load starts. Only the date
     * picker path also puts it in the title.
     */
    String currentDate = "";
    SweetAlertDialog pDialog;
    /**
     * Last list handed to Loaded. It is sorted in place, and each entry's odometro, horimetro and
     * data fields are rewritten as display text.
     */
    List<posicao> posicoes;
    /**
     * Every polyline and marker drawn for the current route, kept so Loaded can remove them before
     * it draws the next route.
     */
    List<Polyline> polylines = new ArrayList<>();
    List<Marker> markers;
    /**
     * One PolylineOptions collects all points of a route. Each loop step adds a new Polyline from
     * it, so the nth polyline holds the first n points.
     */
    PolylineOptions options;
    /**
     * Recreated on each load so the camera bounds cover only the current route's points.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    LatLngBounds bounds = null;
    DatePickerDialog d;
    MyReceiver mReceiver;
    Snackbar snackbar;
    /**
     * Built without a Looper, so it uses the main thread's looper and the TaskCanceler runnables
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * The watchdog currently posted. It is replaced when the positions request starts and removed
     * when a result arrives.
     */
    private TaskCanceler taskCanceler;
    CoordinatorLayout lTrajtos;
    /**
     * Tag passed to App.makeLog for every logged exception here.
     */
    private static String className = "TrajetosActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trajetos);
        toolbar = findViewById(R.id.toolbar);
        lTrajtos = findViewById(R.id.lTrajtos);
        setSupportActionBar(toolbar);
        markers = new ArrayList<>();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mapView = findViewById(R.id.map);
        // The MapView needs the activity's lifecycle forwarded to it; onResume, onPause and
        // onDestroy do the rest. googleMap stays null until onMapReady runs.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        pref = new Preferences(TrajetosActivity.this);

        // With no vehicle the screen keeps its default title and empty map, and no task is ever
        // started.
        veiculo = App.getVeiculo();
        if (veiculo != null) {
            // The label is shown when set, otherwise the plate.
            if (veiculo.rotulo == null) {
                setTitle(veiculo.placa);
            } else {
                setTitle(veiculo.rotulo);
            }

            tci = new TaskCheckInternet(TrajetosActivity.this);
            // First watchdog, for the connectivity check. It fires after 1000 * 90 = 90000 ms.
            taskCanceler = new TaskCanceler(tci);
            handler.postDelayed(taskCanceler, 1000 * 90);

            tci.setListener(new OnLoadTask() {
                @Override
                public void Loaded(Object Connected) {

                    boolean connected = (boolean) Connected;
                    // Drops the connectivity watchdog, so a check that already answered is never
                    // reported as a timeout.
                    if (taskCanceler != null && handler != null)
                        handler.removeCallbacks(taskCanceler);
                    if (connected) {

                        // Calendar.MONTH is zero-based, so 1 is added and months below 10 get a
                        // leading zero; the day is not padded. Month index 2 and day 5 give Mes
                        // "03", Dia "5" and data "<year>-03-5".
                        Calendar myCalendar = Calendar.getInstance();
                        String Ano = "" + myCalendar.get(Calendar.YEAR);
                        String Mes = (myCalendar.get(Calendar.MONTH) + 1 > 9 ? "" + (myCalendar.get(Calendar.MONTH) + 1) : "0" + (myCalendar.get(Calendar.MONTH) + 1));
                        String Dia = "" + myCalendar.get(Calendar.DAY_OF_MONTH);

                        String data = Ano + "-" + Mes + "-" + Dia;
                        currentDate = Dia + "/" + Mes + "/" + Ano;

                        // A progress dialog the user cannot cancel. Loaded or TaskCanceler
                        // dismisses it.
                        pDialog = new SweetAlertDialog(TrajetosActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                        pDialog.setTitleText("Loading");
                        pDialog.setCancelable(false);
                        pDialog.show();

                        tgp = new TaskGetPositions(TrajetosActivity.this, veiculo, data, false);
                        // The watchdog now tracks the positions task. Loaded removes it when the
                        // result comes back.
                        taskCanceler = new TaskCanceler(tgp);
                        handler.postDelayed(taskCanceler, 1000 * 90);
                        tgp.setListener(new Loaded());
                        // Runs on the thread pool, not on AsyncTask's default serial executor, so
                        // it does not wait behind other AsyncTasks.
                        tgp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        // With no connection only this dialog shows. Nothing is requested and the
                        // map stays as it is.
                        new SweetAlertDialog(TrajetosActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Atenção")
                                .setContentText("Não há nenhuma conexão com internet disponível.")
                                .show();
                    }
                }
            });
            tci.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The toolbar's up arrow closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        try {
            // A new receiver is registered on each resume and unregistered in onPause, so "BLOCK"
            // is only handled while the screen is in the foreground.
            mReceiver = new MyReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                    new IntentFilter("BLOCK"));
        } catch (Exception ex) {
            App.makeLog(ex, className, "onResume", "onResume");
        }
    }

    @Override
    protected void onDestroy() {
        // A watchdog still pending is dropped, so no timeout dialog shows on a closed screen.
        if (taskCanceler != null && handler != null)
            handler.removeCallbacks(taskCanceler);
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap g) {
        // Zoom controls are turned on here and again on each successful load.
        googleMap = g;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Cancels both tasks with interruption allowed, after the base class has handled the back
        // press.
        super.onBackPressed();
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismissWithAnimation();
        }
        if (tci != null) {
            tci.cancel(true);
        }
        if (tgp != null) {
            tgp.cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trajetos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The calendar item opens a date picker that starts at today's date.
        if (id == R.id.menu_calendar) {

            final Calendar myCalendar = Calendar.getInstance();
            dpd = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {

                    // A picked date runs the same connectivity-then-positions chain as onCreate,
                    // but no TaskCanceler is posted for these tasks.
                    tci = new TaskCheckInternet(TrajetosActivity.this);
                    tci.setListener(new OnLoadTask() {
                        @Override
                        public void Loaded(Object Connected) {
                            boolean connected = (boolean) Connected;
                            if (connected) {

                                pDialog = new SweetAlertDialog(TrajetosActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                                pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                                pDialog.setTitleText("Loading");
                                pDialog.setCancelable(false);
                                pDialog.show();

                                // monthOfYear is zero-based. Only the day is padded for display:
                                // day 7, month index 0 gives "07/1/<year>" on screen and
                                // "<year>-1-7" for the request.
                                int nextMonth = monthOfYear + 1;
                                currentDate = (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth) + "/" + (nextMonth) + "/" + year;
                                // The title always uses the plate here, even when the vehicle has
                                // a label.
                                setTitle(veiculo.placa + " | " + currentDate);

                                String data = "" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                                tgp = new TaskGetPositions(TrajetosActivity.this, veiculo, data, false);

                                tgp.setListener(new Loaded());
                                tgp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } else {
                                new SweetAlertDialog(TrajetosActivity.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Atenção")
                                        .setContentText("Não há nenhuma conexão com internet disponível.")
                                        .show();
                            }
                        }
                    });
                    tci.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            };
            d = new DatePickerDialog(this, dpd, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));
            d.show();
        }
        // Returns true for every item, so each selection counts as handled here.
        return true;
    }
    
    /**
     * Result listener shared by both loading paths. It expects a List<posicao> or null, and every
     * exit path ends by dismissing the progress dialog.
     */
    class Loaded implements OnLoadTask{

        @Override
        public void Loaded(Object o) {

            try {

                // Stops the pending watchdog first, so a late timeout dialog cannot follow a
                // result that has already arrived.
                if (taskCanceler != null && handler != null) {
                    handler.removeCallbacks(taskCanceler);
                }

                String mensagem = "Não foi possível obter as informações de posicionamento. Tente novamente mais tarde.";

                // A null result shows the generic error and leaves the previous route on the map.
                if(o == null){
                    new SweetAlertDialog(TrajetosActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Atenção")
                            .setConfirmText("Ok")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .setContentText(mensagem)
                            .show();
                } else {

                    // Fresh builder and options, so the new route neither joins the old polyline
                    // nor widens the old bounds.
                    builder = new LatLngBounds.Builder();
                    options = new PolylineOptions()
                            .width(8)
                            .color(ContextCompat.getColor(TrajetosActivity.this, R.color.md_pink_500))
                            .geodesic(true);

                    if (posicoes != null)
                        posicoes = new ArrayList<>();

                    // Each old drawing is removed and its list emptied, then googleMap.clear()
                    // wipes the rest. With no map yet, clear() throws and the outer catch logs it.
                    if (polylines != null) {
                        for (Polyline mPolyline : polylines) {
                            mPolyline.remove();
                        }
                        polylines.clear();
                    }

                    if (markers != null) {
                        for (Marker mMarker : markers) {
                            mMarker.remove();
                        }
                        markers.clear();
                    }

                    googleMap.clear();

                    posicoes = (List<posicao>) o;

                    if (posicoes == null) {
                        mensagem = "Não foram encontrados registros, tente novamente mais tarde.";
                        new SweetAlertDialog(TrajetosActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Atenção")
                                .setConfirmText("Ok")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                    }
                                })
                                .setContentText(mensagem)
                                .show();
                    } else {
                        // An empty list gets the "no records" dialog and leaves the map cleared.
                        if (posicoes.size() < 1) {
                            mensagem = "Não foram encontrados registros, tente novamente mais tarde.";
                            new SweetAlertDialog(TrajetosActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Atenção")
                                    .setConfirmText("Ok")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .setContentText(mensagem)
                                    .show();

                        } else {

                            // A list of exactly 50 positions sets the title to the plate plus "50
                            // últimas". Any other size keeps the current title.
                            if(posicoes.size() == 50)
                                setTitle(veiculo.placa + " | " + "50 últimas");

                            // Sorts oldest first by data read as yyyy-MM-dd HH:mm:ss, as received.
                            // Pairs that fail to parse compare as equal, so their relative order is
                            // kept as received.
                            Collections.sort(posicoes, new Comparator<posicao>() {
                                public int compare(posicao o1, posicao o2) {
                                    int order =  0;
                                    try{
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o1.data);
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o2.data);
                                        order = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o1.data).compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o2.data));
                                    }catch (Exception e){
                                        App.makeLog(e, className, "doInBackground", "doInBackground");
                                    }
                                    return order;
                                }
                            });

                            try {

                                googleMap.getUiSettings().setZoomControlsEnabled(true);
                                // The traffic layer follows the camadaTrafego preference, read
                                // again on each load.
                                if (pref.getBoolean("camadaTrafego"))
                                    googleMap.setTrafficEnabled(true);
                                else
                                    googleMap.setTrafficEnabled(false);

                                try{
                                    // The summary uses the first and last positions after sorting.
                                    // It must run before the loop below, because that loop
                                    // overwrites odometro and horimetro with display text.
                                    posicao pFinal = posicoes.get(posicoes.size() - 1);
                                    posicao pInicial = posicoes.get(0);

                                    // The values are parsed as whole numbers. A decimal, empty or
                                    // null value throws, and the snackbar is skipped with only a
                                    // log entry.
                                    Long oI = Long.parseLong(pInicial.odometro);
                                    Long oF = Long.parseLong(pFinal.odometro);

                                    Long hI = Long.parseLong(pInicial.horimetro);
                                    Long hF = Long.parseLong(pFinal.horimetro);

                                    Long OFI = Math.abs(oF - oI);
                                    Long HFI = Math.abs(hF - hI);

                                    // When both differences are zero, no snackbar is shown.
                                    if( !(OFI == 0 && HFI == 0) ) {

                                        String sOFI, sHFI;
                                        NumberFormat nf = new DecimalFormat("##.#");

                                        // Differences of 1000 or less show unchanged, e.g. 800
                                        // becomes "800mts". Larger ones are divided and shown with
                                        // at most one decimal plus "KM".
                                        if(OFI > 1000)
                                            sOFI = nf.format(OFI / 980.0) + "KM";
                                        else
                                            sOFI = "" + OFI + "mts";

                                        // Minutes to hours with at most one decimal, in the
                                        // default locale's format: 90 becomes "1.5H".
                                        sHFI = nf.format(HFI / 60.0) + "H";

                                        // LENGTH_INDEFINITE keeps the summary on screen until the
                                        // user taps its Ok action.
                                        snackbar = Snackbar.make(lTrajtos, "Distância trajeto:  " + sOFI + " \n" +"Tempo trajeto: " + sHFI, Snackbar.LENGTH_INDEFINITE);

                                        View sbView = snackbar.getView();
                                        CoordinatorLayout.LayoutParams params=(CoordinatorLayout.LayoutParams)sbView.getLayoutParams();
                                        params.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
                                        sbView.setLayoutParams(params);
                                        snackbar.setAction("Ok", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                snackbar.dismiss();
                                            }
                                        });
                                        snackbar.show();
                                    }

                                }catch (Exception e){
                                    App.makeLog(e, className, "animateCamera", "");
                                }

                                // Each point is processed on its own. A failure anywhere in one
                                // point is logged and the loop moves on to the next point.
                                for (int t = 0; t < posicoes.size(); t++) {

                                    try {
                                        double latitude = 0;
                                        double longitude = 0;
                                        posicao p = posicoes.get(t);

                                        try{
                                            // Rewrites the raw numbers as display text in
                                            // Locale.US with grouping, e.g. odometro "1234567"
                                            // becomes "1,234.6KM" and horimetro "90" becomes
                                            // "1.5H". If either value fails to parse, both fields
                                            // stay raw.
                                            double horimetro = Double.parseDouble(p.horimetro);
                                            double odometro = Double.parseDouble(p.odometro);

                                            horimetro = horimetro / 60.0;
                                            odometro = odometro / 1000.0;

                                            p.odometro = String.format(Locale.US, "%,.1f", odometro) + "KM";
                                            p.horimetro =  String.format(Locale.US, "%,.1f", horimetro) + "H";
                                        }catch (Exception e){
                                            App.makeLog(e, className, "", "");
                                        }

                                        try {
                                            // Reformats the timestamp to dd/MM/yyyy HH:mm, trying
                                            // yyyy-MM-dd HH:mm when there are no seconds. If both
                                            // patterns fail, data stays as received and goes into
                                            // the snippet like that.
                                            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.data);
                                            p.data = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
                                        }catch (Exception e){
                                            App.makeLog(e, className, "doInBackground", "doInBackground");
                                            try{
                                                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(p.data);
                                                p.data = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
                                            }catch (Exception ex){
                                                App.makeLog(ex, className, "doInBackground", "doInBackground");
                                            }
                                        }

                                        if (googleMap != null) {
                                            latitude = Double.parseDouble(p.latitude);
                                            longitude = Double.parseDouble(p.longitude);

                                            LatLng ll = new LatLng(latitude, longitude);
                                            // Adding a point and then a polyline built from all
                                            // points so far draws the route one segment longer on
                                            // each step.
                                            options.add(ll);
                                            Polyline polyline = googleMap.addPolyline(options);
                                            polylines.add(polyline);
                                            // Only drawn points enter the bounds. A point whose
                                            // coordinates fail to parse throws before this line.
                                            builder.include(ll);

                                            // The marker shows the plate as its title, and the
                                            // formatted date and the address on two lines as its
                                            // snippet.
                                            Marker marker = googleMap.addMarker(new MarkerOptions().position(ll).title(p.placa).snippet(p.data + "\n" + p.endereco));
                                            marker.setVisible(true);
                                            markers.add(marker);

                                            // When the point has a vehicle type and an ignition
                                            // state, the shared vehicle's ignicao is set from it
                                            // ("off" in any case, else "on") and IconVehicle picks
                                            // the icon from that vehicle. Otherwise the launcher
                                            // icon is used. After the loop, the vehicle holds the
                                            // last point's state.
                                            if (p.tipoveic != null && p.ignicao != null) {
                                                if (p.ignicao != null) {
                                                    if (p.ignicao.equalsIgnoreCase("off")) {
                                                        veiculo.ignicao = "off";
                                                    } else {
                                                        veiculo.ignicao = "on";
                                                    }
                                                }
                                                marker.setIcon(BitmapDescriptorFactory.fromResource(IconVehicle.get(veiculo)));
                                            } else
                                                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
                                        }
                                    } catch (Exception ex) {
                                        App.makeLog(ex, className, "", "");
                                    }
                                }
                                // build() throws if no point was included, e.g. all coordinates
                                // unparseable. The outer catch logs it and the dialog is still
                                // dismissed below.
                                bounds = builder.build();

                                // Fits the bounds to the full screen size with padding of 10% of
                                // the width, e.g. 108 px on a 1080 px wide screen.
                                int width = getResources().getDisplayMetrics().widthPixels;
                                int height = getResources().getDisplayMetrics().heightPixels;
                                int padding = (int) (width * 0.1);

                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding),
                                        new GoogleMap.CancelableCallback() {

                                            @Override
                                            public void onFinish() {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                                googleMap.animateCamera(CameraUpdateFactory
                                                        .newCameraPosition(new CameraPosition.Builder(googleMap
                                                                .getCameraPosition()).tilt(80).build()));
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismissWithAnimation();
                                }
                            } catch (Exception ex) {
                                App.makeLog(ex, className, "onMapReady", "onMapReady");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                App.makeLog(e, className, "Loaded", "Loaded");
            }

            // Covers the null, empty and failure paths. The isShowing check skips a dialog already
            // dismissed on the success path.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismissWithAnimation();
            }
        }
    }

    /**
     * Records a user event with the given name, the current time, a random uuid and the device and
     * user ids from preferences, then inserts it through AbstractTable. pref is created if it does
     * not exist yet.
     */
    void MakeEvento(String evento) {
        if (pref == null)
            pref = new Preferences(TrajetosActivity.this);

        eventosUsuario eu = new eventosUsuario();
        eu.nome = evento;
        eu.quando = Functions.getDatetime();
        eu.uuid = Functions.UUIDRandon();
        eu.idAparelho = pref.getString("idAparelho");
        eu.idUsuario = pref.getString("idUsuario");

        AbstractTable abstractTable = new AbstractTable(this);
        abstractTable.Insert(eu);
    }

    /**
     * Watchdog posted on the handler. It acts only if its task is still RUNNING when it fires, so
     * tasks that are pending or already finished are left alone.
     */
    public class TaskCanceler implements Runnable {

        private AsyncTask task;

        public TaskCanceler(AsyncTask asyncTask) {
            this.task = asyncTask;
        }

        @Override
        public void run() {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {

                // Cancels with interruption allowed, closes the progress dialog and tells the user
                // the 90-second limit was exceeded.
                task.cancel(true);

                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismissWithAnimation();
                }

                new SweetAlertDialog(TrajetosActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText("A conexão excedeu o limite de 90 segundos, verifique a qualidade do sinal e tendec novamente!")
                        .show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        try {
            // The null check covers the case where registration in onResume failed before
            // mReceiver was set.
            if (mReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            }
        } catch (Exception ex) {
            App.makeLog(ex, className, "onPause", "onPause");
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On "BLOCK" it opens the login screen and finishes this one, so back navigation does
            // not return to the route.
            if (intent.getAction().equals("BLOCK")) {
                startActivity(new Intent(TrajetosActivity.this, ActivityLogin.class));
                finish();
            }
        }
    }
}
