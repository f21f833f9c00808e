// Stand-in for the Romanian inspection sites, from stubs/data/romania.txt: prog.rarom.ro (SERVIZIO WEB 1: rarpol.asp by VIN or CIV, captcha image under images/) and www.rarom.ro (SERVIZIO WEB 2: date_vehicul/{CIV} by VIN, captcha per namespace).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * WEB 1: GET rarpol.asp gives the form, a session cookie and the image id; GET images/?id=... (same session, same id)
 * gives a new numeric captcha (no Set-Cookie: the session already has its cookie); POST rarpol.asp (nr_id or serie_civ, cod_securitate)
 * checks the code of that session (once) and answers the expiry date.
 * WEB 2: GET date_vehicul/{CIV} gives the form and a session cookie; GET date_vehicul/Captcha_imagine.php?namespace=vin_form
 * gives the captcha of that namespace; POST date_vehicul/{CIV} (do=vin, ct_vin, captcha_code) answers the vehicle table.
 * Every code issued is also written to target/stubs/captcha-romania.txt, so that a test can type it.
 */
public class Romania implements HttpHandler {

    static final String SESSION_PROG = "ASPSESSIONIDQSCTRBTA";
    static final String SESSION_WWW = "PHPSESSID";
    static final Path CAPTCHA_FILE = StubServer.WORK_DIR.resolve("captcha-romania.txt");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    static {
        System.setProperty("java.awt.headless", "true");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = StubServer.path(ex);
        boolean post = "POST".equals(ex.getRequestMethod());
        if ("prog.rarom.ro".equals(StubServer.hostOf(ex))) {
            if (path.equals("/rarpol/rarpol.asp")) {
                if (post) rarpolResult(ex);
                else rarpolForm(ex);
            } else if (path.equals("/rarpol/images/")) {
                rarpolImage(ex);
            } else {
                StubServer.notFound(ex);
            }
        } else if (path.equals("/date_vehicul/Captcha_imagine.php")) {
            dateVehiculImage(ex);
        } else if (path.matches("/date_vehicul/[A-Za-z0-9-]+")) {
            if (post) dateVehiculResult(ex, path.substring("/date_vehicul/".length()));
            else dateVehiculForm(ex);
        } else {
            StubServer.notFound(ex);
        }
    }

    // ---------------------------------------------------------------- SERVIZIO WEB 1 (prog.rarom.ro)

    private void rarpolForm(HttpExchange ex) throws IOException {
        Map<String, String> s = StubServer.session(ex, SESSION_PROG);
        String id = Long.toString(RANDOM.nextInt(1 << 30), 36).toUpperCase(Locale.ROOT);
        s.put("img", id);
        s.remove("cod");
        page(ex, "<h3>Verificare valabilitate inspectie tehnica periodica</h3>\n"
                + "<form method=\"post\" action=\"rarpol.asp\">\n"
                + "Serie CIV: <input type=\"text\" name=\"serie_civ\" maxlength=\"10\"><br>\n"
                + "Nr. identificare (VIN): <input type=\"text\" name=\"nr_id\" maxlength=\"17\"><br>\n"
                + "(VIN-ul trebuie sa fie de 17 caractere)<br>\n"
                + "<img src=\"images/default.asp?id=" + id + "\" width=\"100\" height=\"30\">\n"
                + "Cod: <input type=\"text\" name=\"cod_securitate\" size=\"5\" maxlength=\"5\">\n"
                + "<input type=\"submit\" value=\"Verifica\"></form>");
    }

    /** The image of the id shown on this session's form. */
    private void rarpolImage(HttpExchange ex) throws IOException {
        Map<String, String> s = StubServer.session(ex, SESSION_PROG);
        String id = StubServer.query(ex).get("id");
        if (id == null || !id.equals(s.get("img"))) {
            StubServer.notFound(ex);
            return;
        }
        sendCaptcha(ex, s, "cod");
    }

    private void rarpolResult(HttpExchange ex) throws IOException {
        Map<String, String> s = StubServer.session(ex, SESSION_PROG);
        Map<String, String> f = StubServer.form(ex);
        String issued = s.remove("cod");
        if (issued == null || !issued.equals(f.getOrDefault("cod_securitate", "").trim())) {
            page(ex, "<p class=\"eroare\">Codul de securitate a fost copiat incorect!</p>");
            return;
        }
        String[] v;
        if (f.containsKey("nr_id")) {
            String vin = f.get("nr_id").trim().toUpperCase(Locale.ROOT);
            if (vin.length() != 17) {
                page(ex, "<p class=\"eroare\">VIN-ul trebuie sa contina 17 caractere!</p>");
                return;
            }
            v = vehicle(0, vin);
        } else {
            String civ = f.getOrDefault("serie_civ", "").replace("-", "").trim().toUpperCase(Locale.ROOT);
            if (!civ.matches("[A-Z][0-9]{6}")) {
                page(ex, "<p class=\"eroare\">Seria de C.I.V. nu este corecta!</p>");
                return;
            }
            v = vehicle(1, civ);
        }
        if (v == null) {
            page(ex, "<p>Vehiculul NU A FOST GASIT in baza de date RAR.</p>");
            return;
        }
        page(ex, "<p>Vehicul: " + v[3] + " " + v[4] + "</p>\n<p>Inspectia tehnica periodica valabil&#259; la <b>" + v[2]
                + "</b>" + (expired(v[2]) ? " - <font color=\"red\">EXPIRAT</font>" : "") + "</p>");
    }

