/*
 * Reads and writes employee rows in the EMPLOYEE table and answers the plant layer's employee
 * queries, mostly over the connection from Transaction.getConnection(). The constructor supplies
 * the insert, load, update and delete statements run by the PersistenceDelegate base, and create,
 * store and loadInfo bind or read columns in exactly their placeholder order. Finder methods first
 * pull control flags out of the SelectionCriteria, then build the generic where clause and bind
 * values in the order their placeholders were appended. Two search methods explain an empty lookup
 * by employee number through follow-up queries and a WarningException. PO approval pincodes are
 * stored encrypted.
 */
package obvatia.dal.plant;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.stereotype.Repository;

/**
 * Spring picks this class up as a repository bean. Its own fields are only static constants and
 * the inherited statement texts set in the constructor, so calls share no per-request state
 * through the instance.
 */
@Repository 
public class PDEmployee extends PersistenceDelegate<Employee> implements IPDEmployee {

	
	//stored (encrypted) in place of an empty PO approval pincode
	public static final String NULL_PASSWORD = "EMPTY";
	
	//comma separated list of SQL literals (quoted strings or numbers)
	private static final Pattern SQL_LITERAL_LIST = Pattern.compile(
			"\\s*(?:'(?:[^']|'')*'|\\d+)\\s*(?:,\\s*(?:'(?:[^']|'')*'|\\d+)\\s*)*");
	
	//column name optionally followed by the order type
	private static final Pattern ORDER_BY_COLUMN = Pattern.compile(
			"\\s*[A-Za-z0-9_$#.]+(?:\\s+(?i:ASC|DESC))?\\s*");
	
	
	/**
	 * Sets the inherited statement texts. The placeholder order in each is the contract that
	 * create, store and loadInfo follow by index.
	 */
	public PDEmployee() {
		// Twenty placeholders. create binds them one by one with idx++, so inserting or moving a
		// column here means changing the binding sequence there to match.
		CREATE = " insert into EMPLOYEE (employee_id, plant_id, employeenumber, name, searchname, dateactive " + 
				 " 	, systemuser_id, dateinactive, timestamp, pdanumber, mobiledevice_id, WORKSPOT, EMPLOYEEFUNCTION_ID " +
				 " , PHONENO, MOBILENO, FAXNO, EMAIL, REMARK, POAPPROVALPINCODE, RELIEFDRIVER ) "
				 +" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  
		// employee_id comes first but is only the key; loadInfo starts reading at column 2 for
		// that reason.
		LOAD = " select employee_id, plant_id, employeenumber, name, searchname, dateactive " + 
			   " 	, systemuser_id, dateinactive, timestamp, pdanumber, mobiledevice_id, WORKSPOT, EMPLOYEEFUNCTION_ID " +
			   " , PHONENO, MOBILENO, FAXNO, EMAIL, REMARK, POAPPROVALPINCODE, RELIEFDRIVER from EMPLOYEE where employee_id = ? ";

		// Nineteen SET placeholders followed by the key as the twentieth, which is why store binds
		// obj.getID() last.
		STORE = " update EMPLOYEE set plant_id = ?, employeenumber = ?, name = ?, searchname = ?, " + 
		" 	dateactive = ?, systemuser_id = ?, dateinactive = ?, timestamp = ?, pdanumber = ? " + 
		" , mobiledevice_id = ? " +
 		" , WORKSPOT = ? " +
 		", EMPLOYEEFUNCTION_ID = ? " +
 		" , PHONENO = ?, MOBILENO = ?, FAXNO = ?, EMAIL = ?, REMARK = ?, POAPPROVALPINCODE = ?, RELIEFDRIVER = ? " +

		  "  where employee_id = ?";

		REMOVE = "delete from EMPLOYEE where employee_id = ?";
	}

	/**
	 * Fetches a new key, binds all twenty columns in CREATE order and runs the insert, returning
	 * the new key. The caller's Employee is not given this id here.
	 */
	@Override
	public long create(PreparedStatement stmt, Employee obj, long sysUserID)
		throws Exception {
		Employee empl = obj;

		int idx = 1;
		long id = 0;

		// The key is taken from the transaction's connection before any binding, so the same value
		// goes into column 1 and is returned.
		id = getTableNextID( Transaction.getConnection(), "EMPLOYEE" );
		 
		stmt.setLong(idx++, id);
		// Plant and employee function must be set on the employee; getID() on a missing one throws
		// a NullPointerException before the insert runs.
		stmt.setLong(idx++, empl.getPlant().getID());
		stmt.setLong(idx++, empl.getEmployeeNumber());
		stmt.setString(idx++, empl.getName());
		stmt.setString(idx++, empl.getSearchName());
		stmt.setDate(idx++, empl.getDateActive());
		// The system user recorded on the row is the sysUserID argument, not the employee's own
		// systemUserID property.
		stmt.setLong(idx++, sysUserID); 
		stmt.setDate(idx++, empl.getDateInactive());
		// The row timestamp comes from the application clock at insert time, not from any value
		// held by the employee.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()) );
		stmt.setInt(idx++, empl.getPDANumber());
		// A missing mobile device becomes a NUMERIC null, and idx still advances in both branches
		// so later columns keep their positions.
		if( empl.getMobileDevice() != null )
			stmt.setLong(idx++, empl.getMobileDevice().getID() );
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setInt(idx++, empl.getWorkspot());
		stmt.setLong(idx++, empl.getEmployeeFunction().getID()); 
		stmt.setString(idx++, empl.getPhoneNo());
		stmt.setString(idx++, empl.getMobileNo() );
		stmt.setString(idx++, empl.getFaxNo() );
		stmt.setString(idx++, empl.getEmail());
		stmt.setString(idx++, empl.getRemark() );

		// Null or empty pincodes are replaced on the caller's object itself, so after this call
		// getPoApprovalPincode() returns NULL_PASSWORD rather than null or "".
		if (empl.getPoApprovalPincode() == null || "".equals(empl.getPoApprovalPincode()))
			empl.setPoApprovalPincode(NULL_PASSWORD);
		stmt.setString(idx++, ABSCripto.encryptPassword(empl.getPoApprovalPincode()));
		
		// The relief-driver flag is stored as "Y" or "N"; the readers treat any case of "Y" as
		// true and everything else as false.
		stmt.setString(idx++, empl.isReliefDriver() ? "Y" : "N");
		
		stmt.execute(); 
		
		return id;
	}

