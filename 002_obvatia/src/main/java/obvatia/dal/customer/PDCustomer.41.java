package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber2;
import obvatia.dto.ra.CustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Customer queries for route assistant loading and single-column customer flags. Most methods pass
 * errors to ExceptionHandlerServer and then return a default value.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getAllCustomersForRa(java.lang.String, obvatia.bl.garment.MobileDevice, java.sql.Date)
     */
    @Override
	public List<CustomerDTO> getAllCustomersForRa(String routeControlIDList,MobileDevice mobileDevice, Date minRouteDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<CustomerDTO> customerDTOList = new ArrayList<>();
		// Both module flags are read once per call. The image-care flag changes a selected column
		// in both SQL texts and also how that column is mapped below, so the SQL and the mapping
		// must always use the same value.
		boolean hasImageCareModule = AppServer.getInstance().hasModule("IMAGECARE");
        boolean hasRouteAssistantBillDamageModule=AppServer.getInstance().hasModule("ROUTEASSISTANTBILLDAMAGE");

        try {
            // one bind parameter per route control id
            String[] routeControlIDs = routeControlIDList.split(",");
            StringBuilder routeControlPlaceholders = new StringBuilder();
            for (int i = 0; i < routeControlIDs.length; i++) {
                routeControlPlaceholders.append(i > 0 ? "," : "").append("?");
            }

            // Selects customers whose route stops are active on minRouteDate on routes driven by
            // this device's employee. The column list must match sqlStatement2 in count, order and
            // type, because the two can be joined with UNION.
            String sqlStatement1 = new StringBuilder("SELECT DISTINCT C.CUSTOMER_ID,\r\n")
                    .append("                C.CUSTOMERNUMBER,\r\n")
                    .append("                C.NAME,\r\n")
                    .append("                DP.DELIVERYPOINT_ID,\r\n")
                    .append("                A2.STREET,\r\n")
                    .append("                A.STREET,\r\n")
                    .append("                A.STREET2,\r\n")
                    .append("                A.CITY,\r\n")
                    .append("                A.STATE,\r\n")
                    .append("                A.ZIPCODE,\r\n")
                    .append("                C.PAYMENTMETHOD,\r\n")
                    .append("                C.LOCKERMANAGEMENT,\r\n")
                    .append("                CR.RANKING,\r\n")
                    .append(" \t\t\t\t\t\t\t C.DAYSSPECIALGRADE,\r\n")
                    .append("                C.FIRSTDAYSGRADE_ID,\r\n")
                    .append("                C.FIRSTISSUEGRADE_ID,\r\n")
                    .append("                C.QUALITYGRADE_ID,\r\n")
                    .append("                C.DATEACTIVE,\r\n")
                    .append("    \t\t\t\t\t\t C.EMAIL,\r\n")
                    .append("\t    \t\t\t\t\t (select min(DS.FREQUENCY)\r\n")
                    .append("                   from DELIVERYSCHEME DS, CUSTOMERDELIVERYSCHEME CDS\r\n")
                    .append("                  where CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n")
                    .append("                    and CDS.CUSTOMER_ID = C.CUSTOMER_ID) as MINDELIVERYFREQUENCY,\r\n")
                    .append("                C.USEPRODSIZESURCHARGEPRICING as SIZEBILLINGGROUP,\r\n")
                    .append("                (select LISTAGG(CD.DAY_ID) WITHIN group(order by CD.DAY_ID) \r\n")
                    .append("                   from CUSTOMERDELIVERYDAY CD, ROUTESTOP RS, ROUTE R\r\n")
                    .append(" \t\t\t\t\t\t\t\t where CD.CUSTOMER_ID = RS.CUSTOMER_ID\r\n")
                    .append("   \t\t\t\t\t\t\t   and RS.ROUTE_ID = R.ROUTE_ID\r\n")
                    .append("   \t\t\t\t\t\t\t\t and RS.DATEACTIVE <= ?\r\n")
				//-------parameter #1: routestop.dateactive <= ?
                    .append("   \t\t\t\t\t\t\t\t and RS.DATEINACTIVE > ?\r\n")
				//-------parameter #2: routestop.dateinactive > ?
                    .append("   \t\t\t\t\t\t\t\t and CD.CUSTOMER_ID = C.CUSTOMER_ID\r\n")
                    .append("   \t\t\t\t\t\t\t\t and CD.TYPEOFMERCHADISE = ?\r\n")
				//-------parameter #3: CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?
                    .append("   \t\t\t\t\t\t\t\t and CD.DAY_ID = R.DRIVINGDAY_ID) as GARMENTROUTEDAY,")
                    .append("                C.RETURNLINEN,\r\n")
                    .append("                C.RETURNGARMENTS,\r\n")
                    .append("                (case when exists (select CT.ALLOWNONCONTRACTPRODUCTS\r\n")
                    .append("                          from CONTRACTCUSTOMER CC, CONTRACT CT\r\n")
                    .append("                         where CC.CONTRACT_ID = CT.CONTRACT_ID\r\n")
                    .append("                           and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n")
                    .append("                           and CT.ALLOWNONCONTRACTPRODUCTS = 'Y') then 'Y'\r\n")
                    .append("                  else 'N' end) as ALLOWNONCONTRACTPRODUCTS,")
                    .append((hasImageCareModule ? (" (select count(*)\r\n"
                            + " from CUSTOMERIMAGECAREPRICE CIP\r\n"
                            + " where CIP.CUSTOMER_ID = C.CUSTOMER_ID) as IMAGECAREPRICES,\r\n")
                            : "C.GARMENTINSURANCE,\r\n"))
                    .append("\t\t\t\t\t\t\t\t C.CHARGERESIDUALVALUE\r\n")
                    .append("  FROM ROUTE R\r\n")
                    .append("  JOIN ROUTESTOP RS\r\n")
                    .append("    ON R.ROUTE_ID = RS.ROUTE_ID\r\n")
                    .append("  JOIN EMPLOYEE EM\r\n")
                    .append("    ON R.DRIVER_ID = EM.EMPLOYEE_ID\r\n")
                    .append("  JOIN MOBILEDEVICE MD\r\n")
                    .append("    ON EM.MOBILEDEVICE_ID = MD.MOBILEDEVICE_ID\r\n")
                    .append("  JOIN CUSTOMER C\r\n")
                    .append("    ON RS.CUSTOMER_ID = C.CUSTOMER_ID\r\n")
                    .append("  JOIN ADDRESS A\r\n")
                    .append("    ON C.VISITADDRESS_ID = A.ADDRESS_ID\r\n")
                    .append("  LEFT OUTER JOIN CUSTOMERRANKING CR\r\n")
                    .append("    ON C.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID\r\n")
                    .append("  LEFT OUTER JOIN DELIVERYPOINT DP\r\n")
                    .append("    ON RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n")
                    .append("  LEFT OUTER JOIN ADDRESS A2\r\n")
                    .append("    ON DP.DELIVERYADDRESS_ID = A2.ADDRESS_ID\r\n")
                    .append(" WHERE RS.DATEACTIVE <= ?\r\n")
				//-------parameter #4: routestop.dateactive <= ?
                    .append("   AND RS.DATEINACTIVE > ?\r\n")
				//-------parameter #5: routestop.dateinactive > ?
                    .append("   AND MD.MOBILEDEVICE_ID = ?\r\n")
				//-------parameter #6: device id   = ?
					.toString();

        // Selects customers from the stops of the given route controls. Its column list and its
        // three subquery parameters mirror sqlStatement1.
        String sqlStatement2 = new StringBuilder("SELECT DISTINCT C.CUSTOMER_ID,\r\n")
                .append("                C.CUSTOMERNUMBER,\r\n")
                .append("                C.NAME,\r\n")
                .append("                DP.DELIVERYPOINT_ID,\r\n")
                .append("                A2.STREET,\r\n")
                .append("                A.STREET,\r\n")
                .append("                A.STREET2,\r\n")
                .append("                A.CITY,\r\n")
                .append("                A.STATE,\r\n")
                .append("                A.ZIPCODE,\r\n")
                .append("                C.PAYMENTMETHOD,\r\n")
                .append("                C.LOCKERMANAGEMENT,\r\n")
                .append("                CR.RANKING,\r\n")
                .append(" \t\t\t\t\t\t\t C.DAYSSPECIALGRADE,\r\n")
                .append("                C.FIRSTDAYSGRADE_ID,\r\n")
                .append("                C.FIRSTISSUEGRADE_ID,\r\n")
                .append("                C.QUALITYGRADE_ID,\r\n")
                .append("                C.DATEACTIVE,")
                .append("    \t\t\t\t\t\t C.EMAIL,\r\n")
                .append("\t    \t\t\t\t\t (select min(DS.FREQUENCY)\r\n")
                .append("                   from DELIVERYSCHEME DS, CUSTOMERDELIVERYSCHEME CDS\r\n")
                .append("                  where CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n")
                .append("                    and CDS.CUSTOMER_ID = C.CUSTOMER_ID) as MINDELIVERYFREQUENCY,\r\n")
                .append("                C.USEPRODSIZESURCHARGEPRICING as SIZEBILLINGGROUP,\r\n")
                .append("                (select LISTAGG(CD.DAY_ID) WITHIN group(order by CD.DAY_ID) \r\n")
                .append("                   from CUSTOMERDELIVERYDAY CD, ROUTESTOP RS, ROUTE R\r\n")
                .append(" \t\t\t\t\t\t\t\t where CD.CUSTOMER_ID = RS.CUSTOMER_ID\r\n")
                .append("   \t\t\t\t\t\t\t   and RS.ROUTE_ID = R.ROUTE_ID\r\n")
                .append("   \t\t\t\t\t\t\t\t and RS.DATEACTIVE <= ?\r\n")
					//-------parameter: routestop.dateactive <= ?
                .append("   \t\t\t\t\t\t\t\t and RS.DATEINACTIVE > ?\r\n")
					//-------parameter: routestop.dateinactive > ?
                .append("   \t\t\t\t\t\t\t\t and CD.CUSTOMER_ID = C.CUSTOMER_ID\r\n")
                .append("   \t\t\t\t\t\t\t\t and CD.TYPEOFMERCHADISE = ?\r\n")
					//-------parameter: CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?
                .append("   \t\t\t\t\t\t\t\t and CD.DAY_ID = R.DRIVINGDAY_ID) as GARMENTROUTEDAY,")
                .append("                C.RETURNLINEN,\r\n")
                .append("                C.RETURNGARMENTS,\r\n")
                .append("                (case when exists (select CT.ALLOWNONCONTRACTPRODUCTS\r\n")
                .append("                          from CONTRACTCUSTOMER CC, CONTRACT CT\r\n")
                .append("                         where CC.CONTRACT_ID = CT.CONTRACT_ID\r\n")
                .append("                           and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n")
                .append("                           and CT.ALLOWNONCONTRACTPRODUCTS = 'Y') then 'Y'\r\n")
                .append("                  else 'N' end) as ALLOWNONCONTRACTPRODUCTS,")
                .append((hasImageCareModule ? (" (select count(*)\r\n"
                        + " from CUSTOMERIMAGECAREPRICE CIP\r\n"
                        + " where CIP.CUSTOMER_ID = C.CUSTOMER_ID) as IMAGECAREPRICES,\r\n")
                        : "C.GARMENTINSURANCE,\r\n"))
                .append("\t\t\t\t\t\t\t\t C.CHARGERESIDUALVALUE\r\n")
                .append("  FROM STOP S\r\n")
                .append("  JOIN CUSTOMER C\r\n")
                .append("    ON C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n")
                .append("  JOIN ADDRESS A\r\n")
                .append("    ON C.VISITADDRESS_ID = A.ADDRESS_ID\r\n")
                .append("  LEFT OUTER JOIN CUSTOMERRANKING CR\r\n")
                .append("    ON C.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID\r\n")
                .append("  LEFT OUTER JOIN DELIVERYPOINT DP\r\n")
                .append("    ON S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n")
                .append("  LEFT OUTER JOIN ADDRESS A2\r\n")
                .append("    ON DP.DELIVERYADDRESS_ID = A2.ADDRESS_ID\r\n")
                .append(" WHERE S.ROUTECONTROL_ID IN (")
                .append(routeControlPlaceholders)
					//-------then one parameter per route control id
                .append(")")
				.toString();            
            // Bind order follows placeholder order in the final SQL text. With UNION that order
            // is: statement 1 subquery (date, date, type 2), statement 1 WHERE (date, date, device
            // id), statement 2 subquery (date, date, type 2), and then the route control ids. That
            // comes to 9 + n parameters, or 3 + n without UNION.
            int index=1;
            // UNION (like DISTINCT) drops rows that are identical in every column, so a customer
            // found by both queries appears once only if all of its columns match.
            if(mobileDevice.isLoadOffCycleCustomers()) {
                stmt = con.prepareStatement(sqlStatement1 + " UNION \r\n"
                  + sqlStatement2);
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                // Merchandise type 2 is hardcoded for the GARMENTROUTEDAY subquery in both
                // statements.
                stmt.setInt(index++, 2);
                // parameters for the route stop date range of the first query
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setLong(index++, mobileDevice.getID());
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setInt(index++, 2);
            } else {
                stmt = con.prepareStatement(sqlStatement2);
                stmt.setDate(index++, minRouteDate);
                stmt.setDate(index++, minRouteDate);
                stmt.setInt(index++, 2);
            }
            // The route control ids always come last because the IN list ends sqlStatement2.
            for (String routeControlID : routeControlIDs) {
                stmt.setLong(index++, Long.parseLong(routeControlID.trim()));
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                 // Column positions are read positionally and must track the SELECT list exactly.
                 index = 1;
                CustomerDTO customerDTO = new CustomerDTO();
                customerDTO.setId(rs.getLong(index++));
                customerDTO.setCustomerNumber(rs.getLong(index++));
                customerDTO.setCustomerName(rs.getString(index++));

                // getLong returns 0 for SQL NULL, so a stop without a delivery point falls through
                // to the visit address street.
                long deliveryPoint_ID = rs.getLong(index++);
                // With a delivery point, column 5 (the delivery address street) is read and index
                // becomes 6. Without one, ++index skips to column 6 (the visit street) and index
                // stays 6. Either way the index++ that follows moves to 7, which is STREET2.
                String string = (deliveryPoint_ID > 0 ? rs.getString(index++) : rs.getString(++index));
                customerDTO.setCustomerAddress1(string);
                index++;
                customerDTO.setCustomerAddress2(rs.getString(index++));
                customerDTO.setCustomerCity(rs.getString(index++));
                customerDTO.setCustomerState(rs.getString(index++));
                customerDTO.setCustomerZipCode(rs.getString(index++));
                customerDTO.setPaymentMethod(rs.getInt(index++));
                customerDTO.setLockerManagement("Y".equals(rs.getString(index++)));
                customerDTO.setCustomerRanking(rs.getString(index++));
                customerDTO.setDaysSpecialGrade(rs.getInt(index++));
                customerDTO.setFirstDayGradeId(rs.getLong(index++));
                customerDTO.setFirstIssueGradeId(rs.getLong(index++));
                // Column 17 is QUALITYGRADE_ID.
                customerDTO.setNextIssueGradeId(rs.getLong(index++));
                // Column 18 is C.DATEACTIVE. It is converted to a long by ABSUtil.
                customerDTO.setDateActive(ABSUtil.fromDateToLong(rs.getDate(index++)));
                customerDTO.setEmail(rs.getString(index++));
                customerDTO.setMinDeliveryFrequency(rs.getInt(index++));
                customerDTO.setSizeBillingGroup("Y".equals(rs.getString(index++)));
                // GARMENTROUTEDAY is the LISTAGG of matching DAY_IDs in ascending order. It is
                // null when no delivery day matches.
                customerDTO.setGarmentRouteDays(rs.getString(index++));
                customerDTO.setLinenDfltReturnSchedule(rs.getInt(index++));
                customerDTO.setGarmentDfltReturnSchedule(rs.getInt(index++));
                customerDTO.setAllowNonContractProducts("Y".equals(rs.getString(index++)));
                // With image care this column is the count of CUSTOMERIMAGECAREPRICE rows, and any
                // count above 0 maps to insurance type 7, otherwise 0. For example, 3 prices gives
                // 7 and 0 prices gives 0. Without image care it is C.GARMENTINSURANCE, passed
                // through unchanged.
                int insuranceType = rs.getInt(index++);
                customerDTO.setInsuranceType((hasImageCareModule?(insuranceType>0?7:0):insuranceType));
                // The last column is CHARGERESIDUALVALUE. It only counts when the bill-damage
                // module is present.
                customerDTO.setAllowBillDamageNow(hasRouteAssistantBillDamageModule&&"Y".equals(rs.getString(index++)));
                customerDTOList.add(customerDTO);
            }
            return customerDTOList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerDTOList;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#isCustomerFullPaymentOnDelivery(long)
     */
    @Override
	public boolean isCustomerFullPaymentOnDelivery(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays false when no row matches or when the query fails.
        boolean isCustomerFullPayment = false;

        try {
            // The WHERE clause already keeps only rows with FULLPAYMENTONDELIVERY = 'Y', so
            // finding a row implies 'Y'. A customer whose debtor has no billing info returns no
            // row and therefore false.
            String sqlStatement = " select CBI.FULLPAYMENTONDELIVERY \n"
                + "  from CUSTOMER CUSTOMER \n"
                + "  left outer join(CUSTOMERBILLINGINFO CBI \n"
                + "  left outer join CUSTOMER C1 \n"
                + "    on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) on CUSTOMER.DEBTOR_ID = CBI.CUSTOMER_ID \n"
                + " where CBI.FULLPAYMENTONDELIVERY = 'Y' \n"
                + "   and CUSTOMER.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                isCustomerFullPayment = "Y".equals(rs.getString(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        // Errors while closing are also only handed to the handler, so this method returns its
        // value and does not throw from cleanup.
        try {
            DbUtils.close(rs, stmt);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }       
        }
    
    return isCustomerFullPayment;
}
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getDeliveryDaysForCustomerAndDepartment(long, long, int)
     */
    @Override
	public List<Day> getDeliveryDaysForCustomerAndDepartment(
        long customerID, long departmentID, int typeOfMerchandise)
        throws ServerArchipelException {
        // Returns the customer's delivery days for the merchandise type that are not delivery days
        // of the department. The days are distinct and in ascending order.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Day> deliveryDays = new ArrayList<>();
        try {
            String sqlStatement = "select distinct cdd.day_id " + " from customerdeliveryday cdd "
                + " where cdd.customer_id = ? " + " and not exists "
                + "(select dd.day_id from deliveryday dd where " + " dd.department_id = ? and "
                + " dd.day_id = cdd.day_id) "
                + " and cdd.typeofmerchadise = ? " + " order by cdd.day_id asc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, departmentID);
            stmt.setInt(3, typeOfMerchandise);
            rs = stmt.executeQuery();

            while (rs.next()) {
                Day deliveryDay = new Day(rs.getInt(1));
                // Each Day is filled through genericLoadInfo before it is marked as an active
                // customer delivery day.
                genericLoadInfo(deliveryDay);
                deliveryDay.setActiveCustomerDeliveryDay(true);
                deliveryDays.add(deliveryDay);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return deliveryDays;
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getChargeRepairsAndRepairsCOG(long)
     */
    @Override
	public DTONumber2 getChargeRepairsAndRepairsCOG(long custId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Stays null when the customer does not exist or when the query fails, so callers must
        // handle null.
        DTONumber2 customerChargeRepairs = null;
        
        try {
            String sql = "select C.CHARGEREPAIRS, C.CHARGEREPAIRCOG from CUSTOMER C where C.CUSTOMER_ID = ?";
                stmt = con.prepareStatement(sql);
                stmt.setLong(1, custId);
                rs = stmt.executeQuery();
                if (rs.next()) {
                // The DTO holds the customer id plus CHARGEREPAIRS and CHARGEREPAIRCOG read as
                // ints, with an empty text field.
                customerChargeRepairs = new DTONumber2(custId,rs.getInt(1), rs.getInt(2), "");
                }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerChargeRepairs;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return customerChargeRepairs;
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getUseProdSizeSurchargePricing(long)
     */
    @Override
	public boolean getUseProdSizeSurchargePricing(long customerID) throws ServerArchipelException {
        // Only 'Y' means true. A missing customer, a NULL or any other value, and a failure all
        // give false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = "select C.USEPRODSIZESURCHARGEPRICING from CUSTOMER C where C.CUSTOMER_ID = ?";  
            stmt = con.prepareStatement(sql);         
            stmt.setLong(1, customerID);    
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            return "Y".equals(rs.getString(1));     
         
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
   }
    
    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#isCustomerChargeWashFirstIssue(long)
     */
    @Override
	public boolean isCustomerChargeWashFirstIssue(long customerID) throws ServerArchipelException {
        // Only 'Y' means true. A missing customer or a failure gives false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select c.chargewashfirstissue "
                + " from customer c "
                + " where c.customer_id =  ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            return ("Y".equals(rs.getString(1)));
            
         
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }       
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getCustomerGarmentInsurance(long)
     */
    @Override
	public int getCustomerGarmentInsurance(long customerID) throws ServerArchipelException {
        // A missing customer returns 0. A NULL column also reads as 0 through getInt.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        ResultSet rs = null;
        
       try {
           String sql = "select C.GARMENTINSURANCE from CUSTOMER C where C.CUSTOMER_ID = ?";    
        	stmt = con.prepareStatement(sql);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) return 0;
            return rs.getInt(1);

       } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
       } finally {
            DbUtils.close(rs, stmt);
       }    
             
        return 0;
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#getSendInvoiceTo(obvatia.bl.customer.Customer)
     */
    @Override
	public int getSendInvoiceTo(Customer cust) throws ServerArchipelException {
        // A missing customer or a failure gives 0. The lookup uses only cust.getID().
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select cust.sendinvoiceto\n"
                + "from customer cust\n"
                + "where cust.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();

            if (!rs.next()) return  0;
            return rs.getInt(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.dal.customer.IPDCustomer#loadCustomerMUAInfo(obvatia.bl.customer.Customer)
     */
    @Override
	public void loadCustomerMUAInfo(Customer customer) throws ServerArchipelException {
        // Sets number, name and language on the given customer in place.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
             stmt = con.prepareStatement("select  C.CUSTOMERNUMBER, C.NAME, C.LANGUAGE_ID from CUSTOMER C where C.CUSTOMER_ID = ?");
             stmt.setLong(1, customer.getID());
             rs = stmt.executeQuery();
             if(rs.next()){
                 int idx = 1;
                 customer.setNumber(rs.getLong(idx++));
                 customer.setName(rs.getString(idx++));
                 customer.setLanguage(new Language(rs.getLong(idx++)));
             }else throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
	/**
	 * Any failure while checking the module is logged only, and the module is then treated as
	 * absent.
	 */
	private boolean hasWEARERSERVICE() {
		try {
			return AppServer.getInstance().hasModule("WEARERSERVICE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}

}
