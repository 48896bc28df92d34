/*
 * Plain record of public String fields with no behaviour; every field starts as null.
 */
package com.obtetia.android.entity;

public class eventosUsuario {
    public String id;
    public String uuid;
    public String idAparelho;
    public String idUsuario;
    public String nome;
    public String descricao;
    public String quando;
    public String status;
    public String internal_id;
}
