/*
 * Holds one route transaction type: its category, reason codes, two manual approval flags, a
 * description and a char flag, all through plain getters and setters. The category it points to
 * and that category's own type list are set separately, and no setter here updates the other side.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Type of a route transaction.
 */
public class RouteTransactionType extends PersistentObjectDesc implements IPOChild {

    private static final long serialVersionUID = 1L;

    private String factoryDescription;
    /**
     * Starts as an empty list; the getter returns this same list rather than a copy, and the
     * setter may replace it with any list, including null.
     */
    private ArrayList<RouteTransTypeReasonCode> routeTransTypeReasonCodes = new ArrayList<>();
    private RouteTransactionCategory routeTransactionCategory;
    private boolean allowManualApproval_YN;
    /**
     * Stored independently of allowManualApproval_YN; nothing here stops approveManually_YN being
     * true while manual approval is not allowed.
     */
    private boolean approveManually_YN;
    private String description;
    private char dbFlag;

    public RouteTransactionType() {
        super();
    }

    public RouteTransactionType(long ID) {
        super(ID);
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public ArrayList<RouteTransTypeReasonCode> getRouteTransTypeReasonCodes() {
        return routeTransTypeReasonCodes;
    }

    public void setRouteTransTypeReasonCodes(ArrayList<RouteTransTypeReasonCode> routeTransTypeReasonCodes) {
        this.routeTransTypeReasonCodes = routeTransTypeReasonCodes;
    }

    public RouteTransactionCategory getRouteTransactionCategory() {
        return routeTransactionCategory;
    }

    public void setRouteTransactionCategory(RouteTransactionCategory routeTransactionCategory) {
        this.routeTransactionCategory = routeTransactionCategory;
    }

    public boolean isAllowManualApproval_YN() {
        return allowManualApproval_YN;
    }

    public void setAllowManualApproval_YN(boolean allowManualApproval_YN) {
        this.allowManualApproval_YN = allowManualApproval_YN;
    }

    public boolean isApproveManually_YN() {
        return approveManually_YN;
    }

    public void setApproveManually_YN(boolean approveManually_YN) {
        this.approveManually_YN = approveManually_YN;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
