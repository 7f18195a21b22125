/*
 * Writes revenue invoices as semicolon-separated records to a text file in a configured export
 * directory. The public exportInvoices reads plant-level settings, builds a shared number format
 * and opens the file. The private exportInvoices then walks each invoice header and has the
 * bookkeeping system build ledger-account rows for its AR transactions. It writes one "IH" record
 * per transaction, followed by one "ID" record per ledger account of that transaction. The record
 * builders and determineVAT all reuse the floatFormat field and the settings fields, so they
 * depend on readSystemSettings and the format setup having run first.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * ExportRevenueInvoices Exports the Revenue Invoices <br>
 */

@SuppressWarnings("all")
@Service
@Scope("prototype")
public class ExportRevenueInvoices implements MethodObject
{

	/**
	 * Ends every IH and ID record, so each record is one CRLF-terminated line whatever the
	 * server's own line separator is.
	 */
	public static final String CRLF = "\r\n";
	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String SPACE = " ";
	public static final String EMPTY = "";
	/**
	 * Field delimiter of the export; text values have it replaced by REPLACE_SEPARATOR, so a code
	 * like "A;B" is written as "A,B" and cannot add a column.
	 */
	public static final String SEPARATOR = ";";
	public static final String REPLACE_SEPARATOR = ",";
	public static final String TAB = "    ";

	/**
	 * Messages in the session's language, used only for the log text when a setting cannot be
	 * read.
	 */
	protected ABSResourceBundle res;
	/**
	 * Target folder from FINEXPORTDIRECTORY; when it is null or blank the export writes nothing.
	 */
	private String exportDir = null;
	/**
	 * Base file name from FINEXPREVENUEFILENAME, extended in place with the date suffix chosen by
	 * finExportFileNameSuffix before the file is created.
	 */
	private String printFileName;
	private Charset asciiCharset;
	protected String charsetName = "";
	/**
	 * Opened for one export run and closed in the finally block of the public exportInvoices.
	 */
	private FileOutputStream fos;
	private OutputStreamWriter osw;

	/**
	 * Captured when the instance is created, so language and plant settings come from the session
	 * active at that moment.
	 */
	private Session session = AppServer.getCurrentSession();
	/**
	 * dd-MM-yyyy is used for dates inside the records; the yyyy-MM-dd patterns below only go into
	 * file names.
	 */
	protected SimpleDateFormat dateFormat; // standard format
	protected SimpleDateFormat dateTimeFormat; // standard format
	protected SimpleDateFormat dateFormat1; // filename format
	protected SimpleDateFormat dateTimeFormat1; // filename format
	/**
	 * Shared by every amount and percentage column; each caller sets minimum and maximum fraction
	 * digits right before formatting, because the digits left by the previous call stay in effect.
	 */
	protected DecimalFormat floatFormat;
	/**
	 * Only the value 2 fills the credit squeeze and second payment discount columns from billing
	 * data; any other value writes 0.00 there.
	 */
	protected int creditSqueezeType;
	/**
	 * When true, the customer's legacy number is preferred over its normal number in header
	 * records.
	 */
	protected boolean exportLegacyCode;
	protected IPDARTransaction pdARTransaction;
	protected IPDTaxGroup pdTaxGroup;
	protected IPDCountry pdCountry;
	protected IPDARTransLedgerAccounts pdARTransLedgerAccounts;
	/**
	 * Fixed at construction, so every file name this instance builds carries the same date and
	 * time.
	 */
	private Date currentDate = null;
	/**
	 * 0 selects '.' as decimal separator, any other value ','.
	 */
	protected int decimalSeparator;
	/**
	 * When 1, detail records get an extra sales area column.
	 */
	protected int settingInternalBU;

	/**
	 * 0 adds no suffix to the file name, 1 adds "_" plus yyyy-MM-dd, 2 adds "_" plus
	 * yyyy-MM-dd_HHmmss.
	 */
	protected int finExportFileNameSuffix;

	/**
	 * ExportRevenueInvoices Constructor.
	 */
	public ExportRevenueInvoices() throws ServerArchipelException
	{
		super();
		// The bundle locale is derived from the session's current language code.
		res = ABSResourceBundle.getBundle("ExportRevenueInvoices_Res", ABSUtil
				.getLocale(session
						.getCurrentLanguage().getCode()));
		dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		dateTimeFormat1 = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
		// Built from the current millisecond time, so the time of day is kept and the HHmmss file
		// name pattern has something to show.
		currentDate = new Date(Calendar.getInstance().getTime().getTime());
	}

