package obvatia.loadbalancer;

import java.sql.Timestamp;

/**
 * What the master knows of a monitored process: the last time it was seen alive, and whether it
 * is to be killed and restarted when the next check finds no newer sign of life.
 */
public class LoadBalancerTimestampObject {

    /**
     * Immutable, so each update puts a new object into the master's map.
     */
    private final Timestamp timestamp;
    private final boolean shouldKill;

    public LoadBalancerTimestampObject(Timestamp timestamp, boolean shouldKill) {
        this.timestamp = timestamp;
        this.shouldKill = shouldKill;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public boolean isShouldKill() {
        return shouldKill;
    }
}
