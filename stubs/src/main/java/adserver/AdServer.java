/* Stands in for the ad server of the ad dialog (com.jaldania): see the class comment. */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the ad server that the ad dialog (com.jaldania) fetches its text from.
 * Listens on 127.0.0.1 at the port given on the command line; the MIDlet reaches it through its
 * "Ad-Server-URL" property, e.g. Ad-Server-URL: http://127.0.0.1:8099/ad
 *
 * Request: GET <any path>?id=<ad id>. Reply: 200, text/plain; charset=utf-8, the text the server
 * was started with ('\n' between lines); started without a text it answers every request with
 * an error (503), to try the dialog's retry path; 400 when there is no id, 405 for other methods.
 *
 * Run: java -cp stubs/target/classes adserver.AdServer 8099 "first line\nsecond line"
 */
public final class AdServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: AdServer <port> [text]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]),
                args.length > 1 ? args[1].replace("\\n", "\n") : null);
        System.out.println("ad server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port), answering with text, or with an
     * error when text is null; stop it with stop(0).
     */
    public static HttpServer start(int port, final String text) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    if (!"GET".equals(ex.getRequestMethod())) {
                        reply(ex, 405, "GET only\n");
                        return;
                    }
                    String id = param(ex.getRequestURI().getRawQuery(), "id");
                    if (id == null) {
                        reply(ex, 400, "missing id\n");
                        return;
                    }
                    if (text == null)
                        reply(ex, 503, "no text\n");
                    else
                        reply(ex, 200, text);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        return server;
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
