package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.CGPCountButtonDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDSoilCount pdSoilCount;
	private IPDSoilCountLine pdSoilCountLine;
	private IPDLanguage pdLanguage;
	private IPDInvoiceAppendix pdInvoiceAppendix;
	private IPDBankInstitution pdBankInstitution;
	private IPDUnrelatedLoan pdUnrelatedLoan;
	private IPDPlant pdPlant;
	private IPDProduct pdProduct;
	private IPDContact pdContact;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDStockQuantity pdStockQuantity;
    private IPDImage pdImage;

	public void processWorkOrderToMove(long woID, int origin, long sourceStockroomLocID, long targetStockromLocID,
			boolean packingNote, Date destDate) throws ServerArchipelException {
		try {
			pdStockQuantity.processWorkOrderToMove(woID, origin, sourceStockroomLocID, targetStockromLocID,
					packingNote, destDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
		return pdInvoiceAppendix.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);
	}

	public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
		String companyShortName = AppServer.getInstance().getCompanyShortName();
		// The company short name is compared with the BNL code ignoring case, and only BNL uses
		// the language-aware check.
		if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)) {
			return pdInvoiceAppendix.checkAppendixInvoiceAdditionsBNL(invHeaderID, languageCode);
		} else {
			return pdInvoiceAppendix.checkAppendixInvoiceAdditions(invHeaderID);
		}
	}

	public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
		return pdARTransaction.getLastCollectedARTransaction(customerID, isWMU);
	}

	public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getAdditionalPwbDataForInvoiceAppendix(invoiceID);
	}

	public Contact createContactForSoilCount(BusinessUnit bu, PersistentObject obj, Date date, String productCode,
			String sizeCode, String finishingMethodCode, int quantity, int usedInDifferentForms)
			throws ServerArchipelException {

		Contact call = new Contact();
		// Each business unit has its own sequence, named "SEQ_CONTACTMGR_" followed by the unit
		// code.
		long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + bu.getCode());
		call.setCallNumber(callNumber);

		// The mode decides the type of obj: 0 needs a DistributionPoint and 1 needs a Customer, or
		// the cast throws. Any other value leaves both links unset and adds no customer lines to
		// the notes.
		if (usedInDifferentForms == 0) {
			DistributionPoint dip = (DistributionPoint) obj;
			call.setCustomerLink(new CustomerLink(dip.getDepartment().getCustomer().getID()));
			call.setDepartmentLink(new DepartmentLink(dip.getDepartment().getID()));
		} else if (usedInDifferentForms == 1) {
			Customer customer = (Customer) obj;
			call.setCustomerLink(new CustomerLink(customer.getID()));
			call.setDepartmentLink(null);
		}

		call.setBusinessUnit(bu);
		call.setContactCategory(bu.getContactCategory());
		call.setCreatedByUser(getSession().getSysUserProfile());
		call.setFollowUpByUser(bu.getFollowUpUser());
		call.setNewDate(new Date(System.currentTimeMillis()));
		call.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
		call.setInprogressDate(ABSUtil.getABSMaxDate());
		call.setCloseDate(ABSUtil.getABSMaxDate());
		call.setStatus(2);

		call.setContactPersonName(null);
		call.setContactPerson(null);
		call.setFollowUpByUserName(null);
		call.setCreatedByUserName(getSession().getSysUserProfile().getName());
		call.setFollowUpNotes(null);
		call.setAttachment(null);
		call.setShowOnRouteList(false);

		call.setInProgressByUser(null);
		call.setClosedByUser(null);
		call.setPriority(2);

		pdPlant.loadInfo(bu.getPlant());
		pdLanguage.loadInfo(bu.getPlant().getLanguage());
		// The language code must be at least five characters, with the language in positions 0-1
		// and the country in 3-4, such as "nl_BE". A shorter code makes substring throw.
		String langCode = bu.getPlant().getLanguage().getCode().substring(0, 2).toLowerCase();
		String Country = bu.getPlant().getLanguage().getCode().substring(3, 5).toUpperCase();
		ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode,
				Country));

		// Produces dates like 07-03-2024, in front of the localised label.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		String notes = myResources.getString("contactNotesDate") + " " + df.format(date) + "\n";
		if (usedInDifferentForms == 0) {
			DistributionPoint dip = (DistributionPoint) obj;
			notes = notes + myResources.getString("contactNotesCustomer") + " "
					+ dip.getDepartment().getCustomer().getNumber() + "\n"
					+ myResources.getString("contactNotesDepartment") + " " + dip.getDepartment().getNumber() + "\n"
					+ myResources.getString("contactNotesConsumptionPoint") + " " + dip.getDistributionPointNumber()
					+ "\n";
		} else if (usedInDifferentForms == 1) {
			Customer customer = (Customer) obj;
			notes = notes + myResources.getString("contactNotesCustomer") + " " + customer.getNumber() + "\n";
		}
		notes = notes + myResources.getString("contactNotesProduct") + " " + productCode + "\n"
				+ myResources.getString("contactNotesSize") + " " + sizeCode + "\n"
				+ myResources.getString("contactNotesFinishingMethod") + " " + finishingMethodCode + "\n";

		// The quantity line and the soil count message are added only in mode 0, and mode 1 gets
		// the inscan message instead.
		if (usedInDifferentForms == 0) {
			// a quantity of -999 means no quantity is given
			notes = notes + ((quantity == -999) ? "" : myResources.getString("contactNotesQuantity") + " " + quantity + "\n")
					+ myResources.getString("contactNotesMessageForSoilCount");
		} else if (usedInDifferentForms == 1) {
			notes = notes + myResources.getString("contactNotesMessageForInscan");
		}

		call.setContactNotes(notes);

		// The contact is persisted last, so the returned object carries the generated ID.
		call.setID(pdContact.create(call));
		return call;
	}

	public ArrayList getAllBankInstitutionsForCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdBankInstitution.getCollectionForCombo(sc);
	}

	public Date getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
		Date dueDate = null;
		try {
			dueDate = pdInvoiceHeader.getPaymentTermsDueDate(invoiceHeaderID);
		} catch (ServerArchipelException e) {
			dueDate = null;
			ExceptionHandlerServer.handle(e);
		}

		return dueDate;
	}

	public ArrayList getFinancialAmounts(final long debtorID) throws ServerArchipelException {
		Customer cust = new Customer(debtorID);
		CustomerBillingInfo cbi = null;
		// When no billing info exists, cbi stays null. The customer is then filtered by the
		// "customer" condition rather than the debtor or pay-by condition.
		try {
			cbi = new CustomerBillingInfo();
			cbi.setID(debtorID);
			pdCustomerBillingInfo.loadInfo(cbi, false);
		} catch (NoDataFoundException e) {
			cbi = null;
		}

		cust.setCustomerBillingInfo(cbi);

		return getFinancialAmounts(cust);
	}

	public ArrayList getFinancialAmounts(final Customer cust) {
		// The list is sized for the four aging buckets filled below.
		final ArrayList arr = new ArrayList(4);
		ARAgingControlDTO arAgingControlDTO = null;
		ArrayList data = new ArrayList();
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("open", 1, "null", 9);
			sc.addCondition("not_child_consolid", 1, "null", 9);

			// A null customer turns into ID -1 and no billing info.
			long customerId = (cust == null) ? -1L : cust.getID();
			CustomerBillingInfo cbi = (cust == null) ? null : cust.getCustomerBillingInfo();

			// A non-zero pay-by type also brings in transactions where this customer is the debtor
			// or pay-by customer.
			if (cbi != null && cbi.getPayByCustomerType() != 0) {
				sc.addCondition("debtorOrPayByCust", 1, Long.valueOf(customerId), 9);
			} else {
                sc.addCondition("customer", 1, Long.valueOf(customerId), 9);
			}

			Date refferenceDate = null;
			SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
			if (sc != null && co != null) {
				refferenceDate = ABSUtil.fromLongToDate((Long) co.value);
				sc.removeCondition(co);
			}
			// An empty or null result gives a fresh DTO, so the four amounts come from its
			// defaults.
			data = getARTransForAragingControl(sc);
			if (data == null || data.size() == 0) {
				arAgingControlDTO = new ARAgingControlDTO();
			} else {
				arAgingControlDTO = populateAgeAmounts(data, refferenceDate);
			}

			// The list holds four entries: current, 30, 60, and 90 plus 120 summed. For example,
			// 90-day 40.0 and 120-day 10.0 give 50.0 at index 3.
			arr.add(0, Double.valueOf(arAgingControlDTO.getAmountCurrent()));
			arr.add(1, Double.valueOf(arAgingControlDTO.getAmount30()));
			arr.add(2, Double.valueOf(arAgingControlDTO.getAmount60()));
			arr.add(3, Double.valueOf(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));

		} catch (Exception ex) {
			// Errors are only logged, so the caller can get a list with fewer than four entries.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error Printing Direct Invoice");
		} finally {
			data = null;
		}
		return arr;
	}

	public void calculateSoilCountLines(SoilCount soilCount, long customerID) throws ServerArchipelException {

		try {
			// Sorts the caller's list in place, before the split below removes break-down lines
			// from that same list.
			Collections.sort(soilCount.getAllSoilLines(), new MySoilCountLinesComparator());

			ArrayList allSoilCountLines = soilCount.getAllSoilLines();
			ArrayList allLinesSizeBreakDown = new ArrayList();
			Iterator itLines = allSoilCountLines.iterator();
			while (itLines.hasNext()) {
				SoilCountLine scl = (SoilCountLine) itLines.next();
				// Removing through the iterator leaves allSoilCountLines holding only the lines
				// without size break-down.
				if (scl.getProduct().isSizeBreakDown()) {
					allLinesSizeBreakDown.add(scl);
					itLines.remove();
				}
			}
			if (allLinesSizeBreakDown.size() > 0) {
				ArrayList newLines = new ArrayList();
				Iterator itLinesSZ = allLinesSizeBreakDown.iterator();
				long productID = -1L;
				long fmID = -1L;
				while (itLinesSZ.hasNext()) {
					SoilCountLine scl = (SoilCountLine) itLinesSZ.next();
					// Consecutive lines with the same product and finishing method are handled
					// once, so the sort before this loop is what groups them.
					if (productID == scl.getProduct().getID() && fmID == scl.getFinishingMethod().getID()) {
						continue;
					}
					productID = scl.getProduct().getID();
					fmID = scl.getFinishingMethod().getID();
					// Each ProductSize returned here needs a line for this product and finishing
					// method. Sizes that have no line yet get one below.
					ArrayList allSizes = pdSoilCount.getSizeRatioLines(soilCount, scl.getProduct().getID());
					Iterator itSize = allSizes.iterator();
					while (itSize.hasNext()) {
						ProductSize ps = (ProductSize) itSize.next();
						Iterator itLinesSZ1 = allLinesSizeBreakDown.iterator();
						boolean sizeFound = false;
						// This looks for an existing break-down line with the same product,
						// finishing method and size. Lines without a size definition never match.
						while (itLinesSZ1.hasNext() && !sizeFound) {
							SoilCountLine lineSize = (SoilCountLine) itLinesSZ1.next();
							if (lineSize.getProduct().getID() == scl.getProduct().getID()
									&& lineSize.getFinishingMethod().getID() == scl.getFinishingMethod().getID()
									&& lineSize.getSizeDefinition() != null
									&& ps.getID() == lineSize.getSizeDefinition().getID()) {
								sizeFound = true;
								break;
							}
						}
						// For a missing size, the copy gets the size, ID -1 and db flag 'I', so
						// the write loop below inserts it as a new row. Delayed even exchange -1
						// makes that loop look the value up per customer.
						if (!sizeFound) {
							SoilCountLine newLine = (SoilCountLine) scl.makeCopy();
							scl.setCountKeyPad(0);
							scl.setProcessedSoilCount(0);
							scl.setCountCleanReturn(0);
							scl.setCleanReturn(0);
							scl.setProcessedCleanReturn(0);
							scl.setCountHeavySoil(0);
							scl.setCountHeavySoil(0);
							scl.setProcessedHeavySoil(0);

							newLine.setSizeDefinition(new SizeDefinition(ps.getID()));
							newLine.getSizeDefinition().setCode(ps.getCode());
							newLine.setDelayedEvenExchange(-1);
							newLine.setDbFlag('I');
							newLine.setID(-1L);
							newLines.add(newLine);
						}
					}
					// A line without a size definition is only a template for the sized copies. It
					// is dropped from the break-down list after them.
					if (scl.getSizeDefinition() == null) {
						itLinesSZ.remove();
					}
				}
				allLinesSizeBreakDown.addAll(newLines);

				Collections.sort(allLinesSizeBreakDown, new MySoilCountLinesComparator());

				soilCount.setAllSoilLines(allLinesSizeBreakDown);
				if (allLinesSizeBreakDown.size() > 0) {
					// The returned SoilCount replaces the local reference, so the append below and
					// the write loop work on that returned object.
					soilCount = pdSoilCount.getSoilLinesSizeRatio(soilCount, customerID);
				}
				// The lines without size break-down go back in after the sorted, size-ratioed
				// break-down lines. They are not re-sorted with them.
				soilCount.getAllSoilLines().addAll(allSoilCountLines);
			}
			int sumcountKeyPad = 0;
			SoilCountLine prevSCL = null;
			Iterator it = soilCount.getAllSoilLines().iterator();
			while (it.hasNext()) {
				SoilCountLine scl = (SoilCountLine) it.next();
				// Only lines flagged 'I' are written. They are flagged 'X' afterwards, so a second
				// call does not insert them again.
				if (scl.getDbFlag() == 'I') {
					if (scl.getDelayedEvenExchange() == -1) {
						int delayedEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(customerID,
								scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod()
										.getID(), false);
						// A lookup result of -1 means nothing was found and is stored as 0.
						scl.setDelayedEvenExchange(delayedEvenExchange == -1 ? 0 : delayedEvenExchange);
					}
					try {
						// If create throws, the existing row's ID is fetched by its unique key and
						// the line is stored over it.
						scl.setID(pdSoilCountLine.create(scl));
					} catch (Exception e) {
						// the line already exists: update it instead
						int countKeyPad = scl.getCountKeyPad();
						int countHeavySoil = scl.getCountHeavySoil();
						int countCleanReturn = scl.getCountCleanReturn();
						long id = pdSoilCountLine.getUnique(scl);
						scl.setID(id);
						pdSoilCountLine.store(scl);
					}
					scl.setDbFlag('X');
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	public List<CGPCountButtonDTO> loadCGPCountButtonsBase(final long customerId, final long distributionPointId,
			final boolean includeUnrelatedLoans) throws ServerArchipelException {
		List<CGPCountButtonDTO> buttonDTOs = new ArrayList();

		// Today's date is used both for the product list and for the unrelated loans.
		Date date = new Date(System.currentTimeMillis());
		ArrayList allPLPC = pdProductListPerCustomer.getCollectionForSoilCount(distributionPointId, customerId, date,
				-1L, false, getSession().getCurrentBusinessUnit().getID(), false, -1L);
		if (allPLPC != null) {
			Iterator it = allPLPC.iterator();
			while (it.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
				Product product = plpc.getProduct();
                // The product gets a description in the session language only when one exists.
                String desc = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                if(desc != null)
                    product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
                pdProduct.loadInfo(product);
                if(product.getImage() != null)
                    pdImage.loadDetails(product.getImage());

				CGPCountButtonDTO cb = new CGPCountButtonDTO(product, plpc.getSizeDefinition(), plpc.getFinishingMethod());
				cb.setUnrelatedLoan(false);
				cb.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
				buttonDTOs.add(cb);
			}
		}
		// Without unrelated loans, only the product list buttons are returned.
		if (includeUnrelatedLoans == false)
			return buttonDTOs;
		ArrayList allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(customerId, date, false);

		if (allUnrelatedLoans != null) {
			Iterator it = allUnrelatedLoans.iterator();
			while (it.hasNext()) {
				UnrelatedLoan unrelatedLoan = (UnrelatedLoan) it.next();
				ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(unrelatedLoan.getProduct().getID(), true,
						false);
				// An unrelated loan whose product has no finishing method gets no button.
				// Otherwise the first finishing method in the list is used.
				if (prodFinMeths == null || prodFinMeths.size() == 0)
					continue;
				Product product = unrelatedLoan.getProduct();
                String desc = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                if(desc != null)
                    product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));

				CGPCountButtonDTO cb = new CGPCountButtonDTO(product, unrelatedLoan.getSizeDefinition(),
						(FinishingMethod) prodFinMeths.get(0));
				// Loan buttons are flagged as unrelated loans and keep the DTO's default delayed
				// even exchange.
				cb.setUnrelatedLoan(true);
				buttonDTOs.add(cb);
			}
			return buttonDTOs;
		}

		return buttonDTOs;
	}

}
