package com.obtetia.android.activities.util;

import com.obtetia.android.entity.veiculos;

import java.util.Comparator;

/**
 * Compares vehicles by label, or by plate when the label is null or empty, using case-sensitive
 * String order.
 */
public class OrderVeiculos implements Comparator<Object>{

	@Override
	  public int compare(Object o1, Object o2) {
		int order = 0;
		veiculos v1 = (veiculos) o1;
		veiculos v2 = (veiculos) o2;

		String rotulo1 = v1.rotulo;
		String rotulo2 = v2.rotulo;
		if("".equals(rotulo1))
			rotulo1 = null;
		if("".equals(rotulo2))
			rotulo2 = null;

		if(rotulo1==null && rotulo2==null)
			order = v1.placa.compareTo(v2.placa);
		else if(rotulo1==null && rotulo2!=null)
			order = v1.placa.compareTo(rotulo2);
		else if(rotulo1!=null && rotulo2==null)
			order = rotulo1.compareTo(v2.placa);
		else if(rotulo1!=null && rotulo2!=null)
			order = rotulo1.compareTo(rotulo2);

	    return order;
	  }
}
