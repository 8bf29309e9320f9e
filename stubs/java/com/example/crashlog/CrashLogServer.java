// Stand-in for the crash-log server behind https://crashlog.example:8801/saveLog (not reachable
// here): an HTTPS server on this machine that keeps each log POSTed to /saveLog. The name reaches
// it through stubs/hosts (-Djdk.net.hosts.file) and the client trusts it through
// -Djavax.net.ssl.trustStore; it serves the key pair in the PKCS12 store named by
// -Dcrashlog.keystore (password "changeit").
package com.example.crashlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CrashLogServer {
    public static final int PORT = 8801;
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Each request body received on POST /saveLog, oldest first (read as UTF-8). */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    /** Listens on 127.0.0.1:8801 until stop(). */
    public synchronized void start() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("crashlog.keystore"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/saveLog", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Keeps the body and answers 200 with two lines: "kept log <number>" and "<length> bytes".
     * Other methods get 405, other paths 404 (the context matches by prefix).
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals("/saveLog")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            int number;
            synchronized (logs) {
                logs.add(new String(body, StandardCharsets.UTF_8));
                number = logs.size();
            }
            byte[] answer = ("kept log " + number + "\n" + body.length + " bytes\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
    }
}
