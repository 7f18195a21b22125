package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UnrelatedLoan (table UNRELATEDLOAN): products lent to a customer outside
 * the contract. A loan is outstanding while delivered minus returned minus corrected returned is
 * above zero; movements booked by an operator may leave a link record in UNRELATEDLOANLINK.
 */
@Repository
public class PDUnrelatedLoan extends PersistenceDelegate<UnrelatedLoan> implements IPDUnrelatedLoan
{
	private static final Logger logger = Logger.getLogger(PDUnrelatedLoan.class);

	/** Loan columns in read order, then the product's code and group. */
	private static final String SELECT = "select UL.UNRELATEDLOAN_ID, UL.CUSTOMER_ID, UL.PRODUCT_ID, UL.SIZEDEFINITION_ID, "
			+ "UL.PACKINGNOTELINE_ID, UL.REFERENCENUMBER, UL.STARTDATE, UL.EXPECTEDRETURNDATE, UL.RETURNDATE, UL.DELIVEREDQTY, "
			+ "UL.RETURNEDQTY, UL.CORRECTEDRETURNEDQTY, UL.BILLEDFORLOSSQTY, UL.SYSTEMUSER_ID, UL.TIMESTAMP, P.CODE, P.PRODUCTGROUP_ID "
			+ "from UNRELATEDLOAN UL left join PRODUCT P on P.PRODUCT_ID = UL.PRODUCT_ID ";

	/**
	 * Null quantities count as 0. The leading and trailing spaces are needed because it is pasted
	 * straight after "and" and before "order by". For example, delivered 10, returned 4 and
	 * corrected 6 gives 0, which is not outstanding.
	 */
	private static final String OUTSTANDING = " (coalesce(UL.DELIVEREDQTY, 0) - coalesce(UL.RETURNEDQTY, 0) - coalesce(UL.CORRECTEDRETURNEDQTY, 0)) > 0 ";

	public PDUnrelatedLoan()
	{
		// The 15 placeholders take the values in the order create() binds them.
		CREATE = "insert into UNRELATEDLOAN (UNRELATEDLOAN_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PACKINGNOTELINE_ID, REFERENCENUMBER, "
				+ "STARTDATE, EXPECTEDRETURNDATE, RETURNDATE, DELIVEREDQTY, RETURNEDQTY, CORRECTEDRETURNEDQTY, BILLEDFORLOSSQTY, SYSTEMUSER_ID, "
				+ "TIMESTAMP) values (" + getParams(15) + ")";
		LOAD = SELECT + "where UL.UNRELATEDLOAN_ID = ? ";
		// The loan ID comes last, matching the last value bound in store().
		STORE = "update UNRELATEDLOAN set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PACKINGNOTELINE_ID = ?, REFERENCENUMBER = ?, "
				+ "STARTDATE = ?, EXPECTEDRETURNDATE = ?, RETURNDATE = ?, DELIVEREDQTY = ?, RETURNEDQTY = ?, CORRECTEDRETURNEDQTY = ?, "
				+ "BILLEDFORLOSSQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNRELATEDLOAN_ID = ? ";
		REMOVE = "delete from UNRELATEDLOAN where UNRELATEDLOAN_ID = ? ";
		TABLENAME = "UNRELATEDLOAN";
		TABLENAME_ID = "UNRELATEDLOAN_ID";
	}

