/*
 * Combines a memory cache and a disk cache behind one ImageCache: get checks memory first and
 * falls back to disk, while put writes to both layers.
 */
package com.lorvira;

import android.content.Context;

import java.io.IOException;

public final class LayeredImageCache implements ImageCache {
    private final MemoryCache memoryCache;
    private final DiskCache diskCache;

    public LayeredImageCache(Context context) {
        this.memoryCache = new MemoryCache();
        this.diskCache = new DiskCache(context);
    }


    @Override
    public byte[] get(String url) throws IOException {
        // Try the memory cache first.
        byte[] bytes = memoryCache.get(url);
        // A disk hit is not copied back into memory, so later reads of that URL keep going to
        // disk.
        return bytes == null
                // Otherwise, try the disk cache.
                ? diskCache.get(url)
                : bytes;
    }

    @Override
    public void put(String url, byte[] bitmap) {
        memoryCache.put(url, bitmap);
        diskCache.put(url, bitmap);
    }
}
