package com.jalbeza.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBUtil {

    /**
     * Closes each cursor given; null ones are skipped.
     */
    public static void closeCursor(Cursor... cursors) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Closes each database given; null ones are skipped.
     */
    public static void closeDatabase(SQLiteDatabase... databases) {
        for (SQLiteDatabase database : databases) {
            if (database != null) {
                database.close();
            }
        }
    }
}