	/**
	 * Binds the nineteen SET values in STORE order and the key last, then updates. As in create,
	 * the pincode placeholder rewrites the caller's empty pincode to NULL_PASSWORD.
	 */
	@Override
	public void store(PreparedStatement stmt, Employee obj, long sysUserID)
		throws Exception {
		Employee empl = obj;

		int idx = 1;

		stmt.setLong(idx++, empl.getPlant().getID());
		stmt.setLong(idx++, empl.getEmployeeNumber());
		stmt.setString(idx++, empl.getName());
		stmt.setString(idx++, empl.getSearchName());
		stmt.setDate(idx++, empl.getDateActive());
		stmt.setLong(idx++, sysUserID);
		stmt.setDate(idx++, empl.getDateInactive());
		// Each store overwrites the timestamp with the current time; the previously loaded
		// timestamp is not compared.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()) );
		stmt.setInt(idx++, empl.getPDANumber());
		if( empl.getMobileDevice() != null )
			stmt.setLong(idx++, empl.getMobileDevice().getID() );
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setInt(idx++, empl.getWorkspot());
		stmt.setLong(idx++, empl.getEmployeeFunction().getID());
		stmt.setString(idx++, empl.getPhoneNo());
		stmt.setString(idx++, empl.getMobileNo() );
		stmt.setString(idx++, empl.getFaxNo() );
		stmt.setString(idx++, empl.getEmail());
		stmt.setString(idx++, empl.getRemark() );
		
		if (empl.getPoApprovalPincode() == null || "".equals(empl.getPoApprovalPincode()))
			empl.setPoApprovalPincode(NULL_PASSWORD);
		stmt.setString(idx++, ABSCripto.encryptPassword(empl.getPoApprovalPincode()));

		stmt.setString(idx++, empl.isReliefDriver() ? "Y" : "N");

		// The key goes into the twentieth placeholder, the WHERE clause of STORE.
		stmt.setLong(idx++, obj.getID()); 

		int rows = stmt.executeUpdate();

		// An id that matches no row updates nothing; this is reported as the NO_DATA_FOUND error
		// instead of passing silently.
		if ( rows == 0 ) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * After the base class loads the row, plant and employee function are filled in through their
	 * own generic loads, and the mobile device only when one is linked.
	 */
	@Override
	public void loadDetails(Employee obj) throws ServerArchipelException{
			super.loadDetails(obj);
			Employee e = obj; 
			genericLoadInfo(e.getPlant());
			genericLoadInfo(e.getEmployeeFunction());
			
			MobileDevice mobileDevice = e.getMobileDevice();
			if( mobileDevice != null )
				genericLoadInfo(mobileDevice);
		
	}

	/**
	 * Binds the key into LOAD and copies the single resulting row into the given employee,
	 * throwing NO_DATA_FOUND when the id does not exist.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Employee obj)
		throws Exception {
		Employee empl = obj;

		int idx = 1;
		
		// idx is reused for reading: after this bind it is 2, so the first value read is column 2
		// (plant_id), skipping employee_id in column 1.
		stmt.setLong(idx++, empl.getID());
		
		ResultSet rs = null;
		try{
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// Only the plant id is set here; code and name come later through loadDetails.
				empl.setPlant(new Plant(rs.getLong(idx++)));
				empl.setEmployeeNumber(rs.getLong(idx++));
				empl.setName(rs.getString(idx++));
				empl.setSearchName(rs.getString(idx++));
				empl.setDateActive( rs.getDate(idx++) );
				empl.setSystemUserID(rs.getLong(idx++));
				empl.setDateInactive( rs.getDate(idx++) );
				empl.setTimestamp(rs.getTimestamp(idx++) );
				empl.setPDANumber(rs.getInt(idx++));
				// getLong returns 0 for SQL NULL, so wasNull() is what tells "no device" apart
				// from a device with id 0.
				long id = rs.getLong(idx++);
				if( !rs.wasNull() )
					empl.setMobileDevice( new MobileDevice(id) );
				else
					empl.setMobileDevice(null);
				
				empl.setWorkspot(rs.getInt(idx++));
				empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
				empl.setPhoneNo( rs.getString(idx++) );
				empl.setMobileNo( rs.getString(idx++) );
				empl.setFaxNo( rs.getString(idx++) );
				empl.setEmail( rs.getString(idx++) );
				empl.setRemark( rs.getString(idx++) );
				// Stored pincodes are decrypted, and the NULL_PASSWORD marker written by
				// create/store becomes null again.
				String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(idx++));
				if (NULL_PASSWORD.equals(poApprovalPincode))
					poApprovalPincode = null;
				empl.setPoApprovalPincode(poApprovalPincode);
				empl.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
				
			} else {
				// A missing row is signalled with the same NO_DATA_FOUND code store uses for zero
				// updated rows.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
	
		}finally{
			// Only the result set is closed; the statement was handed in by the caller, who owns
			// it.
			DbUtils.close(rs);
		}
		
	}

	/**
	 * Builds a criteria object holding one plant_id condition and delegates to getCollection with
	 * neither the collection-responsible nor the driver join.
	 */
	@Override
	public ArrayList getAllEmployeesForPlant(long plantID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant_id", 1, Long.valueOf(plantID), 9);
		return getCollection(sc);
	}
	
	@Override
	public ArrayList getAllEmployeesForPlant(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}
	
	/**
	 * Plain query with no extra joins; both flags false.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false, false);
	}
	
	/**
	 * Assembles a query over EMPLOYEE joined to function, plant and an optional mobile device,
	 * adds optional joins and special filters, and maps every row to a fully populated Employee.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean justCollectionResponsibles, boolean justDrivers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// These first instances are placeholders; each row replaces both before use.
		Employee empl = new Employee();
		Plant plant = new Plant();
		try {
			// Column order here differs from LOAD (DATEINACTIVE comes before SYSTEMUSER_ID), and
			// the mapping loop below follows this order, not LOAD's.
			String sqlStatement = 
				" SELECT DISTINCT EMPLOYEE.EMPLOYEE_ID, EMPLOYEE.PLANT_ID, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME, EMPLOYEE.SEARCHNAME, \n" +
				"        EMPLOYEE.DATEACTIVE, EMPLOYEE.DATEINACTIVE, EMPLOYEE.SYSTEMUSER_ID, EMPLOYEE.TIMESTAMP, \n" + 
				"        EMPLOYEE.WORKSPOT, EMPLOYEE.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE, EMPLOYEEFUNCTION.DESCRIPTION, \n"+
				"        EMPLOYEE.PDANUMBER, EMPLOYEE.MOBILEDEVICE_ID, \n" +
				" MD.CODE, MD.DESCRIPTION " + 
				" , PLANT.CODE, PLANT.NAME " +
				" , EMPLOYEE.PHONENO, EMPLOYEE.MOBILENO, EMPLOYEE.FAXNO, EMPLOYEE.EMAIL, EMPLOYEE.REMARK, EMPLOYEE.POAPPROVALPINCODE, EMPLOYEE.RELIEFDRIVER " + 
				" FROM EMPLOYEE " + 
				"   left outer join MOBILEDEVICE MD on EMPLOYEE.MOBILEDEVICE_ID = MD.MOBILEDEVICE_ID " +
				"  " +
				" , EMPLOYEEFUNCTION, PLANT ";
		
			// The extra table appears in FROM only; its join condition is appended after the
			// generic where clause. DISTINCT collapses the repeats that several billing rows or
			// routes per employee would produce.
			if (justCollectionResponsibles)
				sqlStatement += ", CUSTOMERBILLINGINFO ";
			
			if (justDrivers)
				sqlStatement += ", ROUTE ";
						
			// Function and plant are inner joins, so employees without a matching function or
			// plant row never appear.
			sqlStatement +=			
				" WHERE EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID " +
				"     AND EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";

			//normally there is a special field plantOrAllWorkspots which is 
			//used to query the employees either for one plant or for all 
			//workspots
			long plantID = -1;
			// The plantOrAllWorkspots condition is removed from the criteria before getSQLWhere
			// runs, so it is handled by the literal clause below rather than as an ordinary column
			// condition.
			SelectionCriteria.ConditionObject co = null;
			if (sc != null) {
				co = sc.getConditionForField("plantOrAllWorkspots");
			}
			if(co != null) { 
				plantID = ((Long)co.value).longValue();
				// Removing the condition changes the caller's criteria object, so a second call
				// with the same object no longer carries this filter.
				sc.removeCondition(co);
			}
			
			// Like the plant flag, this and the recall flag must be taken out before getSQLWhere,
			// since they name no database column.
			boolean onlySterilizerEmployees = false;
			if (sc != null) {
				co = sc.getConditionForField("sterilizerEmployees");
				if( co != null ) {
					onlySterilizerEmployees = ((Boolean)co.value).booleanValue();
					sc.removeCondition(co);
				}
			}

			boolean onlyRecallEmployees = false;
			if (sc != null) {
				co = sc.getConditionForField("recallEmployees");
				if( co != null ) {
					onlyRecallEmployees = ((Boolean)co.value).booleanValue();
					sc.removeCondition(co);
				}
			}
			
			// getSQLWhere gives null when no ordinary conditions remain; only then is no binding
			// done.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)	sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			
			// Joins billing info on the collection responsible, keeping only employees who are
			// responsible for at least one customer billing record.
			if (justCollectionResponsibles)
				sqlStatement +=
					" and CUSTOMERBILLINGINFO.COLLECTIONRESPONSIBLE_ID = EMPLOYEE_ID ";

			// Keeps only employees set as driver on at least one route.
			if( justDrivers )
				sqlStatement +=
					" and ROUTE.DRIVER_ID = EMPLOYEE_ID ";

			// The plant id is a long written straight into the SQL. A value of 0 or less,
			// including the default -1 when no condition was given, adds no plant filter at all;
			// otherwise rows of that plant and rows with workspot 1 both pass.
			if( plantID > 0 )
				sqlStatement += " and (EMPLOYEE.PLANT_ID = "+plantID + " OR "
				               +"EMPLOYEE.WORKSPOT = "+1+" ) ";  
			
			// EXISTS keeps each employee once no matter how many sterilization runs reference it.
			if( onlySterilizerEmployees )
				sqlStatement = sqlStatement.concat(" and EXISTS (SELECT 1 FROM STERILIZATIONRUN SR WHERE SR.EMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID)");

			if( onlyRecallEmployees )
				sqlStatement = sqlStatement.concat(" and EXISTS (SELECT 1 FROM STERILIZATIONRUN SR WHERE SR.RECALLEMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID)");
				
			// Rows come back sorted by plant, then by employee number.
			sqlStatement = sqlStatement.concat(" ORDER BY EMPLOYEE.PLANT_ID, EMPLOYEE.EMPLOYEENUMBER"); 
			// Prepare the statement 
			stmt = con.prepareStatement(sqlStatement);
			
			//do binding here
			if( sqlWhere != null ) doBindVariables(stmt, sc);
			
			// Binding happens only when a generic where clause was built; all other values added
			// above are literals, so the criteria values are the only placeholders.
			rs = stmt.executeQuery();
			
			// The fetch size is used only as the list's starting capacity; the list grows as rows
			// are added.
			al = new ArrayList(rs.getFetchSize());
						
			while (rs.next()) {
				// The column counter restarts at 1 for each row and must track the SELECT list
				// above position by position.
				int idx = 1;
				empl = new Employee(rs.getLong(idx++));
				plant = new Plant (rs.getLong(idx++));
				empl.setPlant(plant);
				empl.setEmployeeNumber(rs.getLong(idx++));
				empl.setName(rs.getString(idx++));
				empl.setSearchName(rs.getString(idx++));
				empl.setDateActive( rs.getDate(idx++) );
				empl.setDateInactive( rs.getDate(idx++) );
				// Read in SELECT order, where DATEINACTIVE precedes SYSTEMUSER_ID, unlike LOAD.
				empl.setSystemUserID(rs.getLong(idx++));
				empl.setTimestamp(rs.getTimestamp(idx++) );
				
				empl.setWorkspot(rs.getInt(idx++));
				empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
				empl.getEmployeeFunction().setCode(rs.getString(idx++));
				empl.getEmployeeFunction().setDescription(rs.getString(idx++));
				empl.setPDANumber(rs.getInt(idx++));
				
				// The device id decides whether the device code and description columns are used.
				long idMD = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					MobileDevice md = new MobileDevice(idMD);
					empl.setMobileDevice(md);
					
					md.setCode(rs.getString(idx++));
					md.setDescription(rs.getString(idx++));
				}
				else {
					// Without a device the two device columns are skipped by advancing idx twice,
					// keeping plant code and name at their positions.
					empl.setMobileDevice(null);
					idx++;
					idx++;
				}

				empl.getPlant().setCode(rs.getString(idx++));
				empl.getPlant().setName(rs.getString(idx++));
				
				// phones etc
				empl.setPhoneNo( rs.getString(idx++) );
				empl.setMobileNo( rs.getString(idx++) );
				empl.setFaxNo( rs.getString(idx++) );
				empl.setEmail( rs.getString(idx++) );
				empl.setRemark( rs.getString(idx++) );

				// Decrypts and maps NULL_PASSWORD back to null, as loadInfo does.
				String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(idx++));
				if (NULL_PASSWORD.equals(poApprovalPincode))
					poApprovalPincode = null;
				empl.setPoApprovalPincode(poApprovalPincode);
								
				empl.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
				
				al.add(empl);
			}
			
		} catch (Exception e) {
			// Any failure, including a bad cast of a special condition value, is passed to the
			// shared handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes both result set and statement, since this method created them.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Get all the employees that match the sc.
	 * The flags justFirstRecord, allPlants and all the columns within sc which belong to EMPLOYEE
	 * are interpreted by this method. 
	 * justFirstRecord - only the first record is retrieved
	 * allPlants - take all employees from all plants 
	 */
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc, String dialogCode) throws ServerArchipelException {
		// Searches employees through the dynamic SQL helper, optionally limited to active
		// employees of a plant for given dialogs. When a first-record or all-plants lookup by
		// employee number finds nothing, it runs follow-up queries to report why.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ArrayList al = null;

		Employee empl = null;
		Plant plant = null;
		
		try {
			
			SelectionCriteria.ConditionObject co = null;
			boolean justFirstRecord = false; 
			boolean allPlants = false;
			String orderByColumn = null;
			
			// Each control entry is read and then removed from the criteria, so getSQLWhere later
			// sees only real column conditions.
			co = sc.getConditionForField("justFirstRecord");
			if( co != null ) {
				justFirstRecord = ((Boolean)co.value).booleanValue();
				sc.removeCondition(co);
			}
			
			// Only the presence of the AllPlants condition matters; its value is ignored. Despite
			// the name it adds no filter, and only turns on the failure diagnosis below.
			if( sc.getAndRemoveCondition("AllPlants") != null )
				allPlants = true;

			// orderType is looked at only when orderByColumnName is present; the two are joined
			// with a space, for example "PLANT.CODE" and "DESC" give "PLANT.CODE DESC".
			co = sc.getConditionForField("orderByColumnName");
			if( co != null ) {
				orderByColumn = (String) co.value;
				sc.removeCondition(co);

				co = sc.getConditionForField("orderType");
				if( co != null ) {
					orderByColumn += " "+(String)co.value;
					sc.removeCondition(co);
				}
			}
			
			boolean filterForActivePlantAndDialog = false;
			long plantID = -1;
			java.sql.Date date = null;
			String dialogCode1 = null;
			// The condition value must be a list of three: plant id (Long), a date given as a Long
			// and converted by ABSUtil.fromLongToDate, and a dialog code list (String).
			co = sc.getConditionForField("filterForActivePlantAndDialog");
			if( co != null ) {
				filterForActivePlantAndDialog = true;
				ArrayList values = (ArrayList)co.value;
				// With a list of any other size the filter stays switched on but binds plant -1
				// and a null date, and no dialog codes are taken from it.
				if( values != null && values.size() == 3 ) {
					plantID = ((Long)values.get(0)).longValue(); 
					date = ABSUtil.fromLongToDate( ((Long)values.get(1)).longValue() );
					dialogCode1 = (String) values.get(2);
				}
				sc.removeCondition(co);
			}
				
			
			// An explicit dialogCode argument takes precedence over the one from the filter list.
			// Both it and the order-by text are spliced into the SQL, so they are checked against
			// the patterns first.
			checkSqlFragments(dialogCode == null ? dialogCode1 : dialogCode, orderByColumn);
			
			// Only the FROM and WHERE part is built here; the select list is supplied separately
			// to the dynamic SQL helper.
			String sqlStatement = " FROM employee, EMPLOYEEFUNCTION, PLANT " +
					" WHERE employee.plant_id = PLANT.plant_id "+
					"       and employee.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID "+
					" ";

			// An employee passes if it belongs to the plant or has the workspot given as the
			// second parameter, and if the date lies in [dateactive, dateinactive).
			if( filterForActivePlantAndDialog )
				sqlStatement += " and (employee.plant_id = ? or employee.workspot = ?) " + 
						" and (employee.dateactive <= ? and employee.dateinactive > ?) ";
			
			// These eleven columns are read by position in the loop below; the aliases give the
			// two CODE columns distinct names.
			String fixedColumns =  
				" PLANT.plant_id, PLANT.code PCODE " +
				" , employee.employee_id, employee.employeenumber, employee.searchname, employee.name " + 
				" , employee.dateactive, employee.dateinactive " +
				" , EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE ECODE, EMPLOYEEFUNCTION.DESCRIPTION ";						
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)	sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			
			// Keeps an employee when its function is linked to one of the dialogs with SELECTABLE
			// 'Y', or is not linked to any of them at all. Only functions linked with some other
			// SELECTABLE value are excluded.
			if ( dialogCode != null || dialogCode1 != null )
				sqlStatement += " AND ( "+ 
					" EXISTS( " +
					"        (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
					"         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n" +
					"         AND efd.dialog_id = d.dialog_id and d.code in( "+(dialogCode == null ? dialogCode1 : dialogCode) +") and efd.SELECTABLE = 'Y') \n" +
					"       ) \n" +
					"   OR "+
					" NOT EXISTS (" +
					"        (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
					"         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n" +
					"         AND efd.dialog_id = d.dialog_id and d.code in( "+(dialogCode == null ? dialogCode1 : dialogCode) +")) \n" +
					"            )" +
					"    )";
				
			// A caller-given order column sorts first; plant code and employee number always
			// follow as tie-breakers.
			sqlStatement += " ORDER BY "+ 
				(orderByColumn != null ? orderByColumn+", " : "")+
				" PLANT.CODE ASC, EMPLOYEE.EMPLOYEENUMBER ASC "; 

			// Ordering is already fixed in the statement text, so ordered columns in the criteria
			// are cleared before the helper builds the final SQL.
			sc.setOrderedColumns(null);
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "employee.employee_id", this);
			
