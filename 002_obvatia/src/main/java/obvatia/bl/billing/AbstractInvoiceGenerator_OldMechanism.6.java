package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class AbstractInvoiceGenerator_OldMechanism implements MethodObject {
    protected IPDCustomerActivities pdCustomerActivities;
    protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    protected IPDTaxGroup pdTaxGroup;
    protected IPricesPDHelper pdPrices;

    protected String taxDefinition;
    protected boolean forCompanyLLG;

    protected Hashtable productGroupsPerCustomer = new Hashtable();

    protected boolean hasImageCare = false;

    protected Hashtable invoiceLineSubtypeDescriptionHS = null;

    protected int ssSpcChargePerDelNot;
    protected boolean hasEasyCare = false;
    protected boolean hasCustomerInsurancePriceProduct;
    protected boolean hasBudgetProtection;

    // this method determines all the distinct delivery dates
    protected HashSet getDistinctDeliveryDates(ArrayList deliveryNotes) {
        HashSet deliveryDates = null;
        if (deliveryNotes == null || deliveryNotes.size() < 1)
            return deliveryDates;
        Iterator itDNotes = deliveryNotes.iterator();
        while (itDNotes.hasNext()) {
            PackingNote pn = (PackingNote) itDNotes.next();
            if (pn.getFreeOfChargeReason() == null) {
                if (deliveryDates == null)
                    deliveryDates = new HashSet();
                deliveryDates.add(pn.getDeliveryDate());
            }
        }
        return deliveryDates;
    }

    protected HashMap getDistinctDeliveryDatesNoCorrTickets(ArrayList deliveryNotes) {
        HashMap deliveryDatesPerBu = null;
        HashMap deliveryDatesPerCostCenter = null;
        HashSet deliveryDates = null;
        if (deliveryNotes == null || deliveryNotes.size() < 1)
            return deliveryDatesPerBu;
        Iterator itDNotes = deliveryNotes.iterator();
        while (itDNotes.hasNext()) {
            PackingNote pn = (PackingNote) itDNotes.next();
            ArrayList pnContainer = pn.getAllPNContainers();

            // skip packing notes without lines and without containers
            if ((pn.getAllPackingNoteLines() == null || pn.getAllPackingNoteLines().size() == 0) && (pnContainer == null || pnContainer.size() == 0))
                continue;

            BusinessUnit processBU = pn.getProcessBU();
            long ccID = -1;
            if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getCostCenter() != null)
                ccID = pn.getDistributionPoint().getCostCenter().getID();

            if (pn.getFreeOfChargeReason() == null && pn.getOrigin() != 3 && processBU != null && ccID > 0) {// free of charge note should
                                                                                                              // not be taken into account
                if (deliveryDatesPerBu == null)
                    deliveryDatesPerBu = new HashMap();

                deliveryDatesPerCostCenter = (HashMap) deliveryDatesPerBu.get(processBU);
                if (deliveryDatesPerCostCenter == null)
                    deliveryDatesPerCostCenter = new HashMap();

                deliveryDates = (HashSet) deliveryDatesPerCostCenter.get(ccID);
                if (deliveryDates == null)
                    deliveryDates = new HashSet();

                if (ssSpcChargePerDelNot == 0) {
                    DTOPackingNote dtopn = new DTOPackingNote(pn.getID());
                    dtopn.setDeliveryDate(pn.getDeliveryDate());
                    deliveryDates.add(dtopn);
                } else {
                    deliveryDates.add(pn.getDeliveryDate());
                }

                deliveryDatesPerCostCenter.put(ccID, deliveryDates);
                deliveryDatesPerBu.put(processBU, deliveryDatesPerCostCenter);
            }
        }
        return deliveryDatesPerBu;
    }

    protected ArrayList getDistinctEndOfWeeksDeliveryDates(ArrayList deliveryNotes, ArrayList cDeliveryNoteLines) {
        ArrayList deliveryDates = new ArrayList();
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                if (pn.getFreeOfChargeReason() == null) {
                    Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
                    if (forCompanyLLG) {
                        // In case of LLG we only invoiced from Monday to Friday, not including the Saturday!
                        endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -1);
                    }

                    if (!deliveryDates.contains(endOfWeek)) {
                        deliveryDates.add(endOfWeek);
                    }
                }
            }
        }

        if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
            Iterator itCDNotes = cDeliveryNoteLines.iterator();
            while (itCDNotes.hasNext()) {
                ClientDeliveryNoteLine pn = (ClientDeliveryNoteLine) itCDNotes.next();
                Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getClientDeliveryNote().getDeliveryDate());
                if (!deliveryDates.contains(endOfWeek)) {
                    deliveryDates.add(endOfWeek);
                }
            }
        }
        return deliveryDates;
    }

    /**
     * Adds the distinct delivery dates of the given notes and client delivery note lines to salesWashPriceDates.
     */
    protected void getDistinctDeliveryDates(ArrayList deliveryNotes, ArrayList cDeliveryNoteLines, ArrayList salesWashPriceDates) {
        // determine all the distinct delivery dates (one washing & sales price needed / delivery date)
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                if (pn.getFreeOfChargeReason() == null) {
                    Date delDate = pn.getDeliveryDate();
                    if (!salesWashPriceDates.contains(delDate))
                        salesWashPriceDates.add(delDate);
                }
            }
        }

        if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
            Iterator itCDNotes = cDeliveryNoteLines.iterator();
            while (itCDNotes.hasNext()) {
                ClientDeliveryNoteLine pn = (ClientDeliveryNoteLine) itCDNotes.next();
                Date delDate = pn.getClientDeliveryNote().getDeliveryDate();
                if (!salesWashPriceDates.contains(delDate))
                    salesWashPriceDates.add(delDate);
            }
        }
    }

    protected boolean shouldCreateSpChargeInvoiceLine(SpecialCharge specialCharge, ArrayList invoiceLines) {
        if (specialCharge.getMinInvoiceAmount() == -999.0 && specialCharge.getMaxInvoiceAmount() == -999.0)
            return true;

        // determine the invoice amount so far
        double overAmount = 0;
        if (invoiceLines != null && invoiceLines.size() > 0) {
            Iterator it = invoiceLines.iterator();
            while (it.hasNext()) {
                InvoiceLine il = (InvoiceLine) it.next();
                if (il.getInvoiceLineType() != null && il.isExtend() && il.getInvoiceLineType().getType() != 16)
                    overAmount += il.getAmount();
            }
        }

        boolean create = true;
        // now return true/false
        if (specialCharge.getMinInvoiceAmount() != -999.0)
            if (overAmount <= specialCharge.getMinInvoiceAmount())
                create = false;

        if (specialCharge.getMaxInvoiceAmount() != -999.0)
            if (specialCharge.getMaxInvoiceAmount() <= overAmount)
                create = false;
        return create;
    }

    protected void fillPGDescription(Customer c, ProductGroup pg) throws ServerArchipelException {
        ProductGroupPerCustomer pgpc = null;
        if (productGroupsPerCustomer.containsKey(pg)) {
            pgpc = (ProductGroupPerCustomer) productGroupsPerCustomer.get(pg);
        } else {
            pgpc = new ProductGroupPerCustomer();
            pgpc.setCustomer(c);
            pgpc.setProductGroup(pg);
            try {
                pdProductGroupPerCustomer.loadInfo(pgpc, false);
                productGroupsPerCustomer.put(pg, pgpc);
            } catch (NoDataFoundException ndfe) {
                pgpc = null;
            }
        }
        if (pgpc != null && pgpc.getCustomCode() != null) {
            pg.setCode(pgpc.getCustomCode());
            pg.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
        } else {
            getProductGroupFromList(pg);
            updateStrDescription(pg, c.getLanguage());
        }
    }

    /**
     * return the correct tax group according to the customer specific tax group if available
     * 
     * @param type The type of tax group we're looking for (invoiceLine type)
     * @param parentID The id of the article
     * @param taxableCountryID The ID of the country to which the tax group apply
     * @param customerID The ID of the customer
     * @param taxType The tax type of the customer specific tax group
     * @param endDate The date on which we want the tax group
     */
    public TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, java.sql.Date endDate) throws ServerArchipelException {
        return getApplicableTaxGroup(type, parentID, taxableCountryID, customerID, taxType, endDate, false);
    }

    public TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, java.sql.Date endDate, boolean onlyCustomerTax)
            throws ServerArchipelException {
        if (!this.taxDefinition.equals("US") && customerID > 0) {
            TaxGroup custTaxGroup = this.pdTaxGroup.getRelatedTaxGroupPerCustomer(type, parentID, customerID, taxType, endDate);
            if (custTaxGroup != null || onlyCustomerTax)
                return custTaxGroup;
        }

        // unless forced we try to retrieve tax group per country
        if (taxableCountryID > 0L)
            return this.pdTaxGroup.getRelatedTaxGroup(type, parentID, taxableCountryID);

        return null;
    }

    // maps an invoice line type (and subtype) to the tax type used for customer specific taxes
    public static int getTaxTypeForCustomerSpecificTax(long invoiceLineTypeID, long invoiceLineSubtype) {
        if (invoiceLineTypeID == 1L || invoiceLineTypeID == 22L || invoiceLineTypeID == 11L
                || invoiceLineTypeID == 30L)
            return 1;
        if (invoiceLineTypeID == 2L)
            if (invoiceLineSubtype == 15L)
                return 5;
            else
                return 2;

        if (invoiceLineTypeID == 7L || invoiceLineTypeID == 8L || invoiceLineTypeID == 9L)
            return 3;

        if (invoiceLineTypeID == 5L)
            return 4;
        // other types have no specific tax type
        return 0;
    }

    protected int calculateDeliveredAmountSkipDate(ArrayList sdlLines, Hashtable delAmountsPerScheme) {
        return calculateDeliveredAmount(sdlLines, delAmountsPerScheme, true);
    }

    protected int calculateDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme) {
        return calculateDeliveredAmount(sdlLines, delAmountsPerScheme, false);
    }

    protected int calculateDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme, boolean skipDate) {
        if (sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null)
            return 0;

        int amount = 0;

        Iterator it = sdlLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

            if (skipDate && it.hasNext()) {// skip the date
                it.next();
            }

            if (sdl.getDeliveryScheme() != null) {
                Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme());

                if (val != null)
                    amount += val.intValue();
            }
        }
        return amount;
    }

    protected Hashtable calculateCCDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme, boolean skipDate) {
        if (sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null)
            return null;

        Hashtable ccamount = new Hashtable();

        Iterator it = sdlLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

            if (skipDate && it.hasNext()) {// skip the date
                it.next();
            }

            if (sdl.getDeliveryScheme() != null) {
                Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme());
                if (val != null) {
                    Integer amount = (Integer) ccamount.get(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    int amt = amount == null ? 0 : amount.intValue();
                    amt += val.intValue();
                    ccamount.put(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), amt);
                }
            }
        }
        return ccamount;
    }

    protected int getCCAmount(CostCenter cc, Hashtable ccAmounts) {
        if (ccAmounts == null)
            return 0;

        Integer amount = (Integer) ccAmounts.get(cc);

        return amount == null ? 0 : amount.intValue();
    }

    /**
     * @param plpc the plpc from the database/memory
     * @param product the searched product
     * @param sizeDef the searched sizedefinition
     * @param finMeth the searched finishing
     * @return if the given plpc corresponds to the product, sizedef and finmeth
     */
    protected boolean lineBelongToPLPC(ProductListPerCustomer plpc, Product product, SizeDefinition sizeDef, FinishingMethod finMeth) {

        if (plpc.getProduct().equals(product) && (plpc.getSizeDefinition().equals(sizeDef) || plpc.getSizeDefinition().getCode().equals("*")) && plpc.getFinishingMethod().equals(finMeth))
            return true;
        return false;
    }

    /**
     * Returns the invoice line subtype and the description for the insurance line.
     */
    protected ArrayList getInfoForInsurance(Language customerLanguage, int customerGarmentInsurance, int plpcImageCare) throws ServerArchipelException {

        int invLineSubType = 0;
        String description = "";

        if (getDescriptionForInvoiceLineSubtypeBasedOnTypes() != null) {
            if (!this.hasImageCare && !this.hasEasyCare && !this.hasBudgetProtection) {
                switch (customerGarmentInsurance) {
                    case 1:
                        invLineSubType = 19;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(19)),
                                customerLanguage);
                        break;
                    case 2:
                        invLineSubType = 20;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(20)),
                                customerLanguage);
                        break;
                    case 3:
                        invLineSubType = 21;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(21)),
                                customerLanguage);
                        break;
                    case 4:
                        invLineSubType = 22;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(22)),
                                customerLanguage);
                        break;
                    case 5:
                        invLineSubType = 23;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(23)),
                                customerLanguage);
                        break;
                    case 6:
                        invLineSubType = 24;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(24)),
                                customerLanguage);
                        break;
                    case 7:
                        invLineSubType = 25;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(25)),
                                customerLanguage);
                        break;
                    default:
                        description = "Insurance unknown !!!";
                        break;
                }
            } else {
                if (this.hasBudgetProtection) {
                    switch (customerGarmentInsurance) {
                        case 0:
                            invLineSubType = 26;
                            break;
                        case 1:
                            invLineSubType = 27;
                            break;
                        case 2:
                            invLineSubType = 28;
                            break;
                        case 3:
                            invLineSubType = 29;
                            break;
                        case 4:
                            invLineSubType = 30;
                            break;
                        default:
                            description = "Insurance unknown !!!";
                            break;
                    }
                } else {
                    switch (plpcImageCare) {
                        case 1:
                            invLineSubType = 19;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(19)), customerLanguage);
                            break;
                        case 2:
                            invLineSubType = 20;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(20)), customerLanguage);
                            break;
                        case 3:
                            invLineSubType = 21;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(21)), customerLanguage);
                            break;
                        case 4:
                            invLineSubType = 22;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(22)), customerLanguage);
                            break;
                        case 5:
                            invLineSubType = 23;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(23)), customerLanguage);
                            break;
                        case 6:
                            invLineSubType = 24;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(24)), customerLanguage);
                            break;
                        case 7:
                            invLineSubType = 25;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(25)), customerLanguage);
                            break;
                        default:
                            description = "Insurance unknown !!!";
                            break;
                    }
                }
            }
        } else {
            description = "Insurance unknown !!!";
        }

        ArrayList infoForInsuranceLine = new ArrayList();
        infoForInsuranceLine.add(invLineSubType);
        infoForInsuranceLine.add(description);

        return infoForInsuranceLine;

    }

    /**
     * this method creates a dummy plpc per distinct product, sizedefinition and finmeth of the given items,
     * with the insurance price set
     */
    protected ArrayList getDummyPLPCsForInsurance(Customer customer, ArrayList sqItemLines, Date endDate) throws ServerArchipelException {
        ArrayList allDummyPLPCs = new ArrayList();

        Iterator it = sqItemLines.iterator();
        while (it.hasNext()) {
            SQItemInCirculation sqic = (SQItemInCirculation) it.next();

            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setCustomerID(customer.getID());
            plpc.setProduct(sqic.getProduct());
            plpc.setSizeDefinition(sqic.getSizeDefinition());
            plpc.setFinishingMethod(sqic.getFinishingMethod());

            loadProductFromList(sqic.getProduct());
            loadSizeDefinitionFromList(sqic.getSizeDefinition());
            loadFinishingMethodFromList(sqic.getFinishingMethod());

            CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(customer, sqic.getProduct(), sqic.getSizeDefinition(), sqic.getFinishingMethod(), 0);
            GenericPrice price = null;
            GeneralInsurancePrice generalInsurancePrice = null;

            if (this.hasCustomerInsurancePriceProduct) {
                price = this.pdPrices.findPrice(9, custProdSizeFM, endDate);

                plpc.setSizeDefinition(custProdSizeFM.getSizeDefinition());

                plpc.setCurrentPrice(9, price);
            } else {
                generalInsurancePrice = (GeneralInsurancePrice) this.pdPrices.findPrice(9, custProdSizeFM, endDate);

                if (generalInsurancePrice != null) {
                    // use the size definition of the insurance price when it differs
                    if (!generalInsurancePrice.getSizeDefinition().equals(sqic.getSizeDefinition()))
                        plpc.setSizeDefinition(generalInsurancePrice.getSizeDefinition());
                }
                plpc.setCurrentPrice(9, generalInsurancePrice);
            }

            boolean alreadyPutInArray = belongToArray(plpc, allDummyPLPCs);

            if (alreadyPutInArray) {
                continue;
            }
            loadSizeDefinitionFromList(plpc.getSizeDefinition());
            updateStrDescription(plpc.getProduct(), customer.getLanguage());
            updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
            updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

            boolean found = false;
            try {
                ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                pgpc.setCustomer(customer);
                pgpc.setProductGroup(plpc.getProduct().getProductGroup());
                this.pdProductGroupPerCustomer.loadInfo(pgpc, false);

                plpc.setProcessBU_ID(this.pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));
                if (pgpc.getCustomCode() != null) {
                    plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                    plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                    found = true;
                }
            } catch (NoDataFoundException e) {
                // if not found we look for the productgroup with no custom code
            }
            if (!found) {
                getProductGroupFromList(plpc.getProduct().getProductGroup());
                updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
            }
            allDummyPLPCs.add(plpc);
        }
        return allDummyPLPCs;
    }
}
