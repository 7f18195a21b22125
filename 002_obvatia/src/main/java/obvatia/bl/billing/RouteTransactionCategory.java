/*
 * Holds a category record with a factory description, a display flag and the list of route
 * transaction types in it. The list starts empty; its getter returns the live list and its setter
 * swaps the reference, so callers share the list and may replace it.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Category grouping route transaction types.
 */
public class RouteTransactionCategory extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String factoryDescription;
    private ArrayList<RouteTransactionType> routeTransactionTypes = new ArrayList<>();
    /**
     * Defaults to false for both constructors until the setter is called.
     */
    private boolean showTab_YN;

    public RouteTransactionCategory() {
        super();
    }

    public RouteTransactionCategory(long ID) {
        super(ID);
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public ArrayList<RouteTransactionType> getRouteTransactionTypes() {
        return routeTransactionTypes;
    }

    public void setRouteTransactionTypes(ArrayList<RouteTransactionType> routeTransactionTypes) {
        this.routeTransactionTypes = routeTransactionTypes;
    }

    public boolean isShowTab_YN() {
        return showTab_YN;
    }

    public void setShowTab_YN(boolean showTab_YN) {
        this.showTab_YN = showTab_YN;
    }
}
