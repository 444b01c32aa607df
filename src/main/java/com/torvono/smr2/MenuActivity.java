/*
 * Runs a study search screen. It reads a server address and credentials from the launching intent,
 * loads the server's modalities into a segmented button bar, and lets the user search studies by
 * patient name, patient id, study id, period and modality. Every request shares the URL and dialog
 * fields: a caller builds URL, shows a progress dialog, then starts one of three AsyncTask
 * parsers, which fetch and parse XML off the main thread and update the lists on it. Picking a
 * study fetches its series into a dialog, and picking a series or the play button saves the study
 * to a local history database before starting the image viewer with the study's fields as extras.
 * The history list is rebuilt from the database at start and after each save, and tapping an entry
 * reruns the search for that study id.
 */
package com.torvono.smr2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.joelapenna.foursquared.widget.SegmentedButton;
import com.nostra13.universalimageloader.utils.L;
import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.EstudiosDatos;
import com.torvono.smr2.Cuadritos.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MenuActivity extends Activity {

	/**
	 * Tag names read from the server XML; the same strings are used as keys in the parsed rows and
	 * as extra keys for the viewer intent. KEY_ID and KEY_IDSERIE are both "id", so study rows and
	 * series rows read the same tag.
	 */
	static final String KEY_ID = "id";
	static final String KEY_IDSERIE = "id";
	static final String KEY_NUMEROID = "numeroID";
	static final String KEY_FI = "fi";
	static final String KEY_OESTATUS = "oeStatus";
	static final String KEY_OPFDN = "opFDN";
	static final String KEY_ESTUDIONOMBRE = "estudioNombre";
	static final String KEY_CMID = "cmID";
	static final String KEY_CMMODALIDAD = "cmModalidad";
	static final String KEY_OPID = "opID";
	static final String KEY_OPNOMBRE = "opNombre";
	static final String KEY_OPAPELLIDO1 = "opApellido1";
	static final String KEY_OPAPELLIDO2 = "opApellido2";
	static final String KEY_NAMEPDF = "namePDF";
	static final String KEY_DICTADOTXT = "dictadoTXT";
	static final String KEY_RUTAPDF = "rutaPDF";
	static final String KEY_ESTUDIO = "estudio";
	static final String KEY_MODALIDAD = "modalidad";
	static final String KEY_SERIE = "serie";
	static final String KEY_OENUMEROSERIE = "oeNumeroSerie";
	static final String KEY_OEIMAGENES = "oeImagenes";
	/**
	 * Static id of the study whose series were requested last; set on a result click and sent to
	 * the viewer as idEstudioParticular.
	 */
	static String idEstudioParticular = "";
	
	/**
	 * Base address from the launching intent; each request URL is this value followed by a query
	 * string.
	 */
	String servidor = "";
	String usuario;
	String contra;
	/**
	 * Image counts per series as text, with "Todas las series" first, so index 0 stands for every
	 * series and index n for series n; a study with three series gives four entries.
	 */
	List<String> arregloSeriesImagenes;
	/**
	 * Shared by every request: callers must assign it before starting a task, because each task's
	 * onPreExecute and onPostExecute use it.
	 */
	private ProgressDialog dialog;
	
	ListView list;
	ListView list2;
	ListView listPartial;
	Activity activity = null;
	LazyAdapter adapter;
	LazyAdapterPartial adapterPartial;
	AdapterEstudios adapter2;
	/**
	 * Rows of the latest parse; the tasks assign this field from their background thread and the
	 * sort buttons reassign it.
	 */
	ArrayList<HashMap<String, String>> respuestaParser;
	/**
	 * Rows of the last search that returned any; null until then, which the sort buttons check
	 * before sorting.
	 */
	ArrayList<HashMap<String, String>> respuestaParserOriginal;

	/**
	 * The list that estudioSeleccionado indexes when the viewer is launched; it points at the same
	 * list object as the shown results, so indices match.
	 */
	ArrayList<HashMap<String, String>> respuestaEnviar;
	ArrayList<HashMap<String, String>> respuestaSeries;
	HashMap<String, String> respuestaM;
	HashMap<String, String> respuestaS;
	/**
	 * Modality code sent as mod; empty means no filter, matching the "Any" button.
	 */
	String modalidad = "";
	/**
	 * Request address read by whichever task runs next; each caller overwrites it just before
	 * execute().
	 */
	String URL = "";
	/**
	 * Position of the clicked search result, used to pull its row from respuestaEnviar.
	 */
	int estudioSeleccionado = 0;
	EditText txtPaciente;
	EditText txtIdPaciente;
	EditText txtIdEstudio;
	/**
	 * Period codes sent as fi1 and fi2; the period bar gives both the same code, or empty for any
	 * period.
	 */
	String fechaInicial;
	String fechaFinal;
	/**
	 * Array copy of arregloSeriesImagenes passed to the viewer as cantidadImagenes.
	 */
	String[] imagenesCantidad = null;
	/**
	 * Replaced by a new handler at each history read or save; onDestroy closes the one held here.
	 */
	DatabaseHandler db;


	/**
	 * Builds the screen, chains the three text fields, reads server and credentials, starts the
	 * modality request, and wires the filter, search, sort and history controls. The intent must
	 * carry url, usuario and contra extras. Listeners that build URLs read servidor only when they
	 * fire, so it being assigned after they are registered still works.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu);
		activity = this;

		// Find the ListView resource.
		list = (ListView) findViewById(R.id.list);
		listPartial = (ListView) findViewById(R.id.listPartial);
		
		txtPaciente = (EditText) findViewById(R.id.editPaciente);
		txtIdPaciente = (EditText) findViewById(R.id.editIDPaciente);
		txtIdEstudio = (EditText) findViewById(R.id.editIDEstudio);
		
		txtPaciente.setInputType(InputType.TYPE_CLASS_TEXT);
	    InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.showSoftInput(txtPaciente, InputMethodManager.SHOW_FORCED);
		
	    txtIdPaciente.setInputType(InputType.TYPE_CLASS_TEXT);
		mgr.showSoftInput(txtIdPaciente, InputMethodManager.SHOW_FORCED);
		
		// The keyboard action in the name field moves focus to the patient id field; returning
		// false keeps the default action handling.
		txtPaciente.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	txtIdPaciente.setFocusableInTouchMode(true);
		    	txtIdPaciente.requestFocus();
		    	txtIdPaciente.setInputType(InputType.TYPE_CLASS_TEXT);
		        return false;
		    }
		});

		txtIdEstudio.setInputType(InputType.TYPE_CLASS_TEXT);
	    mgr.showSoftInput(txtIdEstudio, InputMethodManager.SHOW_FORCED);
		// Same chaining from patient id to study id.
		txtIdPaciente.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	txtIdEstudio.setFocusableInTouchMode(true);
		    	txtIdEstudio.requestFocus();
		    	txtIdEstudio.setInputType(InputType.TYPE_CLASS_TEXT);
		        return false;
		    }
		});

		// The action key in the study id field runs the search directly, ordered by opNombre; the
		// dialog is created before the task because onPreExecute uses it.
		txtIdEstudio.setOnEditorActionListener(new TextView.OnEditorActionListener(){
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	dialog = ProgressDialog.show(activity, "Consultando...","Obteniendo datos...", true);
				URL = servidor+"?method=traerEstudio&user="+codificar(usuario)+"&pass="+codificar(contra)+"&id="+codificar(txtIdEstudio.getText().toString())+"&fi1="+codificar(fechaInicial)+"&fi2="+codificar(fechaFinal)+"&patenombre="+codificar(txtPaciente.getText().toString())+"&pateid="+codificar(txtIdPaciente.getText().toString())+"&order=opNombre&mod="+codificar(modalidad);
				Log.i("servidor", servidor);
				new ParserBusqueda().execute("");
		        return false;
		    }
		});
		
		// Starts empty so the viewer launch has a list to index before any search.
		respuestaEnviar = new ArrayList<HashMap<String, String>>();

		Bundle bundle = getIntent().getExtras();
		servidor = bundle.getString("url");
		usuario = bundle.getString("usuario");
		contra = bundle.getString("contra");

		fechaInicial = "";
		fechaFinal = "";

		// Assigned before the task below starts, as its onPreExecute requires.
		dialog = ProgressDialog.show(activity, "Consultando...",
				"Obteniendo datos...", true);
		// Modality request; ParserModalidad turns its answer into the modality buttons.
		URL = servidor + "?method=traerModalidad&user=" + codificar(usuario) + "&pass="
				+ codificar(contra) + "&cmModalidad&cmID=";
		Log.i("servidor", servidor);

		new ParserModalidad().execute("");

		final SegmentedButton botonesModalidad = (SegmentedButton) findViewById(R.id.segmented);
		// Left empty with a no-op listener until ParserModalidad adds one button per modality.
		botonesModalidad.clearButtons();
		botonesModalidad.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
			public void onClick(int index) {
			
			};

		});

		//Insertar periodo de tiempo
		final SegmentedButton botonesPeriodo = (SegmentedButton) findViewById(R.id.segmented2);
		botonesPeriodo.clearButtons();
		// Index to code mapping below: 0 Any gives empty, 1 "1d", 2 "3d", 3 "1w", 4 "1m", 5 "6m";
		// pressing "1w" sends fi1=1w&fi2=1w on the next search.
		botonesPeriodo.addButtons("Any", "1d", "3d", "1w", "1m", "6m");
		botonesPeriodo.setPushedButtonIndex(0);
		botonesPeriodo.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
			@Override
			public void onClick(int index) {
				
				switch (index) {
				case 0:
					// ALL
					fechaInicial = "";
					fechaFinal = "";
					break;
				case 1:
					// 1 DIA
					fechaInicial = "1d";
					fechaFinal = "1d";
					break;
				case 2:
					// 3 DIAS
					fechaInicial = "3d";
					fechaFinal = "3d";
					break;
				case 3:
					// 1 SEMANA
					fechaInicial = "1w";
					fechaFinal = "1w";
					break;
				case 4:
					// 1 MES
					fechaInicial = "1m";
					fechaFinal = "1m";
					break;
				case 5:
					// 6 MESES
					fechaInicial = "6m";
					fechaFinal = "6m";
					break;

				}
			}

		});
		
		// Limpiar campos
		ImageButton btnLimpiar = (ImageButton) findViewById(R.id.botonLimpiar);

		// Clears inputs, results and filters; modalidad goes back to empty to match the Any button
		// at index 0. The history list is not touched.
		btnLimpiar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				txtPaciente.setText("");
				txtIdPaciente.setText("");
				txtIdEstudio.setText("");
				
				list.setAdapter(null);
				botonesModalidad.setPushedButtonIndex(0);
				botonesPeriodo.setPushedButtonIndex(0);

				fechaInicial = "";
				fechaFinal = "";
				modalidad = "";


				
			}
		});

		ImageButton btnBuscar = (ImageButton) findViewById(R.id.botonBuscar);

		btnBuscar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Search with current fields and filters; each value passes through codificar, so
				// "a b&c" is sent as "a+b%26c". order is sent empty here.
				URL = servidor + "?method=traerEstudio&user=" + codificar(usuario)
						+ "&pass=" + codificar(contra) + "&id="
						+ codificar(txtIdEstudio.getText().toString()) + "&fi1="
						+ codificar(fechaInicial) + "&fi2=" + codificar(fechaFinal) + "&patenombre="
						+ codificar(txtPaciente.getText().toString()) + "&pateid="
						+ codificar(txtIdPaciente.getText().toString()) + "&order=" + "&mod="
						+ codificar(modalidad);

				dialog = ProgressDialog.show(activity, "Consultando...",
						"Obteniendo datos...", true);

				Log.i("servidor", servidor);

				new ParserBusqueda().execute("");

			}
		});

		Button btnServidores = (Button) findViewById(R.id.btnServidores);
		btnServidores.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Closes this screen to return to the previous one; the transition is set both
				// before and after finish().
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);
				finish();
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);

			}
		});

		// The four sort buttons below share one pattern: they do nothing until a search has
		// returned rows, then sort the saved results in place by one key and rebind the list.
		Button btnPaciente = (Button) findViewById(R.id.botonPacientes);
		btnPaciente.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// respuestaParserOriginal is null until a search returns rows; size() then throws
				// and the handler returns.
				try {
					respuestaParserOriginal.size();
				} catch (Exception e) {
					return;
				}
				
				if (respuestaParserOriginal.size() != 0) {
					// respuestaParser, respuestaParserOriginal and respuestaEnviar end up as one
					// list, so sorting also reorders the rows the result click listener reads,
					// keeping clicked positions aligned with the shown order.
					respuestaParser = respuestaParserOriginal;
					Collections.sort(respuestaParser, new MapComparator(KEY_OPNOMBRE));
					respuestaEnviar = respuestaParser;

					Log.i("Respuesta busqueda: ", "" + respuestaParser.size());
					// Pass results to LazyAdapter Class
					adapter = new LazyAdapter(activity, respuestaParser, "a",
							"b", "c");

					// Binds the Adapter to the ListView
					list.setAdapter(adapter);


				}
				
				
			
			}
		});
		
		
		Button btnAN = (Button) findViewById(R.id.botonAN);
		btnAN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				try {
					respuestaParserOriginal.size();
				} catch (Exception e) {
					return;
				}
				
				if (respuestaParserOriginal.size() != 0) {
					
					
					respuestaParser = respuestaParserOriginal;
					// Sorts by numeroID text, so "10" comes before "9".
					Collections.sort(respuestaParser, new MapComparator(KEY_NUMEROID));
					respuestaEnviar = respuestaParser;

									Log.i("Respuesta busqueda: ", ""+respuestaParser.size());
						adapter=new LazyAdapter(activity, respuestaParser, "a", "b", "c");

						// Binds the Adapter to the ListView
						list.setAdapter(adapter);


									
					
						
				
				
				}
			}
		});
		
		Button btnModalidad = (Button) findViewById(R.id.botonModalidad);
		btnModalidad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				try {
					respuestaParserOriginal.size();
				} catch (Exception e) {
					return;
				}
				
				if (respuestaParserOriginal.size() != 0) {
					
					
					respuestaParser = respuestaParserOriginal;
					// Groups rows by modality id text.
					Collections.sort(respuestaParser, new MapComparator(KEY_CMID));
					respuestaEnviar = respuestaParser;

									Log.i("Respuesta busqueda: ", ""+respuestaParser.size());
						adapter=new LazyAdapter(activity, respuestaParser, "a", "b", "c");

						// Binds the Adapter to the ListView
						list.setAdapter(adapter);
					
						
				
				
				}
			}
		});
		
		Button btnPeriodo = (Button) findViewById(R.id.botonPeriodo);
		btnPeriodo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				try {
					respuestaParserOriginal.size();
				} catch (Exception e) {
					return;
				}
				
				if (respuestaParserOriginal.size() != 0) {
					
					respuestaParser = respuestaParserOriginal;
					// Ascending sort on fi then reverse, so the greatest fi string comes first.
					Collections.sort(respuestaParser, new MapComparator(KEY_FI));
					Collections.reverse(respuestaParser);
					respuestaEnviar = respuestaParser;

									Log.i("Respuesta busqueda: ", ""+respuestaParser.size());
						adapter=new LazyAdapter(activity, respuestaParser, "a", "b", "c");

						// Binds the Adapter to the ListView
						list.setAdapter(adapter);
					
				
				}
			}
		});
		
        // Copies a bundled asset to /mnt/sdcard once; if the file already exists nothing is
        // copied.
        File testImageOnSdCard = new File("/mnt/sdcard", TEST_FILE_NAME);
        if (!testImageOnSdCard.exists()) {
            copyTestImageToSdCard(testImageOnSdCard);
        }
        
        // Fills the history list for this server and user at startup.
        rellenarHistorial();
	}

	/**
	 * Copies the asset named TEST_FILE_NAME to the given file on a new thread so the main thread
	 * does not wait. Data moves in 8192-byte chunks until read returns -1, and the finally block
	 * flushes and closes both streams even if a write fails. If the output file cannot be opened,
	 * the input stream is closed before the error is rethrown; every IOException ends in a warning
	 * log.
	 */
	private void copyTestImageToSdCard(final File testImageOnSdCard) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream is = getAssets().open(TEST_FILE_NAME);
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(testImageOnSdCard);
					} catch (IOException e) {
						is.close();
						throw e;
					}

					byte[] buffer = new byte[8192];
					int read;
					try {
						while ((read = is.read(buffer)) != -1) {
							fos.write(buffer, 0, read);
						}
					} finally {
						fos.flush();
						fos.close();
						is.close();
					}
				} catch (IOException e) {
					L.w("Can't copy test image onto SD card");
				}
			}
		}).start();
	}
	
	
	/**
	 * Asset name used both to open the asset and as the file name on the SD card.
	 */
	private static final String TEST_FILE_NAME = "Universal Image Loader @#&=+-_.,!()~'%20.png";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return true;
	}

	/**
	 * Percent-encodes a value for a query string using UTF-8. String.valueOf turns null into
	 * "null", so a missing value is sent as that text; UTF-8 is always supported, so the
	 * IllegalStateException path is not reached in practice.
	 */
	private static String codificar(String valor) {
		try {
			return URLEncoder.encode(String.valueOf(valor), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Orders rows by the string under one key using String.compareTo, which compares character
	 * codes, so "B" sorts before "a" and "10" before "9".
	 */
	class MapComparator implements Comparator<Map<String, String>>
	{
	   	private final String key;

    	public MapComparator(String key)
    	{
        	this.key = key;
    	}

    	public int compare(Map<String, String> first,
                       Map<String, String> second)
    	{
        	String firstValue = first.get(key);
        	String secondValue = second.get(key);
        	return firstValue.compareTo(secondValue);
    	}
	}
	
	/** Async Task to get and parse the study search XML from the server */
	public class ParserBusqueda extends
	AsyncTask<String, Float, ArrayList<HashMap<String, String>>> {

/**
 * Resets progress to 0 of 100 and shows the dialog the caller already created.
 */
@Override
protected void onPreExecute() {
	// establecemos el progreso a 0 y mostramos el dialogo
	dialog.setProgress(0);
	dialog.setMax(100);
	dialog.show();
}

/**
 * Turns a fraction into a percentage; 0.425 becomes 43 after rounding.
 */
@Override
protected void onProgressUpdate(Float... valores) {
	int p = Math.round(100 * valores[0]);
	dialog.setProgress(p);
}

/**
 * Clears shown results first. null means the XML could not be parsed and gives an error toast; an
 * empty list means no matches, which is also what no network yields, and gives a "no results"
 * toast; otherwise the rows are saved and listed.
 */
@Override
protected void onPostExecute(
		ArrayList<HashMap<String, String>> respuestaParser) {
	
	dialog.dismiss();
	list.setAdapter(null);
	// ESCRIBIR LO QUE DEVUELVE EL SERVIDOR
	if (respuestaParser == null) {
		Toast.makeText(activity,
				"Error en la respuesta, intente m\u00e1s tarde", Toast.LENGTH_LONG).show();
	} else if (respuestaParser.size() != 0) {

		

		Log.i("Respuesta busqueda: ", ""+respuestaParser.size());
		
		//Guarda busqueda actualizada
		respuestaParserOriginal = respuestaParser;
		respuestaEnviar = respuestaParser;

		// Pass results to LazyAdapter Class
		adapter = new LazyAdapter(activity, respuestaParser, "a",
				"b", "c");

		// Binds the Adapter to the ListView
		list.setAdapter(adapter);
		
		// A row click fetches that study's series; the listener reads this task's result list, the
		// same object the sort buttons reorder, so position matches the shown order.
		list.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			HashMap<String, String> estudioParticular = respuestaParser.get(position);
			estudioSeleccionado = position;
			
			dialog = ProgressDialog.show(activity, "Buscando series...","Comprobando datos...", true);
			// nserie is sent empty in the series request.
			URL = servidor + "?method=traerEstudioSeries&user="+codificar(usuario)+"&pass="+codificar(contra)+"&id="+codificar(estudioParticular.get("id"))+"&nserie=";
			idEstudioParticular = estudioParticular.get("id");
			
			Log.i("servidor", servidor);

			new ParserSeries().execute("");

		}
		
		
		}); 

	} else {

		Toast.makeText(activity,
				"No se encontro resultado de b\u00fasqueda", Toast.LENGTH_LONG).show();

	}

}

/**
 * Fetches the XML at URL and turns each estudio element into a map of its child tag values. It
 * assigns the outer respuestaParser field, not a local, and returns that list. A null DOM returns
 * null; with no network an empty list is returned after a toast is posted to the UI thread.
 */
@Override
protected ArrayList<HashMap<String, String>> doInBackground(
		String... params) {
	
	respuestaParser = new ArrayList<HashMap<String, String>>();

	if (isNetworkAvailable() == true) {
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(URL); // getting XML from URL
		Document doc = parser.getDomElement(xml); // getting DOM element
		if (doc == null) {
			return null;
		}

		NodeList nl = doc.getElementsByTagName(KEY_ESTUDIO);
		// looping through all study nodes

		for (int i = 0; i < nl.getLength(); i++) {

			HashMap<String, String> map = new HashMap<String, String>();
			Element e = (Element) nl.item(i);
			// adding each child node to HashMap key => value
			map.put(KEY_NUMEROID, parser.getValue(e, KEY_NUMEROID));
			map.put(KEY_FI, parser.getValue(e, KEY_FI));
			map.put(KEY_OESTATUS, parser.getValue(e,
					KEY_OESTATUS));
			map.put(KEY_ID, parser.getValue(e, KEY_ID));
			map.put(KEY_OPNOMBRE, parser.getValue(e,
					KEY_OPNOMBRE));
			map.put(KEY_OPAPELLIDO1,
					parser.getValue(e, KEY_OPAPELLIDO1));
			map.put(KEY_OPAPELLIDO2,
					parser.getValue(e, KEY_OPAPELLIDO2));
			map.put(KEY_OPFDN, parser.getValue(e, KEY_OPFDN));
			map.put(KEY_OPID, parser.getValue(e, KEY_OPID));
			map.put(KEY_ESTUDIONOMBRE,
					parser.getValue(e, KEY_ESTUDIONOMBRE));
			map.put(KEY_CMMODALIDAD,
					parser.getValue(e, KEY_CMMODALIDAD));
			map.put(KEY_CMID, parser.getValue(e, KEY_CMID));
			map.put(KEY_NAMEPDF, parser.getValue(e, KEY_NAMEPDF));
			map.put(KEY_DICTADOTXT,
					parser.getValue(e, KEY_DICTADOTXT));
			map.put(KEY_RUTAPDF, parser.getValue(e, KEY_RUTAPDF));
			
			// adding HashList to ArrayList
			respuestaParser.add(map);
		}

	} else {
		
		// Toasts must be shown on the UI thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity,
						"No hay internet, intente m\u00e1s tarde", Toast.LENGTH_LONG).show();
			}
		});
		
	}
	return respuestaParser;
}

