/*
 * Stand-in for the Tyrix licence server, which can't be had here: a small local HTTP server that
 * refuses every activation and every status check with HTTP 403, so no licence can be obtained and
 * the 14-day trial stays the way the program is tried.
 *
 * Run: java -cp <program classpath> standin.license.LicenseServerStandIn [port]
 * and start Tyrix with -Dtyrix.license.activation.url=<the printed activation address> (and
 * -Dtyrix.license.status.url=<the printed status address>).
 */
package standin.license;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStandIn implements AutoCloseable {
    private static final byte[] REFUSAL = "{\"error\": \"refused\"}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Listens on the loopback address; port 0 picks a free port.
     */
    public static LicenseServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                exchange.getRequestBody().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(403, REFUSAL.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(REFUSAL);
                }
            }
        });
        server.start();
        return new LicenseServerStandIn(server);
    }

    public URI activationUri() {
        return base().resolve("/v1/licenses/activate");
    }

    public URI statusUri() {
        return base().resolve("/v1/licenses/status");
    }

    private URI base() {
        return URI.create("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(standIn.activationUri());
        System.out.println(standIn.statusUri());
    }
}
