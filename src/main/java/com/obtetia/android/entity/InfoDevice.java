/*
 * Plain data holder with only public String fields and no methods, so any numeric or yes/no
 * meaning in a value has to be parsed by whoever reads it. The default constructor leaves every
 * field null.
 */
package com.obtetia.android.entity;

public class InfoDevice {
	public String id;
	public String uuid;
	
	public String idUsuario;
	public String idDevice;
	public String timestampCreated;

	public String brand;
	public String model;
	public String fingerPrint;
	public String serial;
	public String imei;
	public String simSerialNumber;
	public String imsi;
	public String numeroChip;
	public String situacao;
	public String md5;
	public String rooted;
	public String apelido;
	public String idFcm;
	public String numeroCameras;
	public String device;
	public String display;
	public String manufacturer;
	public String product;
	public String board;
	public String hardware;
	public String bootLoader;
	public String radio;

	public String arquiteturaCpu;
	public String memoriaRam;
	
	public String internal_id;
	
}
