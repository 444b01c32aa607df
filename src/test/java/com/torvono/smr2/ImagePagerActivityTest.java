/*
 * Tests the image viewer as the grid opens it on series 1 of study 101, which has four images. The
 * tests cover the page counter, the colour filter bars and their reset, and toggling the controls.
 * They also cover the player dialog with its wrap-round, playback and series spinner, the series
 * chooser that hands the choice back to the grid, and the no-network warning. The grid's
 * controller is kept so that a test can pause and resume the grid around the viewer.
 */
package com.torvono.smr2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvono.smr2.Cuadritos.ImageGridActivity;
import com.torvono.smr2.Cuadritos.ImagePagerActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ImagePagerActivityTest extends PruebaApp {

	/**
	 * Controller of the grid that opened the viewer. laSerieElegidaVuelveALaCuadricula pauses and
	 * resumes it to see the chosen series reach the grid.
	 */
	private ActivityController<ImageGridActivity> grid;

	/** The viewer as the grid opens it (series 1 of study 101, 4 images) at the image at that position. */
	private ImagePagerActivity abrirVisor(int serie, int posicion) throws Exception {
		// setup takes the grid through create, start and resume. idle then runs its posted work
		// before any tap.
		grid = Robolectric.buildActivity(ImageGridActivity.class, intentGrid(serie)).setup();
		idle();
		// With series 0 the grid starts the viewer on its own, so nothing is clicked. Either way
		// the viewer's intent is the next one started.
		if (serie != 0) {
			((GridView) grid.get().findViewById(R.id.gridview)).performItemClick(null, posicion, posicion);
		}
		return abrir(ImagePagerActivity.class, siguiente(grid.get()));
	}

	private static String contador(ImagePagerActivity visor) {
		// Counter text on botonImagen, such as "3 de 4" for the third of four images.
		return texto(visor.getWindow().getDecorView(), R.id.botonImagen);
	}

	/** The image that the pager shows now. */
	private static ImageViewTouch mostrada(ImagePagerActivity visor) {
		ViewPager pager = (ViewPager) visor.findViewById(R.id.pager);
		// A ViewPager keeps neighbouring pages as children too. The shown page is the child whose
		// left edge equals the pager's scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ImageViewTouch) pager.getChildAt(i).findViewById(R.id.image);
			}
		}
		throw new AssertionError("no hay imagen mostrada");
	}

	/** A colour (r, g, b) as the filter on the shown image turns it. */
	private static int[] filtrar(ImagePagerActivity visor, int... rgb) {
		// Applies the 4x5 matrix the way Android does for an opaque colour. Each channel is the
		// row times (r, g, b, 255) plus the row's offset, clamped to 0..255 and rounded. For
		// example, row 1, 0, 0, 0, 50 turns grey 128 into 178.
		ColorMatrix matriz = new ColorMatrix();
		((ColorMatrixColorFilter) mostrada(visor).getColorFilter()).getColorMatrix(matriz);
		float[] m = matriz.getArray();
		int[] salida = new int[3];
		for (int i = 0; i < 3; i++) {
			float v = m[i * 5] * rgb[0] + m[i * 5 + 1] * rgb[1] + m[i * 5 + 2] * rgb[2] + m[i * 5 + 3] * 255 + m[i * 5 + 4];
			salida[i] = Math.round(Math.max(0, Math.min(255, v)));
		}
		return salida;
	}

	private static void mover(ImagePagerActivity visor, int barra, int valor) {
		((SeekBar) visor.findViewById(barra)).setProgress(valor);
	}

	/**
	 * Sends a down and, 50 ms later, an up at the same point, which is a tap. It then runs the
	 * main looper one virtual second ahead so delayed tap handling and animations start.
	 */
	private static void tocar(View vista) {
		long t = SystemClock.uptimeMillis();
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * The latest dialog is the player that botonPlayer just opened.
	 */
	private static Dialog abrirReproductor(ImagePagerActivity visor) {
		clic(visor, R.id.botonPlayer);
		return ShadowDialog.getLatestDialog();
	}

	private static String titulo(Dialog player) {
		return ((TextView) player.findViewById(R.id.tituloPlayer)).getText().toString();
	}

	/**
	 * Clicks a player button and runs the work it posted to the main looper.
	 */
	private static void pulsar(Dialog player, int boton) {
		player.findViewById(boton).performClick();
		idle();
	}

	@Test
	public void abreEnLaImagenDadaYCuentaAlPasar() throws Exception {
		// Position 2 is the third image, hence "3 de 4". The 64-pixel bitmap is the full image,
		// and moving to item 3 must update the counter.
		final ImagePagerActivity visor = abrirVisor(1, 2);
		assertEquals("3 de 4", contador(visor));
		esperar(() -> mostrada(visor).getDrawable() instanceof IBitmapDrawable
				&& ((IBitmapDrawable) mostrada(visor).getDrawable()).getBitmap().getWidth() == 64);
		((ViewPager) visor.findViewById(R.id.pager)).setCurrentItem(3);
		idle();
		assertEquals("4 de 4", contador(visor));
	}

	@Test
	public void losFiltrosCambianLosColoresYSeRestablecen() throws Exception {
		ImagePagerActivity visor = abrirVisor(1, 2);
		// With every bar at 0 the filter leaves a colour as it is, here (200, 50, 50).
		assertArrayEquals(new int[] { 200, 50, 50 }, filtrar(visor, 200, 50, 50));

		mover(visor, R.id.brillobar, 50);
		// Brightness raises grey by the same amount on all three channels.
		int[] gris = filtrar(visor, 128, 128, 128);
		assertTrue(gris[0] > 128 && gris[1] == gris[0] && gris[2] == gris[0]);
		mover(visor, R.id.brillobar, 0);

		mover(visor, R.id.contrastebar, 50);
		// Contrast pushes values away from the middle: 200 must rise and 60 must fall.
		assertTrue(filtrar(visor, 200, 200, 200)[0] > 200 && filtrar(visor, 60, 60, 60)[0] < 60);
		mover(visor, R.id.contrastebar, 0);

		mover(visor, R.id.saturacionbar, 50);
		// The colour starts with red 60 above green; saturation must widen that gap.
		int[] color = filtrar(visor, 180, 120, 120);
		assertTrue(color[0] - color[1] > 60);
		mover(visor, R.id.saturacionbar, 0);

		mover(visor, R.id.huebar, 120);
		// A hue turn of 120 degrees must make the reddish colour mostly green.
		int[] tono = filtrar(visor, 200, 50, 50);
		assertTrue(tono[1] > tono[0] && tono[1] > tono[2]);

		mover(visor, R.id.brillobar, 30);
		// botonActualizar puts all four bars back to 0 and the filter back to identity, even right
		// after brightness moved.
		clic(visor, R.id.botonActualizar);
		for (int barra : new int[] { R.id.brillobar, R.id.contrastebar, R.id.saturacionbar, R.id.huebar }) {
			assertEquals(0, ((SeekBar) visor.findViewById(barra)).getProgress());
		}
		assertArrayEquals(new int[] { 200, 50, 50 }, filtrar(visor, 200, 50, 50));
	}

	@Test
	public void ocultaYMuestraLasBarras() throws Exception {
		final ImagePagerActivity visor = abrirVisor(1, 2);
		// botonFiltros toggles the filter panel between invisible and visible, disabling its bars
		// while it is hidden.
		View filtros = visor.findViewById(R.id.Filtros);
		clic(visor, R.id.botonFiltros);
		assertEquals(View.INVISIBLE, filtros.getVisibility());
		assertFalse(visor.findViewById(R.id.brillobar).isEnabled());
		clic(visor, R.id.botonFiltros);
		assertEquals(View.VISIBLE, filtros.getVisibility());
		assertTrue(visor.findViewById(R.id.huebar).isEnabled());

		// Once the image has loaded, a tap on it disables the bars and starts an animation on
		// Barra. A second tap enables them again.
		esperar(() -> mostrada(visor).getDrawable() instanceof IBitmapDrawable);
		tocar(mostrada(visor));
		assertFalse(visor.findViewById(R.id.contrastebar).isEnabled());
		assertTrue(visor.findViewById(R.id.Barra).getAnimation() != null);
		tocar(mostrada(visor));
		assertTrue(visor.findViewById(R.id.contrastebar).isEnabled());
	}

	@Test
	public void elReproductorRecorreLasMiniaturasReproduceYMuestraLaElegida() throws Exception {
		ImagePagerActivity visor = abrirVisor(1, 2);
		Dialog player = abrirReproductor(visor);
		// The title reads "SERIE n - i/total". Next and back wrap round, so next from 4/4 gives
		// 1/4 and back from 1/4 gives 4/4.
		assertEquals("SERIE 1 - 3/4", titulo(player));
		pulsar(player, R.id.btnNext);
		assertEquals("SERIE 1 - 4/4", titulo(player));
		pulsar(player, R.id.btnNext);
		assertEquals("SERIE 1 - 1/4", titulo(player));
		pulsar(player, R.id.btnBack);
		assertEquals("SERIE 1 - 4/4", titulo(player));
		pulsar(player, R.id.btnBack);
		assertEquals("SERIE 1 - 3/4", titulo(player));

		// Play moves the title on by itself. A second press stops it, and after 300 ms and idling
		// the title must not have moved.
		pulsar(player, R.id.btnPlay);
		esperar(() -> !titulo(player).equals("SERIE 1 - 3/4"));
		pulsar(player, R.id.btnPlay);
		String parado = titulo(player);
		Thread.sleep(300);
		idle();
		assertEquals(parado, titulo(player));

		// btnVer closes the player and shows the image it stopped on. For example, "SERIE 1 - 2/4"
		// gives "2 de 4".
		pulsar(player, R.id.btnVer);
		assertFalse(player.isShowing());
		assertEquals(parado.substring(parado.indexOf('-') + 2, parado.indexOf('/')) + " de 4", contador(visor));
	}

	@Test
	public void elReproductorCambiaDeSerieYLaCargaAlCerrar() throws Exception {
		ImagePagerActivity visor = abrirVisor(1, 2);
		Dialog player = abrirReproductor(visor);
		((Spinner) player.findViewById(R.id.spinner)).setSelection(2);
		idle();
		// Spinner entry 2 selects series 2, so the title jumps to 1/2 and its first thumbnail is
		// fetched. Closing loads that series' two images into the pager.
		assertEquals("SERIE 2 - 1/2", titulo(player));
		esperarDescarga("series/thumbnails/101/2/1.jpg");

		pulsar(player, R.id.btnCerrar);
		assertFalse(player.isShowing());
		assertEquals(2, ((ViewPager) visor.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("1 de 2", contador(visor));
	}

	@Test
	public void todasLasSeriesSigueEnLaSerieSiguiente() throws Exception {
		// Position 3 is the last image of series 1. With spinner entry 0, playback runs past it
		// into series 2, which is left in the pager on close.
		ImagePagerActivity visor = abrirVisor(1, 3);
		Dialog player = abrirReproductor(visor);
		((Spinner) player.findViewById(R.id.spinner)).setSelection(0);
		esperar(() -> titulo(player).startsWith("SERIE 2 - "));
		pulsar(player, R.id.btnCerrar);
		assertEquals(2, ((ViewPager) visor.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void conReproducirTodoAbreElReproductorEnSeguida() throws Exception {
		// With series 0 the viewer opens the player itself, and the test waits for its title to
		// settle on 3/4.
		abrirVisor(0, 0);
		Dialog player = ShadowDialog.getLatestDialog();
		assertTrue(player.isShowing());
		esperar(() -> titulo(player).equals("SERIE 1 - 3/4"));
		pulsar(player, R.id.btnCerrar);
	}

	@Test
	public void muestraInfoNotasYReporteDelEstudio() throws Exception {
		comprobarInfoNotasYReporte(abrirVisor(1, 2));
	}

	@Test
	public void laSerieElegidaVuelveALaCuadricula() throws Exception {
		ImagePagerActivity visor = abrirVisor(1, 2);
		// The grid is paused as it would be behind the viewer, so resuming it later runs its
		// resume path.
		grid.pause();
		clic(visor, R.id.botonSerie);
		tocarFila(listaDelDialogo(R.id.list2), 1);
		// Row 1 of botonSerie's dialog must store serie 1, imagenes 2 and inicio 1 in the "Serie"
		// preferences and finish the viewer. The resumed grid then shows those two images.
		SharedPreferences serie = visor.getSharedPreferences("Serie", Context.MODE_PRIVATE);
		assertEquals(1, serie.getInt("serie", -1));
		assertEquals(2, serie.getInt("imagenes", -1));
		assertEquals(1, serie.getInt("inicio", -1));
		assertTrue(visor.isFinishing());

		grid.resume();
		assertEquals(2, ((GridView) grid.get().findViewById(R.id.gridview)).getAdapter().getCount());
		esperarDescarga("series/thumbnails/101/2/2.jpg");
	}

	@Test
	public void sinRedElBotonDeSeriesAvisa() throws Exception {
		ImagePagerActivity visor = abrirVisor(1, 2);
		shadowOf((ConnectivityManager) visor.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// the series are asked for on a worker thread, as on a device
		ShadowPausedAsyncTask.overrideExecutor(tarea -> new Thread(tarea).start());
		clic(visor, R.id.botonSerie);
		// The toast comes from a worker thread, so it is polled for rather than checked after one
		// idle.
		esperar(() -> ShadowToast.showedToast("No hay internet, intente m\u00e1s tarde"));
	}
}
