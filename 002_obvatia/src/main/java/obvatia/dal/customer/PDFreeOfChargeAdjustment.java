package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.SqlRows;
import obvatia.dal.delivery.AbsDeliveryPD;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the free of charge adjustments of a product list per distribution point
 * (table FREEOFCHARGEADJUSTMENT). Types: 1 period of prevention, 2 quantity from prevention for the
 * next period, 3 period let open (the row at the end of a period), 4 period of prevention created
 * by the automatic renewal. A row flagged RENEWONEXPIRATIONDATE is renewed by the plant process
 * once its expiration date is near; AUTOPROCESSED marks the rows that process has handled.
 */
@Repository
public class PDFreeOfChargeAdjustment extends AbsDeliveryPD<FreeOfChargeAdjustment> implements IPDFreeOfChargeAdjustment {

	public PDFreeOfChargeAdjustment() {
		// This column order is the order values() must return and fill() reads: fill takes the
		// first column listed here from row[1], the next from row[2], and so on.
		super("FREEOFCHARGEADJUSTMENT", "PRODUCTLISTPERDISTRIBPOINT_ID", "ADJUSTMENTTYPE", "ADJUSTMENTDATE", "EXPIRATIONDATE", "QUANTITY",
				"RENEWONEXPIRATIONDATE", "AUTOPROCESSED");
	}

	@Override
	protected FreeOfChargeAdjustment newObject() {
		return new FreeOfChargeAdjustment();
	}

	@Override
	protected Object[] values(FreeOfChargeAdjustment f) {
		return new Object[] { ref(f.getProductListPerDistributionPoint()), Integer.valueOf(f.getAdjustmentType()), f.getAdjustmentDate(),
				f.getExpirationDate(), Integer.valueOf(f.getQuantity()), Integer.valueOf(f.getRenewOnExpirationDate()), Integer.valueOf(f.getAutoProcessed()) };
	}

	@Override
	protected void fill(Object[] row, FreeOfChargeAdjustment f) {
		// A null entry column gives no product list entry, not an entry with a zero ID.
		f.setProductListPerDistributionPoint(row[1] == null ? null : new ProductListPerDistributionPoint(SqlRows.toLong(row[1])));
		f.setAdjustmentType(SqlRows.toInt(row[2]));
		f.setAdjustmentDate(SqlRows.toDate(row[3]));
		f.setExpirationDate(SqlRows.toDate(row[4]));
		f.setQuantity(SqlRows.toInt(row[5]));
		f.setRenewOnExpirationDate(SqlRows.toInt(row[6]));
		f.setAutoProcessed(SqlRows.toInt(row[7]));
	}

	/** The latest adjustment of the type of the product list entry other than the given one; null when none. */
	@Override
	public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException {
		// The excluded ID lets a caller look for another adjustment of the type than the one in
		// hand; passing an ID no row has considers them all. The ID breaks ties on the same date.
		return first("where T.ADJUSTMENTTYPE = ? and T.PRODUCTLISTPERDISTRIBPOINT_ID = ? and T.FREEOFCHARGEADJUSTMENT_ID <> ? "
				+ "order by T.ADJUSTMENTDATE desc, T.FREEOFCHARGEADJUSTMENT_ID desc", Integer.valueOf(adjustmentType), Long.valueOf(plpdID), Long.valueOf(fcaID));
	}

	/** The adjustment of the product list entry that started last on or before the date; null when none. */
	@Override
	public FreeOfChargeAdjustment getMostRecentFOCA(Date currentDate, long plpdID) throws ServerArchipelException {
		// An adjustment starting on the date itself counts; the ID breaks ties on the same date.
		return first("where T.PRODUCTLISTPERDISTRIBPOINT_ID = ? and T.ADJUSTMENTDATE <= ? order by T.ADJUSTMENTDATE desc, T.FREEOFCHARGEADJUSTMENT_ID desc",
				Long.valueOf(plpdID), currentDate);
	}

	/** The free of charge quantity of the product list entry today: the sum of the adjustments running today. */
	@Override
	public int getFreeOfChargeAmountPerPLPDip(long plpdID) throws ServerArchipelException {
		// Today comes from the server clock, not from a parameter.
		Date today = new Date(System.currentTimeMillis());
		// Both ends are inclusive and a null expiration date means still running. Example: 5
		// running today plus 3 that expired yesterday gives 5; no rows give 0 through coalesce.
		return (int) SqlRows.firstLong("select coalesce(sum(QUANTITY), 0) from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? "
				+ "and ADJUSTMENTDATE <= ? and (EXPIRATIONDATE is null or EXPIRATIONDATE >= ?)", Long.valueOf(plpdID), today, today);
	}

