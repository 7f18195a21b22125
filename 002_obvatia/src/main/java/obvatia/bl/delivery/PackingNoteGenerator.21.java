package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStay;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds packing notes for deliveries, including rental quantity adjustments, extra bag tags,
 * delivery variation ordering and packing note line updates.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@Service
@Scope(value="prototype")
public class PackingNoteGenerator implements MethodObject 
{
	ABSResourceBundle res;

	private Session session = AppServer.getCurrentSession();
	private Status prePackingNoteStatus;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDReasonCode pdReasonCode;
	private IPDBagTag pdBagTag;
	private IPDStay pdStay;
	private boolean hasLoadOptimiser;
	private boolean isAllowDelvarWithoutRQA;			
	private boolean isAllowDNLinesWithoutRQA;
	private boolean hasRelatedLoanBilling;			
	private boolean generatePrePackingNotes;
	private int shortageOverdelivery;								
	private int settingProductTransportArticles;
	
	private ABSUtil.MyBoolean hasSDLTemporaryStop = new ABSUtil.MyBoolean();
	
	private boolean processRQAFixedDelivery(ProxyCallbackProgressListener pl, PackingNote packNote, PackingNoteLine packNoteLine,
			int amount,ProductListPerDistributionPoint plpd, long delVarID) throws ServerArchipelException 
	{ 
		boolean rqaCreated=true;
		
		// An RQA is only needed when the delivered amount differs from the standard amount. For
		// example, standard 10 and amount 7 give an adjustment quantity of 3.
		if((packNoteLine.getStandardAmount()-amount)!=0)
		{
			ReasonCode rc=pdReasonCode.getFixedDeliveryAdjustCircRC();
			if(rc==null)
			{
				// When no reason code is configured, the method reports false, but the line
				// amounts below are still set.
				rqaCreated=false;
				pl.setWarningMessage("\t"+res.getString("No_RQA_Created"));
			}
			else 
			{	
				RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
				rentalQtyAdjustment.setProductListPerDistributionPoint(plpd);
				rentalQtyAdjustment.setAdjustmentDate(packNote.getDeliveryDate());
				rentalQtyAdjustment.setQuantity(packNoteLine.getStandardAmount() - amount);
				rentalQtyAdjustment.setRemark("0");
				rentalQtyAdjustment.setOrigin(0);
				rentalQtyAdjustment.setSampleItem(true);
				rentalQtyAdjustment.setReasonCode(rc);
				rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
				try 
				{
					// An RQA that already exists for the same key gets the new quantity added to
					// it, so a second run on the same day does not create a duplicate adjustment.
					long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
					if(rqaID>0)
						updateRQAForPNL(rentalQtyAdjustment, rqaID);
					else
						rqaID = createRQAForPnl(rentalQtyAdjustment);
					packNoteLine.setRqaIDS(new ArrayList<Long>(Arrays.asList(rqaID)));
					rqaCreated=true;
				} 
				catch (Exception e) 
				{
					// A failure is only logged. rqaCreated stays true from its start value, and
					// the line keeps no RQA ID.
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
			}
		}
		
		// With related loan billing, a positive manual amount is added to the delivery. Otherwise
		// only the standard amount plus the shortage/overdelivery setting is delivered. For
		// example, standard 10, manual 2 and setting 1 give 13.
		if(hasRelatedLoanBilling && packNoteLine.getManualAmount()>0)
		{
			packNoteLine.setToBeDeliveredAmount(packNoteLine.getStandardAmount() + packNoteLine.getManualAmount() + shortageOverdelivery);
			packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + packNoteLine.getManualAmount() + shortageOverdelivery);
		}
		else
		{
			packNoteLine.setToBeDeliveredAmount(packNoteLine.getStandardAmount() + shortageOverdelivery);
			packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + shortageOverdelivery);
		}
		// A line with nothing standard and nothing to deliver must not keep a leftover variation
		// amount.
		if (packNoteLine.getStandardAmount() == 0 && packNoteLine.getToBeDeliveredAmount() == 0) 
		{
			packNoteLine.setVariationAmount(0);
		}
		return rqaCreated;
	}
	
	private void updateRQAForPNL(RentalQuantityAdjustment rentalQtyAdjustment, long rqaID) throws ServerArchipelException
	{
		// The new quantity is read before loadInfo, because loadInfo overwrites it with the stored
		// quantity. The stored value plus the new one is then saved. For example, stored 2 and new
		// 3 give 5.
		int quantity = rentalQtyAdjustment.getQuantity();
		rentalQtyAdjustment.setID(rqaID);
		pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
		rentalQtyAdjustment.setQuantity(quantity+rentalQtyAdjustment.getQuantity());
		pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
	}
	
	private long createRQAForPnl(RentalQuantityAdjustment rentalQtyAdjustment) throws ServerArchipelException
	{
		DeliveryVariations deliveryVariations = rentalQtyAdjustment.getDeliveryVariation();
		// A negative ID marks a delivery variation that is not stored in the database. It is
		// dropped so the RQA is not linked to a row that does not exist.
		if(deliveryVariations != null && deliveryVariations.getID() < 0l)
		{
			rentalQtyAdjustment.setDeliveryVariation(null);
		}
		long rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
		return rqaID;
	}
	
	// All extra bag tags are attached to the packing note with the highest ID in the list. The
	// method returns null for a null or empty list, so callers must check for null.
	private ArrayList createExtraBagsBT(ArrayList<PackingNote> packingNotePerCust, long processBUId) throws ServerArchipelException
	{
		ArrayList<BagTag> extraBagTags = new ArrayList<BagTag>();
		int noRegularBags = 0;
		PackingNote lastGeneratedPN = new PackingNote();
		long lastPNId = 0;
		long noExtraBags=0;
		if (packingNotePerCust == null || packingNotePerCust.isEmpty()) 
		{
			return null;
		}
		for(PackingNote pn : packingNotePerCust)
		{
			noRegularBags++;
			if(lastPNId < pn.getID())
			{
				lastPNId = pn.getID();
				lastGeneratedPN = pn;
			}

			noExtraBags += pdPackingNoteLine.getExtraBagsQty(pn.getID());
		}
		try {
			// The business unit may add more extra bags, based on the count of regular bags, which
			// is one per packing note.
			noExtraBags += pdPackingNote.getNumberOfExtraBags(processBUId,
					noRegularBags);
			long stayID = pdStay.getStayID(6, 10);
			for (int i = 1; i <= noExtraBags; i++) {
				BagTag bagTag = new BagTag();
				// The primary ID is the note number followed by "%". Every extra bag for one note
				// therefore shares the same primary ID.
				bagTag.setPrimaryID(lastGeneratedPN.getNoteNumber() + "%");
				bagTag.setDistributionPoint(lastGeneratedPN.getDistributionPoint());
				bagTag.setPackingNote(lastGeneratedPN);
				bagTag.setStay(new Stay(stayID));
				bagTag.setStatus(0);
				bagTag.setUnexpected(false);
				bagTag.setExtraBag(true);
				bagTag.setPriority(0);
				bagTag.setDeliveryDate(lastGeneratedPN.getDeliveryDate());
				bagTag.setID(pdBagTag.create(bagTag));
				extraBagTags.add(bagTag);
			}
			return extraBagTags;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return extraBagTags;
	}
	
	private void updateProcessedDVNotOnPN(ArrayList idArray) throws ServerArchipelException
	{
		if (idArray != null && !idArray.isEmpty()) 
		{	
			try 
			{
				pdDeliveryVariations.updateProcessedDVNotOnPN(idArray);
				// The transaction is committed here, so this update is not rolled back with any
				// later work in the same run.
				Transaction.commit();
			} 
			catch (Exception e) 
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	private int calculateHeavyAndCleanAmount(ArrayList<DeliveryVariations> processedDelVars)
	{
		if (processedDelVars != null && !processedDelVars.isEmpty()) 
		{
			int soilCountHeavyAndCleanAmount = processedDelVars.stream().
					filter(delVar -> isSoilCountHeavyOrCleanReturn(delVar))
					.mapToInt(delVar -> delVar.getAmount()).sum();
			
			return soilCountHeavyAndCleanAmount;
		}
		return 0;
	}
	
	private boolean isSoilCountHeavyOrCleanReturn(DeliveryVariations delVar) 
	{	
		// Only DVs of origin 1 with soil count subtype 4 or 5 are counted as heavy or clean
		// returns.
		if(delVar.getOrigin() == 1 && 
				(delVar.getSoilCountSubType() == 4 
					|| delVar.getSoilCountSubType() == 5))
		{
			return true;
		}
		return false;
	}
	
	public static class LoadOptimizerDeliveryVariationsComparator implements Comparator, Serializable {
		public int compare(Object o1, Object o2) {
			DeliveryVariations dv1 = (DeliveryVariations) o1;
			DeliveryVariations dv2 = (DeliveryVariations) o2;
			
			if (dv1 == null || dv2 == null)
				return 0;
			/**
			 * 1. If DV amounts have opposing signs (or one is zero), place the negative amount first
			 */
			if ((dv1.getAmount() * dv2.getAmount() <= 0)) {
				if (dv1.getAmount() < 0 && dv2.getAmount() >= 0) {
					return -1;
				} else if (dv2.getAmount() < 0 && dv1.getAmount() >= 0) {
					return 1;
				}
			}
			/**
			 * 2. A DV with a soil count reason code goes first, unless the other DV is of origin 1
			 */
			if (dv1.getReasonCode() != null 
					&& !dv1.getReasonCode().equals(dv2.getReasonCode())
					&& dv1.getReasonCode().getInventoryTrigger() == 11) {
				if (dv2.getOrigin() == 1) 
				{
					// Returning 0 here treats the pair as equal, so this comparator need not be
					// transitive. Sorts that rely on a consistent order may then give an order
					// that depends on the input.
					return 0;
				} 
				else 
				{
					// DV1 must be first in list
					return -1;
				}
			} else if (dv2.getReasonCode() != null
						&& !dv2.getReasonCode().equals(dv1.getReasonCode()) 
						&& dv2.getReasonCode().getInventoryTrigger() == 11) {
				if (dv1.getOrigin() == 1) 
				{
					return 0;
				} 
				else 
				{
					// DV2 must be first in list
					return 1;
				}
			}
			/**
			 * 3. place DVs of origin 1 first in list
			 */
			if (dv1.getOrigin() != dv2.getOrigin()) {
				if (dv1.getOrigin() == 1) 
				{
					// DV1 must be first in list
					return -1;
				} 
				else if (dv2.getOrigin() == 1) 
				{
					// DV2 must be first in list
					return 1;
				} 														 
			}
			return 0;
		}
	}
	
	private boolean isOutstandingAmount(ArrayList<DeliveryVariations> processedDelVars)
	{ 
		if (processedDelVars != null && !processedDelVars.isEmpty()) 
		{	
			boolean outstanding = processedDelVars.stream()
					.anyMatch( delVar -> delVar.isOutstanding());
			 
			return outstanding;
		}
		return false;
	}
	
	private int getRQA(PackingNoteLine packingNoteLine, PackingNote packingNote) throws ServerArchipelException
	{
		// This check only applies to the SMG company when both "allow without RQA" settings are
		// off. It must stay the same as the condition in checkAndProcessStandReductionForPNL, or
		// the previous and current RQA will not be compared on the same basis.
		if (!isAllowDelvarWithoutRQA 
				&& !isAllowDNLinesWithoutRQA 
				&& CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())
				&& packingNoteLine != null && packingNote != null) 
			return pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
							packingNote.getCustomer().getID(), packingNoteLine.getProduct().getID(), 
							packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID(), 
							packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getID(), 0, false, false, false);
			
		return 0;
	}
	
	private void checkAndProcessStandReductionForPNL(ProxyCallbackProgressListener proxyPL,
			PackingNoteLine packingNoteLine, PackingNote packingNote, int previousRQA) throws ServerArchipelException
	{ 
		if (!isAllowDelvarWithoutRQA 
				&& !isAllowDNLinesWithoutRQA 
				&& CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())
				&& packingNoteLine != null && packingNote != null) 
		{ 
			// The line is only zeroed when the RQA was positive before processing and is now zero
			// or less, and the line would still deliver items.
			if (previousRQA > 0) 
			{	
				int currentRQA = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
						packingNote.getCustomer().getID(), 
						packingNoteLine.getProduct().getID(), 
						packingNoteLine.getSizeDefinition().getID(), 
						packingNoteLine.getFinishingMethod().getID(), 
						packingNote.getDeliveryDate(), 
						packingNote.getDistributionPoint().getID(), 
						0, false, false, false);
				if (currentRQA <= 0 
						&& (packingNoteLine.getDeliveredAmount() > 0 || packingNoteLine.getToBeDeliveredAmount() > 0)) 
				{
					proxyPL.setErrorMessage(res.getString("msgCircInvBecomesZero")
							+ " " + res.getString("msgProductCode") + " "
							+ packingNoteLine.getProduct().getCode() + ", "
							+ res.getString("msgSizeCode") + " "
							+ packingNoteLine.getSizeDefinition().getCode() + ", "
							+ res.getString("msgFinMethod") + " "
							+ packingNoteLine.getFinishingMethod().getCode() + "\n"
							+ res.getString("msgNoItemsDelivered"));
					packingNoteLine.setToBeDeliveredAmount(0);
					packingNoteLine.setDeliveredAmount(0);
					packingNoteLine.setStandardAmount(0);
					packingNoteLine.setVariationAmount(0);
				}
			}
		}
	}
	
	public static class UniqueRouteStop
	{
		private long ID;
		private long customerID;
		
		public UniqueRouteStop(long ID, long customerID)
		{
			super();
			this.ID = ID;
			this.customerID = customerID;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;
			if (!(obj instanceof UniqueRouteStop))
				return false;

			UniqueRouteStop r = (UniqueRouteStop)obj;

			if(this.ID != r.ID || this.customerID != r.customerID)
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			// The hash joins the two IDs as decimal text, so (1, 23) and (12, 3) give the same
			// hash. This is allowed, because equals still tells them apart.
			return new StringBuilder().append(this.ID).append(this.customerID).toString().hashCode();
		}
	}

	public void addOrChangeExistingPNL(PackingNote pn, PackingNoteLine pnl)
	{
		boolean pnlFound = false;
		if(pn != null)
		{
			if(pn.getAllPackingNoteLines()!=null)
			{
				for(PackingNoteLine packingNoteLine: pn.getAllPackingNoteLines())
				{
					// Lines are matched on product, size and finishing method. A match adds the
					// new amounts onto the existing line instead of adding a second line.
					if(packingNoteLine.getProduct().getID() == pnl.getProduct().getID() &&
							packingNoteLine.getSizeDefinition().getID() == pnl.getSizeDefinition().getID() &&
							packingNoteLine.getFinishingMethod().getID() == pnl.getFinishingMethod().getID())
					{
						// A line still waiting for insert keeps its 'I' flag. Changing it to 'U'
						// would make the store try to update a row that does not exist yet.
						if(packingNoteLine.getDbFlag() != 'I')
						{
							packingNoteLine.setDbFlag('U');
						}

						packingNoteLine.setDeliveredAmount(packingNoteLine.getDeliveredAmount() + pnl.getDeliveredAmount());
						packingNoteLine.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount() + pnl.getToBeDeliveredAmount());
						// The actual delivery is increased by the to-be-delivered amount of the
						// merged line, not by its delivered amount.
						packingNoteLine.setActualDelivery(packingNoteLine.getActualDelivery() + pnl.getToBeDeliveredAmount());
						packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() + pnl.getVariationAmount());
						pnlFound = true;
					}
				}
			}
			if(!pnlFound)
			{
				pnl.setDbFlag('I');
				pnl.setPackingNote(pn);
				if(pn.getAllPackingNoteLines()== null)
				{
					pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
				}
				pn.getAllPackingNoteLines().add(pnl);
			}
		}
	}

	public void deleteAlreadyProcessedPLPC(ArrayList<ProductListPerCustomer> plpcList, ArrayList<PackingNote> generatePackNotes) 
	{
		Iterator plpcIt = plpcList.iterator();
		while(plpcIt.hasNext()) 
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer)plpcIt.next();
			packingNoteLoop:
			for(PackingNote pn : generatePackNotes) 
			{
				if(pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty())
				{
					for(PackingNoteLine pnl : pn.getAllPackingNoteLines()) 
					{
						// A PLPC counts as already processed only if a matching line delivers
						// something or has an auto-replacement quantity. Lines with zero in both
						// leave the PLPC in the list.
						if(isPNLForPLPC(plpc, pnl) && (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0))
						{
							plpcIt.remove();
							// the entry is gone; a second remove would fail
							break packingNoteLoop;
						}
					}
				}
			}
		}
	}
	
	private boolean isPNLForPLPC(ProductListPerCustomer plpc , PackingNoteLine pnl) 
	{
		if(pnl.getProduct().getID() == plpc.getProduct().getID() &&
				pnl.getSizeDefinition().getID() == plpc.getSizeDefinition().getID() &&
				pnl.getFinishingMethod().getID() == plpc.getFinishingMethod().getID()) 
		{
			return true;
		}
		return false;
	}
	
	public boolean isGeneratePrePackingNotes() {
		return generatePrePackingNotes;
	}

	public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
		this.generatePrePackingNotes = generatePrePackingNotes;
	}
	
	
	private void computeStatusAndReduceFactorForPrePackingNotes(PackingNote pn, int customerLinenReduceFactor, int standardDeliveryLinenReduction) 
	{
		if(generatePrePackingNotes && customerLinenReduceFactor > 0)
		{
			pn.setStatus(prePackingNoteStatus);
			// The reduce factor is only set for standard delivery reduction 0 or 1. A factor of
			// exactly 4 is never set, and neither is factor 6 together with reduction 0. In those
			// cases the note keeps its current reduce factor.
			if(standardDeliveryLinenReduction == 0 || standardDeliveryLinenReduction == 1)
			{
				if(customerLinenReduceFactor < 4) 
				{
					pn.setReduceFactor(customerLinenReduceFactor);
				}
				else if(customerLinenReduceFactor > 4 && !(customerLinenReduceFactor == 6 && standardDeliveryLinenReduction == 0))
				{
					pn.setReduceFactor(4); //map the rest of the reduced scheme
				}
			}
		}
	}
	
	private void setMaxCartQty(PackingNoteLine pnl, PackingNote pn, boolean fromExchangeCart) throws ServerArchipelException {
		if (!fromExchangeCart) {
			 // no object yet in pn.getDistributionPoint().getDepartment() so load class
		if(hasLoadOptimiser) 
		{
			// A missing department means the distribution point is not fully loaded yet. The
			// distribution point, department and the customer's AUTOLOADPACKING flag are loaded
			// once here. Only "Y" turns the flag on.
			if(pn.getDistributionPoint().getDepartment() == null) 
			{
				pdDistributionPoint.loadInfo(pn.getDistributionPoint());
				pdDepartment.loadInfo(pn.getDistributionPoint().getDepartment());
				String autoLoadPacking = (String)HelperService.getObjectByCode("CUSTOMER", "AUTOLOADPACKING", 1,
						new String[] {"CUSTOMER_ID"}, new Object[] {pn.getDistributionPoint().getDepartment().getCustomer().getID()});
				pn.getDistributionPoint().getDepartment().getCustomer().setAutoLoadPacking("Y".equals(autoLoadPacking));
			}
			if(pn.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking())
			{
				pdPackingNoteLine.loadInfoRelatedToMaxCartQty(pnl, pn, settingProductTransportArticles);
			}
		 }
	   }
	}

	public Map<String, List<DeliveryVariations>> splitDeliveryVariationsByReference(ArrayList<DeliveryVariations> deliveryVariations){
		
		Map<String, List<DeliveryVariations>> deliveryVariationsPerReference = new TreeMap<String, List<DeliveryVariations>>();
		for(DeliveryVariations dv : deliveryVariations) {
			String dvReference = dv.getReference();
			if(dvReference == null || "".equals(dvReference)) {
				// A missing or empty reference is mapped to a high sort key. In the TreeMap, DVs
				// without a reference therefore come after most references.
				dvReference = "ZZZZZZZZZZZZZZZ"; //default value: no reference
			}
			if(deliveryVariationsPerReference.containsKey(dvReference)) {
				deliveryVariationsPerReference.get(dvReference).add(dv);
			}
			else {
				deliveryVariationsPerReference.put(dvReference, new ArrayList<DeliveryVariations>(Arrays.asList(dv)));
			}
		}
		return deliveryVariationsPerReference;
	}
	
	private boolean hasSDLTemporaryStop() 
	{
		return hasSDLTemporaryStop.getValue();
	}
	
	private void foundSDLTemporaryStop(boolean b) {
		this.hasSDLTemporaryStop.setValue(b);
	}
	
	public void generatePackingNotesFromInscan(final CallbackObject pl, final long customerID, final long noOfContainers, final Date productionDate) throws ServerArchipelException
	{

		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(customerID, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L);
		Date currentDate = Date.valueOf(LocalDate.now());
		Date deliveryDate;
		try{
			// The search for the next delivery date starts tomorrow. If no delivery is found, the
			// date falls back to seven days from today.
			deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(currentDate, 1), customerID, -1L, 1, true);
		}catch(ServerArchipelException ex){
			//if there is no delivery found take the date + 7 days
			deliveryDate = ABSUtil.getDatePlusDays(currentDate, 7);
		}
		Time packDeadlineDate = Time.valueOf(LocalTime.now());
		boolean isCalledFromDeliveryVarForm = false;
		String dialogCode = "InScan";
		int ssRestrictGeneratePN = -1;
		int generatePackingNotesForRouteInProgres = 0;

		// The empty lower bound and the "Z" upper bound set the department code range to be as
		// wide as possible.
		String minPackingDepartmentCode = "";
		String maxPackingDepartmentCode = "ZZZZZZZZZZ";

		ArrayList<PackingNote> packingNotes = generatePackingNotes(pl, session.getCurrentBusinessUnit().getID(),
				distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm,
				dialogCode, false, 3, "", ssRestrictGeneratePN, generatePackingNotesForRouteInProgres, null, null,
				minPackingDepartmentCode, maxPackingDepartmentCode, false, false );

		// Only the first generated packing note gets the container count, even when more than one
		// note is generated.
		if(packingNotes != null && !packingNotes.isEmpty()){
			PackingNote packingNote = packingNotes.get(0);
			pdPackingNote.updateColumn("PACKINGNOTE", "NUMBEROFCOLLI", packingNote.getID(), Long.valueOf(noOfContainers));
		}
	}
	
}
