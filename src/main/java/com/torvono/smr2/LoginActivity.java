package com.torvono.smr2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginActivity extends Activity {
	EditText editUsuario;
	EditText editContra;
	ArrayList<HashMap<String, String>> respuestaParser;
	private ProgressDialog dialog;
	
	//Variable para el activity
	public Activity activity = null;
	//Variables para el servidor
	String servidor = "";
	String ip = "";
	//Variable para obtener si el servidor tiene guardado el log
	int recordar = 0;
	//En esta variable se guarda el URL de la consulta	
	String URL = "";
	
	//Constantes para el parser
	static final String KEY_LOGIN = "login";
	static final String KEY_RESPUESTA = "response";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		activity = this;
		
		//Declaracion de variables para los elementos visuales
		TextView titulo = (TextView)findViewById(R.id.tituloServidor);
		
		//Obtener el bundle para los datos del servidor enviado desde servidores.java
		Bundle bundle = getIntent().getExtras();
		servidor = bundle.getString("nombre");
		ip = bundle.getString("url");
		//Establecer el titulo en el nombre del servidor
		titulo.setText(servidor);
		
		//Obtener los datos guardados en el telefono
		SharedPreferences preferencias = this.getApplicationContext().getSharedPreferences(servidor, Context.MODE_PRIVATE);
		recordar = preferencias.getInt("activo", 0);
		
		//Establecer los valores en editUsuario y editContra
		editUsuario = (EditText)findViewById(R.id.editUsuario);
		editUsuario.setText(preferencias.getString("usuario", null));
		editContra = (EditText)findViewById(R.id.editContra);
		editContra.setText(preferencias.getString("contra", null));		
		
		//Declaracion del CheckBox		
        final CheckBox check = (CheckBox) findViewById(R.id.checkContra);
        if(recordar == 1){
        	check.setChecked(true);
        }else{
        	check.setChecked(false);
        }
        
        //Declaracion del boton para regresar al activity de servidores
        Button atras = (Button)findViewById(R.id.botonAtras);
        //Actividad del boton para regresar al activity de servidores
        atras.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);
            	finish();
			}
		});
        //Declaracion del boton para ingresar al sistema
        Button entrar = (Button)findViewById(R.id.botonEntrar);
        //Actividad del boton para ingresar al sistema
        entrar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//Abre las preferencias del servidor
				SharedPreferences preferencias = getApplicationContext().getSharedPreferences(servidor, Context.MODE_PRIVATE);
            	SharedPreferences.Editor editorPreferencias = preferencias.edit();
            	
            	//Actualizar las preferencias
				if(check.isChecked()){
					editorPreferencias.putString("usuario", editUsuario.getText().toString());
					editorPreferencias.putString("contra", editContra.getText().toString());
					recordar = 1;
				}else{
					recordar = 0;
					editorPreferencias.putString("usuario", "");
					editorPreferencias.putString("contra", "");											
				}
				editorPreferencias.putInt("activo", recordar);
				editorPreferencias.commit();
								
				dialog = ProgressDialog.show(activity, "Login...", "Comprobando datos...", true);
				//Se crea el URL para la consulta
 	            URL = ip + "?method=login&user=" +
	                    Uri.encode(editUsuario.getText().toString())+ "&pass=" +
	                    Uri.encode(editContra.getText().toString());
	             Log.i("servidor", ip);

	             //Se llama a la tarea asincrona
	             new ParserLogin().execute("");
			}
		});
        
        //Actividades para iniciar sesion
        editUsuario.setFocusableInTouchMode(true);
        editUsuario.requestFocus();
        //Para desactivar las correcciones automaticas
        editUsuario.setInputType(InputType.TYPE_CLASS_TEXT); 
        //Captura el input method desde el sistema
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        //Muestra el teclado
        imm.showSoftInput(editUsuario, InputMethodManager.SHOW_FORCED);

        editContra.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editContra.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        imm.showSoftInput(editContra, InputMethodManager.SHOW_FORCED);
        
        //Actividad del boton siguiente/listo en editUsuario
        editUsuario.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//Hace foco en caja de texto editContra
				editContra.setFocusableInTouchMode(true);
				editContra.requestFocus();
				editContra.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		        editContra.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				return false;
			}
		});
        //Actividad del boton siguiente/listo en editContra
        editContra.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//Abre las preferencias del servidor
				SharedPreferences preferencias = getApplicationContext().getSharedPreferences(servidor, Context.MODE_PRIVATE);
            	SharedPreferences.Editor editorPreferencias = preferencias.edit();
            	
            	//Actualizar las preferencias
				if(check.isChecked()){
					editorPreferencias.putString("usuario", editUsuario.getText().toString());
					editorPreferencias.putString("contra", editContra.getText().toString());
					recordar = 1;
				}else{
					recordar = 0;
					editorPreferencias.putString("usuario", "");
					editorPreferencias.putString("contra", "");											
				}
				editorPreferencias.putInt("activo", recordar);
				editorPreferencias.commit();
								
				dialog = ProgressDialog.show(activity, "Login...", "Comprobando datos...", true);
				//Se crea el URL para la consulta
 	            URL = ip + "?method=login&user=" +
	                    Uri.encode(editUsuario.getText().toString())+ "&pass=" +
	                    Uri.encode(editContra.getText().toString());
	             Log.i("servidor", ip);
	             new ParserLogin().execute("");
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}
	
	/*************************************************************
	
	Tarea asincrona
	
	*************************************************************/
	public class ParserLogin extends AsyncTask<String, Float, ArrayList<HashMap<String, String>>> {
		
		
		@Override
        protected void onPreExecute() {
            
			dialog.setProgress(0);
            dialog.setMax(100);
            dialog.show();
        }
        @Override
        protected void onProgressUpdate(Float... valores) {
            int p = Math.round(100*valores[0]);
            dialog.setProgress(p);
        }
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> respuestaParser) {
            Log.i("Rev","5");
        	dialog.dismiss();
        	Log.i("Rev","6");
        	
        	
        	if( respuestaParser.size() != 0 ){
         	HashMap<String, String> respuesta = respuestaParser.get(0);
         	Log.i("Respuesta login: ", respuesta.get(KEY_RESPUESTA));
         	if(respuesta.get(KEY_RESPUESTA).equalsIgnoreCase("1")){
         		 Bundle bundle = new Bundle();
        		 bundle.putString("url", ip);
        		 bundle.putString("nombre", servidor);
        		 bundle.putString("usuario", editUsuario.getText().toString()); 
        		 bundle.putString("contra", editContra.getText().toString());
        		 Intent i = new Intent(activity, MenuActivity.class);
         		 i.putExtras(bundle);
                 startActivity(i);
         		overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                 finish();
         	}else{
         		Toast.makeText(activity,"Nombre de usuario y/o contraseña no válidos", Toast.LENGTH_LONG).show();
         	}        	
         	}else{
         		Toast.makeText(activity,"Error en la respuesta, intente más tarde", Toast.LENGTH_LONG).show();
         	}
        }
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... valores) {
			
			
			respuestaParser = new ArrayList<HashMap<String, String>>();
			
			if(isNetworkAvailable()){
			
			//Crea el objeto del parser
	   		XMLParser parser = new XMLParser();
	   		//Lee el URL y lo obtiene como un String
	   		String xml = parser.getXmlFromUrl(URL);
	   		Log.i("Rev","1");
	   		//Crea un objeto XML con la respuesta del servidor
	   		Document doc = parser.getDomElement(xml);
	   		Log.i("Rev","2");
	   		//Si regresa vacio muestra un mensaje en el log
	   		if(doc == null){
	   			Log.i("Rev","3");
	   		}else{
	   			Log.i("Rev","4");
	   		NodeList nl = doc.getElementsByTagName(KEY_LOGIN);
			// Se hace un ciclo para obtener los valores y agregarlos al ArrayList
			for (int i = 0; i < nl.getLength(); i++) {
				// Creando un nuevo HashMap
				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);

				// Se agregan los valores a cada Key
				map.put(KEY_RESPUESTA, parser.getValue(e, KEY_RESPUESTA));

				// Y finalmente se agrega al listado
				respuestaParser.add(map);
			}
			}
			}else{
				//El Toast se muestra en el hilo de la interfaz
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity,"No hay internet, intente más tarde", Toast.LENGTH_LONG).show();
					}
				});
			}
			return respuestaParser;
		}
		
		private boolean isNetworkAvailable() {
		    ConnectivityManager connectivityManager 
		          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    return activeNetworkInfo != null;
		}
	}

}
