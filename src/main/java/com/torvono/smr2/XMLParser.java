package com.torvono.smr2;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLParser {

	/** Reads the answer of an HTTP GET to the URL as text; null when the server can't be read. */
	public String getXmlFromUrl(String url) {
		try {
			HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream is = conexion.getInputStream();
				ByteArrayOutputStream salida = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int leidos;
				while ((leidos = is.read(buffer)) != -1) {
					salida.write(buffer, 0, leidos);
				}
				return salida.toString("UTF-8");
			} finally {
				conexion.disconnect();
			}
		} catch (Exception e) {
			Log.e("XMLParser", "No se pudo leer el servidor", e);
			return null;
		}
	}

	/** Parses the XML text into a DOM document; null when it can't be parsed. */
	public Document getDomElement(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.e("XMLParser", "Respuesta no es XML", e);
			return null;
		}
	}

	/** Text of the element's child of that name, "" when it has none. */
	public String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		if (n.getLength() == 0) {
			return "";
		}
		return n.item(0).getTextContent();
	}
}
