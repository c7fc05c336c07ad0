/*
 * Checks that launching MainActivity under Robolectric builds a Capacitor bridge with both the
 * GenoaPrint and MobileSetup plugins registered. It also checks that the start page, as served by
 * the bridge's WebView client through ShadowWebViewEngine.page, contains the GENOA heading.
 */
package tr.com.melsanor.genoa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import tr.com.melsanor.genoa.host.ShadowWebViewEngine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void buildsTheBridgeWithItsPluginsAndLoadsTheStartPage() throws Exception {
        final Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        assertNotNull(bridge.getPlugin("GenoaPrint"));
        assertNotNull(bridge.getPlugin("MobileSetup"));
        final ShadowWebViewEngine engine = Shadow.extract(bridge.getWebView());
        assertTrue(new String(engine.page(), UTF_8).contains("<h1>GENOA</h1>"));
    }
}
