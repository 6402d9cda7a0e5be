package com.jallanex.utils.takescreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.jallanex.util.takescreen.R;

/**
 * The launcher. Capture, record and edit image first show their help page (help_type 1, 2, 3,
 * used as the request code) unless its "don't show again" flag is set, and go on when it closes.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Settings shows the capture directory as the default save location; without it stored,
        // nothing can be saved.
        if (!prefs.contains("save_file_location")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("save_file_location", Logger.getCaptureDirectory());
            editor.putInt("save_location_index", 0);
            editor.apply();
        }

        int[] ids = {R.id.btn_capture, R.id.btn_record, R.id.btn_edit_image, R.id.btn_camera,
                R.id.btn_settings, R.id.btn_help};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_capture:
                startWithHelp(1, "not_again_show_help_capture");
                break;
            case R.id.btn_record:
                startWithHelp(2, "not_again_show_help_record");
                break;
            case R.id.btn_edit_image:
                startWithHelp(3, "not_again_show_help_image_edit");
                break;
            case R.id.btn_camera:
                startActivity(new Intent(this, CameraActivity.class));
                break;
            case R.id.btn_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.btn_help:
                startActivity(new Intent(this, HelpActivity.class).putExtra("help_type", 0));
                break;
        }
    }

    private void startWithHelp(int helpType, String notAgainKey) {
        if (prefs.getBoolean(notAgainKey, false)) {
            start(helpType);
        } else {
            startActivityForResult(new Intent(this, HelpActivity.class).putExtra("help_type", helpType), helpType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("takescreen:main", "help closed, request = " + requestCode);
        start(requestCode);
    }

    /**
     * 1 captures and 2 records through CapService, which opens this screen again when it stops;
     * 3 opens the editor with no image.
     */
    private void start(int job) {
        if (job == 1 || job == 2) {
            startService(new Intent(this, CapService.class).putExtra("type_run", job - 1));
            finish();
        } else if (job == 3) {
            startActivity(new Intent(this, EditImageActivity.class));
        }
    }
}
