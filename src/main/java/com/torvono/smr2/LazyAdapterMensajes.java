/*
 * Shows a list of NotasDatos in list_row_serie rows, putting each note's date and text into two
 * TextViews. The list is held by reference, so getCount tracks its current size; the title,
 * description and thumb strings are stored but not read here.
 */
package com.torvono.smr2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvono.BaseDatos.NotasDatos;

import java.util.List;

public class LazyAdapterMensajes extends BaseAdapter {

	 
    String titulo, descripcion, thumb;
    private Activity activity;
    private List<NotasDatos> data;
    private static LayoutInflater inflater=null;
    
    
    public LazyAdapterMensajes(Activity a, List<NotasDatos> d, String tit, String desc, String th) {
        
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
        
        // A recycled row keeps its layout, and both texts are set again below, so no old content
        // remains.
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_row_serie, null);

        // The layout ids series and imagenes are reused here for the date and the note text.
        TextView fecha = (TextView)vi.findViewById(R.id.series);
        TextView texto = (TextView)vi.findViewById(R.id.imagenes);
        
        NotasDatos nota = data.get(position);
        
        // Setting all values in listview
        fecha.setText(nota.getFecha());
        texto.setText(nota.getNota());
        
        return vi;
    }
	
}
