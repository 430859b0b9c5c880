package com.lorvira;

import android.util.LruCache;

/**
 * An LruCache that measures each entry by the size of its byte array in kilobytes
 * instead of counting elements.
 */
public final class ByteSizedLruCache extends LruCache<String, byte[]> {
    ByteSizedLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, byte[] elem) {
        // Integer division: arrays under 1,024 bytes count as zero, and 1,500 bytes counts as one.
        return (elem == null ? 0 : elem.length) / 1024;
    }
}
