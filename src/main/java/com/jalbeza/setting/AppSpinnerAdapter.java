/*
 * Adapts a list of ThemeItem entries for a spinner, inflating list_item_spinner for both the
 * closed view and the dropdown rows and styling its TextView per position. The closed view shows
 * the name with an optional start icon on a transparent background. Each dropdown row drops the
 * icon and is filled with the item's own color.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalbeza.bible.R;

import java.util.List;

public class AppSpinnerAdapter extends ArrayAdapter<AppSpinnerAdapter.ThemeItem> {

    private final LayoutInflater inflater;
    private final List<ThemeItem> data;
    private final int iconRes;

    public AppSpinnerAdapter(Activity context, int resource, int textViewResourceId, List<ThemeItem> objects, int iconRes) {
        super(context, resource, textViewResourceId, objects);
        inflater = context.getLayoutInflater();
        this.data = objects;
        this.iconRes = iconRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, position, parent, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, position, parent, false);
    }

    /**
     * Each branch sets the icon, padding, background and tint mode itself, because a recycled
     * convertView may still carry settings from another position.
     */
    private View getView(View convertView, int position, ViewGroup parent, boolean isMainView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_spinner, parent, false);
        } else {
            view = convertView;
        }
        TextView item = view.findViewById(R.id.txtItem);
        item.setText(data.get(position).getColorName());
        // textColor is a color resource id resolved here, whereas color in the dropdown branch is
        // applied directly as a color value.
        item.setTextColor(getContext().getResources().getColor(data.get(position).getTextColor()));
        if (!isMainView) {
            // Dropdown rows never show an icon, whatever the item's startIconRes is.
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            Resources resources = getContext().getResources();
            int pad = (int) resources.getDimension(R.dimen.spacing_xsmall);
            int padLeft = (int) resources.getDimension(R.dimen.spacing_xxdouble);
            item.setPadding(padLeft, pad, pad, pad);
            item.setBackgroundColor(data.get(position).getColor());
            item.setBackgroundTintMode(PorterDuff.Mode.DST_OVER);
            return item;
        } else {
            item.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            item.setBackgroundTintMode(PorterDuff.Mode.SRC_OVER);
            int startIconRes=data.get(position).getStartIconRes();
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(startIconRes, 0, 0,0);
            // A start icon id of 0 or less means no icon. Passing 0 in the call above leaves the
            // start slot empty, and the wider left padding keeps the text at the dropdown rows'
            // indent.
            if(startIconRes<=0) {
                Resources resources = getContext().getResources();
                int pad = (int) resources.getDimension(R.dimen.spacing_normal);
                int padLeft = (int) resources.getDimension(R.dimen.spacing_xxdouble);
                item.setPadding(padLeft, pad, pad, pad);
            } else {
                // A recycled view may carry the no-icon padding; the layout's padding is restored.
                int pad = (int) getContext().getResources().getDimension(R.dimen.spacing_normal);
                item.setPadding(pad, pad, pad, pad);
            }
            return item;
        }

    }

    /**
     * One spinner choice: a display name, a background color value for its dropdown row, a text
     * color resource id and an optional start icon resource id, with 0 or less meaning none.
     */
    public static class ThemeItem {

        private String colorName;
        private int color;

        private int textColor;
        private int startIconRes;

        public ThemeItem(String colorName, int color, int textColor,int startIconRes) {
            this.colorName = colorName;
            this.color = color;
            this.textColor = textColor;
            this.startIconRes=startIconRes;
        }

        public String getColorName() {
            return colorName;
        }

        public int getColor() {
            return color;
        }

        public int getTextColor() {
            return textColor;
        }

        public int getStartIconRes() {
            return startIconRes;
        }
    }

}
