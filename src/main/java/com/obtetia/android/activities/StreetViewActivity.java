/*
 * Shows a Street View panorama at the coordinates of the vehicle returned by App.getVeiculo().
 * onCreate sets up the panorama view, requests the panorama asynchronously and parses the
 * vehicle's latitude and longitude into position. Whichever of the two finishes later applies that
 * position through showStreetView, which does nothing until the panorama exists. While the screen
 * is resumed, a local receiver listens for the "BLOCK" action and replaces the screen with the
 * login activity.
 */
package com.obtetia.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.obtetia.android.ActivityLogin;
import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.entity.veiculos;

public class StreetViewActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {

    private static final String className = "StreetViewActivity";
    StreetViewPanoramaView mStreetViewPanoramaView;
    /**
     * Null until the async callback delivers it, so calls to showStreetView made before then do
     * nothing.
     */
    StreetViewPanorama panorama;

    /**
     * Stays at (0, 0) when there is no vehicle or its coordinates fail to parse, so the panorama
     * is then asked for a location at 0,0.
     */
    LatLng position = new LatLng(0, 0);
    veiculos veiculo;
    /**
     * A new receiver is made on each onResume and unregistered on onPause, so it is registered
     * only while the activity is in the foreground.
     */
    MyReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        try {

            mStreetViewPanoramaView = findViewById(R.id.steet_view_panorama);
            // The panorama view has to receive the activity's onCreate state before the panorama
            // is requested; onResume, onPause and onDestroy forward the rest of the lifecycle.
            mStreetViewPanoramaView.onCreate(savedInstanceState);
            mStreetViewPanoramaView.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
                @Override
                public void onStreetViewPanoramaReady(StreetViewPanorama p) {
                    panorama = p;
                    // The panorama has no location until a position is set, so the position is
                    // applied first; with still no panorama location, an error dialog is shown.
                    showStreetView(position);
                    if (panorama.getLocation() == null) {
                        new SweetAlertDialog(StreetViewActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Atenção")
                                .setContentText("StreetView não disponível para o local")
                                .show();
                    }
                }
            });

            // Parse failures are caught here rather than by the outer try, so the showStreetView
            // call below still runs. A null or non-numeric latitude or longitude throws before
            // position is reassigned, which leaves it at (0, 0); latitude "-23.5" with longitude
            // "-46.6" gives LatLng(-23.5, -46.6).
            try {
                veiculo = App.getVeiculo();

                if (veiculo != null) {
                    double lat;
                    double lon;
                    lat = Double.parseDouble(veiculo.latitude);
                    lon = Double.parseDouble(veiculo.longitude);
                    position = new LatLng(lat, lon);
                }

            } catch (Exception e2) {
                App.makeLog(e2, className, "onCreate", "onCreate");
            }

            // This moves the panorama only if the callback has already run; otherwise the callback
            // applies this same position when it arrives.
            showStreetView(position);

        } catch (Exception e) {
            App.makeLog(e, className, "onCreate", "onCreate");
        }

    }

    /**
     * Resets tilt, zoom and bearing to 0 with a zero-length animation, then asks for the panorama
     * nearest pos within a 300 metre radius.
     */
    private void showStreetView(LatLng pos) {

        if (panorama != null) {
            StreetViewPanoramaCamera.Builder cameraBuilder = new StreetViewPanoramaCamera.Builder(
                    panorama.getPanoramaCamera());
            cameraBuilder.tilt(0F);
            cameraBuilder.zoom(0F);
            cameraBuilder.bearing(0F);
            panorama.animateTo(cameraBuilder.build(), 0L);

            panorama.setPosition(pos, 300);
            panorama.setStreetNamesEnabled(true);

        }
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
    }

    @Override
    protected void onPause() {
        // The panorama view is paused before the activity, and the receiver is removed so a paused
        // screen gets no "BLOCK" broadcast.
        mStreetViewPanoramaView.onPause();
        super.onPause();

        try {

            if (mReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        } catch (Exception e) {
            App.makeLog(e, className, "onPause", "onPause");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mStreetViewPanoramaView.onResume();

        try {

            mReceiver = new MyReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                    new IntentFilter("BLOCK"));

        } catch (Exception e) {
            App.makeLog(e, className, "onResume", "onResume");
        }

    }

    @Override
    protected void onDestroy() {
        mStreetViewPanoramaView.onDestroy();
        super.onDestroy();
    }

    /**
     * When a "BLOCK" broadcast arrives, it opens the login activity and finishes this screen.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //extract our message from intent
            String msg_for_me = intent.getAction();

            if (msg_for_me.equals("BLOCK")) {
                startActivity(new Intent(StreetViewActivity.this,
                        ActivityLogin.class));
                StreetViewActivity.this.finish();
            }
        }
    }

}
