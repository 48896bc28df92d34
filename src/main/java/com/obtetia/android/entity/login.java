/*
 * Tasks send usuario and senha through Functions.md5, and key as parameter y.
 */
package com.obtetia.android.entity;

public class login {
	public String usuario;
	public String senha;
	public String key;
	public String uuid;
	public String internal_id;
}
