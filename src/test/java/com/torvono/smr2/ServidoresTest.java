/*
 * Robolectric tests that drive the app's server list screen and the screens it opens: logging in,
 * adding, editing and deleting a server. Each test starts from a list holding one server, "Local",
 * at the shared url. Saved changes show up when the list is reopened with abrirInicio, so the
 * list's contents outlive the activity that showed them.
 */
package com.torvono.smr2;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServidoresTest extends PruebaApp {

	@Test
	public void listaLosServidoresYAbreElLoginDelTocado() throws Exception {
		Servidores servidores = abrirInicio();
		assertEquals("Local", texto(fila(servidores.list, 0), R.id.servidor));
		assertEquals(url, texto(fila(servidores.list, 0), R.id.url));

		// Tapping a row should open the login screen for that server, with its name as the title
		// and its url in the ip field.
		tocarFila(servidores.list, 0);
		LoginActivity login = abrir(LoginActivity.class, siguiente(servidores));
		assertEquals("Local", texto(login.getWindow().getDecorView(), R.id.tituloServidor));
		assertEquals(url, login.ip);
	}

	@Test
	public void agregaUnServidorConElBotonYConLaAccionDelTeclado() throws Exception {
		Servidores servidores = abrirInicio();
		clic(servidores, R.id.botonAgregar);
		AgregarServidoresActivity agregar = abrir(AgregarServidoresActivity.class, siguiente(servidores));
		escribir(agregar, R.id.editServidor, "Hospital");
		escribir(agregar, R.id.editIp, "http://hospital/");
		clic(agregar, R.id.botonAceptar);
		assertEquals("Se ha agregado el servidor", ShadowToast.getTextOfLatestToast());

		// A null intent opens the add screen directly, without going through the list.
		agregar = abrir(AgregarServidoresActivity.class, null);
		escribir(agregar, R.id.editServidor, "Clinica");
		escribir(agregar, R.id.editIp, "http://clinica/");
		((TextView) agregar.findViewById(R.id.editIp)).onEditorAction(EditorInfo.IME_NULL);

		servidores = abrirInicio();
		// The count is 3: Local, Hospital and Clinica.
		assertEquals(3, servidores.list.getAdapter().getCount());
		assertEquals("Clinica", texto(fila(servidores.list, 0), R.id.servidor));
		assertEquals("http://hospital/", texto(fila(servidores.list, 1), R.id.url));
	}

	@Test
	public void rechazaUnCampoVacio() throws Exception {
		AgregarServidoresActivity agregar = abrir(AgregarServidoresActivity.class, null);
		escribir(agregar, R.id.editServidor, "Hospital");
		clic(agregar, R.id.botonAceptar);
		assertEquals("Los campos no pueden quedar vacios", ShadowToast.getTextOfLatestToast());
		// After the rejection the add screen stays open and the single starting server is all that
		// is saved.
		assertEquals(false, agregar.isFinishing());
		assertEquals(1, abrirInicio().list.getAdapter().getCount());
	}

	@Test
	public void editaYEliminaUnServidor() throws Exception {
		Servidores servidores = abrirInicio();
		fila(servidores.list, 0).findViewById(R.id.imageButton1).performClick();
		EditarServidoresActivity editar = abrir(EditarServidoresActivity.class, siguiente(servidores));
		assertEquals(url, texto(editar.getWindow().getDecorView(), R.id.editIp));
		escribir(editar, R.id.editServidor, "Principal");
		clic(editar, R.id.botonAceptar);
		// The renamed server stays in row 0, so editing did not add a second entry.
		assertEquals("Principal", texto(fila(abrirInicio().list, 0), R.id.servidor));

		servidores = abrirInicio();
		fila(servidores.list, 0).findViewById(R.id.imageButton1).performClick();
		editar = abrir(EditarServidoresActivity.class, siguiente(servidores));
		clic(editar, R.id.botonEliminar);
		// The count drops from 1 to 0, so deleting leaves the list empty.
		assertEquals(0, abrirInicio().list.getAdapter().getCount());
		assertEquals("Se ha eliminado el servidor", ShadowToast.getTextOfLatestToast());
	}
}
