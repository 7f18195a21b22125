/*
 * Persists CityCounty records as children of a state and keeps each record's tax rates in step
 * with it. Insert, update and delete SQL go to the PDPOChild parent, and the parent ID passed to
 * create and store becomes STATES_ID. After each create or store, the object's full tax-rate list
 * is written with genericStoreAll. Reads by ID or by criteria load the tax rates again with
 * genericLoadAll, unless the caller sets the doNotLoadRelatedTaxRateInfo flag.
 * getDBColumnByProperty turns criteria property names into column names.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.CityCountyTaxRate;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TurnoverGroup;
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


public final class PDCityCounty extends PDPOChild<CityCounty> implements IPDCityCounty {
    
    public PDCityCounty() {
        // Insert takes eight placeholders with the ID first. Update takes seven SET values
        // followed by the ID as the eighth, which is the order store binds.
        super	("insert into CITYCOUNTY"+
			" (citycounty_id, taxauthoritycode, name, type, states_id, turnovergroup_id, "+
                 "systemuser_id \t, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?)",
                "update CITYCOUNTY set taxauthoritycode = ?, name = ?, type = ?, "
                +"states_id = ?,  turnovergroup_id = ?, systemuser_id = ?, timestamp = ?  where citycounty_id = ?",
                "delete from CITYCOUNTY where citycounty_id = ?");
        // Column order matches the positions read in load: ID, code, name, type, state, turnover
        // group, user, timestamp.
        LOAD = "select citycounty_id, taxauthoritycode, name, type, states_id, turnovergroup_id, "+
		"systemuser_id \t, timestamp from CITYCOUNTY where citycounty_id = ? ";

    }

    /**
     * Runs after the row insert, so the tax rates are saved under the ID that create has just
     * assigned.
     */
    @Override
    protected void actionsAfterCreate(CityCounty po) throws ServerArchipelException {
        CityCounty citycounty = po;
	genericStoreAll(citycounty.getID(), citycounty.getAllTaxRates());
    }
    @Override
    protected void actionsAfterStore(CityCounty po) throws ServerArchipelException {
        // An update rewrites the full tax-rate list in the same way as a create.
        actionsAfterCreate(po);
    }    

    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        // Always returns null; listing by parent goes through loadAllCities or loadAllCounties.
        return null;
    }
    @Override
    public ArrayList loadAllCities(long parentID) throws ServerArchipelException {
        // Filters on STATES_ID = parentID and TYPE = 1; loadAllCounties differs only in using TYPE
        // = 2.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("states", 1, Long.valueOf(parentID), 9);
        sc.addCondition("type", 1, Integer.valueOf(1), 9);
        return getCollection(sc);
    }
    @Override
    public ArrayList loadAllCounties(long parentID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("states", 1, Long.valueOf(parentID), 9);
        sc.addCondition("type", 1, Integer.valueOf(2), 9);
        return getCollection(sc);
    }
    
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
	final Connection con = Transaction.getConnection() ;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;

	try {
                boolean loadRelatedTaxRateInfo = true;
                if (sc != null) {
                    // The flag is a pseudo-condition. Only a Boolean TRUE value skips the tax-rate
                    // load, and the condition is removed before getSQLWhere, so it never reaches
                    // the SQL.
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadRelatedTaxRateInfo");
                    if ((co != null) && (co.value instanceof Boolean) && ((Boolean)co.value == true)) 
                        loadRelatedTaxRateInfo = false; 
                    sc.removeCondition(co);
                }
                
                // The left outer join keeps rows with no turnover group. The description
                // sub-select, fixed to the session's current language, becomes column 9.
                String sqlStatement = new StringBuilder("SELECT CC.CITYCOUNTY_ID, CC.TAXAUTHORITYCODE, ") 
                                                .append("       CC.NAME, ")
                                                .append("CC.TYPE, CC.STATES_ID, CC.TURNOVERGROUP_ID, CC.SYSTEMUSER_ID, CC.TIMESTAMP ")
						.append(" , ")
						.append(getCFsDescriptionSubSelect("TG.TURNOVERGROUP_ID", "TURNOVERGROUP", String.valueOf(getSession().getCurrentLanguage().getID())))
						.append(" FROM CITYCOUNTY CC ")
						.append("      left outer join TURNOVERGROUP TG ")
						.append("on CC.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID ").toString();
		final String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null) {
			// Unlike the cash-application query, this select has no "0=0" guard, so the filter is
			// joined with WHERE.
			sqlStatement = sqlStatement.concat(new StringBuilder(" WHERE ").append(sqlWhere).toString());	
		}
		stmt= con.prepareStatement(sqlStatement);		
		
		//заносим в запрос параметры
		if (sqlWhere != null) {
			doBindVariables(stmt, sc);
		}
		rs = stmt.executeQuery();
		// The fetch size only sets the initial list capacity; 0 is allowed.
		al = new ArrayList(rs.getFetchSize());
		while(rs.next()){//делаем цикл по строкам полученным в ResultSet из таблицы базы данных

                        long id = rs.getLong(1);
                        CityCounty citycounty = new CityCounty(id);

                        citycounty.setTaxAuthorityCode(rs.getString(2));
			citycounty.setName(rs.getString(3));
                        citycounty.setType(rs.getInt(4));

                        // wasNull is checked because getLong returns 0 for SQL NULL; a null state
                        // or turnover group is kept as null rather than an object with ID 0.
                        long statesID = rs.getLong(5);
                        if (rs.wasNull())  
                            citycounty.setStates(null);
                        else
                            citycounty.setStates(new States(statesID));
                    
                        long turnoverGroupID = rs.getLong(6);
                        if (rs.wasNull()) {
                             citycounty.setTurnoverGroup(null);
                        } else {
                            citycounty.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
                            
                            // The turnover group gets a single description in the current
                            // language, taken from column 9; the 'U' flag is passed through as is.
                            ArrayList allDescriptions = new ArrayList();
                            allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(9)));
                            citycounty.getTurnoverGroup().setAllDescriptions(allDescriptions);
                        }
                    
                        citycounty.setSystemUserID(rs.getLong(7));
                        citycounty.setTimestamp(rs.getTimestamp(8));
                    
                        // Runs one extra load per row, so large result sets cost one tax-rate
                        // query per record unless the flag is set.
                        if (loadRelatedTaxRateInfo) {
                            final ArrayList<CityCountyTaxRate> rates = genericLoadAll(citycounty.getID(), 
                                                                                        CityCountyTaxRate.class);
                            citycounty.setAllTaxRates(rates);
                        }
			
			//добавление объекта в коллекцию
			al.add(citycounty);
		}
		//загрузить по необходимости данные по связанным объектам - НЕ ДОЛЖЕН ЗАГРУЖАТЬСЯ!
		
	} catch (Exception e){
		// On failure al may still be null, and that value is returned if the handler does not
		// throw.
		ExceptionHandlerServer.handle(e);
	} finally {
		DbUtils.close(rs, stmt);
	}
	return al;
    }
    
    @Override
    public void load(CityCounty po) throws ServerArchipelException  {
	Connection conn = null;
	PreparedStatement stmt = null;
	long sysUserID = 0;
	ResultSet rs = null;
	try {
		// Unlike getCollection, this single-row read has no turnover-group description and always
		// loads the tax rates.
		conn = Transaction.getConnection();
		stmt = conn.prepareStatement(LOAD);
		CityCounty citycounty = po;
		stmt.setLong(1, citycounty.getID());
		rs = stmt.executeQuery();
		// A missing ID raises NO_DATA_FOUND, which the catch below passes to the exception
		// handler.
		if (rs.next() == false) 
                    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

                citycounty.setTaxAuthorityCode(rs.getString(2));
                citycounty.setName(rs.getString(3));
                citycounty.setType(rs.getInt(4));

                
                long statesID = rs.getLong(5);
                if (rs.wasNull()) 
                    citycounty.setStates(null);
                else
                    citycounty.setStates(new States(statesID));
                    
                long turnoverGroupID = rs.getLong(6);
                if (rs.wasNull()) 
                    citycounty.setTurnoverGroup(null);
                else
                    citycounty.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
                
                citycounty.setSystemUserID(rs.getLong(7));
                citycounty.setTimestamp(rs.getTimestamp(8));

		final ArrayList<CityCountyTaxRate> rates = genericLoadAll(citycounty.getID(), CityCountyTaxRate.class);
		citycounty.setAllTaxRates(rates);
                
	} catch (Exception ex){
		ExceptionHandlerServer.handle(ex);
	}
	finally {
		// Errors while closing go to the same handler, so a close failure is not lost when the
		// load itself succeeded.
		try {
			DbUtils.close(rs, stmt);
		} catch (Exception ex){
		        ExceptionHandlerServer.handle(ex);
		}

	}	
    }
    
    @Override
    public void loadDetails(CityCounty po) throws ServerArchipelException   {
	//нечего добавлять
	CityCounty citycounty = po;
    }
    
    @Override
    public long create(PreparedStatement stmt, long parentID, CityCounty po, long sysUserID) 
                throws SQLException 
    {
        long id = 0;
	//получаем следующий свободный ключ для данной таблицы 
        CityCounty citycounty = po;
        try {
            // The key is reserved before the insert and also written back to the object, so
            // actionsAfterCreate sees it.
            id = getTableNextID(Transaction.getConnection(), "CITYCOUNTY");
        } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        stmt.setLong(1, id);
        po.setID(id);
        stmt.setString(2, citycounty.getTaxAuthorityCode());
        stmt.setString(3, citycounty.getName());
        stmt.setInt(4, citycounty.getType());
        // STATES_ID is bound from parentID, not from the state object's own ID; the object only
        // decides between that value and NULL.
        if (citycounty.getStates() == null) 
            stmt.setNull(5, java.sql.Types.NUMERIC);
        else
            stmt.setLong(5, parentID);
        if (citycounty.getTurnoverGroup() == null) 
            stmt.setNull(6, java.sql.Types.NUMERIC);
        else
            stmt.setLong(6, citycounty.getTurnoverGroup().getID());
        stmt.setLong(7, sysUserID);
        // The row timestamp is always the current server time, not the value held on the object.
        stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
        stmt.execute();

        return id;
    }
    
    @Override
    public void store(PreparedStatement stmt, long parentID, CityCounty po, long sysUserID )  
                throws SQLException {
        final CityCounty citycounty = po;
        int index = 1;
        stmt.setString(index++, citycounty.getTaxAuthorityCode());
        stmt.setString(index++, citycounty.getName());
        stmt.setInt(index++, citycounty.getType());
        
        // Here parentID is bound whether or not the object has a state, unlike create.
        stmt.setLong(index++, parentID);
        if (citycounty.getTurnoverGroup() == null) 
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else
            stmt.setLong(index++, citycounty.getTurnoverGroup().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        stmt.setLong(index++, po.getID());

        //если не изменена ни одна строка - записи в БД нет
        int rows = stmt.executeUpdate();
        // Zero updated rows means no record has this ID; this is reported as NO_DATA_FOUND.
        if (rows == 0) 
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    
    @Override
    public String getDBColumnByProperty(String property)  {
        // Only type, states and name can be used in criteria; any other property name throws
        // IllegalArgumentException.
        if (property.equals("type"))
            return "TYPE";
        if (property.equals("states"))
            return "STATES_ID";
        if (property.equals("name"))
            return "NAME";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public long getParentID(PersistentObject po) {
        CityCounty c = (CityCounty)po;
        // The parent is the state referenced by the object; its ID is the value later passed to
        // create and store as parentID.
        return c.getStates().getID();
    }
    @Override
    public String getErrorMessage(PersistentObject po) {
        final CityCounty c = (CityCounty)po;
        // Builds the localized "CityCounty_name_" label, a space and the record's name.
        return new StringBuilder(getResourceBundle().getString("CityCounty_name_"))
                                .append(" ")
                                .append(c.getName())
                                .toString();
    }

}
