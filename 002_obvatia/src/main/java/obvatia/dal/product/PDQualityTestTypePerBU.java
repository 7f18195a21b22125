/*
 * Stores the rows that link a quality test type to a business unit, each carrying a default-test
 * flag, by plugging SQL text and row mapping into the generic PersistenceDelegate create, store,
 * load and remove calls. The constructor puts the statement text into inherited fields, and the
 * create, store and load methods bind or read columns in exactly the order of those statements.
 * The before-create, before-store and before-remove hooks keep the default flag consistent within
 * a business unit by running extra updates and counts on the same Transaction connection. The
 * lookup queries add the quality test type description in the session's current language, and
 * every failure is passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.QualityTestTypePerBU;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDQualityTestTypePerBU extends PersistenceDelegate<QualityTestTypePerBU>
                                       implements IPDQualityTestTypePerBU {

    /**
     * Reads the QUALITYTESTTYPE_DESC description table; it is pointed at that table in initialize
     * and then used by loadAllQualityTestTypesPerBU to fill every description of each type.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDQualityTestTypePerBU(final DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The text is built once per instance, and the bind order in createOrStore and loadInfo
        // must match these statements column for column.
        CREATE = getSQLInsert(); STORE = getSQLUpdate();
        REMOVE = getSQLDelete(); LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @PostConstruct
    public void initialize() {
        // Runs after injection, so the helper knows its table before any description is loaded.
        pdDescriptionObject.initialize("QUALITYTESTTYPE_DESC");
    }

    @Override
    public ArrayList<QualityTestTypePerBU> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<QualityTestTypePerBU> al = null;
        try {
            // The language ID is written into the SQL text as a number, not bound. The base query
            // already ends in a WHERE clause, which is why extra criteria are added with " AND ".
            String sqlStatement = getSQLSelectAll(getSession().getCurrentLanguage().getID());
            final String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            sqlStatement += " order by qtt.code ";
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // Values are bound only when getSQLWhere produced a clause, because only then does
                // the statement contain the criteria placeholders.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            int index;
            // The fetch size only sets the starting capacity; the list still grows to hold every
            // row.
            al = new ArrayList<QualityTestTypePerBU>(rs.getFetchSize());
            while (rs.next()) {
                // Columns follow getSQLSelectAll: 1 link ID, 2 type ID, 3 business unit ID, 4
                // flag, 5 user, 6 timestamp, 7 description; index starts at 1 here and each later
                // read pre-increments it.
                final long id = rs.getLong(index = 1);
                final QualityTestTypePerBU qttBU = new QualityTestTypePerBU(id);
                qttBU.setQualityTestType(new QualityTestType(rs.getLong(++index)));
                // The type is filled through genericLoad right after its ID is read, before the
                // remaining columns of the row are read.
                genericLoad(qttBU.getQualityTestType());
                qttBU.setBusinessUnit(new BusinessUnit(rs.getLong(++index)));
                // Only the exact string "Y" counts as default; "N", null or anything else gives
                // false.
                qttBU.setDefaultTest("Y".equals(rs.getString(++index)));
                qttBU.setSystemUserID(rs.getLong(++index));
                qttBU.setTimestamp(rs.getTimestamp(++index));
                // The description from column 7 is attached to the type under the current session
                // language.
                qttBU.getQualityTestType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(++index)));
                al.add(qttBU);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    // CRUD methods

    @Override
    public void loadInfo(final PreparedStatement stmt, final QualityTestTypePerBU po) throws Exception {
        // Index 1 is used first for the ID parameter; the pre-increments below then begin reading
        // at column 2, skipping column 1 because the ID is already known.
        int index = 1;
        final QualityTestTypePerBU qttBU = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index, qttBU.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                qttBU.setQualityTestType(new QualityTestType(rs.getLong(++index)));
                genericLoad(qttBU.getQualityTestType());
                qttBU.setBusinessUnit(new BusinessUnit(rs.getLong(++index)));
                qttBU.setDefaultTest("Y".equals(rs.getString(++index)));
                qttBU.setSystemUserID(rs.getLong(++index));
                qttBU.setTimestamp(rs.getTimestamp(++index));
            }
            else {
                // A missing row becomes an SQLException whose vendor code is NO_DATA_FOUND, so
                // callers can tell "not found" apart from other SQL errors.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        finally {
            DbUtils.close(rs);
        }
    }

    /**
     * One method binds both statements. On create it binds 1 new ID, 2 type, 3 business unit, 4
     * flag, 5 user, 6 time, matching getSQLInsert; on store it binds the five data fields as 1 to
     * 5 and the ID as 6 for the WHERE clause, matching getSQLUpdate. It returns the new ID on
     * create and 0 on store.
     */
    public long createOrStore(final PreparedStatement stmt, final PersistentObject po, final long sysUserID,
                              final boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        final QualityTestTypePerBU qttBU = (QualityTestTypePerBU) po;
        if (createOperation) {
            try {
                // The ID is taken from the table sequence and written back into the object, so the
                // caller's object carries the new key after the insert.
                id = getTableNextID(Transaction.getConnection(), "QUALITYTESTTYPEPERBU");
            }
            catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            qttBU.setID(id);
            stmt.setLong(index, qttBU.getID());
            ++index;
        }
        stmt.setLong(index, qttBU.getQualityTestType().getID());
        stmt.setLong(++index, qttBU.getBusinessUnit().getID());
        stmt.setString(++index, qttBU.isDefaultTest() ? "Y" : "N");
        stmt.setLong(++index, sysUserID);
        // The stored timestamp is always the current time, not the timestamp the object carries.
        stmt.setTimestamp(++index, new Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(++index, po.getID());
        }
        final int rows = stmt.executeUpdate();
        // An update that matches no row, for example because it was deleted, is reported as
        // NO_DATA_FOUND; an insert is never checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(final PreparedStatement stmt, final QualityTestTypePerBU po, final long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(final PreparedStatement stmt, final QualityTestTypePerBU po, final long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    protected void actionsBeforeCreatePO(QualityTestTypePerBU obj) throws ServerArchipelException {
        QualityTestTypePerBU qttBU = obj;
        // A new default row first clears the flag on every existing row of its business unit, so
        // the unit keeps at most one 'Y' once this row is inserted.
        if(qttBU.isDefaultTest()) {
            updateQualityTests(qttBU);
        }
        else {
            // The first row added to a business unit becomes its default even if it was not
            // marked; for example, with a count of 0 the flag is switched to true before the
            // insert binds it.
            if(countQualityTestTypes(qttBU) == 0) {
                qttBU.setDefaultTest(true);
            }
        }
    }

    @Override
    protected void actionsBeforeStorePO(QualityTestTypePerBU obj) throws ServerArchipelException {
        QualityTestTypePerBU qttBU = obj;
        // Clears the flag on every row of the unit, this one included; the row gets 'Y' back only
        // through the update that store binds from isDefaultTest.
        if(qttBU.isDefaultTest()) {
            updateQualityTests(qttBU);
        }
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        QualityTestTypePerBU qttBU = new QualityTestTypePerBU(id);
        // The row is reloaded from the database because only the ID is given, and the stored flag
        // and business unit decide what happens next.
        loadInfo(qttBU);
        if (qttBU.isDefaultTest()) {
            // The count still includes the row being removed. If it is the unit's only row, the
            // count is 1, but the update below matches nothing, because that row is the one
            // already flagged 'Y'.
            if(countQualityTestTypes(qttBU) > 0) {  // another quality test type of the business unit becomes the default one
                PreparedStatement stmt = null;
                Connection conn = null;
                long sysUserID = 0;
                String sqlStatement = null;
                try {
                    sysUserID = getSysUserID();
                    conn = Transaction.getConnection();
                    sqlStatement = "update qualitytesttypeperbu set defaulttest = 'Y', systemuser_id=?, timestamp=?" +
                                   "      where qualitytesttypeperbu.businessunit_id = ? and rownum = 1 and defaulttest != 'Y' ";
                    stmt = conn.prepareStatement(sqlStatement);
                    stmt.setObject(1, getSysUserID());
                    stmt.setObject(2, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(3, qttBU.getBusinessUnit().getID());
                    stmt.executeUpdate();
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                }
                finally{
                    DbUtils.close(stmt);
                }
            }
        }
    }

    /**
     * Sets the flag to 'N' on every row of the given business unit, recording the current user and
     * time; it is used before a default row is created or stored.
     */
    protected void updateQualityTests(QualityTestTypePerBU qttBU) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection conn = null;
        long sysUserID = 0, id = -1;
        String sqlStatement = null;
        try {
            sysUserID = getSysUserID();
            conn = Transaction.getConnection();
                 sqlStatement = "update qualitytesttypeperbu set defaulttest='N', systemuser_id=?, timestamp=?" +
                             "   where qualitytesttypeperbu.businessunit_id = ? ";
                stmt = conn.prepareStatement(sqlStatement);
                stmt.setObject(1, getSysUserID());
                stmt.setObject(2, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(3, qttBU.getBusinessUnit().getID());
                stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(stmt);
        }
    }

    /**
     * Counts every link row of the object's business unit, whatever the flag; the business unit
     * must be set, because its ID is read to bind the query.
     */
    public int countQualityTestTypes(QualityTestTypePerBU qttBU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        String sqlStatement = null;
        try {
           sqlStatement = "select count(qualitytesttypeperbu_id) from qualitytesttypeperbu where qualitytesttypeperbu.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, qttBU.getBusinessUnit().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
                // COUNT returns a number even when no rows match, and this check keeps the result
                // at 0 if a null ever comes back.
                if (rs.wasNull()) result = 0;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Runs the same count by business unit as countQualityTestTypes and gives the same result for
     * the same object.
     */
    public int countQualityTestTypesPerBU(QualityTestTypePerBU qttBU) throws ServerArchipelException {
           Connection con = Transaction.getConnection();
           PreparedStatement stmt = null;
           ResultSet rs = null;
           int result = 0;
           String sqlStatement = null;
           try {
              sqlStatement = "select count(qualitytesttypeperbu_id) from qualitytesttypeperbu where qualitytesttypeperbu.businessunit_id = ? ";
               stmt = con.prepareStatement(sqlStatement);
               stmt.setLong(1, qttBU.getBusinessUnit().getID());
               rs = stmt.executeQuery();
               if (rs.next()) {
                   result = rs.getInt(1);
                   if (rs.wasNull()) result = 0;
               }
           }
           catch (Exception e) {
               ExceptionHandlerServer.handle(e);
           }
           finally {
              DbUtils.close(rs, stmt);
           }
           return result;
       }

    // SQL statements

    private static String getSQLSelectAll(final long languageID) {
        // Joins each link row to its quality test type; the alias qtt is the one getCollection's
        // "order by qtt.code" refers to. The description subquery yields null when the type has no
        // text in that language.
        return " select QUALITYTESTTYPEPERBU_ID, QUALITYTESTTYPEPERBU.QUALITYTESTTYPE_ID, BUSINESSUNIT_ID," +
               "                   QUALITYTESTTYPEPERBU.DEFAULTTEST, QUALITYTESTTYPEPERBU.SYSTEMUSER_ID, QUALITYTESTTYPEPERBU.TIMESTAMP," +
               "                    (select description from QUALITYTESTTYPE_DESC" +
               "                     where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id" +
               "                       and LANGUAGE_ID = " + languageID + " )" +
               "              from QUALITYTESTTYPEPERBU, qualitytesttype qtt  " +
               "               where QUALITYTESTTYPEPERBU.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id ";
    }

    private static String getSQLSelectOneRecord() {
        // Column order must stay as it is, because loadInfo reads from column 2 onward by
        // position.
        return "select QUALITYTESTTYPEPERBU_ID, QUALITYTESTTYPE_ID, BUSINESSUNIT_ID, DEFAULTTEST, SYSTEMUSER_ID, TIMESTAMP " +
               "from QUALITYTESTTYPEPERBU where QUALITYTESTTYPEPERBU_ID = ?";
    }

    private static String getSQLInsert() {
        // The six columns are listed in the order createOrStore binds them on create, with the ID
        // first.
        return "insert into QUALITYTESTTYPEPERBU (QUALITYTESTTYPEPERBU_ID, QUALITYTESTTYPE_ID, BUSINESSUNIT_ID, DEFAULTTEST, " +
               "SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(6) + " )";
    }

    private static String getSQLUpdate() {
        // The ID comes last, as the sixth parameter, which is why createOrStore binds it only when
        // storing.
        return "update QUALITYTESTTYPEPERBU set QUALITYTESTTYPE_ID = ?, BUSINESSUNIT_ID = ?, DEFAULTTEST = ?, " +
               "SYSTEMUSER_ID = ?, TIMESTAMP = ?  " +
               "where QUALITYTESTTYPEPERBU_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from QUALITYTESTTYPEPERBU where QUALITYTESTTYPEPERBU_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row until the transaction ends while its user and timestamp are
        // read.
        return "select SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPEPERBU where QUALITYTESTTYPEPERBU_ID = ? for update ";
    }

    private String getSQLAllQualityTestTypes(long languageID) {
       // Lists active quality test types not yet linked to the business unit given as the single
       // parameter; the language ID is written into the text and the business unit is bound.
       return "select qtt.qualitytesttype_id, qtt.CODE, qtt.active, qtt.legacycode, qtt.defaulttest," +
              "       (select DESCRIPTION" +
              "           from QUALITYTESTTYPE_DESC" +
              "              where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id" +
              "                    and LANGUAGE_ID = " + languageID + " ) " +
              "  from QUALITYTESTTYPE qtt" +
              " where qtt.active = 'Y' and not exists (select (1) from qualitytesttypeperbu qttb where " + "\n" +
              "                                        qtt.qualitytesttype_id = qttb.qualitytesttype_id and" + "\n" +
              "                                           qttb.businessunit_id = ? ) ";
   }

    @Override
    public ArrayList loadAllQualityTestTypesPerBU(long buID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
            ArrayList al = null;
            try {
                int index;
                String loadAll = getSQLAllQualityTestTypes(getSession().getCurrentLanguage().getID());
                String sqlStatement = (loadAll);
                stmtLoadAll = con.prepareStatement(sqlStatement);
                // The only placeholder is the business unit ID inside the NOT EXISTS subquery.
                stmtLoadAll.setLong(1, buID);
                rs = stmtLoadAll.executeQuery();
                // Holds plain QualityTestType objects, not link rows, despite the method name.
                al = new ArrayList();
                while (rs.next()) {
                    index = 1;
                    long id = rs.getLong(index++);
                    QualityTestType qtt = new QualityTestType(id);
                    qtt.setCode(rs.getString(index++));
                    qtt.setActive(rs.getString(index++).equals("Y"));
                    qtt.setLegacyCode(rs.getString(index++));
                    qtt.setDefaultTest(rs.getString(index++).equals("Y"));
                    // Each type's descriptions are loaded through the helper, which runs one more
                    // lookup for each row returned.
                    qtt.setAllDescriptions(pdDescriptionObject.loadDescriptions(qtt.getID()));
                    al.add(qtt);
                }
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            finally {
                try {
                    DbUtils.close(rs);
                    // The statement is closed separately from the result set, and errors from
                    // closing go to the same handler as query errors.
                    if (stmtLoadAll != null) stmtLoadAll.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        return al;
    }

    @Override
    public QualityTestType getDefaultQualityTestType() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        QualityTestType qtt = null;
        boolean buHasDefaultQualityTest = false;
        try {
                       // First looks for the row flagged default in the session's current business
                       // unit; the business unit and language IDs are written into the text, so
                       // the statement has no parameters.
                       sqlStatement = "select qtt.qualitytesttype_id," +
                                      "        qtt.CODE , qtt.active, qtt.legacycode, qtt.defaulttest ," +
                                      "      (select DESCRIPTION" +
                                      "           from QUALITYTESTTYPE_DESC" +
                                      "          where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID =" +
                                      "                qtt.qualitytesttype_id" +
                                      "            and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ")" + "      " +
                                      "  from QUALITYTESTTYPE qtt, qualitytesttypeperbu qttb " +
                                      " where qttb.defaulttest = 'Y' and qtt.qualitytesttype_id = qttb.qualitytesttype_id and " +
                                      "  qttb.businessunit_id = " + getSession().getCurrentBusinessUnit().getID();
                    stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            int index;
            // If several rows match, each overwrites qtt and the last one read is returned.
            while (rs.next()) {
                buHasDefaultQualityTest = true;
                index = 1;
                long id = rs.getLong(index++);
                qtt = new QualityTestType(id);
                qtt.setCode(rs.getString(index++));
                qtt.setActive(rs.getString(index++).equals("Y"));
                qtt.setLegacyCode(rs.getString(index++));
                qtt.setDefaultTest(rs.getString(index++).equals("Y"));
                qtt.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
            }
            // Closed here because rs and stmt are reused for the fallback query; the finally block
            // closes whichever pair is open at the end.
            DbUtils.close(rs, stmt);
            if (!buHasDefaultQualityTest) {
                // Fallback when the unit has no default: a type flagged default on QUALITYTESTTYPE
                // itself and not linked to any business unit at all. If both queries find nothing,
                // the method returns null.
                sqlStatement = " select qtt.qualitytesttype_id," +
                               "        qtt.CODE , qtt.active, qtt.legacycode, qtt.defaulttest," +
                               "        (select DESCRIPTION" +
                               "           from QUALITYTESTTYPE_DESC" +
                               "          where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id" +
                               "            and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ")" + "      " +
                               "   from qualitytesttype qtt where qtt.defaulttest = 'Y' and not exists (select (1) from qualitytesttypeperbu qttb where " +
                               "                                                   qtt.qualitytesttype_id = qttb.qualitytesttype_id) ";
                stmt = con.prepareStatement(sqlStatement);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    buHasDefaultQualityTest = true;
                    index = 1;
                    long id = rs.getLong(index++);
                    qtt = new QualityTestType(id);
                    qtt.setCode(rs.getString(index++));
                    qtt.setActive(rs.getString(index++).equals("Y"));
                    qtt.setLegacyCode(rs.getString(index++));
                    qtt.setDefaultTest(rs.getString(index++).equals("Y"));
                    qtt.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                }
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return qtt;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps the one supported criteria property to its column; any other name is rejected with
        // IllegalArgumentException.
        if (property.equals("businessUnit_ID")) return "QUALITYTESTTYPEPERBU.BUSINESSUNIT_ID";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
}
