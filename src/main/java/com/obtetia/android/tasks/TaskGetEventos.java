/*
 * Polls eventos.php for the logged-in user and parses the XML reply. For each event element whose
 * idevento is not already stored, it inserts an evento row and posts a system notification.
 * Failures are logged at three levels: one missing tag, one child element, or the whole request.
 * The listener receives null on every path, so new events reach the app only through the table and
 * the notifications.
 */
package com.obtetia.android.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.activities.EventosActivity;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.evento;
import com.obtetia.android.entity.login;
import com.obtetia.android.interfaces.OnLoadTask;
import com.obtetia.android.util.Functions;
import com.obtetia.android.util.JsonHttp;
import com.obtetia.android.util.Preferences;

import java.io.StringReader;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TaskGetEventos extends AsyncTask<Void, Object, Object> {
	private final static String className = "TaskGetEventos";

	OnLoadTask mListener;
	Context context;

	public void setListener(OnLoadTask listener){
		this.mListener=listener;
	}

	public TaskGetEventos(Context c){
		this.context = c;
	}
	
	@Override
	protected Object doInBackground(Void... arg0) {
		
		List<evento> eventos = null;
		try{
			Preferences pref =new Preferences(context);
			// The login row is looked up by this name; when none matches, the method returns
			// before any network call.
			String currentUser = pref.getString("currentUser");

			login ld = (login) new AbstractTable(this.context).get(new login(), "usuario", currentUser);

			if (ld == null){
				return eventos;
			}
			
			Uri.Builder builder = new Uri.Builder();
			String link;
			
			// Same credential scheme as TaskComando: md5 of usuario in s, md5 of senha in d, key
			// in y.
			builder.scheme("http").authority("backend-two.example/ws").appendPath("eventos.php")
				.appendQueryParameter("s", Functions.md5(ld.usuario))
				.appendQueryParameter("d", Functions.md5(ld.senha))
				.appendQueryParameter("y", ld.key);

			
			link = builder.build().toString();
			// Only '@' and '/' are restored; encoded spaces stay as %20.
			link = link.replace("%40", "@");
			link = link.replace("%2F", "/");
			String result = JsonHttp.Execute(link);

			Document doc;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			NodeList nl;
			Element e;
			db = dbf.newDocumentBuilder();
			// A null or non-XML response makes this throw, which ends the whole task in the outer
			// catch with nothing stored.
			doc = loadXMLFromString(result);
			e = doc.getDocumentElement();

			// Only direct children of the root are examined; the node type check below filters out
			// text nodes such as whitespace between elements.
			nl = e.getChildNodes();
			
			if ((nl != null) && (nl.getLength() > 0)){				
				for(int i = 0; i < nl.getLength();i++){

					try{
						if ((nl.item(i).getNodeType() == Node.ELEMENT_NODE)){

							Element eventosXML = (Element) nl.item(i);
							// Substring match, so a child named eventos or evento_x is treated as
							// an event too.
							if (eventosXML.getNodeName().contains("evento")){

								evento evt = new evento();

								// Each tag is read from the first descendant with that name. When
								// the tag is missing, item(0) is null and the call throws; the
								// error is logged, the field stays null and parsing goes on.
								try{	evt.idevento = eventosXML.getElementsByTagName("idevento").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.iddisp = eventosXML.getElementsByTagName("iddisp").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.placa = eventosXML.getElementsByTagName("placa").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.acionamento = eventosXML.getElementsByTagName("acionamento").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.velocidade = eventosXML.getElementsByTagName("velocidade").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								// The XML tag is tensao while the field is voltagem.
								try{	evt.voltagem = eventosXML.getElementsByTagName("tensao").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.complemento = eventosXML.getElementsByTagName("complemento").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.statusevento = eventosXML.getElementsByTagName("statusevento").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.descacionamento = eventosXML.getElementsByTagName("descacionamento").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.endereco = eventosXML.getElementsByTagName("endereco").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{	evt.data = eventosXML.getElementsByTagName("data").item(0).getTextContent();}
								catch (Exception ex){	App.makeLog(ex, className, "doInBackground", "doInBackground");}

								try{

									// idevento is the duplicate key: an event already in the table
									// is neither reinserted nor notified again.
									if (!new AbstractTable(this.context).HasId(new evento(), "idevento", evt.idevento)){
										new AbstractTable(this.context).Insert(evt);

										// Posted only after a successful insert; if Insert throws,
										// this line is skipped.
										sendNotification(evt);
									}

								}catch (Exception Exx){
									App.makeLog(Exx, className, "doInBackground", "doInBackground");									
								}

							}
						}
					}catch (Exception xx){
						// Catches failures for one child node so the remaining nodes are still
						// processed.
						App.makeLog(xx, className, "doInBackground", "doInBackground");						
					}

				}
			}
		}catch (Exception ex){
			App.makeLog(ex, className, "doInBackground", "doInBackground");
		}
		
		
		return eventos;
	}	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Object result) {
			
		super.onPostExecute(result);
		try{
			if (mListener != null){
				mListener.Loaded(result);
			}
		}catch (Exception e){
			App.makeLog(e, className, "OnPostExecute", "erro generico");
		}
	}

	/**
	 * Parses the whole string into a DOM Document. A parser that rejects the feature below throws,
	 * and that is ignored so parsing goes on with its default settings.
	 */
	public Document loadXMLFromString(String xml) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Block DOCTYPE / external entities where the parser supports it
		try{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}catch (Exception ignored){
		}
		// Entity references are kept as reference nodes instead of being replaced by their text.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml));
		return builder.parse(is);
	}
	/**
	 * Builds and posts one notification per new event, opening EventosActivity when tapped.
	 */
	private void sendNotification(evento evt) {
		Intent intent = new Intent(this.context, EventosActivity.class);
		// With CLEAR_TOP, activities above an existing EventosActivity in the task are closed
		// instead of stacking another copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every event notification share one
		// PendingIntent, which is enough because the intent carries no event data.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Null evento fields print as the text null through string concatenation, so a missing
		// endereco shows as em null.
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this.context)
						.setSmallIcon(R.drawable.icon_notificacao)
						.setContentTitle("Evento de " + evt.placa)
						.setContentText(evt.descacionamento)
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setColor(ContextCompat.getColor(this.context, R.color.Pink))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(evt.descacionamento + "\n em "  + evt.endereco + "\n\nas "  + evt.data))
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

		// A random id gives each event its own notification instead of replacing the previous one;
		// two collide only if the same int is drawn.
		notificationManager.notify(new Random().nextInt() /* ID of notification */, notificationBuilder.build());
	}

}
