// The app's black/white-list server (blackwhite-server, bwlist-server, bwlist, targhe-server .example): records kept in target/stubs/blackwhite.csv.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints under /info/targafast/ (parameters are read from the query string only, GET or POST):
 * targafreeBWcerca_free.php, targafreeBWcercaSingolo.php, targafastBWcercaAll.php, targafastBWsalva.php,
 * targafastBWmodifica2.php, targafastBWcancella.php.
 * The store is read from its file on every request and written back after every change, so deleting the file
 * resets it to the seed (stubs/data/blackwhite.csv).
 */
public class BlackWhite implements HttpHandler {

    static final Path STORE = StubServer.WORK_DIR.resolve("blackwhite.csv");
    static final String SEED = "blackwhite.csv";
    static final String HEADER =
            "id,documento,straniero,data_inserimento,data_modifica,flag_white,flag_black,note,nome_ente,tutti,modificabile_tutti";
    private static final String BASE = "/info/targafast/";

    /** One stored entry; the columns of the file in this order. */
    static final class Rec {
        int id;
        String documento = "";
        int straniero;
        String dataInserimento = "";
        String dataModifica = "";
        int flagWhite;
        int flagBlack;
        String note = "";
        String nomeEnte = "";
        int tutti;
        int modificabileTutti;

        boolean ownedBy(String ente) {
            return nomeEnte.equals(ente);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = StubServer.path(ex);
        if (!path.startsWith(BASE)) {
            StubServer.notFound(ex);
            return;
        }
        Map<String, String> q = StubServer.query(ex);
        String reply;
        synchronized (BlackWhite.class) {
            switch (path.substring(BASE.length())) {
                case "targafreeBWcerca_free.php":
                case "targafreeBWcercaSingolo.php":
                    reply = search(q);
                    break;
                case "targafastBWcercaAll.php":
                    reply = searchAll(q);
                    break;
                case "targafastBWsalva.php":
                    reply = save(q);
                    break;
                case "targafastBWmodifica2.php":
                    reply = modify(q);
                    break;
                case "targafastBWcancella.php":
                    reply = delete(q);
                    break;
                default:
                    reply = null;
            }
        }
        if (reply == null) StubServer.notFound(ex);
        else StubServer.sendHtml(ex, reply);
    }

    // ---------------------------------------------------------------- endpoints

    /** cerca_free / cercaSingolo ?doc&NomeEnte: that document, owned by NomeEnte or visible to all (tutti=1). */
    private String search(Map<String, String> q) throws IOException {
        String doc = document(q.get("doc"));
        String ente = clean(q.get("NomeEnte"));
        List<Rec> found = new ArrayList<>();
        for (Rec r : load()) {
            if (!doc.isEmpty() && r.documento.equals(doc) && (r.ownedBy(ente) || r.tutti == 1)) found.add(r);
        }
        return page(found);
    }

    /**
     * cercaAll ?NomeEnte&Tutti: every record of that entity with that tutti value (any, if Tutti is absent).
     * With no NomeEnte it refuses with the error page, which has no count marker.
     */
    private String searchAll(Map<String, String> q) throws IOException {
        String ente = clean(q.get("NomeEnte"));
        if (ente.isEmpty()) return message("Errore nella query");
        int tutti = flag(q.get("Tutti"), -1);
        List<Rec> found = new ArrayList<>();
        for (Rec r : load()) {
            if (r.ownedBy(ente) && (tutti < 0 || r.tutti == tutti)) found.add(r);
        }
        return page(found);
    }

