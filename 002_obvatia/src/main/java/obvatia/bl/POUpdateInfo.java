package obvatia.bl;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Update info of a stored row: the user that changed it last and the timestamp of that change.
 * Read under lock before an update to detect a concurrent change, and handed to the client
 * when the row was changed by someone else.
 */
public class POUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final. An instance is a snapshot of the row as it was read, and a newer
     * change needs a new object.
     */
    private final long systemUserID;

    private final Timestamp timestamp;

    public POUpdateInfo(long systemUserID, Timestamp timestamp) {
        this.systemUserID = systemUserID;
        this.timestamp = timestamp;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Text for messages, for example "user 7 at " followed by the timestamp.
        return "user " + systemUserID + " at " + timestamp;
    }
}
