/*
 * Tests DnsLow: how it merges system DNS answers with DoH answers, its cache, the DoH fallback in
 * conectar, and the CONNECT bridge. The static setup starts one DoH HttpServer. It answers from
 * RESPUESTAS and counts every request in PEDIDOS. Then it points DnsLow.SERVIDORES and DnsLow.LOG
 * at this server and at AVISOS. After each test, limpiar clears the cache, the primero flag, the
 * answers and the warnings. After all tests, abajo restores the servers and the log that were
 * saved before setup.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** El DNS del sistema es src/test/resources/hosts; DoH, un HttpServer en 127.0.0.1. */
class DnsLowTest {
  static HttpServer doh;
  static final Map<String, String> RESPUESTAS = new ConcurrentHashMap<>(); // nombre -> cuerpo JSON
  static final AtomicInteger PEDIDOS = new AtomicInteger();
  /**
   * Copied before arriba clears the list, so abajo can put the real servers back.
   */
  static final List<String> ANTES = new ArrayList<>(DnsLow.SERVIDORES);
  static final Consumer<String> LOG_ANTES = DnsLow.LOG;
  /**
   * Collects what DnsLow logs; tests count its entries to check when a warning appears.
   */
  static final List<String> AVISOS = new ArrayList<>();

  @BeforeAll
  static void arriba() throws Exception {
    doh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    doh.createContext("/dns-query", x -> {
      PEDIDOS.incrementAndGet();
      String q = x.getRequestURI().getRawQuery();
      String nombre = URLDecoder.decode(q.substring(5, q.indexOf('&')), StandardCharsets.UTF_8);
      // A name with no prepared answer gets Status 3 and no Answer, so DoH has nothing for it.
      byte[] r = RESPUESTAS.getOrDefault(nombre, "{\"Status\": 3}").getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(200, r.length);
      x.getResponseBody().write(r);
      x.close();
    });
    doh.start();
    DnsLow.SERVIDORES.clear();
    DnsLow.SERVIDORES.add("http://127.0.0.1:" + doh.getAddress().getPort() + "/dns-query?name=%s&type=A");
    DnsLow.LOG = AVISOS::add;
  }

  @AfterEach
  void limpiar() {
    // Without this reset, a name cached by an earlier test would be served without a DoH request,
    // and the PEDIDOS count would not match.
    DnsLow.primero = false;
    DnsLow.GUARDADO.clear();
    RESPUESTAS.clear();
    AVISOS.clear();
  }

  @AfterAll
  static void abajo() {
    doh.stop(0);
    DnsLow.SERVIDORES.clear();
    DnsLow.SERVIDORES.addAll(ANTES);
    DnsLow.LOG = LOG_ANTES;
  }

  static String a(String... ips) {
    StringBuilder b = new StringBuilder("{\"Status\": 0, \"Question\": [{\"type\": 1, \"data\": \"127.0.0.99\"}], \"Answer\": [");
    for (String ip : ips) b.append("{\"type\": 1, \"data\": \"").append(ip).append("\"},");
    return b.append("{\"type\": 5, \"data\": \"127.0.0.98\"}]}").toString();
  }

  static List<InetAddress> ips(String... ips) throws UnknownHostException {
    List<InetAddress> l = new ArrayList<>();
    for (String ip : ips) l.add(InetAddress.getByName(ip));
    return l;
  }

  @Test
  void direccionesJuntaSistemaYDohEnOrden() throws Exception {
    // el sistema da una reservada: se usa DoH
    RESPUESTAS.put("reservada.juego-uno.example", a("127.0.0.5"));
    assertEquals(ips("127.0.0.5"), DnsLow.direcciones("reservada.juego-uno.example", false));
    // se cruzan: primero las del sistema
    RESPUESTAS.put("cruza.juego-uno.example", a("127.0.0.6", "127.0.0.3"));
    assertEquals(ips("127.0.0.3", "127.0.0.6"), DnsLow.direcciones("cruza.juego-uno.example", true));
    assertTrue(AVISOS.isEmpty());
    // no se cruzan: primero las de DoH, con aviso
    RESPUESTAS.put("juego-uno.example", a("127.0.0.1"));
    assertEquals(ips("127.0.0.1", "127.0.0.2"), DnsLow.direcciones("juego-uno.example", true));
    assertEquals(1, AVISOS.size());
  }

