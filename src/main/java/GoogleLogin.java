/*
 * Runs a Google sign-in with OAuth and PKCE, then returns the id_token and the email read from it.
 * It loads the client id and secret, derives a random verifier, challenge and state, and opens the
 * authorization URL in the system browser. It then listens on a free loopback port for the
 * redirect, swaps the code at the token endpoint and decodes the email from the token's payload.
 * Every failure surfaces as Falla, which pairs a status key with a message. In test mode, system
 * properties can point the config, endpoints and browser URL elsewhere.
 */
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Login con cuenta de Google: OAuth con PKCE, navegador del sistema y un
 *  listener local en 127.0.0.1 con puerto libre para recibir el code. */
public class GoogleLogin {
  /**
   * Default endpoints; prop() can replace them only in test mode.
   */
  static final String AUTH = "https://accounts.google.com/o/oauth2/v2/auth";
  static final String TOKEN = "https://oauth2.googleapis.com/token";
  /**
   * 5 × 60,000 = 300,000 ms, the total time the browser gets to return.
   */
  final static long ESPERA_MS = 5 * 60_000;

  /** client_id y client_secret: google-oauth.txt adentro del launcher. */
  static String[] config() {
    // en prueba, lawl.launcher.googleconfig apunta a otro archivo
    String por = Lanzador.PRUEBA ? System.getProperty("lawl.launcher.googleconfig") : null;
    // Any read exception leaves raw null, so a missing or unreadable file makes config() return
    // null and disponible() false.
    String raw = null;
    try {
      raw = por != null
          ? Files.readString(Path.of(por), StandardCharsets.UTF_8)
          : Lanzador.recurso("google-oauth.txt");
    } catch (Exception ignorado) {}
    if (raw == null) return null;
    String id = null, secreto = null;
    // Removes a BOM and splits on \n; strip() then drops the \r left by CRLF files.
    for (String ln : raw.replace("\ufeff", "").split("\n")) {
      ln = ln.strip();
      // 10 and 14 are the lengths of the key prefixes; a repeated key overwrites the earlier
      // value.
      if (ln.startsWith("client_id=")) id = ln.substring(10).strip();
      else if (ln.startsWith("client_secret=")) secreto = ln.substring(14).strip();
    }
    return (id == null || id.isEmpty() || secreto == null || secreto.isEmpty())
        ? null : new String[]{id, secreto};
  }

  /** hay configuración de Google completa */
  static boolean disponible() { return config() != null; }

  /**
   * URL-safe Base64 without '=' padding, so the verifier, challenge and state can go into the
   * query string without escaping.
   */
  static String b64(byte[] b) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  /**
   * Form-style encoding, where a space becomes '+'.
   */
  static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** en PRUEBA, la propiedad manda si no está vacía; si no, el default */
  static String prop(String k, String porDefecto) {
    // Outside test mode the property is never read.
    String v = Lanzador.PRUEBA ? System.getProperty(k) : null;
    return v == null || v.isBlank() ? porDefecto : v;
  }

  /**
   * texto holds a short status key such as google_error or google_cancelado, kept apart from the
   * exception message.
   */
  static final class Falla extends Exception {
    final String texto;
    Falla(String t, String m) { super(m); texto = t; }
  }

