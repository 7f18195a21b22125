package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the weighing history (table WEIGHINGHISTORY): the soil and clean weight
 * per customer, department, distribution point, weighing category, weighing date and process
 * business unit.
 */
@Repository
public class PDWeighingHistory extends AbsDeliveryPD<WeighingHistory> implements IPDWeighingHistory {

	/**
	 * Distribution point of the client delivery note N as its closing writes the history
	 * (PDClientDeliveryNote.getDistributionPoint): the resident's room first, else the private
	 * person's; -1 without one.
	 */
	private static final String NOTE_POINT = "coalesce((select D.DISTRIBUTIONPOINT_ID from CLIENTRESIDENT R join DEPARTMENTROOM D on "
			+ "D.DEPARTMENTROOM_ID = R.DEPARTMENTROOM_ID where R.CLIENT_ID = N.CLIENT_LINK_ID), (select P.DISTRIBUTIONPOINT_ID from "
			+ "CLIENTPRIVATEPERSON P where P.CLIENT_ID = N.CLIENT_LINK_ID), -1)";

	public PDWeighingHistory() {
		super("WEIGHINGHISTORY", "CUSTOMER_ID", "DEPARTMENT_ID", "DISTRIBUTIONPOINT_ID", "WEIGHINGCATEGORY_ID", "PROCESSBUSINESSUNIT_ID",
				"INVOICEBUSINESSUNIT_ID", "WEIGHINGDATE", "DAYNUMBER", "WEEK", "WEIGHINGYEAR", "SOILWEIGHT", "CLEANWEIGHT");
	}

	@Override
	protected WeighingHistory newObject() {
		return new WeighingHistory();
	}

	@Override
	protected Object[] values(WeighingHistory wh) {
		return new Object[] { ref(wh.getCustomerLink()), ref(wh.getDepartmentLink()), ref(wh.getDistributionPointLink()),
				ref(wh.getWeighingCategoryLink()), ref(wh.getProcessBusinessUnit()), ref(wh.getInvoiceBusinessUnit()), wh.getWeighingDate(),
				Integer.valueOf(wh.getDayNumber()), Integer.valueOf(wh.getWeek()), Integer.valueOf(wh.getYear()),
				Double.valueOf(wh.getSoilWeight()), Double.valueOf(wh.getCleanWeight()) };
	}

	@Override
	protected void fill(Object[] row, WeighingHistory wh) {
		wh.setCustomerLink(row[1] == null ? null : new CustomerLink(asLong(row[1])));
		wh.setDepartmentLink(row[2] == null ? null : new DepartmentLink(asLong(row[2])));
		wh.setDistributionPointLink(row[3] == null ? null : new DistributionPointLink(asLong(row[3])));
		wh.setWeighingCategoryLink(row[4] == null ? null : new WeighingCategoryLink(asLong(row[4])));
		wh.setProcessBusinessUnit(row[5] == null ? null : new BusinessUnit(asLong(row[5])));
		wh.setInvoiceBusinessUnit(row[6] == null ? null : new BusinessUnit(asLong(row[6])));
		wh.setWeighingDate(asDate(row[7]));
		wh.setDayNumber(asInt(row[8]));
		wh.setWeek(asInt(row[9]));
		wh.setYear(asInt(row[10]));
		wh.setSoilWeight(asDouble(row[11]));
		wh.setCleanWeight(asDouble(row[12]));
	}

