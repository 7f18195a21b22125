package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated

public class InvoiceGenerator extends InvoiceGenerator_Rent  {


	private void createREPLACEAndAUTOInvoiceLines(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing,ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList deliveryNotes, Hashtable allActiveREPLACEMENTPricesPerDate) throws ServerArchipelException {
		if (deliveryNotes==null || deliveryNotes.size()==0) return;

		Hashtable costCenterReportLinesReplacePerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesReplacePerPrice = new Hashtable();
		Hashtable costCenterReportLinesAutoPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesAutoPerPrice = new Hashtable();
		Hashtable invoiceLineActivitiesReplacePerPrice = new Hashtable();
		Hashtable invoiceLineActivitiesAutoPerPrice = new Hashtable();

		PackingNote packingNote;
		PackingNoteLine pnLine;
		Iterator it = deliveryNotes.iterator();
		while (it.hasNext()){
			packingNote = (PackingNote)it.next();
			if (packingNote.getFreeOfChargeReason()!=null){
				packingNote.setAllPackingNoteLines(null);
				continue;
			}
			if (!plpc.isActive(packingNote.getDeliveryDate()) || packingNote.getAllPackingNoteLines()==null) continue;
			Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
			while (itLines.hasNext()){
				pnLine = (PackingNoteLine)itLines.next();
				if (pnLine.getDbFlag()=='D') continue;
				if (plpc.getProduct().getID()!=pnLine.getProduct().getID()
					|| ((plpc.getSizeDefinition().getID()!=pnLine.getSizeDefinition().getID()) && !plpc.getSizeDefinition().getCode().equals("*"))
					|| plpc.getFinishingMethod().getID()!=pnLine.getFinishingMethod().getID()
				) continue;

				double replacementPrice = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveREPLACEMENTPricesPerDate);

				updateReplaceAndAuto(plpc, packingNote, pnLine, costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, replacementPrice, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice);
				// flag the line so it is skipped from now on
				pnLine.setDbFlag('D');
			}
		}
		createReplaceAndAutoLines(proxyPL,logProcessing,plpc, invoiceHeader, costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice);
		costCenterReportLinesReplacePerPrice.clear();
		costCenterInvoiceLinesReplacePerPrice.clear();
		costCenterReportLinesAutoPerPrice.clear();
		costCenterInvoiceLinesAutoPerPrice.clear();
		costCenterReportLinesReplacePerPrice = null;
		costCenterInvoiceLinesReplacePerPrice = null;
		costCenterReportLinesAutoPerPrice = null;
		costCenterInvoiceLinesAutoPerPrice = null;
	}

	private void createRENTInvoiceLinesFromDN(ProxyCallbackProgressListener proxyPL,ScheduledProcessLogFile logProcessing,InvoiceHeader invoiceHeader, ArrayList helperDates, ProductListPerCustomer plpc, ArrayList deliveryNotes, ArrayList visitDates, HashSet deliveryDates, CostCenter defaultCostCenter, Hashtable allActiveRENTPricesPerDate, Hashtable allActiveREPLACEMENTPricesPerDate, ArrayList saturdayHelperDates, boolean onlyExcessLine, ArrayList plpcLines, ArrayList priceLists, ArrayList nonBusinessDaysInArrear) throws ServerArchipelException {
		ArrayList datesToCalculate=null;
		boolean chargeExcess = (hasBM2Excess && plpc.getChargeExcess() != 0);
		boolean chargeMinSplitOnCC = (!hasBM2Excess && invoiceHeader.getCustomer().getSplitInvoices()==2 && plpc.getMinimumQuantity()==0);
		if (plpc.getMinFrequency()==5 && plpc.getDeeDeliveryScheme()==null){
			showWarningMessage(proxyPL, logProcessing,"Customer "+ invoiceHeader.getCustomer().getNumber()+": " + "No delivery scheme is set in product list per customer for product "+plpc.getProduct().getCode()+", size "+plpc.getSizeDefinition().getCode()+", finishing method "+plpc.getFinishingMethod().getCode()+".");
			plpc.setMinFrequency(4);
		}
		switch(plpc.getMinFrequency()){
			case 1: datesToCalculate=(ArrayList)helperDates.clone();
					break;
			case 2: datesToCalculate=visitDates;
					break;
			case 4: datesToCalculate= (deliveryDates==null) ? null : new ArrayList(deliveryDates);
					break;
			case 5: datesToCalculate=helperDates;
					break;
		}
		double rentPrice=-999;
		double rentPriceForExcess=-999;
		if (chargeExcess) datesToCalculate=saturdayHelperDates;
        if (datesToCalculate!=null) {
            Collections.sort(datesToCalculate);
        }

		Date startDate =null;

		int delAmount=0;

		Hashtable costCenterReportLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
		Hashtable costCenterReportLinesReplacePerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesReplacePerPrice = new Hashtable();
		Hashtable costCenterReportLinesAutoPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesAutoPerPrice = new Hashtable();
		ArrayList costCenterReportLinesExcess=new ArrayList();
		ArrayList costCenterInvoiceLinesExcess=new ArrayList();
		Hashtable invoiceLineActivitiesReplacePerPrice = new Hashtable();
		Hashtable invoiceLineActivitiesAutoPerPrice = new Hashtable();

		double discount =plpc.getCurrentDiscountValue(2);

		int minQuantityForInvoice =plpc.getMinimumQuantity();
		ArrayList minQuantityPerCC=null;
		HashMap<String,Integer> minQuantityPerCCPerYearWeek=new HashMap<String,Integer>();

		if (chargeMinSplitOnCC){
			if (datesToCalculate!=null)
				minQuantityPerCC = (pdRentalQuantityAdjustment.getRQAtoInvoicePerCostCenter(invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),datesToCalculate,-1L,minQuantityPerCCPerYearWeek));
		}

		if (datesToCalculate==null){
			delAmount=createCostLinesFromDN(proxyPL,logProcessing,plpc, deliveryNotes, costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, startDate, invoiceHeader.getEndDate(), costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, allActiveRENTPricesPerDate, allActiveREPLACEMENTPricesPerDate, false, 0, 0.0, false, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice, null,nonBusinessDaysInArrear);
			minQuantityForInvoice=0;
		}
		else {

			rentPriceForExcess = calculateQtyAndInsterInCostReports(datesToCalculate,nonBusinessDaysInArrear, plpc,proxyPL,logProcessing,rentPrice, allActiveREPLACEMENTPricesPerDate, allActiveRENTPricesPerDate, invoiceHeader, chargeExcess, defaultCostCenter, costCenterReportLinesPerPrice, deliveryNotes, costCenterInvoiceLinesPerPrice, startDate, costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice, costCenterReportLinesExcess, costCenterInvoiceLinesExcess, minQuantityPerCC, minQuantityForInvoice, minQuantityPerCCPerYearWeek, onlyExcessLine, delAmount, plpcLines, priceLists);
        }

		if (!onlyExcessLine && costCenterReportLinesPerPrice!=null && costCenterReportLinesPerPrice.size()!=0){
			Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerPrice.keySet().iterator();
			while (itCostCenterReportLinesPerPrice.hasNext()){
				Double dPrice = (Double)itCostCenterReportLinesPerPrice.next();
				ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(dPrice);
				ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(dPrice);
				double price = dPrice.doubleValue();
				if (costCenterReportLines!= null && costCenterInvoiceLines!= null){

					if (isNETPRICEONINVOICE && price!=(double)-999){
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount=0;
					}

					double billQuantity = processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					double notRoundedAmount=0;
					if (price!=-999.0){
                        notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
					}
					InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL,logProcessing,invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, billQuantity, delAmount,0,notRoundedAmount,plpc.getProcessBU_ID(),plpc);
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					invLine.setMinQuantity(minQuantityForInvoice);
				}
			}
		}

		if (costCenterReportLinesExcess.size()>0 && costCenterInvoiceLinesExcess.size()>0){
			double billQuantity = processCostCenterReport(costCenterReportLinesExcess, rentPriceForExcess, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			double notRoundedAmount=0;
			if (rentPriceForExcess!=-999.0){
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesExcess, rentPriceForExcess, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
			}
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL,logProcessing,
					invoiceLineTypes[1],
					invoiceHeader,
					plpc.getProduct(),
					(plpc.getChargeExcess()!=2)?plpc.getSizeDefinition():null,
					plpc.getFinishingMethod(),
					plpc.getCustomCode(),
					plpc.getCustomDescription(),
					plpc.getBillingMethod(),
					plpc.getSoilCountMethod(),
					rentPriceForExcess,
					discount,
					billQuantity,
					delAmount,
					0,
					notRoundedAmount,
					plpc.getProcessBU_ID(),plpc);
			invLine.setInvoiceLineSubType(43L);
			invLine.setAllCostCenterReportLines(costCenterReportLinesExcess);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesExcess);

		}

        if(!onlyExcessLine) {
    		createReplaceAndAutoLines(proxyPL,logProcessing,plpc, invoiceHeader, costCenterReportLinesReplacePerPrice, costCenterInvoiceLinesReplacePerPrice, costCenterReportLinesAutoPerPrice, costCenterInvoiceLinesAutoPerPrice, invoiceLineActivitiesReplacePerPrice, invoiceLineActivitiesAutoPerPrice);
		}

		costCenterReportLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice.clear();
		costCenterReportLinesReplacePerPrice.clear();
		costCenterInvoiceLinesReplacePerPrice.clear();
		costCenterReportLinesAutoPerPrice.clear();
		costCenterInvoiceLinesAutoPerPrice.clear();
		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice = null;
		costCenterReportLinesReplacePerPrice = null;
		costCenterInvoiceLinesReplacePerPrice = null;
		costCenterReportLinesAutoPerPrice = null;
		costCenterInvoiceLinesAutoPerPrice = null;

    }
}
