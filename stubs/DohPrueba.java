// STAND-IN (doble de prueba) de los servidores públicos de DNS-sobre-HTTPS con respuesta JSON:
// no es un resolvedor. Contesta en 127.0.0.1 con los nombres y direcciones que se le dan.
//   java stubs/DohPrueba.java PUERTO nombre=ip [nombre=ip ...]
// El launcher lo usa con -Dlawl.dohservidores=http://127.0.0.1:PUERTO/dns-query?name=%s&type=A
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DohPrueba {
  static final Map<String, List<String>> NOMBRES = new HashMap<>();

  public static void main(String[] a) throws Exception {
    for (int i = 1; i < a.length; i++) {
      String[] p = a[i].split("=", 2);
      NOMBRES.computeIfAbsent(limpio(p[0]), k -> new ArrayList<>()).add(p[1]);
    }
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
    http.createContext("/dns-query", DohPrueba::consulta);
    http.start();
    System.out.println("DoH de prueba en http://127.0.0.1:" + a[0] + "/dns-query con " + NOMBRES);
  }

  static String limpio(String n) { return n.toLowerCase(Locale.ROOT).replaceAll("\\.$", ""); }

  static void consulta(HttpExchange x) throws IOException {
    Map<String, String> q = new HashMap<>();
    String raw = x.getRequestURI().getRawQuery();
    if (raw != null) for (String par : raw.split("&")) {
      String[] p = par.split("=", 2);
      if (p.length == 2) q.put(p[0].toLowerCase(Locale.ROOT), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
    }
    String nombre = q.get("name"), tipo = q.getOrDefault("type", "A");
    if (nombre == null || nombre.isBlank()) {
      x.sendResponseHeaders(400, -1);
      x.close();
      return;
    }
    List<String> ips = NOMBRES.get(limpio(nombre));
    String n = "\"" + limpio(nombre).replace("\\", "\\\\").replace("\"", "\\\"") + ".\"";
    // The Question type is always 1, whatever type was asked for, and the TC, RD and RA flags are
    // left out; public JSON resolvers echo the requested type and include those flags.
    StringBuilder b = new StringBuilder("{\"Status\": " + (ips == null ? 3 : 0)
        + ", \"Question\": [{\"name\": " + n + ", \"type\": 1}]");
    if (ips != null && tipo.equalsIgnoreCase("A")) {
      b.append(", \"Answer\": [");
      // Every answer gets a fixed TTL of 300, whereas real resolvers report the record's remaining
      // TTL.
      for (int i = 0; i < ips.size(); i++)
        b.append(i > 0 ? ", " : "").append("{\"name\": ").append(n)
            .append(", \"type\": 1, \"TTL\": 300, \"data\": \"").append(ips.get(i)).append("\"}");
      b.append("]");
    }
    byte[] cuerpo = b.append("}").toString().getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/dns-json");
    x.sendResponseHeaders(200, cuerpo.length);
    x.getResponseBody().write(cuerpo);
    x.close();
  }
}