  @Test
  void direccionesFiltraDohGuardaYNoTocaAjenos() throws Exception {
    RESPUESTAS.put("filtra.juego-dos.example", a("999.0.0.1", "127.0.0.7"));
    // Status 2 must make the lookup fail, even though the body has an A answer.
    RESPUESTAS.put("mala.juego-dos.example", a("127.0.0.8").replace("\"Status\": 0", "\"Status\": 2"));
    RESPUESTAS.put("otro.example", a("127.0.0.9"));
    assertEquals(ips("127.0.0.7"), DnsLow.direcciones("filtra.juego-dos.example", false));
    assertThrows(UnknownHostException.class, () -> DnsLow.direcciones("mala.juego-dos.example", false));
    // From here on, no DoH request may be made: the filtered name must come from the cache, and
    // otro.example must be refused without asking, even though RESPUESTAS has an answer for it.
    int pedidos = PEDIDOS.get();
    assertEquals(ips("127.0.0.7"), DnsLow.direcciones("filtra.juego-dos.example", true));
    assertThrows(UnknownHostException.class, () -> DnsLow.direcciones("otro.example", true));
    assertEquals(pedidos, PEDIDOS.get());
  }

  @Test
  void conectarCaeADohYLoDejaPrimero() throws Exception {
    RESPUESTAS.put("juego-uno.example", a("127.0.0.1"));
    try (ServerSocket juego = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
         Socket s = DnsLow.conectar("juego-uno.example", ip -> new Socket(ip, juego.getLocalPort()))) {
      assertEquals(InetAddress.getByName("127.0.0.1"), s.getInetAddress());
      // limpiar resets this flag so it does not leak into other tests.
      assertTrue(DnsLow.primero);
    }
  }

  static Socket alPuente(String pedido) throws Exception {
    InetSocketAddress p = (InetSocketAddress) DnsLow.puente().address();
    Socket c = new Socket(p.getAddress(), p.getPort());
    // With a 10 s read timeout, a bridge that never answers fails the test instead of hanging it.
    c.setSoTimeout(10_000);
    // Sends the request line, a Host header and the blank line that ends the headers.
    c.getOutputStream().write((pedido + "\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    return c;
  }

  static String respuesta(String pedido) throws Exception {
    try (Socket c = alPuente(pedido)) { return DnsLow.linea(c.getInputStream()); }
  }

  @Test
  void puenteTunelaSoloANuestrosNombres() throws Exception {
    RESPUESTAS.put("juego-dos.example", a("127.0.0.1"));
    try (ServerSocket juego = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      // The fake game server reads exactly 4 bytes, answers "chau" and returns what it read. This
      // proves bytes cross the tunnel both ways.
      CompletableFuture<String> eco = CompletableFuture.supplyAsync(() -> {
        try (Socket s = juego.accept()) {
          String llego = new String(s.getInputStream().readNBytes(4), StandardCharsets.US_ASCII);
          s.getOutputStream().write("chau".getBytes(StandardCharsets.US_ASCII));
          return llego;
        } catch (java.io.IOException e) {
          throw new UncheckedIOException(e);
        }
      });
      try (Socket c = alPuente("CONNECT juego-dos.example:" + juego.getLocalPort() + " HTTP/1.1")) {
        InputStream in = c.getInputStream();
        assertEquals("HTTP/1.1 200 Connection established", DnsLow.linea(in));
        // The empty line ends the 200 reply headers; only after it do the tunnel bytes flow.
        assertEquals("", DnsLow.linea(in));
        c.getOutputStream().write("hola".getBytes(StandardCharsets.US_ASCII));
        assertEquals("chau", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        assertEquals("hola", eco.get(10, TimeUnit.SECONDS));
      }
    }
    // A name outside the game's domains is refused with 403 before any connection.
    assertEquals("HTTP/1.1 403 Forbidden", respuesta("CONNECT otro.example:443 HTTP/1.1"));
    // A game name that DoH cannot resolve (Status 3) ends in 502.
    assertEquals("HTTP/1.1 502 Bad Gateway", respuesta("CONNECT nadie.juego-dos.example:443 HTTP/1.1"));
  }
}
