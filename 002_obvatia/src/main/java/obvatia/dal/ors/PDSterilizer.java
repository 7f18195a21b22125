/*
 * Reads and writes STERILIZER rows as Sterilizer objects, with their plant, optional business unit
 * and workstation references and a charge number counter. The constructor fills the inherited SQL
 * fields, and create and store share createOrStore. loadInfo fills an object from the single-row
 * query, and loadDetails then loads its sterilizer processes plus the full business unit and
 * workstation records. After each create or store the processes are written through
 * genericStoreAll. getCollection shapes its query at run time, adding business unit columns when
 * the MMMSTERILIZER module is present and workstation columns when the company short name matches
 * the SMG customer code.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.ors.SterilizerProcess;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSterilizer extends PersistenceDelegate<Sterilizer> implements IPDSterilizer {

    public PDSterilizer() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Sterilizer> al = null;
        // Stays false if the company name cannot be read; the failure is only logged, so the
        // listing falls back to the query without workstation columns.
        boolean isSMG = false;
        try {
            isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        try {
            boolean hasMMMSterilizer = false;
            try {
                // Same fallback for the module check: an error here leaves the business unit join
                // and its columns out.
                hasMMMSterilizer = AppServer.getInstance().hasModule("MMMSTERILIZER");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // Result columns are the ten STERILIZER columns at positions 1 to 10, then BU.CODE and
            // BU.DESCRIPTION when the module is present, then W.CODE and W.DESCRIPTION for SMG.
            // With both flags set the workstation pair sits at 13 and 14; with only SMG set it
            // sits at 11 and 12. The LEFT OUTER joins keep sterilizers that have no business unit
            // or workstation.
            String sqlStatement = new StringBuilder()
                    .append("SELECT S.STERILIZER_ID, S.PLANT_ID, S.CODE, S.ACTIVE, S.DESCRIPTION, S.BUSINESSUNIT_ID, S.WORKSTATION_ID, \n ")
                    .append("      S.SYSTEMUSER_ID, S.TIMESTAMP, S.CHARGENUMBERCOUNTER \n")
                    .append(hasMMMSterilizer ? " , BU.CODE, BU.DESCRIPTION \n" : "")
                    .append(isSMG ? " , W.CODE, W.DESCRIPTION \n" : "")
                    .append(" FROM STERILIZER S \n")
                    .append(hasMMMSterilizer ? "LEFT OUTER JOIN BUSINESSUNIT BU ON BU.BUSINESSUNIT_ID = S.BUSINESSUNIT_ID \n" : "")
                    .append(isSMG ?
                            "LEFT OUTER JOIN WORKSTATION W ON W.WORKSTATION_ID = S.WORKSTATION_ID \n" : " ")
                    .append(" WHERE 0=0 \n")
                    .toString();

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder().append(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                int index = 1;
                Sterilizer sterilizer = new Sterilizer(rs.getLong(index++)); // STERILIZER_ID

                long plantID = rs.getLong(index++);

                // getLong returns 0 for SQL NULL, so wasNull is what separates a missing plant
                // from plant ID 0. The same check follows the business unit and workstation reads.
                if (rs.wasNull()) {
                    sterilizer.setPlant(null);
                } else {
                    sterilizer.setPlant(new Plant(plantID));
                }
                sterilizer.setCode(rs.getString(index++)); //S.CODE
                // Only the exact string Y counts as active; N, any other value and NULL all read
                // as false.
                sterilizer.setActive("Y".equals(rs.getString(index++))); //S.ACTIVE
                sterilizer.setDescription(rs.getString(index++)); //S.DESCRIPTION

                long businessUnitID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    sterilizer.setBusinessUnit(new BusinessUnit(businessUnitID));
                } else {
                    sterilizer.setBusinessUnit(null);
                }

                long workstationID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    sterilizer.setWorkstation(new Workstation(workstationID));
                } else {
                    sterilizer.setWorkstation(null);
                }

                sterilizer.setSystemUserID(rs.getLong(index++));
                sterilizer.setTimestamp(rs.getTimestamp(index++));
                sterilizer.setChargeNumberCounter(rs.getLong(index++));

                // The joined code and description go onto the reference objects created above.
                // When the foreign key was NULL, the two joined columns are skipped by advancing
                // index, which keeps any following workstation pair at the right position.
                if (hasMMMSterilizer) {
                    if (null != sterilizer.getBusinessUnit()) {
                        sterilizer.getBusinessUnit().setCode(rs.getString(index++));
                        sterilizer.getBusinessUnit().setDescription(rs.getString(index++));
                    } else {
                        index++;
                        index++;
                    }
                }

                if (isSMG) {
                    if (null != sterilizer.getWorkstation()) {
                        sterilizer.getWorkstation().setCode(rs.getString(index++));
                        sterilizer.getWorkstation().setDescription(rs.getString(index++));
                    } else {
                        index++;
                        index++;
                    }
                }

                al.add(sterilizer);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills an existing Sterilizer from a statement prepared from LOAD, binding the object's ID as
     * the only parameter. A missing row raises an SQLException with the NO_DATA_FOUND code.
     * Columns follow getSQLSelectOneRecord, which has no join columns, so the business unit and
     * workstation get IDs only. Only the result set is closed here; the statement stays with the
     * caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Sterilizer po) throws Exception {
        int index = 1;
        Sterilizer sterilizer = po;
        ResultSet rs = null;

        try {
            stmt.setLong(1, sterilizer.getID());
            rs = stmt.executeQuery();

            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

            index = 2; // skip column 1, STERILIZER_ID
            long plantID = rs.getLong(index++);
            if (rs.wasNull()) {
                sterilizer.setPlant(null);
            } else {
                sterilizer.setPlant(new Plant(plantID));
            }
            sterilizer.setCode(rs.getString(index++));
            sterilizer.setActive("Y".equals(rs.getString(index++)));
            sterilizer.setDescription(rs.getString(index++));

            long businessUnitID = rs.getLong(index++);
            if (!rs.wasNull()) {
                sterilizer.setBusinessUnit(new BusinessUnit(businessUnitID));
            } else {
                sterilizer.setBusinessUnit(null);
            }

            long workstationID = rs.getLong(index++);
            if (!rs.wasNull()) {
                sterilizer.setWorkstation(new Workstation(workstationID));
            } else {
                sterilizer.setWorkstation(null);
            }

            sterilizer.setSystemUserID(rs.getLong(index++));
            sterilizer.setTimestamp(rs.getTimestamp(index++));
            sterilizer.setChargeNumberCounter(rs.getLong(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Replaces the object's process list with every SterilizerProcess loaded under its ID, then
     * loads the full business unit and workstation records, skipping whichever reference is null.
     * It works only on references already set on the object, so those records load only once
     * loadInfo or getCollection has filled them.
     */
    @Override
    public void loadDetails(Sterilizer po) throws ServerArchipelException {
        Sterilizer sterilizer = po;
        sterilizer.setAllSterilizerProcesses(genericLoadAll(sterilizer.getID(), SterilizerProcess.class));
        if (sterilizer.getBusinessUnit() != null) {
            genericLoadInfo(sterilizer.getBusinessUnit());
        }

        if (sterilizer.getWorkstation() != null) {
            genericLoadInfo(sterilizer.getWorkstation());
        }
    }

    /**
     * Binds and runs a statement prepared from CREATE or STORE. On create it first draws a new ID
     * for the STERILIZER table from getTableNextID and writes it into the object, and a failure
     * there becomes an SQLException with the msgFail_to_get_nextID resource text. Create binds 1
     * ID, 2 plant, 3 code, 4 active, 5 description, 6 business unit, 7 workstation, 8 user, 9
     * timestamp, 10 counter. Store drops the leading ID and binds it as parameter 10, for the
     * where clause.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {
        long id = 0;

        int index = 1;

        Sterilizer sterilizer = (Sterilizer) po;


        if (createOperation) {

            try {
                id = getTableNextID(Transaction.getConnection(), "STERILIZER");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            sterilizer.setID(id);

            stmt.setLong(1, sterilizer.getID());
            index++;
        }

        // PLANT_ID is taken from the session's current business unit, not from the object's own
        // plant, so every write sets the row to the plant of the current session.
        stmt.setLong(index, super.getSession().getCurrentBusinessUnit().getPlant().getID());
        index++;
        stmt.setString(index++, sterilizer.getCode());
        stmt.setString(index++, (sterilizer.isActive() ? "Y" : "N"));
        stmt.setString(index++, sterilizer.getDescription());

        // A missing business unit or workstation is written as a NUMERIC NULL, which the readers
        // turn back into a null reference through wasNull.
        if (sterilizer.getBusinessUnit() != null) {
            stmt.setLong(index++, sterilizer.getBusinessUnit().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        if (sterilizer.getWorkstation() != null) {
            stmt.setLong(index++, sterilizer.getWorkstation().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }

        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, sterilizer.getChargeNumberCounter());

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // Zero updated rows means no row had that ID, reported with the NO_DATA_FOUND code. The
        // returned id is the new ID on create and stays 0 on store.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, Sterilizer po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, Sterilizer po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectAll() {

        return "select STERILIZER_ID, PLANT_ID, CODE, ACTIVE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, CHARGENUMBERCOUNTER from STERILIZER where 0=0";

    }

    private static String getSQLSelectOneRecord() {


        return "select STERILIZER_ID, PLANT_ID, CODE, ACTIVE, DESCRIPTION, BUSINESSUNIT_ID, WORKSTATION_ID," +
                "SYSTEMUSER_ID, TIMESTAMP, CHARGENUMBERCOUNTER from STERILIZER where STERILIZER_ID = ?";
    }

    private static String getSQLInsert() {

        return new StringBuilder()
                .append("insert into STERILIZER ")
                .append("(STERILIZER_ID, PLANT_ID, CODE, ACTIVE, DESCRIPTION, BUSINESSUNIT_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP, CHARGENUMBERCOUNTER ) values ( ")
                .append(getParams(10)).append(" )")
                .toString();
    }

    private static String getSQLUpdate() {
        return "update STERILIZER set PLANT_ID = ?, CODE = ?, ACTIVE = ?, DESCRIPTION = ?, BUSINESSUNIT_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, CHARGENUMBERCOUNTER = ? " +
                " where STERILIZER_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from STERILIZER where STERILIZER_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // Selects the audit columns with FOR UPDATE, so the row stays locked until the current
        // transaction commits or rolls back.
        return "select SYSTEMUSER_ID, TIMESTAMP from STERILIZER where STERILIZER_ID = ? for update ";
    }

    /**
     * Maps criteria property names to qualified columns. The BU and W aliases exist only in
     * getCollection's query, and only when the matching join was added, so those four names fit
     * that query alone. Unknown names throw IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String propertyName) {

        if (propertyName.equals("code")) {
            return "S.CODE";
        } else if (propertyName.equals("description")) {
            return "S.DESCRIPTION";
        } else if (propertyName.equals("plant")) {
            return "S.PLANT_ID";
        } else if (propertyName.equals("active")) {
            return "S.ACTIVE";
        } else if (propertyName.equals("buCode")) {
            return "BU.CODE";
        } else if (propertyName.equals("buDesc")) {
            return "BU.DESCRIPTION";
        } else if (propertyName.equals("WCode")) {
            return "W.CODE";
        } else if (propertyName.equals("WDesc")) {
            return "W.DESCRIPTION";
        } else {
            throw new IllegalArgumentException(new StringBuilder().append("Wrong property : ").append(propertyName).toString());
        }
    }

    /**
     * A null list leaves the stored processes untouched because genericStoreAll is not called. A
     * non-null list, even an empty one, is passed to genericStoreAll under the sterilizer's ID.
     */
    protected void storeAllSterilizerProcesses(PersistentObject po) throws ServerArchipelException {
        Sterilizer sterilizer = (Sterilizer) po;
        if (sterilizer.getAllSterilizerProcesses() != null) {
            genericStoreAll(sterilizer.getID(), sterilizer.getAllSterilizerProcesses());
        }
    }

    /**
     * Both after-create and after-store hooks write the processes; on create they are stored under
     * the ID that createOrStore assigned.
     */
    @Override
    protected void actionsAfterCreatePO(Sterilizer obj) throws ServerArchipelException {
        final Sterilizer sterilizer = obj;
        storeAllSterilizerProcesses(sterilizer);
    }

    @Override
    protected void actionsAfterStorePO(Sterilizer obj) throws ServerArchipelException {
        final Sterilizer sterilizer = obj;
        storeAllSterilizerProcesses(sterilizer);
    }

    /**
     * Looks up a sterilizer by code and returns an object holding only its ID, its plant and, when
     * set, its business unit. If several rows share the code, only the first returned row is used.
     * The NoDataFoundException for an unknown code is thrown inside the try, so the catch routes
     * it through ExceptionHandlerServer.handle like any other error, and the final null is reached
     * only if that handler returns.
     */
    @Override
    public Sterilizer getSterilizerByCode(String sterilizerCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    " select S.STERILIZER_ID, S.PLANT_ID, S.BUSINESSUNIT_ID from STERILIZER S WHERE S.CODE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, sterilizerCode);

            rs = stmt.executeQuery();
            if (rs.next()) {
                Sterilizer sterilizer = new Sterilizer(rs.getLong(1));
                // Column 2 is PLANT_ID, column 3 is BUSINESSUNIT_ID.
                sterilizer.setPlant(new Plant(rs.getLong(2)));
                long businessUnitID = rs.getLong(3);
                if (!rs.wasNull()) {
                    sterilizer.setBusinessUnit(new BusinessUnit(businessUnitID));
                }
                return sterilizer;
            } else {
                throw new NoDataFoundException(new StringBuilder().append("No Sterilizer found for [sterilizerCode= ").append(sterilizerCode).append("]").toString(), "");

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
