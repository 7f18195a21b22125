package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.SqlRows;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the first delivery schemes (table FIRSTDELIVERYSCHEME): per plant the delivery
 * schemes a route assistant may choose for the first delivery of a product at a customer.
 */
@Repository
public class PDFirstDeliveryScheme implements IPDFirstDeliveryScheme {

	/** The first delivery schemes of the plant, each with its code, frequency, offset week and default flag, by code. */
	@Override
	public ArrayList getAllFirstDeliverySchemesForRA(long plantID) throws ServerArchipelException {
		ArrayList<DeliveryScheme> schemes = new ArrayList<DeliveryScheme>();
		// The ID breaks ties between schemes with the same code, so the order of the list is
		// stable.
		for (Object[] r : SqlRows.rows("select DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK, DS.DEFAULTDELIVERYSCHEME from FIRSTDELIVERYSCHEME F "
				+ "join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = F.DELIVERYSCHEME_ID where F.PLANT_ID = ? order by DS.CODE, DS.DELIVERYSCHEME_ID", plantID)) {
			DeliveryScheme scheme = new DeliveryScheme(SqlRows.toLong(r[0]));
			scheme.setCode(SqlRows.toStr(r[1]));
			scheme.setFrequency(SqlRows.toInt(r[2]));
			scheme.setOffsetWeek(SqlRows.toInt(r[3]));
			// DEFAULTDELIVERYSCHEME is a flag column; SqlRows.isYes turns it into the boolean
			// default marker.
			scheme.setDefault(SqlRows.isYes(r[4]));
			schemes.add(scheme);
		}
		return schemes;
	}
}