/** Determines if Internet access is available. */
private boolean isNetworkAvailable() {
	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
 	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
 	if (activeNetworkInfo != null) { // connected to the internet
 		return true;
 	} else {

 		return false;
 	}
}
}
	
	/** Async Task to get and parse the modality XML from the server */
		public class ParserModalidad extends
		AsyncTask<String, Float, ArrayList<HashMap<String, String>>> {

	@Override
	protected void onPreExecute() {
		// establecemos el progreso a 0 y mostramos el dialogo
		dialog.setProgress(0);
		dialog.setMax(100);
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(Float... valores) {
		int p = Math.round(100 * valores[0]);
		dialog.setProgress(p);
	}

	/**
	 * Rebuilds the modality bar: one button per row, labelled with the trimmed cmID, in list
	 * order, so button i maps to row i; row 0 is the "Any" entry with an empty modality. An empty
	 * list, from no network or unparseable XML, gives an error toast instead.
	 */
	@Override
	protected void onPostExecute(
			ArrayList<HashMap<String, String>> respuestaParser) {
		
		dialog.dismiss();

		// ESCRIBIR LO QUE DEVUELVE EL SERVIDOR
		if (respuestaParser.size() != 0) {

			List<String> list = new ArrayList<String>();
			
			//Resetear botones
			final SegmentedButton botonesModalidad = (SegmentedButton) findViewById(R.id.segmented);
			botonesModalidad.clearButtons();
			
			for(int w=0; w<respuestaParser.size(); w++){
				
				respuestaM = respuestaParser.get(w);
				
				Log.i("Respuesta modalidades: ", ""+respuestaM.get(KEY_CMID).trim());
				list.add(respuestaM.get(KEY_CMID).trim());
			}
			String[] botones = new String[list.size()];
			
			botones = list.toArray(botones);
			
			
			botonesModalidad.addButtons(botones);
			botonesModalidad.setPushedButtonIndex(0);
			// A press stores that row's cmModalidad for the next search; index 0 stores empty,
			// meaning no filter.
			botonesModalidad.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
				public void onClick(int index) {
					respuestaM = respuestaParser.get(index);

					modalidad = respuestaM.get(KEY_CMMODALIDAD);
					
				};

			});

		} else {

			Toast.makeText(activity,
					"Error en la respuesta, intente m\u00e1s tarde", Toast.LENGTH_LONG)
					.show();

		}

	}

	/**
	 * Parses modalidad elements into rows of cmModalidad and cmID after a leading "Any" row;
	 * unlike the search task it returns an empty list, not null, when the DOM is null.
	 */
	@Override
	protected ArrayList<HashMap<String, String>> doInBackground(
			String... params) {
		Log.i("Empieza parser", "inicio");

		respuestaParser = new ArrayList<HashMap<String, String>>();

		if (isNetworkAvailable() == true) {
			XMLParser parser = new XMLParser();
			String xml = parser.getXmlFromUrl(URL); // getting XML from URL
			Document doc = parser.getDomElement(xml); // getting DOM element
			if (doc == null) {
				return respuestaParser;
			}

			// Added only after the DOM parsed, so a failed request leaves the list empty and
			// onPostExecute shows the error.
			HashMap<String, String> map1 = new HashMap<String, String>();
			map1.put(KEY_CMMODALIDAD, "");
			map1.put(KEY_CMID, "Any");

			// adding HashList to ArrayList
			respuestaParser.add(map1);

			NodeList nl = doc.getElementsByTagName(KEY_MODALIDAD);
			// looping through all modality nodes
			Log.i("Empieza parser", "Leyendo");

			for (int i = 0; i < nl.getLength(); i++) {

				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);
				// adding each child node to HashMap key => value
				map.put(KEY_CMMODALIDAD,
						parser.getValue(e, KEY_CMMODALIDAD));
				map.put(KEY_CMID, parser.getValue(e, KEY_CMID));

				// adding HashList to ArrayList
				Log.i("Empieza parser", "ciclo");
				respuestaParser.add(map);
			}

		} else {

			// Toasts must be shown on the UI thread
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity,
							"No hay internet, intente m\u00e1s tarde", Toast.LENGTH_LONG).show();
				}
			});
		}
		return respuestaParser;
	}

	/** Determines if Internet access is available. */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetworkInfo != null) { // connected to the internet
			return true;
		} else {

			return false;
		}
	}
}
		
	/** Async Task to get and parse the series XML of a study from the server */
	public class ParserSeries extends
	AsyncTask<String, Float, ArrayList<HashMap<String, String>>> {
	

@Override
protected void onPreExecute() {
// establecemos el progreso a 0 y mostramos el dialogo
dialog.setProgress(0);
dialog.setMax(100);
dialog.show();
}

@Override
protected void onProgressUpdate(Float... valores) {
int p = Math.round(100 * valores[0]);
dialog.setProgress(p);
}

/**
 * Shows the series in a dialog with a play-all button; a null result shows nothing and an empty
 * one shows an error toast. Both click paths build the same viewer intent and save the study to
 * history before launching.
 */
@Override
protected void onPostExecute(
final ArrayList<HashMap<String, String>> respuestaParser) {
	
dialog.dismiss();

// ESCRIBIR LO QUE DEVUELVE EL SERVIDOR
if (respuestaParser != null) {

	if (respuestaParser.size() != 0) {
		
		// Kept apart from the shared progress dialog field so the next request does not replace
		// it.
		final Dialog dialog2 = new Dialog(activity);
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog2.setContentView(R.layout.imagenesestudio);
        dialog2.show();
        
        list2 = (ListView) dialog2.findViewById(R.id.list2);
        ImageButton playerButton = (ImageButton) dialog2.findViewById(R.id.playerButton);
		// Play-all: uses series 0's image count, series id 1 and reproducirtodo "1".
		playerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				dialog2.dismiss();
				
				// Filled by this task's doInBackground, so its length is the series count plus
				// one.
				imagenesCantidad = new String[arregloSeriesImagenes.size()];
				arregloSeriesImagenes.toArray(imagenesCantidad);
				
				// Implicit intent limited by setPackage to this app's own package, so only a
				// component of this app receives it.
				Intent intent = new Intent("applicationB.intent.action.Launch");
				intent.setPackage(getPackageName());

				intent.putExtra("com.nostra13.example.universalimageloader.IMAGES",
						Constants.IMAGES);
				intent.putExtra("servidor", servidor);
				intent.putExtra("idEstudioParticular", idEstudioParticular);
				// oeImagenes must be an integer string, or parseInt throws NumberFormatException.
				intent.putExtra("imagenes", Integer.parseInt(respuestaParser.get(0).get(KEY_OEIMAGENES)));
				intent.putExtra("idSerieParticular", 1);
				intent.putExtra("reproducirtodo", "1");
				
				Bundle bundle = new Bundle();
				bundle.putStringArray("cantidadImagenes", imagenesCantidad);
				intent.putExtras(bundle);

				// Study data comes from the clicked search row; estudioSeleccionado indexes
				// respuestaEnviar, the same list as the shown results.
				HashMap<String, String> estudio = respuestaEnviar.get(estudioSeleccionado);

				Log.i("Nombre Estudio", estudio.get("estudioNombre"));
				intent.putExtra(KEY_NUMEROID, estudio.get(KEY_NUMEROID));
				intent.putExtra(KEY_OPNOMBRE, estudio.get(KEY_OPNOMBRE));
				intent.putExtra(KEY_OPAPELLIDO1, estudio.get(KEY_OPAPELLIDO1));
				intent.putExtra(KEY_OPAPELLIDO2, estudio.get(KEY_OPAPELLIDO2));
				intent.putExtra(KEY_ID, estudio.get(KEY_ID));
				intent.putExtra(KEY_CMID, estudio.get(KEY_CMID));
				intent.putExtra(KEY_FI, estudio.get(KEY_FI));
				intent.putExtra(KEY_OPID, estudio.get(KEY_OPID));
				intent.putExtra(KEY_OPFDN, estudio.get(KEY_OPFDN));
				intent.putExtra(KEY_ESTUDIONOMBRE, estudio.get(KEY_ESTUDIONOMBRE));
				intent.putExtra(KEY_NAMEPDF, estudio.get(KEY_NAMEPDF));
				intent.putExtra(KEY_DICTADOTXT, estudio.get(KEY_DICTADOTXT));
				intent.putExtra(KEY_RUTAPDF, estudio.get(KEY_RUTAPDF));

				intent.putExtra("usuario", usuario);
				intent.putExtra("contra", contra);
				
	            //Guardar en el historial
	        	db = new DatabaseHandler(activity);
	        	// Saves the study to history with the current server and user, then rebuilds the
	        	// history list before the viewer opens.
	        	db.addEstudios(new EstudiosDatos("", estudio.get(KEY_OPNOMBRE), estudio.get(KEY_OPAPELLIDO1), estudio.get(KEY_OPAPELLIDO2), estudio.get(KEY_FI), estudio.get(KEY_OPID), estudio.get(KEY_OPFDN), estudio.get(KEY_ESTUDIONOMBRE), estudio.get(KEY_CMID), estudio.get(KEY_ID), estudio.get(KEY_NAMEPDF), estudio.get(KEY_DICTADOTXT), estudio.get(KEY_NUMEROID), servidor, usuario));
	            
	            rellenarHistorial();
	            
				startActivity(intent);
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			}
		});

		// Pass results to AdapterEstudios Class
		adapter2 = new AdapterEstudios(activity, respuestaParser);
		list2.setAdapter(adapter2);
		list2.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			imagenesCantidad = new String[arregloSeriesImagenes.size()];
			arregloSeriesImagenes.toArray(imagenesCantidad);
			
			Intent intent = new Intent("applicationB.intent.action.Launch");
			intent.setPackage(getPackageName());

			intent.putExtra("com.nostra13.example.universalimageloader.IMAGES",
					Constants.IMAGES);
			intent.putExtra("servidor", servidor);
			intent.putExtra("idEstudioParticular", idEstudioParticular);
			// Single series: position 0 gives series id 1 with that row's image count, and
			// reproducirtodo "0".
			intent.putExtra("imagenes", Integer.parseInt(respuestaParser.get(position).get(KEY_OEIMAGENES)));
			intent.putExtra("idSerieParticular", position+1);
			intent.putExtra("reproducirtodo", "0");
			
			Bundle bundle = new Bundle();
			bundle.putStringArray("cantidadImagenes", imagenesCantidad);
			intent.putExtras(bundle);

			HashMap<String, String> estudio = respuestaEnviar.get(estudioSeleccionado);

			Log.i("Nombre Estudio", estudio.get("estudioNombre"));
			intent.putExtra(KEY_NUMEROID, estudio.get(KEY_NUMEROID));
			intent.putExtra(KEY_OPNOMBRE, estudio.get(KEY_OPNOMBRE));
			intent.putExtra(KEY_OPAPELLIDO1, estudio.get(KEY_OPAPELLIDO1));
			intent.putExtra(KEY_OPAPELLIDO2, estudio.get(KEY_OPAPELLIDO2));
			intent.putExtra(KEY_ID, estudio.get(KEY_ID));
			intent.putExtra(KEY_CMID, estudio.get(KEY_CMID));
			intent.putExtra(KEY_FI, estudio.get(KEY_FI));
			intent.putExtra(KEY_OPID, estudio.get(KEY_OPID));
			intent.putExtra(KEY_OPFDN, estudio.get(KEY_OPFDN));
			intent.putExtra(KEY_ESTUDIONOMBRE, estudio.get(KEY_ESTUDIONOMBRE));
			intent.putExtra(KEY_NAMEPDF, estudio.get(KEY_NAMEPDF));
			intent.putExtra(KEY_DICTADOTXT, estudio.get(KEY_DICTADOTXT));
			intent.putExtra(KEY_RUTAPDF, estudio.get(KEY_RUTAPDF));

			intent.putExtra("usuario", usuario);
			intent.putExtra("contra", contra);
			
            //Guardar en el historial
        	db = new DatabaseHandler(activity);
        	db.addEstudios(new EstudiosDatos("", estudio.get(KEY_OPNOMBRE), estudio.get(KEY_OPAPELLIDO1), estudio.get(KEY_OPAPELLIDO2), estudio.get(KEY_FI), estudio.get(KEY_OPID), estudio.get(KEY_OPFDN), estudio.get(KEY_ESTUDIONOMBRE), estudio.get(KEY_CMID), estudio.get(KEY_ID), estudio.get(KEY_NAMEPDF), estudio.get(KEY_DICTADOTXT), estudio.get(KEY_NUMEROID), servidor, usuario));
            
            rellenarHistorial();
            
			startActivity(intent);
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		}
		
		}); 

	} else {

		Toast.makeText(activity,
				"Error en la respuesta, intente m\u00e1s tarde", Toast.LENGTH_LONG)
				.show();

	}
}
}

