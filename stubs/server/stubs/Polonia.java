// Stand-in for historiapojazdu.gov.pl: the home page (session cookies and form tokens) and the vehicle report (POST).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rules: GET /strona-glowna opens a session (cookies JSESSIONID and dtCookie) with its own p_auth and
 * javax.faces.ViewState; the POST to .../cepik?p_auth= needs both cookies, that p_auth and that ViewState (else 403);
 * the vehicle is looked up by plate, VIN and first-registration date (dd.mm.yyyy) in stubs/data/polonia.txt.
 */
public class Polonia implements HttpHandler {

    private static final String HOME = "/strona-glowna";
    private static final String SEARCH = "/strona-glowna/-/hipo/historiaPojazdu/cepik";
    private static final String FIELD = "_historiapojazduportlet_WAR_historiapojazduportlet_:";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** JSESSIONID -> {dtCookie, p_auth, ViewState}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = StubServer.path(ex);
        if (HOME.equals(path) && "GET".equals(ex.getRequestMethod())) home(ex);
        else if (SEARCH.equals(path) && "POST".equals(ex.getRequestMethod())) report(ex);
        else StubServer.notFound(ex);
    }

    private void home(HttpExchange ex) throws IOException {
        if (sessions.size() > 10000) sessions.clear();
        String id = hex(32), dt = "v_4_srv_" + (1 + RANDOM.nextInt(9)) + "_sn_" + hex(16), pAuth = hex(8);
        String viewState = "-" + (1000000000L + RANDOM.nextInt(1000000000)) + RANDOM.nextInt(1000000000) + ":" + RANDOM.nextInt(1000000000);
        sessions.put(id, new String[] {dt, pAuth, viewState});
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/; Secure; HttpOnly");
        ex.getResponseHeaders().add("Set-Cookie", "dtCookie=" + dt + "; Path=/");
        StubServer.sendHtml(ex, "<html><head><title>Historia Pojazdu</title></head><body>\n"
                + "<form action=\"https://historiapojazdu.gov.pl" + SEARCH + "?p_auth=" + pAuth + "\" class=\"formularz\" method=\"post\">\n"
                + "<input type=\"text\" name=\"" + FIELD + "rej\" /><input type=\"text\" name=\"" + FIELD + "vin\" />"
                + "<input type=\"text\" name=\"" + FIELD + "data\" />\n"
                + "<input type=\"hidden\" name=\"javax.faces.ViewState\" value=\"" + viewState + "\" autocomplete=\"off\" /></form>\n</body></html>");
    }

    private void report(HttpExchange ex) throws IOException {
        String id = StubServer.cookie(ex, "JSESSIONID");
        String[] s = id == null ? null : sessions.get(id);
        Map<String, String> f = StubServer.form(ex);
        if (s == null || !s[0].equals(StubServer.cookie(ex, "dtCookie")) || !s[1].equals(StubServer.query(ex).get("p_auth"))
                || !s[2].equals(f.get("javax.faces.ViewState"))) {
            StubServer.sendText(ex, 403, "text/html; charset=UTF-8", "<html><body><h1>403 Forbidden</h1></body></html>");
            return;
        }
        String rej = f.getOrDefault(FIELD + "rej", "").trim(), vin = f.getOrDefault(FIELD + "vin", "").trim();
        String data = f.getOrDefault(FIELD + "data", "").trim();
        for (String line : StubServer.readDataText("polonia.txt").split("\n")) {
            String[] v = line.split("\t");
            if (line.startsWith("#") || v.length < 18 || !v[0].equalsIgnoreCase(rej) || !v[1].equalsIgnoreCase(vin) || !v[2].equals(data)) continue;
            StringBuilder page = new StringBuilder("<html><body>\n<span>Bezpłatny raport</span>\n")
                    .append("<h2><span>RAPORT O POJEŹDZIE ").append(v[3]).append("</span></h2>\n")
                    .append(p("Rok produkcji: " + v[4])).append(p("VIN: " + v[1])).append(p("Polisa OC: " + v[5]))
                    .append(p("Badanie techniczne: " + v[6])).append(p("Ostatni zarejestrowany stan licznika: " + v[7]))
                    .append(p("Status rejestracji: " + v[8])).append("<span>Informacje</span>\n<h3>Dane techniczne</h3>\n")
                    .append(pair("Pojemność silnika", v[9])).append(pair("Moc silnika", v[10])).append(pair("Paliwo", v[11]))
                    .append(pair("Liczba miejsc siedzących", v[12])).append(pair("Masa własna pojazdu", v[13]))
                    .append(pair("Dopuszczalna masa całkowita przyczepy z hamulcem", v[14]))
                    .append(pair("Data wydania aktualnego dowodu rejestracyjnego", v[15])).append(pair("Data wydania karty pojazdu", v[16]))
                    .append("<h3>Oś czasu</h3>\n");
            for (String b : v[17].split(",")) {
                String[] d = b.split(":");
                page.append("<p> <span>").append(d[0]).append("</span><b> - typ: </b>badanie techniczne (ważne do ").append(d[1]).append(")</p>\n");
            }
            StubServer.sendHtml(ex, page.append("<footer>Minister Cyfryzacji</footer>\n</body></html>").toString());
            return;
        }
        StubServer.sendHtml(ex, "<html><body>\n<span>W centralnej ewidencji nie ma pojazdu o podanych danych.</span>\n"
                + "<footer>Minister Cyfryzacji</footer>\n</body></html>");
    }

    private static String p(String text) {
        return "<p><span>" + text + "</span></p>\n";
    }

    private static String pair(String label, String value) {
        return "<p><span>" + label + ": </span><span>" + value + "</span></p>\n";
    }

    private static String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString().toUpperCase();
    }
}
