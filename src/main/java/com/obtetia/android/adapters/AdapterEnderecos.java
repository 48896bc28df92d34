/*
 * Binds a list of posicao records to rows of a list view, one row per record. getView converts
 * speed, odometer and hour meter inside the record itself and uses the unit suffix it wrote to
 * know that a field is done. It formats temperatures and the date for display only, colours the
 * row by ignition, and fills labelled HTML text fields. CheckFormat decides which date text gets
 * reformatted.
 */
package com.obtetia.android.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtetia.android.App;
import com.obtetia.android.R;
import com.obtetia.android.entity.posicao;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists positions. getView rewrites fields of each posicao in place, so odometer, hour-meter and
 * speed values keep the unit suffix they got on an earlier call.
 */
public class AdapterEnderecos extends BaseAdapter{
  
    Context context;
    List<posicao> posicoes;
    /**
     * Static, so every adapter shares one inflater; each constructor call replaces it with one
     * from its own context.
     */
    static LayoutInflater inflater = null;
    NumberFormat nf;
    NumberFormat nfDecimal;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Target pattern for dates that match the sdf1 pattern.
     */
    SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    private static final String className = "AdapterEnderecos";
    public AdapterEnderecos(Context contexto, List<posicao> lista) {
    	context = contexto;
        posicoes = lista;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // nf keeps at most one decimal digit and nfDecimal none; both round half-even and use the
        // default locale's separator.
        nf = new DecimalFormat("##.#");
        nfDecimal = new DecimalFormat("###");
    }

    @Override
    public int getCount() {
        // The list passed to the constructor is held as given and must not be null.
        return posicoes.size();
    }

