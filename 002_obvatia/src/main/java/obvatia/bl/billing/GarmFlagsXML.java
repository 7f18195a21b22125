/*
 * Carries one garment flag from a device upload: a numeric flagID, a text garmFlagID, a remark and
 * the wearer number. All are plain fields with paired accessors and no checks; unset numbers read
 * 0 and unset texts read null.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Garment flag set on the route assistant device.
 */
public class GarmFlagsXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private long flagID;
    private String garmFlagID;
    private String remark;
    private long wearerNumber;

    public GarmFlagsXML() {
        super();
    }

    public long getFlagID() {
        return flagID;
    }

    public void setFlagID(long flagID) {
        this.flagID = flagID;
    }

    public String getGarmFlagID() {
        return garmFlagID;
    }

    public void setGarmFlagID(String garmFlagID) {
        this.garmFlagID = garmFlagID;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

}
