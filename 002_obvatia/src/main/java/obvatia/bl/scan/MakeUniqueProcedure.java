/*
 * Turns a non-unique garment item into a unique one. It loads supporting status, stay, supplier
 * and customer data. It builds and stores a UniqueItemNonPool with its fixed info, modifications
 * and flags, records a scan with transaction type 92, and deletes the non-unique item. The item
 * then gets its configured label layout. Progress goes through a proxy listener; errorMessage
 * names the current step so a ServerArchipelException can be reported with context. After such a
 * failure the method returns null, and the listener is ended whatever the outcome.
 */
package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class MakeUniqueProcedure implements MethodObject {

	ABSResourceBundle res;

	private ScanService scanService;
	
	Session session = AppServer.getCurrentSession();

	private IPDSupplier pdSupplier;

	private IPDUniqueItem pdUniqueItem;

	private IPDWearerFunction pdWearerFunction;

	private IPDCustomer pdCustomer;

	private IPDScan pdScan;

	private IPDNonUniqueItem pdNonUniqueItem;
	
	private StockRoomService stockRoomService;
	
	
	public PersistentObject makeUnique(CallbackObject pl, Customer customer,
			String idCode, boolean customerOwned, boolean customerRelated,
			NonUniqueItem nonuniqueitem, String sequence) throws ServerArchipelException {

		// Loaded on every call, since the fields set here are only used within this method.
		res = ABSResourceBundle.getBundle("ServerMessages_Res");

		String errorMessage = "";

		// Wraps the caller's callback; startProcess must come first, and endProcess is guaranteed
		// by the finally block.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();

			// status
			errorMessage = res.getString("Failed_to_find_status");
			long status20_id = HelperService.getIDByCode(
					"STATUS", "STATUS_ID",
					"STATUSTYPE", "UI",
					"CODE", "20");
			// stay

			errorMessage = res.getString("Failed_to_find_stay30");
			long stay30_id = HelperService
					.getIDByCode("STAY",
							"STAY_ID",
							"STAYTYPE", 1,
							"STAYNR", 30);

			// transactiontype
			errorMessage = res.getString("Failed_to_find_trans92");
			// The transaction type id is fixed rather than looked up, so the message set just
			// above never applies to it.
			long trans92_id = 92L;

			WearerInventory wi = nonuniqueitem.getWearerInventory();
			WearerEmployment we = wi.getWearerEmployment();
			// Replaces the employment's wearer with a new one that carries only the customer; the
			// scan below also reads this employment object.
			we.setWearer(new Wearer());
			we.getWearer().setCustomer(customer);
			
			// Default Supplier voor Advanced purchasing toepassen
			Supplier supplier = nonuniqueitem.getWearerInventory().getProduct().getSupplier();
			// With the ADVANCEDPURCHASING module, the product's own supplier is swapped for the
			// business unit's default supplier, which then also supplies the currency of the fixed
			// info.
			if(hasAdvancedPurchasing()){
				supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(session.getCurrentBusinessUnit().getID());
			}
			
			errorMessage = res.getString("Failed_to_load_supplier");
			pdSupplier.loadInfo(supplier);
			// laad customer in
			errorMessage = res.getString("Failed_to_load_customer");
			pdCustomer.loadInfo(customer);
			errorMessage = "";

			// create unique item

			UniqueItemNonPool uniqueitem = new UniqueItemNonPool();

			// An empty idCode gets a generated primary id; any other value is used as given.
			if (idCode.equals(""))
				uniqueitem.setPrimaryID(scanService.generateIdCode(1)); 
																																		
			else
				uniqueitem.setPrimaryID(idCode);
			uniqueitem.setIdCodeSequenceNumber(1);

			uniqueitem.setStatusChangeDate(new Timestamp(nonuniqueitem.getIssueDate().getTime()));
			uniqueitem.setPoolItem(2);
			uniqueitem.setCustomerOwned(customerOwned);
			uniqueitem.setBusinessUnit(session.getCurrentBusinessUnit());
			uniqueitem.setStatus(new Status(status20_id));
			uniqueitem.setStay(new Stay(stay30_id));
			uniqueitem.setProduct(wi.getProduct());
			uniqueitem.setSizeDefinition(wi.getSizeDefinition());
			uniqueitem.setFinishingMethod(wi.getFinishingMethod());

			if (customerRelated)
				uniqueitem.setRelatedCustomer(customer);
			else
				uniqueitem.setRelatedCustomer(null);

			// A sequence number of 0 means it was not loaded, so it is read from the NONUNIQUEITEM
			// row for this item's id.
			if (nonuniqueitem.getSequenceNumber() == 0) {
				int seq = ((BigDecimal) HelperService.getObjectByCode(
						"NONUNIQUEITEM",
						"sequencenumber", 1,
						new String[] { "nonuniqueitem_id" },
						new Object[] { nonuniqueitem.getID() })).intValue();
				nonuniqueitem.setSequenceNumber(seq);
			}

			uniqueitem.setGarmentSequenceNumber(nonuniqueitem
					.getSequenceNumber());

			uniqueitem.setWearerEmployment(we);
			uniqueitem.setWearerInventory(nonuniqueitem.getWearerInventory());

			uniqueitem.setFreeExtraGarment(false);
			uniqueitem.setEndDateFreeExtra(ABSUtil.getABSMaxDate());
			uniqueitem.setReplacementWorkOrderLine(nonuniqueitem
					.getReplacementWorkOrderLine());
			uniqueitem.setReplacementWorkOrder(nonuniqueitem
					.getReplacementWorkOrderLine() == null ? null : nonuniqueitem
					.getReplacementWorkOrderLine().getWorkOrder());

			UniqueItemFixedInfo uniqueitemfixedinfo = new UniqueItemFixedInfo();
			uniqueitemfixedinfo.setPurchaseDate(nonuniqueitem.getIssueDate());
			uniqueitemfixedinfo.setFirstIssueDate(nonuniqueitem.getIssueDate());
			uniqueitemfixedinfo.setLastIssueDate(nonuniqueitem.getIssueDate());
			uniqueitemfixedinfo.setNumberOfIssues(1);
			uniqueitemfixedinfo.setQualityGrade(getQualityGradeForUniqueItemFixedInfo(wi,we,customer));
			uniqueitemfixedinfo.setEndDateFullRent(ABSUtil.getABSMaxDate());
			uniqueitemfixedinfo.setSupplier(supplier);
			uniqueitemfixedinfo.setCurrency(supplier.getCurrency());
			uniqueitemfixedinfo.setReasonCode(nonuniqueitem.getReasonCode());

			uniqueitem.setUniqueItemFixedInfo(uniqueitemfixedinfo);

			// previous modifications
			ArrayList modifications = wi.getAllModifications();
			// Stays null when the inventory has no modification list, and that null is passed on
			// to the unique item.
			ArrayList newmodifications = null;
			if (modifications != null) {
				Iterator it = modifications.iterator();
				newmodifications = new ArrayList();
				while (it.hasNext()) {
					WearerInventoryModification modif = (WearerInventoryModification) it.next();
					UniqueItemModification uim = new UniqueItemModification(modif.getID());
					uim.setSequenceNumber(modif.getSequenceNumber());
					newmodifications.add(uim);
				}
			}
			uniqueitem.setAllUniqueItemModifications(newmodifications);

			// previous flags
			if (nonuniqueitem.getFlag() != null) {

				// put the flag in unique item

				UniqueItemFlag flag = new UniqueItemFlag();
				flag.setID(nonuniqueitem.getFlag().getID());

				flag.setCode(nonuniqueitem.getFlag().getCode());
				flag.setAllDescriptions(nonuniqueitem.getFlag().getAllDescriptions());

				flag.setStartDate(nonuniqueitem.getFlagStartDate());

				flag.setDbFlag('I');

				ArrayList flags = new ArrayList();
				flags.add(flag);

				uniqueitem.setAllUniqueItemFlags(flags);

				// The same list is stored as active flags only if the flag starts today or
				// earlier, e.g. a start date of tomorrow compares above 0 and leaves it out.
				if (ABSUtil.compareSQLDates(nonuniqueitem.getFlagStartDate(),new java.sql.Date(Calendar.getInstance().getTime().getTime())) <= 0){
					uniqueitem.setAllUniqueItemActiveFlags(flags);
				}
			}
			
			// The item must be created first because the scan link below uses the id it receives
			// here.
			pdUniqueItem.create(uniqueitem);

			// wijs een scan toe
			Scan scan = new Scan();
			
			scan.setBusinessUnit(session.getCurrentBusinessUnit());
			
			scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
			scan.setPrimaryID(uniqueitem.getPrimaryID());
			scan.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
			scan.setCustomerLink(new CustomerLink(customer.getID()));
			scan.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
			scan.setDistributionPointLink(new DistributionPointLink(we.getDistributionPoint().getID()));
			scan.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
			scan.setProductLink(new ProductLink(uniqueitem.getProduct().getID()));
			scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueitem.getSizeDefinition().getID()));
			scan.setStatus(uniqueitem.getStatus());
			scan.setStay(uniqueitem.getStay());
			scan.setScanStation(session.getWorkstationCode());
			scan.setIssueDate(uniqueitemfixedinfo.getLastIssueDate());
			scan.setCustomerOwned(uniqueitem.isCustomerOwned());
			// Year, week and day number all come from the current date through ABSUtil, not from
			// the issue date.
			java.util.Date today = new java.util.Date(System.currentTimeMillis());
			scan.setYear(ABSUtil.getYearNumberOfWeek(today));
			scan.setWeek(ABSUtil.getWeekNumber(today));
			scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
			scan.setQualityGrade(uniqueitemfixedinfo.getQualityGrade());
			scan.setTransactionType(new TransactionType(trans92_id));

			pdScan.create(scan);

			// delete non unique
			pdNonUniqueItem.remove(nonuniqueitem.getID());

			proxyPL.setMessage(res.getString("proxyPL_Message60") + " "
					+ uniqueitem.getPrimaryID());

			// set Label
			long wearerFunctionID = -1;
			
			if(wi.getWearerEmployment().getWearerFunction() != null){
				wearerFunctionID = wi.getWearerEmployment().getWearerFunction().getID();
			}
			
			uniqueitem.setCodeLabelLayout(pdUniqueItem.getConfiguredLabelLayout(customer.getID(),wearerFunctionID, 1));

			

			return uniqueitem;
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} 
		
		finally{
			

			proxyPL.endProcess(session);

			
		}
		
		// Reached only after a ServerArchipelException was handled above; other exceptions pass
		// through to the caller.
		return null;
	}
	
	/**
	 * Any failure while checking the module is logged and counted as not having it.
	 */
	private boolean hasAdvancedPurchasing(){
		boolean hasADVANCEDPURCHASING = false;
		try {
			hasADVANCEDPURCHASING = 
					AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");

		} catch (Exception ex) {
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}

		return hasADVANCEDPURCHASING;
	}
	

	/**
	 * Picks the first grade present, in this order: the inventory's special grade, the function's
	 * special minimum grade, its special maximum grade, the customer's first-issue grade, and then
	 * a QUALITYGRADE id looked up through HelperService. It returns null when the employment has
	 * no wearer function; in makeUnique, we and wi's employment are the same object.
	 */
	private QualityGrade getQualityGradeForUniqueItemFixedInfo(WearerInventory wi, WearerEmployment we, Customer customer) throws ServerArchipelException{
		
		if(wi.getSpecialGrade() != null)
			return wi.getSpecialGrade();
		
		if(we.getWearerFunction() != null){
			
			WearerFunction wf = wi.getWearerEmployment().getWearerFunction();
			pdWearerFunction.loadInfo(wf);
			
			if(wf.getSpecialMinimumGrade() != null)
				return wf.getSpecialMinimumGrade();
			
			if(wf.getSpecialMaximumGrade() != null)
				return wf.getSpecialMaximumGrade();
			
			if(customer.getFirstIssueGrade() != null)
				return customer.getFirstIssueGrade();
			
			long id = HelperService.getIDByCode("QUALITYGRADE", "PRIORITY", "QUALITYGRADE_ID", 1);
		
			return new QualityGrade(id);
		}
		
		return null;
	}
}
