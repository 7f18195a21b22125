package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Concrete Delegate of WorkOrder
 *
 */

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	private IPDStockRoom pdStockRoom;
    
    /**
     * Dynamically do a getCollection of WorkOrder objects.
     */
    @Override
    public ArrayList dynamicGetCollectionForSearchField(CallbackObject pl, 
													SelectionCriteria sc,
													ArrayList possibleStatuses,
													ArrayList possibleOrigins,
													int typeOfGarments) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean oneRecordFound = false;
		long filterForStockroomManagedByBU = -1;
		long filterForBUorStockroomManagedByBU = -1;
		boolean filterForOnlySalesAndCreditNotes = false;
		boolean filterForNotSalesAndCreditNotes = false;
		boolean filterForSalesOnly = false;	    
		boolean filterForNotStockDeliveryAndInternalPO = false;
		long filterForReceivePurchaseOrder = 0;
		ProxyCallbackProgressListener proxyPL = null; 		
		
		try {
			if (pl!=null) {
			    proxyPL = new ProxyCallbackProgressListener(pl);
			    proxyPL.setNoOfUnitsBar(100);
			    proxyPL.startProcess();
			    proxyPL.setMessage("");		    
			}
		    
			con = Transaction.getConnection();	 
			String sqlStatus = getEquivalentORStatement("S.CODE", possibleStatuses, false);
			String sqlOrigin = getEquivalentORStatement("A.ORIGIN", possibleOrigins, false);
			
	        // fixed columns selected after the dynamic fields
            String fieldsList = "" +
			                    "A.WORKORDER_ID, " +
			                    "A.WORKORDERNUMBER workNumber, " +
			                    "A.STATUS_ID, " +
			                    "S.CODE, " +
								PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS") + ", " +
								"A.REQUESTDATE requestDate, " +
								"A.ENTRYDATE entryDate, " +
								"A.NEEDEDDATE neededDate, " +
								"A.EXPECTEDCOMPLETEDATE expDate, " +
								"A.COMPLETIONDATE complDate, " +
								"A.REFERENCENUMBER refNumber, " +
								"DELIVERFROM, " +
								"C.NAME, " +
								"WE.WEARERNAME, " +
								"C.CUSTOMERNUMBER, " +
								"A.DISTRIBUTIONPOINT_LINK_ID," +
								"DEP.DEPARTMENT_LINK_ID," +
								"A.ROUTE_ID," +
								"A.CUSTOMER_LINK_ID, " +
								"A.INVOICEBUSINESSUNIT_ID, " +
								"A.ORIGIN, " +
								"A.PROCESSINGSTOCKROOM_ID, " +
								"A.BUSINESSUNIT_ID," +
								"A.WOREFERENCENUMBER_ID, " +
								"WREF.REFERENCENUMBER, " +
								"WREF.DESCRIPTION, " +
								"A.ALLOWPHASEDELIVERY, " +
								"A.ALLOWPARTIALINVOICING, " +
								"A.DISCOUNTPERCENTAGE ";           	
            
		    String sqlTables = "" +
														" FROM WORKORDER A left outer join CUSTOMER_LINK C on A.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID " +
														" left outer join WEAREREMPLOYMENT_LINK WE on A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID " +
														" left outer join (DISTRIBUTIONPOINT_LINK DP left outer join DEPARTMENT_LINK DEP on DP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID) on DP.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID " +
														" left outer join WOREFERENCENUMBER WREF on WREF.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID";

		    sqlTables = sqlTables.concat(
		    "        left outer join route r on A.route_id = r.route_id " +
		    "        left outer join customer on A.customer_link_id = customer.customer_id " +    
		    "    left outer join (  distributionpoint_link dpoint left outer join " +              
		    "              ( distributionpoint p left outer join department dept2 " +    
		    "                    on dept2.department_id = p.department_id ) " +                  
		    "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) " +    
		    "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id " +    
		    "    left outer join  " +     
		    "     (weareremployment_link wel left outer join " +        
		    "        (distributionpoint_link dp_link left outer join  " +           
		    "           ( distributionpoint dp1 left outer join department dept1  " +        
		    "        on dept1.department_id = dp1.department_id ) " +        
		    "       on dp1.distributionpoint_id = dp_link.distributionpoint_id) " +       
		    "       on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id) " +     
		    "     on A.weareremployment_link_id = wel.weareremployment_link_id " );
		    sqlTables = sqlTables.concat(
		    " ,  STATUS S ");

			//include the where clause to check the STATUS_ID equals with the STATUS table
			String sqlWhereStatement = " WHERE S.STATUS_ID = A.STATUS_ID ";
			 
			// 1 keeps work orders without a wearer employment link (null and 0 are treated alike);
			// 2 keeps only those with one; any other value applies no filter.
			switch (typeOfGarments){
			case 1:
				// include the where clause to check the WearerEmployment_ID
				sqlWhereStatement += " AND nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
				break;
			case 2:
				// include the where clause to check the WearerEmployment_ID
				sqlWhereStatement += " AND A.WEAREREMPLOYMENT_LINK_ID is not null ";
				break;
			default:
				break;
			}
			
			// include the where clause to check the status
		    if (sqlStatus!=null)
		        sqlWhereStatement += " AND "+sqlStatus;

		    // include the where clause to check the Origin
		    if (sqlOrigin!=null)
		        sqlWhereStatement += " AND "+sqlOrigin;

			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    // The custom filter conditions are read and then removed from the criteria, so
			    // getSQLWhere below builds no column clause for them and getNoConditions no longer
			    // counts them when the bind index is advanced.
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForStockroomManagedByBU");
			    if (co!=null) {
			        // The cast assumes callers pass a Long; -1 is the "no filter" sentinel used
			        // throughout.
			        filterForStockroomManagedByBU = ((Long)co.value).longValue();
			        sc.removeCondition(co);
			    }
			}

			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForBUorStockroomManagedByBU");
			    if (co!=null) {
			        filterForBUorStockroomManagedByBU = ((Long)co.value).longValue();
			        sc.removeCondition(co);
			    }
			}

			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForOnlySalesAndCreditNotes");
			    if (co!=null) {
			        // Only the exact string "Y" turns the flag on; any other value leaves it off.
			        filterForOnlySalesAndCreditNotes = ((String)co.value).equals("Y");
			        sc.removeCondition(co);
			    }
			}
			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotSalesAndCreditNotes");
			    if (co!=null) {
			        filterForNotSalesAndCreditNotes = ((String)co.value).equals("Y");
			        sc.removeCondition(co);
			    }
			}
			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForSalesOnly");
			    if (co!=null) {
			        filterForSalesOnly = ((String)co.value).equals("Y");
			        sc.removeCondition(co);
			    }
			}
			// Check a filter over SelectionCriteria if exists			
			if (sc!=null) {		    
				// Purchase order header id; only values above 0 add the EXISTS filter.
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForReceivePurchaseOrder");
				if (co!=null) {
					filterForReceivePurchaseOrder = ((Long)co.value).longValue();
					sc.removeCondition(co);
				}
			}
			// Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotStockDeliveryAndInternalPO");
				if (co!=null) {
					filterForNotStockDeliveryAndInternalPO = ((String)co.value).equals("Y");
					sc.removeCondition(co);
				}
			}			
			// get the where clause of the SelectionCriteria
		    String sqlWhere = getSQLWhere(sc);
 		    
		    if (sqlWhere!=null)
		        sqlWhereStatement = sqlWhereStatement.concat(" AND "+sqlWhere);
		    
		    // Each appended clause ends in ? placeholders, which are bound later in this same
		    // order.
		    if (filterForStockroomManagedByBU != -1) {
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
		    			"AND        (SELECT MANAGEDBYBU_ID " +  
		    			"           FROM STOCKROOM " +
		    			"          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ? ");
		    }
		    if (filterForBUorStockroomManagedByBU != -1) {
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
		    			"AND (A.BUSINESSUNIT_ID = ? OR " +
		    			"       (SELECT MANAGEDBYBU_ID " +  
		    			"           FROM STOCKROOM " +
		    			"          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ?) ");		    	
		    }			
		    // The origin values for these placeholders are bound as 6 and 7 further down.
		    if (filterForOnlySalesAndCreditNotes){
		    	// include the where clause to check the ORIGIN
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
		    			"AND ( A.ORIGIN = ? OR A.ORIGIN = ?) ");
		    }

		    if (filterForNotSalesAndCreditNotes){
		    	// include the where clause to check the ORIGIN
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
		    			"AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
		    }			    

		    // The origin values for these placeholders are bound as 8 and 9 further down.
		    if (filterForNotStockDeliveryAndInternalPO) {
		    	// include the where clause to check the ORIGIN
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
	                            "AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
		    }
		    
		    // include the where clause to check all the work orders of a purchase order has been entered
		    if (filterForReceivePurchaseOrder > 0)
		        sqlWhereStatement = sqlWhereStatement.concat(" " +
		        		             "AND (EXISTS (" +
                                "SELECT 1 " +
                                "FROM WORKORDERLINE WOL, PURCHASEORDERLINE POL " +
                                " WHERE A.WORKORDER_ID = WOL.WORKORDER_ID " +
                                "AND WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID " +
                                " AND POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0 " +
                                "  AND WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > 0 " +
                                "  AND POL.PURCHASEORDERHEADER_ID = ?) OR " +
                                "EXISTS (SELECT 1 " +
                                "  FROM WORKORDERLINEPURCHORDLINE WOLPOL, " +
                                "      WORKORDERLINE             WOL, " +
                                "       PURCHASEORDERLINE         POL " +
                                " WHERE WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID " +
                                "   AND WOL.WORKORDER_ID = A.WORKORDER_ID " +
                                "   AND POL.PURCHASEORDERLINE_ID = WOLPOL.PURCHASEORDERLINE_ID " +
                                "   AND POL.PURCHASEORDERHEADER_ID = ? " +
                                "   AND POL.QUANTITYORDERED - POL.QUANTITYRECEIVED - POL.QUANTITYCANCELLED > 0 " +
                                "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED > 0)) ");
			
		    String sqlStatement = sqlTables+sqlWhereStatement;
		    
		    String orderByColumn = "workNumber";
			// Relies on sqlWhere being non-null here. The date checks form one if/else chain after
			// the reference check, so a date range takes priority over a reference range when both
			// are present.
			if (sqlWhere.indexOf("A.REFERENCENUMBER >=")>=0) // a reference search requested ?
			    orderByColumn = "refNumber";
			if (sqlWhere.indexOf("A.REQUESTDATE >=")>=0) // a requestdate search requested ?
			    orderByColumn = "requestDate";
			else if (sqlWhere.indexOf("A.ENTRYDATE >=")>=0) // a entry date search requested ?
			    orderByColumn = "entryDate";
			else if (sqlWhere.indexOf("A.NEEDEDDATE >=")>=0) // a needed date search requested ?
			    orderByColumn = "neededDate";
			else if (sqlWhere.indexOf("A.EXPECTEDCOMPLETEDATE >=")>=0) // a expected complete date search requested ?
			    orderByColumn = "expDate";
			else if (sqlWhere.indexOf("A.COMPLETIONDATE >=")>=0) // a complete date search requested ?
			    orderByColumn = "complDate";
			
		    //an order by added except when count is requested
			if (!PersistenceDelegate.isCountSelect(sc))
			    sqlStatement += " ORDER BY "+orderByColumn;
		    
            // remove the potential ordered columns (needed for Load functionality)
            sc.setOrderedColumns(null);
            // fieldsList supplies the selected columns, and A.WORKORDER_ID is handed over as the
            // key column for the row-load handling.
            sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fieldsList, "A.WORKORDER_ID", this);
			
			//statement to get information
			stmt = con.prepareStatement(sqlStatement,
											ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_READ_ONLY);    

			// bind the language variable used for decoding
			int index = 1;
			// Only non-count selects get the language placeholder, so every later index is shifted
			// by one here; the value comes from the session's current language.
			if (!PersistenceDelegate.isCountSelect(sc))
			    stmt.setLong(index++,getSession().getCurrentLanguage().getID());
			
			// bind the needed variables
			if (sqlWhere!=null)
			    doBindVariables(index,stmt,sc) ;
			// bind variables for index in ordered list if any
		    doBindRowLoadVariables(stmt,sc);
            if (sc != null){
				    
	            // Skips past the placeholders of the remaining SelectionCriteria conditions, so
	            // the filter values land after them, in the same order their clauses were appended
	            // to the WHERE text.
	            if (sc!=null)
				        index += sc.getNoConditions();
	            
			    // These bind blocks must stay in the same order as the clauses appended above:
			    // stockroom, BU-or-stockroom, only sales and credit notes, not sales and credit
			    // notes, not stock delivery and internal PO, receive purchase order. Reordering
			    // either side shifts every later placeholder.
			    if (filterForStockroomManagedByBU != -1) {
			    	stmt.setLong(index++,filterForStockroomManagedByBU);
			    }			            
			    // Two placeholders, one for A.BUSINESSUNIT_ID and one for the managing BU of the
			    // processing stockroom.
			    if (filterForBUorStockroomManagedByBU != -1) {
			    	stmt.setLong(index++,filterForBUorStockroomManagedByBU);
			    	stmt.setLong(index++,filterForBUorStockroomManagedByBU);
			    }			            
			    if (filterForOnlySalesAndCreditNotes){
			    	stmt.setInt(index++, 6);
			    	stmt.setInt(index++, 7);
			    }
			    
			    if (filterForNotSalesAndCreditNotes){
			    	stmt.setInt(index++, 6);
			    	stmt.setInt(index++, 7);
			    }
			    if (filterForNotStockDeliveryAndInternalPO){
			    	stmt.setInt(index++, 8);
			    	stmt.setInt(index++, 9);
			    }
			    // Two placeholders, one for each EXISTS subquery on the purchase order header.
			    if (filterForReceivePurchaseOrder > 0) {
			    	stmt.setLong(index++,filterForReceivePurchaseOrder);
			    	stmt.setLong(index++,filterForReceivePurchaseOrder);
			    }			            
			}						
						
			//retrieve a result set with all Work Orders
			rs = stmt.executeQuery();				
			// The fetch size is only an initial capacity hint; the list grows as rows are read.
			al = new ArrayList(rs.getFetchSize());

		
			//check if a count select was requested
			if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
				    //just the object itself, which holds the number of records
				    al.add(new Long(rs.getLong(1)));
				    return 	al;
			}
			
		    if (proxyPL!=null) {
				// Jumps to the last row to learn the row count for the progress bar, then rewinds.
				// This needs the scroll-insensitive result set type chosen above.
				if(rs.last()) {
				    int noOfUnitsBar = rs.getRow();
				    if (noOfUnitsBar> 0)
				        proxyPL.setNoOfUnitsBar(noOfUnitsBar); 
				    rs.beforeFirst();
				}					
		    }					
		
			//iterate through all Works Orders	
			while (rs.next()) {
					oneRecordFound = true; // I found at least one record!
					//get a new Work Order
					WorkOrder workOrder = new WorkOrder(rs.getLong(1));
		
					workOrder.setWorkOrderNumber(rs.getLong(2));
					
					Status status = new Status(rs.getLong(3));
					status.setCode(rs.getString(4));
					status.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(5)));
					workOrder.setStatus(status);		
						
					// Column 13 is C.NAME from the outer join. A null value means there is no
					// customer link, so no Customer or Department is attached.
					String customerName = rs.getString(13);
					//in case the work order belongs to a customer
					if (!rs.wasNull()) {	
					    Customer customerLink = new Customer();
					    customerLink.setName(customerName);				
					    //set customer number
					    customerLink.setNumber(rs.getLong(15));
					    Department deptLink = new Department();
					    deptLink.setCustomer(customerLink);
					    workOrder.setDepartment(deptLink);
						workOrder.setCustomer(customerLink);
					}
					
					String wearerName = rs.getString(14);
					//in case the work order belongs to a wearer
					if (!rs.wasNull()) {					    			    
					    Wearer wearer = new Wearer();
					    wearer.setFullName(wearerName);
						WearerEmployment weLink = new WearerEmployment();
						weLink.setWearer(wearer);
						workOrder.setWearerEmployment(weLink);
					}
							    
					//set information to the retrieved WorkOrder
					workOrder.setRequestDate(rs.getDate(6));
					workOrder.setEntryDate(rs.getDate(7));
					workOrder.setNeededDate(rs.getDate(8));
					workOrder.setExpectedCompleteDate(rs.getDate(9));
					workOrder.setCompletionDate(rs.getDate(10));					
					workOrder.setReferenceNumber(rs.getString(11));					
					workOrder.setDeliverFrom(rs.getInt(12));
					
	                //get the distributionpoint_link.id from resultset, if it was returned				
	                long id = rs.getLong(16);
	                if (!rs.wasNull())
	                {
	                    workOrder.setDistributionPoint(new DistributionPoint(id));
	                    workOrder.getDistributionPoint().setDepartment(new Department(rs.getLong(17)));	                    
					}
	                else
	                    workOrder.setDistributionPoint(null);    					
					
	                //get the route.id from resultset, if it was returned				
	                id = rs.getLong(18);				
	                if (!rs.wasNull())
	                    workOrder.setRoute(new Route(id));
	                else
	                    workOrder.setRoute(null);
					
	                //get the customer.id from resultset
	                if (workOrder.getCustomer() != null) {
	                    workOrder.getCustomer().setID(rs.getLong(19));
	                
	                    //set the ordering stockroom of the customer
	                    StockRoom sr =
	                            pdStockRoom.getOrderingStockRoomForCustomer(workOrder.getCustomer().getID());
	                    if (sr != null) {
	                        workOrder.getCustomer().setOrderingStockRoom(sr);
	                    }
	                }
	                
	                //get the invoicebusinessunit.id from resultset
	                id = rs.getLong(20);				
	                if (!rs.wasNull())
	                    workOrder.setInvoiceBusinessUnit(new BusinessUnit(id));
	                
	                //get the origin
	                workOrder.setOrigin(rs.getInt(21));
	                
	                
	                //get the processingStockroom.id from resultset
	                id = rs.getLong(22);				
	                if (!rs.wasNull()) {
	                	workOrder.setProcessingStockRoom(new StockRoom(id));
	                }	                  
					//get the BusinessUnit.id from resultset
	                id = rs.getLong(23);				
	                if (!rs.wasNull())
	                    workOrder.setBusinessUnit(new BusinessUnit(id));
	                
	                //get the WOReferenceNumber.id from resultset
	                id = rs.getLong(24);				
	                if (!rs.wasNull()) {
	                    workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
	                    workOrder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(25));
	                    workOrder.getWorkOrderReferenceNumber().setDescription(rs.getString(26));
	                }
	                // Columns 27 and 28 are dereferenced directly, so a null value here throws and
	                // ends the whole search.
	                workOrder.setAllowPhasedDelivery(rs.getString(27).equals("Y"));
	                workOrder.setAllowPartialInvoicing(rs.getString(28).equals("Y"));	     
	                workOrder.setDiscountPercentage(rs.getDouble(29));
	                
	                // load the organization information
	                genericLoadInfo(workOrder.getBusinessUnit());
	                if (workOrder.getProcessingStockRoom() != null) {
	                	genericLoadInfo(workOrder.getProcessingStockRoom());
	                	// Assumes the processing stockroom's managing BU and its plant are already
	                	// present after genericLoadInfo has loaded the stockroom.
	                	genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU());
	                	genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU().getPlant());
	                }	                

	                // add the workorder to the list of results
	                al.add(workOrder);
			        if (proxyPL!=null) {
			        	proxyPL.incrementBar();
					    proxyPL.setMessage("");
			        }
				}		   				   
				
				// An empty result for a search by work order number is answered with a
				// WarningException that explains why the order did not match, instead of returning
				// an empty list.
				if (!oneRecordFound) {
					// check if work order is not valid ...
					if (sqlWhere.indexOf("A.WORKORDERNUMBER = ?")>=0) {
						String errorMsg = "";
						try {
							// reload the work order by its number alone to explain why it was not found
							StringBuffer newSql = new StringBuffer();
							// The explanation query selects four fixed columns, then one column
							// for each other criteria field in criteria order, then the
							// managing-BU columns. The checks further down read them back in that
							// same order starting at column 5.
							newSql.append("SELECT distinct A.WEAREREMPLOYMENT_LINK_ID, S.CODE, " +
		                   			PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS")
		                   			+", A.ORIGIN");
							// Defaults to 0 when no workOrderNumber field is found, in which case
							// condition 0 is bound as the number.
							int saveIndexWorkOrderNumber = 0;
							int noOfCond = sc.getNoConditions();
							for (int i=0;i<noOfCond;i++) {
								if (sc.getField(i).equals("workOrderNumber")) {
									saveIndexWorkOrderNumber = i;
								} else
									newSql.append(", " + getDBColumnByProperty(sc.getField(i)));
							}
							
							if (filterForStockroomManagedByBU != -1) {
								newSql.append(", (SELECT MANAGEDBYBU_ID " +  
										 		  "  FROM STOCKROOM " +
										 		  " WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
							}			            
							
							if (filterForBUorStockroomManagedByBU != -1) {
								newSql.append(", A.BUSINESSUNIT_ID, " +
		  									   " (SELECT MANAGEDBYBU_ID " +  
		  									   "  FROM STOCKROOM " +
		  									   " WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
							}
							sqlTables = " FROM WORKORDER A, STATUS S ";
							//STATUS join in the where clause
							sqlWhereStatement = 
						    " WHERE S.STATUS_ID = A.STATUS_ID and " + getDBColumnByProperty("workOrderNumber") + " = ? ";
							sqlStatement = newSql.toString() + sqlTables + sqlWhereStatement;
					
							// Retrieve the work order
							DbUtils.close(stmt);
		                    stmt = con.prepareStatement(sqlStatement);
		                    // Language
							stmt.setLong(1,getSession().getCurrentLanguage().getID());
							stmt.setObject(2,sc.getValue(saveIndexWorkOrderNumber));
							rs = stmt.executeQuery();				
							if (rs.next()) {
						   		  long wearerEmploymentLinkID = rs.getLong(1); 
						   		  // A null wearer employment link is mapped to -1 so it can be
						   		  // compared with typeOfGarments below.
						   		  if (rs.wasNull())
						   		  	  wearerEmploymentLinkID = -1;
								  int originFound = rs.getInt(4);
								  String strOriginFound = WorkOrder.fromIntOriginToStringOrigin(originFound);
								  
								  if (typeOfGarments == 2 &&
						   		  	  wearerEmploymentLinkID == -1)
								  {
						   		  	  // For garment type 2 without a wearer, origins 6, 7, 8 and 9
						   		  	  // get a message naming the origin; any other origin gets the
						   		  	  // generic wearer message.
						   		  	  if (originFound != 8 && originFound != 6 &&
						   		  		 originFound != 7 && originFound != 9) {
								 		  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder1"));
						   		  	  } else {
								 		  errorMsg += ("\n -  " +  getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", " +
								 				  getResourceBundle().getString("msgWorkOrder20"));
						   		  	  }
								  }
								  else if (typeOfGarments == 1 &&
						   		  	  	    wearerEmploymentLinkID != -1)
								  {
								 		  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder2"));
								  }
								  
								  String statusCode = rs.getString(2);
							      String statusDescr =  rs.getString(3);
								  if (possibleStatuses != null &&
										  !possibleStatuses.contains(statusCode)) {
									  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder13")+" "+statusDescr);
								  }
								  if (possibleOrigins != null &&
										  !possibleOrigins.contains(originFound)) {
									  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound);
								  }
								  if (filterForNotStockDeliveryAndInternalPO && (originFound == 9 || originFound == 8)) {
									  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", " +
							   				  getResourceBundle().getString("msgWorkOrder20"));
								  }
								  
								  // check other fields now
								  // starting with 5
								  int posToTakeObject = 5;
								  for (int i=0;i<noOfCond;i++) {
									  if (i!=saveIndexWorkOrderNumber) {
										  // check this non work order number field
										  if (sc.getField(i).equals("deliverFrom")) {
											  int wantedDeliverFrom = ((Long)sc.getValue(i)).intValue();
											  int realDeliverFrom = rs.getInt(posToTakeObject);
											  // Relation operator 1 is treated as equals and 2 as
											  // not-equals. Each condition adds a message only
											  // when the actual value breaks the requested
											  // relation.
											  if ((wantedDeliverFrom != realDeliverFrom && sc.getRelOperator(i) == 1) ||
												(wantedDeliverFrom == realDeliverFrom && sc.getRelOperator(i) == 2)) {
												  if ((wantedDeliverFrom == 2L && sc.getRelOperator(i) == 1) ||
													(wantedDeliverFrom == 1L && sc.getRelOperator(i) == 2)) {
													  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder3"));
												  } else {
												      errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder4"));
												  }
											  }
										  }
										  else if (sc.getField(i).equals("code")) {
											  String realStatusCode = rs.getString(posToTakeObject);
											  if (!realValueMatchWantedValue(sc.getRelOperator(i),
													  sc.getValue(i),realStatusCode)) {
												  if (realStatusCode.equals("40"))
												      errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder14"));
												  else if (realStatusCode.equals("05"))
												      errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder15"));
												  else
													  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder13")+" "+statusDescr);
											  }
										  }
										  else if (sc.getField(i).equals("businessUnit")) {
											  int wantedBU_ID = ((Long)sc.getValue(i)).intValue();
											  long realBU_ID = rs.getLong(posToTakeObject);
											  if ((wantedBU_ID != realBU_ID && sc.getRelOperator(i) == 1) ||
												(wantedBU_ID == realBU_ID && sc.getRelOperator(i) == 2)) {
												  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder16"));
											  }
										  }
										  else if(sc.getField(i).equals("origin")) {
											  // Assumes the driver returns this column as a
											  // BigDecimal; any other type fails the cast, and the
											  // exception is caught by the handler below.
											  int origin = ((BigDecimal)rs.getObject(posToTakeObject)).intValue();
										      int originSearch = ABSUtil.toInt(sc.getValue(i),-1);
											  if(origin == originSearch && origin == 10) {
												  errorMsg += ("\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByProperty(sc.getField(i)) + ":" + 10 + " " + getResourceBundle().getString("Status_type_")+getServerResourceBundle().getString("msgMountingOrder"));
											  }
											  else if(origin == originSearch && origin == 11) {
												  errorMsg += ("\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByProperty(sc.getField(i)) + ":" + 11 + " " + getResourceBundle().getString("Status_type_")+getServerResourceBundle().getString("msgMountingOrder"));
											  }
											  else if(origin == 6 || origin == 7)
												  errorMsg = getServerResourceBundle().getString("msgCannotOpenOriginSales");
											  else if(origin != originSearch && originSearch == 10)
												  errorMsg += ("\n -  " + getServerResourceBundle().getString("msgThisIsWorkOrder"));
										  }
										  else
											  errorMsg += ("\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByProperty(sc.getField(i)) + ":" + rs.getObject(posToTakeObject));
										  // Advances once for each non-number criteria field,
										  // matching the columns that were appended to the SELECT
										  // list.
										  ++posToTakeObject;
									  }
								  }
								  // check for filterForStockroomManagedByBU
								  if (filterForStockroomManagedByBU != -1) {
								  	  long managedByBuId = rs.getLong(posToTakeObject++);
								  	  if (managedByBuId != filterForStockroomManagedByBU)
								  	  	  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder17"));
								  }
								  // check for filterForBUorStockroomManagedByBU
								  if (filterForBUorStockroomManagedByBU != -1) {
								  	  // Reads the two columns appended for this filter: the work
								  	  // order's BU first, then the stockroom's managing BU.
								  	  long buId = rs.getLong(posToTakeObject++);
								  	  long managedByBuId = rs.getLong(posToTakeObject++);
								  	  if (buId != filterForBUorStockroomManagedByBU && managedByBuId != filterForBUorStockroomManagedByBU)
								  	  	  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder18"));
								  }
								  // check for filterForOnlySalesAndCreditNotes
								  if (filterForOnlySalesAndCreditNotes) {
								  		if(originFound != 6 && originFound != 7)
								  	  	  errorMsg += ("\n -  " + getResourceBundle().getString("msgCreditSales"));						  		
								  }
								  // check for filterForSalesOnly
								  if (filterForSalesOnly) {
								  		if(originFound != 6)
								  	  	  errorMsg += ("\n -  " + getResourceBundle().getString("msgNotSales"));						  		
								  }
							} else
							   errorMsg = "\n - "+getResourceBundle().getString("msgPDCustomer16");
						} catch (Exception exx) {
							ExceptionHandlerServer.handle(exx);
						}
						// The WarningException is caught by the generic handler below, so the
						// caller receives null.
						throw new WarningException(errorMsg,"");
					}
				}
		} catch (ProcessCancelledException pce) {
		    //nothing to do on cancel
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any other failure the method returns null rather than an empty list.
			return null;
		} finally {
		    try {
		        // Closes only the last statement and result set; the earlier statement is closed
		        // explicitly before the explanation query is prepared.
		        DbUtils.close(rs, stmt);			    
			    
			    if (proxyPL!=null)
			        proxyPL.endProcess(getSession());
		    } catch(Exception e) {
			   ExceptionHandlerServer.handle(e);
		    }
		}
		
		return al;
	}
    
}
