/*
 * Turns a customer's sales activity into invoice lines of line type 5 on the given invoice header.
 * It draws on two collections: garment sales history records and sales or credit note work order
 * lines. doGenerateDirectLines fetches each collection from custInvGen and passes it to its own
 * builder. The history builder merges consecutive records into one line per run. The work order
 * builder writes one line per order line and gathers emblems into a table keyed by product, size
 * and price; createSALESInvoiceLineForWOLEForUS then bills each key on its own line. Every line
 * takes its number from invoiceEntities.getAndIncrementLastLineNumber, so line numbers follow the
 * order in which lines are created.
 */
package obvatia.bl.invgen.line.sales;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope means Spring builds a new instance for each lookup of this bean, so the state
 * held in the inherited fields is not shared between lookups.
 */
@Service

@Scope("prototype")
public class InvoiceLineSalesFromWO extends AbstractInvoiceLineGenerator{

    /**
     * Passes 5 and 0 to the abstract generator; 5 is also the line type key that every method here
     * uses to find line types and special charges.
     */
    InvoiceLineSalesFromWO() {
        super(5, 0);
    }

    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader)
            throws ServerArchipelException {
        // If line type 5 is not defined for this customer, nothing is generated from either
        // source.
        if (!custInvGen.isInvoiceLineTypeDefined(5)) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayList<GarmentSalesHistory> salesHistoryLines = (ArrayList<GarmentSalesHistory>) custInvGen
                .getInitialCollection(CustomerCollection.SALESHISTORYLINES);
        // A null or empty history collection skips the history part only; the work order part
        // below still runs.
        if (salesHistoryLines != null && salesHistoryLines.size() != 0) {
            // When this flag is set, only a warning is written and no lines come from sales
            // history. Work order lines are still handled below.
            if (invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
                custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer() + ": "
                        + " has no garment billing day. No garment SALES lines will be created!");
            } else {
                // The special charges are the customer's charges registered under line type 5. The
                // raw cast hands them on as an untyped ArrayList.
                createSalesLines(invoiceHeader, salesHistoryLines, (ArrayList) invoiceEntities
                        .getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer())
                        .get(5));
            }
        }
        // The builder reads the elements of this collection as WorkOrderLine objects and reaches
        // each order through getWorkOrder().
        @SuppressWarnings("unchecked")
        ArrayList<WorkOrder> salesAndCreditNotesLines = (ArrayList<WorkOrder>) custInvGen
                .getInitialCollection(CustomerCollection.SALES_CREDIT_NOTELINES);
        if (salesAndCreditNotesLines != null && salesAndCreditNotesLines.size() != 0) {
            custInvGen.write_debugMessage(2, "PROCESS SALES AND CREDIT NOTES ");
            // Passing true for fromRSC turns on the builder's skipping by merchandise type and
            // billing-day flags.
            createSALESInvoiceLinesFromWOForUS(invoiceHeader, salesAndCreditNotesLines,
                    (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(5), true /*fromRSC*/);
        }
    }


    /**
     * Creates the SALES invoice lines based on the given sales history records
     * for the given invoice.
     * 
     * @param invoiceHeader
     *            the invoice for which the lines are created
     * @param salesHistoryLines
     *            the list of sales history records for which the invoice lines
     *            are created
     * @param specialCharges
     *            the special charges added to the created lines
     * @throws ServerArchipelException
     *             if an error occurs
     **/
    private void createSalesLines(InvoiceHeader invoiceHeader, ArrayList salesHistoryLines , ArrayList specialCharges)
            throws ServerArchipelException {

        // Loads the active price lists for billing method 4 as of the invoice end date, once per
        // call. findPrice searches them for every record. A null result is tolerated by the debug
        // log, which prints -1.
        ArrayList salesPriceLists = pdPrices.getAllActivePriceLists(
                invoiceHeader.getCustomer(), 4,
                invoiceHeader.getEndDate(), true);

        custInvGen.write_debugMessage(1,
                "Create SALES lines based on garment sales history");
        custInvGen.write_debugMessage(2, "Number of Sales Price Lists "
                + (salesPriceLists == null ? -1 : salesPriceLists.size()));
        Customer customer = invoiceHeader.getCustomer();
        
        boolean extend;
        // The extend flag comes from one of two rules, picked by the delivery-days setting. With
        // the setting on, it is whether garments were delivered on the invoice date; with it off,
        // it is whether the payment method is 1. The same flag is passed to every line built here.
        if (settingsAndModules.isDeliveryDaysUS()) {
            extend = customer.isDeliveredGarmOnDate(invoiceHeader.getInvoiceDate());
        } else {
            extend = customer.getPaymentMethod() == 1;
        }

        // These accumulators describe the group now being built. They are reset each time a line
        // is emitted, and the final group is flushed after the loop.
        double price = 0, amount = 0;
        int billQty = 0;
        Product product = null;
        BusinessUnit processBU = null;
        WearerEmployment wEmp = null;
        String remark = "";
        TaxGroup taxGroup = null;
        GenericPrice currentPrice = null; 
        InvoiceLineProduct invLine;
        // The customer's special charge amounts for the invoice date are fetched once and shared
        // by every line this method creates.
        HashMap<SpecialCharge, Double> custSpecChargeAmounts = 
            (HashMap)invoiceEntities.getCustSpecChargeAmounts(
                    invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());
        GarmentSalesHistory gsh;
        // Rent specifications 1, 2 and 3 add the wearer employment to the grouping key. Lines
        // built under them also get invoice line type 1 as their parent type.
        boolean wEmpLevel = customer.getGarmentRentSpecification() == 1
                || customer.getGarmentRentSpecification() == 2
                || customer.getGarmentRentSpecification() == 3;
        custInvGen.write_debugMessage(3, "Customer's garment rent specification: "+customer.getGarmentRentSpecification());
        
        // Control-break loop: a line is written only when the key of the current record differs
        // from the previous one. Equal keys are merged only if they are adjacent. For example,
        // A/BU1 qty 2, A/BU1 qty 3, B/BU1 qty 1 yields a line for A with qty 5 inside the loop and
        // a line for B with qty 1 after it.
        for (Iterator it = salesHistoryLines.iterator(); it.hasNext();) {
            gsh = (GarmentSalesHistory)it.next();
            custInvGen.write_debugMessage(3, "PROCESS Product "+gsh.getProduct().getCode()+", gsh.ID = "+gsh.getID()+", quantity= "+gsh.getQuantity()+", status = "+gsh.getStatus());
            // Check if we need to process and to which wearer employment the 
            // record belongs to decide when to break this invoice line
            // depending on the client configuration
            boolean breakWEmp=wEmpLevel;
            if(breakWEmp){
                // The employment changes when exactly one side is null or when both are present
                // with different IDs. Two nulls count as the same employment.
                breakWEmp=(wEmp!=null && gsh.getWearerEmployment()==null) ||
                    (wEmp==null && gsh.getWearerEmployment()!=null) || 
                    (wEmp!=null && gsh.getWearerEmployment()!=null && 
                            wEmp.getID()!=gsh.getWearerEmployment().getID());
            }
            // Product and process BU are both null only before the first record, which takes the
            // else branch and seeds the key.
            if (product != null && processBU != null) {
                if (product.getID() != gsh.getProduct().getID()
                        ||breakWEmp
                        || processBU.getID() != gsh.getProcessBusinessUnit().getID()) {
                    // new line -> create line                        

                    // Create a new invoice line with the accumulated amounts
                    // until now
                    if (billQty != 0) {
                        // A group whose records all had a non-zero status ends with billQty 0. It
                        // produces no line, but the accumulators are still reset.
                        invoiceEntities.getProductFromList(product);
                        iL_UtilityBean.updateStrDescription(product,
                                customer.getLanguage(), invoiceEntities);
                        taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer,
                                2,
                                product.getID());
                        // price holds the price of the last status-0 record in the group, while
                        // the amount is summed over the group. For records priced 10 (qty 2) and
                        // 12 (qty 1), the line gets price 12, qty 3 and amount 32.
                        invLine = createProductInvoiceLineUS(
                                invoiceEntities.getInvoiceLineTypes().get(
                                        5), invoiceHeader,
                                product, null, null, null, null, 0, 0,
                                price, 0.0, // extraCharge
                                billQty,
                                billQty,
                                0, extend, taxGroup, null,
                                (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer)
                                    .get(5),
                                custSpecChargeAmounts,
                                0.0,
                                false,
                                processBU.getID(), // businessUnit_ID
                                null, // productListPerCustomer
                                false // forOnlyEmblems
                                );
                        // Replaces the amount set by createProductInvoiceLineUS with the summed
                        // history amounts, which already include each record's discount and
                        // rounding.
                        invLine.setAmount(amount);
                        if (iL_UtilityBean == null) iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
                        iL_UtilityBean.addSpecialChargesToInvLine(invLine,
                                specialCharges, custSpecChargeAmounts);
                        // A placeholder product list entry holding only product and customer, with
                        // no size, so that setSpecialSizeGroupPrice has something to look up from.
                        ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
                        dummyPlpc.setProduct(product);
                        dummyPlpc.setCustomer(customer);
                        setSpecialSizeGroupPrice(
                                invLine,
                                dummyPlpc,
                                invoiceHeader,4);
                        
                        // The line number is taken only after special charges are added, just
                        // before the line is appended.
                        invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());

                        // Related wearer data is loaded before the employment is attached to the
                        // line.
                        if(wEmp!=null){
                            pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
                        }
                        invLine.setWearerEmployment(wEmp);
                        if(wEmpLevel){
                        	invLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1));
                        }
                        invoiceHeader.getInvoiceLines().add(invLine);
                    }

                    // Init for next line
                    remark = "";
                    price = 0;
                    amount = 0;
                    billQty = 0;
                    if(wEmpLevel){
                        wEmp = gsh.getWearerEmployment();
                    }

                    // A break caused only by the wearer keeps the product, business unit and tax
                    // group. They are replaced, and the tax group fetched again, only when product
                    // or business unit changed.
                    if (product.getID() != gsh.getProduct().getID()
                            || processBU.getID() != gsh.getProcessBusinessUnit().getID()) {
                        product = gsh.getProduct();
                        processBU = gsh.getProcessBusinessUnit();
                        taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer,
                                2,
                                product.getID());
                    }
                }
            } else {
                // First record: start the first line
                product = gsh.getProduct();
                // The first record sets the key. Its price and quantity are added below like any
                // other record.
                processBU = gsh.getProcessBusinessUnit();
                if(wEmpLevel){
                    wEmp = gsh.getWearerEmployment();
                }
            }

            // Builds a lookup key from billing method 4, the customer, and the record's product
            // and size, and resolves the price against the lists loaded above.
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setBillingMethod(4);
            plpc.setCustomerID(invoiceHeader.getCustomer().getID());
            plpc.setProduct(gsh.getProduct());
            plpc.setSizeDefinition(gsh.getSizeDefinition());
            currentPrice = pdPrices.findPrice(4, salesPriceLists, plpc,
                    invoiceHeader.getEndDate());
            // A missing price only logs a warning. The record is still processed, and its price is
            // treated as -999.
            if (currentPrice == null) {
                // Price not found!
                invoiceEntities.getProductFromList(gsh.getProduct());
                invoiceEntities.getSizeDefinitionFromList(gsh.getSizeDefinition());
                custInvGen.write_warningLOG("\t\t" + "Customer "
                        + invoiceHeader.getCustomer() + ": " + "Sales price not found for : "
                        + "Product " + gsh.getProduct().getCode() + ", Size "
                        + gsh.getSizeDefinition().getCode());
            }
            // -999 marks a record with no stored price. It is priced from the list, and its amount
            // is price × qty × (100 − discount) / 100, rounded to the currency's invoice decimals.
            // With price 10, qty 3 and discount 20 the amount is 24. A discount of -999 counts as
            // 0. If no price was found, the price stays -999 and the amount is 0.
            if (gsh.getSalesPrice() == -999) {
                gsh.setSalesPrice(currentPrice == null ? -999 : currentPrice.getPrice());
                double discount = gsh.getDiscountPercentage() == -999 ? 0 : gsh.getDiscountPercentage();
                // Add discount
                gsh.setAmount(currentPrice == null ? 0
                        : ABSUtil.round(
                                gsh.getSalesPrice() * gsh.getQuantity() * (100 - discount) / 100.0,
                                invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }

            // Only status 0 records add price, amount and quantity. Records with other statuses
            // still take part in grouping and in the pricing step above.
            if (gsh.getStatus() == 0) {
                // Add the quantity
                // if currentPrice is not found take -999 as price value
                price = currentPrice == null ? -999 : currentPrice.getPrice();
                amount += gsh.getAmount();
                billQty += gsh.getQuantity();
            }
        }

        // Flushes the last group after the loop. An empty list leaves billQty at 0, so no line is
        // written.
        if (billQty != 0) {
            invoiceEntities.getProductFromList(product);
            iL_UtilityBean.updateStrDescription(product, customer.getLanguage(), invoiceEntities);
            // The tax group is fetched again here only when line type 18 is defined and the
            // customer is taxable. Otherwise the value left by the loop is used, which is null if
            // no product or business unit change set it.
            if(isInvoiceLineTypeDefined(18) && customer.isTaxable()){
                taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer,
                        2,
                        product.getID());
            }

            invLine = createProductInvoiceLineUS(
                    invoiceEntities.getInvoiceLineTypes().get(
                            5), invoiceHeader, product, null,
                    null, null, null, 0, 0, price, 0.0, // extraCharge
                    billQty, billQty,
                    0, extend, taxGroup, null,
                    (ArrayList) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(
                            5), custSpecChargeAmounts, 0.0,
                    false,
                    processBU.getID(), // businessUnit_ID
                    null, // productListPerCustomer
                    false // forOnlyEmblems
                    );
            invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            invLine.setAmount(amount);
            if(wEmp!=null){
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
            }
            invLine.setWearerEmployment(wEmp);
            if(wEmpLevel){
            	invLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1));
            }
            ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
            dummyPlpc.setProduct(product);
            dummyPlpc.setCustomer(customer);
            setSpecialSizeGroupPrice(invLine, dummyPlpc,
                    invoiceHeader,4);
            // Unlike the lines written inside the loop, the final line has its product list entry
            // cleared after the special size group price is applied.
            invLine.setProductListPerCustomer(null);
            if (iL_UtilityBean == null)
                iL_UtilityBean = Main
                .getBean(InvoiceLineUtilityBean.class);
            iL_UtilityBean.addSpecialChargesToInvLine(invLine,
                    specialCharges, custSpecChargeAmounts);
            invoiceHeader.getInvoiceLines().add(invLine);
        }

    }

    
    
      /****************************************************************
      *
      * create SALES Invoice Lines From WO
      *
      **************************************************************** */
   private void createSALESInvoiceLinesFromWOForUS(InvoiceHeader invoiceHeader, 
           ArrayList salesAndCreditNotesLines, ArrayList specialCharges, boolean fromRSC) throws ServerArchipelException {

       // reset status
       custInvGen.setNoOfSubunitsBar(salesAndCreditNotesLines.size());
       InvoiceLineProduct invLine;
        // Every sales and credit note line is created with extend set to true, whatever the
        // customer's delivery or payment setup.
        boolean extend = true;
        // Maps a ProductSizePrice key to the list of emblems with that key, across all work order
        // lines. It is filled only when emblems on sales notes are enabled.
        Hashtable wolEmblemsPerProductSizePriceHT = new Hashtable();
        
        double billQty =0, amount=0;
        // The subtype and billQty are set only for origins 6 and 7. For any other origin they keep
        // the previous line's values. The last subtype is also passed to the emblem lines.
        long invoiceLineSubType = 0;

        Date salesDate = null;
        // Remembers the last work order number so that the debug message is written once per run
        // of lines from the same order.
        int prevWorkOrderNumber=-1;
        TaxGroup taxGroup = null;

        // Both flags are read once and used by the pre-scan and by the main loop.
        boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen();
        boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm();

        // This warning covers only the case where both linen and garment lines are suppressed. It
        // only logs; the filtering is done per line below.
        if (fromRSC && skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen
        		&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm) {

	        custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer() + ": "
	                + " has no billing day. No SALES lines will be created!");

        }

        // Check whether at least one line will be created
        boolean createLines = false;
        // The pre-scan stops at the first line that would be billed. Because && binds tighter than
        // ||, the test reads fromRSC && ((type 1 && linen flag) || (type 2 && garment flag)).
        // Merchandise types other than 1 and 2 are never skipped.
        for(Iterator it = salesAndCreditNotesLines.iterator();it.hasNext();){
            WorkOrderLine wol = (WorkOrderLine) it.next();
            invoiceEntities.getProductFromList(wol.getProduct());

//          do not create lines
            if ( fromRSC && (wol.getProduct().getTypeOfMerchandise() == 1
            		&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen
            		|| wol.getProduct().getTypeOfMerchandise() == 2
            		&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)) {
            	continue;
            } else {
            	createLines = true;
            	break;
            }
        }

        // Writes the same warning when the list is empty or every line would be skipped. The main
        // loop still runs and skips those lines itself.
        if (!createLines) {

	        custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer() + ": "
	                + " has no billing day. No SALES lines will be created!");

        }

        // Gathers each distinct work order that yields at least one line. After the loop they are
        // added to the processed entities.
        ArrayList<WorkOrder> salesAndCreditNotesInvoiced = new ArrayList<WorkOrder>();
        
        // The progress bar is sized to the full list and is advanced for every element, including
        // skipped ones.
        custInvGen.setNoOfSubunitsBar(salesAndCreditNotesLines.size());
        // Setting value 1 turns on emblem collection here and the separate emblem lines at the
        // end.
        int settingEmblemsOnSalesNote = settingsAndModules.getSettingEmblemsOnSalesNote();
        for(Iterator it = salesAndCreditNotesLines.iterator();it.hasNext();){
            custInvGen.incrementProgressBar();
            WorkOrderLine wol = (WorkOrderLine) it.next();
            
            salesDate=wol.getWorkOrder().getCompletionDate();

            invoiceEntities.getProductFromList(wol.getProduct());

//          do not create lines
            if ( fromRSC && (wol.getProduct().getTypeOfMerchandise() == 1
            		&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen
            		|| wol.getProduct().getTypeOfMerchandise() == 2
            		&& skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)) {
            	continue;
            }

            invoiceEntities.getSizeDefinitionFromList(wol.getSizeDefinition());
            invoiceEntities.getFinishingMethodFromList(wol.getFinishingMethod());
            
            String supplMsg="";
            // Origin 6 bills the filled quantity as positive; origin 7 bills the returned quantity
            // as negative. A credit note with 4 returned gives billQty −4.
            if(wol.getWorkOrder().getOrigin()==6){
                invoiceLineSubType=17L;
                supplMsg = " SALES NOTE=";
                billQty = wol.getQuantityFilled();
             }
             else if(wol.getWorkOrder().getOrigin()==7){
                invoiceLineSubType=18L;
                supplMsg = " CREDIT NOTE=";
                billQty = -(wol.getQuantityReturned());
            }
            
            if (prevWorkOrderNumber != wol.getWorkOrder().getWorkOrderNumber()){
                custInvGen.write_debugMessage(3, "PROCESS " + supplMsg + wol.getWorkOrder().getWorkOrderNumber()+", Sales Date="+salesDate); 
            }
            ProductListPerCustomer plpc = null;
            // Any exception in description updates or in the product list lookup is printed and
            // ignored. plpc then stays null, so the line gets no custom code or description unless
            // the WMU setting applies.
            try {
                iL_UtilityBean.updateStrDescription(wol.getProduct(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
                iL_UtilityBean.updateStrDescription(wol.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
                iL_UtilityBean.updateStrDescription(wol.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
                plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(),
                        invoiceHeader.getCustomer()
                                     .getID(),
                                     wol.getProduct().getID(), wol.getSizeDefinition().getID(),
                                     wol.getFinishingMethod().getID());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The tax group is fetched for each line's product. The value from the last line
            // processed is later reused for every emblem line.
            taxGroup = iL_UtilityBean.getTaxGroup(custInvGen, invoiceEntities, invoiceHeader.getCustomer(), 2, wol.getProduct().getID());
            // Special charge amounts are fetched again for each work order line, for the same
            // customer and invoice date.
            HashMap<SpecialCharge, Double> custSpecChargeAmounts = 
                (HashMap)invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), 
                        invoiceHeader.getInvoiceDate());
            
            prevWorkOrderNumber = (int) wol.getWorkOrder().getWorkOrderNumber();
            // Only origin 6 gets a net price: sales price × (100 − discount) / 100, rounded to
            // invoice decimals. For example 25.00 with discount 10 gives 22.50. Credit notes keep
            // the gross sales price.
            double netSalesPrice = -999;
            if(wol.getWorkOrder().getOrigin() == 6){
                
                netSalesPrice = ABSUtil.round(wol.getSalesPrice() * ((100 - wol.getDiscount()) / 100.0), 
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            }
            
            custInvGen.write_debugMessage(4, "Product=" + wol.getProduct().getCode() + ", SizeDef=" + 
                    wol.getSizeDefinition().getCode() + ", FinMeth=" + wol.getFinishingMethod().getCode() + 
                    ", BilledQty=" + billQty + ", SalesPrice=" + (wol.getWorkOrder().getOrigin() == 6 ? netSalesPrice : wol.getSalesPrice())
                    );
            // amount is quantity × unit price. A credit note returning 2 at 15 gives −30. The
            // result is rounded when set on the line.
            if(wol.getWorkOrder().getOrigin() == 6)
                amount=billQty*netSalesPrice;
            else
                amount=billQty*wol.getSalesPrice();
            // neutral price factor for the finishing method
            wol.getFinishingMethod().setPriceFactor(1);
            // For the WMU company setting, the line's custom code and description are the work
            // order number and remark. Otherwise they come from the customer's product list entry,
            // or null if it was not found.
            final boolean forCompanyWMU = settingsAndModules.isForCompanyWMU();
            // The quantity is cast to int for both quantity arguments, so any fractional part is
            // dropped. The business unit is that of the work order.
            invLine = createProductInvoiceLineUS(
                    invoiceEntities.getInvoiceLineTypes().get(5),
                    invoiceHeader, wol.getProduct(),wol.getSizeDefinition(), 
                    wol.getFinishingMethod(), 
                    forCompanyWMU? String.valueOf(wol.getWorkOrder().getWorkOrderNumber()) : (plpc!=null? plpc.getCustomCode():null), 
                    forCompanyWMU? wol.getWorkOrder().getRemark() : (plpc!=null? plpc.getCustomDescription():null),
                    0, 
                    0, 
                    wol.getWorkOrder().getOrigin()==6? netSalesPrice : wol.getSalesPrice(),
                    0,   
                    (int)billQty,  
                    (int)billQty,  
                    0, extend, taxGroup, null,
                    (ArrayList) invoiceEntities
                        .getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer())
                        .get(5),
                        custSpecChargeAmounts, 0, false,
                        wol.getWorkOrder().getBusinessUnit()
                                          .getID(), plpc,
                                          false);

            // Replaces the line amount with the amount computed above, rounded to the currency's
            // invoice decimals.
            invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

//            insert special charges into the invoice line
            if (iL_UtilityBean == null)
                iL_UtilityBean = Main
                        .getBean(InvoiceLineUtilityBean.class);
            iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
            // Unlike the history lines, the real product list entry, possibly null, is passed here
            // instead of a placeholder.
            setSpecialSizeGroupPrice(invLine, plpc, invoiceHeader, 4);
            invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            // The subtype is set after the line is built, with 17 for sales notes and 18 for
            // credit notes.
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            invoiceHeader.getInvoiceLines()
                         .add(invLine);
            
            // contains keeps each work order once in the list, even when several of its lines are
            // billed.
            if (!salesAndCreditNotesInvoiced.contains(wol.getWorkOrder())) {
                salesAndCreditNotesInvoiced.add(wol.getWorkOrder());
            }
            
            // With emblems, if necessary
            if (settingEmblemsOnSalesNote == 1
                    && wol.getAllEmblems() != null && wol.getAllEmblems().size() > 0) {
                // Emblems are gathered from every billed line, so emblems from several sales notes
                // with the same product, size and price end up on a single line.
                for (Iterator itEmblems = wol.getAllEmblems().iterator(); itEmblems.hasNext();) {
                    WorkOrderLineEmblem wole = (WorkOrderLineEmblem) itEmblems.next();
                    // Emblems without both a product and a size are not billed.
                    if (wole.getProduct() != null && wole.getSizeDefinition() != null) {
                    	ProductSizePrice psp = new ProductSizePrice(wole.getProduct()
                                                                           .getID(),
                                                                           wole.getSizeDefinition()
                                                                               .getID(),
                                                                               wole.getSalesPrice());

                        // Gets the list for this key or starts a new one, then stores it back, so
                        // the emblem is appended under its key.
                        ArrayList wolEmblems = (ArrayList) wolEmblemsPerProductSizePriceHT.get(psp);
                        if (wolEmblems == null) {
                            wolEmblems = new ArrayList();
                        }
                        wolEmblems.add(wole);
                        wolEmblemsPerProductSizePriceHT.put(psp, wolEmblems);
                    }
                }
            }
        }
        // The collected work orders are added to the shared processed entities, on top of what is
        // already there.
        invoiceEntities.getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().addAll(salesAndCreditNotesInvoiced);
        // Emblems of the sales notes are billed on separate lines
        if (settingEmblemsOnSalesNote == 1
                && wolEmblemsPerProductSizePriceHT.size() > 0) {
            // Emblem lines are written after all product lines, using the extend flag, the last
            // tax group and the last subtype from the loop. The table is cleared afterwards.
            createSALESInvoiceLineForWOLEForUS(invoiceHeader, wolEmblemsPerProductSizePriceHT,
                    extend, taxGroup, invoiceLineSubType);
            wolEmblemsPerProductSizePriceHT.clear();
        }
    }
    
    
    /**
     * Writes one invoice line of type 5 for each product, size and price key in the table. The
     * quantity is the sum of the issued quantities of its emblems, and the amount is that quantity
     * times the key's price. For emblems issued 2, 1 and 1 at 4.5, the line gets qty 4 and amount
     * 18. Special charges come from getSpecialCharges rather than from the type 5 list. The line
     * is flagged forOnlyEmblems, uses the session's current business unit, and takes the subtype
     * passed in.
     */
    @SuppressWarnings("unchecked")
    private void createSALESInvoiceLineForWOLEForUS(InvoiceHeader invoiceHeader,
            Hashtable wolEmblemsPerProductSizePriceHT, boolean extend, TaxGroup taxGroup,
            long invoiceLineSubType) throws ServerArchipelException {

        custInvGen.write_debugMessage(3, "create SALES Invoice Line For WOL Emblem ");
        double price;
        ArrayList wolEmblems;

        int billQty = 0;
        double amount = 0;

        InvoiceLineProduct invLine;
        Product product;
        SizeDefinition size;
        ProductSizePrice psp;

        HashMap<SpecialCharge, Double> custSpecChargeAmounts = 
            (HashMap)invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer(), 
                    invoiceHeader.getInvoiceDate());
        ArrayList<SpecialCharge> specialCharges = 
            invoiceEntities.getSpecialCharges(custInvGen, invoiceHeader, null);
        WorkOrderLineEmblem wole;
        
        // Hashtable key order is not defined, so the emblem lines are numbered in whatever order
        // the keys are returned.
        for (Iterator it = wolEmblemsPerProductSizePriceHT.keySet()
                                                          .iterator(); it.hasNext();) {
            psp = (ProductSizePrice) it.next();
            price = psp.getPrice();
            // Product and size are rebuilt from the IDs stored in the key and filled in from the
            // invoice entity lists before their descriptions are set.
            product = new Product(psp.getProduct_ID());
            size = new SizeDefinition(psp.getSizeDefinition_ID());
            invoiceEntities.getProductFromList(product);
            invoiceEntities.getSizeDefinitionFromList(size);
            iL_UtilityBean.updateStrDescription(product, invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
            iL_UtilityBean.updateStrDescription(size, invoiceHeader.getCustomer().getLanguage(), invoiceEntities);

            wolEmblems = (ArrayList) wolEmblemsPerProductSizePriceHT.get(psp);
            // billQty and amount are reset for each key so that totals do not carry over from the
            // previous key.
            billQty = 0;
            amount = 0;
            for (Iterator itEmblems = wolEmblems.iterator(); itEmblems.hasNext();) {
                wole = (WorkOrderLineEmblem) itEmblems.next();
                billQty += wole.getQtyIssued();
            }
            amount = billQty * price;

            invLine = createProductInvoiceLineUS(
                    invoiceEntities.getInvoiceLineTypes().get(5),
                    invoiceHeader, product, size, null, null, null, 0, 0, price, 0,  
                    billQty, billQty, 
                    0, extend, taxGroup, null,
                    (ArrayList) invoiceEntities
                        .getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer())
                        .get(5),
                        custSpecChargeAmounts, 0,
                        false, session.getCurrentBusinessUnit()
                                             .getID(), null, true);

            invLine.setAmount(ABSUtil
                .round(amount,
                         invoiceHeader.getCurrency()
                                      .getInvoiceAmountDecimals()));

//            insert special charges into the invoice line
            if (iL_UtilityBean == null)
                iL_UtilityBean = Main
                        .getBean(InvoiceLineUtilityBean.class);
            iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
            
            invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            // Unlike the history placeholder, this one also carries the size, so the special size
            // group price can depend on it.
            ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
            dummyPlpc.setProduct(product);
            dummyPlpc.setSizeDefinition(size);
            dummyPlpc.setCustomer(invoiceHeader.getCustomer());
            setSpecialSizeGroupPrice(invLine, dummyPlpc,
                    invoiceHeader, 4);

            invoiceHeader.getInvoiceLines()
                         .add(invLine);
        }

    }
    
}
