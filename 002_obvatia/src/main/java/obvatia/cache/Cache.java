package obvatia.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple key/value cache of one computation run (for example the status-quo run of an invoice
 * job): filled while the run goes on, emptied at its start (initialize) and end (clear). Safe for
 * use by several threads.
 */
public class Cache implements ICache<Object> {

    /**
     * A plain HashMap, guarded by this object's monitor. Every access below must stay
     * synchronized.
     */
    private final Map<Object, Object> values = new HashMap<Object, Object>();

    /**
     * Starts a new run with an empty cache.
     */
    public synchronized void initialize() {
        values.clear();
    }

    public synchronized void clear() {
        values.clear();
    }

    public synchronized boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    public synchronized Object get(Object key) {
        return values.get(key);
    }

    public synchronized void put(Object key, Object value) {
        values.put(key, value);
    }

    public synchronized void addToCache(Object value) {
        values.put(value, value);
    }

    public synchronized void addToCache(Object key, Object value) {
        values.put(key, value);
    }

    public synchronized void removeFromCache(Object value) {
        // values().remove drops only the first entry whose value equals the argument. The key
        // removal then covers entries added under the value itself. A value stored under several
        // other keys keeps the rest.
        values.values().remove(value);
        values.remove(value);
    }

    /**
     * This checks values, not keys, and scans the whole map.
     */
    public synchronized boolean isCached(Object value) {
        return values.containsValue(value);
    }

    public synchronized int size() {
        return values.size();
    }
}
