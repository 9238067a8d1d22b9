import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolucion de los nombres NUESTROS con el DNS del sistema y DNS-sobre-HTTPS (DoH).
 *
 *   - Solo se tocan los nombres de NOMBRES; cualquier otro dominio sigue la ruta normal.
 *   - Mientras "primero" este apagado, la primera resolucion es la normal del sistema;
 *     DoH entra si esa no sirve o al reintentar.
 *   - Lo que recuerda queda solo en memoria de este proceso.
 */
public final class DnsLow {
    private DnsLow() {
    }

    // Modo de DoH: "no" lo apaga, "1" lo usa desde el arranque.
    static final String MODO = System.getProperty("lawl.doh", "");
    /**
     * With APAGADO set, nuestro() is always false and every name uses only the system DNS.
     */
    static final boolean APAGADO = "no".equalsIgnoreCase(MODO);

    // Si esta prendido, nuestros nombres se resuelven por DoH de entrada.
    // Arranca prendido con MODO "1"; si no, se prende cuando se entra gracias a DoH.
    static volatile boolean primero = "1".equals(MODO);

    // Modo pruebas: acepta direcciones loopback y cualquier puerto en el puente.
    static final boolean PRUEBAS = Boolean.getBoolean("lawl.dohpruebas");

    // Nada espera para siempre: si el DNS del sistema tarda mas que esto, seguimos por DoH.
    static final long SISTEMA_MS = Long.getLong("lawl.dohsistemams", 5000);
    static final long DOH_MS = Long.getLong("lawl.dohms", 4000);

    // Servidores DoH con respuesta JSON (?name=...&type=A), por IP fija para no depender
    // del DNS del sistema.
    static final List<String> SERVIDORES = lista(System.getProperty("lawl.dohservidores",
            "https://1.1.1.1/dns-query?name=%s&type=A,https://8.8.8.8/resolve?name=%s&type=A,"
                    + "https://1.0.0.1/dns-query?name=%s&type=A,https://8.8.4.4/resolve?name=%s&type=A"));

    // Los NUESTROS, mas los que se agreguen por propiedad.
    static final List<String> NOMBRES =
            lista("juego-uno.example,juego-dos.example," + System.getProperty("lawl.dohnombres", ""));

    static volatile Consumer<String> LOG = s -> System.out.println(s);

