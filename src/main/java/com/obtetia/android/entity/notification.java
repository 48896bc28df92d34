/*
 * Plain record of public String fields with no behaviour; values such as vibrar and corBackground
 * are stored as text and readers must interpret them.
 */
package com.obtetia.android.entity;

public class notification {
	public String id;

	public String titulo;
	public String resumo;
	public String mensagem;
	public String dataLeitura;
	public String dataRecebimento;
	public String status;
	public String internal_id;
	public String uuid;
	public String vibrar;
	public String corBackground;

	public String abrirTela;
	public String obrigarAbrirNoticacao;
	public String createdAt;
}
