// Stand-in for the medical image server that the app browses, which can't be had here: a small working
// server on the JDK alone that answers the app's HTTP/XML requests from the files in its data folder.
//   datos.txt                      users, modalities and studies (tab-separated, see its comments)
//   series/STUDY/N/I.jpg           the images of series N of a study; counts come from these files
//   reportes/STUDY.pdf             a study's report
// Start: java stubs/server/servidor/ServidorImagenes.java PORT DATA_FOLDER
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ServidorImagenes {

	static final String[] CAMPOS_ESTUDIO = { "id", "numeroID", "diasAtras", "oeStatus", "opNombre", "opApellido1",
			"opApellido2", "opFDN", "opID", "estudioNombre", "cmModalidad", "dictadoTXT" };

	private final File datos;
	private final Map<String, String> usuarios = new HashMap<>();
	private final Map<String, String> modalidades = new LinkedHashMap<>();
	private final List<Map<String, String>> estudios = new ArrayList<>();

	ServidorImagenes(File datos) throws IOException {
		this.datos = datos;
		for (String linea : Files.readAllLines(new File(datos, "datos.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] c = linea.split("\t");
			if (c[0].equals("usuario")) {
				usuarios.put(c[1], c[2]);
			} else if (c[0].equals("modalidad")) {
				modalidades.put(c[1], c[2]);
			} else if (c[0].equals("estudio")) {
				Map<String, String> estudio = new HashMap<>();
				for (int i = 0; i < CAMPOS_ESTUDIO.length; i++) {
					estudio.put(CAMPOS_ESTUDIO[i], c[i + 1]);
				}
				estudios.add(estudio);
			}
		}
	}

	/** Starts the server on the port (0: a free one) of the loopback address. */
	public static HttpServer iniciar(int puerto, File datos) throws IOException {
		ServidorImagenes servidor = new ServidorImagenes(datos);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", servidor::atender);
		http.start();
		return http;
	}

	public static void main(String[] args) throws IOException {
		HttpServer http = iniciar(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Servidor en http://127.0.0.1:" + http.getAddress().getPort() + "/");
	}

	private void atender(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath();
			if (ruta.startsWith("/series/thumbnails/")) {
				File imagen = new File(datos, "series/" + ruta.substring("/series/thumbnails/".length()));
				responder(ex, 200, "image/jpeg", imagen.isFile() ? miniatura(imagen) : null);
			} else if (ruta.startsWith("/series/")) {
				enviarArchivo(ex, new File(datos, ruta.substring(1)), "image/jpeg");
			} else if (ruta.equals("/reporte")) {
				Map<String, String> p = parametros(ex);
				enviarArchivo(ex, new File(datos, "reportes/" + new File(p.get("nombre")).getName()), "application/pdf");
			} else {
				Map<String, String> p = parametros(ex);
				String xml = metodo(p, "http://" + ex.getRequestHeaders().getFirst("Host") + "/reporte?nombre=");
				responder(ex, 200, "text/xml; charset=UTF-8", xml == null ? null : xml.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			responder(ex, 500, "text/plain", null);
		}
	}

	private String metodo(Map<String, String> p, String rutaPDF) {
		String metodo = p.getOrDefault("method", "");
		boolean valido = p.containsKey("pass") && p.get("pass").equals(usuarios.get(p.get("user")));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		switch (metodo) {
		case "login":
			return xml.append("<login><response>").append(valido ? 1 : 0).append("</response></login>").toString();
		case "traerModalidad":
			xml.append("<modalidades>");
			for (Map.Entry<String, String> m : valido ? modalidades.entrySet() : new HashMap<String, String>().entrySet()) {
				xml.append("<modalidad>");
				elemento(xml, "cmModalidad", m.getKey());
				elemento(xml, "cmID", m.getValue());
				xml.append("</modalidad>");
			}
			return xml.append("</modalidades>").toString();
		case "traerEstudio":
			xml.append("<estudios>");
			for (Map<String, String> e : valido ? buscar(p) : new ArrayList<Map<String, String>>()) {
				xml.append("<estudio>");
				for (String campo : CAMPOS_ESTUDIO) {
					if (!campo.equals("diasAtras")) {
						elemento(xml, campo, e.get(campo));
					}
				}
				elemento(xml, "fi", fecha(e).toString());
				elemento(xml, "cmID", modalidades.get(e.get("cmModalidad")));
				elemento(xml, "namePDF", e.get("id") + ".pdf");
				elemento(xml, "rutaPDF", rutaPDF);
				xml.append("</estudio>");
			}
			return xml.append("</estudios>").toString();
		case "traerEstudioSeries":
			xml.append("<series>");
			String estudio = new File(p.getOrDefault("id", "")).getName();
			for (int n = 1; valido && new File(datos, "series/" + estudio + "/" + n).isDirectory(); n++) {
				String[] imagenes = new File(datos, "series/" + estudio + "/" + n).list((d, nombre) -> nombre.endsWith(".jpg"));
				xml.append("<serie>");
				elemento(xml, "id", estudio + "-" + n);
				elemento(xml, "oeNumeroSerie", String.valueOf(n));
				elemento(xml, "oeImagenes", String.valueOf(imagenes.length));
				xml.append("</serie>");
			}
			return xml.append("</series>").toString();
		default:
			return null;
		}
	}

	/** The studies that match every non-empty filter, sorted by the field named in "order". */
	private List<Map<String, String>> buscar(Map<String, String> p) {
		List<Map<String, String>> encontrados = new ArrayList<>();
		String nombre = p.getOrDefault("patenombre", "").toLowerCase();
		LocalDate desde = desde(p.getOrDefault("fi1", ""));
		for (Map<String, String> e : estudios) {
			String completo = (e.get("opNombre") + " " + e.get("opApellido1") + " " + e.get("opApellido2")).toLowerCase();
			if (coincide(p.get("id"), e.get("numeroID")) && coincide(p.get("pateid"), e.get("opID"))
					&& coincide(p.get("mod"), e.get("cmModalidad")) && completo.contains(nombre)
					&& (desde == null || !fecha(e).isBefore(desde))) {
				encontrados.add(e);
			}
		}
		String orden = p.getOrDefault("order", "");
		if (!orden.isEmpty()) {
			encontrados.sort(Comparator.comparing(e -> orden.equals("fi") ? fecha(e).toString() : e.getOrDefault(orden, "")));
		}
		return encontrados;
	}

	private static boolean coincide(String filtro, String valor) {
		return filtro == null || filtro.isEmpty() || filtro.equalsIgnoreCase(valor);
	}

	/** The first day of a period back from today: 1d, 3d, 1w, 1m, 6m; null for none. */
	private static LocalDate desde(String periodo) {
		if (periodo.isEmpty()) {
			return null;
		}
		int n = Integer.parseInt(periodo.substring(0, periodo.length() - 1));
		LocalDate hoy = LocalDate.now();
		switch (periodo.charAt(periodo.length() - 1)) {
		case 'd':
			return hoy.minusDays(n);
		case 'w':
			return hoy.minusWeeks(n);
		case 'm':
			return hoy.minusMonths(n);
		default:
			throw new IllegalArgumentException(periodo);
		}
	}

	/** A study's date: its days back from today in datos.txt. */
	private static LocalDate fecha(Map<String, String> estudio) {
		return LocalDate.now().minusDays(Integer.parseInt(estudio.get("diasAtras")));
	}

	private static void elemento(StringBuilder xml, String nombre, String valor) {
		xml.append('<').append(nombre).append('>')
				.append(valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(nombre).append('>');
	}

	private static byte[] miniatura(File imagen) throws IOException {
		BufferedImage original = ImageIO.read(imagen);
		int ancho = Math.max(1, original.getWidth() / 4), alto = Math.max(1, original.getHeight() / 4);
		BufferedImage chica = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
		chica.createGraphics().drawImage(original, 0, 0, ancho, alto, null);
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		ImageIO.write(chica, "jpg", salida);
		return salida.toByteArray();
	}

	private static void enviarArchivo(HttpExchange ex, File archivo, String tipo) throws IOException {
		responder(ex, 200, tipo, archivo.isFile() ? Files.readAllBytes(archivo.toPath()) : null);
	}

	private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
		if (cuerpo == null) {
			codigo = codigo == 200 ? 404 : codigo;
			cuerpo = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}

	private static Map<String, String> parametros(HttpExchange ex) {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String par : query.split("&")) {
				int igual = par.indexOf('=');
				String clave = igual < 0 ? par : par.substring(0, igual);
				String valor = igual < 0 ? "" : par.substring(igual + 1);
				p.put(URLDecoder.decode(clave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
			}
		}
		return p;
	}
}
