package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.bl.product.PackContents;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.product.IPDProductGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generates invoices using the older mechanism.
 */
public class AbstractInvoiceGenerator_OldMechanism implements MethodObject
{
    
    /**
     * Reference to the current session
     */
    protected Session session = AppServer.getCurrentSession();

    protected StockRoomService stockRoomService;
    
    /**
     * Taxable country
     */
    protected Country taxableCountry;        
    
    protected IPDCustomerActivities pdCustomerActivities;
    
    protected IPDProductGroup pdProductGroup;
    
    /**
     * Use only this if you need to load custom code/description.
     * 
     */
    protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;

    protected IPDTaxGroup pdTaxGroup;
    
    protected IPricesPDHelper pdPrices;
    
    protected IPDWorkOrder pdWorkOrder;
    
    protected IPDWorkOrderLine pdWorkOrderLine;
    
    protected IPDStockQuantity pdStockQuantity;
    
    protected IPDStockRoomLocation pdStockRoomLocation;

    protected IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;

    protected IPDStockTransaction pdStockTransaction;
    
    /**
     * Invoice line types held in memory to avoid several database requests in loops
     */
    protected InvoiceLineType[] invoiceLineTypes;
    
    /**
     * Tax definition
     */
    protected String taxDefinition;
    
    /**
     * Flag saying if the current plant has the underuse module
     */
    protected boolean hasUnderUse;
    
    protected boolean ssCogEnabled = false;
    
    protected boolean ssChargeWashChangesWeek = false;
    
    /**
     * If <code>true</code> products are filtered by the customer activities to be invoiced
     */
    boolean hasInvoicePerActivity;
        
    private boolean recordPassiveTruckStock;
    private long soldFromTruckStockID;
    private long soldFromStockID;
        
    /**
     * When 0, inactive standard delivery lines are not billed
     */
    protected int invoiceInactiveCPLProducts;
    