    @Override
    public Object getItem(int position) {
        return posicoes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not values tied to a record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Only a fresh row is inflated; a recycled one keeps its earlier views and values.
        if (vi == null)
            vi = inflater.inflate(R.layout.layout_row_detalhes_endereco, null);
        
        
    	
    	
    	
    		posicao pos = posicoes.get(position);
         LinearLayout lLayout = vi.findViewById(R.id.lLayout);
         
         TextView txtData = vi.findViewById(R.id.txtData); // Data
         TextView txtVelocidade = vi.findViewById(R.id.txtVelocidade); // Velocidade
         TextView txVoltagem = vi.findViewById(R.id.txVoltagem); // Voltagem
         TextView txtOdometro = vi.findViewById(R.id.txtOdometro); // Odometro
         TextView txtEndereco = vi.findViewById(R.id.txtEndereco); // Endereco
         // The hour-meter view shows the RPM text; the converted horimetro is not displayed in
         // this row.
         TextView txtHorimetro = vi.findViewById(R.id.txtHorimetro); // RPM

         TextView txtBatBackup = vi.findViewById(R.id.txtBatBackup);
         TextView txtTemp1 = vi.findViewById(R.id.txtTemp1);
         TextView txtTemp2 = vi.findViewById(R.id.txtTemp2);
         TextView txtTemp3 = vi.findViewById(R.id.txtTemp3);

         // A null entry leaves the row exactly as it was, including any text from a recycled row.
         if(pos!=null)
         {
         	// A null rpm becomes "" so the RPM label shows empty rather than the text null.
         	if(pos.rpm==null)pos.rpm = "";
             if(pos.ignicao!=null){

             	try{
             	// "OFF" in any case gives a red row and any other value a green one; a null
             	// ignition leaves the previous background.
             	if(pos.ignicao.equalsIgnoreCase("OFF"))
                     lLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.md_red_100));
                 else
                     lLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.md_green_100));
             	}catch (Exception e) {
					App.makeLog(e, AdapterEnderecos.className, "getView", "getView");
				}
             }

             if (pos.odometro != null)
                 try {
                     // Converte para KM ou metros se ainda nao formatado
                     if (!pos.odometro.toLowerCase().contains("km")) {
                         Long odometro = Long.parseLong(pos.odometro);
                         if (odometro > 980L) {
                             Double d = odometro.doubleValue() / 980D;

                             pos.odometro = nf.format(d) + "KM";
                         } else
                             pos.odometro = "" + odometro + "mts";
                     }

                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             else
                 pos.odometro = "";

             if (pos.horimetro != null)
                 try {
                     // Converte minutos para horas se ainda nao formatado
                     if (!pos.horimetro.toLowerCase().contains("h")) {
                         Long horimetro = Long.parseLong(pos.horimetro);
                         Double d = horimetro.doubleValue() / 60D;

                         pos.horimetro = nf.format(d) + "H";
                     }

                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             else
                 pos.horimetro = "";

             if(pos.velocidade!=null)
                 {
                     if(!pos.velocidade.toLowerCase().contains("h") && !pos.velocidade.isEmpty()){
                         // A decimal comma becomes a point so parseDouble accepts it. Example:
                         // "45" gives 45/0.9 = 50, so "50KmH". The parse is outside a try, so
                         // non-numeric text throws out of getView.
                         if (pos.velocidade.contains(",")) {
                             pos.velocidade = pos.velocidade.replace(",", ".");
                         }
                         Double velocidade = Double.parseDouble(pos.velocidade) / 0.9;
                         pos.velocidade = nfDecimal.format(velocidade) + "KmH";
                     }
                 }else pos.velocidade = "";

             // The record's own date is never rewritten, only this local copy. Text already in
             // dd/MM/yyyy HH:mm, or matching neither pattern, is shown unchanged.
             String data = pos.data;
             if(!CheckFormat("dd/MM/yyyy HH:mm",pos.data))
                 if(CheckFormat("yyyy-MM-dd HH:mm:ss",pos.data))
                 {
                     try {
                         Date d = sdf1.parse(pos.data);
                         // On success the date shows as dd/MM/yyyy HH:mm; a parse failure is
                         // printed and the raw text stays.
                         data = output.format(d);
                     } catch (ParseException e) {
                         e.printStackTrace();
                     }

                 }
             // Fields are joined into HTML without escaping, and a null field shows as the text
             // null.
             txtData.setText(Html.fromHtml("<strong>Data: </strong>"
                     + data));
             txtVelocidade.setText(Html.fromHtml("<strong>Velocidade: </strong>"
                     + pos.velocidade));
             txVoltagem.setText(Html.fromHtml("<strong>Voltagem: </strong>"
                     + pos.tensao ));
             txtOdometro.setText(Html.fromHtml("<strong>Odômetro: </strong>"
                     + pos.odometro ));
             txtEndereco.setText(Html.fromHtml("<strong>Endereço: </strong>"
                     + pos.endereco));
             txtHorimetro.setText(Html
                     .fromHtml("<strong>RPM: </strong>" + pos.rpm));

             // A recycled row still holds the labels of the position it showed before.
             txtBatBackup.setText("");
             txtTemp1.setText("");
             txtTemp2.setText("");
             txtTemp3.setText("");
             // The "v" suffix is added for display only and is not stored in the record.
             if (pos.bateriabackup != null) {
                 txtBatBackup.setText(Html.fromHtml("<strong>Bat. Bkp: </strong>"
                         + pos.bateriabackup + "v"));
             }

             if (pos.temp1 != null) {
                 try {
                     // A comma becomes a point for parsing, and "%.1f" formats with the default
                     // locale. Unparseable text is ignored and the label stays blank.
                     pos.temp1 = pos.temp1.replace(",", ".");
                     float temp1 = Float.parseFloat(pos.temp1);
                     txtTemp1.setText(Html.fromHtml("<strong>Temp1: </strong>"
                             + String.format("%.1f", temp1) + "ºC"));
                 } catch (Exception e) {

                 }
             }
             // Same handling as temp1: the record keeps the text with its comma turned into a
             // point, and a parse failure leaves the label blank.
             if (pos.temp2 != null) {
                 try {
                     pos.temp2 = pos.temp2.replace(",", ".");
                     float temp2 = Float.parseFloat(pos.temp2);
                     txtTemp2.setText(Html.fromHtml("<strong>Temp2: </strong>"
                             + String.format("%.1f", temp2) + "ºC"));
                 } catch (Exception e) {

                 }
             }
             if (pos.temp3 != null) {
                 try {
                     pos.temp3 = pos.temp3.replace(",", ".");
                     float temp3 = Float.parseFloat(pos.temp3);
                     txtTemp3.setText(Html.fromHtml("<strong>Temp3: </strong>"
                             + String.format("%.1f", temp3) + "ºC"));
                 } catch (Exception e) {

                 }
             }

     }

        return vi;
    }

    /**
     * Parses value with format and accepts it only if formatting the date back gives exactly the
     * same text, so unpadded fields or trailing text the parser skips are rejected. A
     * ParseException is printed and gives false. A new SimpleDateFormat is built on each call.
     */
    public static boolean CheckFormat(String format , String value){
        Date date = null;
        try{
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            date = sdf.parse(value);
            if (!value.equals(sdf.format(date))) {
                date = null;
            }
        }catch (ParseException ex){
            ex.printStackTrace();
        }
        return date != null;
    }

}
