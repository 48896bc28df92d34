package com.obtetia.android.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obtetia.android.App;
import com.obtetia.android.entity.InfoDevice;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.Preferences;

import org.json.JSONObject;

/**
 * Sends the push token with the device's facts to aparelhos.php. The reply's idAparelho and
 * idUsuario are stored, and atualizarTokenPush is cleared; on failure it stays set, so the next
 * MapsActivity.onResume tries again.
 */
public class ServiceUpdateTokenPush extends Service {
	final static String className = "ServiceUpdateTokenPush";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ServiceSinc.executar(this, startId, new Runnable() {
			@Override
			public void run() {
				try {
					Preferences pref = new Preferences(ServiceUpdateTokenPush.this);

					String token = pref.getString("tokenPush");
					if (token == null || token.equals("")) token = FirebaseInstanceId.getInstance().getToken();

					// The device's uuid is made once and kept, so the backend keeps its idAparelho.
					String uuid = pref.getString("uuidAparelho");
					if (uuid == null || uuid.equals("")) {
						uuid = Functions.UUIDRandon();
						pref.setString("uuidAparelho", uuid);
					}

					InfoDevice d = new InfoDevice();
					d.uuid = uuid;
					d.apelido = pref.getString("currentUser");
					d.idFcm = token;
					d.imei = Functions.getIMEI(ServiceUpdateTokenPush.this);
					d.brand = Build.BRAND;
					d.model = Build.MODEL;
					d.device = Build.DEVICE;
					d.manufacturer = Build.MANUFACTURER;
					d.product = Build.PRODUCT;
					d.board = Build.BOARD;
					d.hardware = Build.HARDWARE;
					d.bootLoader = Build.BOOTLOADER;
					d.fingerPrint = Build.FINGERPRINT;
					d.timestampCreated = Functions.getDatetime();

					JSONObject resposta = ServiceSinc.enviar("aparelhos.php", d);
					if (resposta != null) {
						pref.setString("idAparelho", resposta.optString("idAparelho"));
						pref.setString("idUsuario", resposta.optString("idUsuario"));
						pref.setBoolean("atualizarTokenPush", false);
					}
				} catch (Exception e) {
					App.makeLog(e, className, "onStartCommand", "onStartCommand");
				}
			}
		});
		return START_NOT_STICKY;
	}
}
