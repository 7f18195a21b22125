/*
 * Builds a weekly turnover forecast per customer by running the periodical invoice generation for
 * each forecast week and storing the resulting amounts per turnover group. initializeFixedData
 * checks the turnover group settings, opens the log files and builds the shared list of week
 * headers once. doGenerate then walks that list for each customer: it generates invoices through a
 * CustomerInvoiceGeneratorPeriodical, assigns turnover groups to their lines and writes one detail
 * row per group. The week headers are shared by all customers, so their total amount grows with
 * every customer and is stored again after each one. endOperations reports the week totals and the
 * counts of logged problems.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.TurnoverForecastDetail;
import obvatia.bl.billing.TurnoverForecastHeader;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.bl.invgen.cust.FinalizeDirectInvoiceEU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/*
 * This is the implementation of the turnover forecast. Calculate all invoice rows for all customers per week and write the result in turnover forecast header and details.
 * 
 * 1.	Check if turnover groups are used.
 * 2.	From parameter screen: depending on BU, year, from week, to week.
 * If skip is set, weeks that already have turnover forecast header records are skipped and for the other weeks
 * empty TurnoverForecastHeader records (total amount 0) are created in the right week order, with a log of the skipped weeks.
 * Otherwise the existing turnover forecast headers in the range are removed and created again for every week.
 * 3.	Generate the invoices per turnover forecast header record.
 * 4.	Update total amount per week in turnover forecast header table.
 */

@Service
@Scope("prototype")
public class InvoiceGeneratorTurnoverForecast extends AbstractInvoiceGenerator<Customer>{

	private IPDPlant pdPlant;
	private IPDTurnoverForecastHeader pdTurnoverForecastHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDTaxGroup pdTaxGroup;

	/**
	 * Week headers built once in initializeFixedData and reused for every customer. The field
	 * stays null when the settings check fails, or when in skip mode all weeks already have
	 * headers; doGenerate then returns at once and endOperations prints no week totals.
	 */
	ArrayList<TurnoverForecastHeader> forecasts = null;
	
