/*
 * Screen for changing or deleting one stored server, filled from the "id", "servidor" and "url"
 * extras of the starting Intent. Accept, or Enter in the address field, updates the row with the
 * text shown. The delete button removes the row, and cancel just closes the screen. The id from
 * the extras is kept in idServidor and passed with both the update and the delete. Empty fields
 * block the update with a toast, and each database action opens a handler into db, which onDestroy
 * closes.
 */
package com.torvono.smr2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.ServidoresDatos;

public class EditarServidoresActivity extends Activity {

	DatabaseHandler db;
	
	Activity activity = null;
	TextView servidor = null;
	TextView ip = null;
	
	String idServidor = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_editar_servidores);
		activity = this;
		
		
		// The Intent must carry extras; without them b is null and the getString calls below throw
		// NullPointerException.
		Bundle b = this.getIntent().getExtras();
		
		
		servidor = (TextView)findViewById(R.id.editServidor);
		servidor.setText(b.getString("servidor"));
		ip = (TextView)findViewById(R.id.editIp);
		ip.setText(b.getString("url"));
		
		// Kept for the update and the delete, which both build their ServidoresDatos from it.
		idServidor = b.getString("id");
		 
		 // The soft keyboard is forced up for the name field at start.
		 servidor.setInputType(InputType.TYPE_CLASS_TEXT);  		    
		    InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    mgr.showSoftInput(servidor, InputMethodManager.SHOW_FORCED);
		
		
		Button cancelar = (Button)findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			}
		});
		
		Button agregar = (Button)findViewById(R.id.botonAceptar);
		agregar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(servidor.getText().toString().equalsIgnoreCase("") || ip.getText().toString().equalsIgnoreCase("")){
					Toast.makeText(activity, "Los campos no pueden quedar vacios",Toast.LENGTH_SHORT).show();
				}else{
					
					editarServidor();
					
				}
			}
		});
		
		ImageButton eliminar = (ImageButton)findViewById(R.id.botonEliminar);
		// Delete runs at once, with no confirmation and no empty-field check.
		eliminar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				eliminarServidor();
			}
		});
		
		servidor.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			       // Enter in the name field arrives as IME_NULL and moves focus and the keyboard
			       // to the address field; returning true consumes it.
			       if (actionId == EditorInfo.IME_NULL) {
			    	   // Move focus to the IP field
			    	   ip.setFocusableInTouchMode(true);
						ip.requestFocus();
						ip.setInputType(InputType.TYPE_CLASS_TEXT);  		    
					    InputMethodManager mgr = (InputMethodManager)EditarServidoresActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					    mgr.showSoftInput(ip, InputMethodManager.SHOW_FORCED);
			           
			           handled = true;    	   
			       }
			     return handled; 
			}
		});
		
	
		ip.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL) {
					// Clearing the input type first stops further keyboard entry in the address
					// field, even if the check below then fails.
					ip.setInputType(InputType.TYPE_NULL);
					if(servidor.getText().toString().equalsIgnoreCase("") || ip.getText().toString().equalsIgnoreCase("")){
						Toast.makeText(activity, "Los campos no pueden quedar vacios",Toast.LENGTH_SHORT).show();
					}else{
						
						editarServidor();
					}
				}
				
				// false is returned in every case, leaving the event unconsumed.
				return false;
			}
		});
		
	}

	 
	
	public void editarServidor(){
		
		db = new DatabaseHandler(activity);
		// Name and address are read at save time, so any edits made since the screen opened are
		// what gets stored with idServidor.
		db.updateServidor(new ServidoresDatos(idServidor,servidor.getText().toString(), ip.getText().toString()));
		
		Toast.makeText(activity, "Se ha editado el servidor",Toast.LENGTH_SHORT).show();
		finish();
		
	}
	
	
	public void eliminarServidor(){
		
		db = new DatabaseHandler(activity);
		// Follows the same steps as editarServidor: open a handler into db, act, show a toast,
		// then finish without the fade transition that cancel uses.
		db.deleteServidor(new ServidoresDatos(idServidor,servidor.getText().toString(), ip.getText().toString()));
		
		Toast.makeText(activity, "Se ha eliminado el servidor",Toast.LENGTH_SHORT).show();
		finish();
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_editar_servidores, menu);
		return true;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (db != null) {
		  db.close();
		}
		
	}
	
	
}
