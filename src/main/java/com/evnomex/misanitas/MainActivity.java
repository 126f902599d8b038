package com.evnomex.misanitas;

import android.os.Bundle;

import com.evnomex.plugins.pharmacogenetics.PharmacogeneticsPlugin;
import com.evnomex.saludconectadaanura.AnuraPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PharmacogeneticsPlugin.class);
        registerPlugin(AnuraPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
