/*
 * Tests the route screen for a selected vehicle. It covers the markers and last polyline drawn for
 * today's positions and the summary snackbar worked out from odometer and hour-meter readings. It
 * also covers loading another day from the calendar menu, the error dialog for a day with no
 * positions, and a BLOCK local broadcast closing the route, latest-positions and Street View
 * screens. openRoute and pickDay drive the screen as a user would, and waits poll until the
 * asynchronously loaded map has changed.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.obtetia.android.activities.StreetViewActivity;
import com.obtetia.android.activities.TrajetosActivity;
import com.obtetia.android.activities.UltimasPosicoesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The route of a day, drawn from the stand-in's relatorio_posicoes.php. */
public class TrajetosActivityTest extends AppTestBase {

    /** Logs in through the login screen, then selects a stored vehicle as MapsActivity does. */
    private void logInAndSelect(String placa) throws Exception {
        logIn("demo", "demo123", false);
        select(placa);
    }

    /** Opens the route screen and waits until its map shows markers. */
    private GoogleMap openRoute(TrajetosActivity[] screen) throws Exception {
        // The array is an out-parameter: the helper returns the map and hands the activity back in
        // slot 0, because callers need both.
        screen[0] = Robolectric.buildActivity(TrajetosActivity.class).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen[0].findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waiting for a non-empty marker list, not just for the map, makes sure today's route is
        // drawn before the test reads it.
        waitUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    /**
     * Order counts here, because the tests compare this list with equals against positions given
     * in date order.
     */
    private List<LatLng> markers(GoogleMap map) {
        List<LatLng> at = new ArrayList<>();
        for (Marker m : map.getMarkers()) at.add(m.getPosition());
        return at;
    }

    /** Picks a day in the calendar menu's date picker and taps OK. */
    private void pickDay(TrajetosActivity screen, Calendar day) {
        shadowOf(screen).clickMenuItem(R.id.menu_calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month goes in zero-based as Calendar stores it, which is what
        // DatePickerDialog.updateDate expects.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void todaysRouteGetsAMarkerPerPositionAndTheSummarySnackbar() throws Exception {
        logInAndSelect("CAM7F89");
        TrajetosActivity[] screen = new TrajetosActivity[1];
        GoogleMap map = openRoute(screen);

        assertEquals("Caminhao Bau", screen[0].getTitle().toString());
        // Both of today's positions, the last one included.
        List<LatLng> today = List.of(new LatLng(-23.5128, -46.6259), new LatLng(-23.532905, -46.639041));
        assertEquals(today, markers(map));
        List<Polyline> lines = map.getPolylines();
        // Only the last polyline is checked, since the map may hold earlier ones; it must run
        // through the same two points, in the same order as the markers.
        assertEquals(today, lines.get(lines.size() - 1).getPoints());
        // Odometer 975100 -> 987650 m, hour meter 41950 -> 42010 min.
        TextView snackbar = screen[0].findViewById(R.id.lTrajtos).findViewById(android.support.design.R.id.snackbar_text);
        // Dividing by 980, as the latest-positions list does with odometers, gives (987650 -
        // 975100) / 980 = 12550 / 980 ≈ 12.8 km. The hour meter gives 42010 - 41950 = 60 min,
        // shown as 1H.
        assertEquals("Distância trajeto:  12.8KM \nTempo trajeto: 1H", snackbar.getText().toString());
    }

    @Test
    public void theCalendarLoadsAnotherDayOrSaysThereIsNone() throws Exception {
        logInAndSelect("CAM7F89");
        TrajetosActivity[] screen = new TrajetosActivity[1];
        GoogleMap map = openRoute(screen);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDay(screen[0], day);
        List<LatLng> yesterday = List.of(new LatLng(-23.4954, -46.6123), new LatLng(-23.5128, -46.6259));
        // Loading is asynchronous, so the test waits for the markers to become exactly yesterday's
        // two points; equality also requires today's markers to be gone, not kept alongside.
        waitUntil(() -> markers(map).equals(yesterday));
        // The title becomes plate | day/month/year, with the day zero-padded and the month not;
        // Calendar's zero-based month needs the + 1.
        assertEquals(String.format("CAM7F89 | %02d/%d/%d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.YEAR)), screen[0].getTitle().toString());

        // Six days further back no positions are expected, so the screen must show an error alert
        // and clear its markers.
        day.add(Calendar.DAY_OF_MONTH, -5);
        pickDay(screen[0], day);
        // The wait checks both the dialog class and ERROR_TYPE, so the date picker or an earlier
        // alert cannot satisfy it.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals("Não foram encontrados registros, tente novamente mais tarde.",
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void aBlockPushSendsTheOpenVehicleScreensToLogin() throws Exception {
        // All three screens open for this vehicle; the latest-positions screen is waited on until
        // its list has an adapter, so each screen is fully set up before the broadcast.
        logInAndSelect("ABC1D23");
        TrajetosActivity[] route = new TrajetosActivity[1];
        openRoute(route);
        UltimasPosicoesActivity latest = Robolectric.buildActivity(UltimasPosicoesActivity.class).setup().get();
        waitUntil(() -> ((ListView) latest.findViewById(R.id.listLiew)).getAdapter() != null);
        StreetViewActivity street = Robolectric.buildActivity(StreetViewActivity.class).setup().get();

        // The BLOCK intent goes out through LocalBroadcastManager directly, not through a push, so
        // only the screens' own receivers are exercised.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BLOCK"));
        waitUntil(() -> route[0].isFinishing() && latest.isFinishing() && street.isFinishing());
        // The next three started intents must all be ActivityLogin, one per open screen; any other
        // intent among them fails the check.
        for (int i = 0; i < 3; i++)
            assertEquals(ActivityLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
