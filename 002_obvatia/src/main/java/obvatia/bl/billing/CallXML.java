/*
 * Serializable holder for one call record from the route assistant device, filled through setters.
 * Two setters parse device text instead of storing it: setRoute_CallNumber splits one
 * underscore-joined value into call number, route ID and stop ID, and setVoiceMessageStr decodes
 * base64 into the voice message bytes. Route and stop IDs have no plain setters, so
 * setRoute_CallNumber is the only way to change them.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Call registered on the route assistant device.
 */
public class CallXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private String callNumber;
    private String contactCategory;
    private int contactPerson;
    private String followUpNotes;
    private String notes;
    private int status;
    private byte[] voiceMessage;
    private long routeID;
    /**
     * setRoute_CallNumber never resets route or stop, so a second call whose value lacks those
     * parts keeps the values from the first.
     */
    private long stopID = -1;

    public CallXML() {
        super();
    }

    /**
     * Takes the combined attribute value "callNumber_routeID[_stopID]" sent by the device from version 20
     * on; missing parts keep route 0 and stop -1.
     */
    public void setRoute_CallNumber(String value) {
        // Null or blank input returns at once, leaving call number, route and stop unchanged.
        if (value == null || value.trim().length() == 0) {
            return;
        }
        // Example: "C12_345_6" gives call number "C12", route 345 and stop 6, while "C12__6" skips
        // the empty route part. split drops trailing empty parts, so "C12_" yields one part. A
        // non-numeric part throws NumberFormatException after callNumber, and possibly routeID,
        // are already set.
        String[] parts = value.trim().split("_");
        this.callNumber = parts[0];
        if (parts.length > 1 && parts[1].length() > 0) {
            this.routeID = Long.parseLong(parts[1]);
        }
        if (parts.length > 2 && parts[2].length() > 0) {
            this.stopID = Long.parseLong(parts[2]);
        }
    }

    public long getStopID() {
        return stopID;
    }

    /**
     * Takes the recorded voice message (WAV data) as sent by the device: base64 text, line
     * breaks allowed. An empty text leaves no message.
     */
    public void setVoiceMessageStr(String voiceMessage) {
        if (voiceMessage == null || voiceMessage.trim().length() == 0) {
            this.voiceMessage = null;
        } else {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet.
            // Malformed input throws IllegalArgumentException before the assignment, so the old
            // message stays.
            this.voiceMessage = java.util.Base64.getMimeDecoder().decode(voiceMessage.trim());
        }
    }

    public long getRouteID() {
        return routeID;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public String getContactCategory() {
        return contactCategory;
    }

    public void setContactCategory(String contactCategory) {
        this.contactCategory = contactCategory;
    }

    public int getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(int contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getFollowUpNotes() {
        return followUpNotes;
    }

    public void setFollowUpNotes(String followUpNotes) {
        this.followUpNotes = followUpNotes;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this record.
     */
    public byte[] getVoiceMessage() {
        return voiceMessage;
    }

    public void setVoiceMessage(byte[] voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

}
