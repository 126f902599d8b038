// Stand-in for the Anura SDK's core (host of the native DFX engine, not served): keeps the context and makes engine factories.
package ai.dordevik.anurasdk.core;

import ai.dordevik.dfx.DFXFactory;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class Core {
    private final Context context;

    private Core(Context context) {
        this.context = context;
    }

    public static Core createAnuraCore(Context context) {
        return new Core(context);
    }

    public Context getContext() {
        return context;
    }

    public DFXFactory createDFXFactory(String study, String mode) {
        return new DFXFactory(study == null ? null : study.getBytes(StandardCharsets.UTF_8), mode);
    }

    public DFXFactory createDFXFactory(byte[] study, String mode) {
        return new DFXFactory(study, mode);
    }
}
