/*
 * Shows the text of one stored notification and marks it as read. onCreate finds the row in one of
 * two ways: by the "id" extra of the launching intent, or, when the intent has no extras at all,
 * by the "uuid" saved under "currentNotification" in Preferences. It then stamps dataLeitura, sets
 * status to "Lido", writes the row back and starts ServiceSinc. While the screen is resumed, a
 * local "BLOCK" broadcast sends the user to ActivityLogin and closes this screen.
 */
package com.obtetia.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtetia.android.ActivityLogin;
import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.Services.ServiceSinc;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.notification;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.Preferences;

public class AlertaActivity extends AppCompatActivity {
    Button btFechar;
    TextView txtMensagem;
    /**
     * Filled only on the preferences path; it stays empty when the intent carries extras.
     */
    String currentNotification = "";
    private static final String className = "AlertaActivity";
    Preferences pref;
    /**
     * A new instance is created in each onResume and dropped from the broadcast manager in
     * onPause.
     */
    MyReceiver mReceiver;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        btFechar = findViewById(R.id.btFechar);
        txtMensagem = findViewById(R.id.txtMensagem);

        btFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only finishes the screen, because the notification was already marked
                // read in onCreate.
                finish();
            }
        });

        pref = new Preferences(this);

        Bundle extras = getIntent().getExtras();
        // If there are extras but none is "id", nothing is loaded and the text view keeps its
        // layout text. The preferences fallback runs only when there are no extras at all.
        if (extras != null) {
            if (extras.containsKey("id")) {
                try {
                    String id = extras.getString("id");

                    AbstractTable at = new AbstractTable(this);
                    // Matched on the "id" column. A null result leaves the message empty and
                    // writes nothing.
                    notification n = (notification) at.get(new notification(), "id", id);
                    if (n != null) {
                        txtMensagem.setText("" + n.mensagem);

                        // Each creation with a matching row stamps a fresh read time, so opening
                        // the screen again overwrites dataLeitura.
                        n.dataLeitura = Functions.getDatetime();
                        n.status = "Lido";

                        txtMensagem.setText("" + n.mensagem);
                        new AbstractTable(this).Update(n);
                        // The service is started only after the local Update call has returned.
                        startService(new Intent(this, ServiceSinc.class));
                    }
                } catch (Exception e) {
                    // A failed lookup, update or service start is only logged, and the screen
                    // stays open.
                    App.makeLog(e, className, "onCreate", "onCreate");
                }
            }
        } else {
            try {
                currentNotification = pref.getString("currentNotification");

                // This path matches on the "uuid" column, not on "id".
                notification n = (notification) new AbstractTable(this).get(new notification(), "uuid", currentNotification);
                if (n != null) {
                    txtMensagem.setText("" + n.mensagem);

                    n.dataLeitura = Functions.getDatetime();
                    n.status = "Lido";

                    txtMensagem.setText("" + n.mensagem);
                    new AbstractTable(this).Update(n);
                    startService(new Intent(this, ServiceSinc.class));
                }
            } catch (Exception e) {
                App.makeLog(e, className, "onCreate", "onCreate");
            }
        }
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("BLOCK")) {
                startActivity(new Intent(AlertaActivity.this, ActivityLogin.class));
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mReceiver != null) {
                // Pairs with the registration in onResume, so a paused screen gets no "BLOCK"
                // broadcasts.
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
            // A new receiver each time, since the previous one was unregistered in onPause.
            mReceiver = new MyReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("BLOCK"));
        } catch (Exception e) {
            App.makeLog(e, className, "onResume", "onResume");
        }
    }
}
