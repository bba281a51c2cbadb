package com.samsung.plus.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): starts App and MainActivity under Robolectric with the real Cordova.
 * With -Dstart='Service action [json args]' it hands the call to the plugin as the JavaScript
 * bridge does and prints each result and each started activity; without it, the plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CordovaApp app = new CordovaApp();
        String start = System.getProperty("start", "").trim();
        if (start.isEmpty()) {
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(app.activity);
            for (PluginEntry entry : parser.getPluginEntries()) {
                System.out.println("plugin " + entry.service + " -> " + entry.pluginClass);
            }
            return;
        }
        String[] call = start.split("\\s+", 3);
        System.out.println("exec " + call[0] + "." + call[1] + " -> " + app.exec(call[0], call[1], "cb1", call.length > 2 ? call[2] : "[]"));
        for (int i = 0; i < 20; i++) {
            String messages = app.messages();
            if (!messages.isEmpty()) {
                System.out.println("result " + messages);
            }
            Intent started;
            while ((started = shadowOf(app.activity).getNextStartedActivity()) != null) {
                System.out.println("started " + started + " extras " + started.getExtras());
            }
            Thread.sleep(100);
        }
    }
}
