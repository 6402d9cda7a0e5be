/*
 * Shows and saves capture and recording settings in the private SharedPreferences file "prefs",
 * which the activity opens into static fields that the nested fragment reuses. On creation the
 * activity also scans the output of the mount command for writable external mount points. In
 * onResume the fragment copies the stored values into its fields, registers itself as the change
 * listener of each list preference, and rebuilds every summary. A list change is parsed to an int,
 * stored and re-summarised. Clicks on the plain preferences open dialogs: a folder browser, a
 * widget preview with two seek bars, and checkbox lists whose adapters hold the ticks until OK
 * writes them.
 */
package com.jallanex.utils.takescreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jallanex.util.takescreen.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen that hosts the {@link SettingsFragment}.
 */
public class SettingsActivity extends PreferenceActivity {
    /** the prefs variable */
    private static SharedPreferences prefs;
    /** the editor variable */
    private static Editor editor;
    /** the sdcard path */
    private String sdcardPath = "";
    /** writable external mount points */
    private HashSet<String> mountedPaths;

    /**
     * find external mounts by parsing the output of the mount command
     * @return result be Hashset of String
     */
    public static HashSet<String> findExternalMounts() {
        // Collects the mount point paths; being a set, it drops a path that appears on more than
        // one line of the output.
        HashSet<String> rv = new HashSet<String>();
        // Holds the whole command output; if the process cannot start it stays "" and the parsing
        // below finds no match, so the method returns an empty set.
        String buf = "";
        try {
            // Runs the mount command with stderr merged into stdout, so any error text arrives on
            // the same stream and is dropped by the line filter like other non-matching lines.
            final Process process =
                new ProcessBuilder()
                .command("mount")
                .redirectErrorStream(true)
                .start();
            // The output is read to its end before waiting for the command to exit, so a long
            // output cannot fill the pipe and block the command.
            final InputStream is = process.getInputStream();
            // Reads in 1024-byte chunks until read returns -1 at end of stream.
            final byte [] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                // Each chunk is decoded with the platform default charset and appended to the
                // growing string.
                buf = buf + new String(buffer, 0, read);
            }
            is.close();
            // Waits for the command only after its output is drained; the exit status is not
            // checked, so whatever output was read is parsed either way.
            process.waitFor();
        } catch (final Exception e) {
            // Any failure to start, read or wait is printed and swallowed, so the caller gets
            // whatever mounts can be parsed from the text read before the failure.
            e.printStackTrace();
        }
        // Splitting "" yields a single empty line, which matches nothing below.
        final String[] lines = buf.split("\n");
        for (final String line : lines) {
            // Lines that mention "asec" in any letter case are skipped before the pattern test.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                // Case-insensitive: the line must contain "vold", then later one of the listed
                // filesystem names, then later "rw"; a line with "rw" before the filesystem name
                // is rejected.
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    // Splits on single spaces; runs of spaces give empty tokens, which fail the
                    // "/" test below.
                    final String [] parts = line.split(" ");
                    for (final String part : parts) {
                        // For a line "/dev/block/vold/179:33 /storage/sdcard1 vfat rw,dirsync",
                        // the device token contains "vold" and is skipped, "vfat" and "rw,dirsync"
                        // lack a leading "/", so only "/storage/sdcard1" is added.
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold")) {
                                rv.add(part);
                                Logger.logDebug("takescreen:settings", "part = " + part);
                            }
                    }
                }
            }
        }
        // Empty when the command failed or no line matched.
        return rv;
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the closing animation pair to the transition that super.finish() starts.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

	@Override
	protected boolean isValidFragment(final String fragmentName) {
		// PreferenceActivity calls this before it builds a fragment named in its launch intent;
		// only SettingsFragment is accepted, and any other name is refused.
		return SettingsFragment.class.getName().equals(fragmentName);
	}

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the opening animation pair to the transition into this activity.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

		// Puts the fragment in the content area; the fragment reads prefs only from onResume and
		// later callbacks, which run after this method has assigned it below.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        // Stored in static fields so the static nested fragment and its dialogs reach the same
        // file through SettingsActivity.prefs.
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        editor = prefs.edit();
        Logger.logWarning("takescreen:settings", "internal:"+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Logger.logWarning("takescreen:settings", "external:"+getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        // Runs synchronously here, so onCreate waits until the mount command ends.
        mountedPaths = findExternalMounts();
        if (mountedPaths.size() > 0) {
            // HashSet iteration has no defined order, so with several mounts any one of them may
            // become sdcardPath.
            final Iterator<String> iter = mountedPaths.iterator();
            if (iter.hasNext())
                sdcardPath = iter.next();
        }
        // Logged as "" when no external mount was found.
        Logger.logError("takescreen:settings", "sdcard path = "+sdcardPath);
    }

    /**
     * Fragment holding the app preferences and the dialogs opened from them.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, AdapterView.OnItemClickListener {
        /** the recordAudio variable */
        private boolean recordAudio = false;
        /** the capture quality variable */
        private int captureQuality = 0;
        /** the record resolution variable */
        private int recordResolution = 0;
        /** the recordBitRate variable */
        private int recordBitRate = 0;
        /** the recordFrameRate variable */
        private int recordFrameRate = 0;
        /** the stopButtonPosition variable */
        private int stopButtonPosition = 0;

        /** whether the saved info toast is shown */
        private boolean savedInfoDisplay = false;
        /** the save location index variable */
        private int saveLocationIndex = 0;
        /** the capture area variable */
        private int captureArea = 0;
        /**
         * Directory most recently listed in the folder dialog; its OK button stores this path as
         * save_file_location.
         */
        private String currentPath;
        /**
         * Parallel to displayNames: entry i is the path opened when row i is tapped.
         */
        private List<String> folderPaths = new ArrayList<String>();
        /**
         * Row texts of the folder dialog; the FolderAdapter holds this same list object, so
         * listFolder refilling it changes what the adapter shows once it is notified.
         */
        private ArrayList<String> displayNames = new ArrayList<String>();
        /**
         * The folder dialog always opens here, and every non-root listing gets a row that jumps
         * back to it.
         */
        private String rootPath = "/";
        /**
         * Label in the folder dialog showing the current path; onItemClick updates it after each
         * navigation.
         */
        private TextView pathText;
        private FolderAdapter folderAdapter;
        /**
         * Holds the dialog most recently shown by showFolderDialog or showWidgetDialog.
         */
        private AlertDialog dialog = null;
        /**
         * widgetTransparency and widgetSize are the saved values; the temp pair follows the seek
         * bars and is copied over them only when the widget dialog's OK is pressed.
         */
        private int widgetTransparency = 0, widgetSize = 0,
                tempTransparency = 0, tempSize = 0;
        private FrameLayout widgetView;
        private LinearLayout[] buttonLayouts = new LinearLayout[8];
        /**
         * Pixel size of R.dimen.dp_size, read in onCreate and passed with the size setting to
         * Logger.calcWidgetSize for the preview buttons.
         */
        private int dpSize = 0;
        private boolean showResultPopup = false;
        private boolean captureNotification;
        private boolean captureOverlay;
        private boolean captureShake;
        private boolean captureVibe = false;
        private boolean recordOverlay;

        /**
         * Each adapter is built anew whenever its dialog opens, seeded from the current fields,
         * and read back by that dialog's OK handler.
         */
        private ResultAdapter resultAdapter;
        private CaptureAdapter captureAdapter;
        private RecordAdapter recordAdapter;

        /**
         * Preference references are looked up by key in onCreate; their casts require the XML to
         * declare these exact types.
         */
        private ListPreference saveLocationPref;
        private Preference showTouchesPref;
        private SwitchPreference recordAudioPref;
        private ListPreference captureAreaPref;
        private ListPreference captureQualityPref;
        private ListPreference recordResolutionPref;
        private ListPreference recordBitRatePref;
        private ListPreference recordFrameRatePref;
        private ListPreference stopButtonPref;
        private Preference widgetSettingsPref;
        private Preference captureMethodPref;
        private Preference captureNoticePref;
        private Preference recordMethodPref;

        /**
         * Reports whether at least one activity resolves the intent; MATCH_DEFAULT_ONLY limits the
         * query to activities that accept CATEGORY_DEFAULT, the category startActivity requires of
         * an implicit intent.
         */
        public boolean canHandleIntent(final Context context, final Intent queryIntent) {
            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> resolveInfo =
                    packageManager.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo.size() > 0)
                return true;
            return false;
        }

        /**
         * Returns null for a null or empty path, else the refilled displayNames list; currentPath
         * is updated only in the non-null case.
         */
        private ArrayList<String> listFolder(final String path) {
            ArrayList<String> list = null;
            if (path != null && path.length() > 0) {
                currentPath = path;
                // Both lists are cleared together so row positions stay aligned with folderPaths.
                displayNames.clear();
                folderPaths.clear();
                final File file = new File(path);
                // listFiles returns null for a path that cannot be read or is not a directory; the
                // listing then holds just the two navigation rows, or nothing at the root.
                final File[] contents = file.listFiles();
                final File parentFile = file;
                // Outside the root the first two rows jump to the root and to the parent; at
                // "/storage/emulated" they are "/"→"/" and "../"→"/storage", and sorted subfolders
                // follow.
                if (!path.equals(rootPath)) {
                    displayNames.add(rootPath);
                    folderPaths.add(rootPath);
                    displayNames.add("../");
                    folderPaths.add(parentFile.getParent());
                }
                if (contents != null) {
                    // File sorts by its path string, so folders appear in path order.
                    Arrays.sort(contents);
                    for (int i = 0; i < contents.length; i++) {
                        final File pathFile = contents[i];
                        // Plain files are left out; only directories get a row, shown with a
                        // trailing "/".
                        if (pathFile.isDirectory()) {
                            folderPaths.add(pathFile.getPath());
                            displayNames.add(pathFile.getName() + "/");
                        }
                    }
                }
                list = displayNames;
            }
            return list;
        }

        /**
         * Always opens at rootPath, so every session starts browsing from the top.
         */
        private void showFolderDialog() {
            final ArrayList<String> list = this.listFolder(rootPath);
            // listFolder gives null only for a null or empty path, in which case an error box
            // replaces the browser.
            if (list == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GalleryAlertDialogStyle);
                builder.setTitle("[ / ]").setMessage(R.string.cannot_be_read).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).show();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GalleryAlertDialogStyle);
                final View dialogView = View.inflate(getActivity(), R.layout.folder_select_layout, null);
                final ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
                pathText = (TextView) dialogView.findViewById(R.id.path);
                // Shows the path being browsed; onItemClick rewrites it after every move.
                pathText.setText(getString(R.string.selected_path) + ": " + currentPath);
                builder.setView(dialogView);
                builder.setTitle(R.string.choose_folder);
                folderAdapter = new FolderAdapter(getActivity(), list);
                listView.setAdapter(folderAdapter);
                // Row taps go to this fragment's onItemClick, which relists in place rather than
                // closing the dialog.
                listView.setOnItemClickListener(this);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Editor edit = SettingsActivity.prefs.edit();
                        // Index 2 marks a custom folder; onPreferenceChange declined this index so
                        // that it is stored only here, together with the chosen path.
                        edit.putInt("save_location_index", 2);
                        edit.putString("save_file_location", currentPath);
                        edit.apply();
                        saveLocationIndex = 2;
                        // Refreshes the summary, which re-reads save_file_location; apply() has
                        // already updated the in-memory prefs.
                        setSaveLocationSummary(saveLocationPref, saveLocationIndex);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.show();
            }
        }

        private void showWidgetDialog() {
            // Initial button edge from the stored size, computed the same way as in the live
            // preview below.
            final int buttonSize = Logger.calcWidgetSize(widgetSize, dpSize);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GalleryAlertDialogStyle);
            final View dialogView = View.inflate(getActivity(), R.layout.widget_settings_layout, null);
            // Seed the temp values so OK without moving either bar saves the current settings
            // unchanged.
            tempSize = widgetSize;
            tempTransparency = widgetTransparency;
            widgetView = (FrameLayout) dialogView.findViewById(R.id.ticker);
            // Preview opacity comes from the stored percentage, mapped by Logger.percentToScale.
            widgetView.setAlpha(Logger.percentToScale(widgetTransparency));

            // One LayoutParams instance shared by all four preview buttons, with equal width and
            // height.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            final int[] buttonIds = new int[]{R.id.btn_take, R.id.btn_draw, R.id.btn_exit, R.id.btn_move};
            for (final int buttonId : buttonIds) {
                dialogView.findViewById(buttonId).setLayoutParams(layoutParams);
            }

            final SeekBar transparencySeekBar = (SeekBar) dialogView.findViewById(R.id.widget_transparency_seekbar);
            // Set before the listener is attached, so this initial position fires no preview
            // update.
            transparencySeekBar.setProgress(widgetTransparency);
            transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    Logger.logDebug("takescreen:settings", "transparency progress = " + progress);
                    // Only the temp value changes; the saved transparency stays as it was until
                    // OK.
                    tempTransparency = progress;
                    widgetView.setAlpha(Logger.percentToScale(progress));
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            final SeekBar sizeSeekBar = (SeekBar) dialogView.findViewById(R.id.widget_size_seekbar);
            sizeSeekBar.setProgress(widgetSize);
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    Logger.logDebug("takescreen:settings", "size progress = " + progress);
                    // Only the temp value changes; the saved size stays as it was until OK.
                    tempSize = progress;
                    // buttons stay square
                    final int width = Logger.calcWidgetSize(tempSize, dpSize);
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                    final int[] buttonIds = new int[]{R.id.btn_take, R.id.btn_draw, R.id.btn_exit, R.id.btn_move};
                    for (final int buttonId : buttonIds) {
                        dialogView.findViewById(buttonId).setLayoutParams(layoutParams);
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            builder.setView(dialogView);
            builder.setTitle(R.string.widget_settings);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Commits the previewed values both to the fields and to the prefs file;
                    // Cancel keeps the old ones because the temp pair is reseeded on the next
                    // open.
                    widgetTransparency = tempTransparency;
                    widgetSize = tempSize;
                    final Editor edit = SettingsActivity.prefs.edit();
                    edit.putInt("widget_transparency", tempTransparency);
                    edit.putInt("widget_size", tempSize);
                    edit.apply();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.show();
        }

        private void showRecordDialog() {
            // Two slots, one per row of the record dialog.
            final boolean[] checkedStates = new boolean[2];
            final View dialogView = View.inflate(getActivity(), R.layout.capture_setting_dialog, null);
            final ListView listView = (ListView) dialogView.findViewById(R.id.listview);
            // The row labels come from the adapter's own list; the array passed here sets how many
            // rows the list has.
            this.recordAdapter = new RecordAdapter(getActivity(), android.R.layout.simple_list_item_checked,
                    new String[]{getString(R.string.record_notification), getString(R.string.record_overlay)});
            listView.setAdapter(this.recordAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Casts the tapped row view itself to CheckBox.
                    final boolean checked = ((CheckBox) view).isChecked();
                    Logger.logDebug("takescreen:settings", "position = " + position + ", checked = " + checked);
                    checkedStates[position] = checked;
                }
            });

            new AlertDialog.Builder(getActivity(), R.style.GalleryAlertDialogStyle).setTitle(R.string.record_method).setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            final Editor edit = SettingsActivity.prefs.edit();
                            // Only the overlay tick is read; the notification row is fixed on by
                            // the adapter, so record_notification is not written.
                            recordOverlay = recordAdapter.checkedStates[1];
                            edit.putBoolean("record_overlay", recordOverlay);
                            edit.apply();
                            // Rebuilds the summary from the updated field.
                            updateRecordSummary();
                        }
                    })

                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                        }
                    }).create().show();
        }

        private void showCaptureDialog() {
            // Three slots, one per row of the capture dialog.
            final boolean[] checkedStates = new boolean[3];
            final View dialogView = View.inflate(getActivity(), R.layout.capture_setting_dialog, null);
            final ListView listView = (ListView) dialogView.findViewById(R.id.listview);
            this.captureAdapter = new CaptureAdapter(getActivity(), android.R.layout.simple_list_item_checked,
                    new String[]{getString(R.string.capture_notification), getString(R.string.capture_overlay), getString(R.string.capture_shake)});
            listView.setAdapter(this.captureAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Casts the tapped row view itself to CheckBox.
                    final boolean checked = ((CheckBox) view).isChecked();
                    Logger.logDebug("takescreen:settings", "position = " + position + ", checked = " + checked);
                    checkedStates[position] = checked;
                }
            });

            new AlertDialog.Builder(getActivity(), R.style.GalleryAlertDialogStyle).setTitle(R.string.capture_method).setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            final Editor edit = SettingsActivity.prefs.edit();
                            // Rows 1 and 2 are read; row 0 is fixed on by the adapter, so
                            // capture_notification is not written here.
                            captureOverlay = captureAdapter.checkedStates[1];
                            captureShake = captureAdapter.checkedStates[2];
                            edit.putBoolean("capture_overlay", captureOverlay);
                            edit.putBoolean("capture_shake", captureShake);
                            edit.apply();
                            // Rebuilds the summary from the updated fields.
                            updateCaptureSummary();
                        }
                    })

                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                        }
                    }).create().show();
        }

        private void showResultDialog() {
            // Three slots, one per row of the notice dialog.
            final boolean[] checkedStates = new boolean[3];
            final View dialogView = View.inflate(getActivity(), R.layout.capture_setting_dialog, null);
            final ListView listView = (ListView) dialogView.findViewById(R.id.listview);
            this.resultAdapter = new ResultAdapter(getActivity(), android.R.layout.simple_list_item_checked,
                    new String[]{getString(R.string.popup), getString(R.string.tost_notification), getString(R.string.vibration)});
            listView.setAdapter(this.resultAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Casts the tapped row view itself to CheckBox.
                    final boolean checked = ((CheckBox) view).isChecked();
                    Logger.logDebug("takescreen:settings", "position = " + position + ", checked = " + checked);
                    checkedStates[position] = checked;
                }
            });

            new AlertDialog.Builder(getActivity(), R.style.GalleryAlertDialogStyle).setTitle(R.string.capture_notice).setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            final Editor edit = SettingsActivity.prefs.edit();
                            // All three rows are toggleable here, so each is copied to its field
                            // and key.
                            showResultPopup = resultAdapter.checkedStates[0];
                            savedInfoDisplay = resultAdapter.checkedStates[1];
                            captureVibe = resultAdapter.checkedStates[2];
                            edit.putBoolean("show_result_popup", showResultPopup);
                            edit.putBoolean("saved_info_display", savedInfoDisplay);
                            edit.putBoolean("capture_vibe", captureVibe);
                            edit.apply();
                            // Rebuilds the summary from the three updated fields.
                            updateResultSummary();
                        }
                    })

                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                        }
                    }).create().show();
        }

        /**
         * update record summary.
         */
        public void updateRecordSummary() {
            // The notification label always leads; the overlay label is appended with "/", giving
            // "<notification>/<overlay>" when the overlay is on.
            String summary = getString(R.string.record_notification);
            if (recordOverlay)
                summary += "/" + getString(R.string.record_overlay);
            recordMethodPref.setSummary(summary);
        }

        /**
         * set save location summary.
         * @param preference the preference
         * @param position the position
         */
        public void setSaveLocationSummary(final Preference preference, final int position) {
            // position indexes save_location_index_entries and must lie inside that array. With
            // prefs null the path part is left off; an unset key falls back to
            // Logger.getCaptureDirectory().
            final Resources res = getActivity().getResources();
            // Inside the fragment, prefs is the activity's static field.
            final String locations[] = res.getStringArray(R.array.save_location_index_entries);
            String path = "";
            if (prefs != null)
                path = prefs.getString("save_file_location", Logger.getCaptureDirectory());
            if (path != null && path.length() > 0)
                preference.setSummary(locations[position] + " : " + path);
            else
                preference.setSummary(locations[position]);
        }

        public void saveInt(final String prefKey, final int prefValue) {
            // With prefs still null the value is dropped without any write.
            if (prefs != null) {
                final Editor edit = prefs.edit();
                edit.putInt(prefKey, prefValue);
                edit.apply();
            }
        }

        public void saveBoolean(final String prefKey, final boolean prefValue) {
            // With prefs still null the value is dropped without any write.
            if (prefs != null) {
                final Editor edit = prefs.edit();
                edit.putBoolean(prefKey, prefValue);
                edit.apply();
            }
        }

        public void updateCaptureSummary() {
            // The notification label always leads; overlay then shake are appended with "/" when
            // on, for example "<notification>/<shake>" with overlay off.
            String summary = getString(R.string.capture_notification);
            if (captureOverlay)
                summary += "/" + getString(R.string.capture_overlay);
            if (captureShake)
                summary += "/" + getString(R.string.capture_shake);
            captureMethodPref.setSummary(summary);
        }

        /**
         * set capture area summary.
         * @param preference the preference
         * @param position the position
         */
        public void setCaptureAreaSummary(final Preference preference, final int position) {
            final Resources res = getActivity().getResources();
            // position indexes capture_area_entries and must lie within that array.
            final String areas[] = res.getStringArray(R.array.capture_area_entries);
            preference.setSummary(areas[position]);
        }

        public void updateResultSummary() {
            String summary = "";
            if (showResultPopup)
                summary += getString(R.string.popup);
            if (savedInfoDisplay) {
                if (summary.length() > 0)
                    summary += "/";
                summary += getString(R.string.tost_notification);
            }
            if (captureVibe) {
                if (summary.length() > 0)
                    summary += "/";
                summary += getString(R.string.vibration);
            }
            captureNoticePref.setSummary(summary);
        }

        /**
         * set capture quality summary.
         * @param preference the preference
         * @param position the position
         */
        public void setCaptureQualitySummary(final Preference preference, final int position) {
            final Resources res = getActivity().getResources();
            // Reads the quality summaries array, not an entries array; position must lie within
            // it.
            final String areas[] = res.getStringArray(R.array.capture_quality_summaries);
            preference.setSummary(areas[position]);
        }

        /**
         * Copies stored values into the fields and then into the widgets; an index read here out
         * of range for its array makes the summary setter throw.
         */
        public void loadPreferences() {
            // When prefs is null the fields keep their current values, which start as zero or
            // false, and the widgets are still refreshed from them.
            if (prefs != null) {
                captureArea = prefs.getInt("capture_area", 0);
                saveLocationIndex = prefs.getInt("save_location_index", 0);
                recordAudio = prefs.getBoolean("record_audio", false);
                captureQuality = prefs.getInt("capture_quality", 0);
                recordResolution = prefs.getInt("record_resolution", 0);
                recordBitRate = prefs.getInt("record_bit_rate", 0);
                recordFrameRate = prefs.getInt("record_frame_rate", 0);
                savedInfoDisplay = prefs.getBoolean("saved_info_display", false);
                stopButtonPosition = prefs.getInt("stop_button_position", 0);
                // Defaults used before the widget dialog first saves: transparency 26 and size 10,
                // in the units the seek bars use.
                widgetTransparency = prefs.getInt("widget_transparency", 26);
                widgetSize = prefs.getInt("widget_size", 10);
                showResultPopup = prefs.getBoolean("show_result_popup", true);
                captureNotification = prefs.getBoolean("capture_notification", true);
                captureOverlay = prefs.getBoolean("capture_overlay", true);
                captureShake = prefs.getBoolean("capture_shake", false);
                captureVibe = prefs.getBoolean("capture_vibe", true);
                recordOverlay = prefs.getBoolean("record_overlay", true);
            }
            // The listeners are registered on each call, which replaces the same listener each
            // time.
            this.captureAreaPref.setOnPreferenceChangeListener(this);
            this.saveLocationPref.setOnPreferenceChangeListener(this);
            this.captureQualityPref.setOnPreferenceChangeListener(this);
            this.recordResolutionPref.setOnPreferenceChangeListener(this);
            this.recordBitRatePref.setOnPreferenceChangeListener(this);
            this.recordFrameRatePref.setOnPreferenceChangeListener(this);
            this.stopButtonPref.setOnPreferenceChangeListener(this);
            // ListPreference values are strings, so each stored int is converted to its decimal
            // text.
            this.captureAreaPref.setValue(String.valueOf(captureArea));
            this.saveLocationPref.setValue(String.valueOf(saveLocationIndex));
            this.captureQualityPref.setValue(String.valueOf(captureQuality));
            this.recordResolutionPref.setValue(String.valueOf(recordResolution));
            this.recordBitRatePref.setValue(String.valueOf(recordBitRate));
            this.recordFrameRatePref.setValue(String.valueOf(recordFrameRate));
            this.stopButtonPref.setValue(String.valueOf(stopButtonPosition));
            this.recordAudioPref.setChecked(recordAudio);
            // Each summary is derived from the field just loaded, so a stored value the UI never
            // showed is still reflected.
            this.setCaptureAreaSummary(captureAreaPref, captureArea);
            this.setSaveLocationSummary(saveLocationPref, saveLocationIndex);
            this.setCaptureQualitySummary(captureQualityPref, captureQuality);
            this.setRecordResolutionSummary(recordResolutionPref, recordResolution);
            this.setRecordBitRateSummary(recordBitRatePref, recordBitRate);
            this.setRecordFrameRateSummary(recordFrameRatePref, recordFrameRate);
            this.setStopButtonSummary(stopButtonPref, stopButtonPosition);
            updateRecordSummary();
            updateCaptureSummary();
            updateResultSummary();
            // Fixed summary naming both widget settings, whatever their values.
            widgetSettingsPref.setSummary(getString(R.string.widget_transparency) + "/" + getString(R.string.widget_size));
        }

        /**
         * set record resolution summary.
         * @param preference the preference
         * @param position the position
         */
        public void setRecordResolutionSummary(final Preference preference, final int position) {
            final Resources res = getActivity().getResources();
            // position indexes record_resolution_entries and must lie within that array.
            final String areas[] = res.getStringArray(R.array.record_resolution_entries);
            preference.setSummary(areas[position]);
        }

        /**
         * set record bit rate summary.
         * @param preference the preference
         * @param position the position
         */
        public void setRecordBitRateSummary(final Preference preference, final int position) {
            final Resources res = getActivity().getResources();
            // position indexes record_bit_rate_entries and must lie within that array.
            final String areas[] = res.getStringArray(R.array.record_bit_rate_entries);
            preference.setSummary(areas[position]);
        }

        /**
         * set record frame rate summary.
         * @param preference the preference
         * @param position the position
         */
        public void setRecordFrameRateSummary(final Preference preference, final int position) {
            final Resources res = getActivity().getResources();
            // position indexes record_frame_rate_entries and must lie within that array.
            final String areas[] = res.getStringArray(R.array.record_frame_rate_entries);
            preference.setSummary(areas[position]);
        }

        /**
         * set stop button position summary.
         * @param preference the preference
         * @param position the position
         */
        public void setStopButtonSummary(final Preference preference, final int position) {
            final Resources res = getActivity().getResources();
            // position indexes stop_button_position_entries and must lie within that array.
            final String areas[] = res.getStringArray(R.array.stop_button_position_entries);
            preference.setSummary(areas[position]);
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before any findPreference lookup below can find
            // them.
            addPreferencesFromResource(R.xml.pref_settings);
            saveLocationPref = (ListPreference) getPreferenceManager().findPreference("save_location_index");
            recordAudioPref = (SwitchPreference) getPreferenceManager().findPreference("record_audio");
            captureQualityPref = (ListPreference) getPreferenceManager().findPreference("capture_quality");
            recordResolutionPref = (ListPreference) getPreferenceManager().findPreference("record_resolution");
            recordBitRatePref = (ListPreference) getPreferenceManager().findPreference("record_bit_rate");
            recordFrameRatePref = (ListPreference) getPreferenceManager().findPreference("record_frame_rate");
            showTouchesPref = getPreferenceManager().findPreference("show_touches");
            stopButtonPref = (ListPreference) getPreferenceManager().findPreference("stop_button_position");
            captureAreaPref = (ListPreference) getPreferenceManager().findPreference("capture_area");
            widgetSettingsPref = getPreferenceManager().findPreference("widget_settings");
            captureMethodPref = getPreferenceManager().findPreference("capture_method");
            captureNoticePref = getPreferenceManager().findPreference("capture_notice");
            recordMethodPref = getPreferenceManager().findPreference("record_method");
            // Converts the dimension resource to whole pixels once, for the widget preview sizing.
            dpSize = getActivity().getResources().getDimensionPixelSize(R.dimen.dp_size);
            Logger.logDebug("takescreen:settings", "mDpSize = " + dpSize);
        }

        @Override
        public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
            // position is a row index into folderPaths, which stays aligned with the adapter's
            // rows.
            final String path = folderPaths.get(position);
            final File file = new File(path);
            if (file.isDirectory()) {
                // A readable folder is relisted in place: listFolder refills the shared list, the
                // label is rewritten, then the adapter is notified so the ListView redraws.
                if (file.canRead()) {
                    this.listFolder(folderPaths.get(position));
                    if (pathText != null)
                        pathText.setText(getString(R.string.selected_path) + ": " + currentPath);
                    folderAdapter.notifyDataSetChanged();
                } else {
                    // An unreadable folder shows its name with the cannot_be_read message and the
                    // listing stays as it was.
                    new AlertDialog.Builder(getActivity(), R.style.GalleryAlertDialogStyle).setTitle("[" + file.getName() + "]")
                            .setMessage(R.string.cannot_be_read).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                }
                            }).show();
                }

            } else {
                // A path that is not a directory only shows its name; rows are built from
                // directories, so this comes up if one vanished after listing.
                new AlertDialog.Builder(getActivity(), R.style.GalleryAlertDialogStyle).setTitle("[" + file.getName() + "]").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                }).show();
            }
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            // Returning false tells the framework to reject the new value; true lets it accept it.
            boolean changed = false;
            Logger.logDebug("takescreen:settings", "PrefChange value = " + preference.toString());

            if (preference == captureAreaPref) {
                // Set value for this pref
                captureArea = Integer.parseInt((String) newValue);
                captureAreaPref.setValue(String.valueOf(captureArea));
                // Set summary for this pref
                setCaptureAreaSummary(captureAreaPref, captureArea);

                saveInt("capture_area", captureArea);
                changed = true;
            } else if (preference == saveLocationPref) {
                final int index = Integer.parseInt((String) newValue);
                // For index 2 the value is declined and the folder browser opens; its OK button
                // stores index 2 and the path later.
                if (index == 2) {
                    // custom folder: stored once the folder dialog is confirmed
                    showFolderDialog();
                    return changed;
                } else {
                    changed = true;
                }
                // Uses the static prefs without a null check.
                final Editor edit = SettingsActivity.prefs.edit();

                // Index 0 maps to Logger.getCaptureDirectory(). Any other index reaching this
                // point is stored as 1 with Logger.getStoragePath().
                if (index == 0) {
                    saveLocationIndex = 0;
                    edit.putInt("save_location_index", 0);
                    edit.putString("save_file_location", Logger.getCaptureDirectory());
                } else {
                    // For newValue "1": saveLocationIndex becomes 1 and save_file_location becomes
                    // Logger.getStoragePath().
                    saveLocationIndex = 1;
                    edit.putInt("save_location_index", 1);
                    edit.putString("save_file_location", Logger.getStoragePath());
                }
                edit.apply();
                // The list shows the requested index, while the field and stored value use the
                // normalised 0 or 1.
                this.saveLocationPref.setValue(String.valueOf(index));
                this.setSaveLocationSummary(this.saveLocationPref, saveLocationIndex);

                // Writes save_location_index a second time with the value already put above.
                this.saveInt("save_location_index", saveLocationIndex);
            } else if (preference == captureQualityPref) {
                // Set value for this pref
                captureQuality = Integer.parseInt((String) newValue);
                captureQualityPref.setValue(String.valueOf(captureQuality));
                // Set summary for this pref
                setCaptureQualitySummary(captureQualityPref, captureQuality);

                saveInt("capture_quality", captureQuality);
                changed = true;
            } else if (preference == recordResolutionPref) {
                // Set value for this pref
                recordResolution = Integer.parseInt((String) newValue);
                recordResolutionPref.setValue(String.valueOf(recordResolution));
                // Set summary for this pref
                setRecordResolutionSummary(recordResolutionPref, recordResolution);

                saveInt("record_resolution", recordResolution);
                changed = true;
            } else if (preference == recordBitRatePref) {
                // Set value for this pref
                recordBitRate = Integer.parseInt((String) newValue);
                recordBitRatePref.setValue(String.valueOf(recordBitRate));
                // Set summary for this pref
                setRecordBitRateSummary(recordBitRatePref, recordBitRate);

                saveInt("record_bit_rate", recordBitRate);
                changed = true;
            } else if (preference == recordFrameRatePref) {
                // Set value for this pref
                recordFrameRate = Integer.parseInt((String) newValue);
                recordFrameRatePref.setValue(String.valueOf(recordFrameRate));
                // Set summary for this pref
                setRecordFrameRateSummary(recordFrameRatePref, recordFrameRate);

                saveInt("record_frame_rate", recordFrameRate);
                changed = true;
            } else if (preference == stopButtonPref) {
                // Set value for this pref
                stopButtonPosition = Integer.parseInt((String) newValue);
                stopButtonPref.setValue(String.valueOf(stopButtonPosition));
                // Set summary for this pref
                setStopButtonSummary(stopButtonPref, stopButtonPosition);

                saveInt("stop_button_position", stopButtonPosition);
                changed = true;
            }
            return changed;
        }

        @Override
        public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
            // Performing the click toggles the switch before this callback runs, so isChecked
            // already gives the new state to store.
            if (preference == recordAudioPref) {
                recordAudio = recordAudioPref.isChecked();
                saveBoolean("record_audio", recordAudio);
            } else if (preference == showTouchesPref) {
                final Intent queryIntent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                // Opens the developer settings only when some activity resolves the action;
                // otherwise a short toast is shown.
                if (canHandleIntent(getActivity(), queryIntent))
                    startActivity(queryIntent);
                else
                    Toast.makeText(getActivity(), getString(R.string.show_touches_error), Toast.LENGTH_SHORT).show();
            } else if (preference == widgetSettingsPref) {
                // Each dialog preference opens its dialog; the values are written later by that
                // dialog's OK button.
                this.showWidgetDialog();
            } else if (preference == captureMethodPref) {
                this.showCaptureDialog();
            } else if (preference == captureNoticePref) {
                this.showResultDialog();
            } else if (preference == recordMethodPref) {
                this.showRecordDialog();
            }
            // The superclass result is returned in every case, including the ones handled here.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            Logger.logWarning("takescreen:settings", "onResume");
            // Reloading on every resume keeps the screen in step with values changed while another
            // screen was on top.
            loadPreferences();
        }

        /**
         * Backs the notice dialog: each row is a checkbox whose tick is kept in checkedStates,
         * which the OK handler reads.
         */
        class ResultAdapter extends ArrayAdapter<String> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            /**
             * Indexed 0 popup, 1 toast, 2 vibration, matching the order of labels.
             */
            public boolean[] checkedStates = new boolean[3];
            private ArrayList<String> labels = new ArrayList<String>();

            ResultAdapter(final Context context, final int textViewResourceId, final String[] objects) {
                super(context, textViewResourceId, objects);

                labels.add(getString(R.string.popup));
                labels.add(getString(R.string.tost_notification));
                labels.add(getString(R.string.vibration));
                // Seeded from the fields, so each open starts from the last saved state.
                checkedStates[0] = showResultPopup;
                checkedStates[1] = savedInfoDisplay;
                checkedStates[2] = captureVibe;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // Reuses a recycled row when the ListView passes one in, so every call must reset
                // all row state.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.capture_setting_list_item, parent, false);

                convertView.setTag(Integer.valueOf(position));
                final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                checkBox.setText(labels.get(position));
                // The listener is removed before the tick is restored, so setChecked cannot write
                // a recycled row's old state into checkedStates.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checkedStates[position]);

                checkBox.setOnCheckedChangeListener(this);
                // The tag carries the position to onCheckedChanged, which uses it as the index
                // into checkedStates.
                checkBox.setTag(Integer.valueOf(position));
                // Tapping anywhere on the row toggles its checkbox through onClick below.
                convertView.setOnClickListener(this);

                return convertView;
            }

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Reads the position stored as the tag in getView.
                final int position = (Integer) buttonView.getTag();
                checkedStates[position] = isChecked;
            }

            @Override
            public void onClick(final View v) {
                final CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
                // toggle() flips the tick, which reaches onCheckedChanged and updates
                // checkedStates.
                cb.toggle();
            }
        }

        /**
         * Backs the capture dialog; row 0 is fixed on, and rows 1 and 2 are toggleable and read by
         * the OK handler.
         */
        class CaptureAdapter extends ArrayAdapter<String> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            public boolean[] checkedStates = new boolean[3];
            private ArrayList<String> labels = new ArrayList<String>();

            CaptureAdapter(final Context context, final int textViewResourceId, final String[] objects) {
                super(context, textViewResourceId, objects);

                labels.add(getString(R.string.capture_notification));
                labels.add(getString(R.string.capture_overlay));
                labels.add(getString(R.string.capture_shake));
                // Row 0 is always seeded true regardless of the capture_notification value.
                checkedStates[0] = true;
                checkedStates[1] = captureOverlay;
                checkedStates[2] = captureShake;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.capture_setting_list_item, parent, false);

                convertView.setTag(Integer.valueOf(position));
                final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                checkBox.setText(labels.get(position));
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checkedStates[position]);
                // the notification entry is always on
                if (position == 0) {
                    // The fixed row is disabled and gets neither the checked listener nor a row
                    // click handler.
                    checkBox.setEnabled(false);
                    checkBox.setTag(Integer.valueOf(position));
                } else {
                    checkBox.setOnCheckedChangeListener(this);
                    checkBox.setTag(Integer.valueOf(position));
                    convertView.setOnClickListener(this);
                }

                return convertView;
            }

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Reads the position stored as the tag in getView.
                final int position = (Integer) buttonView.getTag();
                checkedStates[position] = isChecked;
            }

            @Override
            public void onClick(final View v) {
                final CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
                // toggle() flips the tick, which reaches onCheckedChanged and updates
                // checkedStates.
                cb.toggle();
            }
        }

        /**
         * Backs the record dialog; row 0 is fixed on, and only row 1 is toggleable and read by the
         * OK handler.
         */
        class RecordAdapter extends ArrayAdapter<String> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            public boolean[] checkedStates = new boolean[2];
            private ArrayList<String> labels = new ArrayList<String>();

            RecordAdapter(final Context context, final int textViewResourceId, final String[] objects) {
                super(context, textViewResourceId, objects);

                labels.add(getString(R.string.record_notification));
                labels.add(getString(R.string.record_overlay));
                // Row 0 is always seeded true.
                checkedStates[0] = true;
                checkedStates[1] = recordOverlay;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.capture_setting_list_item, parent, false);

                convertView.setTag(Integer.valueOf(position));
                final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                checkBox.setText(labels.get(position));
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checkedStates[position]);
                // the notification entry is always on
                if (position == 0) {
                    // The fixed row is disabled and gets neither the checked listener nor a row
                    // click handler.
                    checkBox.setEnabled(false);
                    checkBox.setTag(Integer.valueOf(position));
                } else {
                    checkBox.setOnCheckedChangeListener(this);
                    checkBox.setTag(Integer.valueOf(position));
                    convertView.setOnClickListener(this);
                }

                return convertView;
            }

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Reads the position stored as the tag in getView.
                final int position = (Integer) buttonView.getTag();
                checkedStates[position] = isChecked;
            }

            @Override
            public void onClick(final View v) {
                final CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
                // toggle() flips the tick, which reaches onCheckedChanged and updates
                // checkedStates.
                cb.toggle();
            }
        }

        /**
         * Lists the folder rows; it shares its items list with displayNames, so listFolder changes
         * what it shows once notifyDataSetChanged is called.
         */
        public class FolderAdapter extends BaseAdapter {
            Context context = null;
            ArrayList<String> items = null;
            private LayoutInflater inflater = null;

            public FolderAdapter(final Activity context, final ArrayList<String> items) {
                this.context = context;
                this.inflater = context.getLayoutInflater();
                // Keeps the list itself rather than a copy, which is what lets listFolder refill
                // it in place.
                this.items = items;
            }

            @Override
            public int getCount() {
                // Counts the shared list at call time, so the count follows each relisting.
                return items.size();
            }

            @Override
            public Object getItem(final int position) {
                // Row clicks are resolved through folderPaths by position, so this and getItemId
                // are not needed to open a folder.
                return null;
            }

            @Override
            public long getItemId(final int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View view, final ViewGroup parent) {
                FolderViewHolder holder;

                // A fresh row is inflated with a holder caching its TextView; a recycled row
                // returns its holder from the tag, which avoids another lookup.
                if (view == null) {
                    holder = new FolderViewHolder();
                    view = inflater.inflate(R.layout.folder_row_layout, null);
                    holder.nameView = (TextView) view.findViewById(R.id.folder_name);
                    view.setTag(holder);
                } else {
                    holder = (FolderViewHolder) view.getTag();
                }
                final String info = items.get(position);
                // Shows the display name, such as "/" or "../" for the navigation rows or "name/"
                // for a subfolder.
                holder.nameView.setText(info);

                return view;
            }

            private class FolderViewHolder {
                TextView nameView;
            }
        }
    }
}
