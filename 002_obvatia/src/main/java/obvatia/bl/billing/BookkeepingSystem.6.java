package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Debtor;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.customer.IPDSalesArea;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The prototype scope gives each request its own instance, because this object holds per-export
 * state such as isLBS and a mutable DecimalFormat.
 */
@Service
@Scope(value = "prototype")
public class BookkeepingSystem implements MethodObject{

	protected static char SEPARATOR = ';';
	
	protected IPDAddress pdAddress;
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDBankInstitution pdBankInstitution;
	protected IPDContactPerson pdContactPerson;
	protected IPDCurrency pdCurrency;
	protected IPDCustomer pdCustomer;
	protected IPDCountry pdCountry;
	protected IPDMarketSegment pdMarketSegment;
	protected IPDSalesArea pdSalesArea;
	protected IPDEmployee pdEmployee;
	protected DecimalFormat floatFormat; 
	
	// only type 2 exports the payment discount percentages
	protected int creditSqueezeType;
	private boolean isLBS; 
	protected int internalBusinessUnit;	
	
	/**
	 * Builds one semicolon-separated export line for a debtor. Every field is always emitted, even
	 * when empty, so the column count depends only on rowInfo and internalBusinessUnit. The
	 * loadInfo calls run before the fields are read, and any of the referenced objects assumed
	 * non-null here throws a NullPointerException.
	 */
	protected String getDebtorAsString(Debtor debtor, boolean exportLegacyCode, ArrayList rowInfo) throws ServerArchipelException {
		if (debtor.getCustomerBillingInfo().getInvoiceAddress() != null) {
			pdAddress.loadInfo(debtor.getCustomerBillingInfo().getInvoiceAddress());
		}
		pdMarketSegment.loadInfo(debtor.getMarketSegment());
		pdBusinessUnit.loadInfo(debtor.getDefaultBU());
		pdCountry.loadInfo(debtor.getCountry());
		pdCurrency.loadInfo(debtor.getCurrency());
		
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null ) {
			pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution());
			pdAddress.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution().getAddress());
			pdCountry.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution().getCountry());
		}
		
		if (debtor.getCustomerBillingInfo().getLaundryBankInstitution() != null ) {
			pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution());
			pdAddress.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getAddress());
			pdCountry.loadInfo(debtor.getCustomerBillingInfo().getLaundryBankInstitution().getCountry());
		}
		
		ContactPerson invoiceContactPerson = pdContactPerson.getInvoiceContactPerson(debtor.getID());
		pdSalesArea.loadInfo(debtor.getSalesArea());
		pdEmployee.loadInfo(debtor.getSalesArea().getResponsibleEmployee());
		
		String line = "";
		// When legacy export is requested, the legacy number is used; if it is missing, the
		// regular number is used instead.
		if (exportLegacyCode) {
			line += (debtor.getLegacyCustomerNumber() == null ? "" + debtor.getNumber() : debtor.getLegacyCustomerNumber());
		} else {
			line += debtor.getNumber();
		}
		// When isLBS is set, the legal name replaces the display name in the name column. The
		// legal name is also written again later in its own column.
		line += SEPARATOR + getTextToExport(isLBS ? debtor.getLegalName() : debtor.getName());
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? 
				debtor.getCustomerBillingInfo().getInvoiceAddress().getStreet() : "");
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? 
				debtor.getCustomerBillingInfo().getInvoiceAddress().getZipCode() : "");
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? 
				debtor.getCustomerBillingInfo().getInvoiceAddress().getCity() : "");
		line += SEPARATOR + getTextToExport(debtor.getSearchName());
		line += SEPARATOR + getTextToExport(debtor.getPhoneNo());
		line += SEPARATOR + getTextToExport(debtor.getMarketSegment().getCode());
		line += SEPARATOR + String.valueOf(debtor.isTaxable() ? 'Y' : 'N');
		line += SEPARATOR + getTextToExport(debtor.getVatNumber());
		line += SEPARATOR + getTextToExport(debtor.getDefaultBU().getCode());
		// The country column swaps with rowInfo. A non-empty rowInfo gives the description here
		// and the code near the end of the line. Otherwise the order is reversed, so downstream
		// readers must know which mode produced the file.
		if (rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());
		} else {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
		}
		line += SEPARATOR + getTextToExport(debtor.getCurrency().getCode());
		line += SEPARATOR + String.valueOf(debtor.getPaymentType());
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getPaymentTerms().getCode());
		// Absent optional values still emit a bare separator so that later columns keep their
		// positions.
		if (invoiceContactPerson != null) {
			line += SEPARATOR + getTextToExport(invoiceContactPerson.getName());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankAccount() != null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankAccount());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport( debtor.getCustomerBillingInfo().getBankInstitution().getIdCode());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getDescription());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getAddress().getStreet());	
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getAddress().getZipCode());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getAddress().getCity());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getCountry().getCode());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution()!= null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankInstitution().getInternalIdCode());
		} else {
			line += SEPARATOR;
		}
		
		// laundry bank: the debtor's own, else the business unit's default, else the general default
		BankInstitution laundryBank = null;
		
		if (debtor.getCustomerBillingInfo() != null) {
			laundryBank = debtor.getCustomerBillingInfo().getLaundryBankInstitution();
			
		}
		if (laundryBank == null) {
			laundryBank = debtor.getDefaultBU().getDefaultBankInstitution();
		}
		if (laundryBank == null) {
			laundryBank = getDefaultLaundryBank();
		}
		pdBankInstitution.loadInfo(laundryBank);
		
		pdAddress.loadInfo(laundryBank.getAddress());
		pdCountry.loadInfo(laundryBank.getCountry());
		line += SEPARATOR + getTextToExport(laundryBank.getLaundryBankAccount());
		// rabatte
		line += SEPARATOR + String.valueOf(debtor.getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
		
		// Percentages are always written with exactly two decimals, for example 2.5 becomes 2.50.
		// The format object is changed in place on this instance.
		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);
		// When creditSqueezeType is 2, a positive debtor-specific credit squeeze percentage
		// overrides the first payment discount of the payment terms. Any other type writes 0.00
		// for both discounts.
		if (creditSqueezeType == 2) {
			if (debtor.getCustomerBillingInfo().getCreditSqueezePerc() > 0 ) {
				line += SEPARATOR + floatFormat.format(debtor.getCustomerBillingInfo().getCreditSqueezePerc());
			} else {
				line += SEPARATOR + floatFormat.format(debtor.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
			}
		} else {
			line += SEPARATOR + floatFormat.format(0.0);
		}
		
		line += SEPARATOR + String.valueOf(debtor.getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		
		if (creditSqueezeType == 2) {
			line += SEPARATOR + floatFormat.format(debtor.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
		} else {
			line += SEPARATOR + floatFormat.format(0.0);
		}
		
		line += SEPARATOR + String.valueOf(debtor.getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
		
		line += SEPARATOR + getTextToExport(debtor.getSalesArea().getResponsibleEmployee().getName());
		// The sales area code column exists only in rowInfo mode, so column positions after this
		// point differ by one between the two modes.
		if (rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + String.valueOf(debtor.getSalesArea().getCode());
		}
		line += SEPARATOR + getTextToExport(debtor.getLegalName());
		line += SEPARATOR + getTextToExport(debtor.getExtraname1());
		line += SEPARATOR + getTextToExport(debtor.getExtraname2());
		line += SEPARATOR + getTextToExport( debtor.getFaxNo());
		// The e-mail address is cut to 40 characters before export.
		line += SEPARATOR + getTextToExport( ABSUtil.substr(debtor.getEMail(), 40));

		// A master account is exported unless getUseMasterAccount is exactly 1. Both the account
		// number and the association type columns are always written, empty in the else branch.
		if (debtor.getUseMasterAccount() != 1) {
			pdCustomer.loadInfo(debtor.getMasterAccount());
			
			line += SEPARATOR + String.valueOf(debtor.getMasterAccount().getNumber());
			line += SEPARATOR + String.valueOf(debtor.getAssociationType());
		} else {
			line += SEPARATOR;
			line += SEPARATOR;
		}
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getIbanno());
		line += SEPARATOR + getTextToExport(laundryBank.getIbanno());
		line += SEPARATOR + getTextToExport(laundryBank.getIdCode());
		line += SEPARATOR + getTextToExport(laundryBank.getDescription());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getStreet());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getCity());
		line += SEPARATOR + getTextToExport(laundryBank.getCountry().getCode());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getZipCode());
		
		line += SEPARATOR + getTextToExport(laundryBank.getInternalIdCode());
		
		if (rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
		} else {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());
		}
		
		// The internal business unit column is present only when internalBusinessUnit is 1. When
		// it is present and the debtor has none, the column is still written empty to keep
		// positions fixed.
		if (internalBusinessUnit == 1) {
			if (debtor.getInternalBU() != null) {
				// The business unit is loaded only when its code is missing, so the code read on
				// the next line is filled in first.
				if (debtor.getInternalBU().getCode() == null || debtor.getInternalBU().getCode().equals("")) {
					pdBusinessUnit.loadInfo(debtor.getInternalBU());
				}
				line += SEPARATOR + getTextToExport(debtor.getInternalBU().getCode());
			} else {
				line += SEPARATOR;
			}	
		}
		
		if (rowInfo != null && rowInfo.size() > 0 ) {
			StringBuilder lineSB = new StringBuilder();
			for (int i = 0; i < rowInfo.size() - 1 ; i++) {
				lineSB.append(SEPARATOR);
				lineSB.append(rowInfo.get(i) == null ? "" : rowInfo.get(i));
			}
			
			line += lineSB.toString();
			
			// Only when rowInfo is non-empty, all rowInfo entries except the last are appended,
			// then the later of the two timestamps, then entry 19. rowInfo must therefore hold at
			// least 20 entries, or get(19) throws. Null entries become empty fields.
			line += SEPARATOR + new SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(ABSUtil.getMaxTimestampAcceptNull(debtor.getTimestamp(), 
										debtor.getCustomerBillingInfo().getTimestamp()));
			line += SEPARATOR + String.valueOf(rowInfo.get(19) == null ? "" : rowInfo.get(19));
			
		}
		
		return line;
	}
	
	/**
	 * Left-pads with spaces to exactly noOfChars characters and keeps the leading digits when the
	 * value is too long. For example, 42 with 5 gives "   42", and 12345 with 3 gives "123".
	 */
	private String formatLong(long value, int noOfChars) {
		String retValue = String.valueOf(value);
		
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0,noOfChars);
		}
		
		while (retValue.length() < noOfChars) {
			retValue = " " + retValue;
		}
		
		return retValue;
	}
	
	private String formatString(String value) {
		return formatString(value, 0);
	}
	
	/**
	 * Right-aligns the value in noOfChars characters. Null becomes blank, and double quotes become
	 * single quotes. For example, "7" with 3 gives "  7".
	 */
	private String formatStringAsNumber(String value, int noOfChars) {
		String retValue = "";
		
		if (value != null) {
			retValue = value;
		}
		
		retValue = retValue.replace('"', '\'');
		
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0,noOfChars);
		}
		
		while (retValue.length() < noOfChars) {
			retValue = " " + retValue;
		}
		
		return retValue;
	}
	
	/**
	 * Left-aligns the value, padded or cut to noOfChars characters, and wraps it in double quotes.
	 * Inner double quotes become single quotes so they cannot end the quoted field early. For
	 * example, "ab" with 4 gives "ab  " inside quotes.
	 */
	private String formatString(String value, int noOfChars) {
		String retValue = "";
		
		if (value != null) {
			retValue = value;
		}
		
		retValue = retValue.replace('"', '\'');
		
		StringBuilder retValueSB = new StringBuilder();
		while (retValueSB.length() <  (noOfChars - retValue.length()) ) {
			retValueSB.append(" ");
		}
		
		retValue += retValueSB.toString(); 
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0,noOfChars);
		}

		return "\"" + retValue + "\"";
	}
	
}
