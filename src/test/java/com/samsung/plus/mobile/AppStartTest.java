/*
 * Starts the app through CordovaApp and checks that the WebView points at the bundled start page.
 * It also checks that each plugin entry parsed from config.xml loads under its service name with
 * the declared class, and that a first ContentPlayer call through the bridge queues no result.
 */
package com.samsung.plus.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndEveryConfiguredPluginLoads() throws Exception {
        CordovaApp app = new CordovaApp();
        assertEquals("file:///android_asset/www/index.html", app.appView.getUrl());

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app.activity);
        // The plugin count is fixed here, so adding or removing a plugin in config.xml must change
        // this number too.
        assertEquals(6, parser.getPluginEntries().size());
        for (PluginEntry entry : parser.getPluginEntries()) {
            CordovaPlugin plugin = app.appView.getPluginManager().getPlugin(entry.service);
            assertNotNull(entry.service, plugin);
            // Compares full class names, so a plugin mapped to a different or subclassed class
            // fails here.
            assertEquals(entry.pluginClass, plugin.getClass().getName());
        }
        // The front end's first call of a plugin goes through the bridge without error.
        app.exec("ContentPlayer", "loadLocalizedStrings", "cb1", "[\"{}\"]");
        // messages() runs the main looper before reading, so callbacks posted there are counted;
        // the text itself is the failure message.
        assertTrue(app.messages(), app.messages().isEmpty());
    }
}
