package com.evnomex.plugins;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** Cordova host of the ChequeoDigital sub-app, opened by ChequeoDigitalPlugin; its plug-ins come from res/xml/config.xml. */
public class ChequeoDigitalActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl("file:///android_asset/chequeodigital/index.html");
    }
}