	@Override
	protected List<?> collect(Customer po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		// Nothing is collected globally; invoice data for each week is produced inside doGenerate
		// by the periodical customer generator.
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(Customer obj)
			throws ServerArchipelException {
		
	}

	@Override
	protected void initializeFixedData(List<Customer> inputParams,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		
		// When turnover groups are not used an error is logged and nothing is generated.
		if (!checkSettings())
			return;
		
		// Loggers must exist before doGenerate, which writes missing prices for every invoice
		// line.
		initializeLogs(param);
		
		// A null result means nothing is to be generated, which doGenerate checks for each
		// customer.
		forecasts = buildForecastsList();
		
		if (forecasts == null)
			return;
		
	}
	
	/**
	 * Creates the missing-price, not-processed-note and not-closed-batch loggers for the current
	 * job. An IOException while initializing them is only printed, so generation continues.
	 * logNotInvoicedActivities is not created here, and endOperations checks it for null.
	 */
	private void initializeLogs(InvoiceParametersForGlobalUseDTO param)
	{
		String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		
		logMissingPrices = initializeInvoiceLogger(param.getCallbackobject(), MISSING_PRICE_FILE_NAME,
				dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
		logNotProcessedNotes = initializeInvoiceLogger(param.getCallbackobject(), NOT_PROCESSED_FILE_NAME, 
				dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
		logNotClosedBatches = initializeInvoiceLogger(param.getCallbackobject(), NOT_CLOSED_BATCHES_FILE_NAME,
				dialogCode, debugLevel, invoiceLog.getAbsLogProcessJobID());
	
		try {
			logMissingPrices.initLogMissingPrices();
			logNotProcessedNotes.initLogNotProcessedNotes();
			logNotClosedBatches.initLogNotClosedBatches();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(Customer po) throws ServerArchipelException {
		
		Customer customer = po;

		// Direct invoicing of clean weights, soil weights, deliveries and sales notes is switched
		// off on this customer object before its invoice info is loaded.
		customer.setGarmentRentSpecification(4);
		customer.setDirectInvCleanWeights(false);
		customer.setDirectInvSoilWeights(false);
		customer.setDirectInvDeliveries(false);
		customer.setDirectInvSalesNotes(false);
		boolean firstWeek = true;
		
		pdCustomer.loadCustomerInfoForInvoice(customer);
		pdCurrency.load(customer.getCurrency());
		// Customer info is loaded even when there are no weeks. Without forecasts the customer is
		// skipped and null is returned.
		if (forecasts == null)
			return null;
		Iterator<TurnoverForecastHeader> itf = forecasts.iterator();
		ArrayList<InvoiceHeader> generatedInvoices = null;
		// One finalizer serves all weeks of this customer. It is pointed at the current week's
		// generator before its turnover group totals are used.
		FinalizeDirectInvoiceEU finalizeDirect = Main.getBean(FinalizeDirectInvoiceEU.class);

		while(itf.hasNext())
		{
		
			TurnoverForecastHeader tfh = itf.next();
			//set parameters for this customer explicit
			CustomerInvoiceGeneratorPeriodical cig = Main.getBean(CustomerInvoiceGeneratorPeriodical.class);
			// A fresh generator bean is taken for each week and linked back to this generator as
			// its parent.
			cig.setParentAbstractInvoiceGenerator(this);
			
			//customer parameters: period, BU and period
			InvoiceParametersForCustomerDTO custParams = setParameters(customer, tfh, cig);

			// Holds the amounts per turnover group for this week only. It stays empty when no
			// invoice with lines was generated, so no details are written then.
			HashMap amountPerTG = new HashMap();
			// setParameters has just loaded invoiceEntities with this week's helper dates and the
			// customer's activities, so this call must come after it.
			cig.doGenerate(customer, invoiceEntities, custParams);

			generatedInvoices = cig.getGeneratedInvoices();
			//set parameters for finalize direct invoice
			finalizeDirect.setCig(cig);
			
			// Only the first week of a customer carries the customer number in its message.
			String msgPerWeekCust = getMsgPerWeekCust(customer, firstWeek, tfh);
			firstWeek = false;
			
			String msg = msgPerWeekCust;
			// Returns the last generated invoice header, or null when none was generated. Its
			// debtor and currency are used for every detail row of the week.
			InvoiceHeader ih = updateTurnoverGroupForInvoiceLines(generatedInvoices, finalizeDirect, amountPerTG,
					msgPerWeekCust, msg);

			msg = msgPerWeekCust;
			// The header must exist before details are written, because each detail stores the
			// header ID.
			createTurnoverForcastHeader(tfh, msg);

			double totalAmount = 0;
			// totalAmount sums this customer's detail amounts in invoice currency. The header
			// total, by contrast, accumulates plant-currency amounts over all customers.
			totalAmount = createTurnoverForcastDetails(customer, tfh, amountPerTG, ih, totalAmount);

			storeTurnoverForcastHeader(tfh, msg, ih, totalAmount);
			
			// Progress advances once per week, on top of the steps taken inside the invoice walk.
			if(getProxyPL() != null)
				getProxyPL().incrementBar();
		}
		
		return null;
	}

	/**
	 * Builds the message prefix for one week. For a customer's first week it reads like
	 * "<Customer> 1234,  <Week> 7: ". Later weeks get a tab before "<Week> 8: ", so their lines
	 * group under the customer.
	 */
	private String getMsgPerWeekCust(Customer customer, boolean firstWeek,
			TurnoverForecastHeader tfh) {
		String msgPerWeekCust = res.getString("Week") + " " + tfh.getWeek() + ":" + " ";
		
		if(firstWeek)		
			msgPerWeekCust = res.getString("Customer") + " " + customer.getNumber() + ", " + " " + msgPerWeekCust;
		else
			msgPerWeekCust = "\t" +	msgPerWeekCust;
		return msgPerWeekCust;
	}

	/**
	 * Stores the header with its running total even when no invoice was created. The summary
	 * message is written only when there is an invoice header; it shows the customer's total in
	 * invoice currency, rounded to 6 decimals, with that invoice's currency code.
	 */
	private void storeTurnoverForcastHeader(TurnoverForecastHeader tfh,
			String msg, InvoiceHeader ih, double totalAmount)
			throws ServerArchipelException {
		pdTurnoverForecastHeader.storeInfo(tfh);
		if(ih != null)
			writeMessage(msg + " " + res.getString("amount_") + " " + ABSUtil.round(totalAmount, 6) + " " + ih.getCurrency().getCode(), true);
	}

	/**
	 * Turns each turnover group amount into a detail row. Keys start with the turnover group ID
	 * followed by "||", so a key "12||..." yields group 12. The amount is rounded to the
	 * currency's invoice decimals and converted to plant currency with the exchange rate; for
	 * example, 100.0 at rate 1.1 with 2 decimals gives 110.0. ih is null only when the map is
	 * empty, so no null header is used in the loop.
	 */
	private double createTurnoverForcastDetails(Customer customer,
			TurnoverForecastHeader tfh, HashMap amountPerTG, InvoiceHeader ih,
			double totalAmount) throws ServerArchipelException {
		Iterator itt = amountPerTG.keySet().iterator();
		while(itt.hasNext())
		{
			String tg = (String)itt.next();
			long id = Long.parseLong(tg.substring(0, tg.indexOf("||")));
			double amount = (Double)amountPerTG.get(tg);
			
			TurnoverForecastDetail tfd = new TurnoverForecastDetail();
			tfd.setTurnoverForecastHeaderID(tfh.getID());
			tfd.setCustomer(customer);
			tfd.setDebtor(ih.getDebtor());
			tfd.setTurnoverGroup(new TurnoverGroup(id));
			tfd.setAmount(ABSUtil.round(amount, ih.getCurrency().getInvoiceAmountDecimals()));
			tfd.setAmountInPlantCurrency(ABSUtil.round(amount * ih.getCurrency().getExchangeRate(), 
					ih.getCurrency().getInvoiceAmountDecimals()));

			// A detail that already exists is skipped and adds nothing to either total.
			if(!pdTurnoverForecastHeader.alreadyExists(tfd))
			{
				// A failed insert is only printed; its amounts are still added to both totals
				// below.
				try {
					pdTurnoverForecastHeader.createTurnoverForecastDetail(tfd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				totalAmount = totalAmount + tfd.getAmount();
				// The header total adds plant-currency amounts and is rounded to 6 decimals at
				// each step. It keeps growing across customers because the same header object is
				// reused.
				tfh.setTotalAmount(ABSUtil.round(tfd.getAmountInPlantCurrency() + tfh.getTotalAmount(),6));
			}
		}
		return totalAmount;
	}

	/**
	 * Inserts the header only when its ID is -1; headers with any other ID are left as they are. A
	 * unique-constraint clash is reported as a message and does not stop the customer.
	 */
	private void createTurnoverForcastHeader(TurnoverForecastHeader tfh,
			String msg) throws ServerArchipelException {
		if(tfh.getID() == -1)
		{
			try {
				pdTurnoverForecastHeader.create(tfh);
				} catch (UniqueConstrainedException uce) {
					writeMessage(msg + " " + res.getString("Turnover_forecast2"), true);
				}
		}
	}

	/**
	 * Walks each generated invoice: it logs missing prices, drops zero-amount lines, assigns
	 * turnover groups to the rest and adds the invoice to amountPerTG. msg is a local copy that
	 * gets the client number, so the caller's string is unchanged. Returns the last invoice of the
	 * list. When the list is null or empty it writes a "no invoice created" message and returns
	 * null.
	 */
	private InvoiceHeader updateTurnoverGroupForInvoiceLines(
			ArrayList<InvoiceHeader> generatedInvoices,
			FinalizeDirectInvoiceEU finalizeDirect, HashMap amountPerTG,
			String msgPerWeekCust, String msg) throws ServerArchipelException {
		if(generatedInvoices != null && generatedInvoices.size() > 0)
		{
			Iterator itH = generatedInvoices.iterator();
			InvoiceHeader ih = null;
			while(itH.hasNext())
			{
				ih = (InvoiceHeader)itH.next();
				if(getProxyPL() != null)
					getProxyPL().incrementBar();
				
				if(ih.getInvoiceHeaderClient() != null)
					msg = msgPerWeekCust + " " + res.getString("msgClient") + " " +
					ih.getInvoiceHeaderClient().getClient().getClientNumber();

				// Invoices without a line list are reported and not added to amountPerTG.
				if(ih.getInvoiceLines() == null)
				{
					writeMessage(msg + " " + res.getString("No_data_found_"), true);
					if(getProxyPL() != null)
						getProxyPL().incrementBar();
					continue;
				}
				Iterator it = ih.getInvoiceLines().iterator();
				while(it.hasNext())
				{
					InvoiceLine il = (InvoiceLine)it.next();
					
					try {
						// Missing prices are logged before zero-amount lines are removed, so those
						// lines are logged too.
						logMissingPrices.writeLogMissingPrices(ih, il);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Zero-amount lines are removed from the invoice itself through the iterator.
					// Removing them through the iterator avoids a ConcurrentModificationException,
					// and the lines are gone before the turnover group totals are gathered below.
					if(il.getAmount() == 0)
					{
						it.remove();
						continue;
					}
					// The tax groups of the customer's country are loaded again for every line.
					// The third argument is true only when the tax definition setting equals "US".
					pdInvoiceLine.updateTurnoverGroupForInvoiceLine(il,
							pdTaxGroup.loadTaxGroupsForCountry(ih.getCustomer().getCountry().getID()), 
							"US".equals(getInvoiceSettingAndModulesReader().getTaxDefinition()), null,
							ih.getCustomer(), ih.getCurrency(),
							false, true, false);
					// A line without turnover group amounts gets a warning but stays on the
					// invoice.
					if(il.getAmountPerCustomerTurnoverGroupAndBU() == null)
					{
						writeWarningLOG(msg + res.getString("No_Turnovergroup") + " " + res.getString("Type") + " " +
								il.getInvoiceLineType().getFactoryDescription() + ", " + " " + res.getString("Code") + " " + il.getCode());
						if(getProxyPL() != null)
							getProxyPL().incrementBar();
					}
				}

				// If every line was removed, the invoice is reported as having no data and is not
				// added to the turnover group map.
				if(ih.getInvoiceLines().size() == 0)
				{
					writeMessage(msg + " " + res.getString("No_data_found_"), true);
					if(getProxyPL() != null)
						getProxyPL().incrementBar();
				}
				else
				{
					finalizeDirect.updateHashMapTurnoverGroups(amountPerTG, ih);
				}
			}
			return ih;
		}
		else
		{
			writeMessage(msg + " " + res.getString("no_invoice_created"), true);
			if(getProxyPL() != null)
				getProxyPL().incrementBar();
		}
		return null;
	}

	/**
	 * Builds the per-week parameters for the periodical generator and reloads the shared
	 * invoiceEntities. The global parameters must be an InvoiceParametersForTurnoverDTO, otherwise
	 * the cast throws a ClassCastException.
	 */
	private InvoiceParametersForCustomerDTO setParameters(Customer customer,
			TurnoverForecastHeader tfh, CustomerInvoiceGeneratorPeriodical cig) throws ServerArchipelException {
		InvoiceParametersForTurnoverDTO globalParamForcast = (InvoiceParametersForTurnoverDTO)invoiceParametersForGlobalUseDTO;
		
		InvoiceParametersForPeriodicalInvoiceDTO globalParam = new InvoiceParametersForPeriodicalInvoiceDTO();
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		
		custParams.setCustomer(customer);
		custParams.setInvoiceBU(globalParamForcast.getBusinessUnit());
		custParams.setInvoiceType(1);
		
		// The invoice date is the header's date, which for headers built in this class is the
		// forecast date.
		globalParam.setInvoiceDate(tfh.getDate());
		globalParam.setInvoiceFrequency(new InvoiceFrequency());
		globalParam.setTgForecastGen(true);
		globalParam.setPwbCustomers(true);
		globalParam.setPwbClients(true);
		globalParam.setPwbSelection(2);
		globalParam.setAllClients(true);
		globalParam.setInvoiceBU(globalParamForcast.getBusinessUnit());
		
		// The week starts on the first weekday of the default locale's calendar, for example
		// Sunday for the US and Monday in much of Europe, so the dates depend on the server
		// locale. The end date is six days later.
		Date startDate = ABSUtil.getDateFromYearWeekDayClear(tfh.getYear(), tfh.getWeek(), Calendar.getInstance().getFirstDayOfWeek());
		Date endDate = ABSUtil.getDatePlusDays(startDate, 6);
		ArrayList helperDates = ABSUtil.calculateAllEndOfWeekDates(startDate, endDate);

		// From and to date are both set to the week's first day; endDate is used only for the
		// helper dates.
		globalParam.setFromDate(startDate);
		globalParam.setToDate(startDate);
		cig.setGlobalParam(globalParam);
		invoiceEntities.setHelperDates(helperDates);
		
		// The activities invoiced in the forecast business unit replace the previous week's or
		// previous customer's activities in the shared invoiceEntities.
		ArrayList<CustomerActivities> custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(),
				globalParamForcast.getBusinessUnit().getID()); 
		
		invoiceEntities.setCustomerActivities(custActivities);
		return custParams;
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(Customer obj)
			throws ServerArchipelException {
		
	}
	
	/**
	 * Returns false with an error log when turnover groups are off. It also returns false when
	 * credit squeeze to AR is on and the session's current business unit, not the forecast
	 * parameter's unit, has no credit squeeze turnover group. Otherwise it returns true.
	 */
	private boolean checkSettings() throws ServerArchipelException
	{
		boolean useTurnoverGroup = getInvoiceSettingAndModulesReader().isUseTurnoverGroup();
        boolean creditSqueezeToAR = getInvoiceSettingAndModulesReader().isCreditSqueezeToAR();
        
        if(!useTurnoverGroup)
        {
          	writeErrorLOG(res.getString("Turnover_groups_are") + " " + res.getString("No_turnover_forecast"));
  			return false;
        }
        
        if(useTurnoverGroup == true && creditSqueezeToAR == true)
        {
          	TurnoverGroup tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(session.getCurrentBusinessUnit().getID());
          	if(tgCreditSqueeze == null)
            {
    			writeErrorLOG(res.getString("Credit_squeeze"));
      			return false;
            }
        }
        return true;
	}
	
	/**
	 * Builds the week headers in ascending week order, each with the forecast date and a total of
	 * 0. The range is inclusive: without skip, weeks 3 to 5 yield three headers, and a from week
	 * above the to week yields an empty list.
	 */
	private ArrayList<TurnoverForecastHeader> buildForecastsList() throws ServerArchipelException
	{
		InvoiceParametersForTurnoverDTO globalParam = (InvoiceParametersForTurnoverDTO)invoiceParametersForGlobalUseDTO;
		BusinessUnit businessUnit = globalParam.getBusinessUnit();
		Date forecastDate = globalParam.getForecastDate();
		int year = globalParam.getYear();
		int fromWeekNo = globalParam.getFromWeekNo();
		int toWeekNo = globalParam.getToWeekNo();
		boolean skip = globalParam.isSkip();

//	From parameter screen: check depending on BU, year, from week, to week if data exists in turnover forecast header table. 
//	If all weeks already have records nothing is generated.
		ArrayList<TurnoverForecastHeader> forecasts = new ArrayList<TurnoverForecastHeader>();
		if(skip)
		{
			ArrayList<TurnoverForecastHeader> records = pdTurnoverForecastHeader.getCollection(
					businessUnit, year,
					fromWeekNo, toWeekNo);
			if(records != null && records.size() > 0)
			{
				// All weeks count as covered when the number of existing headers equals the number
				// of weeks in the range. Null then tells the caller to generate nothing.
				if(records.size() == toWeekNo - fromWeekNo + 1)
				{
					writeWarningLOG(res.getString("All_turnover"));
					return null;
				}
				//Create empty headers only for the weeks without data, the weeks with data are skipped.
				else
				{	
					StringBuilder weeksStr = new StringBuilder("");
					// Fills the gaps between existing weeks and relies on the records coming in
					// ascending week order. For weeks 10 to 15 with records in 11 and 13, headers
					// are built for 10, then 12, then 14 and 15 after the loop, and the warning
					// lists 11 and 13.
					int lastWeek = fromWeekNo - 1;
					Iterator<TurnoverForecastHeader> it = records.iterator();
					while(it.hasNext())
					{
						TurnoverForecastHeader tfh = it.next();
						for(int i = lastWeek + 1; i < tfh.getWeek(); i++)
						{
							TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
							tfh1.setInvoiceBU(businessUnit);
							tfh1.setDate(forecastDate);
							tfh1.setYear(year);
							tfh1.setWeek(i);
							tfh1.setTotalAmount(0.0);
							forecasts.add(tfh1);
						}
						lastWeek = tfh.getWeek(); 
						weeksStr.append(", ").append(" ").append(tfh.getWeek());
					}
					for(int i = lastWeek + 1; i <= toWeekNo; i++)
					{
						TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
						tfh1.setInvoiceBU(businessUnit);
						tfh1.setDate(forecastDate);
						tfh1.setYear(year);
						tfh1.setWeek(i);
						tfh1.setTotalAmount(0.0);
						forecasts.add(tfh1);
					}
					// substring(1) drops the leading comma of the first separator.
					if(!("").equals(weeksStr.toString()))
						writeWarningLOG(res.getString("For_week_s_") + weeksStr.toString().substring(1) + " " + res.getString("no_turnover_forecast"));
				}
			}
			else
			{
				for(int i = fromWeekNo; i <= toWeekNo; i++)
				{
					TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
					tfh1.setInvoiceBU(businessUnit);
					tfh1.setDate(forecastDate);
					tfh1.setYear(year);
					tfh1.setWeek(i);
					tfh1.setTotalAmount(0.0);
					forecasts.add(tfh1);
				}
			}
		}
		else
		{
			// Without skip, existing headers in the range are deleted first, so every week is
			// rebuilt from zero.
			pdTurnoverForecastHeader.removeAllTurnoverForecastHeaders(
					businessUnit, year,
					fromWeekNo, toWeekNo);
			for(int i = fromWeekNo; i <= toWeekNo; i++)
			{
				TurnoverForecastHeader tfh1 = new TurnoverForecastHeader();
				tfh1.setInvoiceBU(businessUnit);
				tfh1.setDate(forecastDate);
				tfh1.setYear(year);
				tfh1.setWeek(i);
				tfh1.setTotalAmount(0.0);
				forecasts.add(tfh1);
			}
		}
		return forecasts;
	}
	
	/**
	 * Reports each week's total, the plant-currency sum over all processed customers. It then
	 * writes an error line, naming the log file, for each logger whose inherited counter is
	 * positive.
	 */
	@Override
	protected void endOperations(List<Customer> inputParams) throws ServerArchipelException {
		writeMessage(" ", true);
		// forecasts is null when all weeks were skipped; no week totals are written then.
		Iterator itf = (forecasts == null) ? new ArrayList<TurnoverForecastHeader>().iterator() : forecasts.iterator();
		while(itf.hasNext())
		{
			TurnoverForecastHeader tfh = (TurnoverForecastHeader)itf.next();
			writeMessage(res.getString("Turnover_forecast1") + " " + tfh.getWeek() + ", " + " " + 
					res.getString("total_amount_") + " " + tfh.getTotalAmount(), true);
		}
		
		if(noOfMissingPrices > 0)
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") + " " + noOfMissingPrices + " " + res.getString("missing_prices_see_") + logMissingPrices.getLogProcessing().getLogFileName() + ">");

		if(noOfNotProcessedNotes > 0)
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotProcessedNotes + " " + res.getString("not_processed_notes") + logNotProcessedNotes.getLogProcessing().getLogFileName() + ">");

		// These two loggers are checked for null; initializeLogs does not create
		// logNotInvoicedActivities.
		if(noOfNotInvoicedActivities > 0  && logNotInvoicedActivities != null)
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotInvoicedActivities + " " + res.getString("not_invoiced_activities")
					+ logNotInvoicedActivities.getLogProcessing().getLogFileName() + ">");

		if(noOfNotClosedBatches > 0 && logNotClosedBatches != null)
			writeErrorLOG(res.getString(" proxyPL_ErrorMessage2") + " " + noOfNotClosedBatches + " " + res.getString("not_cloased_batches") +
					logNotClosedBatches.getLogProcessing().getLogFileName() + ">");
	}
}
