// Stand-in for the stolen/lost documents service (documenti-rubati.example): GET /segnalazioni.php?tipo=...&numero=...
// answers the report for that document type and number from stubs/data/documenti_rubati.txt; {"esito":"NESSUNA SEGNALAZIONE"} otherwise.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class DocumentiRubati implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/segnalazioni.php".equals(StubServer.path(ex))) {
            StubServer.notFound(ex);
            return;
        }
        Map<String, String> q = StubServer.query(ex);
        String tipo = q.getOrDefault("tipo", "").trim(), numero = q.getOrDefault("numero", "").trim();
        String json = "{\"esito\":\"NESSUNA SEGNALAZIONE\"}";
        // one "tipo documento<TAB>numero<TAB>motivo<TAB>data denuncia<TAB>ufficio" a line
        for (String line : StubServer.readDataText("documenti_rubati.txt").split("\n")) {
            String[] f = line.trim().split("\t");
            if (f.length == 5 && f[0].equals(tipo) && f[1].equalsIgnoreCase(numero))
                json = "{\"esito\":\"SEGNALATO\",\"motivo\":\"" + f[2] + "\",\"dataDenuncia\":\"" + f[3]
                        + "\",\"ufficio\":\"" + f[4] + "\"}";
        }
        StubServer.sendText(ex, 200, "application/json; charset=UTF-8", json);
    }
}
