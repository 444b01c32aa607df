/*
 * Shared Robolectric base for the app's screen tests. Each test class starts one HTTP server from
 * stubs/server/datos on a free port, and before every test its address is saved as a server so
 * that the launcher lists it. Helpers walk the screens in a user's order: launcher, login, search,
 * series dialog, grid. Every action is followed by a run of the main looper to drain posted work,
 * and esperar polls for work done on other threads such as image downloads.
 */
package com.torvono.smr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.NotasDatos;
import com.torvono.BaseDatos.ServidoresDatos;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servidor.ServidorImagenes;

/** Starts the stand-in server and walks the app from its launcher the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

	/**
	 * Shared by all tests of a class. url ends in "/" so paths such as "series/..." are appended
	 * directly.
	 */
	protected static HttpServer servidor;
	protected static String url;

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		// Port 0 lets the system pick a free port, read back from the server's address.
		servidor = ServidorImagenes.iniciar(0, new File("stubs/server/datos"));
		url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void detenerServidor() {
		servidor.stop(0);
	}

	@Before
	public void guardarServidor() {
		// AsyncTask work runs at once on the calling thread; its onPostExecute waits for idle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Saves the server before every test, so the launcher has a row to tap.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addServidor(new ServidoresDatos("", "Local", url));
	}

	@After
	public void soltarImagenes() {
		// The image loader is a process-wide singleton. Destroying it after each test lets the
		// next test's activities initialise it again.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (images load on their own threads). */
	protected static void esperar(Callable<Boolean> condicion) throws Exception {
		// Up to 200 tries 25 ms apart, about five seconds plus idling time, before the test fails.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condicion.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("no se cumplió a tiempo");
	}

	/** Waits until the app's image loader has fetched that path of the server. */
	protected static void esperarDescarga(String ruta) throws Exception {
		// The path is joined to url because the disc cache is asked for the file of the full URL.
		esperar(() -> ImageLoader.getInstance().getDiscCache().get(url + ruta).exists());
	}

	protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		// setup takes the activity through create, start, resume and visible, and idle then runs
		// what it posted.
		T activity = Robolectric.buildActivity(clase, intent).setup().get();
		idle();
		return activity;
	}

	protected static Intent siguiente(Activity activity) {
		// Takes the next intent the activity started, so each call consumes one; it fails when
		// there is none.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	protected static void clic(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void escribir(Activity activity, int id, String texto) {
		((EditText) activity.findViewById(id)).setText(texto);
	}

	protected static String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	protected static View fila(ListView lista, int posicion) {
		// Builds a new row view from the adapter, so it works on lists that were never laid out.
		return lista.getAdapter().getView(posicion, null, lista);
	}

	protected static void tocarFila(ListView lista, int posicion) {
		// Passes the row as the clicked view and its position as the id too, then idles so the
		// dialog or activity it opens is ready.
		lista.performItemClick(fila(lista, posicion), posicion, posicion);
		idle();
	}

	protected static ListView listaDelDialogo(int id) {
		return (ListView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** The launcher activity that the manifest declares. */
	protected static Servidores abrirInicio() throws Exception {
		// Resolves the launcher as the system would, from this package's MAIN/LAUNCHER filter, and
		// casts it to Servidores, so a different launcher fails here.
		Intent inicio = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.torvono.smr2");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(inicio, 0);
		return (Servidores) abrir(Class.forName(info.activityInfo.name).asSubclass(Activity.class), inicio);
	}

	protected static LoginActivity abrirLogin() throws Exception {
		Servidores servidores = abrirInicio();
		// Taps row 0 of the server list and opens LoginActivity with the intent that the tap
		// started.
		tocarFila(servidores.list, 0);
		return abrir(LoginActivity.class, siguiente(servidores));
	}

	/** The intent with which a login to the newest saved server opens the search screen. */
	protected static Intent intentMenu(String usuario, String contra) throws Exception {
		LoginActivity login = abrirLogin();
		escribir(login, R.id.editUsuario, usuario);
		escribir(login, R.id.editContra, contra);
		clic(login, R.id.botonEntrar);
		// The click must start the menu, or siguiente fails.
		return siguiente(login);
	}

	protected static MenuActivity abrirMenu(String usuario, String contra) throws Exception {
		return abrir(MenuActivity.class, intentMenu(usuario, contra));
	}

	/** MenuActivity's intent for the grid of a series of study 101 (AN3001); series 0 presses the player button. */
	protected static Intent intentGrid(int serie) throws Exception {
		MenuActivity menu = abrirMenu("medico", "clave123");
		escribir(menu, R.id.editIDEstudio, "AN3001");
		clic(menu, R.id.botonBuscar);
		tocarFila(menu.list, 0);
		// Series 0 presses the dialog's player button; series n taps row n-1.
		if (serie == 0) {
			ShadowDialog.getLatestDialog().findViewById(R.id.playerButton).performClick();
		} else {
			tocarFila(listaDelDialogo(R.id.list2), serie - 1);
		}
		return siguiente(menu);
	}

	/** Info, notes and report of study 101, as the grid and the viewer show them. */
	protected static void comprobarInfoNotasYReporte(Activity activity) throws Exception {
		clic(activity, R.id.botonInfo);
		View info = fila(listaDelDialogo(R.id.list), 0);
		assertEquals("JUAN PÉREZ LÓPEZ", texto(info, R.id.nombre));
		assertEquals("AN3001", texto(info, R.id.an));
		assertEquals("ID: P001", texto(info, R.id.id));
		assertEquals("DOB: 1970-03-12", texto(info, R.id.fecha));
		assertEquals("Resonancia de rodilla", texto(info, R.id.estudio));

		// A note on study 102 is saved first, and the dialog for study 101 must leave it out and
		// list only its own two.
		new DatabaseHandler(activity).addNotas(new NotasDatos("", url, "medico", "102", "2026/01/01 10:00:00", "Otro estudio"));
		clic(activity, R.id.botonComentarios);
		Dialog notas = ShadowDialog.getLatestDialog();
		// The notes are typed and sent one after another. The list shows the newest first, with a
		// timestamp shaped yyyy/MM/dd HH:mm:ss in its series field.
		for (String nota : new String[] { "Primera", "Segunda" }) {
			((EditText) notas.findViewById(R.id.mensajeEscrito)).setText(nota);
			notas.findViewById(R.id.comentar).performClick();
		}
		ListView lista = (ListView) notas.findViewById(R.id.list);
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Segunda", texto(fila(lista, 0), R.id.imagenes));
		assertEquals("Primera", texto(fila(lista, 1), R.id.imagenes));
		assertTrue(texto(fila(lista, 1), R.id.series).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));

		clic(activity, R.id.botonReporte);
		WebActivity web = abrir(WebActivity.class, siguiente(activity));
		WebView vista = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// The report URL names the study's PDF and the user. Fetching it must return bytes
		// starting with the PDF signature.
		String reporte = shadowOf(vista).getLastLoadedUrl();
		assertEquals(url + "reporte?nombre=101.pdf&uid=medico", reporte);
		try (InputStream pdf = new URL(reporte).openStream()) {
			assertEquals("%PDF", new String(pdf.readNBytes(4), "US-ASCII"));
		}
	}
}