	/**
	 * The history of customer, department, distribution point and weighing category on the date in
	 * the process business unit (the order in which the callers pass them), null when none.
	 */
	@Override
	public PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long weighingCategoryID, Date date,
			long processBusinessUnitID) throws ServerArchipelException {
		return first("where T.CUSTOMER_ID = ? and coalesce(T.DEPARTMENT_ID, -1) = ? and coalesce(T.DISTRIBUTIONPOINT_ID, -1) = ? "
				+ "and T.WEIGHINGCATEGORY_ID = ? and T.WEIGHINGDATE = ? and T.PROCESSBUSINESSUNIT_ID = ?", customerID,
				departmentID > 0 ? departmentID : -1L, distributionPointID > 0 ? distributionPointID : -1L, weighingCategoryID, date,
				processBusinessUnitID);
	}

	/**
	 * Weights per customer number (and department number when shown), weighing category code and
	 * date within the ranges: rows of Object[] {customer number, department number or null,
	 * weighing category code, weighing date, soil weight, clean weight}.
	 */
	@Override
	public ArrayList getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep, String minWCat, String maxWCat, Date fromDate,
			Date toDate, boolean showDepartments) throws ServerArchipelException {
		String department = showDepartments ? "D.DEPARTMENTNUMBER" : "cast(null as NUMBER(10))";
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		result.addAll(rows("select C.CUSTOMERNUMBER, " + department + ", WC.CODE, T.WEIGHINGDATE, sum(T.SOILWEIGHT), sum(T.CLEANWEIGHT) "
				+ "from WEIGHINGHISTORY T join CUSTOMER C on C.CUSTOMER_ID = T.CUSTOMER_ID join WEIGHINGCATEGORY WC on WC.WEIGHINGCATEGORY_ID = "
				+ "T.WEIGHINGCATEGORY_ID left join DEPARTMENT D on D.DEPARTMENT_ID = T.DEPARTMENT_ID where C.CUSTOMERNUMBER between ? and ? "
				+ "and (? <= 0 or coalesce(D.DEPARTMENTNUMBER, 0) between ? and ?) and WC.CODE between ? and ? and T.WEIGHINGDATE between ? and ? "
				+ "group by C.CUSTOMERNUMBER, " + department + ", WC.CODE, T.WEIGHINGDATE order by 1, 2, 3, 4", minCust, maxCust, maxDep, minDep,
				maxDep, minWCat == null || minWCat.isEmpty() ? " " : minWCat, maxWCat == null || maxWCat.isEmpty() ? "ZZZZZZZZZZ" : maxWCat, fromDate,
				toDate));
		return result;
	}

	/**
	 * Recalculates the soil weight of the history in the period from the weighed client delivery
	 * notes of the private client branch (process business units of the plant; one weighing
	 * category when given), each history row from the notes of its distribution point.
	 */
	@Override
	public void updateWeighingHistoryForClientPrivatePerson(long privateClientBranchID, long plantID, long weighingCategoryID, long truckID,
			Date fromDate, Date untilDate) throws ServerArchipelException {
		recalculate("PRIVATECLIENTBRANCH_ID", privateClientBranchID, plantID, weighingCategoryID, fromDate, untilDate);
	}

	/** As for the private client branch, for the notes of the client resident. */
	@Override
	public void updateWeighingHistoryForClientResident(long clientResidentID, long plantID, long weighingCategoryID, long truckID,
			Date fromDate, Date untilDate) throws ServerArchipelException {
		recalculate("CLIENT_LINK_ID", clientResidentID, plantID, weighingCategoryID, fromDate, untilDate);
	}

	private void recalculate(String clientColumn, long clientID, long plantID, long weighingCategoryID, Date fromDate, Date untilDate)
			throws ServerArchipelException {
		List<Object[]> keys = rows("select distinct N.CUSTOMER_LINK_ID, N.WEIGHINGCATEGORY_LINK_ID, N.DELIVERYDATE, N.PROCESSBUSINESSUNIT_ID, " + NOTE_POINT + " from "
				+ "CLIENTDELIVERYNOTE N join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = N.PROCESSBUSINESSUNIT_ID where N." + clientColumn + " = ? "
				+ "and BU.PLANT_ID = ? and (? <= 0 or N.WEIGHINGCATEGORY_LINK_ID = ?) and N.DELIVERYDATE between ? and ?", clientID, plantID,
				weighingCategoryID, weighingCategoryID, fromDate, untilDate);
		for (Object[] key : keys) {
			double soil = oneDouble("select sum(GROSSWEIGHT - TAREWEIGHT) from CLIENTDELIVERYNOTE N where CUSTOMER_LINK_ID = ? and WEIGHINGCATEGORY_LINK_ID = ? "
					+ "and DELIVERYDATE = ? and PROCESSBUSINESSUNIT_ID = ? and " + NOTE_POINT + " = ?", key);
			update("update WEIGHINGHISTORY set SOILWEIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where CUSTOMER_ID = ? "
					+ "and WEIGHINGCATEGORY_ID = ? and WEIGHINGDATE = ? and PROCESSBUSINESSUNIT_ID = ? and coalesce(DISTRIBUTIONPOINT_ID, -1) = ?", soil,
					getSysUserID(), key[0], key[1], key[2], key[3], key[4]);
		}
	}
}
