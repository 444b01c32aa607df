/*
 * Binds a list of ServidoresDatos rows to list_row views, showing each server's name and URL. Each
 * row's image button opens EditarServidoresActivity for that server. The row's id, name and URL
 * travel to the edit screen as Bundle extras under the keys "id", "servidor" and "url", which
 * EditarServidoresActivity reads back by the same keys. The list is held by reference, so the row
 * count follows the list passed in.
 */
package com.torvono.smr2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.ServidoresDatos;

import java.util.List;

public class AdapterServer extends BaseAdapter {

	 
	DatabaseHandler db;
    private Activity activity;
    private List<ServidoresDatos> data;
    /**
     * Static, so every instance shares it; each constructor call replaces it with the inflater of
     * its own activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    
    
    public AdapterServer(Activity a, List<ServidoresDatos> d) {
        
    	activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the ServidoresDatos at that index.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
   
    /**
     * Set on each edit-button tap to the tapped row, so it holds the last server chosen until the
     * next tap.
     */
    public ServidoresDatos servidorSeleccionado;
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        // A recycled row is reused as it is; its text and button listener are set again below
        // either way.
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_row, null);

        TextView servidor = (TextView)vi.findViewById(R.id.servidor);
        TextView url = (TextView)vi.findViewById(R.id.url);
        servidor.setFocusable(false);
        url.setFocusable(false);
        
        ServidoresDatos servidorFila = data.get(position);
        
        // Setting all values in listview
        servidor.setText(servidorFila.getServidor());
        url.setText(servidorFila.getUrl());
        ImageButton ib = (ImageButton)vi.findViewById(R.id.imageButton1);
        ib.setFocusable(false);
        ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				servidorSeleccionado = data.get(position);
				
				// Open the edit screen for the selected server
				Intent intent = new Intent(activity, EditarServidoresActivity.class);
				Bundle b = new Bundle();
				b.putString("id", servidorSeleccionado.getId());
				b.putString("servidor", servidorSeleccionado.getServidor());
				b.putString("url", servidorSeleccionado.getUrl());
				intent.putExtras(b);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			}
		});
        
        return vi;
    }
	
}
