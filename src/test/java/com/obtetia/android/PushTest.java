/*
 * Drives the app's push handling under Robolectric. Each test logs in, opens the map screen, then
 * hands Fbs a RemoteMessage whose data map carries the JSON text, and checks what follows in the
 * notification table, the shared preferences, the started activities and the posted notifications.
 * The tests cover a plain message's status moving through Recebido, Lido and Sincronizado, the
 * block command signing the user out, the getPosition command storing and sending a location, and
 * the push token being resent only while it is flagged. Services are run explicitly with run(...,
 * startedService(...)) right after the step that should start them, so each check follows the step
 * that produces its result.
 */
package com.obtetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.obtetia.android.FirebaseCloudMessaging.Fbs;
import com.obtetia.android.FirebaseCloudMessaging.FirebaseInstanceIDService;
import com.obtetia.android.Services.ServiceGetLastPosition;
import com.obtetia.android.Services.ServiceSinc;
import com.obtetia.android.Services.ServiceUpdateTokenPush;
import com.obtetia.android.activities.AlertaActivity;
import com.obtetia.android.activities.ComandosActivity;
import com.obtetia.android.activities.EventosActivity;
import com.obtetia.android.activities.MapsActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.coordenadas;
import com.obtetia.android.entity.notification;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages through Fbs, the alert screen and the push token. */
public class PushTest extends AppTestBase {

    /**
     * Assigned by logInAndOpenMap, so a test must call that helper before it reads any preference
     * through this field; until then it is null.
     */
    private Preferences pref;

    /**
     * Returns the controller rather than the activity, so a test can drive later lifecycle steps,
     * as the token test does with pause and resume.
     */
    private ActivityController<MapsActivity> logInAndOpenMap() throws Exception {
        pref = new Preferences(app);
        logIn("demo", "demo123", false);
        return Robolectric.buildActivity(MapsActivity.class).setup();
    }

    /** Delivers a push as Firebase does: a data map whose "message" holds the JSON text sent. */
    private void push(String messageJson) {
        // A new Fbs is built and created for every push, so one delivery cannot leave service
        // state behind for the next.
        Map<String, String> data = new HashMap<>();
        data.put("message", messageJson);
        Robolectric.buildService(Fbs.class).create().get().onMessageReceived(new RemoteMessage("sender", data));
    }

    /**
     * Looks the row up by its uuid column; the block test expects null back when no row has that
     * uuid.
     */
    private notification stored(String uuid) {
        return (notification) new AbstractTable(app).get(new notification(), "uuid", uuid);
    }

    @Test
    public void messageIsStoredAndShownAsReadInTheAlertThenSynced() throws Exception {
        logInAndOpenMap();
        // This message has a uuid but no id, so it posts no notification. That is why the count
        // checked after the second push is 1.
        push("{\"titulo\":\"Aviso\",\"uuid\":\"n-1\",\"mensagem\":\"Revisao do veiculo amanha, 8h\"}");
        assertEquals("Recebido", stored("n-1").status);
        assertEquals("n-1", pref.getString("currentNotification"));

        // Drains the started-activity queue until the AlertaActivity intent turns up, skipping
        // whatever the map screen or the push started before it; the loop ends at the first match
        // or when the queue is empty.
        Intent alert = null;
        for (Intent i; alert == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(AlertaActivity.class.getName())) alert = i;
        assertNotNull("AlertaActivity not started", alert);
        // The row reads Lido only after the alert is built from the captured intent, so the status
        // check has to follow this setup.
        AlertaActivity a = Robolectric.buildActivity(AlertaActivity.class, alert).setup().get();
        assertEquals("Revisao do veiculo amanha, 8h", ((TextView) a.findViewById(R.id.txtMensagem)).getText().toString());
        assertEquals("Lido", stored("n-1").status);

        // Sync runs after the alert, so the row it sends is already Lido; afterwards it must read
        // Sincronizado.
        run(ServiceSinc.class, startedService(ServiceSinc.class));
        assertEquals("Sincronizado", stored("n-1").status);

        // Only a message with its own id is notified; a tap opens the alert on that message.
        push("{\"titulo\":\"Aviso\",\"uuid\":\"m-1\",\"id\":\"41\",\"mensagem\":\"Troca de oleo sexta\"}");
        // Lists every notification posted so far, so a size of 1 also proves the first push, which
        // had no id, posted none.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Aviso", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The saved intent of the notification's content PendingIntent is what a tap would fire;
        // building AlertaActivity from it must show the second message and mark m-1 Lido.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        a = Robolectric.buildActivity(AlertaActivity.class, tap).setup().get();
        assertEquals("Troca de oleo sexta", ((TextView) a.findViewById(R.id.txtMensagem)).getText().toString());
        assertEquals("Lido", stored("m-1").status);
    }

