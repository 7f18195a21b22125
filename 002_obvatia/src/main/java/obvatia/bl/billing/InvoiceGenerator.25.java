package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Deprecated
@Scope(value = "prototype")
@Service
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    @SuppressWarnings("unchecked")
    protected InvoiceHeader createSalesNoteInvoice(ProxyCallbackProgressListener proxyPL, BusinessUnit invoiceBU, Customer customer,
            Date invoiceDate, ArrayList workOrders, ScheduledProcessLogFile logProcessing) throws ServerArchipelException,
            IOException {
        boolean hasModuleHTSStockTransactions = false;
        try {
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.lock();

            pdCustomer.loadCustomerInfoForInvoice(customer);
            if (customer.getDebtor().getCustomerBillingInfo() != null)
                pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("invoiceFrequencyNumber", 1, 0, 9);
            ArrayList invFreq = pdInvoiceFrequency.getCollection(sc);
            if (invFreq == null || invFreq.size() == 0) {
                showErrorMessage(proxyPL, logProcessing, "Direct invoice frequency not found !");
                return null;
            }
            InvoiceFrequency directInvoiceFrequency = (InvoiceFrequency) invFreq.get(0);
            customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID()));
            customer.setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(customer.getID()));

            customer.setSplitInvoices(0);
            pdCustomer.lockAndGetUpdateInfo(customer);
            ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());
            CostCenter defaultCostCenter = null;
            if (costCenters != null && costCenters.size() != 0) {
                defaultCostCenter = (CostCenter) costCenters.get(0);
            }
            pdCurrency.load(customer.getCurrency());
            InvoiceHeader invoiceHeader = createInvoiceHeader(customer, customer.getInvoiceAddress() != null ? customer
                    .getInvoiceAddress() : customer.getDebtor().getInvoiceAddress(), directInvoiceFrequency,null, null, null,
                    invoiceBU, 4, invoiceDate, invoiceDate, invoiceDate, null, customer.getInvoiceAddress() != null ? customer
                            .getExtraname1() : customer.getDebtor().getExtraname1(), customer.getInvoiceAddress() != null ? customer
                            .getExtraname2() : customer.getDebtor().getExtraname2());
            invoiceHeader.setStatus(statusFinalInvoice);
            ArrayList salesAndCreditNotesInvoiced = new ArrayList();
            ArrayList deliveryNotesForSales = null;
            //Get all work order lines for invoicing by sales and credit notes
                ArrayList salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(invoiceBU, customer,
                        workOrders, settingEmblemsOnSalesNote == 1);
                //create SALES types of lines for each work order line
                deliveryNotesForSales = createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines,
                        salesAndCreditNotesInvoiced);
                relinkWorkOrderLines(salesAndCreditNotesInvoiced, salesAndCreditNotesLines);
            if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) {
                Transaction.rollback();
                showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", "
                        + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
            } else { //valid invoice
                //save the invoice
                createInvoices(proxyPL, logProcessing, null, 4, invoiceHeader, costCenters, defaultCostCenter,
                        deliveryNotesForSales, null, null, null, null, null, null, null, null, null, null, null, null,
                        0, true, null, null, salesAndCreditNotesInvoiced, true, false, true, null, null, null, null,
                        null, null, null, null, null, null, null, null, true, null, false, null, null, null, true, true,
                        false, null);
                Iterator it = workOrders.iterator();
                while (it.hasNext()) {
                    WorkOrder wo = (WorkOrder) it.next();
                    showMessage(proxyPL, logProcessing, (wo.getOrigin() == 6 ? "Sales note: " : "Credit note: ") + wo.getWorkOrderNumber());                   
                }
                return invoiceHeader;                
            }
        } catch (ProcessCancelledException pce) {            
            Transaction.rollback();
            throw pce;
        } catch (ServerArchipelException ex) {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", "
                    + res.getString("ERROR_") + ex.getOriginalMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
            return null;
        } catch (Exception ex) {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", "
                    + res.getString("ERROR_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
            return null;
        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.unlock();
        }
        return null;
    }  
    
    public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll, 
                                                            BusinessUnit invoiceBU, ArrayList deliveryNotes, Date invoiceDate, String calledFromDialog, int tabNr, long debtorID)                                                           
        throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        ScheduledProcessLogFile logProcessing = null;        
        ScheduledProcessLogFile logMissingPrices = null;
        ScheduledProcessLogFile logNotProcessedNotes = null;
        noOfMissingPrices = 0;                
        noOfNotProcessedNotes = 0;
        lastGeneratedAmount = 0;
        generatedAmount = 0;
        noOfInvoicesGenerated = 0;
        long absLogProcessJobID = -1;
        try {
            proxyPL.startProcess();
            
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(calledFromDialog);
                AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }
            } 
                       
            logProcessing = createLogFileForInvoice(DIRECT_PROCESSING_FILE_NAME, absLogProcessJobID);       
            if (!initializeGeneralData(proxyPL, logProcessing, true))
                return false;
            showMessage(proxyPL, logProcessing, res.getString("Invoice_Business_Unit") + " " + invoiceBU.getCode() + " " + invoiceBU.getDescription());
            logMissingPrices = createLogFileForInvoice(DIRECT_MISSING_PRICE_FILE_NAME, absLogProcessJobID);          
            initLogMissingPrices(logMissingPrices);
            logNotProcessedNotes = createLogFileForInvoice(DIRECT_NOT_PROCESSED_FILE_NAME, absLogProcessJobID);          
            initLogNotProcessedNotes(logNotProcessedNotes);
            if (!isInvoiceLineTypeDefined(2)) {
                showErrorMessage(proxyPL, logProcessing, res.getString("msgWASHNotDef"));
                return false;
            }
            proxyPL.setNoOfUnitsBar(deliveryNotes.size());            
            if(oneInvoiceForAll){
                //one invoice for all delivery notes
                if(calledFromDialog.equals("SalesOrder")
                        || (calledFromDialog.equals("MaintainDeliveryNotes") && tabNr == 4)
                    ){                
                    generateSalesOrderInvoiceForDeliveryNotes(proxyPL, deliveryNotes, invoiceBU, invoiceDate, logProcessing, logMissingPrices, logNotProcessedNotes, debtorID);    
                } else{
                    generateInvoiceForDeliveryNotes(proxyPL, deliveryNotes, invoiceBU, invoiceDate, logProcessing, logMissingPrices, logNotProcessedNotes);
                }
                Transaction.commit();
                for (int i = 0; i < deliveryNotes.size(); i++) {
                    proxyPL.incrementBar();
                }       
            } else{
                Iterator it = deliveryNotes.iterator();
                while(it.hasNext()){
                    PackingNote deliveryNote = (PackingNote)it.next();
                    ArrayList oneDeliveryNote = new ArrayList();
                    oneDeliveryNote.add(deliveryNote);
                    //one invoice per DN
                    if(calledFromDialog.equals("SalesOrder")){                    
                        generateSalesOrderInvoiceForDeliveryNotes(proxyPL, oneDeliveryNote, deliveryNote.getInvoiceBU(), invoiceDate, logProcessing, logMissingPrices, logNotProcessedNotes, debtorID);    
                    } else {
                        generateInvoiceForDeliveryNotes(proxyPL, oneDeliveryNote, deliveryNote.getInvoiceBU(), invoiceDate, logProcessing, logMissingPrices, logNotProcessedNotes);
                    }                    
                    Transaction.commit();
                    proxyPL.incrementBar();
                }                
            }
            return true;
        } catch (ProcessCancelledException pce) {
            //cancelled: falls through to return false
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
            return false;
        } catch (Exception ex) {         
            showErrorMessage(proxyPL, logProcessing, "tproxyPL_ErrorMessage1" + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Invoices"));
            return false;
        } finally {
            try {
                if (noOfMissingPrices > 0) {
                    showErrorMessage(proxyPL, logProcessing, res.getString(" proxyPL_ErrorMessage2") + " " + noOfMissingPrices
                            + " " + res.getString("missing_prices_see_") + logMissingPrices.getLogFileName() + ">");
                }
                if (noOfNotProcessedNotes > 0) {
                    showErrorMessage(proxyPL, logProcessing, res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotProcessedNotes
                            + " " + res.getString("not_processed_notes") + logNotProcessedNotes.getLogFileName() + ">");
                }
                showMessage(proxyPL, logProcessing,
                        res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
                showMessage(proxyPL, logProcessing,
                        res.getString("Total_invoice_amount") + " " + ABSUtil.round(generatedAmount, 7));              
                if (logProcessing != null) {                    
                    logProcessing.end();
                }
                
                if (logMissingPrices != null) {                    
                    logMissingPrices.end();
                }                
                
                if (logNotProcessedNotes != null) {                    
                    logNotProcessedNotes.end();
                }                
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
            proxyPL.endProcess(session);
        }
        return false;
    }

    //Creates one direct invoice per invoice business unit and customer for the given sales and/or credit notes
    public ArrayList generateSalesNotesDirectEUInvoices(CallbackObject pl, ArrayList workOrders, Date myDate, String calledFromDialog)                                                        
        throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        ScheduledProcessLogFile logProcessing = null;
        long absLogProcessJobID = -1;
        ArrayList invoices = new ArrayList();
        try {
            proxyPL.startProcess();
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(calledFromDialog);
                AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                }
            }
            logProcessing = createLogFileForInvoice(PROCESSING_FILE_NAME_SALES_NOTE, absLogProcessJobID);
            initializeGeneralData(proxyPL, logProcessing, true);
            if (!isInvoiceLineTypeDefined(5)) {
                showErrorMessage(proxyPL, logProcessing, res.getString("msgSalesLineNotD"));
                return invoices;
            }
            //Check timestamp of all selected Work Orders
            //group work orders per customer and Business Unit
            HashMap workOrdersPerCustomerAndBU = new HashMap();
            Iterator itWO = workOrders.iterator();
            while(itWO.hasNext()){                              
                try {
                    WorkOrder workOrder = (WorkOrder)itWO.next();
                    //check if timestamp is ok !
                    pdWorkOrder.checkTimestamp(workOrder);                  
                    BusinessUnit bu = workOrder.getInvoiceBusinessUnit() != null ?workOrder.getInvoiceBusinessUnit() : session.getCurrentBusinessUnit();
                    HashMap workOrdersPerCustomer = (HashMap)workOrdersPerCustomerAndBU.get(bu);
                    if(workOrdersPerCustomer == null){
                        workOrdersPerCustomer = new HashMap();                                        
                    }
                    if(workOrder.getCustomer() != null){
                        ArrayList custWorkOrders = (ArrayList)workOrdersPerCustomer.get(workOrder.getCustomer());
                        if(custWorkOrders == null){
                            custWorkOrders = new ArrayList();
                        }
                        custWorkOrders.add(workOrder);
                        workOrdersPerCustomer.put(workOrder.getCustomer(), custWorkOrders);
                    }
                    workOrdersPerCustomerAndBU.put(bu, workOrdersPerCustomer);
                } catch(Exception e){
                    ExceptionHandlerServer.handleWithLogOnly(e, "Workorder timestamp already changed. Reload it again !" + e.getMessage());                    
                }
            }
            if (workOrdersPerCustomerAndBU == null || workOrdersPerCustomerAndBU.size() == 0) {
                showErrorMessage(proxyPL, logProcessing, "No Customer selected !");
                return invoices;
            }
            
            proxyPL.setNoOfUnitsBar(workOrdersPerCustomerAndBU.keySet().size());
            Iterator itCustomerAndBU = workOrdersPerCustomerAndBU.keySet().iterator();
            while(itCustomerAndBU.hasNext()){
                BusinessUnit invoiceBU = (BusinessUnit)itCustomerAndBU.next();
                HashMap workOrdersPerCustomer = (HashMap)workOrdersPerCustomerAndBU.get(invoiceBU);
                Iterator itCustomer = workOrdersPerCustomer.keySet().iterator();
                while (itCustomer.hasNext()) {
                    proxyPL.incrementBar();
                    Customer customer = (Customer) itCustomer.next();
                    pdCustomer.loadInfo(customer);
                    actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);
                    InvoiceHeader ih = createSalesNoteInvoice(proxyPL, invoiceBU, customer, myDate, (ArrayList)workOrdersPerCustomer.get(customer), logProcessing);
                    if (ih != null) {
                        invoices.add(ih);
                        pdInvoiceHeader.export_AxaptaDK(ih);    
                    }                    
                    Transaction.commit();
                }
            }
            return invoices;            
        } catch (ProcessCancelledException pce) {
            return invoices;
        } catch (SeqNextValFailure snvfe) {
            showErrorMessage(proxyPL, logProcessing, snvfe.getMessage());
            return invoices;
        } catch (Exception ex) {
            showErrorMessage(proxyPL, logProcessing, "tproxyPL_ErrorMessage1" + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Invoices"));
            return invoices;
        } finally {
            try {
                if (logProcessing != null) {
                    logProcessing.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
            proxyPL.endProcess(session);
        }
    }   
}
