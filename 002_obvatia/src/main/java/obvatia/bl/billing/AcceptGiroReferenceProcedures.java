/*
 * Builds the payment reference and code line for an invoice's payment slip in one of five numbered
 * layouts, chosen by the plant's ACCEPTGIROFORMAT setting. The inputs are the debtor's bank data,
 * the debtor and invoice numbers, the pay amount, the currency and the invoice date. The overloads
 * that take an InvoiceHeader pull these values from it, run the core builder, write both strings
 * back and can store them through pdInvoiceHeader. Plant-level state is either read per call by
 * the listener overload or stored by loadDefaultsOnce, and the six-argument overload relies on
 * what loadDefaultsOnce stored. Warnings go through addToLog to an optional log file and progress
 * listener, and only when a resource bundle is given.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class AcceptGiroReferenceProcedures implements MethodObject {
	/**
	 * Separator placed after the ">71<" prefix in format 3, which is why that format's check digit
	 * skips the first five characters.
	 */
	private static final String SP = " ";
	/**
	 * Session captured when this prototype-scoped instance is created; the listener overload and
	 * the no-argument loadDefaultsOnce read the current business unit's plant from it.
	 */
	private Session session = AppServer.getCurrentSession();
	
	/**
	 * This and the next three data-access fields are used as follows: invoice headers store the
	 * filled fields, bank institutions supply the debtor's banks and the default laundry bank, and
	 * plant and country load the plant's country and its default currency.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDBankInstitution pdBankInstitution;
	private IPDPlant pdPlant;
	private IPDCountry pdCountry;
	
	//cached default laundry bank:
	private BankInstitution defaultBankInstitution = null;

	/**
	 * Module flag handed to pdInvoiceHeader when fields are stored. It holds whatever the last
	 * listener-overload or loadDefaultsOnce call found, and stays false before either runs or when
	 * the module check throws.
	 */
	private boolean hasEXTINVOICESTRALFORS = false;
	/**
	 * Format and currency stored by loadDefaultsOnce and read only by the six-argument overload.
	 * Before loadDefaultsOnce runs the format is 0, which falls to the default case and yields two
	 * empty strings.
	 */
	private int defaultAcceptGiroFormat;
	private Currency defaultPlantCurrency;
	
	/**
	 * Loads lazily: the first call selects bank institutions filtered on defaultLaundryBank with
	 * value "Y" and keeps the first one. When none is found the field stays null, so each later
	 * call repeats the query.
	 */
	private BankInstitution getDefaultBankInstitution() throws ServerArchipelException {
		if (defaultBankInstitution == null) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("defaultLaundryBank", 1, "Y", 9);
			ArrayList<BankInstitution> al = pdBankInstitution.getCollection(sc);
			if (al != null && al.size() > 0)
				defaultBankInstitution = al.get(0);
		}
		return defaultBankInstitution;
	}
	
	/**
	 * Reads the current plant's country, default currency, EXTINVOICESTRALFORS module flag and
	 * ACCEPTGIROFORMAT setting, then fills and stores the invoice's fields with no log file. A
	 * failed module check counts as false and is only logged. A failed setting read falls back to
	 * format 0, giving empty strings, and reports the bundle's message to the listener.
	 */
	public void fillAcceptGiroFields(ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, 
										InvoiceHeader ih) throws ServerArchipelException {
		pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
		Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
		pdCountry.loadInfo(plantCountry);
		Currency plantCurrency = plantCountry.getDefaultCurrency();
		hasEXTINVOICESTRALFORS = false;
		try {
			hasEXTINVOICESTRALFORS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EXTINVOICESTRALFORS");
		} catch (Exception ex) { hasEXTINVOICESTRALFORS = false; ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check EXTINVOICESTRALFORS module!");}
		int acceptGiroFormat = 0;
		try {
			acceptGiroFormat = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ACCEPTGIROFORMAT");
		} catch (Exception e1) { acceptGiroFormat = 0; proxyPL.setMessage(res.getString("msgError_getting_ACCEPTGIROFORMAT"));}
		try {
			// An IOException from logging is handed to the server exception handler here instead
			// of propagating to the caller.
			fillAcceptGiroFields(res, ih, acceptGiroFormat, proxyPL, null, plantCurrency);
		} catch (IOException ioe) { ExceptionHandlerServer.handle(ioe); }
	}
	
	/**
	 * Same as the next overload but with no progress listener, so messages reach only the log
	 * file.
	 */
	public void fillAcceptGiroFields(ABSResourceBundle res, InvoiceHeader ih, int acceptGiroFormat,
			ScheduledProcessLogFile logProcessing, Currency plantCurrency) 
														throws ServerArchipelException, IOException {
		fillAcceptGiroFields(res, ih, acceptGiroFormat, 
				null, logProcessing, plantCurrency);
	}	
	
	/**
	 * Fills the fields and always stores them, passing updateDatabase as true.
	 */
	public void fillAcceptGiroFields(ABSResourceBundle res, InvoiceHeader ih, int acceptGiroFormat, 
			ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Currency plantCurrency) 
					throws ServerArchipelException, IOException {
		fillAcceptGiroFields(res, ih, acceptGiroFormat, 
									proxyPL, logProcessing, plantCurrency, true);
		
	}
	/**
	 * Fill the Accept giro fields of an InvoiceHeader from its debtor, amount, number, currency and date
	 * @param ih InvoiceHeader object to be filled with Accept giro fields
	 * @param acceptGiroFormat format of the reference and code line
	 * @param proxyPL progress listener for messages, can be null
	 * @param logProcessing log file for messages, can be null
	 * @param plantCurrency currency of the plant
	 * @param updateDatabase whether to store the filled fields
	 * @throws ServerArchipelException 
	 * @throws IOException 
	 */
	public void fillAcceptGiroFields(ABSResourceBundle res, InvoiceHeader ih, int acceptGiroFormat, 
					ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Currency plantCurrency,
					boolean updateDatabase) 
							throws ServerArchipelException, IOException {
		ArrayList result = fillAcceptGiroFields(res, acceptGiroFormat, 
				proxyPL, logProcessing, plantCurrency, ih.getDebtor().getID(), 
				ih.getPayThisAmount(), ih.getDebtor().getNumber(), ih.getInvoiceNumber(), ih.getCurrency().getID(),
				ih.getInvoiceDate());
		String acceptGiroReference = "" ,acceptGiroCodeLine = "";
		// The core method always returns two entries, so this check only guards against a null
		// result. For formats 3 and 4 entry 0 is null, so the invoice's reference is set to null.
		if (result != null && result.size() == 2) {
			acceptGiroReference = (String) result.get(0);
			acceptGiroCodeLine = (String) result.get(1);
		}
		
		ih.setAcceptGiroReference(acceptGiroReference);
		ih.setAcceptGiroCodeLine(acceptGiroCodeLine);
		// Storage passes the module flag field, so its value comes from the most recent
		// listener-overload or loadDefaultsOnce call on this instance.
		if (updateDatabase) {
			pdInvoiceHeader.fillInvoiceExtraInfoForAcceptGiro(ih, hasEXTINVOICESTRALFORS);
		}
	}
	
	/**
	 * Core builder; entry 0 of the returned list is the reference and entry 1 is the code line.
	 * Every warning is guarded by res being non-null, so a null bundle builds silently.
	 */
	public ArrayList fillAcceptGiroFields(ABSResourceBundle res, int acceptGiroFormat, 
			ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Currency plantCurrency,
			long debtorID, double invoicePayThisAmount, long debtorNumber, long invoiceNumber, 
			long invoiceCurrencyID, Date invoiceDate) throws ServerArchipelException, IOException {
		String acceptGiroReference, acceptGiroCodeLine; //output
		acceptGiroReference = "";
		acceptGiroCodeLine = "";
		
		String msg = null; //for error message
		// A bank ID of 0 or less means the debtor has no laundry bank, which leaves lndryBank
		// null.
		long bankID = pdBankInstitution.getDebtorLaundryBankInstitution(debtorID);
		BankInstitution lndryBank = null;
		if (bankID > 0) {
			lndryBank = new BankInstitution(bankID);
			pdBankInstitution.loadInfo(lndryBank);
		} 
		// Only formats 3 and 4 replace a missing or non-laundry bank with the default laundry
		// bank. Other formats keep the debtor's bank as loaded, even when it is not flagged as a
		// laundry bank.
		if (lndryBank == null || !lndryBank.isLaundryBank()) { //if bank is not laundry bank
			if (acceptGiroFormat == 3 || 
				acceptGiroFormat == 4) 
				lndryBank = getDefaultBankInstitution();
		} 
		String lndryBnkInternalIDCode = "";
		String lndryBankAccount = "";

		// Without any bank, zero placeholders are used: seven zeros for format 5, whose reference
		// takes a seven-character bank code, and six zeros otherwise, plus an eight-zero account.
		if (lndryBank == null) {
			if (res != null) {
                msg = res.getString("msgLaundryBank");
				addToLog(logProcessing, proxyPL, msg);
			}
			if (acceptGiroFormat==5) lndryBnkInternalIDCode = "0000000";
			else lndryBnkInternalIDCode = "000000";
			lndryBankAccount = "00000000";
		} else {
			lndryBnkInternalIDCode = lndryBank.getInternalIdCode();
			if (lndryBank.getLaundryBankAccount() != null)
				lndryBankAccount = lndryBank.getLaundryBankAccount();
			else lndryBankAccount = "00000000";
		}
		// The bank code is cut to its first 6 or 7 characters and then left-padded with zeros. For
		// example, "12345" becomes "012345" and "0012345", while "12345678" becomes "123456" and
		// "1234567".
		String lndryBnkInternalIDCode6 = lndryBnkInternalIDCode;
		if (lndryBnkInternalIDCode6.length() > 6) lndryBnkInternalIDCode6 = lndryBnkInternalIDCode6.substring(0, 6);
		lndryBnkInternalIDCode6 = ABSUtil.LeftPad(lndryBnkInternalIDCode6, 6, '0');
		String lndryBnkInternalIDCode7 = lndryBnkInternalIDCode;
		if (lndryBnkInternalIDCode7.length() > 7) lndryBnkInternalIDCode7 = lndryBnkInternalIDCode7.substring(0, 7);
		lndryBnkInternalIDCode7 = ABSUtil.LeftPad(lndryBnkInternalIDCode7, 7, '0');

		boolean hasOnlyNumbers = true;
		String processedString = "";
		// The amount times 100 is rounded to zero decimals: 125.50 gives 12550 and the string
		// "12550".
		double payAmt = ABSUtil.round(invoicePayThisAmount*100.0, 0);
		long intPart = Double.valueOf(payAmt).longValue();
		String intPartS = String.valueOf(intPart);
		// The debtor's ordinary bank is looked up for every format, but only formats 1, 2 and 5
		// use its ID code. When that bank is absent, the code stays nine zeros.
		BankInstitution debtorBank = pdBankInstitution.getDebtorBankInstitution(debtorID);
		String bankIDCode = "000000000";
		String hlpStr = "";
		
		switch (acceptGiroFormat) {
			// Format 1 reference: the 6-digit bank code, the debtor number as 12 digits, the
			// invoice number as 8 digits and one check digit, 27 characters in all.
			case 1 : {
				acceptGiroReference = lndryBnkInternalIDCode6;
				
				//debtorNumber, 12
					String billToNr = String.valueOf(debtorNumber);
					// Numbers that are too long keep their rightmost digits and trigger a warning:
					// debtor 1234567890123 becomes "234567890123".
					if (billToNr.length() > 12) {
						billToNr = billToNr.substring(billToNr.length()-12, billToNr.length());
						if (res != null) {
                            msg = res.getString("msgCustomerNumber") + " " + debtorNumber + " " + 
										res.getString("msgAcceptGiroReference");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroReference += ABSUtil.LeftPad(billToNr, 12, '0');	
				
				//invoiceNumber, 8 digits:
					String invNr = String.valueOf(invoiceNumber);
					if (invNr.length() > 8) {
						invNr = invNr.substring(invNr.length()-8, invNr.length());
						if (res != null) {
                            msg = res.getString("msgInvoiceNumber") + " " + 
										invoiceNumber + " " + res.getString("msgAcceptGiroReference");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroReference += ABSUtil.LeftPad(invNr, 8, '0');
				
				// hasOnlyNumbers returns a Boolean and a processed string. A non-digit or empty
				// result only logs a warning; the check digit is appended anyway.
				ArrayList onlyNumbers = ABSUtil.hasOnlyNumbers(acceptGiroReference, false);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				processedString = (String) onlyNumbers.get(1);
				if (!hasOnlyNumbers || (processedString == null || processedString.length() == 0)) {
					if (res != null) {
                        msg = res.getString("msgCheckDigit");
						addToLog(logProcessing, proxyPL, msg);
					}
				}
								
				acceptGiroReference += ABSUtil.getCheckDigit(acceptGiroReference);
				
				// The code line opens with "01" when the invoice is in the plant currency and with
				// "21" otherwise.
				acceptGiroCodeLine = "01"; //invoice in plant currency
				if (invoiceCurrencyID != plantCurrency.getID()) acceptGiroCodeLine = "21";
			
				/* Payment amount, 10 digits */				
					if (intPartS.length() > 10) {
						intPartS = intPartS.substring(0, 10);
						if (res != null) {
                            msg = res.getString("msgPayThisAmount") + " " + 
										(ABSUtil.round(invoicePayThisAmount*100.0, 0)) + " " + res.getString("msgAcceptGiroCodeLine");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroCodeLine += ABSUtil.LeftPad(intPartS, 10, '0');
				onlyNumbers = ABSUtil.hasOnlyNumbers(acceptGiroCodeLine, false);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				processedString = (String) onlyNumbers.get(1);
				if (!hasOnlyNumbers || (processedString == null || processedString.length() == 0)) {
					if (res != null) {
                        msg = res.getString("msgCheckDigit1");
						addToLog(logProcessing, proxyPL, msg);
					}
				}				
				// The check digit covers the 12-character currency-and-amount prefix, and then
				// ">", the full reference and "+ " follow it.
				acceptGiroCodeLine += ABSUtil.getCheckDigit(acceptGiroCodeLine);
				acceptGiroCodeLine += ">";				
				acceptGiroCodeLine += acceptGiroReference;				
				acceptGiroCodeLine += "+ ";
				
				// Hyphens are removed and a code longer than nine characters is cut to its first
				// nine. When the code is shorter, the missing number of zeros replaces the first
				// hyphen of the original code and the other hyphens are dropped: "123-4567" strips
				// to seven characters, so "00" replaces the hyphen, giving "123004567". A code
				// without hyphens is left-padded instead.
				if (debtorBank != null) bankIDCode = debtorBank.getIdCode();
				hlpStr = bankIDCode.replaceAll("-", "");				
				if (hlpStr.length() > 9) hlpStr = hlpStr.substring(0, 9);				
				if (hlpStr.length() < 9) {
					StringBuilder hlp2 = new StringBuilder();						
					// hlp2 starts with one zero and the loop adds v minus one more, so it holds
					// exactly v zeros and the result is nine characters long.
					ABSUtil.concatenateStringsToStringBuilder(hlp2, new String[] {"0"});
					int v = 9 - hlpStr.length();
					for (int w=1; w<v; w++) ABSUtil.concatenateStringsToStringBuilder(hlp2, new String[] {"0"});
					hlpStr = bankIDCode.replaceFirst("-", hlp2.toString());
					hlpStr = hlpStr.replaceAll("-", "");
				}
				// The code line ends with the 9-digit debtor bank code and ">".
				acceptGiroCodeLine += ABSUtil.LeftPad(hlpStr, 9, '0');
				acceptGiroCodeLine += ">";
				break;
			}
			// Format 2 reference: the 6-digit bank code, the invoice date as day, month and
			// four-digit year, the invoice number as 6 digits, the debtor number as 6 digits and a
			// check digit, 27 characters in all; the code line is built as in format 1.
			case 2 : {
				acceptGiroReference = lndryBnkInternalIDCode6;
				SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
				
				acceptGiroReference += df.format(invoiceDate);
				
				//Invoice Number, 6 digits:
					String invNr = String.valueOf(invoiceNumber);
					if (invNr.length() > 6) {
						invNr = invNr.substring(invNr.length()-6, invNr.length());
						if (res != null) {
                            msg = res.getString("msgInvoiceNumber") + " " + 
										invoiceNumber + " " + res.getString("msgAcceptGiroReference");							
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroReference += ABSUtil.LeftPad(invNr, 6, '0');
				//debtorNumber, 6
					String billToNr = String.valueOf(debtorNumber);
					if (billToNr.length() > 6) {
						billToNr = billToNr.substring(billToNr.length()-6, billToNr.length());
						if (res != null) {
                            msg = res.getString("msgCustomerNumber") + " " + debtorNumber + " " + 
										res.getString("msgAcceptGiroReference");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroReference += ABSUtil.LeftPad(billToNr, 6, '0');	
				
				ArrayList onlyNumbers = ABSUtil.hasOnlyNumbers(acceptGiroReference, false);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				processedString = (String) onlyNumbers.get(1);
				if (!hasOnlyNumbers || (processedString == null || processedString.length() == 0)) {
					if (res != null) {
                        msg = res.getString("msgCheckDigit");
						addToLog(logProcessing, proxyPL, msg);
					}
				}
								
				acceptGiroReference += ABSUtil.getCheckDigit(acceptGiroReference);
				acceptGiroCodeLine = "01"; //invoice in plant currency
				if (invoiceCurrencyID != plantCurrency.getID()) acceptGiroCodeLine = "21";
			
				/* Payment amount, 10 digits */				
					if (intPartS.length() > 10) {
						intPartS = intPartS.substring(0, 10);
						if (res != null) {
                            msg = res.getString("msgPayThisAmount") + " " + 
										(ABSUtil.round(invoicePayThisAmount*100.0, 0)) + " " + res.getString("msgAcceptGiroCodeLine");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroCodeLine += ABSUtil.LeftPad(intPartS, 10, '0');
				onlyNumbers = ABSUtil.hasOnlyNumbers(acceptGiroCodeLine, false);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				processedString = (String) onlyNumbers.get(1);
				if (!hasOnlyNumbers || (processedString == null || processedString.length() == 0)) {
					if (res != null) {
                        msg = res.getString("msgCheckDigit1");
						addToLog(logProcessing, proxyPL, msg);
					}
				}				
				acceptGiroCodeLine += ABSUtil.getCheckDigit(acceptGiroCodeLine);
				acceptGiroCodeLine += ">";				
				acceptGiroCodeLine += acceptGiroReference;				
				acceptGiroCodeLine += "+ ";
				
				if (debtorBank != null) bankIDCode = debtorBank.getIdCode();
				hlpStr = bankIDCode.replaceAll("-", "");				
				if (hlpStr.length() > 9) hlpStr = hlpStr.substring(0, 9);				
				if (hlpStr.length() < 9) {
					// Same zero-filling as in format 1, using a buffer seeded with one zero.
					StringBuffer hlp2 = new StringBuffer("0");						
					int v = 9 - hlpStr.length();
					for (int w=1; w<v; w++) hlp2.append("0");
					hlpStr = bankIDCode.replaceFirst("-", hlp2.toString());
					hlpStr = hlpStr.replaceAll("-", "");
				}
				acceptGiroCodeLine += ABSUtil.LeftPad(hlpStr, 9, '0');
				
				acceptGiroCodeLine += ">";
				break;
			}
			// Format 3 has a null reference and ignores the amount and currency. Its code line is
			// ">71< ", the debtor number as 8 digits, the invoice number as 6, a getCheckDigitDK
			// digit over those 14 digits, "+", the laundry bank account as 8 characters and "<".
			case 3 : {
		        acceptGiroReference = null;
		        acceptGiroCodeLine = ">71<";
		        acceptGiroCodeLine += SP;

				//Debtor number, 8 digits
					String billToNr = String.valueOf(debtorNumber);
					if (billToNr.length() > 8) {
						billToNr = billToNr.substring(billToNr.length()-8, billToNr.length());
						if (res != null) {
                            msg = res.getString("msgCustomerNumber") + " " + 
										debtorNumber + " " + res.getString("msgAcceptGiroCodeLine");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroCodeLine += ABSUtil.LeftPad(billToNr, 8, '0');

				//Invoice Number, 6 digits:
					String invNr = String.valueOf(invoiceNumber);
					if (invNr.length() > 6) {
						invNr = invNr.substring(invNr.length()-6, invNr.length());
						if (res != null) {
                            msg = res.getString("msgInvoiceNumber") + " " + 
										invoiceNumber + " " + res.getString("msgAcceptGiroCodeLine");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroCodeLine += ABSUtil.LeftPad(invNr, 6, '0');

				//check digit over the part after the ">71< " prefix
				ArrayList onlyNumbers = ABSUtil.hasOnlyNumbers(acceptGiroCodeLine.substring(5, acceptGiroCodeLine.length()), false);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				processedString = (String) onlyNumbers.get(1);
				if (!hasOnlyNumbers || (processedString == null || processedString.length() == 0)) {
					if (res != null) {
                        msg = res.getString("msgCheckDigit1");
						addToLog(logProcessing, proxyPL, msg);
					}
				}
				acceptGiroCodeLine += ABSUtil.getCheckDigitDK(acceptGiroCodeLine.substring(5, acceptGiroCodeLine.length()));
				acceptGiroCodeLine += "+";
				// The account is cut to its first 8 characters and left-padded; with no bank it is
				// "00000000".
				hlpStr = lndryBankAccount;
				if (hlpStr.length() > 8) hlpStr = hlpStr.substring(0, 8);
				acceptGiroCodeLine += ABSUtil.LeftPad(hlpStr, 8, '0');
				acceptGiroCodeLine += "<";
				break;
			}
			// Format 4 also has a null reference. Its code line is "+71<", the invoice number as
			// 14 digits, a getCheckDigitDK2 digit over those digits, " +", the laundry bank code
			// as 8 digits and "<".
			case 4 : {
		        acceptGiroReference = null;
		        acceptGiroCodeLine = "+71<";
					/* Invoice number, 14 digits */
					String invNr = String.valueOf(invoiceNumber);
					if (invNr.length() > 14) {
						invNr = invNr.substring(invNr.length()-14, invNr.length());
						if (res != null) {
                            msg = res.getString("msgInvoiceNumber") + " " + 
										invoiceNumber + " " + res.getString("msgAcceptGiroCodeLine");							
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroCodeLine += ABSUtil.LeftPad(invNr, 14, '0');
				//check digit over the part after the "+71<" prefix
				ArrayList onlyNumbers = ABSUtil.hasOnlyNumbers(acceptGiroCodeLine.substring(4, acceptGiroCodeLine.length()), false);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				processedString = (String) onlyNumbers.get(1);
				// Unlike the other formats, a failed digit check here puts a space where the check
				// digit would go instead of computing one.
				if (!hasOnlyNumbers || (processedString == null || processedString.length() == 0)) {
					if (res != null) {
                        msg = res.getString("msgCheckDigit1");
						addToLog(logProcessing, proxyPL, msg);
					}
					acceptGiroCodeLine += ' ';
				} else acceptGiroCodeLine += ABSUtil.getCheckDigitDK2(acceptGiroCodeLine.substring(4, acceptGiroCodeLine.length()));
				acceptGiroCodeLine += " +";
				hlpStr = lndryBnkInternalIDCode;
				if (hlpStr.length() > 8) hlpStr = hlpStr.substring(0, 8);
				// A bank code that fails this check is logged and replaced by eight zeros. With no
				// bank, the "000000" placeholder passes and pads to "00000000".
				onlyNumbers = ABSUtil.hasOnlyNumbers(hlpStr, true);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				if (hasOnlyNumbers) acceptGiroCodeLine += ABSUtil.LeftPad(hlpStr, 8, '0');
				else {
					if (res != null) {
	                    msg = res.getString("msgLaundryBank");
						addToLog(logProcessing, proxyPL, msg);
					}
					acceptGiroCodeLine += ABSUtil.LeftPad("0", 8, '0');
				}
				acceptGiroCodeLine += "<";
				break;
			}
			// Format 5 reference: the 7-digit bank code, a fixed "4", the debtor number as 8
			// digits, the invoice number as 10 and a check digit, 27 characters in all; the code
			// line follows format 1.
			case 5 : {
				acceptGiroReference = lndryBnkInternalIDCode7;
				acceptGiroReference += "4";
				
				//debtorNumber, 8
					String billToNr = String.valueOf(debtorNumber);
					if (billToNr.length() > 8) {
						billToNr = billToNr.substring(billToNr.length()-8, billToNr.length());
						if (res != null) {
                            msg = res.getString("msgCustomerNumber") + " " + debtorNumber + " " + res.getString("msgAcceptGiroReference");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroReference += ABSUtil.LeftPad(billToNr, 8, '0');
				
				//invoiceNumber, 10 digits:
					String invNr = String.valueOf(invoiceNumber);
					if (invNr.length() > 10) {
						invNr = invNr.substring(invNr.length()-10, invNr.length());
						if (res != null) {
                            msg = res.getString("msgInvoiceNumber") + " " + invoiceNumber + " " + res.getString("msgAcceptGiroReference");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroReference += ABSUtil.LeftPad(invNr, 10, '0');
				
				ArrayList onlyNumbers = ABSUtil.hasOnlyNumbers(acceptGiroReference, false);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				processedString = (String) onlyNumbers.get(1);
				if (!hasOnlyNumbers || (processedString == null || processedString.length() == 0)) {
					if (res != null) {
                        msg = res.getString("msgCheckDigit");
						addToLog(logProcessing, proxyPL, msg);
					}
				}
								
				acceptGiroReference += ABSUtil.getCheckDigit(acceptGiroReference);
				
				acceptGiroCodeLine = "01"; //invoice in plant currency
				if (invoiceCurrencyID != plantCurrency.getID()) acceptGiroCodeLine = "21";
			
				/* Payment amount, 10 digits */				
					if (intPartS.length() > 10) {
						intPartS = intPartS.substring(0, 10);
						if (res != null) {
                            msg = res.getString("msgPayThisAmount") + " " + 
										(ABSUtil.round(invoicePayThisAmount*100.0, 0)) + " " + res.getString("msgAcceptGiroCodeLine");
							addToLog(logProcessing, proxyPL, msg);
						}
					}
				acceptGiroCodeLine += ABSUtil.LeftPad(intPartS, 10, '0');
				onlyNumbers = ABSUtil.hasOnlyNumbers(acceptGiroCodeLine, false);
				hasOnlyNumbers = ((Boolean) onlyNumbers.get(0)).booleanValue();
				processedString = (String) onlyNumbers.get(1);
				if (!hasOnlyNumbers || (processedString == null || processedString.length() == 0)) {
					if (res != null) {
                        msg = res.getString("msgCheckDigit1");
						addToLog(logProcessing, proxyPL, msg);
					}
				}				
				acceptGiroCodeLine += ABSUtil.getCheckDigit(acceptGiroCodeLine);
				acceptGiroCodeLine += ">";				
				acceptGiroCodeLine += acceptGiroReference;				
				acceptGiroCodeLine += "+ ";
				
				if (debtorBank != null) bankIDCode = debtorBank.getIdCode();
				hlpStr = bankIDCode.replaceAll("-", "");				
				if (hlpStr.length() > 9) hlpStr = hlpStr.substring(0, 9);				
				if (hlpStr.length() < 9) {
					StringBuilder hlp2 = new StringBuilder("0");						
					int v = 9 - hlpStr.length();
					for (int w=1; w<v; w++) hlp2.append("0");
					hlpStr = bankIDCode.replaceFirst("-", hlp2.toString());
					hlpStr = hlpStr.replaceAll("-", "");
				}
				acceptGiroCodeLine += ABSUtil.LeftPad(hlpStr, 9, '0');
				acceptGiroCodeLine += ">";
				break;
			}
			// Unrecognised formats, including 0 from a failed setting read, leave both strings
			// empty.
			default:
				break;
		}

		// The list always has exactly two entries in this order, which the InvoiceHeader overload
		// relies on.
		ArrayList result = new ArrayList();
		result.add(acceptGiroReference);
		result.add(acceptGiroCodeLine);
		
		return result;
	}

	/**
	 * Sends the message to each non-null target. A ServerArchipelException from the log file is
	 * only logged, while an IOException from it propagates to the caller.
	 */
	private void addToLog(ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL, String message) throws IOException {
		if (logProcessing != null) {
			try {
				logProcessing.addMessageLinePlusNewLine(message);
			} catch (ServerArchipelException ex) { ExceptionHandlerServer.handleWithLogOnly(ex, "");}
		}
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
	}
	
	/**
	 * Loads the defaults for the plant of the current business unit.
	 * @throws ServerArchipelException 
	 */
	public void loadDefaultsOnce() throws ServerArchipelException {
		// Uses the plant of the session's current business unit.
		loadDefaultsOnce(session.getCurrentBusinessUnit().getPlant());
	}
	
	/**
	 * Each call reloads and overwrites the stored format, module flag and plant currency. A failed
	 * setting read leaves format 0 and a failed module check leaves the flag false; both failures
	 * are only logged.
	 */
	public void loadDefaultsOnce(Plant plant) throws ServerArchipelException {
		pdPlant.loadInfo(plant);
		defaultAcceptGiroFormat = 0;
		try {
			defaultAcceptGiroFormat = AppServer.getInstance().getIntSettingValue(plant, "ACCEPTGIROFORMAT");
		} catch (Exception e1) { defaultAcceptGiroFormat = 0; ExceptionHandlerServer.handleWithLogOnly(e1, "Fail to determine ACCEPTGIROFORMAT system setting!");}
		hasEXTINVOICESTRALFORS = false;
		try {
			hasEXTINVOICESTRALFORS = AppServer.getInstance().hasModule(plant.getCode(), "EXTINVOICESTRALFORS");
		} catch (Exception ex) { hasEXTINVOICESTRALFORS = false; ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check EXTINVOICESTRALFORS module!");}
		Country plantCountry = plant.getCountry();
		pdCountry.loadInfo(plantCountry);
		defaultPlantCurrency = plantCountry.getDefaultCurrency();
		
	}
	
	/**
	 * Uses the defaults set by loadDefaultsOnce, without logging.
	 * @throws ServerArchipelException 
	 * @throws IOException 
	 */
	public ArrayList fillAcceptGiroFields(long debtorID, double invoicePayThisAmount, 
						long debtorNumber, long invoiceNumber, long invoiceCurrencyID, Date invoiceDate) 
											throws ServerArchipelException, IOException {
		// Passes no bundle, listener or log file, so nothing is reported, and uses the format and
		// currency stored by loadDefaultsOnce.
		return fillAcceptGiroFields(null, defaultAcceptGiroFormat, 
						null, null, defaultPlantCurrency, debtorID, invoicePayThisAmount, 
						debtorNumber, invoiceNumber, invoiceCurrencyID, invoiceDate);
	}
}
