package com.obtetia.android.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtetia.android.App;
import com.obtetia.android.entity.login;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.JsonHttp;

/**
 * Asks the backend for the user's vehicle list and hands the reply text (null on failure) to the
 * listener.
 */
public class TaskLogin extends AsyncTask<Void, Void, String> {
	private final static String className = "TaskLogin";

	OnLoadTask mListener;
	Context context;
	login login;

	public void setListener(OnLoadTask listener){
		this.mListener=listener;
	}

	public TaskLogin(Context c, login l){
		this.context = c;
		this.login = l;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		try{
			result = request(this.login);
		}catch (Exception e){
			App.makeLog(e, className, "doInBackground", "erro generico");
		}
		return result;
	}

	/**
	 * The user's vehicle list as the backend answers it, null when the request fails; TaskGetData
	 * sends the same request.
	 */
	static String request(login login){
		Uri.Builder builder = new Uri.Builder();
		String link;

		builder.scheme("http").authority("backend-two.example/ws").appendPath("veiculos.php")
			.appendQueryParameter("s", Functions.md5(login.usuario))
			.appendQueryParameter("d", Functions.md5(login.senha))
			.appendQueryParameter("y", login.key);

		link = builder.build().toString();
		link = link.replace("%40", "@");
		link = link.replace("%2F", "/");
		return JsonHttp.Execute(link);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try{
			if (mListener != null){
				mListener.Loaded(result);
			}
		}catch (Exception e){
			App.makeLog(e, className, "OnPostExecute", "erro generico");
		}
	}
}
