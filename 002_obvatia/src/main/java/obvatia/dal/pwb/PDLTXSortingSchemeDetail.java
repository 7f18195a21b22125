/*
 * Persists a sorting scheme's detail rows in table LTXSORTINGSCHEMEDETAIL; each row holds a
 * priority and a field number under a parent scheme ID. As a PDPOChild, the class receives its
 * insert, update and delete SQL through the constructor. Its create and store bind parameters in
 * the column order of those texts, with the parent ID supplied by the caller. Loading by parent
 * returns details sorted by priority, with only the parent ID set on their scheme reference;
 * loadDetails fills in the scheme's code and description with a separate query.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.LTXSortingScheme;
import obvatia.bl.pwb.LTXSortingSchemeDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLTXSortingSchemeDetail extends PDPOChild<LTXSortingSchemeDetail> 
	implements IPDLTXSortingSchemeDetail
{
   
	public PDLTXSortingSchemeDetail() {
		// The same SQL texts are handed to the PDPOChild constructor and also assigned to the
		// inherited fields.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		// REMOVE_ALL deletes every detail of one scheme; its only parameter is the parent ID.
		REMOVE_ALL = getSQLRemoveALL();
	}
 
    @Override
    public ArrayList<LTXSortingSchemeDetail> loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<LTXSortingSchemeDetail> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            stmt = con.prepareStatement(sqlStatement);
            // The parent scheme ID is the query's only parameter, and rows come back in ascending
            // PRIORITY order.
            stmt.setLong(1, parentID);
            rs = stmt.executeQuery();
            int index = 1;
            al = new ArrayList<LTXSortingSchemeDetail>(5);
            while (rs.next()) {
                index = 1;
                long id = rs.getLong(index++);
                LTXSortingSchemeDetail ltxsortingSchemeDetail = new LTXSortingSchemeDetail(id);
                // The scheme object attached to each detail carries only its ID; code and
                // description stay unset until loadDetails runs.
                LTXSortingScheme sortingScheme = new LTXSortingScheme(rs.getLong(index++));
                ltxsortingSchemeDetail.setSortingScheme(sortingScheme);
                ltxsortingSchemeDetail.setPriority(rs.getInt(index++));
                ltxsortingSchemeDetail.setFieldNumber(rs.getInt(index++));
                ltxsortingSchemeDetail.setSystemUserID(rs.getLong(index++));
                ltxsortingSchemeDetail.setTimestamp(rs.getTimestamp(index++));
                al.add(ltxsortingSchemeDetail);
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
    public void loadInfo(PreparedStatement stmt, LTXSortingSchemeDetail po) throws Exception {
        int index = 1;
        LTXSortingSchemeDetail ltxsortingSchemeDetail = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, ltxsortingSchemeDetail.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 is the detail's own ID, already on the object, so reading starts at column
            // 2.
            index=2;
            LTXSortingScheme sortingScheme = new LTXSortingScheme(rs.getLong(index++));
            ltxsortingSchemeDetail.setSortingScheme(sortingScheme);
            ltxsortingSchemeDetail.setPriority(rs.getInt(index++));
            ltxsortingSchemeDetail.setFieldNumber(rs.getInt(index++));
            ltxsortingSchemeDetail.setSystemUserID(rs.getLong(index++));
            ltxsortingSchemeDetail.setTimestamp(rs.getTimestamp(index++));
        }
        finally {
            DbUtils.close(rs);
        }
    }


    @Override
    public void loadDetails(LTXSortingSchemeDetail po) throws ServerArchipelException {
        LTXSortingSchemeDetail ltxsortingSchemeDetail = po;
        // The scheme is filled only when the detail has a reference; loadSortingSchemeInfo also
        // returns early on null.
        if (ltxsortingSchemeDetail.getSortingScheme() != null)
        	loadSortingSchemeInfo(ltxsortingSchemeDetail.getSortingScheme());
    }
    
    @Override
    protected String getErrorMessage(PersistentObject po) {
        LTXSortingSchemeDetail ltxsortingSchemeDetail = (LTXSortingSchemeDetail)po;
        // Builds the message from two resource-bundle texts placed around the detail's string
        // form.
        return getResourceBundle().getString("") + " " + ltxsortingSchemeDetail + " " + getResourceBundle().getString("cannot_be_saved_1");
    }

    /**
     * Unlike the header version, id starts as the object's own ID, so store returns the existing
     * ID instead of 0. The parent ID is bound from the argument, not from the detail's scheme
     * reference. The user ID and timestamp are taken from the detail object itself. On update, the
     * detail ID is bound last for the WHERE clause, and zero affected rows raises NO_DATA_FOUND.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = po.getID();
        int index = 1;
        LTXSortingSchemeDetail ltxsortingSchemeDetail = (LTXSortingSchemeDetail)po;
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "LTXSORTINGSCHEMEDETAIL");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            ltxsortingSchemeDetail.setID(id);
            stmt.setLong(index++, ltxsortingSchemeDetail.getID());
        }
        stmt.setLong(index++, parentID);
        stmt.setInt(index++, ltxsortingSchemeDetail.getPriority());
        stmt.setInt(index++, ltxsortingSchemeDetail.getFieldNumber());
        stmt.setLong(index++, ltxsortingSchemeDetail.getSystemUserID());
        stmt.setTimestamp(index++, ltxsortingSchemeDetail.getTimestamp());
        if (!createOperation)
            stmt.setLong(index++, po.getID());
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, LTXSortingSchemeDetail po, long sysUserID) throws Exception {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, LTXSortingSchemeDetail po, long sysUserID) throws Exception {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }


	@Override
    protected void remove(PreparedStatement stmt, long parentID, LTXSortingSchemeDetail po) throws SQLException {
        // Binds only the parent ID, so the statement supplied must take the parent ID as its sole
        // parameter, as REMOVE_ALL does. The number of affected rows is not checked.
        stmt.setLong(1, parentID);
        stmt.execute();
    }

    @Override
    public void remove(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(this.REMOVE);
            stmt.setLong(1, id);
            // Deletes one detail by its own ID; zero affected rows is raised as NO_DATA_FOUND and
            // passed to the handler.
            int rows = stmt.executeUpdate();
            if (rows == 0)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

	@Override
	protected long getParentID(PersistentObject po) {
		LTXSortingSchemeDetail ssd = (LTXSortingSchemeDetail)po;
		// Reads the parent ID from the detail's scheme reference, which must not be null.
		return ssd.getSortingScheme().getID();
	}

	private static  String getSQLSelectAll(){
		return " select LTXSORTINGSCHEMEDETAIL_ID, LTXSORTINGSCHEME_ID, PRIORITY, FIELDNUMBER, SYSTEMUSER_ID, TIMESTAMP "
		+" from LTXSORTINGSCHEMEDETAIL "
		+" where LTXSORTINGSCHEME_ID = ? "
		+" order by PRIORITY ASC";
    }     

    private static String getSQLSelectOneRecord(){
		return " select LTXSORTINGSCHEMEDETAIL_ID, LTXSORTINGSCHEME_ID, PRIORITY, FIELDNUMBER, SYSTEMUSER_ID, TIMESTAMP "
        + " from LTXSORTINGSCHEMEDETAIL "
        + " where LTXSORTINGSCHEMEDETAIL_ID = ? ";
    }
	private static String getSQLInsert(){
		return new StringBuilder(" insert into LTXSORTINGSCHEMEDETAIL ")
		.append(" (LTXSORTINGSCHEMEDETAIL_ID, LTXSORTINGSCHEME_ID, PRIORITY, FIELDNUMBER, SYSTEMUSER_ID, TIMESTAMP ) ") 
        .append(" values ( ") 
        .append(getParams(6)).append(" )").toString();
    }

	private static String getSQLUpdate(){
		return " update LTXSORTINGSCHEMEDETAIL "
		+" set "
		+" LTXSORTINGSCHEME_ID = ?, PRIORITY = ?, FIELDNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
		+" where LTXSORTINGSCHEMEDETAIL_ID = ? ";
    }

	private static String getSQLDelete(){
		return " delete from LTXSORTINGSCHEMEDETAIL "
		+" where LTXSORTINGSCHEMEDETAIL_ID = ? ";
    }

	private static String getSQLRemoveALL(){
		return " delete from LTXSORTINGSCHEMEDETAIL "
		+" where LTXSORTINGSCHEME_ID = ? ";
    }

	@Override
	public String getDBColumnByProperty(String property) {
		// Only LTXSORTINGSCHEME_ID is recognised, in any letter case; every other property maps to
		// null.
		if (property.equalsIgnoreCase("LTXSORTINGSCHEME_ID")) {
			return "LTXSORTINGSCHEME_ID";
		}
		return null;
	}
	
	private void loadSortingSchemeInfo(LTXSortingScheme sortingScheme) throws ServerArchipelException {
		if(sortingScheme == null) {
			return;
		}
		Connection con = null;
		String sqlStatement = "SELECT ss.code, ss.description FROM ltxsortingScheme ss " + 
				"WHERE ss.ltxsortingScheme_id = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sortingScheme.getID());
			rs = stmt.executeQuery();
			// If the scheme row is missing, code and description keep their previous values and no
			// error is raised.
			if (rs.next()) {
				int index = 1;
				sortingScheme.setCode(rs.getString(index++));
				sortingScheme.setDescription(rs.getString(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
