/*
 * Stores the tax authority export settings of a plant as one row keyed by PLANT_ID, using SQL that
 * the constructor hands to the PersistenceDelegate base class. The insert and the update bind the
 * same ten data values in the same order with the plant id last, so one binder serves both, and
 * only store treats a zero row count as missing data. Reads follow COLUMNS order from the second
 * column, and getCollection shares that reader for lists selected by criteria. updateReqSeqNo
 * changes only the request counter and timestamp of one row, without touching the other settings.
 */
package obvatia.dal.plant;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the tax authority export settings of a plant (table
 * PLANTTAXEXPORTSETTINGS). The id of the settings is the id of their plant; the request sequence
 * number counts the requests sent.
 */
@Repository
public class PDPlantTaxExportSettings extends PersistenceDelegate<PlantTaxExportSettings> implements IPDPlantTaxExportSettings {

    /**
     * The trailing space lets "from" be appended directly; the read method depends on this column
     * order.
     */
    private static final String COLUMNS = "PLANT_ID, PLANTCODE, ENVIRONMENT, REQUESTSEQUENCENR, LOGIN, PASSWORD, TAXNUMBER, SIGNKEY, EXCHANGEKEY, SYSTEMUSER_ID, TIMESTAMP ";

    public PDPlantTaxExportSettings() {
        // PLANT_ID goes last to match STORE, so bindAndRun fills either statement with the same
        // eleven values.
        CREATE = "insert into PLANTTAXEXPORTSETTINGS (PLANTCODE, ENVIRONMENT, REQUESTSEQUENCENR, LOGIN, PASSWORD, TAXNUMBER, SIGNKEY, EXCHANGEKEY, "
                + "SYSTEMUSER_ID, TIMESTAMP, PLANT_ID) values (" + getParams(11) + ")";
        STORE = "update PLANTTAXEXPORTSETTINGS set PLANTCODE = ?, ENVIRONMENT = ?, REQUESTSEQUENCENR = ?, LOGIN = ?, PASSWORD = ?, TAXNUMBER = ?, SIGNKEY = ?, "
                + "EXCHANGEKEY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ?";
        REMOVE = "delete from PLANTTAXEXPORTSETTINGS where PLANT_ID = ?";
        LOAD = "select " + COLUMNS + "from PLANTTAXEXPORTSETTINGS where PLANT_ID = ?";
        // Locks the settings row and returns its last editor and change time.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTTAXEXPORTSETTINGS where PLANT_ID = ? for update";
    }

    /** The settings are created under the id of their plant. */
    @Override
    public long create(PreparedStatement stmt, PlantTaxExportSettings settings, long sysUserID) throws Exception {
        // Nothing is generated: the row takes the settings id, which must already be the plant id.
        bindAndRun(stmt, settings, sysUserID);
        return settings.getID();
    }

    @Override
    public void store(PreparedStatement stmt, PlantTaxExportSettings settings, long sysUserID) throws Exception {
        // A zero count means the plant has no settings row, and this is reported as NO_DATA_FOUND.
        if (bindAndRun(stmt, settings, sysUserID) == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static int bindAndRun(PreparedStatement stmt, PlantTaxExportSettings s, long sysUserID) throws SQLException {
        // The request sequence number is also written from the object, so each create or store
        // sets the counter to the object's value.
        DbUtils.bind(stmt, s.getPlantCode(), s.getEnvironment(), s.getRequestSequenceNR(), s.getLogin(), s.getPassword(), s.getTaxNumber(),
                s.getSignKey(), s.getExchangeKey(), sysUserID, now(), s.getID());
        return stmt.executeUpdate();
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PlantTaxExportSettings s) throws Exception {
        ResultSet rs = null;
        try {
            // The plant id is the only parameter of LOAD.
            stmt.setLong(1, s.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, s);
        } finally {
            DbUtils.close(rs);
        }
    }

    private static void read(ResultSet rs, PlantTaxExportSettings s) throws SQLException {
        // Column 1 is the key, which the caller already holds, so reading starts at column 2.
        int i = 2;
        s.setPlantCode(rs.getString(i++));
        s.setEnvironment(rs.getString(i++));
        s.setRequestSequenceNR(rs.getLong(i++));
        s.setLogin(rs.getString(i++));
        s.setPassword(rs.getString(i++));
        s.setTaxNumber(rs.getString(i++));
        s.setSignKey(rs.getString(i++));
        s.setExchangeKey(rs.getString(i++));
        s.setSystemUserID(rs.getLong(i++));
        s.setTimestamp(rs.getTimestamp(i++));
    }

    @Override
    public ArrayList<PlantTaxExportSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PlantTaxExportSettings> list = new ArrayList<PlantTaxExportSettings>();
        try {
            String where = getSQLWhere(sc);
            // Without a where clause every settings row is listed, ordered by plant.
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from PLANTTAXEXPORTSETTINGS" + (where != null ? " where " + where : "")
                    + " order by PLANT_ID");
            if (where != null) {
                // Variables are bound only when criteria produced a where clause, since the bare
                // query has no placeholders.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PlantTaxExportSettings s = new PlantTaxExportSettings(rs.getLong(1));
                read(rs, s);
                list.add(s);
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
        // Four property names are accepted. Both id and plant give the key column, and any other
        // name throws IllegalArgumentException.
        if (property.equals("id") || property.equals("plant")) return "PLANT_ID";
        if (property.equals("plantCode")) return "PLANTCODE";
        if (property.equals("environment")) return "ENVIRONMENT";
        if (property.equals("taxNumber")) return "TAXNUMBER";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public void updateReqSeqNo(long requestSequenceNR, long plantTaxExportSettingsID) throws ServerArchipelException {
        // Updates only the counter and the timestamp, leaving SYSTEMUSER_ID and the other settings
        // as they are. The id passed is a plant id.
        if (execute("update PLANTTAXEXPORTSETTINGS set REQUESTSEQUENCENR = ?, TIMESTAMP = ? where PLANT_ID = ?", requestSequenceNR, now(),
                plantTaxExportSettingsID) == 0) {
            // When no row exists for that plant, the handler receives NO_DATA_FOUND.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
        }
    }
}
