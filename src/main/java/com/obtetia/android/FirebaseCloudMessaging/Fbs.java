/*
 * Handles incoming push messages while a user is logged in, choosing a branch by markers in the
 * message text. A "**getPosition**" message restarts the position service. A "**block**" message
 * with block "1" logs the user out, deletes the stored vehicles and tells open screens through a
 * local "BLOCK" broadcast. Any other message is a notice: it is stored, remembered as the current
 * one, shown as a system notification and opened in AlertaActivity. Errors from parsing or storage
 * are written to the app log.
 */
package com.obtetia.android.FirebaseCloudMessaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.Services.ServiceGetLastPosition;
import com.obtetia.android.activities.AlertaActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.notification;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.Preferences;

import java.util.List;

import org.json.JSONObject;

public class Fbs extends FirebaseMessagingService {

    private static final String className = "Fbs";
    Preferences pref;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        pref = new Preferences(this);

        try {
            FirebaseInstanceId.getInstance().getToken();
            // The branches below work on the text form of the data map, not on its individual
            // entries.
            String push = remoteMessage.getData().toString();

            // Messages that arrive while logged out are ignored.
            if (Boolean.valueOf(pref.getBoolean("logado")) && push != null) {

                if (push.contains("**getPosition**")) {
                    Boolean isRunning = Functions.isServiceRunning(this, ServiceGetLastPosition.class);
                    Intent i = new Intent(this, ServiceGetLastPosition.class);
                    // Stopping first and then starting gives a fresh run even when the service is
                    // already active.
                    if (isRunning) {
                        this.stopService(i);
                    }
                    this.startService(i);
                } else if (push.contains("**block**")) {

                    JSONObject json = new JSONObject(push);
                    // The "message" object must exist; if it is missing, getJSONObject throws and
                    // the message is only logged.
                    json = json.getJSONObject("message");
                    String block = json.getString("block");
                    if (block != null) {
                        if (block.equalsIgnoreCase("1")) {

                            if (pref == null) pref = new Preferences(this);
                            // Clears the saved password, the current user and the logged-in flag,
                            // and sets "bloqueado". Later messages then fail the logged-in check
                            // above.
                            pref.setBoolean("salvarSenha", false);
                            pref.setString("currentUser", null);
                            pref.setBoolean("logado", false);
                            pref.setBoolean("bloqueado", true);

                            List<Object> lVeiculos = new AbstractTable(this).ListAll(new veiculos());
                            if (lVeiculos != null) {
                                for (Object oo : lVeiculos) {
                                    // Each vehicle is deleted in its own try, so one failed delete
                                    // does not stop the rest.
                                    try {
                                        veiculos veiculo = (veiculos) oo;
                                        if (veiculo != null) {
                                            new AbstractTable(this).DeleteBy(veiculo);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // A local broadcast reaches only receivers registered inside this app.
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                            Intent i = new Intent("BLOCK");
                            lbm.sendBroadcast(i);


                        }
                    }
                } else {
                    JSONObject json = new JSONObject(push);
                    json = json.getJSONObject("message");
                    notification n = new notification();
                    // titulo, uuid and mensagem are required, since getString throws when one is
                    // absent; id is optional and becomes null when missing.
                    n.titulo = json.getString("titulo");
                    n.uuid = json.getString("uuid");
                    n.mensagem = json.getString("mensagem");
                    n.id = json.optString("id", null);
                    n.dataRecebimento = Functions.getDatetime();
                    n.status = "Recebido";
                    if (n != null && n.mensagem != null && n.uuid != null) {
                        // Order matters: the notice is stored and marked current before the alert
                        // screen opens, so that screen can find it.
                        new AbstractTable(this).Insert(n);
                        pref.setString("currentNotification", n.uuid);
                        sendNotification(this, n);
                        Intent i = new Intent();
                        i.setClass(this, AlertaActivity.class);
                        // NEW_TASK is required because an activity is started from a service, not
                        // from another activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            }
        } catch (Exception e) {

            App.makeLog(e,className,"onMessageReceived","onMessageReceived");
        }
    }

    /**
     * Shows the stored notice in the status bar; tapping it opens AlertaActivity with the id as a
     * string extra.
     */
    private void sendNotification(Context context, notification n) {
        try {

        // The message's own id is the notification id; a message without a numeric one is stored
        // and shown, but not notified.
        int id = Integer.parseInt(n.id);

        Intent intent = new Intent(context, AlertaActivity.class);
        intent.putExtra("id", n.id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id is also the request code, so notices with different ids keep separate pending
        // intents. ONE_SHOT lets each be used for only one tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notificacao)
                .setContentTitle(n.titulo)
                .setContentText(n.titulo)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(ContextCompat.getColor(context, R.color.Pink))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(n.mensagem));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with the same id replaces the shown entry: a second notice with id "42" takes
        // the place of the first one with id 42.
        notificationManager.notify(id, notificationBuilder.build());
        } catch (Exception e) {

            App.makeLog(e,className,"sendNotification","sendNotification");
        }
    }
}
