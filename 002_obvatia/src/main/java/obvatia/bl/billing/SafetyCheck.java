/*
 * Describes one safety check item by code, description and an int frequency, with getters and
 * setters only.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Safety check item checked on a truck before a route.
 */
public class SafetyCheck extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    /**
     * Left at 0 by both constructors; the setter enforces no unit or range.
     */
    private int frequency;

    public SafetyCheck() {
        super();
    }

    public SafetyCheck(long ID) {
        super(ID);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
