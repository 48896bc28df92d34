/*
 * Tests, on Robolectric, the background services that the map screen and its alarm start. These
 * are the event service, which only starts once the notifications menu toggle is on; the
 * user-event sync service; the address update service, started when the map stops; and reads of
 * the database from two threads at once. Each test logs in through the AppTestBase helpers, gets a
 * started service's Intent through startedService and hands it to run, then checks database rows,
 * notifications or map markers. The Geocoder shadow in the class config replaces lookups for every
 * Geocoder the app creates, so each address names the coordinates it was asked for.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.obtetia.android.Services.ServiceEventos;
import com.obtetia.android.Services.ServiceSincEventos;
import com.obtetia.android.Services.ServiceUpdateAdress;
import com.obtetia.android.activities.MapsActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.evento;
import com.obtetia.android.entity.eventosUsuario;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.veiculos;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The alarm's event service and the services MapsActivity starts. */
@Config(shadows = BackgroundServicesTest.AddressGeocoder.class)
public class BackgroundServicesTest extends AppTestBase {

    /**
     * The platform geocoder's answer, for every Geocoder the app makes (ShadowGeocoder's answer
     * is set per instance, and the service makes its own): one address naming the coordinates.
     */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * The address line is "Endereco " plus both doubles as Java prints them, so -23.561414 and
         * -46.655881 give "Endereco -23.561414,-46.655881", which the redraw test matches by
         * prefix. maxResults is ignored: exactly one address comes back for any query.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, "Endereco " + latitude + "," + longitude);
            return Collections.singletonList(a);
        }
    }

    /**
     * Logs in as demo without saving the password, then builds MapsActivity through setup,
     * returning the controller so a test can drive later lifecycle steps itself.
     */
    private ActivityController<MapsActivity> logInAndOpenMap() throws Exception {
        logIn("demo", "demo123", false);
        return Robolectric.buildActivity(MapsActivity.class).setup();
    }

    @Test
    public void alarmStartsTheEventServiceOnlyWithNotificationsOn() throws Exception {
        MapsActivity map = logInAndOpenMap().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // This first alarm fires while notifications are off, so no ServiceEventos start may be
        // recorded; idling the main looper lets any pending handling run before the check.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedService(ServiceEventos.class));

        // Toggling this menu item turns notifications on, so the next alarm must start the
        // service, whose run stores six events and posts one notification for each.
        shadowOf(map).clickMenuItem(R.id.menu_receber_notificacoes);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        run(ServiceEventos.class, startedService(ServiceEventos.class));
        assertEquals(6, new AbstractTable(app).ListAll(new evento()).size());
        assertEquals(6, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void mapSendsUserEventsAndOnStopLooksUpAddressesThenRedraws() throws Exception {
        ActivityController<MapsActivity> c = logInAndOpenMap();
        // Opening the map leaves user events stored; running the sync service must send every one
        // and delete them all.
        assertFalse(new AbstractTable(app).ListAll(new eventosUsuario()).isEmpty());
        run(ServiceSincEventos.class, startedService(ServiceSincEventos.class));
        assertEquals(0, new AbstractTable(app).ListAll(new eventosUsuario()).size());

        // Pausing and stopping starts the address update service. Its Intent is taken before the
        // restart, so the service runs while the screen is visible again and its redraw reaches
        // the live map once the looper idles.
        c.pause().stop();
        Intent update = startedService(ServiceUpdateAdress.class);
        c.restart().start().resume();
        run(ServiceUpdateAdress.class, update);
        shadowOf(Looper.getMainLooper()).idle();

        veiculos carro = (veiculos) new AbstractTable(app).get(new veiculos(), "placa", "ABC1D23");
        assertEquals("Endereco -23.561414,-46.655881", carro.endereco);
        // getMapAsync delivers the map through a callback, hence the one-element array and the
        // looper idle before it is read.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) c.get()).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        int redrawn = 0;
        for (Marker m : map[0].getMarkers())
            if (m.getSnippet().startsWith("Endereco ")) redrawn++;
        // One marker per demo vehicle, three in all, must carry a geocoded snippet after the
        // redraw.
        assertEquals(3, redrawn);
    }

    /** A service's thread and a screen read the database at once, each through its own AbstractTable. */
    @Test
    public void twoThreadsReadingAtOnceEachGetTheirOwnTable() throws Exception {
        logIn("demo", "demo123", false);
        // wrong[0] counts the background thread's bad reads and wrong[1] the main thread's; the
        // join before the sum makes the thread's write visible here.
        int[] wrong = new int[2];
        Thread service = new Thread(() -> wrong[0] = wrongReads(new login(), 1));
        service.start();
        wrong[1] = wrongReads(new veiculos(), 3);
        service.join();
        assertEquals(0, wrong[0] + wrong[1]);
    }

    /**
     * Reads the whole table 500 times, each time through a fresh AbstractTable, and counts a read
     * as wrong when its row count differs from rows or it throws. After the demo login there is
     * one login row and three vehicle rows.
     */
    private int wrongReads(Object table, int rows) {
        int wrong = 0;
        for (int i = 0; i < 500; i++) {
            try {
                if (new AbstractTable(app).ListAll(table).size() != rows) wrong++;
            } catch (Exception e) {
                wrong++;
            }
        }
        return wrong;
    }
}
