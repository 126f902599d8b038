// Stand-in for the Anura SDK's REST client of the licence and study server (a licence service, not rebuilt):
// the server always refuses. Registering a licence answers INVALID_LICENSE; every request that needs a token
// answers INVALID_TOKEN. Answers reach the listener on the main looper, as the SDK delivers them.
package ai.dordevik.anurasdk.network;

import ai.dordevik.anurasdk.error.AnuraError;

import android.os.Handler;
import android.os.Looper;

public class RestClient {

    public interface Listener {
        void onResult(int requestType, String content);

        void onError(AnuraError.NetworkErrorInfo errorInfo);
    }

    private static final RestClient INSTANCE = new RestClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TokenStore tokenStore;
    private Listener listener;

    public static RestClient getInstance() {
        return INSTANCE;
    }

    public void setTokenStore(TokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * In this stub each request ignores its arguments, sends nothing and is refused, unlike the
     * SDK's client, which sends its requests to the server.
     */
    public void registerLicense(String deviceName, String version, String license) {
        refuse("INVALID_LICENSE", "The licence is not accepted");
    }

    public void verifyToken(String token) {
        refuse("INVALID_TOKEN", "The token is not valid");
    }

    public void renewToken(String token, String refreshToken) {
        refuse("INVALID_TOKEN", "The token is not valid");
    }

    public void getHash(String studyId, String md5Hash, String mode) {
        refuse("INVALID_TOKEN", "The token is not valid");
    }

    public void getStudyFile(String studyId, String version, String mode) {
        refuse("INVALID_TOKEN", "The token is not valid");
    }

    private void refuse(String code, String message) {
        final Listener target = listener;
        if (target != null) {
            handler.post(() -> target.onError(new AnuraError.NetworkErrorInfo(code, message)));
        }
    }
}
