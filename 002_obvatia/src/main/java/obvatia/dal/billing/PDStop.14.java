package obvatia.dal.billing;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop>
					       implements IPDStop {

	/**
	 * Method for getting invoice headers for a route control,
	 * based on the delivery to customer link.
	 * For each invoice header, the purchase order for the invoice is set
	 * as dummy purchase order
	 * 
	 * @param routeControlID as long
	 * @param customerID as long
	 * @return arraylist of invoice headers
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<InvoiceHeader> getInvoiceHeadersForChangePO (long routeControlID, long customerID) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<InvoiceHeader> invoiceHeaders = new ArrayList<InvoiceHeader>(2);
	    try {
	        String sqlStatement =
		    		"SELECT IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.PAYTHISAMOUNT, IH.PREBILLAMOUNT, IH.STATUS_ID" +
		            "   FROM INVOICEHEADER IH" +
		            "  WHERE IH.ROUTECONTROL_ID = ?" +
		    		"    AND IH.DELTOCUSTOMER_LINK_ID = ? " ;

	        stmt = con.prepareStatement(sqlStatement);
	       
	        int index = 1;
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, customerID);
	        
	        rs = stmt.executeQuery();
	        				
	        InvoiceHeader invoiceHeader;
	        IPDContractPurchaseOrder pdContractPurchaseOrder = 
	        			( IPDContractPurchaseOrder ) 
	        			getPersistenceDelegateByPO( ContractPurchaseOrder.class);
	        			
	        while (rs.next()) {
	        	
	        	index = 1;
	            invoiceHeader = new InvoiceHeader(rs.getLong(index++));
	            invoiceHeader.setInvoiceNumber (rs.getLong(index++));
	            invoiceHeader.setInvoiceDate(rs.getDate(index++));
	            invoiceHeader.setPayThisAmount(rs.getDouble(index++));
	            invoiceHeader.setPreBilledAmount(rs.getDouble(index++));
	            invoiceHeader.setStatus(new Status (rs.getLong(index++)));
	            // Each invoice header triggers a separate lookup for its purchase order, so the
	            // cost grows with the number of invoices.
	            invoiceHeader.setDummyPurchaseOrder(
	            		pdContractPurchaseOrder.getPurchaseOrderForInvoice (invoiceHeader.getID())
	            		);
	            	            
	            invoiceHeaders.add(invoiceHeader);
	        }
	        return invoiceHeaders;
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle( ex );
	    } finally {
	        DbUtils.close (rs, stmt);
	    }
	    // Reached only when the exception handler returns instead of throwing; callers then
	    // receive null, not an empty list.
	    return null;
	}
	
	/**
	 * Method for getting the stop to which the CDN belongs 
	 *  1. by route control and delivery point
	 *  2. by route control and customer with no delivery point
	 * 
	 * @param rc as RouteControl
	 * @param cdn as ClientDeliveryNote
	 * @return stop as Stop
	 * @throws ServerArchipelException
	 */
	@Override
	public Stop getStopForCDN( RouteControl rc, ClientDeliveryNote cdn ) 
		throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
	    try {
	    	String sqlStatement =
	    		"SELECT s.stop_id, s.stopnumber " +
	            "  FROM stop s " +
	            " WHERE s.routecontrol_id = ? " +
				"   AND S.CUSTOMER_LINK_ID = ? " +
				"   AND S.DELIVERYPOINT_ID = ?" +
				" UNION " +
				"SELECT s.stop_id, s.stopnumber " +
	            "  FROM stop s " +
	            " WHERE s.routecontrol_id = ? " +
				"   AND S.CUSTOMER_LINK_ID = ? " +
				"   AND S.DELIVERYPOINT_ID IS NULL ";
         
	        // prepare the statement and bind values
	        stmt = con.prepareStatement(sqlStatement);
	       
	        int idx = 1;
	        // rc and cdn delivery point
	        stmt.setLong(idx++, rc.getID());
	        stmt.setLong( idx++, cdn.getCustomer().getID());
	        // The note must have both a customer and a delivery point; a missing one throws here
	        // and ends in the exception handler, so null is returned.
	        stmt.setLong( idx++, cdn.getDeliveryPoint().getID());
	        
	        // rc and cdn customer with no delivery point
	        stmt.setLong(idx++, rc.getID());
	        stmt.setLong( idx++, cdn.getCustomer().getID());

	        // execute
	        rs = stmt.executeQuery();
	        				
	        // No matching stop is treated as an error and passed to the exception handler rather
	        // than returning null directly.
	        if (!rs.next()) {
	        	throw new Exception ("Could not find stop for cdn");
	        }
	        Stop stop = new Stop(rs.getLong(1));
	        stop.setStopNumber(rs.getInt(2));
	        
	        return stop;
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle( ex );
	    } finally {
	        DbUtils.close (rs, stmt);
	    }
	    return null;
	}

	@Override
	public ArrayList<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<SendReportsByEmail.POEmailEntity> stops = new ArrayList<SendReportsByEmail.POEmailEntity>();
	    try {
	    	String sqlStatement = 
	    			"select s.stop_id, " +
	    			"       s.stopnumber, " +
	    			"       s.emailstatuscntusagerpt, " +
	    			"       nvl(dp.contactperson_id, c.cntusagereportcontactperson_id), " +
	    			"       rc.routecontrol_id, " +
					"\t\t\t\tc.customer_id, " +
	    			"       c.customernumber, " +
	    			"       c.name " +
	    			"  from stop s " +
	    			"  left outer join deliverypoint dp on s.deliverypoint_id = dp.deliverypoint_id " +
	    			"  , routecontrol rc, route r, customer c " +
	    			" where s.routecontrol_id = rc.routecontrol_id " +
	    			"   and rc.route_id = r.route_id " + 
	    			"   and s.customer_link_id = c.customer_id " + 
	    			"   and s.emailstatuscntusagerpt in (?, ?) " +
	    			"   and rc.pocketpcstatus = ? " + 
	    			"   and rc.emailstatuscntusagerpt in (?, ?) "+
	    			"   and s.status not in (?, ?) " +
	    			"   and rc.plant_id = ? " +
	    			" order by rc.drivingdate, r.routenumber, s.stopnumber";
	    	
	    	stmt = con.prepareStatement(sqlStatement);
	    	int idx = 1;
	    	// The seven integer binds follow the placeholder order: stop email status in (1, 2),
	    	// route control pocket PC status 2, route control email status in (1, 2), and stop
	    	// status not in (1, 2).
	    	stmt.setInt(idx++, 1);
	    	stmt.setInt(idx++, 2); 
	    	stmt.setInt(idx++, 2);
	    	stmt.setInt(idx++, 1);
	    	stmt.setInt(idx++, 2);
	    	stmt.setInt(idx++, 1);
	    	stmt.setInt(idx++, 2);
	    	stmt.setLong(idx++, plantID);
	    	
	    	rs = stmt.executeQuery();

	    	while (rs.next()) {
	    		idx = 1;
	    		long id = rs.getLong(idx++) ;
	    		int stopNumber = rs.getInt(idx++);
	    		int emailStatusCNTUsageRpt = rs.getInt(idx++) ;
	    		// The contact person comes from the delivery point, falling back to the customer's
	    		// usage report contact; wasNull distinguishes a null id from a real id read as 0.
	    		long contactPersonId = rs.getLong(idx++);
	    		ContactPerson contactPerson = null;
	    		if(!rs.wasNull()){
	    			contactPerson =  new ContactPerson(contactPersonId);
	    			genericLoadInfo(contactPerson);
	    		}
	    		long routeControlID = rs.getLong(idx++) ; 
	    		long customerID = rs.getLong(idx++) ;
	    		long customerNumber = rs.getLong(idx++);
	    		String customerName = rs.getString(idx++);
	    		
	    		SendReportsByEmail.POEmailEntity stopEmailEntity = new SendReportsByEmail.POEmailEntity( id , stopNumber , 
	    				customerNumber, customerName ,
	    				contactPerson == null ? -999 : contactPerson.getContactPersonNumber() , 
	    				contactPerson == null ? null : contactPerson.getName() , 
						contactPerson == null ? null : contactPerson.getEMail() , 
	    				emailStatusCNTUsageRpt == 2 , -1);
						 
	    		
	    		stopEmailEntity.setRouteControlID(routeControlID );
	    		stopEmailEntity.setCustomerID(customerID);
	    		stops.add(stopEmailEntity);
	    	}
	    	return stops;
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle( ex );
	    } finally {
	        DbUtils.close (rs, stmt);
	    }
	    return null;
	}

	@Override
	public void updateStopForPDFCntUsageReportGeneration(long stopId, String pdfDocCntRpt) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    try {
	    	sqlStatement = "update stop s " +
	    			"   set s.emailstatuscntusagerpt = ?, " +
	    			"       s.pdfdoccntrpt = ?, " +
	    			"       s.systemuser_id = ?, " +
	    			"       s.timestamp =? " +
	    					"  where s.stop_id = ?" ;
	    	
	    	stmt = con.prepareStatement(sqlStatement);
	    	int idx = 1;
	    	// Status 2 marks the stop as having its PDF usage report generated, which keeps it in
	    	// the status set queried by the container usage report.
	    	stmt.setInt(idx++, 2);
	    	stmt.setString(idx++,pdfDocCntRpt);
	    	stmt.setLong(idx++, getSysUserID());
	    	stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
	    	stmt.setLong(idx++, stopId);
	    	stmt.executeUpdate();
	    	
	    } catch (SQLException e) {
	    	ExceptionHandlerServer.handle( e );
	    } finally {
	    	DbUtils.close(stmt);
	    }
	}

	/**
	 * Method used to check if a stop exists for the route stop within the route control.
	 * 
	 * @param routeStopID as long
	 * @param routeControlID as long
	 * @return true / false
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsManualStopForRouteStop(long routeStopID, long routeControlID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
        try {
            String sqlStatement = 
            		"select 1\n" + 
            		" from stop s " +
            		" join routecontrol rc on s.routecontrol_id=rc.routecontrol_id "+
            		" and s.routestop_id = ? "+
            		" and s.routecontrol_id = ? ";

            stmt = con.prepareStatement( sqlStatement );

            stmt.setLong(1,routeStopID );
            stmt.setLong(2,routeControlID);
                        
            rs = stmt.executeQuery();
            
            // One row is enough to prove existence, so the rest of the result is not read.
            if(rs.next()) //just check for one record
            	return true; 
            
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
	}


	@Override
	public boolean routeControlHasOnlyPickUpStops( long routeControlID)
	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
	    try {
	    	String sqlStatement =
	    		"SELECT ST.STOPTYPE " +
	            "  FROM STOP ST " +
	            " WHERE ST.ROUTECONTROL_ID = ? " +
				"   AND ST.STATUS NOT IN (?, ?, ?) ";
         
	        // prepare the statement and bind values
	        stmt = con.prepareStatement(sqlStatement);
	       
	        int index = 1;
	        stmt.setLong(index++, routeControlID);
	        // Stops with status 1, 2 or 4 are ignored, so a route control whose stops are all
	        // excluded, or that has no stops, counts as pick-up only and returns true.
	        stmt.setInt(index++, 1);
	        stmt.setInt(index++, 2);
	        stmt.setInt(index++, 4);
	        
	        // execute and process the results
	        rs = stmt.executeQuery();
	        
	        while (rs.next()) {
	        	// stop type 2 is a pick-up stop
        		if (rs.getInt(1) != 2) {
        			return false;
        		}
	        }
			return true;
	        
	    } catch (Exception ex) {
	    	ExceptionHandlerServer.handle( ex );
	    } finally {
	        DbUtils.close (rs, stmt);
	    }
	    // Reached only when the exception handler returns, in which case the route control is
	    // reported as not pick-up only.
	    return false;	
	}
	
	/**
	 * Method to Batch Insert a list of objects
	 * 
	 *
	 * @param stops list of stops
	 * @throws ServerArchipelException
	 */
	public void batchInsertStops(ArrayList<Stop> stops)
	throws ServerArchipelException {

		if(stops == null || stops.isEmpty()) return;
		
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    // Only the first stop's route control is used for reading ids back; -1 (no route control)
	    // skips that step entirely, leaving the stops without ids.
	    long rc_id = (stops.get(0).getRouteControl() != null ? stops.get(0).getRouteControl().getID() : -1);
	    int count = 0;
	    int batchSize = 100;
	    String sql ="INSERT INTO stop(stop_id, routecontrol_id, routestop_id, customer_link_id, routelistinstructions, deliverypoint_id,\n                          contactperson_id, stopnumber, status, stoptype, travelminutes, visitminutes, systemuser_id, timestamp) \n" +
	    			"\t\t\t\t  VALUES(seq_STOP.nextval,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	    
	    try {
	        stmt = con.prepareStatement(sql);
	        for (Stop stop : stops) {
	            int idx = 1;
	            if (stop.getRouteControl() != null)
	                stmt.setLong(idx++, stop.getRouteControl().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);
	            }
	            if (stop.getRouteStop()!= null)
	                stmt.setLong(idx++, stop.getRouteStop().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);	            	
	            }
	            if (stop.getCustomer() != null)
	                stmt.setLong(idx++, stop.getCustomer().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);	            	
	            }
	            if (stop.getRouteListInstructions() != null) {
	                // The instructions go in as a character stream because the column is a CLOB;
	                // null is bound as a CLOB null so the parameter type stays consistent across
	                // batched rows.
	                stmt.setCharacterStream(idx++, new StringReader(stop.getRouteListInstructions()),
	                                        stop.getRouteListInstructions().length());
	            } else {
	            	stmt.setNull(idx++, Types.CLOB);	            		                
	            }
	            if (stop.getDeliveryPoint() != null)
	                stmt.setLong(idx++, stop.getDeliveryPoint().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);	            	
	            }
	            if (stop.getContactPerson() != null)
	                stmt.setLong(idx++, stop.getContactPerson().getID());
	            else {
	            	stmt.setNull(idx++, Types.NUMERIC);	            	
	            }
	            stmt.setInt(idx++, stop.getStopNumber());
	            stmt.setInt(idx++, stop.getStatus());
	            stmt.setInt(idx++, stop.getStopType());
	            stmt.setInt(idx++, stop.getTravelMinutes());
	            stmt.setInt(idx++, stop.getVisitMinutes());
	            stmt.setLong(idx++, getSysUserID());
	            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
	            		            
	            stmt.addBatch();
	            count++;
	            
	    	    // Batches are flushed every 100 rows to bound the statement's buffered size; the
	    	    // final executeBatch below sends the remainder, e.g. 250 stops run as 100, 100 and
	    	    // 50.
	    	    if (count % batchSize == 0)
	    	        stmt.executeBatch();
	        }
	        stmt.executeBatch();
	        	        
	        //load the inserted ids back into objects
	        if(rc_id > 0) {
		        // The insert statement is closed before reuse of stmt, otherwise it would leak
		        // when the variable is reassigned.
		        DbUtils.close (rs, stmt);
		        sql = "SELECT s.stop_id FROM stop s WHERE s.routecontrol_id = ? ORDER BY s.stop_id ASC";
		        stmt = con.prepareStatement( sql );
		        stmt.setLong(1, rc_id);
		        rs = stmt.executeQuery();
		        
		        for (Stop stop : stops) {
		            if(rs.next()) stop.setID(rs.getLong(1));
		        }	        	
	        }

        	return;
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	}


	@Override
	public ArrayList<Stop> getStopsForMaps(ArrayList<StopVO> stopList) throws ServerArchipelException {
		// An empty or null list returns null rather than an empty list, since an empty IN clause
		// would be invalid SQL.
		if(stopList == null || stopList.size() == 0) return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Stop> al = null;
		try {
			String sqlStatement =
					" SELECT s.stop_id," +
					"        s.stopnumber," +
					"        s.reasoncode_id," +
					"        s.arrivaltime," +
					"        c.customer_id," +  
					"        c.customernumber," +
					"        c.name," +
					"        c.visitaddress_id," +
					"        dp.deliverypoint_id," +
					"        dp.description," +
					"        dp.gpslatitude," +
					"        dp.gpslongitude," +
					"        dp.deliveryaddress_id" +
					"   FROM stop s" +
					"   left outer join(deliverypoint dp" + 
					"   left outer join address a" +
					"     on dp.deliveryaddress_id = a.address_id) on s.deliverypoint_id = dp.deliverypoint_id" +
					"   join customer c" +
					"     on c.customer_id = s.customer_link_id" +
					"   join address cda" +
					"     on cda.address_id = c.visitaddress_id" +
					"   left outer join reasoncode RC" +
					"     on rc.reasoncode_id = s.reasoncode_id" +
					"   WHERE STOP_ID in (" +
					getParams(stopList.size())+")";

			stmt = con.prepareStatement( sqlStatement );
			
			for(int i = 0; i < stopList.size(); i++){
				stmt.setLong( i + 1 , stopList.get(i).getID());
			}

			rs = stmt.executeQuery();
			
			// The fetch size is only a capacity hint; the list grows as rows are added.
			al = new ArrayList<Stop>(rs.getFetchSize());
			
			int index = 1;
			long id = -1;
			while(rs.next()) {
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setStopNumber(rs.getInt(index++));
				id =  rs.getLong(index++);
				if(!rs.wasNull()){
					stop.setReasonCode(new ReasonCode(id));
				}
				stop.setArrivalTime(rs.getTime(index++));
				stop.setCustomer(new Customer(rs.getLong(index++)));
				stop.getCustomer().setNumber(rs.getLong(index++));
				stop.getCustomer().setName(rs.getString(index++));
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.getCustomer().setVisitAddress(new Address(id));
				}
				// The visit address is loaded in full only when the customer has one; each
				// delivery point also loads its own address and opening hours, costing extra
				// queries per row.
				if(stop.getCustomer().getVisitAddress() != null){
					genericLoad(stop.getCustomer().getVisitAddress());
				}
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					stop.setDeliveryPoint(new DeliveryPoint(id));
					stop.getDeliveryPoint().setDescription(rs.getString(index++));
					stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
					stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
					id = rs.getLong(index++) ;
					if(!rs.wasNull()){
						stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
					}
					if(stop.getDeliveryPoint().getDeliveryAddress() != null){
						genericLoad(stop.getDeliveryPoint().getDeliveryAddress());
					}
					stop.getDeliveryPoint().setOpeningHours(genericLoadAll(stop.getDeliveryPoint().getID(), DeliveryPointOpeningHour.class));
				}else{
					// The delivery point columns are read only when its id is non-null; this skip
					// keeps the index aligned at 14 so any column added after the delivery address
					// id still maps correctly.
					index = index + 4;
				}
				al.add(stop);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Checks if there is a stop with the given 'stop id' whose 'routeStop'
	 * belongs to the customer with the given 'customer id'
	 *   and 'route Stop date active' <= dateActive
	 *   and 'route Stop date inactive' >= dateInactive
	 *
	 * @param customerID as long
	 * @param stopID as long
	 * @param dateActive upper bound for routeStop.dateActive
	 * @param dateInactive lower bound for routeStop.dateInactive
	 * @throws ServerArchipelException
	 * @return true / false
	 */
	@Override
	public boolean existsStopForCustomer(long customerID, long stopID, Date dateActive, Date dateInactive)
	throws ServerArchipelException {
		
		Connection connection = Transaction.getConnection();
		PreparedStatement statement = null;
		String sqlStatement = null;
		ResultSet resultSet = null;
		
		try {
			sqlStatement = 	"select 1 "+
							"  from STOP S "+
							"  join ROUTESTOP RS "+
							"    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID "+
							"  join CUSTOMER C "+
							"    on RS.CUSTOMER_ID = C.CUSTOMER_ID "+
							" where C.CUSTOMER_ID = ? "+
							"   and S.STOP_ID = ? "+
							"   and RS.DATEACTIVE <= ? "+
							"   and RS.DATEINACTIVE >= ?";

			statement = connection.prepareStatement(sqlStatement);
			int index = 1;
			statement.setLong(index++, customerID);
			statement.setLong(index++, stopID);
			// Both dates are inclusive bounds: the route stop must become active on or before
			// dateActive and stay active until on or after dateInactive.
			statement.setDate(index++, dateActive);
			statement.setDate(index++, dateInactive);
			resultSet = statement.executeQuery();
			if(resultSet.next()) {
				return true;
			}
		} catch (SQLException exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(resultSet, statement);
		}
		
		return false;		
	}

	@Override
	public String getRouteStopCode(long routeStopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		
		try {
			// The code is computed by a database function evaluated against DUAL, so exactly one
			// row is expected; null is returned if none comes back.
			sqlStatement = "select GETROUTESTOPCODE(?)"+
						   "  from DUAL";

			// prepare the statement and bind values
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStopID);
			rs = stmt.executeQuery();
			if(!rs.next()) return null;			
			return rs.getString(1);
		} catch (SQLException exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public List<Long> getCustomerBySortSequence(long routeControlID, String sortSequence)
	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> foundCustomers = new ArrayList<Long>();

		try {
			String sqlStatement = "select C.CUSTOMER_ID "+
								  "  from STOP S "+
								  "  join ROUTESTOP RS "+
								  "    on RS.ROUTESTOP_ID = S.ROUTESTOP_ID "+
								  "  join CUSTOMER C "+
								  "    on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "+
								  " where S.ROUTECONTROL_ID = ? "+
								  "   and RS.SORTSEQUENCE = ? ";

			// prepare the statement and bind values
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setString(2, sortSequence);

			// execute and process the resultset
			rs = stmt.executeQuery();

			while (rs.next()) {
				foundCustomers.add(rs.getLong(1));
			}

			return foundCustomers;
		} catch (SQLException exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// On a handled error the list gathered so far is returned, which may be partial or empty.
		return foundCustomers;
	}

	public DeliverySignature getDeliverySignatureByStopID(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		DeliverySignature deliverySignature = null;
		
		try {
			String sqlStatement =
					"select DS.PERSONIDENTIFICATION,\r\n"
					+ "       DS.SYSTEMUSER_ID,\r\n"
					+ "       DS.TIMESTAMP,\r\n"
					+ "       DS.GPSTIME,\r\n"
					+ "       DS.GPSWIDTH,\r\n"
					+ "       DS.GPSLENGTH,\r\n"
					+ "       DS.BARCODE,\r\n"
					+ "       DS.SCANNEDYN,\r\n"
					+ "       DS.SCANTIMESTAMP\r\n"
					+ "  from DELIVERYSIGNATURE DS\r\n"
					+ " where DS.STOP_ID = ?\r\n";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			// Only the first signature row is used; null is returned when the stop has none.
			if(rs.next()) {
				deliverySignature = new DeliverySignature();
				int index = 1;
				
				deliverySignature.setStop(new Stop(stopID));
				deliverySignature.setPersonIdentification(rs.getString(index++));
				deliverySignature.setSystemUserID(rs.getLong(index++));
				deliverySignature.setTimestamp(rs.getTimestamp(index++));
				deliverySignature.setGpsTime(rs.getString(index++));
				deliverySignature.setGpsWidth(rs.getString(index++));
				deliverySignature.setGpsLength(rs.getString(index++));
				deliverySignature.setBarcode(rs.getString(index++));
				// Only "Y", in any case, counts as scanned; null or any other value gives false.
				deliverySignature.setScannedYN("Y".equalsIgnoreCase(rs.getString(index++)));
				deliverySignature.setScanTimestamp(rs.getTimestamp(index++));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle( ex );
		} finally {
			DbUtils.close (rs, stmt);
		}
		return deliverySignature;
	}

}
