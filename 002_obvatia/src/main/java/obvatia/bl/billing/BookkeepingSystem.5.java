package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, because the loaders, number format and flags
 * below are set and changed per export run.
 */
@Service
@Scope("prototype")
public class BookkeepingSystem implements MethodObject
{
    /**
     * Column delimiter for every exported line. Empty values still emit it, so column positions
     * stay fixed.
     */
    protected static char SEPARATOR = ';';

    protected IPDAddress pdAddress;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDBankInstitution pdBankInstitution;
    protected IPDCustomer pdCustomer;
    protected IPDCountry pdCountry;
    protected IPDClientContactPerson pdClientContactPerson;
    protected IPDDepartmentRoom pdDepartmentRoom;
    protected IPDDepartment pdDepartment;
    protected IPDDistributionPoint pdDistributionPoint;
    protected IPDDeliveryPoint pdDeliveryPoint;

    protected DecimalFormat floatFormat;
    protected int creditSqueezeType;
    protected int internalBusinessUnit;

    /**
     * "_" (the default) or null selects the debtor layout. Any other value selects the client
     * layout, which adds and drops several columns.
     */
    private String exportClientFileName = "_";

    //get client's PWB debtor as string to export
    protected String getPWBDebtorAsString(Client client, int bookKeepingSystem) 
            throws ServerArchipelException
    {
        // Fields are appended strictly in column order. Moving or skipping an append shifts every
        // later column for the reader of the file.
        String line = "";
        //init some values
        Customer debtor = client.getCustomer();
        // These loadInfo calls fill the bank objects before their getters are read further down.
        // In the debtor layout with send-to-customer, the bank at line 252 relies on this load.
        if (debtor.getCustomerBillingInfo() != null) {
            if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
                pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution());
                pdAddress.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution().getAddress());
                pdCountry.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution().getCountry());
            }
            if (debtor.getCustomerBillingInfo().getLaundryBankInstitution() != null) {
                pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution());
                pdAddress.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getAddress());
                pdCountry.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getCountry());
            }
        }

        //get correct invoice address
        ClientContactPerson invoiceClientContactPerson = pdClientContactPerson.getInvoiceContactPerson(client.getID());
        // Later assignments win. Send-to-customer or send-to-contact is applied first, then a
        // resident's or private person's delivery address overrides both.
        Address invoiceAddress = null;
        if (client.getBillingInfo().getSendInvoiceTo() == 0)
            invoiceAddress = debtor.getInvoiceAddress();
        if (client.getBillingInfo().getSendInvoiceTo() == 1
                       && invoiceClientContactPerson != null
                       && invoiceClientContactPerson.getAddress() != null)
            invoiceAddress = invoiceClientContactPerson.getAddress();
        // Residents are loaded room, department, distribution point, delivery point, address, each
        // from the object before it. The order must stay so every link is filled before the next
        // getter.
        if (client instanceof ClientResident)
        {//get department
            ClientResident cr = (ClientResident) client;
            pdDepartmentRoom.load(cr.getDepartmentRoom());
            pdDepartment.loadInfo(cr.getDepartmentRoom().getDepartment());
            pdDistributionPoint.load(cr.getDepartmentRoom().getDistributionPoint());
            pdDeliveryPoint.load(cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint());
            pdAddress.load(cr.getDepartmentRoom()
                                .getDistributionPoint()
                                .getDeliveryPoint()
                                .getDeliveryAddress());
            invoiceAddress = cr.getDepartmentRoom()
                                .getDistributionPoint()
                                .getDeliveryPoint()
                                .getDeliveryAddress();
        }
        if (client instanceof ClientPrivatePerson)
            invoiceAddress = ((ClientPrivatePerson) client)
                                    .getDeliveryPoint()
                                    .getDeliveryAddress();

        // With no address found, an empty Address stands in, so the street, zip and city columns
        // come out empty instead of failing.
        if (invoiceAddress != null)
            pdAddress.loadInfo(invoiceAddress);
        else
            invoiceAddress = new Address();

        //get payment terms
        PaymentTerms paymentTerms = new PaymentTerms();
        // Without an invoice category or its payment terms, a fresh PaymentTerms supplies the
        // code, day and discount columns.
        if (client.getBillingInfo().getInvoiceCategory() != null
                && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
            paymentTerms = client.getBillingInfo().getInvoiceCategory().getPaymentTerms();
        // Loads the country before its code and description are read at lines 169 and 423.
        pdCountry.loadInfo(debtor.getCountry());

        // The contact person's name replaces the client name only in the debtor layout when
        // invoices go to the contact person.
        String name = client.getName();
        
        //client or customer info
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
            line += client.getClientNumber();
        else
            line += client.getBillingInfo().getDebtorNr();
        //customer's name
        if ((exportClientFileName == null || "_".equals(exportClientFileName))
                        && client.getBillingInfo().getSendInvoiceTo() == 1
                        && invoiceClientContactPerson != null)
        {
            name = invoiceClientContactPerson.getName();
        }
        // SEPARATOR is a char, so it must be joined with a String. A char plus a number adds
        // numerically, e.g. ';' + 5 gives 64, which is why numeric fields use
        // String.valueOf(SEPARATOR).
        line += SEPARATOR + getTextToExport(name);
        //customer's address
        line += SEPARATOR + getTextToExport(invoiceAddress.getStreet());
        line += SEPARATOR + getTextToExport(invoiceAddress.getZipCode());
        line += SEPARATOR + getTextToExport(invoiceAddress.getCity());
        line += SEPARATOR + getTextToExport(client.getSearchName());

        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            // Client layout only: debtor number, customer number, department number and room
            // number.
            line += String.valueOf(SEPARATOR) + client.getBillingInfo().getDebtorNr();
            line += String.valueOf(SEPARATOR) + debtor.getNumber();
            if (client instanceof ClientResident) {
                ClientResident cr = (ClientResident) client;
                line += String.valueOf(SEPARATOR) + cr.getDepartmentRoom()
                        .getDepartment()
                        .getNumber();
                line += String.valueOf(SEPARATOR) + cr.getDepartmentRoom().getRoomNumber();
            } else {
                // Non-residents get two empty columns in place of department and room, keeping the
                // column count the same.
                line += SEPARATOR;
                line += SEPARATOR;
            }
        }

        line += SEPARATOR + getTextToExport(client.getPhoneNumber());
        
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            line += SEPARATOR + (client.getEmail() != null ? client.getEmail() : "");
            line += String.valueOf(SEPARATOR) + client.getAdminNumber();
        }

        if (exportClientFileName == null || "_".equals(exportClientFileName))
        {
            // Debtor layout only: market segment, taxable flag as Y or N, and VAT number.
            line += SEPARATOR + getTextToExport(debtor.getMarketSegment().getCode());
            line += String.valueOf(SEPARATOR) + (debtor.isTaxable() ? 'Y' : 'N');
            line += SEPARATOR + getTextToExport(debtor.getVatNumber());
        }

        //customers bu
        line += SEPARATOR + getTextToExport(debtor.getDefaultBU().getCode());

        line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
        line += SEPARATOR + getTextToExport(debtor.getCurrency().getCode());
        line += String.valueOf(SEPARATOR) + client.getBillingInfo().getPaymentType();
        line += SEPARATOR + getTextToExport(paymentTerms.getCode());
        if (invoiceClientContactPerson != null)
            line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getName());
        else
            line += SEPARATOR;
        
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            if (invoiceClientContactPerson != null)
                line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getStreet());
            else
                line += SEPARATOR;

            if (invoiceClientContactPerson != null)
                line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getZipCode());
            else
                line += SEPARATOR;

            if (invoiceClientContactPerson != null)
                line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getCity());
            else
                line += SEPARATOR;

            // For the phone columns, a contact person of type -1 is used when no invoice contact
            // person exists. Both phone columns stay empty if that is null too.
            ClientContactPerson clientContactPerson = invoiceClientContactPerson;
            if (clientContactPerson == null)
                clientContactPerson = pdClientContactPerson.getContactPersonForType(client.getID(), -1);
            
            if (clientContactPerson != null)
                line += SEPARATOR + getTextToExport(clientContactPerson.getPhone());
            else
                line += SEPARATOR;

            if (clientContactPerson != null)
                line += SEPARATOR + getTextToExport(clientContactPerson.getMobilePhone());
            else
                line += SEPARATOR;
        }

        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            if (client.getBillingInfo().getBankAccount() != null)
                line += SEPARATOR + getTextToExport(client.getBillingInfo().getBankAccount());
            else
                line += SEPARATOR;
        }
        else
        {
            // The debtor layout takes the bank account from the customer when invoicing the
            // customer (0), and from the client otherwise.
            if (client.getBillingInfo().getSendInvoiceTo() == 0) {
                if (debtor.getCustomerBillingInfo() != null
                        && debtor.getCustomerBillingInfo().getBankAccount() != null)
                    line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankAccount());
                else
                    line += SEPARATOR;
            }
            else
            {
                if (client.getBillingInfo().getBankAccount() != null)
                    line += SEPARATOR + getTextToExport(client.getBillingInfo().getBankAccount());
                else
                    line += SEPARATOR;
            }
        }
        
        //get bank institution
        BankInstitution bank = null;
        BankInstitution laundryBank = null;
        
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            bank = client.getBillingInfo().getBankInstitution();
            if (bank != null) {
                pdBankInstitution.loadInfo(bank);
                pdAddress.loadInfo(bank.getAddress());
            }
        }
        else
        {
            // The customer's bank was already loaded at the top of the method, so it is not
            // reloaded here.
            if (client.getBillingInfo().getSendInvoiceTo() == 0)
            {
                if (debtor.getCustomerBillingInfo() != null)
                    bank = debtor.getCustomerBillingInfo().getBankInstitution();
            }
            else
            {
                bank = client.getBillingInfo().getBankInstitution();
                if (bank != null) {
                    pdBankInstitution.loadInfo(bank);
                    pdAddress.loadInfo(bank.getAddress());
                }
            }
        }
        
        //check client's billing info
        if (client.getBillingInfo().getSendInvoiceTo() != 0
                && client.getBillingInfo() != null)
            laundryBank = client.getBillingInfo().getLaundryBankInstitution();
        //check customer's customer billing info
        if (laundryBank == null
                && debtor.getCustomerBillingInfo() != null)
            laundryBank = debtor.getCustomerBillingInfo().getLaundryBankInstitution();
        //check customer's bu
        if (laundryBank == null)
            laundryBank = debtor.getDefaultBU().getDefaultBankInstitution();
        //use default laundry bank
        if (laundryBank == null)
            laundryBank = getDefaultLaundryBank();
        // The laundry bank is resolved in this order: client, then customer, then the customer's
        // default business unit, then the global default. It is loaded before its fields are read
        // below.
        pdBankInstitution.loadInfo(laundryBank);
        pdAddress.loadInfo(laundryBank.getAddress());
        pdCountry.loadInfo(laundryBank.getCountry());

        // The client layout exports the bank's ID. The debtor layout exports its ID code in the
        // same column.
        if (bank != null)
        {
            if (exportClientFileName != null && !"_".equals(exportClientFileName))
                line += String.valueOf(SEPARATOR) + bank.getID();
            else
                line += SEPARATOR + getTextToExport(bank.getIdCode());
        }
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getDescription());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getAddress().getStreet());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getAddress().getZipCode());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getAddress().getCity());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getCountry().getCode());
        else
            line += SEPARATOR;
        if (bank != null)
            line += SEPARATOR + getTextToExport(bank.getInternalIdCode());
        else
            line += SEPARATOR;

        line += SEPARATOR + getTextToExport(laundryBank.getLaundryBankAccount());
        line += String.valueOf(SEPARATOR) + paymentTerms.getNetPaymentDays();
        
        // The digit limits are set before each use so discounts always show two decimals, e.g. 2.5
        // becomes "2.50" with the locale's decimal symbol.
        floatFormat.setMinimumFractionDigits(2);
        floatFormat.setMaximumFractionDigits(2);
        // Discounts are exported only when creditSqueezeType is 2. Otherwise the column holds
        // 0.00. A positive credit squeeze percentage on the invoice category takes precedence over
        // the terms' discount.
        if (creditSqueezeType == 2)
        {
            if (client.getBillingInfo().getInvoiceCategory() != null
                    && client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0)
            {
                line += SEPARATOR + floatFormat.format(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
            }
            else
            {
                line += SEPARATOR + floatFormat.format(paymentTerms.getPaymentDiscount());
            }
        }
        else
            line += SEPARATOR + floatFormat.format(0.0);
        line += String.valueOf(SEPARATOR) + paymentTerms.getDiscountDays();
        
        if (creditSqueezeType == 2)
            line += SEPARATOR + floatFormat.format(paymentTerms.getPaymentDiscount2());
        else
            line += SEPARATOR + floatFormat.format(0.0);
        line += String.valueOf(SEPARATOR) + paymentTerms.getDiscountDays2();
        if (exportClientFileName == null || "_".equals(exportClientFileName))
        {
            line += SEPARATOR + getTextToExport(debtor.getSalesArea().getResponsibleEmployee().getName());
            line += SEPARATOR + getTextToExport(debtor.getLegalName());
            line += SEPARATOR + getTextToExport(debtor.getExtraname1());
            line += SEPARATOR + getTextToExport(debtor.getExtraname2());
    
            if (invoiceClientContactPerson != null)
                line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getFax());
            else
                line += SEPARATOR + (getTextToExport(debtor.getFaxNo()));
        }
                
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            if (invoiceClientContactPerson != null)
                line += SEPARATOR + (getTextToExport(invoiceClientContactPerson.getEmail()));
            else
                line += SEPARATOR;
        }
        else
        {
            //invoice to: 0 = customer, 1 = contact person, otherwise the client itself
            int type = 1;
            if (client.getBillingInfo().getInvoiceCategory() != null)
                type = client.getBillingInfo().getInvoiceCategory().getInvoiceTo();
    
            // In the debtor layout, e-mail values pass through ABSUtil.substr with a limit of 40
            // before export.
            if (type == 0) {
                line += SEPARATOR
                        + getTextToExport(ABSUtil.substr(debtor.getEMail(), 40));
            }
            else if (type == 1) {
                if (invoiceClientContactPerson != null) {
                    line += SEPARATOR
                            + getTextToExport(ABSUtil.substr(invoiceClientContactPerson.getEmail(), 40));
                }
                else
                    line += SEPARATOR;
            }
            else {
                line += SEPARATOR
                        + getTextToExport(ABSUtil.substr(client.getEmail(), 40));
            }
        }
        
        if (exportClientFileName == null || "_".equals(exportClientFileName))
        {
            // The master account number and association type are written unless useMasterAccount
            // is 1. In that case two empty columns keep the layout.
            if (debtor.getUseMasterAccount() != 1) {
                pdCustomer.loadInfo(debtor.getMasterAccount());
    
                line += String.valueOf(SEPARATOR) + debtor.getMasterAccount().getNumber();
                line += String.valueOf(SEPARATOR) + debtor.getAssociationType();
            } else {
                line += SEPARATOR;
                line += SEPARATOR;
            }
        }

        //+++ IBAN + BIC +++
        if (exportClientFileName != null && !"_".equals(exportClientFileName))
        {
            line += SEPARATOR + getTextToExport(client.getBillingInfo().getIbanNumber());
        }
        else if (client.getBillingInfo().getInvoiceCategory() != null
                && client.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 0)
        {
            line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getIbanno());
        }
        else
        {
            line += SEPARATOR + getTextToExport(client.getBillingInfo().getIbanNumber());
        }
        line += SEPARATOR + getTextToExport(laundryBank.getIbanno());
        line += SEPARATOR + getTextToExport(laundryBank.getIdCode());
        //--- IBAN + BIC ---
        line += SEPARATOR + getTextToExport(laundryBank.getDescription());
        line += SEPARATOR + getTextToExport(laundryBank.getAddress().getStreet());
        line += SEPARATOR + getTextToExport(laundryBank.getAddress().getCity());
        line += SEPARATOR + getTextToExport(laundryBank.getCountry().getCode());
        line += SEPARATOR + getTextToExport(laundryBank.getAddress().getZipCode());
        line += SEPARATOR + getTextToExport(laundryBank.getInternalIdCode());
        line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());

        // Only when internalBusinessUnit is 1 is one extra column added. The business unit is
        // loaded first when its code is still empty.
        if (internalBusinessUnit == 1)
        {
            if (debtor.getInternalBU() != null) {
                if (debtor.getInternalBU().getCode() == null
                        || debtor.getInternalBU().getCode().equals(""))
                    pdBusinessUnit.loadInfo(debtor.getInternalBU());

                line += SEPARATOR + getTextToExport(debtor.getInternalBU()
                        .getCode());
            } else
                line += SEPARATOR;
        }

        // Bookkeeping system 6 appends one column per entry returned for the customer. Null
        // entries become empty columns, and an empty or null list adds nothing.
        if (bookKeepingSystem == 6)
        {
            ArrayList rowInfo = pdCustomer.getCustomerInfoForAspect4(debtor.getID());
            if (rowInfo != null && rowInfo.size() > 0)
            {
                StringBuilder lineSB = new StringBuilder();
                for (int i=0; i<rowInfo.size(); i++)
                {
                    lineSB.append(SEPARATOR);
                    lineSB.append(rowInfo.get(i) == null ? "" : rowInfo.get(i));
                }
                line += lineSB.toString();

                return line;
            }
        }

        return line;
    }
}
