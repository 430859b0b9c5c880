/*
 * Stores byte arrays on disk in the app cache directory, keyed by the MD5 hex of the URL, through
 * one DiskLruCache opened in the constructor. get reads the entry's single value stream fully and
 * closes the snapshot. put opens an editor, writes through writeBytes, flushes and commits, and
 * aborts on an IOException.
 */
package com.lorvira;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DiskCache implements ImageCache {
    private DiskLruCache cache;

    public DiskCache(Context context) {
        try {
            // App version 1 and one value per entry; the limit is 10 * 1024 * 1024 = 10485760
            // bytes.
            this.cache = DiskLruCache.open(context.getCacheDir(), 1, 1, 10 * 1024 * 1024);
        } catch (Throwable t) {
            // A failed open propagates unchecked out of the constructor, so no instance exists
            // without an open cache.
            throw sneakyThrow(t);
        }
    }

    private final boolean writeBytes(byte[] bytes, DiskLruCache.Editor editor) throws IOException {
        OutputStream os = null;
        try {
            // Index 0 is the only value slot, matching the value count of 1 given to open.
            os = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            os.write(bytes);
        } finally {
            if (os != null) {
                os.close();
            }
        }
        return true;
    }

    @Override // com.lorvira.ImageCache
    public byte[] get(String url) throws IOException {
        String key = Md5Hasher.md5Hex(url);

        DiskLruCache.Snapshot snapshot = cache.get(key);
        byte[] bytes = null;
        if (snapshot != null) {
            try {
                InputStream is = snapshot.getInputStream(0);
                bytes = kotlin.io.ByteStreamsKt.readBytes(new BufferedInputStream(is, 8192));
            } finally {
                // Closing the snapshot closes its entry streams.
                snapshot.close();
            }
        }
        // Null when no entry exists for the hashed key.
        return bytes;
    }

    @Override // com.lorvira.ImageCache
    public void put(String url, byte[] bitmap) {
        String key = Md5Hasher.md5Hex(url);
        DiskLruCache.Editor editor = null;
        try {
            // DiskLruCache returns null while another edit of this key is in progress, so this
            // write is skipped without error.
            editor = cache.edit(key);
            if (editor == null) {
                return;
            }
            if (writeBytes(bitmap, editor)) {
                cache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException x) {
            // Write failures end with abort(), and an exception from abort() is ignored too, so put never
            // throws IOException.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {}
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
