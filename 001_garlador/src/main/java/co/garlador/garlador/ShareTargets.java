package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains a map of keys to {@link CacheEntry}s.
 */
class ShareTargets {
    private final Map<String, CacheEntry> entries;

    /**
     * Constructor for ShareTargets. Stores the given map inside the class.
     * @param map Map of {@link String} keys and {@link CacheEntry} values.
     */
    ShareTargets(Map<String, CacheEntry> map) {
        // The map is kept as passed, not copied, so later changes the caller makes to it show
        // through here.
        this.entries = map;
    }

    /**
     * Returns the values inside the map sorted in their natural order.
     * @return Sorted list of {@link CacheEntry}.
     */
    List<CacheEntry> sortedValues() {
        ArrayList<CacheEntry> list = new ArrayList<>(entries.values());
        // Collections.sort is stable, so targets that compare equal keep the map's iteration
        // order.
        Collections.sort(list);
        return list;
    }

    @Nullable
    CacheEntry get(String key) {
        return this.entries.get(key);
    }

    @NonNull
    Map<String, CacheEntry> copyMap() {
        // Returns a new map with each value passed through CacheEntry's copy constructor. Adding
        // or removing keys in the returned map does not affect this instance.
        Map<String, CacheEntry> shareTargetsMapCopy = new HashMap<>();
        for (String key : entries.keySet()) {
            shareTargetsMapCopy.put(key, new CacheEntry(entries.get(key)));
        }
        return shareTargetsMapCopy;
    }

    int size() {
        return entries.size();
    }
}
