/*
 * Shows help pages in a ViewPager and keeps one "don't show again" flag per help topic (capture,
 * record, image edit) in the "prefs" shared preferences. The "help_type" intent extra picks the
 * pages. Only the combined mode, type 0, shows the dot indicators and maps the pager position to a
 * topic. Each topic flag is loaded once in onCreate and mirrored into the single checkbox for the
 * topic on screen. Every checkbox click writes all three flags back. onCreate must assign prefs
 * before loading the flags and must find checkBox before updateCheckBox runs.
 */
package com.jallanex.utils.takescreen.help;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.support.v4.view.ViewPager;

import com.jallanex.util.takescreen.R;
import com.jallanex.utils.takescreen.HelpPagerAdapter;
import com.jallanex.utils.takescreen.Logger;

public class HelpActivity extends Activity implements View.OnClickListener{
    private final static String TAG = "takescreen:help";
    
    private SharedPreferences prefs;
    /**
     * In-memory copies of the three preference keys; they are loaded in onCreate and written back
     * together on every checkbox click.
     */
    private boolean notAgainShowHelpCapture = false;
    private boolean notAgainShowHelpRecord = false;
    private boolean notAgainShowHelpImageEdit = false;
    /**
     * Only consulted when helpType is 0; onPageSelected updates it.
     */
    private int currentPage = 0;
    // 0 shows all three help pages, 1 capture, 2 record, anything else image edit
    private int helpType = 0;
    
    /**
     * Assigned only when helpType is 0 and null otherwise, so each use sits behind a helpType == 0
     * check.
     */
    private ImageView firstIndicator;
    private ImageView secondIndicator;
    private ImageView thirdIndicator;

    private CheckBox checkBox;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(2130772020, 2130772021);
        setContentView(R.layout.activity_help);

        Intent intent = getIntent();
        // With no extra the value is 0, so all three pages are shown.
        helpType = intent.getIntExtra("help_type", 0);
        
        // Must come before loadNotAgainFlags, which reads from prefs.
        prefs = getSharedPreferences("prefs", Activity.MODE_PRIVATE);

        loadNotAgainFlags();
        
        ImageButton exitButton = (ImageButton) findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(this);
        
        checkBox = (CheckBox) findViewById(R.id.btn_checkbox);
        checkBox.setOnClickListener(this);
        
