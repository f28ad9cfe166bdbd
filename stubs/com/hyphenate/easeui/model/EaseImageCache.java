// Stand-in for the chat UI kit's EaseImageCache (com.hyphenate.easeui.model): one in-memory cache of
// decoded thumbnails by path, at most an eighth of the app's memory.
package com.hyphenate.easeui.model;

import android.graphics.Bitmap;
import android.util.LruCache;

public class EaseImageCache {

    private static final EaseImageCache INSTANCE = new EaseImageCache();
    private final LruCache<String, Bitmap> cache;

    private EaseImageCache() {
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static EaseImageCache getInstance() {
        return INSTANCE;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public Bitmap put(String key, Bitmap image) {
        return cache.put(key, image);
    }
}
