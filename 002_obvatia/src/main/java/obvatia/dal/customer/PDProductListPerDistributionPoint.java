package obvatia.dal.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.webservice.LinenAssist.PrdU;
import obvatia.bl.webservice.LinenAssist.StockLevelStruct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAProductsPerDistributionPointDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.TimeType;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the product lines of the distribution points (table
 * PRODUCTLISTPERDISTRIBPOINT): a product, size and finishing method of the customer's product list
 * (PRODUCTLISTPERCUSTOMER) used at one distribution point, with its count sequence and settings.
 * The norm stock per weekday (DAY_ID 1 = Monday ... 7 = Sunday) is kept in NORMSTOCKAMOUNT; the
 * standard delivery quantity per weekday comes from the standard delivery lines of the product
 * line (STANDARDDELIVERYAMOUNT).
 */
@Repository
public class PDProductListPerDistributionPoint extends PersistenceDelegate<ProductListPerDistributionPoint>
		implements IPDProductListPerDistributionPoint {

	private static final String COLUMNS = "PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
			+ "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE, ADJUSTCIRCINVENTORY, FREEOFCHARGEQUANTITY, HOLYDAYUSAGEFACTOR, "
			+ "ONSITEQUANTITY, ORDERINGMETHOD, RENTALQUANTITY, CONTRACTPERIOD, PROLONGATIONPERIOD, CANCELADVANCEPERIOD, PLANTDEPARTMENT_ID, "
			+ "FREEQTYFREQUENCY, DELQTYPREVYEAR, PLANNEDDELQTYCURRENTYEAR, PREVYEAR, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Must equal the number of columns in COLUMNS (23). CREATE gets this many placeholders, and
	 * fill and createOrStore read and bind the columns by position in that order, so adding a
	 * column means changing all four places.
	 */
	private static final int COLUMN_COUNT = 23;

	/**
	 * The replace prefixes every column after the first with "P."; the first gets it from the
	 * literal. This gives "select P.PRODUCTLISTPERDISTRIBPOINT_ID, P.PRODUCTLISTPERCUSTOMER_ID,
	 * ...".
	 */
	private static final String SELECT = "select P." + COLUMNS.replace(", ", ", P.") + " from PRODUCTLISTPERDISTRIBPOINT P ";

	/**
	 * The ID as last key makes the order total, so first() picks the same line each time when
	 * several share a point and a sequence.
	 */
	private static final String ORDER = " order by P.DISTRIBUTIONPOINT_ID, P.COUNTSEQUENCE, P.PRODUCTLISTPERDISTRIBPOINT_ID";

	/** The line of distribution point, product, size and finishing method (a size or finishing method not given matches any). */
	private static final String UNIQUE = "where P.DISTRIBUTIONPOINT_ID = ? and P.PRODUCT_ID = ? and (? <= 0 or P.SIZEDEFINITION_ID = ?) "
			+ "and (? <= 0 or P.FINISHINGMETHOD_ID = ?) ";

	/** Standard delivery quantity of the product line on the weekday (bound: day, line). */
	private static final String STD_QTY = "select coalesce(sum(A.AMOUNT), 0) from STANDARDDELIVERYAMOUNT A join STANDARDDELIVERYLINE L on "
			+ "L.STANDARDDELIVERYLINE_ID = A.STANDARDDELIVERYLINE_ID where A.DAY_ID = ? and L.PRODUCTLISTPERDISTRIBPOINT_ID = ?";

	public PDProductListPerDistributionPoint() {
		CREATE = "insert into PRODUCTLISTPERDISTRIBPOINT (" + COLUMNS + ") values (" + getParams(COLUMN_COUNT) + ")";
		// Drops the ID column and turns every comma into " = ?,", so the 22 remaining columns
		// become set clauses and the ID is the 23rd parameter, in the where. That is why store
		// binds the ID after the values and create binds it first.
		STORE = "update PRODUCTLISTPERDISTRIBPOINT set " + COLUMNS.substring("PRODUCTLISTPERDISTRIBPOINT_ID, ".length()).replace(",", " = ?,")
				+ " = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		LOAD = SELECT + "where P.PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		REMOVE = "delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		TABLENAME = "PRODUCTLISTPERDISTRIBPOINT";
		TABLENAME_ID = "PRODUCTLISTPERDISTRIBPOINT_ID";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties throw IllegalArgumentException, so criteria may use only these names.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("PRODUCTLISTPERDISTRIBPOINT_ID")) {
			return "P.PRODUCTLISTPERDISTRIBPOINT_ID";
		}
		if (property.equalsIgnoreCase("distributionPoint")) {
			return "P.DISTRIBUTIONPOINT_ID";
		}
		if (property.equalsIgnoreCase("product")) {
			return "P.PRODUCT_ID";
		}
		if (property.equalsIgnoreCase("sizeDefinition")) {
			return "P.SIZEDEFINITION_ID";
		}
		if (property.equalsIgnoreCase("finishingMethod")) {
			return "P.FINISHINGMETHOD_ID";
		}
		if (property.equalsIgnoreCase("pLPC") || property.equalsIgnoreCase("plpcID")) {
			return "P.PRODUCTLISTPERCUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("countSequence")) {
			return "P.COUNTSEQUENCE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDProductListPerDistributionPoint");
	}

	// ------------------------------------------------------------------ helpers

	private static long asLong(Object o) {
		// Null and non-numeric columns read as -1 here and as 0 in asInt, so a null ID reads as -1
		// and a null quantity as 0.
		return o instanceof Number ? ((Number) o).longValue() : -1L;
	}

	private static int asInt(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	private static Long ref(obvatia.bl.PersistentObject po) {
		// IDs of 0 or less are written as SQL null.
		return po == null || po.getID() <= 0 ? null : Long.valueOf(po.getID());
	}

	private static Object[] row(ResultSet rs) throws SQLException {
		// Reads every column the query returns, so the positions used by fill follow the select
		// list.
		int count = rs.getMetaData().getColumnCount();
		Object[] row = new Object[count];
		for (int i = 0; i < count; i++) {
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}

	private List<Object[]> rows(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			stmt = con.prepareStatement(sql);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rows.add(row(rs));
			}
		} catch (Exception e) {
			// When handle returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	private long oneLong(String sql, Object... values) throws ServerArchipelException {
		List<Object[]> rows = rows(sql, values);
		// Gives -1 both when there is no row and when the single value is null, as with max() or
		// sum() over no rows. Callers that want 0 clamp with Math.max. With several rows only the
		// first counts.
		return rows.isEmpty() ? -1L : asLong(rows.get(0)[0]);
	}

	private int update(String sql, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			DbUtils.bind(stmt, values);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reached only when handle returns; callers then see 0 rows changed.
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	private static void fill(Object[] r, ProductListPerDistributionPoint p) {
		p.setID(asLong(r[0]));
		// A null PRODUCTLISTPERCUSTOMER_ID reads as -1 and is kept as 0 in plpcID, while the PLPC
		// object stays null.
		p.setPlpcID(Math.max(asLong(r[1]), 0L));
		p.setPLPC(r[1] == null ? null : new ProductListPerCustomer(asLong(r[1])));
		p.setDistributionPoint(r[2] == null ? null : new DistributionPoint(asLong(r[2])));
		p.setProduct(r[3] == null ? null : new Product(asLong(r[3])));
		p.setSizeDefinition(r[4] == null ? null : new SizeDefinition(asLong(r[4])));
		p.setFinishingMethod(r[5] == null ? null : new FinishingMethod(asLong(r[5])));
		p.setCountSequence(asInt(r[6]));
		p.setAdjustCircInventory(asInt(r[7]));
		p.setFreeOfChargeQuantity(asInt(r[8]));
		p.setHolydayUsageFactor(asInt(r[9]));
		p.setOnSiteQuantity(asInt(r[10]));
		// ORDERINGMETHOD is narrowed to byte, so values outside -128..127 wrap.
		p.setOrderingMethod((byte) asInt(r[11]));
		p.setRentalQuantity(asInt(r[12]));
		p.setContractPeriod(asInt(r[13]));
		p.setProlongationPeriod(asInt(r[14]));
		p.setCancelAdvancePeriod(asInt(r[15]));
		p.setPlantDepartment(r[16] == null ? null : new PlantDepartment(asLong(r[16])));
		p.setFreeQtyFrequency(asInt(r[17]));
		p.setDelQtyPrevYear(asInt(r[18]));
		p.setPlannedDelQtyCurrentYear(asInt(r[19]));
		p.setPrevYear(asInt(r[20]));
		p.setSystemUserID(asLong(r[21]));
		Object ts = r[22];
		// Any other type from the driver leaves the timestamp null.
		p.setTimestamp(ts instanceof Timestamp ? (Timestamp) ts : null);
	}

	private ArrayList<ProductListPerDistributionPoint> list(String whereAndOrder, Object... values) throws ServerArchipelException {
		ArrayList<ProductListPerDistributionPoint> al = new ArrayList<ProductListPerDistributionPoint>();
		for (Object[] r : rows(SELECT + whereAndOrder, values)) {
			ProductListPerDistributionPoint p = new ProductListPerDistributionPoint();
			fill(r, p);
			al.add(p);
		}
		return al;
	}

	private ProductListPerDistributionPoint first(String whereAndOrder, Object... values) throws ServerArchipelException {
		ArrayList<ProductListPerDistributionPoint> al = list(whereAndOrder, values);
		return al.isEmpty() ? null : al.get(0);
	}

	private static Object[] unique(long dpID, long productID, long sizeID, long fmID) {
		// Size and finishing method are each bound twice, matching their two placeholders in
		// UNIQUE.
		return new Object[] { dpID, productID, sizeID, sizeID, fmID, fmID };
	}

	private static Object[] concat(Object[] a, Object... b) {
		Object[] all = new Object[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	// ------------------------------------------------------------------ persistence delegate

	private long createOrStore(PreparedStatement stmt, ProductListPerDistributionPoint p, long sysUserID, boolean create) throws Exception {
		long id = create ? getTableNextID(Transaction.getConnection(), TABLENAME) : p.getID();
		// The PLPC object wins over the plain plpcID field. Only when neither is positive is the
		// line looked up, and a lookup with no result writes null and leaves plpcID at 0.
		long plpcID = p.getPLPC() != null && p.getPLPC().getID() > 0 ? p.getPLPC().getID() : p.getPlpcID();
		if (plpcID <= 0) {
			plpcID = productListLineOf(p, create);
			p.setPlpcID(Math.max(plpcID, 0L));
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Object[] values = new Object[] { plpcID > 0 ? Long.valueOf(plpcID) : null, ref(p.getDistributionPoint()), ref(p.getProduct()),
				ref(p.getSizeDefinition()), ref(p.getFinishingMethod()), p.getCountSequence(), p.getAdjustCircInventory(),
				p.getFreeOfChargeQuantity(), p.getHolydayUsageFactor(), p.getOnSiteQuantity(), (int) p.getOrderingMethod(),
				p.getRentalQuantity(), p.getContractPeriod(), p.getProlongationPeriod(), p.getCancelAdvancePeriod(), ref(p.getPlantDepartment()),
				p.getFreeQtyFrequency(), p.getDelQtyPrevYear(), p.getPlannedDelQtyCurrentYear(), p.getPrevYear(), sysUserID, now };
		DbUtils.bind(stmt, create ? concat(new Object[] { id }, values) : concat(values, id));
		// Only store treats zero rows as a missing line; on create the count is not checked.
		if (stmt.executeUpdate() == 0 && !create) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		// The ID must be set before storeAmounts, which writes the norm stock rows under
		// p.getID(). On create the object has no ID until here.
		p.setID(id);
		p.setSystemUserID(sysUserID);
		p.setTimestamp(now);
		storeAmounts(p);
		return id;
	}

	/**
	 * The customer's product list line of a product line that does not carry it (the standard
	 * delivery line dialog sends only point, product, size and finishing method): the one the row
	 * already has, else the latest line of the point's customer with the same product, size and
	 * finishing method; -1 when there is none.
	 */
	private long productListLineOf(ProductListPerDistributionPoint p, boolean create) throws ServerArchipelException {
		// On store the row's present customer line is kept before any match by product is tried.
		// On create there is no row to read yet.
		long plpcID = create ? -1L : oneLong("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
				p.getID());
		if (plpcID > 0 || p.getDistributionPoint() == null || p.getProduct() == null) {
			return plpcID;
		}
		// A null size or finishing method is compared as -1 on both sides, so a line without size
		// only matches a customer line without size. max() picks the highest ID when several
		// match. With none, max yields null and oneLong gives -1.
		return oneLong("select max(C.PRODUCTLISTPERCUSTOMER_ID) from PRODUCTLISTPERCUSTOMER C join DEPARTMENT D on D.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = D.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ? and C.PRODUCT_ID = ? and "
				+ "coalesce(C.SIZEDEFINITION_ID, -1) = ? and coalesce(C.FINISHINGMETHOD_ID, -1) = ?", p.getDistributionPoint().getID(),
				p.getProduct().getID(), p.getSizeDefinition() == null ? -1L : p.getSizeDefinition().getID(),
				p.getFinishingMethod() == null ? -1L : p.getFinishingMethod().getID());
	}

	/** Writes the norm stock per weekday of the line's amounts (AmountPerDay), when it has any. */
	private void storeAmounts(ProductListPerDistributionPoint p) throws ServerArchipelException {
		// A null or empty amounts list leaves the stored norm stock as it is. A non-empty one
		// replaces all weekdays of the line, so a weekday missing from the list loses its row.
		if (p.getAllAmounts() == null || p.getAllAmounts().isEmpty()) {
			return;
		}
		update("delete from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", p.getID());
		for (Object o : p.getAllAmounts()) {
			if (o instanceof AmountPerDay) {
				AmountPerDay a = (AmountPerDay) o;
				// a.getID() is written as DAY_ID. Elements that are not AmountPerDay are skipped.
				update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values "
						+ "(SEQ_NORMSTOCKAMOUNT.nextval, ?, ?, ?)", p.getID(), a.getID(), a.getAmount());
			}
		}
	}

	@Override
	public long create(PreparedStatement stmt, ProductListPerDistributionPoint p, long sysUserID) throws Exception {
		return createOrStore(stmt, p, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ProductListPerDistributionPoint p, long sysUserID) throws Exception {
		createOrStore(stmt, p, sysUserID, false);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductListPerDistributionPoint p) throws Exception {
		stmt.setLong(1, p.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(row(rs), p);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The norm stock per weekday of the line. */
	@Override
	public void loadDetails(ProductListPerDistributionPoint p) throws ServerArchipelException {
		ArrayList<AmountPerDay> amounts = new ArrayList<AmountPerDay>();
		// The days come in DAY_ID order, and the list is set even when empty.
		for (Object[] r : rows("select DAY_ID, AMOUNT from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ? order by DAY_ID", p.getID())) {
			amounts.add(new AmountPerDay(new Day(asLong(r[0])), asInt(r[1])));
		}
		p.setAllAmounts(amounts);
	}

	@Override
	public ArrayList<ProductListPerDistributionPoint> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductListPerDistributionPoint> al = new ArrayList<ProductListPerDistributionPoint>();
		try {
			// "where 0=0" lets the criteria be appended with " and " whether or not there are any.
			// With a null sc every line is returned.
			stmt = con.prepareStatement(SELECT + "where 0=0 " + (where == null ? "" : " and " + where) + ORDER);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductListPerDistributionPoint p = new ProductListPerDistributionPoint();
				fill(row(rs), p);
				al.add(p);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	// ------------------------------------------------------------------ lookups

	@Override
	public ArrayList<ProductListPerDistributionPoint> getAllPLPDP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		return list("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = "
				+ "DP.DEPARTMENT_ID where D.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and (? <= 0 or P.SIZEDEFINITION_ID = ?) and (? <= 0 or "
				+ "P.FINISHINGMETHOD_ID = ?)" + ORDER, customerID, productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, finishingMethodID);
	}

	@Override
	public long getPLPDPID(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		ProductListPerDistributionPoint p = getPLPD(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		return p == null ? -1L : p.getID();
	}

	@Override
	public int getSeqPLPDP_PDA(long dpID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		ProductListPerDistributionPoint p = getPLPD(dpID, productID, sizeDefinitionID, finishingMethodID);
		return p == null ? -1 : p.getCountSequence();
	}

	@Override
	public ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		// With a size or finishing method of 0 or less, this returns the first matching line in
		// ORDER, of any size or method.
		return first(UNIQUE + ORDER, unique(distributionPointID, productID, sizeDefinitionID, finishingMethodID));
	}

	@Override
	public ProductListPerDistributionPoint getUnique(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		// Unlike getPLPD, this is an exact match. A size or finishing method of 0 or less finds
		// only lines with none, and a positive one never matches a line without.
		return first("where P.DISTRIBUTIONPOINT_ID = ? and P.PRODUCT_ID = ? and coalesce(P.SIZEDEFINITION_ID, -1) = ? and "
				+ "coalesce(P.FINISHINGMETHOD_ID, -1) = ?" + ORDER, distributionPointID, productID, sizeDefinitionID > 0 ? sizeDefinitionID : -1L,
				finishingMethodID > 0 ? finishingMethodID : -1L);
	}

	/** Norm stock of the line on the weekday (1 = Monday); 0 when none. */
	@Override
	public int getNormStockAmount(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int dayOfWeek)
			throws ServerArchipelException {
		long id = getPLPDPID(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		// Gives 0 when no line matches.
		return id <= 0 ? 0 : getNormStockQtyForPLPD(id, dayOfWeek);
	}

	@Override
	public int getNormStockQtyForPLPD(long plpdpID, int dayOfWeek) throws ServerArchipelException {
		// No row, a null amount or a negative amount all give 0.
		return (int) Math.max(oneLong("select AMOUNT from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and DAY_ID = ?", plpdpID, dayOfWeek), 0L);
	}

	@Override
	public int getStandardDelQtyForPLPD(long plpdpID, int dayOfWeek) throws ServerArchipelException {
		// STD_QTY binds the day first, then the line.
		return (int) Math.max(oneLong(STD_QTY, dayOfWeek, plpdpID), 0L);
	}

	/**
	 * Norm stock plus standard delivery quantity on the count day of the product at the
	 * distribution point, over all its lines (sizes, finishing methods): the stock-count imports
	 * pass the product and distribution point, not a line id.
	 */
	@Override
	public int getTotalAmountForDay(ProductListPerDistributionPoint plpdp, int countDayNo) throws ServerArchipelException {
		int total = 0;
		for (Object[] row : rows("select P.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT P where P.DISTRIBUTIONPOINT_ID = ? and P.PRODUCT_ID = ?",
				plpdp.getDistributionPoint() == null ? -1L : plpdp.getDistributionPoint().getID(), plpdp.getProduct() == null ? -1L : plpdp.getProduct().getID())) {
			// Example: sizes M and L with norm stock 10 and 5 and standard delivery 3 and 0 on the
			// day give 18.
			total += getNormStockQtyForPLPD(asLong(row[0]), countDayNo) + getStandardDelQtyForPLPD(asLong(row[0]), countDayNo);
		}
		return total;
	}

	@Override
	public boolean existsNormStockAmount(long dpID, int countDay) throws ServerArchipelException {
		// Only positive amounts count.
		return oneLong("select count(*) from NORMSTOCKAMOUNT N join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = "
				+ "N.PRODUCTLISTPERDISTRIBPOINT_ID where P.DISTRIBUTIONPOINT_ID = ? and N.DAY_ID = ? and N.AMOUNT > 0", dpID, countDay) > 0;
	}

	/** True when the line has a free of charge frequency and a free of charge quantity. */
	@Override
	public boolean isFreeOfChargePeriodFrequency(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date deliveryDate) throws ServerArchipelException {
		ProductListPerDistributionPoint p = getPLPD(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		// False when no line matches.
		return p != null && p.getFreeQtyFrequency() > 0 && p.getFreeOfChargeQuantity() > 0;
	}

	/** Swaps the count sequences of the two lines. */
	@Override
	public POUpdateInfo swapRows(long plpdpId1, long plpdpId2, long webUserId) throws ServerArchipelException {
		ProductListPerDistributionPoint p1 = new ProductListPerDistributionPoint(plpdpId1);
		ProductListPerDistributionPoint p2 = new ProductListPerDistributionPoint(plpdpId2);
		// Both lines are read before either update, so the second update writes the first line's
		// original sequence. A webUserId of 0 or less falls back to getSysUserID().
		loadInfo(p1);
		loadInfo(p2);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long user = webUserId > 0 ? webUserId : getSysUserID();
		update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
				p2.getCountSequence(), user, now, plpdpId1);
		update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
				p1.getCountSequence(), user, now, plpdpId2);
		return getPOUpdateInfo(plpdpId1);
	}

	@Override
	public POUpdateInfo swapRows(long plpdpID1, long plpdpID2) throws ServerArchipelException {
		return swapRows(plpdpID1, plpdpID2, -1L);
	}

	/** The line of the customer's distribution point ordering the product and size, active on the delivery date. */
	@Override
	public ProductListPerDistributionPoint getProductListPerDistributionPointForImportOrdersTVNO(Date deliveryDate, long custID, long productID,
			long productSizeID) throws ServerArchipelException {
		// The finishing method is not compared. Both date bounds are inclusive, and a null bound
		// is open.
		return first("join PRODUCTLISTPERCUSTOMER C on C.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID where C.CUSTOMER_ID = ? "
				+ "and P.PRODUCT_ID = ? and (? <= 0 or P.SIZEDEFINITION_ID = ?) and (C.DATEACTIVE is null or C.DATEACTIVE <= ?) and "
				+ "(C.DATEINACTIVE is null or C.DATEINACTIVE >= ?)" + ORDER, custID, productID, productSizeID, productSizeID, deliveryDate, deliveryDate);
	}

	/** The lines of the customer (one distribution point when given) active on the date, for the soil count. */
	@Override
	public ArrayList getProdsForSoilCount(long customerID, long distrPointID, long languageID, Date date) throws ServerArchipelException {
		// The cast lets the database type the null parameter. A null date returns lines regardless
		// of their active dates, and a point ID of 0 or less takes all points of the customer.
		return list("join PRODUCTLISTPERCUSTOMER C on C.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID where C.CUSTOMER_ID = ? "
				+ "and (? <= 0 or P.DISTRIBUTIONPOINT_ID = ?) and (cast(? as DATE) is null or ((C.DATEACTIVE is null or C.DATEACTIVE <= ?) and "
				+ "(C.DATEINACTIVE is null or C.DATEINACTIVE >= ?)))" + ORDER, customerID, distrPointID, distrPointID, date, date, date);
	}

	@Override
	public ProductListPerDistributionPoint getNormStockForDipAndProduct(long dpointId, long productId) throws ServerArchipelException {
		ProductListPerDistributionPoint p = first("where P.DISTRIBUTIONPOINT_ID = ? and P.PRODUCT_ID = ?" + ORDER, dpointId, productId);
		if (p != null) {
			loadDetails(p);
		}
		return p;
	}

	/** Size definition ID to line ID of every size of the product at the distribution point. */
	@Override
	public Map<Long, Long> getProductAllSizesListPerDistributionPoint(long prodID, long dpID) throws ServerArchipelException {
		Map<Long, Long> map = new LinkedHashMap<Long, Long>();
		for (ProductListPerDistributionPoint p : list("where P.PRODUCT_ID = ? and P.DISTRIBUTIONPOINT_ID = ?" + ORDER, prodID, dpID)) {
			// A later line of the same size, with another finishing method, overwrites the line ID
			// but keeps the key's first position. Lines without size use key -1.
			map.put(Long.valueOf(p.getSizeDefinition() == null ? -1L : p.getSizeDefinition().getID()), Long.valueOf(p.getID()));
		}
		return map;
	}

	/**
	 * True when the distribution point of the customer is counted on the count day by a schedule with allocation
	 * (replenishment type 1, as the PDA upload reads it; type 0 replenishes by internet order).
	 */
	@Override
	public boolean existsStockCountScheduleAllocation(int countDayID, long customerID, long dpID) throws ServerArchipelException {
		return oneLong("select count(*) from STOCKCOUNTSCHEDULEDIST D join STOCKCOUNTSCHEDULE S on S.STOCKCOUNTSCHEDULE_ID = "
				+ "D.STOCKCOUNTSCHEDULE_ID join STOCKCOUNTSCHEDULEDAY SD on SD.STOCKCOUNTSCHEDULE_ID = S.STOCKCOUNTSCHEDULE_ID where S.CUSTOMER_ID = ? "
				+ "and D.DISTRIBUTIONPOINT_ID = ? and SD.DAY_ID = ? and S.REPLENISHMENTTYPE = 1", customerID, dpID, countDayID) > 0;
	}

	/**
	 * The stock lines (StockLevelStruct) of the distribution point for the exchange cart assistant, in count sequence: the
	 * norm stock of the count day and the stock last recorded on site; with allocation only lines with a norm stock on the
	 * count day. A line whose product no business unit of the plant processes for the customer gets status 7
	 * (LinenAssistantPDA.STATUS_PRODPROCESSID) and goes first: the caller reads the status of the first line only.
	 */
	@Override
	public ArrayList getStockLines(long dpID, int countDayID, long plantID, boolean allocation) throws ServerArchipelException {
		ArrayList<StockLevelStruct> lines = new ArrayList<StockLevelStruct>();
		// Values are bound in placeholder order: the count day and the plant for the two
		// subqueries of the select list, then the point, the allocation flag and the count day
		// again for the exists. max() with coalesce gives one norm stock per line, and 0 when the
		// day has none.
		for (Object[] r : rows("select P.PRODUCTLISTPERDISTRIBPOINT_ID, (select coalesce(max(N.AMOUNT), 0) from NORMSTOCKAMOUNT N where "
				+ "N.PRODUCTLISTPERDISTRIBPOINT_ID = P.PRODUCTLISTPERDISTRIBPOINT_ID and N.DAY_ID = ?), P.ONSITEQUANTITY, (select count(*) from "
				+ "CUSTOMERACTIVITIES CA join PRODUCTGROUP PG on PG.ACTIVITY_ID = CA.ACTIVITY_ID join PRODUCT PR on PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
				+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID join DEPARTMENT D on D.CUSTOMER_ID = CA.CUSTOMER_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = D.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID and "
				+ "PR.PRODUCT_ID = P.PRODUCT_ID and BU.PLANT_ID = ?) from PRODUCTLISTPERDISTRIBPOINT P where P.DISTRIBUTIONPOINT_ID = ? and (? = 0 or "
				+ "exists (select 1 from NORMSTOCKAMOUNT N where N.PRODUCTLISTPERDISTRIBPOINT_ID = P.PRODUCTLISTPERDISTRIBPOINT_ID and N.DAY_ID = ? and "
				+ "N.AMOUNT > 0))" + ORDER, countDayID, plantID, dpID, allocation ? 1 : 0, countDayID)) {
			StockLevelStruct line = new StockLevelStruct();
			line.setPlpdID(asLong(r[0]));
			line.setNormStock(asInt(r[1]));
			line.setStockLevel(asInt(r[2]));
			line.setStatusCode(asLong(r[3]) > 0 ? 0 : 7);
			// Status 7 lines are inserted at the front and status 0 lines are appended. Lines
			// A(0), B(7), C(0), D(7) therefore come out as D, B, A, C: the status 7 lines in
			// reverse order, ahead of the rest in count sequence.
			lines.add(line.getStatusCode() == 0 ? lines.size() : 0, line);
		}
		return lines;
	}

	@Override
	public ArrayList getAllProductForLaudryOrder(long distributionPointID, Date date, long webUserID) throws ServerArchipelException {
		// A point without a department row gives customer -1.
		return getProdsForSoilCount(oneLong("select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "where DP.DISTRIBUTIONPOINT_ID = ?", distributionPointID), distributionPointID, -1L, date);
	}

	@Override
	public ArrayList getAllProductForLaudryOrder(String distributionPointID, Date date, long webUserID) throws ServerArchipelException {
		// A null or non-numeric ID throws; surrounding blanks are allowed.
		return getAllProductForLaudryOrder(Long.parseLong(distributionPointID.trim()), date, webUserID);
	}

	/** Number of lines of the distribution point without norm stock on the weekday of the date. */
	@Override
	public int getNoOfProductsNotAllocated(Date date, long consPointID, long replSchedule) throws ServerArchipelException {
		int day = ABSUtil.getABSDayOfWeek(date);
		return (int) oneLong("select count(*) from PRODUCTLISTPERDISTRIBPOINT P where P.DISTRIBUTIONPOINT_ID = ? and not exists (select 1 from "
				+ "NORMSTOCKAMOUNT N where N.PRODUCTLISTPERDISTRIBPOINT_ID = P.PRODUCTLISTPERDISTRIBPOINT_ID and N.DAY_ID = ? and N.AMOUNT > 0)",
				consPointID, day);
	}

	/**
	 * The lines of the distribution point below the offset (those the app did not reorder; the reordered ones are
	 * parked at offset + their sequence) follow the reordered ones in their present order: they take the sequences
	 * firstFree - offset, firstFree - offset + 1, ... counted from the first free parked place.
	 */
	@Override
	public void changeCountSequenceForDistribPoint(long dipID, int offset, int firstFree) throws ServerArchipelException {
		// Example: offset 1000 with the reordered lines parked at 1001 to 1003 gives firstFree
		// 1004. The lines below 1000 then take 4, 5, 6, ... in their present order, with ties
		// broken by ID. Lines at or above the offset are not touched.
		int next = firstFree - offset;
		for (Object[] r : rows("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? and "
				+ "COUNTSEQUENCE < ? order by COUNTSEQUENCE, PRODUCTLISTPERDISTRIBPOINT_ID", dipID, offset)) {
			update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?", next++, r[0]);
		}
	}

	@Override
	public void changeCountSequenceForDistribPoint(long dipID, int oldSeq, int newSeq, int userID) throws ServerArchipelException {
		if (oldSeq == newSeq) {
			return;
		}
		long moved = oneLong("select min(PRODUCTLISTPERDISTRIBPOINT_ID) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? and "
				+ "COUNTSEQUENCE = ?", dipID, oldSeq);
		if (oldSeq < newSeq) {
			update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = COUNTSEQUENCE - 1 where DISTRIBUTIONPOINT_ID = ? and COUNTSEQUENCE > ? "
					+ "and COUNTSEQUENCE <= ?", dipID, oldSeq, newSeq);
		} else {
			update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = COUNTSEQUENCE + 1 where DISTRIBUTIONPOINT_ID = ? and COUNTSEQUENCE >= ? "
					+ "and COUNTSEQUENCE < ?", dipID, newSeq, oldSeq);
		}
		update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
				newSeq, userID > 0 ? (long) userID : getSysUserID(), new Timestamp(System.currentTimeMillis()), moved);
	}

	/**
	 * The app's new sequences of lines of one distribution point: not relative, each line is parked at value + its new
	 * sequence - 1 (value is the first parked place); relative, value is added to each line's sequence (taking the
	 * parking offset off again).
	 */
	@Override
	public void changeCountSequenceForDistribPoint(ArrayList<LAProductSeqChangesTransactionDTO> productParams, int value, boolean relative)
			throws ServerArchipelException {
		for (LAProductSeqChangesTransactionDTO change : productParams) {
			if (relative) {
				// Relative changes leave SYSTEMUSER_ID and TIMESTAMP as they are. Example: value
				// -1000 takes a line parked at 1003 back to 3.
				update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = COUNTSEQUENCE + ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?", value,
						change.getProductListPerDistributionPointID());
			} else {
				// Example: value 1000 and new sequence 1 park the line at 1000.
				update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
						value + change.getSequenceNumber() - 1, getSysUserID(), new Timestamp(System.currentTimeMillis()),
						change.getProductListPerDistributionPointID());
			}
		}
	}

	/**
	 * The uploaded lines in the order of the upload: not relative, each line is parked at value + its
	 * place in the upload (0 for the first); relative, value is added to each line's sequence.
	 */
	@Override
	public void changeCountSequenceForDistribPoint(PrdU[] productParams, int value, boolean relative) throws ServerArchipelException {
		for (int i = 0; i < productParams.length; i++) {
			// getI() supplies the line ID. Only fixed fragments enter the SQL text; the value and
			// the ID are bound. Example: value 1000 puts the first uploaded line at 1000 and the
			// second at 1001.
			update("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = " + (relative ? "COUNTSEQUENCE + ?" : "?")
					+ " where PRODUCTLISTPERDISTRIBPOINT_ID = ?", relative ? value : value + i, productParams[i].getI());
		}
	}

	@Override
	public int getMaxCountSequence(long dipID) throws ServerArchipelException {
		return getMaxSequenceForDistributionPoint(dipID);
	}

	@Override
	public int getMaxSequenceForDistributionPoint(long distributionPointID) throws ServerArchipelException {
		// Gives 0 when the point has no lines.
		return (int) Math.max(oneLong("select max(COUNTSEQUENCE) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?", distributionPointID), 0L);
	}

	@Override
	public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException {
		ArrayList<ProductListPerDistributionPoint> result = new ArrayList<ProductListPerDistributionPoint>();
		for (ProductListPerDistributionPoint p : getCollection(sc)) {
			// The point is filtered in memory, after loading every line the criteria select.
			if (p.getDistributionPoint() != null && p.getDistributionPoint().getID() == distribPointID) {
				result.add(p);
			}
		}
		return result;
	}

	@Override
	public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdID) throws ServerArchipelException {
		return loadProductAndSizeForPLPD(plpdID);
	}

	@Override
	public ProductListPerDistributionPoint getProductListPerDistributionPointForLaudryOrder(long id) throws ServerArchipelException {
		// the laundry order is made for the customer of the point's department and the activity of
		// the product's group; null when the line (or its point or product) is not there
		List<Object[]> r = rows("select D.CUSTOMER_ID, D.DEPARTMENT_ID, PR.PRODUCTGROUP_ID, PG.ACTIVITY_ID from PRODUCTLISTPERDISTRIBPOINT P "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
				+ "join PRODUCT PR on PR.PRODUCT_ID = P.PRODUCT_ID left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PR.PRODUCTGROUP_ID "
				+ "where P.PRODUCTLISTPERDISTRIBPOINT_ID = ?", id);
		// The line is read only when the join row exists. That row has both a point and a product,
		// so fill set both objects and the setters below do not meet null. A product without group
		// gives a ProductGroup and an Activity with ID -1.
		ProductListPerDistributionPoint p = r.isEmpty() ? null : first("where P.PRODUCTLISTPERDISTRIBPOINT_ID = ?", id);
		if (p == null) {
			return null;
		}
		Department department = new Department(asLong(r.get(0)[1]));
		department.setCustomer(new Customer(asLong(r.get(0)[0])));
		p.getDistributionPoint().setDepartment(department);
		ProductGroup group = new ProductGroup(asLong(r.get(0)[2]));
		group.setActivity(new Activity(asLong(r.get(0)[3])));
		p.getProduct().setProductGroup(group);
		return p;
	}

	/** The line with its norm stock per weekday. */
	@Override
	public ProductListPerDistributionPoint loadProductAndSizeForPLPD(long id) throws ServerArchipelException {
		ProductListPerDistributionPoint p = new ProductListPerDistributionPoint(id);
		load(p);
		return p;
	}

	@Override
	public ArrayList<LAProductsPerDistributionPointDTO> getProductsPerDistributionPointLA(long customerID) throws ServerArchipelException {
		ArrayList<LAProductsPerDistributionPointDTO> result = new ArrayList<LAProductsPerDistributionPointDTO>();
		// The weekday is taken once, so every line uses the same day even across midnight.
		int today = ABSUtil.getABSDayOfWeek(new java.util.Date());
		for (ProductListPerDistributionPoint p : list("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID join "
				+ "DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ?" + ORDER, customerID)) {
			LAProductsPerDistributionPointDTO dto = new LAProductsPerDistributionPointDTO();
			dto.setProductListPerDistributionPointID(p.getID());
			dto.setConsumptionPointID(p.getDistributionPoint().getID());
			dto.setCustomerProductID(p.getPlpcID());
			dto.setProductID(p.getProduct() == null ? -1L : p.getProduct().getID());
			dto.setSizeDefinitionID(p.getSizeDefinition() == null ? -1L : p.getSizeDefinition().getID());
			dto.setFinishingMethodID(p.getFinishingMethod() == null ? -1L : p.getFinishingMethod().getID());
			dto.setSequenceNumber(p.getCountSequence());
			dto.setNormStockQty(getNormStockQtyForPLPD(p.getID(), today));
			dto.setStandardDelQty(getStandardDelQtyForPLPD(p.getID(), today));
			result.add(dto);
		}
		return result;
	}

	/** Locks the lines of the distribution point (count sequence changes of one point at a time). */
	@Override
	public void selectWithLockCountSequenceForDistribPoint(long cpID) throws ServerArchipelException {
		// The locks last until the transaction behind Transaction.getConnection() ends. Lines
		// added afterwards are not locked.
		rows("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? for update", cpID);
	}

	/**
	 * Moves the planned delivery quantity of the current year to the previous year's quantity, for
	 * the product lines of the standard delivery (objID: the standard delivery the screen saves).
	 */
	@Override
	public void updatePLPDForPlannedData(long objID) throws ServerArchipelException {
		// All right-hand sides read the values from before the update. DELQTYPREVYEAR therefore
		// gets the old planned quantity while PLANNEDDELQTYCURRENTYEAR goes to 0. Running it twice
		// for the same standard delivery leaves DELQTYPREVYEAR at 0. PREVYEAR is the server
		// clock's year minus one.
		update("update PRODUCTLISTPERDISTRIBPOINT set DELQTYPREVYEAR = PLANNEDDELQTYCURRENTYEAR, PREVYEAR = ?, PLANNEDDELQTYCURRENTYEAR = 0 "
				+ "where PRODUCTLISTPERDISTRIBPOINT_ID in (select PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE where STANDARDDELIVERY_ID = ?)",
				java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1, objID);
	}

	@Override
	public int getNoOfDependentSDL(long productListPerDistrPointID) throws ServerArchipelException {
		return (int) Math.max(oneLong("select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", productListPerDistrPointID), 0L);
	}

	/** The lines of the customer's product list lines still active on the lost date. */
	@Override
	public ArrayList getLinesToRecordLostCustomer(long customerID, Date lostDate) throws ServerArchipelException {
		// The bound is strictly after the lost date, unlike the inclusive bounds elsewhere in this
		// class.
		return list("join PRODUCTLISTPERCUSTOMER C on C.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID where C.CUSTOMER_ID = ? and "
				+ "(C.DATEINACTIVE is null or C.DATEINACTIVE > ?)" + ORDER, customerID, lostDate);
	}

	/** Product of the line with its code, legacy code and description in the language of the point's customer. */
	private static final String LINE_PRODUCT = "select PR.PRODUCT_ID, PR.CODE, PR.LEGACYPRODUCTCODE, (select min(PD.DESCRIPTION) from PRODUCT_DESC PD, "
			+ "DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C where PD.PRODUCT_ID = PR.PRODUCT_ID and DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID "
			+ "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID and PD.LANGUAGE_ID = C.LANGUAGE_ID)";

	/**
	 * The lines of the distribution point for the count file of the EasyMobiDik device, each as
	 * [legacy product code, product code, description, norm stock of the count day (Integer)].
	 */
	@Override
	public ArrayList getAllProductsForExportToEasyMobiDik(long dpID, int daynr) throws ServerArchipelException {
		ArrayList<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>();
		// The select list needs the aliases P and PR. min() picks one description when several
		// exist and gives null when there is none.
		for (Object[] r : rows(LINE_PRODUCT + ", (select coalesce(max(N.AMOUNT), 0) from NORMSTOCKAMOUNT N where N.PRODUCTLISTPERDISTRIBPOINT_ID = "
				+ "P.PRODUCTLISTPERDISTRIBPOINT_ID and N.DAY_ID = ?) from PRODUCTLISTPERDISTRIBPOINT P join PRODUCT PR on PR.PRODUCT_ID = P.PRODUCT_ID "
				+ "where P.DISTRIBUTIONPOINT_ID = ?" + ORDER, daynr, dpID)) {
			ArrayList<Object> line = new ArrayList<Object>();
			// The order is legacy code first, then code, description and norm stock.
			line.add(SqlRows.toStr(r[2]));
			line.add(SqlRows.toStr(r[1]));
			line.add(SqlRows.toStr(r[3]));
			line.add(Integer.valueOf(asInt(r[4])));
			result.add(line);
		}
		return result;
	}

	/**
	 * The products (with code, legacy code and description) of the lines of the distribution
	 * point, each once; with the flag only those of lines with a count sequence.
	 */
	@Override
	public ArrayList getAllProductListPerDistributionPoint(long dpID, boolean onlyCounted) throws ServerArchipelException {
		ArrayList<Product> products = new ArrayList<Product>();
		for (Object[] r : rows(LINE_PRODUCT + " from PRODUCTLISTPERDISTRIBPOINT P join PRODUCT PR on PR.PRODUCT_ID = P.PRODUCT_ID where "
				+ "P.DISTRIBUTIONPOINT_ID = ? and (? = 0 or P.COUNTSEQUENCE > 0)" + ORDER, dpID, onlyCounted ? 1 : 0)) {
			Product product = new Product(asLong(r[0]));
			// Duplicates are found with Product.equals, so the first line in ORDER supplies the
			// product.
			if (products.contains(product)) {
				continue;
			}
			product.setCode(SqlRows.toStr(r[1]));
			product.setLegacyProductCode(SqlRows.toStr(r[2]));
			if (r[3] != null) {
				product.setDescription(SqlRows.toStr(r[3]));
			}
			products.add(product);
		}
		return products;
	}

	/**
	 * The lines of the distribution point that use the old finishing method get the new one (the star size: every size);
	 * a line whose point already has the product and size with the new one is left. Returns [updated, not updated].
	 */
	@Override
	public ArrayList changeFinishingMethod(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, long newFinishingMethodID,
			String code, long sizeStarID, long plpcOldID, long plpcNewID, long reasonCodeID) throws ServerArchipelException {
		int updated = 0;
		int notUpdated = 0;
		long sizeID = sizeDefinitionID == sizeStarID ? -1 : sizeDefinitionID;
		// The star size is bound as -1, which UNIQUE matches with any size.
		for (ProductListPerDistributionPoint p : list(UNIQUE + ORDER, unique(dipID, productID, sizeID, finishingMethodID))) {
			long lineSizeID = p.getSizeDefinition() == null ? -1 : p.getSizeDefinition().getID();
			// A line without size is checked with -1, so any line of the product at the point with
			// the new finishing method blocks it. The check sees the updates made earlier in this
			// loop, so a line already moved counts as existing for a later line of the same size.
			if (!list(UNIQUE + ORDER, unique(dipID, productID, lineSizeID, newFinishingMethodID)).isEmpty()) {
				notUpdated++;
				continue;
			}
			// A plpcNewID of 0 or less binds null, and coalesce keeps the line's present customer
			// product list line. updated adds the row count, which is 0 when the update failed and
			// was handled.
			updated += update("update PRODUCTLISTPERDISTRIBPOINT set FINISHINGMETHOD_ID = ?, PRODUCTLISTPERCUSTOMER_ID = coalesce(?, PRODUCTLISTPERCUSTOMER_ID), "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?", newFinishingMethodID, plpcNewID > 0 ? plpcNewID : null,
					getSysUserID(), new Timestamp(System.currentTimeMillis()), p.getID());
		}
		ArrayList counts = new ArrayList();
		counts.add(Integer.valueOf(updated));
		counts.add(Integer.valueOf(notUpdated));
		return counts;
	}

	/** The lines of the product conversion's source product, size and finishing method at the customer's distribution points. */
	@Override
	public ArrayList<ProductListPerDistributionPoint> loadAllForProductConversion(long pcToConvertID, long custID, long sourceProductID,
			long sourceSizeDefinitionID, long sourceFmID) throws ServerArchipelException {
		ArrayList<ProductListPerDistributionPoint> lines = getAllPLPDP(custID, sourceProductID, sourceSizeDefinitionID, sourceFmID);
		// the conversion logs each line by department and distribution point number
		for (ProductListPerDistributionPoint line : lines) {
			DistributionPoint dp = line.getDistributionPoint();
			if (dp == null)
				continue;
			for (Object[] r : obvatia.dal.SqlRows.rows("select DP.DISTRIBUTIONPOINTNUMBER, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER from DISTRIBUTIONPOINT DP "
					+ "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ?", dp.getID())) {
				// No row leaves the point as it is. The department is a new object holding only
				// its ID and number.
				dp.setDistributionPointNumber(obvatia.dal.SqlRows.toLong(r[0]));
				obvatia.bl.customer.Department department = new obvatia.bl.customer.Department(obvatia.dal.SqlRows.toLong(r[1]));
				department.setNumber(obvatia.dal.SqlRows.toLong(r[2]));
				dp.setDepartment(department);
			}
		}
		return lines;
	}

	/** The on-site quantity of the line of the count transaction, set as its scanned quantity. */
	@Override
	public void loadSumOfOnSiteQty(LACountTransactionDTO ct) throws ServerArchipelException {
		// The sum over a single ID is that line's on-site quantity; null gives 0.
		ct.setScannedQuantity(Math.max(oneLong("select sum(ONSITEQUANTITY) from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
				ct.getProductListPerDistributionPointID()), 0L));
	}

	/**
	 * Records the soil counted for the line (light frame, keypad and used counts) as its on-site
	 * quantity; 0 when stored, -1 when the line does not exist.
	 */
	@Override
	public int transferSoil(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID,
			long deliveryPointID, long plpcID, long plpdID, int delayedEvenExchange, long deliverySchemeID, int typeOfMerchandise,
			int lightFrameCount, int keyPadCount, int usedCount, long systemUserID, DateTimeStamp date, TimeType time)
			throws ServerArchipelException {
		// A given plpdID wins. Otherwise a size or finishing method of 0 or less matches the first
		// line of any.
		long id = plpdID > 0 ? plpdID : getPLPDPID(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		if (id <= 0) {
			return -1;
		}
		// The on-site quantity is replaced, not added to, with the sum of the three counts: 4 + 2
		// + 1 writes 7.
		int changed = update("update PRODUCTLISTPERDISTRIBPOINT set ONSITEQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
				+ "PRODUCTLISTPERDISTRIBPOINT_ID = ?", lightFrameCount + keyPadCount + usedCount, systemUserID > 0 ? systemUserID : getSysUserID(),
				new Timestamp(System.currentTimeMillis()), id);
		// Also -1 when the update changed no row, or failed and was handled.
		return changed > 0 ? 0 : -1;
	}
}
