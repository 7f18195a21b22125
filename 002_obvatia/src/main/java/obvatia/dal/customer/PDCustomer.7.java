package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerStockChargeInfo;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDCustomerEnvInfo pdCustomerEnvInfo;
    private IPDCustomerPrepCharge pdCustomerPrepCharge;
    private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;
    private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
    private IPDCustomerStockChargePrice pdCustomerStockChargePrice;
    private IPDCustomerInterface pdCustomerInterface;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDeliveryPoint pdDeliveryPoint;

    private IPDDialogFlexFields pdDialogFlexFields;

    /**
     * Uses the current transaction's connection and the session's system user, so the link row is
     * written in the same transaction as the customer.
     */
    public void createLink(Customer customer) throws ServerArchipelException {
        createLink(Transaction.getConnection(), customer, getSysUserID());
    }

    /**
     * The customer row must already exist: the language code is read from it, and a missing row
     * ends in ExhaustedResultSetException. Errors of any kind go to ExceptionHandlerServer instead
     * of propagating as SQLException.
     */
    public void createLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException {
        String sql;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String languageCode;

        try {
            sql =
                "select l.code from customer c, languages l "
                    + "where c.language_id = l.language_id and c.customer_id = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, customer.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                languageCode = rs.getString(1);

            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            // The lookup statement is closed before stmt is reused for the insert. Only the last
            // statement is left for the finally block to close.
            stmt.close();
            rs.close();

            sql =
                "insert into customer_link ( "
                    + "		customer_link_id, "
                    + "		customer_id, "
                    + "		customernumber, "
                    + "		name, "
                    + "		legacycustomernumber, "
                    + "		languagecode, "
                    + "		systemuser_id, "
                    + "		timestamp) "
                    + "	values ( ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sql);
            createLink(stmt, customer, sysUserID, languageCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The link row reuses the customer ID as its own key, so placeholders 1 and 2 both get
     * customer.getID(). At most one link per customer can be created this way. The statement is
     * executed and closed here, so the caller must not execute it again.
     */
    public void createLink(PreparedStatement stmt, Customer customer, long sysUserID, String languageCode) throws SQLException {
        stmt.setLong(1, customer.getID());
        stmt.setLong(2, customer.getID());
        stmt.setLong(3, customer.getNumber());
        stmt.setString(4, customer.getName());
        stmt.setString(5, customer.getLegacyCustomerNumber());
        stmt.setString(6, languageCode);
        stmt.setLong(7, sysUserID);
        // The timestamp is the application server's clock at execution, not a database time.
        stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();
        stmt.close();
    }

    public void storeLink(Customer customer) throws ServerArchipelException {
        storeLink(Transaction.getConnection(), customer, getSysUserID());
    }

    /**
     * The language code is re-derived in the update's subquery from the stored customer row. A
     * language change therefore shows up here only once the customer row itself has been written.
     */
    public void storeLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException {
        String sql;
        PreparedStatement stmt = null;

        try {
            sql =
                "update customer_link set customernumber = ? , name = ? , "
                    + "		languagecode = (select l.code from customer c, languages l "
                    + "                   where c.language_id = l.language_id and "
                    + "                          c.customer_id = ?), "
                    + "		legacycustomernumber = ?, "
                    + "   systemuser_id = ?, timestamp = ? where customer_id = ? ";
            stmt = con.prepareStatement(sql);
            storeLink(stmt, customer, sysUserID);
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

    /**
     * Placeholder order follows the SQL text. Number 3 is the subquery's customer_id and number 7
     * is the where clause, and both are the customer ID. Reordering the set columns means
     * renumbering these. The statement is closed after a single update.
     */
    public void storeLink(PreparedStatement stmt, Customer customer, long sysUserID) throws SQLException {

        stmt.setLong(1, customer.getNumber());
        stmt.setString(2, customer.getName());
        stmt.setLong(3, customer.getID());
        stmt.setString(4, customer.getLegacyCustomerNumber());
        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(7, customer.getID());
        stmt.executeUpdate();
        stmt.close();
    }

    @Override
    protected void actionsAfterStorePO(Customer obj) throws ServerArchipelException {

        Customer customer = obj;

        CustomerInternetOptions cio = obj.getCustomerInternetOptions();
        if (cio != null) {
            cio.setID(customer.getID());
            boolean result = pdCustomerInternetOptions.existsInternetOptionsForCustomer(cio.getID());
            if (!result) {
                genericCreate(cio);
            } else {
                genericStore(cio);
            }
        } else {
            try {
                pdCustomerInternetOptions.remove(customer.getID(), false);
            } catch (NoDataFoundException e) {
                cio = null;
            } catch (Exception e) {
                // do nothing
            }
        }

        CustomerEnvInfo cei = obj.getCustomerEnvInfo();
        if (cei != null) {
            try {
                cei.setID(customer.getID());
                // Updates first and creates only when no row exists to update.
                pdCustomerEnvInfo.store(cei, false);
            } catch (NoDataFoundException nfe) {
                genericCreate(cei);
            }
        }

        // Delivery days are rewritten only for the kinds flagged as changed, each under its own
        // fixed type number.
        if (customer.isSaveLinenDeliveryDays()) {
            storeDeliveryDays(customer.getID(), 1, customer.getLinenDeliveryDays());
        }

        if (customer.isSaveGarmentDeliveryDays()) {
            storeDeliveryDays(customer.getID(), 2, customer.getGarmentDeliveryDays());
        }
        if (customer.isSavePwbDeliveryDays()) {
            storeDeliveryDays(customer.getID(), 5, customer.getPwbDeliveryDays());
        }
        
        CustomerBillingInfo cbi = customer.getCustomerBillingInfo();
        // Billing info and the statement comment are handled only when the customer is its own
        // debtor. An empty or missing description writes nothing and leaves any stored comment as
        // it is.
        if (cbi != null && customer.getDebtor().getID() == customer.getID()) {
            cbi.setID(obj.getID());
            if (customer.getStatementComment() != null
                && customer.getStatementComment().getDescription() != null
                && !customer.getStatementComment().getDescription().equals("")) {
                customer.getStatementComment().setID(customer.getID());
                if (customer.getStatementComment().getDbFlag() == 'I') {
                    genericCreate(customer.getStatementComment());
                } else {
                    genericStore(customer.getStatementComment());
                }
            }
        }

        if (customer.getInvoiceComment() != null
            && customer.getInvoiceComment().getDescription() != null
            && !customer.getInvoiceComment().getDescription().equals("")) {
            customer.getInvoiceComment().setID(customer.getID());
            if (customer.getInvoiceComment().getDbFlag() == 'I') {
                genericCreate(customer.getInvoiceComment());
            } else {
                genericStore(customer.getInvoiceComment());
            }
        }

        // With pre-charge turned off, all pre-charge prices are deleted whatever the in-memory
        // list holds.
        if (!customer.isChargePreCharge()) {
            pdCustomerPrepCharge.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllPrepChargePrices());
        }
        genericStoreAll(customer.getID(), customer.getAllCodeLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllNameLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllCustomersPerCluster());

        genericStoreAll(customer.getID(), customer.getTransportArticles());
        // The container types are copied into a new ArrayList, and null becomes an empty list,
        // because genericStoreAll is called with an ArrayList.
        genericStoreAll(customer.getID(),customer.getCustomerContainerTypes()!= null?customer.getCustomerContainerTypes().stream().collect(Collectors.toCollection(ArrayList::new)):new ArrayList<> ());  
        // Without garment insurance, or with insurance price type 1, the stored insurance prices
        // replace the in-memory ones and all are flagged 'D'. The following genericStoreAll then
        // deletes them.
        if (customer.getGarmentInsurance() == 0 || customer.getInsurancePriceType() == 1) {
            customer.setAllInsurancePrices(genericLoadAll(customer.getID(), CustomerInsurancePrice.class));
            if (customer.getAllInsurancePrices() != null) {
                Iterator<CustomerInsurancePrice> it = customer.getAllInsurancePrices().iterator();
                CustomerInsurancePrice price;
                while (it.hasNext()) {
                    price = it.next();
                    price.setDbFlag('D');
                }
            }
        }
        genericStoreAll(customer.getID(), customer.getAllInsurancePrices());
        if (!customer.isChargeRestockingFee()) {
            pdCustomerRestockingFeePrice.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllRestockingFeePrices());
        }
        if (!customer.isChargeStockCharge()) {
            pdCustomerStockChargePrice.removeAll(customer.getID(), false);
        } else {
            genericStoreAll(customer.getID(), customer.getAllStockChargePrices());
        }
        if (customer.getCustomerRouteInfo() != null
            && customer.getCustomerRouteInfo().getRouteDescription() != null
            && !customer.getCustomerRouteInfo().getRouteDescription().equals("")) {
            // A route info flag other than 'I' or 'U' writes nothing.
            if (customer.getCustomerRouteInfo().getDbFlag() == 'I') {
                genericCreate(customer.getCustomerRouteInfo());
            } else if (customer.getCustomerRouteInfo().getDbFlag() == 'U') {
                genericStore(customer.getCustomerRouteInfo());
            }
        }
        // Standard pack amounts are updated only when the bundles setting actually changed and the
        // customer has exactly one active department.
        if (customer.isPreviousUsesBundles() != customer.isUsesBundles() && getNrActiveDepartments(customer.getID()) == 1) {
            updateStandardPackAmount(customer.getID(), customer.isUsesBundles());
        }
        int billingtab = AppServer.getIntSettingValue("BILLINGTAB");
        // With BILLINGTAB set to 2 and an invoice frequency ID of 0, every invoice appendix of the
        // customer is removed one by one.
        if (billingtab == 2 && customer.getInvoiceFrequency().getID() == 0) {
            ArrayList appendixes = pdCustomerInvoiceAppendix.loadAllCustomerInvoiceAppendixes(
                customer.getID(), false);
            if (appendixes != null) {
                PersistentObject po;
                Iterator it = appendixes.iterator();
                while (it.hasNext()) {
                    po = (PersistentObject) it.next();
                    pdCustomerInvoiceAppendix.removeCustomerInvoiceAppendix(customer.getID(), po.getID());
                }
            }
        }

        // Turning locker management off deletes its stored row. A non-'I' row is stored only if it
        // still exists, so an update never recreates a deleted row.
        if (!customer.isLockerManagement() && existsCustomerLockerManagement(customer.getID())) {
            genericRemove(customer.getID(), CustomerLockerManagement.class);
        }

        if (customer.getCustomerLockerManagement() != null) {
            customer.getCustomerLockerManagement().setID(customer.getID());
            if (customer.getCustomerLockerManagement().getDBFlag() == 'I') {
                genericCreate(customer.getCustomerLockerManagement());
            } else {
                if (existsCustomerLockerManagement(customer.getID())) {
                    genericStore(customer.getCustomerLockerManagement());
                }
            }
        }

        if (hasPWBBASSIS() && customer.getCustomerResidentialSettings() != null) {
            customer.getCustomerResidentialSettings().setID(customer.getID());
            // Any flag other than 'D', 'I' or 'U' leaves the residential settings untouched.
            switch (customer.getCustomerResidentialSettings().getDbFlag()) {
                case 'D':
                    genericRemove(customer.getID(), CustomerResidentialSettings.class);
                    break;
                case 'I':
                    genericCreate(customer.getCustomerResidentialSettings());
                    break;
                case 'U':
                    genericStore(customer.getCustomerResidentialSettings());
                    break;
            }
        }

        if (hasCRM()) {
            try {
                // Zero updated rows in the CRM interface raise a warning naming the customer
                // number. The warning and any other failure go to the handler and do not stop the
                // remaining steps.
                if (pdCustomerInterface.updateBillCust(customer.getNumber(), customer.getDebtor().getNumber()) == 0) {
                    throw new WarningException(getResourceBundle().getString("msgPDCustomerInterface") + " " + customer.getNumber(), "");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        if (hasCRM() && customer.isInformationChanged()) {
            // The export needs the market segment code, so the segment is loaded when only its ID
            // is known.
            if (customer.getMarketSegment().getCode() == null) {
                genericLoadInfo(customer.getMarketSegment());
            }
            // The export mode is "N" for the new CRM interface and "C" otherwise.
            if (customer.isNewCRMInterface()) {
                pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(), customer, null, "N");
            } else {
                pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(), customer, null, "C");
            }
        }

        if (customer.addCogPrice()) {
            createCogPriceListPerCustomer(customer.getID());
        }
        if (hasBDE()) {
            genericStoreAll(customer.getID(), customer.getAllVisitingMonths());
        }

        if (hasCRM()) {
            genericLoad(customer.getDefaultBU());
            pdCustomerInterface.updatePlantForCustomer(customer.getDefaultBU().getPlant().getCode(), customer.getNumber());
        }

        // Service cost prices are stored only when isChargeServiceCosts is false.
        if (!customer.isChargeServiceCosts()) {            
            genericStoreAll(customer.getID(), customer.getAllCustomerServiceCostsPrices());
        }
        
        export_AxaptaDK(customer, null);
        if (hasEasyCare()) {
            pdProductListPerCustomer.updateImageCare(customer.getID(), customer.getGarmentInsurance());
            if (customer.getGarmentInsurance() != 0) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("pricetype", 1,
                    Long.valueOf(9L), 9);
                sc.addCondition("defaultpricelist", 1,
                    "Y", 9);
                ArrayList<GeneralPriceList> gpls = genericGetAll(sc, GeneralPriceList.class);
                // No default general price list (price type 9) ends the whole method here, and all
                // later steps are skipped.
                if (gpls == null || gpls.size() == 0) {
                    return;
                }
                GeneralPriceList defaultGeneralPriceList = gpls.get(0);

                sc = new SelectionCriteria();
                sc.addCondition("customer_id", 1,
                    Long.valueOf(customer.getID()), 9);
                sc.addCondition("generalPriceListID", 1,
                    Long.valueOf(defaultGeneralPriceList.getID()), 9);
                ArrayList<PriceListPerCustomer> plcs = genericGetAll(sc, PriceListPerCustomer.class);
                // With no price list link for this customer and the default list, one is added.
                // Otherwise the first link found is reactivated.
                if (plcs == null || plcs.size() == 0) {
                    pdPriceListPerCustomer.addPriceListPerCustomer(customer,
                        9L, 99L, defaultGeneralPriceList.getID());
                } else {
                    PriceListPerCustomer plc = plcs.get(0);
                    // This return also skips all remaining steps of the method.
                    if (plc.getDateInactive() == ABSUtil.getABSMaxDate()) {
                        return;
                    }
                    Date currentDate = new java.sql.Date(System.currentTimeMillis());
                    // The new active date is the current date when compareSQLDates returns 1 for
                    // it against the insurance start date, and the insurance start date otherwise.
                    // The inactive date becomes the ABS maximum date.
                    if (ABSUtil.compareSQLDates(currentDate, customer.getInsuranceStartDate()) == 1) {
                        plc.setDateActive(currentDate);
                    } else {
                        plc.setDateActive(customer.getInsuranceStartDate());
                    }
                    plc.setDateInactive(ABSUtil.getABSMaxDate());
                    genericStore(plc);
                }
            } else {
                pdPriceListPerCustomer.inactivateAllPlcsEasyCare(customer.getID());
            }
        }

        if (hasKNT() && !customer.iscNTUsageReportToEmail()) {
            pdDeliveryPoint.inactivateAllContainerUsageReportsByEmail(customer.getID());
        }
        
        // Flex fields are replaced as a whole. All stored ones for this customer's dialog are
        // deleted, then every in-memory field is tied to the dialog and customer and flagged 'I'
        // for reinsertion. An empty list leaves the customer with none.
        if (hasFlexFields()){
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Customer");
            pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
            if (obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
                Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
                while (it.hasNext()) {
                    DialogFlexFields dff = it.next();
                    dff.setDialog(new Dialogs(dialogID));
                    dff.setEntityID(obj.getID());
                    dff.setDbFlag('I');
                }

                genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
            }
        }
        
        if (obj.getCustomerBudgetProtection() != null) {
            obj.getCustomerBudgetProtection().setID(obj.getID());
            // The flags are tested one after another, not as else branches. A 'D' removes the row
            // and drops the object from the customer.
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'I') {
                genericCreate(obj.getCustomerBudgetProtection());
            }
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'U') {
                genericStore(obj.getCustomerBudgetProtection());
            }
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'D') {
                genericRemove(obj.getCustomerBudgetProtection().getID(), CustomerBudgetProtection.class);
                obj.setCustomerBudgetProtection(null);
            }
        }
        if (obj.getCustomerStockChargeInfo() != null) {
            obj.getCustomerStockChargeInfo().setID(obj.getID());
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'I') {
                genericCreate(obj.getCustomerStockChargeInfo());
            }
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'U') {
                genericStore(obj.getCustomerStockChargeInfo());
            }
            if (obj.getCustomerStockChargeInfo().getDbFlag() == 'D') {
                genericRemove(obj.getCustomerStockChargeInfo().getID(), CustomerStockChargeInfo.class);
                obj.setCustomerStockChargeInfo(null);
            }
        }
        
        // An image ID of -1 means the image is not stored.
        if(obj.getMyUniformAssistantImage().getID() != -1)  {
            genericStore(obj.getMyUniformAssistantImage());
        }
        
        if((hasOneOffSpecialSizeCharge() && hasContractManagement()) 
            || hasMerchandiseBuyOutCharge()
            || hasGuaranteedMinimumDelivery()) {
            // A timestamp means the row was loaded before, so an update is tried first and falls
            // back to create when no row exists. Without a timestamp a new row is created.
            if(obj.getCustomerExtraInfo() != null && obj.getCustomerExtraInfo().getTimestamp() != null ) {
                try {  
                    genericStore(obj.getCustomerExtraInfo());
                } catch (NoDataFoundException ex) {
                    genericCreate(obj.getCustomerExtraInfo());
                }
            } else {
                genericCreate(obj.getCustomerExtraInfo());
            }
        }
    }

}
