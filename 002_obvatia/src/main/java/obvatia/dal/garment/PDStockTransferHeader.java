/*
 * Maps rows of STOCKTRANSFERHEADER to StockTransferHeader objects and back, as a persistence
 * delegate whose base class runs the SQL strings this class prepares. The constructor fills the
 * inherited LOAD, CREATE, STORE and REMOVE statements. create and store both go through
 * createOrStore, which binds the 21 columns in the order those statements list them. loadInfo and
 * getCollection read rows through fromRSToStockTransferHeader, which depends on the column order
 * of LOAD_ALL. Referenced work orders, stock rooms, business units, purchase orders and users come
 * back as objects holding only an ID, and loadDetails fills them afterwards; the remaining methods
 * run targeted lookups and updates against the same table.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Holds no instance state besides the SQL strings, so every method reads or writes through the
 * connection returned by Transaction.getConnection() or through a statement passed in by the
 * caller.
 */
@Repository
public final class PDStockTransferHeader extends PersistenceDelegate<StockTransferHeader> 
								implements IPDStockTransferHeader{

    /**
     * The column order here is fixed: fromRSToStockTransferHeader reads columns by position 1 to
     * 21, so adding or moving a column needs a matching change there. The "where 0=0" lets LOAD
     * and getCollection append further conditions with " and " without checking whether a
     * condition already exists.
     */
    private final String LOAD_ALL =
    		" select STOCKTRANSFERHEADER_ID, STOCKDELIVERYWORKORDER_ID, SOURCESTOCKROOM_ID, SOURCEBUSINESSUNIT_ID, "
    	  + " TARGETSTOCKROOM_ID, TARGETBUSINESSUNIT_ID, INTERNALPURCHASEORDERHEADER_ID, TRANSFERTYPE, "
    	  + " ACCEPTED, DATECREATED, DATEDELIVERED, DATEACCEPTED, "
		  + " DATEREJECTED, DATECANCELLED, CREATIONUSER_ID, CONFIRMATIONUSER_ID, "
		  + " COMPLETIONUSER_ID, REJECTIONUSER_ID, CANCELLATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP "
    	  + " from STOCKTRANSFERHEADER " + " where 0=0 ";

    public PDStockTransferHeader() {
        // loadInfo binds the header ID to this single placeholder.
        LOAD = LOAD_ALL + " and STOCKTRANSFERHEADER_ID = ? ";

    	// The column list starts with the ID, so createOrStore binds the newly allocated ID as
    	// parameter 1 and the row timestamp as parameter 21.
    	CREATE = " insert into STOCKTRANSFERHEADER ( STOCKTRANSFERHEADER_ID, STOCKDELIVERYWORKORDER_ID, SOURCESTOCKROOM_ID,"
		        +		" SOURCEBUSINESSUNIT_ID, "
    			+		" TARGETSTOCKROOM_ID, TARGETBUSINESSUNIT_ID, INTERNALPURCHASEORDERHEADER_ID, TRANSFERTYPE, "
    			+		" ACCEPTED, DATECREATED, DATEDELIVERED, DATEACCEPTED, "
    			+		" DATEREJECTED, DATECANCELLED, CREATIONUSER_ID, CONFIRMATIONUSER_ID, "
    			+		" COMPLETIONUSER_ID, REJECTIONUSER_ID, CANCELLATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP"
    			+		" ) values ( " + getParams(21) + " ) ";

        // The ID comes last in this statement, so the update binds the 20 set values first and the
        // header ID as parameter 21.
        STORE  = " update STOCKTRANSFERHEADER " + " set " +
        		" StockDeliveryWorkOrder_ID = ?, SourceStockroom_ID = ?, SourceBusinessUnit_ID = ?, " +
        		" TargetStockroom_ID = ?, TargetBusinessUnit_ID = ?, InternalPurchaseOrderHeader_ID = ?, TransferType = ?, " +
		  		" Accepted = ?, DateCreated = ?, DateDelivered = ?, DateAccepted = ?, " +
				" DateRejected = ?, DateCancelled = ?, CreationUser_ID = ?, ConfirmationUser_ID = ?, " +
				" CompletionUser_ID = ?, RejectionUser_ID = ?, CancellationUser_ID = ?, SystemUser_ID = ? "
				+ ", TIMESTAMP = ?"
				+ " where StockTransferHeader_ID = ? ";
        
        REMOVE = "delete from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";

    }

    /**
     * Expects exactly one row for the bound ID. An empty result raises an SQLException carrying
     * NO_DATA_FOUND, and only the first row is read. The result set is closed here, but the
     * statement belongs to the caller.
     */
    @Override
	public void loadInfo(PreparedStatement stmt, StockTransferHeader po)
            throws Exception {

		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			this.fromRSToStockTransferHeader(rs, po);
		} finally {
			DbUtils.close(rs);
		}
    }

	/**
	 * The delivery work order, source stock room and source business unit are loaded without a
	 * null check, so the header must carry them. The other references map nullable columns and are
	 * loaded only when present.
	 */
	@Override
	public void loadDetails(StockTransferHeader sth) throws ServerArchipelException {
		genericLoadInfo(sth.getStockDeliveryWorkOrder());
		genericLoadInfo(sth.getSourceStockroom());
		if (sth.getTargetStockroom() != null)
			genericLoadInfo(sth.getTargetStockroom());
		genericLoadInfo(sth.getSourceBusinessUnit());
		if(sth.getTargetBusinessUnit() != null)
			genericLoadInfo(sth.getTargetBusinessUnit());
		if (sth.getInternalPurchaseOrderHeader() != null)
			genericLoadInfo(sth.getInternalPurchaseOrderHeader());
		if(sth.getCreationUser() != null)
			genericLoadInfo(sth.getCreationUser());
		if(sth.getConfirmationUser() != null)
			genericLoadInfo(sth.getConfirmationUser());
		if(sth.getCompletionUser() != null)
			genericLoadInfo(sth.getCompletionUser());
		if(sth.getRejectionUser() != null)
			genericLoadInfo(sth.getRejectionUser());
		if(sth.getCancellationUser() != null)
			genericLoadInfo(sth.getCancellationUser());
	}

    /**
     * Runs LOAD_ALL with the clause built from the criteria appended. Variables are bound only
     * when a clause exists, which keeps the placeholder count equal to the bound count. Each row
     * becomes a new header.
     */
    @Override
    public ArrayList<StockTransferHeader> getCollection(SelectionCriteria sc)	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StockTransferHeader> al = null;
        try {
			
            String sqlStatement = LOAD_ALL;

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement + " AND " + sqlWhere;
			
            stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) doBindVariables(stmt, sc);
			
			rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				// The -1 ID is only a starting value; fromRSToStockTransferHeader overwrites it
				// with the row's ID.
				StockTransferHeader sth = new StockTransferHeader(-1);
                fromRSToStockTransferHeader(rs, sth);
				al.add(sth);
			}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public long create(PreparedStatement stmt, StockTransferHeader po, long sysUserID)
			throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, StockTransferHeader po, long sysUserID)
			throws Exception {
		    	    	
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Shares one binding sequence for insert and update by moving only the ID. For example, on
     * create the ID goes to 1, the work order to 2 and the timestamp to 21. On store the work
     * order goes to 1, the timestamp to 20 and the ID to 21.
     */
    public long createOrStore(PreparedStatement stmt, StockTransferHeader sth, long sysUserID, boolean createOperation)
			throws Exception {

        		
		long id = sth.getID();

		int idx = 1;
		
		if (createOperation) {
			// The ID is allocated and written back to the header before any binding, so the caller
			// sees the new ID even though only the return value reports it.
			id = getTableNextID(Transaction.getConnection(), "STOCKTRANSFERHEADER");
			stmt.setLong(idx++, id);
			sth.setID(id);
		}

        // These three references are dereferenced directly, so a header without them fails with a
        // NullPointerException before the statement runs.
        stmt.setLong(idx++, sth.getStockDeliveryWorkOrder().getID());
        stmt.setLong(idx++, sth.getSourceStockroom().getID());
        stmt.setLong(idx++, sth.getSourceBusinessUnit().getID());
        // Optional references are written as SQL NULL of type NUMERIC, which
        // fromRSToStockTransferHeader detects with wasNull and turns back into null.
        if (sth.getTargetStockroom() != null) {
        	stmt.setLong(idx++, sth.getTargetStockroom().getID());
        }
        else
        	stmt.setNull(idx++, Types.NUMERIC);
        
        if (sth.getTargetBusinessUnit() != null) {
        	stmt.setLong(idx++, sth.getTargetBusinessUnit().getID());
        }
        else
        	stmt.setNull(idx++, Types.NUMERIC);
        
        if (sth.getInternalPurchaseOrderHeader() != null) {
        	stmt.setLong(idx++, sth.getInternalPurchaseOrderHeader().getID());
        }
        else
        	stmt.setNull(idx++, Types.NUMERIC);
        
        stmt.setLong(idx++, sth.getTransferType());
        
        // Acceptance is stored as the text "Y" or "N"; the readers compare against "Y".
        stmt.setString(idx++, sth.isAccepted() ? "Y" : "N" );
        stmt.setDate(idx++, sth.getDateCreated());
        stmt.setDate(idx++, sth.getDateDelivered());
        stmt.setDate(idx++, sth.getDateAccepted());
        stmt.setDate(idx++, sth.getDateRejected());
        stmt.setDate(idx++, sth.getDateCancelled());
        if (sth.getCreationUser() != null) {
        	stmt.setLong(idx++, sth.getCreationUser().getID());
        }
        else
        	stmt.setNull(idx++, Types.NUMERIC);
        
        if (sth.getConfirmationUser() != null) {
        	stmt.setLong(idx++, sth.getConfirmationUser().getID());
        }
        else
        	stmt.setNull(idx++, Types.NUMERIC);
        
        if (sth.getCompletionUser() != null) {
        	stmt.setLong(idx++, sth.getCompletionUser().getID());
        }
        else
        	stmt.setNull(idx++, Types.NUMERIC);
        
        if (sth.getRejectionUser() != null) {
        	stmt.setLong(idx++, sth.getRejectionUser().getID());
        }
        else
        	stmt.setNull(idx++, Types.NUMERIC);
        
        if (sth.getCancellationUser() != null) {
        	stmt.setLong(idx++, sth.getCancellationUser().getID());
        }
        else
        	stmt.setNull(idx++, Types.NUMERIC);
        
        // The caller's sysUserID is written, not the value the header already holds.
        stmt.setLong(idx++, sysUserID);

		// Row timestamp.
		stmt.setTimestamp(idx++, new Timestamp(
				System.currentTimeMillis()));

		// On update, the header ID fills the final WHERE placeholder.
		if (!createOperation)
			stmt.setLong(idx++, sth.getID());

		int rows = stmt.executeUpdate();

		// An update that matches no row is reported as NO_DATA_FOUND. The insert's row count is
		// not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);

		// Returns the newly allocated ID on create and the unchanged existing ID on store.
		return id;
	}

    /**
     * Reads columns by their position in LOAD_ALL, and po must be a StockTransferHeader because of
     * the cast. Each nullable ID is checked with wasNull because getLong returns 0 for SQL NULL.
     * Without that check, a missing reference would become an object with ID 0.
     */
    public StockTransferHeader fromRSToStockTransferHeader(ResultSet rs, PersistentObject po)
    		throws SQLException {
    	
		long id = rs.getLong(1);

    	StockTransferHeader sth = (StockTransferHeader)po;
    	
    	// The same row ID is set both as the header's own ID field and as the persistent object
    	// ID.
    	sth.setStockTransferHeaderId(id);
		sth.setID(id);

		long stockDeliveryWorkOrderID = rs.getLong(2);
		if(rs.wasNull())
			sth.setStockDeliveryWorkOrder(null);
		else
			sth.setStockDeliveryWorkOrder(new WorkOrder(stockDeliveryWorkOrderID));
		
		long sourceStockroomID = rs.getLong(3);
		if(rs.wasNull())
			sth.setSourceStockroom(null);
		else
			sth.setSourceStockroom(new StockRoom(sourceStockroomID));

		long sourceBusinessUnitID = rs.getLong(4);
		if(rs.wasNull())
			sth.setSourceBusinessUnit(null);
		else
			sth.setSourceBusinessUnit(new BusinessUnit(sourceBusinessUnitID));

		long targetStockroomID = rs.getLong(5);
		if(rs.wasNull())
			sth.setTargetStockroom(null);
		else
			sth.setTargetStockroom(new StockRoom(targetStockroomID));

		long targetBusinessUnitID = rs.getLong(6);
		if(rs.wasNull())
			sth.setTargetBusinessUnit(null);
		else
			sth.setTargetBusinessUnit(new BusinessUnit(targetBusinessUnitID));

		long internalPurchaseOrderHeaderID = rs.getLong(7);
		if(rs.wasNull())
			sth.setInternalPurchaseOrderHeader(null);
		else
			sth.setInternalPurchaseOrderHeader(new PurchaseOrderHeader(internalPurchaseOrderHeaderID));

		sth.setTransferType(rs.getLong(8));
		// A null ACCEPTED value would throw here. Any value other than exactly "Y" reads as not
		// accepted.
		sth.setAccepted(rs.getString(9).equals("Y") ? true : false);
		sth.setDateCreated(rs.getDate(10));
		sth.setDateDelivered(rs.getDate(11));
		sth.setDateAccepted(rs.getDate(12));
		sth.setDateRejected(rs.getDate(13));
		sth.setDateCancelled(rs.getDate(14));
		
		long creationUserID = rs.getLong(15);
		if(rs.wasNull())
			sth.setCreationUser(null);
		else
			sth.setCreationUser(new SysUserProfile(creationUserID));

		long confirmationUserID = rs.getLong(16);
		if(rs.wasNull())
			sth.setConfirmationUser(null);
		else
			sth.setConfirmationUser(new SysUserProfile(confirmationUserID));
		
		long completionUserID = rs.getLong(17);
		if(rs.wasNull())
			sth.setCompletionUser(null);
		else
			sth.setCompletionUser(new SysUserProfile(completionUserID));
		
		long rejectionUserID = rs.getLong(18);
		if(rs.wasNull())
			sth.setRejectionUser(null);
		else
			sth.setRejectionUser(new SysUserProfile(rejectionUserID));
		
		long cancellationUserID = rs.getLong(19);
		if(rs.wasNull())
			sth.setCancellationUser(null);
		else
			sth.setCancellationUser(new SysUserProfile(cancellationUserID));

		// The system user is kept as a plain ID rather than wrapped in an object.
		sth.setSystemUserID(rs.getLong(20));
		sth.setTimestamp(rs.getTimestamp(21));
		
		return sth;
	}
    
	/**
	 * Reports the outcome through the dummy error code of the returned header. A work order number
	 * with no matching work order gives 1, and no header found by either lookup gives 2. A header
	 * that is already accepted gives 3. Otherwise no code is set and the header carries only the
	 * found ID.
	 */
	@Override
	public StockTransferHeader verifyReferenceNrStockTransfer(long referenceNr, long stockRoomId) throws ServerArchipelException {
		StockTransferHeader sth = new StockTransferHeader();
		
		// First checks that a work order with this number and one of the listed origins exists at
		// all.
		String sql = " select count(*) from WORKORDER where WORKORDERNUMBER = " + referenceNr
				+ " and ORIGIN in (" + 9 + ", " + 8 + ") ";
		
		int value = 0;
		value = ABSUtil.toInt(selectOneColumnGeneric(sql), 0);
		
		if(value == 0){
			sth.setDummyErrorMsg(1);
			return sth;
		}
		
		// Look for the header of a work order with the given number in the current business unit;
		// failing that, one whose customer orders into the given stock room.
		sql = " SELECT STOCKTRANSFERHEADER_ID" 
		+	  " from STOCKTRANSFERHEADER"
		+	  " where "
		+	  " STOCKTRANSFERHEADER.STOCKDELIVERYWORKORDER_ID = "
		+	  " ( select WORKORDER_ID from WORKORDER " 
		+	  " where WORKORDERNUMBER = " + referenceNr 
		+	  " and ORIGIN in (" + 9 + ", " + 8 + ") "
		+	  " and BUSINESSUNIT_ID = " + this.getSession().getCurrentBusinessUnit().getID() + ") ";
		
		// From here on, value holds a header ID rather than a count.
		value = ABSUtil.toInt(selectOneColumnGeneric(sql), 0);
		// The customer-based lookup runs only when the business-unit lookup found nothing.
		if(value == 0){
			sql = " SELECT STOCKTRANSFERHEADER_ID" 
				+ " from STOCKTRANSFERHEADER"
				+ " where "
				+ " STOCKTRANSFERHEADER.STOCKDELIVERYWORKORDER_ID = "
				+ " ( select WORKORDER_ID from WORKORDER, "
				+ " CUSTOMER C "
				+ " where WORKORDERNUMBER = " + referenceNr 
				+ " and ORIGIN in (" + 9 + ", " + 8 + ") "
				+ " and CUSTOMER_LINK_ID = C.CUSTOMER_ID "
				+ " and C.ORDERINGSTOCKROOM_ID = " + stockRoomId + " and C.CUSTOMERTYPE = " + 1 + ") ";
			
			value = ABSUtil.toInt(selectOneColumnGeneric(sql), 0);
		}
		
		if(value == 0){
			sth.setDummyErrorMsg(2);
			return sth;
		}
		
		// The ID is set before the acceptance check, so a result flagged with code 3 still carries
		// the header ID.
		sth.setStockTransferHeaderId(value);
		
		// An already accepted header is flagged so that its records are no longer offered.
		sql = " select count(*) from STOCKTRANSFERHEADER "
			+  " where STOCKTRANSFERHEADER_ID = " + value
			+  " and ACCEPTED = 'Y' ";
		
		// value is a count again, so any positive number means the header is accepted.
		value = ABSUtil.toInt(selectOneColumnGeneric(sql), 0);
		
		if(value > 0){
			sth.setDummyErrorMsg(3);
			return sth;
		}
		
		return sth;
	}

    /**
     * Exposes the update statement built in the constructor.
     */
    public String getStore() { return STORE; }

	/**
	 * Recognises exactly one property name and maps it to the column of the same name. Any other
	 * name, including a different letter case, throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {

		if (property.equals("INTERNALPURCHASEORDERHEADER_ID")) {
			return "INTERNALPURCHASEORDERHEADER_ID";
		}
		
        throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Joins the header to its delivery work order and selects the work order number for the given
	 * header ID. A converted result of -1 is returned as -999, and any other value is passed
	 * through.
	 */
	@Override
	public long getWONumberFromStockTransferHeader(long stocktransferheaderID)
			throws ServerArchipelException {
		long woNumber = -1;
		
		String sqlString = " SELECT WO.WORKORDERNUMBER FROM STOCKTRANSFERHEADER STH, WORKORDER WO "
						 + " WHERE WO.WORKORDER_ID = STH.STOCKDELIVERYWORKORDER_ID ";
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STH.STOCKTRANSFERHEADER_ID", 1, stocktransferheaderID, 9);
		
		woNumber = ABSUtil.toLong(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
		
		return woNumber > -1 ? woNumber : -999;

	}
    
	/**
	 * Searches for a header that matches the work order, its business unit and processing stock
	 * room, and the customer's default business unit. If a header with a positive ID is found, it
	 * is loaded and returned without changes. Otherwise a new header is filled from the work order
	 * and customer and inserted.
	 */
	@Override
	public StockTransferHeader createOrUpdateStockTransferHeaderForPushOrder(
			WorkOrder wo) throws ServerArchipelException {
		long sthID = -1;
		
		String sqlString = " select sth.stocktransferheader_id from stocktransferheader sth where 0 = 0 " ;
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STH.STOCKDELIVERYWORKORDER_ID", 1, wo.getID(), 9);
		sc.addCondition("STH.SOURCEBUSINESSUNIT_ID", 1, wo.getBusinessUnit().getID(), 9);
		sc.addCondition("STH.SOURCESTOCKROOM_ID", 1, wo.getProcessingStockRoom().getID(), 9);
		sc.addCondition("STH.TARGETBUSINESSUNIT_ID", 1, wo.getCustomer().getDefaultBU().getID(), 9);
		// The target stock room is filtered only when the customer has an ordering stock room, so
		// for other customers a header with any target stock room can match.
		if(wo.getCustomer().getOrderingStockRoom() != null)
			sc.addCondition("STH.TARGETSTOCKROOM_ID", 1, wo.getCustomer().getOrderingStockRoom().getID(), 9);
		
		sthID = ABSUtil.toLong(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
		
		// The ID is either the one found or -1 from the conversion default, and only an ID above 0
		// counts as existing.
		StockTransferHeader sth = new StockTransferHeader(sthID);
		
		if(sthID > 0){
			loadInfo(sth);
		}
		else{
			long time = System.currentTimeMillis();
			
			sth.setStockDeliveryWorkOrder(wo);
			sth.setSourceBusinessUnit(wo.getBusinessUnit());
			sth.setSourceStockroom(wo.getProcessingStockRoom());
			sth.setTargetBusinessUnit(wo.getCustomer().getDefaultBU());
			sth.setTargetStockroom(wo.getCustomer().getOrderingStockRoom());
			// New headers made here always get transfer type 2 and start unaccepted.
			sth.setTransferType(2L);
			sth.setAccepted(false);
			sth.setDateCreated(new Date(time));
			// Dates for steps that have not happened are set to ABSUtil.getABSMaxDate() rather
			// than left null.
			sth.setDateDelivered(ABSUtil.getABSMaxDate());
			sth.setDateCancelled(ABSUtil.getABSMaxDate());
			sth.setDateAccepted(ABSUtil.getABSMaxDate());
			sth.setDateRejected(ABSUtil.getABSMaxDate());
			// The creation user is set only when the session has a profile with a positive ID, and
			// that case is logged.
			if( (this.getSession().getSysUserProfile() != null) && (this.getSession().getSysUserProfile().getID() > 0) ){
				ExceptionHandlerServer.addToLog("PDStockTransferHeader.createOrUpdateStockTransferHeaderForPushOrder(), "
						+ " getSession().getSysUserProfile().getID() =  " + this.getSession().getSysUserProfile().getID());
				
				sth.setCreationUser(getSession().getSysUserProfile());
			}
			
			// The inherited create assigns the new ID, so the returned header carries it after
			// this call.
			create(sth);
		}
		
		return sth;
	}

	/**
	 * Returns null when the work order has no header. Otherwise it takes only the first row and
	 * fills just the ID and the accepted flag. Here the flag is compared ignoring case, unlike in
	 * fromRSToStockTransferHeader.
	 */
	@SuppressWarnings("resource")
	@Override
	public StockTransferHeader getStockTransferHeaderForWorkOrder(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
        ResultSet rs = null;
        
        StockTransferHeader sth = null;
        
        String sqlStatement = "select accepted, stocktransferheader_id from stocktransferheader where stockdeliveryworkorder_id = ?";
        
        try {
        	stmt = con.prepareStatement(sqlStatement);
        	
        	stmt.setLong(1, workOrderID);
        	
        	rs = stmt.executeQuery();
        	
        	while (rs.next()) {
        		sth = new StockTransferHeader(rs.getLong(2));
        		sth.setAccepted("Y".equalsIgnoreCase(rs.getString(1)));
        		break;
        	}
        	
        	
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return sth;
	}

	/**
	 * Marks the header accepted only when none of its lines still has accepted plus rejected below
	 * shipped. For example, a line with 10 shipped, 7 accepted and 2 rejected (9 < 10) keeps it
	 * unaccepted, while 3 rejected (10) does not block it. A header with no lines is also marked
	 * accepted, and the updated row count is ignored.
	 */
	@Override
	public void updateQuantityReceivedForSDOPush(long stockTransferHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
	        String sqlStatement = 
	        		" update stocktransferheader sth "
	        	+ "   set sth.accepted = 'Y' "  
	        	+ " where sth.stocktransferheader_id = ? "
	        	+ "   and not exists "
	        	+ " (select 1 "
	        	+ "          from stocktransferline sl "
	        	+ "         where sth.stocktransferheader_id = sl.stocktransferheader_id "
	        	+ "           and sl.qtyaccepted + sl.qtyrejected < sl.qtyshipped ) ";

	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, stockTransferHeaderID);

	        stmt.executeUpdate();
	        
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        // Errors while closing the statement go to the same handler as errors from the update.
	        try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
	    }
	}
	
	/**
	 * All three conditions must match. When no header is found, the returned object has ID -1 and
	 * is not loaded.
	 */
	@Override
	public StockTransferHeader getStockTransferHeaderForPurchaseOrder(
			long targetBuID, long targetStockRoomID, long internalPurchaseOrderID)
			throws ServerArchipelException {
		long sthID = -1;
		
		String sqlString = " select sth.stocktransferheader_id from stocktransferheader sth where 0 = 0 " ;
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STH.TARGETBUSINESSUNIT_ID", 1, targetBuID, 9);
		sc.addCondition("STH.TARGETSTOCKROOM_ID", 1, targetStockRoomID, 9);
		sc.addCondition("STH.INTERNALPURCHASEORDERHEADER_ID", 1, internalPurchaseOrderID, 9);
		
		sthID = ABSUtil.toLong(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
		
		StockTransferHeader sth = new StockTransferHeader(sthID);
		
		if(sthID > 0){
			loadInfo(sth);
		}
		
		return sth;
	}

	/**
	 * Only headers with ACCEPTED = "N" are considered, and the first row's ID is returned. Without
	 * a match it returns -1, and the final return -1 is reached only after the catch block has
	 * run.
	 */
	@SuppressWarnings("resource")
	@Override
	public long getStockTransferHeaderID(long internalPurchaseOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement = 
            		  "select STOCKTRANSFERHEADER_ID "
            		+ "  from STOCKTRANSFERHEADER STH "
		            + " where STH.INTERNALPURCHASEORDERHEADER_ID = ? "
		            + "   and STH.ACCEPTED = ? ";

            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, internalPurchaseOrderID);
            stmt.setString(2, "N");

            rs = stmt.executeQuery();
            
			if (!rs.next())
				return -1;
			else
				return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return -1;		
	}

	/**
	 * Loads only positive IDs. A zero or negative ID is returned as an unloaded header, and a
	 * positive ID with no row fails inside loadInfo.
	 */
	@Override
	public StockTransferHeader getStockTransferHeader(long stockTransferHeaderId)
			throws ServerArchipelException {
		
		StockTransferHeader sth = new StockTransferHeader(stockTransferHeaderId);
		
		if(stockTransferHeaderId > 0){
			loadInfo(sth);
		}
		
		return sth;
	}

	/**
	 * Uses the same join as getWONumberFromStockTransferHeader but selects the work order's
	 * ORIGIN, so woNumber holds the origin here. The same mapping of -1 to -999 applies.
	 */
	@Override
	public long getWOOriginFromStockTransferHeader(long stocktransferheaderID)
			throws ServerArchipelException {
		long woNumber = -1;
		
		String sqlString = " SELECT WO.ORIGIN FROM STOCKTRANSFERHEADER STH, WORKORDER WO "
						 + " WHERE WO.WORKORDER_ID = STH.STOCKDELIVERYWORKORDER_ID ";
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STH.STOCKTRANSFERHEADER_ID", 1, stocktransferheaderID, 9);
		
		woNumber = ABSUtil.toLong(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
		
		return woNumber > -1 ? woNumber : -999;
	}
}
