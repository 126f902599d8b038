package com.evnomex.plugins;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** Cordova host of the Genomics sub-app, opened by GenomicsPlugin; its plug-ins come from res/xml/config.xml. */
public class GenomicsActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl("file:///android_asset/genomics/index.html");
    }
}
