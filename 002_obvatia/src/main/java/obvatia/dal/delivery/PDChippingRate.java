package obvatia.dal.delivery;

import obvatia.bl.delivery.ChippingRate;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the chipping rates (table CHIPPINGRATE): per business unit, product,
 * year and week the delivered and the scanned (chipped) pieces and the rate between them. A
 * business unit, product, year and week have one row (unique key), so a second run in the same
 * week is refused by the database.
 */
@Repository
public class PDChippingRate extends AbsDeliveryPD<ChippingRate> implements IPDChippingRate {

	/** Formula type of the standard formula: the products with a chipped finishing method. */
	public static final int STANDARD_FORMULA = 1;

	public PDChippingRate() {
		// values() and fill() follow this column order; fill() reads them from row[1], after
		// row[0].
		super("CHIPPINGRATE", "BUSINESSUNIT_ID", "PRODUCT_ID", "TOTALDELIVERED", "TOTALSCANNED", "YEAR", "WEEK", "CHIPPINGRATE");
	}

	@Override
	protected ChippingRate newObject() {
		return new ChippingRate();
	}

	@Override
	protected Object[] values(ChippingRate cr) {
		return new Object[] { ref(cr.getBusinessUnit()), ref(cr.getProduct()), Integer.valueOf(cr.getTotalDelivered()),
				Integer.valueOf(cr.getTotalScanned()), Integer.valueOf(cr.getYear()), Integer.valueOf(cr.getWeek()),
				Double.valueOf(cr.getChippingRate()) };
	}

	@Override
	protected void fill(Object[] row, ChippingRate cr) {
		cr.setBusinessUnit(row[1] == null ? null : new BusinessUnit(asLong(row[1])));
		cr.setProduct(row[2] == null ? null : new Product(asLong(row[2])));
		cr.setTotalDelivered(asInt(row[3]));
		cr.setTotalScanned(asInt(row[4]));
		cr.setYear(asInt(row[5]));
		cr.setWeek(asInt(row[6]));
		cr.setChippingRate(asDouble(row[7]));
	}

	/**
	 * The delivered and scanned pieces per business unit of the plant and product, of the packing
	 * notes delivered in the last seven days (before today). Delivered: the delivered amounts of the
	 * packing note lines; scanned: the delivery scans of the product on those notes. The standard
	 * formula (1) counts the lines whose finishing method is chipped; the deviating formula (2) the
	 * lines whose customer product list uses the chipping rate (USECHIPPINGRATEDEE = 1). Rates are
	 * not filled here.
	 */
	@Override
	public List<ChippingRate> collectDataForChippingPercentageFormula(long plantID, int formulaType) throws ServerArchipelException {
		// The window is the seven days before today, today excluded: run on day 10, it covers days
		// 3 to 9.
		Date today = new Date(System.currentTimeMillis());
		// Any formula type other than STANDARD_FORMULA uses the customer product list condition.
		String lineCondition = formulaType == STANDARD_FORMULA
				? "exists (select 1 from FINISHINGMETHOD F where F.FINISHINGMETHOD_ID = L.FINISHINGMETHOD_ID and F.CHIPPED = 'Y')"
				: "exists (select 1 from PRODUCTLISTPERCUSTOMER C where C.PRODUCTLISTPERCUSTOMER_ID = L.PRODUCTLISTPERCUSTOMER_ID and C.USECHIPPINGRATEDEE = 1)";
		// Delivered amounts are summed per packing note and product first, so each note's scan
		// count is added once per product and not once per packing note line.
		List<Object[]> rows = rows("select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, N.PRODUCT_ID, sum(N.DELIVERED), "
				+ "sum((select count(*) from DELIVERYSCAN S join PRODUCT_LINK K on K.PRODUCT_LINK_ID = S.PRODUCT_LINK_ID "
				+ "where S.PACKINGNOTE_ID = N.PACKINGNOTE_ID and K.PRODUCT_ID = N.PRODUCT_ID)) "
				+ "from (select P.PACKINGNOTE_ID, P.PROCESSBUSINESSUNIT_ID, L.PRODUCT_ID, sum(L.DELIVEREDAMOUNT) DELIVERED "
				+ "from PACKINGNOTE P join PACKINGNOTELINE L on L.PACKINGNOTE_ID = P.PACKINGNOTE_ID "
				+ "where P.DELIVERYDATE >= ? and P.DELIVERYDATE < ? and " + lineCondition
				+ " group by P.PACKINGNOTE_ID, P.PROCESSBUSINESSUNIT_ID, L.PRODUCT_ID) N "
				+ "join BUSINESSUNIT B on B.BUSINESSUNIT_ID = N.PROCESSBUSINESSUNIT_ID where B.PLANT_ID = ? "
				+ "group by B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, N.PRODUCT_ID order by B.BUSINESSUNIT_ID, N.PRODUCT_ID",
				ABSUtil.getDatePlusDays(today, -7), today, plantID);
		List<ChippingRate> list = new ArrayList<ChippingRate>();
		for (Object[] row : rows) {
			ChippingRate cr = new ChippingRate();
			// The code and description come with the business unit; the rate is left for the
			// caller.
			BusinessUnit bu = new BusinessUnit(asLong(row[0]));
			bu.setCode(asString(row[1]));
			bu.setDescription(asString(row[2]));
			cr.setBusinessUnit(bu);
			cr.setProduct(new Product(asLong(row[3])));
			cr.setTotalDelivered(asInt(row[4]));
			cr.setTotalScanned(asInt(row[5]));
			list.add(cr);
		}
		return list;
	}
}
