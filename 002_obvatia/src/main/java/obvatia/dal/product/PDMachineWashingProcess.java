/*
 * Persists the links between a machine and the washing processes it runs, with each row identified
 * by the pair (MACHINE_ID, WASHINGPROCESS_ID). The insert, update and delete templates go to the
 * PDPOChild base in the constructor. create, store and remove bind against them with a machine id.
 * That id is either the parent id passed in or the one on the object, as chosen by machine().
 * Reads share one SELECT, and loadInfo narrows it by machine only when the object already names
 * one.
 */
package obvatia.dal.product;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineWashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the washing processes a machine runs (table MACHINEWASHINGPROCESS,
 * child of MACHINE). The id of a MachineWashingProcess is the id of the washing process.
 */
@Repository
public class PDMachineWashingProcess extends PDPOChild<MachineWashingProcess> implements IPDMachineWashingProcess {

    /**
     * The column order here is what query reads by index: washing process, machine, user,
     * timestamp.
     */
    private static final String SELECT = "select WASHINGPROCESS_ID, MACHINE_ID, SYSTEMUSER_ID, TIMESTAMP from MACHINEWASHINGPROCESS ";

    public PDMachineWashingProcess() {
        super("insert into MACHINEWASHINGPROCESS (MACHINE_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
                "update MACHINEWASHINGPROCESS set SYSTEMUSER_ID = ?, TIMESTAMP = ? where MACHINE_ID = ? and WASHINGPROCESS_ID = ?",
                "delete from MACHINEWASHINGPROCESS where MACHINE_ID = ? and WASHINGPROCESS_ID = ?");
        // Deletes every washing process link of one machine.
        REMOVE_ALL = "delete from MACHINEWASHINGPROCESS where MACHINE_ID = ?";
        LOAD = SELECT + "where WASHINGPROCESS_ID = ?";
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, MachineWashingProcess po, long sysUserID) throws Exception {
        // The object is tied to the parent machine before the insert. The id returned is the
        // washing process id it already carries; no new id is generated.
        po.setMachine(new Machine(parentID));
        DbUtils.bind(stmt, parentID, po.getID(), sysUserID, now());
        stmt.executeUpdate();
        return po.getID();
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, MachineWashingProcess po, long sysUserID) throws Exception {
        // The machine id and washing process id are bound last, as the WHERE keys; zero rows
        // updated means the link does not exist.
        DbUtils.bind(stmt, sysUserID, now(), machine(po, parentID), po.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, MachineWashingProcess po) throws SQLException {
        DbUtils.bind(stmt, machine(po, parentID), po.getID());
        if (stmt.executeUpdate() < 1) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Prefers the object's own machine when its id is above zero, otherwise uses the parent id.
     * For example, with no machine set and parentID 5 the result is 5.
     */
    private static long machine(MachineWashingProcess po, long parentID) {
        return po.getMachine() != null && po.getMachine().getID() > 0 ? po.getMachine().getID() : parentID;
    }

    @Override
    protected long getParentID(PersistentObject po) {
        Machine machine = ((MachineWashingProcess) po).getMachine();
        // Returns 0 when no machine is set, which loadInfo reads as "machine unknown".
        return machine != null ? machine.getID() : 0;
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        // For example, washing process 3 on machine 5 gives "washing process 3 of machine 5".
        return po == null ? "" : "washing process " + po.getID() + " of machine " + getParentID(po);
    }

    private ArrayList<MachineWashingProcess> query(String where, Object... params) throws ServerArchipelException {
        ArrayList<MachineWashingProcess> list = new ArrayList<MachineWashingProcess>();
        for (Object[] row : rows(SELECT + where, params)) {
            MachineWashingProcess po = new MachineWashingProcess(toLong(row[0]));
            po.setMachine(new Machine(toLong(row[1])));
            po.setSystemUserID(toLong(row[2]));
            po.setTimestamp(toTimestamp(row[3]));
            // Each loaded object is flagged 'X' before it is returned.
            po.setDbFlag('X');
            list.add(po);
        }
        return list;
    }

    @Override
    public void loadInfo(MachineWashingProcess po) throws ServerArchipelException {
        long machine = getParentID(po);
        // With a known machine both keys are used. Otherwise only the washing process id is used,
        // and the first of any matching rows across machines is taken.
        ArrayList<MachineWashingProcess> found = machine > 0 ? query("where WASHINGPROCESS_ID = ? and MACHINE_ID = ?", po.getID(), machine)
                : query("where WASHINGPROCESS_ID = ?", po.getID());
        if (found.isEmpty()) {
            // When nothing is found, the object is not changed.
            ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
            return;
        }
        po.setMachine(found.get(0).getMachine());
        po.setSystemUserID(found.get(0).getSystemUserID());
        po.setTimestamp(found.get(0).getTimestamp());
    }

    @Override
    public ArrayList<MachineWashingProcess> loadAll(long parentID) throws ServerArchipelException {
        return query("where MACHINE_ID = ? order by WASHINGPROCESS_ID", parentID);
    }
}