    /**
     * From the work order list generate the necessary stock transactions.
     * This method will make the decrease in stock for customer sales notes.
     * 
     * @param workOrders List of works orders from where to generate the stock transactions.
     * @param invoiceDate Date of the transaction.
     * 
     *
     * @throws ServerArchipelException 
     */
    protected void createStockTransactionsForSalesNotes(ArrayList workOrders, Date invoiceDate) throws ServerArchipelException
    {
        if(workOrders == null) {
            return;
        }
        
        Iterator it = workOrders.iterator();
        while(it.hasNext())
        {
            WorkOrder wo = (WorkOrder)it.next();
            if(wo.isDriverSales() || wo.getOrigin() == 6 && wo.getMountingOrder() == null && pdWorkOrder.isSalesNoteFromTruckLoad(wo.getID())) 
            {                
                // on truck stock record
                StockRoomLocation truckLocation = null;
                if(wo.getRouteControl() != null && recordPassiveTruckStock) {
                    truckLocation = pdStockRoomLocation.getStockRoomLocationForRouteControl(wo.getRouteControl().getID());
                }
                
                Iterator itLines = wo.getAllWorkOrderLines().iterator();
                while(itLines.hasNext()) 
                {
                    WorkOrderLine wol = (WorkOrderLine)itLines.next();

                    StockReservationPerGrade srpg = null;
                    ArrayList srpgIDs = new ArrayList();
                    if(wo.getProcessingStockRoom() != null)
                    {
                        if(wo.isWorkOrderPicked() && wol.getProduct().getDeliverFromOnPickListRSCSN() == 1) {
                            srpgIDs = pdWorkOrderLine.getSRGForPickedSN(wol.getID());
                        }
                        else
                        {
                            srpg = stockRoomService.findStockReservationPerGrade(wo.getProcessingStockRoom().getID(),
                                wol.getProduct().getID(), wol.getSizeDefinition().getID(),
                                    wol.getRequestedGrade().getID(), false);

                            //if the stock item does not exist then create it with zero quantities
                            long srpgId;
                            if(srpg == null) 
                            {
                                long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(wo.getProcessingStockRoom().getID(), 
                                    wol.getProduct().getID(), wol.getSizeDefinition().getID(), 0, false, true);
                                srpgId = stockRoomService.createOrGetStockReservationPerGrade(sdpiID,
                                    wol.getRequestedGrade().getID(), true);
                            }
                            else {
                                srpgId = srpg.getID();
                            }
                                    
                            ArrayList srpgAR = new ArrayList(2);
                            srpgAR.add(srpgId);
                            srpgAR.add(wol.getQuantityFilled());
                            srpgIDs.add(srpgAR);
                        }
                    }
                    for(int j = 0; j < srpgIDs.size(); j++)
                    {
                        ArrayList srpgAR = (ArrayList)srpgIDs.get(j);
                        long srpgID = (Long)srpgAR.get(0);
                        int qty = (Integer)srpgAR.get(1);
                        
                        if(recordPassiveTruckStock && truckLocation != null)
                        {
                            //decrease quantities from the 'on stock' location for that stock position (product, size, grade)
                            pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpgID, truckLocation.getID(), qty, wol.isCodeUniquely());
                        }
                            
                        //create the stock transaction.
                        long stockTransID = stockRoomService.createOrStoreStockTransaction(srpgID, wol.getReasonCode().getID(),
                            -qty, wol.isCodeUniquely(), 
                            !wo.isDriverSales() && truckLocation == null ? soldFromStockID : soldFromTruckStockID, /* from stock room: register decrease to normal stock, or from Truck Stock */
                            false, invoiceDate, ABSUtil.getTimestampForDateWithSystemTime(invoiceDate),
                            truckLocation != null ? truckLocation.getID() : -1, -1, -1, "");

                        //update stock transaction with information when processing from the outgoing location.
                        pdStockTransaction.updateStockTransaction(stockTransID, 
                                !wo.isDriverSales() && truckLocation == null ? soldFromStockID : soldFromTruckStockID, /* from stock room: register decrease to normal stock, or from Truck Stock */
                                        srpgID, wo.getWorkOrderNumber(), 6);

                        WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
                        wost.setStockTransaction(new StockTransaction(stockTransID));
                        wost.setWorkOrderLine(wol);
                        wost.setQuantity(wol.getQuantityFilled());
                        
                        pdWorkOrderStockTransaction.create(wost);
                    } //End for srpgIDs
                } //while lines
            }
        }//while works orders.
    }


    /**
     * Relink work orders and their lines
     * 
     * @param salesAndCreditNotesInvoiced
     * @param salesAndCreditNotesLines
     */
    protected void relinkWorkOrderLines(ArrayList salesAndCreditNotesInvoiced, ArrayList salesAndCreditNotesLines)
    {
        if(salesAndCreditNotesInvoiced == null || salesAndCreditNotesLines == null) {
            return;
        }
    
        //relink work order lines
        Iterator itLines = salesAndCreditNotesLines.iterator();
        while(itLines.hasNext()) 
        {
            WorkOrderLine wol = (WorkOrderLine)itLines.next();
            int idx = salesAndCreditNotesInvoiced.indexOf(wol.getWorkOrder());
            if(idx >= 0) 
            {
                WorkOrder wo = (WorkOrder)salesAndCreditNotesInvoiced.get(idx);
                if(wo.getAllWorkOrderLines() == null) {
                    wo.setAllWorkOrderLines(new ArrayList());
                }
                wo.getAllWorkOrderLines().add(wol);
            }
        }
    }

    /**
     * Get the tax groups for each invoice line type for the current customer.
     * 
     * @param allowedTaxGroups
     * @param customerID
     * @return
     * @throws ServerArchipelException 
     */
    protected TaxGroup[] getTaxGroupPerInvoiceLineType(ArrayList[] allowedTaxGroups, long customerID) throws ServerArchipelException
    {
        return getTaxGroupPerInvoiceLineType(allowedTaxGroups, customerID, -1);
    }
    
    /**
     * 
     * @param allowedTaxGroups
     * @param customerID
     * @param customerCountryID ID of the requested country. When -1, the taxable country is used
     * @return
     * @throws ServerArchipelException 
     */
    protected TaxGroup[] getTaxGroupPerInvoiceLineType(ArrayList[] allowedTaxGroups, long customerID, long customerCountryID) throws ServerArchipelException
    {
        return getTaxGroupPerInvoiceLineType(allowedTaxGroups, customerID, customerCountryID, false);
    }
    
    /**
     * Get the tax groups for each invoice line type for the current customer.
     * 
     * @param allowedTaxGroups
     * @param customerID
     * @param customerCountryID ID of the requested country. When -1, the taxable country is used
     * @param onlyCustomerTax
     * @return
     * @throws ServerArchipelException 
     */
    protected TaxGroup[] getTaxGroupPerInvoiceLineType(ArrayList[] allowedTaxGroups, long customerID, long customerCountryID, boolean onlyCustomerTax) throws ServerArchipelException
    {
        TaxGroup taxGroups[] = new TaxGroup[35];
        
        //for "us_taxing" get the tax group per "invoice line type" and "tax type"
        if(taxDefinition.equals("US"))
        {
            for(int i = 1; i<= 34; i++)
            {
                if(this.isInvoiceLineTypeDefined(i) && //the invoice line type is defined
                        invoiceLineTypes[i].getTaxType() != 0 && //the invoice line type has a tax applicable
                        allowedTaxGroups != null) //a list of allowed taxes is passed 
                {
                    taxGroups[i] = pdTaxGroup.getRelatedTaxGroup(4, invoiceLineTypes[i].getID(), customerCountryID != -1 ? customerCountryID : taxableCountry.getID());
                    
                    //if the tax is not contained in the allowed tax groups then set it as null (tax exemption for this invoice line)
                    if(allowedTaxGroups[(int)invoiceLineTypes[i].getID()] == null || !allowedTaxGroups[(int)invoiceLineTypes[i].getID()].contains(taxGroups[i])) {
                        taxGroups[i] = null;
                    }
                }
                else {
                    taxGroups[i] = null;
                }
            }
        }
        
        else //any other tax definition
        {
            for(int i = 1; i<= 34; i++)
            {
                if(this.isInvoiceLineTypeDefined(i)) {
                    taxGroups[i] = getApplicableTaxGroup(4, invoiceLineTypes[i].getID(), 
                            taxableCountry != null ? taxableCountry.getID() : -1, customerID, 0, null, onlyCustomerTax);
                }
                else {
                    taxGroups[i] = null;
                }
            }
        }
        return taxGroups;
    }
    
    /**
     * Check if rent should be billed at the time given (check if the week/date falls under temporary stop)
     * and active flag
     * 
     * @param sdl
     * @param date
     * @param checkDeliveryScheme
     * @return
     */
    protected boolean shouldBillRentFromSDL(StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme)
    {
        return shouldBillRentFromSDL(sdl, date, checkDeliveryScheme, false);
    }
    
    /**
     * Check if rent should be billed at the time given (check if the week/date falls under temporary stop)
     * and active flag
     * @param sdl
     * @param date
     * @param checkDeliveryScheme
     * @param checkSeason
     * @return
     */
    protected boolean shouldBillRentFromSDL(StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme, boolean checkSeason)
    {
        if(!sdl.isActive(date) && invoiceInactiveCPLProducts == 0) {
            return false;
        }

        //bill the line only when its delivery scheme is active
        if(checkDeliveryScheme && (sdl.getDeliveryScheme() == null || !DeliverySchemeProcedures.isDeliverySchemeActive(sdl.getDeliveryScheme(), date))) {            
            return false;
        }
        
        //check to see if there is a temporary week stop for the week
        TemporaryDeliveryStop tdsWeek = sdl.getWeekStop(date);
        if(tdsWeek != null && tdsWeek.isTempRentStopWeek()) {
            return false;
        }
        
        //check to see if there is a temporary year week stop for the date
        TemporaryDeliveryStop tdsYearWeek = sdl.getYearWeekStop(date);
        if(tdsYearWeek != null && tdsYearWeek.isTempRentStopYearWeek()) {
            return false;
        }
        //check to see if there is a temporary date stop for the date
        TemporaryDeliveryStop tdsDateStop = sdl.getDateStop(date);
        if(tdsDateStop != null && tdsDateStop.isTempStopRentForDate()) {
            return false;
        }
        
        //if season is defined then just check if the date falls in the season
        if(checkSeason && sdl.getSeason() != null)
        {
            if(sdl.getSeason().getAllWeeks() != null && sdl.getSeason().getAllWeeks().size() != 0) 
            {
                int week = ABSUtil.getWeekNumber(date);
                Iterator it = sdl.getSeason().getAllWeeks().iterator();
                SeasonWeek sw = null;
                while(it.hasNext()) 
                {
                    sw = (SeasonWeek)it.next();
                    if(sw.getWeekNumber() == week) {
                        return true;
                    }
                }
                //it's not in the season
                return false;
            }
            //season not defined for the standard delivery line
            else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Check if the plant of the current business unit has the underuse module
     * @return
     */
    public boolean hasUnderUseModule() {        
        boolean hasUnderuse = false;
        try {
            hasUnderuse = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"UNDERUSE");
        } catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return hasUnderuse;
    }  
    
    /**
     * Based on product list per customer build a list of products that should be added to get washes 
     * on a packet (couple of shirts under the same reference) or just a normal product with washes pack
     * 
     * @param plpcLines list of products(products lists per customer) taken in consideration for invoice @see shouldInvoice
     * @param deliveryNotes used to check what groups of products are delivered in this invoice process(cut/label plant)
     * @param skipLines should the delivery note lines of products that are not invoiced be removed
     * @throws ServerArchipelException 
     */
    protected void prepareDeliveryNoteLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ArrayList plpcLines, ArrayList deliveryNotes, boolean skipLines) throws ServerArchipelException
    {
        if(plpcLines == null || plpcLines.size() == 0) {
            return;
        }
        if(deliveryNotes == null || deliveryNotes.size() == 0) {
            return;
        }
        Iterator it = plpcLines.iterator();
        
        hasUnderUse = hasUnderUseModule();
        
        while(it.hasNext()) 
        {
            ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
            if(plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) ||
                    plpc.shouldInvoice(5, 0) ||
                    plpc.shouldInvoice(1, -1)) 
            {
                if(plpc.getChargeWashesPack() != 2 && plpc.getChargeWashesPack() != 3) {
                    continue;
                }
                                
                showDebugMessage(proxyPL, logProcessing, 2, "PREPARE " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
                //check the prod code and size on all the packing notes 
                Iterator itDN =  deliveryNotes.iterator();
                while(itDN.hasNext())
                {
                    PackingNote packingNote = (PackingNote)itDN.next();
                    //if there is a free of charge for the delivery note ignore this
                    //if the product list is not active between the delivered dates
                    if(packingNote.getFreeOfChargeReason() != null || !plpc.isActive(packingNote.getDeliveryDate())) {
                        continue;
                    }
                    if(packingNote.getAllPackingNoteLines() != null) 
                    {
                        Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
                        ArrayList linesToAdd = new ArrayList();
                        while(itLines.hasNext())
                        {
                            PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                            pnLine.setDbFlag('X');
                            //if the product for this DN line is PACK then create process the packcontents 
                            if(pnLine.getProduct().isPack() && pnLine.getProduct().getAllPackContents() != null &&
                                    plpc.getProduct().getID() == pnLine.getProduct().getID() && //product code match
                                    (plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) && //size match
                                    plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())//finishing method match
                            {
                                //build Delivery note lines based on the pack contents
                                Iterator itPack = pnLine.getProduct().getAllPackContents().iterator();
                                while(itPack.hasNext()) 
                                {
                                    PackContents pc = (PackContents)itPack.next();
                                    PackingNoteLine pnl = new PackingNoteLine();
                                    pnl.setPnlIdForPACK(pnLine.getID());
                                    pnl.setProduct(pc.getProduct());
                                    pnl.setSizeDefinition(pc.getSizeDefinition());
                                    pnl.setFinishingMethod(pc.getFinishingMethod());
                                    pnl.setDeliveredAmount(pc.getAmount() * pnLine.getDeliveredAmount());
                                    linesToAdd.add(pnl);
                                }
                                if(plpc.getChargeWashesPack() == 2) {
                                    //delete only in case this is a product that charges for the wash per launder 
                                    itLines.remove();
                                }
                            }
                        }//end while lines
                        if(linesToAdd != null && linesToAdd.size() != 0) {
                            packingNote.getAllPackingNoteLines().addAll(linesToAdd);
                        }
                    }
                }//end while
            }//end true should invoice the plpc
            else if(skipLines)
            {
                showDebugMessage(proxyPL, logProcessing, 2, "SKIP " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
                removeMatchingLines(plpc, deliveryNotes, true);
            }
        }//end while
    }    
    
    /**
     * Remove DN lines that match a given PLPC
     * 
     * @param plpc
     * @param deliveryNotes
     */
    protected void removeMatchingLines(ProductListPerCustomer plpc, ArrayList deliveryNotes, boolean exactMatch)
    {
        Iterator it =  deliveryNotes.iterator();
        while(it.hasNext())
        {
            PackingNote packingNote = (PackingNote)it.next();
            if(packingNote.getAllPackingNoteLines() == null) {
                continue;
            }
            Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
            while(itLines.hasNext())
            {
                PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                boolean sizeMatch = plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID();
                if(!exactMatch) {
                    sizeMatch = sizeMatch || "*".equals(plpc.getSizeDefinition().getCode());
                }
                if((plpc.getProduct().getID() == pnLine.getProduct().getID() || plpc.getProduct().getID() == pnLine.getSubstituteProductID()) && //product code match
                        sizeMatch && //size match
                        plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())//finishing method match
                {
                    itLines.remove();
                }
            }
        }
    }

    /**
     * Build a dummy product list per customer from the first client delivery note line
     * that matches the requested type of merchandise
     * 
     * @param cDeliveryNoteLines
     * @param customer
     * @param date
     * @param priceLists
     * @param discountLists
     * @param typeOfMerchandise
     * @param customerActivities
     * @return
     * @throws ServerArchipelException 
     */
    protected ProductListPerCustomer getDummyPLPCfromCDN(ArrayList cDeliveryNoteLines, Customer customer, 
            Date date, ArrayList priceLists, ArrayList discountLists, int typeOfMerchandise, 
            ArrayList customerActivities) throws ServerArchipelException
    {
        if(cDeliveryNoteLines == null) {
            return null;
        }
        ProductListPerCustomer plpc;
        boolean found;
        Iterator it = cDeliveryNoteLines.iterator();
        while(it.hasNext()) 
        {
            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
            plpc = new ProductListPerCustomer();
            plpc.setCustomerID(customer.getID());
            plpc.setBillingMethod(4);
            plpc.setProduct(cdnl.getProduct());
            plpc.setSizeDefinition(cdnl.getSizeDefinition());
            plpc.setFinishingMethod(cdnl.getFinishingMethod());
            plpc.setDateActive(cdnl.getClientDeliveryNote().getDeliveryDate());
            plpc.setDateInactive(date);

            //load product, size and finishing method details from the lists
            loadProductFromList(cdnl.getProduct());
            loadSizeDefinitionFromList(cdnl.getSizeDefinition());
            loadFinishingMethodFromList(cdnl.getFinishingMethod());
            if(plpc.getProduct().getTypeOfMerchandise() != typeOfMerchandise) {
                continue;
            }
            if(plpc.getProduct().getTypeOfMerchandise() == 3)
            {
                if(!isInvoiceLineTypeDefined(5)) 
                {
                    it.remove();
                    continue;
                }
                plpc.setCurrentPrice(4, pdPrices.findPrice(4, priceLists, plpc, date));
            }
            else 
            {
                if(!isInvoiceLineTypeDefined(26)) 
                {
                    it.remove();
                    continue;
                }
                plpc.setCurrentPrice(1, pdPrices.findPrice(1, priceLists, plpc, date));
                plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, discountLists, plpc, date));
            }

            plpc.setBillingMethod(0);
            updateStrDescription(plpc.getProduct(), customer.getLanguage());
            updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
            updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

            found = false;

            //get custom description, if any
            try {
                ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                pgpc.setCustomer(customer);
                pgpc.setProductGroup(plpc.getProduct().getProductGroup());
                pdProductGroupPerCustomer.loadInfo(pgpc, false);
                
                //get process BU from customer activities
                if(cdnl.getClientDeliveryNote().getInvoiceBU() != null) {
                    plpc.setProcessBU_ID(cdnl.getClientDeliveryNote().getInvoiceBU().getID());
                }
                else {
                    plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));
                }
                if(pgpc.getCustomCode() != null) 
                {
                    plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                    plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                    found = true;
                }
            }
            catch(NoDataFoundException ext) {
                found = false;
            } //catch nodata

            //if nothing found custom description and code of product group per customer
            if(!found) {
                //get standard description for product group
                getProductGroupFromList(plpc.getProduct().getProductGroup());
                updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
            }
            //check if invoice per activity then if products should be excluded based on the activities selected
            if(hasInvoicePerActivity && customerActivities != null) 
            {
                pdProductGroup.loadInfo(plpc.getProduct().getProductGroup());
                long activityID = plpc.getProduct().getProductGroup().getActivity().getID();
                Iterator cua = customerActivities.iterator();
                boolean activityToBeInvoiced = false;
                while(cua.hasNext()) 
                {
                    if(activityID == ((CustomerActivities)cua.next()).getActivity().getID()) {
                        activityToBeInvoiced = true;
                        break;
                    }
                }
                if(!activityToBeInvoiced) {
                    plpc.setCustomerID(-1);
                    it.remove();
                }
            }
            return plpc;
        }
        return null;
    }
    
    /**
     * Get the dummy product list per customer that will be used to process the 
     * delivery note lines
     * 
     * @param deliveryNotes
     * @param customer
     * @param date
     * @param wPriceLists
     * @param wDiscountLists
     * @param sPriceLists
     * @param directInvoiceAllServices
     * @return
     * @throws ServerArchipelException 
     */
    protected ProductListPerCustomer getDummyPLPC(ArrayList deliveryNotes, Customer customer, 
            Date date, ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList sPriceLists, 
            boolean directInvoiceAllServices) throws ServerArchipelException 
    {
        return getDummyPLPC(deliveryNotes, customer, date, wPriceLists, wDiscountLists, sPriceLists, directInvoiceAllServices, null);
    }
        
}
