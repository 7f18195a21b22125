/*
 * Maps StockTransferUniqueItem objects to the STOCKTRANSFERUNIQUEITEM table and adds a few
 * targeted queries and updates on it. The constructor builds the statement texts from one shared
 * select, LOAD_ALL, which getCollection extends with conditions taken from a SelectionCriteria and
 * whose rows fromRSToStockTransferUniqueItem turns into objects by column position. create and
 * store both go through createOrStore, which binds parameters in the order of the insert and
 * update texts. The remaining methods run their own SQL on the transaction's connection: a
 * work-order lookup by primary ID, and two updates that only touch rows still marked unaccepted.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockTransferUniqueItem extends PersistenceDelegate<StockTransferUniqueItem>
                                       implements IPDStockTransferUniqueItem
{
	/**
	 * Shared select prefix ending in "where 0=0", so LOAD and getCollection can append conditions
	 * with AND. It lists nine columns and leaves out TIMESTAMP, which is why the reader never sets
	 * a timestamp.
	 */
	private final String LOAD_ALL;
	
	public PDStockTransferUniqueItem()
	{
		LOAD_ALL =
				" select STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERHEADER_ID, STOCKTRANSFERLINE_ID, UNIQUEITEM_LINK_ID, " +
				" PRIMARY_ID, ACCEPTED, DATEPROCESSED, PROCESSINGUSER_ID,  SYSTEMUSER_ID  from STOCKTRANSFERUNIQUEITEM  where 0=0";
		
		LOAD = new StringBuilder(LOAD_ALL).append(" and STOCKTRANSFERUNIQUEITEM_ID = ? ").toString();
	
		// Ten placeholders: the ID followed by nine fields, matching the create binding order in
		// createOrStore.
		CREATE = new StringBuilder()
			.append(" insert into STOCKTRANSFERUNIQUEITEM ")
			.append("( STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERHEADER_ID, STOCKTRANSFERLINE_ID, UNIQUEITEM_LINK_ID, ")
			.append(" PRIMARY_ID, ACCEPTED, DATEPROCESSED, PROCESSINGUSER_ID,  SYSTEMUSER_ID, TIMESTAMP ) values ( ")
			.append(getParams(10))
			.append(" ) ").toString();
	
		// Nine SET placeholders and then the ID in the WHERE clause, matching the store binding
		// order in createOrStore.
		STORE =
				" update STOCKTRANSFERUNIQUEITEM "
				+ " set "
				+ " STOCKTRANSFERHEADER_ID = ?, STOCKTRANSFERLINE_ID = ?, UNIQUEITEM_LINK_ID = ?,"
				+ " PRIMARY_ID = ?, ACCEPTED = ?, DATEPROCESSED = ?, PROCESSINGUSER_ID = ?, "
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where STOCKTRANSFERUNIQUEITEM_ID = ? ";

		REMOVE = "delete from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERUNIQUEITEM_ID = ?";
	}

	public ArrayList<StockTransferUniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockTransferUniqueItem> al = null;
		String sql = LOAD_ALL;
		ArrayList<Object> params = new ArrayList<Object>();
		
		//Generacion de la consulta en base a lo que tengamos en el SelectionCriteria
		if(sc != null){
			// Only accepted, stocktransferheader_id and primary_id are turned into SQL; each one
			// used is removed from the caller's criteria, and any other condition is ignored. The
			// accepted and primary_id values are bound in their string form, and the header ID is
			// bound as given.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("accepted");
			if(co != null){
				sql = sql + " AND accepted= ?";
				params.add(String.valueOf(co.value));
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("stocktransferheader_id");
			if(co != null){
				sql = sql + " AND stocktransferheader_id= ?";
				params.add(co.value);
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("primary_id");
			if(co != null){
				sql = sql + " AND primary_id= ?";
				params.add(String.valueOf(co.value));
				sc.removeCondition(co);
			}
			
		}
		try {
			stmt = con.prepareStatement(sql);
			// Condition values are bound instead of being written into the SQL
			for (int i = 0; i < params.size(); i++) {
				// Positions follow the order in which conditions were appended: with accepted and
				// primary_id both present, accepted binds at 1 and primary_id at 2.
				if (params.get(i) == null) {
					stmt.setNull(i + 1, Types.NUMERIC);
				} else {
					stmt.setObject(i + 1, params.get(i));
				}
			}
			rs = stmt.executeQuery();
			al = new ArrayList<StockTransferUniqueItem>(rs.getFetchSize());
			while (rs.next()){
				StockTransferUniqueItem sth = fromRSToStockTransferUniqueItem(rs);			
				al.add(sth);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}

	public long create(PreparedStatement stmt, StockTransferUniqueItem po, long sysUserID)
			throws Exception{
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	public void store(PreparedStatement stmt, StockTransferUniqueItem po, long sysUserID)
			throws Exception{
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * 
	 * @param stmt
	 * @param stu
	 * @param sysUserID
	 * @param createOperation
	 * @return
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, StockTransferUniqueItem stu, long sysUserID, boolean createOperation)
	throws Exception{
		// id starts as the object's own ID, so store returns that existing ID while create returns
		// the newly assigned one.
		long id = stu.getID();
		int idx = 1;
		
		if(createOperation){
			// 1-> IDStockTransferUniqueItem
			id=getTableNextID(Transaction.getConnection(),"STOCKTRANSFERUNIQUEITEM");
			// Any failure to get the next ID propagates unchanged before the statement is
			// executed.
			stmt.setLong(idx++, id);
			stu.setID(id);
		}
		// 2-> IDStockTransferHeader
		stmt.setLong(idx++, stu.getStockTransferHeader().getID());
		
		// 3-> IDStockTransferLine
		if(stu.getStockTransferLine() != null){
			// The line, unique item link, processed date and processing user are optional and are
			// written as typed SQL NULL when absent; the header above is required, and the
			// accepted flag is written as "Y" or "N".
			stmt.setLong(idx++, stu.getStockTransferLine().getID());
		}else{
			stmt.setNull(idx++, Types.NUMERIC);
		}
		
		// 4-> UniqueItem_Link
		if(stu.getUniqueItemLink() != null){
			stmt.setLong(idx++, stu.getUniqueItemLink().getID());
		}else{
			stmt.setNull(idx++, Types.NUMERIC);
		}
				
				
		// 5-> primary_id
		stmt.setString(idx++, stu.getPrimaryId());
		
		// 6-> Accepted
		stmt.setString(idx++, stu.isAccepted()?"Y":"N");
		
		// 7-> DateProcessed
		if(stu.getDateProcessed() != null){
			stmt.setDate(idx++, stu.getDateProcessed());
		}else{
			stmt.setNull(idx++, Types.DATE);
		}
		// 8-> ProcessingUser
		if(stu.getProcessingUser() != null){
			stmt.setLong(idx++, stu.getProcessingUser().getID());
		}else{
			stmt.setNull(idx++, Types.NUMERIC);
		}
	
		// 9-> SystemUser
		stmt.setLong(idx++, sysUserID);
		
		// 10-> TimeStamp
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		
		// STOCKTRANSFERUNIQUEITEM_ID . Solo WHERE -> STORE
		if (!createOperation) {
			stmt.setLong(idx++, stu.getID());
		}
		
		int rows = stmt.executeUpdate();
		// An update that matches no row means the ID is absent and is reported as NO_DATA_FOUND;
		// the insert row count is not checked.
		if(!createOperation && rows == 0){
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		
		return id;
		
	}
	
	
	public StockTransferUniqueItem fromRSToStockTransferUniqueItem(ResultSet rs) throws SQLException{
		
		// Reads columns 1 to 9 by position in LOAD_ALL order, so a change to that column list must
		// be mirrored here. ACCEPTED must be non-null because equals is called on its value: "Y"
		// gives true and any other text false.
		int idx = 1;

		long id = rs.getLong(idx++);
		StockTransferUniqueItem stu = new StockTransferUniqueItem(id);
		
		// StockTransferHeader
		long headerId = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull is what separates a missing reference from an
		// ID of 0.
		if(rs.wasNull()){
			stu.setStockTransferHeader(null);
		}else{
			stu.setStockTransferHeader(new StockTransferHeader(headerId));
		}
		
		// StockTransferLine
		long lineId = rs.getLong(idx++);
		if(rs.wasNull()){
			stu.setStockTransferLine(null);
		}else{
			stu.setStockTransferLine(new StockTransferLine(lineId));
		}
		
		//UniqueItemLink
		long linkId = rs.getLong(idx++);
		if(rs.wasNull()){
			stu.setUniqueItemLink(null);
		}else{
			stu.setUniqueItemLink(new UniqueItemPool(linkId));
		}
		
		//Primary Id
		stu.setPrimaryId(rs.getString(idx++));
		
		//Accepted
		stu.setAccepted(rs.getString(idx++).equals("Y"));
		
		//DateProcessed
		stu.setDateProcessed(rs.getDate(idx++));
		
		//ProcessingUser
		long processingUserId = rs.getLong(idx++);
		if(rs.wasNull()){
			stu.setProcessingUser(null);
		}else{
			stu.setProcessingUser(new SysUserProfile(processingUserId));
		}
		
		//SystemUser
		long systemUserId = rs.getLong(idx++);
		if(rs.wasNull()){
			stu.setSystemUser(null);
		}else{
			stu.setSystemUser(new SysUserProfile(systemUserId));
		}
		
		return stu;
		
	}

	/**
	 * Exposes the update text so a caller can prepare the statement that store binds.
	 */
	public String getStoreDeclaration()
	{
		return STORE;
	}
	
	/**
	 * Exposes the insert text so a caller can prepare the statement that create binds.
	 */
	public String getCreateDeclaration()
	{
		return CREATE;
	}
	
	
	/**
	 * Returns the associated WorkOrderNumber -> Work Order of the StockTransferUniqueItem which has the IDCode
	 * @see obvatia.dal.garment.IPDStockTransferUniqueItem#getWOFromStockTransferUniqueItem(java.lang.String)
	 */
	
	public String getWOFromStockTransferUniqueItem(String IDCode)throws ServerArchipelException{
		
		// Single quotes are doubled so the code cannot end the SQL literal
		String sql= " SELECT WO.WORKORDERNUMBER " +
					" FROM WORKORDER WO, STOCKTRANSFERHEADER STH, STOCKTRANSFERUNIQUEITEM STUI " + 
					" WHERE STUI.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID " + 
					" AND STH.STOCKDELIVERYWORKORDER_ID = WO.WORKORDER_ID " +
					" AND STUI.PRIMARY_ID='" + (IDCode == null ? null : IDCode.replace("'", "''")) + "'";
		String woNumber = null;
		
		// Runs the join through the inherited single-value helper; a non-null result is returned
		// as text, and null is returned otherwise.
		Object obj = selectOneColumnGeneric( sql );
		
		if (obj != null){
	       woNumber = obj.toString();
		}
		return woNumber;
	}
	
	
	/**
	 * Update the Stock Transfer Unique Item Accepted Field to 'Y'
	 * 
	 * @see obvatia.dal.garment.IPDStockTransferUniqueItem#updateStockTransferUniqueItemAccepted(long, long, long)
	 */
	public void updateStockTransferUniqueItemAccepted(long stockTransferHeaderID, 
													  long stockTransferLineID, 
													  long uniqueitemLinkId)
													  throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Sets only rows still at "N" that match all three IDs; the affected-row count is not
			// checked, so a call that matches nothing changes nothing and raises nothing.
			String sqlStatement =
								" UPDATE STOCKTRANSFERUNIQUEITEM STU " +
								" SET STU.Accepted = 'Y' " +
								" WHERE STU.STOCKTRANSFERHEADER_ID=?" + 
								" AND STU.STOCKTRANSFERLINE_ID = ?" + 
								" AND STU.UNIQUEITEM_LINK_ID=? " +
								" AND STU.Accepted = 'N'";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockTransferHeaderID);
			stmt.setLong(2, stockTransferLineID);
			stmt.setLong(3, uniqueitemLinkId);
			
			stmt.executeUpdate();
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}


	@Override @Deprecated
	public void loadInfo(PreparedStatement stmt, StockTransferUniqueItem stockTransferUniqueItem) throws Exception{
	}

	
	/**
	 * Updates the Primary ID in the StockTransferUniqueItem depending on the PrimaryID Original
	 * and the Real PrimaryID of the UniqueItem
	 * 
	 * @see obvatia.dal.garment.IPDStockTransferUniqueItem#updatePrimaryIDForStockTransferUniqueItem(long, java.lang.String, java.lang.String)
	 */
	
	public void updatePrimaryIDForStockTransferUniqueItem(long uniqueitemId,  String oldPrimaryID,
														  String newPrimaryID)   throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Renames only unaccepted rows of the given unique item whose primary ID equals
			// oldPrimaryID; accepted rows keep their value, and no match passes silently.
			String sqlStatement = " UPDATE STOCKTRANSFERUNIQUEITEM STU " +
								  " SET STU.primary_id= ? " +
								  " WHERE STU.primary_id= ?" + 
								  " AND  STU.UNIQUEITEM_LINK_ID= ? " +
								  " AND STU.Accepted = 'N'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, newPrimaryID);
			stmt.setString(2, oldPrimaryID);
			stmt.setLong(3, uniqueitemId);
	
			stmt.executeUpdate();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	
	}
	
}