/**
 * Builds series rows of oeNumeroSerie, oeImagenes and id, and alongside them the image-count
 * strings in arregloSeriesImagenes after the "Todas las series" entry. It returns null when the
 * DOM is null and an empty list with a toast when offline, dismissing the progress dialog in both
 * cases.
 */
@Override
protected ArrayList<HashMap<String, String>> doInBackground(
String... params) {
	Log.i("Empieza parser series", "inicio");
	arregloSeriesImagenes = new ArrayList<String>();
	arregloSeriesImagenes.add("Todas las series");
	respuestaParser = new ArrayList<HashMap<String, String>>();

	if (isNetworkAvailable() == true) {
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(URL); // getting XML from URL
		Document doc = parser.getDomElement(xml); // getting DOM element

		
		if(doc == null){
			
			dialog.dismiss();
            return null;

			
		} else {
		
		NodeList nl = doc.getElementsByTagName(KEY_SERIE);
		// looping through all series nodes
		Log.i("Empieza parser", "Leyendo");

		for (int i = 0; i < nl.getLength(); i++) {

			HashMap<String, String> map = new HashMap<String, String>();
			Element e = (Element) nl.item(i);
			// adding each child node to HashMap key => value
			map.put(KEY_OENUMEROSERIE, parser.getValue(e, KEY_OENUMEROSERIE));
			map.put(KEY_OEIMAGENES, parser.getValue(e, KEY_OEIMAGENES));
			map.put(KEY_IDSERIE, parser.getValue(e, KEY_IDSERIE));
			arregloSeriesImagenes.add(parser.getValue(e, KEY_OEIMAGENES));
			
			// adding HashList to ArrayList
			Log.i("Empieza parser", "ciclo");
			respuestaParser.add(map);
		}
	
		}

	} else {
		
		dialog.dismiss();
		// Toasts must be shown on the UI thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity,
						"No hay internet, intente m\u00e1s tarde", Toast.LENGTH_LONG).show();
			}
		});
		
	}
	return respuestaParser;
}