    // ---------------------------------------------------------------- SERVIZIO WEB 2 (www.rarom.ro)

    private void dateVehiculForm(HttpExchange ex) throws IOException {
        StubServer.session(ex, SESSION_WWW).clear();
        page(ex, "<h3>Date vehicul</h3>\n<form id=\"vin_form\" method=\"post\">\n<input type=\"hidden\" name=\"do\" value=\"vin\">\n"
                + "VIN: <input type=\"text\" name=\"ct_vin\" maxlength=\"17\"><br>\n"
                + "<img src=\"Captcha_imagine.php?namespace=vin_form\"> <input type=\"text\" name=\"captcha_code\">\n"
                + "<input type=\"submit\" value=\"Verifica\"></form>");
    }

    private void dateVehiculImage(HttpExchange ex) throws IOException {
        String namespace = StubServer.query(ex).getOrDefault("namespace", "default");
        sendCaptcha(ex, StubServer.session(ex, SESSION_WWW), "captcha:" + namespace);
    }

    private void dateVehiculResult(HttpExchange ex, String civ) throws IOException {
        Map<String, String> s = StubServer.session(ex, SESSION_WWW);
        Map<String, String> f = StubServer.form(ex);
        String issued = s.remove("captcha:vin_form");
        if (issued == null || !issued.equals(f.getOrDefault("captcha_code", "").trim())) {
            page(ex, "<div class=\"alert\"><span>Cod incorect</span></div>");
            return;
        }
        String vin = f.getOrDefault("ct_vin", "").trim().toUpperCase(Locale.ROOT);
        if (!"vin".equals(f.get("do")) || vin.length() != 17) {
            page(ex, "<div class=\"alert\">Trebuie sa introduceti un VIN de 17 caractere.</div>");
            return;
        }
        String[] v = vehicle(0, vin);
        if (v == null || !v[1].equals(civ.replace("-", "").toUpperCase(Locale.ROOT))) {
            page(ex, "<div class=\"alert\">Eroare la obtinerea datelor. Verificati VIN-ul si seria CIV.</div>");
            return;
        }
        page(ex, "<div class=\"succes\">Verificare cu succes</div>\n<table>\n"
                + row("VALABILITATE ITP", expired(v[2]) ? "ITP EXPIRAT" : v[2]) + row("MARCA", v[3])
                + row("DENUMIRE COMERCIALA", v[4]) + row("CATEGORIA DE FOLOSINTA", v[5]) + row("CAROSERIE", v[6])
                + row("SURSA DE ENERGIE", v[7]) + row("CULOARE", v[8]) + row("NUMAR LOCURI", v[9]) + "</table>");
    }

    private static String row(String label, String value) {
        return "<tr><td>" + label + ":</td><td align='left'>" + value + "</td></tr>\n";
    }

    // ---------------------------------------------------------------- shared

    /** The data line whose column {@code col} (0 VIN, 1 CIV) is {@code key}, split on tabs; null if none. */
    private static String[] vehicle(int col, String key) throws IOException {
        for (String line : StubServer.readDataText("romania.txt").split("\n")) {
            String[] f = line.trim().split("\t");
            if (f.length == 10 && !line.startsWith("#") && f[col].equals(key)) return f;
        }
        return null;
    }

    private static boolean expired(String ddMMyyyy) {
        return LocalDate.parse(ddMMyyyy, DATE).isBefore(LocalDate.now());
    }

    private static void page(HttpExchange ex, String body) throws IOException {
        StubServer.sendText(ex, 200, "text/html; charset=ISO-8859-1",
                "<html><head><title>R.A.R.</title></head><body>\n" + body + "\n</body></html>\n");
    }

    /** A new five-digit code for this session under {@code key}, written to the file too, sent as a PNG. */
    private static void sendCaptcha(HttpExchange ex, Map<String, String> s, String key) throws IOException {
        String code = String.format("%05d", RANDOM.nextInt(100000));
        s.put(key, code);
        // Unlike the real site, which has no reason to expose its codes, the stub writes each code
        // to this one file and overwrites the previous one, so with two sessions open at once only
        // the most recently issued code can be read back.
        Files.writeString(CAPTCHA_FILE, code, StandardCharsets.UTF_8);
        StubServer.send(ex, 200, "image/png", png(code), false);
    }

    /** Seven-segment bits (a b c d e f g) of the digits 0-9. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** The code drawn as seven-segment digits over a few noise lines (no fonts needed). */
    static byte[] png(String code) throws IOException {
        int w = 20 * code.length() + 10, h = 36;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setStroke(new BasicStroke(3));
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 4; i++) g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            int m = SEGMENTS[code.charAt(i) - '0'], x = 6 + 20 * i, y = 4 + RANDOM.nextInt(4);
            if ((m & 1) != 0) g.drawLine(x, y, x + 12, y);
            if ((m & 2) != 0) g.drawLine(x + 12, y, x + 12, y + 12);
            if ((m & 4) != 0) g.drawLine(x + 12, y + 12, x + 12, y + 24);
            if ((m & 8) != 0) g.drawLine(x, y + 24, x + 12, y + 24);
            if ((m & 16) != 0) g.drawLine(x, y + 12, x, y + 24);
            if ((m & 32) != 0) g.drawLine(x, y, x, y + 12);
            if ((m & 64) != 0) g.drawLine(x, y + 12, x + 12, y + 12);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
