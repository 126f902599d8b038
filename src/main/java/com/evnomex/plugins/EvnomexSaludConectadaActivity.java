package com.evnomex.plugins;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova host of the EvnomexSaludConectada sub-app, opened by EvnomexSaludConectadaPlugin: the Cordova framework serves its page from
 * assets/www, and its web view gets the plug-ins of res/xml/config.xml.
 */
public class EvnomexSaludConectadaActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl("https://localhost/evnomexsaludconectada/index.html");
    }
}
