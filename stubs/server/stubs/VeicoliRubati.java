// Stand-in for the stolen vehicles service (veicoli-rubati.example): GET /telaio.php?vin=... answers the theft report
// for that VIN from stubs/data/veicoli_rubati.txt; {"esito":"NESSUNA SEGNALAZIONE"} otherwise.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class VeicoliRubati implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/telaio.php".equals(StubServer.path(ex))) {
            StubServer.notFound(ex);
            return;
        }
        String vin = StubServer.query(ex).getOrDefault("vin", "").trim();
        String json = "{\"esito\":\"NESSUNA SEGNALAZIONE\"}";
        // one "VIN<TAB>marca<TAB>modello<TAB>targa<TAB>data furto" a line
        for (String line : StubServer.readDataText("veicoli_rubati.txt").split("\n")) {
            String[] f = line.trim().split("\t");
            if (f.length == 5 && f[0].equalsIgnoreCase(vin))
                json = "{\"esito\":\"SEGNALATO\",\"marca\":\"" + f[1] + "\",\"modello\":\"" + f[2] + "\",\"targa\":\"" + f[3]
                        + "\",\"dataFurto\":\"" + f[4] + "\"}";
        }
        StubServer.sendText(ex, 200, "application/json; charset=UTF-8", json);
    }
}
