/*
 * Entry activity that registers the app's two plugins before super.onCreate builds the Capacitor
 * bridge, which needs them registered first.
 */
package tr.com.melsanor.genoa;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        registerPlugin(MobileSetupPlugin.class);
        registerPlugin(GenoaPrintPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
