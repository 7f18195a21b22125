/*
 * Reads and writes PLANTCOMPANY rows for the plant-company child objects handled by PDPOChild. The
 * constructor hands the insert, update and delete SQL to the parent, and create and store both
 * pass through createOrStore, which binds the same columns in the order each statement expects.
 * loadAll, load and getCollection each map a result row onto a PlantCompany, turning NULL foreign
 * keys into null references and the ACTIVE flag Y into true. Database access uses the connection
 * from Transaction.getConnection, and caught exceptions are passed to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantCompany;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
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
public final class PDPlantCompany extends PDPOChild<PlantCompany> implements IPDPlantCompany {

	/**
	 * Both select texts are built once when the class loads: loadAll filters by PLANT_ID and LOAD
	 * filters by PLANTCOMPANY_ID.
	 */
	private static final String loadAll = getSQLSelectAll();
	private static final String LOAD = getSQLSelectOneRecord();

	public PDPlantCompany() {
		// The parent keeps these three statements, so the marker order of the insert and update
		// must match the binding order in createOrStore.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * @standard Load all PlantCompany objects for a PlantID
	 * 
	 * @param parentID
	 *            plant ID
	 * @throws ServerArchipelException
	 * @return ArrayList Plant Companies
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		// Get a connection
		Connection con = Transaction.getConnection();
		// Declare the statement
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// Load all records according to parentID
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			// This select omits PLANT_ID, so column numbers run one lower than in load (CODE is
			// column 2 here but 3 there), and the plant reference is rebuilt from parentID
			// instead.
			while (rs.next()) {
				// Create new Plant company object
				long id = rs.getLong(1);
				PlantCompany plantcompany = new PlantCompany(id);
				plantcompany.setPlant(new Plant(parentID));
				// Populate plant company data
				plantcompany.setCode(rs.getString(2));
				plantcompany.setName(rs.getString(3));
				// Set Address
				long addressId = rs.getLong(4);
				// getLong returns 0 for SQL NULL, so wasNull separates a missing address from ID
				// 0; a NULL column leaves the address unset and skips the info load.
				if (!rs.wasNull()) {
					plantcompany.setAddress(new Address(addressId));
					// Call out general object info
					genericLoadInfo(plantcompany.getAddress());
				}
				// Set Country
				long countryId = rs.getLong(5);
				if (!rs.wasNull()) {
					plantcompany.setCountry(new Country(countryId));
					genericLoadInfo(plantcompany.getCountry());
				}
				// Populate plant company data
				plantcompany.setPhoneNo(rs.getString(6));
				plantcompany.setFaxNo(rs.getString(7));
				plantcompany.setEMail(rs.getString(8));
				plantcompany.setVatNumber(rs.getString(9));
				// Only the exact string Y counts as active; N, any other value or NULL gives
				// false.
				plantcompany.setActive("Y".equals(rs.getString(10)));
				plantcompany.setSystemUserID(rs.getLong(11));
				plantcompany.setTimestamp(rs.getTimestamp(12));
				al.add(plantcompany);
			}
		} catch (Exception e) {
			// Handle all exceptions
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
		return al;
	}

	/**
	 * @standard load information for passed object
	 * 
	 * @param po
	 *            object to be loaded
	 * @throws ServerArchipelException
	 */
	@Override
	public void load(PlantCompany po) throws ServerArchipelException {
		PlantCompany plantcompany = po;
		// Get a connection
		Connection con = Transaction.getConnection();
		// Statement and result set
		getSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Prepare the statement
			stmt = con.prepareStatement(LOAD);
			// Load the parameter
			stmt.setLong(1, plantcompany.getID());
			// Get the info
			rs = stmt.executeQuery();

			// A missing row becomes an SQLException carrying NO_DATA_FOUND, which the catch below
			// passes to the handler.
			if (rs.next())
				/*
				 * Fill the object with information from the data base
				 */
			{
				// Column 1 is the company ID the caller already set on the object, so reading
				// starts at column 2 with PLANT_ID.
				long plantId = rs.getLong(2);
				if (rs.wasNull()) {
					plantcompany.setPlant(null);
				} else {
					plantcompany.setPlant(new Plant(plantId));
				}
				plantcompany.setCode(rs.getString(3));
				plantcompany.setName(rs.getString(4));
				long addressId = rs.getLong(5);
				if (rs.wasNull()) {
					plantcompany.setAddress(null);
				} else {
					plantcompany.setAddress(new Address(addressId));
					genericLoadInfo(plantcompany.getAddress());
				}
				// Unlike the address, the country gets only its ID here; genericLoadInfo is not
				// called for it.
				long countryId = rs.getLong(6);
				if (rs.wasNull()) {
					plantcompany.setCountry(null);
				} else {
					plantcompany.setCountry(new Country(countryId));
				}
				plantcompany.setPhoneNo(rs.getString(7));
				plantcompany.setFaxNo(rs.getString(8));
				plantcompany.setEMail(rs.getString(9));
				plantcompany.setVatNumber(rs.getString(10));
				plantcompany.setActive("Y".equals(rs.getString(11)));
				plantcompany.setSystemUserID(rs.getLong(12));
				plantcompany.setTimestamp(rs.getTimestamp(13));
			} else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Binds one PlantCompany into either the insert or the update statement and runs it. For a
	 * create, the new key comes from getTableNextID on PLANTCOMPANY and is bound first, so the
	 * insert's 13 markers run ID, PLANT_ID through to TIMESTAMP. For a store, the ID is bound last
	 * to match the update's WHERE: PLANT_ID lands at 1, TIMESTAMP at 12 and PLANTCOMPANY_ID at 13.
	 * parentID is not bound; the plant comes from the object. Returns the new ID on create and 0
	 * on store.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
			boolean createOperation) throws SQLException {
		long id = 0;
		PlantCompany plantcompany = (PlantCompany) po;
		/*
		 * Set the index variable that will show the statement's parameter
		 * location
		 */
		int index = 1;
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "PLANTCOMPANY");
			} catch (Exception ex) {
				// Any failure to fetch the next key is rethrown as an SQLException with a
				// resource-bundle message, without the original exception attached.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The ID is written into the object before the insert runs, so the object holds it
			// even if executeUpdate fails.
			plantcompany.setID(id);
			stmt.setLong(index++, plantcompany.getID());
		}
		// Set parameters
		if (plantcompany.getPlant() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, plantcompany.getPlant().getID());
		stmt.setString(index++, plantcompany.getCode());
		stmt.setString(index++, plantcompany.getName());
		if (plantcompany.getAddress() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, plantcompany.getAddress().getID());
		if (plantcompany.getCountry() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, plantcompany.getCountry().getID());

		stmt.setString(index++, plantcompany.getPhoneNo());
		stmt.setString(index++, plantcompany.getFaxNo());
		stmt.setString(index++, plantcompany.getEMail());
		stmt.setString(index++, plantcompany.getVatNumber());
		stmt.setString(index++, plantcompany.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the current server time, not the value previously held in the
		// object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that matches no row, such as one for a removed company, is reported as
		// NO_DATA_FOUND; a create does not check the row count.
		if ((!createOperation) && (rows == 0)) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, PlantCompany po, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	protected void actionsBeforeCreate(PlantCompany po) throws ServerArchipelException {
		// The company's address is handed to genericCreate in this hook; its ID is what
		// createOrStore binds to ADDRESS_ID.
		Address address = po.getAddress();
		genericCreate(address);
	}

	@Override
	protected void actionsBeforeStore(PlantCompany po) throws ServerArchipelException {
		Address address = po.getAddress();
		genericStore(address);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, PlantCompany po, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject obj) {
		PlantCompany object = (PlantCompany) obj;
		// Returns -1 for every object passed in.
		return -1L;
	}

	@Override
	public String getErrorMessage(PersistentObject obj) {
		PlantCompany plantcompany = (PlantCompany) obj;
		// Return the message
		return "formatted message here";
	}

	private static String getSQLSelectAll() {
		return "select PLANTCOMPANY_ID, CODE, NAME, ADDRESS_ID, COUNTRY_ID, PHONE, FAX, EMAIL, VATNUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from PLANTCOMPANY where PLANT_ID=?";
	}

	private static String getSQLSelectOneRecord() {
		return "select PLANTCOMPANY_ID, PLANT_ID, CODE, NAME, ADDRESS_ID, COUNTRY_ID, PHONE, FAX, EMAIL, VATNUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from PLANTCOMPANY where PLANTCOMPANY_ID = ?";
	}

	private static String getSQLInsert() {
		return "insert into PLANTCOMPANY (PLANTCOMPANY_ID, PLANT_ID, CODE, NAME, " + "ADDRESS_ID, COUNTRY_ID, "
				+ "PHONE, FAX, EMAIL, VATNUMBER, "
				+ "ACTIVE, SYSTEMUSER_ID, TIMESTAMP ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}

	private static String getSQLUpdate() {
		return "update PLANTCOMPANY set PLANT_ID = ?, CODE = ?, NAME = ?, ADDRESS_ID = ?, " + "COUNTRY_ID = ?, "
				+ "PHONE = ?, FAX = ?, EMAIL = ?, VATNUMBER = ?, " + "ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
				+ "where PLANTCOMPANY_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from PLANTCOMPANY where PLANTCOMPANY_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from PLANTCOMPANY where PLANTCOMPANY_ID = ? " + "for update ";
	}

	/**
	 * @standard Retrieve collection of plant companies
	 * 
	 * @param sc
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Get the connection
		Connection con = Transaction.getConnection();

		// Statements and Result sets
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Array list to store retrieved data
		ArrayList al = null;

		// The constant condition 0 = 0 lets any criteria be appended with a leading and, whether
		// or not getSQLWhere returns a clause.
		try {
			// Make up the SQL statement
			String sqlStatement = "select PL.PLANTCOMPANY_ID, PL.PLANT_ID, PL.CODE, "
					+ "PL.NAME, PL.ADDRESS_ID, PL.COUNTRY_ID, " + " PL.PHONE, PL.FAX, PL.EMAIL, PL.VATNUMBER, "
					+ "PL.ACTIVE, PL.SYSTEMUSER_ID, PL.TIMESTAMP from PLANTCOMPANY PL where ";
			// Append everything requested
			sqlStatement += " 0 = 0 ";
			// Get Where clause
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			}
			// Append Order by clause
			sqlStatement = sqlStatement.concat(" ORDER BY " + "PL.PLANT_ID, PL.CODE ");
			// Prepare the statement
			stmt = con.prepareStatement(sqlStatement);
			// Bind all parameters
			if (sqlWhere != null) {
				// Variables are bound only when a where clause was added, since without one the
				// statement has no markers.
				doBindVariables(stmt, sc);
			}
			// Run the query
			rs = stmt.executeQuery();
			// Create array list
			al = new ArrayList(rs.getFetchSize());
			// Populate the object with results
			while (rs.next()) {
				// Index of parameter
				int index = 1;
				// Create new plant company
				PlantCompany plantcompany = new PlantCompany(rs.getLong(index++));
				// Populate its fields
				long plantId = rs.getLong(index++);
				// Columns are read in select order with a running index; NULL keys become null
				// references, and unlike loadAll no info is loaded for address or country.
				plantcompany.setPlant(rs.wasNull() ? null : new Plant(plantId));
				plantcompany.setCode(rs.getString(index++));
				plantcompany.setName(rs.getString(index++));
				long addressId = rs.getLong(index++);
				plantcompany.setAddress(rs.wasNull() ? null : new Address(addressId));
				long countryId = rs.getLong(index++);
				plantcompany.setCountry(rs.wasNull() ? null : new Country(countryId));
				plantcompany.setPhoneNo(rs.getString(index++));
				plantcompany.setFaxNo(rs.getString(index++));
				plantcompany.setEMail(rs.getString(index++));
				plantcompany.setVatNumber(rs.getString(index++));
				plantcompany.setActive("Y".equals(rs.getString(index++)));
				plantcompany.setSystemUserID(rs.getLong(index++));
				plantcompany.setTimestamp(rs.getTimestamp(index++));
				// Add it to array list
				al.add(plantcompany);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Maps a property name to its column under the PL alias used in getCollection's query; only
	 * active and plant are known, and any other name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("active"))
			return "PL" + ".ACTIVE";
		else if (property.equals("plant"))
			return "PL" + ".PLANT_ID";
		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}
}
