package obvatia.loadbalancer;

/**
 * A plant process as the load balancer handles it: identified by its ID (the plant process and
 * its failover record share it).
 */
public interface IPlantProcess {

    /**
     * Also the ID of this process's failover record.
     */
    long getID();
}
