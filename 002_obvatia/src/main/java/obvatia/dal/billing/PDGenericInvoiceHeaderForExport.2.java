package obvatia.dal.billing;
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
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate
implements IPDGenericInvoiceHeaderForExport {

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

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      PreparedStatement stmtLine = null;
      ResultSet rs = null;
      ResultSet rsLine = null;
      ArrayList<InvoiceHeader> data = null;

      String sqlStatement = null;

      try {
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

         stmt = con.prepareStatement(sqlStatement);

         stmtLine = con.prepareStatement(this.getSqlForLinesOfEDIFaktOIO());

         // Parameters are bound by position, so every setXxx below must follow the same order and
         // the same conditions as the clauses appended to the SQL above; adding or reordering a
         // filter in one place without the other shifts every later placeholder.
         int i = 1;

         // Binds the placeholder in the per-header subselect that sums line amounts of line type
         // 16; that sum is read back as the paid amount.
         stmt.setLong(i++, 16L);
         
         // The scheduled export uses no user, date or range placeholders: it selects every header
         // whose EDI date is null or equal to 01/01/0001, so only the job scheduler filter can
         // narrow it, and that one is concatenated as a literal.
         if (!exportedFromScheduledProcess){
            stmt.setLong(i++, this.getSession().getSysUserProfile().getID());

            stmt.setDate(i++, fromDate);
            stmt.setDate(i++, toDate);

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

            // A debtor range applies only when both bounds are non-negative; -1 in either bound
            // disables it.
            if (minDebtorNr > -1 && maxDebtorNr > -1) {
               stmt.setLong(i++, minDebtorNr);
               stmt.setLong(i++, maxDebtorNr);
            } 

            // A pay-by range is also skipped when its lower bound is 0, unlike the other ranges,
            // so a range starting at 0 means no pay-by filter.
            if (minPayByNr > -1 && maxPayByNr > -1 && minPayByNr != 0) {
               stmt.setLong(i++, minPayByNr);
               stmt.setLong(i++, maxPayByNr);
            }

            if (minInvoiceFrequency > -1 && maxInvoiceFrequency > -1) {
               stmt.setLong(i++, minInvoiceFrequency);
               stmt.setLong(i++, maxInvoiceFrequency);
            } 

            // An upper cluster bound of "ZZZZZZ" is treated as no cluster filter at all.
            if (minCluster != null && maxCluster != null && !maxCluster.equals("ZZZZZZ")) {
               stmt.setString(i++, minCluster);
               stmt.setString(i++, maxCluster);
            }
         }
         
         rs = stmt.executeQuery();
         long invoiceLineTypeID;
         // Rows come ordered by parent header ascending, then header id descending, so the
         // consolidated parent (whose parent id equals its own id) comes before its children;
         // children with the same parent then attach their lines to this header.
         InvoiceHeader lastConsolidatedInvoiceHeader = null;
         int idx = 0;

         data = new ArrayList<InvoiceHeader>();

         // Column indexes below mirror the select list one for one; a column added to the select
         // must be read here at the same position or every later read shifts.
         while (rs.next()) {
            idx = 1;

            InvoiceHeader ih = new InvoiceHeader(rs.getLong(idx++));
            ih.setInvoiceNumber(rs.getLong(idx++));
            ih.setInvoiceDate(rs.getDate(idx++));

            ih.setContactPerson(new ContactPerson());
            ih.getContactPerson().setEMail(rs.getString(idx++));
            ih.setInvoiceComments(rs.getString(idx++));
            ih.setPayThisAmount(rs.getDouble(idx++));
            ih.setTotalAmountExclVAT(rs.getDouble(idx++));

            ih.setCurrency(new Currency(rs.getLong(idx++)));
            ih.getCurrency().setCode(rs.getString(idx++));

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
            ih.getDebtor().setEdiMethod(rs.getInt(idx++));
            // The debtor gets the same e-mail as the header's contact person, taken from
            // ih.emailaddress.
            ih.getDebtor().setEMail(ih.getContactPerson().getEMail());

            ih.setCustomer(new Customer(rs.getLong(idx++)));
            ih.getCustomer().setNumber(rs.getLong(idx++));
            ih.getCustomer().setName(rs.getString(idx++));

            ih.setDeliveryAddress(new Address());
            ih.getDeliveryAddress().setStreet(rs.getString(idx++));
            ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
            ih.getDeliveryAddress().setCity(rs.getString(idx++));

            // A null delivery zip code becomes an empty string, so callers never get null here.
            String zipCode = rs.getString(idx++);
            if (rs.wasNull())
               ih.getDeliveryAddress().setZipCode("");
            else
               ih.getDeliveryAddress().setZipCode(zipCode);
            ih.getCustomer().setCountry(new Country(rs.getLong(idx++)));
            ih.getCustomer().getCountry().setCode(rs.getString(idx++));

            ih.setBillToEANNumber(rs.getString(idx++));
            ih.setDelToEANNumber(rs.getString(idx++));
            ih.setAccountingString(rs.getString(idx++));
            ih.setRequisitionNumber(rs.getString(idx++));
            ih.setEDIContactPerson(new ContactPerson(rs.getLong(idx++)));
            ih.getEDIContactPerson().setName(rs.getString(idx++));
            ih.getEDIContactPerson().setPhone(rs.getString(idx++));
            ih.getEDIContactPerson().setFax(rs.getString(idx++));
            ih.getEDIContactPerson().setEMail(rs.getString(idx++));
            // When no pay-by customer is joined, its number and name columns are skipped by adding
            // 2, which keeps idx aligned with the select list.
            long id = rs.getLong(idx++);
            if (rs.wasNull())
               idx += 2;
            else {
               ih.setPayByCustomer(new Customer(id));
               ih.getPayByCustomer().setNumber(rs.getLong(idx++));
               ih.getPayByCustomer().setName(rs.getString(idx++));
            }

            ih.setPaymentTermsDueDate(rs.getDate(idx++));
            // This is the sum of line type 16 amounts from the subselect; with no such lines SQL
            // gives null, which getDouble returns as 0.
            ih.setPaidAmount(rs.getDouble(idx++));
            ih.setNextPeriodStartDate(rs.getDate(idx++));
            ih.setNextPeriodEndDate(rs.getDate(idx++));

            ih.setInvoiceType(rs.getInt(idx++));

            ih.setBillToCustomer(new Customer());
            ih.getBillToCustomer().setCountry(new Country());
            ih.setAccountingStringFromBillTo(rs.getString(idx++));
            ih.getBillToCustomer().setName(rs.getString(idx++));
            ih.setStreet1(rs.getString(idx++));
            ih.setStreet2(rs.getString(idx++));
            ih.setCity(rs.getString(idx++));
            ih.setZipCode(rs.getString(idx++));
            ih.getBillToCustomer().getCountry().setCode(rs.getString(idx++));

            // The parent id is set only when the column is not null, so headers without a parent
            // keep the default from InvoiceHeader.
            long parent = rs.getLong(idx++);
            if (!rs.wasNull()) ih.setParentInvoiceHeaderID(parent);
            
            ih.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
            
            java.sql.Date ediDate = rs.getDate(idx++);
            if (!rs.wasNull()) ih.setEDIDate(ediDate);
            
            // A header that is its own parent is the consolidated invoice; later child rows merge
            // their lines into it.
            if (ih.getID() == ih.getParentInvoiceHeaderID())
               lastConsolidatedInvoiceHeader = ih;
            
            ArrayList<InvoiceLine> lines = null;
            InvoiceLine il = null;
            InvoiceLineProduct ilP = null;                        
            InvoiceLineVarious ilV = null;
            /* get the lines */
            i = 1;
            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 1L);

            stmtLine.setLong(i++, 5L);
            stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
            stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());

            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 2L);
            stmtLine.setLong(i++, 2L);
            stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());
            stmtLine.setLong(i++, ih.getCustomer().getLanguage().getID());

            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 2L);
            stmtLine.setLong(i++, 2L);

            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 1L);
            stmtLine.setLong(i++, 5L);

            stmtLine.setLong(i++, 2L);
            stmtLine.setLong(i++, 18L);
            stmtLine.setLong(i++, ih.getID());
            stmtLine.setLong(i++, 18L);

            rsLine = stmtLine.executeQuery();
            if (lines == null)
               lines = new ArrayList<InvoiceLine>();
            // Each line row has a fixed column layout; columns that do not apply to a line type
            // are skipped with idx++ rather than read, so idx stays aligned for all types.
            while (rsLine.next()) {
               idx = 1;
               id = rsLine.getLong(idx++);
               invoiceLineTypeID = rsLine.getLong(idx++);
               /* skip the third column */
               idx++;
               // Line type 18 becomes an InvoiceLineVarious and every other type an
               // InvoiceLineProduct; only the former reads the over amount and percentage columns.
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
               il.setLineNumber(rsLine.getInt(idx++));
               il.setCode(rsLine.getString(idx++));
               il.setDescription(rsLine.getString(idx++));
               il.setAmount(rsLine.getDouble(idx++));
               il.setBilledQty(rsLine.getDouble(idx++));

               il.setPrice(rsLine.getDouble(idx++));
               if (invoiceLineTypeID == 18L) {
                  ilV.setOverAmount(rsLine.getDouble(idx++));
                  ilV.setPercentage(rsLine.getDouble(idx++));
               }
               else {
                  idx++;
                  idx++;
               }
               /* delivery date from the line only for line type 2 on invoice type 2 */
               if (invoiceLineTypeID == 2L && 
                   ih.getInvoiceType() == 2)
                  il.setDeliveryDate(rsLine.getDate(idx++));
               else {
                  il.setDeliveryDate(ih.getInvoiceDate());
                  idx++;
               }
               /* service is only read for line types 1, 2 and 5 */
               if (invoiceLineTypeID != 2L && invoiceLineTypeID != 1L && invoiceLineTypeID != 5L) {
                  il.setService(0);
                  idx++;
               }
               else {
                  il.setService(rsLine.getInt(idx++));
               }

               /* cost center info */
               il.setCostCenter(new CostCenter());
               il.getCostCenter().setExportEdi(rsLine.getInt(idx++));
               il.getCostCenter().setRequisitionNumber(rsLine.getString(idx++));
               il.getCostCenter().setCode(rsLine.getString(idx++));
               il.getCostCenter().setAccountingString(rsLine.getString(idx++));
               il.getCostCenter().setEanNumber(rsLine.getString(idx++));
               il.setAdjustmentBilledQty(rsLine.getDouble(idx++));

               // Both descriptions are cut to 30 characters; for line type 2 they are appended
               // after commas, and a size of "*" is left out, so a description "Shirt" with size
               // "*" and fm "Blue" becomes "Shirt,Blue".
               String sizeDesc = trimToSize(rsLine.getString(idx++), 30);
               String fmDesc = trimToSize(rsLine.getString(idx++), 30);
               if (invoiceLineTypeID == 2L) {
                  // The equals call assumes trimToSize returns a non-null value for this column.
                  if (sizeDesc.equals("*"))
                     il.setDescription(il.getDescription()+","+fmDesc);
                  else
                     il.setDescription(il.getDescription()+","+sizeDesc+","+fmDesc);
               }

               il.setInvoiceHeader(ih);

               lines.add(il);
            }
            /* Close the lines */
            try {
               // The line result set is closed per header because the next header reruns stmtLine;
               // a close failure is passed to the handler and does not stop the loop.
               if (rsLine != null) rsLine.close();
            } 
            catch (Exception exc1) {
               ExceptionHandlerServer.handle(exc1);
            }

            // A child of a consolidated invoice gives its lines to the last parent seen, adding
            // them to the parent's list or making its list the parent's list when that is null.
            if (ih.getParentInvoiceHeaderID() > 0 && lastConsolidatedInvoiceHeader != null) {
               if (lastConsolidatedInvoiceHeader.getInvoiceLines() != null)
                  lastConsolidatedInvoiceHeader.getInvoiceLines().addAll(lines);
               else
                  lastConsolidatedInvoiceHeader.setInvoiceLines(lines);
            }
            else
               ih.setInvoiceLines(lines);
            
            // Child headers are not returned themselves; only standalone and consolidated parent
            // headers reach the result, carrying the merged lines.
            if (ih.getParentInvoiceHeaderID() > 0 && ih.getParentInvoiceHeaderID() != ih.getID())
               continue;            
            data.add(ih);
         }
      } 
      catch (SQLException exc) {
         // On an SQL error the message is logged and then passed to the handler; if that does not
         // throw, the partly filled list is still returned.
         ExceptionHandlerServer.handleWithLogOnly(exc, exc.getMessage());
         ExceptionHandlerServer.handle(exc);
      } 
      finally {
         // The header resources close first and then the line ones; a failure in DbUtils.close
         // skips closing the line statement.
         try {
            DbUtils.close(rs, stmt);   
            if (rsLine != null) rsLine.close();
            if (stmtLine != null) stmtLine.close();
         } 
         catch (Exception exc1) {
            ExceptionHandlerServer.handle(exc1);
         }
      }

      // Returns null only if the failure came before the list was created and the handler did not
      // throw; an empty list means no header matched.
      return data;
   }
}
