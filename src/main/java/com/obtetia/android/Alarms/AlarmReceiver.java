/*
 * Restarts the event service when it has stopped. On each broadcast it checks whether
 * ServiceEventos is running, and starts it only if it is not and the user has turned on
 * notifications. Any failure goes to the app's error log instead of leaving the receiver.
 */
package com.obtetia.android.Alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtetia.android.App;
import com.obtetia.android.Services.ServiceEventos;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.Preferences;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String className = "AlarmReceiver";
    Preferences pref;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean serviceRunning = Functions.isServiceRunning(context, ServiceEventos.class);
            // An already running service is left alone, so repeated broadcasts do not start it
            // again.
            if (!serviceRunning) {
                pref = new Preferences(context);
                boolean receberNotificacoes = pref.getBoolean("menu_receber_notificacoes");
                if (receberNotificacoes) {
                    Intent pushIntent = new Intent(context, ServiceEventos.class);
                    context.startService(pushIntent);
                }
            }
        } catch (Exception e) {
            App.makeLog(e, className, "onReceive", "onReceive");
        }
    }
}
