package com.obtetia.android.Services;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.obtetia.android.App;
import com.obtetia.android.activities.MapsActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.veiculos;

import java.util.List;

/**
 * Looks up the address of each stored vehicle's position with the platform Geocoder, stores the
 * ones found in endereco, then sends RELOAD_ADDRESS so MapsActivity redraws.
 */
public class ServiceUpdateAdress extends Service {
	final static String className = "ServiceUpdateAdress";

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
					Geocoder geocoder = new Geocoder(ServiceUpdateAdress.this);
					List<Object> lista = new AbstractTable(ServiceUpdateAdress.this).ListAll(new veiculos());
					for (Object o : lista) {
						// One vehicle failing (bad coordinates, no geocoder backend) does not stop the rest.
						try {
							veiculos v = (veiculos) o;
							if (v == null || v.latitude == null || v.longitude == null) continue;
							List<Address> enderecos = geocoder.getFromLocation(Double.parseDouble(v.latitude), Double.parseDouble(v.longitude), 1);
							if (enderecos != null && !enderecos.isEmpty() && enderecos.get(0).getAddressLine(0) != null) {
								v.endereco = enderecos.get(0).getAddressLine(0);
								new AbstractTable(ServiceUpdateAdress.this).Update(v);
							}
						} catch (Exception e) {
							App.makeLog(e, className, "onStartCommand", "getFromLocation");
						}
					}
					LocalBroadcastManager.getInstance(ServiceUpdateAdress.this).sendBroadcast(new Intent(MapsActivity.RELOAD_ADDRESS));
				} catch (Exception e) {
					App.makeLog(e, className, "onStartCommand", "onStartCommand");
				}
			}
		});
		return START_NOT_STICKY;
	}
}
