/*
 * Supplies the contents of a Google Maps info window for vehicle markers. getInfoContents inflates
 * a new view and finds the vehicle whose marker has the same id as the tapped one. On first
 * display it converts that vehicle's hour meter, odometer and speed in place, then rewrites its
 * date and fills plain text fields, with units added only at display time. hashCalc remembers by
 * plate which vehicles were already converted, since the stored values carry no unit that would
 * show they are done.
 */
package com.obtetia.android.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obtetia.android.R;
import com.obtetia.android.entity.veiculos;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
    
    Activity context=null;
    /**
     * Vehicle-to-marker map from the caller; its entries are read, and the vehicle objects
     * changed, on each info window.
     */
    HashMap<veiculos,Marker> hashMap;
    View view;
    /**
     * Maps a plate to true once that vehicle's numbers were converted; an absent plate means not
     * yet. Two vehicles with the same plate share one entry.
     */
    HashMap<String,Boolean> hashCalc;
    
    public CustomInfoWindowAdapter(Activity ctx, HashMap<veiculos,Marker> markers)
    {
        context=ctx;
        hashMap=markers;
        hashCalc=new HashMap<String, Boolean>();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        
        // Returning null makes the map keep its default window frame and ask getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) { 
         // A new view is built on every call; the field holds only the most recent one.
         view = context.getLayoutInflater().inflate(R.layout.custom_info_window,null);

         TextView txtPlaca  = view.findViewById(R.id.txtPlaca); //Placa

         TextView txtOdometro  = view.findViewById(R.id.txtOdometro); //Odometro
         TextView txtHorimetro  = view.findViewById(R.id.txtHorimetro); //Horimetro

         TextView txtVelocidade  = view.findViewById(R.id.txtVelocidade); //Velocidade

         TextView txtTensao  = view.findViewById(R.id.txtTensao); //Tensao
         TextView txtSaida1  = view.findViewById(R.id.txtSaida1); //Saida 1
         TextView txtSaida2  = view.findViewById(R.id.txtSaida2); //Saida 2;
         TextView txtData  = view.findViewById(R.id.txtData); //Data
         TextView txtEndereco  = view.findViewById(R.id.txtEndereco); //Endereco
         TextView txtRpm = view.findViewById(R.id.txtRpm); // RPM

         TextView txtBateriaBackup = view.findViewById(R.id.txtBateriaBackup);
         TextView txtTemp1 = view.findViewById(R.id.txtTemp1);
         TextView txtTemp2 = view.findViewById(R.id.txtTemp2);
         TextView txtTemp3 = view.findViewById(R.id.txtTemp3);

        // With a null map or no matching marker, the layout is returned with its default text.
        if(hashMap!=null)
         for(Map.Entry<veiculos,Marker> m :hashMap.entrySet())
         {
             try {
                 veiculos t = m.getKey();
                 Marker vehicleMarker = m.getValue();
                 if(marker.getId().equals(vehicleMarker.getId()))
                 {
                     // calc false means this is the first display for the plate, so the numbers
                     // still need converting.
                     boolean calc  = false;
                     try {
                         // An unseen plate gives null, whose unboxing throws; the catch leaves
                         // calc false.
                         calc = hashCalc.get(t.placa);
                     } catch (Exception e) {
                         e.printStackTrace();
                     }

                     NumberFormat nf = new DecimalFormat("##.#");
                     // nf keeps one decimal digit for hour meter and odometer; nfDecimal gives
                     // whole numbers for speed.
                     NumberFormat nfDecimal = new DecimalFormat("##");

                     //Ajusta horimetro
                     if (t.horimetro != null) {
                         // Decimal commas become points so parseDouble accepts the text; this runs
                         // on every call, even after conversion.
                         if (t.horimetro.contains(",")) {
                             try {
                                 t.horimetro = t.horimetro.replace(",", ".");
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         }

                     }

                     if (t.odometro != null) {
                         if (t.odometro.contains(",")) {
                             try {
                                 t.odometro = t.odometro.replace(",", ".");
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         }

                     }

                     if (t.velocidade != null) {
                         if (t.velocidade.contains(",")) {
                             try {
                                 t.velocidade = t.velocidade.replace(",", ".");
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         }

                     }
                     if (!calc) {
                         try {
                             // Example: "90" minutes gives 90/60 = 1.5. Each conversion has its
                             // own try, so a null or non-numeric field stays as it was while the
                             // others convert.
                             Double horimetro = Double.parseDouble(t.horimetro) / 60D;
                             t.horimetro = nf.format(horimetro);
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }

                     //Ajusta odometro
                     if (!calc) {
                         try {
                             // Example: "2450" gives 2450/980 = 2.5, shown as "2.5KM".
                             Double odometro = Double.parseDouble(t.odometro) / 980D;
                             t.odometro = nf.format(odometro);
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }

                     //Ajusta velocidade
                     if (!calc) {
                         try {
                             // Example: "45" gives 45/0.9 = 50; "##" keeps no decimals and rounds
                             // half-even.
                             Double velocidade = Double.parseDouble(t.velocidade) / 0.9;
                             t.velocidade = nfDecimal.format(velocidade);
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }

                     // Ajusta data
                     try {
                         String inputPattern = "yyyy-MM-dd HH:mm:ss";
                         String outputPattern = "dd/MM/yyyy HH:mm";
                         SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
                         SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

                         Date date;

                         date = inputFormat.parse(t.data);
                         String outputText = outputFormat.format(date);

                         t.data = outputText;
                     } catch (Exception e) {
                         e.printStackTrace();
                     }

                     try {
                         // A null label shows as "placa - null".
                         txtPlaca.setText(t.placa + " - " + t.rotulo);
                     } catch (Exception e) {
                     }
                     try {
                         // Units are appended here only, so stored values stay bare numbers and a
                         // later call shows the same text.
                         txtOdometro.setText("Odometro: " + t.odometro+"KM");
                     } catch (Exception e) {
                     }
                     try {
                         txtHorimetro.setText("Horimetro: " + t.horimetro+"H");
                     } catch (Exception e) {
                     }
                     try {
                         txtVelocidade.setText("Velocidade: " + t.velocidade+"Km/H");
                     } catch (Exception e) {
                     }
                     try {
                         txtTensao.setText("Voltagem: " + t.tensao+"V");
                     } catch (Exception e) {
                     }
                     try {
                         txtSaida1.setText("Saida 1: " + t.s1 + "");
                     } catch (Exception e) {
                     }
                     try {
                         txtSaida2.setText("Saida 2: " + t.s2 + "");
                     } catch (Exception e) {
                     }
                     try {
                         txtData.setText("Data: " + t.data + "");
                     } catch (Exception e) {
                     }
                     try {
                         txtEndereco.setText(t.endereco + "");
                     } catch (Exception e) {
                     }
                     try {
                         txtRpm.setText("RPM: " + t.rpm + "");
                     } catch (Exception e) {
                     }
                     try {
                         txtBateriaBackup.setText("Bateria Backup: " + t.bateriabackup + "");
                     } catch (Exception e) {
                     }
                     try {
                         txtTemp1.setText("Temp 1: " + t.temp1 + "");
                     } catch (Exception e) {
                     }
                     try {
                         txtTemp2.setText("Temp 2: " + t.temp2 + "");
                     } catch (Exception e) {
                     }
                     try {
                         txtTemp3.setText("Temp 3: " + t.temp3 + "");
                     } catch (Exception e) {
                     }
                     // The flag is set even when a conversion failed, so a field that could not be
                     // parsed is never retried for that plate.
                     if (!calc)
                         hashCalc.put(t.placa, true);
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }


         // Returns the view built in this call whether or not a vehicle matched.
         return view;
    }

}
