// Stand-in for the DFX engine factory (Anura SDK, native engine not served): holds the study it was made from.
package ai.dordevik.dfx;

public class DFXFactory {
    private final byte[] study;
    private final String mode;

    public DFXFactory(byte[] study, String mode) {
        this.study = study;
        this.mode = mode;
    }
}
