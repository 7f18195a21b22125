/*
 * Persists sorting-scheme header rows in table LTXSORTINGSCHEME and builds a fixed-width sort key
 * from one scheme. The constructor installs the SQL texts the base class runs, and getCollection,
 * loadInfo and createOrStore bind and read columns in the same order those texts list them. After
 * a header is created or stored, its detail list is re-flagged and written through
 * genericStoreAll; on store, the old detail rows are removed through the detail delegate first.
 * makeSortSTring loads a scheme with its details and appends padded field values in detail order.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.LTXSortingScheme;
import obvatia.bl.pwb.LTXSortingSchemeDetail;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLTXSortingScheme extends PersistenceDelegate<LTXSortingScheme> 
	implements IPDLTXSortingScheme
{
   
	/**
	 * Detail delegate used by actionsAfterStorePO to delete a scheme's existing detail rows before
	 * the list is rewritten.
	 */
	private IPDLTXSortingSchemeDetail pdLTXSortingSchemeDetail;

	public PDLTXSortingScheme() {
		super();
		// The parameter order in each SQL text must match the binding order in createOrStore and
		// loadInfo: ID first on insert, ID last on update.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	
    @Override
    public ArrayList<LTXSortingScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<LTXSortingScheme> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // The base query ends in "where 0=0", so any extra condition can be attached with "
            // AND " without checking whether a WHERE clause already exists.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a condition was added; otherwise the statement has no
            // placeholders.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            int index = 1;
            // getFetchSize is only a sizing hint for the list and may be 0; the list still grows
            // as rows are added.
            al = new ArrayList<LTXSortingScheme>(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                long id = rs.getLong(index++);
                LTXSortingScheme ltxsortingScheme = new LTXSortingScheme(id);
                ltxsortingScheme.setCode(rs.getString(index++));
                ltxsortingScheme.setDescription(rs.getString(index++));
                ltxsortingScheme.setSystemUserID(rs.getLong(index++));
                ltxsortingScheme.setTimestamp(rs.getTimestamp(index++));
                al.add(ltxsortingScheme);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }


    @Override
    public void loadInfo(PreparedStatement stmt, LTXSortingScheme po) throws Exception {
        int index = 1;
        LTXSortingScheme ltxsortingScheme = po;
        ResultSet rs = null;
        try {
            // The one placeholder of the LOAD query is the record ID, which the object must
            // already carry.
            stmt.setLong(index++, ltxsortingScheme.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Reading starts at column 2 because column 1 is the ID the object already holds.
            index=2;
            ltxsortingScheme.setCode(rs.getString(index++));
            ltxsortingScheme.setDescription(rs.getString(index++));
            ltxsortingScheme.setSystemUserID(rs.getLong(index++));
            ltxsortingScheme.setTimestamp(rs.getTimestamp(index++));
        }
        finally {
            DbUtils.close(rs);
        }
    }


    @Override
    public void loadDetails(LTXSortingScheme po) throws ServerArchipelException {
        LTXSortingScheme ltxsortingScheme = po;
        // Replaces the whole detail list with the rows genericLoadAll reads for this scheme ID.
        ltxsortingScheme.setAllDetails(genericLoadAll(po.getID(), LTXSortingSchemeDetail.class));
    }

    /**
     * On create, a new ID is taken from getTableNextID, stored on the object and bound first,
     * matching the insert column order. On store, the ID is bound last for the WHERE clause, and 0
     * is returned. The user ID comes from the sysUserID argument rather than the object, and the
     * timestamp is always the current time. An update that touches zero rows raises NO_DATA_FOUND.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        LTXSortingScheme ltxsortingScheme = (LTXSortingScheme)po;
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "LTXSORTINGSCHEME");
            } catch (Exception ex) {
                // A failure to get the next ID is turned into an SQLException with a
                // resource-bundle message, so nothing is inserted.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            ltxsortingScheme.setID(id);
            stmt.setLong(index++, ltxsortingScheme.getID());
        }
        stmt.setString(index++, ltxsortingScheme.getCode());
        stmt.setString(index++, ltxsortingScheme.getDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation)
            stmt.setLong(index++, po.getID());
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, LTXSortingScheme po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, LTXSortingScheme po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }


	@Override
    protected void actionsAfterCreatePO(LTXSortingScheme obj)
            throws ServerArchipelException {
        LTXSortingScheme ltxsortingScheme = obj;
        // Reads the just-inserted header back into the object before its details are written.
        loadInfo(ltxsortingScheme);

        // execute cud-details
        for (int i = 0; i < ltxsortingScheme.getAllDetails().size(); i++) {
            LTXSortingSchemeDetail detail = ltxsortingScheme.getAllDetails().get(i);
            // Every detail not flagged 'D' is set to 'I', so genericStoreAll treats the whole list
            // as new rows of this header.
            if (detail.getDbFlag() != 'D') detail.setDbFlag('I');
        }

        genericStoreAll(ltxsortingScheme.getID(), ltxsortingScheme.getAllDetails());
    }

    @Override
    protected void actionsAfterStorePO(LTXSortingScheme obj)
            throws ServerArchipelException {
        LTXSortingScheme ltxsortingScheme = obj;
        loadInfo(ltxsortingScheme);

        // execute cud-details
        pdLTXSortingSchemeDetail.removeAll(ltxsortingScheme.getID(), false);
        for (int i = 0; i < ltxsortingScheme.getAllDetails().size(); i++) {
            LTXSortingSchemeDetail detail = ltxsortingScheme.getAllDetails().get(i);
            if (detail.getDbFlag() != 'X') {
                // Details not flagged 'X' take the header's user ID and timestamp, which loadInfo
                // has just refreshed.
                detail.setSystemUserID(ltxsortingScheme.getSystemUserID());
                detail.setTimestamp(ltxsortingScheme.getTimestamp());
            }
            if (detail.getDbFlag() != 'D') detail.setDbFlag('I');
        }

        genericStoreAll(ltxsortingScheme.getID(), ltxsortingScheme.getAllDetails());
    }


    
	private static  String getSQLSelectAll(){
		return " select LTXSORTINGSCHEME_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP "
		+" from LTXSORTINGSCHEME "
		+" where 0=0";
    }     

    private static String getSQLSelectOneRecord(){
		return " select LTXSORTINGSCHEME_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP "
        + " from LTXSORTINGSCHEME "
        + " where LTXSORTINGSCHEME_ID = ? ";
    }
	private static String getSQLInsert(){
		return new StringBuilder(" insert into LTXSORTINGSCHEME ")
		.append(" (LTXSORTINGSCHEME_ID, CODE, DESCRIPTION , SYSTEMUSER_ID, TIMESTAMP ) ") 
        .append(" values ( ") 
        .append(getParams(5)).append(" )").toString();
    }

	private static String getSQLUpdate(){
		return " update LTXSORTINGSCHEME "
		+" set "
		+" CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
		+" where LTXSORTINGSCHEME_ID = ? ";
    }

	private static String getSQLDelete(){
		return " delete from LTXSORTINGSCHEME "
		+" where LTXSORTINGSCHEME_ID = ? ";
    }

	private static String getLockAndGetUpdateInfo(){
		return " select SYSTEMUSER_ID, TIMESTAMP "
        + " from LTXSORTINGSCHEME "
        + " where LTXSORTINGSCHEME_ID = ? "
		+" for update ";
    }

	/**
	 * Builds the key as follows: customerNumber is left-padded with zeros to 12 characters,
	 * followed by one padded value per detail of the scheme, in the order load returns them. For
	 * example, customer 42 gives "000000000042". Values longer than their width are kept whole,
	 * because the loops then run zero times. A detail whose field number is outside 1 to 5 finds
	 * no map entry, and concatenation appends the text "null". If room, searchName or dpCode is
	 * null, the length() call throws.
	 */
	@Override
	public String makeSortSTring(long customerNumber, long depNumber,
			String room, long clientNumber, String searchName,
			String dpCode, long sortingShemeID) throws ServerArchipelException {
		String sortString = String.valueOf(customerNumber);
		int lenght = sortString.length();
		for (int i =0; i< 12 - lenght; i++) {
			sortString = "0".concat(sortString);
		}
		String depNumberStr = String.valueOf(depNumber);
		lenght = depNumberStr.length();
		for (int i =0; i< 6 - lenght; i++) {
			depNumberStr = "0".concat(depNumberStr);
		}
		
		String clientNumberStr = String.valueOf(clientNumber);
		lenght = clientNumberStr.length();
		for (int i =0; i< 6 - lenght; i++) {
			clientNumberStr = "0".concat(clientNumberStr);
		}
		
		// Text fields are padded on the right: room and searchName with spaces to 12 and 20, and
		// dpCode with zeros to 12.
		lenght = room.length();
		for (int i =0; i< 12 - lenght; i++) {
			room = room + " ";
		}
		lenght = searchName.length();
		for (int i =0; i< 20 - lenght; i++) {
			searchName = searchName + " ";
		}
		lenght = dpCode.length();
		for (int i =0; i< 12 - lenght; i++) {
			dpCode = dpCode + "0";
		}
		// Maps the field numbers stored on details to the padded values that a detail selects.
		HashMap<Integer, String> fieldNumbersHM = new HashMap<Integer, String>();
		fieldNumbersHM.put(1, depNumberStr);
		fieldNumbersHM.put(2, room);
		fieldNumbersHM.put(3, clientNumberStr);
		fieldNumbersHM.put(4, searchName);
		fieldNumbersHM.put(5, dpCode);
		LTXSortingScheme ss = new LTXSortingScheme(sortingShemeID);
		load(ss);
		ArrayList details = ss.getAllDetails();
		Iterator it = details.iterator();
		while (it.hasNext()) {
			LTXSortingSchemeDetail detail = (LTXSortingSchemeDetail)it.next();
			sortString = sortString + fieldNumbersHM.get(detail.getFieldNumber());
				
		}
		
		return sortString;
	}
}
