/*
 * Stand-in for the bug server behind Debug.LOGCAT_SERVER (https://bugs.example/report-bugs/),
 * which can't be had here. It serves PUT /report-bugs/ over HTTPS and stores each body it
 * receives as report-<n>.txt in a folder.
 *
 * Run: java stubs/BugServer.java <port> <PKCS12 keystore> <password> <folder>
 * A run points bugs.example at this machine (the JVM's jdk.net.hosts.file) and trusts the
 * keystore's certificate, made at run time with keytool.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BugServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        Path folder = Paths.get(args[3]);
        Files.createDirectories(folder);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicInteger count = new AtomicInteger();
        server.createContext("/report-bugs/", exchange -> {
            if (!"PUT".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "only PUT\n");
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Path report = folder.resolve("report-" + count.incrementAndGet() + ".txt");
            Files.write(report.resolveSibling(report.getFileName() + ".part"), body);
            Files.move(report.resolveSibling(report.getFileName() + ".part"), report);
            reply(exchange, 200, "stored " + report.getFileName() + "\n");
        });
        server.start();
        System.out.println("listening on " + port);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
