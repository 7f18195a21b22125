package obvatia.loadbalancer;

/**
 * An application server as member of a cluster, with its state as the master last saw it:
 * 1 connectable, 2 not connectable, 3 master active, 4 master needs refresh, 5 no heart beat,
 * 6 shut down.
 */
public interface IAppServerClusterContent extends IApplicationServer {

    int getActualStatus();

    /**
     * Expects one of the codes 1 to 6 from the type comment.
     */
    void setActualStatus(int actualStatus);
}
