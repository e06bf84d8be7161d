/*
 * Tests the OSS module against a local OssServer holding bucket "photos". Each test gets a fresh
 * server with two keys: id1/secret1 for "custom" configs, and sts1/stsSecret with token1 for the
 * federation token that JS supplies through updateToken. Helpers build a configured client and
 * block on the promise for put and download results. The expected status codes tell apart bad
 * paths (-1001), unreadable or unwritable files (-1002), and server refusals, which carry the HTTP
 * status and the server's error code in message.
 */
package xin.dayukeji.rn.alioss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;
import ossserver.OssServer;
import xin.dayukeji.rn.JsHost;
import xin.dayukeji.rn.JsHost.Answer;
import xin.dayukeji.rn.ShadowIpLiteralsOnly;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowIpLiteralsOnly.class)
public class DTAliOSSModuleTest {

    /**
     * Gives each test its own directory for source and target files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final JsHost host = new JsHost();
    private OssServer server;

    /**
     * JUnit runs this before each test, so every test talks to a new server with only the two keys
     * below.
     */
    @Before
    public void startServer() throws Exception {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        server = new OssServer("photos", System.getProperty("oss.keystore"), "changeit");
        server.addKey("id1", "secret1", null);
        server.addKey("sts1", "stsSecret", "token1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A null authType leaves the client without keys, so it asks JS for a federation token through
     * an event before its first request.
     */
    private DTAliOSSModule client(String authType, String secret) {
        DTAliOSSModule oss = host.module(new DTAliOSSPackage());
        WritableNativeMap config = new WritableNativeMap();
        config.putString("authType", authType);
        config.putString("accessKeyId", "id1");
        config.putString("accessKeySecret", secret);
        config.putString("region", "oss-test");
        config.putString("host", "localhost:" + server.getPort());
        oss.initOSSClient(config);
        return oss;
    }

    /**
     * Blocks up to 20 seconds on the promise and returns the resolved result map.
     */
    private static WritableNativeMap put(DTAliOSSModule oss, String path, String key) throws Exception {
        Answer answer = new Answer();
        oss.putObject(path, "photos", key, answer);
        return answer.get();
    }

    private static WritableNativeMap download(DTAliOSSModule oss, String path, String key) throws Exception {
        Answer answer = new Answer();
        oss.downloadObject(path, "photos", key, answer);
        return answer.get();
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void uploadsAndDownloadsWithCustomKeys() throws Exception {
        DTAliOSSModule oss = client("custom", "secret1");
        byte[] content = "a photo's bytes".getBytes();
        File photo = file("photo.jpg", content);
        assertEquals(0, put(oss, photo.getPath(), "a.jpg").getInt("status"));
        assertEquals(0, put(oss, "file://" + photo.getPath(), "b.jpg").getInt("status"));

        String target = folder.getRoot() + "/copy.jpg";
        WritableNativeMap result = download(oss, target, "b.jpg");
        assertEquals(0, result.getInt("status"));
        // size comes back as a double: the 15 bytes of "a photo's bytes" give 15.0.
        assertEquals(Map.of("path", target, "size", (double) content.length), result.get("data"));
        assertArrayEquals(content, Files.readAllBytes(new File(target).toPath()));
    }

    @Test
    public void federationTokenComesFromJs() throws Exception {
        DTAliOSSModule oss = client(null, null);
        Answer answer = new Answer();
        oss.putObject(file("photo.jpg", new byte[] {1, 2, 3}).getPath(), "photos", "sts.jpg", answer);

        // The put emits dt.alioss.EVENT_REFRESH_TOKEN and then waits for a token instead of
        // failing.
        Map.Entry<String, Object> event = host.nextEvent();
        assertEquals("dt.alioss.EVENT_REFRESH_TOKEN", event.getKey());
        // The token comes from another thread while the test waits in answer.get, and the upload
        // then succeeds with the sts1 key.
        new Thread(() -> oss.updateToken(stsToken())).start();
        assertEquals(0, answer.get().getInt("status"));
    }

    @Test
    public void federationTokenAnsweredWithinTheEvent() throws Exception {
        DTAliOSSModule oss = client(null, null);
        // Here the token is supplied synchronously inside the event emit itself, before the emit
        // call returns.
        host.context.setJSModule(RCTNativeAppEventEmitter.class, (name, data) -> oss.updateToken(stsToken()));
        assertEquals(0, put(oss, file("photo.jpg", new byte[] {1}).getPath(), "sts.jpg").getInt("status"));
    }

    /**
     * Matches the server's sts1 key and token; the expiration is set far in the future.
     */
    private static WritableNativeMap stsToken() {
        WritableNativeMap token = new WritableNativeMap();
        token.putString("accessKeyId", "sts1");
        token.putString("accessKeySecret", "stsSecret");
        token.putString("token", "token1");
        token.putString("expiration", "2099-01-01T00:00:00Z");
        return token;
    }

    @Test
    public void errors() throws Exception {
        DTAliOSSModule oss = client("custom", "secret1");
        assertEquals(-1001, put(oss, "", "k").getInt("status"));
        assertEquals(-1001, put(oss, "file://photo.jpg", "k").getInt("status"));
        assertEquals(-1001, download(oss, "copy.jpg", "k").getInt("status"));
        // -1002 covers a missing file and a zero-byte file on upload.
        assertEquals(-1002, put(oss, folder.getRoot() + "/missing.jpg", "k").getInt("status"));
        assertEquals(-1002, put(oss, file("empty.jpg", new byte[0]).getPath(), "k").getInt("status"));

        WritableNativeMap missing = download(oss, folder.getRoot() + "/copy.jpg", "never.jpg");
        assertEquals(404, missing.getInt("status"));
        // The message joins the server's error code, a colon and the raw XML body; (?s) lets .*
        // cross line breaks.
        assertTrue(missing.getString("message").matches("(?s)NoSuchKey:<\\?xml.*<Code>NoSuchKey</Code>.*"));

        File photo = file("photo.jpg", new byte[] {1});
        put(oss, photo.getPath(), "a.jpg");
        // A download into a folder that does not exist also gives -1002, after a successful upload
        // of a.jpg.
        assertEquals(-1002, download(oss, folder.getRoot() + "/no/such/folder.jpg", "a.jpg").getInt("status"));

        // Signing with the wrong secret gives the server's 403 and SignatureDoesNotMatch.
        WritableNativeMap refused = put(client("custom", "wrong"), photo.getPath(), "b.jpg");
        assertEquals(403, refused.getInt("status"));
        assertTrue(refused.getString("message").startsWith("SignatureDoesNotMatch:"));
    }
}
