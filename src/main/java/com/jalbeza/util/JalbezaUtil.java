/*
 * Static Android helpers for screen metrics and dp/pixel conversion, file and asset reading, email
 * and share intents, package queries, reflection calls and diagnostic text. The methods work
 * independently, except in the reflection group. There the class-name overload of
 * invokeStaticMethod resolves the class and delegates to the Class overload, and
 * invokeStaticBooleanMethod builds on that overload too. Many helpers catch failures, log them and
 * return null, false or "N/A" instead of throwing.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class JalbezaUtil {

    public static int getScreenWidth(Context context){
        return context.getResources().getDisplayMetrics().widthPixels;
    }
    public static float getScreenWidthDp(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width in density-independent pixels: 1080 px at density 2.75 gives about 392.7.
        return displayMetrics.widthPixels/displayMetrics.density;
    }
    public static int getScreenHeight(Context context){
        return context.getResources().getDisplayMetrics().heightPixels;
    }
    public static float getScreenDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }
    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at density
     * 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
     */
    public static int dip2px(Context context , float dpValue){
        return (int)(dpValue * getScreenDensity(context) + 0.5);
    }

    /**
     * Judges by content, not by extension. The file must exist and be larger than 1024 bytes. Its
     * first byte must be 0xFF (read as -1 in a signed byte) or 0, or its first three bytes must be
     * the ID3 tag marker. Read errors are logged and give false.
     */
    public static boolean isMp3File(String dir ,String fileName){
    	boolean mp3 = false;
    	File file = new File(dir, fileName);
    	try {
			if(file.exists() && file.length() > 1024){
				 FileInputStream fs = new FileInputStream(file) ;
				 byte[] header = new byte[3];
				 // A read that returns fewer than three bytes leaves the result false.
				 if(fs.read(header) == 3 ){
                    if(header[0] == -1 || header[0] == 0 || (header[0] == 'I' && header[1] == 'D' && header[2] == '3'))mp3 = true ;
				 }
				fs.close();
			 }
		} catch (Throwable e) {
			Log.e("appkit", dir+"/"+fileName, e);
		}
    	return mp3;
    }

    /**
     * Builds a mailto URI with each part percent-encoded by Uri.encode. The body is added only
     * when a subject is also given, because it follows the subject's "?" separator. If no app can
     * handle the intent, the error is logged instead of thrown.
     */
    public static void sendEmail(Context context, String recipient, String subject, String message){
          StringBuilder mailto = new StringBuilder("mailto:"+Uri.encode(recipient));
          if(subject != null){
              mailto.append("?subject=");
              mailto.append(Uri.encode(subject));
              if(message != null){
                  mailto.append("&body=");
                  mailto.append(Uri.encode(message));
              }
          }
          String mailUrl = mailto.toString();
          try {
              Intent intent =  new Intent(Intent.ACTION_SENDTO, Uri.parse(mailUrl));
              context.startActivity(intent);
          } catch (Throwable e) {
            Log.e(mailUrl, e.getMessage(), e);
          }
    }

    /**
     * True when the installed application's flags include FLAG_DEBUGGABLE; a blank package name or
     * a failed lookup gives false.
     */
    public static boolean isAppDebug(Context context) {
        String packageName = context.getPackageName();
        if (packageName == null || packageName.trim().isEmpty()) {
            return false;
        }
        int flags= 0;
        try {
            flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
            return false;
        }
        return (flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
    }

    /**
     * Copies the whole asset into memory in 1 KB chunks until read signals end of stream. The
     * stream is closed by try-with-resources, and any error gives null.
     */
    public static byte[] readFileFromAssets(Context context, String fileName) {
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            byte[] buffer = new byte[1024];
            int len;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while((len = inputStream.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (Throwable e) {
            Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads a public static field by reflection; passing null as the receiver works only for
     * static fields. Any failure, such as an unknown class or field, gives null without logging.
     */
    public static Object getBuildConfigValue(String className, String fieldName) {
        try{
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Builds the object through the class's no-argument constructor; failures are logged and give
     * null.
     */
    public static Object createNewObject(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            return clazz.newInstance();
        } catch (Throwable e) {
          Log.e("appkit", e.getMessage(), e);
            return null;
        }
    }

    /**
     * paramType selects the declared constructor, and param must hold matching arguments in the
     * same order; failures are logged and give null.
     */
    public static Object createObjectWithParam(String className, Class<?>[] paramType, Object[] param) {
        try{
            Class<?> clazz = Class.forName(className);
            return clazz.getDeclaredConstructor(paramType).newInstance(param);
        } catch (Throwable e) {
          Log.e("appkit", e.getMessage(), e);
            return null;
        }
    }

    public static Object invokeStaticMethod(String methodName, String className, Class<?>[] paramType, Object[] param) {
        try{
            Class<?> clazz = Class.forName(className);
            return invokeStaticMethod(methodName, clazz, paramType, param);
        } catch (Throwable e) {
          Log.e("appkit", e.getMessage(), e);
            return null;
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones. A missing method gives null
     * without logging, and an exception from the call is logged and also gives null. So a null
     * result looks the same as a void or null return.
     */
    public static Object invokeStaticMethod(String methodName, Class<?> clazz, Class<?>[] paramType, Object[] param) {
        Method method = null;
        try{
            method = clazz.getMethod(methodName, paramType);
        } catch (NoSuchMethodException e) {}
        if (method != null) {
            try {
                return method.invoke(null, param);
            } catch (Throwable e) {
                Log.e("appkit", e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * A null result, whether from a failure or a missing method, becomes false; any other result
     * is cast to Boolean.
     */
    public static boolean invokeStaticBooleanMethod(String methodName, Class<?> clazz, Class<?>[] paramType, Object[] param) {
        Object result = invokeStaticMethod(methodName, clazz, paramType, param);
        if (result != null) {
            return (Boolean) result;
        }
        return false;
    }

    /**
     * Compares the installer package recorded by the PackageManager with a fixed store package
     * name; an unknown or unrecorded installer gives false.
     */
    public static boolean isInstallFromGooglePlay(Context context) {
        try {
            return "com.android.vending".equals(context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName()));
        } catch (Throwable e) {
            Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
            return false;
        }
    }

    /**
     * The title, if not empty, is printed first. Then each throwable along the getCause chain is
     * printed in turn, from outermost to innermost.
     */
    public static String getStackTrace(String title, Throwable throwable) {
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        if (title != null && !TextUtils.isEmpty(title)) {
            printWriter.println(title);
        }
        Throwable cause = throwable;
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = writer.toString();
        printWriter.close();
        return result;
    }

    /**
     * Builds diagnostic text with screen size and dpi, locale, Build properties and app version,
     * each group starting on a new line.
     */
    public static String getPhoneInfo(Context context) {
        return "\nSCREEN_WIDTH=" + context.getResources().getDisplayMetrics().widthPixels
                + " SCREEN_HEIGHT=" + context.getResources().getDisplayMetrics().heightPixels
                + " DPI=" + context.getResources().getDisplayMetrics().densityDpi
                + "\nCOUNTRY=" + Locale.getDefault().getCountry()
                + " LANGUAGE=" + Locale.getDefault().getLanguage()
                + "\nMANUFACTURER=" + Build.MANUFACTURER
                + "\nPRODUCT=" + Build.PRODUCT
                + "\nBRAND=" + Build.BRAND
                + "\nMODEL=" + Build.MODEL
                + "\nBOARD=" + Build.BOARD
                + "\nDEVICE=" + Build.DEVICE
                + "\nHARDWARE=" + Build.HARDWARE
                + "\nDEVICEID=" + Build.ID
                + "\nUSER=" + Build.USER
                + "\nSDK_INT=" + Build.VERSION.SDK_INT
                + "\nANDROID_VERSION=" + Build.VERSION.RELEASE
                + "\nAPP_VERSION_NAME=" + getAppVersion(context)
                ;
    }

    /**
     * Returns the installed package's versionName, or "N/A" when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo
                    (context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "N/A";
        }
    }

    /**
     * Sends the link in both HTML and plain-text form through a chooser that shows title.
     */
    public static void shareHtmlLink(Context context, String title, String htmlLink, String textLink) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlLink);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textLink);
        context.startActivity(Intent.createChooser(sendIntent, title));
    }

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The int cast truncates toward zero: 100 px at density 3 gives 33.
     */
    public static int convertPixelsToDp(int pixels, Context context) {
        return (int) (pixels / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only a dialog that is showing is dismissed. If it belongs to an Activity, that Activity must
     * be neither finishing nor destroyed, because dismissing a dialog whose window is gone can
     * throw.
     */
    public static void safeDismiss(Dialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                Context context = dialog.getContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
            }
        }
    }
}
