// Stand-in for Discord's webhook endpoint: a loopback HTTP server that prints each body POSTed to it.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Usage: {@code WebhookReceiver PORT}; point webhook.yml at {@code http://127.0.0.1:PORT/...}. */
public final class WebhookReceiver {
    private WebhookReceiver() {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Out.line("webhook", exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        Out.line("webhook", "listening on http://127.0.0.1:" + port + "/");
    }
}
