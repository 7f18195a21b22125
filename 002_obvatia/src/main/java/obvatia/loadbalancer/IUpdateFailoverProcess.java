package obvatia.loadbalancer;

/**
 * Keeps the failover records of the plant processes executed on this server up to date.
 */
public interface IUpdateFailoverProcess {

    /**
     * A process started on this server: create its failover record and refresh it from now on.
     */
    void addService(IPlantProcess pp);

    /**
     * The process ended: forget it and remove its failover record.
     */
    void removeService(IPlantProcess pp);

    /**
     * Ends the refresh loop.
     */
    void stopUpdate();
}
