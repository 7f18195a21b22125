package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dto.delivery.DTODeliveredAmountPerStatusCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the delivery history (table DELIVERYHISTORY): the ordered, standard,
 * delivered and short quantities per customer, department, distribution point, product, size,
 * finishing method, delivery date, process business unit and pack indication.
 */
@Repository
public class PDDeliveryHistory extends AbsDeliveryPD<DeliveryHistory> implements IPDDeliveryHistory {

	private static final Logger logger = Logger.getLogger(PDDeliveryHistory.class);

	/** The key of one history row (the order in which the callers pass it). */
	private static final String KEY = "where T.CUSTOMER_ID = ? and coalesce(T.DEPARTMENT_ID, -1) = ? and coalesce(T.DISTRIBUTIONPOINT_ID, -1) = ? "
			+ "and T.PRODUCT_ID = ? and coalesce(T.SIZEDEFINITION_ID, -1) = ? and coalesce(T.FINISHINGMETHOD_ID, -1) = ? ";

	public PDDeliveryHistory() {
		// The column order is the order of values(); fill() reads the same columns from row[1] on,
		// one place behind, so a new column needs the same place in both.
		super("DELIVERYHISTORY", "CUSTOMER_ID", "DEPARTMENT_ID", "DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID",
				"CURRENCY_ID", "PROCESSBUSINESSUNIT_ID", "INVOICEBUSINESSUNIT_ID", "PACKINGNOTELINE_ID", "DELIVERYDATE", "DAYNUMBER", "WEEK",
				"DELIVERYYEAR", "AMOUNTORDERED", "AMOUNTSTANDARD", "AMOUNTDELIVERED", "AMOUNTSHORTAGE", "PRICE", "INTERNALPRICE", "DISCOUNT",
				"PIECEWEIGHT", "PACKINDICATION", "PARENTPRODUCT_ID", "PARENTPACKPRODUCT_ID");
	}

	@Override
	protected DeliveryHistory newObject() {
		return new DeliveryHistory();
	}

	@Override
	protected Object[] values(DeliveryHistory dh) {
		return new Object[] { ref(dh.getCustomerLink()), ref(dh.getDepartmentLink()), ref(dh.getDistributionPointLink()), ref(dh.getProductLink()),
				ref(dh.getSizeDefinitionLink()), ref(dh.getFinishingMethod()), ref(dh.getCurrency()), ref(dh.getProcessBusinessUnit()),
				ref(dh.getInvoiceBusinessUnit()), ref(dh.getPackingNoteLineID()), dh.getDeliveryDate(), Integer.valueOf(dh.getDayNumber()),
				Integer.valueOf(dh.getWeek()), Integer.valueOf(dh.getYear()), Long.valueOf(dh.getAmountOrdered()), Long.valueOf(dh.getAmountStandard()),
				Long.valueOf(dh.getAmountDelivered()), Long.valueOf(dh.getAmountShortage()), Double.valueOf(dh.getPrice()),
				Double.valueOf(dh.getInternalPrice()), Double.valueOf(dh.getDiscount()), Double.valueOf(dh.getPieceWeight()),
				Short.valueOf(dh.getPackIndication()), ref(dh.getParentProductID()), ref(dh.getParentPackProductID()) };
	}

