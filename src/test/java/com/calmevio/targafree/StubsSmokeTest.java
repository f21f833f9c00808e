// Smoke test: inside Robolectric, the stub hosts resolve (hosts file) and https is trusted (trust store), for http and https.
package com.calmevio.targafree;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(AppRunner.class)
public class StubsSmokeTest {

    @BeforeClass
    public static void startStubs() {
        // Runs once for the class, before any connection is opened, because the JVM reads the
        // trust store only once. It returns at once if the server already answers on ports 80 and
        // 443.
        Stubs.start();
    }

    /**
     * Returns the body and hands the HTTP status back through the one-element array, so one call
     * gives both.
     */
    private static String get(String url, int[] status) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Five-second connect and read timeouts make a dead server fail the test instead of
        // hanging it.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        status[0] = c.getResponseCode();
        // For status 400 and above, getInputStream throws, so the body is read from the error
        // stream. That lets callers assert on a 404 without catching an exception.
        try (InputStream in = status[0] < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void httpBackendAnswersTodaysDate() throws IOException {
        int[] status = new int[1];
        String body = get("http://app-backend.example/dataOdierna.php", status);
        assertEquals(200, status[0]);
        // The expected body is today's date in dd/MM/yyyy form, which is always 10 characters
        // long.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(java.time.Instant.now().toEpochMilli())), body);
    }

    @Test
    public void httpsBlackWhiteSingleLookupIsTrusted() throws IOException {
        int[] status = new int[1];
        // A known plate gives one match, with the owning entity and its visibility flag in the
        // page. An unknown plate gives a zero count.
        String known = get("https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc=XY987ZW&NomeEnte=COMUNE+DEMO", status);
        assertEquals(200, status[0]);
        assertTrue(known, known.contains(">INSERIMENTI TROVATI: 1<br>"));
        assertTrue(known, known.contains("<br>Nome Ente: ALTRO ENTE<br>Tutti: 1<br>"));
        String unknown = get("https://bwlist.example/info/targafast/targafreeBWcercaSingolo.php?doc=QQ000QQ&NomeEnte=COMUNE+DEMO", status);
        assertTrue(unknown, unknown.contains(">INSERIMENTI TROVATI: 0<br>"));
    }

    @Test
    public void stopMakesTheHostsUnreachableAndStartBringsThemBack() throws IOException {
        int[] status = new int[1];
        // stop kills the process that Stubs started and waits for it to exit, so the next
        // connection is refused with an IOException.
        Stubs.stop();
        try {
            get("http://app-backend.example/dataOdierna.php", status);
            fail("server still answering after Stubs.stop()");
        } catch (IOException expected) {
            // connection refused
        } finally {
            // Restarting in finally keeps the server up for the other tests in this JVM, even when
            // the fail above is hit.
            Stubs.start();
        }
        // A 10-character body is the dd/MM/yyyy date, which shows that the restarted server
        // answers again.
        assertEquals(10, get("http://app-backend.example/dataOdierna.php", status).length());
    }

    @Test
    public void unknownPathIs404() throws IOException {
        int[] status = new int[1];
        get("https://app-backend.example/nothing-here.php", status);
        // get reads the error stream, so an unknown https path reaches this assertion instead of
        // throwing.
        assertEquals(404, status[0]);
    }
}