    /** salva ?doc&Data&FlagW&FlagB&FlagStraniero&Tutti&TuttiModifica&Note&NomeEnte: adds a record. */
    private String save(Map<String, String> q) throws IOException {
        Rec r = new Rec();
        r.documento = document(q.get("doc"));
        r.nomeEnte = clean(q.get("NomeEnte"));
        r.note = clean(q.get("Note"));
        r.dataInserimento = dateOrToday(q.get("Data"));
        r.flagWhite = flag(q.get("FlagW"), 0);
        r.flagBlack = flag(q.get("FlagB"), 0);
        r.straniero = flag(q.get("FlagStraniero"), 0);
        r.tutti = flag(q.get("Tutti"), 0);
        r.modificabileTutti = flag(q.get("TuttiModifica"), 0);
        if (r.documento.isEmpty() || r.nomeEnte.isEmpty() || r.flagWhite < 0 || r.flagBlack < 0 || r.straniero < 0
                || r.tutti < 0 || r.modificabileTutti < 0) {
            return message("Errore nella query");
        }
        List<Rec> all = load();
        int max = 0;
        for (Rec x : all) max = Math.max(max, x.id);
        r.id = max + 1;
        all.add(r);
        store(all);
        return message("Nuova Registrazione Effettuata<br>Identificativo: " + r.id);
    }

    /** modifica2 ?ID&Data&FlagW&FlagB&TuttiModifica&Note&NomeEnte: owner (or anyone if modificabile_tutti=1) changes flags and note. */
    private String modify(Map<String, String> q) throws IOException {
        List<Rec> all = load();
        Rec r = byId(all, q.get("ID"));
        if (r == null) return message("Errore nella query - ID non trovato");
        String ente = clean(q.get("NomeEnte"));
        boolean owner = r.ownedBy(ente);
        if (!owner && r.modificabileTutti != 1) return message("Errore nella query - Nome Ente errato");
        int w = flag(q.get("FlagW"), r.flagWhite);
        int b = flag(q.get("FlagB"), r.flagBlack);
        int m = flag(q.get("TuttiModifica"), r.modificabileTutti);
        if (w < 0 || b < 0 || m < 0) return message("Errore nella query");
        r.flagWhite = w;
        r.flagBlack = b;
        if (q.containsKey("Note")) r.note = clean(q.get("Note"));
        r.dataModifica = dateOrToday(q.get("Data"));
        if (owner) r.modificabileTutti = m;
        store(all);
        return message("Modifiche Effettuate");
    }

    /** cancella ?ID[&NomeEnte]: deletes; if NomeEnte is given it must be the owner's (unless modificabile_tutti=1). */
    private String delete(Map<String, String> q) throws IOException {
        List<Rec> all = load();
        Rec r = byId(all, q.get("ID"));
        if (r == null) return message("Errore: ID non trovato");
        if (q.containsKey("NomeEnte") && !r.ownedBy(clean(q.get("NomeEnte"))) && r.modificabileTutti != 1) {
            return message("Nome Ente errato");
        }
        all.remove(r);
        store(all);
        return message("Cancellazione Effettuata");
    }

    // ---------------------------------------------------------------- reply shapes

    /** The search page: count marker, then one block per record with every marker present. */
    static String page(List<Rec> rs) {
        StringBuilder sb = new StringBuilder("<html><body><b>INSERIMENTI TROVATI: ").append(rs.size()).append("<br>\n");
        for (Rec r : rs) {
            sb.append(field("Identificativo", String.valueOf(r.id)))
              .append(field("Documento", r.documento))
              .append(field("Straniero", String.valueOf(r.straniero)))
              .append(field("Data Inserimento", r.dataInserimento))
              .append(field("Data Modifica", r.dataModifica))
              .append(field("Flag White", String.valueOf(r.flagWhite)))
              .append(field("Flag Black", String.valueOf(r.flagBlack)))
              .append(field("Note", r.note))
              .append(field("Nome Ente", r.nomeEnte))
              .append(field("Tutti", String.valueOf(r.tutti)))
              .append(field("ModificabileTutti", String.valueOf(r.modificabileTutti)))
              .append("<br>\n");
        }
        return sb.append("</body></html>\n").toString();
    }

    /** "<br>Label: value", or "<br>Label:" for an empty value; < and > are escaped so a value cannot fake a marker. */
    private static String field(String label, String value) {
        String v = value.replace("<", "&lt;").replace(">", "&gt;");
        return "<br>" + label + ":" + (v.isEmpty() ? "" : " " + v);
    }

