/*
 * Carries one garment to replace from a device upload: its id and reference as text, a reason code
 * and the wearer number. All are plain accessors with no checks; unset texts read null and the
 * wearer number reads 0.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Garment to replace registered on the route assistant device.
 */
public class GarmToReplaceXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private String garmToReplaceID;
    private String reasonCode;
    private String reference;
    private long wearerNumber;

    public GarmToReplaceXML() {
        super();
    }

    public String getGarmToReplaceID() {
        return garmToReplaceID;
    }

    public void setGarmToReplaceID(String garmToReplaceID) {
        this.garmToReplaceID = garmToReplaceID;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

}
