/*
 * Reads and writes washing processes through JDBC for the generic persistence delegate. The
 * constructor supplies the insert, update, delete, load and lock statements, and create, store and
 * loadInfo bind them in the same column order. A shared query helper serves the lookups by
 * product, machine and plant. Every select starts from COLUMNS, whose description subquery holds
 * the first parameter marker, so the current session language is always bound before any other
 * value. Descriptions in all languages go through the description helper, which initialize points
 * at WASHINGPROCESS_DESC.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence of washing processes (table WASHINGPROCESS, descriptions in WASHINGPROCESS_DESC).
 * A product names its washing process (PRODUCT.WASHINGPROCESS_ID); the machines that run a
 * process are in MACHINEWASHINGPROCESS.
 */
@Repository
public class PDWashingProcess extends PersistenceDelegate<WashingProcess> implements IPDWashingProcess {

    /**
     * Columns 1 to 7 in this order are what read and the query loops index. The correlated
     * subquery gives the description in the bound language, or NULL when that language has none.
     */
    private static final String COLUMNS = "WP.WASHINGPROCESS_ID, WP.CODE, WP.COLOR, WP.SORTCODE, WP.SYSTEMUSER_ID, WP.TIMESTAMP, "
            + "(select D.DESCRIPTION from WASHINGPROCESS_DESC D where D.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID and D.LANGUAGE_ID = ?) ";