/** Determines if Internet access is available. */
private boolean isNetworkAvailable() {
	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
 	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
 	if (activeNetworkInfo != null) { // connected to the internet
 		return true;
 	} else {

 		return false;
 	}
}
}

    /**
     * Rebinds the history list from the database and sets its click handler; runs at startup and
     * after each saved study. It also empties the name and patient id fields, so a later history
     * tap searches by study id with only the current period and modality filters.
     */
    public void rellenarHistorial(){
    	
    	listPartial.setAdapter(null);
    	
		db = new DatabaseHandler(activity);
		
	    // get all stored studies for this server and user
	    final List<EstudiosDatos> data = db.getAllEstudio(new EstudiosDatos("", "", "", "", "", "", "", "", "", "", "", "",	"", servidor, usuario));
	    	
			// Pass results to LazyAdapterPartial Class
			adapterPartial = new LazyAdapterPartial(activity, data, "a",
					"b", "c");
	
			// Binds the Adapter to the ListView
			listPartial.setAdapter(adapterPartial);
		
		txtPaciente.setText("");
		txtIdPaciente.setText("");
		
		listPartial.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The tapped entry's getIdan value becomes the study id for the search.
			txtIdEstudio.setText(data.get(position).getIdan());
	    	dialog = ProgressDialog.show(activity, "Login...","Comprobando datos...", true);

	    	URL = servidor+"?method=traerEstudio&user="+codificar(usuario)+"&pass="+codificar(contra)+"&id="+codificar(txtIdEstudio.getText().toString())+"&fi1="+codificar(fechaInicial)+"&fi2="+codificar(fechaFinal)+"&patenombre="+codificar(txtPaciente.getText().toString())+"&pateid="+codificar(txtIdPaciente.getText().toString())+"&order=opNombre&mod="+codificar(modalidad);
	    	Log.i("servidor", servidor);
	    	
			//Buscar estudio
			new ParserBusqueda().execute("");

		}
		
		
		}); 
		
		
    }
	
    /**
     * Closes the database handler held in db when the activity is destroyed.
     */
    @Override
	protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
    }

}
