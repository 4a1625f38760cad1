package com.jalbeza.bible;

import androidx.appcompat.app.AppCompatActivity;

/** A screen for trying things out; nothing in the app opens it (MainNewActivity.clickTest has no caller). */
public class TestActivity extends AppCompatActivity {
}
