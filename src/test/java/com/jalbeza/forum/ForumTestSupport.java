package com.jalbeza.forum;

import static com.jalbeza.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.bible.R;
import com.jalbeza.stubserver.BibleServer;
import com.jalbeza.user.SigninActivity;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Runs the forum and account screens against the replacement server as a user would. */
public final class ForumTestSupport {
    private ForumTestSupport() {
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that the activity asks for next, once it has asked. */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("a screen started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the screen that the activity asks for next, checking that it is the expected one. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = nextStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** The answer to the captcha that the screen shows now, once one other than previousId came. */
    public static String captchaAnswer(BibleServer server, Context context, String previousId) {
        waitFor("captcha", () -> captchaId(context) != null && !captchaId(context).equals(previousId));
        return server.getCaptchaAnswer(captchaId(context));
    }

    public static String captchaId(Context context) {
        return context.getSharedPreferences("captcha", Context.MODE_PRIVATE).getString("captchaId", null);
    }

    /**
     * Fills SigninActivity's form and taps sign in. The captcha is the right answer when captcha is
     * null; previousCaptchaId is the captcha of an earlier try, which a new one replaces. Returns
     * the id of the captcha used.
     */
    public static String submitSignIn(BibleServer server, SigninActivity activity, String email, String password, String captcha,
                                    String previousCaptchaId) {
        String answer = captchaAnswer(server, activity, previousCaptchaId);
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_captcha)).setText(captcha == null ? answer : captcha);
        activity.findViewById(R.id.btn_sign_in).performClick();
        return captchaId(activity);
    }

    /** Signs in through SigninActivity. */
    public static SigninActivity signIn(BibleServer server, Context context, String email, String password) {
        SigninActivity activity = start(SigninActivity.class, new Intent(context, SigninActivity.class));
        submitSignIn(server, activity, email, password, null, null);
        waitFor("sign-in", () -> ForumActivity.getLoginUserId(context) > 0);
        return activity;
    }

    /** The list of the forum tab or search now shown. */
    public static RecyclerView shownList(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ForumFragment && !fragment.isHidden()) {
                return fragment.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no list shown");
    }

    /** A row of the list as its adapter draws it. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The position of the first forum row by this nickname, or -1. */
    public static int rowBy(RecyclerView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == ForumAdapter.VIEW_TYPE_TOPIC
                    && nickname.equals(text(row(list, i), R.id.item_topic_recy_tv_name))) {
                return i;
            }
        }
        return -1;
    }

    /** The alert dialog shown last that is still showing, or null. */
    public static AlertDialog shownAlertDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    public static AlertDialog alertDialog() {
        AlertDialog dialog = shownAlertDialog();
        if (dialog == null) {
            throw new AssertionError("no dialog shown");
        }
        return dialog;
    }

    /** The first text field in the dialog. */
    public static EditText editText(AlertDialog dialog) {
        return firstEditText(dialog.getWindow().getDecorView());
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
