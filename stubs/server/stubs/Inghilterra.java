// Stand-in for the UK car check (totalcarcheck.co.uk): GET / is the home page whose plate field gets a new name each
// time; GET /FreeCheck?<that name>=PLATE answers exports, MOT, road tax and details from stubs/data/inghilterra.txt,
// "Registration plate not found" for an unknown plate and "Invalid Registration" without a field name the site gave.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Inghilterra implements HttpHandler {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH);
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Set<String> campi = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = StubServer.path(ex);
        if ("/".equals(path)) {
            String campo = "reg" + Long.toHexString(RANDOM.nextLong() & 0xFFFFFFFFL);
            campi.add(campo);
            StubServer.sendHtml(ex, "<html><head><title>Total Car Check</title></head><body><h1>Free Car Check</h1>"
                    + "<form action=\"/FreeCheck\" method=\"get\"><input type=\"text\" maxlength=\"8\" name=\"" + campo
                    + "\" placeholder=\"Enter registration\"><button type=\"submit\">Check</button></form></body></html>");
        } else if ("/FreeCheck".equals(path)) {
            StubServer.sendHtml(ex, "<html><head><title>Total Car Check</title></head><body>" + verifica(StubServer.query(ex)) + "</body></html>");
        } else {
            StubServer.notFound(ex);
        }
    }

    private String verifica(Map<String, String> q) throws IOException {
        String targa = null;
        for (Map.Entry<String, String> e : q.entrySet()) if (campi.contains(e.getKey())) targa = e.getValue().trim();
        if (targa == null || targa.isEmpty()) return "<div class=\"error\">Invalid Registration</div>";
        // one "targa marca modello colore tipo carrozzeria carburante cilindrata euro anno immatricolazione V5C
        // scadenzaMOT(yyyy-MM-dd) tassa(yyyy-MM-dd o SORN) esportato(Yes/No)" a line, TAB-separated
        for (String line : StubServer.readDataText("inghilterra.txt").split("\n")) {
            String[] c = line.trim().split("\t");
            if (c.length != 15 || !c[0].equalsIgnoreCase(targa.replace(" ", ""))) continue;
            LocalDate mot = LocalDate.parse(c[12]);
            boolean motOk = !mot.isBefore(LocalDate.now());
            String tassa = "SORN".equals(c[13]) ? stato(false, "Vehicle has a SORN")
                    : LocalDate.parse(c[13]).isBefore(LocalDate.now()) ? stato(false, "Expired: " + LocalDate.parse(c[13]).format(DATA))
                    : stato(true, "Expires: " + LocalDate.parse(c[13]).format(DATA));
            return "<h2>" + c[0] + "</h2>"
                    + "<div><span>Exported</span> " + stato("No".equals(c[14]), c[14]) + "</div>"
                    + "<div><span>MOT Status</span> " + stato(motOk, (motOk ? "Expires: " : "Expired: ") + mot.format(DATA)) + "</div>"
                    + "<div><span>Road Tax Status</span> " + tassa + "</div>"
                    + "<h2>Vehicle Details</h2>" + dato("Manufacturer", c[1]) + dato("Model", c[2]) + dato("Colour", c[3])
                    + dato("Vehicle Type", c[4]) + dato("Body Style", c[5]) + dato("Fuel Type", c[6]) + dato("Engine Size", c[7])
                    + dato("Euro Status", c[8]) + dato("Year of Manf.", c[9]) + dato("Registered Date", c[10])
                    + dato("V5C Issue Date", c[11]);
        }
        return "<div class=\"error\">Registration plate not found</div>";
    }

    private static String stato(boolean ok, String testo) {
        return "<span class=\"" + (ok ? "pro_info_success" : "pro_info_issue") + "\">" + testo + "</span>";
    }

    private static String dato(String etichetta, String valore) {
        return "<div><label>" + etichetta + "</label><span>" + valore + "</span></div>";
    }
}
