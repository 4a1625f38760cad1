/*
 * Drives the account-creation screen: it checks the form locally, then posts the email, a derived
 * nickname, both hashed passwords and the captcha to /user/signup. On code 200 it stores the new
 * profile through SigninActivity.saveUserInfo and closes. Captcha images come from
 * SigninActivity.requestCaptcha, loaded on creation, when the button is pressed and again after a
 * rejected attempt. Because the profile lands in the shared "user" preferences, a sign-in screen
 * that opened this one closes itself when it comes back to the front.
 */
package com.jalbeza.user;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onegravity.rteditor.utils.validator.EmailValidator;

import java.lang.ref.WeakReference;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SignupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.signup);
        Button signupButton= findViewById(R.id.btn_signup);
        signupButton.setOnClickListener((v)->signup());
        Button getCaptchaBut = findViewById(R.id.btn_get_captcha);
        ImageView captchaView = findViewById(R.id.iv_captcha);
        captchaView.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.white,null));
        // Pressing the button refetches the captcha with an error consumer that shows args[0] as a
        // toast.
        getCaptchaBut.setOnClickListener((v)->{
            WeakReference<Activity> weakReference = new WeakReference<>(this);
            VarConsumer errorConsumer = (args)->{
                String error= (String)args[0];
                weakReference.get().runOnUiThread(()->
                        Toast.makeText(weakReference.get(), error, Toast.LENGTH_SHORT).show());
            };
            SigninActivity.requestCaptcha(this,captchaView,errorConsumer);
        });
        // Loads the first captcha without an error consumer, so this first load shows no failure
        // toast.
        SigninActivity.requestCaptcha(this,captchaView,null);
    }
    private void signup(){
        TextInputEditText captchaView = findViewById(R.id.et_captcha);
        TextInputEditText password2View = findViewById(R.id.et_password2);
        TextInputEditText passwordView = findViewById(R.id.et_password);
        TextInputEditText emailView = findViewById(R.id.et_email);
        // A null Editable is read as an empty string. All four values are trimmed, including both
        // passwords.
        String captcha = captchaView.getText()==null?"":captchaView.getText().toString().trim();
        String email = emailView.getText()==null?"":emailView.getText().toString().trim();
        String password = passwordView.getText()==null?"":passwordView.getText().toString().trim();
        String password2 = password2View.getText()==null?"":password2View.getText().toString().trim();
        TextView hintView = findViewById(R.id.tv_hint);
        // Checks run in this order: empty fields, email format, then matching passwords. The first
        // check that fails shows its hint and stops the sign-up.
        if(email.isEmpty() || password.isEmpty() || password2.isEmpty() || captcha.isEmpty() ){
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(getString(R.string.input_empty));
            return;
        }
        EmailValidator emailValidator = EmailValidator.getInstance();
        if(!emailValidator.isValid(email)){
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(getString(R.string.email_password_invalid));
            return;
        }
        // The comparison uses the trimmed strings, so "abc " and "abc" count as a match.
        if(!password.equals(password2)){
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(getString(R.string.password_not_repeat));
            return;
        }
        SharedPreferences captchaPref = getSharedPreferences("captcha",MODE_PRIVATE);
        String captchaId= captchaPref.getString("captchaId","");
        String pathStr = BibleConfig.getServerUrl(this) + "/user/signup";
        String md5Password = new String( Hex.encodeHex(DigestUtils.md5(password.getBytes()) ));
        // Both hashes are sent, and they are always equal here because the plain passwords already
        // matched.
        String md5Password2 = new String( Hex.encodeHex(DigestUtils.md5(password2.getBytes()) ));
        // default nickname is the local part of the email address
        String nickname= email.substring(0,email.indexOf("@"));
        FormBody body = new FormBody.Builder()
                .add("CaptchaId",captchaId)
                .add("Captcha",captcha)
                .add("Email",email)
                .add("Nickname",nickname)
                .add("Password",md5Password)
                .add("Source","jalbeza")
                .add("Password2",md5Password2)
                .build();
        hintView.setVisibility(View.GONE);
        // The callbacks reach the activity, hint view and captcha view only through weak
        // references.
        WeakReference<Activity> refAc= new WeakReference<>(this);
        KProgressHUD.showOnUniThread(this);
        WeakReference<TextView> refHintView=new WeakReference<>(hintView);
        ImageView captchaImageView = findViewById(R.id.iv_captcha);
        WeakReference<ImageView> refCaptchaView = new WeakReference<>(captchaImageView);
        HttpUtil.requestAsync(this,pathStr,body,
                bytes -> {
                    KProgressHUD.dismissStatic(refAc.get());
                    JSONObject jsonObject = JSONValue.optParseJSONObject(bytes);
                    // Unlike sign-in, an unparsable reply shows the server_error toast instead of
                    // failing silently.
                    if(jsonObject ==null) {
                        String msg1 = refAc.get().getResources().getString(R.string.server_error);
                        refAc.get().runOnUiThread(() -> Toast.makeText(refAc.get(), msg1, Toast.LENGTH_SHORT).show());
                        return;
                    }
                    int code = jsonObject.optInt("code");
                    if(code==200){
                        long userId = jsonObject.optLong("user_id");
                        String avatar = jsonObject.getAsString("avatar");
                        int fansCount = jsonObject.optInt("fans_count");
                        int followCount = jsonObject.optInt("follow_count");
                        int blockCount = jsonObject.optInt("block_count");
                        // Saves the nickname derived locally from the email, not one read from the
                        // reply.
                        SigninActivity.saveUserInfo(refAc.get(),userId,email,avatar,nickname,fansCount,followCount,blockCount);
                        refAc.get().runOnUiThread(( )->
                                Toast.makeText(refAc.get(), R.string.sign_up_success, Toast.LENGTH_SHORT).show());
                        // Finishing returns to the previous screen. If that is SigninActivity, its
                        // onStart then sees the saved user_id and closes as well.
                        refAc.get().finish();
                    }else{
                        // A rejected sign-up shows the server's msg in the hint view, then loads a
                        // fresh captcha for the next try.
                        refAc.get().runOnUiThread(() -> {
                            String msg = jsonObject.getAsString("msg");
                            refHintView.get().setText(msg);
                            refHintView.get().setVisibility(View.VISIBLE);
                        });
                        SigninActivity.requestCaptcha(refAc.get(), refCaptchaView.get(), null);
                    }

                },
            error->{
                    // Transport failures dismiss the HUD and show the error text as a toast.
                    KProgressHUD.dismissStatic(refAc.get());
            refAc.get().runOnUiThread(()-> Toast.makeText(refAc.get(),error,Toast.LENGTH_SHORT).show());
            }
            );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike the sign-in screen, going back here shows no toast.
        if(item.getItemId()==R.id.back){
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }

    }
}
