/*
 * Maps AbsLogProcessJob objects to and from rows of ABSLOGPROCESSJOB over the connection of the
 * current Transaction. The constructor's SQL templates and the FIELDS list are shared: LOAD and
 * getCollection both select FIELDS and hand each row to fill, while create and store both bind
 * through createOrStore in the column order of CREATE and STORE. loadDetails only adds codes and
 * descriptions to links that fill has already created, so it gives results only after a load.
 * deleteAbsProcessLog purges old jobs of a plant together with their parts and lines.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the process log jobs (ABSLOGPROCESSJOB): one job per run of a plant process,
 * dialog or mobile device, holding the parts and lines of its log.
 */
@Repository
public final class PDAbsLogProcessJob extends PersistenceDelegate<AbsLogProcessJob> implements IPDAbsLogProcessJob {

    /** Columns read by fill, in this order. */
    private static final String FIELDS = "A.ABSLOGPROCESSJOB_ID, A.PLANT_ID, A.PLANTPROCESS_ID, A.DIALOG_ID, A.WORKSTATION_ID, A.MOBILEDEVICE_ID, "
            + "A.STARTTIMESTAMP, A.ENDTIMESTAMP, "
            + "(select count(*) from ABSLOGPROCESSJOBLINE L, ABSLOGPROCESSJOBPART P where L.ABSLOGPROCESSJOBPART_ID = P.ABSLOGPROCESSJOBPART_ID "
            + " and P.ABSLOGPROCESSJOB_ID = A.ABSLOGPROCESSJOB_ID and L.PRIORITY = 2) NOOFWARNINGS, "
            + "(select count(*) from ABSLOGPROCESSJOBLINE L, ABSLOGPROCESSJOBPART P where L.ABSLOGPROCESSJOBPART_ID = P.ABSLOGPROCESSJOBPART_ID "
            + " and P.ABSLOGPROCESSJOB_ID = A.ABSLOGPROCESSJOB_ID and L.PRIORITY = 3) NOOFERRORS, "
            + "(select count(*) from ABSLOGPROCESSJOBLINE L, ABSLOGPROCESSJOBPART P where L.ABSLOGPROCESSJOBPART_ID = P.ABSLOGPROCESSJOBPART_ID "
            + " and P.ABSLOGPROCESSJOB_ID = A.ABSLOGPROCESSJOB_ID) NOOFLINES, "
            + "A.SYSTEMUSER_ID, A.TIMESTAMP ";

    /**
     * createOrStore binds the ten CREATE columns, and the nine STORE columns followed by the id,
     * in this same order; LOAD uses the alias A that FIELDS needs.
     */
    public PDAbsLogProcessJob() {
        CREATE = "insert into ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, PLANT_ID, PLANTPROCESS_ID, DIALOG_ID, WORKSTATION_ID, MOBILEDEVICE_ID, "
                + "STARTTIMESTAMP, ENDTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
        STORE = "update ABSLOGPROCESSJOB set PLANT_ID = ?, PLANTPROCESS_ID = ?, DIALOG_ID = ?, WORKSTATION_ID = ?, MOBILEDEVICE_ID = ?, "
                + "STARTTIMESTAMP = ?, ENDTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOGPROCESSJOB_ID = ?";
        LOAD = "select " + FIELDS + " from ABSLOGPROCESSJOB A where A.ABSLOGPROCESSJOB_ID = ?";
        REMOVE = "delete from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ?";
    }

