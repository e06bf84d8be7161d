/*
 * Lets JavaScript upload a local file to an OSS bucket and download an object to a local path.
 * initOSSClient must run first. It builds the single client, which signs requests either from a
 * key pair in the config or with federation tokens fetched from JavaScript. For tokens, the SDK
 * thread emits a refresh event and waits until JavaScript answers through updateToken, which hands
 * the token over through two shared fields. Results go back only by resolving the promise, never
 * by rejecting it, with a map of status, message and optional data, where status 0 means success.
 */
package xin.dayukeji.rn.alioss;

import android.util.Base64;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DTAliOSSModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "DTAliOSSModule";

    /**
     * JavaScript must listen for this event and reply by calling updateToken with a map holding
     * accessKeyId, accessKeySecret, token and expiration.
     */
    private static final String EVT_REFRESH_TOKEN = "dt.alioss.EVENT_REFRESH_TOKEN";

    /**
     * Negative codes keep this module's own errors apart from 0 for success and from the status
     * codes that service failures report.
     */
    private static final int E_INVALID_PATH = -1001;
    private static final int E_INVALID_FILE = -1002;
    private static final int E_UNKNOWN = -9999;

    /**
     * Set true while a token request waits. It is volatile so that the polling SDK thread sees the
     * clear that updateToken makes on another thread.
     */
    private volatile boolean isUpdateToken = false;
    /**
     * updateToken writes this before it clears the volatile flag, so the poller sees the new map
     * once it reads false.
     */
    private ReadableMap updateTokenData;
    /**
     * Created once by initOSSClient. putObject and downloadObject need it set, so initOSSClient
     * must be called before either of them.
     */
    private OSS oss;

    public DTAliOSSModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void initOSSClient(final ReadableMap config) {
        // Repeat calls are ignored, so a changed config takes effect only on a new module
        // instance.
        if (this.oss != null) {
            return;
        }
        OSSCredentialProvider provider;
        String authType = config.getString("authType");
        // Any authType other than "custom", including a null value, takes the federation-token
        // branch.
        if ("custom".equals(authType)) {
            provider = new OSSCustomSignerCredentialProvider() {
                @Override
                public String signContent(String content) {
                    // Reads the key pair from config at each signing and returns "OSS
                    // <accessKeyId>:<signature>". The signature is the Base64 of HMAC-SHA1 over
                    // the content the SDK supplies.
                    String accessKeySecret = config.getString("accessKeySecret");
                    return "OSS " + config.getString("accessKeyId") + ":" + Base64.encodeToString(hmacSha1(content, accessKeySecret), Base64.NO_WRAP);
                }
            };
        } else {
            provider = new OSSFederationCredentialProvider() {
                @Override
                public OSSFederationToken getFederationToken() {
                    // Sets the flag, emits the refresh event, then blocks this SDK thread, polling
                    // every 200 ms until updateToken clears the flag.
                    isUpdateToken = true;
                    sendEvent(EVT_REFRESH_TOKEN, null);
                    while (isUpdateToken) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Read only after the flag clears, so these four keys must be in the map
                    // JavaScript passed to updateToken.
                    String accessKeyId     = updateTokenData.getString("accessKeyId");
                    String accessKeySecret = updateTokenData.getString("accessKeySecret");
                    String token           = updateTokenData.getString("token");
                    String expiration      = updateTokenData.getString("expiration");
                    return new OSSFederationToken(accessKeyId, accessKeySecret, token, expiration);
                }
            };
        }
        String endpoint = "https://" + config.getString("region") + "." + config.getString("host");
        this.oss = new OSSClient(getReactApplicationContext(), endpoint, provider);
    }

    @ReactMethod
    public void putObject(String path, String bucketName, String objectKey, final Promise promise) {
        if (path.startsWith("file://")) path = path.substring(7);
        if ("".equals(path)) {
            this.resolvePromise(promise, E_INVALID_PATH, "Path cannot be empty.", null);
            return;
        } else if (!path.startsWith("/")) {
            this.resolvePromise(promise, E_INVALID_PATH, "Unsupported relative path: " + path, null);
            return;
        }
        // Checks run in order: the path must exist and be a regular file, then be non-empty and
        // readable. Any exception thrown while checking also maps to E_INVALID_FILE.
        try {
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                this.resolvePromise(promise, E_INVALID_FILE, "File not exists or not a file.", null);
                return;
            } else if (file.length() <= 0 || !file.canRead()) {
                this.resolvePromise(promise, E_INVALID_FILE, "File is empty or not accessible.", null);
                return;
            }
        } catch (Exception e) {
            this.resolvePromise(promise, E_INVALID_FILE, "Invalid file.", null);
            return;
        }
        // The SDK uploads from the path asynchronously, and the promise is settled later in the
        // callback.
        PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, path);
        OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                resolvePromise(promise, 0, "success", null);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // These defaults stay if the SDK reports neither exception. A client exception
                // keeps E_UNKNOWN with its own message. A service exception supplies its status
                // code and an "errorCode:rawMessage" message.
                int status = E_UNKNOWN;
                String message = "Unknown Error.";
                if (clientExcepion != null) {
                    // 本地异常, 如网络异常
                    clientExcepion.printStackTrace();
                    message = clientExcepion.getMessage();
                } else if (serviceException != null) {
                    // 服务异常。
                    serviceException.printStackTrace();
                    status = serviceException.getStatusCode();
                    message = serviceException.getErrorCode() + ":" + serviceException.getRawMessage();
                }
                resolvePromise(promise, status, message, null);
            }
        };
        oss.asyncPutObject(request, callback);
    }

    @ReactMethod
    public void downloadObject(final String path, String bucketName, String objectKey, final Promise promise) {
        if ("".equals(path)) {
            this.resolvePromise(promise, E_INVALID_PATH, "Path cannot be empty.", null);
            return;
        } else if (!path.startsWith("/")) {
            this.resolvePromise(promise, E_INVALID_PATH, "Unsupported path: " + path, null);
            return;
        }
        GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
        OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // Taken from the response before the body is read, and reported back as an int
                // next to the path.
                long size = result.getContentLength();
                byte[] buffer = new byte[4096];
                // Creates or truncates the file at path. A missing parent directory raises
                // FileNotFoundException, which resolves with E_INVALID_FILE. Both streams are
                // closed on every path.
                try (InputStream input = result.getObjectContent();
                     FileOutputStream fos = new FileOutputStream(path)) {
                    int read;
                    // Copies the body in chunks of up to 4096 bytes until read returns -1 at end
                    // of stream.
                    while ((read = input.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                    fos.close();
                    WritableMap dataMap = new WritableNativeMap();
                    dataMap.putString("path", path);
                    dataMap.putInt("size", (int) size);
                    resolvePromise(promise, 0, "success", dataMap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    resolvePromise(promise, E_INVALID_FILE, "Can not create local file.", null);
                } catch (IOException e) {
                    e.printStackTrace();
                    resolvePromise(promise, E_UNKNOWN, "IOException: " + e.getMessage(), null);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                int status = E_UNKNOWN;
                String message = "Unknown Error.";
                if (clientExcepion != null) {
                    // 本地异常, 如网络异常
                    clientExcepion.printStackTrace();
                    message = clientExcepion.getMessage();
                } else if (serviceException != null) {
                    // 服务异常。
                    serviceException.printStackTrace();
                    status = serviceException.getStatusCode();
                    message = serviceException.getErrorCode() + ":" + serviceException.getRawMessage();
                }
                resolvePromise(promise, status, message, null);
            }
        };
        this.oss.asyncGetObject(request, callback);
    }

    @ReactMethod
    public void updateToken(ReadableMap data) {
        // Storing the data before clearing the flag lets the waiting provider read it as soon as
        // its loop ends. With no request pending, the map is only stored and is replaced at the
        // next refresh.
        this.updateTokenData = data;
        this.isUpdateToken = false;
    }

    /**
     * Returns the raw HMAC-SHA1 of content under key, with both turned into bytes in the platform
     * default charset. An invalid key or a missing algorithm yields an empty array instead.
     */
    private static byte[] hmacSha1(String content, String key) {
        SecretKeySpec scKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(scKey);
            return mac.doFinal(content.getBytes());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Builds the {status, message, data?} map that every JavaScript call receives. data is
     * attached only when it is a WritableMap or WritableArray, and other types are dropped.
     */
    private void resolvePromise(Promise promise, int status, String message, Object data) {
        WritableMap resolveData = Arguments.createMap();
        resolveData.putInt("status", status);
        resolveData.putString("message", message);
        if (data != null) {
            if (data instanceof WritableMap) resolveData.putMap("data", (WritableMap) data);
            if (data instanceof WritableArray) resolveData.putArray("data", (WritableArray) data);
        }
        promise.resolve(resolveData);
    }

    /**
     * Emits through RCTNativeAppEventEmitter using the module's current React context.
     */
    private void sendEvent(String eventName, Object data)
    {
        getReactApplicationContext()
            .getJSModule(RCTNativeAppEventEmitter.class)
            .emit(eventName, data);
    }
}
