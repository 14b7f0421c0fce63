/*
 * Declares one hook that receives an activity result's request code, result code and data.
 */
package io.landaria.player.Helpers;

import android.content.Intent;

public interface ActivityResultCallback {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
