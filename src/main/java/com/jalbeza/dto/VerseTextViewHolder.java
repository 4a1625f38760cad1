/*
 * Looks up the row's text view once, when the holder is made, so binding a recycled row reuses it
 * without searching the view tree again.
 */
package com.jalbeza.dto;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.bible.R;

/** A row of bookmark_item_layout: one bookmarked verse. */
public class VerseTextViewHolder extends RecyclerView.ViewHolder {
    public TextView mTextView;

    public VerseTextViewHolder(View itemView) {
        super(itemView);
        mTextView = itemView.findViewById(R.id.bookmark_text_view);
    }
}
