package com.evnomex.misanitas;

import android.os.Bundle;

import com.evnomex.plugins.SaludConectadaPlugin;
import com.daldario.chat.DaldarioChatCapacitorPlugin;
import com.evnomex.plugins.EvnomexVideoCallPlugin;
import com.evnomex.plugins.pharmacogenetics.PharmacogeneticsPlugin;
import com.evnomex.saludconectadaanura.AnuraPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PharmacogeneticsPlugin.class);
        registerPlugin(SaludConectadaPlugin.class);
        registerPlugin(DaldarioChatCapacitorPlugin.class);
        registerPlugin(EvnomexVideoCallPlugin.class);
        registerPlugin(AnuraPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
