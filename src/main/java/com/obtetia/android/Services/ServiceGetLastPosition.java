package com.obtetia.android.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;

import com.obtetia.android.App;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.coordenadas;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.Permissions;
import com.obtetia.android.util.Preferences;

import java.util.List;

/**
 * Stores the device's last known location as a coordenadas row, then sends every stored row to
 * coordenadas.php; each one the backend accepts is deleted.
 */
public class ServiceGetLastPosition extends Service {
	final static String className = "ServiceGetLastPosition";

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
					gravarPosicao();

					List<Object> lista = new AbstractTable(ServiceGetLastPosition.this).ListAll(new coordenadas());
					for (Object o : lista) {
						coordenadas c = (coordenadas) o;
						if (c != null && ServiceSinc.enviar("coordenadas.php", c) != null) {
							new AbstractTable(ServiceGetLastPosition.this).DeleteBy(c);
						}
					}
				} catch (Exception e) {
					App.makeLog(e, className, "onStartCommand", "onStartCommand");
				}
			}
		});
		return START_NOT_STICKY;
	}

	// GPS first, then the network provider; nothing is stored when neither has a location.
	private void gravarPosicao() {
		try {
			if (!Permissions.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) return;

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			String provider = LocationManager.GPS_PROVIDER;
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				provider = LocationManager.NETWORK_PROVIDER;
			}
			if (location == null) return;

			Preferences pref = new Preferences(this);
			coordenadas c = new coordenadas();
			c.uuid = Functions.UUIDRandon();
			c.idUser = pref.getString("idUsuario");
			c.idDevice = pref.getString("idAparelho");
			c.latitude = String.valueOf(location.getLatitude());
			c.longitude = String.valueOf(location.getLongitude());
			c.coleta = Functions.getDatetime();
			c.type = provider;
			c.precisao = String.valueOf(location.getAccuracy());
			c.altitude = String.valueOf(location.getAltitude());

			Intent bateria = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (bateria != null) {
				int scale = bateria.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				if (scale > 0) c.bateria = String.valueOf(bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale);
			}

			new AbstractTable(this).Insert(c);
		} catch (SecurityException e) {
			App.makeLog(e, className, "gravarPosicao", "SecurityException");
		} catch (Exception e) {
			App.makeLog(e, className, "gravarPosicao", "gravarPosicao");
		}
	}
}
