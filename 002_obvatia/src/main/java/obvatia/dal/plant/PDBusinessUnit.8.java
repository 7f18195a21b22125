package obvatia.dal.plant;
import obvatia.bl.PersistentObject;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {


	@Override
	public boolean isDeliverToBU(long BUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			String sqlStatement = "select count(*) from ordeliverbusinessunit t where t.delivertobusinessunit_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, BUID);
			rs = stmt.executeQuery();
			// count(*) always returns exactly one row, so the result of next is not checked.
			rs.next();
			count = rs.getInt(1); 

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		// If the query fails and the handler does not throw, count stays 0 and the method reports
		// false.
		if(count > 0){
			return true;
		}else{
			return false;
		}
	}	

	@Override
	public ArrayList getAllORDeliverToBU(long orBUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select A.ORBUSINESSUNIT_ID, A.DELIVERTOBUSINESSUNIT_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.SERVICEDAYS, A.ORPLANTDEPARTMENT_ID, A.DEPOSITINSTERILE, A.DEPOSITOUTSTERILE, A.DEPOSITINNONSTERILE, A.DEPOSITOUTNONSTERILE, B.CODE, B.DESCRIPTION, B.PLANT_ID, C.CODE, C.NAME from ORDELIVERBUSINESSUNIT A, BUSINESSUNIT B, PLANT C where A.ORBUSINESSUNIT_ID = ? and A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and B.PLANT_ID = C.PLANT_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBUID);
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint and may be 0, so it serves only as the starting
			// capacity. The list still grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			int idx = 1;
			while (rs.next()) {
				// Column 1 is ORBUSINESSUNIT_ID, which is already known from the orBUID argument,
				// so each row is read starting at column 2. The idx++ order below must match the
				// select list exactly; adding or moving a column shifts every later read.
				idx = 2;
				ORDeliverBusinessUnit deliverBU = new ORDeliverBusinessUnit();
				deliverBU.setOrBU(new BusinessUnit(orBUID));
				deliverBU.setDeliverToBU(new BusinessUnit(rs.getLong(idx++)));
				deliverBU.setSystemUserID(rs.getLong(idx++));
				deliverBU.setTimestamp(rs.getTimestamp(idx++));
				deliverBU.setServiceDays(rs.getInt(idx++));
				long id = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// ORPLANTDEPARTMENT_ID from id 0. It must be checked straight after that getLong,
				// before any other column is read.
				if (!rs.wasNull()) {
					deliverBU.setOrPlantDepartment(new PlantDepartment(id));
					genericLoadInfo(deliverBU.getOrPlantDepartment());
				} else {
					deliverBU.setOrPlantDepartment(null);
				}
				deliverBU.setDepositInSterile(rs.getString(idx++));
				deliverBU.setDepositOutSterile(rs.getString(idx++));
				deliverBU.setDepositInNonSterile(rs.getString(idx++));
				deliverBU.setDepositOutNonSterile(rs.getString(idx++));
				deliverBU.getDeliverToBU().setCode(rs.getString(idx++));
				deliverBU.getDeliverToBU().setDescription(rs.getString(idx++));
				deliverBU.getDeliverToBU().setPlant(new Plant(rs.getLong(idx++)));
				deliverBU.getDeliverToBU().getPlant().setCode(rs.getString(idx++));
				deliverBU.getDeliverToBU().getPlant().setName(rs.getString(idx++));
				al.add(deliverBU);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null if the query fails before the list is created and the handler does not
		// throw. If there are no matching rows, it returns an empty list.
		return al;
	}	
	
	/**
	 * Writes one ORDELIVERBUSINESSUNIT row keyed by parentID and the deliver-to business unit id.
	 * With insert set it adds the row, otherwise it updates the non-key columns of the existing
	 * row.
	 */
	private void insertUpdateORDeliverToBU(PersistentObject po, long parentID, boolean insert) throws ServerArchipelException {
		ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)po;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			long sysUserID = getSysUserID();
			// The insert and update put the key columns in opposite places. The insert takes
			// parentID and deliver-to id first, while the update's WHERE clause takes them last.
			// The two insert branches below keep the bind order in step with whichever statement
			// was chosen.
			stmt = conn.prepareStatement(insert ? INSERT_ORDELIVERBU : "update ORDELIVERBUSINESSUNIT set SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEPOSITINSTERILE = ?, DEPOSITOUTSTERILE = ?, DEPOSITINNONSTERILE = ?, DEPOSITOUTNONSTERILE = ? where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? ");
			int idx = 1;
			if (insert) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
			} 
			stmt.setInt(idx++, deliverBU.getServiceDays());
			// A department with id 0 or below counts as absent and is stored as NULL, just like a
			// null department.
			if (deliverBU.getOrPlantDepartment() != null && deliverBU.getOrPlantDepartment().getID() > 0) {
				stmt.setLong(idx++, deliverBU.getOrPlantDepartment().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setLong(idx++, sysUserID);
			// The audit timestamp is taken from the server clock at write time, not from the
			// object.
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setString(idx++, deliverBU.getDepositInSterile());
			stmt.setString(idx++, deliverBU.getDepositOutSterile());
			stmt.setString(idx++, deliverBU.getDepositInNonSterile());
			stmt.setString(idx++, deliverBU.getDepositOutNonSterile());
			if (!insert) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
			} 
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public void removeORDeliverToBU(long orBUID, long deliverToBUID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			
			// Deleting a pair that does not exist affects zero rows and raises no error.
			stmt = conn.prepareStatement("delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ");
			stmt.setLong(1, orBUID);
			stmt.setLong(2, deliverToBUID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Applies each child's dbFlag: 'D' deletes, 'I' inserts and 'U' updates. Any other flag leaves
	 * the row untouched. The three checks are separate ifs, but a child has only one flag, so at
	 * most one action runs.
	 */
	private void storeAllORDeliverToBU(PersistentObject po) throws ServerArchipelException {
		BusinessUnit bu = (BusinessUnit)po;
		if (bu.getAllOrDeliverToBU() != null && bu.getAllOrDeliverToBU().size() > 0) {
			for (Iterator it = bu.getAllOrDeliverToBU().iterator(); it.hasNext(); ) {
				ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)it.next();
				if (deliverBU.getDbFlag() == 'D') {
					removeORDeliverToBU(bu.getID(), ((ORDeliverBusinessUnit)deliverBU).getDeliverToBU().getID());
				}
				if (deliverBU.getDbFlag() == 'I') {
					insertUpdateORDeliverToBU(deliverBU, bu.getID(), true);                     
				}
				if (deliverBU.getDbFlag() == 'U') {
					insertUpdateORDeliverToBU(deliverBU, bu.getID(), false);                     
				}
			}
		} else {
			// With no children, or an empty list, only the row that pairs the unit with itself is
			// deleted. Rows pointing to other units are left in place.
			removeORDeliverToBU(bu.getID(), bu.getID());
		}
	}
	
	@Override
	public ArrayList getAllBusinessUnits() throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// This is an inner join, so units without a matching plant are left out.
		String sqlStatement = "SELECT B.BUSINESSUNIT_ID," + "B.CODE," + "B.DESCRIPTION,"
				+ "B.PLANT_ID, " + "P.CODE, " + "P.NAME FROM BUSINESSUNIT B, PLANT P "
				+ "WHERE B.PLANT_ID = P.PLANT_ID";
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				bu.getPlant().setCode(rs.getString(5));
				bu.getPlant().setName(rs.getString(6));
				dataArray.add(bu);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
	}
	
	
	/**
	 * Any failure while looking up the module is treated as the module being absent.
	 */
	private boolean hasORS() {
		boolean hasORS = false;
		try {
			hasORS = AppServer.getInstance().hasModule("ORS");
		} catch (Exception e) {
			hasORS = false;
		}
		return hasORS;
	}

	@Override
	public ArrayList getAllBusinessUnitsOfPlant(long plantID) throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = " SELECT b.businessunit_id, b.code, b.description, b.plant_id \n"+
											" FROM businessunit b \n"+
											" WHERE b.plant_id = ? \n"+
											" ORDER BY b.code ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				bu.setPlant(new Plant(rs.getLong(index++)));
				dataArray.add(bu);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
	}
	
	@Override
	public boolean changePasswordForSFTPAccount(long bu_id, String password, String oldPassword,
			Timestamp currentTimestamp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// A non-null oldPassword selects the longer statement. That statement also stores the
			// encrypted old password and currentTimestamp as the password timestamp. The three
			// matching checks below must follow the same order as its set list.
			if (oldPassword != null) {
				sqlStatement = "update businessunit \n" + 
												"   set oldpassword = ?, sftppassword = ?, passwordtimestamp = ?, systemuser_id = ?, timestamp = ? " +
												"where businessunit_id = ? ";
			} else { 											
				sqlStatement = "update businessunit \n" + 
											 "   set sftppassword = ?, systemuser_id = ?, timestamp = ? " +
											 "where businessunit_id = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (oldPassword != null) {
				// Both passwords are stored only in encrypted form.
				stmt.setString(index++, ABSCripto.encryptPassword( oldPassword ) );
			}
			stmt.setString(index++, ABSCripto.encryptPassword( password ) );
			if (oldPassword != null) {
				stmt.setTimestamp(index++, currentTimestamp);				
			}
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp( System.currentTimeMillis() ));
			stmt.setLong(index++, bu_id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns false only when the update throws. An update that matches no business unit
			// still returns true.
			return false;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;
	}
		
	@Override
	public BusinessUnit getBusinessUnitOfDistrPoint(long distrPointID) throws ServerArchipelException {
		BusinessUnit businessUnit = null; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

              // Only the first row is used. The query has no ORDER BY, so when a customer has
              // several activities, which process business unit is returned depends on the
              // database.
              String sqlStatement ="  select ca.processbusinessunit_id " 
                                   +" from distributionpoint_link dpLink, " 
                                   +" distributionpoint dp, department d, customer c, " 
                                   +"   customeractivities ca, businessunit bu " 
                                   +" where dpLink.Distributionpoint_Id = dp.distributionpoint_id and\n" 
                                   +"            dp.department_id = d.department_id and\n" 
                                   +"            d.customer_id = c.customer_id \n" 
                                   +"           and  dpLink.distributionpoint_id = ? " 
                                   +" and c.customer_id = ca.customer_id  " 
                                   +" and ca.processbusinessunit_id = bu.businessunit_id ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distrPointID);
			rs = stmt.executeQuery();
			if(rs.next()){
				long id = rs.getLong(1);
				if(! rs.wasNull()){
					businessUnit = new BusinessUnit(id);
					load(businessUnit);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return businessUnit;
	}
	
	
	@Override
	public ArrayList getBUWithSFTPSettingsFilled(long plant_id) throws ServerArchipelException {
		ArrayList arr = new ArrayList();
		BusinessUnit businessUnit = null; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList allBuPerPlant = getAllBusinessUnitsOfPlant(plant_id);
			// Returns null rather than an empty list when the plant has no business units. Callers
			// must handle both null and empty.
			if(allBuPerPlant == null || allBuPerPlant.size() == 0){ return null; }
			String sqlStatement = " select bu.businessunit_id from Businessunit bu\n" +
												"where bu.sftpprimaryaddress is not null\n" +
												"  and bu.sftpsecundaryaddress is not null\n" + 
												"  and bu.sftpusername is not null\n" +
												"  and bu.sftppassword is not null\n" +
												"  and bu.zippassword is not null\n" +
												"  and bu.businessunit_id = ? ";
			// A single prepared statement is reused for every unit, and only its parameter changes
			// on each pass.
			stmt = con.prepareStatement(sqlStatement);

			for(Iterator itVar = allBuPerPlant.iterator(); itVar.hasNext(); ){
				stmt.setLong(1, ((BusinessUnit)itVar.next()).getID());
				
				// Each executeQuery replaces the previous result set, so the finally block closes
				// only the last one.
				rs = stmt.executeQuery();
				// only the first non-null row of each business unit is taken
				while(rs.next()){
					long id = rs.getLong(1);
					if(! rs.wasNull()){
						businessUnit = new BusinessUnit(id);
						load(businessUnit);
						arr.add( businessUnit );
						// The key is unique, so at most one row can match. The break just stops
						// after the first non-null id.
						break;
					}
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return arr;
	}
	
	@Override
	public BusinessUnit loadBUforCreditCard(long bu_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		BusinessUnit bu = null;
		
		try {
			String sqlStatement = " select bu.merchantid from businessunit bu where bu.businessunit_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if(rs.next()){
				// When the unit exists, the result carries only the id and merchant id. If there
				// is no such unit, it returns null.
				bu = new BusinessUnit(bu_ID);
				bu.setMerchantId(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return bu;
	}
	
	@Override
	public ArrayList getAllBUDefinedForActivity(long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		try {
			// Lists every business unit that shares at least one activity with buID, including
			// buID itself. Each unit appears once.
			String sqlStatement =   "select distinct(bu.businessunit_id), bu.code, bu.description\n" +
															"from businessunitactivities ba, businessunit bu\n" +
															"where ba.activity_id in (select a.activity_id from businessunitactivities a where a.businessunit_id = ?)\n" +
															"and bu.businessunit_id = ba.businessunit_id\n" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dataArray;
	}	
	
	@Override
	public ArrayList getAllBUsManagingStockForSysUser() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		try {
			// DISTINCT lists a unit once even when it manages several stockrooms.
			String sqlStatement =   "SELECT DISTINCT BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION " +
												  "  FROM BUSINESSUNIT BU, STOCKROOM S "+
												  "  WHERE S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID " ;
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dataArray;
	}

	
	@Override
	public BusinessUnit getFirstBusinessUnitOfPlantOfRouteControl(long rcID) throws ServerArchipelException {
		BusinessUnit businessUnit = null; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

    // Ordering by code makes first mean the lowest code among the route's plant units.
    String sqlStatement = " select bu.businessunit_id \n" +
													"   from plant pl, businessunit bu, route r, routecontrol rc \n" +
													"  where pl.plant_id = bu.plant_id \n" +
													"    and r.plant_id = pl.plant_id \n" +
													"    and rc.route_id = r.route_id \n" +
													"    and rc.routecontrol_id = ? \n" +
													"  order by bu.code" ;

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rcID);
			rs = stmt.executeQuery();
			if(rs.next()){
				long id = rs.getLong(1);
				if(! rs.wasNull()){
					businessUnit = new BusinessUnit(id);
					load(businessUnit);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return businessUnit;
	}
	
	@Override
	public BusinessUnit loadMinimalInfo(long bu_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		try {
			// Loads only the division and code. A NULL division_id is read as 0, so it becomes a
			// Division with id 0 rather than null.
			String sqlStatement = " select bu.division_id, bu.code from businessunit bu where bu.businessunit_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(bu_ID);
				bu.setDivision(new Division(rs.getLong(1)));
				bu.setCode(rs.getString(2));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return bu;
	}

}
