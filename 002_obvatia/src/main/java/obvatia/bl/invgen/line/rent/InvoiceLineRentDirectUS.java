/*
 * Builds the rent invoice lines for one product-list-per-customer entry (plpc), choosing the
 * quantity rule from its billing method, and for wearer-level garment rent from the customer's
 * garment rent specification. The quantity methods write inherited fields such as price,
 * deliveredAmount, deliveredAmountIncludingNoCharge, autoReplaceAmount, bExtend and delSchemeCode.
 * createRentLine then reads those fields, so the quantity step must run before it for the same
 * plpc. Each line that passes checkInvoiceLineData is appended to the header's line list with a
 * number from the invoiceEntities counter. When the plpc has SRC method 4 and the line is
 * extended, an auto-replacement line follows.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance on every lookup, so the mutable inherited
 * state (bExtend, firstLineExtend, autoReplaceAmount and the rest) belongs to the caller that
 * fetched it.
 */
@Service
@Scope(value = "prototype")
public class InvoiceLineRentDirectUS extends AbstractInvoiceLineRentGenerator
{
    /**
     * Creates a new instance of InvoiceLineRentDirectUS
     */
    public InvoiceLineRentDirectUS()
    {
        super(1,0);
    }
    
    /**
     * Rent by price frequency, in two steps. createRent_GarmentBM2_AND_LinenALLBM writes lines for
     * every price group except the one it visits last. It leaves that group's price, delivered
     * amount, delivery scheme code and extend flag in the inherited fields and returns its
     * quantity. createRentLine then builds the final line from those fields. That final line gets
     * no soil figures because null is passed, while the earlier lines do get them.
     */
    @Override
    public int doProcess_BM1_Frecuency(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO,ProductListPerCustomer plpc) throws ServerArchipelException 
    {
        // Is 0 when the plpc is not billing method 1, has no price frequency, has no standard
        // delivery lines, or has no billable line. createRentLine is still called with that 0.
        int billQty = createRent_GarmentBM2_AND_LinenALLBM(plpc, invoiceHeader, invoiceEntities,invoiceParametersForCustomerDTO);
        createRentLine(plpc, invoiceHeader, invoiceEntities, null, billQty);
        return billQty;
    }
    
