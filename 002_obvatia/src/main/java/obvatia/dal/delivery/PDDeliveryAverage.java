/*
 * Reads and rebuilds per-weekday delivery averages of product lines. The generator query builds
 * its SQL text and its parameter list side by side, with range adding optional code bounds, then
 * assembles each row into a product line with its distribution point, department, customer,
 * product, size and finishing method. The fill process first deletes the plant's averages, then
 * adds up processed delivery-note quantities per product line and weekday by update-or-insert. The
 * delete must run before the accumulation, or new sums would be added onto the old averages.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.DeliveryAverage;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the delivery averages (table DELIVERYAVERAGE): the average quantity
 * delivered of a product line of a distribution point on a weekday (DAY_ID 1 = Monday ... 7 =
 * Sunday), filled by the plant process from the processed delivery notes (PN 30) of the last
 * AVERAGEWEEKS weeks and used to generate delivery variations.
 */
@Repository
public class PDDeliveryAverage extends AbsDeliveryPD<DeliveryAverage> implements IPDDeliveryAverage {

	/** Number of weeks of delivery notes the averages are taken over. */
	public static final int AVERAGE_WEEKS = 4;

	/**
	 * DAY_ID is not among these columns, so values and fill do not carry the weekday; the fill
	 * process writes DAY_ID itself in its insert.
	 */
	public PDDeliveryAverage() {
		super("DELIVERYAVERAGE", "PRODUCTLISTPERDISTRIBPOINT_ID", "AVERAGE");
	}

	@Override
	protected DeliveryAverage newObject() {
		return new DeliveryAverage();
	}

	@Override
	protected Object[] values(DeliveryAverage a) {
		// The order matches the constructor columns; the product line is written as a reference to
		// its object.
		return new Object[] { ref(a.getProductListPerDistribPoint()), Double.valueOf(a.getAverage()) };
	}

	@Override
	protected void fill(Object[] r, DeliveryAverage a) {
		// A null link stays null instead of wrapping an id; the average is narrowed from double to
		// float.
		a.setProductListPerDistribPoint(r[1] == null ? null : new ProductListPerDistributionPoint(asLong(r[1])));
		a.setAverage((float) asDouble(r[2]));
	}

	/**
	 * Null, "" and blank text such as "  " all count as not given, so that bound is left out of
	 * the query.
	 */
	private static boolean given(String code) {
		return code != null && !code.trim().isEmpty();
	}