	/** The expiration date of the period of prevention (type 1 or 4) that started last on or before the date; null when none. */
	@Override
	public Date getExpirationDateOfReferenceContract(Date date, long plpdID) throws ServerArchipelException {
		// Rows without an expiration date are skipped, and only the latest start counts.
		ArrayList<Object[]> rows = SqlRows.rows("select EXPIRATIONDATE from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? "
				+ "and ADJUSTMENTTYPE in (1, 4) and ADJUSTMENTDATE <= ? and EXPIRATIONDATE is not null order by ADJUSTMENTDATE desc", Long.valueOf(plpdID), date);
		return rows.isEmpty() ? null : SqlRows.toDate(rows.get(0)[0]);
	}

	/** True when a period of prevention (type 1 or 4) of the product list entry starts on the date. */
	@Override
	public boolean existsFreeOfChargeAdjustmentType1or4(Date date, long plpdID) throws ServerArchipelException {
		// Only a start exactly on the date counts, not a period that merely covers it.
		return SqlRows.exists("select 1 from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTTYPE in (1, 4) and ADJUSTMENTDATE = ?",
				Long.valueOf(plpdID), date);
	}

	/**
	 * The adjustments of the plant the renewal process handles: not processed yet, expiring on or
	 * before the renewal date, of a product list entry of a customer whose default business unit
	 * or plant department is of the plant; with the customer, department, distribution point,
	 * product and size the log shows.
	 */
	@Override
	public List<FreeOfChargeAdjustment> collectDataForProcess(long plantID, Date renewalDate) throws ServerArchipelException {
		List<FreeOfChargeAdjustment> list = new ArrayList<FreeOfChargeAdjustment>();
		// The inner joins drop adjustments whose entry, distribution point, department or customer
		// row is missing; product and size are left joins. A null AUTOPROCESSED counts as not
		// processed, and a null expiration date never matches. The plant ID is bound twice, once
		// for the business unit and once for the plant department.
		for (Object[] r : SqlRows.rows("select T.FREEOFCHARGEADJUSTMENT_ID, DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, D.DEPARTMENT_ID, "
				+ "D.DEPARTMENTNUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, P.PRODUCT_ID, PR.CODE, P.SIZEDEFINITION_ID, SD.CODE "
				+ "from FREEOFCHARGEADJUSTMENT T join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = T.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID left join PRODUCT PR on PR.PRODUCT_ID = P.PRODUCT_ID "
				+ "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID left join BUSINESSUNIT B on B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
				+ "left join PLANTDEPARTMENT PD on PD.PLANTDEPARTMENT_ID = D.PLANTDEPARTMENT_ID "
				+ "where coalesce(T.AUTOPROCESSED, 0) = 0 and T.EXPIRATIONDATE <= ? and (B.PLANT_ID = ? or PD.PLANT_ID = ?) "
				+ "order by C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER, T.EXPIRATIONDATE, T.FREEOFCHARGEADJUSTMENT_ID",
				renewalDate, Long.valueOf(plantID), Long.valueOf(plantID))) {
			FreeOfChargeAdjustment f = new FreeOfChargeAdjustment(SqlRows.toLong(r[0]));
			// load must run before the entry is read below, because fill is what creates it.
			load(f);
			Customer customer = new Customer(SqlRows.toLong(r[5]), SqlRows.toLong(r[6]));
			Department department = new Department(SqlRows.toLong(r[3]));
			department.setNumber(SqlRows.toLong(r[4]));
			department.setCustomer(customer);
			DistributionPoint dp = new DistributionPoint(SqlRows.toLong(r[1]));
			dp.setDistributionPointNumber(SqlRows.toLong(r[2]));
			dp.setDepartment(department);
			// Not null here: the inner join on PRODUCTLISTPERDISTRIBPOINT means the column was
			// set.
			ProductListPerDistributionPoint plpd = f.getProductListPerDistributionPoint();
			plpd.setDistributionPoint(dp);
			Product product = new Product(SqlRows.toLong(r[7]));
			product.setCode(SqlRows.toStr(r[8]));
			plpd.setProduct(product);
			SizeDefinition size = new SizeDefinition(SqlRows.toLong(r[9]));
			size.setCode(SqlRows.toStr(r[10]));
			plpd.setSizeDefinition(size);
			list.add(f);
		}
		return list;
	}

