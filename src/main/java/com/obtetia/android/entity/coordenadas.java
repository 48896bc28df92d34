/*
 * Plain record of public String fields with no behaviour; latitude, longitude and the other values
 * are text that readers must parse.
 */
package com.obtetia.android.entity;

public class coordenadas {
	public String id;
	public String uuid;	
	public String idUser;
	public String idDevice;
	public String latitude;
	public String longitude;
	public String coleta;
	public String envio;
	public String type;
	public String bateria;
	public String ativo;
	public String precisao;
	public String altitude;
	public String createdAt;
	public String sincronizado;
	public String internal_id;
}
