/*
 * Serves a host folder to the tests through a content provider under the documents contract. query
 * turns the document id in the Uri into a File and returns either that file as one row or, for a
 * children Uri, one row per entry it lists. call with the delete method removes the file the Uri's
 * document id names. install() must run before the resolver can reach test.documents. insert,
 * update and delete do nothing.
 */
package com.jallanex.utils.takescreen.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/**
 * The host's document provider, for the tests: a folder served under the documents contract
 * (tree/ID/document/ID[/children] Uris, and the delete call), with files' paths as document ids.
 * A plain provider: Robolectric's resolver cannot query a DocumentsProvider.
 */
public class FolderDocumentsProvider extends ContentProvider {

    static final String AUTHORITY = "test.documents";

    static void install() {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For tree/T/document/D[/children] the segments are tree, T, document, D and optionally
        // children. Index 3 is the document id, a file path, and a fifth segment marks a children
        // query.
        List<String> segments = uri.getPathSegments();
        File document = new File(segments.get(3));
        // With no projection only id and display name exist. RowBuilder.add(column, value) skips
        // columns the cursor lacks, so the MIME type is returned only when requested.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
        // A children query lists the document's entries, so the document must be a folder;
        // otherwise the single file is returned.
        File[] rows = segments.size() > 4 ? document.listFiles() : new File[]{document};
        for (File row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add(Document.COLUMN_DOCUMENT_ID, row.getPath());
            builder.add(Document.COLUMN_DISPLAY_NAME, row.getName());
            builder.add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the delete method is handled; the Uri comes from the extras' EXTRA_URI.
        if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            Uri document = extras.getParcelable(DocumentsContract.EXTRA_URI);
            // The document id is the file path, so it is deleted directly; File.delete does not
            // remove a folder that still has entries.
            new File(DocumentsContract.getDocumentId(document)).delete();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion through the resolver does nothing here; documents are removed only through
        // call().
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
