package com.mivoza.printhelper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Stands in for Android's media provider (authority "media"), which Robolectric lacks: rows and their files. */
public class MediaStub extends ContentProvider {
    static final Map<Uri, ContentValues> rows = new HashMap<Uri, ContentValues>();
    static final Map<Uri, File> files = new HashMap<Uri, File>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        Uri u = ContentUris.withAppendedId(uri, rows.size() + 1);
        rows.put(u, new ContentValues(v));
        try { files.put(u, File.createTempFile("media", ".bin")); } catch (IOException e) { return null; }
        return u;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) {
        rows.get(uri).putAll(v);
        return 1;
    }

    @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(cols);
        c.addRow(new Object[]{rows.get(uri).getAsString(cols[0])});
        return c;
    }

    @Override public int delete(Uri uri, String sel, String[] args) {
        return rows.remove(uri) == null ? 0 : 1;
    }

    @Override public String getType(Uri uri) { return null; }
}
