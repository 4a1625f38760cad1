/*
 * Network helpers built on OkHttp that run each request asynchronously and report results through
 * consumers called on OkHttp's background thread. requestAsync is the core path: it can tag the
 * URL with the app's package and replays cookies stored in a SharedPreferences file named after
 * the request host. On HTTP 200 it replaces those stored cookies with the response's Set-Cookie
 * values, then hands the body bytes on. loadImage adds a disk cache on top of it and posts the
 * image to the UI thread. getCaptchaAsync fetches and enlarges a captcha image, while
 * postSearchKeyword and reportException send form posts whose outcome is only logged.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.util.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {

  public static String getHostFromUrl(String url) {
    try {
      return new URL(url).getHost();
    } catch (MalformedURLException e) {
      Log.e("appkit", url, e);
      return null;
    }
  }


  /**
   * Gives false for a null context, when there is no active network, or when the lookup throws;
   * otherwise it returns the active network's availability flag.
   */
  public static boolean isNetworkConnected(Context context) {
    if (context != null) {
      try {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null) {
          return networkInfo.isAvailable();
        }
      } catch (Exception e) {
        Log.e("appkit", e.getMessage(), e);
      }
    }
    return false;
  }

  public static void requestAsync(Context context, String url, RequestBody body, Consumer<byte[]> successConsumer, Consumer<String> failConsumer) {
    requestAsync(context, url, body, false, successConsumer, failConsumer);
  }

  /**
   * A non-null body makes the call a POST, otherwise it is a GET. Cookies are kept per host, as a
   * string set under "cookie" in a preferences file named after that host.
   */
  public static void requestAsync(Context context, final String url, RequestBody body, boolean appendAppParamToUrl, final Consumer<byte[]> successConsumer, final Consumer<String> failConsumer) {
    OkHttpClient okHttpClient = new OkHttpClient();
    final String finalUrl;
    // The separator depends on whether a query already exists: ".../list" becomes
    // ".../list?app=<package>" and ".../list?p=2" becomes ".../list?p=2&app=<package>".
    if (appendAppParamToUrl) {
      if (url.contains("?")) {
        finalUrl = url + "&app=" + context.getPackageName();
      } else {
        finalUrl = url + "?app=" + context.getPackageName();
      }
    } else {
      finalUrl = url;
    }
    Request.Builder requestBuilder = new Request.Builder().url(finalUrl);
    if (body != null) {
      requestBuilder = requestBuilder.post(body);
    }
    final String host = getHostFromUrl(finalUrl);
    if (host != null) {
      // Each stored cookie string is sent as its own Cookie header.
      Set<String> cookies = context.getSharedPreferences(host, Context.MODE_PRIVATE).getStringSet("cookie", null);
      if (cookies != null && (!cookies.isEmpty())) {
        for (String cookie : cookies) {
          requestBuilder.addHeader("Cookie", cookie);
        }
      }
    }
    okHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
      // The callback reaches the context only through this weak reference, so cookies are saved
      // only if it still resolves when the response arrives.
      final WeakReference<Context> wrContext = new WeakReference<Context>(context);
      @Override
      public void onFailure(Call call, IOException e) {
        Log.e("appkit", finalUrl, e);
        if (failConsumer != null) {
          failConsumer.accept(e.getLocalizedMessage());
        }
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        Context ctx = wrContext.get();
        // Cookies are stored only after a 200 response. The stored set is replaced by this
        // response's Set-Cookie values, and a response without any leaves the previous set in
        // place.
        if (response.code() == 200 && ctx != null) {
          List<String> responseCookies = response.headers("Set-Cookie");
          SharedPreferences.Editor editor = ctx.getSharedPreferences(host, Context.MODE_PRIVATE).edit();
          if (!responseCookies.isEmpty()) {
            editor.putStringSet("cookie", new HashSet<>(responseCookies));
          }
          editor.apply();
        }
        ResponseBody responseBody = response.body();
        // On success the whole body goes to the consumer on the OkHttp thread. Any other status
        // closes the response and reports a message: 413 has its own text, and other codes give
        // text such as "HTTP status:404".
        if (response.code() == 200) {
          byte[] bytes = responseBody.bytes();
          successConsumer.accept(bytes);
        } else {
          response.close();
          if (failConsumer != null) {
            if (response.code() == 413) {
              failConsumer.accept("Request content is too large");
            } else {
              failConsumer.accept("HTTP status:" + response.code());
            }
          }
        }
      }
    });
  }

  /**
   * Fetches a captcha image with a GET and reads its id from the Captcha-Id response header. The
   * caller receives the id and a bitmap twice the original size, and the id is also saved under
   * "captchaId" in the "captcha" preferences.
   */
  public static void getCaptchaAsync(Activity activity, String url, VarConsumer successConsumer, VarConsumer failConsumer) {
    OkHttpClient okHttpClient = new OkHttpClient();
    WeakReference<Activity> wrAct = new WeakReference<>(activity);
    okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        if (failConsumer != null) {
          failConsumer.accept(e.getLocalizedMessage());
        }
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
          byte[] captchaImage = response.body().bytes();
          String captchaId = response.header("Captcha-Id");
          Bitmap bitmap = BitmapFactory.decodeByteArray(captchaImage, 0, captchaImage.length);
          Matrix matrix = new Matrix();
          // A uniform scale of 2 turns a 120x40 image into 240x80; with filtering off, pixels are
          // enlarged without smoothing.
          float scale = 2;
          matrix.setScale(scale, scale);
          Bitmap scaledBitmap = Bitmap.createBitmap(bitmap,
                  0,
                  0,
                  bitmap.getWidth(),
                  bitmap.getHeight(),
                  matrix,
                  false);
          // The success consumer runs only while the activity is still reachable; otherwise the
          // decoded image is dropped and no callback is made.
          Activity activity = wrAct.get();
          if (activity != null) {
            activity.getSharedPreferences("captcha", Context.MODE_PRIVATE).edit().putString("captchaId", captchaId).apply();
            successConsumer.accept(captchaId, scaledBitmap);
          }
        } else {
          response.close();
          if (failConsumer != null) {
            failConsumer.accept("HTTP status:" + response.code());
          }
        }
      }
    });
  }

  /**
   * Shows an image cached under fileName in the app cache directory and downloads it on first use.
   * Any null argument makes the call do nothing.
   */
  public static void loadImage(Activity activity, ImageView view, String url, String fileName) {
    if (activity == null || view == null || url == null || fileName == null) {
      return;
    }
    File file = new File(activity.getCacheDir(), fileName);
    // A non-empty cached file is decoded and shown synchronously on the calling thread.
    if (file.exists() && file.length() > 0) {
      byte[] bytes = FileUtil.readDataFile(file);
      if (bytes != null) {
        view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        return;
      }
    } else {
      // The downloaded bytes are decoded, written to the cache file for later calls, and set on
      // the UI thread because requestAsync delivers results on a background thread. No fail
      // consumer is passed, so download errors are not reported here.
      HttpUtil.requestAsync(activity, url, null, (bytes) -> {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        FileUtil.writeFile(file, bytes);
        activity.runOnUiThread(() -> view.setImageBitmap(bitmap));
      }, null);
    }
  }

  /**
   * Sends the keyword and the package name as form fields k and id. The response is only logged
   * and closed, and setup errors are caught and logged so the caller never sees an exception.
   */
  public static void postSearchKeyword(Context context, String keyword) {
    try {
      OkHttpClient okHttpClient = new OkHttpClient();
      String packageName = context.getPackageName();
      FormBody body = new FormBody.Builder().add("k", keyword).add("id", packageName).build();
      Request request = new Request.Builder().url("http://www.appserver.example/keyword").post(body).build();
      okHttpClient.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          Log.e("appkit", "post search keyword error", e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          Log.i("appkit", response.code() + " " + response.body());
          response.close();
        }
      });
    } catch (Throwable e) {
      Log.e("appkit", keyword, e);
    }
  }

  /**
   * Posts msg, the package name and the printed stack trace of e as form fields msg, id and e; the
   * outcome is only logged.
   */
  public static void reportException(Context context, String msg, Throwable e) {
    try {
      OkHttpClient okHttpClient = new OkHttpClient();
      String packageName = context.getPackageName();
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      FormBody body = new FormBody.Builder().add("msg", msg).add("id", packageName).add("e", sw.toString()).build();
      Request request = new Request.Builder().url("http://www.appserver.example/bug").post(body).build();
      okHttpClient.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          Log.e("appkit", "post search keyword error", e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          Log.i("appkit", response.code() + " " + response.body());
          response.close();
        }
      });
    } catch (Exception e1) {
      Log.e("appkit", msg, e1);
    }
  }
}
