package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

    private IPDCustomer pdCustomer;

    /**
     * Builds the pay-by-customer half of the invoices query. The text starts with " union ", so it
     * only works appended to another select with the same column list in the same order. It is
     * empty when the customer is not a debtor, which leaves the outer query unchanged.
     */
    private String getSqlForInvoicesTabFromCustFinDetailForPayByCust(
            java.sql.Date date,
            long businessUnitID,
            boolean withInvoiceHeaderExtraInfo,
            boolean selectOnlyInvoiceTransactions,
            boolean includePwbTransactions,
            boolean isCustomerDebtor) {
        String sqlStatement = "";
        if (!isCustomerDebtor) {
            return sqlStatement;
        }
        sqlStatement += " union ";
        sqlStatement += "select a.invoicenumber, ";
        sqlStatement += "a.totalappliedamount, a.amount, ";
        sqlStatement += "a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id,  ";
        sqlStatement += "a.deltocustomer_link_id, a.artransactiondate, a.debitcredit,  ";
        sqlStatement += "a.artransactiontype_id, a.currency_id,  ";
        sqlStatement += "a.route_id, a.paymenttype, a.remitidentification, ";
        // The two null columns keep this select aligned with the other half of the union. The
        // reader skips them as positions 15 and 17.
        sqlStatement += "null, ";
        sqlStatement += "a.remark, ";
        sqlStatement += "null, a.timestamp, a.systemuser_id, ";
        sqlStatement += "a.remitbatch_id, a.invoiceheader_id, ih.parentinvoiceheader_id, ih.splitupcode, ih.splitupdescription, ih.deltocity, ";
        sqlStatement += "a1.typenumber, ";
        // Position 27 holds the transaction-type description in the session's current language.
        // The reader stores it as the only description of the type.
        sqlStatement += getCFsDescriptionSubSelect(
                "A.ARTRANSACTIONTYPE_ID",
                "ARTRANSACTIONTYPE",
                String.valueOf(getSession().getCurrentLanguage().getID()
                )) + " DESCR, ";
        sqlStatement += "cl.customernumber, cl.name ";
        sqlStatement += ", (select c.invoiceamountdecimals from currency c where a.currency_id = c.currency_id) invoiceamountdecimals ";
        sqlStatement += ", (select c.debtor_id from customer c where c.customer_id = a.deltocustomer_link_id) newDebtorID,";
        sqlStatement += " (select ifg.invoicefrequencynumber from invoicefrequency ifg where ifg.invoicefrequency_id = ih.invoicefrequency_id) invoicefrequencynumber ";
        sqlStatement += ", ihe.paymenttermsduedate ";
        // Route number, driving day id and description are packed into one column, separated by
        // '*'. An example is "12*3*North". The row reader splits it back apart.
        sqlStatement += ",(select r.Routenumber||'*'||r.drivingday_id||'*'||r.description from route r where r.route_id = a.route_id) routeinfo,";
        sqlStatement += " (select billTo.Customernumber from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToCustomernumber, ";
        // A column that finds no matching row comes back as null here, and the reader then gets 0
        // or null for it.
        sqlStatement += " (select billTo.Name from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToName,\n"
                + " (select p.code from  businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"
                + "                                                            and  processedBU.Plant_Id = p.plant_id) plantCode,"
                + " (select p.name from businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"
                + "                                                            and processedBU.Plant_Id = p.plant_id) plantName \n"
                + "       ,(select sum(ac.amount) \n"
                + "         from cashapplication c, artransaction ac, artransactiontype art \n"
                + "         where art.artransactiontype_id = ac.artransactiontype_id \n"
                + "         and ac.artransaction_id = c.creditartransaction_id\n"
                + "         and  art.typenumber = 4 and art.debitcredit = 'C'\n"
                + "         and c.debitartransaction_id = a.artransaction_id \n"
                + "         and c.unapplied_yn = 'N' ) discount, "
                + "          a.isopen_yn,"
                + " case (select count(ca.cashapplication_id)\n"
                + "              from cashapplication ca\n"
                + "             where ca.debitartransaction_id = a.artransaction_id\n"
                + "               and ca.unapplied_yn = 'N') when 0 then 'N'\n"
                + "               else 'Y' end, "
                + "ih.documenttype ";

        sqlStatement += "from artransaction a  ";
        sqlStatement += "   left outer join (route join day on day.day_id = route.drivingday_id) on a.route_id = route.route_id ";
        sqlStatement += "   left outer join customer_link cl on a.deltocustomer_link_id = cl.customer_link_id, ";
        sqlStatement += "   invoiceheader ih, ";
        sqlStatement += "   invoiceheaderextrainfo ihe, ";
        sqlStatement += "   artransactiontype a1 ";

        sqlStatement += " where ";
        // With a date, every transaction on or after it is returned, open or not. Without a date,
        // only open transactions are returned.
        if (date != null) {
            sqlStatement += " a.artransactiondate >= ? and  ";
        } else {
            sqlStatement += " a.isopen_yn = 'Y' and ";
        }
        sqlStatement += " ih.invoiceheader_id = a.invoiceheader_id ";
        sqlStatement += " and ihe.invoiceheader_id = ih.invoiceheader_id ";
        // Placeholder order is the date when given, then the pay-by customer link, then the
        // business unit when one is given. A business unit of -1 adds no filter and no
        // placeholder.
        sqlStatement += " and ihe.paybycustomer_link_id = ? and ";
        if (businessUnitID != -1) {
            sqlStatement += " a.businessunit_id = ? and  ";
        }
        sqlStatement += " a.artransactiontype_id = a1.artransactiontype_id and ";
        sqlStatement += " a.debitcredit = 'D' and ";
        // With the flag set, only type number 1 rows are returned. Otherwise everything except
        // type numbers 4 and 2 is returned.
        sqlStatement += selectOnlyInvoiceTransactions
                ? (" a1.typenumber = 1 and ")
                : (" a1.typenumber <> 4 and a1.typenumber <> 2 and ");
        // Keeps only top-level rows, where the parent is absent or points at itself, and rows that
        // are their own original transaction. This stops one invoice appearing several times.
        sqlStatement += " (a.parentartransaction_id is null or a.parentartransaction_id = a.artransaction_id)  ";

        sqlStatement += " and  a.originaltransaction_id = a.artransaction_id ";
        if (!includePwbTransactions) {
            sqlStatement += " and a.client_link_id IS NULL ";
        }

        return sqlStatement;
    }

    @Override
    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, boolean allBu, boolean memoryImprove) throws ServerArchipelException {
        // A business unit of -1 means all business units. Otherwise the session's current unit is
        // used.
        if (allBu) {
            return getFromDateDebitARTransactions(customerLinkID, date, -1, memoryImprove);
        }
        return getFromDateDebitARTransactions(customerLinkID, date, getSession().getCurrentBusinessUnit().getID(), memoryImprove);
    }

    @Override
    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID) throws ServerArchipelException {

        return getFromDateDebitARTransactions(customerLinkID, date, businessUnitID, false, false);

    }

    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID, boolean memoryImprove) throws ServerArchipelException {
        return getFromDateDebitARTransactions(customerLinkID, date, businessUnitID, memoryImprove, false);
    }

    @Override
    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID, boolean memoryImprove, boolean selectOnlyInvoiceTransactions) throws ServerArchipelException {
        return getFromDateDebitARTransactions(customerLinkID, date, businessUnitID, memoryImprove, selectOnlyInvoiceTransactions, true);
    }

    /**
     * Reads debit transactions for a customer into either full business objects or lighter DTOs,
     * chosen by memoryImprove. SQL errors go to the exception handler, and the method then returns
     * null if the list was not yet created, or the partial list.
     */
    @Override
    public ArrayList getFromDateDebitARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID, boolean memoryImprove, boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.PreparedStatement stmtForPaidAmount = null;
        ResultSet rs = null;
        ResultSet rsForPaidAmount = null;
        ArrayList al = null;

        try {
            // Whether the customer is a debtor decides if the pay-by-customer union is added to
            // the query.
            boolean isCustomerDebtor = pdCustomer.isCustDebtor(customerLinkID);
            String sqlStatement = getSqlForInvoicesTabFromCustFinDetail(date, businessUnitID, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor);
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in two identical groups: date, customer link, and the business
            // unit unless it is -1. One group per select of the union.
            int index = 1;
            stmt.setDate(index++, date);
            stmt.setLong(index++, customerLinkID);
            if (businessUnitID != -1) {
                stmt.setLong(index++, businessUnitID);
            }
            stmt.setDate(index++, date);
            stmt.setLong(index++, customerLinkID);
            if (businessUnitID != -1) {
                stmt.setLong(index++, businessUnitID);
            }

            rs = stmt.executeQuery();
            al = new ArrayList();
            long id = -1;
            long invNo = -1;
            long invHeader_id = -1;
            ARTransaction artrans = new ARTransaction(-1);
            while (rs.next()) {
                // Column positions follow the select list exactly. Changing the SQL column order
                // shifts every index used below.
                invNo = rs.getLong(1);
                invHeader_id = rs.getLong(21);
                ARTransaction artransaction = new ARTransaction(-1, null);
                artransaction.setInvoiceNumber(invNo);
                artransaction.setTotalAppliedAmount(rs.getDouble(2));
                artransaction.setAmount(rs.getDouble(3));
                artransaction.setID(rs.getLong(4));
                if (memoryImprove) {
                    DTOCodeDesc bu = new DTOCodeDesc(rs.getLong(5), "");
                    artransaction.setBusinessUnit(bu);
                } else {
                    artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
                }
                
                if (memoryImprove) {
                    DTOCustomer billCustomer = new DTOCustomer(rs.getLong(6));
                    artransaction.setBillToCustomerLinK(billCustomer);
                } else {
                    artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
                }

                // rs.getLong returns 0 for SQL null, so wasNull is checked to store null instead
                // of a link to id 0.
                id = rs.getLong(7);
                if (rs.wasNull()) {
                    artransaction.setDelToCustomerLink(null);
                } else if (memoryImprove) {
                    DTOCustomer delCustomer = new DTOCustomer(id);
                    artransaction.setDelToCustomerLink(delCustomer);
                } else {
                    artransaction.setDelToCustomerLink(new CustomerLink(id));
                }
                
                artransaction.setArtransactionDate(rs.getDate(8));
                artransaction.setDebitCredit(rs.getString(9));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
                artransaction.setCurrency(new Currency(rs.getLong(11)));
                id = rs.getLong(12);
                if (rs.wasNull()) {
                    artransaction.setRoute(null);
                } else if (memoryImprove) {
                    DTORoute route = new DTORoute(id, 0);
                    artransaction.setRoute(route);
                } else {
                    artransaction.setRoute(new Route(id));
                }
                artransaction.setPaymenttype(rs.getInt(13));
                artransaction.setRemitIdentification(rs.getString(14));

                artransaction.setRemark(rs.getString(16));
                artransaction.setTimestamp(rs.getTimestamp(18));
                artransaction.setSystemUserID(rs.getLong(19));

                id = rs.getLong(20);
                if (rs.wasNull()) {
                    artransaction.setRemitBatch(null);
                } else {
                    artransaction.setRemitBatch(new RemitBatch(id));
                }

                // Position 21 is the invoice header id. Its parent id, split-up code, split-up
                // description and delivery city (positions 22 to 25) are read only when it is
                // present.
                id = rs.getLong(21);
                if (rs.wasNull()) {
                    artransaction.setInvoiceHeader((InvoiceHeader) null);
                } else if (memoryImprove) {
                    DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(id);
                    id = rs.getLong(22);
                    if (rs.wasNull()) {
                        // A missing parent invoice header is stored as -1 rather than 0.
                        invoiceHeader.setParentInvoiceHeaderID(-1);
                    } else {
                        invoiceHeader.setParentInvoiceHeaderID(id);
                    }
                    invoiceHeader.setSplitUpCode(rs.getString(23));
                    invoiceHeader.setSplitUpDesc(rs.getString(24));
                    invoiceHeader.setCityAddress(rs.getString(25));
                    artransaction.setInvoiceHeader(invoiceHeader);
                } else {
                    artransaction.setInvoiceHeader(new InvoiceHeader(id));
                    id = rs.getLong(22);
                    if (rs.wasNull()) {
                        artransaction.getInvoiceHeader().setParentInvoiceHeaderID(-1);
                    } else {
                        artransaction.getInvoiceHeader().setParentInvoiceHeaderID(id);
                    }
                    artransaction.getInvoiceHeader().setSplitUpCode(rs.getString(23));
                    artransaction.getInvoiceHeader().setSplitUpDesc(rs.getString(24));
                    artransaction.getInvoiceHeader().setDeliveryAddress(new Address());
                    artransaction.getInvoiceHeader().getDeliveryAddress().setCity(rs.getString(25));
                }
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(26));
                ArrayList allDescriptions = new ArrayList();
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(27)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                // Delivery customer number and name are filled only when a delivery customer
                // exists. The debtor id is read only on the full-object path.
                if (memoryImprove) {
                    if (artransaction.getDTODelToCustomerLink() != null) {
                        artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(28));
                        artransaction.getDTODelToCustomerLink().setName(rs.getString(29));
                    }
                } else {
                    if (artransaction.getDelToCustomerLink() != null) {
                        artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(28));
                        artransaction.getDelToCustomerLink().setName(rs.getString(29));
                        id = rs.getLong(31);
                        if (rs.wasNull()) {
                            // No debtor on the delivery customer is stored as -999.
                            artransaction.setNewDebtorID(-999);
                        } else {
                            artransaction.setNewDebtorID(id);
                        }
                    }
                }

                // getInt yields 0 decimals when the currency lookup finds nothing.
                int noOfDecimals = rs.getInt(30);
                artransaction.getCurrency().setInvoiceAmountDecimals(noOfDecimals);

                // routeinfo is "routenumber*drivingday_id*description"
                if (memoryImprove) {
                    if (artransaction.getDTORoute() != null) {
                        String s = rs.getString(34);
                        // Only the first two '*' are used as separators, so a description that
                        // contains '*' stays whole. For "12*3*North" the result is route 12,
                        // driving day 3 and description "North". Integer and Long parsing fail if
                        // the number parts are not numeric.
                        int firstpoz = s.indexOf('*');
                        int secondpoz = s.indexOf('*', firstpoz + 1);
                        artransaction.getDTORoute().setNumber(Integer.parseInt(s.substring(0, firstpoz)));
                        artransaction.getDTORoute().setDrivingDay(new DTOCodeDesc(Long.parseLong(s.substring(firstpoz + 1, secondpoz)), ""));
                        artransaction.getDTORoute().setDescription(s.substring(secondpoz + 1, s.length()));
                    }
                } else if (artransaction.getRoute() != null) {
                    String s = rs.getString(34);
                    int firstpoz = s.indexOf('*');
                    int secondpoz = s.indexOf('*', firstpoz + 1);
                    artransaction.getRoute().setRouteNumber(Integer.parseInt(s.substring(0, firstpoz)));
                    artransaction.getRoute().setDrivingDay(new Day(Long.parseLong(s.substring(firstpoz + 1, secondpoz))));
                    artransaction.getRoute().setDescription(s.substring(secondpoz + 1, s.length()));
                }

                // Bill-to number and name are at positions 35 and 36, followed by plant code 37,
                // plant name 38 and discount 39. Reading advances idx only when a bill-to link is
                // set, and both paths above always set one.
                int idx = 35;
                if (memoryImprove) {
                    if (artransaction.getDTOBillToCustomerLinK() != null) {
                        artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(idx++));
                        artransaction.getDTOBillToCustomerLinK().setName(rs.getString(idx++));
                    }
                } else {
                    if (artransaction.getBillToCustomerLinK() != null) {
                        artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(idx++));
                        artransaction.getBillToCustomerLinK().setName(rs.getString(idx++));
                    }
                }

                // The processing business unit is created without an id and holds only the plant
                // code and name.
                artransaction.setProcessBusinessUnitID(new BusinessUnit());
                artransaction.getProcessBusinessUnit().setPlant(new Plant());
                artransaction.getProcessBusinessUnit().getPlant().setCode(rs.getString(idx++));
                artransaction.getProcessBusinessUnit().getPlant().setName(rs.getString(idx++));
                artransaction.setDiscount(rs.getDouble(idx++));

                artrans = artransaction;
                if (memoryImprove) {
                    if (artrans.getDTOInvoiceHeader() != null) {
                        // Invoice frequency (32), due date (33) and document type (42) are
                        // attached only when the row has an invoice header.
                        artrans.getDTOInvoiceHeader().setInvoiceFrequency(rs.getInt(32));
                        artrans.getDTOInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
                        artrans.getDTOInvoiceHeader().setDocumentType(rs.getInt(42));
                    }
                } else if (artrans.getInvoiceHeader() != null) {
                    artrans.getInvoiceHeader().setInvoiceFrequency(new InvoiceFrequency());
                    artrans.getInvoiceHeader().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(32));
                    artrans.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
                    artrans.getInvoiceHeader().setDocumentType(rs.getInt(42));
                }
                // Discount is read again from its fixed position 39, replacing the value set
                // through idx.
                artrans.setDiscount(rs.getDouble(39));
                // Both flags compare the text case-insensitively with "Y". Null or any other text
                // gives false.
                artrans.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(40)));
                artrans.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(41)));
                
                al.add(artrans);

            }
        } catch (java.sql.SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Only rs and stmt are closed here.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public ArrayList getFromDateCreditARTransactions(long customerLinkID, java.sql.Date date, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
        // -1, meaning all business units, is also used when the session has no current business
        // unit, not only when allBu is set.
        return getFromDateCreditARTransactions(customerLinkID, date, getSession().getCurrentBusinessUnit() != null && !allBu ? getSession().getCurrentBusinessUnit().getID() : -1, memoryImpr);
    }

    @Override
    public ArrayList getFromDateCreditARTransactions(long customerLinkID, java.sql.Date date, long businessUnitID) throws ServerArchipelException {
        return getFromDateCreditARTransactions(customerLinkID, date, businessUnitID, false);
    }
}
