package com.dorvador.rpc.mgr.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 扩展支持的map
 *
 * @param <K> key的类型
 * @param <V> value的类型
 *
 */
public class ExtendHashMap<K, V> extends HashMap<K, V> {

    public ExtendHashMap() {
        super();
    }

    public ExtendHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public ExtendHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public ExtendHashMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    /**
     * 存入数据
     *
     * @param k 对应的key
     * @param v 数据
     *
     * @return 格式化好的Map
     */
    public ExtendHashMap<K, V> add(K k, V v) {
        // Unlike put, add rejects a null key, so a chain fails at the bad entry. Null values are
        // still stored.
        if (k == null) {
            throw new IllegalArgumentException("K is NULL !");
        }
        put(k, v);
        return this;
    }
}
