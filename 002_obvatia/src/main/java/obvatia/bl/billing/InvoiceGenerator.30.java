package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

    /**
     * Creates the down payment invoice for the given customer.
     */
    public void checkInfoAndProcessCustomerForDownPaymentInvoice(ProxyCallbackProgressListener proxyPL, Customer customer, BusinessUnit invoiceBU, Date invoiceDate, Cluster cluster, ScheduledProcessLogFile logProcessing, Date downPaymentDate) throws ServerArchipelException, ProcessCancelledException
    {

        try
        {
            // Lock the CWF sequence first, then lock the specific Customer to DONT have Deadlocks
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.lock();
            
            pdCustomer.lockAndGetUpdateInfo(customer);
            ArrayList<CustomerDownPayment> customerDownPayments = pdCustomerDownPayment.getCustomerDownPaymentsForInvoice(customer.getID(), downPaymentDate);

            ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines = new ArrayList<CustomerDownPaymentInvLine>();

            if (customerDownPayments.isEmpty())
            {
                return;
            }

            // split level 2: one invoice per cost center
            showMessage(proxyPL, logProcessing, "Process customer: " + customer.getNumber() + ((customer.getSplitInvoices() == 2) ? ", invoice will be splitted on cost center" : ""));

            boolean existFinalizedInvoice = false;

            PaymentTerms thePaymentTerms = null;

            for (CustomerDownPayment cdp : customerDownPayments)
            {
                existFinalizedInvoice = cdp.isAlreadyInvoiced();
                if (thePaymentTerms == null)
                {
                    thePaymentTerms = cdp.getPaymentTerms();
                }
                if (existFinalizedInvoice)
                {
                    break;
                }
            }

            if (existFinalizedInvoice)
            {
                showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " "
                        + customer.getNumber() + " " + res.getString("msgDownPaymentsAlready1") + " "
                        + downPaymentDate + " " + res.getString("msgDownPaymentsAlready2"));
                return;
            }

            //*** CHECK IF A PREVIOUS INVOICE IS EXISTS AND ISN'T FINALIZED
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer", 1, customer.getID(), 9);
            sc.addCondition("status", 1, statusInvoice.getID(), 9);
            sc.addCondition("invoiceType", 1, 8L, 9);
            sc.addCondition("enddate", 1, downPaymentDate, 9);

            boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);

            if (existNotFinalizedInvoice)
            {
                showErrorMessage(proxyPL, logProcessing, res.getString("msgNotFinalizedInvoices") + " " + res.getString("msgNoCorrectionInvoice"));
                return;
            }

            InvoiceHeader invoiceHeader = createInvoiceHeader(customer, (customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress()), customer.getInvoiceFrequency(), null, null, null, invoiceBU, 8, downPaymentDate, downPaymentDate, invoiceDate, null, customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1(), customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2());

            invoiceHeader.setSplitLevel(customer.getSplitInvoices());
            if (customer.getSplitInvoices() == 4)
            {
                customer.setSplitInvoices(2);
            }

            customer.getDebtor().getCustomerBillingInfo().setPaymentTerms(thePaymentTerms);

            invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
            invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());

            if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null)
            {
                invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
            }
            else
            {
                invoiceHeader.setPaymentTermsDescription("");
            }

            invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
            invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
            invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
            invoiceHeader.setSendInvoiceBy(customer.getDebtor().getCustomerBillingInfo().getSendInvoiceBy());

            if (isInvoiceLineTypeDefined(32))
            {   //...for debit down payments
                showDebugMessage(proxyPL, logProcessing, 1, "Create DOWN_PAYMENT Debit Invoice Lines");
                createDownPaymentInvoiceLine(proxyPL, logProcessing, invoiceHeader, customerDownPayments, customerDownPaymentInvLines);
            }

            ArrayList costCenters = pdCostCenter.getInfoCollection(customer.getID());

            CostCenter defaultCostCenter = null;
            if (costCenters != null && !costCenters.isEmpty())
                defaultCostCenter = (CostCenter) costCenters.get(costCenters.size() - 1);

            if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0)
            {
                // Et on enlève le nouveau header de la table
                Transaction.rollback();
                showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("no_invoice_created") + ", " + res.getString("nothing_found_to"));
            }
            else
            {
                createInvoices(proxyPL, logProcessing, null, 8, invoiceHeader, costCenters, defaultCostCenter, null, null, null, null, null, null, null, null, null, null, null, null, null, 0, false, null, null, null, false, false, true, null, null, null, null, null, null, null, null, null, null, null, null, false, null, false, null, null, null, false, true, false, null, null, null, null, null, null, customerDownPaymentInvLines);
            }
        }
        catch (ProcessCancelledException pce)
        {
            Transaction.rollback();
            throw pce;
        }
        catch (ServerArchipelException ex)
        {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("ERROR_") + ex.getOriginalMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
        }
        catch (Exception ex)
        {
            Transaction.rollback();
            showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + customer.getNumber() + ", " + res.getString("ERROR_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
        }
        finally
        {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.unlock();
        }
    }

}
