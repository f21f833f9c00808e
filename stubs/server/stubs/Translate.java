// Stand-in for the translation service (api.mymemory.translated.net): GET /get?q=...&langpair=xx|it from a small dictionary.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class Translate implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if (!"/get".equals(StubServer.path(ex)) || q.get("q") == null) {
            StubServer.notFound(ex);
            return;
        }
        String text = q.get("q");
        String translated = text; // text the dictionary does not know comes back unchanged
        // stubs/data/translate.txt: one "langpair<TAB>text<TAB>translation" a line
        for (String line : StubServer.readDataText("translate.txt").split("\n")) {
            String[] f = line.split("\t");
            if (f.length == 3 && f[0].equals(q.get("langpair")) && f[1].equalsIgnoreCase(text.trim())) translated = f[2].trim();
        }
        String json = "{\"responseData\":{\"translatedText\":\"" + translated.replace("\"", "\\\"") + "\",\"match\":1},\"responseStatus\":200}";
        StubServer.sendText(ex, 200, "application/json; charset=UTF-8", json);
    }
}
