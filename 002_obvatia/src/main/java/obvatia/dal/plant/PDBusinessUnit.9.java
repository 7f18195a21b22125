package obvatia.dal.plant;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.bl.plant.Division;
import obvatia.bl.product.Color;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit{	 	
	
	/**
	 * The three placeholders are bound in column order: business unit, deliveries per week,
	 * minimum nominal.
	 */
	private static final String INSERT_SCRUTINYMINNOMINAL   = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) " +
													          "values (" + getParams(3) + ") ";
	
	@Override
	public BusinessUnit loadMinimalInfoWithDescription(long bu_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		BusinessUnit bu = null;
		try {			
			String sqlStatement = " select bu.division_id, bu.code, bu.description from businessunit bu where bu.businessunit_id = ? ";
		    stmt = con.prepareStatement(sqlStatement); 
		    stmt.setLong(1, bu_ID);
		    rs = stmt.executeQuery();
		    if (rs.next()) {
		    	bu = new BusinessUnit(bu_ID);
		    	bu.setDivision(new Division(rs.getLong(1)));
		    	bu.setCode(rs.getString(2));
		    	bu.setDescription(rs.getString(3));
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null is returned when no business unit has this ID.
		return bu;    
	}
	
	@Override
	public BusinessUnit loadOnlyCode(Connection con, BusinessUnit bu) throws ServerArchipelException {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		try {			
			String sqlStatement = "SELECT bu.code FROM businessunit bu WHERE bu.businessunit_id = ?";
		    stmt = con.prepareStatement(sqlStatement); 
		    stmt.setLong(1, bu.getID());
		    rs = stmt.executeQuery();
		    if (rs.next()) {
		    	bu.setCode(rs.getString(1));
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The same instance is returned; its code is left unchanged when no row is found.
		return bu;    
	}
	
	@Override
	public long getCountryIDFromBU(long bu_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		BusinessUnit bu = null;
		try {			
			String sqlStatement = "SELECT p.country_id FROM businessunit bu, plant p WHERE bu.plant_id = p.plant_id and bu.businessunit_id = ?";
		    stmt = con.prepareStatement(sqlStatement); 
		    stmt.setLong(1, bu_ID);
		    rs = stmt.executeQuery();
		    if (rs.next()) {		    	
		    	return rs.getLong(1);
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// -1 is returned when the business unit or its plant has no row, and also after a handled
		// error if the handler returns.
		return -1;    
	}
    
    @Override
    public ArrayList getAllAvailableBusinessUnitsForColor(Connection conn, long colorID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try{			
			String sqlStatement = "select bupc.color_id,\n" +
							   "       bupc.businessunit_id,\n" +
							   "       bupc.systemuser_id,\n" +
							   "       bupc.timestamp,\n" +
							   "       bu.code,\n" +
							   "       bu.description\n" +
							   "  from BUSINESSUNITSPERCOLOR bupc, BUSINESSUNIT bu\n" +
							   " where bupc.businessunit_id = bu.businessunit_id\n" +
			                   " and bupc.color_id = ?";
			stmt = conn.prepareStatement(sqlStatement);      
			stmt.setLong(1, colorID);
			rs = stmt.executeQuery();
			// The fetch size only sizes the list initially and does not limit how many rows are
			// read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				BusinessUnitsPerColor businessUnitPerColor = new BusinessUnitsPerColor();
				businessUnitPerColor.setColor(new Color(rs.getLong(1)));
				businessUnitPerColor.setID(rs.getLong(2));
				businessUnitPerColor.setSystemUserID(rs.getLong(3));
				businessUnitPerColor.setTimestamp(rs.getTimestamp(4));
				businessUnitPerColor.setCode(rs.getString(5));
				businessUnitPerColor.setDescription(rs.getString(6));
				al.add(businessUnitPerColor);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The list is still null if an error occurs before it is created and the handler returns.
		return al;				
    }
    
    @Override
    public ArrayList getAllScrutinyMinNominal(long BUID) throws ServerArchipelException {
    	Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try{			
			String sqlStatement = "SELECT SCM.DELIVERIESPERWEEK, SCM.MINIMUMNOMINAL " +
							   "FROM SCRUTINYMINNOMINAL SCM " +
							   "WHERE SCM.BUSINESSUNIT_ID = ? ";
							  			                   
			stmt = conn.prepareStatement(sqlStatement);      
			stmt.setLong(1, BUID);
			rs = stmt.executeQuery();
			// The caller's BU ID is copied into each entry, since the query does not select it.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				ScrutinyMinNominal scm = new ScrutinyMinNominal();
				scm.setBUID(BUID);
				scm.setDelPerWeek(rs.getInt(1));
				scm.setMinNominal(rs.getInt(2));
				al.add(scm);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;						
    }
    
	/**
	 * Any failure while checking the module is treated as the module being absent.
	 */
	private boolean hasSCRUTINY() {
		boolean hasSCRUTINY = false;
		try {
			hasSCRUTINY = AppServer.getInstance().hasModule("SCRUTINY");
		} catch (Exception ex) {
			hasSCRUTINY = false;
		}
		return hasSCRUTINY;
	}
	
    private void createScrutinyNominalBU(PersistentObject po, boolean insert) throws ServerArchipelException {          
    	BusinessUnit bu = (BusinessUnit) po;                        
        // A null or empty scrutiny list writes nothing.
        if (bu.getBusinessUnitScrutiny() != null && bu.getBusinessUnitScrutiny().size() > 0) {
            Iterator it = bu.getBusinessUnitScrutiny().iterator();
            ScrutinyMinNominal scm;
            while (it.hasNext()) {
            	scm = (ScrutinyMinNominal)it.next();
            	// Only on insert is each row stamped with the owning business unit's ID; on update
            	// the row keeps the BU ID it already carries, which forms part of the update key.
            	if (insert) {
            		scm.setBUID(bu.getID());
            	}
            	insertORUpdateScrutinyNominalBU(scm,insert);
            }
        }
    }
    
    private void insertORUpdateScrutinyNominalBU(PersistentObject po, boolean insert) throws ServerArchipelException {                     	
        ScrutinyMinNominal scm = (ScrutinyMinNominal)po;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
        	conn = Transaction.getConnection();      	
            // The two statements order their columns differently. Insert takes BU, deliveries per
            // week and minimum nominal, while update sets the minimum nominal first and uses BU
            // and deliveries per week as the key, so the bind sequence below depends on the mode.
            stmt = conn.prepareStatement((insert) ? INSERT_SCRUTINYMINNOMINAL :
            	"update SCRUTINYMINNOMINAL set MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ");
            // The shared index lets the minimum nominal land at position 3 on insert and position
            // 1 on update.
            int index = 1;                        
            if (insert) {
                stmt.setLong(index++, scm.getBUID());
                stmt.setInt(index++, scm.getDelPerWeek());
            }          
            
            stmt.setInt(index++, scm.getMinNominal());
            if (!insert) {
            	stmt.setLong(index++, scm.getBUID());
            	stmt.setLong(index++, scm.getDelPerWeek());
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);            
        }
    }
    
    @Override
    public boolean checkBUForUserGroup(long processBU,long internalBU) throws ServerArchipelException {
    	PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		try {	
			long sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
	    	String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION " +
	    						  "from BUSINESSUNIT B," +
	    						  "BUSINESSUNITSPERUSERGROUP BB," +
	    						  "SYSTEMUSER S " +
	    						  " where S.SYSTEMUSER_ID = ? " +
	    						  " and S.USERGROUP_ID = BB.USERGROUP_ID " + 
	    						  " and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
					
	    	
	    	// The IN clause is added when either ID is positive, and both placeholders are then
	    	// always bound, so a zero or negative ID is still sent and simply matches no business
	    	// unit; when both are non-positive the check only asks whether the user's group has
	    	// any business unit at all.
	    	if(processBU > 0 || internalBU > 0){
	    		sqlStatement += " AND B.BUSINESSUNIT_ID IN ( ?, ? ) ";	
	    	}	   	    			
	    					
	    	sqlStatement +=	"order by B.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sysUserID);
			// This condition must stay identical to the one that appended the IN clause, or the
			// placeholder count and the bound values fall out of step.
			if(processBU > 0 || internalBU > 0){
				stmt.setLong(2, processBU);
				stmt.setLong(3, internalBU);
			}
			rs = stmt.executeQuery();
			// Only existence matters: the loop stops at the first row, so one matching business
			// unit is enough to return true.
			while (rs.next()) {				
				ret = true;
				break;								
			}
		} catch (Exception e) {
			// The session user's name is attached to the error report.
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				if (rs != null) {
					rs.close(); 	
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}					
		}	    	
		
		return ret;
    }   
    
    @Override
    public boolean updateSFTPPasswordWithOldPassword(long businessUnitID, String oldPassword) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update businessunit \n" +
								  "   set sftppassword = ? " + 
								  " where businessunit_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			// The value is encrypted before it is stored, so the column never receives the plain
			// text passed in.
			stmt.setString(1, ABSCripto.encryptPassword(oldPassword));						
			stmt.setLong(2, businessUnitID);							
			stmt.executeUpdate();			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any failure during the update is reported and turned into false; true means the
			// update ran without error, even if no row matched the ID.
			return false;	
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;	
    }
    
    @Override
    public ArrayList getBUsFromCustomerActivities(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();

		try{
			Connection con = Transaction.getConnection();
				
			// DISTINCT collapses repeated activities that share a processing business unit into
			// one entry per unit.
			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu\n" + 
								  " where ca.processbusinessunit_id = bu.businessunit_id\n" + 
								  "   and ca.customer_id = ?";
					  			 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
					
				for (rs = stmt.executeQuery(); rs.next(); ) {
					BusinessUnit bu = new BusinessUnit();
					
					bu.setID(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
				    				  	 
				    dataArray.add(bu);
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		// The list is created up front, so it is empty rather than null when nothing matches or an
		// error is handled.
		return dataArray;
    }
    
    @Override
    public ArrayList getBUsForResidentialRent(long customerID, long productID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();

		try{
			Connection con = Transaction.getConnection();
				
			// The subquery is compared with "=", so the product must resolve to at most one
			// activity; no product row yields an empty result.
			String sqlStatement = "select distinct ca.processbusinessunit_id, \n" +
			                      "       bu.code,\n" + 
							      "       bu.description\n" +
							      "  from customeractivities ca, \n" + 
							      "       businessunit bu\n" + 
							      " where ca.processbusinessunit_id = bu.businessunit_id\n" + 
							      "   and ca.customer_id = ?\n" +
							      "   and ca.activity_id = (select pg.activity_id\n" + 
							      "                           from productgroup pg, product pro\n" + 
							      "                          where pg.productgroup_id = pro.productgroup_id\n" + 
							      "                            and pro.product_id = ?)\n";
					  			 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
					
				for (rs = stmt.executeQuery(); rs.next(); ) {
					BusinessUnit bu = new BusinessUnit();
					
					bu.setID(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
				    				  	 
				    dataArray.add(bu);
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
    }

    @Override
    public boolean isBusinessUnitForCustomer(long bu_ID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		BusinessUnit bu = null;
		try {			
			// Because of the join, a customer matches through its default business unit only when
			// it has at least one customer activity row.
			String sqlStatement = "SELECT 1 " + 
			                      "  FROM CUSTOMER C, CUSTOMERACTIVITIES CA " + 
			                      " WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID " + 
			                      "   AND C.CUSTOMER_ID = ? " + 
			                      "   AND (C.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, bu_ID);
			stmt.setLong(3, bu_ID);
			stmt.setLong(4, bu_ID);
		    rs = stmt.executeQuery();
		    if (rs.next()) {		    	
		    	return true;
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Errors are reported and then read as "not related", the same result as no matching
			// row.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;    
	}
    
    @Override
    public ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		// The current BU is read before the try block, so a failure getting the session or BU is
		// not routed through the handler here.
		long currentBUID = getSession().getCurrentBusinessUnit().getID();

		try{
			Connection con = Transaction.getConnection();
				
			// Without the optional clauses this returns every processing BU in the customer's
			// activities. The internal BU filter is applied only for a positive ID, and the
			// current BU restriction is applied only when requested and the internal BU differs
			// from it.
			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu " + 
								  " where ca.processbusinessunit_id = bu.businessunit_id " + 
								  "   and ca.customer_id = ? " + 
								        (internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "") +
								        (checkDefaultBU && internalBUID != currentBUID ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");               
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the same order the optional clauses were appended: customer,
			// then the internal BU if positive, then the current BU three times. For example,
			// internalBUID 0 with the extra check gives indexes 1 to 4.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (internalBUID > 0) { 
				stmt.setLong(idx++, internalBUID);
			}
			// This must repeat the condition used to build the SQL exactly, since the three
			// current-BU placeholders exist only when it holds.
			if (checkDefaultBU && internalBUID != currentBUID) {
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}
			
			for (rs = stmt.executeQuery(); rs.next(); ) {
				BusinessUnit bu = new BusinessUnit();
					
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
					    				  	 
				dataArray.add(bu);
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
    }
    
    @Override
    public ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		
		try{
			Connection con = Transaction.getConnection();

			// This mirrors the processing-BU lookup with the roles swapped. The internal BU is
			// listed, and a positive processing BU filters it.
			String sqlStatement = "select distinct ca.internalprocessingbu_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu " + 
								  " where ca.internalprocessingbu_id = bu.businessunit_id " + 
								  "   and ca.customer_id = ? " +
   								        (processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "") +
								        (checkDefaultBU && processingBUID != currentBUID ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");               
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (processingBUID > 0) { 
				stmt.setLong(idx++, processingBUID);
			}
			// Same binding order as the SQL: customer, the processing BU if positive, then the
			// current BU for the three OR'd columns.
			if (checkDefaultBU && processingBUID != currentBUID) {
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}
				
			for (rs = stmt.executeQuery(); rs.next(); ) {
				BusinessUnit bu = new BusinessUnit();
					
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
					    				  	 
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
    }
}
