package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	protected Logger	logger								= Logger.getLogger(getClass());

	ABSResourceBundle res;
	private DeliveryService deliveryService;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDStop pdStop;
	private IPDSizeDefinition pdSizeDefinition;
	private boolean isAllowDelvarWithoutRQA;
	private int settingALWAYSCONSIDERDELSTOPCPL;
	private ABSUtil.MyBoolean hasSDLTemporaryStop = new ABSUtil.MyBoolean();

	private PnLinePerDelSchemeNonSee createPNLPerDelSchemeNonSee(PackingNoteLine packNoteLine,
			StandardDeliveryLine sdl) {
		PnLinePerDelSchemeNonSee pnldsNonSee = new PnLinePerDelSchemeNonSee();
		pnldsNonSee.setPackingNoteLine(packNoteLine);
		pnldsNonSee.setDeliveryScheme(sdl.getDeliveryScheme());
		pnldsNonSee.setStartDate(sdl.getDateActive());
		// Delivered and to-be-delivered quantities both start at the line's standard amount.
		pnldsNonSee.setDeliveredQty(packNoteLine.getStandardAmount());
		pnldsNonSee.setToBeDeliveredQty(packNoteLine.getStandardAmount());
		// 'I' flags the new record for insertion.
		pnldsNonSee.setDbFlag('I');
		packNoteLine.addPnLinePerDelSchemeNonSee(pnldsNonSee);
		return pnldsNonSee;
	}

	private PackingNoteLinePerDelScheme createPNLPerDelScheme(PackingNoteLine packNoteLine, StandardDeliveryLine sdl) {
		PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();
		pnlds.setPackingNoteLine(packNoteLine);
		pnlds.setDeliveryScheme(sdl.getDeliveryScheme());
		pnlds.setStartDate(sdl.getDateActive());
		pnlds.setDeliveredQty(packNoteLine.getStandardAmount());
		pnlds.setToBeDeliveredQty(packNoteLine.getStandardAmount());
		pnlds.setDbFlag('I');
		packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
		return pnlds;
	}

	protected String buildKeyForSetExistsDVPositiveRQA(Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod) {
		// The key joins product, size and finishing method IDs with commas, for example 12,3,7.
		return product.getID() + "," + sizeDefinition.getID() + "," + finishingMethod.getID();
	}

	/**
	 * Removes delivery variations whose standard delivery line is stopped or not active,
	 * unless the packing note itself has a manual stop.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList cleanDVForStoppedSDL(HashMap shouldIgnorePLPC, ArrayList<DeliveryVariations> delVarLines,
			PackingNote packingNote, long stdDeliveryID) {
		if (delVarLines == null || delVarLines.isEmpty()) {
			return delVarLines;
		}
		// Filtering happens only when this setting equals 1; with any other value the list is
		// returned unchanged.
		if (settingALWAYSCONSIDERDELSTOPCPL == 1) {
			try {
				ArrayList<ProductListPerCustomer> plpcList = new ArrayList<ProductListPerCustomer>();
				ProductListPerCustomer plpc = null;
	
				Stop packingNoteStop = packingNote.getStop();
	
				boolean existsManualRouteStop = false;
				if (packingNoteStop != null && packingNoteStop.getRouteStop() != null && packingNote.getRouteControl() != null) {
					existsManualRouteStop = pdStop.existsManualStopForRouteStop(packingNoteStop.getRouteStop().getID(),
							packingNote.getRouteControl().getID());
				}
	
				// A packing note counts as manually stopped when its stop has no route stop, or a
				// manual stop exists for that route stop in this route control, and the stop
				// status is 0 or 3. A manually stopped note keeps lines that would otherwise be
				// dropped for a temporary standard delivery line stop.
				boolean hasPackingNoteManualStop = packingNoteStop != null && (packingNoteStop.getRouteStop() == null || existsManualRouteStop)
						&& (packingNoteStop.getStatus() == 0 || packingNoteStop.getStatus() == 3);
				Iterator itDVStop = delVarLines.iterator();
				while (itDVStop.hasNext()) {
					DeliveryVariations dv = (DeliveryVariations) itDVStop.next();
	
					// The plpcList cache is created per call, so each list is fetched from the
					// database at most once per product, size and finishing method in this pass.
					plpc = retrievePLPC(packingNote, plpcList, dv);
	
						logger.debug("-----.addLinesToPackingNote settingALWAYSCONSIDERDELSTOPCPL=" + settingALWAYSCONSIDERDELSTOPCPL);
						boolean ignorePLPC = false;
						if (!hasPackingNoteManualStop) {
							// A missing customer product list is looked up under -1; a key with no
							// entry leaves the line not ignored.
							Boolean hasSDLTemporaryStop = (Boolean) shouldIgnorePLPC.get(plpc != null ? plpc.getID() : -1L);
							if (hasSDLTemporaryStop != null) {
								ignorePLPC = hasSDLTemporaryStop.booleanValue();
							}
						}
						// Lines are removed through the iterator, so the caller's list is changed
						// in place as well as returned.
						if (ignorePLPC || pdStandardDeliveryLine.isSDLOnlyNotActive(stdDeliveryID, dv, packingNote.getOriginalDate())) {
							logger.debug("------.addLinesToPackingNote remove dv=" + dv);
							itDVStop.remove();
						}
	
				}
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.addToLogOnly(sae.getMessage());
			}
		}
		return delVarLines;
	}

	/**
	 * Get the plpc for a product-finishingMethod-sizeDefinition trinity and try
	 * to find sizeStar if we cannot find the specified size
	 */
	private ProductListPerCustomer retrievePLPC(PackingNote packingNote,
			ArrayList<ProductListPerCustomer> plpcList, DeliveryVariations dv) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		for (ProductListPerCustomer plpcIter : plpcList) {
			if (plpcIter.getProduct().getID() == dv.getProduct().getID()) {
				// A cached list with the size-star size also matches any size of the same product
				// and finishing method, so it is reused for every size.
				if ((plpcIter.getSizeDefinition().getID() == dv.getSizeDefinition().getID() ||
					 plpcIter.getSizeDefinition().getID() == sizeStarID) && plpcIter.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
					plpc = plpcIter;
					break;
				}
			}
		}
		if (plpc == null) {
				plpc = pdProductListPerCustomer.getPLPCForPNGeneration(packingNote.getDeliveryDate(),
						packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), dv.getProduct().getID(),
						dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
			// Null results are not cached, so a missing list is queried again for each further
			// delivery variation.
			if (plpc != null) {
				plpcList.add(plpc);
			}
		}
		return plpc;
	}

	public int getAllRentalQtyFromAllPLPDForPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {

		ArrayList<ProductListPerDistributionPoint> plpds = null;
		
		if (plpc != null && plpc.getProduct() != null && plpc.getSizeDefinition() != null && plpc.getFinishingMethod() != null) {
			plpds = pdProductListPerDistributionPoint.getAllPLPDP(plpc.getCustomerID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
		
		}

		if (plpds != null) {
			// Sums rental quantities over all distribution points of the customer, for example 10
			// + 5 + 0 gives 15; with no lists found the result is 0.
			return plpds.stream().mapToInt(plpdp -> plpdp.getRentalQuantity()).sum();
		}

		return 0;
	}

	private boolean shouldIgnoreSDL(StandardDeliveryLine stdDelHistLine, Date deliveryDate, Date originalDeliveryDate, boolean stopMovedIn) throws ServerArchipelException {
		// The temporary stop flag is reset first so it holds true only when this line has a
		// year-week, week or date stop on the delivery date.
		foundSDLTemporaryStop(false);
		if (!stdDelHistLine.hasYearWeekStop(deliveryDate) &&
			!stdDelHistLine.hasWeekStop(deliveryDate) &&
			!stdDelHistLine.hasDateStop(deliveryDate)) {
			if (stdDelHistLine.getDeliveryScheme() != null) {
				// When the stop has moved in, the weekday and scheme check use the original
				// delivery date rather than the new one.
				if (!isSDLDelivered(stdDelHistLine.getAllAmounts(), ABSUtil.getABSDayOfWeek(stopMovedIn ? originalDeliveryDate : deliveryDate)))
					return true;
				DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
				if (!deliverySchemeProcedures.isDeliverySchemeActive(stdDelHistLine.getDeliveryScheme(), stopMovedIn ? originalDeliveryDate : deliveryDate))
					return true;
			}
		}
		else {
			foundSDLTemporaryStop(true);
			return true;
		}

		return false;
	}

	public boolean noDeliveryWithoutRQA(ProxyCallbackProgressListener proxyPL, ProductListPerCustomer plpc,
										ProductListPerDistributionPoint plpd, Date deliveryDate) throws ServerArchipelException {

		// Returns false, allowing delivery, when the setting permits variations without rental
		// quantity or either product list is missing.
		if (isAllowDelvarWithoutRQA || plpc == null || plpd == null)
			return false;

		if (plpc.shouldBeCheckedForAllowDelVarWithoutRQA()) {
			if (deliveryService.checkRentAmount(plpd, deliveryDate)) {
				// The error message names the product, size and finishing method codes so the
				// offending line can be found.
				proxyPL.setErrorMessage(res.getString("msgErrDVWithoutRQA") + " "
										+ res.getString("msgProductCode") + " "
										+ plpd.getProduct().getCode() + ", " + res.getString("msgSizeCode") + " "
										+ plpd.getSizeDefinition().getCode() + ", " + res.getString("msgFinMethod") + " "
										+ plpd.getFinishingMethod().getCode());
				return true;
			}
		}
		return false;
	}

	private ArrayList<DeliveryVariations> addLineToPackNote(ProxyCallbackProgressListener pl, PackingNote packNote,
			PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount,
			boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc, boolean fromDelivVariations) throws ServerArchipelException {

		// Passes null for the last argument of the full overload.
		return addLineToPackNote(pl, packNote, packNoteLine, delVarLines, generateZeroLines, rentalAmount,
				firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, fromDelivVariations, null);
	}
}
