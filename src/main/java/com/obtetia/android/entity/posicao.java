/*
 * Plain record of public String fields with no behaviour. It shares most field names with veiculos
 * and adds id_disp, curso and nsu_posic; every value, latitude and longitude included, is text
 * that readers must parse.
 */
package com.obtetia.android.entity;

public class posicao{
	public String id;
	public String id_disp;
	public String placa;
	public String data;
	public String tipoveic;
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
	public String curso;
	public String tensao;
	public String internal_id;
	public String nsu_posic;
	public String codveic;
}
