package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLineCurrency;
import obvatia.dal.billing.IPDInvoiceLineVariousCurrency;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.contract.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class AbstractInvoiceGenerator_OldMechanism implements MethodObject {

    protected ABSResourceBundle res;

    protected IPDRouteStop pdRouteStop;
    protected IPDTaxDefinition pdTaxDefinition;
    protected IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
    protected IPDPurchaseOrderHeader pdPurchaseOrderHeader;

    protected IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    protected IPDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
    protected IPDInvoiceLineCurrency pdInvoiceLineCurrency;
    protected IPDCurrencyExchangeRate pdCurrencyExchangeRate;

    protected int fillARTransactionDateSysSetting;
    protected boolean hasUnderUse;
    protected int underUseMethod;

    protected Hashtable suppressTaxesPerStatePerTaxGroup = new Hashtable();

    protected ArrayList contractPOLineList = new ArrayList();

    protected int exchangeRateDetermination;
    protected int exchangeRateDateDetermination;

	protected void loadContractPOLineFromList(ContractPurchaseOrderLine contractPOLine) throws ServerArchipelException {
		
		int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);
		
		if(contractPOLineIndex >= 0) {
			ContractPurchaseOrderLine cpoLine = (ContractPurchaseOrderLine)contractPOLineList.get(contractPOLineIndex);
			contractPOLine.setPrice(cpoLine.getPrice());
			contractPOLine.setQuantity(cpoLine.getQuantity());
		}
		else {
			pdContractPurchaseOrderLine.loadInfo(contractPOLine);
			contractPOLineList.add(contractPOLine);
		}
	}
	
	protected void loadStatesTaxGroup(States states) throws ServerArchipelException {
		
		if(suppressTaxesPerStatePerTaxGroup.containsKey(states)) {
			return;
		}
		
		ArrayList suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
		suppressTaxesPerStatePerTaxGroup.put(states, suppressPerTaxGroup);
	}
	
	
	protected void splitRepairLinesPerSubtypes(ArrayList repairLines, Hashtable repairLinesPerSubtypes) {
		
		Iterator it = repairLines.iterator();
		RepairHistory rh = null;
		int subtype = 0;
		
		while(it.hasNext()) {
			
			rh = (RepairHistory)it.next();
			
			subtype = 0;
			
			if((rh.getUniqueItem() == null && !rh.isCustomerOwned()) || (rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned())) {
			
				switch(rh.getRepairType().getCategory()) {
					case 1:
						subtype = 0;
						break;
					case 2:
						subtype = 2;
						break;
					case 3:
						subtype = 4;
						break;
				}
			}
			else {
				
				switch(rh.getRepairType().getCategory()) {
					case 1:
						subtype = 1;
						break;
					case 2:
						subtype = 3;
						break;
					case 3:
						subtype = 5;
						break;
				}
			}
			
			if(repairLinesPerSubtypes.get(String.valueOf(subtype)) == null) {
				repairLinesPerSubtypes.put(String.valueOf(subtype), new ArrayList());
			}
			((ArrayList)repairLinesPerSubtypes.get(String.valueOf(subtype))).add(rh);
		}
	}
	
	
	protected void splitRepairLinesPerSubtypesNoVariableServices(ArrayList repairLines, Hashtable repairLinesPerRepairTypeAndSubtype, int customerRepairOnInvoice) {
		
		Iterator it = repairLines.iterator();
		RepairHistory rh = null;
		int subtype = 0;
		long repairTypeID = -1;
		
		while(it.hasNext()) {
			
			rh = (RepairHistory)it.next();
			
			subtype = 0;
			
			if((rh.getUniqueItem() == null && !rh.isCustomerOwned()) || (rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned())) {
				
				switch(customerRepairOnInvoice) {
					case 0:
						subtype = 0;
						break;
					case 1:
						subtype = 6;
						break;
					case 2:
						subtype = 8;
						break;
				}
			}
			else {
				
				switch(customerRepairOnInvoice) {
					case 0:
						subtype = 1;
						break;
					case 1:
						subtype = 7;
						break;
					case 2:
						subtype = 9;
						break;
				}
			}

			String key = null;
			
			repairTypeID = rh.getRepairType().getID();
			
			if(customerRepairOnInvoice == 0) {
				key = String.valueOf(subtype);
			}
			else if(customerRepairOnInvoice == 1) {
				key = new StringBuilder(String.valueOf(repairTypeID)).append('#').append(String.valueOf(subtype)).toString();
			}
			else if(customerRepairOnInvoice == 2) {
				key = new StringBuilder(String.valueOf((rh.getWearerEmployment() != null ? rh.getWearerEmployment().getWearer().getID() : -1L))).append('$').append(String.valueOf(repairTypeID)).append('#').append(String.valueOf(subtype)).toString();
			}
			if(repairLinesPerRepairTypeAndSubtype.get(key) == null) {
				repairLinesPerRepairTypeAndSubtype.put(key, new ArrayList());
			}
			((ArrayList)repairLinesPerRepairTypeAndSubtype.get(key)).add(rh);
		}
	}

	public static final Date computeArTransactionDate(InvoiceHeader invoiceHeader, int fillARTransactionDateSysSetting) {
		
		Date arTransactionDate = invoiceHeader.getInvoiceDate();
		
		if(fillARTransactionDateSysSetting > 0) {
			if(invoiceHeader.getEndDate() == null) {
				if(invoiceHeader.getNextPeriodStartDate() == null) {
					arTransactionDate = invoiceHeader.getInvoiceDate();
				}
				else {
					arTransactionDate = invoiceHeader.getNextPeriodStartDate();
				}
			}
			else {
				arTransactionDate = invoiceHeader.getEndDate();
			}
		}
		
		return arTransactionDate;
	}
	
	public String changePaymentTermsDescValues (String paymentTermsDescription, InvoiceHeader ih){
		
		paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]", String.valueOf(ih.getCustomer().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]", String.valueOf(ih.getDebtor().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]", String.valueOf(ih.getInvoiceDate()));
		String noOfDays = "";
		int differenceOfDays = 0;
		if(paymentTermsDescription.contains("INVOICEDATE+")){
			
			noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf("+") + 1); //noOfDays is the number of days after the invoice date, e.g. "20" of "[INVOICEDATE+20]"
			noOfDays = noOfDays.substring(0, noOfDays.indexOf("]"));
			differenceOfDays = Integer.parseInt(noOfDays);
			
			paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+" + noOfDays + "]", String.valueOf(ABSUtil.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays) + " " + "(" + ih.getInvoiceDate() + " + " + noOfDays + ")"));
		}
		paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]", String.valueOf(ih.getPaymentTermsDueDate()));
		paymentTermsDescription = paymentTermsDescription.replace("]", "");
		if(ih.getInvoiceNumber() > 0){
			paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[" + ih.getInvoiceNumber() + "]"));	
		}else{paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[INV-NO]"));}
		paymentTermsDescription = paymentTermsDescription.replace("null", "-");
		
		return paymentTermsDescription;
	}
	
	protected Date computeArTransactionDate(InvoiceHeader invoiceHeader) {
		return computeArTransactionDate(invoiceHeader, fillARTransactionDateSysSetting);
	}

	protected boolean isFirstOfWeekBilledLinenOnDate(Date date, Customer cu) throws ServerArchipelException {
		return isFirstOfWeekTypeOnDate(date, cu.getLinenDeliveryDays(), 'B', cu.getID());
	}

	protected boolean isFirstOfWeekBilledGarmentOnDate(Date date, Customer cu) throws ServerArchipelException {
		return isFirstOfWeekTypeOnDate(date, cu.getGarmentDeliveryDays(), 'B', cu.getID());
	}

	protected boolean isFirstOfWeekTypeOnDate(Date date, ArrayList deliveryDays, char type, long custID) throws ServerArchipelException {

		if(deliveryDays == null || deliveryDays.size() == 0) {
			return false;
		}

		DeliveryDay dd = null;
		boolean isType = false;
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		Date date1 = null;
		Iterator it = deliveryDays.iterator();
		boolean isFirst = true;

		while(it.hasNext()) {

			dd = (DeliveryDay)it.next();

			if(dd.getDayNumber() == dayNo) {
				isType = (dd.getDeliveryType() == type);
			}

			if(dd.getDayNumber() < dayNo && dd.getDeliveryType() == type) {
				date1 = ABSUtil.getDatePlusDays(date, -(dayNo - dd.getDayNumber()));
				if(pdRouteStop.checkIfExistsRouteStop(-1, date1, -1L, custID, dd.getDayNumber())) {
					isFirst = false;
				}
			}
		}

		if(isType && isFirst) {
			return true;
		}

		return false;
	}
	
	
	public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
		
		if(invoiceFrequencyNumber == 111L || invoiceFrequencyNumber == 121L
				|| invoiceFrequencyNumber == 131L || invoiceFrequencyNumber == 141L
				|| invoiceFrequencyNumber == 161L || invoiceFrequencyNumber == 171L) {
			return true;
		}
		return false;
	}

	public int getPurchaseOrder(InvoiceLine il) throws ServerArchipelException {
		return pdPurchaseOrderHeader.getPurchaseOrder(il);
	}

	public boolean costCenterBelongsToGroup(ArrayList<CostCenter> costCenters, CostCenter costCenter, long costCenterGroupID) {
		
		CostCenter cc = null;
		
		if(costCenter != null) {

			Iterator iterator = costCenters.iterator();
			
			while(iterator.hasNext()) {
				cc = (CostCenter)iterator.next();
				if(costCenter.getID() == cc.getID()) {
					if(cc.getCostCenterGroup().getID() == costCenterGroupID) {
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}
	
	protected void createOrUpdateInvoiceHeaderCurrency(InvoiceHeader ih, boolean create, Currency currency, int invoiceCurrencyType, boolean sameCurrency, Date exchangeRateDate, double exchangeRate, InvoiceHeaderCurrency ihc) throws ServerArchipelException {
		
		ihc.setExchangeRateDate(sameCurrency ? (exchangeRateDateDetermination == 0 ? ih.getInvoiceDate() : ABSUtil.getDatePlusDays(ih.getInvoiceDate(), -1)) : exchangeRateDate);
		ihc.setExchangeRate(exchangeRate);
		if(invoiceCurrencyType == 1
		   || (invoiceCurrencyType == 2 && !sameCurrency)) {
		   
		   ihc.roundEUAmounts(ih.getRealCollectionType());
		}
		else {
			ihc.setRoundingAmount(ih.getRoundingAmount());
		}
		
		if(create) {
			pdInvoiceHeaderCurrency.create(ihc);
		}
		else{
			pdInvoiceHeaderCurrency.store(ihc);
		}
	}
	
	protected InvoiceLineVariousCurrency createOrUpdateInvoiceLineVariousCurrency(InvoiceLineVarious invLine, boolean create, Currency currency, int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
		
		double exchangeRate = currency.getExchangeRate();
		
		InvoiceLineVariousCurrency ilvc = new InvoiceLineVariousCurrency(invLine.getID());
		ilvc.setCurrency(currency);
		ilvc.setInvoiceCurrencyType(invoiceCurrencyType);
		
		if(!create && invLine.getInvoiceLineType().getID() == 18L) {
			create = true;
		}
		
		if(invLine.getInvoiceLineType().getID() == 16L && invLine.getPrice() != -999) {
			ilvc.setPrice(invLine.getPrice() * (sameCurrency ? 1 : exchangeRate));
		}
		ilvc.setOverAmount(invLine.getOverAmount() * (sameCurrency ? 1 : exchangeRate));
		ilvc.setVatAmount(invLine.getAmount() * (sameCurrency ? 1 : exchangeRate));
		if(!sameCurrency) {
			ilvc.setOverAmount(ABSUtil.round(ilvc.getOverAmount(), currency.getInvoiceAmountDecimals()));
			ilvc.setVatAmount(ABSUtil.round(ilvc.getVatAmount(), currency.getInvoiceAmountDecimals()));
			if(invLine.getInvoiceLineType().getID() == 16L && invLine.getPrice() != -999) {
				ilvc.setPrice(ABSUtil.round(ilvc.getPrice(), currency.getDecimals()));
				if(invLine.getBilledQty() != 0 && invLine.getPrice() != 0){
					ilvc.setVatAmount(ABSUtil.round(ilvc.getPrice() * invLine.getBilledQty(), currency.getInvoiceAmountDecimals()));	
				}
			}
		}
		if(create) {
			pdInvoiceLineVariousCurrency.create(ilvc);
		}
		
		return ilvc;
	}
	
	protected InvoiceLineCurrency createOrUpdateInvoiceLineCurrency(InvoiceLine invLine, boolean create, Currency currency, int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
		
		double exchangeRate = currency.getExchangeRate();
		
		InvoiceLineCurrency ilc = new InvoiceLineCurrency(invLine.getID());
		ilc.setCurrency(currency);
		ilc.setInvoiceCurrencyType(invoiceCurrencyType);
		
		if(!create && invLine.getInvoiceLineType().getID() == 17L) {
			create = true;
		}
		
		ilc.setRepairPricePerMinute(invLine.getRepairPricePerMinute() * (sameCurrency ? 1 : exchangeRate));
		if(sameCurrency){
			if (invLine.getPrice() != -999){
				ilc.setPrice(invLine.getPrice());
			}
			ilc.setAmount(invLine.getAmount());
		}
		else{
			if(invLine.getPrice() != -999){
				ilc.setPrice(ABSUtil.round(invLine.getPrice() * exchangeRate, currency.getDecimals()));
			}
			int priceFactor = 1;
			if(invLine instanceof InvoiceLineProduct){
				priceFactor = ((InvoiceLineProduct) invLine).getPriceFactor();
			}
			if (invLine.getBilledQty() != 0 && invLine.getPrice() != 0){
				ilc.setAmount(ABSUtil.round(((ilc.getPrice() / priceFactor) * invLine.getBilledQty() * ((100.0 - invLine.getDiscountPercentage())/100.0)), currency.getInvoiceAmountDecimals()));
			}
			else{
				ilc.setAmount(ABSUtil.round((invLine.getAmount() * exchangeRate), currency.getInvoiceAmountDecimals()));
			}
		}
		
		if(create) {
			pdInvoiceLineCurrency.create(ilc);
		}
		
		return ilc;
	}
	
	protected void createOrUpdateInvoiceHeaderCurrencyWithLines(InvoiceHeader invoiceHeader, boolean create) throws ServerArchipelException {
		
		ArrayList<Currency> currencies = new ArrayList<Currency>();
		currencies.add(invoiceHeader.getCurrency());
		currencies.add(invoiceHeader.getCustomer().getInvoiceCurrency());
		currencies.add(invoiceHeader.getCustomer().getPlantCurrency());
		
		Currency currency = null;
		InvoiceHeaderCurrency ihc = null;
		Date exchangeRateDate = exchangeRateDateDetermination == 0 ? invoiceHeader.getInvoiceDate() : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -1);
		ArrayList exchangeRateValues = null;
		double exchangeRate = 0;
		InvoiceLine invLine = null;
		InvoiceLineCurrency ilc = null;
		InvoiceLineVariousCurrency ilvc = null;
		boolean sameCurrency = false;
		double amount = 0;
		double amountWithoutTax = 0;
		double amountUnderuse = 0;
		
		for(int i = 0; i <= 2; i++) {

			currency = (Currency)currencies.get(i);
			
			if(currency == null) {
				continue;
			}
			
			exchangeRate = 1;
			amount = 0;
			amountWithoutTax = 0;
			amountUnderuse = 0;
			sameCurrency = currency.equals(invoiceHeader.getCurrency());
			
			ihc = new InvoiceHeaderCurrency(invoiceHeader.getID());
			ihc.setCurrency(currency);
			ihc.setInvoiceCurrencyType(i);
			
			if(!sameCurrency) {
				if(create) {
					if(exchangeRateDetermination == 0) {
						exchangeRate = currency.getExchangeRate();
					}
					else {
						exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(invoiceHeader.getCurrency().getID(), currency.getID(), exchangeRateDate);
						if(!exchangeRateValues.isEmpty()) {
							exchangeRate = (Double)exchangeRateValues.get(0);
							currency.setExchangeRate(exchangeRate);
							exchangeRateDate = (Date)exchangeRateValues.get(1);
						}
					}
				}
				else{
					pdInvoiceHeaderCurrency.load(ihc);
					exchangeRate = ihc.getExchangeRate();
					currency.setExchangeRate(exchangeRate);
				}
			}
				
			Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
			while(itInvLines.hasNext()) {
				invLine = (InvoiceLine)itInvLines.next();
				if(invLine.getInvoiceLineType().getID() == 18L
					|| invLine.getInvoiceLineType().getID() == 16L) {

					ilvc = createOrUpdateInvoiceLineVariousCurrency((InvoiceLineVarious)invLine, create, currency, i, sameCurrency);

					if(invLine.isExtend()) {
						amount += ilvc.getVatAmount();
						if(invLine.getInvoiceLineType().getID() == 16L){
							amountWithoutTax += ilvc.getVatAmount();
						}
					}
				}
				else {
					ilc = createOrUpdateInvoiceLineCurrency(invLine, create, currency, i, sameCurrency);
					
					if(invLine.isExtend()) {
						amount += ilc.getAmount();
					}
					
					if(invLine.getInvoiceLineType().getID() != 9L || invLine.isExtend()) {
						amountWithoutTax += ilc.getAmount();
					}
					if(hasUnderUse 
							&& underUseMethod == 2
							&& invLine.getInvoiceLineType().getID() == 1L
							&& invLine.getInvoiceLineSubType() == 6L){
						amountUnderuse += ilc.getAmount();
					}
				}
			}
			//An invoice header that is its own parent takes its amount without tax from the header total
			if(invoiceHeader.getParentInvoiceHeaderID() == invoiceHeader.getID()) {
				amountWithoutTax = invoiceHeader.getTotalAmountExclVAT() * exchangeRate;
				amount += amountWithoutTax;
			}
			
			//Round to correct decimals
			amountWithoutTax = ABSUtil.round(amountWithoutTax, currency.getInvoiceAmountDecimals());
			amount = ABSUtil.round(amount, currency.getInvoiceAmountDecimals());
			amountUnderuse = ABSUtil.round(amountUnderuse, currency.getInvoiceAmountDecimals());
			
			//Same currency as the invoice header: take the header amounts
			ihc.setPreBillAmount(sameCurrency ? invoiceHeader.getPreBilledAmount() : amount);
			ihc.setPayThisAmount(sameCurrency ? invoiceHeader.getPayThisAmount() : amount);
			ihc.setTotalAmountExclVAT(sameCurrency ? invoiceHeader.getTotalAmountExclVAT() : amountWithoutTax); 
			ihc.setUnderUseAmount(sameCurrency ? invoiceHeader.getUnderUseAmount() : amountUnderuse); 
			
			createOrUpdateInvoiceHeaderCurrency(invoiceHeader, create, currency, i, currency.equals(invoiceHeader.getCurrency()), exchangeRateDate, exchangeRate, ihc);
		}
	}
	
	protected void initLogMissingPricesInvoiceJob(ScheduledProcessLogFile logMissingPrices) throws IOException {
		addToLog(logMissingPrices, new StringBuilder(String.valueOf(res.getString("Line_")))
		.append(";").append(res.getString("Type"))
		.append(";").append(res.getString("Bill_to_customer"))
		.append(";").append(res.getString("Del_to_customer"))
		.append(";").append(res.getString("Product"))
		.append(";").append(res.getString("Size"))
		.append(";").append(res.getString("Finishing_Method")).toString(), 3);
	}
	
	protected void initLogMissingPrices(ScheduledProcessLogFile logMissingPrices) throws IOException {
		addToLog(logMissingPrices, new StringBuilder(String.valueOf(res.getString("Customer_")))
		.append(";").append(res.getString("invoicelinetype_"))
		.append(";").append(res.getString("invoiceline_"))
		.append(";").append(res.getString("code"))
		.append(";").append(res.getString("description"))
		.append(";").append(res.getString("quantity"))
		.append(";").append(res.getString("remark_")).toString(), 3);
	}
}
