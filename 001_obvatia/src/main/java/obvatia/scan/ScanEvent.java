package obvatia.scan;

import java.util.EventObject;

/**
 * An ID code read by a scanner (or typed, or replayed to refresh a scan panel).
 */
public class ScanEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String idCode;
    private final boolean reScan;

    /**
     * @param idCode the ID code read
     * @param reScan true when an item already scanned is shown again (no new scan is recorded)
     * @param source name of the port or field the code came from
     */
    public ScanEvent(String idCode, boolean reScan, String source) {
        // EventObject rejects a null source, so a missing port name becomes an empty string.
        super(source == null ? "" : source);
        this.idCode = idCode;
        this.reScan = reScan;
    }

    public String getIDCode() {
        return idCode;
    }

    public boolean isReScan() {
        return reScan;
    }

    /**
     * The cast holds because the source is always a String, never null.
     */
    public String getPortName() {
        return (String) getSource();
    }
}
