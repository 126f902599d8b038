package com.evnomex.plugins;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** Cordova host of the FisioDigital sub-app, opened by FisioDigitalPlugin; its plug-ins come from res/xml/config.xml. */
public class FisioDigitalActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl("file:///android_asset/fisiodigital/index.html");
    }
}
