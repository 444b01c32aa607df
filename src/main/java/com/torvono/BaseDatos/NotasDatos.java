/*
 * Holds one row of the notas table as six String fields. DatabaseHandler uses it both to insert a
 * note and, through url, usuario and estudio, as the filter for getAllNotas. The estudio field
 * links a note to a study by exact text equality.
 */
package com.torvono.BaseDatos;

public class NotasDatos {
    /**
     * Filled only on rows read back; addNotas ignores it, while deleteNota matches on it alone.
     */
    String _id;
    String _url;
    String _usuario;
    String _estudio;
    String _fecha;
    String _nota;
    
    // Empty constructor
    public NotasDatos(){
     
    }
    // constructor
    public NotasDatos(String id, String url, String usuario, String estudio,String fecha, String nota){
        this._id = id;
        this._url = url;
        this._usuario = usuario;
        this._estudio = estudio;
        this._fecha = fecha;
        this._nota = nota;
    }
    
    // getting ID
    public String getId(){
        return this._id;
    }
     
    // setting id
    public void setId(String id){
        this._id = id;
    }
    
    // getting url
    public String getUrl(){
        return this._url;
    }
     
    // setting url
    public void setUrl(String url){
        this._url = url;
    }
    
    // getting usuario
    public String getUsuario(){
        return this._usuario;
    }
     
    // setting usuario
    public void setUsuario(String usuario){
        this._usuario = usuario;
    }
    
    // getting estudio
    public String getEstudio(){
        return this._estudio;
    }
     
    // setting estudio
    public void setEstudio(String estudio){
        this._estudio = estudio;
    }
    
    // getting fecha
    public String getFecha(){
        return this._fecha;
    }
     
    // setting fecha
    public void setFecha(String fecha){
        this._fecha = fecha;
    }
    
    // getting nota
    public String getNota(){
        return this._nota;
    }
     
    // setting nota
    public void setNota(String nota){
        this._nota = nota;
    }
}
