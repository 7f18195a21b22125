/*
 * Maps ServiceChargeEvent objects to rows of the SERVICECHARGEEVENT table. Per-language texts go
 * through a DescriptionObjectPDHelper, which is set up for ServiceChargeEvent_Desc after
 * construction. The constructor fills the base class's CREATE, STORE, REMOVE, LOAD and
 * LOCK_AND_GET_UPD_INFO SQL; create, store and loadInfo bind onto a statement passed in, in those
 * strings' placeholder order. Every event row read or written is followed by a load or store of
 * its descriptions through the helper. getServiceChargeEventsForBU turns the events read by
 * getCollection into DTOs, each carrying one business unit's entry for that event.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.ServiceChargeEvent;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDServiceChargeEvent extends PersistenceDelegate<ServiceChargeEvent> 
implements IPDServiceChargeEvent{

	/**
	 * Loads and stores each event's description set by event ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Supplies a business unit's entry per event; read only in getServiceChargeEventsForBU.
	 */
	private IPDBUServiceChargeEvent pdbuServiceChargeEvent;
	
	@Autowired
	public PDServiceChargeEvent(DescriptionObjectPDHelper pdDescriptionObject) {		
		super();
		this.pdDescriptionObject = pdDescriptionObject;
        // These base-class fields fix the placeholder order that createOrStore and loadInfo bind
        // against.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
    /**
     * Spring runs this after construction and injection, so the helper is configured before the
     * bean is handed out.
     */
    @PostConstruct
    public void initialize() {
        this.pdDescriptionObject.initialize("ServiceChargeEvent_Desc");
    }

    @Override
    public ArrayList<ServiceChargeEvent> getCollection(SelectionCriteria sc) throws ServerArchipelException {        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ServiceChargeEvent> al = null;

        try {            
            // The base select ends in where 0=0, so criteria can always be appended with AND
            // without checking for an existing WHERE clause.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            // Bind only when criteria produced a clause; otherwise the statement has no
            // placeholders.
            if (sqlWhere != null){
                doBindVariables(stmt, sc);               
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint used as the initial capacity; the list still
            // grows to any row count.
            al = new ArrayList<ServiceChargeEvent>(rs.getFetchSize());
            while (rs.next()) {
                // Reads columns in the order of getSQLSelectAll: ID, factory description, user,
                // timestamp.
                int index = 1;               
                long id = rs.getLong(index++);
                ServiceChargeEvent servicechargeevent = new ServiceChargeEvent(id); 
                servicechargeevent.setFactoryDescription(rs.getString(index++));          
            	servicechargeevent.setSystemUserID(rs.getLong(index++));            			
            	servicechargeevent.setTimestamp(rs.getTimestamp(index++));
            	// Each row triggers a further helper call for its descriptions, so N events mean N
            	// extra loads.
            	servicechargeevent.setAllDescriptions(pdDescriptionObject.loadDescriptions(servicechargeevent.getID()));    
            	
                al.add(servicechargeevent);
            }
            return al;
        } catch (Exception e) {
            // If handle returns instead of throwing, the final return gives al: null if the
            // failure came before the list was built, otherwise the rows read so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt,  ServiceChargeEvent servicechargeevent) throws Exception{
        ResultSet rs = null;
        try {
            int index = 1;
            // Binds the ID to the single placeholder of the LOAD select.
            stmt.setLong(index, servicechargeevent.getID());
            rs = stmt.executeQuery();
            // No row means no event with that ID; the SQLException carries NO_DATA_FOUND as its
            // vendor code.
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            
            // Column 1 is the ID already on the object, so reading starts at column 2.
            index = 2;
            servicechargeevent.setFactoryDescription(rs.getString(index++));       
        	servicechargeevent.setSystemUserID(rs.getLong(index++));            			
        	servicechargeevent.setTimestamp(rs.getTimestamp(index++));
        	servicechargeevent.setAllDescriptions(pdDescriptionObject.loadDescriptions(servicechargeevent.getID()));  
   
        } finally {
            // Only the result set is closed; the statement was passed in by the caller.
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(ServiceChargeEvent servicechargeevent) throws ServerArchipelException{
    	//Add some further code if details are needed!!!
    }

    /**
     * On create, a new ID is bound as parameter 1, then description, user and time as 2 to 4; on
     * store, those three are bound as 1 to 3 and the ID as 4 for the WHERE clause, matching
     * getSQLInsert and getSQLUpdate.
     */
    public long createOrStore(PreparedStatement stmt, ServiceChargeEvent servicechargeevent, 
            long sysUserID, boolean createOperation) throws Exception{
                       
        long id = 0;       
        int index = 1;
        if (createOperation) {
            try {
                // Any failure to get the next ID becomes an SQLException with a localized message.
                id = getTableNextID(Transaction.getConnection(), "SERVICECHARGEEVENT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The object gets its ID before the descriptions are stored, because storeDescriptions
            // is keyed on getID.
            servicechargeevent.setID(id);
            stmt.setLong(index, servicechargeevent.getID());
            index++;
        }
      
        stmt.setString(index++, servicechargeevent.getFactoryDescription());
    	stmt.setLong(index++, sysUserID);
    	// The row's timestamp is always the current JVM time, not the value held on the object.
    	stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        
        if (!createOperation)
        	stmt.setLong(index++, servicechargeevent.getID());        	

        int rows = stmt.executeUpdate();
        // An update touching zero rows means no row has this ID; inserts skip this check.
        if (!createOperation && rows == 0){
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        
        // Descriptions are written after the main row on both paths, with the same user ID.
        pdDescriptionObject.storeDescriptions(servicechargeevent.getID(), sysUserID, servicechargeevent.getAllDescriptions()); 
        
        // Returns the new ID on create and 0 on store.
        return id;
    }
    
    public long create(PreparedStatement stmt, ServiceChargeEvent servicechargeevent, long sysUserID)  throws Exception{
        return createOrStore(stmt, servicechargeevent, sysUserID, true);
    }

    public void store(PreparedStatement stmt, ServiceChargeEvent servicechargeevent, long sysUserID) throws Exception{
        createOrStore(stmt, servicechargeevent, sysUserID, false);
    }

    private static String getSQLSelectAll(){
        // Column order must match the index reads in getCollection.
        return " select SERVICECHARGEEVENT_ID, FACTORYDESCRIPTION," +
        	   		   " SYSTEMUSER_ID, TIMESTAMP " +
        	   			" from SERVICECHARGEEVENT  where 0=0"; 
    }

    private static String getSQLSelectOneRecord(){
        return " select SERVICECHARGEEVENT_ID, FACTORYDESCRIPTION," +
        				" SYSTEMUSER_ID, TIMESTAMP " + 
        				" from SERVICECHARGEEVENT  where SERVICECHARGEEVENT_ID = ? ";    
    }
    
     private static String getSQLInsert(){
    	// Four columns paired with the four placeholders from getParams(4), bound by createOrStore
    	// in this order.
    	return " insert into SERVICECHARGEEVENT  (" +
    			"SERVICECHARGEEVENT_ID, FACTORYDESCRIPTION," +
    			" SYSTEMUSER_ID, TIMESTAMP" + " ) " +
    			  " values ( " + PersistenceDelegate.getParams(4) + " )" ; 
    		
    }
    
    private static String getSQLUpdate() {
    	return " update SERVICECHARGEEVENT " +
    			" set " +
           		" FACTORYDESCRIPTION = ?," +     		
           		" SYSTEMUSER_ID = ?," + 
           		" TIMESTAMP = ? " +  
           		" where SERVICECHARGEEVENT_ID = ? ";  			
    }
    
    private static String getSQLDelete(){
        return " delete from SERVICECHARGEEVENT where SERVICECHARGEEVENT_ID = ? ";        
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row until the transaction ends and returns its last writer and
        // timestamp.
        return " select SYSTEMUSER_ID, TIMESTAMP from SERVICECHARGEEVENT where SERVICECHARGEEVENT_ID = ? for update ";
    }
    
    private static String getSQLInsertDesc() {
        // Five columns, matched by five placeholders, including both event ID and language.
        return "insert into SERVICECHARGEEVENT_DESC " +
                "(SERVICECHARGEEVENT_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) " +
                "values ( " + PersistenceDelegate.getParams(5) + " )";
    }

    private static String getSQLUpdateDesc() {
        return "update SERVICECHARGEEVENT_DESC set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where SERVICECHARGEEVENT_ID = ? ";
    }
    
    private static String getSQLDeleteDesc() {
        return "delete from SERVICECHARGEEVENT_DESC where SERVICECHARGEEVENT_ID = ? ";
    }
    
    private static String getSQLSelectOneRecordDesc() {
        return "select SERVICECHARGEEVENT_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP" +
                " from SERVICECHARGEEVENT_DESC where SERVICECHARGEEVENT_ID = ?";
    }

	@Override
	public ArrayList<DTOServiceChargeEvent> getServiceChargeEventsForBU(
			long businessUnitID) throws ServerArchipelException {
		// Stays null if a failure comes before the list is created; handled errors fall through to
		// the final return.
		ArrayList<DTOServiceChargeEvent> al =  null;		
		try {
			// Null criteria are passed straight on, so the filter is whatever getSQLWhere yields
			// for null.
			ArrayList<ServiceChargeEvent> sceList = getCollection(null);				
			al =  new ArrayList<DTOServiceChargeEvent>();
			for (ServiceChargeEvent sce : sceList) {
				DTOServiceChargeEvent dtoServiceChargeEvent = new DTOServiceChargeEvent(sce.getID());
				dtoServiceChargeEvent.setEventDescription(sce.getFactoryDescription());
				// One lookup per event for this business unit, so the DTO holds both the event's
				// own data and the unit's entry for it.
				dtoServiceChargeEvent.setBuServiceChargeEvent(
						pdbuServiceChargeEvent.getBUServiceCharge(businessUnitID, sce.getID()));
				dtoServiceChargeEvent.setSystemUserID(sce.getSystemUserID());
				dtoServiceChargeEvent.setTimestamp(sce.getTimestamp());
				al.add(dtoServiceChargeEvent);
			} 			
		    
			return al;
		} catch (Exception e) {
			// If handle returns, al comes back holding the DTOs built before the failure.
			ExceptionHandlerServer.handle(e);
		} 
		return al;
	}
}
