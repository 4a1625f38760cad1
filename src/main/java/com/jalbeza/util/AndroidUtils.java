package com.jalbeza.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

public class AndroidUtils {

    /**
     * Shows an alert dialog.
     *
     * @param negativeTextId    -1 for no negative button
     * @param messageId         0 for no message
     * @param view              content view, may be null
     * @param cancelable        whether back or a touch outside closes it
     * @param dismissOnPositive false keeps the dialog open after the positive button, so that
     *                          onPositive can check the input and dismiss it itself
     */
    public static void showDialog(Activity activity, int positiveTextId, int negativeTextId, int titleId, int messageId,
                                  View view, boolean cancelable, boolean dismissOnPositive,
                                  DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setCancelable(cancelable)
                .setPositiveButton(positiveTextId, onPositive);
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        if (view != null) {
            builder.setView(view);
        }
        if (negativeTextId != -1) {
            builder.setNegativeButton(negativeTextId, onNegative);
        }
        AlertDialog dialog = builder.show();
        if (!dismissOnPositive && onPositive != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    v -> onPositive.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
        }
    }

    /**
     * A yes/no question; only yes has a listener.
     */
    public static void showDialogYesNo(Activity activity, int titleId, int messageId, boolean cancelable,
                                       boolean dismissOnYes, DialogInterface.OnClickListener onYes) {
        showDialog(activity, android.R.string.yes, android.R.string.no, titleId, messageId, null,
                cancelable, dismissOnYes, onYes, null);
    }

    /**
     * A PopupMenu shows no item icons, so each item's icon is put at the start of its title.
     */
    public static void insertMenuItemIcons(Context context, PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        int size = JalbezaUtil.dip2px(context, 24);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon == null) {
                continue;
            }
            icon.setBounds(0, 0, size, size);
            SpannableStringBuilder title = new SpannableStringBuilder("   " + item.getTitle());
            title.setSpan(new ImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(title);
        }
    }
}
