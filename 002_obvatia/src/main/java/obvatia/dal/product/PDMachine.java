/*
 * Persists MACHINE rows, each owned by a plant, together with each machine's compartment and
 * washing-process children. The constructor passes insert, update and delete SQL to PDPOChild and
 * keeps the lock query in an inherited field. create and store share createOrStore, whose bind
 * order follows those statements. After the machine row is written, actionsAfterCreate and
 * actionsAfterStore write the child lists through the generic helpers, and load reads them back by
 * machine ID. getParentID ties a machine to its plant's ID.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineType;
import obvatia.bl.product.MachineWashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDMachine extends PDPOChild<Machine> implements IPDMachine {
	
	/**
	 * The plant ID is the only placeholder, filled by loadAll.
	 */
	private static String getSQLSelectAll() {
		return " select MACHINE_ID, PLANT_ID, CODE, MACHINETYPE_ID, ACTIVE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP "
				+ " from MACHINE "
				+ " where PLANT_ID = ?";
	}
	private static String getSQLSelectOneRecord() {
		return " select MACHINE_ID, PLANT_ID, CODE, MACHINETYPE_ID, ACTIVE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP "
				+ " from MACHINE "
				+ " where MACHINE_ID = ? "; 
	}
	/**
	 * Eight placeholders, one per listed column, matching the create binding in createOrStore.
	 */
	private static String getSQLInsert() {
		return " insert into MACHINE "
				+ " (MACHINE_ID, PLANT_ID, CODE, MACHINETYPE_ID, ACTIVE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values ( "
				+ getParams(8) + " )";
	}
	/**
	 * MACHINE_ID comes last for the WHERE clause, so createOrStore binds it after the seven SET
	 * values on update.
	 */
	private static String getSQLUpdate() {
		return " update MACHINE "
				+ " set "
				+ " PLANT_ID = ?, CODE = ?, MACHINETYPE_ID = ?, ACTIVE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where MACHINE_ID = ? ";
	}
	private static String getSQLDelete() {
    return " delete from MACHINE where MACHINE_ID = ? ";
	}
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from MACHINE where MACHINE_ID = ? for update ";
	}
	
	public PDMachine() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	@Override
	public ArrayList<Machine> loadAll(long plantId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
		ArrayList<Machine> al = null;
    try {
      String loadAll = getSQLSelectAll();
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, plantId);
      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<Machine>();
      while(rs.next()) {
				int index = 1;
        long id = rs.getLong(index++);
        Machine machine = new Machine(id);
        machine.setPlant(new Plant(rs.getLong(index++)));
        machine.setCode(rs.getString(index++));
        // Each row triggers a separate genericLoad of its machine type, so the list holds loaded
        // types rather than bare IDs, at the cost of one extra lookup per machine.
        MachineType machinetype = new MachineType(rs.getLong(index++));
				genericLoad(machinetype);
        machine.setMachinetype(machinetype);
        machine.setActive("Y".equals(rs.getString(index++)));
        machine.setDescription(rs.getString(index++));
				machine.setSystemUserID(rs.getLong(index++));
	      machine.setTimestamp(rs.getTimestamp(index++));
        al.add(machine);
      }
    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
    } finally {
			try {
				DbUtils.close(rs);
				if(stmtLoadAll != null) stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
    return al;
	}

	@Override
	public void load(Machine machine) throws ServerArchipelException {
		int index = 1;
		Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
		ResultSet rs = null;
    // get one record from database specified by key.
    
    try {
			String sqlStatement = getSQLSelectOneRecord(); 
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, machine.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the ID already set on machine, so reading starts at column 2.
				index = 2; 
				machine.setPlant(new Plant(rs.getLong(index++)));
				machine.setCode(rs.getString(index++));
				// Unlike loadAll, only the machine type's ID is set here; the type itself is not
				// loaded.
				machine.setMachinetype(new MachineType(rs.getLong(index++)));
				machine.setActive("Y".equals(rs.getString(index++)));
				machine.setDescription(rs.getString(index++));
				machine.setSystemUserID(rs.getLong(index++));
				machine.setTimestamp(rs.getTimestamp(index++));
				// Child lists are read by machine ID only after the row is found, so a missing
				// machine gets no child lists.
				machine.setAllMachineCompartment(genericLoadAll(machine.getID(), MachineCompartment.class));
				machine.setAllMachineWashingProcess(genericLoadAll(machine.getID(), MachineWashingProcess.class));
			}
			else {
				// This is thrown inside the try, so it goes to ExceptionHandlerServer.handle like
				// any other failure.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
    }finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	/**
	 * inserts or updates a row in the database
	 * on create a new ID is fetched and set on machine
	 */
	public long createOrStore(PreparedStatement stmt, long parentId, Machine machine, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		// On create the new ID is fetched and set on machine before it is bound as the first
		// value, so the caller sees it.
		if (createOperation) {
			try {
        id = getTableNextID(Transaction.getConnection(), "MACHINE");
      } catch(Exception ex) {
        throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
      }
			machine.setID(id);
			stmt.setLong(index++, machine.getID());
		}
		// getPlant and getMachinetype must both be non-null, or a NullPointerException is thrown
		// before the statement runs.
		stmt.setLong(index++, machine.getPlant().getID());
		stmt.setString(index++, machine.getCode());
		stmt.setLong(index++, machine.getMachinetype().getID());
		stmt.setString(index++, machine.isActive() ? "Y" : "N");
		stmt.setString(index++, machine.getDescription());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is the application server's current time.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, machine.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero rows on update means the ID no longer exists. The return value is the new ID on
		// create and 0 on store.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}	
	@Override
	protected void actionsAfterCreate(Machine machine) throws ServerArchipelException {
		// Children are created only after the machine row has been written.
		addAllCompartments(machine);
		addAllWashingProcesses(machine);
	}
	@Override
	protected void actionsAfterStore(Machine machine) throws ServerArchipelException {
		// Both child lists are written against the machine ID; the cast requires each list to be
		// an ArrayList at runtime.
		genericStoreAll(machine.getID(), (ArrayList) machine.getAllMachineCompartment());
		genericStoreAll(machine.getID(), (ArrayList) machine.getAllMachineWashingProcess());
	}
	
	@Override
	public long create(PreparedStatement stmt, long parentId, Machine machine, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentId, machine, sysUserID, true);
	}
	@Override
	public void store(PreparedStatement stmt, long parentId, Machine machine, long sysUserID) throws SQLException {
		createOrStore(stmt, parentId, machine, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po) {
		Machine machine = (Machine) po;
		// The parent is the machine's plant.
		return machine.getPlant().getID();
	}
	
	@Override
	public String getErrorMessage(PersistentObject po) {
		Machine machine = (Machine) po;
		return machine.toString();
	}

	/**
	 * A null or empty list writes nothing. Each remaining entry is linked to machine before
	 * genericCreate, so it refers to this machine.
	 */
	private void addAllCompartments(Machine machine) throws ServerArchipelException {
		List<MachineCompartment> compartments = machine.getAllMachineCompartment();
		if (compartments == null) {
			return;
		}
		if(!compartments.isEmpty()) {
			for (MachineCompartment comp : compartments) {
        // Entries whose DB flag is 'D' are not created.
        if (comp.getDbFlag() != 'D') {
					comp.setMachine(machine);
					genericCreate(comp);
				}
			}
		}		
	}	
	
	/**
	 * Follows the same rules as addAllCompartments: a null or empty list writes nothing, and
	 * entries flagged 'D' are skipped.
	 */
	private void addAllWashingProcesses(Machine machine)throws ServerArchipelException {
		List<MachineWashingProcess> washProcesses = machine.getAllMachineWashingProcess();
		if (washProcesses == null) {
			return;
		}
		if(!washProcesses.isEmpty()) {
			for (MachineWashingProcess wp : washProcesses) {
        if (wp.getDbFlag() != 'D') {
					wp.setMachine(machine);
					genericCreate(wp);
				}	
			}
		}
	}
	
}
