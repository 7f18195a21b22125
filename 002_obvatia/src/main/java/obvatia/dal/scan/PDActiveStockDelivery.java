package obvatia.dal.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Active stock deliveries (table ACTIVESTOCKDELIVERY, keyed by CODE): what a route control delivers
 * to a distribution point from active stock, with its lines (ACTIVESTOCKDELIVERYDETAIL: the garment
 * by its unique ID and whether it was scanned out).
 */
@Repository
public class PDActiveStockDelivery implements IPDActiveStockDelivery {

	/**
	 * The lines of the route control's deliveries not scanned out yet, for the alternative
	 * procedure that clears the active stock locations.
	 */
	@Override
	public ArrayList getAllForActiveOutscanAlternativeProcedure(long routeControlID) throws ServerArchipelException {
		ArrayList<ActiveStockDeliveryDetail> list = new ArrayList<ActiveStockDeliveryDetail>();
		try {
			// nvl reads a null outscanned or completed flag as 'N', so lines that were never
			// flagged count as open. The order keeps the lines of one delivery together, in ID
			// order.
			for (Object[] r : UniqueItemPDHelper.rows("select asdd.activestockdeliverydetail_id, asdd.activestockdelivery_code, asdd.uniqueid from ACTIVESTOCKDELIVERYDETAIL asdd"
					+ " join ACTIVESTOCKDELIVERY asd on asd.code = asdd.activestockdelivery_code where asd.routecontrol_id = ? and nvl(asdd.outscanned, 'N') = 'N'"
					+ " and nvl(asd.completed, 'N') = 'N' order by asd.code, asdd.activestockdeliverydetail_id", routeControlID)) {
				ActiveStockDeliveryDetail d = new ActiveStockDeliveryDetail(((Number) r[0]).longValue());
				d.setActiveStockDelivery((String) r[1]);
				// A null unique ID becomes 0.
				d.setUniqueID(r[2] == null ? 0 : ((Number) r[2]).longValue());
				list.add(d);
			}
		} catch (SQLException e) {
			// Should the handler return instead of throwing, the list built up to that point is
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		return list;
	}

	/** The delivery with the code; null when none. */
	@Override
	public ActiveStockDelivery load(String activeStockDelivery) throws ServerArchipelException {
		try {
			ArrayList<Object[]> rows = UniqueItemPDHelper.rows("select asd.activestockdelivery_id, asd.code, asd.distributionpoint_id, asd.routecontrol_id, asd.deliverydate,"
					+ " asd.completed from ACTIVESTOCKDELIVERY asd where asd.code = ?", activeStockDelivery);
			// Only the first row is used; any further rows with the same code are ignored.
			if (rows.isEmpty()) {
				return null;
			}
			Object[] r = rows.get(0);
			ActiveStockDelivery d = new ActiveStockDelivery(((Number) r[0]).longValue());
			d.setCode((String) r[1]);
			d.setDistributionPoint(r[2] == null ? null : new DistributionPoint(((Number) r[2]).longValue()));
			d.setRouteControl(r[3] == null ? null : new RouteControl(((Number) r[3]).longValue()));
			// The value is read as a java.util.Date and turned into a java.sql.Date through its
			// millisecond time.
			d.setDeliveryDate(r[4] == null ? null : new Date(((java.util.Date) r[4]).getTime()));
			// Only 'Y' marks the delivery completed; null or any other value reads as not
			// completed, matching the nvl(..., 'N') used in the query above.
			d.setCompleted("Y".equals(r[5]));
			return d;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler returns instead of throwing; the caller then gets the
			// same null as for an unknown code.
			return null;
		}
	}
}
