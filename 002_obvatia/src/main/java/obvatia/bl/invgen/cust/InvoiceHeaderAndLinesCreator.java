/*
 * Turns one prepared invoice header into one or more saved invoices. The header can become a
 * single invoice, one invoice per customer reference, or one invoice per cost center, cost center
 * group or activity group, chosen by the header's split level, the per-activity module and a
 * customer flag. For each split, the header and its lines are copied and each line keeps only that
 * split's share. The matching source records (delivery notes, histories, tickets, wearer
 * inventories and others) move out of the generator's shared processed collections into per-split
 * lists held in this object's fields or in a ProcessCustomerSplitCollection.
 * saveInvoiceHeaderAndLines then adds tax, special charge and minimum lines, stores the invoice
 * and marks the claimed records invoiced. Most records are removed from the shared lists when
 * claimed, so each one lands on the first split that matches it, and initializeArrays must run
 * before every pass.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceFinalization;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.wash.InvoiceLineWashUtilityBean;
import obvatia.bl.product.Activity;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemLoss;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every bean lookup its own instance. The fields below carry state from one
 * split pass to the next during a call, so two runs sharing one instance would mix their per-split
 * lists.
 */
@Service
@Scope(value = "prototype")
public class InvoiceHeaderAndLinesCreator extends InvoiceHeaderCreator {
	
	protected static final String LOG_SEPARATOR = ";";
	/**
	 * Compared with the customer's invoice frequency ID when the period is shifted for in-arrear
	 * processing. IDs below it get start and end month 0; other IDs get the month number of the
	 * start date.
	 */
	protected static final int MONTHLY_START = 100;

	/**
	 * Per-split collections for the current pass. initializeArrays resets them, the process
	 * methods fill them while line copies are kept, and getParametersForSplitCostCenter or
	 * getParametersForSplitPerActiv hands them to the save step.
	 */
	private ArrayList ccCDNLines = new ArrayList();
	private ArrayList ccCDNotes = new ArrayList();
	private ArrayList ccOutOfCircLines = new ArrayList();
	private ArrayList ccIssueLines = new ArrayList();
	private ArrayList ccEmblemHistories = new ArrayList();
	private ArrayList ccRestockingLines = new ArrayList();
	private ArrayList ccPrintLabelLines = new ArrayList();
	private ArrayList ccRepairLines = new ArrayList();
	private ArrayList ccMiscLines = new ArrayList();
	/**
	 * Miscellaneous charges claimed by a cost center pass in buildArrays. The per-activity path
	 * uses ccMiscLines instead.
	 */
	private ArrayList ccMiscellaneousChargeLines = new ArrayList();
	private ArrayList ccCdpInvLines = new ArrayList();
	private ArrayList ccPrintResidentialLabelLines = new ArrayList();
	private ArrayList ccClientDelNoteSpCharges = new ArrayList();
	/**
	 * Weighing tickets of the current split. On a cost center pass they are filtered copies built
	 * by buildCleanSoilTickets. On a per-activity pass they are the full processed lists added by
	 * buildArraysInvoicePerActivity.
	 */
	private ArrayList<WeighingTicket> ccSoilTickets = new ArrayList<WeighingTicket>();
	private ArrayList<WeighingTicket> ccCleanTickets = new ArrayList<WeighingTicket>();
	/**
	 * Tickets regrouped by weighing category in processWeighingTickets. When non-null, the
	 * per-activity parameters use it instead of ccSoilTickets; initializeArrays sets it back to
	 * null.
	 */
	private ArrayList ticketsPerInvoice = null;
	/**
	 * Source list read by processWeighingTickets. buildArraysInvoicePerActivity sets it to a new
	 * list when processed tickets exist, and initializeArrays sets it to null.
	 */
	private ArrayList weighingTickets = null;
	/**
	 * Left null by initializeArrays and read only by the per-activity parameters; cost center
	 * passes take their loss records from ProcessCustomerSplitCollection.
	 */
	private ArrayList ccLOSSPOOL = null;
	private ArrayList ccLOSSCREDIT = null;

	/**
	 * Wearer inventory records claimed by the current cost center pass, in three kinds.
	 * processWearerInventories recreates all three lists on every call.
	 */
	private ArrayList ccWinvLines = null;
	private ArrayList ccWinvLinesR = null;
	private ArrayList ccWinvLinesDecrese = null;
	/**
	 * Overuse histories handed to the per-activity parameters; cost center passes use the list in
	 * ProcessCustomerSplitCollection.
	 */
	private ArrayList ccOveruseHistory = new ArrayList();

	/**
	 * Data access handles used by the save step to mark source records invoiced and by the stock
	 * booking for sales notes.
	 */
	IPDWorkOrder pdWorkOrder;
	IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	IPDStockRoomLocation pdStockRoomLocation;
	IPDWorkOrderLine pdWorkOrderLine;
	protected StockRoomService stockRoomService;
	IPDStockQuantity pdStockQuantity;
	IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	IPDUniqueItem pdUniqueItem;
	IPDUniqueItemNonPool pdUniqueItemNonPool;
	IPDNonUniqueItem pdNonUniqueItem;
	IPDFinanceCharge pdFinanceCharge;
	private IPDPrintQueueResidentialItem pdPrintQueueResidential;
	private IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDUniqueItemLoss pdUniqueItemLoss;
	private IPDPackingNoteLine pdPackingNoteLine;
	IPDPrintQueue pdPrintQueue;
	private IPDStockTransaction pdStockTransaction;
	private IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;
	private IPDDistributionPoint pdDistributionPoint;

