// Stand-in for publiek.vwe.nl/KentekenInformatieInvoer.aspx: the ASP.NET form (GET) and the plate lookup (POST back).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rules: every GET issues a new __VIEWSTATE with its own __EVENTVALIDATION; a POST must send back a pair that was
 * issued (else the ASP.NET error page, status 500); the plate (spaces and dashes removed) is looked up in
 * stubs/data/olanda.txt. Not found: the form again with a message and no span. A vehicle with no APK date has no APK block.
 */
public class Olanda implements HttpHandler {

    private static final String PATH = "/KentekenInformatieInvoer.aspx";
    private static final String GENERATOR = "8D0E13E6";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued __VIEWSTATE -> its __EVENTVALIDATION. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!PATH.equals(StubServer.path(ex))) {
            StubServer.notFound(ex);
        } else if ("POST".equals(ex.getRequestMethod())) {
            lookup(ex);
        } else {
            StubServer.sendHtml(ex, form(""));
        }
    }

    private void lookup(HttpExchange ex) throws IOException {
        Map<String, String> f = StubServer.form(ex);
        // A pair is accepted here only while it is still in the issued map, and form() empties
        // that map once it holds more than 10000 entries. ASP.NET itself keeps no such server-side
        // list by default. It checks a MAC over the hidden field instead, so an untampered view
        // state from an earlier GET stays valid there.
        String validation = issued.get(f.getOrDefault("__VIEWSTATE", ""));
        if (validation == null || !validation.equals(f.get("__EVENTVALIDATION")) || !GENERATOR.equals(f.get("__VIEWSTATEGENERATOR"))) {
            StubServer.sendText(ex, 500, "text/html; charset=utf-8",
                    "<html><body><h1>Server Error in '/' Application.</h1><h2><i>Validation of viewstate MAC failed.</i></h2></body></html>");
            return;
        }
        String plate = f.getOrDefault("wucKenteken:txtKenteken", "").replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        for (String line : StubServer.readDataText("olanda.txt").split("\n")) {
            String[] v = line.split("\t", -1);
            if (line.startsWith("#") || v.length < 12 || plate.isEmpty() || !v[0].equals(plate)) continue;
            StubServer.sendHtml(ex, "<html><body><form method=\"post\" action=\"./KentekenInformatieInvoer.aspx\" id=\"form1\">"
                    + "<div class=\"kenteken\"><span id=\"wucLicensePlateInfo_lblKenteken\">" + v[0] + "</span></div><table>"
                    + cell("Merk", "wucLicensePlateInfo_lblMerk", v[1]) + cell("Handelsbenaming", "wucLicensePlateInfo_lblHandelsbenaming", v[2])
                    + cell("Datum eerste toelating", "wucLicensePlateInfo_lblDatumEersteToelating", v[3])
                    + cell("Datum eerste afgifte Nederland", "wucLicensePlateInfo_lblDatumEersteAfgifteNed", v[4])
                    + cell("Datum laatste tenaamstelling", "wucLicensePlateInfo_lblDatumLaatsteTenaamstelling", v[5])
                    + cell("Cilinderinhoud", "wucLicensePlateInfo_lblCilinderinhoud", v[6]) + cell("Vermogen", "wucLicensePlateInfo_lblVermogen", v[7])
                    + cell("Massa leeg voertuig", "wucLicensePlateInfo_lblMassaLeegVoertuig", v[8])
                    + cell("Brandstof", "wucLicensePlateInfo_lblBrandstofMilieu", v[9]) + cell("Kentekenstatus", "wucLicensePlateInfo_lblKentekenStatus", v[10])
                    + "</table>" + (v[11].isEmpty() ? "" : "<span class=\"apk\"><h5>Datum APK</h5>" + v[11] + "</span>") + "</form></body></html>");
            return;
        }
        StubServer.sendHtml(ex, form("<div class=\"melding\">Geen gegevens gevonden voor kenteken " + plate + "</div>"));
    }

    /** The form page with fresh hidden fields; no span in it. */
    private String form(String message) {
        if (issued.size() > 10000) issued.clear();
        String viewState = "/wEPDwU" + random(40), validation = "/wEdAA" + random(28);
        issued.put(viewState, validation);
        return "<html><head><title>Kenteken informatie</title></head><body>"
                + "<form method=\"post\" action=\"./KentekenInformatieInvoer.aspx\" id=\"form1\">"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\" />"
                + "<input type=\"hidden\" name=\"__VIEWSTATEGENERATOR\" id=\"__VIEWSTATEGENERATOR\" value=\"" + GENERATOR + "\" />"
                + "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"" + validation + "\" />"
                + "<input name=\"wucKenteken:txtKenteken\" type=\"text\" id=\"wucKenteken_txtKenteken\" />"
                + "<input type=\"submit\" name=\"wucKenteken:btnZoek\" value=\"Zoeken\" id=\"wucKenteken_btnZoek\" />"
                + message + "</form></body></html>";
    }

    private static String cell(String label, String id, String value) {
        return "<tr><td>" + label + "</td><td><span id=\"" + id + "\">" + value + "</span></td></tr>";
    }

    private static String random(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return sb.toString();
    }
}