    private static String message(String text) {
        return "<html><body>" + text + "</body></html>\n";
    }

    // ---------------------------------------------------------------- values

    /** Trimmed, one line; null becomes "". */
    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[\\r\\n\\t]+", " ").trim();
    }

    private static String document(String s) {
        return clean(s).toUpperCase(Locale.ROOT);
    }

    /** "0" or "1" as 0/1; absent or empty gives {@code absent}; anything else -1. */
    private static int flag(String s, int absent) {
        String v = clean(s);
        if (v.isEmpty()) return absent;
        return v.equals("0") ? 0 : v.equals("1") ? 1 : -1;
    }

    /** The date the app sent (free text, e.g. 2024-3-5), or today as yyyy-M-d. */
    private static String dateOrToday(String s) {
        String v = clean(s);
        if (!v.isEmpty()) return v;
        LocalDate d = LocalDate.now();
        return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
    }

    private static Rec byId(List<Rec> all, String id) {
        try {
            int n = Integer.parseInt(clean(id));
            for (Rec r : all) if (r.id == n) return r;
        } catch (NumberFormatException ignored) {
            // not an integer: not found
        }
        return null;
    }

    // ---------------------------------------------------------------- the file

    /** Reads the store, seeding it from stubs/data/blackwhite.csv first if it is missing. */
    static List<Rec> load() throws IOException {
        if (!Files.isRegularFile(STORE)) {
            String seed = StubServer.readDataText(SEED);
            Files.createDirectories(STORE.getParent());
            Files.writeString(STORE, seed != null ? seed : HEADER + "\n", StandardCharsets.UTF_8);
        }
        List<Rec> all = new ArrayList<>();
        for (String line : Files.readAllLines(STORE, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("id,")) continue;
            List<String> c = Csv.split(line);
            if (c.size() != 11) throw new IOException("bad line in " + STORE + ": " + line);
            Rec r = new Rec();
            r.id = Integer.parseInt(c.get(0).trim());
            r.documento = c.get(1);
            r.straniero = Integer.parseInt(c.get(2).trim());
            r.dataInserimento = c.get(3);
            r.dataModifica = c.get(4);
            r.flagWhite = Integer.parseInt(c.get(5).trim());
            r.flagBlack = Integer.parseInt(c.get(6).trim());
            r.note = c.get(7);
            r.nomeEnte = c.get(8);
            r.tutti = Integer.parseInt(c.get(9).trim());
            r.modificabileTutti = Integer.parseInt(c.get(10).trim());
            all.add(r);
        }
        return all;
    }

    static void store(List<Rec> all) throws IOException {
        StringBuilder sb = new StringBuilder(HEADER).append('\n');
        for (Rec r : all) {
            sb.append(Csv.join(String.valueOf(r.id), r.documento, String.valueOf(r.straniero), r.dataInserimento,
                    r.dataModifica, String.valueOf(r.flagWhite), String.valueOf(r.flagBlack), r.note, r.nomeEnte,
                    String.valueOf(r.tutti), String.valueOf(r.modificabileTutti))).append('\n');
        }
        Path tmp = STORE.resolveSibling(STORE.getFileName() + ".tmp");
        Files.writeString(tmp, sb, StandardCharsets.UTF_8);
        Files.move(tmp, STORE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Minimal one-line CSV: fields with a comma or quote are quoted, quotes doubled. */
    static final class Csv {
        static List<String> split(String line) {
            List<String> out = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                if (quoted) {
                    if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else if (ch == '"') {
                        quoted = false;
                    } else {
                        cur.append(ch);
                    }
                } else if (ch == '"') {
                    quoted = true;
                } else if (ch == ',') {
                    out.add(cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(ch);
                }
            }
            out.add(cur.toString());
            return out;
        }

        static String join(String... fields) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) sb.append(',');
                String f = fields[i];
                if (f.indexOf(',') >= 0 || f.indexOf('"') >= 0) sb.append('"').append(f.replace("\"", "\"\"")).append('"');
                else sb.append(f);
            }
            return sb.toString();
        }
    }
}
