/*
 * Builds the tax side of an invoice: it assigns a TaxGroup to each invoice line and then creates
 * tax lines of line type 18 through the inherited createVariousInvoiceLine, branching on whether
 * the tax definition setting equals "US". Assignment comes first, in the attach methods, or inline
 * in addTaxGroupLinesUS and addTaxGroupLinesEU. Resolution tries the line's own group, then a
 * product or weighing-category group, then a "type*subtype" map, then a per-line-type default, and
 * on the US path the result is limited by a per-state allowed list. Creation then sums the amounts
 * of extended lines that carry a group. On the US path the sums are kept per tax type 1 to 3 and
 * taxed at state, city and county rates. On the other path they are kept per tax group and taxed
 * at that group's rate. The invoiceLineType map and the per-state cache of suppressed tax groups
 * are instance fields that several methods fill lazily and share.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Because the bean has prototype scope, each lookup of it gets a fresh instance, so the
 * invoiceLineType and suppressTaxesPerStatePerTaxGroup caches are not shared between separate
 * lookups.
 */
@Service // spring bean
@Scope("prototype")	//spring bean is a prototype so scope prototype is needed
public class InvoiceLineTaxes extends AbstractInvoiceLineGenerator {

	/**
	 * Data access objects used to load state, city and county tax authority data and the tax
	 * groups whose state tax is suppressed. They are read before any of their codes, names or
	 * rates are used.
	 */
	IPDStates pdStates;
	IPDCityCounty pdCityCounty;
	IPDTaxDefinition pdTaxDefinition;
	
	/**
	 * Cache from a States object to the ArrayList of TaxGroups suppressed for that state.
	 * loadStatesTaxGroup fills it and createTAXInvoiceLinesUS reads it. Hashtable rejects null
	 * keys and values, so a null state or a null list from the lookup would throw in put.
	 */
	protected Hashtable suppressTaxesPerStatePerTaxGroup = new Hashtable();

	/**
	 * Tax definition value that selects the US branches. The branches themselves compare against
	 * the literal "US".
	 */
	public final static String TAX_US = "US";
	/**
	 * Invoice line types keyed by Integer. Key 18 is the type passed for every tax line created
	 * here. Several methods load it lazily when it is null, and getTaxGroupPerInvoiceLineType
	 * overwrites it from the generator's entities on each call.
	 */
	Map<Integer, InvoiceLineType> invoiceLineType;

	/**
	 * Package-private constructor. The 18 passed to the base generator is the same key used by
	 * isInvoiceLineTypeDefined and invoiceLineType.get in this class.
	 */
	InvoiceLineTaxes() {
		super(18, 0);
	}
	
