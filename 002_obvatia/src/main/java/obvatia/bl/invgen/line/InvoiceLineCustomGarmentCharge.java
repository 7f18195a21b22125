/*
 * Builds special size charge invoice lines for a customer by overriding the hooks of the emblem
 * line generator it extends. doGenerateDirectLines goes ahead only when line type 34 is defined,
 * the ONEOFFSPECIALSIZECHARGE module is active and the customer is flagged for special size
 * charges. Issue histories loaded for that purpose are priced from price lists of kind 12, given
 * an amount and a status, and summed per business unit in maps passed in by the caller.
 * crateIssueHistoryPrepCharge walks the issue histories of one wearer employment and writes one
 * invoice line per business unit whose rounded total is non-zero. The value -999.0 serves
 * throughout as the marker for a missing price.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.customer.IPDGeneralSpecSizeChargePrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineCustomGarmentCharge extends InvoiceLineEmblem {
    IPDGeneralSpecSizeChargePrice pdGeneralSpecSizeChargePrice; 

    protected InvoiceLineCustomGarmentCharge() {
        // Line type 34 is passed to the parent, and the same number is checked in
        // doGenerateDirectLines and lineIsDefined.
        super(34, 1);
    }

    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        custInvGen.write_debugMessage(3, "CUSTOM_GARMENT_CHARGE Line");
        // The three checks stop at the first false one, so the customer extra info is read here
        // only once the line type and module are both present.
        boolean createCustomGarmentCharge = 
                custInvGen.isInvoiceLineTypeDefined(34) && 
                settingsAndModules.hasModule("ONEOFFSPECIALSIZECHARGE")&&
                invoiceHeader.getCustomer().getCustomerExtraInfo().isSpecialSizeCharge();

        if (!createCustomGarmentCharge){
            custInvGen.write_debugMessage(3,"customer is not set up for specialsizecharge : module "+ settingsAndModules.hasModule("ONEOFFSPECIALSIZECHARGE")+
                    " customer.isSpecialSizeCharge: "+invoiceHeader.getCustomer().getCustomerExtraInfo().isSpecialSizeCharge()); 
            return;
        }

        // Once the gate passes, generation is left to InvoiceLineEmblem.
        super.doGenerateDirectLines(invoiceHeader);
    }

    @Override
    protected void getDataToInvoice() throws ServerArchipelException {
        // Fills issueHistories with the collection kept for special size charges, so only those
        // issue histories are priced and billed.
        issueHistories = custInvGen.getInitialCollection(
                CustomerCollection.ISSUEHISTORY_FOR_SPECIALSIZECHARGE);
    }

    @Override
    protected boolean lineIsDefined() throws ServerArchipelException {
        // Same test as the first gate condition in doGenerateDirectLines.
        if (custInvGen.isInvoiceLineTypeDefined(34)) return true;
        return false;
    }

    @Override
    protected boolean verifyIfExcludeBugdetProtection(Customer cu) {
        // This hook never excludes budget protection; crateIssueHistoryPrepCharge makes its own
        // per-issue check, driven by its excludeBudgetProtection argument.
        return false;
    }

    @Override
    protected void setInvoiceLineTypeAndSubtype(InvoiceLine invLine, Customer customer) throws ServerArchipelException {
        // Each call takes and advances the shared last line number, so it must run exactly once
        // for each line that is written.
        invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
        invLine.setInvoiceLineSubType(1L);

        // The type comes from invoiceLineType while the description always uses type 34.
        // crateIssueHistoryPrepCharge calls this after creating a line, so these values and the
        // code SPECIAL CHARGE replace the type and the PREP CHARGE code given at creation.
        invLine.setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType));
        invLine.setDescription(getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(34), customer.getLanguage(), null));            
        // Whether the line counts toward the invoice minimum follows the flag on the line type
        // itself.
        invLine.setSubjectToMinimum(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType).isIncludeInMinimumCalc());
        invLine.setCode("SPECIAL CHARGE");
    }

    @Override
    protected double findPrice(InvoiceHeader invoiceHeader, IssueHistory ih) throws ServerArchipelException {
        double price;
        // Fetches the customer's kind-12 price lists active on the invoice date, then lets
        // pdPrices pick the price that applies to this issue history.
        ArrayList specialSizeChargePriceLists = 
                pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),12,invoiceHeader.getInvoiceDate(),true);
        GenericPrice gp = pdPrices.findPrice(12, specialSizeChargePriceLists, ih,invoiceHeader.getInvoiceDate());
        // -999 marks a missing price
        price = (gp == null? -999.0: gp.getPrice());
        return price;
    }


    @Override
    protected void setStatusAndAmountOnIssueHystory(InvoiceHeader invoiceHeader, Date endFreeDate, double price, IssueHistory ih, boolean excludeBP) {
        // The amount is price times quantity rounded to the currency's invoice decimals, or 0 when
        // the price is missing or budget protection is excluded. For example, price 2.50, quantity
        // 3 and 2 decimals give 7.50. The same value is stored as the issue's special size charge
        // price.
        ih.setAmount(price  != -999.0 && !excludeBP ? ABSUtil.round(price * ih.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()) : 0.);
        ih.setSpecialSizeChargePrice(ih.getAmount());

        // The branches are tried in order and the first match wins. An issue whose reason code is
        // not a special size charge reason and whose status is still 0 becomes 3. Otherwise, one
        // assigned before endFreeDate becomes 4, one without a price becomes 5, and one already at
        // 5 that now has a price goes back to 0. Any other status is left unchanged.
        if (!ih.getReasonCode().isSpecialSizeCharge() && ih.getSpecialSizeChargeStatus() == 0) {
            ih.setSpecialSizeChargeStatus((byte)3); 
        }
        else if (ABSUtil.compareSQLDates(ih.getAssignDate(),endFreeDate)<0)
        {
            // assigned before the end of the free period
            ih.setSpecialSizeChargeStatus((byte)4);	
        }
        else if (price  == -999.0) {
            ih.setSpecialSizeChargeStatus((byte)5);
        }
        else if (ih.getSpecialSizeChargeStatus() == 5) {
            ih.setSpecialSizeChargeStatus((byte)0);  
        }
    }

    @Override
    protected Date setEndFreeDate(Customer customer) {
        // The customer's active date ends the free period. Issues assigned before it get status 4
        // and are not summed into the totals.
        Date endFreeDate = customer.getDateActive();
        custInvGen.write_debugMessage(2, "End Free Date="+endFreeDate);
        return endFreeDate;
    }

    @Override
    protected void setBillQtyAndAmount(BusinessUnit processBU, HashMap<Long, Integer> billedQtyForProcessBU, HashMap<Long, Double> amountForProcessBU, IssueHistory ih, boolean excludeBP, double price) 
    {
        // processBU and the reason code are guarded against null only in this message; processBU
        // must be non-null for status 0 issues below.
        custInvGen.write_debugMessage(3, "Issue History ID="+ih.getID()+", QTY="+ih.getQuantity()+
                " ,processBU "+ ((processBU!=null) ? processBU.getID() : -1) +
                ", Price="+price+", ReasonCodeID="+ (((ih.getReasonCode() != null) ? ih.getReasonCode().getID() : -999)) + 
                ", STATUS="+ih.getSpecialSizeChargeStatus()+", ASSIGNDATE="+ih.getAssignDate());

        int billQty = 0;
        double amount = 0;
        //assuming that status was already set: start the grouping only if the status is 0 = to be invoiced.
        if (ih.getSpecialSizeChargeStatus() == 0) 
        {
            // Running totals are keyed by business unit ID. For example, unit 7 at quantity 2 and
            // amount 5.0, plus an issue of quantity 1 and amount 2.5, stores quantity 3 and amount
            // 7.5.
            if (billedQtyForProcessBU.get(processBU.getID()) != null){
                billQty = billedQtyForProcessBU.get(processBU.getID());
                amount = amountForProcessBU.get(processBU.getID());
            }
            else
            {
                billQty = 0;
                amount = 0;
            }
            amount += ih.getAmount();
            // With budget protection excluded the quantity is not counted, and the amount added is
            // 0 because setStatusAndAmountOnIssueHystory already zeroed it.
            billQty += (excludeBP? 0 : ih.getQuantity());
            billedQtyForProcessBU.put(processBU.getID(), billQty);
            amountForProcessBU.put(processBU.getID(), amount);
        }

    }

    @Override
    protected void setProcessedEntities(ArrayList issueLines) {
        // Records the given issue lines as the processed special size charge issue histories.
        invoiceEntities.getProcessedInvoiceEntities().setIssueHistoriesForSpecialSizeCharge(issueLines);
    }


    @Override
    protected boolean getDetailedValue(Customer customer) {
        // Always detailed, so lines are split per business unit; crateIssueHistoryPrepCharge also
        // forces detailed to true itself.
        return true;
    }

    @Override
    protected void crateIssueHistoryPrepCharge(Customer customer, InvoiceHeader invoiceHeader, WearerEmployment wEmployment, Date endFreeDate, ArrayList issueLines, ArrayList specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts, int billQty, double amount, boolean detailed, boolean priceNull,  BusinessUnit processBU,boolean excludeBudgetProtection,HashMap<Long, Integer> billedQtyForProcessBU,  HashMap amountForProcessBU) throws ServerArchipelException {
        // processBU, billQty, amount, priceNull and detailed are reassigned locally, and Java
        // passes them by value. The caller therefore sees only the changes made to the issue
        // histories, the two maps and the invoice header.
        Iterator it = issueLines.iterator();
        double price = -999.0;
        detailed = true;
        while (it.hasNext()) {
            IssueHistory ih = (IssueHistory) it.next();
            // An issue is processed only when it matches the given wearer employment: both have no
            // employment, or both have one with the same ID.
            boolean bOK = (((ih.getWearerEmployment() == null) && wEmployment==null) ||
                    ((ih.getWearerEmployment()!= null) && (wEmployment!=null)&&ih.getWearerEmployment().getID()==wEmployment.getID()));

            if (!bOK) {
                continue;
            }
            if (processBU == null)
            {
                // The first matching issue sets the business unit; no line is written yet.
                processBU = ih.getForBusinessUnit(); 
            }
            else
            {
                if (detailed)
                {
                    // A change of business unit closes the previous one. Its totals become a line
                    // if the rounded amount is non-zero, and the local totals are then reset.
                    if (processBU.getID() != ih.getForBusinessUnit().getID())
                    {
                        // create an invoice line.
                        if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0){
                            //if there is a value
                            InvoiceLine invLine =
                                    createProductInvoiceLine_DummyPLPC(
                                            invoiceEntities.getInvoiceLineTypes()
                                            .get(12), invoiceHeader, wEmployment, 
                                            "PREP CHARGE", 
                                            getInvLineDescription(
                                                    invoiceEntities.getInvoiceLineTypes().get(12),
                                                    customer.getLanguage(), null), 
                                                    0 , price, 0.0, 0, billQty,
                                                    0, true, null, null, null, 0.0, processBU.getID(), false);

                            // priceNull still holds the result for the last issue of the unit
                            // being closed, so the line shows -999 when that issue had no price
                            // and 0 otherwise.
                            invLine.setPrice(priceNull ? -999 : 0);
                            invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

                            // An emblem specification of 1 or 2 makes line type 1 the parent line
                            // type.
                            if (customer.getEmblemSpecification() == 1
                                    || customer.getEmblemSpecification() == 2) {
                                invLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(
                                        1));
                            }
                            // The utility bean is fetched from the context the first time it is
                            // needed.
                            if (iL_UtilityBean == null) iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);

                            iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);

                            setInvoiceLineTypeAndSubtype(invLine, customer);                            
                            invoiceHeader.getInvoiceLines().add(invLine);

                        }
                        billQty=  0 ;
                        amount = 0;
                        // For the new business unit, price restarts at 0 unless it still holds the
                        // -999.0 marker.
                        if (price != -999.0) price   = 0 ;  
                        //record the new BU
                        processBU = ih.getForBusinessUnit();
                    }
                }
            }
            double priceFound = findPrice(invoiceHeader, ih);
            // priceNull reflects only this issue's lookup, while price keeps the last price that
            // was found.
            if (priceFound == -999.0) priceNull = true;
            else priceNull = false;
            price = (priceFound != -999.0? priceFound: price); // so that if there are more than 1 Price Lists for the customer, and a later Price has Null , the previous not null Price is used
            boolean excludeBP = false;
            // An issue is excluded from budget protection only when the argument allows it, its
            // distribution point has garment budget protection, and the customer's product list
            // entry for this product and size also has garment budget protection.
            if(excludeBudgetProtection) {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), ih.getProduct().getID(), ih.getSizeDefinition().getID(), -1L);
                if(ih.getDistributionPoint()!=null&&ih.getDistributionPoint().getDistribPointBgProtection()!=null 
                        && ih.getDistributionPoint().getDistribPointBgProtection().isGarmentSetup()
                        && plpc!=null) {
                    if(plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentSetup()) {
                        excludeBP = true;
                    }
                }
            }
            // An issue without a price gets neither a status nor an amount and is not added to the
            // totals.
            if (!priceNull) {
                setStatusAndAmountOnIssueHystory(invoiceHeader, endFreeDate, price, ih, excludeBP);
                setBillQtyAndAmount( processBU,  billedQtyForProcessBU,  amountForProcessBU,  ih,  excludeBP,  price);
            }
            // Reloads the local totals from the maps so they include the issue just added; when
            // the maps have no entry for this unit, the previous values stay.
            if (billedQtyForProcessBU != null && !billedQtyForProcessBU.isEmpty()
                    && billedQtyForProcessBU.get(processBU.getID()) != null)
            {
                billQty = billedQtyForProcessBU.get(processBU.getID());
                amount = (Double) amountForProcessBU.get(processBU.getID());
            }
        }

        custInvGen.write_debugMessage(3, "processBU :"+ ((processBU!=null) ? processBU.getID() : -1) +
                " ,qty:"+((billedQtyForProcessBU != null && processBU != null && (billedQtyForProcessBU.get(processBU.getID())) != null) ? billedQtyForProcessBU.get(processBU.getID()) : 0 ));

        if (processBU != null && (billedQtyForProcessBU != null &&  (billedQtyForProcessBU.get(processBU.getID())) != null)) {
            //if there is a value and there is still the last BU (which was not created yet) to create

            billQty = billedQtyForProcessBU.get(processBU.getID());
            amount = (Double) amountForProcessBU.get(processBU.getID());

            if (ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0){//if there is a value

                // The closing line is created with type 34 and unit price 0, while lines written
                // inside the loop start from type 12 and may show -999. In both cases
                // setInvoiceLineTypeAndSubtype then sets the type from invoiceLineType.
                InvoiceLine invLine = createProductInvoiceLine_DummyPLPC(
                        invoiceEntities.getInvoiceLineTypes().get(34), invoiceHeader, 
                        wEmployment, 
                        "PREP CHARGE",
                        getInvLineDescription(invoiceEntities.getInvoiceLineTypes().get(34),
                                customer.getLanguage(), null), 
                                0 , price, 0.0, 0, billQty, 
                                0, true, null, null, null, 0.0, processBU.getID(), false);
                invLine.setPrice(0);
                invLine.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

                if (customer.getEmblemSpecification() == 1
                        || customer.getEmblemSpecification() == 2) {
                    invLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(
                            1));
                }   
                if (iL_UtilityBean == null) {
                    iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
                }
                setInvoiceLineTypeAndSubtype(invLine, customer);
                iL_UtilityBean.addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
                invoiceHeader.getInvoiceLines().add(invLine);

            }         
            billQty=  0 ;
            amount = 0;
            if (price != -999.0) price   = 0 ;  
        }
    }

}
