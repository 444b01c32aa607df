/*
 * Holds one row of the estudios table as fifteen String fields. DatabaseHandler fills it through
 * the setters when reading and reads it through the getters when inserting. The same object also
 * serves as a query template: getAllEstudio reads only url and usuario, getAllEstudioParticular
 * adds idan, and deleteEstudio uses only id. No field is validated or defaulted, so an unset field
 * stays null and is stored as SQL NULL on insert.
 */
package com.torvono.BaseDatos;

public class EstudiosDatos {
    /**
     * Holds the table's integer primary key as text; it is filled only when rows are read back,
     * because addEstudios never stores it.
     */
    String _id;
    String _paciente;
    String _apaterno;
    String _amaterno;
    String _fechae;
    String _idpaciente;
    String _fechanac;
    String _nombreestudio;
    String _idmod;
    String _idestudio;
    String _pdf;
    String _txt;
    /**
     * Together with url and usuario, this value decides in addEstudios whether a study is already
     * stored.
     */
    String _idan;
    String _url;
    String _usuario;
    
    // Empty constructor
    public EstudiosDatos(){
     
    }
    // constructor
    public EstudiosDatos(String id, String _paciente, String _apaterno, String _amaterno,String _fechae,String _idpaciente,String _fechanac,String _nombreestudio,String _idmod, String _idestudio, String pdf, String txt, String idan, String url, String usuario){
    	// Arguments follow the table's column order, id first and usuario last, the same order the
    	// readers use for cursor indexes.
    	this._id = id;
    	this._paciente = _paciente;
    	this._apaterno = _apaterno;
    	this._amaterno = _amaterno;
    	this._fechae = _fechae;
    	this._idpaciente = _idpaciente;
    	this._fechanac = _fechanac;
    	this._nombreestudio = _nombreestudio;
    	this._idmod = _idmod;
    	this._idestudio = _idestudio;
    	this._pdf = pdf;
    	this._txt = txt;
    	this._idan = idan;
    	this._url = url;
    	this._usuario = usuario;
    }
    
    // getting ID
    public String getId(){
        return this._id;
    }
     
    // setting id
    public void setId(String id){
        this._id = id;
    }
    
    // getting Paciente
    public String getPaciente(){
        return this._paciente;
    }
     
    // setting paciente
    public void setPaciente(String paciente){
        this._paciente = paciente;
    }
    
    // getting Apaterno
    public String getApaterno(){
        return this._apaterno;
    }
     
    // setting apaterno
    public void setApaterno(String apaterno){
        this._apaterno = apaterno;
    }
    
    // getting Amaterno
    public String getAmaterno(){
        return this._amaterno;
    }
     
    // setting amaterno
    public void setAmaterno(String amaterno){
        this._amaterno = amaterno;
    }
    
    // getting Fechae
    public String getFechae(){
        return this._fechae;
    }
     
    // setting Fechae
    public void setFechae(String fechae){
        this._fechae = fechae;
    }
    
    // getting Idpaciente
    public String getIdpaciente(){
        return this._idpaciente;
    }
     
    // setting Idpaciente
    public void setIdpaciente(String idpaciente){
        this._idpaciente = idpaciente;
    }
    
    // getting Fechanac
    public String getFechanac(){
        return this._fechanac;
    }
     
    // setting Fechanac
    public void setFechanac(String fechanac){
        this._fechanac = fechanac;
    }
    
    // getting Nombreestudio
    public String getNombreestudio(){
        return this._nombreestudio;
    }
     
    // setting Nombreestudio
    public void setNombreestudio(String nombreestudio){
        this._nombreestudio = nombreestudio;
    }
    
    // getting Idmod
    public String getIdmod(){
        return this._idmod;
    }
     
    // setting Idmod
    public void setIdmod(String idmod){
        this._idmod = idmod;
    }
    
    // getting Idestudio
    public String getIdestudio(){
        return this._idestudio;
    }
     
    // setting idestudio
    public void setIdestudio(String idestudio){
        this._idestudio = idestudio;
    }
    
    public String getPdf(){
        return this._pdf;
    }
     
    // setting pdf
    public void setPdf(String pdf){
        this._pdf = pdf;
    }
    
    public String getTxt(){
        return this._txt;
    }
     
    // setting txt
    public void setTxt(String txt){
        this._txt = txt;
    }
    
    // getting idan
    public String getIdan(){
        return this._idan;
    }
     
    // setting idan
    public void setIdan(String idan){
        this._idan = idan;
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
    
}
