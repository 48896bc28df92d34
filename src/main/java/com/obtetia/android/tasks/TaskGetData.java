package com.obtetia.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtetia.android.App;
import com.obtetia.android.entity.login;
import com.obtetia.android.entity.veiculos;
import com.obtetia.android.interfaces.OnLoadTask;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches the user's vehicle list and hands it to the listener as a List<Object> of veiculos:
 * null when the server answered nothing, empty when the answer holds no vehicle.
 */
public class TaskGetData extends AsyncTask<Void, Void, Object> {
	private final static String className = "TaskGetData";

	OnLoadTask mListener;
	Context context;
	login login;

	public void setListener(OnLoadTask listener){
		this.mListener=listener;
	}

	public TaskGetData(Context c, login l){
		this.context = c;
		this.login = l;
	}

	@Override
	protected Object doInBackground(Void... params) {
		List<Object> veiculosList = null;
		try{
			String result = TaskLogin.request(this.login);

			if (result == null){
				return null;
			}

			veiculosList = new ArrayList<Object>();
			// The same parser TaskGetEventos reads its XML with.
			Document doc = new TaskGetEventos(context).loadXMLFromString(result);
			NodeList nl = doc.getDocumentElement().getChildNodes();

			for (int i = 0; i < nl.getLength(); i++){
				try{
					if (nl.item(i).getNodeType() == Node.ELEMENT_NODE){
						Element el = (Element) nl.item(i);
						if (el.getNodeName().contains("veiculo")){
							veiculos veiculo = new veiculos();
							veiculo.codveic = getTag(el, "codveic");
							veiculo.placa = getTag(el, "placa");
							veiculo.data = getTag(el, "data");
							veiculo.ignicao = getTag(el, "ignicao");
							veiculo.odometro = getTag(el, "odometro");
							veiculo.horimetro = getTag(el, "horimetro");
							veiculo.velocidade = getTag(el, "velocidade");
							veiculo.s1 = getTag(el, "s1");
							veiculo.s2 = getTag(el, "s2");
							veiculo.tensao = getTag(el, "tensao");
							veiculo.latitude = getTag(el, "latitude");
							veiculo.longitude = getTag(el, "longitude");
							veiculo.endereco = getTag(el, "endereco");
							veiculo.tipoveic = getTag(el, "tipoveic");
							veiculo.rotulo = getTag(el, "rotulo");
							veiculo.rpm = getTag(el, "rpm");
							veiculosList.add(veiculo);
						}
					}
				}catch (Exception ex){
					App.makeLog(ex, className, "doInBackground", "doInBackground");
				}
			}
		}catch (Exception e){
			App.makeLog(e, className, "doInBackground", "erro generico");
		}
		return veiculosList;
	}

	/**
	 * Text of the first descendant with that tag, or null when there is none.
	 */
	private String getTag(Element el, String tag){
		NodeList nl = el.getElementsByTagName(tag);
		if (nl.getLength() < 1){
			return null;
		}
		return nl.item(0).getTextContent();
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
}
