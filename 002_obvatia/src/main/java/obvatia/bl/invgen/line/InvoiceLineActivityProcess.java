/*
 * Accumulates invoice line activity entries, each holding a billed quantity and amount for one
 * processing business unit, week-based year, week and optional cost center. They are kept in
 * lists, or in maps of lists keyed by price, by product/size/price or by budget key. Each
 * insert-or-update method finds a matching entry and adds to it, or appends a new one; the map
 * variants fetch or create the list, delegate, then put it back so a new list ends up stored.
 * processInvoiceLineActivitiesPerProc later rounds quantities and reprices amounts, and
 * createInvoiceLineActivitiesPerProcBU binds the entries to their invoice line. The class has no
 * fields, so calls share no state beyond the collections passed in.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.ObjectKeyValueForSDL;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ProductSizePrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance.
 */
@Service
@Scope("prototype")
public class InvoiceLineActivityProcess implements MethodObject{
public InvoiceLineActivityProcess() {
		
	}
/**
 * Adds quantity and amount into the entry matching business unit, year, week and cost center, or
 * appends a new entry with these values.
 */
public void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList<InvoiceLineActivity> invoiceLineActivitiesPerProcBU, BusinessUnit procBU,CostCenter costCenter, int year, 
		int week, double quantity, double amount) {
	if (invoiceLineActivitiesPerProcBU==null)
		invoiceLineActivitiesPerProcBU=new ArrayList<InvoiceLineActivity>();
	
		/* try to find the Invoice Line Activity */
	for (InvoiceLineActivity ilA: invoiceLineActivitiesPerProcBU) {
		// Entries without a business unit never match, and a null procBU matches nothing, so it
		// always ends in a new entry being appended.
		if (ilA.getProcessingBusinessUnit()==null||procBU==null)
			continue;
		// A null costCenter acts as a wildcard: with entries for cost centers 5 and 7 in the same
		// unit and week, a call with null adds into whichever comes first in the list.
		if (ilA.getProcessingBusinessUnit().getID()==procBU.getID() && ilA.getYear()==year && ilA.getWeek()==week && 
				(costCenter==null || (ilA.getCostCenter()!=null && ilA.getCostCenter().getID()==costCenter.getID()))) {
			ilA.setBilledQty(ilA.getBilledQty() + quantity);
			ilA.setAmount(ilA.getAmount()+amount);
			// Only the first matching entry is updated.
			return;
		}
	}
	
		/* the invoiceline activity does not exist. create a new one */
	InvoiceLineActivity ilA=new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setCostCenter(costCenter); 
		ilA.setYear(year);
		ilA.setWeek(week);
		ilA.setBilledQty(quantity );
		ilA.setAmount(amount);
	invoiceLineActivitiesPerProcBU.add(ilA);
}

/**
 * With fewer than two entries it returns at once, so neither the entries nor the invoice line are
 * linked.
 */
public void createInvoiceLineActivitiesPerProcBU(ArrayList<InvoiceLineActivity> invoiceLineActivitiesPerProcBU,InvoiceLine invLine) {
	if (invoiceLineActivitiesPerProcBU==null || invoiceLineActivitiesPerProcBU.size()<2)
		return;
	Iterator<InvoiceLineActivity> itILA=invoiceLineActivitiesPerProcBU.iterator();
	double sumAmount=0;
	InvoiceLineActivity ilA=null;
	while (itILA.hasNext()) {
		ilA=itILA.next();
		sumAmount+=ilA.getAmount();
		// Every entry gets the invoice line set on it.
		ilA.setInvoiceLine(invLine); /* we can create the memory bond here*/
}	
	if (ilA!=null && invLine.getInvoiceHeader().getCustomer().getSplitInvoices()==0)  /* line to zero out the diff qty due to rounding when qty is splitted among several entries*/
		ilA.setAmount(ABSUtil.round(ilA.getAmount()+(invLine.getAmount()-sumAmount),invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals()+2));
invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
}

/**
 * A new ProductSizePrice key is built on each call, so an existing list is found only if that
 * class compares keys by value.
 */
