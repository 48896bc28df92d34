/*
 * Holds a title, an int icon and a veiculos reference; title and icon are fixed at construction,
 * while setVeiculo can swap the vehicle later.
 */
package com.obtetia.android.model;

import com.obtetia.android.entity.veiculos;

public class SpinnerNavItem {
	private String title;
	private int icon;

	private veiculos veiculo;
	
	public SpinnerNavItem(String title, int icon, veiculos v){
		this.title = title;
		this.icon = icon;
		this.veiculo = v;
	}

	public String getTitle(){
		return this.title;
	}
	
	public int getIcon(){
		return this.icon;
	}

	public veiculos getVeiculo(){
		return this.veiculo;
	}

	public void setVeiculo(veiculos veic){
		this.veiculo = veic;
	}
	
}
