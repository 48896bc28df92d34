/*
 * Sends a command for one vehicle to comandos.php while a progress dialog is shown and records it
 * as a comandos row. It then uploads every stored comandos row to historicoComandos.php and
 * deletes each one the server confirms. The raw comandos.php response goes to the listener, and
 * then the dialog is dismissed. Unconfirmed rows stay in the table and are sent again with the
 * next command.
 */
package com.obtetia.android.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtetia.android.App;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.comandos;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.JsonHttp;
import com.obtetia.android.util.Preferences;
import com.obtetia.android.util.URL;

import java.util.List;

import org.json.JSONObject;

public class TaskComando extends AsyncTask<String, String, String> {
	final static String className = "TaskComando";
	
	OnLoadTask mListener;
	ProgressDialog pd;
	Context context;
	veiculos veiculo;
	String comando;
	login login;
	
	Preferences pref;
	
	public void setListener(OnLoadTask listener){
		this.mListener=listener;
	}
	
	/**
	 * The arguments are only stored; a null login or veiculo surfaces later as an exception in
	 * doInBackground, which then returns null.
	 */
	public TaskComando(Context c, login l,  veiculos v, String cmd){
		try{
			this.context = c;
			this.veiculo = v;
			this.login = l;
			this.comando = cmd;
		}catch (Exception e){
			App.makeLog(e, "TaskComando", "TaskComando", "TaskComando");
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try{
			// If creating or showing the dialog throws, the error is logged and the command is
			// still sent.
			pd = new ProgressDialog(this.context);
			pd.setMessage("Enviando comando");
			pd.show();
		}catch (Exception e){
			App.makeLog(e, "TaskComando", "onPreExecute", "onPreExecute");
		}
	}

	@Override
	protected String doInBackground(String... params) {
		
		String result = null;
		pref = new Preferences(this.context);
		try{
			Uri.Builder builder = new Uri.Builder();
			String link;
			String senha;
			String usuario;
			String placa;
			
			// Both credentials travel as Functions.md5 values, usuario in s and senha in d, with
			// the key in y and the plate in ic.
			senha = Functions.md5(this.login.senha);
			usuario = Functions.md5(this.login.usuario);
			placa = this.veiculo.placa;

			builder.scheme("http").authority("backend-two.example/ws").appendPath("comandos.php")
				.appendQueryParameter("s", usuario)
				.appendQueryParameter("d", senha)
				.appendQueryParameter("ic", placa)
				.appendQueryParameter("y", this.login.key)						
				.appendQueryParameter("cmd", this.comando);

			link = builder.build().toString();
			link = link.replace("%40", "@");
			link = link.replace("%2F", "/");
			link = link.replace("%20", "");
			// result is set before history syncing starts, so a failure in the loop below still
			// leaves this response for the listener.
			result = JsonHttp.Execute(link);

			comandos comandoGravar = new comandos();
			comandoGravar.nome = this.comando;
			comandoGravar.descricao = this.comando;
			comandoGravar.quando = Functions.getDatetime();
			comandoGravar.placa = placa;
			comandoGravar.uuid = Functions.UUIDRandon();
			comandoGravar.idAparelho = pref.getString("idAparelho");
			comandoGravar.idUsuario = pref.getString("idUsuario");
			
			new AbstractTable(this.context).Insert(comandoGravar);

			// Reads every stored row: the one just inserted plus any left from earlier sends whose
			// upload was not confirmed.
			List<Object> cc = new AbstractTable(this.context).ListAll(new comandos());

			if (cc != null){
				for (Object objComando : cc) {
					comandos com = (comandos)objComando;
					if (com != null){
						Uri.Builder builder2 = new Uri.Builder();

						builder2.scheme("http").authority("backend-one.example/sis/api")
						.appendPath("historicoComandos.php");
						
						link = builder2.build().toString();
						// URL.ObjectToUrl supplies the query part from com's fields; here only '@'
						// and '/' are restored, so encoded spaces remain.
						link = link + URL.ObjectToUrl(com);

						link = link.replace("%40", "@");						
						link = link.replace("%2F", "/");
						
						// A reply that is not JSON or lacks sucesso throws. Because one try covers
						// the whole loop, the remaining rows are skipped until the next send.
						JSONObject mObject = new JSONObject(JsonHttp.Execute(link));

						String _sucesso = mObject.getString("sucesso");

						// Only a case-insensitive sim deletes the row; any other answer keeps it
						// for a later retry.
						if (_sucesso != null && _sucesso.equalsIgnoreCase("sim")){
							new AbstractTable(this.context).DeleteBy(com);
						}

					}
				}
			}
			

			
		}catch (Exception e){
			App.makeLog(e, className, "doInBackground", "erro generico");
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
			
		super.onPostExecute(result);
		try{
			if (mListener != null){
				// The listener is called before the dialog closes; an exception from it jumps to
				// the catch and skips dismiss.
				mListener.Loaded(result);
			}
			if (pd != null){
				pd.dismiss();
			}
		}catch (Exception e){
			App.makeLog(e, className, "OnPostExecute", "erro generico");
		}
	}
	
}
