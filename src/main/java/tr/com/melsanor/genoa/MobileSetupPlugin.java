/*
 * Registers a Capacitor plugin under the name MobileSetup that adds no methods or state of its
 * own.
 */
package tr.com.melsanor.genoa;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MobileSetup")
public class MobileSetupPlugin extends Plugin {}
