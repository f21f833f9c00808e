// Stand-in for the Italian vehicle service (veicoli-italia.example): GET /veicolo.php?targa=... answers make and model,
// insurance, last inspection and stolen flag from stubs/data/veicoli_italia.txt as JSON; {"esito":"NON TROVATO"} otherwise.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class VeicoliItalia implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/veicolo.php".equals(StubServer.path(ex))) {
            StubServer.notFound(ex);
            return;
        }
        String targa = StubServer.query(ex).getOrDefault("targa", "").trim();
        String json = "{\"esito\":\"NON TROVATO\"}";
        // one "targa<TAB>marca<TAB>modello<TAB>compagnia<TAB>scadenza assicurazione<TAB>ultima revisione<TAB>scadenza revisione<TAB>rubata(0/1)" a line
        for (String line : StubServer.readDataText("veicoli_italia.txt").split("\n")) {
            String[] f = line.trim().split("\t");
            if (f.length == 8 && f[0].equalsIgnoreCase(targa))
                json = "{\"esito\":\"OK\",\"targa\":\"" + f[0] + "\",\"marca\":\"" + f[1] + "\",\"modello\":\"" + f[2]
                        + "\",\"compagnia\":\"" + f[3] + "\",\"scadenzaAssicurazione\":\"" + f[4]
                        + "\",\"dataRevisione\":\"" + f[5] + "\",\"scadenzaRevisione\":\"" + f[6]
                        + "\",\"rubata\":" + f[7].equals("1") + "}";
        }
        StubServer.sendText(ex, 200, "application/json; charset=UTF-8", json);
    }
}
