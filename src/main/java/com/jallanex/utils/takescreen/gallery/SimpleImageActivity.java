/*
 * Shows the images and videos in one folder as a thumbnail grid and lets the user select, share or
 * delete them. onResume rebuilds the list of ImageItem entries from the folder named by the DIR
 * intent extra, which is either a document tree URI or a file path, and hands that list to a fresh
 * ImageAdapter. Long-pressing a thumbnail starts selection, and after that taps toggle items too.
 * selectedCount tracks the number of selected entries and decides which menu actions show. Share
 * and delete both walk the shared images list for selected entries, and the home button clears a
 * selection before it leaves the screen.
 */
package com.jallanex.utils.takescreen.gallery;

import android.support.v4.provider.DocumentFile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.jallanex.util.takescreen.R;
import com.jallanex.utils.takescreen.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


public class SimpleImageActivity extends AppCompatActivity {

    /**
     * Holds ImageItem objects shared by the adapter, the tap handlers and the share and delete
     * actions; the adapter indexes it by grid position, so each change is followed by
     * notifyDataSetChanged or a new adapter to keep the grid in step.
     */
    List images = new ArrayList<>();
    /**
     * Replaced by a new instance on every list rebuild in onResume, and null until the first
     * rebuild runs.
     */
    SimpleImageActivity.ImageAdapter adapter;
    private GridView gridView;
    AlertDialog dialog;
    private Context activityContext;
    private final String timeFormat = "%02d:%02d:%02d";
    /**
     * Number of entries whose selected flag is true, kept in step by the two tap handlers and
     * reset to 0 on rebuild, after a delete and when home clears the selection; any value above 0
     * means selection mode, where taps toggle items and share and delete show.
     */
    private int selectedCount = 0;
    /**
     * Captured in onCreateOptionsMenu and shown or hidden in onPrepareOptionsMenu, which the
     * framework calls after the menu has been created.
     */
    MenuItem shareItem;
    MenuItem deleteItem;


