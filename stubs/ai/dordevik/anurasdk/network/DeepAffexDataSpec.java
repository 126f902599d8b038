// Stand-in for the Anura SDK's server addresses (vendor SDK, not served).
package ai.dordevik.anurasdk.network;

public class DeepAffexDataSpec {
    public static String REST_SERVER = "";
    public static String WS_SERVER = "";
}
