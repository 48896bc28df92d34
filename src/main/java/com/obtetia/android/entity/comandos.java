/*
 * Record of one sent command; TaskComando fills nome, descricao, quando, placa, uuid, idAparelho
 * and idUsuario before storing it.
 */
package com.obtetia.android.entity;

public class comandos {
    public String id;
    public String uuid;
    public String idAparelho;
    public String idUsuario;
    public String nome;
    public String descricao;
    public String quando;
    public String placa;
    public String createdAt;
    public String internal_id;
}
