package com.lorvira;

import android.util.LruCache;

public final class MemoryCache implements ImageCache {
    private final LruCache<String, byte[]> cache;

    public MemoryCache() {
        // Use a quarter of the maximum memory this app may use, in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 4);

        this.cache = new ByteSizedLruCache(cacheSize);
    }

    @Override
    public byte[] get(String url) {
        return cache.get(url);
    }

    @Override
    public void put(String url, byte[] bitmap) {
        cache.put(url, bitmap);
    }
}
