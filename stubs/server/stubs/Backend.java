// Stand-in for the app's own backend (app-backend.example): GET /dataOdierna.php answers today's date as dd/MM/yyyy.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class Backend implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if ("/dataOdierna.php".equals(StubServer.path(ex))) {
            // Exactly 10 characters, no newline (Avvio's DateValidator).
            StubServer.sendHtml(ex, LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        } else {
            StubServer.notFound(ex);
        }
    }
}