public void insertOrUpdateInvoiceLineActivitiesPeProductSizePrice(HashMap<ProductSizePrice,ArrayList<InvoiceLineActivity>> invoiceLineActivitiesPeProductSizePrice, BusinessUnit procBU,CostCenter costCenter, int year, 
		int week, double quantity, double amount,double price, long productID, long sizeID) {
	ProductSizePrice psp=new ProductSizePrice(productID,sizeID,price);
	ArrayList<InvoiceLineActivity> invoiceLineActivities=invoiceLineActivitiesPeProductSizePrice.get(psp);
	if (invoiceLineActivities==null)
		invoiceLineActivities=new ArrayList<InvoiceLineActivity>();
	insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivities,procBU,costCenter,year,week,quantity,amount);
	// The put is needed because a list created above is not yet in the map.
	invoiceLineActivitiesPeProductSizePrice.put(psp,invoiceLineActivities);
}
/**
 * Returns null for a null or empty list, and an empty list when no entry carries the given cost
 * center ID.
 */
public ArrayList<InvoiceLineActivity> extractILA_basedOnCostCenter(ArrayList<InvoiceLineActivity> ar,long costCenterID){
	if (ar!=null && ar.size()>0) {
		Iterator<InvoiceLineActivity> it=ar.iterator();
		ArrayList<InvoiceLineActivity> result=new ArrayList<InvoiceLineActivity>();
		while (it.hasNext()) {
			InvoiceLineActivity iLA=it.next();
			if ((iLA.getCostCenter()!=null) && (iLA.getCostCenter().getID()==costCenterID))
				result.add(iLA);
		}
		return result;
	}
	else
		return null;
}

/**
 * Public entry point that always recomputes amounts from billed quantities; a null list yields 0.
 */
public double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU,double price,double discount,int decimals,int priceFactor,double coefficient) {
	if (invoiceLineActivitiesPerProcBU==null)
		return 0;
	return processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU,price,discount,decimals,true,priceFactor,false,coefficient);
}
/**
 * Rounds each billed quantity to decimals, optionally reprices it, and returns the sum of the
 * rounded quantities.
 */
protected double processInvoiceLineActivitiesPerProc(ArrayList invoiceLineActivitiesPerProcBU,double price,double discount,int decimals,boolean updateAmounts,int priceFactor,boolean useOldAmount,double coefficient) {
	double quantity=0;
	// Any priceFactor of zero or below is treated as 1.
	if (priceFactor<=0)  // prevent division by zero
		priceFactor=1;
	InvoiceLineActivity ilA;
	Iterator it=invoiceLineActivitiesPerProcBU.iterator();
	while (it.hasNext()) {
		ilA=(InvoiceLineActivity)it.next();
		ilA.setBilledQty(ABSUtil.round(ilA.getBilledQty(),decimals));
		// Amounts are left as they are when updateAmounts is false or price equals -999.0.
		if (updateAmounts && price!=-999.0) {
			// The base is the existing amount when useOldAmount is set, otherwise the billed
			// quantity; e.g. price 12.5, coefficient 1, priceFactor 10, quantity 4, discount 20
			// gives 12.5/10*4*80/100 = 4.0.
			double amount=ABSUtil.round(price*coefficient/priceFactor* (useOldAmount?ilA.getAmount():ilA.getBilledQty())  *(100-discount)/100, decimals ); 
			ilA.setAmount(amount);
		}
		quantity=quantity + ilA.getBilledQty();
	}	
	return quantity;
}

/**
 * Derives year and week from the date through ABSUtil and never removes zero-quantity entries.
 */
public void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU,CostCenter costCenter, Date date, 
		double quantity) {
	int year    = ABSUtil.getYearNumberOfWeek(date);
	int week    = ABSUtil.getWeekNumber(date);
	insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU,costCenter, year, week, quantity,false);
}
/**
 * Quantity-only variant: amounts of existing entries are not touched and new entries get no
 * amount.
 */
