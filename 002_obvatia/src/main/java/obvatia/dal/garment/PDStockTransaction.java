/*
 * Maps the STOCKTRANSACTION table to StockTransaction objects, and turns stock movements and cost
 * price changes into semicolon-separated ledger export lines. Reads, inserts and updates share
 * fixed column orders: loadInfo reads by ID, and createOrStore binds one layout for both insert
 * and update. Query methods build joined SELECTs, append the SelectionCriteria WHERE text, bind
 * its values and rebuild objects by walking result columns with a running index. The three export
 * methods group rows, find a ledger account and a cost price per product and size, sum amounts per
 * account and write balanced line blocks to a caller-supplied BufferedWriter, returning how many
 * lines were written. updateStockTransaction reloads a stored transaction, fills its document
 * fields and valuation, and stores it again.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOStockTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Every database method here takes its connection from Transaction.getConnection(), and none of
 * them commits or closes that connection; they close only their own statements and result sets.
 */
@Repository
public final class PDStockTransaction extends PersistenceDelegate<StockTransaction> implements IPDStockTransaction {
    /**
     * Formats the dd-MM-yyyy date field that closes the header of each export line.
     */
    private static final SimpleDateFormat esdf = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Formats the compact ddMMyy date that fills the document-number field in the
     * other-transaction and price-change export headers, where no purchase order number exists.
     */
    private static final SimpleDateFormat edf = new SimpleDateFormat("ddMMyy");

    private static final String SEMICOLON = ";";
	/**
	 * Supplier text used when a purchase order's supplier name is empty; it is also written into
	 * every other-transaction and price-change header.
	 */
	private static final String No_Supplier = "Autom. boeking ABSSolute";

	/**
	 * Supplies product valuation to updateStockTransaction, which calls it without a null check,
	 * so it must be set before that method runs.
	 */
	private IPDStockRoom pdStockRoom;

