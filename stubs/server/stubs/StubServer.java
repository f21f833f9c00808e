// The one local stand-in server for every outside host the app calls: HTTP :80 and HTTPS :443, routed by Host, plus shared helpers.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public final class StubServer {

    /** Paths, relative to the working directory (the project root). */
    public static final Path HOSTS_FILE = Path.of("stubs", "hosts");
    public static final Path DATA_DIR = Path.of("stubs", "data");
    public static final Path WORK_DIR = Path.of("target", "stubs");
    public static final Path KEYSTORE = WORK_DIR.resolve("server.jks");
    public static final Path TRUSTSTORE = WORK_DIR.resolve("truststore.jks");
    public static final Path CERT = WORK_DIR.resolve("server.crt");
    public static final String STOREPASS = "changeit";

    /** Host name -> simple name of the handler class in package stubs. */
    private static final Map<String, String> ROUTES = new HashMap<>();
    static {
        ROUTES.put("app-backend.example", "Backend");
        ROUTES.put("blackwhite-server.example", "BlackWhite");
        ROUTES.put("bwlist-server.example", "BlackWhite");
        ROUTES.put("bwlist.example", "BlackWhite");
        ROUTES.put("targhe-server.example", "BlackWhite");
        ROUTES.put("api.mymemory.translated.net", "Translate");
        ROUTES.put("auto-vin-decoder.com", "VinDecoder");
        ROUTES.put("autorezervim.sgs.com", "Albania");
        ROUTES.put("rta.government.bg", "Bulgaria");
        ROUTES.put("www.cvh.hr", "Croazia");
        ROUTES.put("totalcarcheck.co.uk", "Inghilterra");
        ROUTES.put("www.eregitra.lt", "Lituania");
        ROUTES.put("publiek.vwe.nl", "Olanda");
        ROUTES.put("historiapojazdu.gov.pl", "Polonia");
        ROUTES.put("prog.rarom.ro", "Romania");
        ROUTES.put("www.rarom.ro", "Romania");
        ROUTES.put("xn--80adjurebidw.xn--p1ai", "Russia");
        ROUTES.put("e-uprava.gov.si", "Slovenia");
        ROUTES.put("veicoli-italia.example", "VeicoliItalia");
        ROUTES.put("documenti-rubati.example", "DocumentiRubati");
        ROUTES.put("veicoli-rubati.example", "VeicoliRubati");
        ROUTES.put("registro-slovacchia.example", "RegistroSlovacchia");
    }

    /** One handler instance per class, shared by all the hosts that map to it. */
    private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<>();
    // Request bodies by exchange: on JDK 17 HttpExchange attributes are the HttpContext's, shared by concurrent requests.
    private static final Map<HttpExchange, byte[]> BODIES = new ConcurrentHashMap<>();

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 ? args[0] : "127.0.0.2";
        if (!Files.isRegularFile(HOSTS_FILE)) {
            System.err.println("stubs/hosts not found: run from the project root");
            System.exit(2);
        }
        Files.createDirectories(WORK_DIR);
        ensureKeystore();

        ExecutorService pool = Executors.newCachedThreadPool();
        HttpHandler router = StubServer::route;

        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 64);
        http.createContext("/", router);
        http.setExecutor(pool);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
        https.createContext("/", router);
        https.setExecutor(pool);

        http.start();
        https.start();
        System.out.println("STUBS READY on " + ip + " (http 80, https 443)");
        System.out.flush();
    }

    // ---------------------------------------------------------------- TLS

    /** Makes target/stubs/server.jks (SAN = every host in stubs/hosts) and the trust store, if missing or older than the hosts file. */
    static void ensureKeystore() throws IOException, InterruptedException {
        File ks = KEYSTORE.toFile(), ts = TRUSTSTORE.toFile();
        boolean fresh = ks.isFile() && ts.isFile() && ks.lastModified() >= HOSTS_FILE.toFile().lastModified();
        if (fresh) return;
        Files.deleteIfExists(KEYSTORE);
        Files.deleteIfExists(TRUSTSTORE);
        Files.deleteIfExists(CERT);
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : hostsInHostsFile()) {
            if (san.length() > 4) san.append(',');
            san.append("dns:").append(h);
        }
        keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=stubs", "-ext", san.toString(), "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(),
                "-storepass", STOREPASS, "-keypass", STOREPASS);
        keytool("-exportcert", "-rfc", "-alias", "stubs", "-keystore", KEYSTORE.toString(),
                "-storepass", STOREPASS, "-file", CERT.toString());
        keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", CERT.toString(),
                "-storetype", "PKCS12", "-keystore", TRUSTSTORE.toString(), "-storepass", STOREPASS);
    }

    static List<String> hostsInHostsFile() throws IOException {
        List<String> hosts = new ArrayList<>();
        for (String line : Files.readAllLines(HOSTS_FILE, StandardCharsets.UTF_8)) {
            String l = line.replaceAll("#.*", "").trim();
            if (l.isEmpty()) continue;
            String[] parts = l.split("\\s+");
            for (int i = 1; i < parts.length; i++) if (!hosts.contains(parts[i])) hosts.add(parts[i]);
        }
        return hosts;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    private static SSLContext serverSslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE.toFile())) {
            ks.load(in, STOREPASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- routing

    private static void route(HttpExchange ex) throws IOException {
        String host = hostOf(ex);
        try {
            BODIES.put(ex, ex.getRequestBody().readAllBytes());
            HttpHandler h = handlerFor(host);
            if (h == null) notFound(ex);
            else h.handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendText(ex, 500, "text/plain; charset=UTF-8", "stub error: " + e);
            } catch (Exception ignored) {
                // headers already sent
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + (ex.getHttpContext().getServer() instanceof HttpsServer ? "https" : "http")
                    + "://" + host + ex.getRequestURI() + " -> " + ex.getResponseCode());
            BODIES.remove(ex);
            ex.close();
        }
    }

    /** The Host header, port stripped, lower-cased ("" if absent). */
    static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        h = h.trim().toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        if (colon > 0 && !h.startsWith("[")) h = h.substring(0, colon);
        return h;
    }

    private static HttpHandler handlerFor(String host) {
        String name = ROUTES.get(host);
        if (name == null) return null;
        HttpHandler cached = HANDLERS.get(name);
        if (cached != null) return cached;
        synchronized (HANDLERS) {
            cached = HANDLERS.get(name);
            if (cached != null) return cached;
            try {
                Class<?> c = Class.forName("stubs." + name);
                HttpHandler h = (HttpHandler) c.getDeclaredConstructor().newInstance();
                HANDLERS.put(name, h);
                return h;
            } catch (ClassNotFoundException e) {
                return null; // no handler class for this host
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create stubs." + name, e);
            }
        }
    }

    // ---------------------------------------------------------------- request helpers

    /** Decodes "a=1&b=x+y" (UTF-8); the first value of a repeated name wins. */
    public static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The query-string parameters. */
    public static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    /** The raw request body (already read by the router). */
    public static byte[] body(HttpExchange ex) {
        return BODIES.getOrDefault(ex, new byte[0]);
    }

    /** The x-www-form-urlencoded body parameters. */
    public static Map<String, String> form(HttpExchange ex) {
        return parseForm(new String(body(ex), StandardCharsets.UTF_8));
    }

    /** The path of the request URI (no query). */
    public static String path(HttpExchange ex) {
        return ex.getRequestURI().getPath();
    }

    // ---------------------------------------------------------------- data files

    /** A file under stubs/data/, or null if there is none. */
    public static byte[] readData(String name) throws IOException {
        Path p = DATA_DIR.resolve(name).normalize();
        if (!p.startsWith(DATA_DIR) || !Files.isRegularFile(p)) return null;
        return Files.readAllBytes(p);
    }

    /** A UTF-8 text file under stubs/data/, or null if there is none. */
    public static String readDataText(String name) throws IOException {
        byte[] b = readData(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- replies

    /** Sends bytes with a status and extra headers given as name, value, name, value... */
    public static void send(HttpExchange ex, int status, String contentType, byte[] body, boolean gzip, String... headers)
            throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        for (int i = 0; i + 1 < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        String offered = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (offered != null && offered.contains("deflate")) { // a server may answer in any encoding the client offers
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (DeflaterOutputStream df = new DeflaterOutputStream(bos)) {
                df.write(body);
            }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "deflate");
        } else if (gzip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(body);
            }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exactName(ex.getResponseHeaders(), "Set-Cookie");
        boolean noBody = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /**
     * Headers writes every name as "Set-cookie". Android's client finds it in any case, but the JDK's HttpURLConnection
     * (the client under Robolectric) finds getHeaderFields().get("Set-Cookie") only in this exact case, as real servers
     * write it: the name is put back so into the Headers' own map (read through sun.misc.Unsafe, no JVM flag needed).
     */
    private static void exactName(Headers headers, String name) {
        List<String> values = headers.get(name);
        if (values == null) return;
        try {
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Class<?> u = unsafe.getClass();
            long offset = (long) u.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
            @SuppressWarnings("unchecked")
            Map<String, List<String>> map = (Map<String, List<String>>) u.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, headers, offset);
            map.remove(name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT));
            map.put(name, values);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // left as Headers wrote it
        }
    }

    /** Sends text in UTF-8. */
    public static void sendText(HttpExchange ex, int status, String contentType, String text, String... headers)
            throws IOException {
        send(ex, status, contentType, text.getBytes(StandardCharsets.UTF_8), false, headers);
    }

    /** Sends an HTML page in UTF-8 with status 200. */
    public static void sendHtml(HttpExchange ex, String html) throws IOException {
        sendText(ex, 200, "text/html; charset=UTF-8", html);
    }

    /** 404 for an unknown host or path. */
    public static void notFound(HttpExchange ex) throws IOException {
        sendText(ex, 404, "text/plain; charset=UTF-8", "404 Not Found: " + ex.getRequestURI().getPath());
    }

    // ---------------------------------------------------------------- sessions (captcha sites)

    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The session named by cookie {@code cookieName}; if the request has none (or an unknown one), a new
     * session is made and a Set-Cookie header is added (call before sending the reply).
     */
    public static Map<String, String> session(HttpExchange ex, String cookieName) {
        String id = cookie(ex, cookieName);
        if (id != null) {
            Map<String, String> s = SESSIONS.get(cookieName + "=" + id);
            if (s != null) return s;
        }
        id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
        Map<String, String> s = new ConcurrentHashMap<>();
        SESSIONS.put(cookieName + "=" + id, s);
        ex.getResponseHeaders().add("Set-Cookie", cookieName + "=" + id + "; Path=/");
        return s;
    }

    /** The value of one request cookie, or null. */
    public static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
