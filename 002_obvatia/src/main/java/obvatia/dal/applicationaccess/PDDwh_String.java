/*
 * Reads and writes DWH_STRING master rows together with their per-language rows in
 * DWH_STRING_DESC. The constructor puts the master-table SQL into inherited statement fields, and
 * loadInfo, create and store bind parameters by position for those statements, so their binding
 * order must follow the column order in the SQL builders. getCollection returns one Dwh_StringDesc
 * per joined master/description row. storeAllStringDesc writes description rows in one pass,
 * choosing insert, update or skip from each object's database flag.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dwh_String;
import obvatia.bl.applicationaccess.Dwh_StringDesc;
import obvatia.dal.DbUtils;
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

import org.springframework.stereotype.Repository;

/**
 * Datenbankschicht für {@link Dwh_String}.
 */
@Repository
public final class PDDwh_String extends obvatia.dal.PersistenceDelegate<obvatia.bl.applicationaccess.Dwh_String>
        implements IPDDwh_String {

    /**
     * Each SQL text is built once per instance here; the placeholder positions in these strings
     * are what createOrStore, loadInfo and the lock query rely on.
     */
    public PDDwh_String() {
        super();
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns a raw list of Dwh_StringDesc, not Dwh_String, with one element per
     * master/description pair. If ExceptionHandlerServer.handle returns instead of throwing, the
     * caller gets null when the failure happened before the list was created, or a partly filled
     * list otherwise.
     */
    public ArrayList getCollection(final SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // Build SELECT statement

            final String sqlWhere;
            String sqlStatement = getSQLSelectAll();
            sqlWhere = getSQLWhere(sc);
            // Join our SELECT statement with the WHERE clause.
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);


            // The ordering is appended after the criteria so that it always closes the statement.
            sqlStatement = sqlStatement + " order by dwh.DIMENSION_TABLE asc, dwh.DIMENSION_COLUMN asc ";

            stmt = con.prepareStatement(sqlStatement);

            // Do binding variables
            if (sqlWhere != null) doBindVariables(stmt, sc);
            // Placeholders exist only when getSQLWhere produced a clause, which is why binding is
            // skipped otherwise.
            rs = stmt.executeQuery();

            // Scroll through the records found.
            int index;
            long id = 0;
            // The fetch size is only used as the initial capacity and may be 0, which ArrayList
            // accepts.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                // Positions follow getSQLSelectAll: 1 id, 2 to 5 master columns, 6 to 9
                // description columns.
                id = rs.getLong(index++);

                final Dwh_StringDesc dwh_StringDesc = new Dwh_StringDesc(id);
                dwh_StringDesc.setFactorydescription(rs.getString(index++));
                dwh_StringDesc.setMaxstringlength(rs.getInt(index++));
                dwh_StringDesc.setDimension_table(rs.getString(index++));
                dwh_StringDesc.setDimension_column(rs.getString(index++));
                dwh_StringDesc.setLanguageCode(rs.getString(index++));
                dwh_StringDesc.setStringDesc(rs.getString(index++));
                // User and timestamp come from the description row; for a master row without
                // descriptions, getLong yields 0 and getTimestamp yields null.
                dwh_StringDesc.setSystemUserID(rs.getLong(index++));
                dwh_StringDesc.setTimestamp(rs.getTimestamp(index++));
                al.add(dwh_StringDesc);
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Clean up rs, stmt
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

        }
        return al;
    }

    /**
     * Expects a statement with a single id placeholder and the column order of
     * getSQLSelectOneRecord. It fills the given object in place and throws an SQLException
     * carrying NO_DATA_FOUND when the id has no row.
     */
    public void loadInfo(PreparedStatement stmt, obvatia.bl.applicationaccess.Dwh_String po) throws Exception {

        int index = 1;
        obvatia.bl.applicationaccess.Dwh_String dwh_String = po;
        ResultSet rs = null;
        try {
            // Setzen der LONG-Daten
            stmt.setLong(1, dwh_String.getID());
            rs = stmt.executeQuery();


            // Scrollen über die gefundenen Daten.
            if (rs.next()) {
                // Reading starts at column 2 because column 1 is the id that was just bound.
                index = 2;
                dwh_String.setFactorydescription(rs.getString(index++));
                dwh_String.setMaxstringlength(rs.getInt(index++));
                dwh_String.setDimension_table(rs.getString(index++));
                dwh_String.setDimension_column(rs.getString(index++));

                dwh_String.setSystemUserID(rs.getLong(index++));
                dwh_String.setTimestamp(rs.getTimestamp(index++));
            } else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } finally {
            DbUtils.close(rs);
        }
    }

    public void loadDetails(final obvatia.bl.applicationaccess.Dwh_String po) throws ServerArchipelException {
    }

    /**
     * Shared by create and store. On create, the new id is bound first (insert positions 1 to 7:
     * id, four fields, user, time). On store, the id is bound last as the WHERE value (positions 1
     * to 6 for fields, user and time, 7 for the id). Returns the new id on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        Dwh_String dwh_String;
        long id = 0;
        int index = 1;
        dwh_String = (Dwh_String) po;

       /*
         * Fuer das Create zunaechst die ID ermitteln, die der neue Datensatz
         * haben soll. Sollte keine ID ermittelt werden koennen, wird eine
         * Fehler-Exception geworfen.
         */

        if (createOperation) {
            try {
                // Any failure in getting the next id is replaced by an SQLException with a
                // localized message; the original cause is not kept.
                id = getTableNextID(Transaction.getConnection(), "DWH_STRING");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // Index um 1 erhoehen. Erste Workparameter ist die neue ID
            dwh_String.setID(id);
            // The id is set on the object before executeUpdate, so the object already carries it
            // if the insert then fails.
            stmt.setLong(index++, dwh_String.getID());
        }

        stmt.setString(index++, dwh_String.getFactorydescription());
        stmt.setInt(index++, dwh_String.getMaxstringlength());
        stmt.setString(index++, dwh_String.getDimension_table());
        stmt.setString(index++, dwh_String.getDimension_column());

        stmt.setLong(index++, sysUserID);   // SYSTEMUSER_ID
        // The change time comes from the application server clock, not from the database.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (! createOperation) stmt.setLong(index++, po.getID());   // WHERE-Condition
        // Ausfuehren
        int rows = stmt.executeUpdate();
        // Only updates are checked; an update that hits no row is reported as NO_DATA_FOUND.
        if (! createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, obvatia.bl.applicationaccess.Dwh_String po, long userID) throws Exception {
        return createOrStore(stmt, po, userID, true);
    }

    @Override
    public void store(PreparedStatement stmt, obvatia.bl.applicationaccess.Dwh_String po, long userID) throws Exception {
        createOrStore(stmt, po, userID, false);
    }

    /**
     * The left outer join keeps master rows that have no descriptions; the description columns are
     * aliased dwh_desc, which is the alias getDBColumnByProperty returns.
     */
    private static String getSQLSelectAll() {
        return " select dwh.DWH_STRING_ID, dwh.FACTORYDESCRIPTION, dwh.MAXSTRINGLENGTH, " +

                " dwh.DIMENSION_TABLE, dwh.DIMENSION_COLUMN, " +

                " dwh_desc.LANGUAGECODE, dwh_desc.STRING, dwh_desc.SYSTEMUSER_ID, " +

                "dwh_desc.TIMESTAMP " + "from DWH_STRING dwh left outer join DWH_STRING_DESC dwh_desc on dwh.DWH_STRING_ID = dwh_desc.DWH_STRING_ID ";
    }

    private static String getSQLSelectOneRecord() {
        return " select " +
                "DWH_STRING_ID, FACTORYDESCRIPTION, MAXSTRINGLENGTH, DIMENSION_TABLE, DIMENSION_COLUMN, SYSTEMUSER_ID, TIMESTAMP " +

                " from DWH_STRING " +
                " where DWH_STRING_ID = ? ";
    }

    /**
     * getParams(7) supplies the placeholder list, matching the seven listed columns.
     */
    private static String getSQLInsert() {
        return " insert into DWH_STRING " +
                " (DWH_STRING_ID, FACTORYDESCRIPTION, MAXSTRINGLENGTH, DIMENSION_TABLE, DIMENSION_COLUMN, SYSTEMUSER_ID, TIMESTAMP" +
                " ) " + " values ( " + getParams(7) + " )";
    }

    private static String getSQLUpdate() {
        return " update DWH_STRING " +
                " set  FACTORYDESCRIPTION = ?, MAXSTRINGLENGTH = ?, DIMENSION_TABLE = ?, DIMENSION_COLUMN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where DWH_STRING_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from DWH_STRING where DWH_STRING_ID = ? ";
    }

    /**
     * FOR UPDATE locks the master row until the transaction ends and returns its last-change user
     * and time.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from DWH_STRING where DWH_STRING_ID = ? for update ";
    }

    /**
     * A description row is keyed by DWH_STRING_ID plus LANGUAGECODE, as the update WHERE clause
     * below shows.
     */
    private static String getSQLInsertDesc() {
        String ins = "insert into DWH_STRING_DESC (DWH_STRING_ID, LANGUAGECODE, STRING, SYSTEMUSER_ID, TIMESTAMP ) values ( ";
        // Die '?' fuer den Insert können zentral erzeugt werden: Anzahl bekannt, fester String-Aufbau
        ins = ins + getParams(5) + " )";
        return ins;
    }

    private static String getSQLUpdateDesc() {
        String upd = "update DWH_STRING_DESC set STRING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
        // Die WHERE-Condition: Die Schluesselfelder.
        upd = upd + " where DWH_STRING_ID = ? and LANGUAGECODE = ?";
        return upd;
    }

    private static String getSQLDeleteDesc() {
        return "delete from DWH_STRING_DESC" + " where DWH_STRING_ID = ? and LANGUAGECODE = ? ";
    }

    private static String getSQLSelectOneRowDesc() {
        String sql = "select DWH_STRING_ID, LANGUAGECODE, STRING, SYSTEMUSER_ID, TIMESTAMP from DWH_STRING_DESC";
        sql = sql + " where DWH_STRING_ID = ? and LANGUAGECODE = ?";
        return sql;
    }

    /**
     * Only languageCode is mapped; any other property throws IllegalArgumentException. The result
     * uses the dwh_desc alias, so it only fits the getCollection query.
     */
    public String getDBColumnByProperty(String propertyName) {
        String colName;
        if (propertyName.equals("languageCode"))
            colName = "dwh_desc.LANGUAGECODE";
        else
            throw new IllegalArgumentException("Wrong column property name : " + propertyName);
        return colName;
    }

    /**
     * A null or empty list returns before any connection or user lookup. Both statements are
     * prepared once and reused for every element. The first failure ends the loop, and rows
     * already written stay in the current transaction.
     */
    public void storeAllStringDesc(ArrayList objectList) throws ServerArchipelException {

        if (objectList == null || objectList.size() < 1)
            return;
        Iterator it;

        Connection con = Transaction.getConnection();
        // UserID besorgen
        final long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null, stmtStore = null;

        try {
            // Die PreparedStatements erzeugen (incl. WHERE-Condition zum Speichern)
            stmtCreate = con.prepareStatement(getSQLInsertDesc());
            stmtStore = con.prepareStatement(getSQLUpdateDesc());

            // Die ArrayList durchloopen
            Dwh_StringDesc aad;
            for (it = objectList.iterator(); it.hasNext();) {
                aad = (Dwh_StringDesc) it.next();
                switch (aad.getDbFlag()) {

                    case ('N'):
                        break;

                    case ('I'):
                        createOrStoreStringDesc(stmtCreate, aad, sysUserID, true);
                        break;

                    case ('U'):
                        createOrStoreStringDesc(stmtStore, aad, sysUserID, false);
                        break;
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            // Statement abraeumen
            try {
                if (stmtCreate != null) stmtCreate.close();
                if (stmtStore != null) stmtStore.close();
            } catch (Exception ex) {
                // Errors while closing are only logged, so they do not hide an earlier failure.
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }

    }



    /*
       * Speichern von Entities (Create wie Update erledigt die Prozedur)
       */
    
    private long createOrStoreStringDesc(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

        // Insert binds id, language, text, user and time as positions 1 to 5. Update binds text,
        // user and time first, then id and language for the WHERE clause. The object's id must
        // already be the parent DWH_STRING_ID. The return value stays 0 in both cases.
        int index = 1;
        long id = 0;

        Dwh_StringDesc dwh_stringDesc = (Dwh_StringDesc) po;

        if (createOperation) {

            stmt.setLong(index++, dwh_stringDesc.getID());
            stmt.setString(index++, dwh_stringDesc.getLanguageCode());

        }
        stmt.setString(index++, dwh_stringDesc.getStringDesc());

        // Der Aufrufer muss nicht die userID besorgen. Update immer vom LoginUser.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // Bei einem Update werden die Schluesselfelder als WHERE-Condition gesetzt.
        if (! createOperation) {
            stmt.setLong(index++, po.getID());
            stmt.setString(index++, dwh_stringDesc.getLanguageCode());
        }

        // Ausfuehren
        int rows = stmt.executeUpdate();
        // An update that matches no id/language pair throws NO_DATA_FOUND, which
        // storeAllStringDesc's catch passes to the handler.
        if (! createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }
}