	@Override
	public long create(PreparedStatement stmt, UnrelatedLoan ul, long sysUserID) throws Exception
	{
		// The ID and timestamp are put on the loan only after the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), TABLENAME);
		Timestamp now = SqlRows.now();
		// A missing customer, product or size is passed to fk as ID 0 by idOf.
		DbUtils.bind(stmt, id, SqlRows.fk(idOf(ul.getCustomer())), SqlRows.fk(idOf(ul.getProduct())), SqlRows.fk(idOf(ul.getSizeDefinition())),
				ul.getPackingNoteLineID(), ul.getReferenceNumber(), ul.getStartDate(), ul.getExpectedReturnDate(), ul.getReturnDate(),
				ul.getDeliveredQty(), ul.getReturnedQty(), ul.getCorrectedReturnedQty(), ul.getBilledForLossQty(), sysUserID, now);
		stmt.executeUpdate();
		ul.setID(id);
		ul.setTimestamp(now);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UnrelatedLoan ul, long sysUserID) throws Exception
	{
		Timestamp now = SqlRows.now();
		DbUtils.bind(stmt, SqlRows.fk(idOf(ul.getCustomer())), SqlRows.fk(idOf(ul.getProduct())), SqlRows.fk(idOf(ul.getSizeDefinition())),
				ul.getPackingNoteLineID(), ul.getReferenceNumber(), ul.getStartDate(), ul.getExpectedReturnDate(), ul.getReturnDate(),
				ul.getDeliveredQty(), ul.getReturnedQty(), ul.getCorrectedReturnedQty(), ul.getBilledForLossQty(), sysUserID, now, ul.getID());
		// No updated row means the loan no longer exists, and this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		ul.setTimestamp(now);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UnrelatedLoan ul) throws Exception
	{
		DbUtils.bind(stmt, ul.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// 17 is the column count of SELECT.
			Object[] row = new Object[17];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getObject(i + 1);
			fill(ul, row);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private static long idOf(PersistentObject po)
	{
		return po == null ? 0 : po.getID();
	}

	/** Fills the loan from a row of SELECT. */
	private static UnrelatedLoan fill(UnrelatedLoan ul, Object[] row)
	{
		ul.setID(SqlRows.toLong(row[0]));
		ul.setCustomer(row[1] == null ? null : new Customer(SqlRows.toLong(row[1])));
		Product product = null;
		if (row[2] != null)
		{
			product = new Product(SqlRows.toLong(row[2]));
			// The product code and group come from the left join; both are null when no product
			// row matches.
			product.setCode(SqlRows.toStr(row[15]));
			product.setProductGroup(row[16] == null ? null : new ProductGroup(SqlRows.toLong(row[16])));
		}
		ul.setProduct(product);
		ul.setSizeDefinition(row[3] == null ? null : new SizeDefinition(SqlRows.toLong(row[3])));
		ul.setPackingNoteLineID(row[4] == null ? null : Long.valueOf(SqlRows.toLong(row[4])));
		ul.setReferenceNumber(SqlRows.toStr(row[5]));
		ul.setStartDate(SqlRows.toDate(row[6]));
		ul.setExpectedReturnDate(SqlRows.toDate(row[7]));
		ul.setReturnDate(SqlRows.toDate(row[8]));
		ul.setDeliveredQty(SqlRows.toInt(row[9]));
		ul.setReturnedQty(SqlRows.toInt(row[10]));
		ul.setCorrectedReturnedQty(SqlRows.toInt(row[11]));
		ul.setBilledForLossQty(SqlRows.toInt(row[12]));
		ul.setSystemUserID(SqlRows.toLong(row[13]));
		ul.setTimestamp(SqlRows.toTimestamp(row[14]));
		return ul;
	}

	/** The loans of the query that follows SELECT. */
	private static ArrayList<UnrelatedLoan> loans(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<UnrelatedLoan> list = new ArrayList<UnrelatedLoan>();
		for (Object[] row : SqlRows.rows(SELECT + where, params))
			list.add(fill(new UnrelatedLoan(), row));
		return list;
	}

	/** The loans the selection criteria choose, by start date and product. */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<UnrelatedLoan> list = new ArrayList<UnrelatedLoan>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "")
					+ " order by UL.STARTDATE, P.CODE, UL.UNRELATEDLOAN_ID");
			// Parameters are bound only when the criteria produce a condition, otherwise the
			// statement has no placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Object[] row = new Object[17];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				list.add(fill(new UnrelatedLoan(), row));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The loan the packing note line delivered; null when the line has none. */
	@Override
	public PersistentObject getUnrelatedLoanForPackingNoteLine(long packingNoteLineID) throws ServerArchipelException
	{
		// The order by ID makes the lowest loan ID win when a line has several loans.
		ArrayList<UnrelatedLoan> list = loans("where UL.PACKINGNOTELINE_ID = ? order by UL.UNRELATEDLOAN_ID", packingNoteLineID);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public double processUnrelatedLoan(long operatorID, long customerID, long assetProductID, double quantity, String loanCode, String comment,
			boolean createUnrelatedLoanLinkRecord) throws ServerArchipelException
	{
		// Without a date the transaction date is today.
		return processUnrelatedLoan(operatorID, customerID, assetProductID, quantity, loanCode, comment, createUnrelatedLoanLinkRecord,
				new Date(System.currentTimeMillis()));
	}

	/**
	 * A positive quantity lends the product: a new loan under the loan code from the transaction
	 * date. A negative quantity returns it: booked on the customer's outstanding loans of the product
	 * (of the loan code when one is given), oldest first. Returns the quantity booked.
	 */
	@Override
	public double processUnrelatedLoan(long operatorID, long customerID, long assetProductID, double quantity, String loanCode, String comment,
			boolean createUnrelatedLoanLinkRecord, Date transactionDate) throws ServerArchipelException
	{
		// A quantity of 0 takes the return branch, which books nothing and returns 0.
		if (quantity > 0)
		{
			UnrelatedLoan ul = new UnrelatedLoan();
			ul.setCustomer(new Customer(customerID));
			ul.setProduct(new Product(assetProductID));
			ul.setReferenceNumber(loanCode);
			ul.setStartDate(transactionDate);
			// The cast drops any fraction, so 2.7 is stored as 2.
			ul.setDeliveredQty((int) quantity);
			long id = create(ul);
			if (createUnrelatedLoanLinkRecord)
				createLink(id, operatorID, quantity, transactionDate, comment);
			return quantity;
		}
		double toReturn = -quantity;
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerID);
		params.add(assetProductID);
		// ofReference appends its value after the customer and product, so params keep the order
		// of the placeholders.
		String where = "where UL.CUSTOMER_ID = ? and UL.PRODUCT_ID = ? " + ofReference(loanCode, params) + "and" + OUTSTANDING
				+ "order by UL.STARTDATE, UL.UNRELATEDLOAN_ID";
		for (UnrelatedLoan ul : loans(where, params.toArray()))
		{
			if (toReturn <= 0)
				break;
			// Each loan takes at most what it still has outstanding. For example, returning 5
			// against outstanding loans of 3 and 4 books 3 on the older one and 2 on the next.
			int booked = (int) Math.min(toReturn, ul.getOutstandingQty());
			ul.setReturnedQty(ul.getReturnedQty() + booked);
			ul.setReturnDate(transactionDate);
			storeInfo(ul);
			if (createUnrelatedLoanLinkRecord)
				createLink(ul.getID(), operatorID, -booked, transactionDate, comment);
			toReturn -= booked;
		}
		// This is the quantity actually booked. For example, returning 10 against loans with 7
		// outstanding gives 7, and 3 stays unbooked.
		return -quantity - toReturn;
	}

	private void createLink(long unrelatedLoanID, long operatorID, double quantity, Date transactionDate, String comment)
			throws ServerArchipelException
	{
		// Link IDs come from a sequence, while loan IDs come from getTableNextID.
		long id = getSequenceNextVal("SEQ_UNRELATEDLOANLINK");
		// The operator is recorded both as the operator and as the system user of the link.
		SqlRows.execute("insert into UNRELATEDLOANLINK (UNRELATEDLOANLINK_ID, UNRELATEDLOAN_ID, OPERATOR_ID, QUANTITY, TRANSACTIONDATE, REMARK, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", id, unrelatedLoanID, SqlRows.fk(operatorID), quantity,
				transactionDate, comment, SqlRows.fk(operatorID), SqlRows.now());
	}

	/**
	 * The customer's loans started on or after the date (all when null), of the reference when one is
	 * given; only the outstanding ones when the flag is set (the caller passes
	 * "outstanding only" there).
	 */
	@Override
	public ArrayList getCollection(long customerID, boolean outstandingOnly, Date date, String loanCode) throws ServerArchipelException
	{
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(customerID);
		String where = "where UL.CUSTOMER_ID = ? ";
		if (date != null)
		{
			where += "and UL.STARTDATE >= ? ";
			params.add(date);
		}
		where += ofReference(loanCode, params);
		// OUTSTANDING begins and ends with a space, so it can follow "and" and precede "order by"
		// directly.
		return loans(where + (outstandingOnly ? "and" + OUTSTANDING : "") + "order by UL.STARTDATE, P.CODE, UL.UNRELATEDLOAN_ID",
				params.toArray());
	}

	/** The condition on the reference, empty for none or a blank one; its value goes to params. */
	private static String ofReference(String loanCode, ArrayList<Object> params)
	{
		// A blank code is treated like null, so no reference filter is applied.
		if (loanCode == null || loanCode.trim().length() == 0)
			return "";
		params.add(loanCode);
		return "and UL.REFERENCENUMBER = ? ";
	}

	/** The customer's loans started on or before the date that are still outstanding: billed as loss. */
	@Override
	public ArrayList getCollectionForLossCharges(long customerID, Date date) throws ServerArchipelException
	{
		return loans("where UL.CUSTOMER_ID = ? and UL.STARTDATE <= ? and" + OUTSTANDING + "order by UL.STARTDATE, P.CODE, UL.UNRELATEDLOAN_ID",
				customerID, date);
	}

	/** The customer's loans started on or before the date that are still outstanding: counted on the soil ticket. */
	@Override
	public ArrayList getCollectionForSoilTicket(long customerID, Date date, boolean sortInProductOrder) throws ServerArchipelException
	{
		return loans("where UL.CUSTOMER_ID = ? and UL.STARTDATE <= ? and" + OUTSTANDING
				+ (sortInProductOrder ? "order by P.CODE, UL.STARTDATE, UL.UNRELATEDLOAN_ID" : "order by UL.STARTDATE, UL.UNRELATEDLOAN_ID"),
				customerID, date);
	}

	@Override
	public void moveUnrelatedLoans(Date unrelatedLoanDate, Date newUnrelatedLoanDate, String unrelatedLoanCode, Date packingNoteDate,
			String packingNoteDocumentNr, long customerID) throws ServerArchipelException
	{
		// This moves every loan of the customer with that start date and reference. A null date or
		// code matches no row, since SQL equality with null is never true.
		SqlRows.execute("update UNRELATEDLOAN set STARTDATE = ?, PACKINGNOTEDATE = ?, PACKINGNOTEDOCUMENTNR = ?, TIMESTAMP = ? "
				+ "where STARTDATE = ? and REFERENCENUMBER = ? and CUSTOMER_ID = ?", newUnrelatedLoanDate, packingNoteDate, packingNoteDocumentNr,
				SqlRows.now(), unrelatedLoanDate, unrelatedLoanCode, customerID);
	}

	/** Removes the loans of an order: the customer's loans of that start date and reference. */
	@Override
	public void deleteUnrelatedLoans(Date date, String unrelatedLoanCode, long customerID) throws ServerArchipelException
	{
		// A null date or code deletes nothing, for the same reason.
		SqlRows.execute("delete from UNRELATEDLOAN where STARTDATE = ? and REFERENCENUMBER = ? and CUSTOMER_ID = ?", date, unrelatedLoanCode,
				customerID);
	}

	@Override
	public boolean existsOutstandingUnrelatedLoans(long customerID) throws ServerArchipelException
	{
		return SqlRows.exists("select 1 from UNRELATEDLOAN UL where UL.CUSTOMER_ID = ? and" + OUTSTANDING, customerID);
	}

	/** A packing note line id of 0 or less matches any line; a read error is logged and answers false. */
	@Override
	public boolean existUnrelatedLoan(long customerID, long productID, long packingNoteLineID, Date unrelatedLoanDate, String loanCode)
	{
		try
		{
			// packingNoteLineID is bound twice, once per placeholder. A null loanCode or date
			// finds nothing.
			return SqlRows.exists("select 1 from UNRELATEDLOAN where CUSTOMER_ID = ? and PRODUCT_ID = ? and (? <= 0 or PACKINGNOTELINE_ID = ?) "
					+ "and STARTDATE = ? and REFERENCENUMBER = ?", customerID, productID, packingNoteLineID, packingNoteLineID, unrelatedLoanDate,
					loanCode);
		}
		catch (ServerArchipelException e)
		{
			logger.error("existUnrelatedLoan failed for customer " + customerID, e);
			return false;
		}
	}
}