  /** abre el navegador, espera la vuelta y cambia el code. avisa cada etapa
   *  por estado. devuelve {id_token, email}. */
  static String[] entrar(String sugerido, Consumer<String> estado)
      throws Falla {
    String[] cfg = config();
    // Fails before any socket or browser is opened.
    if (cfg == null) throw new Falla("google_sin", "el launcher no trae google-oauth.txt");
    SecureRandom rnd = new SecureRandom();
    // 48 random bytes encode to 64 characters, inside PKCE's 43–128 limit; 24 bytes give a
    // 32-character state.
    byte[] sv = new byte[48], ss = new byte[24];
    rnd.nextBytes(sv); rnd.nextBytes(ss);
    String verifier = b64(sv), state = b64(ss), challenge;
    try {
      // The S256 challenge is the Base64url form of SHA-256 over the ASCII verifier; the token
      // endpoint later checks it against the verifier.
      challenge = b64(MessageDigest.getInstance("SHA-256")
          .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new Falla("google_error", "sin SHA-256: " + e);
    }
    // Port 0 picks a free ephemeral port bound only to loopback, with a backlog of 8; the socket
    // closes on return or on failure.
    try (ServerSocket server =
         new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))) {
      // The same redirect URI is sent again in cambiarCode, because the code exchange requires it
      // to match.
      String uri = "http://127.0.0.1:" + server.getLocalPort();
      abrirNavegador(prop("lawl.launcher.googleauth", AUTH)
          + "?response_type=code"
          + "&client_id=" + enc(cfg[0])
          + "&redirect_uri=" + enc(uri)
          + "&scope=" + enc("openid email profile")
          + "&code_challenge=" + challenge + "&code_challenge_method=S256"
          + "&state=" + state
          // login_hint solo si lo sugerido parece un correo
          + (sugerido != null && sugerido.contains("@")
              ? "&login_hint=" + enc(sugerido) : ""));
      Lanzador.log("google: navegador abierto (respuesta en " + uri + ")");
      // estado receives google_abriendo before the wait and google_revisando before the token
      // exchange.
      estado.accept("google_abriendo");
      String code = esperarCode(server, state);
      estado.accept("google_revisando");
      String idToken = cambiarCode(cfg, code, verifier, uri);
      String email = correoDe(idToken);
      // en el log, el correo va oculto
      Lanzador.log("google: listo (" + ocultar(email) + ")");
      return new String[]{idToken, email};
    } catch (Falla f) {
      throw f;
    } catch (IOException e) {
      throw new Falla("google_error", "google: " + e);
    }
  }

  static void abrirNavegador(String url) throws Falla {
    // en prueba, la URL se escribe a un archivo en vez de abrirse
    String por = Lanzador.PRUEBA ? System.getProperty("lawl.launcher.googleurl") : null;
    if (por != null) {
      try { Files.writeString(Path.of(por), url, StandardCharsets.UTF_8); }
      catch (IOException e) { throw new Falla("google_error", "no pude escribir " + por); }
      return;
    }
    // Desktop can throw when headless or unsupported, which moves control to the per-OS fallback.
    try {
      // si Desktop no sirve: rundll32 en Windows, xdg-open y compañía en el resto
      Desktop.getDesktop().browse(URI.create(url));
    } catch (Exception e) {
      Lanzador.log("google: Desktop.browse no sirvio (" + e.getMessage()
          + "), pruebo con " + (WINDOWS ? "rundll32" : "xdg-open"));
      if (!WINDOWS) {
        if (xdgOpen(url)) return;
        throw new Falla("google_error", "no pude abrir el navegador (xdg-open)");
      }
      try {
        // Only a failure to launch is caught; the process's exit status is not checked.
        new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
      } catch (IOException e2) {
        throw new Falla("google_error", "no pude abrir el navegador: " + e2);
      }
    }
  }

  /**
   * Computed once at class load; the empty default keeps a missing os.name from yielding null.
   */
  static final boolean WINDOWS =
      System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

  /** prueba cada comando; true con el primero que arranque */
  static boolean xdgOpen(String url) {
    // Tried in this order; a command that starts but then fails still counts as success.
    String[][] intentos = {{"xdg-open", url}, {"gio", "open", url}, {"sensible-browser", url}};
    for (String[] cmd : intentos) {
      try {
        new ProcessBuilder(cmd).start();
        return true;
      } catch (IOException ignorado) {}
    }
    return false;
  }

  /** espera hasta 5 min el GET con ?code= y el state correcto. */
  static String esperarCode(ServerSocket server, String state)
      throws Falla, IOException {
    return esperar(server, state, "code", "google", "google");
  }

  /** loopback genérico: espera el GET con ?<campo>=... hasta 5 min. sin
   *  state: 404; con otro state: 400; en ambos casos sigue esperando. las
   *  fallas usan `tp`_tiempo, `tp`_error y `tp`_cancelado; `et` va en los
   *  mensajes. */
  static String esperar(ServerSocket server, String state, String campo,
      String et, String tp) throws Falla, IOException {
    // An absolute deadline, so repeated accept timeouts together never exceed ESPERA_MS.
    long hasta = System.currentTimeMillis() + ESPERA_MS;
    while (true) {
      long resta = hasta - System.currentTimeMillis();
      if (resta <= 0) throw new Falla(tp + "_tiempo",
          et + ": el navegador no volvio en 5 min");
      // Each accept blocks at most 30 s; with 12 s left it blocks 12 s, and a timeout loops back
      // to recheck the deadline.
      server.setSoTimeout((int) Math.min(resta, 30_000));
      Socket s;
      try { s = server.accept(); } catch (SocketTimeoutException ignorado) { continue; }
      try (s) {
        s.setSoTimeout(10_000);
        // ISO-8859-1 maps every byte to a char, so malformed bytes cannot break reading;
        // percent-decoding later handles UTF-8.
        BufferedReader b = new BufferedReader(new InputStreamReader(
            s.getInputStream(), StandardCharsets.ISO_8859_1));
        String linea = b.readLine();
        // Drains the headers up to the blank line; any body is ignored.
        for (String h = b.readLine(); h != null && !h.isEmpty(); h = b.readLine()) {}
        if (linea == null || !linea.startsWith("GET ")) { responder(s, 400, false); continue; }
        // From "GET /?code=x&state=y HTTP/1.1" this takes "/?code=x&state=y".
        String ruta = linea.split(" ")[1];
        Map<String, String> q = new HashMap<>();
        int qm = ruta.indexOf('?');
        // Pairs without '=' or with an empty key are skipped, and a repeated key keeps its last
        // value.
        if (qm >= 0) for (String par : ruta.substring(qm + 1).split("&")) {
          int eq = par.indexOf('=');
          if (eq > 0) q.put(URLDecoder.decode(par.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(par.substring(eq + 1), StandardCharsets.UTF_8));
        }
        // Requests without a state, such as a favicon fetch, get a 404 and the wait goes on.
        if (!q.containsKey("state")) { responder(s, 404, false); continue; }
        if (!state.equals(q.get("state"))) {
          responder(s, 400, false);
          Lanzador.log(et + ": respuesta con otro state (ignorada)");
          continue;
        }
        String error = q.get("error"), got = q.get(campo);
        // For the billete field the value must also match ExternoLogin.BILLETE, or it is treated
        // as an error.
        if (error != null || got == null
            || (campo.equals("billete") && !ExternoLogin.BILLETE.matcher(got).matches())) {
          responder(s, 200, false);
          // access_denied y externocancelado cuentan como cancelado, no como error
          throw new Falla(!"access_denied".equals(error) && !"externocancelado".equals(error)
              ? tp + "_error" : tp + "_cancelado",
              et + ": el navegador volvio con error " + error);
        }
        // The success page is sent before returning, so the browser sees it even though the
        // listener closes next.
        responder(s, 200, true);
        return got;
      } catch (SocketTimeoutException ignorado) {
        // conexion muda (el navegador la abre de antemano): se cierra y se sigue esperando
      }
    }
  }

  /** página de vuelta para el navegador. */
  static void responder(Socket s, int c, boolean ok) throws IOException {
    // ok selects between the success and failure text keys passed to Lanzador.T.
    String t = Lanzador.T(ok ? "google_listo_titulo" : "google_mal_titulo");
    String sub = Lanzador.T(ok ? "google_listo" : "google_mal");
    // The body is encoded to bytes first, so Content-Length counts bytes; an accented letter adds
    // 2.
    byte[] cuerpo = ("<!doctype html><html lang=\"" + Lanzador.lang + "\">"
        + "<head><meta charset=\"utf-8\"><title>LOW</title><style>"
        + "body{margin:0;height:100vh;display:flex;align-items:center;justify-content:center;"
        + "background:#0b0b10;font-family:'Palatino Linotype','Book Antiqua',Georgia,serif;color:#ece6d8}"
        + ".c{padding:42px 56px;border:2px solid #a88344;border-radius:10px;background:#15131a;"
        + "text-align:center;box-shadow:0 0 40px #000}h1{margin:0 0 12px;font-size:44px;"
        + "letter-spacing:4px;color:#e9c46a}p{margin:0;font-size:20px;font-family:'Segoe UI',Arial,sans-serif}"
        + "</style></head><body><div class=\"c\"><h1>LOW</h1><p><b>" + esc(t) + "</b></p>"
        + "<p style=\"margin-top:8px\">" + esc(sub) + "</p></div></body></html>"
        ).getBytes(StandardCharsets.UTF_8);
    // Any code other than 200 or 404 is labelled Bad Request; Connection: close matches the socket
    // closing after one reply.
    String cab = "HTTP/1.1 " + c + (c == 200 ? " OK" : c == 404 ? " Not Found" : " Bad Request")
        + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + cuerpo.length
        + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
    OutputStream o = s.getOutputStream();
    o.write(cab.getBytes(StandardCharsets.US_ASCII));
    o.write(cuerpo);
    o.flush();
  }

  static String esc(String s) {
    // & is replaced first so the entities added after it are not escaped twice.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** cambia el code por el id_token en el endpoint de token. */
  static String cambiarCode(String[] cfg, String code, String verifier, String uri)
      throws Falla {
    // The verifier stands in for the challenge sent earlier, and redirect_uri must equal the one
    // in the authorization URL.
    String form = "grant_type=authorization_code"
        + "&code=" + enc(code)
        + "&client_id=" + enc(cfg[0])
        + "&client_secret=" + enc(cfg[1])
        + "&redirect_uri=" + enc(uri)
        + "&code_verifier=" + enc(verifier);
    try {
      HttpURLConnection c = (HttpURLConnection)
          URI.create(prop("lawl.launcher.googletoken", TOKEN)).toURL().openConnection();
      c.setConnectTimeout(10_000);
      c.setReadTimeout(20_000);
      c.setUseCaches(false);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.setRequestProperty("User-Agent", "LOW-launcher/1.2");
      try (OutputStream s = c.getOutputStream()) {
        s.write(form.getBytes(StandardCharsets.UTF_8));
      }
      int st = c.getResponseCode();
      // On 4xx/5xx the error stream is read, so Google's JSON error can still be parsed; a null
      // stream becomes "".
      InputStream is = st >= 400 ? c.getErrorStream() : c.getInputStream();
      // Reads at most 256 KiB of the response.
      String raw = is == null ? "" : new String(is.readNBytes(256 * 1024), StandardCharsets.UTF_8);
      c.disconnect();
      var r = new Lanzador.Json(raw).leer();
      if (!(r instanceof Map<?, ?> m)) throw new Falla("google_error",
          "google: respuesta rara del token (HTTP " + st + ")");
      // Needs both HTTP 200 and a string id_token; the message includes the server's error field
      // when there is one.
      if (st != 200 || !(m.get("id_token") instanceof String idt))
        throw new Falla("google_error", "google: el token fallo (HTTP " + st
            + ", " + m.get("error") + ")");
      // Accepts only three dot-separated Base64url segments totalling at most 8000 characters.
      if (!idt.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
          || idt.length() > 8000)
        throw new Falla("google_error", "google: id_token con forma rara");
      return idt;
    } catch (Falla f) {
      throw f;
    } catch (Exception e) {
      // Any other exception, such as timeouts or JSON parse errors, is reported with its class
      // name.
      throw new Falla("google_error", "google: no pude cambiar el code ("
          + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
    }
  }

  /** correo del payload del id_token, sin verificar la firma; "" si no hay. */
  static String correoDe(String idToken) {
    try {
      // Segment 1 is the JWT payload; a missing segment or bad Base64 throws and yields "".
      var p = new Lanzador.Json(new String(
          Base64.getUrlDecoder().decode(idToken.split("\\.")[1]),
          StandardCharsets.UTF_8)).leer();
      if (p instanceof Map<?, ?> m && m.get("email") instanceof String s)
        return s.strip().toLowerCase(Locale.ROOT);
    } catch (Exception ignorado) {}
    return "";
  }

  static String ocultar(String email) {
    int k = email == null ? -1 : email.indexOf('@');
    return k <= 0 ? "sin correo" : email.charAt(0) + "***" + email.substring(k);
  }

  /** base del nombre a partir del correo: lo de antes de '@' y '+', saneado
   *  y recortado a 20; "jugador" si queda muy corto. */
  static String nombreBase(String s) {
    String x = s == null ? "" : s.toLowerCase(Locale.ROOT);
    int k = x.indexOf('@');
    if (k >= 0) x = x.substring(0, k);
    int m = x.indexOf('+');
    if (m >= 0) x = x.substring(0, m);
    // Runs of other characters turn into one '_', repeated '_' collapse, and leading or trailing
    // '_' and '-' are trimmed.
    x = x.replaceAll("[^a-z0-9_-]+", "_").replaceAll("_+", "_")
        .replaceAll("^[_-]+|[_-]+$", "");
    // After cutting to 20, trailing separators are trimmed again, which can leave fewer than 3
    // characters and so "jugador".
    if (x.length() > 20) x = x.substring(0, 20).replaceAll("[_-]+$", "");
    return x.length() < 3 ? "jugador" : x;
  }
}
