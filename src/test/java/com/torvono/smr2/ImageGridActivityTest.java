/*
 * Drives ImageGridActivity with intents built through the app's own screens for study 101, whose
 * series 1 has four images and series 2 has two. The tests check the thumbnail count and their
 * download, and the viewer intent on tapping an image or with play-all. They also check the info,
 * notes and report dialogs, and reloading the grid from the series dialog.
 */
package com.torvono.smr2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.torvono.smr2.Cuadritos.ImageGridActivity;
import com.torvono.smr2.Cuadritos.ImagePagerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImageGridActivityTest extends PruebaApp {

	private static GridView cuadricula(ImageGridActivity grid) {
		return (GridView) grid.findViewById(R.id.gridview);
	}

	@Test
	public void muestraUnaMiniaturaPorImagenYAbreElVisorEnLaTocada() throws Exception {
		ImageGridActivity grid = abrir(ImageGridActivity.class, intentGrid(1));
		GridView cuadricula = cuadricula(grid);
		assertEquals(4, cuadricula.getAdapter().getCount());
		// The last thumbnail must reach the loader's disc cache first. A first thumbnail 16 pixels
		// wide is the thumbnail size; the viewer test sees the full image at 64.
		esperarDescarga("series/thumbnails/101/1/4.jpg");
		final ImageView primera = (ImageView) cuadricula.getAdapter().getView(0, null, cuadricula);
		esperar(() -> primera.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) primera.getDrawable()).getBitmap().getWidth() == 16);

		// Tapping position 2 must start the viewer with that index and the full-size URLs of all
		// four images of series 1, in order. The custom action must resolve to ImagePagerActivity.
		cuadricula.performItemClick(cuadricula.getAdapter().getView(2, null, cuadricula), 2, 2);
		Intent visor = siguiente(grid);
		assertEquals("applicationC.intent.action.Launch", visor.getAction());
		assertEquals("com.torvono.smr2", visor.getPackage());
		assertEquals(2, visor.getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", -1));
		assertArrayEquals(new String[] { url + "series/101/1/1.jpg", url + "series/101/1/2.jpg",
				url + "series/101/1/3.jpg", url + "series/101/1/4.jpg" },
				visor.getStringArrayExtra("com.nostra13.example.universalimageloader.IMAGES"));
		assertEquals(ImagePagerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(visor, 0).activityInfo.name);
	}

	@Test
	public void conReproducirTodoAbreElVisorEnSeguida() throws Exception {
		// Series 0 presses the player button, so the grid hands straight on to the viewer with
		// reproducirtodo "1" and position 0, with no tap.
		Intent reproducir = intentGrid(0);
		assertEquals("com.torvono.smr2", reproducir.getPackage());
		ImageGridActivity grid = abrir(ImageGridActivity.class, reproducir);
		Intent visor = siguiente(grid);
		assertEquals("applicationC.intent.action.Launch", visor.getAction());
		assertEquals("com.torvono.smr2", visor.getPackage());
		assertEquals("1", visor.getStringExtra("reproducirtodo"));
		assertEquals(0, visor.getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", -1));
	}

	@Test
	public void muestraInfoNotasYReporteDelEstudio() throws Exception {
		comprobarInfoNotasYReporte(abrir(ImageGridActivity.class, intentGrid(1)));
	}

	@Test
	public void elBotonDeSeriesRecargaLaCuadriculaConLaElegida() throws Exception {
		ImageGridActivity grid = abrir(ImageGridActivity.class, intentGrid(1));
		// The second row of the series dialog reloads this same grid with the two images of series
		// 2 and fetches their thumbnails.
		clic(grid, R.id.botonSeries);
		tocarFila(listaDelDialogo(R.id.list2), 1);
		assertEquals(2, cuadricula(grid).getAdapter().getCount());
		esperarDescarga("series/thumbnails/101/2/2.jpg");
	}
}
