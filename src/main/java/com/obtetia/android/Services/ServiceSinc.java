package com.obtetia.android.Services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.obtetia.android.App;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.notification;
import com.obtetia.android.util.JsonHttp;
import com.obtetia.android.util.URL;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends the notifications marked "Lido" to notificacoes.php; each one the backend accepts is
 * kept, with its status changed to "Sincronizado". Also holds the code the other services share.
 */
public class ServiceSinc extends Service {
	final static String className = "ServiceSinc";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		executar(this, startId, new Runnable() {
			@Override
			public void run() {
				try {
					List<Object> lista = new AbstractTable(ServiceSinc.this).ListWhere(new notification(), "status", "Lido");
					for (Object o : lista) {
						notification n = (notification) o;
						if (n != null && enviar("notificacoes.php", n) != null) {
							n.status = "Sincronizado";
							new AbstractTable(ServiceSinc.this).Update(n);
						}
					}
				} catch (Exception e) {
					App.makeLog(e, className, "onStartCommand", "onStartCommand");
				}
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * Runs work on a new thread, then stops the service for this start. Runs of these services
	 * wait for one another, so a repeated start never sends the same rows twice.
	 */
	static void executar(final Service service, final int startId, final Runnable work) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (ServiceSinc.class) {
						work.run();
					}
				} catch (Exception e) {
					App.makeLog(e, className, "executar", service.getClass().getSimpleName());
				} finally {
					service.stopSelf(startId);
				}
			}
		}).start();
	}

	/**
	 * Sends one row to endpoint on the api historicoComandos.php uses, as TaskComando does.
	 * Returns the reply when its "sucesso" is "sim", else null.
	 */
	public static JSONObject enviar(String endpoint, Object row) {
		try {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("http").authority("backend-one.example/sis/api").appendPath(endpoint);

			String link = builder.build().toString();
			link = link + URL.ObjectToUrl(row);
			link = link.replace("%40", "@");
			link = link.replace("%2F", "/");

			String result = JsonHttp.Execute(link);
			if (result != null) {
				JSONObject mObject = new JSONObject(result);
				String _sucesso = mObject.optString("sucesso");
				if (_sucesso != null && _sucesso.equalsIgnoreCase("sim")) {
					return mObject;
				}
			}
		} catch (Exception e) {
			App.makeLog(e, className, "enviar", endpoint);
		}
		return null;
	}
}
