/*
 * Stores inspection records (plate, type, date, time, address, data) in one SQLite table and
 * offers insert, substring search, delete by id and fetch-all over it. Call open() first, since
 * mDb is set only there, and close() when done.
 */
package com.calmevio.targafree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ControlliDb 
{

private static final int DB_VERSION = 1;
private static final String DB_NAME = "targafree";
private static final String CONTROLLI_TABLE_CREATE =
  "CREATE TABLE IF NOT EXISTS controlli (id integer primary key autoincrement, targa text not null, tipo text not null, data text not null, ora text not null,indirizzo text not null,dati text not null);";

SQLiteDatabase mDb;
Context mContext;
DatabaseHelper mDbHelper;

public ControlliDb(Context context) 
{
   mContext = context;
   mDbHelper = new DatabaseHelper(context,DB_NAME,null,DB_VERSION);
}

/**
 * Returns rows whose column campo contains valore, with the newest id first: valore "AB" becomes
 * the pattern "%AB%". campo is written into the SQL text, so it must be a column name.
 */
public Cursor Query(String campo, String valore) 
{
	//Return a cursor over the resultset
	return mDb.rawQuery("SELECT * FROM controlli WHERE "+campo+ " like ? order by ID DESC", new String[]{"%"+valore+"%"});
	
}  

public void QueryDeleteRow(int id) 
{
	// Delete a row
	mDb.execSQL("delete from controlli WHERE ID='"+id+"'");
	

}  

private class DatabaseHelper extends SQLiteOpenHelper
{
   public DatabaseHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) 
   {
       super(context, name, factory, version);
   }
   //IF NOT EXISTS keeps an already existing table
   @Override
   public void onCreate(SQLiteDatabase db) {
       db.execSQL(CONTROLLI_TABLE_CREATE);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
public void open() 
{
    // The first time this runs, the helper's onCreate builds the table.
    mDb = mDbHelper.getWritableDatabase();   
}

public void close() {
    mDb.close();
}

/**
 * Works by name, whether or not this instance is open.
 */
public boolean deleteDatabase(Context context){
  return context.deleteDatabase(DB_NAME);
}

public Cursor fetchControlli() {
   	
	// Returns all rows and columns in no set order.
	return mDb.query("controlli", null,  null, null, null, null, null);
}

public void insertControllo(String targa,String tipo,String data,String ora,String indirizzo,String dati) 
{
	
   ContentValues vals = new ContentValues();
   vals.put("targa", targa);
   vals.put("tipo", tipo);
   vals.put("data", data);
   vals.put("ora", ora);
   vals.put("indirizzo", indirizzo);
   vals.put("dati", dati);
   
   // The id comes from autoincrement. Every other column is not null, so a null argument makes
   // insert return -1 rather than throw.
   mDb.insert("controlli",null,vals);
}

}
