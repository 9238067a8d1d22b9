/*
 * Tests Lanzador.main without Google config, and the Json reader on valid and malformed input.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LanzadorTest {
  @Test
  void arrancaSinGoogleAbreElPuenteYSigue() throws Exception {
    // A missing file, so GoogleLogin is not available and main logs google_sin first.
    System.setProperty("lawl.launcher.googleconfig", "no-hay-config.txt");
    PrintStream antes = System.out;
    ByteArrayOutputStream salida = new ByteArrayOutputStream();
    System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
    Thread t = new Thread(() -> {
      try { Lanzador.main(new String[0]); } catch (Exception ignorado) {}
    });
    // main never returns, because it joins its own thread. A daemon thread lets the JVM exit
    // anyway.
    t.setDaemon(true);
    try {
      t.start();
      // Polls for at most 500 × 20 ms = 10 s until the bridge address is printed.
      for (int i = 0; i < 500 && !salida.toString(StandardCharsets.UTF_8).contains("127.0.0.1:"); i++)
        Thread.sleep(20);
    } finally {
      System.setOut(antes);
      System.clearProperty("lawl.launcher.googleconfig");
    }
    String s = salida.toString(StandardCharsets.UTF_8);
    // Ensures the texts file has this key; otherwise the next check would only compare the key
    // with itself.
    assertNotEquals("google_sin", Lanzador.T("google_sin"));
    assertTrue(s.startsWith(Lanzador.T("google_sin") + System.lineSeparator()), s);
    assertTrue(s.contains("127.0.0.1:" + ((InetSocketAddress) DnsLow.puente.address()).getPort()), s);
    assertTrue(t.isAlive());
  }

  @Test
  void jsonLeeTokenYPayloadYRechazaLoRaro() {
    var m = (Map<?, ?>) new Lanzador.Json(" {\"id_token\": \"a.b.c\", \"expires_in\": 3599,"
        + " \"n\": -1.5e2, \"ok\": true, \"no\": false, \"nada\": null,"
        + " \"aud\": [\"uno\", {\"k\": []}], \"email\": \"a\\\"b\\\\c\\/d\\b\\f\\n\\r\\t\\u00e9\"}\n").leer();
    assertEquals("a.b.c", m.get("id_token"));
    // Integers of up to 18 digits become Long; -1.5e2 becomes the Double -150.0.
    assertEquals(3599L, m.get("expires_in"));
    assertEquals(-150.0, m.get("n"));
    assertEquals(true, m.get("ok"));
    assertEquals(false, m.get("no"));
    assertTrue(m.containsKey("nada") && m.get("nada") == null);
    assertEquals(List.of("uno", Map.of("k", List.of())), m.get("aud"));
    assertEquals("a\"b\\c/d\b\f\n\r\té", m.get("email"));
    // "01" fails because PALABRA takes only "0", and leer then finds "1" left over.
    for (String raro : new String[]{"", "{", "{\"a\": 1,}", "[1 2]", "\"sin fin", "tru", "01",
        "{\"a\": 1} x", "\"\\q\"", "\"\\u12\"", "{a: 1}"})
      assertThrows(IllegalArgumentException.class, () -> new Lanzador.Json(raro).leer(), raro);
  }
}
