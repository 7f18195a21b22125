package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@SuppressWarnings({"unchecked", "rawtypes"})
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {


    private IPDAddress pdAddress;
    private IPDCostCenter pdCostCenter;
    private IPDCustomerInterface pdCustomerInterface;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDialogFlexFields pdDialogFlexFields;

    @Override
    protected void actionsAfterCreatePO(Customer obj) throws ServerArchipelException {
        Customer customer = (Customer) obj;

        // A customer that is its own debtor and has no debtor ID yet takes the new customer ID as
        // its debtor ID.
        if (customer.isOwnDebtor() && customer.getDebtor().getID() <= 0) {
            customer.getDebtor().setID(customer.getID());
        }

        // Child records share the customer's primary key, so each ID is set from the newly created
        // customer before it is created.
        CustomerInternetOptions cio = obj.getCustomerInternetOptions();
        if (cio != null) {
            cio.setID(customer.getID());
            genericCreate(cio);
        }
        CustomerEnvInfo cei = obj.getCustomerEnvInfo();
        if (cei != null) {
            cei.setID(customer.getID());
            genericCreate(cei);
        }

        // type of merchandise: 1 = linen, 2 = garments, 5 = PWB
        storeDeliveryDays(customer.getID(), 1, customer.getLinenDeliveryDays());
        storeDeliveryDays(customer.getID(), 2, customer.getGarmentDeliveryDays());
        storeDeliveryDays(customer.getID(), 5, customer.getPwbDeliveryDays());

        if (customer.isOwnDebtor() && customer.getCustomerBillingInfo() != null) {
            customer.getCustomerBillingInfo().setID(customer.getID());
            genericCreate(customer.getCustomerBillingInfo());
            // The statement comment belongs to the billing info and is only stored for a customer
            // that is its own debtor with a comment that is not empty.
            if (customer.getStatementComment() != null && customer.getStatementComment().getDescription() != null
                    && !customer.getStatementComment().getDescription().equals("")) {
                customer.getStatementComment().setID(customer.getID());
                genericCreate(customer.getStatementComment());
            }
        }
        // An empty invoice comment is not stored.
        if (customer.getInvoiceComment() != null && customer.getInvoiceComment().getDescription() != null
                && !customer.getInvoiceComment().getDescription().equals("")) {
            customer.getInvoiceComment().setID(customer.getID());
            genericCreate(customer.getInvoiceComment());
        }
        genericStoreAll(customer.getID(), customer.getAllSpecialCharges());
        genericStoreAll(customer.getID(), customer.getAllPrepChargePrices());
        genericStoreAll(customer.getID(), customer.getAllCodeLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllNameLabelLayoutPrices());
        genericStoreAll(customer.getID(), customer.getAllInsurancePrices());
        genericStoreAll(customer.getID(), customer.getAllRestockingFeePrices());
        genericStoreAll(customer.getID(), customer.getAllStockChargePrices());
        genericStoreAll(customer.getID(), customer.getAllCustomersPerCluster());
        genericStoreAll(customer.getID(), customer.getTransportArticles());
        // The container types are copied into an ArrayList because genericStoreAll takes that
        // type; null is stored as an empty list.
        genericStoreAll(customer.getID(), customer.getCustomerContainerTypes() != null ?
                (ArrayList) customer.getCustomerContainerTypes().stream().collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>());

        if (customer.getCustomerRouteInfo() != null) {
            customer.getCustomerRouteInfo().setID(customer.getID());
            genericCreate(customer.getCustomerRouteInfo());
        }

        if (customer.getCustomerLockerManagement() != null) {
            customer.getCustomerLockerManagement().setID(customer.getID());
            genericCreate(customer.getCustomerLockerManagement());
        }

        if (hasPWBBASSIS()) {
            if (customer.getCustomerResidentialSettings() != null) {
                customer.getCustomerResidentialSettings().setID(customer.getID());
                genericCreate(customer.getCustomerResidentialSettings());
            }
        }

        if (hasCRM()) {
            if (customer.getCustInterfaceID() > 0) {
                CustomerInterface ciNew = new CustomerInterface(customer.getCustInterfaceID());
                ciNew.setAbsDelToCustNr(customer.getABSDelToCustomer());
                ciNew.setPlantNumber(getSession().getCurrentBusinessUnit().getPlant().getCode());
                ciNew.setRecNum(customer.getCustInterfaceRecNum());
                // Failures in the interface export are handled here so that creating the customer
                // still completes.
                try {
                    pdCustomerInterface.loadInfoOnRecNum(ciNew);
                    // The bill-to and delivery numbers are set after the record is loaded, so the
                    // loaded data cannot overwrite them.
                    ciNew.setAbsBillToCustNr(customer.getDebtor().getNumber());
                    ciNew.setAbsDelToCustNr(String.valueOf(customer.getNumber()));
                    ciNew.setInsertStatus(1);
                    try {
                        pdCustomerInterface.storeOnUniqueIndex(ciNew);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                    // The export needs the market segment code, so the segment is loaded when only
                    // its ID is set.
                    if (customer.getMarketSegment().getCode() == null)
                        genericLoadInfo(customer.getMarketSegment());
                    pdCustomerInterface.exportCustomerInterface(getSession().getCurrentBusinessUnit().getPlant(),
                            customer, null, "N");
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

        if (hasBDE()) {
            genericStoreAll(customer.getID(), customer.getAllVisitingMonths());
        }

        if (customer.addCogPrice())
            createCogPriceListPerCustomer(customer.getID());
        genericStoreAll(customer.getID(), customer.getAllCustomerServiceCostsPrices());

        export_AxaptaDK(customer, null);

        if (hasFlexFields()) {
            long dialogID =
                    HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Customer");
            // The old flex fields for this customer and dialog are removed before every field is
            // stored again as an insert.
            pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);

            if (obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
                DialogFlexFields dff;
                for (Iterator<DialogFlexFields> i = obj.getAllDialogFlexFields().iterator(); i.hasNext(); ) {
                    dff = (DialogFlexFields) i.next();
                    dff.setDialog(new Dialogs(dialogID));
                    dff.setEntityID(obj.getID());
                    dff.setDbFlag('I');
                    addLog(dff);
                }
                genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
            }
        }
        if (obj.getCustomerBudgetProtection() != null) {
            obj.getCustomerBudgetProtection().setID(customer.getID());
            // The budget protection record is created, updated or removed according to its flag;
            // other flags leave it alone.
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'I')
                genericCreate(obj.getCustomerBudgetProtection());
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'U')
                genericStore(obj.getCustomerBudgetProtection());
            if (obj.getCustomerBudgetProtection().getDbFlag() == 'D')
                genericRemove(obj.getCustomerBudgetProtection().getID(),
                        CustomerBudgetProtection.class);
        }

        if (obj.getCustomerStockChargeInfo() != null) {
            obj.getCustomerStockChargeInfo().setID(customer.getID());
            genericCreate(obj.getCustomerStockChargeInfo());
        }

        // Extra info is only stored when one of these modules is active; special size charges need
        // contract management as well.
        if (obj.getCustomerExtraInfo() != null &&
                (hasOneOffSpecialSizeCharge() && hasContractManagement() ||
                        hasMerchandiseBuyOutCharge() ||
                        hasGuaranteedMinimumDelivery())) {

            obj.getCustomerExtraInfo().setID(obj.getID());
            genericCreate(obj.getCustomerExtraInfo());
        }
    }

    // Marks the interface row with the same transfer ID as transferred, then logs its error text
    // if there is one. Failures are handled in place and do not stop the caller.
    private void addLog(DialogFlexFields dff) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement =
                    " update ERP_I_DIALOGFLEXFIELDS EF\r\n" +
                            "   set EF.TRANSFER_STATUS = 1\r\n" +
                            " where EF.TRANSFER_ID = ? ";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dff.getTransferId());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        // The error log row is written only when the flex field carries an error message.
        if (dff.getErrMessage() == null)
            return;

        try {
            sqlStatement =
                    " INSERT INTO Erp_i_Dialogflexfields_Log (TRANSFER_ID, TRANSFER_STATUS, " +
                            "TEXT, PROCESS_STATUS) VALUES (?, 0, ?, 0) ";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, dff.getTransferId());
            stmt.setString(idx++, dff.getErrMessage());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    // Any failure while checking the module is handled and counts as the module being absent.
    private boolean hasCRM() throws ServerArchipelException {
        try {
            return AppServer.getInstance().hasModule("CRMINTERFACE");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return false;
    }

    @Override
    public boolean isCustDebtor(long cust_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean customerIsDebtor = false;
        try {
            String sqlStatement =
                    " select 1 from customer c " +
                            " where c.customer_id = c.debtor_id and c.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust_id);
            rs = stmt.executeQuery();
            // A row exists only when the customer's debtor ID equals its own ID. A failed query is
            // handled and the result stays false.
            if (!rs.next()) {
                customerIsDebtor = false;
            } else {
                customerIsDebtor = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return customerIsDebtor;
    }

    @Override
    protected void actionsBeforeStorePO(Customer obj) throws ServerArchipelException {
        Customer customer = (Customer) obj;

        checkCRMNumber(obj.getID(), customer.getCrmCustomerNumber());

        boolean isNewCustDebtor = false;
        // A customer is its own debtor when its ID equals the debtor ID in the new data.
        if (customer.getID() == customer.getDebtor().getID())
            isNewCustDebtor = true;
        else
            isNewCustDebtor = false;

        // This reads the stored row, so it gives the state before this store.
        boolean isCustDebtor = isCustDebtor(customer.getID());

        CustomerBillingInfo cbi = customer.getCustomerBillingInfo();
        if (cbi != null) {
            cbi.setID(customer.getID());

            // The billing info row follows the customer's own debtor status: created when the
            // customer becomes its own debtor, created or updated by its flag when it stays one,
            // and removed when it stops being one. Nothing is done when it was never one.
            if (!isCustDebtor && isNewCustDebtor) {
                genericCreate(cbi);
            } else if (isCustDebtor && isNewCustDebtor) {
                if (cbi.getDbFlag() == 'I')
                    genericCreate(cbi);
                else
                    genericStore(cbi);
            } else if (isCustDebtor && !isNewCustDebtor) {
                genericRemove(cbi.getID(), CustomerBillingInfo.class);
            }
        }

        genericStore(customer.getMailAddress());
        genericStore(customer.getVisitAddress());

        if (customer.getInvoiceAddress() != null) {
            try {
                pdAddress.store(customer.getInvoiceAddress(), true, false);
            } catch (NoDataFoundException e) {
                genericCreate(customer.getInvoiceAddress());
                pdCostCenter.updateCostCenterInvoiceAddressForCustomer(
                        customer.getInvoiceAddress().getID(), customer.getID());
                // Split invoice mode 4 also links the new invoice address to the cost center
                // groups.
                if (customer.getSplitInvoices() == 4)
                    pdCostCenter.updateCostCenterGroupInvoiceAddressForCustomer(
                            customer.getInvoiceAddress().getID(), customer.getID());
            }
        }
        // Without an invoice layout the default one of type IN is taken; if the lookup fails or
        // finds nothing, the delivery note layout is used instead.
        if (customer.getInvoiceLayout() == null) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition(
                    "type", 1, "IN", 9);
            sc.addCondition(
                    "defaultlayout", 1, "Y", 9);
            ArrayList layouts = null;
            try {
                layouts = genericGetAll(sc, FormLayout.class);
            } catch (Exception e) {
            }
            if (layouts != null && layouts.size() != 0) {
                FormLayout fl = (FormLayout) layouts.get(0);
                customer.setInvoiceLayout(fl);
            } else
                customer.setInvoiceLayout(customer.getDeliveryNoteLayout());
        }
        if (AppServer.getInstance().hasModule("BDE")) {
            if (!customer.isDirectInvDeliveries())
                if (customerWasDirectInvDeliveries(customer.getID())) {
                    updateCutOffDate(customer.getID());
                }
        }
        if (AppServer.getInstance().hasModule("RELATEDLOANBILLING")) {
            if (customer.isNotChargeOutstandingLoans()) {
                String[] colNames = {"CUSTOMER_ID"};
                Object[] colValues = {customer.getID()};
                Object result = HelperService.getObjectByCode("CUSTOMER", "NOTCHARGEOUTSTANDINGLOANS", 1,
                        colNames, colValues);
                // The stored flag is read before the new one is saved, so the product lists are
                // only updated when the value changes from N to set.
                if (result.toString().equals("N"))
                    updatePLPCNotChargeOutstandingLoans(customer.getID());
            }
        }

        boolean isPrewashForGarmentsDefault = true;

        try {
            // If the setting cannot be read the default stays true and the stored value is still
            // compared.
            isPrewashForGarmentsDefault = AppServer.getInstance().isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(),
                    "PREWASHFORGARMENTS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PREWASHFORGARMENTS");
        }
        if (isPrewashForGarmentsDefault) {
            String[] colNames = {"CUSTOMER_ID"};
            Object[] colValues = {customer.getID()};
            Object result = HelperService.getObjectByCode("CUSTOMER", "PREWASHFORGARMENTS", 1,
                    colNames, colValues);
            // The product lists are updated only on a change from 0 in the stored row to 1 in the
            // new data, so the comparison must read the database before the customer row is
            // written.
            if ((Integer.parseInt(result.toString()) == 0) && customer.getPreWashForGarments() == 1) {
                pdProductListPerCustomer.updatePLPCPreWashFromCustomer(customer.getID(), 1);
            }
        }

        if (customer.getSplitInvoices() == 4)
            pdCostCenter.connectUnlinkedCostCentersToCostCenterGroup(customer.getID());
    }

    private void updateCutOffDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement =
                    "SELECT MAX(IH.INVOICEDATE)" +
                            " FROM INVOICEHEADER IH" +
                            " WHERE IH.DELTOCUSTOMER_LINK_ID = ?" +
                            " AND IH.INVOICEFREQUENCY_ID = ?" +
                            " AND EXISTS" +
                            " (SELECT IL.INVOICELINE_ID" +
                            " FROM INVOICELINE IL" +
                            " WHERE IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID" +
                            " AND IL.INVOICELINETYPE_ID = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Frequency 0 and line type 1 restrict the search to invoices with at least one line
            // of that type; MAX returns one row holding NULL when none match, which the wasNull
            // check catches.
            stmt.setLong(2, 0L);
            stmt.setInt(3, 1);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Date lastInvoiceDate = rs.getDate(1);
                if (!rs.wasNull() && lastInvoiceDate != null) {
                    // The first statement is closed before the update statement is prepared,
                    // because only the second one is closed in the finally block.
                    stmt.close();
                    // The cutoff moves to the end of the week holding the last invoice, and only
                    // rows whose cutoff is still earlier than that invoice date are updated, so a
                    // later cutoff is never pulled back.
                    Date lastSunday = ABSUtil.getDateLastDayOfWeek(lastInvoiceDate);
                    stmt = con.prepareStatement(
                            " UPDATE CUSTOMERACTIVITIES " +
                                    " SET CUTOFFDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                                    " WHERE CUSTOMER_ID = ? AND CUTOFFDATE < ?");

                    stmt.setDate(1, lastSunday);
                    stmt.setLong(2, getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, customerID);
                    stmt.setDate(5, lastInvoiceDate);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private boolean customerWasDirectInvDeliveries(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT DIRECTINVDELIVERIES" +
                    " FROM CUSTOMER" +
                    " WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getString(1).equals("Y");
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

}
