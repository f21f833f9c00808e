// Stand-in for the Russian inspection check (xn--80adjurebidw.xn--p1ai): POST /check.php by VIN or plate (REG_ZNAK, Latin letters) answers JSON from stubs/data/russia.txt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/** Non-ASCII text comes \\uXXXX-escaped, as the site's JSON encoder writes it; anything unknown gives an "error" object. */
public class Russia implements HttpHandler {

    /** The Cyrillic letters of Russian plates and the Latin letters typed for them. */
    private static final String CIRILLICO = "АВЕКМНОРСТУХ", LATINO = "ABEKMHOPCTYX";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/check.php".equals(StubServer.path(ex)) || !"POST".equals(ex.getRequestMethod())) {
            StubServer.notFound(ex);
            return;
        }
        Map<String, String> f = StubServer.form(ex);
        String vin = f.getOrDefault("VIN", "").trim().toUpperCase(Locale.ROOT);
        String targa = latino(f.getOrDefault("REG_ZNAK", "").trim().toUpperCase(Locale.ROOT));
        String json = "{\"error\":\"" + escape("Информация не найдена") + "\"}";
        // stubs/data/russia.txt: VIN, kuzov, regZnak, validity, registered, dkNomer, docType (tab-separated)
        for (String line : StubServer.readDataText("russia.txt").split("\n")) {
            String[] v = line.trim().split("\t");
            if (line.startsWith("#") || v.length != 7) continue;
            if (!vin.isEmpty() ? v[0].equals(vin) : !targa.isEmpty() && latino(v[2]).equals(targa)) {
                json = "{\"vin\":\"" + v[0] + "\",\"kuzov\":\"" + v[1] + "\",\"validity\":\"" + v[3] + "\",\"registered\":\"" + v[4]
                        + "\",\"regZnak\":\"" + escape(v[2]) + "\",\"dkNomer\":\"" + v[5] + "\",\"docType\":\"" + escape(v[6]) + "\"}";
            }
        }
        StubServer.sendText(ex, 200, "application/json; charset=UTF-8", json);
    }

    private static String latino(String targa) {
        StringBuilder sb = new StringBuilder();
        for (char c : targa.toCharArray()) {
            int i = CIRILLICO.indexOf(c);
            sb.append(i >= 0 ? LATINO.charAt(i) : c);
        }
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(c > 126 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.toString();
    }
}
