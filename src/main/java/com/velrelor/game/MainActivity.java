/*
 * Starts the Capacitor bridge activity, registering BillingPlugin before super.onCreate so that
 * the bridge built there includes it.
 */
package com.velrelor.game;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BillingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
