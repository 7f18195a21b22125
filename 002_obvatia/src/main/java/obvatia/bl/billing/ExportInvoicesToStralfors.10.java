package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")

public class ExportInvoicesToStralfors implements MethodObject
{	
	protected ABSResourceBundle          res;
	private   IPDInvoiceHeader           pdInvoiceHeader;
	private   IPDCustomerBillingComment  pdCustomerBillingComment;
    
    private long numberOfRecordsPerPlant    = 0;
	private long numberOfRecordsPerPayBy    = 0;
	private int  acceptGiroFormat           = 0;
	private int  plantSeqNr                 = 0;
	
   
    
	private String getPayByCustomerRecord(
			AcceptGiroReferenceProcedures acceptGiroReferenceProcedures,
			InvoiceHeader ih, BankInstitution laundryBank,
			ArrayList allInvoices, int envelopeNr)
	{

		// Each call counts one more PB record for the plant and resets the per-pay-by count to 1,
		// so callers must call this once per pay-by customer before its detail records.
		this.numberOfRecordsPerPlant++;
		this.numberOfRecordsPerPayBy = 1;

		// Date ranges start from the given header's own dates and widen over every invoice with
		// the same pay-by customer; the ABS max date marks an unset date and is never taken as a
		// maximum or minimum.
		Date maxDueDate         = ih.getPaymentTermsDueDate();
		Date maxInvoiceDate     = ih.getInvoiceDate();
		Date minStartDate       = ih.getStartDate();
		Date maxEndDate         = ih.getEndDate();
		Date nullDate           = ABSUtil.getABSMaxDate();

		double sumTotalAmountExclVat = 0;
		double sumTaxAmount          = 0;
		double sumPayThisAmount      = 0;

		// When the list is empty or there is no pay-by customer the sums stay 0 and the dates stay
		// those of the given header, but the fields below still dereference the pay-by customer
		// and fail on null.
		if ( allInvoices != null && allInvoices.size() > 0 && ih.getPayByCustomer() != null)
		{
			InvoiceHeader oih    = null;
			Iterator      it           = allInvoices.iterator();
			while (it.hasNext())
			{
				oih = (InvoiceHeader) it.next();

				if ( oih != null
						&& oih.getPayByCustomer() != null 
						&& oih.getPayByCustomer().getID() == ih.getPayByCustomer().getID() )
				{
					sumTotalAmountExclVat += ABSUtil.round( oih.getTotalAmountExclVAT(), 2 );

					sumTaxAmount          += ABSUtil.round(  ABSUtil.round( oih.getPayThisAmount(), 2 ) 
							- ABSUtil.round( oih.getTotalAmountExclVAT(), 2 ), 
							2 );

					sumPayThisAmount      += ABSUtil.round( oih.getPayThisAmount(), 2 );

					if ( oih.getPaymentTermsDueDate() != null 
							&& ABSUtil.compareSQLDates(oih.getPaymentTermsDueDate(),nullDate) != 0 
							&& ABSUtil.compareSQLDates(oih.getPaymentTermsDueDate(), maxDueDate) > 0  )
					{
						maxDueDate         = oih.getPaymentTermsDueDate();
					}

					if ( oih.getInvoiceDate() != null 
							&& ABSUtil.compareSQLDates(oih.getInvoiceDate(), nullDate) != 0 
							&& ABSUtil.compareSQLDates(oih.getInvoiceDate(), maxInvoiceDate) > 0  )
					{
						maxInvoiceDate     = oih.getInvoiceDate();
					}

					if ( oih.getEndDate() != null 
							&& ABSUtil.compareSQLDates(oih.getEndDate(), nullDate) != 0 
							&& ABSUtil.compareSQLDates(oih.getEndDate(), maxEndDate) > 0  )
					{
						maxEndDate         = oih.getEndDate();
					}

					if ( oih.getStartDate() != null 
					&& ABSUtil.compareSQLDates(oih.getStartDate(), nullDate) != 0 
					&& ABSUtil.compareSQLDates(oih.getStartDate(), minStartDate) < 0  )
					{
						minStartDate         = oih.getStartDate();
					}
				}
			}
		}

		// Builds one pipe-separated PB record; fields are padded or cut to fixed widths, so field
		// order and widths must match the receiving layout exactly.
		String sbuff   = "PB|"; 

		sbuff = sbuff + formatNumber(plantSeqNr,2, false, true)  + "|";

		sbuff = sbuff + formatNumber(envelopeNr,4, false, true)  + "|";

		sbuff = sbuff + formatString(ih.getPayByCustomer().getName(),40)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getExtraname1(),40)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getExtraname2(),40)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getContactPersonName(),40) + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet(),30)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet2(),30) + "|";

		sbuff = sbuff + formatString(ih.getPayByCustomer().getCountry().getCode(), 3)   + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getInvoiceAddress().getZipCode(),15)  + "|"; 

		sbuff = sbuff + formatString(ih.getPayByCustomer().getInvoiceAddress().getCity(),30) + "|";

		String hlp = "";

		if ( ih.getPayByCustomer().getCustomerBillingInfo() != null )
		{ 
			hlp = getDescription(ih.getPayByCustomer().getCustomerBillingInfo().getPaymentTerms(),ih.getDebtor().getLanguage());
			hlp = removeCrLF(hlp);
		}

		sbuff = sbuff + formatString(hlp,40)  + "|"; 

		sbuff = sbuff + formatNumber(ih.getPayByCustomer().getNumber(), 12, false, true)  + "|";

		sbuff = sbuff + formatDate(maxDueDate) + "|";        

		sbuff = sbuff + formatDate(maxInvoiceDate) + "|";        

		sbuff = sbuff + formatString(ih.getPayByCustomer().getCurrency().getCode() , 3) + "|";

		sbuff = sbuff + formatAmount(sumTotalAmountExclVat,12, false) + "|";

		sbuff = sbuff + formatAmount(sumTaxAmount,12, false) + "|";

		sbuff = sbuff + formatAmount(sumPayThisAmount,12, false) + "|";

		sbuff = sbuff + formatDate(minStartDate) + "|";

		sbuff = sbuff + formatDate(maxEndDate) + "|";

		hlp = "N";

		String hlp2 = "";

		// The appendix flag is "Y" only for payment type 5 with an appendix defined; the bank
		// account is filled only in that case.
		if ( ih.getPayByCustomer().getPaymentType() == 5
		&& existsAcceptGiroAppendixDefined(ih.getPayByCustomer().getID()) )
		{
			hlp = "Y";

			if ( ih.getPayByCustomer().getCustomerBillingInfo() != null )
			{
				hlp2 = ih.getPayByCustomer().getCustomerBillingInfo().getBankAccount();
			}
		}

		sbuff = sbuff + formatString(hlp,1) + "|";

		sbuff = sbuff + formatString(hlp2,10) + "|";

		hlp = "";

		// The OCR line is produced only for payment type 5 when the giro format is 4; otherwise
		// the field is blank.
		if (ih.getPayByCustomer().getPaymentType() == 5
				&& acceptGiroFormat == 4 )
		{
			hlp      = this.computeOCRLineForPayByCustomer(acceptGiroReferenceProcedures, ih,
					ih.getPayByCustomer().getNumber());
		}

		sbuff = sbuff + formatString(hlp,30) + "|";

		hlp = "";


		if ( ih.getPayByCustomer().getCustomerBillingInfo() != null
				&& ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution() != null )
		{
			hlp = ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution().getLaundryBankAccount();

		}

		sbuff = sbuff + formatString(hlp,30) + "|"; 

		hlp = "";

		if ( laundryBank != null )
		{
			hlp =  getFormattedCreditorNumber( laundryBank.getInternalIdCode() );
		}

		// This field has no trailing separator, unlike the fields around it.
		sbuff = sbuff + formatString(hlp,8); 

		hlp = "";

		// A failure reading the billing comment is logged and the record is still written with an
		// empty comment.
		try
		{
			if ( ih.getPayByCustomer() != null )
			{
				hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getPayByCustomer().getID());
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}

		hlp = removeCrLF(hlp);

		sbuff = sbuff + formatString(hlp,300) + "|";           

		hlp = "";

		if (ih.getPayByCustomer() != null)
		{
			hlp = formatNumber(ih.getPayByCustomer().getInvoiceCopies(),1,false,false);
		}

		sbuff = sbuff + hlp; 

		// Each record ends with CR LF, independent of the platform line separator.
		sbuff = sbuff + "\r\n"; 

		return sbuff;
	}

	
	/**
	 * Returns the second element of a two-element result as the code line; any other result or an
	 * exception yields null.
	 */
	private String computeOCRLineForPayByCustomer(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, long payByCustomerNumber)
	{
		String               acceptGiroCodeLine = null;

		try
		{
			ArrayList  result    = acceptGiroReferenceProcedures.fillAcceptGiroFields(
					ih.getDebtor().getID(),
					ih.getPayThisAmount(),
					ih.getDebtor().getNumber(),
					payByCustomerNumber,
					ih.getCurrency().getID(),
					ih.getInvoiceDate()
			);

			if ( result != null  && result.size() == 2 )
			{

				acceptGiroCodeLine         = (String) result.get(1);

			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}

		return acceptGiroCodeLine;
	}

	/**
	 * Collects the invoices of the same pay-by customer; a header whose parent ID equals its own
	 * ID is a parent and is expanded into detail records for its children, any other header
	 * produces one detail record with no parent.
	 */
	private String getPayByListDetails(InvoiceHeader ih, ArrayList allInvoices, int envelopeNr)
	{
		ArrayList payByInvoices = new ArrayList();

		Iterator itp        = null;

		InvoiceHeader oih   = null; 

		if ( allInvoices != null && ih.getPayByCustomer() != null)
		{

			itp           = allInvoices.iterator();
			while (itp.hasNext())
			{
				oih = (InvoiceHeader) itp.next();
				if ( oih.getPayByCustomer() != null 
						&& oih.getPayByCustomer().getID() == ih.getPayByCustomer().getID() )
				{
					payByInvoices.add(oih);
				}
			}
		}

		if ( payByInvoices == null || payByInvoices.size() == 0 )
		{
			return "";
		}

		InvoiceHeader  child      = null; 
		Iterator       itc        = null;
		ArrayList      childs     = null; 

		itp = payByInvoices.iterator();
		StringBuilder  sbuffSB = new StringBuilder(); 

		while (itp.hasNext())
		{
			oih = (InvoiceHeader) itp.next();
			if (oih.getParentInvoiceHeaderID() == oih.getID())
			{
				childs = null;
				try
				{
					childs = pdInvoiceHeader.getAllChildsForPayByDeatilStralforsExport(oih.getParentInvoiceHeaderID());
				}
				catch (Exception ex)
				{
					// A failure loading children is logged with the invoice ID and that parent
					// then contributes no detail records.
					ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrChildInvoicesPayByDetails") + " " + "(" + res.getString("msgInvID") + " " + oih.getID() + ")"); 
					childs = null;
				}

				if ( childs != null && childs.size() != 0 )
				{
					itc    = childs.iterator();
					while (itc.hasNext())
					{
						child = (InvoiceHeader) itc.next();
						sbuffSB.append(getPayByDetailRecord(oih, child, envelopeNr));
					}
				}
			}
			else
			{
				sbuffSB.append(getPayByDetailRecord(null, oih, envelopeNr));
			}
		}

		return sbuffSB.toString();

	}

	private int  getMinWeek(ArrayList data)
	{
		return getMinMaxWeek(data, true);
	}

	private int  getMaxWeek(ArrayList data)
	{
		return getMinMaxWeek(data, false);
	}


	/**
	 * Weeks are compared as year*100+week so year boundaries order correctly, e.g. 2023 week 52 =
	 * 202352 is below 2024 week 1 = 202401; returns only the week part, and 0 for empty data.
	 */
	private int getMinMaxWeek(ArrayList data, boolean needMin)
	{
		if ( data == null || data.size() == 0 )
		{
			return 0;
		}

		int minYearWeek = 999999;
		int maxYearWeek = 0;
		int yearWeek    = 0;
		int minWeek     = 0;
		int maxWeek     = 0;

		CostCenterReport ccr = null;
		Iterator         it  = data.iterator();
		while (it.hasNext())
		{
			ccr = (CostCenterReport) it.next();
			yearWeek = ccr.getYear() * 100 + ccr.getWeek();
			if ( yearWeek > maxYearWeek )
			{
				maxYearWeek = yearWeek;
				maxWeek     = ccr.getWeek();
			}

			if ( yearWeek < minYearWeek )
			{
				minYearWeek = yearWeek;
				minWeek     = ccr.getWeek();
			}
		}

		if ( needMin )
		{
			return minWeek;
		}
		else
		{
			return maxWeek;
		}

	}

	/**
	 * Counts distinct year/week pairs, so several lines in the same week count once.
	 */
	private int getNumberOfWeeks(ArrayList data)
	{
		if ( data == null || data.size() == 0 )
		{
			return 0;
		}

		ArrayList weeks = new ArrayList();
		Integer   yearWeek = null;

		CostCenterReport ccr = null;
		Iterator         it  = data.iterator();
		while (it.hasNext())
		{
			ccr = (CostCenterReport) it.next();
			yearWeek = Integer.valueOf(ccr.getYear() * 100 + ccr.getWeek());
			if ( ! weeks.contains(yearWeek)  )
			{
				weeks.add(yearWeek);
			}
		}

		return weeks.size();
	}

	private String getYearWeekAsString(ArrayList data, int index, boolean needYear)
	{
		int yw = 0;
		if ( data != null && data.size() > index )
		{
			yw = ((Integer) data.get(index)).intValue();
		}

		String hlp = "";

		if ( yw != 0 )
		{
			hlp = formatNumber(yw, (needYear ? 4 : 2) , false, true );
		}

		return hlp;
	}

	private int getCostCenterReportYear(int index, ArrayList costReportLines)
	{
		return getCostCenterReportYearOrWeek(index,costReportLines, 0);
	}

	private int getCostCenterReportWeek(int index, ArrayList costReportLines)
	{
		return getCostCenterReportYearOrWeek(index,costReportLines, 1);
	}

	/**
	 * Index counts year/week groups, not lines: a new group starts whenever year or week differs
	 * from the previous line, so the list must be sorted by year and week or a week split apart is
	 * counted twice. Returns 0 when the index is past the last group.
	 */
	private int getCostCenterReportYearOrWeek(int index, ArrayList lines, int typeOfNeed)
	{
		if ( lines == null )
		{
			return 0;
		}
		boolean found = false;
		Iterator it  = lines.iterator();		
		CostCenterReport ccr = null;
		int cIdx  = -1;
		int prevYear = -1;
		int prevWeek = -1;
		while ( it.hasNext() && ! found)
		{
			ccr = (CostCenterReport) it.next();
			if ( prevYear != ccr.getYear() || prevWeek != ccr.getWeek() )
			{
				cIdx++;
				prevYear = ccr.getYear();
				prevWeek = ccr.getWeek();
			}

			if ( cIdx == index )
			{
				if ( typeOfNeed == 0 )
				{
					return ccr.getYear();	
				}
				else
				{
					return ccr.getWeek();
				}
			}
		}

		return 0;
	}

	private double getCostCenterReportQuantity(int year, int week, ArrayList costReportLines)
	{
		return getCostCenterReportQuantityOrAmount(year, week, costReportLines, false);
	}

	private double getCostCenterReportQuantityOrAmount(int year, int week, ArrayList costReportLines, boolean needAmount)
	{
		if ( costReportLines == null || costReportLines.size() == 0 )
		{
			return 0;
		}

		// A zero year or week means no such column, so the total is 0 instead of a match.
		if (year == 0 || week == 0)
		{
			return 0;
		}

		Iterator it = costReportLines.iterator();
		CostCenterReport ccr = null; 
		double qty = 0;
		while (it.hasNext())
		{
			ccr = (CostCenterReport) it.next();
			if ( ccr.getYear() == year && ccr.getWeek() == week )
			{
				qty += (needAmount ? ccr.getAmount() : ccr.getQuantity());
			}
		}

		return qty;
	}

	private String getLineDescription( InvoiceLine il, DeliveryScheme deliveryScheme )
	{
		String hlp = il.getDescription();
		if (hlp == null)
		{
			hlp = "";
		}

		if (il instanceof InvoiceLineProduct)
		{
			InvoiceLineProduct ilp = (InvoiceLineProduct) il;


			String hlp2 = "";

			hlp2  = getDescription( ilp.getSizeDefinition(), ilp.getInvoiceHeader().getDebtor().getLanguage() );

			// Size and finishing descriptions that are blank or just "-" are left out of the text.
			if (hlp2 != null && ! hlp2.trim().equals("") && ! hlp2.trim().equals("-") )
			{
				hlp = hlp + ", " + hlp2;  
			}

			hlp2  = getDescription( ilp.getFinishingMethod(), ilp.getInvoiceHeader().getDebtor().getLanguage() );

			if (hlp2 != null && ! hlp2.trim().equals("") && ! hlp2.trim().equals("-") )
			{
				hlp = hlp + ", " + hlp2;  
			}

		}

		return hlp;
	}

	private String getPackingNoteLineDescription( PackingNoteLine pnl, Language lang  )
	{
		// A custom description that is blank falls back to the product description.
		String hlp      = pnl.getCustomDesc();
		if ( hlp == null || "".equals(hlp.trim()) )
		{
			hlp = getDescription( pnl.getProduct(), lang );
		}


		String hlp2 = "";

		hlp2  = getDescription( pnl.getSizeDefinition(), lang );

		if (hlp2 != null && ! hlp2.trim().equals("") && ! hlp2.trim().equals("-") )
		{
			hlp = hlp + ", " + hlp2;  
		}

		hlp2  = getDescription( pnl.getFinishingMethod(), lang );

		if (hlp2 != null && ! hlp2.trim().equals("") && ! hlp2.trim().equals("-") )
		{
			hlp = hlp + ", " + hlp2;  
		}

		return hlp;
	}

	private String getInvoiceRemark(InvoiceHeader ih)
	{
		String     remark       = "";
		Date       currentDate  = new Date(System.currentTimeMillis());
		Date       minDate      = ih.getInvoiceBusinessUnit().getPlant().getInvoiceRemarkStartDate();
		Date       maxDate      = ih.getInvoiceBusinessUnit().getPlant().getInvoiceRemarkEndDate();

		// A missing end date leaves the remark period open-ended; the end date itself is excluded.
		if ( maxDate == null )
		{
			maxDate = ABSUtil.getABSMaxDate();
		}

		// the remark is only used while the current date lies within the plant's remark period
		if (  ABSUtil.compareSQLDates(minDate,currentDate) <= 0 
				&& ABSUtil.compareSQLDates(currentDate,maxDate) <  0  )
		{
			try
			{
				remark       = pdInvoiceHeader.getGeneralInvoiceRemark(ih.getID());
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}

		}

		return removeCrLF(remark);
	}

	private String getDescription(PersistentObjectDesc obj, Language lang)
	{
		if ( obj == null )
		{
			return "";
		}

		if ( obj.getDescription(lang) == null || obj.getDescription(lang).getDescription() == null )
		{
			return "";
		}

		return obj.getDescription(lang).getDescription();
	}


	/**
	 * Spaces are removed and the code is formatted as an 8-digit number; a non-numeric code gives
	 * an empty string.
	 */
	private String getFormattedCreditorNumber(String internalIdCode)
	{

		if ( internalIdCode == null || internalIdCode.trim().equals("") )
		{
			return "";
		}

		String hlp = internalIdCode;

		hlp = removeSpaces(hlp);

		long nr    = 0;

		try
		{
			nr = Long.parseLong(hlp);
			hlp = formatNumber(nr, 8, true, false);
		}
		catch(NumberFormatException nfe)
		{
			nr = 0;
			return "";
		}

		return hlp;
	}

	public static String getFormattedInvoiceNumber(InvoiceHeader ih)
	{
		return getFormattedInvoiceNumber(ih, false);
	}

	protected static String getFormattedInvoiceNumber(InvoiceHeader ih, boolean isChildInvoiceInAdvance)
	{
		return getFormattedInvoiceNumber(ih, getInvoiceTypeStr(ih, isChildInvoiceInAdvance) );
	}

	private static String getFormattedInvoiceNumber(InvoiceHeader ih, String invoiceType)
	{
		String hlp       = getNumberFormatted(ih.getInvoiceNumber(),false);

		hlp       = hlp + "-" + invoiceType;

		return hlp;
	}

	/**
	 * With noDash set, a dash is inserted after the third digit, e.g. 1234567 becomes 123-4567.
	 */
	private static String getNumberFormatted(long number, boolean noDash)
	{
		String hlp       = formatNumber(number, 90, false,false).trim();

		if ( noDash && hlp.length() > 3 )
		{
			hlp = hlp.substring(0,3) + "-" + hlp.substring(3,hlp.length());
		}

		return hlp;
	}


	// builds the three-letter code: invoice type, form layout and invoicing frequency period
	private static String getInvoiceTypeStr(InvoiceHeader ih, boolean isChildInvoiceInAdvance)
	{
		String type      = "";

		if ( isDirectInvoice(ih) )
		{
			type = "D";
		}
		else
		{
			if ( isInvoiceInAdvance(ih) || isChildInvoiceInAdvance )
			{
				type = "A";
			}
			else
			{
				type = "B";
			}   
		}

		String layout    = "";

		// A negative parent ID gives layout "E"; a parent with layout code "2" gives "F"; every
		// other header gives "K".
		if ( ih.getParentInvoiceHeaderID() < 0 )
		{
			layout = "E";
		}
		else
		{
			if ( ih.getParentInvoiceHeaderID() == ih.getID() 
					&& ih.getFormLayoutCode() != null
					&& ih.getFormLayoutCode().equals("2")
			)
			{
				layout = "F";
			}
			else
			{
				layout = "K";
			}
		}

		String frqPeriod = "";

		final int frqNr  =  ih.getInvoiceFrequency().getInvoiceFrequencyNumber();  

		switch (frqNr)
		{
		case 0:
		case 200:
			frqPeriod = "D";
			break;
		case 10:
		case 20:
		case 30:
		case 40:
		case 45:
			frqPeriod = "U";
			break;
		case 60:
		case 130:			
			frqPeriod = "K";
			break;

		case 70:
		case 160:
			frqPeriod = "H";
			break;

		case 80:
		case 170:
			frqPeriod = "\u00c5";
			break;

		// The amount total is built from per-invoice values rounded to 2 decimals before summing;
		// the tax is the rounded pay amount minus the rounded net amount, so net plus tax always
		// equals the pay total in the record. Example: 10.004 and 10.004 give 20.00, not 20.01.
		case 110:
		case 140:
			frqPeriod = "M";
			break;

		// Frequencies not listed give a blank period letter so the code stays three characters
		// long.
		default:
			frqPeriod = " ";
			break;
		}


		return type + layout + frqPeriod;

	}

}
