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
     * An explicit utmMap wins over withUtm, so the two are never both appended.
     */
    private final Intent createMarketIntent(String packageName, boolean withUtm, Map<String, String> utmMap) {

        String url = "market://details?id=" + packageName;

        if (utmMap != null) {
            url = ActivityUtils.appendQuery(url, utmMap);
        } else if (withUtm) {
            url = CommonReceiver.Companion.appendUtmParams(url);
        }

        return new Intent("android.intent.action.VIEW", Uri.parse(url));
    }

    public static /* synthetic */ void openUrl(IntentUtils instance, Activity activity, String str, boolean withUtm, Map map, int mask, Object obj) {
        // Bit 8 of mask defaults the query map to null.
        if ((mask & 8) != 0) {
            map = null;
        }
        instance.openUrl(activity, str, withUtm, map);
    }

    public static /* synthetic */ void openStorePageFor(IntentUtils instance, Activity activity, String str, boolean withUtm, Map map, int mask, Object obj) {
        // Bit 8 of mask defaults the query map to null.
        if ((mask & 8) != 0) {
            map = null;
        }
        instance.openStorePageFor(activity, str, withUtm, map);
    }

    private final String buildPlayStoreUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public final Intent createImagePickIntent() {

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

    public final void openStorePage(Activity activity, String packageName, String fallbackUrl, boolean withUtm, Map<String, String> utmMap) {

        Intent marketIntent = createMarketIntent(packageName, withUtm, utmMap);

        try {
            activity.startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            // The fallback passes null for utmMap, so only withUtm can still add parameters to the
            // web URL.
            openUrl(this, activity, fallbackUrl, withUtm, null, 8, null);
        }
    }

    public final void openUrl(Activity activity, String url, boolean withUtm, Map<String, String> utmMap) {

        String link;

        // Same precedence as createMarketIntent: utmMap first, then withUtm.
        if (utmMap != null) {
            link = ActivityUtils.appendQuery(url, utmMap);
        } else if (withUtm) {
            link = CommonReceiver.Companion.appendUtmParams(url);
        } else {
            link = url;
        }

        ActivityUtils.startActivitySafely(activity, createWebIntent(link));
    }

    public final boolean isIntentResolvable(Context context, Intent intent) {

        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            return false;
        }

        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return infoList.size() > 0;
    }

    public final Intent createSpeechRecognitionIntent(String prompt) {

        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");

        // "free_form" is the value of RecognizerIntent.LANGUAGE_MODEL_FREE_FORM.
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        intent.putExtra("android.speech.extra.PROMPT", prompt);

        return intent;
    }

    public final void openStorePageFor(Activity activity, String packageName, boolean addUtmParams, Map<String, String> extraQuery) {

        // The web fallback is the Play Store page for the same package.
        openStorePage(
                activity,
                packageName,
                buildPlayStoreUrl(packageName),
                addUtmParams,
                extraQuery);
    }
}
