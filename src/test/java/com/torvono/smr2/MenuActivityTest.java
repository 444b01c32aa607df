/*
 * Tests the study search screen against the three studies an unfiltered search returns for this
 * user. It covers the modality and period buttons, the name, patient id and accession fields, and
 * sorting and clearing. It also covers the per-user history of opened studies and the series
 * dialog that builds the grid intent. Each test logs in again through the launcher and reads
 * results from each row's accession text.
 */
package com.torvono.smr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.joelapenna.foursquared.widget.SegmentedButton;
import com.sun.net.httpserver.HttpServer;
import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.ServidoresDatos;
import com.torvono.smr2.Cuadritos.ImageGridActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorImagenes;

public class MenuActivityTest extends PruebaApp {

	/** The accession numbers of the listed studies, in order. */
	private static List<String> resultados(MenuActivity menu) {
		// An absent adapter, as after clearing, reads as no results. Otherwise each row view is
		// built to read its accession.
		List<String> an = new ArrayList<String>();
		for (int i = 0; menu.list.getAdapter() != null && i < menu.list.getAdapter().getCount(); i++) {
			an.add(texto(fila(menu.list, i), R.id.an));
		}
		return an;
	}

	/**
	 * Clicks the button at that index in a SegmentedButton row, where index 0 is the first.
	 */
	private static void pulsar(MenuActivity menu, int segmentado, int boton) {
		((SegmentedButton) menu.findViewById(segmentado)).getChildAt(boton).performClick();
	}

	private static List<String> botones(MenuActivity menu, int segmentado) {
		SegmentedButton fila = (SegmentedButton) menu.findViewById(segmentado);
		List<String> textos = new ArrayList<String>();
		for (int i = 0; i < fila.getChildCount(); i++) {
			textos.add(((TextView) fila.getChildAt(i)).getText().toString());
		}
		return textos;
	}

	private static List<String> buscar(MenuActivity menu) {
		clic(menu, R.id.botonBuscar);
		return resultados(menu);
	}

	@Test
	public void lasModalidadesDelServidorFiltranLaBusqueda() throws Exception {
		MenuActivity menu = abrirMenu("medico", "clave123");
		// The modality buttons come from the server as Any, CT, MR and CR. CT keeps only AN1002,
		// and Any brings all three back.
		assertEquals(List.of("Any", "CT", "MR", "CR"), botones(menu, R.id.segmented));
		pulsar(menu, R.id.segmented, 1);
		assertEquals(List.of("AN1002"), buscar(menu));
		pulsar(menu, R.id.segmented, 0);
		assertEquals(3, buscar(menu).size());
	}

