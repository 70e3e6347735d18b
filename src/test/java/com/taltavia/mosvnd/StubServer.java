/*
 * Starts a Python server process and reads its first stdout line to learn its port. It then sets
 * up TLS trust from the truststore.p12 the server writes into the temporary directory it was
 * given. The constructor sets the JVM-wide javax.net.ssl trust-store properties, so later default
 * HTTPS connections in this JVM use that store. It also builds a private SSLContext that state()
 * uses. address() gives the host:port to type into the app's settings, and stop() ends the
 * process.
 */
package com.taltavia.mosvnd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: runs stubs/server/server.py, the stand-in for the app's server, on a free port of
 * 127.0.0.1 and makes this JVM trust its self-signed certificate.
 */
public final class StubServer {
    private final Process process;
    private final String address;
    /**
     * This context trusts only the certificates in truststore.p12, and only state() uses it.
     */
    private final SSLContext ssl;

    public StubServer() throws IOException, GeneralSecurityException {
        File dir = Files.createTempDirectory("stubserver").toFile();
        // The real port is not known from the arguments; it is read from the server's first output
        // line below. stderr goes to server.log in the temp directory, which the failure message
        // points to.
        process = new ProcessBuilder("python3", "stubs/server/server.py", "0", dir.getPath())
                .redirectError(new File(dir, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("LISTENING ")) {
            process.destroy();
            throw new IOException("stub server did not start, see " + dir + "/server.log");
        }
        address = "127.0.0.1:" + line.substring("LISTENING ".length()).trim();
        File store = new File(dir, "truststore.p12");
        // The store is read only after LISTENING has been seen; if the file is missing by then,
        // FileInputStream throws. The three properties affect every later default TLS connection
        // in this JVM, the app's included.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
    }

    /** The value for the app's SERVERIP setting. */
    public String address() {
        return address;
    }

    /** The uploads the server holds (and its staff rows), as JSON. */
    public String state() throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + address + "/state").openConnection();
        // Uses the socket factory of the context built in the constructor rather than the JVM
        // default.
        c.setSSLSocketFactory(ssl.getSocketFactory());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Destroys the process without waiting; the shutdown hook set in the constructor covers runs
     * that never reach this call.
     */
    public void stop() {
        process.destroy();
    }
}
