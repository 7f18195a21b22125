/*
 * Maps log process job parts to and from the ABSLOGPROCESSJOBPART table, reading them together
 * with their parent job, plant, workstation, dialog, plant process and mobile device details. The
 * constructor stores the insert, update, delete and single-row select texts for the inherited
 * persistence logic, while getCollection builds its filtered joined query on demand. It uses
 * getDBColumnByProperty to turn filter properties into columns of that query. Create and store
 * share createOrStore, which binds parameters in the column order of the insert and update texts.
 * Every query runs on the connection from Transaction.getConnection(), and failures in the list
 * loaders go to ExceptionHandlerServer.handle.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDAbsLogProcessJobPart extends PersistenceDelegate<AbsLogProcessJobPart> implements IPDAbsLogProcessJobPart {

    /**
     * Fills the inherited statement fields once per instance from the static SQL builders, so the
     * parameter order in createOrStore and the column order in loadInfo must stay in step with
     * those builders.
     */
    public PDAbsLogProcessJobPart() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    // do associations populate
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Returns parts matching the criteria, each with a fresh parent job built from the joined
        // row; the job's warning, error and line counts are counted for this part only, not for
        // the whole job.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        AbsLogProcessJobPart absLogPart = null;
        AbsLogProcessJob abslogprocessjob = null;

        try {
            //----  01 ---- Get the  commonStatement
            String sqlStatement = getSQLSelectAll();
            //----  02 ----  get the where statement
            String sqlWhere = getSQLWhere(sc);
            // getSQLSelectAll already ends with join conditions in its WHERE clause, so any extra
            // filter has to be chained with AND.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            //----  03 ----  Get the order by component
            sqlStatement = sqlStatement.concat(" order by AP.ABSLOGPROCESSJOBPART_ID ASC ");
            //- -04----  now use the stmt
            stmt = con.prepareStatement(sqlStatement);
            // bind variables
            if (sqlWhere != null) {
                // Binding happens only when a filter text exists, because the base query itself
                // has no placeholders.
                doBindVariables(stmt, sc);
            }
            //----  05 ---- execute the query
            rs = stmt.executeQuery();
            // If an exception is raised before this point and handle returns, the method returns
            // null rather than an empty list.
            al = new ArrayList();

            while (rs.next()) {
                // Columns are read by position in the select-list order of getSQLSelectAll: 1 part
                // id, 2 name, 3 timestamp, 4 user, 5 job id, 6-7 plant, 8-9 start and end, 10-12
                // workstation, 13-17 dialog, 18-19 plant process, 20-21 job user and timestamp,
                // 22-24 counts, 25-27 mobile device.
                int index = 1;
                long id = rs.getLong(index++);
                absLogPart = new AbsLogProcessJobPart(id);

                absLogPart.setProcessName(rs.getString(index++));
                absLogPart.setTimestamp(rs.getTimestamp(index++));
                absLogPart.setSystemUserID(rs.getLong(index++));

                long abslogprocessjob_id = rs.getLong(index++);
                // A new job object is built for every row, so two parts of the same job get
                // separate, equal-id job instances.
                abslogprocessjob = new AbsLogProcessJob(abslogprocessjob_id);

                long plant_id = rs.getLong(index++);
                if (rs.wasNull()) {
                    abslogprocessjob.setPlant(null);
                    // When an optional id column is null, its dependent columns are skipped by
                    // advancing index so later reads stay aligned; here the plant code column is
                    // skipped.
                    index++;
                } else {
                    abslogprocessjob.setPlant(new Plant(plant_id));
                    abslogprocessjob.getPlant().setCode(rs.getString(index++));
                }
                Timestamp startTimestamp = rs.getTimestamp(index++);
                abslogprocessjob.setStartTimestamp(startTimestamp);

                Timestamp endTimestamp = rs.getTimestamp(index++);
                if (rs.wasNull()) {
                    abslogprocessjob.setEndTimestamp(null);
                } else {
                    abslogprocessjob.setEndTimestamp(endTimestamp);
                }

                long workstation_id = rs.getLong(index++);
                if (rs.wasNull()) {
                    abslogprocessjob.setWorkstation(null);
                    // A null workstation id skips code and description: after reading column 10
                    // index is 11, and two increments bring it to 13, the dialog id.
                    index++;
                    index++;
                } else {
                    abslogprocessjob.setWorkstation(new Workstation(workstation_id));
                    abslogprocessjob.getWorkstation().setCode(rs.getString(index++));
                    abslogprocessjob.getWorkstation().setDescription(rs.getString(index++));
                }
                long dialog_id = rs.getLong(index++);
                if (rs.wasNull()) {
                    abslogprocessjob.setDialog(null);
                    // Skips the dialog code and its three language description columns, moving
                    // from 14 to 18.
                    index += 4;
                } else {
                    abslogprocessjob.setDialog(new Dialogs(dialog_id));
                    abslogprocessjob.getDialog().setCode(rs.getString(index++));
                    // The nl, ge and en description columns land in description 2, 3 and 4 in that
                    // order.
                    abslogprocessjob.getDialog().setDescription2(rs.getString(index++));
                    abslogprocessjob.getDialog().setDescription3(rs.getString(index++));
                    abslogprocessjob.getDialog().setDescription4(rs.getString(index++));
                }

                long plantprocess_id = rs.getLong(index++);
                if (rs.wasNull()) {
                    abslogprocessjob.setPlantProcess(null);
                    index++;
                } else {
                    abslogprocessjob.setPlantProcess(new PlantProcess(plantprocess_id));
                    // The process object is created only to hold the description from the scalar
                    // subquery; it gets no id.
                    abslogprocessjob.getPlantProcess().setProcess(new obvatia.bl.applicationaccess.Process());
                    abslogprocessjob.getPlantProcess().getProcess().setDescription(rs.getString(index++));
                }

                abslogprocessjob.setSystemUserID(rs.getLong(index++));
                abslogprocessjob.setTimestamp(rs.getTimestamp(index++));

                // Priority 2 lines count as warnings and priority 3 lines as errors, as defined by
                // the subqueries.
                abslogprocessjob.setNoOfWarnings(rs.getLong(index++));
                abslogprocessjob.setNoOfErrors(rs.getLong(index++));
                abslogprocessjob.setNoOfLines(rs.getLong(index++));
                
                long mobileDevice_id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    abslogprocessjob.setMobileDevice(new MobileDevice(mobileDevice_id));
                    abslogprocessjob.getMobileDevice().setCode(rs.getString(index++));
                    abslogprocessjob.getMobileDevice().setDescription(rs.getString(index++));
                }else{
                    // Skips mobile device code and description so the row layout stays consistent
                    // if more columns are appended later.
                    index += 2;
                }

                absLogPart.setAbsLogProcessJob(abslogprocessjob);

                al.add(absLogPart);
            }
            return al;
        } catch (Exception e) {
            // Any failure, including SQL and mapping errors, is passed to the handler; the finally
            // block still closes the result set and statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, AbsLogProcessJobPart po) throws Exception {
        // Reads the single row selected by getSQLSelectOneRecord, whose only parameter is the part
        // id.
        int index = 1;
        AbsLogProcessJobPart abslogprocessjobpart = po;
        stmt.setLong(1, abslogprocessjobpart.getID());

        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code as
                // its vendor code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Column 1 is the part id, which the object already holds, so reading starts at column
            // 2.
            index = 2;
            // Replaces any existing job reference with one holding only its id and this part's
            // line counts.
            abslogprocessjobpart.setAbsLogProcessJob(new AbsLogProcessJob(rs.getLong(index++)));
            abslogprocessjobpart.setProcessName(rs.getString(index++));
            abslogprocessjobpart.getAbsLogProcessJob().setNoOfWarnings(rs.getLong(index++));
            abslogprocessjobpart.getAbsLogProcessJob().setNoOfErrors(rs.getLong(index++));
            abslogprocessjobpart.getAbsLogProcessJob().setNoOfLines(rs.getLong(index++));
            abslogprocessjobpart.setSystemUserID(rs.getLong(index++));
            abslogprocessjobpart.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(AbsLogProcessJobPart po) throws ServerArchipelException {
        AbsLogProcessJobPart abslogprocessjobpart = po;
        // Loads every line whose owner is this part's id and replaces the part's line list with
        // them.
        abslogprocessjobpart.setAllAbsLogProcessJobLines(genericLoadAll(abslogprocessjobpart.getID(), AbsLogProcessJobLine.class));
    }

    @Override
    public long create(PreparedStatement stmt, AbsLogProcessJobPart po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, AbsLogProcessJobPart po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Shared by create and store; the boolean picks between the insert layout, which starts with
     * the id, and the update layout, which ends with it.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        AbsLogProcessJobPart abslogprocessjobpart = (AbsLogProcessJobPart) po;

        if (createOperation) {
            // manual sequence  for table : ABSLOGPROCESSJOBPART
            try {
                // Ids come from a table-based next-id lookup, not a database sequence; any lookup
                // failure is replaced by a localized message and the original cause is dropped.
                id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOBPART");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            // The new id is set on the object before the insert runs, so it keeps that id even if
            // executeUpdate fails.
            abslogprocessjobpart.setID(id);

            stmt.setLong(1, abslogprocessjobpart.getID());
            // Moves past the id placeholder so the remaining binds start at parameter 2 for insert
            // and 1 for update.
            index++;
        }

        //------  fixed properties -------------------
        stmt.setLong(index++, abslogprocessjobpart.getAbsLogProcessJob().getID());
        String procName = abslogprocessjobpart.getProcessName();
        if (procName != null && procName.length() > 90){
            // Names longer than 90 characters are cut to their first 90; a 120-character name
            // keeps characters 0 to 89, and null is written as is.
            procName = procName.substring(0, 90);
        }
        stmt.setString(index++, procName);
        
        // Zero or any positive user id on the object wins; only negative values fall back to the
        // caller's sysUserID.
        if (abslogprocessjobpart.getSystemUserID() > -1) {
            stmt.setLong(index++, abslogprocessjobpart.getSystemUserID());
        } else {
            stmt.setLong(index++, sysUserID);
        }

        // The row timestamp is always the server's current time, whatever timestamp the object
        // carries.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            // Update only: the last placeholder is the WHERE id.
            stmt.setLong(index++, po.getID());
        }
        // store
        int rows = stmt.executeUpdate();

        // An update touching zero rows means the id no longer exists, reported as NO_DATA_FOUND.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // Returns the new id for create and 0 for store.
        return id;
    }

    //------------------------------------------------------------------------------------------
    //--------------------------------------Private methods-------------------------------------
    //------------------------------------------------------------------------------------------
    private static String getSQLSelectAll() {
        // Plant is inner-joined through the WHERE clause, so jobs without a matching plant drop
        // out, while user, workstation, dialog, plant process and mobile device are outer joins on
        // A. SYSTEMUSER is joined only so filters can use SU.USERNAME.
        return "select AP.ABSLOGPROCESSJOBPART_ID,\n"
                + "       AP.PROCESSNAME,\n"
                + "       AP.Timestamp, AP.SYSTEMUSER_ID, \n"
                + "       A.ABSLOGPROCESSJOB_ID,\n"
                + "       P.PLANT_ID,\n"
                + "       P.Code,\n"
                + "       A.STARTTIMESTAMP,\n"
                + "       A.ENDTIMESTAMP,\n"
                + "       w.workstation_id,\n"
                + "       w.code, w.description, \n"
                + "       d.dialog_id,\n"
                + "       d.code,\n"
                + "       d.nldescription,\n"
                + "       d.gedescription,\n"
                + "       d.endescription,\n"
                + "       pp.plantprocess_id,\n"
                + "       (select pr.description "
                + " from process pr where pr.process_id = pp.process_id), \n"
                + "       A.SYSTEMUSER_ID,\n"
                + "       A.TIMESTAMP,       \n"
                + "       (select count(aline.abslogprocessjobline_id)\n"
                + "          from abslogprocessjobline aline\n"
                + "         where aline.abslogprocessjobpart_id = ap.abslogprocessjobpart_id\n"
                + "           and aline.priority = 2) noOfWarningLines,\n"
                + "       (select count(aline.abslogprocessjobline_id)\n"
                + "          from abslogprocessjobline aline\n"
                + "         where aline.abslogprocessjobpart_id = ap.abslogprocessjobpart_id\n"
                + "           and aline.priority = 3) noOfErrorLines,\n"
                + "       (select count(aline.abslogprocessjobline_id)\n"
                + "          from abslogprocessjobline aline\n"
                + "         where aline.abslogprocessjobpart_id = ap.abslogprocessjobpart_id\n"
                + "        ) noOfLines, "
                + " A.MOBILEDEVICE_ID, MD.CODE, MD.DESCRIPTION "
                + "  from abslogprocessjobpart AP, ABSLOGPROCESSJOB A left outer join SYSTEMUSER SU on SU.SYSTEMUSER_ID = A.SYSTEMUSER_ID \n"
                + "  left outer join workstation w on A.Workstation_Id = w.workstation_id \n"
                + "  left outer join dialogs d on A.Dialog_Id = d.dialog_id \n"
                + "  left outer join plantprocess pp on A.Plantprocess_Id = pp.plantprocess_id \n"
                + "  left outer join mobiledevice md on A.MobileDevice_Id = md.MobileDevice_Id,  "
                + " PLANT P \n"
                + " where A.Plant_Id = P.Plant_Id\n"
                + "   and A.Abslogprocessjob_Id = AP.Abslogprocessjob_Id  ";
    }

    @Override
    public String getDBColumnByProperty(String property) {

        // Maps filter property keys, matched exactly and case-sensitively, to aliased columns of
        // getSQLSelectAll; WORKSTATION maps to the code column, not the id.
        if (property.equals("PLANT")) {
            return "A.PLANT_ID";
        }
        if (property.equals("END_TIMESTAMP")) {
            return "A.ENDTIMESTAMP";
        }
        if (property.equals("START_TIMESTAMP")) {
            return "A.STARTTIMESTAMP";
        }
        if (property.equals("DIALOG_CODE")) {
            return "d.code";
        }
        if (property.equals("DIALOG")) {
            return "A.Dialog_Id";
        }
        if (property.equals("PROCESS_ID")) {
            return "pp.process_id";
        }
        if (property.equals("PROCESSNAME")) {
            return "AP.PROCESSNAME";
        }
        if (property.equals("WORSTATION_ID")) {
            return "A.Workstation_Id";
        }
        if (property.equals("WORKSTATION")) {
            return "w.code";
        }
        if (property.equals("WORKSTATION_DESC")) {
            return "w.description";
        }
        if (property.equals("MOBILEDEVICE_ID")) {
            return "A.MOBILEDEVICE_ID";
        }
        if (property.equals("MOBILEDEVICE")) {
            return "MD.CODE";
        }
        if (property.equals("MOBILEDEVICE_DESC")) {
            return "MD.DESCRIPTION";
        }

        if (property.equals("SYSTEMUSER")) {
            return "SU.USERNAME";
        }

        // Unknown keys fail fast instead of producing invalid SQL.
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    private static String getSQLSelectOneRecord() {
        // Column order here must match the reads in loadInfo; the three counts cover this part's
        // lines only.
        return "select AP.ABSLOGPROCESSJOBPART_ID, AP.ABSLOGPROCESSJOB_ID, AP.PROCESSNAME,"
                + "        (select count(aline.abslogprocessjobline_id)\n"
                + "          from abslogprocessjobline aline\n"
                + "         where aline.abslogprocessjobpart_id = ap.abslogprocessjobpart_id\n"
                + "           and aline.priority = 2) noOfWarningLines,\n"
                + "       (select count(aline.abslogprocessjobline_id)\n"
                + "          from abslogprocessjobline aline\n"
                + "         where aline.abslogprocessjobpart_id = ap.abslogprocessjobpart_id\n"
                + "           and aline.priority = 3) noOfErrorLines,\n"
                + "       (select count(aline.abslogprocessjobline_id)\n"
                + "          from abslogprocessjobline aline\n"
                + "         where aline.abslogprocessjobpart_id = ap.abslogprocessjobpart_id\n"
                + "        ) noOfLines,"
                + " AP.SYSTEMUSER_ID, AP.TIMESTAMP  "
                + "    from ABSLOGPROCESSJOBPART AP"
                + " where AP.ABSLOGPROCESSJOBPART_ID = ? ";
    }

    private static String getSQLInsert() {
        // The five placeholders are bound by createOrStore in this column order: id, job id, name,
        // user, timestamp.
        return "insert into ABSLOGPROCESSJOBPART"
                + " (ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP ) values ( "
                + getParams(5) + " )";
    }

    private static String getSQLUpdate() {
        // Parameters run job id, name, user, timestamp, then the WHERE id, matching the non-create
        // path in createOrStore.
        return "update ABSLOGPROCESSJOBPART set "
                + "ABSLOGPROCESSJOB_ID = ?, PROCESSNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where ABSLOGPROCESSJOBPART_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the selected row until the surrounding transaction ends.
        return "select SYSTEMUSER_ID, TIMESTAMP from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID = ? for update ";
    }

    @Override
    public ArrayList getSubProcessNameForLog(long dialog_id, long process_id, long mobiledevice_id, Timestamp fromDate) throws ServerArchipelException {
        // Returns distinct part names for jobs started at or after fromDate, filtered by at most
        // one key; a value of -1 or less marks a key as absent.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        AbsLogProcessJobPart absLogPart = null;

        try {
            // Keys are tried in order dialog, process, mobile device: with dialog_id 5 and
            // process_id 7 only the dialog filter is used.
            if (dialog_id > -1) {
                String sqlStatement =
                        "select distinct processLogPart.Processname\n"
                        + "  from abslogprocessjobpart processLogPart, abslogprocessjob processLog \n"
                        + " where processLogPart.Abslogprocessjob_Id = processLog.abslogprocessjob_id\n"
                        + "   and processLog.Starttimestamp >= ? \n"
                        + "   and processLog.Dialog_Id = ? ";
                stmt = con.prepareStatement(sqlStatement);

                // A null fromDate compares as unknown in SQL, so the query returns no rows.
                stmt.setTimestamp(1, fromDate);
                stmt.setLong(2, dialog_id);
            } else {
                if (process_id > -1) {
                    String sqlStatement =
                            "select distinct processLogPart.Processname\n"
                            + "  from abslogprocessjobpart processLogPart, abslogprocessjob processLog,\n"
                            + "       plantprocess pp\n"
                            + " where processLogPart.Abslogprocessjob_Id = processLog.abslogprocessjob_id\n"
                            + "   and processLog.Starttimestamp >= ? \n"
                            + "   and processLog.Plantprocess_Id = pp.plantprocess_id \n"
                            + "   and pp.process_id = ?";
                    stmt = con.prepareStatement(sqlStatement);

                    stmt.setTimestamp(1, fromDate);
                    stmt.setLong(2, process_id);
                } else if (mobiledevice_id > -1) {
                    String sqlStatement =
                            " select distinct plp.Processname "
                            + "  from abslogprocessjobpart plp, abslogprocessjob pl "
                            + "  where plp.Abslogprocessjob_Id = pl.abslogprocessjob_id "
                            + "   and pl.Starttimestamp >= ? "
                            + "    and pl.mobiledevice_id = ?";

                    stmt = con.prepareStatement(sqlStatement);

                    stmt.setTimestamp(1, fromDate);
                    stmt.setLong(2, mobiledevice_id);

                } else {
                    // With no key given, only jobs with no dialog, no mobile device and no process
                    // are matched; the outer join makes a job without a plant process count as
                    // having no process.
                    String sqlStatement =
                            " select distinct plp.Processname "
                            + "  from abslogprocessjobpart plp, abslogprocessjob pl "
                            + "    left outer join plantprocess pp "
                            + " on pl.Plantprocess_Id = pp.plantprocess_id"
                            + " where plp.Abslogprocessjob_Id = pl.abslogprocessjob_id "
                            + "   and pl.Starttimestamp >= ? "
                            + "    and pl.Dialog_Id is NULL"
                            + "    and pl.mobiledevice_id is NULL "
                            + "  and pp.process_id is NULL";

                    stmt = con.prepareStatement(sqlStatement);

                    stmt.setTimestamp(1, fromDate);
                }
            }

            //- -04----  now use the stmt
            //- -04---- execute the query
            rs = stmt.executeQuery();
            int x = 0;

            while (rs.next()) {
                // Ids here are a running counter 0, 1, 2 and do not refer to database rows; only
                // the name is meaningful.
                absLogPart = new AbsLogProcessJobPart(x++);

                absLogPart.setProcessName(rs.getString(1));

                al.add(absLogPart);
            }
            return al;
        } catch (Exception e) {
            // If handle returns, the list is returned with whatever rows were read before the
            // failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList loadAbsLogProcessJobParts(long absLogProcessJob_id) throws ServerArchipelException {
        // Loads all parts of one job with their lines, in no guaranteed order; the parts do not
        // get a job reference set.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        AbsLogProcessJobPart absLogPart = null;

        try {
            String sqlStatement
                    = "select absPart.Abslogprocessjobpart_Id,\n"
                    + "       absPart.Processname,\n"
                    + "       absPart.Systemuser_Id,\n"
                    + "       absPart.Timestamp\n"
                    + "  from abslogprocessjobpart absPart\n"
                    + " where absPart.abslogprocessjob_id = ? \n ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, absLogProcessJob_id);

            //- -04----  now use the stmt
            //- -04---- execute the query
            rs = stmt.executeQuery();
            while (rs.next()) {

                absLogPart = new AbsLogProcessJobPart(rs.getLong(1));
                absLogPart.setProcessName(rs.getString(2));
                absLogPart.setSystemUserID(rs.getLong(3));
                absLogPart.setTimestamp(rs.getTimestamp(4));
                // Calls genericLoadAll once per part, so the work grows with the number of parts.
                absLogPart.setAllAbsLogProcessJobLines(genericLoadAll(absLogPart.getID(), AbsLogProcessJobLine.class));

                al.add(absLogPart);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Stays an empty list when the job has no parts or when an error occurs before the first
        // row and handle returns.
        return al;
    }
}
