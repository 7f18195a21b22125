package obvatia.callback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The callback objects this process follows (by relay threads), so that after a reconnect to
 * another server all of them can be marked reconnected and resynchronised.
 */
public class CallbackManagerLocal {

    private static CallbackManagerLocal instance;

    /**
     * Keyed by identifier: adding another object with the same identifier replaces the earlier
     * one. Insertion order is kept.
     */
    private final Map<String, CallbackObject> callbackObjects = new LinkedHashMap<String, CallbackObject>();

    private CallbackManagerLocal() {
    }

    public static synchronized CallbackManagerLocal getInstance() {
        if (instance == null) {
            instance = new CallbackManagerLocal();
        }
        return instance;
    }

    public synchronized void addCallbackObject(CallbackObject callbackObject) {
        callbackObjects.put(callbackObject.getIdentifier(), callbackObject);
    }

    public synchronized void removeCallbackObject(String identifier) {
        callbackObjects.remove(identifier);
    }

    public synchronized CallbackObject getCallbackObject(String identifier) {
        return callbackObjects.get(identifier);
    }

    public synchronized ArrayList<CallbackObject> getCallbackObjects() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<CallbackObject>(callbackObjects.values());
    }

    /**
     * Marks every followed callback object reconnected.
     */
    public synchronized void setAllReconnected() {
        // Only objects followed at this moment are marked. Objects added later start with the flag
        // unset.
        for (CallbackObject callbackObject : callbackObjects.values()) {
            callbackObject.setReconnected(true);
        }
    }
}
