/*
 * Shows a swipeable pager of full-size study images whose URLs come from the launching intent,
 * with a top bar and a filter panel of four seek bars that recolor whichever page is current. A
 * player dialog steps through the thumbnails of one series on a java.util.Timer, or through every
 * series in turn. It opens from a button, or at once when the "reproducirtodo" extra is "1".
 * Closing it can rebuild the pager from the chosen series. Other buttons show patient data,
 * locally stored notes for the study, the report in WebActivity, and a series list that
 * ParserSeries fetches as XML; picking a series stores it in the "Serie" preferences and finishes.
 * The fields thumbsUrls, pagerPosition, posicion1 to posicion3, serieSeleccionada and timer are
 * shared by the dialog handlers, the timer tasks and the pager adapter.
 */
package com.torvono.smr2.Cuadritos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.NotasDatos;
import com.torvono.smr2.AdapterEstudios;
import com.torvono.smr2.LazyAdapter;
import com.torvono.smr2.LazyAdapterMensajes;
import com.torvono.smr2.R;
import com.torvono.smr2.WebActivity;
import com.torvono.smr2.XMLParser;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImagePagerActivity extends BaseActivity {

	/**
	 * True while the top bar and filter panel are on screen; showhide and the pages' single-tap
	 * listener read it to choose between ocultar and mostrar.
	 */
	public boolean show = true;
	/**
	 * True while a Timer is stepping the player; the play button reads it to decide between
	 * stopping and starting playback.
	 */
	public boolean playerRun = false;
	/**
	 * Set when the player button opens the dialog so that the first spinner selection callback
	 * keeps the current pagerPosition instead of resetting it to 0; that callback clears it again.
	 */
	public boolean vieneBotonPlayer = false;

	/**
	 * Series request built by the series button and read by ParserSeries.doInBackground, so it
	 * must be assigned before the task is executed.
	 */
	String URL = "";
	
	Activity activity = null;
	
	static final String KEY_ESTUDIO = "estudio";
	static final String KEY_SERIE = "serie";

	/**
	 * These names serve both as intent extra keys and as XML element names; KEY_IDSERIE and KEY_ID
	 * share the value "id".
	 */
	static final String KEY_ID = "id";
	static final String KEY_NUMEROID = "numeroID";
	static final String KEY_FI = "fi";
	static final String KEY_CMID = "cmID";
	static final String KEY_IDSERIE = "id";

	static final String KEY_OENUMEROSERIE = "oeNumeroSerie";
	static final String KEY_OEIMAGENES = "oeImagenes";
	static final String KEY_OPNOMBRE = "opNombre";
	static final String KEY_OPAPELLIDO1 = "opApellido1";
	static final String KEY_OPAPELLIDO2 = "opApellido2";
	static final String KEY_OPFDN = "opFDN";
	static final String KEY_OPID = "opID";
	static final String KEY_ESTUDIONOMBRE = "estudioNombre";
	static final String KEY_NAMEPDF = "namePDF";
	static final String KEY_DICTADOTXT = "dictadoTXT";
	static final String KEY_RUTAPDF = "rutaPDF";
	static final String KEY_CMMODALIDAD = "cmModalidad";
	static final String KEY_OESTATUS = "oeStatus";
	
	/**
	 * Thumbnail URLs of the series in the player. Its length bounds the 1-based counters posicion1
	 * to posicion3 and sets the thumbnail seek bar's max to length-1. The spinner and
	 * PlayerAllTask replace it when the series changes.
	 */
	String[] thumbsUrls = null;
	/**
	 * Image count per series as decimal strings, later read with Integer.parseInt. Index 0 matches
	 * the "Todas las series" spinner entry and index i matches series i, so series numbers run
	 * from 1 to length-1.
	 */
	String[] cantidadImagenes = null;
	/**
	 * 0-based index of the current page or thumbnail; the pager's finishUpdate and every player
	 * step write it.
	 */
	int pagerPosition = 0;
	/**
	 * posicion1 is the 1-based thumbnail the player shows (seek bar progress is posicion1-1);
	 * posicion2 and posicion3 are advanced and wrapped beside it but only posicion1 reaches the
	 * views.
	 */
	int posicion1 = 1;
	int posicion2 = 1;
	int posicion3 = 1;

	
	ListView list;
	ListView list2;
	ListView listMensaje;
	DisplayImageOptions options;
	/**
	 * options is used for pager pages and the first player thumbnail; options2 decodes smaller,
	 * unmemory-cached thumbnails while scrubbing.
	 */
	DisplayImageOptions options2;

	/**
	 * Bundle key under which onSaveInstanceState keeps the pager item; when present it overrides
	 * the position extra.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";

	CustomViewPager pager;

	/**
	 * Player dialog; PlayerTask and PlayerAllTask look up its seek bar on every tick, so it must
	 * exist before either is scheduled.
	 */
	Dialog dialogS = null;

    /**
     * Progress dialog created by the series button and shown and dismissed by ParserSeries.
     */
    private ProgressDialog dialog;
    
    String servidor = "";
    String idEstudioParticular = "";
    String contra = "";
    String usuario = "";
    int imagenes = 0;
    int idSerieParticular = 0;
    
    /**
     * Series number shown in the player title and used as the spinner index; it starts from the
     * idSerieParticular extra.
     */
    int serieSeleccionada = 1;

	LazyAdapter adapter;
	LazyAdapterMensajes adapterMensaje;

	/**
	 * Holds a single row of patient and study extras; row 0 feeds the info dialog and supplies the
	 * study id for the series request.
	 */
	ArrayList<HashMap<String, String>> infoPaciente;
	ArrayList<HashMap<String, String>> respuestaParser;
	AdapterEstudios adapter2;
	/**
	 * Zoomable view of the page the pager last made primary; the filter bars recolor only this
	 * view.
	 */
	ImageViewTouch imagenActual;

	DatabaseHandler db;

	/**
	 * Full-size URLs backing the pager adapter; the player's close button replaces them with
	 * listaImagenes when a series was picked.
	 */
	String[] imageUrls = null;

	/**
	 * Full-size URLs of the series picked in the player; it is recreated empty each time the
	 * dialog opens, so closing without a pick leaves imageUrls as it was.
	 */
	List<String> listaImagenes = null;
	
	/**
	 * The bar fields are looked up again with findViewById in many handlers, so each handler works
	 * even if it runs before the others have assigned them.
	 */
	SeekBar brilloBar;
	SeekBar saturacionBar;
	SeekBar contrasteBar;
	SeekBar hueBar;

	/**
	 * One Timer field shared by both player tasks; the paths that start a task assign a new Timer
	 * here, and onPause, onResume and onDestroy cancel it.
	 */
	PlayerAllTask myPlayerAllTask;
	PlayerTask myPlayerTask;
	Timer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		activity = this;	
		
		// The stored series is only read for the log; nothing else in onCreate uses it.
		SharedPreferences prefs = getSharedPreferences ("Serie", MODE_PRIVATE);
		int serie = prefs.getInt(KEY_SERIE, 0);
		Log.i("Variabe: ", serie+"");

		setContentView(R.layout.ac_image_pager);

		// The intent must carry these arrays and extras; they are dereferenced below without null
		// checks.
		Bundle bundle = getIntent().getExtras();
		thumbsUrls = bundle.getStringArray("thumbs");
		cantidadImagenes = bundle.getStringArray("cantidadImagenes");
		
		for(int i=0;i<cantidadImagenes.length;i++){
			Log.i("Serie: "+(i+1), "Imagenes: "+cantidadImagenes[i]);
		}
		
		// The image URL array and start index come under these two keys.
		imageUrls = bundle.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
		pagerPosition = bundle.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
		// A restored position, for example after rotation, takes precedence over the one in the
		// intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		// Shows placeholders for an empty URI or a failed load. It clears the view before loading
		// so a reused page never shows a stale image, caches on disk, decodes as RGB_565 (2 bytes
		// per pixel), and fades images in over 300 ms.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
		// inSampleSize 4 decodes at a quarter of each dimension, so a 512x512 thumbnail becomes
		// 128x128, one sixteenth of the pixels, keeping rapid scrubbing light on memory.
		BitmapFactory.Options bitOptions = new BitmapFactory.Options();
		bitOptions.inSampleSize = 4;
		bitOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		options2 = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheOnDisc(true).cacheInMemory(false).decodingOptions(bitOptions).build();

		pager = (CustomViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		pager.setCurrentItem(pagerPosition);
		// posicion1 is 1-based, so starting page 0 gives posicion1 = 1.
		posicion1 = pagerPosition + 1;
		Button btnImagen = (Button) findViewById(R.id.botonImagen);
		// Label is "page de total"; index 2 of 10 images reads "3 de 10".
		btnImagen.setText(pagerPosition + 1 + " de " + imageUrls.length);

		ImageButton btnEstudios = (ImageButton) findViewById(R.id.botonAtras);
		btnEstudios.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The transition is set before finish so the closing animation uses the fade
				// resources.
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				finish();
			}
		});

		// Resetting sets all four bars to 0 and reapplies the filter; it needs imagenActual, which
		// setPrimaryItem assigns once a page is primary.
		ImageButton btnActualizar = (ImageButton) findViewById(R.id.botonActualizar);
		btnActualizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				brilloBar = (SeekBar) findViewById(R.id.brillobar);
				contrasteBar = (SeekBar) findViewById(R.id.contrastebar);
				saturacionBar = (SeekBar) findViewById(R.id.saturacionbar);
				hueBar = (SeekBar) findViewById(R.id.huebar);

				brilloBar.setProgress(0);
				contrasteBar.setProgress(0);
				saturacionBar.setProgress(0);
				hueBar.setProgress(0);

				setColorFilter(imagenActual);
			}
		});
		
		// The panel's alpha doubles as its toggle state; views start at alpha 1, so the first tap
		// hides it.
		ImageButton btnFiltros = (ImageButton) findViewById(R.id.botonFiltros);
		btnFiltros.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout barra2 = (LinearLayout) findViewById(R.id.Filtros);
				Log.i("Visibilidad", barra2.getVisibility()+"");
				if(barra2.getAlpha() == 1){
					// Hidden bars are also disabled so they cannot be dragged while invisible.
					barra2.setAlpha(0);
					barra2.setVisibility(View.INVISIBLE);	
					brilloBar = (SeekBar) findViewById(R.id.brillobar);
					contrasteBar = (SeekBar) findViewById(R.id.contrastebar);
					saturacionBar = (SeekBar) findViewById(R.id.saturacionbar);
					hueBar = (SeekBar) findViewById(R.id.huebar);
					brilloBar.setEnabled(false);
					contrasteBar.setEnabled(false);
					saturacionBar.setEnabled(false);
					hueBar.setEnabled(false);
				}else{
					// This branch uses the bar fields as already assigned by the pager adapter or
					// a previous hide.
					barra2.setAlpha(1);
					barra2.setVisibility(View.VISIBLE);
					brilloBar.setEnabled(true);
					contrasteBar.setEnabled(true);
					saturacionBar.setEnabled(true);
					hueBar.setEnabled(true);
				}
			}
		});

		infoPaciente = new ArrayList<HashMap<String, String>>();

		// The server string is used as a prefix both for the "?method=" query and for the
		// "series/" image paths.
		servidor = bundle.getString("servidor");
		idEstudioParticular = bundle.getString("idEstudioParticular");
		idSerieParticular = bundle.getInt("idSerieParticular");
		
		// The player opens on the series the caller passed in.
		serieSeleccionada = idSerieParticular;
		
		imagenes = bundle.getInt("imagenes");
		contra = bundle.getString("contra");
		usuario = bundle.getString("usuario");
		final String nombrePDF = bundle.getString("namePDF");
		final String rutaPDF = bundle.getString("rutaPDF");

		// The report URL is plain concatenation with no encoding: rutaPDF + namePDF + "&uid=" +
		// user, so the first two extras must already form a URL with a query part.
		final String pdf = rutaPDF + nombrePDF + "&uid=" + usuario;
		Log.i("PDF", pdf);
		ImageButton btnReporte = (ImageButton) findViewById(R.id.botonReporte);
		btnReporte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, WebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", pdf);
				i.putExtras(bundle);
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);
				startActivity(i);
			}
		});

		// Copies the patient and study extras into one map; clearing before adding keeps
		// infoPaciente at exactly one row.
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

		infoPaciente.clear();
		infoPaciente.add(map);
		
		ImageButton btnInfo = (ImageButton) findViewById(R.id.botonInfo);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a fresh dialog and a fresh LazyAdapter over the same single-row
				// list.
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.infopaciente);
				dialog.show();

				ImageButton dialogButton2 = (ImageButton) dialog.findViewById(R.id.botonCerrar);
				dialogButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				list = (ListView) dialog.findViewById(R.id.list);
				Log.i("Nombre Estudio 2", bundle.getString(KEY_ESTUDIONOMBRE));
				adapter = new LazyAdapter(activity, infoPaciente, "a", "b", "c");
				list.setAdapter(adapter);
			}
		});
		
		ImageButton btnSeries = (ImageButton) findViewById(R.id.botonSerie);
		btnSeries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The series request always uses row 0, the only row onCreate stores.
				HashMap<String, String> estudioParticular = infoPaciente.get(0);

				// ProgressDialog.show already displays the dialog; it must be assigned here
				// because ParserSeries.onPreExecute uses the field.
				dialog = ProgressDialog.show(activity, "Buscando series...", "Comprobando datos...", true);

				// User and password pass through Uri.encode; the study id is appended unencoded
				// and nserie is left empty.
				URL = servidor + "?method=traerEstudioSeries&user=" + Uri.encode(usuario) + "&pass=" + Uri.encode(contra) + "&id=" + estudioParticular.get(KEY_ID) + "&nserie=";
				
				// Study id is refreshed from row 0 so notes and player URLs use the same id as the
				// request.
				idEstudioParticular = estudioParticular.get(KEY_ID);
				
				// the password must not end up in the log
				Log.i("servidor", URL.replace("&pass=" + Uri.encode(contra), "&pass=***"));

				// The string argument is not read by doInBackground; the request comes from the
				// URL field.
				new ParserSeries().execute("");
			}
		});

		ImageButton btnComen = (ImageButton) findViewById(R.id.botonComentarios);
		btnComen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.mensajes);
				dialog.show();

				// listMensaje must be set before rellenarMensajes, which binds its adapter to this
				// list.
				listMensaje = (ListView) dialog.findViewById(R.id.list);

				ImageButton dialogButton2 = (ImageButton) dialog.findViewById(R.id.botonCerrar);
				dialogButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				Button dialogButton = (Button) dialog.findViewById(R.id.comentar);
				dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Timestamp is zero-padded year/month/day and 24-hour time, for example a
						// note sent at 9:05:03 pm reads "…/… 21:05:03".
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						String currentDateandTime = sdf.format(new Date());

						EditText texto = (EditText) dialog.findViewById(R.id.mensajeEscrito);

						// The note is stored under server, user and study together with the
						// timestamp and text. The list is reloaded before the input is cleared, so
						// the new note appears at once.
						db = new DatabaseHandler(activity);
						db.getAllNotas(new NotasDatos("", servidor, usuario, idEstudioParticular, "", ""));
						db.addNotas(new NotasDatos("", servidor, usuario, idEstudioParticular, currentDateandTime, texto.getText().toString()));

						rellenarMensajes();

						texto.setText("");
					}
				});

				rellenarMensajes();
			}
		});

		ImageButton btnPlayer = (ImageButton) findViewById(R.id.botonPlayer);
		btnPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks this opening so the spinner's first callback keeps the current page
				// instead of jumping to image 1.
				vieneBotonPlayer = true;
				dialogS = new Dialog(activity);
				dialogS.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogS.setContentView(R.layout.playerrep);
				dialogS.show();
				listaImagenes = new ArrayList<String>();
				// Spinner labels: with 4 counts the entries are "Todas las series", "Serie 1",
				// "Serie 2", "Serie 3"; cantidadImagenes needs at least one element.
				String[] cantidadSeriesMostrar = new String[cantidadImagenes.length];
				cantidadSeriesMostrar[0]="Todas las series";
				for(int i=1;i<cantidadImagenes.length;i++){
					cantidadSeriesMostrar[i]="Serie "+i;
				}
				
				TextView titulo = (TextView)dialogS.findViewById(R.id.tituloPlayer);
				// Title example: series 2, pagerPosition 4, 20 thumbnails gives "SERIE 2 - 5/20".
				titulo.setText("SERIE "+serieSeleccionada+" - "+(pagerPosition+1)+"/"+thumbsUrls.length);
				
				final ImageView imageView = (ImageView) dialogS.findViewById(R.id.thumbPlayer);
				imageLoader.displayImage(thumbsUrls[pagerPosition], imageView, options);
				
				// Thumbnail bar progress is the 0-based thumbnail index, from 0 to
				// thumbsUrls.length-1.
				final SeekBar barThumbs = (SeekBar)dialogS.findViewById(R.id.recorrerThumbs);
				barThumbs.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				barThumbs.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
				barThumbs.setProgress(pagerPosition);
				barThumbs.setMax(thumbsUrls.length-1);
				
				SeekBar slideVel = (SeekBar)dialogS.findViewById(R.id.slideVel);
				slideVel.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
				
				// Every progress change, whether dragged or set by Next, Back or a timer task,
				// refreshes the title and thumbnail and sets posicion1 = progress+1. Dragging to 7
				// makes the next step start from index 8.
				barThumbs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						
						TextView titulo = (TextView)dialogS.findViewById(R.id.tituloPlayer);
						titulo.setText("SERIE "+serieSeleccionada+" - "+(progress+1)+"/"+thumbsUrls.length);
												
						imageLoader.displayImage(thumbsUrls[progress], imageView, options2);
						Log.i("Moviendo", "error");
						posicion1 = progress+1;
					}
				});
				
				Spinner spinner = (Spinner)dialogS.findViewById(R.id.spinner);
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, cantidadSeriesMostrar);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(spinnerArrayAdapter);
				// Selecting by serieSeleccionada works because spinner entry i is labelled "Serie
				// i".
				spinner.setSelection(serieSeleccionada);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						
						Log.i("Seleccionado", parent.getItemAtPosition(position).toString());
						
						// "Todas las series" starts PlayerAllTask at once and then every
						// slideVel+50 ms, for example progress 450 gives a 500 ms step.
						if(parent.getItemAtPosition(position).toString().equalsIgnoreCase("Todas las series")){
							SeekBar slideVel = (SeekBar)dialogS.findViewById(R.id.slideVel);
							if (timer != null) {
								timer.cancel();
							}
							playerRun = true;
							timer = new Timer();
							myPlayerAllTask = new PlayerAllTask();
							timer.schedule(myPlayerAllTask, 0, slideVel.getProgress() + 50);
						}else{
							// Any single series stops playback first, then rebuilds the thumbnail
							// and image URL lists for that series.
							Log.i("Entra", "spinner");
							if (timer != null) {
								playerRun = false;
								timer.cancel();
								timer = null;
							}
							
							serieSeleccionada = position;
							
							if(vieneBotonPlayer){
								vieneBotonPlayer = false;
							}else{
								pagerPosition = 0;
							}
							TextView titulo = (TextView)dialogS.findViewById(R.id.tituloPlayer);
							titulo.setText("SERIE "+serieSeleccionada+" - "+(pagerPosition+1)+"/"+thumbsUrls.length);
							//Lista Thumb
							List<String> listaThumbs = new ArrayList<String>();
							listaImagenes.clear();
							// URLs are built for images 1..n: server +
							// "series/thumbnails/<study>/<series>/<n>.jpg" for thumbnails and the
							// same path without "thumbnails/" for full-size images.
							int numImagenes = Integer.parseInt(cantidadImagenes[position]);
							
							for(int x=1;x<=numImagenes;x++){
								String urlThumb = servidor+"series/thumbnails/"+idEstudioParticular+"/"+position+"/"+x+".jpg";
								String urlImagen = servidor+"series/"+idEstudioParticular+"/"+position+"/"+x+".jpg";
								listaThumbs.add(urlThumb);
								listaImagenes.add(urlImagen);
							}
							
							thumbsUrls = new String[listaThumbs.size()];
							listaThumbs.toArray(thumbsUrls);
							
							final ImageView imageView = (ImageView) dialogS.findViewById(R.id.thumbPlayer);
							// pagerPosition is either kept from the first opening or reset to 0,
							// and must be below the new series' thumbnail count.
							imageLoader.displayImage(thumbsUrls[pagerPosition], imageView, options);
							
							SeekBar barThumbs = (SeekBar)dialogS.findViewById(R.id.recorrerThumbs);
							// Setting progress fires the bar listener, which also syncs posicion1
							// with the new index.
							barThumbs.setProgress(pagerPosition);
							barThumbs.setMax(thumbsUrls.length-1);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// Closing stops playback, rebuilds the pager from the picked series' full-size
				// images if one was picked, and moves it to the bar's index.
				ImageButton btnCerrar = (ImageButton) dialogS.findViewById(R.id.btnCerrar);
				btnCerrar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (timer != null) {
							playerRun = false;
							timer.cancel();
							timer = null;
						}

						if (listaImagenes.size() != 0) {
							imageUrls = new String[listaImagenes.size()];
							listaImagenes.toArray(imageUrls);
						}

						pager = (CustomViewPager) findViewById(R.id.pager);
						pager.setAdapter(new ImagePagerAdapter(imageUrls));
						pager.setCurrentItem(barThumbs.getProgress());
						pagerPosition = barThumbs.getProgress();

						dialogS.dismiss();
					}
				});
				
				// Next stops playback and advances posicion1, wrapping to 1 after the last
				// thumbnail; with 5 thumbnails, 5 becomes 1 and progress 0. posicion2 and
				// posicion3 wrap to 1, or to 2 when the counter before them has just wrapped to 1.
				ImageButton btnNext = (ImageButton) dialogS.findViewById(R.id.btnNext);
				btnNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (timer != null) {
							playerRun = false;
							timer.cancel();
							timer = null;
						}

						if ((posicion1 + 1) > thumbsUrls.length) {
							if (posicion3 < thumbsUrls.length && posicion1 != thumbsUrls.length) {
								posicion1 = posicion3 + 1;
							}
							posicion1 = 1;
						} else {
							posicion1++;
						}

						if ((posicion2 + 1) > thumbsUrls.length) {
							posicion2 = 1;
							if (posicion1 == 1) {
								posicion2 = 2;
							}
						} else {
							posicion2++;
						}

						if ((posicion3 + 1) > thumbsUrls.length) {
							posicion3 = 1;
							if (posicion2 == 1) {
								posicion3 = 2;
							}
						} else {
							posicion3++;
						}

						pagerPosition = posicion1-1;
						barThumbs.setProgress((posicion1-1));

					}
				});
				
				// Stops a timer left over from before this dialog was opened, before the play
				// controls are wired.
				if(timer != null){
					timer.cancel();
				}

				// Play toggles on playerRun. When starting, it attaches a speed listener that
				// restarts the timer at progress+50 ms on every speed change. Adding 50 keeps the
				// period positive, as Timer.schedule rejects a period of zero or less; speed 0
				// steps every 50 ms.
				ImageButton btnPlay = (ImageButton) dialogS.findViewById(R.id.btnPlay);
				btnPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (playerRun) {
							playerRun = false;
							timer.cancel();
							timer = null;
						} else {
							SeekBar slideVel = (SeekBar)dialogS.findViewById(R.id.slideVel);
							slideVel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									
									if (timer != null) {
										playerRun = false;
										timer.cancel();
										timer = null;
									}
									playerRun = true;
									timer = new Timer();
									myPlayerTask = new PlayerTask();
									timer.schedule(myPlayerTask, 0, progress + 50);
								}
							});
							
							playerRun = true;
							timer = new Timer();
							myPlayerTask = new PlayerTask();
							timer.schedule(myPlayerTask, 0, slideVel.getProgress() + 50);

						}
					}
				});
				
				// Ver stops playback and moves the existing pager to the bar's index without
				// replacing its image list.
				ImageButton btnVer = (ImageButton) dialogS.findViewById(R.id.btnVer);
				btnVer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (timer != null) {
							playerRun = false;
							timer.cancel();
							timer = null;
						}

						pager.setCurrentItem(barThumbs.getProgress());
						pagerPosition = barThumbs.getProgress();
						dialogS.dismiss();
					}
				});
				
				// Back decrements each counter, wrapping to the thumbnail count when it would
				// reach 0; with 5 thumbnails, posicion1 1 becomes 5 and progress 4.
				ImageButton btnBack = (ImageButton) dialogS.findViewById(R.id.btnBack);
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (timer != null) {
							playerRun = false;
							timer.cancel();
							timer = null;
						}

						if ((posicion1-1) <= 0) {
							posicion1 = thumbsUrls.length;
						} else {
							posicion1--;
						}

						if ((posicion2-1) <= 0) {
							posicion2 = thumbsUrls.length;
						} else {
							posicion2--;
						}

						if ((posicion3-1) <= 0) {
							posicion3 = thumbsUrls.length;
						} else {
							posicion3--;
						}

						pagerPosition = posicion1-1;
						barThumbs.setProgress((posicion1-1));

					}
				});
			}
		});
		
		// The "reproducirtodo" extra must be present. The value "1" opens the same player at once
		// with the spinner on entry 0, so the callback Spinner delivers for its initial selection
		// starts PlayerAllTask.
		String modalidadAccion = bundle.getString("reproducirtodo");

		if (modalidadAccion.equalsIgnoreCase("1")) {
			dialogS = new Dialog(activity);
			dialogS.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogS.setContentView(R.layout.playerrep);
			dialogS.show();
			listaImagenes = new ArrayList<String>();
			String[] cantidadSeriesMostrar = new String[cantidadImagenes.length];
			cantidadSeriesMostrar[0]="Todas las series";
			for(int i=1;i<cantidadImagenes.length;i++){
				cantidadSeriesMostrar[i]="Serie "+i;
			}
			
			TextView titulo = (TextView)dialogS.findViewById(R.id.tituloPlayer);
			titulo.setText("SERIE "+serieSeleccionada+" - "+(pagerPosition+1)+"/"+thumbsUrls.length);
			
			final ImageView imageView = (ImageView) dialogS.findViewById(R.id.thumbPlayer);
			imageLoader.displayImage(thumbsUrls[pagerPosition], imageView, options);
			
			final SeekBar barThumbs = (SeekBar)dialogS.findViewById(R.id.recorrerThumbs);
			barThumbs.setProgress(pagerPosition);
			barThumbs.setMax(thumbsUrls.length-1);
			barThumbs.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
			
			SeekBar slideVel = (SeekBar)dialogS.findViewById(R.id.slideVel);
			slideVel.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
			
			barThumbs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					TextView titulo = (TextView)dialogS.findViewById(R.id.tituloPlayer);
					titulo.setText("SERIE "+serieSeleccionada+" - "+(progress+1)+"/"+thumbsUrls.length);
										
					imageLoader.displayImage(thumbsUrls[progress], imageView, options2);
					Log.i("Moviendo", "error");
					posicion1 = progress+1;
				}
			});
			
			Spinner spinner = (Spinner)dialogS.findViewById(R.id.spinner);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, cantidadSeriesMostrar);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);
			// Entry 0 is "Todas las series", which is what starts playback across all series on
			// this path.
			spinner.setSelection(0);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					Log.i("Seleccionado", parent.getItemAtPosition(position).toString());
					
					if(parent.getItemAtPosition(position).toString().equalsIgnoreCase("Todas las series")){
						SeekBar slideVel = (SeekBar)dialogS.findViewById(R.id.slideVel);
						if (timer != null) {
							timer.cancel();
						}
						playerRun = true;
						timer = new Timer();
						myPlayerAllTask = new PlayerAllTask();
						timer.schedule(myPlayerAllTask, 0, slideVel.getProgress() + 50);
					}else{
						Log.i("Entra", "spinner");
						if (timer != null) {
							playerRun = false;
							timer.cancel();
							timer = null;
						}
						
						serieSeleccionada = position;
						
						// On this path vieneBotonPlayer is false unless the player button set it,
						// so picking a single series here starts from its first image.
						if(vieneBotonPlayer){
							vieneBotonPlayer = false;
						}else{
							pagerPosition = 0;
						}
						TextView titulo = (TextView)dialogS.findViewById(R.id.tituloPlayer);
						titulo.setText("SERIE "+serieSeleccionada+" - "+(pagerPosition+1)+"/"+thumbsUrls.length);
						//Lista Thumb
						List<String> listaThumbs = new ArrayList<String>();
						listaImagenes.clear();
						int numImagenes = Integer.parseInt(cantidadImagenes[position]);
						
						for(int x=1;x<=numImagenes;x++){
							String urlThumb = servidor+"series/thumbnails/"+idEstudioParticular+"/"+position+"/"+x+".jpg";
							String urlImagen = servidor+"series/"+idEstudioParticular+"/"+position+"/"+x+".jpg";
							listaThumbs.add(urlThumb);
							listaImagenes.add(urlImagen);
						}
						
						thumbsUrls = new String[listaThumbs.size()];
						listaThumbs.toArray(thumbsUrls);
						
						final ImageView imageView = (ImageView) dialogS.findViewById(R.id.thumbPlayer);
						imageLoader.displayImage(thumbsUrls[pagerPosition], imageView, options);
						
						SeekBar barThumbs = (SeekBar)dialogS.findViewById(R.id.recorrerThumbs);
						barThumbs.setProgress(pagerPosition);
						barThumbs.setMax(thumbsUrls.length-1);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			ImageButton btnCerrar = (ImageButton) dialogS.findViewById(R.id.btnCerrar);
			btnCerrar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (timer != null) {
						playerRun = false;
						timer.cancel();
						timer = null;
					}

					// With no series picked, imageUrls keeps the intent's list and only the page
					// index changes.
					if (listaImagenes.size() != 0) {
						imageUrls = new String[listaImagenes.size()];
						listaImagenes.toArray(imageUrls);
					}

					pager = (CustomViewPager) findViewById(R.id.pager);
					pager.setAdapter(new ImagePagerAdapter(imageUrls));
					pager.setCurrentItem(barThumbs.getProgress());
					pagerPosition = barThumbs.getProgress();

					dialogS.dismiss();
				}
			});
			
			ImageButton btnNext = (ImageButton) dialogS.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (timer != null) {
						playerRun = false;
						timer.cancel();
						timer = null;
					}

					// Stepping is the same as the player button's Next: posicion1 wraps from the
					// last thumbnail back to 1.
					if ((posicion1 + 1) > thumbsUrls.length) {
						if (posicion3 < thumbsUrls.length && posicion1 != thumbsUrls.length) {
							posicion1 = posicion3 + 1;
						}
						posicion1 = 1;
					} else {
						posicion1++;
					}

					if ((posicion2 + 1) > thumbsUrls.length) {
						posicion2 = 1;
						if (posicion1 == 1) {
							posicion2 = 2;
						}
					} else {
						posicion2++;
					}

					if ((posicion3 + 1) > thumbsUrls.length) {
						posicion3 = 1;
						if (posicion2 == 1) {
							posicion3 = 2;
						}
					} else {
						posicion3++;
					}

					pagerPosition = posicion1-1;
					barThumbs.setProgress((posicion1-1));

				}
			});
			
			// Any timer still running is stopped before the play button is wired.
			if(timer != null){
				timer.cancel();
			}

			ImageButton btnPlay = (ImageButton) dialogS.findViewById(R.id.btnPlay);
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Playback here uses PlayerTask, which loops within the current series, unlike
					// the all-series task the spinner starts.
					if (playerRun) {
						playerRun = false;
						timer.cancel();
						timer = null;
					} else {
						SeekBar slideVel = (SeekBar)dialogS.findViewById(R.id.slideVel);
						slideVel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								
								if (timer != null) {
									playerRun = false;
									timer.cancel();
									timer = null;
								}
								playerRun = true;
								timer = new Timer();
								myPlayerTask = new PlayerTask();
								timer.schedule(myPlayerTask, 0, progress + 50);
							}
						});
						
						playerRun = true;
						timer = new Timer();
						myPlayerTask = new PlayerTask();
						timer.schedule(myPlayerTask, 0, slideVel.getProgress() + 50);

					}
				}
			});
			
			ImageButton btnVer = (ImageButton) dialogS.findViewById(R.id.btnVer);
			btnVer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (timer != null) {
						playerRun = false;
						timer.cancel();
						timer = null;
					}

					// The pager keeps its current adapter; only its index follows the thumbnail
					// bar.
					pager.setCurrentItem(barThumbs.getProgress());
					pagerPosition = barThumbs.getProgress();
					dialogS.dismiss();
				}
			});
			
			ImageButton btnBack = (ImageButton) dialogS.findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (timer != null) {
						playerRun = false;
						timer.cancel();
						timer = null;
					}

					// Each counter wraps to the thumbnail count instead of reaching 0.
					if ((posicion1-1) <= 0) {
						posicion1 = thumbsUrls.length;
					} else {
						posicion1--;
					}

					if ((posicion2-1) <= 0) {
						posicion2 = thumbsUrls.length;
					} else {
						posicion2--;
					}

					if ((posicion3-1) <= 0) {
						posicion3 = thumbsUrls.length;
					} else {
						posicion3--;
					}

					pagerPosition = posicion1-1;
					barThumbs.setProgress((posicion1-1));

				}
			});
		}

	}

	/**
	 * Same toggle as the pages' single-tap listener.
	 */
	public void showhide(View v) {
		Log.i("Prueba", "Tap");
		if (show == true) {
			ocultar();
		} else {
			mostrar();
		}
	}

	/**
	 * Slides the top bar up by getY()-getHeight() and the filter panel down by getY()+getHeight()
	 * over 500 ms; fillAfter keeps them drawn at the end. A bar at y 0 and 80 px high moves by
	 * -80, so it ends just above the screen.
	 */
	public void ocultar() {
		LinearLayout barra = (LinearLayout) findViewById(R.id.Barra);

		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, barra.getY() - barra.getHeight());
		anim.setDuration(500);
		anim.setFillAfter(true);
		barra.startAnimation(anim);
		
		LinearLayout barra2 = (LinearLayout) findViewById(R.id.Filtros);

		TranslateAnimation anim2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, barra2.getY() + barra2.getHeight());
		anim2.setDuration(500);
		anim2.setFillAfter(true);
		barra2.startAnimation(anim2);
		
		brilloBar = (SeekBar) findViewById(R.id.brillobar);
		contrasteBar = (SeekBar) findViewById(R.id.contrastebar);
		saturacionBar = (SeekBar) findViewById(R.id.saturacionbar);
		hueBar = (SeekBar) findViewById(R.id.huebar);

		// Moved views keep their layout bounds, so the bars are disabled to stop touches on their
		// old area.
		brilloBar.setEnabled(false);
		contrasteBar.setEnabled(false);
		saturacionBar.setEnabled(false);
		hueBar.setEnabled(false);

		show = false;
	}

	/**
	 * Reverses ocultar: each view starts from the same offset and animates back to 0 over 500 ms.
	 */
	public void mostrar() {
		LinearLayout barra = (LinearLayout) findViewById(R.id.Barra);

		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, barra.getY() - barra.getHeight(), 0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		barra.startAnimation(anim);
		
		LinearLayout barra2 = (LinearLayout) findViewById(R.id.Filtros);

		TranslateAnimation anim2 = new TranslateAnimation(0.0f, 0.0f, barra2.getY() + barra2.getHeight(), 0f);
		anim2.setDuration(500);
		anim2.setFillAfter(true);
		barra2.startAnimation(anim2);
		
		brilloBar = (SeekBar) findViewById(R.id.brillobar);
		contrasteBar = (SeekBar) findViewById(R.id.contrastebar);
		saturacionBar = (SeekBar) findViewById(R.id.saturacionbar);
		hueBar = (SeekBar) findViewById(R.id.huebar);
		
		brilloBar.setEnabled(true);
		contrasteBar.setEnabled(true);
		saturacionBar.setEnabled(true);
		hueBar.setEnabled(true);
		
		show = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under STATE_POSITION so onCreate can restore the page.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
		
	}

	/**
	 * Reads the four bar values, builds a filter with ColorFilterGenerator.adjustColor and applies
	 * it to imagenActual; all four bars and imagenActual must already be looked up.
	 */
	private void setColorFilter(ImageView iv)
	{
		int brilloValue = brilloBar.getProgress();
		int contrasteValue = contrasteBar.getProgress();
		int saturacionValue = saturacionBar.getProgress();
		int hueValue = hueBar.getProgress();

		Log.i("Datos", "Brillo: "+brilloValue+"--Contraste: "+contrasteValue);

		imagenActual.setColorFilter(ColorFilterGenerator.adjustColor(brilloValue, contrasteValue, saturacionValue, hueValue));
	}

	/**
	 * Each page inflates item_pager_image and loads one URL. setPrimaryItem moves imagenActual to
	 * the visible page and reapplies the filter, so the bar settings follow the user across
	 * swipes. finishUpdate keeps the label and pagerPosition in step.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Fixed per adapter instance; showing another list means setting a new adapter, as the
		 * player's close button does.
		 */
		private String[] images;
		private LayoutInflater inflater;
		private View mCurrentView;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object returned by instantiateItem is the page view itself, so it is removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
			Button btnImagen = (Button) findViewById(R.id.botonImagen);
			btnImagen.setText(pager.getCurrentItem()+1 + " de " + images.length);
			pagerPosition = pager.getCurrentItem();
		}

		@Override
		public int getCount() {
			return images.length;
		}

		/**
		 * Called repeatedly as pages settle. It reattaches the bar listener, finds the page's zoom
		 * view and reapplies the current bar values, so the newly visible page gets the same
		 * filter.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Log.i("Imagen", position+"");
			mCurrentView = (View) object;
			brilloBar = (SeekBar) findViewById(R.id.brillobar);
			contrasteBar = (SeekBar) findViewById(R.id.contrastebar);
			saturacionBar = (SeekBar) findViewById(R.id.saturacionbar);
			hueBar = (SeekBar) findViewById(R.id.huebar);
			
			brilloBar.setOnSeekBarChangeListener(colorBarChangeListener);
			contrasteBar.setOnSeekBarChangeListener(colorBarChangeListener);
			saturacionBar.setOnSeekBarChangeListener(colorBarChangeListener);
			hueBar.setOnSeekBarChangeListener(colorBarChangeListener);
			
			
			imagenActual = (ImageViewTouch)mCurrentView.findViewById(R.id.image);
			setColorFilter(imagenActual);
		}
		
		/**
		 * The layout is inflated without attaching so that addView can place it at index 0; the
		 * returned layout is the key isViewFromObject compares.
		 */
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			
			brilloBar = (SeekBar) findViewById(R.id.brillobar);
			contrasteBar = (SeekBar) findViewById(R.id.contrastebar);
			saturacionBar = (SeekBar) findViewById(R.id.saturacionbar);
			hueBar = (SeekBar) findViewById(R.id.huebar);
			
			brilloBar.setOnSeekBarChangeListener(colorBarChangeListener);
			contrasteBar.setOnSeekBarChangeListener(colorBarChangeListener);
			saturacionBar.setOnSeekBarChangeListener(colorBarChangeListener);
			hueBar.setOnSeekBarChangeListener(colorBarChangeListener);
			
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			final ImageViewTouch imageView = (ImageViewTouch) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			// The loading spinner is shown while the image loads and hidden on failure or
			// completion.
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// The message depends on the failure type; the five cases listed are the only
					// ones mapped.
					String message = null;
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "Input/Output error";
						break;
					case DECODING_ERROR:
						message = "Image can't be decoded";
						break;
					case NETWORK_DENIED:
						message = "Downloads are denied";
						break;
					case OUT_OF_MEMORY:
						message = "Out Of Memory error";
						break;
					case UNKNOWN:
						message = "Unknown error";
						break;
					}
					Toast.makeText(ImagePagerActivity.this, message, Toast.LENGTH_SHORT).show();
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);

					// The loaded bitmap is set on the zoom view and reset to scale 1.0 over 100
					// ms.
					imageView.setImageBitmap(loadedImage, null, -1, -1);

					imageView.zoomTo(1.0f, 100);
					
					// A single tap on the image toggles the bars with the same logic as showhide.
					imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
						@Override
						public void onSingleTapConfirmed() {
							Log.i("Prueba", "Tap");
							if (show == true) {
								ocultar();
							} else {
								mostrar();
							}
						}
					});
					
					brilloBar = (SeekBar) findViewById(R.id.brillobar);
					contrasteBar = (SeekBar) findViewById(R.id.contrastebar);
					saturacionBar = (SeekBar) findViewById(R.id.saturacionbar);
					hueBar = (SeekBar) findViewById(R.id.huebar);
					brilloBar.setOnSeekBarChangeListener(colorBarChangeListener);
					contrasteBar.setOnSeekBarChangeListener(colorBarChangeListener);
					saturacionBar.setOnSeekBarChangeListener(colorBarChangeListener);
					hueBar.setOnSeekBarChangeListener(colorBarChangeListener);
				}
			});
			
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		/**
		 * Any progress change, from a drag or from setProgress, reapplies the filter to
		 * imagenActual.
		 */
		SeekBar.OnSeekBarChangeListener colorBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				setColorFilter(imagenActual);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		};

		/**
		 * Inside this adapter, unqualified setColorFilter calls resolve to this method rather than
		 * the activity's; both compute the same filter.
		 */
		private void setColorFilter(ImageView iv)
        {
            int brilloValue = brilloBar.getProgress();
            int contrasteValue = contrasteBar.getProgress();
            int saturacionValue = saturacionBar.getProgress();
            int hueValue = hueBar.getProgress();

            Log.i("Datos", "Brillo: "+brilloValue+"--Contraste: "+contrasteValue);
            
            imagenActual.setColorFilter(ColorFilterGenerator.adjustColor(brilloValue, contrasteValue, saturacionValue, hueValue));
        }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own view, so identity comparison is enough.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	
	/**
	 * TimerTask runs on the timer thread, so each tick posts its work to the UI thread, where it
	 * reads and writes the shared fields and views. Past the last thumbnail it moves to the next
	 * series, wrapping from the last to 1 so entry 0 is skipped, and rebuilds thumbsUrls and
	 * listaImagenes.
	 */
	class PlayerAllTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					Log.i("Reproducir", "Todo");
					
					SeekBar barThumbs = (SeekBar) dialogS.findViewById(R.id.recorrerThumbs);

					if ((posicion1 + 1) > thumbsUrls.length) {
						posicion1 = 1;
						serieSeleccionada++;
						
						// With 4 counts, series 3 is followed by series 1.
						if(serieSeleccionada >= cantidadImagenes.length){
							serieSeleccionada = 1;
						}
						
						//Lista Thumb
						List<String> listaThumbs = new ArrayList<String>();
						listaImagenes.clear();
						int numImagenes = Integer.parseInt(cantidadImagenes[serieSeleccionada]);
						
						for(int x=1;x<=numImagenes;x++){
							String urlThumb = servidor+"series/thumbnails/"+idEstudioParticular+"/"+serieSeleccionada+"/"+x+".jpg";
							String urlImagen = servidor+"series/"+idEstudioParticular+"/"+serieSeleccionada+"/"+x+".jpg";
							listaThumbs.add(urlThumb);
							listaImagenes.add(urlImagen);
						}
						
						thumbsUrls = new String[listaThumbs.size()];
						listaThumbs.toArray(thumbsUrls);
						
					}else{
						posicion1++;
					}

					Log.i("Entrega todas", "Seccion: "+serieSeleccionada+" Imagen: "+posicion1);
					
					pagerPosition = posicion1-1;
					// Max is set before progress because the new series may have more thumbnails,
					// and setProgress clamps to the current max.
					barThumbs.setMax(thumbsUrls.length-1);
					barThumbs.setProgress((posicion1-1));

				}
			});
		}
	}
	
	/**
	 * Steps like the Next button and loops inside the current series; the UI work is posted to the
	 * UI thread for the same reason as in PlayerAllTask.
	 */
	class PlayerTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					SeekBar barThumbs = (SeekBar) dialogS.findViewById(R.id.recorrerThumbs);

					if ((posicion1 + 1) > thumbsUrls.length) {
						if (posicion3 < thumbsUrls.length && posicion1 != thumbsUrls.length) {
							posicion1 = posicion3 + 1;
						}
						posicion1 = 1;
					} else {
						posicion1++;
					}

					if ((posicion2 + 1) > thumbsUrls.length) {
						posicion2 = 1;
						if (posicion1 == 1) {
							posicion2 = 2;
						}
					} else {
						posicion2++;
					}

					if ((posicion3 + 1) > thumbsUrls.length) {
						posicion3 = 1;
						if (posicion2 == 1) {
							posicion3 = 2;
						}
					} else {
						posicion3++;
					}

					pagerPosition = posicion1-1;
					barThumbs.setProgress((posicion1-1));

				}
			});
		}
	}
	
	/**
	 * Fetches the study's series list in the background and shows it in a dialog. onPreExecute and
	 * onPostExecute run on the UI thread; doInBackground builds one map per serie element from
	 * oeNumeroSerie, oeImagenes and id.
	 */
	public class ParserSeries extends AsyncTask<String, Float, ArrayList<HashMap<String, String>>> {
		@Override
		protected void onPreExecute() {
			dialog.setProgress(0);
			dialog.setMax(100);
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(Float... valores) {
			// Maps a fraction to percent: 0.42 becomes 42.
			int p = Math.round(100 * valores[0]);
			dialog.setProgress(p);
		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> respuestaParser) {

			dialog.dismiss();

			// A null result, returned when the XML cannot be parsed, shows nothing; an empty list
			// shows the error toast.
			if(respuestaParser != null ){
				if(respuestaParser.size() != 0){
					final Dialog dialog2 = new Dialog(activity);
					dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog2.setContentView(R.layout.imagenesestudio);
					dialog2.show();

					list2 = (ListView) dialog2.findViewById(R.id.list2);
					
					ImageButton btnPlayer = (ImageButton) dialog2.findViewById(R.id.playerButton);
					// The list layout's player button is hidden in this dialog.
					btnPlayer.setVisibility(View.INVISIBLE);
					
					adapter2 = new AdapterEstudios(activity, respuestaParser);
					list2.setAdapter(adapter2);
					
					// A tap stores the row index under "serie", that row's image count under
					// "imagenes" and inicio = 1 in the "Serie" preferences, commits synchronously
					// and finishes this activity. The row index, not oeNumeroSerie, is what gets
					// stored.
					list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							dialog2.dismiss();
							
							SharedPreferences preferences = activity.getSharedPreferences ("Serie", MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt(KEY_SERIE, position);
							// oeImagenes must be a decimal number, or Integer.parseInt throws
							// NumberFormatException.
							editor.putInt("imagenes", Integer.parseInt(respuestaParser.get(position).get(KEY_OEIMAGENES)));
							editor.putInt("inicio", 1);
							editor.commit();
							
							overridePendingTransition(R.anim.fadein, R.anim.fadeout);
							finish();
						}
					});
				}else{
					Toast.makeText(activity, "Error en la respuesta, intente m\u00e1s tarde", Toast.LENGTH_LONG).show();
				}
			}

		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... arg0) {
			Log.i("Empieza parser series", "inicio");
			// The field is replaced on every run, and the same list is what the task returns.
			respuestaParser = new ArrayList<HashMap<String, String>>();

			if (isNetworkAvailable()) {
				XMLParser parser = new XMLParser();
				String xml = parser.getXmlFromUrl(URL); // getting XML
				Document doc = parser.getDomElement(xml); // getting DOM element

				if (doc == null) {
					dialog.dismiss();
					return null;
				}
				// KEY_SERIE doubles as the XML element name of each series entry.
				NodeList nl = doc.getElementsByTagName(KEY_SERIE);
				Log.i("Empieza parser", "Leyendo");
				// looping through all <serie> nodes
				for (int i = 0; i < nl.getLength(); i++) {
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					Element e = (Element) nl.item(i);
					// adding each child node to HashMap key => value
					map.put(KEY_OENUMEROSERIE, parser.getValue(e, KEY_OENUMEROSERIE));
					map.put(KEY_OEIMAGENES, parser.getValue(e, KEY_OEIMAGENES));
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					
					Log.i("Empieza parser", "ciclo");

					// adding HashList to ArrayList
					respuestaParser.add(map);
				}
			} else {
				// Offline, the empty list reaches onPostExecute, which then also shows its error
				// toast after this no-internet toast.
				dialog.dismiss();
				
				// Toasts must be shown from the UI thread, and doInBackground runs off it.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "No hay internet, intente m\u00e1s tarde", Toast.LENGTH_LONG).show();
					}
				});

			}
			return respuestaParser;
		}

		/**
		 * Only checks that the system reports an active network, not that the server answers.
		 */
		private boolean isNetworkAvailable() {
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			// no active network means no connection
			if (activeNetwork != null) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Opens a new DatabaseHandler into db, loads the notes for the current server, user and study,
	 * and binds them to listMensaje, which the comments dialog must already have set.
	 */
	public void rellenarMensajes() {
		listMensaje.setAdapter(null);
		db = new DatabaseHandler(activity);
		List<NotasDatos> data = db.getAllNotas(new NotasDatos("", servidor, usuario, idEstudioParticular, "", ""));

		adapterMensaje = new LazyAdapterMensajes(activity, data, "a", "b", "c");
		listMensaje.setAdapter(adapterMensaje);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops playback so no task keeps posting to the gone dialog, then closes the last
		// database handle.
		if (timer != null) {
			playerRun = false;
			timer.cancel();
			timer = null;
		}
		
		if(db!=null){
			db.close();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Playback stops whenever the activity leaves the foreground.
		if (timer != null) {
			playerRun = false;
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Also cancels on resume, so playback never restarts by itself; the user has to press play
		// again.
		if (timer != null) {
			playerRun = false;
			timer.cancel();
			timer = null;
		}
	}
}
