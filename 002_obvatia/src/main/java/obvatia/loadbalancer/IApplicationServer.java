package obvatia.loadbalancer;

/**
 * An application server of a cluster: its registration ID and the address of its RMI registry.
 */
public interface IApplicationServer {

    long getID();

    String getServerName();

    /**
     * Port of the RMI registry on the host from getServerName.
     */
    int getServerPort();
}