    /**
     * Groups the billable standard delivery lines by the changes-per-week price of their delivery
     * frequency. It acts only for billing method 1 with rent price frequency; every other case
     * returns 0 without touching the inherited fields.
     */
    private int createRent_GarmentBM2_AND_LinenALLBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,InvoiceParametersForCustomerDTO param) throws ServerArchipelException
    {
        int billQuantity = 0;
        // A non-empty map switches the delivered amount on each line from deliveredAmount to
        // deliveredAmountIncludingNoCharge, whatever the extend state.
        HashMap<String,Integer> delAmountsPerScheme = custInvGen.getParam().getiLR_InvoiceEntities().getDelAmountsPerScheme();
        // Looked up by business unit, customer, product, size, finishing method and the invoice
        // date's day of week. It may be null, and each use below checks for that.
        SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(), invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
        if(plpc.getBillingMethod() == 1)
        {
            custInvGen.write_debugMessage(4,"standardDeliveryLines=" + (standardDeliveryLines==null ? 0 : standardDeliveryLines.size()));
            if(plpc.isRentPriceFrequency())
            {
                custInvGen.write_debugMessage(4,"Rent price frequency");
                // Maps price (a Double, -999.0 when no price was found) to the list of delivery
                // lines billed at it. Lines with no price therefore share a single group.
                HashMap sdlPerPrice = new HashMap();
                if(standardDeliveryLines!=null && standardDeliveryLines.size()!= 0)
                {
                    StandardDeliveryLine sdl;
                    // -1 means no frequency has been seen yet. A price lookup runs only when a
                    // billable line's frequency differs from the previous billable line's. With
                    // frequencies 2, 2, 3, 2 there are three lookups, and the second line joins
                    // the first line's list without one.
                    int frequency = -1;
                    ArrayList currentList = null;
                    Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
                    while(it.hasNext())
                    {
                        sdl = it.next();
                        // The frequency is read from the delivery scheme, so lines without one
                        // cannot be priced and are skipped.
                        if(sdl.getDeliveryScheme() == null)
                        {
                            continue;
                        }
                        if(iLR_UtilityBean.shouldBillRentFromSDL(custInvGen,sdl,invoiceHeader.getInvoiceDate(),false, true))
                        {
                            // Because the lookup is keyed only on a change of frequency, a
                            // following line with the same frequency reuses the current list. This
                            // holds even if that line's product, size or finishing method differs.
                            if(frequency==-1 || frequency!=sdl.getDeliveryScheme().getFrequency())
                            {
                                frequency = sdl.getDeliveryScheme().getFrequency();
                                // The price is read at the header's end date for the frequency and
                                // the line's product, size and finishing method, with a rent type
                                // that depends on whether the under-use module is on.
                                GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(plpc.getRentType(custInvGen.getSettingOrModule().hasUnderUseModule()),
                                        frequency, invoiceHeader.getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(),
                                        sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
                                        invoiceHeader.getEndDate(), false, false);
                                Double dprice = gPrice == null ? -999.0 : gPrice.getPrice();
                                // A different frequency can return a price that is already a key.
                                // In that case its lines join the existing list. For example,
                                // frequencies 1 and 2 both priced 4.50 end up in one list and one
                                // invoice line.
                                currentList = (ArrayList)sdlPerPrice.get(dprice);
                                if(currentList == null)
                                {
                                    currentList = new ArrayList();
                                }
                                sdlPerPrice.put(dprice,currentList);
                                custInvGen.write_debugMessage(4,"Frequency=" + frequency + ", Price=" + dprice);
                            }
                            // currentList is set before this point, because the first billable
                            // line always starts with frequency -1 and so runs the lookup above.
                            currentList.add(sdl);
                        }
                    }

                    // With nothing billable this returns 0 and the shared fields keep whatever
                    // they held before.
                    if(sdlPerPrice.size()==0)
                    {
                        return 0;
                    }

                    // The keys are copied into a list so that hasNext can tell when the group is
                    // the last one. HashMap iteration order is unspecified, so which price group
                    // is left to createRentLine is not fixed.
                    ArrayList<Double> dPrices = new ArrayList(sdlPerPrice.keySet());
                    Iterator<Double> enumIter = dPrices.iterator();
                    while(enumIter.hasNext())
                    {
                        Double dprice = enumIter.next();
                        // These assignments go to inherited fields, not locals, so after the loop
                        // they still hold the last group's values for createRentLine.
                        price = dprice == null ? -999.0 : dprice.doubleValue();
                        deliveredAmountIncludingNoCharge = iLR_UtilityBean.calculateDeliveredAmount((ArrayList) sdlPerPrice.get(dprice),delAmountsPerScheme,false);
                        billQuantity = iLR_UtilityBean.calculateRentQtyFromSDL(custInvGen,invoiceHeader.getInvoiceDate(),(ArrayList)sdlPerPrice.get(dprice));
                        delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(),(ArrayList)sdlPerPrice.get(dprice));
                        // With the delivery-days setting, extend follows whether the plpc is
                        // billed on the invoice date; otherwise it follows customer payment method
                        // 1. A true result is then narrowed by whether this group delivered on the
                        // invoice date.
                        bExtend = custInvGen.getSettingOrModule().isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1;
                        if(bExtend)
                        {
                            bExtend = iLR_UtilityBean.isDelivered(invoiceHeader.getInvoiceDate(),(ArrayList)sdlPerPrice.get(dprice));
                        }
                        // hasNext is false for the last group, so that group never produces a line
                        // here. All other groups still need checkInvoiceLineData to accept their
                        // price and quantity.
                        if(enumIter.hasNext() && iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber()))
                        {
                            // The delivered amount is deliveredAmountIncludingNoCharge for the
                            // first extended line or when the scheme map is non-empty; otherwise
                            // it is deliveredAmount, and both are truncated to int. The line type
                            // comes from invoice line type key 1.
                            InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(),
                                    plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, (int)((bExtend && firstLineExtend) || (delAmountsPerScheme!=null && delAmountsPerScheme.isEmpty()==false) ? deliveredAmountIncludingNoCharge : deliveredAmount), billQuantity, plpc.getInventoryInCirc(), bExtend, taxGroup, null, specialCharges,custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(),plpc,false);
                            // Only the first extended line takes the amount including no-charge
                            // deliveries. Later lines fall back to deliveredAmount unless the
                            // scheme map is non-empty.
                            if(bExtend && firstLineExtend)
                            {
                                firstLineExtend = false;
                            }
                            // getAndIncrementLastLineNumber gives each line added to the header a
                            // distinct, increasing number.
                            invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                            invoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                            invoiceLine.setDeliverySchemeCode(delSchemeCode);
                            if(soilResonability != null)
                            {
                                invoiceLine.setSoil1(soilResonability.getCurrentQty());
                                invoiceLine.setSoil2(soilResonability.getPickupQty1());
                                invoiceLine.setSoilAverage(soilResonability.getSoilAverage());
                            }
                            invoiceHeader.getInvoiceLines().add(invoiceLine);
                            // The auto-replacement bean is fetched from the container per line and
                            // builds its lines from this rent line and the same special charges.
                            if(plpc.getSrcMethod() == 4 && invoiceLine.isExtend())
                            {
                                InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main.getBean(InvoiceLineRentAutoReplacement.class);
                                invoiceLineRentAutoReplacement.doProcessBasedOnRent(plpc,invoiceLine,invoiceEntities,specialCharges,custSpecChargeAmounts,invoiceHeader);
                            }
                        }
                    }
                    // This is the quantity of the group visited last, which the caller passes on
                    // to createRentLine.
                    return billQuantity;
                }
            }
        }
        return billQuantity;
    }
            
    /**
     * Handles billing methods 2 and 3; for any other billing method the quantity stays 0. Billing
     * method 2 bills at least a minimum quantity depending on the min frequency. Billing method 3
     * bills on-site or circulating inventory. Every path ends in createRentLine with this method's
     * soil reasonability.
     */
    @Override
    public void doProcess_otherBM(ProductListPerCustomer plpc,InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,InvoiceParametersForCustomerDTO param) throws ServerArchipelException
    {
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        int billQuantity = 0;
        SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(), invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
        if(plpc.getBillingMethod() == 2)
        {
            // With the SRC rent module, a positive SRC method and delivered replacement quantity,
            // auto-replaced pieces are taken out of the delivered amount first. For example, 12
            // delivered with 2 auto-replaced leaves 10 for every check below.
            if(custInvGen.getSettingOrModule().isModuleSRCRENT() && plpc.getSrcMethod()>0 && plpc.isDeliverReplaceQty())
            {
                deliveredAmount -= autoReplaceAmount;
            }
            // The delivery scheme code comes from the inherited standard delivery lines and is
            // stored in the shared field that createRentLine writes onto the line.
            delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(),standardDeliveryLines);
            int alreadyBilledAmount = 0;
            custInvGen.write_debugMessage(4,"Rent based on min");
            custInvGen.write_debugMessage(4,"standardDeliveryLines=" + (standardDeliveryLines==null ? 0 : standardDeliveryLines.size()));
            boolean billDeliveredAmt_YN = false;
            // Decides whether the minimum rule applies. Any min frequency not listed leaves the
            // flag false, so the plain delivered amount is billed.
            switch(plpc.getMinFrequency())
            {
                case 1 :
                    // Min frequency 1 needs a delivery on the invoice date that is also the last
                    // delivery of its week.
                    billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
                    billDeliveredAmt_YN = billDeliveredAmt_YN && plpc.isDateLastDeliveryOfWeek(invoiceHeader.getInvoiceDate());
                    break;
                case 2:
                    // If the plpc has a delivery scheme, the delivered-on-date result is replaced
                    // by whether this ISO-style year and week is a delivery week for the scheme's
                    // frequency and offset. It is replaced, not combined.
                    billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
                    int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
                    int week = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
                    if(plpc.getDeeDeliveryScheme() != null)
                    {
                        billDeliveredAmt_YN = DeliverySchemeProcedures.isWeekDeliveryWeek(year,
                                week,
                                plpc.getDeeDeliveryScheme().getFrequency(),
                                plpc.getDeeDeliveryScheme().getOffsetWeek()
                        );
                    }
                    break;
                case 4:
                    // Compares deliveredAmount after the auto-replacement deduction above, so a
                    // delivery made only of replacements does not trigger the minimum.
                    billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
                    billDeliveredAmt_YN = billDeliveredAmt_YN && deliveredAmount>autoReplaceAmount;
                    break;
                case 5:
                    billDeliveredAmt_YN = plpc.isDeliveredOnDate(invoiceHeader.getInvoiceDate());
                    // Without a delivery scheme, min frequency 5 cannot test delivery weeks. The
                    // plpc is switched to 4 for the rest of this run, so later checks for 5, which
                    // read the scheme, are skipped and the case-4 rule applies.
                    if(plpc.getDeeDeliveryScheme()==null)
                    {
                            custInvGen.write_warningLOG("Customer "+invoiceHeader.getCustomer().getNumber()+": "+"No delivery scheme is set in product list per customer for product"+plpc.getProduct().getCode()+", size "+plpc.getSizeDefinition().getCode()+", finishing method "+plpc.getFinishingMethod().getCode()+"!");
                            plpc.setMinFrequency(4);
                            billDeliveredAmt_YN = billDeliveredAmt_YN && (deliveredAmount>autoReplaceAmount);
                    }
                    break;
            }
            if(billDeliveredAmt_YN)
            {
                // Only daily minimums subtract what was already billed between the inherited
                // startDayOfWeek and endDayOfWeek.
                if(plpc.getMinFrequency()==1)         // daily
                {
                    alreadyBilledAmount = pdInvoiceLine.getBilledAmountRentGenerated(invoiceHeader.getCustomer().getID(),
                                                                                     plpc.getProduct().getID(),
                                                                                     plpc.getSizeDefinition().getID(),
                                                                                     plpc.getFinishingMethod().getID(),
                                                                                     startDayOfWeek,endDayOfWeek,true);
                }
                // When this plpc was converted from another product during the past week and has
                // conversion lines, the source plpc's billed amount in the same week also counts
                // against the minimum.
                if(plpc.getBillingMethod() == 2 && plpc.getMinFrequency() == 1 && pdProductListPerCustomer.existMultipleProductDeliveryDays(plpc.getID()) && pdProductListPerCustomer.isProductConversionInThePastWeek(plpc.getProduct().getID(),customer.getID(),invoiceHeader.getInvoiceDate()) && pdProductListPerCustomer.existProductConversionLines(plpc.getID(),invoiceHeader.getInvoiceDate()))
                {
                    ProductListPerCustomer sourcePLPC = pdProductListPerCustomer.retrieveProductConversionSourcePLPC(plpc.getID(),invoiceHeader.getInvoiceDate());
                    if(sourcePLPC != null)
                    {
                        alreadyBilledAmount += pdInvoiceLine.getBilledAmountRentGenerated(customer.getID(), sourcePLPC.getProduct().getID(), sourcePLPC.getSizeDefinition().getID(), sourcePLPC.getFinishingMethod().getID(), startDayOfWeek, endDayOfWeek, true);
                    }
                }
                // A negative billed total (for example, after credits) is clamped so it can never
                // raise the minimum.
                if(alreadyBilledAmount < 0)
                {
                    alreadyBilledAmount = 0;
                }
                custInvGen.write_debugMessage(4,"Already billed " + alreadyBilledAmount + " in " + startDayOfWeek + "/" + endDayOfWeek);
                int minQuantity = plpc.getMinQuantityToInvoice();
                // With charge replacement setting 2, auto-replaced pieces are added to the minimum
                // when no separate replacement line can take them. That is the case when price 3
                // is zero, line type 8 is missing, the plpc should not invoice type 8, or the
                // merchandise type is not 1.
                if(custInvGen.getSettingOrModule().getChargeReplacement()== 2)
                {
                    if(plpc.isPriceZero(3) || invoiceEntities.getInvoiceLineTypes().get(8) == null || !plpc.shouldInvoice(8, 0) || plpc.getProduct().getTypeOfMerchandise()!=1)
                    {
                        minQuantity += autoReplaceAmount;
                        if(plpc.getMinFrequency()!= 4)
                        {
                            custInvGen.write_warningLOG("Customer "+customer.getNumber()+": "+"Charge replacement system setting is on, but min frequency is "+plpc.getMinFrequency()+"");
                        }
                    }
                }

                // With delivery days, a daily-minimum plpc billed today also counts this week's
                // earlier amounts (flag false) as delivered before the comparison below.
                if(custInvGen.getSettingOrModule().isDeliveryDaysUS() && plpc.getMinFrequency()==1 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
                {
                    deliveredAmount += pdInvoiceLine.getBilledAmountRentGenerated(customer.getID(),plpc.getProduct().getID() ,plpc.getSizeDefinition().getID(),
                            plpc.getFinishingMethod().getID(),startDayOfWeek,endDayOfWeek,false);
                }
                // Bills the larger of the remaining minimum and the delivered amount. With a
                // minimum of 20, 8 already billed and 10 delivered this is max(12, 10) = 12; with
                // 15 delivered it is 15.
                billQuantity = (int)Math.max(minQuantity-alreadyBilledAmount,deliveredAmount);
                // Min frequency 4 bills only on an actual delivery, so nothing is billed when
                // nothing was delivered.
                if(plpc.getMinFrequency()==4 && deliveredAmount<=0)
                {
                    billQuantity = 0;
                }
                // Min frequency 5 bills nothing outside the scheme's delivery weeks. Inside one,
                // it needs either billing on the invoice date (delivery-days setting) or a
                // customer delivery on this weekday for the scheme and merchandise type. Clearing
                // bExtend here also clears extend in createRentLine, which narrows min-frequency-5
                // lines by it.
                if(plpc.getMinFrequency()==5)
                {
                    int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getInvoiceDate());
                    int week = ABSUtil.getWeekNumber(invoiceHeader.getInvoiceDate());
                    boolean isWeekDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(year,
                            week,
                            plpc.getDeeDeliveryScheme().getFrequency(),
                            plpc.getDeeDeliveryScheme().getOffsetWeek()
                    );
                    if(!isWeekDeliveryWeek)
                    {
                        billQuantity = 0;
                        bExtend = false;
                    }
                    else if(custInvGen.getSettingOrModule().isDeliveryDaysUS())
                    {
                          if(!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
                          {
                              billQuantity = 0;
                              bExtend = false;
                          }
                    }
                    else
                    {
                        int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
                        boolean isCustDelivered =  pdCustomerDeliveryScheme.isCustomerDeliveredOnDay(invoiceHeader.getCustomer().getID(), plpc.getDeeDeliveryScheme().getID(), plpc.getProduct().getTypeOfMerchandise(), day);
                        if(!isCustDelivered)
                        {
                            billQuantity = 0;
                            bExtend = false;
                        }
                    }
                }
            }
            else
            {
                // When the minimum rule does not apply, the (possibly reduced) delivered amount is
                // billed as is.
                billQuantity = (int)deliveredAmount;
            }
            // This overrides every result above. For example, 10 delivered less 3 auto-replaced
            // bills 7, and it uses deliveredAmount after any earlier deduction.
            if(plpc.isAutoReplacementDifference())
            {
                billQuantity = (int)(deliveredAmount - autoReplaceAmount);
            }

            boolean tempDelStopDefined = false;
            // A temporary delivery stop on the product (distribution point -1) zeroes both the
            // quantity and autoReplaceAmount. Zeroing the latter keeps createRentLine from adding
            // replacements back.
            if(custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting() == 1 && custInvGen.getSettingOrModule().isDeliveryDaysUS())
            {
                tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1 , invoiceHeader.getInvoiceDate());
                if(tempDelStopDefined)
                {
                    billQuantity = 0;
                    autoReplaceAmount = 0;
                }
            }
        }
        else if(plpc.getBillingMethod() == 3)
        {
            delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(), standardDeliveryLines);
            // Inventory billing type 3 bills the on-site inventory quantity at the invoice date
            // when on-site inventory recording is on. Otherwise it only logs and leaves the
            // quantity at 0.
            if(plpc.getInventoryBillingType() == 3)
            {
                if (custInvGen.getSettingOrModule().isRecOnSiteInventory())
                {
                    billQuantity = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(),invoiceHeader.getInvoiceDate());
                }
                else
                {
                    custInvGen.write_processLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + "On-Site Inventory Only for Product" + " " + plpc.getProduct().getCode() + "," + " " + "Size" + " " + plpc.getSizeDefinition().getCode() + "," + " " + "Finishing Method" + " " + plpc.getFinishingMethod().getCode());
                }
            }
            else
            {
                // Any other inventory billing type bills the plpc's circulating inventory.
                billQuantity = plpc.getInventoryInCirc();
            }
        }
        createRentLine(plpc,invoiceHeader,invoiceEntities,soilResonability,billQuantity);
    }
    
    /**
     * Builds one rent line from the given quantity plus the inherited price, discount, delivered
     * amounts, extend flags and delivery scheme code, then adds it to the header. It is shared by
     * the billing-method-1 and other-billing-method paths, so those must set the fields first.
     */
    protected void createRentLine(ProductListPerCustomer plpc,InvoiceHeader invoiceHeader,InvoiceEntities invoiceEntities,SoilReasonability soilResonability,int billQuantity) throws ServerArchipelException
    {
        // SRC rent charging adds auto-replaced pieces to the rent quantity for merchandise type 1
        // billed on the invoice date. A product-level temporary delivery stop then zeroes both
        // again.
        if(plpc.getProduct().getTypeOfMerchandise() == 1 && custInvGen.getSettingOrModule().isModuleSRCRENT() && plpc.getSrcMethod()!= 0 && plpc.getSrcChargeRent() == 1 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
        {
            billQuantity += autoReplaceAmount;
            boolean tempDelStopDefined = false;
            if(custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting() == 1 && custInvGen.getSettingOrModule().isDeliveryDaysUS())
            {
                tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1 , invoiceHeader.getInvoiceDate());
                if(tempDelStopDefined)
                {
                    billQuantity = 0;
                    autoReplaceAmount = 0;
                }
            }
        }

        HashMap delAmountsPerScheme = (HashMap)custInvGen.getParam().getiLR_InvoiceEntities().getDelAmountsPerScheme();
        // Nothing is added when the price and quantity fail validation. This includes the
        // quantities of 0 that some callers pass.
        if(iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", invoiceHeader.getCustomer().getNumber()))
        {
            // extend starts from the delivery-days or payment-method rule. For billing method 1,
            // and for billing method 2 with min frequency 5, a true value is replaced by bExtend.
            // The result is extend AND bExtend, so true with bExtend false gives false.
            boolean extend = custInvGen.getSettingOrModule().isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1;
            if((plpc.getBillingMethod() == 1 && extend) || (plpc.getBillingMethod() == 2 && plpc.getMinFrequency() == 5 && extend))
            {
                extend = bExtend;
            }
            // Delivered quantity on the line: billQuantity for billing method 2 with
            // auto-replacement difference; otherwise deliveredAmountIncludingNoCharge for the
            // first extended line or a non-empty scheme map; otherwise 0. firstLineExtend is read
            // but not cleared here.
            InvoiceLineProduct rentInvoiceLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(),
                    plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, ((plpc.getBillingMethod() == 2 && plpc.isAutoReplacementDifference()) ? billQuantity : ((bExtend && firstLineExtend) || (delAmountsPerScheme!=null && delAmountsPerScheme.isEmpty()==false))  ? deliveredAmountIncludingNoCharge : 0), billQuantity, plpc.getInventoryInCirc(), extend, taxGroup, null, specialCharges,custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(),plpc,false);
            rentInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            rentInvoiceLine.setDeliverySchemeCode(delSchemeCode);
            // Only billing method 2 carries the minimum quantity and minimum turnaround onto the
            // line.
            if(plpc.getBillingMethod() == 2)
            {
                rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
                rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
            }
            if(soilResonability != null)
            {
                rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
                rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
                rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
            }
            setSpecialSizeGroupPrice(rentInvoiceLine, plpc, invoiceHeader, 2);
            invoiceHeader.getInvoiceLines().add(rentInvoiceLine);
            // Same auto-replacement follow-up as the grouped lines, using this line as its base.
            if(plpc.getSrcMethod() == 4 && rentInvoiceLine.isExtend())
            {
                InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main.getBean(InvoiceLineRentAutoReplacement.class);
                invoiceLineRentAutoReplacement.doProcessBasedOnRent(plpc,rentInvoiceLine,invoiceEntities,specialCharges,custSpecChargeAmounts,invoiceHeader);
            }
        }
    }

    /**
     * Bills the on-site inventory quantity at the invoice date, with plpc price and discount index
     * 2. It does nothing except log a warning when on-site inventory recording is off.
     */
    @Override
    public void doProcess_BM3(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,InvoiceParametersForCustomerDTO param) throws ServerArchipelException
    {
        if(!custInvGen.getSettingOrModule().isRecOnSiteInventory())
        {
            custInvGen.write_warningLOG("\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": " + "On-Site Inventory Only for Product" + " " + plpc.getProduct().getCode() + "," + " " + "Size" + " " + plpc.getSizeDefinition().getCode() + "," + " " + "Finishing Method" + " " + plpc.getFinishingMethod().getCode());
            return;
        }
        // These locals shadow the inherited customer, price, discount and bExtend, so this method
        // neither reads nor changes those fields.
        Customer customer = invoiceHeader.getCustomer();
        SoilReasonability soilResonability = pdSoilTicketLine.getSoilReasonability(session.getCurrentBusinessUnit().getID(), customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate()));
        int billQuantity = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpc.getID(),invoiceHeader.getInvoiceDate());
        double price = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);
        boolean bExtend = true;

        if(iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), price, billQuantity, "Rent", customer.getNumber()))
        {
            boolean extend = custInvGen.getSettingOrModule().isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1;
            if(plpc.getBillingMethod() == 1 && extend)
            {
                extend = bExtend;
            }
            // The delivered quantity is the per-inventory delivered quantity when that module is
            // on; otherwise it is deliveredAmountIncludingNoCharge.
            InvoiceLineProduct rentInvoiceLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(),
                    plpc.getFinishingMethod(), plpc.getCustomCode(),plpc.getCustomDescription(),plpc.getBillingMethod(), plpc.getSoilCountMethod(),price,discount,(custInvGen.getSettingOrModule().isModuleDeliveredQtyPerInventory() ? deliveredQtyPerInventory : deliveredAmountIncludingNoCharge), billQuantity, plpc.getInventoryInCirc(), extend, taxGroup,null,specialCharges,custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc,false);
            rentInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
            rentInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());

            if(plpc.getBillingMethod() == 2)
            {
                rentInvoiceLine.setMinQuantity(plpc.getMinimumQuantity());
                rentInvoiceLine.setMinPercentage(plpc.getMinimumTurnAround());
            }
            if(soilResonability != null)
            {
                rentInvoiceLine.setSoil1(soilResonability.getCurrentQty());
                rentInvoiceLine.setSoil2(soilResonability.getPickupQty1());
                rentInvoiceLine.setSoilAverage(soilResonability.getSoilAverage());
            }
            setSpecialSizeGroupPrice(rentInvoiceLine, plpc, invoiceHeader, 2);
            invoiceHeader.getInvoiceLines().add(rentInvoiceLine);
            // With per-inventory delivered quantities, every wearer inventory in the customer's
            // initial collection is recorded as processed for delivered quantity, not only those
            // matching this plpc.
            if(this.isDeliveredQtyPerInventory)
            {
                ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>)custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);
                invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventoriesForDeliveredQty().addAll(wearerInventories);
            }
            if(plpc.getSrcMethod()== 4 && rentInvoiceLine.isExtend())
            {
                InvoiceLineRentAutoReplacement invoiceLineRentAutoReplacement = Main.getBean(InvoiceLineRentAutoReplacement.class);
                invoiceLineRentAutoReplacement.doProcessBasedOnRent(plpc,rentInvoiceLine,invoiceEntities,specialCharges,custSpecChargeAmounts,invoiceHeader);
            }
        }
    }

    /**
     * Creates wearer-level garment rent lines from the customer's wearer inventories. Garment rent
     * specifications 1 and 2 give one line per wearer inventory; specification 2 merges into or
     * inserts beside a matching line. Specification 4 sums all matching inventories into one line,
     * while 3 and 5 create nothing here. Handled inventories are removed from the working list,
     * and the rest are passed to reduceDataToProcess.
     */
    @Override
    public void doProcessGarmentRentInvLinesPerPLPC(InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceParametersForCustomerDTO param) throws ServerArchipelException
    {
        ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>)custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);
        // A null or empty collection ends here, before the processed-inventory lists are touched.
        if(wearerInventories == null || wearerInventories.size() == 0)
        {
            return;
        }

        if( customer.getGarmentRentSpecification()== 3 || customer.getGarmentRentSpecification()== 5)
        {
            return;
        }
        else
        {
            custInvGen.write_debugMessage(5,"GRSPEC="+customer.getGarmentRentSpecification()+" Product="+plpc.getProduct().getID()+", Size="+plpc.getSizeDefinition().getID()+", FinMethod="+plpc.getFinishingMethod().getID());
            int billedQty;
            int deliveredQty;
            WearerInventory wInventory;
            InvoiceLineProduct prodInvLine;
            Date tempStartDate = null;
            Date tempEndDate = null;
            boolean hasInvoicedSwingSuit = false;
            int bm2TemporaryStopRentSetting = custInvGen.getSettingOrModule().getBm2TemporaryStopRentSetting();
            boolean dataOk;
            boolean tempDelStopDefined;
            boolean hasUnderUse = custInvGen.getSettingOrModule().hasUnderUseModule();
            boolean forCompanyWMU = custInvGen.getSettingOrModule().isForCompanyWMU();
            boolean considerLine;
            boolean isSetForCustomGarmentCharge = false;
            boolean chargeReplacedProduct = custInvGen.getSettingOrModule().isChargeReplacedProduct();
            InvoiceLineProduct ilCGC;
            // Custom garment charge lines are possible only when line type 34 exists, the module
            // is on and the customer has the flag. The plpc's residual value scheme is loaded then
            // because the charge price divides by its calculation weeks.
            if(invoiceEntities.getInvoiceLineTypes().get(34) != null && custInvGen.getSettingOrModule().isModuleCustomGarmentCharge() && customer.isCustomGarmentCharge() == true)
            {
                isSetForCustomGarmentCharge = true;
                if(plpc.getResidualValueScheme() != null)
                {
                    pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
                }
            }
            // Filled during the loop and appended to the invoice entities' processed lists after
            // both branches. Specification values other than 1, 2 and 4 append them empty.
            ArrayList<WearerInventory> processedWearerInventoriesForDeliveredQty = new ArrayList<WearerInventory>();
            ArrayList<WearerInventory> processedWearerInventories = new ArrayList<WearerInventory>();
            if(customer.getGarmentRentSpecification()== 1 || customer.getGarmentRentSpecification()== 2)
            {
                Iterator<WearerInventory> it = wearerInventories.iterator();
                while(it.hasNext())
                {
                    wInventory = it.next();
                    // The loss-charged quantity is loaded for every inventory in the list before
                    // filtering, including those of other products, and is then used as the
                    // returned amount in circulation - loss.
                    boolean chargeLossBasedOnStay = custInvGen.getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY")==1;
                    wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInventory.getID(), chargeLossBasedOnStay));
                    // The inventory must match the plpc's product, size and finishing method, and
                    // must either be in circulation, be on invoice type 9, or meet the AUS billing
                    // conditions. When replaced products are charged, its replacement flag must
                    // also be null or "Y".
                    if(iL_UtilityBean.lineBelongToPLPC(plpc,wInventory.getProduct(),wInventory.getSizeDefinition(),wInventory.getFinishingMethod()) && (wInventory.getCircInventory()!=0 || invoiceHeader.getInvoiceType() == 9 || (custInvGen.getSettingOrModule().isAUS() && ((plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2) || plpc.getBillingMethod() == 1))) && (!chargeReplacedProduct || (chargeReplacedProduct && (wInventory.getReplStillToBeCharged()== null || wInventory.getReplStillToBeCharged().equals("Y")))))
                    {
                        custInvGen.write_debugMessage(6,"WInventory="+wInventory.getID()+" Product="+wInventory.getProduct().getID()+", Size="+wInventory.getSizeDefinition().getID()+", FinMethod="+wInventory.getFinishingMethod().getID()+", winv.circ="+wInventory.getCircInventory()+", winv.loss="+wInventory.getLossChargedQty()+", winv.changes="+wInventory.getChangesPerWeek());
                        considerLine = true;
                        boolean hasTempRentStop = false;
                        ArrayList<Long> notInvoicedReplacingWI = (ArrayList<Long>)custInvGen.getInitialCollection(CustomerCollection.REPL_WI_ID);

                        // An inventory in this list is skipped with continue, which also skips the
                        // removal at the loop's end, so it stays in the list passed to
                        // reduceDataToProcess.
                        if(notInvoicedReplacingWI.size()>0 && notInvoicedReplacingWI.contains(wInventory.getID()))
                        {
                            custInvGen.write_debugMessage(6,"Not invoiced processed WI"+wInventory.getID());
                            continue;
                        }
                        else if("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct)
                        {
                            long replWiID=pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
                            if(replWiID > 0)
                            {
                                considerLine=notInvoicedReplacingWI.contains(replWiID);
                                if(!considerLine)
                                {
                                    if((plpc.getBillingMethod() == 3 && wInventory.getMaxInventory()>0 && wInventory.getOldMaxInventory()>0 && wInventory.getOldMaxInventory()!=wInventory.getMaxInventory()) || (plpc.getBillingMethod()== 1 && wInventory.getChangesPerWeek()>0 && wInventory.getOldChangesPerWeek()>0 && wInventory.getChangesPerWeek()!=wInventory.getOldChangesPerWeek()))
                                    {
                                        wInventory.setReplStillToBeCharged(null);
                                        considerLine = true;
                                    }
                                    else
                                    {
                                        wInventory.setReplStillToBeCharged("N");
                                    }
                                    wInventory.setStore_replStillToBeCharged(true);
                                }
                            }
                        }
                        else if(!chargeReplacedProduct)
                        {
                            long replWiID=pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(),true);
                            custInvGen.write_debugMessage(6,"    Found workorder for replacement "+replWiID+")");
                            if(replWiID>0 && (wInventory.getCircInventory() - wInventory.getLossChargedQty()) < 0)
                            {
                                custInvGen.write_debugMessage(6,"Not invoiced replaced"+wInventory.getID());
                                continue;
                            }
                            // Unless the AMM custom module is on, an inventory counts only on
                            // invoice type 9 or when items issued against it are still in
                            // circulation.
                            if(custInvGen.getSettingOrModule().isModuleAMMCustom() == false)
                            {
                                considerLine = invoiceHeader.getInvoiceType()==9 || pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
                                if(!considerLine)
                                {
                                    custInvGen.write_debugMessage(6,"    WInv not considered because there is no unique or non unique item in circulation issued based on it");
                                }
                            }
                        }
                        // For merchandise type 2 with changes per week under replaced-product
                        // charging, circulation minus loss may be zero but not negative (invoice
                        // type 9 excepted), and circulating items are still required.
                        if(plpc.getProduct().getTypeOfMerchandise()==2 && plpc.getBillingMethod()== 1 && plpc.isChangesPerWeek() && considerLine && chargeReplacedProduct)
                        {
                            considerLine = (wInventory.getCircInventory() - wInventory.getLossChargedQty()) >= 0 || invoiceHeader.getInvoiceType()==9;
                            if(!considerLine)
                            {
                                custInvGen.write_debugMessage(6,"    WInv not considered because CircInventory(" + wInventory.getCircInventory() + ") <= ReturnedQty (" + wInventory.getLossChargedQty() + ")");
                            }
                            else
                            {
                                considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
                                if(!considerLine)
                                {
                                    custInvGen.write_debugMessage(6,"    WInv not considered because there is no unique or non unique item in circulation issued based on it");
                                }
                            }
                        }
                        if(forCompanyWMU)
                        {
                            // if the wInventory's temporary rent stop start and end dates are assigned and are in the range of the invoice date, then the invoice line should be marked as no extend.
                            tempStartDate = wInventory.getTemporaryRentStopStartDate();
                            tempEndDate = wInventory.getTemporaryRentStopEndDate();

                            // The stop covers the invoice date when start <= invoice date <= end,
                            // with both ends inclusive, and both dates must be set.
                            if(tempStartDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(),invoiceHeader.getInvoiceDate()) <= 0 && ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(),invoiceHeader.getInvoiceDate())>=0)
                            {
                                hasTempRentStop = true;
                            }
                        }
                        tempDelStopDefined = false;
                        // For billing method 3 a delivery stop at the wearer's distribution point
                        // blocks the line. The inventory is still removed from the list at the
                        // loop's end.
                        if(plpc.getBillingMethod() == 3)
                        {
                            tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID() , invoiceHeader.getInvoiceDate());
                        }

                        if(considerLine && !tempDelStopDefined)
                        {
                            billedQty = 0;
                            deliveredQty = 0;
                            if(isDeliveredQtyPerInventory)
                            {
                                deliveredQty = wInventory.getDeliveredQtyPerInventory();
                            }
                            else
                            {
                                // Delivered scans are counted per wearer employment, customer,
                                // product and the inventory's size, but with the plpc's finishing
                                // method.
                                deliveredQty = pdDeliveryScan.getRealDeliveredQty(wInventory.getWearerEmployment().getID(),invoiceHeader.getCustomer().getID(),wInventory.getProduct().getID(),wInventory.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),false, deliveryNotes);
                            }
                            custInvGen.write_debugMessage(6,"Delqty=" + deliveredQty);

                            if(plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek())
                            {
                                // A replaced inventory still to be charged bills its old changes
                                // per week when replaced products are charged, else 0. A swing
                                // suit adds 1, and over-use raises the quantity to the delivered
                                // count. For example, 3 changes plus a swing suit gives 4, and 6
                                // delivered with over-use charging gives 6.
                                billedQty = "Y".equals(wInventory.getReplStillToBeCharged()) ? (chargeReplacedProduct ? wInventory.getOldChangesPerWeek() : 0) : wInventory.getChangesPerWeek();
                                if(wInventory.getSwingSuitStatus() == 1)
                                {
                                    billedQty += 1;
                                    hasInvoicedSwingSuit = true;
                                }
                                if(plpc.isChargeOverUse() && billedQty < deliveredQty)
                                {
                                    billedQty = deliveredQty;
                                }
                            }
                            else
                            {
                                if(plpc.getInventoryBillingType() == 1)
                                {
                                    // Inventory billing type 1 bills circulation minus loss, for
                                    // example 5 - 1 = 4. On invoice type 9 with nothing in
                                    // circulation it bills the maximum inventory instead. Type 2
                                    // bills the maximum, or the old maximum or 0 for a flagged
                                    // replacement, and any other type leaves 0.
                                    billedQty = invoiceHeader.getInvoiceType()== 9 && wInventory.getCircInventory()==0  ? wInventory.getMaxInventory() : wInventory.getCircInventory() - wInventory.getLossChargedQty();
                                }
                                else if(plpc.getInventoryBillingType() == 2)    // Max inventory
                                {
                                    billedQty = "Y".equals(wInventory.getReplStillToBeCharged()) ?  (chargeReplacedProduct ? wInventory.getOldMaxInventory() : 0) : wInventory.getMaxInventory();
                                }
                                if(wInventory.getSwingSuitStatus()==1 && plpc.getBillingMethod()== 1)
                                {
                                    billedQty+=1;
                                    hasInvoicedSwingSuit = true;
                                }
                            }

                            // A product-level temporary stop zeroes the quantity but still lets a
                            // line be created, unlike the distribution point stop checked earlier.
                            tempDelStopDefined = false;
                            if(bm2TemporaryStopRentSetting == 1 && custInvGen.getSettingOrModule().isDeliveryDaysUS())
                            {
                                tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1 , invoiceHeader.getInvoiceDate());
                                if(tempDelStopDefined)
                                {
                                    billedQty = 0;
                                }
                            }
                            // A price set on the wearer inventory wins. Otherwise -999 is kept
                            // unless a rent-type lookup finds a price: size-billing-group
                            // surcharge pricing or plpc price 2 for rent types 1, 5 and 7, and the
                            // changes-per-week price for rent type 2.
                            double price = wInventory.getActualPrice() != null ? wInventory.getActualPrice().getPrice() : -999;
                            if(price == -999)
                            {
                                if(plpc.getRentType(hasUnderUse) == 1 || plpc.getRentType(hasUnderUse) == 5 || plpc.getRentType(hasUnderUse) == 7)
                                {
                                    boolean shouldChargeSpecialRentPrice = custInvGen.getSettingOrModule().isModuleChargeSpecialSize() && customer.isUseProdSizeSurchargePricing();
                                    if(shouldChargeSpecialRentPrice)
                                    {
                                        // The lookup needs the wearer's size, so a copy of the
                                        // plpc is changed instead of the plpc shared by all
                                        // inventories.
                                        ProductListPerCustomer plpcCopy = (ProductListPerCustomer)plpc.makeCopy();
                                        plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
                                        GenericRentPrice grp = pdPrices.findRentPriceBySizeBillingGroup(plpcCopy,invoiceHeader.getInvoiceDate());
                                        if(grp != null)
                                        {
                                            price = grp.getPrice();
                                        }
                                    }
                                    else
                                    {
                                        price=plpc.getCurrentPriceValue(2);
                                    }
                                }
                                if(plpc.getRentType(hasUnderUse) == 2)
                                {
                                    GenericRentPrice grp = pdPrices.findChangesPerWeekPrice(2,
                                            chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged()) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek(),
                                            customer.getID(),
                                            plpc.getProduct().getID(),
                                            wInventory.getSizeDefinition().getID(),
                                            plpc.getFinishingMethod().getID(),
                                            invoiceHeader.getInvoiceDate(),
                                            custInvGen.getSettingOrModule().getChangesPerWeekPricing() == 0,
                                            true);
                                    if(grp!=null)
                                    {
                                        price = grp.getPrice();
                                    }
                                }
                            }
                            double discount = plpc.getCurrentDiscountValue(2);
                            dataOk = true;
                            // Only specification 1 validates price and quantity. Specification 2
                            // is dropped only for a temporary rent stop when the wearer has
                            // another inventory employment overlapping the stop period.
                            if(customer.getGarmentRentSpecification()== 1)
                            {
                                dataOk = iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(),price,billedQty, "Rent",customer.getNumber());
                            }
                            if(forCompanyWMU && customer.getGarmentRentSpecification()== 2 && hasTempRentStop && pdWearerInventory.existsOtherWearerInvEmployment(wInventory.getWearerEmployment().getID(),invoiceHeader.getInvoiceDate(),tempStartDate,tempEndDate))
                            {
                                dataOk = false;
                            }
                            if(dataOk)
                            {
                                invoiceEntities.getSizeDefinitionFromList(wInventory.getSizeDefinition());
                                iL_UtilityBean.updateStrDescription(wInventory.getSizeDefinition(),invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
                                if(this.isDeliveredQtyPerInventory)
                                {
                                    processedWearerInventoriesForDeliveredQty.add(wInventory);
                                }
                                if(wInventory.getSwingSuitStatus() == 1 && plpc.getBillingMethod() == 1)
                                {
                                    processedWearerInventories.add(wInventory);
                                }
                                // The description becomes "RENT STOP SINCE" plus the stop start
                                // date during a stop. The inventory column is the (old) maximum
                                // inventory for billing method 1 under one specific database code,
                                // and circulation minus loss otherwise. Extend follows the
                                // delivery-days or payment-method rule.
                                prodInvLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader,plpc.getProduct(),
                                                                                                wInventory.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                                                                                                (forCompanyWMU && hasTempRentStop) ? "RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : plpc.getCustomDescription(),
                                                                                                plpc.getBillingMethod(),plpc.getSoilCountMethod(),price,discount,deliveredQty,
                                                                                                billedQty,
                                                                                                plpc.getBillingMethod()==1 && "PCO".equals(AppServer.getInstance().getDatabaseCode()) ?
                                                                                                        (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged())) ? wInventory.getOldMaxInventory(): wInventory.getMaxInventory()
                                                                                                        :
                                                                                                    (invoiceHeader.getInvoiceType()==9 && wInventory.getCircInventory()==0) ? wInventory.getMaxInventory() : wInventory.getCircInventory()-wInventory.getLossChargedQty(),
                                                                                                custInvGen.getSettingOrModule().isDeliveryDaysUS() ? plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()) :
                                                                                                                     customer.getPaymentMethod() == 1, taxGroup,
                                                                                                null,specialCharges,custSpecChargeAmounts,
                                                                                                plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc,hasInvoicedSwingSuit);
                                if(forCompanyWMU && hasTempRentStop)
                                {
                                    prodInvLine.setExtend(false);
                                }
                                ProductListPerCustomer plpcCopy = (ProductListPerCustomer)plpc.makeCopy();
                                plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
                                // Special size group pricing uses a plpc copy carrying the
                                // wearer's size, so the plpc itself keeps its own size.
                                setSpecialSizeGroupPrice(prodInvLine, plpcCopy, invoiceHeader, 2);
                                // Specification 1 always appends a new numbered line.
                                // Specification 2 looks for an existing line for the same wearer
                                // employment and invoice column and uses its index in the header's
                                // list.
                                if(customer.getGarmentRentSpecification()== 1)
                                {
                                    prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                                    (invoiceHeader.getInvoiceLines()).add(prodInvLine);
                                }
                                else
                                {
                                    int matchLine = iL_UtilityBean.findMatchingLineNumber(custInvGen.getSettingOrModule(), wInventory.getWearerEmployment(), invoiceHeader.getInvoiceLines(), custInvGen.getSettingOrModule().getLineNoForColumn()[plpc.getProduct().getInvoiceColumn()], plpc.getProduct().getID());
                                    if(matchLine!=-1)
                                    {
                                        InvoiceLineProduct prodInvLineParent = (InvoiceLineProduct)(invoiceHeader.getInvoiceLines()).get(matchLine);
                                        prodInvLine.setLineNumber(prodInvLineParent.getLineNumber());
                                        // With the same code the new line is merged and never
                                        // added. For example, a parent with 3 billed and amount 30
                                        // plus a new line with 2 and 20 becomes 5 and 50. The
                                        // parent's size is cleared because it now spans sizes, and
                                        // it takes the new price if its own was 0.
                                        if(prodInvLine.getCode().equals(prodInvLineParent.getCode()))
                                        {
                                            prodInvLineParent.setSizeDefinition(null);
                                            prodInvLineParent.setBilledQty(prodInvLineParent.getBilledQty()+prodInvLine.getBilledQty());
                                            prodInvLineParent.setAmount(prodInvLineParent.getAmount()+prodInvLine.getAmount());
                                            prodInvLineParent.setDeliveredQty(prodInvLineParent.getDeliveredQty()+prodInvLine.getDeliveredQty());
                                            prodInvLineParent.setInventoryQty(prodInvLineParent.getInventoryQty()+prodInvLine.getInventoryQty());
                                            if(prodInvLineParent.getPrice()==0)
                                            {
                                                prodInvLineParent.setPrice(prodInvLine.getPrice());
                                            }
                                        }
                                        else
                                        {
                                            // With a different code the new line shares the
                                            // parent's number and is inserted at the parent's
                                            // index, which moves the parent one position down.
                                            invoiceHeader.getInvoiceLines().add(matchLine, prodInvLine);
                                        }
                                    }
                                    else
                                    {
                                        prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                                        (invoiceHeader.getInvoiceLines()).add(prodInvLine);
                                    }
                                    // The product's short description is set to the column
                                    // description configured for its invoice column.
                                    prodInvLine.getProduct().setShortDescription(custInvGen.getSettingOrModule().getDescColumn()[plpc.getProduct().getInvoiceColumn()]);
                                }

                                prodInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                                if(wInventory.getWearerEmployment() != null)
                                {
                                    pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInventory.getWearerEmployment());
                                }
                                prodInvLine.setWearerEmployment(wInventory.getWearerEmployment());
                                if(custInvGen.getSettingOrModule().isModuleContractPO())
                                {
                                    prodInvLine.setContractPOLine(wInventory.getContractPurchaseOrderLine());
                                    prodInvLine.setContractPO(wInventory.getContractPurchaseOrder());
                                }
                                prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
                                // A custom garment charge line follows when that charging is
                                // enabled and the product is flagged or the emblem is embroidered.
                                // The residual value scheme must exist, something must be billed,
                                // and the plpc must be billed on the invoice date.
                                if(isSetForCustomGarmentCharge && (plpc.getProduct().isCustomGarmentCharge() || (wInventory.getEmblemTemplate() != null && wInventory.getEmblemTemplate().isEmbroidery())) && plpc.getResidualValueScheme() != null && billedQty>0 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate()))
                                {
                                    custInvGen.write_debugMessage(4, "CREATE CUSTOM GARMENT CHARGE LINE");
                                    ilCGC = createCustomGarmentChargeLine(invoiceEntities,customer,invoiceHeader,specialCharges,custSpecChargeAmounts,billedQty,plpc,wInventory);
                                    ilCGC.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                                    (invoiceHeader.getInvoiceLines()).add(ilCGC);
                                }
                            }
                        }
                        // Every inventory that passed the filter and was not skipped is removed,
                        // even when no line was created for it. The list passed on below then
                        // holds non-matching and skipped inventories.
                        it.remove();
                    }
                }
                custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, wearerInventories);
            }
            else if(customer.getGarmentRentSpecification()== 4)
            {
                // Specification 4 sums billed, inventory and delivered quantities over all
                // matching inventories and creates one line without a wearer employment.
                billedQty = 0;
                int inventory = 0;
                deliveredQty = 0;
                Iterator<WearerInventory> it = wearerInventories.iterator();
                // The line is created only when at least one of two flags is true. The first says
                // the inventories have matching stop dates; the second says some inventory is not
                // stopped on the invoice date, and it starts false only under WMU. Two inventories
                // both stopped but with different start dates make both false, so no line is
                // created.
                boolean haveWInvSameTempRentStop = true;
                boolean hasTempRentStop = false;
                boolean existWInvWithoutTempRentStop = true;
                if(custInvGen.getSettingOrModule().isForCompanyWMU())
                {
                    existWInvWithoutTempRentStop = false;
                }
                Date prevTempStartDate = null;
                Date prevTempEndDate = null;
                while(it.hasNext())
                {
                    wInventory = it.next();
                    custInvGen.write_debugMessage(6,"WInventory= Product=" + wInventory.getProduct().getID() + ", Size=" + wInventory.getSizeDefinition().getID() + ", FinMethod=" + wInventory.getFinishingMethod().getID());
                    // This filter differs from the per-wearer one. Invoice type 9 admits an
                    // inventory only with inventory billing type 1, the AUS exception covers only
                    // billing method 3 with type 2, and billing method 1 always passes.
                    if(iL_UtilityBean.lineBelongToPLPC(plpc,wInventory.getProduct(),wInventory.getSizeDefinition(),wInventory.getFinishingMethod()) && (wInventory.getCircInventory()!=0 || (plpc.getInventoryBillingType() == 1 && invoiceHeader.getInvoiceType()==9) || (custInvGen.getSettingOrModule().isAUS() && plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 2) || plpc.getBillingMethod() == 1) && (!chargeReplacedProduct || (chargeReplacedProduct && (wInventory.getReplStillToBeCharged()== null || wInventory.getReplStillToBeCharged().equals("Y")))))
                    {
                        hasTempRentStop = false;
                        tempDelStopDefined = false;
                        if(plpc.getBillingMethod() == 3)
                        {
                            tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID(), wInventory.getWearerEmployment().getDistributionPoint().getID() , invoiceHeader.getInvoiceDate());
                        }
                        considerLine = true;

                        // A flagged replaced inventory counts only when its replacement has no
                        // circulating items. Otherwise its flag is reset to null or "N" on the
                        // object, by the same changed-maximum or changed-changes test without the
                        // billing-method condition, and is not marked for storing.
                        if("Y".equals(wInventory.getReplStillToBeCharged()) && chargeReplacedProduct)
                        {
                            long replWiID=pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
                            if(replWiID > 0)
                            {
                                considerLine = !pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceHeader.getInvoiceDate());
                                if(!considerLine)
                                {
                                    if(wInventory.getMaxInventory()>0 && wInventory.getOldMaxInventory()>0 && wInventory.getOldMaxInventory()!=wInventory.getMaxInventory() || (wInventory.getChangesPerWeek()>0 && wInventory.getOldChangesPerWeek()>0 && wInventory.getChangesPerWeek()!=wInventory.getOldChangesPerWeek()))
                                    {
                                        wInventory.setReplStillToBeCharged(null);
                                    }
                                    else
                                    {
                                        wInventory.setReplStillToBeCharged("N");
                                    }
                                }
                            }
                        }

                        if(plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && considerLine)
                        {
                            // Unlike the per-wearer branch, circulation minus loss must be
                            // strictly positive, so an inventory whose loss equals its circulation
                            // is left out.
                            considerLine = (wInventory.getCircInventory() - wInventory.getLossChargedQty()) > 0;
                            if(!considerLine)
                            {
                                custInvGen.write_debugMessage(6,"    WInv not considered because CircInventory(" + wInventory.getCircInventory() + ") <= ReturnedQty (" + wInventory.getLossChargedQty() + ")");
                            }
                            else
                            {
                                considerLine = pdWearerInventory.hasInvoicableItemsInCirculation(wInventory.getID(), invoiceHeader.getInvoiceDate());
                                if(!considerLine)
                                {
                                    custInvGen.write_debugMessage(6,"    WInv not considered because there is no unique or non unique item in circulation issued based on it");
                                }
                            }
                        }
                        if(custInvGen.getSettingOrModule().isForCompanyWMU())
                        {
                            tempStartDate = wInventory.getTemporaryRentStopStartDate();
                            tempEndDate = wInventory.getTemporaryRentStopEndDate();
                            // Each inventory is compared only with the previous matching one, and
                            // && binds tighter than ||, so either a differing start or a differing
                            // end date clears the flag.
                            if(prevTempStartDate!=null && tempStartDate!=null && ABSUtil.compareSQLDates(tempStartDate,prevTempStartDate) != 0  || prevTempEndDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates(tempEndDate,prevTempEndDate) != 0)
                            {
                               haveWInvSameTempRentStop = false; // at least 2 WInv have diff start/ends date
                            }
                            if(tempStartDate!=null && tempEndDate!=null && ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(),invoiceHeader.getInvoiceDate())<=0 && ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(),invoiceHeader.getInvoiceDate())>=0)
                            {
                                hasTempRentStop= true;
                            }
                            else
                            {
                                existWInvWithoutTempRentStop = true;        // at least a WInv does not have start/end date or out of range of invoice date
                            }
                            prevTempStartDate = tempStartDate;
                            prevTempEndDate = tempEndDate;
                        }
                        // A stopped inventory adds nothing to any sum but is still removed from
                        // the list below.
                        if(considerLine && !hasTempRentStop && !tempDelStopDefined)
                        {
                            int deliveredQtyA = 0;
                            if(isDeliveredQtyPerInventory)
                            {
                                deliveredQtyA = wInventory.getDeliveredQtyPerInventory();
                            }
                            else
                            {
                                deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(wInventory.getWearerEmployment().getID(),invoiceHeader.getCustomer().getID(),wInventory.getProduct().getID(),wInventory.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),false, deliveryNotes);
                            }
                            custInvGen.write_debugMessage(6,"Delqty="+ deliveredQtyA);
                            if(plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek())
                            {
                                // Adds changes per week (the old value for a flagged replacement)
                                // and, with over-use charging, the deliveries above the current
                                // changes. For example, 2 changes with 5 delivered adds 2 + 3 = 5.
                                billedQty += (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged())) ? wInventory.getOldChangesPerWeek() : wInventory.getChangesPerWeek();
                                if(plpc.isChargeOverUse() && wInventory.getChangesPerWeek()<deliveredQtyA)
                                {
                                    billedQty += deliveredQtyA - wInventory.getChangesPerWeek();
                                }
                            }
                            else
                            {
                                if(plpc.getInventoryBillingType() == 1)
                                {
                                    billedQty+= (invoiceHeader.getInvoiceType()==9 && wInventory.getCircInventory()==0) ? wInventory.getMaxInventory() : (wInventory.getCircInventory() - wInventory.getLossChargedQty());
                                }
                                else if(plpc.getInventoryBillingType() == 2)    // Max inventory
                                {
                                    billedQty += (chargeReplacedProduct && "Y".equals(wInventory.getReplStillToBeCharged())) ? wInventory.getOldMaxInventory() : wInventory.getMaxInventory();
                                }
                            }
                            // The inventory total is always circulation minus loss, whatever the
                            // inventory billing type.
                            inventory += (wInventory.getCircInventory() - wInventory.getLossChargedQty());
                            deliveredQty+=deliveredQtyA;
                        }
                        it.remove();
                        if(isDeliveredQtyPerInventory)
                        {
                            processedWearerInventoriesForDeliveredQty.addAll(wearerInventories);
                        }
                    }
                }
                custInvGen.reduceDataToProcess(CustomerCollection.WEARERINVENTORIES, wearerInventories);

                // Billing method 3 with an inventory billing type other than 1 or 2 replaces the
                // summed quantity with the plpc's circulating inventory.
                if(plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() != 1 && plpc.getInventoryBillingType() != 2)
                {
                    billedQty = plpc.getInventoryInCirc();
                }
                tempDelStopDefined = false;
                if(bm2TemporaryStopRentSetting == 1 && custInvGen.getSettingOrModule().isDeliveryDaysUS())
                {
                    tempDelStopDefined = pdTemporaryDeliveryStop.hasTempDelStopForRent(customer.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), -1 , invoiceHeader.getInvoiceDate());
                    if(tempDelStopDefined)
                    {
                        billedQty = 0;
                    }
                }
                // Rent types 1 and 5 use plpc price 2 (type 7 is not included here). Rent type 2
                // looks up the changes-per-week price for a single change. Without either, -999 is
                // passed to validation.
                double price = -999;
                if(plpc.getRentType(hasUnderUse) == 1 || plpc.getRentType(hasUnderUse) == 5)
                {
                    price = plpc.getCurrentPriceValue(2);
                }
                if(plpc.getRentType(hasUnderUse) == 2)
                {
                    GenericRentPrice grp = pdPrices.findChangesPerWeekPrice(2,
                            1, customer.getID(), plpc.getProduct().getID(),
                            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                            invoiceHeader.getInvoiceDate(), false, custInvGen.getSettingOrModule().isSetPricePerChange());
                    if(grp != null)
                    {
                        price = grp.getPrice();
                    }
                }
                double discount = plpc.getCurrentDiscountValue(2);
                if(iL_UtilityBean.checkInvoiceLineData(custInvGen, plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(),price, billedQty, "Rent",customer.getNumber()) && (existWInvWithoutTempRentStop || haveWInvSameTempRentStop))
                {
                    // tempStartDate and tempEndDate still hold the last examined inventory's
                    // dates, set only under WMU. A stop covering the invoice date is therefore
                    // judged from that inventory alone.
                    if(tempStartDate!=null && tempEndDate!=null &&ABSUtil.compareSQLDates(tempStartDate,invoiceHeader.getInvoiceDate()) <= 0 && ABSUtil.compareSQLDates(tempEndDate,invoiceHeader.getInvoiceDate())>=0)
                    {
                        hasTempRentStop = true;
                    }
                    // Here extend is always true under the delivery-days setting, rather than
                    // depending on billing on the invoice date; otherwise it follows customer
                    // payment method 1.
                    prodInvLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(1), invoiceHeader, plpc.getProduct(),
                                            plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
                                            (forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop) ? "RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : plpc.getCustomDescription(),
                                            plpc.getBillingMethod(), plpc.getSoilCountMethod(),price,discount,deliveredQty,billedQty,inventory,custInvGen.getSettingOrModule().isDeliveryDaysUS() ? true : customer.getPaymentMethod() == 1, taxGroup,null,specialCharges,custSpecChargeAmounts,
                                            plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc,false);
                    prodInvLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
                    invoiceHeader.getInvoiceLines().add(prodInvLine);
                    prodInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
                    prodInvLine.setWearerEmployment(null);
                    prodInvLine.setInvoiceQtyColumn(plpc.getProduct().getInvoiceColumn());
                    if(forCompanyWMU && haveWInvSameTempRentStop && hasTempRentStop)
                    {
                        prodInvLine.setExtend(false);
                    }
                }  // end if ok invoiceLine data
            }
            // These lists collect processed inventories that later steps read from the invoice
            // entities; appending rather than replacing keeps entries from other plpcs.
            invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventoriesForDeliveredQty().addAll(processedWearerInventoriesForDeliveredQty);
            invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventories().addAll(processedWearerInventories);
        }
    }

    /**
     * Builds a type-34 line whose price is plpc price 3 spread over the residual value scheme's
     * calculation weeks and rounded to the currency's decimals. For example, 52.00 over 26 weeks
     * is 2.00. Price stays -999 when price 3 is -999 or the weeks are 0, which also avoids
     * dividing by zero. The billed and inventory quantities are both billedQty, delivered and
     * discount are 0, and extend is true.
     */
    private InvoiceLineProduct createCustomGarmentChargeLine(InvoiceEntities invoiceEntities, Customer customer, InvoiceHeader invoiceHeader, ArrayList specialCharges, Map<SpecialCharge, Double> map, int billedQty, ProductListPerCustomer plpc, WearerInventory wInventory) throws ServerArchipelException
    {
        Double price = -999.0;
        
        if(plpc.getCurrentPriceValue(3)!=-999 && plpc.getResidualValueScheme().getCalculationWeeks()!=0)
        {
            price=ABSUtil.round(plpc.getCurrentPriceValue(3)/plpc.getResidualValueScheme().getCalculationWeeks(),invoiceHeader.getCurrency().getDecimals());
        }
        InvoiceLineProduct invoiceLine = createProductInvoiceLineUS(invoiceEntities.getInvoiceLineTypes().get(34), invoiceHeader, plpc.getProduct(), wInventory.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), 0 , price, 0, 0, billedQty, billedQty, true, taxGroup,null,specialCharges,map,0,true, plpc.getProcessBU_ID(), plpc,false);
        invoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
        if(custInvGen.getSettingOrModule().isModuleContractPO())
        {
            invoiceLine.setContractPOLine(wInventory.getContractPurchaseOrderLine());
            invoiceLine.setContractPO(wInventory.getContractPurchaseOrder());
        }
        ProductListPerCustomer plpcCopy = (ProductListPerCustomer)plpc.makeCopy();
        plpcCopy.setSizeDefinition(wInventory.getSizeDefinition());
        setSpecialSizeGroupPrice(invoiceLine, plpcCopy, invoiceHeader, 2);
        // The tax type is taken from line type 34 itself, not from the inherited tax group passed
        // when the line was built.
        invoiceLine.setTaxType(invoiceEntities.getInvoiceLineTypes().get(34).getTaxType());
        return invoiceLine;
    }

    /**
     * Normal billing-method-1 rent. The quantity comes from the delivery lines that
     * invoiceEntities returns for this plpc, while extend and the delivery scheme code come from
     * the inherited standardDeliveryLines. Because createRentLine narrows billing-method-1 extend
     * by bExtend, a plpc not delivered on the invoice date gets a non-extended line.
     */
    @Override
    protected int doProcess_BM1(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException
    {
        custInvGen.write_debugMessage(4,"Rent price normal");
        int billQuantity = iLR_UtilityBean.calculateRentQtyFromSDL(custInvGen, invoiceHeader.getInvoiceDate(), invoiceEntities.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc));
        bExtend = iLR_UtilityBean.isDelivered(invoiceHeader.getInvoiceDate(),standardDeliveryLines);
        delSchemeCode = iLR_UtilityBean.calculateDelSchemeFromSDL(invoiceHeader.getInvoiceDate(),standardDeliveryLines);
        createRentLine(plpc,invoiceHeader,invoiceEntities,null,billQuantity);
        return billQuantity;
    }

    /**
     * The name reported for this generator in log and validation contexts, matching the "Rent"
     * label passed to checkInvoiceLineData.
     */
    @Override
    protected String getClassName() 
    {
        return "Rent";
    }    
}
