/*
 * Reads invoices from the billing tables over the connection of the current transaction and turns
 * them into InvoiceHeader and InvoiceLine objects for several outside channels: EDI files, a daily
 * point-of-sale financial file, print and mail jobs, a weekly cost breakdown, PDF, Itella and
 * archive runs, and stored-procedure exports. Readers with optional filters add SQL fragments
 * under guards and then bind parameters under the same guards, in the same order. They walk result
 * columns with a running index that steps over unread columns, so later reads stay aligned.
 * Several selections leave out headers that already carry an export, print or EDI stamp, and
 * update methods here set or clear those stamps, so reads and marks work in pairs. Statement
 * errors go to ExceptionHandlerServer, while most stored-procedure calls let SQLException reach
 * the caller.
 */
package obvatia.dal.billing;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Chain;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Locker;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Region;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.bl.applicationaccess.ProcessExportInvoicesToPDF;
import obvatia.bl.applicationaccess.ProcessExportToItella;
import obvatia.util.SendReportsFromServer;
import java.util.Iterator;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LegalEntity;
import java.sql.CallableStatement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Spring repository that reads invoices for export channels and records export state. The generic
 * persistence hooks store, create and loadInfo are empty, and getCollection always throws, so only
 * the named export methods return data.
 */
@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate implements IPDGenericInvoiceHeaderForExport 
{
	/**
	 * Contract lookup used only by getDailyInvoicesForPosExport, which takes the active contract's
	 * sales person and uses the employee number as the header's house number.
	 */
	private IPDContractsPerCustomer pdContractsPerCustomer;

    /**
     * Generic collection reads are not supported: every call throws ServerArchipelException,
     * whatever the criteria.
     */
    @Override
 	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException 
 	{
 		throw new ServerArchipelException("DUMMY METHOD  ");
    }


    /**
     * Builds the line query that getInvoicesForEDIFaktOIO runs once per header. Every branch of
     * the UNION ALL returns the same 21 columns in the same order. The 20 placeholders are bound
     * in text order: header id and two types for rent and sales; two language ids, header id, wash
     * type and invoice type; the same five again for the other invoice types; header id and four
     * excluded types; header id and the tax type. Any change to a placeholder needs the same
     * change in the binding block of getInvoicesForEDIFaktOIO.
     */
    private String getSqlForLinesOfEDIFaktOIO()
	{
		// The first branch covers rent and sales product lines. It joins each line to its cost
		// center shares, so one invoice line gives one row per cost center, with that center's
		// amount and quantity. Column 3 repeats the line number as the first sort key. The
		// finishing method is an outer join here, and columns 12, 20 and 21 are null, so no
		// delivery date, size text or finishing text comes from this branch.
		String sql;
		// Union of the invoice lines per kind: rent and sales, wash (split on invoice type),
		// other lines and tax lines, ordered by the sort number and line number.

		sql = "select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description, "
	    	+ "       ccil.amount, il.billedqty, il.price, 0, 0, null, "
	    	+ "       fm.pricefactor, \n"
	    	+ "       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n"
	    	+ "\t\t\t\tcc.eannumber, ccil.quantity, null, null \n"
	    	+ "  from invoiceline il \n"
	    	+ "\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n"
	    	+ "   JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id, \n"
	    	+ "        invoicelineproduct ilp LEFT OUTER JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n"
	    	+ " where il.invoiceheader_id = ? and\n"
	    	+ "       il.invoiceline_id = ilp.invoiceline_id and\n"
	    	+ "       il.invoicelinetype_id in (?, ?) -- rent, sales\n"
	    	+ " union all\n";
		
	    // Wash lines on invoices whose invoice type equals the bound value. Columns 20 and 21 add
	    // the size and finishing descriptions in the bound language. The finishing method is an
	    // inner join here, so a wash line without one does not appear in this branch.
	    sql += "select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description, "
	    	+ "       ccil.amount, il.billedqty, il.price, 0, 0, null, fm.pricefactor, "
	    	+ "       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n"
	    	+ "       cc.eannumber, ccil.quantity, \n"
	    	+ "       (select sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id = ilp.sizedefinition_link_id and sdd.language_id = ?), \n"
	    	+ "       (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = ilp.finishingmethod_id and fmd.language_id = ?) \n"
	    	+ "  from invoiceline il "
	    	+ "\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id\n"
	    	+ "  JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n"
	    	+ "  JOIN invoiceheader ih ON il.invoiceheader_id = ih.invoiceheader_id, "
	    	+ "       invoicelineproduct ilp\n"
	    	+ " JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n"
	    	+ "  where il.invoiceheader_id = ? and\n"
	    	+ "        il.invoiceline_id = ilp.invoiceline_id and\n"
	    	+ "        il.invoicelinetype_id = ? -- wash\n"
	    	+ " AND ih.invoicetype = ? "
	    	+ "union all\n";
	    
	    // Wash lines on invoices of any other type. The shape is the same as the previous branch,
	    // and column 12 adds the latest delivery date of the invoice's packing note lines with the
	    // same product and finishing method. Sizes must also match, except when the line's size is
	    // the one coded '*', which matches any size. The statement then goes on with every other
	    // line type except the four bound. That branch keeps the code only when the line has a
	    // product link and leaves delivery date, size and finishing null.
	    sql += "        SELECT il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, il.code, il.description,\n"
				+ "\t\t\t\t\t\t\t\tccil.amount, \n"
	    		+ "\t\t\t\t\t\t\t\til.billedqty,\n"
	    		+ "\t\t\t\t\t\t\t\til.price,\n"
	    		+ "               0,\n"
	    		+ "               0,\n"
	    		+ "               ( \n"
	    		+ "                    select MAX(pn.deliverydate) \n" 
	    		+ "                      from packingnoteline pnl, packingnote pn \n" 
	    		+ "                     where pnl.invoiceheader_id = il.invoiceheader_id \n"	
	    		+ "                       AND ilp.product_link_id = pnl.product_id \n"		
	    		+ "                       AND (ilp.sizedefinition_link_id = pnl.sizedefinition_id or \n"	
	    		+ "                           ilp.sizedefinition_link_id = \n"								
	    		+ "                           (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')) \n"	
	    		+ "                       AND ilp.finishingmethod_id = pnl.finishingmethod_id \n"			
	    		+ "                       and pnl.packingnote_id = pn.packingnote_id \n"							
	    		+ "                 ), \n"
	    		+ "               fm.pricefactor, \n"
	    		+ "       \t\t\t\tcc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n"
	    		+ "       \t\t\t\tcc.eannumber, ccil.quantity, \n"
	    		+ "               (select sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id = ilp.sizedefinition_link_id and sdd.language_id = ?), \n"	    				
	    		+ "       \t\t\t\t(select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = ilp.finishingmethod_id and fmd.language_id = ?) \n"
	    		+ "          FROM invoiceline il\n"
	    		+ "          JOIN invoiceheader ih ON il.invoiceheader_id = ih.invoiceheader_id\n"
	    		+ "     LEFT JOIN invoicelineproduct ilp ON il.invoiceline_id = ilp.invoiceline_id\n"
					+ "\t\t\t\t\t JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n"
	    		+ "  \t\t\t\t JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n"
	    		+ "          JOIN finishingmethod fm ON ILP.Finishingmethod_Id = fm.finishingmethod_id \n"
	    		+ "          WHERE il.invoiceheader_id = ? \n"
	    		+ "           AND il.invoicelinetype_id = ? -- wash\n"
	    		+ "            AND ih.invoicetype <> ? \n"
	    		+ "         UNION ALL\n"
	    		+ "select il.invoiceline_id, il.invoicelinetype_id, il.linenumber, il.linenumber, "
	    		
				+ "       case when ilp.product_link_id is not null then il.code else null end CODE, il.description, ccil.amount, \n"	    		
	    		+ "       il.billedqty, il.price, 0, 0, null, null, \n"
		    	+ "       cc.exportedi, cc.requisitionnumber, cc.code, cc.accountingstring, \n"
		    	+ "       cc.eannumber, ccil.quantity, null, null \n"	    		
	    		+ "  from invoiceline il\n"
	    		+ "  JOIN costcenterinvoiceline ccil on ccil.invoiceline_id = il.invoiceline_id \n"
	    		+ "  JOIN costcenter cc on cc.costcenter_id = ccil.costcenter_link_id \n"
	    		+ "  left join invoicelineproduct ilp ON il.invoiceline_id = ilp.invoiceline_id \n"
	    		+ " where il.invoiceheader_id = ? and\n"
	    		+ "       il.invoicelinetype_id not in (?, ?, ?, ?) -- others\n" 
	    		+ " union all\n";

	    // Tax lines joined to their various-line row. Column 3 is a constant 0, so under ORDER BY
	    // 3, 4 they sort ahead of all lines with a positive line number. They carry over-amount
	    // and percentage in columns 10 and 11 and zeros or nulls in the cost center columns.
	    sql += "select il.invoiceline_id, il.invoicelinetype_id, 0, il.linenumber, il.code, il.description, il.amount,\n"
	    	+ "       il.billedqty, il.price, ilv.overamount, ilv.percentage, null, null, \n"
	    	+ "       0, null, null, null, null, 0, null, null \n"	    	
	    	+ "  from invoiceline il, invoicelinevarious ilv\n"
	    	+ " where il.invoiceheader_id = ? and\n"
	    	+ "       il.invoiceline_id = ilv.invoiceline_id and\n"
	    	+ "       il.invoicelinetype_id = ? -- tax\n"
	    	+ " order by 3, 4";

		return sql;
	
	}

    
    /**
     * Returns the string cut to at most size characters, with null treated as empty, so callers
     * can concatenate the result without a null check. For example ("ABCDEFG", 3) gives "ABC", and
     * (null, 30) gives "".
     */
    private String trimToSize(String str, int size)
    {
    	if (str == null)
    		str = "";
    	if (str.length() > size)
    		return str.substring(0, size);
    	else
    		return str;
    }
    
    /**
     * Scheduled entry point. It passes true, so the query ignores every range filter and selects
     * only headers with no EDI date. It also limits the headers to the given job schedule when
     * that ID is positive.
     */
    @Override
    public ArrayList getInvoicesForEDIFaktOIO(PlantProcess plantprocess, long invoiceJobSchedulerID) throws ServerArchipelException 
    {
    	return getInvoicesForEDIFaktOIO(true, 0, null, null, -1, -1, -1, -1, -1, -1, null, null, invoiceJobSchedulerID);
    }	

    /**
     * Interactive entry point. Headers are limited to business units of the current user's group
     * and to invoice dates from fromDate to toDate. Each range filter applies only when its own
     * guard in the worker method holds.
     */
    @Override
    public ArrayList getInvoicesForEDIFaktOIO(int ediMethod, Date fromDate, Date toDate, long minDebtorNr, 
    										  long maxDebtorNr, long minPayByNr, long maxPayByNr,
    										  long minInvoiceFrequency, long maxInvoiceFrequency,
    										  String minCluster, String maxCluster,
    		                                  long invoiceJobSchedulerID) throws ServerArchipelException 
    {
    	return getInvoicesForEDIFaktOIO(false, ediMethod, fromDate, toDate, minDebtorNr, maxDebtorNr, minPayByNr, maxPayByNr,
    			                        minInvoiceFrequency, maxInvoiceFrequency, minCluster, maxCluster, invoiceJobSchedulerID);
    }

   /**
    * Loads invoice headers for EDI export with their lines attached. One header query is built
    * from optional fragments, and for each header row the prepared line query runs with that
    * header's id and its deliver-to customer's language. A header that is its own parent is a
    * consolidated invoice: it collects the lines of the headers after it that have a positive
    * parent, and the child headers are not returned by themselves. The result is null only when a
    * failure comes before the list is created and the handler returns normally.
    */
   public ArrayList getInvoicesForEDIFaktOIO(boolean exportedFromScheduledProcess, 
                                             int ediMethod,
                                             java.sql.Date fromDate, 
                                             java.sql.Date toDate,
                                             long minDebtorNr, 
                                             long maxDebtorNr, 
                                             long minPayByNr,
                                             long maxPayByNr, 
                                             long minInvoiceFrequency, 
                                             long maxInvoiceFrequency, 
                                             String minCluster,
                                             String maxCluster, 
                                             long invoiceJobSchedulerID) throws ServerArchipelException {

      // Connection of the current transaction. Only statements and result sets are closed in this
      // method, never the connection.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      // Prepared once before the header loop and executed again for every header with fresh
      // bindings.
      PreparedStatement stmtLine = null;
      ResultSet rs = null;
      ResultSet rsLine = null;
      ArrayList<InvoiceHeader> data = null;

      String sqlStatement = null;

      try {
         // The first placeholder is in the paid-amount subselect and is bound before any filter
         // value. In interactive mode the user and business-unit tables join the FROM clause, and
         // the user, business unit and date conditions join WHERE. In scheduled mode WHERE only
         // requires an empty EDI date, which nvl compares against the 01/01/0001 sentinel. The
         // other fragments are added only in interactive mode. The job schedule ID is written as a
         // literal, so it adds no placeholder. Sorting by parent ascending and header ID
         // descending puts headers that share a parent next to each other.
         sqlStatement = new StringBuilder("select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.emailaddress, ih.invoicecomments,\n")
                              .append("       ih.paythisamount, ih.totalamountexclvat, \n")
                              .append("       ih.currency_id, currency.code, \n")
                              .append("       ih.invoicebusinessunit_id, businessunit.code, businessunit.description, businessunit.vatnumber, plant.plant_id, plant.phoneno, plant.faxno, plant.email,\n")
                              .append("       ih.billtocustomer_link_id, debtor.customernumber, debtor.name,\n")
                              .append("       debtor.phoneno, debtor.faxno, ihedi.edimethod, \n")
                              .append("       ih.deltocustomer_link_id, cust.customernumber, cust.name, \n")
                              .append("       ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltozipcode, cust.country_id, country.code, \n")
                              .append("       ihedi.billtoeannumber, ihedi.deltoeannumber, ihedi.accountingstring, ihedi.requisitionnumber,\n")
                              .append("       ihedi.edicontactperson_id, contactperson.name, contactperson.phone, contactperson.fax, contactperson.email,\n")
                              .append("       ihe.paybycustomer_link_id, payByCustomer.customernumber, payByCustomer.name, ihe.paymenttermsduedate, \n")
                              .append("       (select sum(il.amount) from invoiceline il where il.invoiceheader_id = ih.invoiceheader_id and il.invoicelinetype_id = ?), ")
                              .append("ih.nextperiodstartdate, ih.nextperiodenddate, ih.invoicetype, \n")
                              .append("       cedi.accountingstring, billToCust.Name, ih.street, ih.street2, ih.city, ih.zipcode, c2.code, ")
                              .append("       ih.parentinvoiceheader_id, cust.language_id, ihedi.edidate \n")
                              .append("  from invoiceheader ih left outer join customercluster on ih.cluster_id = customercluster.cluster_id, \n")
                              .append("        customer cust, customer debtor,\n")
                              .append("        invoiceheaderextrainfo ihe left outer join customer payByCustomer on ihe.paybycustomer_link_id = payByCustomer.customer_id, \n")
                              .append("        invoiceheaderediinfo ihedi, currency, country, businessunit, plant, contactperson, ")
                              .append("       customerediinfo cedi, customer billToCust, country c2         ")
                              .append(!exportedFromScheduledProcess ? " , systemuser, businessunitsperusergroup bug\n" : "")
                              .append("        \n")
                              .append("  where ih.invoiceheader_id = ihe.invoiceheader_id and\n")
                              .append("        ih.billtocustomer_link_id = cedi.customer_id and ")
                              .append("        ih.billtocustomer_link_id = billToCust.Customer_Id and ")
                              .append("        billToCust.Country_Id = c2.country_id and ")
                              .append("        ih.invoiceheader_id = ihedi.invoiceheader_id and\n")
                              .append("        ih.currency_id = currency.currency_id and\n")
                              .append("        ih.deltocustomer_link_id = cust.customer_id and\n")
                              .append("        cust.country_id = country.country_id and\n")
                              .append("        ih.billtocustomer_link_id = debtor.customer_id and\n")
                              .append("        ih.invoicebusinessunit_id = businessunit.businessunit_id and\n")
                              .append("        businessunit.plant_id = plant.plant_id and\n")
                              .append("        ihedi.edicontactperson_id = contactperson.contactperson_id and\n")
                              .append(!exportedFromScheduledProcess ? "        systemuser.systemuser_id = ? and\n"+
                                                                      "        systemuser.usergroup_id = bug.usergroup_id and\n"+
                                                                      "        bug.businessunit_id = ih.invoicebusinessunit_id and\n"+
                                                                      "        ih.invoicedate between ? AND ? \n" : 
                                                                      "        nvl(ihedi.edidate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')\n")
                              .append(!exportedFromScheduledProcess ? ediMethod != 0 ? ediMethod == 99 ? " and (ihedi.edimethod = ? OR ihedi.edimethod = ?) " : 
                                                                                                         " and ihedi.edimethod = ? " : "" : "")
                              .append(!exportedFromScheduledProcess ? (minDebtorNr > -1 && maxDebtorNr > -1) ? " and debtor.customernumber between ? and ? " : "" : "")
                              .append(!exportedFromScheduledProcess ? (minPayByNr > -1 && maxPayByNr > -1 && minPayByNr != 0) ? " and payByCustomer.customernumber between ? and ? " : "" : "")
                              .append(!exportedFromScheduledProcess ? (minInvoiceFrequency > -1 && maxInvoiceFrequency > -1) ? " and ih.invoicefrequency_id between ? and ? " : "" : "")
                              .append(!exportedFromScheduledProcess ? minCluster != null && maxCluster != null && !maxCluster.equals("ZZZZZZ") ? " and customercluster.code between ? and ? " : "" : "")
                              .append(invoiceJobSchedulerID > 0 ? new StringBuilder(" AND ih.invoicejobschedule_id = ").append(invoiceJobSchedulerID).append(" ").toString() : " ")

                              .append(" order by ih.parentinvoiceheader_id asc, ih.invoiceheader_id desc")
                              .toString();

         // Both statements are prepared before any value is bound. stmt runs once and stmtLine
         // once per selected header.
         stmt = con.prepareStatement(sqlStatement);

         stmtLine = con.prepareStatement(this.getSqlForLinesOfEDIFaktOIO());

         int i = 1;

         // Line type whose amounts the subselect sums. The sum is read back later as the paid
         // amount.
         stmt.setLong(i++, 16L);
         
         // These bindings must follow the fragment order of the header query. Each if repeats the
         // guard that added its fragment, so changing a guard on one side only shifts every later
         // parameter.
         if (!exportedFromScheduledProcess){
            // The current system user; through the user group it decides which business units'
            // invoices are visible.
            stmt.setLong(i++, this.getSession().getSysUserProfile().getID());

            stmt.setDate(i++, fromDate);
            stmt.setDate(i++, toDate);

            // ediMethod 0 adds no filter. Any other value adds one placeholder, and 99 adds two
            // joined by OR.
            if (ediMethod != 0) {
               /* 99 selects both EDI methods 3 and 4 */
               if (ediMethod == 99) {
                  stmt.setInt(i++, 3);
                  stmt.setInt(i++, 4);
               } 
               else {
                  stmt.setInt(i++, ediMethod);
               }
            } 

            // A range filter applies only when both bounds are 0 or more. A -1 on either side
            // turns it off.
            if (minDebtorNr > -1 && maxDebtorNr > -1) {
               stmt.setLong(i++, minDebtorNr);
               stmt.setLong(i++, maxDebtorNr);
            } 

            // The pay-by range is also skipped when its lower bound is 0. A lower bound of 0
            // therefore means no pay-by filter at all.
            if (minPayByNr > -1 && maxPayByNr > -1 && minPayByNr != 0) {
               stmt.setLong(i++, minPayByNr);
               stmt.setLong(i++, maxPayByNr);
            }

            if (minInvoiceFrequency > -1 && maxInvoiceFrequency > -1) {
               stmt.setLong(i++, minInvoiceFrequency);
               stmt.setLong(i++, maxInvoiceFrequency);
            } 

            // A null bound turns the cluster filter off, and so does "ZZZZZZ" as the upper bound.
            // The fragment uses the same test, which keeps the parameter count in step.
            if (minCluster != null && maxCluster != null && !maxCluster.equals("ZZZZZZ")) {
               stmt.setString(i++, minCluster);
               stmt.setString(i++, maxCluster);
            }
         }
         
         // The header query runs once. Each of its rows then leads to one execution of the line
         // query, so a run issues one line query per selected header.
         rs = stmt.executeQuery();
         long invoiceLineTypeID;
         InvoiceHeader lastConsolidatedInvoiceHeader = null;
         int idx = 0;

         data = new ArrayList<InvoiceHeader>();

         // One row per header. idx walks the 59 header columns in select order and is reset for
         // each row.
         while (rs.next()) {
            idx = 1;

            InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
            ih.setInvoiceNumber(rs.getLong(idx++));
            ih.setInvoiceDate(rs.getDate(idx++));

            // The header's email address column goes onto a new contact person and is copied to
            // the debtor below. It is separate from the EDI contact person read later.
            ih.setContactPerson(new ContactPerson());
            ih.getContactPerson().setEMail(rs.getString(idx++));
            ih.setInvoiceComments(rs.getString(idx++));
            ih.setPayThisAmount(rs.getDouble(idx++));
            ih.setTotalAmountExclVAT(rs.getDouble(idx++));

            ih.setCurrency(new Currency(rs.getLong(idx++)));
            ih.getCurrency().setCode(rs.getString(idx++));

            // Invoice business unit with its code, description and VAT number, plus its plant's
            // phone, fax and email.
            ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
            ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
            ih.getInvoiceBusinessUnit().setDescription(rs.getString(idx++));
            ih.getInvoiceBusinessUnit().setVatNumber(rs.getString(idx++));
            ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
            ih.getInvoiceBusinessUnit().getPlant().setPhoneNo(rs.getString(idx++));
            ih.getInvoiceBusinessUnit().getPlant().setFaxNo(rs.getString(idx++));
            ih.getInvoiceBusinessUnit().getPlant().setEMail(rs.getString(idx++));

            ih.setDebtor(new Debtor(rs.getLong(idx++)));
            ih.getDebtor().setNumber(rs.getLong(idx++));
            ih.getDebtor().setName(rs.getString(idx++));
            ih.getDebtor().setPhoneNo(rs.getString(idx++));
            ih.getDebtor().setFaxNo(rs.getString(idx++));
            // The EDI method comes from the header's EDI info row, not from the customer.
            ih.getDebtor().setEdiMethod(rs.getInt(idx++));
            ih.getDebtor().setEMail(ih.getContactPerson().getEMail());

            // Deliver-to customer with its number and name. The delivery street, city and zip code
            // are kept on the header's delivery address, not on the customer.
            ih.setCustomer(new Customer(rs.getLong(idx++)));
            ih.getCustomer().setNumber(rs.getLong(idx++));
            ih.getCustomer().setName(rs.getString(idx++));

            ih.setDeliveryAddress(new Address());
            ih.getDeliveryAddress().setStreet(rs.getString(idx++));
            ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
            ih.getDeliveryAddress().setCity(rs.getString(idx++));

            // A null zip code is stored as an empty string, so export code can concatenate it
            // without a null check.
            String zipCode = rs.getString(idx++);
            if (rs.wasNull())
               ih.getDeliveryAddress().setZipCode("");
            else
               ih.getDeliveryAddress().setZipCode(zipCode);
            ih.getCustomer().setCountry(new Country(rs.getLong(idx++)));
            ih.getCustomer().getCountry().setCode(rs.getString(idx++));

            // EAN numbers, accounting string and requisition number come from the header's EDI
            // info. The EDI contact person is an inner join, so headers without one are never
            // selected.
            ih.setBillToEANNumber(rs.getString(idx++));
            ih.setDelToEANNumber(rs.getString(idx++));
            ih.setAccountingString(rs.getString(idx++));
            ih.setRequisitionNumber(rs.getString(idx++));
            ih.setEDIContactPerson(new ContactPerson(rs.getLong(idx++)));
            ih.getEDIContactPerson().setName(rs.getString(idx++));
            ih.getEDIContactPerson().setPhone(rs.getString(idx++));
            ih.getEDIContactPerson().setFax(rs.getString(idx++));
            ih.getEDIContactPerson().setEMail(rs.getString(idx++));
            // The pay-by customer is optional. When its ID is null, the number and name columns
            // are skipped with idx += 2 and no pay-by customer is set.
            long id = rs.getLong(idx++);
            if (rs.wasNull())
               idx += 2;
            else {
               ih.setPayByCustomer(new Customer(id));
               ih.getPayByCustomer().setNumber(rs.getLong(idx++));
               ih.getPayByCustomer().setName(rs.getString(idx++));
            }

            ih.setPaymentTermsDueDate(rs.getDate(idx++));
            // The sum of the amounts of the lines whose type was bound first. A sum over no lines
            // is SQL null, which getDouble turns into 0.
            ih.setPaidAmount(rs.getDouble(idx++));
            ih.setNextPeriodStartDate(rs.getDate(idx++));
            ih.setNextPeriodEndDate(rs.getDate(idx++));

            // The invoice type also decides, per line, whether the delivery date comes from
            // packing notes or from the invoice date.
            ih.setInvoiceType(rs.getInt(idx++));

            // The bill-to customer object gets only a name and a country code. The street, city
            // and zip columns after it go into the header's own address fields.
            ih.setBillToCustomer(new Customer());
            ih.getBillToCustomer().setCountry(new Country());
            ih.setAccountingStringFromBillTo(rs.getString(idx++));
            ih.getBillToCustomer().setName(rs.getString(idx++));
            ih.setStreet1(rs.getString(idx++));
            ih.setStreet2(rs.getString(idx++));
            ih.setCity(rs.getString(idx++));
            ih.setZipCode(rs.getString(idx++));
            ih.getBillToCustomer().getCountry().setCode(rs.getString(idx++));

            // The parent ID is set only when the column is not null. The consolidation tests below
            // compare it with the header ID and with 0.
            long parent = rs.getLong(idx++);
            if (!rs.wasNull()) ih.setParentInvoiceHeaderID(parent);
            
            // Deliver-to customer's language. It is bound into the line query to choose the
            // language of size and finishing descriptions.
            ih.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
            
            // The EDI date is set only when present. In scheduled mode it is always null or the
            // 01/01/0001 sentinel, because of the selection.
            java.sql.Date ediDate = rs.getDate(idx++);
            if (!rs.wasNull()) ih.setEDIDate(ediDate);
            
            // A header that is its own parent is a consolidated invoice. It becomes the target for
            // the lines of the headers read after it.
            if (ih.getID() == ih.getParentInvoiceHeaderID())
               lastConsolidatedInvoiceHeader = ih;
            
            ArrayList<InvoiceLine> lines = null;
            InvoiceLine il = null;
            InvoiceLineProduct ilP = null;                        
            InvoiceLineVarious ilV = null;
            /* get the lines */
            i = 1;
            // Binding follows the text order of getSqlForLinesOfEDIFaktOIO. First come the header
            // id and then 1 and 5 for the placeholders the SQL labels rent and sales.
            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 1L);

            stmtLine.setLong(i++, 5L);
            // The customer's language twice, for size and finishing descriptions, then header id,
            // wash type 2 and invoice type 2. That branch reads only wash lines on invoices of
            // type 2.
            stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
            stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());

            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 2L);
            stmtLine.setLong(i++, 2L);
            // The same five values again, for the wash branch that takes invoices of any type
            // other than 2.
            stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
            stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());

            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 2L);
            stmtLine.setLong(i++, 2L);

            // Others branch: header id and the four excluded types 1, 5, 2 and 18. These are
            // exactly the types handled by the other branches, so no line appears twice.
            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 1L);
            stmtLine.setLong(i++, 5L);

            stmtLine.setLong(i++, 2L);
            stmtLine.setLong(i++, 18L);
            // Tax branch: header id and type 18, the type that is read back as InvoiceLineVarious.
            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 18L);

            rsLine = stmtLine.executeQuery();
            // lines is set to null at the top of each header pass, so this always creates a fresh
            // list for the current header.
            if (lines == null)
               lines = new ArrayList<InvoiceLine>();
            while (rsLine.next()) {
               idx = 1;
               id = rsLine.getLong(idx++);
               invoiceLineTypeID = rsLine.getLong(idx++);
               /* skip the third column */
               idx++;
               // Type 18 rows come only from the tax branch and are the only ones built as
               // InvoiceLineVarious. Every other row becomes an InvoiceLineProduct.
               if (invoiceLineTypeID == 18L) {
                  ilV = new InvoiceLineVarious(id);
                  il = ilV;
               }
               else {
                  ilP = new InvoiceLineProduct(id);
                  il = ilP;
               }                          

               il.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
               il.getInvoiceLineType().setType((int)invoiceLineTypeID);
               // Line number from column 4. Column 3 held only the sort key, which is 0 for tax
               // rows.
               il.setLineNumber(rsLine.getInt(idx++));
               il.setCode(rsLine.getString(idx++));
               il.setDescription(rsLine.getString(idx++));
               il.setAmount(rsLine.getDouble(idx++));
               il.setBilledQty(rsLine.getDouble(idx++));

               il.setPrice(rsLine.getDouble(idx++));
               // Only tax rows carry over-amount and percentage in columns 10 and 11. The other
               // branches hold zeros there, and those are skipped.
               if (invoiceLineTypeID == 18L) {
                  ilV.setOverAmount(rsLine.getDouble(idx++));
                  ilV.setPercentage(rsLine.getDouble(idx++));
               }
               else {
                  idx++;
                  idx++;
               }
               /* delivery date from the line only for line type 2 on invoice types other than 2 */
               if (invoiceLineTypeID == 2L && 
                   ih.getInvoiceType() != 2)
                  il.setDeliveryDate(rsLine.getDate(idx++));
               else {
                  // Every other line uses the invoice date as its delivery date and skips column
                  // 12. Only the wash branch for invoice types other than 2 fills column 12, which
                  // is exactly the case the condition above reads.
                  il.setDeliveryDate(ih.getInvoiceDate());
                  idx++;
               }
               /* service is only read for line types 1, 2 and 5 */
               if (invoiceLineTypeID != 2L && invoiceLineTypeID != 1L && invoiceLineTypeID != 5L) {
                  // Lines of types other than 1, 2 and 5 get service 0, and column 13 is skipped.
                  il.setService(0);
                  idx++;
               }
               else {
                  // Column 13 is fm.pricefactor in the product branches, so the finishing method's
                  // price factor is stored as service. getInt turns a null factor from the outer
                  // join into 0.
                  il.setService(rsLine.getInt(idx++));
               }

               /* cost center info */
               il.setCostCenter(new CostCenter());
               // Columns 14 to 18 describe the cost center of this row's share. Because the query
               // splits lines by cost center, each line object stands for one cost center share.
               il.getCostCenter().setExportEdi(rsLine.getInt(idx++));
               il.getCostCenter().setRequisitionNumber(rsLine.getString(idx++));
               il.getCostCenter().setCode(rsLine.getString(idx++));
               il.getCostCenter().setAccountingString(rsLine.getString(idx++));
               il.getCostCenter().setEanNumber(rsLine.getString(idx++));
               // Column 19 is the cost center share's quantity, stored as adjustment billed
               // quantity. The tax branch gives 0 here.
               il.setAdjustmentBilledQty(rsLine.getDouble(idx++));

               // Size and finishing texts are cut to 30 characters, and null becomes empty.
               String sizeDesc = trimToSize(rsLine.getString(idx++), 30);
               String fmDesc = trimToSize(rsLine.getString(idx++), 30);
               // Wash lines get size and finishing appended to their description, with the size
               // left out when its text is "*". For example "Shirt" with size "XL" and finishing
               // "Pressed" gives "Shirt,XL,Pressed", and with size "*" gives "Shirt,Pressed". With
               // both texts null the result is "Shirt,,".
               if (invoiceLineTypeID == 2L) {
                  if (sizeDesc.equals("*"))
                     il.setDescription(il.getDescription()+","+fmDesc);
                  else
                     il.setDescription(il.getDescription()+","+sizeDesc+","+fmDesc);
               }

               // Each line points back to the header it was read for, even when its list is moved
               // to the consolidated header below.
               il.setInvoiceHeader(ih);

               lines.add(il);
            }
            /* Close the lines */
            try {
               // The line result set is closed after each header so the next execution of stmtLine
               // starts with a closed cursor. A failure to close goes to the handler.
               if (rsLine != null) rsLine.close();
            } 
            catch (Exception exc1) {
               ExceptionHandlerServer.handle(exc1);
            }

            // Lines of any header with a positive parent, including the consolidated header
            // itself, are added to the last consolidated header seen. If none has been seen yet,
            // they stay on the header itself. For example, consolidated header 900 (parent 900)
            // followed by children 899 and 898 (parent 900) leaves all three line lists on header
            // 900. The descending ID sort puts 900 first here.
            if (ih.getParentInvoiceHeaderID() > 0 && lastConsolidatedInvoiceHeader != null) {
               if (lastConsolidatedInvoiceHeader.getInvoiceLines() != null)
                  lastConsolidatedInvoiceHeader.getInvoiceLines().addAll(lines);
               else
                  lastConsolidatedInvoiceHeader.setInvoiceLines(lines);
            }
            else
               ih.setInvoiceLines(lines);
            
            // Child headers are not added to the result. Only standalone and consolidated headers
            // are returned.
            if (ih.getParentInvoiceHeaderID() > 0 && ih.getParentInvoiceHeaderID() != ih.getID())
               continue;            
            data.add(ih);
         }
      } 
      catch (SQLException exc) {
         // The SQL error is logged with its message first and then handed to the general handler.
         ExceptionHandlerServer.handleWithLogOnly(exc, exc.getMessage());
         ExceptionHandlerServer.handle(exc);
      } 
      finally {
         // Header and line statements are closed together, and a failure while closing goes to the
         // handler.
         try {
            DbUtils.close(rs, stmt);   
            if (rsLine != null) rsLine.close();
            if (stmtLine != null) stmtLine.close();
         } 
         catch (Exception exc1) {
            ExceptionHandlerServer.handle(exc1);
         }
      }

      return data;
   }

    /**
     * Lists released invoices waiting for the POS export: document type 1, status type "IN" with
     * code "2", exported flag 'N', and no parent (null or 0), sorted by invoice number.
     * updateInvoiceForPosExport sets the flag that takes an invoice off this list. The result is
     * null only when a failure comes before the list is created and the handler returns.
     */
    @Override
    public ArrayList getInvoicesForPosExport() throws obvatia.exceptions.ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        String sqlStatement = null;

        try {
            sqlStatement =
                    "select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.paythisamount, \n" +
                    "       ih.billtocustomer_link_id, ih.billtocustomernumber, \n" +
                    "       (select cbi.district from customerbillinginfo cbi where cbi.customer_id = ih.billtocustomer_link_id), \n" +
                    "        ih.invoicebusinessunit_id, bu.code \n" +
                    "        ,ih.deltocustomer_link_id, ih.deltocustomernumber, ih.PURCHASEORDER from invoiceheader ih, status st, businessunit bu \n" +
                    " where ih.documenttype = ? \n" +
                    "       and ih.status_id = st.status_id \n" +
                    "       and st.code = ? and st.statustype = ? \n" +
                    "       and ih.exported = 'N' \n" +
                    "       and nvl(ih.parentinvoiceheader_id, 0) = 0  \n" +
                    "       and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                    " order by ih.invoicenumber, ih.invoiceheader_id ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Bound in placeholder order: document type, then status code and status type, which
            // the WHERE clause compares in that order.
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "2");
            stmt.setString(idx++, "IN");

            InvoiceHeader ih = null;

            data = new ArrayList();

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));

                ih.setInvoiceNumber(rs.getLong(idx++));

                ih.setInvoiceDate(rs.getDate(idx++));

                ih.setPayThisAmount(rs.getDouble(idx++));

                // The bill-to link and number become the debtor. Its district is read from its
                // billing info, and getInt gives 0 when the customer has no billing info row.
                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));

                ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
                ih.getDebtor().getCustomerBillingInfo().setDistrict(rs.getInt(idx++));

                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));

                // The deliver-to link and number become the customer, followed by the purchase
                // order.
                ih.setCustomer(new Customer(rs.getLong(idx++)));
                ih.getCustomer().setNumber(rs.getLong(idx++));
                
                ih.setPurchaseOrder(rs.getString(idx++));

                data.add(ih);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }


    /**
     * Reads the extended lines of one invoice that have a non-zero amount or adjusted amount,
     * sorted by line number. A line with no invoicelineproduct row becomes an InvoiceLineVarious,
     * and any other line an InvoiceLineProduct. Wearer, turnover group and reason code are
     * optional, and the skipped columns keep idx aligned across the 14 selected columns.
     */
    @Override
    public ArrayList getInvoiceLinesForPosExport(long invoiceID) throws obvatia.exceptions.ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        String sqlStatement = null;

        try {
            sqlStatement =
                    "select il.invoiceline_id, ilp.invoiceline_id, \n" +
                    "        il.linenumber, il.code, il.description, il.amount, \n" +
                    "        ilp.wearernumber, ilp.wearername, \n" +
                    "        tg.turnovergroup_id, tg.code, \n" +
                    "        il.adjustmentreason_id, il.adjustedamount, il.billedqty, il.price \n" +
                    " from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
                    "                     left outer join turnovergroup tg on il.turnovergroup_id = tg.turnovergroup_id \n" +
                    " where il.invoiceheader_id = ? \n" +
                    "       and il.extend = 'Y' \n" +
                    "       and (il.amount <> 0 OR il.adjustedamount <> 0) \n" +
                    " order by il.linenumber " ;

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, invoiceID);

            InvoiceLine line = null;
            long id = -1;
            long lineID = -1;

            data = new ArrayList();

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                lineID = rs.getLong(idx++);

                id = rs.getLong(idx++);

                // Only whether the left-joined product ID is null decides the subtype. Its value
                // is not stored.
                if (rs.wasNull()) {
                    line = new InvoiceLineVarious(lineID);
                } else {
                    line = new InvoiceLineProduct(lineID);
                }

                line.setLineNumber(rs.getInt(idx++));

                line.setCode(rs.getString(idx++));

                line.setDescription(rs.getString(idx++));

                line.setAmount(rs.getDouble(idx++));

                // A product line gets a wearer only when the wearer number is present, and then
                // the number and full name are read. Otherwise its wearer employment is null and
                // the name column is skipped. Various lines skip both wearer columns.
                if (line instanceof InvoiceLineProduct) {
                  id = rs.getLong(idx++);
                  if (!rs.wasNull()) {
                    ((InvoiceLineProduct)line).setWearerEmployment(new WearerEmployment());

                    ((InvoiceLineProduct)line).getWearerEmployment().setWearer(new Wearer());
                    ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setWearerNumber(id);

                    ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                  } else {
                    ((InvoiceLineProduct)line).setWearerEmployment(null);

                    idx++;
                  }
                } else {
                  idx++;
                  idx++;
                }

                // turnover group
                id = rs.getLong(idx++) ;
                // The turnover group is optional. When its ID is null, the code column is skipped.
                if (!rs.wasNull()) {
                    line.setTurnoverGroup(new TurnoverGroup(id)) ;
                    line.getTurnoverGroup().setCode(rs.getString(idx++)) ;
                } else {
                    idx++ ;
                }

                // adjustment reason code
                long reasonCodeID = rs.getLong(idx++) ;
                // The reason code is set only when present. It has no paired column, so nothing
                // needs to be skipped.
                if (!rs.wasNull()) {
                    line.setAdjustmentReason(new ReasonCode(reasonCodeID)) ;
                }

                line.setAdjustmentAmount(rs.getDouble(idx++));

                line.setBilledQty(rs.getDouble(idx++));

                line.setPrice(rs.getDouble(idx++));

                data.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }


    /**
     * Marks one invoice as exported and stamps the current user and time on the header, which
     * removes it from getInvoicesForPosExport. The user ID is read before the try block, so a
     * failure there does not reach the handler. Nothing is committed here; the update stays in the
     * current transaction.
     */
    @Override
    public void updateInvoiceForPosExport(long invoiceID) throws obvatia.exceptions.ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement =
                    "UPDATE INVOICEHEADER \n" +
                    " SET EXPORTED = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
                    " WHERE INVOICEHEADER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, invoiceID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /* Exports each pending invoice with its lines through PosFinancialInterface and marks it as exported.
     * Returns the number of exported records and the number of errors.
     */
    @Override
    public ArrayList getDailyInvoicesForPosExport(obvatia.bl.plant.Plant plant,
                                                   OutputStreamWriter osw, FileWriter log) throws ServerArchipelException {

        // Rows come one per invoice line, joined with their header and sorted by invoice number,
        // header ID and line number. The loop gathers consecutive rows with the same header ID
        // into one InvoiceHeader, exports it when the next header ID appears, and exports the last
        // one after the loop. Only released invoices without parent are selected, with both
        // bill-to and deliver-to links, extended lines only, and no daily-system export date yet.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtUpdate = null;
        ArrayList data = new ArrayList();
        String sqlStatement = null;
        long recordExported = 0;
        long errors = 0;
        long expOk = 0;
        ArrayList resultArray = new ArrayList();


        try {

            // The 36 columns are header columns 1 to 11, line columns 12 to 29, then business unit
            // and delivery address columns 30 to 36. The reading code uses absolute positions from
            // column 22 on, so adding a column means shifting those numbers too. The first
            // placeholder is the language of the line type description subselect. The count in
            // column 25 says whether the product has a product group.
            sqlStatement =
                    " select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.paythisamount, \n" +
                    "       ih.billtocustomer_link_id, c1.customernumber, cc1.legacycustomernumber, ih.deltocustomer_link_id," +
                    "       ih.deltocustomername, cc2.legacycustomernumber, c2.customernumber, \n" +
                    "        il.invoiceline_id, ilp.invoiceline_id,  \n" +
                    "       il.code, il.description, il.billedqty, il.amount, \n" +
                    "       ilp.billingmethod, ilp.wearernumber,  ilp.wearername," +
                    "       (select pg.legacyproductgroupcode from product_link pl, product p, productgroup pg \n" +
                    "       where pl.product_link_id  = ilp.product_link_id and p.product_id = pl.product_id and \n" +
                    "             p.productgroup_id = pg.productgroup_id and ilp.invoiceline_id = il.invoiceline_id),\n" +
                    "      il.invoicelinetype_id, (select ilt_desc.description from  invoicelinetype_desc ilt_desc \n" +
                    "       where ilt_desc.invoicelinetype_id = ilt.invoicelinetype_id  and ilt_desc.language_id = ?) \n" +
                    "       , ilt.type " +
                    "       ,(select count(pg.productgroup_id) from product_link pl, product p, productgroup pg                   where pl.product_link_id  = ilp.product_link_id and p.product_id = pl.product_id and                         p.productgroup_id = pg.productgroup_id and ilp.invoiceline_id = il.invoiceline_id ) " +
                    ", ilp.deliveryschemecode, " +
                    "   il.adjustmentreason_id, il.adjustedamount, il.adjustmentbilledqty," +
                    "         ih.invoicebusinessunit_id, bu.code, " +
                    "       ih.deltostreet, ih.deltostreet2, ih.deltostate, ih.deltocity, ih.deltozipcode " +
                    " from invoiceheader ih, status st, businessunit bu, customer_link c1, customer cc1, customer_link c2, customer cc2, invoiceheaderextrainfo ihe , \n" +
                    " invoicelinetype ilt, " +
                    "     invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
                    " where    ih.documenttype = ? and \n" +
                    "      ih.status_id = st.status_id \n" +
                    "      and st.code = ? and st.statustype = ? \n" +
                    "      and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                    "       and nvl(ih.parentinvoiceheader_id, 0) = 0 \n" +
                    "      and ih.invoiceheader_id = il.invoiceheader_id \n" +
                    "       and ih.billtocustomer_link_id is not null and ih.deltocustomer_link_id is not null" +
                    "       and c1.customer_link_id =  ih.billtocustomer_link_id" +
                    "       and c2.customer_link_id = ih.deltocustomer_link_id" +
                    "       and c2.customer_id = cc2.customer_id" +
                    "       and c1.customer_id = cc1.customer_id" +
                    "       and il.extend = 'Y' and ilt.invoicelinetype_id = il.invoicelinetype_id " +
                    "       and nvl(ihe.expdatedailysystem, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')" +
                    "       and ihe.invoiceheader_id = ih.invoiceheader_id " +
                    " order by ih.invoicenumber, ih.invoiceheader_id, il.linenumber " ;

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // Plant language for the line type description, then document type, status code and
            // status type, in placeholder order.
            stmt.setLong(idx++, plant.getLanguage().getID()) ;
            
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "2");
            stmt.setString(idx++, "IN");

            // Stamps today as the daily-system export date. Parameter 1 is bound once here and
            // keeps that value for every execution, and only the header ID in parameter 2 changes.
            // A stamped header no longer passes the nvl test of the select.
            stmtUpdate = con.prepareStatement(
                          "UPDATE INVOICEHEADEREXTRAINFO \n" +
                          " SET EXPDATEDAILYSYSTEM = ? WHERE INVOICEHEADER_ID = ? ");
            int index = 1;
            stmtUpdate.setDate(1, new Date(System.currentTimeMillis()));

            InvoiceLine line = null;
            InvoiceHeader ih = null;
            // prevID is -1 until the first row, so the first row starts an invoice without
            // exporting anything.
            long prevID = -1;
            long id = -1;
            long lineID = -1;

            data = new ArrayList();



            rs = stmt.executeQuery();


            while (rs.next()) {

                idx = 1;

                id = rs.getLong(idx++);
                // A change of header ID closes the previous invoice. The ORDER BY keeps all rows
                // of one invoice next to each other.
                if (id != prevID) {
                    // A new invoice found: export the previous one first
                   if (prevID != -1)     {
                       if (ih != null && ih.getInvoiceLines() != null) {
                            try {

                                // The active contract is looked up by debtor ID at the invoice
                                // date. The debtor here was built from the deliver-to link column,
                                // as the header block below shows.
                                ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(ih.getDebtor().getID(),
                                                                                        ih.getInvoiceDate()) ;

                                // With a sales person, the employee number becomes the house
                                // number; without one, -1. Any exception from the lookup is
                                // swallowed, which leaves the house number as it was, and the
                                // export still runs.
                                if (maContract != null && maContract.getSalesPerson() != null) {
                                    ih.setHouseNumber(maContract.getSalesPerson().getEmployeeNumber());
                                } else {
                                    ih.setHouseNumber(-1);
                                }
                            } catch (Exception e) {

                            }
                            // Element 0 is the number of records written for this invoice and
                            // element 1 its error count, both Long. Errors add up across invoices
                            // whatever the outcome.
                            resultArray = PosFinancialInterface.exportoneInvDailyLine(plant, ih, osw, log);
                            
                            expOk = (Long)resultArray.get(0);
                            errors += (Long)resultArray.get(1);
                            
                            // Only an invoice with at least one record written gets its export
                            // date stamped. One that wrote nothing still passes the selection on
                            // the next run.
                            if (expOk >= 1) {
                                recordExported = recordExported + expOk;
                                stmtUpdate.setLong(2, ih.getID());
                                stmtUpdate.executeUpdate();
                            }
                                
                        }
                    }
                    // Starts the next invoice from the header columns of its first row.
                    prevID = id;
                    ih = new InvoiceHeader(id);
                    ih.setInvoiceNumber(rs.getLong(idx++));
                    ih.setInvoiceDate(rs.getDate(idx++));
                    ih.setPayThisAmount(rs.getDouble(idx++));
                    // Columns 5 to 7 (bill-to link, customer number and legacy number) fill the
                    // customer. Columns 8 to 11 (deliver-to link, name, legacy number and number)
                    // fill the debtor.
                    ih.setCustomer(new Customer(rs.getLong(idx++)));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                    ih.getCustomer().setLegacyCustomerNumber(rs.getString(idx++));
                    ih.setDebtor(new Debtor(rs.getLong(idx++)));
                    ih.getDebtor().setName(rs.getString(idx++));
                    ih.getDebtor().setLegacyCustomerNumber(rs.getString(idx++));
                    ih.getDebtor().setNumber(rs.getLong(idx++));
                    ih.setInvoiceLines(new ArrayList());
                } else {
                    // Later rows of the same invoice skip the header columns and start at column
                    // 12, the first line column.
                    idx = 12;
                }

                // The line is InvoiceLineVarious when the product join found nothing. Otherwise it
                // is an InvoiceLineProduct keyed by the product row's ID, which the join makes
                // equal to the line ID.
                lineID = rs.getLong(idx++);
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    line = new InvoiceLineVarious(lineID);
                } else {
                    line = new InvoiceLineProduct(id);
                }

                line.setCode(rs.getString(idx++));
                line.setDescription(rs.getString(idx++));
                line.setBilledQty(rs.getDouble(idx++));
                line.setAmount(rs.getDouble(idx++));

                // Product-only columns 18 to 21. Various lines never read them, which is why the
                // columns after this block are read by absolute position and not through idx.
                if (line instanceof InvoiceLineProduct) {
                    ((InvoiceLineProduct)line).setBillingMethod(rs.getInt(idx++));
                    ((InvoiceLineProduct)line).setWearerEmployment(new WearerEmployment());
                    ((InvoiceLineProduct)line).getWearerEmployment().setWearer(new Wearer());
                    // A missing wearer number is stored as -1. The wearer and its employment
                    // objects are created in either case.
                    long idwearer = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setWearerNumber(idwearer);
                    } else {
                        ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setWearerNumber(-1);
                    }
                    ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));

                    // Legacy product group code from column 21. When it is null, the count in
                    // column 25 decides: 0 means no product at all, and anything else means a
                    // product with a group but no legacy code.
                    String prodCode = rs.getString(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct)line).setProduct(new Product());
                        ((InvoiceLineProduct)line).getProduct().setProductGroup(new ProductGroup());
                        ((InvoiceLineProduct)line).getProduct().getProductGroup().setLegacyProductGroupCode(prodCode);
                    } else {
                        long count = rs.getLong(25);
                        // No legacy product group code: keep a product without code only if a product group exists
                        if (count == 0) {
                            ((InvoiceLineProduct)line).setProduct(null);
                        } else {
                            ((InvoiceLineProduct)line).setProduct(new Product());
                            ((InvoiceLineProduct)line).getProduct().setProductGroup(new ProductGroup());
                            ((InvoiceLineProduct)line).getProduct().getProductGroup().setLegacyProductGroupCode(null);                        
                        }
                    }
                    
                    ((InvoiceLineProduct)line).setDeliverySchemeCode(rs.getString(26));

                }

                // adjustment reason code
                long reasonCodeID = rs.getLong(27) ;
                if (!rs.wasNull()) {
                    line.setAdjustmentReason(new ReasonCode(reasonCodeID)) ;
                }

                // Columns 27 to 29 are read by absolute position: reason code when present,
                // adjusted amount, and the adjustment billed quantity.
                line.setAdjustmentAmount(rs.getDouble(28));

                // adjusted qty
                line.setAdjustmentBilledQty(rs.getLong(29));

                // Sequential reading resumes at column 30, the business unit, after the absolute
                // reads.
                idx = 30 ;


                // Line type ID, type and description come from columns 22, 24 and 23. A type-11
                // line type gets the "invoiceLineTypeEasyCare" text from the InvoiceLineType_Res
                // bundle instead when the EASYCARE module is present. The description is stored
                // under the plant's language.
                long invLineTypeID = rs.getLong(22);
                if (!rs.wasNull()) {
                    line.setInvoiceLineType(new InvoiceLineType(invLineTypeID));
                    line.getInvoiceLineType().setType(rs.getInt(24)) ;
                    String invLineType = rs.getString(23);
                   if (line.getInvoiceLineType().getType() == 11 && hasEasyCare()) {
                       line.getInvoiceLineType().addDescription(new DescriptionObject('X',
                                          new Language(plant.getLanguage().getID()),
                                              getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare") ));
                       
                   } else {
                    line.getInvoiceLineType().addDescription(new DescriptionObject('X',
                                   new Language(plant.getLanguage().getID()),
                                       invLineType));
                   }
                }

                // Business unit and delivery address are header values repeated on every row. They
                // are rebuilt for each line, and the copy from the last row stays. A null zip code
                // becomes an empty string.
                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
                
                
                ih.setDeliveryAddress(new Address());
                ih.getDeliveryAddress().setStreet(rs.getString(idx++));
                ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
                ih.getDeliveryAddress().setState(rs.getString(idx++));
                ih.getDeliveryAddress().setCity(rs.getString(idx++));
                String zipCode = rs.getString(idx++);
                if (rs.wasNull()) {
                	ih.getDeliveryAddress().setZipCode("");
                } else {
                	ih.getDeliveryAddress().setZipCode(zipCode);
                }

                ih.getInvoiceLines().add(line);
            }
            // export the last invoice
            if (ih != null && ih.getInvoiceLines() != null) {

                // The last invoice has no following header ID to trigger its export, so it is
                // exported here in the same way: contract lookup, export, error count, and a date
                // stamp only if something was written. When the query returned no rows, ih is null
                // and the result is [0, 0].
                try {

                    ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(ih.getDebtor().getID(),
                                                                            ih.getInvoiceDate()) ;

                    if (maContract != null && maContract.getSalesPerson() != null) {
                        ih.setHouseNumber(maContract.getSalesPerson().getEmployeeNumber());
                    } else {
                        ih.setHouseNumber(-1);
                    }
                } catch (Exception e) {

                }
                resultArray = PosFinancialInterface.exportoneInvDailyLine(plant, ih, osw, log);
                
                expOk = (Long)resultArray.get(0);
                errors += (Long)resultArray.get(1);
                
                if (expOk >= 1) {
                    recordExported = recordExported + expOk;
                    stmtUpdate.setLong(2, ih.getID());
                    stmtUpdate.executeUpdate();
                }
            }
            // Result list: total records written at index 0 and total errors at index 1, both
            // Long.
            data.add(recordExported);
            data.add(errors);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // SQL and I/O failures return null after the handler instead of the counts, so callers
            // must allow for a null result.
            return null;
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return data;
    }

	/**
	 * True when the application server reports the EASYCARE module. Any exception while asking
	 * counts as not present.
	 */
	private boolean hasEasyCare() {
		try {
			return AppServer.getInstance().hasModule("EASYCARE");
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Loads the print data of a list of invoices of document type 1, identified by header ID when
	 * passIDs is true and by invoice number otherwise. A null or empty list returns null. The
	 * elements must be Long; any other type fails the cast and goes to the handler. For each row
	 * genericLoadInfo is also called on the plant address.
	 */
	@Override
	public ArrayList getInvoiceHeadersForUnitexPrinting( ArrayList invoices , boolean passIDs) throws ServerArchipelException {
		
		if( invoices == null || invoices.size() == 0 ) {
			return null;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		String sqlStatement = null;

		try {
			
			// The values are written into the SQL as an IN list rather than bound. For example
			// [101, 102, 103] gives " ( 101, 102, 103)", with no separator after the last value.
			// Only Long values reach the text, through the cast.
			StringBuffer sqlIn = new StringBuffer(" ( ");

			for( int i = 0 ; i < invoices.size() ; i++ ) {
	            sqlIn.append( ((Long)invoices.get(i)).longValue() ).append( i == (invoices.size() - 1) ? "" : ", " );
			}
	        sqlIn.append(")");
			
	        
			// Route data is optional: deliver-to customer, route control and route stop are outer
			// joins, and the route stop is matched on route, deliver-to customer and stop number.
			// Subselects add the highest percentage of the type 18 various lines, the deliver-to
			// customer's invoice copies (0 when none), its chain code and the bill-to customer's
			// invoice layout code.
			sqlStatement = new StringBuilder("select ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.realcollectiontype, ih.invoicecomments, \n")
							.append("        ih.totalamountexclvat, ih.paythisamount, ih.prebillamount, ih.paidamount, \n")
							.append("        ih.totalminusadjustment, ih.totalplusadjustment, \n")
							.append("        ih.billtocustomer_link_id, ih.billtocustomernumber, ih.billtocustomername, \n")
							.append("        ih.street, ih.street2, ih.state, ih.city, ih.zipcode, ih.county, \n")
							.append("        ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n")
							.append("        ih.deltostreet, ih.deltostreet2, ih.deltostate, ih.deltocity, ih.deltozipcode, ih.deltocounty, \n")
							.append("        deltoCust.minimuminvoiceamount, deltoCust.Customermarkinggarment, \n")
							.append("        rs.routestop_id, rs.routelistinstructions, rs.soiltickets, rs.stopnumber, \n")
							.append("        ih.routecontrol_id, rc.drivingdate, ih.route_id, ih.routenumber, ih.stop_id, ih.stopnumber, \n")
							.append("        ih.invoicebusinessunit_id, bu.code, bu.description, \n")
							.append("        bu.plant_id, p.code, p.name, p.phoneno, p.address_id, \n")
							.append("        ih.status_id, st.statustype, st.code, \n")
							.append("        ih.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals \n")
							.append("        , (select MAX(ilv.percentage) from invoiceline il, invoicelinevarious ilv, invoicelinetype ilt \n")
							.append("           where il.invoiceline_id = ilv.invoiceline_id and \n")
							.append("                 il.invoicelinetype_id = ilt.invoicelinetype_id and \n")
							.append("                 ilt.type = 18 and il.invoiceheader_id = ih.invoiceheader_id ) \n")
							.append("        , coalesce( (select c1.invoicecopies from customer c1 where c1.customer_id = ih.deltocustomer_link_id), 0) \n")
							.append("        , (select c.code from chain c where c.chain_id = deltoCust.Chain_Id) \n")
							.append("        , (select fl.code from formlayout fl, customer billto where fl.formlayout_id = billto.invoicelayout_id \n")
							.append("                            and ih.billtocustomer_link_id = billto.customer_id) from "
									+ "invoiceheader ih \n")
							.append("          left outer join customer deltoCust on \n")
							.append("               ih.deltocustomer_link_id = deltoCust.Customer_Id \n")
							.append("          left outer join routecontrol rc on \n")
							.append("               ih.routecontrol_id = rc.routecontrol_id \n")
							.append("          left outer join routestop rs on \n")
							.append("               rs.route_id = ih.route_id \n")
							.append("               and rs.customer_id = ih.deltocustomer_link_id \n")
							.append("               and rs.stopnumber = ih.stopnumber \n")
							.append("      , businessunit bu, plant p \n")
							.append("      , status st, currency cy \n")
							.append(" where ").append( passIDs ? " ih.invoiceheader_id " : " ih.invoicenumber " ).append(" IN ").append( sqlIn.toString() ).append(" \n ")
							.append("      and ih.documenttype = ").append( 1 ).append(" \n ")
							.append("      and ih.invoicebusinessunit_id = bu.businessunit_id \n ")
							.append("      and bu.plant_id = p.plant_id \n ")
							.append("      and ih.status_id = st.status_id \n ")
							.append("      and ih.currency_id = cy.currency_id ")
		            	.toString();
			
			stmt = con.prepareStatement( sqlStatement );
			
			int idx = 1;
			InvoiceHeader ih = null;
			Route route = null;
			Stop stop = null;
			long id = -1;
			
			data = new ArrayList();
		    rs = stmt.executeQuery();
		    while ( rs.next() ) {
		    	
		    	idx = 1;
		    	
				ih = new InvoiceHeader( rs.getLong(idx++) );

				ih.setInvoiceDate( rs.getDate(idx++) );
				ih.setInvoiceNumber( rs.getLong(idx++) );
				ih.setRealCollectionType( rs.getInt(idx++) );
				ih.setInvoiceComments( rs.getString(idx++) );
				ih.setTotalAmountExclVAT( rs.getDouble(idx++) );
				ih.setPayThisAmount( rs.getDouble(idx++) );
				ih.setPreBilledAmount( rs.getDouble(idx++) );
				
				// Possibly null
				double d = rs.getDouble(idx++);
				// The paid amount is set only when not null, so a null leaves the header's default
				// value.
				if( !rs.wasNull() ) {
					ih.setPaidAmount( d );
				}
				
				ih.setTotalMinusAdjustment( rs.getDouble(idx++) );
				ih.setTotalPlusAdjustment( rs.getDouble(idx++) );
				
				// Bill-to ID, number and name from the header become the debtor. The header's own
				// address columns then become its invoice address.
				ih.setDebtor( new Debtor( rs.getLong(idx++) ) );
				ih.getDebtor().setNumber( rs.getLong(idx++) );
				ih.getDebtor().setName( rs.getString(idx++) );
				
				ih.setAddress( new Address() );
				ih.getAddress().setStreet( rs.getString(idx++) );
				ih.getAddress().setStreet2( rs.getString(idx++) );
				ih.getAddress().setState( rs.getString(idx++) );
				ih.getAddress().setCity( rs.getString(idx++) );

				// Possibly null
				String zipCode = rs.getString( idx++ );
				if( rs.wasNull() ) {
					ih.getAddress().setZipCode( "" );
				} else {
					ih.getAddress().setZipCode( zipCode );
				}

				ih.getAddress().setCounty( rs.getString(idx++) );
	
				// The customer is the deliver-to party. Its ID is set only when the link is
				// present, while its number, name and the deliver-to address on its invoice
				// address are always read.
				ih.setCustomer( new Customer() );
				
				// Possibly null
				id = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					ih.getCustomer().setID( id );
 				}
				
				ih.getCustomer().setNumber( rs.getLong(idx++) );
				ih.getCustomer().setName( rs.getString(idx++) );
				
				ih.getCustomer().setInvoiceAddress( new Address() );
				ih.getCustomer().getInvoiceAddress().setStreet( rs.getString(idx++) );
				ih.getCustomer().getInvoiceAddress().setStreet2( rs.getString(idx++) );
				ih.getCustomer().getInvoiceAddress().setState( rs.getString(idx++) );
				ih.getCustomer().getInvoiceAddress().setCity( rs.getString(idx++) );

				// Possibly null
				zipCode = rs.getString( idx++ );
				if( rs.wasNull() ) {
					ih.getCustomer().getInvoiceAddress().setZipCode( "" );
				} else {
					ih.getCustomer().getInvoiceAddress().setZipCode( zipCode );
				}

				ih.getCustomer().getInvoiceAddress().setCounty( rs.getString(idx++) );
				ih.getCustomer().setMinimumInvoiceAmount( rs.getDouble( idx++ ) );
			
				ih.setCustomerMarkingGarment( rs.getString( idx++ ) );

				// Route stop and route control always exist on the header, with ID -1 when the
				// outer join found nothing. Skipped columns keep idx aligned: three for the route
				// stop and one for route control.
				ih.setRouteStop( new RouteStop( -1L ) );

				// Possibly null
				id = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					ih.getRouteStop().setID( id );
					// Route list instructions are read as a character stream and turned into a
					// string by getStrFromReader.
					ih.getRouteStop().setRoutListInstructions( getStrFromReader(rs.getCharacterStream( idx++ )) );
					ih.getRouteStop().setSoilTickets( rs.getInt(idx++) );
					
					// The stop number. Can be overwritten by the stop number of the invoice header
					ih.getRouteStop().setStopNumber( rs.getInt(idx++) );
				} else {
					idx++;
					idx++;
					idx++;
				}
				
				ih.setRouteControl( new RouteControl( -1L ) );

				// Possibly null
				id = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					ih.getRouteControl().setID( id );
					ih.getRouteControl().setDrivingDate( rs.getDate( idx++ ) );
				} else {
					idx++;
				}
				
				// Route
				id = rs.getLong(idx++);
				// Route and stop come from the header's own route and stop IDs, not from the route
				// stop row. A null ID leaves the route or stop null and skips its number column.
				if( !rs.wasNull() ) {
					route = new Route( id );
					route.setRouteNumber( rs.getInt(idx++) );
				} else {
					route = null;
					idx++;
				}
				
				// Stop
				id = rs.getLong(idx++);
				if( !rs.wasNull() ) {
					stop = new Stop( id );
					stop.setStopNumber( rs.getInt(idx++) );
 				} else {
 					stop = null;
 					idx++;
 				}
				
				ih.setStop( stop );

				
				// Both objects were created above, so both receive the route, which may be null.
				if( ih.getRouteStop() != null ) {
					ih.getRouteStop().setRoute( route );

					// Stop number is from the invoiceheader. If null, then from the routestop
					if( stop != null ) {
						ih.getRouteStop().setStopNumber( stop.getStopNumber() );
					}
				}
				if( ih.getRouteControl() != null ) {
					ih.getRouteControl().setRoute( route );
				}
					
				ih.setInvoiceBusinessUnit( new BusinessUnit( rs.getLong(idx++) ) );
				ih.getInvoiceBusinessUnit().setCode( rs.getString(idx++) );
				ih.getInvoiceBusinessUnit().setDescription( rs.getString(idx++) );
				
				ih.getInvoiceBusinessUnit().setPlant( new Plant( rs.getLong(idx++) ) );
				ih.getInvoiceBusinessUnit().getPlant().setCode( rs.getString(idx++) );
				ih.getInvoiceBusinessUnit().getPlant().setName( rs.getString(idx++) );
				ih.getInvoiceBusinessUnit().getPlant().setPhoneNo( rs.getString(idx++) );

				// Only the plant address ID is read from the row. genericLoadInfo is then called
				// on that address object to fill it.
				ih.getInvoiceBusinessUnit().getPlant().setAddress( new Address( rs.getLong(idx++) ) );

				genericLoadInfo( ih.getInvoiceBusinessUnit().getPlant().getAddress() );
				
				ih.setStatus( new Status( rs.getLong(idx++) ) );
				ih.getStatus().setStatusType( rs.getString(idx++) );
				ih.getStatus().setCode( rs.getString(idx++) );
				
				ih.setCurrency( new Currency( rs.getLong(idx++) ) );
				ih.getCurrency().setCode( rs.getString(idx++) );
				ih.getCurrency().setDescription( rs.getString(idx++) );
				ih.getCurrency().setDecimals( rs.getInt(idx++) );

				ih.getCurrency().setInvoiceAmountDecimals( rs.getInt(idx++) );

				ih.setDummyDouble( rs.getDouble(idx++) ); // Max percentage of the type 18 lines of the invoice
				
				// Invoice copies of the deliver-to customer, 0 when it has none because of the
				// coalesce.
				ih.getCustomer().setInvoiceCopies( rs.getInt(idx++) );
				
				ih.getCustomer().setChain( new Chain() );
				ih.getCustomer().getChain().setCode( rs.getString(idx++) );
				
				// Invoice layout code of the bill-to customer, kept on the debtor.
				ih.getDebtor().setInvoiceLayout( new FormLayout() );
				ih.getDebtor().getInvoiceLayout().setCode( rs.getString(idx++) );
				
				data.add( ih );
		    }		    
		} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;
	}

	/**
	 * Get invoicelines for Unitex printing
	 * 
     * @param invoiceHeaderID long
	 * @param invoiceLineType int - the type of invoiceline
     * @param languageID long - the language used for size description
     * @return ArrayList
	 * @throws ServerArchipelException
	 */
    @Override
	public ArrayList getInvoiceLinesForUnitexPrinting( long invoiceHeaderID, int invoiceLineType , long languageID ) throws ServerArchipelException {

		// Rows come from invoice lines with optional product, various and reason code parts. The
		// type filter and the sort order are added to the text below. Every product-only column is
		// skipped one by one for various lines, so the billed quantity, column 32, is read at the
		// same position for both kinds.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select ilp.invoiceline_id, il.invoiceline_id, \n" +
	        	"        il.linenumber, il.invoicelinesubtype, \n" +
	        	"        il.code, il.description, \n" +
	        	"        il.price, il.amount, il.extend, \n" +
	        	"        il.adjustmentbilledqty, il.adjustedamount, il.adjustedprice, \n" +
	        	"        il.adjustmentreason_id, rc.code, \n" +
	        	"        il.invoicelinetype_id, ilt.type, \n" +
	        	"        ilp.deliveredqty, ilp.inventoryqty, ilp.minimumquantity, ilp.minimumpercentage, ilp.invoiceqtycolumn, \n" +
	        	"        ilp.billingmethod, ilp.deliveryschemecode, \n" +
	        	"        ilp.weareremployment_link_id, ilp.wearernumber, ilp.wearername, ilp.wearerlocker, ilp.wearerbank, \n" +
	        	"        ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription \n" +
	        	"        , il.billedqty \n" +
	        	" from invoiceline il \n" +
	        	"         left outer join invoicelineproduct ilp on \n" +
	        	"              il.invoiceline_id = ilp.invoiceline_id \n" +
	        	"         left outer join invoicelinevarious ilv on \n" +
	        	"              il.invoiceline_id = ilv.invoiceline_id \n" +
	        	"         left outer join reasoncode rc on \n" +
	        	"              il.adjustmentreason_id = rc.reasoncode_id \n" +
	        	"      , invoicelinetype ilt \n" +
	        	" where il.invoiceheader_id = ? \n" +
	        	"       and il.invoicelinetype_id = ilt.invoicelinetype_id \n ";

			// A negative type excludes that type, a positive one selects only that type
			if( invoiceLineType < 0 ) {
				// For example -16 adds "and ilt.type <> 16", 16 adds "and ilt.type = 16", and 0
				// adds no type filter.
				sqlStatement += " and ilt.type <> " + ( -1 * invoiceLineType ) + " \n ";
			}

			if( invoiceLineType > 0 ) {
				sqlStatement += " and ilt.type = " + invoiceLineType + " \n ";
			}

			// Type 16 various lines with a negative percentage are always left out;
			// getSpecialChargeInvoiceLinesForUnitexPrinting reads exactly those. The sort puts
			// lines with both wearer and product first, product lines without wearer second, other
			// lines third, then types 16, 18 and 17, each group by wearer number and code.
			sqlStatement += "  and not (ilt.type = " + 16 + " \n " +
				"           and ilv.invoiceline_id is not null \n " +
				"           and ilv.percentage < 0) \n " +
                " order by " +
                		" (case when ilp.WearerEmployment_Link_ID is not null and ilp.Product_Link_ID is not null then 1 \n" +
                		"       when ilp.WearerEmployment_Link_ID is null and ilp.Product_Link_ID is not null then 2 \n" +
                		"       when ilt.type = " + 16 + " then 4 \n" +
                		"       when ilt.type = " + 18 + " then 5 \n" +
                		"       when ilt.type = " + 17 + " then 6 \n" +
                		"       else 3 end), \n" +
                		"    ilp.wearernumber,\n" +
                		"    il.code ";
			
			stmt = con.prepareStatement( sqlStatement );
			
			int idx = 1;
			InvoiceLine il = null;
			InvoiceLineProduct ilp = null;
			Language language = new Language( languageID );

			long id = -1;
			data = new ArrayList();

			stmt.setLong( idx++, invoiceHeaderID );

		    rs = stmt.executeQuery();
		    while ( rs.next() ) {

				idx = 1;
				il = null;
				ilp = null;
				
				// A present product ID makes an InvoiceLineProduct and skips column 2, which holds
				// the same ID. Otherwise column 2 gives the various line's ID.
				id = rs.getLong( idx++ );
				if( !rs.wasNull() ) {
					// This is an InvoiceLineProduct
					il = new InvoiceLineProduct( id );
					ilp = (InvoiceLineProduct)il;
					idx++;
				} else {
					// This is an InvoiceLineVarious
					il = new InvoiceLineVarious( rs.getLong( idx++ ) );
					ilp = null;
				}  
				il.setLineNumber( rs.getInt( idx++ ) );
				
				il.setInvoiceLineSubType( rs.getLong( idx++ ) );
				
				il.setCode( rs.getString( idx++ ) );
				il.setDescription( rs.getString( idx++ ) );
				
				il.setPrice( rs.getDouble( idx++ ) );
				il.setAmount( rs.getDouble( idx++ ) );
				// Only "Y" counts as extended; null or any other value gives false.
				il.setExtend( "Y".equals( rs.getString( idx++ ) ) );
				
				il.setAdjustmentBilledQty( rs.getDouble( idx++ ) );
				il.setAdjustmentAmount( rs.getDouble( idx++ ) );
				il.setAdjustmentPrice( rs.getDouble( idx++ ) );

				// Reason code ID and code are read together. Without an ID the reason is set to
				// null and the code column is skipped.
				id = rs.getLong( idx++ );
				if( !rs.wasNull() ) {
					il.setAdjustmentReason( new ReasonCode( id ) );
					il.getAdjustmentReason().setCode( rs.getString( idx++ ) );
				} else {
					il.setAdjustmentReason( null );
					idx++;
				}
				
				il.setInvoiceLineType( new InvoiceLineType( rs.getLong( idx++ ) ) );
				il.getInvoiceLineType().setType( rs.getInt( idx++ ) );
				
				// Quantity, billing, wearer and size blocks are read only for product lines.
				// Various lines skip 5, 2, 5 and 3 columns in turn.
				if( ilp != null ) {
					ilp.setDeliveredQty( rs.getDouble( idx++ ) );
					ilp.setInventoryQty( rs.getDouble( idx++ ) );
					ilp.setMinQuantity( rs.getLong( idx++ ) );
					ilp.setMinPercentage( rs.getDouble( idx++ ) );
					ilp.setInvoiceQtyColumn( rs.getLong( idx++ ) );
				} else {
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}
				
				if( ilp != null ) {
					ilp.setBillingMethod( rs.getInt( idx++ ) );
					ilp.setDeliverySchemeCode( rs.getString( idx++ ) );
				} else {
					idx++;
					idx++;
				}

				if( ilp != null ) {
					// A product line without wearer employment reads the link column and skips the
					// four wearer columns after it.
					id = rs.getLong( idx++ );
					if( !rs.wasNull() ) {
						ilp.setWearerEmployment( new WearerEmployment( id ) );
						ilp.getWearerEmployment().setWearer( new Wearer() );
						ilp.getWearerEmployment().getWearer().setWearerNumber( rs.getLong( idx++ ) );
						ilp.getWearerEmployment().getWearer().setFullName( rs.getString( idx++ ) );
						ilp.getWearerEmployment().setLocker( new Locker() );
						ilp.getWearerEmployment().getLocker().setLocker( rs.getString( idx++ ) );
						ilp.getWearerEmployment().getLocker().setBank( rs.getString( idx++ ) );
					} else {
						idx++;
						idx++;
						idx++;
						idx++;
					}
				} else {
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}

				if( ilp != null ) {
					ilp.setSizeDefinition( new SizeDefinition() );

					// Product lines always get a size definition. Its ID is set only when present,
					// a null code becomes empty, and the description is stored under the language
					// passed in.
					id = rs.getLong(idx++);
					if( !rs.wasNull() ) {
						ilp.getSizeDefinition().setID(id);
					}

					String hlp = rs.getString(idx++);
					ilp.getSizeDefinition().setCode( hlp == null ? "" : hlp );

					hlp = rs.getString(idx++);
					ilp.getSizeDefinition().addDescription(
									new DescriptionObject(
											'X',
											language,
											hlp));

				} else {
					idx++;
					idx++;
					idx++;
				}

				il.setBilledQty( rs.getDouble( idx++ ) );
				
				data.add( il );
		    }		    
		} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;
	}

    /**
     * Reads the type 16 various lines with a negative percentage, the ones
     * getInvoiceLinesForUnitexPrinting leaves out, sorted by line number.
     */
    @Override
    public ArrayList getSpecialChargeInvoiceLinesForUnitexPrinting(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select il.invoiceline_id, \n" + 
            		"        il.linenumber, il.code, il.description, \n" + 
            		"        il.amount, il.extend, ilv.percentage, ilv.overamount \n" + 
            		" from invoiceline il, invoicelinevarious ilv, invoicelinetype ilt \n" + 
            		" where il.invoiceheader_id = ? \n" + 
            		"       and il.invoiceline_id = ilv.invoiceline_id \n" + 
            		"       and il.invoicelinetype_id = ilt.invoicelinetype_id \n" + 
            		"       and ilt.type = 16 and ilv.percentage < 0 \n" + 
            		" order by il.linenumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceHeaderID);
            InvoiceLineVarious il = null;
            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                il = new InvoiceLineVarious(rs.getLong(idx++));
                il.setLineNumber(rs.getInt(idx++));
                il.setCode(rs.getString(idx++));
                il.setDescription(rs.getString(idx++));
                il.setAmount(rs.getDouble(idx++));
                il.setExtend("Y".equals(rs.getString(idx++)));
                il.setPercentage(rs.getDouble(idx++));
                il.setOverAmount(rs.getDouble(idx++));
                data.add(il);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    /**
     * Lists the child invoices of a consolidated invoice: headers whose parent is the given ID,
     * without the consolidated header itself, whose ID equals its parent. They are sorted by
     * invoice number, and the parent ID on each header is taken from the argument, not read from
     * the row.
     */
    @Override
    public ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        try {
            String sqlStatement = "select ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.prebillamount, \n" + 
            		"       ih.startdate, ih.enddate, ih.startmonth, ih.endmonth, ih.startweek, ih.endweek, ih.startyear, ih.endyear, \n" + 
            		"       ih.deltocustomer_link_id, ih.deltocustomernumber, \n" + 
            		"       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.deltocustomer_link_id)," + 
            		"        ih.billtocustomer_link_id, ih.billtocustomernumber, \n" + 
            		"       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.billtocustomer_link_id) \n" + 
            		"from invoiceheader ih where ih.parentinvoiceheader_id = ? " + 
            		"      and ih.invoiceheader_id <> ih.parentinvoiceheader_id \n" + 
            		"order by ih.invoicenumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, consInvoiceID);
            rs = stmt.executeQuery();
            InvoiceHeader ih = null;
            long id;
            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                ih.setParentInvoiceHeaderID(consInvoiceID);
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setPreBilledAmount(rs.getDouble(idx++));
                ih.setStartDate(rs.getDate(idx++));
                ih.setEndDate(rs.getDate(idx++));
                ih.setStartMonth(rs.getInt(idx++));
                ih.setEndMonth(rs.getInt(idx++));
                ih.setStartWeek(rs.getInt(idx++));
                ih.setEndWeek(rs.getInt(idx++));
                ih.setStartYear(rs.getInt(idx++));
                ih.setEndYear(rs.getInt(idx++));
                // The deliver-to customer is optional. Its language code is read only when the
                // customer was set; otherwise both the number column and the code column are
                // skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                } else idx++;
                if (ih.getCustomer() != null) {
                    ih.getCustomer().setLanguage(new Language());
                    ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
                } else idx++;
                // The bill-to link, number and language code always fill the debtor.
                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));
                ih.getDebtor().setLanguage(new Language());
                ih.getDebtor().getLanguage().setCode(rs.getString(idx++));
                data.add(ih);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }
       
    /**
     * Stamps today as the EDI date on every header whose parent is the given ID. That includes the
     * consolidated header when it is its own parent. A stamped header no longer passes the
     * empty-EDI-date test of the scheduled getInvoicesForEDIFaktOIO selection.
     */
    @Override
    public void updateEDIForConsolidatedInvoices(long consInvoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " update invoiceheaderediinfo" + 
								"     set EDIDate = ? " + 
								"  where invoiceheader_id in ( " + 
								"        select invoiceheader_id " + 
								"          from invoiceheader ih " + 
								"         where ih.parentinvoiceheader_id = ? " + 
								"        ) ";                        

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));                        
            stmt.setLong(idx++, consInvoiceID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Lists standalone and consolidated invoices waiting for printing, e-mail or fax that the
     * given user may see through the business units of the user's group. A null bound turns its
     * filter off. sysUserID is written into the SQL text, not bound.
     */
    @Override
    public ArrayList getInvoicesForPrintInvoiceJob(String minInvoiceJobCode, String maxInvoiceJobCode,
                    String minBUCode, String maxBUCode,
             long sysUserID,
             Date minDate, Date maxDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        try {
            // A non-null job code bound brings in the invoicejob table and its join condition.
            // Without one, neither the table nor the job code filters are added.
            boolean useInvoiceJob = minInvoiceJobCode != null || maxInvoiceJobCode != null;
            // An invoice qualifies by one of four routes: not yet printed with printinvoice 1, not
            // yet printed externally with printinvoice 2, or one of the e-mail and fax branches
            // whose values are bound below. Rows are sorted by pay-by customer number, 0 when
            // none, then invoice number.
            String sqlStatement =  "" +
            		"select ih.invoiceheader_id, ih.parentinvoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.prebillamount, \n" + 
            		"       ih.startdate, ih.enddate, ih.startmonth, ih.endmonth, ih.startweek, ih.endweek, ih.startyear, ih.endyear, \n" + 
            		"       ih.deltocustomer_link_id, ih.deltocustomernumber, \n" + 
            		"       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.deltocustomer_link_id), "+
            		"       ihe.paybycustomer_link_id, payByCust.Customernumber, \n" +
					"       ih.billtocustomer_link_id, ih.billtocustomernumber, cbi.printinvoice, cbi.sendinvoicebyemail, cbi.sendinvoicebyfax, \n" + 
            		"       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.billtocustomer_link_id), \n" + 
            		"       ih.printdate, ih.externalprintdate, ih.exportdocuware, \n" +            		
            		"       ih.invoicejobschedule_id, ijs.status, \n" +
            		"       ih.invoicebusinessunit_id, bu.plant_id, p.code, cbi.EMAILCONSOLIDATEDINVOICE \n" + 
            		" from invoiceheader ih LEFT OUTER JOIN invoicejobschedule ijs ON ih.invoicejobschedule_id = ijs.invoicejobschedule_id " + 
					"     , customerbillinginfo cbi \n" +
					"     , invoiceheaderextrainfo ihe left outer join customer paybyCust on ihe.paybycustomer_link_id = payByCust.Customer_Id \n" +
            		"     , status st, businessunit bu, plant p \n" +
            		(useInvoiceJob ? "     , invoicejob ij \n" :" ") +
            		"where ih.invoiceheader_id = ihe.invoiceheader_id \n" +
                    "      and ih.documenttype = " + 1 +" \n"+
                    "      and ih.status_id = st.status_id and st.statustype = '" + "IN" + 
                        "' and st.code = '" + "2" +"' \n" +
                    "      and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                    "      and bu.plant_id = p.plant_id \n" +
            		"      and (nvl(ih.parentinvoiceheader_id, 0) = 0 "+
            		"or ih.parentinvoiceheader_id = ih.invoiceheader_id) \n" +
                   (useInvoiceJob ? "      and ijs.invoicejob_id = ij.invoicejob_id \n" : " ") +
                    "      and ih.billtocustomer_link_id = cbi.Customer_Id \n" +
                    ((minBUCode != null) ? " and bu.code >= ? " : " ") +
                    ((maxBUCode != null) ? " and bu.code <= ? " : " ") +
                                        
            		"      and exists (select bug.businessunit_id from businessunitsperusergroup bug, systemuser su \n" +
                    "                  where bug.businessunit_id = ih.invoicebusinessunit_id \n" +
                    "                        and bug.usergroup_id = su.usergroup_id \n" +
                    "                        and su.systemuser_id = " + sysUserID +") \n" +
                    ((minDate != null) ? " and ih.invoicedate >= ? " : " ") +
                    ((maxDate != null) ? " and ih.invoicedate <= ? " : " ") +
            		"      and ( (nvl(ih.printdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and cbi.printinvoice = " + 
                            1 + ") \n" +
            		"           or \n" +
            		"            (nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and cbi.printinvoice = " + 
                            2 + ") \n" +
            		"          or (cbi.printinvoice = ?  and cbi.sendinvoicebyemail = ? and ih.emailstatus = ?)"+		
								" or (cbi.printinvoice = ? and cbi.sendinvoicebyfax= ? and "+
								"ih.faxstatus = ?) ) \n" +
                    (useInvoiceJob ? 
                            ((minInvoiceJobCode != null) ? " and ij.code >= ? " : " ") +
                            ((maxInvoiceJobCode != null) ? " and ij.code <= ? " : " ")
                         : " ") +
                    "order by coalesce(payByCust.Customernumber, 0), ih.invoicenumber  ";                    
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // parameters are bound in the order their placeholders appear in the statement
            if (minBUCode != null) stmt.setString(idx++, minBUCode);
            if (maxBUCode != null) stmt.setString(idx++, maxBUCode);
            if (minDate != null) stmt.setDate(idx++, minDate);
            if (maxDate != null) stmt.setDate(idx++, maxDate);
            // The six fixed values of the e-mail and fax branches: printinvoice 0, send-by-email
            // "Y" and e-mail status 0, then printinvoice 0, send-by-fax "Y" and fax status 0.
            stmt.setInt(idx++, 0);
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 0);
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 0);
            // Job code bounds come last because their fragments end the WHERE clause. A non-null
            // bound is also what joined the job table, so fragment and binding always appear
            // together.
            if (minInvoiceJobCode != null) stmt.setString(idx++, minInvoiceJobCode);
            if (maxInvoiceJobCode != null) stmt.setString(idx++, maxInvoiceJobCode);
            rs = stmt.executeQuery();
            InvoiceHeader ih = null;
            long id = -1;
            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                id = rs.getLong(idx++);
                // a missing parent invoice is marked with -999
                if (rs.wasNull()) id = -999;
                ih.setParentInvoiceHeaderID(id);
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setPreBilledAmount(rs.getDouble(idx++));
                ih.setStartDate(rs.getDate(idx++));
                ih.setEndDate(rs.getDate(idx++));
                ih.setStartMonth(rs.getInt(idx++));
                ih.setEndMonth(rs.getInt(idx++));
                ih.setStartWeek(rs.getInt(idx++));
                ih.setEndWeek(rs.getInt(idx++));
                ih.setStartYear(rs.getInt(idx++));
                ih.setEndYear(rs.getInt(idx++));
                                
                // Same optional deliver-to pattern as in getChildInvoicesForPrintInvoiceJob: a
                // missing customer skips both its number and its language code.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                } else idx++;
                if (ih.getCustomer() != null) {
                    ih.getCustomer().setLanguage(new Language());
                    ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
                } else idx++;
				
				// The pay-by customer is optional. It is set to null when absent, and its number
				// column is skipped.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setPayByCustomer(new Customer(id));
					ih.getPayByCustomer().setNumber(rs.getLong(idx++));
				} else 
				{
					ih.setPayByCustomer(null);
					idx++;
				}
				
                // Billing info flags: the print method as a number, and e-mail and fax as true
                // only for "Y".
                ih.setDebtor(new Debtor(rs.getLong(idx++)));                 
                ih.getDebtor().setNumber(rs.getLong(idx++)); 
                ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
                ih.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(idx++));
                ih.getDebtor().getCustomerBillingInfo().setSendInvoiceByEmail("Y".equals(rs.getString(idx++)));
                ih.getDebtor().getCustomerBillingInfo().setSendInvoiceByFax("Y".equals(rs.getString(idx++)));
                ih.getDebtor().setLanguage(new Language());
                ih.getDebtor().getLanguage().setCode(rs.getString(idx++));
                ih.setPrintDate(rs.getDate(idx++));
                ih.setExternalPrintDate(rs.getDate(idx++));
				// exportdocuware is a date column and is stored on the header as read.
				ih.setExportDocuware(rs.getDate(idx++));
                
                // The invoice job schedule and its status are set only when the header has a
                // schedule; otherwise the status column is skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setInvoiceJobSchedule(new InvoiceJobSchedule(id));
                    ih.getInvoiceJobSchedule().setStatus(rs.getByte(idx++));
                } else idx++;
                                                                
                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().getPlant().setCode(rs.getString(idx++));
                // The billing info's e-mail consolidated invoice setting, the last column (33).
                ih.getDebtor().getCustomerBillingInfo().setEmailConsolidatedInvoice(rs.getInt(idx++));
                data.add(ih);               
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    /**
     * Loads the invoices to export to Proteus together with their lines and dockets.
     */
    @Override
    public ArrayList getInvoicesForProteus(long clusterID, long minCustomerNr, long maxCustomerNr, int year, int period, Date invoiceDate, boolean onlyNotExported) throws ServerArchipelException {

        // Builds one InvoiceHeader per selected invoice with lines for a weekly breakdown. The A
        // path gives each line five weekly quantity slots. B1 starts a new line for each run of
        // consecutive weeks, and B2 one per line and cost center. Each path adds
        // out-of-circulation charge lines. When AppServer.isBUCodeFromLST is false for the
        // deliver-to business unit, dockets per department are added too. The invoice frequency ID
        // and that business unit decide which paths run. Only headers with lines are returned, and
        // the result is null when none has any.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null, stmtMinMaxInvoiceDates = null, stmtA = null, stmtResValue = null,
                stmtB1 = null, stmtB2 = null, stmtDocketSALES = null, stmtD = null;
        ResultSet rs = null, resMinMaxInvoiceDates = null, rsA = null, rsResValue = null, rsB1 = null, rsB2 = null, rsDocketSALES = null, rsD = null, rsAPrevRent = null;
        Date minStartInvoiceDate = new java.sql.Date(System.currentTimeMillis()), maxEndInvoiceDate = new java.sql.Date(System.currentTimeMillis());
        ArrayList invoiceHeadersForUpdate = null;
        boolean updateInvoice = false;
        ArrayList data = null;

        try {
            // Status ID for status type "IN" with code "2", bound into both header queries.
            long statusID = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
            // The grouped and ungrouped variants of the A query are joined by UNION ALL. Each
            // needs its own parameters, bound in text order: 5 for the grouped part, then 6 for
            // the ungrouped part. Sorting by line, cost center, reason code and year*100+week
            // keeps all rows of one line and cost center together, which the grouping loop needs.
            String sqlA = prepareSelectForProteus_A(true) + " UNION ALL " +  prepareSelectForProteus_A(false) + " ORDER BY 1, 2, 17, 18 ";
            stmtA = con.prepareStatement(sqlA);
            // Out-of-circulation charges of the invoice, restricted to charge types 1, 3 and 4
            // with status 0. There is one row per line, cost center, product, unit price and week,
            // with quantities summed. The unit price is amount divided by quantity. Parameters:
            // header ID and line type.
            String sqlResValue = " select il.invoiceline_id, dep.costcenter_id,'0', \n" +
                    "                 p.code, oh.amount/oh.quantity price, 0, il.amount, \n" +
                    "                 dep.departmentnumber, oh.outofcircyear, oh.outofcircweek, sum(oh.quantity), \n" +
                    "                 il.invoicelinesubtype, oh.product_link_id, 0, il.billedqty \n" +
                    "  from invoiceline il, \n" +
                    "       distributionpoint dip, department dep, \n" +
                    "       outofcirculationhistory oh, product_link p \n" +
                    "   where oh.invoiceheader_id = il.invoiceheader_id and \n" +
                    "         oh.distributionpoint_link_id = dip.distributionpoint_id and\n" +
                    "         dip.department_id = dep.department_id and\n" +
                    "         oh.product_link_id = p.product_id and\n" +
                    "         oh.chargetype in (1, 3, 4) and oh.status = 0 and\n" +
                    "         il.invoiceheader_id = ?  and\n" +
                    "         il.invoicelinetype_id = ? and il.extend = 'Y'  \n" +
                    "   group by il.invoiceline_id, dep.costcenter_id, '0', \n" +
                    "            p.code, oh.amount/oh.quantity, il.amount, \n" +
                    "            dep.departmentnumber, oh.outofcircyear, oh.outofcircweek, \n" +
                    "            il.invoicelinesubtype, oh.product_link_id, il.billedqty \n" +
                    "   order by il.invoiceline_id, p.code, dep.costcenter_id, price, oh.outofcircyear * 100 + oh.outofcircweek ";
            stmtResValue = con.prepareStatement(sqlResValue);
            // B1 uses the same parameter layout as A. It takes the cost center code and department
            // from joined tables and puts the line's own billed quantity in column 7.
            String sqlB1 = prepareSelectForProteus_B1(true) + " UNION ALL " +  prepareSelectForProteus_B1(false) + " ORDER BY 1, 2, 17, 18 ";
            stmtB1 = con.prepareStatement(sqlB1);
            // B2 reads cost center shares instead of weekly cost report rows. Year and week are
            // constant 0, and the fourth sort key, column 18, is the variant marker 0 or 1.
            String sqlB2 = prepareSelectForProteus_B2(true) + " UNION ALL " +  prepareSelectForProteus_B2(false) + " ORDER BY 1, 2, 17, 18 ";
            stmtB2 = con.prepareStatement(sqlB2);
            // Docket sources for one line type: packing notes and work orders of the invoice that
            // match a line of that type on product, size and finishing. Parameters: line type and
            // header ID, each twice.
            String  sqlDocketSALES = "select pn.notenumber, pn.deliverydate\n" +
                    "from invoiceline il, invoicelineproduct ilp, packingnote pn, packingnoteline pnl\n" +
                    "where il.invoiceline_id = ilp.invoiceline_id and\n" +
                    "      pn.packingnote_id = pnl.packingnote_id and\n" +
                    "      il.invoiceheader_id = pnl.invoiceheader_id and\n" +
                    "      ilp.product_link_id = pnl.product_id and\n" +
                    "      ilp.sizedefinition_link_id = pnl.sizedefinition_id and\n" +
                    "      ilp.finishingmethod_id = pnl.finishingmethod_id and\n" +
                    "      il.invoicelinetype_id = ? and --il.invoicelinesubtype = 0 and\n" +
                    "      il.invoiceheader_id = ?\n" +
                    "union all\n" +
                    "select wo.workordernumber, wo.completiondate\n" +
                    "from invoiceline il, invoicelineproduct ilp, workorder wo, workorderline wol\n" +
                    "where il.invoiceline_id = ilp.invoiceline_id and\n" +
                    "      wo.workorder_id = wol.workorder_id and\n" +
                    "      il.invoiceheader_id = wo.invoiceheader_id and\n" +
                    "      ilp.product_link_id = wol.product_link_id and\n" +
                    "      ilp.sizedefinition_link_id = wol.sizedefinition_link_id and\n" +
                    "      ilp.finishingmethod_id = wol.finishingmethod_id and\n" +
                    "      il.invoicelinetype_id = ? and --il.invoicelinesubtype = 0 and\n" +
                    "      il.invoiceheader_id = ?" ;
            stmtDocketSALES = con.prepareStatement(sqlDocketSALES);
            // Packing notes of the invoice with department number and cost center code, sorted by
            // department, cost center and ticket. The ticket is the reference number for notes of
            // origin 9 and the note number otherwise.
            String sqlD = "select (case when pn.origin = 9 then pn.referencenumber else to_char(pn.notenumber) end), pn.deliverydate, dep.departmentnumber, cc.code\n" +
                    "from packingnote pn, distributionpoint dip, department dep, costcenter cc, packingnoteline pnl\n" +
                    "where pn.distributionpoint_id = dip.distributionpoint_id and\n" +
                    "      dip.department_id = dep.department_id and\n" +
                    "      dip.costcenter_id = cc.costcenter_id and\n" +
                    "\t\t\t\tpnl.packingnote_id = pn.packingnote_id and \n" +
                    "\t\t\t\tpnl.invoiceheader_id = ? \n" +
                    "order by 3, 4, 1";
            stmtD = con.prepareStatement(sqlD);
            // Finds the earliest start date and latest end date of the invoices the main query
            // will select. It uses the main query's filters except the bill-to inactive date. The
            // latest end is the highest next period end date when any is set, otherwise the
            // highest end date. The customer range applies only without a cluster and when it is
            // not the full 0 to 999999999. With onlyNotExported the invoice date is an alternative
            // to the listed business unit codes; otherwise it is required.
            String sqlForMinMaxInvoiceDates = "select min(ih.startdate) minstartdate, \n" +
                    "       coalesce(max(ih.nextperiodenddate), max(ih.enddate)) maxEndDate \n" +
                    "  from invoiceheader ih , customer delto, businessunit buDelToCust \n" +
                    " where ih.documenttype = ? \n" +
                    "   and delto.defaultbusinessunit_id = ? \n" +
                    "   and nvl(ih.parentinvoiceheader_id, 0) = 0\n" +
                    "   and ih.status_id = ? \n" +
                    "   and ih.totalamountexclvat <> 0    and ih.deltocustomer_link_id = delto.customer_id \n" +
                    "   and delto.defaultbusinessunit_id = buDelToCust.businessunit_id \n" +
                    (clusterID > -1 ? "     and ih.cluster_id = ? \n" : "") +
                    (clusterID < 0  && minCustomerNr != 0 && maxCustomerNr != 999999999? " and ih.billtocustomernumber between ? and ? \n": "") +
                    (onlyNotExported ? " and ( nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')  \n" +
                            "          and ( buDelToCust.code  in (2430, 2440,  3210,  3610,  3910,  8600,  8700,  8900, 8400) \n" +
                            "                or ih.invoicedate = ? ))  \n"  : " and ih.invoicedate = ? \n" );

            int i =1;
            stmtMinMaxInvoiceDates = con.prepareStatement(sqlForMinMaxInvoiceDates);
            stmtMinMaxInvoiceDates.setLong(i++, 1);
            stmtMinMaxInvoiceDates.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            stmtMinMaxInvoiceDates.setLong(i++, statusID);
            if (clusterID > -1) stmtMinMaxInvoiceDates.setLong(i++, clusterID);
            if (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999){ //customer number range instead of a cluster
                stmtMinMaxInvoiceDates.setLong(i++, minCustomerNr);
                stmtMinMaxInvoiceDates.setLong(i++, maxCustomerNr);
            }
            stmtMinMaxInvoiceDates.setDate(i++, invoiceDate);

            resMinMaxInvoiceDates = stmtMinMaxInvoiceDates.executeQuery();

            // Either date stays at today when no invoice is found or the value is null.
            if(resMinMaxInvoiceDates.next()){
                minStartInvoiceDate = resMinMaxInvoiceDates.getDate(1) != null ? resMinMaxInvoiceDates.getDate(1) : minStartInvoiceDate;
                maxEndInvoiceDate = resMinMaxInvoiceDates.getDate(2) != null ? resMinMaxInvoiceDates.getDate(2) : maxEndInvoiceDate;
            }
            // The same selection as the min/max query, plus the bill-to customer's inactive date
            // after the earliest start date. The customer ID comes from column 33,
            // delto.customer_id.
            String sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber, ih.billtocustomernumber, ih.deltocustomernumber, ih.invoicedate, delto.invoicecouplingcode, \n" +
                    "        ih.startdate, ih.startyear, ih.startweek, ih.enddate, ih.endyear, ih.endweek, ih.paythisamount, \n" +
                    "        billto.rentperiod, ih.invoicefrequency_id, currency.code, currency.exchangerate, ih.nextperiodenddate, ih.nextperiodendweek, ih.externalprintdate, \n" +
                    "        ih.billtocustomername, ih.deltocustomername, ih.deltocustomer_link_id, billto.chain_id, ch.code, \n" +
                    "        bu.businessunit_id, bu.region_id, r.code, bu.division_id, d.code, bu.code, buDelToCust.code, delto.customer_id, ih.nextperiodstartdate  \n" +
                    "from invoiceheader ih, customer delto, customer billto left outer join chain ch on billto.chain_id=ch.chain_id, currency, \n" +
                    "         businessunit bu , region r, division d, businessunit buDelToCust  \n" +
                    "where ih.deltocustomer_link_id = delto.customer_id and \n" +
                    "      ih.billtocustomer_link_id = billto.customer_id and \n" +
                    "      ih.currency_id = currency.currency_id and \n" +
                    "      ih.documenttype = ? and\n" +
                    "      delto.defaultbusinessunit_id = ? and       nvl(ih.parentinvoiceheader_id, 0) = 0 and\n" +
                    "      ih.invoicebusinessunit_id=bu.businessunit_id and \n" +
                    "      bu.region_id=r.region_id and \n" +
                    "      bu.division_id=d.division_id and \n" +
                    "      ih.status_id = ? and       ih.totalamountexclvat <> 0 and \n" +
                    "      delto.defaultbusinessunit_id = buDelToCust.businessunit_id and \n" +
                    "      billto.dateinactive > ?  " +
                    (clusterID > -1 ? "     and ih.cluster_id = ? \n":"") +
                    (clusterID < 0 && minCustomerNr != 0 && maxCustomerNr != 999999999? "      and ih.billtocustomernumber between ? and ? \n":"") +
                    (onlyNotExported ? " and ( nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')  \n" +
                            "          and ( buDelToCust.code  in (2430, 2440,  3210,  3610,  3910,  8600,  8700,  8900, 8400) \n" +
                            "                or ih.invoicedate = ? ))  \n"  : " and ih.invoicedate = ? \n" ) +
                    " order by ih.invoicenumber";
            i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, 1);
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(i++, statusID);
            // Bound in placeholder order: document type 1, business unit, status, the earliest
            // start date for dateinactive, then the optional cluster or customer range, then the
            // invoice date.
            stmt.setDate(i++, minStartInvoiceDate);
            if (clusterID > -1) stmt.setLong(i++, clusterID);
            if (clusterID < 0   && minCustomerNr != 0 && maxCustomerNr != 999999999){ //customer number range instead of a cluster
                stmt.setLong(i++, minCustomerNr);
                stmt.setLong(i++, maxCustomerNr);}
            stmt.setDate( i++, invoiceDate);

            rs = stmt.executeQuery();
            while (rs.next()) {
                updateInvoice = false;
                // Columns are read by absolute position. Bill-to number, name, rent period and
                // chain go to the debtor, and the deliver-to customer goes to the customer.
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));

                ih.setInvoiceNumber(rs.getLong(2));
                ih.setDebtor(new Debtor());
                ih.getDebtor().setNumber(rs.getLong(3));
                ih.setCustomer(new Customer(rs.getLong(33)));
                ih.getCustomer().setNumber(rs.getLong(4));
                ih.setInvoiceDate(rs.getDate(5));
                ih.getCustomer().setInvoiceCouplingCode(rs.getString(6));
                ih.setStartDate(rs.getDate(7));
                ih.setStartYear(rs.getInt(8));
                ih.setStartWeek(rs.getInt(9));
                ih.setEndDate(rs.getDate(10));
                ih.setEndYear(rs.getInt(11));
                ih.setEndWeek(rs.getInt(12));
                ih.setPayThisAmount(rs.getDouble(13));
                // The debtor's rent period decides later whether the billed quantity is kept as
                // adjustment quantity.
                ih.getDebtor().setRentPeriod(rs.getInt(14));
                ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(15)));
                ih.setCurrency(new Currency());
                ih.getCurrency().setCode(rs.getString(16));
                ih.getCurrency().setExchangeRate(rs.getDouble(17));
                ih.setNextPeriodEndDate(rs.getDate(18));
                ih.setNextPeriodEndWeek(rs.getInt(19));
                ih.setExternalPrintDate(rs.getDate(20));
                ih.getDebtor().setName(rs.getString(21));
                ih.getCustomer().setName(rs.getString(22));
                ih.getDebtor().setChain(new Chain());
                ih.getDebtor().getChain().setID(rs.getLong(24));
                ih.getDebtor().getChain().setCode(rs.getString(25));
                ih.setInvoiceBusinessUnit(new BusinessUnit());
                ih.getInvoiceBusinessUnit().setID(rs.getLong(26));
                ih.getInvoiceBusinessUnit().setRegion(new Region());
                ih.getInvoiceBusinessUnit().getRegion().setID(rs.getLong(27));
                ih.getInvoiceBusinessUnit().getRegion().setCode(rs.getString(28));
                ih.getInvoiceBusinessUnit().setDivision(new Division());
                ih.getInvoiceBusinessUnit().getDivision().setID(rs.getLong(29));
                ih.getInvoiceBusinessUnit().getDivision().setCode(rs.getString(30));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(31));
                ih.getCustomer().setDefaultBU(new BusinessUnit());
                ih.getCustomer().getDefaultBU().setCode(rs.getString(32));
                ih.setNextPeriodStartDate(rs.getDate(34));
                //Add data to invoice lines
                int nextPeriodStartYear = ABSUtil.getYearNumberOfWeek(minStartInvoiceDate), nextPeriodStartWeek = ABSUtil.getWeekNumber(minStartInvoiceDate);
                // The year and week of the earliest start date, computed just above, are the base
                // week for the A slots and the same for every header of the run. Contract start
                // and end carry the run's earliest and latest dates.
                ih.setContractStartDate(minStartInvoiceDate);
                ih.setContractEndDate(maxEndInvoiceDate);
                ArrayList lines = new ArrayList();
                ih.setInvoiceLines(lines);
                //invoice lines type A
                int noOfWeeks = 0, index = 0;
                // A path: frequency 40 or 20 outside the LST business units. noOfWeeks, declared
                // just above, is computed at most once per header and shared by the A loop and the
                // out-of-circulation loop after it.
                if( (ih.getInvoiceFrequency().getID() == 40 || ih.getInvoiceFrequency().getID() == 20)
                        && !AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())){
                    // Grouped part: header ID, excluded types 18 and 10, required type 12 and
                    // subtype 9. Ungrouped part: 12 for the amount/billed-quantity price case,
                    // then header ID, excluded types 18, 10 and 12, and excluded subtype 9.
                    stmtA.setLong(1, ih.getID());
                    stmtA.setInt(2, 18);
                    stmtA.setInt(3, 10);
                    stmtA.setInt(4, 12);
                    stmtA.setInt(5, 9);
                    stmtA.setInt(6, 12);
                    stmtA.setLong(7, ih.getID());
                    stmtA.setInt(8, 18);
                    stmtA.setInt(9, 10);
                    stmtA.setInt(10, 12);
                    stmtA.setInt(11, 9);

                    rsA = stmtA.executeQuery();
                    long prevID = -1;
                    long prevCCID = -1;
                    InvoiceLine il = null;
                    double prevPrice = -1;
                    double value = 0, billedQty = 0;
                    String reasonCode = null;
                    String prevReasonCode = null;
                    while(rsA.next()){
                        // Column 17 is the two-character reason code, null in the ungrouped part.
                        reasonCode = rsA.getString(17);
                        if (rsA.wasNull()) reasonCode = null;
                        // A new line starts when the line ID or cost center changes, or when a
                        // reason code differs from the previous one. Rows of the same line and
                        // center without a reason code keep adding to the current line.
                        if(rsA.getLong(1) != prevID || rsA.getLong(2) != prevCCID || (reasonCode != null && !prevReasonCode.equals(reasonCode))) {//new invoice line was found
                            value = 0;
                            prevID = rsA.getLong(1);
                            prevCCID = rsA.getLong(2);
                            prevReasonCode = reasonCode;
                            il = new InvoiceLineProduct(rsA.getLong(1));
                            il.setCostCenter(new CostCenter(rsA.getLong(2)));
                            il.getCostCenter().setCode(rsA.getString(3));
                            il.setCode(rsA.getString(4));
                            // Price is stored ×1000 and discount ×100. For example price 1.25
                            // becomes 1250, and discount 0.05 becomes 5.
                            il.setPrice(1000 * rsA.getDouble(5));
                            il.setDiscountPercentage(100 * rsA.getDouble(6));
                            il.setAmount(rsA.getDouble(7));
                            // The lowest department number of the cost center becomes the
                            // description, or "000" when there is none.
                            String dep = rsA.getString(8);
                            if(rsA.wasNull()) dep = "000";
                            il.setDescription(dep);
                            if(il.getDescription() == null) il.setDescription("000");
                            // Five zero-filled slots for weekly quantities, list positions 0 to 4.
                            il.setAllCostCenterInvoiceLines(getZeroFilledDoubleArrayList(5)); //5 items
                            il.setInvoiceLineType(new InvoiceLineType(rsA.getLong(12)));
                            il.setInvoiceLineSubType(rsA.getLong(13));
                            if(reasonCode != null) {
                                il.setAdjustmentReason(new ReasonCode());
                                il.getAdjustmentReason().setCode(reasonCode);
                            }
                            lines.add(il);
                        }
                        // The slot index is the number of weeks from the base week to the row's
                        // year and week, as ABSUtil.getNoWeeksInBetween computes it.
                        index = ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, rsA.getInt(9), rsA.getInt(10));
                        // For a row before the base week the index becomes 5 - index, plus 2 when
                        // the header's start-to-end range has more than four week-end dates, plus
                        // 1 otherwise. For example index 1 with five week ends gives 5 - 1 + 2 =
                        // 6, and with four gives 5.
                        if(rsA.getInt(9) < nextPeriodStartYear || (rsA.getInt(9) == nextPeriodStartYear && rsA.getInt(10) < nextPeriodStartWeek)){
                            if (noOfWeeks == 0){
                                ArrayList helperDates = ABSUtil.calculateAllEndOfWeekDates(ih.getStartDate(), ih.getEndDate());
                                if( helperDates != null && helperDates.size() > 0) {
                                    noOfWeeks = helperDates.size();
                                }
                            }
                            index = 5 - index + (noOfWeeks > 4 ? 2 : 1);
                        }
                        // An index above 5 has no slot. It is only written to the log with the
                        // invoice, customer and periods.
                        if (index > 5) ExceptionHandlerServer.addToLog("Please check invoice = " + ih.getInvoiceNumber() +
                                " belonging to customer = " + ih.getCustomer().getNumber() +
                                ( ih.getNextPeriodStartDate() != null ? " invoice in advance, period in advance between : " +  ih.getNextPeriodStartDate() + " and " + ih.getNextPeriodEndDate() :
                                        " invoice in arrear ") + "period in arrear between : "  + ih.getStartDate() + " and " + ih.getEndDate() + "and index = " + index  );

                        // Frequency 40 uses indexes 1 to 5 and sums indexes 4 and 5 into list
                        // position 4 through value. value grows over the line's rows and restarts
                        // with each new line. For example quantities 3 at index 4 and 2 at index 5
                        // leave 500 there. Other frequencies store indexes 1 to 4 only, and
                        // position 0 is never written.
                        if(ih.getInvoiceFrequency().getID() == 40){
                            if(index <= 5 && index > 0){
                                if(index == 4 || index == 5) {//weeks 4 and 5 are summed into the 4th slot
                                    value += rsA.getDouble(11);
                                    if(index == 5) il.getAllCostCenterInvoiceLines().set(index - 1, 100*value);
                                    else il.getAllCostCenterInvoiceLines().set(index, 100*value);
                                }else
                                    il.getAllCostCenterInvoiceLines().set(index, 100 * rsA.getDouble(11));
                            }
                        }else{
                            if(index  < 5 && index > 0){
                                il.getAllCostCenterInvoiceLines().set(index, 100 * rsA.getDouble(11));
                            }
                        }
                    }

                    // The A result set is closed before the out-of-circulation query runs for the
                    // same header.
                    rsA.close();
                    //out-of-circulation lines
                    stmtResValue.setLong(1, ih.getID());
                    // Line type 10 for the out-of-circulation query; the lines built from it are
                    // typed 10 as well.
                    stmtResValue.setInt(2, 10);
                    rsResValue = stmtResValue.executeQuery();
                    prevID = -1;
                    prevCCID = -1;
                    prevPrice = -1;
                    il = null;
                    while(rsResValue.next()){
                        // In this path a new out-of-circulation line starts on a change of product
                        // (column 13), cost center or unit price. The line ID comes from column 1
                        // and billedQty from column 15.
                        if(rsResValue.getLong(13) != prevID || rsResValue.getLong(2) != prevCCID || rsResValue.getDouble(5) != prevPrice){ //add a new invoice line
                            value = 0;
                            prevID = rsResValue.getLong(13);
                            prevCCID = rsResValue.getLong(2);
                            prevPrice = rsResValue.getDouble(5);
                            il = new InvoiceLineVarious(rsResValue.getLong(1));
                            il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                            il.getCostCenter().setCode(rsResValue.getString(3));
                            il.setCode(rsResValue.getString(4));
                            il.setPrice(1000 * rsResValue.getDouble(5));
                            il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                            il.setAmount(rsResValue.getDouble(7));
                            String dep = rsResValue.getString(8);
                            if(rsResValue.wasNull()) dep = "000";
                            il.setDescription(dep);
                            if(il.getDescription() == null) il.setDescription("000");
                            il.setAllCostCenterInvoiceLines(getZeroFilledDoubleArrayList(5)); //5 items
                            il.setInvoiceLineType(new InvoiceLineType(10));
                            il.setInvoiceLineSubType(rsResValue.getLong(12));
                            rsResValue.getLong(13);
                            billedQty = rsResValue.getLong(15);
                            lines.add(il);
                        }
                        index = ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, rsResValue.getInt(9), rsResValue.getInt(10));
                        // This remapping test is the same as the one in the A loop: it fires when
                        // the row year/week is before the start year/week.
                        if(rsResValue.getInt(9) < nextPeriodStartYear || (rsResValue.getInt(9) == nextPeriodStartYear && rsResValue.getInt(10) < nextPeriodStartWeek)){
                            if (noOfWeeks == 0){
                                ArrayList helperDates = ABSUtil.calculateAllEndOfWeekDates(ih.getStartDate(), ih.getEndDate());
                                if( helperDates != null && helperDates.size() > 0) {
                                    noOfWeeks = helperDates.size();
                                }
                            }
                            index = 5 - index + (noOfWeeks > 4 ? 2 : 1);
                        }
                        if (index > 5) ExceptionHandlerServer.addToLog("Please check invoice = " + ih.getInvoiceNumber() +
                                " belonging to customer = " + ih.getCustomer().getNumber() +
                                ( ih.getNextPeriodStartDate() != null ? " invoice in advance, period in advance between : " +  ih.getNextPeriodStartDate() + " and " + ih.getNextPeriodEndDate() :
                                        " invoice in arrear ") + "period in arrear between : "  + ih.getStartDate() + " and " + ih.getEndDate() + "and index = " + index  );
                        if(ih.getInvoiceFrequency().getID() == 40){
                            if(index <= 5 && index > 0){
                                if(index == 4 || index == 5) {//weeks 4 and 5 are summed into the 4th slot
                                    value += rsResValue.getDouble(11);
                                    if(index == 5) il.getAllCostCenterInvoiceLines().set(index - 1, 100*value);
                                    else il.getAllCostCenterInvoiceLines().set(index, 100*value);
                                }else {
                                    il.getAllCostCenterInvoiceLines().set(index, 100 * rsResValue.getDouble(11));
                                }
                            }
                        }else{
                            if(index  < 5 && index > 0)
                                il.getAllCostCenterInvoiceLines().set(index, 100 * rsResValue.getDouble(11));
                        }
                    }

                    rsResValue.close();
                }
                // An invoice with a next period end date counts as invoiced in advance. This
                // decides which quantity B2 bills.
                boolean isInvoiceInAdvance = false;
                if(ih.getNextPeriodEndDate() != null) isInvoiceInAdvance = true;
                //invoice lines type B1
                if(((ih.getInvoiceFrequency().getID() >= 10) &&
                        (ih.getInvoiceFrequency().getID() <= 80) &&
                        ih.getInvoiceFrequency().getID() != 40 &&
                        ih.getInvoiceFrequency().getID() != 20) ||
                        ((ih.getInvoiceFrequency().getID() == 40 || ih.getInvoiceFrequency().getID() == 20) &&
                                AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())) ) {
                    // B1 path: frequency 10 to 80 except 40 and 20, or 40 and 20 inside the LST
                    // business units, which is the exact opposite of the A test for those two.
                    // prevPrice holds the previous row's quantity from column 11, not a price.
                    double prevPrice = -1;
                    double billedQty = 0;
                    stmtB1.setLong(1, ih.getID());
                    stmtB1.setInt(2, 18);
                    stmtB1.setInt(3, 10);
                    stmtB1.setInt(4, 12);
                    stmtB1.setInt(5, 9);
                    stmtB1.setInt(6, 12);
                    stmtB1.setLong(7, ih.getID());
                    stmtB1.setInt(8, 18);
                    stmtB1.setInt(9, 10);
                    stmtB1.setInt(10, 12);
                    stmtB1.setInt(11, 9);

                    rsB1 = stmtB1.executeQuery();
                    long prevID = -1;
                    long prevCCID = -1;
                    InvoiceLine il = null;
                    long invLineType = 0;
                    long invLineSubType = 0;
                    int prevWeek = -1;
                    String reasonCode = null;
                    while(rsB1.next()){
                        billedQty = 0.0;
                        invLineType = rsB1.getLong(13);
                        invLineSubType = rsB1.getLong(15);
                        // A new line starts when the week does not follow the previous row's week,
                        // when the line ID or cost center changes, on every type 2 row, on a type
                        // 1 row whose quantity differs from the previous row, or when a reason
                        // code is present. For example, a line of another type with weeks 5, 6 and
                        // 7 for one center stays one line. Week 1 after week 52 starts a new line.
                        if( prevWeek + 1 != rsB1.getInt(10) ||
                                rsB1.getLong(1) != prevID || rsB1.getLong(2) != prevCCID ||
                                invLineType == 2 || (rsB1.getDouble(11) != prevPrice && invLineType == 1) ||
                                rsB1.getString(17) != null){
                            prevID = rsB1.getLong(1);
                            prevCCID = rsB1.getLong(2);
                            prevPrice = rsB1.getDouble(11);
                            il = new InvoiceLineProduct(rsB1.getLong(1));
                            il.setCostCenter(new CostCenter(rsB1.getLong(2)));
                            il.getCostCenter().setCode(rsB1.getString(3));
                            il.setCode(rsB1.getString(4));
                            il.setPrice(1000 * rsB1.getDouble(5));
                            il.setDiscountPercentage(100 * rsB1.getDouble(6));
                            // Types 1, 2 and 26, and type 12 with subtype 9 or 10, bill the week's
                            // quantity from column 11. Other types bill the line's billed quantity
                            // from column 7.
                            if(invLineType == 2 || invLineType == 1 || (invLineType == 12 && invLineSubType == 9) ||
                                    (invLineType == 12 && invLineSubType == 10) || invLineType == 26){
                                billedQty = rsB1.getDouble(11);
                                il.setBilledQty(billedQty);
                            }else{
                                billedQty = rsB1.getDouble(7);
                                il.setBilledQty(billedQty);
                            }
                            String dep = rsB1.getString(8);
                            if(rsB1.wasNull()) dep = "0";
                            // The raw department number becomes the description, or "0" when it is
                            // null.
                            il.setDescription(rsB1.getString(8));
                            if(il.getDescription() == null) il.setDescription("0");
                            il.setInvoiceLineType(new InvoiceLineType(invLineType));
                            // Service holds year*100+week of the line's first row, so week 7 of a
                            // year Y gives 100Y+7.
                            il.setService(rsB1.getInt(9)*100 + rsB1.getInt(10));
                            ((InvoiceLineProduct)il).setDeliverySchemeCode(rsB1.getString(14));
                            il.setInvoiceLineSubType(invLineSubType);
                            il.setAmount(rsB1.getDouble(16));
                            // A reason code with ID -1 carries the two-character code from column
                            // 17, which is null in the ungrouped part.
                            il.setAdjustmentReason(new ReasonCode(-1));
                            il.getAdjustmentReason().setCode(rsB1.getString(17));
                            lines.add(il);
                            // For a type 5 line, the dockets of all type 5 lines of the invoice
                            // are collected. Each docket is the note or work order number
                            // formatted by LeftPadAndTrim to 6 with '0', followed by getDDMM of
                            // its date. They are attached only when at least one exists.
                            if(il.getInvoiceLineType().getID() == 5){ //collect the dockets of this line type
                                stmtDocketSALES.setLong(1, 5);
                                stmtDocketSALES.setLong(2, ih.getID());
                                stmtDocketSALES.setLong(3, 5);
                                stmtDocketSALES.setLong(4, ih.getID());
                                rsDocketSALES = stmtDocketSALES.executeQuery();
                                ArrayList docketSALES = new ArrayList();

                                while(rsDocketSALES.next()){

                                    String docketSales = ABSUtil.LeftPadAndTrim(String.valueOf(rsDocketSALES.getLong(1)), 6, '0') + ABSUtil.getDDMM(rsDocketSALES.getDate(2));
                                    docketSALES.add(docketSales);
                                }
                                rsDocketSALES.close();
                                if(docketSALES.size() > 0)
                                    il.setAllInvoiceLineAdditions(docketSALES);
                            }
                        }
                        // prevWeek and the tax type follow every row. A line's tax type therefore
                        // ends at the last week merged into it, while its service keeps the first.
                        prevWeek = rsB1.getInt(10);
                        il.setTaxType(rsB1.getInt(9)*100 + rsB1.getInt(10));
                        int billingMethod = rsB1.getInt(12);
                        // With billing method 1 and a rent period other than 1 and 2, billedQty
                        // becomes the adjustment quantity; otherwise -999. billedQty is reset to 0
                        // for each row and set only when a line starts, so a row merged into an
                        // existing line sets 0 here.
                        if(billingMethod == 1 && ih.getDebtor().getRentPeriod() != 1 && ih.getDebtor().getRentPeriod() != 2){
                            il.setAdjustmentBilledQty(billedQty);
                        }else{
                            il.setAdjustmentBilledQty(-999);
                        }
                    }

                    rsB1.close();

                    //out-of-circulation lines
                    stmtResValue.setLong(1, ih.getID());
                    // Out-of-circulation lines for B1, grouped as in the A path. They take billed
                    // quantity from column 15, service and tax type from the week, and an
                    // adjustment quantity of -999.
                    stmtResValue.setInt(2, 10);
                    rsResValue = stmtResValue.executeQuery();
                    prevID = -1;
                    prevCCID = -1;
                    prevPrice = -1;
                    il = null;
                    while(rsResValue.next()){
                        billedQty = 0.0;
                        if(rsResValue.getLong(13) != prevID || rsResValue.getLong(2) != prevCCID || rsResValue.getDouble(5) != prevPrice){ //add a new invoice line
                            prevID = rsResValue.getLong(13);
                            prevCCID = rsResValue.getLong(2);
                            prevPrice = rsResValue.getDouble(5);
                            il = new InvoiceLineVarious(rsResValue.getLong(1));
                            il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                            il.getCostCenter().setCode(rsResValue.getString(3));
                            il.setCode(rsResValue.getString(4));
                            il.setPrice(1000 * rsResValue.getDouble(5));
                            il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                            il.setAmount(rsResValue.getDouble(7));
                            billedQty = rsResValue.getLong(15);
                            il.setBilledQty(billedQty);
                            String dep = rsResValue.getString(8);
                            if(rsResValue.wasNull()) dep = "0";
                            il.setDescription(rsResValue.getString(8));
                            if(il.getDescription() == null) il.setDescription("0");
                            il.setService(rsResValue.getInt(9)*100 + rsResValue.getInt(10));
                            il.setInvoiceLineType(new InvoiceLineType(10));
                            il.setInvoiceLineSubType(rsResValue.getLong(12));
                            lines.add(il);
                        }
                        il.setAdjustmentBilledQty(-999);
                        il.setTaxType(rsResValue.getInt(9)*100 + rsResValue.getInt(10));
                    }

                    rsResValue.close();
                }

                //invoice lines type B2
                if((ih.getInvoiceFrequency().getID() == 105 && ih.getCustomer().getDefaultBU().getCode().equals("2215")) ||
                        (ih.getInvoiceFrequency().getID() == 130)) {
                    // B2 path: frequency 105 with deliver-to business unit code "2215", or
                    // frequency 130. Parameters follow the same 5 + 6 layout as A and B1.
                    stmtB2.setLong(1, ih.getID());
                    stmtB2.setInt(2, 18);
                    stmtB2.setInt(3, 10);
                    stmtB2.setInt(4, 12);
                    stmtB2.setInt(5, 9);
                    stmtB2.setInt(6, 12);
                    stmtB2.setLong(7, ih.getID());
                    stmtB2.setInt(8, 18);
                    stmtB2.setInt(9, 10);
                    stmtB2.setInt(10, 12);
                    stmtB2.setInt(11, 9);

                    rsB2 = stmtB2.executeQuery();
                    long prevID = -1;
                    long prevCCID = -1;
                    double billedQty = 0;
                    InvoiceLine il = null;

                    while(rsB2.next()){
                        // billedQty is the line's own billed quantity from column 7 on every row,
                        // and it feeds the adjustment quantity below.
                        billedQty = rsB2.getDouble(7);
                        // A new line starts when the line ID or cost center changes, or whenever a
                        // reason code is present.
                        if(rsB2.getLong(1) != prevID || rsB2.getLong(2) != prevCCID || rsB2.getString(17) != null){ //new invoice line is introduced
                            prevID = rsB2.getLong(1);
                            prevCCID = rsB2.getLong(2);
                            il = new InvoiceLineProduct(rsB2.getLong(1));
                            il.setCostCenter(new CostCenter(rsB2.getLong(2)));
                            il.getCostCenter().setCode(rsB2.getString(3));
                            il.setCode(rsB2.getString(4));
                            il.setPrice(1000 * rsB2.getDouble(5));
                            il.setDiscountPercentage(100 * rsB2.getDouble(6));
                            double bQty = 0;
                            // Invoices in arrears bill the line's billed quantity; invoices in
                            // advance bill the share's quantity from column 11.
                            if(!isInvoiceInAdvance){
                                bQty = rsB2.getDouble(7);
                                il.setBilledQty(bQty);
                            }else{
                                bQty = rsB2.getDouble(11);
                                il.setBilledQty(bQty);
                            }
                            String dep = rsB2.getString(8);
                            if(rsB2.wasNull()) dep = "0";
                            il.setDescription(rsB2.getString(8));
                            if(il.getDescription() == null) il.setDescription("0");
                            il.setInvoiceLineType(new InvoiceLineType(rsB2.getLong(13)));
                            ((InvoiceLineProduct)il).setDeliverySchemeCode(rsB2.getString(14));
                            il.setInvoiceLineSubType(rsB2.getLong(15));
                            il.setAmount(rsB2.getDouble(16));
                            il.setAdjustmentReason(new ReasonCode(-1));
                            il.getAdjustmentReason().setCode(rsB2.getString(17));
                            lines.add(il);
                            if(il.getInvoiceLineType().getID() == 5){ //collect the dockets of this line type
                                stmtDocketSALES.setLong(1, 5);
                                stmtDocketSALES.setLong(2, ih.getID());
                                stmtDocketSALES.setLong(3, 5);
                                stmtDocketSALES.setLong(4, ih.getID());
                                rsDocketSALES = stmtDocketSALES.executeQuery();
                                ArrayList docketSALES = new ArrayList();

                                while(rsDocketSALES.next()){

                                    String docketSales = ABSUtil.LeftPadAndTrim(String.valueOf(rsDocketSALES.getLong(1)), 6, '0') + ABSUtil.getDDMM(rsDocketSALES.getDate(2));
                                    docketSALES.add(docketSales);
                                }
                                rsDocketSALES.close();
                                if(docketSALES.size() > 0)
                                    il.setAllInvoiceLineAdditions(docketSALES);
                            }
                        }

                        // Each row adds its quantity times the stored price (already ×1000),
                        // rounded to 0 decimals, to the adjustment amount. For example quantity 3
                        // at price 1.25, stored as 1250, adds 3750.
                        il.setAdjustmentAmount(il.getAdjustmentAmount() + ABSUtil.round(rsB2.getDouble(11)*il.getPrice(), 0));
                        int billingMethod = rsB2.getInt(12);
                        if(billingMethod == 1 && ih.getDebtor().getRentPeriod() != 1 && ih.getDebtor().getRentPeriod() != 2){
                            il.setAdjustmentBilledQty(billedQty);
                        }else{
                            il.setAdjustmentBilledQty(-999);
                        }
                    }

                    rsB2.close();

                    //out-of-circulation lines
                    stmtResValue.setLong(1, ih.getID());
                    // Out-of-circulation lines for B2, grouped by line ID from column 1 instead of
                    // product as in the other paths.
                    stmtResValue.setInt(2, 10);
                    rsResValue = stmtResValue.executeQuery();
                    prevID = -1;
                    prevCCID = -1;
                    double prevPrice = -1;
                    il = null;
                    while(rsResValue.next()){
                        billedQty = 0.0;
                        if(rsResValue.getLong(1) != prevID || rsResValue.getLong(2) != prevCCID || rsResValue.getDouble(5) != prevPrice){ //add a new invoice line
                            prevID = rsResValue.getLong(1);
                            prevCCID = rsResValue.getLong(2);
                            prevPrice = rsResValue.getDouble(5);
                            il = new InvoiceLineVarious(rsResValue.getLong(1));
                            il.setCostCenter(new CostCenter(rsResValue.getLong(2)));
                            il.getCostCenter().setCode(rsResValue.getString(3));
                            il.setCode(rsResValue.getString(4));
                            il.setPrice(1000 * rsResValue.getDouble(5));
                            il.setDiscountPercentage(100 * rsResValue.getDouble(6));
                            il.setAmount(rsResValue.getDouble(7));
                            billedQty = rsResValue.getLong(15);
                            il.setBilledQty(billedQty);
                            String dep = rsResValue.getString(8);
                            if(rsResValue.wasNull()) dep = "0";
                            il.setDescription(rsResValue.getString(8));
                            if(il.getDescription() == null) il.setDescription("0");
                            il.setService(rsResValue.getInt(9)*100 + rsResValue.getInt(10));
                            il.setInvoiceLineType(new InvoiceLineType(10));
                            il.setInvoiceLineSubType(rsResValue.getLong(12));
                            lines.add(il);
                        }
                        il.setTaxType(rsResValue.getInt(9)*100 + rsResValue.getInt(10));
                        il.setAdjustmentBilledQty(-999);
                    }

                    rsResValue.close();
                }

                //dockets
                if(!AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())){
                    // Dockets are built only outside the LST business units. Each ticket is the
                    // number left-padded to 10 with '0' plus getYYWK of its date. A new Department
                    // with number and cost center code starts when a new ticket comes with another
                    // department number or cost center code, and each ticket is added once to the
                    // current department.
                    stmtD.setLong(1, ih.getID());
                    rsD = stmtD.executeQuery();
                    ArrayList dockets = new ArrayList();
                    long depNoPrev = -1, depNo = -1;
                    String prevTicket = "", ccCodePrev = "", ccCode = "", ticketNo = "", ticket = "";
                    Date ticketDate = null;
                    ArrayList tickets = null;
                    while(rsD.next()){

                        ticketNo = rsD.getString(1);
                        ticketDate = rsD.getDate(2);
                        depNo = rsD.getLong(3);
                        ccCode = rsD.getString(4);
                        ticket = ABSUtil.LeftPadAndTrim(ticketNo, 10, '0') + ABSUtil.getYYWK(ticketDate);

                        // Only consecutive duplicates are dropped. Several lines of one packing
                        // note give the same ticket and come in together because of the sort.
                        if(!ticket.equals(prevTicket)){ //another packing note has been introduced
                            prevTicket = ticket;
                            if(depNo != depNoPrev || !ccCode.equals(ccCodePrev)){ //new department has been found
                                depNoPrev = depNo;
                                ccCodePrev = ccCode;
                                Department dep = new Department();
                                dep.setNumber(depNo);
                                dep.setCostCenter(new CostCenter());
                                dep.getCostCenter().setCode(ccCode);
                                tickets = new ArrayList();
                                dep.setAllDepartmentRooms(tickets);
                                dockets.add(dep);
                            }

                            tickets.add(ticket);
                        }
                    }

                    rsD.close();
                    // Dockets are kept only for invoices that got lines. rearrangeDockets splits
                    // each department's tickets into groups of four, which are stored on the
                    // business unit.
                    if(lines.size() > 0 && dockets.size() > 0){
                        ArrayList newDockets = rearrangeDockets(dockets);
                        ih.getInvoiceBusinessUnit().setAllStockrooms(newDockets);
                    }
                }

                // Headers without lines are left out, and data is created with the first header
                // kept.
                if(lines.size() > 0){
                    if(data == null) data = new ArrayList();
                    data.add(ih);
                }
            }
        }catch(ProcessCancelledException e) {
        }catch (Exception ex) {
            // A ProcessCancelledException, caught just above, ends the run quietly and returns the
            // headers collected so far. Any other failure goes to the handler.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Every result set and statement of the run is closed here. The per-header result sets
            // were also closed inside the loop.
            try {
                DbUtils.close(rs);
                if(rsA != null) rsA.close();
                if(rsB1 != null) rsB1.close();
                if(rsB2 != null) rsB2.close();
                if(rsDocketSALES != null) rsDocketSALES.close();
                if(rsD != null) rsD.close();
                if(resMinMaxInvoiceDates != null) resMinMaxInvoiceDates.close();
                DbUtils.close(stmt);
                if(stmtA != null) stmtA.close();
                if(stmtB1 != null) stmtB1.close();
                if(stmtB2 != null) stmtB2.close();
                if(stmtDocketSALES != null) stmtDocketSALES.close();
                if(stmtD != null) stmtD.close();
                if(stmtMinMaxInvoiceDates != null) stmtMinMaxInvoiceDates.close();
                if(stmtResValue != null) stmtResValue.close();
                if(rsResValue != null) rsResValue.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return data;
    }

    /**
	 * @param size number of elements
	 * @return list of the given size filled with zeros, or null if size is not positive
	 */
	private ArrayList getZeroFilledDoubleArrayList(int size) {
		if (size <= 0)
			return null;
		// For example size 5 gives a list of five Double zeros.
		ArrayList al = new ArrayList(size);
		for (int i=0; i<size; i++)
			al.add(new Double(0));
		return al;
	}

	/**
	 * Replaces each department with one copy per group of up to four tickets. Each copy has no
	 * distribution points and carries its joined tickets as sort address. For example a department
	 * with six tickets gives two copies, holding four and two tickets.
	 */
	private ArrayList rearrangeDockets(ArrayList dockets) {
		ArrayList newDockets = new ArrayList();
		Iterator it = dockets.iterator();
		while (it.hasNext()) {
			Department dep = (Department) it.next();
			ArrayList al = make4ElementsArrays(dep.getAllDepartmentRooms());
			Iterator itx = al.iterator(); 
			while (itx.hasNext()) {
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
			// A group is flushed before the 5th, 9th and later elements, and the last group after
			// the loop. So ["A","B","C","D","E"] gives ["ABCD","E"], and an empty list gives [""].
			if (idx != 0 && idx % 4 == 0) {
				result.add(el);
				el = "";
			}			
			el += (String) it.next();
			idx++;
		}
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
		// Looks up the status ID, then reads the plant's invoices whose bill-to customer has
		// printinvoice 2, with document type 1, that status, no Itella export mark and no other
		// parent. Each row goes to the export process as soon as it is read. One InvoiceHeader and
		// its attached objects are reused for every row, so the process must be done with a header
		// before the next row overwrites it.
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
			// statusID stays -1 when no status matches, and -1 is then bound as the status.
			if (rs.next())
				statusID = rs.getLong(1);
			// The lookup statement is closed before the variables are reused for the invoice
			// query. The finally block closes only the second pair.
			DbUtils.close(rs, stmt);

   			// The outer query supplies bill-to and deliver-to data, and the IN subquery chooses
   			// the invoices, repeating the plant condition through the business unit. Only headers
   			// without a parent or that are their own parent come through, so children of a
   			// consolidation are not exported separately.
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
			// Plant ID twice (outer query and subquery), printinvoice 2, document type 1 and the
			// status ID.
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, 1L);
			stmt.setLong(idx++, statusID);

			rs = stmt.executeQuery();

			InvoiceHeader ih = new InvoiceHeader();
			Debtor cust = new Debtor();
 			Address cad = new Address();
			CustomerBillingInfo cbi = new CustomerBillingInfo();
			InvoiceFrequency ifr = new InvoiceFrequency();

			// The debtor and the bill-to customer are the same object. The deliver-to customer is
			// a separate object that carries language and copies.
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
				idx = 1; // Start from 1
				ih.setID(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setRequisitionNumber(rs.getString(idx++));
				ih.setPayThisAmount(rs.getDouble(idx++));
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
				// JDBC getLong returns 0 for SQL NULL, so a missing parent is mapped to -999, which
				// getInvoiceType takes as "no parent".
				long parentInvoiceID = rs.getLong(idx++);
				ih.setParentInvoiceHeaderID((rs.wasNull()) ? -999 : parentInvoiceID);
				ifr.setInvoiceFrequencyNumber(rs.getInt(idx++));

				// Pass the invoice to the export process
				process.exportInvoice(sendReportsFromServer, ih);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Number of rows handed to the process, counted before each export call.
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
		// Same pattern as getInvoicesForItella, without the printinvoice filter and with fewer
		// columns. The header, debtor and deliver-to objects are again reused for every row, so
		// the process must finish with one before the next row is read.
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

   			// Invoices of the plant with document type 1, the looked-up status, no Itella export
   			// mark and no other parent.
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
			
			while (rs.next()) {
				count++;
				idx = 1; // Start from 1
				ih.setID(rs.getLong(idx++));
				ih.setInvoiceNumber(rs.getLong(idx++));
				long parentInvoiceID = rs.getLong(idx++);
				// A null parent is mapped to -999 so the process can tell it apart from a real ID.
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
		// The grouped variant has 5 placeholders: header ID, two excluded line types, one required
		// type and the required subtype. The ungrouped variant has 6: first a line type for the
		// price case, then header ID, three excluded types and one excluded subtype. Both return
		// the same 19 columns, so they can be joined by UNION ALL. Column 19 is 0 for grouped rows
		// and 1 for ungrouped ones.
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
		// Grouped rows take price, quantity and amount from issue history summed per two-character
		// reason code, cost center, week, year and header, limited to issue status 0 and reason
		// codes that allow prep charges. The WHERE clause ties them to the cost report row's
		// center, week and year, so only matching rows remain. Ungrouped rows price by amount /
		// billed quantity for the bound type and use the line price otherwise.
		return sql;
	}

  /**
   * Same placeholder layout and 19 columns as prepareSelectForProteus_A. Column 3 is the cost
   * center code, 7 the line's billed quantity, 8 the department through the distribution point, 12
   * billing method, 13 type, 14 delivery scheme, 15 subtype and 16 amount. Each distribution point
   * of the center gives its own row.
   */
  public String prepareSelectForProteus_B1(boolean reasonCodeGroupped) throws ServerArchipelException
  {
    String sql = "SELECT IL.INVOICELINE_ID, "+
        "       CC.COSTCENTER_ID, "+
        "       CC.CODE, "+
        "       IL.CODE, "+
        ( reasonCodeGroupped ?
        "       CRINFO.IHIST_PRICE, " :
        "CASE "+
        "                                                  WHEN IL.INVOICELINETYPE_ID = ? THEN "+
        "                                                  \t\tIL.AMOUNT / IL.BILLEDQTY "+
        "                                                  \tELSE "+
        "                                                  \t\tIL.PRICE "+
        "                                                \t\tEND,") +
        "       IL.DISCOUNTPERCENTAGE, " +
        "       IL.BILLEDQTY, "+
        "       DEP.DEPARTMENTNUMBER, "+
        "       CRI.YEAR, " +
        "       CRI.WEEK, " +
        ( reasonCodeGroupped ?
        "       CRINFO.IHIST_QTY, " :
        " CRI.QUANTITY, ") +
        "       ILP.BILLINGMETHOD, "+
        "       IL.INVOICELINETYPE_ID, "+
        "       ILP.DELIVERYSCHEMECODE, " +
        "       IL.INVOICELINESUBTYPE, "+
        ( reasonCodeGroupped ?
        "       CRINFO.IHIST_AMOUNT, " :
        " IL.AMOUNT, ") +
        ( reasonCodeGroupped ?
        " CRINFO.RCC, " :
        "       null, ") +
        "       CRI.YEAR * 100 + CRI.WEEK, "+
        ( reasonCodeGroupped ?
        " 0 " :
        " 1 ") +
        "  FROM INVOICEHEADER IH, INVOICELINE IL "+
        "  LEFT OUTER JOIN INVOICELINEPRODUCT ILP ON IL.INVOICELINE_ID = "+
        "                                            ILP.INVOICELINE_ID ";
        // The grouped issue-history subquery is the same as in prepareSelectForProteus_A. The
        // WHERE clause below ties it to the cost report row's center, week and year.
        if(reasonCodeGroupped){
          sql += "LEFT OUTER JOIN (SELECT SUBSTR(RC.CODE, 0, 2) RCC," +
                 "                           SUM(IHIST.AMOUNT) / SUM(IHIST.QUANTITY) IHIST_PRICE," +
                 "                           SUM(IHIST.QUANTITY) IHIST_QTY," +
                 "                           SUM(IHIST.AMOUNT) IHIST_AMOUNT," +
                 "                           IHIST.INCIRCWEEK WEEK," +
                 "                           IHIST.INCIRCYEAR YEAR," +
                 "                           DIP.COSTCENTER_ID," +
                 "                           IHIST.INVOICEHEADER_ID" +
                 "                      FROM ISSUEHISTORY      IHIST," +
                 "                           DISTRIBUTIONPOINT DIP," +
                 "                           REASONCODE        RC," +
                 "                           CUSTOMER          C" +
                 "                     WHERE C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID " +
                 "                       AND IHIST.DISTRIBUTIONPOINT_LINK_ID =" +
                 "                           DIP.DISTRIBUTIONPOINT_ID " +
                 "                       AND IHIST.REASONCODE_ID = RC.REASONCODE_ID" +
                 "                       AND ISSUESTATUS = 0" +
                 "                       AND RC.ALLOWPREPCHARGES = 'Y'" +
                 "                     GROUP BY RC.CODE," +
                 "                              DIP.COSTCENTER_ID," +
                 "                              IHIST.INCIRCWEEK," +
                 "                              IHIST.INCIRCYEAR," +
                 "                              IHIST.INVOICEHEADER_ID) CRINFO ON CRINFO.INVOICEHEADER_ID =" +
                 "                                                                IL.INVOICEHEADER_ID    " ;


        }
        sql+= "                                            , "+
        " COSTREPORTINFO CRI, COSTCENTER CC, "+
        " DISTRIBUTIONPOINT DIP, " +
        " DEPARTMENT DEP " +
        " WHERE " +
        (reasonCodeGroupped? " CRINFO.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID AND "+
                             "   CRINFO.WEEK = CRI.WEEK "+
                             "   AND CRINFO.YEAR = CRI.YEAR AND " : "" ) +
        "    IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "+
        "   AND IL.INVOICELINE_ID = CRI.INVOICELINE_ID "+
        "   AND CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
        "   AND DIP.COSTCENTER_ID = CC.COSTCENTER_ID "+
        "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
        "   AND IH.INVOICEHEADER_ID = ? " +
        "   AND IL.INVOICELINETYPE_ID <> ? "+
        "   AND IL.INVOICELINETYPE_ID <> ? "+
        (reasonCodeGroupped ? "   AND IL.INVOICELINETYPE_ID = ? " :
        "   AND IL.INVOICELINETYPE_ID <> ?  " ) +
        (reasonCodeGroupped ? "   AND IL.INVOICELINESUBTYPE = ? " :
        "   AND IL.INVOICELINESUBTYPE <> ?  " ) +
        "   AND IL.EXTEND = 'Y' ";

    return sql;
  }


  /**
   * Same placeholders as A and B1, but 18 columns. Year and week are constant 0, there is no
   * year*100+week column, and quantities come from the cost center invoice line, so column 18 is
   * the variant marker. In the grouped variant the issue history is matched only on header and
   * cost center, not on week.
   */
  public String prepareSelectForProteus_B2(boolean reasonCodeGroupped) throws ServerArchipelException
  {
    String sql =
            " SELECT IL.INVOICELINE_ID, "+
            "       CC.COSTCENTER_ID, "+
            "       CC.CODE, "+
            "       IL.CODE, "+
            ( reasonCodeGroupped ?
            "  CRINFO.IHIST_PRICE, " :
            " CASE "+
            "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tWHEN IL.INVOICELINETYPE_ID = ? THEN " +
            "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t \tIL.AMOUNT / IL.BILLEDQTY " +
            "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tELSE  " +
            "           \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tIL.PRICE " +
            "        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tEND,") +
            "       IL.DISCOUNTPERCENTAGE, " +
            "       IL.BILLEDQTY, "+
            "       DEP.DEPARTMENTNUMBER, "+
            "       0, " +
            "       0, " +
            ( reasonCodeGroupped ?
            "       CRINFO.IHIST_QTY, " :
            " CCIL.QUANTITY, ") +
            "       ILP.BILLINGMETHOD, "+
            "       IL.INVOICELINETYPE_ID, "+
            "       ILP.DELIVERYSCHEMECODE, " +
            "       IL.INVOICELINESUBTYPE, "+
            ( reasonCodeGroupped ?
            "       CRINFO.IHIST_AMOUNT, " :
            " IL.AMOUNT,  ") +
            ( reasonCodeGroupped ?
            " CRINFO.RCC, " :
            "       null, ") +
            ( reasonCodeGroupped ?
            " 0 " :
            " 1 ") +
            "  FROM INVOICELINE IL "+
            "  LEFT OUTER JOIN INVOICELINEPRODUCT ILP ON IL.INVOICELINE_ID = "+
            "                                            ILP.INVOICELINE_ID ";
     if(reasonCodeGroupped){
            sql += "  LEFT OUTER JOIN (SELECT SUBSTR(RC.CODE, 0, 2) RCC," +
               "                           SUM(IHIST.AMOUNT) / SUM(IHIST.QUANTITY) IHIST_PRICE," +
               "                           SUM(IHIST.QUANTITY) IHIST_QTY," +
               "                           SUM(IHIST.AMOUNT) IHIST_AMOUNT," +
               "                           IHIST.INCIRCWEEK WEEK," +
               "                           IHIST.INCIRCYEAR YEAR," +
               "                           DIP.COSTCENTER_ID," +
               "                           IHIST.INVOICEHEADER_ID" +
               "                      FROM ISSUEHISTORY      IHIST," +
               "                           DISTRIBUTIONPOINT DIP," +
               "                           REASONCODE        RC," +
               "                           CUSTOMER          C" +
               "                     WHERE C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID " +
               "                       AND IHIST.DISTRIBUTIONPOINT_LINK_ID =" +
               "                           DIP.DISTRIBUTIONPOINT_ID " +
               "                       AND IHIST.REASONCODE_ID = RC.REASONCODE_ID" +
               "                       AND ISSUESTATUS = 0" +
               "                       AND RC.ALLOWPREPCHARGES = 'Y'" +
               "                     GROUP BY RC.CODE," +
               "                              DIP.COSTCENTER_ID," +
               "                              IHIST.INCIRCWEEK," +
               "                              IHIST.INCIRCYEAR," +
               "                              IHIST.INVOICEHEADER_ID) CRINFO ON CRINFO.INVOICEHEADER_ID =" +
               "                                                                IL.INVOICEHEADER_ID ";
     }else{
          sql+=" ";
     }
    sql +=  " ";
    sql +=   " , COSTCENTERINVOICELINE CCIL, "+
            " COSTCENTER CC, "+
            " DISTRIBUTIONPOINT DIP, " +
            " DEPARTMENT DEP ";
    sql+=   " WHERE "+
            (reasonCodeGroupped ? " CRINFO.COSTCENTER_ID = DIP.COSTCENTER_ID AND " : "" )+
            "   IL.INVOICELINE_ID = CCIL.INVOICELINE_ID "+
            "   AND CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
            "   AND DIP.COSTCENTER_ID = CC.COSTCENTER_ID "+
            "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+
            "   AND IL.INVOICEHEADER_ID = ? " +
            "   AND IL.INVOICELINETYPE_ID <> ? "+
            "   AND IL.INVOICELINETYPE_ID <> ? "+
            (reasonCodeGroupped ? "   AND IL.INVOICELINETYPE_ID = ? " :
            "   AND IL.INVOICELINETYPE_ID <> ?  ") +
            (reasonCodeGroupped ? "   AND IL.INVOICELINESUBTYPE = ? " :
            "   AND IL.INVOICELINESUBTYPE <> ?  ") +
            "   AND IL.EXTEND = 'Y'  ";
    return sql;
  }

  
  /**
   * updateInvoiceForSmgExport
   * @param invoiceID long
   * @param externalPrintRun long
   * @throws ServerArchipelException
   */
  @Override
  public void updateInvoiceForSmgExport(long invoiceID, long externalPrintRun) throws ServerArchipelException
  {
    // Stamps today as the external print date, together with the print run, user and time.
    // getCollectionForProcessExportInvoicesSmg selects only headers whose external print date is
    // null. Nothing is committed here.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    long sysUserID = getSession().getSysUserProfile().getID();
    java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());

    try {
      String sqlStatement =
        "UPDATE INVOICEHEADER " +
        " SET externalprintdate = ?, ExternalPrintRun = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
        " WHERE INVOICEHEADER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
      stmt.setLong(index++, externalPrintRun);
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, timeStamp);

      stmt.setLong(index++, invoiceID);

      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  /**
* getCollectionForProcessExportInvoicesSmg
* @param businessUnitId long
* @param statusID long
* @return ArrayList<InvoiceHeader>
* @throws ServerArchipelException
*/
  @Override
  public ArrayList<InvoiceHeader> getCollectionForProcessExportInvoicesSmg(long businessUnitId, long statusID) throws ServerArchipelException {
    // Lists released invoices of one business unit whose bill-to billing info has printinvoice 2,
    // with a positive invoice number and no external print date, sorted by invoice number. Cover
    // page info is outer-joined only when the customer's usecoverpage is 'Y', so a present cover
    // page row means the cover page is used.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<InvoiceHeader> invoices = new ArrayList<InvoiceHeader> ();
    try {
      String sqlStatement = " SELECT i.invoiceheader_id, i.deltocustomer_link_id, i.deltocustomernumber, i.invoicenumber,\n"+
                            "        i.parentinvoiceheader_id,\n" +
                            "        i.invoicedate, i.startdate, i.enddate,\n"+
                            "        i.startweek, i.endweek, i.startmonth, i.endmonth, i.startyear, i.endyear,\n"+
                            "        i.deltocustomername, \n"+
                            "        del.language_id, d.code, d.translatedescription, i.prebillamount\n"+
                            "        , del.defaultbusinessunit_id, bu.plant_id, p.language_id, plang.code\n"+
                            "        , i.billtocustomer_link_id, i.billtocustomernumber, i.paythisamount\n"+
                            "        , cbi.sendinvoiceby, cbi.printinvoice, i.invoicefrequency_id, i.status_id\n"+
                            "        , dbt.country_id, cy.code, cry.currency_id, cry.invoiceamountdecimals\n"+
                            "        , ix.invoicecopies\n"+
                            "        , del.sendinvoiceto, del.country_id, delcp.customer_id, delcp.country_id \n"+
                            "        , billcp.customer_id, billcp.country_id \n"+
                            " FROM invoiceheader i \n"+
                            "      , customer del LEFT OUTER JOIN customercoverpageinfo delcp ON delcp.customer_id = del.customer_id AND del.usecoverpage = 'Y' \n"+
                            "      , languages d\n"+
                            "      , businessunit bu, plant p, languages plang, customerbillinginfo cbi\n" +
                            "      , customer dbt LEFT OUTER JOIN customercoverpageinfo billcp ON billcp.customer_id = dbt.customer_id AND dbt.usecoverpage = 'Y' \n"+
                            "      , country cy, currency cry\n" +
                            "      , invoiceheaderextrainfo ix\n"+
                            " WHERE i.documenttype = ?\n"+
                            "       AND i.invoicebusinessunit_id = ?\n"+
                            "       AND i.status_id = ?\n"+
                            "       AND i.externalprintdate IS NULL\n"+
                            "       AND i.deltocustomer_link_id = del.customer_id\n"+
                            "       AND del.language_id = d.language_id\n"+
                            "       AND del.defaultbusinessunit_id = bu.businessunit_id\n"+
                            "       AND bu.plant_id = p.plant_id\n"+
                            "       AND p.language_id = plang.language_id\n"+
                            "       AND cbi.customer_id = i.billtocustomer_link_id\n"+
                            "       AND dbt.customer_id = i.billtocustomer_link_id\n"+
                            "       AND dbt.country_id = cy.country_id\n"+
                            "       AND i.currency_id = cry.currency_id\n"+
                            "       AND i.invoiceheader_id = ix.invoiceheader_id\n"+
                            "       and i.invoicenumber > 0 \n"+
                            "       and cbi.printinvoice = 2\n"+
                            " ORDER BY i.invoicenumber ASC";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
 // i.documenttype = ?
      stmt.setInt(idx++, 1);
      stmt.setLong(idx++, businessUnitId);
      stmt.setLong(idx++, statusID);

      rs = stmt.executeQuery();
      InvoiceHeader ih = null;
      long id = -1;
      while (rs.next()) {
        idx = 1;
        id = rs.getLong(idx++);
        ih = new InvoiceHeader(id);
        ih.setCustomer(new Customer(rs.getLong(idx++)));
        ih.getCustomer().setNumber(rs.getLong(idx++));
        ih.setInvoiceNumber(rs.getLong(idx++));

        id = rs.getLong(idx++);
        if(rs.wasNull()){
          // no parent invoice header.
          ih.setParentInvoiceHeaderID(-999);
        }else{
          ih.setParentInvoiceHeaderID(id);
        }

        ih.setInvoiceDate(rs.getDate(idx++));
        ih.setStartDate(rs.getDate(idx++));
        ih.setEndDate(rs.getDate(idx++));
        ih.setStartWeek(rs.getInt(idx++));
        ih.setEndWeek(rs.getInt(idx++));
        ih.setStartMonth(rs.getInt(idx++));
        ih.setEndMonth(rs.getInt(idx++));
        ih.setStartYear(rs.getInt(idx++));
        ih.setEndYear(rs.getInt(idx++));
        ih.getCustomer().setName(rs.getString(idx++));
        ih.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
        ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
        // The language's translate flag is true only when the column is "Y".
        ih.getCustomer().getLanguage().setTranslateDescription(rs.getString(idx++).equals("Y"));
        ih.setPreBilledAmount(rs.getDouble(idx++));
        ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
        ih.getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
        ih.getCustomer().getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(idx++)));
        ih.getCustomer().getDefaultBU().getPlant().getLanguage().setCode(rs.getString(idx++));

        ih.setBillToCustomer(new Customer(rs.getLong(idx++)));
        ih.getBillToCustomer().setNumber(rs.getLong(idx++));

        ih.setPayThisAmount(rs.getDouble(idx++));

        // The billing info's send-invoice-by value is stored as the e-mail status and its
        // printinvoice as the EDI method, both as read.
        ih.setEmailStatus(rs.getInt(idx++));
        ih.setEDIMethod(rs.getInt(idx++));

        ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
        ih.setStatus(new Status(rs.getLong(idx++)));

        ih.getBillToCustomer().setCountry(new Country(rs.getLong(idx++)));
        ih.getBillToCustomer().getCountry().setCode(rs.getString(idx++));
        ih.setCurrency(new Currency(rs.getLong(idx++)));
        ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

        // Invoice copies from the extra info become 1 when null and are stored through
        // setContainResidentialService.
        int copies = rs.getInt(idx++);
        if(rs.wasNull()){
          copies = 1;
        }
        ih.setContainResidentialService(copies);

        ih.getCustomer().setSendInvoiceTo(rs.getInt(idx++));
        ih.getCustomer().setCountry(new Country(rs.getLong(idx++)));

        // A null cover page customer ID means no cover page and skips the next column. Otherwise
        // the next column, selected as delcp.country_id, becomes the market segment ID, or null
        // when it is null. The bill-to side below does the same with billcp.
        id = rs.getLong(idx++);
        if(rs.wasNull()){
          ih.getCustomer().setUseCoverPage(false);
          idx++;
        }else{
          ih.getCustomer().setUseCoverPage(true);
          id = rs.getLong(idx++);
          if(rs.wasNull()){
            ih.getCustomer().setMarketSegment(null);
          }else{
            ih.getCustomer().setMarketSegment(new MarketSegment(id));
          }
        }

        id = rs.getLong(idx++);
        if(rs.wasNull()){
          ih.getBillToCustomer().setUseCoverPage(false);
          idx++;
        }else{
          ih.getBillToCustomer().setUseCoverPage(true);
          id = rs.getLong(idx++);
          if(rs.wasNull()){
            ih.getBillToCustomer().setMarketSegment(null);
          }else{
            ih.getBillToCustomer().setMarketSegment(new MarketSegment(id));
          }
        }

        // The debtor mirrors the bill-to customer's ID and number.
        ih.setDebtor(new Debtor(ih.getBillToCustomer().getID()));
        ih.getDebtor().setNumber(ih.getBillToCustomer().getNumber());
        invoices.add(ih);
      }
      // The list is returned from inside the try. On failure the handler runs and the rows read so
      // far are returned.
      return invoices;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return invoices;
  }

	/**
	 * Update email or fax status for a collection of invoiceHeaders.
	 * 
	 * @param invoiceHeaders
	 *            Collection of InvoiceHeader ids to update
	 * @param email
	 *            true to set the email status, false to set the fax status
	 */
	@Override
	public void updateInvoiceHeaderEmailFaxStatus(ArrayList invoiceHeaders, boolean email) throws ServerArchipelException {
		// A null or empty list does nothing. One UPDATE sets the e-mail or fax status to 1 for all
		// given IDs, together with user and time. IDs are bound from position 4, one per element,
		// so getParams must supply exactly that many placeholders, and each element must be a
		// Long. The transaction is committed right after the update.
		if (invoiceHeaders == null || invoiceHeaders.size() == 0)
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = new StringBuilder("UPDATE INVOICEHEADER ")
				.append(email ? "SET emailstatus     =  ? , " : "set faxstatus = ?, ")
				.append("SYSTEMUSER_ID   = ?, ").append("TIMESTAMP       = ? ")
				.append("WHERE invoiceheader_id   in (").append(getParams(invoiceHeaders.size())).append(")").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 1);
			stmt.setLong(2,         getSession().getSysUserProfile() .getID()      );
			stmt.setTimestamp(3,   new Timestamp(System.currentTimeMillis()) );	

			for (int i=0; i<invoiceHeaders.size(); i++)
				stmt.setLong(i+4, (Long)invoiceHeaders.get(i));

			stmt.executeUpdate();
			Transaction.commit();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, Plant plant) throws ServerArchipelException {
		// Lists released invoices of the plant with document type 1 not yet PDF-archived ('N').
		// Each carries its business unit code, parent number, deliver-to number and language,
		// bill-to identity, split-up fields and legal entity. It only reads; nothing is marked as
		// archived here, and a failure returns the invoices read so far.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceHeader> invoicesToBeExported = new ArrayList<InvoiceHeader>();
		try {
			String sqlStatement = "select ih.invoiceheader_id,\n" + 
					"       ih.invoicenumber,\n" + 
					"       bu.code,\n" + 
					"       pih.invoiceheader_id,\n" + 
					"       pih.invoicenumber,\n" + 
					"       delt.customernumber,\n" + 
					"       l.language_id,\n" + 
					"       l.code,\n" + 
					"       debt.customer_id,\n" + 
					"       debt.customernumber,\n" + 
					"       debt.name,\n" + 
					"       ih.invoicedate,\n" + 
					"       ih.splitupcode,\n" + 
					"       ih.invoicefrequency_id,\n" + 
					"       ifq.invoicefrequencynumber,\n" + 
					"       ih.extraname1,\n" + 
					"       ih.zipcode, \n" + 
					"       ih.city, \n" + 
					"       ih.endyear, \n" + 
					"       bu.legalentity_id, \n" + 
					"       (select le.code \n" + 
					"          from legalentity le \n" + 
					"         where le.legalentity_id = bu.legalentity_id), \n" + 
					"       ih.splitlevel, ih.splitupdescription, ih.contactpersonname " + 
					"  from invoiceheader ih\n" + 
					"  left outer join invoiceheader pih\n" + 
					"    on ih.parentinvoiceheader_id = pih.invoiceheader_id, businessunit bu,\n" + 
					" customer debt, customer delt, languages l, invoicefrequency ifq\n" + 
					" where ih.invoicebusinessunit_id = bu.businessunit_id\n" + 
					"   and ih.deltocustomer_link_id = delt.customer_id\n" + 
					"   and delt.language_id = l.language_id\n" + 
					"   and ih.billtocustomer_link_id = debt.customer_id\n" + 
					"   and ih.invoicefrequency_id = ifq.invoicefrequency_id\n" + 
					"   and bu.plant_id = ?\n" + 
					"   and ih.documenttype = ?\n" + 
					"   and ih.status_id = (select s.status_id\n" + 
					"                         from status s\n" + 
					"                        where s.statustype = ?\n" + 
					"                          and s.code = ?)\n" + 
					"   and ih.pdfarchived = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plant.getID());
			stmt.setInt(idx++, 1);
			stmt.setString(idx++, "IN");
			stmt.setString(idx++, "2");
			stmt.setString(idx++, "N");

			rs = stmt.executeQuery();
			InvoiceHeader ih = null;
			while (rs.next()) {
				idx = 1;
				long id = rs.getLong(idx++);

				ih = new InvoiceHeader(id);
				ih.setInvoiceNumber(rs.getLong(idx++));

				BusinessUnit invoiceBU = new BusinessUnit();
				invoiceBU.setCode(rs.getString(idx++));
				ih.setInvoiceBusinessUnit(invoiceBU);

				// Parent ID and number are both -999 when the invoice has no parent. Otherwise
				// they come from the self-join.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setParentInvoiceHeaderID(id);
					ih.setParentInvoiceHeaderNumber(rs.getLong(idx++));
				} else {
					ih.setParentInvoiceHeaderID(-999L);
					ih.setParentInvoiceHeaderNumber(-999L);
					idx++;
				}

				Customer delToCust = new Customer();
				delToCust.setNumber(rs.getLong(idx++));
				Language language = new Language(rs.getLong(idx++));
				language.setCode(rs.getString(idx++));
				delToCust.setLanguage(language);
				ih.setCustomer(delToCust);

				Customer billToCust = new Customer(rs.getLong(idx++));
				billToCust.setNumber(rs.getLong(idx++));
				billToCust.setName(rs.getString(idx++));

				ih.setBillToCustomer(billToCust);
				ih.setDebtor(new Debtor(ih.getBillToCustomer().getID()));
				ih.getDebtor().setNumber(ih.getBillToCustomer().getNumber());
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setSplitUpCode(rs.getString(idx++));
				InvoiceFrequency frequency = new InvoiceFrequency(rs.getLong(idx++));
				frequency.setInvoiceFrequencyNumber(rs.getInt(idx++));
				ih.setInvoiceFrequency(frequency);
				ih.setExtraName1(rs.getString(idx++));
				ih.setZipCode(rs.getString(idx++));
				ih.setCity(rs.getString(idx++));
				ih.setEndYear(rs.getInt(idx++));
				// Legal entity of the business unit, with its code from a subselect. A null ID
				// gives no legal entity and skips the code column.
				long legalEntityId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.getInvoiceBusinessUnit().setLegalEntity(
							new LegalEntity(legalEntityId));
					ih.getInvoiceBusinessUnit().getLegalEntity().setCode(rs.getString(idx++));
				} else {
					ih.getInvoiceBusinessUnit().setLegalEntity(null);
					idx++;
				}
				ih.setSplitLevel(rs.getInt(idx++));
				ih.setSplitUpDesc(rs.getString(idx++));
				ih.setContactPerson(new ContactPerson());
				ih.getContactPerson().setName(rs.getString(idx++));
				invoicesToBeExported.add(ih);
			}
			return invoicesToBeExported;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return invoicesToBeExported;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public void updateInvoiceHeaderEdiInfoForResendOIOUBL (ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		// Clears the EDI date of each header with one execution per header, so the scheduled
		// getInvoicesForEDIFaktOIO selection picks them up again. Nothing is committed here.
		String sqlUpdate = "UPDATE invoiceheaderediinfo ihei SET ihei.edidate = null WHERE ihei.invoiceheader_id = ? ";
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlUpdate);
			for (InvoiceHeader ih : invoiceHeaders) {
				stmt.setLong(1, ih.getID());
				stmt.executeUpdate();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void exportToPocWin4(long systemUser_ID, String exportCustomers, String exportInvoices) throws SQLException 
	{
		Connection conn = null;
		CallableStatement stmt = null;
		try 
		{ 
			conn = Transaction.getConnection();
			// Calls PACK_POCWIN.Export2PocWin4 with the current business unit, the user and the
			// two strings as given. There is no catch, so SQL errors reach the caller.
			stmt = conn.prepareCall("{call PACK_POCWIN.Export2PocWin4 (?, ?, ?, ?)}");										
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++,	systemUser_ID);		
			stmt.setString(idx++, exportCustomers);
			stmt.setString(idx++, exportInvoices);		
			stmt.execute();	
		} 
		finally { DbUtils.close(stmt); }
	}



	/**	
	 * This calls database procedure to export OIOUBL invoices
	 */
	@Override
	public void exportInvoicesOIOUBL(long absLogProcessJobPartID) throws SQLException
	{
		Connection conn = null;
		CallableStatement stmt = null;
		try 
		{ 
			conn = Transaction.getConnection();
			// Parameters 1 and 4 are passed as NUMERIC null. Parameter 5 is "ABS1_OIOUBL_"
			// followed by the current business unit code, so code "X1" gives "ABS1_OIOUBL_X1".
			stmt = conn.prepareCall("{call EXPORTINVOICESOIOUBL(?, ?, ?, ?, ?)}");										
			int idx = 1;

			stmt.setNull(idx++, java.sql.Types.NUMERIC);

			stmt.setLong(idx++, absLogProcessJobPartID);

			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

			stmt.setNull(idx++, java.sql.Types.NUMERIC);

			stmt.setString(idx++, new StringBuilder("ABS1_OIOUBL_").append(getSession().getCurrentBusinessUnit().getCode()).toString());
			
			stmt.execute();
		} 
		finally { DbUtils.close(stmt); }
	}


	/**
	 * @return map<Integer, Object> holding the out parameters 4 and 5, keyed by their index
	 */
	@Override
	public Map<Integer, Object> exportToFinanceSun (long systemUser_ID, int period) throws SQLException 
	{
		Connection conn = null;
		CallableStatement stmt = null;
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		try 
		{ 
			conn = Transaction.getConnection();
			// The period is passed as its decimal string, so 7 becomes "7". Out parameters 4
			// (integer) and 5 (text) are returned in a map keyed by those positions, and errors
			// reach the caller.
			stmt = conn.prepareCall("{call EXPORT2FINANCESUN(?, ?, ?, ?, ?)}");							
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++,	systemUser_ID);
			stmt.setString(idx++, new StringBuilder(String.valueOf(period)).toString());
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.execute();
			map.put(4, stmt.getInt(4));
			map.put(5, stmt.getString(5));
			return map;
		} 
		finally { DbUtils.close(stmt); }						
	}



	/**
	 * @return map<Integer, Object> holding the out parameters 4 and 5, keyed by their index
	 */
	@Override
	public Map<Integer, Object> exportToBGG (long systemUser_ID, int period) throws SQLException 
	{
		Connection conn = null;
		CallableStatement stmt = null;
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		try 
		{ 
			conn = Transaction.getConnection();
			// Same as exportToFinanceSun, except that the period is bound as an integer.
			stmt = conn.prepareCall("{call EXPORT2BGG(?, ?, ?, ?, ?)}");							
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++,	systemUser_ID);
			stmt.setInt(idx++, period);
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.execute();
			map.put(4, stmt.getInt(4));
			map.put(5, stmt.getString(5));
			return map;
		} 
		finally { DbUtils.close(stmt); }						
	}



	/**
	 * @return map<Integer, Object> holding the out parameters 5, 6 and 7, keyed by their index
	 */
	@Override
	public Map<Integer, Object> exportARExchecker (long reportRunID, String divisionCode, long systemUser_ID) throws SQLException 
	{
		Connection conn = null;
		CallableStatement stmt = null;
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		try 
		{ 
			conn = Transaction.getConnection();
			// Inputs are the report run, division code, user and current language. Out parameters
			// 5 (text), 6 (integer) and 7 (text) are returned keyed by position.
			stmt = conn.prepareCall("{call EXPORTAREXCHECKER(?, ?, ?, ?, ?, ?, ?)}");							
			int idx = 1;
			stmt.setLong(idx++, reportRunID);
			stmt.setString(idx++, divisionCode);
			stmt.setLong(idx++,	systemUser_ID);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.execute();
			map.put(6, stmt.getInt(6));
			map.put(5, stmt.getString(5));
			map.put(7, stmt.getString(7));
			return map;
		} 
		finally { DbUtils.close(stmt); }						
	}




