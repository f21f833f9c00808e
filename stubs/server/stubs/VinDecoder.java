// Stand-in for the VIN decoder (auto-vin-decoder.com): POST /android/ f_vin=... answers make, model and year from stubs/data/vin.txt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class VinDecoder implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/android/".equals(StubServer.path(ex))) {
            StubServer.notFound(ex);
            return;
        }
        String vin = StubServer.form(ex).getOrDefault("f_vin", "").trim();
        String json = "{\"error\":\"not found\"}";
        // stubs/data/vin.txt: one "VIN<TAB>make<TAB>model<TAB>year" a line
        for (String line : StubServer.readDataText("vin.txt").split("\n")) {
            String[] f = line.split("\t");
            if (f.length == 4 && f[0].equalsIgnoreCase(vin))
                json = "{\"znacka\":\"" + f[1] + "\",\"model\":\"" + f[2] + "\",\"rok\":\"" + f[3].trim() + "\"}";
        }
        StubServer.sendText(ex, 200, "application/json; charset=UTF-8", json);
    }
}
