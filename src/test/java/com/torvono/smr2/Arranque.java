package com.torvono.smr2;

import org.junit.Test;

/** Starts the app in its host here: the stand-in image server, then the launcher activity that the manifest declares. */
public class Arranque extends PruebaApp {

	@Test
	public void iniciar() throws Exception {
		Servidores inicio = abrirInicio();
		System.out.println("Servidor de imagenes en " + url + " - " + inicio.getClass().getSimpleName()
				+ " lista " + inicio.list.getAdapter().getCount() + " servidor(es)");
	}
}
