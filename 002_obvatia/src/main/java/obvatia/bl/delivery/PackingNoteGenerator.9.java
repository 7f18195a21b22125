package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	public static class HelperDay {

		public Date date;
		public int closeStatus;

		HelperDay(Date d, int c) {
			date = d;
			closeStatus = c;
		}
	}

	ABSResourceBundle res;
	private Session session = AppServer.getCurrentSession();
	private IPDPlantDepartment pdPlantDepartment;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	private PlantDepartment defPlantDepart;

	private ArrayList<PackingNote> generatePNByReference(ProxyCallbackProgressListener proxyPL, StandardDelivery stdDel,
			RouteControl routeControl, Route route, RouteStop rs, Stop stop, BusinessUnit processBU, Date delDate,
			Time packDeadlineDate, Date productionDate, boolean stdDelOnly, ArrayList<HelperDay> set, boolean first,
			boolean last, PackingNote bpn, boolean useProductionDays, ProductListPerCustomer plpc, String noteRemark,
			String deliveryNoteRemark, boolean fromExchangeCart, ArrayList<PackingNote> generatePackNotes,
			DistributionPoint distributionPoint, PlantDepartment pd, boolean packNoteFound,
			ArrayList<StandardDeliveryLine> myStdDelLines, ArrayList<DeliveryVariations> myDelVarLines) throws Exception {
		Map<String, List<DeliveryVariations>> allDelVar = splitDeliveryVariationsByReference(myDelVarLines);
		// Standard Delivery Lines cannot be splitted by reference.
		if (myStdDelLines != null) {
			// Runs before any note is created, so a standard line already covered by a
			// fixed-amount variation is not delivered twice in the shared note below.
			removeSDLforFixedDV(myDelVarLines, myStdDelLines);
		}
		// Deliveries without reference
		ArrayList<DeliveryVariations> delVarWithoutReference = (ArrayList<DeliveryVariations>) allDelVar.remove("ZZZZZZZZZZZZZZZ");
		// Delivery Variations with reference: one Packing Note for each reference.
		for (Map.Entry<String, List<DeliveryVariations>> entry : allDelVar.entrySet()) {
			proxyPL.setMessage("\t" + res.getString("msgSplitByReference"));
			ArrayList<DeliveryVariations> dvWithReference = (ArrayList<DeliveryVariations>) entry.getValue();
			// Referenced notes get an empty standard line list and withReference true; standard
			// lines only ever go into the shared note without a reference.
			generatePackNotes.addAll(createPackingNote(proxyPL, stdDel, routeControl, route, rs, stop, processBU, delDate,
					packDeadlineDate, productionDate, stdDelOnly, set, first, last, pd, new ArrayList<>(), dvWithReference,
					packNoteFound, bpn, useProductionDays, plpc, distributionPoint, noteRemark, deliveryNoteRemark,
					fromExchangeCart, true));
		}
		// Create packing note for the remaining deliveries in the same Packing Note
		// (if there are some deliveries without reference or Standard Delivery lines).
		if ((delVarWithoutReference != null && !delVarWithoutReference.isEmpty())
				|| (myStdDelLines != null && !myStdDelLines.isEmpty())) {
			generatePackNotes.addAll(createPackingNote(proxyPL, stdDel, routeControl, route, rs, stop, processBU, delDate,
					packDeadlineDate, productionDate, stdDelOnly, set, first, last, pd, myStdDelLines, delVarWithoutReference,
					packNoteFound, bpn, useProductionDays, plpc, distributionPoint, noteRemark, deliveryNoteRemark,
					fromExchangeCart, false));
		}
		// The caller's generatePackNotes list is filled in place and also returned, so both refer
		// to the same list.
		return generatePackNotes;
	}

	/**
	 * When a Standard Delivery Line matches a Delivery Variation with "Fixed Amount"
	 * (same product, size definition and finishing method),
	 * the Standard Delivery Line is removed.
	 */
	private void removeSDLforFixedDV(ArrayList<DeliveryVariations> delVarLines, ArrayList<StandardDeliveryLine> stdDelLines) {
		for (DeliveryVariations dv : delVarLines) {
			if (!dv.isFixedAmount()) {
				continue;
			}
			// A fixed-amount variation removes every standard line whose product, size definition
			// and finishing method all match it, not just the first match.
			stdDelLines.removeIf(sdl -> dv.getProduct().equals(sdl.getProductListPerCustomer().getProduct())
					&& dv.getSizeDefinition().equals(sdl.getProductListPerCustomer().getSizeDefinition())
					&& dv.getFinishingMethod().equals(sdl.getProductListPerCustomer().getFinishingMethod()));
		}
	}

	private boolean isProcessOutstandingDV(StandardDelivery stdDel, DeliveryVariations dv) throws ServerArchipelException {
		// && binds tighter than ||, so this reads (negative amount and rent update) or origin 1.
		boolean process = dv.getAmount() < 0 && dv.isUpdateRentQty() || dv.getOrigin() == 1;
		// Even a qualifying variation is processed only while the customer still has a positive
		// rent amount for this product, size and finishing at this distribution point, checked up
		// to the maximum date.
		process = process
				&& pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
						stdDel.getDistributionPoint().getDepartment().getCustomer().getID(), dv.getProduct().getID(),
						dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), ABSUtil.getABSMaxDate(),
						stdDel.getDistributionPoint().getID(), -1, false) > 0;
		return process;
	}

	/**
	 * Create the DTO for loading the standard delivery lines (with filters).
	 *
	 * @param stdDel
	 * @param rs
	 * @param delDate
	 * @return DTOStandardDeliveryLineLoadParameters
	 */
	private DTOStandardDeliveryLineLoadParameters createSDLLoadParams(StandardDelivery stdDel, RouteStop rs,
			Date delDate) {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(stdDel.getID());
		sdlLoadDTO.setDate(delDate);
		// -1 is used as the customer id when the route stop or its customer is null.
		sdlLoadDTO.setCustID(rs != null && rs.getCustomer() != null ? rs.getCustomer().getID() : -1L);
		sdlLoadDTO.setLoadPLPC(true);
		sdlLoadDTO.setOnlyForProcBU(true);
		return sdlLoadDTO;
	}

	/**
	 * Departments are collected in order of first appearance, from standard lines first and then
	 * variations, without duplicates; lines whose product group has no department are skipped.
	 */
	private ArrayList<PlantDepartment> getAllPlantDepartments(ArrayList<StandardDeliveryLine> stdDelLines,
			ArrayList<DeliveryVariations> delVarLines) throws Exception {
		ArrayList<PlantDepartment> plantDepartments = new ArrayList<>();
		if (stdDelLines != null) {
			for (StandardDeliveryLine sdl : stdDelLines) {
				PlantDepartment pd = sdl.getProductListPerDistrPoint().getProduct().getProductGroup().getPlantDepartment();
				if (pd != null && !plantDepartments.contains(pd)) {
					plantDepartments.add(pd);
				}
			}
		}
		if (delVarLines != null) {
			for (DeliveryVariations dv : delVarLines) {
				PlantDepartment pd = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd != null && !plantDepartments.contains(pd)) {
					plantDepartments.add(pd);
				}
			}
		}
		// When it is null or the list is empty:
		if (plantDepartments == null || plantDepartments.isEmpty()) {
			// The default is looked up once per instance and then cached; the prototype scope
			// gives each use a fresh cache.
			if (defPlantDepart == null) {
				defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit().getPlant().getID());
			}
			plantDepartments.add(defPlantDepart);
		}
		return plantDepartments;
	}

	/**
	 * Moves the lines belonging to pd out of the source lists into the "my" lists, so calling this
	 * once per department splits every line with a department exactly once. Lines without a
	 * department stay in the sources.
	 */
	private void fillPlantDepartmentLines(PlantDepartment pd, ArrayList<StandardDeliveryLine> stdDelLines,
			ArrayList<DeliveryVariations> delVarLines, ArrayList<StandardDeliveryLine> myStdDelLines,
			ArrayList<DeliveryVariations> myDelVarLines) {
		if (stdDelLines != null) {
			for (Iterator<StandardDeliveryLine> it = stdDelLines.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = it.next();
				PlantDepartment pd1 = sdl.getProductListPerDistrPoint().getProduct().getProductGroup().getPlantDepartment();
				// Departments are matched by ID rather than object equality.
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myStdDelLines.add(sdl);
					it.remove();
				}
			}
		}
		if (delVarLines != null) {
			for (Iterator<DeliveryVariations> it = delVarLines.iterator(); it.hasNext();) {
				DeliveryVariations dv = it.next();
				PlantDepartment pd1 = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myDelVarLines.add(dv);
					it.remove();
				}
			}
		}
	}

	/**
	 * Calls the full createPackingNote overload with no product list per customer
	 * and no distribution point.
	 */
	private ArrayList<PackingNote> createPackingNote(ProxyCallbackProgressListener proxyPL, StandardDelivery stdDel,
			RouteControl routeControl, Route route, RouteStop rs, Stop stop, BusinessUnit processBU, Date delDate,
			Time packDeadlineDate, Date productionDate, boolean stdDelOnly, ArrayList<HelperDay> set, boolean first,
			boolean last, PlantDepartment pd, ArrayList<StandardDeliveryLine> stdDelLines, ArrayList<DeliveryVariations> myDelVarLines,
			boolean checkFirstDelInWeek, PackingNote bpn, boolean useProductionDays, String pnRemark, String dnRemark,
			boolean fromExchangeCart, boolean withReference) throws Exception {
		return createPackingNote(proxyPL, stdDel, routeControl, route, rs, stop, processBU, delDate, packDeadlineDate,
				productionDate, stdDelOnly, set, first, last, pd, stdDelLines, myDelVarLines, checkFirstDelInWeek, bpn,
				useProductionDays, null, null, pnRemark, dnRemark, fromExchangeCart, withReference);
	}

	/**
	 * Return the amount to be delivered (for all the packing note lines).
	 *
	 * @param packNote
	 * @return the total amount to be delivered, or -1 when the note has no lines
	 */
	private int getToBeDeliveredAmount(PackingNote packNote) {
		// A null line list returns -1, while an empty list sums to 0, so callers can tell the two
		// apart.
		if (packNote.getAllPackingNoteLines() == null) {
			return -1;
		}
		return packNote.getAllPackingNoteLines().stream().mapToInt(pnl -> pnl.getToBeDeliveredAmount()).sum();
	}

	/**
	 * Get the amount replaced without delivery (for all the packing note lines),
	 * or -1 when the note has no lines.
	 */
	private int getReplaceNoDelAmount(PackingNote packNote) {
		if (packNote.getAllPackingNoteLines() == null) {
			return -1;
		}
		return packNote.getAllPackingNoteLines().stream().mapToInt(pnl -> pnl.getReplaceNoDelQty()).sum();
	}

}
