package com.jalbeza.setting;

import android.content.Context;

import com.jalbeza.bible.R;

/** Settings shared by the reading page, the players and the forum. */
public class BibleConfig {
    public static final int AUDIO_TYPE_NONE = 0;
    public static final int AUDIO_TYPE_REAL = 1;
    public static final int AUDIO_TYPE_TTS = 2;

    /** Books are counted by book number (Genesis 10 ... Revelation 730) instead of 1..66. */
    public static boolean useBookNumber;

    /** The book numbers of the 66 books, the Old Testament's 39 first. */
    public static final int[] PROTESTANT_BOOK_NUMBER_ARRAY = {
            10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 190, 220, 230, 240,
            250, 260, 290, 300, 310, 330, 340, 350, 360, 370, 380, 390, 400, 410, 420, 430, 440, 450, 460,
            470, 480, 490, 500, 510, 520, 530, 540, 550, 560, 570, 580, 590, 600, 610, 620, 630, 640, 650,
            660, 670, 680, 690, 700, 710, 720, 730};

    /**
     * The base address of the app's server, without a trailing slash: the BIBLE preference
     * server_url, else the string resource server_url.
     */
    public static String getServerUrl(Context context) {
        return context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE)
                .getString("server_url", context.getString(R.string.server_url));
    }
}
