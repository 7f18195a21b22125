package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Route controls handled together in one call of the delivery service (for example the route
 * controls of one soil count run).
 */
public class RouteControlsArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<RouteControl> routeControls;

    public RouteControlsArray() {
        this(new ArrayList<RouteControl>());
    }

    public RouteControlsArray(ArrayList<RouteControl> routeControls) {
        // A null argument becomes an empty list, so getRouteControls never returns null.
        this.routeControls = routeControls != null ? routeControls : new ArrayList<RouteControl>();
    }

    public ArrayList<RouteControl> getRouteControls() {
        return routeControls;
    }

    public void setRouteControls(ArrayList<RouteControl> routeControls) {
        // Same null rule as the constructor; a non-null list is kept as given, not copied.
        this.routeControls = routeControls != null ? routeControls : new ArrayList<RouteControl>();
    }
}
