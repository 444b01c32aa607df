/*
 * Shows a grid of thumbnail images for one series of a study held on a server, and lets the user
 * open a pager over the full images, view patient details, read and add notes, and switch to
 * another series. onCreate reads the server, study id, series number and image count from the
 * launching intent's extras. It builds index-aligned thumbnail and full-image URL arrays numbered
 * from 1 and binds them to the grid through ImageAdapter. The same URL-building step runs again
 * when a series is picked from the ParserSeries dialog, and in onResume when the "Serie"
 * preferences hold an "inicio" value of 1. Grid taps and reproducirTodo both put the image arrays
 * and a start position into the intent's own Bundle before launching the pager. Notes live in a
 * local DatabaseHandler and are redisplayed by rellenarMensajes.
 */
package com.torvono.smr2.Cuadritos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.NotasDatos;
import com.torvono.smr2.AdapterEstudios;
import com.torvono.smr2.LazyAdapter;
import com.torvono.smr2.LazyAdapterMensajes;
import com.torvono.smr2.R;
import com.torvono.smr2.WebActivity;
import com.torvono.smr2.XMLParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageGridActivity extends AbsListViewBaseActivity {

	/**
	 * Thumbnail URLs shown in the grid, index-aligned with imageUrls, so grid position n maps to
	 * image n+1 of the current series.
	 */
	String[] thumbsUrls;
	/**
	 * Full-size image URLs handed to the pager activity; reassigned together with thumbsUrls
	 * whenever the series changes.
	 */
	String[] imageUrls;

	/**
	 * Loader settings: stub, empty and failure drawables, memory and disk caching, and RGB_565
	 * bitmaps at two bytes per pixel.
	 */
	DisplayImageOptions options;

	/**
	 * Set to this in onCreate so anonymous listeners and the inner task can pass the activity as a
	 * Context.
	 */
	Activity activity = null;

	/**
	 * Base server address, used both as the prefix of image paths and as the endpoint of the
	 * series query.
	 */
	String servidor = "";
	String idEstudioParticular = "";
	String contra = "";
	String usuario = "";
	/**
	 * Image count of the current series; the URL loops run from 1 to this value inclusive, so 0
	 * gives an empty grid.
	 */
	int imagenes = 0;
	/**
	 * 1-based series number placed in image paths; list positions and the stored "serie" value are
	 * turned into it by adding 1.
	 */
	int idSerieParticular = 0;
	/**
	 * Series query built by the series button; ParserSeries.doInBackground reads it, so it must be
	 * set before the task is executed.
	 */
	String URL = "";
	/**
	 * Passed through unchanged from the launching intent to the pager activity.
	 */
	String[] cantidadImagenes = null;

	AdapterEstudios adapter2;
	ListView list2;

	/**
	 * Progress dialog for the series query; created by the series button before ParserSeries runs,
	 * which dismisses it.
	 */
	private ProgressDialog dialog;
	/**
	 * Filled in the background by ParserSeries; the onPostExecute parameter of the same name
	 * shadows it.
	 */
	ArrayList<HashMap<String, String>> respuestaParser;
	ListView listMensaje;
	LazyAdapterMensajes adapterMensaje;

	/**
	 * Note database, reopened on each note action and closed in onDestroy.
	 */
	DatabaseHandler db;

	ListView list;
	LazyAdapter adapter;
	/**
	 * Holds exactly one map of patient fields copied from the extras; the info dialog and the
	 * series button read index 0.
	 */
	ArrayList<HashMap<String, String>> infoPaciente;

	static final String KEY_NUMEROID = "numeroID"; // NUMERO DE IDENTIFICACION
													// DEL PACIENTE
	static final String KEY_FI = "fi"; // FECHA DEL ESTUDIO
	static final String KEY_ID = "id"; // IDENTIFICADOR
	static final String KEY_OPNOMBRE = "opNombre"; // NOMBRE DEL PACIENTE
	static final String KEY_OPAPELLIDO1 = "opApellido1"; // PRIMER APELLIDO DEL
															// PACIENTE
	static final String KEY_OPAPELLIDO2 = "opApellido2"; // SEGUNDO APELLIDO DEL
															// PACIENTE
	static final String KEY_ESTUDIONOMBRE = "estudioNombre"; // NOMBRE DEL
																// ESTUDIO
	static final String KEY_OPFDN = "opFDN"; // FECHA DE NACIMIENTO DEL PACIENTE
	static final String KEY_OPID = "opID"; // IDENTIFICADOR
	static final String KEY_ESTUDIO = "estudio";
	static final String KEY_NAMEPDF = "namePDF";
	static final String KEY_RUTAPDF = "rutaPDF";
	static final String KEY_DICTADOTXT = "dictadoTXT";
	static final String KEY_CMID = "cmID";
	/**
	 * Has the same value "id" as KEY_ID, so both read the same child element.
	 */
	static final String KEY_IDSERIE = "id";
	static final String KEY_SERIE = "serie";
	static final String KEY_OENUMEROSERIE = "oeNumeroSerie";
	static final String KEY_OEIMAGENES = "oeImagenes";
	static final String KEY_OESTATUS="oeStatus";
	static final String KEY_CMMODALIDAD="cmModalidad";

	/**
	 * Extras of the launching intent; the pager launches add their values to this same Bundle, so
	 * those values stay on it for later launches.
	 */
	Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Resetting "inicio" to 0 makes onResume skip its rebuild unless the value becomes 1
		// afterwards; this class only ever writes 0 there.
		SharedPreferences prefs = activity.getSharedPreferences("Serie",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("inicio", 0);
		editor.commit();
		setContentView(R.layout.ac_image_grid);
		infoPaciente = new ArrayList<HashMap<String, String>>();

		bundle = getIntent().getExtras();
		cantidadImagenes = bundle.getStringArray("cantidadImagenes");
		servidor = bundle.getString("servidor");
		idEstudioParticular = bundle.getString("idEstudioParticular");
		idSerieParticular = bundle.getInt("idSerieParticular");
		imagenes = bundle.getInt("imagenes");
		contra = bundle.getString("contra");
		usuario = bundle.getString("usuario");

		List<String> listaThumbs = new ArrayList<String>();
		List<String> listaImagenes = new ArrayList<String>();

		// With servidor S, study 7, series 2 and 3 images, thumbnails are S +
		// "series/thumbnails/7/2/1.jpg" through ".../3.jpg" and full images S + "series/7/2/1.jpg"
		// through ".../3.jpg".
		for (int i = 1; i <= imagenes; i++) {
			String urlThumb = servidor + "series/thumbnails/"
					+ idEstudioParticular + "/" + idSerieParticular + "/" + i
					+ ".jpg";

			String urlImagen = servidor + "series/" + idEstudioParticular + "/"
					+ idSerieParticular + "/" + i + ".jpg";
			Log.i("Url", urlThumb);
			listaThumbs.add(urlThumb);
			listaImagenes.add(urlImagen);
		}
		// Sizing the arrays from the lists keeps thumbsUrls and imageUrls the same length, which
		// ImageAdapter.getCount relies on.
		this.thumbsUrls = new String[listaThumbs.size()];
		listaThumbs.toArray(this.thumbsUrls);

		this.imageUrls = new String[listaImagenes.size()];
		listaImagenes.toArray(this.imageUrls);

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.l1)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// The loader must be initialised before the grid adapter asks it to display thumbnails.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		listView = (GridView) findViewById(R.id.gridview);
		listView.setAdapter(new ImageAdapter());
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The 0-based grid position is used directly as the start index into imageUrls.
				startImagePagerActivity(position);
			}
		});

		Button btnEstudios = (Button) findViewById(R.id.botonAtras);
		btnEstudios.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageGridActivity.this.overridePendingTransition(
						R.anim.fadein, R.anim.fadeout);
				finish();
			}
		});

		final String nombrePDF = bundle.getString(KEY_NAMEPDF);
		final String nombreTXT = bundle.getString(KEY_DICTADOTXT);
		final String rutaPDF = bundle.getString(KEY_RUTAPDF);
		// The report URL is the route, then the PDF name, then the user as a uid parameter; it is
		// fixed here, so later series changes do not alter it.
		final String pdf = rutaPDF + nombrePDF + "&uid=" + usuario;
		Log.i("PDF", pdf);
		Button btnReporte = (Button) findViewById(R.id.botonReporte);
		btnReporte.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("Nombre PDf", nombrePDF);
				Log.i("Nombre TXT", nombreTXT);
				Log.i("Ruta PDf", rutaPDF);
				Intent intent = new Intent(activity, WebActivity.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("url", pdf);
				intent.putExtras(bundle2);
				ImageGridActivity.this.overridePendingTransition(
						R.anim.fadeout, R.anim.fadein);
				startActivity(intent);

			}
		});

		// Missing extras become null values in the map.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(KEY_NUMEROID, bundle.getString(KEY_NUMEROID));
		map.put(KEY_FI, bundle.getString(KEY_FI));
		map.put(KEY_ID, bundle.getString(KEY_ID));
		map.put(KEY_OPNOMBRE, bundle.getString(KEY_OPNOMBRE));
		map.put(KEY_OPAPELLIDO1, bundle.getString(KEY_OPAPELLIDO1));
		map.put(KEY_OPAPELLIDO2, bundle.getString(KEY_OPAPELLIDO2));
		map.put(KEY_OPFDN, bundle.getString(KEY_OPFDN));
		map.put(KEY_OPID, bundle.getString(KEY_OPID));
		map.put(KEY_ESTUDIONOMBRE, bundle.getString(KEY_ESTUDIONOMBRE));
		map.put(KEY_CMID, bundle.getString(KEY_CMID));

		// Clearing first keeps exactly one entry, which index 0 lookups depend on.
		infoPaciente.clear();
		infoPaciente.add(map);

		Button btnInfo = (Button) findViewById(R.id.botonInfo);
		btnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap builds a new dialog, and the list and adapter fields are replaced by
				// its views.
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.infopaciente);
				dialog.show();
				ImageButton dialogButton2 = (ImageButton) dialog
						.findViewById(R.id.botonCerrar);
				dialogButton2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				list = (ListView) dialog.findViewById(R.id.list);
				Log.i("Nombre Estudio 2",
						bundle.getString("estudioNombre"));
				adapter = new LazyAdapter(activity, infoPaciente, "a", "b", "c");
				list.setAdapter(adapter);

			}
		});

		Button btnComen = (Button) findViewById(R.id.botonComentarios);
		btnComen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.mensajes);
				dialog.show();

				// listMensaje must be assigned before rellenarMensajes runs, since that method
				// sets its adapter.
				listMensaje = (ListView) dialog.findViewById(R.id.list);

				ImageButton dialogButton2 = (ImageButton) dialog
						.findViewById(R.id.botonCerrar);
				dialogButton2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				Button dialogButton1 = (Button) dialog
						.findViewById(R.id.comentar);
				dialogButton1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Timestamp of year/month/day and 24-hour time stored with each note.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");
						String currentDateandTime = sdf.format(new Date());
						EditText texto = (EditText) dialog
								.findViewById(R.id.mensajeEscrito);
						db = new DatabaseHandler(activity);
						db.getAllNotas(new NotasDatos("", servidor, usuario,
								idEstudioParticular, "", ""));
						// Stores the note under the server, user and current study id, with the
						// timestamp and typed text; the first field is left empty.
						db.addNotas(new NotasDatos("", servidor, usuario,
								idEstudioParticular, currentDateandTime, texto
										.getText().toString()));
						// Reloads the list so the new note appears, then clears the input box.
						rellenarMensajes();
						texto.setText("");
					}
				});

				rellenarMensajes();
			}
		});

		Button btnSeries = (Button) findViewById(R.id.botonSeries);
		btnSeries.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The query uses the id from the patient map, and idEstudioParticular is
				// overwritten with it so image paths built later use the same study.
				HashMap<String, String> map2 = infoPaciente.get(0);

				dialog = ProgressDialog.show(activity, "Buscando series...",
						"Comprobando datos...", true);
				// User and password are URL-encoded, the id is appended as is, and nserie is left
				// empty.
				URL = servidor + "?method=traerEstudioSeries" + "&user="
						+ Uri.encode(usuario) + "&pass=" + Uri.encode(contra) + "&id="
						+ map2.get(KEY_ID) + "&nserie=";

				idEstudioParticular = map2.get(KEY_ID);
				// The request URL carries the password, so only the server is logged
				Log.i("servidor", servidor);
				// The progress dialog is created above, before execute, because onPreExecute uses
				// it.
				new ParserSeries().execute("");

			}
		});

		// The launching intent must supply "reproducirtodo"; a value of "1", case-insensitive,
		// opens the pager at the first image straight away.
		if (bundle.getString("reproducirtodo").equalsIgnoreCase("1")) {
			reproducirTodo();
		}

	}


	/**
	 * Launches the pager at position 0 with the "reproducirtodo" flag, filling the shared Bundle
	 * the same way startImagePagerActivity does.
	 */
	public void reproducirTodo() {

		Intent intent = new Intent("applicationC.intent.action.Launch");
		// Restricts the action-based intent to activities in this app's own package.
		intent.setPackage(getPackageName());
		bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION",
				0);
		intent.putExtra("reproducirtodo", "1");
		bundle.putStringArray(
				"com.nostra13.example.universalimageloader.IMAGES", imageUrls);
		bundle.putStringArray("thumbs", thumbsUrls);

		bundle.putStringArray("cantidadImagenes", cantidadImagenes);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.fadeout,
				R.anim.fadein);

		SharedPreferences prefs = activity.getSharedPreferences("Serie",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The "serie" preference is set back to 0 after each pager launch.
		editor.putInt("serie", 0);
		editor.commit();

	}

	/**
	 * Opens the pager at the tapped position, reusing the extras Bundle so the pager also receives
	 * the patient and server values.
	 */
	private void startImagePagerActivity(int position) {

		Intent intent = new Intent("applicationC.intent.action.Launch");
		intent.setPackage(getPackageName());
		bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION",
				position);
		bundle.putStringArray(
				"com.nostra13.example.universalimageloader.IMAGES", imageUrls);
		bundle.putStringArray("thumbs", thumbsUrls);

		bundle.putStringArray("cantidadImagenes", cantidadImagenes);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.fadeout,
				R.anim.fadein);

		SharedPreferences prefs = activity.getSharedPreferences("Serie",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("serie", 0);
		editor.commit();

	}
	
	
	
	/**
	 * Grid adapter over thumbsUrls, read on each call, so setting a fresh adapter after
	 * reassigning the array shows the new series; items have null data and their position as id.
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return thumbsUrls.length;
		}


		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled cell is reused, but each call still asks the loader for the thumbnail of
			// the new position.
			if (convertView == null) {
				imageView = (ImageView) getLayoutInflater().inflate(
						R.layout.item_grid_image, parent, false);
			} else {
				imageView = (ImageView) convertView;
			}
			imageLoader.displayImage(thumbsUrls[position], imageView, options);
			return imageView;
		}
	}
	
	
	/**
	 * Fetches the series list of the study as XML from URL on a background thread, turns each
	 * serie element into a map, and on the UI thread shows a dialog of them; picking one rebuilds
	 * the grid for that series.
	 */
	public class ParserSeries extends
			AsyncTask<String, Float, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			// Resets the dialog created by the series button before the background work starts.
			dialog.setProgress(0);
			dialog.setMax(100);
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(Float... valores) {
			int p = Math.round(100 * valores[0]);
			dialog.setProgress(p);
		}

		@Override
		protected void onPostExecute(
				final ArrayList<HashMap<String, String>> respuestaParser) {
			// The progress dialog is dismissed in every case; a null result, from XML that could
			// not be parsed, shows nothing more, and an empty list shows the error toast.
			dialog.dismiss();
			if (respuestaParser != null) {

				if (respuestaParser.size() != 0) {

					final Dialog dialog = new Dialog(activity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.imagenesestudio);
					dialog.show();

					ImageButton playerButton = (ImageButton) dialog
							.findViewById(R.id.playerButton);
					playerButton.setVisibility(View.INVISIBLE);
					list2 = (ListView) dialog.findViewById(R.id.list2);

					adapter2 = new AdapterEstudios(activity, respuestaParser);
					list2.setAdapter(adapter2);
					list2.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The series number is the list position plus one, so the third row
							// selects series 3.
							idSerieParticular = position + 1;
							// The oeImagenes text must be a decimal integer; parseInt throws on
							// anything else, including an empty value.
							imagenes = Integer
									.parseInt(respuestaParser.get(position)
											.get(KEY_OEIMAGENES));
							List<String> listaThumbs = new ArrayList<String>();
							List<String> listaImagenes = new ArrayList<String>();

							for (int i = 1; i <= imagenes; i++) {
								String urlThumb = servidor + "series/thumbnails/"
										+ idEstudioParticular + "/"
										+ idSerieParticular + "/" + i + ".jpg";
								String urlImagen = servidor + "series/"
										+ idEstudioParticular + "/"
										+ idSerieParticular + "/" + i + ".jpg";
								Log.i("Url", urlThumb);
								listaThumbs.add(urlThumb);
								listaImagenes.add(urlImagen);
							}
							thumbsUrls = new String[listaThumbs.size()];
							listaThumbs.toArray(thumbsUrls);

							imageUrls = new String[listaImagenes.size()];
							listaImagenes.toArray(imageUrls);

							options = new DisplayImageOptions.Builder()
									.showStubImage(R.drawable.l1)
									.showImageForEmptyUri(R.drawable.ic_empty)
									.showImageOnFail(R.drawable.ic_error)
									.cacheInMemory(true).cacheOnDisc(true)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.build();

							// Setting a new adapter makes the grid read the reassigned arrays; the
							// click listener again maps grid positions into them.
							listView = (GridView) findViewById(R.id.gridview);

							listView
									.setAdapter(new ImageAdapter());
							listView.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {

									startImagePagerActivity(position);
								}
							});
						}
					});

				} else {
					Toast.makeText(activity,
							"Error en la respuesta, intente m\u00e1s tarde",
							Toast.LENGTH_LONG).show();
				}

			}
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... arg0) {
			// Returns null when the XML gives no document, otherwise the list, which may be empty.
			Log.i("Empieza parser series", "inicio");
			respuestaParser = new ArrayList<HashMap<String, String>>();
			if (isNetworkAvailable()) {
				XMLParser parser = new XMLParser();
				String xml = parser.getXmlFromUrl(URL); // getting XML
				Document doc = parser.getDomElement(xml); // getting DOM element

				if (doc == null) {
					dialog.dismiss();
					return null;
				}
				// Each serie element's oeNumeroSerie, oeImagenes and id children become one map,
				// kept in document order.
				NodeList nl = doc.getElementsByTagName(KEY_SERIE);
				Log.i("Empieza parser", "Leyendo");
				// looping through all serie nodes <serie>
				for (int i = 0; i < nl.getLength(); i++) {
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					Element e = (Element) nl.item(i);
					// adding each child node to HashMap key => value
					map.put(KEY_OENUMEROSERIE,
							parser.getValue(e, KEY_OENUMEROSERIE));
					map.put(KEY_OEIMAGENES,
							parser.getValue(e, KEY_OEIMAGENES));
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					Log.i("Empieza parser", "ciclo");
					// adding HashMap to ArrayList

					respuestaParser.add(map);

				}

			} else {
				// Without a network the empty list is returned, so onPostExecute shows its
				// response error toast after this one.
				dialog.dismiss();
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity,
								"No hay internet, intente m\u00e1s tarde",
								Toast.LENGTH_LONG).show();
					}
				});
			}

			return respuestaParser;
		}

		/**
		 * Counts any active network as available; it does not check whether that network is
		 * connected.
		 */
		private boolean isNetworkAvailable() {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			return activeNetworkInfo != null;

		}
	}
	

	/**
	 * Also runs right after onCreate, where "inicio" was just reset, so the first resume leaves
	 * the grid alone; with "inicio" at 1, serie 1 and imagenes 12 the grid shows 12 thumbnails of
	 * series 2.
	 */
	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences prefs = this.getSharedPreferences("Serie",
				Context.MODE_PRIVATE);
		int inicio = prefs.getInt("inicio", 0);
		if (inicio == 1) {
			// The stored "serie" is 0-based; with the keys absent, the defaults give series 1 with
			// no images.
			int serie = prefs.getInt("serie", 0);
			imagenes = prefs.getInt("imagenes", 0);
			Log.i("Serie devuelta: ", "" + serie);

			idSerieParticular = serie + 1;

			List<String> listaThumbs = new ArrayList<String>();
			List<String> listaImagenes = new ArrayList<String>();

			for (int i = 1; i <= imagenes; i++) {
				String urlThumb = servidor + "series/thumbnails/"
						+ idEstudioParticular + "/" + idSerieParticular + "/"
						+ i + ".jpg";
				String urlImagen = servidor + "series/" + idEstudioParticular
						+ "/" + idSerieParticular + "/" + i + ".jpg";
				Log.i("Url", urlThumb);
				listaThumbs.add(urlThumb);
				listaImagenes.add(urlImagen);
			}
			thumbsUrls = new String[listaThumbs.size()];
			listaThumbs.toArray(thumbsUrls);

			imageUrls = new String[listaImagenes.size()];
			listaImagenes.toArray(imageUrls);

			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.l1)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();

			listView = (GridView) findViewById(R.id.gridview);

			listView.setAdapter(new ImageAdapter());
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					startImagePagerActivity(position);
				}
			});

		}

	}

	/**
	 * Requires listMensaje from the notes dialog; loads every note matching the server, user and
	 * current study id and binds them through a new adapter.
	 */
	public void rellenarMensajes() {

		// Detaches the old adapter before the reloaded one is set.
		listMensaje.setAdapter(null);
		db = new DatabaseHandler(activity);
		List<NotasDatos> data = db.getAllNotas(new NotasDatos("", servidor,
				usuario, idEstudioParticular, "", ""));
		adapterMensaje = new LazyAdapterMensajes(activity, data, "a", "b", "c");
		listMensaje.setAdapter(adapterMensaje);

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.db != null) {
			db.close();
		}
	}

}
