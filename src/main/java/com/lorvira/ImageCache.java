/*
 * Byte-array cache keyed by URL, read by get and filled by put.
 */
package com.lorvira;

import java.io.IOException;

public interface ImageCache {
    byte[] get(String url) throws IOException;
    void put(String url, byte[] bitmap);
}
