package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private String getPlantDeparment(long id) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select pd.description from plantdepartment pd where pd.plantdepartment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // A single space is returned when the department is missing or the query fails, never
            // null.
            if (!rs.next()) {
                return " ";
            }
            return rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return " ";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCustomersForExportToIndaut(long plantId)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        Address madr = null;
        Address vadr = null;
        Address invadr = null;
        MarketSegment mkseg = null;
        Debtor debt = null;
        CustomerBillingInfo cbi = null;
        ServiceTeam st = null;
        SalesArea sa = null;
        String remark = null;
        try {

            Connection con = Transaction.getConnection();
            // Columns are read back by position below, so the select list and the read order in
            // the loop must change together.
            String sqlStatement = "select cu.customer_id, cu.customernumber, cu.searchname, cu.name, cu.mailaddress_id, mailadr.street, mailadr.zipcode, mailadr.city, \n"
                    + "       cu.visitaddress_id, adr.street, adr.zipcode, adr.city, coalesce(invadr.address_id, debtadr.address_id), \n"
                    + "       cu.phoneno, cu.faxno, debt.customernumber, mark.code, coalesce((select cbid.consolidatedinvoice\n"
                    + "                                                                                               from customerbillinginfo cbid\n"
                    + "                                                                                               where cbid.customer_id=debt.customer_id ),'N') consolidated,\n"
                    + "       cu.remark , cu.active, cu.dateactive ,cu.extraname1, \n"
                    + "       serv.code, s.code, cu.dateinactive, (select r.code\n"
                    + "                                            from reasoncode r, contractspercustomer cc\n"
                    + "                                            where cc.customer_id=cu.customer_id\n"
                    + "                                            and cc.lostreason_id=r.reasoncode_id\n"
                    + "                                            and cc.dateactive >= (select max(cc2.dateactive)\n"
                    + "                                                                  from contractspercustomer cc2\n"
                    + "                                                                  where cc2.customer_id=cu.customer_id )) reasoncd,\n"
                    + "       cu.legalname,cu.legacycustomernumber                                                                \n"
                    + "from   customer cu left outer join address invadr on cu.invoiceaddress_id=invadr.address_id\n"
                    + "       left outer join serviceteam serv on cu.serviceteam_id=serv.serviceteam_id\n"
                    + "       , address mailadr, address adr, \n"
                    + "        customer debt left outer join address debtadr on debt.invoiceaddress_id=debtadr.address_id,\n"
                    + "       marketsegment mark, salesarea s, businessunit dbu \n"
                    + "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n"
                    + "(dbu.plant_id = ? \n"
                    + "or exists (select 1\n"
                    + "          from customeractivities cua , businessunit buproc\n"
                    + "          where cua.processbusinessunit_id = buproc.businessunit_id\n"
                    + "          and cua.customer_id=cu.customer_id\n"
                    + "          and buproc.plant_id = ? )\n"
                    + "or exists (select 1\n"
                    + "          from customeractivities cua , businessunit buinv\n"
                    + "          where cua.processbusinessunit_id = buinv.businessunit_id\n"
                    + "          and cua.customer_id=cu.customer_id\n"
                    + "          and buinv.plant_id = ? ))\n"
                    + "and cu.mailaddress_id = mailadr.address_id\n"
                    + "and cu.visitaddress_id = adr.address_id\n"
                    + "and cu.debtor_id = debt.customer_id\n"
                    + "and cu.marketsegment_id=mark.marketsegment_id\n"
                    + "and cu.salesarea_id =s.salesarea_id";

            stmt = con.prepareStatement(sqlStatement);
            // The same plant id fills all three placeholders: the default business unit's plant
            // and the two customeractivities checks. A customer matching any of them is exported
            // once, since the EXISTS tests do not multiply rows.
            stmt.setLong(1, plantId);
            stmt.setLong(2, plantId);
            stmt.setLong(3, plantId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                Customer cu = new Customer(rs.getLong(idx++));
                cu.setNumber(rs.getLong(idx++));
                cu.setSearchName(rs.getString(idx++));
                cu.setName(rs.getString(idx++));
                madr = new Address(rs.getLong(idx++));
                madr.setStreet(rs.getString(idx++));
                madr.setZipCodeNotNull(rs.getString(idx++));
                madr.setCity(rs.getString(idx++));
                cu.setMailAddress(madr);
                vadr = new Address(rs.getLong(idx++));
                vadr.setStreet(rs.getString(idx++));
                vadr.setZipCodeNotNull(rs.getString(idx++));
                vadr.setCity(rs.getString(idx++));
                cu.setVisitAddress(vadr);
                // This id is the customer's own invoice address or, when that is absent, the
                // debtor's invoice address, because of the coalesce in the select.
                invadr = new Address(rs.getLong(idx++));
                // Only the id comes from the result set; genericLoadInfo fills the rest of the
                // address, so it does not move idx.
                this.genericLoadInfo(invadr);
                cu.setInvoiceAddress(invadr);
                cu.setPhoneNo(rs.getString(idx++));
                cu.setFaxNo(rs.getString(idx++));
                debt = new Debtor();
                debt.setNumber(rs.getLong(idx++));
                cu.setDebtor(debt);
                mkseg = new MarketSegment();
                mkseg.setCode(rs.getString(idx++));
                cu.setMarketSegment(mkseg);
                cbi = new CustomerBillingInfo();
                // The sub-select is wrapped in coalesce with 'N', so a debtor without billing info
                // reads as not consolidated instead of failing on null.
                cbi.setConsolidatedInvoice(rs.getString(idx++).equals("Y"));
                cu.getDebtor().setCustomerBillingInfo(cbi);
                remark = rs.getString(idx++);
                // Semicolons and newlines become spaces, so an exported remark stays on one line
                // and free of semicolons. Null and empty remarks pass through unchanged.
                if (remark != null && !remark.equals("")) {
                    remark = remark.replace(';', ' ');
                    remark = remark.replace('\n', ' ');
                }

                cu.setRemark(remark);
                // A null ACTIVE value throws here; the catch then returns the customers read so
                // far, not an empty list.
                cu.setActive(rs.getString(idx++).equals("Y"));
                cu.setDateActive(rs.getDate(idx++));
                cu.setExtraname1(rs.getString(idx++));
                st = new ServiceTeam();
                st.setCode(rs.getString(idx++));
                cu.setServiceTeam(st);
                sa = new SalesArea();
                sa.setCode(rs.getString(idx++));
                cu.setSalesArea(sa);
                cu.setDateInactive(rs.getDate(idx++));
                cu.setVatNumber(rs.getString(idx++));
                cu.setLegalName(rs.getString(idx++));
                cu.setLegacyCustomerNumber(rs.getString(idx++));
                al.add(cu);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public PersistentObject getCustomerForDistributionPoint(long id)
            throws ServerArchipelException {
        Customer customer = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT B.CUSTOMER_ID "
                    + " FROM DISTRIBUTIONPOINT A "
                    + " LEFT OUTER JOIN DELIVERYPOINT B ON A.DELIVERYPOINT_ID = B.DELIVERYPOINT_ID where a.DISTRIBUTIONPOINT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // No row means the distribution point does not exist. A point without a delivery point
            // still gives a row, through the outer join.
            if (!rs.next()) {
                return null;
            }
            // Only the id is set on the returned customer; nothing else is loaded.
            return new Customer(rs.getLong(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<Customer> getCollectionByCustomerNumberRange(long minNumber, long maxNumber)
            throws ServerArchipelException {
        ArrayList list = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            String sqlStatement = " select c.customer_id, c.customernumber "
                    + " from customer c "
                    + "where c.customernumber >= ? "
                    + " and c.customernumber <= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, minNumber);
            stmt.setLong(2, maxNumber);

            rs = stmt.executeQuery();

            while (rs.next()) {
                cust = new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                list.add(cust);
            }

            return list;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public InvoiceFrequency getCustomerDefaultFrequency(long custID)
            throws ServerArchipelException {
        Customer customer = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = new StringBuilder("SELECT CU.INVOICEFREQUENCY_ID,I.INVOICEFREQUENCYNUMBER, I.FACTORYDESCRIPTION, ")
                    .append(PersistenceDelegate.getCFsDescriptionSubSelect("I.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY"))
                    .append("FROM CUSTOMER CU, INVOICEFREQUENCY I\n")
                    .append("WHERE CU.CUSTOMER_ID = ? \n")
                    .append("AND I.INVOICEFREQUENCY_ID = CU.INVOICEFREQUENCY_ID").toString();

            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            // Placeholder 1 belongs to the description sub-select, which comes before the WHERE
            // clause in the text, so the language id must be bound before the customer id.
            stmt.setLong(1, languageID);
            stmt.setLong(2, custID);
            rs = stmt.executeQuery();
            // Returns null when the customer is missing or has no matching invoice frequency,
            // because of the inner join.
            if (!rs.next()) {
                return null;
            }
            InvoiceFrequency invf = new InvoiceFrequency(rs.getLong(1));
            invf.setInvoiceFrequencyNumber(rs.getInt(2));
            invf.setFactoryDescription(rs.getString(3));
            // Only the description in the current session language is attached; the frequency
            // carries no other translations.
            DescriptionObject dobj = new DescriptionObject();
            dobj.setDescription(rs.getString(4));
            dobj.setLanguage(new Language(languageID));
            invf.addDescription(dobj);

            return invf;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getCustomerDefaultBusinessUnitID(long custID)
            throws ServerArchipelException {
        Customer customer = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT CU.DEFAULTBUSINESSUNIT_ID FROM CUSTOMER CU WHERE CU.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // -1 stands for both a missing customer and a failed query.
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getCustomerPlantID(long custID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PLANT_ID from CUSTOMER C, PLANTDEPARTMENT P where C.CUSTOMER_ID = ? and C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // -1 for a missing customer, a customer without a matching plant department, or a
                // failed query.
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public HashMap<Customer, ArrayList<Customer>> getDebtorsForFinanceChargeGenerationMap(long businessUnitID, boolean onlyActive)
            throws ServerArchipelException {
        // Maps each debtor to the customers billed through it. Rows are ordered by debtor_id, so
        // all rows for one debtor arrive together.
        HashMap<Customer, ArrayList<Customer>> ret = new HashMap<Customer, ArrayList<Customer>>();
        ArrayList<Customer> list = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = " SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DEBTOR_ID, D.CUSTOMERNUMBER, D.NAME, CBI.FINANCECHARGEPUTON, CBI.STATEMENTPERCUSTOMER \n"
                    + " FROM CUSTOMER C, CUSTOMER D, CUSTOMERBILLINGINFO CBI\n"
                    + " WHERE C.DEBTOR_ID = D.CUSTOMER_ID\n"
                    + "       AND D.CUSTOMER_ID = CBI.CUSTOMER_ID\n"
                    + "       AND C.ACTIVE = ? \n"
                    + "       AND (C.DEFAULTBUSINESSUNIT_ID = ? \n"
                    + "             OR\n"
                    + "            C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n"
                    + "                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?)\n"
                    + "           ) order by c.debtor_id";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The flag selects customers whose ACTIVE equals it: passing false returns only
            // inactive customers, not all of them.
            stmt.setString(idx++, onlyActive ? "Y" : "N");
            stmt.setLong(idx++, businessUnitID);
            // The business unit id is bound twice: as the default business unit and as the invoice
            // business unit in customeractivities.
            stmt.setLong(idx++, businessUnitID);

            Customer cust = null;

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;

                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                Debtor debtor = new Debtor(rs.getLong(idx++));
                debtor.setNumber(rs.getLong(idx++));
                debtor.setName(rs.getString(idx++));

                CustomerBillingInfo cbi = new CustomerBillingInfo();
                cbi.setFinanceChargePutOn(rs.getInt(idx++));
                cbi.setStatementPerCustomer("Y".equalsIgnoreCase(rs.getString(idx++)));
                debtor.setCustomerBillingInfo(cbi);

                cust.setDebtor(debtor);

                // The first row for a debtor only creates the key; the list is built just below.
                if (!ret.keySet().contains(debtor)) {
                    ret.put(debtor, null);
                }
                list = ret.get(debtor);
                if (list == null) {
                    list = new ArrayList();
                    // On the first row for a debtor, a customer that is its own debtor is left out
                    // of its list. Rows after that are added without this check.
                    if (cust.getID() != debtor.getID()) {
                        list.add(cust);
                    }
                    ret.put(debtor, list);
                } else {
                    list.add(cust);
                }

            }

            return ret;
        } catch (Exception e) {
            // On failure the map holds the debtors read so far.
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public ArrayList getDebtorsForFinanceChargeGeneration(long businessUnitID, boolean onlyActive)
            throws ServerArchipelException {
        ArrayList list = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only customers that are their own debtor qualify, so each row is a debtor.
            String sqlStatement
                    = " SELECT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME \n"
                    + " FROM CUSTOMER \n"
                    + " WHERE CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID \n"
                    + "       AND CUSTOMER.ACTIVE = ? \n"
                    + "       AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? \n"
                    + "             OR\n"
                    + "            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA \n"
                    + "                                     WHERE CA.INVOICEBUSINESSUNIT_ID = ?) \n"
                    + "           ) ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // As in the map variant, false selects inactive customers only.
            stmt.setString(idx++, onlyActive ? "Y" : "N");
            stmt.setLong(idx++, businessUnitID);
            stmt.setLong(idx++, businessUnitID);

            Customer cust = null;

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;

                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                list.add(cust);
            }
            return list;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long isDeliveryDay(long customerID, int dayNumber)
            throws ServerArchipelException {
        // Passing -1 means no merchandise filter is added to the query.
        return isDeliveryDay(customerID, dayNumber, -1);
    }

    @Override
    public long isDeliveryDay(long customerID, int dayNumber, int typeOfMerchandise)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            // Returns the DAY_ID of a delivery day matching the customer and day number, or -1
            // when there is none or the query fails. Only the first row is used.
            stmtLoadAll = con.prepareStatement(
                    new StringBuilder("select ")
                    .append(" c.DAY_ID from CUSTOMERDELIVERYDAY c, DAY d ")
                    .append("where CUSTOMER_ID = ? ")
                    .append("and d.DAYNUMBER = ? ")
                    .append("and c.DAY_ID = d.DAY_ID ")
                    .append(typeOfMerchandise > 0 ? " and c.TYPEOFMERCHADISE = ? " : "").toString());
            stmtLoadAll.setLong(1, customerID);
            stmtLoadAll.setInt(2, dayNumber);
            if (typeOfMerchandise > 0) {
                // merchandise types 3 and 4 are looked up under type 1
                if (typeOfMerchandise == 3 || typeOfMerchandise == 4) {
                    stmtLoadAll.setInt(3, 1);
                } else {
                    stmtLoadAll.setInt(3, typeOfMerchandise);
                }
            }

            rs = stmtLoadAll.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            // Close failures are handled here so they never replace the value already returned.
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

    }

    @Override
    public boolean existsCommonCustomer(long customerID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // The condition added below is appended after "1 = 1", which lets it start with AND.
        String sql = "SELECT COUNT(*) FROM CUSTOMER C WHERE 1 = 1 ";
        sc.addCondition("C.COMMONCUSTOMER_ID", 1, customerID, 9);
        // A result that cannot be converted becomes -1 and counts as not existing.
        int count = ABSUtil.toInt(selectOneColumnGeneric(sql, sc),-1);
        if (count > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean existsNonActiveSDLPerCustomer(long customerID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Counts standard delivery lines whose DATEINACTIVE is already past, over delivery schemes
        // of the given customer and product lists of that same customer.
        String sql = "SELECT COUNT(*)   FROM CUSTOMERDELIVERYSCHEME  A,DELIVERYSCHEME B, DAY   ,STANDARDDELIVERYLINE C  , PRODUCTLISTPERCUSTOMER D  "
                + "WHERE   A.DAY_ID = DAY.DAY_ID    "
                + "AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID    "
                + "AND C.DELIVERYSCHEME_ID = A.DELIVERYSCHEME_ID "
                + "AND   C.PRODUCTLISTPERCUSTOMER_ID = D.PRODUCTLISTPERCUSTOMER_ID "
                + "AND   D.CUSTOMER_ID =A.CUSTOMER_ID    AND C.DATEINACTIVE < SYSDATE     ";
        sc.addCondition("A.CUSTOMER_ID", 1, customerID, 9);
        // As above, a result that cannot be converted gives -1 and thus false.
        int count = ABSUtil.toInt(selectOneColumnGeneric(sql, sc),-1);
        if (count > 0) {
            return true;
        }
        return false;
    }

}
