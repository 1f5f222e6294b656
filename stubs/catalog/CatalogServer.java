/*
 * Stand-in for the mini-app catalog server (https://chat.example/api/apps/catalog), which can't be
 * had here: it serves, over HTTPS on this machine, the catalog JSON file that it is given, read
 * anew on each request. Its key is target/catalog-stub.p12 (made by build/android.sh for
 * chat.example); the app's JVM reaches it through stubs/hosts and trusts that key, see README.
 * Run: java stubs/catalog/CatalogServer.java CATALOG.json [PORT, default 443]
 */
package catalog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;

    public CatalogServer(Path catalog, Path keyStore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/apps/catalog", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod())
                && "/api/apps/catalog".equals(exchange.getRequestURI().getPath());
            byte[] body = found ? Files.readAllBytes(catalog) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/catalog/CatalogServer.java CATALOG.json [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new CatalogServer(Path.of(args[0]), Path.of("target/catalog-stub.p12"), port);
        System.out.println("Catalog stand-in serving " + args[0] + " at https://chat.example:" + port + "/api/apps/catalog");
    }
}
