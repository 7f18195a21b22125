/*
 * Stores links between ledger accounts and turnover groups, each with a percentage, in
 * LEDGERACCTSPERTURNOVERGROUP, plus links narrowed by country and market segment in
 * SPECIFICLEDGERACCOUNTLINK. The constructor gives the insert, update and delete SQL to the
 * PDPOChild base, and createOrStore and remove bind parameters in the order those strings expect.
 * Every query runs on Transaction.getConnection(), and every failure goes to
 * ExceptionHandlerServer.handle. If that call returns, the method hands back whatever list it had
 * built, which may be partial or null. storeAllSpecific replaces one group of specific links by
 * deleting them and then inserting the new list.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.billing.LedgerAcctsPerTurnovergroup;
import obvatia.bl.billing.SpecificLedgerAccountLink;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.MarketSegment;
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
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLedgerAcctsPerTurnovergroup extends PDPOChild<LedgerAcctsPerTurnovergroup> implements IPDLedgerAcctsPerTurnovergroup {

/**
 * Parameter order is ledger account, market segment, country, turnover group, percentage, user,
 * timestamp, and storeAllSpecific binds in exactly this order.
 */
private static final String CREATE_SPECIFIC =
	"insert into SPECIFICLEDGERACCOUNTLINK(" +
	"LEDGERACCOUNTS_ID, MARKETSEGMENT_ID, COUNTRY_ID, TURNOVERGROUP_ID," +
	" PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP)" +

	"     values (?, ?, ?, ?, ?, ?, ?)";

/**
 * Deletes every specific link for one segment, country and group; the binding order here puts
 * segment before country, unlike the select in loadAllSpecific.
 */
private static final String REMOVE_SPECIFIC =
	"delete from SPECIFICLEDGERACCOUNTLINK" +
	"     where MARKETSEGMENT_ID = ? and COUNTRY_ID = ? and TURNOVERGROUP_ID = ? ";

public PDLedgerAcctsPerTurnovergroup()
{
	super(
			// CREATE
			"insert into LEDGERACCTSPERTURNOVERGROUP (ledgeraccounts_id, turnovergroup_id, percentage, systemuser_id, timestamp) values (?, ?, ?, ?, ?)",
			// STORE
			"update LEDGERACCTSPERTURNOVERGROUP set percentage = ?, systemuser_id = ?, timestamp = ?" +
			"   where ledgeraccounts_id = ? and turnovergroup_id = ? ",
			// REMOVE
			"delete from LEDGERACCTSPERTURNOVERGROUP where ledgeraccounts_id = ? and turnovergroup_id = ?"
	);
	// LOAD filters only on turnover group, so the parentID passed to loadAll is a turnover group
	// ID.
	LOAD = "select ledgeraccounts_id, turnovergroup_id, percentage, systemuser_id, timestamp from ledgeracctsperturnovergroup where turnovergroup_id = ?";
}

/**
 * Binds the object's ID to ledgeraccounts_id and parentID to turnovergroup_id, so a link is
 * identified by its ledger account ID plus the group.
 */
protected void remove(PreparedStatement stmt, long parentID, LedgerAcctsPerTurnovergroup po)
throws SQLException
{

	stmt.setLong(1, po.getID());
	stmt.setLong(2, parentID);
	stmt.execute();

}

