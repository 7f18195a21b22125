// Stands in for the billing stored functions of the Oracle database (PL/SQL, not available here);
// h2-schema-billing.sql registers them as H2 aliases.
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Static bodies of the database functions the billing delegates call.
 */
public final class H2BillingFunctions {

    private H2BillingFunctions() {
    }

    /**
     * f_assignedDN(routecontrol_id): the number of open delivery notes (status PN 10, 20 or 30, not
     * invoiced) of the delivery points of the route's open stops that are linked to no route and
     * stop yet; on a route of the past only notes delivered by its driving date count. More than
     * zero marks the route as having delivery notes not assigned (PDRouteControl).
     */
    public static int assignedDN(Connection con, long routeControlID) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement("select count(distinct pn.packingnote_id) from PACKINGNOTE pn, STOP s, STATUS st, "
                + "DELIVERYPOINT dp, BUSINESSUNIT bu, ROUTECONTROL rc where s.customer_link_id = dp.customer_id "
                + "and pn.deliverypoint_id = dp.deliverypoint_id and nvl(pn.deliverypoint_id, 0) = nvl(s.deliverypoint_id, 0) "
                + "and pn.processbusinessunit_id = bu.businessunit_id and bu.plant_id = rc.plant_id and s.routecontrol_id = rc.routecontrol_id "
                + "and nvl(pn.routecontrol_id, 0) = 0 and nvl(pn.stop_id, 0) = 0 and pn.invoicestatus = 0 and pn.status_id = st.status_id "
                + "and st.statustype = 'PN' and st.code in ('10', '20', '30') and s.status in (0, 3) "
                + "and (rc.drivingdate >= current_date or pn.deliverydate <= rc.drivingdate) and rc.routecontrol_id = ?")) {
            stmt.setLong(1, routeControlID);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
}
