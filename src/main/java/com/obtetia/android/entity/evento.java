/*
 * TaskGetEventos fills this from XML and stores only those whose idevento is not stored yet.
 */
package com.obtetia.android.entity;

public class evento{
	public String id;
	public String idevento;
	public String iddisp;
	public String placa;
	public String acionamento;
	public String velocidade;
	/**
	 * Filled from the XML tag tensao.
	 */
	public String voltagem;
	public String complemento;
	public String statusevento;
	public String descacionamento;
	public String endereco;
	public String data;
	public String internal_id;
}