	/**
	 * Generation hook of the base generator; all tax line work happens in addTaxGroupLines.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException{
		addTaxGroupLines(invoiceHeader);
	}

	/**
	 * generates the tax lines depending on the tax definition (US or other)
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void addTaxGroupLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Without line type 18 there is no type to create tax lines with, so nothing is generated.
		if (!isInvoiceLineTypeDefined(18))
			return;
			
		Customer customer = invoiceHeader.getCustomer();
		// A non-taxable customer gets no tax lines.
		if(!customer.isTaxable()){
			return;
		}
		
		// Reloaded on every call so later steps see the current line types of this invoice run.
		invoiceLineType = invoiceEntities.getInvoiceLineTypes();
		
		String taxDefinition = settingsAndModules.getTaxDefinition();

		// A missing tax definition means no tax lines at all, on either path.
		if (taxDefinition == null)
			return;

		// The match is exact and case-sensitive: "us", an empty string or any other non-null value
		// all take the non-US path.
		if ("US".equals(taxDefinition)) {
			addTaxGroupLinesUS(invoiceHeader);
		} else {
			addTaxGroupLinesEU(invoiceHeader);
		}
	}

	/**
	 * generates Tax lines specifically for US customers
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void addTaxGroupLinesUS(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Customer customer = invoiceHeader.getCustomer();
		// Looked up once; it decides below whether the residual-value charge takes part in the tax
		// sums.
		boolean hasRouteAssistantBillDamageModule = AppServer.getInstance().hasModule("ROUTEASSISTANTBILLDAMAGE");
		
		// The US path needs at least one line and a customer state, because state ID, code and
		// rates are read throughout.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0 || customer.getStates() == null)
			return;

		// True when the company short name equals the AMM customer code, ignoring case. It enables
		// the tax type override further down.
		boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

		if (invoiceLineType == null) {
			invoiceLineType = invoiceEntities.getInvoiceLineTypes();
		}
		// Allowed tax groups per line type ID for the customer's state. Key 0 is put with null,
		// and keys 1 to 34 are loaded. A null list, or an ID with no key (for example 40), means
		// no restriction is applied to lines that already have a group.
		HashMap<Integer, ArrayList<TaxGroup>> allowedTaxGroupsPerLineType = new HashMap<Integer, ArrayList<TaxGroup>>();
		allowedTaxGroupsPerLineType.put(0, null);
		for (int ilt = 1; ilt <= 34; ilt++) {
				allowedTaxGroupsPerLineType.put(ilt, pdTaxGroup.loadStatesTaxGroups(customer.getStates().getID(), ilt));
		}
		
		
		// Default tax group per line type, keyed by the line type's type value rather than its ID.
		// Passing -1 skips the customer-specific lookup and uses the customer's country. Defaults
		// not in the allowed list come back as null.
		HashMap<Integer, TaxGroup> taxGroupsPerLineType = getTaxGroupPerInvoiceLineType(custInvGen, allowedTaxGroupsPerLineType, -1, customer.getCountry().getID(), isAMM);
		// Tax groups keyed by "type*subtype". For example, line type type 5 with subtype 2 looks
		// up "5*2".
		Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
		
		// State, city and county data are loaded here because their codes, names and active rates
		// are read when the tax lines are built.
		if (customer.getStates() != null) {
				pdStates.loadInfo(customer.getStates());
		}
		if (customer.getCityTaxAuthority() != null) {
				pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if (customer.getCountyTaxAuthority() != null) {
				pdCityCounty.load(customer.getCountyTaxAuthority());
		}

		// Four slots indexed directly by tax type. Only slots 1 to 3 are turned into tax lines, so
		// amounts of tax type 0 are counted but never taxed. Any other tax type would be out of
		// range. amount holds every taxable line, while amountForState leaves out lines whose
		// group is suppressed for the state.
		double[] amount = new double[4];
		double[] amountForState = new double[4];
		boolean[] createTaxLine = new boolean[4];
		boolean[] existsTaxGroupNotSuppressed = new boolean[4];
		for (int i = 0; i < 4; i++) {
			amount[i] = 0;
			amountForState[i] = 0;
			createTaxLine[i] = false;
			existsTaxGroupNotSuppressed[i] = false;
		}
		
		// Tax groups whose state tax is suppressed for this customer's state. Lines in these
		// groups still feed the city and county base.
		ArrayList suppressPerTaxGroup = invoiceEntities.getSuppressTaxesPerState(invoiceHeader.getCustomer().getStates());
		
		boolean taxGroupIsNotSuppressed = false;
		// Resolves each line's group, its tax type and its share of the sums. Resolution order: an
		// existing group is kept only if allowed; a missing group takes the subtype map entry if
		// allowed, otherwise the per-type default.
		for (Object object : invoiceHeader.getInvoiceLines()) {
			InvoiceLine invoiceLine = (InvoiceLine) object;
			if (invoiceLine.getTaxGroup() == null) {
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
					String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
					TaxGroup taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
					// A subtype group is taken only when the line type ID has a non-null allowed
					// list that contains it. So a line type without a list never gets its group
					// from the subtype map.
					if (taxGroup != null && allowedTaxGroupsPerLineType.get((int) invoiceLine.getInvoiceLineType().getID()) != null && 
						allowedTaxGroupsPerLineType.get((int) invoiceLine.getInvoiceLineType().getID()).contains(taxGroup)) {
						invoiceLine.setTaxGroup(taxGroup);
					}
				} 
				if (invoiceLine.getTaxGroup() == null) {
					// May still set null when the line type has no allowed default.
					invoiceLine.setTaxGroup(taxGroupsPerLineType.get(invoiceLine.getInvoiceLineType().getType()));
				}
			} else {
				// A preset group outside the allowed list of the line type's ID is cleared. This
				// means the line drops out of the tax sums below.
				if (allowedTaxGroupsPerLineType.get((int) invoiceLine.getInvoiceLineType().getID()) != null && 
						!allowedTaxGroupsPerLineType.get((int) invoiceLine.getInvoiceLineType().getID()).contains(invoiceLine.getTaxGroup())) {
						invoiceLine.setTaxGroup(null);
				}
			}

			// Every line's tax type is reset from its line type, so an earlier value on the line
			// is overwritten before it is used as the array index.
			invoiceLine.setTaxType(invoiceLine.getInvoiceLineType().getTaxType());
			
			// Only when the company is AMM: lines of line type ID 1 with subtypes 0 to 5, in
			// groups "05", "09" or "11", for states whose code starts with "AL", are moved to tax
			// type 3.
			if (isAMM && invoiceLine.getInvoiceHeader().getCustomer() != null && invoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
				if (invoiceLine.getInvoiceHeader().getCustomer().getStates().getCode().startsWith("AL") && invoiceLine.getTaxGroup() != null &&
					(invoiceLine.getTaxGroup().getCode().equals("05") || invoiceLine.getTaxGroup().getCode().equals("09") || invoiceLine.getTaxGroup().getCode().equals("11")) &&
					invoiceLine.getInvoiceLineType().getID() == 1 && 
					(invoiceLine.getInvoiceLineSubType() == 0 || invoiceLine.getInvoiceLineSubType() == 1
					 || invoiceLine.getInvoiceLineSubType() == 2 || invoiceLine.getInvoiceLineSubType() == 3
					 || invoiceLine.getInvoiceLineSubType() == 4 || invoiceLine.getInvoiceLineSubType() == 5)) {
					invoiceLine.setTaxType(3);	
				}
			}

			// Only extended lines that have a group and an invoice with a taxable country add to
			// the sums. The index is the line's own tax type as set just above.
			if (invoiceLine.isExtend() &&  invoiceLine.getTaxGroup() != null && invoiceEntities.getTaxableCountry() != null) {
				taxGroupIsNotSuppressed = !suppressPerTaxGroup.contains(invoiceLine.getTaxGroup());
				updateTaxInfoCreation(amount, amountForState, createTaxLine, existsTaxGroupNotSuppressed, taxGroupIsNotSuppressed, invoiceLine.getTaxType(), invoiceLine.getAmount());
			}
		}
		// bill for residual value for damages
		if (hasRouteAssistantBillDamageModule && customer.isChargeResidualValue() == true) {
			InvoiceLineType invoiceLineType = pdInvoiceLineType.getInvoiceLineTypeForType(10);
			// Type 10 adds 0.0 to the sums, but it still marks its tax type for processing. A line
			// type without a tax group counts as suppressed, so it does not set
			// existsTaxGroupNotSuppressed.
			taxGroupIsNotSuppressed = invoiceLineType.getTaxGroup() != null ? !suppressPerTaxGroup.contains(invoiceLineType.getTaxGroup()) : false;
			updateTaxInfoCreation(amount, amountForState, createTaxLine, existsTaxGroupNotSuppressed, taxGroupIsNotSuppressed, invoiceLineType.getTaxType(), 0.0);
		}
		// bill for loss charge
		if (customer.isChargeLossCharge() == true) {
			// Same for line type type 9 when the customer is charged the loss charge. A tax type
			// can therefore be processed even with no taxable invoice line.
			InvoiceLineType invoiceLineType = pdInvoiceLineType.getInvoiceLineTypeForType(9);
			taxGroupIsNotSuppressed = invoiceLineType.getTaxGroup() != null ? !suppressPerTaxGroup.contains(invoiceLineType.getTaxGroup()) : false;
			updateTaxInfoCreation(amount, amountForState, createTaxLine, existsTaxGroupNotSuppressed, taxGroupIsNotSuppressed, invoiceLineType.getTaxType(), 0.0);
		}
					
		// Slots 1 to 3 only. A tax type that was never marked by updateTaxInfoCreation produces no
		// state, city or county line.
		for (int taxType = 1; taxType <= 3; taxType++) {
			if (createTaxLine[taxType]) {
				String taxText = "";
				switch (taxType) {
				case 1:
					taxText = "Tax";
					break;
				case 2:
					taxText = "Tax";
					break;
				case 3:
					taxText = "Tax";
					break;
				default:
					break;
				}
				// The state line needs a non-zero base after suppression, unless the zero-lines
				// setting asks for zero-amount lines.
				if (amountForState[taxType] != 0 || settingsAndModules.isZeroLines()) {
					String taxString = "";

					// An empty state code means the state was not fully loaded, so its info is
					// fetched before the code is used for text and code.
					if ("".equals(customer.getStates().getCode())) {
						pdStates.loadInfo(customer.getStates());
					}
					taxString = customer.getStates().getCode() + " " + taxText;

					// Tax = round(amountForState × state rate / 100, currency decimals). For
					// example, a base of 250.00 at 6.5 gives 16.25. The shown rate is 0 when every
					// contributing group was suppressed. Extend is true when the delivery-days
					// setting is on, otherwise only for payment method 1.
					InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceLineType.get(18),
							invoiceHeader, customer.getStates().getCode(), taxString, 
							ABSUtil.round(amountForState[taxType] * 
								customer.getStates().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate()) / 100,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 
							(!existsTaxGroupNotSuppressed[taxType] ? 0 : customer.getStates().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate())),
							settingsAndModules.isDeliveryDaysUS() ? true : customer.getPaymentMethod() == 1, 
							null, null, null, 0.0, null, null, 
							invoiceHeader.getInvoiceBusinessUnit().getID(), 0.0, 0.0);
					
					// The over amount is the taxed base, rounded to the invoice currency decimals.
					invoiceLine.setOverAmount(ABSUtil.round(amountForState[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					// Line numbers come from the shared counter in invoiceEntities, so tax lines
					// follow the lines already numbered.
					invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
					invoiceLine.setTaxType(taxType);
				} else if (customer.getStates().isSplitTaxOnInvoice()) {
					// no state tax line for a zero amount
				}

				// City tax is computed on amount, which includes lines in suppressed groups. A
				// line is made only when the city rate for this tax type at the invoice date is
				// non-zero, whatever the zero-lines setting says.
				if (customer.getCityTaxAuthority() != null) {
					double localPerc = customer.getCityTaxAuthority().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
					if (localPerc != 0) {
						InvoiceLineVarious invoiceLine =  createVariousInvoiceLine(invoiceLineType.get(18),
								invoiceHeader, customer.getCityTaxAuthority().getTaxAuthorityCode(), customer.getCityTaxAuthority().getName() + " " + taxText, 
								amount[taxType] * localPerc / 100,
								localPerc,
								settingsAndModules.isDeliveryDaysUS() ? true : customer.getPaymentMethod() == 1, 
								null, null, null, 0.0, null, null, 
								session.getCurrentBusinessUnit().getID(),0.0,0.0);
						
						invoiceLine.setOverAmount(ABSUtil.round(amount[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						if (customer.getStates().isSplitTaxOnInvoice()) {
							// split state taxes need no extra handling here
						}
						invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
						invoiceLine.setTaxType(taxType);
						// With no code from the authority, the first 11 characters of its name are
						// used. For example, "Riverside County" becomes "Riverside C", and shorter
						// names are kept whole.
						if (invoiceLine.getCode() == null) {
							String sName = customer.getCityTaxAuthority().getName();
							if (sName != null && sName.length() > 0) {
								invoiceLine.setCode(sName.substring(0, Math.min(sName.length(), 11)));
							}
						}
					}
				}

				// Same steps as the city line, using the county authority's rate, code and name.
				if (customer.getCountyTaxAuthority() != null) {
					double localPerc = customer.getCountyTaxAuthority().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
					if (localPerc != 0) {
						InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceLineType.get(18),
								invoiceHeader, customer.getCountyTaxAuthority().getTaxAuthorityCode(), customer.getCountyTaxAuthority().getName() + " " + taxText, 
								amount[taxType] * localPerc / 100,
								localPerc,
								settingsAndModules.isDeliveryDaysUS() ? true : customer.getPaymentMethod() == 1, 
								null, null, null, 0.0, null, null, 
								session.getCurrentBusinessUnit().getID(),0.0,0.0);
						invoiceLine.setOverAmount(ABSUtil.round(amount[taxType], invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						if (customer.getStates().isSplitTaxOnInvoice()) {
							// split state taxes need no extra handling here
						}
						invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
						invoiceLine.setTaxType(taxType);
						if (invoiceLine.getCode() == null) {
							String sName = customer.getCountyTaxAuthority().getName();
							if (sName != null && sName.length() > 0) {
								invoiceLine.setCode(sName.substring(0, Math.min(sName.length(), 11)));
							}
						}
					}
				}

			}
		}
	}

	/**
	 * updates the info used for creating tax lines
	 * @param amount
	 * @param amountForState
	 * @param createTaxLine
	 * @param existsTaxGroupNotSuppressed
	 * @param taxGroupIsNotSuppressed
	 * @param taxType
	 * @param valueToAdd
	 */
	private void updateTaxInfoCreation(double[] amount, double[] amountForState, boolean[] createTaxLine,
			boolean[] existsTaxGroupNotSuppressed, boolean taxGroupIsNotSuppressed, int taxType, double valueToAdd) {
		// Every call adds to the total base. Only unsuppressed groups add to the state base and
		// flag that the state rate applies. createTaxLine is set even when valueToAdd is 0.0.
		// Example: tax type 2 with 100.0 in a suppressed group gives amount[2]=100,
		// amountForState[2]=0 and createTaxLine[2]=true.
		amount[taxType] += valueToAdd;
		if (taxGroupIsNotSuppressed) {
			amountForState[taxType] += valueToAdd;
			existsTaxGroupNotSuppressed[taxType] = true;
		}
		
		createTaxLine[taxType] = true;		
	}

