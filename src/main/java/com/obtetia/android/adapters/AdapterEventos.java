/*
 * Binds evento records to rows of a list view. Each getView call converts the event's speed in
 * place, looks the vehicle up by plate in the local database to choose the name shown, and fills
 * labelled HTML text fields.
 */
package com.obtetia.android.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtetia.android.R;
import com.obtetia.android.database.AbstractTable;
import com.obtetia.android.entity.evento;
import com.obtetia.android.entity.veiculos;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class AdapterEventos extends BaseAdapter{
	Context context;
	List<Object> eventos;
	/**
	 * Static and shared across instances; each constructor call replaces it.
	 */
	static LayoutInflater inflater = null;
	NumberFormat nfDecimal;
	
	public AdapterEventos(Context context, List<Object> lista) {
		this.context = context;
		eventos = lista;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Gives whole numbers only, rounded half-even, for the converted speed.
		nfDecimal = new DecimalFormat("###");
	}

	@Override
	public int getCount() {
		return eventos.size();
	}

	@Override
	public Object getItem(int position) {
		return eventos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.layout_row_eventos, null);

		// The list must hold evento objects, or the cast throws.
		evento p = (evento) eventos.get(position);
		
		// A database lookup runs on every bind, including rebinds while scrolling; a null result
		// falls back to the event's own plate below.
		veiculos v = (veiculos) new AbstractTable(context).get(new veiculos(), "placa",p.placa);
		
		
		TextView txtVeiculo = vi.findViewById(R.id.txtVeiculo); // Veiculo
		TextView txtTipo = vi.findViewById(R.id.txtTipo); // Tipo
		TextView txtData = vi.findViewById(R.id.txtData); // Data
		TextView txtEndereco = vi.findViewById(R.id.txtEndereco); // Endereco
		TextView txtVelocidade = vi.findViewById(R.id.txtVelocidade); // Velocidade
		TextView txtVoltagem = vi.findViewById(R.id.txtVoltagem); // Voltagem
		
		

        // Speed is rewritten in place, with its unit, so a row bound again is not converted twice.
        // A comma becomes a point. Example: "45" gives 45/0.9 = 50, so "50KmH". Non-numeric text
        // throws, since the parse is outside a try.
        if(p.velocidade!=null)
		{
			if(!p.velocidade.toLowerCase().contains("h") && !p.velocidade.isEmpty()){
				if (p.velocidade.contains(",")) {
					p.velocidade = p.velocidade.replace(",", ".");
				}
	            Double velocidade = Double.parseDouble(p.velocidade) / 0.9;
	            p.velocidade = nfDecimal.format(velocidade) + "KmH";
			}
		}else p.velocidade = "";

        // The label is used only when it is longer than two characters; otherwise, or with no
        // label, the vehicle's plate is shown. Example: the label "AB" shows the plate instead.
        if(v!=null)
        	if(v.rotulo!=null)
        		if(v.rotulo.length()>2)
        			txtVeiculo.setText(Html.fromHtml("<strong>Veículo: </strong>"
    	                    + v.rotulo));
        		else
        			txtVeiculo.setText(Html.fromHtml("<strong>Veículo: </strong>"
        	                    + v.placa));
        	else
            txtVeiculo.setText(Html.fromHtml("<strong>Veículo: </strong>"
                    + v.placa));
        else txtVeiculo.setText(Html.fromHtml("<strong>Veículo: </strong>"
                + p.placa));
		
		// Fields go into HTML as they are, and a null field shows as the text null.
		txtData.setText(Html.fromHtml("<strong>Data: </strong>"
				+ p.data));
		txtEndereco.setText(Html.fromHtml("<strong>Endereço: </strong>"
				+ p.endereco));
		txtTipo.setText(Html.fromHtml("<strong>Tipo: </strong>"
				+ p.descacionamento));
		txtVelocidade.setText(Html.fromHtml("<strong>Velocidade: </strong>"
				+ p.velocidade));
		// The "v" suffix is added for display only, so a null voltage shows as "nullv".
		txtVoltagem.setText(Html.fromHtml("<strong>Voltagem: </strong>"
				+ p.voltagem+"v"));

		return vi;
	}
}