public ArrayList loadAll(long parentID) throws ServerArchipelException
{
	PreparedStatement stmtLoadAll = null;
	ResultSet rs = null;
	ArrayList al = null;
	try
	{
		stmtLoadAll = Transaction.getConnection().prepareStatement(LOAD);
		stmtLoadAll.setLong(1, parentID);
		rs = stmtLoadAll.executeQuery();
        al = new ArrayList();
		LedgerAcctsPerTurnovergroup ledgeracctsperturnovergroup;
		while (rs.next())
		{
			long id = rs.getLong(1);
			// The first column is the ledger account ID, and it becomes the link's own ID.
			ledgeracctsperturnovergroup = new LedgerAcctsPerTurnovergroup(id);
			genericLoadInfo(ledgeracctsperturnovergroup, LedgerAccount.class);
			ledgeracctsperturnovergroup.setTurnOverGroup(new TurnoverGroup(rs.getLong( 2))) ;
			ledgeracctsperturnovergroup.setPercentage(rs.getInt( 3)) ;
			ledgeracctsperturnovergroup.setSystemUserID(rs.getLong( 4)) ;
			ledgeracctsperturnovergroup.setTimestamp(rs.getTimestamp( 5)) ;
            al.add(ledgeracctsperturnovergroup);
		}
	}
	catch (Exception e)
	{
		// If the failure comes before the list is created, the method returns null; if it comes
		// mid-loop, it returns the rows read so far.
		ExceptionHandlerServer.handle(e);
	}
	finally
	{
		try
		{
			DbUtils.close(rs);
			if (stmtLoadAll != null)
				stmtLoadAll.close();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
	return al;
}

/**
 * The LATG prefix matches the table alias in getCollection's query; any property other than these
 * two names throws IllegalArgumentException.
 */
public String getDBColumnByProperty(String property)
{
	if( property.equals("turnOverGroup") )
		return "LATG.TURNOVERGROUP_ID";
	else if( property.equals("LEDGERACCOUNTS_ID") )
		return "LATG.LEDGERACCOUNTS_ID";

	throw new IllegalArgumentException("Wrong property : " + property );
}

public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
{
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
    try
    {
    	// Joins to ledger accounts and turnover groups for account number, description and group
    	// code. It adds one description column for the session's current language, and the nine
    	// columns are read below by position.
    	String sqlStatement =
    	"SELECT LATG.LEDGERACCOUNTS_ID, LA.ACCOUNTNUMBER, LA.DESCRIPTION, LATG.TURNOVERGROUP_ID, TG.CODE, "+ getCFsDescriptionSubSelect("LATG.TURNOVERGROUP_ID", "TURNOVERGROUP", String.valueOf(getSession().getCurrentLanguage().getID())) +", "+
		"LATG.PERCENTAGE, LATG.SYSTEMUSER_ID, LATG.TIMESTAMP "+
		"FROM LEDGERACCTSPERTURNOVERGROUP LATG, "+
		"LEDGERACCOUNTS LA, "+
		"TURNOVERGROUP TG "+
		"WHERE LATG.LEDGERACCOUNTS_ID = LA.LEDGERACCOUNTS_ID "+
		" AND "+
		"LATG.TURNOVERGROUP_ID=TG.TURNOVERGROUP_ID ";


        String sqlWhere = getSQLWhere(sc);
        // A null where string means no filter, and in that case nothing is bound.
        if( sqlWhere != null )
        	sqlStatement += " AND " + sqlWhere;

        stmt = con.prepareStatement(sqlStatement);

		if( sqlWhere != null )
			doBindVariables(stmt, sc );

		rs = stmt.executeQuery();
		// The fetch size only sets the initial capacity; zero is allowed and the list still grows.
		al = new ArrayList(rs.getFetchSize());
		LedgerAcctsPerTurnovergroup ledgeracctsperturnovergroup;
		while (rs.next())
		{
			long id = rs.getLong(1);
			ledgeracctsperturnovergroup = new LedgerAcctsPerTurnovergroup(id);
			ledgeracctsperturnovergroup.setAccountNumber(rs.getLong(2));
			ledgeracctsperturnovergroup.setDescription(rs.getString(3));
			ledgeracctsperturnovergroup.setTurnOverGroup(new TurnoverGroup(rs.getLong( 4))) ;
			ledgeracctsperturnovergroup.getTurnOverGroup().setCode(rs.getString(5));
			// Only the current language's description is set on the group.
			ledgeracctsperturnovergroup.getTurnOverGroup().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(6));
			ledgeracctsperturnovergroup.setPercentage(rs.getInt( 7)) ;
			ledgeracctsperturnovergroup.setSystemUserID(rs.getLong( 8)) ;
			ledgeracctsperturnovergroup.setTimestamp(rs.getTimestamp( 9)) ;
            al.add(ledgeracctsperturnovergroup);
		}
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
	finally
	{
		DbUtils.close(rs, stmt);
	}
    return al;
}

/**
 * Has no body, so calling it leaves po unchanged.
 */
public void load(LedgerAcctsPerTurnovergroup po) throws ServerArchipelException
{

}

/**
 * On create, the keys come first: ledger account and group at 1 and 2, then percentage, user and
 * timestamp at 3 to 5. On store, the values fill 1 to 3 and the keys fill the WHERE clause at 4
 * and 5. parentID is not used; the group ID comes from the object.
 */
public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException
{
	long id = 0;
	LedgerAcctsPerTurnovergroup ledgeracctsperturnovergroup = (LedgerAcctsPerTurnovergroup) po;

	int index = 1;
	if(createOperation)
	{
		stmt.setLong(index++, ledgeracctsperturnovergroup.getID());
		stmt.setLong(index++, ledgeracctsperturnovergroup.getTurnOverGroup().getID());
	}
	stmt.setInt(index++, ledgeracctsperturnovergroup.getPercentage());
	stmt.setLong(index++, sysUserID);
	// The stored timestamp is the server clock at write time, not the object's timestamp.
	stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

	if(! createOperation)
	{
		stmt.setLong(index++, ledgeracctsperturnovergroup.getID());
		stmt.setLong(index++, ledgeracctsperturnovergroup.getTurnOverGroup().getID());
	}

	int rows = stmt.executeUpdate();

	// An update that matches no row is reported as an SQLException carrying NO_DATA_FOUND; an
	// insert's row count is not checked.
	if ((!createOperation) && (rows == 0))
		throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

	// id is never reassigned, so create always returns 0.
	return id;
}

public long create(PreparedStatement stmt, long parentID, LedgerAcctsPerTurnovergroup po, long sysUserID)
throws SQLException
{
    return createOrStore(stmt, parentID, po, sysUserID, true);
}

public void store(PreparedStatement stmt, long parentID, LedgerAcctsPerTurnovergroup po, long sysUserID)
throws SQLException
{
	createOrStore(stmt, parentID, po, sysUserID, false);
}

public long getParentID(PersistentObject po)
{
	LedgerAcctsPerTurnovergroup ledgeracctsperturnovergroup = (LedgerAcctsPerTurnovergroup) po;
	// A link with no turnover group throws NullPointerException here.
	return ledgeracctsperturnovergroup.getTurnOverGroup().getID();
}

public String getErrorMessage(PersistentObject po)
{
	LedgerAcctsPerTurnovergroup ledgeracctsperturnovergroup = (LedgerAcctsPerTurnovergroup) po;
	// Returns a single space for any object.
	return " ";
}

/**
 * Country, market segment and group on each result are new objects built from the arguments and
 * carry only IDs, not values read from the rows.
 */
public ArrayList loadAllSpecific(long countryID, long marketSegmentID, long turnoverGroupID)
throws ServerArchipelException
{
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
    try
    {
    	String sqlStatement =
    		"select " +
    		"S.LEDGERACCOUNTS_ID, S.PERCENTAGE, S.SYSTEMUSER_ID, S.TIMESTAMP " +

    		"FROM SPECIFICLEDGERACCOUNTLINK S " +

    		"WHERE S.COUNTRY_ID = ? AND S.MARKETSEGMENT_ID = ? AND S.TURNOVERGROUP_ID = ? ";

		stmt = con.prepareStatement(sqlStatement);
		int index = 1;

		stmt.setLong(index++, countryID);
		stmt.setLong(index++, marketSegmentID);
		stmt.setLong(index++, turnoverGroupID);

		rs = stmt.executeQuery();
		al = new ArrayList();
		SpecificLedgerAccountLink specificLedgerAccountLink;
		while (rs.next())
		{
			specificLedgerAccountLink = new SpecificLedgerAccountLink(rs.getLong(1));
			genericLoad(specificLedgerAccountLink, LedgerAccount.class);

			specificLedgerAccountLink.setCountry(new Country(countryID));
			specificLedgerAccountLink.setMarketSegment(new MarketSegment(marketSegmentID));
			specificLedgerAccountLink.setTurnOverGroup(new TurnoverGroup(turnoverGroupID));
			specificLedgerAccountLink.setPercentage(rs.getInt(2));
			specificLedgerAccountLink.setSystemUserID(rs.getLong(3));
			specificLedgerAccountLink.setTimestamp(rs.getTimestamp(4));

            al.add(specificLedgerAccountLink);
		}

    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
	finally
	{
		DbUtils.close(rs, stmt);
	}
    return al;
}

public void storeAllSpecific(List objectList) throws ServerArchipelException
{
    // A null or empty list returns without touching the database.
    if (objectList == null || objectList.size() < 1) return;
	Connection con = Transaction.getConnection();
	long sysUserID = getSysUserID();

	PreparedStatement stmtCreateSpecific = null;
	PreparedStatement stmtRemoveSpecific = null;

	SpecificLedgerAccountLink specificLedgerAccountLink = null;
	try
	{
		stmtCreateSpecific = con.prepareStatement(CREATE_SPECIFIC);
		stmtRemoveSpecific = con.prepareStatement(REMOVE_SPECIFIC);

		// existing links of the first entry's segment, country and group are replaced by the list
		specificLedgerAccountLink = (SpecificLedgerAccountLink) objectList.get(0);
		// Bound as segment, country, group to match REMOVE_SPECIFIC; only the first entry's triple
		// is deleted.
		stmtRemoveSpecific.setLong(1, specificLedgerAccountLink.getMarketSegment().getID());
		stmtRemoveSpecific.setLong(2, specificLedgerAccountLink.getCountry().getID());
		stmtRemoveSpecific.setLong(3, specificLedgerAccountLink.getTurnOverGroup().getID());
		stmtRemoveSpecific.execute();

		// Each entry, including the first, is inserted unless its db flag is 'D'. Entries flagged
		// 'D' need no delete because the earlier delete already removed every row of that triple.
		// An entry with a different triple is inserted without its existing rows being removed.
		for (Iterator it = objectList.iterator(); it.hasNext();)
		{
			specificLedgerAccountLink = (SpecificLedgerAccountLink) it.next();

			if (specificLedgerAccountLink.getDbFlag() != 'D')
			{
				stmtCreateSpecific.setLong(1, specificLedgerAccountLink.getID());
				stmtCreateSpecific.setLong(2, specificLedgerAccountLink.getMarketSegment().getID());
				stmtCreateSpecific.setLong(3, specificLedgerAccountLink.getCountry().getID());
				stmtCreateSpecific.setLong(4, specificLedgerAccountLink.getTurnOverGroup().getID());
				stmtCreateSpecific.setInt(5, specificLedgerAccountLink.getPercentage());
				stmtCreateSpecific.setLong(6, sysUserID);
				// Each row gets the time of its own insert, so timestamps within one call can
				// differ.
				stmtCreateSpecific.setTimestamp(7, new java.sql.Timestamp(System.currentTimeMillis()));

				stmtCreateSpecific.execute();
			}
		}
	}
	catch (Exception sqle)
	{
		// The message names the last link taken from the list: the first entry if the delete
		// failed, otherwise the entry being inserted.
		ExceptionHandlerServer.handle(sqle,"Cannot save " + (specificLedgerAccountLink != null ? specificLedgerAccountLink.toString() : ""));
	}
	finally
	{
		// Both statements are closed whether or not the work succeeded.
		DbUtils.close(stmtCreateSpecific);
		DbUtils.close(stmtRemoveSpecific);
	}
}

}
