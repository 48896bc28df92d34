package com.obtetia.android.activities.util;

import com.obtetia.android.entity.veiculos;

import java.util.Comparator;

/**
 * Compares vehicles by label, or by plate when the label is null, using case-sensitive String
 * order.
 */
public class OrderVeiculos implements Comparator<Object>{

	@Override
	  public int compare(Object o1, Object o2) {
		int order = 0;
		veiculos v1 = (veiculos) o1;
		veiculos v2 = (veiculos) o2;

		if(v1.rotulo=="")
			v1 = null;
		if(v2.rotulo=="")
			v2 = null;

		if(v1.rotulo==null && v2.rotulo==null)
			order = v1.placa.compareTo(v2.placa);
		else if(v1.rotulo==null && v2.rotulo!=null)
			order = v1.placa.compareTo(v2.rotulo);
		else if(v1.rotulo!=null && v2.rotulo==null)
			order = v1.rotulo.compareTo(v2.placa);
		else if(v1.rotulo!=null && v2.rotulo!=null)
			order = v1.rotulo.compareTo(v2.rotulo);

	    return order;
	  }
}
