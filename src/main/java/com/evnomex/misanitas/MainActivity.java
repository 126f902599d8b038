package com.evnomex.misanitas;

import android.os.Bundle;

import com.evnomex.plugins.pharmacogenetics.PharmacogeneticsPlugin;
import com.getcapacitor.BridgeActivity;

import es.welrivan.evnomex.plugin.WelrivanEvnomexPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PharmacogeneticsPlugin.class);
        registerPlugin(WelrivanEvnomexPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
