package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.customer.DTOPayByCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDBusinessUnit pdBusinessUnit;
    private IPDCurrency pdCurrency;
    private IPDDeliveryTerm pdDeliveryTerm;

    /**
     * Method loadCustForSearchField
     * 
     * @param customerNumber
     *            long
     * @param searchForNotExisting
     *            boolean
     * @return Customer
     * @throws ServerArchipelException
     */
    @Override
    public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting)
            throws ServerArchipelException {
        // A null garment-insurance list is passed through to the full overload.
        return loadCustForSearchField(customerNumber, searchForNotExisting, null);
    }

    /**
     * Although this method name says that it loads only basic information (what is displayed on a combo box
     * for example), it loads all columns of the customer, not only those shown in a search field.
     */
    @Override
    public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting,
            ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            boolean hasBDE = false;
            try {
                // Each module lookup failure silently means "module not present", so a failing
                // AppServer gives a smaller column set rather than an error. Only WEBPLANNEDDATA
                // reports its failure.
                hasBDE = AppServer.getInstance().hasModule("BDE");
            } catch (java.lang.Exception ex) {
                hasBDE = false;
            }

            boolean hasTrade = false;
            try {
                hasTrade = AppServer.getInstance().hasModule("TRADE");
            } catch (java.lang.Exception ex) {
                hasTrade = false;
            }

            boolean hasCUSTOMERRAGREASON = false;
            try {
                hasCUSTOMERRAGREASON = AppServer.getInstance().hasModule("CUSTOMERRAGREASON");
            } catch (java.lang.Exception ex) {
                hasCUSTOMERRAGREASON = false;
            }

            boolean hasMasterAccountManagement = false;
            try {
                hasMasterAccountManagement = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
            } catch (java.lang.Exception ex) {
                hasMasterAccountManagement = false;
            }

            boolean hasCUSTOMERBONUS = false;
            try {
                hasCUSTOMERBONUS = AppServer.getInstance().hasModule("CUSTOMERBONUS");
            } catch (java.lang.Exception ex) {
                hasCUSTOMERBONUS = false;
            }

            boolean hasDirectInvoiceAllServices = false;
            try {
                hasDirectInvoiceAllServices = AppServer.getInstance().hasModule("DIRECTINVOICEALLSERVICES");
            } catch (java.lang.Exception ex) {
                hasDirectInvoiceAllServices = false;
            }

            int chainPerGeneralPriceListSystemSetting = 0;
            try {
                chainPerGeneralPriceListSystemSetting = AppServer.getIntSettingValue("CHAINPERGENERALPRICELIST");
            } catch (Exception e) {
                chainPerGeneralPriceListSystemSetting = 0;
            }

            int ssALLOWCUSTLOCKERSHARING = 0;
            try {
                ssALLOWCUSTLOCKERSHARING = AppServer.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
            } catch (java.lang.Exception e) {
                ssALLOWCUSTLOCKERSHARING = 0;
            }

            // Price-update information is loaded only when the setting equals exactly 1. Any other
            // value, or a failed lookup, disables it.
            boolean loadInformPriceUpdate = (chainPerGeneralPriceListSystemSetting == 1);
            boolean hasWebPlannedData = false;
            try {
                hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA");
            } catch (java.lang.Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            String sqlStatement = "";
            CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
            sqlStatement = pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE, hasMasterAccountManagement,
                    hasDirectInvoiceAllServices, loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, false,
                    hasCUSTOMERBONUS, hasWebPlannedData);

            // The billing info and its pay-by customer are outer-joined so customers without
            // billing info still match. The comma-joined tables below are inner joins, so a
            // customer lacking a visit address, debtor, master account or default business unit is
            // not found.
            sqlStatement += " from CUSTOMER " + "   left outer join "
                    + "           ( CUSTOMERBILLINGINFO CBI left outer join CUSTOMER C1 "
                    + "                                  on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID ) "
                    + "            on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            // C2 is joined only with BDE because the BDE column list is the one that refers to it.
            if (hasBDE) {
                sqlStatement += " left outer join CUSTOMER C2 on CUSTOMER.COMMONCUSTOMER_ID = C2.CUSTOMER_ID ";
            }

            sqlStatement += " , ADDRESS , CUSTOMER A, CUSTOMER B, BUSINESSUNIT BU   " + " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID AND CUSTOMER.DEBTOR_ID = A.CUSTOMER_ID "
                    + " AND B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID AND "
                    + " CUSTOMER.CUSTOMERNUMBER = ? ";

            // The extra select is appended straight after the first query with no UNION keyword.
            // The getAllSqlColumnsSearchField flag set to true here produces the second column
            // list for CUSTOMER_LINK rows that have no CUSTOMER.
            if (searchForNotExisting) {
                sqlStatement += pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE,
                        hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
                        ssALLOWCUSTLOCKERSHARING == 1, true, hasCUSTOMERBONUS, hasWebPlannedData)
                        + " from CUSTOMER_LINK where nvl(CUSTOMER_LINK.CUSTOMER_ID, 0) = 0 and "
                        + " CUSTOMER_LINK.CUSTOMERNUMBER NOT IN (SELECT CUSTOMER.CUSTOMERNUMBER from CUSTOMER)";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();

            if (rs.next()) {
                long id = rs.getLong(1);

                // A row whose first column is 0 can come only from the CUSTOMER_LINK part. That
                // customer is returned as a bare Customer carrying the link ID, or null if there
                // is no link row.
                if (searchForNotExisting && id == 0) {
                    // The statement and result set are closed before being reassigned. Otherwise
                    // the finally block would close only the second pair.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
                    stmt.setLong(1, customerNumber);

                    DbUtils.close(rs);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        cust = new Customer(rs.getLong(1));
                        return cust;
                    }
                    return null;
                }
                cust = pdCustomerHelper.fillCustomer_ForAllColumns(rs, getSession(), pdBusinessUnit, pdCurrency,
                        pdDeliveryTerm, true, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices,
                        loadInformPriceUpdate, hasTrade, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS,
                        hasWebPlannedData);
                // setHasRagReasons is called only when at least one reason row exists. Otherwise
                // the Customer keeps whatever default it was built with.
                if (hasCUSTOMERRAGREASON) {
                    String newSql = "select 1 from customerragreason cr" + "\nwhere cr.customer_id = ? ";
                    PreparedStatement stmt2 = null;
                    ResultSet rs2 = null;
                    try {
                        stmt2 = con.prepareStatement(newSql);
                        stmt2.setLong(1, cust.getID());
                        rs2 = stmt2.executeQuery();
                        if (rs2.next()) {
                            rs2.getLong(1);
                            if (rs2.wasNull()) {
                                cust.setHasRagReasons(false);
                            } else {
                                cust.setHasRagReasons(true);
                            }
                        }
                    } finally {
                        if (rs2 != null)
                            rs2.close();
                        if (stmt2 != null)
                            stmt2.close();
                    }
                }

            }
        } catch (java.lang.Exception e) {
            // Errors are passed to the handler instead of being rethrown here. Unless it throws,
            // the method returns null, or a partly filled customer.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    } // loadCustForSearchField()

    /**
     * Loads all possible customers for a paybylist. Returns a list of DTOPayByCustomer objects, or a list with
     * a single Customer when only the first record is requested.
     * 
     * @see obvatia.dto.customer.DTOPayByCustomer
     */
    @Override
    public ArrayList getAllPayByCustomersForSearchField(CallbackObject pl, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList lines = null;
        try {
            Customer cust = null;
            DTOPayByCustomer dtoCust = null;
            int idx = 1;
            Language lang = getSession().getCurrentLanguage();

            // A bit of dirty code. Instead of adding another member variable to the
            // SelectionCriteria class we pass the additional parameter through it
            // and immediately remove it from the SC

            if (sc == null) {
                sc = new SelectionCriteria();
            }

            boolean sendPayByList = false;
            SelectionCriteria.ConditionObject co = null;

            // These pseudo-conditions must be removed before getSQLWhere and doBindVariables run,
            // otherwise they would be turned into SQL on nonexistent columns.
            co = sc.getConditionForField("sendPayByList");
            if (co != null) {
                sendPayByList = true;
                sc.removeCondition(co);
                co = null;
            }

            long excludeCustomerID = -1;
            co = sc.getConditionForField("excludeCustomerID");
            if (co != null) {
                // The cast assumes the condition value is a Long. Any other type throws
                // ClassCastException, which none of the catch clauses below handle.
                excludeCustomerID = ((Long) co.value).longValue();
                sc.removeCondition(co);
                co = null;
            }
            
            // Only the first record is loaded, as a full Customer
            boolean justFirstRecord = false;
            co = sc.getConditionForField("justFirstRecord");
            if (co != null) {
                justFirstRecord = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
                co = null;
            }

            String sqlStatement = "select CUSTOMER.customer_id, CUSTOMER.name, CUSTOMER.customernumber, CUSTOMER.SEARCHNAME, CUSTOMER.Phoneno, "
                    + "CUSTOMER.active, CUSTOMER.dateactive, CUSTOMER.dateinactive"
                    + " \n ";
            if (justFirstRecord) {
                sqlStatement += "       , CUSTOMER.invoiceaddress_id, CUSTOMER.extraname1, CUSTOMER.extraname2, CUSTOMER.edimethod, CBI.sendinvoiceby"
                        + " \n "
                        + "       , CBI.paymentterms_id, pt.code"
                        + " \n "
                        + "       , (select ptd.description from paymentterms_desc ptd where ptd.paymentterms_id = pt.paymentterms_id and ptd.language_id = ?)"
                        + "\n"
                        + "       , ia.street, ia.zipcode, ia.city, ia.state, ia.county, ia.street2, ia.housenumber, ia.housenumberext, ia.systemuser_id, ia.timestamp"
                        + " \n ";
            }
            sqlStatement +=
                      "from customer "
                    + ((justFirstRecord) ? " left outer join address ia on ia.address_id = CUSTOMER.invoiceaddress_id " : " ")
                    + "     , customerbillinginfo cbi"
                    + ((justFirstRecord) ? " , paymentterms pt \n " : " ")
                    + "where CUSTOMER.customer_id = CBI.customer_id and CBI.paybycustomer <> ? \n "
                    + ((justFirstRecord) ? " and CBI.paymentterms_id = pt.paymentterms_id \n " : " ");

            if (sendPayByList) {
                // A pay-by list goes only to customers with paybycustomer 1 or 2 that also print
                // invoices. The same rule, read inversely, produces
                // msgis_not_set_to_receive_paybylist below.
                sqlStatement += " and CBI.paybycustomer in (1,2) \n ";
                sqlStatement += " and CBI.printinvoice = " + 1 + "\n ";
            }

            // Zero and negative values mean nothing is excluded. The default of -1 keeps the
            // placeholder out of the SQL.
            if (excludeCustomerID > 0) {
                sqlStatement += " and CUSTOMER.customer_id <> ? ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere == null) {
                sqlWhere = "";
            } else {
                sqlWhere = " AND " + sqlWhere;
            }

            // In first-record mode there is no ordering, so the single record returned is
            // whichever row the database yields first.
            sqlStatement += sqlWhere + ((justFirstRecord) ? ""
            : " order by CUSTOMER.customernumber "); 
            stmt = con.prepareStatement(sqlStatement);

            // Binding order follows placeholder order in the SQL: the language sub-select
            // (first-record mode only), then paybycustomer <> 0, then the excluded customer, then
            // the criteria.
            idx = 1;
            if (justFirstRecord) {
                stmt.setLong(idx++, lang.getID());
            }
            stmt.setInt(idx++, 0);
            if (excludeCustomerID > 0) {
                stmt.setLong(idx++, excludeCustomerID);
            }
            // idx has already moved past the fixed parameters. With justFirstRecord and an
            // excluded ID, those are language, paybycustomer and customer ID, so the criteria
            // bindings start at 4. Their order must match the order of the placeholders in the SQL
            // text.
            doBindVariables(idx, stmt, sc); // idx => now it is not 1. In this way the bindings will be aware of the correct index
            rs = stmt.executeQuery();
            lines = new ArrayList();
            while (rs.next()) {
                idx = 1;
                if (justFirstRecord) {
                    cust = new Customer(rs.getLong(idx++));
                    cust.setName(rs.getString(idx++));
                    cust.setNumber(rs.getLong(idx++));
                    cust.setSearchName(rs.getString(idx++));
                    cust.setPhoneNo(rs.getString(idx++));
                    // Active is true only for "Y", in any letter case. A NULL ACTIVE column throws
                    // NullPointerException here.
                    cust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
                    cust.setDateActive(rs.getDate(idx++));
                    cust.setDateInactive(rs.getDate(idx++));
                    
                    cust.setInvoiceAddress(new Address(rs.getLong(idx++)));
                    // wasNull refers to the last getLong, so it must follow directly. A null
                    // INVOICEADDRESS_ID would otherwise become an Address with ID 0 instead of no
                    // address.
                    if (rs.wasNull()) {
                        cust.setInvoiceAddress(null);
                    }
                    cust.setExtraname1(rs.getString(idx++));
                    cust.setExtraname2(rs.getString(idx++));
                    cust.setEdiMethod(rs.getInt(idx++));
                    
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
                        cust.getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(idx++));
                        cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                        cust.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
                        cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                        
                    if (cust.getInvoiceAddress() != null) {
                        cust.getInvoiceAddress().setStreet(rs.getString(idx++));
                        cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
                        cust.getInvoiceAddress().setCity(rs.getString(idx++));
                        cust.getInvoiceAddress().setState(rs.getString(idx++));
                        cust.getInvoiceAddress().setCounty(rs.getString(idx++));
                        cust.getInvoiceAddress().setStreet2(rs.getString(idx++));
                        
                        cust.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
                        cust.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
                        
                        cust.getInvoiceAddress().setSystemUserID(rs.getLong(idx++));
                        cust.getInvoiceAddress().setTimestamp(rs.getTimestamp(idx++));
                    } else {
                        // The ten invoice-address columns are skipped so that idx stays aligned
                        // with the select list when the invoice address is null. Nothing is read
                        // after this point, but any column appended later depends on this count
                        // matching the address columns above.
                        idx += 10;
                    }
                    
                    lines.add(cust);
                    
                    // Returns after the first row, so the list holds exactly one Customer. Callers
                    // receive Customer objects in this mode and DTOPayByCustomer objects in the
                    // other.
                    return lines;
                } else {
                    dtoCust = new DTOPayByCustomer(rs.getLong(idx++));
                    dtoCust.setName(rs.getString(idx++));
                    dtoCust.setNumber(rs.getLong(idx++));
                    dtoCust.setSearchName(rs.getString(idx++));
                    dtoCust.setPhoneNo(rs.getString(idx++));
                    dtoCust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
                    dtoCust.setDateActive(rs.getDate(idx++));
                    dtoCust.setDateInactive(rs.getDate(idx++));
                }
                lines.add(dtoCust);
            }

            boolean oneRecordFound = (lines != null && lines.size() > 0) ? true : false;

            // Because we want to have additionalmessages
            // Check if custammer.customernumber has been searched.

            if (!oneRecordFound && sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?") >= 0) {
                // First we get the sql for the whole conditions 
                String errorMsg = "";
                String newSql = "SELECT CUSTOMER.CUSTOMER_ID, CBI.CUSTOMER_ID, CBI.PAYBYCUSTOMER, CBI.printinvoice ";

                // Create the header of the select statement
                StringBuilder builder = new StringBuilder();
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { newSql });

                // Add the fields to the select statement
                // We do not add the customernumber. 
                // We know the customernumber is used for this function: start from left with numbering
                int noOfCond = sc.getNoConditions();
                // Stays at 0 if no customernumber field is present. The SQL-text check above makes
                // that unlikely, but the binding would then use the first condition's value.
                int saveIndexCustomerNumber = 0;

                for (int i = 0; i < noOfCond; i++) {
                    if (sc.getField(i).equals("customernumber")) {
                        saveIndexCustomerNumber = i;
                    } else {
                        ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { ", ",
                                getDBColumnByProperty(sc.getField(i)) });
                    }
                }

                newSql = builder.toString();
                // The tables are hard coded here
                String newSqlTables = " FROM CUSTOMER "
                        + "left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

                // Only the customer-number condition is bound here, so the customer is found even
                // when other criteria or the pay-by filter would exclude it. The other criteria
                // appear only as extra select columns from position 5 on, in the order they occur
                // in the selection criteria.
                String newSqlWhere = " where " + getDBColumnByProperty("customernumber") + " = ? ";
                newSql += newSqlTables + newSqlWhere;
                DbUtils.close(stmt);
                stmt = con.prepareStatement(newSql);
                stmt.setObject(1, sc.getValue(saveIndexCustomerNumber));

                rs = stmt.executeQuery();
                if (rs.next()) {
                    // Error message constructed
                    int cbiPayByCustomer = rs.getInt(3);
                    int cbiPrintInvoice = rs.getInt(4);
                    int posToTakeObject = 5;
                    if (cbiPayByCustomer == 0) {
                        errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_a_pay_by");
                    }

                    if (sendPayByList && (cbiPayByCustomer == 0 || cbiPayByCustomer == 3 || cbiPrintInvoice != 1)) {
                        errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_set_to_receive_paybylist");
                    }

                    for (int i = 0; i < noOfCond; i++) {
                        if (!(sc.getField(i).equals("customernumber"))) {
                            Object dbObj = rs.getObject(posToTakeObject);
                            Object wantedObg = sc.getValue(i);
                            if (sc.getField(i).equals("businessunit_id")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs
                                        .getLong(posToTakeObject))) {
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer1");
                                    errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer2");
                                }
                            } else if (sc.getField(i).equals("active_YN")) {
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs
                                        .getString(posToTakeObject))) {
                                    if (wantedObg.equals("Y")) {
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
                                    } else {
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer10");
                                    }
                                }
                            } else if (sc.getField(i).equals("dateactive")) {
                                Date dbDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
                                    errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate;
                                }
                            } else // Test to see whether a date inactive differenct is a problem or not.
                            if (sc.getField(i).equals("dateinactive")) {
                                Date dbDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
                                    Date wantedDate = (Date) sc.getValue(i);
                                    Date today = new Date(System.currentTimeMillis());

                                    // Operator 5 with a database date after the requested,
                                    // non-future date gets its own message. Every other mismatch
                                    // reports the stored date.
                                    if (sc.getRelOperator(i) == 5
                                            && dbDate.after(wantedDate) && (wantedDate.compareTo(today) <= 0)) {
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17_1");
                                    } else {
                                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " "
                                                + dbDate;
                                    }
                                }
                            } else // Standard tests do not fit. The user needs to be explained details about
                            // the error
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
                                errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " ";
                                errorMsg += getDBColumnByPropertyName(sc.getField(i));
                                errorMsg += ". " + getResourceBundle().getString("msgPDCustomer37") + " " + dbObj
                                        + ", " + getResourceBundle().getString("msgPDCustomer38") + " ";

                                errorMsg += getMsgShouldBe(sc.getRelOperator(i)) + " ";

                                if (wantedObg instanceof Boolean) {
                                    errorMsg += (((Boolean) wantedObg).booleanValue()) ? "Y" : "N";
                                } else {
                                    errorMsg += wantedObg;
                                }
                            }
                            // Advanced only for non-customer-number fields, matching how the
                            // select columns were appended.
                            posToTakeObject++;
                        } // if ! customernumber
                    } // for
                } else {
                    // No customer carries that number at all.
                    errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
                }

                throw new WarningException(errorMsg, "");
            } // if !oneRecordFound
        } catch (IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } catch (WarningException e) {
            ExceptionHandlerServer.handle(e);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    /**
     * Returns the details collection for the given selection criteria.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getDetailsCollection(sc);
    }

    /**
     * Method getDetailsCollection. Same as getDetailsCollection(sc, false, false).
     */
    @Override
    public ArrayList getDetailsCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getDetailsCollection(sc, false, false);
    }

}
