package obvatia.util;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for the session of the current call, keyed by the owning class and a name. Code
 * that runs without a session (start-up, timers) uses one process-wide map instead. A null value
 * removes the entry.
 */
public final class SessionCache {

    /**
     * Keys are "<owner class name>.<key>", shared by all threads that run without a session.
     * ConcurrentHashMap allows those threads to run at once, but it rejects null values.
     */
    private static final Map<String, Object> noSessionVariables = new ConcurrentHashMap<String, Object>();

    private SessionCache() {
    }

    public static void setSessionVariable(Class<?> owner, String key, Object value) {
        Session session = AppServer.getCurrentSession();
        if (session != null) {
            session.setSessionVariable(owner, key, value);
        } else if (value == null) {
            noSessionVariables.remove(owner.getName() + "." + key);
        } else {
            noSessionVariables.put(owner.getName() + "." + key, value);
        }
    }

    /** The stored value, or null. */
    public static Object getSessionVariable(Class<?> owner, String key) {
        Session session = AppServer.getCurrentSession();
        if (session != null) {
            return session.getSessionVariable(owner, key);
        }
        return noSessionVariables.get(owner.getName() + "." + key);
    }

    /**
     * The stored value; on a miss the default is stored and returned.
     */
    public static Object getSessionVariable(Class<?> owner, String key, Object defaultValue) {
        Object value = getSessionVariable(owner, key);
        if (value == null) {
            // A null default is not stored, because storing null removes the entry; the next call
            // misses again.
            if (defaultValue != null) {
                setSessionVariable(owner, key, defaultValue);
            }
            return defaultValue;
        }
        return value;
    }
}
