/*
 * Fills list_row_est rows from a list of string maps, one map per row, reading each map by fixed
 * keys such as "opNombre", "numeroID", "cmID" and "estudioNombre". The name line joins three map
 * values in upper case, and the ID and birth date get "ID: " and "DOB: " prefixes. The three extra
 * constructor strings are only stored.
 */
package com.torvono.smr2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

	 
    String titulo, descripcion, thumb;
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static and shared by all instances; each constructor resets it from its own activity.
     */
    private static LayoutInflater inflater=null;
    
    
    public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d, String tit, String desc, String th) {
        
    	activity = a;
        data=d;
        titulo = tit;
        descripcion = desc;
        thumb = th;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position instead of the map; getItemId returns the position too.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
   
    

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_row_est, null);

        TextView nombre = (TextView)vi.findViewById(R.id.nombre);
        TextView an = (TextView)vi.findViewById(R.id.an);
        TextView modalidad = (TextView)vi.findViewById(R.id.modalidad);
        TextView periodo = (TextView)vi.findViewById(R.id.periodo);
        TextView id = (TextView)vi.findViewById(R.id.id);
        TextView fecha = (TextView)vi.findViewById(R.id.fecha);
        TextView estudioT = (TextView)vi.findViewById(R.id.estudio);
        
        HashMap<String, String> est = data.get(position);
        
        // Setting all values in listview
        nombre.setText(est.get("opNombre").toUpperCase()+" "+est.get("opApellido1").toUpperCase()+" "+est.get("opApellido2").toUpperCase());
        an.setText(est.get("numeroID"));
        modalidad.setText(est.get("cmID"));
        periodo.setText(est.get("fi"));
        id.setText("ID: "+est.get("opID"));
        fecha.setText("DOB: "+est.get("opFDN"));
        estudioT.setText(est.get("estudioNombre"));
        
        return vi;
    }
	
}
