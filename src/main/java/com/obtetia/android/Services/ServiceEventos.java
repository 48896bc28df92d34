package com.obtetia.android.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.obtetia.android.App;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.tasks.TaskGetEventos;

/**
 * Runs TaskGetEventos, which stores the new events and notifies them, and stops when it is done.
 */
public class ServiceEventos extends Service {
	final static String className = "ServiceEventos";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		try {
			TaskGetEventos task = new TaskGetEventos(this);
			task.setListener(new OnLoadTask() {
				@Override
				public void Loaded(Object result) {
					stopSelf(startId);
				}
			});
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			App.makeLog(e, className, "onStartCommand", "onStartCommand");
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}
}
