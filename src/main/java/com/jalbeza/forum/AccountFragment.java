/*
 * Shows the signed-in user's account page inside the forum activity. It displays the nickname,
 * email, avatar and follow, fans and block counts stored in the "user" SharedPreferences, and
 * offers a menu of profile actions. Each edit dialog's OK button posts a form through postRequest,
 * which, on a 200 code, updates both the visible text and the stored preference; refresh pulls the
 * whole profile from the server, saves it and redraws through resetUserInfo. Avatar changes go
 * through the activity's camera helper to uploadAvatar, which scales, JPEG-encodes and uploads the
 * image, then reloads it with a timestamp query. Each network call shows a progress HUD before
 * requestAsync, and both of its callbacks dismiss the HUD first, reaching the activity through
 * weak references.
 */
package com.jalbeza.forum;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.AndroidUtils;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.PhotoUtil;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 我的账户
 */
public class AccountFragment extends Fragment {

    /**
     * View references are looked up again on each resetUserInfo call, so these fields only hold
     * the most recent lookup.
     */
    private TextView mEmailTextView;
    private TextView mNicknameTextView;
    private ImageView mAvatarImageView;
    /**
     * Host activity, set by the one-argument constructor or by onAttach. Most methods dereference
     * it without a null check, so they rely on it being set; onViewCreated skips all wiring when
     * it is null.
     */
    private ForumActivity forumActivity;

