/*
 * Tests the map screen: markers for stored and fetched vehicles, the action-bar vehicle spinner,
 * search filtering, the info window and its options dialog, menu toggles, log off, and vehicles
 * that share a label or have none. Helpers reach the GoogleMap through getMapAsync plus a looper
 * idle, and find the spinner and toolbar by a depth-first walk of the window's views. They read
 * visible markers as a sorted list of plates. The tests rely on demo's vehicles ABC1D23 (Carro
 * Diretoria), CAM7F89 (Caminhao Bau) and MOT4E56 (Moto Entregas).
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obtetia.android.activities.MapsActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner positions used below count the leading selecione row, so position 3 is the third vehicle
 * row.
 */
public class MapsActivityTest extends AppTestBase {

    /** Logs in through the login screen and opens the map it starts. */
    private MapsActivity openMap(String user, String password, boolean savePassword) throws Exception {
        // logIn returns the Intent the login screen started, and the map is built from it as the
        // app does.
        return Robolectric.buildActivity(MapsActivity.class, logIn(user, password, savePassword)).setup().get();
    }

    private GoogleMap map(MapsActivity a) {
        // The callback runs on the main looper, so idling it fills the array; the result is null
        // if the callback never came.
        GoogleMap[] m = {null};
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    /**
     * Depth-first search, root included, returning the first view of the requested type or null
     * when none matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The action bar's vehicle spinner, as its rows show it. */
    private static List<String> spinner(MapsActivity a) {
        // Each row is built through getView with no convertView, and its title is read from
        // txtTitle.
        Spinner s = find(a.getWindow().getDecorView(), Spinner.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            titles.add(((TextView) s.getAdapter().getView(i, null, s).findViewById(R.id.txtTitle)).getText().toString());
        return titles;
    }

    private static Menu menu(MapsActivity a) {
        return find(a.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    private static List<String> visible(GoogleMap map) {
        List<String> plates = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m.isVisible()) plates.add(m.getTitle());
        // Sorting by natural order makes the lists comparable whatever order the markers were
        // added in.
        plates.sort(null);
        return plates;
    }

    /**
     * Returns the first marker whose title equals the plate, or null.
     */
    private static Marker marker(GoogleMap map, String plate) {
        for (Marker m : map.getMarkers()) if (plate.equals(m.getTitle())) return m;
        return null;
    }

    private static SweetAlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof SweetAlertDialog ? (SweetAlertDialog) d : null;
    }

    private veiculos stored(String plate) {
        return (veiculos) new AbstractTable(app).get(new veiculos(), "placa", plate);
    }

    /** The map from the state a login leaves, plus a highlight a former session stored. */
    @Test
    public void firstOpenFetchesAndDrawsVehiclesHighlightedFirstThenSpinnerCentresOne() throws Exception {
        // Builds by hand the state a login leaves behind: a login row and the current user, plus a
        // MOT4E56 row already marked highlighted.
        grantPermissions();
        login l = new login();
        l.usuario = "demo";
        l.senha = "demo123";
        l.key = "1234";
        new AbstractTable(app).Insert(l);
        veiculos highlighted = new veiculos();
        highlighted.placa = "MOT4E56";
        highlighted.destacado = "true";
        new AbstractTable(app).Insert(highlighted);
        Preferences pref = new Preferences(app);
        pref.setString("currentUser", "demo");

        MapsActivity a = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // loadedPositions is checked as the sign the fetch has finished; four spinner rows are the
        // selecione row plus three vehicles.
        waitUntil(() -> pref.getBoolean("loadedPositions") && spinner(a).size() == 4);
        GoogleMap map = map(a);
        assertEquals(Arrays.asList("ABC1D23", "CAM7F89", "MOT4E56"), visible(map));
        // The highlighted Moto Entregas comes right after the placeholder, ahead of the vehicles
        // that are not highlighted.
        assertEquals(Arrays.asList(a.getString(R.string.selecione), "Moto Entregas", "Caminhao Bau",
                "Carro Diretoria"), spinner(a));
        // The fetched data must not clear the stored highlight.
        assertEquals("true", stored("MOT4E56").destacado);
        assertEquals("Av. Paulista, 1000 - Bela Vista, Sao Paulo - SP", stored("ABC1D23").endereco);

        // Item 3 is Carro Diretoria, ABC1D23; selecting it hides the other markers and centres the
        // camera on its coordinates at zoom 15.
        a.getSupportActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ABC1D23"), visible(map));
        assertEquals(new LatLng(-23.561414, -46.655881), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void reloadWithEmptyAnswerSaysSo() throws Exception {
        // The account vazio has no vehicles, so the reload answers with the unstable-connection
        // message and draws no markers.
        MapsActivity a = openMap("vazio", "vazio123", false);
        shadowOf(a).clickMenuItem(R.id.menu_reload);
        waitUntil(() -> alert() != null && alert().getContentText() != null);
        assertTrue(alert().getContentText().startsWith("A conexão está muito instável"));
        assertTrue(map(a).getMarkers().isEmpty());
    }

    @Test
    public void searchShowsOnlyMarkersWhosePlateOrLabelMatches() throws Exception {
        MapsActivity a = openMap("demo", "demo123", false);
        GoogleMap map = map(a);
        SearchView search = (SearchView) menu(a).findItem(R.id.menu_search).getActionView();
        // Search matches both labels and plates, without regard to case: "entregas" matches Moto
        // Entregas and "cam7" matches the plate CAM7F89.
        search.setQuery("entregas", true);
        assertEquals(Arrays.asList("MOT4E56"), visible(map));
        search.setQuery("cam7", true);
        assertEquals(Arrays.asList("CAM7F89"), visible(map));
    }

    @Test
    public void infoWindowShowsConvertedReadingsEveryTime() throws Exception {
        MapsActivity a = openMap("demo", "demo123", false);
        GoogleMap map = map(a);
        Marker m = marker(map, "ABC1D23");
        // A null getInfoWindow means the default frame wraps what getInfoContents returns.
        assertNull(map.getInfoWindowAdapter().getInfoWindow(m));
        // Built twice to check that a second build shows the same converted values, not values
        // converted twice.
        for (int i = 0; i < 2; i++) {
            View v = map.getInfoWindowAdapter().getInfoContents(m);
            assertEquals("ABC1D23 - Carro Diretoria", ((TextView) v.findViewById(R.id.txtPlaca)).getText().toString());
            assertEquals("Odometro: 1554.5KM", ((TextView) v.findViewById(R.id.txtOdometro)).getText().toString());
            assertEquals("Horimetro: 141H", ((TextView) v.findViewById(R.id.txtHorimetro)).getText().toString());
            assertEquals("Velocidade: 47Km/H", ((TextView) v.findViewById(R.id.txtVelocidade)).getText().toString());
            assertTrue(((TextView) v.findViewById(R.id.txtData)).getText().toString().endsWith(" 00:50"));
        }
    }

    @Test
    public void destacarFromTheInfoWindowStoresTheHighlightAndDrawsItFirst() throws Exception {
        MapsActivity a = openMap("demo", "demo123", false);
        GoogleMap map = map(a);
        Marker m = marker(map, "MOT4E56");
        // The marker click selects the vehicle first; the info window click then opens the options
        // list, where item 3 is Destacar.
        map.getOnMarkerClickListener().onMarkerClick(m);
        map.getOnInfoWindowClickListener().onInfoWindowClick(m);

        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Destacar", options.getAdapter().getItem(3));
        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);
        assertTrue(alert().getContentText().startsWith("Gostaria de DESTACAR o veículo MOT4E56"));
        // Confirming stores destacado as "true" and redraws, which moves Moto Entregas to the
        // first vehicle row of the spinner.
        alert().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("true", stored("MOT4E56").destacado);
        assertEquals("Moto Entregas", spinner(a).get(1));
    }

    @Test
    public void menuTogglesTrafficNotificationsAndOrientation() throws Exception {
        MapsActivity a = openMap("demo", "demo123", false);
        GoogleMap map = map(a);
        Preferences pref = new Preferences(app);
        // Each pass flips both toggles, on in the first pass and off in the second, and traffic
        // and both preferences are checked after each.
        for (boolean on : new boolean[]{true, false}) {
            menu(a).performIdentifierAction(R.id.menu_camada_trafego, 0);
            menu(a).performIdentifierAction(R.id.menu_receber_notificacoes, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(on, map.isTrafficEnabled());
            assertEquals(on, pref.getBoolean("camadaTrafego"));
            assertEquals(on, pref.getBoolean("menu_receber_notificacoes"));
        }

        // The screen starts in portrait, and each menu press switches to the other orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        menu(a).performIdentifierAction(R.id.menu_inverter_orientacao_tela, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        menu(a).performIdentifierAction(R.id.menu_inverter_orientacao_tela, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // Each switch also refetches; wait for both answers so none arrives after the test.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SweetAlertDialog
                && "Posições atualizadas com sucesso.".equals(((SweetAlertDialog) d).getContentText())).count() == 2);
    }

    @Test
    public void logoffClearsTheSessionAndOpensLogin() throws Exception {
        // The password is saved first so the test can show that log off clears it.
        MapsActivity a = openMap("demo", "demo123", true);
        assertTrue(new Preferences(app).getBoolean("salvarSenha"));
        menu(a).performIdentifierAction(R.id.menu_sair, 0);
        Preferences pref = new Preferences(app);
        assertNull(pref.getString("currentUser"));
        assertTrue(!pref.getBoolean("salvarSenha") && !pref.getBoolean("logado"));
        // Log off also empties the vehicle table.
        assertTrue(new AbstractTable(app).ListAll(new veiculos()).isEmpty());
        assertTrue(a.isFinishing());
        assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** A stored vehicle sharing another's label, and one with neither type, ignition nor label. */
    @Test
    public void storedVehiclesSharingALabelOrWithoutOneAreListedOnceAndCanBeChosen() throws Exception {
        logIn("demo", "demo123", false);
        // twin shares ABC1D23's label Carro Diretoria, while bare has only a plate and
        // coordinates.
        veiculos twin = new veiculos();
        twin.placa = "XYZ1A23";
        twin.rotulo = "Carro Diretoria";
        twin.tipoveic = "carro";
        twin.ignicao = "on";
        twin.latitude = "-23.60";
        twin.longitude = "-46.70";
        veiculos bare = new veiculos();
        bare.placa = "SEM0R00";
        bare.latitude = "-23.62";
        bare.longitude = "-46.72";
        new AbstractTable(app).Insert(twin);
        new AbstractTable(app).Insert(bare);

        MapsActivity a = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = map(a);
        // Three fetched vehicles plus the two stored ones give five markers.
        assertEquals(5, map.getMarkers().size());
        // Rows follow label order with both Carro Diretoria rows kept, and the vehicle with no
        // label is shown by its plate, last.
        assertEquals(Arrays.asList(a.getString(R.string.selecione), "Caminhao Bau", "Carro Diretoria", "Carro Diretoria",
                "Moto Entregas", "SEM0R00"), spinner(a));

        // Position 5 is SEM0R00; choosing it must work despite the missing label and must leave
        // only its marker visible.
        a.getSupportActionBar().setSelectedNavigationItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SEM0R00"), visible(map));
    }
}
