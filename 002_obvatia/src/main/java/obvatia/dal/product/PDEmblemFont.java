/*
 * Maps EmblemFont objects to the EMBLEMFONT table: id, description, active flag, system user and
 * timestamp. The constructor fills the inherited SQL fields from static builder methods, including
 * a select ... for update that fetches the audit columns. create and store share createOrStore,
 * which binds parameters in the order of those insert and update statements. getCollection adds
 * criteria to a base query, and the only property criteria can use is active.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.EmblemFont;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDEmblemFont extends PersistenceDelegate<EmblemFont> implements IPDEmblemFont {
    public PDEmblemFont() {
        // LOCK_AND_GET_UPD_INFO selects the audit columns with FOR UPDATE, which locks the row it
        // reads.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList<EmblemFont> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<EmblemFont> al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // The base query already ends in "where 0=0", so criteria can always be joined
                // with AND without checking whether a WHERE exists.
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) // apply where-clause when true
            {
                // Binds the criteria values only when a where clause was produced, since only then
                // does the query have placeholders.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();

            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                EmblemFont emblemfont = new EmblemFont(rs.getLong(1));
                emblemfont.setDescription(rs.getString(2));
                emblemfont.setActive("Y".equals(rs.getString(3)));
                emblemfont.setSystemUserID(rs.getLong(4));
                emblemfont.setTimestamp(rs.getTimestamp(5));

                al.add(emblemfont);
            }
            return al;
        } catch (Exception e) {
            // Any exception is passed to the handler. If handle returns, the list is null when the
            // failure came before it was created, and partial otherwise.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, EmblemFont po) throws Exception {
        int index = 1;
        EmblemFont emblemfont = po;
        ResultSet rs = null;
        try {
            stmt.setLong(1, emblemfont.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 repeats the id that was already bound, so reading starts at column 2.
            index = 2;
            emblemfont.setDescription((rs.getString(index++)));
            emblemfont.setActive("Y".equals(rs.getString(index++)));
            emblemfont.setSystemUserID(rs.getLong(index++));
            emblemfont.setTimestamp(rs.getTimestamp(index++));

        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(EmblemFont po) throws ServerArchipelException {
        EmblemFont emblemfont = po;
    }

    /**
     * On create, the next id is taken for EMBLEMFONT and bound as parameter 1, then the four
     * values go in positions 2 to 5. On update, the values fill positions 1 to 4 and the id goes
     * to 5. A failure to get the id is rethrown as SQLException with the bundle message.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        EmblemFont emblemfont = (EmblemFont) po;
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "EMBLEMFONT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            emblemfont.setID(id);
            stmt.setLong(1, emblemfont.getID());
            index++;
        }
        stmt.setString(index++, emblemfont.getDescription());
        stmt.setString(index++, emblemfont.isActive() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // Zero rows on an update means the font row is gone, and that is reported as
        // NO_DATA_FOUND.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Store returns 0, because id is only assigned on create.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, EmblemFont po, long sysUserID) throws Exception {

        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, EmblemFont po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        // "0=0" is always true and only gives appended AND conditions something to attach to.
        return "select EMBLEMFONT_ID, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from EMBLEMFONT where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return "select EMBLEMFONT_ID, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from EMBLEMFONT where EMBLEMFONT_ID = ?";
    }

    private static String getSQLInsert() {
        StringBuilder sql = new StringBuilder("insert into EMBLEMFONT (EMBLEMFONT_ID, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP ) values ( ");
        sql.append(getParams(5));
        sql.append(" )");
        return sql.toString();
    }

    private static String getSQLUpdate() {
        return "update EMBLEMFONT set DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where EMBLEMFONT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from EMBLEMFONT where EMBLEMFONT_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from EMBLEMFONT where EMBLEMFONT_ID = ? for update ";
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only active can be used in criteria, and it maps to the unqualified ACTIVE column. Any
        // other name throws IllegalArgumentException.
        return getDBColumnByPropertyName(property);
    }

    public String getDBColumnByPropertyName(String property) {
        if (property.equals("active")) {
            return "ACTIVE";
        }
        throw new IllegalArgumentException("Wrong column property " + property);

    }
}