    static final Map<String, Object[]> GUARDADO = new ConcurrentHashMap<>(); // host -> {vence (ms), IPs}
    /**
     * Daemon threads, so lookups and tunnels never keep the JVM running.
     */
    static final ExecutorService HILOS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dns-low");
        t.setDaemon(true);
        return t;
    });

    // Partes de la respuesta JSON del DoH.
    static final Pattern RESPUESTA = Pattern.compile("\\{[^{}]*\\}");
    static final Pattern TIPO_A = Pattern.compile("\"type\"\\s*:\\s*1\\s*[,}]");
    static final Pattern DATO = Pattern.compile("\"data\"\\s*:\\s*\"(\\d{1,3}(?:\\.\\d{1,3}){3})\"");
    static final Pattern ESTADO_BIEN = Pattern.compile("\"Status\"\\s*:\\s*0\\b");

    static volatile Proxy puente; // levantado a demanda

    static List<String> lista(String s) {
        List<String> out = new ArrayList<>();
        // Blank entries are dropped, so an empty property and trailing commas add nothing.
        for (String t : s.split(",")) if (!t.isBlank()) out.add(t.strip().toLowerCase(Locale.ROOT));
        return out;
    }

    static boolean nuestro(String host) {
        if (host == null || APAGADO) return false;
        // A trailing dot is dropped, so "juego-uno.example." matches as well.
        String h = host.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
        for (String n : NOMBRES) {
            // The leading dot makes only subdomains match, not names that merely end in the same
            // letters.
            if (h.equals(n) || h.endsWith("." + n)) return true;
        }
        return false;
    }

    /** Direcciones que no pueden ser de un servidor publico: locales, CGNAT y reservadas. */
    static boolean rara(InetAddress a) {
        if (PRUEBAS && a != null && a.isLoopbackAddress()) return false;
        if (a == null || a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isSiteLocalAddress()
                || a.isLinkLocalAddress() || a.isMulticastAddress()) return true;
        byte[] b = a.getAddress();
        return b.length == 4 && ((b[0] & 0xFF) == 100 && (b[1] & 0xC0) == 64 // CGNAT 100.64.0.0/10
                || (b[0] & 0xFF) == 0 || (b[0] & 0xFF) >= 240); // 0.0.0.0/8 y clase E
    }

    static InetAddress[] sistema(String host) {
        Future<InetAddress[]> f = HILOS.submit(() -> InetAddress.getAllByName(host));
        try {
            // Any failure, whether a timeout or an unknown host, gives null so the caller can move
            // on to DoH.
            return f.get(SISTEMA_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            f.cancel(true); // se deja de esperar la consulta
            return null;
        }
    }

    /** Pregunta a todos los servidores DoH a la vez; se queda con la primera respuesta util por 5 minutos. */
    static InetAddress[] doh(String host) {
        // The cache key is lower-cased, so names differing only in case share one entry.
        String nombre = host.toLowerCase(Locale.ROOT);
        Object[] hit = GUARDADO.get(nombre);
        if (hit != null && (long) hit[0] > System.currentTimeMillis()) return (InetAddress[]) hit[1];

        CompletionService<InetAddress[]> cs = new ExecutorCompletionService<>(HILOS);
        List<Future<InetAddress[]>> vuelo = new ArrayList<>();
        for (String url : SERVIDORES) {
            vuelo.add(cs.submit(() -> consulta(String.format(url,
                    URLEncoder.encode(nombre, StandardCharsets.UTF_8)), nombre)));
        }
        // One deadline shared by every poll: with DOH_MS 4000, if the first server fails after
        // 1500 ms, the next poll waits at most 2500 ms.
        long tope = System.currentTimeMillis() + DOH_MS;
        try {
            for (int i = 0; i < vuelo.size(); i++) {
                long resto = tope - System.currentTimeMillis();
                if (resto <= 0) break;
                Future<InetAddress[]> f = cs.poll(resto, TimeUnit.MILLISECONDS);
                if (f == null) break;
                try {
                    InetAddress[] reales = f.get();
                    if (reales != null && reales.length > 0) {
                        // Entries expire after 300000 ms, which is 5 minutes, and are checked
                        // again on the next read.
                        GUARDADO.put(nombre, new Object[]{System.currentTimeMillis() + 300_000, reales});
                        return reales;
                    }
                } catch (ExecutionException ignorado) {
                    // ese servidor fallo; se espera al proximo
                }
            }
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // This also runs on success, so the slower servers' queries are cancelled once one
            // answer is kept.
            for (Future<InetAddress[]> f : vuelo) f.cancel(true); // las consultas que quedan se cancelan
        }
    }

    static InetAddress[] consulta(String url, String nombre) throws IOException {
        // Goes direct, bypassing any configured proxy.
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection(Proxy.NO_PROXY);
        try {
            // Both timeouts are capped at 3000 ms, so the int cast cannot overflow; with DOH_MS
            // 4000 each is 3000.
            c.setConnectTimeout((int) Math.min(DOH_MS, 3000));
            c.setReadTimeout((int) Math.min(DOH_MS, 3000));
            c.setUseCaches(false); // cada consulta sin cache
            c.setInstanceFollowRedirects(false); // no se siguen redirecciones
            c.setRequestProperty("Accept", "application/dns-json");
            c.setRequestProperty("User-Agent", "LOW");
            if (c.getResponseCode() != 200) return null;
            String json;
            try (InputStream in = c.getInputStream()) {
                // At most 65536 bytes are read; a longer body is cut off and parsed as it stands.
                json = new String(in.readNBytes(1 << 16), StandardCharsets.UTF_8);
            }
            // Any DNS status other than 0 is treated as no answer.
            if (!ESTADO_BIEN.matcher(json).find()) return null;
            List<InetAddress> out = new ArrayList<>();
            // Only brace blocks after "Answer" are scanned, so the Question section before it is
            // never read as an answer.
            int arranque = json.indexOf("\"Answer\"");
            if (arranque < 0) return null; // sin respuestas
            Matcher bloques = RESPUESTA.matcher(json.substring(arranque));
            while (bloques.find()) {
                String b = bloques.group();
                Matcher ip = DATO.matcher(b);
                if (!TIPO_A.matcher(b).find() || !ip.find()) continue; // solo registros A, no CNAME
                String[] o = ip.group(1).split("\\.");
                byte[] r = new byte[4];
                boolean valida = true;
                for (int i = 0; i < 4; i++) {
                    int v = Integer.parseInt(o[i]);
                    // The pattern allows up to three digits per octet, so values 256 to 999 must
                    // be rejected here.
                    if (v > 255) valida = false;
                    r[i] = (byte) v;
                }
                if (!valida) continue;
                // Attaches the name to the address without any lookup, so the address keeps the
                // host it was asked for.
                InetAddress a = InetAddress.getByAddress(nombre, r);
                if (PRUEBAS || !rara(a)) if (!out.contains(a)) out.add(a);
            }
            return out.isEmpty() ? null : out.toArray(new InetAddress[0]);
        } finally {
            c.disconnect();
        }
    }

    /** Las IPs a usar, en orden. Los nombres ajenos van solo por el DNS del sistema; los nuestros
     *  combinan el sistema con DoH (DoH si "primero" esta prendido, si se pide o si el sistema no sirvio). */
    static List<InetAddress> direcciones(String host, boolean solo_doh) throws UnknownHostException {
        boolean nuestros = nuestro(host);
        List<InetAddress> resultado = new ArrayList<>();
        // Con "primero" prendido, nuestros nombres no esperan al DNS del sistema.
        InetAddress[] loc = (nuestros && primero) ? null : sistema(host);
        if (!nuestros) {
            // Asks again so that an unknown name fails with the platform's usual
            // UnknownHostException, and a system lookup that was only slow can still succeed.
            if (loc == null) return List.of(InetAddress.getByName(host)); // deja el error de siempre
            return Arrays.asList(loc);
        }
        List<InetAddress> delSistema = new ArrayList<>(); // las del sistema que no son raras
        if (loc != null) for (InetAddress a : loc) if (!rara(a)) delSistema.add(a);
        if (primero || solo_doh || delSistema.isEmpty()) {
            InetAddress[] reales = doh(host);
            if (reales != null) {
                // Si el sistema y DoH no comparten ninguna IP, se avisa y se prefieren las de DoH.
                boolean cruzan = false;
                // Overlap is checked with InetAddress.equals, which compares addresses only, not
                // the attached host name.
                for (InetAddress a : reales) if (delSistema.contains(a)) cruzan = true;
                if (!cruzan && !delSistema.isEmpty()) {
                    LOG.accept("[dns] " + host + ": el DNS de esta compu da otras direcciones que el"
                            + " DNS seguro (DoH): uso las de DoH");
                }
                if (cruzan) {
                    // se cruzan: primero las del sistema, despues las demas de DoH
                    resultado.addAll(delSistema);
                    for (InetAddress a : reales) if (!resultado.contains(a)) resultado.add(a);
                } else {
                    // no se cruzan: primero las de DoH, despues las del sistema
                    resultado.addAll(Arrays.asList(reales));
                    for (InetAddress a : delSistema)
                        if (!resultado.contains(a))
                            resultado.add(a);
                }
                return resultado;
            }
        }
        // Only when the system DNS was skipped because primero was on; otherwise loc already holds
        // its answer.
        if (loc == null && primero) {
            loc = sistema(host); // DoH no respondio: se prueba el DNS del sistema
            if (loc != null) for (InetAddress a : loc) if (!rara(a)) delSistema.add(a);
        }
        if (!delSistema.isEmpty()) return delSistema;
        // Local or reserved addresses are a last resort, used only when neither source gave a
        // public address.
        if (loc != null && loc.length > 0) return Arrays.asList(loc); // solo quedan raras: se usan igual
        throw new UnknownHostException(host + " (ni el DNS de esta compu ni el DNS seguro lo encuentran)");
    }

    /**
     * Abre un socket hacia una IP dada.
     */
    public interface Intento {
        Socket abrir(InetAddress ip) throws IOException;
    }

    /** Conecta probando IPs; si entra por DoH, el resto de la partida resuelve por DoH. */
    static Socket conectar(String host, Intento f) throws IOException {
        IOException ultimo = null;
        Set<InetAddress> vistas = new HashSet<>();
        // Sin "primero" (o si no es nuestro), se prueba la primera direccion de la ruta normal.
        if (!primero || !nuestro(host)) {
            try {
                // get(0) is never out of range here: every successful return of direcciones holds
                // at least one address.
                InetAddress a0 = direcciones(host, false).get(0);
                vistas.add(a0);
                return f.abrir(a0);
            } catch (IOException e) {
                ultimo = e;
                // Names that are not ours have no DoH fallback, so their error is passed straight
                // on.
                if (!nuestro(host)) throw e; // nuestro: todavia queda probar con DoH
            }
        }
        List<InetAddress> ips;
        try {
            ips = direcciones(host, true);
        } catch (UnknownHostException e) {
            // The error from the first connection attempt is kept in preference to the lookup
            // failure.
            throw ultimo != null ? ultimo : e;
        }
        int probadas = 0;
        for (InetAddress ip : ips) {
            // vistas holds the address already tried on the normal route, so it is skipped here
            // and does not count toward the limit.
            if (!vistas.add(ip)) continue; // la ya probada no se repite
            // The limit counts only new addresses; for example, with 5 addresses where the first
            // was already tried, addresses 2 to 4 are tried.
            if (++probadas > 3) break; // hasta 3 IPs nuevas
            try {
                Socket s = f.abrir(ip);
                // primero becomes true only after a connection to an address that DoH gave
                // succeeds. It is volatile and shared by the whole process, so later lookups skip
                // the system DNS.
                Object[] g = GUARDADO.get(host.toLowerCase(Locale.ROOT)); // lo que dio DoH, si dio
                if (!primero && g != null && Arrays.asList((InetAddress[]) g[1]).contains(ip)) {
                    primero = true; // desde aca, DoH de entrada para toda la partida
                    LOG.accept("[dns] " + host + ": entro con el DNS seguro (DoH); el resto de la partida va asi");
                }
                return s;
            } catch (IOException e) {
                ultimo = e;
            }
        }
        throw ultimo != null ? ultimo : new UnknownHostException(host);
    }

    /**
     * Proxy HTTP local (solo CONNECT) que conecta a nuestros nombres con conectar().
     */
    static synchronized Proxy puente() throws IOException {
        // Synchronized so that concurrent callers share a single bridge.
        if (puente != null) return puente;
        // Port 0 picks a free port. The socket binds to loopback only, so other machines cannot
        // reach the bridge.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    HILOS.submit(() -> atender(c));
                } catch (IOException e) {
                    // fallo el accept: se sigue esperando
                }
            }
        }, "dns-low-puente");
        t.setDaemon(true);
        t.start();
        puente = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ss.getLocalPort()));
        return puente;
    }

    /**
     * Atiende una conexion al puente: solo acepta CONNECT a nuestros nombres (puerto 443, salvo
     * en PRUEBAS) y pasa los datos en ambos sentidos.
     */
    static void atender(Socket c) {
        Socket remoto = null;
        try {
            c.setSoTimeout(15000);
            BufferedInputStream in = new BufferedInputStream(c.getInputStream());
            // linea de pedido y hasta 100 cabeceras, que se descartan
            String peticion = linea(in);
            for (int h = 0; h < 100; h++) {
                String t = linea(in);
                if (t == null || t.isEmpty()) break;
            }
            Matcher m = peticion == null ? null
                    : Pattern.compile("CONNECT ([A-Za-z0-9.-]{1,253}):(\\d{1,5}) HTTP/1\\.[01]").matcher(peticion);
            if (m == null || !m.matches() || !nuestro(m.group(1))
                    || !(PRUEBAS || "443".equals(m.group(2)))
            ) {
                // Anything other than a CONNECT to one of our names, on port 443 unless PRUEBAS is
                // set, is refused.
                c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            remoto = conectar(m.group(1), ip -> {
                Socket s = new Socket();
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(ip, Integer.parseInt(m.group(2))), 8000);
                return s;
            });
            // The 200 is sent only after the remote socket is open.
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            c.setSoTimeout(0); // el tunel puede durar horas
            final Socket r = remoto;
            // Client-to-remote runs on a pool thread while remote-to-client runs here.
            Future<?> bajando = HILOS.submit(() -> pasar(in, r, c));
            pasar(r.getInputStream(), c, r);
            bajando.cancel(true);
        } catch (IOException silencio) {
            try {
                // A 502 is sent only when no remote connection was made, since after a 200 the
                // stream belongs to the tunnel.
                if (remoto == null) {
                    c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                }
            } catch (IOException i) {
                // el cliente ya no escucha
            }
        } finally {
            try {
                c.close();
            } catch (IOException i) {
                // que ya se cerro
            }
            if (remoto != null) {
                try {
                    remoto.close();
                } catch (IOException i) {
                    // que ya se cerro
                }
            }
        }
    }

    static void pasar(InputStream in, Socket hacia, Socket otro) {
        byte[] buf = new byte[32768];
        try {
            OutputStream out = hacia.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException silencio) {
            // uno de los lados corto
        }
        try {
            // Half-closes the write side only, so the opposite direction can still finish sending.
            hacia.shutdownOutput(); // avisa al otro lado que no hay mas datos
        } catch (IOException i) {
            // que ya se cerro
        }
    }

    /** Una linea sola, sin buffer propio que se coma bytes que despues no se pueden devolver. */
    static String linea(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == '\n') {
                int n = sb.length();
                return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
            }
            sb.append((char) b);
            // A line longer than 4096 characters ends the request as null.
            if (sb.length() > 4096) return null; // linea demasiado larga
        }
        // At end of stream, a partial line is returned as it is and an empty one as null.
        return sb.length() == 0 ? null : sb.toString();
    }
}
