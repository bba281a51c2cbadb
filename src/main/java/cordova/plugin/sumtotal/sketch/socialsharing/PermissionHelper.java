package cordova.plugin.sumtotal.sketch.socialsharing;

/**
 * Runtime permissions through the plugin's Cordova interface: hasPermission(plugin, permission)
 * and requestPermissions(plugin, requestCode, permissions), whose answer reaches the plugin's
 * onRequestPermissionResult. Cordova's own helper does that work.
 */
public class PermissionHelper extends org.apache.cordova.PermissionHelper {
}
