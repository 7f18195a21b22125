/*
 * Serializable holder for the version text that the route assistant device reports, with one
 * getter and one setter.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Configuration data sent by the route assistant device.
 */
public class ConfigXML implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as text; no parsing or comparison happens here.
     */
    private String version;

    public ConfigXML() {
        super();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
