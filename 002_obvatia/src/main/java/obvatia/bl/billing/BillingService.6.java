package obvatia.bl.billing;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineCurrency;
import obvatia.dal.billing.IPDInvoiceLineVariousCurrency;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

    private IPDTaxGroup pdTaxGroup;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDStatus pdStatus;
		
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDCustomer pdCustomer;
    private IPDAddress pdAddress;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    private IPDInvoiceLineCurrency pdInvoiceLineCurrency;
    private IPDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
    private IPDCurrency pdCurrency;
    
    /**
     * Creates a credit invoice for the given invoice and marks the original invoice as credited.
     * @param originalInvoiceHeader InvoiceHeader
     * @param restoreCutOff - boolean
     * @param createCreditInvoice boolean
     * @param invoiceComments ArrayList<String> contains invoice comment and internal remark
     * @param isPartlyCredited boolean
     * @return invoice header id
     * @throws ServerArchipelException
     */
    protected long addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, 
                                                boolean restoreCutOff, 
                                                boolean createCreditInvoice, 
                                                ArrayList invoiceComments, 
                                                boolean isPartlyCredited)throws ServerArchipelException{
        // -1 means no credit header has been saved yet. It is returned as-is when
        // createCreditInvoice is false, so callers must allow for -1.
        long creditInvoiceHeaderID = -1;
        if (createCreditInvoice){	
            InvoiceHeader  creditInvoiceHeader = null;	
            Status status = new Status();
            status.setStatusType("IN");
            status.setCode("1");
            // The credit header gets the status loaded for type "IN", code "1". The Status object
            // is filled in place by its unique index.
            pdStatus.loadByUniqueIndex(status);

            boolean hasInvoiceCurrency = AppServer.getInstance().hasModule("INVOICECURRENCY");
			
            //Load everything needed  for the InvoiceLine
            if (originalInvoiceHeader.getInvoiceLines() != null){
                Iterator itInvLines = originalInvoiceHeader.getInvoiceLines().iterator();
                while (itInvLines.hasNext()){
                    InvoiceLine invLine = (InvoiceLine) itInvLines.next();
                    invLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(invLine.getID()));
                    invLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(invLine.getID()));
                    invLine.setAllCostReportExtraInfoLines(pdInvoiceLine.getCostReportExtraInfoLines(invLine.getID()));
                    invLine.setAllInvoiceLineAdditions(pdInvoiceLine.getInvoiceLinesAddition(invLine.getID()));
						
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("invoiceLine_id", 1, invLine.getID(), 9);
                    invLine.setAllInvoiceLineCurrency(pdInvoiceLineCurrency.getCollection(sc));

                    invLine.setAllInvoiceLineVariousCurrency(pdInvoiceLineVariousCurrency.loadAll(invLine.getID()));
                }   
            }
            if (hasInvoiceCurrency) {
                // Header currency rows are only loaded when the INVOICECURRENCY module is active.
                // Later currency steps test the same flag.
                originalInvoiceHeader.setAllInvoiceLineHeaderCurrencies(pdInvoiceHeaderCurrency.loadAll(originalInvoiceHeader.getID()));
            }
			
            creditInvoiceHeader = (InvoiceHeader)originalInvoiceHeader.makeCreditCopy();
			
            creditInvoiceHeader.setStatus(status);
            // Type 2 marks the copy as a credit invoice. It is also hidden from the web, with its
            // web user and timestamp cleared.
            creditInvoiceHeader.setInvoiceType(2);
            creditInvoiceHeader.setShowOnWeb(0);
            creditInvoiceHeader.setShowOnWebSystemUserId(0);
            creditInvoiceHeader.setShowOnWebTimestamp(null);
			
            // The list must hold at least two entries when it is not null: index 0 is the invoice
            // comment, index 1 the internal remark. A shorter list throws
            // IndexOutOfBoundsException.
            if (invoiceComments!= null){
                creditInvoiceHeader.setInvoiceComments((String)invoiceComments.get(0));
                creditInvoiceHeader.setInternalRemark((String)invoiceComments.get(1));
            }
			
            // A fresh Customer is loaded by ID rather than reusing the header's customer object,
            // so addresses and currency come from the stored customer data.
            Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
            pdCustomer.loadInfo(customer);
            pdAddress.loadInfo(customer.getVisitAddress());
	  
            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
            // This must run before isSettlementActive is read, since both the address choice and
            // the invoice number depend on the refreshed state.
            invoiceManualMaintenance.refreshDBInfoForManualIH(creditInvoiceHeader.getCustomer().getID());
			
            if (invoiceManualMaintenance.isSettlementActive()){
                creditInvoiceHeader.setAddress(customer.getVisitAddress());
            }
            else{
                // Without settlement, the invoice address is used. If the customer has none, the
                // debtor's invoice address is used instead, and the address may still end up null.
                Address invAddress = customer.getInvoiceAddress();
                if (invAddress == null){
                    Customer debtor = new Customer(originalInvoiceHeader.getDebtor().getID());
                    pdCustomer.loadInfo(debtor);
                    invAddress = debtor.getInvoiceAddress();
		}
                if (invAddress != null)
                    pdAddress.loadInfo(invAddress);
                creditInvoiceHeader.setAddress(invAddress);
            }
	  
            creditInvoiceHeader.setDeliveryAddress(customer.getVisitAddress());
	  
            creditInvoiceHeader.setCashCollected(0);
            creditInvoiceHeader.setExternalPrintDate(null);

            // Billing info is created for the debtor when missing, so loadMinimalInfo always has
            // an object to fill.
            if (creditInvoiceHeader.getDebtor().getCustomerBillingInfo() == null){
                creditInvoiceHeader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(creditInvoiceHeader.getDebtor().getID()));
            }
            pdCustomerBillingInfo.loadMinimalInfo(creditInvoiceHeader.getDebtor().getCustomerBillingInfo());

            // -999 marks an invoice with no parent. Any other value means the original belongs to
            // a consolidated invoice, so the credit is added to one as well.
            if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999){
                creditInvoiceHeader.setAddtoConsolidatedInv(true);
            }
	  
            if (!invoiceManualMaintenance.isSettlementActive()){
                // Without settlement the number is set to -999 instead of copying the original's
                // number.
                creditInvoiceHeader.setInvoiceNumber(-999L);
            }
            // InvoiceGenerator is only tried when there are lines. Any exception there is logged
            // and swallowed, which leaves the ID at -1.
            if (creditInvoiceHeader.getInvoiceLines()!=null && creditInvoiceHeader.getInvoiceLines().size()!=0){
                try {
                    if (hasInvoiceCurrency) {
                        invoiceManualMaintenance.setRoundTotalAmntInvoice(customer);
                        if (customer.getInvoiceCurrency() != null)
                            pdCurrency.load(customer.getInvoiceCurrency());
                        creditInvoiceHeader.setCustomer(customer);
                    }
                    creditInvoiceHeaderID = Main.getBean(InvoiceGenerator.class).saveInvoiceHeader(null, null, null, creditInvoiceHeader, "", false, false , false, true);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error when updating the invoice header info");
                }
            }
            
            // Fallback: if the generator was skipped or failed, the header is created directly, so
            // a header row always exists after this point.
            if (creditInvoiceHeaderID == -1)
                creditInvoiceHeaderID = pdInvoiceHeader.create(creditInvoiceHeader);

            creditInvoiceHeader.setID(creditInvoiceHeaderID);

            ArrayList<Currency> currencies = null;
            if (hasInvoiceCurrency && creditInvoiceHeader.getAllInvoiceHeaderCurrencies() != null) {
                Iterator itInvC = creditInvoiceHeader.getAllInvoiceHeaderCurrencies().iterator();
                while(itInvC.hasNext()) {
                    InvoiceHeaderCurrency ihc = (InvoiceHeaderCurrency) itInvC.next();
                    // Each copied header-currency row is re-keyed to the new credit header ID
                    // before it is created.
                    ihc.setID(creditInvoiceHeaderID);
                    pdInvoiceHeaderCurrency.create(ihc);
                }

                Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(creditInvoiceHeader.getInvoiceBusinessUnit().getID());
                invoiceManualMaintenance.setCustomerInvoiceCurrency(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
                invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
                // The order is fixed: header currency, customer invoice currency, then the plant
                // country currency of the invoice business unit. The list is passed to
                // updateTaxGroupLines, and it stays null when the currency module is off.
                currencies = new ArrayList<>();
                currencies.add(creditInvoiceHeader.getCurrency());
                currencies.add(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
                currencies.add(plantCountryCurrency);
            }
				
            // Tax-code swapping only applies when the database code is "HPL".
            boolean isCustomerHPL = (AppServer.getInstance().getDatabaseCode() != null &&
                                    AppServer.getInstance().getDatabaseCode().equals("HPL"));
            
            HashMap<String,Boolean> taxCodesPerCustomer = new HashMap<String,Boolean>();
            HashMap<String,String> taxDescrPerTaxGroupCode = new HashMap<String,String>();
            HashMap<SpecialCharge,Double> overAmountPerSpecialCharge = new HashMap<SpecialCharge,Double>();
                
            //Save every invoice line except the special charges
            if (creditInvoiceHeader.getInvoiceLines()!=null){
                Iterator itInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
                while (itInvLines.hasNext()){
                    InvoiceLine invLine = (InvoiceLine) itInvLines.next();

                    // Under HPL, a credit line switches to a tax group whose code is the original
                    // code prefixed by "-". This is done only when that group exists for the
                    // customer's country. For type 18 lines the line's own code is used. For
                    // example, a tax group "V21" looks up "-V21".
                    if (isCustomerHPL) {
                        String newTaxGroupCode = null;
                        if (invLine.getInvoiceLineType().getType() == 18) {
                            newTaxGroupCode = "-" + invLine.getCode();
                        } else if (invLine.getTaxGroup() != null && invLine.getTaxGroup().getCode() != null && !invLine.getTaxGroup().getCode().trim().equals("")) {
                            newTaxGroupCode = "-" + invLine.getTaxGroup().getCode();
                        }
                        if (newTaxGroupCode != null) {
                            boolean changeTaxCode = false;
                            // Lookups are cached per prefixed code, including misses stored as
                            // false, so each code hits the tax group table at most once per call.
                            Boolean isDefinedPerCustomer = taxCodesPerCustomer.get(newTaxGroupCode);
                            if (isDefinedPerCustomer != null){
                                if (isDefinedPerCustomer){
                                    changeTaxCode = true;
                                }                                    
                            }
                            else {
                                TaxGroup newTaxGroup = pdTaxGroup.getTaxGroupForCode(newTaxGroupCode,originalInvoiceHeader.getCustomer().getCountry().getID());
                                taxCodesPerCustomer.put(newTaxGroupCode, newTaxGroup != null);
                                if (newTaxGroup != null)
                                    taxDescrPerTaxGroupCode.put(newTaxGroupCode,newTaxGroup.getDescription());
                                if (newTaxGroup != null)
                                    changeTaxCode = true;
                            }
                            if (changeTaxCode){
                                String newTaxGroupDescr = taxDescrPerTaxGroupCode.get(newTaxGroupCode);
                                if (invLine.getInvoiceLineType().getType() == 18) {
                                    invLine.setCode(newTaxGroupCode);
                                    if (newTaxGroupDescr != null) {
                                        invLine.setDescription(newTaxGroupDescr);
                                    }
                                } else {
                                    invLine.getTaxGroup().setCode(newTaxGroupCode);
                                }
                            }                     
                        }
                    }

                    // Line type ID 16 (special charges) is skipped in this pass. Those lines are
                    // saved in the second loop, after the amounts they depend on have been summed.
                    if (invLine.getInvoiceLineType().getID() != 16L){
                        invLine.setInvoiceHeader(creditInvoiceHeader);
                        if (invLine.getProcessingBusinessUnit() == null) {
                            invLine.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
                        }
                        long origInvoiceLineID = invLine.getID();
                        // The original ID must be taken before create replaces it, because
                        // updateCreditInvoiceLine links the original line to its credit line.
                        invLine.setID(pdInvoiceLine.create(invLine));
                        
                        pdInvoiceLine.updateCreditInvoiceLine(origInvoiceLineID, invLine.getID()); 
                        
                        pdInvoiceLine.createCostCenterInvoiceLines(invLine.getID(),invLine.getAllCostCenterInvoiceLines());
                        pdInvoiceLine.createCostCenterReport(invLine.getID(),invLine.getAllCostCenterReportLines());
                        pdInvoiceLine.createInvoiceLineAddition(invLine.getID(),invLine.getAllInvoiceLineAdditions());
                        pdInvoiceLine.createCostReportExtraInfo(invLine.getID(),invLine.getAllCostReportExtraInfoLines());

                        if (hasInvoiceCurrency) {
                            if (invLine.getAllInvoiceLineCurrency()!= null)
                                pdInvoiceLine.createInvoiceLineCurrency(invLine.getID(), invLine.getAllInvoiceLineCurrency());
                            if (invLine.getAllInvoiceLineVariousCurrency()!= null)
                                pdInvoiceLine.createInvoiceLineVariousCurrency(invLine.getID(),invLine.getAllInvoiceLineVariousCurrency());
                        }
                        if (isPartlyCredited && !isCustomerHPL) {
                            // not for a child invoice of a consolidated invoice
                            if (originalInvoiceHeader.getParentInvoiceHeaderID() == -999L || originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()) {
                                invoiceManualMaintenance.updateTaxGroupLines(invLine, true, true, null, currencies);
                                pdInvoiceHeader.storeUS(creditInvoiceHeader);
                            }
                        }
                        if (invLine.getAllSpecialCharges() != null){
                            Iterator itSpecialCharge = invLine.getAllSpecialCharges().iterator();
                            while (itSpecialCharge.hasNext()){
                                SpecialCharge specialCharge = (SpecialCharge) itSpecialCharge.next();
                                // Fixed-amount charges do not depend on line amounts, so only
                                // percentage charges collect the base. The sum keys on the
                                // SpecialCharge object, so equal charges on several lines add up.
                                if (specialCharge.isFixedAmount())
                                    continue;
                                overAmountPerSpecialCharge.put(specialCharge, (overAmountPerSpecialCharge.get(specialCharge) != null ? overAmountPerSpecialCharge.get(specialCharge) : 0) +invLine.getAmount());
                            }
                        }
                    }
                }

                PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
                // save the special charge lines with amounts recalculated from the accumulated line amounts
                Iterator itSCInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
                while (itSCInvLines.hasNext()){
                    InvoiceLine invLine = (InvoiceLine) itSCInvLines.next();  
                    if (invLine.getInvoiceLineType().getID() == 16L){
                        long originalInvoiceLineID = invLine.getID();
                        invLine.setInvoiceHeader(creditInvoiceHeader);
                        invLine.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
                        double amount = 0, overAmount =0;
                        SpecialCharge currentSpecialCharge = null;
                        Set<SpecialCharge> allSpecialCharges = overAmountPerSpecialCharge.keySet();
                        // The collected base is matched by charge code to the line code. Amount =
                        // base × percentage / 100, rounded to the header currency's invoice
                        // decimals. For example, a base of 1,250.00 at 2% gives 25.00.
                        for (SpecialCharge sp : allSpecialCharges){
                            if (sp.getCode().equals(invLine.getCode())){
                                currentSpecialCharge = sp;
                                overAmount = overAmountPerSpecialCharge.get(sp);
                                amount = ABSUtil.round(overAmountPerSpecialCharge.get(sp)*((InvoiceLineVarious)invLine).getPercentage()/100, invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                                break;
                            }
                        }
                        // With no matching percentage charge, overAmount stays 0. The line keeps
                        // its own rounded amount, and the min/max limits below are not applied.
                        if (currentSpecialCharge == null){
                            overAmount = amount;
                            amount = ABSUtil.round(invLine.getAmount(),invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                        }
                        double spcMinAmount =0.0, spcMaxAmount = 0.0;
                        if (currentSpecialCharge != null && currentSpecialCharge.isHasMinim()){
                            spcMinAmount = currentSpecialCharge.getMinimumAmount();
                            // The minimum only lifts the amount when there was a base to charge
                            // on.
                            if (amount < spcMinAmount && overAmount != 0.0){
                                    amount = spcMinAmount;
                            }
                        }
                        if (currentSpecialCharge != null && currentSpecialCharge.isHasMaxim()){
                            spcMaxAmount = currentSpecialCharge.getMaximumAmount();
                            // The maximum only applies when it lies above the minimum, so a 0 or
                            // inverted maximum never caps the amount.
                            if (amount> spcMaxAmount && overAmount != 0.0 && spcMaxAmount > spcMinAmount){
                                    amount = spcMaxAmount;
                            }	
                        }	
                        // The recalculated amount is only stored for partial credits. A full
                        // credit keeps the copied amount.
                        if (isPartlyCredited ){
                            invLine.setAmount(amount);
                        }
                        invLine.setID(pdInvoiceLine.create(invLine));
                        pdInvoiceLine.updateCreditInvoiceLine(originalInvoiceLineID, invLine.getID());

                        if (hasInvoiceCurrency) {
                            if (invLine.getAllInvoiceLineCurrency()!= null)
                                pdInvoiceLine.createInvoiceLineCurrency(invLine.getID(),invLine.getAllInvoiceLineCurrency());
                            if (invLine.getAllInvoiceLineVariousCurrency()!= null)
                                pdInvoiceLine.createInvoiceLineVariousCurrency(invLine.getID(),invLine.getAllInvoiceLineVariousCurrency());
                        }

                        if (isPartlyCredited && !isCustomerHPL ) {
                            // not for a child invoice of a consolidated invoice
                            if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999L && originalInvoiceHeader.getID() != originalInvoiceHeader.getParentInvoiceHeaderID() )
                                continue;
                            creditInvoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(creditInvoiceHeader.getCustomer().getID()));
                            ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(creditInvoiceHeader.getCustomer(), 10, invLine.getInvoiceHeader().getEndDate(), true);
                            invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(creditInvoiceHeader, true, true, specialChargePriceLists);
                            
                        }
                        
                        if (isPartlyCredited && !isCustomerHPL ) {
                            // not for a child invoice of a consolidated invoice
                            if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999L && originalInvoiceHeader.getID() != originalInvoiceHeader.getParentInvoiceHeaderID() )
                                continue;
                            invoiceManualMaintenance.updateTaxGroupLines(invLine, true, true, null, currencies);
                            pdInvoiceHeader.storeUS(creditInvoiceHeader);
                        }
                    }
                }	
                // After a partial credit, the header totals are rebuilt from the saved lines. With
                // currencies active, the header is reloaded first, and its currency rows are then
                // rebuilt from the lines.
                if(isPartlyCredited && !isCustomerHPL){	
                    pdInvoiceHeader.updateInvoiceHeaderAmounts(creditInvoiceHeader,true,false,true,false);
                    if (hasInvoiceCurrency) {
                        pdInvoiceHeader.load(creditInvoiceHeader);
                        invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(creditInvoiceHeader,false);
                    }	
                }
            }
        }
		
        // The credited flag is set even when no credit invoice is created: 1 for a normal credit,
        // 2 when cutoff is restored, and 3 for a partial credit, which overrides the other two.
        if (restoreCutOff){
            originalInvoiceHeader.setCredited(2);		
        }
        else{
            originalInvoiceHeader.setCredited(1);		
        }
        if (isPartlyCredited){
            originalInvoiceHeader.setCredited(3);
        }
        pdInvoiceHeader.updateCredited(originalInvoiceHeader.getID(), originalInvoiceHeader.getCredited());

        return creditInvoiceHeaderID;
    }
    
    /**
     * Applies cash to the given debits without an apply date.
     * @param debits contains the debits selected.
     * @param parentTransactionID parent transaction id
     * @param difference difference
     * @param discount boolean
     * @throws ServerArchipelException
     */
    public void applyCash(List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount)throws ServerArchipelException{
        // Passes null as the apply date.
        applyCash(debits, parentTransactionID, difference, discount, null);
    }

	
}
