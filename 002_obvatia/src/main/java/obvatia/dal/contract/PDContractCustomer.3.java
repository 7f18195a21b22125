package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {

    protected boolean isOracle112Compatible() {
        return AppServer.getInstance().isOracleVersionGreaterOrEqualWith(11, 2);
    }

    @Override
    public ContractCustomer getActiveContractCustomer(long customerID, java.sql.Date dateActive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The start date is inclusive and the end date exclusive, so a link ending on
            // dateActive is not active on that day.
            String sqlStatement = "  select cc.contractcustomer_id, cc.contract_id, cc.purchaseordernumber, cc.expirationdate, " +
                    "        e1.employee_id,  e1.name, e2.employee_id , e2.name \n" +
                    "         from contractcustomer cc,\n" +
                    "        contract c left outer join employee e1 on c.salesemployee_id = e1.employee_id \n" +
                    "                   left outer join employee e2 on c.accountmanager_id = e2.employee_id          \n" +
                    "        where cc.customer_link_id = ? and\n" +
                    "         cc.startdate <= ? and cc.enddate > ?  and \n" +
                    "         c.contract_id = cc.contract_id  \n   " +
                    "      order by cc.startdate desc \n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, dateActive);
            stmt.setDate(3, dateActive);
            rs = stmt.executeQuery();
            ContractCustomer cc = null;
            // Only the first row is used; rows are ordered by start date descending, so the
            // latest-starting link active on dateActive wins when several overlap.
            if (rs.next()) {
                int index = 1;
                cc = new ContractCustomer(rs.getLong(index++));
                long contractID = rs.getLong(index++);
                cc.setContractID(contractID);
                Contract c = new Contract(contractID);
                genericLoadInfo(c);
                String ccPurchaseOrderNumber = rs.getString(index++);
                Date ccExpirationDate = rs.getDate(index++);
                // The link's own purchase order is used only while it has a number and its
                // expiration date lies after dateActive; otherwise the contract's purchase order
                // applies.
                if (ccPurchaseOrderNumber != null && ABSUtil.compareSQLDates(ccExpirationDate, dateActive) > 0) {
                    cc.setPurchaseOrder(ccPurchaseOrderNumber);
                } else {
                    cc.setPurchaseOrder(c.getPurchaseOrder());
                }
                // Start date, end date and code are taken from the loaded contract, not from the
                // link row.
                cc.setStartDate(c.getStartDate());
                cc.setEndDate(c.getEndDate());
                cc.setCode(c.getCode());
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cc.setSalesEmployee(new Employee(id));
                    cc.getSalesEmployee().setName(rs.getString(index++));
                } else {
                    cc.setSalesEmployee(null);
                    // skip the sales employee name column
                    index++;
                }
                // The sales-employee branch always leaves index pointing at this account-manager
                // id column, whether or not the name column was read.
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cc.setAccountManager(new Employee(id));
                    cc.getAccountManager().setName(rs.getString(index++));
                } else {
                    cc.setAccountManager(null);
                }
                return cc;
            } else {
                // The first query's result set and statement are closed here because the variables
                // are reassigned below; the finally block closes only the last pair.
                rs.close();
                stmt.close();
                sqlStatement = " select cc.contractcustomer_id, cc.contract_id, cc.purchaseordernumber, cc.expirationdate  \n" +
                        "                from contractcustomer cc, \n" +
                        "                contract c           \n" +
                        "                where c.contract_id = cc.contract_id  and \n" +
                        "                 cc.customer_link_id = ? and \n" +
                        "                 cc.enddate <= ?  and \n" +
                        "                 c.autextensionperiod > 0 \n" +
                        "                 order by cc.startdate desc ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setDate(2, dateActive);
                rs = stmt.executeQuery();
                cc = null;
                // This row carries no employee columns, so sales employee and account manager stay
                // unset on the returned link.
                if (rs.next()) {
                    int index = 1;
                    cc = new ContractCustomer(rs.getLong(index++));
                    long contractID = rs.getLong(index++);
                    cc.setContractID(contractID);
                    Contract c = new Contract(contractID);
                    genericLoadInfo(c);
                    String ccPurchaseOrderNumber = rs.getString(index++);
                    Date ccExpirationDate = rs.getDate(index++);
                    if (ccPurchaseOrderNumber != null && ABSUtil.compareSQLDates(ccExpirationDate, dateActive) > 0) {
                        cc.setPurchaseOrder(ccPurchaseOrderNumber);
                    } else {
                        cc.setPurchaseOrder(c.getPurchaseOrder());
                    }
                    cc.setStartDate(c.getStartDate());
                    cc.setEndDate(c.getEndDate());
                    cc.setCode(c.getCode());
                    return cc;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns without throwing.
        return null;
    }

    @Override
    public void storeContractCustomer(long customerID, ArrayList contractCust) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // All rows written in one call share this timestamp.
        java.sql.Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        try {
            stmt = con.prepareStatement(CREATE);
            Iterator it = contractCust.iterator();
            while (it.hasNext()) {
                ContractCustomer contractCustomer = (ContractCustomer) it.next();
                // Only links without a timestamp are inserted; links that already have one are
                // skipped.
                if (contractCustomer.getTimestamp() == null) {
                    long id = 0;
                    try {
                        // A failure to get the next id closes the statement and is reported as an
                        // SQLException, which the outer handler passes to ExceptionHandlerServer.
                        id = getTableNextID(con, "CONTRACTCUSTOMER");
                    } catch (Exception ex) {
                        DbUtils.close(stmt);
                        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
                    }
                    // The id is set on the object before binding so the caller sees the id that
                    // was stored.
                    contractCustomer.setID(id);
                    stmt.setLong(1, contractCustomer.getID());
                    stmt.setLong(2, contractCustomer.getContractID());
                    stmt.setLong(3, contractCustomer.getCustomerID());
                    stmt.setDate(4, contractCustomer.getStartDateCustomerContract());
                    stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
                    stmt.setLong(6, this.getSysUserID());
                    stmt.setTimestamp(7, sysDate);
                    stmt.setString(8, contractCustomer.getPurchaseOrderNumber());
                    stmt.setInt(9, contractCustomer.getPOValue());
                    stmt.setDate(10, contractCustomer.getExpirationDate());
                    stmt.setDate(11, contractCustomer.getPOStartDate());
                    stmt.setDate(12, contractCustomer.getInstallDate());
                    // Boolean flags are stored as "Y" or "N".
                    stmt.setString(13, ((contractCustomer.isWearerQtyControl()) ? "Y" : "N"));
                    stmt.setString(14, ((contractCustomer.isCplQtyControl()) ? "Y" : "N"));
                    stmt.execute();
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Column order in this select is positional and must match the code that reads it;
     * contracttype is joined in the where clause after the ANSI joins.
     */
    private static String getSQLSelectAll() {
        String sqlStatement =
                "select cc.contractcustomer_id, c.contract_id, cc.customer_link_id,                                          \n"
                        + "            \tc.code, c.description, cc.startdate, cc.enddate, coalesce(customer.name, c.owner),                    \n"
                        + "            \tcoalesce(cp.name, c.contactpersonname), cc.systemuser_id, cc.timestamp, c.signdate,                   \n"
                        + "            \tc.startdate, c.enddate, c.terminationdate, c.duration, c.termofnotice, c.autextensionperiod,          \n"
                        + "             c.purchaseorder, c.usergroup_id, ct.code, ct.description,                                             \n"
                        + "             customer.customernumber, customer.name, c.accountmanager_id, em.name, customer.masteraccountrelation, \n"
                        + "             customer.masteraccount, customer.masteraccount_id, c2.customernumber,                                 \n"
                        + "             bu.description, bu.code,               \n" + "             addr.street, addr.Zipcode, addr.City,  \n"
                        + "             cc.purchaseordernumber,                \n"
                        + "             cc.purchaseordervalue,                 \n"
                        + "             cc.expirationdate,                     \n"
                        + "             cc.postartdate,                        \n"
                        + "             cc.installdate,                        \n"
                        + "             cc.wearerqtycontrol,                  \n"
                        + "             cc.cplqtycontrol,               \t\t\t \n"
                        + "             cb.code,                               \n"
                        + "             cb.description,                         \n"
                        + "             cq.code,                               \n"
                        + "             cq.description                         \n"
                        + "           from contract c                          \n"
                        + "             join contractcustomer cc on c.contract_id = cc.contract_id                                       \n"
                        + "             left outer join customer on cc.customer_link_id = customer.customer_id \t                         \n"
                        + " \t\t\t\t\t\tleft outer join contractcustomerbrand ccb on ccb.contractcustomer_id = cc.contractcustomer_id    \n"
                        + "             left outer join contractbrand cb on cb.contractbrand_id = ccb.contractbrand_id                   \n"
                        + " \t\t\t\t\t\tleft outer join contractcustomerqmgroup ccq on ccq.contractcustomer_id = cc.contractcustomer_id    \n"
                        + "             left outer join contractqmgroup cq on cq.CONTRACTQMGROUP_ID = ccq.CONTRACTQMGROUP_ID               \n"
                        + "             left outer join contactperson cp on c.contactperson_id = cp.contactperson_id                     \n"
                        + "             left outer join employee em on c.accountmanager_id = em.employee_id                              \n"
                        + "             left outer join customer c2 on customer.masteraccount_id = c2.customer_id                        \n"
                        + "             left outer join businessunit bu on customer.defaultbusinessunit_id = bu.businessunit_id          \n"
                        + "             left outer join address addr on customer.visitaddress_id = addr.address_id,                      \n"
                        + "           contracttype ct  \n           where            \n"
                        + "            \tc.contracttype_id = ct.contracttype_id ";
        return sqlStatement;
    }


    /**
     * Update end date of the contract customer link and all links (pricelistpercustomer) to the contract
     *
     * @param contractCustomer
     * @param putEndDate
     * @throws ServerArchipelException
     */
    @Override
    public void putEndDateOnCustPriceLists(ContractCustomer contractCustomer, boolean putEndDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // Price-list links of this customer are given the link's end date, but only those
            // still active after that date and whose price list belongs to this contract.
            sqlStatement = "update pricelistpercustomer " +
                    "   set dateinactive = ?, " +
                    "systemuser_id = ?, " +
                    "timestamp =? " +
                    "where customer_id = ? and " +
                    "dateinactive > ?  " +
                    " and exists (select cp.generalpricelist_id " +
                    "                  from contractpricelist cp, contractcustomer cc, generalpricelist gpl " +
                    "                     where cp.contract_id = cc.contract_id " +
                    "                           and cc.contract_id = ? " +
                    "                           and cc.customer_link_id = pricelistpercustomer.customer_id " +
                    "                           and cp.generalpricelist_id = pricelistpercustomer.generalpricelist_id " +
                    "                           and gpl.generalpricelist_id = cp.generalpricelist_id ";
            // With putEndDate, price lists of usage 0 and 1 are ended; without it only usage 1.
            if (putEndDate)
                sqlStatement += "and (gpl.usage = 1 or gpl.usage = 0)";
            else
                sqlStatement += "and gpl.usage = 1 ";
            sqlStatement += " ) ";

            stmt = con.prepareStatement(sqlStatement);

            // Parameters 1 and 5 are both the link's end date: one is the new value, the other the
            // filter.
            stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, contractCustomer.getCustomerID());
            stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
            stmt.setLong(6, contractCustomer.getContractID());

            stmt.executeUpdate();
            stmt.close();

            // The link itself is ended after its price lists, in the same transaction connection.
            sqlStatement = "update contractcustomer c " +
                    " set c.enddate = ?, " +
                    "systemuser_id = ?, " +
                    "timestamp = ? " +
                    " where c.contractcustomer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, contractCustomer.getID());

            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    @Override
    public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList contracts = null;
        try {
            String sqlStatement =
                    "select contract_id, code, description, owner, startdate, enddate, terminationdate from ";
            // For select 2 and 3 the query reads from a subquery aliased as contract, holding
            // contracts with no customer link or a customer whose masteraccount is not 2, with
            // owner replaced by the customer name when present.
            if (select == 2 || select == 3) {
                sqlStatement += " ( select contract_id," +
                        "       code, description, " +
                        "       coalesce(customer.Name, Contract.owner) owner, " +
                        "       startdate, enddate, terminationdate\n" +
                        "  from contract " +
                        "  left outer join customer on contract.customer_link_id = customer.customer_id" +
                        " where nvl(contract.customer_link_id, 0) = 0 " +
                        "    or (customer.customer_id is not null and customer.masteraccount <> 2) " +
                        "  )";
            }
            // A contract qualifies when its termination date equals the maximum date or lies after
            // today; contracts already linked to custID are always excluded.
            sqlStatement += "contract " +
                    "where (contract.terminationdate = ? or " +
                    "       (contract.terminationdate != ? and contract.terminationdate > ?)) and" +
                    "      not exists (select 1 from contractcustomer cc where cc.customer_link_id = ? and cc.contract_id = contract.contract_id)  ";
            // Select 1 and any value other than 2 require an active link to linkedToCustID; select
            // 2 requires that the contract have no links at all.
            if (select == 1) {
                sqlStatement += "   and " +
                        "      exists (select 1 from contractcustomer cc" +
                        "              where cc.contract_id = contract.contract_id and" +
                        "                    cc.customer_link_id = ? and" +
                        "                    cc.enddate > sysdate) ";
            } else if (select == 2) {
                sqlStatement += "  and " +
                        "       not exists (select 1 from contractcustomer cc" +
                        "                   where cc.contract_id = contract.contract_id ) ";
            } else {
                sqlStatement += "  and " +
                        "      exists (select 1 from contractcustomer cc" +
                        "              where cc.contract_id = contract.contract_id and" +
                        "                    cc.customer_link_id = ? and" +
                        "                    cc.enddate > sysdate) ";
            }

            boolean filterOnDescription = containsValue != null && !containsValue.trim().equals("");
            if (filterOnDescription) {
                sqlStatement += " and lower(contract.description) like ?";
            }
            sqlStatement += " order by code  ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, ABSUtil.getABSMaxDate());
            stmt.setDate(index++, ABSUtil.getABSMaxDate());
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(index++, custID);
            // The linkedToCustID parameter is bound only for select 1 and 3; any other value
            // except 2 adds a placeholder that is left unbound.
            if (select == 1) {
                stmt.setLong(index++, linkedToCustID);
            } else if (select == 3) {
                stmt.setLong(index++, linkedToCustID);
            }
            if (filterOnDescription) {
                // The filter is a case-insensitive contains match, for example "Abc" becomes
                // "%abc%". Wildcards typed by the user are not escaped.
                stmt.setString(index++, "%" + containsValue.toLowerCase() + "%");
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows as rows are added.
            contracts = new ArrayList(rs.getFetchSize());

            Contract contract;
            while (rs.next()) {
                int columnIndex = 1;
                long id = rs.getLong(columnIndex++);
                contract = new Contract(id);
                contract.setCode(rs.getString(columnIndex++));
                contract.setDescription(rs.getString(columnIndex++));
                contract.setOwner(rs.getString(columnIndex++));
                contract.setStartDate(rs.getDate(columnIndex++));
                contract.setEndDate(rs.getDate(columnIndex++));
                contract.setTerminationDate(rs.getDate(columnIndex++));
                contracts.add(contract);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Null is returned when an error is handled before the list is created.
        return contracts;
    }


    @Override
    public long getUnique(ContractCustomer po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        ContractCustomer contractCustomer = po;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, INSTALLDATE from CONTRACTCUSTOMER " +
                    "where CONTRACT_ID = ? and CUSTOMER_LINK_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractCustomer.getContractID());
            stmt.setLong(2, contractCustomer.getCustomerID());

            rs = stmt.executeQuery();
            // If several rows match, only the first is used.
            if (!rs.next()) return -1;
            contractCustomer.setID(rs.getLong(1));
            contractCustomer.setStartDate(rs.getDate(2));
            contractCustomer.setEndDate(rs.getDate(3));
            contractCustomer.setSystemUserID(rs.getLong(4));
            contractCustomer.setTimestamp(rs.getTimestamp(5));
            contractCustomer.setInstallDate(rs.getDate(6));
            return contractCustomer.getID();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getParentID(PersistentObject po) {
        ContractCustomer obj = (ContractCustomer) po;
        return obj.getID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        ContractCustomer obj = (ContractCustomer) po;
        return obj.toString();
    }

    /**
     * Maps property names to columns of the contractcustomer alias cc and the contract alias c;
     * unknown names go to the parent mapping.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("code"))
            return "c.CODE";
        if (property.equals("startDate"))
            return "cc.STARTDATE";
        if (property.equals("endDate"))
            return "cc.ENDDATE";
        if (property.equals("contract"))
            return "cc.CONTRACT_ID";
        if (property.equals("customerID"))
            return "cc.CUSTOMER_LINK_ID";
        if (property.equals("installDate"))
            return "cc.INSTALLDATE";
        if (property.equals("wearerQtyControl"))
            return "cc.WEARERQTYCONTROL";
        if (property.equals("cplQtyControl"))
            return "cc.CPLQTYCONTROL";
        return super.getDBColumnByProperty(property);
    }

    @Override
    public ArrayList setContractsCustomerMasterAcc(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        final Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        long sysUserID = getSession().getSysUserProfile().getID();

        ResultSet rs = null;
        ArrayList al = null;
        try {
            try
            {
                String sqlStatement = " select c.contract_id, c.code, c.description , c.startdate, c.signdate  \n" +
                        "        from CONTRACTCUSTOMER cc , contract c \n" +
                        "        where cc.contract_id = c.contract_id  and \n" +
                        "              cc.customer_link_id = ? AND  cc.enddate > ? ";

                // Get First all Contracts from customer before reseting the enddate in CONTRACTCUSTOMER
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customer.getID());
                stmt.setDate(2, inactiveDate);
                rs = stmt.executeQuery();
                al = new ArrayList();
                while (rs.next()) {
                    long id = rs.getLong(1);
                    Contract contract = new Contract(id);
                    contract.setCode(rs.getString(2));
                    contract.setDescription(rs.getString(3));
                    contract.setStartDate(rs.getDate(4));
                    contract.setSignDate(rs.getDate(5));
                    al.add(contract);
                }

                // With nothing to end, the empty list is returned and no update or progress step
                // happens.
                if(al == null || al.size() == 0)
                    return al;

                // Only the statement is closed here; the first result set stays open until the
                // finally block.
                DbUtils.close(stmt);

                // GREATEST keeps the new end date from falling before the link's start date, e.g.
                // start 10 March and inactive 1 March gives end 10 March.
                sqlStatement = "UPDATE CONTRACTCUSTOMER  SET ENDDATE = GREATEST(?, STARTDATE) , SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE CUSTOMER_LINK_ID = ? AND ENDDATE > ?";

                // Update enddate in CONTRACTCUSTOMER now
                stmt = con.prepareStatement(sqlStatement);
                int i = 1;
                stmt.setDate(i++, inactiveDate);
                stmt.setLong(i++, sysUserID);
                stmt.setTimestamp(i++, timeStamp);
                stmt.setLong(i++, customer.getID());
                stmt.setDate(i++, inactiveDate);
                stmt.execute();

                proxyPL.incrementBar();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        catch (Throwable e)
        {

        }
        finally {
            try {
                DbUtils.close(stmt);
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return al;
    }

    @Override
    public void remove(ContractCustomer po) throws ServerArchipelException {
        super.remove(po);
    }
}
