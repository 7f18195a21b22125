/*
 * Saves and loads registration units, each a code with a number of decimals, in REGISTRATIONUNIT,
 * and keeps their descriptions per language through the description helper. create takes the next
 * ID first, inserts the row and then stores the descriptions; store updates the row and then the
 * descriptions. Every select starts with COLUMNS, whose only placeholder is the session language,
 * so the key or the criteria are bound after it. read fills an object from one row and serves both
 * loadInfo and getCollection.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.product.RegistrationUnit;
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
 * Persistence delegate of registration units (table REGISTRATIONUNIT, descriptions in
 * REGISTRATIONUNIT_DESC).
 */
@Repository
public class PDRegistrationUnit extends PersistenceDelegate<RegistrationUnit> implements IPDRegistrationUnit {

    private static final String COLUMNS = "RU.REGISTRATIONUNIT_ID, RU.CODE, RU.DECIMALS, RU.SYSTEMUSER_ID, RU.TIMESTAMP, "
            + "(select D.DESCRIPTION from REGISTRATIONUNIT_DESC D where D.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID and D.LANGUAGE_ID = ?) ";

    /**
     * initialize() points it at REGISTRATIONUNIT_DESC once the bean is injected.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDRegistrationUnit(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The ID is the last column, so the insert and the update bind code, decimals, user,
        // timestamp and ID in the same order.
        CREATE = "insert into REGISTRATIONUNIT (CODE, DECIMALS, SYSTEMUSER_ID, TIMESTAMP, REGISTRATIONUNIT_ID) values (?, ?, ?, ?, ?)";
        STORE = "update REGISTRATIONUNIT set CODE = ?, DECIMALS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REGISTRATIONUNIT_ID = ?";
        REMOVE = "delete from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ?";
        // Binds the language first, then the unit ID.
        LOAD = "select " + COLUMNS + "from REGISTRATIONUNIT RU where RU.REGISTRATIONUNIT_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ? for update";
    }

    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("REGISTRATIONUNIT_DESC");
    }

    private long languageID() {
        return getSession().getCurrentLanguage().getID();
    }

    @Override
    public long create(PreparedStatement stmt, RegistrationUnit unit, long sysUserID) throws Exception {
        // Taken before the insert so the row and its descriptions share it, and set on unit for
        // the caller.
        long id = getTableNextID(Transaction.getConnection(), "REGISTRATIONUNIT");
        unit.setID(id);
        DbUtils.bind(stmt, unit.getCode(), unit.getDecimals(), sysUserID, now(), id);
        stmt.executeUpdate();
        pdDescriptionObject.storeDescriptions(id, sysUserID, unit.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, RegistrationUnit unit, long sysUserID) throws Exception {
        DbUtils.bind(stmt, unit.getCode(), unit.getDecimals(), sysUserID, now(), unit.getID());
        if (stmt.executeUpdate() == 0) {
            // No updated row means the ID does not exist; the descriptions are then left
            // untouched.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        pdDescriptionObject.storeDescriptions(unit.getID(), sysUserID, unit.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, RegistrationUnit unit) throws Exception {
        ResultSet rs = null;
        try {
            DbUtils.bind(stmt, languageID(), unit.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, unit);
            // read sets only the session-language description; this loads those of every language.
            unit.setAllDescriptions(pdDescriptionObject.loadDescriptions(unit.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, RegistrationUnit unit) throws SQLException {
        // Column 1, the ID, is already on unit.
        unit.setCode(rs.getString(2));
        unit.setDecimals(rs.getInt(3));
        unit.setSystemUserID(rs.getLong(4));
        unit.setTimestamp(rs.getTimestamp(5));
        // Null when there is no description in the session language, in which case unit keeps its
        // descriptions.
        if (rs.getString(6) != null) {
            unit.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(6));
        }
    }

    @Override
    public ArrayList<RegistrationUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RegistrationUnit> list = new ArrayList<RegistrationUnit>();
        try {
            String where = getSQLWhere(sc);
            // COLUMNS uses the alias RU, so criteria columns from getDBColumnByProperty use RU
            // too; the where keyword is added here only when the criteria give a condition.
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from REGISTRATIONUNIT RU" + (where != null ? " where " + where : "")
                    + " order by RU.CODE");
            // The language is placeholder 1, so criteria variables start at 2.
            stmt.setLong(1, languageID());
            if (where != null) {
                doBindVariables(2, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                RegistrationUnit unit = new RegistrationUnit(rs.getLong(1));
                read(rs, unit);
                list.add(unit);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle; the statement and result set are closed
            // in finally.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("id")) return "RU.REGISTRATIONUNIT_ID";
        if (property.equals("code")) return "RU.CODE";
        // Only these three properties can be filtered or sorted on; descriptions have no column
        // here.
        if (property.equals("decimals")) return "RU.DECIMALS";
        throw new IllegalArgumentException("Wrong property : " + property);
    }
}
