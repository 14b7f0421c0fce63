/*
 * Builds intents for store pages, web links, image picking and speech input. openStorePageFor
 * derives the Play Store web address and calls openStorePage, which tries the market intent first
 * and falls back to openUrl with that address. Referrer parameters come from an explicit map via
 * ActivityUtils.appendQuery, or from CommonReceiver.appendReferrer when only withUtm is set.
 */
package io.landaria.player.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import io.landaria.player.Services.CommonReceiver;

import java.util.List;
import java.util.Map;

public final class IntentUtils {

    public static final IntentUtils INSTANCE;

    static {
        IntentUtils instance = new IntentUtils();
        INSTANCE = instance;
    }

    private IntentUtils(){}

    /**
     * An explicit map takes precedence over withUtm; with neither, the bare market URL is used.
     */
    private static Intent createMarketIntent(String packageName, boolean withUtm, Map<String, String> utmMap) {

        String url = "market://details?id=" + packageName;

        if (utmMap != null) {
            url = ActivityUtils.appendQuery(url, utmMap);
        } else if (withUtm) {
            url = CommonReceiver.Companion.appendReferrer(url);
        }

        return new Intent("android.intent.action.VIEW", Uri.parse(url));
    }

    // Without a query map
    public static void openUrl(Activity activity, String str, boolean withUtm) {
        openUrl(activity, str, withUtm, null);
    }

    /**
     * Passes no query map, so withUtm alone decides whether referrer parameters are added.
     */
    public static void openStorePageFor(Activity activity, String str, boolean withUtm) {
        openStorePageFor(activity, str, withUtm, null);
    }

    private static String buildPlayStoreUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static Intent createImagePickIntent() {

        Intent intent;

        if (Build.VERSION.SDK_INT == 19) {
            intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
        }

        return intent;
    }

    public static Intent createWebIntent(String url) {

        String link = !TextUtils.isEmpty(url) && !kotlin.text.StringsKt.contains((CharSequence) url, (CharSequence) "://", false) ? "http://" + url : url;

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(link));
        return intent;
    }

    public static void openStorePage(Activity activity, String packageName, String fallbackUrl, boolean withUtm, Map<String, String> utmMap) {

        Intent marketIntent = createMarketIntent(packageName, withUtm, utmMap);

        try {
            activity.startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            // If no market app can open the page, the fallback keeps withUtm but does not receive
            // utmMap.
            openUrl(activity, fallbackUrl, withUtm, null);
        }
    }

    public static void openUrl(Activity activity, String url, boolean withUtm, Map<String, String> utmMap) {

        String link;

        if (utmMap != null) {
            link = ActivityUtils.appendQuery(url, utmMap);
        } else if (withUtm) {
            link = CommonReceiver.Companion.appendReferrer(url);
        } else {
            link = url;
        }

        // startActivitySafely turns a missing browser into a toast instead of an exception.
        ActivityUtils.startActivitySafely(activity, createWebIntent(link));
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {

        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            return false;
        }

        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can launch.
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return infoList.size() > 0;
    }

    public static Intent createSpeechRecognitionIntent(String prompt) {

        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");

        // Requests the free-form language model and passes prompt as the text that the recognizer
        // shows.
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("android.speech.extra.PROMPT", prompt);

        return intent;
    }

    public static void openStorePageFor(Activity activity, String packageName, boolean addUtmParams, Map<String, String> extraQuery) {

        openStorePage(
                activity,
                packageName,
                buildPlayStoreUrl(packageName),
                addUtmParams,
                extraQuery);
    }
}
