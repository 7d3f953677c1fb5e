// Stand-in for android.support.v4.util.LruCache under its ProGuard name (android.support.v4.g.f): handed on to the
// platform android.util.LruCache, sized by b(K,V) (sizeOf).
package android.support.v4.g;

import android.util.LruCache;

public class f<K, V> {
    private final LruCache<K, V> mCache;

    public f(int maxSize) {
        mCache = new LruCache<K, V>(maxSize) {
            @Override
            protected int sizeOf(K key, V value) { return b(key, value); }
        };
    }

    /** get(K) */
    public final V a(K key) { return mCache.get(key); }

    /** put(K,V) */
    public final V a(K key, V value) { return mCache.put(key, value); }

    /** sizeOf(K,V) */
    protected int b(K key, V value) { return 1; }
}
