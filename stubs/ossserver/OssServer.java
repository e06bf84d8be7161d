// A small working replacement of the OSS service, which can't be had here: an HTTPS server on this
// machine (the JDK's com.sun.net.httpserver) serving one bucket behind a host name, as a custom
// domain does. PUT /<key> stores the body, GET /<key> returns it. Each request's
// "Authorization: OSS <id>:<signature>" is checked against the key pairs it was given: the
// signature is base64 of HMAC-SHA1 with the secret over the text the SDK signs; a federation key
// also needs its x-oss-security-token. Errors are OSS XML bodies.
package ossserver;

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
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OssServer {

    private final String bucket;
    private final HttpsServer server;
    private final Map<String, String[]> keys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    /** Serves bucket on a free port of this machine, with the TLS key in a PKCS12 keystore. */
    public OssServer(String bucket, String keystore, String password) throws Exception {
        this.bucket = bucket;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Accepts requests signed with this key pair; a federation key (token not null) also needs its token. */
    public void addKey(String accessKeyId, String accessKeySecret, String securityToken) {
        keys.put(accessKeyId, new String[] {accessKeySecret, securityToken});
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String key = exchange.getRequestURI().getPath().substring(1);
            String refusal = refusal(exchange, key);
            if (refusal != null) {
                reply(exchange, 403, error(refusal, "The request is not signed with a known key pair."));
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                objects.put(key, exchange.getRequestBody().readAllBytes());
                reply(exchange, 200, new byte[0]);
            } else if (!objects.containsKey(key)) {
                reply(exchange, 404, error("NoSuchKey", "The specified key does not exist."));
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                reply(exchange, 200, objects.get(key));
            }
        }
    }

    /** The error code that refuses the request, or null when its signature holds. */
    private String refusal(HttpExchange exchange, String key) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("OSS ") || !authorization.contains(":")) return "AccessDenied";
        String id = authorization.substring(4, authorization.lastIndexOf(':'));
        String[] pair = keys.get(id);
        if (pair == null) return "InvalidAccessKeyId";
        if (pair[1] != null && !pair[1].equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) return "InvalidSecurityToken";
        StringBuilder text = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String header : new String[] {"Content-MD5", "Content-Type", "Date"}) {
            text.append(header(exchange, header)).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) ossHeaders.put(name, header.getValue().get(0).trim());
        }
        ossHeaders.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
        text.append('/').append(bucket).append('/').append(key);
        return ("OSS " + id + ":" + sign(text.toString(), pair[0])).equals(authorization) ? null : "SignatureDoesNotMatch";
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static String sign(String text, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>0</RequestId>\n  <HostId>oss</HostId>\n</Error>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (status != 200) exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