	@Override
	protected void fill(Object[] row, DeliveryHistory dh) {
		dh.setCustomerLink(row[1] == null ? null : new CustomerLink(asLong(row[1])));
		dh.setDepartmentLink(row[2] == null ? null : new DepartmentLink(asLong(row[2])));
		dh.setDistributionPointLink(row[3] == null ? null : new DistributionPointLink(asLong(row[3])));
		dh.setProductLink(row[4] == null ? null : new ProductLink(asLong(row[4])));
		dh.setSizeDefinitionLink(row[5] == null ? null : new SizeDefinitionLink(asLong(row[5])));
		dh.setFinishingMethod(row[6] == null ? null : new FinishingMethod(asLong(row[6])));
		dh.setCurrency(row[7] == null ? null : new Currency(asLong(row[7])));
		dh.setProcessBusinessUnit(row[8] == null ? null : new BusinessUnit(asLong(row[8])));
		dh.setInvoiceBusinessUnit(row[9] == null ? null : new BusinessUnit(asLong(row[9])));
		dh.setPackingNoteLineID(asLong(row[10]));
		dh.setDeliveryDate(asDate(row[11]));
		dh.setDayNumber(asInt(row[12]));
		dh.setWeek(asInt(row[13]));
		dh.setYear(asInt(row[14]));
		dh.setAmountOrdered(asLong(row[15]));
		dh.setAmountStandard(asLong(row[16]));
		dh.setAmountDelivered(asLong(row[17]));
		dh.setAmountShortage(asLong(row[18]));
		dh.setPrice(asDouble(row[19]));
		dh.setInternalPrice(asDouble(row[20]));
		dh.setDiscount(asDouble(row[21]));
		dh.setPieceWeight(asDouble(row[22]));
		dh.setPackIndication((short) asInt(row[23]));
		dh.setParentProductID(asLong(row[24]));
		dh.setParentPackProductID(asLong(row[25]));
	}

	/**
	 * Ids of 0 or below become -1 so they match the coalesce(..., -1) columns of KEY: a department
	 * ID of 0 finds the rows whose DEPARTMENT_ID is null. Only the optional key parts go through
	 * here; customer and product are bound as given.
	 */
	private static Long key(long id) {
		return Long.valueOf(id > 0 ? id : -1L);
	}

	// ------------------------------------------------------------------ single rows