    /**
     * Translates five property names to columns of alias A, the alias every select here uses; any
     * other name throws IllegalArgumentException, and a null name throws NullPointerException at
     * the first equals.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("PLANT")) {
            return "A.PLANT_ID";
        }
        if (property.equals("PLANTPROCESS")) {
            return "A.PLANTPROCESS_ID";
        }
        if (property.equals("DIALOG")) {
            return "A.DIALOG_ID";
        }
        if (property.equals("START_TIMESTAMP")) {
            return "A.STARTTIMESTAMP";
        }
        if (property.equals("END_TIMESTAMP")) {
            return "A.ENDTIMESTAMP";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Fills the job from the columns of FIELDS; linked objects carry their id only.
     */
    private static void fill(ResultSet rs, AbsLogProcessJob job) throws SQLException {
        // Index walk: columns 1 to 6 are the job id and link ids, 7 and 8 start and end, 9 to 11
        // the warning, error and line counts, 12 the user and 13 the timestamp.
        int index = 1;
        job.setID(rs.getLong(index++));
        // Each link id is read and then wasNull is checked at once, so a NULL column gives a null
        // link instead of an object with id 0.
        long id = rs.getLong(index++);
        job.setPlant(rs.wasNull() ? null : new Plant(id));
        id = rs.getLong(index++);
        job.setPlantProcess(rs.wasNull() ? null : new PlantProcess(id));
        id = rs.getLong(index++);
        job.setDialog(rs.wasNull() ? null : new Dialogs(id));
        id = rs.getLong(index++);
        job.setWorkstation(rs.wasNull() ? null : new Workstation(id));
        id = rs.getLong(index++);
        job.setMobileDevice(rs.wasNull() ? null : new MobileDevice(id));
        job.setStartTimestamp(rs.getTimestamp(index++));
        job.setEndTimestamp(rs.getTimestamp(index++));
        // Warnings count lines of priority 2, errors lines of priority 3, and the line total
        // counts lines of every priority across all parts of the job.
        job.setNoOfWarnings(rs.getLong(index++));
        job.setNoOfErrors(rs.getLong(index++));
        job.setNoOfLines(rs.getLong(index++));
        job.setSystemUserID(rs.getLong(index++));
        job.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public ArrayList<AbsLogProcessJob> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<AbsLogProcessJob> al = new ArrayList<AbsLogProcessJob>();
        try {
            // The always-true 0=0 lets any criteria clause be appended with a plain and.
            String sql = "select " + FIELDS + " from ABSLOGPROCESSJOB A where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sql = sql + " and " + sqlWhere;
            }
            // Newest start first; the id breaks ties between jobs started at the same instant.
            sql = sql + " order by A.STARTTIMESTAMP desc, A.ABSLOGPROCESSJOB_ID desc";
            stmt = con.prepareStatement(sql);
            // Variables are bound only when a clause was added, since without one the statement
            // has no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                AbsLogProcessJob job = new AbsLogProcessJob();
                fill(rs, job);
                al.add(job);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement but not the connection, which belongs to the
            // Transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, AbsLogProcessJob job) throws Exception {
        // The id is the only placeholder, matching LOAD; the statement is prepared and closed by
        // the caller, so only the result set is closed here.
        stmt.setLong(1, job.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // A missing row raises an SQLException with the NO_DATA_FOUND code instead of leaving
            // the job half filled.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            fill(rs, job);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads of the linked rows that the process log viewer shows: plant, process, dialog, workstation, device. */
    private static final String DETAILS = "select P.CODE, P.NAME, PR.PROCESS_ID, PR.DESCRIPTION, D.CODE, D.DESCRIPTION, W.CODE, W.DESCRIPTION, M.CODE, M.DESCRIPTION "
            + "from ABSLOGPROCESSJOB A left join PLANT P on P.PLANT_ID = A.PLANT_ID "
            + "left join PLANTPROCESS PP on PP.PLANTPROCESS_ID = A.PLANTPROCESS_ID left join PROCESS PR on PR.PROCESS_ID = PP.PROCESS_ID "
            + "left join DIALOGS D on D.DIALOG_ID = A.DIALOG_ID left join WORKSTATION W on W.WORKSTATION_ID = A.WORKSTATION_ID "
            + "left join MOBILEDEVICE M on M.MOBILEDEVICE_ID = A.MOBILEDEVICE_ID where A.ABSLOGPROCESSJOB_ID = ?";

    /**
     * Fills the codes and descriptions of the linked plant, process of the plant process, dialog,
     * workstation and mobile device, which the log viewer prints.
     */
    @Override
    public void loadDetails(AbsLogProcessJob job) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The left joins keep the row when a link column is NULL, so any existing job gives
            // exactly one row, with NULL codes for absent links.
            stmt = Transaction.getConnection().prepareStatement(DETAILS);
            DbUtils.bind(stmt, job.getID());
            rs = stmt.executeQuery();
            // An unknown id leaves the job untouched instead of failing.
            if (!rs.next()) {
                return;
            }
            // Only links that fill created are filled; a null link stays null.
            if (job.getPlant() != null) {
                job.getPlant().setCode(rs.getString(1));
                job.getPlant().setName(rs.getString(2));
            }
            // Column 3 is read right before the wasNull test, because wasNull reports on the last
            // column read; the process is only built when the plant process row points to one.
            long processID = rs.getLong(3);
            if (job.getPlantProcess() != null && !rs.wasNull()) {
                obvatia.bl.applicationaccess.Process process = new obvatia.bl.applicationaccess.Process(processID);
                process.setDescription(rs.getString(4));
                job.getPlantProcess().setProcess(process);
            }
            if (job.getDialog() != null) {
                job.getDialog().setCode(rs.getString(5));
                job.getDialog().setDescription(rs.getString(6));
            }
            if (job.getWorkstation() != null) {
                job.getWorkstation().setCode(rs.getString(7));
                job.getWorkstation().setDescription(rs.getString(8));
            }
            if (job.getMobileDevice() != null) {
                job.getMobileDevice().setCode(rs.getString(9));
                job.getMobileDevice().setDescription(rs.getString(10));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long create(PreparedStatement stmt, AbsLogProcessJob job, long sysUserID) throws Exception {
        // Both paths share createOrStore; only create returns the new id.
        return createOrStore(stmt, job, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, AbsLogProcessJob job, long sysUserID) throws Exception {
        createOrStore(stmt, job, sysUserID, false);
    }

    /**
     * Writes SQL NULL for a missing link or one with id 0 or below, e.g. a Plant with id 0; fill
     * turns such NULLs back into null links.
     */
    private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException {
        if (po == null || po.getID() <= 0) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /**
     * Binds the job to the insert (new id first) or to the update (id last). The user of the job
     * is kept when it has one.
     */
    private long createOrStore(PreparedStatement stmt, AbsLogProcessJob job, long sysUserID, boolean create) throws Exception {
        int index = 1;
        long id = 0;
        if (create) {
            // The new id is taken on the transaction's connection and set on the job before the
            // insert runs.
            id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOB");
            job.setID(id);
            stmt.setLong(index++, id);
        }
        setID(stmt, index++, job.getPlant());
        setID(stmt, index++, job.getPlantProcess());
        setID(stmt, index++, job.getDialog());
        setID(stmt, index++, job.getWorkstation());
        setID(stmt, index++, job.getMobileDevice());
        stmt.setTimestamp(index++, job.getStartTimestamp());
        stmt.setTimestamp(index++, job.getEndTimestamp());
        // Example: a job with user 12 keeps 12; a job with user 0, called with sysUserID 7, is
        // written with 7.
        stmt.setLong(index++, job.getSystemUserID() > 0 ? job.getSystemUserID() : sysUserID);
        // One instant is written to TIMESTAMP and, after the statement succeeds, set on the job,
        // so the object matches the row.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        stmt.setTimestamp(index++, now);
        if (!create) {
            stmt.setLong(index++, job.getID());
        }
        // An update that touches no row means the id no longer exists and fails with
        // NO_DATA_FOUND; the insert is not checked this way.
        if (stmt.executeUpdate() == 0 && !create) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        job.setTimestamp(now);
        // For store the answer is 0, since id is only assigned on create.
        return id;
    }

    @Override
    public void updateAbsLogProcessJobForEndTimestamp(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Only ENDTIMESTAMP changes, to the server clock; TIMESTAMP keeps its value, and an
            // unknown id updates nothing without an error.
            stmt = con.prepareStatement("update ABSLOGPROCESSJOB set ENDTIMESTAMP = ? where ABSLOGPROCESSJOB_ID = ?");
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, id);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes the process log jobs started before the date, with their parts and lines, of the
     * plant of the plant process and those without plant. Answers the number of jobs deleted.
     */
    @Override
    public int deleteAbsProcessLog(Date dateFrom, PlantProcess plantProcess) throws ServerArchipelException {
        String jobs = "select A.ABSLOGPROCESSJOB_ID from ABSLOGPROCESSJOB A where (nvl(A.PLANT_ID, 0) = 0 or A.PLANT_ID = ?) and A.STARTTIMESTAMP < ?";
        String parts = "select P.ABSLOGPROCESSJOBPART_ID from ABSLOGPROCESSJOBPART P where P.ABSLOGPROCESSJOB_ID in (" + jobs + ")";
        // plantProcess and its plant must not be null; a NullPointerException here comes before
        // any delete runs.
        long plantId = plantProcess.getPlant().getID();
        // Lines go first, then parts, then jobs: the line and part deletes find their rows through
        // the job select, which would match nothing once the jobs were gone. Example: plant 5
        // removes jobs of plant 5 and jobs without plant started before dateFrom, while jobs of
        // plant 6 stay.
        delete("delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBPART_ID in (" + parts + ")", plantId, dateFrom);
        delete("delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID in (" + jobs + ")", plantId, dateFrom);
        // Only this job count is answered; deleted lines and parts are not counted. A job
        // qualifies when its plant is NULL, 0 or the given plant.
        return delete("delete from ABSLOGPROCESSJOB where (nvl(PLANT_ID, 0) = 0 or PLANT_ID = ?) and STARTTIMESTAMP < ?", plantId, dateFrom);
    }

    /**
     * Each statement passed in has exactly two placeholders, plant id then date, even when they
     * sit inside nested selects.
     */
    private int delete(String sql, long plantId, Date dateFrom) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plantId);
            stmt.setDate(2, dateFrom);
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        // Reached only when handle returns after a failure instead of throwing.
        return 0;
    }
}
