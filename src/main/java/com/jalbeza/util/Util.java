package com.jalbeza.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Static helpers used across the app. Where JalbezaUtil, HttpUtil or ZipUtils already does the
 * job, the method here hands it on.
 */
public class Util {
    /**
     * The app's BuildConfig. Its package is the code's, not the application id, so it is named here.
     */
    private static final String BUILD_CONFIG_CLASS = "com.jalbeza.bible.BuildConfig";
    private static final Pattern HTML_TAG = Pattern.compile("<(/?[a-zA-Z][a-zA-Z0-9]*)\\b[^>]*>");

    /**
     * Calls a public static method; null when the class or method is missing, on failure, or for
     * a void method.
     */
    public static Object invokeStaticMethod(String methodName, String className, Class<?>[] paramType, Object... param) {
        return JalbezaUtil.invokeStaticMethod(methodName, className, paramType, param);
    }

    public static Object invokeStaticMethod(String methodName, Class<?> clazz, Class<?>[] paramType, Object... param) {
        return JalbezaUtil.invokeStaticMethod(methodName, clazz, paramType, param);
    }

    public static boolean invokeStaticBooleanMethod(String methodName, Class<?> clazz, Class<?>[] paramType, Object... param) {
        return JalbezaUtil.invokeStaticBooleanMethod(methodName, clazz, paramType, param);
    }

    /**
     * Calls a method declared by the target's own class, whatever its access. Unlike
     * invokeStaticMethod, failures are thrown to the caller.
     */
    public static Object invokeDeclaredMethod(Object target, String methodName, Class<?>[] paramType, Object[] param) throws Exception {
        Method method = target.getClass().getDeclaredMethod(methodName, paramType);
        method.setAccessible(true);
        return method.invoke(target, param);
    }

    /**
     * A public static field of the app's BuildConfig, or null when there is no such field.
     */
    public static Object getBuildConfigValue(String fieldName) {
        return JalbezaUtil.getBuildConfigValue(BUILD_CONFIG_CLASS, fieldName);
    }

    /**
     * A boolean field of the app's BuildConfig; false when it is absent or not a boolean.
     */
    public static boolean getBoolConfigValue(String fieldName) {
        Object value = getBuildConfigValue(fieldName);
        return value instanceof Boolean && (Boolean) value;
    }

    /**
     * Shows a Snackbar from any thread; with a null view it is anchored to the activity's content.
     * Callers don't show what their flag means: here it marks the message as an error for the log.
     */
    public static void snackOnUiThread(Activity activity, View view, String message, boolean isError, int duration) {
        if (activity == null) {
            return;
        }
        if (isError) {
            Log.e("appkit", String.valueOf(message));
        }
        activity.runOnUiThread(() -> {
            View anchor = view != null ? view : getActivityRootView(activity);
            Snackbar.make(anchor, message, duration).show();
        });
    }

    public static int dip2px(Context context, float dpValue) {
        return JalbezaUtil.dip2px(context, dpValue);
    }

    /**
     * Unrounded, for callers that cast it themselves.
     */
    public static float convertDp2Px(Context context, float dp) {
        return dp * JalbezaUtil.getScreenDensity(context);
    }

    /**
     * Runs a "javascript:..." snippet in the page. Call it on the UI thread.
     */
    public static void executeJavascript(WebView webView, String javascript) {
        String script = javascript.startsWith("javascript:") ? javascript.substring("javascript:".length()) : javascript;
        webView.evaluateJavascript(script, null);
    }

    public static View getActivityRootView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * True when the text holds an opening or closing tag such as &lt;p&gt;, &lt;br/&gt; or &lt;/b&gt;.
     */
    public static boolean containsHtmlTag(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    /**
     * The activity a context stands for, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity getActivityFromContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getActivityFromView(View view) {
        return getActivityFromContext(view.getContext());
    }

    /**
     * The index of the first element equal to key, or -1.
     */
    public static int linearSearch(int[] array, int key) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the permission is already granted; otherwise asks for it and returns false.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * For a permission that exists only from minSdk on: below it, counts as granted.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode, int minSdk) {
        if (Build.VERSION.SDK_INT < minSdk) {
            return true;
        }
        return requestPermission(activity, permission, requestCode);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void sendEmail(Context context, String recipient, String subject, String message) {
        JalbezaUtil.sendEmail(context, recipient, subject, message);
    }

    /**
     * Offers the attachment (a content Uri the receiving app may read) with subject and text to
     * the apps that send mail; recipient may be null.
     */
    public static void sendEmailWithAttachments(Context context, String recipient, String subject, String message, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (recipient != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(Intent.createChooser(intent, subject));
        } catch (Throwable e) {
            Log.e("appkit", e.getMessage(), e);
        }
    }

    public static byte[] readFileFromAssets(Context context, String fileName) {
        return JalbezaUtil.readFileFromAssets(context, fileName);
    }

    /**
     * An asset as text in the given charset; null when it cannot be read.
     */
    public static String getTextFromAssetsFile(Context context, String fileName, String charsetName) {
        byte[] bytes = readFileFromAssets(context, fileName);
        return bytes == null ? null : new String(bytes, Charset.forName(charsetName));
    }

    /**
     * The app's string resource of that name, or null when there is none.
     */
    public static String getStringByIdName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static boolean isInstallFromGooglePlay(Context context) {
        return JalbezaUtil.isInstallFromGooglePlay(context);
    }

    /**
     * Opens the store page of the paid edition, whose application id is this edition's plus
     * ".paid"; the web page when no store app is there.
     */
    public static void goPaidVersion(Activity activity) {
        String paidPackage = getBuildConfigValue("APPLICATION_ID") + ".paid";
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paidPackage)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + paidPackage)));
        }
    }

    public static boolean isNetworkConnected(Context context) {
        return HttpUtil.isNetworkConnected(context);
    }

    public static boolean isMp3File(String dir, String fileName) {
        return JalbezaUtil.isMp3File(dir, fileName);
    }

    public static boolean isZipFile(String dir, String fileName) {
        return ZipUtils.isZipFile(dir, fileName);
    }

    public static int getScreenWidth(Context context) {
        return JalbezaUtil.getScreenWidth(context);
    }
}