@Override
public void exportInvoicesToEDIFakt (Customer masterAccount, Date fromDate, Date toDate) throws SQLException 
{
	Connection conn = Transaction.getConnection();
	CallableStatement stmt = null;
	try {
		// Passes the master account's customer number, not its ID, with the date range. Errors
		// reach the caller.
		stmt = conn.prepareCall("{call sgs_export_v_eis(?, ?, ?)}");
		stmt.setLong(1, masterAccount.getNumber());
		stmt.setDate(2, fromDate);
		stmt.setDate(3, toDate);
		stmt.execute();
	} finally { DbUtils.close(stmt); }
}



@Override
public void exportInvoiceData (boolean notexported, String minbucode, String maxbucode, long mincustomer, long maxcustomer, java.sql.Date mindate, java.sql.Date maxdate, long abslogprocessjobid) throws ServerArchipelException
{	
	CallableStatement stmt = null;
	try
	{ 		 	  	
		Connection conn = Transaction.getConnection();
		stmt = conn.prepareCall("{call importpaymentsauj.exportinvoicedata(?, ?, ?, ?, ?, ?, ?, ?, ?)}");								
		// The user ID is -1 when the session has no user profile, and notexported is passed as 1
		// or 0. Unlike the other procedure calls, errors here go to the handler.
		long systemUser_id = (getSession().getSysUserProfile()!=null)?getSession().getSysUserProfile().getID():-1;
		stmt.setLong(1, abslogprocessjobid);
		stmt.setLong(2, systemUser_id);
		stmt.setInt(3,(notexported?1:0));
		stmt.setString(4, minbucode);
		stmt.setString(5, maxbucode);
		stmt.setLong(6, mincustomer);
		stmt.setLong(7, maxcustomer);
		stmt.setDate(8, mindate);
		stmt.setDate(9, maxdate);
		stmt.execute();
	}
	catch (Exception e) { ExceptionHandlerServer.handle(e); }
	finally
	{
		try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }
	}
}


	/**
	 * No-op persistence hooks: store and loadInfo do nothing, and create returns -1.
	 */
	@Override
	@Deprecated
	public void store(PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception {}

	@Override
	@Deprecated
	public long create(PreparedStatement stmt, PersistentObject po,	long sysUserID) throws Exception {
		return -1L;
	}

	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, PersistentObject obj)
			throws Exception {}
}
