package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    @Override
    public String getDBColumnByProperty(String property) {
        // Address properties are resolved by the address delegate
        if (property.startsWith("deliveryaddress.")) {
            // The offset is the prefix length: "deliveryaddress." is 16 characters, so
            // "deliveryaddress.street" is looked up as "street". The same holds for the 15 and 12
            // below.
            return PDAddress.getDBColumnByPropertyName(property.substring(16));
        }
        if (property.startsWith("invoiceaddress.")) {
            return PDAddress.getDBColumnByPropertyName(property.substring(15));
        }
        if (property.startsWith("mailaddress.")) {
            return PDAddress.getDBColumnByPropertyName(property.substring(12));
        }
        return getDBColumnByPropertyName(property);
    }

    @Override
    public void loadInfoLink(PersistentObject po) throws ServerArchipelException {
        final CustomerLink customerLink = (CustomerLink)po;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;
        try {
            stmtLoadLink = con.prepareStatement("select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER,SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK where CUSTOMER_LINK_ID = ?");
            stmtLoadLink.setLong(1,customerLink.getID());
            rs = stmtLoadLink.executeQuery();

            if (rs.next()) {
                int idx = 1;
                customerLink.setCustomerNumber(rs.getLong(idx++));
                customerLink.setName(rs.getString(idx++));
                // LEGACYCUSTOMERNUMBER is skipped
                idx++;
                customerLink.setSystemUserID(rs.getLong(idx++));
                customerLink.setTimestamp(rs.getTimestamp(idx++));
            } else {
                // A missing link row is turned into an SQLException carrying the NO_DATA_FOUND
                // code, so it goes through the same handler as real database errors.
                throw new SQLException("",""  ,ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink!=null) {
                  stmtLoadLink.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public void loadCustomerShortInfo(PersistentObject po) throws ServerArchipelException {
        final Customer customerLink = (Customer)po;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;
        try {
            stmtLoadLink = con.prepareStatement("select c.customernumber, c.name, c.defaultbusinessunit_id,\n" +
            "       c.systemuser_id, c.timestamp, c.active, c.dateInactive, c.dateactive\n" +
            "  from customer c where c.customer_id = ? ");
            stmtLoadLink.setLong(1, customerLink.getID());
            rs = stmtLoadLink.executeQuery();

            if (rs.next()) {
                int idx = 1;
                customerLink.setNumber(rs.getLong(idx++));
                customerLink.setName(rs.getString(idx++));
                customerLink.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                customerLink.setSystemUserID(rs.getLong(idx++));
                customerLink.setTimestamp(rs.getTimestamp(idx++));
                // Only an exact "Y" marks the customer active; null or any other value means
                // inactive.
                customerLink.setActive("Y".equals(rs.getString(idx++)));
                customerLink.setDateInactive(rs.getDate(idx++));
                customerLink.setDateActive(rs.getDate(idx++));
            } else {
                throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink!=null) {
                  stmtLoadLink.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public void loadInfoForPrintQueue(Customer customer) throws ServerArchipelException {
        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        try {
            String sqlStatement=  "select BU.PLANT_ID, "+//1
                "PLANT.CODE, "+//2
                "PLANT.NAME, "+//3
                "PLANT.LANGUAGE_ID, "+//4
                "CUST.DEFAULTBUSINESSUNIT_ID, "+//5
                "BU.CODE, " + //6
                "BU.DESCRIPTION, " + //7
                "CUST.CUSTOMERNUMBER, "+//8
                "CUST.SEARCHNAME, "+//9
                "CUST.NAME, "+//10
                "CUST.CUSTOMERMARKINGGARMENT, "+//11
                "CUST.DEBTOR_ID, "+//12
                "DEBT.CUSTOMERNUMBER "+//13
                "from CUSTOMER CUST, "+
                "CUSTOMER DEBT, "+
                "BUSINESSUNIT BU, "+
                "PLANT "+
                "where CUST.CUSTOMER_ID = ? and "+
                "CUST.DEBTOR_ID = DEBT.CUSTOMER_ID and "+
                "CUST.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and "+
                "BU.PLANT_ID = PLANT.PLANT_ID ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,customer.getID());
            rs=stmt.executeQuery();
            if (rs.next()) {
                // Columns are read by fixed position, matching the numbered select list above.
                // Reordering the select means renumbering these reads.
                customer.setDefaultBU(new BusinessUnit(rs.getLong(5)));
                customer.getDefaultBU().setPlant(new Plant(rs.getLong(1)));
                customer.getDefaultBU().getPlant().setCode(rs.getString(2));
                customer.getDefaultBU().getPlant().setName(rs.getString(3));
                customer.getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(4)));
                customer.getDefaultBU().setCode(rs.getString(6));
                customer.getDefaultBU().setDescription(rs.getString(7));
                customer.setNumber(rs.getLong(8));
                customer.setSearchName(rs.getString(9));
                customer.setName(rs.getString(10));
                customer.setMarkingGarment(rs.getString(11));
                customer.setDebtor(new Debtor(rs.getLong(12)));
                customer.getDebtor().setNumber(rs.getLong(13));
            } else {
                // All tables are inner joined, so a customer without a debtor, default business
                // unit or plant also ends up here as no data found.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
    }

    @Override
    public PersistentObject getInfoCustomerForWorkOrder(Customer customer) throws ServerArchipelException {
        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        try {
            String sqlStatement="select a.customerrelated,\r\n" +//1
            "       b.customer_id,\r\n" + //2
            "       b.customernumber,\r\n" +  //3
            "       c.customer_id,\r\n" +//4
            "       c.customernumber,\r\n" +//5
            "       d.customer_id,\r\n" +//6
            "       d.customernumber,\r\n" +//7
            "       e.customer_id,\r\n" + //8
            "       e.customernumber,\r\n" + //9
            "       a.orderingstockroom_id,\r\n" + //10
            "       a.phaseddeliverywo,\r\n" + //11
            "       a.phaseddeliverysalesnote,\r\n" + //12
            "       a.directinvsalesnotes\r\n" + //13
            "  from customer a\r\n" +
            "  left outer join customer b\r\n" +
            "    on a.debtor_id = b.customer_id\r\n" +
            "  left outer join customer c\r\n" +
            "    on a.masteraccount_id = c.customer_id\r\n" +
            "  left outer join customer d\r\n" +
            "    on a.commoncustomer_id = d.customer_id\r\n" +
            "  left outer join customer e\r\n" +
            "    on a.othercustomer_id = e.customer_id\r\n" +
            " where a.customer_id = ?";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1,customer.getID());
            rs=stmt.executeQuery();
            if (rs.next()) {
                int index=1;
                customer.setCustomerRelated(rs.getInt(index++));
                // Each related customer's number is set only after its ID, since the number goes
                // onto the object just created. This relies on the outer join giving null for ID
                // and number together.
                long rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.setDebtor(new Debtor(rslong));
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.getDebtor().setNumber(rslong);
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.setMasterAccount(new MasterAccount(rslong));
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.getMasterAccount().setNumber(rslong);
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.setCommonCustomer(new Customer(rslong));
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.getCommonCustomer().setNumber(rslong);
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.setOtherCustomer(new Customer(rslong));
                rslong=rs.getLong(index++);
                if(!rs.wasNull()) customer.getOtherCustomer().setNumber(rslong);
                // An explicit null clears any stock room the passed-in customer already held.
                final long orderingStockRoomId = rs.getLong(index++);
                if(!rs.wasNull()) customer.setOrderingStockRoom(new StockRoom(orderingStockRoomId));
                else customer.setOrderingStockRoom(null);
                customer.setPhasedDeliveryWO(rs.getInt(index++));
                customer.setPhasedDeliverySalesNotes(rs.getInt(index++));
                customer.setDirectInvSalesNotes("Y".equals(rs.getString(index++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any error the customer is returned as filled so far. If no row matched, it comes
            // back unchanged.
            return customer;
        } finally {
            DbUtils.close(rs,stmt);
        }
        return customer;
    }

    @Override
    public Customer getCustomerRelatedInfo(final long id) throws ServerArchipelException {
        // This defaults to loading the related customer's minimal info rather than returning just
        // its ID and code.
        return (this.getCustomerRelatedInfo(id ,true));
    }

    @Override
    public Customer getCustomerRelatedInfo(final long id, final boolean loadMinimalInfo)
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CUSTOMERRELATED, "+//1
            "DEBTOR_ID, " +//2
            "MASTERACCOUNT_ID, " +//3
            "COMMONCUSTOMER_ID, "+//4
            "OTHERCUSTOMER_ID " +//5
            "from CUSTOMER where CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int customerRelated = rs.getInt(1);
                // CUSTOMERRELATED selects whose data applies: 0 gives no customer, 1 the customer
                // itself, 2 its debtor, 3 its master account, 4 its common customer and 5 its
                // other customer. Any other value leaves the result null.
                if(customerRelated == 0) return null;
                // One is related to himself
                Customer cust = null;
                if(customerRelated == 1) {
                    cust = new Customer(id);
                }
                if(customerRelated == 2) {
                    cust = new Customer(rs.getLong(2));
                }
                if(customerRelated == 3) {
                    cust = new Customer(rs.getLong(3));
                }
                boolean allowCommonCustomer = false;
                allowCommonCustomer =  AppServer.getInstance().hasModule("BDE") ||  AppServer.getInstance().hasModule("BUSINESSINTELLIGENCE") ||  AppServer.getInstance().getDatabaseCode().equals("AMM");
                // Code 4 is honoured only when one of these modules is present or the database
                // code matches. Otherwise the result stays null, just as for an unknown code.
                if(customerRelated == 4 && allowCommonCustomer) {
                    final long customerID = rs.getLong(4);
                    // A null reference column yields null rather than a customer with ID 0.
                    if(rs.wasNull()) return null;

                    cust = new Customer(customerID);
                }
                if(customerRelated == 5) {
                    final long customerID = rs.getLong(5);
                    if(rs.wasNull()) return null;

                    cust = new Customer(customerID);
                }
                if(cust != null) {
                    // With minimal info, the object is replaced by a fresh cached or database load
                    // of that customer. Its CUSTOMERRELATED value is then the related customer's
                    // own, not the code read here.
                    if(loadMinimalInfo) {
                        cust = getCustomerMinimalInfo(cust.getID());
                    } else {
                        cust.setCustomerRelated(customerRelated);
                    }
                }
                // The result can be null for code 0, for an unknown code, for code 4 when not
                // allowed, or for a null reference column.
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerMinimalInfo(long id) throws ServerArchipelException {
        // Check cache
        final Object cacheKey = new StringBuilder("#").append(PDCustomer.class)
                                                  .append("#").append(id)
                                                  .append("#").toString();

        // Cache problems are only logged and never fail the call. The method then falls back to
        // reading the database.
        try {
            if (Transaction.isCaching() &&
                    AppServer.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {

                return (Customer)AppServer.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "SELECT C.CUSTOMERNUMBER, "+//1
            "C.NAME,"+//2
            "C.PAYMENTTYPE,"+//3
            "C.SEARCHNAME,"+//4
            "C.LEGALNAME, "+//5
            "C.GARMENTINSURANCE, "+//6
            "C.EDIMETHOD, "+//7
            "C.OWNEDCONTAINER,  "+//8
            "C.INSCANBASEDFORECAST , " +//9
            "C.MASTERACCOUNT_ID, "+//10
            " C.DEFAULTBUSINESSUNIT_ID, " +//11
            "P.PLANTDEPARTMENT_ID,  "+ //12
            "P.CODE, P.DESCRIPTION, "+ //13
            " C.USEWEARERGARMENTSBUDGET, " + //15
            "C.ORDERINGSTOCKROOM_ID, "+//16
            "C.DEBTOR_ID, "+//17
            "C.COMMONCUSTOMER_ID, "+//18
            "C.OTHERCUSTOMER_ID, "+//19
            "C.CUSTOMERRELATED  , " + //20
            "C.ACTIVE, " + //21
            "C.DATEACTIVE, " + //22
            "C.DATEINACTIVE , " + //23
            "C.SERVICETEAM_ID ," +  //24
            "(select cr.ranking from customerranking cr " +  //25
            " where cr.customerranking_id = C.customerranking_id) , " +
            "C.CURRENCY_ID, CC.DECIMALS, CC.CODE, C.INOUTSCANCONFIRMDEPTCHANGE, " + //29
            "C.INVOICEFREQUENCY_ID, C.EMAIL, C.INFORMPRICEUPDATE, C.SORTCUSTOMER_ID, C.BONUS, C.BONUSINTERVAL, C.BONUSPAYABLE, C.RETURNSAMECONTAINER " + //37
            " FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P ON " +
            "C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID  JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID  " +
            "WHERE CUSTOMER_ID = ? " ;
            stmt = con.prepareStatement( sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();
            if (rs.next()) {
                final Customer cust = new Customer(id);
                int index = 1;
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                cust.setPaymentType(rs.getInt(index++));
                cust.setSearchName(rs.getString(index++));
                cust.setLegalName(rs.getString(index++));
                cust.setGarmentInsurance(rs.getInt(index++));
                cust.setEdiMethod(rs.getInt(index++));
                cust.setOwnedContainer(rs.getInt(index++));
                cust.setInscanBasedForecast("Y".equals(rs.getString(index++)));
                // getLong returns 0 for a SQL null, so a master account object is always set, with
                // ID 0 when the column is empty.
                cust.setMasterAccount(new MasterAccount(rs.getLong(index++)));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                // The plant department comes from an outer join, so its ID may be null. When it
                // is, code and description are not read, but the index still skips both columns to
                // stay aligned with the select list.
                final long id101 = rs.getLong(index++);
                if (rs.wasNull()) {
                    cust.setPlantDepartment(null);
                    index++;
                    index++ ;
                } else {
                    cust.setPlantDepartment(new PlantDepartment(id101));
                    cust.getPlantDepartment().setCode(rs.getString(index++));
                    cust.getPlantDepartment().setDescription(rs.getString(index++));
                }
                cust.setWearerGarmentsBudget("Y".equals(rs.getString(index++)));
                final long idStockroom = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setOrderingStockRoom(new StockRoom(idStockroom));
                } else {
                    cust.setOrderingStockRoom(null);
                }
                long idDebtor = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setDebtor(new Debtor(idDebtor));
                }
                long idCommonCust = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setCommonCustomer(new Customer(idCommonCust));
                }
                long idOtherCust = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setOtherCustomer(new Customer(idOtherCust));
                }
                cust.setCustomerRelated(rs.getInt(index++)) ;
                // Any casing of "Y" counts as active here. Other flags in this method compare
                // against "Y" exactly.
                cust.setActive( rs.getString( index++ ).equalsIgnoreCase("Y") ? true:false );
                cust.setDateActive(rs.getDate(index++));
                cust.setDateInactive(rs.getDate(index++));
                final long idServiceTeam = rs.getLong(index++) ;
                if( ! rs.wasNull() )
                {
                    cust.setServiceTeam(new ServiceTeam(idServiceTeam));
                }
                // The ranking comes from a scalar subquery, so it is null when the customer has no
                // ranking row. The ranking object only carries that text under the placeholder ID
                // -1.
                final CustomerRanking cr = new CustomerRanking( ( long )-1 );
                cr.setRanking( rs.getString( index++ ) );
                cust.setCustomerRanking( cr );
                cust.setCurrency(new Currency(rs.getLong(index++)));
                cust.getCurrency().setDecimals(rs.getInt(index++));
                cust.getCurrency().setCode(rs.getString(index++));

                cust.setInOutscanConfirmDept( "Y".equalsIgnoreCase( rs.getString(index++) ) ? true:false );
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
                cust.setEMail(rs.getString(index++));
                cust.setInformPriceUpdate( "Y".equalsIgnoreCase( rs.getString(index++) ) ? true:false );
                // The parameter is reused to hold the sort customer ID. The customer object and
                // the cache key were already built from the original ID, so they are not affected.
                id = rs.getLong(index++);
                if(!rs.wasNull()) cust.setSortCustomer(new Customer(id));
                cust.setBonus(rs.getDouble(index++));
                cust.setBonusInterval(rs.getInt(index++));
                cust.setBonusPayable("Y".equals(rs.getString(index++)));
                cust.setReturnSameContainer("Y".equals(rs.getString(index++)));
                // The customer is cached only after every field has been filled. A failure to
                // cache is logged and the loaded customer is still returned.
                try {
                    if (Transaction.isCaching()) {
                        AppServer.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, cust);
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.addToLogOnly(ex.toString());
                }

                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (ExhaustedResultSetException | SQLException | IllegalArgumentException  e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public Customer getCustomerVariableServices(long id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = "SELECT  C.VARIABLESERVICES  FROM CUSTOMER C  WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();
            if (rs.next()) {
                final Customer cust = new Customer(id);
                // Only the ID and the variable services value are filled; every other field stays
                // at its constructor default.
                cust.setVariableServices(rs.getInt(1));
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerMinimalInfoForPDA(long id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Currency is inner joined, so a customer without a currency row is reported as no
            // data found.
            final String sqlStatement = " SELECT C.CURRENCY_ID , C.MINIMUMINVOICEAMOUNT, C.COUNTRY_ID, C.STATES_ID, CC.DECIMALS " +
            " \tFROM CUSTOMER C, CURRENCY CC WHERE C.CURRENCY_ID = CC.CURRENCY_ID  AND C.CUSTOMER_ID = ? " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                final Customer cust = new Customer(id);
                cust.setCurrency(new Currency(rs.getLong(index++)));
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                // Country and state are optional. They are set only when the column is not null,
                // so otherwise the customer keeps whatever its constructor gave.
                long countryID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setCountry(new Country(countryID));
                }
                long stateID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setStates(new States(stateID));
                }

                // Decimals is the fifth column and is read last, onto the currency created from
                // the first column.
                cust.getCurrency().setDecimals(rs.getInt(index++));
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
