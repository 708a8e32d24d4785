/*
 * Stand-in for the Tyrix update server, which can't be had here: a small local HTTP server that
 * serves one release of a given installer file. At start it builds the update manifest from the
 * file (size, SHA-256, download address), signs it with the private half of the key shipped in
 * /update/tyrix-update-public-key.pem, and then serves the manifest, its Base64 signature (the
 * manifest's address plus ".sig") and the installer, as UpdateController, UpdateManifestVerifier
 * and UpdateDownloader read them. The private key lives only here.
 *
 * Run: java -cp <program classpath> standin.update.UpdateServerStandIn <version> <installer> [port]
 * and start Tyrix with -Dtyrix.update.manifest.url=<the printed address>.
 */
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vd.tyrix.app.update.UpdateRuntimeTarget;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

public final class UpdateServerStandIn implements AutoCloseable {
    /** PKCS#8 Ed25519 private key, the other half of the shipped update public key. */
    private static final String PRIVATE_KEY = "MC4CAQAwBQYDK2VwBCIEICi7cqCPWMZWqkdHvmzZpLRkV+FveMX4u+MEeVZY3AlM";
    private static final String MANIFEST_PATH = "/v1/tyrix/stable/manifest.json";
    private static final String ARTIFACT_PREFIX = "/v1/tyrix/artifacts/";
    private static final String NOTES_PATH = "/v1/tyrix/notes";

    private final HttpServer server;
    private final URI base;

    private UpdateServerStandIn(HttpServer server, URI base) {
        this.server = server;
        this.base = base;
    }

    /**
     * Serves the installer as release {@code version} for the given platform and arch, on the
     * loopback address; port 0 picks a free port.
     */
    public static UpdateServerStandIn start(String version, Path installer, String platform, String arch, int port)
            throws IOException, GeneralSecurityException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        URI base = URI.create("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        String fileName = installer.getFileName().toString();
        byte[] manifest = manifestJson(version, installer, platform, arch, base.resolve(ARTIFACT_PREFIX + fileName), base.resolve(NOTES_PATH))
                .getBytes(StandardCharsets.UTF_8);
        byte[] signature = Base64.getEncoder().encode(sign(manifest));
        server.createContext(MANIFEST_PATH, exchange -> {
            boolean wantsSignature = exchange.getRequestURI().getPath().equals(MANIFEST_PATH + ".sig");
            boolean wantsManifest = exchange.getRequestURI().getPath().equals(MANIFEST_PATH);
            respond(exchange, wantsManifest || wantsSignature ? 200 : 404, wantsSignature ? signature : manifest, null);
        });
        server.createContext(ARTIFACT_PREFIX, exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(ARTIFACT_PREFIX + fileName);
            respond(exchange, found ? 200 : 404, new byte[0], found ? installer : null);
        });
        server.createContext(NOTES_PATH, exchange -> respond(exchange, 200,
                ("Tyrix " + version + "\n").getBytes(StandardCharsets.UTF_8), null));
        server.start();
        return new UpdateServerStandIn(server, base);
    }

    public URI manifestUri() {
        return base.resolve(MANIFEST_PATH);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: UpdateServerStandIn <version> <installer> [port]");
            System.exit(2);
        }
        UpdateRuntimeTarget target = UpdateRuntimeTarget.current();
        UpdateServerStandIn standIn = start(args[0], Path.of(args[1]), target.platform(), target.arch(),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println(standIn.manifestUri());
    }

    private static String manifestJson(String version, Path installer, String platform, String arch, URI url, URI notes)
            throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size;
        try (InputStream input = new DigestInputStream(Files.newInputStream(installer), digest)) {
            size = input.transferTo(OutputStream.nullOutputStream());
        }
        String fileName = installer.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return """
                {
                  "schemaVersion": 1,
                  "channel": "stable",
                  "version": "%s",
                  "releasedAt": "%s",
                  "releaseNotesUrl": "%s",
                  "artifacts": [
                    {
                      "platform": "%s",
                      "arch": "%s",
                      "type": "%s",
                      "url": "%s",
                      "fileName": "%s",
                      "size": %d,
                      "sha256": "%s"
                    }
                  ]
                }
                """.formatted(version, Instant.now().truncatedTo(ChronoUnit.SECONDS), notes, platform, arch,
                dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT), url, fileName, size,
                HexFormat.of().formatHex(digest.digest()));
    }

    private static byte[] sign(byte[] data) throws GeneralSecurityException {
        PrivateKey key = KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body, Path file) throws IOException {
        try (exchange) {
            exchange.sendResponseHeaders(status, file == null ? (body.length == 0 ? -1 : body.length) : Files.size(file));
            try (OutputStream output = exchange.getResponseBody()) {
                if (file != null) {
                    Files.copy(file, output);
                } else {
                    output.write(body);
                }
            }
        }
    }
}
