package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generate invoices for the customer
 */
@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism {

    private ScheduledProcessLogFile logProcessing = null;

      /**
       *  
       * Create garment rent invoice lines
       * 
       * @param proxyPL The proxy progress listener
       * @param customer The customer that the invoice is generated for
       * @param invoiceHeader Invoice Header 
       * @param wearerInventories The wearer inventories to bill
       * @param specialCharges The Special Charges
       * @param custSpecChargeAmounts Hashtable of the customer charges for each special charge
       * @return The new invoice line number
       * @throws ServerArchipelException
       */      
      private int createGarmentRentInvLines(ProxyCallbackProgressListener proxyPL, Customer customer,
        InvoiceHeader invoiceHeader, List<WearerInventory> wearerInventories, ArrayList specialCharges,
        Hashtable custSpecChargeAmounts, int lastLineNumber, List<WearerInventory> processedWearerInventories,
          ArrayList deliveryNotes
       ) throws ServerArchipelException
      {     
            // With no inventories there is nothing to bill and the line number is returned
            // unchanged. This guard also ensures that lastWEmp is set after each loop below, so
            // the closing code can dereference it.
            if (wearerInventories == null || wearerInventories.size() == 0) {
                return lastLineNumber;
            }
                                  
            // Garment rent specification 3 gives one rent line per wearer employment; every other
            // value gives one line per distinct employment price, whose quantity is the number of
            // employments at that price.
            if (customer.getGarmentRentSpecification() == 3) {
                    
            	int billedQty = 0;
                int inventoryQty = 0;
                int deliveredQty = 0;
                WearerEmployment lastWEmp = null;
                    
                Iterator it = wearerInventories.iterator();

                boolean haveWInvSameTempRentStop = true;
                boolean hasTempRentStop = false;                    
                boolean existWInvWithoutTempRentStop = true;
                if (forCompanyWMU) {
                    existWInvWithoutTempRentStop = false;
                }
                boolean weChanged = true;
                Date tempStartDate = null;
                Date tempEndDate = null;

                long processBU_ID = -1;
                // with delivery days, extend only when the customer is billed on the invoice date
                boolean bExtend = true;
                if(deliveryDaysUS){
                    bExtend = isBilledOnDay(customer, invoiceHeader.getInvoiceDate());
                }
                    
                while (it.hasNext()) {

                    WearerInventory wInventory = (WearerInventory)it.next();

                    wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInventory.getID(), false));                 
                    
                    // The inventories are expected to be ordered by wearer employment, because a
                    // change of employment closes the previous group. The last group has no
                    // following employment, so it is written after the loop.
                    if (lastWEmp != null && !lastWEmp.equals(wInventory.getWearerEmployment())) {                             

                            if (lastWEmp.getActualPrice() == null){
                                showWarningMessage(proxyPL, logProcessing,
                                    new StringBuilder("\t\tCustomer ").append(customer.getNumber()).append(": ")
                                    .append("Employment price not found for : ")
                                    .append("Wearer=").append(lastWEmp.getWearer().getWearerNumber())
                                    .append(", Employment=").append(lastWEmp.getSequenceNumber()).toString());
                            }
                                    

                            // For company WMU, the group gets a line only when its inventories
                            // share the same rent stop or at least one inventory is not under a
                            // rent stop.
                            if (!forCompanyWMU || (haveWInvSameTempRentStop || existWInvWithoutTempRentStop)) {
                                
                                processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
                                if (processBU_ID == -1) {
                                    processBU_ID = session.getCurrentBusinessUnit().getID();
                                }
                                
                                InvoiceLineProduct productInvLine = createProductInvoiceLine(proxyPL, 
                                        invoiceLineTypes[1], invoiceHeader, lastWEmp, null,
                                        (forCompanyWMU ? ( (haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ?
                                                        new StringBuilder("RENT STOP SINCE ").append(ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate)).toString() : null) 
                                                : lastWEmp.getWearer().getFullName()), 1, 
                                        ( lastWEmp.getActualPrice() == null ? 0.0 :  lastWEmp.getActualPrice().getPrice()), 0.0, deliveredQty, 1, inventoryQty,
                                        deliveryDaysUS? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()):customer.getPaymentMethod() == 1,
                                        null, specialCharges, custSpecChargeAmounts, -999.0,processBU_ID);
                            
                                lastLineNumber ++;
                                productInvLine.setLineNumber(lastLineNumber);
                                productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                                productInvLine.setInvoiceQtyColumn(0);      
                                // A line that only reports a shared rent stop is never extended.
                                // All other lines follow bExtend.
                                if (forCompanyWMU && (haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)) {
                                    productInvLine.setExtend(false);
                                }
                                else {
                                    productInvLine.setExtend(bExtend);
                                }
                                invoiceHeader.getInvoiceLines().add(productInvLine);                                
                            }

                        // Reset all per-group counters and flags before the current inventory is
                        // added to the new group.
                        billedQty = 0;
                        inventoryQty = 0;
                        deliveredQty = 0;
                        haveWInvSameTempRentStop = true;        
                        hasTempRentStop = false;
                        weChanged = true;
                        tempStartDate = null;
                        tempEndDate = null;
                    }

                    lastWEmp = wInventory.getWearerEmployment();

                    // An inventory counts towards the quantities unless a temporary rent stop
                    // covers the invoice date. That needs both dates set, a start on or before the
                    // invoice date, and an end on or after it. An open-ended stop with only one
                    // date set is still counted.
                    if ( (wInventory.getTemporaryRentStopStartDate() == null ||
                        wInventory.getTemporaryRentStopEndDate() == null) ||
                        (ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(),
                    invoiceHeader.getInvoiceDate()) > 0 ||
                    ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(),
                    invoiceHeader.getInvoiceDate()) < 0) ) {
                            
                            billedQty ++;
                            inventoryQty = inventoryQty + (wInventory.getCircInventory() - wInventory.getLossChargedQty());
                            
                                    int deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(lastWEmp.getID(), invoiceHeader.getCustomer().getID(),
                                wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(),
                                wInventory.getFinishingMethod().getID(), false, deliveryNotes);             

                            deliveredQty = deliveredQty + deliveredQtyA;                            
                    }
                                                          
                    // The inventory is removed from the caller's list and moved to
                    // processedWearerInventories, so the input list is empty when the method
                    // returns.
                    it.remove();                  
                    processedWearerInventories.add(wInventory);
                    
                    // first inventory of an employment sets the reference rent stop period
                    if (weChanged) {                            
                        if (forCompanyWMU) {
                            existWInvWithoutTempRentStop = false;
                        }
                        tempStartDate = wInventory.getTemporaryRentStopStartDate();
                        tempEndDate = wInventory.getTemporaryRentStopEndDate();

                        if ( !(tempStartDate == null || tempEndDate == null ||
                        ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(),
                        invoiceHeader.getInvoiceDate()) > 0 ||
                        ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(),
                        invoiceHeader.getInvoiceDate()) < 0 ) ) {
                            hasTempRentStop = true;
                        }
                        else {
                            existWInvWithoutTempRentStop = true;
                        }
                        weChanged = false;
                    } 
                    else if ((wInventory.getTemporaryRentStopStartDate() != null && tempStartDate != null && ABSUtil.
                            compareSQLDates(invoiceHeader.getInvoiceDate(), wInventory.getTemporaryRentStopStartDate()) < 0 ) ||
                    (wInventory.getTemporaryRentStopEndDate() != null && tempEndDate != null && ABSUtil.compareSQLDates(invoiceHeader.
                    getInvoiceDate(), wInventory.getTemporaryRentStopEndDate()) > 0)) {
                        haveWInvSameTempRentStop = false;
                    }

                    // An inventory with neither stop date is always a wearer inventory without a
                    // rent stop.
                    if ((wInventory.getTemporaryRentStopStartDate() == null && wInventory.getTemporaryRentStopEndDate() == null)) {
                        existWInvWithoutTempRentStop = true;
                    }
                }  

                double price = 0.0;
                // lastWEmp is non-null here because the list held at least one inventory. A
                // missing employment price only gives a warning, and the line is billed at 0.0.
                if (lastWEmp.getActualPrice() == null){
                            showWarningMessage(proxyPL, logProcessing,
                                    new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ")
                                    .append("Employment price not found for : ")
                                    .append("Wearer=").append(lastWEmp.getWearer().getWearerNumber())
                                    .append(", Employment=").append(lastWEmp.getSequenceNumber()).toString());
                }
                else {
                    price = lastWEmp.getActualPrice().getPrice();
                }
                
                // For company WMU, the last group is dropped when its rent stops differ and every
                // inventory is under a stop. No line number is consumed in that case.
                if (forCompanyWMU && (!haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)) {
                    return lastLineNumber;
                }

                InvoiceLineProduct productInvLine = createProductInvoiceLine(proxyPL, 
                invoiceLineTypes[1],invoiceHeader, lastWEmp, null, 
                (forCompanyWMU ? ((haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ? 
                    new StringBuilder("RENT STOP SINCE ").append(ABSUtil.getABSDateFormatted(session.getLocale(),
                    tempStartDate)).toString() : null )  : lastWEmp.getWearer().getFullName()),1, price, 0.0,
                    deliveredQty,1, inventoryQty,
                    deliveryDaysUS? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()):customer.getPaymentMethod() == 1, 
                    null, specialCharges,custSpecChargeAmounts, -999.0,processBU_ID);
                lastLineNumber ++;
                productInvLine.setLineNumber(lastLineNumber);
                productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                productInvLine.setInvoiceQtyColumn(0);
                if (forCompanyWMU && (haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)) {
                    productInvLine.setExtend(false);
                } 
                else {
                    productInvLine.setExtend(bExtend);
                } 
                invoiceHeader.getInvoiceLines().add(productInvLine);  
                
                return lastLineNumber;                
            }
            else {
                    // count the employments per price and create one line per price
                    Hashtable hashtable = new Hashtable();
                    
                    WearerEmployment lastWEmp = null;
                    Iterator it = wearerInventories.iterator();
                    long processBU_ID = -1;
                    // with delivery days, extend only when the customer is billed on the invoice date
                    boolean bExtend = true;
                    if(deliveryDaysUS){
                        bExtend = isBilledOnDay(customer, invoiceHeader.getInvoiceDate());
                    }
                    while (it.hasNext()){
                            WearerInventory wInventory = (WearerInventory)it.next();
                            
                            // The process business unit is looked up from the first inventory's
                            // product only. It falls back to the session's current business unit
                            // when the lookup returns -1.
                            if (processBU_ID == -1) {
                                processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
                            }
                            if (processBU_ID == -1) {
                                processBU_ID = session.getCurrentBusinessUnit().getID();
                            }
                            
                            if (lastWEmp != null && !lastWEmp.equals(wInventory.getWearerEmployment())){
                                    Double price = null;
                                    if (lastWEmp.getActualPrice() == null){
                                        showWarningMessage(proxyPL, logProcessing,
                                            new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ")
                                            .append("Employment price not found for : ")
                                            .append("Wearer=").append(lastWEmp.getWearer().getWearerNumber())
                                            .append(", Employment=").append(lastWEmp.getSequenceNumber()).toString());
                                        price = new Double(0);
                                    }
                                    else {
                                        price = new Double(lastWEmp.getActualPrice().getPrice());
                                    }
                                    // Employments are counted per price as a Double key, so only
                                    // exactly equal prices share a line. Missing prices are
                                    // counted under 0.0.
                                    Integer noOfEmp = (Integer)hashtable.get(price);
                                    if (noOfEmp == null){
                                            hashtable.put(price,1);
                                    } 
                                    else {
                                        hashtable.put(price, noOfEmp.intValue() + 1);
                                    }                                    
                            }
                            
                            lastWEmp = wInventory.getWearerEmployment();
                            it.remove();
                            processedWearerInventories.add(wInventory);
                    }// end while
                    
                    Double price = null;
                    // last group
                    if (lastWEmp.getActualPrice() == null){
                        showWarningMessage(proxyPL, logProcessing,
                                new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ")
                                .append("Employment price not found for : ")
                                .append("Wearer=").append(lastWEmp.getWearer().getWearerNumber())
                                .append(", Employment=").append(lastWEmp.getSequenceNumber()).toString());
                        price = new Double(0);
                    }
                    else {
                        price = new Double(lastWEmp.getActualPrice().getPrice());
                    }
                    Integer noOfEmp = (Integer)hashtable.get(price);
                    if (noOfEmp == null){
                        hashtable.put(price,1);
                    } 
                    else {
                        hashtable.put(price, noOfEmp.intValue() + 1);
                    }     
                    // end of the last group
                    
                    Enumeration enumIter = hashtable.keys();
                    // Hashtable key enumeration has no defined order, so the order of the price
                    // lines, and therefore their line numbers, is not fixed between runs.
                    while(enumIter.hasMoreElements()){
                            Double price1 = (Double)enumIter.nextElement();
                            Integer noOfEmp1 = (Integer)hashtable.get(price1);
                            InvoiceLineProduct productInvLine = createProductInvoiceLine(proxyPL, 
                                invoiceLineTypes[1], invoiceHeader, null, noOfEmp1.toString(), 
                                new StringBuilder("MAN AT ").append(invoiceHeader.getCurrency().getCode()).append(" ").append(price1.toString()).toString(),
                                1, price1.doubleValue(), 0.0, 0, noOfEmp1.intValue(), 0,
                                deliveryDaysUS? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()):customer.getPaymentMethod() == 1,
                                null, specialCharges, custSpecChargeAmounts,-999.0, processBU_ID);
                                   
                            lastLineNumber ++;
                            productInvLine.setLineNumber(lastLineNumber);                                                                
                            productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());                            
                            productInvLine.setInvoiceQtyColumn(0);
                            // the quantity line is not extended
                            productInvLine.setExtend(false);
                            invoiceHeader.getInvoiceLines().add(productInvLine);
                    } // end while
                                                                    
            } 
            
            return lastLineNumber;
    }
     
    
    /**
    * Creates the sales invoice lines from the garment sales history
    * @param proxyPL Progress listener
    * @param customer The customer whose INvoice lines are generated
    * @param invoiceHeader Invoice header being generated 
    * @param salesHistoryLines List of sales lines to be billed
    * @param specialCharges List of special charges to generate
    * @param custSpecChargeAmounts Hash table with the customer's special charge amount
    * @param lastLineNumber Last line created in the invoice
    * @return Last line number generated
    * @throws ServerArchipelException
    */
    private int createSalesLines(ProxyCallbackProgressListener proxyPL, Customer customer,
            InvoiceHeader invoiceHeader, ArrayList salesHistoryLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
            int lastLineNumber) throws ServerArchipelException {
        ArrayList salesPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 4,
                invoiceHeader.getEndDate(), true);
                
        showDebugMessage(proxyPL, logProcessing,1, "Create SALES lines based on garment sales history");
        showDebugMessage(proxyPL, logProcessing,2, 
                new StringBuilder("Number of Sales Price Lists ").append(salesPriceLists==null?-1:salesPriceLists.size()).toString());
         
        // With delivery days the sales lines are extended when the customer is delivered on the
        // invoice date. Otherwise they are extended when the payment method is 1.
        boolean extend = deliveryDaysUS? customer.isDeliveredGarmOnDate(invoiceHeader.getInvoiceDate()):customer.getPaymentMethod() == 1; 
        
        double price = 0.0;
        int billQty = 0;
        double amount = 0.0;
        Product product = null;
        BusinessUnit processBU = null;
        WearerEmployment wEmp = null;
        String remark = "";
        TaxGroup taxGroup = null;
        
        // sales lines are also split per wearer employment
        boolean wEmpLevel = (customer.getGarmentRentSpecification() == 1
        || customer.getGarmentRentSpecification() == 2
        || customer.getGarmentRentSpecification() == 3);

        showDebugMessage(proxyPL, logProcessing,3, 
                new StringBuilder("Customer's garment rent specification: ").append(customer.getGarmentRentSpecification()).toString());
        
        
        Iterator it = salesHistoryLines.iterator();
        while (it.hasNext()) {
            GarmentSalesHistory gsh = (GarmentSalesHistory) it.next();
            
                showDebugMessage(proxyPL, logProcessing,3, 
                    new StringBuilder("PROCESS Product ").append(gsh.getProduct().getCode()).append(", gsh.ID = ").append(gsh.getID()) 
                    .append(", quantity= ").append(gsh.getQuantity())
                    .append(", status = ").append(gsh.getStatus()).toString());
            
            boolean breakWEmp = wEmpLevel;
            
            if (breakWEmp) {
                // A group breaks when exactly one of the current and new employments is null, or
                // when both are set and their IDs differ.
                breakWEmp = (wEmp != null && gsh.getWearerEmployment() == null) || (wEmp == null && gsh.getWearerEmployment() != null)
                    || (wEmp != null && gsh.getWearerEmployment() != null && wEmp.getID() != gsh.getWearerEmployment().getID());
            }
            
            // first history line starts the first group
            if (product == null || processBU == null){
                product = gsh.getProduct();
                processBU = gsh.getProcessBusinessUnit();
                if (wEmpLevel) {
                    wEmp = gsh.getWearerEmployment();
                }
            } 
            else if ((product.getID() != gsh.getProduct().getID()) || (breakWEmp) || (processBU.getID() != gsh.getProcessBusinessUnit().getID())) {           
                //generate the sales line 
                if (billQty != 0) {
                    loadProductFromList(product);
                    updateStrDescription(product, customer.getLanguage());
                    fillPGDescription(customer, product.getProductGroup());
                    taxGroup = getTaxGroup(customer, 2, product.getID());
                    // The unit price passed here is 0.0, or -999.0 when any included history line
                    // had no sales price. The real total is set separately through setAmount.
                    InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, 
                            invoiceLineTypes[5], invoiceHeader, product,
                            null, null, null, null, 0, 0, price, 0.0, billQty, billQty, 0, extend,
                            taxGroup, null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU.getID());
                    invLine.setAmount(amount);
                    addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
                    lastLineNumber++;
                    invLine.setLineNumber(lastLineNumber);
                    if (wEmp !=null) {
                        pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);       
                    }
                    invLine.setWearerEmployment(wEmp);
                    if (wEmpLevel) {
                        invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
                    }
                    invoiceHeader.getInvoiceLines().add(invLine);
                }
                remark = "";
                price = 0.0;
                billQty = 0;
                amount = 0.0;
                if (wEmpLevel) {
                    wEmp = gsh.getWearerEmployment();
                }

                // The product, process unit and tax group are replaced only when the product or
                // unit changes. An employment-only break keeps them.
                if (product.getID() != gsh.getProduct().getID() || processBU.getID() != gsh.getProcessBusinessUnit().getID()) {
                    product = gsh.getProduct();
                    processBU = gsh.getProcessBusinessUnit();
                    taxGroup = getTaxGroup(customer, 2, product.getID());
                }
            }
            // The price is looked up per history line by product and size under billing method 4,
            // as of the invoice end date.
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setBillingMethod(4);
            plpc.setCustomerID(invoiceHeader.getCustomer().getID());
            plpc.setProduct(gsh.getProduct());
            plpc.setSizeDefinition(gsh.getSizeDefinition());
            GenericPrice currentPrice = pdPrices.findPrice(4, salesPriceLists,
                    plpc, invoiceHeader.getEndDate());

            if (currentPrice == null) {
                loadProductFromList(gsh.getProduct());
                loadSizeDefinitionFromList(gsh.getSizeDefinition());
                showWarningMessage(proxyPL, logProcessing, new StringBuilder("\t\tCustomer ").append(invoiceHeader.getCustomer()).append(": ")
                        .append("Sales price not found for : ").append("Product ").append(gsh.getProduct().getCode())
                        .append(", Size ").append(gsh.getSizeDefinition().getCode()).toString());
            }
            
            // update historical data with price info
            if (gsh.getSalesPrice() == -999.0) {
                gsh.setSalesPrice(currentPrice == null ? -999.0 : currentPrice.getPrice());
                double discount = (gsh.getDiscountPercentage() == -999.0) ? 0.0 : gsh.getDiscountPercentage();
                // Amount = price × quantity × (100 − discount) / 100, rounded to the currency's
                // invoice decimals. For example, price 10, quantity 3 and discount 20 give 24.0. A
                // discount of -999.0 counts as no discount.
                gsh.setAmount(currentPrice == null ? 0 : ABSUtil.round(gsh.getSalesPrice() * gsh.getQuantity() * (100 - discount) / 100, 
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }

            // only new history lines are added to the sales line
            if (gsh.getStatus() == 0) {
                // mark a missing sales price
                if (currentPrice == null) {
                    // Once set, -999.0 stays on the group's price until the group is written,
                    // flagging that part of the amount has no price.
                    price = -999.0;
                }
                amount = amount + gsh.getAmount();
                billQty = billQty + gsh.getQuantity();
            }
        }
        if (billQty != 0) {
            loadProductFromList(product);
            updateStrDescription(product, customer.getLanguage());
            fillPGDescription(customer, product.getProductGroup());
            // For the last group, the tax group is looked up again only when invoice line type 18
            // is defined and the customer is taxable. Otherwise the tax group of the running group
            // is kept.
            if (isInvoiceLineTypeDefined(18) && customer.isTaxable()) {
                taxGroup = getTaxGroup(customer, 2, product.getID());
            }
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, invoiceLineTypes[5],
                    invoiceHeader, product, null, null, null, null, 0, 0, price, 0.0, billQty, billQty, 0, extend,
                    taxGroup, null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU.getID());
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invLine.setAmount(amount);
            if (wEmp !=null){
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);       
            }
            invLine.setWearerEmployment(wEmp);
            if (wEmpLevel){
                invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
            }
            addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
            invoiceHeader.getInvoiceLines().add(invLine);  
        }        
        return lastLineNumber;
    }
    
    
    }
