/*
 * Builds the audio toolbar from audio_toolbar and wires its radio group children by position: 0
 * speed picker, 1 repeat toggle, 2 hide, 3 verse picker, 4 sleep timer, 5 forum. Settings are kept
 * in the "BIBLE" preferences, and the repeat and speed choices are also passed to the shared
 * AudioPlayer. The sleep timer stores its length and start time in preferences and counts down
 * with a one-second runnable posted on this view. Each tick rewrites the timer button's label, and
 * when time runs out it pauses playback and stops speech.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.R;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.util.Util;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioSettingView extends LinearLayout {

    /**
     * The popup lists these strings in this order, and the chosen one is stored verbatim under
     * "audio_speed_key".
     */
    public static final String[] audioSpeedArray=new String[] {
            "0.75X", "0.85X", "1X" ,"1.25X","1.5X", "1.75X","2X"};

    /**
     * Indexed by the sleep timer list position. A 0 clears the timer. Negative entries are stored
     * as they are with no countdown, and their label is taken back from timer_array at the index
     * equal to minus the value (-2 gives index 2). Positive entries are minutes to count down.
     */
    static final Integer[] sleepArray =new Integer[] {0,-1, -2,5,10,15,30,60};
    /**
     * Read when the verse button is clicked rather than at construction, so setting it after the
     * view is built changes how many verse buttons appear.
     */
    public int maxVerseId;

    private final Activity mainActivity;
    /**
     * Lets the restore path in initSleepTimer skip posting a second countdown loop when one is
     * already running.
     */
    private final AtomicBoolean isTimerRunning = new AtomicBoolean(false);

    public AudioSettingView(Activity activity, View audioView, AttributeSet attrs) {
        super(activity, attrs);
        mainActivity=activity;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.audio_toolbar, this, true);
        RadioGroup audio_setting_radio_group = view.findViewById(R.id.audio_setting_radio_group);
        initAudioSpeed(activity, audio_setting_radio_group);
        initRepeatMode(activity, audio_setting_radio_group);
        initHide(activity, audio_setting_radio_group, audioView);
        RadioButton verseB = (RadioButton) audio_setting_radio_group.getChildAt(3);
        verseB.setOnClickListener(view1 -> buildVerseView(view1, maxVerseId));
        initSleepTimer(activity, audio_setting_radio_group);
        initForum(activity, audio_setting_radio_group, audioView);
    }


    private void initForum(Context activity, RadioGroup audio_setting_radio_group, View audioView) {
        RadioButton forumB = (RadioButton) audio_setting_radio_group.getChildAt(5);
        forumB.setOnClickListener(view1 -> {
            Intent nextIntent=new Intent(activity, ForumActivity.class);
            activity.startActivity(nextIntent);

        });
    }

    /**
     * Counts how many action buttons fit the screen width, using the theme's actionBarSize or 56dp
     * when it does not resolve. For example, a 1080px screen with 168px buttons gives 6, so menu
     * items from index 5 onward are set to show only if there is room.
     */
    private void adjustMenuItem(ActionMenuView actionMenuView) {
        int displayWidth = Util.getScreenWidth(getContext());
        int actionButtonWidth= (int) Util.convertDp2Px(getContext(),56);
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
        {
            actionButtonWidth = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        int fitMenuCount=displayWidth/actionButtonWidth;
        for(int i=fitMenuCount-1;i<actionMenuView.getMenu().size();i++){
            android.view.MenuItem item=actionMenuView.getMenu().getItem(i );
            item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    private void initHide(Context activity, RadioGroup audio_setting_radio_group, View audioView) {
        RadioButton hideB = (RadioButton) audio_setting_radio_group.getChildAt(2);
        hideB.setOnClickListener(view -> {
            // Hiding this toolbar reveals the floating audio button in the hosting activity.
            audioView.setVisibility(View.GONE);
            viewHide(activity);
        });
    }

    private void initRepeatMode(Context activity, RadioGroup audio_setting_radio_group) {
        RadioButton rb = (RadioButton) audio_setting_radio_group.getChildAt(1);
        SharedPreferences prf = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean isRepeat = prf.getBoolean("audio_repeat", false);
        if (isRepeat) {
            rb.setCompoundDrawablesWithIntrinsicBounds( null, ResourcesCompat.getDrawable(getResources(), R.drawable.repeat_1, null),
                    null, null);

        } else {
            rb.setCompoundDrawablesWithIntrinsicBounds( null, ResourcesCompat.getDrawable(getResources(), R.drawable.repeat, null),
                    null, null);

        }
        rb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prf = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                // The state is re-read from preferences on each click, so the toggle flips
                // whatever was last stored: true switches to default repeat and the plain icon,
                // false to chapter repeat and repeat_1.
                boolean isRepeat = prf.getBoolean("audio_repeat", false);
                SharedPreferences.Editor prfEditor = prf.edit();
                AudioPlayer audioPlayer = AudioPlayer.getInstance(view.getContext());
                if (isRepeat) {
                    rb.setCompoundDrawablesWithIntrinsicBounds( null, getResources().getDrawable(R.drawable.repeat),
                            null, null);
                    audioPlayer.repeatMode = AudioPlayer.REPEAT_MODE_DEFAULT;
                    prfEditor.putBoolean("audio_repeat", false);
                } else {
                    rb.setCompoundDrawablesWithIntrinsicBounds( null, getResources().getDrawable(R.drawable.repeat_1),
                            null, null);
                    audioPlayer.repeatMode = AudioPlayer.REPEAT_MODE_CHAPTER;
                    prfEditor.putBoolean("audio_repeat", true);
                }
                prfEditor.apply();
            }
        });
    }

    /**
     * Shows a popup grid of numbered buttons, one per verse from 1 to maxVerseId, four per row
     * inside a scroll view, placed above the anchor button.
     */
    void buildVerseView(View parentView, int maxVerseId) {

        Context context = parentView.getContext();

        ScrollView parentScrollView = new ScrollView(context);
        LayoutParams scrollParams =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
        parentScrollView.setLayoutParams(scrollParams);

        TableLayout tableLayout = new TableLayout(context);
        int squareWidthDp=65;
        int squareWidth= (int) Util.convertDp2Px(context, squareWidthDp);
        final PopupWindow pop = new PopupWindow(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int row_split_count = 4;
        // Rounds up: 10 verses give 10/4=2 with remainder 2, so 3 rows, the last holding verses 9
        // and 10. A maxVerseId of 0 gives no rows.
        int rowCount = maxVerseId % row_split_count == 0 ? maxVerseId / row_split_count : (maxVerseId / row_split_count) + 1;
        for (int j = 0; j < rowCount; j++) {
            TableRow tableRow = new TableRow(context);
            TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT
            );
            tableRow.setLayoutParams(tableRowParams);

            for (int k = 0; k < row_split_count; k++) {
                // 1-based verse number; for example row j=1, column k=2 gives 1*4+2+1 = 7.
                final int index=j * row_split_count + k + 1;
                if (index <= maxVerseId) {
                    float bRatio = 0.6f;
                    Button btn = new Button(context);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(squareWidth, (int) (squareWidth * bRatio));
                    btn.setLayoutParams(params);
                    btn.setText("" + index);
                    btn.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color));
                    btn.setPadding(10, 10, 10, 10);
                    tableRow.addView(btn);
                    btn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pop.dismiss();
                            // Tapping a verse broadcasts an "onScrollToVerse" request limited to
                            // this app's package. It carries the stored first bible code, which is
                            // null when none is stored, and the verse number.
                            String bibleCode = getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("first_bible_code", null);
                            Intent intent = new Intent().setPackage(v.getContext().getPackageName());
                            intent.setAction("com.jalbeza.audio");
                            intent.putExtra("status", "onScrollToVerse");
                            intent.putExtra("bibleCode", bibleCode);
                            intent.putExtra("verseId", index);
                            v.getContext().sendBroadcast(intent);
                        }

                    });
                } else {
                    // Once a number passes maxVerseId the rest of the row is skipped, so only the
                    // last row can be short.
                    break;
                }
            }
            tableLayout.addView(tableRow);
        }
        parentScrollView.addView(tableLayout);

        pop.setContentView(parentScrollView);
        pop.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context,android.R.color.holo_green_light)));
        // Config for popup window
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        // Display popup at center of anchor view
        int[] location = new int[2];
        parentView.getLocationOnScreen(location);
        // The table is measured unconstrained before showing, because the popup has no size yet;
        // its natural width and height drive the placement.
        tableLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int popupWidth = tableLayout.getMeasuredWidth();
        int popupHeight = tableLayout.getMeasuredHeight();
        // Puts the popup's bottom at the anchor's top; for example, an anchor at x=300 and 100px
        // wide with a 260px-wide table gives center 350 and x=220.
        int anchorCenterX = location[0] + parentView.getWidth() / 2;
        int x = anchorCenterX - popupWidth / 2;
        int y = location[1] - popupHeight;
        pop.setAnimationStyle(R.style.AnimationPreview);
        pop.showAtLocation(parentView,
                Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Only an Activity context is searched for the floating button; any other context is ignored.
     */
    void viewHide(Context activity) {
        if (activity instanceof Activity) {
            ((Activity) activity).findViewById(R.id.fab_audio_view).setVisibility(View.VISIBLE);
        }
    }


    /**
     * The speed button opens a checked list of audioSpeedArray. A tap stores the string, marks its
     * row checked, closes the popup and updates the player if it is playing.
     */
    private void initAudioSpeed(Context activity, RadioGroup rg) {

        List<String> sList =Arrays.asList(audioSpeedArray) ;
        final ListPopupWindow popup = new ListPopupWindow(activity);
        RadioButton speedRB = (RadioButton) rg.getChildAt(0);
        ArrayAdapter<String> items = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_checked, audioSpeedArray);

        popup.setAdapter(items);
        popup.setHeight(LayoutParams.WRAP_CONTENT);
        popup.setWidth(Util.dip2px(activity, 130));
        popup.setAnchorView(speedRB);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // store the chosen speed
                SharedPreferences prf = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prf.edit();
                editor.putString("audio_speed_key", audioSpeedArray[position]);
                editor.apply();
                // mark the chosen speed as checked in the list
                ListView listView = popup.getListView();
                if (listView != null) {
                    listView.setItemChecked(position, true);
                }
                popup.dismiss();
                updateAudioSpeed(activity);

            }
        });

        // show the list and check the stored speed
        speedRB.setOnClickListener(view -> {

            popup.show();
            ListView listView = popup.getListView();
            if (listView != null) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // read the stored speed from SharedPreferences and get its index in the array
                SharedPreferences prf = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                String speedDef = prf.getString("audio_speed_key", "1X");
                // If the stored string is not one of the entries, the row at index 1 is checked
                // instead.
                int pos = sList.indexOf(speedDef);
                if (pos >= 0 && pos < audioSpeedArray.length) {
                    listView.setItemChecked(pos, true);
                } else {
                    listView.setItemChecked(1, true);
                }
            }


        });
    }

    /**
     * When nothing is playing the player is not touched here, and only the stored preference has
     * changed.
     */
    void updateAudioSpeed(Context context) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(context);

        if (audioPlayer.isPlaying()) {
            audioPlayer.updateAudioSpeed();
        }
    }

    /**
     * Sets up the timer picker, then restores any timer saved in preferences, either resuming the
     * countdown or clearing a timer that has expired.
     */
    void initSleepTimer(Context context, RadioGroup rg) {


        String[] timeArray = context.getResources().getStringArray(R.array.timer_array);
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, timeArray);
        RadioButton timerMRB = (RadioButton) rg.getChildAt(4);

        SharedPreferences prf = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        final ListPopupWindow popup = new ListPopupWindow(context);

        popup.setAdapter(timeAdapter);
        popup.setHeight(LayoutParams.WRAP_CONTENT);
        popup.setAnchorView(timerMRB);
        popup.setModal(true);
        popup.setWidth(Util.dip2px(context, 130));
        // The list position indexes both timer_array and sleepArray, so the two must list the
        // choices in the same order.
        popup.setOnItemClickListener((parent, view, position, id) -> {

            popup.dismiss();
            SharedPreferences.Editor editor = prf.edit();

            // Position 0 cancels the timer; removing the start time also makes a running countdown
            // stop at its next tick.
            if (position == 0) {
                timerMRB.setText(R.string.timer);
                editor.remove("sleep_timer");
                editor.remove("sleep_timer_start_time");
            } else if (position > 0 && position <= 2) {
                editor.putInt("sleep_timer", sleepArray[position]);
                editor.remove("sleep_timer_start_time");
                timerMRB.setText(timeArray[position]);
            } else {
                // For example, 15 minutes shows 900 seconds as "15:00" right away, and the
                // countdown starts.
                int timerMinutes = sleepArray[position];
                editor.putInt("sleep_timer", timerMinutes);
                editor.putLong("sleep_timer_start_time", System.currentTimeMillis());
                updateTimerLabel(context, timerMinutes * 60);
                startTimer(context);
            }
            editor.apply();

        });

        int timerMi = prf.getInt("sleep_timer", 0);
        SharedPreferences.Editor editor = prf.edit();
        if (timerMi == 0) {
            timerMRB.setText(R.string.timer);
            editor.remove("sleep_timer_start_time");
        } else if (timerMi < 0) {
            // A stored -1 or -2 is turned back into label index 1 or 2.
            timerMRB.setText(timeArray[timerMi * -1]);
            editor.remove("sleep_timer_start_time");
        } else {
            int timerSec = timerMi * 60;
            long time = prf.getLong("sleep_timer_start_time", 0);
            if (time > 0) {
                long currentTime = System.currentTimeMillis();
                // A timer already past its end is reset to 0 here, and the negative remainder then
                // passed to updateTimerLabel shows the plain timer text.
                if (currentTime >= time + timerSec * 1000) {
                    timerMRB.setText(R.string.timer);
                    editor.remove("sleep_timer_start_time");
                    editor.putInt("sleep_timer", 0);
                } else {
                    if (!isTimerRunning.get()) {
                        startTimer(context);
                    }
                }
                // Remaining seconds are the length minus the elapsed time; for example, 10 minutes
                // started 4 minutes ago gives 600000 - 240000 ms, or 360 s, shown as "06:00".
                updateTimerLabel(context, (int) ((timerSec * 1000L - (currentTime - time)) / 1000));
            } else {
                // A positive length without a start time is treated as no timer and reset to 0.
                editor.putInt("sleep_timer", 0);
            }
        }
        editor.apply();
        timerMRB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.show();
            }
        });
    }

    /**
     * Pauses the shared player if it is playing. When the "HAS_TTS" config flag is set and speech
     * is active, it sends a "stop" action to SpeakPlayService.
     */
    void sleepTimerFinished() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(getContext());
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();

        }

        if (Util.getBoolConfigValue("HAS_TTS")) {
            if ( SpeakPlayService.isSpeaking) {
                Intent speakIntent = new Intent(mainActivity, SpeakPlayService.class);
                speakIntent.setAction("stop");
                mainActivity.startService(speakIntent);
            }
        }

    }

    /**
     * Each tick re-reads preferences, so changes made from the picker take effect within a second.
     * The loop ends when the start time is missing or the time is up, and postDelayed runs it on
     * this view's message queue.
     */
    void startTimer(Context context) {
        Runnable run = new Runnable() {

            @Override
            public void run() {
                SharedPreferences prf = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                long time = prf.getLong("sleep_timer_start_time", 0);
                if (time <= 0) {
                    return;
                }
                SharedPreferences.Editor editor = prf.edit();
                long currentTime = System.currentTimeMillis();
                int timerMi = prf.getInt("sleep_timer", 0);
                // Minutes become milliseconds for comparison with the elapsed time; 5 minutes is
                // 300000 ms, and at 120000 ms elapsed the label shows 180 s as "03:00".
                timerMi = timerMi * 60000;
                if (timerMi > currentTime - time) {
                    postDelayed(this, 1000);
                    isTimerRunning.set(true);
                    updateTimerLabel(context, (int) ((timerMi - (currentTime - time)) / 1000));
                } else {
                    // On expiry both keys are removed, so a later restore finds no timer.
                    editor.remove("sleep_timer");
                    editor.remove("sleep_timer_start_time");
                    isTimerRunning.set(false);
                    sleepTimerFinished();
                    updateTimerLabel(context, 0);
                }
                editor.apply();
            }

        };
        isTimerRunning.set(true);
        postDelayed(run, 1000);
    }

    /**
     * Formats seconds as mm:ss, or as hh:mm:ss from one hour on. For example, 3725 gives 1 h, 2
     * min and 5 s, shown as "01:02:05", and 185 gives "03:05"; zero or less shows the timer
     * string.
     */
    private void updateTimerLabel(Context context, int seconds) {
        String timeStr;
        if (seconds <= 0) {
            timeStr = getResources().getString(R.string.timer);
        } else {
            final int hours = seconds / 3600;
            final int minutes = (seconds - hours * 3600) / 60;
            final int secs = seconds % 60;
            DecimalFormat mFormat = new DecimalFormat("00");
            if (hours > 0) {
                timeStr = mFormat.format(hours) + ":" + mFormat.format(minutes) + ":" + mFormat.format(secs);
            } else {
                timeStr = mFormat.format(minutes) + ":" + mFormat.format(secs);
            }
        }
        // The button is found through the activity's view tree rather than through this view, and
        // its text is set on the UI thread. Without a radio group of at least five children,
        // nothing changes.
        Activity activity = Util.getActivityFromContext(context);
        if (activity != null) {
            RadioGroup rg = activity.findViewById(R.id.audio_setting_radio_group);
            if (rg != null && rg.getChildCount() >= 5) {
                RadioButton timerRadioButton = (RadioButton) rg.getChildAt(4);
                String finalTimeStr = timeStr;
                activity.runOnUiThread(() -> timerRadioButton.setText(finalTimeStr));
            }
        }
    }
}