    /**
     * Handles the WASHINGPROCESS_DESC rows. It is set up once in initialize and used by create,
     * store and loadInfo.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDWashingProcess(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The ID is the first marker here, and create binds its values in exactly this column
        // order.
        CREATE = "insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, COLOR, SORTCODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        // The ID is the last marker because it sits in the where clause; store binds it after the
        // five set values.
        STORE = "update WASHINGPROCESS set CODE = ?, COLOR = ?, SORTCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WASHINGPROCESS_ID = ?";
        REMOVE = "delete from WASHINGPROCESS where WASHINGPROCESS_ID = ?";
        // Two markers: the language of the description subquery comes first, then the process ID.
        LOAD = "select " + COLUMNS + " from WASHINGPROCESS WP where WP.WASHINGPROCESS_ID = ?";
        // The for update clause locks the row for the rest of the transaction while its user and
        // timestamp are read.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WASHINGPROCESS where WASHINGPROCESS_ID = ? for update";
    }

    @PostConstruct
    public void initialize() {
        // Spring runs this after construction, so the helper knows its table before any
        // description is stored or loaded.
        pdDescriptionObject.initialize("WASHINGPROCESS_DESC");
    }

    private long languageID() {
        // Every description read depends on the language of the current session, not on a
        // parameter.
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, WashingProcess wp, long sysUserID) throws Exception {
        // The ID is fetched before the insert and set on the object, so the descriptions below and
        // the caller both see it.
        long id = getTableNextID(Transaction.getConnection(), "WASHINGPROCESS");
        wp.setID(id);
        DbUtils.bind(stmt, id, wp.getCode(), wp.getColor(), wp.getSortCode(), sysUserID, now());
        stmt.executeUpdate();
        // Descriptions are stored only after the insert has run, keyed by the new ID.
        pdDescriptionObject.storeDescriptions(id, sysUserID, wp.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, WashingProcess wp, long sysUserID) throws Exception {
        DbUtils.bind(stmt, wp.getCode(), wp.getColor(), wp.getSortCode(), sysUserID, now(), wp.getID());
        // Zero updated rows means no process has this ID. The exception keeps descriptions from
        // being written for a row that does not exist.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(wp.getID(), sysUserID, wp.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WashingProcess wp) throws Exception {
        ResultSet rs = null;
        try {
            // The bind order follows LOAD: the language for the subquery, then the ID.
            DbUtils.bind(stmt, languageID(), wp.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, wp);
            // This replaces the single-language description that read set with the descriptions in
            // all languages.
            wp.setAllDescriptions(pdDescriptionObject.loadDescriptions(wp.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Column 1, the ID, is skipped here because each caller already built the object with it.
     */
    private void read(ResultSet rs, WashingProcess wp) throws SQLException {
        wp.setCode(rs.getString(2));
        wp.setColor(rs.getString(3));
        wp.setSortCode(rs.getString(4));
        wp.setSystemUserID(rs.getLong(5));
        wp.setTimestamp(rs.getTimestamp(6));
        // NULL means no description exists in the current language, and in that case none is set.
        if (rs.getString(7) != null) {
            wp.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(7));
        }
    }

    /** Washing processes of the condition that follows "from WASHINGPROCESS WP"; the language is bound first. */
    private ArrayList<WashingProcess> query(String where, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WashingProcess> list = new ArrayList<WashingProcess>();
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from WASHINGPROCESS WP " + where);
            // The language takes slot 0 because the COLUMNS subquery holds the first marker. For
            // example, getCollectionForMachine(7) binds [language, 7].
            Object[] all = new Object[params.length + 1];
            all[0] = languageID();
            System.arraycopy(params, 0, all, 1, params.length);
            DbUtils.bind(stmt, all);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WashingProcess wp = new WashingProcess(rs.getLong(1));
                read(rs, wp);
                list.add(wp);
            }
        } catch (Exception e) {
            // Any failure, including one in prepare or bind, is handed to the exception handler.
            // The finally block still closes the statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public ArrayList<WashingProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WashingProcess> list = new ArrayList<WashingProcess>();
        try {
            String sql = "select " + COLUMNS + " from WASHINGPROCESS WP";
            String where = getSQLWhere(sc);
            if (where != null) {
                sql += " where " + where;
            }
            stmt = Transaction.getConnection().prepareStatement(sql + " order by WP.CODE");
            // Marker 1 belongs to the description subquery, so the criteria values start at marker
            // 2.
            stmt.setLong(1, languageID());
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                WashingProcess wp = new WashingProcess(rs.getLong(1));
                read(rs, wp);
                list.add(wp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // These aliased WP columns feed getSQLWhere in getCollection. Any other property raises
        // IllegalArgumentException.
        if (property.equals("id")) return "WP.WASHINGPROCESS_ID";
        if (property.equals("code")) return "WP.CODE";
        if (property.equals("color")) return "WP.COLOR";
        if (property.equals("sortCode")) return "WP.SORTCODE";
        // the product-line screen lists the wash methods of type 0 (ContractMgr.getFixedInfoForCombosInPLPCScreen)
        if (property.equals("type")) return "WP.TYPE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * The column of property, for SelectionCriteria and sorting of statements that join
     * WASHINGPROCESS under its table name.
     *
     * @throws IllegalArgumentException for a property without a column
     */
    public static String getDBColumnByPropertyName(String property) {
        if (property.equals("id")) return "WASHINGPROCESS.WASHINGPROCESS_ID";
        if (property.equals("code")) return "WASHINGPROCESS.CODE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /** The washing process of the product (id) scanned out; null when it has none. */
    @Override
    public WashingProcess getWashingProcesForOutscan(long colorScanID, long typeProduct, long id) throws ServerArchipelException {
        // The subquery yields the product's WASHINGPROCESS_ID. An unknown product, or a product
        // with a NULL process, matches no row, so the method returns null.
        ArrayList<WashingProcess> found = query("where WP.WASHINGPROCESS_ID = (select P.WASHINGPROCESS_ID from PRODUCT P where P.PRODUCT_ID = ?)", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** All washing processes; with activeMachine > 0 only those an active machine runs. */
    @Override
    public ArrayList<WashingProcess> getAllWashingProcesForWeb(long activeMachine, long account) throws ServerArchipelException {
        if (activeMachine > 0) {
            // Using exists lists each process once, even when several active machines run it.
            return query("where exists (select 1 from MACHINEWASHINGPROCESS MWP, MACHINE M where MWP.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID "
                    + "and M.MACHINE_ID = MWP.MACHINE_ID and M.ACTIVE = 'Y') order by WP.CODE");
        }
        return query("order by WP.CODE");
    }

    @Override
    public ArrayList<WashingProcess> getCollectionForMachine(long machineId) throws ServerArchipelException {
        // The machine ID is bound after the language.
        return query("where WP.WASHINGPROCESS_ID in (select MWP.WASHINGPROCESS_ID from MACHINEWASHINGPROCESS MWP where MWP.MACHINE_ID = ?) order by WP.CODE",
                machineId);
    }

    /** Washing processes run by the active machines of the plant (the callers pass the plant). */
    @Override
    public ArrayList<WashingProcess> getCollectionForActiveMachinesOfPlant(long plantId) throws ServerArchipelException {
        // The in subquery keeps each process to one row even when several active machines of the
        // plant share it.
        return query("where WP.WASHINGPROCESS_ID in (select MWP.WASHINGPROCESS_ID from MACHINEWASHINGPROCESS MWP, MACHINE M "
                + "where M.MACHINE_ID = MWP.MACHINE_ID and M.ACTIVE = 'Y' and M.PLANT_ID = ?) order by WP.CODE", plantId);
    }
}