			// Prepare the statement 
			stmt = con.prepareStatement(sqlToExecute);
			// Binding follows placeholder order: the four filter values come first, then the
			// criteria values starting at idx, then the helper's row-load values.
			int idx = 1;
			if( filterForActivePlantAndDialog) { 
				stmt.setLong(idx++, plantID);
				// Workspot 1 is the value that lets an employee of another plant through the
				// filter.
				stmt.setInt(idx++, 1);
				stmt.setDate(idx++, date);
				stmt.setDate(idx++, date);
			}
			
			//do binding here
			if( sqlWhere != null ) 
				doBindVariables(idx, stmt, sc);
			//do the row load binds if needed
			doBindRowLoadVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			
			al = new ArrayList(rs.getFetchSize());
			
			// For a count request the first column of the first row goes into the list as its only
			// element, a Long, and no employees are mapped. The finally block still closes the
			// resources.
			if( isCountSelect(sc) && rs.next() ) {
				al.add(Long.valueOf(rs.getLong(1)));
				return al;
			}

			// Columns are read in fixedColumns order: plant id and code, then employee fields,
			// then the function's id, code and description.
			while (rs.next()) {
				idx = 1;
				plant = new Plant(rs.getLong(idx++));
				plant.setCode(rs.getString(idx++));
				
				empl = new Employee(rs.getLong(idx++));
				empl.setPlant(plant);
				empl.setEmployeeNumber(rs.getLong(idx++));
				empl.setSearchName(rs.getString(idx++));
				empl.setName(rs.getString(idx++));
				empl.setDateActive( rs.getDate(idx++) );
				empl.setDateInactive( rs.getDate(idx++) );
				empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
				empl.getEmployeeFunction().setCode(rs.getString(idx++));
				empl.getEmployeeFunction().setDescription(rs.getString(idx++));
				
				al.add(empl);
				
				// Only one employee is kept; any further rows are left unread.
				if( justFirstRecord ) {
					break;
				}
				
			}
			
