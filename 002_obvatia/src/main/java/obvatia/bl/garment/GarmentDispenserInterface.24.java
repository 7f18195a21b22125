package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.io.IOException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject
{
	ABSResourceBundle	res;
	private ArrayList	custImported = null;
	private Object readPersonalNumber(String importLineSubstring, CustomerGarmentDispenser customerGarmentDispenser)
	{
		if (null == importLineSubstring || importLineSubstring.isEmpty())
			return customerGarmentDispenser.useWearerNumber() ? -1L : "";
		// Text that is not a number leaves -1, so under wearer numbers it reads as empty, the same
		// as blank input.
		long n = -1;
		try
		{
			n = Long.parseLong(importLineSubstring);
		}
		catch (NumberFormatException e)
		{
		}
		return customerGarmentDispenser.useWearerNumber() ? n : (Object) importLineSubstring;
	}

	private boolean isEmptyPersonalNumber(Object personalNumber, CustomerGarmentDispenser customerGarmentDispenser)
	{
		// The cast must match the type readPersonalNumber produced under the same useWearerNumber
		// setting, a Long with -1 as empty or a String with "" as empty, else a ClassCastException
		// follows.
		return customerGarmentDispenser.useWearerNumber() ? (long) personalNumber == -1 : ((String) personalNumber).isEmpty();
	}
	// Returns the trimmed text between two separator positions, skipping two characters after the first and one before the second.
	private String getStrUnimat(int prevIdx, int nextIdx, String importLine)
	{
		if (prevIdx < 0) return "";
		if ((prevIdx + 2) > importLine.length()) return "";
		if ((importLine == null) || importLine.equals("")) return "";
		// A slice needs at least one character between the bounds, for example prevIdx 3 and
		// nextIdx 7 yield only index 5.
		if ((nextIdx < 1) || (prevIdx + 2 >= nextIdx - 1)) return "";
		return importLine.substring(prevIdx + 2, nextIdx - 1).trim();
	}
	// Tallies imported lines and errors per customer, kept in the contract weeks left and interface id fields.
	private void addCustlines(long custID, long nrLines, long nrError)
	{
		Customer c = new Customer(custID);
		if (null == custImported)
		{
			custImported = new ArrayList();
			c.setContractWeeksLeft(nrLines);
			c.setCustInterfaceID(nrError);
			custImported.add(c);
			return;
		}

		// This relies on Customer equality matching by id; the stored entry is replaced by a new
		// object carrying the summed counts.
		if (custImported.contains(c))
		{
			int index = custImported.indexOf(c);
			Customer cobj = (Customer) custImported.get(index);
			c.setContractWeeksLeft(cobj.getContractWeeksLeft() + nrLines);
			c.setCustInterfaceID(cobj.getCustInterfaceID() + nrError);
			custImported.remove(cobj);
			custImported.add(c);
			return;
		}
		c.setContractWeeksLeft(nrLines);
		c.setCustInterfaceID(nrError);
		custImported.add(c);
	}
	
	private void writeCustomerImportError(ScheduledProcessLogFile log, Customer customer) throws IOException, ServerArchipelException
	{
		// The blank lines frame the customer header in the ASCII file only.
		log.addMessageLineOnlyInASCIIfile("");
		log.addMessageLinePlusNewLine(new StringBuilder(">>>").append(res.getString("Customer")).append(" ").append(String.valueOf(customer.getNumber())).append(" ").append(customer.getName()).toString());
		log.addMessageLineOnlyInASCIIfile("");
	}	
}
