package obvatia.loadbalancer;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Sign of life exchanged between the master and the slaves of a cluster: who sent it, when, and
 * its status (null when the server has no load balancer running).
 */
public interface IHeartBeat extends Serializable {

    long getApplicationServerId();

    Timestamp getTimestamp();

    /**
     * May be null; check it before reading the plant process statuses.
     */
    HeartBeatStatus getStatus();
}
