// Stand-in for www.eregitra.lt/viesa/paiesk/: session page, captcha image, captcha check, vehicle search and its two result pages.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rules: Index.php opens a new PHPSESSID session; SEC/sec_img.php draws a new 5-digit code for that session (also
 * written to target/stubs/captcha-lituania.txt); control_cap.php checks the typed code (one try per image) and gives
 * a CODE_RG token; regitra_search.php needs that token (once) and looks the vehicle up in stubs/data/lituania.txt;
 * tais_draud_search.php and itpr_search.php answer only the search id the session was given.
 */
public class Lituania implements HttpHandler {

    private static final String BASE = "/viesa/paiesk/";
    private static final String COOKIE = "PHPSESSID";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();

    /** 5x7 digit glyphs, one string of 35 cells per digit, row by row. */
    private static final String[] GLYPHS = {
        " ### #   ##  ### # ###  ##   # ### ", "  #   ##    #    #    #    #   ### ", " ### #   #    #   #   #   #   #####",
        "#####   #   #     #     ##   # ### ", "   #   ##  # # #  # #####   #    # ", "######    ####     #    ##   # ### ",
        "  ##  #   #    #### #   ##   # ### ", "#####    #   #   #   #    #    #   ", " ### #   ##   # ### #   ##   # ### ",
        " ### #   ##   # ####    #   #  ##  "};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = StubServer.path(ex);
        switch (path.startsWith(BASE) ? path.substring(BASE.length()) : "") {
            case "Index.php": index(ex); break;
            case "SEC/sec_img.php": image(ex); break;
            case "control_cap.php": control(ex); break;
            case "regitra_search.php": search(ex); break;
            case "tais_draud_search.php": result(ex, true); break;
            case "itpr_search.php": result(ex, false); break;
            default: StubServer.notFound(ex);
        }
    }

    private void index(HttpExchange ex) throws IOException {
        String id = token(16);
        sessions.put(id, new ConcurrentHashMap<>());
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; path=/");
        StubServer.sendHtml(ex, "<html><head><title>Regitra - viešoji paieška</title></head><body>"
                + "<form id=\"paieska\" method=\"post\" action=\"control_cap.php\">"
                + "<input name=\"VNZ\"><input name=\"VIN\"><input name=\"CRT\">"
                + "<img src=\"SEC/sec_img.php\"><input name=\"code\"></form></body></html>");
    }

    private void image(HttpExchange ex) throws IOException {
        Map<String, String> s = session(ex);
        if (s == null) {
            StubServer.sendText(ex, 403, "text/html; charset=UTF-8", "<html><body>403 Forbidden</body></html>");
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) code.append(RANDOM.nextInt(10));
        s.put("captcha", code.toString());
        Files.createDirectories(StubServer.WORK_DIR);
        // The code also goes to captcha-lituania.txt in the work directory, unlike the public
        // site, which keeps it on its side; each new image overwrites the file, whichever session
        // asked for it.
        Files.write(StubServer.WORK_DIR.resolve("captcha-lituania.txt"), code.toString().getBytes(StandardCharsets.UTF_8));
        StubServer.send(ex, 200, "image/png", png(code.toString()), false);
    }

    private void control(HttpExchange ex) throws IOException {
        Map<String, String> s = session(ex);
        Map<String, String> f = StubServer.form(ex);
        String issued = s == null ? null : s.remove("captcha");
        String typed = f.getOrDefault("code", "").trim();
        if (issued == null || !issued.equalsIgnoreCase(typed)) {
            StubServer.sendHtml(ex, "<html><body><p class=\"klaida\">Saugos kodas neteisingai pakartotas.</p></body></html>");
            return;
        }
        String rg = token(12);
        s.put("CODE_RG", rg);
        StubServer.sendHtml(ex, "<html><body><script type=\"text/javascript\">go('CODE_RG=" + rg + "');</script></body></html>");
    }

    private void search(HttpExchange ex) throws IOException {
        Map<String, String> s = session(ex);
        Map<String, String> f = StubServer.form(ex);
        String rg = s == null ? null : s.remove("CODE_RG");
        if (rg == null || !rg.equals(f.get("CODE_RG"))) {
            StubServer.sendText(ex, 403, "text/html; charset=UTF-8", "<html><body>403 Forbidden</body></html>");
            return;
        }
        String vnz = f.getOrDefault("VNZ", "").trim(), vin = f.getOrDefault("VIN", "").trim(), crt = f.getOrDefault("CRT", "").trim();
        int criteria = (vnz.isEmpty() ? 0 : 1) + (vin.isEmpty() ? 0 : 1) + (crt.isEmpty() ? 0 : 1);
        if (criteria < 2) {
            StubServer.sendHtml(ex, "<html><body><p>Nurodykite bent du paieškos kriterijus.</p></body></html>");
            return;
        }
        String[] v = vehicle(vnz, vin, crt);
        if (v == null) {
            StubServer.sendHtml(ex, "<html><body><p>Pagal nurodytus duomenis transporto priemonė nerasta.</p></body></html>");
            return;
        }
        String id = token(8);
        s.put("id", id);
        s.put("vehicle", v[0]);
        StubServer.sendHtml(ex, "<html><body><h3>Paieškos rezultatai</h3><table>"
                + row("Valstybinis numeris", v[0]) + row("Gamintojo pavadinimas", v[3]) + row("Komercinis pavadinimas", v[4])
                + row("Spalva", v[5]) + row("Pirmosios registracijos data", v[6]) + row("Kategorija", v[7]) + row("Būsena registre", v[8])
                + "</table><div id=\"tais_draud_rezultatas\"></div><div id=\"itpr_rezultatas\"></div><script type=\"text/javascript\">"
                + "ajax('tais_draud_search.php','tais_draud_rezultatas','VNZ=" + v[0] + "&id=" + id + "');"
                + "ajax('itpr_search.php','itpr_rezultatas','VNZ=" + v[0] + "&id=" + id + "');</script></body></html>");
    }

    /** tais_draud (inspection and insurance) or itpr (wanted list) for the session's last found vehicle. */
    private void result(HttpExchange ex, boolean inspection) throws IOException {
        Map<String, String> s = session(ex);
        Map<String, String> f = StubServer.form(ex);
        String[] v = s == null || s.get("id") == null || !s.get("id").equals(f.get("id")) ? null : vehicle(s.get("vehicle"), "", "");
        if (v == null) {
            StubServer.sendText(ex, 403, "text/html; charset=UTF-8", "<html><body>403 Forbidden</body></html>");
            return;
        }
        StubServer.sendHtml(ex, "<table>" + (inspection
                ? row("Techninė apžiūra", v[9]) + row("Atlikimo data", v[10]) + row("Galiojimo pabaiga", v[11]) + row("Privalomasis draudimas", v[12])
                : row("Ieškoma transporto priemonė", v[13])) + "</table>");
    }

    /** The data line whose every non-empty given field matches, or null. */
    private static String[] vehicle(String vnz, String vin, String crt) throws IOException {
        for (String line : StubServer.readDataText("lituania.txt").split("\n")) {
            String[] v = line.split("\t");
            if (line.startsWith("#") || v.length < 14) continue;
            if ((vnz.isEmpty() || vnz.equalsIgnoreCase(v[0])) && (vin.isEmpty() || vin.equalsIgnoreCase(v[1]))
                    && (crt.isEmpty() || crt.equalsIgnoreCase(v[2]))) return v;
        }
        return null;
    }

    private static String row(String label, String value) {
        return "<tr><td class=\"row_label\">" + label + "</td><td class=\"row_value\">" + value + "</td></tr>";
    }

    private Map<String, String> session(HttpExchange ex) {
        String id = StubServer.cookie(ex, COOKIE);
        return id == null ? null : sessions.get(id);
    }

    private static String token(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }

    /** The code drawn in 5x7 cells of 4 px on white, with a little noise; PNG bytes. */
    static byte[] png(String code) throws IOException {
        int cell = 4, w = code.length() * 6 * cell + 2 * cell, h = 9 * cell;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, RANDOM.nextInt(12) == 0 ? 0xB0B0B0 : 0xFFFFFF);
        for (int i = 0; i < code.length(); i++) {
            String g = GLYPHS[code.charAt(i) - '0'];
            for (int c = 0; c < 35; c++) {
                if (g.charAt(c) != '#') continue;
                int x0 = cell + (i * 6 + c % 5) * cell, y0 = cell + (c / 5) * cell;
                for (int dx = 0; dx < cell; dx++) for (int dy = 0; dy < cell; dy++) img.setRGB(x0 + dx, y0 + dy, 0x202060);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
