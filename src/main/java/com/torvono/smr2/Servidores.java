/*
 * Lists the stored servers and opens the login screen for the one tapped. leerServidores loads the
 * servers from DatabaseHandler into an AdapterServer. It runs in onCreate and again in onResume,
 * so the list is rebuilt whenever the screen returns to the front. A tap passes the row's url and
 * name to LoginActivity under the extras "url" and "nombre". The handler held in db is closed in
 * onDestroy.
 */
package com.torvono.smr2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.ServidoresDatos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Servidores extends Activity {
	AdapterServer adapter;
	DatabaseHandler db;
	ArrayList<HashMap<String, String>> servidoresList;
	public ListView list;
	Activity activity = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_servidores);
		activity = this;
		//Variables de los controles de la interfaz
		list = (ListView) findViewById(R.id.list);
		Button agregar = (Button)findViewById(R.id.botonAgregar);
		
		//Actividades de los botones de la interfaz
		agregar.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent i = new Intent(activity, AgregarServidoresActivity.class);
                startActivity(i);
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			}
		});
		leerServidores();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_servidores, menu);
		return true;
	}
	
	public void leerServidores(){
		db = new DatabaseHandler(activity);
		// The list is final so the click listener can read it by position; the adapter shows this
		// same list, so a position maps to the row that was tapped.
		final List<ServidoresDatos> resultados = db.getAllServidores();
        adapter = new AdapterServer(activity, resultados);
        list.setAdapter(adapter);
        //Actividad al seleccionar un item del ListView
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ServidoresDatos res = resultados.get(position);
					Bundle bundle = new Bundle();
					bundle.putString("url", res.getUrl()); 
					bundle.putString("nombre", res.getServidor());
					// LoginActivity uses "nombre" as the name of its per-server preferences and
					// "url" as the base of the login query.
					Intent i = new Intent(activity,LoginActivity.class);
	        		i.putExtras(bundle);
	                startActivity(i);
				}
			});
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here lets a server added in AgregarServidoresActivity show up on return.
        leerServidores();
    }
	
	@Override
    protected void onDestroy(){
 
        super.onDestroy();
        if(db != null)
        {  
            db.close();
        }
    }
}
