// Stand-in for Gson's com.google.gson.internal.LinkedTreeMap (ProGuard name com.google.a.a.a_2): hands on to Gson's
// own (final) class, so iteration keeps insertion order.
package com.google.a.a;

import com.google.gson.internal.LinkedTreeMap;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class a_2<K, V> extends AbstractMap<K, V> {

    private final LinkedTreeMap<K, V> map = new LinkedTreeMap<>();

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
