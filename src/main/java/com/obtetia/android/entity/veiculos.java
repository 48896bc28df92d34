/*
 * Plain record of public String fields with no behaviour; TaskComando reads placa to address a
 * command, and SpinnerNavItem keeps one instance per item.
 */
package com.obtetia.android.entity;

public class veiculos{
	public String id;
	public String placa;
	public String data;
	public String destacado;
	public String tipoveic;
	public String icon;
	public String latitude;
	public String longitude;
	public String velocidade;
	public String ignicao;
	public String rpm;
	public String temp1;
	public String temp2;
	public String temp3;
	public String bateriabackup;
	public String s1;
	public String s2;
	public String horimetro;
	public String odometro;
	public String endereco;
	public String tensao;
	public String rotulo;
	public String internal_id;
	public String codveic;
}
