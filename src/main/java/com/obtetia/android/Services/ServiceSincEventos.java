package com.obtetia.android.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obtetia.android.App;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.eventosUsuario;

import java.util.List;

/**
 * Sends the stored user events to eventosUsuario.php; each one the backend accepts is deleted.
 */
public class ServiceSincEventos extends Service {
	final static String className = "ServiceSincEventos";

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
					List<Object> lista = new AbstractTable(ServiceSincEventos.this).ListAll(new eventosUsuario());
					for (Object o : lista) {
						eventosUsuario eu = (eventosUsuario) o;
						if (eu != null && ServiceSinc.enviar("eventosUsuario.php", eu) != null) {
							new AbstractTable(ServiceSincEventos.this).DeleteBy(eu);
						}
					}
				} catch (Exception e) {
					App.makeLog(e, className, "onStartCommand", "onStartCommand");
				}
			}
		});
		return START_NOT_STICKY;
	}
}
