package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate holding the customer queries.
 */
@Repository
@SuppressWarnings({"unchecked", "rawtypes"})
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	@Override
	/**
	 * Checks if a customer with the given id exists in the customer list visible
	 * by the current user group, i.e. the customer's activities or default
	 * business units belong to one of the business units of that group.
	 */
	public boolean existsCustomersForBUPerUserGroup(long customer_id)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList array = new ArrayList();

		try {
			//Find out what BU's are visible by the current user group
			sqlStatement = "select bug.businessunit_id from " +
						   "businessunitsperusergroup bug where\n" +
						   "bug.usergroup_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getUserGroup().getID());

			rs = stmt.executeQuery();
			while (rs.next()) {
				array.add(rs.getLong(1));
			}
			rs.close();
			stmt.close();

			// With no visible business units the IN lists would be empty, so the query is skipped
			// and the customer counts as not visible.
			if (array.size() == 0)
				return false;

      // The BU id list is bound four times, once per IN list, so getParams(array.size()) must
      // match each loop below; with 3 BUs the query takes 3*4+1 = 13 parameters, the customer id
      // last at index 13.
      sqlStatement = new StringBuilder(
            "SELECT 1\n").append(
            "FROM CUSTOMER CUSTOMER WHERE\n").append(
            " EXISTS (SELECT 1 \n").append(
            "          FROM CUSTOMERACTIVITIES CA  \n").append(
            "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  \n").append(
            "           AND (CA.PROCESSBUSINESSUNIT_ID in (").append(getParams(array.size())).append(") OR CA.INVOICEBUSINESSUNIT_ID in (").append(getParams(array.size())).append("))\n").append(
            "            OR CUSTOMER.DEFAULTBUSINESSUNIT_ID in (").append(getParams(array.size())).append(") OR \n").append(
            "            CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID in (").append(getParams(array.size())).append("))                \n").append(
            "   AND CUSTOMER.CUSTOMER_ID =? ").toString();
			stmt = con.prepareStatement(sqlStatement);
			// Bind order must follow the IN lists in the SQL: process BU, invoice BU, default BU,
			// default invoice BU, then the customer id.
			Iterator it = array.iterator();
			int idx = 1;
			while (it.hasNext()) {
				stmt.setLong(idx++, ((Long) it.next()).longValue());
			}
			it = array.iterator();
			while (it.hasNext()) {
				stmt.setLong(idx++, ((Long) it.next()).longValue());
			}
			
			it = array.iterator();
			while (it.hasNext()) {
				stmt.setLong(idx++, ((Long) it.next()).longValue());
			}
			
			it = array.iterator();
			while (it.hasNext()) {
				stmt.setLong(idx++, ((Long) it.next()).longValue());
			}
			
			// The customer id is always the last placeholder, after all four BU lists.
			stmt.setLong(idx++, customer_id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	// Returns [Timestamp, Long sysuser id] for the customer, or null when the row is missing or
	// the query fails; callers index the list by position.
	@Override
	public ArrayList loadTimestampAndSysuser(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList list = null;
		try {
			sqlStatement = "select c.timestamp,c.systemuser_id from customer c where c.customer_id=?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			//Read data
			list = new ArrayList();
			list.add(rs.getTimestamp(1));
			list.add(Long.valueOf(rs.getLong(2)));
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Returns the first sub customer (maincustomertype 3 sorted under the main customer) that has
	// no delivery point stop on the given route, or null if every sub customer is already on it.
	@Override
	public DTORoute findRouteAtSubCustomer(long mainCustomerID, long routeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DTORoute route = null;
		try {
			sqlStatement = "select c.customernumber, \n" +
						   "       c.name\n" +
						   "  from customer c\n" +
						   " where c.sortcustomer_id = ? \n" +
						   "   and c.maincustomertype = 3\n" +
						   "and not exists (   \n" +
						   "    select 1\n" +
						   "  from deliverypoint dp2,  routestop rs2 \n" +
						   " where dp2.customer_id  = c.customer_id\n" +
						   "   and rs2.deliverypoint_id = dp2.deliverypoint_id\n" +
						   "   and rs2.route_id = ?\n" +
						   ")";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, mainCustomerID);
			stmt.setLong(2, routeID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			//Read data
			route = new DTORoute(-1L);
			route.setID(rs.getLong(1));
			route.setDescription(rs.getString(2));

			return route;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Returns the stored tax exempt certificate document path, or null when the customer is
	// missing, the column is null or the query fails.
	@Override
	public String getPathToOpenFile(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String path = null;

		try {
			sqlStatement = "select cu.taxexemptcertificatedocument\n"
					+ "  from customer cu\n"
					+ " where cu.customer_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				path = rs.getString(1);
			}
			return path;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return path;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Sets both scrutiny exclude flags to the same 1/0 value for every customer whose default
	// business unit belongs to the plant; no other customers are touched.
	@Override
	public void updateAllCustomersForCurrentPlant(long plantID,
			boolean customerExcludeScrutiny) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update customer c " + "   set c.scrutinyexcludecheckbags = ?, c.scrutinyexcludecheckdv = ? "
					+ " where c.defaultbusinessunit_id in "
					+ "       (select bu.businessunit_id from businessunit bu where bu.plant_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, customerExcludeScrutiny ? 1 : 0);
			stmt.setInt(2, customerExcludeScrutiny ? 1 : 0);
			stmt.setLong(3, plantID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Marks all product lists of the customer as not charging outstanding loans.
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	private void updatePLPCNotChargeOutstandingLoans(long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con
					.prepareStatement(" UPDATE PRODUCTLISTPERCUSTOMER PLPC "
							+ " SET PLPC.NOTCHARGEOUTSTANDINGLOANS = ?, PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ? "
							+ " WHERE PLPC.CUSTOMER_ID = ? ");
			stmt.setString(1, "Y");
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System
					.currentTimeMillis()));
			stmt.setLong(4, customerID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	// False when the product list has no customer row or the query fails; a null flag column would
	// throw and also end as false.
	@Override
	public boolean isCustomerReturnCleanPerPLPC(long plpcID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "SELECT C.CLEANRETURNFREEOFCHARGE FROM CUSTOMER C, PRODUCTLISTPERCUSTOMER PLPC "
					+ "WHERE C.CUSTOMER_ID = PLPC.CUSTOMER_ID " + "AND PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only an exact "Y" counts as clean return free of charge.
				result = rs.getString(1).equals("Y");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	// Returns null, not an empty list, when the query fails; callers must handle both.
	@Override
	public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> al = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = new StringBuilder("select c.customer_id, ").
                  append(getTableFields(true)).
                  append("FROM ROUTECONTROL RC, ROUTE R LEFT OUTER JOIN DEPOT D ON D.DEPOT_ID = R.DEPOT_ID, STOP S, CUSTOMER C, CUSTOMER MA ").
                  append(" WHERE RC.ROUTE_ID = R.ROUTE_ID ").
                  append("   AND R.DRIVINGDAY_ID = ? ").
                  append("   AND MA.CUSTOMER_ID = C.CUSTOMER_ID ").
                  append("   AND RC.DRIVINGDATE = ? ").
                  append("   AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID ").
                  append("   AND S.CUSTOMER_LINK_ID = C.CUSTOMER_ID ").
                  append("   AND EXISTS (SELECT 1 ").
                  append("          FROM CUSTOMERACTIVITIES\n").
                  append("         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID ").
                  append("           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) ").
                  append("   AND C.ACTIVE = 'Y' ").
                  append("   AND EXISTS (SELECT 1 ").
                  append("          FROM DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D ").
                  append("         WHERE DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID ").
                  append("           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID ").
                  append("           AND D.CUSTOMER_ID = C.CUSTOMER_ID ").
                  append("           AND DV.DELIVERYDATE <= ? ").
                  append(" AND DV.PROCESSED = ?) ").
                  append("   AND S.STATUS NOT IN (?, ?) ").
                  append("   AND NVL (S.ROUTESTOP_ID, 0) = 0 ").toString();
            // Optional filters: one depot code selects a route number range in that depot, two
            // different codes select a depot code range, and no depot with a route number other
            // than -1 selects depotless routes in that range.
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    sqlStatement += " and D.CODE = ? and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
                }  else {
                    sqlStatement += " and D.CODE >= ? and D.CODE <= ?";
                } 
            } else if (minRouteNumber != -1) {
                sqlStatement += " and nvl(R.DEPOT_ID, 0) = 0 and R.ROUTENUMBER >= ? and R.ROUTENUMBER <= ?";
            }

            // Bind order must match the fixed placeholders first, then the optional filter
            // placeholders in the same branch order as above.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The driving day is derived from the delivery date, so it must stay in step with the
            // driving date bound next.
            stmt.setInt(index++, ABSUtil.getABSDayOfWeek(deliveryDate));
            stmt.setDate(index++, deliveryDate);
            stmt.setLong(index++ , businessUnitID);
            stmt.setDate(index++,deliveryDate);
            // Only unprocessed delivery variations ("N") dated on or before the delivery date
            // qualify.
            stmt.setString(index++, "N");
            // Stops with status 1 or 2 are excluded.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    stmt.setString(index++, minDepotCode);
                    stmt.setInt(index++, minRouteNumber);
                    stmt.setInt(index++, maxRouteNumber);
                } else {
                    stmt.setString(index++, minDepotCode);
                    stmt.setString(index++, maxDepotCode);
                } 
            } else if (minRouteNumber != -1) {
                stmt.setInt(index++, minRouteNumber);
                stmt.setInt(index++, maxRouteNumber);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<Customer>(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                // Customer fields start at column 2 because column 1 holds the customer id.
                this.readDataIntoObject(rs, cust, 2, true);
                al.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public Customer getCustomerDetailsForUniqueItem(long id) throws ServerArchipelException {
        return getCustomerDetailsForUniqueItem(id, false);
    }

	// When fromContract is false the customer comes from getCustomerVariableServices, otherwise a
	// bare Customer with only the id; both then get sorting, number and name. Returns null on no
	// row or failure.
	@Override
	public Customer getCustomerDetailsForUniqueItem(long id,
			boolean fromContract) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT  C.GARMENTBATCHSORTING, C.CUSTOMERNUMBER, C.NAME "
					+ "  FROM CUSTOMER C "
					+ " WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing customer is raised as an exception, then caught below, so the caller
				// sees null.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			Customer cust = null;
			if (!fromContract) {
				cust = getCustomerVariableServices(id);
			} else {
				cust = new Customer(id);
			}
			cust.setGarmentBatchSorting(rs.getInt(1));
			cust.setNumber(rs.getLong(2));
			cust.setName(rs.getString(3));
			return cust;
		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return null;
	}

	// Each of the three grades is read as id, code, priority; a null id leaves the grade null and
	// its two columns are skipped so later grades keep their offsets.
	@Override
	public void loadCustomerGrades(Customer customer)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement="select \n" +
					"c.qualitygrade_id, qg.code, qg.priority ,\n" +
					"c.firstdaysgrade_id, fday.code, fday.priority,\n" +
					"c.firstissuegrade_id, fissue.code, fissue.priority\n"+
					"\n" +
					"from customer c \n" +
					"\n" +
					"left outer join qualitygrade qg on qg.qualitygrade_id=c.qualitygrade_id\n" +
					"\n" +
					"left outer join qualitygrade fday on fday.qualitygrade_id=c.firstdaysgrade_id\n" +
					"\n" +
					"left outer join qualitygrade fissue on fissue.qualitygrade_id=c.firstissuegrade_id\n" +
					"\n" +
					"where c.customer_ID=? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			rs = stmt.executeQuery();
			int index=1;
			if (rs.next())
			{
				// The index is shared across all three grades: columns 1-3, 4-6 and 7-9.
				long id1=rs.getLong(index++);
				if (rs.wasNull())
				{
					customer.setQualityGrade(null);
					//skip code and priority
					index++;
					index++;
				}else
				{
					customer.setQualityGrade(new QualityGrade(id1));
					customer.getQualityGrade().setCode(rs .getString(index++));
					customer.getQualityGrade().setPriority(rs.getInt(index++));
				}

				long id2=rs.getLong(index++);
				if (rs.wasNull())
				{
					customer.setFirstDaysGrade(null);
					//skip code and priority
					index++;
					index++;
				}else
				{
					customer.setFirstDaysGrade(new QualityGrade(id2));
					customer.getFirstDaysGrade().setCode(rs .getString(index++));
					customer.getFirstDaysGrade().setPriority(rs.getInt(index++));
				}

				long id3=rs.getLong(index++);
				if (rs.wasNull())
				{
					customer.setFirstIssueGrade(null);
					//skip code and priority
					index++;
					index++;
				}else
				{
					customer.setFirstIssueGrade(new QualityGrade(id3));
					customer.getFirstIssueGrade().setCode(rs .getString(index++));
					customer.getFirstIssueGrade().setPriority(rs.getInt(index++));
				}
				
			}		
		} catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

	}
	
    /**
	 * Used by LA to load a LACustomerDTO object.
	 * 
	 * @param customer
	 * @param hasShipmentCheckScanModule
	 * @return LACustomerDTO, or null if the customer is not found
	 * @throws ServerArchipelException
	 */
	@Override
	public LACustomerDTO loadLACustomer(LACustomerDTO customer, boolean hasShipmentCheckScanModule)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
	      // The inventory flag is Y only when the plant setting RECORDONSITEINVENTORY is Y and the
	      // customer has at least one product list active today with on site inventory counting.
	      String sqlStatement = "select c.customer_id,\n" +
          "       c.name,\n" +
          "       c.customernumber,\n" +
					"       a.street,\n" +
					"       a.street2,\n" + 
					"       a.zipcode,\n" +
					"       a.city,\n" + 
					"       a.state,\n" +
					"       co.code,\n" +
					"       co.description,\n" +
          "       case when s.value = 'Y'   \n" +
          "         then \n" +
          "           case when (select count(1)\n" +
          "           from productlistpercustomer p\n" +
					"          where p.customer_id=c.customer_id\n" +
					"            and p.dateactive <= trunc(sysdate)\n" +
					"            and p.dateinactive >= trunc(sysdate)\n" +
          "            and p.onsiteinventorycount='Y') > 0\n" +
          "          then 'Y'\n" +
          "      else 'N'\n" +
          "         end\n" +
          "         else 'N'\n" +
          "       end inventoryYN,\n" +
          "       case when (select count(1) \n" +
          "         from stockcountschedule sc \n" +
          "        where sc.customer_id=c.customer_id \n" + 
          "          and sc.replenishmenttype=0) > 0\n" +
          "         then 'Y'\n" +
          "         else 'N'\n" +
          "       end stockcountYN,\n" +
          "       nvl(ci.orderbydatewebportal,'N') orderbydateYN,\n" +
          "       case when c.allocationmethod > 0 then 'Y' else 'N' end ReallocationYN,\n" +
          "       nvl(ci.orderlinen,'N') OrderLinenYN,\n" +
          "       nvl(ci.ordergarments,'N') OrderGarmentsYN,\n" +
          "       nvl(ci.ordersalesitems,'N') OrderSalesItemsYN, \n" +
          "       c.importoccupancyhht RecordOccupancyYN, \n" +
          "       c.allownegativestockcount AllowNegStockCountYN, \n" +
          "       c.SENDTOLAUNDRYSCAN sendtolaundryscanYN, \n" +
          "       c.RECEIVEFROMLAUNDRYSCAN receivefromlaundryscanYN, \n " +
		  "\t\t\tc.losschargetrigger,\n"+
		  "       c.chargelossuniquepooldays\n"+
		  "  from customer c \n" +
		  "       left outer join customerinternetoptions ci on (ci.customer_id = c.customer_id),\n" +
          "       address a, \n" +
          "       businessunit b,\n" +
          "       systemsetting s,\n" +
          "       country co\n" +
          " where c.customer_id = ?\n" +
          "   and a.address_id = c.visitaddress_id\n" +
          "   and b.businessunit_id = c.defaultbusinessunit_id\n" +
          "   and s.plant_id = b.plant_id\n" +
          "   and c.country_id = co.country_id\n" +
          "   and s.name = 'RECORDONSITEINVENTORY'";
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, customer.getCustomerID());
	      rs = stmt.executeQuery();
	      if (rs.next() == false) {
			return null;
		}
		// Column 1 is the customer id already known to the caller, so reading starts at 2.
		int index = 2;
		customer.setCustomerName(rs.getString(index++));
		customer.setCustomerNumber(rs.getLong(index++));
		String street1 = rs.getString(index++);
		String street2 = rs.getString(index++);
		String zipCode = rs.getString(index++);
		String city = rs.getString(index++);
		String state = rs.getString(index++);
		String countryCode = rs.getString(index++);
		String countryDescription = rs.getString(index++);
		Address address = new Address();
		address.setStreet(street1);
		address.setStreet2(street2);
		address.setZipCode(zipCode);
		address.setCity(city);
		address.setState(state);
		boolean displayStreet = true;
		// If the DISPLAYSTREET2 setting cannot be read, street2 is still shown.
		try {
			displayStreet = AppServer.getBooleanSettingValue("DISPLAYSTREET2");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		// The address string is built here, between reading the country columns and the flag
		// columns, which does not affect the column index.
		customer.setCustomerAddressString(address
				.getAddressFormatedByCountryCode(countryCode,
						countryDescription, displayStreet));
		customer.setInventoryYN("Y".equalsIgnoreCase(rs
				.getString(index++)));
		customer.setStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOrderByDateYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setReallocationYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOrderLinenYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOrderGarmentsYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setOrderSalesYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setRecordOccupancyYN("Y".equalsIgnoreCase(rs.getString(index++)));
		customer.setAllowNegStockCountYN("Y".equalsIgnoreCase(rs.getString(index++)));
		// The laundry scan flags are on only when the customer flag is Y and the shipment check
		// scan module is present.
		customer.setSendToLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);
                customer.setReceiveFromLaundryScanYN("Y".equalsIgnoreCase(rs.getString(index++)) && hasShipmentCheckScanModule);
		customer.setLossForPoolTrigger(rs.getInt(index++));
		customer.setLossForPoolDays(rs.getInt(index++));
		return customer;
	} catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
	}
	}

}
