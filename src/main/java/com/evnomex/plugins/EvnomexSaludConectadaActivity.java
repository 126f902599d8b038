package com.evnomex.plugins;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** Cordova host of the EvnomexSaludConectada sub-app, opened by EvnomexSaludConectadaPlugin; its plug-ins come from res/xml/config.xml. */
public class EvnomexSaludConectadaActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl("file:///android_asset/evnomexsaludconectada/index.html");
    }
}
