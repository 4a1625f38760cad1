/*
 * Drives the sign-in screen: it collects email, password and captcha, posts them as a form to the
 * server's /user/signin path and, when the JSON reply carries code 200, stores the returned
 * profile in the "user" preferences. Captcha images come from the static requestCaptcha, which the
 * sign-up screen also reuses, and a new one is fetched after each rejected attempt. The "user"
 * preferences act as shared state: saveUserInfo writes user_id there, and onStart closes the
 * screen whenever a positive id is already stored. Network replies arrive in callbacks that reach
 * the activity and its views through weak references and post UI changes with runOnUiThread.
 */
package com.jalbeza.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.AndroidUtils;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SigninActivity extends BaseActivity {
    /**
     * Read from the "dist_class" extra and may be null; when it equals "forum", ignoring case, a
     * successful sign-in also opens ForumActivity.
     */
    private String distClassName;
    /**
     * Read from the "requestCode" extra, with 0 if absent, and handed back to the caller as the
     * result code after a successful sign-in.
     */
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra("requestCode",0);
        distClassName = getIntent().getStringExtra("dist_class");
        setContentView(R.layout.activity_signin);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        Button loginBut = findViewById(R.id.btn_sign_in);
        loginBut.setOnClickListener(v -> clickSignIn());
        Button forgotBut = findViewById(R.id.btn_forgot_password);
        forgotBut.setOnClickListener(v -> clickForgotPassword());
        Button signupBut = findViewById(R.id.btn_sign_up);
        signupBut.setOnClickListener(v ->{
           startActivity(new Intent(this,SignupActivity.class));
        });
        Button getCaptchaBut = findViewById(R.id.btn_get_captcha);
        getCaptchaBut.setOnClickListener(v->clickGetCaptcha());
        ImageView captchaView = findViewById(R.id.iv_captcha);
        captchaView.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.white,null));
        // Loads the first captcha straight away and passes no error consumer, so this first load
        // sets up no failure toast.
        requestCaptcha(this,captchaView,null);
    }
    @Override
    protected void onStart(){
        super.onStart();
        SharedPreferences  userPref= getSharedPreferences("user",MODE_PRIVATE);
        long userId = userPref.getLong("user_id",0);
        // A stored user_id above 0 means a profile has already been saved. This check also runs
        // when the screen comes back to the front after SignupActivity saved a new account, so the
        // sign-in screen then closes itself with the success toast.
        if(userId>0){
            setResult(requestCode);
            finish();
            Toast.makeText(this,R.string.sign_in_success,Toast.LENGTH_SHORT).show();
        }
    }

    private void clickSignIn(){
       String email = ((EditText)findViewById(R.id.et_email)).getText().toString().trim();
       String password = ((EditText)findViewById(R.id.et_password)).getText().toString();
       String captcha = ((EditText)findViewById(R.id.et_captcha)).getText().toString();
       TextView hintView = findViewById(R.id.tv_hint);
       // Only the email is trimmed. If any of the three fields is empty, the input_empty hint is
       // shown and nothing is sent.
       if(email.isEmpty() || password.isEmpty() || captcha.isEmpty()){
          hintView.setVisibility(View.VISIBLE);
          hintView.setText(getString(R.string.input_empty));
          return;
       }
       SharedPreferences captchaPref = getSharedPreferences("captcha",MODE_PRIVATE);
       // The typed captcha is sent together with the id stored under "captchaId" in the "captcha"
       // preferences, or an empty string if none is stored.
       String captchaId= captchaPref.getString("captchaId","");
       String pathStr = BibleConfig.getServerUrl(this) + "/user/signin";
       // The server receives only the lowercase hex MD5 of the password bytes in the platform
       // default charset. The 16-byte digest becomes 32 hex characters.
       String md5Password = new String( Hex.encodeHex(DigestUtils.md5(password.getBytes()) ));
       FormBody body = new FormBody.Builder()
                                    .add("CaptchaId",captchaId)
                                    .add("Captcha",captcha)
                                    .add("Email",email)
                                    .add("Password",md5Password)
                                    .build();
       // Hides any hint left from an earlier attempt before the request goes out.
       hintView.setVisibility(View.GONE);
       // The callbacks hold the activity and its views only weakly, so a pending request does not
       // keep a closed screen in memory.
       WeakReference<SigninActivity> refAc= new WeakReference<>(this);
       WeakReference<TextView> refHintView=new WeakReference<>(hintView);
       ImageView captchaView = findViewById(R.id.iv_captcha);
       WeakReference<ImageView> refCaptchaView = new WeakReference<>(captchaView);
       // Receives the raw reply bytes. If the body is not a JSON object, the callback only
       // dismisses the progress HUD and returns.
       Consumer<byte[]> onSuccess= bytes -> {
          KProgressHUD.dismissStatic(refAc.get());
          JSONObject jsonObject= JSONValue.optParseJSONObject(bytes);
          if(jsonObject==null){ return;}
          int code = jsonObject.optInt("code");
          if(code==200){
              long userId = jsonObject.optLong("user_id");
              String avatar = jsonObject.getAsString("avatar");
              String nickname = jsonObject.getAsString("nickname");
              int fansCount = jsonObject.optInt("fans_count");
              int followCount = jsonObject.optInt("follow_count");
              int blockCount = jsonObject.optInt("block_count");
              // Stores the profile in the "user" preferences before finishing, which is where
              // onStart and later screens look for the user id.
              saveUserInfo(refAc.get(),userId,email,avatar,nickname,fansCount,followCount,blockCount);
              refAc.get().setResult(requestCode);
              finish();
              // Forwards tab_index from the intent that opened this screen, defaulting to 0.
              if( distClassName!=null && distClassName.equalsIgnoreCase("forum")){
                 refAc.get().startActivity(new Intent( refAc.get(), ForumActivity.class).putExtra("tab_index", getIntent().getIntExtra("tab_index", 0)));
              }
          }else{
              // Any code other than 200 first replaces the captcha image, then shows the server's
              // msg in the hint view on the UI thread.
              SigninActivity.requestCaptcha(refAc.get(),refCaptchaView.get(),null);
              String msg = jsonObject.getAsString("msg");
              refAc.get().runOnUiThread(() ->{
                  refHintView.get().setText(msg);
                  refHintView.get().setVisibility(View.VISIBLE);
              });
          }
       };
       // Transport failures dismiss the HUD and show the error text as a toast.
       Consumer<String> errorConsumer= errorMsg -> {
           KProgressHUD.dismissStatic(refAc.get());
           refAc.get().runOnUiThread(()->
                   Toast.makeText(refAc.get(),errorMsg,Toast.LENGTH_SHORT).show());
       };
       // Both callbacks dismiss this HUD before doing anything else.
       KProgressHUD.showOnUniThread(this);
       HttpUtil.requestAsync(this,pathStr,body,
                                  onSuccess,errorConsumer);
    }

    /**
     * Writes every profile field into the "user" preferences with one asynchronous apply,
     * overwriting earlier values. Both sign-in and sign-up call it, and a positive user_id written
     * here is what onStart checks.
     */
    public static void saveUserInfo(Context context,long userId,String email,String avatar,String nickname,int fansCount,int followCount,int blockCount){
        SharedPreferences userPref = context.getSharedPreferences("user",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= userPref.edit();
        editor.putLong("user_id",userId);
        editor.putString("email",email);
        editor.putString("avatar",avatar);
        editor.putString("nickname",nickname);
        editor.putInt("fans_count",fansCount);
        editor.putInt("follow_count",followCount);
        editor.putInt("block_count",blockCount);
        editor.apply();
    }
    private void clickForgotPassword(){
       // This single-line field is the only content of the dialog. Its text is read only when OK
       // is pressed.
       EditText emailView  = new EditText(this);
       emailView.setSingleLine();
       emailView.setHint(getString(R.string.enter_email));
       emailView.requestFocus();
       emailView.setFocusable(true);
       // Pressing OK sends the trimmed email. Cancel has no listener, so it just closes the
       // dialog.
       AndroidUtils.showDialog(this,android.R.string.ok,android.R.string.cancel,
               R.string.forgot_password,0,emailView,
               false,true,
               ((dialog, which) ->  requestForgotPassword(this,emailView.getText().toString().trim())),null);
    }

    /**
     * Posts the address under the form field "Name" to /user/forgot_password. Code 200 opens an
     * information dialog with send_password_email_success, any other code shows the server's msg
     * as a toast, and an unparsable reply only dismisses the HUD.
     */
    private void requestForgotPassword(Activity activity,String email){
        String path = BibleConfig.getServerUrl(activity) + "/user/forgot_password" ;
        FormBody body = new FormBody.Builder().add("Name",email).build();
        KProgressHUD.showOnUniThread(activity);
        WeakReference<Activity> weakReference = new WeakReference<>(this);
        HttpUtil.requestAsync(activity,path,body,
                bytes -> {
                    KProgressHUD.dismissStatic(weakReference.get());
                    JSONObject jsonObject = JSONValue.optParseJSONObject(bytes);
                    if(jsonObject==null){return;}
                    int code = jsonObject.optInt("code");
                    weakReference.get().runOnUiThread(() -> {
                        if(code==200){
                            AndroidUtils.showDialog(weakReference.get(), android.R.string.ok, -1, R.string.forgot_password, R.string.send_password_email_success,
                                    null, true, true, null, null);
                        }else{
                            String msg = jsonObject.getAsString("msg");
                            Toast.makeText(weakReference.get(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                },
                error->{
                    KProgressHUD.dismissStatic(weakReference.get());
                    weakReference.get().runOnUiThread(()-> Toast.makeText(weakReference.get(),error,Toast.LENGTH_SHORT).show());
                }

        );
    }

    /**
     * Refetches the captcha on demand. The error consumer shows args[0] as a toast message, and
     * the try/catch logs the exception instead of throwing, for example when that argument is not
     * a String.
     */
    private void clickGetCaptcha(){
        WeakReference<Activity> weakReference = new WeakReference<>(this);
        VarConsumer errorConsumer = (args ->{
            try{
                String error = (String) args[0];
                weakReference.get().runOnUiThread(()-> Toast.makeText(weakReference.get(),error, Toast.LENGTH_SHORT).show());
            }catch (Exception e){
                Log.e(this.getClass().getName(),"clickGetCaptcha",e);
            }
        });
        requestCaptcha(this,findViewById(R.id.iv_captcha),errorConsumer);
    }

    /**
     * Fetches a captcha image from the server's /captcha/ path. The success consumer takes the
     * Bitmap from args[1] and sets it on the view on the UI thread; a null bitmap leaves the old
     * image in place. It is static so that SignupActivity can reuse it with its own activity and
     * view.
     */
    public static void requestCaptcha(Activity activity, ImageView captchaView, VarConsumer errorConsumer){
        WeakReference<ImageView> weakReferenceCaptchaView = new WeakReference<>(captchaView);
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        VarConsumer successConsumer = (args)->{
            Bitmap bitmap= (Bitmap) args[1];
            if(bitmap!=null){
               Runnable action= ()-> weakReferenceCaptchaView.get().setImageBitmap(bitmap);
               weakReference.get().runOnUiThread(action);
            }
        };
        String pathStr = BibleConfig.getServerUrl(activity) + "/captcha/";
        HttpUtil.getCaptchaAsync(activity,pathStr,successConsumer,errorConsumer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the back item finishes without setting a result and tells the user they
        // are not signed in.
        if(item.getItemId()==R.id.back){
            finish();
            Toast.makeText(this,R.string.not_sign_in,Toast.LENGTH_SHORT).show();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }
}
