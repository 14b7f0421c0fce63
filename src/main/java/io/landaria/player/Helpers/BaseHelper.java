/*
 * Subclasses FileProvider with no changes, so it behaves exactly like the library provider.
 */
package io.landaria.player.Helpers;

public class BaseHelper extends androidx.core.content.FileProvider {
}
