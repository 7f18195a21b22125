/*
 * Reads and writes rows of the SERVICETEAM table, where each team belongs to a plant through
 * PLANT_ID. The constructor hands insert, update and delete SQL to the PDPOChild base. The create
 * and store methods bind values onto a statement passed in, in the placeholder order of those
 * strings. Reads build ServiceTeam objects whose Plant holds only its ID, plus its code in the
 * business-unit query. The reading methods take the connection from Transaction, close their own
 * result set and statement, and pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
public final class PDServiceTeam extends PDPOChild<ServiceTeam>
    implements IPDServiceTeam{
	

     /**
      * Insert takes seven values ending with the timestamp; update takes six SET values followed
      * by the ID, which is the order store and create bind in.
      */
     public PDServiceTeam() {
		super("insert into SERVICETEAM" +
       " (serviceteam_id, code, description, sortaddress, " +
       "plant_id, systemuser_id " +
       "\t, timestamp)" +  
       " values (?, ?, ?, ?, ?, ?, ?)",  
       "update SERVICETEAM set " +
       		"code = ?, description = ?, sortaddress = ?, plant_id = ?, " + 
       		 " \tsystemuser_id = ?, timestamp = ?  " + 
       		 " where serviceteam_id = ?",
        "delete from SERVICETEAM where serviceteam_id = ?");
    }

    public void store(PreparedStatement stmt, ServiceTeam obj, long sysUserID) 
    	throws Exception{
        // The parent ID is the team's plant ID, so getPlant must not return null here.
        store(stmt, obj.getPlant().getID(), obj, sysUserID);
    }

    /**
     * Binds the six SET values in update order, with parentID as plant_id, then the team's ID as
     * parameter 7 for the WHERE clause.
     */
    protected void store(PreparedStatement stmt, long parentID, 
    		ServiceTeam po, long sysUserID) throws SQLException {
    	ServiceTeam st = po;
        int index = 1;
        stmt.setString(index++, st.getCode());
        stmt.setString(index++, st.getDescription());
        stmt.setString(index++, st.getSortAddress());        
        stmt.setLong(index++, parentID);
        stmt.setLong(index++, sysUserID);
        // The timestamp is always the current JVM time rather than the object's value.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, po.getID());
        int rows = stmt.executeUpdate();
        // Zero rows updated means no team has this ID, reported as NO_DATA_FOUND.
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    public ArrayList getCollection(SelectionCriteria sc)  
    	throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement =
            	"SELECT SERVICETEAM_ID, CODE, DESCRIPTION ," +
            	"SORTADDRESS, PLANT_ID, " +
            	"SYSTEMUSER_ID, TIMESTAMP" +
            	" FROM SERVICETEAM ";
            // This select has no where 0=0, so WHERE is added here only when criteria produce a
            // clause.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null){
            	doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // getFetchSize only seeds the capacity; the list grows as needed.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                ServiceTeam st = new ServiceTeam(rs.getLong(1));
                st.setCode(rs.getString(2));
                st.setDescription(rs.getString(3));
                st.setSortAddress(rs.getString(4));
                // The plant is filled with its ID only; no plant columns are read.
                st.setPlant(new Plant(rs.getLong(5)));
                st.setSystemUserID(rs.getLong(6));
                st.setTimestamp(rs.getTimestamp(7));
                al.add(st);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);;
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return al;
    }    
    

    /**
     * Column order matches the indexes 2 to 7 read in load.
     */
    private static final String LOAD =
    	"select serviceteam_id, code, description, sortaddress, plant_id, systemuser_id " +
    	"\t, timestamp" +    	
    	" from SERVICETEAM where serviceteam_id = ? ";
    /**
     * Fills the given team in place from its row; a missing row raises NO_DATA_FOUND, which goes
     * to ExceptionHandlerServer like any other failure.
     */
    public void load(ServiceTeam obj) throws ServerArchipelException {
    	
    	
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long sysUserID = 0;

        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);

            ServiceTeam st = obj;
            stmt.setLong(1, st.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

            // Column 1 is the ID already on the object, so reading starts at column 2.
            st.setCode(rs.getString(2));
            st.setDescription(rs.getString(3));
            st.setSortAddress(rs.getString(4));            
            st.setPlant(new Plant(rs.getLong(5)));
            st.setSystemUserID(rs.getLong(6));
            st.setTimestamp(rs.getTimestamp(7));

        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);          
        }finally{
        	try{
        		DbUtils.close(rs, stmt);
        	}catch (Exception ex) {
            	ExceptionHandlerServer.handle(ex);            
            }
        }
    }
    /**
     * Binds all seven insert values in column order, taking plant_id from the team's plant. Errors
     * from getTableNextID propagate unchanged, and the new ID is returned without being set on
     * obj.
     */
    public long create( PreparedStatement stmt, ServiceTeam obj, long sysUserID)
    		throws Exception{
    	
    	ServiceTeam st = obj;
        long id = 0;
        
            id = getTableNextID(Transaction.getConnection(), "SERVICETEAM");            
            stmt.setLong(1, id);
            stmt.setString(2, st.getCode());
            stmt.setString(3, st.getDescription());
            stmt.setString(4, st.getSortAddress());
            stmt.setLong(5, st.getPlant().getID());
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            stmt.execute(); 
        
      
        return id;
    }
    /**
     * Same insert, but plant_id comes from parentID, and a failed ID fetch becomes an SQLException
     * with a localized message, matching the throws clause.
     */
    public long create( PreparedStatement stmt, long parentID,
    		ServiceTeam obj, long sysUserID) throws SQLException{
    	
    	ServiceTeam st = obj;
        long id = 0;
        
            
            try {
                id = getTableNextID(Transaction.getConnection(), "SERVICETEAM");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            stmt.setLong(1, id);
            stmt.setString(2, st.getCode());
            stmt.setString(3, st.getDescription());
            stmt.setString(4, st.getSortAddress());
            stmt.setLong(5, parentID);
            stmt.setLong(6, sysUserID);
            stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            stmt.execute(); 
       
        return id;
    }

    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // The condition is on property plant, which getDBColumnByProperty maps to PLANT_ID, so the
        // teams of that plant are returned.
        sc.addCondition("plant", 1, Long.valueOf(parentID), 
                9);
        return getCollection(sc);
    }    
  
    /**
     * Only plant and code can be used in criteria; any other property, such as description, throws
     * IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
    	 if (property.equals("plant")) {
             return "PLANT_ID";
         } else if (property.equals("code")) {
             return "code";
         } else {
             throw new IllegalArgumentException("Wrong property : " + property);
         }
    }
    
    protected String getErrorMessage(PersistentObject po){
    	ServiceTeam st = (ServiceTeam) po;
        // Joins the localized team label, the team code and the localized failure text with
        // spaces; for code T1 that gives label, T1, text.
        String errorMessage = getResourceBundle().getString("Serviceteam") +" " +  
				st.getCode() + " " + 
        		getResourceBundle().getString("cannot_be_saved_1");
        return errorMessage;
    }

	@Override
	protected long getParentID(PersistentObject po) {
		ServiceTeam st = (ServiceTeam) po;
        // A team's parent is its plant, the same ID bound as plant_id in store and create.
        return st.getPlant().getID();		
	}

    public PersistentObject getFirstTeamForPlant(long plantId) throws ServerArchipelException {
		Customer customer = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Ordering by code makes the first row the team with the lowest code for that plant;
			// only its ID is returned.
			String sqlStatement =
				"select serviceteam_id from SERVICETEAM where plant_id = ? " +
				"order by code ";
			 stmt = con.prepareStatement(sqlStatement);
			 stmt.setLong(1, plantId);       
			
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A plant without teams yields null.
				return null;
			}
			return new ServiceTeam(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			
			DbUtils.close(rs, stmt);
		}
		return null;
	}

    @SuppressWarnings("unchecked")
	public ArrayList getAllServiceTeamsForCustomersBU(long customerID,
            long defaultBusinessUnitID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList al = null;
		
		try {
			// The IN subquery collects plant IDs: those of the default business unit, plus, when
			// customerID is positive, the plants of the process business units in that customer's
			// activities. Duplicate plant IDs from UNION ALL do not repeat teams, because IN only
			// tests membership.
			String sqlStatement =  
				" select st.serviceteam_id, st.code, st.description, st.sortaddress, st.plant_id, p.code, st.systemuser_id, st.timestamp " +  
				"   from serviceteam st, plant p " +
				" where st.plant_id = p.plant_id " +
				" and st.plant_id in " +
				"       ( " +
				"         select bu.plant_id " +
				"           from businessunit bu " +
				"         where bu.businessunit_id = ? ";
			// A customerID of 0 or less drops the second branch and its placeholder; customerID 42
			// gives two placeholders, customerID 0 only one.
			if (customerID > 0) {
				sqlStatement = sqlStatement +
				"       union all " +
				"         select bu.plant_id " +  
				"           from businessunit bu, customeractivities ca, customer c " +
				"         where bu.businessunit_id = ca.processbusinessunit_id " +
				"           and ca.customer_id = c.customer_id " +
				"           and c.customer_id = ? ";
			}
			// Closes the IN list for both shapes of the query.
			sqlStatement = sqlStatement + " ) ";
			
			 stmt = con.prepareStatement(sqlStatement);
			 stmt.setLong(1, defaultBusinessUnitID);
			 // Parameter 2 is bound only when the customer branch was appended, which keeps the
			 // binds aligned with the placeholders.
			 if (customerID > 0)
			 stmt.setLong(2, customerID);
			
			rs = stmt.executeQuery();
			 al = new ArrayList(rs.getFetchSize());         
			
			
			while (rs.next()) {				
                ServiceTeam st = new ServiceTeam(rs.getLong(1));
                st.setCode(rs.getString(2));
                st.setDescription(rs.getString(3));
                st.setSortAddress(rs.getString(4));
                st.setPlant(new Plant(rs.getLong(5)));
                // Column 6 is the plant code from the join, so these plants carry both ID and
                // code.
                st.getPlant().setCode(rs.getString(6));
                st.setSystemUserID(rs.getLong(7));
                st.setTimestamp(rs.getTimestamp(8));
                al.add(st);
            }
			return al;
		} catch (Exception e) {
			// If handle returns, al is returned as it stands: null before the list was made,
			// otherwise the teams read so far.
			ExceptionHandlerServer.handle(e);
		}finally {
			
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
