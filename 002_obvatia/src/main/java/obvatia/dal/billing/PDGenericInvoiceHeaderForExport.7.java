package obvatia.dal.billing;
import obvatia.bl.applicationaccess.ProcessExportInvoicesToPDF;
import obvatia.bl.applicationaccess.ProcessExportToItella;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SendReportsFromServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate implements IPDGenericInvoiceHeaderForExport {

    /**
	 * @param size number of elements
	 * @return list of the given size filled with zeros, or null if size is not positive
	 */
	private ArrayList getZeroFilledDoubleArrayList(int size) {
		if (size <= 0)
			return null;
		// Every element is a Double 0, so callers can replace entries by index up to size - 1.
		ArrayList al = new ArrayList(size);
		for (int i=0; i<size; i++)
			al.add(new Double(0));
		return al;
	}

	/**
	 * Each department becomes one copy per group of up to four rooms, with distribution points
	 * cleared and the joined room string as sort address. A department with no rooms still yields
	 * one copy, with sort address "".
	 */
	private ArrayList rearrangeDockets(ArrayList dockets) {
		ArrayList newDockets = new ArrayList();
		Iterator it = dockets.iterator();
		while (it.hasNext()) {
			Department dep = (Department) it.next();
			ArrayList al = make4ElementsArrays(dep.getAllDepartmentRooms());
			Iterator itx = al.iterator(); 
			while (itx.hasNext()) {
				// A copy is made per group so the input departments are left unchanged and each
				// output entry has its own sort address.
				Department newDep = (Department) dep.makeCopy();
				newDep.setDistributionPoints(null);
				newDep.setSortAddress((String)itx.next());
				newDockets.add(newDep);
			}
		}
		return newDockets;
	}

	/**
	 * This method joins the given strings in groups of 4 (or less) elements
	 */
	private static ArrayList make4ElementsArrays(ArrayList al) {
		ArrayList result = new ArrayList();
		String el = "";
		int idx = 0;		
		Iterator it = al.iterator();
		while (it.hasNext()) {
			// A group is flushed before the fifth, ninth and later elements. Example: rooms
			// a,b,c,d,e,f give "abcd" and "ef".
			if (idx != 0 && idx % 4 == 0) {
				result.add(el);
				el = "";
			}			
			el += (String) it.next();
			idx++;
		}
		// The last group is always added, so an empty input gives a list with a single "" element.
		result.add(el);		
		return result;
	}

	/**
	 * This method reads the invoices of the plant that are to be exported to Itella and passes each one to the export process.<br>
	 * @param sendReportsFromServer
	 * @param plantID
	 * @param process
	 * @return number of invoices read
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	@Override
	public long getInvoicesForItella(SendReportsFromServer sendReportsFromServer, 
	                                 long plantID,
	                                 ProcessExportToItella process) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when no status row has statustype "IN" and code "2"; that value is then bound
		// to ih.status_id as is.
		long statusID = -1L;
		long count = 0;
		try {
			String sqlStatement = " select s.status_id" +
			                      "    from status s" +
						          "   where s.statustype = ?" +
			              		  "     and s.code = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound by position, so the order of these calls must follow the order
			// of the placeholders.
			int idx = 1; // Keeps track of the index where parameters have to be set
			stmt.setString(idx++, "IN");
			stmt.setString(idx++, "2");
			rs = stmt.executeQuery();	
			if (rs.next())
				statusID = rs.getLong(1);
			// The status result set and statement are closed here, before both variables are
			// reused for the invoice query; the finally block only closes the last pair.
			DbUtils.close(rs, stmt);

   			sqlStatement = "  select ih.invoiceheader_id," +
			               "          ih.invoiceNumber," +
              			   "          (select edi.requisitionnumber from invoiceheaderediinfo edi where edi.invoiceheader_id = ih.invoiceheader_id)," +
              			   "          ih.PayThisAmount," +
			               "          (select cu.code from currency cu where cu.currency_id = ih.currency_id)," +
   			               "          (select ihe.PaymentTermsDueDate from invoiceheaderextrainfo ihe where ihe.invoiceheader_id = ih.invoiceheader_id)," +
              			   "          ih.InvoiceDate," +
              			   "          ih.contactpersonname," +
              			   "          bu.VatNumber," +
              			   "          (select co.code from country co where co.country_id = cust.country_id)," +
              			   "          cust.EMail," +
              			   "          cust.Extraname1," +
         			       	   "          cust.PhoneNo," +
              			   "          cust.VatNumber," +
         					   "          cust.Name," +
         					   "          cust.Extraname2," +
         					   "          cust.PaymentType," +
         					   "          cust.customernumber," +
              			   "          cad.Street," +
              			   "          cad.ZipCode," +
              			   "          cad.City," +
              			   "          cbi.ibanno," + 
              			   "          cbi.bankaccount," +
              			   "          c.customer_id," +
              			   "          l.language_id," +
              			   "          l.code," +
              			   "          c.invoicecopies," +
              			   "          ih.parentinvoiceheader_id," +
              			   "          (select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = ih.invoicefrequency_id)" +
              			   "     from invoiceheader          ih," +
              			   "          businessunit           bu," +
              			   "          customer               cust," +
              			   "          address                cad," +
              			   "          customerbillinginfo    cbi," +
              			   "          customer               c," +
              			   "          languages              l" +
              			   "    where ih.deltocustomer_link_id = c.customer_id" +
              			   "      and c.language_id = l.language_id" +
              			   "      and bu.businessunit_id = ih.invoicebusinessunit_id" +
              			   "      and cust.customer_id = ih.billtocustomer_link_id" +
              			   "      and cbi.customer_id = cust.customer_id" +
              			   "      and cad.address_id = cust.invoiceaddress_id" +
              			   "      and bu.plant_id = ?" +

          				   "      and ih.invoiceheader_id in (" +
          				   "           select ih.invoiceheader_id" +
          				   "             from invoiceheader ih" +
          				   "            where ih.invoicebusinessunit_id in (" +
          				   "                  select bu.businessunit_id" +
          				   "                    from businessunit bu" +
          				   "                   where bu.plant_id = ?" +
          				   "                  )" +
          				   "              and ih.billtocustomer_link_id in (" +
          				   "                  select cb.customer_id" +
          				   "                    from customerbillinginfo cb" +
          				   "                   where cb.printinvoice = ?" +
          				   "                  )" +
          				   "              and ih.documenttype = ?" +
          				   "              and ih.status_id = ?" +
		  				   "              and ih.exportitella is null" +
          				   "              and ((ih.parentinvoiceheader_id is null) or" +
		  				   "                  (ih.parentinvoiceheader_id = ih.invoiceheader_id))" +
          				   "         ) "; 		
			
			stmt = con.prepareStatement(sqlStatement);
			idx = 1; // Keeps track of the index where parameters have to be set
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, 1L);
			// These five values follow the placeholder order in the SQL: plant twice (outer query
			// and subquery), printinvoice = 2, documenttype = 1, then the status looked up above.
			stmt.setLong(idx++, statusID);

			rs = stmt.executeQuery();

			// One set of objects is built once and overwritten on every row, so the export process
			// gets the same InvoiceHeader instance each time. Anything it needs to keep past its
			// own call must be copied there.
			InvoiceHeader ih = new InvoiceHeader();
			Debtor cust = new Debtor();
 			Address cad = new Address();
			CustomerBillingInfo cbi = new CustomerBillingInfo();
			InvoiceFrequency ifr = new InvoiceFrequency();

			// The same Debtor is used as both bill-to customer and debtor, so values set on cust
			// show through both getters.
			ih.setBillToCustomer(cust);
			ih.setDebtor(cust);
			ih.setInvoiceBusinessUnit(new BusinessUnit());
			ih.setCurrency(new Currency());
			ih.setContactPerson(new ContactPerson());
			ih.setInvoiceFrequency(ifr);

			cust.setInvoiceAddress(cad);
			cust.setCountry(new Country());
			cust.setCustomerBillingInfo(cbi);

			Customer custForPrint = new Customer();
			ih.setCustomer(custForPrint);
			custForPrint.setLanguage(new Language());

			while (rs.next()) {
				count++;
				// Columns are read by position. Every read here must stay in step with the select
				// list above; adding or moving a column shifts every later index.
				idx = 1; // Start from 1
				ih.setID(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setRequisitionNumber(rs.getString(idx++));
				ih.setPayThisAmount(rs.getLong(idx++));
				ih.getCurrency().setCode(rs.getString(idx++));
				ih.setPaymentTermsDueDate(rs.getDate(idx++));
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.getContactPerson().setName(rs.getString(idx++));
				ih.getInvoiceBusinessUnit().setVatNumber(rs.getString(idx++));
				cust.getCountry().setCode(rs.getString(idx++));
				cust.setEMail(rs.getString(idx++));
				cust.setExtraname1(rs.getString(idx++));
				cust.setPhoneNo(rs.getString(idx++));
				cust.setVatNumber(rs.getString(idx++));
				cust.setName(rs.getString(idx++));
				cust.setExtraname2(rs.getString(idx++));
				cust.setPaymentType(rs.getInt(idx++));
				cust.setNumber(rs.getLong(idx++));
				cad.setStreet(rs.getString(idx++));
				// A null zip code is stored as "" rather than null; the other nullable columns are
				// passed on unchanged.
				String zipCode = rs.getString(idx++);
				if (rs.wasNull())
					cad.setZipCode("");
				else
					cad.setZipCode(zipCode);
				cad.setCity(rs.getString(idx++));
				cbi.setIbanno(rs.getString(idx++));
				cbi.setBankAccount(rs.getString(idx++));
				custForPrint.setID(rs.getLong(idx++));
				custForPrint.getLanguage().setID(rs.getLong(idx++));
				custForPrint.getLanguage().setCode(rs.getString(idx++));
				custForPrint.setInvoiceCopies(rs.getInt(idx++));
				// JDBC getLong returns 0 for SQL NULL, so an invoice without a parent reaches the
				// process with parent ID 0 here.
				ih.setParentInvoiceHeaderID(rs.getLong(idx++));
				ifr.setInvoiceFrequencyNumber(rs.getInt(idx++));

				// Pass the invoice to the export process
				process.exportInvoice(sendReportsFromServer, ih);
			}

		} catch (Exception e) {
			// Any failure, including one thrown by the export process, goes to the handler. The
			// method then returns the number of rows read up to that point, and invoices already
			// passed on stay exported.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is the number of rows read, not the number exported successfully.
		return count;
	}

	/**
	 * This method reads the invoices of the plant that are to be exported to PDF and passes each one to the export process.<br>
	 * @param sendReportsFromServer
	 * @param plantID
	 * @param process
	 * @return number of invoices read
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	@Override
	public long getInvoicesForExportToPDF(SendReportsFromServer sendReportsFromServer, 
	                                      long plantID,
	                                      ProcessExportInvoicesToPDF process) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusID = -1L;
		long count = 0;
		try {
			String sqlStatement = " select s.status_id" +
			                      "    from status s" +
						          "   where s.statustype = ?" +
			              		  "     and s.code = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1; // Keeps track of the index where parameters have to be set
			stmt.setString(idx++, "IN");
			stmt.setString(idx++, "2");
			rs = stmt.executeQuery();	
			if (rs.next())
				statusID = rs.getLong(1);
			DbUtils.close(rs, stmt);

   			// Unlike the Itella query, this one has no printinvoice filter and no join to address
   			// or billing info. The address and billing objects are attached below but are never
   			// filled from this result.
   			sqlStatement = "select ih.invoiceheader_id, ih.invoiceNumber, ih.parentinvoiceheader_id,\n" +
						   "         c.customer_id,\n"+
						   "         l.language_id,\n" + 
						   "         l.code,\n" +
						   "         c.invoicecopies,\n" +
						   "         (select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = ih.invoicefrequency_id),\n" +
						   "         (select co.code from country co where co.country_id = cust.country_id),\n" +
						   "         cust.EMail,\n" +
              			   "         cust.Extraname1,\n" +
              			   "         cust.PhoneNo,\n" +
              			   "         cust.VatNumber,\n" +
              			   "         cust.Name,\n" +
              			   "         cust.Extraname2,\n" +
         				   "         cust.PaymentType,\n" +
         				   "         cust.customernumber\n" +
              			   "  from invoiceheader ih, businessunit bu, customer c, languages l,\n" +
              			   "         customer               cust\n" +

		  				   " where bu.businessunit_id = ih.invoicebusinessunit_id\n" +
              			   "   and bu.plant_id = ?\n" +
              			   "   and ih.deltocustomer_link_id = c.customer_id\n" +
              			   "   and cust.customer_id = ih.billtocustomer_link_id\n" +
              			   "   and c.language_id = l.language_id" +
	    		           "    and ih.documenttype = ?\n" +
          				   "   and ih.status_id = ?\n" +
		  				   "   and ih.exportitella is null\n" +
          				   "   and ((ih.parentinvoiceheader_id is null) or\n" +
		  				   "       (ih.parentinvoiceheader_id = ih.invoiceheader_id))"; 		
			
			stmt = con.prepareStatement(sqlStatement);
			idx = 1; // Keeps track of the index where parameters have to be set
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, 1L);
			// The three values follow the placeholder order: plant, documenttype = 1, then the
			// status looked up above.
			stmt.setLong(idx++, statusID);

			rs = stmt.executeQuery();

			InvoiceHeader ih = new InvoiceHeader();
			ih.setInvoiceBusinessUnit(new BusinessUnit());
			InvoiceFrequency ifr = new InvoiceFrequency();
			ih.setInvoiceFrequency(ifr);

			Customer custForPrint = new Customer();
			ih.setCustomer(custForPrint);
			custForPrint.setLanguage(new Language());

			Debtor cust = new Debtor();
 			Address cad = new Address();
			CustomerBillingInfo cbi = new CustomerBillingInfo();
			cust.setInvoiceAddress(cad);
			cust.setCountry(new Country());
			cust.setCustomerBillingInfo(cbi);
			ih.setDebtor(cust);
			
			// As in the Itella export, the same objects are refilled on every row and handed to
			// the process each time.
			while (rs.next()) {
				count++;
				// The read order must match the select list: header columns, delivery customer,
				// frequency, then bill-to customer.
				idx = 1; // Start from 1
				ih.setID(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				long parentInvoiceID = rs.getLong(idx++);
				// A null parent is mapped to -999 so the process can tell it apart from a real ID.
				// The Itella method leaves it at the JDBC default of 0 instead.
				ih.setParentInvoiceHeaderID((rs.wasNull()) ? -999 : parentInvoiceID);
				
				// Customer dealing to
				custForPrint.setID(rs.getLong(idx++));
				custForPrint.getLanguage().setID(rs.getLong(idx++));
				custForPrint.getLanguage().setCode(rs.getString(idx++));
				custForPrint.setInvoiceCopies(rs.getInt(idx++));
				
				// Invoice Frequency
				ifr.setInvoiceFrequencyNumber(rs.getInt(idx++));
				
				// Customer billing to
				cust.getCountry().setCode(rs.getString(idx++));
				cust.setEMail(rs.getString(idx++));
				cust.setExtraname1(rs.getString(idx++));
				cust.setPhoneNo(rs.getString(idx++));
				cust.setVatNumber(rs.getString(idx++));
				cust.setName(rs.getString(idx++));
				cust.setExtraname2(rs.getString(idx++));
				cust.setPaymentType(rs.getInt(idx++));
				cust.setNumber(rs.getLong(idx++));
				
				process.exportInvoice(sendReportsFromServer, ih);
			}
		} catch (Exception e) {
			// Errors go to the handler, and the count of rows read so far is still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}
	
	
	/**
	 * Builds the invoice line select; reasonCodeGroupped selects the variant grouped by reason code
	 */
	public String prepareSelectForProteus_A(boolean reasonCodeGroupped) throws ServerArchipelException {
		// Placeholder count differs by variant. Ungrouped has 6 (line type for the case price,
		// header, three excluded line types, subtype). Grouped has 5 (header, two excluded types,
		// one required type, subtype). Callers must bind to match.
		String sql = "select IL.INVOICELINE_ID,\n" +          
                     "       CRI.COSTCENTER_LINK_ID,\n" +      
                     "       0,\n" +                           
                     "       IL.CODE,\n" +                     
                     (reasonCodeGroupped ? "       CRINFO.IHIST_PRICE,\n" : "       case\n         when IL.INVOICELINETYPE_ID = ? then\n           IL.AMOUNT / IL.BILLEDQTY\n         else\n           IL.PRICE\n       end,\n") +
                     "       IL.DISCOUNTPERCENTAGE,\n" +       
                     (reasonCodeGroupped ? "       CRINFO.IHIST_AMOUNT,\n" : "       IL.AMOUNT,\n") + 
                     "       (select min(DEP.DEPARTMENTNUMBER)\n" +
                     "          from DEPARTMENT DEP\n" +
                     "         where DEP.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID),\n" +    
                     "       CRI.YEAR,\n" +                    
                     "       CRI.WEEK,\n" +                    
                     (reasonCodeGroupped ? "       CRINFO.IHIST_QTY,\n" : "       CRI.QUANTITY,\n") + 
                     "       IL.INVOICELINETYPE_ID,\n" +       
                     "       IL.INVOICELINESUBTYPE,\n" +       
                     "       ILP.PRODUCT_LINK_ID,\n" +         
                     "       ILP.SIZEDEFINITION_LINK_ID,\n" +  
                     "       ILP.FINISHINGMETHOD_ID,\n" +      
                     (reasonCodeGroupped ? "       CRINFO.RCC,\n" : "       null,\n") +
                     "       CRI.YEAR * 100 + CRI.WEEK,\n" +   
                     (reasonCodeGroupped ? "       0\n" : "       1\n") +
                     "  from INVOICELINE IL\n" +               
                     "  left outer join INVOICELINEPRODUCT ILP\n" +
                     "    on IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" +
                     (reasonCodeGroupped ? "  left outer join (select SUBSTR(RC.CODE, 0, 2) RCC,\n" +
                                           "                          sum(IHIST.AMOUNT) / sum(IHIST.QUANTITY) IHIST_PRICE,\n" +
                                           "                          sum(IHIST.QUANTITY) IHIST_QTY,\n" +
                                           "                          sum(IHIST.AMOUNT) IHIST_AMOUNT,\n" +
                                           "                          IHIST.INCIRCWEEK WEEK,\n" +
                                           "                          IHIST.INCIRCYEAR year,\n" +
                                           "                          DIP.COSTCENTER_ID,\n" +
                                           "                          IHIST.INVOICEHEADER_ID\n" +
                                           "                     from ISSUEHISTORY      IHIST,\n" +
                                           "                          DISTRIBUTIONPOINT DIP,\n" +
                                           "                          REASONCODE        RC,\n" +
                                           "                          CUSTOMER          C\n" +
                                           "                    where C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID\n" +
                                           "                      and IHIST.DISTRIBUTIONPOINT_LINK_ID =\n" +
                                           "                          DIP.DISTRIBUTIONPOINT_ID\n" +
                                           "                      and IHIST.REASONCODE_ID = RC.REASONCODE_ID\n" +
                                           "                      and ISSUESTATUS = 0\n" +
                                           "                      and RC.ALLOWPREPCHARGES = 'Y'\n" +
                                           "                    group by RC.CODE,\n" +
                                           "                             DIP.COSTCENTER_ID,\n" +
                                           "                             IHIST.INCIRCWEEK,\n" +
                                           "                             IHIST.INCIRCYEAR,\n" +
                                           "                             IHIST.INVOICEHEADER_ID) CRINFO\n" +
                                           "    on CRINFO.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" : "") + 
                     "     , COSTREPORTINFO CRI\n" +          
                     " where " + (reasonCodeGroupped ? "CRINFO.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID and\n": "") +                  
                     "       IL.INVOICELINE_ID = CRI.INVOICELINE_ID\n" +
                     (reasonCodeGroupped ? "   and CRINFO.WEEK = CRI.WEEK\n   and CRINFO.YEAR = CRI.YEAR\n" : "") +
                     "   and IL.INVOICEHEADER_ID = ?\n" +   
                     "   and IL.INVOICELINETYPE_ID <> ?\n" +
                     "   and IL.INVOICELINETYPE_ID <> ?\n" +
                     (reasonCodeGroupped ? "   and IL.INVOICELINETYPE_ID = ?\n"
                     : "   and IL.INVOICELINETYPE_ID <> ?") +
                     (reasonCodeGroupped ? "   and IL.INVOICELINESUBTYPE = ?\n" : "   and IL.INVOICELINESUBTYPE <> ?") +
                     "   and IL.EXTEND = 'Y'\n";                    
		return sql;
	}


}
