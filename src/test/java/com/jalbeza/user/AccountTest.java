/*
 * Walks the account flows as a user would, against the replacement server that ForumServerTest
 * starts. ForumTestSupport fills in the forms, reads the captchas and finds the dialogs. Each test
 * signs up, signs in or recovers a password, then opens the forum's account tab with accountTab
 * and drives its navigation menu with menu. Sign-in state is read through
 * ForumActivity.getLoginUserId, where zero means signed out. The avatar test plays the gallery,
 * the camera and the image editor itself: it writes a JPEG and passes results back by hand.
 */
package com.jalbeza.user;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.forum.ForumTestSupport.alertDialog;
import static com.jalbeza.forum.ForumTestSupport.captchaAnswer;
import static com.jalbeza.forum.ForumTestSupport.captchaId;
import static com.jalbeza.forum.ForumTestSupport.clickPositive;
import static com.jalbeza.forum.ForumTestSupport.editText;
import static com.jalbeza.forum.ForumTestSupport.nextStarted;
import static com.jalbeza.forum.ForumTestSupport.shownAlertDialog;
import static com.jalbeza.forum.ForumTestSupport.signIn;
import static com.jalbeza.forum.ForumTestSupport.start;
import static com.jalbeza.forum.ForumTestSupport.startNext;
import static com.jalbeza.forum.ForumTestSupport.submitSignIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.jalbeza.bible.R;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.forum.ForumServerTest;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, sign-in, forgotten password, the profile and avatar, sign-out and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ForumServerTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The forum's account tab, once it shows the profile from the server. */
    private ForumActivity accountTab(String email) {
        // Tab index 4 opens the account tab. The wait also needs the latest dialog to be closed,
        // so the profile load has ended before the test goes on.
        ForumActivity forum = start(ForumActivity.class, new Intent(app, ForumActivity.class).putExtra("tab_index", 4));
        waitFor("profile", () -> email.equals(text(forum, R.id.tv_email)) && !ShadowDialog.getLatestDialog().isShowing());
        return forum;
    }

    /**
     * performIdentifierAction runs the item's handler as a tap on that item would, with no flags
     * set.
     */
    private static void menu(ForumActivity forum, int item) {
        ((NavigationView) forum.findViewById(R.id.account_navigation_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * This is the avatar file name saved for the signed-in user; the seeded account starts with
     * "anna.png".
     */
    private String avatar() {
        return app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("avatar", null);
    }

    @Test
    public void signUpSignInErrorsAndTheProfile() {
        // requestCode 200 is the value that the sign-in screen later returns as its result code.
        ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class,
                new Intent(app, SigninActivity.class).putExtra("requestCode", 200)).setup();
        SigninActivity signin = controller.get();
        // A wrong captcha answer is refused first. The returned captcha id lets the next try wait
        // for a fresh captcha.
        String used = submitSignIn(server, signin, "anna@example.com", "anna123", "wrong", null);
        waitFor("captcha refused", () -> "The captcha is wrong.".equals(text(signin, R.id.tv_hint)));
        // This try uses the right captcha with a wrong password, and the server answers with a
        // different hint.
        used = submitSignIn(server, signin, "anna@example.com", "anna-typo", null, used);
        waitFor("password refused", () -> "Wrong e-mail or password.".equals(text(signin, R.id.tv_hint)));
        // Waits for the captcha shown after the password refusal and records its id. Both screens
        // read the same "captcha" preferences, so the sign-up screen must wait for a captcha other
        // than this one.
        captchaAnswer(server, signin, used);
        String shown = captchaId(signin);

        signin.findViewById(R.id.btn_sign_up).performClick();
        // The sign-in screen is paused and stopped as it would be when covered by sign-up, so
        // restarting it later runs its return path.
        controller.pause().stop();
        SignupActivity signup = startNext(signin, SignupActivity.class);
        String answer = captchaAnswer(server, signup, shown);
        type(signup, R.id.et_email, "eve@example.com");
        type(signup, R.id.et_password, "eve-secret");
        type(signup, R.id.et_password2, "eve-secret");
        type(signup, R.id.et_captcha, answer);
        signup.findViewById(R.id.btn_signup).performClick();
        // Signing up finishes the screen and leaves the new user signed in.
        waitFor("signed up", signup::isFinishing);
        assertTrue(ForumActivity.getLoginUserId(app) > 0);

        // Back on the sign-in screen, which closes with the result its caller waits for.
        controller.restart().resume();
        // On resume, finding a signed-in user, the sign-in screen finishes and returns the
        // requestCode it was given, 200.
        assertTrue(signin.isFinishing());
        assertEquals(200, shadowOf(signin).getResultCode());

        ForumActivity forum = accountTab("eve@example.com");
        assertEquals("eve", text(forum, R.id.tv_nickname));
    }

    @Test
    public void forgotPasswordThenChangeNicknameEmailAndPassword() {
        // dist_class and tab_index tell sign-in which screen and tab to open once the user is
        // signed in.
        SigninActivity signin = start(SigninActivity.class, new Intent(app, SigninActivity.class)
                .putExtra("dist_class", "forum").putExtra("tab_index", 3));
        signin.findViewById(R.id.btn_forgot_password).performClick();
        AlertDialog ask = alertDialog();
        editText(ask).setText("anna@example.com");
        clickPositive(ask);
        // A second alert dialog, different from the ask dialog, means the server has answered.
        waitFor("password mail", () -> shownAlertDialog() != null && shownAlertDialog() != ask);
        assertEquals(app.getString(R.string.send_password_email_success),
                ((TextView) alertDialog().findViewById(android.R.id.message)).getText().toString());
        // The server's mail holds the new password after a fixed prefix, which is cut off here.
        String mailed = server.getMail("anna@example.com").replace("Your new password: ", "");

        // Sign-in opens the forum on the tab its caller asked for.
        submitSignIn(server, signin, "anna@example.com", mailed, null, null);
        // nextStarted waits until sign-in succeeds and starts the forum, carrying the tab it was
        // asked for.
        assertEquals(3, nextStarted(signin).getIntExtra("tab_index", 0));

        ForumActivity forum = accountTab("anna@example.com");
        menu(forum, R.id.item_nickname);
        AlertDialog nickname = alertDialog();
        assertEquals(app.getString(R.string.edit_nickname),
                ((TextView) nickname.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        editText(nickname).setText("Annie");
        clickPositive(nickname);
        waitFor("nickname", () -> "Annie".equals(text(forum, R.id.tv_nickname)));

        menu(forum, R.id.item_email);
        AlertDialog email = alertDialog();
        editText(email).setText("annie@example.com");
        clickPositive(email);
        waitFor("e-mail", () -> "annie@example.com".equals(text(forum, R.id.tv_email)));

        menu(forum, R.id.item_password);
        AlertDialog password = alertDialog();
        ((EditText) password.findViewById(R.id.dialog_password_old)).setText(mailed);
        ((EditText) password.findViewById(R.id.dialog_password_one)).setText("still waters");
        ((EditText) password.findViewById(R.id.dialog_password_two)).setText("still waters");
        clickPositive(password);
        waitFor("password changed", () -> app.getString(R.string.modified_success).equals(ShadowToast.getTextOfLatestToast()));

        menu(forum, R.id.item_logout);
        clickPositive(alertDialog());
        // Signing in again with the new e-mail and password proves both changes reached the
        // server. The saved nickname then shows that the profile reloads with "Annie".
        waitFor("signed out", () -> ForumActivity.getLoginUserId(app) == 0);
        signIn(server, app, "annie@example.com", "still waters");
        assertEquals("Annie", app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("nickname", null));
    }

    /** Writes a photo as a camera or the gallery would. */
    private static void writePhoto(OutputStream out) throws IOException {
        // Makes a 400 by 300 bitmap filled with one colour and writes it as a JPEG at quality 90.
        // The stream is closed here, so each caller passes a fresh one.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF2E7D32);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Runs the image editor that the activity opened and hands its result back. */
    private static void passImageEditor(ForumActivity forum) {
        // The forum asks for the editor with a result. A real EditImageActivity is built from that
        // intent, and the result code and data it set are delivered back to the forum.
        Intent edit = shadowOf(forum).getNextStartedActivityForResult().intent;
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        shadowOf(forum).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void avatarFromTheGalleryAndFromTheCamera() throws IOException {
        signIn(server, app, "anna@example.com", "anna123");
        ForumActivity forum = accountTab("anna@example.com");
        ImageView avatarView = forum.findViewById(R.id.iv_avatar);

        avatarView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bottom_photo).performClick();
        // The photo choice in the bottom dialog starts the gallery pick for a result.
        Intent pick = shadowOf(forum).getNextStartedActivityForResult().intent;
        File picked = new File(app.getFilesDir(), "picked.jpg");
        writePhoto(new FileOutputStream(picked));
        // This plays the gallery's answer: RESULT_OK with a file Uri pointing to the JPEG.
        shadowOf(forum).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        passImageEditor(forum);
        // The avatar name leaves the seeded "anna.png" once the upload and the editor's result are
        // handled.
        waitFor("avatar from the gallery", () -> !"anna.png".equals(avatar()));
        String fromGallery = avatar();
        // The new avatar is fetched from the server into the cache and shown.
        waitFor("avatar shown", () -> new File(app.getCacheDir(), fromGallery).exists());
        assertTrue(avatarView.getDrawable() instanceof BitmapDrawable);

        // Camera permission is granted first, so the camera choice goes straight on to the
        // capture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        avatarView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bottom_camera).performClick();
        Intent capture = shadowOf(forum).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes the photo to the file behind the output Uri.
        writePhoto(new FileOutputStream(new File(forum.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CAPTURED_IMAGE.jpeg")));
        // No data intent is passed, since the photo is already at the output location.
        shadowOf(forum).receiveResult(capture, Activity.RESULT_OK, null);
        passImageEditor(forum);
        waitFor("avatar from the camera", () -> !fromGallery.equals(avatar()));
        assertNotEquals("anna.png", avatar());
        waitFor("avatar shown", () -> new File(app.getCacheDir(), avatar()).exists());

        // With no camera app the capture cannot start, and the user is told.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, Robolectric fails to start any activity that nothing resolves,
        // so the capture cannot be launched here.
        avatarView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bottom_camera).performClick();
        assertEquals("Take photo failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutThenDeleteTheAccount() {
        signIn(server, app, "ben@example.com", "ben123");
        ForumActivity forum = accountTab("ben@example.com");
        menu(forum, R.id.item_logout);
        clickPositive(alertDialog());
        waitFor("signed out", () -> ForumActivity.getLoginUserId(app) == 0);
        // Signing out also finishes the forum activity.
        assertTrue(forum.isFinishing());

        // Deleting the account needs a signed-in user, so the test signs in again first.
        signIn(server, app, "ben@example.com", "ben123");
        ForumActivity again = accountTab("ben@example.com");
        menu(again, R.id.item_delete_account);
        clickPositive(alertDialog());
        waitFor("deleted", () -> ForumActivity.getLoginUserId(app) == 0);
        // After the delete, the forum opens the sign-in screen.
        SigninActivity signin = startNext(again, SigninActivity.class);
        submitSignIn(server, signin, "ben@example.com", "ben123", null, null);
        // The same e-mail and password are now refused, so the account no longer exists on the
        // server.
        waitFor("refused", () -> "Wrong e-mail or password.".equals(text(signin, R.id.tv_hint)));
    }
}