    @Test
    public void blockSignsOutDeletesVehiclesAndSendsOpenScreensToLogin() throws Exception {
        MapsActivity map = logInAndOpenMap().get();
        // Four screens are opened, then the while loop empties the started-activity queue, so only
        // intents started by the block push are counted below.
        List<Activity> open = Arrays.asList(map,
                Robolectric.buildActivity(ComandosActivity.class).setup().get(),
                Robolectric.buildActivity(EventosActivity.class).setup().get(),
                Robolectric.buildActivity(AlertaActivity.class).setup().get());
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // With block 0 the session is left alone: the user stays logged in and all three stored
        // vehicles remain.
        push("{\"mensagem\":\"**block**\",\"block\":\"0\"}");
        // Idling the main looper lets work queued on the main thread run before the assertions
        // read its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref.getBoolean("logado"));
        assertEquals(3, new AbstractTable(app).ListAll(new veiculos()).size());

        // With block 1 the login and saved-password flags are cleared, bloqueado is set,
        // currentUser is removed and the vehicle table is emptied.
        push("{\"mensagem\":\"**block**\",\"block\":\"1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref.getBoolean("logado"));
        assertFalse(pref.getBoolean("salvarSenha"));
        assertTrue(pref.getBoolean("bloqueado"));
        assertNull(pref.getString("currentUser"));
        assertEquals(0, new AbstractTable(app).ListAll(new veiculos()).size());
        // Each open screen must start its own ActivityLogin, so 4 login intents are expected and
        // all four screens must be finishing. Intents to other activities are skipped by the
        // count.
        int logins = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(ActivityLogin.class.getName())) logins++;
        assertEquals(open.size(), logins);
        for (Activity a : open) assertTrue(a.getClass().getSimpleName(), a.isFinishing());

        // Signed out, further messages are ignored.
        push("{\"titulo\":\"Aviso\",\"uuid\":\"n-2\",\"mensagem\":\"depois do bloqueio\"}");
        // After the block this push leaves no n-2 row at all.
        assertNull(stored("n-2"));
    }

    @Test
    public void getPositionSendsTheLastKnownLocationAndKeepsItUntilAccepted() throws Exception {
        logInAndOpenMap();
        // Fakes the GPS provider's last known location on the shadow LocationManager; the
        // coordinates must come back as the strings -23.5614 and -46.6558 in the coordenadas
        // table.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5614);
        here.setLongitude(-46.6558);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Backend unreachable: the position is stored and kept for the next run.
        String proxy = System.clearProperty("http.proxyHost");
        // Removing http.proxyHost takes the configured proxy away from HTTP requests made during
        // this push and service run. The finally block restores it only if one was set, so the
        // second push goes through the proxy again.
        try {
            push("{\"mensagem\":\"**getPosition**\"}");
            run(ServiceGetLastPosition.class, startedService(ServiceGetLastPosition.class));
        } finally {
            if (proxy != null) System.setProperty("http.proxyHost", proxy);
        }
        // Exactly one row is kept: the location taken while sending could not get through.
        List<Object> kept = new AbstractTable(app).ListAll(new coordenadas());
        assertEquals(1, kept.size());
        assertEquals("-23.5614", ((coordenadas) kept.get(0)).latitude);
        assertEquals("-46.6558", ((coordenadas) kept.get(0)).longitude);

        // Reachable: the kept row and the new one are sent, accepted and deleted.
        push("{\"mensagem\":\"**getPosition**\"}");
        // This run sends both the kept row and a new one; an empty table afterwards shows both
        // were accepted and deleted.
        run(ServiceGetLastPosition.class, startedService(ServiceGetLastPosition.class));
        assertEquals(0, new AbstractTable(app).ListAll(new coordenadas()).size());
    }

    @Test
    public void tokenIsSentOnResumeOnlyWhileMarkedForUpdate() throws Exception {
        ActivityController<MapsActivity> map = logInAndOpenMap();
        // The first update run after login fills idUsuario and idAparelho and clears
        // atualizarTokenPush.
        run(ServiceUpdateTokenPush.class, startedService(ServiceUpdateTokenPush.class));
        assertEquals("1", pref.getString("idUsuario"));
        assertFalse(pref.getString("idAparelho").isEmpty());
        assertFalse(pref.getBoolean("atualizarTokenPush"));

        // While the flag is false a resume must start no ServiceUpdateTokenPush, so startedService
        // gives null here.
        map.pause().resume();
        assertNull(startedService(ServiceUpdateTokenPush.class));

        // onTokenRefresh stores the current FirebaseInstanceId token in tokenPush and sets the
        // flag again, so the next resume starts the update service.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), pref.getString("tokenPush"));
        assertTrue(pref.getBoolean("atualizarTokenPush"));

        map.pause().resume();
        // Running the service clears the flag, so the cycle can start over on the next refresh.
        run(ServiceUpdateTokenPush.class, startedService(ServiceUpdateTokenPush.class));
        assertFalse(pref.getBoolean("atualizarTokenPush"));
    }
}