public void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU,CostCenter costCenter, int year, 
		int week, double quantity,boolean removeZeroQtyLine) {
	InvoiceLineActivity ilA;
	/* try to find the Invoice Line Activity */
	Iterator it=invoiceLineActivitiesPerProcBU.iterator();
	while (it.hasNext()) {
		ilA=(InvoiceLineActivity)it.next();
		if (ilA.getProcessingBusinessUnit()==null||procBU==null)
			continue;
		if (ilA.getProcessingBusinessUnit().getID()==procBU.getID() && ilA.getYear()==year && ilA.getWeek()==week && (costCenter==null || (ilA.getCostCenter()!=null && ilA.getCostCenter().getID()==costCenter.getID()))) {
			ilA.setBilledQty(ilA.getBilledQty() + quantity);
			// When the sum comes to exactly zero (e.g. 5 then -5) the entry is removed through the
			// iterator, which avoids a concurrent modification error during the loop.
			if (removeZeroQtyLine && ilA.getBilledQty()==0)
				it.remove();
			return;
		}
	}
	
	/* the invoiceline activity does not exist. create a new one */
	ilA=new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setCostCenter(costCenter); 

		ilA.setYear(year);
		ilA.setWeek(week);
		ilA.setBilledQty(quantity );
	invoiceLineActivitiesPerProcBU.add(ilA);
}

/**
 * The map is keyed by the price autoboxed to Double.
 */
public void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(HashMap invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU,CostCenter costCenter, Date date, 
		double quantity,double price) {
	ArrayList invoiceLineActivitiesPerProcBU=(ArrayList)invoiceLineActivitiesPerProcBU_PerPrice.get(price);
	if (invoiceLineActivitiesPerProcBU==null)
		invoiceLineActivitiesPerProcBU=new ArrayList<InvoiceLineActivity>();
	insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,procBU,costCenter,date,quantity);
	invoiceLineActivitiesPerProcBU_PerPrice.put(price,invoiceLineActivitiesPerProcBU);
}

public void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(HashMap invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU,CostCenter costCenter, Date date, 
		double quantity,double price,String budget,String pnReference) {
	// Key combines budget, price and reference, so the same price under different budgets stays in
	// separate lists.
	KeyStructure key=new KeyStructure(budget,price,pnReference);
	ArrayList invoiceLineActivitiesPerProcBU=(ArrayList)invoiceLineActivitiesPerProcBU_PerPrice.get(key);
	if (invoiceLineActivitiesPerProcBU==null)
		invoiceLineActivitiesPerProcBU=new ArrayList<InvoiceLineActivity>();
	insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,procBU,costCenter,date,quantity);
	invoiceLineActivitiesPerProcBU_PerPrice.put(key,invoiceLineActivitiesPerProcBU);
}


/**
 * Like the date variant, but ignores cost centers and caps the entry's quantity at minimumQty.
 */
protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_Excess(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, Date date, 
		double quantity,double minimumQty) {
	int year    = ABSUtil.getYearNumberOfWeek(date);
	int week    = ABSUtil.getWeekNumber(date);
	InvoiceLineActivity ilA;
	/* try to find the Invoice Line Activity */
	Iterator it=invoiceLineActivitiesPerProcBU.iterator();
	while (it.hasNext()) {
		ilA=(InvoiceLineActivity)it.next();
		if (ilA.getProcessingBusinessUnit()==null||procBU==null)
			continue;
		if (ilA.getProcessingBusinessUnit().getID()==procBU.getID() && ilA.getYear()==year && ilA.getWeek()==week ) {
			// Addition binds tighter than the comparison, so the summed quantity is capped; e.g. 8
			// existing plus 5 with minimum 10 becomes 10.
			ilA.setBilledQty(ilA.getBilledQty() + quantity>minimumQty?minimumQty:ilA.getBilledQty() + quantity);
			return;
		}
	}
	
	/* the invoiceline activity does not exist. create a new one */
	ilA=new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setYear(year);
		ilA.setWeek(week);
		ilA.setBilledQty(quantity>minimumQty?minimumQty:quantity );
	invoiceLineActivitiesPerProcBU.add(ilA);
}

/**
 * Passes a null cost center, which matches an entry of any cost center.
 */
protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, Date date, 
		double quantity) {
	insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, null, date, quantity);
}
/**
 * Keyed by the free-of-charge price and carries both quantity and amount.
 */
public void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(HashMap invoicelineActivitiesFreeOfChargePerProcBU, BusinessUnit procBU,
		int year, int week, double qtyFreeOfCharge,double amountFreeOfCharge,double freeOfChargePrice,CostCenter cc) {
	ArrayList invoicelineActivitiesPerProcBU=(ArrayList)invoicelineActivitiesFreeOfChargePerProcBU.get(freeOfChargePrice);
	if (invoicelineActivitiesPerProcBU==null)
		invoicelineActivitiesPerProcBU=new ArrayList<InvoiceLineActivity>();
	insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU,cc, year, week, qtyFreeOfCharge,amountFreeOfCharge);
	invoicelineActivitiesFreeOfChargePerProcBU.put(freeOfChargePrice, invoicelineActivitiesPerProcBU);
}
/**
 * Folds every inner map into one: the first inner map met in iteration becomes the accumulator and
 * is itself modified, not copied, and HashMap iteration order decides which one that is.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public HashMap mergeInvoiceLineActivitiesLines(HashMap<ObjectKeyValueForSDL,HashMap> invoicelineActivitiesPerProcBU_PerPricePerSize) {
	if (invoicelineActivitiesPerProcBU_PerPricePerSize==null)
		return null;
	Iterator<ObjectKeyValueForSDL > it1=invoicelineActivitiesPerProcBU_PerPricePerSize.keySet().iterator();
	HashMap invoicelineActivitiesPerProcBU_PerPriceCummulated=null;
	while (it1.hasNext()) {
		ObjectKeyValueForSDL objectKeyValueForSDL=it1.next();
		if (invoicelineActivitiesPerProcBU_PerPriceCummulated==null) {
			invoicelineActivitiesPerProcBU_PerPriceCummulated=invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
		}
		else {
			HashMap invoicelineActivitiesPerProcBUPerPriceS=invoicelineActivitiesPerProcBU_PerPricePerSize.get(objectKeyValueForSDL);
			Iterator itPrice=invoicelineActivitiesPerProcBUPerPriceS.keySet().iterator();
			while (itPrice.hasNext()) {
				// Inner map keys must be KeyStructure instances or the cast fails.
				KeyStructure key=(KeyStructure)itPrice.next();
				Iterator itBU=((ArrayList)invoicelineActivitiesPerProcBUPerPriceS.get(key)).iterator();
				while (itBU.hasNext()) {
					InvoiceLineActivity ilA=(InvoiceLineActivity) itBU.next();
					// Each entry is re-added under a key rebuilt from budget and price, summing
					// into any matching unit, week and cost center.
					insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPriceCummulated, ilA.getProcessingBusinessUnit(), ilA.getYear(), ilA.getWeek(), ilA.getBilledQty(), ilA.getAmount(), 
							key.getPrice(), key.getBudget(),ilA.getCostCenter());
				}
			}
		}
	}
	return invoicelineActivitiesPerProcBU_PerPriceCummulated;
	
}

/**
 * Budget-keyed variant with amounts; the key is built from budget code and price with an empty
 * reference.
 */
public void  insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(HashMap invoicelineActivitiesPerProcBU_PerPrice,
		BusinessUnit procBU,int year, int week, double qtyOnBudget,double amountPerPriceForProcUnitOnBudget,double initialPrice,String budgetCode,CostCenter costCenter ) {
	KeyStructure key=new KeyStructure(budgetCode,initialPrice,"");
	ArrayList invoicelineActivitiesPerProcBU=(ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
	if (invoicelineActivitiesPerProcBU==null)
		invoicelineActivitiesPerProcBU=new ArrayList<InvoiceLineActivity>();
	insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, costCenter, year, week, qtyOnBudget,amountPerPriceForProcUnitOnBudget);
	invoicelineActivitiesPerProcBU_PerPrice.put(key, invoicelineActivitiesPerProcBU);
	
}
}
