package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class PackingNoteGenerator implements MethodObject {

	protected Logger logger = Logger.getLogger(this.getClass());

	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDPackingNoteLine pdPackingNoteLine;

	private boolean createPnlLinePerDelScheme;

	private boolean hasROUTEOPTTCS;

	private boolean isCalledFromDeliveryVarForm;
	private boolean hasPackers;
	private boolean isCustomerANG;
	private boolean isCustomerSHL;

	private int settingALWAYSCONSIDERDELSTOPCPL;

	private ABSUtil.MyBoolean hasSDLTemporaryStop = new ABSUtil.MyBoolean();

	public static class HelperDay {
		public Date date;
		public int closeStatus;

		HelperDay(Date date, int closeStatus) {
			this.date = date;
			this.closeStatus = closeStatus;
		}
	}

	private ArrayList<DeliveryVariations> addLinesToPackingNote(ProxyCallbackProgressListener pl, PackingNote packingNote, PackingNote packingNoteStr, ArrayList<StandardDeliveryLine> stdDelLines, ArrayList<DeliveryVariations> delVarLines, boolean generateZeroLines, ArrayList<HelperDay> helperDates, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, boolean includeHolidayUsageFactor, ProductListPerCustomer plpcCreator, long stdDeliveryID, boolean fromExchangeCart) throws ServerArchipelException {
		PackingNoteLine packNoteLine = null;
		DeliveryVariations delVarLine = null;
		// delivery variations already handled by addLineToPackNote
		ArrayList<DeliveryVariations> processedDelVars = new ArrayList<DeliveryVariations>();

		PackingNoteLinePerDelScheme pnlds = null;
		boolean statusMovedIn = false;

		HashMap shouldIgnorePLPC = new HashMap();
		HashMap shouldIgnorePLPCforDV = new HashMap();

		// Stop status 3 makes the original date, not the delivery date, the date used for the
		// standard amounts and the weekday.
		if (packingNote.getStop() != null && packingNote.getStop().getStatus() == 3) {
			statusMovedIn = true;
		}

		Set<String> existsDVPositiveRQA = new HashSet<String>(); // save if exists at least one dv with positive RentQtyAmount

		boolean delVarLinesAvailable = false;

		// RentQtyAmount Filter is applied in this cycle
		if (delVarLines != null && delVarLines.size() > 0) {
			// Rent-quantity variations with zero or negative amounts do not count as available
			// variations; positive ones are keyed so the no-rent-quantity check is skipped for
			// their product.
			for (DeliveryVariations dv : delVarLines) {
				if (dv.isUpdateRentQty() && dv.getAmount() <= 0)
					continue;
				else {
					delVarLinesAvailable = true;
					if (dv.isUpdateRentQty() && dv.getAmount() > 0) {
						existsDVPositiveRQA.add(buildKeyForSetExistsDVPositiveRQA(dv.getProduct(), dv.getSizeDefinition(), dv.getFinishingMethod()));
					}
				}
			}
		}
		logger.debug("-addLinesToPackingNote. stdDelLines=" + stdDelLines);

		if (stdDelLines != null) {
			while (stdDelLines.size() > 0) {
				packingNote.setStandardDeliveryIncluded(1);
				StandardDeliveryLine stdDelHistLine = stdDelLines.get(0);
				// Lines are consumed from the front of the caller's list, and the inner loop below
				// removes same-product lines too, so the caller's list is empty when this loop
				// ends and each product/size/finishing group yields one packing note line.
				stdDelLines.remove(0);
				logger.debug("--addLinesToPackingNote.stdDelHistLine.getTemporaryDeliveryStops()=" + stdDelHistLine.getTemporaryDeliveryStops());
				// If shouldIgnoreSDL returns "true" it will be set also the value of hasSDLTemporaryStop and we save this info in shouldIgnorePLPC
				if (shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
					logger.debug("---addLinesToPackingNote.shouldIgnoreSDL=" + stdDelHistLine);
					shouldIgnorePLPC.put(stdDelHistLine.getProductListPerCustomerID(), hasSDLTemporaryStop());
					continue;
				}
				else if (shouldIgnorePLPC.containsKey(stdDelHistLine.getProductListPerCustomerID()) && !shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
					shouldIgnorePLPC.remove(stdDelHistLine.getProductListPerCustomerID());
				}

				// A positive rent-quantity variation for the same product, size and finishing
				// overrides the rule that blocks delivery without a rent quantity.
				if (!existsDVPositiveRQA.contains(buildKeyForSetExistsDVPositiveRQA(stdDelHistLine.getProductListPerDistrPoint().getProduct(), stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition(), stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod())) && noDeliveryWithoutRQA(pl, stdDelHistLine.getProductListPerCustomer(), stdDelHistLine.getProductListPerDistrPoint(), packingNote.getDeliveryDate())) {
					continue;
				}

				packNoteLine = new PackingNoteLine();
				packNoteLine.setDetPlantProductSettings(false);

				packNoteLine.setProduct(stdDelHistLine.getProductListPerDistrPoint().getProduct());
				packNoteLine.setSizeDefinition(stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition());
				packNoteLine.setFinishingMethod(stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod());
				packNoteLine.setLocation(stdDelHistLine.getLocation());
				packNoteLine.setRemarkForPackingInstructions(stdDelHistLine.getRemarkForPackingInstructions());

				packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine, packingNote.getDistributionPoint().getID());

				// Maximum cart quantity is not applied for ANG or SHL customers.
				if (!isCustomerANG && !isCustomerSHL)
					setMaxCartQty(packNoteLine, packingNote, fromExchangeCart);

				ProductListPerCustomer plpc = stdDelHistLine.getProductListPerCustomer();
				Date dataDelivery = statusMovedIn ? packingNote.getOriginalDate() : packingNote.getDeliveryDate();
				boolean delSchemeOk = calculateStdAmounts(packNoteLine, stdDelHistLine, dataDelivery, packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
				int totalAmount = packNoteLine.getStandardAmount();
				int dayNR = ABSUtil.getABSDayOfWeek(dataDelivery);
				createPackingNoteLineDetails(packNoteLine, stdDelHistLine, dayNR);

				if (hasROUTEOPTTCS) {
					packNoteLine.addStandardDeliveryLine(stdDelHistLine);
				}
				if (plpc.isStraightEvenExchange()) {
					createPNLPerDelScheme(packNoteLine, stdDelHistLine);
				}
				else if (createPnlLinePerDelScheme) {
					if (stdDelHistLine.getDeliveryScheme() == null) {
						ExceptionHandlerServer.addToLog("PnLinePerDelSchemeNonSee not created because DeliveryScheme is null");
					}
					else {
						createPNLPerDelSchemeNonSee(packNoteLine, stdDelHistLine);
					}
				}

				// Every remaining standard delivery line with the same product, size definition
				// and finishing method is folded into this packing note line and removed from the
				// list. Their standard amounts are summed into totalAmount; for example, lines of
				// 10 and 5 give a standard amount of 15.
				for (Iterator<StandardDeliveryLine> it = stdDelLines.iterator(); it.hasNext();) {
					StandardDeliveryLine sdl = it.next();
					if (sdl.getProductListPerDistrPoint().getProduct().getID() == stdDelHistLine.getProductListPerDistrPoint().getProduct().getID()
							&& sdl.getProductListPerDistrPoint().getSizeDefinition().getID() == stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition().getID()
							&& sdl.getProductListPerDistrPoint().getFinishingMethod().getID() == stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod().getID()) {
						if (!shouldIgnoreSDL(sdl, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
							if (packNoteLine.getLocation() == null)
								packNoteLine.setLocation(sdl.getLocation());
							if (packNoteLine.getRemarkForPackingInstructions() == null)
								packNoteLine.setRemarkForPackingInstructions(sdl.getRemarkForPackingInstructions());
							// calculateStdAmounts writes its result into the line's standard
							// amount, so it is reset here to read back only this line's share
							// before it is added to totalAmount.
							packNoteLine.setStandardAmount(0);
							boolean delSchemeOk1 = calculateStdAmounts(packNoteLine, sdl, dataDelivery, packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
							// One valid delivery scheme in the group is enough for zero lines to
							// be generated when generateZeroLines is set.
							delSchemeOk = delSchemeOk || delSchemeOk1;
							totalAmount += packNoteLine.getStandardAmount();
							createPackingNoteLineDetails(packNoteLine, sdl, dayNR);

							if (hasROUTEOPTTCS) {
								packNoteLine.addStandardDeliveryLine(sdl);
							}
							if (plpc.isStraightEvenExchange()) {
								createPNLPerDelScheme(packNoteLine, sdl);
							}
							else if (createPnlLinePerDelScheme) {
								createPNLPerDelSchemeNonSee(packNoteLine, sdl);
							}
						}
						else {
							// A stopped line in the group marks the customer product list entry of
							// the group's first line, not of sdl itself, so the matching delivery
							// variations are cleaned below.
							shouldIgnorePLPC.put(stdDelHistLine.getProductListPerCustomerID(), hasSDLTemporaryStop());
							logger.debug("----addLinesToPackingNote shouldIgnoreSDL=" + stdDelHistLine);
						}

						it.remove();
					}
				}

				// Restores the summed group total, because the last calculateStdAmounts call left
				// only one line's amount here.
				packNoteLine.setStandardAmount(totalAmount);
				// Put-up type 3 is forced for packers when called from the delivery variation
				// form; otherwise it comes from the customer product list entry.
				if (hasPackers && isCalledFromDeliveryVarForm)
					packNoteLine.setPutUpType(3);
				else
					packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc, packNoteLine.getProduct().getID()));

				// Straight even exchange lines and put-up types 2, 4 and 5 go to packingNoteStr;
				// all others go to the main packing note.
				PackingNote pn = (plpc.isStraightEvenExchange() ||
						packNoteLine.getPutUpType() == 2 ||
						packNoteLine.getPutUpType() == 4 ||
						packNoteLine.getPutUpType() == 5) ?
								packingNoteStr : packingNote;

				// Runs before each line is added, so variations belonging to stopped entries found
				// so far are removed before addLineToPackNote can consume them.
				delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPC, delVarLines, packingNote, stdDeliveryID);
				// The rent quantity before the line is added is kept so the stand reduction check
				// can compare it with the value afterwards.
				int previousRQA = getRQA(packNoteLine, pn);
				ArrayList<DeliveryVariations> currProcessedDelVars = addLineToPackNote(pl, pn, packNoteLine, delVarLines, (delSchemeOk && generateZeroLines), stdDelHistLine.getProductListPerDistrPoint().getRentalQuantity(), firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, false);
				checkAndProcessStandReductionForPNL(pl, packNoteLine, pn, previousRQA);
				if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
					processedDelVars.addAll(currProcessedDelVars);
					logger.debug("------addLinesToPackingNote processedDelVars=" + processedDelVars);
					for (DeliveryVariations dv : currProcessedDelVars) {
						// Only variations with origin 3 and a delivery scheme, whose reason code
						// is absent or has an inventory trigger other than 11, get a
						// per-delivery-scheme record marked for insert.
						if (dv.getOrigin() == 3 && ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11) || dv.getReasonCode() == null) && dv.getDeliveryScheme() != null) {
							pnlds = new PackingNoteLinePerDelScheme();
							pnlds.setPackingNoteLine(packNoteLine);
							pnlds.setDeliveryScheme(dv.getDeliveryScheme());
							pnlds.setStartDate(dv.getDeliveryDate());
							pnlds.setDeliveredQty(dv.getAmount());
							pnlds.setToBeDeliveredQty(dv.getAmount());
							pnlds.setDbFlag('I');
							logger.debug("---.addLinesToPackingNote dv=" + dv);
							packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
						}
					}
				}
				checkCOGandSetDelCOGQty(packNoteLine, plpc);
			}
		}

		// Variations left over after the standard lines get their own packing note lines, but only
		// if at least one survived the rent-quantity filter above.
		if (delVarLines != null && delVarLines.size() > 0 && delVarLinesAvailable) {

			// With this setting at 1, standard delivery lines are reloaded for this delivery to
			// find stopped entries, because the standard-line loop may have been given none.
			if (settingALWAYSCONSIDERDELSTOPCPL == 1) {
				DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
				sdlLoadDTO.setId(stdDeliveryID);
				sdlLoadDTO.setDate(packingNote.getDeliveryDate());
				sdlLoadDTO.setCustID(packingNote.getCustomer().getID());
				sdlLoadDTO.setOnlyForProcBU(true);

				ArrayList<StandardDeliveryLine> stdDelLinesForStoppedDV = pdStandardDeliveryLine.loadAll(sdlLoadDTO);

				if (stdDelLinesForStoppedDV != null && stdDelLinesForStoppedDV.size() > 0) {
					for (StandardDeliveryLine stdDelHistLineStoppedDV : stdDelLinesForStoppedDV) {
						if (shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
							logger.debug("--- deliveryVar only.  addLinesToPackingNote.shouldIgnoreSDL=" + stdDelHistLineStoppedDV);
							shouldIgnorePLPCforDV.put(stdDelHistLineStoppedDV.getProductListPerCustomerID(), hasSDLTemporaryStop());
							continue;
						}
						else if (shouldIgnorePLPCforDV.containsKey(stdDelHistLineStoppedDV.getProductListPerCustomerID()) && !shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
							shouldIgnorePLPCforDV.remove(stdDelHistLineStoppedDV.getProductListPerCustomerID());
						}
					}
				}
				delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
			}
			logger.debug("-.addLinesToPackingNote.delVarLines=" + delVarLines);
			// The loop depends on each pass shrinking delVarLines, either by the removal below or
			// through cleanDVForStoppedSDL and addLineToPackNote; a pass that removes nothing
			// would repeat forever.
			while (delVarLines.size() > 0) {
				delVarLine = delVarLines.get(0);

				// The customer product list entry may be null here, which is why the exchange
				// check below tests for null.
				ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForPNGeneration(packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), delVarLine.getProduct().getID(), delVarLine.getSizeDefinition().getID(), delVarLine.getFinishingMethod().getID());
				logger.debug("-.addLinesToPackingNote.plpc=" + plpc);
				ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
				plpd.setDistributionPoint(delVarLine.getDistributionPoint());
				plpd.setProduct(delVarLine.getProduct());
				plpd.setSizeDefinition(delVarLine.getSizeDefinition());
				plpd.setFinishingMethod(delVarLine.getFinishingMethod());

				String key = buildKeyForSetExistsDVPositiveRQA(delVarLine.getProduct(), delVarLine.getSizeDefinition(), delVarLine.getFinishingMethod());

				// Variations with a product conversion are always kept, even without a rent
				// quantity.
				if (delVarLine.getProductConversionCPL() == null && !existsDVPositiveRQA.contains(key) && noDeliveryWithoutRQA(pl, plpc, plpd, packingNote.getDeliveryDate())) {
					delVarLines.remove(delVarLine);
					continue;
				}

				packNoteLine = new PackingNoteLine();
				packNoteLine.setDetPlantProductSettings(false);

				packNoteLine.setProduct(delVarLine.getProduct());
				packNoteLine.setSizeDefinition(delVarLine.getSizeDefinition());
				packNoteLine.setFinishingMethod(delVarLine.getFinishingMethod());
				packNoteLine.setLocation(null);
				packNoteLine.setRemarkForPackingInstructions(null);


				packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine, packingNote.getDistributionPoint().getID());

				if (!isCustomerANG && !isCustomerSHL)
					setMaxCartQty(packNoteLine, packingNote, fromExchangeCart);

				// A line built only from variations has no standard amount; its quantities come
				// from the variations added in addLineToPackNote.
				packNoteLine.setStandardAmount(0);
				packNoteLine.setDeliveredAmount(0);
				packNoteLine.setReasonCode(delVarLine.getReasonCode());

				if (hasPackers && isCalledFromDeliveryVarForm)
					packNoteLine.setPutUpType(3);
				else
					packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc, packNoteLine.getProduct().getID()));

				PackingNote pn = ((plpc != null && plpc.isStraightEvenExchange()) ||
						packNoteLine.getPutUpType() == 2 ||
						packNoteLine.getPutUpType() == 4 ||
						packNoteLine.getPutUpType() == 5) ?
								packingNoteStr : packingNote;

				delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
				int previousRQA = getRQA(packNoteLine, pn);
				ArrayList<DeliveryVariations> currProcessedDelVars = addLineToPackNote(pl, pn, packNoteLine, delVarLines, generateZeroLines, getAllRentalQtyFromAllPLPDForPLPC(plpc), firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, true);
				checkAndProcessStandReductionForPNL(pl, packNoteLine, pn, previousRQA);
				if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
					processedDelVars.addAll(currProcessedDelVars);

					logger.debug("--.addLinesToPackingNoteprocessedDelVars=" + processedDelVars);
					for (DeliveryVariations dv : currProcessedDelVars) {
						if (dv.getOrigin() == 3 && ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11) || dv.getReasonCode() == null) && dv.getDeliveryScheme() != null) {
							pnlds = new PackingNoteLinePerDelScheme();
							pnlds.setPackingNoteLine(packNoteLine);
							pnlds.setDeliveryScheme(dv.getDeliveryScheme());
							pnlds.setStartDate(dv.getDeliveryDate());
							pnlds.setDeliveredQty(dv.getAmount());
							pnlds.setToBeDeliveredQty(dv.getAmount());
							pnlds.setDbFlag('I');
							logger.debug("---.addLinesToPackingNote dv=" + dv);
							packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
						}
					}
				}
			}
		}

		// Add possible Product Lines from PLPC creator
		if (plpcCreator != null) {
			PackingNoteLine packNoteLine2 = null;
			ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
			plpd.setDistributionPoint(packingNote.getDistributionPoint());
			plpd.setProduct(plpcCreator.getProduct());
			plpd.setSizeDefinition(plpcCreator.getSizeDefinition());
			plpd.setFinishingMethod(plpcCreator.getFinishingMethod());

			String key = buildKeyForSetExistsDVPositiveRQA(plpcCreator.getProduct(), plpcCreator.getSizeDefinition(), plpcCreator.getFinishingMethod());

			if (!existsDVPositiveRQA.contains(key) && !noDeliveryWithoutRQA(pl, plpcCreator, plpd, packingNote.getDeliveryDate())) {

				packNoteLine2 = new PackingNoteLine();
				packNoteLine2.setDetPlantProductSettings(false);

				packNoteLine2.setProduct(plpcCreator.getProduct());
				packNoteLine2.setSizeDefinition(plpcCreator.getSizeDefinition());
				packNoteLine2.setFinishingMethod(plpcCreator.getFinishingMethod());
				packNoteLine2.setLocation(null);
				packNoteLine2.setRemarkForPackingInstructions(null);

				packNoteLine2 = pdPackingNoteLine.getProductPlantSettings(packNoteLine2, packingNote.getDistributionPoint().getID());

				if (!isCustomerANG && !isCustomerSHL)
					setMaxCartQty(packNoteLine2, packingNote, fromExchangeCart);

				packNoteLine2.setStandardAmount(0);
				packNoteLine2.setDeliveredAmount(0);

				if (hasPackers && isCalledFromDeliveryVarForm)
					packNoteLine2.setPutUpType(3);
				else
					packNoteLine2.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpcCreator, packNoteLine2.getProduct().getID()));

				PackingNote pn = (plpcCreator.isStraightEvenExchange() ||
						packNoteLine2.getPutUpType() == 2 ||
						packNoteLine2.getPutUpType() == 4 ||
						packNoteLine2.getPutUpType() == 5) ?
								packingNoteStr : packingNote;

				delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
				int previousRQA = getRQA(packNoteLine2, pn);
				ArrayList<DeliveryVariations> currProcessedDelVars = addLineToPackNote(pl, pn, packNoteLine2, delVarLines, generateZeroLines, getAllRentalQtyFromAllPLPDForPLPC(plpcCreator), firstDeliveryOfWeek, lastDeliveryOfWeek, plpcCreator, true);
				checkAndProcessStandReductionForPNL(pl, packNoteLine2, pn, previousRQA);

				if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
					processedDelVars.addAll(currProcessedDelVars);
				}
			}
		}
		logger.debug("----.addLinesToPackingNote processedDelVars=" + processedDelVars);
		// Returns every variation consumed by addLineToPackNote across the three stages.
		return processedDelVars;
	}
}
