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
import obvatia.bl.customer.CustomerCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import javax.annotation.PostConstruct;
import org.apache.log4j.Level;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.Plant;
import java.util.Collections;
import java.util.List;
import obvatia.bl.Main;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.AmountPerDay;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.DeadlockException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.UniqueConstrainedException;
import java.util.Map;
import java.text.MessageFormat;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.product.PlantProductSettings;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.product.PackContents;
import obvatia.bl.garment.Stay;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.TreeMap;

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
			final PackingNoteLine pnl1 = pn1.getAllPackingNoteLines().get(0);
			final PackingNoteLine pnl2 = pn2.getAllPackingNoteLines().get(0);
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

    /**
     * Reads every plant setting and module flag once after construction, so later work uses values
     * fixed at creation time.
     */
    @PostConstruct
    public void initialize() {
        // Forces DEBUG for this class's logger whatever the global log configuration says.
        logger.setLevel(Level.DEBUG);

        // Every read up to the customer-code block sits in one try, so one failing setting skips
        // all later ones in it; those fields keep their defaults (false or 0, rentalqtyadjsplitup
        // false).
        try {
            res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSUtil.getLocale(this.session
                    .getCurrentLanguage().getCode()));

            settlementActive = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
            int settingroutecontrolcreation = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
            // Only setting values 2 and 4 turn route control creation on; any other value, 0
            // included, leaves it off.
            createRouteControl = settingroutecontrolcreation == 2 || settingroutecontrolcreation == 4;
            int settingrentalQtyAdjSplit = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "DELIVERYVARIATIONSPLIT");
            // Only the value 1 enables the split; every other value means no split.
            rentalqtyadjsplitup = (settingrentalQtyAdjSplit == 1);
            delVarForBundleRounding = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "DELVARFORBUNDLEROUNDING");
            settingForcePickingFromStock = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "FORCEPICKINGFROMSTOCK");
            // Module flags are looked up by plant code, while settings are looked up by the plant
            // object.
            hasOrderBasedSortingModule = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "ORDERBASEDSORTING");
            hasUniqueBundles = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "UNIQUEBUNDLES");
            hasFillPercentage = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "FILLPERCENTAGE");
            hasLoadOptimiser = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER");
            hasLINENDELIVERYSTABILIZER = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "LINENDELIVERYSTABILIZER");
            createPnlLinePerDelScheme = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "CREATEPNLINEPERDELSCHEME");
            fillDeliveredAmount = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "FILLDELIVEREDAMOUNT");
            srcNoDelivery = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "SRCNODELIVERY");
            hasAutoReplDiff = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "AUTOREPLACEDIFFERENCE");
            hasROUTEOPTTCS = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEOPTTCS");
            allowDuplicteCPL = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALLOWDUPLICATECPL");
            hasPackers = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "PACKERS");
            settingALWAYSCONSIDERDELSTOPCPL = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALWAYSCONSIDERDELSTOPCPL");
            hasInternalcalc = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
            hasORS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
            hasBM2Excess = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS");
            hasFixedDeliveryAdjustCirc = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDDELIVERYADJUSTCIRC");
            hasBagTags = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
            hasExtraBags = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "EXTRABAGS");
            hasRelatedLoanBilling = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
            hasScrutinyModule = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");

            hasCustomerPackingNote = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERPACKINGNOTE");
            hasPhaseInOutPlpcModule = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "PHASEINOUTPLPC");
            // A failure while resolving the customer code is kept local so that it cannot abort
            // the module and setting reads before it.
            try {
                // Retrieve the customer code from the appserver
                String customerCode = AppServer.getInstance().getDatabaseCode();

                // With no database code the three customer flags stay false, the same result as
                // the catch below.
                if (customerCode != null) {
                    // Compare the customer codes
                    isCustomerLLG = CustomerCode.LLG.getCode().equalsIgnoreCase(customerCode);
                    isCustomerANG = CustomerCode.ANG.getCode().equalsIgnoreCase(customerCode);
                    isCustomerSHL = CustomerCode.SHL.getCode().equalsIgnoreCase(customerCode);

                }
            } catch (Exception e) {
                // Any failure counts as "none of these customers" rather than leaving a flag half
                // set.
                isCustomerLLG = false;
                isCustomerANG = false;
                isCustomerSHL = false;
            }

        } catch (ServerArchipelException e) {
            // Runs only when a setting read throws, which happens after res is assigned; if the
            // bundle lookup itself threw, res is still null here.
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Generate_packing"));
        }
        // Read on its own, after the big block, so that route obligation is resolved even when an
        // earlier setting failed; it defaults to false.
        isRouteObligated = false;
        try {
            isRouteObligated = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ROUTEOBLIGATED");
        } catch (Exception ex) {
            isRouteObligated = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // No default is assigned before this read, so on failure the field keeps its field initial
        // value of 0.
        try {
            settingAlwaysDeliverManualDV = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALWAYSDELIVERMANUALDV");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        // Unlike most flags this one defaults to true, so a missing or unreadable setting still
        // allows delivery variations without RQA.
        isAllowDelvarWithoutRQA = true;
        try {
            isAllowDelvarWithoutRQA = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALLOWDELVARWITHOUTRQA");
        } catch (Exception ex) {
            isAllowDelvarWithoutRQA = true;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Defaults to true for the same reason: a failed read keeps delivery note lines without
        // RQA allowed.
        isAllowDNLinesWithoutRQA = true;
        try {
            isAllowDNLinesWithoutRQA = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALLOWDNLINESWITHOUTRQA");
        } catch (Exception ex) {
            isAllowDNLinesWithoutRQA = true;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Retrieve the setting : DELIVERYVARREASONCODE
        ssDeliveryVarReason = 0;
        // Catches any Exception, not only ServerArchipelException, so a runtime failure also falls
        // back to reason code 0.
        try {
            ssDeliveryVarReason = AppServer.getInstance()
                    .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYVARREASONCODE");
        } catch (Exception ex) {
            ssDeliveryVarReason = 0;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Same as ALWAYSDELIVERMANUALDV: on failure the field stays at 0.
        try {
            settingProductTransportArticles = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "PRODUCTTRANSPORTARTICLES");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        // The explicit resets to 0 here and in the catch keep the value fixed even if the method
        // is called again on the same instance.
        bundleRoundMethod = 0;
        try {
            bundleRoundMethod = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "BUNDLEROUNDMETHOD");
        } catch (ServerArchipelException e) {
            bundleRoundMethod = 0;
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        deliverSoilAbuseQuantity = 0;
        try {
            deliverSoilAbuseQuantity = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "DELIVERSOILABUSEQUANTITY");
        } catch (ServerArchipelException e) {
            deliverSoilAbuseQuantity = 0;
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

    }

	/**
	 * Key that pairs a route stop ID with a customer ID, used to process each combination only
	 * once per route control.
	 */
	public static class UniqueRouteStop {
		private long ID;
		private long customerID;
		
		public UniqueRouteStop(long ID, long customerID) {
			this.ID = ID;
			this.customerID = customerID;
		}
		
		@Override
		public boolean equals(Object obj) {
			if( obj == null ) {
				return false;
			}
			else if( !(obj instanceof UniqueRouteStop) ) {
				return false;
			}
			
			UniqueRouteStop r = (UniqueRouteStop) obj;
			if( this.ID == r.ID && this.customerID == r.customerID ) {
				return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Concatenating the digits gives the same hash for pairs such as (1, 23) and (12, 3).
			// equals still tells them apart, so only hashing spreads less evenly.
			return (""+ID + customerID).hashCode();
		}
	}
    /**
     * Generate Packing Notes
     * @param pl CallbackObject
     * @param routeControls ArrayList
     * @param minPackingDepartmentCode String
     * @param maxPackingDepartmentCode String
     * @param productionDate Date
     * @param dialogCode
     * @param ssRestrictGeneratePN
     * @throws ServerArchipelException
     */
    public void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, Date deliveryDate,
            ArrayList routeControls, String minPackingDepartmentCode, String maxPackingDepartmentCode,
            Date productionDate, Time packDeadlineDate, boolean skipDepartments, String dialogCode,
            int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference)
    throws ServerArchipelException {
        BusinessUnit processBU = new BusinessUnit(businessUnitID);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
                "GeneratePackingNotes", session);
        // Nothing is locked or started when there are no route controls, so the early return needs
        // no cleanup.
        if (routeControls == null || routeControls.isEmpty()) {
            return;
        }
        
        // Filled while customers are processed. The finally block hands it to
        // updateProcessedDVNotOnPN even after a failure.
        dvToBeUpdated = new ArrayList<String>();
        try {
            // The delivery note sequence of the current business unit stays locked for the whole
            // run and is unlocked only in the finally block, even on failure or cancellation.
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
            proxyPL.startProcess();
            writePNSelections(proxyPL, plantID, businessUnitID, deliveryDate, routeControls,
                    minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate,
                    skipDepartments);
            processBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(businessUnitID);
            genPackingNoteStatus = deliveryService.getStatus("PN", "10");
            if (generatePrePackingNotes) {
                prePackingNoteStatus = deliveryService.getStatus("PN", "60");
            }


            // Bag tags created per customer during this run are collected here and used for extra
            // bag tags at the end.
            pdPackingNote.setBtCreatedPerCust(new Hashtable<Long, ArrayList<BagTag>>());

            // get route stops for each route control
            Iterator it = routeControls.iterator();
            // The total of all loaded route stops sets the progress bar range. Inactive stops also
            // increment the bar later, so the bar can pass this total.
            int noOfRouteStops = 0;
            while (it.hasNext()) {
                RouteControl routeControl = (RouteControl) it.next();
                if (routeControl.getRoute() == null) {
                    pdRouteControl.loadInfo(routeControl);
                }
                pdRoute.loadInfo(routeControl.getRoute());
                // Route controls whose invoices are generated (status 3), or whose scrutiny status
                // is 10 when the scrutiny module is on, get no route stops loaded. The second loop
                // then reports a warning for them instead of processing.
                if (routeControl.getInvoicesGenStatus() != 3
                        && (!hasScrutinyModule || (hasScrutinyModule && routeControl.getScrutinyStatus() != 10))) {
                    routeControl.getRoute().setAllRouteStops(
                            pdRouteStop.getRouteStopsAtCustomersToDeliver(routeControl,
                            routeControl.getRoute().getPutUpReportPerCustomer() == 1));
                    if (routeControl.getRoute().getAllRouteStops() != null) {
                        noOfRouteStops += routeControl.getRoute().getAllRouteStops().size();
                    }
                    routeControl.getRoute().setAllInactiveStops(
                            pdStop.getInactiveStopsForInactiveCustomers(routeControl,
                            routeControl.getRoute().getPutUpReportPerCustomer() == 1));
                }
            }
            // set total process units
            proxyPL.setNoOfUnitsBar(noOfRouteStops);

            // process each route control
            it = routeControls.iterator();
            while (it.hasNext()) {
                RouteControl routeControl = (RouteControl) it.next();
                proxyPL.setMessage(res.getString("Process_Route_Control") + " "
                        + routeControl.getRoute().getRouteNumber());
                Date pnProductionDate = productionDate;
                Date pnProductionDateCalc = productionDate;
                int packDay = -1;
                // Without an explicit production date, each route control derives its own date
                // from its driving date and packing day. The route is saved and restored around
                // loadInfo so the route stops loaded in the first pass are kept.
                if (productionDate == null) {
                    Route r = routeControl.getRoute();
                    pdRouteControl.loadInfo(routeControl);
                    routeControl.setRoute(r);
                    pnProductionDate = routeControl.getDrivingDate();
                    packDay = (routeControl.getPackingDay() != null ? (int) routeControl.getPackingDay().getID()
                            : -1);
                    // A pack day of -1 (no packing day) or 0 leaves the production date equal to
                    // the driving date.
                    if (packDay > 0) {
                        int drivingDay = ABSUtil.getABSDayOfWeek(pnProductionDate);
                        if (packDay < drivingDay) {
                            // Pack day earlier in the same week as the driving day: step back by
                            // the difference. Example: pack day 2, driving day 5, so 2 - 5 = -3
                            // days.
                            pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay);
                        } else if (packDay > drivingDay) {
                            // Pack day later in the week than the driving day means the previous
                            // week: step back by the difference minus 7. Example: pack day 6,
                            // driving day 2, so 6 - 2 - 7 = -3 days.
                            pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay - 7);
                        }
                        // If the shifted production date already lies in the past, fall back to
                        // the driving date, so a packing note is never dated before today.
                        if (ABSUtil.compareSQLDates(new java.util.Date(System.currentTimeMillis()), pnProductionDate) > 0) {
                            pnProductionDate = routeControl.getDrivingDate();
                        }
                    }
                    // Kept separately so each route stop can reset to the route control's date
                    // after a moved stop has overridden pnProductionDate.
                    pnProductionDateCalc = pnProductionDate;
                }
                if (routeControl.getInvoicesGenStatus() == 3) {
                    proxyPL.setWarningMessage("\t" + res.getString("Invoices_are_already"));
                } else if (hasScrutinyModule && routeControl.getScrutinyStatus() == 10) {
                    proxyPL.setWarningMessage("\t" + res.getString("ScrutinyStatus_not_started"));
                } else if (routeControl.getRoute().getAllRouteStops() == null
                        || routeControl.getRoute().getAllRouteStops().isEmpty()) {
                    proxyPL.setWarningMessage("\t" + res.getString("No_data_found_"));
                } else {
                    // process straight, even and return deliveries for inactive stops
                    Iterator itInactiveStops = routeControl.getRoute().getAllInactiveStops().iterator();
                    while (itInactiveStops.hasNext()) {
                        Stop stop = (Stop) itInactiveStops.next();
                        try {
                            if (stop.getID() > 0) {
                                pdStraightEvenReturn
                                        .updateRecordsForStopPerPlantDepartment(stop.getCustomer().getID(),
                                        routeControl.getDrivingDate(), stop.getID(),
                                        (stop.getRouteStop() != null ? stop.getRouteStop().getDeliveryPoint()
                                                : null), routeControl.getPlant().getID(), minPackingDepartmentCode,
                                        maxPackingDepartmentCode);
                                // Each inactive stop commits on its own, so one failing stop does
                                // not undo the others.
                                Transaction.commit();
                            }
                        } catch (ProcessCancelledException pce) {
                            // Cancellation and sequence failures escape the per-stop handler so
                            // they stop the whole run. Any other error is logged and the loop
                            // moves on.
                            throw pce;
                        } catch (SeqNextValFailure snvfe) {
                            throw snvfe;
                        } catch (Exception ex) {
                            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
                            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
                        }
                        proxyPL.incrementBar();
                    }
					// process each unique route stop only once
					Set<UniqueRouteStop> alreadyProcessedRouteStopSet = new HashSet<UniqueRouteStop>();
                    // process route stops
                    Iterator itInner = routeControl.getRoute().getAllRouteStops().iterator();
                    while (itInner.hasNext()) {
                        // loop through route stops at customer stops
                        RouteStop rs = (RouteStop) itInner.next();

						UniqueRouteStop urs = new UniqueRouteStop( rs.getID(), rs.getCustomer().getID() );
						if( alreadyProcessedRouteStopSet.contains( urs ) ) {
							continue;
						}
						alreadyProcessedRouteStopSet.add( urs );
                        
                        proxyPL.setMessage(res.getString("Route_Stop") + " " + String.valueOf(rs.getStopNumber())
                                + " " + res.getString("Customer") + " "
                                + Long.toString(rs.getCustomer().getNumber()));
                        // Reset here because a previous moved stop may have replaced
                        // pnProductionDate with its move-out route's date.
                        pnProductionDate = pnProductionDateCalc;
                        try {
                            // A stop ID of 0 or less means no stop row exists yet for this route
                            // stop. setStopFields then creates one with status 0.
                            Stop stop = new Stop(rs.getStopID());
                            if (stop.getID() > 0) {
                                pdStop.loadInfo(stop);
                                pdRouteControl.loadInfo(stop.getRouteControl());
                            } else {
                                setStopFields(routeControl, rs, stop);
                            }
                            // Straight, even and return records are updated only for stops not in
                            // status 1, 2 or 4, not service-only (services 1), and, with scrutiny
                            // on, whose scrutiny status is 10 or 30. The same conditions pick the
                            // warning branches below.
                            if (stop.getStatus() != 1 && stop.getStatus() != 4
                                    && stop.getStatus() != 2 && stop.getServices() != 1
                                    && (!hasScrutinyModule || stop.getScrutinyStatus() == 10 || stop.getScrutinyStatus() == 30)) {
                                // process straight, even and return deliveries
                                // for stop
                                pdStraightEvenReturn.updateRecordsForStopPerPlantDepartment(stop.getCustomer()
                                        .getID(), routeControl.getDrivingDate(), stop.getID(),
                                        (stop.getDeliveryPoint() != null ? stop.getDeliveryPoint() : null),
                                        routeControl.getPlant().getID(), minPackingDepartmentCode,
                                        maxPackingDepartmentCode);
                                Transaction.commit();
                            }
                            
                            // A moved stop (status 3) is packed on the move-out route, so its
                            // production date is recomputed from that route control's driving date
                            // and packing day, using the same rules as for the route control.
                            if (productionDate == null && (stop.getStatus() == 3) && stop.getMoveOutStop() != null) {
                                pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
                                pnProductionDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
                                packDay = (stop.getMoveOutStop().getRouteControl().getPackingDay() != null ? (int) stop.getMoveOutStop().getRouteControl().getPackingDay().getID()
                                        : -1);
                                if (packDay > 0) {
                                    int drivingDay = ABSUtil.getABSDayOfWeek(pnProductionDate);
                                    if (packDay < drivingDay) {
                                        pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate,
                                                packDay - drivingDay);
                                    } else if (packDay > drivingDay) {
                                        pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay
                                                - 7);
                                    }
                                    if (ABSUtil.compareSQLDates(new java.util.Date(System.currentTimeMillis()),
                                            pnProductionDate) > 0) {
                                        pnProductionDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
                                    }
                                }
                            }
                            
                            if (stop.getStatus() == 1) {
                                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_2"));
                            } else if (stop.getStatus() == 4) {
                                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_3"));
                            } else if (stop.getStatus() == 2) {
                                // The moved-to details serve only to build the warning text. If
                                // loading them fails, a generic warning is shown instead and
                                // processing goes on.
                                try {
                                    pdStop.loadInfo(stop.getMoveToStop());
                                    pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
                                    pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());
                                    Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveToStop().getRouteControl().getID());
                                    proxyPL.setWarningMessage(
                                            "\t\t" + res.getString("Generate_Packing_4")
                                            + " " + stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " "
                                            + stop.getMoveToStop().getRouteStop().getRoute().getDescription() + " "
                                            + res.getString("Generate_Packing_5") + " "
                                            + ABSUtil.getDefaultDateFormat().format(rcDrivingDate));
                                } catch (Exception sqe) {
                                    proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_7"));
                                }
                            } else if (stop.getServices() == 1) {
                                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_Services_1"));
                            } else if (hasScrutinyModule
                                    && (stop.getScrutinyStatus() != 10 && stop.getScrutinyStatus() != 30)) {
                                // "Stop 1 of customer 100000003 Customer Three
                                // has not scrutiny approval"
                                if (stop.getCustomer() != null && stop.getCustomer().getNumber() <= 0) {
                                    pdCustomer.loadCustomerShortInfo(stop.getCustomer());
                                }
                                logScrutinyStatus(proxyPL, stop);
                            } else if (stop.getStatus() == 3) {
                                // for moved stops generate packing note
                                // on move route
                                // get move stop info
                                stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                                // No move-out stop was found, so no packing note is made and only
                                // a warning is given.
                                if (stop.getMoveOutStop() == null) {
                                    pdCustomer.loadCustomerShortInfo(stop.getCustomer());
                                    proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_6") + " " + stop.getStopNumber() + " "
                                            + stop.getCustomer().getName());
                                } else {
                                    Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                                    // The driving date is read straight from the route control
                                    // record and stored on the move-out route control before it is
                                    // passed as the delivery date.
                                    stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);

                                    pdCustomer.loadInfo(rs.getCustomer());
                                    pdLanguage.loadInfo(rs.getCustomer().getLanguage());
                                    processCustomer(proxyPL, rs.getCustomer(), routeControl, routeControl.getRoute(),
                                            rs, stop, processBU, stop.getMoveOutStop().getRouteControl().getDrivingDate(),
                                            routeControl.getPackingDeadline(), pnProductionDate, false, skipDepartments, false,
                                            minPackingDepartmentCode, maxPackingDepartmentCode, -1L, -1L, -1L, -1L, true, routeControl.getDrivingDate(), false, ssRestrictGeneratePN, fromExchangeCart, isSplitByReference);

                                }
                            } else {
                                pdCustomer.loadInfo(rs.getCustomer());
                                pdLanguage.loadInfo(rs.getCustomer().getLanguage());
                                processCustomer(proxyPL, rs.getCustomer(), routeControl, routeControl.getRoute(),
                                        rs, stop, processBU, routeControl.getDrivingDate(),
                                        routeControl.getPackingDeadline(), pnProductionDate, false, skipDepartments, false,
                                        minPackingDepartmentCode, maxPackingDepartmentCode, -1L, -1L, -1L, -1L, true, routeControl.getDrivingDate(), false, 
                                                 ssRestrictGeneratePN, fromExchangeCart, isSplitByReference);
                            }
                            // delete the service stop if no packing note
                            // was generated for it
                            checkAndDeleteStopIfNoPN(stop);
                        } catch (ProcessCancelledException pce) {
                            throw pce;
                        } catch (SeqNextValFailure snvfe) {
                            throw snvfe;
                        } catch (Exception ex) {
                            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
                            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
                        }
                        proxyPL.incrementBar();
                    }
                    // update route control packing status
                    pdRouteControl.updateRouteControlPackingStatus(routeControl);
                    Transaction.commit();
                }
            }
            // Extra bag tags are processed only when both the bag tag and the extra bags options
            // are on.
            if (hasBagTags && hasExtraBags) {
                processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());
            }
        } catch (ProcessCancelledException pce) {
            // Cancellation rolls back uncommitted work. Stops and route controls already committed
            // stay.
            Transaction.rollback();
        } catch (SeqNextValFailure snvfe) {
        } catch (Exception ex) {
            proxyPL.setErrorMessage(res.getString("Error_") + " " + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
            updateProcessedDVNotOnPN(dvToBeUpdated);
            proxyPL.endProcess(session);
        }
    }
    
    /**
     * Reads the driving date of the given route control straight from its record, for moved stops.
     */
    private Date loadDrivingDateForMoveStopRouteControl(long routeControlID) throws ServerArchipelException {
        return HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, new String[] {"ROUTECONTROL_ID"}, new Object[] {Long.valueOf(routeControlID)}, Date.class);
    }
    
    /**
     * Warns that a stop lacks scrutiny approval. Statuses other than 11, 20 and 21 add no reason
     * text.
     */
    private void logScrutinyStatus(ProxyCallbackProgressListener proxyPL, Stop stop) {
        // "Stop 1 of customer 100000003 Customer Three has not scrutiny
        // approval"
        String stopScrutStatus = "";
        switch (stop.getScrutinyStatus()) {
        case 11:
            stopScrutStatus = "Not Checked";
            break;
        case 20:
            stopScrutStatus = "Not Approved (Soil receiving). ";
            break;
        case 21:
            stopScrutStatus = "Not Approved (Delivery variation).";
            break;
        default:
            break;
        }
        proxyPL.setWarningMessage("\t\t" + res.getString("Stop") + " " + stop.getStopNumber() + " "
                + res.getString(" proxyPL_Message59") + " " + stop.getCustomer().getNumber() + " "
                + res.getString("Generate_Packing_Scrutiny_2") + stopScrutStatus);
    }
    
    /**
     * Fills a new stop from the route stop, with status 0 and a contact flag, and stores the ID
     * returned by create. That ID is above 0 from then on, so later checks treat the stop as
     * existing.
     */
    private void setStopFields(RouteControl routeControl, RouteStop rs, Stop stop) throws ServerArchipelException {
        stop.setRouteControl(routeControl);
        stop.setRouteStop(rs);
        stop.setCustomer(rs.getCustomer());
        stop.setStatus(0);
        stop.setStopNumber(rs.getStopNumber());
        stop.setHasContact(true);
        stop.setID(pdStop.create(stop));
    }
    
    /**
     * Removes a type 4 route stop's stop that has contact but no packing notes for the customer,
     * route and driving date. Errors are only logged, so a failed removal never stops generation.
     */
    private void checkAndDeleteStopIfNoPN(Stop stop) {
        try {
            if (stop != null && stop.isHasContact() && stop.getRouteStop() != null
                    && stop.getRouteStop().getStopType() == 4
                    && stop.getRouteStop().getCustomer() != null && stop.getRouteControl() != null
                    && stop.getRouteControl().getRoute() != null && !pdPackingNote.arePackingNotesForCustomerRouteDate(
                            (stop.getRouteStop().getCustomer() != null ? stop.getRouteStop().getCustomer().getID() : -1L),
                            stop.getRouteControl().getRoute().getID(), stop.getRouteControl().getDrivingDate(),
                            true)) {
                pdStop.remove(stop.getID());
                Transaction.commit();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Generate Packing Notes for Distribution Points without dialog code, reference and remarks
     */
    public ArrayList<PackingNote> generatePackingNotes(CallbackObject pl, long businessUnitID,
            ArrayList<DistributionPoint> distributionPoints, Date deliveryDate, Date productionDate, Time packDeadlineDate,
            boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA, int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference)
            throws ServerArchipelException {

        // Fills in the defaults: dialog code, reference and remarks null, deliveries type 1.
        return generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate,
                packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN,
                null, null, fromExchangeCart, isSplitByReference);
    }

    /**
     * Generate Packing Notes for Distribution Points
     * @param pl CallbackObject
     * @param distributionPoints ArrayList, contains DistributionPoints
     * @param isCalledFromDeliveryVarForm boolean
     * @param dialogCode String
     * @param deliveriesType int
     * @param reference String
     * @param ssRestrictGeneratePN int
     * @return the packing notes that are generated
     * @throws ServerArchipelException
     */
    public ArrayList<PackingNote> generatePackingNotes(CallbackObject pl, long businessUnitID,
            ArrayList<DistributionPoint> distributionPoints, Date deliveryDate, Date productionDate, Time packDeadlineDate,
            boolean isCalledFromDeliveryVarForm, String dialogCode, boolean isCalledFromPDA, int deliveriesType, String reference, int ssRestrictGeneratePN, String pnRemark, String dnRemark, boolean fromExchangeCart, boolean isSplitByReference)
            throws ServerArchipelException {

        // Delegates with the extra int argument set to 0.
        return generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate,
                packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, isCalledFromPDA, deliveriesType, reference,
                ssRestrictGeneratePN, 0, pnRemark, dnRemark, fromExchangeCart, isSplitByReference);
    }

	/**
	 * Convenience overload that forwards every argument unchanged to the fuller
	 * generatePackingNotes overload, adding only two fixed string arguments after dnRemark.
	 */
	public ArrayList<PackingNote> generatePackingNotes(CallbackObject pl,
			long businessUnitID, ArrayList<DistributionPoint> distributionPoints, Date deliveryDate,
			Date productionDate, Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode,
			boolean isCalledFromPDA, int deliveriesType, String reference, int ssRestrictGeneratePN,
			int generatePackingNotesForRouteInProgress, String pnRemark, String dnRemark, boolean fromExchangeCart,
			boolean isSplitByReference) throws ServerArchipelException {
		// The delegate receives "" and "ZZZZZZZZZZ" between dnRemark and fromExchangeCart, so
		// callers of this overload cannot choose those two values; use the fuller overload when
		// they must vary.
		return generatePackingNotes(pl, businessUnitID, distributionPoints, deliveryDate, productionDate,
				packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, isCalledFromPDA, deliveriesType, reference,
				ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, pnRemark, dnRemark, "", "ZZZZZZZZZZ",
				fromExchangeCart, isSplitByReference);
	}

   /**
    * Holds a date together with the close status of the department on that day.
    * buildHelperDatesPerDepartment builds a list of these, and the list is passed to
    * processStandardDelivery.
    */
   public static class HelperDay {
      public Date date;
      public int closeStatus;

      HelperDay(Date date, int closeStatus) {
         this.date = date;
         this.closeStatus = closeStatus;
      }
   }

   /**
    * Generate packing notes (complete process)
    *
    * @param pl CallbackObject
    * @param businessUnitID long
    * @param dvs ArrayList
    * @param deliveryDate Date
    * @param productionDate Date
    * @param packDeadlineDate Time
    * @param isCalledFromDeliveryVarForm boolean (used when process is call from the Delivery Variant form)
    * @param dialogcode String
    * @param isCalledFromPDA boolean
    * @param deliveriesType int
    * @param reference String
    * @param ssRestrictGeneratePN int
    * @param generatePackingNotesForRouteInProgress
    * @param pnRemark
    * @param dnRemark
    * @param minPackingDepartmentCode
    * @param maxPackingDepartmentCode
    * @param fromExchangeCart
    * @param isSplitByReference
    * @return ArrayList
    * @throws ServerArchipelException
    */
   @SuppressWarnings("unchecked")
   public ArrayList<PackingNote> generatePackingNotes(CallbackObject pl, long businessUnitID,
                                                      ArrayList<DistributionPoint> dvs, Date deliveryDate, Date productionDate, Time packDeadlineDate,
                                                      boolean isCalledFromDeliveryVarForm, String dialogcode, boolean isCalledFromPDA, int deliveriesType,
                                                      String reference, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress,
                                                      String pnRemark, String dnRemark, String minPackingDepartmentCode,
                                                      String maxPackingDepartmentCode, boolean fromExchangeCart, boolean isSplitByReference)
         throws ServerArchipelException {

      // A null list returns null before anything is locked or started, so the finally block never
      // runs for this case.
      if (dvs == null) {
         return null;
      }

      this.isCalledFromDeliveryVarForm = isCalledFromDeliveryVarForm;
      // A fresh list is created on every run. The finally block hands it to
      // updateProcessedDVNotOnPN, even when the run fails or is cancelled.
      this.dvToBeUpdated = new ArrayList<>();
      BusinessUnit processBU = new BusinessUnit(businessUnitID);
      ProxyCallbackProgressListenerWithLogger proxyPL = null;
      if (pl != null) {
         // Progress and logging are optional. Every later message is guarded by proxyPL != null,
         // so a null pl runs the process silently.
         proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogcode, "GeneratePackingNotes", session, true);
      }

      ArrayList<PackingNote> arrayPackNotes = new ArrayList<>();
      // The per-customer bag tag table is reset before the loop. processExtraBagTags reads it once
      // at the end, after all distribution points are done.
      pdPackingNote.setBtCreatedPerCust(new Hashtable<>());
      try {
         // The SEQ_DELIVERYNOTE sequence is locked for the current business unit for the whole
         // run. The finally block is the only place that unlocks it, so every exit path from here
         // must pass through it.
         PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
         if (proxyPL != null) {
            proxyPL.startProcess();
         }

         genPackingNoteStatus = deliveryService.getStatus("PN", "10");
         if (generatePrePackingNotes) {
            prePackingNoteStatus = deliveryService.getStatus("PN", "60");
         }
         // With an empty list and no listener, the method does not return here. It goes on with
         // zero iterations and returns an empty list.
         if (dvs.isEmpty() && proxyPL != null) {
            proxyPL.setWarningMessage(res.getString("No_departements/distributionPoints_active"));
            return null;
         }

         ArrayList<HelperDay> helperDates = new ArrayList<HelperDay>();
         boolean isFirstDeliveryOfWeek = true;
         boolean isLastDeliveryOfWeek = true;

         if (proxyPL != null) {
            proxyPL.setNoOfUnitsBar(dvs.size());
         }

         if (generatePrePackingNotes) {
            // This calls pl directly, not proxyPL. It depends on pl being non-null whenever
            // generatePrePackingNotes is set.
            pl.setMessage(res.getString("GeneratePrePackingNotes"));
         }

         boolean daysPriorToDeltoGenPacN = getDaysPriorToDeltoGenPacN();

         defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit()
                 .getPlant().getID());

         for (DistributionPoint dp : dvs) {
            pdDistributionPoint.loadInfo(dp);
            // Each remark and end date is read and written back unchanged, so the distribution
            // point ends up with the same values it had.
            if (isCalledFromDeliveryVarForm) {
               String txtRemarkOnPN = dp.getRemarkOnPackingNote();
               Date dateRemarkPN = dp.getPackRemarkEndDate();
               String txtRemarkOnDN = dp.getRemarkOnDeliveryNote();
               Date dateRemarkDN = dp.getDeliverRemarkEndDate();
               dp.setRemarkOnPackingNote(txtRemarkOnPN);
               dp.setPackRemarkEndDate(dateRemarkPN);
               dp.setRemarkOnDeliveryNote(txtRemarkOnDN);
               dp.setDeliverRemarkEndDate(dateRemarkDN);
            }

            pdDepartment.loadInfo(dp.getDepartment());
            pdCustomer.loadInfo(dp.getDepartment().getCustomer());
            pdLanguage.loadInfo(dp.getDepartment().getCustomer().getLanguage());
            if (proxyPL != null) {
               proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("Processing_Customer"))).append(" ")
                       .append(dp.getDepartment().getCustomer().getNumber()).toString());
            }
            PackingNote bulkPackingNote = null;

            // A bulk-delivery customer is only skipped when a listener is present. Without
            // proxyPL, this condition is false and processing continues.
            if (dp.getDepartment().getCustomer().isBulkDelivery() &&
                    !dp.getDepartment().isExcludeFromBulkDelivery() && proxyPL != null) { //if is not excluded from bulk => don't generate packing note
               proxyPL.setErrorMessage(new StringBuilder("\t").append(res.getString("msgBulkDelivery"))
                       .toString());
               continue;
            }

            StandardDelivery stdDelivery =
                    pdStandardDelivery.getDeliveryStandard(dp.getID(), (byte) 1,
                            true);
            // Distribution points without a standard delivery are skipped silently, and the
            // progress bar is not incremented for them.
            if (stdDelivery == null) { //has no standard delivery (continue with next department
               continue;
            }
            if (daysPriorToDeltoGenPacN) {
               if (isStandardDeliveryDaysPriorDelayed(proxyPL, deliveryDate, stdDelivery)) {
                  continue;
               }
            }
            stdDelivery.setDistributionPoint(dp);

            // depOK is always true at this point, so the branch below never runs. The real check
            // is checkNonBusinessDays.
            boolean depOK = true;
            if (!depOK && proxyPL != null) { //department is not delivered (continue for the next department)
               proxyPL.setMessage(new StringBuilder("\t").append(res.getString("Processing_Department"))
                       .append(" ").append(stdDelivery.getDistributionPoint().getDepartment().getNumber())
                       .append(": Not delivered").toString());
               continue;
            }

            //Check department's non business days before the delivery date
            NonBusinessDay nbd =
                    pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery.getDistributionPoint()
                            .getDepartment(), deliveryDate);
            depOK = checkNonBusinessDays(stdDelivery, nbd);
            if (depOK) {

               // Helper dates are only rebuilt for standard quantity definition 2. In every other
               // case the list from the previous distribution point is kept, which starts out
               // empty.
               if (dp.getDepartment().getCustomer().getStandardQtyDefinition() == 2) {
                  helperDates = PackingNoteGenerator
                        .buildHelperDatesPerDepartment(deliveryDate, stdDelivery.getDistributionPoint().getDepartment(), nbd,
                              pdNonBusinessDay);
               }

               isFirstDeliveryOfWeek =
                       isFirstDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint()
                               .getDepartment());
               isLastDeliveryOfWeek =
                       isLastDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint()
                               .getDepartment());

               //determine route control for the packing note - begin
               long customerID = dp.getDepartment().getCustomer().getID();
               long deliveryPointID = dp.getDeliveryPoint().getID();
               RouteStop routeStop = null;

               int day = 0;
               int week = 0;
               int year = 0;

               day = ABSUtil.getABSDayOfWeek(deliveryDate);
               week = ABSUtil.getWeekNumber(deliveryDate);
               year = ABSUtil.getYearNumberOfWeek(deliveryDate);
               ArrayList<DeliveryScheme> delSchemes = pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, day, true);
               // Only schemes whose frequency and offset make this ISO-style week a delivery week
               // are used. For each one, the route stop is looked up first for the exact delivery
               // point and then with the -2 delivery point id. The loop stops at the first hit.
               if (delSchemes != null && delSchemes.size() > 0) {
                  for (DeliveryScheme ds : delSchemes) {
                     if (!DeliverySchemeProcedures.isWeekDeliveryWeek(year,
                           week, ds.getFrequency(), ds.getOffsetWeek())) {
                        continue;
                     }

                     routeStop =
                             pdRouteStop.getRouteStopForCustomerForDate(customerID,
                                     deliveryDate, deliveryPointID,
                                     processBU.getID());
                     if (routeStop == null) {
                        routeStop =
                                pdRouteStop.getRouteStopForCustomerForDate(customerID,
                                        deliveryDate, -2, processBU.getID());
                     }
                     if (routeStop != null) {
                        break;
                     }
                  }
               }

               Route route = routeStop == null ? null : routeStop.getRoute();

               RouteControl routeControl = null;

               if (route != null) {
                  routeControl =
                          pdRouteControl.getRouteControlForRouteAndDate(route.getID(),
                                  deliveryDate);
               }
               // A missing route control is only created when createRouteControl is set. Otherwise
               // the stop lookup below falls back to a search by customer and date.
               if (route != null && routeControl == null) {
                  if (createRouteControl) {
                     routeControl = createNewRouteControl(route, deliveryDate);
                  }
               }
               Stop stop = null;
               if (routeControl != null) {
                  stop =
                          billingService.getStopForRouteControlAndCustomer(dp
                                  .getDepartment().getCustomer(), routeControl,
                                  routeStop, routeControl.getDrivingDate());
               } else {
                  stop =
                          pdStop.getStopForCustomerForDate(dp.getDepartment()
                                  .getCustomer().getID(), deliveryDate, false, dp
                                  .getDeliveryPoint().getID(), processBU.getID());
                  if (stop == null && isRouteObligated && proxyPL != null) {
                     //if the stop was not found for a route which is obligated, write a message in the log.
                     String deliveryPointCode =
                             (String) HelperService.getObjectByCode("DELIVERYPOINT", "CODE", 1,
                                     new String[]{"DELIVERYPOINT_ID"},
                                     new Object[]{dp.getDeliveryPoint().getID()});
                     proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("msgErrRouteDelPointDate1")))
                             .append(" ").append(deliveryPointCode).append(" ")
                             .append(res.getString("msgErrRouteDelPointDate2")).toString());
                  }
                  // A stop found directly replaces the route and route control, and clears
                  // routeStop, so the route stop from the scheme is not combined with a different
                  // route.
                  if (stop != null) {
                     pdRouteControl.loadInfo(stop.getRouteControl());
                     pdRoute.loadInfo(stop.getRouteControl().getRoute());
                     routeControl = stop.getRouteControl();
                     route = routeControl.getRoute();
                     routeStop = null;
                  }
               }
               //get all moved in stops
               ArrayList<Stop> movedInStops =
                       pdStop.getAllMoveInStops(dp.getDepartment().getCustomer().getID(),
                               deliveryDate);

               // The main stop is removed from the moved-in list so it is not processed twice.
               if (movedInStops != null && stop != null && movedInStops.contains(stop)) {
                  movedInStops.remove(stop);
               }

               boolean continueWithNextDept = false;
               // Mode 0 skips these checks. Mode 1 skips the department while a route is in
               // progress. Mode 2 only warns. Closed routes (PocketPC status 2) and reported
               // routes (soil count status 3) are always skipped, in both mode 1 and mode 2.
               if (generatePackingNotesForRouteInProgress != 0) {
                  ArrayList arCustomers = new ArrayList<>();
                  arCustomers.add(customerID);
                  ArrayList routeControls = null;
                  try {
                     routeControls =
                             pdPackingNote
                                     .getRouteControlForSelectedDeliveryDate(deliveryDate,
                                             arCustomers);
                  } catch (Exception excp) {
                     ExceptionHandlerServer.handleWithLogOnly(excp, "");
                     routeControls = null;
                  }
                  if (routeControls != null && routeControls.size() > 0) {
                     Iterator<RouteControl> itRouteControls = routeControls.iterator();
                     while (itRouteControls.hasNext()) {
                        RouteControl rc = itRouteControls.next();
                        if (rc == null) {
                           continue;
                        }
                        if (rc.getPocketPCStatus() == 2 ||
                                rc.getSoilcountstatus() == 3) {
                           //no packing notes for closed and reported routes
                           if (proxyPL != null) {
                              // This message reads route.getRouteNumber() without a null check,
                              // unlike the mode 2 message below.
                              proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res
                                      .getString("No_packing_note_for_cust")))
                                      .append(" ").append(dp.getDepartment().getCustomer().getNumber())
                                      .append(res.getString("department")).append(" ")
                                      .append(dp.getDepartment().getNumber())
                                      .append(res.getString("cons_point")).append(" ")
                                      .append(dp.getDistributionPointNumber()).append(" ")
                                      .append(res.getString("can_be_generated")).append(" ")
                                      .append(route.getRouteNumber()).toString());
                           }
                           continueWithNextDept = true;
                           break;
                        } else if (rc.getPocketPCStatus() == 1 ||
                                rc.getPocketPCStatus() == 3 ||
                                rc.getPackingstatus() != 1 ||
                                rc.getSoilcountstatus() == 2) {
                           //Route is in progress
                           // 2 - packing notes are still created, only a warning is written
                           // 1 - no packing notes are created for this department
                           if (generatePackingNotesForRouteInProgress == 2) {
                              if (proxyPL != null) {
                                 proxyPL.setWarningMessage(new StringBuilder(String.valueOf(res.getString("Route")))
                                         .append(" ").append((route != null ? route.getRouteNumber() : ""))
                                         .append(" ").append(res.getString("is_in_progress")).append(" ")
                                         .append(res.getString("Packing_notes_for_cust")).append(" ")
                                         .append((dp.getDepartment().getCustomer() != null ?
                                                 dp.getDepartment().getCustomer().getNumber() : ""))
                                         .append(res.getString("department")).append(" ")
                                         .append(dp.getDepartment().getNumber())
                                         .append(res.getString("cons_point")).append(" ")
                                         .append(dp.getDistributionPointNumber()).append(" ")
                                         .append(res.getString("will_be_created")).toString());
                              }
                              // This continue only moves on to the next route control. It does not
                              // skip the department.
                              continue;
                           }
                           if (generatePackingNotesForRouteInProgress == 1) {
                              if (proxyPL != null) {
                                 proxyPL.setWarningMessage(new StringBuilder(String.valueOf(res.getString("Route")))
                                         .append(" ").append(route.getRouteNumber())
                                         .append(" ").append(res.getString("is_in_progress")).append(" ")
                                         .append(res.getString("Packing_notes_for_cust"))
                                         .append(" ").append(dp.getDepartment().getCustomer().getNumber())
                                         .append(res.getString("department")).append(" ")
                                         .append(dp.getDepartment().getNumber())
                                         .append(res.getString("cons_point")).append(" ")
                                         .append(dp.getDistributionPointNumber()).append(" ")
                                         .append(res.getString("will_not_be_created")).toString());
                              }
                              continueWithNextDept = true;
                           }
                        }


                     }
                     if (continueWithNextDept) {
                        continue;
                     }
                  }
               }
               try {
                  //determine if the delivery to be made is: direct, normal or moved
                  if (stop != null && stop.getStatus() != 0) {
                     if (stop.getStatus() == 1) {
                        if (proxyPL != null) {
                           proxyPL.setWarningMessage(new StringBuilder("\t\t")
                                 .append(res.getString("Generate_Packing_2")).toString());
                        }
                     } else if (stop.getStatus() == 4) {
                        if (proxyPL != null) {
                           proxyPL.setWarningMessage(new StringBuilder("\t\t")
                                 .append(res.getString("Generate_Packing_3")).toString());
                        }
                     } else if (stop.getStatus() == 2) {
                        if (proxyPL != null) {
                           proxyPL.setWarningMessage(new StringBuilder("\t\t")
                                 .append(res.getString("Generate_Packing_4")).append(" ")
                                 .append(stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber())
                                 .append(" ").append(stop.getMoveToStop().getRouteControl().getRoute()
                                         .getDescription()).append(" ").append(res.getString("Generate_Packing_5"))
                                 .append(" ").append(ABSUtil.getDefaultDateFormat()
                                         .format(stop.getMoveToStop().getRouteControl().getDrivingDate()))
                                 .toString());
                        }
                     } else if (stop.getStatus() == 3) {
                        stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                        Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                        stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
                        pdRouteControl.loadInfo(stop.getRouteControl()); // TODO: why are we updating the route control?
                        ArrayList<PackingNote> resArray;
                        resArray =
                                processStandardDelivery(proxyPL, stdDelivery, routeControl, route, routeStop,
                                        stop, processBU, stop.getMoveOutStop().getRouteControl().getDrivingDate(),
                                        packDeadlineDate, productionDate, false, helperDates,
                                        isFirstDeliveryOfWeek, isLastDeliveryOfWeek, minPackingDepartmentCode,
                                        maxPackingDepartmentCode, bulkPackingNote, false, null, isCalledFromPDA,
                                        deliveriesType, reference, ssRestrictGeneratePN, pnRemark, dnRemark,
                                        fromExchangeCart, isSplitByReference);
                        if (resArray != null) {
                           arrayPackNotes.addAll(resArray);
                        }
                     }
                  } else {
                     ArrayList<PackingNote> resArray;
                     resArray =
                             processStandardDelivery(proxyPL, stdDelivery, routeControl, route, routeStop,
                                     stop, processBU, deliveryDate, packDeadlineDate, productionDate, false,
                                     helperDates, isFirstDeliveryOfWeek, isLastDeliveryOfWeek,
                                     minPackingDepartmentCode, maxPackingDepartmentCode, bulkPackingNote,
                                     false, null, isCalledFromPDA, deliveriesType, reference, ssRestrictGeneratePN,
                                     pnRemark, dnRemark, fromExchangeCart, isSplitByReference);
                     if (resArray != null) {
                        arrayPackNotes.addAll(resArray);
                     }
                  }
                  if (movedInStops != null) {
                     Iterator<Stop> itStops = movedInStops.iterator();
                     while (itStops.hasNext()) {
                        stop = itStops.next();
                        // A moved-in stop is skipped only when both delivery points are known and
                        // differ. A stop without a delivery point is processed.
                        if (stop.getDeliveryPoint() != null && dp.getDeliveryPoint() != null &&
                                stop.getDeliveryPoint().getID() != dp.getDeliveryPoint().getID()) {
                           continue;
                        }
                        pdRouteControl.loadInfo(stop.getRouteControl());
                        stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                        Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                        stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
                        ArrayList<PackingNote> resArray;
                        resArray =
                                processStandardDelivery(proxyPL, stdDelivery, stop.getRouteControl(), stop
                                        .getRouteControl().getRoute(), stop.getRouteStop(), stop, processBU, stop
                                        .getMoveOutStop().getRouteControl().getDrivingDate(), packDeadlineDate,
                                        productionDate, false, helperDates, isFirstDeliveryOfWeek,
                                        isLastDeliveryOfWeek, minPackingDepartmentCode, maxPackingDepartmentCode,
                                        bulkPackingNote, false, null, isCalledFromPDA, deliveriesType, reference,
                                        ssRestrictGeneratePN, pnRemark, dnRemark, fromExchangeCart, isSplitByReference);
                        if (resArray != null) {
                           arrayPackNotes.addAll(resArray);
                        }
                     }
                  }


               } catch (ProcessCancelledException snfe) {
                  throw snfe;
               } catch (SeqNextValFailure snfe) {
                  throw snfe;
               } catch (Exception ex) {
                  if (proxyPL != null) {
                     proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("Error_"))).append(ex.getMessage())
                             .toString());
                  }
                  ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
               }

               // This runs after the main stop and the moved-in stops. At this point stop may hold
               // the last moved-in stop rather than the main one.
               checkAndDeleteStopIfNoPN(stop);
            } else {
               if (proxyPL != null)
               {
                  String nbdDesc;
                  // nbd must be non-null here. If checkNonBusinessDays returns false with a null
                  // nbd, this line throws.
                  if (nbd.getCloseStatus() == 1) {
                     nbdDesc = res.getString("Closed");
                  } else if (nbd.getCloseStatus() == 2) {
                     nbdDesc = res.getString("Closed_for_delivery");
                  } else {
                     nbdDesc = res.getString("Closed_including_rent_stop");
                  }
                  proxyPL.setMessage(new StringBuilder("\t").append(res.getString("Processing_Department"))
                          .append(" ")
                          .append(stdDelivery.getDistributionPoint().getDepartment().getNumber())
                          .append(": ").append(nbdDesc).toString());
               }
            }
            //end customer department

            if (proxyPL != null) {
               proxyPL.incrementBar();
            }
         }

         // Extra bag tags are only processed, and committed, when both flags are set. In every
         // other case the finally block's rollback undoes the run's uncommitted work.
         if (hasBagTags && hasExtraBags) {
            processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());
            Transaction.commit();
         }
         return arrayPackNotes;
      } catch (ProcessCancelledException snfe) {
         Transaction.rollback();
         // process was cancelled, so not return any object!
         return null;
      } catch (SeqNextValFailure snfe) {
         // sequence is lock, so not return any object!
      } catch (Exception ex) {
         if (proxyPL != null) {
            proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("Error_"))).append(ex.getMessage())
                    .toString());
         }
         ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
         return null;
      } finally {
         // This unlock runs on every path after the lock, including the early return for an empty
         // list.
         PlantService.unlockBUSequence(session.getCurrentBusinessUnit(),
                 "SEQ_DELIVERYNOTE");
         Transaction.rollback();
         updateProcessedDVNotOnPN(dvToBeUpdated);

         if (proxyPL != null) {
            proxyPL.endProcess(session);
         }
         if (isCalledFromDeliveryVarForm) {
            this.isCalledFromDeliveryVarForm = false;
         }
      }

      return null;
   }

	/**
	 * For each customer in the map, this loads the packing note of every bag tag and then creates
	 * the extra bag tags for those notes as one group. A null or empty map does nothing.
	 */
	private void processExtraBagTags(BusinessUnit processBU, Hashtable<Long, ArrayList<BagTag>> hs)
			throws ServerArchipelException {
		if (hs != null && hs.size() > 0) {
			ArrayList<BagTag> bagTagsPerCustomer = new ArrayList<BagTag>();
			for (Iterator it1 = hs.keySet().iterator(); it1.hasNext();) {
				Long i = (Long) it1.next();

				bagTagsPerCustomer = hs.get(i);
				ArrayList<PackingNote> packingNotePerCustomer = new ArrayList<PackingNote>();
				for (int j = 0; j < bagTagsPerCustomer.size(); j++) {
					PackingNote pn = bagTagsPerCustomer.get(j).getPackingNote();
					pdPackingNote.load(pn);
					packingNotePerCustomer.add(pn);
				}
				createExtraBagsBT(packingNotePerCustomer, processBU.getID());
			}
		}
	}

	public void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID,
			long businessUnitID, Date deliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode,
			String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber,
			long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo,
			long maxDistributionPointNo, String minPackingDepartmentCode, String maxPackingDepartmentCode,
			Date productionDate, Time packDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode,
			int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference)
					throws ServerArchipelException {
		createRouteControl = false;
		int val = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
				"ROUTECONTROLCREATION");
		// Route controls are created on the fly only when the plant's ROUTECONTROLCREATION setting
		// is 2 or 4.
		createRouteControl = val == 2 || val == 4;
		dvToBeUpdated = new ArrayList<String>();
		List<RouteStop> routeStops = null;
		BusinessUnit processBU = new BusinessUnit(businessUnitID);
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
				"GeneratePackingNotes", session, true);

		// This starts a fresh per-customer map of created bag tags. It is filled during processing
		// and read after the loop for extra bags.
		pdPackingNote.setBtCreatedPerCust(new Hashtable<Long, ArrayList<BagTag>>());

		try {

			// Keep the delivery note sequence locked while packing notes are generated
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");

			proxyPL.startProcess();
			writePNSelections(proxyPL, selectionType, sortingType, deliveryDate, skipDepartments, stdDelOnly,
					minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber,
					minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo,
					minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate);

			genPackingNoteStatus = deliveryService.getStatus("PN", "10");
			if (generatePrePackingNotes)
				prePackingNoteStatus = deliveryService.getStatus("PN", "60");

			routeStops = buildCustomerRouteStopMap(proxyPL, selectionType, deliveryDate, plantID, businessUnitID,
					minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber,
					minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);

			if (routeStops == null || routeStops.isEmpty()) {
				proxyPL.setWarningMessage(res.getString("No_data_found"));
				return;
			}
			// This sort must happen before the loop, because with sortingType 3 the customer
			// message is shown only when the customer number changes, which relies on rows for one
			// customer being adjacent.
			Collections.sort(routeStops, new MyCustomerComparatorOnRoute(sortingType));
			proxyPL.setNoOfUnitsBar(routeStops.size());
			Iterator itRouteStops = routeStops.iterator();
			RouteControl routeControl;
			long prevCustomerNumber;
			// The value -1 is used as a start that differs from any customer number, so the first
			// row always prints its message.
			for (prevCustomerNumber = -1L; itRouteStops.hasNext();) {
				RouteStop rs = (RouteStop) itRouteStops.next();
				Customer cust = rs.getCustomer();
				// A route stop carrying the negated customer ID stands for a customer without a route stop
				if (rs.getID() == -cust.getID())
					rs = null;
				Route route = rs != null ? rs.getRoute() : null;
				if (sortingType == 3) {
					if (prevCustomerNumber != cust.getNumber()) {
						proxyPL.setMessage((new StringBuilder()).append(res.getString("Processing_Customer"))
								.append(" ").append(cust.getNumber()).toString());
						prevCustomerNumber = cust.getNumber();
					}
				} else {
					proxyPL.setMessage((new StringBuilder()).append(res.getString("Processing_Route")).append(" ")
							.append(route != null ? (new StringBuilder()).append(route.getRouteNumber()).toString() : "")
							.append(" ").append(res.getString("Route_Stop1")).append(" ")
							.append(rs != null ? (new StringBuilder()).append(rs.getStopNumber()).toString() : "")
							.append(" ").append(res.getString("Customer")).append(" ").append(cust.getNumber())
							.toString());
				}
				routeControl = null;
				if (route != null)
					routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
				// A route control is created only if the route has none for this date and creation
				// is switched on. Otherwise the lookup falls back to any stop of the customer on
				// that date.
				if (route != null && routeControl == null && createRouteControl)
					routeControl = createNewRouteControl(route, deliveryDate);
				Stop stop = null;
				if (routeControl != null) {
					stop = billingService.getStopForRouteControlAndCustomer(cust, routeControl, rs);
				} else {
					stop = pdStop.getStopForCustomerForDate(cust.getID(), deliveryDate);
					if (stop != null) {
						pdRouteControl.loadInfo(stop.getRouteControl());
						pdRoute.loadInfo(stop.getRouteControl().getRoute());
						routeControl = stop.getRouteControl();
						route = routeControl.getRoute();
						// The route stop is dropped so the stop's own delivery point and route
						// control drive the rest of the work, not the selected route stop.
						rs = null;
					}
				}
				if (!isDistributionPointSelected(cust.getID(), minDepartmentCode, maxDepartmentCode,
						minDistributionPointNo, maxDistributionPointNo, rs, stop)) {
					proxyPL.incrementBar();
					continue;
				}
				ArrayList<Stop> movedInStops = pdStop.getAllMoveInStops(cust.getID(), deliveryDate);
				// The current stop is taken out of the move-in list so it is not processed twice
				// when its status sends it down the move-in path.
				if (movedInStops != null && stop != null) {
					if (movedInStops.contains(stop))
						movedInStops.remove(stop);
				}
				try {
					// Status 0, or no stop at all, means nothing is packed yet. If move-in stops
					// exist, each is processed with the driving date of its move-out route control
					// in place of the delivery date.
					if (stop == null || stop.getStatus() == 0) {
						if (movedInStops != null && movedInStops.size() > 0) {
							Iterator<Stop> itStops = movedInStops.iterator();
							while (itStops.hasNext()) {
								stop = itStops.next();
								pdRouteControl.loadInfo(stop.getRouteControl());
								stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
								Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(
										stop.getMoveOutStop().getRouteControl().getID());
								stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
								pdCustomer.loadInfo(cust);
								pdLanguage.loadInfo(cust.getLanguage());
								processCustomer(proxyPL, cust, stop.getRouteControl(),
										stop.getRouteControl().getRoute(), stop.getRouteStop(), stop, processBU,
										stop.getMoveOutStop().getRouteControl().getDrivingDate(), packDeadlineDate,
										productionDate, stdDelOnly, skipDepartments, sortingType == 3,
										minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode,
										maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, true,
										deliveryDate, includeHolidayUsageFactor, ssRestrictGeneratePN, fromExchangeCart,
										isSplitByReference);
							}
						} else {
							pdCustomer.loadInfo(cust);
							pdLanguage.loadInfo(cust.getLanguage());
							processCustomer(proxyPL, cust, routeControl, route, rs, stop, processBU, deliveryDate,
									packDeadlineDate, productionDate, stdDelOnly, skipDepartments, sortingType == 3,
									minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode,
									maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, true,
									deliveryDate, includeHolidayUsageFactor, ssRestrictGeneratePN, fromExchangeCart,
									isSplitByReference);
						}
					} else if (stop.getStatus() == 1)
						proxyPL.setWarningMessage((new StringBuilder()).append("\t\t")
								.append(res.getString("Generate_Packing_2")).toString());
					else if (stop.getStatus() == 4)
						proxyPL.setWarningMessage((new StringBuilder()).append("\t\t")
								.append(res.getString("Generate_Packing_3")).toString());
					else if (stop.getStatus() == 2) {
						pdStop.loadInfo(stop.getMoveToStop());
						pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
						pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());
						Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(
								stop.getMoveOutStop().getRouteControl().getID());
						proxyPL.setWarningMessage((new StringBuilder()).append("\t\t")
								.append(res.getString("Generate_Packing_4")).append(" ")
								.append(stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber()).append(" ")
								.append(stop.getMoveToStop().getRouteStop().getRoute().getDescription()).append(" ")
								.append(res.getString("Generate_Packing_5")).append(" ")
								.append(ABSUtil.getDefaultDateFormat().format(rcDrivingDate)).toString());
					} else if (stop.getStatus() == 3) {
						stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
						Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(
								stop.getMoveOutStop().getRouteControl().getID());
						stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
						pdCustomer.loadInfo(cust);
						pdLanguage.loadInfo(cust.getLanguage());
						processCustomer(proxyPL, cust, routeControl, route, rs, stop, processBU,
								stop.getMoveOutStop().getRouteControl().getDrivingDate(), packDeadlineDate,
								productionDate, stdDelOnly, skipDepartments, sortingType == 3, minPackingDepartmentCode,
								maxPackingDepartmentCode, minDepartmentCode, maxDepartmentCode, minDistributionPointNo,
								maxDistributionPointNo, true, deliveryDate, includeHolidayUsageFactor, ssRestrictGeneratePN,
								fromExchangeCart, isSplitByReference);
					}
					checkAndDeleteStopIfNoPN(stop);
				} catch (ProcessCancelledException pce) {
					throw pce;
				} catch (SeqNextValFailure snvfe) {
					throw snvfe;
				} catch (Exception ex) {
					proxyPL.setErrorMessage((new StringBuilder()).append(res.getString("Error_"))
							.append(ex.getMessage()).toString());
					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
				}
				proxyPL.incrementBar();
			}

			// Extra-bag packing notes are made only after every customer has been processed, so
			// each customer's full set of bag tags is known first.
			if (hasBagTags && hasExtraBags)
				processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());

		} catch (ProcessCancelledException pce) {
			// On a cancel, all work in the current transaction is rolled back. A sequence failure
			// is swallowed silently here, and its only handling is the cleanup in finally.
			Transaction.rollback();
		} catch (SeqNextValFailure snvfe) {

		} catch (Exception ex) {
			proxyPL.setErrorMessage((new StringBuilder()).append(res.getString("Error_")).append(ex.getMessage())
					.toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
		} finally {
			// This runs on every exit, including the early return when no data is found. It
			// records the delivery values collected during the run and releases the sequence lock
			// taken at the start.
			proxyPL.endProcess(session);
			updateProcessedDVNotOnPN(dvToBeUpdated);

			PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
		}
	}

	/**
	 * This returns true unless a delivery point is known and both distribution point bounds are
	 * positive. In that case the delivery point must exist within the department and distribution
	 * point ranges. The stop's delivery point takes precedence over the route stop's.
	 */
	protected boolean isDistributionPointSelected(long customerID, long minDepartmentCode, long maxDepartmentCode,
			long minDistributionPointNo, long maxDistributionPointNo, RouteStop rs, Stop stop)
					throws ServerArchipelException {
		boolean result = true;
		long deliveryPointID = -1L;
		if (stop != null && stop.getDeliveryPoint() != null)
			deliveryPointID = stop.getDeliveryPoint().getID();
		else if (rs != null && rs.getDeliveryPoint() != null)
			deliveryPointID = rs.getDeliveryPoint().getID();
		if (deliveryPointID != -1L && minDistributionPointNo > 0L && maxDistributionPointNo > 0L)
			result = pdDeliveryPoint.existsDeliveryPointForDistributionPoints(deliveryPointID, customerID,
					minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo);
		return result;
	}

	/**
	 * This convenience form uses the session plant and packing status 2, and commits right away.
	 */
	public static RouteControl createNewRouteControl(Session session, IPDRouteControl pdRouteControl, Route route,
			Date deliveryDate) throws ServerArchipelException {
		return createNewRouteControl(session, pdRouteControl, route, deliveryDate, null, 2, true);
	}

	/**
	 * This builds a new route control with every status at its start value and all money totals at
	 * zero, copying the driver, packing day, deadline, dock and truck from the route. The original
	 * driving date is set to the delivery date. The current business unit's plant is used when
	 * plant is null.
	 */
	public static RouteControl createNewRouteControl(Session session, IPDRouteControl pdRouteControl, Route route,
			Date deliveryDate, Plant plant, int packingstatus, boolean shouldCommit) throws ServerArchipelException {
		RouteControl routeControl = new RouteControl(-1L);
		if (plant != null)
			routeControl.setPlant(plant);
		else
			routeControl.setPlant(session.getCurrentBusinessUnit().getPlant());
		routeControl.setDrivingDate(deliveryDate);
		routeControl.setRoute(route);
		routeControl.setOriginalDrivingDate(deliveryDate);
		routeControl.setPackingstatus(packingstatus);
		routeControl.setSettlementstatus(1);
		routeControl.setSoilcountstatus(1);
		routeControl.setInvoicesGenStatus(1);
		routeControl.setSoilTicketPrinted(false);
		routeControl.setRouteListPrinted(false);
		routeControl.setDriver(route.getDriver());
		routeControl.setPackingDay(route.getPackingDay());
		routeControl.setPackingDeadline(route.getPackingDeadLine());
		routeControl.setLoadingDock(route.getLoadingDock());
		routeControl.setStartTime(null);
		routeControl.setReturnDate(null);
		routeControl.setReturnTime(null);
		routeControl.setTotalChargePreBilled(0.0D);
		routeControl.setTotalChargeMinusAdj(0.0D);
		routeControl.setTotalChargePlusAdj(0.0D);
		routeControl.setTotalChargeUndelivered(0.0D);
		routeControl.setTotalChargePayThisAmnt(0.0D);
		routeControl.setTotalCodPreBilled(0.0D);
		routeControl.setTotalCodMinusAdj(0.0D);
		routeControl.setTotalCodPlusAdj(0.0D);
		routeControl.setTotalCodUndelivered(0.0D);
		routeControl.setTotalCodPayThisAmnt(0.0D);
		routeControl.setTotalCodDelayed(0.0D);
		routeControl.setTotalCashCollected(0.0D);
		routeControl.setVoucherAmount(0.0D);
		routeControl.setOverageAmount(0.0D);
		routeControl.setTotalChargeCollections(0.0D);
		routeControl.setTruck(route.getTruck());
		routeControl.setScrutinyStatus(10);
		routeControl.setPackingNoteGeneration(1);
		pdRouteControl.create(routeControl);
		// With shouldCommit false, the caller owns the transaction and must commit it.
		if (shouldCommit)
			Transaction.commit();
		return routeControl;
	}

	private RouteControl createNewRouteControl(Route route, Date deliveryDate) throws ServerArchipelException {
		return createNewRouteControl(session, pdRouteControl, route, deliveryDate);
	}

	public static class MaxCartException extends RuntimeException {
		public MaxCartException(String msg) {
			super(msg);
		}
	}

	/**
	 * Process one customer for one delivery date.
	 * 
	 * @param proxyPL
	 *            - ProcessCallBackListener
	 * @param customer
	 *            - the customer.
	 * @param routeControl
	 *            - the route control of the customer.
	 * @param route
	 *            - the route of the customer.
	 * @param routeStop
	 *            - the route stop of the customer.
	 * @param stop
	 *            - the stop of the customer.
	 * @param processBU
	 *            - the process BU.
	 * @param deliveryDate
	 *            - the delivery date of the packing note
	 * @param packDeadlineDate
	 *            - the deadline date for the packing note
	 * @param productionDate
	 *            -production date of the packingnote
	 * @param stdDelOnly
	 *            -only standard deliveries or also incidental deliveries
	 * @param skipDepartments
	 *            - do not process non-counted departments
	 * @param truckPosSort
	 *            - the truck position sort.
	 * @param minPackingDepartmentCode
	 *            - minimum packing department code.
	 * @param maxPackingDepartmentCode
	 *            - maximum packing department code.
	 * @param minDepartmentCode
	 *            - minimum department code.
	 * @param maxDepartmentCode
	 *            - maximum department code.
	 * @param minDistributionPointNo
	 *            -minimum distribution point no.
	 * @param maxDistributionPointNo
	 *            - maximum distribution point no.
	 * @param checkDeliveryPoint
	 *            - check current delivery point
	 * @param bulkDeliveryDate
	 *            - the delivery date used for the bulk packing note of bulk
	 *            delivery customers.
	 * @param fromExchangeCart
	 *            - passed on to the processing of standard deliveries and PLPC
	 */
	private void processCustomer(ProxyCallbackProgressListener proxyPL, Customer customer, RouteControl routeControl,
			Route route, RouteStop routeStop, Stop stop, BusinessUnit processBU, Date deliveryDate,
			Time packDeadlineDate, Date productionDate, boolean stdDelOnly, boolean skipDepartments,
			boolean truckPosSort, String minPackingDepartmentCode, String maxPackingDepartmentCode,
			long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			boolean checkDeliveryPoint, Date bulkDeliveryDate, boolean includeHolidayUsageFactor,
			int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference) throws ServerArchipelException {

		// bulkPackingNote is created at most once per customer and handed to every standard
		// delivery and PLPC call below, so all bulk lines of this customer land on the same note.
		PackingNote bulkPackingNote = null;
		try {
			ArrayList<PackingNote> generatePackNotes = null;
			DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// Processing goes ahead when the route stop is unsaved (ID 0 or below), when a saved
			// stop is passed in, or when the delivery scheme says the customer is visited on the
			// delivery date; otherwise a ServerArchipelException is thrown and handled by the
			// catch below like any other error.
			if ((routeStop != null && routeStop.getID() <= 0)
					|| (stop != null && stop.getID() > 0)
					|| deliverySchemeProcedures.isCustomerVisited(deliveryDate, customer.getID(), false)) {
				if (routeStop != null && routeStop.getID() > 0) {
					pdRouteStop.loadInfo(routeStop);
				}

				// Returns -1 when checkDeliveryPoint is false or neither the stop nor the route
				// stop carries a delivery point; -1 is passed on to the standard delivery query as
				// is.
				long deliveryPointID = this.getStopDeliveryPoint(routeStop, stop, checkDeliveryPoint);

				// The bulk note uses bulkDeliveryDate, not deliveryDate, so bulk customers can
				// share one note across several delivery dates.
				if (customer.isBulkDelivery()) {
					bulkPackingNote = createBulkPackingNote(proxyPL, customer, processBU, bulkDeliveryDate,
							packDeadlineDate, productionDate, routeControl, route, routeStop, stop);
				}

				boolean daysPriorToDeltoGenPacN = this.getDaysPriorToDeltoGenPacN();

				ArrayList<StandardDelivery> standardDeliveries = pdStandardDelivery.getStandardDeliveries(
						customer.getID(), deliveryDate, false, minPackingDepartmentCode, maxPackingDepartmentCode,
						minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo,
						truckPosSort, deliveryPointID);

				if (standardDeliveries != null && !standardDeliveries.isEmpty()) {
					Department lastDepartment = null;

					ArrayList<HelperDay> helperDates = null;
					boolean departmentOK = false;

					boolean firstDeliveryOfWeek = true;
					boolean lastDeliveryOfWeek = true;

					proxyPL.setNoOfSubunitsBar(standardDeliveries.size());

					for (Iterator<StandardDelivery> it = standardDeliveries.iterator(); it.hasNext();) {
						StandardDelivery stdDelivery = it.next();
						stdDelivery.getDistributionPoint().getDepartment().setCustomer(customer);

						// A count of zero or less is raised to 1 before the standard delivery is
						// processed further.
						if (stdDelivery.getNumberOfTransportArticles() <= 0) {
							stdDelivery.setNumberOfTransportArticles((byte) 1);
						}

						// The plant setting is read once per customer; when on, a delivery whose
						// generation window has not opened yet is skipped and counted on the
						// progress bar by the check itself.
						if (daysPriorToDeltoGenPacN) {
							if (this.isStandardDeliveryDaysPriorDelayed(proxyPL, deliveryDate, stdDelivery)) {
								continue;
							}
						}

						// The non-business-day checks, the helper dates and the first/last-of-week
						// flags are computed only when the department changes. The list is
						// expected to be ordered so that deliveries of one department follow each
						// other; otherwise these values are recomputed for each change back and
						// forth.
						if (lastDepartment == null
								|| lastDepartment.equals(stdDelivery.getDistributionPoint().getDepartment()) != true) {
							lastDepartment = stdDelivery.getDistributionPoint().getDepartment();
							NonBusinessDay nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery
									.getDistributionPoint().getDepartment(), deliveryDate);

							departmentOK = checkNonBusinessDays(stdDelivery, nbd);
							if (departmentOK) {
								if (skipDepartments) {
									// Element 0 tells whether a stock count is scheduled for the
									// department; element 1, when present, whether the department
									// is packed on the production day. A counted department with
									// no element 1 is skipped.
									ArrayList resultTwoElem = pdStockCountScheduleDist
											.isDepartmentPackedOnDay_IsStockCountFound(stdDelivery
													.getDistributionPoint().getID(),
													ABSUtil.getABSDayOfWeek(productionDate), productionDate);
									boolean depCounted = (Boolean) resultTwoElem.get(0);
									if (depCounted) {
										if (resultTwoElem.size() == 2) {
											departmentOK = (Boolean) resultTwoElem.get(1);
										} else {
											departmentOK = false;
										}
										if (!departmentOK) {
											proxyPL.setMessage("\t" + res.getString("Processing_Department") + " "
													+ stdDelivery.getDistributionPoint().getDepartment().getNumber()
													+ ": " + res.getString("Stock_Count_not"));
										}
									}
								}

								// Helper dates are only built for standard quantity definition 2;
								// for other definitions helperDates keeps its previous value, null
								// at first.
								if (customer.getStandardQtyDefinition() == 2) {
									helperDates = buildHelperDatesPerDepartment(deliveryDate, stdDelivery
											.getDistributionPoint().getDepartment(), nbd, pdNonBusinessDay);
								}

								firstDeliveryOfWeek = isFirstDeliveryOfWeek(deliveryDate, stdDelivery
										.getDistributionPoint().getDepartment());
								lastDeliveryOfWeek = isLastDeliveryOfWeek(deliveryDate, stdDelivery
										.getDistributionPoint().getDepartment());
							} else {
								proxyPL.setMessage("\t" + res.getString("Processing_Department") + " "
										+ stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": "
										+ getNonBusinessDayStatus(nbd));
							}
						}

						// This also applies to later deliveries of a rejected department, because
						// departmentOK keeps its value until the department changes.
						if (departmentOK == false) {
							proxyPL.incrementSubUnitsBar();
							continue;
						}

						// Only the result of the last processed standard delivery is kept in
						// generatePackNotes; the SRC no-delivery step below works on that list.
						generatePackNotes = processStandardDelivery(proxyPL, stdDelivery, routeControl, route,
								routeStop, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly,
								helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode,
								maxPackingDepartmentCode, bulkPackingNote, includeHolidayUsageFactor,
								ssRestrictGeneratePN, fromExchangeCart, isSplitByReference);
						proxyPL.incrementSubUnitsBar();
					} // for
					// SRC no delivery: only without auto replacement difference and with a single distribution point
					if (srcNoDelivery == 1
							&& hasAutoReplDiff == false
							&& pdDistributionPoint.getNoDistrPointsPerCustomer(customer.getID(), true) == 1) {
						proxyPL.setMessage(res.getString("Processing_SRC_NO_Delivery"));
						ArrayList<ProductListPerCustomer> plpcList = pdProductListPerCustomer
								.getAllActiveProductListPerCustomerPerDate(customer.getID(), deliveryDate,
										processBU.getID());

						// PLPC entries already covered by the generated packing notes are removed
						// before the loop, so they are not processed a second time.
						if (plpcList != null && plpcList.size() > 0 && generatePackNotes != null && generatePackNotes.size() > 0) {
							deleteAlreadyProcessedPLPC(plpcList, generatePackNotes);
						}

						if (plpcList != null && plpcList.size() > 0) {
							boolean lineCreated = false;
							boolean invoiceWhenNoSoilCount;
							for (Iterator iterator = plpcList.iterator(); iterator.hasNext();) {
								ProductListPerCustomer plpc = (ProductListPerCustomer) iterator.next();
								plpc.setCustomer(customer);
								invoiceWhenNoSoilCount = true;
								// Only SRC methods 2 and 3 are made out here; the assignment in
								// this branch leaves the value it already had.
								if (plpc.getSrcMethod() == 3
										|| plpc.getSrcMethod() == 2) {
									invoiceWhenNoSoilCount = true;
								} else {
									// product not to be made out for this SRC method
									continue;
								}
								proxyPL.setMessage("\t" + res.getString("Product_Code") + " "
										+ plpc.getProduct().getCode() + ", " + res.getString("Size") + " "
										+ plpc.getSizeDefinition().getCode() + ", " + res.getString("Finishing_Method")
										+ " " + plpc.getFinishingMethod().getCode() + ", " + res.getString("SrcMethod")
										+ " " + plpc.getSrcMethod());
								if (generatePackNotes != null && generatePackNotes.size() > 0) {
									for (PackingNote pn : generatePackNotes) {
										ArrayList<PackingNoteLine> pnLines = pn.getAllPackingNoteLines();
										if (pnLines != null && pnLines.size() > 0) {
											for (Iterator<PackingNoteLine> pnLineIt = pnLines.iterator(); pnLineIt.hasNext();) {
												PackingNoteLine pnl = pnLineIt.next();
												// A line for this PLPC with a delivered or
												// auto-replacement quantity is dropped from the
												// in-memory list and the PLPC is not invoiced; lines
												// with both quantities at zero stay on the note.
												if (this.isPNLForPLPC(plpc, pnl)
														&& (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0)) {
													pnLineIt.remove();
													invoiceWhenNoSoilCount = false;
													proxyPL.setMessage("\t"
															+ res.getString("product_skipped")
															+ res.getString("because_a_packing") + " : "
															+ pn.getNoteNumber());
												}
											}
										}
									}
								}
								if (invoiceWhenNoSoilCount) {
									// processPLPC gets no standard delivery; its result replaces
									// generatePackNotes, so later PLPC entries are only compared
									// against the notes from the latest call.
									generatePackNotes = processPLPC(proxyPL, null, routeControl, route, routeStop,
											stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly,
											helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek,
											minPackingDepartmentCode, maxPackingDepartmentCode, bulkPackingNote,
											includeHolidayUsageFactor, plpc, fromExchangeCart, isSplitByReference);
									if (generatePackNotes != null && generatePackNotes.size() > 0) {
										lineCreated = true;
									}
								}
							}
							if (lineCreated == false) {
								proxyPL.setMessage(res.getString("_No_products_to_be"));
							}
						} else {
							proxyPL.setMessage(res.getString("_No_products_to_be"));
						}
					}
				} else {
					proxyPL.setWarningMessage("\t" + res.getString("No_data_found_1"));
				}
			} else {
				throw new ServerArchipelException("Customer is not visited on this date !", "");
			}
		} catch (ProcessCancelledException pce) {
			// Cancellation and sequence failures are rethrown without rollback so the caller ends
			// the whole run; all other errors roll back only this customer's work and processing
			// goes on with the next customer.
			throw pce;
		} catch (SeqNextValFailure snvfe) {// stop processing without
											// rollback
			throw snvfe;
		} catch (ServerArchipelException sae) {
			proxyPL.setErrorMessage("\t" + res.getString("Error_") + sae.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));
			Transaction.rollback();
		} catch (MaxCartException ex) {
			// A max cart error is shown and logged only when the load optimiser is enabled, but it
			// is always rolled back.
			if (hasLoadOptimiser) {
				proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + " " + ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
			}
			Transaction.rollback();
		} catch (Exception ex) {
			proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
			Transaction.rollback();
		}
	}

	private boolean checkNonBusinessDays(StandardDelivery stdDelivery, NonBusinessDay nbd)
			throws ServerArchipelException {

		// A missing non-business day or close status 3 lets the department be processed; status 3
		// is the only closed status that does not block it.
		boolean departmentOK = (nbd == null || nbd.getCloseStatus() == 3);

		// Process of department may continue when the non business day is
		// moved and the moved date is not closed
		if (departmentOK == false
				&& stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2
				&& nbd.getMoveDays() != 0) {
			NonBusinessDay nonBusinessDaysForMovedDate = pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery
					.getDistributionPoint().getDepartment(), nbd.getMovedDate());
			departmentOK = (nonBusinessDaysForMovedDate == null || nonBusinessDaysForMovedDate.getCloseStatus() == 3);
		}
		return departmentOK;
	}

	private String getNonBusinessDayStatus(NonBusinessDay nbd) {
		// Status 1 and 2 have their own texts; every other status, including 3, falls through to
		// the rent-stop text.
		return (nbd.getCloseStatus() == 1) ? res.getString("Closed")
				: (nbd.getCloseStatus() == 2) ? res
						.getString("Closed_for_delivery") : res.getString("Closed_including_rent_stop");
	}

	private long getStopDeliveryPoint(RouteStop routeStop, Stop stop, boolean checkDeliveryPoint) {
		long deliveryPointID = -1;
		// look for deliverypoint specified on stop
		if (checkDeliveryPoint == true && stop != null) {
			if (stop.getDeliveryPoint() != null) {
				deliveryPointID = stop.getDeliveryPoint().getID();
			}
		}
		// look for deliverypoint specified on routestop
		if (checkDeliveryPoint == true && deliveryPointID < 0 && routeStop != null) {
			if (routeStop.getDeliveryPoint() != null) {
				deliveryPointID = routeStop.getDeliveryPoint().getID();
			}
		}
		return deliveryPointID;
	}

	private boolean getDaysPriorToDeltoGenPacN() {
		boolean daysPriorToDeltoGenPacN = false;
		try {
			// Any failure reading the setting is only logged and yields false, so the days-prior
			// check is then off.
			daysPriorToDeltoGenPacN = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "DAYSPRIORTODELTOGENPACN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return daysPriorToDeltoGenPacN;
	}

	/**
	 * Check if deliveryDate minus stdDelivery.getMaxDaysBeforeToGenPackN is
	 * still later than the current date. If yes then it is not yet time to
	 * generate the packing note. We'll get back to it on a later date
	 * 
	 * @param deliveryDate
	 * @param stdDelivery
	 * @return true if deliveryDate minus stdDelivery.getMaxDaysBeforeToGenPackN
	 *         is later than the current date, otherwise false, also if the
	 *         standard delivery maxDaysBeforeToGenPackN is not greater than
	 *         ZERO.
	 */
	private boolean isStandardDeliveryDaysPriorDelayed(ProxyCallbackProgressListener proxyPL, Date deliveryDate,
			StandardDelivery stdDelivery) {
		// A value of 0 or less means no restriction. Example: delivery date the 10th with 3 days
		// gives the 7th; on the 6th the result is positive, so the delivery is delayed; from the
		// 7th it is generated.
		if (stdDelivery.getMaxDaysBeforeToGenPackN() > 0) {
			Date currentDate = new Date(System.currentTimeMillis());
			if (ABSUtil.compareSQLDates(
					ABSUtil.getDatePlusDays(deliveryDate, -1 * stdDelivery.getMaxDaysBeforeToGenPackN()), currentDate) > 0) {
				proxyPL.incrementSubUnitsBar();
				return true;
			}
		}
		return false;
	}

	/**
	 * Create bulk packing_note
	 * 
	 * @param customer
	 * @param processBU
	 * @param deliveryDate
	 */
	private PackingNote createBulkPackingNote(ProxyCallbackProgressListener proxyPL, Customer customer,
			BusinessUnit processBU, Date deliveryDate, Time packDeadlineDate, Date productionDate, RouteControl rc,
			Route route, RouteStop rs, Stop stop) throws ServerArchipelException {

		// Without a bulk department the exception stops this customer, and the catch in
		// processCustomer rolls it back.
		long depID = pdDepartment.getBulkDepartmentOfCustomer(customer.getID());
		if (depID == -1) {
			throw new ServerArchipelException(res.getString("msgNoBulkDepartment"));
		}

		long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(depID, false);
		DistributionPoint dip = new DistributionPoint(dipID);
		pdDistributionPoint.loadInfo(dip);
		pdDistributionPoint.loadRelatedInfo(dip);
		pdLanguage.loadInfo(dip.getDepartment().getCustomer().getLanguage());

		// Origin 6 is the bulk origin used for this note; an existing note of that origin that is
		// not yet invoiced is reused as is, without the route and stop refresh below.
		PackingNote packNote = pdPackingNote.getNotInvoicedPackingNote(dip.getID(), deliveryDate,
				6);

		if (packNote != null) {
			proxyPL.setMessage("\t" + res.getString("_Reuse_bulk_packing_note") + " " + packNote.getNoteNumber());
			return packNote;
		}

		// The default plant department is looked up once and cached for the lifetime of this
		// prototype-scoped instance.
		if (defPlantDepart == null) {
			defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit()
					.getPlant().getID());
		}

		PlantDepartment plantDepartment = defPlantDepart;
		// do not generate the packing note if one has already been
		// found for the delivery date/customer
		if (pdPackingNote.isPackingNoteFound(dip.getID(), deliveryDate, 6,
				plantDepartment.getID(), -1)) {
			return null;
		}

		packNote = setFieldsForPackingNote(processBU, deliveryDate, packDeadlineDate, productionDate, dip,
				plantDepartment);

		// pre-packing notes: compute status and reduce factor
		if (generatePrePackingNotes == true) {
			int standardDeliveryLinenReduction = pdStandardDelivery.getLinenReduction(dipID, 1);
			computeStatusAndReduceFactorForPrePackingNotes(packNote, customer.getLinenReduceFactor(),
					standardDeliveryLinenReduction);
		}

		// Check passed with stop
		if (stop == null) {
			// find packnote route, routecontrol
			rs = pdRouteStop.getRouteStopForCustomerForDate(customer.getID(), deliveryDate, dip.getDeliveryPoint()
					.getID(), processBU.getID());
			if (rs == null) {
				// search other deliveryPoint
				rs = pdRouteStop.getRouteStopForCustomerForDate(customer.getID(), deliveryDate, -2, processBU.getID());
			}
			route = (rs == null) ? null : rs.getRoute();
			rc = null;

			if (route != null) {
				rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
			}

			// Without a route control the stop is searched by customer and date directly, and its
			// route control and route are loaded for the note.
			if (rc != null) {
				stop = billingService.getStopForRouteControlAndCustomer(customer, rc, rs);
			} else {
				stop = pdStop.getStopForCustomerForDate(customer.getID(), deliveryDate);
				if (stop != null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
				}
			}
		}
		// set route, routecontrol, stop
		if (stop != null) {
			pdStop.loadInfo(stop);
			pdRouteControl.loadInfo(stop.getRouteControl());
			pdRoute.loadInfo(stop.getRouteControl().getRoute());
			packNote.setRoute(stop.getRouteControl().getRoute());
			packNote.setRouteControl(stop.getRouteControl());
			packNote.setStop(stop);
			packNote.setStopNumber(stop.getStopNumber());
		}
		return packNote;
	}

	private PackingNote setFieldsForPackingNote(BusinessUnit processBU, Date deliveryDate, Time packDeadlineDate,
			Date productionDate, DistributionPoint dip, PlantDepartment pd) throws ServerArchipelException {
		TransportArticle ta = new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE",
				session.getLocale()));

		PackingNote packNote = new PackingNote();
		// Note number 0 means not numbered yet.
		packNote.setNoteNumber(0L);
		packNote.setProductionDate(productionDate);
		packNote.setDeliveryDate(deliveryDate);
		packNote.setEndDateForUse(deliveryDate);
		packNote.setOriginalDate(deliveryDate);
		packNote.setStatus(genPackingNoteStatus);

		packNote.setDistributionPoint(dip);
		packNote.setDeliveryPoint(dip.getDeliveryPoint());
		packNote.setPlantDepartment(pd);
		packNote.setTransportArticle(ta);
		packNote.setEmployee(null);
		packNote.setProcessBU(processBU);
		packNote.setInvoiceBU(processBU);
		packNote.setInternalProcessingBU(processBU);
		packNote.setDeadline(packDeadlineDate);
		packNote.setRemark(dip.getRemarkOnDeliveryNote(deliveryDate));
		packNote.setPnRemark(dip.getRemarkOnPackingNote(deliveryDate));
		packNote.setCleanReturn(false);
		// New notes start at 100 occupancy and sequence number 1.
		packNote.setOccupancy((short) 100);
		packNote.setSequenceNumber((byte) 1);
		// Origin 16 is used when customer packing notes are enabled, otherwise 6, the same value
		// the reuse lookup above searches for.
		packNote.setOrigin(hasCustomerPackingNote ? 16
				: 6);
		packNote.setConsignmentNoteID(-1L);
		packNote.setStraightEvenReturn(false);
		return packNote;
	}

	/**
	 * Generates packing notes for the lines of a PLPC, without a standard delivery.
	 * 
	 * @param plpc the product list per customer to process
	 * @return the generated packing notes
	 * @throws Exception
	 */
    private ArrayList<PackingNote> processPLPC(ProxyCallbackProgressListener proxyPL,StandardDelivery stdDelivery, RouteControl routeControl,Route route,RouteStop rs,
			Stop stop,BusinessUnit processBU, Date deliveryDate,Time packDeadlineDate, Date productionDate,boolean stdDelOnly, ArrayList<HelperDay> helperDates,boolean firstDeliveryOfWeek,boolean lastDeliveryOfWeek,
			String minPackingDepartmentCode,String maxPackingDepartmentCode,PackingNote bulkPackingNote,boolean includeHolidayUsageFactor,ProductListPerCustomer plpc, boolean fromExchangeCart, boolean isSplitByReference) throws Exception {
    	
    	return processStandardDelivery(proxyPL, null, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates, 
    			firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode, maxPackingDepartmentCode, bulkPackingNote, includeHolidayUsageFactor,plpc, false, 1, null, -1, null, null, fromExchangeCart, isSplitByReference);

    }
    
    
    
   
    /**
     * This method returns an ArrayList of generated packingNote objects. It is called for Packing note generation.
     * 
     * @param proxyPL         A progress listener proxy object that allows feedback about the progression of the process.
     * @param stdDelivery     The standard delivery object holding all its properties.
     * @param deliveryDate		Date for which the packingnote should be generated.
	 * @param productionDate	Production date passed on to the packing note generation.
	 * @param stdDelOnly	Only standard delivery analyse or not otherwise it will generate for all the delivery variations where is possible.
	 * @param helperDates   Holiday delivery dates passed on to the packing note generation.
	 * @param bulkPackingNote Bulk packing note, or null.
     * @param ssRestrictGeneratePN If set to 1 will prevent PN's being created with no Content
     * @param isSplitByReference Tells if we want to split products based on reference (if true will create multiple packNotes, for each different reference)
     * @return                An ArrayList of generated packingnote objects.
     * @throws                Exception Exception thrown during the processing.
     */
    private ArrayList<PackingNote> processStandardDelivery(ProxyCallbackProgressListener proxyPL,StandardDelivery stdDelivery, 
    		RouteControl routeControl,Route route,RouteStop rs,
			Stop stop,BusinessUnit processBU, Date deliveryDate,Time packDeadlineDate, Date productionDate,boolean stdDelOnly, ArrayList<HelperDay> helperDates,boolean firstDeliveryOfWeek,boolean lastDeliveryOfWeek,
			String minPackingDepartmentCode,String maxPackingDepartmentCode,PackingNote bulkPackingNote,boolean includeHolidayUsageFactor,int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference) throws Exception {
    
    	return processStandardDelivery(proxyPL, stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates, 
    			firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode, maxPackingDepartmentCode, bulkPackingNote, includeHolidayUsageFactor,null, false, 1, null, ssRestrictGeneratePN, null, null, fromExchangeCart, isSplitByReference);
    }
    
    
    
    /**
     * This method returns an ArrayList of generated packingNote objects. It is called for Packing note generation.
     * 
     * @param proxyPL         A progress listener proxy object that allows feedback about the progression of the process.
     * @param stdDelivery     The standard delivery object holding all its properties.
     * @param deliveryDate	Date for which the packingnote should be generated.
	 * @param productionDate	Production date passed on to the packing note generation.
	 * @param stdDelOnly	Only standard delivery analyse or not otherwise it will generate for all the delivery variations where is possible.
	 * @param helperDates   Holiday delivery dates passed on to the packing note generation.
	 * @param bulkPackingNote Bulk packing note, or null.
     * @param isCalledFromPDA If true, locking the standard delivery is retried a few times without waiting.
     * @param deliveriesType Type of deliveries to process; 2 and 3 skip the standard delivery lines.
     * @param reference       Reference used to select the delivery variations
     * @param ssRestrictGeneratePN If set to 1 will prevent PN's being created with no Content
     * @param pnRemark Remark to be set on the generated packnotes
     * @param dnRemark Remark to be set on the generated "Delivery Note"
     * @param isSplitByReference Tells if we want to split products based on reference (if true will create multiple packNotes, for each different reference)
     * @return                An ArrayList of generated packingnote objects, or null if the processing failed.
     * @throws                Exception Exception thrown during the processing.
     */
	private ArrayList<PackingNote> processStandardDelivery(ProxyCallbackProgressListener proxyPL,StandardDelivery stdDelivery, RouteControl routeControl,Route route,RouteStop rs,
			Stop stop,BusinessUnit processBU, Date deliveryDate,Time packDeadlineDate, Date productionDate,boolean stdDelOnly, ArrayList<HelperDay> helperDates,
			boolean firstDeliveryOfWeek,boolean lastDeliveryOfWeek,String minPackingDepartmentCode,String maxPackingDepartmentCode,PackingNote bulkPackingNote
    		,boolean includeHolidayUsageFactor,ProductListPerCustomer plpc, boolean isCalledFromPDA, int deliveriesType, String reference, int ssRestrictGeneratePN, String pnRemark, String dnRemark, boolean fromExchangeCart, boolean isSplitByReference) throws Exception{

    	try {	                                 // handle the commit/rollback of transaction

	        ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
	
	        ArrayList<StandardDeliveryLine> stdDelLines = null;					                    // list of standard delivery lines to be processed for a standard delivery
	        ArrayList<DeliveryVariations> delVarLines = null;					                    // list of delivery variations to be processed for a standard delivery
	        DistributionPoint distributionPoint=null;
	        
	        DeliverySchemeProcedures 	deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			
	        if (plpc == null && stdDelivery !=null){		// stddelivery != null, call from plpc changes = false
		        boolean lockOk = false;
		        int tryIdx = 1;
		        POUpdateInfo poUpdateInfo = null;
		        
		        if(isCalledFromPDA){
			        // Five NOWAIT lock attempts are made (tryIdx 1 to 5), one second apart, so a
			        // PDA caller waits about five seconds at most before giving up with null.
			        while (!lockOk && tryIdx < 6) {
			        	try {
			        		poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo(stdDelivery,"NOWAIT");
			        		lockOk = true;
			        	} catch (ResourceBusyException e) {
			        		ExceptionHandlerServer.addToLog("ResourceBusyException - standard delivery line can not be locked - other process is started on del standard id = " + stdDelivery.getID());
			        		try {
			        			// wait a while before the next try
			        			Thread.sleep(1000);
			        		} catch (InterruptedException ex) {
			        		}
			        	} catch (DeadlockException e) {
			        		ExceptionHandlerServer.addToLog(" DeadlockException - standard delivery line can not be locked - other process is started on del standard id = " + stdDelivery.getID());
			        		try {
			        			// wait a while before the next try
			        			Thread.sleep(1000);
			        		} catch (InterruptedException ex) {
			        		}
			        	} catch (Exception e) {
			        		// Any other failure while locking is not retried; the transaction is
			        		// rolled back and the exception rethrown.
			        		Transaction.rollback();
			        		throw e;
			        	}
			        	tryIdx++;
			        }
			        if (!lockOk) {
			        	ExceptionHandlerServer.addToLog(res.getString("Generate_Packing") + " error when locking standard delivery record id = " + stdDelivery.getID());
			        	Transaction.rollback();
			        	return null;
			        }
		        }else{
	   				// Outside the PDA path the lock call has no NOWAIT option and can block until
	   				// the record is free.
	   				poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo(stdDelivery);
		        }
		        
				// Update timestamp and user from the locked record.
				stdDelivery.setSystemUserID(poUpdateInfo.getSystemUserID());
				// The timestamp and user come from the locked row so later stores of stdDelivery
				// match the current database version.
				stdDelivery.setTimestamp(poUpdateInfo.getTimestamp());
		
			      // Types 2 and 3 leave stdDelLines null, so later code that iterates it must
			      // tolerate null.
			      if (deliveriesType != 2 && deliveriesType != 3  ) { // PROCESS SCHEDULE DELIVERY
		        	   DTOStandardDeliveryLineLoadParameters sdlLoadDTO = createSDLLoadParams(stdDelivery, rs, deliveryDate);
		        	   stdDelLines = pdStandardDeliveryLine.loadAll(sdlLoadDTO);
		        }
		        
		        if(!stdDelOnly) {
		        	Date dvDate;
	
		        	// For a moved-in stop, the delivery variations are taken on the later of the source and destination driving dates.
		        	if((stop != null) && (stop.getStatus() == 3) && (stop.getMoveOutStop()!=null) && (stop.getMoveOutStop().getRouteControl()!=null) && (stop.getMoveOutStop().getRouteControl().getDrivingDate() != null) && (stop.getRouteControl()!=null) && (stop.getRouteControl().getDrivingDate() != null)){
		        		// Taking the later of the two driving dates means variations for the
		        		// moved-in stop are picked up on whichever date comes last, e.g. source on
		        		// the 3rd and destination on the 5th gives the 5th.
		        		if(ABSUtil.compareSQLDates(stop.getMoveOutStop().getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) < 0) dvDate = stop.getRouteControl().getDrivingDate();
		        		else dvDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
		        	} else {
		        		dvDate = deliveryDate;
		        	}
		        	
		        	// The variations come back locked, so they stay reserved for this transaction
		        	// until commit or rollback.
		        	delVarLines = pdDeliveryVariations.lockNotProcessedDeliveryVariations(stdDelivery.getDistributionPoint().getID(), dvDate, reference, (!isCalledFromDeliveryVarForm && hasInternalcalc), deliveriesType == 3);
		        	
			        for(Iterator<DeliveryVariations> delVarsIT = delVarLines.iterator();delVarsIT.hasNext();){
			            DeliveryVariations deliveryVariations = delVarsIT.next();

			            boolean processOutstandingDV = false;
	
			            boolean itRemoved = false;
			            // With this setting on, a variation hit by a temporary delivery stop is
			            // moved to the next delivery date after deliveryDate and dropped from this
			            // run.
			            if(settingALWAYSCONSIDERDELSTOPCPL == 1){
				            Date newDeliveryDate = null;
							boolean hasDeliveryStop = deliveryService.existsTemporaryDeliveryStop(deliveryDate, stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), stdDelivery.getDistributionPoint().getID(), deliveryVariations.getProduct().getID(), deliveryVariations.getSizeDefinition().getID(), deliveryVariations.getFinishingMethod().getID());
				            if(hasDeliveryStop){ // temporary delivery stop exists
				            	// update the delivery date of the deliveryvariations
				            	newDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(deliveryDate, 1), stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
				            			stdDelivery.getDistributionPoint().getDepartment().getID(), deliveryVariations.getProduct().getTypeOfMerchandise(), false);
				            	deliveryVariations.setDeliveryDate(newDeliveryDate);
				            	try {
				            		pdDeliveryVariations.store(deliveryVariations);
				            	}catch (UniqueConstrainedException e) {
				            	    // Moving the date can collide with an existing variation with
				            	    // the same unique key on the new date; the amounts are then
				            	    // merged into that one and the moved one is removed.
				            	    DeliveryVariations duplicateDV = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(stdDelivery.getDistributionPoint().getID(), 
				            				deliveryVariations.getProduct().getID(), deliveryVariations.getSizeDefinition().getID(), 
				            				deliveryVariations.getFinishingMethod().getID(), -1, false, newDeliveryDate, deliveryVariations
				            				.getOrigin(), deliveryVariations.getCauseNote() == null ? -1 : deliveryVariations.getCauseNote()
				            				.getID(), deliveryVariations.isUpdateRentQty(), -1, null, deliveryVariations.getWebOrderLine() != null ? deliveryVariations.getWebOrderLine()
				            				.getID() : -1, deliveryVariations.getID(), deliveryVariations.getReasonCode() != null ? deliveryVariations
				            				.getReasonCode().getID() : -1,deliveryVariations.getAdjustmentReason()!=null? deliveryVariations.getAdjustmentReason().getID():-1);
				            		    
				            		    if (duplicateDV!=null){
				            		       duplicateDV.setAmount(duplicateDV.getAmount()+deliveryVariations.getAmount());
				            		       pdDeliveryVariations.store(duplicateDV);
				            		       pdDeliveryVariations.remove(deliveryVariations.getID());
				            		    }
				            	}
	
				            	// itRemoved guards against a second Iterator.remove on the same
				            	// element, which would throw IllegalStateException.
				            	if(!itRemoved){
				            		delVarsIT.remove();
				            		itRemoved = true;	
				            	}
				            }		            	
			            }
		            	
			            ProductListPerCustomer plpcForDVCheck = new ProductListPerCustomer();
			            plpcForDVCheck.setCustomer(new Customer(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID()));
			            plpcForDVCheck.setProduct(new Product(deliveryVariations.getProduct().getID()));
			            plpcForDVCheck.setSizeDefinition(new SizeDefinition(deliveryVariations.getSizeDefinition().getID()));
			            plpcForDVCheck.setFinishingMethod(new FinishingMethod(deliveryVariations.getFinishingMethod().getID()));
			            
			            int plpcCheck = pdProductListPerCustomer.existsProductListPerCustomer(plpcForDVCheck, true, true, deliveryDate);
			            // Results 1 and 3 of the PLPC check lead to the outstanding handling
			            // below; any other result only continues when an active standard delivery
			            // line already covers the product.
			            if(plpcCheck == 1 || plpcCheck == 3){
			            	
			            	processOutstandingDV = isProcessOutstandingDV(stdDelivery,deliveryVariations); 
			            	

			            	deliveryVariations.setOutstanding(true);
			            	if (!processOutstandingDV){
			            		// mark to be updated at exit
			            		deliveryVariations.setProcessed(true);
			            		// Ids collected here are closed after the whole run, not now, so
			            		// they can still be discarded by the error handlers.
			            		dvToBeUpdated.add(String.valueOf(deliveryVariations.getID()));
			            		// remove from list
				            	if(!itRemoved) delVarsIT.remove();
			            		proxyPL.setMessage("Delivery variation for customer " + stdDelivery.getDistributionPoint().getDepartment().getCustomer().getNumber()
			            				+ ", product "+deliveryVariations.getProduct().getCode() +", size " +deliveryVariations.getSizeDefinition().getCode()
			            				+ ", finishing method " + deliveryVariations.getFinishingMethod().getCode() + ", date "+ABSUtil.getABSDateFormatted(session.getLocale(), deliveryDate) +" is not added on the packingnote"
			            				+ " because the PLPC is not active."); 
			            	}
			            	// This continue skips the conversion check below even when the
			            	// variation was kept as outstanding.
			            	continue;
			            } else {
			            	if(pdStandardDeliveryLine.checkActiveSDLForPNGeneration(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID()
			    					, deliveryVariations.getProduct().getID()
			    					, deliveryVariations.getSizeDefinition().getID()
			    					, deliveryVariations.getFinishingMethod().getID()
			    					, stdDelivery.getDistributionPoint().getID(), deliveryDate))
			            		continue; // an active standard delivery line covers this delivery variation
			            }
			            
			            DTOProductConversion dtopc = null;
			            try{
			            	dtopc = pdProductConversion.getProductConversionDTO(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(),deliveryVariations.getProduct().getID(), true, 1,stdDelivery.getDistributionPoint().getID());
			            }catch (Exception e) {
			            	// A failing conversion lookup is only logged and treated as no
			            	// conversion, so one bad product does not stop the run.
			            	ExceptionHandlerServer.handleWithLogOnly(e, "");
			            	dtopc = null;
						}
			            
			            // Without the setting and without a conversion the variation stays in the
			            // list and is generated normally.
			            if(settingALWAYSCONSIDERDELSTOPCPL == 1 || dtopc != null){ // only when the setting is on or the product is in a conversion list of the customer
							processOutstandingDV = isProcessOutstandingDV(stdDelivery,deliveryVariations);
			            	deliveryVariations.setOutstanding(true);
			            	
							if (!processOutstandingDV){
								// mark to be updated at exit
								deliveryVariations.setProcessed(true);
			            		dvToBeUpdated.add(String.valueOf(deliveryVariations.getID()));
			            		// remove from list
				            	if(!itRemoved) delVarsIT.remove();
				            	
				            	if(settingALWAYSCONSIDERDELSTOPCPL == 1)
				            		proxyPL.setErrorMessage("\t"+res.getString("msgDVCust")+" "+stdDelivery.getDistributionPoint().getDepartment().getCustomer().getNumber()
				            				+", "+res.getString("tproxyPL_Message14")+deliveryVariations.getProduct().getCode() +res.getString("msg_Size")+deliveryVariations.getSizeDefinition().getCode()
				            				+res.getString("_Finishing_Method_")+ deliveryVariations.getFinishingMethod().getCode() + "," + res.getString("Date") +ABSUtil.getABSDateFormatted(session.getLocale(), deliveryDate)
				            				+" "+res.getString("msgNotAdded")+"");	
				            	
							} 
							
			            }	
			        }
		        }

			} else if (plpc != null && hashDistribPoint != null){ // called from plpc control
				// The first active distribution point of each customer is cached for the lifetime
				// of this prototype bean, so repeated PLPC calls for one customer query it once.
				if(hashDistribPoint.containsKey(plpc.getCustomer().getID())){
					distributionPoint = hashDistribPoint.get(plpc.getCustomer().getID());
				}else{
					distributionPoint = pdDistributionPoint.getFirstActiveDistrbutionPoints(plpc.getCustomer().getID());
					if(distributionPoint.getDepartment()!=null){
						distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
					}
					hashDistribPoint.put(plpc.getCustomer().getID(), distributionPoint);
				}
				// The customer is set again on cache hits too, so the department always carries
				// the plpc's customer object for this call.
				if(distributionPoint.getDepartment()!=null){
					distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
				}
			}
	        
			boolean hasSomethingToGenerateOn=false;
			// This check only runs when empty notes are restricted and the run is not split by
			// reference; otherwise hasSomethingToGenerateOn stays false but is not used.
			if(ssRestrictGeneratePN == 1 && !isSplitByReference){
				// stdDelLines is null for deliveries types 2 and 3 and on the PLPC path, which
				// this loop does not guard against.
				for(StandardDeliveryLine sdl : stdDelLines){
					if(sdl.getAllAmounts() == null || sdl.getAllAmounts().isEmpty())
						continue;
		
					for(AmountPerDay amt : sdl.getAllAmounts())
						if(amt.getAmount() > 0){
							hasSomethingToGenerateOn = true;
							break;
						}
					if(hasSomethingToGenerateOn)
						break;
				}
		        
			if(!hasSomethingToGenerateOn && delVarLines != null && delVarLines.size() > 0){
				for(DeliveryVariations deliveryLine : delVarLines){
					int origin = deliveryLine.getOrigin();
					// Only variations with origin 1, 2, 3 or 6 count as content for the empty note
					// restriction; their amount is not checked.
					if(origin == 1 || origin == 2 || origin == 3 || origin == 6)
						hasSomethingToGenerateOn = true;
				}
			}
			}
			
			

	        if(ssRestrictGeneratePN == 1 && ! hasSomethingToGenerateOn && !isSplitByReference) {
	        	// Items 0 and 1 of the log info fill the message; a shorter list leaves the gaps
	        	// empty.
	        	ArrayList stdDeliveryInfo = pdStandardDelivery.getInfoForLog(stdDelivery.getID());
	        	proxyPL.setMessage(res.getString("msgRestrictGeneratePNNoPNCreated1") +" " + (stdDeliveryInfo != null && stdDeliveryInfo.size() > 0 ? stdDeliveryInfo.get(0) : "") + " "+
	        			res.getString("msgRestrictGeneratePNNoPNCreated2") + " "+ (stdDeliveryInfo != null && stdDeliveryInfo.size() > 0 ? stdDeliveryInfo.get(1) : "") +  " "+
	        			res.getString("msgRestrictGeneratePNNoPNCreated3"));
	        	return generatePackNotes;
	        }
	        
	        boolean atLeastOnePlantDepartmentProcessed = false;

	        // Without a plant department on the delivery, each plant department found on the lines
	        // gets its own packing note.
	        if(stdDelivery == null || stdDelivery.getPlantDepartment() == null) {  // distribute the lines among all found plant departments

				// find all plant departments
	        	ArrayList<PlantDepartment> plantDepartments = getAllPlantDepartments(stdDelLines, delVarLines);
				
				for(PlantDepartment pd : plantDepartments) {
					pdPlantDepartment.loadPlantDepartment(pd, false);

					PlantDepartment oPlantDepartment = pd;
					boolean packNoteFound = false;
					PackingNote pn = null;
					if(plpc==null){
						packNoteFound = pdPackingNote.isPackingNoteFound(stdDelivery!=null?stdDelivery.getDistributionPoint().getID():distributionPoint.getID(), deliveryDate, 0, oPlantDepartment.getID(),
								bulkPackingNote== null ? -1:bulkPackingNote.getID());
					}else{
						// Straight even exchange and put-up types 2, 4 and 5 look for a straight
						// even return packing note.
						boolean pnStr=plpc.isStraightEvenExchange() || plpc.getSpecificPutUpType() == 2 || plpc.getSpecificPutUpType() == 4 || plpc.getSpecificPutUpType() == 5 ;
						pn = pdPackingNote.getPackingNoteFound(stdDelivery!=null?stdDelivery.getDistributionPoint().getID():distributionPoint.getID(), deliveryDate, 0, oPlantDepartment.getID(), pnStr);
						packNoteFound = (pn != null);
					}
					
					// initialize lists of standard delivery and delivery lines for the current processing plant department
					ArrayList<StandardDeliveryLine> myStdDelLines = new ArrayList<StandardDeliveryLine>();
					ArrayList<DeliveryVariations> myDelVarLines = new ArrayList<DeliveryVariations>();
					
					fillPlantDepartmentLines(oPlantDepartment, stdDelLines, delVarLines, myStdDelLines, myDelVarLines);

					// For a PLPC with an existing note, lines are added to it and its straight
					// even counterpart, which is a fresh empty copy of whichever side is missing,
					// and committed per plant department.
					if(plpc != null && packNoteFound){
						PackingNote packNote = null; 
						PackingNote packNoteStr = null;
						if(pn.isStraightEvenReturn()){
							
							packNote = pn.makeCopy();
							packNote.setStraightEvenReturn(false);
							packNote.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());

							packNoteStr = pn;
						}else{

							packNote = pn;
							packNoteStr = pn.makeCopy();
							packNoteStr.setStraightEvenReturn(true);
							packNoteStr.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
						}
						
						addLinesToPackingNote(proxyPL, packNote, packNoteStr, null, null, stdDelivery!=null?stdDelivery.isGeneratingZeroLines():true, helperDates,firstDeliveryOfWeek,lastDeliveryOfWeek, includeHolidayUsageFactor, plpc,
								settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery!=null ? stdDelivery.getID() : -1, fromExchangeCart);

						// Only the lines of the note that was loaded are stored; the copy made
						// above is not stored here.
						if(!pn.isStraightEvenReturn()) pdPackingNoteLine.storeAll(packNote.getID(), pn.getAllPackingNoteLines());
						else pdPackingNoteLine.storeAll(packNoteStr.getID(), packNoteStr.getAllPackingNoteLines());

						atLeastOnePlantDepartmentProcessed = true;
						Transaction.commit();
						continue;
					} else if(packNoteFound && pdPackingNote.isStandardDeliveryProcessedOnPackingNote(stdDelivery!=null?stdDelivery.getDistributionPoint().getID():distributionPoint.getID(), deliveryDate, 0,
							oPlantDepartment.getID(), bulkPackingNote== null ? -1:bulkPackingNote.getID())){
						

						// When the standard delivery was already processed on the found note, only
						// the delivery variations are added to it.
						myStdDelLines = null;
					}
					
					// Only plant departments whose code lies between the min and max codes,
					// inclusive, are generated.
					if(ABSUtil.compareStrings(minPackingDepartmentCode, pd.getCode()) <= 0 && ABSUtil.compareStrings(maxPackingDepartmentCode, pd.getCode()) >= 0) {
						if(isSplitByReference){
							// generatePNByReference returns the whole list, so it replaces
							// generatePackNotes rather than appending.
							generatePackNotes = generatePNByReference(proxyPL,stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
									firstDeliveryOfWeek, lastDeliveryOfWeek, bulkPackingNote, includeHolidayUsageFactor, plpc, pnRemark, dnRemark, fromExchangeCart, generatePackNotes, distributionPoint
									, oPlantDepartment, packNoteFound, myStdDelLines, myDelVarLines);
							atLeastOnePlantDepartmentProcessed = true;
						} else {
							generatePackNotes.addAll(createPackingNote(proxyPL,stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
									firstDeliveryOfWeek, lastDeliveryOfWeek, oPlantDepartment, myStdDelLines, myDelVarLines, packNoteFound, bulkPackingNote, includeHolidayUsageFactor, plpc, distributionPoint, pnRemark, dnRemark, fromExchangeCart, false));
							atLeastOnePlantDepartmentProcessed = true;
						}
					}
				}

		        if(!atLeastOnePlantDepartmentProcessed) {
		        	proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
		        }

				// collect a list of product groups that had lines on it (either normal or delivery variations) and
				// show them as warnings
	        	ArrayList<ProductGroup> productGroups = new ArrayList<ProductGroup>();
	        	
	        	if(stdDelLines != null && stdDelLines.size() != 0) {
		        	for(StandardDeliveryLine sdl : stdDelLines) {
						if(!productGroups.contains(sdl.getProductListPerDistrPoint().getProduct().getProductGroup())) {
							productGroups.add(sdl.getProductListPerDistrPoint().getProduct().getProductGroup());
						}
		        	}
	        	}
	        	
	        	if(delVarLines != null && delVarLines.size() != 0) {
	            	for(DeliveryVariations dv : delVarLines) {
						if(!productGroups.contains(dv.getProduct().getProductGroup())) {
							productGroups.add(dv.getProduct().getProductGroup());
						}
	            	}
	        	}
	        	
	        	if(productGroups != null && productGroups.size() != 0) {
	        		// This message dereferences stdDelivery, which is null on the PLPC path when
	        		// product groups are found.
	        		if(proxyPL != null) proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + stdDelivery.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("_Consumption_Point") + " " + stdDelivery.getDistributionPoint().getDistributionPointNumber() + ": " + res.getString("msgPNGen1"));
					for(ProductGroup pg : productGroups) {
						if(proxyPL != null) proxyPL.setWarningMessage("\t\t" + pg.getCode() + " " + pg.getDescription(session.getCurrentLanguage()));
					}
	        	}
	        	// Returning here means the no-eligible-department message below is shown only for
	        	// the single plant department branch.
	        	return generatePackNotes;
	        } else {  // distribute the lines of the delivery only on the delivery's specified plant department
				pdPlantDepartment.loadPlantDepartment(stdDelivery.getPlantDepartment(), false);
				boolean packNoteFound = pdPackingNote.isPackingNoteFound(stdDelivery.getDistributionPoint().getID(), deliveryDate, 0,
						stdDelivery.getPlantDepartment().getID(), bulkPackingNote == null ? -1 : bulkPackingNote.getID());
				if (packNoteFound) {
					// An existing note for this plant department already holds the standard lines;
					// only the variations are added.
					stdDelLines = null; // do not add the standard delivery lines again
				}
				
				if (ABSUtil.compareStrings(minPackingDepartmentCode, stdDelivery.getPlantDepartment().getCode()) <= 0 && ABSUtil.compareStrings(maxPackingDepartmentCode, stdDelivery.getPlantDepartment().getCode()) >= 0) {
					if(isSplitByReference){
						generatePackNotes = generatePNByReference(proxyPL,stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
								firstDeliveryOfWeek, lastDeliveryOfWeek, bulkPackingNote, includeHolidayUsageFactor, plpc, pnRemark, dnRemark, fromExchangeCart, generatePackNotes, distributionPoint
								, stdDelivery.getPlantDepartment(), packNoteFound, stdDelLines, delVarLines);
						atLeastOnePlantDepartmentProcessed = true;
					} else {
						generatePackNotes.addAll(createPackingNote(proxyPL,stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
								firstDeliveryOfWeek, lastDeliveryOfWeek, stdDelivery.getPlantDepartment(), stdDelLines, delVarLines, packNoteFound, bulkPackingNote, includeHolidayUsageFactor, pnRemark, dnRemark, fromExchangeCart, false));
						atLeastOnePlantDepartmentProcessed = true;
					}
				}
			}

	        if(!atLeastOnePlantDepartmentProcessed) {
	        	proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
	        }

	        return generatePackNotes;
    	}
    	catch (ProcessCancelledException pce) {
    		// The pending delivery variation ids are dropped so they are not closed at the end of
    		// the run for a delivery whose notes were not generated.
    		dvToBeUpdated.clear();
    		throw pce;
    	} catch (SeqNextValFailure snvfe) {
    		// Sequence maximum reached: commit what has been done and report it through the proxyPL.
    		Transaction.commit(); 
    		if(proxyPL != null) {
    			proxyPL.setErrorMessage(res.getString("Error_Maximum"));
    		}
    		throw snvfe;
    	} catch (ServerArchipelException sae) {
	    	if(proxyPL != null && stdDelivery!=null && stdDelivery.getDistributionPoint() != null){
	    		proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + (stdDelivery.getDistributionPoint().getDepartment() != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() : "") + " " + res.getString("_Consumption_Point") + " " + stdDelivery.getDistributionPoint().getDistributionPointNumber());
	    	}
	        if(proxyPL != null) proxyPL.setErrorMessage("\t\t" + res.getString("Error") + sae.getMessage()); 
	        ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));        
	        Transaction.rollback();                                                  
	        // Clearing the pending ids keeps the rolled back delivery variations from being marked
	        // processed later.
	        dvToBeUpdated.clear();
	    	// A ServerArchipelException is logged and reported through proxyPL instead of
	    	// propagating; callers get null rather than an exception and must handle that.
	    	return null;
    	} catch (MaxCartException ex) {
    		dvToBeUpdated.clear();
    		throw ex;
    	} catch (Exception ex) {
			if(proxyPL != null) {
				proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + " " + ex.getMessage());
			}
			dvToBeUpdated.clear();
			throw ex;
    	}
    	
    	finally{
			// The finally block always rolls back, so anything not committed before leaving is
			// discarded, including on the normal return paths; only the commits done per plant
			// department and on SeqNextValFailure survive.
			Transaction.rollback();
    	}
    }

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

    private ArrayList<PackingNote> createPackingNote(ProxyCallbackProgressListener proxyPL, StandardDelivery stdDelivery, RouteControl routeControl, Route route, RouteStop rs, Stop stop, BusinessUnit processBU, Date deliveryDate,
            Time packDeadlineDate, Date productionDate, boolean stdDelOnly, ArrayList helperDates, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, PlantDepartment plantDepartment, ArrayList<StandardDeliveryLine> stdDelLines,
            ArrayList<DeliveryVariations> delVarLines, boolean packNoteFound, PackingNote bulkPackingNote, boolean includeHolidayUsageFactor, ProductListPerCustomer plpc, DistributionPoint distributionPoint, String pnRemark, String dnRemark,
            boolean fromExchangeCart, boolean isSplitByReference) throws Exception {
        ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
        PackingNote packNote;

        long prevDepartmentID = -1;
        if (packNoteFound) {
            plpc = null; // packing note already exists: no product list per customer
        }

        boolean writeLogMessageForDepartment = false;
        // prevDepartmentID is always -1 here, so the department message is written whenever the
        // department number is not -1.
        writeLogMessageForDepartment = prevDepartmentID != (stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() : distributionPoint.getDepartment().getNumber());


        if (proxyPL != null && writeLogMessageForDepartment) {
            proxyPL.setMessage(new StringBuilder("\t").append(res.getString("Processing_department")).append(" ").append((stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() : distributionPoint.getDepartment().getNumber())).append(" ").append(res.getString("_Consumption_Point")).append(" ").append(
                    (stdDelivery != null ? stdDelivery.getDistributionPoint().getDistributionPointNumber() : distributionPoint.getDistributionPointNumber())).append(" ").append(res.getString("msgPNGen2")).append(" ").append(plantDepartment.getCode()).toString());
        }

        // A stop whose services value is 1 unlinks the note from the route. Route control, route,
        // route stop and stop are all cleared, so the note gets stop number 0.
        boolean linkToStop = stop != null ? stop.getServices() != 1 : true;
        if (!linkToStop) {
            routeControl = null;
            route = null;
            rs = null;
            stop = null;
            if (proxyPL != null) {
                proxyPL.setWarningMessage(new StringBuilder("\t\t").append(res.getString("Generate_Packing_Services_2")).toString());
            }
        }

        //create packing notes
        packNote = new PackingNote();
        packNote.setNoteNumber(0);

        //production date, may be overridden later
        packNote.setProductionDate(productionDate);
        // Status 3 on a linked stop takes the delivery date from the route control's driving date.
        // In every other case the date passed in is used.
        if (stop != null && stop.getStatus() == 3 && routeControl != null) {
            packNote.setDeliveryDate(routeControl.getDrivingDate());
        } else {
            packNote.setDeliveryDate(deliveryDate);
        }
        packNote.setEndDateForUse(deliveryDate);
        // For standard quantity definition 2, the note stays in use until the last helper date.
        // helperDates must not be empty in that case. The plpc branch reads from distributionPoint
        // and is only reached when the product list was kept, that is, when no packing note was
        // found.
        if (stdDelivery != null && (stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2
                || plpc != null && distributionPoint.getDepartment().getCustomer().getStandardQtyDefinition() == 2)) {
            HelperDay helperDay = (HelperDay) helperDates.get(helperDates.size() - 1);
            packNote.setEndDateForUse(helperDay.date);
        }

        packNote.setOriginalDate(deliveryDate);
        packNote.setStatus(genPackingNoteStatus); //Generated

        packNote.setDistributionPoint(stdDelivery != null ? stdDelivery.getDistributionPoint() : distributionPoint);
        packNote.setDeliveryPoint(stdDelivery != null ? stdDelivery.getDistributionPoint().getDeliveryPoint() : distributionPoint.getDeliveryPoint());
        packNote.setPlantDepartment(plantDepartment);

        packNote.setTransportArticle(
                stdDelivery != null ? stdDelivery.getTransportArticle() : (TransportArticle) pdTransportArticle.getDefaultTransportArticle());

        packNote.setEmployee(null); // null by default
        packNote.setProcessBU(processBU); // default process business unit
        packNote.setInvoiceBU(processBU); // default invoice business unit

        // An invoice business unit found for the customer replaces the default set above. A null
        // result keeps processBU.
        BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(packNote.getDistributionPoint().getDepartment().getCustomer().getID(), -1);
        if (invBU != null) {
            packNote.setInvoiceBU(invBU);
        }


        // The internal processing unit is only set when internal calculation is on.
        packNote.setInternalProcessingBU(hasInternalcalc ? processBU : null); // internal processing business unit only with internal calculation

        packNote.setRoute(route);

        packNote.setRouteControl(routeControl);
        packNote.setDeadline(packDeadlineDate);
        DistributionPoint dipForRemark = stdDelivery != null ? stdDelivery.getDistributionPoint() : distributionPoint;
        packNote.setRemark(dnRemark == null ? dipForRemark.getRemarkOnDeliveryNote(deliveryDate) : dnRemark);
        packNote.setPnRemark(pnRemark == null ? dipForRemark.getRemarkOnPackingNote(deliveryDate) : pnRemark);

        packNote.setCleanReturn(false);
        packNote.setOccupancy(stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getOccupancy()
                : distributionPoint.getDepartment().getOccupancy());

        // A new note is given sequence 1 unless it is already 2. Sequence 2 is set only for
        // cancellation notes further down.
        if (packNote.getSequenceNumber() != 2) {
            packNote.setSequenceNumber((byte) 1);
        }
        packNote.setOrigin(0);

        packNote.setConsignmentNoteID(-1);
        packNote.setStraightEvenReturn(false);


        packNote.setStop(stop);
        // With split by reference, the note takes the reference of the first variation, so all
        // variations passed in should share it.
        if (isSplitByReference && delVarLines != null && !delVarLines.isEmpty()) {
            packNote.setReferenceNumber(delVarLines.get(0).getReference());
        }
        if (stop != null) {
            packNote.setStopNumber(stop.getStopNumber());
        } else {
            packNote.setStopNumber(rs == null ? 0 : rs.getStopNumber());
        }
        // -999 marks notes with no standard delivery and so no combined transportation number.
        packNote.setCombinedTransportationNr(stdDelivery != null ? stdDelivery.getCombinedTransportationNr() : -999);

        // Pre-packing notes take the linen reduction from the standard delivery. Without one, it
        // is read for the distribution point, and the customer factor stays 0 unless a product
        // list is present.
        if (generatePrePackingNotes) {
            int standardDeliveryLinenReduction = stdDelivery != null ? stdDelivery.getLinenReduction() : pdStandardDelivery.getLinenReduction(distributionPoint.getID(),
                    1);
            int customerLinenReduceFactor = 0;
            if (stdDelivery != null) {
                customerLinenReduceFactor = stdDelivery.getDistributionPoint().getDepartment().getCustomer().getLinenReduceFactor();
            } else if (plpc != null) {
                customerLinenReduceFactor = distributionPoint.getDepartment().getCustomer().getLinenReduceFactor();
            }

            computeStatusAndReduceFactorForPrePackingNotes(packNote, customerLinenReduceFactor, standardDeliveryLinenReduction);
        }
        //copy packnote
        PackingNote packNoteStr = packNote.makeCopy();
        packNoteStr.setStraightEvenReturn(true);
        packNoteStr.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());

        // add packing note lines
        ArrayList<DeliveryVariations> processedDelVars = addLinesToPackingNote(proxyPL, packNote, packNoteStr, stdDelLines, delVarLines,
                stdDelivery == null ? true : stdDelivery.isGeneratingZeroLines(), helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, includeHolidayUsageFactor,
                plpc, (settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery != null ? stdDelivery.getID() : -1L), fromExchangeCart);

        boolean pnCreated = false;
        boolean pnToCancel = false;
        boolean pnNoRouteToMatch = false;
        if (!ABSUtil.isEmpty(processedDelVars)) {
            if (stdDelivery != null && stdDelivery.getDistributionPoint().getDeliveryPoint() != null) {

                long stdDeliveryPointID = stdDelivery.getDistributionPoint().getDeliveryPoint().getID();
                // A stop or route stop whose delivery point differs from the standard delivery's
                // point clears all lines on both notes and all variations. No note is then
                // created, and the final message gives the mismatch as the reason.
                if (stop != null && stop.getDeliveryPoint() != null && stop.getDeliveryPoint().getID() != stdDeliveryPointID || rs != null && rs.getDeliveryPoint() != null && rs.getDeliveryPoint().getID() != stdDeliveryPointID) {
                    pnNoRouteToMatch = true;
                    ABSUtil.removeAll(processedDelVars);
                    ABSUtil.removeAll(packNote.getAllPackingNoteLines());
                    ABSUtil.removeAll(packNoteStr.getAllPackingNoteLines());
                }
            }
        }
        if (hasFixedDeliveryAdjustCirc && packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0) {
            // With fixed-delivery adjustment, a note whose to-be-delivered and replace-no-delivery
            // amounts add up to zero is not saved as a normal note. It is created later as a
            // cancellation note instead.
            pnToCancel = (getToBeDeliveredAmount(packNote) + getReplaceNoDelAmount(packNote)) == 0;
        }

        boolean bothPNHaveLines = (packNoteStr.getAllPackingNoteLines() != null && packNoteStr.getAllPackingNoteLines().size() != 0)
                && (packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0)
                && !pnToCancel;

        ArrayList<DeliveryVariations> delVarsSER = new ArrayList<>();

        // Matches are taken out of processedDelVars with the iterator's remove, not the list's, so
        // the loop can keep going. This only happens when both notes have lines; otherwise every
        // variation stays with the note that gets saved.
        for (Iterator itDelVarsSER = processedDelVars.iterator(); bothPNHaveLines && itDelVarsSER.hasNext();) {
            DeliveryVariations dvSER = (DeliveryVariations) itDelVarsSER.next();
            for (PackingNoteLine pnLineSER : packNoteStr.getAllPackingNoteLines()) {
                // Only variations that already exist (ID above 0) are matched, on product, size
                // and finishing method, to a line on the straight-even-return copy.
                if (dvSER.getID() > 0 && pnLineSER.getProduct().getID() == dvSER.getProduct().getID()
                        && pnLineSER.getSizeDefinition().getID() == dvSER.getSizeDefinition().getID()
                        && pnLineSER.getFinishingMethod().getID() == dvSER.getFinishingMethod().getID()) {
                    delVarsSER.add(dvSER);
                    itDelVarsSER.remove();
                }
            }
        }
   
        
        // save packing note for lines with service
        if (packNoteStr.getAllPackingNoteLines() != null && packNoteStr.getAllPackingNoteLines().size() != 0) {
            pnCreated = true;
            // The seventh argument tells savePackingNote whether this copy is the only note with
            // lines. The other note passes true for it.
            generatePackNotes.addAll(savePackingNote(proxyPL, packNoteStr, routeControl, rs, bothPNHaveLines ? delVarsSER : processedDelVars, stdDelivery != null ? (int) stdDelivery.getNumberOfTransportArticles() : 1, packNote.getAllPackingNoteLines() == null || (packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().isEmpty()), bulkPackingNote, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : false, fromExchangeCart));

            // The last packing date is stored and committed here only when no second note follows.
            // Otherwise the block below does it after the second save, so there is one commit per
            // delivery.
            if (packNote.getAllPackingNoteLines() == null || packNote.getAllPackingNoteLines().isEmpty()) {
                if (stdDelivery != null) {
                    stdDelivery.setLastPackingDate(deliveryDate);
                    pdStandardDelivery.storeInfo(stdDelivery);
                }
                //persist
                Transaction.commit();
            }
        }

            // save packing note for other lines  
        if (packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0 && !pnToCancel) {
            pnCreated = true;
            generatePackNotes.addAll(savePackingNote(proxyPL, packNote, routeControl, rs, processedDelVars, stdDelivery != null ? (int) stdDelivery.getNumberOfTransportArticles() : 1, true, bulkPackingNote, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : false, fromExchangeCart));

            if (stdDelivery != null) {
                stdDelivery.setLastPackingDate(deliveryDate);
                pdStandardDelivery.storeInfo(stdDelivery);
            }
            //persist
            Transaction.commit();
        }

        // ORS Change production date if needed
        if (hasORS && hasInternalcalc && deliveryDate != null) {
            int serviceDays = pdPackingNote.getServiceDaysForPackingNoteProdDate(packNote.getID());

            if (serviceDays > 0) {
                Date newProductionDate = ABSUtil.getDatePlusDays(deliveryDate, -serviceDays);
                Date currentDate = new Date(System.currentTimeMillis());


                // skip non business days
                int daysToDecrease = 0;
                Date dateCheck = newProductionDate;
                // count closed days and weekend days up to the delivery date
                while (ABSUtil.compareSQLDates(dateCheck, deliveryDate) <= 0) {
                    if (pdNonBusinessDay.isNonBusinessDay(1, packNote.getPlantDepartment().getPlant().getID(), dateCheck)
                            || pdNonBusinessDay.isNonBusinessDay(2, packNote.getCustomer().getID(), dateCheck)
                            || pdNonBusinessDay.isNonBusinessDay(3, packNote.getDepartment().getID(), dateCheck)
                            || ABSUtil.getABSDayOfWeek(dateCheck) == 6 || ABSUtil.getABSDayOfWeek(dateCheck) == 7) {

                        daysToDecrease++;
                    }
                    dateCheck = ABSUtil.getDatePlusDays(dateCheck, 1);
                }

                // The closed days are counted over the original span only, so moving further back
                // can land on more closed days that are not counted again. Only the weekend check
                // below handles that.
                newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -daysToDecrease);


                // if it is on Saturday or Sunday, push it to Friday
                if (ABSUtil.getABSDayOfWeek(newProductionDate) == 6) {
                    newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -1);
                }
                if (ABSUtil.getABSDayOfWeek(newProductionDate) == 7) {
                    newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -2);
                }
                // if the new production date is before today, set the production date to today
                if (ABSUtil.compareSQLDates(newProductionDate, new Date(System.currentTimeMillis())) < 0) {
                    newProductionDate = currentDate;
                }
                packNote.setProductionDate(newProductionDate);
                pdPackingNote.updatePNProductionDate(packNote.getID(), newProductionDate);

                Transaction.commit();
                if (proxyPL != null) {
                    proxyPL.setWarningMessage(new StringBuilder(String.valueOf(res.getString("msgChangeProductionDate"))).append(" ").append(newProductionDate).toString());
                }
            }
        }

        // save cancelation packing note if necessary
        if (processedDelVars != null && processedDelVars.size() != 0) {
            boolean found = false;
            for (DeliveryVariations delVars1 : processedDelVars) {
                if (!delVars1.isOnlyProcessed()) {
                    found = true;
                    break;
                }
            }

            // The cancellation note reuses packNote. Note number 0, status "40" and sequence 2
            // mark it as a new note to create, and pdPackingNote.create then gives it the ID that
            // the loop below checks.
            if (found || pnToCancel) {
                pnCreated = true;

                packNote.setNoteNumber(0);
                packNote.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "40", session.getLocale()))); //Cancellation
                packNote.setSequenceNumber((byte) 2);

                pdPackingNote.create(packNote);

                if (proxyPL != null) {
                    proxyPL.setMessage(new StringBuilder("\t\t").append(res.getString("_Create_cancel_packing_note")).append(" ").append(packNote.getNoteNumber()).toString());
                }
            }

            for (Iterator itDelVars = processedDelVars.iterator(); itDelVars.hasNext();) {
                DeliveryVariations delVars = (DeliveryVariations) itDelVars.next();

                if (delVars.isOnlyProcessed()) {
                    delVars.setPackingNote(null);
                    delVars.setProcessed(true);
                    if (proxyPL != null) {
                        proxyPL.setMessage(new StringBuilder("\t\t").append(res.getString("The_Following_Product")).append(" ").append(delVars.getProduct().getCode()).append(" ").append(res.getString("having")).append(res.getString("msgSPSize")).append(" ").append(delVars.getSizeDefinition().getCode()).append(" ").append(res.getString("and")).append(res.getString("Finishing_Method")).append(" ").append(delVars.getFinishingMethod().getCode()).append(" ").append(res.getString("not_active_counted_and_processed")).toString());
                    }
                    // An ID of -1 means packNote was never stored, so the variation is saved here
                    // without a packing note. Otherwise it is handled in the block below.
                    if (packNote.getID() == -1) {
                        pdDeliveryVariations.storeInfo(delVars);
                    }
                }

                if (packNote.getID() != -1) {
                    if (delVars.getID() == -1) //delivery variation does not exist yet
                    {

                        // A new variation records the note that caused it, not a packing note.
                        delVars.setCauseNote(packNote);
                        try {
                            pdDeliveryVariations.create(delVars);
                        } catch (UniqueConstrainedException ex) {
                            // Find the delivery variation using the unique index.
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(
                                    delVars.getDistributionPoint().getID(), delVars.getProduct().getID(),
                                    delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(),
                                    delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1L,
                                    delVars.isProcessed(),
                                    delVars.getDeliveryDate(), delVars.getOrigin(),
                                    delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1L,
                                    delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(),
                                    delVars.getWebOrderLine() == null ? -1L : delVars.getWebOrderLine().getID(),
                                    delVars.getID(), delVars.getReasonCode() != null ? delVars.getReasonCode().getID() : -1L,
                                    delVars.getAdjustmentReason() != null ? delVars.getAdjustmentReason().getID() : -1L
                            );
                            if (delVarTemp != null) {
                                delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
                                pdDeliveryVariations.storeInfo(delVarTemp);
                            } else {
                                throw ex;
                            }
                        }
                    } else {
                        // Existing variations are attached to the saved note and updated.
                        delVars.setPackingNote(packNote);
                        pdDeliveryVariations.storeInfo(delVars);
                    }

                }
            }
            //persist
            Transaction.commit();
        }

        // When no note was made, the message gives the reason: the stop does not match, or a note
        // already exists. For an existing note it shows that note's number and whether its
        // delivery date differs from its original date.
        if (!pnCreated) {
            String messageStr = new StringBuilder("\t\t").append(res.getString("_No_products_to_be")).toString();
            if (pnNoRouteToMatch) {
                messageStr = new StringBuilder(messageStr).append(" ").append(res.getString("msgStopDeliveryPointNotMatch")).toString();
            } else if (packNoteFound) {
                PackingNote packingNote = pdPackingNote.getPackingNote(stdDelivery != null ? stdDelivery.getDistributionPoint().getID() : distributionPoint.getID(),
                        deliveryDate, 0, plantDepartment != null ? plantDepartment.getID() : -1L, bulkPackingNote != null ? bulkPackingNote.getID() : -1L);
                if (packingNote == null) {
                    messageStr = new StringBuilder(messageStr).append(" ").append(res.getString("because_a_packing")).toString();
                } else {
                    String pattern = res.getString("because_a_packing_note_number");
                    MessageFormat messageFormat = new MessageFormat("");
                    messageFormat.applyPattern(pattern);
                    String message = messageFormat.format(new String[]{String.valueOf(packingNote.getNoteNumber())});
                    messageStr = new StringBuilder(messageStr).append(" ").append(message).toString();
                    // Show message 'Delivery date is changed'
                    if (ABSUtil.compareSQLDates(packingNote.getOriginalDate(), packingNote.getDeliveryDate()) != 0) {
                        pattern = res.getString("msgDeliveryDateChanged");
                        messageFormat = new MessageFormat("");
                        messageFormat.applyPattern(pattern);
                        message = messageFormat.format(new String[]{String.valueOf(packingNote.getOriginalDate()), String.valueOf(packingNote.getDeliveryDate())});
                        messageStr = new StringBuilder(messageStr).append(" ").append(message).toString();
                    }
                }
            }
            if (proxyPL != null) {
                proxyPL.setMessage(messageStr);
            }
        }

        return generatePackNotes;
    }

	private ArrayList<PackingNote> savePackingNote(ProxyCallbackProgressListener proxyPL,
			PackingNote packNote, RouteControl routeControl, RouteStop rs, ArrayList<DeliveryVariations> processedDelVars,
			int noOfCopies, boolean connectAllDelvars, PackingNote bulkPackingNote, boolean isGeneratingZeroLines, boolean fromExchangeCart) throws ServerArchipelException {

		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();

		// Creation is skipped when zero lines are being generated, nothing is to be delivered or
		// replaced, and a matching note already exists. In that case the empty list is returned
		// and route control is left unchanged.
		if (!isCalledFromDeliveryVarForm && isGeneratingZeroLines && getToBeDeliveredAmount(packNote) + getReplaceNoDelAmount(packNote) == 0 &&
				pdPackingNote.isPackingNoteFound(packNote.getDistributionPoint().getID(), packNote.getDeliveryDate(),
				                                 packNote.getOrigin(),  packNote.getPlantDepartment().getID(), packNote.getBulkPackingNoteID())) {
			return generatePackNotes;
		}

		if (routeControl != null) {
			if (routeControl.getDriver() == null&&rs.getRoute() != null) {
				routeControl.setDriver(rs.getRoute().getDriver());
			}
			// Packing status 2 is set on the object and also persisted, either through create for
			// a new control or by an update for an existing one.
			routeControl.setPackingstatus(2);
			if (routeControl.getID() == -1) {
				pdRouteControl.create(routeControl);
			} else {
				pdRouteControl.updateRouteControlPackingStatus(routeControl.getID(), 2);
			}
		}
		long statusCancelled = AppServer.getInstance().getStatusID("PN","40",session.getLocale());
		ArrayList<PackingNote> packingNotes = new ArrayList<PackingNote>();
		if (bulkPackingNote != null && !packNote.isStraightEvenReturn()&&!packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery()){
			if (bulkPackingNote.getID() == -1) {
				bulkPackingNote.setNoteNumber(0);
				pdPackingNote.create(bulkPackingNote);
				pdPackingNote.setBulkPackingNote(bulkPackingNote.getID());
				if (proxyPL!=null) {
					proxyPL.setMessage("\t"+res.getString("_Create_bulk_packing_note")+" "+bulkPackingNote.getNoteNumber());
					// add packing note
					proxyPL.addProcessedObject(bulkPackingNote.createVO());
				}
				generatePackNotes.add(bulkPackingNote);
			} else {
				pdPackingNote.lockAndGetUpdateInfo(bulkPackingNote);
			}
			// Under a bulk note with origin 6, each individual note is saved as cancelled.
			if (bulkPackingNote.getOrigin()==6) {
				packNote.setStatus(new Status(statusCancelled));
				packNote.getStatus().setCode("40");
			}
			packNote.setBulkPackingNoteID(bulkPackingNote.getID());
		}

		if (!fromExchangeCart && hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
			if (isCustomerANG || isCustomerSHL) packingNotes.addAll(old_splitPackingNotesToCarts(packNote));
			else packingNotes.addAll(splitPackingNotesToCarts(packNote));
		} else {
			packingNotes.add(packNote);
		}

		Iterator<PackingNote> it = packingNotes.iterator();

		while (it.hasNext()) {

			PackingNote pn = it.next();
			// This assumes every note has at least one line. The first line's product alone
			// decides the invoice and internal processing business units for the whole note.
			PackingNoteLine pnl = pn.getAllPackingNoteLines().get(0);
			BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(pn.getDistributionPoint().getDepartment().getCustomer().getID(),pnl.getProduct().getID());

			if (invBU!=null) {
				pn.setInvoiceBU(invBU);
			}
			BusinessUnit internalBU = pdProduct.getInternalProcessingBusinessUnitForProduct(pn.getProcessBU().getID(),pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());

			if (internalBU!=null) {
				pn.setInternalProcessingBU(internalBU);
			}
			for (int i = 0; i < noOfCopies; i++) {
				// The note number is reset to 0 before each create, so every copy is saved as a
				// new note. The same object is added to the result once per copy.
				pn.setNoteNumber(0);
				// With fixed delivery circulation adjustment, a note with nothing to deliver is
				// stored as cancelled with sequence number 2.
				if (hasFixedDeliveryAdjustCirc && getToBeDeliveredAmount(pn) == 0) {
					pn.setStatus(new Status(statusCancelled));
					pn.setSequenceNumber((byte) 2);
				}
				pn.setID(pdPackingNote.create(pn));

				if (proxyPL!=null) {
					if (pn.getStatus().getID() == statusCancelled) {
						proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") + " " + pn.getNoteNumber());
					} else {
						proxyPL.setMessage("\t\t"+res.getString("_Create_packing_note")+" "+pn.getNoteNumber());
					}
					// add packing notes
					proxyPL.addProcessedObject(pn.createVO());
				}
				generatePackNotes.add(pn);
			}
		}

		if (bulkPackingNote != null && !packNote.isStraightEvenReturn()&&!packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery()) {
			Iterator<PackingNoteLine> iterator = packNote.getAllPackingNoteLines().iterator();
			while (iterator.hasNext()) {
				PackingNoteLine pnline = iterator
						.next();
				int savToBeDelivered = pnline.getToBeDeliveredAmount();
				int savStandard = pnline.getStandardAmount();
				int savVarAmount = pnline.getVariationAmount();
				// The ID is reset to -1 so that create inserts a new bulk line. This also changes
				// the caller's packNote line, which is reused here, so packNote no longer holds
				// its own line after this loop.
				pnline.setID(-1);
				pnline.setPackingNote(bulkPackingNote);
				// Line quantities are multiplied by noOfCopies because each copy above was saved
				// as its own note, so the bulk note carries the total. Example: 3 to be delivered
				// with 2 copies gives 6 on the bulk line.
				pnline.setToBeDeliveredAmount(savToBeDelivered*noOfCopies);
				pnline.setVariationAmount(savVarAmount*noOfCopies);
				pnline.setStandardAmount(savStandard*noOfCopies);
				pnline.setDeliveredAmount(0);
				pnline.setDeliveredCogQty(0);
				pnline.setLocation(null);
				pnline.setRemarkForPackingInstructions(null);
				pnline.setAutoReplacementQty(0);
				pnline.setReplacementQty(0);
				pnline.setReplacementLossQty(0);
				pnline.setUpdateRentQty(0);
				pnline.setOrigin(1);
				// A line for the same product, size and finishing method may already exist on the
				// bulk note. The unique-constraint failure is caught, and the multiplied amounts
				// are applied through updateBulkPackingNoteLine instead.
				try {
					pdPackingNoteLine.create(pnline,false);
				} catch (UniqueConstrainedException uce) {
					pdPackingNoteLine.updateBulkPackingNoteLine(
							bulkPackingNote.getID(),
							pnline.getProduct().getID(),
							pnline.getSizeDefinition().getID(),
							pnline.getFinishingMethod().getID(),
							savToBeDelivered*noOfCopies,
							savVarAmount*noOfCopies,
							savStandard*noOfCopies);
				}
			}
		}

		if (!fromExchangeCart && hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
			ArrayList<DeliveryVariations> delVarsSplit = new ArrayList<DeliveryVariations>();
			Iterator<DeliveryVariations> itDelVarsSplit = processedDelVars.iterator();
			while (itDelVarsSplit.hasNext()){
				DeliveryVariations delVars = itDelVarsSplit.next();
				if (delVars.getID() > 0 && !delVars.isOnlyProcessed()) {
					delVarsSplit.add(delVars);
					// These variations are taken out of processedDelVars and added back at the
					// end. As a result the final loop reaches them only through their existing
					// database ID path.
					itDelVarsSplit.remove();
				}
			}
			// Delivered counts are zeroed before linking so that each line's open quantity is
			// worked out only from the variations linked in this pass. They are zeroed again
			// afterwards so the scratch counts do not stay on the notes.
			updateDeliveredAmountNoPickup(packingNotes);
			// Variations are sorted before linking because linkDeliveryVariations fills lines in
			// order, so the order decides which note gets which amount.
			Collections.sort(delVarsSplit,new LoadOptimizerDeliveryVariationsComparator());
			if (delVarsSplit.size()>0) {
				Iterator<DeliveryVariations> itDelVars = delVarsSplit.iterator();
				while (itDelVars.hasNext()) {
					DeliveryVariations delVars = itDelVars.next();
					linkDeliveryVariations(packingNotes,delVars);
				}
			}
			updateDeliveredAmountNoPickup(packingNotes);
			processedDelVars.addAll(delVarsSplit);
		}

		Iterator<DeliveryVariations> itDelVars = processedDelVars
		.iterator();

		while (itDelVars.hasNext()) {
			DeliveryVariations delVars = itDelVars.next();
			if (delVars.isOnlyProcessed()) {
				delVars.setPackingNote(null);
				delVars.setProcessed(true);
				if (proxyPL!=null) proxyPL.setMessage("\t\t"+res.getString("The_Following_Product")+" "+delVars.getProduct().getCode()+" "+res.getString("having")+res.getString("msgSPSize")+" "+delVars.getSizeDefinition().getCode()+" "+res.getString("and")+res.getString("Finishing_Method")+" "+delVars.getFinishingMethod().getCode()+" "+res.getString("not_active_counted_and_processed"));
				pdDeliveryVariations.storeInfo(delVars);
			} else if (delVars.getID() == -1) {
				// Only variations caused by this note, or all variations when connectAllDelvars is
				// set, are saved and removed. Any others stay in processedDelVars for a later
				// note.
				if (delVars.getCauseNote().equals(packNote) || connectAllDelvars) {
					delVars.setCauseNote(getMatchingPackingNote(
							delVars, packingNotes));
					try {
						pdDeliveryVariations.create(delVars);
					} catch (UniqueConstrainedException ex) {
						// Check for unique index on Deliveryvariations
						DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(delVars.getDistributionPoint().getID(),
								delVars.getProduct().getID(),
								delVars.getSizeDefinition().getID(),
								delVars.getFinishingMethod().getID(),
								delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1,
								delVars.isProcessed(),
								delVars.getDeliveryDate(),
								delVars.getOrigin(),
								delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1,
								delVars.isUpdateRentQty(),
								delVars.getSoilCountSubType(),
								delVars.getReference(),
								delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(),
								delVars.getID(),
								delVars.getReasonCode()!=null ? delVars.getReasonCode().getID() : -1,
								delVars.getAdjustmentReason()!=null ? delVars.getAdjustmentReason().getID() : -1);
						// If the unique-index lookup finds no row, the conflict cannot be merged,
						// and the original exception is rethrown.
						if (delVarTemp != null) {
							delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
							pdDeliveryVariations.storeInfo(delVarTemp);
						} else {
							throw ex; }
					}
					itDelVars.remove();
				}
			} else {
				if (delVars.getPackingNote() == null || delVars.getPackingNote().getID() == -1 || delVars.getPackingNote().equals(packNote) || connectAllDelvars) {
					// Under auto load packing, a variation that already points to a saved note was
					// placed by the split linking. Such a variation is left as it is and only
					// dropped from the list.
					if (!hasLoadOptimiser || bulkPackingNote!=null || !packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking() || delVars.getPackingNote()==null || delVars.getPackingNote().getID()==-1) {
						delVars.setPackingNote(getMatchingPackingNote(delVars, packingNotes));
						try {
							pdDeliveryVariations.store(delVars);
						} catch (UniqueConstrainedException ex) {
							// Check for unique index on Deliveryvariations
							DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(delVars.getDistributionPoint().getID(),
									delVars.getProduct().getID(),
									delVars.getSizeDefinition().getID(),
									delVars.getFinishingMethod().getID(),
									delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1,
									delVars.isProcessed(),
									delVars.getDeliveryDate(),
									delVars.getOrigin(),
									delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1,
									delVars.isUpdateRentQty(),
									delVars.getSoilCountSubType(),
									delVars.getReference(),
									delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(),
									delVars.getID(),
									delVars.getReasonCode()!=null ? delVars.getReasonCode().getID() : -1,
									delVars.getAdjustmentReason()!=null ? delVars.getAdjustmentReason().getID() : -1);
							if (delVarTemp != null) {
								delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
								pdDeliveryVariations.storeInfo(delVarTemp);
								// The amount has been merged into the matching existing row, so
								// the duplicate row for this variation is deleted.
								pdDeliveryVariations.remove(delVars.getID());
							} else {
								throw ex;
							}
						}
					}
					itDelVars.remove();
				}
			}
		}
		return generatePackNotes;
	}

	private void linkDeliveryVariations(ArrayList<PackingNote> packingNotes, DeliveryVariations delVars) throws ServerArchipelException {
		if (packingNotes.isEmpty()) return;
		for (PackingNote pn : packingNotes) {
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
				if (isSameDVAndPNLProductSizeFM(delVars,pnl) && pnl.getToBeDeliveredAmount()>pnl.getDeliveredAmountNoPickup()) {
					// a positive variation resets a negative delivered amount on the line before it is linked
					if (hasRelatedLoanBilling && delVars.getAmount()>0 && delVars.getOrigin()!=1 &&
							(delVars.getReasonCode() == null || delVars.getReasonCode().getInventoryTrigger() != 11) && pnl.getDeliveredAmountNoPickup() < 0) {
						pnl.setDeliveredAmountNoPickup(0);
					}
					// When the whole variation fits into the open quantity of this line, it is
					// linked to this note and the search stops.
					if (pnl.getToBeDeliveredAmount()>=pnl.getDeliveredAmountNoPickup()+delVars.getAmount()) {
						delVars.setPackingNote(pn);
						pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup()+delVars.getAmount());
						pdDeliveryVariations.store(delVars);
						return;
					}
					else {
						// When the variation is larger than the line's open quantity, a copy is
						// created for just the open part and the remainder moves on to the next
						// matching line. Example: 5 to deliver, 2 already linked, amount 7 gives a
						// copy of 3 and leaves 4. Any amount still left after every line is full
						// is never stored by this method.
						DeliveryVariations dvSupplimentary = delVars.makeCopy();
						dvSupplimentary.setID(-1);
						dvSupplimentary.setAmount(pnl.getToBeDeliveredAmount()-pnl.getDeliveredAmountNoPickup());
						dvSupplimentary.setPackingNote(pn);
						pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup()+dvSupplimentary.getAmount());
						delVars.setAmount(delVars.getAmount()-dvSupplimentary.getAmount());
						pdDeliveryVariations.create(dvSupplimentary);
					}
				}
			}
		}
	}
	/**
	 * Sets the delivered-without-pickup count to zero on every line of the given notes.
	 */
	private void updateDeliveredAmountNoPickup(ArrayList<PackingNote> packingNotes) {
		if (packingNotes.size()>0) {
			packingNotes.stream().flatMap(packingNote->packingNote.getAllPackingNoteLines().stream()).forEach(pnl->pnl.setDeliveredAmountNoPickup(0));
		}
	}

	private boolean isSameDVAndPNLProductSizeFM(DeliveryVariations delVars,PackingNoteLine pnl) {
		if (delVars.getProduct().getID()==pnl.getProduct().getID() && delVars.getSizeDefinition().getID()==pnl.getSizeDefinition().getID() && delVars.getFinishingMethod().getID()==pnl.getFinishingMethod().getID()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds an unsaved reverse variation for a temporary loan. It has the negated amount, is
	 * dated at the loan end date, updates rent quantity, and has the original note as its cause.
	 */
	public DeliveryVariations fillDeliveryVariationsForTemporaryLoan(DeliveryVariations delVars) {
		DeliveryVariations tempLoanDelVars = delVars.makeCopy();
		tempLoanDelVars.setID(-1);
		tempLoanDelVars.setAmount(delVars.getAmount() * -1);
		tempLoanDelVars.setDeliveryDate(delVars.getEndDate());
		tempLoanDelVars.setUpdateRentQty(true);
		tempLoanDelVars.setPackingNote(null);
		tempLoanDelVars.setCauseNote(delVars.getPackingNote());
		tempLoanDelVars.setProcessed(false);
		tempLoanDelVars.setEndDate(null);
		return tempLoanDelVars;
	}

	private ArrayList<PackingNote> old_splitPackingNotesToCarts(PackingNote packNote) throws ServerArchipelException {
		ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
		PackingNote pn0 = old_makePackingNote(packNote, 0);
		pn0 = addProductsWithZeroMaxCartQty(pn0, packNote);

		for (Iterator<PackingNoteLine> it = packNote.getAllPackingNoteLines().iterator(); it.hasNext();) {
			PackingNoteLine pnl = it.next();

			// A zero maximum cart quantity would divide by zero below, so it is reported as an
			// error instead.
			if (pnl.getProduct().getMaxCartQty() == 0) {
				pdProduct.loadInfo(pnl.getProduct());
				throw new MaxCartException("Product " + pnl.getProduct().getCode() + ": Max Cart Quantity is 0 !");
			}

			int noOfNotes = pnl.getToBeDeliveredAmount() / pnl.getProduct().getMaxCartQty();
			int stdQty = pnl.getStandardAmount();
			int updateRentQtyOrg = pnl.getUpdateRentQty();
			// Units that do not fill a whole cart; e.g. 25 to deliver with maxCartQty 10 makes 2
			// carts and a rest of 5.
			int restToBeDelivered = pnl.getToBeDeliveredAmount() - (pnl.getProduct().getMaxCartQty() * noOfNotes);
			for (int i = 0; i < noOfNotes; i++) {
				PackingNote pn = packNote.makeCopy();
				pn.setAllPackingNoteLines(new ArrayList<>());
				pn.setAllPNContainers(packNote.getAllPNContainers());

				PackingNoteLine pnl1 = pnl.makeCopy();
				pnl1.setToBeDeliveredAmount(pnl.getProduct().getMaxCartQty());

				if (pnl1.getDeliveredAmount() > 0) {
					pnl1.setDeliveredAmount(pnl.getProduct().getMaxCartQty());
				}

				if (pnl1.getDeliveredCogQty() > 0) {
					pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
				}

				if (stdQty > 0) {
					if (pnl1.getToBeDeliveredAmount() <= stdQty) {
						pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
						stdQty -= pnl1.getStandardAmount();
					} else {
						pnl1.setStandardAmount(stdQty);
						stdQty = 0;
					}
				} else {
					pnl1.setStandardAmount(0);
				}

				pnl1.setVariationAmount(pnl.getProduct().getMaxCartQty() - pnl1.getStandardAmount());

				if (i < noOfNotes - 1) {
					pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
				} else {
					if (restToBeDelivered > 0) {
						pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
					} else {
						pnl1.setUpdateRentQty(updateRentQtyOrg);
					}
				}
				if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
					updateRentQtyOrg -= pnl1.getUpdateRentQty();
				} else {
					updateRentQtyOrg = 0;
				}

				pnl1.setStockCountQty(0);
				pnl1.setNormStockLevel(0);
				pnl1.setPrevDeliveredQty(0);
				pnl1.setPrevStandardQty(0);
				// Replacement quantity stays only on the first cart.
				if (i > 0) {
					pnl1.setReplacementQty(0);
				}

				pn.getAllPackingNoteLines().add(pnl1);
				packNotes.add(pn);
			}

			pnl.setToBeDeliveredAmount(restToBeDelivered);
			if (stdQty > 0) {
				pnl.setStandardAmount(stdQty);
			}
			pnl.setUpdateRentQty(updateRentQtyOrg);
			if (pnl.getToBeDeliveredAmount() == 0) {
				it.remove();
			}
		}

		Collections.sort(packNote.getAllPackingNoteLines(), new Old_MySequenceComparator());

		// The loop relies on old_makePackingNote removing the lines it takes from the note,
		// otherwise it would never end.
		while (!packNote.getAllPackingNoteLines().isEmpty()) {
			PackingNoteLine pnl = packNote.getAllPackingNoteLines().get(0);

			PackingNote pn = old_makePackingNote(packNote, pnl.getPackingSequence());
			packNotes.add(pn);
		}

		if (packNotes.size() > 0) {
			// Notes are ordered by the packing sequence of their first line, so every note sorted
			// here needs at least one line.
			Collections.sort(packNotes, new MyPNSequenceComparator());
		}

		if (pn0 != null) {
			packNotes.add(pn0);
		}

		return packNotes;
	}

	private ArrayList splitPackingNotesToCarts(PackingNote packNote) throws ServerArchipelException {
		ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
		int loadSequenceNr = 1;
		PackingNote pn0 = makePackingNoteNotonCart(packNote);

		double maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage() / 100.0;

		Collections.sort(packNote.getAllPackingNoteLines(), new MyLoadOptimizerComparator());

		// Group the lines by packing group, each group gets its own packing note
		Iterator<PackingNoteLine> it = packNote.getAllPackingNoteLines().iterator();
		int packGroup = -1;
		PackingNote packNoteTemp = null;
		ArrayList<PackingNote> packingNotesPerGroup = new ArrayList<PackingNote>();
		while (it.hasNext()) {
			PackingNoteLine pnl = it.next();
			if (pnl.getProduct().getPackingGroup() != packGroup) {
				packNoteTemp = packNote.makeCopy();
				packGroup = pnl.getProduct().getPackingGroup();
				packingNotesPerGroup.add(packNoteTemp);
			}
			packNoteTemp.addPackingNoteLine(pnl);
		}

		for (int j = 0; j < packingNotesPerGroup.size(); j++) {
			ArrayList<PackingNote> packNotesGroup = new ArrayList<PackingNote>();
			PackingNote packNoteGroup = packingNotesPerGroup.get(j);
			it = packNoteGroup.getAllPackingNoteLines().iterator();
			boolean hasBaseProduct = false;
			while (it.hasNext()) {
				PackingNoteLine pnl = it.next();
				if (!hasBaseProduct && pnl.getProduct().getPackingProductType() == 1) {
					hasBaseProduct = true;
				}
				// Lines come sorted by packing group, so once a base product was seen the first
				// supplementary product (type 2) stops full-cart splitting; it and the lines after
				// it are left for the spreading step below.
				if (pnl.getProduct().getPackingProductType() == 2
						&& hasBaseProduct) {
					break;
				}

				double volumeFactor = (pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 : packNoteGroup.getTransportArticle()
						.getVolumeFactor());
				// The fill percentage is applied only once a base product (type 1) has been seen
				// in this group, so supplementary lines before it may fill a whole cart.
				double aux = (pnl.getProduct().getMaxCartQty() * volumeFactor * (hasBaseProduct ? maxFillPerc : 1));
				int maxFillQty = (int) aux;
				// Casting to int truncates, so a small fraction would give 0 and every unit would
				// go to the rest; any positive capacity is raised to at least one.
				if (maxFillQty == 0 && aux > 0) {
					maxFillQty = 1;
				}
				// Each full cart takes maxFillQty * bundleQty units; e.g. 25 to deliver,
				// maxFillQty 4, bundle 2 gives 3 full carts and a rest of 1. A zero divisor
				// (bundleQty 0) throws ArithmeticException.
				int noOfNotes = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty());
				int restToBeDelivered = pnl.getToBeDeliveredAmount() % (maxFillQty * pnl.getBundleQty());
				int stdQty = pnl.getStandardAmount();
				int updateRentQtyOrg = pnl.getUpdateRentQty();
				int variationAmount = pnl.getVariationAmount();
				int prevRejects = pnl.getNoChargePrevRejected();
				int prevShortages = pnl.getNoChargePrevShortage();

				for (int i = 0; i < noOfNotes; i++) {
					PackingNote pn = packNoteGroup.makeCopy();
					pn.setAllPackingNoteLines(new ArrayList<>());
					pn.setAllPNContainers(packNote.getAllPNContainers());

					PackingNoteLine pnl1 = pnl.makeCopy();
					pnl1.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
					// Delivered-excl-excess and sold quantities are capped at the cart amount and
					// subtracted from the source line, so their total across all carts stays equal
					// to the original.
					pnl1.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl1.getToBeDeliveredAmount() ? pnl1
							.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
					pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl1.getDeliveredExclExcessQty());
					pnl1.setQtySold(pnl.getQtySold() > pnl1.getToBeDeliveredAmount() ? pnl1.getToBeDeliveredAmount() : pnl.getQtySold());
					pnl.setQtySold(pnl.getQtySold() - pnl1.getQtySold());
					// Heavy soil, replacement and replacement loss go only to the first cart; the
					// source line is zeroed so later carts and the rest do not repeat them.
					pnl1.setHeavySoilQty(pnl.getHeavySoilQty());
					pnl.setHeavySoilQty(0);
					pnl.setReplacementQty(0);
					pnl.setReplacementLossQty(0);

					if (pnl1.getDeliveredAmount() > 0) {
						pnl1.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
					}
					if (pnl1.getDeliveredCogQty() > 0) {
						pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
					}

					// Standard, variation, rejected and shortage quantities are handed out
					// greedily: each cart takes as much as fits its amount until the running total
					// runs out, and what is left goes back to the source line below.
					if (stdQty > 0) {
						if (pnl1.getToBeDeliveredAmount() <= stdQty) {
							pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
							stdQty -= pnl1.getStandardAmount();
						} else {
							pnl1.setStandardAmount(stdQty);
							stdQty = 0;
						}
					} else {
						pnl1.setStandardAmount(0);
					}
					if (variationAmount > 0 && pnl1.getStandardAmount() < pnl1.getToBeDeliveredAmount()) {
						if (pnl1.getToBeDeliveredAmount() <= variationAmount + pnl1.getStandardAmount()) {
							pnl1.setVariationAmount(pnl1.getToBeDeliveredAmount() - pnl1.getStandardAmount());
							variationAmount -= pnl1.getVariationAmount();
						} else {
							pnl1.setVariationAmount(variationAmount);
							variationAmount = 0;
						}
					} else {
						pnl1.setVariationAmount(0);
					}
					if (prevRejects > 0) {
						if (pnl1.getToBeDeliveredAmount() <= prevRejects) {
							pnl1.setNoChargePrevRejected(pnl1.getToBeDeliveredAmount());
							prevRejects -= pnl1.getNoChargePrevRejected();
						} else {
							pnl1.setNoChargePrevRejected(prevRejects);
							prevRejects = 0;
						}
					} else {
						pnl1.setNoChargePrevRejected(0);
					}
					if (prevShortages > 0) {
						if (pnl1.getToBeDeliveredAmount() <= prevShortages) {
							pnl1.setNoChargePrevShortage(pnl1.getToBeDeliveredAmount());
							prevShortages -= pnl1.getNoChargePrevShortage();
						} else {
							pnl1.setNoChargePrevShortage(prevShortages);
							prevShortages = 0;
						}
					} else {
						pnl1.setNoChargePrevShortage(0);
					}

					// Rent updates are capped by the variation amount on every cart except the
					// final one when nothing remains; that cart takes the whole remaining rent
					// quantity so none is lost.
					if (i < noOfNotes - 1) {
						pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
					} else {
						if (restToBeDelivered > 0) {
							pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
						} else {
							pnl1.setUpdateRentQty(updateRentQtyOrg);
						}
					}
					if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
						updateRentQtyOrg -= pnl1.getUpdateRentQty();
					} else {
						updateRentQtyOrg = 0;
					}

					pnl1.setStockCountQty(0);
					pnl1.setNormStockLevel(0);
					pnl1.setPrevDeliveredQty(0);
					pnl1.setPrevStandardQty(0);

					if (pnl1.getToBeDeliveredAmount() != 0) {
						pn.getAllPackingNoteLines().add(pnl1);
					}
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
						pn.setPackingNoteReportType((short) 1);
					}

					pn.setLoadSequenceNr(loadSequenceNr++);

					if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
						packNotesGroup.add(pn);
					}
				}

				// The source line keeps only the rest; fully split lines are removed so the
				// following loops see just the leftovers.
				pnl.setToBeDeliveredAmount(restToBeDelivered);
				pnl.setStandardAmount(stdQty);
				pnl.setVariationAmount(variationAmount);

				pnl.setUpdateRentQty(updateRentQtyOrg);
				pnl.setNoChargePrevRejected(prevRejects);
				pnl.setNoChargePrevShortage(prevShortages);
				if (pnl.getToBeDeliveredAmount() == 0) {
					it.remove();
				}
			}

			Collections.sort(packNoteGroup.getAllPackingNoteLines(), new MySequenceComparator(packNoteGroup));

			while (!packNoteGroup.getAllPackingNoteLines().isEmpty()) {
				PackingNoteLine pnl = packNoteGroup.getAllPackingNoteLines().get(0);

				// Supplementary products are never given their own note here; they are spread over
				// existing notes first.
				if (pnl.getProduct().getPackingProductType() == 2) {
					break;
				}

				PackingNote pn = makePackingNote(packNoteGroup, true);
				if (pn != null) {
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
						pn.setPackingNoteReportType((short) 1);
					}
					pn.setLoadSequenceNr(loadSequenceNr++);
					packNotesGroup.add(pn);
				}
			}

			// Spread the remaining lines over the notes that still have room left
			Iterator<PackingNoteLine> itRest = packNoteGroup.getAllPackingNoteLines().iterator();
			// Reversed so leftovers go into the most recently made, least filled notes first;
			// reversed back afterwards to restore load sequence order.
			Collections.reverse(packNotesGroup);
			while (itRest.hasNext()) {
				PackingNoteLine pnl = itRest.next();

				Iterator<PackingNote> itNotes = packNotesGroup.iterator();
				while (itNotes.hasNext() && pnl.getToBeDeliveredAmount() > 0) {
					PackingNote pnn = itNotes.next();

					int newPerc = 0;
					int percBase = 0;
					int percSupp = 0;
					for (PackingNoteLine noteLine : pnn.getAllPackingNoteLines()) {
						double volumeFactor = (noteLine.isIgnoreVolumeFactorFromTransportArticle() ? 1 : pnn.getTransportArticle()
								.getVolumeFactor());
						double fillPerc = volumeFactor * pnn.getTransportArticle().getMaxFillPercentage() / 100.0;
						// Fill is in percent of a cart per line: base products against the capped
						// capacity, supplementary ones against the plain volume factor. E.g. 6
						// units, bundle 1, maxCartQty 10, factor 1, max fill 80 gives 6*100/8 = 75
						// percent.
						if (noteLine.getProduct().getPackingProductType() == 1) {
							percBase += (int) Math.round((double) noteLine.getToBeDeliveredAmount()
									/ noteLine.getBundleQty() * 100.0 / (noteLine.getProduct().getMaxCartQty() * fillPerc));
						} else {
							percSupp += (int) Math.round((double) noteLine.getToBeDeliveredAmount()
									/ noteLine.getBundleQty() * 100.0 / (noteLine.getProduct().getMaxCartQty() * volumeFactor));
						}
					}

					// For a supplementary line the base fill is scaled back to the full cart
					// before both fills are subtracted from 100; a base line only sees room left
					// by other base lines.
					if (pnl.getProduct().getPackingProductType() == 2) {
						newPerc = 100 - (int) Math.round(((double) pnn.getTransportArticle().getMaxFillPercentage()) * percBase / 100.0)
								- percSupp;
					} else {
						newPerc = 100 - percBase;
					}

					if (newPerc > 0) {
						double volumeFactor = (pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 : packNoteGroup
								.getTransportArticle().getVolumeFactor());
						int maxFillQty = (int) (pnl.getProduct().getMaxCartQty() * volumeFactor * newPerc / 100.0);

						PackingNoteLine pnl2 = pnl.makeCopy();

						int prevRejects = pnl2.getNoChargePrevRejected();
						int prevShortages = pnl2.getNoChargePrevShortage();

						pnl2.setHeavySoilQty(pnl.getHeavySoilQty());
						pnl.setHeavySoilQty(0);

						// The amount placed is rounded down to whole bundles and never exceeds
						// what is left on the line.
						if (maxFillQty * pnl.getBundleQty() > pnl.getToBeDeliveredAmount()) {
							maxFillQty = pnl.getToBeDeliveredAmount() / pnl.getBundleQty();
						}
						pnl2.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
						pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount() ? pnl2
								.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
						pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());
						pnl2.setQtySold(pnl.getQtySold() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount() : pnl
								.getQtySold());
						pnl.setQtySold(pnl.getQtySold() - pnl2.getQtySold());
						if (pnl2.getDeliveredAmount() > 0) {
							pnl2.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
						}
						if (pnl2.getDeliveredCogQty() > 0) {
							pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
						}
						// Standard amount is only lowered to the placed amount, not subtracted
						// from the source line, unlike the full-cart split.
						if (pnl2.getStandardAmount() > 0) {
							if (pnl2.getToBeDeliveredAmount() <= pnl2.getStandardAmount()) {
								pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
							}
						} else {
							pnl2.setStandardAmount(0);
						}
						if (prevRejects > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
								pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
								prevRejects -= pnl2.getNoChargePrevRejected();
							} else {
								pnl2.setNoChargePrevRejected(prevRejects);
								prevRejects = 0;
							}
						} else {
							pnl2.setNoChargePrevRejected(0);
						}
						if (prevShortages > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
								pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
								prevShortages -= pnl2.getNoChargePrevShortage();
							} else {
								pnl2.setNoChargePrevShortage(prevShortages);
								prevShortages = 0;
							}
						} else {
							pnl2.setNoChargePrevShortage(0);
						}

						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
						pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
						pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
						pnl.setNoChargePrevRejected(prevRejects);
						pnl.setNoChargePrevShortage(prevShortages);
						if (pnl2.getToBeDeliveredAmount() != 0) {
							pnn.addPackingNoteLine(pnl2);
						}
					}
				}

				if (pnl.getToBeDeliveredAmount() == 0) {
					itRest.remove();
				}
			}
			Collections.reverse(packNotesGroup);

			// Whatever did not fit in existing notes gets new notes, each with the next load
			// sequence number.
			while (!packNoteGroup.getAllPackingNoteLines().isEmpty()) {
				PackingNote pn = makePackingNote(packNoteGroup, false);
				if (pn != null) {
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
						pn.setPackingNoteReportType((short) 1);
					}
					pn.setLoadSequenceNr(loadSequenceNr++);
					packNotesGroup.add(pn);
				}
			}

			packNotes.addAll(packNotesGroup);
		}

		// The note for products not on carts always comes last and takes the final load sequence
		// number.
		if (pn0 != null) {
			pn0.setLoadSequenceNr(loadSequenceNr++);
			packNotes.add(pn0);
		}

		return packNotes;
	}

	/**
	 * Old way of making a packing note: moves the lines of the given packing
	 * sequence into a new note until the maximum cart quantity is reached.
	 * 
	 * @param packNote
	 *            The packing note whose lines are moved.
	 * @param sequence
	 *            The packing sequence of the lines to move.
	 * @return The new packing note, or null if it has no lines.
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings({ "cast", "rawtypes", "unchecked" })
	private PackingNote old_makePackingNote(PackingNote packNote, int sequence) throws ServerArchipelException {
		// The new note copies the header of the given note but starts with an empty line list and
		// shares the same container list, so lines are moved into it one at a time.
		PackingNote pn = (PackingNote) packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList());
		pn.setAllPNContainers(packNote.getAllPNContainers());
		int currentPercentage = 0;
		Iterator it = packNote.getAllPackingNoteLines().iterator();
		while (it.hasNext()) {
			PackingNoteLine pnl = (PackingNoteLine) it.next();
			if (pnl.getPackingSequence() == sequence) {
				// Lines with sequence 0 are moved without any cart limit; only the other sequences
				// are checked against the maximum cart quantity.
				if (sequence != 0) {
					if (pnl.getProduct().getMaxCartQty() == 0) {
						// The product info is loaded before throwing so that its code can be put
						// in the message.
						pdProduct.loadInfo(pnl.getProduct());
						throw new MaxCartException("Product " + pnl.getProduct().getCode() + ": Max Cart Quantity is 0 !");
					}
					// Share of the cart this line takes, rounded to a whole percent. For example,
					// 30 to deliver with a maximum cart quantity of 120 gives 25.
					int newPerc = (int) Math.round((double) (pnl.getToBeDeliveredAmount() * 100) / (pnl.getProduct().getMaxCartQty()));
					if (newPerc + currentPercentage <= 100) {
						if (pnl.getDeliveredAmount() > 0)
							pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());
						if (pnl.getDeliveredCogQty() > 0)
							pnl.setDeliveredCogQty(pnl.getDeliveredAmount());

						pnl.setVariationAmount(pnl.getToBeDeliveredAmount() - pnl.getStandardAmount());

						pn.getAllPackingNoteLines().add(pnl);
						// Removing through the iterator moves the line out of the given note
						// without breaking the loop. What is left in that note is packed by later
						// calls.
						it.remove();
						currentPercentage += newPerc;
						if (currentPercentage == 100)
							return pn;

					} else {
						// The first line that does not fit ends this note. It and all following
						// lines stay in the given note.
						return pn;
					}
				} else {
					pn.getAllPackingNoteLines().add(pnl);
					it.remove();
				}
			}
		}
		if (pn.getAllPackingNoteLines().isEmpty())
			return null;
		return pn;
	}

	/**
	 * Fills a new packing note with lines of the given packing note until the
	 * cart is full (100%). Lines that do not fit entirely are split; the part
	 * that fits goes into the new note, the rest stays in the given note.
	 * 
	 * @param packNote
	 *            The packing note.
	 * @param onlyBase
	 *            Only the base products.
	 * @return The filled packing note, or null if it has no lines.
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("unchecked")
	private PackingNote makePackingNote(PackingNote packNote, boolean onlyBase) throws ServerArchipelException {
		PackingNote pn = packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList());
		pn.setAllPNContainers(packNote.getAllPNContainers());
		double currentPercentage = 0;
		Iterator<PackingNoteLine> it = packNote.getAllPackingNoteLines().iterator();
		boolean isBase = false;
		PackingNoteLine prevPnl = null;
		PackingNoteLine pnl;
		while (it.hasNext()) {
			pnl = it.next();
			// packing product type 1 is a base product
			if (pnl.getProduct().getPackingProductType() == 1)
				isBase = true;
			else {
				if (onlyBase) {
					// In base-only mode, a non-base line is replaced by the base line held back
					// earlier. If none is held back, the note is finished.
					pnl = prevPnl;
					prevPnl = null;
					if (pnl == null)
						return pn;
				}
			}
			PackingNoteLine pnl2 = pnl.makeCopy();
			pnl2.setVariationAmount(pnl.getVariationAmount());
			int prevRejects = pnl2.getNoChargePrevRejected();
			int prevShortages = pnl2.getNoChargePrevShortage();
			pnl.setHeavySoilQty(0);
			double volumeFactor = (pnl.isIgnoreVolumeFactorFromTransportArticle()) ? 1 : packNote.getTransportArticle().getVolumeFactor();
			double fillPerc = volumeFactor * packNote.getTransportArticle().getMaxFillPercentage() / 100.0;
			// Percentage of the cart this line would use. Base products (type 1) also count the
			// maximum fill percentage. For example, 40 to deliver in bundles of 4, a maximum cart
			// quantity of 20, a volume factor of 1 and a maximum fill of 80 gives 10 * 100 / (20 *
			// 0.8) = 62.5.
			double newPerc = (double) pnl.getToBeDeliveredAmount() / (double) pnl.getBundleQty() * 100.0 / (pnl.getProduct().getMaxCartQty() * ((pnl.getProduct().getPackingProductType() == 1) ? fillPerc : volumeFactor));
			int maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage();
			double aux = (pnl.getProduct().getMaxCartQty() * volumeFactor * maxFillPerc);
			int maxFillQty = (int) aux;
			// A product of factors between 0 and 1 truncates to 0. Using 1 keeps the divisor below
			// non-zero.
			if (maxFillQty == 0 && aux > 0)
				maxFillQty = 1; // Won't fill a cart...
			// Integer division, so this is 0 whenever the line holds less than one full fill in
			// whole bundles.
			int noOfNotes  = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty());
			if (isBase && pnl.getProduct().getPackingProductType() == 2) {
				// filling percentage
				currentPercentage = packNote.getTransportArticle().getMaxFillPercentage() * currentPercentage / 100.00;
				isBase = false;
			}
			boolean overfill = false;

			if (newPerc > 100) {
				// 100% minus percentage already spent
				newPerc = 100.0 - currentPercentage;

				// quantity that fits in the remaining percentage of the cart
				int qtyToFit = (int) (pnl.getProduct().getMaxCartQty() * pnl.getBundleQty() * newPerc * volumeFactor / 100.0);
				// only whole bundles are packed
				int noOfBundles = qtyToFit / pnl.getBundleQty();
				
				// If not even one whole bundle fits, the line stays untouched in the given note.
				if (noOfBundles <= 0)
					continue;

				int qtyToBeDelivered = noOfBundles * pnl.getBundleQty();

				pnl2.setToBeDeliveredAmount(qtyToBeDelivered);
				// An exact fit means the remaining space is used completely.
				overfill = qtyToFit == qtyToBeDelivered;
				// scale the percentage to the whole bundles actually packed
				if (!overfill && qtyToFit != 0)
					newPerc = newPerc * qtyToBeDelivered / qtyToFit;
				
			}
			if (newPerc > 0 && newPerc + currentPercentage <= 100) {
				if (pnl2.getDeliveredAmount() > 0)
					pnl2.setDeliveredAmount(pnl2.getToBeDeliveredAmount());
				if (pnl.getDeliveredCogQty() > 0)
					pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
				pn.getAllPackingNoteLines().add(pnl2);
				// The whole remaining quantity fits, so the line leaves the given note. Otherwise
				// it is split, and the rest stays on the original line.
				if (pnl.getToBeDeliveredAmount() <= pnl2.getToBeDeliveredAmount()) {
					// the variation quantity may not exceed the quantity to be
					// delivered
					if (pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount() + pnl2.getStandardAmount())
						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
					else
						pnl2.setVariationAmount(pnl.getVariationAmount());
					it.remove();
				} else {
					// The new line takes standard quantity up to its own delivery quantity. The
					// remainder is written back to the original line.
					int stdQty = pnl.getStandardAmount();
					if (stdQty > 0) {
						if (pnl2.getToBeDeliveredAmount() <= stdQty) {
							pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
							stdQty -= pnl2.getStandardAmount();
						} else {
							pnl2.setStandardAmount(stdQty);
							pnl.setStandardAmount(0);
							stdQty = 0;
						}
					} else {
						pnl2.setStandardAmount(0);
					}
					if (pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount() + pnl2.getStandardAmount())
						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
					else
						pnl2.setVariationAmount(pnl.getVariationAmount());
					pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
					pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
					pnl.setStandardAmount(stdQty);
				}
				// Previously rejected quantity that is free of charge is spread the same way. The
				// new line takes at most its delivery quantity, and the rest stays on the original
				// line.
				if (prevRejects > 0) {
					if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
						pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
						prevRejects -= pnl2.getNoChargePrevRejected();
					} else {
						pnl2.setNoChargePrevRejected(prevRejects);
						prevRejects = 0;
					}
				} else {
					pnl2.setNoChargePrevRejected(0);
				}
				if (prevShortages > 0) {
					if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
						pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
						prevShortages -= pnl2.getNoChargePrevShortage();
					} else {
						pnl2.setNoChargePrevShortage(prevShortages);
						prevShortages = 0;
					}
				} else {
					pnl2.setNoChargePrevShortage(0);
				}

				currentPercentage += newPerc;

				pnl.setNoChargePrevRejected(prevRejects);
				pnl.setNoChargePrevShortage(prevShortages);

				// Exact comparison on a double. The note is returned only when the sum reaches
				// exactly 100.
				if (currentPercentage == 100)
					return pn;
			} else {

				if (newPerc > 0 && newPerc + currentPercentage > 100) {

					// 100% minus percentage already spent
					newPerc = 100.0 - currentPercentage;
					// quantity that fits in the remaining percentage of the cart
					int qtyToFit = (int) (pnl.getProduct().getMaxCartQty() * pnl.getBundleQty() * newPerc * volumeFactor / 100.0);
					// A line that is too large, that does not fill even one note, and that is
					// followed by more lines is held back in prevPnl and left in the given note.
					// Base-only mode can then return to it.
					if (qtyToFit < pnl.getToBeDeliveredAmount() && noOfNotes == 0 && it.hasNext()) {
						prevPnl = pnl;
						continue;
					}

					// only whole bundles are packed
					int noOfBundles = qtyToFit / pnl.getBundleQty();
					// Nothing is packed when less than one whole bundle fits in the remaining
					// space.
					if (noOfBundles > 0) {
						int qtyToBeDelivered = noOfBundles * pnl.getBundleQty();

						pnl2.setToBeDeliveredAmount(qtyToBeDelivered);
						overfill = qtyToFit == qtyToBeDelivered;

						if (pnl2.getDeliveredAmount() > 0)
							pnl2.setDeliveredAmount(pnl2.getToBeDeliveredAmount());
						if (pnl.getDeliveredCogQty() > 0)
							pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
						pn.getAllPackingNoteLines().add(pnl2);
						if (pnl.getToBeDeliveredAmount() <= pnl2.getToBeDeliveredAmount()) {
							// the variation quantity may not exceed the
							// quantity to be delivered
							if (pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount() + pnl2.getStandardAmount())
								pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
							else
								pnl2.setVariationAmount(pnl.getVariationAmount());
							it.remove();
						} else {
							int stdQty = pnl.getStandardAmount();
							if (stdQty > 0) {
								if (pnl2.getToBeDeliveredAmount() <= stdQty) {
									pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
									stdQty -= pnl2.getStandardAmount();
									// A negative variation lowers the standard quantity given to
									// the new line.
									if (pnl2.getVariationAmount() < 0)
										pnl2.setStandardAmount(pnl2.getStandardAmount() + pnl2.getVariationAmount());
								} else {
									pnl2.setStandardAmount(stdQty);
									pnl.setStandardAmount(0);
									stdQty = 0;
								}
							} else {
								pnl2.setStandardAmount(0);
							}
							if (pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount() + pnl2.getStandardAmount())
								pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
							else
								pnl2.setVariationAmount(pnl.getVariationAmount());
							pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
							pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
							pnl.setStandardAmount(stdQty);
						}
						if (prevRejects > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
								pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
								prevRejects -= pnl2.getNoChargePrevRejected();
							} else {
								pnl2.setNoChargePrevRejected(prevRejects);
								prevRejects = 0;
							}
						} else {
							pnl2.setNoChargePrevRejected(0);
						}
						if (prevShortages > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
								pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
								prevShortages -= pnl2.getNoChargePrevShortage();
							} else {
								pnl2.setNoChargePrevShortage(prevShortages);
								prevShortages = 0;
							}
						} else {
							pnl2.setNoChargePrevShortage(0);
						}

						pnl.setNoChargePrevRejected(prevRejects);
						pnl.setNoChargePrevShortage(prevShortages);

						// The new line takes the quantity delivered excluding excess, capped at
						// its own delivery quantity. The original line keeps the difference.
						pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
						pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());

						// scale the percentage to the whole bundles actually
						// packed; an exact fit fills the cart
						if (!overfill && qtyToFit != 0) {
							// For example, 20 percent remaining, 12 fitting and 8 packed adds 20 *
							// 8 / 12, about 13.3.
							currentPercentage += newPerc * qtyToBeDelivered / qtyToFit;
						} else {
							// An exact fit counts as a full cart, so the note is returned.
							currentPercentage = 100;
						}

						if (currentPercentage == 100) {
							return pn;
						}

					}
				}

			}
		}
		// A note that received no lines is reported as null, not as an empty note.
		if (pn.getAllPackingNoteLines().isEmpty())
			return null;
		return pn;
	}

	/**
	 * Note lines that have zero maximum cart quantity will come in a separate
	 * note. [if there are any]
	 * 
	 * @param pn0
	 *            The packing note which will contain all the specified product
	 *            lines.
	 * @param packNote
	 *            The original packing note.
	 * @return The packing note, or null if it has no lines.
	 */
	@SuppressWarnings("unchecked")
	private PackingNote addProductsWithZeroMaxCartQty(PackingNote pn0, PackingNote packNote) {
		// Without a note passed in, a fresh one is made from the header and containers of the
		// given note.
		if (pn0 == null) {
			pn0 = packNote.makeCopy();
			pn0.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
			pn0.setAllPNContainers(packNote.getAllPNContainers());
		}
		for (Iterator<PackingNoteLine> it = packNote.getAllPackingNoteLines().iterator(); it.hasNext();) {
			PackingNoteLine pnl = it.next();
			// Every line with a zero maximum cart quantity is moved here, whatever its packing
			// sequence.
			if (pnl.getProduct().getMaxCartQty() == 0) {
				pn0.getAllPackingNoteLines().add(pnl);
				it.remove();
			}
		}
		if (pn0.getAllPackingNoteLines().isEmpty())
			return null;
		return pn0;
	}

	/**
	 * Finds applicable packing note that can contain the specified delivery
	 * variations.
	 * 
	 * @param delVars
	 *            The current delivery variations.
	 * @param notes
	 *            All packing notes.
	 * @return The matching {@link PackingNote}, the first note if none
	 *         matches, or null if there are no notes.
	 */
	@SuppressWarnings("unchecked")
	private PackingNote getMatchingPackingNote(DeliveryVariations delVars, ArrayList<PackingNote> notes) {
		if (notes.isEmpty())
			return null;
		for (PackingNote pn : notes) {
			for (Iterator<PackingNoteLine> it = pn.getAllPackingNoteLines().iterator(); it.hasNext();) {
				PackingNoteLine pnl = it.next();
				if (isSameDVAndPNLProductSizeFM(delVars, pnl)) {
					return pn;
				}
			}
		}
		// When no line matches, the first note is used as the default.
		return notes.get(0);
	}

	/**
	 * Matches a product of the delivery variations to a packing note line with
	 * the same product.
	 * 
	 * @param delVars
	 *            The delivery variations.
	 * @param notes
	 *            The packing notes.
	 * @return The matching packing note line, or null if none matches.
	 */
	@SuppressWarnings("unchecked")
	private PackingNoteLine getMatchingPackingNoteLine(DeliveryVariations delVars, ArrayList<PackingNote> notes) {
		if (notes == null || notes.isEmpty())
			return null;

		for (PackingNote pn : notes) {
			// Notes with a null or empty line list are skipped.
			if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
				for (Iterator<PackingNoteLine> it = pn.getAllPackingNoteLines().iterator(); it.hasNext();) {
					PackingNoteLine pnl = it.next();
					if (isSameDVAndPNLProductSizeFM(delVars, pnl)) {
						return pnl;
					}
				}
			}
		}
		return null;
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

	/************************************************
	 *************Instance Variables*****************
	 ***********************************************/









	/**
	 * Adds a line to the packing note. The delivered amount and variation amounts are calculated first,
	 * then rental quantity adjustments and automatic replacement are applied, the amount is rounded to
	 * the bundle quantity and delivery variations are created for the differences.
	 * @param pl ProxyCallbackProgressListener
	 * @param packNote packing note
	 * @param packNoteLine packing note line
	 * @param delVarLines delivery variation lines to process
	 * @param generateZeroLines boolean: if true, the line is also added when nothing is delivered
	 * @param rentalAmount rental quantity used for the automatic replacement by percentage of inventory
	 * @return a list with the processed delivery variations, or null when an error has been handled
	 * @throws ServerArchipelException
	 */
	private ArrayList<DeliveryVariations> addLineToPackNote(ProxyCallbackProgressListener pl, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc, boolean fromDelivVariations, String reference) throws ServerArchipelException {
		// Field state for this line is reset here. It is shared by the helper calls for one line,
		// so lines must be processed one at a time on this instance.
		shortageOverdelivery = 0;
		boolean delAmountFixedDelAdjustCirc = false;

		ProductListPerDistributionPoint plpd = null;
		if (hasFixedDeliveryAdjustCirc) {
			plpd = pdProductListPerDistributionPoint.getPLPD(packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
			delAmountFixedDelAdjustCirc = plpd != null && plpd.getAdjustCircInventory() == 1;
		}

		// The replace, shortage and rejected variations come first. The delivered-amount
		// variations are appended to the same list, and the soil, heavy and loan totals below are
		// summed over both.
		ArrayList<DeliveryVariations> processedDelVars = calculateReplaceShortageRejectedAmount(packNote, packNoteLine, delVarLines, delAmountFixedDelAdjustCirc);
		processedDelVars.addAll(calculateDeliveredAmount(packNote, packNoteLine, delVarLines, plpc));

		// Earlier rejected and shortage quantities that are delivered free of charge are added on
		// top of the calculated delivered amount.
		packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
		int autoReplacementQty = 0;
		int soilAmount = calculateSoilAmount(processedDelVars);
		int heavyAndCleanAmount = calculateHeavyAndCleanAmount(processedDelVars);
		int correctLoansAmount = calculateAmountForLoanCorrection(processedDelVars);

		try {
			// if no valid Prod List Per Cus exists, check if special processing necessary
			if (plpc == null) {
				if (!fromDelivVariations) {
					if (packNoteLine.getProduct().getCode() == null || packNoteLine.getProduct().getCode().equals("")) {
						// Codes are loaded only so the warning can show readable product, size and
						// finishing codes.
						pdProduct.loadInfo(packNoteLine.getProduct());
					}//if
					if (packNoteLine.getSizeDefinition().getCode() == null || packNoteLine.getSizeDefinition().getCode().equals("")) {
						pdSizeDefinition.loadInfo(packNoteLine.getSizeDefinition());
					}//if
					if (packNoteLine.getFinishingMethod().getCode() == null || packNoteLine.getFinishingMethod().getCode().equals("")) {
						pdFinishingMethod.loadInfo(packNoteLine.getFinishingMethod());
					}//if
					if (pl != null) {
						pl.setWarningMessage("\t\t" + res.getString("No_valid_Product_List") + " " + packNoteLine.getProduct().getCode() + " " + res.getString("_Size_Definition_") + " " + packNoteLine.getSizeDefinition().getCode() + " " + res.getString("_Finishing_Method_") + " " + packNoteLine.getFinishingMethod().getCode());
					}//if
				}//if
				// book the soil amount as returned on the old product list
				if (soilAmount != 0) {
					// The returned soil is booked on an older product list. The record is locked
					// before the read-modify-store so the increment is not lost.
					ProductListPerCustomer oldPLPC = pdProductListPerCustomer.getOldProductListPerCustomer(packNote.getDeliveryDate(), packNote.getDistributionPoint().getDepartment().getCustomer().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
					if (oldPLPC != null) {
						pdProductListPerCustomer.lockAndGetUpdateInfo(oldPLPC);
						oldPLPC.setQuantityReturned(oldPLPC.getQuantityReturned() + soilAmount);
						pdProductListPerCustomer.storeInfo(oldPLPC);

						// only keep the soil counts, marked as only processed
						ArrayList<DeliveryVariations> result = new ArrayList<>();
						for (DeliveryVariations delVar : processedDelVars) {
							if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 1 || delVar.getSoilCountSubType() == 7)) {
								delVar.setOnlyProcessed(true);
								result.add(delVar);
							}
						}//for

						// On this path only soil counts of origin 1 with subtype 1 or 7 are handed
						// back, marked as only processed. All other variations are dropped and no
						// line is added.
						return result;
					} else if (pl != null && !fromDelivVariations) {
						pl.setWarningMessage("\t\t\t" + res.getString("No_Old_Product_List"));
					}
				}

				if (!fromDelivVariations) {
					return new ArrayList<>();
				}
			}//if

			createDelVarForRQA = false;
			boolean allUpdateRentQtyAndNegative = false;

			// The flag is computed only when soil, loans and heavy-and-clean sum to zero. It is
			// true when every variation updates the rental quantity and has an amount of 0 or
			// less, and also when the list is empty. It lets a line through when the rental
			// adjustment shrinks the list to nothing.
			if (soilAmount + correctLoansAmount + heavyAndCleanAmount == 0) {
				allUpdateRentQtyAndNegative = !processedDelVars.stream().anyMatch(dv -> !dv.isUpdateRentQty() || dv.getAmount() > 0);
			}

			// The size is taken before the rental quantity adjustment, because the later check on
			// whether to add the line compares it with the size afterwards.
			int processedDelVarsBefSize = processedDelVars.size();
			int addToVarAmount = 0;
			if (rentalqtyadjsplitup && !settlementActive) {
				addToVarAmount = plpc != null ? processRentalQuantityAdjustmentsSplitUp(soilAmount + correctLoansAmount + heavyAndCleanAmount, packNote, packNoteLine, processedDelVars, plpc) : 0;
			} else {
				addToVarAmount = plpc != null ? processRentalQuantityAdjustments(soilAmount + correctLoansAmount + heavyAndCleanAmount, packNote, packNoteLine, processedDelVars, plpc) : 0;
			}

			int calculatedDelAmount = 0;
			// -999 marks a line with no manual amount. calculatedDelAmount stores the calculated
			// amount without extra delivery, and the line is raised to standard plus manual. A
			// negative difference later becomes the variation amount.
			if (hasRelatedLoanBilling && packNoteLine.getManualAmount() != -999 && settingAlwaysDeliverManualDV == 1 && packNoteLine.getDeliveredAmount() < packNoteLine.getStandardAmount() + packNoteLine.getManualAmount()) {

				calculatedDelAmount = packNoteLine.getDeliveredAmount()
						- packNoteLine.getExtraDelivery();
				packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + packNoteLine.getManualAmount());
			}

			// With a fixed delivery, the line always delivers standard plus any positive extra
			// delivery. calculatedDelAmount keeps the deviation from standard so it can be booked
			// as a variation instead.
			if (delAmountFixedDelAdjustCirc) {
				if (calculatedDelAmount == 0) {
					calculatedDelAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getStandardAmount();
				} else {
					calculatedDelAmount -= packNoteLine.getStandardAmount();
				}
				packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + (packNoteLine.getExtraDelivery() > 0 ? packNoteLine.getExtraDelivery() : 0));
			}

			//if there is an outstanding amount, nothing is delivered on this line
			if (isOutstandingAmount(processedDelVars)) {
				packNoteLine.setDeliveredAmount(0);
				packNoteLine.setToBeDeliveredAmount(0);
			}

			// Automatic replacement applies for frequency 0 or 1 on every delivery, for 2 only on
			// the first delivery of the week, and for 3 only on the last. A method of 0 turns it
			// off.
			if (plpc != null && plpc.getSrcMethod() != 0 && (plpc.getSrcFrequency() == 0 || plpc.getSrcFrequency() == 1 || plpc.getSrcFrequency() == 2 && firstDeliveryOfWeek || plpc.getSrcFrequency() == 3 && lastDeliveryOfWeek)) {
				switch (plpc.getSrcMethod()) {
					case 1:
						// percentage of the soil count
						autoReplacementQty = (int) ABSUtil.roundUp((plpc.getSrcPercentageSoilCount() * soilAmount / 100.0f));
						break;
					case 2:
						// percentage of the rental quantity
						autoReplacementQty = (int) ABSUtil.roundUp((plpc.getSrcPercentageInventory() * rentalAmount / 100.0f));
						break;
					case 3:
						// fixed quantity
						autoReplacementQty = plpc.getSrcQuantity();
						break;
					default:
						break;
				}
			}

			packNoteLine.setAutoReplacementQty(autoReplacementQty);
			int delAmount = packNoteLine.getDeliveredAmount();
			if (plpc != null && plpc.isDeliverReplaceQty()) {
				// calculate delAmount based on autoReplaceAmount

				delAmount =delAmount + autoReplacementQty;
			}
			// Keeps the unrounded amount. Later, the rounding difference and the variation against
			// standard are both measured from it.
			int notMultipleAmount = delAmount;
			int roundedAmount = 0;
			// A negative amount always creates a variation, even when rounding is not booked as
			// one.
			boolean createVar = delVarForBundleRounding || delAmount < 0;

			int stdPackAmount = packNoteLine.getBundleQty();
			if (delAmount > 0) {
				if (stdPackAmount > 1 && packNote.getDistributionPoint().getDepartment().isStandardPackAmount()) {
					delAmount = calculateDelAmountBasedOnBundleQty(delAmount, stdPackAmount);
				}

				// This is positive when bundle rounding lowered the amount and negative when it
				// raised it, for example 14 rounded to 10 gives +4 carried to the next delivery.
				roundedAmount = notMultipleAmount - delAmount;
				if (calculatedDelAmount < 0) {
					roundedAmount = createVar ? roundedAmount + calculatedDelAmount : calculatedDelAmount;
					createVar = true;
				}
			} else if (delAmount < 0) {
				// If the negative amount equals what the rental adjustment already booked, no
				// further variation is made.
				if (delAmount != addToVarAmount) {
					roundedAmount = delAmount;
					if (calculatedDelAmount != 0) {
						roundedAmount = calculatedDelAmount;
						if (roundedAmount > 0) {
							createVar = false;
						}
					}

					if (delAmountFixedDelAdjustCirc) {
						delAmount = packNoteLine.getStandardAmount();
					}
				}
			}
			boolean pnlNeedsToBeAdded = false;
			// The line is considered only when the variation list did not shrink. If it shrank,
			// some must remain, or all must have been negative rental-quantity updates.
			if ((processedDelVarsBefSize <= processedDelVars.size()) || (processedDelVarsBefSize > processedDelVars.size() && (processedDelVars.size() > 0 || allUpdateRentQtyAndNegative))) {
				// Zero lines are only generated when no free-of-charge earlier rejected or
				// shortage amount is negative.
				if ((plpc != null && plpc.isCreatePackingNote()) || (generateZeroLines && delAmount <= 0 && packNoteLine.getNoChargePrevRejected() >= 0 && packNoteLine.getNoChargePrevShortage() >= 0) || delAmount > 0) {
					packNoteLine.setDeliveredAmount(delAmount > 0 ? delAmount : 0);
					packNoteLine.setToBeDeliveredAmount(delAmount > 0 ? delAmount : 0);
					packNoteLine.setVariationAmount(notMultipleAmount - packNoteLine.getStandardAmount());
					pnlNeedsToBeAdded = true;
				}
			}

			// A positive carry-over caused by rounding is suppressed when the variation exceeds
			// what is delivered and shortage correction is active for the delivery schedule. It
			// still applies for cleanroom batches or product groups that correct shortages.
			if (createVar && calculatedDelAmount == 0 && roundedAmount > 0) {
				if (packNoteLine.getVariationAmount() > packNoteLine.getToBeDeliveredAmount()) {
					boolean dsCorrectShortages = "Y".equals(HelperService.getObjectByCode("STANDARDDELIVERY", "CORRECTSHORTAGES", 2, new String[]{"DISTRIBUTIONPOINT_ID", "SEQUENCENUMBER"}, new Object[]{Long.valueOf(packNote.getDistributionPoint().getID()), Byte.valueOf(packNote.getSequenceNumber())}));
					ProductGroup pg = pdProductGroup.getProductGroupForProduct(packNoteLine.getProduct().getID());
					createVar = (!dsCorrectShortages || packNote.isCleanroomBatch() || pg.isCorrectionShortages());
				}
			}

			if ((roundedAmount != 0 && createVar) && (soilAmount + correctLoansAmount + addToVarAmount + heavyAndCleanAmount > 0 || addToVarAmount == 0) && !createDelVarForRQA) {
				DeliveryVariations delVars = new DeliveryVariations();
				delVars.setID(-1L);
				delVars.setAmount(roundedAmount);
				delVars.setCauseNote(packNote);
				// The carried-over variation is dated for the day after this delivery and is not
				// tied to a packing note, so a later run picks it up.
				delVars.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(),1));
				delVars.setDistributionPoint(packNote.getDistributionPoint());
				delVars.setProduct(packNoteLine.getProduct());
				delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
				delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
				delVars.setFixedAmount(false);
				delVars.setOrigin(4);
				delVars.setPackingNote(null);
				delVars.setProcessed(false);
				if (packNoteLine.getReference() == null) {
					delVars.setReference(reference);
				} else {
					delVars.setReference(packNoteLine.getReference());
				}//if else
				delVars.setReasonCode(packNoteLine.getReasonCode());

				processedDelVars.add(delVars);
			} else if (delAmount < 0) {
				int processedAmount = 0;
				int unprocessedAmount = 0;
				for (DeliveryVariations processedDeliveryVariations : processedDelVars) {
					if (processedDeliveryVariations.isProcessed()) {
						processedAmount += processedDeliveryVariations.getAmount();
					} else {
						unprocessedAmount += processedDeliveryVariations.getAmount();
					}
				}
				// The net of processed against unprocessed amounts is spread over negative loan
				// variations as new unprocessed copies dated for the next day.
				int toBeProcessed = processedAmount - unprocessedAmount;
				ArrayList<DeliveryVariations> preservedDeliveryVariations = new ArrayList<>();
				for (DeliveryVariations processedDeliveryVariations : processedDelVars) {
					if (hasRelatedLoanBilling && !processedDeliveryVariations.isUpdateRentQty() && processedDeliveryVariations.getOrigin() != 1 && processedDeliveryVariations.getAmount() < 0) {
						if (toBeProcessed != 0) {
							DeliveryVariations processedDeliveryVariationsClone = processedDeliveryVariations.makeCopy();
							processedDeliveryVariationsClone.setID(-1L);
							processedDeliveryVariationsClone.setCauseNote(packNote);
							processedDeliveryVariationsClone.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(),1));
							processedDeliveryVariationsClone.setFixedAmount(false);
							processedDeliveryVariationsClone.setOrigin(4);
							processedDeliveryVariationsClone.setPackingNote(null);
							processedDeliveryVariationsClone.setProcessed(false);
							if (processedDeliveryVariationsClone.getReference() == null) {
								processedDeliveryVariationsClone.setReference(reference);
							}
							if (toBeProcessed > processedDeliveryVariationsClone.getAmount()) {
								processedDeliveryVariationsClone.setAmount(toBeProcessed);
								toBeProcessed = 0;
							} else {
								toBeProcessed -= processedDeliveryVariationsClone.getAmount();
							}
							preservedDeliveryVariations.add(processedDeliveryVariationsClone);
						}
					}

				}
				processedDelVars.addAll(preservedDeliveryVariations);
			}

			if (delAmountFixedDelAdjustCirc) {
				int M_SoilCount = 0;
				int M_OutstandingLoans = 0;
				int M_ShortageOverDelivery = 0;
				long delVarID = -1;
				for (DeliveryVariations delVar : processedDelVars) {
					// Only variations already stored, with ID greater than 0, count toward the
					// fixed-delivery adjustment. The last such ID is passed on.
					if (delVar.getID() > 0) {
						if (delVar.getOrigin() == 1 || (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11)) {
							M_SoilCount += delVar.getAmount();
						}//if

						if (delVar.getAmount() < 0 && (delVar.getReasonCode() == null || delVar.getReasonCode().getInventoryTrigger() != 11)) {
							M_OutstandingLoans += -1 * delVar.getAmount();
						}
						if (delVar.getOrigin() == 5 && !delVar.isUpdateRentQty()) {
							M_ShortageOverDelivery = delVar.getAmount();
						}//if

						delVarID = delVar.getID();
					}
				}
				// Outstanding loans are capped at the soil count, so the adjustment amount is
				// never negative.
				if (M_OutstandingLoans > M_SoilCount) {
					M_OutstandingLoans = M_SoilCount;
				}
				int amount = M_SoilCount - M_OutstandingLoans;
				processRQAFixedDelivery(pl, packNote, packNoteLine, amount, plpd, delVarID);
			}//if
			// Passive stock is loaded before calculateDeliveredAmountForPNL, which reads it for
			// merchandise type 3.
			packNoteLine.getProduct().setRecordPassiveStock(pdProduct.isRecordPassiveStock(packNoteLine.getProduct().getID()));
			calculateDeliveredAmountForPNL(packNote, packNoteLine, plpc);
			//if the pnl is a metric registration line and the sortorder module is on, then delamount should be zero
			if (hasOrderBasedSortingModule && packNoteLine.getProduct().getTypeOfMerchandise() == 2 && packNote.getPlantDepartment().getCode().toUpperCase().equals("METRIC")) {
				packNoteLine.setDeliveredAmount(0);
			}//if


			// If Unique Pool Items (& Packs) are not to be delivered, they cannot have an outstanding dispatched quantity!
			if ((fillDeliveredAmount == 0 || fillDeliveredAmount == 1) && hasUniqueBundles && packNoteLine.getProduct().isUniquePoolItem() && (packNoteLine.getProduct().isPack() || packNoteLine.getProduct().getPackingAmount() > 1)) {
				packNoteLine.setDeliveredAmount(0);
			}//if
			checkCOGandSetDelCOGQty(packNoteLine, plpc);


			if (pnlNeedsToBeAdded) {
				addOrChangeExistingPNL(packNote, packNoteLine);
			} else {
				if (processedDelVars.size() > 0) {
					// When the line is not added, soil counts with subtype 2 or 3 are detached
					// from the packing note.
					for (Object delVarRS : processedDelVars) {
						DeliveryVariations delVar = (DeliveryVariations) delVarRS;
						if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 2 || delVar.getSoilCountSubType() == 3)) {
							delVar.setPackingNote(null);
						}
					}//for

					return processedDelVars;
				}
			}
			return processedDelVars;
		} catch (ProcessCancelledException pce) {
			// Cancellation is rethrown so it is not swallowed by the generic handler below.
			throw pce;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Packing_note"));
			return null;
		}
	}

	/**
	 * Overrides the delivered amount by the fillDeliveredAmount setting, 0 to 3. Any other value
	 * leaves the line as it is. This must run after the line's to-be-delivered amount is set,
	 * because modes 1 and 3 copy it.
	 */
	private void calculateDeliveredAmountForPNL(PackingNote packNote, PackingNoteLine packNoteLine, ProductListPerCustomer plpc) {

		if (fillDeliveredAmount == 0) {
			// If Unique Pool Items (& Packs) are not to be delivered, they cannot have an outstanding dispatched quantity!
			if (packNoteLine.getProduct().isUniquePoolItem() || (packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() && settingForcePickingFromStock == 1)) {
				packNoteLine.setDeliveredAmount(0);
			}//if
		} else if (fillDeliveredAmount == 1) {
			if (packNoteLine.getProduct().isUniquePoolItem()) {
				if (plpc != null) {
					if (plpc.isCodeUniquely()) {
						packNoteLine.setDeliveredAmount(0);
					} else {
						packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
						// A non-positive copied amount is set to 0 unless the packing note has
						// origin 3, which keeps a negative amount.
						packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() <= 0 && packNote.getOrigin() != 3 ? 0 : packNoteLine.getDeliveredAmount());
					}
				}
			} else if (packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() && settingForcePickingFromStock == 1) {
				packNoteLine.setDeliveredAmount(0);
			}//if
		} else if (fillDeliveredAmount == 2) {
			packNoteLine.setDeliveredAmount(0);
		} else if (fillDeliveredAmount == 3) {
			if (packNoteLine.getProduct().isUniquePoolItem()) {
				packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
			}
			// For a pack this runs after the unique-pool copy, so a pack that is also a unique
			// pool item ends with 0.
			if (packNoteLine.getProduct().isPack()) {
				packNoteLine.setDeliveredAmount(0);
			}

		}//if

	}

	/**
	 * Rounds a positive amount to a whole number of bundles. With bundleRoundMethod 1 or higher it
	 * rounds half up, so for bundles of 10, 14 gives 10 and 15 gives 20. Method 1 also never
	 * rounds down to zero bundles, so 3 gives 10 there, while method 2 and higher give 0 for 3.
	 * Below 1 the amount goes to a multiple of the bundle size through ABSUtil.
	 */
	private int calculateDelAmountBasedOnBundleQty(int delAmount, int stdPackAmount) {
		if (bundleRoundMethod >= 1) {
			int bundlesNr = delAmount / stdPackAmount;
			int difference = delAmount % stdPackAmount;
			// Compared with a floating half so that odd bundle sizes round correctly: with bundles
			// of 5, a remainder of 2 stays below 2.5 and rounds down, while 3 rounds up.
			if (difference >= stdPackAmount / 2.0 || (bundleRoundMethod == 1 && bundlesNr == 0)) {
				bundlesNr++;
			}
			delAmount = bundlesNr * stdPackAmount;
		} else {
			delAmount = (int) ABSUtil.getMultipleOfBiggerThan(stdPackAmount, delAmount);
		}
		return delAmount;
	}

    /**
     * Nets the rent-quantity variations of one packing note line and applies the result. A net
     * reduction is matched against the soil count. A net increase is put on the line, or stored as
     * an adjustment when settlement is active. Returns the net amount, or 0 when the list is empty
     * or nets to zero. The list may be reordered, shrunk or extended.
     */
    public int processRentalQuantityAdjustments(int soilAmount, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList<DeliveryVariations> processedDelVars, ProductListPerCustomer plpc)
            throws ServerArchipelException {

        if (processedDelVars == null || processedDelVars.isEmpty()) {
            return 0;
        }

        int rentalQuantityAmount = 0;
        ReasonCode negReasonCode = null;
        ReasonCode negAdjustmentReasonCode = null;
        String negReference = null;
        ReasonCode posReasonCode = null;
        ReasonCode posAdjustmentReasonCode = null;
        String posReference = null;
        int posAmount = 0;
        Date chargeStartDate = null;
        PlantDepartment pd = null;
        // For LLG customers the list keeps its incoming order, so the first negative variation
        // found, which supplies the reason and reference, depends on the caller's order.
        if (!isCustomerLLG) {
            Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
        }
        Iterator it = processedDelVars.iterator();
        DeliveryVariations delVarFound = null;
        ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<DeliveryVariations>();
        ArrayList negDelVars = new ArrayList();
        while (it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();
            if (delVar.isUpdateRentQty() && !delVar.isAddToExistingPN()
                    && (!hasRelatedLoanBilling || delVar.getAmount() < 0)) {
                rentalQuantityAmount += delVar.getAmount();
                if (delVar.getAmount() < 0) {
                    negDelVars.add(delVar);
                    // Reason and reference come from the first negative variation after sorting.
                    // chargeStartDate keeps the latest start date among all negative variations.
                    if (negAdjustmentReasonCode == null) {
                        negAdjustmentReasonCode = delVar.getAdjustmentReason();
                        negReasonCode = delVar.getReasonCode();
                        negReference = delVar.getReference();
                        delVarFound = delVar;
                    }
                    if (delVar.getChargeStartDate() != null) {
                        chargeStartDate = ABSUtil.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    }
                }
                // Because posAdjustmentReasonCode is tested for null, only the first positive
                // variation is ever taken. delVarFound points to it when present, and otherwise to
                // the first negative one.
                if ((posAdjustmentReasonCode == null) && (delVar.getAmount() > 0) && ((posAmount < delVar.getAmount()))) {
                    posAdjustmentReasonCode = delVar.getAdjustmentReason();
                    posReasonCode = delVar.getReasonCode();
                    posReference = delVar.getReference();
                    posAmount = delVar.getAmount();
                    delVarFound = delVar;
                }
                if ((pd == null)
                        && (delVar.getPlantDepartment() != null)) {
                    pd = delVar.getPlantDepartment();
                }
            } else {
                // Variations that do not change the rent quantity are kept as soil-count input
                // only if they come from origin 1 or carry inventory trigger 11.
                if ((delVar.getOrigin() == 1)
                        || ((delVar.getReasonCode() != null)
                        && (delVar.getReasonCode().getInventoryTrigger() == 11))) {
                    soilCountDelVars.add(delVar);
                }
            }
        }
        if (rentalQuantityAmount == 0) {
            return 0;
        }
        int addToVarAmount = 0;
        int quantity = 0;
        DeliveryVariations delVars = new DeliveryVariations();
        if (rentalQuantityAmount < 0) {
            if (soilAmount == 0 && plpc.getSoilCountMethod() > 0) {
                int qtyRemoved = 0;

                // With no soil count but a soil-count method in use, rent reductions cannot be
                // matched against counted goods. They are removed from the list and taken off the
                // delivered amount, except soil-count variations of subtype 1, 4, 5 or 7. The
                // filter mirrors the summing condition of the first loop. The removed quantity is
                // also subtracted from the running total; if nothing remains, that removed
                // quantity is returned.
                Iterator it1 = processedDelVars.iterator();
                while (it1.hasNext()) {
                    DeliveryVariations delVar = (DeliveryVariations) it1.next();
                    if ((delVar.getOrigin() == 1)
                            && ((delVar.getSoilCountSubType() == 1) || (delVar.getSoilCountSubType() == 7) || (delVar.getSoilCountSubType() == 4) || (delVar.getSoilCountSubType() == 5)) || (!delVar.isUpdateRentQty()) || delVar.isAddToExistingPN() || (hasRelatedLoanBilling && delVar.getAmount() >= 0)) {
                        continue;
                    }
                    qtyRemoved += delVar.getAmount();
                    it1.remove();
                }
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - qtyRemoved);
                rentalQuantityAmount -= qtyRemoved;
                // A cog quantity is only kept in step with the delivered amount when one is
                // already set.
                if (packNoteLine.getDeliveredCogQty() > 0) {
                    packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
                }
                if (rentalQuantityAmount == 0) {
                    return qtyRemoved;
                }
            }
            if (soilAmount == 0 && plpc.getSoilCountMethod() == 0) {
                quantity = rentalQuantityAmount;
            } else {
                // Sum of soil count, net rent change and the no-charge rejected and shortage
                // quantities. If it is not negative, the soil count covers the reduction: the full
                // reduction is applied and the remainder becomes the line's variation amount.
                // Example: soil 10, reduction -4, no-charge 0 gives a variation amount of 6.
                if ((soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage()) >= 0) {
                    addToVarAmount = (soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    quantity = rentalQuantityAmount;
                    packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                } else {
                    if (((soilAmount > rentalQuantityAmount) && (rentalQuantityAmount >= 0)) || ((soilAmount + rentalQuantityAmount) > 0 && (rentalQuantityAmount < 0))) {
                        quantity = rentalQuantityAmount;
                        packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    } else {
                        // The reduction exceeds what was counted, so only the counted quantity is
                        // applied now. The uncovered rest is carried forward as new origin-4
                        // variations dated one day after delivery, and createDelVarForRQA is set.
                        quantity = -soilAmount;

                        if (hasRelatedLoanBilling) {
                            Iterator it2 = negDelVars.iterator();
                            // qty starts as the soil count and is used up by each negative
                            // variation in sorted order. Each copy carries the part of its
                            // variation that qty could not cover; only copies that are still
                            // negative are added. Example: soil 3 with variations -2 and -5 gives
                            // copies of +1 (not added) and -4 (added).
                            int qty = soilAmount;
                            ReasonCode adjustmentReasonCode = null;
                            ReasonCode reasonCode = null;
                            int minNegAmount = 0;
                            while (it2.hasNext()) {
                                DeliveryVariations delVar = (DeliveryVariations) it2.next();
                                DeliveryVariations delVarNew = delVar.makeCopy();
                                delVarNew.setID(-1L);
                                chargeStartDate = null;
                                if (delVar.getChargeStartDate() != null) {
                                    chargeStartDate = ABSUtil.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                                }
                                delVarNew.setAmount(qty + delVar.getAmount()
                                        + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                                delVarNew.setCauseNote(packNote);
                                delVarNew.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
                                delVarNew.setFixedAmount(false);
                                delVarNew.setOrigin(4);
                                delVarNew.setPackingNote(null);
                                reasonCode = delVar.getReasonCode();
                                adjustmentReasonCode = delVar.getAdjustmentReason();
                                minNegAmount = delVar.getAmount();
                                delVarNew.setReasonCode(reasonCode);
                                delVarNew.setAdjustmentReason(adjustmentReasonCode);
                                delVarNew.setProcessed(false);
                                delVarNew.setUpdateRentQty(adjustmentReasonCode != null);
                                delVarNew.setChargeStartDate(chargeStartDate);
                                if (delVarNew.getAmount() < 0) {
                                    reasonCode = null;
                                    adjustmentReasonCode = null;
                                    minNegAmount = 0;

                                    processedDelVars.add(delVarNew);
                                }
                                // Once a variation uses up the rest of qty, qty stays at zero, so
                                // every later copy carries its full amount plus the no-charge
                                // quantities.
                                if ((qty + delVar.getAmount()) <= 0) {
                                    qty = 0;
                                    continue;
                                }
                                qty += delVar.getAmount();
                            }
                        } else {
                            delVars.setID(-1L);
                            delVars.setAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                            delVars.setCauseNote(packNote);
                            delVars.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
                            delVars.setDistributionPoint(packNote.getDistributionPoint());
                            delVars.setProduct(packNoteLine.getProduct());
                            delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
                            delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
                            delVars.setFixedAmount(false);
                            delVars.setOrigin(4);
                            delVars.setPackingNote(null);
                            delVars.setProcessed(false);
                            delVars.setReference(negReference);
                            delVars.setReasonCode(negReasonCode);
                            delVars.setAdjustmentReason(negAdjustmentReasonCode);
                            delVars.setUpdateRentQty(negAdjustmentReasonCode != null);
                            delVars.setChargeStartDate(chargeStartDate);
                            delVars.setPlantDepartment(pd);
                            processedDelVars.add(delVars);
                        }
                        createDelVarForRQA = true;
                    }
                }
            }
        } else if (rentalQuantityAmount > 0) {
            addToVarAmount = rentalQuantityAmount;

            if (!settlementActive) {
                packNoteLine.setUpdateRentQty(rentalQuantityAmount);
                packNoteLine.setAdjustmentReason(posAdjustmentReasonCode);
            }
            quantity = rentalQuantityAmount;

        }
        long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
        if (quantity < 0) {
            computeRentalQuantityAdjustments(packNote, packNoteLine, processedDelVars, soilCountDelVars, plpdpID, false);
        } else if (quantity >= 0 && settlementActive) {
            RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
            rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
            rentalQtyAdjustment.setAdjustmentDate(new Date(System.currentTimeMillis()));
            rentalQtyAdjustment.setQuantity(quantity);
            if (rentalQuantityAmount < 0) {
                rentalQtyAdjustment.setReasonCode(negAdjustmentReasonCode != null ? negAdjustmentReasonCode : negReasonCode);
                rentalQtyAdjustment.setRemark(negReference);
            } else {
                rentalQtyAdjustment.setReasonCode(posAdjustmentReasonCode != null ? posAdjustmentReasonCode : posReasonCode);
                rentalQtyAdjustment.setRemark(posReference);
            }
            rentalQtyAdjustment.setDeliveryVariation(delVarFound);

            long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
            if (rqaID > 0) {
                rentalQtyAdjustment.setID(rqaID);
                pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);

                // Add to the stored quantity rather than replace it, so repeated runs for the same
                // key accumulate.
                rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
                rentalQtyAdjustment.setDeliveryVariation(delVarFound);
                if (rentalQuantityAmount < 0) {
                    rentalQtyAdjustment.setRemark(negReference);
                } else {
                    rentalQtyAdjustment.setRemark(posReference);
                }
                pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
            } else {
                rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
            }
            if (packNoteLine.getRqaIDS() == null) {
                packNoteLine.setRqaIDS(new ArrayList());
            }
            packNoteLine.getRqaIDS().add(rqaID);
        }
        return rentalQuantityAmount;
    }

    /**
     * Variant that sums negative and positive rent-quantity variations separately instead of
     * netting them, and returns their combined total. Unlike the other method, it ignores
     * isAddToExistingPN and hasRelatedLoanBilling when summing, and always sorts the list first.
     */
    public int processRentalQuantityAdjustmentsSplitUp(int soilAmount, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList<DeliveryVariations> processedDelVars,
            ProductListPerCustomer plpc)
            throws ServerArchipelException {

        if (processedDelVars == null || processedDelVars.isEmpty()) {
            return 0;
        }
        Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
        int negrentalQuantityAmount = 0;
        int posrentalQuantityAmount = 0;
        ReasonCode negReasonCode = null;
        ReasonCode posReasonCode = null;
        ReasonCode dvRC = null;
        Date chargeStartDate = null;
        ArrayList<DeliveryVariations> negDelVars = new ArrayList<>();
        ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<>();
        for (DeliveryVariations delVar : processedDelVars) {
            if (delVar.isUpdateRentQty()) {
                if (delVar.getAmount() < 0) {
                    negrentalQuantityAmount += delVar.getAmount();
                }

                if (delVar.getAmount() > 0) {
                    posrentalQuantityAmount += delVar.getAmount();
                }

                if (delVar.getAmount() < 0) {
                    if (negReasonCode == null) {
                        negReasonCode = delVar.getAdjustmentReason();
                    }
                    if (delVar.getChargeStartDate() != null) {
                        chargeStartDate = ABSUtil.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    }
                    negDelVars.add(delVar);
                }

                if (posReasonCode == null) {
                    if (delVar.getAmount() > 0) {
                        posReasonCode = delVar.getAdjustmentReason();
                        dvRC = delVar.getReasonCode();
                    }
                }
            } else if ((delVar.getAmount() > 0)
                    && ((delVar.getOrigin() == 1)
                    || ((delVar.getReasonCode() != null)
                    && (delVar.getReasonCode().getInventoryTrigger() == 11)))) {
                soilCountDelVars.add(delVar);
            }
        }

        if ((negrentalQuantityAmount == 0) && (posrentalQuantityAmount == 0)) {
            return 0;
        }
        if (negrentalQuantityAmount < 0) {
            if ((soilAmount == 0) && (plpc.getSoilCountMethod() > 0)) {
                int qtyRemoved = 0;

                Iterator it1 = processedDelVars.iterator();
                while (it1.hasNext()) {
                    DeliveryVariations delVar = (DeliveryVariations) it1.next();
                    if (((delVar.getOrigin() == 1)
                            && ((delVar.getSoilCountSubType() == 1) || (delVar.getSoilCountSubType() == 7) || (delVar.getSoilCountSubType() == 4) || (delVar.getSoilCountSubType() == 5))) || (!delVar.isUpdateRentQty()) || delVar.isAddToExistingPN() || delVar.getAmount() >= 0) {
                        continue;
                    }
                    qtyRemoved += delVar.getAmount();
                    it1.remove();
                }
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - qtyRemoved);
                negrentalQuantityAmount -= qtyRemoved;
            }

            int newDelVar = soilAmount + negrentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
            // A negative newDelVar means the counted quantity does not cover the reductions.
            // Copies of the negative variations carry the rest forward, and the shortfall is
            // subtracted from the delivered amount. Because newDelVar is negative, subtracting it
            // raises the delivered amount.
            if (newDelVar < 0) {
                int qty = soilAmount;

                DeliveryVariations delVarNew = null;
                for (DeliveryVariations delVar : negDelVars) {
                    delVarNew = delVar.makeCopy();
                    delVarNew.setID(-1L);
                    chargeStartDate = null;
                    if (delVar.getChargeStartDate() != null) {
                        chargeStartDate = ABSUtil.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    }
                    delVarNew.setAmount(qty + delVar.getAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    delVarNew.setCauseNote(packNote);
                    delVarNew.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
                    delVarNew.setFixedAmount(false);
                    delVarNew.setOrigin(4);
                    delVarNew.setPackingNote(null);
                    delVarNew.setProcessed(false);
                    delVarNew.setChargeStartDate(chargeStartDate);
                    if (delVarNew.getAmount() < 0) {
                        processedDelVars.add(delVarNew);
                    }
                    if ((qty + delVar.getAmount()) <= 0) {
                        qty = 0;
                        continue;
                    }
                    qty += delVar.getAmount();
                }

                createDelVarForRQA = true;
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - newDelVar);
            } else {
                packNoteLine.setVariationAmount(newDelVar);
            }
            // The delivered amount is clamped at zero after the adjustments above.
            if (packNoteLine.getDeliveredAmount() < 0) {
                packNoteLine.setDeliveredAmount(0);
            }
            if (packNoteLine.getDeliveredCogQty() > 0) {
                packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
            }
            long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);

            computeRentalQuantityAdjustments(packNote, packNoteLine, processedDelVars, soilCountDelVars, plpdpID, true);
        }

        if (posrentalQuantityAmount > 0) {
            packNoteLine.setUpdateRentQty(posrentalQuantityAmount);
            packNoteLine.setAdjustmentReason(posReasonCode);

            if (ssDeliveryVarReason != 0 && hasPhaseInOutPlpcModule) {
                long reasonCodePhaseOutID = -1L;

                // Without a configured phase-in/out reason code the ID stays -1. No reason code
                // then matches unless one has ID -1, so no adjustments are created.
                try {
                    reasonCodePhaseOutID = HelperService.getIDByCode("REASONCODE", "PHASEINOUTPRODUCTS", "REASONCODE_ID", String.valueOf("Y"));
                } catch (ExhaustedResultSetException ex) {
                    ExceptionHandlerServer.addToLogOnly(res.getString("msgWarningNoReasonCodePhaseInoutProductToProcessRqa"));
                }

                // Phase-in/out adjustments are only created when the first positive variation
                // carries that reason, either as its adjustment reason or as its reason code. Then
                // each variation with that reason code gets its own adjustment.
                if ((posReasonCode != null && posReasonCode.getID() == reasonCodePhaseOutID) || (dvRC != null && dvRC.getID() == reasonCodePhaseOutID)) {
                    long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
                    for (DeliveryVariations dv : processedDelVars) {
                        if (dv.getReasonCode() != null && dv.getReasonCode().getID() == reasonCodePhaseOutID) {
                            createRentalQuantityAdjustment(plpdpID, dv.getAmount(), dv.getAdjustmentReason(), dv.getReference(), dv.getID(), dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().isSampleIssue() : false, dv.getChargeStartDate(), packNote.getDeliveryDate(), packNoteLine, dv.getOrigin(), packNote.getDeliveryDate(), packNote.getDeliveryDate(), rentalqtyadjsplitup, true, 0);
                        }
                    }
                }
            }

        }
        return negrentalQuantityAmount + posrentalQuantityAmount;
    }

    // Looks up the product list entry of the distribution point for this line, creating it when it does not exist yet.
    private long determineProductListPerDistributionPoint(PackingNote packNote, PackingNoteLine packNoteLine)
            throws ServerArchipelException {
        // -1 means no entry exists for this distribution point, product, size and finishing
        // method. In that case one is created with sequence max + 1 and a standard delivery line
        // is added for it.
        long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
        if (plpdpID == -1L) {
            ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
            plpdp.setProduct(packNoteLine.getProduct());
            plpdp.setSizeDefinition(packNoteLine.getSizeDefinition());
            plpdp.setFinishingMethod(packNoteLine.getFinishingMethod());
            plpdp.setDistributionPoint(packNote.getDistributionPoint());
            plpdp.setOrderingMethod((byte) 2);
            plpdp.setHolydayUsageFactor(100);
            int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(packNote.getDistributionPoint().getID()) + 1;
            // The sequence is narrowed to short, so values above 32767 wrap.
            plpdp.setCountSequence((short) seq);

            pdProductListPerDistributionPoint.create(plpdp);

            plpdpID = plpdp.getID();

            pdStandardDeliveryLine.createNotExistingSDL(plpdpID, packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
        }
        return plpdpID;
    }

	/**
	 * Pairs positive soil-count amounts with delivery variations and creates one rental quantity
	 * adjustment per matched portion. Each side is consumed step by step until either list runs
	 * out.
	 */
	private void computeRentalQuantityAdjustments(PackingNote packNote, PackingNoteLine packNoteLine, ArrayList<DeliveryVariations> processedDelVars, ArrayList<DeliveryVariations> soilCountDelVars,long plpdpID,boolean rentalqtyadjsplitup) throws ServerArchipelException{
		int scIdx = 0, dvIdx = 0, scQty = 0, dvQty = 0;
		int mQty = 0;
		int alReadyProcessedQuantities = 0;
		boolean soilRead = false, dvRead = false;
		DeliveryVariations soilCountDelVar = null, dv = null;
		
		// Negative soil counts are not matched on their own. Their sum is kept in soilnegative and
		// offset against the first positive soil counts read.
		ArrayList<DeliveryVariations> onlyPozitiveDelVars = new ArrayList<DeliveryVariations>();
		int soilnegative = 0;
		
		for(DeliveryVariations delVar : soilCountDelVars){
			if(delVar.getAmount() < 0){
				soilnegative = soilnegative + delVar.getAmount();
				continue;
			}
			onlyPozitiveDelVars.add(delVar);
		}
		
		ArrayList<DeliveryVariations> delVarsForUpdRQA = new ArrayList<DeliveryVariations>();
		for(DeliveryVariations d : processedDelVars){
			// Only variations of origin 1, and negative rent-updating variations that do not add
			// to an existing packing note, can drive an adjustment.
			if(d.getOrigin() == 1 || (d.isUpdateRentQty() && d.getAmount() < 0 && !d.isAddToExistingPN()))
				delVarsForUpdRQA.add(d);
		}
		
		soilCountDelVars = onlyPozitiveDelVars;

		while(scIdx < soilCountDelVars.size() && dvIdx < delVarsForUpdRQA.size()){
			if(!soilRead){
				soilCountDelVar = soilCountDelVars.get(scIdx);
				scQty = soilCountDelVar.getAmount();
				soilRead = true;
				// While a negative remainder is open, the soil quantity becomes that running
				// remainder. For example, negatives of -4 and a soil count of 3 give a remainder
				// of -1.
				if(soilnegative < 0){
					soilnegative += scQty;
					scQty = soilnegative;
				}
				if(!(soilnegative < 0) || (scIdx == soilCountDelVars.size() - 1)){
				} else {
					continue;
				}
			}

			if(!dvRead){
				dv = delVarsForUpdRQA.get(dvIdx);
				// Skips variations that cannot produce an adjustment: those that do not update
				// rent quantity, those without a stored ID, and, with related loan billing,
				// non-negative ones.
				while(     (!dv.isUpdateRentQty() || 
							dv.getID() <= 0 ||
							(hasRelatedLoanBilling && (dv.getAmount() >= 0)) 
				) && dvIdx < delVarsForUpdRQA.size()){
					dvIdx++;
					if(dvIdx < delVarsForUpdRQA.size() && soilCountDelVar.getProduct().getID() == dv.getProduct().getID() && soilCountDelVar.getSizeDefinition().getID() == dv.getSizeDefinition().getID() && soilCountDelVar.getFinishingMethod().getID() == dv.getFinishingMethod().getID())
						dv = delVarsForUpdRQA.get(dvIdx);
				}
				// With no usable variation left, the remaining soil counts produce no adjustments.
				if(dvIdx == delVarsForUpdRQA.size()) return;

				dvRead = true;
				dvQty = dv.getAmount();
			}

			// Takes the smaller portion of the two, because delivery amounts here are negative and
			// soil amounts positive. For example, dvQty -5 and scQty 3 give mQty -3. The soil
			// count is then used up and the variation keeps -2.
			if(dvQty >= -scQty) mQty = dvQty; else mQty = -scQty; 

			boolean dvAdjustmentLLG = isCustomerLLG && dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger()== 2;
			createRentalQuantityAdjustment(plpdpID, mQty, dv.getAdjustmentReason(), dv.getReference(), dv.getID(),
											dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().isSampleIssue() : false, 
											dv.getChargeStartDate(), soilCountDelVar.getOrigin() == 3 ? soilCountDelVar.getDeliveryDate() : soilCountDelVar.getSoilCountDate(), packNoteLine, dv.getOrigin(),dvAdjustmentLLG ? packNote.getDeliveryDate() : dv.getDeliveryDate(),dv.getDeliveryDate(),rentalqtyadjsplitup,false,alReadyProcessedQuantities);
			
			// Running total of the quantities passed so far. It is handed on so the loan check in
			// createRentalQuantityAdjustment can account for earlier portions of this same run.
			alReadyProcessedQuantities = alReadyProcessedQuantities + mQty;
			if (mQty == -scQty) {scIdx++; soilRead = false;} else scQty += mQty;
			if (mQty == dvQty) {dvIdx++; dvRead = false;} else dvQty -= mQty;
		}
	}

	/**
	 * Creates an adjustment, or adds to the existing one that getUnique finds. The resulting ID is
	 * always recorded on the packing note line unless quantity is zero.
	 */
	private void createRentalQuantityAdjustment(long plpdpID, int quantity, ReasonCode reasonCode, String reference, long delVarID, boolean sampleItem, Date chargeStartDate, Date soilCountDate, PackingNoteLine packNoteLine, int origin,Date deliveryDate,Date originalDeliveryDate,boolean rentalqtyadjsplitup,boolean phaseInLinenORS,int alReadyProcessedQuantities) throws ServerArchipelException {
		// A zero portion creates no record and adds no ID to the line.
		if(quantity == 0) return;

		boolean dvAdjustmentLLG = isCustomerLLG && reasonCode != null && reasonCode.getInventoryTrigger()==2;
		Date adjustmentDate = null;
		Date currentDate = new Date(System.currentTimeMillis());

		//set the adjustment date:
		//split-up adjustments use today
		//without a charge start date, scanning and LLG adjustments use the delivery date, others the soil count date (or today)
		//otherwise the later of the charge start date and the soil count date (or today)
		if(rentalqtyadjsplitup){
			adjustmentDate = currentDate;
		}else{
		
		if(chargeStartDate == null){
		if(origin == 3 || dvAdjustmentLLG){
			adjustmentDate = deliveryDate;
		}else{
			if(soilCountDate == null)
				adjustmentDate = currentDate;
			else
				adjustmentDate = soilCountDate;
		}
		
		}else{
			if(soilCountDate == null)
				adjustmentDate = ABSUtil.getMaxDateAcceptNull(currentDate, chargeStartDate);
			else
				adjustmentDate = ABSUtil.getMaxDateAcceptNull(soilCountDate, chargeStartDate);
		}
		}
		
		
		RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
		rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
		// Phase-in adjustments always take the delivery date, overriding the rule above.
		rentalQtyAdjustment.setAdjustmentDate(phaseInLinenORS ? deliveryDate : adjustmentDate);
		rentalQtyAdjustment.setQuantity(quantity);
		rentalQtyAdjustment.setReasonCode(reasonCode);
		rentalQtyAdjustment.setRemark(reference);
		rentalQtyAdjustment.setOrigin(reasonCode != null && reasonCode.getInventoryTrigger() == 3 ? 2 : 0);
		rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
		rentalQtyAdjustment.setSampleItem(sampleItem);
		long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
		int totalLoanRQAs = 0;
		
		// For loan adjustments, fetches the loan quantity already held by the customer for this
		// product, size and finishing method. A negative correction below is capped by that
		// quantity.
		if(rentalQtyAdjustment.getOrigin() == 2 ){
			pdProductListPerDistributionPoint.loadInfo(rentalQtyAdjustment.getProductListPerDistributionPoint());
			long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID());
			totalLoanRQAs = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
					customerID,
					rentalQtyAdjustment.getProductListPerDistributionPoint().getProduct().getID(),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getSizeDefinition().getID(),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getFinishingMethod().getID(), 
					rentalqtyadjsplitup ? currentDate :ABSUtil.getMaxDateAcceptNull((chargeStartDate != null) ? chargeStartDate : originalDeliveryDate, adjustmentDate),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID(),
					2,
					false
			);
		}
		
		if(rqaID > 0){
			rentalQtyAdjustment.setID(rqaID);
			pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
			// an adjustment already exists: add the amount to the existing one
			rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
			rentalQtyAdjustment.setRemark(reference);
			
			// a negative loan correction beyond the loan quantity is reduced; the original quantity is appended to the remark
			if(rentalQtyAdjustment.getOrigin() == 2 && rentalQtyAdjustment.getQuantity() < 0 && totalLoanRQAs + rentalQtyAdjustment.getQuantity() - alReadyProcessedQuantities < 0){
					rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + rentalQtyAdjustment.getQuantity()) ;
					rentalQtyAdjustment.setQuantity(rentalQtyAdjustment.getQuantity() + totalLoanRQAs * -1);
			}else{
					rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
			}
			
			pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
		} 
		else{
			// a new negative loan correction is limited to the loan quantity; the original quantity is appended to the remark
			if(totalLoanRQAs != 0){
					if(rentalQtyAdjustment.getOrigin() == 2 && 
						rentalQtyAdjustment.getQuantity() < 0 && 
					totalLoanRQAs + rentalQtyAdjustment.getQuantity() < 0 ){
							rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + rentalQtyAdjustment.getQuantity()) ;
							rentalQtyAdjustment.setQuantity(totalLoanRQAs * -1);
					}

			}
			rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
		}

		if(packNoteLine.getRqaIDS() == null)
			packNoteLine.setRqaIDS(new ArrayList<Long>());
		packNoteLine.getRqaIDS().add(rqaID);
	}	
	
	
	/**
	 * Sets the line's standard amount and always returns true. Without a delivery scheme the
	 * amount is 0.
	 */
	private boolean calculateStdAmounts(PackingNoteLine packNoteLine, StandardDeliveryLine stdDelHistory, Date deliveryDate, Department department, ArrayList<HelperDay> helperDates, boolean includeHolidayUsageFactor, ProductListPerCustomer plpc) throws ServerArchipelException {
		int totalAmount = 0, dayNo, stdDelAmount;
		
		if(stdDelHistory.getDeliveryScheme()==null){
			packNoteLine.setStandardAmount(0);
			return true;
		}
		
		dayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
		
		// Definition 1 uses only the weekday of the delivery date. Any other definition sums over
		// helperDates.
		if(department.getCustomer().getStandardQtyDefinition() == 1){
			stdDelAmount = getStdAmountPerDay(stdDelHistory.getAllAmounts(), dayNo);
			if(includeHolidayUsageFactor)
				stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / (double)100);

			if(stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated())
				stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * department.getOccupancy() / (double)100);
			if(hasFillPercentage){
				// Defaults to 100%. The customer-specific value comes first, then plant settings.
				// A failed plant lookup is only logged and the default stays in force.
				long fillPercentage = 100;
				if(plpc != null && plpc.getSpecificFillPercentage()!= null){
					fillPercentage = plpc.getSpecificFillPercentage();
				}else{
					PlantProductSettings pps = null;
					if(plpc != null) try {
						pps = pdPlantProductSettings.getUnique(session.getCurrentBusinessUnit().getPlant().getID(), plpc.getProduct().getID());
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
					if(pps != null && pps.getFillPercentage() != null){
						fillPercentage = pps.getFillPercentage();
					}
				}
				stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * fillPercentage / (double)100);
			}
			
			packNoteLine.setStandardAmount(stdDelAmount);
		}else{	
			
			for(HelperDay hd : helperDates){
				int status = hd.closeStatus;
				stdDelAmount = getStdAmountPerDay(stdDelHistory.getAllAmounts(), ABSUtil.getABSDayOfWeek(hd.date));				
				switch(status){
				// Status 5 counts like a normal day. Statuses without a case keep the full amount.
				case 0: // Normal day
				case 5:
					break;
				case 1: // Day off
					stdDelAmount = 0;
					break;
				case 2: // Special day - use holyday usage factor
					stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / (double)100);
					break;
				}
				// The holiday factor is applied to the delivery day itself only when that day has
				// status 0, so it is never applied twice to a special day.
				if(includeHolidayUsageFactor && ABSUtil.compareSQLDates(deliveryDate, hd.date) == 0 && status == 0)
					stdDelAmount = (int)ABSUtil.roundUp(stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / (double)100);
				totalAmount += stdDelAmount;	
			}
			
			// Occupancy is applied once, to the total, and not per day.
			if(stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated()) totalAmount = (int)ABSUtil.roundUp(totalAmount * department.getOccupancy() / (double)100);
			packNoteLine.setStandardAmount(totalAmount);
		}

		return true;
	}
	
	/**
	 * Returns the amount of the first entry for the given day number, or 0 when none matches or
	 * the list is null or empty.
	 */
	private int getStdAmountPerDay(ArrayList<AmountPerDay> amountsPerDay, int dayNo){
		AmountPerDay amountPerDay;
		if(amountsPerDay == null || amountsPerDay.isEmpty()) return 0;
		for(Iterator iterator = amountsPerDay.iterator(); iterator.hasNext(); ) {
			amountPerDay = (AmountPerDay)iterator.next();
			if(amountPerDay.getDayNumber() == dayNo) return amountPerDay.getAmount();
		}
		return 0;
	}
	
	@SuppressWarnings("unused")
	private boolean isSDLDelivered(ArrayList<AmountPerDay> amountsPerDay, int dayNo){
		AmountPerDay amountPerDay;
		if(amountsPerDay == null || amountsPerDay.isEmpty()) return false;
		for(Iterator iterator = amountsPerDay.iterator(); iterator.hasNext(); ) {
			amountPerDay = (AmountPerDay)iterator.next();
			if(amountPerDay.getDayNumber() == dayNo) return true;
		}
		return false;
	}
	
	/**
	 * Moves the matching variations out of toProcessDelVars (the caller's list is modified), marks
	 * them processed on this packing note and returns them. The line's replacement and no-charge
	 * quantities are set even when nothing matches.
	 */
	private ArrayList<DeliveryVariations> calculateReplaceShortageRejectedAmount(PackingNote packNote,PackingNoteLine packNoteLine, ArrayList toProcessDelVars,boolean delAmountFixedDelAdjustCirc){
		ArrayList<DeliveryVariations> processedDelVars = new ArrayList<DeliveryVariations>();
		if(toProcessDelVars == null || toProcessDelVars.isEmpty()) return processedDelVars;

		Product product = packNoteLine.getProduct();
		SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
		FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
		
		int replaceAmount = 0, shortageAmount = 0, rejectedAmount = 0,replaceLossAmount = 0;
		DeliveryVariations delVar;

		for(Iterator iterator = toProcessDelVars.iterator(); iterator.hasNext();){
			delVar = (DeliveryVariations)iterator.next();

			if(delVar.getOrigin() == 7 ||
				(delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 2 || delVar.getSoilCountSubType() == 3)) ||
				(delAmountFixedDelAdjustCirc && delVar.getOrigin() == 5 && !delVar.isUpdateRentQty())
			){
				// Matching relies on equals of product, size and finishing method, not on IDs.
				if(	delVar.getProduct().equals(product) &&
						delVar.getSizeDefinition().equals(sizeDefinition) &&
						delVar.getFinishingMethod().equals(finishingMethod)){

					//replacements due to department stock loss are counted separately as replace loss
					if(delVar.getOrigin() == 7 && delVar.getSoilCountSubType() == 0){
						replaceAmount = replaceAmount + delVar.getAmount();
					}

					if(delVar.getOrigin() == 7 && delVar.getSoilCountSubType() == 6){
						replaceLossAmount = replaceLossAmount + delVar.getAmount();
					}else if(delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 2){
						shortageAmount = shortageAmount + delVar.getAmount();
					}else if(delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 3){
						rejectedAmount = rejectedAmount + delVar.getAmount();
					}else if(delAmountFixedDelAdjustCirc && delVar.getOrigin() == 5 && !delVar.isUpdateRentQty()){
						// Accumulated in a field, so the total carries over across lines processed
						// by this instance.
						shortageOverdelivery = shortageOverdelivery + delVar.getAmount();
					}

					iterator.remove();
					delVar.setPackingNote(packNote);
					delVar.setProcessed(true);
					processedDelVars.add(delVar);
				}
			}
		}

		packNoteLine.setReplacementQty(replaceAmount);
		packNoteLine.setReplacementLossQty(replaceLossAmount);
		packNoteLine.setNoChargePrevShortage(shortageAmount);
		packNoteLine.setNoChargePrevRejected(rejectedAmount);
		// The replacement quantity counts as not delivered only when deliverSoilAbuseQuantity is
		// 2.
		packNoteLine.setReplaceNoDelQty(deliverSoilAbuseQuantity == 2 ? replaceAmount : 0);

		return processedDelVars;
	}

	/**
	 * Sums soil-count variations (origin 1) of subtypes 0, 1 and 7. Returns 0 when the list is
	 * null or empty.
	 */
	private int calculateSoilAmount(ArrayList<DeliveryVariations> processedDelVars) {
		if(processedDelVars == null || processedDelVars.isEmpty()) return 0;
		int soilAmount = 0;

		for(DeliveryVariations delVar : processedDelVars){
			if(delVar.getOrigin() == 1){
				if(	delVar.getSoilCountSubType() == 1 ||
						delVar.getSoilCountSubType() == 0 || 
						delVar.getSoilCountSubType() == 7) {
					soilAmount += delVar.getAmount();
				}
			}
		}

		return soilAmount;
	}
	
	/**
	 * Sums variations whose reason code has inventory trigger 11. Variations without a reason code
	 * are ignored.
	 */
	private int calculateAmountForLoanCorrection(ArrayList<DeliveryVariations> processedDelVars) {
		if(processedDelVars == null || processedDelVars.isEmpty()) return 0;
		int soilAmount = 0;

		for(DeliveryVariations delVar : processedDelVars){
			if(delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11){
				soilAmount += delVar.getAmount();
			}
		}
		return soilAmount;
	}

	/**
	 * Applies the delivery variations that match this line's product, size and finishing method to
	 * its delivered amount. It removes the variations it consumes from toProcessDelVars and
	 * returns the ones it assigned to packNote.
	 */
	private ArrayList<DeliveryVariations> calculateDeliveredAmount(PackingNote packNote, PackingNoteLine packNoteLine,
			ArrayList<DeliveryVariations> toProcessDelVars, ProductListPerCustomer plpc) throws ServerArchipelException{

		ArrayList<DeliveryVariations> processedDelVars = new ArrayList<>();
		Product product = packNoteLine.getProduct();
		SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
		FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
		boolean delAmountFixedDelAdjustCirc = false;

		if(hasFixedDeliveryAdjustCirc){
				ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint.getPLPD(packNote.getDistributionPoint().getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID());
				// Only an adjust-circulation flag of exactly 1 turns this on; a missing row leaves
				// it off.
				delAmountFixedDelAdjustCirc = plpd != null ?  plpd.getAdjustCircInventory() == 1 : false;
		}

		if(toProcessDelVars != null && !toProcessDelVars.isEmpty()){
            Collections.sort(toProcessDelVars, new MyAmountDeliveryVariationsComparator(isCustomerLLG));
		}

		int varAmount = 0;
		int manualAmount = 0;
		ReasonCode reasonCode = null;
		String reference = null;
		int loanAmount = 0;
		boolean hasManualDV = false;

		DeliveryVariations delVar = null;
		boolean found = false;
		Iterator it = null;
		if(toProcessDelVars != null && toProcessDelVars.size() != 0 ){
			it = toProcessDelVars.iterator();
			while(it.hasNext() && !found){
				delVar = (DeliveryVariations)it.next();
				if( delVar.getOrigin() != 7){
					found = delVar.getProduct().equals(product) 
							&& delVar.getSizeDefinition().equals(sizeDefinition)
							&& delVar.getFinishingMethod().equals(finishingMethod);
				}
			}
		}
		// With no matching variation, the standard amount is delivered and nothing is consumed.
		if( !found ){
			packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount());
			return processedDelVars;
		}
		
		int stockCountQty = 0;
		int normStockLevel = 0;
		int prevDeliveredQty = 0;
		int prevStandardQty = 0;
		
		boolean customerFreeOfCharge = plpc != null ? pdCustomer.isCustomerReturnCleanPerPLPC(plpc.getID()) : false;
		// only process first
		boolean fixedAmount = delVar.isFixedAmount();
		if( fixedAmount ){
			// A fixed variation replaces the standard amount, so the delivered amount becomes
			// varAmount alone.
			packNoteLine.setStandardAmount(0);
		}
		boolean toBeSold = delVar.getReasonCode() == null ? false : delVar.getReasonCode().getInventoryTrigger() == 9;

		// Removes the first matching variation from the caller's list, so later calls for other
		// lines never see it again; the loop below also removes each variation it consumes.
		it.remove();
		int[] prevAmounts = new int[2];
		Date prevLinenOrderingMethodDate = null;
		// --CLEAN TOPIC Adjustment calculation and reasoncode check
		if( 	hasLINENDELIVERYSTABILIZER
				&& 	packNote.getCustomer().getLinenOrderingMethod() == 1
				&&	!delVar.isFixedAmount()
				&& delVar.getStockCountDate() != null){

			prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(packNote.getDistributionPoint().getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID(), delVar.getStockCountDate());
			if( prevAmounts == null){
				prevAmounts = new int[2];
			}
			prevLinenOrderingMethodDate = delVar.getStockCountDate();

			// A reason code is kept only when this variation makes the total negative and is below
			// the running amount. On the first variation varAmount is still 0, so this means a
			// negative amount.
			if( delVar.getReasonCode() != null
					&& delVar.getAmount() + varAmount < 0
					&& delVar.getAmount() < varAmount){
				reasonCode = delVar.getReasonCode();
				reference = delVar.getReference();
			}
			prevStandardQty = prevAmounts[0];
			prevDeliveredQty = prevAmounts[1];

			if( prevStandardQty != 0 && prevDeliveredQty != 0 ){
				// Same correction as in the loop: the gap between the previous standard and
				// delivered amounts is added only when both are non-zero.
				varAmount = varAmount + delVar.getAmount() + prevStandardQty - prevDeliveredQty;
			}else{
				varAmount += delVar.getAmount();
			}
			stockCountQty += delVar.getStockCountQty();
			normStockLevel = delVar.getNormStockLevel();
		// --CLEAN TOPIC Adjustment calculation
		}else{
			if( delVar.getReasonCode() != null
					&& delVar.getAmount() + varAmount < 0
					&& delVar.getAmount() < varAmount){
				reasonCode = delVar.getReasonCode();
				reference = delVar.getReference();
			}
			// Plain assignment is fine because this is the first variation and varAmount is still
			// 0.
			varAmount = delVar.getAmount();
			
			if( hasBM2Excess && delVar.getAmount() > 0 && plpc != null && plpc.getChargeExcess() != 0 
					&& (
							(delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge())
							|| (delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 5 && customerFreeOfCharge)
							)
					){
				packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
			}
			if( delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 4 ){
				packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
			}
			if( delVar.getOrigin() == 3 && delVar.getAmount() > 0 && ((delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() != 11 ) || delVar.getReasonCode() == null ) ){
				manualAmount += delVar.getAmount();
				hasManualDV = true;
			}
			if( delVar.getOrigin() == 3 && delVar.getAmount() != 0 && delVar.getReasonCode() != null && (delVar.getReasonCode().getInventoryTrigger() == 3 || delVar.getReasonCode().getInventoryTrigger() != 11) ){
				loanAmount += delVar.getAmount();
				packNoteLine.setExtraDelivery(loanAmount);
			}
		}
		packNoteLine.setReasonCode(reasonCode);
		packNoteLine.setReference(reference);
		
		delVar.setPackingNote(packNote);
		delVar.setProcessed(true);

		processedDelVars.add(delVar);

		int amount = -1;
		boolean finish = false;
		// Fixed lines ignore the standard amount, which was set to 0 above; otherwise the
		// variation is added to it.
		amount = fixedAmount ? varAmount : varAmount + packNoteLine.getStandardAmount();
		// Walks on from the first match and stops at the first variation for another product, size
		// or finishing method. The list sorted above is expected to keep variations for one line
		// next to each other. The loop also stops once the running amount reaches zero or below.
		while( it.hasNext() && !finish && (amount > 0) ){
			delVar = (DeliveryVariations)it.next();
			if( delVar.getProduct().equals(product) 
					&& delVar.getSizeDefinition().equals(sizeDefinition)
					&& delVar.getFinishingMethod().equals(finishingMethod)){

				if( delVar.getOrigin() == 7 ){
					// Origin 7 variations are skipped but not removed, so they stay in the
					// caller's list unprocessed.
					continue;
				}
				// fixed amounts of other origins are only marked processed and stored
				if( (delVar.isFixedAmount() && delVar.getOrigin() != 3 && delVar.getOrigin() != 6) ){
					try{
						delVar.setProcessed(true);
						pdDeliveryVariations.store(delVar);
					}catch (ServerArchipelException e) {
						// A failed store is only logged, so the packing note still gets generated.
						ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					}
				}else{
					
					// --CLEAN TOPIC Adjustment calculation and reasoncode check
					delVar.setProcessed(true);
					if( 	hasLINENDELIVERYSTABILIZER 
							&& 	packNote.getCustomer().getLinenOrderingMethod() == 1
							&&	!delVar.isFixedAmount()
							&& delVar.getStockCountDate() != null){
						// Previous amounts are fetched again only when the stock count date
						// changes, so variations sharing one date reuse one lookup.
						if( ABSUtil.compareSQLDates(prevLinenOrderingMethodDate, delVar.getStockCountDate()) != 0){
							prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(packNote.getDistributionPoint().getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID(), delVar.getStockCountDate());
							if( prevAmounts == null){
								prevAmounts = new int[2];
							}
							prevLinenOrderingMethodDate = delVar.getStockCountDate();
						}

						prevStandardQty = prevAmounts[0];
						prevDeliveredQty = prevAmounts[1];

						if( prevStandardQty != 0 && prevDeliveredQty != 0 ){
							if( delVar.getReasonCode() != null
									&& delVar.getAmount() + varAmount < 0
									&& delVar.getAmount() < varAmount){
								reasonCode = delVar.getReasonCode();
								reference = delVar.getReference();
							}
							// Adds the gap between the previous standard and delivered amounts,
							// for example 12 standard and 9 delivered adds 3. This happens only
							// when both are non-zero.
							varAmount = varAmount + delVar.getAmount() + prevStandardQty - prevDeliveredQty;
						}else{
							if( delVar.getReasonCode() != null
									&& delVar.getAmount() + varAmount < 0
									&& delVar.getAmount() < varAmount){
								reasonCode = delVar.getReasonCode();
								reference = delVar.getReference();
							}
							varAmount += delVar.getAmount();
						}
						stockCountQty += delVar.getStockCountQty();
						normStockLevel = delVar.getNormStockLevel();

						delVar.setPackingNote(packNote);
						processedDelVars.add(delVar);

					}else{
						// --CLEAN TOPIC Adjustment calculation

						int newVariationAmount = delVar.getAmount() + varAmount ;
						int calculatedDeliveredAmount = 0;
						int deliveredAmount = fixedAmount ? newVariationAmount : newVariationAmount + packNoteLine.getStandardAmount();

						// Takes the extra-delivery (loan) amount off only while the delivered
						// amount stays under standard plus the manual additions.
						if( hasRelatedLoanBilling && manualAmount != 0 && deliveredAmount < packNoteLine.getStandardAmount() + manualAmount){
							calculatedDeliveredAmount = deliveredAmount - packNoteLine.getExtraDelivery();
						}	
						// For distribution points that adjust circulating inventory, only the
						// deviation from the standard amount counts. A negative result lets the
						// reason code below be kept.
						if( delAmountFixedDelAdjustCirc ){
							if( calculatedDeliveredAmount == 0 ){
								calculatedDeliveredAmount = deliveredAmount - packNoteLine.getStandardAmount();
							}else{
								calculatedDeliveredAmount -= packNoteLine.getStandardAmount();
							}
						}

						if( delVar.getReasonCode() != null
								&& (
										(delVar.getAmount() + varAmount < 0 && delVar.getAmount() < varAmount)
										|| (delAmountFixedDelAdjustCirc && calculatedDeliveredAmount  < 0 )
										)
								){
							reasonCode = delVar.getReasonCode();
							reference = delVar.getReference();
						}

						delVar.setPackingNote(packNote);
						varAmount += delVar.getAmount();
						processedDelVars.add(delVar);

						if( hasBM2Excess && delVar.getAmount() > 0 && plpc != null && plpc.getChargeExcess() != 0 
								&& ( 
									(delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge())
									|| (delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 5 && customerFreeOfCharge)
									)
								){
							packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
						}
						if( delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 4 ){
							packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
						}
						if( delVar.getOrigin() == 3 && delVar.getAmount() > 0 &&  ((delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() != 11) || delVar.getReasonCode() == null) ){
							manualAmount += delVar.getAmount();
							hasManualDV = true;
						}
						if( delVar.getOrigin() == 3 && delVar.getAmount() != 0 && delVar.getReasonCode() != null && (delVar.getReasonCode().getInventoryTrigger() == 3 || delVar.getReasonCode().getInventoryTrigger() != 11) ){
							loanAmount += delVar.getAmount();
							packNoteLine.setExtraDelivery(loanAmount);
						}
					}
					packNoteLine.setReasonCode(reasonCode);
					packNoteLine.setReference(reference);
					it.remove();
				}
			}else{
				finish = true;
			}
			// Recomputed after each variation. For example, standard 10 and varAmount -4 gives 6;
			// a further -6 gives 0, which ends the loop.
			amount = fixedAmount ? varAmount : varAmount + packNoteLine.getStandardAmount();
		}
		if( hasRelatedLoanBilling && hasManualDV ){
				packNoteLine.setManualAmount(manualAmount);
		}

		// Quantities replaced without delivery are taken off only once, after all variations have
		// been applied.
		amount -= packNoteLine.getReplaceNoDelQty();
		packNoteLine.setDeliveredAmount(amount);
		// The sold quantity equals the delivered amount only for reason codes with inventory
		// trigger 9 or merchandise type 3; otherwise it is 0.
		packNoteLine.setQtySold(!toBeSold && packNoteLine.getProduct().getTypeOfMerchandise() != 3 ? 0 : packNoteLine.getDeliveredAmount());
		packNoteLine.setStockCountQty(stockCountQty);
		packNoteLine.setNormStockLevel(normStockLevel);
		packNoteLine.setPrevDeliveredQty(prevDeliveredQty);
		packNoteLine.setPrevStandardQty(prevStandardQty);
		

		// Without an excess charge, the whole delivered amount counts as excluded from the excess
		// charge, replacing what was added per variation.
		if( hasBM2Excess && plpc != null && plpc.getChargeExcess() == 0 ){
			packNoteLine.setDeliveredExclExcessQty(amount);
		}

		return processedDelVars;
	}
	/**
	 * Writes the chosen selection criteria to the progress listener, one message per criterion.
	 * Unknown selection or sorting types add no message.
	 */
	private void writePNSelections(ProxyCallbackProgressListener pl, int selectionType, int sortingType, Date deliveryDate, boolean skipDepartments, boolean stdDelOnly,
			String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, Time packDeadlineDate
			){

		switch (selectionType) {
		case 1:
			pl.setMessage(res.getString("Selection_on_Date"));
			break;
		case 2:
			pl.setMessage(res.getString("Selection_on_Route"));
			break;
		case 3:
			pl.setMessage(res.getString("Selection_on_Customer"));
			break;

		default:
			break;
		}
		switch (sortingType) {
		case 1:
			pl.setMessage(res.getString("Sort_Notes_on_Route"));
			break;
		case 2:
			pl.setMessage(res.getString("Sort_Notes_on"));
			break;
		case 3:
			pl.setMessage(res.getString("Sort_Notes_on1"));
			break;
		default:
			break;
		}
		pl.setMessage(res.getString("Delivery_date")+"\t"+DateFormat.getDateInstance( DateFormat.MEDIUM ).format(deliveryDate)+" "+new SimpleDateFormat("EEEEE 'week' ww").format(deliveryDate));
		if( skipDepartments ){
			pl.setMessage(res.getString("Skip_departments_if"));
		}
		if( stdDelOnly ){
			pl.setMessage(res.getString("Process_Standard"));
		}
		switch (selectionType) {
		case 2:
			pl.setMessage(res.getString("From_depot")+"\t"+minDepotCode +"\t" + " to " + "\t" + maxDepotCode);
			// Route bounds are printed only when the depot range is a single depot or minDepotCode
			// is null.
			if( minDepotCode == null || minDepotCode.equals(maxDepotCode) ){
				pl.setMessage(res.getString("From_route")+"\t"+minRouteNumber+"\t" + " to " + "\t" + maxRouteNumber );
			}
			break;
		case 3:
			pl.setMessage(res.getString("From_customer")+"\t"+minCustomerNumber + "\t" + " to " + "\t"+ maxCustomerNumber );

			if( minCustomerNumber == maxCustomerNumber ){
				pl.setMessage(res.getString("From_department")+"\t"+minDepartmentCode +"\t"+" to "+"\t"+maxDepartmentCode);
				if( minDepartmentCode == maxDepartmentCode ){
					pl.setMessage(res.getString("From_distribution")+"\t"+minDistributionPointNo +"\t"+" to "+"\t"+maxDistributionPointNo);
				}
			}
		// Case 3 falls through into default, which does nothing more.
		default:
			break;
		}
		// selection on PD
		pl.setMessage(res.getString("From_packing")+"\t" + minPackingDepartmentCode +"\t" + " to "+"\t" + maxPackingDepartmentCode);
		pl.setMessage(res.getString("Production_date")+"\t"+DateFormat.getDateInstance( DateFormat.MEDIUM ).format(productionDate)+" "+new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));
		pl.setMessage(res.getString("Packing_deadline")+"\t"+packDeadlineDate);

		if( generatePrePackingNotes ){
			pl.setMessage(res.getString("GeneratePrePackingNotes"));
		}
	}
	
	/**
	 * Route-control variant. Dates and the deadline are printed only when not null, because the
	 * date formatters would fail on null.
	 */
	private void writePNSelections(ProxyCallbackProgressListener proxyPL,
			long plantID, long businessUnitID, Date deliveryDate,
			ArrayList routeControls, String minPackingDepartmentCode, String maxPackingDepartmentCode, 
			Date productionDate, Time packDeadlineDate, boolean skipDepartments) {

		int noOfRouteControls = routeControls == null ? 0 : routeControls.size();
		proxyPL.setMessage(noOfRouteControls + " " + res.getString("Route_Controls"));
		if(deliveryDate != null){
			proxyPL.setMessage(res.getString("Delivery_date")+"\t"+DateFormat.getDateInstance( DateFormat.MEDIUM ).format(deliveryDate)+" "+new SimpleDateFormat("EEEEE 'week' ww").format(deliveryDate));
		}
		proxyPL.setMessage(res.getString("From_packing")+"\t" + minPackingDepartmentCode +"\t" + " to "+"\t" + maxPackingDepartmentCode);
		if(productionDate != null){
			proxyPL.setMessage(res.getString("Production_date")+"\t"+DateFormat.getDateInstance( DateFormat.MEDIUM ).format(productionDate)+" "+new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));
		}
		if( packDeadlineDate != null){
			proxyPL.setMessage(res.getString("Packing_deadline")+"\t"+packDeadlineDate);
		}
		if( skipDepartments ){
			proxyPL.setMessage(res.getString("Skip_departments_if"));
		}
		if( generatePrePackingNotes ){
			proxyPL.setMessage(res.getString("GeneratePrePackingNotes"));
		}
	}
	
	/**
	 * Builds the route stops for the chosen selection type. Types 2 and 3 also add customers that
	 * have no route stop. Any other type returns null.
	 */
	private List<RouteStop> buildCustomerRouteStopMap(ProxyCallbackProgressListener pl, int selectionType, 
			Date deliveryDate, long plantID, long businessUnitID,
			String minDepotCode, String maxDepotCode, int minRouteNumber,
			int maxRouteNumber, long minCustomerNumber,
			long maxCustomerNumber, long minDistributionPointNo,
			long maxDistributionPointNo, long minDepartmentCode,
			long maxDepartmentCode) throws ServerArchipelException {
		List<RouteStop> customerRouteStopMap = null;
		pl.setMessage(res.getString("Find_customers"));
		
		ArrayList<Customer> customers = null;		
		switch (selectionType) {
		case 1:
			customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate, plantID, businessUnitID, null, null, -1, -1);
			break;
		case 2:
			customers = pdCustomer.getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID( deliveryDate, 
						plantID, businessUnitID, 
						minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
			customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate, plantID, businessUnitID, 
					minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
			addCustomersWithoutRouteStop(customerRouteStopMap, customers);
			break;
		case 3:
			customers = pdCustomer.getAllActiveCustomersProcessedByBU( deliveryDate,	businessUnitID,
					minCustomerNumber, maxCustomerNumber, plantID);
			customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate, plantID, businessUnitID,
					minCustomerNumber, maxCustomerNumber, minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);
			addCustomersWithoutRouteStop(customerRouteStopMap, customers);
			break;
			
		default:
			break;
		}
		return customerRouteStopMap;
	}
	
    private void addCustomersWithoutRouteStop(List<RouteStop> customerRouteStopMap, ArrayList<Customer> customers) {
		if( customers == null ){
    		// Returns when customers is null, so a null route-stop list with a non-null customer
    		// list gets no dummy stops back to the caller.
    		return;
    	}
    	if( customerRouteStopMap == null){
    		// The new list is only local, because Java passes the reference by value; the caller's
    		// customerRouteStopMap stays null and the added dummy stops are not returned.
    		customerRouteStopMap = new ArrayList<>();
    	}
    	for (Customer customer : customers) {
			if( !isCustomerContained(customer,customerRouteStopMap)){
				// dummy route stop with a negative ID built from the customer ID
				RouteStop dummyRS = new RouteStop(-customer.getID());
				dummyRS.setCustomer(customer);
				customerRouteStopMap.add(dummyRS);
			}
		}

	}
	
	/**
	 * Compares by customer ID. A route stop without a customer would throw here.
	 */
	private boolean isCustomerContained(Customer customer,
			List<RouteStop> customerRouteStopMap) {
		boolean found = customerRouteStopMap.stream()
				.anyMatch( rs -> rs.getCustomer().getID() == customer.getID());
		return found;				
	}

    /**
     * Scans the days from the start of the ABS week up to the day before deliveryDate; any
     * delivery day found there means this is not the first one.
     */
    private boolean isFirstDeliveryOfWeek(Date deliveryDate, Department department) throws ServerArchipelException{
        int currDayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        for(int i=1;i<currDayNo;i++){
            Date prevDate = ABSUtil.getDatePlusDays(deliveryDate, i-currDayNo);
            if(this.isDelivery(prevDate, department)){
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the days after deliveryDate up to day 7 of the ABS week; any delivery day found means
     * this is not the last one.
     */
    private boolean isLastDeliveryOfWeek(Date deliveryDate, Department department) throws ServerArchipelException{
        int currDayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        for(int i=currDayNo+1;i<=7;i++){
            Date prevDate = ABSUtil.getDatePlusDays(deliveryDate, i-currDayNo);
            if(this.isDelivery(prevDate, department)){
                return false;
            }
        }
        return true;
    }

    /**
     * The department close status wins; the customer close status is only consulted when the
     * department reports 0.
     */
    private boolean isDelivery(Date date,Department department) throws ServerArchipelException{
        int depCloseStatus = pdNonBusinessDay.getCloseStatusForDepartment(department.getID(), date);

        if(depCloseStatus==0){
            depCloseStatus = pdNonBusinessDay.getCloseStatusForCustomer(department.getCustomer().getID(),date);
        }


        // With standard quantity definition 2, a date to which a delivery was moved also counts as
        // a delivery day even if the department normally does not deliver on that weekday.
        if(department.getCustomer().getStandardQtyDefinition()==2){
            if((isDeptOpenned(depCloseStatus)) &&
                (department.isDeliveredOn(ABSUtil.getABSDayOfWeek(date))
                    || pdNonBusinessDay.isDateAMovedDeliveryDate(department,date))) return true;
        }
        else if(department.isDeliveredOn(ABSUtil.getABSDayOfWeek(date))) if((isDeptOpenned(depCloseStatus))) return true;
        return false;
    }

    /**
     * Builds the list of dates from the (possibly moved) delivery date up to, but not including,
     * the next delivery date, each with its close status. The first date is always included.
     */
    public static ArrayList<HelperDay> buildHelperDatesPerDepartment(Date deliveryDate, Department department, NonBusinessDay nbd, IPDNonBusinessDay pdNonBusinessDay) throws ServerArchipelException{
    	
    	ArrayList<HelperDay> helperDates = new ArrayList<HelperDay>();
    	Date nextDate = deliveryDate;
    	int depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
    	
    	// A non-business day with move days shifts the start date, and the close status is re-read
    	// for the shifted date.
    	if( nbd != null && nbd.getMoveDays() != 0 ){
    		nextDate = ABSUtil.getDatePlusDays(deliveryDate,nbd.getMoveDays());
    		nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(department,nextDate); 		
        	depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
    	}
    	
    	boolean nextDelDayFound = false;
    	
    	// Loops until a delivered, open weekday or an open moved delivery date is found; a
    	// department with no delivery days and no moved dates never ends this loop.
    	while(!nextDelDayFound){
    		helperDates.add(new HelperDay(nextDate,depCloseStatus));
    		
            nextDate = ABSUtil.getDatePlusDays(nextDate,1);
            int dayNo = ABSUtil.getABSDayOfWeek(nextDate);
            nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(department,nextDate);
        	depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
            nextDelDayFound = department.isDeliveredOn(dayNo) && isDeptOpenned(depCloseStatus);

            // On an open non-delivery weekday, a moved delivery date still ends the scan.
            if(!department.isDeliveredOn(dayNo) && isDeptOpenned(depCloseStatus)){
                nextDelDayFound = pdNonBusinessDay.isDateAMovedDeliveryDate(department,nextDate);
            }
		}
    	
    	return helperDates;
    }    

    /**
     * Close statuses 1, 2 and 4 mean closed; every other value, including 0 for no record, counts
     * as open.
     */
    private static boolean isDeptOpenned(int depCloseStatus){
    	if(depCloseStatus==1 || depCloseStatus==2 || depCloseStatus==4) return false;
        return true;
    }    

    /**
     * For merchandise types 1 and 2, the whole delivered amount is counted as COG quantity when
     * billing method 4 is combined with COG setting 3, or billing method 3 uses price usage 3, COG
     * setting 1 and a COG-only wash price.
     */
    private void checkCOGandSetDelCOGQty(PackingNoteLine pnl, ProductListPerCustomer plpc) throws ServerArchipelException{



        if (plpc != null && (pnl.getProduct().getTypeOfMerchandise() == 1 ||
                pnl.getProduct().getTypeOfMerchandise() == 2)) {
            if ((plpc.getBillingMethod() == 4
                        && plpc.getChargeWashesOnlyForCOG() == 3)) {
                        pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
                    }
            else if (plpc.getBillingMethod() == 3) {
                if (plpc.getPriceUsage() == 3
                        && plpc.getChargeWashesOnlyForCOG() == 1) {
                    if (pdCustomerWashPrice.isOnlyCOGWashPrice(plpc.getID(),
                                    plpc.getProduct().getID(),
                                    plpc.getSizeDefinition().getID(),
                                    plpc.getFinishingMethod().getID())) {
                        pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
                    }
                }
            }
        }
    }    
    
    
    /**
     * Compares longs without subtracting, so large values cannot overflow into the wrong sign.
     */
    private static int compareNumbers(long n1, long n2){
		if(n1==n2) return 0;
		return (n1 < n2 ? -1 : 1);
    }
    
    
    public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID,boolean isToBeDeliveredForAddToPN,boolean fromExchangeCart) throws ServerArchipelException{
        // Returns null, not an empty list, when there is no note or no variation IDs.
        if(pn==null || delVarID==null || delVarID.size() == 0) return null;
        ArrayList<PackingNoteLine> delVarReturned = new ArrayList<PackingNoteLine>();
        Iterator itDelVar = delVarID.iterator();
        ArrayList<DeliveryVariations> verifDelVar = new ArrayList<DeliveryVariations>();
        try{
            while(itDelVar.hasNext()){
        	    long idDV = ((Long)itDelVar.next());
                DeliveryVariations delVars = new DeliveryVariations(idDV);
                pdDeliveryVariations.loadInfo(delVars);
                //try to find existing lines in the packingnote
                ArrayList pns = new ArrayList();
                pns.add(pn);
                PackingNoteLine pnl = getMatchingPackingNoteLine(delVars,pns);
                long pnlID=0;
                //check if there is an adhoc item on this packingnote that is not part of the cart for this product
                if(pnl == null && pn.getID() > 0){
                    try{
                        pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(),delVars.getProduct().getID(),delVars.getSizeDefinition().getID(),delVars.getFinishingMethod().getID()); 
                        if(pnlID > 0){
                            pnl = new PackingNoteLine(pnlID);
                            pnl.setProduct(delVars.getProduct());
                            pnl.setSizeDefinition(delVars.getSizeDefinition());
                            pnl.setFinishingMethod(delVars.getFinishingMethod());
                            pnl.setID(pnlID);
                            pdPackingNoteLine.loadInfo(pnl); 

                        }//found an adhoc line item.
                    }catch(Exception ex){
                        ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
                    }
                }//check if there is an adhoc line item on the pn that was not placed on cart
                if(pnl !=null){
                        pnl.setProduct(delVars.getProduct());
                        pnl.setSizeDefinition(delVars.getSizeDefinition());
                        pnl.setFinishingMethod(delVars.getFinishingMethod());
                        if(pnlID > 0) pnl.setID(pnlID);                   			
                        pdPackingNoteLine.loadInfo(pnl); 

                        //This package delivery variation is to be added to the existing packingnote, so add this to the to be delivered amount of the items attached to the packingnote
                        if(isToBeDeliveredForAddToPN) {
                            pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount()+ delVars.getAmount());

                            //If this package is to be added, iterate through all the product contents of that package, and add that same amount to this item
                            createPackingNoteLinePackContents(pn,delVars,pnl);
                        }
                        else pnl.setDeliveredAmount(pnl.getDeliveredAmount()+ delVars.getAmount());


                        pnl.setVariationAmount(pnl.getVariationAmount()+ delVars.getAmount());	
                        // Either the rental quantity update grows, or the variation's adjustment
                        // reason is copied; never both.
                        if (delVars.isUpdateRentQty()) pnl.setUpdateRentQty(pnl.getUpdateRentQty()+
                                                                                                    delVars.getAmount());
                        else  pnl.setAdjustmentReason(delVars.getAdjustmentReason());
						
                        pnl.setPackingNote(pn);
                        pdPackingNoteLine.store(pnl); //update pnl.
                        if(!delVarReturned.contains(pnl)) delVarReturned.add(pnl);
                }//update the pnl.
                else{//THIS IS THE CASE WHEREIN WE NEED TO ADD THE ITEM AD HOC TO THE PACKING NOTE.

                    //skip delivery variations for an item that was already added ad hoc in this call
        	boolean foundDelVar = false;
                    // Negative amounts can only reduce an existing line; they can never create a
                    // new ad hoc line on the note.
                    if(delVars.getAmount()<0) throw new ServerArchipelException(res.getString("msgAddToExistingMinusDV"));
                    // Within one call, a second variation for the same distribution point,
                    // product, size and finishing method is not added again as a new line; only
                    // its bookkeeping below runs.
                    Iterator itList = verifDelVar.iterator();
                    while(itList.hasNext() && (!foundDelVar)){
                            DeliveryVariations delVarList = (DeliveryVariations)itList.next();
                            if(delVarList.getDistributionPoint().getID() == delVars.getDistributionPoint().getID() &&
                                    delVarList.getProduct().getID() == delVars.getProduct().getID() &&
                                    delVarList.getSizeDefinition().getID() == delVars.getSizeDefinition().getID() &&
                                    delVarList.getFinishingMethod().getID() == delVars.getFinishingMethod().getID())
                                    foundDelVar = true;
                    }
                    if(!foundDelVar){


                        int amount = delVars.getAmount();
                        int minQty = 0;
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForPNGeneration(pn.getDeliveryDate(),pn.getDistributionPoint().getDepartment().getCustomer().getID(),delVars.getProduct().getID(),delVars.getSizeDefinition().getID(),delVars.getFinishingMethod().getID());
                        // For periodically billed items (billing method 2) the ad hoc amount is
                        // raised to a minimum: the fixed minimum quantity if set, otherwise the
                        // turnaround percentage of the rental quantity.
                        if(plpc != null && plpc.getBillingMethod()==2){//Check to see if the item is to be billed periodically and if so does it have a minimum qty?

                    //if we have a minimum qty use it, otherwise take the minimum turnaround percentage of the current rental qty
                            if(plpc.getMinimumQuantity()> 0) minQty = plpc.getMinimumQuantity();
                            else{
                                    int newRentalAmount = pdRentalQuantityAdjustment.getRentAmountForCustomerAndProduct(delVars.getDistributionPoint().getDepartment().getCustomer().getID(),
                                                                                                 delVars.getProduct().getID(),
                                                                                                 delVars.getSizeDefinition().getID(),
                                                                                                 delVars.getFinishingMethod().getID(),
                                                                                                 pn.getDeliveryDate());
                            // Example: turnaround 15 with a rental amount of 42 gives 6.3, rounded
                            // up to 7.
                            minQty = (int) ABSUtil.roundUp(plpc.getMinimumTurnAround() * newRentalAmount / 100.0);
                    
                            }
                        }//then check to see if we have a minimum quantity and minimum turnaround.
                        // The minimum only raises the amount, never lowers it; e.g. amount 3 with
                        // minQty 7 becomes 7.
                        if(minQty !=0 && minQty > amount) amount = minQty;						
                        
                            //then add the adhoc item. We'll add the item with it's amount.
                            PackingNoteLine packNoteLine = new PackingNoteLine();
                            packNoteLine.setDetPlantProductSettings(false);
                            packNoteLine.setProduct(delVars.getProduct());
                            packNoteLine.setSizeDefinition(delVars.getSizeDefinition());
                            packNoteLine.setFinishingMethod(delVars.getFinishingMethod());
                            packNoteLine.setLocation(null);
                            packNoteLine.setRemarkForPackingInstructions(null);
                            packNoteLine.setPackingNote(new PackingNote(pn.getID()));//also set the pn of this line item
                				// The line is replaced by the result of the plant-settings lookup,
                				// so every field set above must be set before this call.
                				packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine,pn.getDistributionPoint().getID());
                            //check if this potential Ad-Hoc is a cart or exchangecard line.. if so set appropriate amounts.
                            
                            if(!isCustomerANG && !isCustomerSHL){ 
                            	setMaxCartQty(packNoteLine,pn,fromExchangeCart);
                            }
                            int stdPackAmount = packNoteLine.getBundleQty();
                            // Rounding to bundle quantity only applies when the bundle holds more
                            // than one item and the department uses standard pack amounts.
                            if(stdPackAmount > 1 && pn.getDistributionPoint().getDepartment().isStandardPackAmount()){
                                amount = calculateDelAmountBasedOnBundleQty(amount, stdPackAmount);
                            }
                            
                            if(isToBeDeliveredForAddToPN) packNoteLine.setToBeDeliveredAmount(amount+packNoteLine.getToBeDeliveredAmount());
                            else packNoteLine.setDeliveredAmount(amount + packNoteLine.getDeliveredAmount());
                                    packNoteLine.setVariationAmount(amount + packNoteLine.getVariationAmount());
                            //add the item if needed
                            if(!delVarReturned.contains(packNoteLine)) delVarReturned.add(packNoteLine);

                            // The stored ID is written back because the pack-content existence
                            // check below keys on it.
                            packNoteLine.setID(pdPackingNoteLine.create(packNoteLine));

                             
                            
                            //If this package is to be added, create the missing pack contents of that package for this item
                            if(isToBeDeliveredForAddToPN) {
                                ArrayList contents = pdPackContent.getAggregateContent(packNoteLine.getProduct().getID(), pn.getDeliveryDate());
                                if(contents != null){
                                    packNoteLine.getProduct().setAllPackContents(contents);
                                    packNoteLine.getProduct().setPack(true);
                                    Iterator it = contents.iterator();
                                    while(it.hasNext()){
                                        PackContents packContent = (PackContents)it.next();
                                        //check if packingnotelinecontent already exists before creating it.
                                        if(!pdPackingNoteLine.existsPackingNoteLineContentForPNL(packNoteLine.getID(),packContent.getProduct().getID(),packContent.getSizeDefinition().getID(),packContent.getFinishingMethod().getID())){
                                            pdPackingNoteLine.createPackingNoteLineContents(packNoteLine, packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID(), packContent.getAmount());
                                        }
                                    }//each pack content
                                }
                            }//if packageRequired update packingNoteLineContents.
                            
                            



			    verifDelVar.add(delVars);
                    }
                }//add the item ad hoc

                
                //Deliveryvariation is added to the packingnote.
                try{
                    if(pn.getID()>0)delVars.setPackingNote(pn);
                    delVars.setProcessed(true);
                    // The copy is used for the unique lookup and the total query; delVars itself
                    // may later be reused for the carry-over row.
                    DeliveryVariations delVarsExist = delVars.makeCopy();
                    long idExist = -1;
                    int dvAmount = 0;
                    try{
							
							idExist = pdDeliveryVariations.getUnique(delVarsExist);
					}
					catch(Exception ex){
							ExceptionHandlerServer.addToLogOnly(ex.getMessage());
					}
                    // When another variation with the same unique key exists, this amount is
                    // folded into it and the current row is removed, so the key stays unique.
                    if(idExist > 0){
                    	delVarsExist.setAmount(delVarsExist.getAmount() + delVars.getAmount());                    	
                        pdDeliveryVariations.store(delVarsExist);
                        pdDeliveryVariations.remove(delVars.getID());
                    }else{
                        pdDeliveryVariations.store(delVars);
                    }
                    try{
                        dvAmount = pdDeliveryVariations.getExistenDeliveryVariationsTotalAmount(delVarsExist);
                    }
                    catch(Exception ex){
                        ExceptionHandlerServer.addToLogOnly(ex.getMessage());
                    }
                    // A negative running total for this item is not left on the note; it is
                    // re-created as a new unprocessed variation dated the day after the note, with
                    // origin 4 and this note as cause note, so the deficit is picked up by the
                    // next delivery.
                    if(dvAmount < 0){//carry the negative total over to a new delivery variation for the next day
                        delVars.setProcessed(false);
                        delVars.setCauseNote(delVars.getPackingNote());
                        delVars.setDeliveryDate(ABSUtil.getDatePlusDays(delVars.getPackingNote().getDeliveryDate(), 1));
                        delVars.setPackingNote(null);
                        delVars.setAmount(dvAmount);
                        delVars.setOrigin(4);
                        delVars.setReference(null);
                        // The ID is reset to -1 so create inserts a new row instead of overwriting
                        // the variation just stored above.
                        delVars.setID(-1); 
                       try{ 
                            pdDeliveryVariations.create(delVars);
                       }catch(UniqueConstrainedException ex){
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(delVars.getDistributionPoint().getID(),delVars.getProduct().getID(),delVars.getSizeDefinition().getID(),delVars.getFinishingMethod().getID(),(delVars.getPackingNote()!=null?delVars.getPackingNote().getID():-1),delVars.isProcessed(), delVars.getDeliveryDate(), delVars.getOrigin(), (delVars.getCauseNote()!=null?delVars.getCauseNote().getID():-1), delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(), (delVars.getWebOrderLine()==null?-1:delVars.getWebOrderLine().getID()), delVars.getID(),(delVars.getReasonCode()!=null?delVars.getReasonCode().getID():-1), (delVars.getAdjustmentReason()!=null?delVars.getAdjustmentReason().getID():-1));
                           if(delVarTemp!=null){
                               delVarTemp.setAmount(delVarTemp.getAmount()+delVars.getAmount());
                               pdDeliveryVariations.storeInfo(delVarTemp);
                           }else throw ex;
                       }
                    }
                }
                catch(Exception ex){
                    // Any failure in this block is rewrapped as a plain Exception carrying only
                    // the message, so the outer handler logs it and the whole call returns null.
                    throw new Exception(ex.getMessage());
                }

            }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return null;
        }

        return delVarReturned;
    }
    
    /**
     * This method creates all the PackingNoteLineContent for a specific PackingNoteLine
     * @param pn
     * @param delVars
     * @param pnl
     * @throws ServerArchipelException 
     */
    private void createPackingNoteLinePackContents(PackingNote pn, DeliveryVariations delVars, PackingNoteLine pnl) throws ServerArchipelException{
        ArrayList contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
        if(contents != null){
            pnl.getProduct().setAllPackContents(contents);
            pnl.getProduct().setPack(true);
            Iterator it = contents.iterator();
            while(it.hasNext()){
                PackContents packContent = (PackContents)it.next();
                //check if packingnotelinecontent already exists before creating it.
                if(!pdPackingNoteLine.existsPackingNoteLineContentForPNL(pnl.getID(),packContent.getProduct().getID(),packContent.getSizeDefinition().getID(),packContent.getFinishingMethod().getID()))
                    pdPackingNoteLine.createPackingNoteLineContents(pnl, packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID(), packContent.getAmount()+delVars.getAmount());
            }//each pack content
        }
    }
        
    /**
     * Copies the standard delivery details of one day onto the line, appending to any details it
     * already has.
     */
    private void createPackingNoteLineDetails(PackingNoteLine packNoteLine, StandardDeliveryLine sdl, int dayNR){
            //iterate only over the items of the given day (dayNR)
            ArrayList<StandardDeliveryAmntDetails> standardDeliveryAmtDetailsList = sdl.getAllAmountsDetails(dayNR);
            
            if(standardDeliveryAmtDetailsList != null && standardDeliveryAmtDetailsList.size() > 0){ 
                ArrayList<PackingNoteLineDetails> pnldls = new ArrayList<PackingNoteLineDetails>();
                Iterator it = standardDeliveryAmtDetailsList.iterator();
                int itemNRIndex = 0;
                while(it.hasNext()){
                    StandardDeliveryAmntDetails stdAmtDet = (StandardDeliveryAmntDetails) it.next();
                    PackingNoteLineDetails pnld = new PackingNoteLineDetails();
                    // With duplicate customer product lines allowed, the offset is computed once
                    // from the first detail and then applied to all details of this day.
                    if(allowDuplicteCPL && itemNRIndex == 0 && packNoteLine.getPackingNoteLineDetails() != null){
                        itemNRIndex = isItemDuplicated(packNoteLine.getPackingNoteLineDetails(),stdAmtDet.getItemNumber());
                    }
                    pnld.setItemNumber(stdAmtDet.getItemNumber()+itemNRIndex);
                    pnld.setQuantity(stdAmtDet.getQuantity());
                    pnld.setInstructions(stdAmtDet.getInstructions());
                    pnldls.add(pnld);
                }//iterate through the standard delivery amount details
                if(packNoteLine.getPackingNoteLineDetails() != null) packNoteLine.getPackingNoteLineDetails().addAll(pnldls);
                else packNoteLine.setPackingNoteLineDetails(pnldls);
            }            
        }

    /**
     * If the item number already occurs, returns the item number of the last existing detail to
     * use as an offset; otherwise 0.
     */
    private int isItemDuplicated(ArrayList<PackingNoteLineDetails> details,int itemNR){
        for(PackingNoteLineDetails pnlAmtDet:details){
            if(pnlAmtDet.getItemNumber()== itemNR) return details.get(details.size()-1).getItemNumber();
        }
        return 0;
    }


    /**
     * Moves lines with no max cart quantity, no packing group or nothing to deliver from the given
     * note into a copy. The given note keeps only the remaining lines, and the copy is null when
     * no line moved.
     */
    private PackingNote makePackingNoteNotonCart(PackingNote packNote) throws ServerArchipelException{
        PackingNote pn = packNote.makeCopy();
        pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
        // The containers list is shared with the original, not copied.
        pn.setAllPNContainers(packNote.getAllPNContainers());
        Iterator it = packNote.getAllPackingNoteLines().iterator();
        while(it.hasNext()){
            PackingNoteLine pnl = (PackingNoteLine)it.next();
            if (pnl.getProduct().getMaxCartQty() == 0 || pnl.getProduct().getPackingGroup() == 0 || pnl.getToBeDeliveredAmount() <=0){
            	pn.getAllPackingNoteLines().add(pnl);
            	it.remove();
            }
        }
        if(pn.getAllPackingNoteLines().isEmpty()){
            return null;
        }
        else return pn;
    }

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
