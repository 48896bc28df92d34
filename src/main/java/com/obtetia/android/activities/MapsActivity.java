/*
 * Shows the signed-in user's vehicles as markers on a map, fetches fresh positions from the server
 * and lets the user act on one chosen vehicle. A fetch runs through TaskGetData under a 90-second
 * TaskCanceler guard. LoadedTask replaces the vehicle rows in the local table with the result, and
 * loadPositionsInMap then redraws the markers, the action-bar dropdown and veiculosMarkers from
 * that table. The dropdown, the search box and marker taps narrow the view and set
 * veiculoSelecionado, which the commands, trajectories, last-positions, Street View and highlight
 * actions need first. Nothing is drawn until onMapReady stores the map, and many menu actions and
 * lifecycle callbacks also write an eventosUsuario row with time, device and user ids.
 */
package com.obtetia.android.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obtetia.android.ActivityLogin;
import com.obtetia.android.Alarms.AlarmReceiver;
import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.Services.ServiceEventos;
import com.obtetia.android.Services.ServiceSincEventos;
import com.obtetia.android.Services.ServiceUpdateAdress;
import com.obtetia.android.Services.ServiceUpdateTokenPush;
import com.obtetia.android.activities.util.OrdenarVeiculos;
import com.obtetia.android.adapters.CustomInfoWindowAdapter;
import com.obtetia.android.adapters.TitleNavigationAdapter;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.evento;
import com.obtetia.android.entity.eventosUsuario;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.model.SpinnerNavItem;
import com.obtetia.android.tasks.TaskCheckInternet;
import com.obtetia.android.tasks.TaskGetData;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.IconVehicle;
import com.obtetia.android.util.Preferences;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MapsActivity extends AppCompatActivity implements ActionBar.OnNavigationListener, View.OnClickListener, OnMapReadyCallback {

    /**
     * Class name passed to App.makeLog, so logged exceptions show which class they came from.
     */
    private static final String className = MapsActivity.class.getName();
    /**
     * Local broadcast action; when it arrives, MyReceiver redraws the markers from the stored
     * rows.
     */
    public final static String RELOAD_ADDRESS = "RELOAD_ADDRESS";
    /**
     * Local broadcast action; when it arrives, MyReceiver opens the login screen and closes this
     * activity.
     */
    public final static String BLOCK = "BLOCK";
    public final static String ACTION_RELOAD_POSITIONS = "ACTION_RELOAD_POSITIONS";
    MyReceiver mReceiver;
    private ArrayList<SpinnerNavItem> navSpinner;
    private CoordinatorLayout coordinatorLayout;
    Snackbar snackbar;
    ActionBar actionBar;
    TitleNavigationAdapter adapter;
    GoogleMap map;
    /**
     * Static, so the user name read from preferences is shared by every instance of this activity;
     * it is read again before each fetch.
     */
    protected static String currentUser = null;
    /**
     * Static login row for currentUser, looked up in the local table by the usuario column.
     * TaskGetData is built with it, and onMapReady starts no fetch while it is null.
     */
    static login login = null;
    PendingIntent pendingIntent;
    ArrayAdapter<String> arrayAdapter;
    AlertDialog.Builder alertListInfoWindow;
    protected Marker markerInfoWindow;
    TaskGetData tgd;
    TaskCheckInternet tci;
    /**
     * Set to true only by a reload from the menu and reset by LoadedTask, so LoadedTask's failure
     * dialogs appear only for a fetch the user asked for.
     */
    protected Boolean reloadManual = false;
    /**
     * Vehicle-to-marker map, rebuilt from scratch on each redraw. Marker taps, the dropdown, the
     * search box and the info window find a vehicle by walking this map and comparing markers or
     * marker ids.
     */
    HashMap<veiculos, Marker> veiculosMarkers;
    /**
     * Collects every plotted position during loadPositionsInMap; setCenter turns it into the
     * bounds the camera fits.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    LatLngBounds bounds = null;
    /**
     * Checks the saved user and connectivity, then either starts a guarded fetch or shows a red
     * no-connection snackbar.
     */
    Runnable myRunnable;
    /**
     * Progress dialog of a manual reload; it is closed either by LoadedTask or by TaskCanceler
     * when the 90 seconds run out.
     */
    SweetAlertDialog pDialog;
    /**
     * Reload menu item, kept so async callbacks can disable it while a manual reload runs and
     * enable it again afterwards.
     */
    MenuItem menu_reload;
    /**
     * Vehicle the user last chose by marker tap, dropdown or highlight action. While it is null,
     * the per-vehicle screens show a warning dialog instead of opening.
     */
    veiculos veiculoSelecionado;
    Marker infoWindowMarker;
    Preferences pref;
    /**
     * Created while the activity is built on the main thread, so a TaskCanceler posted here runs
     * on the main thread and can touch dialogs and menu items.
     */
    private Handler handler = new Handler();
    /**
     * Timeout guard for the fetch in tgd. It is removed when a result arrives, on resume, and
     * before a new manual reload.
     */
    private TaskCanceler mTaskCanceler;

    /**
     * Fits the camera to every position collected in builder, then tilts it. The padding is a
     * tenth of the screen width; for example, a 1080 px wide screen gives 108 px on each side. If
     * no position was included, LatLngBounds.Builder.build throws IllegalStateException, which the
     * catch below only logs, so the camera stays where it was.
     */
    void setCenter(){
        try {
            if (map != null) {
                bounds = builder.build();

                int zoomWidth = getResources().getDisplayMetrics().widthPixels;
                int zoomHeight = getResources().getDisplayMetrics().heightPixels;
                int zoomPadding = ((int) (zoomWidth * 0.10));
                // This overload takes an explicit width and height, here the full display, so the
                // fit does not depend on the map view having been laid out.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, zoomWidth, zoomHeight, zoomPadding), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // Copies the position the fit ended at and changes only the tilt to 55
                        // degrees, so target and zoom stay the same. It runs only when the first
                        // animation finishes, not when that animation is cancelled.
                        CameraPosition currentPlace = new CameraPosition.Builder(map.getCameraPosition()).tilt(55).build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }catch (Exception ex){
            App.makeLog(ex, className, "setCenter", "");
        }
    }

    /**
     * Handles a choice in the action-bar dropdown that loadPositionsInMap builds. The first item
     * shows every marker and refits the camera. An item titled with R.string.ConfigurarOrdenacao
     * only shows a no-permission toast. Any other title hides all markers and reveals the one
     * whose plate or label equals the title, ignoring case.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (navSpinner != null) {
            SpinnerNavItem sni = navSpinner.get(itemPosition);
            // The first dropdown entry is added with this title and no vehicle, so it acts as the
            // show-all choice.
            if (sni.getTitle().equals(getResources().getString(R.string.selecione))) {
                if(veiculosMarkers != null){
                    Set entrySet = veiculosMarkers.entrySet();
                    for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
                        try {
                            Map.Entry m = (Map.Entry) iterator.next();
                            veiculos veiculo = (veiculos) m.getKey();
                            Marker marker = (Marker) m.getValue();
                            if (marker != null) {
                                marker.setVisible(true);
                            }
                        } catch (Exception ex) {
                            App.makeLog(ex, className, "onNavigationItemSelected", "onNavigationItemSelected");
                        }
                    }
                }
                // Refits the camera to all collected positions now that every marker is visible
                // again.
                setCenter();
            } else if (sni.getTitle().equals(getResources().getString(R.string.ConfigurarOrdenacao))) {
                Toast.makeText(this, "Sem permissão", Toast.LENGTH_LONG).show();
                setCenter();
            } else {
                if(veiculosMarkers != null) {
                    Set entrySet = veiculosMarkers.entrySet();
                    for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
                        try {
                            Map.Entry m = (Map.Entry) iterator.next();
                            veiculos veiculo = (veiculos) m.getKey();
                            Marker marker = (Marker) m.getValue();
                            // Every marker is hidden first, so after the loop only the matching
                            // vehicle is visible.
                            marker.setVisible(false);
                            if ((veiculo != null) && (veiculo.placa != null)) {
                                // A missing label is replaced with an empty string on the vehicle
                                // object itself, so later comparisons and the info window see
                                // empty text rather than null.
                                if (veiculo.rotulo == null) {
                                    veiculo.rotulo = "";
                                }
                                // Matching the exact title covers both kinds of entry, since the
                                // dropdown shows the label when one exists and the plate
                                // otherwise. For example, the title "ABC1234" selects a vehicle
                                // with plate "abc1234".
                                if (sni.getTitle().equalsIgnoreCase(veiculo.placa) ||
                                        sni.getTitle().equalsIgnoreCase(veiculo.rotulo)) {
                                    if ((marker != null) && (map != null)) {
                                        // Zoom level 15 centres closely on the single chosen
                                        // vehicle, unlike the whole-fleet fit of setCenter.
                                        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15);
                                        map.animateCamera(center);
                                        marker.setVisible(true);
                                        infoWindowMarker = marker;
                                        veiculoSelecionado = veiculo;
                                        // Publishes the marker map and the chosen vehicle to App,
                                        // as marker taps do, so other screens can read the current
                                        // selection.
                                        App.setObject(veiculosMarkers);
                                        App.setVeiculo(veiculo);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            App.makeLog(ex, className, "onNavigationItemSelected", "onNavigationItemSelected");
                        }
                    }
                }
            }
        }
        // Returns false, reporting the selection as not consumed.
        return false;
    }

    /**
     * Inflates the map menu and restores the check marks of the traffic-layer and notifications
     * items from their preference keys. invalidateOptionsMenu calls this again after each toggle,
     * so the marks follow the saved values.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_mapa, menu);

        if (pref == null) {
            pref = new Preferences(this);
        }

        MenuItem item = menu.findItem(R.id.menu_camada_trafego);
        MenuItem iReceberNotificacoes = menu.findItem(R.id.menu_receber_notificacoes);
        // Kept in a field so the reload flow and TaskCanceler can disable and re-enable the item
        // from their callbacks.
        menu_reload = menu.findItem(R.id.menu_reload);

        boolean isChecked = false;

        if (item != null) {
            isChecked = pref.getBoolean("camadaTrafego");
            item.setChecked(isChecked);
        }

        if (iReceberNotificacoes != null) {
            isChecked = pref.getBoolean("menu_receber_notificacoes");
            iReceberNotificacoes.setChecked(isChecked);
        }


        final SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Filters only when the query is submitted. Each marker is hidden, then every vehicle
        // whose plate or label contains the query as a case-insensitive substring is shown and the
        // camera jumps to it; for example, "12" matches plate "ABC1234". With several matches the
        // camera ends on whichever match is visited last, and HashMap iteration order is not
        // defined.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(veiculosMarkers != null) {
                    Set entrySet = veiculosMarkers.entrySet();
                    for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
                        Map.Entry m = (Map.Entry) iterator.next();
                        veiculos veiculo = (veiculos) m.getKey();
                        Marker marker = (Marker) m.getValue();
                        marker.setVisible(false);
                        if ((veiculo != null) && (veiculo.placa != null)) {
                            if (veiculo.rotulo == null) {
                                veiculo.rotulo = "";
                            }
                            if (veiculo.placa.toLowerCase().contains(query.toLowerCase()) ||
                                    veiculo.rotulo.toLowerCase().contains(query.toLowerCase())) {
                                if ((marker != null) && (map != null)) {
                                    CameraUpdate center =
                                            CameraUpdateFactory.newLatLng(marker.getPosition());
                                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
                                    marker.setVisible(true);
                                    // moveCamera jumps to the match at once; the animation that
                                    // follows only changes the zoom to 13 around that new centre.
                                    map.moveCamera(center);
                                    map.animateCamera(zoom);
                                }
                            }
                        }
                    }
                }
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone changes nothing; the markers stay as they are until the query is
                // submitted.
                return false;
            }
        });

        return true;
    }

    /**
     * Runs the action of the tapped menu item and always returns true, marking every item as
     * handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (pref != null)
            pref = new Preferences(this);

        // Logout clears the saved-password, current-user and logged-in preferences, deletes each
        // stored vehicle row, records a logoff event and returns to the login screen.
        if (item.getItemId() == R.id.menu_sair) {
            pref.setBoolean("salvarSenha", false);
            pref.setString("currentUser", null);
            pref.setBoolean("logado", false);

            List<Object> lVeiculos = new AbstractTable(this).ListAll(new veiculos());
            if (lVeiculos != null) {
                for (Object obj : lVeiculos) {
                    try {
                        veiculos veiculo = (veiculos)obj;
                        if (veiculo != null) {
                            // Rows are deleted one by one, and a row that fails is skipped
                            // silently so the rest are still removed.
                            new AbstractTable(this).DeleteBy(veiculo);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
            eventosUsuario eu = new eventosUsuario();
            eu.nome = "Fez logoff";
            eu.quando = Functions.getDatetime();
            eu.uuid = Functions.UUIDRandon();
            eu.idAparelho = pref.getString("idAparelho");
            eu.idUsuario = pref.getString("idUsuario");

            new AbstractTable(this).Insert(eu);

            Intent intentLogin = new Intent(this, ActivityLogin.class);
            startActivity(intentLogin);
            finish();

        } else if (item.getItemId() == R.id.menu_trajetos) {

            SelectTrajetos();

        } else if (item.getItemId() == R.id.menu_StreetView) {

            // Street View needs a chosen vehicle; without one, only a warning dialog is shown.
            if (veiculoSelecionado == null) {
                String mensagem = "Você não selecionou nenhum veículo, selecione algum veículo primeiro.";
                new SweetAlertDialog(this)
                        .setTitleText("Atenção")
                        .setContentText(mensagem).show();
            } else {

                eventosUsuario eu = new eventosUsuario();
                eu.nome = "Acessou o streetview para o veículo:  " + veiculoSelecionado.placa;
                eu.quando = Functions.getDatetime();
                eu.uuid = Functions.UUIDRandon();
                eu.idAparelho = pref.getString("idAparelho");
                eu.idUsuario = pref.getString("idUsuario");

                new AbstractTable(this).Insert(eu);

                // Builds a google.streetview URI from the chosen vehicle's stored latitude and
                // longitude strings, which are inserted as text without parsing.
                Uri getmap = Uri.parse("google.streetview:cbll=" + veiculoSelecionado.latitude + "," + veiculoSelecionado.longitude + "&cbp=0,30,0,0,-15");
                Intent mapintent = new Intent(Intent.ACTION_VIEW, getmap);
                // Restricts the intent to the Google Maps app package, so no other app is offered
                // to handle the URI.
                mapintent.setPackage("com.google.android.apps.maps");
                startActivity(mapintent);
            }
        } else if (item.getItemId() == R.id.menu_eventos) {
            Intent eventosIntent = new Intent(this, EventosActivity.class);
            startActivity(eventosIntent);
        } else if (item.getItemId() == R.id.menu_ultimas_posicoes) {

            SelectUltimasPosicoes();

        } else if (item.getItemId() == R.id.menu_reload) {

            // Manual reload logs the tap, disables the reload item and checks connectivity in a
            // background task. It then either starts a fetch behind a progress dialog or reports
            // that there is no connection.
            eventosUsuario eu = new eventosUsuario();
            eu.nome = "Apertou o botão de atualizar posições";
            eu.quando = Functions.getDatetime();
            eu.uuid = Functions.UUIDRandon();
            eu.idAparelho = pref.getString("idAparelho");
            eu.idUsuario = pref.getString("idUsuario");

            new AbstractTable(this).Insert(eu);

            if(menu_reload != null)
                menu_reload.setEnabled(false);

            // Any connectivity check still running is cancelled, so only the newest one calls
            // back.
            if (tci != null) {
                tci.cancel(true);
                tci = null;
            }
            tci = new TaskCheckInternet(this);
            tci.setListener(new OnLoadTask() {
                @Override
                public void Loaded(Object object) {
                    boolean connected = (boolean) object;
                    if (connected) {
                        // Marks this fetch as user-requested, so LoadedTask shows its failure
                        // dialogs.
                        reloadManual = true;
                        currentUser = pref.getString("currentUser");
                        // With no saved user, or an empty one, the login screen opens and this
                        // activity finishes.
                        if (currentUser == null) {
                            Intent intentLogin = new Intent(MapsActivity.this, ActivityLogin.class);
                            startActivity(intentLogin);
                            finish();
                        } else if (currentUser.equalsIgnoreCase("")) {
                            Intent intentLogin = new Intent(MapsActivity.this, ActivityLogin.class);
                            startActivity(intentLogin);
                            finish();
                        }

                        // Login row for the current user, read from the local table. Without it,
                        // no dialog is shown and no fetch starts.
                        login = (login) new AbstractTable(MapsActivity.this).get(new login(), "usuario", currentUser);
                        if (login != null) {

                            pDialog = new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                            pDialog.setTitleText("Atualizando");
                            // The dialog cannot be cancelled, so it closes only through LoadedTask
                            // or TaskCanceler.
                            pDialog.setCancelable(false);
                            pDialog.show();

                            // An earlier fetch is cancelled before the new one starts, and its
                            // timeout guard with it.
                            if (tgd != null) {
                                tgd.cancel(true);
                                tgd = null;
                            }
                            if (mTaskCanceler != null)
                                handler.removeCallbacks(mTaskCanceler);
                            tgd = new TaskGetData(MapsActivity.this, login);
                            mTaskCanceler = new TaskCanceler(tgd);
                            // TaskCanceler runs after 90000 ms, which is 90 seconds, unless
                            // LoadedTask removes it first.
                            handler.postDelayed(mTaskCanceler, 90000);
                            tgd.setListener(new LoadedTask());
                            // The thread-pool executor lets this fetch run alongside other
                            // AsyncTasks instead of queueing behind them on the default serial
                            // executor.
                            tgd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                    } else {
                        // With no connection, the reload item is enabled again, and confirming the
                        // error dialog opens the login screen and closes this activity.
                        if(menu_reload != null)
                            menu_reload.setEnabled(true);
                        new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Atenção")
                                .setContentText("Não há nenhuma conexão com internet disponível.")
                                .setConfirmText("Ok")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        Intent intentLogin = new Intent(MapsActivity.this, ActivityLogin.class);
                                        startActivity(intentLogin);
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            });
            tci.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (item.getItemId() == R.id.menu_comandos) {

            SelectComandos();

        } else if (item.getItemId() == R.id.menu_camada_trafego) {

            // The new state is the opposite of the current check mark; for example, an unchecked
            // item turns the layer on.
            boolean b = false;
            if (!item.isChecked())
                b = true;

            // The preference is saved even while map is null, so onMapReady applies it later.
            pref.setBoolean("camadaTrafego", b);

            eventosUsuario eu = new eventosUsuario();
            if (map != null) {
                if (b) {
                    map.setTrafficEnabled(b);
                    eu.nome = "Ativou a camada de tráfego";
                } else {
                    map.setTrafficEnabled(b);
                    eu.nome = "Desativou a camada de tráfego";
                }

                eu.quando = Functions.getDatetime();
                eu.uuid = Functions.UUIDRandon();
                eu.idAparelho = pref.getString("idAparelho");
                eu.idUsuario = pref.getString("idUsuario");

                new AbstractTable(this).Insert(eu);

                // Redraws the menu so onCreateOptionsMenu reapplies the check mark from the saved
                // value.
                invalidateOptionsMenu();
            }
        } else if (item.getItemId() == R.id.menu_inverter_orientacao_tela) {

            ChangeOrientationScreen();

        } else if (item.getItemId() == R.id.menu_receber_notificacoes) {

            // Same toggle pattern as the traffic layer, but here only the preference and the log
            // change. onCreate reads this key to decide whether to start ServiceEventos.
            boolean b = false;
            if (!item.isChecked())
                b = true;

            pref.setBoolean("menu_receber_notificacoes", b);

            eventosUsuario eu = new eventosUsuario();
            if (map != null) {
                if (b) {
                    eu.nome = "Ativou o recebimento de notificações";
                } else {
                    eu.nome = "Desativou o recebimento de notificações";
                }
                eu.quando = Functions.getDatetime();
                eu.uuid = Functions.UUIDRandon();
                eu.idAparelho = pref.getString("idAparelho");
                eu.idUsuario = pref.getString("idUsuario");

                new AbstractTable(this).Insert(eu);

                invalidateOptionsMenu();
            }
        }
        return true;
    }

    /**
     * Opens the commands screen for the chosen vehicle after logging the access, handing the
     * vehicle over through App.setVeiculo. Without a chosen vehicle, only a warning dialog
     * appears.
     */
    void SelectComandos() {
        if (veiculoSelecionado == null) {
            String mensagem = "Você não selecionou nenhum veículo, selecione algum veículo primeiro.";
            new SweetAlertDialog(this)
                    .setTitleText("Atenção")
                    .setContentText(mensagem).show();
        } else {

            eventosUsuario eu = new eventosUsuario();
            eu.nome = "Acessou a tela de comandos para o veículo: " + veiculoSelecionado.placa;
            eu.quando = Functions.getDatetime();
            eu.uuid = Functions.UUIDRandon();
            eu.idAparelho = pref.getString("idAparelho");
            eu.idUsuario = pref.getString("idUsuario");

            new AbstractTable(this).Insert(eu);

            App.setVeiculo(veiculoSelecionado);
            Intent i = new Intent(this, ComandosActivity.class);
            startActivity(i);
        }
    }

    /**
     * Opens the last-positions screen for the chosen vehicle, handing it over through App, and
     * then logs the access.
     */
    void SelectUltimasPosicoes() {
        if (veiculoSelecionado == null) {
            String mensagem = "Você não selecionou nenhum veículo, selecione algum veículo primeiro.";
            new SweetAlertDialog(this)
                    .setTitleText("Atenção")
                    .setContentText(mensagem).show();
        } else {
            App.setVeiculo(veiculoSelecionado);
            Intent i = new Intent(this, UltimasPosicoesActivity.class);
            startActivity(i);

            eventosUsuario eu = new eventosUsuario();
            eu.nome = "Acessou a tela de eventos para o veículo:  " + veiculoSelecionado.placa;
            eu.quando = Functions.getDatetime();
            eu.uuid = Functions.UUIDRandon();
            eu.idAparelho = pref.getString("idAparelho");
            eu.idUsuario = pref.getString("idUsuario");

            new AbstractTable(this).Insert(eu);
        }
    }

    /**
     * Opens the trajectories screen for the chosen vehicle after logging the access. Unlike the
     * other two, it does not call App.setVeiculo here; the marker-tap, dropdown and highlight
     * paths that set veiculoSelecionado already call it.
     */
    void SelectTrajetos() {
        if (veiculoSelecionado == null) {
            String mensagem = "Você não selecionou nenhum veículo, selecione algum veículo primeiro.";
            new SweetAlertDialog(this)
                    .setTitleText("Atenção")
                    .setContentText(mensagem).show();
        } else {

            eventosUsuario eu = new eventosUsuario();
            eu.nome = "Acessou o a tela de trajetos para o veículo:  " + veiculoSelecionado.placa;
            eu.quando = Functions.getDatetime();
            eu.uuid = Functions.UUIDRandon();
            eu.idAparelho = pref.getString("idAparelho");
            eu.idUsuario = pref.getString("idUsuario");

            new AbstractTable(this).Insert(eu);

            Intent i = new Intent(this, TrajetosActivity.class);
            startActivity(i);
        }
    }

    /**
     * Flips the requested screen orientation, saves the new state and logs the change. It then
     * redraws the stored positions and starts a fresh fetch under the 90-second guard.
     */
    void ChangeOrientationScreen() {

        if (pref == null)
            pref = new Preferences(this);

        eventosUsuario eu = new eventosUsuario();
        try {
            int orientacao = pref.getInt("orientacao");

            // A stored 0 means the screen is currently landscape, so it becomes portrait and 1 is
            // stored. Any other value switches to landscape and stores 0, the same encoding
            // onCreate reads.
            if (orientacao == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                pref.setInt("orientacao", 1);
                eu.nome = "Mudou a orientação da tela para Retrato";
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                pref.setInt("orientacao", 0);
                eu.nome = "Mudou a orientação da tela para Paisagem";
            }
        } catch (Exception ex) {
            pref.setInt("orientacao", 1);
            int orientacao = pref.getInt("orientacao");
            if (orientacao == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                pref.setInt("orientacao", 1);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                pref.setInt("orientacao", 0);
            }

            App.makeLog(ex, className, "onOptionsItemSelected", "onOptionsItemSelected");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The user and login row are loaded again because the fetch below is built with them.
        currentUser = pref.getString("currentUser");
        login = (login) new AbstractTable(this).get(new login(), "usuario", currentUser);
        if (currentUser == null) {
            Intent intentLogin = new Intent(this, ActivityLogin.class);
            startActivity(intentLogin);
            finish();
        } else if (currentUser.equalsIgnoreCase("")) {
            Intent intentLogin = new Intent(this, ActivityLogin.class);
            startActivity(intentLogin);
            finish();
        }
        eu.quando = Functions.getDatetime();
        eu.uuid = Functions.UUIDRandon();
        eu.idAparelho = pref.getString("idAparelho");
        eu.idUsuario = pref.getString("idUsuario");

        new AbstractTable(MapsActivity.this).Insert(eu);



        // Redraws at once from the stored rows, so the map is not empty while the fetch runs.
        loadPositionsInMap();

        tgd = new TaskGetData(this, login);
        mTaskCanceler = new TaskCanceler(tgd);
        handler.postDelayed(mTaskCanceler, 90000);
        tgd.setListener(new LoadedTask());
        tgd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Moves the whole task to the background instead of finishing, so the activity and its map
     * stay alive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Intercepts the back key the same way as onBackPressed and returns true to consume it; every
     * other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(true);
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Callback for TaskGetData results. The result is a list of veiculos objects, where null and
     * an empty list stand for two kinds of failure.
     */
    class LoadedTask implements OnLoadTask {

        /**
         * Parses an XML string into a DOM document. Entity references are kept as reference nodes
         * rather than replaced by their text.
         */
        public Document loadXMLFromString(String xml) throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            return builder.parse(is);
        }

        /**
         * Stops the timeout guard and closes the progress dialog. On a non-empty result it
         * replaces the stored vehicle rows with the fetched ones, carrying over each vehicle's
         * highlight flag. Null and empty results show an error dialog only for a manual reload.
         * Every path ends in loadPositionsInMap, which rebuilds the markers and dropdown from the
         * table.
         */
        @Override
        public void Loaded(Object object) {
            List<Object> lTempVeiculos = (List<Object>) object;
            List<Object> lTemp = new ArrayList<>();

            // A result has arrived, so the pending 90-second guard is removed and can no longer
            // cancel a finished task or show the timeout dialog.
            if (mTaskCanceler != null && handler != null) {
                handler.removeCallbacks(mTaskCanceler);
            }

            try {
                    if (pDialog != null)
                        pDialog.dismissWithAnimation();
                    if (lTempVeiculos == null) {
                        String mensagem = "O servidor não retornou nenhuma informação, reporte ao fornecedor do sistema. \n\n Data ocorrência: " + Functions.getDatetime();
                        if (reloadManual) {
                            reloadManual = false;
                            new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Atenção")
                                    .setContentText(mensagem).show();
                        }
                    } else if (lTempVeiculos.size() < 1) {
                        String mensagem = "A conexão está muito instável, não foi possível atualizar as informações, tente novamente mais tarde.";
                        if (reloadManual) {
                            reloadManual = false;
                            new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Atenção")
                                    .setContentText(mensagem).show();
                        }
                    } else {
                        // The success dialog is shown for automatic fetches as well as manual
                        // ones.
                        reloadManual = false;
                        String mensagem = "Posições atualizadas com sucesso.";
                        new SweetAlertDialog(MapsActivity.this)
                                .setTitleText("Atenção")
                                .setContentText(mensagem).show();

                        double latitude = 0d;
                        double longitude = 0d;
                        // Starts a fresh dropdown list, whose first entry is the show-all item,
                        // and a fresh marker map, since map.clear removes every old marker.
                        navSpinner = new ArrayList<SpinnerNavItem>();
                        veiculosMarkers = new HashMap<veiculos, Marker>();
                        navSpinner.add(new SpinnerNavItem(getResources().getString(R.string.selecione), R.drawable.icon_car, null));
                        if (map != null)
                            map.clear();

                        for (Object obj : lTempVeiculos) {
                            try {
                                veiculos veiculo = (veiculos) obj;
                                if (map != null) {
                                    // A coordinate string that is null or not a number throws
                                    // here. The catch skips that vehicle, so it is neither drawn
                                    // nor added to lTemp, and therefore not saved. While map is
                                    // null, parsing is skipped and the vehicle is still saved.
                                    latitude = Double.parseDouble(veiculo.latitude);
                                    longitude = Double.parseDouble(veiculo.longitude);
                                    LatLng ll = new LatLng(latitude, longitude);
                                    Marker marker = map.addMarker(new MarkerOptions().position(ll).title(veiculo.placa).snippet(veiculo.endereco));
                                    marker.setVisible(true);

                                    int icon;
                                    // When both type and ignition are present, IconVehicle picks
                                    // the icon; otherwise the launcher icon is used.
                                    if ((veiculo.tipoveic != null) && (veiculo.ignicao != null)) {
                                        icon = IconVehicle.get(veiculo);
                                        marker.setIcon(BitmapDescriptorFactory.fromResource(icon));
                                        if ((veiculo.rotulo == null) || veiculo.rotulo.isEmpty()) {
                                            navSpinner.add(new SpinnerNavItem(veiculo.placa, icon, veiculo));
                                        } else {
                                            navSpinner.add(new SpinnerNavItem(veiculo.rotulo, icon, veiculo));
                                        }
                                    } else {
                                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
                                        navSpinner.add(new SpinnerNavItem(veiculo.rotulo, R.drawable.ic_launcher, veiculo));
                                    }

                                    if (veiculosMarkers != null) {
                                        veiculosMarkers.put(veiculo, marker);
                                    }

                                }
                                lTemp.add(veiculo);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        // Merges the highlight flag before the old rows go. Each stored row is
                        // fetched again by plate, and its destacado value is copied to the first
                        // fetched vehicle with the same plate, ignoring case. For example, a
                        // stored "ABC1234" with "true" gives the fetched "abc1234" destacado
                        // "true". Fetched vehicles with no stored match keep whatever the server
                        // sent.
                        List<Object> lVeiculos = new AbstractTable(MapsActivity.this).ListAll(new veiculos());

                        for(int t = 0; t < lVeiculos.size(); t++){
                            veiculos v = (veiculos)lVeiculos.get(t);
                            if(v != null) {
                                veiculos vDatabase = (veiculos) new AbstractTable(MapsActivity.this).get(new veiculos(), "placa", v.placa);
                                if (vDatabase != null) {
                                    for (int u = 0; u < lTemp.size(); u++) {
                                        veiculos nV = (veiculos) lTemp.get(u);
                                        if (nV != null) {
                                            if ((nV.placa != null) && (vDatabase.placa != null)) {
                                                if (nV.placa.equalsIgnoreCase(vDatabase.placa)) {
                                                    nV.destacado = vDatabase.destacado;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Each old row is deleted only after its flag has been copied, so the
                            // lookup above still finds it.
                            boolean deleted = new AbstractTable(MapsActivity.this).DeleteBy(v);
                            if(deleted){
                                Log.e(className, "veiculo " + v.placa + " deletado com sucesso");
                            }else{
                                Log.e(className, "veiculo " + v.placa + " deletado com sucesso");
                            }
                        }

                        // Only the vehicles collected in lTemp are inserted, so the table now
                        // holds the fetched list minus the vehicles skipped for bad coordinates.
                        for(int u = 0; u < lTemp.size(); u++){
                            veiculos nV = (veiculos)lTemp.get(u);
                            if(nV != null){
                                new AbstractTable(MapsActivity.this).Insert(nV);
                            }
                        }

                        if (pref == null)
                            pref = new Preferences(MapsActivity.this);

                        // Records that the table holds positions, so onMapReady can draw from it
                        // instead of fetching.
                        pref.setBoolean("loadedPositions", true);
                        pref.setBoolean("PositionsChecked", false);

                    }


                    snackbar = Snackbar.make(coordinatorLayout, "Posições atualizadas", Snackbar.LENGTH_LONG);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(ContextCompat.getColor(MapsActivity.this, R.color.lightGreen));
                    TextView view = snackBarView.findViewById(R.id.snackbar_text);

                    eventosUsuario eu = new eventosUsuario();
                    eu.nome = "Reload no posicionamento de veículos";
                    eu.quando = Functions.getDatetime();
                    eu.uuid = Functions.UUIDRandon();
                    eu.idAparelho = pref.getString("idAparelho");
                    eu.idUsuario = pref.getString("idUsuario");

                    new AbstractTable(MapsActivity.this).Insert(eu);

                    if(menu_reload != null)
                        menu_reload.setEnabled(true);

                    // Redraws from the table so the markers follow the stored order, highlight
                    // flags and bounds; this also resets the camera through setCenter.
                    loadPositionsInMap();

            }catch (Exception ex){
                App.makeLog(ex, className, "Loaded", "Loaded");
                // Even after an error, the map is redrawn from whatever rows the table holds.
                loadPositionsInMap();
            }
        }
    }

    /**
     * Posts a notification for an event; tapping it opens EventosActivity, and
     * FLAG_ACTIVITY_CLEAR_TOP closes any screens above an existing instance. FLAG_ONE_SHOT lets
     * the pending intent be used only once. A random notification id keeps each event as a
     * separate entry rather than replacing the previous one.
     */
    private void sendNotification(evento e) {
        Intent intent = new Intent(this, EventosActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notificacao)
                .setContentTitle("Evento de " + e.placa)
                .setContentText(e.descacionamento)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.Pink))
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(e.descacionamento + "\n em " + e.endereco + "\n\nas " + e.data)
                )
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(new Random().nextInt() /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Sets up the screen and the background work. The map is requested asynchronously, and
     * onMapReady later reads the pref and login set here. Without a saved user, the login screen
     * opens and this activity finishes. Any exception clears the saved-password flag and, when no
     * user is saved, also goes to login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_maps);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // The map arrives in onMapReady; until then map is null and the drawing methods skip
            // the markers.
            mapFragment.getMapAsync(this);

            pref = new Preferences(this);

            // Logs only whether a push token exists, never its value.
            Log.e("TokenPush", FirebaseInstanceId.getInstance().getToken() != null ? "ok" : "null");
            Log.e("imei", Functions.getIMEI(this));

            currentUser = pref.getString("currentUser");
            // An empty marker map from the start gives the loops elsewhere something to walk
            // before the first redraw.
            veiculosMarkers = new HashMap<veiculos, Marker>();
            coordinatorLayout = findViewById(R.id.coordinatorLayout);

            eventosUsuario eu = new eventosUsuario();
            eu.nome = "Abriu o app";
            eu.quando = Functions.getDatetime();
            eu.uuid = Functions.UUIDRandon();
            eu.idAparelho = pref.getString("idAparelho");
            eu.idUsuario = pref.getString("idUsuario");

            // The app-opened event is logged before the user check, so it is written even when the
            // activity goes straight to login.
            new AbstractTable(this).Insert(eu);

            if (currentUser == null) {
                Intent intentLogin = new Intent(this, ActivityLogin.class);
                startActivity(intentLogin);
                finish();
            } else if (currentUser.equalsIgnoreCase("")) {
                Intent intentLogin = new Intent(this, ActivityLogin.class);
                startActivity(intentLogin);
                finish();
            } else
                login = (login) new AbstractTable(this).get(new login(), "usuario", currentUser);



            // Enabling Spinner dropdown navigation
            actionBar = getSupportActionBar();
            // List mode turns the action bar's title area into the dropdown that
            // loadPositionsInMap fills.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            try{
                // A stored 0 means landscape and any other value means portrait; if reading fails,
                // portrait is used.
                int orientacao = pref.getInt("orientacao");
                if(orientacao == 0)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }catch (Exception ex){
                App.makeLog(ex, className, "onCreate", "onCreate");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The title is emptied so only the dropdown shows in the action bar.
            setTitle("");

            // preparing spinner navigation dropdown data
            navSpinner = new ArrayList<SpinnerNavItem>();

            myRunnable = new Runnable() {
                @Override
                public void run() {
                    currentUser = pref.getString("currentUser");
                    if (currentUser == null) {
                        Intent intentLogin = new Intent(MapsActivity.this, ActivityLogin.class);
                        startActivity(intentLogin);
                        finish();
                    } else if (currentUser.equalsIgnoreCase("")) {
                        Intent intentLogin = new Intent(MapsActivity.this, ActivityLogin.class);
                        startActivity(intentLogin);
                        finish();
                    }

                    login = (login) new AbstractTable(MapsActivity.this).get(new login(), "usuario", currentUser);
                    if (tci != null) {
                        tci.cancel(true);
                        tci = null;
                    }
                    tci = new TaskCheckInternet(MapsActivity.this);
                    tci.setListener(new OnLoadTask() {
                        @Override
                        public void Loaded(Object object) {
                            boolean connected = (boolean) object;
                            if (connected) {

                                if (login != null) {
                                    tgd = new TaskGetData(MapsActivity.this, login);
                                    mTaskCanceler = new TaskCanceler(tgd);
                                    // Same 90-second guard as the manual reload.
                                    handler.postDelayed(mTaskCanceler, 90000);
                                    tgd.setListener(new LoadedTask());
                                    tgd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            } else {
                                snackbar = Snackbar.make(coordinatorLayout, "Nao há conexão com internet no momento", Snackbar.LENGTH_LONG);
                                View snackBarView = snackbar.getView();
                                snackBarView.setBackgroundColor(ContextCompat.getColor(MapsActivity.this, R.color.red));
                                TextView view = snackBarView.findViewById(R.id.snackbar_text);
                                snackbar.show();
                            }
                        }
                    });
                    tci.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            };

            // Schedules the repeating AlarmReceiver broadcast.
            SetupAlarm();

            // Starts the event sync service only when it is not already running.
            boolean serviceSincEventosRunning = Functions.isServiceRunning(this, ServiceSincEventos.class);
            if(!serviceSincEventosRunning) {
                Intent serviceSincEventos = new Intent(this, ServiceSincEventos.class);
                startService(serviceSincEventos);
            }

            // Marks the session as active; onResume sends the user to login whenever this flag is
            // false.
            pref.setBoolean("logado", true);

        }catch (Exception ex) {
            App.makeLog(ex, className, "onCreate", "onCreate");
            // Forgets the saved password, so the next login has to enter it again.
            pref.setBoolean("salvarSenha", false);
            if (currentUser == null) {
                Intent intentLogin = new Intent(this, ActivityLogin.class);
                startActivity(intentLogin);
                finish();
            } else if (currentUser.equalsIgnoreCase("")) {
                Intent intentLogin = new Intent(this, ActivityLogin.class);
                startActivity(intentLogin);
                finish();
            }
        }


        // ServiceEventos starts only when it is not already running and the notifications
        // preference is on.
        boolean serviceRunning = Functions.isServiceRunning(this, ServiceEventos.class);
        if(!serviceRunning) {
            pref = new Preferences(this);
            boolean receberNotificacoes = pref.getBoolean("menu_receber_notificacoes");
            if(receberNotificacoes) {
                Intent service = new Intent(this, ServiceEventos.class);
                startService(service);
            }
        }
    }

    /**
     * Builds and shows the action list for the vehicle of a tapped info window. The title is
     * "label (plate)", "(plate)" when there is no label, or empty when nothing is chosen; for
     * example, label "Truck 1" and plate "ABC1234" give "Truck 1 (ABC1234)". Choices are matched
     * by their text, and the last one toggles the vehicle's highlight flag in the local table.
     */
    void LoadListOptions(){
        String titulo = "";
        if(veiculoSelecionado != null){
            if(veiculoSelecionado.rotulo != null){
                titulo += veiculoSelecionado.rotulo;
                if(veiculoSelecionado.placa != null){
                    titulo += " (" + veiculoSelecionado.placa + ")";
                }
            }else{
                if(veiculoSelecionado.placa != null){
                    titulo += "(" + veiculoSelecionado.placa + ")";
                }
            }
        }
        alertListInfoWindow = new AlertDialog.Builder(this);
        alertListInfoWindow.setIcon(R.mipmap.ic_launcher);
        alertListInfoWindow.setTitle(titulo);

        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        arrayAdapter.add("Comandos");
        arrayAdapter.add("Trajetos");
        arrayAdapter.add("Últimos registros");
        arrayAdapter.add("Destacar");

        alertListInfoWindow.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertListInfoWindow.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the list first, so a dialog opened by the chosen action is not stacked
                // beneath it.
                dialog.dismiss();
                String strName = arrayAdapter.getItem(which);
                if(strName != null) {
                    if (strName.equalsIgnoreCase("Trajetos")){
                        SelectTrajetos();
                    }else if(strName.equalsIgnoreCase("Últimos registros")){
                        SelectUltimasPosicoes();
                    }else if(strName.equalsIgnoreCase("Comandos")){
                        SelectComandos();
                    }else {
                        // Highlight toggle: finds the vehicle behind the tapped marker, decides
                        // whether to add or remove its highlight, then asks for confirmation.
                        boolean idDestacado = false;
                        boolean veiculojaSelecionado = false;
                        // Number of stored rows already highlighted, used for the limit of 5
                        // below.
                        int qtdVeiculosDestadaco = new AbstractTable(MapsActivity.this).Count(new veiculos(), "destacado", "true");
                        if (veiculosMarkers != null) {
                            Set entrySet = veiculosMarkers.entrySet();
                            for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
                                Map.Entry m = (Map.Entry) iterator.next();
                                Marker tempMarker = (Marker) m.getValue();
                                if ((tempMarker != null) && (tempMarker.getId().equals(markerInfoWindow.getId()))) {
                                    veiculos veiculo = (veiculos) m.getKey();
                                    if (veiculo != null) {
                                        // Null, empty or "false" means the vehicle is not
                                        // highlighted yet, so the action will add the highlight;
                                        // "true" means it will be removed. Any other text leaves
                                        // idDestacado false and leads to the removal dialog.
                                        if (veiculo.destacado == null)
                                            idDestacado = true;
                                        else if (veiculo.destacado.equalsIgnoreCase(""))
                                            idDestacado = true;
                                        else if (veiculo.destacado.equalsIgnoreCase("true"))
                                            idDestacado = false;
                                        else if (veiculo.destacado.equalsIgnoreCase("false"))
                                            idDestacado = true;

                                        veiculoSelecionado.destacado = String.valueOf(idDestacado);
                                        // veiculojaSelecionado stays false, so the tapped vehicle
                                        // always becomes the selection and is published to App.
                                        if(!veiculojaSelecionado) {
                                            veiculoSelecionado = veiculo;
                                            App.setObject(veiculosMarkers);
                                            App.setVeiculo(veiculo);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (idDestacado) {
                            // Adding is allowed only while fewer than 5 rows are highlighted: with
                            // 4, a fifth is accepted; with 5, the error dialog appears instead.
                            if (qtdVeiculosDestadaco < 5) {
                                new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("Atenção")
                                        .setContentText("Gostaria de DESTACAR o veículo " + veiculoSelecionado.placa + " no mapa e na localização?")
                                        .setConfirmText("Sim")
                                        .setCancelText("não")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                                veiculoSelecionado.destacado = String.valueOf(true);
                                                // The changed vehicle is passed to
                                                // AbstractTable.Update, whose result becomes the
                                                // selection; the redraw that follows shows the new
                                                // flag.
                                                veiculoSelecionado = (veiculos) new AbstractTable(MapsActivity.this).Update(veiculoSelecionado);
                                                loadPositionsInMap();

                                                new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                        .setTitleText("Sucesso")
                                                        .setContentText("O destaque ao veículo " + veiculoSelecionado.placa + " foi ADICIONADA com sucesso")
                                                        .show();
                                            }
                                        })
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();

                                                // Declining still writes "false", so the row holds
                                                // an explicit value afterwards.
                                                veiculoSelecionado.destacado = String.valueOf(false);
                                                veiculoSelecionado = (veiculos) new AbstractTable(MapsActivity.this).Update(veiculoSelecionado);

                                                loadPositionsInMap();
                                            }
                                        })
                                        .show();
                            } else {
                                new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Atenção")
                                        .setContentText("Você pode destacar até 5 veículos.")
                                        .show();
                            }
                        } else {
                            new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Atenção")
                                    .setContentText("Gostaria de REMOVER o destaque do veículo " + veiculoSelecionado.placa + " no mapa e na localização?")
                                    .setConfirmText("Sim")
                                    .setCancelText("não")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            veiculoSelecionado.destacado = String.valueOf(false);
                                            veiculoSelecionado = (veiculos) new AbstractTable(MapsActivity.this).Update(veiculoSelecionado);
                                            loadPositionsInMap();
                                            new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                    .setTitleText("Sucesso")
                                                    .setContentText("O destaque ao veículo " + veiculoSelecionado.placa + " foi removida com sucesso")
                                                    .show();
                                        }
                                    })
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();

                                            // Declining the removal writes "true" back, keeping
                                            // the highlight.
                                            veiculoSelecionado.destacado = String.valueOf(true);
                                            veiculoSelecionado = (veiculos) new AbstractTable(MapsActivity.this).Update(veiculoSelecionado);

                                            loadPositionsInMap();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        });
        alertListInfoWindow.show();
    }

    /**
     * Returns the window's status bar colour on Lollipop and later, and 0 on older releases where
     * the call does not exist.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getWindow().getStatusBarColor();
        } else {
            return 0;
        }
    }

    /**
     * Sets the status bar colour on Lollipop and later; on older releases it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Marker tap handler installed by loadPositionsInMap.
     */
    class OnMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        /**
         * Records the tapped marker and makes its vehicle the selection, found by comparing marker
         * ids in veiculosMarkers; a vehicle without a plate is not selected. Returning false keeps
         * the map's default behaviour, which moves the camera to the marker and opens its info
         * window.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {

            infoWindowMarker = marker;

            if(veiculosMarkers != null) {
                Set entrySet = veiculosMarkers.entrySet();
                for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
                    Map.Entry m = (Map.Entry) iterator.next();
                    Marker tempMarker = (Marker) m.getValue();
                    if ((tempMarker != null) && (tempMarker.getId().equals(marker.getId()))) {
                        veiculos veiculo = (veiculos) m.getKey();
                        if ((veiculo != null) && (veiculo.placa != null)) {
                            veiculoSelecionado = veiculo;
                            App.setVeiculo(veiculo);
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * No view ids are handled; every click falls through to the empty default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Keeps the map, enables the zoom buttons and applies the saved traffic setting. With a known
     * login, it either draws the stored rows, when loadedPositions says an earlier fetch already
     * saved them, or starts a guarded fetch.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            map = googleMap;
            map.getUiSettings().setZoomControlsEnabled(true);

            boolean camadaTrafego = pref.getBoolean("camadaTrafego");

            if (map != null) {
                map.setTrafficEnabled(camadaTrafego);
            }



            if (login != null) {

                if (pref == null)
                    pref = new Preferences(this);

                // Draws from the table when an earlier fetch stored positions, which avoids a
                // network request on every start.
                if (pref.getBoolean("loadedPositions")) {
                    loadPositionsInMap();
                } else {
                    tgd = new TaskGetData(this, login);
                    mTaskCanceler = new TaskCanceler(tgd);
                    handler.postDelayed(mTaskCanceler, 90000);
                    tgd.setListener(new LoadedTask());
                    tgd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

            }
        }catch (Exception ex){
            App.makeLog(ex, className, "onMapReady", "onMapReady");
        }
    }

    /**
     * Rebuilds the whole map view from the stored vehicle rows: a new bounds builder, a new
     * dropdown list and marker map, and a cleared map. It adds one marker for each row whose
     * coordinates parse, then fits the camera and installs the dropdown adapter and the map
     * listeners. Rows whose coordinates fail to parse are logged and left off both the map and the
     * dropdown.
     */
    private void loadPositionsInMap(){
        try {
            // A new builder each time, so the bounds cover only the vehicles drawn now and not
            // those from earlier redraws.
            builder = new LatLngBounds.Builder();
            List<Object> lVeiculos = new AbstractTable(this).ListAll(new veiculos());
            // Rows are taken in the order OrdenarVeiculos.Go returns, which also becomes the
            // dropdown order.
            lVeiculos = OrdenarVeiculos.Go(lVeiculos);
            navSpinner = new ArrayList<SpinnerNavItem>();
            veiculosMarkers = new HashMap<veiculos, Marker>();

            navSpinner.add(new SpinnerNavItem(getResources().getString(R.string.selecione), R.drawable.icon_car, null));

            if (map != null)
                map.clear();

            if (lVeiculos != null) {
                for (int i = 0; i < lVeiculos.size(); i++) {
                    try {
                        veiculos veiculo = (veiculos) lVeiculos.get(i);
                        if ((veiculo != null) && (map != null)){
                            double latitude = Double.parseDouble(veiculo.latitude);
                            double longitude = Double.parseDouble(veiculo.longitude);
                            LatLng ll = new LatLng(latitude, longitude);
                            builder.include(ll);
                            Marker marker = map.addMarker(new MarkerOptions().position(ll).title(veiculo.placa).snippet(veiculo.endereco));
                            marker.setVisible(true);

                            // The dropdown text is the label, or the plate when the label is null
                            // or empty; for example, an empty label with plate "ABC1234" gives
                            // "ABC1234".
                            String label = veiculo.rotulo == null || veiculo.rotulo.length() < 1 ? veiculo.placa : veiculo.rotulo;
                            int icon;
                            if ((veiculo.tipoveic != null) && (veiculo.ignicao != null)) {
                                icon = IconVehicle.get(veiculo);
                                marker.setIcon(BitmapDescriptorFactory.fromResource(icon));
                                navSpinner.add(new SpinnerNavItem(label, icon, veiculo));
                            } else {
                                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
                                navSpinner.add(new SpinnerNavItem(label, R.drawable.ic_launcher, veiculo));
                            }

                            if (veiculosMarkers != null) {
                                veiculosMarkers.put(veiculo, marker);
                            }
                        }
                    } catch (Exception ex) {
                        App.makeLog(ex, className, "Loaded", "Loaded");
                    }
                }

                setCenter();

                adapter = new TitleNavigationAdapter(getApplicationContext(), navSpinner);

                // Installing the adapter makes this activity receive dropdown choices in
                // onNavigationItemSelected.
                actionBar.setListNavigationCallbacks(adapter, this);

                map.setOnMarkerClickListener(new OnMarkerClickListener());
                // The info-window adapter is given the current marker map; because each rebuild
                // assigns a new HashMap to veiculosMarkers, the adapter is created again here each
                // time.
                map.setInfoWindowAdapter(new CustomInfoWindowAdapter(this, veiculosMarkers));

                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Remembered so the highlight action in LoadListOptions knows which marker
                        // was tapped.
                        markerInfoWindow = marker;
                        LoadListOptions();
                    }
                });
            }
        }catch (Exception ex){
            App.makeLog(ex, className, "loadPositionsInMap", "loadPositionsInMap");
        }
    }

    /**
     * Removes any pending timeout guard, registers the broadcast receiver and logs the resume. It
     * sends the user to login when not marked logged in, starts the push-token and sync services
     * when needed, and redraws from the table.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {

            if (mTaskCanceler != null && handler != null) {
                handler.removeCallbacks(mTaskCanceler);
            }

            boolean serviceSincEventosRunning = Functions.isServiceRunning(this, ServiceSincEventos.class);
            boolean serviceUpdateTokenPush = Functions.isServiceRunning(this, ServiceUpdateTokenPush.class);
            boolean atualizarTokenPush = pref.getBoolean("atualizarTokenPush");
            if (pref == null)
                pref = new Preferences(this);

            mReceiver = new MyReceiver();
            // One receiver is registered for both actions; onPause removes it, and
            // unregisterReceiver drops both registrations together.
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(RELOAD_ADDRESS));
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(BLOCK));

            eventosUsuario eu = new eventosUsuario();
            eu.nome = "Aplicação reaberta pelo usuário.";
            eu.quando = Functions.getDatetime();
            eu.uuid = Functions.UUIDRandon();
            eu.idAparelho = pref.getString("idAparelho");
            eu.idUsuario = pref.getString("idUsuario");

            // The redirect does not end this method, so the resume is still logged and the
            // services and redraw below still run.
            if(!(pref.getBoolean("logado"))){
                Intent i = new Intent(this, ActivityLogin.class);
                startActivity(i);
                finish();
            }

            new AbstractTable(this).Insert(eu);

            // The token update runs only when the atualizarTokenPush flag is set and the service
            // is not already running.
            if (!serviceUpdateTokenPush && atualizarTokenPush) {
                Intent update = new Intent(this, ServiceUpdateTokenPush.class);
                startService(update);
            }

            if(!serviceSincEventosRunning) {
                Intent serviceSincEventos = new Intent(this, ServiceSincEventos.class);
                startService(serviceSincEventos);
            }

            // Redraws from the table on every resume, so rows written while the activity was
            // paused are shown.
            loadPositionsInMap();
        }catch (Exception ex){
            App.makeLog(ex, className, "onResume", "onResume");
        }
    }

    /**
     * super.onStart is wrapped so that a failure there is logged instead of thrown.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
        }catch (Exception ex){
            App.makeLog(ex, className, "onStart", "onStart");
        }
    }

    /**
     * Logs the pause, then unregisters the receiver in a separate try, so a failure while logging
     * does not leave the receiver registered.
     */
    @Override
    protected void onPause() {
        try {
            eventosUsuario eu = new eventosUsuario();
            eu.nome = "Aplicação pausada ou no modo de espera";
            eu.quando = Functions.getDatetime();
            eu.uuid = Functions.UUIDRandon();
            eu.idAparelho = pref.getString("idAparelho");
            eu.idUsuario = pref.getString("idUsuario");

            new AbstractTable(this).Insert(eu);
            super.onPause();
        }catch (Exception ex){
            App.makeLog(ex, className, "onPause", "onPause");
        }

        try {
            if (mReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }catch (Exception ex){
            App.makeLog(ex, className, "onPause", "onPause");
        }
    }

    /**
     * Logs the destruction before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        eventosUsuario eu = new eventosUsuario();
        eu.nome = "Aplicação finalizada pelo usuário ou sistema operacional";
        eu.quando = Functions.getDatetime();
        eu.uuid = Functions.UUIDRandon();
        eu.idAparelho = pref.getString("idAparelho");
        eu.idUsuario = pref.getString("idUsuario");

        new AbstractTable(this).Insert(eu);
        super.onDestroy();
    }

    /**
     * Logs the low-memory signal before the default handling.
     */
    @Override
    public void onLowMemory() {
        eventosUsuario eu = new eventosUsuario();
        eu.nome = "Aplicação com pouca memória.";
        eu.quando = Functions.getDatetime();
        eu.uuid = Functions.UUIDRandon();
        eu.idAparelho = pref.getString("idAparelho");
        eu.idUsuario = pref.getString("idUsuario");

        new AbstractTable(this).Insert(eu);
        super.onLowMemory();
    }

    /**
     * Logs the stop and starts ServiceUpdateAdress each time the activity leaves the screen.
     */
    @Override
    protected void onStop() {
        eventosUsuario eu = new eventosUsuario();
        eu.nome = "Aplicação encerrada pelo usuário ou por outro aplicativo";
        eu.quando = Functions.getDatetime();
        eu.uuid = Functions.UUIDRandon();
        eu.idAparelho = pref.getString("idAparelho");
        eu.idUsuario = pref.getString("idUsuario");

        new AbstractTable(this).Insert(eu);

        Intent i = new Intent(this, ServiceUpdateAdress.class);
        startService(i);
        super.onStop();
    }

    /**
     * Handles the local broadcasts registered in onResume: RELOAD_ADDRESS redraws from the table,
     * and BLOCK sends the user to login and finishes this activity.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(RELOAD_ADDRESS)) {
                loadPositionsInMap();
            }
            if(intent.getAction().equals(BLOCK)){
                Intent intentMaps = new Intent(MapsActivity.this, ActivityLogin.class);
                startActivity(intentMaps);
                finish();
            }

        }
    }

    /**
     * Schedules AlarmReceiver every 300000 ms, which is 5 minutes, starting now. RTC_WAKEUP wakes
     * the device for it, and inexact repeating lets the system batch it with other alarms. The
     * same intent and request code give the same PendingIntent, and setting an alarm for it
     * replaces the earlier one, so each onCreate does not add another alarm.
     */
    private void SetupAlarm(){
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 33, alarmIntent, 0);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        int interval;
        interval = 300000;
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
    }

    /**
     * Timeout guard posted on handler 90 seconds after a fetch starts; LoadedTask removes it when
     * a result arrives in time.
     */
    public class TaskCanceler implements Runnable {
        /**
         * The task to cancel, typed as a raw AsyncTask, so any task can be guarded.
         */
        private AsyncTask mTask;

        public TaskCanceler(AsyncTask task) {
            mTask = task;
        }

        @Override
        public void run() {
            // The task is cancelled with interruption, so LoadedTask never runs. Then the progress
            // dialog left open by a manual reload is closed and the reload item enabled again, so
            // the screen does not stay blocked.
            mTask.cancel(true);

            if (pDialog != null)
                pDialog.dismissWithAnimation();
            if (menu_reload != null)
                menu_reload.setEnabled(true);

            new SweetAlertDialog(MapsActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("A conexão excedeu o limite de 90 segundos, verifique a qualidade do sinal e tendec novamente!")
                    .show();
        }
    }

}