			// Diagnosis runs only when nothing was found for a first-record or all-plants lookup,
			// and only if the generic where clause holds the exact text of an employee-number
			// equality.
			if( (justFirstRecord || allPlants) && al.isEmpty() ) {
			if (sqlWhere != null && sqlWhere.indexOf("EMPLOYEE.EMPLOYEENUMBER = ?") >= 0) {
				//there was a select on the employee number and no data found using this criterium
				//try to figure the reason why nothing was found
				String errorMsg = "";
				// Codes set below: 1 no employee has the number, 3 wrong plant and workspot, 2
				// date outside the active range, 4 function not selectable for the dialog. Later
				// checks overwrite earlier codes, so the last failing one is reported, while the
				// message collects all.
				int reasonNotFound = 0;
				Object employeeNumberToSearchFor = null;
				
				//build a query on the employee number only, selecting the plant code and the columns of the other conditions
				String sql1 = " SELECT PLANT.CODE ";
				String sql2 = " FROM EMPLOYEE, PLANT ";
				String sql3 = " WHERE EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";
				
				// The number condition provides the value to search for; every other remaining
				// condition adds its column after PLANT.CODE, in criteria order.
				int noOfCond = sc.getNoConditions();
				StringBuilder sb = new StringBuilder(sql1);				
				for (int i=0; i<noOfCond; i++) {
					if (sc.getField(i).equals("number") ) {
						co = sc.getConditionForField(sc.getField(i));
						employeeNumberToSearchFor = co.value;						
					}else {
						// A property with no mapping in getDBColumnByProperty throws here, and
						// that error replaces the diagnosis.
						sb.append(", ").append(getDBColumnByProperty(sc.getField(i)));
					}
				}
				sql1 = sb.toString();
				
				// The function table is joined only when one of its columns was requested, since
				// the base query covers only employee and plant.
				if (sql1.indexOf("EMPLOYEEFUNCTION.CODE") > -1 || sql1.indexOf("EMPLOYEEFUNCTION.DESCRIPTION") > -1) {
					sql2 += ", EMPLOYEEFUNCTION ";
					sql3 += " and EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID ";
				}
					
				// Example: conditions plant_id, number, dateactive give SELECT PLANT.CODE,
				// EMPLOYEE.PLANT_ID, EMPLOYEE.DATEACTIVE … and EMPLOYEE.EMPLOYEENUMBER = ?.
				String newestSql = sql1+" \n"+sql2+" \n"+sql3+" \n and "+getDBColumnByProperty("number")+" = ? ";
				// The main query's resources are closed before the variables are reused, so the
				// finally block closes only the follow-up statement.
				DbUtils.close(rs, stmt); 					
				stmt = con.prepareStatement(newestSql);
				stmt.setObject(1, employeeNumberToSearchFor);
				rs = stmt.executeQuery();
				
				//see if anything found
				if (rs.next()) {
					/**
					 * At least something found using this condition; now verify each individual
					 * condition
					 */
					int posToTakeObject = 2;
					// Column 1 is the plant code, so values start at column 2. The position
					// advances only for non-number conditions, matching the order columns were
					// added. In the example above plant_id is read from column 2 and dateactive
					// from column 3, even though number sat between them in the criteria.
					for (int i=0; i<noOfCond; i++) {
						if (sc.getField(i).equals("number") ) continue; //skip the number condition
						
						Object dbObj = rs.getObject(posToTakeObject);
						Object wantedObg = sc.getValue(i);
						
						// On a plant mismatch the message shows the plant code found in column 1.
						if (sc.getField(i).equals("plant_id")) {
							long dbPlantID = rs.getLong(posToTakeObject);
							if ( dbPlantID != ((Long)wantedObg).longValue() ) 
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee4") + " "+ rs.getString(1);
						}else if (sc.getField(i).equals("dateactive")) {
							java.sql.Date dbDate = rs.getDate(posToTakeObject);
							// Dates are checked with the condition's relational operator, not just
							// equality, so a range condition is judged the way the query applied
							// it.
							if ( !realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue(i), dbDate) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee2") + " "+ dbDate;
							}
						}else if (sc.getField(i).equals("dateinactive")) {
							java.sql.Date dbDate = rs.getDate(posToTakeObject);
							if ( !realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue(i), dbDate) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee3") + " "+ dbDate;
							}
						}else if (sc.getField(i).equals("FUNCTION")) {
							if ( ! wantedObg.equals(dbObj) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee5") + " "+ dbObj;
							}
						}else if (sc.getField(i).equals("FUNCTIONCODE")) {
							if ( ! wantedObg.equals(dbObj) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee6") + " "+ dbObj;
							}
						}else if (sc.getField(i).equals("FUNCTIONDESC")) {
							if ( ! wantedObg.equals(dbObj) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee7") + " "+ dbObj;
							}
						}else if (sc.getField(i).equals("WORKSPOT")) {
							// The message shows one of two texts, chosen by whether the wanted
							// workspot is 0.
							if ( ! wantedObg.equals(dbObj) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee8")+" "+"'"+
									(((Integer)wantedObg).intValue() == 0 ? getResourceBundle().getString("msgPDEmployee10") :  getResourceBundle().getString("msgPDEmployee9"))+
									"'";
							}
						}
						
						posToTakeObject++;
					}
					
					// Checks the same rule as the filter clause on the first row found for the
					// number: plant matches or workspot is 1, and the date lies in [dateactive,
					// dateinactive).
					if( filterForActivePlantAndDialog ) {
						String newSql = " select e.plant_id, e.workspot, e.dateactive, e.dateinactive  from employee e  where e.employeenumber = ? ";
						
						stmt2 = con.prepareStatement(newSql);
						stmt2.setObject(1, employeeNumberToSearchFor);
						rs2 = stmt2.executeQuery();
						
						if( rs2.next() ) {
							long p1 = rs2.getLong(1);
							int w1 = rs2.getInt(2);
							java.sql.Date da1 = rs2.getDate(3);
							java.sql.Date di1 = rs2.getDate(4);
							//the employee is neither from the filtered plant nor from all plants
							if( p1 != plantID && w1 != 1 ) {
								// The plant check sets code 3; a date failure found after it
								// changes the code to 2.
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee12");
								reasonNotFound = 3;
							}
							//the date is not within date active - date inactive
							if( ABSUtil.compareSQLDates(date, da1) < 0 || ABSUtil.compareSQLDates(date, di1) >= 0 ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee13");
								reasonNotFound = 2;
							}
						}
					}
					
					// Looks up the SELECTABLE flag of the first dialog link found for this number;
					// only an explicit "N" is reported, with code 4.
					if (dialogCode != null || dialogCode1 != null) {
						String newSql = "    select efd.SELECTABLE from EMPLOYEE, EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n"+
								 "   where EFD.EMPLOYEEFUNCTION_ID = EMPLOYEE.EMPLOYEEFUNCTION_ID \n"+
								 "         AND efd.dialog_id = d.dialog_id and d.code in( "+ (dialogCode == null ? dialogCode1 : dialogCode)+") "+
								 "         AND EMPLOYEE.EMPLOYEENUMBER = ? ";
						
						// The previous follow-up statement is closed before its variable is
						// reused.
						if( stmt2 != null )
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setObject(1, employeeNumberToSearchFor);
						rs2 = stmt2.executeQuery();
						
						if( rs2.next() && rs2.getString(1).equals("N") ) {
							errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee11");
							reasonNotFound = 4;
						}
					}
					
				}else {
					// No employee has the number at all; this replaces any text gathered so far.
					errorMsg = "\n - "+getResourceBundle().getString("msgPDEmployee1");
					reasonNotFound = 1;
				}

