/*
 * Holds one row of the servidores table, with the id read back from the database, a server name
 * and a url, all kept as Strings.
 */
package com.torvono.BaseDatos;

public class ServidoresDatos {
    String _servidor;
    String _url;  
    String _id;  
    
    // Empty constructor
    public ServidoresDatos(){
     
    }
    // constructor
    public ServidoresDatos(String id, String servidor, String url){
        // Argument order is id, servidor, url, matching the table's columns; the fields are
        // assigned in a different order, which changes nothing.
        this._servidor = servidor;
        this._url = url;
        this._id = id;
    }
    
    // getting ID
    public String getId(){
        return this._id;
    }
     
    // setting id
    public void setId(String id){
        this._id = id;
    }
    
    // getting servidor
    public String getServidor(){
        return this._servidor;
    }
     
    // setting servidor
    public void setServidor(String servidor){
        this._servidor = servidor;
    }
     
    // getting url
    public String getUrl(){
        return this._url;
    }
     
    // setting url
    public void setUrl(String url){
        this._url = url;
    }
}
