/*
 * Tests the login screen reached from the first server row. Valid credentials start MenuActivity
 * with the server, user and password extras, and a wrong password gives a toast and stays open.
 * Ticking "remember" fills both fields on the next login, and unticking clears them. An
 * unreachable server and a missing network each give their own toast.
 */
package com.torvono.smr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.torvono.BaseDatos.DatabaseHandler;
import com.torvono.BaseDatos.ServidoresDatos;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends PruebaApp {

	/**
	 * Opens a new login from the launcher, fills both fields, sets the remember box and presses
	 * Entrar; clic idles afterwards.
	 */
	private static LoginActivity entrar(String usuario, String contra, boolean recordar) throws Exception {
		LoginActivity login = abrirLogin();
		escribir(login, R.id.editUsuario, usuario);
		escribir(login, R.id.editContra, contra);
		((CheckBox) login.findViewById(R.id.checkContra)).setChecked(recordar);
		clic(login, R.id.botonEntrar);
		return login;
	}

	@Test
	public void conUsuarioYContrasenaAbreLaBusqueda() throws Exception {
		LoginActivity login = entrar("medico", "clave123", false);
		Intent menu = siguiente(login);
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// The url extra must equal the address of the server this test class started.
		assertEquals(url, menu.getStringExtra("url"));
		assertEquals("medico", menu.getStringExtra("usuario"));
		assertEquals("clave123", menu.getStringExtra("contra"));
	}

	@Test
	public void conContrasenaErroneaAvisaYNoAbreNada() throws Exception {
		LoginActivity login = entrar("medico", "otra", false);
		assertEquals("Nombre de usuario y/o contraseña no válidos", ShadowToast.getTextOfLatestToast());
		// No activity may start, and the screen must stay open for another try.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void recordarGuardaUsuarioYContrasenaDelServidor() throws Exception {
		// A second login screen must read back what the first saved with the box ticked. A later
		// login with it unticked leaves both fields empty.
		entrar("medico", "clave123", true);
		LoginActivity otra = abrirLogin();
		assertEquals("medico", texto(otra.getWindow().getDecorView(), R.id.editUsuario));
		assertEquals("clave123", texto(otra.getWindow().getDecorView(), R.id.editContra));
		assertEquals(true, ((CheckBox) otra.findViewById(R.id.checkContra)).isChecked());

		entrar("medico", "clave123", false);
		otra = abrirLogin();
		assertEquals("", texto(otra.getWindow().getDecorView(), R.id.editUsuario));
		assertEquals("", texto(otra.getWindow().getDecorView(), R.id.editContra));
	}

	@Test
	public void sinRedOSinRespuestaDelServidorAvisa() throws Exception {
		String sinServidor;
		// Binds a free port and closes it at once, so the address points to a port with nothing
		// listening.
		try (ServerSocket cerrado = new ServerSocket(0)) {
			sinServidor = "http://127.0.0.1:" + cerrado.getLocalPort() + "/";
		}
		// The login that follows must reach this newer server, so the expected toast is the
		// response error.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addServidor(new ServidoresDatos("", "Apagado", sinServidor));
		LoginActivity login = entrar("medico", "clave123", false);
		assertEquals("Error en la respuesta, intente más tarde", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// With no active network the warning comes before any request. showedToast checks every
		// toast shown, not only the latest.
		ConnectivityManager red = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(red).setActiveNetworkInfo(null);
		entrar("medico", "clave123", false);
		assertTrue(ShadowToast.showedToast("No hay internet, intente más tarde"));
	}
}
