// Stand-in for the Bulgarian inspection check (rta.government.bg): GET checkinsp.php?captcha... gives a PNG captcha drawn
// for a new PHPSESSID session (the code is also written to target/stubs/captcha-bulgaria.txt); POST checkinsp.php
// regNum=...&captcha=...&insp=1 with that cookie answers {"captchaValid":false} for a wrong code, else the next
// inspection from stubs/data/bulgaria.txt (isValid: the date is today or later) or no inspection for an unknown plate.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class Bulgaria implements HttpHandler {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final String PATH = "/services/check-inspection/checkinsp.php";
    private static final String SEGNI = "ABCDEFHKMNPRSTUVWXYZ2345678";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (!PATH.equals(StubServer.path(ex))) {
            StubServer.notFound(ex);
        } else if ("GET".equals(ex.getRequestMethod()) && query != null && query.startsWith("captcha")) {
            captcha(ex);
        } else if ("POST".equals(ex.getRequestMethod())) {
            verifica(ex);
        } else {
            StubServer.notFound(ex);
        }
    }

    private static void captcha(HttpExchange ex) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) code.append(SEGNI.charAt(RANDOM.nextInt(SEGNI.length())));
        StubServer.session(ex, "PHPSESSID").put("captcha", code.toString());
        // The code is also written to captcha-bulgaria.txt in the work directory, which the public
        // site does not do; each new image overwrites that file, whatever the session.
        Files.writeString(StubServer.WORK_DIR.resolve("captcha-bulgaria.txt"), code, StandardCharsets.UTF_8);
        BufferedImage img = new BufferedImage(130, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 240, 250));
        g.fillRect(0, 0, 130, 44);
        g.setColor(Color.GRAY);
        for (int i = 0; i < 6; i++) g.drawLine(RANDOM.nextInt(130), RANDOM.nextInt(44), RANDOM.nextInt(130), RANDOM.nextInt(44));
        g.setColor(new Color(20, 40, 120));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        for (int i = 0; i < code.length(); i++) g.drawString(String.valueOf(code.charAt(i)), 10 + i * 23, 30 + RANDOM.nextInt(8) - 4);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        StubServer.send(ex, 200, "image/png", png.toByteArray(), false);
    }

    private static void verifica(HttpExchange ex) throws IOException {
        Map<String, String> f = StubServer.form(ex);
        String atteso = StubServer.session(ex, "PHPSESSID").remove("captcha"); // one check per image
        String json;
        if (atteso == null || !atteso.equalsIgnoreCase(f.getOrDefault("captcha", "").trim())) {
            json = "{\"captchaValid\":false}";
        } else {
            String targa = f.getOrDefault("regNum", "").trim();
            json = "{\"captchaValid\":true,\"inspection\":null}";
            // one "targa<TAB>VIN<TAB>prossima revisione dd.MM.yyyy" a line
            for (String line : StubServer.readDataText("bulgaria.txt").split("\n")) {
                String[] c = line.trim().split("\t");
                if (c.length != 3 || !c[0].equalsIgnoreCase(targa)) continue;
                boolean valida = !LocalDate.parse(c[2], DateTimeFormatter.ofPattern("dd.MM.yyyy")).isBefore(LocalDate.now());
                json = "{\"captchaValid\":true,\"inspection\":{\"regNum\":\"" + c[0] + "\",\"rvIdentNum\":\"" + c[1]
                        + "\",\"nextInspectionDate\":\"" + c[2] + "\",\"isValid\":" + valida + "}}";
            }
        }
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        StubServer.send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8),
                accept != null && accept.contains("gzip"));
    }
}