	/**
	 * The row of customer, department, distribution point, product, size, finishing method, date,
	 * process business unit, parent pack product and pack indication (the callers' order), null
	 * when none.
	 */
	@Override
	public PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date deliveryDate, long processBusinessUnitID, long parentPackProductID, short packIndication)
			throws ServerArchipelException {
		return getUnique(false, customerID, departmentID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, deliveryDate,
				processBusinessUnitID, parentPackProductID, packIndication);
	}

	/** As {@link #getUnique(long, long, long, long, long, long, Date, long, long, short)}, the row locked when asked. */
	@Override
	public PersistentObject getUnique(boolean isLocked, long customerID, long departmentID, long distributionPointID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date deliveryDate, long processBusinessUnitID, long parentPackProductID,
			short packIndication) throws ServerArchipelException {
		// The values follow the placeholders: the six of KEY, then date, process business unit,
		// parent pack product and pack indication. The process business unit is not coalesced, so
		// a row with a null one is never found. The lock clause has to stay last in the text.
		return first(KEY + "and T.DELIVERYDATE = ? and T.PROCESSBUSINESSUNIT_ID = ? and coalesce(T.PARENTPACKPRODUCT_ID, -1) = ? "
				+ "and T.PACKINDICATION = ?" + (isLocked ? " for update" : ""), customerID, key(departmentID), key(distributionPointID), productID,
				key(sizeDefinitionID), key(finishingMethodID), deliveryDate, processBusinessUnitID, key(parentPackProductID),
				Short.valueOf(packIndication));
	}

	@Override
	public DeliveryHistory findDH(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date deliveryDate) throws ServerArchipelException {
		// Several rows can share key and date (another business unit, pack indication or parent),
		// so the lowest ID is taken for a stable pick.
		return first(KEY + "and T.DELIVERYDATE = ? order by T.DELIVERYHISTORY_ID", customerID, key(departmentID), key(distributionPointID),
				productID, key(sizeDefinitionID), key(finishingMethodID), deliveryDate);
	}

	/** The latest delivery (highest date) of the key with a delivered amount, null when none. */
	@Override
	public DeliveryHistory findLastDelivery(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		// Rows with nothing delivered are skipped; of several on the latest date the highest ID
		// wins.
		return first(KEY + "and T.AMOUNTDELIVERED <> 0 order by T.DELIVERYDATE desc, T.DELIVERYHISTORY_ID desc", customerID, key(departmentID),
				key(distributionPointID), productID, key(sizeDefinitionID), key(finishingMethodID));
	}

	/** Sum of the delivered amounts of the key from fromDate up to and including toDate. */
	@Override
	public int findQtyDelivered(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date fromDate, Date toDate) throws ServerArchipelException {
		// Both dates are inclusive. No rows give 0 through the coalesce, and a negative sum is
		// raised to 0.
		return (int) Math.max(0L, oneLong("select coalesce(sum(T.AMOUNTDELIVERED), 0) from DELIVERYHISTORY T " + KEY
				+ "and T.DELIVERYDATE >= ? and T.DELIVERYDATE <= ?", customerID, key(departmentID), key(distributionPointID), productID,
				key(sizeDefinitionID), key(finishingMethodID), fromDate, toDate));
	}

	/**
	 * The average delivered amount (rounded) of the last nrOfDeliveries delivery dates of product,
	 * size and finishing method at the distribution point; 0 when there are none.
	 */
	@Override
	public int getAverageAmount(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int nrOfDeliveries)
			throws ServerArchipelException {
		// One summed row per delivery date up to today, newest first. The distribution point is
		// bound as given, so it has to be a real ID, while a size or finishing method of 0 matches
		// an empty column.
		List<Object[]> rows = rows("select sum(T.AMOUNTDELIVERED) from DELIVERYHISTORY T where T.DISTRIBUTIONPOINT_ID = ? and T.PRODUCT_ID = ? "
				+ "and coalesce(T.SIZEDEFINITION_ID, -1) = ? and coalesce(T.FINISHINGMETHOD_ID, -1) = ? and T.DELIVERYDATE <= CURRENT_DATE "
				+ "group by T.DELIVERYDATE order by T.DELIVERYDATE desc", distributionPointID, productID, key(sizeDefinitionID), key(finishingMethodID));
		// A negative nrOfDeliveries counts as 0, and fewer dates than asked are averaged over
		// those there are: sums 10, 7 and 4 with nrOfDeliveries 2 give (10 + 7) / 2 = 8.5, rounded
		// to 9; with 5 asked, all three give 21 / 3 = 7.
		int count = Math.min(rows.size(), Math.max(nrOfDeliveries, 0));
		if (count == 0) {
			return 0;
		}
		long total = 0;
		for (int i = 0; i < count; i++) {
			total += asLong(rows.get(i)[0]);
		}
		return (int) Math.round((double) total / count);
	}

	@Override
	public boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException {
		return exists("select 1 from DELIVERYHISTORY where FINISHINGMETHOD_ID = ? fetch first 1 rows only", finMethodID);
	}

	/** Delivered amount and weight (amount times piece weight) of the note's lines (packing note ID) when the note has the status. */
	@Override
	public DTODeliveredAmountPerStatusCode getSumDeliveryHistoryForProcessingNote(long processingNoteID, long statusCodeID)
			throws ServerArchipelException {
		// The aggregate without group by gives one row even when nothing matches, which the
		// coalesce turns into 0 and 0. The note ID is compared with PACKINGNOTE_ID and the status
		// with that packing note's.
		List<Object[]> rows = rows("select coalesce(sum(T.AMOUNTDELIVERED), 0), coalesce(sum(T.AMOUNTDELIVERED * T.PIECEWEIGHT), 0) "
				+ "from DELIVERYHISTORY T join PACKINGNOTELINE L on L.PACKINGNOTELINE_ID = T.PACKINGNOTELINE_ID "
				+ "join PACKINGNOTE P on P.PACKINGNOTE_ID = L.PACKINGNOTE_ID where P.PACKINGNOTE_ID = ? and P.STATUS_ID = ?",
				processingNoteID, statusCodeID);
		DTODeliveredAmountPerStatusCode dto = new DTODeliveredAmountPerStatusCode();
		dto.setProcessingNoteID(processingNoteID);
		dto.setStatusCodeID(statusCodeID);
		dto.setDeliveredAmount(asInt(rows.get(0)[0]));
		dto.setDeliveredWeight(asDouble(rows.get(0)[1]));
		return dto;
	}

	// ------------------------------------------------------------------ reallocation

	/** The history rows of the department's distribution points on the date and route. */
	@Override
	public ArrayList getDeliveriesToAllocate(long departmentID, Date deliveryDate, long routeID) throws ServerArchipelException {
		// A distribution point is on the route when a stop of the route serves its delivery point.
		return list("where T.DEPARTMENT_ID = ? and T.DELIVERYDATE = ? and exists (select 1 from ROUTESTOP S join DISTRIBUTIONPOINT D on D.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID "
				+ "where S.ROUTE_ID = ? and D.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID) order by T.DISTRIBUTIONPOINT_ID, T.PRODUCT_ID", departmentID, deliveryDate, routeID);
	}

	/** The history rows of customer, department, product and distribution point on the date. */
	@Override
	public ArrayList getDeliveriesToAllocate(long departmentID, long customerID, long productID, long distributionPointID, Date deliveryDate)
			throws ServerArchipelException {
		return list("where T.DEPARTMENT_ID = ? and T.CUSTOMER_ID = ? and T.PRODUCT_ID = ? and T.DISTRIBUTIONPOINT_ID = ? and T.DELIVERYDATE = ? "
				+ "order by T.DELIVERYHISTORY_ID", departmentID, customerID, productID, distributionPointID, deliveryDate);
	}

	/** The history rows of department, product and distribution point on the date with the pack indication. */
	@Override
	public ArrayList getDeliveriesToAllocate(long departmentID, long productID, long distributionPointID, long packIndication, long routeID,
			Date deliveryDate) throws ServerArchipelException {
		// The values follow the placeholders, so the route ID comes after the date, for the exists
		// clause.
		return list("where T.DEPARTMENT_ID = ? and T.PRODUCT_ID = ? and T.DISTRIBUTIONPOINT_ID = ? and T.PACKINDICATION = ? and T.DELIVERYDATE = ? "
				+ "and exists (select 1 from ROUTESTOP S join DISTRIBUTIONPOINT D on D.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID "
				+ "where S.ROUTE_ID = ? and D.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID) "
				+ "order by T.DELIVERYHISTORY_ID", departmentID, productID, distributionPointID, packIndication, deliveryDate, routeID);
	}

	/**
	 * Delivered amounts per distribution point of the customer on the date, for the distribution
	 * point range (ids; -1 for open): rows of Object[] {distribution point ID, product ID, size ID,
	 * finishing method ID, delivered amount}; a replenishment schedule above 0 keeps the
	 * distribution points of that schedule. The language and the web flag do not narrow the history.
	 */
	@Override
	public ArrayList getDeliveriesToAllocate(long customerID, long languageID, Date deliveryDate, long fromDistributionPointID,
			long toDistributionPointID, long replenishmentScheduleID, boolean isFromNewWeb) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// Each range bound and the schedule ID are bound twice, once for the open test and once
		// for the comparison: from -1 and to 500 keep the distribution points up to 500, and a
		// schedule of 0 keeps all. The sums are per distribution point, product, size and
		// finishing method, sorted by those four.
		result.addAll(rows("select T.DISTRIBUTIONPOINT_ID, T.PRODUCT_ID, T.SIZEDEFINITION_ID, T.FINISHINGMETHOD_ID, sum(T.AMOUNTDELIVERED) "
				+ "from DELIVERYHISTORY T where T.CUSTOMER_ID = ? and T.DELIVERYDATE = ? and (? < 0 or T.DISTRIBUTIONPOINT_ID >= ?) "
				+ "and (? < 0 or T.DISTRIBUTIONPOINT_ID <= ?) and (? <= 0 or T.DISTRIBUTIONPOINT_ID in (select SD.DISTRIBUTIONPOINT_ID from "
				+ "STOCKCOUNTSCHEDULEDIST SD where SD.STOCKCOUNTSCHEDULE_ID = ?)) group by T.DISTRIBUTIONPOINT_ID, T.PRODUCT_ID, T.SIZEDEFINITION_ID, "
				+ "T.FINISHINGMETHOD_ID order by 1, 2, 3, 4", customerID, deliveryDate, fromDistributionPointID, fromDistributionPointID,
				toDistributionPointID, toDistributionPointID, replenishmentScheduleID, replenishmentScheduleID));
		return result;
	}

	@Override
	public void updateRellocatedDelivery(DeliveryHistory deliveryHistory) throws ServerArchipelException {
		updateRellocatedDelivery(deliveryHistory, false);
	}

	/** Stores the reallocated amounts and place (and customer when changeCustomer) of the row. */
	@Override
	public void updateRellocatedDelivery(DeliveryHistory dh, boolean changeCustomer) throws ServerArchipelException {
		// The customer value is always bound but only written when the first placeholder reads
		// 'Y', so yn has to give 'Y' for true.
		update("update DELIVERYHISTORY set CUSTOMER_ID = case when ? = 'Y' then ? else CUSTOMER_ID end, DISTRIBUTIONPOINT_ID = ?, "
				+ "AMOUNTDELIVERED = ?, AMOUNTORDERED = ?, AMOUNTSHORTAGE = ?, TIMESTAMP = CURRENT_TIMESTAMP where DELIVERYHISTORY_ID = ?",
				yn(changeCustomer), ref(dh.getCustomerLink()), ref(dh.getDistributionPointLink()), Long.valueOf(dh.getAmountDelivered()),
				Long.valueOf(dh.getAmountOrdered()), Long.valueOf(dh.getAmountShortage()), Long.valueOf(dh.getID()));
	}

	/** As {@link #updateRellocatedDelivery(DeliveryHistory, boolean)}, also moving the department. */
	@Override
	public void updateRellocatedDeliveryDepartment(DeliveryHistory dh, boolean changeCustomer) throws ServerArchipelException {
		// The department goes in its own statement first; the following update sets the timestamp.
		update("update DELIVERYHISTORY set DEPARTMENT_ID = ? where DELIVERYHISTORY_ID = ?", ref(dh.getDepartmentLink()), Long.valueOf(dh.getID()));
		updateRellocatedDelivery(dh, changeCustomer);
	}

	/** The web moves the amount from the old row to the given one: the old row loses what the new one gets. */
	@Override
	public void updateRellocatedDeliveryForWeb(DeliveryHistory dh, long oldDeliveryHistoryID) throws ServerArchipelException {
		// The old row is lowered first by the amount of the new one; then the given row is stored
		// when it has an ID and inserted when it has none.
		update("update DELIVERYHISTORY set AMOUNTDELIVERED = AMOUNTDELIVERED - ?, TIMESTAMP = CURRENT_TIMESTAMP where DELIVERYHISTORY_ID = ?",
				Long.valueOf(dh.getAmountDelivered()), Long.valueOf(oldDeliveryHistoryID));
		if (dh.getID() > 0) {
			store(dh);
		} else {
			create(dh);
		}
	}

	/** Moves the bulk (pack indication 2) rows of the date to the new department; the number moved. */
	@Override
	public long updateBulkDeliveries(long departmentID, Date deliveryDate, long newDepartmentID, long productID, long distributionPointID,
			long routeID) throws ServerArchipelException {
		// Only rows with pack indication 2 move; the result is the number of rows changed.
		return update("update DELIVERYHISTORY set DEPARTMENT_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where DEPARTMENT_ID = ? and DELIVERYDATE = ? "
				+ "and PRODUCT_ID = ? and DISTRIBUTIONPOINT_ID = ? and PACKINDICATION = 2", newDepartmentID, departmentID, deliveryDate, productID,
				distributionPointID);
	}

	/** Resets the delivered and short amounts of the stop's rows on the date; the ids of those rows. */
	@Override
	public ArrayList<Long> updateDeliveryHistoryForRouteStop(long routeStopID, Date deliveryDate) throws ServerArchipelException {
		// The IDs are read before the updates so they can be returned; each row then has nothing
		// delivered and its whole ordered amount as shortage.
		ArrayList<Long> ids = ids("select T.DELIVERYHISTORY_ID from DELIVERYHISTORY T join DISTRIBUTIONPOINT D on D.DISTRIBUTIONPOINT_ID = T.DISTRIBUTIONPOINT_ID "
				+ "join ROUTESTOP S on S.DELIVERYPOINT_ID = D.DELIVERYPOINT_ID where S.ROUTESTOP_ID = ? and T.DELIVERYDATE = ? order by 1", routeStopID, deliveryDate);
		for (Long id : ids) {
			update("update DELIVERYHISTORY set AMOUNTDELIVERED = 0, AMOUNTSHORTAGE = AMOUNTORDERED, TIMESTAMP = CURRENT_TIMESTAMP "
					+ "where DELIVERYHISTORY_ID = ?", id);
		}
		return ids;
	}

	// ------------------------------------------------------------------ residential recount

	/** Sets the delivered amounts of the customer's product in the period from its closed notes of residents. */
	@Override
	public void updateForClientDeliveryNotesClientResident(long departmentID, long customerID, long productID, Date fromDate, Date toDate)
			throws ServerArchipelException {
		recount(departmentID, customerID, productID, fromDate, toDate, "exists (select 1 from CLIENTRESIDENT R where R.CLIENT_ID = N.CLIENT_LINK_ID)");
	}

	/** Sets the delivered amounts of the customer's product in the period from its closed notes of private persons. */
	@Override
	public void updateForClientDeliveryNotesClientPrivatePerson(long departmentID, long customerID, long productID, Date fromDate, Date toDate)
			throws ServerArchipelException {
		recount(departmentID, customerID, productID, fromDate, toDate, "not exists (select 1 from CLIENTRESIDENT R where R.CLIENT_ID = N.CLIENT_LINK_ID)");
	}

	private void recount(long departmentID, long customerID, long productID, Date fromDate, Date toDate, String clientCondition)
			throws ServerArchipelException {
		// Each history row gets the scanned plus counted out quantity of the closed notes with its
		// customer, delivery date and product; a row without such notes gets 0, so the amount is
		// replaced, not added to. The department only selects the history rows; the notes are not
		// matched on it. clientCondition is SQL text put into the statement, and the two callers
		// above pass fixed strings.
		update("update DELIVERYHISTORY H set AMOUNTDELIVERED = (select coalesce(sum(L.QTYSCANNEDOUT + L.QTYCOUNTEDOUT), 0) "
				+ "from CLIENTDELIVERYNOTELINE L join CLIENTDELIVERYNOTE N on N.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERINOTE_ID "
				+ "where N.CUSTOMER_LINK_ID = H.CUSTOMER_ID and N.CLOSINGDATE is not null and N.DELIVERYDATE = H.DELIVERYDATE "
				+ "and L.PRODUCT_LINK_ID = H.PRODUCT_ID and " + clientCondition + "), TIMESTAMP = CURRENT_TIMESTAMP "
				+ "where H.CUSTOMER_ID = ? and H.DEPARTMENT_ID = ? and H.PRODUCT_ID = ? and H.DELIVERYDATE between ? and ?",
				customerID, departmentID, productID, fromDate, toDate);
	}

	// ------------------------------------------------------------------ plant processes

	/**
	 * Delivered quantities for the planned data (plant, plant process, system user): every product
	 * list per distribution point that the plant delivered in the previous calendar year gets the
	 * quantity delivered in that year (DELQTYPREVYEAR, the year in PREVYEAR), which the planned
	 * data shows beside the quantity planned for the current year.
	 */
	@Override
	public void processDeliveredQuantitiesPlannedData(long plantID, long plantProcessID, long systemUserID) throws SQLException {
		// The previous calendar year by the server clock: for year Y, from Y-01-01 up to but not
		// including (Y+1)-01-01, as listHistory compares the end with <.
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1;
		Date from = Date.valueOf(year + "-01-01");
		Date to = Date.valueOf((year + 1) + "-01-01");
		String history = listHistory("A.PRODUCTLISTPERDISTRIBPOINT_ID");
		try {
			// The history text comes twice, so from, to and plant are bound twice: first for the
			// sum, then PREVYEAR and the user, then again for the exists. The exists leaves lists
			// without history in that year as they were instead of setting them to 0.
			int count = update("update PRODUCTLISTPERDISTRIBPOINT A set DELQTYPREVYEAR = (select coalesce(sum(H.AMOUNTDELIVERED), 0) " + history
					+ "), PREVYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where exists (select 1 " + history + ")",
					from, to, plantID, year, systemUserID, from, to, plantID);
			logger.info("Delivered quantities planned data, plant process " + plantProcessID + ": " + count + " rows");
		} catch (ServerArchipelException e) {
			// Store errors leave as SQLException, the exception this method declares.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Recalculates the norm stock per weekday of the product lists whose standard line asks for it
	 * (RECALCULATEMINSTOCKQTY) and that the plant delivers: the average delivered on that weekday
	 * (DAYNUMBER = DAY_ID) by the plant's business units over the last four weeks, rounded.
	 */
	@Override
	public void processRecalculateNormStockLevels(PlantProcess instance) throws SQLException, ServerArchipelException {
		Date today = ABSUtil.getTruncSysdate();
		// Going 28 days back, with today excluded by listHistory, covers each weekday exactly four
		// times.
		Date from = ABSUtil.getDatePlusDays(today, -28);
		long plantID = instance.getPlant().getID();
		String history = listHistory("A.PRODUCTLISTPERDISTRIBPOINT_ID");
		// The sum is always divided by 4, so a weekday delivered in only two of the weeks gets
		// half the average of those two. A weekday without history gets 0 as long as the list has
		// some history in the window; lists with none are left as they were.
		int count = update("update NORMSTOCKAMOUNT A set AMOUNT = (select coalesce(round(sum(H.AMOUNTDELIVERED) / 4), 0) " + history
				+ " and H.DAYNUMBER = A.DAY_ID) where A.PRODUCTLISTPERDISTRIBPOINT_ID in (select S.PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE S "
				+ "where S.RECALCULATEMINSTOCKQTY = 'Y') and exists (select 1 " + history + ")", from, today, plantID, from, today, plantID);
		logger.info("Recalculate norm stock levels, plant process " + instance.getID() + ": " + count + " rows");
	}

	/**
	 * Recalculates the standard delivery quantities per weekday (STANDARDDELIVERYAMOUNT) of the
	 * standard delivery lines that ask for it (RECALCULATESTDDELIVERYQTY) and whose product list the
	 * plant delivers: the average delivered on that weekday by the plant's business units over the
	 * last four weeks, rounded, as the norm stock recalculation does for the norm stock.
	 */
	@Override
	public void processRecalculateStandardDeliveries(PlantProcess instance) throws SQLException, ServerArchipelException {
		Date today = ABSUtil.getTruncSysdate();
		Date from = ABSUtil.getDatePlusDays(today, -28);
		long plantID = instance.getPlant().getID();
		// The product list is found per updated row through its standard delivery line.
		String history = listHistory("(select S.PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE S where S.STANDARDDELIVERYLINE_ID = A.STANDARDDELIVERYLINE_ID)");
		// Bound in order: from, today and plant for the sum, the user, then the same three for the
		// exists.
		int count = update("update STANDARDDELIVERYAMOUNT A set AMOUNT = (select coalesce(round(sum(H.AMOUNTDELIVERED) / 4), 0) " + history
				+ " and H.DAYNUMBER = A.DAY_ID), SYSTEMUSER_ID = ?, TIMESTAMP = CURRENT_TIMESTAMP where A.STANDARDDELIVERYLINE_ID in (select S.STANDARDDELIVERYLINE_ID "
				+ "from STANDARDDELIVERYLINE S where S.RECALCULATESTDDELIVERYQTY = 'Y') and exists (select 1 " + history + ")",
				from, today, plantID, instance.getSystemUserID(), from, today, plantID);
		logger.info("Recalculate standard deliveries, plant process " + instance.getID() + ": " + count + " rows");
	}

	/**
	 * The delivery history (alias H, from a date up to before a date) that the plant's business
	 * units delivered of the product list (alias P) whose id the given expression gives.
	 */
	private static String listHistory(String listID) {
		// An empty size or finishing method on either side matches an empty one on the other
		// through -1. The three placeholders are the start date (inclusive), the end date
		// (exclusive) and the plant; listID goes in as SQL text.
		return "from DELIVERYHISTORY H join PRODUCTLISTPERDISTRIBPOINT P on P.DISTRIBUTIONPOINT_ID = H.DISTRIBUTIONPOINT_ID "
				+ "and P.PRODUCT_ID = H.PRODUCT_ID and coalesce(P.SIZEDEFINITION_ID, -1) = coalesce(H.SIZEDEFINITION_ID, -1) "
				+ "and coalesce(P.FINISHINGMETHOD_ID, -1) = coalesce(H.FINISHINGMETHOD_ID, -1) where P.PRODUCTLISTPERDISTRIBPOINT_ID = " + listID
				+ " and H.DELIVERYDATE >= ? and H.DELIVERYDATE < ? and H.PROCESSBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)";
	}
}
