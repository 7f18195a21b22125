package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SettingGroup;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * System Setting PersistenceDelegate - PDSystemSetting
 */
@Repository
public class PDSystemSetting extends PersistenceDelegate<SystemSetting> implements IPDSystemSetting {
    
    /**
     * Rows are identified by name plus plant_id. Only LOAD and STORE are defined, so this delegate
     * can read and update existing settings but cannot add or remove them.
     */
    public PDSystemSetting() {
        // The keys are: plant_id AND name. There is no sequence-generated PK and no DELETE.
        LOAD    = "select name, plant_id, groupname, value, typeofvalue, factorydefault \t, defaultallowed, usedasdefault, minvalue, maxvalue, allowedchars, description \t, systemuser_id, timestamp" +
        		" from SYSTEMSETTING where name = ? and plant_id = ? ";
        STORE   = "update SYSTEMSETTING" +
        		" set value = ?, usedasdefault = ?, systemuser_id = ?, timestamp = ? " +
        		"  where name = ? and plant_id = ? ";
    }

	/**
	 * Writes only value, usedasdefault, user and timestamp. Bind order must match STORE: the four
	 * SET values first, then name and plant_id for the WHERE clause.
	 */
	@Override
	public void store(PreparedStatement stmt, SystemSetting obj, long sysUserID) throws Exception {
        SystemSetting ss = obj;
		stmt.setString(1, ss.getValue());
		// The column holds 'Y' or 'N', not a boolean, and loadInfo reads it back the same way.
		stmt.setString(2, (ss.isUseAsDefault() ? "Y" : "N"));
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setString(5, ss.getName());
		stmt.setLong(6, ss.getPlant().getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row means the setting does not exist for this plant. It is
		// reported as NO_DATA_FOUND because STORE never inserts a missing row.
		if (rows == 0)  {
		    throw new java.sql.SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
	
	/**
	 * The key is name plus plant_id, so there is no generated id to return. The -1 only marks that
	 * nothing was created.
	 */
	@Override
	@Deprecated
	public long create(PreparedStatement stmt, SystemSetting obj, long sysUserID)
			throws Exception {
		return -1;	// No sequence used for the PK
	}
	
	/**
	 * Fills the given object from the row matching its name and plant, which must already be set
	 * on the object.
	 */
	@Override
    public void loadInfo(PreparedStatement stmt, SystemSetting obj) throws Exception {
        
        java.sql.ResultSet rs = null;

        SystemSetting ss = obj;
        
        stmt.setString(1,ss.getName());
        stmt.setLong(2,ss.getPlant().getID());
        
        try {
            rs = stmt.executeQuery();
            if(!rs.next()){
                throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            
            ss.setGroup(new SettingGroup(rs.getString(3)));
            ss.setValue(rs.getString(4));
            // Only the first character of typeofvalue is kept. A null or empty column value throws
            // here.
            ss.setTypeOfValue(rs.getString(5).charAt(0));
            ss.setFactoryDefault(rs.getString(6));
            // Any value other than exactly "Y" reads as false. A null column throws.
            ss.setDefaultAllowed((rs.getString(7).equals("Y")) ? true : false);
            ss.setUseAsDefault((rs.getString(8).equals("Y"))   ? true : false);
            ss.setMinValue(rs.getDouble(9));
            ss.setMaxValue(rs.getDouble(10));
            ss.setAllowedChars(rs.getString(11));
            ss.setDescription(rs.getString(12));
            ss.setSystemUserID(rs.getLong(13));
            ss.setTimestamp(rs.getTimestamp(14));
        }
        finally{
            DbUtils.close(rs);
        }
    }

	/* Loads the active System Settings of the given plant, or of all other plants
	 * if shouldExcludeCurrentPlant is set, optionally filtered by group and name.
	 */
	@Override
	public ArrayList<SystemSetting> getSystemSettingCollection(long plantID, String groupName, String name, boolean shouldExcludeCurrentPlant) throws ServerArchipelException{
	    // Active settings of one plant, or of every other plant when shouldExcludeCurrentPlant is
	    // true. Group and name filters apply only when they are not null.
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<SystemSetting> al = new ArrayList<SystemSetting>();
	    SystemSetting ss = null;

		try {
            Connection con = Transaction.getConnection();
			String q;
            // Only the user profile named ABSADM sees settings in groups marked absaccessonly =
            // 'Y'. Other users get the extra filter below.
            boolean isAbsAdmUser = getSession().getSysUserProfile() != null && getSession().getSysUserProfile().getName() != null && getSession().getSysUserProfile().getName().equals("ABSADM");  
            String sqlAdditional = " and sg.absaccessonly = 'N' ";
            q = "select distinct SS.NAME, SS.PLANT_ID, SS.GROUPNAME, SS.VALUE, SS.TYPEOFVALUE, SS.FACTORYDEFAULT" +
				", SS.DEFAULTALLOWED, SS.USEDASDEFAULT, SS.MINVALUE, SS.MAXVALUE, SS.ALLOWEDCHARS, SS.DESCRIPTION" +
				", SS.SYSTEMUSER_ID, SS.TIMESTAMP, P.CODE, P.NAME " + 
				"  from SYSTEMSETTING SS, SETTINGGROUP SG, PLANT P " +
				" where SS.ACTIVE = 'Y' and P.PLANT_ID = SS.PLANT_ID and SG.GROUPNAME like SS.GROUPNAME " + (isAbsAdmUser ? ("") : sqlAdditional);
            if (shouldExcludeCurrentPlant) {
                q += " and SS.PLANT_ID <> ? ";
            }
            else {
                q += " and SS.PLANT_ID = ? ";
            }
            if (groupName != null) {
                q += " AND SS.GROUPNAME = ? ";                
            }
			if (name != null) {
                q += " AND SS.NAME = ? ";
			}
			// Placeholders are appended in the order plant, group, name, and the binds below
			// follow that same order. A new filter must be bound at the position where it is
			// appended.
			stmt = con.prepareStatement(q);
			int index = 1;
			stmt.setLong(index++, plantID);
			if (groupName != null) 
			    stmt.setString(index++, groupName);
			if (name != null) stmt.setString(index++, name);
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity of the list. Rows are still added one
			// by one.
			al = new ArrayList<SystemSetting>(rs.getFetchSize());
			while (rs.next()) {
				ss = new SystemSetting();
				ss.setName(rs.getString(1));
				ss.setPlant( new Plant(rs.getLong(2)));
				ss.setGroup(new SettingGroup(rs.getString(3)));
				ss.setValue(rs.getString(4));
				ss.setTypeOfValue(rs.getString(5).charAt(0));
				ss.setFactoryDefault(rs.getString(6));
				ss.setDefaultAllowed((rs.getString(7).equals("Y")) ? true : false);
				ss.setUseAsDefault((rs.getString(8).equals("Y")) ? true : false);
				ss.setMinValue(rs.getDouble(9));
				ss.setMaxValue(rs.getDouble(10));
				ss.setAllowedChars(rs.getString(11));
				ss.setDescription(rs.getString(12));
				ss.setSystemUserID(rs.getLong(13));
				ss.setTimestamp(rs.getTimestamp(14));
				// Add Plant Code and Name
				ss.getPlant().setCode(rs.getString(15));
				ss.getPlant().setName(rs.getString(16));
				al.add(ss);
			}
			// Returns an empty list when nothing matches. Returns null only after an SQLException
			// has been passed to the handler.
			return al;
		} catch ( SQLException e ) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
	}
	
	// No dependent collection is returned for SystemSetting
	@Override
    public ArrayList getCollection(SelectionCriteria sc) {
		// No dependent collection exists, so this always returns null.
		return null;
	}

	@Override
	@Deprecated
	public long create(SystemSetting systemSetting) throws ServerArchipelException {
		return -1;		// No sequence used for the PK
	}
	
	
	/*
	 * This method returns a hashtable with all plant-specific System Settings, keyed by plant.
	 * Each plant's settings are held in a hashtable keyed by setting name.
	 * All plants are included, so that the whole list is retrieved with few database round trips.
	 */
	@Override
	public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingList() throws ServerArchipelException {
    	// Builds plant -> (setting name -> SystemSettingMin) for every plant in one ordered pass.
    	// Two count queries are run first to size the tables.
    	PreparedStatement stmt = null, stmt1 = null;
    	ResultSet rs = null;
    	SystemSettingMin ssMin;
    	Plant previousPlant = null;
    	String sqlStatementLOAD_ALL;
    	int noOfDifferentSettings = 0;
    	int noOfDifferentPlants = 0;
    	
    	// The Hashtable to be returned, keyed by plant.
    	Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHTGeneral = null;
    
    	try {
    		Connection con = Transaction.getConnection();
    		
	   		// Get the number of different Setting names to size the per-plant Hashtables.
    		stmt1 = con.prepareStatement("select count(distinct name) from systemsetting" );
            rs = stmt1.executeQuery();
        	
        	if (rs.next()) {
       			noOfDifferentSettings = rs.getInt(1);
        	}
        	stmt1.close();
        	rs.close();
    				
        	stmt1 = con.prepareStatement("select count(distinct plant_id) from systemsetting" );
            rs = stmt1.executeQuery();
        	
        	if (rs.next()) {
       			noOfDifferentPlants = rs.getInt(1);
        	}
        	// An empty table, or a table with no named settings, is reported as an error instead
        	// of returning an empty map.
        	if (noOfDifferentPlants == 0 || noOfDifferentSettings == 0) {
        		throw new ServerArchipelException(getResourceBundle().getString("msgPDSystemSetting1"));
        	}
        	// Create the Hashtable for all System Setting items to be returned to the caller.  
        	rs.close();
 
    		// The per-plant tables get capacity for every distinct name. A plant never holds more
    		// names than exist in the table, because the key is name plus plant.
    		systemSettingsHTGeneral = new Hashtable<Plant, Hashtable<String, SystemSettingMin>>(noOfDifferentPlants);
    	
        	/* Create the hashtable for the first Plant's System Settings.
    		 * It is sized so that it is not expected to rehash. */
    		Hashtable<String, SystemSettingMin> systemSettingsHTPerPlant = new Hashtable<String, SystemSettingMin>(noOfDifferentSettings);

    		sqlStatementLOAD_ALL = "select name, plant_id, value, typeofvalue, usedasdefault, groupname" + 
    			" from systemsetting order by plant_id, name"; // Order by is important!  
    		stmt = con.prepareStatement(sqlStatementLOAD_ALL);
            rs = stmt.executeQuery();
        	
    		// Execution and retrieval of information.
    		// Distinguishing the different Plant in the resultset and creation of the Hashtables is done here.
	    	Map<Long, Plant> plants = new HashMap<Long, Plant>();
	    	Map<String, SettingGroup> groups = new HashMap<String, SettingGroup>();
        	while (rs.next()) {
		    	int index;
		    	SystemSetting ss = new SystemSetting(); 
		    	index = 1;  // Initialisation 
		    	ss.setName(rs.getString(index++));
		    	Long plantId = rs.getLong(index++);
		    	// The same Plant instance is reused for every row of a plant id. The change check
		    	// below therefore compares the same object while a plant's rows continue.
		    	Plant p = plants.get(plantId);
		    	if (p == null) {
		    		p = new Plant(plantId);
		    		plants.put(plantId, p);
		    	}
		    	ss.setPlant(p);  
		    	ss.setValue(rs.getString(index++));
		    	ss.setTypeOfValue(rs.getString(index++).charAt(0));
		    	ss.setUseAsDefault( (rs.getString(index++).equals("Y")) ? true:false); 
		    	String groupName = rs.getString(index++);
		    	// One SettingGroup instance is shared by all settings with the same group name,
		    	// instead of one per row.
		    	SettingGroup sg = groups.get(groupName);
		    	if (sg == null) {
		    		sg = new SettingGroup(groupName);
		    		groups.put(groupName, sg);
		    	}
		    	ss.setGroup(sg);

        		// When plant_id changes, the finished table is stored under the previous plant and
        		// a new one is started. For example, rows (1,A) (1,B) (2,A) store {A,B} under
        		// plant 1 when the row for plant 2 arrives.
        		if ((previousPlant != null) && (!(previousPlant.equals(ss.getPlant()) )) ){
        			// Put the hashtable of the old Plant into the general Hashtable and get the next Plant. 
        			systemSettingsHTGeneral.put(previousPlant, systemSettingsHTPerPlant);

	        		// Create the Hashtable for this new Plant's records.
        			systemSettingsHTPerPlant = new Hashtable<String, SystemSettingMin>(noOfDifferentSettings);
        		}
        		
        		/* Main method statement. Create the new SystemSettingMin and put it into the proper Hashtable. */ 
        		ssMin = new SystemSettingMin(ExceptionHandlerServer.getErrorLog(), ss);
        		// Names are unique within a plant because of the key, so put never replaces an
        		// entry here.
        		systemSettingsHTPerPlant.put(ss.getName(), ssMin);  

        		previousPlant = ss.getPlant();
        	}
    		SystemSetting ss = null;
            /* Place the last hashtable with the last Plant into the general Hashtable */
    		if (previousPlant != null) {
        		systemSettingsHTGeneral.put(previousPlant, systemSettingsHTPerPlant);
    		}
        	return systemSettingsHTGeneral;
		} catch ( SQLException e ) {
            ExceptionHandlerServer.handle(e);
            systemSettingsHTGeneral = null;
            return systemSettingsHTGeneral;
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmt1);
        }
	}
	
	// This method will overwrite existing System Settings of the destination plant.  
	/** 
	* Checks are performed for pairs of SystemSetting(Source, Destination) that should have the same:
	* Name, typeOfValue, MinValue, MaxValue and AllowedChars. If they do not match, they are not copied.
	* Only active settings are copied.
	* @param sourcePlantID, the source PlantID
	* @param destinationPlantID, the destination PlantID
	*/
	@Override
	public void copySystemSettings(long sourcePlantID, long destinationPlantID, boolean excludePathSettings) throws ServerArchipelException  {
		// The quotes are part of the value because it is spliced directly into the SQL text.
		String groupNameFileLocations = "'File Locations'";
		long sysUserID = getSysUserID();
		PreparedStatement stmt2 = null;
	    PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			
			// Prepared once and reused for every matching row. The bind order is the four SET
			// values, then name and plant.
			stmt2 = con.prepareStatement("UPDATE SYSTEMSETTING" +
					" set VALUE = ?, USEDASDEFAULT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
					" where NAME = ? and PLANT_ID = ? ");	// ACTIVE flag is not checked here; the select below only returns active settings.
			
			String sqlStatement = 
				"SELECT DESTSS.NAME, SOURCESS.VALUE, SOURCESS.USEDASDEFAULT " + 
				"FROM SYSTEMSETTING DESTSS, SYSTEMSETTING SOURCESS " +         
	            " WHERE DESTSS.PLANT_ID = ? AND SOURCESS.PLANT_ID = ? AND SOURCESS.NAME = DESTSS.NAME " +
	            		"AND SOURCESS.ACTIVE = 'Y' AND DESTSS.ACTIVE = 'Y' " +
	            		"AND SOURCESS.TYPEOFVALUE = DESTSS.TYPEOFVALUE " +    

	            		"AND ((nvl(SOURCESS.MINVALUE, 0) = 0 AND nvl(DESTSS.MINVALUE, 0) = 0) OR SOURCESS.MINVALUE = DESTSS.MINVALUE) " +
	            		"AND ((nvl(SOURCESS.MAXVALUE, 0) = 0 AND nvl(DESTSS.MAXVALUE, 0) = 0) OR SOURCESS.MAXVALUE = DESTSS.MAXVALUE) " +

	            		"AND ((nvl(SOURCESS.ALLOWEDCHARS, ' ') = ' ') AND (nvl(DESTSS.ALLOWEDCHARS, ' ') = ' ') " +
	            		"OR SOURCESS.ALLOWEDCHARS = DESTSS.ALLOWEDCHARS) ";
			
            // With excludePathSettings, settings in the 'File Locations' group keep their
            // destination value on both sides.
            if (excludePathSettings) {
            	sqlStatement += " AND SOURCESS.GROUPNAME <> " + groupNameFileLocations + " AND DESTSS.GROUPNAME <> " + groupNameFileLocations;
            }
			
            stmt = con.prepareStatement(sqlStatement);
            // The first placeholder is the destination plant and the second is the source plant,
            // matching their order in the WHERE clause.
            stmt.setLong(1, destinationPlantID);
            stmt.setLong(2, sourcePlantID);
            rs = stmt.executeQuery();

            // For each of the SystemSettings returned, copy the source value and default flag into the destination setting
            while (rs.next()) {
            	String destinationName         = rs.getString(1);
            	Object sourceValue         = rs.getObject(2);
            	String sourceUsedAsDefault = rs.getString(3);
            	
            	// The value is copied as a raw object, so its column type passes through
            	// unchanged.
            	stmt2.setObject(1, sourceValue);
                stmt2.setString(2, sourceUsedAsDefault);
                stmt2.setLong(3, sysUserID);
                stmt2.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt2.setString(5, destinationName);
                stmt2.setLong(6, destinationPlantID);
                
				stmt2.executeUpdate();
            }
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
                DbUtils.close(stmt);
                DbUtils.close(rs);
				if(stmt2!=null)	
					stmt2.close();
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		} 
	}
	
	/**
	 * Returns the number of hours for which graphs shall be displayed. It reads the
	 * SystemSetting item with name = "UHFMONITORGRAPHTIMEWINDOW" of the given plant
	 * 
	 * @param plantID The plant id
	 * @return return the number of hours of history graph to display on screen, or -1 if not found
	 * @throws ServerArchipelException
	 */
	@Override
	public int getNumberOfHoursForGraphDisplay(long plantID) throws ServerArchipelException{
		// Returns the stored value converted to int. Returns -1 when no row exists or when an
		// SQLException has been handled.
		String sql = "SELECT SS.VALUE FROM SYSTEMSETTING SS WHERE SS.NAME = ? " +
				"AND SS.PLANT_ID = ?";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	stmt = con.prepareStatement(sql);
            stmt.setString(1, "UHFMONITORGRAPHTIMEWINDOW");
            stmt.setLong(2, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
	        	return rs.getInt(1);
            }
        } 
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
	}

	/**
	 * Copies (inserts) the system settings of the specified "source" plant into the
	 * "destination" plant. If excludePathSettings = T, then all the "path" system Settings
	 * (SystemSetting.Group = 'File Locations') are inserted with their factory default values instead.
	 */
	@Override
	public void insertSystemSettings(long sourcePlantID, long destinationPlantID, boolean excludePathSettings) throws ServerArchipelException {

		// The quotes are part of the value because it is spliced directly into the SQL text.
		String groupNameFileLocations = "'File Locations'";
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try {
			Connection con = Transaction.getConnection();
			
			// Copies every source row to the destination plant, setting plant, user and timestamp
			// through the first three placeholders. Because the key is name plus plant, the
			// destination must not already have a setting with the same name.
			String sqlStatement = "insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, VALUE, " + 
				"      TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, MINVALUE, MAXVALUE, " + 
				"      ALLOWEDCHARS, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, ACTIVE) " + 
				" select SS.NAME, ?, SS.GROUPNAME, SS.VALUE, SS.TYPEOFVALUE, SS.FACTORYDEFAULT," +
				" SS.DEFAULTALLOWED, SS.USEDASDEFAULT, " +
				" SS.MINVALUE, SS.MAXVALUE, SS.ALLOWEDCHARS, SS.DESCRIPTION, ?, ?, SS.ACTIVE" +
                " from SYSTEMSETTING SS" +
                " where SS.PLANT_ID = ? ";

			// Excluded 'File Locations' rows are inserted separately below, so each name is
			// inserted only once.
			if (excludePathSettings) {
            	sqlStatement += " AND SS.GROUPNAME <> " + groupNameFileLocations;
            }
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, destinationPlantID);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, sourcePlantID);
			stmt.executeUpdate();
			
			// Insert the System Settings of group 'File Locations' with their factory default value.
			if (excludePathSettings) {
				// The first statement is closed before `stmt` is reassigned, so it is not left
				// open.
				DbUtils.close(stmt);					// Close before preparing the next statement.

				// Same columns as the first insert, except that VALUE is taken from
				// FACTORYDEFAULT, so the destination starts with default paths.
				sqlStatement = "insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, VALUE, " + 
					"      TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, MINVALUE, MAXVALUE, " + 
					"      ALLOWEDCHARS, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, ACTIVE) " + 
					" select SS.NAME, ?, SS.GROUPNAME, SS.FACTORYDEFAULT, SS.TYPEOFVALUE, SS.FACTORYDEFAULT," +
					" SS.DEFAULTALLOWED, SS.USEDASDEFAULT, " +
					" SS.MINVALUE, SS.MAXVALUE, SS.ALLOWEDCHARS, SS.DESCRIPTION, ?, ?, SS.ACTIVE" +
	                " from SYSTEMSETTING SS" +
	                " where SS.PLANT_ID = ? AND SS.GROUPNAME = " + groupNameFileLocations;
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, destinationPlantID);
				stmt.setLong(2, sysUserID);
				stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, sourcePlantID);
				stmt.executeUpdate();
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(stmt);
		}
	}


}
