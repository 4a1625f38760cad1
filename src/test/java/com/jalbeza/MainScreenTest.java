/*
 * Base for main-screen tests. Before each test it sets up MainNewActivity, keeps the controller,
 * the activity and the BIBLE preferences for subclasses, and waits until the page shows the given
 * first-chapter text. After each test, TestSupport.finish drains the queued chapters and then
 * destroys the activity.
 */
package com.jalbeza;

import static com.jalbeza.TestSupport.waitForPage;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbeza.bible.MainNewActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A test on the main screen, opened for each test on its first chapter and closed after it. */
public abstract class MainScreenTest {
    protected ActivityController<MainNewActivity> controller;
    protected MainNewActivity activity;
    protected SharedPreferences prefs;

    @Before
    public void openMainScreen() {
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        activity = controller.get();
        // This is the same preference file in which TestSupport.startServer stores server_url.
        prefs = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        waitForPage(activity, "起初，神創造天地。");
    }

    @After
    public void closeMainScreen() {
        TestSupport.finish(controller);
    }
}
