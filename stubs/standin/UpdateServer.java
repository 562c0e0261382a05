/*
 * Stand-in for the game's update server, not the real one: a small HTTPS server on 127.0.0.1:443
 * (settings map updates.example and updates-staging.example here; its certificate for both is
 * stubs/update-server/server.p12). It signs each manifest payload it is given with its own Ed25519
 * key, over HeroDirectUpdater's DOMAIN prefix followed by the payload, and serves the envelope; it
 * serves APK bytes at <origin>/<sha256>/<name>.apk, answering "Range: bytes=N-" with 206 and the
 * rest, or with 416 when N is at or past the end. The manifest meta-data "hero.direct.public_key"
 * holds this key's public half.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public final class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Ed25519PrivateKeyParameters KEY = new Ed25519PrivateKeyParameters(
            Base64.getDecoder().decode("Hg/SOVMe69EutdUHPlmJvtlDXXqyENTxaNMVv3BGttE="), 0);
    private static UpdateServer running;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile String lastRange;
    private volatile CountDownLatch held = new CountDownLatch(0);
    private volatile CountDownLatch arrived = new CountDownLatch(0);

    /** Starts the server once and returns it. */
    public static synchronized UpdateServer start() throws Exception {
        if (running != null) return running;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/update-server/server.p12")) {
            store.load(input, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        running = new UpdateServer();
        server.createContext("/", running::handle);
        server.start();
        return running;
    }

    /** Serves these bytes as they are at path. */
    public void serve(String path, byte[] body) { files.put(path, body); }

    /** Signs the payload and serves its envelope at path. */
    public void serveManifest(String path, String payload) throws Exception {
        Field field = Class.forName("com.syvora.game.HeroDirectUpdater").getDeclaredField("DOMAIN");
        field.setAccessible(true);
        byte[] domain = (byte[]) field.get(null);
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, KEY);
        signer.update(domain, 0, domain.length);
        signer.update(bytes, 0, bytes.length);
        Base64.Encoder base64 = Base64.getEncoder();
        serve(path, ("{\"schema\":1,\"payload\":\"" + base64.encodeToString(bytes) + "\",\"signature\":\""
                + base64.encodeToString(signer.generateSignature()) + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the APK under its SHA-256 and returns its URL under origin. */
    public String serveApk(String origin, String name, byte[] apk) throws Exception {
        String path = "/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)) + "/" + name + ".apk";
        serve(path, apk);
        return origin + path;
    }

    /** The Range header of the last request, or null. */
    public String lastRange() { return lastRange; }

    /** Holds the next responses until release(); awaitHeld() returns once a request is held. */
    public void hold() {
        held = new CountDownLatch(1);
        arrived = new CountDownLatch(1);
    }

    public void awaitHeld() throws InterruptedException { arrived.await(); }

    public void release() { held.countDown(); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try (exchange) {
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            arrived.countDown();
            held.await();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0;
            if (lastRange != null && lastRange.matches("bytes=\\d+-")) {
                from = Integer.parseInt(lastRange.substring(6, lastRange.length() - 1));
            }
            if (from > 0 && from >= body.length) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body, from, body.length - from);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
