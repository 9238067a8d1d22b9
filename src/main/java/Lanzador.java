import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** El launcher: entra con Google si está configurado, levanta el puente de
 *  DNS para el juego y sigue hasta que se cierre el proceso. Tiene lo que
 *  comparten las demás clases: textos, recursos del jar, log y JSON. */
public class Lanzador {
  /** modo prueba: GoogleLogin atiende sus propiedades lawl.launcher.google* */
  static final boolean PRUEBA = Boolean.getBoolean("lawl.launcher.prueba");
  static String lang = "es";
  static Properties textos; // se leen una vez, al primer T

  public static void main(String[] args) throws Exception {
    if (GoogleLogin.disponible()) {
      try {
        String[] r = GoogleLogin.entrar(args.length > 0 ? args[0] : null, e -> log(T(e)));
        log("google: jugador " + GoogleLogin.nombreBase(r[1]));
      } catch (GoogleLogin.Falla f) {
        log(T(f.texto) + " (" + f.getMessage() + ")");
      }
    } else log(T("google_sin"));
    InetSocketAddress a = (InetSocketAddress) DnsLow.puente().address();
    log("puente: el juego llega a sus servidores por el proxy HTTP "
        + a.getHostString() + ":" + a.getPort());
    Thread.currentThread().join(); // hasta que se cierre el proceso
  }

  /** texto UTF-8 de un archivo en la raíz del jar; null si no está. */
  static String recurso(String nombre) {
    try (InputStream in = Lanzador.class.getResourceAsStream("/" + nombre)) {
      return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  static void log(String s) { System.out.println(s); }

  /** texto de la clave en el idioma; la clave misma si no tiene texto. */
  static synchronized String T(String clave) {
    if (textos == null) {
      textos = new Properties();
      String raw = recurso("textos_" + lang + ".properties");
      try { if (raw != null) textos.load(new StringReader(raw)); } catch (IOException ignorado) {}
    }
    return textos.getProperty(clave, clave);
  }

  /** lee un valor JSON: objeto como Map, arreglo como List, texto, número,
   *  true, false o null. lo que no es un valor entero tira excepción. */
  static final class Json {
    static final Pattern PALABRA =
        Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
    final String s;
    int i;

    Json(String texto) { s = texto; }

    Object leer() {
      Object v = valor();
      blancos();
      if (i < s.length()) throw error();
      return v;
    }

    Object valor() {
      if (toma('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (toma('}')) return m;
        do {
          pide('"');
          String k = texto();
          pide(':');
          m.put(k, valor());
        } while (toma(','));
        pide('}');
        return m;
      }
      if (toma('[')) {
        List<Object> l = new ArrayList<>();
        if (toma(']')) return l;
        do l.add(valor()); while (toma(','));
        pide(']');
        return l;
      }
      if (toma('"')) return texto();
      Matcher m = PALABRA.matcher(s).region(i, s.length());
      if (!m.lookingAt()) throw error();
      i = m.end();
      String t = m.group();
      if (t.equals("null")) return null;
      if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
      return t.matches("-?\\d{1,18}") ? (Object) Long.valueOf(t) : Double.valueOf(t);
    }

    /** el resto de un texto, ya pasada la comilla de apertura */
    String texto() {
      StringBuilder b = new StringBuilder();
      while (i < s.length()) {
        char c = s.charAt(i++);
        if (c == '"') return b.toString();
        if (c < 0x20) break;
        if (c != '\\') { b.append(c); continue; }
        if (i >= s.length()) break;
        char e = s.charAt(i++);
        int k = "\"\\/bfnrt".indexOf(e);
        if (k >= 0) b.append("\"\\/\b\f\n\r\t".charAt(k));
        else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("\\p{XDigit}{4}")) {
          b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
          i += 4;
        } else break;
      }
      throw error();
    }

    void blancos() {
      while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    }

    /** salta blancos y se come c si es lo que sigue */
    boolean toma(char c) {
      blancos();
      if (i < s.length() && s.charAt(i) == c) { i++; return true; }
      return false;
    }

    void pide(char c) { if (!toma(c)) throw error(); }

    IllegalArgumentException error() {
      return new IllegalArgumentException("json raro en la posición " + i);
    }
  }
}