	/*
	 * Reads the system settings.
	 */
	private void readSystemSettings()
	{
		// Each setting is read in its own try block, so one unreadable value is logged and
		// replaced by a default while the others still load.
		int chset = 0;

		try
		{
			chset = AppServer.getInstance().getIntSettingValue(
					session
							.getCurrentBusinessUnit().getPlant(),
					"EXPORTCHARSET");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString(
					"msgErrSystemSetting") +
					" " + "EXPORTCHARSET");
			chset = 0;
		}
		// The numeric setting, or 0 after a failure, is mapped to a charset name; the writer
		// encodes the whole file with the resulting Charset.
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);

		exportDir = null;
		try
		{
			exportDir = AppServer.getInstance().getStringSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"FINEXPORTDIRECTORY");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString(
					"msgErrSystemSetting") +
					" " + "FINEXPORTDIRECTORY");
			exportDir = null;
		}

		// Reset first so a failed read leaves the file name without a suffix.
		finExportFileNameSuffix = 0;
		try
		{
			finExportFileNameSuffix = AppServer.getInstance()
					.getIntSettingValue(
							session
									.getCurrentBusinessUnit().getPlant(),
							"FINEXPORTFILENAMESUFFIX");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString(
					"msgErrSystemSetting") +
					" " + "FINEXPORTFILENAMESUFFIX");
			finExportFileNameSuffix = 0;
		}

		try
		{
			printFileName = AppServer.getInstance().getStringSettingValue(
					session
							.getCurrentBusinessUnit().getPlant(),
					"FINEXPREVENUEFILENAME");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString(
					"msgErrSystemSetting") +
					" " + "FINEXPREVENUEFILENAME");
			// A failed read leaves the file name null.
			printFileName = null;
		}

		try
		{
			creditSqueezeType = AppServer.getInstance().getIntSettingValue(
					session
							.getCurrentBusinessUnit().getPlant(),
					"CREDITSQUEEZETYPE");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString(
					"msgErrSystemSetting") +
					" " + "CREDITSQUEEZETYPE");
			// Falling back to 0 disables the credit squeeze columns.
			creditSqueezeType = 0;
		}

		try
		{
			exportLegacyCode = AppServer.getInstance().getBooleanSettingValue(
					session
							.getCurrentBusinessUnit().getPlant(),
					"FINEXPORTLEGACYCODE");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString(
					"msgErrSystemSetting") +
					" " + "FINEXPORTLEGACYCODE");
			exportLegacyCode = false;
		}

		try
		{
			decimalSeparator = AppServer.getInstance().getIntSettingValue(
					session
							.getCurrentBusinessUnit().getPlant(),
					"EXPBOOKKEEPINGDECIMALSIGN");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString(
					"msgErrSystemSetting") +
					" " + "EXPBOOKKEEPINGDECIMALSIGN");
			// Falling back to 0 means a '.' decimal separator.
			decimalSeparator = 0;
		}

		try
		{
			settingInternalBU = AppServer.getInstance().getIntSettingValue(
					session
							.getCurrentBusinessUnit().getPlant(),
					"INTERNALBUSINESSUNIT");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString(
					"msgErrSystemSetting") +
					" " + "INTERNALBUSINESSUNIT");
			// Falling back to 0 leaves out the sales area column.
			settingInternalBU = 0;
		}
	}

	/**
	 * Groups weeks into periods of four by integer division: weeks 1 to 3 give period 1, weeks 4
	 * to 7 give period 2, week 9 gives 9 / 4 + 1 = 3.
	 */
	private int getInvoicePeriodNumber(Date date){
		
		return (ABSUtil.getWeekNumber(date) / 4 + 1);
	}
	/**
	 * Writes all records for one list of invoice headers to the already open writer; the caller
	 * owns and closes the writer.
	 */
	private void exportInvoices(ProxyCallbackProgressListener proxyPL,
			ArrayList invoiceHeader, OutputStreamWriter osw)
					throws ServerArchipelException
	{
		try
		{
			BookkeepingSystem bookkeepingSystem = Main.getBean(
					BookkeepingSystem.class);

			String line;
			line = EMPTY;
			Iterator it = invoiceHeader.iterator();

			while (it.hasNext())
			{
				InvoiceHeader ih = (InvoiceHeader) it.next();

				// Loads the revenue AR transactions of this invoice; they drive both the ledger
				// processing and the records written below.
				ArrayList allArTrans = pdARTransaction.getRevenueInvoices(ih
						.getID());

				Iterator itAr = null;
				ARTransaction ar = null;
				if (allArTrans != null && allArTrans.size() > 0)
				{
					// Each transaction is rebuilt as a new ARTransaction from its ID, and this
					// list of rebuilt objects is what goes to processTransactions.
					ArrayList allArTrans_byIDs = new ArrayList();
					itAr = allArTrans.iterator();

					while (itAr.hasNext())
					{
						ar = new ARTransaction(((ARTransaction) itAr.next())
								.getID());
						allArTrans_byIDs.add(ar);
					}

					try
					{
						if (proxyPL != null)
							proxyPL.setMessage(
									"Create ARTRANSLEDGERACCOUNTS for artransactions belonging to invoice# "
											+
											ih.getInvoiceNumber());
						// Creates the ledger-account rows that loadAll reads further down; a
						// failure here is handled and the loop goes on, so the records are still
						// written from whatever ledger rows exist.
						bookkeepingSystem.processTransactions(proxyPL,
								allArTrans_byIDs);
						if (proxyPL != null)
							proxyPL.setMessage(
									"Finished ARTRANSLEDGERACCOUNTS for artransactions belonging to invoice# "
											+
											ih.getInvoiceNumber());
					} catch (Exception ex)
					{
						ExceptionHandlerServer.handle(ex);
					}
				}

				// Second pass over the same transactions: this one writes the records.
				itAr = allArTrans.iterator();
				while (itAr.hasNext())
				{
					ar = (ARTransaction) itAr.next();
					Client client = null;
					// The client is set only when the invoice has a header client with a client;
					// otherwise null goes to the header builder, which then falls back to bill-to
					// customer data.
					if (ar.getInvoiceHeader().getInvoiceHeaderClient() != null
							&&
							ar.getInvoiceHeader().getInvoiceHeaderClient()
									.getClient() != null)
						client = ar.getInvoiceHeader().getInvoiceHeaderClient()
								.getClient();
					line = getInvoiceHeaderLine(
							ar, client, ar.getInvoiceHeader());
					osw.write(line);
					/*********************
					 * iterate through the arTransLedgerAccounts belonging to
					 * the current ArTransaction
					 **************************/
					ArrayList ledgerAcccounts = pdARTransLedgerAccounts
							.loadAll(ar.getID());

					// A transaction with no ledger accounts gets only its IH record.
					if (ledgerAcccounts.size() > 0)
					{
						Iterator itLines = ledgerAcccounts.iterator();
						while (itLines.hasNext())
						{
							ARTransLedgerAccounts atLedgerAccount = (ARTransLedgerAccounts) itLines
									.next();

							// Amounts use the invoice currency's decimals; the sales area is only
							// looked up when settingInternalBU is 1, otherwise null is passed and
							// no column is written for it.
							line = getInvoiceDetailsLine(
									atLedgerAccount, ih.getCurrency()
											.getInvoiceAmountDecimals(),
									ar.getInvoiceHeader().getBillToCustomer(),
									ar.getInvoiceHeader().getBillToCustomer()
											.getCountry().getID(),
									ar.getArtransactionDate(),
									ar.getProcessBusinessUnit()
											.getCode(),
									(settingInternalBU == 1 ? ar
											.getInvoiceHeader()
											.getCustomer()
											.getSalesArea()
											.getCode()
											: null));
							osw.write(line);

						} // end while (itLines.hasNext())
					} // end if (ledgerAcccounts.size() > 0)
				} // end while (itAr.hasNext())

				// Runs only after every record of this invoice has been written.
				pdARTransaction.resetProcessedFlag(allArTrans);
			} // end while (it.hasNext())
		} catch (Exception ex)
		{
			// An exception outside the per-invoice bookkeeping step ends the loop, so the
			// remaining headers of this list are not written.
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Entry point: writes regular and consolidated invoice headers into one file.
	 */
	public void exportInvoices(ProxyCallbackProgressListener proxyPL,
			ArrayList invoiceHeader, ArrayList consolidateInvoiceHeader)
					throws ServerArchipelException
	{
		try
		{

			// Returns early when both lists are null, or when both are present and empty; one null
			// list with the other empty passes both checks and still creates an empty file.
			if (invoiceHeader == null && consolidateInvoiceHeader == null)
				return;
			if ((invoiceHeader != null && invoiceHeader.size() == 0)
					&& (consolidateInvoiceHeader != null &&
							consolidateInvoiceHeader.size() == 0))
				return;

			// Must run before the format is built, since the decimal separator and the target file
			// come from these settings.
			readSystemSettings();

			// Half-up rounding with no grouping: 1234.565 with two decimals becomes "1234.57", or
			// "1234,57" when decimalSeparator is not 0.
			floatFormat = new DecimalFormat("###0.0#");
			floatFormat.setRoundingMode(RoundingMode.HALF_UP);
			DecimalFormatSymbols dfs = floatFormat
					.getDecimalFormatSymbols();
			dfs.setDecimalSeparator(decimalSeparator == 0 ? '.' : ',');
			floatFormat.setDecimalFormatSymbols(dfs);
			floatFormat.setGroupingUsed(false);

			if (exportDir != null && !exportDir.trim().equals(EMPTY))
			{

				// Makes sure the export folder exists before the file is created in it.
				HelperTools.makeFolder(exportDir);

				if (finExportFileNameSuffix == 1)
				{
					printFileName += "_" + dateFormat1.format(currentDate);
				} else if (finExportFileNameSuffix == 2)
				{
					printFileName += "_" + dateTimeFormat1.format(currentDate);
				}

				File file = new File(exportDir, printFileName);

				// createNewFile returns false when the file already exists, and then nothing is
				// written and the existing file is left as it is.
				boolean ret = file.createNewFile();

				if (ret)
				{
					fos = new FileOutputStream(file.getAbsolutePath(), false);
					osw = new OutputStreamWriter(fos, asciiCharset);

					// File the invoice
					if (invoiceHeader != null && invoiceHeader.size() > 0)
					{
						// Regular invoices are written first, consolidated invoices after them,
						// into the same file.
						exportInvoices(proxyPL, invoiceHeader, osw);
					}

					// File the consolidate invoice
					if (consolidateInvoiceHeader != null &&
							consolidateInvoiceHeader.size() > 0)
					{
						exportInvoices(proxyPL, consolidateInvoiceHeader, osw);
					}

				}

			} // end if(exportDir != null && !exportDir.trim().equals(EMPTY))

		} catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			try
			{
				// Closing the writer first flushes its buffered text into the stream before the
				// stream itself is closed.
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			} catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * Returns the formatted tax percentages for the bill-to country at the transaction date, or an
	 * empty string when a ServerArchipelException occurs.
	 */
	private String determineVAT(long billToCustCountryID, Date arTranDate)
	{
		String strVAT = EMPTY;
		try
		{
			// Percentages are formatted with exactly two decimals.
			floatFormat.setMinimumFractionDigits(2);
			floatFormat.setMaximumFractionDigits(2);

			Country defaultTaxableCountry = pdCountry
					.getTaxableCountry();

			// Below default logic, if no taxable country set then use
			// -1 to get TaxGroup
			if (defaultTaxableCountry == null)
			{
				// With no taxable country configured, ID -1 is used to look up the default tax
				// groups.
				defaultTaxableCountry = new Country(-1L);
			}

			ArrayList taxPercentages = pdTaxGroup
					.loadTaxGroupsForCountry(defaultTaxableCountry
							.getID());

			// When the bill-to country is the taxable country its already loaded groups are used;
			// otherwise the groups of the bill-to country are loaded.
			if (billToCustCountryID == defaultTaxableCountry
					.getID())
			{
				strVAT = BookkeepingSystem
						.getFormattedTaxPercentages(taxPercentages,
								arTranDate, decimalSeparator);
			} else
			{
				// calculate the VAT
				strVAT = BookkeepingSystem
						.getFormattedTaxPercentages(
								pdTaxGroup
										.loadTaxGroupsForCountry(
												billToCustCountryID),
								arTranDate, decimalSeparator);

			}

		} catch (ServerArchipelException e)
		{
		}
		return strVAT;
	}

	/**
	 * Builds one IH record: the columns after "IH" follow the order of the appends below and the
	 * record ends with CRLF.
	 */
	private String getInvoiceHeaderLine(ARTransaction at, Client arTransClient,
			InvoiceHeader ih)
	{
		String line;

		line = "IH";

		line += SEPARATOR
				+ at.getBusinessUnit().getCode()
						.replace(SEPARATOR, REPLACE_SEPARATOR);

		line += SEPARATOR + getInvoicePeriodNumber(at.getInvoiceHeader().getInvoiceDate());
		
		line += SEPARATOR;
		// The client's debtor number is used unless it equals -999; then the bill-to customer
		// number is used, or its legacy number when exportLegacyCode is set and a legacy number
		// exists.
		if (ih.getInvoiceHeaderClient() != null
				&& ih.getInvoiceHeaderClient().getClient() != null
				&& ih.getInvoiceHeaderClient().getClient().getBillingInfo() != null
				&& ih.getInvoiceHeaderClient().getClient().getBillingInfo()
						.getDebtorNr() != -999)
			line += ih.getInvoiceHeaderClient().getClient().getBillingInfo()
					.getDebtorNr();
		else
			line += exportLegacyCode
					? ih.getBillToCustomer().getLegacyCustomerNumber() == null
							? ih.getBillToCustomer().getNumber()
							: ih.getBillToCustomer().getLegacyCustomerNumber()
					: ih.getBillToCustomer().getNumber();
		line += SEPARATOR + dateFormat.format(ih.getInvoiceDate());

		// Only a negative amount marks a credit; zero and positive amounts are written as debit.
		if (ih.getPayThisAmount() < 0.0)
			line += SEPARATOR + "C"; // Credit Invoice
		else
			line += SEPARATOR + "D"; // Debit Invoice

		line += SEPARATOR + ih.getCurrency().getCode();

		// The invoice amount uses as many decimals as the invoice currency specifies.
		floatFormat.setMinimumFractionDigits(ih.getCurrency()
				.getInvoiceAmountDecimals());
		floatFormat.setMaximumFractionDigits(ih.getCurrency()
				.getInvoiceAmountDecimals());

		line += SEPARATOR + floatFormat.format(ih.getPayThisAmount());
		line += SEPARATOR + "0"; // Status

		if (ih.getBillToCustomer().getCustomerBillingInfo()
				.getPaymentTerms() != null)
			line += SEPARATOR + ih
					.getBillToCustomer()
					.getCustomerBillingInfo()
					.getPaymentTerms()
					.getCode()
					.replace(SEPARATOR, REPLACE_SEPARATOR);
		else
			line += SEPARATOR;

		// The percentage columns that follow always use two decimals.
		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);

		// Credit squeeze: the client's invoice category is checked first,
		// then the bill-to customer's billing info, then its payment terms.
		if (creditSqueezeType == 2)
		{
			// Only a percentage above zero counts as set; zero or less moves on to the next
			// source.
			if (arTransClient != null
					&& arTransClient.getBillingInfo() != null
					&& arTransClient.getBillingInfo().getInvoiceCategory() != null
					&& arTransClient.getBillingInfo().getInvoiceCategory()
							.getCreditSqueezePerc() > 0)
			{
				line += SEPARATOR + floatFormat.format(
						arTransClient
								.getBillingInfo()
								.getInvoiceCategory()
								.getCreditSqueezePerc());
			} else
			{

				if (ih.getBillToCustomer().getCustomerBillingInfo()
						.getCreditSqueezePerc() > 0)
				{
					line += SEPARATOR + floatFormat.format(
							ih.getBillToCustomer()
									.getCustomerBillingInfo()
									.getCreditSqueezePerc());

				} else
				{
					// With no squeeze percentage on client or customer, the payment discount of
					// the customer's payment terms is written.
					line += SEPARATOR + floatFormat.format(
							ih.getBillToCustomer()
									.getCustomerBillingInfo()
									.getPaymentTerms()
									.getPaymentDiscount());
				}
			}
		} else
			line += SEPARATOR + floatFormat.format(0.0);

		// Discount days come from the payment terms of the client's invoice category, else from
		// the customer's payment terms, else the column is left empty.
		if (arTransClient != null
				&& arTransClient.getBillingInfo() != null
				&& arTransClient.getBillingInfo().getInvoiceCategory() != null
				&& arTransClient.getBillingInfo()
						.getInvoiceCategory().getPaymentTerms() != null)
		{
			line += SEPARATOR + arTransClient.getBillingInfo()
					.getInvoiceCategory().getPaymentTerms().getDiscountDays();
		} else if (ih.getBillToCustomer().getCustomerBillingInfo()
				.getPaymentTerms() != null)
		{
			line += SEPARATOR + ih
					.getBillToCustomer()
					.getCustomerBillingInfo()
					.getPaymentTerms()
					.getDiscountDays();
		} else
			line += SEPARATOR;

		if (creditSqueezeType == 2)
		{
			if (arTransClient != null
					&& arTransClient.getBillingInfo() != null
					&& arTransClient.getBillingInfo().getInvoiceCategory() != null
					&& arTransClient.getBillingInfo()
							.getInvoiceCategory().getPaymentTerms() != null)
			{
				// Second discount percentage, taken from the client's invoice category terms
				// before the customer's terms.
				line += SEPARATOR + floatFormat.format(
						arTransClient.getBillingInfo()
								.getInvoiceCategory().getPaymentTerms()
								.getPaymentDiscount2());
			} else
				line += SEPARATOR + floatFormat.format(
						ih.getBillToCustomer()
								.getCustomerBillingInfo()
								.getPaymentTerms()
								.getPaymentDiscount2());
		} else
			line += SEPARATOR + floatFormat.format(0.0);

		if (arTransClient != null
				&& arTransClient.getBillingInfo() != null
				&& arTransClient.getBillingInfo().getInvoiceCategory() != null
				&& arTransClient.getBillingInfo()
						.getInvoiceCategory().getPaymentTerms() != null)
		{
			line += SEPARATOR + arTransClient.getBillingInfo()
					.getInvoiceCategory().getPaymentTerms().getDiscountDays2();
		} else
		{
			line += SEPARATOR + ih.getBillToCustomer()
					.getCustomerBillingInfo()
					.getPaymentTerms()
					.getDiscountDays2();
		}

		if (arTransClient != null
				&& arTransClient.getBillingInfo() != null
				&& arTransClient.getBillingInfo().getInvoiceCategory() != null
				&& arTransClient.getBillingInfo()
						.getInvoiceCategory().getPaymentTerms() != null)
		{
			line += SEPARATOR + arTransClient.getBillingInfo()
					.getInvoiceCategory().getPaymentTerms().getNetPaymentDays();
		} else if (ih.getBillToCustomer().getCustomerBillingInfo()
				.getPaymentTerms() != null)
		{
			line += SEPARATOR + ih
					.getBillToCustomer()
					.getCustomerBillingInfo()
					.getPaymentTerms()
					.getNetPaymentDays();
		} else
			line += SEPARATOR;

		// The client's payment type is used when its invoice category has a non-zero invoiceTo;
		// otherwise the bill-to customer's.
		if (arTransClient != null
				&& arTransClient.getBillingInfo() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory() != null
				&& arTransClient.getBillingInfo()
						.getInvoiceCategory().getInvoiceTo() != 0)
		{
			line += SEPARATOR + arTransClient.getBillingInfo().getPaymentType();
		} else
		{
			line += SEPARATOR + ih.getBillToCustomer().getPaymentType();
		}

		// The VAT text is appended directly, with no separator added here.
		line += determineVAT(ih.getBillToCustomer().getCountry().getID(),
				at.getArtransactionDate());

		// Split-up code and description go through getTextToExport, so null becomes an empty
		// column.
		line += SEPARATOR + getTextToExport(ih.getSplitUpCode());
		line += SEPARATOR + getTextToExport(ih.getSplitUpDesc());

		line += SEPARATOR + (ih.getStartDate() != null ? dateFormat
				.format(ih.getStartDate()) :
				EMPTY);

		line += SEPARATOR + (ih.getEndDate() != null ? dateFormat
				.format(ih.getEndDate()) :
				EMPTY);

		// Invoice types 1 and 4 are written as "1", every other type as "2".
		if (ih.getInvoiceType() == 1
				|| ih.getInvoiceType() == 4)
			line += SEPARATOR + "1";
		else
			line += SEPARATOR + "2";

		line += SEPARATOR + ih.getCustomer().getDefaultBU().getCode();

		line += CRLF;

		return line;
	}

	/**
	 * Turns null into an empty string and replaces separators, e.g. "A;B" becomes "A,B".
	 */
	private String getTextToExport(String originalText)
	{
		if (originalText == null)
			return EMPTY;

		return originalText.replace(SEPARATOR, REPLACE_SEPARATOR);
	}

	/**
	 * Builds one ID record for a ledger account: account or export code, amount, tax group code,
	 * tax rate, VAT flag, processing business unit and, when enabled, sales area.
	 */
	private String getInvoiceDetailsLine(ARTransLedgerAccounts atLedgerAccount,
			int invoiceDecimals, Customer billToCustomer, long billToCountryID,
			Date date,
			String processingBU, String salesArea)
					throws ServerArchipelException
	{
		String line;

		if (atLedgerAccount.getLedgerAccount().getTaxGroup() != null)
		{
			// Loads the tax group's data into the ledger account's tax group object.
			pdTaxGroup.loadInfo(atLedgerAccount
					.getLedgerAccount().getTaxGroup());

			// The country override only applies to taxable customers with a bill-to country other
			// than -1.
			if (billToCountryID != -1L &&
					billToCustomer.isTaxable())
			{
				TaxGroup fTaxGroup = pdTaxGroup.getTaxGroupForCode(
						atLedgerAccount.getLedgerAccount().getTaxGroup()
								.getCode(),
						billToCountryID);

				// The tax rate of the tax group with the same code in the
				// bill-to country replaces the rate, if such a group exists.
				if (fTaxGroup != null)
				{
					// The rate is set on the loaded tax group object, so the tax rate column
					// further down reads the bill-to country's rate.
					atLedgerAccount.getLedgerAccount().getTaxGroup()
							.setTaxRate(fTaxGroup.getTaxRate());
				}
			}
		}

		// Decides the Y or N flag at the end of the record.
		boolean isVatLine = pdARTransaction.isVATLineFIBU(atLedgerAccount
				.getLedgerAccount().getID());

		line = "ID";

		// use the export code if there is one, otherwise the account number
		if (atLedgerAccount.getLedgerAccount().getExportCode() != null &&
				atLedgerAccount.getLedgerAccount().getExportCode()
						.replace(SEPARATOR, REPLACE_SEPARATOR) != null &&
				!atLedgerAccount
						.getLedgerAccount().getExportCode()
						.replace(SEPARATOR, REPLACE_SEPARATOR).trim()
						.equals(EMPTY))
		{
			line += SEPARATOR + atLedgerAccount
					.getLedgerAccount().getExportCode()
					.replace(SEPARATOR, REPLACE_SEPARATOR);
		} else
		{
			line += SEPARATOR + atLedgerAccount
					.getLedgerAccount().getAccountNumber();
		}

		// The amount uses the invoice currency's decimals passed in by the caller.
		floatFormat.setMinimumFractionDigits(invoiceDecimals);
		floatFormat.setMaximumFractionDigits(invoiceDecimals);

		line += SEPARATOR + floatFormat.format(atLedgerAccount.getAmount());

		// The tax group code is written only for taxable customers; otherwise the column is empty.
		if (atLedgerAccount
				.getLedgerAccount().getTaxGroup() != null
				&& billToCustomer.isTaxable())
		{
			line += SEPARATOR + atLedgerAccount
					.getLedgerAccount().getTaxGroup().getCode()
					.replace(SEPARATOR, REPLACE_SEPARATOR);
		} else
			line += SEPARATOR;

		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);

		// When the transaction date lies before the tax rate's start date, compareSQLDates returns
		// below zero and the old rate is written; a rate of 19 is written as 19.00.
		if (atLedgerAccount
				.getLedgerAccount().getTaxGroup() != null
				&& billToCustomer.isTaxable())
		{

			/**************************************************************************
			 * Before the start date of the tax rate the old tax rate is
			 * taken, otherwise the current tax rate
			 **************************************************************************/
			if (ABSUtil.compareSQLDates(date,
					atLedgerAccount
							.getLedgerAccount().getTaxGroup()
							.getStartDateTaxRate()) < 0)
				line += SEPARATOR + floatFormat
						.format(atLedgerAccount
								.getLedgerAccount().getTaxGroup()
								.getOldTaxRate());
			else
				line += SEPARATOR + floatFormat
						.format(atLedgerAccount
								.getLedgerAccount().getTaxGroup()
								.getTaxRate());

		} else
			line += SEPARATOR + floatFormat.format(0.0);

		if (isVatLine)
		{
			line += SEPARATOR + "Y";
		} else
		{
			line += SEPARATOR + "N";
		}

		// The processing business unit code is written as given, without separator replacement.
		line += SEPARATOR + processingBU;
		if (settingInternalBU == 1)
			line += SEPARATOR + salesArea;
		line += CRLF;

		return line;
	}

}
