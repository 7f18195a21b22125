package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

@Deprecated public class InvoiceGeneratorBasic 
extends AbstractInvoiceGenerator_OldMechanism {

	/**
	 * Charges one unit per entry in the set kept for the given cost center and returns the count;
	 * returns 0 when the map has no key equal to that cost center's ID. An entry is either a
	 * java.sql.Date or a DTOPackingNote; any other type leaves the date null.
	 */
	protected long processPerDelDateChargedInvLines(HashMap deliveryDatesCostCenter, //costCenter ID -> HashSet of dates or packing notes
			CostCenter costCenter,
			ArrayList costCenterReportLines, 
			ArrayList costCenterInvoiceLines) {

		long qty = 0L;
		Iterator it = deliveryDatesCostCenter.keySet().iterator();
		while(it.hasNext()){
			long costCenterID = ((Long)it.next()).longValue();
			if (costCenterID == costCenter.getID()){
				// only do it for the provided costCenter
				HashSet deliveryDays = (HashSet)deliveryDatesCostCenter.get(new Long (costCenterID));
				Iterator it2 = (Iterator)deliveryDays.iterator(); 
				while (it2.hasNext()){
					Object ob = it2.next();
					java.sql.Date deliveryDate = null;
					if(ob instanceof java.sql.Date){
						deliveryDate = (java.sql.Date)ob;
					} else if(ob instanceof DTOPackingNote){
						DTOPackingNote dtopacking = (DTOPackingNote)ob;
						deliveryDate = dtopacking.getDeliveryDate();
					}
					// Year and week are taken together from the week-based year so a date in a
					// week that spans New Year lands on the right report line.
					int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
					int week = ABSUtil.getWeekNumber(deliveryDate);
					insertOrUpdateCostCenterReport(
						costCenterReportLines, costCenter, year, week, 1.0);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, 
						costCenter, 1.0);
					qty++;
				}			
				// Only one key can match the ID, so the loop stops here.
				return qty;
			}
		}
		return qty;
	}

	/**
	 * With ssSpcChargePerDelNot equal to 1, every entry of deliveryDates is charged once against
	 * the first cost center key of the map. With 0, every entry of every cost center set is
	 * charged, but still booked on that first cost center, and packing notes also add an activity
	 * for their process business unit. Any other value charges nothing and returns 0. The result
	 * is the number of entries charged.
	 */
	protected long processPerDelDateChargedInvLinesNoSplitUp(HashMap deliveryDatesCostCenter, //costCenter ID -> HashSet of dates or packing notes
			HashSet deliveryDates,
			ArrayList costCenterReportLines, 
			ArrayList costCenterInvoiceLines,
			ArrayList invoiceLineActivities) {
		long qty = 0L;
		CostCenter costCenter = null;
		Iterator it = deliveryDatesCostCenter.keySet().iterator();
		
		// TODO check what costCenter is needed when ssSpcChargePerDelNot = 0
		if (it.hasNext()){
			long costCenterID = ((Long)it.next()).longValue();
			costCenter = new CostCenter(costCenterID);
		}

		if (ssSpcChargePerDelNot == 1){
			if (deliveryDates != null){
				it = deliveryDates.iterator();
				while(it.hasNext()){
					Object ob = it.next();
					java.sql.Date deliveryDate = null;
					if(ob instanceof java.sql.Date){
						deliveryDate = (java.sql.Date)ob;
					} else if(ob instanceof DTOPackingNote){
						DTOPackingNote dtopacking = (DTOPackingNote)ob;
						deliveryDate = dtopacking.getDeliveryDate();
					}
					int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
					int week = ABSUtil.getWeekNumber(deliveryDate);
					insertOrUpdateCostCenterReport(costCenterReportLines, costCenter,
						year, week, 1.0);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, 
						costCenter, 1.0);
					qty ++;
				}			
				return qty;
			} else {
				return qty;
			}
		} else if (ssSpcChargePerDelNot == 0){
			it = deliveryDatesCostCenter.keySet().iterator();
			while(it.hasNext()){
				long costCenterID = ((Long)it.next()).longValue();
				HashSet deliveryDays = (HashSet)deliveryDatesCostCenter.
						get(new Long (costCenterID));
				Iterator it2 = (Iterator)deliveryDays.iterator(); 
				while (it2.hasNext()){
					Object ob = it2.next();
					java.sql.Date deliveryDate = null;
					if(ob instanceof java.sql.Date){
						deliveryDate = (java.sql.Date)ob;
					} else if(ob instanceof DTOPackingNote){
						DTOPackingNote dtopacking = (DTOPackingNote)ob;
						deliveryDate = dtopacking.getDeliveryDate();
						
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities, 
								new BusinessUnit(dtopacking.getProcessBUId()), deliveryDate, 1.0);
					}
					int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
					int week = ABSUtil.getWeekNumber(deliveryDate);
					insertOrUpdateCostCenterReport(costCenterReportLines, 
						costCenter, year, week, 1.0);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, 
						costCenter, 1.0);
					qty++;
				}			
			}
			return qty;
		} 
		return qty;
	}

	/**
	 * Charges one unit per stop, in the week of its route's driving date, and returns the number
	 * of stops.
	 */
	protected long processPerStopInvLines(ArrayList stops, 
			CostCenter costCenter,
			ArrayList costCenterReportLines, 
			ArrayList costCenterInvoiceLines){

		long qty = 0L;
		Iterator it = stops.iterator();
		while(it.hasNext()){
			Stop stop = (Stop)it.next();
			int year = ABSUtil.getYearNumberOfWeek(stop.getRouteControl().getDrivingDate());
			int week = ABSUtil.getWeekNumber(stop.getRouteControl().getDrivingDate());

			insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week,
				1.0);
				insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1.0);

				qty ++;
		}
		return qty;
	}

	/**
	 * Charges one unit per visit date against the default cost center; a null list charges nothing
	 * and returns 0. Duplicate dates are each charged.
	 */
	protected long splitDaysPerWeek(ArrayList visitDates, //list of java.sql.Dates
			CostCenter defaultCostCenter,
			ArrayList costCenterReportLines, 
			ArrayList costCenterInvoiceLines){

		long qty = 0L;
		if (visitDates == null){
			return 0L;
		}
		Iterator it = visitDates.iterator();
		while(it.hasNext()){
			java.sql.Date visitDate = (java.sql.Date)it.next();
			int year = ABSUtil.getYearNumberOfWeek(visitDate);
			int week = ABSUtil.getWeekNumber(visitDate);
			insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter,
					year, week, 1.0);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, 
					defaultCostCenter, 1.0);
					qty++;
		}
		return qty;
	}
	
	/**
	 * Collects the distinct size definitions of delivery note lines that match plpc's product and
	 * finishing method and fall on a date where plpc is active, and prices them with price type 1.
	 * Returns null when no line matches, so callers must handle null as well as a list.
	 */
	protected ArrayList getDummyPLPCLinesFromCDNLines(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc,
			ArrayList cdnLines,
			ArrayList priceLists, 
			ArrayList discountLists)
	throws ServerArchipelException{
		
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = cdnLines.iterator();
		while(it.hasNext()){
			
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
			if (!plpc.isActive(
					cdnl.getClientDeliveryNote().getDeliveryDate())) {
				continue;
			} else if (plpc.getProduct().getID() != cdnl.getProduct().getID()){
				continue;
			} else if (plpc.getFinishingMethod().getID() != cdnl.getFinishingMethod().getID()){
				continue;
			} else if (sizeDefinitions.contains(cdnl.getSizeDefinition())){
				continue;
			} else {
				sizeDefinitions.add(cdnl.getSizeDefinition());
			}
		}
		if (sizeDefinitions.size() == 0){
			return null;
		}
		return getDummyPLPCLinesFromSDef(proxyPL, logProcessing,
				invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 
				1, null);
	}

	/**
	 * Same as the delivery note variant but reads packing note lines; returns null for a null
	 * list, when nothing matches, and skips notes without lines.
	 */
	protected ArrayList getDummyPLPCLinesFromPN(ProxyCallbackProgressListener proxyPL,
					ScheduledProcessLogFile logProcessing,
					InvoiceHeader invoiceHeader,
					ProductListPerCustomer plpc,
					ArrayList deliveryNotes,
					ArrayList priceLists, 
					ArrayList discountLists,
					int priceType)
	throws ServerArchipelException{
		if (deliveryNotes == null){
				return null;
		}
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = deliveryNotes.iterator();
		while(it.hasNext()){
			PackingNote packingNote = (PackingNote)it.next();
			if (!plpc.isActive(packingNote.getDeliveryDate())){
				continue;
			} else {
				// loop through all packingNoteLines
				if (packingNote.getAllPackingNoteLines() == null){
					continue;
				}
				Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
				while(itLines.hasNext()){
					PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
					if (plpc.getProduct().getID() != pnLine.getProduct().getID()){
						continue;
					} else if (plpc.getFinishingMethod().getID() != pnLine.getFinishingMethod().getID()){
						continue;
					} else if (sizeDefinitions.contains(pnLine.getSizeDefinition())){
						continue;
					} else {
						sizeDefinitions.add(pnLine.getSizeDefinition());
					}
				}
			}
		}
		if (sizeDefinitions.size() == 0){
			return null;
		}
		return getDummyPLPCLinesFromSDef(proxyPL, logProcessing,
				invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 
					priceType, null);
	}

	/**
	 * Keeps a size when the standard delivery line is active on at least one of the helper dates.
	 * No prices or discounts are looked up, so every size found yields a copy, unlike
	 * getDummyPLPCLinesFromSDef.
	 */
	protected ArrayList getDummyPLPCLinesFromSDL_NeglectPrices(ProxyCallbackProgressListener proxyPL,
		ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
		ProductListPerCustomer plpc, ArrayList stdDelLines, ArrayList helperDates) 
	throws ServerArchipelException{

		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = stdDelLines.iterator();
		while(it.hasNext()){ // for all std delivery lines
			StandardDeliveryLine stdDelLine = (StandardDeliveryLine)it.next();
			Iterator itHelperDates = helperDates.iterator();
			while(itHelperDates.hasNext()){ // for all delivery dates
				java.sql.Date date = (java.sql.Date)itHelperDates.next();
				if (!stdDelLine.isActive(date)) {
					continue;
				} else if (plpc.getProduct().getID() != stdDelLine.getProductListPerDistrPoint().
						getProduct().getID()){
					continue;
				} else if (plpc.getFinishingMethod().getID() != stdDelLine.
						getProductListPerDistrPoint().getFinishingMethod().getID()){
					continue;
				} else if (sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition())){
					continue;
				} else {
					sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
				}
			}
		}
		if (sizeDefinitions.size() == 0){
			return null;
		} 

		ArrayList dummyPLPCs = new ArrayList();
		it = sizeDefinitions.iterator();
		while(it.hasNext()){
			SizeDefinition sDef = (SizeDefinition)it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
			updateStrDescription(dummyPLPC.getSizeDefinition(), 
					invoiceHeader.getCustomer().getLanguage());
			dummyPLPCs.add(dummyPLPC);
		}
		return dummyPLPCs;
	}

	/**
	 * Takes every distinct size of the standard delivery lines, without any date, product or
	 * finishing method filter, and sets the process business unit for the customer and product on
	 * each copy. Returns an empty list, not null, when there are no lines.
	 */
	protected ArrayList getDummyPLPCLinesFromSDL_NeglectPricesAndDates(InvoiceHeader invoiceHeader,
		ProductListPerCustomer plpc, ArrayList stdDelLines) throws ServerArchipelException{
		ArrayList dummyPLPCs = new ArrayList();
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = stdDelLines.iterator();
		while(it.hasNext()){ // for all std delivery lines
			StandardDeliveryLine stdDelLine = (StandardDeliveryLine)it.next();
			if (!sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().
					getSizeDefinition())){
				sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
				ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy();
				dummyPLPC.setSizeDefinition(stdDelLine.
				getProductListPerDistrPoint().getSizeDefinition());
				dummyPLPC.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(
								invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()));
						
				loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				updateStrDescription(dummyPLPC.getSizeDefinition(), 
						invoiceHeader.getCustomer().getLanguage());
						
						dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}

	/**
	 * Only SQItemInCirculation and SQMaxItemInCirculation elements are read; any other element, or
	 * one missing product, size or finishing method, is skipped. Sizes that already have their own
	 * line in allPlpcs are left out, so only sizes not yet covered become copies. Returns null
	 * when sqLines is null or no size remains.
	 */
	protected ArrayList getDummyPLPCLinesFromSQ(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
	ProductListPerCustomer plpc, ArrayList sqLines, ArrayList priceLists, 
	ArrayList discountLists, int priceType, ArrayList allPlpcs) throws ServerArchipelException{

		if (sqLines == null){
			return null;
		}
		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = sqLines.iterator();
		while(it.hasNext()){

			Product product = null;
			SizeDefinition size = null;
			FinishingMethod finMeth = null;
			
			Object elem = it.next();
			
			if (elem instanceof SQItemInCirculation) {
				product = ((SQItemInCirculation)elem).getProduct();
				size = ((SQItemInCirculation)elem).getSizeDefinition();
				finMeth = ((SQItemInCirculation)elem).getFinishingMethod();
			}
			
			if (elem instanceof SQMaxItemInCirculation) {
				product = ((SQMaxItemInCirculation)elem).getProduct();
				size = ((SQMaxItemInCirculation)elem).getSizeDefinition();
				finMeth = ((SQMaxItemInCirculation)elem).getFinishingMethod();
			}
			
			if (product == null || size == null || finMeth == null) continue;
			
			if (plpc.getProduct().getID() != product.getID()) {
				continue;
			} else if (plpc.getFinishingMethod().getID() != finMeth.getID()){
				continue;
			} else if (sizeDefinitions.contains(size)){
				continue;
			} else if (belongToPLPCCollection(allPlpcs, plpc.getCustomer(),
			product, size, finMeth)){
				continue;
			} else {
				sizeDefinitions.add(size);
			}
		}
			
		if (sizeDefinitions.size() == 0){
			return null;
		}
		return getDummyPLPCLinesFromSDef(proxyPL, logProcessing,
				invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 
				priceType, allPlpcs);
	}

	/**
	 * Prices set sizes through the changes-per-week variant; sqLines must not be null here, unlike
	 * the other SQ variant.
	 */
	protected ArrayList getDummyPLPCLinesFromSQSet(ProxyCallbackProgressListener proxyPL,
		ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
	ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek, ArrayList priceLists, 
	ArrayList discountLists, int priceType) throws ServerArchipelException{

		ArrayList sizeDefinitions = new ArrayList();
		Iterator it = sqLines.iterator();
		while(it.hasNext()){
			SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)it.next();
			if (plpc.getProduct().getID() != sqSetInCirculation.getProduct().getID()){
				continue;
			} else if (plpc.getFinishingMethod().getID() != 
								sqSetInCirculation.getFinishingMethod().getID()){
				continue;
			} else if (sizeDefinitions.contains(sqSetInCirculation.getSizeDefinition())){
				continue;
			} else {
				sizeDefinitions.add(sqSetInCirculation.getSizeDefinition());
			}
		}
		if (sizeDefinitions.size() == 0){
			return null;
		}
		 		
		return getDummyPLPCLinesFromSDefCW(proxyPL, logProcessing, invoiceHeader,
								plpc, changesPerWeek, sizeDefinitions, priceLists, discountLists);
	}
	
	
	/**
	 * Builds one copy of plpc per size definition and keeps a copy only when the price or discount
	 * found for it tells it apart from plpc. Prices and discounts are looked up as of the invoice
	 * header's end date, so a price valid earlier in the period but not at its end is not seen.
	 * The result may be empty but is never null.
	 */
	protected ArrayList getDummyPLPCLinesFromSDef(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList sizeDefinitions,
			ArrayList priceLists, ArrayList discountLists, int priceType, ArrayList allPlpcs)
				throws ServerArchipelException{
		ArrayList dummyPLPCs = new ArrayList();
		Iterator it = sizeDefinitions.iterator();
		while(it.hasNext()){
			SizeDefinition sDef = (SizeDefinition)it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			GenericPrice gp = pdPrices.findPrice(priceType, priceLists, dummyPLPC, 
				invoiceHeader.getEndDate());
			GenericDiscount gd = pdPrices.findDiscount(priceType, discountLists, dummyPLPC, 
					invoiceHeader.getEndDate());
					
			//Lines are not added when same price is found.
			boolean bDifferent = false;
			
			if (gp != null){
				if(gp instanceof CustomerRentPrice){
					CustomerRentPrice price = (CustomerRentPrice)gp;
					// A customer rent price counts only when it belongs to another line of
					// allPlpcs; with allPlpcs null this is always false, so rent prices never
					// produce a copy from callers that pass null.
					bDifferent = ((price.getProductListPerCustomer().getID() != plpc.getID())
						&& (allPlpcs != null)
						&& (allPlpcs.contains(price.getProductListPerCustomer())));
					
				} else if(gp instanceof CustomerWashPrice){
					CustomerWashPrice price = (CustomerWashPrice)gp;
					bDifferent = (price.getProductListPerCustomer().getID() != plpc.getID());
					
				} else if(gp instanceof CustomerSalesPrice){
					CustomerSalesPrice price = (CustomerSalesPrice)gp;
					// Sales and general prices carry no customer line, so the price's size
					// definition is compared with plpc's own size definition rather than with the
					// copy's.
					bDifferent = (price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID());
					
				} else if(gp instanceof GeneralRentPrice){
					GeneralRentPrice price = (GeneralRentPrice)gp;
					bDifferent = (price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID());
					
				} else if(gp instanceof GeneralWashPrice){
					GeneralWashPrice price = (GeneralWashPrice)gp;
					bDifferent = (price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID());
					
				} else if(gp instanceof GeneralSalesPrice){
					GeneralSalesPrice price = (GeneralSalesPrice)gp;
					bDifferent = (price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID());
				}
			}
				
			// The discount is checked only when the price did not already mark the copy as
			// different, so a differing price always wins and the discount then cannot unset it.
			if (!bDifferent && gd != null){
				if((Object)gd instanceof CustomerRentDiscount){
					CustomerRentDiscount price = (CustomerRentDiscount)(Object)gd;
					bDifferent = (price.getProductListPerCustomer().getID() != plpc.getID());
					
				} else if((Object)gd instanceof CustomerWashDiscount){
					CustomerWashDiscount price = (CustomerWashDiscount)(Object)gd;
					bDifferent = (price.getProductListPerCustomer().getID() != plpc.getID());
					
				} else if((Object)gd instanceof GeneralRentDiscount){
					GeneralRentDiscount price = (GeneralRentDiscount)(Object)gd;
					// A general discount marks a copy as different only when plpc itself has the
					// size code "*" and the discount is tied to another size definition; for a
					// plpc with a concrete size this branch always yields false.
					bDifferent = ((price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()) &&
							("*".equals(plpc.getSizeDefinition().getCode())));
					
				} else if((Object)gd instanceof GeneralWashDiscount){
					GeneralWashDiscount price = (GeneralWashDiscount)(Object)gd;
					bDifferent = ((price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()) &&
							("*".equals(plpc.getSizeDefinition().getCode())));
				}
			}
				
			if (bDifferent){
				// Price and discount are stored under the same priceType used for the lookup;
				// either may be null when only the other one differed.
				dummyPLPC.setCurrentPrice(priceType, gp);
				dummyPLPC.setCurrentDiscount(priceType, gd);
				loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				updateStrDescription(dummyPLPC.getSizeDefinition(), 
						invoiceHeader.getCustomer().getLanguage());
				dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}	
}
