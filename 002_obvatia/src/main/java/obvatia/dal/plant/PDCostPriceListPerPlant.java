/*
 * Maps rows of the COSTPRICELISTPERPLANT table, each linking a plant to a cost price list with a
 * price type, priority and validity dates, to CostPriceListPerPlant objects and back. The
 * constructor gives the inherited PersistenceDelegate its insert, update, delete, single-row
 * select and row-lock statements, which loadInfo and createOrStore bind against, while
 * getCollection runs a filtered select of its own. getActiveCostPriceLists narrows the rows for
 * one plant, price type and date to active lists sorted by priority, and getCostPriceListDetail
 * walks that order, asking the detail delegate for a match until one is found.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCostPriceListPerPlant extends PersistenceDelegate<CostPriceListPerPlant> implements IPDCostPriceListPerPlant {

	/**
	 * Used only by getCostPriceListDetail to look up a detail within one cost price list.
	 */
	private IPDCostPriceListDetail pdCostPriceListDetail;
	
	/**
	 * The parameter order in each of these statements must match the binding order in loadInfo and
	 * createOrStore.
	 */
	public PDCostPriceListPerPlant() {
		super();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Binds the criteria values only when a where clause was produced. For each row, a non-null
	 * plant or cost price list is created by ID and filled through genericLoadInfo, so callers
	 * such as getActiveCostPriceLists can read its fields.
	 */
	public ArrayList<CostPriceListPerPlant> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection              con = Transaction.getConnection();
		PreparedStatement     stmt = null;
		ResultSet              rs     = null;
		ArrayList<CostPriceListPerPlant>   al = null;
		try{
			String sqlStatement = getSQLSelectAll();
    	    String sqlWhere = getSQLWhere(sc);
    	    if (sqlWhere != null) {
    	          sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
    	    }
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null){
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery(); 
			// getFetchSize only sets the starting capacity, and the list still grows to hold every
			// row.
			al = new ArrayList<>(rs.getFetchSize());
			while(rs.next()){
				long id = rs.getLong(1);
				// Column 1 is the ID, already read, so mapping starts at column 2.
				int index=1;
				++index;
				CostPriceListPerPlant costpricelistperplant= new CostPriceListPerPlant(id);
				long plantId = rs.getLong(index++);
				// getLong gives 0 for SQL NULL, so wasNull is what tells a missing plant apart
				// from ID 0.
				if(rs.wasNull()){
					costpricelistperplant.setPlant(null);
				}
				else{
					Plant pl = new Plant(plantId);
					genericLoadInfo(pl);
					costpricelistperplant.setPlant(pl);
				}
				long costPriceListId = rs.getLong(index++);
				if(rs.wasNull()){
					costpricelistperplant.setCostPriceList(null);
				}
				else{
					CostPriceList cpl = new CostPriceList(costPriceListId);
					genericLoadInfo(cpl);
					costpricelistperplant.setCostPriceList(cpl);
				}
				costpricelistperplant.setPriceType(rs.getInt(index++));
				costpricelistperplant.setPriority(rs.getInt(index++));
				costpricelistperplant.setStartDate(rs.getDate(index++));
				costpricelistperplant.setEndDate(rs.getDate(index++));
				costpricelistperplant.setSystemUserID(rs.getLong(index++));
				costpricelistperplant.setTimestamp(rs.getTimestamp(index++));
				al.add(costpricelistperplant);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Binds the ID to the single parameter of LOAD and throws an SQLException carrying
	 * NO_DATA_FOUND when no row matches. Unlike getCollection, the plant and cost price list are
	 * set as ID-only objects, and loadDetails loads the cost price list later.
	 */
	public void loadInfo(PreparedStatement stmt, CostPriceListPerPlant po) throws Exception {
		int index = 1;	
		CostPriceListPerPlant costpricelistperplant = po;
		stmt.setLong(1, costpricelistperplant.getID());
		ResultSet rs = null;
		try{
			rs = stmt.executeQuery();
			if(!rs.next())
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			index = 2;
			long plantId = rs.getLong(index++);
			if(rs.wasNull()){
				costpricelistperplant.setPlant(null);
			}
			else{
				costpricelistperplant.setPlant(new Plant(plantId));
			}
			long costPriceListId = rs.getLong(index++);
			if(rs.wasNull()){
				costpricelistperplant.setCostPriceList(null);
			}
			else{
				CostPriceList cpl = new CostPriceList(costPriceListId);
				costpricelistperplant.setCostPriceList(cpl);
			}
			costpricelistperplant.setPriceType(rs.getInt(index++));
			costpricelistperplant.setPriority(rs.getInt(index++));
			costpricelistperplant.setStartDate(rs.getDate(index++));
			costpricelistperplant.setEndDate(rs.getDate(index++));
			costpricelistperplant.setSystemUserID(rs.getLong(index++));	
			costpricelistperplant.setTimestamp(rs.getTimestamp(index++));
		}
		finally{
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the referenced cost price list in full through genericLoad and leaves the plant as
	 * loadInfo set it.
	 */
	public void loadDetails(CostPriceListPerPlant po) throws ServerArchipelException {
		CostPriceListPerPlant costpricelistperplant = po;
		genericLoad(costpricelistperplant.getCostPriceList());
	}


	/**
	 * One statement serves both operations. On insert, the new ID goes to parameter 1 and the
	 * fields start at 2. On update, the fields start at 1 and the ID is appended for the where
	 * clause. For example, an insert binds plant at 2 and timestamp at 9, while an update binds
	 * plant at 1, timestamp at 8 and ID at 9. Returns the new ID on insert and 0 on update.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long    id              = 0;
		int     index   = 1;

		CostPriceListPerPlant costpricelistperplant = (CostPriceListPerPlant)po;

		if(createOperation){
			try{
				// Any failure in getting the next ID is replaced by an SQLException with a
				// localized message, so the original cause is not passed on.
				id = getTableNextID("COSTPRICELISTPERPLANT");
			}
			catch(Exception ex){
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			costpricelistperplant.setID(id);
			stmt.setLong(1, costpricelistperplant.getID());
			++index;
		}
		// A missing reference is written as a NUMERIC null, not as ID 0.
		if(costpricelistperplant.getPlant() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, costpricelistperplant.getPlant().getID());
		++index;
		if(costpricelistperplant.getCostPriceList() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, costpricelistperplant.getCostPriceList().getID());
		++index;
		stmt.setInt(index++, costpricelistperplant.getPriceType());
		stmt.setInt(index++, costpricelistperplant.getPriority());
		stmt.setDate(index++, costpricelistperplant.getStartDate());
		stmt.setDate(index++, costpricelistperplant.getEndDate());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if(!createOperation)
			stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row signals NO_DATA_FOUND, in the same way as loadInfo.
		if(!createOperation && rows==0)
			throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;		
	}

	public long create(PreparedStatement stmt, CostPriceListPerPlant po, long sysUserID) throws Exception {
		return createOrStore(stmt, (PersistentObject)po, sysUserID, true);
	}

	public void store(PreparedStatement stmt, CostPriceListPerPlant po, long sysUserID) throws Exception {
		createOrStore(stmt, (PersistentObject)po, sysUserID, false);
	}

	/**
	 * where 0=0 is always true, so getCollection can append any criteria with a plain AND.
	 */
	private static String getSQLSelectAll() {
		return "select COSTPRICELISTPERPLANT_ID, PLANT_ID, COSTPRICELIST_ID,  PRICETYPE, PRIORITY, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTPERPLANT where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select COSTPRICELISTPERPLANT_ID, PLANT_ID, COSTPRICELIST_ID,  PRICETYPE, PRIORITY, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTPERPLANT where COSTPRICELISTPERPLANT_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into COSTPRICELISTPERPLANT ( " + 		"COSTPRICELISTPERPLANT_ID,  " + 
		"PLANT_ID, " + 
		"COSTPRICELIST_ID, " + 
		"PRICETYPE, " + 
		"PRIORITY, " + 
		"STARTDATE, " + 
		"ENDDATE,  " + 
		"SYSTEMUSER_ID, " + 
		"TIMESTAMP" + " ) values ( " + getParams(9) + " )";
	}

	private static String getSQLUpdate() {
		return "update COSTPRICELISTPERPLANT set " + "PLANT_ID = ?, " + 
		"COSTPRICELIST_ID = ?, " + 
		"PRICETYPE = ?, " + 
		"PRIORITY = ?, " + 
		"STARTDATE = ?, " + 
		"ENDDATE = ?, " + 
		"SYSTEMUSER_ID = ?, " + 
		"TIMESTAMP = ? " + 
		
		" where " + "COSTPRICELISTPERPLANT_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from " + "COSTPRICELISTPERPLANT" + " where " + "COSTPRICELISTPERPLANT_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo(){
		return "select SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTPERPLANT where COSTPRICELISTPERPLANT_ID = ? for update ";
	}


	/**
	 * Translates property names, such as those given to addCondition in getActiveCostPriceLists,
	 * into column names. Any other property, including systemUserID and timestamp, throws
	 * IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property){
		if(property.equals("ID"))
			return "COSTPRICELISTPERPLANT_ID";
		if(property.equals("costPriceList"))
			return "COSTPRICELIST_ID";
		if(property.equals("plant"))
			return "PLANT_ID";
		if(property.equals("priceType"))
			return "PRICETYPE";
		if(property.equals("priority"))
			return "PRIORITY";
		if(property.equals("startDate"))
			return "STARTDATE";
		if(property.equals("endDate"))
			return "ENDDATE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Returns null rather than an empty list, both when no row matches and when every match has an
	 * inactive cost price list. The activity check relies on getCollection having filled each cost
	 * price list through genericLoadInfo.
	 */
	public ArrayList<CostPriceListPerPlant> getActiveCostPriceLists(long plantID, Date date, int priceType) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Plant and price type are passed as Long values, and both startDate and endDate are
		// compared with the same date, using operator codes defined by SelectionCriteria.
		sc.addCondition("plant", 1, Long.valueOf(plantID), 9);
		sc.addCondition("priceType", 1, Long.valueOf(priceType), 9);
		sc.addCondition("startDate", 5, date, 9);
		sc.addCondition("endDate", 4, date, 9);
		ArrayList<CostPriceListPerPlant> result = getCollection(sc);
		if(result == null || result.size() == 0)
			return null;
		Iterator it = result.iterator();
		while(it.hasNext()){
			CostPriceListPerPlant cpp = (CostPriceListPerPlant)it.next();
			if(cpp.getCostPriceList().isActive() == false)
				it.remove();
		}
		if(result.size() == 0)
			return null;
		// Sorts by ascending priority, so priorities 3, 1, 2 come out as 1, 2, 3. Collections.sort
		// is stable, so equal priorities keep their query order.
		Collections.sort(result, new Comparator<CostPriceListPerPlant>(){
			@Override
			public int compare(CostPriceListPerPlant cpp1, CostPriceListPerPlant cpp2){
				if(cpp1.getPriority() < cpp2.getPriority())
					return -1;
				if(cpp1.getPriority() > cpp2.getPriority())
					return 1;
				return 0;
			}
		});
		return result;
	}

	public CostPriceListDetail getCostPriceListDetail(long plantID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, int priceType) throws ServerArchipelException {
		return getCostPriceListDetail(getActiveCostPriceLists(plantID, date, priceType), productID, sizeDefinitionID, finishingMethodID, date);
	}
	
	/**
	 * Tries each list in the given order and returns the first non-null detail, with its owning
	 * cost price list attached. For input from getActiveCostPriceLists, this means the lowest
	 * priority number wins. Null or empty input, or no match, gives null.
	 */
	public CostPriceListDetail getCostPriceListDetail(ArrayList priceLists, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
		if (priceLists == null || priceLists.size() == 0)
			return null;
		Iterator it = priceLists.iterator();
		while(it.hasNext()){
			CostPriceListPerPlant cpp = (CostPriceListPerPlant)it.next();
			CostPriceListDetail cpd = pdCostPriceListDetail.getCostPriceListDetail(cpp.getCostPriceList().getID(), productID, sizeDefinitionID, finishingMethodID, date);
			if(cpd != null){
				cpd.setCostPriceList(cpp.getCostPriceList());
				return cpd;
			}
		}
		return null;
	}

}
