package obvatia.exceptions;

import obvatia.bl.POUpdateInfo;

/**
 * Optimistic locking failure: the record was changed by another user since it was read. The
 * update info holds who changed it and when, so the caller can tell the user.
 */
public class RecordChangedException extends ServerArchipelException {

    private static final long serialVersionUID = 1L;

    /**
     * Not final. The String constructor leaves it null and the setter can fill it in later.
     */
    private POUpdateInfo poUpdateInfo;

    public RecordChangedException(POUpdateInfo poUpdateInfo) {
        // This fixed text is the message; the original message stays empty.
        super("Record changed by another user");
        this.poUpdateInfo = poUpdateInfo;
    }

    public RecordChangedException(POUpdateInfo poUpdateInfo, String message) {
        super(message);
        this.poUpdateInfo = poUpdateInfo;
    }

    public RecordChangedException(String message, String originalMessage) {
        // Leaves the update info null, so getPOUpdateInfo returns null until it is set.
        super(message, originalMessage);
    }

    /** Who changed the record and when; null when unknown. */
    public POUpdateInfo getPOUpdateInfo() {
        return poUpdateInfo;
    }

    public void setPOUpdateInfo(POUpdateInfo poUpdateInfo) {
        this.poUpdateInfo = poUpdateInfo;
    }
}
