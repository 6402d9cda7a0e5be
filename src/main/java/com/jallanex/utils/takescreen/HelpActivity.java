/*
 * Shows help pages in a `ViewPager` with a "don't show again" checkbox for each of three topics:
 * capture, record and image editing. The `help_type` extra picks the layout. 0 shows dot
 * indicators and ties the checkbox to the page on screen. Any other value hides the dots and ties
 * it to one topic: 1 capture, 2 record, anything else image editing. The three flags are read from
 * the `prefs` `SharedPreferences` in `onCreate`, and all are written back each time the checkbox
 * is clicked. The exit button shows a loaded interstitial ad if there is one and otherwise
 * finishes, with custom transitions on entry and exit.
 */
package com.jallanex.utils.takescreen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jallanex.util.takescreen.R;

public class HelpActivity extends Activity implements View.OnClickListener {

	private CheckBox checkBox;

	private ImageView dot1;
	private ImageView dot2;
	private ImageView dot3;

	/**
	 * Mirror the three preference keys and always change together with them.
	 */
	private boolean notAgainCapture = false;
	private boolean notAgainRecord = false;
	private boolean notAgainImageEdit = false;

	/**
	 * Last page reported by the pager. It is read only when `helpType` is 0.
	 */
	private int currentPage = 0;

	private int helpType = 0;

	private com.google.android.gms.ads.InterstitialAd interstitialAd;

	private SharedPreferences prefs;

	/**
	 * Returns true only when the ad is actually shown, after resetting the capture count. The exit
	 * handler finishes only on false, so the activity stays open while an ad is shown.
	 */
	public boolean showInterstitialAds() {
		Logger.logTrace("takescreen:help", "showInterstitialAds");
		if (interstitialAd == null) {
			return false;
		}

		if (interstitialAd.isLoaded()) {
			Logger.setCaptureCount(0, this);
			interstitialAd.show();
			Logger.logInfo("takescreen:help", "show ads");
			return true;
		}

		return false;
	}

	/**
	 * Picks the flag the same way the checkbox click does. For example, type 0 on page 2 shows the
	 * image-edit flag, and type 5 also falls through to image edit.
	 */
	public void updateCheckBox() {
		if (helpType == 0) {
			if (currentPage == 0) {
				checkBox.setChecked(notAgainCapture);
			} else if (currentPage == 1) {
				checkBox.setChecked(notAgainRecord);
			} else {
				checkBox.setChecked(notAgainImageEdit);
			}
		} else {
			if (helpType == 1) {
				checkBox.setChecked(notAgainCapture);
			} else if (helpType == 2) {
				checkBox.setChecked(notAgainRecord);
			} else {
				checkBox.setChecked(notAgainImageEdit);
			}
		}
	}

	/**
	 * A key that was never saved reads as false, so help is shown by default.
	 */
	public void loadPreferences() {
		notAgainCapture = prefs.getBoolean("not_again_show_help_capture", false);
		notAgainRecord = prefs.getBoolean("not_again_show_help_record", false);
		notAgainImageEdit = prefs.getBoolean("not_again_show_help_image_edit", false);

		Logger.logWarning("takescreen:help", "init mNotAgainShowHelpCapture = " + notAgainCapture);
		Logger.logWarning("takescreen:help", "init mNotAgainShowHelpRecord = " + notAgainRecord);
		Logger.logWarning("takescreen:help", "init mNotAgainShowHelpImageEdit = " + notAgainImageEdit);
	}

	/**
	 * Writes all three flags in one edit. `apply` commits in the background.
	 */
	public void savePreferences() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("not_again_show_help_capture", notAgainCapture);
		editor.putBoolean("not_again_show_help_record", notAgainRecord);
		editor.putBoolean("not_again_show_help_image_edit", notAgainImageEdit);
		editor.apply();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public void onClick(View v) {
		Logger.logTrace("takescreen:help", "onClick");

		// A `CheckBox` has already toggled when its click listener runs, so `isChecked` returns
		// the new state.
		switch (v.getId()) {
			case R.id.checkbox:
				Logger.logDebug("takescreen:help", "btn_checkbox");
				if (helpType == 0) {
					if (currentPage == 0) {
						notAgainCapture = checkBox.isChecked();
					} else if (currentPage == 1) {
						notAgainRecord = checkBox.isChecked();
					} else {
						notAgainImageEdit = checkBox.isChecked();
					}
				} else {
					if (helpType == 1) {
						notAgainCapture = checkBox.isChecked();
					} else if (helpType == 2) {
						notAgainRecord = checkBox.isChecked();
					} else {
						notAgainImageEdit = checkBox.isChecked();
					}
				}
				Logger.logWarning("takescreen:help", "init mNotAgainShowHelpCapture = " + notAgainCapture);
				Logger.logWarning("takescreen:help", "init mNotAgainShowHelpRecord = " + notAgainRecord);
				Logger.logWarning("takescreen:help", "init mNotAgainShowHelpImageEdit = " + notAgainImageEdit);
				// Saved on every toggle rather than on exit, so closing the activity any other way
				// loses nothing.
				savePreferences();
				break;
			case R.id.btn_exit:
				Logger.logDebug("takescreen:help", "btn_exit");
				if (!showInterstitialAds()) {
					finish();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opening transition, paired with the closing one in `finish`.
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

		setContentView(R.layout.help_layout);
		helpType = getIntent().getIntExtra("help_type", 0);

		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// Flags must be loaded before `updateCheckBox` runs at the end of `onCreate`.
		loadPreferences();

		ImageButton hButton = (ImageButton) findViewById(R.id.btn_exit);
		hButton.setOnClickListener(this);

		checkBox = (CheckBox) findViewById(R.id.checkbox);
		checkBox.setOnClickListener(this);

		LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dot_layout);

		// The dots are looked up only for type 0, and `onPageSelected` touches them only under the
		// same test, so they are never used while null.
		if (helpType == 0) {
			dot1 = (ImageView) findViewById(R.id.dot_01);
			dot2 = (ImageView) findViewById(R.id.dot_02);
			dot3 = (ImageView) findViewById(R.id.dot_03);
		} else {
			dotLayout.setVisibility(View.GONE);
		}

		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(new HelpPagerAdapter(getLayoutInflater(), helpType, this));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Logger.logWarning("takescreen:help", "onPageSelected position = " + position);

				// Tracked for every type, but the dots and checkbox are refreshed here only for
				// type 0.
				currentPage = position;

				if (helpType == 0) {
					dot1.setImageResource(R.drawable.dot_off);
					dot2.setImageResource(R.drawable.dot_off);
					dot3.setImageResource(R.drawable.dot_off);

					if (position == 0) {
						dot1.setImageResource(R.drawable.dot_on);
						checkBox.setChecked(notAgainCapture);
					} else if (position == 1) {
						dot2.setImageResource(R.drawable.dot_on);
						checkBox.setChecked(notAgainRecord);
					} else {
						dot3.setImageResource(R.drawable.dot_on);
						checkBox.setChecked(notAgainImageEdit);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

		// Set before any exit, so whichever way the activity finishes, the caller gets
		// `RESULT_OK`.
		setResult(RESULT_OK);
		// Syncs the checkbox for the first page shown, before any `onPageSelected` call.
		updateCheckBox();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
