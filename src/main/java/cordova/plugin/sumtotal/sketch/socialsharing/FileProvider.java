package cordova.plugin.sumtotal.sketch.socialsharing;

/**
 * The sketch's own file provider (authority: package + ".sumtotal.sketch.socialsharing.fileprovider",
 * paths in res/xml/sketch_file_paths.xml), so it does not clash with another plugin's provider.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
