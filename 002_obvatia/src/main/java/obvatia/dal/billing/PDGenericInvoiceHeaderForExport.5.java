package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/*
 * Data-access methods that read invoice headers, invoice lines and related
 * customer data for export and print-job processing.
 */
@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate implements IPDGenericInvoiceHeaderForExport{

    /**
     * Reads the lines of one invoice header whose line type is 16 and whose percentage is
     * negative, in line-number order. Returns an empty list when none match.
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
            // The list is created only after the statement is prepared. If an exception occurs
            // before this point and the handler returns, the method returns null rather than an
            // empty list.
            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read by position, so the setter order must match the select list
                // exactly.
                idx = 1;
                il = new InvoiceLineVarious(rs.getLong(idx++));
                il.setLineNumber(rs.getInt(idx++));
                il.setCode(rs.getString(idx++));
                il.setDescription(rs.getString(idx++));
                il.setAmount(rs.getDouble(idx++));
                // Only the exact string "Y" gives true. Null and any other value give false.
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
                // When the delivery customer link is null, its number column is skipped with idx++
                // so the following columns stay aligned.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                } else idx++;
                // The delivery customer's language column is read only when a customer was
                // created. Otherwise it is skipped, keeping the bill-to columns at their
                // positions.
                if (ih.getCustomer() != null) {
                    ih.getCustomer().setLanguage(new Language());
                    ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
                } else idx++;
                // Bill-to debtor columns are read without a null check. A null link gives an ID of
                // 0 through getLong.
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
     * Selects invoices with documenttype 1 and an IN status of code 2. Only top-level or
     * self-parented invoices are included, for business units in the user's groups. Each filter
     * bound is applied only when its argument is non-null.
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
            // The invoicejob table and its join condition are added only when a job code bound is
            // given. In that case the inner join excludes invoices that have no job schedule, even
            // though ijs is outer-joined.
            boolean useInvoiceJob = minInvoiceJobCode != null || maxInvoiceJobCode != null;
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
            // The optional placeholders must appear in the statement in the same order they are
            // bound below: business-unit codes, dates, the six fixed email and fax values, then
            // job codes.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // parameters are bound in the order their placeholders appear in the statement
            if (minBUCode != null) stmt.setString(idx++, minBUCode);
            if (maxBUCode != null) stmt.setString(idx++, maxBUCode);
            if (minDate != null) stmt.setDate(idx++, minDate);
            if (maxDate != null) stmt.setDate(idx++, maxDate);
            // These six values fill the email condition (printinvoice, sendinvoicebyemail,
            // emailstatus) and then the fax condition (printinvoice, sendinvoicebyfax, faxstatus),
            // each as 0, "Y", 0.
            stmt.setInt(idx++, 0);
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 0);
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 0);
            // Job codes are bound last because their placeholders come after the print conditions.
            // They are bound only when non-null, matching the statement builder.
            if (minInvoiceJobCode != null) stmt.setString(idx++, minInvoiceJobCode);
            if (maxInvoiceJobCode != null) stmt.setString(idx++, maxInvoiceJobCode);
            rs = stmt.executeQuery();
            InvoiceHeader ih = null;
            long id = -1;
            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                // parentinvoiceheader_id is nullable. getLong would return 0, so wasNull is
                // checked to tell a true null apart.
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
                                
                // Delivery customer columns use the same skip pattern as in the child query. The
                // number is read only when the link is present, and the language only when a
                // customer exists.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                } else idx++;
                if (ih.getCustomer() != null) {
                    ih.getCustomer().setLanguage(new Language());
                    ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
                } else idx++;
				
				// The pay-by customer comes from the outer join on the extra info. When it is
				// null, its number column is skipped and the pay-by customer is explicitly
				// cleared.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setPayByCustomer(new Customer(id));
					ih.getPayByCustomer().setNumber(rs.getLong(idx++));
				} else 
				{
					ih.setPayByCustomer(null);
					idx++;
				}
				
                // The debtor and its billing info are always created. The billing info takes the
                // debtor's ID, which comes from billtocustomer_link_id.
                ih.setDebtor(new Debtor(rs.getLong(idx++)));                 
                ih.getDebtor().setNumber(rs.getLong(idx++)); 
                ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
                ih.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(idx++));
                ih.getDebtor().getCustomerBillingInfo().setSendInvoiceByEmail("Y".equals(rs.getString(idx++)));
                ih.getDebtor().getCustomerBillingInfo().setSendInvoiceByFax("Y".equals(rs.getString(idx++)));
                ih.getDebtor().setLanguage(new Language());
                ih.getDebtor().getLanguage().setCode(rs.getString(idx++));
                // Print dates are returned as stored. The 01/01/0001 default used in the filter
                // applies only inside SQL.
                ih.setPrintDate(rs.getDate(idx++));
                ih.setExternalPrintDate(rs.getDate(idx++));
				ih.setExportDocuware(rs.getDate(idx++));
                
                // When there is no job schedule, the status column is skipped and no schedule
                // object is set.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setInvoiceJobSchedule(new InvoiceJobSchedule(id));
                    // Status is read as a byte, so a stored value outside the byte range does not
                    // fit.
                    ih.getInvoiceJobSchedule().setStatus(rs.getByte(idx++));
                } else idx++;
                                                                
                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().getPlant().setCode(rs.getString(idx++));
                // This is read after the plant columns because EMAILCONSOLIDATEDINVOICE is the
                // last column selected, even though it belongs to the billing info.
                ih.getDebtor().getCustomerBillingInfo().setEmailConsolidatedInvoice(rs.getInt(idx++));
                data.add(ih);               
            }
        } catch (Exception e) {
            // Errors are passed to the handler. If it returns, the rows collected so far are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Rows are ordered by pay-by customer number, with missing pay-by customers treated as 0,
        // and then by invoice number.
        return data;
    }
}