    /**
     * Hands the host in directly, so the fragment works even before onAttach runs.
     */
    public AccountFragment(ForumActivity forumActivity) {
        this.forumActivity = forumActivity;
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment; in
     * that case forumActivity is filled in by onAttach.
     */
    public AccountFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is resolved to an Activity and kept only if it is a ForumActivity; any other
        // host leaves forumActivity as the constructor set it.
        Activity activity = Util.getActivityFromContext(context);
        if(activity instanceof ForumActivity) {
            this.forumActivity = ((ForumActivity) activity);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a host activity no listeners are set and no user info is shown; the inflated
        // layout keeps its defaults.
        if(forumActivity == null) {
            return;
        }

        mAvatarImageView = view.findViewById(R.id.iv_avatar);

        mAvatarImageView.setOnClickListener(v -> showSelectImageOptionSheet(forumActivity, mAvatarImageView));

        NavigationView navigationView = view.findViewById(R.id.account_navigation_view);
        navigationView.setNavigationItemSelectedListener(item -> {
            SharedPreferences sharedPreferences =
                    forumActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
            // A missing or non-positive user_id counts as signed out, so every menu item first
            // redirects to sign-in instead of running its action.
            long userId = sharedPreferences.getLong("user_id", 0);
            if (userId <= 0) {
                Intent intent = new Intent(forumActivity, SigninActivity.class);
                forumActivity.startActivity(intent);
                // Returning false keeps the tapped item from being shown as the selected one, both
                // here and at the end of the listener.
                return false;
            }

            if (item.getItemId() == R.id.item_my_follow) {//我的关注
                Intent intent = new Intent(forumActivity, MyFollowBlockActivity.class);
                // The flag tells MyFollowBlockActivity which list to open: 10 for the follow item,
                // 11 for fans, 12 for blocked.
                intent.putExtra("flag", 10);
                startActivity(intent);
            } else if(item.getItemId() == R.id.item_my_fans) {//我的粉丝
                Intent intent = new Intent(forumActivity, MyFollowBlockActivity.class);
                intent.putExtra("flag", 11);
                startActivity(intent);
            } else if(item.getItemId() == R.id.item_my_block) {//我的拉黑
                Intent intent = new Intent(forumActivity, MyFollowBlockActivity.class);
                intent.putExtra("flag", 12);
                startActivity(intent);
            } else if (item.getItemId() == R.id.item_nickname) {//昵称
                // The URL and formKey go together: formKey becomes the form field name and also
                // the selector postRequest uses to choose which view and preference to update.
                createEditTextDialog(view, getString(R.string.edit_nickname)
                        , BibleConfig.getServerUrl(forumActivity) + "/profile/update_nickname"
                        , "Nickname");
            } else if (item.getItemId() == R.id.item_email) {//电邮 Email
                createEditTextDialog(view, getString(R.string.edit_email)
                        , BibleConfig.getServerUrl(forumActivity) + "/profile/update_email"
                        , "Email");
            } else if (item.getItemId() == R.id.item_password) {//密码 Password
                clickChangePassword(view);
            } else if(item.getItemId() == R.id.item_delete_account) {//删除账户
                clickDeleteAccount(view);
            } else if (item.getItemId() == R.id.item_logout) {//退出
                clickLogout(view);
            }
            return false;
        });

        // Fills the view from stored preferences right away, with no network call; refresh is what
        // fetches fresh data from the server.
        resetUserInfo(view);
    }

    /**
     * 显示头像选项卡
     */
    public void showSelectImageOptionSheet(FragmentActivity activity, ImageView imageView) {
        // This sign-in check uses the stored email rather than user_id, so a missing or empty
        // email sends the user to sign-in.
        String email = activity.getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("email", null);
        if(email == null || email.isEmpty()) {
            //未登录，转到登录窗口
            Intent intent = new Intent(forumActivity, SigninActivity.class);
            forumActivity.startActivity(intent);
            return;
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity
                , R.style.BottomSheetDialogTheme2);
        bottomSheetDialog.setContentView(R.layout.dialog_bottom);
        View dialogBottom = bottomSheetDialog.findViewById(R.id.dialog_bottom);
        // If the sheet layout has no dialog_bottom view, the sheet is never shown and no option is
        // wired.
        if(dialogBottom == null) {
            return;
        }
        bottomSheetDialog.show();

        //First option: from Photos
        View.OnClickListener photoListener = v -> {
            bottomSheetDialog.cancel();
            requestPhoto(activity, imageView, false);
        };
        dialogBottom.findViewById(R.id.dialog_bottom_photo).setOnClickListener(photoListener);

        //Second option: from Camera
        View.OnClickListener cameraListener = v -> {
            requestPhoto(activity, imageView, true);
            bottomSheetDialog.cancel();
        };
        dialogBottom.findViewById(R.id.dialog_bottom_camera).setOnClickListener(cameraListener);

        //Last option: cancel operation
        dialogBottom.findViewById(R.id.dialog_bottom_cancel)
                .setOnClickListener(v -> bottomSheetDialog.cancel());
    }

    private void requestPhoto(FragmentActivity activity, ImageView imageView, boolean useCamera) {
        // Receives a file path from the camera helper, decodes it through the content resolver via
        // a file Uri and passes the bitmap straight to uploadAvatar.
        Consumer<String> onPhoto = photo -> {
            File imageFile = new File(photo);
            ContentResolver cr = activity.getContentResolver();
            try {
                uploadAvatar(activity
                        , MediaStore.Images.Media.getBitmap(cr, Uri.fromFile(imageFile))
                        , imageView);
            } catch (IOException ex) {
                // A decode failure is logged with the path and reported as an open-image error; no
                // upload starts.
                Log.e(getClass().getName(), photo, ex);
                Toast.makeText(activity, R.string.open_image_error, Toast.LENGTH_SHORT).show();
            }
        };
        Consumer<String> onError = message
                -> Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

        // useCamera chooses between taking a new photo and picking an existing one; both routes
        // share the same callbacks.
        if(useCamera) {
            //拍照
            forumActivity.getCameraUtil().takePhoto(onPhoto, onError, true);
        } else {
            //挑选照片
            forumActivity.getCameraUtil().pickPhoto(onPhoto, onError, true);
        }
    }

    /**
     * Reads the image Uri from a result Intent's data, decodes it, reads its rotation and rotates
     * before uploading. A null Uri shows a data-empty toast; any exception while decoding,
     * rotating or preparing the upload is logged and shown as an open-image error.
     */
    private void changeAvatar(final Activity activity, Intent intent, final ImageView imageView) {
        Uri imageUri = intent.getData();
        if(imageUri == null) {
            Toast.makeText(activity, R.string.data_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        ContentResolver cr = activity.getContentResolver();

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
            // A second stream on the same Uri feeds getPhotoRotation, separate from the bitmap
            // decode above.
            InputStream inputStream = cr.openInputStream(imageUri);

            //旋转角度
            float rotate = PhotoUtil.getPhotoRotation(inputStream);
            // Only a positive angle triggers a rotation, so 0 leaves the bitmap as decoded; 90,
            // for example, rotates it before upload.
            if(rotate > 0) {
                bitmap = PhotoUtil.rotateBitmap(bitmap, rotate);
            }
            uploadAvatar(activity, bitmap, imageView);
        } catch (Exception ex) {
            Log.e("librivox", imageUri.toString(), ex);
            Toast.makeText(activity, R.string.open_image_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void uploadAvatar(final Activity activity, Bitmap bitmap, final ImageView imageView) {
        //压缩
        final int newW = 150;
        final int newH = 150;
        // Any side above 150 forces a scale to exactly 150x150 without keeping the aspect ratio: a
        // 300x200 photo becomes 150x150, while a 120x80 one is sent at its own size.
        if(bitmap.getWidth() > newW || bitmap.getHeight() > newH) {
            bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
        }

        //将图片保存为byte数组
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 encodes the JPEG at full quality; the bytes are held in memory and sent as
        // an octet-stream part.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        //使用OkHttp上传
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream")
                , bos.toByteArray());
        // The part's file name is the current time in milliseconds followed by .jpg.
        String fileName = System.currentTimeMillis() + ".jpg";

        // The image travels as a single multipart form field named avatar.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar", fileName, requestBody)
                .build();
        String url = BibleConfig.getServerUrl(activity) + "/profile/upload_avatar";

        // Weak references let the activity and image view be collected if the request outlives
        // them; the callbacks reach both through get().
        WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        WeakReference<ImageView> weakImageView = new WeakReference<>(imageView);

        //成功回调
        androidx.core.util.Consumer<byte[]> onSuccess = bytes -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            JSONObject jsonObject;
            // A body that does not parse as a JSON object falls through with no message; the HUD
            // is already dismissed.
            if((jsonObject = JSONValue.optParseJSONObject(bytes)) != null) {
                if(jsonObject.optInt("code") == 200) {
                    // The server's avatar name is stored in preferences and used to build the
                    // image URL, so resetUserInfo shows the same avatar later.
                    final String avatar = jsonObject.getAsString("avatar");

                    //写入全局设置
                    SharedPreferences sharedPreferences =
                            weakActivity.get().getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("avatar", avatar);
                    editor.apply();

                    //使用当前时间防止缓存
                    Runnable runnable = () -> {
                        // The t parameter changes on every load, so the loader fetches the new
                        // picture instead of reusing the previous one at the same path.
                        long timeNow = System.currentTimeMillis();
                        String imageUrl =
                                BibleConfig.getServerUrl(weakActivity.get())
                                        + "/static/avatar/" + avatar + "?t=" + timeNow;
                        HttpUtil.loadImage(weakActivity.get()
                                , weakImageView.get(), imageUrl, avatar);
                    };

                    // loadImage touches the ImageView, so it runs on the UI thread.
                    weakActivity.get().runOnUiThread(runnable);
                    return;
                } else {
                    // Non-200 codes show the localized error label, a colon and the server's msg.
                    String msg = weakActivity.get().getResources().getString(R.string.error) +
                            ":" + jsonObject.getAsString("msg");
                    weakActivity.get().runOnUiThread(() -> {
                        Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        };
        //失败回调
        androidx.core.util.Consumer<String> onFailure = string -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            weakActivity.get().runOnUiThread(() -> {
                Toast.makeText(weakActivity.get(), string, Toast.LENGTH_SHORT).show();
            });
        };
        //显示进度条
        KProgressHUD.showOnUniThread(activity);
        // The HUD goes up before the async call and each callback dismisses it first, so it stays
        // visible for the whole request.
        HttpUtil.requestAsync(activity, url, body, onSuccess, onFailure);
    }

    /**
     * Fetches the profile as JSON, saves it with SigninActivity.saveUserInfo under the current
     * user_id, then redraws through resetUserInfo(null). Signed-out users are sent to sign-in
     * instead, with no request.
     */
    public void refresh() {
        SharedPreferences sharedPreferences =
                forumActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
        long userId = sharedPreferences.getLong("user_id", 0);
        if(userId <= 0) {
            //未登录
            Intent intent = new Intent(forumActivity, SigninActivity.class);
            forumActivity.startActivity(intent);
            return;
        }

        String url = BibleConfig.getServerUrl(forumActivity) + "/user/profile?json=1";
        WeakReference<Activity> weakActivity = new WeakReference<>(forumActivity);
        WeakReference<AccountFragment> accountFragmentWeakReference = new WeakReference<>(this);

        //成功回调
        androidx.core.util.Consumer<byte[]> onSuccess = bytes -> {
            KProgressHUD.dismissStatic(weakActivity.get());

            JSONObject result;
            // An unparseable body shows a server-error toast and leaves stored data unchanged.
            if((result = JSONValue.optParseJSONObject(bytes)) == null) {
                weakActivity.get().runOnUiThread(()
                        -> Toast.makeText(weakActivity.get()
                        , R.string.server_error, Toast.LENGTH_SHORT).show());
                return;
            }

            if(result.optInt("code") == 200) {
                String avatarName = result.getAsString("avatar");
                String nickname = result.getAsString("nickname");
                String email = result.getAsString("email");

                // A count of 0 later shows the plain menu title with no number.
                int fansCount = result.optInt("fans_count");
                int followCount = result.optInt("follow_count");
                int blockCount = result.optInt("block_count");

                //保存个人资料到SharedPreferences
                SigninActivity.saveUserInfo(weakActivity.get(), userId, email, avatarName, nickname
                        , fansCount, followCount, blockCount);
                // Preferences are written before the redraw because resetUserInfo reads everything
                // back from them.
                weakActivity.get().runOnUiThread(() -> {
                    //更新要显示的信息
                    accountFragmentWeakReference.get().resetUserInfo(null);
                });
            } else {
                String msg = result.getAsString("msg");
                // A non-200 code shows the server's msg in a long snackbar and saves nothing.
                Util.snackOnUiThread(weakActivity.get(), null, msg, true, Snackbar.LENGTH_LONG);
            }
        };
        //失败回调
        androidx.core.util.Consumer<String> onFailure = string -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            Util.snackOnUiThread(weakActivity.get(), null, string, false
                    , Snackbar.LENGTH_LONG);
        };
        //显示进度条
        KProgressHUD.showOnUniThread(forumActivity);
        HttpUtil.requestAsync(forumActivity, url, null, onSuccess, onFailure);
    }

    //显示头像和文字信息
    private void resetUserInfo(View view) {
        //没有可用的视图时直接返回
        if(view == null) {
            // A null argument means the caller has no view at hand, so the fragment's current root
            // view is used; if that is gone too, the redraw is skipped.
            view = getView();
            if(view == null) {
                return;
            }
        }

        SharedPreferences sharedPreferences =
                forumActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
        String nickname = sharedPreferences.getString("nickname", "");
        String email = sharedPreferences.getString("email", "");
        // The avatar defaults to null while the text fields default to empty, so a missing avatar
        // skips the network load.
        String avatar = sharedPreferences.getString("avatar", null);

        mNicknameTextView = view.findViewById(R.id.tv_nickname);
        mNicknameTextView.setText(nickname);
        // The activity title mirrors the nickname, including an empty one.
        forumActivity.setTitle(nickname);

        mEmailTextView = view.findViewById(R.id.tv_email);
        mEmailTextView.setText(email);

        mAvatarImageView = view.findViewById(R.id.iv_avatar);
        // The placeholder is set first, so it shows until loadImage finishes and stays when no
        // avatar is stored.
        mAvatarImageView.setImageResource(R.drawable.avatar);

        if(avatar != null && !avatar.isEmpty()) {
            //使用当前时间防止缓存
            long timeNow = System.currentTimeMillis();
            // The same timestamp query as in uploadAvatar keeps a fresh copy from being replaced
            // by a cached one.
            String imageUrl = BibleConfig.getServerUrl(forumActivity)
                    + "/static/avatar/" + avatar + "?t=" + timeNow;
            HttpUtil.loadImage(forumActivity, mAvatarImageView, imageUrl, avatar);
        }

        int fansCount = sharedPreferences.getInt("fans_count", 0);
        int followCount = sharedPreferences.getInt("follow_count", 0);
        int blockCount = sharedPreferences.getInt("block_count", 0);
        NavigationView navigationView = view.findViewById(R.id.account_navigation_view);

        // Each count is appended in parentheses only when it is non-zero: followCount 3 gives the
        // my_follow label plus " (3)", while 0 gives the bare label.
        MenuItem itemMyFollow = navigationView.getMenu().findItem(R.id.item_my_follow);
        itemMyFollow.setTitle(followCount == 0 ? getResources().getString(R.string.my_follow)
                : getResources().getString(R.string.my_follow) + " (" + followCount + ")");
        MenuItem itemMyFans = navigationView.getMenu().findItem(R.id.item_my_fans);
        itemMyFans.setTitle(fansCount == 0 ? getResources().getString(R.string.my_fans)
                : getResources().getString(R.string.my_fans) + " (" + fansCount + ")");
        MenuItem itemMyBlock = navigationView.getMenu().findItem(R.id.item_my_block);
        itemMyBlock.setTitle(blockCount == 0 ? getResources().getString(R.string.my_block)
                : getResources().getString(R.string.my_block) + " (" + blockCount + ")");
    }

    /**
     * Builds a single-line EditText inside a vertical LinearLayout and, on OK, posts its text
     * under formKey to url. The dialog title is picked from formKey, edit_nickname for "Nickname"
     * and edit_email for anything else; the title argument only becomes the hint.
     */
    private void createEditTextDialog(View view, String title, String url, String formKey) {
        LinearLayout linearLayout = new LinearLayout(forumActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                        , LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 15 dp side margins are converted to pixels by Util.dip2px before they are applied.
        int margin = Util.dip2px(forumActivity, 15);
        layoutParams.setMargins(margin, 0, margin, 0);
        EditText editText = new EditText(forumActivity);
        editText.setSingleLine();
        editText.setHint(title);
        editText.requestFocus();
        editText.setFocusable(true);
        editText.setLayoutParams(layoutParams);
        linearLayout.addView(editText, layoutParams);

        DialogInterface.OnClickListener onClickPositive = (dialog, which) -> {
            dialog.dismiss();

            // The text is sent as typed, even when empty; this side does no validation.
            String value = editText.getText().toString();

            RequestBody body = new FormBody.Builder()
                    .add(formKey, value)
                    .build();

            postRequest(view, body, url, formKey, value);
        };
        // Cancel does nothing beyond closing the dialog.
        DialogInterface.OnClickListener onClickNegative = (dialog, which) -> { };//取消按钮
        AndroidUtils.showDialog(forumActivity, android.R.string.ok, android.R.string.cancel
                , formKey.equals("Nickname") ? R.string.edit_nickname : R.string.edit_email, 0, linearLayout, false, false, onClickPositive
                , onClickNegative);
    }

    /**
     * Inflates the password layout. On OK, blank fields or differing new passwords show a toast
     * and stop before any request; otherwise the dialog closes and all three values go to
     * update_password.
     */
    private void clickChangePassword(final View view) {
        LayoutInflater inflater = (LayoutInflater) forumActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.change_password, null);
        DialogInterface.OnClickListener onClickPositive = (dialog, which) -> {
            EditText editTextPassword1 = dialogView.findViewById(R.id.dialog_password_one);
            EditText editTextPassword2 = dialogView.findViewById(R.id.dialog_password_two);
            EditText editTextOldPassword = dialogView.findViewById(R.id.dialog_password_old);

            String password1 = editTextPassword1.getText().toString();
            String password2 = editTextPassword2.getText().toString();
            String oldPassword = editTextOldPassword.getText().toString();

            if(password1.isEmpty() || password2.isEmpty() || oldPassword.isEmpty()) {
                Toast.makeText(forumActivity, R.string.data_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            if(!password1.equals(password2)) {
                Toast.makeText(forumActivity, R.string.password_not_repeat, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            dialog.dismiss();

            // Each password is sent as the lowercase hex MD5 of its bytes in the default charset,
            // 32 characters long.
            password1 = new String(Hex.encodeHex(DigestUtils.md5(password1.getBytes())));
            password2 = new String(Hex.encodeHex(DigestUtils.md5(password2.getBytes())));
            oldPassword = new String(Hex.encodeHex(DigestUtils.md5(oldPassword.getBytes())));

            String url = BibleConfig.getServerUrl(forumActivity) + "/profile/update_password";

            RequestBody body = new FormBody.Builder()
                    .add("Password", password1)
                    .add("Password2", password2)
                    .add("OldPassword", oldPassword)
                    .build();
            // formKey "Password" makes postRequest show the success toast; value is null because
            // nothing is stored locally.
            postRequest(view, body, url, "Password", null);
        };
        DialogInterface.OnClickListener onClickNegativeButton = (dialog, which) -> { };//取消按钮
        AndroidUtils.showDialog(forumActivity, android.R.string.ok, android.R.string.cancel
                , R.string.password, 0, dialogView, false, false, onClickPositive
                , onClickNegativeButton);
    }

    /**
     * Asks for confirmation first; only the yes button reaches confirmDeleteAccount.
     */
    private void clickDeleteAccount(final View view) {
        DialogInterface.OnClickListener onClickYes = (dialog, which) -> {
            confirmDeleteAccount(view);
        };
        AndroidUtils.showDialogYesNo(forumActivity, R.string.delete_account, R.string.delete_account_confirm, true, true, onClickYes);
    }

    private void confirmDeleteAccount(View view) {
        // Posts a form with no fields to delete_account. On code 200 it clears the user
        // preferences, shows a success toast and opens sign-in; other codes show the code and the
        // server message.
        String url = BibleConfig.getServerUrl(forumActivity) + "/profile/delete_account";
        RequestBody body = new FormBody.Builder()
                .build();

        WeakReference<Activity> weakActivity = new WeakReference<>(forumActivity);
        //成功回调
        androidx.core.util.Consumer<byte[]> onSuccess = bytes -> {
            KProgressHUD.dismissStatic(weakActivity.get());

            JSONObject result;
            // An unparseable body ends here with no message; the HUD is already dismissed.
            if((result = JSONValue.optParseJSONObject(bytes)) == null) {
                return;
            }
            int code = result.optInt("code");
            if(code == 200) {
                SharedPreferences sharedPreferences = weakActivity.get()
                        .getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // clear removes every key, including user_id, so later checks treat the user as
                // signed out.
                editor.clear();
                editor.apply();

                weakActivity.get().runOnUiThread(() -> {
                    Toast.makeText(weakActivity.get(), getString(R.string.delete_account_success)
                            , Toast.LENGTH_SHORT).show();
                });

                //注销使用登录窗口
                Intent intent = new Intent(weakActivity.get(), SigninActivity.class);
                weakActivity.get().startActivity(intent);
            } else {
                // Builds "Error code:" plus the code, a newline and the server msg; code 500 with
                // msg "denied" gives "Error code:500" above "denied".
                String msg = "Error code:" + code + "\n" + result.optString("msg");
                weakActivity.get().runOnUiThread(()
                        -> Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show());
            }
        };
        //失败回调
        androidx.core.util.Consumer<String> onFailure = string -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            weakActivity.get().runOnUiThread(()
                    -> Toast.makeText(weakActivity.get(), string, Toast.LENGTH_SHORT).show());
        };
        KProgressHUD.showOnUniThread(forumActivity);
        HttpUtil.requestAsync(forumActivity, url, body, onSuccess, onFailure);
    }

    //提交资料
    private void postRequest(View view, RequestBody body, String url, String formKey, String value) {
        // Shared submitter for the nickname, email and password dialogs: formKey picks the success
        // handling, and value is what gets shown and stored. Nickname updates tv_nickname, the
        // title and the nickname preference; Email updates tv_email and the email preference;
        // Password only shows a toast. Matching ignores case.
        WeakReference<Activity> weakActivity = new WeakReference<>(forumActivity);
        // The view is the fragment root passed in from onViewCreated, where the text views are
        // looked up once the response arrives.
        WeakReference<View> weakView = new WeakReference<>(view);
        //成功回调
        androidx.core.util.Consumer<byte[]> onSuccess = bytes -> {
            KProgressHUD.dismissStatic(weakActivity.get());

            JSONObject result;
            // An unparseable body ends silently, so neither the view nor preferences change.
            if((result = JSONValue.optParseJSONObject(bytes)) == null) {
                return;
            }
            int code = result.optInt("code");
            if(code == 200) {
                // View updates and preference writes both happen on the UI thread, so the screen
                // and storage change together.
                weakActivity.get().runOnUiThread(() -> {
                    //写相关信息到SharedPreferences
                    SharedPreferences sharedPreferences =
                            weakActivity.get().getSharedPreferences("user", Context.MODE_PRIVATE);

                    if(formKey.equalsIgnoreCase("Nickname")) {
                        TextView textView = weakView.get().findViewById(R.id.tv_nickname);
                        textView.setText(value);
                        weakActivity.get().setTitle(value);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("nickname", value);
                        editor.apply();
                    } else if(formKey.equalsIgnoreCase("Email")) {
                        TextView textView = weakView.get().findViewById(R.id.tv_email);
                        textView.setText(value);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("email", value);
                        editor.apply();
                    } else if(formKey.equalsIgnoreCase("Password")) {
                        Toast.makeText(weakActivity.get(), getString(R.string.modified_success)
                                , Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                String msg = "Error code:" + code + "\n" + result.optString("msg");
                weakActivity.get().runOnUiThread(()
                        -> Toast.makeText(weakActivity.get(), msg, Toast.LENGTH_SHORT).show());
            }
        };
        //失败回调
        androidx.core.util.Consumer<String> onFailure = string -> {
            KProgressHUD.dismissStatic(weakActivity.get());
            // Transport failures show the helper's message in a long snackbar; nothing is stored.
            Util.snackOnUiThread(weakActivity.get(), null, string, true, Snackbar.LENGTH_LONG);
        };

        //显示进度条
        KProgressHUD.showOnUniThread(forumActivity);
        HttpUtil.requestAsync(forumActivity, url, body, onSuccess, onFailure);
    }

    private void clickLogout(View view) {
        // Runs only after the user confirms signing out.
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            //清除save
            SharedPreferences sharedPreferences =
                    forumActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Removing every key signs the user out locally, since later checks read user_id and
            // email from these preferences.
            editor.clear();
            editor.apply();

            // resetUserInfo reads the cleared preferences: nickname and email become empty, the
            // avatar shows the placeholder and the counts lose their suffix.
            resetUserInfo(view);

            // Finishing the host closes the forum screen after the local sign-out.
            forumActivity.finish();
        };
        AndroidUtils.showDialogYesNo(forumActivity, R.string.sign_out, R.string.logout_confirm, true, true, onClick);
    }

}
