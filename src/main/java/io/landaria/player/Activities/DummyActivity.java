/*
 * An activity that finishes itself as soon as it is created, so it never shows any content.
 */
package io.landaria.player.Activities;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
