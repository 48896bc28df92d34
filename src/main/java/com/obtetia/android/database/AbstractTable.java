/*
 * Maps objects whose public fields are Strings onto SQLite tables through reflection. The table is
 * named after the object's simple class name and the columns after its public field names. Most
 * data methods first set the shared name and columns fields from the given object, create the
 * table if sqlite_master lacks it, run the query, then copy cursor rows into instances through
 * getObject. The database, helper and context fields are static, so every instance shares one
 * connection, and getDB or CreateTable must open it before queries run. Every column is text
 * except internal_id, which becomes the autoincrement key.
 */
package com.obtetia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtetia.android.App;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbstractTable {
	
	public static final  String className = "AbstractTable";
	/**
	 * Column names from the last getColumns call; CreateTable, Insert, Update, get and ListAll
	 * read it, so it must be refreshed for the same class as name before they run.
	 */
	String[] columns;
	/**
	 * Table name for the current call, overwritten by nearly every method; CreateTable,
	 * TableExists and getSize read whatever the previous call left here.
	 */
	String name;
	static Sqlite dbHelper; 
	/**
	 * Static, so all instances share one handle; it stays null until getDB runs.
	 */
	public static SQLiteDatabase database;
	/**
	 * Field and column name used as the autoincrement primary key and as the row key in Insert,
	 * Update and DeleteBy.
	 */
	public static  String internal_id = "internal_id";
	static Context context;
	
	public void setContext(Context cont){
		AbstractTable.context = cont;
	}
	
	/**
	 * The constructor and setContext both write the static context, so the most recent one is what
	 * getDB uses for every instance.
	 */
	public AbstractTable(Context c){
		AbstractTable.context = c;
	}

	/**
	 * Returns the value of the public field named internal_id in any case, or null if there is
	 * none. Each value is cast to String before its name is checked, so a non-String field throws,
	 * is logged and is skipped.
	 */
	private String getInternalId(Object object) {
		String internalId = null;
		Field[] fields = object.getClass().getFields();
		for (int t = 0; t < fields.length; t++) {
			try {
				String value = (String) fields[t].get(object);
				String temp = fields[t].getName();
				if (temp == null) continue;
				// Field names containing serial in any case, or any character outside word
				// characters, are not treated as columns.
				if (temp.toLowerCase().contains("serial")) continue;
				if (!temp.matches("\\w+")) continue;
				if(temp.equalsIgnoreCase(internal_id)){
					internalId = value;
					break;
				}
			} catch (Exception e) {
				App.makeLog(e, className, "getInternalId", "getInternalId");
			}
		}
		return internalId;
	}

	/**
	 * Builds insert or update values from every public String field except internal_id, so the
	 * database assigns or keeps the key. A field holding the text null, in any case, is stored as
	 * SQL NULL, matching how getObject turns NULL back into null.
	 */
	private ContentValues getContentValues(Object classe) {
		Field[] fields = classe.getClass().getFields();
		ContentValues cv = new ContentValues();
		for (int t = 0; t < fields.length; t++) {
			try {
				String value = (String) fields[t].get(classe);
				String temp = fields[t].getName();
				if (temp == null) continue;
				if (temp.toLowerCase().contains("serial")) continue;
				if (!temp.matches("\\w+")) continue;
				if (!temp.equalsIgnoreCase(internal_id)) {
					if (value != null && value.equalsIgnoreCase("null")) value = null;
					cv.put(temp, value);
				}
			} catch (Exception e) {
				App.makeLog(e, className, "getContentValues", "getContentValues");
			}
		}
		return cv;
	}
	
	/**
	 * Unlike the other two filters, this one checks serial case-sensitively and keeps internal_id,
	 * which CreateTable needs to declare the key. Names with $ are dropped, and other characters
	 * outside letters, digits and underscore are stripped rather than skipped.
	 */
	private void getColumns(Object classe){
		Field[] fields = classe.getClass().getFields();
		List<String> lTemp = new ArrayList<String>();
		for (int t = 0; t < fields.length; t ++){
			String temp = fields[t].getName();
			if (temp == null) continue;
			if (temp.contains("$")) continue;
			if (temp.contains("serial")) continue;
			temp = temp.replaceAll("[^a-zA-Z0-9_]*", "");
			lTemp.add(temp);
		}
		columns = lTemp.toArray(new String[lTemp.size()]);
	}
	
	/**
	 * Builds a new Sqlite helper on each call and first takes the handle that the helper's
	 * onCreate stored. That handle is set only when the file was just created, so otherwise a
	 * writable database is requested.
	 */
	public void getDB() {
		try {
			dbHelper = new Sqlite(AbstractTable.context);
			database = dbHelper.getDatabase();
			if (database == null) database = dbHelper.getWritableDatabase();
			int cont = 0;
			try {
				// wait up to ~3s while the database is locked by this thread
				do {
					if (!database.isDbLockedByCurrentThread()) break;
					cont++;
					Thread.sleep(10);
				} while (cont < 300);
			} catch (Exception e) {
				App.makeLog(e, className, "getDB", "erro generico");
			}
			// Reached with a null handle only if neither source gave one; cont carries over from
			// the first loop, so both loops together wait at most 300 steps of 10 ms.
			if (database == null) {
				database = dbHelper.getReadableDatabase();
				try {
					do {
						// enableWriteAheadLogging returns false when it cannot switch modes, so
						// this loop also retries until write-ahead logging is on.
						if (!database.isDbLockedByCurrentThread() && database.enableWriteAheadLogging()) break;
						cont++;
						Thread.sleep(10);
					} while (cont < 300);
				} catch (Exception e) {
					App.makeLog(e, className, "getDB", "erro generico");
				}
			}
			if (database.isOpen()) {

			}
		} catch (Exception e) {
			App.makeLog(e, className, "getDB", "erro generico");
		}
	}
	
	public void close(){
		try {
			Sqlite helper = dbHelper;
		} catch (Exception e) {
			App.makeLog(e, className, "close", "close");
		}
		try {
			if(database != null){
				boolean open = database.isOpen(); 
				if(open){
				}
			}
		} catch (Exception e) {
			App.makeLog(e, className, "close", "close");
		}
	}
	
	
	/**
	 * Drops the table named after the object's class; returns true once the statement runs without
	 * throwing.
	 */
	public boolean DropTable(Object classe){
		Boolean sucess = false;
		if (!database.isOpen()) {
			sucess = false;
		}
		try {
			name = classe.getClass().getSimpleName();
			database.execSQL("DROP TABLE IF EXISTS " + name);
			sucess = true;
		} catch (Exception e) {
			App.makeLog(e, className, "DropDatabase", "DropDatabase");
		}
		return sucess;		
	}

	/**
	 * Empties a fixed list of tables by name but keeps their schemas. It returns true even when
	 * some deletes fail, because deleteRows logs each failure and does not rethrow.
	 */
	public Boolean DropAllRowsFromTablesInDatabase() {
		Boolean sucess = false;
		try {
				deleteRows("delete from comandos");
				deleteRows("delete from coordenadas");
				deleteRows("delete from evento");
				deleteRows("delete from eventosUsuario");
				deleteRows("delete from InfoDevice");
				deleteRows("delete from login");
				deleteRows("delete from notification");
				deleteRows("delete from posicao");
				deleteRows("delete from veiculos");
				sucess = true;
		} catch (Exception e) {
			App.makeLog(e, className, "DropDatabase", "DropDatabase");
		}
		return sucess;
	}

	// A table not created yet fails only its own delete, so the other tables are still emptied.
	private void deleteRows(String query) {
		try {
			database.execSQL(query);
		} catch (Exception e) {
			App.makeLog(e, className, "DropDatabase", query);
		}
	}

	/**
	 * Matches on a column literally called id, not internal_id, with the value bound as a
	 * parameter; true if at least one row matches. Creating the table first turns a missing table
	 * into false instead of an exception.
	 */
	public Boolean HasId(Object Type, String internal_id_value) {
		Boolean has = false;
		name = Type.getClass().getSimpleName();
		getColumns(Type);
		if (!TableExists())	CreateTable();
		String query = "SELECT * FROM " + name + " where id = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(internal_id_value) });
		while (cursor.moveToNext()) {
			try {
				has =  true;
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!cursor.isClosed()) cursor.close();
		return has;
	}
	
	/**
	 * Returns the number of rows the raw query yields, 0 when the database is closed, and -1 if
	 * the query throws.
	 */
	public int Count(String query) {
		int count = 0;
		try {			
			if (database.isOpen()) {
				Cursor cursor = database.rawQuery(query, null);
				count = cursor.getCount();
				if (!cursor.isClosed()) cursor.close();
				close();
			}
		} catch (Exception e) {
			App.makeLog(e, className, "sql", "erro ao executar a query" + query);
			count = -1;
		}
		return count;
	}
	
	/**
	 * Runs a caller-written query and maps each row into a new instance built by the class's
	 * no-arg constructor. The passed object only supplies the type, and rows that fail to map are
	 * skipped. The query is not tied to name; the table check only ensures this class's table
	 * exists.
	 */
	public List<Object> sql(Object Type, String query) {
		List<Object> r = new ArrayList<Object>();
		try {
			name = Type.getClass().getSimpleName();
			getColumns(Type);			
			if (!TableExists()) CreateTable();
			if (database.isOpen()) {
				Cursor cursor = database.rawQuery(query , null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						try {
							Object x = Class.forName(Type.getClass().getName()).newInstance();
							Object row = getObject(cursor, x);
							row = Type.getClass().cast(row);
							if (row == null) continue;
							r.add(row);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (!cursor.isClosed()) cursor.close();
			}
		} catch (Exception e) {
			App.makeLog(e, className, "sql", "erro ao executar a query" + query);
		}
		return r;
	}
	
	public Boolean sql(String query) {
		Boolean result = false;
		try {
			database.rawQuery(query , null).close();
			database.execSQL(query);
			result = true;
		} catch (Exception e) {
			App.makeLog(e, className, "sql", "erro ao executar a query" + query);
		}
		return result;
	}

	/**
	 * Same as the two-argument HasId, but the caller's column name is concatenated into the SQL
	 * while the value is bound.
	 */
	public Boolean HasId(Object Type, String column, String idValue) {
		Boolean has = false;
		name = Type.getClass().getSimpleName();
		getColumns(Type);
		if (!TableExists())	CreateTable();
		String query = "SELECT * FROM " + name + " where " + column + " = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(idValue) });
		while (cursor.moveToNext()) {
			try {
				has =  true;
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!cursor.isClosed()) cursor.close();
		return has;
	}

	/**
	 * Looks up the table in the name field, so name must be set first. Any error, including a null
	 * database, is logged and reported as false, which makes callers run CreateTable.
	 */
	public Boolean TableExists() {
		Boolean result = false;
		try {
			Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { name });
			if (cursor != null) {
				if(cursor.getCount()>0) {
			        cursor.close();
			        result = true;
			    }
				if (!cursor.isClosed()) cursor.close();
			}
		} catch (Exception e) {
			App.makeLog(e, className, "TableExists", "erro generico");
		}
		return result;
	}

	/**
	 * Builds the create statement from columns. For a class Item with fields internal_id and label
	 * it gives create table if not exists Item(internal_id INTEGER NOT NULL PRIMARY KEY
	 * AUTOINCREMENT,label text ).
	 */
	public void CreateTable() {
		String query = "";
		try {
			query = "create table if not exists " + name + "(";
			for (String c : columns) {
				if (c == null) continue;
				try {
					if(c.equalsIgnoreCase(internal_id)) query = query + internal_id + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
					else query = query + c + " text,";
				} catch (Exception e) {
					App.makeLog(e, className, "CreateTable", "CreateTable");
				}
			}
			// drop the trailing comma
			query = query.substring(0, query.length() - 1);
			query = query + " )";
			// On a first call with a null database, TableExists has already logged and returned
			// false, so this is where getDB opens the connection that the caller then uses.
			if (database == null) {
				getDB();
			} else if (!database.isOpen()) {
				getDB();
			}
			database.execSQL(query);
		} catch (Exception e) {
			e.printStackTrace();
			App.makeLog(e, className, "CreateTable", query);
		}
	}

	/**
	 * Inserts every field except internal_id, then reads the new row back by the returned rowid
	 * and copies it into the same object, generated key included. Because internal_id is an
	 * INTEGER PRIMARY KEY it aliases the rowid; a failed insert returns -1, no row matches, and
	 * the object comes back unchanged.
	 */
	public synchronized Object Insert(Object objeto) {
		name = objeto.getClass().getSimpleName();
		getColumns(objeto);
		if (!TableExists()) CreateTable();
		ContentValues values = getContentValues(objeto);
		long insertId = database.insert(name, null, values);
		Cursor cursor = database.query(name, columns, internal_id + " = "
				+ insertId, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cursor.moveToFirst();
				Object row = getObject(cursor, objeto);
				objeto = objeto.getClass().cast(row);
			}
		}
		if (!cursor.isClosed()) cursor.close();
		return objeto;
	}
	
	/**
	 * Updates the row whose internal_id equals the object's field, then reloads that row into the
	 * object. If the field is null, String.valueOf binds the text null, nothing matches, and the
	 * object is returned as is.
	 */
	public synchronized Object Update(Object objeto) {
		name = objeto.getClass().getSimpleName();
		getColumns(objeto);
		if (!TableExists()) CreateTable();
		String tempId = getInternalId(objeto);
		ContentValues values = getContentValues(objeto);
		long n = database.update(name, values, internal_id + " = ?", new String[] { String.valueOf(tempId) });
		Cursor cursor = database.query(name, columns, internal_id + " = ?",
				new String[] { String.valueOf(tempId) }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cursor.moveToFirst();
				Object row = getObject(cursor, objeto);
				objeto = objeto.getClass().cast(row);
			}
		}
		if (!cursor.isClosed()) cursor.close();
		return objeto;
	}

	/**
	 * Matches on column id and fills the passed object itself, not a new instance. If several rows
	 * match, the last one wins, and null is returned when none match.
	 */
	public synchronized Object get(Object Type, String idTable) {
		Object o = null;
		try{
			name = Type.getClass().getSimpleName();
			getColumns(Type);
			if (!TableExists()) CreateTable();
			Cursor cursor = database.query(name, columns,
					" id = ? ", new String[] { idTable }, null, null, null);
			while (cursor.moveToNext()) {
				Object newObject = getObject(cursor, Type);
				o = Type.getClass().cast(newObject);
			}
			if (!cursor.isClosed()) cursor.close();
		} catch (Exception exception) {
			App.makeLog(exception, className, "get", "get");
		}
		return o;
	}
	
	/**
	 * Returns the first row where the caller's column equals value, filled into the passed object,
	 * or null if there is none or it fails.
	 */
	public synchronized Object get(Object Type, String column, String value){
		Object o = null;
		try {
			name = Type.getClass().getSimpleName();
			getColumns(Type);
			if (!TableExists()) CreateTable();
			String query = "SELECT * FROM " + name + " where " + column + " = ? limit 1";
			Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(value) });
			if (cursor.moveToFirst()) {
				Object newObject = getObject(cursor, Type);
				o = Type.getClass().cast(newObject);
				cursor.moveToNext();
			}			
			if (!cursor.isClosed()) cursor.close();
		} catch (Exception exception) {
			App.makeLog(exception, className, "get", "get");
		}
		return o;
	}

	/**
	 * The caller's text follows where verbatim, so it must be a complete SQL condition; each row
	 * becomes a new instance.
	 */
	public List<Object> WhereString(Object Type, String WhereString) { 
		List<Object> r = new ArrayList<Object>(); 
		try { 
			name = Type.getClass().getSimpleName(); 
			getColumns(Type); 
			if (!TableExists()) CreateTable(); 
			String query = "SELECT * FROM " + name + " where " + WhereString; 
			Cursor cursor = database.rawQuery(query, null); 
			while (cursor.moveToNext()) { 
				try { 
					 Object x = Class.forName(Type.getClass().getName()).newInstance(); 
					 Object row = getObject(cursor, x); 
					 row = Type.getClass().cast(row); 
					 r.add(row); 
				} catch (Exception e) { 
					e.printStackTrace(); 
				}
			} 
			if(!cursor.isClosed()) cursor.close(); 
		} catch (Exception e) { 
			App.makeLog(e, className, "WhereString", "");
		} 
		return r; 
	}
	
	/**
	 * Matches rows whose column contains value anywhere: value ab is bound as %ab%. SQLite's LIKE
	 * ignores case for ASCII letters by default.
	 */
	public synchronized List<Object> ListWhere(Object Type, String column, String value) {
		List<Object> r = new ArrayList<Object>();
		try {
			name = Type.getClass().getSimpleName();
			getColumns(Type);
			if (!TableExists()) CreateTable();
			String query = "SELECT * FROM " + name + " where " + column
					+ " like ?";
			Cursor cursor = database.rawQuery(query, new String[] { "%" + value + "%" });
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				while (!cursor.isAfterLast()) {
					try {
						Object x = Class.forName(Type.getClass().getName()).newInstance();
						Object row = getObject(cursor, x);
						row = Type.getClass().cast(row);
						r.add(row);
					} catch (Exception e) {
						e.printStackTrace();
					}
					cursor.moveToNext();
				}
			}
			if (!cursor.isClosed()) cursor.close();
		} catch (Exception e) {
			App.makeLog(e, className, "ListWhere", "erro generico");
		}
		return r;
	}
	
	/**
	 * Equality match followed by orderCommand appended verbatim, for example order by x desc; an
	 * empty string leaves the order to SQLite.
	 */
	public List<Object> ListWhereAndOrder(Object Type, String column, String value, String orderCommand) {
		name = Type.getClass().getSimpleName();
		getColumns(Type);
		if(!TableExists()) CreateTable();
		List<Object> r = new ArrayList<Object>();
		String query = "SELECT * FROM " + name + " where " + column
				+ " = ? " + orderCommand;
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(value) });
		while (cursor.moveToNext()) {
			try {
				Object x = Class.forName(Type.getClass().getName()).newInstance();
				Object row = getObject(cursor, x);
				row = Type.getClass().cast(row);
				r.add(row);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!cursor.isClosed()) cursor.close();
		return r;
	}
	
	/**
	 * Returns every row of the class's table, each copied into a new instance through its no-arg
	 * constructor.
	 */
	public synchronized List<Object> ListAll(Object Type) {
		name = Type.getClass().getSimpleName();
		getColumns(Type);
		if (!TableExists()) CreateTable();
		List<Object> r = new ArrayList<Object>();
		Cursor cursor = database.query(name, columns, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			while(cursor.moveToNext()){ 
				try {
					Object x = Class.forName(Type.getClass().getName()).newInstance();
					Object row = getObject(cursor, x);
					row = Type.getClass().cast(row);
					r.add(row);
				} catch (Exception e) {
					e.printStackTrace();
					App.makeLog(e, className, "ListAll", "erro generico");
				}
			}
		}
		if (!cursor.isClosed()) cursor.close();
		return r;
	}
	
	
	/**
	 * indexOf needs a column spelled exactly internal_id; otherwise the index is -1, the array
	 * access throws, and the result is false.
	 */
	public synchronized Boolean DeleteBy(Object Type) {
		name = Type.getClass().getSimpleName();
		getColumns(Type);
		if (!TableExists()) CreateTable();
		Boolean result = null;
		try {
			String value = "";
			int idtable = Arrays.asList(columns).indexOf(internal_id);
			String columnValue = columns[idtable];
			Field[] fields = Type.getClass().getFields();
			for (int t = 0; t < fields.length; t++) {
				try {
					String temp = fields[t].getName();
					if (temp.equalsIgnoreCase(columnValue)) {
						value = (String) fields[t].get(Type);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					App.makeLog(e, className, "DeleteBy", "erro generico");
				}
			}
			result = database.delete(name, internal_id + " = ?", new String[] { value }) > 0;
			int qtd = database.delete(name, internal_id + " = ?", new String[] { value });
			database.execSQL("DELETE FROM " + name + " WHERE " + internal_id + " = ?", new Object[] { value });
			if (qtd > 0) result = true;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
			App.makeLog(e, className, "DeleteBy", "erro generico");
		}
		return result;
	}
	
	/**
	 * Removes all rows but keeps the table. A missing table counts as success, since nothing is
	 * attempted.
	 */
	public synchronized Boolean DeleteAll(Object Type) {
		Boolean result = true;
		name = Type.getClass().getSimpleName();
		try {
			if(TableExists()){
				database.delete(name, null, null);
			}
		} catch (Exception exception) {
			result = false;
			App.makeLog(exception, className, "DeleteAll", "Tabela " + name.toUpperCase() + " n\u00e3o foi encontrada");
		}
		return result;
	}

	/**
	 * Counts rows where the column equals value. Unlike the listing methods it does not create the
	 * table, so a missing table makes rawQuery throw out of this method.
	 */
	public synchronized int Count(Object Type, String column, String idValue) {
		int count = 0;
		name = Type.getClass().getSimpleName();
		String query = "select count(*) from " + name + " where " + column + " = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(idValue) });
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			} catch (Exception e) {
				App.makeLog(e, className, "Count", "Count");
			} finally{
				if (!cursor.isClosed()) cursor.close();
			}
		}
		return count;
	}

	/**
	 * Counts all rows of the class's table; it likewise skips the table check.
	 */
	public int Count(Object Type) {
		int count = 0;
		name = Type.getClass().getSimpleName();
		Cursor cursor = database.rawQuery("select count(*) from " + name, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			} catch (Exception e) {
				App.makeLog(e, className, "Count", "Count");
			} finally{
				if (!cursor.isClosed()) cursor.close();
			}
		}
		return count;
	}

	/**
	 * Counts rows of whichever table the last call left in name.
	 */
	public long getSize() {
		long count = 0;
		Cursor cursor = database.rawQuery("select count(*) from " + name, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			} catch (Exception e) {
				App.makeLog(e, className, "getSize", "erro generico");
			} finally{
				cursor.close();
			}
		}
		return count;
	}
	
	// Fills each public field of the object from the cursor column with the same name
	private Object getObject(Cursor cursor, Object object) {
		Field[] data = object.getClass().getFields();
		try {
			for (int i = 0; i < data.length; i++) {
				try{
					String name = data[i].getName();
					// getColumnIndex returns -1 for a field with no matching column, so getString
					// throws and that field is logged and left as it was.
					String temp = cursor.getString(cursor.getColumnIndex(name));
					// String.valueOf turns a SQL NULL into the text null, which the check below
					// turns back into null. Stored text null, in any case, also becomes null.
					String value = String.valueOf(temp);
					if(value != null){
						if(value.equalsIgnoreCase("null"))value = null;
					}
					// Setting a String into a non-String or final field throws, and that field is
					// logged and skipped.
					data[i].set(object, value);
				} catch(Exception erro){
					erro.printStackTrace();
					App.makeLog(erro, className, "getObject", "erro generico");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			App.makeLog(e, className, "getObject", "erro generico");
		}
		return object;
	}

}
