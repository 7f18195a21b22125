package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	protected Logger logger = Logger.getLogger(this.getClass());

	ABSResourceBundle res;
	private static final String TAB = "\t";
	private static final String BLANK = " ";
	private Session session = AppServer.getCurrentSession();

	private Status genPackingNoteStatus;
	private Status prePackingNoteStatus;
	private DeliveryService deliveryService;
	private HelperService helperService;
	private BillingService billingService;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDNonBusinessDay pdNonBusinessDay;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDRoute pdRoute;
	private IPDRouteStop pdRouteStop;
	private IPDStop pdStop;
	private IPDRouteControl pdRouteControl;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDProductConversion pdProductConversion;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDLanguage pdLanguage;
	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDPlantProductSettings pdPlantProductSettings;
	private IPDTransportArticle pdTransportArticle;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDReasonCode pdReasonCode;
	private IPDPackContents pdPackContent;
	private IPDBagTag pdBagTag;
	private IPDStay pdStay;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDProductGroup pdProductGroup;

	// settings
	private boolean createRouteControl;
	private boolean settlementActive;
	private boolean rentalqtyadjsplitup = false;
	private boolean delVarForBundleRounding;

	// flags that indicate code path
	private boolean hasOrderBasedSortingModule;
	private boolean hasUniqueBundles;
	private boolean hasFillPercentage;
	private boolean hasLoadOptimiser;
	private boolean hasLINENDELIVERYSTABILIZER;
	private boolean createPnlLinePerDelScheme;
	private boolean hasAutoReplDiff;
	private boolean hasROUTEOPTTCS;
	private boolean createDelVarForRQA;
	private boolean allowDuplicteCPL;
	private boolean isAllowDelvarWithoutRQA;
	private boolean isAllowDNLinesWithoutRQA;
	private boolean isCalledFromDeliveryVarForm;
	private boolean hasPackers;
	private boolean hasInternalcalc;
	private boolean hasORS;
	private boolean hasBM2Excess;
	private boolean hasFixedDeliveryAdjustCirc;
	private boolean hasBagTags;
	private boolean hasExtraBags;
	private boolean hasRelatedLoanBilling;
	private boolean hasScrutinyModule;
	private boolean hasCustomerPackingNote;
	private boolean hasPhaseInOutPlpcModule;
	
	//flags that indicate customer properties
	private boolean isCustomerLLG;
	private boolean isCustomerANG;
	private boolean isCustomerSHL;
	private boolean generatePrePackingNotes;
	private boolean isRouteObligated;
	private int fillDeliveredAmount;

	private int srcNoDelivery;
	private int settingForcePickingFromStock;
	private int settingALWAYSCONSIDERDELSTOPCPL;
	private int ssDeliveryVarReason;
	private int shortageOverdelivery;
	private int settingProductTransportArticles;
	private int settingAlwaysDeliverManualDV;

	//bundle rounding parameters
	private int bundleRoundMethod;
	private int deliverSoilAbuseQuantity;
	private ArrayList<String> dvToBeUpdated;

	private PlantDepartment defPlantDepart;

	private HashMap<Long, DistributionPoint> hashDistribPoint = new HashMap<Long, DistributionPoint>();
	private ABSUtil.MyBoolean hasSDLTemporaryStop = new ABSUtil.MyBoolean();

	/*
	 * This comparator only orders variations of the same product, size and finishing method:
	 * - for Llg: sorts negative amounts by processing priority
	 * - for Llg: puts positive amounts with a reason code (origin not 1, trigger not 11) last
	 * - otherwise sorts on amount descending
	 * - if both amounts are negative, a variation that updates the rent quantity goes first
	 */
	public static class MyAmountDeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable{
		boolean forLLG = false;

		public MyAmountDeliveryVariationsComparator(boolean forLLG) {
			this.forLLG = forLLG;
		}
		@Override
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {
			// Only variations of the same product, size and finishing method are ordered here; any
			// other pair compares as equal, so this comparator does not give a total order across
			// articles and a sort keeps their relative input order.
			if(dv1.getProduct().equals(dv2.getProduct()) && dv1.getSizeDefinition().equals(dv2.getSizeDefinition()) &&
					dv1.getFinishingMethod().equals(dv2.getFinishingMethod())){
				if(forLLG){
					// Llg case: two negative amounts are ordered by processing priority alone,
					// ignoring the amount rules further down.
					if(dv1.getAmount() < 0 && dv2.getAmount() < 0){
						return Integer.compare(dv1.getProcessingPrio(), dv2.getProcessingPrio());
					} else if(dv1.getAmount() > 0 && dv1.getOrigin() != 1 && dv1.getReasonCode() != null &&
							 dv1.getReasonCode().getInventoryTrigger() != 11){
						return 1;
					}
				}
				if(dv1.getAmount() > dv2.getAmount()){
					// Both negative and dv1 is the smaller withdrawal, e.g. -2 against -5: dv1
					// goes last unless it updates the rent quantity and dv2 does not.
					if(dv1.getAmount() < 0 && dv2.getAmount() < 0){
						if(dv1.isUpdateRentQty() && !dv2.isUpdateRentQty()){
							return -1;//prioritize
						}
						return 1;//the deliveryVariation with the highest amount goes last
					} else {
						return -1;
					}
				} else if(dv1.getAmount() < dv2.getAmount()){
					// Both negative and dv1 is the larger withdrawal, e.g. -5 against -2: the same
					// rent quantity rule applies, otherwise dv1 also goes last. Both branches
					// return 1 for two plain negatives, so that case has no consistent order.
					if(dv1.getAmount() < 0 && dv2.getAmount() < 0){
						if(dv1.isUpdateRentQty() && !dv2.isUpdateRentQty()){
							return -1;//prioritize
						}
						return 1;
					} else {
						return 1;
					}
				} else { //amounts are equals
					return 0;
				}
			} else {
				return 0;//no sort, variations of different articles cannot be compared here
			}
		}
	}

	//compare class for the Process Delivery Variations in PN
	public static class MyProcessDeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable{
		private boolean hasRelatedLoanBilling;

		public MyProcessDeliveryVariationsComparator(boolean hasRelatedLoanBilling) {
			this.hasRelatedLoanBilling = hasRelatedLoanBilling;
		}
		@Override
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

			// The product is negative only when the signs differ, so negative amounts come before
			// positive ones. A zero amount makes the product 0 and falls through to the next
			// rules. Very large amounts can overflow the int multiplication and flip the sign.
			if (dv1.getAmount() * dv2.getAmount() < 0 ){
				return dv1.getAmount() < 0 && dv2.getAmount() > 0 ? -1 : 1;

			//if different origins, put origin 3 (without linen sold trigger 11) first
			}else if(hasRelatedLoanBilling && (dv1.getOrigin() != dv2.getOrigin()) &&
					((dv1.getOrigin() == 3 && (((dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() !=
							11) || dv1.getReasonCode() == null))) ||
							(dv2.getOrigin() == 3 && (((dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() !=
							11) || dv2.getReasonCode() == null))))){
				return dv1.getOrigin() == 3 && (((dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() !=
						11) || dv1.getReasonCode() == null)) ? -1 : 1;
			//prioritize adjustments over replenishment
			}else if(dv1.isUpdateRentQty() != dv2.isUpdateRentQty()){

				return dv1.isUpdateRentQty() ? -1 : 1;

			}else {
				// At the same adjustment level, variations with an end date go before open-ended
				// ones, then the earlier delivery date goes first.
				if(dv1.getEndDate() == null && dv2.getEndDate()!= null){
					return 1;
				} else if (dv1.getEndDate() != null && dv2.getEndDate() == null){
					return -1;
				} else if(!dv1.getDeliveryDate().equals(dv2.getDeliveryDate())){

					return dv1.getDeliveryDate().compareTo(dv2.getDeliveryDate());
				}else{
					// Variations with an adjustment reason go before those without; two reasons
					// are ordered by code.
					if(dv1.getAdjustmentReason() == null && dv2.getAdjustmentReason() != null){
						return 1;
					}else if(dv1.getAdjustmentReason() != null && dv2.getAdjustmentReason() == null){
						return -1;
					}else if(dv1.getAdjustmentReason() == null && dv2.getAdjustmentReason() == null){
						return 0;
					}else{
						return dv1.getAdjustmentReason().getCode().compareTo(dv2.getAdjustmentReason().getCode());
					}
				}
			}
		}
	}

	// Partial customer ordering based on route configuration. Nullsafe!
	private static class MyCustomerComparatorOnRoute implements Comparator<RouteStop>{
		private int selectionType;

		MyCustomerComparatorOnRoute(int selectionType){
			this.selectionType = selectionType;
		}
		@Override
		public int compare(RouteStop o1, RouteStop o2) {
			int compValue = compareObjectsAsc(o1,o2);
			// selection type 2 inverts the order
			if (selectionType == 2
					&& compValue != +2
					&& compValue != -2) {//values +2 and -2 indicate a missing route stop, resultvalue cannot be inversed!
				compValue = compValue * -1;
			}
			return compValue;
		}

		//helper doing the compare
		private int compareObjectsAsc(RouteStop rs1, RouteStop rs2) {
			// A null route stop always sorts after a non-null one; two nulls are equal.
			if (rs1 == null && rs2 == null) {
				return 0;
			} else if (rs1 == null && rs2 != null) {
				return +2; // can not compare
			} else if (rs1 != null && rs2 == null) {
				return -2; // can not compare
			}

			Customer cust1 = rs1.getCustomer();
			Customer cust2 = rs2.getCustomer();
			// for empty routeStops: customer routeStops
			if (rs1.getID() == -cust1.getID()) {
				rs1 = null;
			}
			if (rs2.getID() == -cust2.getID()) {
				rs2 = null;
			}
			if (rs1 == null && rs2 == null) {
				return compareNumbers(cust1.getNumber(), cust2.getNumber());
			} else if (selectionType == 3) {
				return compareNumbers(cust1.getNumber(), cust2.getNumber());
			}

			// route stops without a route go first
			int compValue = 0;
			// When only one of the two stops stands for a customer without a route, neither branch
			// matches and compValue stays 0. The stop number lookup below then runs on a null
			// stop.
			if (rs1 != null && rs1.getRoute() == null && rs2 != null && rs2.getRoute() != null) {
				compValue = -1;
			}else if (rs1 != null && rs1.getRoute() != null && rs2 != null && rs2.getRoute() == null) {
				compValue = 1;
			}else if (rs1 != null && rs1.getRoute() == null && rs2 != null && rs2.getRoute() == null) {
				compValue = 0;
			} else {
				// both routeStop have a route do secondary search on route number
				compValue = (rs1 != null && rs1.getRoute() != null && rs2 != null && rs2.getRoute()!= null) ?
						compareNumbers(rs1.getRoute().getRouteNumber(), rs2.getRoute().getRouteNumber()) : 0;
			}
			if (compValue != 0) {
				return compValue;
			}

			// tertiary search on sequence number
			compValue = compareNumbers(rs1.getStopNumber(), rs2.getStopNumber());
			if (compValue != 0) {
				return compValue;
			}
			// last resort: customer number
			return compareNumbers(cust1.getNumber(), cust2.getNumber());
		}
	}

	/* Comparator sorts all 'products to be delivered'
	 * sortorder: packingProductType ASC, packingSequence ASC, percentage usage DESC!
	 */
	private static class MySequenceComparator implements Comparator<PackingNoteLine>, Serializable{
		private PackingNote packNoteGroup;

		MySequenceComparator(PackingNote packNoteGroup){
			this.packNoteGroup = packNoteGroup;
		}

		@Override
		public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2){
			int val;
			// primary: packingProductType for loadoptimiser
			val = compareNumbers(pnl1.getProduct().getPackingProductType(),pnl2.getProduct().getPackingProductType());
			if(val != 0)
				return val;//packingProductType values different!
			// secondary packingSequence
			val = compareNumbers(pnl1.getProduct().getPackingSequence(),pnl2.getProduct().getPackingSequence());
			if(val != 0)
				return val;//packingsequence different!
			// tertiary percentage
			boolean baseProduct = pnl1.getProduct().getPackingProductType() == 1;
			//volume factor of the transport article is skipped when the line ignores it
			double volumeFactor1 = pnl1.isIgnoreVolumeFactorFromTransportArticle()?1.0: packNoteGroup.getTransportArticle().getVolumeFactor();
			double volumeFactor2 = pnl2.isIgnoreVolumeFactorFromTransportArticle()?1.0: packNoteGroup.getTransportArticle().getVolumeFactor();
			//define percentage for packing product
			double fillPerc1 = baseProduct?volumeFactor1* packNoteGroup.getTransportArticle().getMaxFillPercentage()/100.0 : 1.0;
			double fillPerc2 = baseProduct?volumeFactor2* packNoteGroup.getTransportArticle().getMaxFillPercentage()/100.0: 1.0;
			//calculate percentage of transport article used
			int perc1 = (int)Math.round((pnl1.getToBeDeliveredAmount()/pnl1.getBundleQty()*100)/(pnl1.getProduct().getMaxCartQty()*fillPerc1));
			int perc2 = (int)Math.round((pnl2.getToBeDeliveredAmount()/pnl2.getBundleQty()*100)/(pnl2.getProduct().getMaxCartQty()*fillPerc2));
			// Negated so the line filling the largest share of a transport article comes first.
			return -compareNumbers(perc1, perc2);//sort descending!
		}
	}

	/* Comparator sorts all 'products to be delivered' on packingSequence and
	 * next on percentage of transport article used DESC
	 */
	private static class Old_MySequenceComparator implements Comparator<PackingNoteLine>, Serializable{
		@Override
		public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2){
			int val;
			// primary packingSequence
			val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
			if (val != 0) return val;
			// next: percentage used of transport article
			int perc1 = (int)Math.round((double)(pnl1.getToBeDeliveredAmount() * 100) / pnl1.getProduct().getMaxCartQty());
			int perc2 = (int)Math.round((double)(pnl2.getToBeDeliveredAmount() * 100) / pnl2.getProduct().getMaxCartQty());
			return -compareNumbers(perc1, perc2);
		}
	}

	/* Comparator sorts packing notes on the packingSequence of their first line
	 */
	private static class MyPNSequenceComparator implements Comparator<PackingNote>, Serializable{
		@Override
		public int compare(PackingNote pn1, PackingNote pn2){
			// Every packing note must have at least one line, or get(0) throws. Only the first
			// line's packing sequence is used.
			final PackingNoteLine pnl1 = (PackingNoteLine) pn1.getAllPackingNoteLines().get(0);
			final PackingNoteLine pnl2 = (PackingNoteLine) pn2.getAllPackingNoteLines().get(0);
			// only want to compare packing sequence
			return compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
		}
	}
	
	/* Comparator ensures all 'products to be delivered' are sorted on optimiser algorithm
	 * sortorder: packingGroup ASC, packingproductType ASC, packingSequence ASC, MaxCartQty DESC, productcode ASC
	 */
	private static class MyLoadOptimizerComparator implements Comparator<PackingNoteLine>, Serializable{
		@Override
		public int compare(PackingNoteLine o1, PackingNoteLine o2) {
			int val;
			Product prod1 = o1.getProduct();
			Product prod2 = o2.getProduct();
			// primary: packinggroup
			val = compareNumbers(prod1.getPackingGroup(),prod2.getPackingGroup());
			if (val != 0) {
				return val;//packinggroup values different!
			}
			// secondary: packingproductType
			val = compareNumbers(prod1.getPackingProductType(),prod2.getPackingProductType());
			if (val != 0) {
				return val;//packingproductType values different!
			}
			// tertiary packingSequence
			val = compareNumbers(prod1.getPackingSequence(),prod2.getPackingSequence());
			if(val != 0)
				return val;//packingsequence different!
			// last defMaxCartQty
			val = compareNumbers(prod1.getMaxCartQty(),prod2.getMaxCartQty());
			if(val != 0)
				return val*-1;//defMaxCartQty different!
			//fall back: compare product codes
			return prod1.getCode().compareTo(prod2.getCode());
		}
	}

	/* Comparator puts delivery variations with a reason code or a rent quantity update first
	 */

	public static class MyNegativeRQADeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable{
		@Override
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2){
			// Checks run in order and the first match wins. A dv1 reason code with inventory
			// trigger 3 wins even when dv2 has no reason code or updates the rent quantity.
			if(
					(dv1.getReasonCode() != null && dv2.getReasonCode() == null) ||           // a deliveryVariation with a reasonCode has priority
					(dv1.isUpdateRentQty() && !dv2.isUpdateRentQty()) ||                      // a deliveryVariation that updates the rent quantity has priority
					(dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() == 3)||   // a reasonCode with inventory trigger 3 has priority
					(dv1.getReasonCode() != null && dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() != 3 && !dv1.getReasonCode().isSampleIssue()) // deliveryVariation with reason code SAMPLEISSUE has no priority
			  ){
				return -1;
			}else if(
					(dv1.getReasonCode() == null && dv2.getReasonCode() != null) ||
					(!dv1.isUpdateRentQty() && dv2.isUpdateRentQty()) ||
					(dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() == 3)||
					(dv1.getReasonCode() != null && dv2.getReasonCode() != null && dv1.getReasonCode().isSampleIssue() && !dv2.getReasonCode().isSampleIssue())
			  ){
				return 1;
			}
			return 0;
		}

	}

}
