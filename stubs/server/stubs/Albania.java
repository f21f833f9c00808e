// Stand-in for the Albanian inspection booking site (autorezervim.sgs.com): POST /Booking/FindVehicle
// registration=...&vinNumber=<last 7 of the VIN> answers the vehicle and its certificate expiry from stubs/data/albania.txt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

public class Albania implements HttpHandler {

    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH);

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/Booking/FindVehicle".equals(StubServer.path(ex)) || !"POST".equals(ex.getRequestMethod())) {
            StubServer.notFound(ex);
            return;
        }
        Map<String, String> f = StubServer.form(ex);
        String targa = f.getOrDefault("registration", "").trim(), vin = f.getOrDefault("vinNumber", "").trim();
        String json = "{\"Success\":false,\"Vehicle\":null,\"Message\":\"Automjeti nuk u gjet\"}";
        // one "targa VIN VehicleId anno cilindrata posti prenotazione telefono prefisso nome cognome colore marca modello
        // tipo carburante scadenza(yyyy-MM-dd)" a line, TAB-separated; "null" is JSON null,
        // and a "null" scadenza leaves both expiry fields out
        for (String line : StubServer.readDataText("albania.txt").split("\n")) {
            String[] c = line.trim().split("\t");
            if (c.length != 17 || !c[0].equalsIgnoreCase(targa) || vin.length() != 7 || !c[1].toUpperCase().endsWith(vin.toUpperCase()))
                continue;
            LocalDate scadenza = "null".equals(c[16]) ? null : LocalDate.parse(c[16]);
            json = "{\"Success\":true,\"Vehicle\":{\"VehicleId\":" + c[2] + ",\"Registration\":\"" + c[0] + "\",\"VinNumber\":\"" + c[1]
                    + "\",\"Year\":" + c[3] + ",\"EngineSize\":" + c[4] + ",\"PassengerQuantity\":" + c[5]
                    + ",\"CurrentBookingId\":" + c[6] + ",\"Phone\":" + text(c[7]) + ",\"MobilePrefix\":" + text(c[8])
                    + ",\"Forename\":" + text(c[9]) + ",\"Surname\":" + text(c[10])
                    + ",\"Colour\":{\"Id\":1,\"Name\":\"" + c[11] + "\"},\"Make\":{\"Id\":2,\"Name\":\"" + c[12]
                    + "\"},\"Model\":{\"Id\":3,\"Name\":\"" + c[13] + "\"},\"TaxClass\":{\"Id\":4,\"Name\":\"" + c[14]
                    + "\"},\"FuelType\":{\"Id\":5,\"Name\":\"" + c[15] + "\"}" + (scadenza == null ? "" : ",\"CertificateExpiry\":\""
                    + scadenza + "T00:00:00\",\"CertificateExpiryString\":\"" + scadenza.format(EXPIRY) + "\"") + "}}";
        }
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        StubServer.send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8),
                accept != null && accept.contains("gzip"));
    }

    private static String text(String v) {
        return "null".equals(v) ? "null" : "\"" + v + "\"";
    }
}
