package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for work orders; every method takes its connection from the current Transaction and
 * closes only its own statements and result sets, never the connection.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    
    /**
     * Check if a workorder already exist for a wearer employment, a product, a size and a finishingmethod
     * 
     * @param wi Wearer Inventory, defined by the wearer employment, the product, the size and the finishingMethod
     * @param checkWorkOrderStatus if true, work orders whose status code is 30 or 40 are ignored
     * 
     * @return true daca exista Work Order sau false altfel
     * 	exception ServerArchipelException
     */
    @Override
    public boolean existsWorkOrderLine(WearerInventory wi, boolean checkWorkOrderStatus)
    throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        
    	try {
			// A line counts as open only while ordered minus filled minus cancelled is above zero,
			// e.g. 5 ordered, 3 filled, 1 cancelled leaves 1 open.
			sqlStatement = 	"select 1\n"+
						   	"  from workorderline wol\n"+
						    " where wol.product_link_id = ?\n"+
						    "   and wol.sizedefinition_link_id = ?\n"+
						    "   and wol.finishingmethod_id = ?\n"+
						    "   and ((wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) > 0)\n"+
							"   and wol.workorder_id in \n"+
							"       (select wo.workorder_id\n"+
							"          from workorder wo\n"+
						    "         where wo.weareremployment_link_id = ?\n";
    		
    		// The subquery opened in the base text is closed either by the status filter's final
    		// parenthesis or by the bare ")" below, so both branches must keep the bracket count
    		// balanced.
    		if(checkWorkOrderStatus)
    		{
    			sqlStatement += "           and wo.status_id not in\n"+
				   				"               (select s.status_id\n"+
				   				"                  from status s\n"+
				   				"                 where s.statustype = 'WO'\n"+
				   				"                   and s.code in (?, ?)))";
    		}
    		else {
    			sqlStatement += ")";
    		}
    
    		stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wi.getProduct(). getID());
            stmt.setLong(2, wi.getSizeDefinition().getID());
            stmt.setLong(3, wi.getFinishingMethod().getID());
            stmt.setLong(4, wi.getWearerEmployment().getID());
        	// Parameters 5 and 6 exist only when the status filter was appended; binding them
        	// otherwise would fail on an index out of range.
        	if(checkWorkOrderStatus){
                stmt.setString(5, "30");
                stmt.setString(6, "40");
        	} 
            rs = stmt.executeQuery();
            if (rs.next()){
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception exc) {
            ExceptionHandlerServer.handle(exc);
            // Reached only if the handler returns instead of throwing; a failed query then reads
            // as "no open line".
            return false;
        }
        finally {
        	DbUtils.close(rs, stmt);
        }
   	}
    
    /**
     * Check if there is not completed work orders for a product, a size and a finishing method
     * 
     * @param wearerEmploymentID wearer employment id
     * @param productID product id
     * @param sizeDefinitionID size definition id
     * @param finishingMethodID finishing method id, or -1 to ignore the finishing method
     * 
     * @return list of work orders numbers
     * 	exception ServerArchipelException
     */
    @Override
    public ArrayList existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
    	try {
			String sqlStatement = "select DISTINCT W.WORKORDERNUMBER from WORKORDERLINE WL, WORKORDER W, STATUS ,  WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L,  SIZEDEFINITION_LINK S_L, SIZEDEFINITION S, PRODUCT_LINK P_L, PRODUCT P " +
			  					  "where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and " +
			  						    "WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and  " +
			  						    "WE.WEAREREMPLOYMENT_ID = ? and " +
			  						    "P_L.PRODUCT_ID = P.PRODUCT_ID and  " +

			  						    "WL.WORKORDER_ID = W.WORKORDER_ID and " +
								        "WL.PRODUCT_LINK_ID = P_L.PRODUCT_LINK_ID and " +
								        "P.PRODUCT_ID = ? and " +

								        "WL.SIZEDEFINITION_LINK_ID = S_L.SIZEDEFINITION_LINK_ID and " +
								        "S_L.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and " + 
								        "S.SIZEDEFINITION_ID = ? and ";
			// -1 means "any finishing method"; this check and the binding below must stay in step,
			// or parameter 4 is missing or left unbound.
			if (finishingMethodID != -1)
				sqlStatement += "WL.FINISHINGMETHOD_ID = ? and "; 

			// Only work orders whose status code is 10, 15, 20 or 25 are treated as not completed.
			sqlStatement +="W.STATUS_ID = STATUS.STATUS_ID and " +
							    "STATUS.STATUSTYPE = 'WO' and " +
							    "STATUS.CODE in ('10','15','20','25') and  " +
							    "(WL.QUANTITYORDERED - WL.QUANTITYFILLED - WL.QUANTITYCANCELLED) > 0 ";

    		stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            if (finishingMethodID != -1)
        		stmt.setLong(4, finishingMethodID);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows to hold every distinct
            // work order number.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()){
                al.add(rs.getLong(1));
            }
            return al;
        }
        catch (Exception exc) {
            ExceptionHandlerServer.handle(exc);
            // Null, not an empty list, is returned on failure, so callers must check for null.
            return null;
        }
        finally {
           	DbUtils.close(rs, stmt);
        }
    }

    /**
     * Get status id for a specific work order
     * 
     * @param workOrderID specific work order id
     * 
     * @return the status id for requested work order
     * 	exception ServerArchipelException
     */
    @Override
    public long getStatusID(long workOrderID) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
    	
        try {
			String sqlStatement = "select STATUS_ID from WORKORDER where WORKORDER_ID = ?";

    		stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getLong(1);
            }
            else {
                // -1 marks a missing work order; a real status id is read from the first row only.
                return -1;
            }
        }
        catch (Exception exc) {
            ExceptionHandlerServer.handle(exc);
            return -1;
        }
        finally {
           	DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Find a work order id by number used for Axapta processing.
     * 
     * @param woNumber work order number to search
     * @param plantCode Plant code for Business Unit to which WO is assigned
     * 
     * @return id or -1 if function returned no rows or -999 if function returned more than one row
     */
    @Override
    public long findWOByNumberForAxapta(long woNumber, String plantCode) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            stmt = con.prepareStatement( 
            "select workorder_id " +
            "\tfrom workorder wo, businessunit b, plant p " +
            "\twhere wo.businessunit_id = b.businessunit_id and " +
            "\t\t\t\tb.plant_id = p.plant_id and " +
            "\t\t\t\two.workordernumber = ? and p.code = ?");
            stmt.setLong(1, woNumber);
            stmt.setString(2, plantCode);
            rs = stmt.executeQuery();
            
            if(rs.next()){
            	long id = rs.getLong(1);
            	// A second matching row raises the marker SQLException so the catch block below
            	// maps it to -999.
            	if (rs.next() )
            		throw new SQLException("", "", ExceptionHandlerServer.TOO_MANY_ROWS);
                return id;
            }
            
            // No matching row raises the marker SQLException that the catch block maps to -1.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        catch(Exception exc){
        	// The marker error codes are turned into return values here; any other failure goes to
        	// the handler and yields 0, which callers must keep apart from -1 and -999.
        	if  (exc instanceof SQLException && 
        			((SQLException)exc).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND)
        		return -1;
        	else if  (exc instanceof SQLException && 
        			((SQLException)exc).getErrorCode() == ExceptionHandlerServer.TOO_MANY_ROWS)
        		return -999;
        	else {
	            ExceptionHandlerServer.handle(exc);
	            return 0;
        	}
        }
        finally{
        	DbUtils.close(rs, stmt);
       }
    }
    
    /**
     * Find a work order id by number and business unit.
     * 
     * @param woNumber work order number to search
     * 
     * @param businessUnitID id of searched work order business unit
     * @return id or -1
     */
    @Override
    public long findWOByNumberAndBusinessUnit(long woNumber, long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays -1 when nothing matches or the query fails; when several rows match, the first one
        // returned wins.
        long id = -1;
        String sql =
            "SELECT T.WORKORDER_ID FROM WORKORDER T \n"+
            "WHERE T.WORKORDERNUMBER = ? AND T.BUSINESSUNIT_ID = ?";

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, woNumber);
            stmt.setLong(2, businessUnitID);
            rs = stmt.executeQuery();
            if ( rs.next() ) {
                id = rs.getLong(1);
            }
        } catch(Exception exc) {
        	ExceptionHandlerServer.handle(exc);
            id = -1;
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return id;
    }

    /**
     * Get the main information, including lines, regarding a work ordre to be exported to Axapta
     * 
     * @param workOrderID work order id to export
     * @return gets the main info regarding a work order
     */
    @Override
    public ArrayList getWorkOrderInfoToExportToAxapta(long workOrderID) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList woInfo = null;
        ArrayList woLines = null;
    	boolean first = true;

        	try{
	            // Returns one row per work order line, grouped by line id and ordered by product
	            // and size code; header columns repeat on every row and are read from the first
	            // row only.
	            String sqlStatement =
            						"select wo.workordernumber,  plant.code, rc.code, c.customernumber, c.name, r.routenumber, sv.code, " +
            						"\t\t\t\t(select pd.code " +
            								"\t\t\t\t\tfrom weareremployment we, distributionpoint dip, department dep, plantdepartment pd " +
            								"\t\t\t\t\twhere wo.weareremployment_link_id = we.weareremployment_id and " +
            											"\t\t\t\t\t\t\t\twe.distributionpoint_id = dip.distributionpoint_id and " +
            											"\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and " +
            											"\t\t\t\t\t\t\t\tdep.plantdepartment_id = pd.plantdepartment_id " +
            							"\t\t\t\tunion  " +
            							"\t\t\t\tselect pd.code " +
            								"\t\t\t\t\tfrom distributionpoint dip, department dep, plantdepartment pd " +
            								"\t\t\t\t\twhere wo.distributionpoint_link_id = dip.distributionpoint_id and " +
            											"\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and " +
            											"\t\t\t\t\t\t\t\tdep.plantdepartment_id = pd.plantdepartment_id) PlantDepDepartemnt,  " +
            							"\t\t\t\tpd.code PlantDepCustomer, p.code, s.code," +  
            				       "        coalesce((select m.code " +
	            							"\t\t\t\t\tfrom workorderlinemodification wolm, modification m  " +
	            							"\t\t\t\t\twhere wolm.modification_id = m.modification_id and " +
	            										"\t\t\t\t\t\t\t\twolm.sequencenumber = 3 and " +
	            										"\t\t\t\t\t\t\t\twol.workorderline_id = wolm.workorderline_id), '0'), " +
	            							"\t\t\t\tsum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) " +
	            				"\tfrom workorder wo left outer join (customer c left outer join plantdepartment pd  ";
	            // The customer and its plant department are outer joined so a work order without a
	            // customer still returns rows, with null customer columns.
	            sqlStatement += 						   "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton c.plantdepartment_id = pd.plantdepartment_id) ";
	            sqlStatement +=					  "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton wo.customer_link_id = c.customer_id  ";
	            sqlStatement +=						   "\t\t\t\t\t\t\t\t\t\tleft outer join route r on wo.route_id = r.route_id                   ";
	            // The service team hangs off the customer, so it is null whenever the customer is.
	            sqlStatement +=						   "left outer join serviceteam sv on sv.serviceteam_id = c.serviceteam_id,  ";
	            sqlStatement +=	"\t\t\t\tworkorderline wol, businessunit b, plant, product p, sizedefinition s, reasoncode rc "; 
	            sqlStatement += "\twhere wo.workorder_id = wol.workorder_id and " +
            							"\t\t\t\two.businessunit_id = b.businessunit_id and " +
            							"\t\t\t\tb.plant_id = plant.plant_id and " +
            							"\t\t\t\twol.product_link_id = p.product_id and " +
            							"\t\t\t\twol.sizedefinition_link_id = s.sizedefinition_id and " +
            							"\t\t\t\twol.reasoncode_id = rc.reasoncode_id and " +
            							"\t\t\t\two.workorder_id = ? " +
            							"\tgroup by wo.workordernumber, plant.code, rc.code, c.customernumber, c.name, r.routenumber, " + 
            										"sv.code, pd.code, " +
    												"\t\t\t\tp.code, s.code, wol.workorderline_id, wo.weareremployment_link_id, " +
    												"wo.distributionpoint_link_id " + 
    												" order by p.code, s.code ";
	           
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, workOrderID);
	            rs = stmt.executeQuery();
	            // Header layout: 0 number, 1 plant code, 2 reason code, 3 customer number, 4
	            // customer name, 5 route number, 6 service team, 7 plant department, 8 list of
	            // lines; absent values are stored as "".
	            woInfo =  new ArrayList(9);
	            while(rs.next()){
	            	if(first){
	            		first = false;
	            		woInfo.add(0, String.valueOf(rs.getLong(1)));
	            		woInfo.add(1, rs.getString(2));
	            		woInfo.add(2, rs.getString(3));

	            		long customerNo = rs.getLong(4);
	            		// wasNull applies to the getLong just before; a null customer number
	            		// blanks both number and name.
	            		if(rs.wasNull()){
	            			woInfo.add(3, "");
	            			woInfo.add(4, "");
	            		}
	            		else{
	            			woInfo.add(3, String.valueOf(customerNo));
	            			woInfo.add(4, rs.getString(5));
	            		}
	            		
	            		long routeNo = rs.getLong(6);
	            		if(rs.wasNull())
	            			woInfo.add(5, "");
	            		else
	            			woInfo.add(5, String.valueOf(routeNo));

	            		String serviceTeamCode = rs.getString(7);
	            		if(rs.wasNull())
	            			woInfo.add(6, "");
	            		else
	            			woInfo.add(6, serviceTeamCode);

	            		// plant department of the wearer/distribution point, else of the customer
	            		String plantDep = rs.getString(8);
	            		// Column 9, the customer's plant department, is used only when column 8 is
	            		// null; when both are null the value is "".
	            		if (rs.wasNull()){
		            		plantDep = rs.getString(9);
		            		if (rs.wasNull())
		            			plantDep = "";
	            		}
	            		woInfo.add(7, plantDep);
	            		woLines = new ArrayList();
	            		woInfo.add(8, woLines);
	            	}
	            	// Line layout: 0 product code, 1 size code, 2 modification code, 3 open
	            	// quantity as text.
	            	ArrayList woLineInfo = new ArrayList(4);
	            	woLineInfo.add(0, rs.getString(10));
		    		woLineInfo.add(1, rs.getString(11));
		    		woLineInfo.add(2, rs.getString(12));
		    		woLineInfo.add(3, String.valueOf(rs.getInt(13)));
		    		woLines.add(woLineInfo);
	            }
	            // If no row matches, the returned list is empty and has no lines entry at index 8.
	            return woInfo;
	        }
	        catch(Exception exc){
	            ExceptionHandlerServer.handle(exc);
	            // After a failure a partly filled header may be returned, or null if the failure
	            // came before the list was created.
	            return woInfo;
	        }
	        finally{
	        	DbUtils.close(rs, stmt);
	        }
    }

    /**
     * Sets flag exported to "Y" and the export date to the current date. Function is used when work order was exported to Axapta.
     * Work order status is not changed.
     * @param workOrder work order to update after export to Axapta
     */
    @Override
    public void updateWorkOrderAfterExportToAxapta(WorkOrder workOrder) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        	try{
    		stmt = con.prepareStatement( 
    			"update workorder  set exported = ?, " +
    							"exportdate = ?, " +
    							"systemuser_id = ?, " +
    							"timestamp = ? " + 
	                            (workOrder.getDeliverFrom() == 2L ? ", deliverfrom = ? " : "") +
	                            	" where workorder_id = ?");
    		// The running index keeps placeholder positions correct whether or not the optional
    		// deliverfrom column is present.
    		int i = 1;
	        stmt.setString(i++, "Y");
	        stmt.setTimestamp(i++,new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(i++,getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
	        if (workOrder.getDeliverFrom() == 2L )
	        	stmt.setLong(i++,1);
	        stmt.setLong(i++,workOrder.getID());
	        stmt.executeUpdate();
	    }
	    catch(Exception exc){
	    	ExceptionHandlerServer.handle(exc);
	    }
	    finally{
	    	try{ DbUtils.close(stmt); } catch (Exception exc) { ExceptionHandlerServer.handle(exc); }
	    }
    }


	/**
	 * Sets the department's plant department code and description; if no row matches, the
	 * department is left unchanged.
	 */
	public void fillPlantDepartment(Department dep) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            String sqlStatement =
            	"select B.CODE,B.DESCRIPTION from DEPARTMENT A, PLANTDEPARTMENT B " +
            	"where A.DEPARTMENT_ID = ? " +
            			"AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dep.getID());
            rs = stmt.executeQuery();
            if (rs.next()){
            	dep.setPlantDepartment(new PlantDepartment());
            	dep.getPlantDepartment().setCode(rs.getString(1));
            	dep.getPlantDepartment().setDescription(rs.getString(2));
            }
        }
        catch(Exception exc){
            ExceptionHandlerServer.handle(exc);
            return;
        }
        finally{
        	DbUtils.close(rs, stmt);
        }
	}
	
	
	/**
	 * Same as the Department overload but read through the customer's own plant department link;
	 * on no match the customer is left unchanged.
	 */
	public void fillPlantDepartment(Customer cust) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            String sqlStatement =
            	"select B.CODE,B.DESCRIPTION from CUSTOMER A, PLANTDEPARTMENT B " +
            	"where A.CUSTOMER_ID = ? " +
            			"AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            if (rs.next()){
            	cust.setPlantDepartment(new PlantDepartment());
            	cust.getPlantDepartment().setCode(rs.getString(1));
            	cust.getPlantDepartment().setDescription(rs.getString(2));
            }
        }
        catch(Exception exc){
            ExceptionHandlerServer.handle(exc);
            return;
        }
        finally{
        	DbUtils.close(rs, stmt);
        }
	}

	/**
	 * The expected completion date is written only when given; null leaves the stored value as it
	 * is. Returns the updated row count, 0 on failure.
	 */
	@Override
	public int updateWorkOrderFromAxapta(long woID, String woAxaptaVKONr, Date slaDeliveryDate, Date expectedCompletedDate) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
    	int rows = 0;
        	try{
    		stmt = con.prepareStatement( 
    			"update workorder  set axaptavkonr = ?, " +
						"sladeliverydate = ?, " +
    					(expectedCompletedDate != null ? "expectedcompletedate = ?, " : "") +
						"     systemuser_id = ?, " +
					"timestamp = ? " + 
	                            	" where workorder_id = ?");
    		int i = 1;
	        stmt.setString(i++, woAxaptaVKONr);
	        stmt.setDate(i++,slaDeliveryDate);
	        if(expectedCompletedDate != null){
	        	stmt.setDate(i++, expectedCompletedDate);
	        }
	        stmt.setLong(i++,getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(i++,woID);
	        rows = stmt.executeUpdate();
	    }
	    catch(Exception exc){
	    	ExceptionHandlerServer.handle(exc);
	    }
	    finally{
	    	try{ DbUtils.close(stmt); } catch (Exception exc) { ExceptionHandlerServer.handle(exc); }
	    }
		return rows;
	}

	@Override
	public ArrayList getOutstandingWO(long wempID, long productID, long sizeDefinitionID, long finMethodID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
        	// The ids of status codes 30 and 40 are resolved here and put straight into the SQL
        	// text, so no placeholder is bound for them.
        	String statusInClause = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()) + "";
        	statusInClause += ","+AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
            String sqlStatement =
            	"select wo.workordernumber from workorder wo, workorderline wol " +
            	"where wo.weareremployment_link_id = ? and wo.workorder_id = wol.workorder_id " +
            	"and wol.product_link_id = ? and wol.sizedefinition_link_id = ? and ";
            
            // -1 means "any finishing method"; the optional parameter 4 is bound under the same
            // test.
            if (finMethodID != -1)
            	sqlStatement += "wol.finishingmethod_id = ? and ";
            // Unlike existsNotCompletedWorkOrders, open quantity is not checked and a number may
            // appear once per matching line.
            sqlStatement += "wo.status_id not in (" + statusInClause + ")";
            		
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wempID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            if (finMethodID != -1)
            	stmt.setLong(4, finMethodID);
            rs = stmt.executeQuery();
            
            ArrayList result = new ArrayList();
            while (rs.next()){
               result.add(rs.getLong(1));
            }
            return result;
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }

    }
	
	@Override
	public PlantDepartment getPlantDepartmentIDForWebWorkOrder(long businessUnitID, long workstationID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
        	String sqlStatement = 
        		"select pd.plantdepartment_id from plantdepartment pd, businessunit bu " +
        		"where pd.plant_id = bu.plant_id " +
        		"      and bu.businessunit_id = ? " +
                "      and pd.UseOnInternetWorkOrder = 'Y' ";
        	// First preference: a plant department of the business unit's plant flagged for
        	// internet work orders; if several are flagged, the first row returned wins.
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnitID);
            rs = stmt.executeQuery();
            if (rs.next()){
            	return new PlantDepartment(rs.getLong(1));
            }
            // The first statement is closed before the variables are reused, since finally closes
            // only the second one.
            DbUtils.close(rs, stmt);
        	
            // Fallback: the workstation's own plant department, but only if it belongs to the
            // business unit's plant; otherwise null.
            sqlStatement = 
    			"select pd.plantdepartment_id from workstation ws, plantdepartment pd, businessunit bu " +
    			"where ws.workstation_id = ? " + 
    			      "      and ws.plantdepartment_id = pd.plantdepartment_id " +
    			      "      and pd.plant_id = bu.plant_id " +
    			      "      and bu.businessunit_id = ? ";
        	
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            stmt.setLong(2, businessUnitID);
            rs = stmt.executeQuery();
            if (!rs.next()){
            	return null;
            }
            return new PlantDepartment(rs.getLong(1));
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
	}
}