	/**
	 * Puts the statement texts into the inherited CREATE, STORE, REMOVE, LOAD and
	 * LOCK_AND_GET_UPD_INFO fields. The placeholder order in the insert and update, and the column
	 * order in the single-row select, must match what createOrStore binds and what loadInfo reads.
	 */
	public PDStockTransaction(){
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Runs the joined list query plus any criteria condition and builds one StockTransaction per
	 * row. The query inner-joins STOCKRESERVATIONPERGRADE and REASONCODE, so transactions without
	 * a reservation or a reason code never appear. Column positions follow getSQLSelectAll, whose
	 * order differs from the single-record order that loadInfo reads.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// getSQLWhere returns null when the criteria add nothing. The base query already ends
			// in a WHERE clause, so extra conditions are joined with AND, and values are bound
			// only when that text exists.
			if (sqlWhere!= null){
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
		    stmt = con.prepareStatement(sqlStatement);
		    if (sqlWhere != null) {
		    	doBindVariables(stmt, sc);
		    }
		    rs = stmt.executeQuery();
		    // The fetch size only sets the initial capacity; the list still grows past it.
		    al = new ArrayList(rs.getFetchSize());
		    while (rs.next()){

	long id = rs.getLong(1);
	// Column 1 is the ID, so index is moved to 2 and the remaining reads walk the columns in
	// select order.
	int index = 1;
	index++;
	StockTransaction stocktransaction = new StockTransaction(id);
	long stockReservationPerGradeID = rs.getLong(index++);
	 // getLong returns 0 for SQL NULL, so wasNull must be checked right after it; otherwise a NULL
	 // column would turn into a link to ID 0.
	 if (rs.wasNull()) stocktransaction.setStockReservationPerGrade(null);
	 else stocktransaction.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
	stocktransaction.setTransactionDate(rs.getDate(index++));
	long reasonCodeID = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setReasoncode(null);
	 else stocktransaction.setReasoncode(new ReasonCode(reasonCodeID));
	long transactionTypeID = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setTransactionType(null);
	 else stocktransaction.setTransactionType(new TransactionType(transactionTypeID));
	// UNIQUESTOCK is stored as 'Y' or 'N'. Any other value, NULL included, reads as false.
	stocktransaction.setUniqueStock("Y".equals(rs.getString(index++)));
	stocktransaction.setQuantity(rs.getLong(index++));
	stocktransaction.setSystemUserID(rs.getLong(index++));
	stocktransaction.setTimestamp(rs.getTimestamp(index++));
    // Columns 10 to 12 are the reason code, the reason code description and the transaction type
    // description in the session language. The two description sub-selects produce the last two,
    // and all three are attached to the link objects created above.
    stocktransaction.getReasoncode().setCode(rs.getString(index++));
	stocktransaction.getReasoncode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
	stocktransaction.getTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
	// DELAYED is compared with equals on the returned string, so this read expects the column to
	// be non-null.
	stocktransaction.setDelayed(rs.getString(index++).equals("Y"));
	stocktransaction.setTransactionTimestamp(rs.getTimestamp(index++));
	long idFromSRL = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setFromStockRoomLocation(null);
	 else stocktransaction.setFromStockRoomLocation(new StockRoomLocation(idFromSRL));
	long idToSRL = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setToStockRoomLocation(null);
	 else stocktransaction.setToStockRoomLocation(new StockRoomLocation(idToSRL));
	stocktransaction.setRemark(rs.getString(index++));
	stocktransaction.setDocumentType(rs.getInt(index++));
	stocktransaction.setDocumentNumber(rs.getLong(index++));
	stocktransaction.setDocumentNumberPrefix(rs.getString(index++));
	stocktransaction.setStockValuationMethod(rs.getInt(index++));
	stocktransaction.setCalculationPrice(rs.getDouble(index++));
	long idUI = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setUniqueItemLink(null);
	 else stocktransaction.setUniqueItemLink(new UniqueItemLink(idUI));
	long idSZ = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setNewSizeDefinition(null);
	 else stocktransaction.setNewSizeDefinition(new SizeDefinition(idSZ));
	long idReturnedCustomer = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setReturnCustomerLink(null);
	 else stocktransaction.setReturnCustomerLink(new CustomerLink(idReturnedCustomer));
		    	al.add(stocktransaction);
		    }
		} catch (Exception e) {
			// Any failure is passed to ExceptionHandlerServer.handle, and the finally block closes
			// the result set and statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Binds the ID into the prepared single-record query and copies the row into po, following the
	 * column order of getSQLSelectOneRecord. If no row matches, it throws an SQLException carrying
	 * ExceptionHandlerServer.NO_DATA_FOUND instead of leaving po half filled.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, StockTransaction po) throws Exception{
	int index = 1;
	StockTransaction stocktransaction = po;
		stmt.setLong(1, stocktransaction.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
			// Column 1 repeats the bound ID, so reading starts at column 2.
			index = 2;
	long stockReservationPerGradeID = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setStockReservationPerGrade(null);
	 else stocktransaction.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
	stocktransaction.setTransactionDate(rs.getDate(index++));
	long reasonCodeID = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setReasoncode(null);
	 else stocktransaction.setReasoncode(new ReasonCode(reasonCodeID));
	long transactionTypeID = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setTransactionType(null);
	 else stocktransaction.setTransactionType(new TransactionType(transactionTypeID));
	stocktransaction.setUniqueStock("Y".equals(rs.getString(index++)));
	stocktransaction.setQuantity(rs.getLong(index++));
	stocktransaction.setDelayed(rs.getString(index++).equals("Y"));
	stocktransaction.setTransactionTimestamp(rs.getTimestamp(index++));
	long idFromSRL = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setFromStockRoomLocation(null);
	 else stocktransaction.setFromStockRoomLocation(new StockRoomLocation(idFromSRL));
	long idToSRL = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setToStockRoomLocation(null);
	 else stocktransaction.setToStockRoomLocation(new StockRoomLocation(idToSRL));
	stocktransaction.setRemark(rs.getString(index++));
	stocktransaction.setDocumentType(rs.getInt(index++));
	stocktransaction.setDocumentNumber(rs.getLong(index++));
	stocktransaction.setDocumentNumberPrefix(rs.getString(index++));
	stocktransaction.setStockValuationMethod(rs.getInt(index++));
	stocktransaction.setCalculationPrice(rs.getDouble(index++));
	long idUI = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setUniqueItemLink(null);
	 else stocktransaction.setUniqueItemLink(new UniqueItemLink(idUI));
	long idSZ = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setNewSizeDefinition(null);
	 else stocktransaction.setNewSizeDefinition(new SizeDefinition(idSZ));
	long idReturnedCustomer = rs.getLong(index++);
	 if (rs.wasNull()) stocktransaction.setReturnCustomerLink(null);
	 else stocktransaction.setReturnCustomerLink(new CustomerLink(idReturnedCustomer));
	// In this query the audit columns come last, whereas the list query places them right after
	// QUANTITY.
	stocktransaction.setSystemUserID(rs.getLong(index++));
	stocktransaction.setTimestamp(rs.getTimestamp(index++));
			} else 
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared binder for insert and update: both statements list the same 19 data columns in the
	 * same order, followed by SYSTEMUSER_ID and TIMESTAMP. For an insert the new ID is bound
	 * first, so data starts at parameter 2 and TIMESTAMP lands at 22. For an update, data starts
	 * at parameter 1, TIMESTAMP lands at 21 and the ID is bound at 22 for the WHERE clause.
	 * Returns the new ID on create and 0 on update.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, 
                          long sysUserID, boolean createOperation) throws Exception {

		long id = 0;
		int index = 1;
		StockTransaction stocktransaction = (StockTransaction)po;
		if (createOperation) {
			try {
				// The ID comes from getTableNextID for the STOCKTRANSACTION table. Any failure
				// there is replaced by an SQLException with the localized msgFail_to_get_nextID
				// text.
				id = getTableNextID(Transaction.getConnection(),
                                                    "STOCKTRANSACTION");
			} catch (Exception ex) {
				throw new SQLException(
				   getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The ID is written back to the object before any binding, so the caller holds it even
			// if executeUpdate later fails.
			stocktransaction.setID(id);
			stmt.setLong(1, stocktransaction.getID()); index++;
		}
	// Optional references are bound as NUMERIC NULL. The index is advanced after the if/else, so
	// both branches use the same position.
	if (stocktransaction.getStockReservationPerGrade() == null)
	 stmt.setNull(index, java.sql.Types.NUMERIC);
	else stmt.setLong(index, stocktransaction.getStockReservationPerGrade().getID());
	index++;
	stmt.setDate(index++, stocktransaction.getTransactionDate());
	if (stocktransaction.getReasoncode() == null)
	 stmt.setNull(index, java.sql.Types.NUMERIC);
	else stmt.setLong(index, stocktransaction.getReasoncode().getID());
	index++;
	if (stocktransaction.getTransactionType() == null)
	 stmt.setNull(index, java.sql.Types.NUMERIC);
	else stmt.setLong(index, stocktransaction.getTransactionType().getID());
	index++;
	stmt.setString(index++, (stocktransaction.isUniqueStock() ? "Y" : "N"));
	stmt.setLong(index++, stocktransaction.getQuantity());
	stmt.setString(index++, (stocktransaction.isDelayed() ? "Y" : "N"));
	stmt.setTimestamp(index++, stocktransaction.getTransactionTimestamp());
	if (stocktransaction.getFromStockRoomLocation() == null)
	 stmt.setNull(index, java.sql.Types.NUMERIC);
	else stmt.setLong(index, stocktransaction.getFromStockRoomLocation().getID());
	index++;
	if (stocktransaction.getToStockRoomLocation() == null)
	 stmt.setNull(index, java.sql.Types.NUMERIC);
	else stmt.setLong(index, stocktransaction.getToStockRoomLocation().getID());
	index++;
	stmt.setString(index++, stocktransaction.getRemark());
	stmt.setInt(index++, stocktransaction.getDocumentType());
	stmt.setLong(index++, stocktransaction.getDocumentNumber());
	stmt.setString(index++, stocktransaction.getDocumentNumberPrefix());
	stmt.setInt(index++, stocktransaction.getStockValuationMethod());
	stmt.setDouble(index++, stocktransaction.getCalculationPrice());
	// From here the increment sits inside each branch; either way, each reference consumes exactly
	// one parameter.
	if (stocktransaction.getUniqueItemLink() == null)
	 stmt.setNull(index++, java.sql.Types.NUMERIC);
	else stmt.setLong(index++, stocktransaction.getUniqueItemLink().getID());
	if (stocktransaction.getNewSizeDefinition() == null)
	 stmt.setNull(index++, java.sql.Types.NUMERIC);
	else stmt.setLong(index++, stocktransaction.getNewSizeDefinition().getID());
	if (stocktransaction.getReturnCustomerLink() == null)
	 stmt.setNull(index++, java.sql.Types.NUMERIC);
	else stmt.setLong(index++, stocktransaction.getReturnCustomerLink().getID());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is set to the current server time rather than the value held by the object, so
		// every create and store refreshes it.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) 
			stmt.setLong(index++, po.getID());
		// an update that touches no row means the record was not found
        int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Uses the insert layout of createOrStore; the returned value is the newly assigned ID.
	 */
	@Override
	public long create(PreparedStatement stmt, StockTransaction po, 
                 long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Uses the update layout of createOrStore; a missing row surfaces as the NO_DATA_FOUND
	 * SQLException.
	 */
	@Override
	public void store(PreparedStatement stmt, StockTransaction po, 
                 long sysUserID) throws Exception{
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Builds the list query behind getCollection. Columns 1 to 9 are base fields, followed by the
	 * reason code, the two description sub-selects, DELAYED and the remaining base columns. The
	 * session language ID is spliced into the text, so the string is rebuilt on each call and
	 * depends on the session at that moment.
	 */
	private String getSQLSelectAll() {
		StringBuilder sqlStatement = new StringBuilder("select A.STOCKTRANSACTION_ID, A.STOCKRESERVATIONPERGRADE_ID, A.TRANSACTIONDATE, A.REASONCODE_ID, A.TRANSACTIONTYPE_ID, A.UNIQUESTOCK, A.QUANTITY, A.SYSTEMUSER_ID, A.TIMESTAMP, C.CODE, ")
			.append(getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())))
		.append(",")
			.append(getCFsDescriptionSubSelect("A.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())))
		.append(" , A.DELAYED, ")
			.append(" A.TRANSACTIONTIMESTAMP, A.FROMSTOCKROOMLOCATION_ID, A.TOSTOCKROOMLOCATION_ID,") 
			.append(" REMARK, DOCUMENTTYPE, DOCUMENTNUMBER, DOCUMENTNUMBERPREFIX, STOCKVALUATIONMETHOD, CALCULATIONPRICE, UNIQUEITEM_LINK_ID ")
			.append(" , NEWSIZEDEFINITION_ID, RETURNEDCUSTOMER_LINK_ID ")
		.append(" from STOCKTRANSACTION A, STOCKRESERVATIONPERGRADE B, REASONCODE C ")
		.append(" where A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID");
				// Ties C to the transaction's own reason code so that C.CODE is that code; callers
				// append further conditions after this with AND.
				sqlStatement.append(" AND A.REASONCODE_ID = C.REASONCODE_ID ");
		return sqlStatement.toString();
	}

	/**
	 * Single-record layout read by loadInfo. Its order differs from the list query, with the audit
	 * columns last, and must stay aligned with loadInfo's index walk.
	 */
	private static String getSQLSelectOneRecord() {
		return "select STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, REASONCODE_ID, TRANSACTIONTYPE_ID, UNIQUESTOCK, QUANTITY, DELAYED, "+ 
		" TRANSACTIONTIMESTAMP, FROMSTOCKROOMLOCATION_ID, TOSTOCKROOMLOCATION_ID, "+ 
		" REMARK, DOCUMENTTYPE, DOCUMENTNUMBER, DOCUMENTNUMBERPREFIX, STOCKVALUATIONMETHOD, CALCULATIONPRICE, UNIQUEITEM_LINK_ID, "+ 
		" NEWSIZEDEFINITION_ID, RETURNEDCUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
	}

	/**
	 * getParams(22) must equal the 22 listed columns. Adding a column means changing this count,
	 * the update, the select and createOrStore together.
	 */
	private static String getSQLInsert() {
		return new StringBuilder("insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, REASONCODE_ID, TRANSACTIONTYPE_ID, UNIQUESTOCK, QUANTITY, DELAYED, ")
			.append( " TRANSACTIONTIMESTAMP, FROMSTOCKROOMLOCATION_ID, TOSTOCKROOMLOCATION_ID, ")
			.append( " REMARK, DOCUMENTTYPE, DOCUMENTNUMBER, DOCUMENTNUMBERPREFIX, STOCKVALUATIONMETHOD, CALCULATIONPRICE, UNIQUEITEM_LINK_ID, ")
			.append( " NEWSIZEDEFINITION_ID, RETURNEDCUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( ")
			.append( getParams(22) )
			.append( ")").toString();
	}

	/**
	 * Same data column order as the insert without the ID, which moves to the WHERE placeholder
	 * that createOrStore binds last.
	 */
	private static String getSQLUpdate() {
		return "update STOCKTRANSACTION set STOCKRESERVATIONPERGRADE_ID = ?, TRANSACTIONDATE = ?, REASONCODE_ID = ?, TRANSACTIONTYPE_ID = ?, UNIQUESTOCK = ?, QUANTITY = ?, DELAYED = ?, "+ 
		" TRANSACTIONTIMESTAMP = ?, FROMSTOCKROOMLOCATION_ID = ?, TOSTOCKROOMLOCATION_ID = ?, "+ 
		" REMARK = ?, DOCUMENTTYPE = ?, DOCUMENTNUMBER = ?, DOCUMENTNUMBERPREFIX = ?, STOCKVALUATIONMETHOD = ?, CALCULATIONPRICE = ?, UNIQUEITEM_LINK_ID = ?, "+ 
		" NEWSIZEDEFINITION_ID = ?, RETURNEDCUSTOMER_LINK_ID = ?, "+ 
		" SYSTEMUSER_ID = ?, TIMESTAMP = ? "+ 
		" where STOCKTRANSACTION_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from STOCKTRANSACTION where STOCKTRANSACTION_ID = ? ";
	}

	/**
	 * Reads the audit columns with FOR UPDATE, so the row stays locked until the enclosing
	 * database transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSACTION where STOCKTRANSACTION_ID = ? for update ";
	}

	/**
	 * Maps criteria property names to qualified columns for getSQLWhere. The A and B aliases match
	 * the list queries, and the ST and WOL aliases match the query in getReceptionHistory. Any
	 * unknown name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
			if(property.equals("stockDefinitionPerItem")) {
				return "B.STOCKDEFINITIONPERITEM_ID";
			}else if(property.equals("Grade Code")) {
				return "B.QUALITYGRADE_ID";
			}else if(property.equals("transactionDate")) {
				return "A.TRANSACTIONDATE";
			}else if(property.equals("transactionType")) {
				return "ST.TRANSACTIONTYPE_ID";
			}else if(property.equals("WORKORDERLINE_ID")) {
				return "WOL.WORKORDERLINE_ID";
			}else if(property.equals("DOCUMENTTYPE")) {
				return "ST.DOCUMENTTYPE";
			}
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * Returns the ledger account linked to the turnover group as a two-element list: the account
	 * ID as a string, then its export code. An empty list means the group has no linked account.
	 */
	private ArrayList getLedgerAccountForExport(long idTurnOverGroup) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLedgerAcc = null;
		ResultSet rsLedgerAcc = null;
		ArrayList result = new ArrayList(); 
		try {
			String sqlStrLedgerAccount = "select la.LEDGERACCOUNTS_ID, la.exportcode from ledgeraccounts la, " +
				" ledgeracctsperturnovergroup latg where latg.turnovergroup_id = ? and " +
				" latg.ledgeraccounts_id = la.ledgeraccounts_id order by la.accountnumber ";
			stmtLedgerAcc = con.prepareStatement(sqlStrLedgerAccount);
			stmtLedgerAcc.setLong(1, idTurnOverGroup);
			rsLedgerAcc = stmtLedgerAcc.executeQuery();
			// Only the first row is used; since rows are ordered by account number, the lowest
			// account number wins when several accounts are linked.
			if (rsLedgerAcc.next()) {
				result.add(String.valueOf(rsLedgerAcc.getLong(1)));
				result.add(rsLedgerAcc.getString(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			try {
				if (rsLedgerAcc != null) rsLedgerAcc.close();
				if (stmtLedgerAcc != null) stmtLedgerAcc.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		} 
		return result;
	}
	
	/**
	 * Sends an export error to the log file and to the progress listener, either of which may be
	 * null. Failures while reporting are swallowed so that they cannot stop the export.
	 */
	private void writeinLog(String msgErr, ScheduledProcessLogFile logFailed, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException{
		try {
			if (logFailed != null) logFailed.addMessageLine(msgErr);
			if (proxyPL != null) proxyPL.setErrorMessage(msgErr);
		} catch (Exception e) {}
	}
	
	/**
	 * Returns the cost price of a product and size as of startDate, taken from the plant's active
	 * cost price lists of price type 1. Rows come newest first and only the first is read; 0 is
	 * returned when nothing matches.
	 */
	private double getPriceForExport(Plant p, long idProd, long idSize, 
										Date startDate,ScheduledProcessLogFile logFailed, 
										ABSResourceBundle res, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtPrice = null;
		ResultSet rsPrice = null;
		// latest cost price of the product and size that started before the given date
		double price = 0;
		try {
		
		  String sqlStrPrice =
	         " select cpld.price " +
	         " from costpricelistperplant cplp, costpricelist cpl, costpricelistdetail cpld " +
	         "  where cplp.startdate <= ? and cplp.enddate > ? and cplp.plant_id = ? " +
	         "and cplp.costpricelist_id = cpl.costpricelist_id and " +
	         " cpl.active = 'Y' and cpl.pricetype = 1 and cpld.costpricelist_id = cpl.costpricelist_id " +
	         "  and cpld.product_id = ? " +
             "and cpld.sizedefinition_id = ? " +
             " and cpld.startdate < ? " +
             " order by cpld.startdate desc ";
	      	stmtPrice = con.prepareStatement(sqlStrPrice);
	     	// Parameters 1, 2 and 6 all take startDate. The list must be valid on that date (start
	     	// <= date < end), and the detail must start strictly before it, so a price starting on
	     	// startDate itself is not picked.
	     	stmtPrice.setDate(1, startDate);
	     	stmtPrice.setDate(2, startDate);
	     	stmtPrice.setLong(3, p.getID());
	     	stmtPrice.setLong(4, idProd);
	     	stmtPrice.setLong(5, idSize);
	     	stmtPrice.setDate(6, startDate);
	     	rsPrice = stmtPrice.executeQuery();
	     		
			if (rsPrice.next()) price = rsPrice.getDouble(1);  	  		
		}catch (Exception e) {
			// Database errors are written to the export log with the driver's message before the
			// general handler runs.
			writeinLog(getResourceBundle().getString("msgErrDBPrice") + " " + e.getMessage(), logFailed, proxyPL);	
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rsPrice != null) rsPrice.close();
				if (stmtPrice != null) stmtPrice.close();
			} catch (Exception e) {
				writeinLog(getResourceBundle().getString("msgErrDBPrice") + " " + e.getMessage(), logFailed, proxyPL);	
				ExceptionHandlerServer.handle(e);
			}
		} 
		return price;
	}
	

    /**
     * Returns the business units of the plant that manage at least one stockroom, each listed once
     * because of the GROUP BY. After a handled exception it returns null.
     */
    @Override
    public ArrayList getBusinessUnitsForExport(Plant p) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
        	String sql = "select bu.businessunit_id, bu.code \n" +
        				"from businessunit bu, stockroom sr\n" +
        				"where sr.managedbybu_id = bu.businessunit_id\n" +
        				"and bu.plant_id = ? \n" +
        				"group by bu.businessunit_id , bu.code";
          stmt = con.prepareStatement(sql);
          stmt.setLong(1, p.getID());
          rs = stmt.executeQuery();
        while (rs.next()) {
          bu = new BusinessUnit(rs.getLong(1));
          bu.setCode(rs.getString(2));
          result.add(bu);
        }
        return result;
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        return null;
      } finally {
        DbUtils.close(rs, stmt);
      }
    }
    
    /**
     * Lists stock transactions tied to work order lines as flat DTOs carrying the codes of the
     * stockroom location involved, newest transaction timestamp first. The work order tables are
     * inner-joined, so transactions without a work order line never appear.
     */
    @Override
	public ArrayList<DTOStockTransaction> getReceptionHistory(SelectionCriteria sc) throws ServerArchipelException {
    	
    	ArrayList<DTOStockTransaction> result = new ArrayList<DTOStockTransaction>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {

        	String sql = "select ST.TRANSACTIONDATE,\r\n" + 
        			"       ST.DOCUMENTNUMBER,\r\n" + 
        			"       SL.ROWCODE,\r\n" + 
        			"       SL.LOCATIONCODE,\r\n" + 
        			"       WOST.QUANTITY,\r\n" + 
        			"       SL.AREACODE,\r\n" + 
        			"       ST.TRANSACTIONTIMESTAMP,\r\n" + 
        			"       ST.TIMESTAMP,\r\n" + 
        			"       ST.SYSTEMUSER_ID,\r\n" + 
        			"\t\t\t\tSL.STOCKROOMLOCATION_ID,\r\n" + 
        			"\t\t\t\tST.STOCKRESERVATIONPERGRADE_ID,\r\n" + 
        			"\t\t\t\tST.CALCULATIONPRICE\r\n" + 
        			"  from STOCKTRANSACTION          ST,\r\n" + 
        			"       STOCKROOMLOCATION         SL,\r\n" + 
        			"       WORKORDERSTOCKTRANSACTION WOST,\r\n" + 
        			"       WORKORDERLINE             WOL\r\n" + 
        			" where WOST.STOCKTRANSACTION_ID = ST.STOCKTRANSACTION_ID\r\n" + 
        			"   and WOST.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n";
        	
        	StringBuilder sqlB = new StringBuilder(sql);
        	// considerQty is consumed here instead of being rendered by getSQLWhere. When it is
        	// present, the joined location is the source location for negative quantities and the
        	// target location otherwise; without it, only the target location is used. The
        	// condition is removed from the caller's SelectionCriteria, so that object no longer
        	// holds it after this call.
        	SelectionCriteria.ConditionObject cond = sc.getConditionForField("considerQty");
        	if( cond != null ) {
				sqlB.append("  and SL.STOCKROOMLOCATION_ID = (case\r\n" + 
						"         when ST.QUANTITY < 0 then\r\n" + 
						"          ST.FROMSTOCKROOMLOCATION_ID\r\n" + 
						"         else\r\n" + 
						"          ST.TOSTOCKROOMLOCATION_ID\r\n" + 
						"       end)");

				sc.removeCondition(cond);
			}else {
				sqlB.append( "   and SL.STOCKROOMLOCATION_ID = ST.TOSTOCKROOMLOCATION_ID\r\n");
			}

        	// getSQLWhere runs after the removal, so its text and the values bound by
        	// doBindVariables cover only the remaining conditions.
        	String whereClause = getSQLWhere(sc);
        	if(whereClause != null)
        		sqlB.append(" and " + whereClause);
        	
        	sqlB.append(" order by ST.TRANSACTIONTIMESTAMP desc ");
        	

        	stmt = con.prepareStatement(sqlB.toString());
        	if( whereClause != null && sc != null) {
    			doBindVariables( stmt, sc );
    		}
    		rs = stmt.executeQuery();
    		
        	while (rs.next()) {
        		DTOStockTransaction st = new DTOStockTransaction();
				// Columns are read in select order, 1 to 12; a NULL numeric column arrives in the
				// DTO as 0.
				int i = 1;
        		st.setTransactionDate(rs.getDate(i++));
        		st.setDocumentNumber(rs.getLong(i++));
        		st.setRowCode(rs.getString(i++));
        		st.setLocationCode(rs.getString(i++));
        		st.setQuantity(rs.getLong(i++));
        		st.setAreaCode(rs.getString(i++));
        		st.setTransactionTimestamp(rs.getTimestamp(i++));
        		st.setTimestamp(rs.getTimestamp(i++));
        		st.setSystemUserID(rs.getLong(i++));
        		st.setStockRoomLocationID(rs.getLong(i++));
        		st.setStockReservationPerGradeID(rs.getLong(i++));
        		st.setCalculationPrice(rs.getDouble(i++));
        		
				result.add(st);
        	}
        	

	        return result;
	      } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	        return null;
	      } finally {
	        DbUtils.close(rs, stmt);
	      }
    	
    }
    
    /**
     * Writes one line and returns the counter plus one. The count rises even when the write fails,
     * because failures are only logged.
     */
    private long exportLine(long expLines, BufferedWriter buf, String line) {
    	try {
			buf.write(line);
			buf.newLine();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
    	expLines++;
    	return expLines;
    }
    
    /**
     * String.valueOf on an int never yields null or an empty string, so this returns the decimal
     * digits of year.
     */
    private String formatStrYear(int year) {
    	String yearStr = String.valueOf(year);
    	if (yearStr != null && yearStr.length() != 0) return yearStr;
    	return "";
    }
    
    /**
     * Writes one balanced block for one purchase order on one transaction date. ledgerAcc is a
     * flat list with four entries per account: ID string, export code, cost amount (quantity times
     * cost price) and price difference (quantity times purchase price minus cost price). The block
     * is a 0 line with 9999 and 0.00, one numbered line per account with its cost amount, a line
     * on expExactPriceDif with the summed differences, and a closing line on expExactPO with the
     * negated total. Returns the lines written, or 0 for an empty list.
     */
    private long exportLines(ArrayList ledgerAcc, int yearNr, Date stPrevDate, long pohPrevNr, int period, String supplierStr, 
    						long supplierNr, BufferedWriter buf, long 	expExactPriceDif, long expExactPO) {
    	if (ledgerAcc == null || ledgerAcc.size() == 0) return 0;
    	Iterator it = ledgerAcc.iterator();
    	long seq = 0;
  		long expLines = 0;
  		// Header shared by every line of the block: the literal M and 106 fields, period, year,
  		// purchase order number, supplier name and the dd-MM-yyyy date. Each line puts its
  		// sequence number in front of it.
  		String lineHeader = ";" + "M" + ";" + "106" + ";" + String.valueOf(period) + ";" + 
							formatStrYear(yearNr) + ";" + String.valueOf(pohPrevNr) + ";"  + supplierStr + ";" + esdf.format(stPrevDate) 
							+ ";";
		expLines = exportLine(expLines, buf, "0" + lineHeader +
  				"9999" + ";" + ";" + ABSUtil.LeftPad(String.valueOf(supplierNr), 6, '0') + 
  				";" + ";" + "0.00");
  		double sumAcc = 0.0;
  		double sumLines = 0.0;
  		double costLine = 0.0;
  		String sumDifStr = "0.00";
  		// Each pass consumes exactly four entries. The first next() skips the account ID, which is
  		// needed only for lookups while the amounts are summed.
  		while (it.hasNext()) {
  			it.next();
  			String lAccStr = (String)it.next();
  			costLine = ((Double)it.next()).doubleValue();
  			sumAcc = sumAcc + ((Double)it.next()).doubleValue();
  			sumLines = sumLines + costLine;
  			seq++;
  			sumDifStr = "0.00";
  			// A zero amount is written as the fixed text 0.00 rather than through getDouble.
  			if (costLine != 0) 
  				sumDifStr = ABSUtil.getDouble(costLine, '.', 2); 
  			   			
  			expLines = exportLine(expLines, buf, String.valueOf(String.valueOf(seq)) + lineHeader +
  				lAccStr + ";" + ";" + ABSUtil.LeftPad(String.valueOf(supplierNr), 6, '0') + 
  				";" + ";" + sumDifStr);
  		}
  		
  		seq++;
  		expLines = exportLine(expLines, buf, String.valueOf(String.valueOf(seq)) + lineHeader +
  			String.valueOf(expExactPriceDif) + ";" + ";" + ABSUtil.LeftPad(String.valueOf(supplierNr), 6, '0') + 
  			";" + ";" + ABSUtil.getDouble(sumAcc, '.', 2));
  		
  		seq++;
  		sumLines = sumLines + sumAcc;
  		double sumDif = -1 * sumLines;
  		sumDifStr = "0.00";
		if (sumLines != 0) 
			sumDifStr = ABSUtil.getDouble(sumDif, '.', 2); 
  		
  		expLines = exportLine(expLines, buf, String.valueOf(String.valueOf(seq)) + lineHeader +
 			String.valueOf(expExactPO) + ";" + ";" + ABSUtil.LeftPad(String.valueOf(supplierNr), 6, '0') + 
 			";" + ";" + sumDifStr);
  		return expLines;
    }
    
	/**
	 * Exports rows of transaction type 12, which updateStockTransaction names receive in stock
	 * from PO, for stock not owned by customers, within the date range and for stockrooms managed
	 * by buID. Rows come summed per date, order number, product and size, sorted by date and order
	 * number. A block is written through exportLines whenever the date or order number changes,
	 * and once more after the last row. Returns the total lines written.
	 */
	@Override
    public long exportPOTransaction(Plant p, Date startDate, Date endDate, ABSResourceBundle res, BufferedWriter buf,
	                           ScheduledProcessLogFile logFailed, String pathFile, boolean manual, 
	                            ProxyCallbackProgressListener proxyPL, long expExactPriceDif, long expExactPO, long buID) throws ServerArchipelException {
   Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String msgError="";
      long expLines = 0;
      
      // this method takes into account only the order transactions assigned to a non customerowned stocktransaction
     
      try {
      	String sqlStatement =
      	" select st.transactiondate, poh.purchaseordernumber,  \n" + 
      	"\tp.lossturnovergroup_id, pg.lossturnovergroup_id, \n" + 
		"\tp.product_id, p.code, sd.sizedefinition_id, sd.code , " + 
		" s.suppliernumber , s.name , sum( post.quantity), sum(pol.purchaseprice) " +
		" from stocktransaction st, stockdefinitionperitem sdi, purchaseorderheader poh, " + 
		" stockreservationpergrade srg, purchaseorderstocktransaction post, supplier s,  " +  
		" purchaseorderline pol, product_link pl, product p, productgroup pg, sizedefinition sd, " + 
				"sizedefinition_link sdl, stockroom sr \n" + 
				" where st.transactiondate >= ? and  st.transactiondate <= ? "+
				" and st.transactiontype_id = 12 " + 
				" and st.stockreservationpergrade_id = srg.stockreservationpergrade_id and " + 
				" srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and sdi.customerowned <> 'Y' "+
				" and post.stocktransaction_id = st.stocktransaction_id and " +  
      			" post.purchaseorderline_id = pol.purchaseorderline_id and " + 
      			" pol.purchaseorderheader_id = poh.purchaseorderheader_id and " + 
      			" poh.supplier_id = s.supplier_id and pl.product_link_id = pol.product_link_id and " + 
      			" pl.product_id = p.product_id and sdi.product_id = p.product_id and sd.sizedefinition_id = sdi.sizedefinition_id " + 
      			" and  pol.sizedefinition_link_id = sdl.sizedefinition_link_id and sdl.sizedefinition_id = sdi.sizedefinition_id " + 
      			" and pg.productgroup_id = p.productgroup_id " + 
      			" and sr.stockroom_id = sdi.stockroom_id\n" + 
				  	"\tand sr.managedbybu_id = ? \n" + 
      			" group by st.transactiondate, poh.purchaseordernumber, "+  
				"   p.lossturnovergroup_id , pg.lossturnovergroup_id, "+  
				"   p.product_id,p.code, sd.sizedefinition_id, sd.code , " + 
				" s.suppliernumber , s.name " +
				"  order by st.transactiondate, poh.purchaseordernumber ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setDate(1, startDate);
        stmt.setDate(2, endDate);
    	stmt.setLong(3, buID);
    			  
        rs = stmt.executeQuery();
        // This message is set only after the query has run, so a failure before this point is
        // logged with an empty message.
        msgError = getResourceBundle().getString("msgFailToWriteInExpToAxapta") + " " + pathFile;
        if (proxyPL != null) {
        	// The progress total is the driver's fetch size, which is a hint and not the row
        	// count.
        	proxyPL.setNoOfSubunitsBar(rs.getFetchSize()); 
        }
        // Block state: pohPrevNr -1 means no block has started yet, and exportLines marks that a
        // block was just written, so the next row must reload the header fields.
        Date stPrevDate = null;
    	long pohPrevNr = -1;
    	String supplierStr = "";
    	
    	int period = 0;
    	int weekNr = 0;
    	int yearNr = 0;
    	long qty = 0;
    	double pricePOL = 0.0;
    	boolean exportLines = false; 
    	String ledgerAccStr = "";
    	String ledgerAccID = "";
    	ArrayList ledgerAcc = new ArrayList();
    	long supplierNr = 0;
    	while (rs.next()) { 
    					
    		qty = rs.getLong(11);
    		pricePOL = rs.getDouble(12);
    		ledgerAccStr="";
    		ledgerAccID = "";
    		// Rows without an exportable ledger account (no turnover group on either the product
    		// or the product group, or an empty export code) are skipped before any block
    		// handling, so they never close a block.
    		ArrayList ledgerAccArray = getAccountExp(rs.getDate(1), rs.getString(6), rs.getString(8),
    					rs, 3, res, logFailed, proxyPL);
    		if (ledgerAccArray == null || ledgerAccArray.size() == 0) 
    			continue; 
    		else {
    			ledgerAccStr = (String)ledgerAccArray.get(1);
    			ledgerAccID = (String)ledgerAccArray.get(0);
    		}
    		
    		// The cost price is taken for the row's product (column 5) and size (column 7) on the
    		// transaction date.
    		double costPrice = getPriceForExport(p, rs.getLong(5), rs.getLong(7), rs.getDate(1), 
    											logFailed, res, proxyPL);
    		
    		
    		if ((ABSUtil.compareSQLDates(stPrevDate, rs.getDate(1)) != 0) || 
    			(pohPrevNr != rs.getLong(2))) {
    			// On the first row pohPrevNr is still -1, so nothing is written; after that, a
    			// change in date or order number writes the previous block.
    			if (pohPrevNr != -1) {
    				expLines = expLines + exportLines(ledgerAcc, yearNr, stPrevDate, pohPrevNr,
    							period, supplierStr, supplierNr, buf, expExactPriceDif, expExactPO);
    				exportLines = true;
    				ledgerAcc.clear();
    				ledgerAcc = new ArrayList();
    			}
    		}
    		// Header fields come from the first row of each block: order number, date, supplier
    		// name (No_Supplier when empty), supplier number, period and year.
    		if (exportLines || (pohPrevNr == -1)) {
    			pohPrevNr = rs.getLong(2);
    			stPrevDate = rs.getDate(1);
    			supplierStr = rs.getString(10);
    			if (supplierStr == null || supplierStr.equals("")) supplierStr = No_Supplier; 
    			supplierNr = rs.getLong(9);
    			// Periods group weeks by four, with week 53 as period 13. Week 1 gives 0/4+1 = 1,
    			// week 9 gives 8/4+1 = 3, and week 52 gives 51/4+1 = 13.
    			weekNr = ABSUtil.getWeekNumber(rs.getDate(1));
    			if (weekNr == 53) 
    				period = 13;
    			else 
    				period = (weekNr -1)/4 + 1;
    			yearNr = ABSUtil.getYearNumber(rs.getDate(1));
    			exportLines = false;
    		}
    		// The flat list is searched for the account ID. A new account adds four entries; for
    		// an existing one, the amounts at idx+2 and idx+3 are replaced by running sums.
    		// Example: 3 pieces at cost 2.00 with a summed purchase price of 2.50 add 6.00 and
    		// 1.50.
    		int idx = ledgerAcc.indexOf(ledgerAccID);
    		if ( idx == -1) {
    			ledgerAcc.add(ledgerAccID);
    			ledgerAcc.add(ledgerAccStr);
    			ledgerAcc.add(qty*costPrice);
    			ledgerAcc.add(qty*(pricePOL - costPrice));
    		} else {
    			double qty_CostPrice = qty*costPrice + ((Double)ledgerAcc.get(idx + 2)).doubleValue();
    			double qty_PricePOL = qty*(pricePOL - costPrice) + ((Double)ledgerAcc.get(idx + 3)).doubleValue();
    			// Both removals use idx + 2 because the first removal shifts the difference entry
    			// into that slot; the two adds then restore the four-entry layout.
    			ledgerAcc.remove(idx + 2);
    			ledgerAcc.remove(idx + 2);
    			ledgerAcc.add(idx + 2, qty_CostPrice);
    			ledgerAcc.add(idx + 3, qty_PricePOL);
    		}
    		
    		// Only rows that reached the summing step advance the progress bar.
    		if (proxyPL != null) proxyPL.incrementBar();
    	}
    	
    	// Writes the last block; exportLines returns 0 and writes nothing when no row was summed.
    	expLines = expLines + exportLines(ledgerAcc, yearNr, stPrevDate, pohPrevNr, period, supplierStr, supplierNr, buf, 
											expExactPriceDif, expExactPO);
    	return expLines;
      } catch (Exception e) {
      	writeinLog(msgError, logFailed, proxyPL);	
      	ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt); 
      } 
      return expLines;
	}
	
	/**
	 * Types 15, 16 and 53 share the return-to-stock account; 22, 23, 32 and 33 share the issue
	 * account; 40 and 41 share the rag account; 44 and 84 share the stock correction account. Any
	 * other type yields 0.
	 */
	private long getCounterLedgerAccount(int transactionID, long expExactStockCorrection, long expExactReceive,
								long expExactSales, long expExactIssue, long expExactReturnToStock, 
								long expExactMoveStock, long expExactRagFromStock) throws ServerArchipelException {
		// maps the transaction type to its counter ledger account; 0 means the type is not exported
		long result = 0;
		switch (transactionID) {
		case 10:
			result = expExactReceive;
			break;
		case 15:
			result = expExactReturnToStock;
			break;
		case 16:
			result = expExactReturnToStock;
			break;
		case 22:
			result = expExactIssue;
			break;
		case 23:
			result = expExactIssue;
			break;
		case 32:
			result = expExactIssue;
			break;
		case 33:
			result = expExactIssue;
			break;
		case 40:
		case 41:
			result = expExactRagFromStock;
			break;
		case 44:
			result = expExactStockCorrection;
			break;
		case 50:
			result = expExactSales;
			break;
		case 53:
			result = expExactReturnToStock;
			break;
		case 84:
			result = expExactStockCorrection;
			break;
		case 93:
			result = expExactMoveStock;
			break;
		}
		
		return result;
		
	}
	
	private boolean isNegQty(long transactionTypeID){
		if (logger.isDebugEnabled()) logger.debug("transactionTypeID=" + transactionTypeID);
		return false;
			
	}
	
	/**
	 * Finds the ledger account for a result row from two adjacent turnover group columns: the
	 * product's group at idx, and the product group's at idx+1 when the first is NULL. Returns the
	 * list from getLedgerAccountForExport, or an empty list when the group has no linked account.
	 * Returns null, after logging a message naming product, size and date, when both columns are
	 * NULL or the export code is empty, and also returns null on any exception.
	 */
	private ArrayList getAccountExp(Date date, String prodCode, String sizeCode, ResultSet rs, int idx,
							ABSResourceBundle res, ScheduledProcessLogFile logFailed, ProxyCallbackProgressListener proxyPL){
		String msgErrLedgerAcc = getResourceBundle().getString("msgErrLedgerAcc")
		+ prodCode + "/ " + sizeCode + "/ " + date + ". " + getResourceBundle().getString("msgExportLedgerAcc");
		try {
			long id = rs.getLong(idx);
			ArrayList ledgerAcc = new ArrayList();
			// wasNull refers to the getLong just before it, so each check must directly follow its
			// read.
			if( !rs.wasNull()){
				ledgerAcc = getLedgerAccountForExport(id);
			} else {
				id = rs.getLong(idx+1);
				if (rs.wasNull()) {
					writeinLog(msgErrLedgerAcc, logFailed, proxyPL);
					return null;
				} else {
					ledgerAcc = getLedgerAccountForExport(id);
				}
			}
			if (ledgerAcc != null && ledgerAcc.size() > 0 && ((String)ledgerAcc.get(1)).equals("")) {
				writeinLog(msgErrLedgerAcc, logFailed, proxyPL);
				return null;
			} 
			return ledgerAcc;
		} catch (Exception e) {
			return null;
		}
	}

	
	/**
	 * Writes one balanced block for one date and transaction type from a map of export code to
	 * summed amount. The header uses the ddMMyy date in place of an order number plus No_Supplier,
	 * and every line carries 099999 in the supplier field. After the 0 line, each code gets a
	 * numbered line with its amount, and the last line books the negated total on
	 * counterLedgerAcc. An empty map writes nothing and returns 0.
	 */
	private long exportLines_OtherTrans(Date prevDate, HashMap arrayLedgerAcc, BufferedWriter buf, long counterLedgerAcc) {
		ArrayList resultArray = new ArrayList((arrayLedgerAcc.keySet()));
		if (resultArray == null || resultArray.size() == 0) return 0; 
		long expLines = 0;
		int weekNr = ABSUtil.getWeekNumber(prevDate);
		int period = 0;
		if (weekNr == 53) 
			period = 13;
		else 
			period = (weekNr -1)/4 + 1;
		int yearNr = ABSUtil.getYearNumber(prevDate);
		
		// Lines follow the HashMap's iteration order, which is not sorted by export code.
		Iterator it = resultArray.iterator();
		long seq = 0;
		String lineHeader = ";" + "M" + ";" + "106" + ";" + String.valueOf(period) + ";" + 
							formatStrYear(yearNr) + ";" + edf.format(prevDate) + ";" + No_Supplier + ";" + esdf.format(prevDate) 
							+ ";";
		expLines = exportLine(expLines, buf, "0" + lineHeader +
  				"9999" + ";" + ";" + "099999" + ";" + ";" + "0.00");
		double sumAcc = 0;
		String amountStr = "0.00";
		while (it.hasNext()) {
			String lAccExpCode = (String)it.next();
			double costLine = ((Double)arrayLedgerAcc.get(lAccExpCode)).doubleValue();
			sumAcc = sumAcc + costLine;
			seq++;
			String line = "";
			amountStr = "0.00";
			if (costLine != 0.0) {
				amountStr = ABSUtil.getDouble(costLine, '.', 2); 
			}			
			line = String.valueOf(String.valueOf(seq)) + lineHeader +
				lAccExpCode + ";" + ";" + "099999" + ";" + ";" + amountStr;
			expLines = exportLine(expLines, buf, line);
		}			
		seq++;
		sumAcc = -1 * sumAcc;
		amountStr = "0.00";
		if (sumAcc != 0) 
			amountStr = ABSUtil.getDouble(sumAcc, '.', 2); 
		
		String line = String.valueOf(String.valueOf(seq)) + lineHeader +
					String.valueOf(counterLedgerAcc) + ";" + ";" + "099999" + ";" + ";" + amountStr;
		expLines = exportLine(expLines, buf, line);
		return expLines;
		
		
	}
	
	
	/**
	 * Exports stock movements of every type for non-customer-owned stock in the date range and
	 * business unit, summed per date, type, product and size. Rows are ordered by date and type.
	 * Each date-and-type block sums cost amounts per export code and is written by
	 * exportLines_OtherTrans when the date or type changes, and once more at the end. Types for
	 * which getCounterLedgerAccount returns 0 contribute nothing.
	 */
	@Override
	public long exportOtherTransaction(Plant p, Date startDate, Date endDate, ABSResourceBundle res, BufferedWriter buf,
	                           ScheduledProcessLogFile logFailed, String pathFile, boolean manual, 
	                            ProxyCallbackProgressListener proxyPL, long expExactStockCorrection, long expExactReceive,
	                            long expExactSales, long expExactIssue, long expExactReturnToStock, 
	                            long expExactMoveStock, long expExactRagFromStock, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long expLines = 0;
		String msgError="";
		try {
			String sqlStatement = "select st.transactiondate, st.transactiontype_id, " + 
			"  p.lossturnovergroup_id, pg.lossturnovergroup_id, " + 
			"  p.product_id, sd.sizedefinition_id, p.code, sd.code, sum(st.quantity) " +  
			"  from stocktransaction st, stockreservationpergrade srg, stockdefinitionperitem sdi, "  + 
			" product p, sizedefinition sd , productgroup pg , stockroom sr \n" + 
			" where st.transactiondate >= ? and st.transactiondate <= ? " +
			" and st.stockreservationpergrade_id = srg.stockreservationpergrade_id and " + 
			" srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and sdi.customerowned <> 'Y' and " + 
			" sdi.product_id = p.product_id and sd.sizedefinition_id = sdi.sizedefinition_id and " + 
			" p.productgroup_id = pg.productgroup_id" + 
			"   and sr.stockroom_id = sdi.stockroom_id\n" + 
				"\t and sr.managedbybu_id = ? \n" + 
			" group by st.transactiondate, st.transactiontype_id, p.lossturnovergroup_id, pg.lossturnovergroup_id, " + 
			"p.product_id, sd.sizedefinition_id , p.code, sd.code " + 
			" order by st.transactiondate, st.transactiontype_id, p.product_id, sd.sizedefinition_id ";
			    stmt = con.prepareStatement(sqlStatement);
		        stmt.setDate(1, startDate);
		        stmt.setDate(2, endDate);
		        stmt.setLong(3, buID);

		        rs = stmt.executeQuery();
			  	msgError = getResourceBundle().getString("msgFailToWriteInExpToAxapta") + " " + pathFile;
			  	if (proxyPL != null) {
			  		proxyPL.setNoOfSubunitsBar(rs.getFetchSize()); 
			  	}
			  	long counterLedgerAcc = 0;
			  	HashMap arrayLedgerAcc = new HashMap();
		  		int prevTransactionID = -1;
		  		Date prevDate = null;
		  		boolean expDone = false;
		  		ArrayList ledgerAcc = new ArrayList();
			  	while (rs.next()) {
			  		// The block is written before counterLedgerAcc is recomputed, so it is booked
			  		// on the counter account of the type it was collected for. A dropped row can
			  		// also trigger this; a repeat call with an empty map writes nothing.
			  		if (prevTransactionID != -1  && 
		      			((ABSUtil.compareSQLDates(prevDate, rs.getDate(1)) != 0) || prevTransactionID != rs.getLong(2))) {
			  			expLines = expLines + exportLines_OtherTrans(prevDate, arrayLedgerAcc, buf, counterLedgerAcc);
			  			arrayLedgerAcc.clear();
			  			expDone = true;
		  			}
		  			
		  			// check CounterLedgerAccount For Export
		  			counterLedgerAcc = getCounterLedgerAccount(rs.getInt(2), expExactStockCorrection, 
			  					expExactReceive, expExactSales, expExactIssue, expExactReturnToStock, 
			  					expExactMoveStock, expExactRagFromStock);
		  			
		  			// Rows of types without a counter account are dropped before they can start a
		  			// block.
		  			if (counterLedgerAcc == 0) continue;
		  			// A new block takes its date and type from its first counted row; expDone
		  			// marks that the previous block has already been written.
		  			if (prevTransactionID == -1 || expDone) {
			  				prevTransactionID = rs.getInt(2);
			  				prevDate = rs.getDate(1);
			  				expDone = false;
			  		}
		  			ledgerAcc = getAccountExp(rs.getDate(1), rs.getString(7), rs.getString(8), 
			  							rs, 3, res, logFailed, proxyPL);
		  			if (ledgerAcc == null || ledgerAcc.size() == 0) continue; 
		  			String expAccCode = "";
		  			expAccCode = (String)ledgerAcc.get(1);
		  			
		  			// Here the product is column 5 and the size column 6. The row amount is the
		  			// summed quantity times the cost price; for example, 12 pieces at 3.50 add
		  			// 42.00 to the export code.
		  			double costPrice = getPriceForExport(p, rs.getLong(5), rs.getLong(6), rs.getDate(1), 
					   									logFailed, res, proxyPL);
			  					
				  	double qty = rs.getDouble(9);
				  	if (isNegQty(rs.getLong(2))) 
				  		qty = qty * -1;
					  	
		  			if (arrayLedgerAcc.containsKey(expAccCode)) {
			  			double oldAmount = ((Double)arrayLedgerAcc.get(expAccCode)).doubleValue() + qty*costPrice;
			  			arrayLedgerAcc.put(expAccCode, oldAmount);
			  		} else {
			  			arrayLedgerAcc.put(expAccCode, qty*costPrice);
			  		}
		  			// Only rows that reached the summing step advance the progress bar.
		  			if (proxyPL != null) proxyPL.incrementBar();	
			  	} 
			  	
			  	// prevDate stays null when no row was counted, and then no final block is written.
			  	if (prevDate != null) 
			  		expLines = expLines + exportLines_OtherTrans(prevDate, arrayLedgerAcc, buf, counterLedgerAcc);
			  	
			  	return expLines;
			  	
			} catch (Exception e){
			  	writeinLog(msgError, logFailed, proxyPL);	
			  	ExceptionHandlerServer.handle(e);
			} finally {
			  	DbUtils.close(rs, stmt);
		}
		return expLines;
	}
	

	/**
	 * Returns the non-unique stock quantity of a product in stockrooms managed by the business
	 * unit, excluding customer-owned stock. With the STORENONUNIQUEPERLOCATION setting on, the
	 * amount comes from the STOCKQUANTITY rows; otherwise it comes from the reservation itself. A
	 * failed setting lookup counts as off.
	 */
	private double getQtyNonUnique(long pID, long sID, ScheduledProcessLogFile logFailed, String sizeCode, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
	    ResultSet rs = null;
	    String msgError = "";
	    double result = 0.0;

	    boolean settingStoreNonUniquePerLocation = false;
	    try {
	    	settingStoreNonUniquePerLocation = AppServer.getBooleanSettingValue("STORENONUNIQUEPERLOCATION");
	    } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "STORENONUNIQUEPERLOCATION not found");
        }
	    
	    // The stockquantity rows are joined only when they hold the count; otherwise the
	    // reservation's quantity would be counted once per location row.
	    String sqJoin = settingStoreNonUniquePerLocation
	    		? " left outer join stockquantity sq on sq.stockreservationpergrade_id = srg.stockreservationpergrade_id, " : ", ";
	    try {
	    	// size '*' sums the stock of every size that is not listed separately
	    	if (sizeCode.equals("*")) {
	    		// For size '*', rows whose size code appears in getSizeList are left out. Example:
	    		// with S and M listed, rows for L and for '*' are counted, and rows for S and M
	    		// are not.
	    		ArrayList list = getSizeList(pID);
	    		String sqlStatement = " select sd.code, " + (settingStoreNonUniquePerLocation ? "sq.qtynonunique " : "srg.qtynonunique  ") +
                                  " from stockreservationpergrade srg " + sqJoin +
                                  " stockdefinitionperitem sdi , sizedefinition sd , stockroom sr" +
			              		  " where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and " +
			              		  " sdi.product_id = ?  " +
			              		  " and sdi.customerowned <> 'Y' and sd.sizedefinition_id = sdi.sizedefinition_id" +
			              		  " and sdi.stockroom_id = sr.stockroom_id " +
			              		  " and sr.managedbybu_id = ? ";
	    		
	    		stmt = con.prepareStatement(sqlStatement);
	    		stmt.setLong(1, pID);
	    		stmt.setLong(2, buID);
	    		rs = stmt.executeQuery();
	    		while (rs.next()) {
	    			// getLong drops any fractional part of the quantity before it is added.
	    			if (!isContainedInArrayStr(list, rs.getString(1))) result = result + rs.getLong(2);
	    		}  
	    		return result;
	    	} else {
	    		// Only the setting-dependent column is summed, with a missing stockquantity
	    		// amount counted as 0.
	    		String sqlStatement = " select " + (settingStoreNonUniquePerLocation ? "sum(nvl(sq.qtynonunique,0)) " : "sum(srg.qtynonunique) ") 
                        + " from stockreservationpergrade srg " + sqJoin +
			              		  " stockdefinitionperitem sdi, stockroom sr " +
			              		  " where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and " +
			              		  " sdi.product_id = ? and sdi.sizedefinition_id = ? " +
			              		  " and sdi.customerowned <> 'Y' " + 
			              		  " and sdi.stockroom_id = sr.stockroom_id" +
			              		  " and sr.managedbybu_id = ?";
	    		
	    		stmt = con.prepareStatement(sqlStatement);
	    		stmt.setLong(1, pID);
	    		stmt.setLong(2, sID);
	    		stmt.setLong(3, buID);
	    		rs = stmt.executeQuery();
	          	// An aggregate query returns one row even without matches; SUM over no rows is
	          	// NULL, which getLong reads as 0.
	          	if (rs.next()) {
                    result = rs.getLong(1);
                }
        	}
	    } catch (Exception e){
	    	writeinLog(msgError, logFailed, null);	
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	    	DbUtils.close(rs, stmt);
		}
		return result; 
	}
		
	/**
	 * A null or empty list excludes nothing, so the '*' branch then sums every row.
	 */
	private boolean isContainedInArrayStr(ArrayList arraygrp, String sizeCode ) {
		if (arraygrp == null || arraygrp.size() == 0 ) return false;
		else if (arraygrp.contains(sizeCode) ) return true;
		return false;
	}
	
	/**
	 * Collects the distinct size codes other than '*' that have a replacement price for the
	 * product in the active general price list with code '999', sorted by code. The '*' totals
	 * exclude these sizes.
	 */
	private ArrayList getSizeList(long pID) throws ServerArchipelException {
		ArrayList grpArray = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
	    ResultSet rs = null;
		try {
			String sqlStatement = "select distinct sd.code " +
								" from generalpricelist gpl, generalreplacementprice grp, sizedefinition sd " +
								" where  gpl.active = 'Y' and gpl.code = '999' " +
								" and grp.generalpricelist_id = gpl.generalpricelist_id " +
								" and grp.product_id = ? and grp.sizedefinition_id = sd.sizedefinition_id " + 
								" and sd.code <> '*' order by " + 
								" sd.code ";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, pID);
	        rs = stmt.executeQuery();
	        grpArray = new ArrayList(rs.getFetchSize());
	
	        while (rs.next()) {
	        	String scode = rs.getString(1);
	        	grpArray.add(scode);
	        }
	        return grpArray;
		} catch (Exception e) {
	         ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return grpArray;
	}
	
	/**
	 * Returns unique plus unique-with-modifications stock of a product and size, read from
	 * STOCKQUANTITY. Here the business unit is matched through the location's stockroom, whereas
	 * getQtyNonUnique matches it through the stock definition's stockroom.
	 */
	private double getQtyUnique(long pID, long sID, ScheduledProcessLogFile logFailed, String sizeCode, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; 
	    ResultSet rs = null;
	    String msgError = "";
	    double result = 0.0;
	    
	    try {
	    	// size '*' sums the stock of every size that is not listed separately
	    	if (sizeCode.equals("*")) {
	    		ArrayList list = getSizeList(pID);
	    		String sqlStatement = "select sd.code, sq.qtyunique, sq.qtyuniquewithmodifications " + 
									" from stockreservationpergrade srg, " + 
									" stockdefinitionperitem sdi, sizedefinition sd, " + 
									" stockquantity sq, stockroom sr, stockroomlocation srl " + 
									" where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and " + 
									" sdi.product_id = ? and sdi.sizedefinition_id = sd.sizedefinition_id and " +
									" sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and " + 
		              		  		" sq.stockroomlocation_id = srl.stockroomlocation_id and srl.stockroom_id = sr.stockroom_id " +
		              		  		" and sdi.customerowned <> 'Y' "+
		              		  		" and sr.managedbybu_id = ? ";
	    		stmt = con.prepareStatement(sqlStatement);
	    		stmt.setLong(1, pID);
	    		stmt.setLong(2, buID);
	    		rs = stmt.executeQuery();
	    		while (rs.next()) {
	    			// Each row adds both columns; for example, 5 unique and 2 modified add 7.
	    			if (!isContainedInArrayStr(list, rs.getString(1))) result = result + rs.getLong(2) + rs.getLong(3);
	    		}  
	    		return result;
	    	} else {
	    		String sqlStatement = "select sum(sq.qtyunique),sum( sq.qtyuniquewithmodifications)  " + 
			              		  		" from stockreservationpergrade srg, " + 
			              		  		" stockdefinitionperitem sdi, " +  
			              		  		" stockquantity sq, stockroom sr, stockroomlocation srl  " +  
			              		  		" where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and " + 
			              		  		" sdi.product_id = ? and sdi.sizedefinition_id = ? and " +
			              		  		" sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and " + 
			              		  		" sq.stockroomlocation_id = srl.stockroomlocation_id and srl.stockroom_id = sr.stockroom_id " +
			              		  		" and sdi.customerowned <> 'Y' "+
			              		  		" and sr.managedbybu_id = ? ";
	    		stmt = con.prepareStatement(sqlStatement);
	    		stmt.setLong(1, pID);
	    		stmt.setLong(2, sID);
	    		stmt.setLong(3, buID);
	    		rs = stmt.executeQuery();
	          	if (rs.next()) {
                    // SUM over no rows is NULL, which getLong reads as 0, so no matching stock
                    // gives 0.
                    result = rs.getLong(1) + rs.getLong(2);
                }
        	}
	    } catch (Exception e){
	    	writeinLog(msgError, logFailed, null);	
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	    	DbUtils.close(rs, stmt);
		}
		return result; 
	}
	
	/**
	 * Books the revaluation of current stock for cost prices that start exactly on processDate in
	 * the plant's active cost price lists. For each product and size, the new price is the average
	 * of the matching detail prices and the old price is the latest one starting before
	 * processDate. The amount is current stock times their difference, summed per export code.
	 * Each code then gets a three-line block, and the method returns the line count.
	 */
	@Override
	public long exportPriceChangeTransaction(Date processDate, ABSResourceBundle res, BufferedWriter buf,
	                           ScheduledProcessLogFile logFailed, String pathFile, 
	                           Plant plant, String exportPriceChangeTransaction, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		String msgError="";
		long countExported = 0;
		HashMap accuntLedger = new HashMap();
		try {
			String sqlStatement =  " select cpld.startdate,  p.lossturnovergroup_id, pg.lossturnovergroup_id, " + 
									" cpld.product_id, cpld.sizedefinition_id, " + 
									" p.code, sd.code, sum(cpld.price) / count(1) " + 
			                    	" from costpricelistperplant cplp, costpricelist cpl, costpricelistdetail cpld , product p, " +  
			                    	" productgroup pg, sizedefinition sd " + 
			                    	" where  cplp.plant_id = ? and  cpld.startdate = ? and " +
			                    	" cplp.costpricelist_id = cpl.costpricelist_id and " + 
			                    	" cpl.active = 'Y' and cpl.pricetype = 1 and " + 
			                    	" cpld.costpricelist_id = cpl.costpricelist_id " + 
			                    	" and  p.product_id = cpld.product_id and " + 
			                    	" p.productgroup_id = pg.productgroup_id and " +
			                    	" sd.sizedefinition_id = cpld.sizedefinition_id " +
			                    	" group by " + 
			                    	" cpld.startdate, p.lossturnovergroup_id, pg.lossturnovergroup_id,  " + 
			                    	" cpld.product_id, cpld.sizedefinition_id, p.code, sd.code " + 
			          				" order by 1,2,3,4,5 ";
	        
	    	stmt = con.prepareStatement (sqlStatement);
	        stmt.setLong(1, plant.getID());
	 		stmt.setDate(2, processDate);
    	
	    	rs = stmt.executeQuery();
	  		msgError = getResourceBundle().getString("msgFailToWriteInExpToAxapta") + " " + pathFile;
	  		
	  		ArrayList ledgerAccArray = new ArrayList(rs.getFetchSize());
	  		int yearNr = ABSUtil.getYearNumber(processDate);
	  		while (rs.next()) {
	    	
	    			// In this query the turnover groups are columns 2 and 3, hence idx 2.
	    			ledgerAccArray = getAccountExp(rs.getDate(1), rs.getString(7), rs.getString(8),
	    					rs, 2, res, logFailed, null);
	    			if (ledgerAccArray == null || ledgerAccArray.size() == 0) 
	    				continue; 
	    			
	    			String expAccCode = "";
	    			expAccCode = (String)ledgerAccArray.get(1);
	    			double oldPrice = getPriceForExport(plant, rs.getLong(4), rs.getLong(5), rs.getDate(1),
    						logFailed, res, null);
	    			
	    			// sum divided by count averages duplicates; for example, two lists giving 5.00
	    			// and 5.20 yield 5.10.
	    			double newPrice = rs.getDouble(8);
	    				
	    			double actualstock = 0.0;
	    			// can be more than 1 in case of size '*'
	    			double qtyUnique = getQtyUnique(rs.getLong(4), rs.getLong(5), logFailed, rs.getString(7), buID);
	    			double qtyNonUnique = getQtyNonUnique(rs.getLong(4), rs.getLong(5), logFailed, rs.getString(7), buID);
	    				
	    			// Stock is counted across the whole business unit. A product and size with no
	    			// stock is logged and skipped, since it would book 0.
	    			actualstock = qtyUnique + qtyNonUnique; 
	    			
	    			if (actualstock == 0.0) {
	    				String msgErr = getResourceBundle().getString("msgStockNotDefined")
		    					+ rs.getString(6) + "/ " + rs.getString(7) + "/ " + rs.getDate(1) + ". " 
		    					+ getResourceBundle().getString("msgExportLedgerAcc");
	    				writeinLog(msgErr, logFailed, null);
	    				continue;
	    			}
	    			
	    			// Example: 20 pieces with an old price of 4.50 and a new price of 5.00 give 20
	    			// * 0.50 = 10.00.
	    			double amount = actualstock*(newPrice - oldPrice);
	    			
	    			if (accuntLedger.containsKey(expAccCode)) {
		    			double oldAmount = ((Double)accuntLedger.get(expAccCode)).doubleValue();
		    			accuntLedger.put(expAccCode, oldAmount + amount);
		    		} else {
		    			accuntLedger.put(expAccCode, amount);
		    		}
	    		}
	    	
	    		// The period follows the same week-to-period rule as the purchase order export,
	    		// computed once for processDate.
	    		int weekNr = ABSUtil.getWeekNumber(processDate);
	    		int period = 0;
	    		if (weekNr == 53) 
	    			period = 13;
	    		else 
	    			period = (weekNr -1)/4 + 1;
	    		
	    		ArrayList resultArray = new ArrayList((accuntLedger.keySet()));
	    		Iterator it = resultArray.iterator();
	    		String sHeader = ";" + "M" + ";" + "106" + ";" + String.valueOf(period) 
	    			+ ";" + formatStrYear(yearNr) + ";" + edf.format(processDate) + ";" 
	    			+ No_Supplier + ";" + esdf.format(processDate) + ";";
	    		String amountStr = "0.00";
	    		while (it.hasNext()) {	
	    			String expCode = (String)it.next();
	    			double amount = ((Double)accuntLedger.get(expCode)).doubleValue();
	    			
	    			countExported = exportLine(countExported, buf, "0" + sHeader +
	    					"9999" + ";" + ";" + "099999" + ";" + ";" + "0.00");
	    			
	    			amountStr = "0.00";
	      			if (amount != 0) 
	      				amountStr = ABSUtil.getDouble(amount, '.', 2); 
	    			
	    			countExported = exportLine(countExported, buf, "1" + sHeader +
	          				expCode + ";" + ";" + "099999" + ";" + ";" + amountStr);
	      				
	    			countExported = exportLine(countExported, buf, "2" + sHeader +
		      			exportPriceChangeTransaction + ";" + ";" + "099999" + ";" + ";" + ABSUtil.getDouble(-1*amount, '.', 2));
	    		} 
	    		
	    		return countExported;
	    	} catch (Exception e) {
	    		writeinLog(msgError, logFailed, null);	
	        	ExceptionHandlerServer.handle(e);  
	    	} finally {
	        	DbUtils.close(rs, stmt);
	    	}
	    	return countExported;
	}
	
	
	/**
	 * Clears the delayed flag on the work order's unexported delayed transactions and stamps the
	 * current user and time. origin is written into the SQL text and also chooses the type filter:
	 * 22 when origin is 10, otherwise 15.
	 */
	@Override
	public void processDelayedStockTransactionsForConfirmMountingOrder(long workOrderID, long customerID, int origin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
            // set delayed = 'N' on the unexported delayed stock transactions of the work order with the given origin
            String sqlStatement =
            		"UPDATE STOCKTRANSACTION \n" +
            		"   SET STOCKTRANSACTION.DELAYED       = 'N', \n" +
            		"       STOCKTRANSACTION.SYSTEMUSER_ID = ?, \n" +
            		"       STOCKTRANSACTION.TIMESTAMP     = ? \n" +
            		" WHERE STOCKTRANSACTION.STOCKTRANSACTION_ID IN \n" +
            		"       (select distinct wst.stocktransaction_id \n" +
            		"          from workorderstocktransaction wst, \n" +
            		"               workorderline             wol, \n" +
            		"               workorder                 wo, \n" +
            		"               stocktransaction          st, \n" +
            		"               customer                  cu \n" +
            		"         where wol.workorderline_id = wst.workorderline_id \n" +
            		"           and wo.workorder_id = wol.workorder_id \n" +
            		"           and wo.origin = " + origin + " \n" +
            		"           and st.stocktransaction_id = wst.stocktransaction_id \n" +
            		"           and cu.customer_id = ? \n" +
            		"           and wo.workorder_id = ? \n" +
            		"           and st.transactiontype_id = " + (origin == 10 ? 22 : 15) + " \n" +
            		"           and st.exported = 'N' \n" +
            		"           and st.delayed = 'Y') ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, workOrderID);
            // The update count is not checked, so finding no matching rows is not treated as an
            // error.
            stmt.executeUpdate();           
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * Finds a transaction by reservation, date, reason code, type and unique flag, and returns the
	 * first match, or null when none matches. With loadInfo set, the full record is loaded;
	 * otherwise only the ID is filled.
	 */
	@Override
	public StockTransaction getUniqueStockTransaction(long stockReservationPerGradeID, Date transactionDate
			, long reasonCodeID, long transactionTypeID, boolean uniqueStock, boolean loadInfo) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		StockTransaction st = null;
		try {
			String sqlStatement = "SELECT ST.STOCKTRANSACTION_ID \n" + 
					"FROM STOCKTRANSACTION ST \n" +
					"WHERE ST.STOCKRESERVATIONPERGRADE_ID = ? \n" +
					"      AND ST.TRANSACTIONDATE = ? \n" +
					"      AND ST.REASONCODE_ID = ? \n" +
					"      AND ST.TRANSACTIONTYPE_ID = ? \n" +
					"      AND ST.UNIQUESTOCK = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, stockReservationPerGradeID);
			stmt.setDate(idx++, transactionDate);
			stmt.setLong(idx++, reasonCodeID);
			stmt.setLong(idx++, transactionTypeID);
			stmt.setString(idx++, uniqueStock ? "Y" : "N");

			rs = stmt.executeQuery();
			if (rs.next()) {
				st = new StockTransaction(rs.getLong(1));
				if(loadInfo)
					this.loadInfo(st);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}
		return st;
	}
	
	/**
	 * Inquiry version of the list query. Besides the base columns it returns the from and to
	 * location codes as row/location, the quality grade, the item primary ID, the new size code
	 * and description, the supplier delivery note number from a left-joined purchase order link,
	 * and the returned customer's number and name. A null SelectionCriteria is only logged.
	 */
	@Override
	public ArrayList getCollectionForInquiryStock(SelectionCriteria sc) throws ServerArchipelException {
		if(sc == null)
			ExceptionHandlerServer.addToLogOnly(this.getClass().getName() + ": empty SelectionCriteria!!! ");
		// The COALESCE takes the unique item's primary ID and falls back to the ragged item's,
		// because UNIQUEITEM_LINK_ID is looked up in both tables.
		String sqlStatement = "select A.STOCKTRANSACTION_ID, A.STOCKRESERVATIONPERGRADE_ID, A.TRANSACTIONDATE, A.REASONCODE_ID, A.TRANSACTIONTYPE_ID, A.UNIQUESTOCK, A.QUANTITY, A.SYSTEMUSER_ID, A.TIMESTAMP, C.CODE, "
				+ getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ","
				+ getCFsDescriptionSubSelect("A.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE",
						String.valueOf(getSession().getCurrentLanguage().getID()))
				+ " , A.DELAYED, "
				+ " A.TRANSACTIONTIMESTAMP, A.FROMSTOCKROOMLOCATION_ID, "
				+ "(SELECT SL.ROWCODE || '/' || SL.LOCATIONCODE FROM STOCKROOMLOCATION SL WHERE SL.STOCKROOMLOCATION_ID = A.FROMSTOCKROOMLOCATION_ID) LOCATIONFROM, "
				+ "A.TOSTOCKROOMLOCATION_ID, "
				+ "(SELECT SL.ROWCODE || '/' || SL.LOCATIONCODE FROM STOCKROOMLOCATION SL WHERE SL.STOCKROOMLOCATION_ID = A.TOSTOCKROOMLOCATION_ID) LOCATIONTO, "
				+ " B.QUALITYGRADE_ID, (SELECT Q.CODE FROM QUALITYGRADE Q WHERE Q.QUALITYGRADE_ID = B.QUALITYGRADE_ID) CODEQ "
				+ " , A.REMARK, A.DOCUMENTTYPE, A.DOCUMENTNUMBER, A.DOCUMENTNUMBERPREFIX, A.STOCKVALUATIONMETHOD, A.CALCULATIONPRICE "
				+ ", COALESCE ( "
				+ "      (SELECT  UI.PRIMARYID FROM UNIQUEITEM UI WHERE  UI.UNIQUEITEM_ID = A.UNIQUEITEM_LINK_ID),  "
				+ "      (SELECT  RI.PRIMARYID FROM RAGGEDITEM RI WHERE  RI.RAGGEDITEM_ID =  A.UNIQUEITEM_LINK_ID)  "
				+ ") UI_PRIMARYID, "
				+ "A.NEWSIZEDEFINITION_ID, (SELECT SZ.CODE FROM SIZEDEFINITION SZ WHERE SZ.SIZEDEFINITION_ID = A.NEWSIZEDEFINITION_ID) SZCODE, "
				+ getCFsDescriptionSubSelect("A.NEWSIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ", p.supplierdelnotenumber, A.RETURNEDCUSTOMER_LINK_ID, (SELECT C.CUSTOMERNUMBER FROM CUSTOMER C WHERE C.CUSTOMER_ID = A.RETURNEDCUSTOMER_LINK_ID) CUSTNUMBER, "
				+ "\t (SELECT C.NAME FROM CUSTOMER C WHERE C.CUSTOMER_ID = A.RETURNEDCUSTOMER_LINK_ID) CUSTNAME "
				+ "from STOCKTRANSACTION A left outer join purchaseorderstocktransaction p on p.stocktransaction_id=a.stocktransaction_id "
				+ ", STOCKRESERVATIONPERGRADE B, REASONCODE C "
				+ " where A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID AND A.REASONCODE_ID = C.REASONCODE_ID ";

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList();
			while (rs.next()) {

				long id = rs.getLong(1);
				int index = 1;
				index++;
				StockTransaction stocktransaction = new StockTransaction(id);
				long stockReservationPerGradeID = rs.getLong(index++);
				if (rs.wasNull())
					stocktransaction.setStockReservationPerGrade(null);
				else
					stocktransaction.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
				stocktransaction.setTransactionDate(rs.getDate(index++));
				long reasonCodeID = rs.getLong(index++);
				if (rs.wasNull())
					stocktransaction.setReasoncode(null);
				else
					stocktransaction.setReasoncode(new ReasonCode(reasonCodeID));
				long transactionTypeID = rs.getLong(index++);
				if (rs.wasNull())
					stocktransaction.setTransactionType(null);
				else
					stocktransaction.setTransactionType(new TransactionType(transactionTypeID));
				stocktransaction.setUniqueStock("Y".equals(rs.getString(index++)));
				stocktransaction.setQuantity(rs.getLong(index++));
				stocktransaction.setSystemUserID(rs.getLong(index++));
				stocktransaction.setTimestamp(rs.getTimestamp(index++));
				stocktransaction.getReasoncode().setCode(rs.getString(index++));
				stocktransaction.getReasoncode()
						.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				stocktransaction.getTransactionType().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				stocktransaction.setDelayed(rs.getString(index++).equals("Y"));
				stocktransaction.setTransactionTimestamp(rs.getTimestamp(index++));
				// Each optional link is followed by a display column. When the link is NULL, that
				// column is skipped with an extra index++ so later reads stay aligned.
				long idFromSRL = rs.getLong(index++);
				if (rs.wasNull()) {
					stocktransaction.setFromStockRoomLocation(null);
					index++;
				} else {
					stocktransaction.setFromStockRoomLocation(new StockRoomLocation(idFromSRL));
					stocktransaction.getFromStockRoomLocation().setLocationCode(rs.getString(index++));
				}
				long idToSRL = rs.getLong(index++);
				if (rs.wasNull()) {
					stocktransaction.setToStockRoomLocation(null);
					index++;
				} else {
					stocktransaction.setToStockRoomLocation(new StockRoomLocation(idToSRL));
					stocktransaction.getToStockRoomLocation().setLocationCode(rs.getString(index++));
				}
				if(stocktransaction.getStockReservationPerGrade() != null) {
					stocktransaction.getStockReservationPerGrade().setQualityGrade(new QualityGrade(rs.getLong(index++)));
					stocktransaction.getStockReservationPerGrade().getQualityGrade().setCode(rs.getString(index++));
				}
				stocktransaction.setRemark(rs.getString(index++));
				stocktransaction.setDocumentType(rs.getInt(index++));
				stocktransaction.setDocumentNumber(rs.getLong(index++));
				stocktransaction.setDocumentNumberPrefix(rs.getString(index++));
				stocktransaction.setStockValuationMethod(rs.getInt(index++));
				stocktransaction.setCalculationPrice(rs.getDouble(index++));
				// The link is built with ID -1 and carries only the primary ID read from the
				// COALESCE column.
				String idCode = rs.getString(index++);
				if (rs.wasNull())
					stocktransaction.setUniqueItemLink(null);
				else {
					stocktransaction.setUniqueItemLink(new UniqueItemLink(-1L));
					stocktransaction.getUniqueItemLink().setPrimaryID(idCode);
				}
					
				// The new size has two display columns, code and description, hence the two skips
				// when it is NULL.
				long idSZ = rs.getLong(index++);
				if (rs.wasNull()) {
					stocktransaction.setNewSizeDefinition(null);
					index++;
					index++;
				} else {
					stocktransaction.setNewSizeDefinition(new SizeDefinition(idSZ));
					stocktransaction.getNewSizeDefinition().setCode(rs.getString(index++));
					stocktransaction.getNewSizeDefinition().addDescription(new DescriptionObject('X',	getSession().getCurrentLanguage(), rs.getString(index++)));
				}
					
				stocktransaction.setSupplierDelNoteNumber(rs.getString(index++));
				long returnedCustomerLinkId = rs.getLong(index++);
				if (rs.wasNull()) {
					stocktransaction.setReturnCustomerLink(null);
					// The customer number and name columns are skipped together.
					index += 2;
				} else {
					CustomerLink returnCustomerLink = new CustomerLink(returnedCustomerLinkId);
					returnCustomerLink.setCustomerNumber(rs.getLong(index++));
					returnCustomerLink.setName(rs.getString(index++));
					stocktransaction.setReturnCustomerLink(returnCustomerLink);
				}
				al.add(stocktransaction);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Loads one transaction with its full context for display. Stockroom, product, size and
	 * quality grade with descriptions come through inner joins; the reason code, the from and to
	 * location row, location and area codes, the item, the new size, the delivery note and the
	 * returned customer are also read. Returns null when the ID has no row or an inner join
	 * excludes it.
	 */
	@Override
	public StockTransaction getStockTransactionForInquiryStock(long stocktransactionID) throws ServerArchipelException {
		StockTransaction stocktransaction = null;
		String sqlStatement = " SELECT ST.STOCKTRANSACTION_ID, ST.STOCKRESERVATIONPERGRADE_ID, ST.TRANSACTIONDATE, ST.REASONCODE_ID, ST.TRANSACTIONTYPE_ID, ST.UNIQUESTOCK, ST.QUANTITY, ST.DELAYED, "
				+ " ST.TRANSACTIONTIMESTAMP, ST.FROMSTOCKROOMLOCATION_ID, ST.TOSTOCKROOMLOCATION_ID, "
				+ " ST.EXPORTED, ST.REMARK, ST.DOCUMENTTYPE, ST.DOCUMENTNUMBER, ST.DOCUMENTNUMBERPREFIX, ST.STOCKVALUATIONMETHOD, ST.CALCULATIONPRICE, "
				+ " ST.SYSTEMUSER_ID, ST.TIMESTAMP ,"
				+ getCFsDescriptionSubSelect("ST.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ " , SDI.STOCKDEFINITIONPERITEM_ID "
				+ ", SR.STOCKROOM_ID, SR.CODE, SR.NAME "
				+ ", PR.PRODUCT_ID, PR.CODE "
				+ ","
				+ getCFsDescriptionSubSelect("PR.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ", SD.SIZEDEFINITION_ID, SD.CODE "
				+ ","
				+ getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ", QG.QUALITYGRADE_ID, QG.CODE "
				+ ","
				+ getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ",  RC.CODE "
				+ ","
				+ getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ", SRL_FROM.ROWCODE, SRL_FROM.LOCATIONCODE, SRL_FROM.AREACODE "
				+ ", SRL_TO.ROWCODE, SRL_TO.LOCATIONCODE,  SRL_TO.AREACODE,  ST.UNIQUEITEM_LINK_ID "
				+ ", COALESCE ( "
				+ "      (SELECT  UI.PRIMARYID FROM UNIQUEITEM UI WHERE  UI.UNIQUEITEM_ID = ST.UNIQUEITEM_LINK_ID),  "
				+ "      (SELECT  RI.PRIMARYID FROM RAGGEDITEM RI WHERE  RI.RAGGEDITEM_ID =  ST.UNIQUEITEM_LINK_ID)  "
				+ ") UI_PRIMARYID, "
				+ "ST.NEWSIZEDEFINITION_ID, (SELECT SZ.CODE FROM SIZEDEFINITION SZ WHERE SZ.SIZEDEFINITION_ID = ST.NEWSIZEDEFINITION_ID) SZCODE, "
				+ getCFsDescriptionSubSelect("ST.NEWSIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ", P.SUPPLIERDELNOTENUMBER, ST.RETURNEDCUSTOMER_LINK_ID, (SELECT C.CUSTOMERNUMBER FROM CUSTOMER C WHERE C.CUSTOMER_ID = ST.RETURNEDCUSTOMER_LINK_ID) CUSTNUMBER, "
				+ "  (SELECT C.NAME FROM CUSTOMER C WHERE C.CUSTOMER_ID = ST.RETURNEDCUSTOMER_LINK_ID) CUSTNAME  "
				+ " FROM STOCKTRANSACTION ST left outer join purchaseorderstocktransaction p on p.stocktransaction_id=st.stocktransaction_id "
				+ " LEFT OUTER JOIN STOCKROOMLOCATION SRL_TO ON SRL_TO.STOCKROOMLOCATION_ID=ST.toSTOCKROOMLOCATION_ID "
				+ " LEFT OUTER JOIN STOCKROOMLOCATION SRL_FROM ON SRL_FROM.STOCKROOMLOCATION_ID=ST.FROMSTOCKROOMLOCATION_ID "
				+ ", REASONCODE RC, STOCKRESERVATIONPERGRADE SRG,  "
				+ " STOCKDEFINITIONPERITEM SDI, STOCKROOM SR, PRODUCT PR, SIZEDEFINITION SD, QUALITYGRADE QG "
				+ " WHERE ST.STOCKTRANSACTION_ID = ? "
				+ " AND ST.REASONCODE_ID=RC.REASONCODE_ID "
				+ " AND ST.STOCKRESERVATIONPERGRADE_ID=SRG.STOCKRESERVATIONPERGRADE_ID "
				+ " AND SRG.STOCKDEFINITIONPERITEM_ID=SDI.STOCKDEFINITIONPERITEM_ID " 
				+ " AND SDI.STOCKROOM_ID=SR.STOCKROOM_ID "
				+ " AND SDI.PRODUCT_ID=PR.PRODUCT_ID "
				+ " AND SDI.SIZEDEFINITION_ID=SD.SIZEDEFINITION_ID "
				+ " AND SRG.QUALITYGRADE_ID=QG.QUALITYGRADE_ID ";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stocktransactionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				int index = 1;
				index++;
				stocktransaction = new StockTransaction(id);
				long stockReservationPerGradeID = rs.getLong(index++);
				if (rs.wasNull())
					stocktransaction.setStockReservationPerGrade(null);
				else
					stocktransaction.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
				stocktransaction.setTransactionDate(rs.getDate(index++));
				long reasonCodeID = rs.getLong(index++);
				if (rs.wasNull())
					stocktransaction.setReasoncode(null);
				else
					stocktransaction.setReasoncode(new ReasonCode(reasonCodeID));
				long transactionTypeID = rs.getLong(index++);
				if (rs.wasNull())
					stocktransaction.setTransactionType(null);
				else
					stocktransaction.setTransactionType(new TransactionType(transactionTypeID));
				stocktransaction.setUniqueStock("Y".equals(rs.getString(index++)));
				stocktransaction.setQuantity(rs.getLong(index++));
				stocktransaction.setDelayed(rs.getString(index++).equals("Y"));
				stocktransaction.setTransactionTimestamp(rs.getTimestamp(index++));
				long idFromSRL = rs.getLong(index++);
				if (rs.wasNull())
					stocktransaction.setFromStockRoomLocation(null);
				else
					stocktransaction.setFromStockRoomLocation(new StockRoomLocation(idFromSRL));
				long idToSRL = rs.getLong(index++);
				if (rs.wasNull())
					stocktransaction.setToStockRoomLocation(null);
				else
					stocktransaction.setToStockRoomLocation(new StockRoomLocation(idToSRL));
				// This is the only read in this class that fills EXPORTED.
				stocktransaction.setExported(rs.getString(index++).equals("Y"));
				stocktransaction.setRemark(rs.getString(index++));
				stocktransaction.setDocumentType(rs.getInt(index++));
				stocktransaction.setDocumentNumber(rs.getLong(index++));
				stocktransaction.setDocumentNumberPrefix(rs.getString(index++));
				stocktransaction.setStockValuationMethod(rs.getInt(index++));
				stocktransaction.setCalculationPrice(rs.getDouble(index++));
				stocktransaction.setSystemUserID(rs.getLong(index++));
				stocktransaction.setTimestamp(rs.getTimestamp(index++));
				stocktransaction.getTransactionType().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				stocktransaction.getStockReservationPerGrade()
						.setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(index++)));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem()
						.setStockRoom(new StockRoom(rs.getLong(index++)));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem().getStockRoom()
						.setCode(rs.getString(index++));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem().getStockRoom()
						.setName(rs.getString(index++));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem()
						.setProduct(new Product(rs.getLong(index++)));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct()
						.setCode(rs.getString(index++));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct()
						.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem()
						.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition()
						.setCode(rs.getString(index++));
				stocktransaction.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition()
						.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				stocktransaction.getStockReservationPerGrade().setQualityGrade(new QualityGrade(rs.getLong(index++)));
				stocktransaction.getStockReservationPerGrade().getQualityGrade().setCode(rs.getString(index++));
				stocktransaction.getStockReservationPerGrade().getQualityGrade()
						.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				stocktransaction.getReasoncode().setCode(rs.getString(index++));
				stocktransaction.getReasoncode()
						.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				// Three location columns are skipped when the link is NULL, so the to-location
				// reads stay aligned.
				if( stocktransaction.getFromStockRoomLocation() != null ){
					stocktransaction.getFromStockRoomLocation().setRowCode(rs.getString(index++));
					stocktransaction.getFromStockRoomLocation().setLocationCode(rs.getString(index++));
					stocktransaction.getFromStockRoomLocation().setAreaCode(rs.getString(index++));
				}else{
					index++;
					index++;
					index++;
				}
				if( stocktransaction.getToStockRoomLocation() != null ){
					stocktransaction.getToStockRoomLocation().setRowCode(rs.getString(index++));
					stocktransaction.getToStockRoomLocation().setLocationCode(rs.getString(index++));
					stocktransaction.getToStockRoomLocation().setAreaCode(rs.getString(index++));
				}else{
					index++;
					index++;
					index++;
				}
				// The link ID is read first, but the link is created only when the COALESCE
				// primary ID is non-NULL.
				long uniqueItemLink = rs.getLong(index++);
				String idCode = rs.getString(index++);
				if (rs.wasNull())
					stocktransaction.setUniqueItemLink(null);
				else {
					stocktransaction.setUniqueItemLink(new UniqueItemLink(uniqueItemLink));
					stocktransaction.getUniqueItemLink().setPrimaryID(idCode);
				}
				
				long idSZ = rs.getLong(index++);
				if (rs.wasNull()) {
					stocktransaction.setNewSizeDefinition(null);
					index++;
					index++;
				} else {
					stocktransaction.setNewSizeDefinition(new SizeDefinition(idSZ));
					stocktransaction.getNewSizeDefinition().setCode(rs.getString(index++));
					stocktransaction.getNewSizeDefinition().addDescription(new DescriptionObject('X',	getSession().getCurrentLanguage(), rs.getString(index++)));
				}
					
				stocktransaction.setSupplierDelNoteNumber(rs.getString(index++));
				long returnedCustomerLinkId = rs.getLong(index++);
				if (rs.wasNull()) {
					stocktransaction.setReturnCustomerLink(null);
					index += 2;
				} else {
					CustomerLink returnCustomerLink = new CustomerLink(returnedCustomerLinkId);
					returnCustomerLink.setCustomerNumber(rs.getLong(index++));
					returnCustomerLink.setName(rs.getString(index++));
					stocktransaction.setReturnCustomerLink(returnCustomerLink);
				}
			
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stocktransaction;
	}
	
	
	/**
	 * Passes -999 for document number and type, which the full overload treats as defaults.
	 */
	@Override
	public void updateStockTransaction(long stockTransactionID, long transTypeID, long stockReservationPerGradeID) throws ServerArchipelException {
		updateStockTransaction(stockTransactionID, transTypeID, stockReservationPerGradeID, -999L, -999);
	}
	
	/**
	 * Reloads the stored transaction, fills its document number, type, prefix and valuation, and
	 * stores it again. A negative ID returns at once. Without the HTSSTOCKTRANSACTIONS module, or
	 * when checking for it fails, no prefix is chosen here, and the loaded prefix stays unless the
	 * truck-stock sale rule below applies.
	 */
	@Override
	public void updateStockTransaction(long stockTransactionID, long transTypeID, long stockReservationPerGradeID
			, long documentNumber, int documentType) throws ServerArchipelException{

		if (stockTransactionID < 0)
			return;

		boolean hasModuleHTSSTOCKTRANSACTIONS = false;
		try {
			hasModuleHTSSTOCKTRANSACTIONS = AppServer.getInstance().hasModule("HTSSTOCKTRANSACTIONS");
		}catch(ServerArchipelException e){
			hasModuleHTSSTOCKTRANSACTIONS = false;
		}
		logger.debug("UPDSTOCKTRANS--hasModuleHTSSTOCKTRANSACTIONS=" + hasModuleHTSSTOCKTRANSACTIONS + "\n"
				+ "stockTransactionID=" + stockTransactionID
				+ ", transTypeID=" + transTypeID
				+ ", docNo=" + documentNumber);

		// Transaction type IDs compared below; the larger values go through ABSUtil.toLong with -1
		// as the fallback.
		long transactionTypeMoveStockID = 93;
		long transactionTypePutStockNewID = 10;
		long moveNewItemTransID = 415;
		long moveUsedItemTransID = 416;
		long moveToNewItemTransID = 405;
		long moveToUsedItemTransID = 406;
		long transactionTypeAddToTruckStockCorrectionID = 414;
		long transactionTypeTypeRaggedFromTruckStockCorrectionID = 444;
		long transactionTypeItemPropertiesChange = 80;
		long transactionTypeProductChange = 81;
		long transactionTypeSizeChange = 82;
		long transactionTypeCustomerOwned = 85;
		long transactionTypeLaundryOwned = 86;
		long transactionTypeMoveTruckStock = 493;
		long transactionTypeSoldFromTruckStock = 450;
		long transactionTypeSoldFromStock = 50;
		long transactionTypeIssueStockDeliveryWo = 409;
		long transactionTypeInCircViaIssueFromTruckStockWithMo = 423;
		long transactionTypeSoldFromTruckStockWithMo = 453;

		long transactionTypeReceiveInStockFromPo = 12;
		long transactionTypeReceiveInStockFromPoUsed = 400;
		long transactionTypeReturnToStock = 15;
		long transactionTypePutInStockUsed = 401;
		long transactionTypePutInStockDefect = 402;
		long transactionTypeUndoSales = 53;
		long transactionTypeRaggedBatchFromStock = 41;
		long transactionTypeRaggedFromStockCorrection = 44;
		long transactionTypeRaggedFromStock = 40;

		long transactiontypeDummySoldFromStockIssueGarmentsNoWo = ABSUtil.toLong(100050L,-1L);
		long transactionTypeIncircStockissueWithoutWorkorder = 23;
		long transactionTypeIncircStockissueWithWorkorder = 22;
		long transactionTypeStockCorrection = 84;
		long transactiontypeDummySoldFromStockIssueGarmentsWo = ABSUtil.toLong(100150L,-1L);
		long transactionTypeDummyIncircStockissueWithWorkorderFromIssueGarmentsWo = ABSUtil.toLong(100122L,-1L);
		long transactionTypeDummyIncircStockissueWithWorkorderFromPickList = ABSUtil.toLong(100022L,-1L);
		long transactionTypeDummySoldFromStockIssueGarmentsWoWearer =  ABSUtil.toLong(100250L,-1L);

		long transactionTypeDummyReceiveInStockTransferHeader = ABSUtil.toLong(100010L,-1L);
		long transactionTypeReturnToStockFromAssigned = 16;
		long transactionTypeUndoStockReceptionFromPO = 102;
		long transactionTypeTransitViaInternalPO = 411;
		long transactionTypeReturnToStockByCustomer = 18;

		StockTransaction st = new StockTransaction(stockTransactionID);
		// The full record is loaded first because store writes every column back, so fields not
		// set here keep their stored values.
		this.load(st);
		// -999 means default: the document number becomes the transaction's own ID and the
		// document type becomes 0.
		if (documentNumber == -999)
			st.setDocumentNumber(stockTransactionID);
		else
			st.setDocumentNumber(documentNumber);

		if (documentType == -999)
			st.setDocumentType(0);
		else
			st.setDocumentType(documentType);

		// Chooses the prefix by type; the first matching branch wins, and types not listed keep
		// the loaded prefix. For purchase order receptions the prefix also depends on the passed
		// documentType (Z for 2, E otherwise), and for returns to stock it is M for 11 and G
		// otherwise.
		if( hasModuleHTSSTOCKTRANSACTIONS) {
			if (transTypeID == transactionTypeMoveStockID) {
				st.setDocumentNumberPrefix("L");
			} else if (transTypeID == transactionTypePutStockNewID ||
					transTypeID == transactionTypePutInStockUsed ||
					transTypeID == transactionTypePutInStockDefect) {
				st.setDocumentNumberPrefix("B");
			} else if (transTypeID == moveNewItemTransID || transTypeID == moveUsedItemTransID ||
					transTypeID == moveToNewItemTransID || transTypeID == moveToUsedItemTransID) {
				st.setDocumentNumberPrefix("T");
			} else if (transTypeID == transactionTypeAddToTruckStockCorrectionID ||
					transTypeID == transactionTypeTypeRaggedFromTruckStockCorrectionID) {
				st.setDocumentNumberPrefix("S");
			} else if (transTypeID == transactionTypeItemPropertiesChange || transTypeID == transactionTypeProductChange ||
					transTypeID == transactionTypeSizeChange || transTypeID == transactionTypeCustomerOwned ||
					transTypeID == transactionTypeLaundryOwned) {
				st.setDocumentNumberPrefix(null);
			} else if (transTypeID == transactionTypeMoveTruckStock) {
				st.setDocumentNumberPrefix(null);
			} else if (transTypeID == transactionTypeDummySoldFromStockIssueGarmentsWoWearer)
				st.setDocumentNumberPrefix("W");
			else if (transTypeID == transactionTypeSoldFromTruckStock || transTypeID == transactionTypeSoldFromStock) {
				// Sales also set document type 6, replacing the value chosen above.
				st.setDocumentType(6);
				st.setDocumentNumberPrefix("V");
			}else if(transTypeID == transactionTypeIssueStockDeliveryWo)
				st.setDocumentNumberPrefix("C");
			else if(transTypeID == transactionTypeInCircViaIssueFromTruckStockWithMo ||
					transTypeID == transactionTypeSoldFromTruckStockWithMo)
				st.setDocumentNumberPrefix("M");
			else if(transTypeID == transactionTypeReceiveInStockFromPo ||
					transTypeID == transactionTypeReceiveInStockFromPoUsed ||
					transTypeID == transactionTypeUndoStockReceptionFromPO ||
					transTypeID == transactionTypeTransitViaInternalPO){
				if( documentType == 2 ) st.setDocumentNumberPrefix("Z");
				else st.setDocumentNumberPrefix("E");
			}else if (transTypeID == transactionTypeReturnToStock || transTypeID == transactionTypeReturnToStockByCustomer){
				if( documentType == 11) st.setDocumentNumberPrefix("M");
				else st.setDocumentNumberPrefix("G");
			} else if(transTypeID == transactionTypeUndoSales) {
				st.setDocumentNumberPrefix("V");
			} else if(transTypeID == transactionTypeRaggedBatchFromStock || transTypeID == transactionTypeRaggedFromStock) {
				st.setDocumentNumberPrefix("R");
			} else if(transTypeID == transactionTypeRaggedFromStockCorrection) {
				st.setDocumentNumberPrefix("S");
			} else if(transTypeID == transactiontypeDummySoldFromStockIssueGarmentsNoWo || transTypeID == transactionTypeIncircStockissueWithoutWorkorder){
				st.setDocumentNumberPrefix("S");
			} else if(transTypeID == transactionTypeIncircStockissueWithWorkorder
					|| transTypeID == transactionTypeDummyIncircStockissueWithWorkorderFromPickList)
				st.setDocumentNumberPrefix("A");
			else if(transTypeID == transactionTypeStockCorrection){
				st.setDocumentNumberPrefix("S");
			}else if(transTypeID == transactiontypeDummySoldFromStockIssueGarmentsWo){
				st.setDocumentNumberPrefix("V");
			}else if(transTypeID == transactionTypeDummyIncircStockissueWithWorkorderFromIssueGarmentsWo){
				st.setDocumentNumberPrefix("W");
			}else if(transTypeID == transactionTypeDummyReceiveInStockTransferHeader){
				st.setDocumentNumberPrefix("C");
			}else if(transTypeID == transactionTypeReturnToStockFromAssigned){
				st.setDocumentNumberPrefix("G");
			}
		}

		// Runs with or without the module: a truck-stock sale with document type 12 keeps type 12
		// and drops any prefix set for sales.
		if(transTypeID == transactionTypeSoldFromTruckStock && documentType == 12){
			st.setDocumentType(documentType);
			st.setDocumentNumberPrefix(null);
		}

		// Valuation is requested for a single ProductSizeQuality built from the reservation, this
		// transaction and its type; the result sets STOCKVALUATIONMETHOD and, in most cases,
		// CALCULATIONPRICE.
		ArrayList pvList = new ArrayList();
		ProductSizeQuality psq = new ProductSizeQuality();
		psq.setStockReservationPerGrade_ID(stockReservationPerGradeID);
		psq.setStockTransactionId(st.getID());
		psq.setTransactionTypeId(transTypeID);
		pvList.add(psq);

		StockValueDTO valueDTO = pdStockRoom.getProductValue(pvList,-1L, true);
		int stockValuationMethod = valueDTO.getStockValuationMethod();
		double calculationPrice = valueDTO.getCalculationPrice();
		st.setStockValuationMethod(stockValuationMethod);

		// The calculation price is overwritten for every type except return to stock by customer
		// (18), which takes it only when the valuation method is 2 and otherwise keeps the loaded
		// price.
		if(transTypeID != transactionTypeReturnToStockByCustomer
				||
				(transTypeID == transactionTypeReturnToStockByCustomer &&
					(stockValuationMethod == 2)) ) 
			st.setCalculationPrice(calculationPrice);
		
		logger.debug("UPDSTOCKTRANS----st="+st);
		// Writes back the whole reloaded record, including the document, prefix and valuation
		// fields set above.
		this.store(st);
	}

}