	/**
	 * Non-US tax line generation. Each line's group comes from the line itself, then the subtype
	 * map, then the per-type default, which may be customer-specific. Extended lines are grouped
	 * by TaxGroup, and each group's amounts are summed and taxed at the group's rate for the
	 * invoice end date. A group code not defined for the customer's country throws. Groups with a
	 * zero rate produce no line. Hashtable key order is unspecified, so the order and line numbers
	 * of the tax lines follow hash order.
	 */
	public void addTaxGroupLinesEU(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0)
			return;

		if (invoiceLineType == null) {
			invoiceLineType = invoiceEntities.getInvoiceLineTypes();
		}
		Customer customer = invoiceHeader.getCustomer();
		
		// Passes the customer ID with onlyCustomerTax false, so a customer-specific group wins and
		// the country group is the fallback.
		HashMap<Integer, TaxGroup> taxGroupsPerInvoiceLineType = getTaxGroupPerInvoiceLineType(custInvGen, null, customer.getID(), customer.getCountry().getID(),false);
		Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
		Hashtable invLinesTaxed = new Hashtable();
		for (Object object : invoiceHeader.getInvoiceLines()) {
			InvoiceLine invoiceLine = (InvoiceLine) object;
			TaxGroup taxGroup = invoiceLine.getTaxGroup();
			if (taxGroup == null) {
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
					String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
					taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
				} 
				if (taxGroup == null) {
					taxGroup = taxGroupsPerInvoiceLineType.get(invoiceLine.getInvoiceLineType().getType());
				}
			}
			// Writes the resolved group back to the line, null included, so later steps see the
			// same group.
			invoiceLine.setTaxGroup(taxGroup);
			if (taxGroup != null && invoiceLine.isExtend()) {
				ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
				if (invLines == null) {
					invLines = new ArrayList();
					invLines.add(invoiceLine);
					invLinesTaxed.put(taxGroup, invLines);
				} else 
					invLines.add(invoiceLine);
			}
		}
		
		
		Enumeration enumIter = invLinesTaxed.keys();
		while (enumIter.hasMoreElements()) {
			TaxGroup taxGroup = (TaxGroup) enumIter.nextElement();
			ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
			double overAmount = 0;
			if (invLines != null) {
				Iterator itl = invLines.iterator();
				while (itl.hasNext()) {
					InvoiceLine invLine = (InvoiceLine) itl.next();
					overAmount += invLine.getAmount();
				}
			}
			
			// The group is looked up again by code and customer country, so the rate comes from
			// the country's definition of that code.
			TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(), invoiceHeader.getCustomer().getCountry().getID());
			if (foundTaxGroup == null) {
				throw new ServerArchipelException("Tax group " + taxGroup.getCode() + " " + "not defined", 
															   "Tax group " + taxGroup.getCode() + " " +	"not defined");
			}
			double factor = foundTaxGroup.getActiveTaxRate(invoiceHeader.getEndDate());
			// Extend is forced on by the delivery-days setting. Otherwise it is on for payment
			// method 1 or invoice type 7.
			boolean extend = settingsAndModules.isDeliveryDaysUS() ? true :
			                 ((customer.getPaymentMethod() == 1) || (invoiceHeader.getInvoiceType() == 7)); 
			// Tax = round(overAmount × factor / 100, currency decimals). For example, 500.00 at 21
			// gives 105.00.
			if (factor != 0.0) {
				InvoiceLineVarious invoiceLine = createVariousInvoiceLine(invoiceLineType.get(18),
						invoiceHeader, taxGroup.getCode(), taxGroup.getDescription(), ABSUtil.round((overAmount * factor) / 100,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals()), factor, extend, null, null, null, 0.0, null, null, invoiceHeader.getInvoiceBusinessUnit().getID(),0.0,0.0);
				invoiceLine.setOverAmount(ABSUtil.round(overAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				invoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			}
		}
		
		taxGroupsPerInvoiceLineType = null;
	}

	/**
	 * Builds a map from line type type value to default TaxGroup, as a side effect reloading the
	 * invoiceLineType field from the generator's entities. The tax definition must be non-null
	 * because equals is called on it. For "US", only line types with a non-zero tax type get an
	 * entry, and only when allowedTaxGroups is non-null (otherwise the map is empty). Each group
	 * comes from getRelatedTaxGroup(4, ID, country). Line types sharing a type value overwrite
	 * each other, so the last one iterated wins.
	 */
	public HashMap<Integer, TaxGroup> getTaxGroupPerInvoiceLineType(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, 
					HashMap<Integer, ArrayList<TaxGroup>> allowedTaxGroups, long customerID, long customerCountryID, boolean onlyCustomerTax) throws ServerArchipelException {
		HashMap<Integer, TaxGroup> taxGroupsPerInvoiceLineType = new HashMap<Integer, TaxGroup>();
		invoiceLineType = customerInvoiceGenerator.getInvoiceEntities().getInvoiceLineTypes();
		ArrayList<InvoiceLineType> invoiceLineTypeList = new ArrayList<InvoiceLineType>(invoiceLineType.values());
		
		String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();
		
		Country taxableCountry = customerInvoiceGenerator.getInvoiceEntities().getTaxableCountry();
		TaxGroup tg = null;
		
		if (taxDefinition.equals("US")) {
			for (InvoiceLineType ilt : invoiceLineTypeList) {
				if (ilt != null && ilt.getTaxType() != 0 && allowedTaxGroups != null) {
					tg = pdTaxGroup.getRelatedTaxGroup(4,
							ilt.getID(), customerCountryID != -1 ? customerCountryID : taxableCountry.getID());
					taxGroupsPerInvoiceLineType.put(ilt.getType(), tg);
					// The group is kept only when the allowed list of this line type's ID exists
					// and contains it; otherwise the entry is set to null.
					if (allowedTaxGroups.get((int) ilt.getID()) != null && allowedTaxGroups.get((int) ilt.getID()).contains(taxGroupsPerInvoiceLineType.get(ilt.getType()))) {
					} else {
						taxGroupsPerInvoiceLineType.put(ilt.getType(), null);
					}
				}
			}
			
			return taxGroupsPerInvoiceLineType;
		} 
		
		// Non-US: every line type gets an entry from getApplicableTaxGroup with tax type 0 and no
		// date. With no taxable country, -1 is passed, which yields null unless a customer group
		// applies.
		for (InvoiceLineType ilt : invoiceLineTypeList) {
			if (ilt != null) {
				tg = getApplicableTaxGroup(customerInvoiceGenerator, 4,
								ilt.getID(), taxableCountry != null ? taxableCountry.getID() : -1, customerID,
								0, null, onlyCustomerTax);
				taxGroupsPerInvoiceLineType.put(ilt.getType(), tg);
			}
		}
		return taxGroupsPerInvoiceLineType;
	}
	
	/**
	 * Outside "US", with a positive customerID, a customer-specific group for this type, parent,
	 * tax type and end date comes first. It is returned when found, and also when null if
	 * onlyCustomerTax is set. Otherwise the country-level group is returned when taxableCountryID
	 * is positive, else null. For example, customerID -1 and taxableCountryID -1 gives null.
	 */
	public TaxGroup getApplicableTaxGroup (AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, 
			int type, long parentID, long taxableCountryID,  long customerID, int taxType, Date endDate, boolean onlyCustomerTax) throws ServerArchipelException {

		String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();
		
		if (!taxDefinition.equals("US") && customerID > 0) {
			TaxGroup custTaxGroup = pdTaxGroup.getRelatedTaxGroupPerCustomer(type, parentID, customerID, taxType, endDate);
			if (custTaxGroup != null || onlyCustomerTax) {
				return custTaxGroup;
			}
		}
			
		if (taxableCountryID > 0) {
			return pdTaxGroup.getRelatedTaxGroup(type, parentID, taxableCountryID);
		} else return null;
	}

	/**
	 * Non-US attachment of tax groups to lines, done before tax lines are created. It returns
	 * early for non-taxable customers, a missing taxable country, or no lines. Two default maps
	 * are built: a general one (customer ID -1) and a customer-only one (onlyCustomerTax true).
	 */
	public void attachTaxesToInvoiceLinesEU(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		if (!invoiceHeader.getCustomer().isTaxable()) {
			return;
		}

		Country taxableCountry = invoiceEntities.getTaxableCountry();
		if (taxableCountry == null) {
			return;
		}
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0)
			return;

		HashMap<Integer, TaxGroup> taxGroupsPerLineType = getTaxGroupPerInvoiceLineType(customerInvoiceGenerator, 
								null, -1, 0, false);
		HashMap<Integer, TaxGroup> taxGroupsOnCustPerInvoiceType = getTaxGroupPerInvoiceLineType(customerInvoiceGenerator, 
				null, invoiceHeader.getCustomer().getID(), -1, true);
		
		Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(invoiceHeader.getCustomer().getCountry().getID());
		
		for (Object object : invoiceHeader.getInvoiceLines()) {
			InvoiceLine invoiceLine = (InvoiceLine) object;
			TaxGroup taxGroup = null;
			if (invoiceLine.getInvoiceLineType() != null) {
				// Product-based lines: IDs 1 and 2, types 7, 8, 22, 26 and 30, and type 5 except
				// subtype 5. These are cast to InvoiceLineProduct. Their group comes from the
				// product (lookup type 2), using the tax type from
				// getTaxTypeForCustomerSpecificTax and no end date.
				if (invoiceLine.getInvoiceLineType().getID() == 1 ||
						invoiceLine.getInvoiceLineType().getID() == 2 ||
						invoiceLine.getInvoiceLineType().getType() == 7 ||
						invoiceLine.getInvoiceLineType().getType() == 8 || 
						(invoiceLine.getInvoiceLineType().getType() == 5 && invoiceLine.getInvoiceLineSubType() != 5) ||
						invoiceLine.getInvoiceLineType().getType() == 22 ||
						invoiceLine.getInvoiceLineType().getType() == 26 ||
						invoiceLine.getInvoiceLineType().getType() == 30) {
					InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
					if (invoiceLineProduct.getProduct() != null) {
						int taxxType = getTaxTypeForCustomerSpecificTax(invoiceLine.getInvoiceLineType().getID(),
								invoiceLine.getInvoiceLineSubType());
						taxGroup = getApplicableTaxGroup(customerInvoiceGenerator, 2,
										invoiceLineProduct.getProduct().getID(), taxableCountry.getID(),
										invoiceHeader.getCustomer().getID(), taxxType, null);
					}
				} else {
					// Types 3 and 4 take their group from the weighing category (lookup type 3),
					// with tax type 0 and the invoice end date.
					if (invoiceLine.getInvoiceLineType().getType() == 4 || invoiceLine.getInvoiceLineType().getType() == 3) {
						InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
						taxGroup = getApplicableTaxGroup(customerInvoiceGenerator, 3,
										invoiceLineProduct.getWeighingCategory().getID(), taxableCountry.getID(),
										invoiceHeader.getCustomer().getID(),
										0, invoiceHeader.getEndDate());
					} else if (invoiceLine.getInvoiceLineType().getType() == 5 && invoiceLine.getInvoiceLineSubType() == 5){
						// Type 5 subtype 5, type 16 and type 15 keep whatever group the line
						// already carries.
						taxGroup = invoiceLine.getTaxGroup();
					} else if (invoiceLine.getInvoiceLineType().getType() == 16){
						taxGroup = invoiceLine.getTaxGroup();
					} else if (invoiceLine.getInvoiceLineType().getType() == 15){
						taxGroup = invoiceLine.getTaxGroup();						
					} else {
						// All other types try the customer-only default first, then the subtype
						// map, then the general default.
						taxGroup = taxGroupsOnCustPerInvoiceType.get(invoiceLine.getInvoiceLineType().getType());
						if (taxGroup == null && taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
							String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
							taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
						}
						if(taxGroup == null)
							taxGroup = taxGroupsPerLineType.get(invoiceLine.getInvoiceLineType().getType());
					}
				}
				// Shared fallback for every branch: a product line without a product, or any line
				// whose lookup gave null, still tries the subtype map and then the general
				// default.
				if (taxGroup == null && taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
					String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
					taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
				}
				if (taxGroup == null) {
					taxGroup = taxGroupsPerLineType.get(invoiceLine.getInvoiceLineType().getType());
				}
				// Always written, so a line that resolves to null loses any group it had before.
				invoiceLine.setTaxGroup(taxGroup);
				
			}
		}
		
		taxGroupsPerLineType = null;
	}

	/**
	 * Maps a line type ID and subtype to the tax type used for customer-specific groups. IDs 1,
	 * 11, 22 and 30 give 1. ID 2 gives 5 for subtype 15, otherwise 2. IDs 7, 8 and 9 give 3. ID 5
	 * gives 4. Anything else gives 0. For example, (2, 15) gives 5 and (2, 3) gives 2.
	 */
	public static int getTaxTypeForCustomerSpecificTax(long invoiceLineTypeID, long invoiceLineSubtype) {
		if (invoiceLineTypeID == 1 || invoiceLineTypeID == 22 ||
				invoiceLineTypeID == 11 || invoiceLineTypeID == 30) {
			return 1;
		} else if (invoiceLineTypeID == 2) {
			if (invoiceLineSubtype == 15)
				return 5;
			else
				return 2;
		} else if (invoiceLineTypeID == 7 || invoiceLineTypeID == 8 || invoiceLineTypeID == 9) {
			return 3;
		} else if (invoiceLineTypeID == 5) {
			return 4;
		}

		return 0;
	}

	/**
	 * Convenience overload that falls back to the country group when no customer group exists.
	 */
	public TaxGroup getApplicableTaxGroup (AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, 
			int type, long parentID, long taxableCountryID,  long customerID, int taxType, Date endDate) throws ServerArchipelException {		

		return getApplicableTaxGroup( customerInvoiceGenerator, type, parentID, taxableCountryID, customerID, taxType, endDate, false);
	 
	}

	/**
	 * Dispatches attachment: "US" goes to the state-restricted variant, and anything else, null
	 * included, goes to the non-US variant.
	 */
	public void attachTaxesToInvoiceLines(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
				InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {

		String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();

		if ("US".equals(taxDefinition)) {
			attachTaxesToInvoiceLinesUS_NO_SC(customerInvoiceGenerator, invoiceHeader, invoiceEntities);
		} else {
			attachTaxesToInvoiceLinesEU(customerInvoiceGenerator, invoiceHeader, invoiceEntities);
		}
	}

	/**
	 * attaches taxes to invoice lines for customers in US
	 * @param customerInvoiceGenerator
	 * @param invoiceHeader
	 * @param invoiceEntities
	 * @throws ServerArchipelException
	 */
	protected void attachTaxesToInvoiceLinesUS_NO_SC(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		// Returns early for a non-taxable customer, no lines, no state, no taxable country, or no
		// tax definition, so the rest may assume all of these exist.
		if (!invoiceHeader.getCustomer().isTaxable()) {
			return;
		}
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0 || invoiceHeader.getCustomer().getStates() == null)
			return;

		Country taxableCountry = invoiceEntities.getTaxableCountry();
		String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();	

		if (taxableCountry == null)
			return;
		if (taxDefinition == null)
			return;
		
		
		// Uses loadInfo, where the generation paths use load or loadInfo depending on the method.
		if (invoiceHeader.getCustomer().getStates() != null) {
				pdStates.loadInfo(invoiceHeader.getCustomer().getStates());
		}
		if (invoiceHeader.getCustomer().getCityTaxAuthority() != null) {
				pdCityCounty.loadInfo(invoiceHeader.getCustomer().getCityTaxAuthority());
		}
		if (invoiceHeader.getCustomer().getCountyTaxAuthority() != null) {
				pdCityCounty.loadInfo(invoiceHeader.getCustomer().getCountyTaxAuthority());
		}
		
		// Allowed groups for line type IDs 1 to 34 in the customer's state, as in
		// addTaxGroupLinesUS. Key 0 holds null.
		HashMap<Integer, ArrayList<TaxGroup>> allowedTaxGroups = new HashMap<Integer, ArrayList<TaxGroup>>();
		allowedTaxGroups.put(0, null);
		for (int ilt = 1; ilt <= 34; ilt++) {
			allowedTaxGroups.put(ilt, pdTaxGroup.loadStatesTaxGroups(invoiceHeader.getCustomer().getStates().getID(), ilt));
		}
		
		
		HashMap<Integer, TaxGroup> taxGroupsPerInvoiceType = getTaxGroupPerInvoiceLineType(customerInvoiceGenerator, allowedTaxGroups, -1, invoiceHeader.getCustomer().getCountry().getID(), false);
				
		for (Object object : invoiceHeader.getInvoiceLines()) {
			InvoiceLine invoiceLine = (InvoiceLine) object;
			TaxGroup taxGroup = null;
			// Product-based lines here are IDs 1, 2 and 22, types 7, 8 and 26, and type 5 except
			// subtype 5. Their group is the country-level product group, with no customer-specific
			// lookup.
			if (invoiceLine.getInvoiceLineType().getID() == 1 || 
					invoiceLine.getInvoiceLineType().getID() == 2 ||
					invoiceLine.getInvoiceLineType().getType() == 7 ||
					invoiceLine.getInvoiceLineType().getType() == 8 ||
					(invoiceLine.getInvoiceLineType().getType() == 5 && invoiceLine.getInvoiceLineSubType() != 5) ||
					invoiceLine.getInvoiceLineType().getID() == 22 ||
					invoiceLine.getInvoiceLineType().getType() == 26
					) {
				InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
				if (invoiceLineProduct.getProduct() != null) {
					taxGroup = pdTaxGroup.getRelatedTaxGroup(2, invoiceLineProduct.getProduct().getID(), taxableCountry.getID());
				} 
			} else {
				if (invoiceLine.getInvoiceLineType().getType() == 4 || invoiceLine.getInvoiceLineType().getType() == 3) {
					InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
					// Types 3 and 4 use the country-level group of the line's weighing category.
					taxGroup = pdTaxGroup.getRelatedTaxGroup(3, invoiceLineProduct.getWeighingCategory().getID(), taxableCountry.getID());
				} else if (invoiceLine.getInvoiceLineType().getType() == 5 && invoiceLine.getInvoiceLineSubType() == 5){
					taxGroup = invoiceLine.getTaxGroup();
				} else if (invoiceLine.getInvoiceLineType().getType() == 16){
					taxGroup = invoiceLine.getTaxGroup();
				}else if (invoiceLine.getInvoiceLineType().getType() == 15){
						taxGroup = invoiceLine.getTaxGroup();		
				}
			}
			
			// With nothing found, the allowed default for the line type's type is used. A found
			// group is kept only if the ID's allowed list exists and contains it. Unlike
			// addTaxGroupLinesUS, a missing list clears the group here.
			if (taxGroup == null) {
				invoiceLine.setTaxGroup(taxGroupsPerInvoiceType.get(invoiceLine.getInvoiceLineType().getType()));
			} else if (allowedTaxGroups.get((int) invoiceLine.getInvoiceLineType().getID()) != null && 
					allowedTaxGroups.get((int) invoiceLine.getInvoiceLineType().getID()).contains(taxGroup)) {
				invoiceLine.setTaxGroup(taxGroup);
			} else invoiceLine.setTaxGroup(null);
		}
	}

	/**
	 * Re-validates only lines of type 16 against the state's allowed groups, filling a missing
	 * group with the allowed default. All other lines are left untouched. It has the same early
	 * returns as the other US attachment.
	 */
	public void attachTaxesToInvoiceLinesUS_SC(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!invoiceHeader.getCustomer().isTaxable()) {
			return;
		}
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0 || invoiceHeader.getCustomer().getStates() == null)
			return;
		
		String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();
		Country taxableCountry = customerInvoiceGenerator.getInvoiceEntities().getTaxableCountry();

		if (taxableCountry == null)
			return;
		if (taxDefinition == null)
			return;
		
		HashMap<Integer, ArrayList<TaxGroup>> allowedTaxGroups = new HashMap<Integer, ArrayList<TaxGroup>>();
		allowedTaxGroups.put(0, null);
		for (int ilt = 1; ilt <= 34; ilt++) {
			allowedTaxGroups.put(ilt, pdTaxGroup.loadStatesTaxGroups(invoiceHeader.getCustomer().getStates().getID(), ilt));
		}
		
		
		HashMap<Integer, TaxGroup> taxGroups = getTaxGroupPerInvoiceLineType(customerInvoiceGenerator, allowedTaxGroups, -1, invoiceHeader.getCustomer().getCountry().getID(), false);
		for (Object object : invoiceHeader.getInvoiceLines()) {
			InvoiceLine invoiceLine = (InvoiceLine) object;
			TaxGroup taxGroup = null;
			if (invoiceLine.getInvoiceLineType().getType() == 16) {
				taxGroup = invoiceLine.getTaxGroup();
				
				if (taxGroup == null) {
					invoiceLine.setTaxGroup(taxGroups.get(invoiceLine.getInvoiceLineType().getType()));
				} else if (allowedTaxGroups.get((int) invoiceLine.getInvoiceLineType().getID()) != null && 
						allowedTaxGroups.get((int) invoiceLine.getInvoiceLineType().getID()).contains(taxGroup)) {
					invoiceLine.setTaxGroup(taxGroup);				
				} else invoiceLine.setTaxGroup(null);
			}
		}
	}

	/**
	 * Returns the summed amount of the given lines, or 0 for a null or empty list, in which case
	 * no beans are fetched. Along the way it merges each line's cost center report lines, cost
	 * center invoice lines and activities into the three caller-owned lists. A line with report
	 * lines but no activity list gets activities derived from those report lines. These use its
	 * processing business unit when its ID is positive, otherwise the customer's default business
	 * unit, with no cost center.
	 */
	public double processTaxOrChargedInvLines(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, 
				ArrayList invoiceLines, 
				ArrayList costCenterReportLines, 
				ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, boolean showDebugInfo) {
		
		if (invoiceLines == null || invoiceLines.size() == 0) {
			return 0;
		}
		
		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		InvoiceLineActivityProcess ilap = Main.getBean(InvoiceLineActivityProcess.class);

		double amount = 0;
		for (Object object : invoiceLines) {
			InvoiceLine invoiceLine = (InvoiceLine) object;
			if (showDebugInfo) {
				// Debug output at level 6 lists type, code, tax group code, amount and billed
				// quantity for each line taxed together.
				customerInvoiceGenerator.write_debugMessage(6, "InvLineType=" + invoiceLine.getInvoiceLineType().getType() + 
							", CODE=" + invoiceLine.getCode() +
							", tax=" + (invoiceLine.getTaxGroup() != null ? invoiceLine.getTaxGroup().getCode() : " ") +
							", amt=" + invoiceLine.getAmount() +
							", qty=" + invoiceLine.getBilledQty());
			}
			
			amount += invoiceLine.getAmount();

			ArrayList ccRLines = invoiceLine.getAllCostCenterReportLines();
			if (ccRLines != null && ccRLines.size() != 0) {
				Iterator itCCRLines = ccRLines.iterator();
				while (itCCRLines.hasNext()) {
					CostCenterReport ccr = (CostCenterReport) itCCRLines.next();
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getAmount());
					if (invoiceLine.getAllInvoiceLineActivities() == null) {
						ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
								invoiceLine.getProcessingBusinessUnit() != null && invoiceLine.getProcessingBusinessUnit().getID() > 0 ? 
										invoiceLine.getProcessingBusinessUnit() : 
										invoiceLine.getInvoiceHeader().getCustomer().getDefaultBU(), null, 
								ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
					}
				}
			}
			
			ArrayList ccILines = invoiceLine.getAllCostCenterInvoiceLines();
			if (ccILines != null && ccILines.size() != 0) {
				Iterator itCCILines = ccILines.iterator();
				while (itCCILines.hasNext()) {
					CostCenterInvoiceLine cci = (CostCenterInvoiceLine) itCCILines.next();
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, cci.getCostCenter(),
							cci.getAmount());
				}
			}
			
			ArrayList ilaLines = invoiceLine.getAllInvoiceLineActivities();
			if (ilaLines != null && ilaLines.size() != 0) {
				Iterator itILA = ilaLines.iterator();
				while (itILA.hasNext()) {
					InvoiceLineActivity ila = (InvoiceLineActivity) itILA.next();
					ilap.insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
							ila.getProcessingBusinessUnit(), ila.getCostCenter(), ila.getYear(), ila.getWeek(), ila.getBilledQty(), ila.getAmount());
				}
			}
			
		}
		return amount;
	}

	/**
	 * Dispatches creation by tax definition; any value other than "US", null included, takes the
	 * non-US path.
	 */
	public void createTAXInvoiceLines(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, 
					InvoiceHeader invoiceHeader) throws ServerArchipelException {
		String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();

		if ("US".equals(taxDefinition)) {
			createTAXInvoiceLinesUS(customerInvoiceGenerator, invoiceHeader);
		} else createTAXInvoiceLinesEU(customerInvoiceGenerator, invoiceHeader);
	}

	/**
	 * US tax line creation after groups are attached. Extended lines with a group are summed per
	 * their line type's tax type, with a separate state base that leaves out suppressed groups.
	 * Their cost center lines are merged per tax type. Then, for each tax type 1 to 3, it creates
	 * a state line and non-zero-rate city and county lines. Each tax line carries cost center
	 * allocations scaled by its rate.
	 */
	private void createTAXInvoiceLinesUS(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, 
					InvoiceHeader invoiceHeader) throws ServerArchipelException {
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

		if (invoiceLineType == null) {
			invoiceLineType = invoiceEntities.getInvoiceLineTypes();
		}
		if (!invoiceHeader.getCustomer().isTaxable()) {
			return;
		}
		
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0 || invoiceHeader.getCustomer().getStates() == null)
			return;

		Country taxableCountry = invoiceEntities.getTaxableCountry();
		if (taxableCountry == null)
			return;
		
		String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();

		if (taxDefinition == null)
			return;
		
		// Nothing to tax unless at least one line's line type has a tax type above 0.
		if (!existLinesTaxable(invoiceHeader.getInvoiceLines())) {
			return;
		}

		// Per-tax-type bases and cost center lists, with four slots indexed by tax type. Slot 0 is
		// filled but never turned into a tax line.
		double amount[] = new double[4];
		double amountForState[] = new double[4];
		ArrayList[] ccReportLines = new ArrayList[4];
		ArrayList[] ccInvoiceLines = new ArrayList[4];
		for (int i = 0; i < 4; i++) {
			amount[i] = 0;
			ccReportLines[i] = new ArrayList();
			ccInvoiceLines[i] = new ArrayList();
		}
		
		// Fills the suppression cache for this state first, so the lookup just below finds the
		// entry.
		loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
		ArrayList suppressPerTaxGroup = (ArrayList) suppressTaxesPerStatePerTaxGroup.get(invoiceHeader.getCustomer().getStates());
		for (Object object : invoiceHeader.getInvoiceLines()) {
			InvoiceLine invoiceLine = (InvoiceLine) object;
			if (invoiceLine.isExtend() && invoiceLine.getTaxGroup() != null) {
				// The index is the line type's tax type, not the line's own tax type.
				amount[invoiceLine.getInvoiceLineType().getTaxType()] += invoiceLine.getAmount();
				if (!suppressPerTaxGroup.contains(invoiceLine.getTaxGroup())) {
					amountForState[invoiceLine.getInvoiceLineType().getTaxType()] += invoiceLine.getAmount();
				}
				// Cost center lines missing on the line are loaded by line ID and stored on it
				// before they are merged.
				if (invoiceLine.getAllCostCenterReportLines() == null) {
					invoiceLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(invoiceLine.getID()));
				}
				Iterator itCCLines = invoiceLine.getAllCostCenterReportLines().iterator();
				while (itCCLines.hasNext()) {
					CostCenterReport ccR = (CostCenterReport) itCCLines.next();
					ccrp.insertOrUpdateCostCenterReport(ccReportLines[invoiceLine.getInvoiceLineType().getTaxType()], ccR.getCostCenter(), 
							ccR.getYear(), ccR.getWeek(), ccR.getAmount());
				}
				
				if (invoiceLine.getAllCostCenterInvoiceLines() == null) {
					invoiceLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(invoiceLine.getID()));
				}
				Iterator itCCILines = invoiceLine.getAllCostCenterInvoiceLines().iterator();
				while (itCCILines.hasNext()) {
					CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCCILines.next();
					ccil.insertOrUpdateCostCenterInvoice(ccInvoiceLines[invoiceLine.getInvoiceLineType().getTaxType()], ccIL.getCostCenter(), 
							ccIL.getAmount());
				}
			}
		}

		// The state cannot be null here because of the earlier guard, so this reload runs when the
		// city or county authority is missing. It copies all three from a freshly loaded customer
		// record, which may set them to null.
		if (invoiceHeader.getCustomer().getStates() == null || invoiceHeader.getCustomer().getCityTaxAuthority() == null || invoiceHeader.getCustomer().getCountyTaxAuthority() == null) {
			Customer custAux = new Customer(invoiceHeader.getCustomer().getID());
			pdCustomer.loadCustomerInfoForInvoice(custAux);
			
			invoiceHeader.getCustomer().setStates(custAux.getStates());
			invoiceHeader.getCustomer().setCityTaxAuthority(custAux.getCityTaxAuthority());
			invoiceHeader.getCustomer().setCountyTaxAuthority(custAux.getCountyTaxAuthority());
		}	
		if (invoiceHeader.getCustomer().getStates() != null) {
				pdStates.load(invoiceHeader.getCustomer().getStates());
		}
		if (invoiceHeader.getCustomer().getCityTaxAuthority() != null) {
				pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());
		}
		if (invoiceHeader.getCustomer().getCountyTaxAuthority() != null) {
				pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());
		}
			
		// Zero-amount tax lines are allowed unless ZEROAMOUNTINVOICELINES is set to 3.
		boolean zeroLines = custInvGen.getSettingOrModule().getIntSystemSetting("ZEROAMOUNTINVOICELINES") != 3;

		for (int taxType = 1; taxType <= 3; taxType++) {
			// The tax text is read from the resource bundle key "Tax1" and added after the state
			// code or authority name.
			String taxText = res.getString("Tax1");
			double taxRate = 0;
			double amountInvoiceLine = 0;
			InvoiceLineVarious invoiceLine;
			// A value of 3 rounds tax amounts to whole units; any other value rounds to the
			// currency's invoice decimals.
			int roundTotalAmntInvoice = custInvGen.getSettingOrModule().getIntSystemSetting("ROUNDTOTALINVOICEAMNT");
			
			// Worked case: a state base of 200.00 at rate 7 gives 14.00. With
			// ROUNDTOTALINVOICEAMNT at 3, a result of 14.49 becomes 14.
			if (amountForState[taxType] != 0 || zeroLines) {
				taxRate = invoiceHeader.getCustomer().getStates().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
				amountInvoiceLine = amountForState[taxType] * taxRate / 100;

				if (roundTotalAmntInvoice == 3) {
					amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
				} else {
					amountInvoiceLine = ABSUtil.round(amountInvoiceLine, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
				}
				invoiceLine = createVariousInvoiceLine(invoiceLineType.get(18),
						invoiceHeader, invoiceHeader.getCustomer().getStates().getCode(), 
						invoiceHeader.getCustomer().getStates().getCode() + " " + taxText,
						amountInvoiceLine, 
						taxRate,
						false, 
						null, null, null, 0, null, null, invoiceHeader.getInvoiceBusinessUnit().getID(), 0.0, 0.0);
				
				invoiceLine.setOverAmount(amountForState[taxType]);
				invoiceLine.setBilledQty(0);
				// The line is created with extend false but switched to extend true here, with
				// billed quantity 0 and the current tax type.
				invoiceLine.setExtend(true);				
				invoiceLine.setTaxType(taxType);
				
				// Scales this tax type's collected cost center report and invoice lines by
				// taxRate/100, using the currency decimals plus two and the whole-unit flag. The
				// state line then takes these same lists.
				ccrp.processCostCenterReport(ccReportLines[taxType], taxRate/100, 0.0, 
						 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, roundTotalAmntInvoice == 3, 
						 1, 
                         false, 
                         roundTotalAmntInvoice == 3, 1.0);
				ccil.processCostCenterInvoice(ccInvoiceLines[taxType], taxRate/100, 0.0, 
						 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1,
						 roundTotalAmntInvoice == 3,
						 1.0);
				invoiceLine.setAllCostCenterReportLines(ccReportLines[taxType]);
				invoiceLine.setAllCostCenterInvoiceLines(ccInvoiceLines[taxType]);
			}
			
			// Local lines are considered when the full base is non-zero, zero lines are allowed,
			// or the document type is 4 or 5. A line is still made only for a non-zero local rate.
			if (amount[taxType] != 0 || zeroLines || invoiceHeader.getDocumentType() == 4 ||
						invoiceHeader.getDocumentType() == 5) {
				if (invoiceHeader.getCustomer().getCityTaxAuthority() != null) {
					double localPerc = invoiceHeader.getCustomer().getCityTaxAuthority().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
					if (localPerc != 0) {
						amountInvoiceLine = amount[taxType] * localPerc / 100;
						if (roundTotalAmntInvoice == 3) {
							amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
						} else {
							amountInvoiceLine = ABSUtil.round(amountInvoiceLine, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
						}
						
						invoiceLine = createVariousInvoiceLine(invoiceLineType.get(18),
								invoiceHeader, invoiceHeader.getCustomer().getCityTaxAuthority().getTaxAuthorityCode(), 
								invoiceHeader.getCustomer().getCityTaxAuthority().getName() + " " + taxText, 
								amountInvoiceLine,
								localPerc,
								false,
								null, null, null, 0.0, null, null,
								invoiceHeader.getInvoiceBusinessUnit().getID(),0.0,0.0);
						invoiceLine.setOverAmount(amount[taxType]);
						invoiceLine.setBilledQty(0);
						invoiceLine.setExtend(true);
						invoiceLine.setTaxType(taxType);
						// Fresh lists are filled with makeCopy results of this tax type's entries
						// before they are scaled by localPerc/100 further down.
						invoiceLine.setAllCostCenterReportLines(new ArrayList());
						Iterator itCC = ccReportLines[taxType].iterator();
						while (itCC.hasNext()) {
							CostCenterReport ccR = (CostCenterReport) itCC.next();
							ccR = (CostCenterReport) ccR.makeCopy();
							invoiceLine.getAllCostCenterReportLines().add(ccR);
						}
						invoiceLine.setAllCostCenterInvoiceLines(new ArrayList());
						itCC = ccInvoiceLines[taxType].iterator();
						while (itCC.hasNext()) {
							CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCC.next();
							ccIL = (CostCenterInvoiceLine) ccIL.makeCopy();
							invoiceLine.getAllCostCenterInvoiceLines().add(ccIL);
						}
						// Without a code, the description ("name" plus the tax text) is used, cut
						// to its first 11 characters when it is at least that long.
						if (invoiceLine.getCode() == null) {
							String descr = invoiceLine.getDescription();
							if (descr != null && descr.length() >= 11) {
								descr = descr.substring(0, 11);
							}
							invoiceLine.setCode(descr);
						}

						ccrp.processCostCenterReport(invoiceLine.getAllCostCenterReportLines(),
										localPerc/100, 0.0, 
										 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, roundTotalAmntInvoice == 3, 
										 1, 
				                         false, 
				                         roundTotalAmntInvoice == 3,1.0);
						ccil.processCostCenterInvoice(invoiceLine.getAllCostCenterInvoiceLines(),
								localPerc/100, 0.0, 
								 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, 
								 roundTotalAmntInvoice == 3,
								 1.0);
					}
					
				}

				// Same steps as the city line, for the county authority.
				if (invoiceHeader.getCustomer().getCountyTaxAuthority() != null) {
					double localPerc = invoiceHeader.getCustomer().getCountyTaxAuthority().getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
					if (localPerc != 0) {
						amountInvoiceLine = amount[taxType] * localPerc / 100;
						if (roundTotalAmntInvoice == 3) {
							amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
						} else {
							amountInvoiceLine = ABSUtil.round(amountInvoiceLine, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
						}
						invoiceLine = createVariousInvoiceLine(invoiceLineType.get(18),
								invoiceHeader, invoiceHeader.getCustomer().getCountyTaxAuthority().getTaxAuthorityCode(), 
								invoiceHeader.getCustomer().getCountyTaxAuthority().getName() + " " + taxText, 
								amountInvoiceLine,
								localPerc, 
								false, 
								null, null, null, 0.0, null, null, 
								invoiceHeader.getInvoiceBusinessUnit().getID(),0.0,0.0);
						invoiceLine.setOverAmount(amount[taxType]);
						invoiceLine.setBilledQty(0);
						invoiceLine.setExtend(true);
						invoiceLine.setTaxType(taxType);
						invoiceLine.setAllCostCenterReportLines(new ArrayList());
						Iterator itCC = ccReportLines[taxType].iterator();
						while (itCC.hasNext()) {
							CostCenterReport ccR = (CostCenterReport) itCC.next();
							ccR = (CostCenterReport) ccR.makeCopy();
							invoiceLine.getAllCostCenterReportLines().add(ccR);
						}
						invoiceLine.setAllCostCenterInvoiceLines(new ArrayList());
						itCC = ccInvoiceLines[taxType].iterator();
						while (itCC.hasNext()) {
							CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCC.next();
							ccIL = (CostCenterInvoiceLine) ccIL.makeCopy();
							invoiceLine.getAllCostCenterInvoiceLines().add(ccIL);
						}
						if (invoiceLine.getCode() == null) {
							String descr = invoiceLine.getDescription();
							if (descr != null && descr.length() >= 11) {
								descr = descr.substring(0, 11);
							}
							invoiceLine.setCode(descr);
						}

						ccrp.processCostCenterReport(invoiceLine.getAllCostCenterReportLines(),
										localPerc/100, 0.0, 
										 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, roundTotalAmntInvoice == 3, 
										 1, 
				                         false, 
				                         roundTotalAmntInvoice == 3, 1.0);
						ccil.processCostCenterInvoice(invoiceLine.getAllCostCenterInvoiceLines(),
									localPerc/100, 0.0, 
									 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, 
									 roundTotalAmntInvoice == 3, 
									 1.0);
					}
				}
			}
		}
	}

	/**
	 * Check if exist lines taxables or not
	 * @param invoiceLines
	 * @return
	 */
	public boolean existLinesTaxable(ArrayList invoiceLines){
		// Stops at the first line whose line type has a tax type above 0. An empty list gives
		// false.
		boolean existLines = false;
		for (Object object : invoiceLines) {
			InvoiceLine invoiceLine = (InvoiceLine) object;
			if( invoiceLine.getInvoiceLineType().getTaxType() > 0){
				existLines = true;
				break;
			}			
		}
		return existLines;
	}

	/**
	 * Get tax groups to suppress taxes for the states of the customer
	 * @param states
	 */
	protected void loadStatesTaxGroup(States states) throws ServerArchipelException{
		// Queries suppressed groups at most once per state key for the life of this instance.
		// Later calls for the same state return at once.
		if (suppressTaxesPerStatePerTaxGroup.containsKey(states)) {
			return;
		}
		
		ArrayList suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
			
		suppressTaxesPerStatePerTaxGroup.put(states, suppressPerTaxGroup); 
			
	}

	/**
	 * Non-US tax line creation after groups are attached. Extended lines with a group are grouped
	 * by group code, so different TaxGroup objects with the same code share one tax line. Each
	 * group's base and cost center lines come from processTaxOrChargedInvLines. Lines are created
	 * only for a non-zero base, and an unknown code for the customer's country throws.
	 */
	protected void createTAXInvoiceLinesEU(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!invoiceHeader.getCustomer().isTaxable()) {
			return;
		}
		
		Country taxableCountry = customerInvoiceGenerator.getInvoiceEntities().getTaxableCountry();
		if (taxableCountry == null)
			return;

		if (invoiceLineType == null) {
			invoiceLineType = invoiceEntities.getInvoiceLineTypes();
		}
		
        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
        CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

        // The rounding mode comes from the settings, but with the INVOICECURRENCY module the
        // customer currency's rounding method takes over. A value of 3 means whole units.
        int roundTotalAmntInvoice = customerInvoiceGenerator.getSettingOrModule().getRoundTotalAmntInvoice();
        if (custInvGen.getSettingOrModule().hasModule("INVOICECURRENCY")) {
        	roundTotalAmntInvoice = invoiceHeader.getCustomer().getCurrency().getRoundingMethod();        	
        }

        if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0)
        	return;	
		
		Hashtable invLinesTaxed = new Hashtable();
		
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			if (invoiceLine.getTaxGroup() != null && invoiceLine.isExtend()) {
				ArrayList invLines = (ArrayList) invLinesTaxed.get(invoiceLine.getTaxGroup().getCode());
				if (invLines == null) {
					invLines = new ArrayList();
				}
				invLines.add(invoiceLine);
				invLinesTaxed.put(invoiceLine.getTaxGroup().getCode(), invLines);
			}
		
		}
		
		Enumeration enumIter = invLinesTaxed.keys();
		while (enumIter.hasMoreElements()) {
			String taxGroup = (String) enumIter.nextElement();
			ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			// Debug output is always on for the lines of each group. No activity list is passed.
			double overAmount = processTaxOrChargedInvLines(customerInvoiceGenerator, invLines, costCenterReportLines, costCenterInvoiceLines, null, true); 
			// Runs over the merged report lines with a factor of 1 before the group's rate is
			// known.
			ccrp.processCostCenterReport(costCenterReportLines, 1, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1, false);
								 
			// for BE debtors the taxed amount is reduced by the credit limit percentage
			if (invoiceHeader.getDebtor() != null && invoiceHeader.getDebtor().getCountry() != null && 
					"BE".equals(invoiceHeader.getDebtor().getCountry().getCode()) && invoiceHeader.getCreditLimitPerc() != 0) {
				// The base is reduced by the header's credit limit percentage. For example,
				// 1000.00 with 20 gives 800.00.
				overAmount = overAmount - overAmount * invoiceHeader.getCreditLimitPerc()/100;
			}
			TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup, invoiceHeader.getCustomer().getCountry().getID());
			if (foundTaxGroup == null) {
				throw new ServerArchipelException(res.getString("Tax_group1") + " " + taxGroup + " " + res.getString("not_defined1"), 
						   				 		  res.getString("Tax_group1") + " " + taxGroup + " " +	res.getString("not_defined1"));
			}
			// Rate active at the invoice end date. Lines are skipped for a zero rate unless the
			// database code is "LTS" or "CIW".
			double factor = foundTaxGroup.getActiveTaxRate(invoiceHeader.getEndDate());
			
			// some databases create tax lines even for a zero percentage
			boolean createTaxLineForZeroPercentage = AppServer.getInstance().getDatabaseCode() != null && 
														(AppServer.getInstance().getDatabaseCode().equals("LTS") || AppServer.getInstance().getDatabaseCode().equals("CIW")); 

			if (factor == 0 && !createTaxLineForZeroPercentage) { 
				continue;
			}
			
			// Worked case: a base of 800.00 at 21 gives 168.00, and with rounding mode 3 a result
			// of 168.40 becomes 168.
			if (overAmount != 0) {
				customerInvoiceGenerator.write_debugMessage(4, "TaxGroup: " + taxGroup + ", percentage=" + factor + ", overAmount=" + overAmount);
				double amount = (overAmount * factor) / 100;
				
				if (roundTotalAmntInvoice == 3) {
					amount = ABSUtil.round(amount, 0);
				} else {
					amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
				}

				// Uses the overload that takes the base, rate and tax amount directly instead of
				// computing them.
				InvoiceLine invoiceLine = createVariousInvoiceLine(invoiceEntities.getInvoiceLineTypes().get(18), invoiceHeader, 
					taxGroup, foundTaxGroup.getDescription(), 0.0,
					overAmount, factor, amount, 0.0, invoiceHeader.getInvoiceBusinessUnit().getID(),"",0.0,0.0,0,0.0);
				
				// The merged cost center lists are scaled by factor/100 and attached to the new
				// tax line.
				ccrp.processCostCenterReport(costCenterReportLines, 
											factor/100, 0.0, 
											invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1, 
			                                false, 
			                                roundTotalAmntInvoice == 3, 1.0);
				ccil.processCostCenterInvoice(costCenterInvoiceLines,
						factor/100, 0.0, 
						 invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, 1, 
						 roundTotalAmntInvoice == 3, 
						 1.0);			
				
				invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
				invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			}
			
		}
		invLinesTaxed.clear();
		invLinesTaxed = null;
	}

	/**
	 * For "US" with a customer state, returns the allowed groups for every line type key known to
	 * the entities, not a fixed range of IDs. Otherwise it returns an empty map. The tax
	 * definition must be non-null.
	 */
	public HashMap<Integer, ArrayList<TaxGroup>> getStatesTaxGroups(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, InvoiceHeader invoiceHeader, String taxDefinition) throws ServerArchipelException {
		Map<Integer, InvoiceLineType> invoiceLineTypes = customerInvoiceGenerator.getInvoiceEntities().getInvoiceLineTypes();
		HashMap<Integer, ArrayList<TaxGroup>> allowedTaxGroups = new HashMap<Integer, ArrayList<TaxGroup>>();
		if (taxDefinition.equals("US") && invoiceHeader.getCustomer().getStates() != null) {
			for (Integer i : invoiceLineTypes.keySet()) {
				allowedTaxGroups.put(i, pdTaxGroup.loadStatesTaxGroups(invoiceHeader.getCustomer().getStates().getID(), i));
			}
		}
		
		return allowedTaxGroups;
	}

	/**
	 * Always takes the non-US creation path, whatever the tax definition setting is.
	 */
	public void createTAXInvoiceLinesForClientInvoice(AbstractCustomerInvoiceGenerator custInvGen, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createTAXInvoiceLinesEU(custInvGen, invoiceHeader);
	}

}
