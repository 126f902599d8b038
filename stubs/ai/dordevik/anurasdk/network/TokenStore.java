// Stand-in for the Anura SDK's token store interface (vendor SDK, not served).
package ai.dordevik.anurasdk.network;

public interface TokenStore {

    enum TokenType { DEVICE, USER }

    /** Lifetimes in seconds of a token and of its refresh token. */
    class TokenExpirySetting {
        private final int tokenExpiresIn;
        private final int refreshTokenExpiresIn;

        public TokenExpirySetting() {
            this(0, 0);
        }

        public TokenExpirySetting(int tokenExpiresIn, int refreshTokenExpiresIn) {
            this.tokenExpiresIn = tokenExpiresIn;
            this.refreshTokenExpiresIn = refreshTokenExpiresIn;
        }
    }

    TokenExpirySetting getTokenExpirySettings();

    void setTokenExpirySettings(TokenExpirySetting tokenExpirySetting);

    TokenType getTokenUsed();

    void setTokenUsed(TokenType type);

    void clearTokens(TokenType type);

    void extractTokensAndSave(String loginResponse, TokenType tokenType);

    String getDeviceName();

    String getLicense();

    String getRefreshToken();

    String getToken();

    String getVersionName();
}