    /**
     * Asks for confirmation, then on OK deletes each selected entry from storage and from the
     * list, refreshes the grid, resets the selection and menu and shows a toast; cancel and
     * touching outside only close the dialog and keep the selection.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.YourDialogStyle);
        builder.setMessage(R.string.remove_dialog);


        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Walks backwards so removing index i does not shift indices still to be visited;
                // with entries 1 and 3 selected in a list of four, 3 is removed first and entry 1
                // is still at index 1.
                for(int i=images.size()-1; i>=0 ; i--) {
                    if (((ImageItem) images.get(i)).selected) {

                        Logger.logInfo("TakeScreen:SimpleImg", "delete index = " + i);
                        // URIs that Logger.isDocumentUri accepts go through the document
                        // provider; any other URI is taken as a plain file path.
                        if(Logger.isDocumentUri(((ImageItem) images.get(i)).uri)){
                            try {
                                // A failure here is only logged; the entry is still removed from
                                // the list below.
                                DocumentsContract.deleteDocument(getContentResolver(),((ImageItem) images.get(i)).uri);
                            }catch (Exception e){
                                Logger.logError("TakeScreen:SimpleImg", "delete error : " + e);
                            }
                        }else {
                            // Non-document URIs were made by Uri.fromFile in onResume, so getPath
                            // gives back the file path.
                            new File(((ImageItem) images.get(i)).uri.getPath()).delete();
                        }

                        images.remove(i);
                    }
                }
                adapter.notifyDataSetChanged();
                // Every selected entry has just been removed, so none remain selected.
                selectedCount = 0;
                // Makes onPrepareOptionsMenu run again so share and delete are hidden.
                invalidateOptionsMenu();

                Toast.makeText(getApplicationContext(), R.string.removed_message, Toast.LENGTH_SHORT).show();
            }
        });


        builder.setNegativeButton(android.R.string.cancel,     new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Sends every selected entry in one ACTION_SEND_MULTIPLE intent through a chooser; the share
     * action is only visible while selectedCount is above 0, and the selection is left as it is
     * afterwards.
     */
    public void shareSelected(){
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList files = new ArrayList();
        for(int i=0; i<images.size(); i++){
            if(((ImageItem) images.get(i)).selected) {
                // Each URI passes through Logger.getShareableUri before it goes into EXTRA_STREAM.
                files.add(Logger.getShareableUri(((ImageItem) images.get(i)).uri,getApplicationContext()));
            }
        }

        // A wildcard type because the list can mix images and videos.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_STREAM, files);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Share via"));



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_image);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Kept for Glide calls in the adapter, an inner class of this activity.
        activityContext = this;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_menu_item, menu);
        shareItem=menu.findItem(R.id.action_share);
        deleteItem=menu.findItem(R.id.action_delete);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logDebug("TakeScreen:SimpleImg","onOptionsItemSelected ... item:"+item.getItemId());

        switch (item.getItemId()) {

            case R.id.action_exit:
                Logger.logDebug("TakeScreen:SimpleImg","EXIT!!!");
                finish();
                break;
            case R.id.action_delete:
                Logger.logDebug("TakeScreen:SimpleImg","DELETE!!!");
                showDeleteDialog();
                break;
            case R.id.action_share:
                Logger.logDebug("TakeScreen:SimpleImg","SHARE!!!");
                shareSelected();
                break;
            // With any item selected, home clears every flag and redraws; only with none selected
            // does it close the screen.
            case android.R.id.home:
                Logger.logDebug("TakeScreen:SimpleImg","HOME!!!");
                if (selectedCount > 0) {
                    selectedCount = 0;
                    for (int i = 0; i < images.size(); i++) {
                        ((ImageItem) images.get(i)).selected = false;
                    }
                    invalidateOptionsMenu();
                    adapter.notifyDataSetChanged();
                }else {
                    finish();
                }
                break;

            default:
                // Unknown items go to the superclass, whose result is returned instead of true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Share and delete are shown only while something is selected, and the up indicator
        // switches icon along with them.
        if(selectedCount>0){
            shareItem.setVisible(true);
            deleteItem.setVisible(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_home_24);

        }else {
            shareItem.setVisible(false);
            deleteItem.setVisible(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_button);
        }
        return true;
    }

    @Override
    public void onResume() {
        // The list is rebuilt from scratch on every resume, after a 100 ms delay on the main
        // thread, and a new adapter replaces the old one; until then the old list stays as the
        // old adapter shows it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                images.clear();
                // The rebuilt entries start unselected, so the selection count and menu do too.
                selectedCount = 0;
                invalidateOptionsMenu();
                // Any DIR string containing content: is treated as a document tree URI; anything
                // else is treated as a directory path.
                String dir = getIntent().getStringExtra("DIR");
                if( dir.contains("content:")){
                    DocumentFile rDocFile = DocumentFile.fromTreeUri(getBaseContext(),Uri.parse(dir));
                    for(DocumentFile f : rDocFile.listFiles()){
                        String extension;
                        Logger.logDebug("TakeScreen:SimpleImg"," Docfile = " + f.getUri());
                        // Entries are kept only when the extension equals one of the four
                        // lowercase strings; equals is case-sensitive, and a name without an
                        // extension matches none of them.
                        extension = MimeTypeMap.getFileExtensionFromUrl(f.getName());
                        if (extension.equals("jpg") || extension.equals("png") || extension.equals("mp4") || extension.equals("mpg")) {
                            ImageItem item = new ImageItem();
                            item.extension = extension;
                            item.uri = f.getUri();
                            item.selected = false;
                            images.add(item);
                            Logger.logInfo("TakeScreen:SimpleImg","ADD ==> " + f.getName());

                        }
                    }


                }else {
                    // listFiles returns null when dir is not a readable directory, which leaves
                    // the list empty.
                    File[] files = (new File(dir)).listFiles();
                    if (files != null) {

                        for (File f : files) {
                            String extension;
                            extension = MimeTypeMap.getFileExtensionFromUrl(f.getAbsolutePath());
                            Logger.logDebug("TakeScreen:SimpleImg", "ext=" + extension + ", FILE : " + f.getAbsolutePath());
                            if (extension.equals("jpg") || extension.equals("png") || extension.equals("mp4") || extension.equals("mpg")) {
                                ImageItem item = new ImageItem();
                                item.extension = extension;
                                // File entries get file URIs, which showDeleteDialog later turns
                                // back into paths.
                                item.uri = Uri.fromFile(f);
                                item.selected = false;
                                images.add(item);
                            }

                        }
                    }
                }
                // With nothing found the grid is hidden and the text view shown instead; the
                // adapter is still attached below.
                if(images.size()==0){
                    ((GridView) findViewById(R.id.gridview_image)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.textview_image)).setVisibility(View.VISIBLE);
                }else{
                    ((TextView) findViewById(R.id.textview_image)).setVisibility(View.GONE);
                    ((GridView) findViewById(R.id.gridview_image)).setVisibility(View.VISIBLE);
                }
                gridView = (GridView) findViewById(R.id.gridview_image);
                // A new adapter per rebuild; its getCount reads the shared list directly.
                adapter = new ImageAdapter();
                gridView.setAdapter(adapter);
            }
        }, 100);


        super.onResume();
    }

    public void addAds(View view) {
    }


    /**
     * Binds the shared images list to grid cells by position; getItem returns null, so entries are
     * reached only through images.
     */
    public class ImageAdapter extends BaseAdapter{

        private final LayoutInflater inflater;

        ImageAdapter() {
            inflater = LayoutInflater.from(getBaseContext());
        }

        public int getCount() {
            Logger.logDebug("TakeScreen:SimpleImg","getCount="+images.size());
            return images.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Listeners are attached only when a cell is first inflated; since views are recycled,
            // they read the holder's position at tap time instead of capturing the position
            // argument.
            if (view == null) {
                view = inflater.inflate(R.layout.item_grid_image, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) view.findViewById(R.id.image);
                holder.checkMark= (ImageView) view.findViewById(R.id.checkMark);
                holder.videoIcon = (ImageView) view.findViewById(R.id.video_icon);
                holder.checkMark.setVisibility(View.GONE);
                view.setTag(holder);
                final ViewHolder bound = holder;
                // Long-press always toggles the entry, which is how selection starts from zero;
                // the count moves by one each way, so with 2 selected, selecting a third gives 3
                // and unselecting one gives 1.
                holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        ((ImageItem) images.get(bound.position)).selected=
                                !((ImageItem) images.get(bound.position)).selected;
                        if(((ImageItem) images.get(bound.position)).selected) {
                            // Alpha 150 out of 255 dims a selected thumbnail; 255 is fully opaque.
                            bound.thumbnail.setImageAlpha(150);
                            bound.checkMark.setVisibility(View.VISIBLE);
                            selectedCount++;

                        }else{
                            bound.thumbnail.setImageAlpha(255);
                            bound.checkMark.setVisibility(View.GONE);
                            selectedCount--;
                        }
                        // Re-evaluates menu visibility, so the first selection shows share and
                        // delete.
                        invalidateOptionsMenu();
                        return true;
                    }

                });

                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A plain tap does nothing outside selection mode; inside it toggles like
                        // a long-press, and unselecting the last item drops the count to 0, which
                        // ends the mode.
                        if(selectedCount>0) {
                            ((ImageItem) images.get(bound.position)).selected =
                                    !((ImageItem) images.get(bound.position)).selected;
                            if (((ImageItem) images.get(bound.position)).selected) {
                                bound.thumbnail.setImageAlpha(150);
                                bound.checkMark.setVisibility(View.VISIBLE);
                                selectedCount++;

                            } else {
                                bound.thumbnail.setImageAlpha(255);
                                bound.checkMark.setVisibility(View.GONE);
                                selectedCount--;
                            }
                            invalidateOptionsMenu();
                        }
                    }
                });

            } else {
                holder = (ViewHolder) view.getTag();
            }
            //번호 붙이기
            holder.position = position;

            // jpg and png entries show only the thumbnail; the other kept extensions, mp4 and mpg,
            // load the same way through Glide but also show the video icon.
            if(((ImageItem) images.get(position)).extension.equals("jpg")||((ImageItem) images.get(position)).extension.equals("png")
            ||((ImageItem) images.get(position)).extension.equals("png") ){
                Glide.with(activityContext).load((((ImageItem) images.get(position)).uri)).into(holder.thumbnail);
                holder.videoIcon.setVisibility(View.GONE);
            }else {
                Logger.logWarning("TakeScreen:SimpleImg", "asBitMAP!!!!!!!!");
                Glide.with(activityContext).load((((ImageItem) images.get(position)).uri)).into(holder.thumbnail);
                holder.videoIcon.setVisibility(View.VISIBLE);
            }
            // Alpha and check mark are set on every bind because a recycled view still carries the
            // state of the entry it showed before.
            if(((ImageItem) images.get(position)).selected){
                holder.thumbnail.setImageAlpha(150);
                holder.checkMark.setVisibility(View.VISIBLE);

            }else{
                holder.thumbnail.setImageAlpha(255);
                holder.checkMark.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Cached child views of one grid cell plus the index of the entry it currently shows, updated
     * on every getView.
     */
    static class ViewHolder {
        ImageView thumbnail;
        ImageView checkMark;
        ImageView videoIcon;
        int position;
    }
    /**
     * One listed file: its URI, whether it is selected, and its extension, which is one of jpg,
     * png, mp4 or mpg.
     */
    static class ImageItem {
        Uri uri;
        boolean selected;
        String extension;
    }
}
