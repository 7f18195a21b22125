/*
 * Reads and writes cleanroom batch rows in CLEANROOMBATCH and answers questions about what a batch
 * holds, running its statements on the connection returned by Transaction.getConnection. The
 * inherited persistence cycle is served by SQL texts built once in the constructor, and
 * createOrStore and loadInfo bind and read columns in exactly the order those texts list them;
 * getCollection maps the same 43-column order. The search methods pull the conditions they know
 * out of a SelectionCriteria and append matching SQL, then hand whatever remains to getSQLWhere
 * and doBindVariables, so the placeholders in the text must appear in the same order as the binds.
 * The status updates work on lists of batch IDs, and the validation methods return a boolean from
 * existence queries.
 */
package obvatia.dal.ors;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOCleanroomBatch;
import java.sql.Date;
import obvatia.exceptions.WarningException;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.util.ExceptionHandler;

/**
 * Performs persistence of CleanroomBatch objects in the database. A non-abstract subclass of the <code>PersistenceDelegate</code>
 * class.
 */
@Repository
    public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch
{
	/**
	 * Source of the size ID that validateWashingProcessForBatchItems binds as a wildcard size in
	 * its product-list match; no other method here reads it.
	 */
	private IPDSizeDefinition pdSizeDefinition;

	/**
	 * Fills the inherited statement texts. createOrStore, loadInfo and the lock query bind and
	 * read positions that assume exactly these texts, so any column added to one of the builders
	 * below must be added at the same position in the others and in the mapping code.
	 */
	public PDCleanroomBatch()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();		
	}

	/**
	 * Indexed by the condition number computed in isWearerInventoryInBatch: 0 filters by wearer
	 * inventory, 1 by wearer employment, 2 by unique item. Each fragment adds exactly one
	 * placeholder, which is bound last.
	 */
	private static String[] sqlForBatchWhere = { " and UINP.WEARERINVENTORY_ID=?", " and UINP.WEAREREMPLOYMENT_ID=?", " and UI.UNIQUEITEM_ID=?" };

	/**
	 * Base query that finds at least one content row of a batch whose status is outside the two
	 * bound values. It joins through UNIQUEITEMNONPOOL, so only items that have a row there can
	 * match. It ends without a trailing filter so that one fragment from sqlForBatchWhere can be
	 * appended.
	 */
	private static final String sqlWearerInvInBatch = new StringBuilder("select 1\n").
	                                                  append("from CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP\n").
	                                                  append("where CB.CLEANROOMBATCH_ID=CBC.CLEANROOMBATCH_ID\n").
	                                                  append("and CB.BATCHSTATUS not in (?,?)\n").
	                                                  append("and CBC.UNIQUEITEM_ID=UI.UNIQUEITEM_ID \n").
	                                                  append("and UI.UNIQUEITEM_ID=UINP.UNIQUEITEM_ID\n").toString(); 	                                                  	                                                
	/**
	 * Returns true as soon as any one of searchIds is found in a batch whose status is not 2 or 3;
	 * it returns false when no ID matches or when the array is empty, because the loop then never
	 * executes the statement. One prepared statement is reused for every ID.
	 */
	@Override
	public boolean isWearerInventoryInBatch(String strSearchField, long[] searchIds)
                                                                               throws ServerArchipelException
	{
		// Only the three listed names, compared case-insensitively, select a fragment; any other
		// name yields -1, which is then used as an array index when the SQL is built.
		int condition = strSearchField.equalsIgnoreCase("wearerInventory") ? 0 :
                                strSearchField.equalsIgnoreCase("wearerEmployment") ? 1 : 
                                        strSearchField.equalsIgnoreCase("UNIQUEITEM_ID") ? 2 : -1; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try 
		{
			// Example: strSearchField "wearerEmployment" gives condition 1, so the statement ends
			// with " and UINP.WEAREREMPLOYMENT_ID=?" and its three placeholders are the two
			// excluded statuses and the employment ID.
			stmt = con.prepareStatement(sqlWearerInvInBatch + sqlForBatchWhere[condition]);
			long[] ids = searchIds;
			for(long idField : ids)
			{
				// All three parameters are bound again for every ID, because the same statement is
				// executed once per element of the array.
				int paramIndex=1;
				// batch statuses excluded from the search
				stmt.setInt(paramIndex++, 2);
				stmt.setInt(paramIndex++, 3);				
				stmt.setLong(paramIndex++, idField);
				// One row is enough to answer the question. The early return leaves this result
				// set for the finally block to close.
				rs = stmt.executeQuery();
				result = rs.next();
				if(result)
					return result;
				// Closes the result set of a miss before the next execution assigns a new one to
				// rs, so at most one result set is open at a time.
				DbUtils.close(rs);
			}
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);	
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached when no ID matched, or after a SQLException has been passed to the handler;
		// result is then whatever the last execution set, normally false.
		return result;
	}

	/**
	 * Loads full CleanroomBatch objects for a SelectionCriteria. The keys idcode and status are
	 * handled here and removed from sc. The other conditions are turned into SQL by getSQLWhere
	 * and bound by doBindVariables after the idcode placeholders.
	 */
	@Override
	public ArrayList<CleanroomBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CleanroomBatch> al = null;
        try
        {
            String sqlStatement = getSQLSelectAll();
            SelectionCriteria.ConditionObject co = null;
            String idCode = null;
            // The idcode condition is removed so that getSQLWhere never sees it; its value is
            // matched below both as a batch number and as a unique item primary ID.
            co = sc.getConditionForField("idcode");
            if(co != null)
            {
                idCode = co.value.toString();
                sc.removeCondition(co);
            }
            // Status conditions become an OR group only when no idcode was given. With an idcode
            // they stay in sc and are left to getSQLWhere.
            if(idCode == null && sc.getConditionForField("status") != null)
            {
            	sqlStatement += " AND (";
            	StringBuilder sb = new StringBuilder(sqlStatement);
            	// Each pass removes the condition it read, so the loop ends once
            	// getConditionForField finds no status left.
            	while((co = sc.getConditionForField("status")) != null)
            	{	
            		// Each status value is parsed as a long before it is written into the SQL
            		// text, so only numeric text reaches the statement; a non-numeric value throws
            		// NumberFormatException, which the outer catch passes to the handler.
            		ABSUtil.concatenateStringsToStringBuilder(sb, new String[] {"BATCHSTATUS", " = ", String.valueOf(Long.parseLong(co.value.toString().trim())), " OR "});	
            		sc.removeCondition(co);
            	}
    			// Cuts the trailing " OR " (four characters) and closes the group. Example:
    			// statuses 1 and 4 give " AND (BATCHSTATUS = 1 OR BATCHSTATUS = 4 ) ".
    			sqlStatement = sb.toString().substring(0, sb.toString().length() - 4);
    			sqlStatement +=  " ) ";
            }
            if(idCode != null)
            {
                // One idcode matches either a batch whose number equals it or any batch that has a
                // content row for a unique item with that primary ID; both placeholders receive
                // the same string.
                sqlStatement += " AND (CLEANROOMBATCHNUMBER = ? OR CLEANROOMBATCH_ID IN\n" +
                	       		"       (SELECT CB.CLEANROOMBATCH_ID\n" +
                	       		"          FROM CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI\n" +
                	       		"         WHERE UI.Uniqueitem_Id = CBC.UNIQUEITEM_ID\n" +
                	       		"         AND CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n" +
                	       		"         AND UI.PRIMARYID = ?\n" +
                	       		"         ))";                
            }
            // Whatever conditions remain in sc are rendered here. The base select ends in "where
            // 0=0", so the fragment can always be joined with " AND ".
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the text: the two idcode placeholders come first, so the generic
            // binds start at position 3 when an idcode was given and at 1 otherwise.
            int i = 1;
            if(idCode != null)
            {
                stmt.setString(i++, idCode);
                stmt.setString(i++, idCode);
            }
            if(sqlWhere != null)
                doBindVariables(i, stmt, sc);
            rs = stmt.executeQuery();
            // getFetchSize is used only as the initial capacity of the list; rows are still added
            // one by one.
            al = new ArrayList<>(rs.getFetchSize());
            while(rs.next())
            {
                // The ID is read from column 1, then i is reset and advanced to 2, so the
                // remaining reads follow getSQLSelectAll from BUSINESSUNIT_ID onward.
                long id = rs.getLong(1);
                i = 1;
                CleanroomBatch cleanroombatch = new CleanroomBatch(id);
                i++;
                // BUSINESSUNIT_ID and PLANTDEPARTMENT_ID are wrapped without a null check; JDBC
                // getLong returns 0 for SQL NULL, so a missing value becomes an object with ID 0.
                cleanroombatch.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                cleanroombatch.setPlantDepartment(new PlantDepartment(rs.getLong(i++)));
                cleanroombatch.setCleanRoomBatchNumber(rs.getLong(i++));
                cleanroombatch.setBatchStatus(rs.getInt(i++));
                cleanroombatch.setCreationDate(rs.getTimestamp(i++));
                cleanroombatch.setClosingDate(rs.getTimestamp(i++));
                cleanroombatch.setRemark(rs.getString(i++));
                long treatmentTypeId = rs.getLong(i++);
                // wasNull refers to the most recent getter call, so it has to come straight after
                // getLong of the same column; inserting another read between the two would test
                // the wrong column.
                if(rs.wasNull())
        		{
        			cleanroombatch.setTreatmentType(null);
        		}
        		else
        		{
        			cleanroombatch.setTreatmentType(new TreatmentType(treatmentTypeId));
        		}
        		// This column is CREATIONWORKSTATION_ID. It is read without wasNull, so a NULL
        		// becomes a Workstation with ID 0 rather than null.
        		cleanroombatch.setWorkstation(new Workstation(rs.getLong(i++)));            	
        		long rejectionReasonId = rs.getLong(i++);
        		if(rs.wasNull())        		
        		{
        			cleanroombatch.setRejectionReasonCode(null);
        		}
        		else
        		{
        			cleanroombatch.setRejectionReasonCode(new ReasonCode(rejectionReasonId));
        		}
            	cleanroombatch.setCharacteristicsFile(rs.getString(i++)); 
            	// The user columns are stored as plain long IDs, so a NULL column reads as 0.
            	cleanroombatch.setCreationUser(rs.getLong(i++)); 
            	cleanroombatch.setClosingUser(rs.getLong(i++)); 
            	long closingWorkstationId = rs.getLong(i++); 
        		if(rs.wasNull()) 
        		{
        			cleanroombatch.setClosingWorkstation(null);
        		}
        		else
        		{
        			cleanroombatch.setClosingWorkstation(new Workstation(closingWorkstationId));
        		}
            	cleanroombatch.setCompletionUser(rs.getLong(i++)); 
            	cleanroombatch.setCompletionDate(rs.getTimestamp(i++)); 
            	long completionWorkstationId = rs.getLong(i++); 
        		if(rs.wasNull()) 
        		{
        			cleanroombatch.setCompletionWorkstation(null);
        		}
        		else
        		{
        			cleanroombatch.setCompletionWorkstation(new Workstation(completionWorkstationId));
        		}
            	cleanroombatch.setWashCycleNumber(rs.getString(i++)); 
            	long internalCartId = rs.getLong(i++); 
        		if(rs.wasNull())
        		{
        			cleanroombatch.setInternalCart(null);
        		}
        		else
        		{
        			cleanroombatch.setInternalCart(new Cart(internalCartId));
        		}
            	long machineCompartmentId = rs.getLong(i++); 
        		if(rs.wasNull())
        		{
        			cleanroombatch.setMachineCompartment(null);
        		}
        		else
        		{
        			cleanroombatch.setMachineCompartment(new MachineCompartment(machineCompartmentId));
        		}
            	long washingProcessId = rs.getLong(i++); 
        		if(rs.wasNull())
        		{
        			cleanroombatch.setWashingProcess(null);
        		}
        		else
        		{
        			cleanroombatch.setWashingProcess(new WashingProcess(washingProcessId));
        		}
            	// Only the exact string "Y" counts as a repair batch; "N", NULL or anything else
            	// gives false.
            	cleanroombatch.setRepairBatch("Y".equals(rs.getString(i++)));  
            	long rejectedEmployeeId=rs.getLong(i++);
				if (rs.wasNull()){cleanroombatch.setRejectedEmployee(null);} else {cleanroombatch.setRejectedEmployee(new Employee(rejectedEmployeeId));}
            	cleanroombatch.setRejectedDate(rs.getTimestamp(i++)); 
            	cleanroombatch.setWashedUser(rs.getLong(i++)); 
            	cleanroombatch.setWashedDate(rs.getTimestamp(i++)); 
            	cleanroombatch.setDriedUser(rs.getLong(i++)); 
            	cleanroombatch.setDriedDate(rs.getTimestamp(i++)); 
            	long batchCardPrintedEmployeeId = rs.getLong(i++);
        		if(rs.wasNull())
        		{
        			cleanroombatch.setBatchCardPrintedEmployee(null);
        		}
        		else
        		{
        			cleanroombatch.setBatchCardPrintedEmployee(new Employee(batchCardPrintedEmployeeId));
        		}
            	cleanroombatch.setBatchCardPrintedDate(rs.getTimestamp(i++)); 
            	cleanroombatch.setFoldedUser(rs.getLong(i++)); 
            	cleanroombatch.setFoldedDate(rs.getTimestamp(i++)); 
            	cleanroombatch.setOutOfCleanroomUser(rs.getLong(i++)); 
            	cleanroombatch.setOutOfCleanroomDate(rs.getTimestamp(i++)); 	
            	long clonedFromBatchId=rs.getLong(i++);
        		if(rs.wasNull())
				{
					cleanroombatch.setClonedFromBatch(null);

				}
				else
				{
					cleanroombatch.setClonedFromBatch(new CleanroomBatch(clonedFromBatchId));
				}
            	long refId=rs.getLong(i++);
				if(rs.wasNull())
				{
					cleanroombatch.setCancelledEmployee(null);
				}
				else
				{
					cleanroombatch.setCancelledEmployee(new Employee(refId));
				}
            	cleanroombatch.setCancelledDate(rs.getTimestamp(i++));
            	// For the last three references the setter is skipped when the column is NULL, so
            	// the freshly built object keeps its default instead of being set to null
            	// explicitly, as loadInfo does.
            	refId=rs.getLong(i++);	
         		if(!rs.wasNull())
        			cleanroombatch.setLastUpdatedWorkstation(new Workstation(refId));
            	refId=rs.getLong(i++);	
         		if(!rs.wasNull())
        			cleanroombatch.setCreationEmployee(new Employee(refId));
         		refId=rs.getLong(i++);
         		if(!rs.wasNull())
	    			cleanroombatch.setClosingEmployee(new Employee(refId));
                // The last two columns are the audit pair that createOrStore writes on every
                // insert and update.
                cleanroombatch.setSystemUserID(rs.getLong(i++));
                cleanroombatch.setTimestamp(rs.getTimestamp(i++));
                al.add(cleanroombatch);
            }

        }
        catch(Exception e)
        {
            // Any exception, including parse and cast errors from the mapping, goes to the server
            // handler; the method then returns whatever list it has built so far, which is null if
            // the failure came before execution.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

	/**
	 * Fills an existing CleanroomBatch from the LOAD statement. Only the ID parameter at position
	 * 1 is bound, and the row is read from column 2 on in the same order as getSQLSelectOneRecord.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatch cleanroombatch) 
			throws Exception
	{
		int index = 1;
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, cleanroombatch.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as a SQLException carrying the NO_DATA_FOUND vendor code
			// from ExceptionHandlerServer, so callers can tell it apart from other database
			// errors.
			if(!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);  
			// Column 1 is the ID the caller already set on the object, so reading starts at column
			// 2.
			index = 2;
			cleanroombatch.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			cleanroombatch.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
			cleanroombatch.setCleanRoomBatchNumber(rs.getLong(index++));
			cleanroombatch.setBatchStatus(rs.getInt(index++));
			cleanroombatch.setCreationDate(rs.getTimestamp(index++));
			cleanroombatch.setClosingDate(rs.getTimestamp(index++));
			cleanroombatch.setRemark(rs.getString(index++));
			long treatmentTypeId = rs.getLong(index++);
			if(rs.wasNull())
    		{
    			cleanroombatch.setTreatmentType(null);
    		}
    		else
    		{
    			cleanroombatch.setTreatmentType(new TreatmentType(treatmentTypeId));
    		}
    		cleanroombatch.setWorkstation(new Workstation(rs.getLong(index++)));
    		long rejectionReasonCodeid = rs.getLong(index++);
    		if(rs.wasNull())
    		{
    			cleanroombatch.setRejectionReasonCode(null);
    		}
    		else
    		{
    			cleanroombatch.setRejectionReasonCode(new ReasonCode(rejectionReasonCodeid));
    		}
    		cleanroombatch.setCharacteristicsFile(rs.getString(index++));
    		cleanroombatch.setCreationUser(rs.getLong(index++)); 
        	cleanroombatch.setClosingUser(rs.getLong(index++)); 
        	long closingWorkstationId = rs.getLong(index++); 
    		if(rs.wasNull()) 
    		{
    			cleanroombatch.setClosingWorkstation(null);
    		}
    		else
    		{
    			cleanroombatch.setClosingWorkstation(new Workstation(closingWorkstationId));
    		}
        	cleanroombatch.setCompletionUser(rs.getLong(index++)); 
        	cleanroombatch.setCompletionDate(rs.getTimestamp(index++)); 
        	long completionWorkstationId = rs.getLong(index++); 
    		if(rs.wasNull()) 
    		{
    			cleanroombatch.setCompletionWorkstation(null);
    		}
    		else
    		{
    			cleanroombatch.setCompletionWorkstation(new Workstation(completionWorkstationId));
    		}
        	cleanroombatch.setWashCycleNumber(rs.getString(index++)); 
        	long internalCartId = rs.getLong(index++); 
    		if(rs.wasNull())
    		{
    			cleanroombatch.setInternalCart(null);
    		}
    		else
    		{
    			cleanroombatch.setInternalCart(new Cart(internalCartId));
    		}
        	long machineCompartmentId = rs.getLong(index++); 
    		if(rs.wasNull())
    		{
    			cleanroombatch.setMachineCompartment(null);
    		}
    		else
    		{
    			cleanroombatch.setMachineCompartment(new MachineCompartment(machineCompartmentId));
    		}
        	long washingProcessId = rs.getLong(index++); 
    		if(rs.wasNull())
    		{
    			cleanroombatch.setWashingProcess(null);
    		}
    		else
    		{
    			cleanroombatch.setWashingProcess(new WashingProcess(washingProcessId));
    		}    		        		
        	cleanroombatch.setRepairBatch("Y".equals(rs.getString(index++)));  
        	long rejectedEmployeeId=rs.getLong(index++);
			if (rs.wasNull()){cleanroombatch.setRejectedEmployee(null);} else {cleanroombatch.setRejectedEmployee(new Employee(rejectedEmployeeId));}        	
        	cleanroombatch.setRejectedDate(rs.getTimestamp(index++)); 
        	cleanroombatch.setWashedUser(rs.getLong(index++)); 
        	cleanroombatch.setWashedDate(rs.getTimestamp(index++)); 
        	cleanroombatch.setDriedUser(rs.getLong(index++)); 
        	cleanroombatch.setDriedDate(rs.getTimestamp(index++)); 
        	long batchCardPrintedEmployeeId = rs.getLong(index++);
    		if(rs.wasNull())
    		{
    			cleanroombatch.setBatchCardPrintedEmployee(null);
    		}
    		else
    		{
    			cleanroombatch.setBatchCardPrintedEmployee(new Employee(batchCardPrintedEmployeeId));
    		}
        	cleanroombatch.setBatchCardPrintedDate(rs.getTimestamp(index++)); 
        	cleanroombatch.setFoldedUser(rs.getLong(index++)); 
        	cleanroombatch.setFoldedDate(rs.getTimestamp(index++)); 
        	cleanroombatch.setOutOfCleanroomUser(rs.getLong(index++)); 
        	cleanroombatch.setOutOfCleanroomDate(rs.getTimestamp(index++)); 
        	long clonedFromBatchId=rs.getLong(index++);
        	if(rs.wasNull())
			{
				cleanroombatch.setClonedFromBatch(null);
        	}
			else
			{
				cleanroombatch.setClonedFromBatch(new CleanroomBatch(clonedFromBatchId));
			}
        	long refId=rs.getLong(index++);	
        	if(rs.wasNull())
			{
				cleanroombatch.setCancelledEmployee(null);
			}
			else
			{
				cleanroombatch.setCancelledEmployee(new Employee(refId));
			}       		
        	cleanroombatch.setCancelledDate(rs.getTimestamp(index++)); 
        	refId=rs.getLong(index++);	
     		// Unlike getCollection, these last three references are explicitly set to null for
     		// NULL columns, so an object that is loaded again loses any value it held before.
     		if(!rs.wasNull())
    			cleanroombatch.setLastUpdatedWorkstation(new Workstation(refId));
     		else 
     			cleanroombatch.setLastUpdatedWorkstation(null);
        	refId=rs.getLong(index++);	
     		if(!rs.wasNull())
    			cleanroombatch.setCreationEmployee(new Employee(refId));
     		else 
     			cleanroombatch.setCreationEmployee(null);
     		refId=rs.getLong(index++);
     		if(!rs.wasNull())
    			cleanroombatch.setClosingEmployee(new Employee(refId));
     		else 
     			cleanroombatch.setClosingEmployee(null);
        	// The result set is closed in finally, but the statement belongs to the caller and is
        	// left open.
        	cleanroombatch.setSystemUserID(rs.getLong(index++));
			cleanroombatch.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
		
	/**
	 * Loads the full data of seven referenced objects through genericLoadInfo, skipping any that
	 * are null. The workstations, the rejection reason, the cloned-from batch and the closing
	 * employee are not loaded here.
	 */
	@Override
	public void loadDetails(CleanroomBatch cleanroombatch) throws ServerArchipelException
	{
		if(cleanroombatch.getWashingProcess() != null)
			genericLoadInfo(cleanroombatch.getWashingProcess());
		if(cleanroombatch.getMachineCompartment() != null)
			genericLoadInfo(cleanroombatch.getMachineCompartment());
		if(cleanroombatch.getBatchCardPrintedEmployee()!= null)
			genericLoadInfo(cleanroombatch.getBatchCardPrintedEmployee());
		if(cleanroombatch.getCancelledEmployee() != null)
			genericLoadInfo(cleanroombatch.getCancelledEmployee());
		if(cleanroombatch.getRejectedEmployee() != null)
			genericLoadInfo(cleanroombatch.getRejectedEmployee());
		if(cleanroombatch.getCreationEmployee() != null)
			genericLoadInfo(cleanroombatch.getCreationEmployee());
		if(cleanroombatch.getInternalCart() != null)
			genericLoadInfo(cleanroombatch.getInternalCart());
	}

	/**
	 * Returns the new ID that createOrStore took from the table sequence and also stored on the
	 * entity.
	 */
	@Override
	public long create(PreparedStatement ps, CleanroomBatch entity, long sysUserID) throws Exception {
		return createOrStore(ps, entity, sysUserID, true);
	}

	/**
	 * Updates the row for entity.getID(); the ID that createOrStore returns in this mode is 0 and
	 * is ignored.
	 */
	@Override
	public void store(PreparedStatement ps, CleanroomBatch entity, long sysUserID) throws Exception {
		createOrStore(ps, entity, sysUserID, false);
	}

	/**
	 * Binds all 42 data columns in the order of getSQLInsert and getSQLUpdate. In create mode the
	 * new ID takes position 1, so the data runs from 2 to 43. In update mode the data runs from 1
	 * to 42 and the ID is bound at 43 for the WHERE clause. Example: the TIMESTAMP value lands at
	 * 43 on insert and at 42 on update.
	 */
	public long createOrStore(PreparedStatement ps, CleanroomBatch entity, long sysUserID, boolean create)
			throws Exception {
		long id = 0;
		int valueNumber = 1;
		if (create) {
			try {
				// The ID is fetched and set on the entity before any column is bound, so the
				// entity carries its new ID even if the insert later fails.
				id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCH");
			} catch (Exception e) {
				// Any failure in fetching the ID is turned into a SQLException whose message comes
				// from the resource key msgFail_to_get_nextID.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			entity.setID(id);
			ps.setLong(valueNumber++, entity.getID());
		}
		// Business unit and plant department are dereferenced without a null check, so both must
		// be set before create or store.
		ps.setLong(valueNumber++, entity.getBusinessUnit().getID());
		ps.setLong(valueNumber++, entity.getPlantDepartment().getID());

		ps.setLong(valueNumber++, entity.getCleanRoomBatchNumber());
		ps.setInt(valueNumber++, entity.getBatchStatus());
		ps.setTimestamp(valueNumber++, entity.getCreationDate());
		ps.setTimestamp(valueNumber++, entity.getClosingDate());
		ps.setString(valueNumber++, entity.getRemark());
		if (entity.getTreatmentType() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getTreatmentType().getID());
		}

		// The entity's workstation is written to CREATIONWORKSTATION_ID, the tenth column of the
		// insert; loadInfo reads that column back into setWorkstation.
		if (entity.getWorkstation() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getWorkstation().getID());
		}

		if (entity.getRejectionReasonCode() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getRejectionReasonCode().getID());
		}

		if (entity.getCharacteristicsFile() == null) {
			ps.setNull(valueNumber++, Types.VARCHAR);
		} else {
			ps.setString(valueNumber++, entity.getCharacteristicsFile());
		}

		// The user IDs are primitive longs and are always bound as numbers, so an unset user is
		// written as 0, not NULL.
		ps.setLong(valueNumber++, entity.getCreationUser());
		ps.setLong(valueNumber++, entity.getClosingUser());

		if (entity.getClosingWorkstation() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getClosingWorkstation().getID());
		}

		ps.setLong(valueNumber++, entity.getCompletionUser());
		ps.setTimestamp(valueNumber++, entity.getCompletionDate());

		if (entity.getCompletionWorkstation() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getCompletionWorkstation().getID());
		}

		ps.setString(valueNumber++, entity.getWashCycleNumber());

		if (entity.getInternalCart() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getInternalCart().getID());
		}

		if (entity.getMachineCompartment() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getMachineCompartment().getID());
		}

		if (entity.getWashingProcess() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getWashingProcess().getID());
		}

		// Writes "Y" or "N", the two values that the readers in this class compare against "Y".
		ps.setString(valueNumber++, entity.isRepairBatch() ? "Y" : "N");

		if (entity.getRejectedEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getRejectedEmployee().getID());
		}

		ps.setTimestamp(valueNumber++, entity.getRejectedDate());
		ps.setLong(valueNumber++, entity.getWashedUser());
		ps.setTimestamp(valueNumber++, entity.getWashedDate());
		ps.setLong(valueNumber++, entity.getDriedUser());
		ps.setTimestamp(valueNumber++, entity.getDriedDate());

		if (entity.getBatchCardPrintedEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getBatchCardPrintedEmployee().getID());
		}

		ps.setTimestamp(valueNumber++, entity.getBatchCardPrintedDate());
		ps.setLong(valueNumber++, entity.getFoldedUser());
		ps.setTimestamp(valueNumber++, entity.getFoldedDate());
		ps.setLong(valueNumber++, entity.getOutOfCleanroomUser());
		ps.setTimestamp(valueNumber++, entity.getOutOfCleanroomDate());

		if (entity.getClonedFromBatch() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getClonedFromBatch().getID());
		}

		if (entity.getCancelledEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getCancelledEmployee().getID());
		}

		ps.setTimestamp(valueNumber++, entity.getCancelledDate());

		if (entity.getLastUpdatedWorkstation() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getLastUpdatedWorkstation().getID());
		}

		if (entity.getCreationEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getCreationEmployee().getID());
		}

		if (entity.getClosingEmployee() == null) {
			ps.setNull(valueNumber++, Types.NUMERIC);
		} else {
			ps.setLong(valueNumber++, entity.getClosingEmployee().getID());
		}

		// The audit columns always receive the caller's sysUserID and the current time, whatever
		// the entity holds.
		ps.setLong(valueNumber++, sysUserID);
		ps.setTimestamp(valueNumber++, new Timestamp(System.currentTimeMillis()));
		// In update mode the ID fills the WHERE placeholder that follows the 42 SET values.
		if (!create) {
			ps.setLong(valueNumber++, entity.getID());
		}

		int result = ps.executeUpdate();
		// An update that touches no row, for example because the ID no longer exists, is reported
		// with the NO_DATA_FOUND code; an insert is not checked this way.
		if (!create && (result == 0))
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	/**
	 * @return the next value of the cleanroom batch number sequence of the
	 *         current business unit
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public long getMaxBatchNumber() throws SQLException, ServerArchipelException {
		return getCleanroomBatchNumber(getSession().getCurrentBusinessUnit().getCode());
	}

	/**
	 * Takes the next value of a per-business-unit sequence whose name is the fixed prefix plus the
	 * unit code, so each unit numbers its batches independently. Example: unit code "A1" reads
	 * SEQ_CLEANROOMBATCHNR_A1.
	 */
	private long getCleanroomBatchNumber(String buCode) throws ServerArchipelException {
		String sequenceName = new StringBuilder("SEQ_CLEANROOMBATCHNR_").append(buCode).toString();
		return super.getSequenceNextVal(sequenceName);
	}

	/**
	 * Writes only BATCHSTATUS and the audit pair for batch.getID(); no other column is touched,
	 * and an update that matches no row goes unnoticed.
	 */
	@Override
	public void changeCleanroomBatchStatus(CleanroomBatch batch) throws ServerArchipelException {
		// any other exception is rethrown unchanged, checked or not
		try {
			Connection con = Transaction.getConnection();
			String sql = "UPDATE CLEANROOMBATCH CB" + " SET CB.BATCHSTATUS = ?"
					+ ", CB.SYSTEMUSER_ID = ?, CB.TIMESTAMP = ?" + " WHERE CB.CLEANROOMBATCH_ID = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql);) {
				int i = 1;
				stmt.setInt(i++, batch.getBatchStatus());
				// The audit user is taken from the session profile, not from the batch.
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();
			} catch (SQLException se) {
				// A SQLException is passed to the server handler here; everything else, including
				// what the handler may throw, reaches the outer catch.
				ExceptionHandlerServer.handle(se);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Stamps the closing columns from the current session: the session user becomes CLOSINGUSER_ID
	 * and the session workstation becomes CLOSINGWORKSTATION_ID. Only the closing employee and the
	 * ID come from the batch.
	 */
	@Override
	public void setClosingDate(CleanroomBatch batch) throws ServerArchipelException {
		// any other exception is rethrown unchanged, checked or not
		try {
			Connection con = Transaction.getConnection();

			String sql = "UPDATE CLEANROOMBATCH CB SET CB.CLOSINGDATE = ?, CB.CLOSINGUSER_ID = ?, CB.CLOSINGWORKSTATION_ID = ?,  CB.CLOSINGEMPLOYEE_ID = ?, CB.SYSTEMUSER_ID = ?, CB.TIMESTAMP = ? WHERE CB.CLEANROOMBATCH_ID = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				int i = 1;
				// CLOSINGDATE and TIMESTAMP each take their own System.currentTimeMillis call, so
				// the two values can differ by a few milliseconds.
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setLong(i++, getSession().getWorkstation().getID());
				if (batch.getClosingEmployee() != null) {
					stmt.setLong(i++, batch.getClosingEmployee().getID());
				} else {
					// A batch without a closing employee writes NULL to CLOSINGEMPLOYEE_ID rather
					// than leaving the earlier value.
					stmt.setNull(i++, Types.NUMERIC);
				}
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();

			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}

	}

	/**
	 * Sets BATCHSTATUS to 2 together with the completion date, user and workstation taken from the
	 * session; the status held by the batch object is not used.
	 */
	@Override
	public void setCompletionDate(CleanroomBatch batch) throws ServerArchipelException {
		// any other exception is rethrown unchanged, checked or not
		try {
			Connection con = Transaction.getConnection();
			String sql = "UPDATE CLEANROOMBATCH CB "
					+ "SET CB.BATCHSTATUS = ?, CB.COMPLETIONDATE = ?, CB.COMPLETIONUSER_ID = ?, CB.COMPLETIONWORKSTATION_ID = ?,"
					+ "CB.SYSTEMUSER_ID = ?, CB.TIMESTAMP = ? " + "WHERE CB.CLEANROOMBATCH_ID = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				int i = 1;
				stmt.setLong(i++, 2L);
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setLong(i++, getSession().getWorkstation().getID());
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();

			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Returns lightweight batches holding only the ID and number, one for every content row of a
	 * batch with the given status whose unique item has the given primary ID. Without DISTINCT, a
	 * batch with two such rows appears twice.
	 */
	@Override
	public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(int batchstatus, String primaryid)
			throws ServerArchipelException {

		List<CleanroomBatch> list = new ArrayList<>();
		CleanroomBatch crBatch = null;
		int i;

		Connection con = Transaction.getConnection();
		String sql = "SELECT CB.CLEANROOMBATCH_ID, CB.CLEANROOMBATCHNUMBER\n" + "  FROM CLEANROOMBATCH CB"
				+ ", CLEANROOMBATCHCONTENT CBC" + ", UNIQUEITEM UI\n" + " WHERE CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID\n"
				+ "   AND UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID\n"
				+ "   AND CB.BATCHSTATUS = ?\n   AND UI.PRIMARYID = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, batchstatus);
			stmt.setString(2, primaryid);
			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 1;
				crBatch = new CleanroomBatch(rs.getLong(i++));
				crBatch.setCleanRoomBatchNumber(rs.getLong(i++));
				list.add(crBatch);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			// The statement is closed before the result set; both are closed even when the query
			// failed.
			try {
				DbUtils.close(stmt);
				if (rs != null)
					rs.close();
			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
			}
		}
		return list;
	}

	/**
	 * Stores fileName in the CHARACTERISTICSFILE column, the same column that
	 * setCharacteristicsFile is loaded from.
	 */
	@Override
	public void changeTreatmentDocumentFileName(CleanroomBatch batch, String fileName) throws ServerArchipelException {
		// any other exception is rethrown unchanged, checked or not
		try {
			Connection con = Transaction.getConnection();
			String sql = "UPDATE cleanroombatch cb SET cb.characteristicsfile = ?, cb.systemuser_id = ? ,cb.timestamp = ?"
					+ " WHERE cb.cleanroombatch_id = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql);) {
				int i = 1;
				stmt.setString(i++, fileName);
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();
			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * This method finds the scan for a cleanroom batch and returns its ID.<br>
	 * <p>
	 * It returns the id of only 1 scan even if there are 2 or more scans for the
	 * same cleanroombatch.
	 * </p>
	 * 
	 * @param cleanroomBatch
	 * @return the scan id, or -1 if none is found
	 * @throws SQLException
	 */
	@Override
	public long findTreatmentScanForCleanroomBatch(CleanroomBatch cleanroomBatch) throws SQLException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Joins the scan to the batch through the unique item's primary ID and the batch content,
		// and also requires at least one characteristic row for the treatment scan. Oracle applies
		// "rownum < 2" in WHERE before GROUP BY, so at most one row comes back.
		String sql = "SELECT ts.treatmentscan_id\n" + "  FROM TREATMENTSCAN               TS,\n"
				+ "       SCAN                        S,\n" + "       UNIQUEITEM                  UI,\n"
				+ "       CLEANROOMBATCHCONTENT       CBC,\n" + "       CLEANROOMBATCH              CB,\n"
				+ "       TREATMENTSCANCHARACTERISTIC TSC\n" + " WHERE S.SCAN_ID = TS.SCAN_ID\n"
				+ "   AND UI.PRIMARYID = S.PRIMARYID\n" + "   AND CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"
				+ "   AND CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID\n"
				+ "   AND TS.TREATMENTSCAN_ID = TSC.TREATMENTSCAN_ID\n" + "   AND S.BATCHNUMBER = ? \n"
				+ "\t\tAND S.BUSINESSUNIT_ID = ?\n"
				+ "   AND CB.BATCHSTATUS >= ?\n" + "   AND CB.Cleanroombatch_Id = ?\n"
				+ "   AND rownum < 2\n group by CB.CLEANROOMBATCH_ID, ts.treatmentscan_id";

		try {
			int index;
			stmt = con.prepareStatement(sql);
			index = 1;
			// S.BATCHNUMBER is matched against the batch number as text. The third parameter is
			// the lower bound of the batch status, here 1.
			stmt.setString(index++, String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
			stmt.setLong(index++, cleanroomBatch.getBusinessUnit().getID());
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, cleanroomBatch.getID());
			// SQL errors are not handled here; they propagate to the caller after finally has
			// closed the statement and the result set.
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return -1;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Translates a SelectionCriteria property name into the SQL expression it is compared on. The
	 * match is exact and case-sensitive, which is why keys of mixed case sit side by side; any
	 * other name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String aProperty) {
		String prop = aProperty;

		if (prop.equals("businessUnit")) {
			// The business unit is qualified with the alias CB. getSQLSelectAll and
			// getSQLSelectAllForDTOCleanroomBatch both name the table CB, but
			// getSQLSelectOneRecord has no alias.
			return "CB.BUSINESSUNIT_ID";
		}

		if (prop.equals("plantDepartment")) {
			return "PLANTDEPARTMENT_ID";
		}

		if (prop.equals("cleanroombatchnumber")) {
			return "CLEANROOMBATCHNUMBER";
		}

		if (prop.equals("status")) {
			return "CB.BATCHSTATUS";
		}

		if (prop.equals("idcode")) {
			// idcode has no single column; getCollection and getCollectionForCleanroomBatchControl
			// remove it from the criteria and build its SQL themselves.
			return "";
		}

		if (prop.equals("TREATMENTTYPE")) {
			return "TREATMENTTYPE_ID";
		}

		if (prop.equals("CREATIONDATE")) {
			return "CREATIONDATE";
		}

		if (prop.equals("DELIVERYDATE")) {
			return "DELIVERYDATE";
		}

		if (prop.equals("CLOSINGDATE")) {
			return "CLOSINGDATE";
		}

		// The key is spelled WASHEDATE while the column it yields is WASHEDDATE, so callers must
		// use the spelling shown here.
		if (prop.equals("WASHEDATE")) {
			return "WASHEDDATE";
		}

		if (prop.equals("DRIEDDATE")) {
			return "DRIEDDATE";
		}

		if (prop.equals("OUTOFCLEANROOMDATE")) {
			return "OUTOFCLEANROOMDATE";
		}

		if (prop.equals("FOLDEDDATE")) {
			return "FOLDEDDATE";
		}

		if (prop.equals("CREATIONUSER")) {
			// The user properties resolve to the user name from SYSTEMUSER, so these filters
			// compare names rather than IDs.
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CREATIONUSER_ID) ";
		}

		if (prop.equals("CLOSINGUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CLOSINGUSER_ID) ";
		}

		if (prop.equals("OUTOFCLEANROOMUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = OUTOFCLEANROOMUSER_ID) ";
		}

		if (prop.equals("FOLDEDUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = FOLDEDUSER_ID) ";
		}

		if (prop.equals("WASHEDUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = WASHEDUSER_ID) ";
		}

		if (prop.equals("DRIEDUSER")) {
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = DRIEDUSER_ID) ";
		}

		if (prop.equals("REPAIRBATCH")) {
			return "REPAIRBATCH";
		}

		throw new IllegalArgumentException("Wrong property : " + prop);
	}

	/**
	 * Lists the 43 columns in the order that getCollection reads them. The trailing "where 0=0"
	 * lets every filter be appended with " AND " without checking whether it is the first one.
	 */
	private static String getSQLSelectAll() {
		StringBuilder sql = new StringBuilder();

		sql.append(" select ");
		sql.append("CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, ");
		sql.append("CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, ");
		sql.append("REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, ");
		sql.append("COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, ");
		sql.append("WASHCYCLENUMBER, INTERNALCART_ID, ");
		sql.append(" MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, ");
		sql.append("REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, ");
		sql.append("DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, ");
		sql.append("FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, ");
		sql.append("CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, ");
		sql.append("LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID, ");
		sql.append(" SYSTEMUSER_ID, TIMESTAMP ");
		sql.append(" from CLEANROOMBATCH CB ");

		sql.append(" where 0=0");

		return sql.toString();
	}

	/**
	 * Same 43 columns as getSQLSelectAll, without a table alias, filtered by the one ID
	 * placeholder that loadInfo binds.
	 */
	private static String getSQLSelectOneRecord() {
		StringBuilder sql = new StringBuilder();

		sql.append(" select ");
		sql.append("CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, ");
		sql.append("CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, ");
		sql.append("REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, ");
		sql.append("COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, ");
		sql.append("WASHCYCLENUMBER, INTERNALCART_ID, ");
		sql.append("MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, ");
		sql.append("REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, ");
		sql.append("DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, ");
		sql.append("FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, ");
		sql.append("CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, ");
		sql.append("LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID, ");
		sql.append(" SYSTEMUSER_ID, TIMESTAMP ");
		sql.append(" from CLEANROOMBATCH ");
		sql.append(" where CLEANROOMBATCH_ID = ? ");

		return sql.toString();
	}

	/**
	 * The column list matches getSQLInsert's bind order in createOrStore: CLEANROOMBATCH_ID first,
	 * the 42 data columns next, the audit pair last.
	 */
	private static String getSQLInsert() {
		StringBuilder sql = new StringBuilder();

		sql.append(" insert into ");
		sql.append("CLEANROOMBATCH ");
		sql.append(" (CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, ");
		sql.append(" CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, ");
		sql.append("REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, ");
		sql.append("COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, ");
		sql.append("WASHCYCLENUMBER, INTERNALCART_ID, MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, ");
		sql.append("REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, ");
		sql.append("DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, ");
		sql.append("FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, ");
		sql.append("CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, ");
		sql.append("LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID, ");
		sql.append(" SYSTEMUSER_ID, TIMESTAMP) ");

		sql.append(" values ( ");
		// 43 placeholders: the ID, 40 business columns, SYSTEMUSER_ID and TIMESTAMP.
		sql.append(getParams(43));
		sql.append(" )");

		return sql.toString();
	}

	/**
	 * Sets 42 columns, everything except the ID, in the same order as the insert minus its first
	 * column; createOrStore relies on that shared order.
	 */
	private static String getSQLUpdate() {
		StringBuilder sql = new StringBuilder();

		sql.append(" update ");
		sql.append("CLEANROOMBATCH ");
		sql.append(" set ");
		sql.append(" BUSINESSUNIT_ID = ?, PLANTDEPARTMENT_ID = ?, CLEANROOMBATCHNUMBER = ?, BATCHSTATUS = ?, ");
		sql.append("CREATIONDATE = ?, CLOSINGDATE = ?, REMARK = ?, TREATMENTTYPE_ID = ?, ");
		sql.append("CREATIONWORKSTATION_ID = ?, REJECTIONREASONCODE_ID = ?, CHARACTERISTICSFILE = ?, CREATIONUSER_ID = ?, ");
		sql.append("CLOSINGUSER_ID = ?, ");
		sql.append(" CLOSINGWORKSTATION_ID = ?, COMPLETIONUSER_ID = ?, ");
		sql.append("COMPLETIONDATE = ?, COMPLETIONWORKSTATION_ID = ?, ");
		sql.append("WASHCYCLENUMBER = ?, INTERNALCART_ID = ?, ");
		sql.append("MACHINECOMPARTMENT_ID = ?, WASHINGPROCESS_ID = ?, ");
		sql.append("REPAIRBATCH = ?, REJECTEDEMPLOYEE_ID = ?, REJECTEDDATE = ?, WASHEDUSER_ID = ?, ");
		sql.append("WASHEDDATE = ?, DRIEDUSER_ID = ?, DRIEDDATE = ?, BATCHCARDPRINTEDEMPLOYEE_ID = ?, BATCHCARDPRINTEDDATE = ?, ");
		sql.append("FOLDEDUSER_ID = ?, FOLDEDDATE = ?, OUTOFCLEANROOMUSER_ID = ?, OUTOFCLEANROOMDATE = ?, ");
		sql.append("CLONEDFROMBATCH_ID = ?, CANCELLEDEMPLOYEE_ID = ?, CANCELLEDDATE = ?, ");
		sql.append("  LASTUPDATEDWORKSTATION_ID = ?, CREATIONEMPLOYEE_ID = ?, CLOSINGEMPLOYEE_ID = ?, ");
		sql.append(" SYSTEMUSER_ID = ?, TIMESTAMP = ? ");
		// The ID placeholder comes last and is number 43.
		sql.append(" where CLEANROOMBATCH_ID = ? ");

		return sql.toString();
	}

	private static String getSQLDelete() {
		StringBuilder sql = new StringBuilder();

		sql.append(" delete from ");
		sql.append("CLEANROOMBATCH ");
		sql.append("where CLEANROOMBATCH_ID = ? ");

		return sql.toString();
	}

	/**
	 * FOR UPDATE locks the row until the transaction ends, while returning the audit pair that
	 * createOrStore writes on each save.
	 */
	private static String getLockAndGetUpdateInfo() {
		StringBuilder sql = new StringBuilder();
		sql.append(" select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCH where CLEANROOMBATCH_ID = ? for update ");
		return sql.toString();
	}

	/**
	 * Writes only the wash cycle number and the audit pair; any exception, not only SQLException,
	 * goes to the server handler.
	 */
	@Override
	public void storeWashCycleNumber(long batchID, String washCycleNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sql = "UPDATE CLEANROOMBATCH CB " + "SET CB.WASHCYCLENUMBER = ?, " + "CB.SYSTEMUSER_ID = ?,  " +
				"CB.TIMESTAMP = ?  " + "WHERE CB.CLEANROOMBATCH_ID = ?";
		PreparedStatement stmt = null;
		try {
			int i = 1;
			stmt = con.prepareStatement(sql);
			stmt.setString(i++, washCycleNumber);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, batchID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns one line per group of customer, delivery, product, size, finishing method,
	 * container, department and distribution point, combining scanned unique items with counted
	 * content. The returned list is null if execution fails before it is created.
	 */
	@SuppressWarnings({ "resource", "Duplicates" })
	@Override
	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCleanroomBatchContent> al = null;
		try {
			// unique items are counted, count content is summed; both parts bind the language and the batch id
			String sqlStatement = "select C.CUSTOMER_ID, "
					+ "       C.CUSTOMERNUMBER, "
					+ "       C.NAME, "
					+ "       CBCUST.DELIVERYDATE, "
					+ "       (select R.ROUTENUMBER "
					+ "          from ROUTE R "
					+ "         where R.ROUTE_ID = CBCUST.DELIVERYROUTE_ID), "
					+ " \t\t\tP.PARENTPRODUCT_ID, "
					+ "       (select PP.CODE "
					+ "          from PRODUCT PP "
					+ "         where PP.PRODUCT_ID = P.PARENTPRODUCT_ID), "
					+ getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", "
					+ "       (select S.CODE "
					+ "          from SIZEDEFINITION S "
					+ "         where S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID), "
					+ "       (select FM.CODE "
					+ "          from FINISHINGMETHOD FM "
					+ "         where FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID), "
					+ "       count(1), "
					+ "       CBCONT.CUSTOMERCONTAINER, "
					+ "       D.DEPARTMENT_ID, "
					+ "\t\t\t\tD.DEPARTMENTNUMBER, "
					+ "\t\t\t\tD.DESCRIPTION, "
					+ "       DP.DISTRIBUTIONPOINT_ID, "
					+ "\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, "
					+ "\t\t\t\tDP.DESCRIPTION, "
					+ "       CBCUST.CLEANROOMBATCHCUSTOMER_ID, "
					+ "       MIN(CBCONT.REQUIREDSTERILIZATIONDATE) "
					+ "  from CLEANROOMBATCHCONTENT CBCONT "
					+ "  join CLEANROOMBATCHCUSTOMER CBCUST "
					+ "    on CBCONT.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID "
					+ "  join DISTRIBUTIONPOINT_LINK DP "
					+ "    on CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID "
					+ "  join DEPARTMENT_LINK D "
					+ "    on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
					+ "  join CUSTOMER_LINK C "
					+ "    on D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID "
					+ "  join UNIQUEITEM UI "
					+ "    on CBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
					+ "  join PRODUCT P "
					+ "    on UI.PRODUCT_ID = P.PRODUCT_ID "
					+ " where CBCONT.CLEANROOMBATCH_ID = ? "
					+ " group by C.CUSTOMER_ID, "
					+ "          C.CUSTOMERNUMBER, "
					+ "          C.NAME, "
					+ "          CBCUST.DELIVERYDATE, "
					+ "          CBCUST.DELIVERYROUTE_ID, "
					+ "          P.PARENTPRODUCT_ID, "
					+ "          UI.SIZEDEFINITION_ID, "
					+ "          UI.FINISHINGMETHOD_ID, "
					+ "          CBCONT.CUSTOMERCONTAINER, "
					+ "       \t D.DEPARTMENT_ID, "
					+ "\t\t\t\t\t D.DEPARTMENTNUMBER, "
					+ "\t\t\t\t\t D.DESCRIPTION, "
					+ "       DP.DISTRIBUTIONPOINT_ID, "
					+ "\t\t\t\t\t DP.DISTRIBUTIONPOINTNUMBER, "
					+ "\t\t\t\t\t DP.DESCRIPTION, "
					+ "       CBCUST.CLEANROOMBATCHCUSTOMER_ID "
					+ " union all "
					+ "select C.CUSTOMER_ID, "
					+ "       C.CUSTOMERNUMBER, "
					+ "       C.NAME, "
					+ "       CBCUST.DELIVERYDATE, "
					+ "       (select R.ROUTENUMBER "
					+ "          from ROUTE R "
					+ "         where R.ROUTE_ID = CBCUST.DELIVERYROUTE_ID), "
					+ "\t\t\t\tP.PARENTPRODUCT_ID, "
					+ "       (select PP.CODE "
					+ "          from PRODUCT PP "
					+ "         where PP.PRODUCT_ID = P.PARENTPRODUCT_ID), "
					+ getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", String.valueOf("?")) + ", "
					+ "       (select S.CODE "
					+ "          from SIZEDEFINITION_LINK S "
					+ "         where S.SIZEDEFINITION_LINK_ID = CBCONT.SIZEDEFINITION_LINK_ID), "
					+ "       (select FM.CODE "
					+ "          from FINISHINGMETHOD FM "
					+ "         where FM.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID), "
					+ "       sum(CBCONT.QUANTITY), "
					+ "       CBCONT.CUSTOMERCONTAINER, "
					+ "       \t D.DEPARTMENT_ID, "
					+ "\t\t\t\tD.DEPARTMENTNUMBER, "
					+ "\t\t\t\tD.DESCRIPTION, "
					+ "       DP.DISTRIBUTIONPOINT_ID, "
					+ "\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, "
					+ "\t\t\t\tDP.DESCRIPTION, "
					+ "       CBCUST.CLEANROOMBATCHCUSTOMER_ID, "
					+ "\t\t\t\tMIN(CBCONT.REQUIREDSTERILIZATIONDATE) "
					+ "  from CLEANROOMBATCHCOUNTCONTENT CBCONT "
					+ "  join CLEANROOMBATCHCUSTOMER CBCUST "
					+ "    on CBCONT.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID "
					+ "  join DISTRIBUTIONPOINT_LINK DP "
					+ "    on CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID "
					+ "  join DEPARTMENT_LINK D "
					+ "    on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
					+ "  join CUSTOMER_LINK C "
					+ "    on D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID "
					+ "  join PRODUCT P "
					+ "    on CBCONT.PRODUCT_LINK_ID = P.PRODUCT_ID "
					+ " where CBCUST.CLEANROOMBATCH_ID = ? "
					+ " group by C.CUSTOMER_ID, "
					+ "          C.CUSTOMERNUMBER, "
					+ "          C.NAME, "
					+ "          CBCUST.DELIVERYDATE, "
					+ "          CBCUST.DELIVERYROUTE_ID, "
					+ "          P.PARENTPRODUCT_ID, "
					+ "          CBCONT.SIZEDEFINITION_LINK_ID, "
					+ "          CBCONT.FINISHINGMETHOD_ID, "
					+ "          CBCONT.CUSTOMERCONTAINER, "
					+ "       \t D.DEPARTMENT_ID, "
					+ "\t\t\t\t\t D.DEPARTMENTNUMBER, "
					+ "\t\t\t\t\t D.DESCRIPTION, "
					+ "       DP.DISTRIBUTIONPOINT_ID, "
					+ "\t\t\t\t\t DP.DISTRIBUTIONPOINTNUMBER, "
					+ "\t\t\t\t\t DP.DESCRIPTION, "
					+ "       \t CBCUST.CLEANROOMBATCHCUSTOMER_ID ";
			// The text has four placeholders, in this order: the description subselect of the
			// first part, its batch filter, the description subselect of the second part and its
			// batch filter.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The "?" handed to getCFsDescriptionSubSelect is bound to the session language ID, so
			// the product description comes in the user's language.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroomBatchID);
			rs = stmt.executeQuery();
			al = new ArrayList<>();
			// Column order follows the SELECT list, which is shared by both UNION ALL parts; the
			// quantity is count(1) for scanned items and sum(QUANTITY) for counted content.
			while (rs.next()) {
				index = 1;
				DTOCleanroomBatchContent dto = new DTOCleanroomBatchContent();
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setDeliveryDate(rs.getDate(index++));
				// getInt returns 0 when the group has no delivery route, because the route
				// subselect is then NULL.
				dto.setRouteNumber(rs.getInt(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setFinishingMethodCode(rs.getString(index++));
				dto.setQuantity(rs.getInt(index++));
				dto.setCustomerContainer(rs.getString(index++));
				dto.setDepartmentID(rs.getLong(index++));
				dto.setDepartmentNo(rs.getLong(index++));
				dto.setDepartmentName(rs.getString(index++));
				dto.setConsPointID(rs.getLong(index++));
				dto.setConsPointNo(rs.getLong(index++));
				dto.setConsPointName(rs.getString(index++));
				// The DTO ID is the CLEANROOMBATCHCUSTOMER_ID of the group, not the batch ID.
				dto.setID(rs.getLong(index++));
				// Earliest required sterilization date in the group, or null when no row in it has
				// one.
				dto.setMinSterilizationDate(rs.getDate(index++));
				al.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Compute the total count of pieces and accumulated weight for a given cleanroom batch.
     *
     * @param cleanroomBatchID the cleanroom batch ID
     * @param onlyWeight if we only need the accumulated weight
     * @return the total count of pieces and accumulated weight for a cleanroom batch
     */
    @Override
    public DTODouble getPiecesAndWeight(final long cleanroomBatchID, final boolean onlyWeight) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int index = 0;

        // The totals start at zero and each of the two queries below adds to them, so the result
        // is the sum over counted and scanned content.
        DTODouble result = new DTODouble(0L, 0L, 0D, null);

        try {

            // Counted content has quantities, so the pieces are sum(QUANTITY) and the weight is
            // QUANTITY times PRODUCTWEIGHT. With onlyWeight the first column is dropped and the
            // weight moves to column 1.
            sqlStatement = new StringBuilder()
                    .append(onlyWeight ? "select " : "select sum(QUANTITY), ")
                    .append(" sum(QUANTITY * CBCC.PRODUCTWEIGHT)\n")
                    .append("  from CLEANROOMBATCHCOUNTCONTENT CBCC\n")
                    .append("  join CLEANROOMBATCHCUSTOMER C\n")
                    .append("    on CBCC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID\n")
                    .append(" where C.CLEANROOMBATCH_ID = ? ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, cleanroomBatchID);

            rs = stmt.executeQuery();

            // An aggregate without GROUP BY always returns one row; when there is no content the
            // sums are NULL, which getLong and getDouble read as 0.
            if (rs.next()) {
                index = 1;
                if (!onlyWeight) {
                    result.setNumber(result.getNumber() + rs.getLong(index++));
                }
                result.setNumber2(result.getNumber2() + rs.getDouble(index++));
            }

            // Closed here because stmt and rs are reused for the second query.
            DbUtils.close(rs, stmt);

            // Scanned content counts one piece per row, and only rows with an in-scan record are
            // included.
            sqlStatement = new StringBuilder()
                    .append(onlyWeight ? "select " : "select count(1), ")
                    .append(" sum(CBC.PRODUCTWEIGHT)\n")
                    .append("  from CLEANROOMBATCHCONTENT CBC\n")
                    .append(" where CBC.CLEANROOMBATCH_ID = ? and CBC.INSCANRECORD_ID is not null  ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, cleanroomBatchID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                if (!onlyWeight) {
                    result.setNumber(result.getNumber() + rs.getLong(index++));
                }
                // Example: 10 counted pieces of 0.5 give (10, 5.0); adding 3 scanned pieces of 0.4
                // gives a final result of (13, 6.2).
                result.setNumber2(result.getNumber2() + rs.getDouble(index++));
            }

        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Load now a possible list of DTOCleanroomBatch
     *
     * @param sc the selection criteria; the conditions handled here are removed from it
     * @return the matching cleanroom batches
     */
    @Override
    public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(final SelectionCriteria sc) throws ServerArchipelException {

        // Search used by batch control. Every condition recognised here is removed from sc and
        // becomes SQL plus a value kept in a local, and the locals are bound later in the same
        // order the SQL was appended. Each returned row also fires extra queries for the machine
        // compartment, pieces and weight, routes, delivery dates and containers.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int index = 0;

        List<DTOCleanroomBatch> dtoCleanroomBatchList = null;

        try {


            sqlStatement = getSQLSelectAllForDTOCleanroomBatch();

            SelectionCriteria.ConditionObject co = null;

            String idCode = null;

            // idcode is matched only against unique item primary IDs here, not against the batch
            // number as in getCollection.
            co = sc.getConditionForField("idcode");

            if (co != null) {
                idCode = co.value.toString();
                sc.removeCondition(co);
            }

            String cleanroomBatchID = null;

            // A CLEANROOMBATCH_ID or batchnumber condition must hold a value whose string form
            // parses as a long; parsing happens only when binding.
            co = sc.getConditionForField("CLEANROOMBATCH_ID");

            if (co != null) {
                cleanroomBatchID = co.value.toString();
                sc.removeCondition(co);
            }

            String batchNumber = null;

            co = sc.getConditionForField("batchnumber");

            if (co != null) {
                batchNumber = co.value.toString();
                sc.removeCondition(co);
            }

            List<Object> statusValues = new ArrayList<>();

            // Status conditions become an OR group of placeholders only when neither a batch ID
            // nor a batch number was given; otherwise they stay in sc for getSQLWhere.
            if (batchNumber == null && cleanroomBatchID == null) {
                if (sc.getConditionForField("status") != null) {
                    sqlStatement = new StringBuilder(sqlStatement).append(" AND (").toString();
                    StringBuilder sb = new StringBuilder(sqlStatement);
                    while ((co = sc.getConditionForField("status")) != null) {
                        ABSUtil.concatenateStringsToStringBuilder(sb, "BATCHSTATUS", " = ", "?", " OR ");
                        statusValues.add(co.value);
                        sc.removeCondition(co);
                    }
                    // Strips the last " OR ". Example: two statuses give "AND (BATCHSTATUS = ? OR
                    // BATCHSTATUS = ? ) ", and their values are kept in statusValues for binding.
                    sqlStatement = sb.toString().substring(0, sb.toString().length() - 4);
                    sqlStatement = new StringBuilder(sqlStatement).append(" ) ").toString();
                }
            }

            // This condition's value is never read: its presence alone adds the fixed filter on
            // statuses 7 and 8.
            if ((co = sc.getConditionForField("statusForOutscan")) != null) {
                sqlStatement = new StringBuilder(sqlStatement).append(" AND (BATCHSTATUS = 7 OR BATCHSTATUS = 8) ").toString();
                sc.removeCondition(co);
            }

            if (idCode != null) {
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" AND (CLEANROOMBATCH_ID IN\n")
                        .append("       (SELECT CB.CLEANROOMBATCH_ID\n")
                        .append("          FROM CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI\n")
                        .append("         WHERE UI.Uniqueitem_Id = CBC.UNIQUEITEM_ID\n")
                        .append("         AND CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n")
                        .append("         AND UI.PRIMARYID = ? ))")
                        .toString();
            }

            if (cleanroomBatchID != null) {
                sqlStatement = new StringBuilder(sqlStatement).append(" AND CB.CLEANROOMBATCH_ID = ? ").toString();
            }

            if (batchNumber != null) {
                sqlStatement = new StringBuilder(sqlStatement).append(" AND CB.CLEANROOMBATCHNUMBER = ? ").toString();
            }

            // CREATIONDATE is read at most twice so that two conditions can form a range, for
            // example a lower and an upper bound; both compare truncated dates, so the time of day
            // is ignored.
            SelectionCriteria.ConditionObject cond = null;

            cond = sc.getAndRemoveCondition("CREATIONDATE");
            Date creationDate1 = null;
            if (cond != null) {
                creationDate1 = (Date) cond.value;
                sqlStatement = new StringBuilder(sqlStatement).append(" and TRUNC(CREATIONDATE) ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            cond = sc.getAndRemoveCondition("CREATIONDATE");
            Date creationDate2 = null;
            if (cond != null) {
                creationDate2 = (Date) cond.value;
                sqlStatement = new StringBuilder(sqlStatement).append(" and TRUNC(CREATIONDATE) ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            // Same two-condition pattern for the batch number, which gives a number range.
            cond = sc.getAndRemoveCondition("cleanroombatchnumber");
            String cleanroomBatchNumber1 = null;
            if (cond != null) {
                cleanroomBatchNumber1 = cond.value.toString();
                sqlStatement = new StringBuilder(sqlStatement).append(" and CLEANROOMBATCHNUMBER ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            cond = sc.getAndRemoveCondition("cleanroombatchnumber");
            String cleanroomBatchNumber2 = null;
            if (cond != null) {
                cleanroomBatchNumber2 = cond.value.toString();
                sqlStatement = new StringBuilder(sqlStatement).append(" and CLEANROOMBATCHNUMBER ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            // The plant department condition must hold a value whose string form parses as a long.
            cond = sc.getAndRemoveCondition("plantDepartment");
            String plantDepartmentID = null;
            if (cond != null) {
                plantDepartmentID = cond.value.toString();
                sqlStatement = new StringBuilder(sqlStatement).append(" and PLANTDEPARTMENT_ID ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            // Restricts to batches with a customer row at the given distribution point link. If
            // both delivery dates are also given, the same ID is bound a second time inside the
            // delivery-date subquery.
            cond = sc.getAndRemoveCondition("distributionPoint");
            String distributionPointID = null;
            if (cond != null) {
                distributionPointID = String.valueOf(cond.value);
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists \n")
                        .append(" (select 1 \n")
                        .append("          from CLEANROOMBATCHCUSTOMER CBC \n")
                        .append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n")
                        .append("           and CBC.DISTRIBUTIONPOINT_LINK_ID = ?) ")
                        .toString();
            }

            // Matches the proof-of-visit barcode of the distribution point that one of the batch's
            // customer rows points to.
            cond = sc.getAndRemoveCondition("consumptionPointProofOfVisit");
            String proofOfVisit = null;
            if (cond != null) {
                proofOfVisit = String.valueOf(cond.value);
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists\n")
                        .append(" (select 1\n")
                        .append("          from CLEANROOMBATCHCUSTOMER CBC, DISTRIBUTIONPOINT DP\n")
                        .append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n")
                        .append("           and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n")
                        .append("           and DP.Proofofvisitbarcode = ?) ")
                        .toString();
            }

            // Delivery date, customer and route conditions are only collected here; their SQL is
            // appended further down, and only when both of a pair are present.
            cond = sc.getAndRemoveCondition("DELIVERYDATE");
            Date deliveryDate1 = null;
            String date1Operator = null;
            if (cond != null) {
                deliveryDate1 = (Date) cond.value;
                date1Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("DELIVERYDATE");
            Date deliveryDate2 = null;
            String date2Operator = null;
            if (cond != null) {
                deliveryDate2 = (Date) cond.value;
                date2Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("CUSTOMER");
            long customerNumber1 = -1;
            String customerNumber1Operator = null;
            if (cond != null) {
                // A CUSTOMER value must be a Long and a ROUTENUMBER value an Integer; the casts
                // throw ClassCastException for other types.
                customerNumber1 = (Long) cond.value;
                customerNumber1Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("CUSTOMER");
            long customerNumber2 = -1;
            String customerNumber2Operator = null;
            if (cond != null) {
                customerNumber2 = (Long) cond.value;
                customerNumber2Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("ROUTENUMBER");
            long routeNumber1 = -1;
            String routeNumber1Operator = null;
            if (cond != null) {
                routeNumber1 = ((Integer) cond.value).longValue();
                routeNumber1Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("ROUTENUMBER");
            long routeNumber2 = -1;
            String routeNumber2Operator = null;
            if (cond != null) {
                routeNumber2 = ((Integer) cond.value).longValue();
                routeNumber2Operator = getRelationalOperator(cond.relOperator);
            }

            // Requires both delivery-date conditions. A single one has already been removed from
            // sc, so it adds no filter at all.
            if (deliveryDate1 != null && deliveryDate2 != null) {
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists ")
                        .append("       (select 1 ")
                        .append("          from CLEANROOMBATCHCUSTOMER CBC ")
                        .append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
                        .append(" and CBC.DELIVERYDATE ").append(date1Operator).append(" ? ")
                        .append(" and CBC.DELIVERYDATE ").append(date2Operator).append(" ? ")
                        .append(distributionPointID != null ? "and CBC.DISTRIBUTIONPOINT_LINK_ID =  ? " : "")
                        .append(")")
                        .toString();
            }

            // Customer numbers filter only when both are greater than 0; -1 marks a pair member
            // that was not supplied.
            if (customerNumber1 > 0 && customerNumber2 > 0) {
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists ")
                        .append("       ( select 1 ")
                        .append("\tfrom CLEANROOMBATCHCUSTOMER CBC, ")
                        .append("\tDISTRIBUTIONPOINT_LINK DP, ")
                        .append("\tDEPARTMENT_LINK        D, ")
                        .append("\tCUSTOMER_LINK          C ")
                        .append("  where CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID ")
                        .append(" and DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID ")
                        .append(" and C.CUSTOMER_ID = D.CUSTOMER_LINK_ID ")
                        .append(" and CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
                        .append(" \t\t\t\t\t")
                        .append("and C.CUSTOMERNUMBER ").append(customerNumber1Operator).append(" ? ")
                        .append(" \t\t\t\t\t")
                        .append("and C.CUSTOMERNUMBER ").append(customerNumber2Operator).append(" ? ")
                        .append(")")
                        .toString();
            }

            // Route numbers follow the same rule: both must be greater than 0.
            if (routeNumber1 > 0 && routeNumber2 > 0) {
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists ")
                        .append("       ( select 1 ")
                        .append("\tfrom CLEANROOMBATCHCUSTOMER CBC, ")
                        .append("\tROUTE R ")
                        .append(" where CBC.DELIVERYROUTE_ID = R.ROUTE_ID ")
                        .append(" and CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
                        .append(" \t\t\t\t\t")
                        .append("and R.ROUTENUMBER ").append(routeNumber1Operator).append(" ? ")
                        .append(" \t\t\t\t\t")
                        .append("and R.ROUTENUMBER ").append(routeNumber2Operator).append(" ? ")
                        .append(")")
                        .toString();
            }

            // Only conditions not removed above reach getSQLWhere, including statuses left over
            // when a batch ID or number was given.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);

            // The binds repeat the order in which the SQL was built: two language IDs for the
            // description subselects in the base select, then status, idcode, batch ID, batch
            // number, the date and number ranges, plant department, distribution point, proof of
            // visit, delivery dates, customers, routes and finally sc.
            index = 1;

            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            for (Object statusValue : statusValues) {
                // setObject passes each status with its own Java type, leaving the conversion to
                // the driver.
                stmt.setObject(index++, statusValue);
            }

            if (idCode != null) {
                stmt.setString(index++, idCode);
            }

            if (cleanroomBatchID != null) {
                stmt.setLong(index++, Long.parseLong(cleanroomBatchID));
            }

            if (batchNumber != null) {
                stmt.setLong(index++, Long.parseLong(batchNumber));
            }

            if (creationDate1 != null) {
                stmt.setDate(index++, creationDate1);
            }

            if (creationDate2 != null) {
                stmt.setDate(index++, creationDate2);
            }

            if (cleanroomBatchNumber1 != null) {
                stmt.setLong(index++, Long.parseLong(cleanroomBatchNumber1));
            }

            if (cleanroomBatchNumber2 != null) {
                stmt.setLong(index++, Long.parseLong(cleanroomBatchNumber2));
            }

            if (plantDepartmentID != null) {
                stmt.setLong(index++, Long.parseLong(plantDepartmentID));
            }

            if (distributionPointID != null) {
                stmt.setLong(index++, Long.parseLong(distributionPointID));
            }

            if (proofOfVisit != null) {
                stmt.setString(index++, proofOfVisit);
            }

            if (deliveryDate1 != null && deliveryDate2 != null) {
                stmt.setDate(index++, deliveryDate1);
                stmt.setDate(index++, deliveryDate2);
                // Second binding of the distribution point, for the copy inside the delivery-date
                // subquery.
                if (distributionPointID != null) {
                    stmt.setLong(index++, Long.parseLong(distributionPointID));
                }
            }

            if (customerNumber1 > 0 && customerNumber2 > 0) {
                stmt.setLong(index++, customerNumber1);
                stmt.setLong(index++, customerNumber2);
            }

            if (routeNumber1 > 0 && routeNumber2 > 0) {
                stmt.setLong(index++, routeNumber1);
                stmt.setLong(index++, routeNumber2);
            }

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            dtoCleanroomBatchList = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {

                index = 1;

                DTOCleanroomBatch cleanroomBatchDTO = new DTOCleanroomBatch(rs.getLong(index++));
                cleanroomBatchDTO.setBatchNumber(rs.getLong(index++));
                cleanroomBatchDTO.setCreationDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setCreationUserName(rs.getString(index++));
                cleanroomBatchDTO.setPlantDepartmentCode(rs.getString(index++));
                cleanroomBatchDTO.setPlantDepartmentDescription(rs.getString(index++));
                cleanroomBatchDTO.setBatchStatus(rs.getInt(index++));

                // A NULL compartment is stored as 0 in the DTO; wasNull is checked right after,
                // with no other read between, so it still refers to this column.
                long id = rs.getLong(index++);

                cleanroomBatchDTO.setMachineCompartmentID(id);

                if (!rs.wasNull()) {
                    loadMachineCompartmentInfo(con, cleanroomBatchDTO, id);
                }

                cleanroomBatchDTO.setClosedUser(rs.getString(index++));
                cleanroomBatchDTO.setClosedDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setWashingUser(rs.getString(index++));
                cleanroomBatchDTO.setWashingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setDryingUser(rs.getString(index++));
                cleanroomBatchDTO.setDryingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setFoldingUser(rs.getString(index++));
                cleanroomBatchDTO.setFoldingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setOutOfCleanroomUser(rs.getString(index++));
                cleanroomBatchDTO.setOutOfCleanroomDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setCompletionUser(rs.getString(index++));
                cleanroomBatchDTO.setCompletionDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setRejectedEmployee(rs.getString(index++));
                cleanroomBatchDTO.setRejectedDate(rs.getTimestamp(index++));
                // Column 23 is INTERNALCART_ID, which the DTO holds as its internal batch card ID.
                cleanroomBatchDTO.setInternalBatchCardID(rs.getLong(index++));
                cleanroomBatchDTO.setBatchCardPrintedDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setRemark(rs.getString(index++));
                cleanroomBatchDTO.setWashingProcessDescription(rs.getString(index++));
                // A NULL washing process or batch card employee reads as 0 here, since no wasNull
                // check is made.
                cleanroomBatchDTO.setWashingProcessID(rs.getLong(index++));
                cleanroomBatchDTO.setBatchCardEmployeeName(rs.getString(index++));
                cleanroomBatchDTO.setBatchCardEmployeeID(rs.getLong(index++));
                cleanroomBatchDTO.setRejectedReasonDescription(rs.getString(index++));
                cleanroomBatchDTO.setClonedBatchNumber(rs.getLong(index++));
                cleanroomBatchDTO.setWashingProcessDuration(rs.getInt(index++));
                cleanroomBatchDTO.setRepairBatch("Y".equals(rs.getString(index++)));
                cleanroomBatchDTO.setCancelledEmployee(rs.getString(index++));
                cleanroomBatchDTO.setCancelledDate(rs.getTimestamp(index++));

                AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

                cleanroomBatchDTO.setLastUpdatedWorkstationDesc(rs.getString(index++));
                cleanroomBatchDTO.setSystemUserID(rs.getLong(index++));
                cleanroomBatchDTO.setTimestamp(rs.getTimestamp(index++));

                //for each batch, its date is the least one of: (mindateofcleanroombatchcontent, mindateofcleanroombatchcountcontent)
                Date minContentDate = rs.getDate(index++);
                Date minCountContentDate = rs.getDate(index++);

                Date minSterilizationDate = ABSUtil.getMinDateAcceptNull(minContentDate, minCountContentDate);

                cleanroomBatchDTO.setMinSterilizationDate(minSterilizationDate);

                // Runs the two aggregate queries of getPiecesAndWeight for this batch while the
                // outer result set stays open; that method handles its own errors.
                DTODouble quantityAndWeightForBatch = getPiecesAndWeight(cleanroomBatchDTO.getID(), false);

                cleanroomBatchDTO.setBatchQuantity(quantityAndWeightForBatch.getNumber());
                cleanroomBatchDTO.setBatchWeight(quantityAndWeightForBatch.getNumber2());

                // These helpers run on the same connection with their own statements, adding three
                // more queries per returned row.
                loadRoute(con, cleanroomBatchDTO);

                loadDeliveryDate(con, cleanroomBatchDTO);

                loadCustomerContainerNumber(con, cleanroomBatchDTO);

                dtoCleanroomBatchList.add(cleanroomBatchDTO);
            }

        } catch (final SQLException ex) {
            // Only SQLException is caught here; cast and parse errors from the criteria propagate
            // to the caller.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dtoCleanroomBatchList;
    }

    /**
     * Delegates unchanged to PersistenceDelegate.
     */
    @Override
    public String getSQLWhere(final SelectionCriteria sc) {
        return super.getSQLWhere(sc);
    }

    /**
     * Delegates unchanged to PersistenceDelegate; the methods here call the overload that takes a
     * start index instead.
     */
    @Override
    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        super.doBindVariables(stmt, sc);
    }

    /**
     * Same columns and per-row loading as batch control, but every condition in sc goes to
     * getSQLWhere, with no special keys handled.
     */
    @Override
    public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCleanroomBatch> dtoCleanroomBatchList = null;

        try {
            String sqlStatement = getSQLSelectAllForDTOCleanroomBatch();

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);

            // The two language placeholders in the base select come first, so the generic binds
            // start at position 3.
            int i = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            if (sqlWhere != null) {
                doBindVariables(i, stmt, sc);
            }
            DTOCleanroomBatch cleanroomBatchDTO;

            rs = stmt.executeQuery();
            dtoCleanroomBatchList = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                cleanroomBatchDTO = new DTOCleanroomBatch(rs.getLong(index++));
                cleanroomBatchDTO.setBatchNumber(rs.getLong(index++));
                cleanroomBatchDTO.setCreationDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setCreationUserName(rs.getString(index++));
                cleanroomBatchDTO.setPlantDepartmentCode(rs.getString(index++));
                cleanroomBatchDTO.setPlantDepartmentDescription(rs.getString(index++));
                cleanroomBatchDTO.setBatchStatus(rs.getInt(index++));
                long id = rs.getLong(index++);
                cleanroomBatchDTO.setMachineCompartmentID(id);
                if (!rs.wasNull()) {
                    loadMachineCompartmentInfo(con, cleanroomBatchDTO, id);
                }
                cleanroomBatchDTO.setClosedUser(rs.getString(index++));
                cleanroomBatchDTO.setClosedDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setWashingUser(rs.getString(index++));
                cleanroomBatchDTO.setWashingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setDryingUser(rs.getString(index++));
                cleanroomBatchDTO.setDryingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setFoldingUser(rs.getString(index++));
                cleanroomBatchDTO.setFoldingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setOutOfCleanroomUser(rs.getString(index++));
                cleanroomBatchDTO.setOutOfCleanroomDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setCompletionUser(rs.getString(index++));
                cleanroomBatchDTO.setCompletionDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setRejectedEmployee(rs.getString(index++));
                cleanroomBatchDTO.setRejectedDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setInternalBatchCardID(rs.getLong(index++));
                cleanroomBatchDTO.setBatchCardPrintedDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setRemark(rs.getString(index++));
                cleanroomBatchDTO.setWashingProcessDescription(rs.getString(index++));
                cleanroomBatchDTO.setWashingProcessID(rs.getLong(index++));
                cleanroomBatchDTO.setBatchCardEmployeeName(rs.getString(index++));
                cleanroomBatchDTO.setBatchCardEmployeeID(rs.getLong(index++));
                cleanroomBatchDTO.setRejectedReasonDescription(rs.getString(index++));
                cleanroomBatchDTO.setClonedBatchNumber(rs.getLong(index++));
                cleanroomBatchDTO.setWashingProcessDuration(rs.getInt(index++));
                cleanroomBatchDTO.setRepairBatch("Y".equals(rs.getString(index++)));
                cleanroomBatchDTO.setCancelledEmployee(rs.getString(index++));
                cleanroomBatchDTO.setCancelledDate(rs.getTimestamp(index++));
                AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

                cleanroomBatchDTO.setLastUpdatedWorkstationDesc(rs.getString(index++));
                cleanroomBatchDTO.setSystemUserID(rs.getLong(index++));
                cleanroomBatchDTO.setTimestamp(rs.getTimestamp(index++));
                // Retrieve min Sterilization date
                Date minContentDate = rs.getDate(index++);
                Date minCountContentDate = rs.getDate(index++);
                Date minSterilizationDate = ABSUtil.getMinDateAcceptNull(minContentDate, minCountContentDate);
                cleanroomBatchDTO.setMinSterilizationDate(minSterilizationDate);
                // Retrieve total quantity and weight
                DTODouble quantityAndWeightForBatch = getPiecesAndWeight(cleanroomBatchDTO.getID(), false);
                cleanroomBatchDTO.setBatchQuantity(quantityAndWeightForBatch.getNumber());
                cleanroomBatchDTO.setBatchWeight(quantityAndWeightForBatch.getNumber2());

                loadRoute(con, cleanroomBatchDTO);
                loadDeliveryDate(con, cleanroomBatchDTO);
                loadCustomerContainerNumber(con, cleanroomBatchDTO);
                dtoCleanroomBatchList.add(cleanroomBatchDTO);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dtoCleanroomBatchList;
    }

    /**
     * Builds the 40-column select shared by batch control and packing: user names, employee names
     * and workstation descriptions are looked up by scalar subselects. The two description
     * subselects each contain one placeholder for the language ID, bound before any filter. The
     * last two columns are the earliest sterilization dates of scanned and counted content.
     */
    private static String getSQLSelectAllForDTOCleanroomBatch() {
        return new StringBuilder(
                " SELECT CB.CLEANROOMBATCH_ID, CB.CLEANROOMBATCHNUMBER, CB.CREATIONDATE, "
                        + "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.CREATIONUSER_ID), "
                        + " (SELECT PD.CODE FROM PLANTDEPARTMENT PD WHERE PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID), "
                        + "(SELECT PD.DESCRIPTION FROM PLANTDEPARTMENT PD WHERE PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID), "
                        + "CB.BATCHSTATUS, CB.MACHINECOMPARTMENT_ID, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.CLOSINGUSER_ID), "
                        + " CB.CLOSINGDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.WASHEDUSER_ID), "
                        + " CB.WASHEDDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.DRIEDUSER_ID), "
                        + " CB.DRIEDDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.FOLDEDUSER_ID), "
                        + " CB.FOLDEDDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.OUTOFCLEANROOMUSER_ID), "
                        + " CB.OUTOFCLEANROOMDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.COMPLETIONUSER_ID), "
                        + " CB.COMPLETIONDATE, "
                        + " (SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = CB.REJECTEDEMPLOYEE_ID), "
                        + " CB.REJECTEDDATE, "
                        + " CB.INTERNALCART_ID, "
                        + " CB.BATCHCARDPRINTEDDATE, "
                        + " CB.REMARK, ")
                .append(getCFsDescriptionSubSelect("CB.WASHINGPROCESS_ID", "WASHINGPROCESS",
                        String.valueOf("?")))
                .append(",").append(" CB.WASHINGPROCESS_ID, ") // id
                .append(" (SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID "
                        + "= CB.BATCHCARDPRINTEDEMPLOYEE_ID), ")
                .append(" CB.BATCHCARDPRINTEDEMPLOYEE_ID, ")
                .append(getCFsDescriptionSubSelect("CB.REJECTIONREASONCODE_ID", "REASONCODE", String.valueOf("?")))
                .append(",")

                .append(" (SELECT CB1.CLEANROOMBATCHNUMBER FROM CLEANROOMBATCH CB1 WHERE CB1.CLEANROOMBATCH_ID = CB.CLONEDFROMBATCH_ID), ")
                .append(" (SELECT WP.DURATION FROM WASHINGPROCESS WP WHERE WP.WASHINGPROCESS_ID = CB.WASHINGPROCESS_ID), ")

                .append(" CB.REPAIRBATCH, ")
                .append(" (SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = CB.CANCELLEDEMPLOYEE_ID), ")

                .append(" CB.CANCELLEDDATE, ")
                .append(" (SELECT WS.DESCRIPTION FROM WORKSTATION WS WHERE WS.WORKSTATION_ID = CB.LASTUPDATEDWORKSTATION_ID), ")
                .append(" CB.SYSTEMUSER_ID, ").append(" CB.TIMESTAMP, ")
                // Retrieve min Sterilization date by CleanroomBatch
                .append(" (SELECT MIN(CBC.REQUIREDSTERILIZATIONDATE) ")
                .append("    \tFROM CLEANROOMBATCHCONTENT CBC ")
                .append("  WHERE CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID), ")
                // Retrieve min Sterilization date by Count
                .append(" (SELECT MIN(CBCC.REQUIREDSTERILIZATIONDATE) ")
                .append("\t\t\tFROM CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCUST ")
                .append("  WHERE CBCC.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID ")
                .append("    AND CBCUST.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID) ")
                .append(" FROM CLEANROOMBATCH CB").append(" where 0 = 0 ").toString();
    }


    /**
     * Lighter search returning 13 columns per batch. If it finds nothing while an equality
     * condition on the batch number is still in sc, it looks that batch up regardless of status
     * and throws a WarningException naming the status when no status condition matches it.
     */
    @Override
    public ArrayList<DTOCleanroomBatch> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final String CREATIONDATE = "CREATIONDATE";
        ArrayList<DTOCleanroomBatch> collection = null;
        String cleanroomBatchNumber;
        int relationalOperatorForDeliveryDate;

        try {
            // Build the sql select all query
            String sqlStatement = new StringBuilder (

                      "select CB.CLEANROOMBATCH_ID,\n"
                    + "       CB.CLEANROOMBATCHNUMBER,\n"
                    + "       CB.CREATIONDATE,\n"
                    + "       (select SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = CB.CREATIONUSER_ID),\n"
                    + "       (select PD.CODE\n"
                    + "          from PLANTDEPARTMENT PD\n"
                    + "         where PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID),\n"
                    + "       CB.BATCHSTATUS,\n"
                    + "       CB.REPAIRBATCH,\n"
                    + "       CB.MACHINECOMPARTMENT_ID,\n"
                    + "       (select SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = CB.CLOSINGUSER_ID),\n"
                    + "       CB.CLOSINGDATE,\n"
                    + "       (select WP.DURATION\n"
                    + "          from WASHINGPROCESS WP\n"
                    + "         where WP.WASHINGPROCESS_ID = CB.WASHINGPROCESS_ID),\n")

                    .append(getCFsDescriptionSubSelect("CB.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf("?")))
                    .append(" , (select c.cartnumber from cart c where c.cart_id = cb.internalcart_id) ")
                    .append("  from CLEANROOMBATCH CB\n")
                    .append("\twhere 0 = 0\n").toString();

            // Get search conditions, in order to remove them from the selection criteria

            SelectionCriteria.ConditionObject cond;
            // CREATIONDATE filter
            cond = sc.getAndRemoveCondition(CREATIONDATE);
            // CREATIONDATE is read once only here, so at most one date condition is applied; it
            // compares truncated dates.
            Date creationDate = null;
            if (cond != null) {
                creationDate = (Date) cond.value;
                sqlStatement = new StringBuilder (sqlStatement)
                        .append(" and TRUNC(CREATIONDATE) ").append(getRelationalOperator(cond.relOperator))
                        .append(" TRUNC(?) ").toString();
            }
            // DELIVERYDATE filter
            cond = sc.getAndRemoveCondition("DELIVERYDATE");
            Date deliveryDate = null;
            // Default operator code for the delivery date, used only when no delivery-date
            // condition is present, in which case it is never rendered.
            relationalOperatorForDeliveryDate = 1;
            if (cond != null) {
                deliveryDate = (Date) cond.value;
                relationalOperatorForDeliveryDate = cond.relOperator;
            }

            // CUSTOMER filter
            cond = sc.getAndRemoveCondition("CUSTOMER");
            long customerID = -1;
            if (cond != null) {
                // CUSTOMER and DISTRIBUTIONPOINT values must be Long; a value of 0 or less leaves
                // that filter out.
                customerID = ((Long) cond.value).longValue();
            }

            // DISTRIBUTIONPOINT filter
            cond = sc.getAndRemoveCondition("DISTRIBUTIONPOINT");
            long distributionPointID = -1;
            if (cond != null) {
                distributionPointID = ((Long) cond.value).longValue();
            }

            // consumptionPointProofOfVisit filter
            cond = sc.getAndRemoveCondition("consumptionPointProofOfVisit");
            String proofOfVisit = null;
            if (cond != null) {
                proofOfVisit = String.valueOf(cond.value);
                sqlStatement = new StringBuilder (sqlStatement)
                        .append(" and exists\n (select 1\n"
                                + "          from CLEANROOMBATCHCUSTOMER CBC, DISTRIBUTIONPOINT DP\n"
                                + "         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n"
                                + "           and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"
                                + "           and DP.Proofofvisitbarcode = ?) ")
                        .toString();
            }

            // One EXISTS over the batch's customer rows combines whichever of delivery date,
            // customer and distribution point were given, so all of them must hold on the same
            // customer row.
            if (deliveryDate != null || customerID > 0 || distributionPointID > 0) {

                sqlStatement = new StringBuilder (sqlStatement)
                        .append(" and exists"
                                + "        (select 1"
                                + "           from CLEANROOMBATCHCUSTOMER CBC ")
                        .append(customerID > 0 ?

                                "          join DISTRIBUTIONPOINT_LINK DP "
                                        + "            on CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID "
                                        + "          join DEPARTMENT_LINK D "
                                        + "            on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
                                        // customer filter
                                        + "  \t\t\t\t\tand D.CUSTOMER_LINK_ID = ? "
                                        : "")

                        .append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
                        .append((deliveryDate != null ?

                                new StringBuilder (" and CBC.DELIVERYDATE ")
                                        .append (getRelationalOperator(relationalOperatorForDeliveryDate))
                                        .append (" ? ")
                                        .toString ()

                                : "")).append(distributionPointID > 0 ? // DISTRIBUTIONPOINT filter
                                " and CBC.DISTRIBUTIONPOINT_LINK_ID = ? " : "").
                              append( "\t\t\t\t) ").
                              toString();
            }

            // Get the where clause for the query, with the remaining filters

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = new StringBuilder (sqlStatement).append(" and ").append(sqlWhere).toString();
            }

            // Prepare the statement and bind the values in placeholder order

            stmt = con.prepareStatement(sqlStatement);
            // Bind order: the language ID, creation date, proof of visit, then customer, delivery
            // date and distribution point as they appear inside the EXISTS, then the generic
            // conditions.
            int index = 1;

            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            if (creationDate != null) {
                stmt.setDate(index++, creationDate);
            }
            if (proofOfVisit != null) {
                stmt.setString(index++, proofOfVisit);
            }
            if (customerID > 0) {
                stmt.setLong(index++, customerID);
            }
            if (deliveryDate != null) {
                stmt.setDate(index++, deliveryDate);
            }
            if (distributionPointID > 0) { // DISTRIBUTIONPOINT filter
                stmt.setLong(index++, distributionPointID);
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            // Execute

            rs = stmt.executeQuery();

            DTOCleanroomBatch dto;
            collection = new ArrayList<> ();

            while (rs.next()) {
                index = 1;
                dto = new DTOCleanroomBatch(rs.getLong(index++));
                dto.setBatchNumber(rs.getLong(index++));
                dto.setCreationDate(rs.getTimestamp(index++));
                dto.setCreationUserName(rs.getString(index++));
                dto.setPlantDepartmentCode(rs.getString(index++));
                dto.setBatchStatus(rs.getInt(index++));
                dto.setRepairBatch("Y".equals(rs.getString(index++)));
                // The machine compartment ID is not stored on the DTO here; only its machine and
                // compartment codes are loaded when the column is not NULL.
                long id = rs.getLong(index++);
                if (!rs.wasNull ()) {
                    loadMachineCompartmentInfo(con, dto, id);
                }
                String closingUserName = rs.getString(index++);
                if (!rs.wasNull ()) {
                    dto.setClosedUser (closingUserName);
                }
                Timestamp closingDate = rs.getTimestamp(index++);
                if (!rs.wasNull ()) {
                    dto.setClosedDate (closingDate);
                }
                // When the washing process is NULL its duration is NULL too; the index is still
                // advanced past the description so that the cart number stays at column 13.
                int washingProcessDuration = rs.getInt(index++);
                if (!rs.wasNull ()) {
                    dto.setWashingProcessDuration (washingProcessDuration);
                    dto.setWashingProcessDescription (rs.getString(index++));
                }
                else {
                    index++;
                }
                // Column 13 is the cart number, not the cart ID, and it goes into
                // setInternalBatchCardNumber.
                long internalCart = rs.getLong(index++);
                if (!rs.wasNull ()) {
                    dto.setInternalBatchCardNumber(internalCart);
                }
                loadRoute(con, dto);
                loadDeliveryDate(con, dto);
                loadCustomerContainerNumber(con, dto);
                collection.add(dto);
            }
            // If the collection is empty, then
            // check if exists a batch with the same cleanroomBatchNumber, but with the wrong status
            if(ABSUtil.isEmpty(collection)) {
                // Get the cleanroomBatchNumber condition
                SelectionCriteria.ConditionObject conditionForCleanroomBatchNumber = sc.getConditionForField ("cleanroombatchnumber");
                // Check if the cleanroomBatchNumber field is filtered with an equal operator
                if(conditionForCleanroomBatchNumber != null && conditionForCleanroomBatchNumber.relOperator == 1) {
                    // Get the cleanroomBatchNumber search value
                    cleanroomBatchNumber = (String) conditionForCleanroomBatchNumber.value;
                    // Set the query
                    sqlStatement = "select CB.BATCHSTATUS from CLEANROOMBATCH CB where CB.CLEANROOMBATCHNUMBER = ?";
                    // if a statement and a resultset did exists, then close them
                    DbUtils.close (rs, stmt);
                    // Create a new statement
                    stmt = con.prepareStatement(sqlStatement);
                    // Set the binding value
                    stmt.setString(1, cleanroomBatchNumber);
                    // Execute the query
                    rs = stmt.executeQuery();
                    // Retrieve the cleanroom batch with this cleanroombatchnumber
                    if (rs.next ()) {
                        // Only the first batch with that number is considered; the lookup does not
                        // filter by business unit.
                        int status = rs.getInt (1);
                        boolean found = false;
                        // Get all the status search conditions
                        List<SelectionCriteria.ConditionObject> conditionsForStatus = sc.getConditionsForField("status");
                        // Status conditions must hold Integer values; a match needs the same
                        // status and relOperator 1.
                        for(SelectionCriteria.ConditionObject co : conditionsForStatus) {
                            // Check if this condition has the correct status and uses an equal operator
                            if(status == ((Integer) co.value).intValue() && co.relOperator == 1) {
                                found = true;
                                break;
                            }
                        }
                        // If no status filter matches the status of the batch, then throw a warning
                        if(!found) {
                            // Send a warning
                            throw new WarningException (
                                    String.valueOf(getResourceBundle("CleanroomBatch_Res").getString("srfMsgStatusIs")) + " " +
                                    CleanroomBatch.getStatusDescription(status),
                                    "");
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Only SQLException is handled here; the WarningException thrown above reaches the
            // caller after finally has closed the statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return collection;
    }

	/**
	 * Returns the container of the counted-content row that matches the batch, customer number,
	 * and the product, finishing method and size of the scanned item. An empty string stands for
	 * no row, a NULL container or a handled SQL error.
	 */
	@Override
	public String getCustomerContainerForOutscan(UniqueItemScanInfo uisi, long cbId, long customerNumber) throws ServerArchipelException {
		String sqlStatement = "SELECT CRBCC.CUSTOMERCONTAINER\n" +
				"  FROM CLEANROOMBATCHCOUNTCONTENT CRBCC\n" +
				"  JOIN CLEANROOMBATCHCUSTOMER CRBCUST\n" +
				"    ON CRBCUST.CLEANROOMBATCHCUSTOMER_ID = CRBCC.CLEANROOMBATCHCUSTOMER_ID\n" +
				"  JOIN CLEANROOMBATCH CB\n" +
				"    ON CB.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID\n" +
				"  JOIN DISTRIBUTIONPOINT_LINK DP\n" +
				"    ON CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID\n" +
				"  JOIN DEPARTMENT_LINK D\n" +
				"    ON DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n" +
				"    JOIN CUSTOMER_LINK CUST\n" +
				"    ON CUST.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID\n" +
				" WHERE CB.CLEANROOMBATCH_ID = ?\n" +
				" AND CUST.CUSTOMERNUMBER = ?\n" +
				" AND CRBCC.PRODUCT_LINK_ID = ?\n" +
				" AND CRBCC.FINISHINGMETHOD_ID = ?\n" +
				" AND CRBCC.SIZEDEFINITION_LINK_ID = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cbId);
			stmt.setLong(2, customerNumber);
			stmt.setLong(3, uisi.getProductID());
			stmt.setLong(4, uisi.getFinishingMethodID());
			stmt.setLong(5, uisi.getSizeID());
			rs = stmt.executeQuery();
			if (!rs.next())
				return "";
			return (rs.getString(1) == null ? "" : rs.getString(1));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same as getCustomerContainerForOutscan, but looks up the scanned content row of this exact
	 * unique item instead of a counted product.
	 */
	@Override
	public String getCustomerContainerForOutscanFromContent(UniqueItemScanInfo uisi, long cbId, long customerNumber) throws ServerArchipelException {
		String sqlStatement = "select CRBC.CUSTOMERCONTAINER from CLEANROOMBATCHCONTENT CRBC \n" +
				"join CLEANROOMBATCHCUSTOMER CRBCUST on CRBC.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
				" join DISTRIBUTIONPOINT_LINK DPL\n" +
				"    on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID\n" +
				"  join DEPARTMENT_LINK DEPL\n" +
				"    on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID\n" +
				"  join CUSTOMER_LINK CUSTL\n" +
				"    on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID\n" +
				"where CRBC.CLEANROOMBATCH_ID = ?  and CUSTL.CUSTOMERNUMBER = ? \n" +
				"and  CRBC.UNIQUEITEM_ID = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cbId);
			stmt.setLong(2, customerNumber);
			stmt.setLong(3, uisi.getId());
			rs = stmt.executeQuery();
			if (!rs.next())
				return "";
			return (rs.getString(1) == null ? "" : rs.getString(1));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the container of the most recently stamped content row for this customer in the
	 * batch, because rows are ordered by TIMESTAMP descending and only the first is read.
	 */
	@Override
	public String getCustomerContainerForCleanroombatch(long cleanroomBatchId, long customerNo) throws ServerArchipelException {
		String sqlStatement = "SELECT CRBC.CUSTOMERCONTAINER FROM CLEANROOMBATCHCONTENT CRBC \n" +
				"JOIN CLEANROOMBATCHCUSTOMER CRBCUST ON CRBC.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
				" JOIN DISTRIBUTIONPOINT_LINK DPL\n" +
				"    ON DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID\n" +
				"  JOIN DEPARTMENT_LINK DEPL\n" +
				"    ON DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID\n" +
				"  JOIN CUSTOMER_LINK CUSTL\n" +
				"    ON CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID\n" +
				"WHERE CRBC.CLEANROOMBATCH_ID = ?  AND CUSTL.CUSTOMERNUMBER = ? \n" +
				"ORDER BY CRBC.TIMESTAMP DESC";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchId);
			stmt.setLong(2, customerNo);
			rs = stmt.executeQuery();
			if (!rs.next())
				return "";
			return (rs.getString(1) == null ? "" : rs.getString(1));
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return "";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * A businessunitID of -1 or less searches every unit; 0 and above add the unit filter.
	 * Example: (1234, -1) binds only 1234, (1234, 5) binds both. The result is the ID of the first
	 * matching row, or -1 when none is found or after a handled error.
	 */
	@Override
	public long getCleanroomBatchID(long cleanroomBatchNo, long businessunitID) throws ServerArchipelException {
		String sqlStatement = new StringBuilder("	SELECT CRB.CLEANROOMBATCH_ID FROM CLEANROOMBATCH CRB WHERE CRB.CLEANROOMBATCHNUMBER = ? ")
		.append((businessunitID > -1 ? " AND CRB.BUSINESSUNIT_ID= ? " : ""))
		.toString();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, cleanroomBatchNo);
			if (businessunitID > -1){
				stmt.setLong(2, businessunitID);
			}
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}	
	
	/**
	 * True when any scanned or counted content row of the batch carries a required sterilization
	 * date. The UNION only serves to test both tables in one query.
	 */
	@Override
	public boolean existItemsInBatchWithSterilizationDate(long cleanroomBatchId) throws ServerArchipelException {
		String sqlStatement = "	select CBC.REQUIREDSTERILIZATIONDATE\n" +
				"  from CLEANROOMBATCHCONTENT CBC\n" +
				" where CBC.CLEANROOMBATCH_ID = ?\n" +
				"   and CBC.REQUIREDSTERILIZATIONDATE is not null\n" +
				"union\n" +
				"select CBCC.REQUIREDSTERILIZATIONDATE\n" +
				"  from CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCUST\n" +
				" where CBCUST.CLEANROOMBATCH_ID = ?\n" +
				"   and CBCC.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
				"   and CBCC.REQUIREDSTERILIZATIONDATE is not null";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, cleanroomBatchId);
			stmt.setLong(2, cleanroomBatchId);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True when the batch has a content row for the scanned unique item. Errors go to
	 * ExceptionHandler and give false.
	 */
	@Override
	public boolean validateScanInGarmentInCleanroomBatchScanned(UniqueItemScanInfo uisi, CleanroomBatch cb)
	throws SQLException {
		String sqlStatement = "select 1 " +
		"  from CLEANROOMBATCHCONTENT CBCONT " +
		" where CBCONT.CLEANROOMBATCH_ID = ? " +
		"   and CBCONT.UNIQUEITEM_ID = ? ";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cb.getID());
			stmt.setLong(2, uisi.getId());
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch (SQLException e) {
			ExceptionHandler.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks counted content for the scanned product, finishing method and size. The pool variant
	 * matches the batch customer's OTHERCUSTOMER_ID against the item's related customer; the other
	 * variant matches the distribution point link. Either way the last placeholder is the only
	 * optional one.
	 */
	@Override
	public boolean validateScanInGarmentInCleanroomBatchCounted(UniqueItemScanInfo uisi, long cleanroomBatchID, long distributionPointID ,	boolean fromFlagScanPool) throws SQLException {

		String sqlStatement =  new StringBuilder("select 1 " +
				"  from CLEANROOMBATCHCOUNTCONTENT CBCOUNT " +
				"			join CLEANROOMBATCHCUSTOMER CRBC " +
				"				on CRBC.CLEANROOMBATCHCUSTOMER_ID = CBCOUNT.CLEANROOMBATCHCUSTOMER_ID ")
				.append((fromFlagScanPool ? ", DISTRIBUTIONPOINT DIP, DEPARTMENT D, CUSTOMER C " : ""))
				.append(" 	where CBCOUNT.PRODUCT_LINK_ID = ? ")
				.append("   	and CBCOUNT.FINISHINGMETHOD_ID = ? ")
				.append("  	 	and CBCOUNT.SIZEDEFINITION_LINK_ID = ? ")
				.append("			and CRBC.CLEANROOMBATCH_ID = ?")
				.append((fromFlagScanPool ? 
						" and CRBC.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " + 
								" and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID " +
								" and D.CUSTOMER_ID = C.CUSTOMER_ID " +
								" and C.OTHERCUSTOMER_ID =  ? "
								: " and CRBC.DISTRIBUTIONPOINT_LINK_ID = ? "))
								.toString();	 

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		Connection con = Transaction.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, uisi.getProductID());
			stmt.setLong(index++, uisi.getFinishingMethodID());
			stmt.setLong(index++, uisi.getSizeID());
			stmt.setLong(index++, cleanroomBatchID);
			if (fromFlagScanPool){
				stmt.setLong(index++, uisi.getRelatedCustomerID());	
			}else{
				// A positive distributionPointID overrides the item's own distribution point; 0 or
				// less falls back to uisi.getDistributionPointID().
				stmt.setLong(index++, (distributionPointID>0 ? distributionPointID : uisi.getDistributionPointID()));
			}
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch (SQLException e) {
			ExceptionHandler.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Collects the non-null containers from scanned and counted content. UNION also drops
	 * duplicates between the two sets, and the order of the list is not defined.
	 */
	private void loadCustomerContainerNumber(Connection con, DTOCleanroomBatch dto) throws SQLException {
		String sqlStatement =  "select distinct CBC.CUSTOMERCONTAINER\n" +
		"  from CLEANROOMBATCHCONTENT CBC\n" +
		" where CBC.CLEANROOMBATCH_ID = ? \n and CBC.CUSTOMERCONTAINER IS NOT NULL \n" +
		" union select distinct CBC.CUSTOMERCONTAINER\n" +
		"  from CLEANROOMBATCHCOUNTCONTENT CBC, CLEANROOMBATCHCUSTOMER C\n" +
		" where CBC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID\n" +
		"   and C.CLEANROOMBATCH_ID = ?   " +
		" and CBC.CUSTOMERCONTAINER IS NOT NULL";
		
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;  
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			stmt2.setLong(2, dto.getID());
			rs2 = stmt2.executeQuery();
			List<String> customerContainerNumberList = new ArrayList<String>();
			while (rs2.next()) {
				String customerContainerNumber = rs2.getString(1);
				customerContainerNumberList.add(customerContainerNumber);
			}
			dto.setCustomerContainerNumberList(customerContainerNumberList);
		} finally {
			DbUtils.close(rs2, stmt2);
		}
	}

	/**
	 * Distinct delivery dates of the batch's customer rows; a NULL date shows up as a single null
	 * entry.
	 */
	private void loadDeliveryDate(Connection con, DTOCleanroomBatch dto) throws SQLException {
		String sqlStatement =  "select distinct C.DELIVERYDATE\n" +
		"  from CLEANROOMBATCHCUSTOMER C\n" +
		" where C.CLEANROOMBATCH_ID = ?\n";
		
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;  
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			rs2 = stmt2.executeQuery();
			List<Date> deliveryDateList = new ArrayList<Date>();
			Date deliveryDate = null;
			while (rs2.next()) {
				deliveryDate = rs2.getDate(1);
				deliveryDateList.add(deliveryDate);
			}
			dto.setDeliveryDateList(deliveryDateList);
		} finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	/**
	 * The inner join with ROUTE leaves out customer rows that have no delivery route.
	 */
	private void loadRoute(Connection con, DTOCleanroomBatch dto) throws SQLException {
		String sqlStatement =  "select distinct R.ROUTENUMBER\n" +
		"  from CLEANROOMBATCHCUSTOMER C, ROUTE R\n" +
		" where C.CLEANROOMBATCH_ID = ?\n" +
		"   and C.DELIVERYROUTE_ID = R.ROUTE_ID ";
		
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;  
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			rs2 = stmt2.executeQuery();
			List<Integer> routeNumberList = new ArrayList<Integer>();
			int routeNumber = 0;
			while (rs2.next()) {
				routeNumber = rs2.getInt(1);
				routeNumberList.add(routeNumber);
			}
			dto.setRouteNumberList(routeNumberList);
		} finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	/**
	 * If the compartment is not found, the DTO keeps its previous codes.
	 */
	private void loadMachineCompartmentInfo(Connection con, DTOCleanroomBatch dto, long machineCompartmentID) throws SQLException {
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;  
		String sqlStatement =  "select M.CODE, MC.CODE\n" +
		"  from MACHINE M, MACHINECOMPARTMENT MC\n" +
		" where M.MACHINE_ID = MC.MACHINE_ID\n" +
		"   and MC.MACHINECOMPARTMENT_ID = ? ";
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, machineCompartmentID);
			rs2 = stmt2.executeQuery();
			if (rs2.next()) {
				dto.setMachineCode(rs2.getString(1));
				dto.setMachineCompartmentCode(rs2.getString(2));
			}
		} finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	/**
	 * Saves the three fields editable on a DTO: machine compartment, remark and internal cart. IDs
	 * of 0 or less are written as NULL, and the DTO's internal batch card ID goes to
	 * INTERNALCART_ID.
	 */
	@Override
	public void updateCleanroomBatch(DTOCleanroomBatch cleanroomBatchDto) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE CLEANROOMBATCH CB SET MACHINECOMPARTMENT_ID = ?, CB.REMARK = ?,  CB.INTERNALCART_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ?  WHERE  CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (cleanroomBatchDto.getMachineCompartmentID() > 0) {
				stmt.setLong(index++, cleanroomBatchDto.getMachineCompartmentID());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			stmt.setString(index++, cleanroomBatchDto.getRemark());
			if (cleanroomBatchDto.getInternalBatchCardID() > 0) {
				stmt.setLong(index++, cleanroomBatchDto.getInternalBatchCardID());
			} else {
				stmt.setNull(index++, Types.NUMERIC);
			}
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchDto.getID());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Sets only LASTUPDATEDWORKSTATION_ID; unlike the other updates here it leaves TIMESTAMP and
	 * SYSTEMUSER_ID unchanged.
	 */
	@Override
	public void updateCleanroomBatchWorkstation(long cleanroomBatchid, long workstationId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE CLEANROOMBATCH CB\n" + 
					"   SET CB.LASTUPDATEDWORKSTATION_ID = ?\n" + 
					" WHERE CB.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, workstationId);
			stmt.setLong(index++, cleanroomBatchid);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Marks the batch as rejected with the given employee and reason, both of which must be set on
	 * the batch, and clears its internal cart. The CART row is not changed here;
	 * clearInternalCartForCleanroomBatch does that side.
	 */
	@Override
	public void updateRejectedCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE CLEANROOMBATCH CB SET CB.BATCHSTATUS = ?, CB.REJECTEDEMPLOYEE_ID = ?,  CB.REJECTEDDATE = ?, CB.REJECTIONREASONCODE_ID = ?, CB.INTERNALCART_ID = NULL ,  CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ?  WHERE  CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// batch status code for a rejected batch
			stmt.setInt(index++, 3);
			stmt.setLong(index++, cleanroomBatch.getRejectedEmployee().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, cleanroomBatch.getRejectionReasonCode().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatch.getID());
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * Frees the batch's internal cart in the CART table: it sets the status ID resolved from the
     * pair passed to getStatusID and unlinks the batch. The batch must have an internal cart.
     */
    @Override
    public void clearInternalCartForCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            long statusAvailableCart = AppServer.getInstance().getStatusID("CA", "10", getSession().getLocale());

            String sqlStatement = "UPDATE CART C" +
                    " SET C.STATUS_ID = ?, C.CLEANROOMBATCH_ID = NULL , C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? \n" +
                    "WHERE C.CART_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, statusAvailableCart);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, cleanroomBatch.getInternalCart().getID());

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Clears the cart only if it is still the batch's current cart. It returns true even when no
     * row matched and false only after a handled SQLException.
     */
    @Override
    public boolean removeCartFromCleanroomBatch(long cleanRoomBatchID, long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE CLEANROOMBATCH CB " +
                    " SET CB.INTERNALCART_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? " +
                    " WHERE  CB.CLEANROOMBATCH_ID = ? " +
                    " and CB.INTERNALCART_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setNull(index++, Types.NUMERIC);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, cleanRoomBatchID);
            stmt.setLong(index++, cartID);

            stmt.execute();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(stmt);
        }
        return true;
    }


    /**
     * Records the batch card print with the current time and the session workstation. The batch
     * must carry both a batch card employee and an internal cart, because both are dereferenced
     * without a check.
     */
    @Override
    public void updatePrintedCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE CLEANROOMBATCH CB  " +
                    " SET CB.BATCHCARDPRINTEDDATE = ?, CB.BATCHCARDPRINTEDEMPLOYEE_ID = ?, CB.INTERNALCART_ID = ? ,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? " +
                    " WHERE  CB.CLEANROOMBATCH_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, cleanroomBatch.getBatchCardPrintedEmployee().getID());
            stmt.setLong(index++, cleanroomBatch.getInternalCart().getID());
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, cleanroomBatch.getID());
            stmt.execute();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }



    /**
     * If the customer's market segment has BATCHCHECK 'Y', the batch is invalid when it already
     * holds another customer from the same segment. An unknown customer or any other BATCHCHECK
     * value leaves it valid.
     */
    @Override
    public boolean validateMarketSegment(long customerID, long cleanroomBatchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean valid = true;
        try {
            String sqlStatement = "select M.BATCHCHECK, M.MARKETSEGMENT_ID \n" +
                    "  from CUSTOMER C, MARKETSEGMENT M\n" +
                    " where M.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID\n" +
                    "   and C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                boolean batchCheck = "Y".equals(rs.getString(1));
                long marketSegmentID = rs.getLong(2);

                if (batchCheck) {
                    sqlStatement = "select C.MARKETSEGMENT_ID\n" +
                            "  from CLEANROOMBATCHCUSTOMER CBC,\n" +
                            "       DISTRIBUTIONPOINT      DP,\n" +
                            "       DEPARTMENT             DEP,\n" +
                            "       CUSTOMER               C\n" +
                            " where CBC.CLEANROOMBATCH_ID = ?\n" +
                            "   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                            "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                            "   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "   and C.CUSTOMER_ID <> ?\n" +
                            "   and C.MARKETSEGMENT_ID = ? ";


                    // The first result is closed before stmt and rs are reassigned to the second
                    // query.
                    DbUtils.close(rs,stmt);

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, cleanroomBatchID);
                    stmt.setLong(2, customerID);
                    stmt.setLong(3, marketSegmentID);

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        valid = false;
                    }

                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return valid;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return valid;
    }

    /**
     * If the customer's debtor has OWNBATCH 'Y', the batch is invalid when it holds any customer
     * with a different debtor. Otherwise, or when the customer is not found, it stays valid.
     */
    @Override
    public boolean validateOwnBatchCustomer(long customerID, long cleanroomBatchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean valid = true;
        try {
            String sqlStatement = "select D.OWNBATCH \n" +
                    "  from CUSTOMER C, CUSTOMER D \n" +
                    "  where C.CUSTOMER_ID = ?\n" +
                    "  and D.CUSTOMER_ID = C.Debtor_Id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                boolean ownBatch = "Y".equals(rs.getString(1));

                if (ownBatch) {
                    sqlStatement = "select 1\n" +
                            "  from CLEANROOMBATCHCUSTOMER CBC,\n" +
                            "       DISTRIBUTIONPOINT      DP,\n" +
                            "       DEPARTMENT             DEP,\n" +
                            "       CUSTOMER               C\n" +
                            " where CBC.CLEANROOMBATCH_ID = ?\n" +
                            "   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                            "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                            "   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "   and C.Debtor_Id <> (select c2.debtor_id from customer c2 where c2.customer_id = ?)";


                    DbUtils.close(rs,stmt);

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, cleanroomBatchID);
                    stmt.setLong(2, customerID);

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        valid = false;
                    }

                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return valid;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return valid;
    }

    /**
     * Applies when the customer's debtor has OWNBATCH 'N': the batch is then invalid if it holds a
     * customer with a different debtor whose own OWNBATCH is 'Y'. Note that the flag tested there
     * is the one of the batch customer's own row, not of its debtor.
     */
    @Override
    public boolean validateNotOwnBatchCustomer(long customerID, long cleanroomBatchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean valid = true;
        try {
            String sqlStatement = "select D.OWNBATCH \n" +
                    "  from CUSTOMER C, CUSTOMER D \n" +
                    "  where C.CUSTOMER_ID = ?\n" +
                    "  and D.CUSTOMER_ID = C.Debtor_Id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                boolean ownBatch = "N".equals(rs.getString(1));

                if (ownBatch) {
                    sqlStatement = "select 1\n" +
                            "  from CLEANROOMBATCHCUSTOMER CBC,\n" +
                            "       DISTRIBUTIONPOINT      DP,\n" +
                            "       DEPARTMENT             DEP,\n" +
                            "       CUSTOMER               C\n" +
                            " where CBC.CLEANROOMBATCH_ID = ?\n" +
                            "   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                            "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                            "   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "   and C.OWNBATCH = 'Y'\n" +
                            "   and C.Debtor_Id <> (select c2.debtor_id from customer c2 where c2.CUSTOMER_ID = ?)";

                    DbUtils.close(rs,stmt);

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, cleanroomBatchID);
                    stmt.setLong(2, customerID);

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        valid = false;
                    }

                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return valid;
        } finally {
            DbUtils.close(rs,stmt);
        }
        return valid;

    }

    /**
     * Looks up the washing process by the batch's code and returns true only when
     * washingProcessCode is one of its listed alternatives. An identical code is not accepted
     * unless it is listed as an alternative of itself; an unknown batch code gives false.
     */
    @Override
    public boolean validateWashingProcess(String washingProcessCode, String cleanroomBatchWashingProcessCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean valid = false;
        try {
            String sqlStatement = "SELECT WP.WASHINGPROCESS_ID FROM WASHINGPROCESS WP WHERE WP.CODE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, cleanroomBatchWashingProcessCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long washProcessId = rs.getLong(1);
                sqlStatement = "SELECT WP.CODE\n" +
                        "  FROM WASHINGPROCESSALTERNATIVE WPA\n" +
                        "  JOIN WASHINGPROCESS WP\n" +
                        "    ON WPA.ALTERNATIVEWASHINGPROCESS_ID = WP.WASHINGPROCESS_ID\n" +
                        " WHERE WPA.WASHINGPROCESS_ID = ?\n ";

                DbUtils.close(rs,stmt);

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, washProcessId);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    if (rs.getString(1).equals(washingProcessCode)) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return valid;
    }


    /**
     * Moves every listed batch to status 4, stamping WASHEDDATE and WASHEDUSER_ID; an empty or
     * null list does nothing.
     */
    @Override
    public void updateCleanroomBatchStatusToWashed(List<Long> cleanroomBatchIDList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.WASHEDDATE = ?, CB.BATCHSTATUS = ?, CB.WASHEDUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            // The placeholder order of the SET clause must match setParametersForNextStatus: date,
            // status, user, workstation, timestamp, audit user, then the IDs.
            setParametersForNextStatus(cleanroomBatchIDList, stmt, 4);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Moves the listed batches to status 5, stamping DRIEDDATE and DRIEDUSER_ID through the same
     * bind pattern.
     */
    @Override
    public void updateCleanroomBatchStatusToDried(List<Long> cleanroomBatchIDList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.DRIEDDATE = ?, CB.BATCHSTATUS = ?, CB.DRIEDUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            setParametersForNextStatus(cleanroomBatchIDList, stmt, 5);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Moves the listed batches to status 6, stamping FOLDEDDATE and FOLDEDUSER_ID through the same
     * bind pattern.
     */
    @Override
    public void updateCleanroomBatchStatusToFolded(List<Long> cleanroomBatchIDList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.FOLDEDDATE = ?, CB.BATCHSTATUS = ?, CB.FOLDEDUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            setParametersForNextStatus(cleanroomBatchIDList, stmt, 6);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Moves the listed batches to status 2. Because COMPLETIONWORKSTATION_ID sits second in the
     * SET list, the shared helper's order does not fit and the values are bound inline.
     */
    @Override
    public void updateCleanroomBatchStatusToCompleted(List<Long> cleanroomBatchIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }


            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.COMPLETIONDATE = ?, CB.COMPLETIONWORKSTATION_ID = ?, CB.BATCHSTATUS = ?, CB.COMPLETIONUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            // The session workstation is bound twice, to COMPLETIONWORKSTATION_ID and to
            // LASTUPDATEDWORKSTATION_ID.
            int index = 1;
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setInt(index++, 2);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            for (Long cleanroomBatchID : cleanroomBatchIDList) {
                stmt.setLong(index++, cleanroomBatchID);
            }

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Builds one placeholder per ID for an IN list. Example: three IDs give " ?,  ?,  ?" after the
     * trailing ", " is cut. The list must not be empty, because substring would then get a
     * negative end; every caller returns early on an empty list.
     */
    private String argumentsListForStatusUpdate(List<Long> cleanroomBatchIDList) {
        StringBuilder batchIds = new StringBuilder();
        for (Long cleanroomBatchID : cleanroomBatchIDList) {
            batchIds.append(" ?, ");
        }
        String list = batchIds.substring(0, batchIds.length() - 2);
        return list;
    }

    /**
     * Moves the listed batches to status 7, stamping OUTOFCLEANROOMDATE and OUTOFCLEANROOMUSER_ID.
     */
    @Override
    public void updateCleanroomBatchStatusToOutOfCleanroom(List<Long> cleanroomBatchIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.OUTOFCLEANROOMDATE = ?, CB.BATCHSTATUS = ?, CB.OUTOFCLEANROOMUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            setParametersForNextStatus(cleanroomBatchIDList, stmt, 7);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Binds the six SET values shared by the forward status updates, then the IDs from position 7
     * on, in list order, matching the placeholders made by argumentsListForStatusUpdate.
     */
    private void setParametersForNextStatus(List<Long> cleanroomBatchIDList, PreparedStatement stmt, int status) throws SQLException {
        int index = 1;
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, status);
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        stmt.setLong(index++, getSession().getWorkstationID());
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        for (Long cleanroomBatchID : cleanroomBatchIDList) {
            stmt.setLong(index++, cleanroomBatchID);
        }
    }

    /**
     * Returns the listed batches to status 4 by clearing the drying date and user.
     */
    @Override
    public void updateCleanroomBatchStatusBackToWashed(List<Long> cleanroomBatchIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.DRIEDDATE = NULL, CB.BATCHSTATUS = ?, CB.DRIEDUSER_ID = NULL,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 4);

            stmt.execute();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

	/**
	 * Returns the listed batches to status 5 by clearing the folding date and user.
	 */
	@Override
	public void updateCleanroomBatchStatusBackToDried (List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
				return;
			}
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = new StringBuilder()
										.append(" UPDATE CLEANROOMBATCH CB")
										.append("   SET CB.FOLDEDDATE = NULL, CB.BATCHSTATUS = ?, CB.FOLDEDUSER_ID = NULL, ")
										.append(" CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
										.append(" WHERE ")
										.append(" CB.CLEANROOMBATCH_ID in ( ")
										.append(list).append(" )").toString();
			stmt = con.prepareStatement(sqlStatement);
			// status 5: dried
			setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 5);
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the listed batches to status 0 and clears all closing columns: date, user, employee
	 * and workstation.
	 */
	@Override
	public void updateCleanroomBatchStatusBackToOpen (List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
				return;
			}
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = new StringBuilder()
										.append(" UPDATE CLEANROOMBATCH CB")
										.append("   SET CB.CLOSINGDATE = NULL, CB.BATCHSTATUS = ?, CB.CLOSINGUSER_ID = NULL, ")
										.append(" CB.CLOSINGEMPLOYEE_ID = NULL, ")
										.append(" CB.CLOSINGWORKSTATION_ID = NULL, ")
										.append(" CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
										.append(" WHERE ")
										.append(" CB.CLEANROOMBATCH_ID in ( ")
										.append(list).append(" )").toString();
			stmt = con.prepareStatement(sqlStatement);
			// status 0: open
			setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 0);
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds the four SET values shared by the backward updates, then the IDs from position 5 on.
	 */
	private void setParametersforPreviousStatus(List<Long> cleanroomBatchIDList, PreparedStatement stmt,
						    int status) throws SQLException {

		int index = 1;
		stmt.setInt(index++, status);
		stmt.setLong(index++, getSession().getWorkstationID());
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, getSession().getSysUserProfile().getID());
		for (Long cleanroomBatchID : cleanroomBatchIDList) {
			stmt.setLong(index++, cleanroomBatchID);
		}
	}

	/**
	 * Stores "Y" or "N" and stamps the session workstation and the audit pair.
	 */
	@Override
	public void updateRepairBatch (long cleanroomBatchID, boolean isRepairBatch) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE CLEANROOMBATCH CB"
										+ "   SET CB.REPAIRBATCH = ?, "
										+ " CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? "
										+ " WHERE  CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, (isRepairBatch == true) ? "Y" : "N");
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchID);
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets status 0 and clears the closing user, workstation and employee. It leaves CLOSINGDATE
	 * in place, unlike updateCleanroomBatchStatusBackToOpen.
	 */
	@Override
	public void updateBatchWhenReopen (long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " update CLEANROOMBATCH CB " + "   set " + "CB.BATCHSTATUS               = ?, "
								  + "       CB.CLOSINGUSER_ID            = ?, "
								  + "       CB.CLOSINGWORKSTATION_ID     = ?, "
								  + "       CB.CLOSINGEMPLOYEE_ID        = ?, "
								  + "       CB.LASTUPDATEDWORKSTATION_ID = ?, "
								  + "\t\t\t\tCB.TIMESTAMP                 = ?, "
								  + "\t\t\t\tCB.SYSTEMUSER_ID             = ? "
								  + " where CB.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, 0L);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchID);
			stmt.executeUpdate();
		} catch (SQLException e) {

			ExceptionHandlerServer.handle(e);

		} finally {

			DbUtils.close(stmt);

		}
	}

	/**
	 * Returns false if any scanned or counted item of the batch has, in its customer's product
	 * list, a washing process that differs from the target and does not accept the target as an
	 * alternative. The target is washingProcessID when it is positive, otherwise the batch's own
	 * WASHINGPROCESS_ID. A product-list row whose size is the wildcard ID matches any size.
	 */
	@Override
	public boolean validateWashingProcessForBatchItems (long cleanroomBatchID, long washingProcessID)
																									throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// check items first
			String sqlStatement = new StringBuilder()
										  .append("select CBC.UNIQUEITEM_ID ")
										  .append(" from ")
										  .append(" CLEANROOMBATCHCONTENT  CBC, ")
										  .append("\t\t\tUNIQUEITEM             UI, ")
										  .append("\t\t\tPRODUCTLISTPERCUSTOMER PLPC, ")
										  .append("\t\t\tPRODUCT                P, ")
										  .append("\t\t\tCLEANROOMBATCHCUSTOMER CBCUST, ")
										  .append("\t\t\tDISTRIBUTIONPOINT DP, ")
										  .append("\t\t\t\tDEPARTMENT        D,  ")
										  .append("\t\t\tCLEANROOMBATCH    CB ")
										  .append(" where CBC.CLEANROOMBATCH_ID = ?  ")
										  .append("\tand CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
										  .append("\tand CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID")
										  .append("\t\tand UI.PRODUCT_ID = PLPC.PRODUCT_ID ")
										  .append("\tand P.PRODUCT_ID = PLPC.PRODUCT_ID  ")
										  .append(" and CBCUST.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID ")
										  .append("\t\tand CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID ")
										  .append("\t\tand DP.DEPARTMENT_ID = D.DEPARTMENT_ID ")
										  .append("\t\tand D.CUSTOMER_ID= PLPC.CUSTOMER_ID ")
										  .append(" \tand (UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID ")
										  .append("or PLPC.SIZEDEFINITION_ID = ?) ")
										  .append("\tand UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID ")
										  .append(" \tand ((NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) != ")
										  .append((washingProcessID > 0) ? "?)" : "CB.WASHINGPROCESS_ID)")
										  .append(" ")
										  .append("\tand ").append((washingProcessID > 0) ? "?"
																											: "CB.WASHINGPROCESS_ID")
										  .append(" not in")
										  .append(" \t(select WPA.WASHINGPROCESS_ID")
										  .append("   \tfrom WASHINGPROCESSALTERNATIVE WPA")
										  .append("  \t\twhere WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)))")
										  .toString();
			// Positive washingProcessID: four binds, namely the batch, the wildcard size, and the
			// target twice. Otherwise only the first two are bound, because the target is then
			// read from CB in the SQL.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
			if (washingProcessID > 0) {
				stmt.setLong(index++, washingProcessID);
				stmt.setLong(index++, washingProcessID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return false;
			}
			// check soil counts then
			DbUtils.close(rs, stmt);
			// Counted content has no unique item, so product, size and finishing method come from
			// the count row itself and the batch is reached through the customer row.
			sqlStatement = new StringBuilder()
								 .append("select CBC.CLEANROOMBATCHCOUNTCONTENT_ID ")
								 .append(" from ")
								 .append(" CLEANROOMBATCHCOUNTCONTENT  CBC, ")
								 .append("\t\t\tPRODUCTLISTPERCUSTOMER PLPC, ")
								 .append("\t\t\tPRODUCT                P, ")
								 .append("\t\t\tCLEANROOMBATCHCUSTOMER CBCUST, ")
								 .append("\t\t\tDISTRIBUTIONPOINT DP, ")
								 .append("\t\t\t\tDEPARTMENT        D,  ")
								 .append("\t\t\tCLEANROOMBATCH    CB ")
								 .append(" where CB.CLEANROOMBATCH_ID = ?")
								 .append("\t\tand CBC.PRODUCT_LINK_ID = PLPC.PRODUCT_ID ")
								 .append("\tand P.PRODUCT_ID = PLPC.PRODUCT_ID  ")
								 .append(" and CBCUST.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID ")
								 .append("  \tand CBCUST.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID")
								 .append("\t\tand CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID ")
								 .append("\t\tand DP.DEPARTMENT_ID = D.DEPARTMENT_ID ")
								 .append("\t\tand D.CUSTOMER_ID= PLPC.CUSTOMER_ID ")
								 .append(" \tand (CBC.SIZEDEFINITION_LINK_ID = PLPC.SIZEDEFINITION_ID ")
								 .append("or PLPC.SIZEDEFINITION_ID = ?) ")
								 .append("\tand CBC.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID ")
								 .append(" \tand ((NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) != ")
								 .append((washingProcessID > 0) ? "?)" : "CB.WASHINGPROCESS_ID)")
								 .append(" ")
								 .append("\tand ").append((washingProcessID > 0) ? "?" : "CB.WASHINGPROCESS_ID")
								 .append(" not in")
								 .append(" \t(select WPA.WASHINGPROCESS_ID")
								 .append("   \tfrom WASHINGPROCESSALTERNATIVE WPA")
								 .append("  \t\twhere WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)))")
								 .toString();
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
			if (washingProcessID > 0) {
				stmt.setLong(index++, washingProcessID);
				stmt.setLong(index++, washingProcessID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return false;
			}
			return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after a handled SQLException, which the method then reports as valid.
		return true;
	}

	/**
	 * Returns the batch number, or 0 when the ID is unknown or after a handled error.
	 */
	@Override
	public long getNumber (long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long number = 0;
		try {
			String sqlStatement = "select CLEANROOMBATCHNUMBER  "
										  + " from CLEANROOMBATCH "
										  + " where CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				number = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return number;
	}

	/**
	 * Deletes every DELIVERYVARIATIONS row linked to the batch.
	 */
	public void deleteDeliveryVariations (long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " DELETE FROM DELIVERYVARIATIONS DV "
										+ " where DV.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the number of a batch other than the given one that has an out-scan record for this
	 * unique item and a status other than 2 and 3, or -1 when there is none. If several match, the
	 * first row returned wins.
	 */
	@Override
	public long isItemOutscanedInOtherBatch (long uisiId, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CB.CLEANROOMBATCHNUMBER  "
										  + " from CLEANROOMBATCHCONTENT CRBC, CLEANROOMBATCH CB "
										  + " where CRBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID  "
										  + "  and CRBC.CLEANROOMBATCH_ID <> ?  "
										  + "  and CRBC.UNIQUEITEM_ID = ?  "
										  + "  and CB.BATCHSTATUS <> ?  "
										  + "  and CB.BATCHSTATUS <> ? "
										  + "\t  and CRBC.OUTSCANRECORD_ID IS NOT NULL";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			stmt.setLong(2, uisiId);
			stmt.setLong(3, 2L);
			stmt.setLong(4, 3L);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Returns every batch whose content references the unique item, holding only the ID and
	 * status, one entry per content row.
	 */
	@Override
	public List<CleanroomBatch> getCleanroomBatchForUniqueItem (long uisiId)
			                                                                        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatch> cleanroomBatchList = new ArrayList<CleanroomBatch>();
		try {
			String sqlStatement = "select CB.CLEANROOMBATCH_ID, CB.BATCHSTATUS  "
										  + " from CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC "
										  + " where  "
										  + "  CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID  "
										  + "  and CBC.UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uisiId);
			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				index = 1;
				CleanroomBatch cleanroomBatch = new CleanroomBatch(rs.getLong(index++));
				cleanroomBatch.setBatchStatus(rs.getInt(index++));
				cleanroomBatchList.add(cleanroomBatch);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchList;
	}

	/**
	 * Same as getCleanroomBatchForUniqueItem, but matches the content's RAGGEDITEM_ID.
	 */
	@Override
	public List<CleanroomBatch> getCleanroomBatchForRaggedItem (long raggedItemID)
																																						 throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatch> cleanroomBatchList = new ArrayList<CleanroomBatch>();
		try {
			String sqlStatement = "select CB.CLEANROOMBATCH_ID, CB.BATCHSTATUS  "
										  + " from CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC "
										  + " where  "
										  + "  CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID  "
										  + "  and CBC.RAGGEDITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, raggedItemID);
			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				index = 1;
				CleanroomBatch cleanroomBatch = new CleanroomBatch(rs.getLong(index++));
				cleanroomBatch.setBatchStatus(rs.getInt(index++));
				cleanroomBatchList.add(cleanroomBatch);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchList;
	}

	/**
	 * Returns null when no batch in that business unit has the number.
	 */
	@Override
	public CleanroomBatch getCleanroomBatchIDAndStatusByNumber (long cleanroomBatchNumber, long buID)
			                                                                                              throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CleanroomBatch cb = null;
		String sqlStatement = null;
		try {
			sqlStatement = "\tSELECT CRB.CLEANROOMBATCH_ID, CRB.BATCHSTATUS "
						+ "\tFROM CLEANROOMBATCH CRB  "
										+ "WHERE CRB.CLEANROOMBATCHNUMBER = ? and CRB.BUSINESSUNIT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchNumber);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				cb = new CleanroomBatch(rs.getLong(1));
				cb.setBatchStatus(rs.getInt(2));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cb;
	}

	/**
	 * Finds the latest soil count date for the distribution point among counted content in the
	 * unit's non-repair batches created today. NOT EXISTS keeps only counts with no later one; "<>
	 * 'Y'" also drops batches whose REPAIRBATCH is NULL. It returns null when none is found.
	 */
	@Override
	public Date getMaxSoilCountDateForCleanRoomBatch (long businessUnitID, long dpID)
			                                                                                 throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date countDate = null;
		try {
			String sqlStatement = "select sc.countdate\n"
										  + "  FROM CLEANROOMBATCHCOUNTCONTENT CBCC,\n"
										  + "       cleanroombatchcustomer     cbc,\n"
										  + "       cleanroombatch             cb,\n"
										  + "       soilcount                  sc\n"
										  + " where cbcc.cleanroombatchcustomer_id = cbc.cleanroombatchcustomer_id\n"
										  + "   and cb.cleanroombatch_id = cbc.cleanroombatch_id\n"
										  + "   and cb.businessunit_id = ?\n"
										  + "   and trunc(cb.creationdate) = trunc(sysdate)\n"
										  + "   and cbcc.soilcount_id = sc.soilcount_id\n"
										  + "   and sc.distributionpoint_link_id = ?\n"
										  + "   and cb.repairbatch <> 'Y'\n"
										  + "   and not exists\n"
										  + " (select 1\n"
										  + "          from CLEANROOMBATCHCOUNTCONTENT CBCC2,\n"
										  + "               cleanroombatchcustomer     cbc2,\n"
										  + "               cleanroombatch             cb2,\n"
										  + "               soilcount                  sc2\n"
										  + "         where cbcc2.cleanroombatchcustomer_id =\n"
										  + "               cbc2.cleanroombatchcustomer_id\n"
										  + "           and cb2.cleanroombatch_id = cbc2.cleanroombatch_id\n"
										  + "           and cb2.businessunit_id = cb.businessunit_id\n"
										  + "           and trunc(cb2.creationdate) = trunc(sysdate)\n"
										  + "           and cbcc2.soilcount_id = sc2.soilcount_id\n"
										  + "           and sc2.distributionpoint_link_id = sc.distributionpoint_link_id\n"
										  + "           and cb2.repairbatch <> 'Y'\n"
										  + "           and sc2.countdate > sc.countdate)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, dpID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				countDate = rs.getDate(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return countDate;
	}

    /**
     * Looks across all batches with status 7 or 8 for the item's content row that was in-scanned
     * but not yet out-scanned for the customer number, and returns the container of the highest
     * in-scan record ID.
     */
    @Override
    public String getCustomerContainerForOutscanFromContentFromOtherBatch(UniqueItemScanInfo uisi) throws ServerArchipelException {
        String sqlStatement = "select CRBC.CUSTOMERCONTAINER from CLEANROOMBATCHCONTENT CRBC \n"
                + "join CLEANROOMBATCHCUSTOMER CRBCUST on CRBC.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID \n"
                + " join DISTRIBUTIONPOINT_LINK DPL on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID \n"
                + " join DEPARTMENT_LINK DEPL on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID \n"
                + " join CUSTOMER_LINK CUSTL on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID \n"
                + " join CLEANROOMBATCH CRB ON CRB.CLEANROOMBATCH_ID  = CRBC.CLEANROOMBATCH_ID \n"
                + " where CUSTL.CUSTOMERNUMBER = ? and CRBC.UNIQUEITEM_ID = ?"
                + " and CRB.BATCHSTATUS in (?,?)"
                + " and CRBC.INSCANRECORD_ID is not null and CRBC.OUTSCANRECORD_ID is null"
                + " order by CRBC.INSCANRECORD_ID DESC";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uisi.getCustomerNumber());
            stmt.setLong(2, uisi.getId());
            stmt.setLong(3, 7L);
            stmt.setLong(4, 8L);

            rs = stmt.executeQuery();
            if (!rs.next()) return "";

            return rs.getString(1) == null ? "" : rs.getString(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Joins the numbers of the packing note's matching batches into one sorted ";"-separated
     * string, for example 57 and 101 give "57;101". It keeps non-repair batches outside statuses
     * 2, 3 and 10 with the note's distribution point, delivery date and processing unit. LISTAGG
     * always returns a row, NULL when nothing matches, which becomes "".
     */
    @Override
    public String getOpenCRBforPN(long pnID) throws ServerArchipelException {
        String sqlStatement = "select LISTAGG(CB.CLEANROOMBATCHNUMBER, ';') WITHIN group(order by CB.CLEANROOMBATCHNUMBER) CBLIST"
                + "  from CLEANROOMBATCHCUSTOMER CBC, CLEANROOMBATCH CB, PACKINGNOTE PN"
                + " where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID "
                + "  and CB.BATCHSTATUS not in (?, ?, ?) and CB.REPAIRBATCH = ? "
                + "  and CBC.DISTRIBUTIONPOINT_LINK_ID = PN.DISTRIBUTIONPOINT_ID "
                + "  and CBC.DELIVERYDATE = PN.DELIVERYDATE and CB.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID and PN.PACKINGNOTE_ID = ?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, 2L);
            stmt.setLong(2, 3L);
            stmt.setLong(3, 10L);
            stmt.setString(4, "N");
            stmt.setLong(5, pnID);

            rs = stmt.executeQuery();
            if (!rs.next()) return "";

            return rs.getString(1) == null ? "" : rs.getString(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the batch has a customer row whose distribution point passes the allowance mode
     * rule built by getSQLAllowanceCRB; the item itself is not matched.
     */
    @Override
    public boolean validateScanInGarmentInCRBC(UniqueItemScanInfo uisi, long cleanroomBatchID, int ssUnexpAllowanceCRBOutScan)
            throws ServerArchipelException {
        String sqlStatement = new StringBuilder().append("select 1")
                .append("   from CLEANROOMBATCHCUSTOMER CRBC") .append("  \twhere CRBC.CLEANROOMBATCH_ID = ?")
                .append("\t\t\tand CRBC.DISTRIBUTIONPOINT_LINK_ID ")
                .append(getSQLAllowanceCRB(ssUnexpAllowanceCRBOutScan)).toString();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        Connection con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, cleanroomBatchID); // CLEANROOMBATCH_ID

            // The binds per mode must match the placeholders of getSQLAllowanceCRB: three for mode
            // 0 (customer, related customer, then customer again for the debtor subselect) and one
            // for modes 1 to 3.
            switch (ssUnexpAllowanceCRBOutScan) {
            case 0: { // Exact same Debtor or for an independent company any
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                stmt.setLong(index++, uisi.getRelatedCustomerID()); // CUSTOMER_ID
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                break;
            }
            case 1: { // only if Customer is same.
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                break;
            }
            case 2: { // only if Department is same
                stmt.setLong(index++, uisi.getDepartmentID()); // DEPARTMENT_ID
                break;
            }
            case 3: { // only if DIP same
                stmt.setLong(index++, uisi.getDistributionPointID()); // DIP
                break;
            }
            default:
                break;
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (SQLException e) {
            ExceptionHandler.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * First looks for counted content of the item's product, finishing method and size in the
     * batch under the allowance rule; if none is found, it repeats the search on scanned content
     * through the unique items.
     */
    @Override
    public boolean validateScanInGarmentInCRBCountContent(UniqueItemScanInfo uisi, long cleanroomBatchID,
            long distributionPointID, int ssUnexpAllowanceCRBOutScan)
                    throws ServerArchipelException {
        String sqlStatement = new StringBuilder().append("select 1")
                .append("   from CLEANROOMBATCHCOUNTCONTENT CBCOUNT ")
                .append("\t\t\tjoin CLEANROOMBATCHCUSTOMER CRBC ")
                .append("\t\t\t\ton CRBC.CLEANROOMBATCHCUSTOMER_ID = CBCOUNT.CLEANROOMBATCHCUSTOMER_ID ")
                .append(" \twhere CBCOUNT.PRODUCT_LINK_ID = ?  ")
                .append("  \tand CBCOUNT.FINISHINGMETHOD_ID = ? ")
                .append("  \t ")
                .append("\tand CBCOUNT.SIZEDEFINITION_LINK_ID = ? ")
                .append("\t\t\tand CRBC.CLEANROOMBATCH_ID = ?")
                .append("\t\t\tand CRBC.DISTRIBUTIONPOINT_LINK_ID ")
                .append(getSQLAllowanceCRB(ssUnexpAllowanceCRBOutScan)).toString();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        Connection con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, uisi.getProductID()); // PRODUCT_LINK_ID
            stmt.setLong(index++, uisi.getFinishingMethodID()); // FINISHINGMETHOD_ID
            stmt.setLong(index++, uisi.getSizeID()); // SIZEDEFINITION_LINK_ID
            stmt.setLong(index++, cleanroomBatchID); // CLEANROOMBATCH_ID

            switch (ssUnexpAllowanceCRBOutScan) {
            case 0: { // Exact same Debtor or for an independent company any
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                stmt.setLong(index++, uisi.getRelatedCustomerID()); // CUSTOMER_ID
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                break;
            }
            case 1: { // only if Customer is same.
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                break;
            }
            case 2: { // only if Department is same
                stmt.setLong(index++, uisi.getDepartmentID()); // DEPARTMENT_ID
                break;
            }
            case 3: { // only if DIP same
                stmt.setLong(index++, distributionPointID > 0 ? distributionPointID : uisi.getDistributionPointID()); // DIP
                break;
            }
            default:
                break;
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                // Both resources are closed before stmt and rs are reassigned, so finally only
                // needs to close the second pair.
                DbUtils.close(rs, stmt); // nothing found in the count content

                // Search CLEANROOMBATCHCONTENT
                sqlStatement = new StringBuilder().append("select 1")
                        .append("   from CLEANROOMBATCHCONTENT  CBC,")
                        .append("       CLEANROOMBATCHCUSTOMER CRBC1,")
                        .append("       UNIQUEITEM             UI")
                        .append(" where CBC.CLEANROOMBATCHCUSTOMER_ID = CRBC1.CLEANROOMBATCHCUSTOMER_ID")
                        .append("   and CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID")
                        .append("   and UI.PRODUCT_ID = ?")
                        .append("   and UI.FINISHINGMETHOD_ID = ?")
                        .append("   and UI.SIZEDEFINITION_ID = ?")
                        .append("   and CRBC1.CLEANROOMBATCH_ID = ?")
                        .append("   and CRBC1.DISTRIBUTIONPOINT_LINK_ID ")
                        .append(getSQLAllowanceCRB(ssUnexpAllowanceCRBOutScan)).toString();

                index = 1;
                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(index++, uisi.getProductID()); // PRODUCT_ID
                stmt.setLong(index++, uisi.getFinishingMethodID()); // FINISHINGMETHOD_ID
                stmt.setLong(index++, uisi.getSizeID()); // SIZEDEFINITION_ID
                stmt.setLong(index++, cleanroomBatchID); // CLEANROOMBATCH_ID
                switch (ssUnexpAllowanceCRBOutScan) {
                case 0: { // Exact same Debtor or for an independent company any
                    stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                    stmt.setLong(index++, uisi.getRelatedCustomerID()); // CUSTOMER_ID
                    stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                    break;
                }
                case 1: { // only if Customer is same.
                    stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                    break;
                }
                case 2: { // only if Department is same
                    stmt.setLong(index++, uisi.getDepartmentID()); // DEPARTMENT_ID
                    break;
                }
                case 3: { // only if DIP same
                    stmt.setLong(index++, distributionPointID > 0 ? distributionPointID : uisi.getDistributionPointID()); // DIP
                    break;
                }
                default:
                    break;
                }

                rs = stmt.executeQuery();
                if (rs.next()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (SQLException e) {
            ExceptionHandler.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the right-hand side for DISTRIBUTIONPOINT_LINK_ID by mode: 0 allows any distribution
     * point of the customer, the related customer or the customer's debtor; 1 of the customer; 2
     * of the department; 3 only the exact one. Any other mode returns an empty string.
     */
    private String getSQLAllowanceCRB(int ssUnexpAllowanceCRBOutScan) {
        String sqlStatementClause = "";
        switch (ssUnexpAllowanceCRBOutScan) {
        case 0: { // Exact same Debtor or for an independent company any
            sqlStatementClause = "\tin (select DIP.DISTRIBUTIONPOINT_ID"
                    + "\t   from DEPARTMENT DEP, DISTRIBUTIONPOINT DIP"
                    + "\t  where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
                    + "\t    and (DEP.CUSTOMER_ID = ? or DEP.CUSTOMER_ID = ? or DEP.CUSTOMER_ID = (select C.DEBTOR_ID from CUSTOMER C where C.CUSTOMER_ID = ?) ))";

            break;
        }
        case 1: { // only if Customer is same.
            sqlStatementClause = " in (select DIP.DISTRIBUTIONPOINT_ID"
                    + "\t   from DEPARTMENT DEP, DISTRIBUTIONPOINT DIP"
                    + "\t  where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
                    + "\t    and DEP.CUSTOMER_ID = ? )";
            break;
        }
        case 2: { // only if Department is same
            sqlStatementClause = " in "
                    + "\t(select DIP.DISTRIBUTIONPOINT_ID"
                    + "\t   from DISTRIBUTIONPOINT DIP"
                    + "\t  where DIP.DEPARTMENT_ID = ? )";
            break;
        }
        case 3: { // only if DIP same
            sqlStatementClause = "\t= ? ";
            break;
        }
        default:
            break;
        }
        return sqlStatementClause;
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure removes this cast at runtime, so the original throwable is thrown
        // unchanged. Callers write "throw rethrow(...)" so that the compiler sees the statement
        // ending and infers T as unchecked.
        throw (T) thrown;
    }
}
