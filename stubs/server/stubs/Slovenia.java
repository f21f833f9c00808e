// Stand-in for the Slovenian vehicle register (e-uprava.gov.si), from stubs/data/slovenia.txt: the search form with its execution UUID, the multipart search that redirects to the result page, and the result page.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * GET motorna-vozila.html gives the form with a new mgnlModelExecutionUUID; the POST (multipart) must send one
 * issued UUID back (once; UUIDs compare without case) or it gets the form again; otherwise it answers 302 to
 * motorna-vozila/rezultat.html?r=plate&p=card&t=type, which shows the vehicle or "Podatkov nismo našli".
 */
public class Slovenia implements HttpHandler {

    private static final String FORM = "/javne-evidence/motorna-vozila.html";
    private static final String RESULT = "/javne-evidence/motorna-vozila/rezultat.html";
    private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = StubServer.path(ex);
        if (path.equals(FORM) && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> f = multipart(ex);
            if (!ISSUED.remove(f.getOrDefault("mgnlModelExecutionUUID", "").trim().toLowerCase(Locale.ROOT))) {
                form(ex);
                return;
            }
            String location = "http://e-uprava.gov.si" + RESULT + "?r=" + enc(f.get("registrska")) + "&p=" + enc(f.get("prometna"))
                    + "&t=" + enc(f.get("prometna_tip"));
            StubServer.sendText(ex, 302, "text/html; charset=UTF-8", "", "Location", location);
        } else if (path.equals(FORM)) {
            form(ex);
        } else if (path.equals(RESULT)) {
            Map<String, String> q = StubServer.query(ex);
            result(ex, vehicle(q.getOrDefault("r", ""), q.getOrDefault("p", ""), q.getOrDefault("t", "")));
        } else {
            StubServer.notFound(ex);
        }
    }

    private static void form(HttpExchange ex) throws IOException {
        String uuid = UUID.randomUUID().toString();
        ISSUED.add(uuid);
        page(ex, "<h1>Motorna vozila</h1>\n<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + FORM + "\">\n"
                + "<input type=\"hidden\" name=\"mgnlModelExecutionUUID\" value=\"" + uuid + "\" />\n"
                + "<label>Registrska oznaka</label><input type=\"text\" name=\"registrska\" />\n"
                + "<label>Prometno dovoljenje</label><select name=\"prometna_tip\"><option value=\"101\">B</option></select>"
                + "<input type=\"text\" name=\"prometna\" />\n<button type=\"submit\">Išči</button></form>");
    }

    private static void result(HttpExchange ex, String[] v) throws IOException {
        if (v == null) {
            page(ex, "<p>Podatkov nismo našli.</p>");
            return;
        }
        page(ex, "<div class=\"moja-euprava-content\">\n"
                + field("Znamka", v[3]) + field("Komercialna oznaka vozila", v[4]) + field("Ime proizvajalca", v[5])
                + field("Identifikacijska številka vozila (VIN)", v[6]) + field("Homologacijska oznaka vozila", v[7])
                + field("Kategorija vozila", v[8]) + field("Okoljska kategorija vozila", v[9])
                + "<h2>Prometno dovoljenje</h2>\n" + field("Serijska številka", v[1]) + field("Datum izdaje", v[10])
                + field("Izdajatelj", v[11]) + field("Izpisane omejitve", "-") + field("Veljavnost prometnega dovoljenja", v[12])
                + "<h2>Registracija</h2>\n" + field("Datum prve registracije", v[13]) + field("Država prve registracije", v[14])
                + field("Datum prve registracije v Sloveniji", v[15])
                + field("Registrska oznaka ob datumu prve registracije v Sloveniji", v[16])
                + "<h2>Registrske tablice</h2>\n" + field("Datum izdaje", v[17])
                + "<h2>Zavarovalna polica</h2>\n" + field("Zavarovalnica", v[18]) + field("Številka zavarovalne police", v[19])
                + field("Veljavnost (od - do)", v[20])
                + "<h2>Tehnični pregled</h2>\n" + field("Status pregleda", v[21]) + field("Datum pregleda", v[22])
                + field("Veljavnost (od - do)", v[23])
                + "<h2>Letna dajatev</h2>\n" + field("Številka potrdila", v[24]) + field("Veljavnost (od - do)", v[25])
                + "<h2>Kilometri</h2><span class=\"lessImportant\">" + v[26] + "</span>\n</div>");
    }

    private static String field(String label, String value) {
        return "<div>" + label + "</div><div class=\"contentLabel\">" + value + "</div>\n";
    }

    private static void page(HttpExchange ex, String content) throws IOException {
        StubServer.sendHtml(ex, "<!DOCTYPE html>\n<html lang=\"sl\"><head><title>eUprava</title></head><body>\n"
                + "<div class=\"subpage-container\">\n" + content + "\n</div>\n<p>Vam je ta vsebina koristila?</p>\n</body></html>\n");
    }

    /** The data line of that plate, card number and card type, split on tabs; null if none. */
    private static String[] vehicle(String plate, String card, String type) throws IOException {
        for (String line : StubServer.readDataText("slovenia.txt").split("\n")) {
            String[] f = line.trim().split("\t");
            if (!line.startsWith("#") && f.length == 27 && f[0].equalsIgnoreCase(plate.trim()) && f[1].equals(card.trim())
                    && f[2].equals(type.trim())) return f;
        }
        return null;
    }

    /** The fields of a multipart/form-data body (boundary from Content-Type). */
    private static Map<String, String> multipart(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) return m;
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        for (String part : body.split(Pattern.quote("--" + ct.substring(b + 9).trim()))) {
            int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
            if (h < 0 || n < 0 || n > h) continue;
            String value = part.substring(h + 4);
            m.put(part.substring(n + 6, part.indexOf('"', n + 6)), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s.trim(), StandardCharsets.UTF_8);
    }
}
