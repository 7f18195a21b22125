/*
 * Reads and writes plant department rows over JDBC, using the connection from Transaction for
 * every method except getAllPlantDepartmentWithDefaults, which takes its own. Single-row work goes
 * through the insert, update and delete texts given to the parent, with create and store binding
 * their parameters and the after-create and after-store hooks keeping two plant-wide rules: one
 * default department and one internet work order department per plant. The remaining methods are
 * queries that build lists of PlantDepartment objects or DTOs, filled only with the columns each
 * query selects. Errors inside the methods are caught and passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.CustomerUserInstructionExclPlantDep;
import obvatia.bl.applicationaccess.GeneralUserInstructionExclPlantDep;
import obvatia.bl.applicationaccess.OptimaNorm;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantDepartmentFinMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PAPlantDepartmentDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPlantDepartment extends PDPOChild<PlantDepartment> implements IPDPlantDepartment {

	/**
	 * Column order here must match the order readDataIntoObject reads by index: id, code,
	 * description, default flag, system user, plant, timestamp, internet work order flag.
	 */
	private static final String LOAD = "select plantdepartment_id, code, description, defaultplantdepartment, "
			+ " systemuser_id, plant_id " + "\t, timestamp, useoninternetworkorder " + "from PLANTDEPARTMENT "
			+ "where plantdepartment_id = ? ";

	public PDPlantDepartment() {
		// create and store bind their parameters in the order of these insert and update texts; in
		// the update the id comes last because it sits in the WHERE clause.
		super("insert into PLANTDEPARTMENT (plantdepartment_id, code, description, defaultplantdepartment, systemuser_id, plant_id "
				+ "\t, timestamp, useoninternetworkorder)" + " values (?, ?, ?, ?, ?, ?, ?, ?)",
				"update PLANTDEPARTMENT set code = ?, description = ?, defaultplantdepartment = ?, systemuser_id = ?, "
						+ " \tplant_id = ?, timestamp = ? , useoninternetworkorder = ? "
						+ "  where plantdepartment_id = ?",
				"delete from PLANTDEPARTMENT where plantdepartment_id = ?");

		// Holds the same eight columns in the same order as LOAD and the insert.
		TABLE_FIELDS = " plantdepartment_id, code, description, defaultplantdepartment, systemuser_id, plant_id "
				+ " , timestamp, useoninternetworkorder";
	}

	@Override
	protected void actionsAfterCreate(PlantDepartment obj) throws ServerArchipelException {
		// A new department gets exactly the same follow-up work as an updated one.
		actionsAfterStore(obj);
	}

	@Override
	protected void actionsAfterStore(PlantDepartment obj) throws ServerArchipelException {
		PlantDepartment pd = obj;
		// This department keeps its own flag; only the plant's other departments are cleared.
		if (pd.isUseOnInternetWO()) {
			setNotCheckedUseOnInternetWO(obj);
		}

		// save optima norms
		genericStoreAll(pd.getID(), pd.getAllOptimaNorms());

		// save plant department Finishing Methods
		genericStoreAll(pd.getID(), pd.getAllFinishingMethods());

		// Departments that are not the default need no further work; the child lists above are
		// stored in either case.
		if (!pd.isDefault()) {
			return;
		}
		// if this is a default plant department then change the default property of
		// other plant departments
		ArrayList restPD = loadAll(pd.getPlant().getID());
		if (restPD == null || restPD.size() == 0) {
			return;
		}
		Iterator it = restPD.iterator();
		while (it.hasNext()) {
			// check is this plant department is default
			PlantDepartment pd1 = (PlantDepartment) it.next();
			// Only other departments that still carry the default flag are rewritten, so a plant
			// with departments 3 (default) and 7 (just stored as default) ends with only 7
			// flagged.
			if (pd1.isDefault() && pd.getID() != pd1.getID()) {
				pd1.setDefault(false);
				// loadAll builds departments without a plant, and getParentID reads the plant to
				// get the parent id, so the plant is set back before storing.
				pd1.setPlant(pd.getPlant());
				store(pd1);
			}
		}
	}

	/**
	 * Only one plant department of a plant may be used on internet work orders:
	 * clears that flag on all other plant departments of the same plant.
	 * 
	 * @param obj the plant department that keeps the flag
	 * @throws ServerArchipelException
	 */
	private void setNotCheckedUseOnInternetWO(PersistentObject obj) throws ServerArchipelException {
		PlantDepartment pd = (PlantDepartment) obj;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The stored department itself is excluded by id, so its own value, written by create
			// or store, is left as it was.
			String sqlStatement = "update PLANTDEPARTMENT set useoninternetworkorder = 'N' "
					+ "where PLANT_ID = ? AND PLANTDEPARTMENT_ID <> ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pd.getPlant().getID());
			stmt.setLong(2, pd.getID());
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantDepartment po, int idx) throws SQLException {
		PlantDepartment plantDepartment = po;
		// idx is advanced after each column so the method returns the position after the last
		// column read, letting a caller read further columns from the same row.
		plantDepartment.setID(rs.getLong(idx++));
		plantDepartment.setCode(rs.getString(idx++));
		plantDepartment.setDescription(rs.getString(idx++));

		String str = rs.getString(idx++);
		// Any value other than "Y" gives false; getString returns null for SQL NULL, and calling
		// equals on it throws NullPointerException, so this column and the internet work order
		// column are expected to be non-null.
		plantDepartment.setDefault(str.equals("Y") ? true : false);
		plantDepartment.setSystemUserID(rs.getLong(idx++));
		plantDepartment.setPlant(new Plant(rs.getLong(idx++)));
		plantDepartment.setTimestamp(rs.getTimestamp(idx++));
		plantDepartment.setUseOnInternetWO(rs.getString(idx++).equals("Y") ? true : false);
		return idx;
	}

	@Override
	public void load(PlantDepartment obj) throws ServerArchipelException {
		// Plain load always brings the optima norms and finishing methods along.
		loadPlantDepartment(obj, true);
	}

	@Override
	public void loadPlantDepartment(PlantDepartment obj, boolean loadDetail) throws ServerArchipelException {
		PlantDepartment plantDepartment = obj;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, plantDepartment.getID());
			rs = stmt.executeQuery();
			// No matching id is reported as an SQLException carrying NO_DATA_FOUND, which the
			// catch below passes to ExceptionHandlerServer.handle.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readDataIntoObject(rs, obj, 1);

			// With loadDetail false the two child lists are left as they were on the object,
			// saving two further queries.
			if (loadDetail) {
				// load optima norms
				plantDepartment.setAllOptimaNorms(genericLoadAll(plantDepartment.getID(), OptimaNorm.class));
				// load the plant department finishing methods
				plantDepartment.setAllFinishingMethods(
						genericLoadAll(plantDepartment.getID(), PlantDepartmentFinMethod.class));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList loadAll(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList plantDepartments = new ArrayList();
		PlantDepartment pd = null;
		try {
			// one row per optima norm; plant departments without norms come as a single row
			String loadAllOpt = "SELECT P.PLANTDEPARTMENT_ID, P.CODE, P.DESCRIPTION, P.DEFAULTPLANTDEPARTMENT, P.SYSTEMUSER_ID, P.TIMESTAMP, P.USEONINTERNETWORKORDER,\n"
					+ "  A.DAY_ID, A.NORMQUANTITY, A.SYSTEMUSER_ID, A.TIMESTAMP,\n"
					+ " (SELECT B.CODE FROM DAY_DESC B WHERE B.DAY_ID = A.DAY_ID AND B.LANGUAGE_ID = ?)\n"
					+ " ,C.DAYNUMBER \n"
					+ " FROM PLANTDEPARTMENT P LEFT OUTER JOIN (OPTIMANORM A JOIN DAY C ON A.DAY_ID = C.DAY_ID ) ON P.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID \n"
					+ " WHERE PLANT_ID = ? ORDER BY P.PLANTDEPARTMENT_ID";
			stmtLoadAll = con.prepareStatement(loadAllOpt);
			// The language placeholder comes first because the day-code subselect appears before
			// the WHERE clause in the text.
			stmtLoadAll.setLong(1, this.getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(2, plantID);
			rs = stmtLoadAll.executeQuery();
			// Tracks the department of the previous row; rows arrive sorted by department id, so
			// all rows of one department are adjacent.
			long idPD = 0;
			while (rs.next()) {
				int i = 1;
				// A new id starts a new department; the same id means the row only adds another
				// norm. Example: department 10 with two norms gives two rows, the first creates
				// the department with norm one and the second appends norm two.
				if (idPD != rs.getLong(i)) {
					// Column 1 is read again here with i++, because the comparison above read it
					// without advancing i.
					idPD = rs.getLong(i++);
					pd = new PlantDepartment(idPD);
					pd.setCode(rs.getString(i++));
					pd.setDescription(rs.getString(i++));

					pd.setDefault((rs.getString(i++).equals("Y")) ? true : false);
					pd.setSystemUserID(rs.getLong(i++));
					pd.setTimestamp(rs.getTimestamp(i++));
					pd.setUseOnInternetWO((rs.getString(i++).equals("Y")) ? true : false);

					// load optima norms
					long day = rs.getLong(i++);

					// The outer join gives NULL norm columns for a department without norms, so no
					// norm list is set for it.
					if (!rs.wasNull()) {
						ArrayList al = new ArrayList();
						OptimaNorm optimanorm = new OptimaNorm();
						optimanorm.setPlantDepartmentID(idPD);
						optimanorm.setDay(new Day(day));
						optimanorm.setNormQuantity(rs.getLong(i++));
						optimanorm.setSystemUserID(rs.getLong(i++));
						optimanorm.setTimestamp(rs.getTimestamp(i++));
						optimanorm.getDay().addCode(new DescriptionObject('X',
								this.getSession().getCurrentLanguage(), rs.getString(i++)));
						optimanorm.getDay().setDayNumber((byte) rs.getInt(i++));
						al.add(optimanorm);
						pd.setAllOptimaNorms(al);
					}

					plantDepartments.add(pd);
				} else {
					// Skips the seven department columns already read on the first row, moving i
					// from 1 to 8, the day id.
					i += 7;
					OptimaNorm optimanorm = new OptimaNorm();
					optimanorm.setPlantDepartmentID(idPD);
					optimanorm.setDay(new Day(rs.getLong(i++)));
					optimanorm.setNormQuantity(rs.getLong(i++));
					optimanorm.setSystemUserID(rs.getLong(i++));
					optimanorm.setTimestamp(rs.getTimestamp(i++));
					optimanorm.getDay().addCode(new DescriptionObject('X',
							this.getSession().getCurrentLanguage(), rs.getString(i++)));
					optimanorm.getDay().setDayNumber((byte) rs.getInt(i++));
					// A department reaches this branch only when it has norms, since a norm-less
					// department yields a single row, so its first row has already set the list
					// appended to here.
					pd.getAllOptimaNorms().add(optimanorm);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return plantDepartments;
	}

	/**
	 * Loads information on plant departments as combo box values (id, code,
	 * description).
	 * 
	 * @param plantID
	 *            the id of the plant
	 * @return ArrayList holding plant department combo boxes.
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<PlantDepartment> loadAllForCombo(long plantID) throws ServerArchipelException {
		ArrayList<PlantDepartment> plantDepartments = null;

		// A plant id of zero or less returns null without querying, while a valid plant with no
		// departments returns an empty list.
		if (plantID <= 0) {
			return plantDepartments;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		plantDepartments = new ArrayList<>();
		PlantDepartment po = null;

		try {
			String sqlStatement = "SELECT pd.plantdepartment_id, pd.code, pd.description \n"
					+ "FROM plantdepartment pd \n"
					+ "WHERE pd.plant_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Only id, code and description are filled; defaults, flags, plant and child lists
				// stay unset.
				po = new PlantDepartment(rs.getLong(1));
				po.setCode(rs.getString(2));
				po.setDescription(rs.getString(3));
				plantDepartments.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return plantDepartments;
	}

	@Override
	public ArrayList getAllFromOtherPlants(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList plantDepartments = new ArrayList();
		PlantDepartment pd = null;
		try {
			stmtLoadAll = con
					.prepareStatement("select plantdepartment_id, code, description, defaultplantdepartment,\n"
							+ "systemuser_id, timestamp, useoninternetworkorder\n"
							+ "from plantdepartment where plant_id != ?");

			// Selects every department whose plant differs from the given one, so the result spans
			// all other plants at once.
			stmtLoadAll.setLong(1, plantID);
			rs = stmtLoadAll.executeQuery();
			while (rs.next()) {
				pd = new PlantDepartment(rs.getLong(1));
				pd.setCode(rs.getString(2));
				pd.setDescription(rs.getString(3));
				pd.setDefault((rs.getString(4).equals("Y")) ? true : false);
				pd.setSystemUserID(rs.getLong(5));
				pd.setTimestamp(rs.getTimestamp(6));
				pd.setUseOnInternetWO((rs.getString(7).equals("Y")) ? true : false);

				// load Optima norms
				pd.setAllOptimaNorms(genericLoadAll(pd.getID(), OptimaNorm.class));

				// load the plant department finishing methods
				pd.setAllFinishingMethods(genericLoadAll(pd.getID(), PlantDepartmentFinMethod.class));
				plantDepartments.add(pd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return plantDepartments;
	}

	@Override
	public ArrayList loadAllWithBUCheck() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList plantDepartments = new ArrayList();
		PlantDepartment pd = null;
		String sqlStatement;
		int i;
		try {
			// Finds plants whose business units manage stockrooms that service the session's
			// current business unit, and returns the departments of those plants.
			sqlStatement = "select plantdepartment_id, code, description \n"
					+ "  from plantdepartment where plant_id in "
					+ "(select bu.plant_id "
					+ "from businessunit bu, stockroom st, stockroomsservicingbu ssbu "
					+ "where bu.businessunit_id = st.managedbybu_id "
					+ "and st.stockroom_id = ssbu.stockroom_id "
					+ "and ssbu.businessunit_id = ?)";
			stmtLoadAll = con.prepareStatement(sqlStatement);
			i = 1;
			// The only parameter is the current business unit taken from the session.
			stmtLoadAll.setLong(i++, this.getSession().getCurrentBusinessUnit().getID());
			rs = stmtLoadAll.executeQuery();
			while (rs.next()) {
				i = 1;
				pd = new PlantDepartment(rs.getLong(i++));
				pd.setCode(rs.getString(i++));
				pd.setDescription(rs.getString(i++));
				plantDepartments.add(pd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return plantDepartments;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PlantDepartment po, long sysUserID)
			throws SQLException {
		PlantDepartment plantDepartment = po;
		long id = 0;
		try {
			// The new id comes from getTableNextID before the insert; any failure there is turned
			// into an SQLException with the resource message so the caller's SQL error path
			// handles it.
			id = getTableNextID(Transaction.getConnection(), "PLANTDEPARTMENT");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
		}
		stmt.setLong(1, id);
		stmt.setString(2, plantDepartment.getCode());
		stmt.setString(3, plantDepartment.getDescription());
		stmt.setString(4, plantDepartment.isDefault() ? "Y" : "N");
		stmt.setLong(5, sysUserID);
		// The parent id passed in is written as the plant id.
		stmt.setLong(6, parentID);
		// The timestamp is the current time, not the value held on the object; store does the
		// same.
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setString(8, plantDepartment.isUseOnInternetWO() ? "Y" : "N");

		stmt.execute();
		// The generated id is returned so the caller can use it for the new object.
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PlantDepartment po, long sysUserID)
			throws SQLException {
		int rows;
		PlantDepartment plantDepartment = po;
		int index = 1;
		stmt.setString(index++, plantDepartment.getCode());
		stmt.setString(index++, plantDepartment.getDescription());
		stmt.setString(index++, plantDepartment.isDefault() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setLong(index++, parentID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, plantDepartment.isUseOnInternetWO() ? "Y" : "N");

		stmt.setLong(index++, po.getID());

		// Zero updated rows means no row had this id, reported as NO_DATA_FOUND.
		rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		PlantDepartment pd = (PlantDepartment) po;
		// Builds the message from two resource texts with the department code between them.
		return getResourceBundle().getString("Plant_department") + " " + pd.getCode() + " "
				+ getResourceBundle().getString("cannot_be_saved_1");
	}

	@Override
	protected long getParentID(PersistentObject po) {
		PlantDepartment pd = (PlantDepartment) po;
		// The plant is the parent, so a department without a plant set throws NullPointerException
		// here.
		return pd.getPlant().getID();
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only "plant", "code" and "description" map to columns, for example "plant" gives
		// "PLANT_ID"; any other name, including wrong case, throws IllegalArgumentException.
		if (property.equals("plant")) {
			return "PLANT_ID";
		} else if (property.equals("code")) {
			return "CODE";
		} else if (property.equals("description")) {
			return "DESCRIPTION";
		}

		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Loads plant departments for customer.
	 * 
	 * @param customerID
	 *            the id for the customer
	 * @return data for the plant departments
	 */
	@Override
	public ArrayList getAllPlantDepartmentPerCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantDepartment plantDepartment = null;
		int index;
		ArrayList al = null;
		String sqlStatement;
		try {
			// The first branch takes the department set on the customer itself; the second matches
			// department ids against the ids of the customer's DEPARTMENT rows. UNION drops
			// duplicate code and description pairs.
			sqlStatement = "select pd.code, pd.description from plantdepartment pd, customer c where pd.plantdepartment_id = c.plantdepartment_id  and c.customer_id = ?"
					+ "union select pd.code, pd.description from plantdepartment pd, customer c, department d where pd.plantdepartment_id = d.department_id  and d.customer_id = c.customer_id  and c.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// The customer id fills both placeholders, one per branch of the union.
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// The fetch size only sets the list's initial capacity; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				// Built without an id; only code and description are filled.
				plantDepartment = new PlantDepartment();
				plantDepartment.setCode(rs.getString(index++));
				plantDepartment.setDescription(rs.getString(index++));
				al.add(plantDepartment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads the default plant department by plant (first found plant department is
	 * returned).
	 * 
	 * @param plantID
	 *            the id of the plant
	 */
	@Override
	public PlantDepartment getDefaultPlantDepartment(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantDepartment pd = null;
		try {
			String sqlStatement = "select plantdepartment_id, code, description, systemuser_id, timestamp, useoninternetworkorder"
					+ " from PLANTDEPARTMENT where plant_id = ? and "
					+ "defaultplantdepartment = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			// Only the first row is used if several defaults exist; with no default the method
			// returns null.
			if (rs.next()) {
				pd = new PlantDepartment(rs.getLong(1));
				pd.setCode(rs.getString(2));
				pd.setDescription(rs.getString(3));
				// Set directly because the query only returns rows whose flag is 'Y'.
				pd.setDefault(true);
				pd.setPlant(new Plant(plantID));
				pd.setSystemUserID(rs.getLong(4));
				pd.setTimestamp(rs.getTimestamp(5));
				pd.setUseOnInternetWO((rs.getString(6).equals("Y")) ? true : false);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the error is handled the method returns null, the same result as no default
			// found.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pd;
	}

	/**
	 * Loads all plant department which are set as default
	 * 
	 * @param con
	 *            the connection to use
	 */
	@Override
	public ArrayList getAllPlantDepartmentWithDefaults(Connection con)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantDepartment pd = null;
		ArrayList al = null;
		String sqlStatement;
		try {
			// No plant filter, so the result holds the default departments of every plant.
			sqlStatement = "select pd.plantdepartment_id, pd.code , pd.plant_id from plantdepartment pd  where pd.defaultplantdepartment = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			rs = stmt.executeQuery();
			// al stays null only if an exception occurs before this point.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				pd = new PlantDepartment(rs.getLong(1));
				pd.setCode(rs.getString(2));
				pd.setPlant(new Plant(rs.getLong(3)));
				al.add(pd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads count of plant departments where the code is the specified
	 * 
	 * @param code
	 *            the plant department code
	 * @return the number of plant departments with that code
	 * @throws ServerArchipelException
	 */
	@Override
	public int getNoOfPlantDepartmentsForCode(String code) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int res = 0;

		try {
			// Counts across all plants, so a code used in two plants gives 2; no match gives 0, as
			// does an error handled by the catch.
			sqlStatement = " select count(1)  "
					+ "  from plantdepartment pd "
					+ "  where pd.code = ? ";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next()) {
				res = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return res;
	}

	/**
	 * Loads the plant department of a plant: its only plant department if it has
	 * just one, otherwise the default plant department with the highest id.
	 * 
	 * @param plantID
	 *            the id of the plant
	 * @return the plant department id, or -1 if none is found
	 * @throws ServerArchipelException
	 */
	@Override
	public long getPlantDepartmentForWorstation(long plantID) throws ServerArchipelException {
		long plantDepartmentID = -1L;
		// For each department row the CASE gives its own id when its plant has exactly one
		// department, otherwise the highest default id in that plant; the outer MAX reduces this
		// to one value. Example: departments 5 (default) and 8 give 5, a single department 7 gives
		// 7.
		String sqlString = " SELECT MAX( CASE WHEN "
				+ " ( SELECT COUNT(1) FROM PLANTDEPARTMENT T   WHERE T.PLANT_ID=P.PLANT_ID ) = 1"
				+ " THEN P.PLANTDEPARTMENT_ID"
				+ " ELSE "
				+ " (SELECT MAX(T.PLANTDEPARTMENT_ID) FROM PLANTDEPARTMENT T   WHERE T.PLANT_ID=P.PLANT_ID"
				+ " AND T.DEFAULTPLANTDEPARTMENT = 'Y' ) "
				+ "END  ) FROM PLANTDEPARTMENT P "
				+ "WHERE 0 = 0 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("P.PLANT_ID", 1, plantID, 9);
		// With no rows or no default the aggregate is NULL; -1 is the value passed to
		// ABSUtil.toInt alongside the result, matching the -1 the method starts with.
		plantDepartmentID = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),
				-1);
		return plantDepartmentID;
	}

	@Override
	public ArrayList getAllPlantDepForCustomersDefOrProcBU(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantDepartment plantDepartment = null;
		int index;
		ArrayList al = null;
		String sqlStatement;
		try {
			// Plants come from the business units processing the customer's activities and from
			// the customer's default business unit; UNION ALL duplicates do not matter inside IN.
			sqlStatement = "  select pd.plantdepartment_id, pd.code, pd.description "
					+ "    from plantdepartment pd "
					+ "   where pd.plant_id in "
					+ "             ( "
					+ "             select bu.plant_id "
					+ "               from businessunit bu, customeractivities ca, customer c "
					+ "              where bu.businessunit_id = ca.processbusinessunit_id "
					+ "                and ca.customer_id = c.customer_id "
					+ "                and c.customer_id = ? "
					+ "             union all "
					+ "             select bu.plant_id "
					+ "               from businessunit bu, customer c "
					+ "              where bu.businessunit_id = c.defaultbusinessunit_id "
					+ "                and c.customer_id = ? "
					+ "         ) "
					+ "   order by pd.plantdepartment_id ";
			stmt = con.prepareStatement(sqlStatement);
			// Both branches of the inner union take the customer id.
			stmt.setLong(1, customerID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				plantDepartment = new PlantDepartment(rs.getLong(index++));
				plantDepartment.setCode(rs.getString(index++));
				plantDepartment.setDescription(rs.getString(index++));
				al.add(plantDepartment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public List<PAPlantDepartmentDTO> getAllPlantDepartmentsForPA(long plantID)
			throws ServerArchipelException {
		// Only the id and description of each department go into the DTOs.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		String sqlStatement1;
		List<PAPlantDepartmentDTO> plantDepartmentList = new ArrayList<>();
		try {
			sqlStatement1 = "select PD.PLANTDEPARTMENT_ID, PD.DESCRIPTION\r\n"
					+ "  from PLANTDEPARTMENT PD\r\n"
					+ " where PD.PLANT_ID = ?";
			stmt = con.prepareStatement(sqlStatement1);
			index = 1;
			stmt.setLong(index++, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				PAPlantDepartmentDTO plantDepartmentDTO = new PAPlantDepartmentDTO();
				plantDepartmentDTO.setId(rs.getLong(index++));
				plantDepartmentDTO.setDescription(rs.getString(index++));
				plantDepartmentList.add(plantDepartmentDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plantDepartmentList;
	}

	/**
	 * Loads all plant department/plant combinations of active plants, each as a
	 * copy of the given instruction. For a customer instruction with a customer id,
	 * only plants of the customer's default business unit or of its process,
	 * invoice or internal processing business units are included.
	 * 
	 * @return copies of the instruction holding the plant departments and plants
	 */
	@Override
	public <T extends GeneralUserInstructionExclPlantDep> ArrayList<T> getAvailablePlantDepartmentsForUserInstractionsExclude(
			T t) throws ServerArchipelException {

		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		ArrayList<T> al = null;
		int i;
		String sqlStatement = null;
		// Shared by both query forms so only active plants are ever listed.
		String whereClause = "where PD.PLANT_ID = P.PLANT_ID and P.ACTIVE = 'Y'  ";
		try {

			// DISTINCT is needed because the business unit join can match several business units
			// of one plant and repeat the same department and plant.
			sqlStatement = "select distinct PD.PLANTDEPARTMENT_ID,\r\n"
					+ "                PD.CODE,\r\n"
					+ "                PD.DESCRIPTION,\r\n"
					+ "                P.CODE,\r\n"
					+ "                P.NAME\r\n"
					+ "  from PLANTDEPARTMENT PD, PLANT P ";

			// The customer filter is used only for customer instructions with a positive customer
			// id; other instructions, or a customer id of zero, list every active plant.
			if (t instanceof CustomerUserInstructionExclPlantDep
					&& ((CustomerUserInstructionExclPlantDep) t).getCustomerID() > 0) {
				sqlStatement += ", BUSINESSUNIT BU, CUSTOMER C " + whereClause + " \n"
						+ " and BU.PLANT_ID = P.PLANT_ID\r\n"
						+ "   and C.CUSTOMER_ID = ?\r\n"
						+ "and ((BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID) or exists (select 1\r\n"
						+ "         from CUSTOMERACTIVITIES CA\r\n"
						+ "         where CA.CUSTOMER_ID =\r\n"
						+ "               C.CUSTOMER_ID\r\n"
						+ "               and ((CA.PROCESSBUSINESSUNIT_ID =\r\n"
						+ "                     BU.BUSINESSUNIT_ID) or\r\n"
						+ "                     (CA.INVOICEBUSINESSUNIT_ID =\r\n"
						+ "                     BU.BUSINESSUNIT_ID) or\r\n"
						+ "                     (CA.INTERNALPROCESSINGBU_ID =\r\n"
						+ "                     BU.BUSINESSUNIT_ID)))   " + "    )";
			} else {
				sqlStatement += whereClause;
			}
			stmt = con.prepareStatement(sqlStatement);
			// This must test the same condition as the text building above, since the placeholder
			// exists only in the customer form of the query.
			if (t instanceof CustomerUserInstructionExclPlantDep
					&& ((CustomerUserInstructionExclPlantDep) t).getCustomerID() > 0) {
				stmt.setLong(1, ((CustomerUserInstructionExclPlantDep) t).getCustomerID());
			}

			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				i = 1;
				@SuppressWarnings("unchecked")
				T t1 = (T) t.makeCopy();
				PlantDepartment pd = new PlantDepartment(rs.getLong(i++));
				pd.setCode(rs.getString(i++));
				pd.setDescription(rs.getString(i++));
				// The department carries id, code and description; the plant is kept on the
				// instruction as code and name only.
				t1.setPlantDepartment(pd);
				t1.setPlantCode(rs.getString(i++));
				t1.setPlantName(rs.getString(i++));
				al.add(t1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
