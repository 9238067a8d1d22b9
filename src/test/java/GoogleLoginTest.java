/*
 * Tests GoogleLogin.entrar end to end: the loopback redirect, state checking, PKCE, exchanging the
 * code for a token, and reading the email. It also tests config, disponible and nombreBase. Before
 * each test, a local token endpoint is started. It records the posted form and gives an id_token
 * only for code-bueno. A temporary config file is written, and the three lawl.launcher.google*
 * properties are pointed at the config, at url.txt and at that endpoint. navegador plays the
 * browser: it reads the authorization URL that GoogleLogin writes to url.txt and sends requests to
 * its redirect_uri.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GoogleLoginTest {
  @TempDir Path dir;
  HttpServer token; // hace del endpoint de token: solo "code-bueno" da id_token
  /**
   * Written on the server thread and read on the test thread, so it must be volatile for the test
   * to see the last form.
   */
  volatile Map<String, String> form;

  @BeforeEach
  void arriba() throws Exception {
    token = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    token.createContext("/token", x -> {
      form = campos(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // The email has spaces and capitals so the test can check that GoogleLogin trims and
      // lowercases it.
      String carga = GoogleLogin.b64("{\"email\": \" Ana.Perez+low@Example.com \"}"
          .getBytes(StandardCharsets.UTF_8));
      boolean bien = "code-bueno".equals(form.get("code"));
      byte[] r = (bien ? "{\"id_token\": \"e30." + carga + ".firma\"}" : "{\"error\": \"invalid_grant\"}")
          .getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(bien ? 200 : 400, r.length);
      x.getResponseBody().write(r);
      x.close();
    });
    token.start();
    // Sets a client secret so the test can check that it is posted to the token endpoint.
    Files.writeString(dir.resolve("google.txt"), "client_id=id-prueba\nclient_secret=secreto\n");
    System.setProperty("lawl.launcher.googleconfig", dir.resolve("google.txt").toString());
    System.setProperty("lawl.launcher.googleurl", dir.resolve("url.txt").toString());
    System.setProperty("lawl.launcher.googletoken",
        "http://127.0.0.1:" + token.getAddress().getPort() + "/token");
  }

  @AfterEach
  void abajo() {
    token.stop(0);
    // Cleared so later tests in the same JVM read the default locations.
    for (String p : new String[]{"googleconfig", "googleurl", "googletoken"})
      System.clearProperty("lawl.launcher." + p);
  }

  static Map<String, String> campos(String s) {
    Map<String, String> q = new HashMap<>();
    for (String par : s.split("&")) {
      String[] kv = par.split("=", 2);
      // Only values are URL-decoded; keys stay raw.
      q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return q;
  }

  Map<String, String> url() throws Exception {
    return campos(URI.create(Files.readString(dir.resolve("url.txt"))).getRawQuery());
  }

  /** hace de navegador cuando el launcher avisa google_abriendo: manda cada consulta (STATE es
   *  el state del launcher; MUDA abre una conexión que no manda nada) a la escucha y deja en
   *  vueltas "código cuerpo" de cada respuesta. */
  Consumer<String> navegador(List<String> etapas, CompletableFuture<List<String>> vueltas,
      String... consultas) {
    return e -> {
      etapas.add(e);
      // Runs asynchronously because entrar blocks, waiting on its listener, while this fake
      // browser sends the requests.
      if (e.equals("google_abriendo")) CompletableFuture.runAsync(() -> {
        try {
          List<String> r = new ArrayList<>();
          Map<String, String> q = url();
          URI vuelta = URI.create(q.get("redirect_uri"));
          List<Socket> mudas = new ArrayList<>();
          for (String c : consultas) {
            // A silent connection, kept open until all requests are done. The listener must still
            // answer the other requests.
            if (c.equals("MUDA")) { mudas.add(new Socket(vuelta.getHost(), vuelta.getPort())); continue; }
            HttpURLConnection h = (HttpURLConnection) URI.create(q.get("redirect_uri") + "/?"
                + c.replace("STATE", q.get("state"))).toURL().openConnection();
            // For status 400 and above, getInputStream throws, so the body is read from the error
            // stream.
            InputStream in = h.getResponseCode() >= 400 ? h.getErrorStream() : h.getInputStream();
            r.add(h.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
          }
          for (Socket m : mudas) m.close();
          vueltas.complete(r);
        } catch (Exception x) {
          vueltas.completeExceptionally(x);
        }
      });
    };
  }

  @Test
  void entrarCambiaElCodePorTokenYCorreo() throws Exception {
    List<String> etapas = new ArrayList<>();
    CompletableFuture<List<String>> vueltas = new CompletableFuture<>();
    String[] r = GoogleLogin.entrar("ana@example.com", navegador(etapas, vueltas,
        "MUDA", "favicon=1", "code=code-bueno&state=otro", "code=code-bueno&state=STATE"));
    // Comes from the normalized payload email, not from login_hint.
    assertEquals("ana.perez+low@example.com", r[1]);
    assertTrue(r[0].startsWith("e30."));
    // Exactly these two stages are reported, in this order.
    assertEquals(List.of("google_abriendo", "google_revisando"), etapas);
    List<String> v = vueltas.get(10, TimeUnit.SECONDS);
    assertTrue(v.get(0).startsWith("404 ") && v.get(1).startsWith("400 "), v.toString());
    assertTrue(v.get(2).startsWith("200 ") && v.get(2).contains(Lanzador.T("google_listo")));
    Map<String, String> q = url();
    assertEquals("ana@example.com", q.get("login_hint"));
    assertEquals("S256", q.get("code_challenge_method"));
    // PKCE S256: the challenge in the URL must equal the base64url SHA-256 of the verifier posted
    // to /token.
    assertEquals(q.get("code_challenge"), GoogleLogin.b64(MessageDigest.getInstance("SHA-256")
        .digest(form.get("code_verifier").getBytes(StandardCharsets.US_ASCII))));
    assertEquals(q.get("redirect_uri"), form.get("redirect_uri"));
    assertEquals("secreto", form.get("client_secret"));
  }

  String falla(String consulta) throws Exception {
    CompletableFuture<List<String>> vueltas = new CompletableFuture<>();
    GoogleLogin.Falla f = assertThrows(GoogleLogin.Falla.class,
        () -> GoogleLogin.entrar(null, navegador(new ArrayList<>(), vueltas, consulta)));
    // Waits for the fake browser to finish, so its requests do not reach the next entrar call.
    vueltas.get(10, TimeUnit.SECONDS);
    return f.texto;
  }

  @Test
  void entrarFallaCanceladoTokenMaloYSinConfig() throws Exception {
    assertEquals("google_cancelado", falla("error=access_denied&state=STATE"));
    // The token endpoint answers 400 for any code other than code-bueno, and that maps to
    // google_error.
    assertEquals("google_error", falla("code=code-vencido&state=STATE"));
    Path cfg = dir.resolve("google.txt");
    // A BOM, spaces around values and CRLF line ends must all be removed by config.
    Files.writeString(cfg, "\ufeffclient_id= abc \r\nclient_secret=xyz\r\n");
    assertArrayEquals(new String[]{"abc", "xyz"}, GoogleLogin.config());
    Files.writeString(cfg, "client_id=abc\r\nclient_secret=\r\n");
    assertFalse(GoogleLogin.disponible());
    // The consumer does nothing, so this fails before any browser step.
    GoogleLogin.Falla f = assertThrows(GoogleLogin.Falla.class, () -> GoogleLogin.entrar(null, e -> {}));
    assertEquals("google_sin", f.texto);
  }

  @Test
  void nombreBaseDelCorreo() {
    // Expects the tag after '+' and the domain to be dropped, dots to become '_' and the letters
    // lowercased.
    assertEquals("ana_perez", GoogleLogin.nombreBase("Ana.Perez+juegos@Example.com"));
    // Runs of other characters collapse to one '_', and none are kept at the ends.
    assertEquals("hola_mundo", GoogleLogin.nombreBase("--__hola!!mundo__--@x.com"));
    // Expects the result cut to 19 characters, without the trailing underscore.
    assertEquals("abcdefghijklmnopqrs", GoogleLogin.nombreBase("abcdefghijklmnopqrs_uvwxyz@x.com"));
    // A base this short falls back to "jugador", as does null.
    assertEquals("jugador", GoogleLogin.nombreBase("ab@x.com"));
    assertEquals("jugador", GoogleLogin.nombreBase(null));
  }
}
