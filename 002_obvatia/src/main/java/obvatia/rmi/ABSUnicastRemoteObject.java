package obvatia.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

/**
 * Base of the server's remote objects: exported on the RMI port given by the system property
 * "obvatia.rmi.objectPort" (0, an anonymous port, when not set) at construction, and unexported
 * again on unexport.
 */
public class ABSUnicastRemoteObject extends UnicastRemoteObject {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(ABSUnicastRemoteObject.class);

    public static final String OBJECT_PORT_PROPERTY = "obvatia.rmi.objectPort";

    protected ABSUnicastRemoteObject() throws RemoteException {
        // Integer.getInteger gives 0 when the property is unset or not a number. Port 0 lets RMI
        // choose a free port per export; a fixed value puts the objects on one known port.
        super(Integer.getInteger(OBJECT_PORT_PROPERTY, 0));
    }

    protected ABSUnicastRemoteObject(int port) throws RemoteException {
        super(port);
    }

    /**
     * Stops accepting remote calls for this object.
     *
     * @return false when it was not exported
     */
    public boolean unexport() {
        try {
            // force = true unexports even while calls to this object are pending or running.
            return UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            // A second unexport ends here, so unexporting twice just returns false.
            log.debug("Object was not exported: " + e.getMessage());
            return false;
        }
    }
}