	@Test
	public void buscaPorNombreIdAccesionYPeriodo() throws Exception {
		MenuActivity menu = abrirMenu("medico", "clave123");
		// Part of the name in lower case finds the one study, whose row shows the name in
		// capitals.
		escribir(menu, R.id.editPaciente, "gómez");
		assertEquals(List.of("AN1002"), buscar(menu));
		assertEquals("MARÍA GÓMEZ RUIZ", texto(fila(menu.list, 0), R.id.nombre));

		escribir(menu, R.id.editPaciente, "");
		escribir(menu, R.id.editIDPaciente, "P003");
		assertEquals(List.of("AN2003"), buscar(menu));

		escribir(menu, R.id.editIDPaciente, "");
		escribir(menu, R.id.editIDEstudio, "AN3001");
		((TextView) menu.findViewById(R.id.editIDEstudio)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals(List.of("AN3001"), resultados(menu));

		escribir(menu, R.id.editIDEstudio, "");
		// Period button 1 keeps only AN3001, and button 5 keeps two studies.
		pulsar(menu, R.id.segmented2, 1);
		assertEquals(List.of("AN3001"), buscar(menu));
		pulsar(menu, R.id.segmented2, 5);
		assertEquals(2, buscar(menu).size());
	}

	@Test
	public void unaBusquedaSinResultadosAvisaYVaciaLaLista() throws Exception {
		MenuActivity menu = abrirMenu("medico", "clave123");
		// A first search fills the list, so the empty second search proves the list is emptied and
		// the toast shown.
		buscar(menu);
		escribir(menu, R.id.editPaciente, "nadie");
		assertEquals(List.of(), buscar(menu));
		assertEquals("No se encontro resultado de b\u00fasqueda", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sinRespuestaDelServidorAvisaYSigueAbierta() throws Exception {
		// A second server is saved as the newest, then stopped after the login succeeded. The
		// menu's first request on opening and the search after it each fail with one toast.
		HttpServer otro = ServidorImagenes.iniciar(0, new File("stubs/server/datos"));
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addServidor(
				new ServidoresDatos("", "Otro", "http://127.0.0.1:" + otro.getAddress().getPort() + "/"));
		Intent intent = intentMenu("medico", "clave123");
		otro.stop(0);

		MenuActivity menu = abrir(MenuActivity.class, intent);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Error en la respuesta, intente m\u00e1s tarde", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), buscar(menu));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Error en la respuesta, intente m\u00e1s tarde", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ordenaPorPacienteAccesionModalidadYFecha() throws Exception {
		MenuActivity menu = abrirMenu("medico", "clave123");
		buscar(menu);
		clic(menu, R.id.botonPacientes);
		// Each sort button reorders the current results. Accession sorts ascending (AN1002,
		// AN2003, AN3001), and date puts AN3001 first.
		assertEquals(List.of("AN2003", "AN3001", "AN1002"), resultados(menu));
		clic(menu, R.id.botonAN);
		assertEquals(List.of("AN1002", "AN2003", "AN3001"), resultados(menu));
		clic(menu, R.id.botonModalidad);
		assertEquals(List.of("AN2003", "AN1002", "AN3001"), resultados(menu));
		clic(menu, R.id.botonPeriodo);
		assertEquals(List.of("AN3001", "AN1002", "AN2003"), resultados(menu));
	}

	@Test
	public void limpiarVaciaCamposListaYFiltros() throws Exception {
		MenuActivity menu = abrirMenu("medico", "clave123");
		escribir(menu, R.id.editPaciente, "a");
		escribir(menu, R.id.editIDPaciente, "P00");
		escribir(menu, R.id.editIDEstudio, "AN");
		pulsar(menu, R.id.segmented, 2);
		pulsar(menu, R.id.segmented2, 1);
		// Clear must empty the three fields, drop the list's adapter and select button 0 of both
		// rows. A search then finds all three studies, so the filters really reset.
		clic(menu, R.id.botonLimpiar);

		assertEquals("", texto(menu.getWindow().getDecorView(), R.id.editPaciente));
		assertEquals("", texto(menu.getWindow().getDecorView(), R.id.editIDPaciente));
		assertEquals("", texto(menu.getWindow().getDecorView(), R.id.editIDEstudio));
		assertNull(menu.list.getAdapter());
		for (int segmentado : new int[] { R.id.segmented, R.id.segmented2 }) {
			SegmentedButton fila = (SegmentedButton) menu.findViewById(segmentado);
			assertTrue(fila.getChildAt(0).isSelected());
			assertFalse(fila.getChildAt(1).isSelected());
		}
		assertEquals(3, buscar(menu).size());
	}

	@Test
	public void elHistorialMuestraLosEstudiosAbiertosPorEsteUsuarioYLosBuscaDeNuevo() throws Exception {
		MenuActivity menu = abrirMenu("medico", "clave123");
		escribir(menu, R.id.editIDEstudio, "AN3001");
		buscar(menu);
		// Opening a series records the study in listPartial for this user only: another user sees
		// none, and a new menu for this user lists it. Tapping it fills the accession field and
		// searches again.
		tocarFila(menu.list, 0);
		tocarFila(listaDelDialogo(R.id.list2), 0);
		assertEquals(1, menu.listPartial.getAdapter().getCount());
		assertEquals("AN3001", texto(fila(menu.listPartial, 0), R.id.an));

		assertEquals(0, abrirMenu("tecnico", "rayos").listPartial.getAdapter().getCount());

		menu = abrirMenu("medico", "clave123");
		assertEquals(1, menu.listPartial.getAdapter().getCount());
		tocarFila(menu.listPartial, 0);
		assertEquals("AN3001", texto(menu.getWindow().getDecorView(), R.id.editIDEstudio));
		assertEquals(List.of("AN3001"), resultados(menu));
	}

	@Test
	public void lasSeriesDeUnEstudioAbrenLaCuadricula() throws Exception {
		MenuActivity menu = abrirMenu("medico", "clave123");
		escribir(menu, R.id.editIDEstudio, "AN3001");
		buscar(menu);
		tocarFila(menu.list, 0);
		ListView series = listaDelDialogo(R.id.list2);
		// Study AN3001 has two series; its second row shows "Serie 2" and "2 imágenes" through
		// AdapterEstudios.
		assertEquals(2, series.getAdapter().getCount());
		assertEquals("Serie 2", texto(fila(series, 1), R.id.series));
		assertEquals("2 imágenes", texto(fila(series, 1), R.id.imagenes));

		tocarFila(series, 1);
		// The grid intent carries the series number and image count, the study id, server,
		// accession, operator name and user. cantidadImagenes lists "Todas las series" and then
		// each series' count, and the action resolves to ImageGridActivity.
		Intent grid = siguiente(menu);
		assertEquals("applicationB.intent.action.Launch", grid.getAction());
		assertEquals("com.torvono.smr2", grid.getPackage());
		assertEquals(2, grid.getIntExtra("idSerieParticular", 0));
		assertEquals(2, grid.getIntExtra("imagenes", 0));
		assertEquals("0", grid.getStringExtra("reproducirtodo"));
		assertEquals("101", grid.getStringExtra("idEstudioParticular"));
		assertEquals(url, grid.getStringExtra("servidor"));
		assertEquals("AN3001", grid.getStringExtra("numeroID"));
		assertEquals("Juan", grid.getStringExtra("opNombre"));
		assertEquals("medico", grid.getStringExtra("usuario"));
		assertEquals(List.of("Todas las series", "4", "2"), List.of(grid.getStringArrayExtra("cantidadImagenes")));
		assertEquals(ImageGridActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(grid, 0).activityInfo.name);

		tocarFila(menu.list, 0);
		// The player button instead starts at series 1 with its four images and reproducirtodo
		// "1".
		ShadowDialog.getLatestDialog().findViewById(R.id.playerButton).performClick();
		grid = siguiente(menu);
		assertEquals("1", grid.getStringExtra("reproducirtodo"));
		assertEquals(1, grid.getIntExtra("idSerieParticular", 0));
		assertEquals(4, grid.getIntExtra("imagenes", 0));
	}
}
