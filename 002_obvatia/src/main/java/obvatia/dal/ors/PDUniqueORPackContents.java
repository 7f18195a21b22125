/*
 * Reads and writes rows of the UNIQUEORPACKCONTENTS table as UniqueORPackContents objects, and
 * records how packs are assembled from unique and non-unique items. The constructor gives the base
 * class the insert, update, delete, single-row select and lock-for-update SQL. loadInfo, create
 * and store bind or read columns in exactly the order those statements list them. Beyond plain
 * CRUD, addUniqueORPackContents merges a quantity into a matching row, and assembleORPackContents
 * links a scanned item, moves its stay and writes a scan. stopAssembleORPackContents removes those
 * links and restores the items' stays, and the lot-number checks and the screen query read views
 * and pack contents to validate and summarise the assembly.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDescription;
import obvatia.dto.ors.DTOAssemblePackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate of the UniqueORPackContents class <BR>
 * <DT><B>Table: </B>
 *     <DD>UNIQUEORPACKCONTENTS            
 * @see #PersistenceDelegate
 */

@Repository
public final class PDUniqueORPackContents extends PersistenceDelegate<UniqueORPackContents> implements
		IPDUniqueORPackContents {

	
	/**
	 * Construct a new PDUniqueORPackContents
	 */
	public PDUniqueORPackContents() {

		// Each statement's column order is a contract with the code below: createOrStore binds and
		// loadInfo and getCollection read by position, so changing a column list without changing
		// those methods shifts every later parameter or column.
		CREATE = PDUniqueORPackContents.getSQLInsert();
		STORE = PDUniqueORPackContents.getSQLUpdate();
		REMOVE = PDUniqueORPackContents.getSQLDelete();
		LOAD = PDUniqueORPackContents.getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = PDUniqueORPackContents.getLockAndGetUpdateInfo();

	}

	
	/**
	 * Get set of object occurrences
	 * @param sc Criteria string
	 * @return an ArrayList of persistent objects
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		// The connection comes from Transaction and is never closed in this method; only the
		// result set and statement are released in the finally block.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		ArrayList al = null;
		try {

			// The base select ends in "where 0=0", so any filter can be appended with " AND "
			// without checking whether a WHERE clause already exists.
			String sqlStatement = PDUniqueORPackContents.getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			// A null where clause means no criteria, and every row of the table is returned.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound only when a where clause was appended; doBindVariables fills
			// the ones that getSQLWhere produced from the same criteria.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			
			// The fetch size only sets the list's starting capacity; the list still grows past it,
			// for example to 25 entries when the fetch size is 10.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);

				// index starts on column 1, the ID, and is pre-incremented, so the first read is
				// column 2 (UNIQUEITEM_ID) and the last is column 13 (TIMESTAMP).
				int index = 1;

				UniqueORPackContents uniqueorpackcontents = new UniqueORPackContents(
						id);

				long uniqueItemId = rs.getLong(++index);
				// getLong yields 0 for SQL NULL, so wasNull is what separates a missing link from
				// an ID of 0; linked objects are built from the ID alone and are not loaded.
				if (rs.wasNull()) {
					uniqueorpackcontents.setUniqueItem(null);
				} else {
					uniqueorpackcontents
							.setUniqueItem(new UniqueItemNonPool(uniqueItemId));
				}

				// getInt yields 0 for NULL, and createOrStore writes 0 or negative values back as
				// NULL, so 0 consistently means "not set" for sequence, row and position.
				uniqueorpackcontents.setPackSequence(rs.getInt(++index));
				uniqueorpackcontents.setRowNumber(rs.getInt(++index));
				uniqueorpackcontents.setPositionNumber(rs.getInt(++index));

				long productId = rs.getLong(++index);
				if (rs.wasNull()) {
					uniqueorpackcontents.setProduct(null);
				} else {
					uniqueorpackcontents.setProduct(new Product(productId));
				}

				long sizeDefinitionId = rs.getLong(++index);
				if (rs.wasNull()) {
					uniqueorpackcontents.setSizeDefinition(null);
				} else {
					uniqueorpackcontents.setSizeDefinition(new SizeDefinition(
							sizeDefinitionId));
				}

				long finishingMethodId = rs.getLong(++index);
				if (rs.wasNull()) {
					uniqueorpackcontents.setFinishingMethod(null);
				} else {
					uniqueorpackcontents
							.setFinishingMethod(new FinishingMethod(
									finishingMethodId));
				}

				uniqueorpackcontents.setRemark(rs.getString(++index));
				uniqueorpackcontents.setLotNumber(rs.getString(++index));
				uniqueorpackcontents.setQtyNonUnique(rs.getInt(++index));

				// These two audit columns are the ones createOrStore fills with the acting user
				// and the current time.
				uniqueorpackcontents.setSystemUserID(rs.getLong(++index));
				uniqueorpackcontents.setTimestamp(rs.getTimestamp(++index));

				al.add(uniqueorpackcontents);
			}
		} catch (Exception e) {
			// Any failure while querying or mapping goes to the handler; if the handler returns,
			// al is null when the failure came before the list was created, or holds the rows read
			// so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Closing sits in its own try so a failure while closing is also routed to the
				// handler instead of escaping the finally block.
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Load information for a persistent object
	 * @param stmt the PreparedStatement used to get the requested record
	 * @param po the PersistentObject to load data in
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackContents po)
			throws Exception {
		int index = 1;
		UniqueORPackContents uniqueorpackcontents = po;

		// The statement is the single-row select built in the constructor, whose only placeholder
		// is the record ID.
		stmt.setLong(1, uniqueorpackcontents.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2 because the object already carries its ID;
				// post-increment here reads the same columns that getCollection reads with
				// pre-increment.
				index = 2;

				long uniqueItemId = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueorpackcontents.setUniqueItem(null);
				} else {
					uniqueorpackcontents
							.setUniqueItem(new UniqueItemNonPool(uniqueItemId));
				}

				uniqueorpackcontents.setPackSequence(rs.getInt(index++));
				uniqueorpackcontents.setRowNumber(rs.getInt(index++));
				uniqueorpackcontents.setPositionNumber(rs.getInt(index++));

				long productId = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueorpackcontents.setProduct(null);
				} else {
					uniqueorpackcontents.setProduct(new Product(productId));
				}

				long sizeDefinitionId = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueorpackcontents.setSizeDefinition(null);
				} else {
					uniqueorpackcontents.setSizeDefinition(new SizeDefinition(
							sizeDefinitionId));
				}

				long finishingMethodId = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueorpackcontents.setFinishingMethod(null);
				} else {
					uniqueorpackcontents
							.setFinishingMethod(new FinishingMethod(
									finishingMethodId));
				}

				uniqueorpackcontents.setRemark(rs.getString(index++));
				uniqueorpackcontents.setLotNumber(rs.getString(index++));
				uniqueorpackcontents.setQtyNonUnique(rs.getInt(index++));

				uniqueorpackcontents.setSystemUserID(rs.getLong(index++));
				uniqueorpackcontents.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND,
				// so callers can tell a missing record apart from other SQL errors.
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed here; the statement was passed in and stays with the
			// caller.
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Create or Store a new persistent object
	 * @param stmt the PreparedStatement to write the information to
	 * @param po the object we have to write in the database
	 * @param sysUserID the user who generated the action
	 * @param createOperation true if record has to be created, or false if record has to be modified
	 * @return record ID
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {

		// id remains 0 on an update, so only create returns a meaningful value.
		long id = 0;
		int index = 1;

		UniqueORPackContents uniqueorpackcontents = (UniqueORPackContents) po;

		if (createOperation) {

			try {
				// The new key comes from getTableNextID for this table; any failure is replaced by
				// an SQLException carrying the localized msgFail_to_get_nextID text, and the
				// original cause is not attached.
				id = this.getTableNextID(Transaction.getConnection(),
						"UNIQUEORPACKCONTENTS");
			} catch (Exception ex) {
				throw new SQLException(this.getResourceBundle().getString(
						"msgFail_to_get_nextID"));
			}
			// The ID is set on the object before the insert, so the caller sees it once create
			// returns, and it is bound as parameter 1, the ID column of the INSERT.
			uniqueorpackcontents.setID(id);
			stmt.setLong(1, uniqueorpackcontents.getID());
			// On insert the data columns start at parameter 2; the UPDATE has no ID in its SET
			// list, so there index stays 1 and UNIQUEITEM_ID is parameter 1.
			index++;
		}
		if (uniqueorpackcontents.getUniqueItem() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueorpackcontents.getUniqueItem().getID());
		}
		// Sequence, row and position are stored only when positive; for example packSequence 3 is
		// written as 3, while 0 or -1 becomes NULL.
		if (uniqueorpackcontents.getPackSequence() > 0) {
			stmt.setInt(index++, uniqueorpackcontents.getPackSequence());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		if (uniqueorpackcontents.getRowNumber() > 0) {
			stmt.setInt(index++, uniqueorpackcontents.getRowNumber());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		if (uniqueorpackcontents.getPositionNumber() > 0) {
			stmt.setInt(index++, uniqueorpackcontents.getPositionNumber());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		if (uniqueorpackcontents.getProduct() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueorpackcontents.getProduct().getID());
		}
		if (uniqueorpackcontents.getSizeDefinition() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueorpackcontents.getSizeDefinition()
					.getID());
		}
		if (uniqueorpackcontents.getFinishingMethod() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueorpackcontents.getFinishingMethod()
					.getID());
		}
		stmt.setString(index++, uniqueorpackcontents.getRemark());
		stmt.setString(index++, uniqueorpackcontents.getLotNumber());
		// Unlike the sequence fields, the non-unique quantity is always bound as a number, so 0 is
		// stored as 0 rather than NULL.
		stmt.setInt(index++, uniqueorpackcontents.getQtyNonUnique());

		// The audit user comes from the caller and the time from the application server's clock,
		// not from the database.
		stmt.setLong(index++, sysUserID);

		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// For an update the record ID fills the thirteenth placeholder, the one in the WHERE
		// clause.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		// execute
		int rows = stmt.executeUpdate();

		// test for success
		if (!createOperation && rows == 0) {
			// An update that touches no row raises the same NO_DATA_FOUND error as loadInfo; an
			// insert's row count is not checked.
			throw new SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Create a new persistent object
	 * @param stmt the PreparedStatement to write the information to
	 * @param po the object we have to write in the database
	 * @param sysUserID the user who generated the action
	 * @return record ID
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueORPackContents po,
			long sysUserID) throws Exception {
		// Delegates to createOrStore in insert mode, which assigns and returns the new ID.
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Store a persistent object
	 * @param stmt the PreparedStatement to write the information to
	 * @param po the object we have to write in the database
	 * @param sysUserID the user who generated the action
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueORPackContents po,
			long sysUserID) throws Exception {
		// Delegates to createOrStore in update mode; the ID on the object selects the row.
		createOrStore(stmt, po, sysUserID, false);
	}

	// Methods used to obtain the SQL commands for the specific persistence

	private static String getSQLSelectAll() {
		// getCollection depends on this column order, reading ID first and TIMESTAMP thirteenth.
		return " select UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, PACKSEQUENCE, rownumber, positionnumber, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, REMARK, LOTNUMBER, QTYNONUNIQUE, SYSTEMUSER_ID, TIMESTAMP  from UNIQUEORPACKCONTENTS  where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		// Same columns as the collection query, narrowed to one ID bound as the only parameter.
		return " select UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, PACKSEQUENCE, rownumber, positionnumber, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, REMARK, LOTNUMBER, QTYNONUNIQUE, SYSTEMUSER_ID, TIMESTAMP  from UNIQUEORPACKCONTENTS  where UNIQUEORPACKCONTENTS_ID = ? ";
	}

	private static String getSQLInsert() {
		// The insert lists 13 columns and asks getParams for 13 parameters, one per column; the
		// two counts must change together.
		return new StringBuilder(
				" insert into UNIQUEORPACKCONTENTS  (UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, PACKSEQUENCE, rownumber, positionnumber, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, REMARK, LOTNUMBER, QTYNONUNIQUE, SYSTEMUSER_ID, TIMESTAMP )  values ( ")
				.append(getParams(13)).append(" )").toString();
	}

	private static String getSQLUpdate() {
		// Twelve SET placeholders plus the WHERE ID make 13 parameters; the ID is not in the SET
		// list, so store never changes a row's key.
		return " update UNIQUEORPACKCONTENTS  set  UNIQUEITEM_ID = ?, PACKSEQUENCE = ?, rownumber = ?, positionnumber = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, REMARK = ?, LOTNUMBER = ?, QTYNONUNIQUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where UNIQUEORPACKCONTENTS_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from UNIQUEORPACKCONTENTS where UNIQUEORPACKCONTENTS_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// Returns the audit columns while locking the row with FOR UPDATE until the surrounding
		// transaction ends.
		return " select SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKCONTENTS where UNIQUEORPACKCONTENTS_ID = ? for update ";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long addUniqueORPackContents(PersistentObject po)
			throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The incoming object must have a unique item, product, size definition and finishing
		// method, because their IDs are bound below without null checks.
		UniqueORPackContents uorp = (UniqueORPackContents) po;
		
		try {
			
			String sqlStatement = "SELECT uorp.uniqueorpackcontents_id, uorp.qtynonunique \n"
					+"FROM uniqueorpackcontents uorp \n"
					+"WHERE uorp.uniqueitem_id = ? \n";
			// The WHERE clause follows the NULL rules of createOrStore: a positive sequence is
			// compared with =, otherwise IS NULL is used, since = NULL never matches in SQL.
			sqlStatement += (uorp.getPackSequence() > 0 ?
						"      AND uorp.packsequence = ? " 
						: "      AND uorp.packsequence IS NULL ")	
					+"\n";
			// Row and position are decided together by the row number alone: with a positive row
			// both are compared by value, otherwise both must be NULL.
			sqlStatement += (uorp.getRowNumber() > 0 ?
						"      AND uorp.rownumber = ? AND uorp.positionnumber = ? "
						: "      AND uorp.rownumber IS NULL AND uorp.positionnumber IS NULL ")
					+"\n";
			sqlStatement += "      AND uorp.product_id = ? \n"
				          + "      AND uorp.sizedefinition_id = ? \n"
				          + "      AND uorp.finishingmethod_id = ? \n";
				
			// A lot number is compared case-insensitively, so "ab12" matches a stored "AB12"; a
			// null or empty lot number matches only rows whose lot number is NULL.
			sqlStatement += (uorp.getLotNumber() != null && uorp.getLotNumber().length() > 0 ?
						"      AND upper(uorp.lotnumber) = upper(?) \n"  : 
						"      AND uorp.lotnumber is null \n");
				
			Connection con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
				
			// Each optional placeholder is bound only under the same test that added its clause,
			// keeping the indexes in step; for example sequence 0, row 2 and an empty lot give six
			// parameters: item, row, position, product, size and finishing method.
			stmt.setLong(index++, uorp.getUniqueItem().getID());
			
			if(uorp.getPackSequence() > 0){
				stmt.setInt(index++, uorp.getPackSequence());
			}
			if(uorp.getRowNumber() > 0){
				stmt.setInt(index++, uorp.getRowNumber());
				stmt.setInt(index++, uorp.getPositionNumber());
			}
			stmt.setLong(index++, uorp.getProduct().getID());
			stmt.setLong(index++, uorp.getSizeDefinition().getID());
			stmt.setLong(index++, uorp.getFinishingMethod().getID());
			if(uorp.getLotNumber() != null && uorp.getLotNumber().length() > 0){
				stmt.setString(index++, uorp.getLotNumber());
			}
			
			rs = stmt.executeQuery();
			// Only the first matching row is used; any further matches are ignored.
			if (rs.next()) {
				// The matched row's ID replaces whatever ID the object had, so the returned value
				// points at the merged row.
				uorp.setID(rs.getLong(1));
				int lastQty = rs.getInt(2);
				// The lookup statement is closed before the variable is reused, because the
				// finally block closes only whatever stmt holds last.
				try {
					rs.close();
					stmt.close();
				} catch (SQLException sqle) {
					ExceptionHandlerServer.handle(sqle);
				}
				stmt = con.prepareStatement("update uniqueorpackcontents uorp set uorp.qtynonunique = ? where uorp.uniqueorpackcontents_id = ?");
				// The stored quantity and the incoming one are added, for example 4 stored plus 2
				// incoming gives 6; only QTYNONUNIQUE changes and the audit columns are left as
				// they were.
				stmt.setInt(1, lastQty + uorp.getQtyNonUnique());
				stmt.setLong(2, uorp.getID());
				stmt.executeUpdate();
				
			} else {
				// With no match the single-argument create from the base class inserts the object,
				// and the ID returned afterwards is whatever that insert leaves on it.
				create(uorp);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uorp.getID();
	}
		
	/**
	 * Links a scanned unique item to an UniqueORPackContents record,
	 * moves the unique item to its new stay and inserts the scan record.
	 * 
	 * @param uniqueORPackContents
	 * @param uniqueItemScanInfo
	 * @throws ServerArchipelException
	 */
	@Override
	public void assembleORPackContents(UniqueORPackContents uniqueORPackContents, UniqueItemScanInfo uniqueItemScanInfo) throws ServerArchipelException{
		
		// Three writes run in a fixed order on one connection: the link row, the unique item's
		// stay change, and the scan record.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {	
			// One timestamp is shared by the link row, the stay change and the scan;
			// stopAssembleORPackContents later finds the scan by matching SCANTIMESTAMP to the
			// link row's TIMESTAMP, so both must come from this single value.
			Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
			java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
			String sqlUPUC = " INSERT INTO UNIQUEORPACKUNIQUECONTENTS "
						   	+"(UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP ) "
						   	+"VALUES (?,?,?,?)";
			stmt = con.prepareStatement(sqlUPUC);
			stmt.setLong(1, uniqueORPackContents.getID());
			stmt.setLong(2, uniqueItemScanInfo.getId());
			stmt.setLong(3,getSysUserID());
			stmt.setTimestamp(4, currentTimestamp);
			stmt.executeUpdate();
			stmt.close();
			
			// The new stay depends on the pool item value: 3 uses getStayID(3, 30, ...), any other
			// value uses getStayID(1, 35, ...); -1 is only a starting value and is always
			// replaced.
			long stayID = -1; 
			if(uniqueItemScanInfo.getPoolItemValue() == 3){
				stayID = AppServer.getInstance().getStayID(3, 30, getSession().getLocale());
			}else{
				stayID = AppServer.getInstance().getStayID(1, 35, getSession().getLocale());
			}

			// Update Uniqueitem record
			String sqlUpdateUniqueItem = " UPDATE UNIQUEITEM SET PREVSTAY_ID = ?, STAY_ID =?, STAYCHANGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
										+ (uniqueItemScanInfo.getPoolItemValue() == 1 ? " , FINISHINGMETHOD_ID = ? " : "")
										+" WHERE UNIQUEITEM_ID = ?";
			// The UPDATE gains a FINISHINGMETHOD_ID placeholder only for pool item value 1, and
			// the binds below use the same test, so the statement takes six or seven parameters.
			stmt = con.prepareStatement(sqlUpdateUniqueItem);
			int idx = 1;
			// The item's current stay from the scan info becomes its previous stay, and the stay
			// chosen above becomes its current one.
			stmt.setLong(idx++,uniqueItemScanInfo.getStayID());
			stmt.setLong(idx++,stayID);
			stmt.setTimestamp(idx++,currentTimestamp);
			stmt.setLong(idx++,getSysUserID());
			stmt.setTimestamp(idx++,currentTimestamp);
			if(uniqueItemScanInfo.getPoolItemValue() == 1 ){
				stmt.setLong(idx++, uniqueItemScanInfo.getFinishingMethodID());
			}
			stmt.setLong(idx++,uniqueItemScanInfo.getId());					
			stmt.executeUpdate();
			stmt.close();
			
			// The in-memory scan info is updated after the database write and before the Scan is
			// built, so the scan records the new stay and the old one as its previous stay.
			uniqueItemScanInfo.setPrevStayID(uniqueItemScanInfo.getStayID());
			uniqueItemScanInfo.setStayID(stayID);
			
			//Insert scan record
			Scan scan = new Scan();
			// Business unit and scan station come from the current session, not from the scan
			// info.
			scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
			scan.setScanStation(getSession().getWorkstationCode());
			scan.setPrimaryID(uniqueItemScanInfo.getPrimaryID());
			scan.setUniqueItemLink( new UniqueItemLink(uniqueItemScanInfo.getId()));
			scan.setTimestamp(currentTimestamp);
			scan.setProductLink(new ProductLink(uniqueItemScanInfo.getProductID()));
			scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItemScanInfo.getSizeID()));
			scan.setStatus(new Status(uniqueItemScanInfo.getStatusID()));
			scan.setStay(new Stay(uniqueItemScanInfo.getStayID()));
			scan.setPrevStay(new Stay(uniqueItemScanInfo.getPrevStayID()));
			scan.setReasonCode(null);
			// A customer link is set only for a positive customer ID.
			if(uniqueItemScanInfo.getCustomerID() > 0){
				scan.setCustomerLink(new CustomerLink(uniqueItemScanInfo.getCustomerID()));
			}
			// Only pool item value 2 records the wearer, the distribution point and the
			// customer-owned flag; every other value records customerOwned as false and no wearer
			// or distribution point.
			if(uniqueItemScanInfo.getPoolItemValue() == 2)
			{
				scan.setCustomerOwned(uniqueItemScanInfo.isCustomerOwned());
				scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemScanInfo.getWearerConsID()));
				scan.setDistributionPointLink(new DistributionPointLink(uniqueItemScanInfo.getDepartmentID()));
			}
			else{
				scan.setCustomerOwned(false);
			}
			// Year comes from getYearNumberOfWeek rather than the calendar year, alongside the
			// week number and the day number from ABSUtil, all for today's date.
			scan.setYear(ABSUtil.getYearNumberOfWeek(currentDate));
			scan.setWeek(ABSUtil.getWeekNumber(currentDate));
			scan.setDayNo(ABSUtil.getABSDayOfWeek(currentDate));
			scan.setScanTimestamp(currentTimestamp);
			// Every scan written here carries transaction type 615.
			scan.setTransactionType(new TransactionType(615L));			
			
			genericCreate(scan);
				
		}
		catch (Exception e) {
			// a unique constraint violation means the item was already scanned
			if(e.getMessage() != null && e.getMessage().startsWith("ORA-00001")){
				// The test relies on the message text beginning with the Oracle error code; when
				// it matches, the localized msgID_Code_was_scanned text from ORPack_Res replaces
				// the database error and the handler is not called.
				ABSResourceBundle res1 = ABSResourceBundle.getBundle("ORPack_Res",this.getSession().getLocale());
				throw new ServerArchipelException(res1.getString("msgID_Code_was_scanned"));
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the last statement is closed here; the earlier ones were closed right after
			// their executeUpdate, and genericCreate manages its own.
			DbUtils.close(stmt);
		}
	}

	/** 
	 * Check if lotnumber does exists
	 * Check if this lotnumber is defined for packID and (product,size)
	 * Check the quantities
	 * If everything's fine, return remaining quantity
	 * 
	 */
	@Override
	public int lotNumberDefined(long packID, long productID, long sizeID, String lotNr)
	throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int qty = 0; 
		// Activity defaults to true and is set from the first query; it is overwritten only if a
		// used-quantity row is found.
		boolean productIsActive = true;
				
		try {			
			ABSResourceBundle res1 = ABSResourceBundle.getBundle("ORPack_Res",getSession().getLocale());
			String sqlStatement1 = "SELECT V.BUSINESSUNIT, V.QUANTITY, B.CODE, P.ACTIVE "
				+"\tFROM V_LOTNUMBERRECEIVED V LEFT OUTER JOIN PACKCONTENTSALTERNATIVE PAC "
				+"\t\t\tON PAC.PRODUCT_ID=V.PRODUCT_LINK_ID "
				+"\t\t\t\t\tAND PAC.SIZEDEFINITION_ID = V.SIZEDEFINITION_LINK_ID    "
				+"\t\t\tAND PAC.PACKCONTENTS_ID = ? , BUSINESSUNIT B, PRODUCT P "
				+"\tWHERE V.BUSINESSUNIT = B.BUSINESSUNIT_ID "
				+"\tAND V.PRODUCT_LINK_ID = ? "
				+"\tAND V.SIZEDEFINITION_LINK_ID = ? "
				+"\tAND LOTNUMBER = ? AND V.PRODUCT_LINK_ID = P.PRODUCT_ID";
			
			String sqlStatement2 = "SELECT V.QUANTITY "
				+ " FROM V_LOTNUMBERRECEIVED V "
				+ " WHERE LOTNUMBER = ? ";
			
			String sqlStatement3 = "SELECT V.QUANTITY, P.ACTIVE "
				+ " FROM V_LOTNUMBERUSED V, PRODUCT P "
				+ " WHERE V.BUSINESSUNIT_ID = ? "
				+ " AND V.PRODUCT_ID = ? "
				+ " AND V.SIZEDEFINITION_ID = ? "
				+ " AND V.LOTNUMBER = ? AND V.PRODUCT_ID = P.PRODUCT_ID";
				
			stmt = con.prepareStatement(sqlStatement1);
			stmt.setLong(1, packID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setString(4, lotNr);
			
			rs = stmt.executeQuery();
			// Only the first received row is checked, and its business unit must be the session's;
			// otherwise the error names the other unit's code.
			if (rs.next()) {
				if(rs.getLong(1) == this.getSession().getCurrentBusinessUnit().getID()){
					// Lotnumber received
					qty = rs.getInt(2);
					// ACTIVE is compared with "Y" ignoring case, so any other value, including
					// NULL, counts as inactive.
					productIsActive = "Y".equalsIgnoreCase(rs.getString(4));
				} else {
					throw new ServerArchipelException(res1.getString("msgLotNrBU") +" "+ rs.getString(3),"");
				}
			} else {
				// Check if number entered does not exists or is invalid, 
				// or is not a valid lot number for receiveing, 
				// or received for lot number for other deliveries
				rs.close();
				stmt.close();
				// The second query looks up the lot number alone, to tell a lot received for
				// another product or size apart from one that does not exist; both branches throw,
				// so code after this if runs only when the first query found a row in the
				// session's business unit.
				stmt = con.prepareStatement(sqlStatement2);
				stmt.setString(1, lotNr);
				rs = stmt.executeQuery();
				if (rs.next()) {					
					throw new ServerArchipelException(res1.getString("msgLotNrOtherPoductSize"),"");
				} else {
					// The number entered is invalid; it does not exists
					throw new ServerArchipelException(res1.getString("msgLotNrNotExists"),"");
				}
			}
			rs.close();
			stmt.close();
			
			// Check if you've get enough quantities left
			stmt = con.prepareStatement(sqlStatement3);
			// Used quantity is subtracted from the received one: received 10 and used 10 gives 0
			// and the already-delivered error, used 7 returns 3, and with no used row the full 10
			// is returned.
			stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setString(4, lotNr);
			rs = stmt.executeQuery();
			if (rs.next()) {					
				qty -= rs.getInt(1);
				if (qty <= 0) {
					// No left, all consumed
					throw new ServerArchipelException(res1.getString("msgLotAlreadyDelivered"),"");
				}
				// When a used row exists, activity is taken from its product join instead of the
				// first query's value.
				productIsActive = "Y".equalsIgnoreCase(rs.getString(2));
			}
			// Inactivity is checked after the quantity test, so an exhausted lot reports already
			// delivered even when its product is inactive.
			if(!productIsActive){
				throw new ServerArchipelException(res1.getString("msgProductIsInactive"), 
						res1.getString("msgProductIsInactive"));
			}
		} catch (Exception e) {
			// The validation exceptions thrown above are caught here too and passed to the handler
			// like database errors.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return qty;
	}

	
	/** 
	 * Check if lotnumber does exists
	 * Check if this lotnumber is defined for productId and sizeDefinitionId
	 * Check the quantities
	 * If everything's fine, return remaining quantity
	 * If not, throw ServerArchipelException
	 */
	@Override
	public int lotNumberDefinedForPackContent(long productId, long sizeDefinitionId, String lotNr) throws ServerArchipelException {
		ABSResourceBundle res1 = ABSResourceBundle.getBundle("ORPack_Res", getSession().getLocale());
		// Trimming makes a lot number of only spaces count as missing, and this check runs before
		// any database access.
		if (lotNr == null || "".equals(lotNr.trim())) {
			throw new ServerArchipelException(res1.getString("msgLotNrRequired"),"");
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		int quantity = 0; 
		long currentBusinessUnitId = getSession().getCurrentBusinessUnit().getID(); 
				
		try {
			String sqlStatement = "SELECT v.businessunit, b.code, p.active, v.quantity \n"
								+ "FROM v_lotnumberreceived v, businessunit b, product p \n"
								+ "WHERE v.lotnumber = ? \n"
								+ "      AND v.Businessunit = b.businessunit_id \n"
								+ "      AND v.product_link_id = p.product_id \n"
								+ "      AND v.product_link_id = ? \n"
								+ "      AND v.sizedefinition_link_id = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, lotNr);
			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, sizeDefinitionId);
			
			rs = stmt.executeQuery();
			// Columns are business unit, code, active and quantity; the code is read only when the
			// unit differs, for the error message.
			if (rs.next()) {
				idx = 1;
				long businessUnitId = rs.getLong(idx++);
				if (businessUnitId != currentBusinessUnitId) {
					String businessUnitCode = rs.getString(idx++);
					throw new ServerArchipelException(res1.getString("msgLotNrBU") +" "+ businessUnitCode,"");
				}
				
				// On the matching-unit path the code column was never read, so idx is moved past
				// it to reach ACTIVE in column 3.
				idx++;
				// Here an inactive product is rejected before the quantity is considered, unlike
				// lotNumberDefined, which checks quantity first.
				boolean productIsActive = "Y".equalsIgnoreCase(rs.getString(idx++));
				if (!productIsActive) {
					throw new ServerArchipelException(res1.getString("msgProductIsInactive"),"");
				}
				
				quantity = rs.getInt(idx++);
			} else {
				// Check if number entered does not exists or is invalid, 
				// or is not a valid lot number for receiveing, 
				// or received for lot number for other deliveries
				rs.close();
				stmt.close();
				
				// Same fallback as in lotNumberDefined: a lot known under another product or size
				// gets a different message from one that does not exist, and both throw.
				sqlStatement = "SELECT V.QUANTITY FROM V_LOTNUMBERRECEIVED V WHERE LOTNUMBER = ?"; 
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setString(idx++, lotNr);
				rs = stmt.executeQuery();
				if (rs.next()) {					
					throw new ServerArchipelException(res1.getString("msgLotNrOtherPoductSize"),"");
				} else {
					// The number entered is invalid; it does not exists
					throw new ServerArchipelException(res1.getString("msgLotNrNotExists"),"");
				}
			}
			rs.close();
			stmt.close();
			
			sqlStatement = "SELECT v.quantity \n"
						 + "FROM v_lotnumberused v \n"
						 + "WHERE v.businessunit_id = ? \n"
						 + "      AND v.lotnumber = ? \n"
						 + "      AND v.product_id = ? \n"
						 + "      AND v.sizedefinition_id = ? \n";
			// The used quantity is limited to the session's business unit; no row means nothing
			// has been consumed and the full received quantity is returned.
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, currentBusinessUnitId);
			stmt.setString(idx++, lotNr);
			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, sizeDefinitionId);
			
			rs = stmt.executeQuery();
			if (rs.next()) {					
				// For example received 12 and used 5 returns 7, while used 12 or more throws the
				// already-delivered error.
				quantity -= rs.getInt(1);
				if (quantity <= 0) {
					// No left, all consumed
					throw new ServerArchipelException(res1.getString("msgLotAlreadyDelivered"),"");
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return quantity;
	}

	
	/**
	 * Mehtod will be used to delete:
	 * - all scans
	 * - all records from UNIQUEORPACKUNIQUECONTENTS 
	 * - all records from UNIQUEORPACKCONTENTS
	 * 
	 * based on UNIQUEITEMID, and to put the contained unique items back to their previous stay
	 * 
	 * @param uniqueORPackID
	 * @throws ServerArchipelException
	 */
	@Override
	public void stopAssembleORPackContents(long uniqueORPackID) throws ServerArchipelException{
		
		// Items and their link timestamps are read before anything is deleted, because the deletes
		// remove the rows that identify which items and scans to restore.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		PreparedStatement stmt1 = null;
		ResultSet rs = null;
		try {
			Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis()); 	
			
			// Holds one UniqueItemNonPool per linked item, carrying only its ID, link timestamp,
			// previous stay and primary ID.
			ArrayList upucID = new ArrayList();

			String sqlUPUCID = " SELECT UPUC.UNIQUEITEM_ID, UPUC.TIMESTAMP, U.PREVSTAY_ID, U.PRIMARYID "
							+ " FROM UNIQUEORPACKUNIQUECONTENTS UPUC , UNIQUEITEM U "
							+ " WHERE UPUC.UNIQUEITEM_ID = U.UNIQUEITEM_ID AND "
							+ " UPUC.UNIQUEORPACKCONTENTS_ID IN (SELECT UPC.UNIQUEORPACKCONTENTS_ID FROM UNIQUEORPACKCONTENTS UPC WHERE UPC.UNIQUEITEM_ID = ?)";
			// The parameter is compared with UNIQUEORPACKCONTENTS.UNIQUEITEM_ID, the pack's own
			// unique item, not with a contents row ID.
			stmt = con.prepareStatement(sqlUPUCID);
			stmt.setLong(1, uniqueORPackID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItem u = new UniqueItemNonPool();
				u.setID(rs.getLong(1));
				// The timestamp field here holds the link row's TIMESTAMP, not the item's own, and
				// is later matched against SCAN.SCANTIMESTAMP.
				u.setTimestamp(rs.getTimestamp(2));
				// A NULL PREVSTAY_ID is read as 0 here, since wasNull is not checked.
				u.setPrevStay(new Stay(rs.getLong(3)));
				u.setPrimaryID(rs.getString(4));
				upucID.add(u);
			}
			
			rs.close();
			stmt.close();
			
			// Link rows are deleted before the contents rows they point to, because the subquery
			// finds them through those contents rows; in the other order it would match nothing.
			String sqlUPUC = " DELETE FROM UNIQUEORPACKUNIQUECONTENTS UPUC"
							+" WHERE UPUC.UNIQUEORPACKCONTENTS_ID" 
							+" IN (SELECT UPC.UNIQUEORPACKCONTENTS_ID FROM UNIQUEORPACKCONTENTS UPC"
							+" WHERE UPC.UNIQUEITEM_ID = ?)";
			stmt = con.prepareStatement(sqlUPUC);
			stmt.setLong(1, uniqueORPackID);
			stmt.executeUpdate();
			stmt.close();
			
			// Deletes every contents row of the pack, including rows that only hold non-unique
			// quantities.
			String sqlUPC = " DELETE FROM UNIQUEORPACKCONTENTS UPC WHERE UPC.UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlUPC);
			stmt.setLong(1, uniqueORPackID);
			stmt.executeUpdate();
			stmt.close();
			
			// Update UniqueItem
			String sqlUpdateUniqueItem = " UPDATE UNIQUEITEM SET PREVSTAY_ID = ?, STAY_ID = PREVSTAY_ID, STAYCHANGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
										+" WHERE UNIQUEITEM_ID = ?";
			// SET expressions use the row's old values, so STAY_ID gets the old PREVSTAY_ID while
			// PREVSTAY_ID gets the bound value, which is that same previous stay; for example
			// previous 5 and current 9 become 5 and 5.
			stmt = con.prepareStatement(sqlUpdateUniqueItem);
			
			//Delete from SCAN table
			String sqlDeleteScan = " DELETE FROM SCAN S" 
								 + " WHERE S.PRIMARYID = ? AND S.BUSINESSUNIT_ID = ? AND S.SCANTIMESTAMP = ? AND S.TREATMENTTYPE_ID IS NULL ";		
			// Prepared once and reused for each item, this deletes only scans with the item's
			// primary ID, the session's business unit, a scan time equal to the link timestamp,
			// and no treatment type.
			stmt1 = con.prepareStatement(sqlDeleteScan);
			
			// When the pack had no linked items the list is empty and no item or scan is touched.
			for (Iterator it = upucID.iterator();it.hasNext();) {
				UniqueItem u = (UniqueItem) it.next();

				stmt.setLong(1, u.getPrevStay().getID());
				stmt.setTimestamp(2, currentTimestamp);
				stmt.setLong(3,getSysUserID());
				stmt.setTimestamp(4,currentTimestamp);
				stmt.setLong(5, u.getID());
				stmt.executeUpdate();
				
				//Delete from SCAN table
				stmt1.setString(1, u.getPrimaryID());
				stmt1.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
				stmt1.setTimestamp(3, u.getTimestamp());
				stmt1.executeUpdate();
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			try 
			{
				// stmt1 is closed separately because DbUtils.close here receives only the result
				// set and the first statement.
				DbUtils.close(rs, stmt);
				if(stmt1 != null){
					stmt1.close();
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}
	
	/**
	 * Get all PackContents info for Assemble Pack screen
	 * 
	 * @param uniqueORPackId - UNIQUEITEM_ID of the assembled pack
	 * @param packProductId - PACKCONTENTS.PACK_ID
	 * @param deliveryDate
	 */
	@Override
	public ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(long uniqueORPackId, long packProductId, java.sql.Date deliveryDate) throws ServerArchipelException {
		// Builds one DTO per pack contents line active on the delivery date, with descriptions in
		// the session language and counts of what is already assembled into the given pack item.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;	
		ArrayList<DTOAssemblePackContents> ret = null;

		try {
			// The four counts split by coding: non-unique lines sum QTYNONUNIQUE for the line
			// itself or through its alternatives, uniquely coded lines count distinct linked
			// items, and the two counts that do not fit the coding are 0. The NULL-safe
			// comparisons are needed because createOrStore stores unset sequence, row and position
			// as NULL. hasAlternatives is NULL when the line has no alternatives.
			String sqlStatement = "SELECT pc.packcontents_id, pc.packsequence \n"
					  + "       , pc.product_id, p.code \n"
					  + "       , (SELECT pd.description FROM product_desc pd WHERE pd.product_id = p.product_id AND pd.language_id = ?) \n"
					  + "       , (SELECT pd.longdescription FROM product_desc pd WHERE pd.product_id = p.product_id AND pd.language_id = ?) \n"
					  + "       , p.lotnumberrequired \n"
					  + "       , pc.sizedefinition_id, s.code \n"
					  + "       , (SELECT sd.description FROM sizedefinition_desc sd WHERE sd.sizedefinition_id = pc.sizedefinition_id AND sd.language_id = ?) \n"
					  + "       , pc.finishingmethod_id, f.code \n"
					  + "       , (SELECT fd.description FROM Finishingmethod_Desc fd WHERE fd.finishingmethod_id = pc.finishingmethod_id AND fd.language_id = ?) \n"
					  + "       , f.color \n"
					  + "       , pc.amount, pc.remark, pc.uniquelycoded, pc.allowpackcontents, p.packtype, pc.pack_id, pc.rownumber, pc.positionnumber \n"
					  + "       , (CASE WHEN pc.uniquelycoded = 'N' THEN COALESCE( \n"
					  + "           (SELECT /*+index(upc XIF1UNIQUEORPACKCONTENTS)*/  SUM(upc.qtynonunique) \n"
				      + "            FROM Uniqueorpackcontents upc \n"
				      + "            WHERE upc.uniqueitem_id = ? \n"
				      + "                  AND ( (pc.packsequence IS NULL AND upc.packsequence IS NULL) OR (upc.packsequence = pc.packsequence) ) \n"
				      + "                  AND ( (pc.rownumber IS NULL AND upc.rownumber IS NULL) OR (upc.rownumber = pc.rownumber) ) \n"
				      + "                  AND ( (pc.positionnumber IS NULL AND upc.positionnumber IS NULL) OR (upc.positionnumber = pc.positionnumber) ) \n"
				      + "                  AND upc.product_id = pc.product_id \n"
				      + "                  AND upc.sizedefinition_id = pc.sizedefinition_id \n"
				      + "                  AND upc.finishingmethod_id = pc.finishingmethod_id), 0) \n"
				      + "          ELSE 0 END) qtyNonUniquePC \n"
					  + "       , (CASE WHEN pc.uniquelycoded = 'N' THEN COALESCE( \n"
				      + "           (SELECT /*+index(upc XIF1UNIQUEORPACKCONTENTS)*/ SUM(upc.qtynonunique) \n"
				      + "            FROM Uniqueorpackcontents upc, packcontentsalternative pca\n"
				      + "            WHERE upc.uniqueitem_id = ? \n"
				      + "                  AND ( (pc.packsequence IS NULL AND upc.packsequence IS NULL) OR (upc.packsequence = pc.packsequence) )\n"
				      + "                  AND ( (pc.rownumber IS NULL AND upc.rownumber IS NULL) OR (upc.rownumber = pc.rownumber) ) \n"
				      + "                  AND ( (pc.positionnumber IS NULL AND upc.positionnumber IS NULL) OR (upc.positionnumber = pc.positionnumber) ) \n"
				      + "                  AND pca.packcontents_id = pc.packcontents_id \n"
				      + "                  AND upc.product_id = pca.product_id \n"
				      + "                  AND upc.sizedefinition_id = pca.sizedefinition_id\n"
				      + "                  AND upc.finishingmethod_id = pc.finishingmethod_id), 0) \n"
				      + "          ELSE 0 END) qtyNonUniquePCA \n"
					  + "       , (CASE WHEN pc.uniquelycoded = 'Y' THEN COALESCE( \n"
				      + "           (SELECT /*+index(upc XIF1UNIQUEORPACKCONTENTS)*/ COUNT(DISTINCT upuc.uniqueitem_id) \n"
				      + "            FROM uniqueorpackcontents upc, uniqueorpackuniquecontents upuc \n"
				      + "            WHERE upc.uniqueorpackcontents_id = upuc.uniqueorpackcontents_id \n"
				      + "                  AND upc.uniqueitem_id = ? \n"
				      + "                  AND ( (pc.packsequence IS NULL AND upc.packsequence IS NULL) OR (upc.packsequence = pc.packsequence) )\n"
				      + "                  AND ( (pc.rownumber IS NULL AND upc.rownumber IS NULL) OR (upc.rownumber = pc.rownumber) ) \n"
				      + "                  AND ( (pc.positionnumber IS NULL AND upc.positionnumber IS NULL) OR (upc.positionnumber = pc.positionnumber) ) \n"
				      + "                  AND upc.product_id = pc.product_id \n"
				      + "                  AND upc.sizedefinition_id = pc.sizedefinition_id \n"
				      + "                  AND upc.finishingmethod_id = pc.finishingmethod_id), 0) \n"
				      + "          ELSE 0 END) qtyUniquePC \n"
					  + "       , (CASE WHEN pc.uniquelycoded = 'Y' THEN COALESCE( \n"
				      + "           (SELECT /*+index(upc XIF1UNIQUEORPACKCONTENTS)*/ COUNT(DISTINCT upuc.uniqueitem_id) \n"
				      + "            FROM uniqueorpackcontents upc, uniqueorpackuniquecontents upuc, packcontentsalternative pca \n"
				      + "            WHERE upc.uniqueorpackcontents_id = upuc.uniqueorpackcontents_id \n"
				      + "                  AND upc.uniqueitem_id = ? \n"
				      + "                  AND ( (pc.packsequence IS NULL AND upc.packsequence IS NULL) OR (upc.packsequence = pc.packsequence) ) \n"
				      + "                  AND ( (pc.rownumber IS NULL AND upc.rownumber IS NULL) OR (upc.rownumber = pc.rownumber) ) \n"
				      + "                  AND ( (pc.positionnumber IS NULL AND upc.positionnumber IS NULL) OR (upc.positionnumber = pc.positionnumber) ) \n"
				      + "                  AND pca.packcontents_id = pc.packcontents_id \n"
				      + "                  AND upc.product_id = pca.product_id \n"
				      + "                  AND upc.sizedefinition_id = pca.sizedefinition_id \n"
				      + "                  AND upc.finishingmethod_id = pc.finishingmethod_id), 0) \n"
				      + "          ELSE 0 END) qtyUniquePCA \n"	
					  + "       , (SELECT MIN(pca.packcontentsalternative_id) FROM packcontentsalternative pca WHERE pca.packcontents_id = pc.packcontents_id) hasAlternatives \n"			  
					  + "FROM packcontents pc, product p, Sizedefinition s, finishingmethod f \n"
					  + "WHERE pc.pack_id = ? \n"
					  + "      AND pc.dateactive <= ? \n"
					  + "      AND pc.dateinactive > ? \n"
					  + "      AND pc.product_id = p.product_id \n"
					  + "      AND pc.sizedefinition_id = s.sizedefinition_id \n"
					  + "      AND pc.finishingmethod_id = f.finishingmethod_id \n"
					  + "ORDER BY pc.rownumber, pc.positionnumber \n";

			stmt = con.prepareStatement(sqlStatement);
			long languageId = getSession().getCurrentLanguage().getID();
			int idx = 1;
			// Bind order follows the text: four language IDs for the description subqueries, four
			// pack item IDs for the count subqueries, then the pack product and the delivery date
			// twice, so a line counts as active when dateactive is on or before the date and
			// dateinactive is after it.
			stmt.setLong(idx++, languageId);
			stmt.setLong(idx++, languageId);
			stmt.setLong(idx++, languageId);
			stmt.setLong(idx++, languageId);
			stmt.setLong(idx++, uniqueORPackId);
			stmt.setLong(idx++, uniqueORPackId);
			stmt.setLong(idx++, uniqueORPackId);
			stmt.setLong(idx++, uniqueORPackId);
			stmt.setLong(idx++, packProductId);
			stmt.setDate(idx++, deliveryDate);
			stmt.setDate(idx++, deliveryDate);
			
			rs = stmt.executeQuery();
			// The list is created only after the query succeeds, so a query with no matching lines
			// gives an empty list.
			ret = new ArrayList<DTOAssemblePackContents>();
			DTOAssemblePackContents dto = null;
			while (rs.next()) {
				idx = 1;
				dto = new DTOAssemblePackContents(rs.getLong(idx++));
				dto.setPackSequence(rs.getShort(idx++));
				// The product DTO takes columns 3 to 6: ID, code, description and long
				// description.
				dto.setProduct(new DTOCodeDescription(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++), rs.getString(idx++)));
				// Here "Y" is compared case-sensitively, unlike the ACTIVE checks in the
				// lot-number methods.
				dto.setLotNumberRequired("Y".equals(rs.getString(idx++)));
				dto.setSizeDefinition(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				dto.setFinishingMethod(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				dto.setFinMethodColor(rs.getString(idx++));
				dto.setAmount(rs.getInt(idx++));
				dto.setRemark(rs.getString(idx++));
				dto.setUniquelyCoded("Y".equals(rs.getString(idx++)));
				dto.setAllowPackContents(rs.getByte(idx++));
				dto.setPackType(rs.getInt(idx++));
				dto.setPackID(rs.getLong(idx++));
				dto.setRowNumber(rs.getInt(idx++));
				dto.setPositionNumber(rs.getInt(idx++));
				dto.setQtyAssembledNonUniquePc(rs.getInt(idx++));
				dto.setQtyAssembledNonUniquePca(rs.getInt(idx++));
				dto.setQtyAssembledUniquePc(rs.getInt(idx++));
				dto.setQtyAssembledUniquePca(rs.getInt(idx++));
				// The value of column 27 is discarded; only wasNull matters, since the MIN
				// subquery is NULL exactly when no alternative exists.
				rs.getLong(idx++);
				if(rs.wasNull()){
					dto.setAlternatives(false);
				}else{
					dto.setAlternatives(true);
				}
				ret.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return ret;
	}
		

	/**
	 * This method is used to count no. of records created in (UNIQUEORPACKUNIQUECONTENTS) for a packSequence in the UniqueORPack item  
	 * 
	 * @param packSeqNumber 
	 * @param uniqueOrPack_ID
	 * @return noOfUniqueORPackUniqueContents, the number of records in UNIQUEORPACKUNIQUECONTENTS created for a packSequence in UniqueORPack
	 * @throws ServerArchipelException
	 */
	@Override
	public int countUniqueORPackUniqueContentsCreatedForUniqueItemInPack(short packSeqNumber, long uniqueOrPack_ID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackContents pc = null;
		int noOfUniqueORPackUniqueContents = 0;
		try 
		{
			// Counts link rows of the pack item's contents rows with the given sequence; because
			// the sequence is compared with =, rows stored with a NULL sequence, which is what
			// createOrStore writes for 0 or less, are never counted.
			String sqlStatement = "SELECT COUNT(UPUC.UNIQUEITEM_ID)\n"
								+ "  FROM UNIQUEORPACKCONTENTS UPC, UNIQUEORPACKUNIQUECONTENTS UPUC\n"
								+ " WHERE UPUC.UNIQUEORPACKCONTENTS_ID = UPC.UNIQUEORPACKCONTENTS_ID\n"
								+ "   AND UPC.Packsequence = ? \n"
								+ "   AND UPC.Uniqueitem_Id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setShort(1, packSeqNumber);
			stmt.setLong(2, uniqueOrPack_ID);
			rs = stmt.executeQuery();
			// COUNT always yields one row, so the branch runs whenever the query succeeds and
			// gives 0 when nothing is linked.
			if (rs.next()) 
			{
				noOfUniqueORPackUniqueContents = rs.getInt(1);
			}
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			try 
			{
				DbUtils.close(rs, stmt);
			} 
			catch (Exception e) 
			{
				// A failure while closing resets the count to 0 before it is handled.
				noOfUniqueORPackUniqueContents = 0;
				ExceptionHandlerServer.handle(e);
			}
		}
		return noOfUniqueORPackUniqueContents;	
	}

}