        LinearLayout indicatorLayout = (LinearLayout) findViewById(R.id.layout_indicator);
        // In single-topic modes the indicator views are never looked up and the whole indicator
        // row is hidden instead.
        if (helpType == 0) {
            firstIndicator = (ImageView) findViewById(R.id.first_indicator);
            secondIndicator = (ImageView) findViewById(R.id.second_indicator);
            thirdIndicator = (ImageView) findViewById(R.id.third_indicator);
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }
        
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new HelpPagerAdapter(getLayoutInflater(), helpType, this));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.logWarning(TAG, "onPageSelected position = " + position);
                currentPage = position;
                
                // In single-topic modes the checkbox already shows the one topic's flag, so page
                // changes leave it alone.
                if (helpType == 0) {
	                firstIndicator.setImageResource(R.drawable.dot_off);
	                secondIndicator.setImageResource(R.drawable.dot_off);
	                thirdIndicator.setImageResource(R.drawable.dot_off);
	                // Every position other than 0 and 1 maps to the third topic, e.g. position 2
	                // lights the third dot and shows the image edit flag.
	                if (position == 0) {
	                    firstIndicator.setImageResource(R.drawable.dot_on);
	                    checkBox.setChecked(notAgainShowHelpCapture);
	                } else if (position == 1) {
	                    secondIndicator.setImageResource(R.drawable.dot_on);
	                    checkBox.setChecked(notAgainShowHelpRecord);
	                } else {
	                    thirdIndicator.setImageResource(R.drawable.dot_on);
	                    checkBox.setChecked(notAgainShowHelpImageEdit);
	                }
                }
            }
            
        });
        
        // Set before any user action, so every later finish, whether from the exit button or back,
        // reports RESULT_OK.
        setResult(Activity.RESULT_OK);
        // currentPage is still 0 here, so in combined mode the checkbox starts with the capture
        // flag.
        updateCheckBox();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that the closing animation replaces the default one.
        overridePendingTransition(2130771997, 2130771999);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Logger.logTrace(TAG, "onClick");
        switch (id) {
        case R.id.btn_exit:
            Logger.logDebug(TAG, "btn_exit");
            finish();
            break;
        case R.id.btn_checkbox:
            Logger.logDebug(TAG, "btn_checkbox");
            // Uses the same topic mapping as updateCheckBox. For example, helpType 0 on page 2
            // sets the image edit flag, and an unknown helpType such as 5 also sets the image edit
            // flag.
            if (helpType == 0) {
	            if (currentPage == 0) {
	                notAgainShowHelpCapture = checkBox.isChecked();
	            } else if (currentPage == 1) {
	                notAgainShowHelpRecord = checkBox.isChecked();
	            } else {
	                notAgainShowHelpImageEdit = checkBox.isChecked();
	            }
            } else if (helpType == 1) {
            	notAgainShowHelpCapture = checkBox.isChecked();
            } else if (helpType == 2) {
                notAgainShowHelpRecord = checkBox.isChecked();
            } else {
            	notAgainShowHelpImageEdit = checkBox.isChecked();
            }
            Logger.logWarning(TAG, "init mNotAgainShowHelpCapture = " + notAgainShowHelpCapture);
            Logger.logWarning(TAG, "init mNotAgainShowHelpRecord = " + notAgainShowHelpRecord);
            Logger.logWarning(TAG, "init mNotAgainShowHelpImageEdit = " + notAgainShowHelpImageEdit);                
            // Writes all three flags, not just the changed one; the unchanged ones keep the values
            // loaded earlier.
            saveNotAgainFlags();
            break;
        default:
            break;
        }
    }

    /**
     * A missing key reads as false, so that topic's help still counts as wanted.
     */
    public void loadNotAgainFlags() {
        notAgainShowHelpCapture = prefs.getBoolean("not_again_show_help_capture", false);
        notAgainShowHelpRecord= prefs.getBoolean("not_again_show_help_record", false);
        notAgainShowHelpImageEdit = prefs.getBoolean("not_again_show_help_image_edit", false);
        Logger.logWarning(TAG, "init mNotAgainShowHelpCapture = " + notAgainShowHelpCapture);
        Logger.logWarning(TAG, "init mNotAgainShowHelpRecord = " + notAgainShowHelpRecord);
        Logger.logWarning(TAG, "init mNotAgainShowHelpImageEdit = " + notAgainShowHelpImageEdit);
    }
    
    /**
     * Picks the flag for the topic on screen, from currentPage in combined mode and from helpType
     * otherwise.
     */
    public void updateCheckBox() {
        if (helpType == 0) {
	        if (currentPage == 0) {
	            checkBox.setChecked(notAgainShowHelpCapture);
	        } else if (currentPage == 1) {
	            checkBox.setChecked(notAgainShowHelpRecord);
	        } else {
	            checkBox.setChecked(notAgainShowHelpImageEdit);
	        }
        } else if (helpType == 1) {
            checkBox.setChecked(notAgainShowHelpCapture);
        } else  if (helpType == 2) {
        	checkBox.setChecked(notAgainShowHelpRecord);
        } else {
            checkBox.setChecked(notAgainShowHelpImageEdit);
        }
    }
    
    public void saveNotAgainFlags() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("not_again_show_help_capture", notAgainShowHelpCapture);
        editor.putBoolean("not_again_show_help_record", notAgainShowHelpRecord);
        editor.putBoolean("not_again_show_help_image_edit", notAgainShowHelpImageEdit);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background without returning a result.
        editor.apply();
    }
}
