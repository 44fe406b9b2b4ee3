/*
 * Subclasses FileProvider unchanged, giving the app its own provider class name.
 */
package socrates.quotes.dubapps;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
