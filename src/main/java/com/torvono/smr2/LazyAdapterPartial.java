/*
 * Shows EstudiosDatos records in list_row_est_partial rows, each with a name line, an id, a birth
 * date and the study name. It fills a shorter row than LazyAdapter and reads typed getters instead
 * of map keys.
 */
package com.torvono.smr2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvono.BaseDatos.EstudiosDatos;

import java.util.List;

public class LazyAdapterPartial extends BaseAdapter {

	 
    String titulo, descripcion, thumb;
    private Activity activity;
    private List<EstudiosDatos> data;
    private static LayoutInflater inflater=null;
    
    
    public LazyAdapterPartial(Activity a, List<EstudiosDatos> d, String tit, String desc, String th) {
        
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
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
   
    

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_row_est_partial, null);

        // Only four fields are shown, and the periodo view holds the birth date here.
        TextView nombre = (TextView)vi.findViewById(R.id.nombre);
        TextView an = (TextView)vi.findViewById(R.id.an);
        TextView fecha = (TextView)vi.findViewById(R.id.periodo);
        TextView estudioT = (TextView)vi.findViewById(R.id.estudio);
        
        EstudiosDatos est = data.get(position);
        
        // Setting all values in listview
        nombre.setText(est.getPaciente().toUpperCase()+" "+est.getApaterno().toUpperCase()+" "+est.getAmaterno().toUpperCase());
        an.setText(est.getIdan());
        // The date is shown as returned, after a "DOB: " prefix.
        fecha.setText("DOB: "+est.getFechae());
        estudioT.setText(est.getNombreestudio());
        
        return vi;
    }
	
}
