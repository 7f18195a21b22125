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

/**
 * Performs persistence of CleanroomBatch objects in the database. A non-abstract subclass of the <code>PersistenceDelegate</code>
 * class.
 */
@Repository
    public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch
{
	private IPDSizeDefinition pdSizeDefinition;

	/**
	 * Fills in the SQL texts the base class runs for create, store, remove, single-record load and
	 * lock-and-read-update-info, so they exist before any persistence call.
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
	 * The extra condition added to sqlWearerInvInBatch. The array index comes from the search
	 * field in isWearerInventoryInBatch: 0 for wearerInventory, 1 for wearerEmployment, 2 for
	 * UNIQUEITEM_ID.
	 */
	private static String[] sqlForBatchWhere = { " and UINP.WEARERINVENTORY_ID=?", " and UINP.WEAREREMPLOYMENT_ID=?", " and UI.UNIQUEITEM_ID=?" };

	/**
	 * Returns a row when a non-pool unique item sits in a batch whose status is not one of the two
	 * statuses bound to the placeholders. The caller appends one id condition from
	 * sqlForBatchWhere.
	 */
	private static final String sqlWearerInvInBatch = new StringBuilder("select 1\n").
	                                                  append("from CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP\n").
	                                                  append("where CB.CLEANROOMBATCH_ID=CBC.CLEANROOMBATCH_ID\n").
	                                                  append("and CB.BATCHSTATUS not in (?,?)\n").
	                                                  append("and CBC.UNIQUEITEM_ID=UI.UNIQUEITEM_ID \n").
	                                                  append("and UI.UNIQUEITEM_ID=UINP.UNIQUEITEM_ID\n").toString(); 	                                                  	                                                
	/**
	 * Returns true as soon as any of searchIds is found in such a batch, and false when none is or
	 * the array is empty. The field name is matched ignoring case.
	 */
	@Override
	public boolean isWearerInventoryInBatch(String strSearchField, long[] searchIds)
                                                                               throws ServerArchipelException
	{
		int condition = strSearchField.equalsIgnoreCase("wearerInventory") ? 0 :
                                strSearchField.equalsIgnoreCase("wearerEmployment") ? 1 : 
                                        strSearchField.equalsIgnoreCase("UNIQUEITEM_ID") ? 2 : -1; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try 
		{
			// One statement is prepared and run once per id rather than with an IN list, so the id
			// condition always has a single placeholder.
			stmt = con.prepareStatement(sqlWearerInvInBatch + sqlForBatchWhere[condition]);
			long[] ids = searchIds;
			for(long idField : ids)
			{
				// All three parameters are bound again on every pass, starting at 1, because the
				// placeholder order is the two statuses first and the id last.
				int paramIndex=1;
				// batch statuses excluded from the search
				stmt.setInt(paramIndex++, 2);
				stmt.setInt(paramIndex++, 3);				
				stmt.setLong(paramIndex++, idField);
				rs = stmt.executeQuery();
				result = rs.next();
				// The first hit ends the search. The open result set is closed by the finally
				// block.
				if(result)
					return result;
				// Closed before the next pass so each query has only one open result set.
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
		return result;
	}

	/**
	 * Builds the query from the selection criteria. An "idcode" condition and every "status"
	 * condition are taken out of sc and written into the SQL here. Whatever remains goes through
	 * getSQLWhere and doBindVariables.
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
            co = sc.getConditionForField("idcode");
            if(co != null)
            {
                idCode = co.value.toString();
                // Removed so getSQLWhere does not build a second clause for it.
                sc.removeCondition(co);
            }
            // Status conditions are used only when no idcode is given. With an idcode they stay in
            // sc and are handled by getSQLWhere.
            if(idCode == null)
            {
            	sqlStatement += " AND (";
            	StringBuilder sb = new StringBuilder(sqlStatement);
            	while((co = sc.getConditionForField("status")) != null)
            	{	
            		// Long.parseLong lets only numeric text into the SQL string. Anything else
            		// throws, and the catch below hands the error to the handler.
            		ABSUtil.concatenateStringsToStringBuilder(sb, new String[] {"BATCHSTATUS", " = ", String.valueOf(Long.parseLong(co.value.toString().trim())), " OR "});	
            		sc.removeCondition(co);
            	}
    			// Drops the trailing " OR ", which is 4 characters. For statuses 1 and 4 the
    			// result is " AND (BATCHSTATUS = 1 OR BATCHSTATUS = 4 ) ".
    			sqlStatement = sb.toString().substring(0, sb.toString().length() - 4);
    			sqlStatement +=  " ) ";
            }
            if(idCode != null)
            {
                // The same idcode is tried both as a batch number and as the primary id of an item
                // in the batch, so it is bound twice.
                sqlStatement += " AND (CLEANROOMBATCHNUMBER = ? OR CLEANROOMBATCH_ID IN\n" +
                	       		"       (SELECT CB.CLEANROOMBATCH_ID\n" +
                	       		"          FROM CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI\n" +
                	       		"         WHERE UI.Uniqueitem_Id = CBC.UNIQUEITEM_ID\n" +
                	       		"         AND CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n" +
                	       		"         AND UI.PRIMARYID = ?\n" +
                	       		"         ))";                
            }
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // The idcode placeholders come before the getSQLWhere ones in the text, so they must
            // be bound first. doBindVariables continues from there.
            if(idCode != null)
            {
                stmt.setString(i++, idCode);
                stmt.setString(i++, idCode);
            }
            if(sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint. The list grows as rows are added.
            al = new ArrayList<>(rs.getFetchSize());
            while(rs.next())
            {
                // Column 1 is the id, and it is read before the counter starts. The columns after
                // it must stay in the order of getSQLSelectAll.
                long id = rs.getLong(1);
                i = 1;
                CleanroomBatch cleanroombatch = new CleanroomBatch(id);
                // Skips column 1, so mapping starts at column 2.
                i++;
                cleanroombatch.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                cleanroombatch.setPlantDepartment(new PlantDepartment(rs.getLong(i++)));
                cleanroombatch.setCleanRoomBatchNumber(rs.getLong(i++));
                cleanroombatch.setBatchStatus(rs.getInt(i++));
                cleanroombatch.setCreationDate(rs.getTimestamp(i++));
                cleanroombatch.setClosingDate(rs.getTimestamp(i++));
                cleanroombatch.setRemark(rs.getString(i++));
                long treatmentTypeId = rs.getLong(i++);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference
                // apart from id 0. The same pattern is used for every optional reference below.
                if(rs.wasNull())
        		{
        			cleanroombatch.setTreatmentType(null);
        		}
        		else
        		{
        			cleanroombatch.setTreatmentType(new TreatmentType(treatmentTypeId));
        		}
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
            	// Only "Y" counts as a repair batch. NULL or any other value gives false.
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
            	refId=rs.getLong(i++);	
         		// When these last three columns are NULL, the fields keep the value they had when
         		// the batch object was created.
         		if(!rs.wasNull())
        			cleanroombatch.setLastUpdatedWorkstation(new Workstation(refId));
            	refId=rs.getLong(i++);	
         		if(!rs.wasNull())
        			cleanroombatch.setCreationEmployee(new Employee(refId));
         		refId=rs.getLong(i++);
         		if(!rs.wasNull())
	    			cleanroombatch.setClosingEmployee(new Employee(refId));
                // The system user and timestamp come last. They are the values the base class uses
                // for update tracking.
                cleanroombatch.setSystemUserID(rs.getLong(i++));
                cleanroombatch.setTimestamp(rs.getTimestamp(i++));
                al.add(cleanroombatch);
            }

        }
        catch(Exception e)
        {
            // Any failure, including a bad status value, goes to the handler. If it happens before
            // the list is created, null is returned.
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
	 * Loads one batch through the prepared LOAD statement, which takes the id as its only
	 * parameter. The column layout matches getCollection.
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
			// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code instead
			// of leaving the object half-filled.
			if(!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);  
			// Column 1 is the id already held by the object.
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
     		// Unlike getCollection, NULL is set explicitly here, because the object being loaded
     		// may already hold values from earlier.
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
        	cleanroombatch.setSystemUserID(rs.getLong(index++));
			cleanroombatch.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
		
	/**
	 * Loads the full data only for the referenced objects listed here that are present. Other
	 * references, such as workstations and the reason code, keep only their ids.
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
}
