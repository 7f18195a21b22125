package obvatia.dal.pwb;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartmentRoom pdDepartmentRoom;

    /**
     * Get client info from database.
     * @param customerID
     * @param clientNumber
     * @return Client.
     * @throws ServerArchipelException
     */
    @Override
    public Client getClientByNumber(long customerID, long clientNumber)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Client cl = null;
        try {
            String sqlStatement = " select c.client_id from client c"
                    + " where c.customer_id = ? and c.clientnumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, clientNumber);
            rs = stmt.executeQuery();
            // Customer and client number identify at most one client here; only the first id found
            // is loaded, and null is returned when none matches.
            if (rs.next()) {
                long id = rs.getLong(1);
                cl = getClientByID(id);
            }
        } catch (Exception e) {
            // Errors are passed to the handler; if it returns instead of throwing, the caller gets
            // whatever was loaded so far, usually null.
            ExceptionHandlerServer.handle(e);
            return cl;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cl;
    }


    /**
     * Updating department room for client resident.
     * @param clientID
     * @param departmentRoomID
     * @throws ServerArchipelException
     */
    @Override
    public void updateForHL7DepartmentRoom(long clientID, long departmentRoomID)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        String sqlStatement =
            "update CLIENTRESIDENT " +
            "set DEPARTMENTROOM_ID = ?, " +
            "    SYSTEMUSER_ID = ?, " +
            "     TIMESTAMP = ? " +
            "where CLIENT_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, departmentRoomID);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, clientID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updating distribution point and delivery point for client private person.
     * @param clientID
     * @param distribPointID
     * @param deliveryPointID
     * @throws ServerArchipelException
     */
    @Override
    public void updateForHL7DistributionPoint(long clientID, long distribPointID, long deliveryPointID)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        String sqlStatement =
            "update CLIENTPRIVATEPERSON " +
            "set DISTRIBUTIONPOINT_ID = ?, " +
            "DELIVERYPOINT_ID = ?, " +
            "    SYSTEMUSER_ID = ?, " +
            "     TIMESTAMP = ? " +
            "where CLIENT_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distribPointID);
            // A delivery point id of 0 or less is stored as NULL rather than as a reference.
            if (deliveryPointID > 0) {
                stmt.setLong(2, deliveryPointID);
            } else {
                stmt.setNull(2, Types.NUMERIC);
            }
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, clientID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updating end date for client.
     * @param clientID
     * @param endDate
     * @param deceasedDate
     * @throws ServerArchipelException
     */
    @Override
    public void updateForHL7ClientEndDate(long clientID, Date endDate, Date deceasedDate)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // One timestamp is shared by both updates so the client and resident rows carry the same
        // change time.
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        String sqlStatement =
            "update CLIENT " +
            "set DATEINACTIVE = ?, " +
            "    SYSTEMUSER_ID = ?, " +
            "     TIMESTAMP = ? " +
            "where CLIENT_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, endDate);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, clientID);

            stmt.executeUpdate();

            // The deceased date is written to CLIENTRESIDENT only when given; a null leaves the
            // existing value unchanged. The first statement is closed before stmt is reassigned so
            // it is not left open.
            if (deceasedDate != null) {
                DbUtils.close(stmt);

                sqlStatement =
                    "update CLIENTRESIDENT " +
                    "set DECEASEDDATE = ?, " +
                    "    SYSTEMUSER_ID = ?, " +
                    "     TIMESTAMP = ? " +
                    "where CLIENT_ID = ? ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setDate(1, deceasedDate);
                stmt.setLong(2, getSysUserID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, clientID);

                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updating date inactive and remark for client.
     * @param clientID
     * @param endDate
     * @param remark
     * @throws ServerArchipelException
     */
    @Override
    public void updateForHL7EndDateAndRemark(long clientID, java.sql.Date endDate, String remark)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        String sqlStatement =
            "update CLIENT " +
            "set DATEINACTIVE = ?, REMARK = ?, " +
            "    SYSTEMUSER_ID = ?, " +
            "    TIMESTAMP = ? " +
            "where CLIENT_ID = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, endDate);
            stmt.setString(2, remark);
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, clientID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Return for client specified type sorting info.
     * @param sortingType
     * @param clientID
     * @param isPrivatePerson
     * @return Sorting info for client.
     * @throws ServerArchipelException
     */
    @Override
    public String getClientSortingInfo(int sortingType, long clientID, boolean isPrivatePerson)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String ret = null;

        try {
            String sqlStatement = "";
            // Types 1, 2 and 7 share the room and department query; type 4 differs for private
            // persons and residents; type 5 goes through the customer's service team.
            switch (sortingType) {
                case 1 :
                case 2 :
                case 7 :
                    sqlStatement = "select dr.roomnumber, d.departmentnumber "
                            + "\n from clientresident cr, departmentroom dr, department d "
                            + "\n where cr.client_id = ? and " +
                            		"\n      cr.departmentroom_id = dr.departmentroom_id " +
                            		"\n       and dr.department_id = d.department_id ";
                    break;

                case 4 : // Delivery point
                    if (isPrivatePerson) {
                        sqlStatement =
                            "select dp.code "
                                  + "\n from clientprivateperson cp, deliverypoint dp "
                                  + "\n where cp.client_id = ? and " +
                                  		"\n       cp.deliverypoint_id = dp.deliverypoint_id ";
                    } else {
                        sqlStatement =
                            "select dp.code "
                                  + "\n from clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp "
                                  + "\n where cr.client_id = ? and " +
                                  		"\n       cr.departmentroom_id = dr.departmentroom_id " +
                                  		"\n       and dr.distributionpoint_id = dip.distributionpoint_id "
                                  + "\n       and dip.deliverypoint_id = dp.deliverypoint_id ";
                    }
                    break;

                case 5 : // Service team
                    sqlStatement =
                        "select st.code "
                              + "\n from client c, customer cust, serviceteam st "
                              + "\n where c.client_id = ? "
                              + "\n       and c.customer_id = cust.customer_id "
                              + "\n       and cust.serviceteam_id = st.serviceteam_id ";
                    break;

                default : // No sorting info for other types
                    return null;
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);

            String str1 = null;
            String str2 = null;
            long nr = 0;
            rs = stmt.executeQuery();
            // Returns null when the client has no matching row, for example a resident without a
            // department room.
            if (rs.next()) {
                // Types 1 and 7 return the department number as text, while type 2 returns the
                // room number from the same query.
                switch (sortingType) {
                    case 1 :
                    case 7 :
                        ret = String.valueOf(rs.getLong(2));
                        break;
                    case 2 :
                    case 4 :
                    case 5 :
                        ret = rs.getString(1);
                        break;
                    default :
                        ret = null;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    /**
     * Get client delivery point. For resident is assigned through department
     * room (distribution point).
     * @param clientID
     * @return Delivery point.
     * @throws ServerArchipelException
     */
    @Override
    public DeliveryPoint getClientDeliveryPoint(long clientID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryPoint dp = null;
        try {
			// The union covers both client kinds: private persons carry their delivery point
			// directly, residents reach it through room and distribution point. Both halves bind
			// the same client id.
			String sqlStatement =
				"select dp.deliverypoint_id, dp.code, dp.description " +

				"\nfrom client c, clientprivateperson cp, deliverypoint dp " +
				"\nwhere c.client_id = ? and" +
				"       c.client_id = cp.client_id " +
				"\n      and cp.deliverypoint_id = dp.deliverypoint_id " +

				"\nunion " +

				"\nselect dp.deliverypoint_id, dp.code, dp.description " +
				"\nfrom client c, clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp " +
				"\nwhere c.client_id = ? and" +
				"       c.client_id = cr.client_id " +
				"\n      and cr.departmentroom_id = dr.departmentroom_id " +
				"\n      and dr.distributionpoint_id = dip.distributionpoint_id " +
				"\n      and dip.deliverypoint_id = dp.deliverypoint_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);

			rs = stmt.executeQuery();

			// Only the first row is used; a client with no delivery point on either path yields
			// null.
			if (rs.next()) {
				dp = new DeliveryPoint(rs.getLong(1));
				dp.setCode(rs.getString(2));
				dp.setDescription(rs.getString(3));
			}

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dp;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dp;
    }

    /**
     * Return client for array of client's id.
     * @param clientsID
     * @return ArrayList with requested client.
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getClientsByID(ArrayList clientsID) throws ServerArchipelException {

        ArrayList al = new ArrayList<>();

        try {
			Iterator itClient = clientsID.iterator();
			while (itClient.hasNext()) {
				// Every element must be a Long, otherwise the cast fails and the remaining ids are
				// skipped.
				long id = (Long) itClient.next();
				Client client = getClientByID(id);
				// Residents also get their department room and its distribution point loaded; a
				// resident without a department room fails here and the list built so far is
				// returned.
				if (client instanceof ClientResident) {
					pdDepartmentRoom.loadInfo(((ClientResident) client).getDepartmentRoom());
					pdDistributionPoint.loadInfo(((ClientResident) client).getDepartmentRoom().getDistributionPoint());
				}
				al.add(client);
			}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }

        return al;
    }

    @Override
    public CostCenter getDefaultCostCenter(long customerID,long clientID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
    	int custClients = 0;
    	CostCenter cc = null;
        try
        {
        	// 1. Read the customerclients setting of the customer
    		String sqlStatement=" select crs.customerclients, c.customer_id \n"
        								+ "  from customer c, customerresidentialsettings crs\n"
        								+ "   where c.customer_id=crs.customer_id\n"
        								+ "     and c.customer_id = ? \n "
        								;
    		
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, customerID);
    		rs = stmt.executeQuery();
    		// With no residential settings row the setting stays 0, so the client is treated
    		// through the resident path.
    		if(rs.next())
    			custClients=rs.getInt(1);
    		// Closed before reuse of stmt and rs for the cost center query; the finally block
    		// closes whichever pair is open at the end.
    		DbUtils.close(stmt);
    		DbUtils.close(rs);
    		// 2. Depending on the setting, query the cost center assigned to the client
    		if(custClients==0){
    			sqlStatement = "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, "   
    								+ "cc.INVOICEADDRESS_ID, cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, "   
    								+ "cc.budgetRelevant, "   
    								+ " cc.EXPORTEDI, cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER "
    								+ "from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc "
    								+ "where cr.client_id = ? "
    								+ "and cr.departmentroom_id = dr.departmentroom_id "   
    								+ "and dr.distributionpoint_id = dip.distributionpoint_id "   
    								+ "and dip.costcenter_id = cc.costcenter_id " 
    								+ "           union all          " 
    								+ "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, "   
    								+ "cc.INVOICEADDRESS_ID, cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, "   
    								+ "cc.budgetRelevant, "   
    								+ " cc.EXPORTEDI, cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER "
    								+ "from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc "
    								+ "where cr.client_link_id = ? "
    								+ "and cr.departmentroom_id = dr.departmentroom_id "   
    								+ "and dr.distributionpoint_id = dip.distributionpoint_id "   
    								+ "and dip.costcenter_id = cc.costcenter_id";
                
        		stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, clientID);
    			stmt.setLong(2, clientID);
        		rs = stmt.executeQuery();
    		}
    		else if(custClients==1){
    			sqlStatement = "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, "   
    								+ "cc.INVOICEADDRESS_ID, cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, "   
    								+ "cc.budgetRelevant, "   
    								+ " cc.EXPORTEDI, cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER "
    								+ "from clientprivateperson cpp, distributionpoint dip, costcenter cc "
    								+ "where cpp.client_id = ? "
    								+ "and cpp.distributionpoint_id = dip.distributionpoint_id "   
    								+ "and dip.costcenter_id = cc.costcenter_id "
    								+ "union all " 
    								+ "SELECT cc.COSTCENTER_ID, "
			                                + " cc.CODE, "
			                                + " cc.DESCRIPTION, " 
			                                + " cc.INVOICEADDRESS_ID, "
			                                + " cc.CONTACTPERSON_ID, "
			                                + " cc.BENCHMARKCATEGORY_ID, " 
			                                + " cc.budgetRelevant, "  
			                                + " cc.EXPORTEDI, "
			                                + " cc.REQUISITIONNUMBER, "
			                                + "\n       cc.ACCOUNTINGSTRING, "
			                                + " cc.EANNUMBER "
			                                + "\n  from client_link       cpp, "
			                                + " distributionpoint dip, " 
			                                + " costcenter        cc, "  
			                                + " deliverypoint     dp "
			                                + "\n "
			                                + " where cpp.client_link_id = ? "
			                                + "\n   and cpp.deliverypoint_link_id = dp.deliverypoint_id "
			                                + "\n   and dip.deliverypoint_id = dp.deliverypoint_id "
			                                + "\n   and dip.costcenter_id = cc.costcenter_id";
			                
		
    			// Query for private person clients
    			stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, clientID);
    			stmt.setLong(2, clientID);
        		rs = stmt.executeQuery();
    		}
    		
    		// 3. Build the cost center from the first row of the result
                  if(rs.next()){                
                    cc =  new CostCenter(rs.getLong(1));
                    cc.setCode(rs.getString(2));
                    cc.setDescription(rs.getString(3));

                    // getLong returns 0 for SQL NULL, so wasNull is what tells a missing invoice
                    // address, contact person or benchmark category from id 0.
                    long id4 = rs.getLong(4);
                    if (rs.wasNull()) {
                        cc.setInvoiceAddress(null);
                    } else {
                        cc.setInvoiceAddress(new Address(id4));
                    }
                    long id5 = rs.getLong(5);
                    if (rs.wasNull()) {
                        cc.setContactPerson(null);
                    } else {
                        cc.setContactPerson(
                            new ContactPerson(id5));
                    }
                    long id6 = rs.getLong(6);
                    if (rs.wasNull()) {
                        cc.setBenchmarkCategory(null);
                    } else {
                        cc.setBenchmarkCategory(
                            new BenchmarkCategory(id6));
                    }
                    // budgetRelevant must be non-null here; only the exact value "Y" counts as
                    // true.
                    cc.setBudgetRelevant(rs.getString(7).equals("Y"));
                    cc.setExportEdi(rs.getInt(8));
                    cc.setRequisitionNumber(rs.getString(9));
                    cc.setAccountingString(rs.getString(10));
                    cc.setEanNumber(rs.getString(11));
                    
	            }  
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cc;
    }

    @Override
    public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException {
        
    	// A null or empty code returns null without touching the database; an empty code would
    	// otherwise produce an unbound, malformed condition.
    	if(code!=null && code.length()!=0) {	
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// one alternative per prefix of the code, longest first
			StringBuffer condition = new StringBuffer();
			int i=code.length();
			do {
				condition
				.append(" or upper(c.shortcountcode) = ?");
			} while(--i>0);
			String sqlStatement = new StringBuilder(
					"SELECT c.client_id, c.clientnumber, c.name, c.flag_id, cr.laundryservicesparticipant")
                    .append("\n, DR.DEPARTMENTROOM_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION ")
                    .append("\t,NVL (DR.SORTORDER, DR.ROOMNUMBER ) ,c.shortcountcode ")
                    .append("FROM client c, clientresident cr ,")
                    .append("DEPARTMENT DEP, DEPARTMENTROOM DR ")
                    .append("WHERE c.client_id = cr.client_id ")
                    .append("and c.customer_id = ? ")
                    .append("and c.dateactive <= ? ")
                    .append("and c.dateinactive > ? ")
                    .append("and (upper(c.shortcountcode) = ? ")
                    .append(condition.toString()).append(")") 
                    .append("\n")
                    .append("      AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID ")
                    .append("      AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID ")
                    .append("ORDER BY length(c.shortcountcode) desc")
                    .toString();

            int index = 1;
            
            try {
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(index++, customerID);
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                stmt.setString(index++, code.toUpperCase());
                // Binds every prefix of the code, longest first: for "ABC" this binds "ABC", "AB",
                // "A" after the full code already bound at position 4. Placeholder order is
                // customer, date, date, full code, then these prefixes.
                for (int len = code.length(); len > 0; len--) {
                    stmt.setString(index++, code.substring(0, len).toUpperCase());
                }
                rs = stmt.executeQuery();
                
                DTOSelectClient client = null;
                if (rs.next()) {
                	index = 1;
                    client = new DTOSelectClient(); 
                    client.setID(rs.getLong(index++));
                    client.setClientNumber(rs.getLong(index++));
                    client.setClientName(rs.getString(index++));
                    Flag flag= new Flag(rs.getLong(index++));
                    if (!rs.wasNull()){
                    	genericLoadInfo(flag);
                    	client.setFlag(flag);  
                    }
                    client.setClientResidentServicesParticipant("Y".equalsIgnoreCase(rs.getString(index++)));
                    // Reads the department room id only to test it for null; when it is null the
                    // next three columns are skipped by advancing index so shortcountcode is still
                    // read from column 10.
                    rs.getLong(index++);
                    if (!rs.wasNull()) {
	                    client.setDepartmentNo(rs.getLong(index++));
	                    client.setDepartmentDescription(rs.getString(index++));
	                    client.setRoomNo(rs.getString(index++));
                    } else {
                    	index++; // departmentNo
                        index++; // dep. desc
                        index++; // room no
                    }
                    client.setShortCountCode(rs.getString(index++));
                }
                // The first statement is closed here because stmt and rs are reused for the sort
                // location lookup; the finally block then closes the second pair.
                DbUtils.close(rs, stmt);
                // No active resident matched the code or any of its prefixes, so no sort location
                // is looked up.
                if (client == null) {
                	return null;
                }
                stmt = con.prepareStatement("select lssl.rowcode, lssl.positioncode " +
                        "from ltxsortsessionlocation lssl, ltxsortsessionloccontents lsslc " +
                        "where lssl.ltxsortsessionlocation_id = lsslc.ltxsortsessionlocation_id " +
                        "and lsslc.client_id = ? " +
                        "order by lssl.rowcode, lssl.positioncode asc");
                stmt.setLong(1, client.getID());
                rs = stmt.executeQuery();
                // Only the first location in rowcode, positioncode order is kept when a client
                // occupies several.
                if (rs.next()) {
                	client.setRowCode(rs.getString(1));
                	client.setPositionCode(rs.getString(2));
                }
                return client;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            } finally {
                DbUtils.close(rs, stmt);
            }
    	}    	
        return null;
    }    
}