				// Thrown inside the try, so it too goes through the shared exception handler
				// below.
				throw new WarningException(errorMsg, "", reasonNotFound);
			}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The second statement and result set exist only after diagnosis, so they are closed
			// only if set.
			try {
				DbUtils.close(rs, stmt);
				if( rs2 != null ) rs2.close();
				if( stmt2 != null ) stmt2.close();
			} catch (Exception ex3) {
				ExceptionHandlerServer.handle(ex3);
			}
		}
		return al;

	}

	/**
	 * This method is to be run only for search fields showing
	 * employees
	 */
	@Override
	public ArrayList getCollectionForSearchField(SelectionCriteria sc, String dialogCode) throws ServerArchipelException {
		// Same control conditions, filters and failure diagnosis as dynamicGetCollection, but with
		// a fixed select list instead of the dynamic SQL helper, so there is no count mode and no
		// row-load binding.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ArrayList al = null;

		Employee empl = null;
		Plant plant = null;
		
		try {
			
			SelectionCriteria.ConditionObject co = null;
			boolean justFirstRecord = false; 
			boolean allPlants = false;
			String orderByColumn = null;
			
			co = sc.getConditionForField("justFirstRecord");
			if( co != null ) {
				justFirstRecord = ((Boolean)co.value).booleanValue();
				sc.removeCondition(co);
			}
			
			if( sc.getAndRemoveCondition("AllPlants") != null )
				allPlants = true;

			co = sc.getConditionForField("orderByColumnName");
			if( co != null ) {
				orderByColumn = (String) co.value;
				sc.removeCondition(co);

				co = sc.getConditionForField("orderType");
				if( co != null ) {
					orderByColumn += " "+(String)co.value;
					sc.removeCondition(co);
				}
			}
			
			boolean filterForActivePlantAndDialog = false;
			long plantID = -1;
			java.sql.Date date = null;
			String dialogCode1 = null;
			co = sc.getConditionForField("filterForActivePlantAndDialog");
			if( co != null ) {
				filterForActivePlantAndDialog = true;
				ArrayList values = (ArrayList)co.value;
				if( values != null && values.size() == 3 ) {
					plantID = ((Long)values.get(0)).longValue(); 
					date = ABSUtil.fromLongToDate( ((Long)values.get(1)).longValue() );
					dialogCode1 = (String) values.get(2);
				}
				sc.removeCondition(co);
			}
				
			
			checkSqlFragments(dialogCode == null ? dialogCode1 : dialogCode, orderByColumn);
			
			// The select list is written out here and must match the eleven-column reading order
			// of the loop below.
			String sqlStatement = "SELECT PLANT.plant_id, PLANT.code \n" +
					"       , employee.employee_id, employee.employeenumber, employee.searchname, employee.name \n" + 
					"       , employee.dateactive, employee.dateinactive \n" +
					"       , EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE, EMPLOYEEFUNCTION.DESCRIPTION \n"+
					"FROM employee, EMPLOYEEFUNCTION, PLANT \n" +
					"WHERE employee.plant_id = PLANT.plant_id \n"+
					"      and employee.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID \n"+
					"";

			if( filterForActivePlantAndDialog )
				sqlStatement += " and (employee.plant_id = ? or employee.workspot = ?) " + 
						" and (employee.dateactive <= ? and employee.dateinactive > ?) ";
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)	sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			
			if ( dialogCode != null || dialogCode1 != null )
				sqlStatement += " AND ( "+ 
					" EXISTS( " +
					"        (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
					"         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n" +
					"         AND efd.dialog_id = d.dialog_id and d.code in( "+(dialogCode == null ? dialogCode1 : dialogCode) +") and efd.SELECTABLE = 'Y') \n" +
					"       ) \n" +
					"   OR "+
					" NOT EXISTS (" +
					"        (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
					"         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n" +
					"         AND efd.dialog_id = d.dialog_id and d.code in( "+(dialogCode == null ? dialogCode1 : dialogCode) +")) \n" +
					"            )" +
					"    )";
							
			sqlStatement += " ORDER BY "+ 
				(orderByColumn != null ? orderByColumn+", " : "")+
				" PLANT.CODE ASC, EMPLOYEE.EMPLOYEENUMBER ASC "; 
			
			// Prepare the statement 
			stmt = con.prepareStatement(sqlStatement);
			// The four filter values are bound first, then the criteria values from position idx
			// onward.
			int idx = 1;
			if( filterForActivePlantAndDialog) { 
				stmt.setLong(idx++, plantID);
				stmt.setInt(idx++, 1);
				stmt.setDate(idx++, date);
				stmt.setDate(idx++, date);
			}
			
			//do binding here
			if( sqlWhere != null ) 
				doBindVariables(idx, stmt, sc);
			
			rs = stmt.executeQuery();
			
			al = new ArrayList(rs.getFetchSize());
			
			while( rs.next() ) {
				idx = 1;
				plant = new Plant(rs.getLong(idx++));
				plant.setCode(rs.getString(idx++));
				
				empl = new Employee(rs.getLong(idx++));
				empl.setPlant(plant);
				empl.setEmployeeNumber(rs.getLong(idx++));
				empl.setSearchName(rs.getString(idx++));
				empl.setName(rs.getString(idx++));
				empl.setDateActive( rs.getDate(idx++) );
				empl.setDateInactive( rs.getDate(idx++) );
				empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
				empl.getEmployeeFunction().setCode(rs.getString(idx++));
				empl.getEmployeeFunction().setDescription(rs.getString(idx++));
				
				al.add(empl);
				
				if( justFirstRecord ) {
					break;
				}
				
			}
			
			// Diagnosis runs under the same conditions as in dynamicGetCollection: empty result,
			// first-record or all-plants mode, and an employee-number equality in the where
			// clause.
			if( (justFirstRecord || allPlants) && al.isEmpty() ) {
			if (sqlWhere != null && sqlWhere.indexOf("EMPLOYEE.EMPLOYEENUMBER = ?") >= 0) {
				//there was a select on the employee number and no data found using this criterium
				//try to figure the reason why nothing was found
				String errorMsg = "";
				int reasonNotFound = 0;
				Object employeeNumberToSearchFor = null;
				
				//build a query on the employee number only, selecting the plant code and the columns of the other conditions
				String sql1 = " SELECT PLANT.CODE ";
				String sql2 = " FROM EMPLOYEE, PLANT ";
				String sql3 = " WHERE EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";
				
				int noOfCond = sc.getNoConditions();
				StringBuilder sb = new StringBuilder(sql1);				
				for (int i=0; i<noOfCond; i++) {
					if (sc.getField(i).equals("number") ) {
						co = sc.getConditionForField(sc.getField(i));
						employeeNumberToSearchFor = co.value;						
					}else {
						sb.append(", ").append(getDBColumnByProperty(sc.getField(i)));
					}
				}
				sql1 = sb.toString();
				
				if (sql1.indexOf("EMPLOYEEFUNCTION.CODE") > -1 || sql1.indexOf("EMPLOYEEFUNCTION.DESCRIPTION") > -1) {
					sql2 += ", EMPLOYEEFUNCTION ";
					sql3 += " and EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID ";
				}
					
				String newestSql = sql1+" \n"+sql2+" \n"+sql3+" \n and "+getDBColumnByProperty("number")+" = ? ";
				DbUtils.close(rs, stmt); 					
				stmt = con.prepareStatement(newestSql);
				stmt.setObject(1, employeeNumberToSearchFor);
				rs = stmt.executeQuery();
				
				//see if anything found
				if (rs.next()) {
					/**
					 * At least something found using this condition; now verify each individual
					 * condition
					 */
					int posToTakeObject = 2;
					for (int i=0; i<noOfCond; i++) {
						if (sc.getField(i).equals("number") ) continue; //skip the number condition
						
						Object dbObj = rs.getObject(posToTakeObject);
						Object wantedObg = sc.getValue(i);
						
						if (sc.getField(i).equals("plant_id")) {
							long dbPlantID = rs.getLong(posToTakeObject);
							if ( dbPlantID != ((Long)wantedObg).longValue() ) 
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee4") + " "+ rs.getString(1);
						}else if (sc.getField(i).equals("dateactive")) {
							java.sql.Date dbDate = rs.getDate(posToTakeObject);
							if ( !realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue(i), dbDate) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee2") + " "+ dbDate;
							}
						}else if (sc.getField(i).equals("dateinactive")) {
							java.sql.Date dbDate = rs.getDate(posToTakeObject);
							if ( !realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue(i), dbDate) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee3") + " "+ dbDate;
							}
						}else if (sc.getField(i).equals("FUNCTION")) {
							if ( ! wantedObg.equals(dbObj) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee5") + " "+ dbObj;
							}
						}else if (sc.getField(i).equals("FUNCTIONCODE")) {
							if ( ! wantedObg.equals(dbObj) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee6") + " "+ dbObj;
							}
						}else if (sc.getField(i).equals("FUNCTIONDESC")) {
							if ( ! wantedObg.equals(dbObj) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee7") + " "+ dbObj;
							}
						}else if (sc.getField(i).equals("WORKSPOT")) {
							if ( ! wantedObg.equals(dbObj) ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee8")+" "+"'"+
									(((Integer)wantedObg).intValue() == 0 ? getResourceBundle().getString("msgPDEmployee10") :  getResourceBundle().getString("msgPDEmployee9"))+
									"'";
							}
						}
						
						posToTakeObject++;
					}
					
					if( filterForActivePlantAndDialog ) {
						String newSql = " select e.plant_id, e.workspot, e.dateactive, e.dateinactive  from employee e  where e.employeenumber = ? ";
						
						// Closes the follow-up statement before the variable is reused; at this
						// point nothing has been assigned yet.
						if( stmt2 != null )
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setObject(1, employeeNumberToSearchFor);
						rs2 = stmt2.executeQuery();
						
						if( rs2.next() ) {
							long p1 = rs2.getLong(1);
							int w1 = rs2.getInt(2);
							java.sql.Date da1 = rs2.getDate(3);
							java.sql.Date di1 = rs2.getDate(4);
							//the employee is neither from the filtered plant nor from all plants
							if( p1 != plantID && w1 != 1 ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee12");
								reasonNotFound = 3;
							}
							//the date is not within date active - date inactive
							if( ABSUtil.compareSQLDates(date, da1) < 0 || ABSUtil.compareSQLDates(date, di1) >= 0 ) {
								errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee13");
								reasonNotFound = 2;
							}
						}
					}
					
					if (dialogCode != null || dialogCode1 != null) {
						String newSql = "    select efd.SELECTABLE from EMPLOYEE, EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n"+
								 "   where EFD.EMPLOYEEFUNCTION_ID = EMPLOYEE.EMPLOYEEFUNCTION_ID \n"+
								 "         AND efd.dialog_id = d.dialog_id and d.code in( "+ (dialogCode == null ? dialogCode1 : dialogCode)+") "+
								 "         AND EMPLOYEE.EMPLOYEENUMBER = ? ";
						
						if( stmt2 != null )
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setObject(1, employeeNumberToSearchFor);
						rs2 = stmt2.executeQuery();
						
						if( rs2.next() && rs2.getString(1).equals("N") ) {
							errorMsg += "\n - "+getResourceBundle().getString("msgPDEmployee11");
							reasonNotFound = 4;
						}
					}
					
				}else {
					errorMsg = "\n - "+getResourceBundle().getString("msgPDEmployee1");
					reasonNotFound = 1;
				}

				throw new WarningException(errorMsg, "", reasonNotFound);
			}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if( rs2 != null ) rs2.close();
				if( stmt2 != null ) stmt2.close();
			} catch (Exception ex3) {
				ExceptionHandlerServer.handle(ex3);
			}
		}
		return al;

	}

	/**
	 * Verify that the dialog codes form a list of SQL literals and that the
	 * order by clause names a column, as they become part of the statement.
	 */
	private static void checkSqlFragments(String dialogCodes, String orderByColumn) {
		// Dialog codes must be a comma-separated list of quoted strings or digit runs, since they
		// are placed inside IN ( ... ) as written.
		if( dialogCodes != null && !SQL_LITERAL_LIST.matcher(dialogCodes).matches() )
			throw new IllegalArgumentException("Wrong dialog code : "+dialogCodes);
		// The order text must be one column with an optional ASC or DESC. Either failure raises
		// IllegalArgumentException, which the callers' catch passes on to the shared handler.
		if( orderByColumn != null && !ORDER_BY_COLUMN.matcher(orderByColumn).matches() )
			throw new IllegalArgumentException("Wrong order by column : "+orderByColumn);
	}

	/**
	 * Includes all drivers, with or without a mobile device.
	 */
	@Override
	public ArrayList getRCDrivers( long plantID ) throws ServerArchipelException {
		return getRCDrivers( plantID, true );
	}

	/**
	 * Returns the distinct employees of the plant whose employee number appears as a driver number
	 * on a route control of that plant. DISTINCT keeps each driver once across many route
	 * controls.
	 */
	@Override
	public ArrayList getRCDrivers( long plantID, boolean includeWebServiceTransfer ) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// Without web service transfer, nvl treats a null device id as 0, so only employees
			// with no device (null or 0) remain.
			String sqlStatement = "select distinct EMPLOYEE_ID, EMPLOYEE.PLANT_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, DATEACTIVE," +
					" DATEINACTIVE, EMPLOYEE.SYSTEMUSER_ID, EMPLOYEE.TIMESTAMP, EMPLOYEE.PDANUMBER" +
					" from EMPLOYEE, ROUTECONTROL where EMPLOYEE.PLANT_ID = ? and EMPLOYEE.PLANT_ID = ROUTECONTROL.PLANT_ID " +
					" and EMPLOYEE.EMPLOYEENUMBER = ROUTECONTROL.DRIVERNUMBER " + (!includeWebServiceTransfer ? " AND nvl(EMPLOYEE.MOBILEDEVICE_ID, 0) = 0 " : " ")+ 
					" ";

			// Prepare the statement 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID );
			
			rs = stmt.executeQuery();
			// Buffer the data 
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				
				Employee empl = new Employee(rs.getLong(1));
				empl.setPlant( new Plant(rs.getLong(2)) );
				empl.setEmployeeNumber(rs.getLong(3));
				empl.setName(rs.getString(4));
				empl.setSearchName(rs.getString(5));
				empl.setDateActive( rs.getDate(6) );
				empl.setDateInactive( rs.getDate(7) );
				empl.setSystemUserID(rs.getLong(8));
				empl.setTimestamp(rs.getTimestamp(9) );
				empl.setPDANumber(rs.getInt(10));
				al.add(empl);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Uses the caller's connection and maps the first employee whose plant and number match the
	 * route control's plant and driver number; null when none matches.
	 */
	@Override
	public Employee getRCDriver( Connection con, long rcID )
			throws ServerArchipelException {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Employee driver = null;
			try {
				String sqlStatement = "select EMPLOYEE_ID, EMPLOYEE.PLANT_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, DATEACTIVE," +
						" DATEINACTIVE, EMPLOYEE.SYSTEMUSER_ID, EMPLOYEE.TIMESTAMP, EMPLOYEE.PDANUMBER " +
					" from EMPLOYEE, ROUTECONTROL" +
					" where ROUTECONTROL.ROUTECONTROL_ID = ? and" +
				    "       EMPLOYEE.PLANT_ID = ROUTECONTROL.PLANT_ID and" +
					"       EMPLOYEE.EMPLOYEENUMBER = ROUTECONTROL.DRIVERNUMBER ";
	
				// Prepare the statement 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, rcID );
				
				rs = stmt.executeQuery();
				if ( rs.next() ) {
					
					driver = new Employee(rs.getLong(1));
					driver.setPlant( new Plant(rs.getLong(2)) );
					driver.setEmployeeNumber(rs.getLong(3));
					driver.setName(rs.getString(4));
					driver.setSearchName(rs.getString(5));
					driver.setDateActive( rs.getDate(6) );
					driver.setDateInactive( rs.getDate(7) );
					driver.setSystemUserID(rs.getLong(8));
					driver.setTimestamp(rs.getTimestamp(9) );
					driver.setPDANumber(rs.getInt(10));
				}
				
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return driver;
	}
	
	@Override
	public Employee getRCDriver( long rcID )
		throws ServerArchipelException {
		// Same lookup on the current transaction's connection.
		return getRCDriver(Transaction.getConnection(), rcID);
	}
			
	/**
	 * Maps criteria property names to qualified columns for the where clause and for the failure
	 * diagnosis. mobileDeviceCode maps to the MD alias, which only getCollection's query defines.
	 */
	@Override
	public String getDBColumnByProperty(String property){
		if( property.equals("EMPLOYEE_ID") )
			return "EMPLOYEE.EMPLOYEE_ID";
		else if( property.equals("plant_id") )
			return "EMPLOYEE.PLANT_ID";
		else if( property.equals("mobiledevice_id") )
			return "EMPLOYEE.MOBILEDEVICE_ID";
		else if (property.equals("number"))
			return "EMPLOYEE.EMPLOYEENUMBER";
		else if (property.equals("name")) return "EMPLOYEE.NAME";
		else if (property.equals("searchname")) return "EMPLOYEE.SEARCHNAME";
		else if (property.equals("dateactive")) return "EMPLOYEE.DATEACTIVE";
		else if (property.equals("dateinactive")) return "EMPLOYEE.DATEINACTIVE";
		else if (property.equals("FUNCTION")) return "EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID";
		else if (property.equals("FUNCTIONCODE")) return "EMPLOYEEFUNCTION.CODE";
		else if (property.equals("FUNCTIONDESC")) return "EMPLOYEEFUNCTION.DESCRIPTION";
		else if (property.equals("WORKSPOT")) return "EMPLOYEE.WORKSPOT";
		else if (property.equals("EMPL_PHONENO")) return "EMPLOYEE.PHONENO";
		else if (property.equals("EMPL_MOBILENO")) return "EMPLOYEE.MOBILENO";
		else if (property.equals("EMPL_FAXNO")) return "EMPLOYEE.FAXNO";
		else if (property.equals("EMPL_EMAIL")) return "EMPLOYEE.EMAIL";
		else if (property.equals("EMPL_REMARK")) return "EMPLOYEE.REMARK";
		else if (property.equals("EMPL_POAPPROVALPINCODE")) return "EMPLOYEE.POAPPROVALPINCODE";
		else if (property.equals("systemuser")) return "EMPLOYEE.SYSTEMUSER";
		else if (property.equals("timestamp")) return "EMPLOYEE.TIMESTAMP";
		else if (property.equals("mobileDeviceCode")) return "MD.CODE";
		else if (property.equals("pdanumber")) return "EMPLOYEE.PDANUMBER";
		
		// Unknown names fail fast, so a typo in a criteria field surfaces here instead of
		// producing broken SQL.
		throw new IllegalArgumentException("Wrong property : "+property);
	}
	
	/**
	 * Get the plant of an employee, other than the one with employeeID, having the given employee number.
	 * If plantID > 0 only employees of that plant are taken into account.
	 * If workspotType is 0 only employees working for all plants are taken into account.
	 */
	@Override
	public Plant getPlantForEmployeeAndWorkspot(long plantID, long employeeNumber, int workspotType, long employeeID) throws ServerArchipelException {
		// Returns the plant of the first employee row found, or null when there is none.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Plant plant = null;
		
		try {
			
			// Optional clauses are appended only under the same conditions that bind their values
			// below, so the placeholder count always matches.
			String sqlStatement = "select p.plant_id, p.code, p.name \n"+
								  "from employee e, plant p \n"+
								  "where e.employeenumber = ? \n"+
								  "and e.plant_id=p.plant_id \n"+
								  " and e.employee_id <> ? \n "+  
								  (plantID > 0 ? "      and e.plant_id = ? \n" : "")+
								  (workspotType == 0 ? "      and e.workspot = ? " : "");
								  ;
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, employeeNumber);
			stmt.setLong(idx++, employeeID);
			if (plantID > 0) 							stmt.setLong(idx++, plantID);
			// workspotType 0 restricts the search to employees whose workspot is 1.
			if (workspotType == 0) 	stmt.setInt(idx++, 1);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				idx = 1;
				plant = new Plant(rs.getLong(idx++));
				plant.setCode(rs.getString(idx++));
				plant.setName(rs.getString(idx++));				
			}
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plant;
		
	}
	
	@Override
	public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plantID) throws ServerArchipelException {
		// Checks existence without regard to active dates.
		return existsEmployeeForNumberAndPlant(employeeNumber, plantID, false);
	}

	/**
	 * Just check to see if combination employee number - plant id exists.
	 * 
	 * If the checkActive parameter is true the system date is used to see if the record
	 * is active. 
	 */
	@Override
	public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plantID, boolean checkActive) throws ServerArchipelException {
		// Returns whether at least one row matches.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Plant plant = null;
		
		try {
			
			String sqlStatement = " select 1 "+
								  "   from employee e "+
								  " where "+
								  "     e.employeenumber = ? "+
								  " and e.plant_id = ? " +  
								  "";
			
			if (checkActive) sqlStatement += " and e.dateactive <= ? and e.dateinactive > ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, employeeNumber);
			stmt.setLong(idx++, plantID);
			if (checkActive) {
				// The current time fills both placeholders, so the employee must be active at this
				// moment: dateactive at or before it and dateinactive after it.
				java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());
				stmt.setDate(idx++, sysDate);
				stmt.setDate(idx++, sysDate);
			}
			rs = stmt.executeQuery();
			
			return rs.next(); 
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Reached only when the handler returns instead of throwing.
		return false;
		
	}
	
	/**
	 * Get the employee with the number employeeNumber - first try to see
	 * if it is one from the business unit's plant.
	 * If none from that plant is to be found then any employee
	 * with the given employeeNumber is chosen.
	 *  
	 * @param checkActive if true then a further check to see if the employee is active or not
	 * is done 
	 */
	@Override
	public Employee getEmployeeForNumberAndPlantOfBU(long employeeNumber, long businessUnitID, boolean checkActive) throws ServerArchipelException {
		// Looks up employees by number and returns the first one, preferring those of the business
		// unit's plant. Only id, number, name, pincode and function id are set; plant is not.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee empl = null;
	
		try {
			
			//Calls the generic load
			BusinessUnit bu = new BusinessUnit(businessUnitID);
			// The business unit is loaded first because only its plant id is needed, bound as the
			// first parameter.
			genericLoadInfo(bu);
			
			
			// DECODE gives 0 for rows of the unit's plant and 1 for all others, and ORDER BY 6
			// sorts on that value. Example: numbers found in plants 5 and 9 with the unit in plant
			// 9 put the plant 9 row first.
			String sqlStatement = " select e.employee_id, e.employeenumber, e.name, e.poapprovalpincode, e.employeefunction_id, " +
								  " 	decode(e.plant_id, ?, 0, 1) a  "+  
								  " from employee e  "+
								  " where e.employeenumber = ? ";
			
			if (checkActive) sqlStatement += " and e.dateactive <= ? and e.dateinactive > ? ";
			
			sqlStatement += " order by 6 ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, bu.getPlant().getID());
			stmt.setLong(idx++, employeeNumber);
			if (checkActive) {
				java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());
				stmt.setDate(idx++, sysDate);
				stmt.setDate(idx++, sysDate);
			}
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				empl = new Employee(rs.getLong(1));
				empl.setEmployeeNumber(rs.getLong(2));
				empl.setName(rs.getString(3));
				String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(4));
				if (NULL_PASSWORD.equals(poApprovalPincode))
					poApprovalPincode = null;
				empl.setPoApprovalPincode(poApprovalPincode);
				empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(5)));
			}
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return empl;
	}

	
	/** 
	 * Just retrieve the employee number, name, date active and date inactive
	 */
	@Override
	public Employee getEmployeeNameNumberDate(long employeeID) throws ServerArchipelException {
		// Always returns an Employee carrying the given id; when no row exists its number, name
		// and dates stay at their defaults.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee empl = new Employee(employeeID);
	
		try {
			
			String sqlStatement = " select e.employeenumber, e.name, e.dateactive, e.dateinactive " +
								  "   from employee e  "+
								  " where e.employee_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, employeeID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				empl.setEmployeeNumber(rs.getLong(1));
				empl.setName(rs.getString(2));
				empl.setDateActive(rs.getDate(3));
				empl.setDateInactive(rs.getDate(4));
			}
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return empl;
	}
	
	
	/**
	 * Returns the employee id when the number is valid for the plant, date and dialog, or a
	 * negative code: -1 unknown number, -2 no row for the plant or workspot 1, -3 date outside the
	 * active range, -4 function not selectable for the dialog.
	 */
	@Override
	public long checkEmployeeDialog(String employeeNumber, long plantId, java.sql.Date theDate, String dialogCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean atLeastOne = false;
	
		try {
			
			// The CASE yields 0 only when the linked SELECTABLE is "N"; with no link row the
			// subquery gives NULL, the comparison is not true and the result is 1.
			String sqlStatement = " select e.employee_id, e.plant_id, e.workspot, e.dateactive, e.dateinactive " +
					"    ,  "+
					"    ( case when 'N' = "+
					"         ( select efd.selectable "+
					"          from employeefunctiondialog efd, dialogs d "+
					"          where efd.employeefunction_id = e.employeefunction_id "+
					"          and d.code = ? and d.dialog_id = efd.dialog_id "+
					"        ) "+
					"       then 0 else 1 end "+
					"   ) " +
					" from employee e  " +
					" where e.employeenumber = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, dialogCode);
			stmt.setString(idx++, employeeNumber);
			rs = stmt.executeQuery();
			
			// Rows are tried in database order and the first one matching plant or workspot 1
			// decides the result; later rows are not looked at.
			while( rs.next() ) {
				atLeastOne = true;
				if( rs.getLong(2) == plantId || rs.getLong(3) == 1 ) {
					//the employeenumber AND the plantId are valid
					//check the date
					if( (ABSUtil.compareSQLDates(theDate, rs.getDate(4)) >= 0) && (ABSUtil.compareSQLDates(theDate, rs.getDate(5)) < 0) ) {
						//the date is within date active - date inactive; all is ok
						if( rs.getInt(6) == 0 ) {
							//but the employeefunction-dialog says nix
							return -4;
						}
						else {
							//the user can do what ever he wnats 
							return rs.getLong(1);
						}
					}
					else {
						//the date is not in the expected interval
						return -3;
					}
				}					
			}
			
			// atLeastOne separates "number unknown" (-1) from "number known but not for this
			// plant" (-2).
			if( !atLeastOne )
				return -1;
			else
				return -2;
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Reached only when the handler returns instead of throwing.
		return -1;
	}
	
	
	/**
	 * Get the plant's language for the given employee  
	 */
	@Override
	public Language getEmployeeLanguage(long employeeID) throws ServerArchipelException {
		
		// Finds the plant language of the employee through a generic one-column select; the
		// employee id goes in as a criteria condition rather than a literal.
		long langID = -1;
		String sqlString = " SELECT P.LANGUAGE_ID " +
						   " FROM EMPLOYEE EMP, PLANT P " +
						   " WHERE EMP.PLANT_ID = P.PLANT_ID ";
		
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("EMP.EMPLOYEE_ID", 1, Long.valueOf(employeeID), 9);
		
		Object obj = selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);
		// ABSUtil.toInt falls back to -1, which is turned into a null result below.
		langID = ABSUtil.toInt(obj, -1);
		
		return ( (langID != -1) ? new Language(langID) : null);
		
	}
	
	/**
	 * retrieve the name (full) and number of the given employee
	 * 
	 */
	@Override
	public void loadMinInfoForPackingAssistant(Employee employee) throws ServerArchipelException {
		// Fills number and name into the given employee in place; when no row exists the object is
		// left as it was.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try {
			
			String sqlStatement = " select e.employeenumber, e.name  " +
					  "   from employee e  "+
					  " where e.employee_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, employee.getID());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				employee.setEmployeeNumber(rs.getLong(1));
				employee.setName(rs.getString(2));
			}
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
	/**
	 * Get the employees email address for given 
	 * employee number and plant
	 */
	@Override
	public String getEmployeeEmailAddressForEmpNumberAndPlant(long employeeNumber, long plantID) throws ServerArchipelException {
		// Returns the first email found for the number within the plant, or null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String mailAddress = null;

		try {
			String sqlStatement = " select e.email\n" +
							      "  from employee e\n" +
							      " where e.employeenumber = ?\n" +
								  "   and e.plant_id = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, employeeNumber);
			stmt.setLong(idx++, plantID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				mailAddress = rs.getString(1);
			}
			
			return mailAddress; 
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return mailAddress;
		
	}
	
	/**
	 * Get all employees for given plant having commission (contacts)
	 */
	@Override
	public ArrayList<Employee> getAllEmployeeForCommissionReport(long plantID, String langCode, Date minDate,Date maxDate) throws ServerArchipelException {
		// Reads distinct employee number and name pairs from the commission view for one plant and
		// language, with both date bounds inclusive. The employees carry no id.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList employeeList = new ArrayList();

		try {
			String sqlStatement = "SELECT DISTINCT V_COMM.EMPLOYEENUMBER,\n" +
                				  "                V_COMM.EMPLOYEENAME\n" +
                                  "  FROM V_COMMISSIONBYSALESPERSON V_COMM\n" +
                                  " WHERE ((V_COMM.PLANT_ID = ?))\n" +
                                  "   AND ((V_COMM.LANGUAGE_CODE = ?))\n" +
                                  "   AND ((V_COMM.ARTRANSACTIONDATE >= ?) AND\n" +
                                  "        (V_COMM.ARTRANSACTIONDATE <= ?))\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plantID);
			stmt.setString(idx++, langCode);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			rs = stmt.executeQuery();

			while (rs.next()) {
				Employee empl = new Employee();
				empl.setEmployeeNumber(rs.getLong(1));
				empl.setName(rs.getString(2));
				employeeList.add(empl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return employeeList;

	}
	
	
	@Override
	public List<Employee> getReliefDriversForExportToPDA(RouteControl routeControl) 
		throws SQLException {
		// Uses the route control's plant and driving date as the reference day.
		return getAllReliefDriversForExportToPDA(routeControl.getPlant().getID(),routeControl.getDrivingDate());
	}

	@Override
	public List<Employee> getAllReliefDriversForExportToPDA(Plant plant)
			throws SQLException {
		
		// Uses today as the reference day.
		return getAllReliefDriversForExportToPDA(plant.getID(),new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Unlike most methods here, errors are not handed to ExceptionHandlerServer; SQLException
	 * reaches the caller, and the finally block still closes the resources.
	 */
	private List<Employee> getAllReliefDriversForExportToPDA(long plantID, Date date)
			throws SQLException {
				
		List<Employee> employees = new ArrayList<Employee> ();
		
		Connection con = Transaction.getConnection();
		// Relief drivers of the plant or with workspot 1 who are active on the date: dateactive on
		// or before it and dateinactive after it.
		String sql = "select e.employee_id, e.employeenumber, e.name\n"+
					 "  from employee e\n"+
					 " where ((e.plant_id = ?) or\n"+
					 "       (e.workspot = 1))\n"+
					 "   and e.reliefdriver = 'Y'\n"+
					 "   and e.dateactive <= ?\n"+
					 "   and e.dateinactive > ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee emp = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();

			while (rs.next()) {

				emp = new Employee(rs.getLong(1));
				emp.setEmployeeNumber(rs.getLong(2));
				emp.setName(rs.getString(3));
				
				employees.add(emp);
			}

		} finally {
			DbUtils.close(rs, stmt);
		}

		return employees;
	}
	
	/**
	 * Follows the system user's EMPLOYEE_ID to the employee; null when the user has no employee or
	 * does not exist.
	 */
	@Override
	public Employee getEmployeeForSystemUser(long systemUserID) 
			throws ServerArchipelException {
		
		Employee employee = null;
		Connection con = Transaction.getConnection();
		String sql = " SELECT EM.EMPLOYEE_ID, EM.EMPLOYEENUMBER, EM.NAME " +
					 " FROM EMPLOYEE EM, SYSTEMUSER SU " +
				 	 " WHERE EM.EMPLOYEE_ID = SU.EMPLOYEE_ID " +
				 	 " AND SU.SYSTEMUSER_ID = ? ";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, systemUserID);
			
			rs = stmt.executeQuery();
			if( rs.next() ){
				employee = new Employee(rs.getLong(1));
				employee.setEmployeeNumber(rs.getLong(2));
				employee.setName(rs.getString(3));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return employee;
	}

	/**
	 * Retrieve the driver setting on a route with given id.
	 */
	@Override
	public Employee getDriverForRoute(long routeID) throws ServerArchipelException {
		// The driver is returned only if the route's driver id belongs to an employee of the
		// route's own plant; otherwise null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee driver = null;
		try {
			
			String sqlStatement = "select E.EMPLOYEE_ID, E.PLANT_ID, E.EMPLOYEENUMBER, E.NAME, E.SEARCHNAME from EMPLOYEE E, ROUTE R "+
								  " where R.ROUTE_ID = ? and "+
								  "       E.PLANT_ID = R.PLANT_ID and "+
								  "       E.EMPLOYEE_ID = R.DRIVER_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID );
			
			rs = stmt.executeQuery();
			
			if( rs.next() ) {
				driver = new Employee(rs.getLong(1));
				driver.setPlant(new Plant(rs.getLong(2)));
				driver.setEmployeeNumber(rs.getLong(3));
				driver.setName(rs.getString(4));
				driver.setSearchName(rs.getString(5));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return driver;
		
	}

	
	@Override
	public void updateEmployeeToInactive(long employeeID) throws ServerArchipelException {
		// Marks the employee inactive from now on, recording who did it and when.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
		
			// dateinactive takes the database clock (sysdate), while timestamp takes the
			// application clock bound below.
			String sqlStatement = " update employee\n"+
								  "   set dateinactive = sysdate, timestamp = ?, systemuser_id = ?\n"+
								  " where employee_id = ?"; 
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()) );
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, employeeID);
			
			// The update count is not checked, so an unknown id causes no error, unlike store.
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public Employee getEmployeeForReliefDriverAndPlant(long reliefDriverNumber, long plantID) throws ServerArchipelException {
		// Returns id and number of the first employee with this number in the plant, or null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee empl = null;

		try {
			
			String sqlStatement = " select e.employee_id, e.employeenumber "+
								  "    from employee e "+
								  "   where e.employeenumber = ? "+
								  "     and e.plant_id = ? "; 

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, reliefDriverNumber);
			stmt.setLong(idx++, plantID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				empl = new Employee(rs.getLong(1));
				empl.setEmployeeNumber(rs.getLong(2));
			}
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return empl;
	}
	
	/**
	 * Get the service employee to inform
	 */
	@Override
	public Employee getServiceEmployeeForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee empl = null;

		try {
			
			// The customer's service employee id is resolved in a subquery; a customer without
			// one, or a missing customer, yields no row and a null result.
			String sqlStatement = " select E.EMPLOYEE_ID, E.EMAIL, E.NAME " +
								  " from EMPLOYEE E where E.EMPLOYEE_ID = (select C.SERVICEEMPLOYEE_ID from CUSTOMER C where C.CUSTOMER_ID = ?)"; 

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				empl = new Employee(rs.getLong(1));
				empl.setEmail(rs.getString(2));
				empl.setName(rs.getString(3));
			}
						
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return empl;
	}	

	/**
	 * Search for employees by full or part of a name
	 * 
	 * @param partialName
	 * @return the list of employees found for this search field
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<DTOEmployee> getEmployeesByName(String partialName) throws ServerArchipelException {
		// Returns one DTO per employee whose name contains the given text, with function
		// description and plant name filled in by subqueries.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOEmployee> result = new ArrayList<DTOEmployee>();

		try {

			// Only the stored name is upper-cased, so partialName matches only when it is in upper
			// case. Any % or _ in it act as LIKE wildcards.
			String sqlStatement = "select E.EMPLOYEE_ID,\n"
					+ "        E.EMPLOYEENUMBER,\n"
					+ "        E.NAME,\n"
					+ "        (select EF.DESCRIPTION\n"
					+ "           from EMPLOYEEFUNCTION EF\n"
					+ "          where EF.EMPLOYEEFUNCTION_ID = E.EMPLOYEEFUNCTION_ID),\n"
					+ "        (select P.NAME from PLANT P where P.PLANT_ID = E.PLANT_ID)\n"
					+ "   from EMPLOYEE E\n"
					+ "  where UPPER(E.NAME) like '%'||?||'%'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, partialName);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				DTOEmployee employee = new DTOEmployee(rs.getLong(index++));
				employee.setNumber(rs.getLong(index++));
				employee.setName(rs.getString(index++));
				employee.setFunctionDesc(rs.getString(index++));
				employee.setPlantName(rs.getString(index++));
				
				result.add(employee);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
}
