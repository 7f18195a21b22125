package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SendReportsFromServer;
import java.io.IOException;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends obvatia.bl.billing.InvoiceGenerator_Rent {

	//RENT ====================================================================
	/**
	 * Signify that the invoice is finalized and fill in other field maybe
	 */
	private boolean finalizeDirectInvoiceEU(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, boolean calledFromBatchDialog)
		throws ServerArchipelException
	{
		if (!checkPricesAndTurnoverGroups(proxyPL, logProcessing, invoiceHeader, calledFromBatchDialog))
		{
			return false;
		}
			if (!bFinalizeZeroAmount || invoiceHeader.getPreBilledAmount() != 0)
			{
				pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, calledFromBatchDialog ? "SEQ_CLIENTINVOICE_" : "SEQ_INVOICE_");
			}

		try
		{
			if(this.acceptGiroFormat != 0)
			{
				if (invoiceHeader.getPayThisAmount() > 0)
				{
					invoiceFinalization.fillAcceptGiroFields(invoiceHeader, this.acceptGiroFormat, logProcessing, this.plantCurrency);
				}
			}
		}
		catch (IOException e) {}

		Customer cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader);
		String sysSettingWeighingUnit = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),"WEIGHTUNIT");

		//check if invoice should be sends by mail or by fax
		boolean sendInvoiceByEmail = cust.getCustomerBillingInfo().isSendInvoiceByEmail();
		boolean sendInvoiceByFax = cust.getCustomerBillingInfo().isSendInvoiceByFax();
		String pdfInvoiceFileName = null;

		try
		{
			if (sendInvoiceByEmail || sendInvoiceByFax)
			{
				String pdfExportPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH");
				SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
				sendReportsFromServer.initialize(pdfExportPath,0);

		        long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getID(), 0);

		        pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, session.getCurrentLanguage().getCode(), true, "directInvoiceEUR");

			    //Appendixes are exported for mailing/fax as well
			    ArrayList appendixes = pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceHeader.getID(), 0, false, false, true);

		        if(appendixes != null && appendixes.size() > 0 )
		        {
		        	Iterator it = appendixes.iterator();
		        	while(it.hasNext())
		        	{
		        		InvoiceAppendix ia = (InvoiceAppendix)it.next();
		        		//Export appendix to pdf
		     		   	sendReportsFromServer.exportInvoiceAppendix(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, ia, session.getCurrentLanguage(), false, invoiceHeader.getDebtor().getNumber(), sysSettingWeighingUnit, "DeliveryNoteAppendix");

		        	}

		        }
			}
			boolean hasInvoiceScript;
			try
			{
				 hasInvoiceScript = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INVOICESCRIPT");
			}
			catch (Exception ex)
			{
				hasInvoiceScript = false;
			}
			if (hasInvoiceScript)
	        {
				try
		        {
					// run invoice database script
					boolean runOK =  Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(proxyPL, invoiceHeader, session.getCurrentLanguage().getCode(), null, null, null);
					if (runOK)
					{
						showMessage(proxyPL, logProcessing, res.getString("msgScriptSuccess"));
					}
					else
					{
						showErrorMessage(proxyPL, logProcessing, res.getString("msgScriptExecutionFailed"));
					}
		        }
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgScriptExecutionFailed"));
				}
	        }
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrorExportInvoice") + " " + invoiceHeader.getInvoiceNumber());
		}

		if (pdfInvoiceFileName != null)
		{
			if (sendInvoiceByEmail)
			{
				pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), Integer.valueOf(1), Types.INTEGER);
			}
			if (sendInvoiceByFax)
			{
				pdCustomer.updateColumn("INVOICEHEADER", "FAXSTATUS", invoiceHeader.getID(), Integer.valueOf(1), Types.INTEGER);
			}

		}
		if (!useTurnoverGroup)
		{
			return true;
		}

		ARTransaction arTransaction = new ARTransaction();
		arTransaction.setBusinessUnit(session.getCurrentBusinessUnit());
		arTransaction.setBillToCustomerLinK(new CustomerLink(invoiceHeader.getDebtor().getID()));
		arTransaction.setDelToCustomerLink(new CustomerLink(invoiceHeader.getCustomer().getID()));
		arTransaction.setArtransactionDate(computeArTransactionDate(invoiceHeader));
		arTransaction.setDebitCredit("D");
		arTransaction.setARTransactionType(invARTransactionType);
		arTransaction.setCurrency(invoiceHeader.getCurrency());

		double arAmount = invoiceHeader.getPreBilledAmount();
		if (creditSqueezeToAR)
		{
			arAmount += invoiceHeader.getCreditLimitAmount();
		}
		arTransaction.setAmount(ABSUtil.round(arAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

		arTransaction.setRoute(null);
		if (invoiceHeader.getRealCollectionType() == 1)
		{
			arTransaction.setPaymenttype(0);
		}
		else
		{
			arTransaction.setPaymenttype(1);
		}
		arTransaction.setRemitIdentification(null);
		arTransaction.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
		arTransaction.setTotalAppliedAmount(0);
		arTransaction.setIsOpen_YN(true);
		arTransaction.setRemark(null);
		arTransaction.setRemitBatch(null);
		arTransaction.setInvoiceHeader(invoiceHeader);
		arTransaction.setExportStatus(0);
		arTransaction.setParentARTransaction(null);

		BusinessUnit processBU = pdInvoiceHeader.getProcessBUForARTransaction(invoiceHeader.getID(), true, invoiceHeader.getCustomer().getDefaultBU().getID());
		if (processBU == null)
		{
			processBU = invoiceHeader.getCustomer().getDefaultBU();
		}
		arTransaction.setProcessBusinessUnitID(processBU);

		if (invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0)
		{
			HashMap htable = createHashMapTurnoverGroups(invoiceHeader);
			arTransaction.setAllARTransactionDetails(new ArrayList());
			for (Iterator it = htable.keySet().iterator(); it.hasNext();)
			{
				String key = (String)it.next();
				double amount = ((Double)htable.get(key)).doubleValue();
				ARTransactionDetail arTransactionDetail = new ARTransactionDetail();
				arTransactionDetail.setArtransaction(arTransaction);
				arTransactionDetail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0, key.indexOf("||")))));

				arTransactionDetail.setBusinessUnit( new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||") + 2))));

				arTransactionDetail.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				if (hasInvoiceCurrency)
				{
					arTransactionDetail.setAmountInPlantCurrency(arTransactionDetail.getAmount() * plantCurrency.getExchangeRate());
				}
				else
				{
					arTransactionDetail.setAmountInPlantCurrency(ABSUtil.round(amount * invoiceHeader.getCurrency().getExchangeRate(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

				}
				arTransactionDetail.setDbFlag('I');

				arTransaction.getAllARTransactionDetails().add(arTransactionDetail);
			}
		}

		if (hasInvoiceCurrency)
		{
			java.sql.Date exchangeRateDate = exchangeRateDateDetermination == 0 ?
					invoiceHeader.getInvoiceDate() :
						ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -1);
			Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
			double exchangeRate = 1.0;
			if (exchangeRateDetermination == 0 || plantCountryCurrency.getID() == arTransaction.getCurrency().getID())
			{
				exchangeRate = plantCountryCurrency.getExchangeRate();
			}
			else
			{
				ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(
						arTransaction.getCurrency().getID(), plantCountryCurrency.getID(), exchangeRateDate);
				if (!exchangeRateValues.isEmpty())
				{
					exchangeRate = ((Double)exchangeRateValues.get(0)).doubleValue();
					exchangeRateDate = (Date)exchangeRateValues.get(1);
				}
			}
			arTransaction.setExchangeRate(exchangeRate);
			arTransaction.setExchangeRateDate(exchangeRateDate);
			arTransaction.setPlantCountryCurrency(plantCountryCurrency);
		}
		pdARTransaction.create(arTransaction);
		logger.debug("Created ARTransaction " + arTransaction.getID() + " for invoice " + invoiceHeader.getID());
		return true;
	}

	/**
	 *  Adds to the HashMap, keyed by "turnoverGroupID||businessUnitID",
	 *  the accumulated values of the invoice
	 */
	protected void updateHashMapTurnoverGroups(HashMap htable, InvoiceHeader invoiceHeader)
	{
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine)it.next();
			if ((invoiceLine.getInvoiceLineType().getID() == 15L
				&& invoiceLine.getTurnoverGroup() == null
				&& invoiceLine.getAmount() == 0 )
				|| !invoiceLine.isExtend())
			{
				continue;
			}
			updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU() , invoiceLine.getAllInvoiceLineActivities(),  invoiceLine.getTurnoverGroup().getID());
		}
		if (creditSqueezeToAR && invoiceHeader.getCreditLimitAmount() != 0)
		{
			Double amount = (Double)htable.get(tgCreditSqueeze);
			if (amount == null)
			{
				amount = invoiceHeader.getCreditLimitAmount();
			}
			else
			{
				amount = amount + invoiceHeader.getCreditLimitAmount();
			}
			htable.put(tgCreditSqueeze.getID()+ "||" + session.getCurrentBusinessUnit().getID(), amount);
		}

		if (roundTotalAmntInvoice > 0 && invoiceHeader.getRoundingAmount() != 0)
		{
			Double amount = (Double)htable.get(tgRoundInvoiceAmnt);
			if (amount == null)
			{
				amount = invoiceHeader.getRoundingAmount();
			}
			else
			{
				amount = amount + invoiceHeader.getRoundingAmount();
			}
			htable.put(tgRoundInvoiceAmnt.getID()+ "||" + session.getCurrentBusinessUnit().getID(), amount);
		}
	}

	/**
	 *  Creates a HashMap containing in key "turnoverGroupID||businessUnitID" and
	 *  in the value the accumulated values
	 */
	protected HashMap createHashMapTurnoverGroups(InvoiceHeader invoiceHeader)
	{
		HashMap htable = new HashMap();
		if (invoiceHeader.getInvoiceLines() == null)
		{
			return htable;
		}
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine)it.next();
			if ((invoiceLine.getInvoiceLineType().getID() == 15L
				&& invoiceLine.getTurnoverGroup() == null
				&& invoiceLine.getAmount() == 0 )
				|| !invoiceLine.isExtend())
			{
				continue;
			}

			updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU() , invoiceLine.getAllInvoiceLineActivities(),  invoiceLine.getTurnoverGroup().getID());
		}
		if (tgCreditSqueeze != null)
		{
			if (creditSqueezeToAR && invoiceHeader.getCreditLimitAmount() != 0)
			{
				Double amount = (Double)htable.get(tgCreditSqueeze);
				if (amount == null)
				{
					amount = invoiceHeader.getCreditLimitAmount();
				}
				else
				{
					amount = amount + invoiceHeader.getCreditLimitAmount();
				}
				htable.put(tgCreditSqueeze.getID() + "||" + session.getCurrentBusinessUnit().getID(), amount);
			}
		}
		if (tgRoundInvoiceAmnt != null)
		{
			if (roundTotalAmntInvoice > 0 && invoiceHeader.getRoundingAmount() != 0)
			{
				Double amount = (Double)htable.get(tgRoundInvoiceAmnt);
				if (amount == null)
				{
					amount = invoiceHeader.getRoundingAmount();
				}
				else
				{
					amount = amount + invoiceHeader.getRoundingAmount();
				}
				htable.put(tgRoundInvoiceAmnt.getID() + "||" + session.getCurrentBusinessUnit().getID(), amount);
			}
		}
		return htable;
	}

	private boolean checkPricesAndTurnoverGroups(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, boolean calledFromBatchDialog)
		throws ServerArchipelException
	{
		boolean found = false;

		boolean hasModuleHTSStockTransactions = false;

		try
		{
			hasModuleHTSStockTransactions = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "HTSSTOCKTRANSACTIONS");
		}
		catch (Exception ex)
		{
			hasModuleHTSStockTransactions = false;
		}
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invLine = (InvoiceLine)it.next();
			if (invLine.getPrice() == -999)
			{
				if (invLine.getInvoiceLineType().getID() == 2L || invLine.getInvoiceLineType().getID() == 5L
					|| invLine.getInvoiceLineType().getID() == 1L)
				{
					showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":"
							+ " " + res.getString("Product") + " " + invLine.getCode() + " " + res.getString("has_no_price"));
				}
				else if (invLine.getInvoiceLineType().getID() == 4L || invLine.getInvoiceLineType().getID() == 3L)
				{
					showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " "
							+ res.getString("Weighing_category") + " " + invLine.getCode() + " " + res.getString("has_no_price"));
				}
				if (calledFromBatchDialog
						&& (invLine.getInvoiceLineType().getID() == 26L || invLine.getInvoiceLineType().getID() == 27L))
				{
					showErrorMessage(proxyPL, logProcessing,
							res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " " + res.getString("Product") + " " + invLine.getCode() + " "
									+ res.getString("Finishing_Method") + " " + ((InvoiceLineProduct)invLine).getFinishingMethod().getCode() + " "
									+ res.getString("has_no_price"));
				}
				return false;
			}

			if (deleteZeroLines && !hasModuleHTSStockTransactions)
			{
				if (invLine.getAdjustmentReason() != null && invLine.getAdjustmentAmount() == 0)
				{
					pdInvoiceLine.remove(invLine.getID());
					it.remove();
				}
				else if (invLine.getAmount() == 0)
				{
					pdInvoiceLine.remove(invLine.getID());
					it.remove();
				}
			}
			if (!found && !hasModuleHTSStockTransactions)
			{
				if (invLine.getAdjustmentReason() != null)
				{
					found = invLine.getAdjustmentAmount() != 0;
				}
				else
				{
					found = invLine.getAmount() != 0;
				}
			}
			if (!found && bFinalizeZeroAmount && !hasModuleHTSStockTransactions)
			{
				found = true;
			}
		}
		if (!found && !hasModuleHTSStockTransactions)
		{
			showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " "
					+ res.getString("Invoice_has_no"));
			return false;
		}

		if (useTurnoverGroup)
		{
			ArrayList taxAuthoritiesUS = null;
			if ("US".equals(taxDefinition))
			{
				pdInvoiceHeader.loadUSInfo(invoiceHeader);
				taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(invoiceHeader);
			}
			try
			{
				for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
				{
					InvoiceLine invLine = (InvoiceLine)it.next();
					pdInvoiceLine.updateTurnoverGroupForInvoiceLine(invLine, pdTaxGroup.loadTaxGroupsForCountry(invoiceHeader.getCustomer().getCountry().getID()),
							"US".equals(taxDefinition),	turnoverGroups, invoiceHeader.getCustomer(), invoiceHeader.getCurrency(),true,true,true, taxAuthoritiesUS);
				}
			}
			catch (ServerArchipelException sae)
			{
				showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getCustomer().getNumber() + ":" + " " + sae.getMessage());
				return false;
			}
		}
		pdBusinessUnit.loadInfo(invoiceHeader.getInvoiceBusinessUnit());
		return true;
	}
	//RENT ====================================================================

	protected void updateTGAmounts(HashMap tgTotalAmounts, HashMap tgLineAmounts, ArrayList invoiceLineActivities, long turnoverGroupID)
	{
		if (tgLineAmounts == null)
		{
			return;
		}
		Iterator it = tgLineAmounts.keySet().iterator();
		long buID = session.getCurrentBusinessUnit().getID();	//invoiceLine currentBusinessUnit
		if(invoiceLineActivities != null && invoiceLineActivities.size()>0)
		{
			Iterator itILA = invoiceLineActivities.iterator();
	        while(itILA.hasNext())
	        {
	        	InvoiceLineActivity ilA = (InvoiceLineActivity)itILA.next();
	        	buID = ilA.getProcessingBusinessUnit().getID();
	        	if(buID == -1 || buID == 0) //in some cases the activity has no business unit
	        	{
	        		ExceptionHandlerServer.addToLogOnly("ILA with no bu attached !!!!"+ ilA.getInvoiceLine()+",linetype:"+ ilA.getInvoiceLine().getInvoiceLineType());
	        		if(ilA.getInvoiceLine() instanceof InvoiceLineProduct){
	        			ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is a product invoiceline!!!! ProductCode "+((InvoiceLineProduct)ilA.getInvoiceLine()).getProduct().getCode()+", SizeCode "+((InvoiceLineProduct)ilA.getInvoiceLine()).getSizeDefinition().getCode()+" ,FinishingMethod "+((InvoiceLineProduct)ilA.getInvoiceLine()).getFinishingMethod().getCode());
	        		}else{
	        			ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is not a product invoiceline!!!! InvoicelineNumber "+ilA.getInvoiceLine().getLineNumber());
	        		}
	        		buID= session.getCurrentBusinessUnit().getID();
	        	}
	        	if(tgTotalAmounts.get(turnoverGroupID+ "||"+buID) != null){
	        		tgTotalAmounts.put(turnoverGroupID+ "||"+buID, ilA.getAmount()+ (Double)tgTotalAmounts.get(turnoverGroupID+ "||"+buID));
	        	} else {
	        		tgTotalAmounts.put(turnoverGroupID+ "||"+buID, ilA.getAmount());
	        	}

	        }

		}
		else{
			while (it.hasNext())
			{
				String key = (String)it.next();
				Double amount = (Double)tgLineAmounts.get(key);
				Double totalAmount = (Double)(tgTotalAmounts.get(key));
				if (totalAmount == null)
				{
					totalAmount = amount;
				}
				else
				{
					totalAmount = totalAmount + amount;
				}
				tgTotalAmounts.put(key, totalAmount);
			}
		}
	}
}
