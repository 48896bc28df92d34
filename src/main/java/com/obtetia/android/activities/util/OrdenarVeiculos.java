/*
 * Orders vehicle lists for display: Go puts vehicles whose destacado flag is "true" (in any case)
 * ahead of the rest, and order sorts a list by display name. A display name is the label when it
 * is set and not "" or " ", otherwise the plate. order runs once on the whole list and again on
 * each group. Null vehicles are dropped, and a null list gives an empty result.
 */
package com.obtetia.android.activities.util;

import android.util.Log;

import com.obtetia.android.entity.veiculos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrdenarVeiculos{

	private static final String className = OrdenarVeiculos.class.getName();
	/**
	 * Vehicles with a null flag or any value other than "true" go to the common group. The list
	 * must hold only veiculos, or the cast throws.
	 */
	public static List<Object> Go(List<Object> lista){

		List<Object> n = new ArrayList<Object>();
		List<Object> lDestacados = new ArrayList<Object>();
		List<Object> lComuns = new ArrayList<Object>();
		for(Object o : order(lista))
		{
			veiculos veiculo = (veiculos) o;
			if(veiculo!=null)
				if(veiculo.destacado==null)
					lComuns.add(veiculo);
				else if(veiculo.destacado.equalsIgnoreCase("true"))
					lDestacados.add(veiculo);
				else
					lComuns.add(veiculo);
		}

		lComuns = order(lComuns);
		lDestacados = order(lDestacados);

		n.addAll(lDestacados);
		n.addAll(lComuns);

		return n;
	}
    static List<Object> order(List<Object> lista) {
        List<String> nomes = new ArrayList<String>();
        List<Object> n = new ArrayList<Object>();

        // With a null list no names are collected, so the matching loop below never reads the list
        // and an empty result comes back.
        if (lista != null)
            for (Object o : lista) {
                veiculos veiculo = (veiculos) o;
                if (veiculo != null)
                    if (veiculo.rotulo == null) {
                        if (!veiculo.placa.equalsIgnoreCase("") && !veiculo.placa.equalsIgnoreCase(" "))
                            nomes.add(veiculo.placa);
                        else
                            Log.e(className, "veiculo com placa nula");
                    } else {
                        if (!veiculo.rotulo.equalsIgnoreCase("") && !veiculo.rotulo.equalsIgnoreCase(" "))
                            nomes.add(veiculo.rotulo);
                        else
                            nomes.add(veiculo.placa);
                    }
            }

        // Natural String order is case-sensitive, so "Zeta" sorts before "alfa", while the
        // matching below ignores case.
        Collections.sort(nomes);

        // Each name picks every vehicle whose label, or whose plate when the label differs, equals
        // it ignoring case; a vehicle already picked by an equal name is not added again.
        for (String s : nomes)
            for (Object o : lista) {
                veiculos veiculo = (veiculos) o;
                if (veiculo != null && n.contains(veiculo))
                    continue;
                if (veiculo != null) {
                    if (veiculo.rotulo == null) {
                        if (veiculo.placa.equalsIgnoreCase(s))
                            n.add(veiculo);
                    } else if (veiculo.rotulo != null)
                        if (veiculo.rotulo.equalsIgnoreCase(s)) {
                            n.add(veiculo);
                        } else {

                            if (veiculo.placa.equalsIgnoreCase(s))
                                n.add(veiculo);
                        }
                } else
                    Log.e(className, "Veiculo e nulo");

            }
        return n;
    }
}