	/**
	 * The adjustment of the type of the product list entry on the date: with exactDate one that
	 * starts on the date, otherwise one that starts in the year of the date; null when none.
	 */
	@Override
	public FreeOfChargeAdjustment getFOCA(Date date, int adjustmentType, long plpdID, boolean exactDate) throws ServerArchipelException {
		// A null date gives null without querying.
		if (date == null) {
			return null;
		}
		if (exactDate) {
			return first("where T.ADJUSTMENTTYPE = ? and T.PRODUCTLISTPERDISTRIBPOINT_ID = ? and T.ADJUSTMENTDATE = ? order by T.FREEOFCHARGEADJUSTMENT_ID",
					Integer.valueOf(adjustmentType), Long.valueOf(plpdID), date);
		}
		// The year window runs from 1 January to 31 December of the date's year, both inclusive,
		// and the earliest start in it wins.
		return first("where T.ADJUSTMENTTYPE = ? and T.PRODUCTLISTPERDISTRIBPOINT_ID = ? and T.ADJUSTMENTDATE >= ? and T.ADJUSTMENTDATE <= ? "
				+ "order by T.ADJUSTMENTDATE, T.FREEOFCHARGEADJUSTMENT_ID", Integer.valueOf(adjustmentType), Long.valueOf(plpdID),
				Date.valueOf(ABSUtil.getYearNumber(date) + "-01-01"), Date.valueOf(ABSUtil.getYearNumber(date) + "-12-31"));
	}

	/**
	 * After a period of prevention (type 1 or 4) is entered in the dialog: its end row (type 3 on
	 * the expiration date) is created when there is none.
	 */
	@Override
	public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException {
		// The lookup of an existing type 3 row on the expiration date keeps a second run from
		// creating a duplicate end row.
		if ((fca.getAdjustmentType() == 1 || fca.getAdjustmentType() == 4) && fca.getExpirationDate() != null && fca.getProductListPerDistributionPoint() != null
				&& getFOCA(fca.getExpirationDate(), 3, fca.getProductListPerDistributionPoint().getID(), true) == null) {
			createType3(fca);
		}
	}

	/**
	 * The end row (type 3) of the period of the adjustment: starts on its expiration date, runs a
	 * year, with its quantity and flags; null when the adjustment has no expiration date.
	 */
	@Override
	public FreeOfChargeAdjustment createType3(FreeOfChargeAdjustment foca) throws ServerArchipelException {
		if (foca.getExpirationDate() == null) {
			return null;
		}
		// The end row keeps the source's autoProcessed flag and runs from the expiration date for
		// one year.
		return createCopy(foca, 3, foca.getExpirationDate(), ABSUtil.getDatePlusYears(foca.getExpirationDate(), 1), foca.getAutoProcessed());
	}

	/**
	 * The renewed period of prevention (type 4): starts the day after the expiration date of the
	 * adjustment and ends a year after it, with its quantity and renewal flag; null when the
	 * adjustment has no expiration date.
	 */
	@Override
	public FreeOfChargeAdjustment createType4(FreeOfChargeAdjustment foca) throws ServerArchipelException {
		if (foca.getExpirationDate() == null) {
			return null;
		}
		// autoProcessed 0 puts the renewed period back in collectDataForProcess once its own
		// expiration date reaches the renewal date.
		return createCopy(foca, 4, ABSUtil.getDatePlusDays(foca.getExpirationDate(), 1), ABSUtil.getDatePlusYears(foca.getExpirationDate(), 1), 0);
	}

	private FreeOfChargeAdjustment createCopy(FreeOfChargeAdjustment foca, int type, Date adjustmentDate, Date expirationDate, int autoProcessed)
			throws ServerArchipelException {
		// -1 is only held until create returns the real ID.
		FreeOfChargeAdjustment copy = new FreeOfChargeAdjustment(-1L);
		// The copy shares the source's entry object.
		copy.setProductListPerDistributionPoint(foca.getProductListPerDistributionPoint());
		copy.setAdjustmentType(type);
		copy.setAdjustmentDate(adjustmentDate);
		copy.setExpirationDate(expirationDate);
		copy.setQuantity(foca.getQuantity());
		copy.setRenewOnExpirationDate(foca.getRenewOnExpirationDate());
		copy.setAutoProcessed(autoProcessed);
		copy.setID(create(copy));
		return copy;
	}

	/** Adds the quantity (negative to take off) to the adjustment. */
	@Override
	public void updateQuantity(FreeOfChargeAdjustment focaToBeUpdated, int quantity) throws ServerArchipelException {
		// The quantity is added in SQL to what the row holds, a null quantity counting as 0; the
		// user and timestamp are recorded with it.
		SqlRows.execute("update FREEOFCHARGEADJUSTMENT set QUANTITY = coalesce(QUANTITY, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FREEOFCHARGEADJUSTMENT_ID = ?",
				Integer.valueOf(quantity), Long.valueOf(getSysUserID()), SqlRows.now(), Long.valueOf(focaToBeUpdated.getID()));
		// The object gets the same delta, so it matches the row only if it held the row's value
		// before.
		focaToBeUpdated.setQuantity(focaToBeUpdated.getQuantity() + quantity);
	}
}
