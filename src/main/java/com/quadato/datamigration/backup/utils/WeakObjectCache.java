/*
 * Maps string ids to weak references, so a cached object can be garbage-collected once nothing
 * else holds it; get then returns null.
 */
package com.quadato.datamigration.backup.utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WeakObjectCache {

    private static WeakObjectCache instance;

    private Map<String, WeakReference<Object>> cache = new HashMap<>();

    public static WeakObjectCache getInstance() {
        if (instance == null) {
            instance = new WeakObjectCache();
        }
        return instance;
    }

    public Object get(String cacheId) {

        WeakReference<Object> weakRef = cache.get(cacheId);
        return weakRef.get();
    }

    public void put(String cacheId, Object object) {

        // Replaces any earlier entry for the same id; entries whose objects were collected are
        // never removed from the map.
        cache.put(cacheId, new WeakReference<Object>(object));
    }
}
