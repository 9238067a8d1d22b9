// STAND-IN (doble de prueba) del login de Google: no es Google. Hace de sus endpoints de
// autorización y de token en 127.0.0.1, para probar GoogleLogin sin internet.
//   java stubs/GooglePrueba.java PUERTO CONFIG CORREO
// CONFIG es un archivo con client_id= y client_secret= (como google-oauth.txt); CORREO es la
// cuenta que entra si el launcher no sugiere otra (login_hint).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GooglePrueba {
  static String id, secreto, correo, iss;
  // code -> {challenge, redirect_uri, correo}; cada code sirve una sola vez
  static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
  static final SecureRandom RND = new SecureRandom();

  public static void main(String[] a) throws Exception {
    int puerto = Integer.parseInt(a[0]);
    for (String ln : Files.readString(Path.of(a[1])).replace("\ufeff", "").split("\n")) {
      ln = ln.strip();
      if (ln.startsWith("client_id=")) id = ln.substring(10).strip();
      else if (ln.startsWith("client_secret=")) secreto = ln.substring(14).strip();
    }
    correo = a[2];
    iss = "http://127.0.0.1:" + puerto;
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
    http.createContext("/auth", GooglePrueba::auth);
    http.createContext("/token", GooglePrueba::token);
    http.start();
    System.out.println("google de prueba en " + iss + " (/auth, /token)");
  }

  static Map<String, String> campos(String s) {
    Map<String, String> q = new HashMap<>();
    if (s != null) for (String par : s.split("&")) {
      int eq = par.indexOf('=');
      if (eq > 0) q.put(URLDecoder.decode(par.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(par.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

  static void auth(HttpExchange x) throws IOException {
    Map<String, String> q = campos(x.getRequestURI().getRawQuery());
    String uri = q.getOrDefault("redirect_uri", "");
    if (!"GET".equals(x.getRequestMethod()) || !"code".equals(q.get("response_type"))
        || !id.equals(q.get("client_id")) || !"S256".equals(q.get("code_challenge_method"))
        || q.get("code_challenge") == null || !uri.matches("http://127\\.0\\.0\\.1:\\d{1,5}")) {
      responder(x, 400, "text/plain", "pedido de autorizacion invalido");
      return;
    }
    byte[] b = new byte[24];
    RND.nextBytes(b);
    String code = b64(b);
    // login_hint picks the account directly here, with no sign-in or consent page; Google only
    // suggests that account.
    CODES.put(code, new String[]{q.get("code_challenge"), uri, q.getOrDefault("login_hint", correo)});
    x.getResponseHeaders().set("Location", uri + "?code=" + code
        + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : ""));
    responder(x, 302, "text/plain", "");
  }

  static void token(HttpExchange x) throws IOException {
    Map<String, String> f = campos(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (!"POST".equals(x.getRequestMethod()) || !id.equals(f.get("client_id"))
        || !secreto.equals(f.get("client_secret"))) {
      responder(x, 401, "application/json", "{\"error\": \"invalid_client\"}");
      return;
    }
    String[] c = f.get("code") == null ? null : CODES.remove(f.get("code"));
    String verificador = f.getOrDefault("code_verifier", "");
    String calculado;
    try {
      calculado = b64(MessageDigest.getInstance("SHA-256").digest(verificador.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new IOException(e);
    }
    if (c == null || !"authorization_code".equals(f.get("grant_type"))
        || !c[1].equals(f.get("redirect_uri")) || !c[0].equals(calculado)) {
      responder(x, 400, "application/json", "{\"error\": \"invalid_grant\"}");
      return;
    }
    long ahora = System.currentTimeMillis() / 1000;
    // Signed with HS256 using the client secret, and iss is this local URL. Google signs with
    // RS256 using its published keys, and iss is its own domain.
    String cabeza = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    // sub is the email here; Google gives each account a stable ID distinct from the email.
    String carga = b64(("{\"iss\":\"" + iss + "\",\"aud\":\"" + json(id) + "\",\"sub\":\"" + json(c[2])
        + "\",\"email\":\"" + json(c[2]) + "\",\"email_verified\":true,\"iat\":" + ahora
        + ",\"exp\":" + (ahora + 3600) + "}").getBytes(StandardCharsets.UTF_8));
    String firma;
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secreto.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      firma = b64(mac.doFinal((cabeza + "." + carga).getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new IOException(e);
    }
    responder(x, 200, "application/json", "{\"id_token\": \"" + cabeza + "." + carga + "." + firma + "\"}");
  }

  static String json(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

  static void responder(HttpExchange x, int c, String tipo, String cuerpo) throws IOException {
    byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", tipo);
    x.sendResponseHeaders(c, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }
}
