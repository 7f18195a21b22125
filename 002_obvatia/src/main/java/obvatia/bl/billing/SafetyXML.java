/*
 * Carries one safety check answer from the route assistant exchange: a code plus two independent
 * booleans, ok and needsMaintenance. SafetyRouteXML gathers these per route and skips nulls.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * Safety check element of the route assistant XML exchange.
 */
public class SafetyXML implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private boolean needsMaintenance;
    /**
     * Defaults to false, as does needsMaintenance, when no setter is called.
     */
    private boolean ok;

    public SafetyXML() {
        super();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isNeedsMaintenance() {
        return needsMaintenance;
    }

    public void setNeedsMaintenance(boolean needsMaintenance) {
        this.needsMaintenance = needsMaintenance;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }
}
