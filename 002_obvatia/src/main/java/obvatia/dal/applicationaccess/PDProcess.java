/*
 * Reads PROCESS rows into Process objects; creating and storing are not supported, so the table is
 * read-only through this class. loadInfo fills one process through the inherited LOAD query.
 * getCollection lists processes filtered by SelectionCriteria, whose property names
 * getDBColumnByProperty translates. getProcessesForProcessLog lists the distinct processes that
 * appear in process logs for plants the current session user can reach through user group and
 * business unit.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Process;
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
public final class PDProcess extends PersistenceDelegate<Process> implements
        IPDProcess {
    public PDProcess() {
        // Only LOAD is set; no insert, update, delete or lock SQL is defined.
        LOAD = "select process_id, description, active from PROCESS where process_id = ? ";
    }

    /**
     * Loads all information for the Process object.<br>
     * 
     * @param stmt
     *            PreparedStatement : the statement used to retrieve
     *            information.
     * @param obj
     *            Process : the object to retrieve information to.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Process obj) throws Exception {
        Process process = obj;
        // The process id is the only parameter, and columns are read from 2 because column 1
        // repeats the id.
        stmt.setLong(1, process.getID());
        ResultSet rs = null;

        try {
            rs = stmt.executeQuery();

            if (rs.next()) {
                process.setDescription(rs.getString(2));
                // Only "Y" means active. The column must be non-null here, since equals is called
                // on the read value.
                process.setActive(rs.getString(3).equals("Y"));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Recover all persistent objects from the database.<br>
     * 
     * @param sc
     *            SelectionCriteria describing the condition to be used in the
     *            sql statement that recovers all persistent objects
     * @return Collection containing all the DataLayer objects
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // With no criteria the query has no WHERE clause and returns every process.
            String sqlStatement = new StringBuilder().append(
                    "SELECT process_id, description, active FROM PROCESS")
                    .toString();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                Process process = new Process(id);
                process.setDescription(rs.getString(2));
                // Putting the literal first makes a NULL active column read as inactive instead of
                // failing.
                process.setActive(("Y".equals(rs.getString(3))));
                al.add(process);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only active and process_id can be used in criteria; description and any other property
        // throw IllegalArgumentException.
        if (property.equals("active"))
            return "ACTIVE";
        else if (property.equals("process_id"))
            return "PROCESS_ID";
        else
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public ArrayList getProcessesForProcessLog(Timestamp fromDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            // The joins run log → plant process → process, and log plant → business unit →
            // business units per user group → user group → system user. DISTINCT keeps one row per
            // process even when many logs or groups match.
            String sqlStatement = new StringBuilder()
                    .append("select distinct p.description, p.process_id \n")
                    .append(" from abslogprocessjob processLog, \n")
                    .append("      plantprocess pp, process p,\n")
                    .append("      businessunitsperusergroup buPerU, businessunit bu, usergroup ug, systemuser su \n")
                    .append("  where processLog.Plantprocess_Id = pp.plantprocess_id and\n")
                    .append("        pp.process_id = p.process_id and\n")
                    .append("        processLog.Plant_Id = bu.plant_id and bu.businessunit_id = buPerU.Businessunit_Id and\n")
                    .append("        buPerU.Usergroup_Id = ug.usergroup_id and\n")
                    .append("        su.usergroup_id = ug.usergroup_id and\n")
                    .append("        su.systemuser_id = ? ").toString();
            stmt = con.prepareStatement(sqlStatement);
            // The bound user is the one in the current session profile, so results depend on who
            // is logged in.
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Columns are description first and id second; only the description is filled on
                // each Process.
                long id = rs.getLong(2);
                Process process = null;

                process = new Process(id);

                process.setDescription(rs.getString(1));
                al.add(process);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Not supported; always returns -1.
     */
    @Override
    @Deprecated
    public long create(PreparedStatement stmt, Process po, long sysUserID)
            throws Exception {
        // Callers get -1 instead of a generated id because no insert SQL exists for processes.
        return -1;
    }

    /**
     * Not supported; does nothing.
     */
    @Override
    @Deprecated
    public void store(PreparedStatement stmt, Process obj, long sysUserID)
            throws Exception {

    }
}
