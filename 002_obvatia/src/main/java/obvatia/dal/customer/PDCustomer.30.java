package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    /**
     * Exports customers of the session's current business unit, ordered by customer number,
     * optionally limited to a customer-number range and filtered by export state; valueSelected
     * picks that state.
     */
    @Override
    public ArrayList exportCustomerToProteus(long custMin, long custMax, int valueSelected) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtCP1 = null;
        PreparedStatement stmtCP2 = null;
        PreparedStatement stmtIBU = null;
        PreparedStatement stmtCPC = null;
        PreparedStatement stmtPaymentTerm = null;
        ResultSet rs = null;
        ResultSet rsCP1 = null;
        ResultSet rsCP2 = null;
        ResultSet rsIBU = null;
        ResultSet rsCPC = null;
        ResultSet rsPT = null;
        ArrayList arr = null;
        try
        {
            // Column order here fixes every index read in the loop: 1 to 35 are read sequentially,
            // 36 to 55 by absolute position. Adding or moving a select item shifts all of them.
            String s = "  select  c.customer_id, c.customernumber, c.name, bu.code, bu.proteuslaundrycode, c.searchname,    \n" + "                  c.salesarea_id,  sa.code, c.visitaddress_id, c.legalname, a.street, a.zipcode, a.city, \n" + "                  ct.description, c.phoneno, c.faxno, c.priceconcerncode,  \n" + "                  cc.cluster_id, cc.code, c.invoicecouplingcode, c.remark,   \n" + "                  cbi.customer_id, cbi_deb.customer_id, cr.code,  \n" + "                  c.paymentmethod, c.vatnumber, ct.code, \n" + "                  c.minimuminvoiceamount, c.extraname1 , l.code ,  l.legacylanguagecode ,                   c.serviceemployee_id, e.employeenumber, c.serviceteam_id, st.code , \n" + "                  ad.address_id, ad.street, ad.zipcode, ad.city , deb.invoiceaddress_id ,  \n" + "                  ad_deb.zipcode, ad_deb.street, ad_deb.city , deb.customernumber , c.taxable,                  c.exportdatefin , na.nationalaccount_id,  na.code , ch.chain_id, ch.code, \n" + "                   c.siccode, l.description, c.priceconcerncode, \n" + "                  (select e.searchname from contractspercustomer cpc,employee e where cpc.accountmanager_id=e.employee_id \n" + "                  and c.customer_id=cpc.customer_id and rownum=1 ),deb.legalname \n" + "           from   customer c    \n" + "                  left outer join ( customerbillinginfo cbi  \n" + "                        left outer join bankinstitution bi on bi.bankinstitution_id = cbi.bankinstitution_id) \n" + "                        on cbi.customer_id = c.customer_id \n" + "                  left outer join customerbillinginfo cbi_deb on  c.debtor_id = cbi_deb.customer_id  \n" + "                  left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id                    left outer join serviceteam st on st.serviceteam_id = c.serviceteam_id            \n" + "                  left outer join address ad on ad.address_id = c.invoiceaddress_id \n" + "                  left outer join employee e on e.employee_id = c.serviceemployee_id  \n" + "                  left outer join nationalaccount na on na.nationalaccount_id = c.nationalaccount_id  \n" + "                  left outer join chain ch on ch.chain_id = c.chain_id ,  \n" + "                  customer deb \n" + "                  left outer join address ad_deb on ad_deb.address_id = deb.invoiceaddress_id ,\n" + "                  businessunit bu , \n" + "                  address a , country ct , salesarea sa , currency cr  , languages l    \n";
            s = s + "        where\n     (c.defaultbusinessunit_id = ? or \n      exists (select * from customeractivities ca where ca.invoicebusinessunit_id = ? \n                             and  ca.customer_id=c.customer_id))\n      and bu.businessunit_id = c.defaultbusinessunit_id \n      and a.address_id = c.visitaddress_id \n      and ct.country_id = c.country_id \n      and sa.salesarea_id = c.salesarea_id\n      and cr.currency_id = c.currency_id \n      and l.language_id = c.language_id \n       and  deb.customer_id = c.debtor_id \n";
            // Bind positions 3 and 4 exist only when both bounds differ from -1, and they must
            // stay after the two business-unit parameters; a single -1 bound drops the range
            // filter entirely.
            if(custMin != -1L && custMax != -1L)
                s = s + " and c.customernumber >= ? and c.customernumber <= ? ";
            // Mode 1 keeps customers never exported: a null exportDateFin counts the same as the
            // 01/01/0001 date. Any mode other than 1 or 2 adds no export filter.
            if(valueSelected == 1)
                s = s + " and nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            // Mode 2 also takes customers whose own row or billing row has a timestamp newer than
            // the last export.
            if(valueSelected == 2)
                s = s + " and (nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or c.exportDateFin < c.timestamp or c.exportDateFin < cbi.timestamp ) ";
            s = s + " order by c.customernumber";
            stmt = con.prepareStatement(s);
            // The same business unit fills both placeholders, so a customer qualifies by default
            // unit or by any activity invoiced through it.
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            if(custMin != -1L && custMax != -1L)
            {
                stmt.setLong(3, custMin);
                stmt.setLong(4, custMax);
            }
            int i = 1;
            rs = stmt.executeQuery();
            arr = new ArrayList(rs.getFetchSize());
            Customer c = null;
            // These lookups are prepared once and re-executed per customer; each previous result
            // set is closed before the statement runs again.
            stmtCP1 = con.prepareStatement(" select cp.phone from contactperson cp  where cp.customer_id = ? and\n cp.invoicecontactperson = 'Y' order by cp.contactpersonnumber ");
            stmtCP2 = con.prepareStatement(" select cp.name from contactperson cp  where cp.customer_id = ? \n order by cp.contactpersonnumber ");
            stmtIBU = con.prepareStatement(" select bu.proteuslaundrycode from customer c, customeractivities ca, businessunit bu\n where c.customer_id = ca.customer_id and\n ca.invoicebusinessunit_id  = bu.businessunit_id and c.customer_id = ? ");
            stmtCPC = con.prepareStatement("select cc.contractspercustomer_id, e1.employeenumber, e2.employeenumber  \n            from contractspercustomer cc  \n            left outer join employee e1 on cc.salesemployee_id = e1.employee_id \n            left outer join employee e2 on cc.accountmanager_id = e2.employee_id  \n            where cc.customer_id = ? and \n            cc.dateactive <= ? and cc.dateinactive >= ?   \n            order by cc.dateactive desc");
            stmtPaymentTerm = con.prepareStatement("select pt.code, pt.netpaymentdays\n from paymentterms pt where pt.paymentterms_id = ?");
            // One date taken before the loop, so every customer's contract window is checked
            // against the same day.
            Date currentDate = new Date(Calendar.getInstance().getTimeInMillis());
            do
            {
                if(!rs.next())
                    break;
                i = 1;
                long idCust = rs.getLong(i++);
                c = new Customer(idCust);
                stmtCP1.setLong(1, idCust);
                if(rsCP1 != null)
                    rsCP1.close();
                rsCP1 = stmtCP1.executeQuery();
                if(rsCP1.next())
                    c.setABSDelToCustomer(rsCP1.getString(1));
                stmtCP2.setLong(1, idCust);
                if(rsCP2 != null)
                    rsCP2.close();
                rsCP2 = stmtCP2.executeQuery();
                // The names of the first two contact persons are appended to extraname2, each padded to 25 characters
                int j = 1;
                while(rsCP2.next())
                {
                    String pn = rsCP2.getString(1);
                    // Names longer than 15 characters are cut to 15 and then padded to 25, so each
                    // name takes exactly 25 characters. For example, "Smith" becomes "Smith" plus
                    // 20 spaces, and two names give 50 characters.
                    if(pn != null && !pn.equals("") && pn.length() > 15)
                        pn = pn.substring(0, 15);
                    else if(pn == null)
                        pn = "";
                    if(c.getExtraname2() != null)
                        c.setExtraname2((new StringBuilder()).append(c.getExtraname2()).append(ABSUtil.rightPad(pn, 25, ' ')).toString());
                    else
                        c.setExtraname2(ABSUtil.rightPad(pn, 25, ' '));
                    // j starts at 1, so the loop stops after the second name; customers with fewer
                    // contacts get fewer blocks, and none leaves extraname2 untouched.
                    if(++j >= 3)
                        break;
                }
                stmtIBU.setLong(1, idCust);
                if(rsIBU != null)
                    rsIBU.close();
                rsIBU = stmtIBU.executeQuery();
                // The default business unit set here is the session's current unit, not the one
                // read from column 4; columns 4 and 5 then overwrite its code and laundry code.
                c.setDefaultBU(getSession().getCurrentBusinessUnit());
                if(rsIBU.next())
                    c.getDefaultBU().setClientInvoiceNumberPrefix(rsIBU.getString(1));
                stmtCPC.setLong(1, idCust);
                stmtCPC.setDate(2, currentDate);
                stmtCPC.setDate(3, currentDate);
                if(rsCPC != null)
                    rsCPC.close();
                rsCPC = stmtCPC.executeQuery();
                // Ordered by dateactive descending, so only the most recently started contract
                // active today is used.
                if(rsCPC.next())
                {
                    c.setContractWeeksLeft(rsCPC.getLong(2));
                    c.setCocNumber(rsCPC.getString(3));
                }
                c.setNumber(rs.getLong(i++));
                c.setName(rs.getString(i++));
                c.getDefaultBU().setCode(rs.getString(i++));
                c.getDefaultBU().setProteusLaundryCode(rs.getString(i++));
                c.setSearchName(rs.getString(i++));
                c.setSalesArea(new SalesArea(rs.getLong(i++)));
                c.getSalesArea().setCode(rs.getString(i++));
                c.setVisitAddress(new Address(rs.getLong(i++)));
                c.setLegalName(rs.getString(i++));
                c.getVisitAddress().setStreet(rs.getString(i++));
                c.getVisitAddress().setZipCodeNotNull(rs.getString(i++));
                c.getVisitAddress().setCity(rs.getString(i++));
                c.setCountry(new Country());
                c.getCountry().setDescription(rs.getString(i++));
                c.setPhoneNo(rs.getString(i++));
                c.setFaxNo(rs.getString(i++));
                c.setPriceConcernCode(rs.getString(i++));
                long id = rs.getLong(i++);
                // wasNull refers to the cluster id just read. When it is null the cluster code
                // column is skipped with i++ so the index stays aligned.
                if(!rs.wasNull())
                {
                    c.setInvoiceCluster(new Cluster(id));
                    c.getInvoiceCluster().setCode(rs.getString(i++));
                } else
                {
                    i++;
                }
                c.setInvoiceCouplingCode(rs.getString(i++));
                c.setRemark(rs.getString(i++));
                id = rs.getLong(i++);
                // The customer's own billing info (column 22) wins; in that case column 23 is
                // skipped. Otherwise the debtor's billing info (column 23) is used, and a load
                // failure there is handled without aborting the export.
                if(!rs.wasNull())
                {
                    c.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    genericLoad(c.getCustomerBillingInfo());
                    i++;
                } else
                {
                    id = rs.getLong(i++);
                    if(!rs.wasNull())
                        try
                        {
                            c.setCustomerBillingInfo(new CustomerBillingInfo(id));
                            genericLoad(c.getCustomerBillingInfo());
                        }
                        catch(Exception ex)
                        {
                            ExceptionHandlerServer.handle(ex);
                        }
                }
                // Payment-term code and net days are filled only when billing info with payment
                // terms was loaded; if the lookup returns several rows, the last one wins.
                if(c.getCustomerBillingInfo() != null && c.getCustomerBillingInfo().getPaymentTerms() != null)
                {
                    stmtPaymentTerm.setLong(1, c.getCustomerBillingInfo().getPaymentTerms().getID());
                    if(rsPT != null)
                        rsPT.close();
                    for(rsPT = stmtPaymentTerm.executeQuery(); rsPT.next();)
                    {
                        c.getCustomerBillingInfo().getPaymentTerms().setCode(rsPT.getString(1));
                        c.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rsPT.getInt(2));
                    }

                }
                c.setCurrency(new Currency());
                c.getCurrency().setCode(rs.getString(i++));
                c.setPaymentMethod(rs.getInt(i++));
                c.setVatNumber(rs.getString(i++));
                c.getCountry().setCode(rs.getString(i++));
                c.setMinimumInvoiceAmount(rs.getDouble(i++));
                c.setExtraname1(rs.getString(i++));
                c.setLanguage(new Language());
                c.getLanguage().setCode(rs.getString(i++));
                c.getLanguage().setLegacyLanguageCode(rs.getString(i++));
                id = rs.getLong(i++);
                // The employee number column is consumed in both branches; in the null case it is
                // skipped so that column 34 is read next.
                if(!rs.wasNull())
                {
                    c.setServiceEmployee(new Employee());
                    c.getServiceEmployee().setEmployeeNumber(rs.getLong(i++));
                } else
                {
                    c.setServiceEmployee(null);
                    i++;
                }
                // This is column 34; after this block i is 36, and the remaining reads switch to
                // fixed column numbers.
                id = rs.getLong(i++);
                if(!rs.wasNull())
                {
                    c.setServiceTeam(new ServiceTeam());
                    c.getServiceTeam().setCode(rs.getString(i++));
                } else
                {
                    c.setServiceTeam(null);
                    i++;
                }
                id = rs.getLong(36);
                // The invoice address comes from the customer's own invoice address (36 to 39). If
                // none exists, the debtor's invoice address (40 to 43) is used, and there zipcode
                // precedes street.
                if(!rs.wasNull())
                {
                    c.setInvoiceAddress(new Address(id));
                    c.getInvoiceAddress().setStreet(rs.getString(37));
                    c.getInvoiceAddress().setZipCodeNotNull(rs.getString(38));
                    c.getInvoiceAddress().setCity(rs.getString(39));
                } else
                {
                    id = rs.getLong(40);
                    if(!rs.wasNull())
                    {
                        c.setInvoiceAddress(new Address(id));
                        c.getInvoiceAddress().setZipCodeNotNull(rs.getString(41));
                        c.getInvoiceAddress().setStreet(rs.getString(42));
                        c.getInvoiceAddress().setCity(rs.getString(43));
                    }
                }
                // Column 44 is the debtor's customer number, taken from the mandatory join on
                // c.debtor_id.
                c.setDebtor(new Debtor());
                c.getDebtor().setNumber(rs.getLong(44));
                c.setTaxable(rs.getString(45).equals("Y"));
                c.setExportDateFin(rs.getTimestamp(46));
                // National account and chain are created only when their ids are non-null;
                // otherwise they are set to null explicitly.
                long idNA = rs.getLong(47);
                if(!rs.wasNull())
                {
                    c.setNationalAccount(new NationalAccount(idNA));
                    c.getNationalAccount().setCode(rs.getString(48));
                } else
                {
                    c.setNationalAccount(null);
                }
                long idCH = rs.getLong(49);
                if(!rs.wasNull())
                {
                    c.setChain(new Chain(idCH));
                    c.getChain().setCode(rs.getString(50));
                } else
                {
                    c.setChain(null);
                }
                if(!rs.wasNull())
                {
                    c.setSicCode(rs.getString(51));
                    c.getLanguage().setDescription(rs.getString(52));
                    c.setPriceConcernCode(rs.getString(53));
                    c.setLoadingProgram(rs.getString(54));
                    c.getDebtor().setLegalName(rs.getString(55));
                } else
                {
                    c.setSicCode(null);
                    c.getLanguage().setDescription(null);
                    c.setPriceConcernCode(null);
                    c.setLoadingProgram(null);
                    c.getDebtor().setLegalName("");
                }
                arr.add(c);
            } while(true);
        }
        catch(IllegalArgumentException ilaex)
        {
            // Errors are handled here and not rethrown. The caller receives the customers
            // collected so far, or null if the failure happened before the list was created.
            ExceptionHandlerServer.handle(ilaex);
        }
        catch(SQLException sqlex)
        {
            ExceptionHandlerServer.handle(sqlex);
        }
        catch(ServerArchipelException saex)
        {
            ExceptionHandlerServer.handle(saex);
        }
        finally
        {
            // All sub-result sets and statements are closed here, since the loop only closes
            // result sets before re-executing.
            try
            {
                DbUtils.close(rs, stmt);
            	if (rsCP1 != null) rsCP1.close();
            	if (stmtCP1 != null) stmtCP1.close();
            	if (rsCP2 != null) rsCP2.close();
            	if (stmtCP2 != null) stmtCP2.close();
            	if (rsIBU != null) rsIBU.close();
            	if (stmtIBU != null) stmtIBU.close();
            	if (stmtCPC != null) stmtCPC.close();
            	if (rsCPC != null) rsCPC.close();
            	if (rsPT != null) rsPT.close();
            	if (stmtPaymentTerm != null) stmtPaymentTerm.close();
            }
            catch(Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return arr;
    }

    /**
     * True only when the SUPPRESSPRINTDELNOTE value of this customer's row reads "Y"; any other
     * value gives false.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNote(long customerID) throws ServerArchipelException {
        String wClName[] = new String[1];
        Object wClVal[] = new Object[1];
        wClName[0] = "CUSTOMER_ID";
        wClVal[0] = customerID;

        Object retVal;

        retVal = HelperService.getObjectByCode("CUSTOMER", "SUPPRESSPRINTDELNOTE", 1, wClName, wClVal);

        return retVal.toString().equals("Y");
    }

    /**
     * Same rule as the single-note flag, read from SUPPRESSPRINTDELNOTEBATCH.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNoteBatch(long customerID) throws ServerArchipelException {
        String wClName[] = new String[1];
        Object wClVal[] = new Object[1];
        wClName[0] = "CUSTOMER_ID";
        wClVal[0] = customerID;

        Object retVal;

        retVal = HelperService.getObjectByCode("CUSTOMER", "SUPPRESSPRINTDELNOTEBATCH", 1, wClName, wClVal);

        return retVal.toString().equals("Y");
    }

    /**
     * True when the user group is linked to the customer's default business unit, and optionally
     * to any business unit that invoices or processes the customer's activities.
     */
    @Override
    public boolean isCustomerAccesibleForUserGroup(long customerID, long userGroupID, boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sSQL = "  select count(1)  "
                        + " from businessunitsperusergroup buug  "
                        + " where buug.usergroup_id = ?  "
                        + " and buug.businessunit_id in ( "
                        + "      select c.defaultbusinessunit_id from customer c where c.customer_id = ? ";

            // Each optional union adds one customer_id placeholder. The binding below must follow
            // the same flag order: invoiced first, then processed.
            if (checkInvoiced)
                sSQL += "    union "
                     +  "    select distinct ca.invoicebusinessunit_id from customeractivities ca where ca.customer_id = ? ";

            if (checkProcessed)
                sSQL += "    union "
                     +  "    select distinct ca.processbusinessunit_id from customeractivities ca where ca.customer_id = ? ";

            sSQL += "  )";

            stmt = con.prepareStatement(sSQL);

            // Placeholders are numbered from 1 through pre-increment, so the user group is always
            // first and the customer id fills every later slot.
            int i = 0;

            stmt.setLong(++i, userGroupID);
            stmt.setLong(++i, customerID);

            if (checkInvoiced)
                stmt.setLong(++i, customerID);

            if (checkProcessed)
                stmt.setLong(++i, customerID);

            rs = stmt.executeQuery();

            if (!rs.next())
                return false;

            // The union removes duplicate unit ids, so the count is the number of matching links;
            // any positive count grants access.
            return rs.getInt(1) > 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Counts the customer's product-list entries with automatic sales on whose product has
     * typeofmerchandise 2; at least one gives true.
     */
    @Override
    public boolean existsPLPCForCustWithAutomaticSalesON(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sSQL = "select COUNT(1) from productlistpercustomer plpc, product p "
                        + " where plpc.customer_id = ? "
                        + " and   plpc.automaticsales = 'Y'  "
                        + " and   p.product_id = plpc.product_id  "
                        + " and   p.typeofmerchandise = 2 ";

            stmt = con.prepareStatement(sSQL);

            int i = 0;

            stmt.setLong(++i, customerID);

            rs = stmt.executeQuery();

            if (!rs.next())
                return false;

            return rs.getInt(1) > 0;

        } catch (Exception e) {
            // A failure is handled and reported as no such entry.
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

}
