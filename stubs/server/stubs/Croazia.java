// Stand-in for the Croatian vehicle centre (www.cvh.hr): POST /Umbraco/Surface/TabsSurface/mot VIN=...&month=n answers
// the vehicle and its inspections from stubs/data/croazia.txt when n is the month of its last inspection, else no result.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Croazia implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/Umbraco/Surface/TabsSurface/mot".equals(StubServer.path(ex)) || !"POST".equals(ex.getRequestMethod())) {
            StubServer.notFound(ex);
            return;
        }
        Map<String, String> f = StubServer.form(ex);
        String vin = f.getOrDefault("VIN", "").trim(), mese = f.getOrDefault("month", "").trim();
        String html = "<div class=\"rezultat\">Nema podataka o tehničkom pregledu za traženi VIN i mjesec.</div>";
        // one "VIN vrsta marka tip godina motor kočnice pregledi" a line, TAB-separated; pregledi: "dd.MM.yyyy.=1;..."
        // newest first, 1 = ispravno, 0 = nije ispravno
        for (String line : StubServer.readDataText("croazia.txt").split("\n")) {
            String[] c = line.trim().split("\t");
            if (c.length != 8 || !c[0].equalsIgnoreCase(vin) || !mese.equals(String.valueOf(Integer.parseInt(c[7].substring(3, 5)))))
                continue;
            StringBuilder sb = new StringBuilder("<div class=\"rezultat\">VOZILO: Vrsta vozila: " + c[1] + " VIN oznaka: " + c[0]
                    + " Marka vozila: " + c[2] + " Tip vozila: " + c[3] + " Godina proizvodnje: " + c[4] + " Motor: " + c[5]
                    + " Kočnice: " + c[6] + " - - -<br>\n");
            for (String p : c[7].split(";")) {
                String[] d = p.split("=");
                sb.append("Datum: ").append(d[0]).append(" <strong>OCJENA:</strong> Vozilo ")
                  .append("1".equals(d[1]) ? "je" : "nije").append(" tehnički ispravno</strong><br>\n");
            }
            html = sb.append("</div>").toString();
        }
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8),
                accept != null && accept.contains("gzip"));
    }
}
