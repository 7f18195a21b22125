/*
 * Maps rows of the COSTSETTINGSPERPLANT table, which holds four percentages per plant keyed by
 * PLANT_ID, to CostSettingsPerPlant objects whose ID is that plant ID. The constructor gives the
 * inherited PersistenceDelegate its insert, update, delete, single-row select and row-lock
 * statements. loadInfo and createOrStore bind against these, while getCollection runs a filtered
 * select of its own. The object holds no references, so loadDetails has nothing to load.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.CostSettingsPerPlant;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCostSettingsPerPlant extends PersistenceDelegate<CostSettingsPerPlant> implements IPDCostSettingsPerPlant {
	public PDCostSettingsPerPlant() {
		super();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Appends the criteria clause after where 0=0 and binds its values only when there is a
	 * clause. Each row becomes a CostSettingsPerPlant whose ID is the PLANT_ID in column 1, with
	 * the percentages read from columns 2 to 5 and the audit fields from 6 and 7.
	 */
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection              con = Transaction.getConnection();
		PreparedStatement     stmt = null;
		ResultSet              rs     = null;
		ArrayList   al = null;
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
			al = new ArrayList<>(rs.getFetchSize());
			while(rs.next()){
				long id = rs.getLong(1);
				int index=1;
				++index;
				CostSettingsPerPlant costsettingsperplant= new CostSettingsPerPlant(id);
				costsettingsperplant.setLinnenPercentage(rs.getDouble(index++));
				costsettingsperplant.setGarmentPercentage(rs.getDouble(index++));
				costsettingsperplant.setSalesPercentage(rs.getDouble(index++));
				costsettingsperplant.setEmblemPercentage(rs.getDouble(index++));
				costsettingsperplant.setSystemUserID(rs.getLong(index++));
				costsettingsperplant.setTimestamp(rs.getTimestamp(index++));
				al.add(costsettingsperplant);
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
	 * Binds the plant ID to the one parameter of LOAD and throws an SQLException carrying
	 * NO_DATA_FOUND when no row matches. Otherwise it reads the same columns as getCollection,
	 * starting at column 2.
	 */
	public void loadInfo(PreparedStatement stmt, CostSettingsPerPlant po) throws Exception {
		int index = 1;	
		CostSettingsPerPlant costsettingsperplant = po;
		stmt.setLong(1, costsettingsperplant.getID());
		ResultSet rs = null;
		try{
			rs = stmt.executeQuery();
			if(!rs.next())
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			index = 2;
			costsettingsperplant.setLinnenPercentage(rs.getDouble(index++));
			costsettingsperplant.setGarmentPercentage(rs.getDouble(index++));
			costsettingsperplant.setSalesPercentage(rs.getDouble(index++));
			costsettingsperplant.setEmblemPercentage(rs.getDouble(index++));
			costsettingsperplant.setSystemUserID(rs.getLong(index++));	
			costsettingsperplant.setTimestamp(rs.getTimestamp(index++));
		}
		finally{
			DbUtils.close(rs);
		}
	}

	/**
	 * The object holds no references to load, so this does nothing.
	 */
	public void loadDetails(CostSettingsPerPlant po) throws ServerArchipelException {
		CostSettingsPerPlant costsettingsperplant = po;
	}


	/**
	 * An insert uses the ID already on the object as PLANT_ID, because no ID is generated here,
	 * and the method returns 0 in both cases. An insert binds the ID at 1 and the percentages at 2
	 * to 5. An update binds the percentages at 1 to 4, user at 5, timestamp at 6 and the plant ID
	 * at 7.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long    id              = 0;
		int     index   = 1;

		CostSettingsPerPlant costsettingsperplant = (CostSettingsPerPlant)po;

		if(createOperation){
			stmt.setLong(1, costsettingsperplant.getID());
			++index;
		}
		stmt.setDouble(index++, costsettingsperplant.getLinnenPercentage());
		stmt.setDouble(index++, costsettingsperplant.getGarmentPercentage());
		stmt.setDouble(index++, costsettingsperplant.getSalesPercentage());
		stmt.setDouble(index++, costsettingsperplant.getEmblemPercentage());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the current clock time, not the one held by the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if(!createOperation)
			stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row raises NO_DATA_FOUND, in the same way as loadInfo.
		if(!createOperation && rows==0)
			throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;		
	}

	public long create(PreparedStatement stmt, CostSettingsPerPlant po, long sysUserID) throws Exception {
		return createOrStore(stmt, (PersistentObject)po, sysUserID, true);
	}

	public void store(PreparedStatement stmt, CostSettingsPerPlant po, long sysUserID) throws Exception {
		createOrStore(stmt, (PersistentObject)po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return "select PLANT_ID, LINNENPERCENTAGE, GARMENTPERCENTAGE, SALESPERCENTAGE, EMBLEMPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from COSTSETTINGSPERPLANT where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return "select PLANT_ID, LINNENPERCENTAGE, GARMENTPERCENTAGE, SALESPERCENTAGE, EMBLEMPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from COSTSETTINGSPERPLANT where PLANT_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into COSTSETTINGSPERPLANT (" + 		"PLANT_ID, " + 
		"LINNENPERCENTAGE, " + 
		"GARMENTPERCENTAGE, " + 
		"SALESPERCENTAGE, " + 
		"EMBLEMPERCENTAGE, " + 
		"SYSTEMUSER_ID, " + 
		"TIMESTAMP" + " ) values ( " + getParams(7) + " )";
	}

	private static String getSQLUpdate() {
		return "update COSTSETTINGSPERPLANT set " + "LINNENPERCENTAGE = ?, " + 
		"GARMENTPERCENTAGE = ?, " + 
		"SALESPERCENTAGE = ?, " + 
		"EMBLEMPERCENTAGE = ?, " + 
		"SYSTEMUSER_ID = ?, " + 
		"TIMESTAMP = ? " + 
		
		" where " + "PLANT_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from " + "COSTSETTINGSPERPLANT" + " where " + "PLANT_ID = ? ";
	}

	/**
	 * Reads the audit columns with for update, which locks the row until the transaction ends.
	 */
	private static String getLockAndGetUpdateInfo(){
		return "select SYSTEMUSER_ID, TIMESTAMP from COSTSETTINGSPERPLANT where PLANT_ID = ? for update ";
	}

}
