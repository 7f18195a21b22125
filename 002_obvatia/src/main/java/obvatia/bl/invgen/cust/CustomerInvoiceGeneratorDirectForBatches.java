/*
 * Generates direct invoices for batches as a Spring prototype service that overrides the customer
 * invoice generator's hooks. Most hooks are left empty or always pass, so no credit-loss header,
 * no extra lines and no customer checks are added. The header is built through the supplied
 * creator and tagged with a fixed document type. collect feeds clients, product lists and weighing
 * categories for the current customer and invoice date, and after processing the invoiced batches
 * get their direct-invoice timestamp updated.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a new instance, so per-run state such as the inherited
 * invoiceHeader is not shared between generations.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorDirectForBatches
        extends AbstractCustomerInvoiceGenerator<Customer> {

    protected IPDBatch pdBatch;
    protected IPDInventoryCategoryProduct pdInventoryCategoryProduct;


    @Override
    protected void resetInvoiceEntities() {
    }

    @Override
    protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
        //We don't create credit loss
    }

    @Override
    protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
            throws ServerArchipelException {
        return null;
    }

    @Override
    protected void doGenerateInvoiceLines(Customer po) throws ServerArchipelException {
    }

    @Override
    protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator)
            throws ServerArchipelException {
        // The frequency is a new object with ID 0L rather than one taken from the customer, and
        // the result is also kept in the inherited invoiceHeader field.
        invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters, new InvoiceFrequency(0L));

        //Direct invoice for batches
        invoiceHeader.setDocumentType(3);
        return invoiceHeader;
    }

    @Override
    protected boolean validateCustomerAndLogInfo(Customer po, Customer customer, Date invoiceDate) throws ServerArchipelException {
        //Don't log any information, and don't verify anything

        return true;
    }

    @Override
    protected Collection<?> collect(CustomerCollection name) throws ServerArchipelException {
        // Customer and date are read once up front; the PLPC and WCPC cases use them, while
        // CLIENTS needs neither.
        Customer customer = getParam().getCustomer();
        Date invoiceDate = getGlobalParam().getInvoiceDate();

        switch (name) {
            case CLIENTS:
                // Client IDs come from the keys of the CDN-per-client map, so each client is
                // requested once.
                return pdClient.getClientsByID(new ArrayList<>(getInvoiceEntities().getAllCDNPerClient().keySet()));

            case PLPC:
                return pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, getInvoiceEntities().getPlantLanguage().getID());

            case WEIGHINGCATEGORYPERCUSTOMER: {
                ArrayList<WeighingCategoryPerCustomer> wcpcLines = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
                if (wcpcLines != null) {
                    final Iterator it = wcpcLines.iterator();
                    while (it.hasNext()) {
                        WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
                        // Each weighing category's description is refreshed in the customer's
                        // language before the list is returned; a null list skips this and is
                        // returned as null.
                        getInvoiceEntities().updateStrDescription(wcpc.getWeighingCategory(), customer.getLanguage());
                    }
                }
                return wcpcLines;
            }

            default:
                // Any other collection name fails with an unchecked IllegalArgumentException
                // instead of ServerArchipelException.
                throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
        }
    }

    @Override
    protected void updateProcessedCustomerCollection(
            InvoiceHeader invoiceHeader,
            ProcessedCustomerCollections processedInvoiceEntities
    ) throws ServerArchipelException {

        //update batches
        if (!processedInvoiceEntities.getBatches().isEmpty()) {
            // The DAO call happens only when at least one batch was processed.
            pdBatch.updateDirectInvoiceTimestamp(processedInvoiceEntities.getBatches());
        }


    }
}
