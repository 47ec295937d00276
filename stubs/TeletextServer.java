/*
 * Stand-in for DR's and TV 2's web teletext servers, which can't be had here (see README.md).
 * It serves both channels on this machine under their own names (the tests map www.dr.dk and
 * ttv.tv2.dk to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts): DR over HTTPS on port 443 with
 * the certificate of the given key store, TV 2 over HTTP on port 80. A page NNN is drawn from the
 * text file pages/NNN.txt beside this file into a 480x400 GIF, and its HTML names that GIF and
 * holds one map area for each three-digit page number in the text. A page with no file answers
 * a page with no image.
 *
 * Run: java stubs/TeletextServer.java KEYSTORE.p12 PASSWORD   (it prints "ready" once it listens)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TeletextServer {
    static final int CELL_WIDTH = 12, CELL_HEIGHT = 16, WIDTH = 40 * CELL_WIDTH, HEIGHT = 25 * CELL_HEIGHT;
    static final Pattern PAGE_NUMBER = Pattern.compile("(?<!\\d)[1-8]\\d\\d(?!\\d)");
    static final Path PAGES = Path.of(System.getProperty("stub.pages", "stubs/pages"));

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer dr = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        dr.setHttpsConfigurator(new HttpsConfigurator(tls));
        dr.createContext("/cgi-bin/fttv1.exe/", ex -> page(ex, last(ex), true));
        dr.createContext("/ftt/", ex -> gif(ex, last(ex).replace(".gif", "")));
        HttpServer tv2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        tv2.createContext("/index.php", ex -> page(ex, side(ex), false));
        tv2.createContext("/gif.php", ex -> gif(ex, side(ex)));
        dr.start();
        tv2.start();
        System.out.println("ready");
    }

    static String last(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String side(HttpExchange ex) {
        Matcher m = Pattern.compile("side=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
        return m.find() ? m.group(1) : "";
    }

    static List<String> lines(String number) throws IOException {
        Path file = PAGES.resolve(number + ".txt");
        return number.matches("\\d{3}") && Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : null;
    }

    static void page(HttpExchange ex, String number, boolean dr) throws IOException {
        List<String> lines = lines(number);
        StringBuilder html = new StringBuilder("<html><head><title>Tekst-TV</title></head><body>\n");
        if (lines == null) {
            html.append("<p>Siden ").append(number).append(" findes ikke</p>\n");
        } else {
            StringBuilder areas = new StringBuilder();
            for (int row = 0; row < lines.size(); row++) {
                Matcher m = PAGE_NUMBER.matcher(lines.get(row));
                while (m.find()) {
                    int x = m.start() * CELL_WIDTH, y = row * CELL_HEIGHT;
                    areas.append("<area shape=\"rect\" coords=\"").append(x).append(',').append(y).append(',')
                            .append(x + 3 * CELL_WIDTH).append(',').append(y + CELL_HEIGHT).append("\" href=\"")
                            .append(dr ? "/cgi-bin/fttv1.exe/" : "/index.php?side=").append(m.group()).append("\">\n");
                }
            }
            // DR's tag is written in upper case, TV 2's in lower case
            String size = "width=\"" + WIDTH + "\" height=\"" + HEIGHT + "\"";
            if (dr) {
                html.append("<map name=\"ttv").append(number).append("\">\n").append(areas).append("</map>\n")
                        .append("<IMG SRC=\"/ftt/").append(number).append(".gif\" ").append(size.toUpperCase())
                        .append(" usemap=\"#ttv").append(number).append("\" border=\"0\">\n");
            } else {
                html.append("<img src=\"/gif.php?kanal=tv2&amp;side=").append(number).append("\" usemap=\"#ttvmap\" ")
                        .append(size).append(">\n<map name=\"ttvmap\">\n").append(areas).append("</map>\n");
            }
        }
        send(ex, "text/html; charset=iso-8859-1", html.append("</body></html>\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static void gif(HttpExchange ex, String number) throws IOException {
        List<String> lines = lines(number);
        if (lines == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_INDEXED);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        for (int row = 0; row < lines.size(); row++) {
            g.setColor(row == 0 ? Color.YELLOW : Color.WHITE);
            String line = lines.get(row);
            for (int col = 0; col < line.length(); col++) {
                g.drawString(line.substring(col, col + 1), col * CELL_WIDTH, row * CELL_HEIGHT + 13);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        send(ex, "image/gif", out.toByteArray());
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
