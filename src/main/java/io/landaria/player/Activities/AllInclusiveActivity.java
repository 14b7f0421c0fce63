/*
 * A final activity that adds nothing of its own to what BaseActivity provides.
 */
package io.landaria.player.Activities;

public final class AllInclusiveActivity extends BaseActivity {
}
