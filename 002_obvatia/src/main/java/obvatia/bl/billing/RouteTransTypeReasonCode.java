/*
 * Persistent child record holding one reason code and a char flag, built empty or with an ID
 * handed to PersistentObject. Both values are stored and returned unchanged, and the flag stays
 * the zero character until set.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

/**
 * Reason code allowed for a route transaction type.
 */
public class RouteTransTypeReasonCode extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private ReasonCode reasonCode;
    private char dbFlag;

    public RouteTransTypeReasonCode() {
        super();
    }

    public RouteTransTypeReasonCode(long ID) {
        super(ID);
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
