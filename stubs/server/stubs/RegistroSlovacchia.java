// Stand-in for the Slovak vehicle registry (registro-slovacchia.example): GET /vozidlo.php?ecv=... answers the vehicle
// and its inspection (STK) validity, date dd.MM.yyyy, from stubs/data/registro_slovacchia.txt; {"chyba":...} otherwise.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class RegistroSlovacchia implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/vozidlo.php".equals(StubServer.path(ex))) {
            StubServer.notFound(ex);
            return;
        }
        String ecv = StubServer.query(ex).getOrDefault("ecv", "").trim();
        String json = "{\"chyba\":\"Vozidlo nebolo n\\u00e1jden\\u00e9\"}";
        // one "ECV<TAB>znacka<TAB>model<TAB>farba<TAB>rok vyroby<TAB>VIN<TAB>platnost STK" a line
        for (String line : StubServer.readDataText("registro_slovacchia.txt").split("\n")) {
            String[] f = line.trim().split("\t");
            if (f.length == 7 && f[0].equalsIgnoreCase(ecv))
                json = "{\"ecv\":\"" + f[0] + "\",\"znacka\":\"" + f[1] + "\",\"model\":\"" + f[2] + "\",\"farba\":\"" + f[3]
                        + "\",\"rokVyroby\":\"" + f[4] + "\",\"vin\":\"" + f[5] + "\",\"platnostSTK\":\"" + f[6] + "\"}";
        }
        StubServer.sendText(ex, 200, "application/json; charset=UTF-8", json);
    }
}