	/**
	 * The averages of the weekday of the delivery date of the product lines in the ranges (the
	 * callers pass customer, department and distribution point numbers, activity, product group
	 * and product codes, and the types of merchandise as the last argument; an empty code or list
	 * does not limit), each with its distribution point (department, customer), product (code and
	 * description), size and finishing method.
	 */
	@Override
	public ArrayList getDeliveryAveragesForGenerateAverageDeliveryVariations(Date deliveryDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo,
			long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String minActivityCode, String maxActivityCode,
			String minProductGroupCode, String maxProductGroupCode, String minProductCode, String maxProductCode, ArrayList typesOfMerchandise)
			throws ServerArchipelException {
		// Values holds the parameters in the order of the ? marks appended to sql; each append
		// with a ? must add its value at once, or later parameters would shift.
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select DA.DELIVERYAVERAGE_ID, DA.AVERAGE, P.PRODUCTLISTPERDISTRIBPOINT_ID, DP.DISTRIBUTIONPOINT_ID, "
				+ "DP.DISTRIBUTIONPOINTNUMBER, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, PR.PRODUCT_ID, PR.CODE, "
				+ "PR.SHORTDESCRIPTION, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE from DELIVERYAVERAGE DA join PRODUCTLISTPERDISTRIBPOINT P "
				+ "on P.PRODUCTLISTPERDISTRIBPOINT_ID = DA.PRODUCTLISTPERDISTRIBPOINT_ID join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = "
				+ "P.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID join PRODUCT "
				+ "PR on PR.PRODUCT_ID = P.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID left join FINISHINGMETHOD FM on "
				+ "FM.FINISHINGMETHOD_ID = P.FINISHINGMETHOD_ID left join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PR.PRODUCTGROUP_ID left join ACTIVITY A on "
				+ "A.ACTIVITY_ID = PR.ACTIVITY_ID where DA.DAY_ID = ? and C.CUSTOMERNUMBER between ? and ? and D.DEPARTMENTNUMBER between ? and ? and "
				+ "DP.DISTRIBUTIONPOINTNUMBER between ? and ?");
		// The first parameter is the weekday number of the delivery date, compared with DAY_ID.
		values.add(Integer.valueOf(ABSUtil.getABSDayOfWeek(deliveryDate)));
		// The numeric ranges are always applied and inclusive, so a caller wanting no limit must
		// pass bounds that cover every number.
		values.add(minCustomerNo);
		values.add(maxCustomerNo);
		values.add(minDepartmentNo);
		values.add(maxDepartmentNo);
		values.add(minDistributionPointNo);
		values.add(maxDistributionPointNo);
		// Activity and product group come from left joins, so once a bound on their code is set, a
		// product without one drops out, because comparing null fails.
		range(sql, values, "A.CODE", minActivityCode, maxActivityCode);
		range(sql, values, "PG.CODE", minProductGroupCode, maxProductGroupCode);
		range(sql, values, "PR.CODE", minProductCode, maxProductCode);
		// An empty or null list adds no condition; otherwise the elements follow all range bounds
		// in values, in list order, matching the in list built from the same list.
		if (typesOfMerchandise != null && !typesOfMerchandise.isEmpty()) {
			sql.append(" and PR.TYPEOFMERCHANDISE in (").append(in(typesOfMerchandise)).append(")");
			values.addAll(typesOfMerchandise);
		}
		sql.append(" order by C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER, PR.CODE");
		ArrayList<DeliveryAverage> result = new ArrayList<DeliveryAverage>();
		// Column indexes follow the select list: 0 and 1 are the average, 2 the product line, 3 to
		// 9 the distribution point, department and customer, 10 to 12 the product, 13 to 16 size
		// and finishing method.
		for (Object[] r : rows(sql.toString(), values.toArray())) {
			DeliveryAverage a = new DeliveryAverage(asLong(r[0]));
			a.setAverage((float) asDouble(r[1]));
			ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(asLong(r[2]));
			DistributionPoint dp = new DistributionPoint(asLong(r[3]));
			dp.setDistributionPointNumber(asLong(r[4]));
			Department department = new Department(asLong(r[5]));
			department.setNumber(asLong(r[6]));
			Customer customer = new Customer(asLong(r[7]));
			customer.setNumber(asLong(r[8]));
			customer.setName(asString(r[9]));
			department.setCustomer(customer);
			dp.setDepartment(department);
			plpd.setDistributionPoint(dp);
			Product product = new Product(asLong(r[10]));
			product.setCode(asString(r[11]));
			// The description is set for a null language, and a missing description becomes "".
			product.setAllDescriptions((Language) null, asString(r[12]) == null ? "" : asString(r[12]));
			plpd.setProduct(product);
			SizeDefinition size = new SizeDefinition(asLong(r[13]));
			// Size and finishing method come from left joins; when none is joined, the code
			// becomes "" rather than null.
			size.setCode(asString(r[14]) == null ? "" : asString(r[14]));
			plpd.setSizeDefinition(size);
			FinishingMethod fm = new FinishingMethod(asLong(r[15]));
			fm.setCode(asString(r[16]) == null ? "" : asString(r[16]));
			plpd.setFinishingMethod(fm);
			a.setProductListPerDistribPoint(plpd);
			result.add(a);
		}
		return result;
	}

	/**
	 * Each bound that is given adds one condition and one trimmed value, minimum first, so the
	 * order of placeholders holds.
	 */
	private static void range(StringBuilder sql, List<Object> values, String column, String min, String max) {
		if (given(min)) {
			sql.append(" and ").append(column).append(" >= ?");
			values.add(min.trim());
		}
		if (given(max)) {
			sql.append(" and ").append(column).append(" <= ?");
			values.add(max.trim());
		}
	}

	/**
	 * Fills the averages again for the product lines of the plant's customers: per weekday the
	 * average quantity delivered on the processed delivery notes of the last weeks.
	 */
	@Override
	public void processFillDeliveryAverage(PlantProcess plantProcess) throws ServerArchipelException {
		// Without a plant the id is -1, so every "? <= 0" test below is true and no plant limit
		// applies.
		long plantID = plantProcess.getPlant() == null ? -1L : plantProcess.getPlant().getID();
		Date today = ABSUtil.getTruncSysdate();
		// The window runs from 28 days back up to but not including today, so it holds exactly
		// four dates of each weekday.
		Date from = ABSUtil.getDatePlusDays(today, -7 * AVERAGE_WEEKS);
		// The delete takes the averages of every product line whose distribution point has a
		// packing note processed by the plant's business units, with no date limit.
		update("delete from DELIVERYAVERAGE where PRODUCTLISTPERDISTRIBPOINT_ID in (select P.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT P "
				+ "join PACKINGNOTE PN on PN.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID "
				+ "where ? <= 0 or BU.PLANT_ID = ?)", plantID, plantID);
		// Only packing notes with status type PN and code 30 count; size and finishing method
		// match with null as -1, and amounts are summed per product line and delivery date.
		for (Object[] r : rows("select P.PRODUCTLISTPERDISTRIBPOINT_ID, PN.DELIVERYDATE, sum(L.DELIVEREDAMOUNT) from PACKINGNOTELINE L join PACKINGNOTE PN on "
				+ "PN.PACKINGNOTE_ID = L.PACKINGNOTE_ID join STATUS S on S.STATUS_ID = PN.STATUS_ID join PRODUCTLISTPERDISTRIBPOINT P on P.DISTRIBUTIONPOINT_ID = "
				+ "PN.DISTRIBUTIONPOINT_ID and P.PRODUCT_ID = L.PRODUCT_ID and coalesce(P.SIZEDEFINITION_ID, -1) = coalesce(L.SIZEDEFINITION_ID, -1) and "
				+ "coalesce(P.FINISHINGMETHOD_ID, -1) = coalesce(L.FINISHINGMETHOD_ID, -1) join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID "
				+ "where S.STATUSTYPE = 'PN' and S.CODE = '30' and PN.DELIVERYDATE >= ? and PN.DELIVERYDATE < ? and (? <= 0 or BU.PLANT_ID = ?) group by "
				+ "P.PRODUCTLISTPERDISTRIBPOINT_ID, PN.DELIVERYDATE order by 1, 2", from, today, plantID, plantID)) {
			long plpd = asLong(r[0]);
			int day = ABSUtil.getABSDayOfWeek(asDate(r[1]));
			// Each date's total is divided by four, so the four dates of one weekday add up to
			// their mean: Mondays of 10, 12, 8 and 10 give 2.5 + 3 + 2 + 2.5 = 10; a single Monday
			// of 8 gives 2, since weeks without delivery count as 0.
			double quantity = asDouble(r[2]) / AVERAGE_WEEKS;
			// When update changes no row, the product line has no average yet for that weekday, so
			// the first date inserts one and later dates add to it.
			if (update("update DELIVERYAVERAGE set AVERAGE = AVERAGE + ? where PRODUCTLISTPERDISTRIBPOINT_ID = ? and DAY_ID = ?", quantity, plpd, day) == 0) {
				update("insert into DELIVERYAVERAGE (DELIVERYAVERAGE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AVERAGE, SYSTEMUSER_ID, TIMESTAMP) values "
						+ "(SEQ_DELIVERYAVERAGE.nextval, ?, ?, ?, ?, CURRENT_TIMESTAMP)", plpd, day, quantity, getSysUserID());
			}
		}
	}
}
