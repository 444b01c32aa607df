/*
 * Stores servers, studies and notes in a local SQLite database, with one table and one plain data
 * holder class for each kind. SQLiteOpenHelper calls onCreate on first open and onUpgrade when
 * DATABASE_VERSION rises. After that, each public method opens the writable database and either
 * builds ContentValues from a holder's getters or reads Cursor rows into new holders through
 * setters. Studies and notes are scoped by their url and usuario columns, so readers take a holder
 * filled with those values as a query template. addEstudios first calls getAllEstudioParticular
 * and inserts only when no row with the same url, usuario and idan exists.
 */
package com.torvono.BaseDatos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, which drops
	 * and recreates all three tables, so every stored row is lost.
	 */
	private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "SMR";
    private static final String TABLE_SERVIDORES = "servidores";
    private static final String TABLE_ESTUDIOS = "estudios";
    private static final String TABLE_NOTAS = "notas";
    /**
     * Every table uses id as its INTEGER PRIMARY KEY, and SQLite fills it in on insert because no
     * add method puts a value for it.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_SERVIDOR = "servidor";
    private static final String KEY_URL = "url";
    private static final String KEY_PACIENTE = "paciente";
    private static final String KEY_APATERNO = "apaterno";
    private static final String KEY_AMATERNO = "amaterno";
	private static final String KEY_FECHANAC = "fechanac";
	private static final String KEY_FECHA = "fecha";
	private static final String KEY_IDPACIENTE = "idpaciente";
	private static final String KEY_NOTA = "nota";
	private static final String KEY_ESTUDIO = "estudio";
	private static final String KEY_NOMBREESTUDIO = "nombreestudio";
	private static final String KEY_IDMOD = "idmod";
	private static final String KEY_IDESTUDIO = "idestudio";
	private static final String KEY_PDF = "pdf";
	private static final String KEY_TXT = "txt";
	private static final String KEY_FECHAE = "fechae";
	private static final String KEY_IDAN = "idan";
	private static final String KEY_USUARIO = "usuario";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Column order in each CREATE statement fixes the indexes the readers pass to
    	// cursor.getString, because they select with *; for example servidores yields id at 0,
    	// servidor at 1 and url at 2.
    	String CREATE_SERVIDORES_TABLE = "CREATE TABLE " + TABLE_SERVIDORES + "("
            + KEY_ID + " INTEGER PRIMARY KEY," + KEY_SERVIDOR + " TEXT,"
            + KEY_URL + " TEXT)";
    	String CREATE_NOTAS_TABLE = "CREATE TABLE " + TABLE_NOTAS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_URL + " TEXT,"
                + KEY_USUARIO + " TEXT,"
                + KEY_ESTUDIO + " TEXT,"
                + KEY_FECHA + " TEXT,"
                + KEY_NOTA + " TEXT)";
    	// Fifteen columns, read back by index 0 to 14 in getAllEstudio and
    	// getAllEstudioParticular, so a column inserted mid-list would shift every later index in
    	// both readers.
    	String CREATE_ESTUDIOS_TABLE = "CREATE TABLE " + TABLE_ESTUDIOS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PACIENTE + " TEXT,"
                + KEY_APATERNO + " TEXT,"
                + KEY_AMATERNO + " TEXT,"
                + KEY_FECHAE + " TEXT,"
                + KEY_IDPACIENTE + " TEXT,"
                + KEY_FECHANAC + " TEXT,"
                + KEY_NOMBREESTUDIO + " TEXT,"
                + KEY_IDMOD + " TEXT,"
                + KEY_IDESTUDIO + " TEXT,"
                + KEY_PDF + " TEXT,"
                + KEY_TXT + " TEXT,"
                + KEY_IDAN + " TEXT,"
                + KEY_URL + " TEXT,"
                + KEY_USUARIO + " TEXT)";
        Log.i("Query: ",CREATE_SERVIDORES_TABLE);
        db.execSQL(CREATE_SERVIDORES_TABLE);
        db.execSQL(CREATE_ESTUDIOS_TABLE);
        db.execSQL(CREATE_NOTAS_TABLE);
    }
 
    /**
     * Ignores oldVersion and newVersion: any version change drops all three tables, with IF EXISTS
     * so an absent table causes no error, then rebuilds them empty through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVIDORES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ESTUDIOS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTAS);
 
        // Create tables again
        onCreate(db);
    }
    
    
    /**
     * Inserts the servidor name and url and returns the new row id, or -1 when
     * SQLiteDatabase.insert fails; the holder's id is not read.
     */
    public long addServidor(ServidoresDatos servidor) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_SERVIDOR, servidor.getServidor());
        values.put(KEY_URL, servidor.getUrl());
        
        // Inserting Row
        long idInsertado = db.insert(TABLE_SERVIDORES, null, values);
        db.close(); // Closing database connection
        return idInsertado;
    }
    
    /**
     * Returns every server row as new ServidoresDatos objects, highest id first; an empty table
     * yields an empty list, never null.
     */
    public List<ServidoresDatos> getAllServidores() {
    	List<ServidoresDatos> servidoresList = new ArrayList<ServidoresDatos>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SERVIDORES + " ORDER BY " + KEY_ID + " DESC";
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
     // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	ServidoresDatos servidor = new ServidoresDatos();
            	// The integer key is read as a String to match the String id field of
            	// ServidoresDatos.
            	servidor.setId(cursor.getString(0));
            	servidor.setServidor(cursor.getString(1));
            	servidor.setUrl(cursor.getString(2));
                // Adding servidor to list
            	servidoresList.add(servidor);
            } while (cursor.moveToNext());
        }
 
        cursor.close();
        // return servidores list
        return servidoresList;
    }
 
    /**
     * Deletes by primary key only, and the servidor name is just logged; an id with no matching
     * row deletes nothing and raises no error.
     */
    public void deleteServidor(ServidoresDatos servidores) {
    	Log.i("Negocio eliminar: ", servidores.getServidor());
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SERVIDORES, KEY_ID + " = ?",
                new String[] { String.valueOf(servidores.getId()) });
        db.close();
    }
    
    /**
     * Overwrites servidor and url of the row whose id matches the holder's id and returns the
     * number of rows changed: 0 when no row has that id, and at most 1 because id is the primary
     * key.
     */
    public int updateServidor(ServidoresDatos servidores) {
    	SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(KEY_SERVIDOR, servidores.getServidor());
        values.put(KEY_URL, servidores.getUrl());
     
        // updating row
        return db.update(TABLE_SERVIDORES, values, KEY_ID + " = ?",
                new String[] { String.valueOf(servidores.getId()) });
    }

	/**
	 * Inserts the study unless a row with the same url, usuario and idan already exists. For
	 * example, a second call with those three values unchanged finds one row, skips the insert and
	 * returns 0, while a new combination returns the new row id, or -1 on failure. Row ids start
	 * at 1, so 0 marks a skipped duplicate.
	 */
	public long addEstudios(EstudiosDatos estudio) {
		// The duplicate check uses this same holder, so its url, usuario and idan must be set
		// before the call.
		List<EstudiosDatos> estudiosList = getAllEstudioParticular(estudio);
		long idInsertado = 0;
        if(estudiosList.size() == 0)
        {
        	SQLiteDatabase db = this.getWritableDatabase();
        	ContentValues values = new ContentValues();
            values.put(KEY_PACIENTE, estudio.getPaciente());
            values.put(KEY_APATERNO, estudio.getApaterno());
            values.put(KEY_AMATERNO, estudio.getAmaterno());
            values.put(KEY_FECHAE, estudio.getFechae());
            values.put(KEY_IDPACIENTE, estudio.getIdpaciente());
            values.put(KEY_FECHANAC, estudio.getFechanac());
            values.put(KEY_NOMBREESTUDIO, estudio.getNombreestudio());
            values.put(KEY_IDMOD, estudio.getIdmod());
            values.put(KEY_IDESTUDIO, estudio.getIdestudio());
            values.put(KEY_PDF, estudio.getPdf());
            values.put(KEY_TXT, estudio.getTxt());
            values.put(KEY_IDAN, estudio.getIdan());
            values.put(KEY_URL, estudio.getUrl());
            values.put(KEY_USUARIO, estudio.getUsuario());
            
            idInsertado = db.insert(TABLE_ESTUDIOS, null, values);
            Log.i("Id insertado",""+idInsertado);
            db.close(); // Closing database connection
        }
        return idInsertado;
	}

	/**
	 * Returns all studies stored for the holder's url and usuario, highest id first, and ignores
	 * the holder's other fields. String.valueOf turns a null url or usuario into the text null, so
	 * such a call matches only rows holding that literal text and never SQL NULL values.
	 */
	public List<EstudiosDatos> getAllEstudio(EstudiosDatos estudios) {
		List<EstudiosDatos> estudiosList = new ArrayList<EstudiosDatos>();
        // Select by url and usuario
        String selectQuery = "SELECT  * FROM " + TABLE_ESTUDIOS + 
        					" WHERE " + KEY_URL + " = ?" +
        					" AND " + KEY_USUARIO + " = ?" +
        					" ORDER BY " + KEY_ID + " DESC";
 
        SQLiteDatabase db = this.getWritableDatabase();
        // Values are bound through the ? placeholders, so quotes inside them need no escaping.
        Cursor cursor = db.rawQuery(selectQuery, new String[] {
                String.valueOf(estudios.getUrl()), String.valueOf(estudios.getUsuario()) });
     // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	EstudiosDatos estudio = new EstudiosDatos();
            	// Indexes 0 to 14 follow the column order in CREATE_ESTUDIOS_TABLE.
            	estudio.setId(cursor.getString(0));
            	estudio.setPaciente(cursor.getString(1));
            	estudio.setApaterno(cursor.getString(2));
            	estudio.setAmaterno(cursor.getString(3));
            	estudio.setFechae(cursor.getString(4));
            	estudio.setIdpaciente(cursor.getString(5));
            	estudio.setFechanac(cursor.getString(6));
            	estudio.setNombreestudio(cursor.getString(7));
            	estudio.setIdmod(cursor.getString(8));
            	estudio.setIdestudio(cursor.getString(9));
            	estudio.setPdf(cursor.getString(10));
            	estudio.setTxt(cursor.getString(11));
            	estudio.setIdan(cursor.getString(12));
            	estudio.setUrl(cursor.getString(13));
            	estudio.setUsuario(cursor.getString(14));
                // Adding estudio to list
            	estudiosList.add(estudio);
            } while (cursor.moveToNext());
        }
 
        cursor.close();
        // return estudios list
        return estudiosList;
	}
	
	/**
	 * Runs the same query and mapping as getAllEstudio, with idan as a third filter; addEstudios
	 * relies on it to detect an existing row before inserting.
	 */
	public List<EstudiosDatos> getAllEstudioParticular(EstudiosDatos estudios) {
		List<EstudiosDatos> estudiosList = new ArrayList<EstudiosDatos>();
        // Select by url, usuario and idan
        String selectQuery = "SELECT  * FROM " + TABLE_ESTUDIOS + 
        					" WHERE " + KEY_URL + " = ?" +
        					" AND " + KEY_USUARIO + " = ?" +
        					" AND " + KEY_IDAN + " = ?" +
        					" ORDER BY " + KEY_ID + " DESC";
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {
                String.valueOf(estudios.getUrl()), String.valueOf(estudios.getUsuario()),
                String.valueOf(estudios.getIdan()) });
     // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	EstudiosDatos estudio = new EstudiosDatos();
            	estudio.setId(cursor.getString(0));
            	estudio.setPaciente(cursor.getString(1));
            	estudio.setApaterno(cursor.getString(2));
            	estudio.setAmaterno(cursor.getString(3));
            	estudio.setFechae(cursor.getString(4));
            	estudio.setIdpaciente(cursor.getString(5));
            	estudio.setFechanac(cursor.getString(6));
            	estudio.setNombreestudio(cursor.getString(7));
            	estudio.setIdmod(cursor.getString(8));
            	estudio.setIdestudio(cursor.getString(9));
            	estudio.setPdf(cursor.getString(10));
            	estudio.setTxt(cursor.getString(11));
            	estudio.setIdan(cursor.getString(12));
            	estudio.setUrl(cursor.getString(13));
            	estudio.setUsuario(cursor.getString(14));
                // Adding estudio to list
            	estudiosList.add(estudio);
            } while (cursor.moveToNext());
        }
 
        cursor.close();
        // return estudios list
        return estudiosList;
	}
	
	/**
	 * Deletes by the holder's id alone; no other field is matched.
	 */
	public void deleteEstudio(EstudiosDatos estudios) {
    	Log.i("Estudio eliminar: ", estudios.getId());
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ESTUDIOS, KEY_ID + " = ?",
                new String[] { String.valueOf(estudios.getId()) });
        db.close();
    }
	
	/**
	 * Inserts without any duplicate check, unlike addEstudios, so saving the same note twice
	 * stores two rows; returns the new row id or -1.
	 */
	public long addNotas(NotasDatos nota) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_URL, nota.getUrl());
        values.put(KEY_USUARIO, nota.getUsuario());
        values.put(KEY_ESTUDIO, nota.getEstudio());
        values.put(KEY_FECHA, nota.getFecha());
        values.put(KEY_NOTA, nota.getNota());
        
        // Inserting Row
        long idInsertado = db.insert(TABLE_NOTAS, null, values);
        Log.i("Id insertado",""+idInsertado);
        db.close(); // Closing database connection
        return idInsertado;
    }

	/**
	 * Returns the notes whose url, usuario and estudio all equal the holder's values exactly,
	 * highest id first; no match gives an empty list.
	 */
	public List<NotasDatos> getAllNotas(NotasDatos notas) {
		List<NotasDatos> notasList = new ArrayList<NotasDatos>();
        // Select by url, usuario and estudio
        String selectQuery = "SELECT  * FROM " + TABLE_NOTAS + 
        					" WHERE " + KEY_URL + " = ?" +
        					" AND " + KEY_USUARIO + " = ?" +
        					" AND " + KEY_ESTUDIO + " = ?" +
        					" ORDER BY " + KEY_ID + " DESC";
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {
                String.valueOf(notas.getUrl()), String.valueOf(notas.getUsuario()),
                String.valueOf(notas.getEstudio()) });
     // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	NotasDatos nota = new NotasDatos();
            	// Indexes follow CREATE_NOTAS_TABLE: id, url, usuario, estudio, fecha, nota.
            	nota.setId(cursor.getString(0));
            	nota.setUrl(cursor.getString(1));
            	nota.setUsuario(cursor.getString(2));
            	nota.setEstudio(cursor.getString(3));
            	nota.setFecha(cursor.getString(4));
            	nota.setNota(cursor.getString(5));
                // Adding nota to list
            	notasList.add(nota);
            } while (cursor.moveToNext());
        }
 
        cursor.close();
        // return notas list
        Log.i("Cantidad notas",""+notasList.size());
        return notasList;
	}
	
	/**
	 * Deletes by id only, in the same way as deleteEstudio.
	 */
	public void deleteNota(NotasDatos notas) {
    	Log.i("Nota eliminar: ", notas.getId());
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NOTAS, KEY_ID + " = ?",
                new String[] { String.valueOf(notas.getId()) });
        db.close();
    }
    
}
