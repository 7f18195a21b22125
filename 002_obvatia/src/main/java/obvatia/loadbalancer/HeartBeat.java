/*
 * Holds one application server's sign of life in three final fields, set once by the constructor:
 * the server's ID, the time and the status. The constructor does not check for null, so the status
 * may be null.
 */
package obvatia.loadbalancer;

import java.sql.Timestamp;

/**
 * Heart beat of one application server (see IHeartBeat).
 */
public class HeartBeat implements IHeartBeat {

    private static final long serialVersionUID = 1L;

    private final long applicationServerId;
    private final Timestamp timestamp;
    private final HeartBeatStatus status;

    public HeartBeat(long applicationServerId, Timestamp timestamp, HeartBeatStatus status) {
        this.applicationServerId = applicationServerId;
        this.timestamp = timestamp;
        this.status = status;
    }

    public long getApplicationServerId() {
        return applicationServerId;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public HeartBeatStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The status is left out of the text, so two heart beats of the same server at the same
        // time print alike.
        return "HeartBeat of " + applicationServerId + " at " + timestamp;
    }
}