	/**
	 * Returns every invoice created from the header, possibly none. An unsplit header goes through
	 * createInvoiceNoSplit and split level 5 through splitInvoicesPerCustomerReference. Split
	 * levels 4 and 2 loop over cost center groups or cost centers. Per-activity invoicing with
	 * activity groups loops over those groups for the header's own cost center. Each pass fills a
	 * header copy with the line shares and saves it. Afterwards one minimum invoice amount line
	 * can be created across all cost centers.
	 */
	public ArrayList<InvoiceHeader> createAndSplitInvoice(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,InvoiceParametersForCustomerDTO param, InvoiceHeader invoiceHeader,boolean doNotProcessInArrearPeriod) throws ServerArchipelException {

		// Collects each non-null invoice returned by the save step, in the order the splits are
		// processed.
		ArrayList  generatedInvoices = new ArrayList<>();

		// Module flags read once; SERVICECOSTS decides whether service cost lines are kept in
		// processInvoiceLineVarious.
		boolean hasSERVICECOSTS = customerInvoiceGenerator.getSettingOrModule().hasModule("SERVICECOSTS");
		boolean hasInvoicePerActivity = customerInvoiceGenerator.getSettingOrModule().hasModule("INVOICEPERACTIVITY");

		// Per-activity invoicing needs both the customer's split-per-activity flag and the
		// INVOICEPERACTIVITY module.
		boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity() && hasInvoicePerActivity;

		// The URM database code forces an invoice on each cost center pass, even when the copy has
		// no lines.
		boolean databasecodeURM = customerInvoiceGenerator.getSettingOrModule().isDatabasecodeURM();

		// The customer's cost centers, used in every group check below to find each cost center's
		// group.
		ArrayList<CostCenter> costCenters = (ArrayList<CostCenter>) customerInvoiceGenerator.getInitialCollection(CustomerCollection.COSTCENTERS);
		// Activity groups shared through the processed entities; per-activity passes remove the
		// groups they invoice from this list.
		ArrayList<CustomerActivities> custActivitiesGroups = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getCustActivitiesGroups();

		// Monthly flat amount pre-correction lines
		removeInvoiceLines(invoiceHeader);

		// Set only for per-activity invoicing without a cost center or group split, and from then
		// on it picks the branch in nearly every step. removeInvoiceLines has already dropped the
		// monthly pre-correction lines before any split is made.
		boolean splitPerActiv = false;

		// No split applies for any split level other than 4, 2 or 5, unless per-activity invoicing
		// is on and activity groups exist. Example: split level 0 with per-activity off gives a
		// single invoice; if that save returns null, the list comes back empty.
		if(invoiceHeader.getSplitLevel() != 4 && invoiceHeader.getSplitLevel() != 2 && 
				invoiceHeader.getSplitLevel() != 5 && (isInvoicePerActivity==false || (isInvoicePerActivity==true && custActivitiesGroups==null))){


			InvoiceHeader generatedInvoice = createInvoiceNoSplit(customerInvoiceGenerator, param, invoiceHeader, doNotProcessInArrearPeriod);

			if (generatedInvoice != null) {
				generatedInvoices.add(generatedInvoice);
			} 

			return generatedInvoices;
		} 
		
		// Split level 5 is handled separately and returns straight away, so none of the cost
		// center logic below runs for it.
		if(invoiceHeader.getSplitLevel()==5)
		{
			// Split Invoices per Customer Reference
			generatedInvoices = splitInvoicesPerCustomerReference(customerInvoiceGenerator, param, invoiceHeader, doNotProcessInArrearPeriod, generatedInvoices);
			return generatedInvoices;
		}

		// Objects the invoice is split by: cost center groups, cost centers or, per activity, the header's cost center
		ArrayList <PersistentObject> costCenterArray = new ArrayList<>();

		// Levels 4 and 2 take precedence over per-activity splitting. With per-activity invoicing
		// also on, activity groups are then looped inside each cost center or group, while
		// splitPerActiv stays false.
		if (invoiceHeader.getSplitLevel() == 4) {

			ArrayList<CostCenterGroup> costCenterGroups = (ArrayList<CostCenterGroup>)customerInvoiceGenerator.getInitialCollection(CustomerCollection.COSTCENTERGROUPS);
			costCenterArray.addAll(costCenterGroups);
		} else if(invoiceHeader.getSplitLevel() == 2){
			ArrayList<CostCenter> arrayCostCenters = (ArrayList<CostCenter>) customerInvoiceGenerator.getInitialCollection(CustomerCollection.COSTCENTERS);
			costCenterArray.addAll(arrayCostCenters);
		} else if(isInvoicePerActivity == true && custActivitiesGroups!=null){
			splitPerActiv = true;
			// A per-activity split uses one object only, the header's cost center, and loops over
			// the activity groups for it.
			costCenterArray.add(invoiceHeader.getCostCenter());
		}

		// One outer pass per split object, each followed by an inner loop over activity groups.
		for (Iterator iterator = costCenterArray.iterator(); iterator.hasNext();) {

			Iterator activityGroupIt = null;

			ArrayList activityGroup = null;

			boolean isSplitPerCostCenterGroup = false;

			// A fresh iterator over the shared activity group list for each split object. Without
			// per-activity invoicing it stays null, and the do-while below runs exactly once.
			if(isInvoicePerActivity == true){
				activityGroupIt = custActivitiesGroups != null ? custActivitiesGroups.iterator() : null;
			}

			PersistentObject object = (PersistentObject)iterator.next();
			isSplitPerCostCenterGroup = object instanceof CostCenterGroup;

			boolean isIncludeNotActivityRelated = true;

			// Runs once per activity group, or once in all when there is no iterator.
			do{

				activityGroup = null;

				if(isInvoicePerActivity == true){

					// The current activity group, a list of CustomerActivities; null when
					// per-activity invoicing is off.
					activityGroup = activityGroupIt != null ? (ArrayList) activityGroupIt.next() : null;
				}

				if(isInvoicePerActivity == true){
					// Decides whether charges not tied to an activity go on this group's invoice.
					// Without per-activity invoicing they always do.
					isIncludeNotActivityRelated = verifyIncludeNotActivityRelated(customerInvoiceGenerator, activityGroup);
				} else {
					isIncludeNotActivityRelated = true;
				}

				// Empties the per-split lists, so nothing claimed for the previous split or
				// activity group is saved a second time.
				initializeArrays();

				// Stored on the original header before it is copied, so the copy and the later
				// search for the previous invoice see the same activity set.
				invoiceHeader.setCustomerActivitiesInvoiced(activityGroup);

				// The activity reference is taken from the group's first activity in two cases:
				// the group has exactly one activity marked for a separate invoice, or a
				// per-activity split has a non-empty group. Otherwise it is cleared, so a value
				// from an earlier pass does not carry over.
				if((activityGroup != null && activityGroup.size() == 1 && ((CustomerActivities)activityGroup.get(0)).isSeparateInvoice()) || (splitPerActiv == true && activityGroup != null && activityGroup.size() > 0)) {
					invoiceHeader.setActivityReference(((CustomerActivities)activityGroup.get(0)).getActivityReference());
				} else {
					invoiceHeader.setActivityReference(null);
				}

				// The copy is taken after the activity fields are set on the original, so it
				// carries them. The original stays the template for the next pass.
				InvoiceHeader ccIH = (InvoiceHeader)invoiceHeader.makeCopy();

				// A group split leaves the header's own cost center on the copy; a cost center
				// split replaces it with that cost center.
				if(isSplitPerCostCenterGroup == false){
					ccIH.setCostCenter((CostCenter)object);
				}

				if(splitPerActiv==true){
					// Adds the processed soil and clean tickets to the lists that initializeArrays
					// has just emptied.
					buildArraysInvoicePerActivity(customerInvoiceGenerator,isIncludeNotActivityRelated);
				}

				if(splitPerActiv == false){

					// The split object's invoice address and contact person replace the header's
					// only when they are set. The split code and description always come from the
					// split object.
					if(isSplitPerCostCenterGroup == true ? ((CostCenterGroup)object).getInvoiceAddress() != null  : ((CostCenter)object).getInvoiceAddress() != null){
						ccIH.setAddress(isSplitPerCostCenterGroup == true ? ((CostCenterGroup)object).getInvoiceAddress() : ((CostCenter)object).getInvoiceAddress()); 
					}
					if(isSplitPerCostCenterGroup == true ? ((CostCenterGroup)object).getContactPerson() != null  : ((CostCenter)object).getContactPerson() != null){
						ccIH.setContactPerson(isSplitPerCostCenterGroup == true ? ((CostCenterGroup)object).getContactPerson() : ((CostCenter)object).getContactPerson());
					}
					ccIH.setSplitUpCode(isSplitPerCostCenterGroup == true ? ((CostCenterGroup)object).getCode() : ((CostCenter)object).getCode());
					ccIH.setSplitUpDesc(isSplitPerCostCenterGroup == true ? ((CostCenterGroup)object).getDescription() : ((CostCenter)object).getDescription());
				}

				// The copy starts with no lines; only lines with a share for this split are added
				// back by the process methods below.
				ccIH.setInvoiceLines(new ArrayList<>());

				if(invoiceHeader.getInvoiceLines() != null){

					// Walks the original header's lines, which stay unchanged for every pass.
					for (Iterator iterator2 = invoiceHeader.getInvoiceLines().iterator(); iterator2.hasNext();) {
						InvoiceLine invoiceLine = (InvoiceLine) iterator2.next();

						CostCenterInvoiceLine cci = null;
						ArrayList<CostCenterInvoiceLine> costCenterGroupInvoiceLines = null;
						ArrayList<InvoiceLineActivity> invoiceLineActivityCostCenter = null;

						// For a cost center, cci is that cost center's share of the line, or null
						// when it has none. Its activity list also holds activities that have no
						// cost center.
						if(isSplitPerCostCenterGroup == false){
							cci = getCostCenterInvoiceLine(invoiceLine.getAllCostCenterInvoiceLines(), (CostCenter)object);
							invoiceLineActivityCostCenter = getInvoiceLineActivityCostCenter(invoiceLine.getAllInvoiceLineActivities(), (CostCenter)object);
						} else {
							// For a group, the shares of all member cost centers are collected.
							// The list is empty when none of them has a share.
							costCenterGroupInvoiceLines = getCostCenterGroupInvoiceLines(invoiceLine.getAllCostCenterInvoiceLines(), (CostCenterGroup)object, costCenters);
						}

						ArrayList<InvoiceLineActivity> invoiceLineActivityCostCenterGroup = null ;

						if(isSplitPerCostCenterGroup == true){
							invoiceLineActivityCostCenterGroup = getInvoiceLineActivityCostCenterGroup(invoiceLine.getAllInvoiceLineActivities(), (CostCenterGroup)object, costCenters);
						}

						boolean isAlreadyAdded = false;

						double billedQty = 0;
						double deliveredQty = 0;
						double amount = 0;

						// cci is null when the line has no share for this cost center
						if((costCenterGroupInvoiceLines != null && costCenterGroupInvoiceLines.isEmpty()==false) || splitPerActiv == true || cci != null){

							// Each split works on its own line copy, so quantity and amount can be
							// overwritten per split without changing the original.
							InvoiceLine ccIL = (InvoiceLine)invoiceLine.makeCopy();

							if(splitPerActiv == false){

								// The copy's cost center shares and report lines are cut down to
								// those of this split object.
								ArrayList array = new ArrayList();
								array.add(cci);
								ccIL.setAllCostCenterInvoiceLines(isSplitPerCostCenterGroup == true ? costCenterGroupInvoiceLines :array);

								if(isSplitPerCostCenterGroup == true){
									ccIL.setAllCostCenterReportLines(getCostCenterGroupReportLines(invoiceLine.getAllCostCenterReportLines(), (CostCenterGroup)object, costCenters));
								} else {
									ccIL.setAllCostCenterReportLines(getCostCenterReportLines(invoiceLine.getAllCostCenterReportLines(), (CostCenter)object));
								}

								ccIL.setInvoiceHeader(ccIH);
								ccIL.setAllInvoiceLineActivities( isSplitPerCostCenterGroup == true ? invoiceLineActivityCostCenterGroup : invoiceLineActivityCostCenter );


								// Group totals add up the shares of all member cost centers.
								// Example: shares of 2 pieces for 10.00 and 3 pieces for 15.00
								// give billed quantity 5, delivered quantity as summed, and amount
								// 25.00.
								if(isSplitPerCostCenterGroup == true){

									for (CostCenterInvoiceLine cci2: costCenterGroupInvoiceLines) {
										billedQty += cci2.getQuantity();
										deliveredQty += cci2.getDeliveredQuantity();
										amount += cci2.getAmount();
									}
								}
							}

							// Product lines report back whether they were added. For other lines
							// the flag passed on to processInvoiceLines stays false.
							if(ccIL instanceof InvoiceLineProduct){

								// The quantity and amount arguments are the group totals for a
								// group, the cost center share for a cost center, and 0 when there
								// is no share, as on a per-activity split.
								isAlreadyAdded = processInvoiceLineProduct(customerInvoiceGenerator,splitPerActiv, isInvoicePerActivity, isSplitPerCostCenterGroup, activityGroup, isIncludeNotActivityRelated, ccIH, cci, isAlreadyAdded, isSplitPerCostCenterGroup ? billedQty :  cci != null ? cci.getQuantity() : 0 ,isSplitPerCostCenterGroup ?deliveredQty : cci != null ? cci.getDeliveredQuantity() : 0 ,isSplitPerCostCenterGroup ? amount : cci != null ? cci.getAmount() : 0 , ccIL, invoiceLine);

							} else{

								processInvoiceLineVarious(customerInvoiceGenerator, ccIL, ccIH, splitPerActiv, isIncludeNotActivityRelated, hasSERVICECOSTS, isAlreadyAdded, isSplitPerCostCenterGroup ? billedQty : cci != null ? cci.getQuantity() : 0,isSplitPerCostCenterGroup ? amount : cci != null ? cci.getAmount() : 0 );
							}

							// Links client delivery notes, labels, special charges and down
							// payments to the copy, and adds the lines that only this step adds.
							processInvoiceLines(customerInvoiceGenerator, ccIH, isAlreadyAdded, isIncludeNotActivityRelated, ccIL, splitPerActiv, costCenters, object,isSplitPerCostCenterGroup);

							if(splitPerActiv == false){

								// Only on cost center passes: the tickets of this split are
								// rebuilt from the shared processed tickets.
								buildCleanSoilTickets(customerInvoiceGenerator, costCenters, object, ccIH, ccIL,isSplitPerCostCenterGroup);
							}

						}
					}
				}


				// Holds the records claimed on this cost center pass. buildArrays fills it and
				// getParametersForSplitCostCenter reads it.
				ProcessCustomerSplitCollection pc = Main.getBean(ProcessCustomerSplitCollection.class);

				if(splitPerActiv ==false){

					// Claims this cost center's shared source records; per-activity passes hand
					// over whole lists in the process methods instead.
					buildArrays(customerInvoiceGenerator,param.getInvoiceType(),costCenters, ccIH.getCostCenter(),isIncludeNotActivityRelated, object, isSplitPerCostCenterGroup, ccIH, pc);
				}

				// Wearer Inventory per Cost Center 
				processWearerInventories(customerInvoiceGenerator,costCenters, invoiceHeader, splitPerActiv, isIncludeNotActivityRelated, isSplitPerCostCenterGroup,object);

				boolean createInvoice = false;

				if(splitPerActiv == false){
					// A cost center pass saves an invoice when its copy has lines, for the URM
					// database code, or when the customer wants a minimum invoice per split group
					// even without lines. On per-activity passes this stays false.
					createInvoice = ((ccIH.getInvoiceLines().isEmpty() == false) || (databasecodeURM == true) || invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()) ;
				}

				HashSet activitiesNotInvoiced = customerInvoiceGenerator.getInvoiceEntities().getActivitiesNotInvoiced();

				// Because && binds tighter than ||, the block is always entered when splitPerActiv
				// is false. When splitPerActiv is true, it is entered when the copy's line list is
				// non-null, which the copy got above, or when no set of activities not invoiced
				// exists.
				if( ( createInvoice || !isInvoicePerActivity  || splitPerActiv  ) && ((splitPerActiv == true && ccIH.getInvoiceLines() != null) || activitiesNotInvoiced == null) || splitPerActiv == false ) {

					InvoiceHeader generatedInvoice = null; 

					if(createInvoice == true && splitPerActiv == false){

						// The parameters gather this cost center's claimed records from pc and
						// from this object's fields.
						ParametersCreateInvoice paramCreateInv = getParametersForSplitCostCenter(customerInvoiceGenerator, param, pc, object.getID(), isSplitPerCostCenterGroup);

						// The update flag is cleared before a cost center invoice is saved. It is
						// set again before the minimum lines across all cost centers are created.
						customerInvoiceGenerator.getInvoiceEntities().setUpdate(false);
						generatedInvoice = saveInvoiceHeaderAndLines(customerInvoiceGenerator,paramCreateInv,ccIH, doNotProcessInArrearPeriod);
						// Delivery notes without lines are cleared after the save, so a later
						// split pass starts without them.
						paramCreateInv.setDeliveryNotesWihoutLines(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setDeliveryNotesWihoutLines(null);
					}

					if(splitPerActiv == true){

						// Per activity, the parameters come only from this object's fields, since
						// buildArrays did not run.
						ParametersCreateInvoice paramCreateInv = getParametersForSplitPerActiv(customerInvoiceGenerator,param);

						generatedInvoice = saveInvoiceHeaderAndLines(customerInvoiceGenerator,paramCreateInv, ccIH, doNotProcessInArrearPeriod);

						// Removes the group just handled from the shared activity group list
						// through the iterator, so later users of that list no longer see it.
						activityGroupIt.remove();
					}

					if(splitPerActiv == true){

						// These shared lists were handed over whole to this activity invoice.
						// Clearing them keeps the next activity group from invoicing them again.
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setIssueHistories(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setRepairLines(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setEmblemHistories(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setRestockingLines(null);
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setPrintLabelLines(null);
					}

					if(generatedInvoice != null) {
						generatedInvoices.add(generatedInvoice);
					}

					if(splitPerActiv == false){
						// Finance charges are cleared after each cost center pass, so later passes
						// read null from the shared collections.
						customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setFinanceCharges(null);
					}
				}

			} while(activityGroupIt != null && activityGroupIt.hasNext());
		}

		// Without a minimum per split group, one minimum line is made across all generated
		// invoices. This happens only for invoice type 1 when minimum lines are requested.
		if(splitPerActiv == false && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup() && param.isCreateMinInvAmountLines() == true && param.getInvoiceType() == 1)
		{
			// Only when invoice line type 17 is defined for this generator.
			if (customerInvoiceGenerator.isInvoiceLineTypeDefined(17))
			{
				customerInvoiceGenerator.write_debugMessage(1, "Create MIN INVOICE AMOUNT Invoice Line For All CostCenters"); 
				InvoiceLineMinimum invMin = Main.getBean(InvoiceLineMinimum.class); // spring
				customerInvoiceGenerator.getInvoiceEntities().setUpdate(true);
				// Works on all invoices created above, using the header's own cost center.
				invMin.createMINInvoiceLinePerOneCostCenter(customerInvoiceGenerator, generatedInvoices,param.isDirect(),invoiceHeader, invoiceHeader.getCostCenter());
			}
		}

		return generatedInvoices;
	}

	/**
	 * Returns the same list it is given, with the invoices added. The first invoice holds the
	 * lines without a customer reference, then one invoice follows per distinct reference.
	 * Example: lines with references A, A, none and B give a first invoice with the unreferenced
	 * line, then one invoice for A with two lines and one for B with one line. Any save that
	 * returns null is left out.
	 */
	private ArrayList<InvoiceHeader> splitInvoicesPerCustomerReference(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceParametersForCustomerDTO param, InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod, ArrayList<InvoiceHeader> generatedInvoices) throws ServerArchipelException {

		// Null references become "" so the equals calls below cannot fail; this changes the
		// invoice lines themselves.
		invoiceHeader.getInvoiceLines().stream().filter(il -> il.getPnReference() == null).forEach(il -> il.setPnReference(""));

		// Groups only the lines that have a reference, keyed by reference, so each map entry
		// becomes one invoice.
		Map<String, List<InvoiceLine>> map = (Map)
				invoiceHeader.getInvoiceLines()
				.stream()
				.filter(il -> !il.getPnReference().equals(""))
				.collect(Collectors.groupingBy(il -> il.getPnReference()));

		// The header keeps only the lines without a reference, for the first invoice.
		invoiceHeader.getInvoiceLines().removeIf(il -> !il.getPnReference().equals(""));

		// A delivery note whose reference number is null is grouped under "", because groupingBy
		// does not allow a null key.
		Map<String, List<PackingNote>> packingNotePerReference =
				param
				.getDeliveryNotes()
				.stream()
				.collect(Collectors.groupingBy( pn -> pn.getReferenceNumber() == null ? "" : pn.getReferenceNumber()));

		// The first invoice gets split code "0". It also gets the delivery notes without a
		// reference; get("") gives null when every note has one.
		invoiceHeader.setSplitUpCode("0");
		invoiceHeader.setSplitUpDesc(res.getString("splitByCustomerReference"));
		param.setDeliveryNotes((ArrayList) packingNotePerReference.get(""));

		// Copy taken before the first save, which may shift the header's period.
		InvoiceHeader templateIH = (InvoiceHeader) invoiceHeader.makeCopy();

		// Saves the first invoice. The template taken just before keeps the header's state from
		// before this save.
		InvoiceHeader generatedInvoice = createInvoiceNoSplit(customerInvoiceGenerator, param, invoiceHeader, doNotProcessInArrearPeriod);
		if(generatedInvoice != null)
			generatedInvoices.add(generatedInvoice);

		// The invoices per customer reference leave out the special charges that belong on the first invoice only
		param.setExcludeSPforSplitByReference(true);

		// The map gives no fixed order, so the reference invoices can be created in any order.
		for(Map.Entry<String, List<InvoiceLine>> entry : map.entrySet()) {

			String pnReference = entry.getKey();
			List<InvoiceLine> ilList = entry.getValue();

			// Each reference invoice starts from the template, with invoice number -999, its
			// reference as split code and its own lines.
			InvoiceHeader splittedIH = (InvoiceHeader) templateIH.makeCopy();
			splittedIH.setInvoiceNumber(-999);
			splittedIH.setSplitUpCode(pnReference);
			splittedIH.setSplitUpDesc(res.getString("splitByCustomerReference"));
			splittedIH.setInvoiceLines((ArrayList) ilList);

			// A reference that has lines but no delivery notes passes null here. Delivery notes
			// whose reference has no lines are not handed to any invoice.
			param.setDeliveryNotes((ArrayList) packingNotePerReference.get(pnReference));

			splittedIH = createInvoiceSplitByCustRef(customerInvoiceGenerator, param, splittedIH,
					doNotProcessInArrearPeriod);

			if(splittedIH != null)
				generatedInvoices.add(splittedIH);
		}

		// Runs only when at least one invoice exists, for invoice type 1, when minimum lines are
		// requested and the customer has no minimum per split group. It then creates minimum lines
		// per customer reference across the generated invoices.
		if(!generatedInvoices.isEmpty() && invoiceHeader.getSplitLevel() == 5 && !invoiceHeader.getCustomer().isMinInvoicePerSplitGroup() && param.isCreateMinInvAmountLines() == true && param.getInvoiceType() == 1)
		{
			if (customerInvoiceGenerator.isInvoiceLineTypeDefined(17))
			{
				customerInvoiceGenerator.write_debugMessage(1, "Create MIN INVOICE AMOUNT Invoice Line For All Customer References"); 
				InvoiceLineMinimum invMin = Main.getBean(InvoiceLineMinimum.class); // spring
				customerInvoiceGenerator.getInvoiceEntities().setUpdate(true);
				invMin.createMINInvoiceLinePerCustomerReference(customerInvoiceGenerator, generatedInvoices, invoiceHeader.getCostCenter());
			}
		}

		return generatedInvoices;
	}

	/**
	 * Builds default create parameters from the customer parameters and their delivery notes, then
	 * saves the header as one invoice. Returns null when the save creates nothing.
	 */
	public InvoiceHeader createInvoiceNoSplit(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceParametersForCustomerDTO param,  InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod) throws ServerArchipelException {

		ParametersCreateInvoice createInvParam = Main.getBean(ParametersCreateInvoice.class);
		createInvParam.setDefaultParameters(customerInvoiceGenerator, param);
		createInvParam.setDeliveryNote(param.getDeliveryNotes());

		InvoiceHeader generatedInvoice = saveInvoiceHeaderAndLines(customerInvoiceGenerator, createInvParam, invoiceHeader, doNotProcessInArrearPeriod);

		return generatedInvoice;
	}

	/**
	 * Same steps as createInvoiceNoSplit; called for each customer reference invoice after the
	 * exclude-special-charges flag is set on the customer parameters.
	 */
	public InvoiceHeader createInvoiceSplitByCustRef(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceParametersForCustomerDTO param, InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod) throws ServerArchipelException {

		ParametersCreateInvoice createInvParam = Main.getBean(ParametersCreateInvoice.class);
		createInvParam.setDefaultParameters(customerInvoiceGenerator, param);
		createInvParam.setDeliveryNote(param.getDeliveryNotes());

		InvoiceHeader generatedInvoice = saveInvoiceHeaderAndLines(customerInvoiceGenerator, createInvParam, invoiceHeader, doNotProcessInArrearPeriod);

		return generatedInvoice;
	}

	/**
	 * Drops the pre-correction lines of a monthly flat amount before splitting, only when a next
	 * period start exists and the customer's rent period is 1. A matched positive line goes too
	 * when it cancels the negative one exactly.
	 */
	private void removeInvoiceLines(InvoiceHeader invoiceHeader) {

		if(invoiceHeader.getNextPeriodStartDate() != null && invoiceHeader.getCustomer().getRentPeriod() == 1) {
			if(invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() > 0){

				for (Iterator iterator2 = invoiceHeader.getInvoiceLines().iterator(); iterator2.hasNext();) {
					InvoiceLine o1 = (InvoiceLine) iterator2.next();

					// Every negative product line of subtype 8 is dropped. The inner loop looks
					// for a positive subtype 8 line with the same product and size but another
					// finishing method.
					if((o1 instanceof InvoiceLineProduct) && o1.getInvoiceLineSubType() == 8 && o1.getBilledQty() < 0){

						for (Iterator iterator3 = invoiceHeader.getInvoiceLines().iterator(); iterator3.hasNext();) {
							InvoiceLine o2 = (InvoiceLine) iterator3.next();

							if((o2 instanceof InvoiceLineProduct) && o2.getInvoiceLineSubType() == 8 && o2.getBilledQty() > 0){

								InvoiceLineProduct il1 = (InvoiceLineProduct) o1;
								InvoiceLineProduct il2 = (InvoiceLineProduct) o2;

								if(il1.getProduct() != null && il2.getProduct() != null ){

									if(il1.getProduct().getID() == il2.getProduct().getID() && il1.getSizeDefinition().getID() == il2.getSizeDefinition().getID()
											&& il1.getFinishingMethod().getID() != il2.getFinishingMethod().getID()
											){
										// The positive line is removed only when it cancels the
										// negative one exactly. Example: -4 and +4 remove both
										// lines; -4 and +3 remove only the negative one.
										if((ABSUtil.compareDoubles(il1.getBilledQty() * -1, il2.getBilledQty()) == 0)){
											il2.setDbFlag('D');
										}
										// The search stops at the first positive line that matches
										// on product, size and differing finishing method, whether
										// or not the quantities cancel.
										break;
									}
								}
							}
						}
						// The negative line is flagged after its search, whatever the search
						// found.
						o1.setDbFlag('D');
					}
				}
			}

			if(invoiceHeader.getInvoiceLines() != null){

				// Flagged lines are removed in a second pass, since the nested loops above only
				// set flags.
				for (Iterator iterator2 =  invoiceHeader.getInvoiceLines().iterator(); iterator2.hasNext();) {
					InvoiceLine o1 = (InvoiceLine) iterator2.next();
					if('D' == o1.getDbFlag()){
						iterator2.remove();
					}
				}
			}
		}
	}

	/**
	 * Puts the split's share on a product line copy and adds the copy to the split header when it
	 * belongs there. Returns true when the copy was added in the activity match or outside
	 * per-activity invoicing. The emblem rent and repair branch adds the copy but does not change
	 * the returned flag.
	 */
	private boolean processInvoiceLineProduct(AbstractCustomerInvoiceGenerator cig,boolean splitPerActiv, boolean isInvoicePerActivity, boolean isSplitPerCostCenterGroup, ArrayList activityGroup, 
			boolean isIncludeNotActivityRelated, InvoiceHeader ccIH, CostCenterInvoiceLine cci, boolean isAlreadyAdded, double billedQty, double deliveredQty, double amount, InvoiceLine ccIL, InvoiceLine invoiceLine) {

		// isSoil, isResVal, isEmblemRent and isRepair pick their branches from the invoice line
		// type codes 3 or 4, 10, 19 and 6.
		boolean isSoil = ccIL.getInvoiceLineType().getType() == 3 || ccIL.getInvoiceLineType().getType() == 4; 

		boolean isResVal = ccIL.getInvoiceLineType().getType() == 10;  
		boolean isEmblemRent = ccIL.getInvoiceLineType().getType() == 19;
		boolean isRepair = ccIL.getInvoiceLineType().getType() == 6;
		ArrayList repairLines = cig.getInvoiceEntities().getProcessedInvoiceEntities().getRepairLines();

		InvoiceLineProduct ilp = (InvoiceLineProduct)ccIL;

		// Overwrites the copy with this split's share. For a cost center, cci is non-null here,
		// because the caller copies only lines that have a share. The amount is rounded to the
		// currency's invoice amount decimals.
		if(splitPerActiv == false){
			ilp.setBilledQty(isSplitPerCostCenterGroup == true ? billedQty : cci.getQuantity());
			ilp.setDeliveredQty(isSplitPerCostCenterGroup == true ? deliveredQty : cci.getDeliveredQuantity());
			ilp.setAmount(ABSUtil.round(isSplitPerCostCenterGroup == true ? amount : cci.getAmount(), ccIH.getCurrency().getInvoiceAmountDecimals()));
		}

		((InvoiceLineProduct) invoiceLine).setSetNewInvoiceLineProduct(ilp);

		// Before this, the original line is pointed at this copy; processWearerInventories later
		// uses that link to repoint loss charges. Per activity, a soil line is kept when its
		// weighing category's activity is in the group, and any other line when its product
		// group's activity is. A missing activity or an empty group also counts as a match.
		if(isInvoicePerActivity == true){

			if((isSoil == false && ilp.getProductGroup() != null && findValueInArray(ilp.getProductGroup().getActivity(), activityGroup)) || (isSoil == true && ilp.getWeighingCategory() != null && findValueInArray(ilp.getWeighingCategory().getActivity(), activityGroup))){

				if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
				ccIH.getInvoiceLines().add(ccIL);
				isAlreadyAdded = true;

				processWeighingTickets(splitPerActiv, isSoil, ilp);
			}

			// Emblem rent and repair lines are added when there is no next period start or when
			// charges not tied to an activity are included.
			if((isEmblemRent == true || isRepair == true) ){

				if(ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated){ 

					if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
					ccIH.getInvoiceLines().add(ccIL);
					// The shared repair list is handed over whole to this invoice.
					ccRepairLines = repairLines;
				}
			}

		} else {

			if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());

			// Outside per-activity invoicing, every line copy is added, except that residual value
			// lines are deduplicated.
			if(isResVal == false || splitPerActiv == true){

				ccIH.getInvoiceLines().add(ccIL);

			} else {

				// A residual value line equal in code, billed quantity and amount to one already
				// on the copy is not added again.
				if(residualValueLineAlreadyExists(ccIL, ccIH.getInvoiceLines())==false || splitPerActiv == true){
					ccIH.getInvoiceLines().add(ccIL);
				}
			}

			isAlreadyAdded = true;
		}

		return isAlreadyAdded;
	}

	/**
	 * Adds the processed soil and clean tickets, when present, to the ticket lists of this
	 * per-activity pass, and creates the source list for processWeighingTickets. The include flag
	 * is not used here.
	 */
	private void buildArraysInvoicePerActivity(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, boolean isIncludeNotActivityRelated) {

		ArrayList<WeighingTicket> soilTickets = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedSoilTickets();
		ArrayList<WeighingTicket> cleanTickets = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedCleanTickets();

		if(soilTickets != null || cleanTickets != null){

			weighingTickets = new ArrayList<>();
			if(soilTickets != null)ccSoilTickets.addAll(soilTickets);
			if(cleanTickets != null)ccCleanTickets.addAll(cleanTickets);
		}
	}

	/**
	 * Tells whether a record's cost center belongs to the split object, which is a cost center
	 * group or a cost center given by its ID. A null cost center never matches.
	 */
	public boolean checkCostCenter(ArrayList<CostCenter> costCenters, CostCenter costCenter, long objectID, boolean isSplitCostCenterGroup){

		if(isSplitCostCenterGroup){
			return costCenterBelongsToGroup(costCenters, costCenter, objectID );
		}

		return costCenter != null ? costCenter.getID() == objectID : false;
	}

	/**
	 * Looks up the cost center by ID in the customer's list and compares that entry's group ID
	 * with the given one. Returns false when the cost center or list is null, or when the ID is
	 * not in the list.
	 */
	public boolean costCenterBelongsToGroup(ArrayList<CostCenter> costCenters, CostCenter costCenter, long costCenterGroupID ){

		if(costCenter != null && costCenters != null){
			for (CostCenter cc : costCenters) {
				if(costCenter.getID() == cc.getID()){
					if(cc.getCostCenterGroup().getID() == costCenterGroupID){
						return true;
					}
					// The first entry with a matching ID decides the result; later entries are not
					// checked.
					return false;
				} 
			}

		} else {
			return false;
		}
		return false;
	}

	/**
	 * Claims this split's share of the shared processed records into pc or the fields. Each
	 * matching record is removed from the shared list through its iterator, so the next split
	 * cannot claim it too. Records whose cost center matches no split object stay in the shared
	 * lists.
	 */
	private void buildArrays(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, int invoiceType,ArrayList<CostCenter> costCenters, CostCenter defaultCostCenter, boolean isIncludeNotActivityRelated,
			PersistentObject object, boolean isSplitPerCostCenterGroup, InvoiceHeader ccIH, ProcessCustomerSplitCollection pc) throws ServerArchipelException {

		ArrayList<UniqueItemLoss> uiLossCredit = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getUiLossCredit();
		ArrayList<UniqueItemLoss> uiLossForPool = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getUiLossForPool();

		ArrayList processedWINVCredits = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedWICredits();
		ArrayList onSiteInventory = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getOnSiteInventoryAdjustment();
		ArrayList<EmblemHistory> emblemHistories = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getEmblemHistories();
		ArrayList<SQLease> sqLeaseItemsLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getSqLeaseItemsLines();
		ArrayList printLabelLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getPrintLabelLines();
		ArrayList deliveryNotes = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedDeliveryNotes();
		ArrayList issueLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getIssueHistories();
		ArrayList salesHistoryLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getSalesHistoryLines();
		ArrayList repairLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getRepairLines();
		ArrayList restockingLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getRestockingLines();
		ArrayList outOfCircLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getOutOfCircLines();
		ArrayList miscLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getMiscLines();
		ArrayList overuseHistory = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedOveruseHistory();

		boolean databasecodeURM = customerInvoiceGenerator.getSettingOrModule().isDatabasecodeURM();

		// The records in this block are claimed only when the copy has lines, for the URM database
		// code, or when the customer wants a minimum per split group. The lists after the block
		// are claimed in every case.
		if((ccIH.getInvoiceLines() != null && ccIH.getInvoiceLines().size() != 0) || (databasecodeURM == true) || ccIH.getCustomer().isMinInvoicePerSplitGroup()){

			// Cost Center Delivery Notes - General Data
			pc.setCcDN(new ArrayList<>());
			if(deliveryNotes != null){
				for (Iterator iterator = deliveryNotes.iterator(); iterator.hasNext();) {
					PackingNote pn = (PackingNote) iterator.next();

					// The distribution point is loaded before its cost center is read for the
					// check.
					pdDistributionPoint.load(pn.getDistributionPoint());
					if(checkCostCenter(costCenters, pn.getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcDN().add(pn);
					}
				}
			} 

			//Cost Center Print Labels
			pc.setCcprintQueue(new ArrayList<>());
			if(printLabelLines != null){

				for (Iterator iterator = printLabelLines.iterator(); iterator.hasNext();) {
					PrintQueue printQueue = (PrintQueue) iterator.next();

					CostCenter cc = null;
					// A print queue entry without a wearer employment counts toward the default
					// cost center passed in, which is the copy's cost center.
					if(printQueue.getWearerEmployment() != null){
						cc = printQueue.getWearerEmployment().getDistributionPoint().getCostCenter();
					} else {
						cc = defaultCostCenter;
					}

					if(checkCostCenter(costCenters, cc, object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcprintQueue().add(printQueue);
					}
				}
			} 

			//Cost Center Miscellaneous Charges
			ccMiscellaneousChargeLines = new ArrayList<>();
			// Miscellaneous charges without a cost center also fall to the default. They are
			// claimed only when there is no next period start or non-activity charges are
			// included, as most lists below are.
			if(miscLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){

				for (Iterator iterator = miscLines.iterator(); iterator.hasNext();) {
					MiscellaneousCharge msc = (MiscellaneousCharge) iterator.next();

					CostCenter cc = null;
					if(msc.getCostCenter() != null){
						cc = msc.getCostCenter();
					} else {
						cc = defaultCostCenter;
					}

					if(checkCostCenter(costCenters, cc, object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						ccMiscellaneousChargeLines.add(msc);
					}
				}
			} 

			// Cost Center Sales History Lines
			pc.setCcSHL(new ArrayList<>());
			// Sales histories, repairs, out-of-circulation and restocking lines are matched
			// through their distribution point's cost center.
			if(salesHistoryLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
				for (Iterator iterator = salesHistoryLines.iterator(); iterator.hasNext();) {
					GarmentSalesHistory shl = (GarmentSalesHistory) iterator.next();

					if(checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcSHL().add(shl);
					}
				}
			} 

			// Cost Center Repair Lines
			pc.setCcRL(new ArrayList<>());
			if(repairLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
				for (Iterator iterator = repairLines.iterator(); iterator.hasNext();) {
					RepairHistory shl = (RepairHistory) iterator.next();
					if(checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcRL().add(shl);
					}
				}
			} 

			//Cost Center Out Of Circulation Lines
			pc.setCcOL(new ArrayList<>());
			if(outOfCircLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
				for (Iterator iterator = outOfCircLines.iterator(); iterator.hasNext();) {
					OutOfCirculationHistory shl = (OutOfCirculationHistory) iterator.next();

					if(checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcOL().add(shl);
					}
				}
			} 

			//Cost Center Restocking Out Of Circulation Lines
			pc.setCcRSL(new ArrayList<>());
			if(restockingLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
				for (Iterator iterator = restockingLines.iterator(); iterator.hasNext();) {
					OutOfCirculationHistory shl = (OutOfCirculationHistory) iterator.next();
					if(checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcRSL().add(shl);
					}
				}
			} 

			//Cost Center Issue Lines
			pc.setCcIL(new ArrayList<>());
			if(issueLines != null){
				// The period condition sits in the loop test, but it does not change inside the
				// loop, so the loop runs either fully or not at all.
				for (Iterator iterator = issueLines.iterator(); iterator.hasNext()&& (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated);) {
					IssueHistory shl = (IssueHistory) iterator.next();
					if(checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcIL().add(shl);
					}
				}
			} 

			//Cost Center Emblem Histories
			pc.setCcEL(new ArrayList<>());
			if(emblemHistories != null){
				for (Iterator iterator = emblemHistories.iterator(); iterator.hasNext() && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated);) {
					EmblemHistory shl = (EmblemHistory) iterator.next();
					if(checkCostCenter(costCenters, shl.getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcEL().add(shl);
					}
				}
			} 

			//Lease 
			pc.setCcLEASE(new ArrayList<>());
			if(sqLeaseItemsLines!=null) {
				for (Iterator iterator = sqLeaseItemsLines.iterator(); iterator.hasNext() && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated);) {
					SQLease sql = (SQLease) iterator.next();

					DistributionPoint dip = sql.getDistributionPoint();

					// A lease without its own distribution point uses the one of its wearer
					// employment.
					if(dip == null){
						dip = sql.getWearerEmployment().getDistributionPoint();
					}

					if(checkCostCenter(costCenters, dip.getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						iterator.remove();
						pc.getCcLEASE().add(sql);
					}
				}

			}
		}

		//Wearer Inventory Credits
		pc.setCcWinvCredits(new ArrayList<>());
		// Wearer inventory credits are matched through the credit's own cost center.
		if(processedWINVCredits != null){

			for (Iterator iterator = processedWINVCredits.iterator(); iterator.hasNext()&& (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated);) {
				WearerInventoryCredit wic = (WearerInventoryCredit) iterator.next();

				if(checkCostCenter(costCenters, wic.getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
					iterator.remove();
					pc.getCcWinvCredits().add(wic);
				}
			}
		} 

		//OnSiteInventory  
		pc.setCcsoil(new ArrayList<>());
		// On-site inventory adjustments are matched through the distribution point of their
		// product list.
		if(onSiteInventory != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){
			for (Iterator iterator = onSiteInventory.iterator(); iterator.hasNext();) {
				OnSiteInventoryAdjustment onSite = (OnSiteInventoryAdjustment) iterator.next();

				if(checkCostCenter(costCenters, onSite.getProductListPerDistribPoint().getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
					iterator.remove();
					pc.getCcsoil().add(onSite);
				}
			}
		} 

		pc.setCcLOSSPOOL(new ArrayList<>());
		// Loss records are claimed only when charges not tied to an activity are included; the
		// period condition does not apply here.
		if(uiLossForPool != null && isIncludeNotActivityRelated){

			for (Iterator iterator = uiLossForPool.iterator(); iterator.hasNext();) {
				UniqueItemLoss uil = (UniqueItemLoss) iterator.next();

				// The loss holds only a cost center ID, so a CostCenter is built from it for the
				// ID comparison.
				if(checkCostCenter(costCenters, new CostCenter(uil.getCostCenterID()), object.getID(), isSplitPerCostCenterGroup)){
					iterator.remove();
					pc.getCcLOSSPOOL().add(uil);
				}
			}
		} 

		pc.setCcLOSSCREDIT(new ArrayList<>());
		if(uiLossCredit != null && isIncludeNotActivityRelated){    

			for (Iterator iterator = uiLossCredit.iterator(); iterator.hasNext();) {
				UniqueItemLoss uil = (UniqueItemLoss) iterator.next();

				if(checkCostCenter(costCenters, new CostCenter(uil.getCostCenterID()), object.getID(), isSplitPerCostCenterGroup)){
					iterator.remove();
					pc.getCcLOSSCREDIT().add(uil);
				}
			}
		} 

		pc.setCcOveruseHistory(new ArrayList<>());
		if(overuseHistory != null ){    

			for (Iterator iterator = overuseHistory.iterator(); iterator.hasNext() && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated);) {
				OveruseHistory ouh = (OveruseHistory) iterator.next();

				// Overuse histories are matched through the distribution point of their product
				// list.
				if(checkCostCenter(costCenters, ouh.getPLPD().getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
					iterator.remove();
					pc.getCcOveruseHistory().add(ouh);
				}
			}

		}
	}

	/**
	 * Returns the first share whose cost center ID equals the given one, or null when the line has
	 * no share for it.
	 */
	private CostCenterInvoiceLine getCostCenterInvoiceLine(ArrayList costCenterInvoices, CostCenter costCenter) {

		for (Iterator iterator = costCenterInvoices.iterator(); iterator.hasNext();) {              

			CostCenterInvoiceLine cci = (CostCenterInvoiceLine) iterator.next();      

			if (cci.getCostCenter().getID() == costCenter.getID()) {    

				return cci;
			}
		}    

		return null;      
	}

	/**
	 * On per-activity soil lines, regroups the ticket lines whose weighing category is the product
	 * line's into new tickets with the same ID, ticket number and dates. The new tickets are
	 * collected in ticketsPerInvoice. Tickets that end up with no lines are not added.
	 */
	private void processWeighingTickets(boolean splitPerActiv, boolean isSoil, InvoiceLineProduct ilp) {

		if(splitPerActiv == true && isSoil ==true && weighingTickets !=null){

			for(Iterator itWT = weighingTickets.iterator();itWT.hasNext();){

				WeighingTicket wt = (WeighingTicket) itWT.next();

				WeighingTicket wtPerInvoice = new WeighingTicket();
				wtPerInvoice.setID(wt.getID());

				for(Iterator itWTLines = wt.getWeighingTicketLines().iterator();itWTLines.hasNext();){

					WeighingTicketLine wtLine = (WeighingTicketLine) itWTLines.next();

					// Matching lines move out of the source ticket, so a later line of the same
					// category finds none left.
					if(wtLine.getWeighingCategory().getID() == ilp.getWeighingCategory().getID()){

						if(wtPerInvoice.getWeighingTicketLines() == null) wtPerInvoice.setWeighingTicketLines(new ArrayList<>());
						if(wtPerInvoice.getWeighingTicketLinesIds() == null) wtPerInvoice.setWeighingTicketLinesIds(new ArrayList<>());
						// Created lazily on the first matching line; while it stays null,
						// getParametersForSplitPerActiv uses ccSoilTickets instead.
						if(ticketsPerInvoice == null) ticketsPerInvoice = new ArrayList<>();


						wtPerInvoice.getWeighingTicketLines().add(wtLine);
						wtPerInvoice.getWeighingTicketLinesIds().add(Long.valueOf(wtLine.getID()));


						itWTLines.remove();
					}
				}

				wtPerInvoice.setTicketNumber(wt.getTicketNumber());
				wtPerInvoice.setWeighingDate(wt.getWeighingDate());
				wtPerInvoice.setDeliveryDate(wt.getDeliveryDate());

				if(wtPerInvoice.getWeighingTicketLines() != null && wtPerInvoice.getWeighingTicketLines().size() > 0){
					ticketsPerInvoice.add(wtPerInvoice);
				}
			}
		}
	} 

	/**
	 * Returns the activities whose cost center is missing or equal to the given one, so activities
	 * without a cost center go on every cost center's copy. Returns null, not an empty list, when
	 * none match or the input is null.
	 */
	private ArrayList<InvoiceLineActivity> getInvoiceLineActivityCostCenter(ArrayList<InvoiceLineActivity> invoiceLineActivity, CostCenter costCenter) {

		if(invoiceLineActivity == null) return null;

		ArrayList<InvoiceLineActivity> invoiceLineActivityPerCC = null;

		for (Iterator it = invoiceLineActivity.iterator(); it.hasNext();) {
			InvoiceLineActivity cci = (InvoiceLineActivity) it.next();

			if (cci.getCostCenter() == null || cci.getCostCenter().getID() == costCenter.getID()) {
				if (invoiceLineActivityPerCC == null)
					invoiceLineActivityPerCC = new ArrayList<>();

				invoiceLineActivityPerCC.add(cci);
			}
		}

		return invoiceLineActivityPerCC;
	}

	/**
	 * Returns the shares whose cost center belongs to the group; the list is empty when there are
	 * none.
	 */
	private ArrayList<CostCenterInvoiceLine> getCostCenterGroupInvoiceLines(ArrayList<CostCenterInvoiceLine> costCenterInvoices, CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {

		ArrayList<CostCenterInvoiceLine> result = new ArrayList<>();

		for (CostCenterInvoiceLine cci :  costCenterInvoices) {   

			if(costCenterBelongsToGroup(costCenters, cci.getCostCenter(), costCenterGroup.getID())){
				result.add(cci);
			}
		}

		return result;      
	}

	/**
	 * Returns the activities whose cost center belongs to the group. Activities without a cost
	 * center never match here, unlike in the cost center version. Null input gives null.
	 */
	private ArrayList<InvoiceLineActivity> getInvoiceLineActivityCostCenterGroup(ArrayList<InvoiceLineActivity> invoiceLineActivity, CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {

		if(invoiceLineActivity == null) return null;

		ArrayList<InvoiceLineActivity> result = new ArrayList<>();

		for (InvoiceLineActivity cci :invoiceLineActivity) {
			if(costCenterBelongsToGroup(costCenters, cci.getCostCenter(), costCenterGroup.getID()) == true){
				result.add(cci);
			}
		}

		return result;
	}

	/**
	 * Tells whether the list already holds a line equal to the given one in code, billed quantity
	 * and amount. An empty or null list, or a null line, gives false.
	 */
	private boolean residualValueLineAlreadyExists(InvoiceLine ccIL, ArrayList invoiceLines) {

		if(invoiceLines == null || invoiceLines.size() == 0 || ccIL == null) {
			return false;
		}

		// Quantity and amount are compared with exact double equality, so only identical values
		// count as a duplicate.
		for (Iterator iterator = invoiceLines.iterator(); iterator.hasNext();) {
			InvoiceLine il = (InvoiceLine) iterator.next();

			// code equal and billed qty equal and amount equal
			if (il.getCode().equals(ccIL.getCode()) && il.getBilledQty()==ccIL.getBilledQty() && il.getAmount()==ccIL.getAmount()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the report lines whose cost center ID equals the given one; the input list must not
	 * be null.
	 */
	private ArrayList getCostCenterReportLines(ArrayList costCenterReportLines, CostCenter costCenter) {

		ArrayList result = new ArrayList();

		for (Iterator iterator = costCenterReportLines.iterator(); iterator.hasNext();) {
			CostCenterReport ccr = (CostCenterReport) iterator.next();      

			if (ccr.getCostCenter().getID() == costCenter.getID()) {  

				result.add(ccr);
			}
		}

		return result;
	}

	/**
	 * Returns the report lines whose cost center belongs to the group.
	 */
	private ArrayList<CostCenterReport> getCostCenterGroupReportLines(ArrayList<CostCenterReport> costCenterReportLines, CostCenterGroup costCenterGroup, ArrayList<CostCenter> costCenters) {

		ArrayList<CostCenterReport> result = new ArrayList<>();

		for (CostCenterReport ccr : costCenterReportLines) {

			if(costCenterBelongsToGroup(costCenters, ccr.getCostCenter(), costCenterGroup.getID())){
				result.add(ccr);
			}
		}

		return result;
	}

	/**
	 * Tells whether the activity appears in the group of CustomerActivities. A null activity, or a
	 * null or empty group, counts as a match, so such lines are never filtered out by activity.
	 */
	private boolean findValueInArray(Activity activity, ArrayList activityGroups) {

		if(activity == null || activityGroups == null || activityGroups.size() == 0) {
			
			return true;
		}

		for (Iterator iterator = activityGroups.iterator(); iterator.hasNext();) {
			CustomerActivities cua = (CustomerActivities) iterator.next();

			long activityID = cua.getActivity().getID();

			if (activity.getID() == activityID) {
				return true;
			}
		}

		return false;
	}
	/**
	 * Rebuilds the split's soil and clean tickets as copies that keep only the ticket lines whose
	 * department's cost center belongs to the split object. This runs only when the line copy was
	 * added to the split header.
	 */
	private void buildCleanSoilTickets(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,ArrayList costCenters, PersistentObject object, InvoiceHeader ccIH, InvoiceLine ccIL, boolean isSplitPerCostCenterGroup) {

		ArrayList soilTickets = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedSoilTickets();
		ArrayList cleanTickets = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedCleanTickets();

		//Weighing Tickets
		if(soilTickets != null && ccIH.getInvoiceLines().contains(ccIL)){
			Iterator it1 = soilTickets.iterator();
			// Rebuilt from the full shared lists on every call, so the result depends only on the
			// split object, not on which line triggered it.
			ccSoilTickets = new ArrayList<WeighingTicket> ();

			while(it1.hasNext()){
				WeighingTicket wt = (WeighingTicket) it1.next();
				WeighingTicket ccwt = wt.makeCopy();

				ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
				ArrayList<WeighingTicketLine> ccwtls = new ArrayList<WeighingTicketLine>();

				for(WeighingTicketLine wtl: wtls) {

					if(checkCostCenter(costCenters, wtl.getDepartment().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){

						ccwtls.add(wtl);
					}
				}


				// Tickets with no matching line are left out of the split.
				if(!ccwtls.isEmpty()){
					ccwt.setWeighingTicketLines(ccwtls);

					ccSoilTickets.add(ccwt);
				}
			}
		} 

		if(cleanTickets != null && ccIH.getInvoiceLines().contains(ccIL)){
			Iterator it1 = cleanTickets.iterator();
			ccCleanTickets = new ArrayList<WeighingTicket> ();

			while(it1.hasNext()){
				WeighingTicket wt = (WeighingTicket) it1.next();
				WeighingTicket ccwt = wt.makeCopy();

				ArrayList<WeighingTicketLine> wtls = wt.getWeighingTicketLines();
				ArrayList<WeighingTicketLine> ccwtls = new ArrayList<WeighingTicketLine>();

				for(WeighingTicketLine wtl: wtls) {

					if(checkCostCenter(costCenters, wtl.getDepartment().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){

						ccwtls.add(wtl);
					}
				}

				if(!ccwtls.isEmpty()){
					ccwt.setWeighingTicketLines(ccwtls);

					ccCleanTickets.add(ccwt);
				}
			}
		} 
		
	}

	/**
	 * Resets the per-split state before each pass. Most lists become new empty lists; the tickets
	 * per invoice, the weighing ticket source and the two loss lists become null.
	 */
	public void initializeArrays() {
		ccCDNLines = new ArrayList();
		ccCDNotes = new ArrayList();
		ccMiscellaneousChargeLines = new ArrayList();
		ccCdpInvLines = new ArrayList();
		ccPrintResidentialLabelLines = new ArrayList();
		ccClientDelNoteSpCharges = new ArrayList();
		ccSoilTickets = new ArrayList();
		ccCleanTickets = new ArrayList();
		ticketsPerInvoice = null;
		weighingTickets = null;
		ccOutOfCircLines = new ArrayList();
		ccIssueLines = new ArrayList();
		ccEmblemHistories = new ArrayList();
		ccRestockingLines = new ArrayList();
		ccPrintLabelLines = new ArrayList();
		ccRepairLines = new ArrayList();
		ccMiscLines = new ArrayList();
		ccLOSSPOOL = null; 
		ccLOSSCREDIT = null;
		ccOveruseHistory = new ArrayList();
	}

	/**
	 * Adds a non-product line copy to the split header, depending on its invoice line type, the
	 * per-activity mode and the include flag, and writes the split's quantity and amount into it.
	 * On per-activity splits, emblem and repair lines hand the shared history lists over whole to
	 * this invoice. isAlreadyAdded is a parameter, so setting it here only guards the later blocks
	 * of this method.
	 */
	private void processInvoiceLineVarious(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceLine ccIL,InvoiceHeader ccIH, boolean splitPerActiv, boolean isIncludeNotActivityRelated,boolean hasSERVICECOSTS, boolean isAlreadyAdded, double billedQty, double amount) {

		ArrayList repairLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getRepairLines();
		ArrayList printLabelLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getPrintLabelLines();
		ArrayList restockingLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getRestockingLines();
		ArrayList emblemHistories = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getEmblemHistories();
		ArrayList<IssueHistory> issueLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getIssueHistories();

		boolean isMiscellaneousCharge = ccIL.getInvoiceLineType().getType() == 15;
		boolean isEmblem = ccIL.getInvoiceLineType().getType() == 12;
		boolean isRepair = ccIL.getInvoiceLineType().getType() == 6;

		// Invoice line types 23, 11, 20, 21 and 16 are added whenever charges not tied to an
		// activity are included and the line is not added yet.
		boolean isInvoiceLineTypeToBeAdded =  ccIL.getInvoiceLineType().getType() == 23
				|| ccIL.getInvoiceLineType().getType() == 11
				|| ccIL.getInvoiceLineType().getType() == 20
				|| ccIL.getInvoiceLineType().getType() == 21
				|| ccIL.getInvoiceLineType().getType() == 16;

		if (isIncludeNotActivityRelated && isInvoiceLineTypeToBeAdded && isAlreadyAdded == false){

			if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
			ccIH.getInvoiceLines().add(ccIL);
			isAlreadyAdded = true;

			InvoiceLineVarious ilv = (InvoiceLineVarious) ccIL;

			// For these lines the billed quantity goes into the over-amount field, and the amount
			// is rounded to the currency's decimals.
			ilv.setOverAmount(billedQty);
			ilv.setAmount(ABSUtil.round(amount, ccIH.getCurrency().getInvoiceAmountDecimals()));
		}

		// Reads as: non-activity charges included, or an emblem, repair or miscellaneous charge
		// line with no next period start; and not a per-activity split; and not added yet.
		if((isIncludeNotActivityRelated || (isEmblem || isRepair || isMiscellaneousCharge) && (ccIH.getNextPeriodStartDate() == null )) && splitPerActiv == false && isAlreadyAdded == false){

			if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());

			ccIH.getInvoiceLines().add(ccIL);
			isAlreadyAdded = true;

			InvoiceLineVarious ilv = (InvoiceLineVarious) ccIL;

			// Only emblem lines, type 12, also get the billed quantity.
			if(ilv.getInvoiceLineType().getType() == 12){
				ilv.setBilledQty(billedQty);
			}

			ilv.setOverAmount(billedQty);
			ilv.setAmount(ABSUtil.round(amount, ccIH.getCurrency().getInvoiceAmountDecimals()));
		}

		// On a per-activity split, an emblem line hands one shared history list to this invoice,
		// chosen by its subtype.
		if(splitPerActiv == true && isEmblem == true){
			if((ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) ){

				if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
				ccIH.getInvoiceLines().add(ccIL);

				// Subtypes 9, 10, 12 and 11 pick issue histories, emblem histories, restocking
				// lines and print labels respectively.
				if(ccIL.getInvoiceLineSubType() == 9){
					ccIssueLines = issueLines;
				}
				if(ccIL.getInvoiceLineSubType() == 10){
					ccEmblemHistories = emblemHistories;
				}
				if(ccIL.getInvoiceLineSubType() == 12){
					ccRestockingLines = restockingLines;
				}
				if(ccIL.getInvoiceLineSubType() == 11){
					ccPrintLabelLines = printLabelLines;
				}
			}
		}

		// Service cost lines, type 28, are added only with the SERVICECOSTS module.
		if(hasSERVICECOSTS && ccIL.getInvoiceLineType().getType() == 28 && (isAlreadyAdded == false || splitPerActiv == true )){

			if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
			ccIH.getInvoiceLines().add(ccIL);
		}

		if(ccIL.getInvoiceLineType().getType() == 11 && (isAlreadyAdded == false || splitPerActiv == true)){

			if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
			ccIH.getInvoiceLines().add(ccIL);
		}

		// On a per-activity split, a repair line hands the whole shared repair list to this
		// invoice.
		if(splitPerActiv == true && isRepair == true ){

			if(ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated){

				if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
				ccIH.getInvoiceLines().add(ccIL);
				ccRepairLines = repairLines;
			}
		}
	}

	/**
	 * Returns true for a null group, false for an empty one, and otherwise true as soon as one
	 * activity includes charges not tied to an activity; that activity's code is logged.
	 */
	private boolean verifyIncludeNotActivityRelated(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,ArrayList activityGroups) {

		if(activityGroups == null){
			return true;
		}

		if(activityGroups !=null && activityGroups.size()<=0) {
			return false;
		}

		for (Iterator iterator = activityGroups.iterator(); iterator.hasNext();) {

			CustomerActivities cua = (CustomerActivities) iterator.next();

			if (cua.isIncludeNotActivityRelCharges() == true) {     

				customerInvoiceGenerator.write_processLOG("Activity code : " + cua.getActivity().getCode() + " has includeNotActivityRelCharges = Y");

				return true;
			}
		}

		return false;
	}

	/**
	 * Adds residual value, miscellaneous charge, residential label and type 11 line copies on the
	 * per-activity paths. It also moves the records that point at the original line over to the
	 * copy: client delivery note lines and notes, residential labels, delivery note special
	 * charges and down payment lines. Records are matched by the temporary ID of the line they
	 * point at, plus the cost center on cost center passes. Matched records are removed from the
	 * shared list and collected in this object's fields.
	 */
	private void processInvoiceLines(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,InvoiceHeader ccIH, boolean isAlreadyAdded, boolean isIncludeNotActivityRelated, InvoiceLine ccIL, boolean splitPerActiv, ArrayList costCenters, PersistentObject object, boolean isSplitPerCostCenterGroup) {

		boolean isResVal = ccIL.getInvoiceLineType().getType() == 10;
		boolean isMiscellaneousCharge = ccIL.getInvoiceLineType().getType() == 15;
		boolean isResidentialLabel = ccIL.getInvoiceLineType().getType() == 27;
		boolean isInvoiceLineTypeToBeAdded = ccIL.getInvoiceLineType().getType() == 11;

		ArrayList outOfCircLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getOutOfCircLines();
		ArrayList miscLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getMiscLines();

		ArrayList<ClientDeliveryNoteLine> processedCDNLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedCDNLines();
		ArrayList<CustomerDownPaymentInvLine> allCdpInvLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getAllCdpInvLines();
		ArrayList<ClientDeliveryNoteSpecCharge> clientDelNoteSpCharges = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedCDNSPCharges();
		ArrayList<PrintQueueResidentialItem> printResidentialLabelLines = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedLabelResidential();
		ArrayList<ClientDeliveryNote> cdNotes = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().getProcessedCDN();

		// Residual value lines need no next period start, or the include flag.
		if(isResVal == true && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){

			if(splitPerActiv && ccIH.getInvoiceLines() == null){
				ccIH.setInvoiceLines(new ArrayList<>());
			}

			if(splitPerActiv == false && isAlreadyAdded == false){

				if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
				ccIH.getInvoiceLines().add(ccIL);

			}	

			// On a per-activity split, the out-of-circulation list is handed over whole and
			// cleared from the shared entities, so later activity groups do not invoice it again.
			if(splitPerActiv == true){

				ccIH.getInvoiceLines().add(ccIL);
				ccOutOfCircLines = outOfCircLines;
				customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities().setOutOfCircLines(null);
			}
		}

		if( splitPerActiv == true &&  isMiscellaneousCharge== true){

			if((ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) ){

				if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
				ccIH.getInvoiceLines().add(ccIL);
				// The first misc line takes the shared charges; later misc lines of this invoice keep them.
				if(miscLines != null && !miscLines.isEmpty()) {
					// A copy is taken before clear, because clear empties the shared list object
					// itself.
					ccMiscLines = new ArrayList(miscLines);
					miscLines.clear();
				}
			}
		}

		//Cost Center Client Delivery Notes Lines
		if(processedCDNLines != null && ccIH.getInvoiceLines().contains(ccIL) ) {

			// Runs only when the copy is on the split header. A delivery note line pointing at a
			// line with the copy's temporary ID, and on the right cost center, is pointed at the
			// copy and claimed.
			for (Iterator it1 = processedCDNLines.iterator(); it1.hasNext();) {
				ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it1.next();

				if((splitPerActiv == true || checkCostCenter(costCenters, cdnl.getCostCenter(), object.getID(), isSplitPerCostCenterGroup))  && cdnl.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()){
					it1.remove();
					cdnl.setInvoiceLine(ccIL);
					ccCDNLines.add(cdnl);
				}
			}
		}

		//Cost Center Client Delivery Notes
		if(cdNotes != null && ccIH.getInvoiceLines().contains(ccIL)) {
			
			// Client delivery notes without an invoice line are skipped; the others are claimed
			// the same way as the lines above.
			for (Iterator it1 = cdNotes.iterator(); it1.hasNext();) {
				ClientDeliveryNote cdn = (ClientDeliveryNote) it1.next();

				if (
						(splitPerActiv == true || checkCostCenter(costCenters, cdn.getCostCenter(), object.getID(), isSplitPerCostCenterGroup))
						&& (cdn.getInvoiceLine() != null) 
						&& (cdn.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()) 
						
						) {
					it1.remove();
					cdn.setInvoiceLine(ccIL);
					ccCDNotes.add(cdn);
				}
			}
		}

		//Cost Center Residential Print Labels
		if(((splitPerActiv == true && isResidentialLabel == true) || splitPerActiv == false) && printResidentialLabelLines != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){

			// On a per-activity split, the copy is added here only for residential label lines. On
			// cost center passes, labels are claimed for whatever line copy is processed.
			if(splitPerActiv == true){
				if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
				ccIH.getInvoiceLines().add(ccIL);
			}

			for (Iterator it1 = printResidentialLabelLines.iterator(); it1.hasNext();) {
				PrintQueueResidentialItem pqri = (PrintQueueResidentialItem) it1.next();

				if((splitPerActiv == true || checkCostCenter(costCenters, pqri.getCostCenter(), object.getID(), isSplitPerCostCenterGroup)) && pqri.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()){
					it1.remove();
					pqri.setInvoiceLine(ccIL);
					ccPrintResidentialLabelLines.add(pqri);
				}
			}
		} 

		//Cost Center Client Delivery Note Special Charges
		if(clientDelNoteSpCharges != null && (ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated)){

			// Delivery note special charges are claimed without checking that the copy is on the
			// split header, as long as the period condition holds.
			for (Iterator it1 = clientDelNoteSpCharges.iterator(); it1.hasNext();) {
				ClientDeliveryNoteSpecCharge clientdeliverynotespeccharge = (ClientDeliveryNoteSpecCharge) it1.next();

				if((splitPerActiv == true || checkCostCenter(costCenters, clientdeliverynotespeccharge.getCostCenter(), object.getID(), isSplitPerCostCenterGroup)) && clientdeliverynotespeccharge.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()){
					it1.remove();
					clientdeliverynotespeccharge.setInvoiceLine(ccIL);
					ccClientDelNoteSpCharges.add(clientdeliverynotespeccharge);
				}
			}
		} 

		// On a per-activity split, type 11 lines are added here unless the caller's flag says they
		// were added already.
		if(splitPerActiv == true  && isInvoiceLineTypeToBeAdded == true ){

			if((ccIH.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) && isAlreadyAdded == false){

				if(ccIH.getInvoiceLines() == null) ccIH.setInvoiceLines(new ArrayList<>());
				ccIH.getInvoiceLines().add(ccIL);
			}
		}

		//Cost Center Customer DownPayment
		if(allCdpInvLines != null && (ccIL.getInvoiceLineType().getType() == 32 || splitPerActiv == true) && ( (splitPerActiv == true && ccIH.getInvoiceLines().contains(ccIL)) || splitPerActiv == false ) ){

			// On cost center passes only type 32 lines take part. Down payments must then match
			// the split by cost center and also have the same cost center as the copy; per
			// activity, every down payment line is considered.
			for (Iterator it1 = allCdpInvLines.iterator(); it1.hasNext();) {
				CustomerDownPaymentInvLine cdpil = (CustomerDownPaymentInvLine) it1.next();

				if(
						(splitPerActiv==true)
						||
						(
								checkCostCenter(costCenters, cdpil.getCustomerDownPayment().getCostCenter(), object.getID(), isSplitPerCostCenterGroup) 
								&& 
								(ccIL.getCostCenter().equals(cdpil.getCustomerDownPayment().getCostCenter()))
								)
						){     


					// A down payment link whose credit line has the copy's temporary ID and
					// subtype 1 moves its credit line to the copy. Otherwise a link whose invoice
					// line matches with subtype 0 moves its invoice line. Both are claimed.
					if((cdpil.getCreditInvoiceLine() != null) && (cdpil.getCreditInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()) && (cdpil.getCreditInvoiceLine().getInvoiceLineSubType() == 1)){

						it1.remove();
						cdpil.setCreditInvoiceLine(ccIL);
						ccCdpInvLines.add(cdpil);

					} else if((cdpil.getInvoiceLine() != null) && (cdpil.getInvoiceLine().getTemporarDummyID() == ccIL.getTemporarDummyID()) && (cdpil.getInvoiceLine().getInvoiceLineSubType() == 0)){


						it1.remove();
						cdpil.setInvoiceLine(ccIL);
						ccCdpInvLines.add(cdpil);
					}
				}
			}
		}
	}

	/**
	 * Moves the three kinds of wearer inventory loss records of this cost center pass into
	 * ccWinvLines, ccWinvLinesR and ccWinvLinesDecrese. Each claimed record's loss charge line is
	 * replaced by the copy the original line points at. Per activity, records stay in the shared
	 * lists and only their loss charge line is repointed.
	 */
	private void processWearerInventories(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, ArrayList costCenters, InvoiceHeader invoiceHeader, boolean splitPerActiv, boolean isIncludeNotActivityRelated, boolean isSplitPerCostCenterGroup, PersistentObject object) {

		ccWinvLines = new ArrayList(); 

		ProcessedCustomerCollections pe = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities();

		ArrayList processedWINVLines = pe.getProcessedLossWearerInventories();
		ArrayList processedWINVLinesR = pe.getProcessedLossWearerInventoriesR();
		ArrayList processedDecreaseWINV = pe.getProcessedLossDecreaseWearerInventories();

		if(processedWINVLines != null ){
			// The loop runs when the split is per activity, when there is no next period start, or
			// when non-activity charges are included. The test does not change inside the loop.
			for (Iterator it1 = processedWINVLines.iterator(); it1.hasNext() && (splitPerActiv == true || (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated) );) {
				WearerInventory wi = (WearerInventory) it1.next();

				if(splitPerActiv == false){

					if(checkCostCenter(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						it1.remove();
						// Repointing uses the copy that processInvoiceLineProduct linked to the
						// original line, so the record refers to the line saved on this split
						// invoice.
						wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
						ccWinvLines.add(wi);
					}
				} else {
					wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
				}

			}
		} 

		ccWinvLinesR = new ArrayList(); 
		if(processedWINVLinesR != null ){
			for (Iterator it1 = processedWINVLinesR.iterator(); it1.hasNext()&& (splitPerActiv == true || (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated));) {
				WearerInventory wi = (WearerInventory) it1.next();

				if(splitPerActiv == false){
					if(checkCostCenter(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						it1.remove();
						ccWinvLinesR.add(wi);
						wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);

					}
				} else {
					wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
				}
			}
		}

		ccWinvLinesDecrese = new ArrayList(); 
		if(processedDecreaseWINV != null ){
			for (Iterator it1 = processedDecreaseWINV.iterator(); it1.hasNext()&& (splitPerActiv == true || (invoiceHeader.getNextPeriodStartDate() == null || isIncludeNotActivityRelated));) {
				WearerInventory wi = (WearerInventory) it1.next();

				if(splitPerActiv == false){

					if(checkCostCenter(costCenters, wi.getWearerEmployment().getDistributionPoint().getCostCenter(), object.getID(), isSplitPerCostCenterGroup)){
						it1.remove();
						ccWinvLinesDecrese.add(wi);
						wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
					}
				} else {
					wi.setLossChargeInvoiceLine(wi.getLossChargeInvoiceLine() != null ? wi.getLossChargeInvoiceLine().getSetNewInvoiceLineProduct() : null);
				}

			}
		}
	}

	/**
	 * Completes and stores one invoice, and returns it, or null when nothing is created. Taxes are
	 * attached, model lines collapsed, special charge, minimum and tax lines added, and the period
	 * shifted when asked. The header and lines are then created, the claimed source records marked
	 * invoiced, the invoice finalized if direct, and the result logged and counted. The order
	 * matters: special charges and the minimum check need the attached taxes and the collapsed
	 * lines.
	 */
	private InvoiceHeader saveInvoiceHeaderAndLines(AbstractCustomerInvoiceGenerator custInvGen, ParametersCreateInvoice param, InvoiceHeader invoiceHeader, boolean doNotProcessInArrearPeriod) throws ServerArchipelException
	{
		boolean checkInvoicedBU=custInvGen.getSettingOrModule().isCheckInvoicedBU();
		boolean hasTrade = custInvGen.getSettingOrModule().hasModule("TRADE");
		boolean hasBDE = custInvGen.getSettingOrModule().hasModule("BDE");
		boolean settingStoreTestInvoiceJob = custInvGen.getSettingOrModule().getBooleanSystemSetting("STORETESTINVINVOICEJOB");

		boolean hasTextileControlling = custInvGen.getSettingOrModule().hasModule("TEXTILECONTROLLING");
		// Budget management invoicing counts the same as textile controlling, which blocks
		// collapsing models.
		hasTextileControlling = hasTextileControlling == true ? hasTextileControlling : custInvGen.getSettingOrModule().hasModule("BUDGETMGMTINVOICING");

		boolean invoiceCollapseModels = custInvGen.getSettingOrModule().isInvoiceCollapseModels();
		boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices();

		ProcessedCustomerCollections pe = custInvGen.getInvoiceEntities().getProcessedInvoiceEntities();

		ArrayList salesAndCreditNotesInvoiced = pe.getSalesAndCreditNotesInvoiced();

		String taxDefinition = custInvGen.getSettingOrModule().getTaxDefinition();

		InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);
		InvoiceLineSpecialCharge invLineSpecialCharge = Main.getBean(InvoiceLineSpecialCharge.class);
		InvoiceLineWashUtilityBean utility = Main.getBean(InvoiceLineWashUtilityBean.class);
		InvoiceLineMinimum invMin = Main.getBean(InvoiceLineMinimum.class);
		InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);

		// Tax lines are made only when requested, for invoice types other than 7, and when line
		// type 18 is defined.
		boolean createTaxLine = param.isCreateTaxInvoiceLines() && invoiceHeader.getInvoiceType()!=7 && custInvGen.isInvoiceLineTypeDefined(18);
		if (createTaxLine) {
			// Attach taxes to all invoice lines
			invLineTax.attachTaxesToInvoiceLines(custInvGen, invoiceHeader, custInvGen.getInvoiceEntities());
		}

		// Collapse RENT and WASH Invoice Lines from MODEL level to PRODUCT level
		if(!param.isDirect() && invoiceCollapseModels && !hasTextileControlling && 
				(	custInvGen.isInvoiceLineTypeDefined(1) || 
						custInvGen.isInvoiceLineTypeDefined(2))) 
		{
			custInvGen.write_debugMessage(1, "Collapse RENT and WASH Invoice Lines from MODEL level to PRODUCT level");
			// Rent and wash lines collapse from model to product level only for non-direct
			// invoices when model collapsing is on.
			utility.collapseInvoiceLinesFromModelsToProducts(custInvGen, invoiceHeader);
		}

		String codeSP = null;
		// Special charge lines need line type 16 defined and an invoice type other than 7.
		if (param.isCreateSpecialChargeLines() && custInvGen.isInvoiceLineTypeDefined(16) && invoiceHeader.getInvoiceType()!=7)
		{
			ArrayList restrictedCustomerSpecialCharges= null;
			// When switching from in-advance to in-arrear, no special charges are attached, and
			// the restricted list stays null.
			if(!custInvGen.getInvoiceEntities().isFromInAdvToInArrear())
			{
				// Attach all necessary special charges to invoice lines
				restrictedCustomerSpecialCharges = invLineSpecialCharge.attachSpecialChargesToInvoiceLines(custInvGen, invoiceHeader, param.isDirect());
			}
			// Fixed charges whose frequency is listed in shouldRemoveSPforSplitByReference are
			// dropped, so they go on the first customer reference invoice only.
			if(param.isExcludeSPforSplitByReference() && restrictedCustomerSpecialCharges != null) {
				// If split by reference is ON, remove special charges that should only be included on the first invoice generated
				removeSpecialChargesForSplitByReference(restrictedCustomerSpecialCharges);
			}
			custInvGen.write_debugMessage(1, "Create SPECIAL CHARGE Invoice Lines");
			// Returns the special charge code that is passed on to the header and line creation
			// below.
			codeSP = invLineSpecialCharge.createSPECIALInvoiceLines(custInvGen, invoiceHeader.getCostCenter(), restrictedCustomerSpecialCharges, invoiceHeader , param.getDeliveryNote());
		}

		// US sales tax
		if (createTaxLine && "US".equals(taxDefinition))
		{
			// US sales tax is attached after the special charge lines exist, so those lines get
			// taxed too.
			invLineTax.attachTaxesToInvoiceLinesUS_SC(custInvGen, invoiceHeader);
		}

		// Runs only when end-of-year invoicing is set and false, and the customer has a minimum
		// amount above 0.
		if ( param.isEndOfYearInvoicing != null && param.isEndOfYearInvoicing == false && invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached() > 0)
		{
			double tia = 0d;

			if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
			{
				// consider invoice lines in case Min Inv Amount to be reached takes place
				for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
				{
					InvoiceLine invLine = (InvoiceLine)it.next();

					// Only extended lines count toward the total compared with the minimum.
					if (invLine.isExtend())
					{
						tia += invLine.getAmount();
					}
				}
			}

			// No invoice is created when the extended total is positive but below the minimum.
			// Example: minimum 100 with total 80 returns null after logging; a total of 120 or of
			// 0 carries on.
			if (invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached() > tia && tia > 0)
			{
				String msg = res.getString("Customer_") + " " + invoiceHeader.getCustomer().getNumber() + ","+res.getString("no_invoice_created")+","+res.getString("invoice_amount") + " " + ABSUtil.round(tia, 3) + " " + res.getString("less_agreed") + " " + res.getString("Minimum_invoice") + " " + ABSUtil.round(invoiceHeader.getCustomer().getMinInvoiceAmountToBeReached(), 3);
				custInvGen.write_debugMessage(1, msg);
				custInvGen.write_processLOG(msg);

				return null;
			}
		}

		// Minimum amount lines need no wearer inventory credits, either no split or a minimum per
		// split group, the request flag, invoice type 1 and line type 17 defined.
		if ((param.getProcessedWINVCredits() == null || param.getProcessedWINVCredits().isEmpty()) &&
				(invoiceHeader.getCustomer().getSplitInvoices()==0 || invoiceHeader.getCustomer().isMinInvoicePerSplitGroup()) 
				&& param.isCreateMinInvAmountLines() == true && invoiceHeader.getInvoiceType() == 1)
		{
			if (custInvGen.isInvoiceLineTypeDefined(17)){

				custInvGen.write_debugMessage(1, "Create MIN INVOICE AMOUNT Invoice Line"); 
				invMin.doGeneratePeriodicalLines(custInvGen, invoiceHeader,invoiceHeader.getCostCenter(),param.isDirect());

			}
		}

		if (createTaxLine)
		{
			custInvGen.write_debugMessage(1, "Create TAX Invoice Lines");

			// no tax invoice lines for consolidated invoices unless taxes are always attached
			if (param.isAlwaysAttachTaxes() || !(invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()))
			{
				// Consolidated invoices get tax lines only when taxes are always attached.
				invLineTax.createTAXInvoiceLines(custInvGen, invoiceHeader);
			}
		}

		// In-arrear suppression reduces the period to the single day before the start date.
		if(doNotProcessInArrearPeriod) {

			// Frequency IDs below MONTHLY_START get month 0; the others use the start date's
			// month.
			if (invoiceHeader.getCustomer().getInvoiceFrequency().getID() < MONTHLY_START) {
				invoiceHeader.setStartMonth(0);
				invoiceHeader.setEndMonth(0);
			} else {
				invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(invoiceHeader.getStartDate()));
				invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(invoiceHeader.getStartDate()));
			}

			// Week numbers come from the end date before it is overwritten below.
			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(invoiceHeader.getEndDate()));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(invoiceHeader.getEndDate()));	
			// The start date moves back one day and the end date is set to that same day.
			invoiceHeader.setStartDate(ABSUtil.getDatePlusDays(invoiceHeader.getStartDate(), -1));
			invoiceHeader.setEndDate(invoiceHeader.getStartDate());
		}

		// Nothing is stored for a header without lines, except in the correction case in the else
		// branch.
		if(invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
		{
			invoiceHeaderCreator.createInvoiceHeaderAndLinesEU(invoiceHeader, custInvGen.getInvoiceEntities(), custInvGen, codeSP);

			// Source records are marked invoiced only for non-revenue runs, and, in simulation
			// jobs, only when the STORETESTINVINVOICEJOB setting is on.
			if(param.isGenerateRevenueInvoices()==false && (custInvGen.getInvoiceEntities().isSimulationJob()==false || settingStoreTestInvoiceJob==true)) {

				if(hasTrade == true) {
					setGarmentSalesHistoryToInvoiced(param,invoiceHeader);
				}

				// Delivery notes without lines are marked invoiced together with the rest.
				if(param.getDeliveryNotesWihoutLines()!=null) {
					if(param.getDeliveryNote()==null) param.setDeliveryNote(new ArrayList<PackingNote>());
					param.getDeliveryNote().addAll(param.getDeliveryNotesWihoutLines());
				}

				// Set possible delivery notes to invoiced
				if (param.getDeliveryNote() != null)
				{
					// Marks the notes invoiced and records them, and their delivery dates, in the
					// shared entities.
					pdPackingNote.setDeliveryNotesToInvoiced(param.getDeliveryNote(), invoiceHeader); 
					custInvGen.getInvoiceEntities().getPackingNotesAlreadyInvoicedForSC().addAll(param.getDeliveryNote());
					custInvGen.getInvoiceEntities().setDeliveryDatesAlreadyInvoicedForSC(param.getDeliveryNote());
				}

				// Set possible weighing tickets to invoiced
				if (param.getCcCleanTickets() != null)
					pdWeighingTicket.setWeighingTicketsToInvoiced(param.getCcCleanTickets(), invoiceHeader);

				// Set possible weighing tickets to invoiced
				if (param.getCcSoilTickets() != null)
					pdWeighingTicket.setWeighingTicketsToInvoiced(param.getCcSoilTickets(), invoiceHeader);

				// Set possible transfer weighing tickets to invoiced
				if (param.getTransferDeliveryNotes() != null)
					pdWeighingTicket.setTransferWeighingTicketsToInvoiced(param.getTransferDeliveryNotes(), invoiceHeader);

				// Set possible Sales History Lines to invoiced
				if (param.getSalesHistoryLines() != null)
					pdGarmentSalesHistory.setLinesToInvoiced(param.getSalesHistoryLines(), invoiceHeader);

				// Set possible repair lines to invoiced
				if (param.getRepairLines() != null)
					pdRepairHistory.setLinesToInvoiced(param.getRepairLines(), invoiceHeader);

				// Set possible out of circulation lines to invoiced
				if (param.getOutOfCircLines() != null)
					pdOutOfCirculationHistory.setLinesToInvoiced(param.getOutOfCircLines(), invoiceHeader);

				// Set possible restocking lines to invoiced
				if (param.getRestockingLines() != null)
					pdOutOfCirculationHistory.setLinesToInvoiced(param.getRestockingLines(), invoiceHeader);

				// Set possible issue lines to invoiced
				if (param.getIssueLines() != null)
					pdIssueHistory.setLinesToInvoiced(param.getIssueLines(), invoiceHeader, false);

				// Set possible emblem histories to invoiced
				if (param.getEmblemHistories() != null)
					pdEmblemHistory.setLinesToInvoiced(param.getEmblemHistories(), invoiceHeader);

				// Set possible miscellaneous charges to invoiced
				if (param.getMiscLines() != null)
					pdMiscellaneousCharge.setLinesToInvoiced(param.getMiscLines(), invoiceHeader);

				// Set possible overuse histories to invoiced
				if (param.getOveruseHistories() != null)
					pdOveruseHistory.setLinesToInvoiced(param.getOveruseHistories(), invoiceHeader);

				// All Cancelled Miscellaneous Charges to Invoiced
				pdMiscellaneousCharge.setCancelledLinesToInvoiced(invoiceHeader);

				// Set possible lease lines to invoiced
				if (param.getSqLeaseItemsLines() != null)
					pdSQLease.setLinesToInvoiced(param.getSqLeaseItemsLines(), invoiceHeader);

				// Set PrintLabelLines to Invoiced
				if(param.getPrintLabelLines()!= null){
					// Each marking step below runs only when its list in the parameters is
					// non-null.
					pdPrintQueue.setLinesToInvoiced(param.getPrintLabelLines(), invoiceHeader);

				}

				// Set possible sales and credit notes to invoiced, per cost center when split per cost center
				if(invoiceHeader.getCustomer().getSplitInvoices() == 2  && salesAndCreditNotesInvoiced != null){

					ArrayList salesNoteInvoicedArray = new ArrayList();

					for (Iterator it = salesAndCreditNotesInvoiced.iterator(); it.hasNext();) {

						WorkOrder workOrder = (WorkOrder) it.next();

						if(workOrder.getDistributionPoint() != null && workOrder.getDistributionPoint().getCostCenter() != null && invoiceHeader.getCostCenter() != null && workOrder.getDistributionPoint().getCostCenter().getID() == invoiceHeader.getCostCenter().getID()){

							salesNoteInvoicedArray.add(workOrder);
						}
					}

					if(salesNoteInvoicedArray.size() > 0) {

						pdWorkOrder.setLinesToInvoiced(salesNoteInvoicedArray, invoiceHeader);
					}

				} else if( salesAndCreditNotesInvoiced != null) {

					pdWorkOrder.setLinesToInvoiced(salesAndCreditNotesInvoiced, invoiceHeader);

				}

				if (param.isCreateTransactions ())
				{
					// Stock is booked for the sales and credit notes from the full shared list,
					// not the per-cost-center selection above.
					createStockTransactionsForSalesNotes (custInvGen, salesAndCreditNotesInvoiced, invoiceHeader.getInvoiceDate ());
				}

				if(param.getProcessedLossWINVLines() != null){ 
					pdWearerInventory.updateLossInvoiceLine(param.getProcessedLossWINVLines());
				}

				if(param.getProcessedDecreaseWINV() != null){ 
					pdUniqueItemFixedInfo.updateLossInvoiceLine(param.getProcessedDecreaseWINV(), invoiceHeader.getInvoiceDate(), true);
				}

				if(param.getProcessedLossWINVLines() != null){ 
					pdUniqueItemFixedInfo.updateLossInvoiceLine(param.getProcessedLossWINVLines(), true);
				}

				if(param.getProcessedWINVLinesR() != null){ 
					pdUniqueItem.updateLossInvoiceLine(param.getProcessedWINVLinesR(), invoiceHeader.getInvoiceDate());
				}

				if(param.getProcessedDecreaseWINV() != null){ 
					pdUniqueItem.updateLossDecreaseInvoiceLine(param.getProcessedDecreaseWINV(), invoiceHeader.getInvoiceDate());
				}

				// Unique and non-unique item loss charges are updated for both loss lists, and
				// decreases separately.
				if(param.getProcessedLossWINVLines() != null || param.getProcessedWINVLinesR() != null){
					pdUniqueItemNonPool.updateChargedForLoss(param.getProcessedLossWINVLines(), param.getProcessedWINVLinesR(),invoiceHeader.getInvoiceDate(), true);
				} 

				if(param.getProcessedDecreaseWINV() != null){
					pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(param.getProcessedDecreaseWINV(),invoiceHeader.getInvoiceDate(), true);
				} 

				if(param.getProcessedLossWINVLines() != null || param.getProcessedWINVLinesR() != null){ 
					pdNonUniqueItem.updateChargedForLoss(param.getProcessedLossWINVLines(), param.getProcessedWINVLinesR(),invoiceHeader.getInvoiceDate());
				}

				if(param.getProcessedDecreaseWINV() != null){ 
					pdNonUniqueItem.updateChargedForLossDecreaseInv(param.getProcessedDecreaseWINV(), invoiceHeader.getInvoiceDate());
				}

				if(param.getFinanceCharges() != null) {
					pdFinanceCharge.setDateProcessed(param.getFinanceCharges(),invoiceHeader.getInvoiceDate());
				}

				if(param.getProcessedWINVCredits() != null){ 
					pdWearerInventory.updateOpenCredits(param.getProcessedWINVCredits(), invoiceHeader.getID());
				}

				if(param.getSqStockChargeLines() != null){
					// Stock charge lines are marked by customer, invoice business unit, invoice ID
					// and period, not by the list's contents.
					pdSQStockCharge.setLinesToInvoiced(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceBusinessUnit().getID(), invoiceHeader.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
				}

				if(param.getCdNotes()!= null){
					pdClientDeliveryNote.setNotesToInvoiced(param.getCdNotes());
				}

				if(param.getProcessedCDNLines()!= null){
					pdClientDeliveryNoteLine.setLinesToInvoiced(param.getProcessedCDNLines());
				}

				if(param.getPrintResidentialLabelLines()!= null){
					pdPrintQueueResidential.setLinesToInvoiced(param.getPrintResidentialLabelLines());
				}

				if(param.getClientDelNoteSpCharges()!= null){				
					pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(param.getClientDelNoteSpCharges()); 
				}

				if(param.getAllCdnpInvLines() != null && !param.getAllCdnpInvLines().isEmpty()){
					// The flag passed tells whether the invoice type is 8.
					pdCustomerDownPaymentInvLine.setLinesToInvoiced(param.getAllCdnpInvLines(), invoiceHeader.getInvoiceType() == 8);
				}

				// On Site Inventory Adjustments
				if(((custInvGen.getInvoiceEntities().isSimulationJob()==true && settingStoreTestInvoiceJob==true) || custInvGen.getInvoiceEntities().isSimulationJob()==false) && param.getOnSiteInventoryForUpdate() != null){	
					// This test repeats the simulation condition that already guards the whole
					// block.
					pdOnSiteInventoryAdjustment.setLinesToInvoiced(param.getOnSiteInventoryForUpdate(), invoiceHeader.getID()); 
				} 

				if(param.getUiLOSSPOOL() != null ){             
					// Pool losses are passed with true and credit losses with false.
					pdUniqueItemLoss.setLinesInvoiced(param.getUiLOSSPOOL(), invoiceHeader.getID(), true);
				}

				if(param.getUiLOSSCREDIT() != null ){              
					pdUniqueItemLoss.setLinesInvoiced(param.getUiLOSSCREDIT(), invoiceHeader.getID(), false);
				}
			}


			// A direct invoice that cannot be finalized aborts with an exception.
			if(param.isDirect())
			{
				FinalizeDirectInvoiceEU finalizedDirectInvEU = Main.getBean(FinalizeDirectInvoiceEU.class);

				if(finalizedDirectInvEU.finalize(custInvGen, invoiceHeader, custInvGen.getInvoiceEntities(), false) == false)
				{
					throw new InvoiceGenerationException("Could not finalized invoice !");
				} 
			} 


			if(directInvoiceAllServices == true && invoiceHeader.getInvoiceLines() != null){
				// Any exception, including the one thrown for a null result, is caught below and
				// printed, so the invoice is still returned.
				try{

					InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);

					ArrayList data2 = new ArrayList();
					data2.add(Long.valueOf(invoiceHeader.getID()));

					ArrayList result = invoiceFinalization.finalizeInvoices(
							custInvGen.getParentInvoiceGenerator().getProxyPL(),data2
							,-1L
							,5L
							,invoiceHeader.getCustomer().getNumber()
							,invoiceHeader.getCustomer().getNumber()
							,true, null, null, false, false, 0L, 0L, true, true, invoiceHeader.getInvoiceBusinessUnit(),false, false, false, directInvoiceAllServices, custInvGen.getParentInvoiceGenerator().logFinalization != null ? custInvGen.getParentInvoiceGenerator().logFinalization.getLogProcessing() : null);

					if(result == null){
						throw new InvoiceGenerationException("Could not finalized invoice !");
					}  
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			InvoiceHeader lastIH = null; 
			String lastAmountText = ""; 

			// For non-direct type 1 invoices, the previous invoice of the same customer, split
			// code and activities is looked up for the log line. The lookup is per business unit
			// when CheckInvoicedBU is on.
			if (param.getInvoiceType() == 1 && !param.isDirect())
			{
				// Find previous generated invoice for bill. range to be re-calculated / validation foot
				lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(invoiceHeader.getCustomer().getID(), invoiceHeader.getID(), invoiceHeader.getSplitUpCode(), true, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID():-1,invoiceHeader.getCustomerActivitiesInvoiced());
				lastAmountText = res.getString("last_gen_invoice") + " " + res.getString("frequency") + invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() + " " + (lastIH == null ? 0 : lastIH.getPreBilledAmount()) + ","; // Last invoice preBill. amount
			}

			String splitText = "";

			if (invoiceHeader.getSplitUpCode() != null)
			{
				// The split text names the cost center, except on split level 5, where it names
				// the customer reference.
				if(invoiceHeader.getSplitLevel() != 5)
					splitText = res.getString("CostCenter") + " " + invoiceHeader.getSplitUpCode() + ",";
				else
					splitText = res.getString("splitByCustomerReference") + " " + invoiceHeader.getSplitUpCode() + ",";
			}

			if(!param.isDirect()) {
				custInvGen.write_Message(res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber() + "," + splitText + " " + res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount() + "," + lastAmountText + res.getString("invoice_period") + " " + ABSUtil.getDefaultDateFormat().format(invoiceHeader.getStartDate()) + "/" + ABSUtil.getDefaultDateFormat().format(invoiceHeader.getEndDate()));
			} else {
				custInvGen.write_Message(res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " " + splitText + " " + res.getString("Invoice1") + " " + invoiceHeader.getInvoiceNumber());
			}
			custInvGen.write_Message("\r\n");
			custInvGen.write_Message("\r\n");
			custInvGen.getParentInvoiceGenerator().incrementNoOfInvoicesGenerated();
			// The last-generated total grows only when a previous invoice exists, while the
			// generated total always grows.
			if (lastIH != null)  // is not first invoice
				custInvGen.getParentInvoiceGenerator().incrementLastGeneratedAmount(lastIH.getPreBilledAmount());
			custInvGen.getParentInvoiceGenerator().incrementGeneratedAmount(invoiceHeader.getPreBilledAmount());

			return invoiceHeader;

		}
		else
		{					
			// A header without lines is still stored for a correction invoice with the BDE module;
			// otherwise null is returned.
			if(custInvGen.getInvoiceEntities().isCorrectionInvoice() == true && hasBDE == true){			

				invoiceHeaderCreator.createInvoiceHeaderAndLinesEU(invoiceHeader, custInvGen.getInvoiceEntities(), custInvGen, codeSP);

				displayAmtAfterGeneratingInvoice(custInvGen, invoiceHeader, invoiceHeader.getInvoiceType(),null);

				return invoiceHeader;
			} else {
				return null;
			}
		} 

	} 

	/**
	 * Removes, in place, the charges that shouldRemoveSPforSplitByReference selects.
	 */
	private void removeSpecialChargesForSplitByReference(ArrayList<SpecialCharge> restrictedCustomerSpecialCharges) {

		restrictedCustomerSpecialCharges.removeIf (sp -> shouldRemoveSPforSplitByReference(sp));
	}

	/**
	 * Selects fixed-amount charges whose frequency code is 1, 2, 7, 8, 9 or 10; charges that are
	 * not fixed amounts are always kept.
	 */
	private boolean shouldRemoveSPforSplitByReference (SpecialCharge sp) {

		if (sp.isFixedAmount() && (
				sp.getFrequency() == 1 ||
				sp.getFrequency() == 2 ||
				sp.getFrequency() == 7 ||	
				sp.getFrequency() == 8 ||	
				sp.getFrequency() == 9 ||	
				sp.getFrequency() == 10
				)) {
			return true;
		}

		return false;
	}

	/**
	 * Marks the sales history and packing note lines of the invoiced sales orders. With split
	 * setting 2, only entries of the invoice's cost center are marked. Emblem entries are always
	 * marked in full, and also in the emblem history.
	 */
	private void setGarmentSalesHistoryToInvoiced(ParametersCreateInvoice param, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (param.getGshForSalesOrderLinesInvoiced() != null && param.getGshForSalesOrderLinesInvoiced().size() > 0 )
		{
			if(invoiceHeader.getCustomer().getSplitInvoices() == 2) {
				ArrayList<DTOGarmentSalesHistory> gshIDs = new ArrayList<>();
				for(DTOGarmentSalesHistory dto: param.getGshForSalesOrderLinesInvoiced()) {
					if(dto.getCostCenterID()==invoiceHeader.getCostCenter().getID())
						gshIDs.add(dto);
				}
				if(gshIDs.size()>0) {
					pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(gshIDs, invoiceHeader);
					pdPackingNoteLine.setLinesToInvoicedForSalesOrder(gshIDs, invoiceHeader);
				}
			} else {
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
			}
		}

		if (param.getGshForSalesOrderLineEmblemsInvoiced() != null && param.getGshForSalesOrderLineEmblemsInvoiced().size() > 0 )
		{
			pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
			pdPackingNoteLine.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
			pdEmblemHistory.setLinesToInvoicedForSalesOrder(param.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
		}
	}

	/**
	 * Creates stock transactions dated on the invoice date for the given work
	 * orders (null is ignored).
	 * Only driver sales, or sales notes from a truck loading without a
	 * mounting order, are processed.
	 */
	protected void createStockTransactionsForSalesNotes (
		AbstractCustomerInvoiceGenerator customerInvoiceGenerator,
		ArrayList workOrders, 
		Date invoiceDate
	) throws ServerArchipelException
	{
		// When a work order has a processing stock room, every filled line books a negative stock
		// transaction on the invoice date, linked back to the work order line.
		if (workOrders == null)
			return;
		boolean recordPassiveTruckStock =
			customerInvoiceGenerator.getSettingOrModule ().isRecordPassiveTruckStock ();
		long soldFromTruckStockID =
			customerInvoiceGenerator.getSettingOrModule ().getSoldFromTruckStockID ();
		long soldFromStockID =
			customerInvoiceGenerator.getSettingOrModule ().getSoldFromStockID ();
		
		StockRoomLocation truckLocation;
		Iterator it = workOrders.iterator ();
		while (it.hasNext ())
		{
			WorkOrder wo = (WorkOrder) it.next ();
			// only the DRIVERSALES type or an other type but actually from a truck loading 
			// must cause a stock transaction!
			if (
				wo.isDriverSales () 
				|| 
				(
					wo.getOrigin () == 6 &&
					wo.getMountingOrder () == null &&
					pdWorkOrder.isSalesNoteFromTruckLoad (wo.getID ())
				)
			)
			{
				truckLocation = null;
				// Truck stock is used only when the work order has route control and passive truck
				// stock is recorded.
				if (wo.getRouteControl () != null && recordPassiveTruckStock)
					truckLocation =
						pdStockRoomLocation.getStockRoomLocationForRouteControl (wo.getRouteControl ().getID ());

				Iterator itLines = wo.getAllWorkOrderLines ().iterator ();
				while (itLines.hasNext ())
				{
					WorkOrderLine wol = (WorkOrderLine) itLines.next ();
					StockReservationPerGrade srpg = null;
					ArrayList srpgIDs = new ArrayList ();
					// srpgIDs is an array list of ArrayList
					// index 0 is the srpgID
					// index 1 is the quantity decrease affected
					if (wo.getProcessingStockRoom () != null)
					{
						// A picked work order whose product delivers from serial numbers on the
						// pick list takes its reservations and quantities from the picked serial
						// numbers. Any other line uses a single reservation for its filled
						// quantity.
						if (
							wo.isWorkOrderPicked () && 
							wol.getProduct().getDeliverFromOnPickListRSCSN() == 1
						)
						{
							srpgIDs = pdWorkOrderLine.getSRGForPickedSN(wol.getID ());
						}
						else
						{
							// Looks up the reservation for stock room, product, size and requested
							// grade.
							srpg =
								stockRoomService.findStockReservationPerGrade (
									wo.getProcessingStockRoom ().getID (),
									wol.getProduct ().getID (),
									wol.getSizeDefinition ().getID (),
									wol.getRequestedGrade ().getID (),
									false
								);
							long srpgId;
							// When none exists, the stock definition and then the reservation are
							// created or fetched.
							if (srpg == null)
							{
								long sdpiID =
									stockRoomService.createOrGetStockDefinitionPerItem (
										wo.getProcessingStockRoom ().getID (),
										wol.getProduct ().getID (),
										wol.getSizeDefinition ().getID (),
										0, 
										false,
										true
									);
								srpgId =
									stockRoomService.createOrGetStockReservationPerGrade (
										sdpiID,
										wol.getRequestedGrade ().getID (),
										true
									);
							}
							else
							{
								srpgId = srpg.getID ();
							}
							// A pair of reservation ID and filled quantity; a line with quantity 3
							// leads to a transaction of -3.
							ArrayList srpgAR = new ArrayList (2);
							srpgAR.add (Long.valueOf (srpgId));
							srpgAR.add (Integer.valueOf (wol.getQuantityFilled ()));
							srpgIDs.add (srpgAR);
						}
					}
					
					// now go through each SRPG ID that is affected by the workorder line
					for (int j = 0; j < srpgIDs.size (); j++)
					{
						ArrayList srpgAR = (ArrayList) srpgIDs.get (j);
						long srpgID = ((Long) srpgAR.get (0)).longValue ();
						int qty = ((Integer) srpgAR.get (1)).intValue ();
						
						// With a truck location, the truck's stock quantity is reduced by the same
						// amount.
						if (recordPassiveTruckStock && truckLocation != null)
						{
							pdStockQuantity.decreaseQtyUniqueOrNotUnique (
								srpgID,
								truckLocation.getID (),
								qty,
								wol.isCodeUniquely ()
							);
						}
						// The reason is soldFromStockID for a work order that is not driver sales
						// and has no truck location, and soldFromTruckStockID otherwise. The
						// location ID is -1 without a truck.
						long stockTransID =
							stockRoomService.createOrStoreStockTransaction (
								srpgID,
								wol.getReasonCode().getID(),
								-qty,
								wol.isCodeUniquely(),
								(
									!wo.isDriverSales () && truckLocation == null
								) ? soldFromStockID : soldFromTruckStockID,
								false, 
								invoiceDate,
								ABSUtil.getTimestampForDateWithSystemTime (invoiceDate),
								truckLocation != null ? truckLocation.getID () : -1,
								-1, 
								-1,
								""
							);
						// The transaction is then tagged with the same reason, the reservation and
						// the work order number.
						pdStockTransaction.updateStockTransaction (
							stockTransID,
							(
								!wo.isDriverSales () && truckLocation == null
							) ? soldFromStockID : soldFromTruckStockID,
							srpgID,
							wo.getWorkOrderNumber (),
							6
						);
						// Links the transaction to the work order line with its quantity.
						WorkOrderStockTransaction wost = new WorkOrderStockTransaction ();
						wost.setStockTransaction (
							new StockTransaction (stockTransID)
						);
						wost.setWorkOrderLine (wol);
						wost.setQuantity (qty);
						pdWorkOrderStockTransaction.create (wost);
					}
				}
			}
		}
	}
	
	/**
	 * Collects this cost center pass's records from pc and from this object's fields into new
	 * create parameters. Stock charge lines and delivery dates go only to the split that covers
	 * the customer's default cost center, so they are invoiced once.
	 */
	private ParametersCreateInvoice getParametersForSplitCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceParametersForCustomerDTO invParam, ProcessCustomerSplitCollection pc, long objectID, boolean isSplitPerCostCenterGroup) throws ServerArchipelException {

		ParametersCreateInvoice param = Main.getBean(ParametersCreateInvoice.class);
		param.setDefaultParameters(customerInvoiceGenerator, invParam);

		ProcessedCustomerCollections processEntity = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities();
		ArrayList<CostCenter> costCenters = (ArrayList<CostCenter>)customerInvoiceGenerator.getInitialCollection(CustomerCollection.COSTCENTERS); 
		param.setDeliveryNote(pc.getCcDN());
		param.setCcSoilTickets(ccSoilTickets);
		param.setCcCleanTickets(ccCleanTickets);
		param.setSalesHistoryLines(pc.getCcSHL());
		param.setRepairLines(pc.getCcRL());
		param.setOutOfCircLines(pc.getCcOL());
		param.setRestockingLines(pc.getCcRSL());
		param.setIssueLines(pc.getCcIL());
		param.setMiscLines(ccMiscellaneousChargeLines);

		param.setSqLeaseItemsLines(pc.getCcLEASE());

		// Stock charges only go with the invoice of the default cost center
		param.setSqStockChargeLines(checkCostCenter(costCenters, invParam.getDefaultCostCenter(), objectID, isSplitPerCostCenterGroup) ? processEntity.getSqStockChargeLines():null);

		param.setPrintLabelLines(pc.getCcprintQueue());

		// Delivery dates follow the same default cost center rule as the stock charges.
		param.setDeliveryDates(checkCostCenter(costCenters, invParam.getDefaultCostCenter(), objectID, isSplitPerCostCenterGroup) ? invParam.getDeliveryDates() : null);

		param.setProcessedLossWINVLines(ccWinvLines);
		param.setProcessedWINVCredits(pc.getCcWinvCredits());

		param.setCdNotes(ccCDNotes);

		param.setProcessedCDNLines(ccCDNLines);
		param.setPrintResidentialLabelLines(ccPrintResidentialLabelLines);
		param.setClientDelNoteSpCharges(ccClientDelNoteSpCharges);

		param.setProcessedWINVLinesR(ccWinvLinesR);

		param.setProcessedDecreaseWINV(ccWinvLinesDecrese);

		param.setEmblemHistories(pc.getCcEL());
		param.setOnSiteInventoryForUpdate(pc.getCcsoil());

		param.setUiLOSSPOOL(pc.getCcLOSSPOOL());

		param.setUiLOSSCREDIT(pc.getCcLOSSCREDIT());

		param.setAllCdnpInvLines(ccCdpInvLines);

		param.setOveruseHistories(pc.getCcOveruseHistory());

		return param;
	}

	/**
	 * Collects the per-activity records from this object's fields. Fields not set below keep what
	 * setDefaultParameters gives them.
	 */
	private ParametersCreateInvoice getParametersForSplitPerActiv(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceParametersForCustomerDTO invParam) {

		ParametersCreateInvoice param = Main.getBean(ParametersCreateInvoice.class);
		param.setDefaultParameters(customerInvoiceGenerator, invParam);

		// Tickets regrouped by weighing category take the place of the full soil list when
		// present; clean tickets are not passed.
		param.setCcSoilTickets(ticketsPerInvoice == null ?ccSoilTickets : ticketsPerInvoice);

		param.setCcCleanTickets(null);

		param.setRepairLines(ccRepairLines);
		param.setOutOfCircLines(ccOutOfCircLines);

		param.setRestockingLines(ccRestockingLines);

		param.setIssueLines(ccIssueLines);

		param.setMiscLines(ccMiscLines);

		param.setPrintLabelLines(ccPrintLabelLines);

		param.setCdNotes(ccCDNotes);

		param.setProcessedCDNLines(ccCDNLines);

		param.setPrintResidentialLabelLines(ccPrintResidentialLabelLines);

		param.setClientDelNoteSpCharges(ccClientDelNoteSpCharges);

		param.setProcessedWINVLinesR(ccWinvLinesR);

		param.setEmblemHistories(ccEmblemHistories);

		param.setUiLOSSPOOL(ccLOSSPOOL);

		param.setUiLOSSCREDIT(ccLOSSCREDIT);

		param.setAllCdnpInvLines(ccCdpInvLines);

		param.setOveruseHistories(ccOveruseHistory);

		return param;
	}

	/**
	 * Logs the amount of a just-created invoice and updates the parent generator's counters. For
	 * invoice type 1 it first looks up the previous invoice with the given activities. Unlike the
	 * log in the save step, the split text always names a cost center.
	 */
	protected void displayAmtAfterGeneratingInvoice (AbstractCustomerInvoiceGenerator custInvGen,InvoiceHeader invoiceHeader, int invoiceType, ArrayList custActivities) throws ServerArchipelException {


		InvoiceHeader lastIH = null; 
		String  lastAmountText = ""; 

		if (invoiceType ==  1)   
		{
			// Find previous generated invoice for bill. range to be re-calculated / validation foot
			lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(invoiceHeader.getCustomer().getID(), invoiceHeader.getID(), invoiceHeader.getSplitUpCode(), true, custInvGen.getSettingOrModule().isCheckInvoicedBU()  ? invoiceHeader.getInvoiceBusinessUnit().getID():-1,custActivities);
			// The previous invoice's pre-billed amount is logged as 0 when there is none.
			lastAmountText = res.getString("last_gen_invoice") + " " + (lastIH == null ? 0 : lastIH.getPreBilledAmount()) + ","; // Last invoice preBill. amount
		}    

		String splitText = "";   
	
		if (invoiceHeader.getSplitUpCode() != null) 
		{
			splitText = res.getString("CostCenter") + " " + invoiceHeader.getSplitUpCode() + ",";
		} 

		custInvGen.write_Message(res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber() + "," + splitText + " " + res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount() + "," + lastAmountText + res.getString("invoice_period") + " " + ABSUtil.getDefaultDateFormat().format(invoiceHeader.getStartDate()) + "/" + ABSUtil.getDefaultDateFormat().format(invoiceHeader.getEndDate()));           
		custInvGen.write_Message("\r\n");
		custInvGen.write_Message("\r\n");
		custInvGen.getParentInvoiceGenerator().incrementNoOfInvoicesGenerated();

		if (lastIH != null)  // is not first invoice  
		{
			custInvGen.getParentInvoiceGenerator().incrementLastGeneratedAmount(lastIH.getPreBilledAmount());
		}
		custInvGen.getParentInvoiceGenerator().incrementGeneratedAmount(invoiceHeader.getPreBilledAmount());
	
	}
}
