/*
 * Queries the package manager about installed apps and the device, and writes bytes to a NeoFile.
 * Lookups that find no package return a marker instead of throwing: -1 for the version code, null
 * for the version name or signature hashes, and false for installation checks.
 */
package io.landaria.player.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import io.landaria.player.Datas.NeoFile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public final class PackageUtils {

    public static final PackageUtils INSTANCE;

    static {
        PackageUtils instance = new PackageUtils();
        INSTANCE = instance;
    }

    private PackageUtils(){}

    public static int getVersionCode(String packageName, Context context) {
        try {
            // Flags 0 fetch only the basic PackageInfo; -1 marks a package that is not installed.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String getCpuAbi() {
        // From API 21, the first supported ABI is the preferred one; older API levels use the
        // single CPU_ABI field.
        return Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns one hex SHA digest per signature, in array order. Returns null when the context or
     * package manager is null or anything throws. digest() resets the MessageDigest, so each hash
     * covers exactly one signature.
     */
    public static List<String> getSignatureHashes(Context context, String str) {
        try {
            if (context == null || context.getPackageManager() == null) {
                return null;
            }
            PackageInfo info = context.getPackageManager().getPackageInfo(str, PackageManager.GET_SIGNATURES);
            Signature[] signatureArr = info.signatures;
            boolean hasSignatures = true;
            if (signatureArr == null) {
                hasSignatures = false;
            }
            // With Kotlin assertions enabled, null signatures throw AssertionError, an Error that
            // the catch below does not catch. With assertions disabled, the null array fails at
            // .length and the method returns null.
            if (!kotlin._Assertions.ENABLED || hasSignatures) {
                MessageDigest instance = MessageDigest.getInstance("SHA");
                ArrayList<String> arrayList = new ArrayList<>(info.signatures.length);
                for (Signature signature : info.signatures) {
                    instance.update(signature.toByteArray());
                    arrayList.add(StringUtils.INSTANCE.toHexString(instance.digest()));
                }
                return arrayList;
            }
            throw new AssertionError("Assertion failed");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lookup itself is the test: success means installed, while NameNotFoundException or a
     * null manager means false.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String str) {
        if (packageManager != null) {
            try {
                packageManager.getPackageInfo(str, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }

    /**
     * Returns false when opening, writing or closing fails. Errors from the second close in the
     * finally block are swallowed and do not change the result.
     */
    public final boolean writeBytes(byte[] data, NeoFile neoFile) {

        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(neoFile.openOutputStream(false));
            os.write(data);
            // Closing inside the try flushes the buffer, so a failed flush reaches the catch and
            // returns false.
            os.close();

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException exception) {
                }
            }
        }
    }

    public static boolean isInstalled(Context context, String packageName) {

        return isPackageInstalled(context.getPackageManager(), packageName);
    }
}
