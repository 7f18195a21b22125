package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Loads excess-amount invoice lines that are not yet charged on a customer invoice and maps each
 * row to an InvoiceHeader with its bill-to debtor, delivery customer and client filled in.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	@Override
	public ArrayList getCustomersForClientExcessAmountInvoice(ArrayList customers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try{ 
			long finalisedStatusID = AppServer.getInstance().getStatusID( "IN","2", this.getSession().getLocale() );		
					
			// Both queries read the same column order, and the reader below depends on it by
			// position; adding or moving a column means shifting every later index++ read.
			String sqlStatement = new StringBuilder()
					.append("select ih.invoiceheader_id,\n")
					.append("       c.customer_id, c.customernumber, c.name, c.legalname, c.invoicefrequency_id, c.taxable, ih.deltocustomer_link_id,ih.deltocustomernumber, ih.deltocustomername, \n")
					.append("       c.invoiceaddress_id, c.visitaddress_id, c.paymentmethod,\n") 
					.append("       c.currency_id,  c.country_id, c.contractusage, c.states_id, c.citytaxauthority_id, c.countytaxauthority_id,\n")
					.append("       cbi.paymentterms_id, cbi.creditsqueezeperc, pt.paymentdiscount,\n")
					.append("       ih.deltostreet, ih.deltostreet2, ih.deltozipcode, ih.deltocity, ih.deltostate, ih.deltocounty,\n")
					.append("       il.amount,\n")
					.append("       ihc.client_link_id,\n")
					.append("       ihc.clientnumber,\n")
					.append("       ihc.name,\n")
					.append("       ilt.subtype, ilea.invoiceline_id, il.taxgroupcode, ih.startdate, ih.enddate \n") 
					.append("from invoicelineexcessamount ilea,\n")
					.append("       invoiceheader           ih,\n")
					.append("       invoiceline             il,\n")
					.append("       invoiceheaderclient     ihc, customer c, invoicelinesubtype ilt, customerbillinginfo cbi, paymentterms pt\n")
					.append(" where ilea.invoiceline_id = il.invoiceline_id\n")
					.append("   and ih.invoiceheader_id = il.invoiceheader_id\n")
					.append("   and ihc.invoiceheader_id = ih.invoiceheader_id\n")
					.append("   and ilea.customerinvoiceline_id is null \n")
					.append("   and (").append(ABSUtil.prepareConditionsForSqlInSplitted("ilea.invoicecustomer_link_id", customers.size())).append(")")
					.append("   and  c.customer_id = ilea.invoicecustomer_link_id\n") 
					.append("   and il.invoicelinetype_id = ilt.invoicelinesubtype_id\n")
					.append("   and ih.billtocustomer_link_id = cbi.customer_id\n")
					.append("   and pt.paymentterms_id = cbi.paymentterms_id\n")
					.append("   and ih.status_id = ? \n") 
					.append(" order by c.customernumber, ih.deltocustomernumber, ihc.clientnumber, ilt.subtype, il.taxgroupcode")
					.toString(); 
			// The IN condition must have exactly customers.size() placeholders, because the loop
			// below binds one customer id per slot starting at 1.
			stmt = con.prepareStatement(sqlStatement);
 
			// With n customers the ids fill parameters 1..n and the status id goes to n+1; for
			// example, 3 customers put the status at parameter 4.
			int index = 1;
			// set customers
	        for (int i = 0; i < customers.size(); i++) {
				stmt.setLong(i + 1, ((Customer)customers.get(i)).getID());
				index = i+1;
	        }														
			// Moves past the last customer slot so the status parameter follows the ids.
			index++;
			stmt.setLong(index++, finalisedStatusID);
			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
 
			while(rs.next()){
				// Every row is read from column 1 in select order, so the counter is reset for
				// each row.
				index = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));

				// invoice to customer
				Debtor billToCust = new Debtor(rs.getLong(index++)); 
				billToCust.setNumber(rs.getLong(index++));
				billToCust.setName(rs.getString(index++));
				billToCust.setLegalName(rs.getString(index++));
				billToCust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				billToCust.setTaxable("Y".equals(rs.getString(index++)));
				
				// delivery to customer
				Customer delToCust = new Customer(rs.getLong(index++)); 
				// These columns are read even though the object is replaced on the next line,
				// because skipping them would shift every later index.
				delToCust.setNumber(rs.getLong(index++));
				delToCust.setName(rs.getString(index++));
				// Replaces the delivery customer with what getCustomerMinimalInfo loads for that
				// id, so the number and name just set are not kept.
				delToCust = getCustomerMinimalInfo(delToCust.getID());

				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing address apart
				// from id 0; it must be called right after the read it checks.
				long id = rs.getLong(index++);
				if (rs.wasNull()) {
				    billToCust.setInvoiceAddress(null);
				} else {
					billToCust.setInvoiceAddress(new Address(id));
				    // Only the invoice address is loaded in full; the visit address keeps just its
				    // id.
				    genericLoadInfo(billToCust.getInvoiceAddress());
				}
				
				id = rs.getLong(index++);
				if (rs.wasNull()) {
				    billToCust.setVisitAddress(null);
				} else {
				    billToCust.setVisitAddress(new Address(id));
				}	
					
				billToCust.setPaymentMethod(rs.getInt(index++));								
				billToCust.setCurrency(new Currency(rs.getLong(index++)));
				billToCust.setCountry(new Country(rs.getLong(index++)));
				billToCust.setContractUsage(rs.getInt(index++));
				
				// State, city tax authority and county tax authority are optional; a NULL column
				// leaves the reference null instead of pointing at id 0.
				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setStates(null);											
				} else {
					billToCust.setStates(new States(id));
				}
											
				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setCityTaxAuthority(null);
				} else {
					billToCust.setCityTaxAuthority(new CityCounty(id));
				}

				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setCountyTaxAuthority(null);
				} else {
					billToCust.setCountyTaxAuthority(new CityCounty(id));
				}

				delToCust.setDebtor(billToCust);
				// Billing info is keyed by the debtor's id, so the debtor must be set on the
				// delivery customer before this line.
				delToCust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(delToCust.getDebtor().getID()));						
                delToCust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                delToCust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(index++));
                delToCust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(index++));

				// invoice address taken from the bill-to customer
				delToCust.setInvoiceAddress(billToCust.getInvoiceAddress());
				// visit address is the delivery address of the invoice header
				Address deliveryAddress = new Address(); 
				deliveryAddress.setStreet(rs.getString(index++));
				deliveryAddress.setStreet2(rs.getString(index++));
				deliveryAddress.setZipCode(rs.getString(index++));
				deliveryAddress.setCity(rs.getString(index++));
				deliveryAddress.setState(rs.getString(index++));
				deliveryAddress.setCounty(rs.getString(index++));
				delToCust.setVisitAddress(deliveryAddress);

                ih.setCustomer(delToCust);				

				ih.setSumInvoiceLineAmounts(rs.getDouble(index++));				

				// client
				ih.setInvoiceHeaderClient(new InvoiceHeaderClient(ih.getID()));
				ih.getInvoiceHeaderClient().setClient(new Client(rs.getLong(index++)));
				ih.getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(index++));
				ih.getInvoiceHeaderClient().getClient().setName(rs.getString(index++));

				// EDI method
				ih.setEDIMethod(rs.getInt(index++));

				// These reads continue in select order after the client name, so the value types
				// must match the columns at those positions.
				ih.setSystemUserID(rs.getLong(index++));
				ih.setAccountingString(rs.getString(index++));
				
                // Header and delivery customer refer to the same Debtor instance.
                ih.setDebtor(delToCust.getDebtor());
                // Replaces the customer's states with an empty States object after everything else
                // about the customer is set.
                ih.getCustomer().setStates(new States());
                
                ih.setStartDate(rs.getDate(index++));
                ih.setEndDate(rs.getDate(index++));
				
                // Called once per row, so a customer that appears on several rows is loaded
                // several times.
                loadCustomerInfoForCappedInvoice(ih.getCustomer());

				al.add(ih);				
			}
			
		}catch(IllegalArgumentException | SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
        // Returns the rows in the query's order: customer number, delivery customer number, client
        // number, subtype, then tax group code.
        return al;
	}	

	/**
	 * Same rows as above, but the customer table is joined on the header's bill-to customer, and
	 * the result is grouped per customer.
	 */
	@Override
	public HashMap getInvoicesPerCustomerForClientExcessAmount(ArrayList customers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Grouping uses the Customer object as the key, so Customer's equals and hashCode decide
		// which invoices end up in the same list.
		HashMap invoicesPerCustomer = new HashMap();
		try{ 
			long finalisedStatusID = AppServer.getInstance().getStatusID( "IN","2", this.getSession().getLocale() );		
					
			String sqlStatement = new StringBuilder()
					.append("select ih.invoiceheader_id,\n")
					.append("       c.customer_id, c.customernumber, c.name, c.legalname, c.invoicefrequency_id, c.taxable, ih.deltocustomer_link_id,ih.deltocustomernumber, ih.deltocustomername, \n") 
					.append("       c.invoiceaddress_id, c.visitaddress_id, c.paymentmethod,\n") 
					.append("       c.currency_id,  c.country_id, c.contractusage, c.states_id, c.citytaxauthority_id, c.countytaxauthority_id,\n") 
					.append("       cbi.paymentterms_id, cbi.creditsqueezeperc, pt.paymentdiscount,\n") 
					.append("       ih.deltostreet, ih.deltostreet2, ih.deltozipcode, ih.deltocity, ih.deltostate, ih.deltocounty,\n") 
					.append("       il.amount,\n") 
					.append("       ihc.client_link_id,\n") 
					.append("       ihc.clientnumber,\n") 
					.append("       ihc.name,\n") 
					.append("       ilt.subtype, ilea.invoiceline_id, il.taxgroupcode, ih.startdate, ih.enddate \n") 
					.append("from invoicelineexcessamount ilea,\n") 
					.append("       invoiceheader           ih,\n") 
					.append("       invoiceline             il,\n") 
					.append("       invoiceheaderclient     ihc, customer c, invoicelinesubtype ilt, customerbillinginfo cbi, paymentterms pt\n") 
					.append(" where ilea.invoiceline_id = il.invoiceline_id\n") 
					.append("   and ih.invoiceheader_id = il.invoiceheader_id\n") 
					.append("   and ihc.invoiceheader_id = ih.invoiceheader_id\n") 
					.append("   and ilea.customerinvoiceline_id is null \n") 
					.append("   and (").append(ABSUtil.prepareConditionsForSqlInSplitted("ilea.invoicecustomer_link_id", customers.size())).append(")") 
					.append("   and  c.customer_id = ih.billtocustomer_link_id\n")
					.append("   and il.invoicelinetype_id = ilt.invoicelinesubtype_id\n")
					.append("   and ih.billtocustomer_link_id = cbi.customer_id\n")
					.append("   and pt.paymentterms_id = cbi.paymentterms_id\n")
					.append("   and ih.status_id = ? \n")   
					.append(" order by c.customernumber, ih.deltocustomernumber, ihc.clientnumber, ilt.subtype, il.taxgroupcode")
					.toString(); 
			stmt = con.prepareStatement(sqlStatement);
 
			int index = 1;
			// set customers
	        for (int i = 0; i < customers.size(); i++) {
				stmt.setLong(i + 1, ((Customer)customers.get(i)).getID());
				index = i+1;
	        }														
			index++;
			stmt.setLong(index++, finalisedStatusID);
			rs = stmt.executeQuery();
 
			// The column reading matches the method above line for line; keep both in step when
			// the select changes.
			while(rs.next()){
				index = 1;
				InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));

				// invoice to customer
				Debtor billToCust = new Debtor(rs.getLong(index++)); 
				billToCust.setNumber(rs.getLong(index++));
				billToCust.setName(rs.getString(index++));
				billToCust.setLegalName(rs.getString(index++));
				billToCust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				billToCust.setTaxable("Y".equals(rs.getString(index++)));
				
				// delivery to customer
				Customer delToCust = new Customer(rs.getLong(index++)); 
				delToCust.setNumber(rs.getLong(index++));
				delToCust.setName(rs.getString(index++));
				delToCust = getCustomerMinimalInfo(delToCust.getID());

				long id = rs.getLong(index++);
				if (rs.wasNull()) {
				    billToCust.setInvoiceAddress(null);
				} else {
					billToCust.setInvoiceAddress(new Address(id));
				    genericLoadInfo(billToCust.getInvoiceAddress());
				}
				
				id = rs.getLong(index++);
				if (rs.wasNull()) {
				    billToCust.setVisitAddress(null);
				} else {
				    billToCust.setVisitAddress(new Address(id));
				}	
					
				billToCust.setPaymentMethod(rs.getInt(index++));								
				billToCust.setCurrency(new Currency(rs.getLong(index++)));
				billToCust.setCountry(new Country(rs.getLong(index++)));
				billToCust.setContractUsage(rs.getInt(index++));
				
				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setStates(null);											
				} else {
					billToCust.setStates(new States(id));
				}
											
				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setCityTaxAuthority(null);
				} else {
					billToCust.setCityTaxAuthority(new CityCounty(id));
				}

				id = rs.getLong(index++);
				if (rs.wasNull()){
					billToCust.setCountyTaxAuthority(null);
				} else {
					billToCust.setCountyTaxAuthority(new CityCounty(id));
				}

				delToCust.setDebtor(billToCust);
				delToCust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(delToCust.getDebtor().getID()));						
                delToCust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                delToCust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(index++));
                delToCust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(index++));

				// invoice address taken from the bill-to customer
				delToCust.setInvoiceAddress(billToCust.getInvoiceAddress());
				// visit address is the delivery address of the invoice header
				Address deliveryAddress = new Address(); 
				deliveryAddress.setStreet(rs.getString(index++));
				deliveryAddress.setStreet2(rs.getString(index++));
				deliveryAddress.setZipCode(rs.getString(index++));
				deliveryAddress.setCity(rs.getString(index++));
				deliveryAddress.setState(rs.getString(index++));
				deliveryAddress.setCounty(rs.getString(index++));
				delToCust.setVisitAddress(deliveryAddress);

                ih.setCustomer(delToCust);				

				ih.setSumInvoiceLineAmounts(rs.getDouble(index++));			

				// client
				ih.setInvoiceHeaderClient(new InvoiceHeaderClient(ih.getID()));
				ih.getInvoiceHeaderClient().setClient(new Client(rs.getLong(index++)));
				ih.getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(index++));
				ih.getInvoiceHeaderClient().getClient().setName(rs.getString(index++));

				// EDI method
				ih.setEDIMethod(rs.getInt(index++));

				ih.setSystemUserID(rs.getLong(index++));
				ih.setAccountingString(rs.getString(index++));
				
                ih.setDebtor(delToCust.getDebtor());
                ih.getCustomer().setStates(new States());
                
                ih.setStartDate(rs.getDate(index++));
                ih.setEndDate(rs.getDate(index++));

				// A missing list marks the first invoice for this customer, so the extra customer
				// info is loaded only once per key.
				ArrayList al = (ArrayList)invoicesPerCustomer.get(ih.getCustomer());
				if (al == null){
					al = new ArrayList();
					loadCustomerInfoForCappedInvoice(ih.getCustomer());
				}
				al.add(ih);
				// Putting the list back is harmless for an existing key and stores the new list
				// for a first one.
				invoicesPerCustomer.put(ih.getCustomer(), al);
			}
			
		}catch(IllegalArgumentException | SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
        return invoicesPerCustomer;
	}

    /**
     * Returns the customer named as debtor_id of the given customer, with only id, number and name
     * set.
     */
    @Override
    public Customer getDebtorForCustomer(long custID) throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;

       Customer customer = null;
       try {
          String sqlStatement =
              "select b.customer_id, b.customernumber, b.name from customer a,customer b where a.customer_id = ? and a.debtor_id = b.customer_id";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, custID);

          rs = stmt.executeQuery();
          
          int idx = 1;

          // At most one row is read; any further rows are ignored.
          if (rs.next()) {
             customer = new Customer(rs.getLong(idx++));
             customer.setNumber(rs.getLong(idx++));
             customer.setName(rs.getString(idx++));
          } 
       } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
       } finally {
          DbUtils.close(rs, stmt);
       }
       return customer;
    }

    /**
     * Returns the default business unit of the customer with code and description, or null when
     * there is no such customer or no default set.
     */
    @Override
    public BusinessUnit getCustomerDefalutBU(long custID) throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;

       BusinessUnit bu = null;
       try {
          String sqlStatement =
              "select bu.businessunit_id, bu.code, bu.description\n" +
              "                                  from customer c, businessunit bu\n" +
              "                                  where c.defaultbusinessunit_id = bu.businessunit_id\n" +
              "                                  and c.customer_id = ?";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, custID);

          rs = stmt.executeQuery();
          
          int idx = 1;

          if (rs.next()) {
          	bu = new BusinessUnit( rs.getLong(idx++) );
          	bu.setCode( rs.getString(idx++));
          	bu.setDescription( rs.getString(idx++));
          } 
       } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
       } finally {
          DbUtils.close(rs, stmt);
       }
       return bu;
    }

}
