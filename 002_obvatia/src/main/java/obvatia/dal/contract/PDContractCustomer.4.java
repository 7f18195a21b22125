package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Database operations for contract customers: creating, updating, and
 * querying them by contract, customer, and date.
 */
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {

    /**
     * Checks if a customer has any contract assigned to the customer
     * @param customerID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean customerHasContracts = false;
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

        try {
            // The first branch counts only contract links still running after today. The second
            // branch counts any row in contractspercustomer for the customer, with no date
            // condition. A single row from either branch is enough, so UNION ALL is used and only
            // the first row is read.
            String sqlStatement = " select 1 from contractcustomer cc \n" +
                                  "   where cc.customer_link_id = ? and cc.enddate > ? \n" +
                                  "UNION ALL \n" +
                                  " select 2 from contractspercustomer cpc\n" +
                                  "   where cpc.customer_id =  ? ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, currentDate);
            stmt.setLong(3, customerID);
            rs = stmt.executeQuery();
            // Any error is passed to the handler. If the handler returns, the method reports
            // false, the same result as a customer with no contracts.
            if (rs.next())
                customerHasContracts = true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customerHasContracts;
    }

    /**
     * Removes a contract customer
     * @param stmt
     * @param parentID
     * @param po
     * @throws SQLException
     */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractCustomer po) throws SQLException {
		super.remove(stmt, parentID, po);
	}


	/**
	 * Creates a contract customer
	 * @param stmt
	 * @param parentID
	 * @param po
	 * @param sysUserID
	 * @return
	 * @throws SQLException
	 */
    @Override
    public long create(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID) throws SQLException {
        ContractCustomer contractCustomer = po;
        long id = 0;
		try {
            // The id comes from the table's own sequence through getTableNextID. Any failure there
            // becomes an SQLException carrying the localized message, so the caller's insert
            // handling sees it like a statement error.
            id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
        } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        // Parameter 1 is always the new id and the remaining parameters follow in a fixed order.
        // This order must match the column order of the insert statement handed in as stmt.
        stmt.setLong(1, id);
        // The id is written back into the passed object before the insert runs, so the caller sees
        // it even if the insert then fails.
        contractCustomer.setID(id);
        int index = 2;
        stmt.setLong(index++, contractCustomer.getContractID());
        // parentID is stored as the customer link, which makes the customer the parent of this
        // row.
        stmt.setLong(index++, parentID);
        stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
        stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
        stmt.setInt(index++, contractCustomer.getPOValue());
        stmt.setDate(index++, contractCustomer.getExpirationDate());
        stmt.setDate(index++, contractCustomer.getPOStartDate());
        stmt.setDate(index++, contractCustomer.getInstallDate());
        // The boolean quantity-control flags are stored as the strings "Y" and "N".
        stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
        stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
        stmt.execute();
        return id;
    }


    /**
     * Checks if a contract is assigned to different master account than the chosen customer
     * @param contractID
     * @param newCustomerID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public boolean hasDifferentMasterAccount(long contractID, long newCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean hasDiffMasterAccount = false;
        ArrayList customerContractIDs = new ArrayList();

        try {
            // Collects the distinct master accounts of every customer already linked to the
            // contract. A contract with no customers yields an empty list, so the result stays
            // false.
            String sqlStatement = " select distinct c.masteraccount_id\n" +
                                  "  from contractcustomer cc, customer c\n" +
                                  " where cc.customer_link_id = c.customer_id\n" +
                                  "   and cc.contract_id = ? ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();

            while(rs.next()) {
                customerContractIDs.add(Long.valueOf(rs.getLong(1)));
            }

            if (customerContractIDs != null && customerContractIDs.size() > 0) {
                Iterator it = customerContractIDs.iterator();
                while (it.hasNext()) {
                    long customerContractID = ((Long)it.next()).longValue() ;
                    // Any master account id that differs from newCustomerID makes the result true.
                    // The value is compared directly with the customer id passed in, without
                    // looking up that customer's master account.
                    if (customerContractID != newCustomerID)
                        hasDiffMasterAccount = true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasDiffMasterAccount;
    }


    /**
     * Used when the updated PO needs to be saved for the specific contractCustomer
     * @param cc
     * @throws ServerArchipelException
     */
    @Override
    public void updatePO(ContractCustomer cc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement = " update contractcustomer \n" +
                                  "                               set purchaseordernumber = ?,\n" +
                                  "                                   purchaseordervalue  = ?,\n" +
                                  "                                   expirationdate      = ?,\n" +
                                  "                                   postartdate         = ?,\n" +
                                  "                                   enddate             = ?,\n" +
                                  "                                   systemuser_id       = ?,\n" +
                                  "                                   timestamp           = ?\n" +
                                  "                             where contractcustomer_id = ?";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);

            stmt.setString(1, cc.getPurchaseOrderNumber());
            stmt.setInt(2, cc.getPOValue());
            stmt.setDate(3, cc.getExpirationDate());
            stmt.setDate(4, cc.getPOStartDate());
            // Besides the purchase order fields, this also overwrites the link's end date and
            // records the current system user and time.
            stmt.setDate(5, cc.getEndDateCustomerContract());
            stmt.setLong(6, getSysUserID());
            stmt.setTimestamp(7, timestamp);
            stmt.setLong(8, cc.getID());
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Sets the new contractcustomer End date
     * @param contractCustomer
     * @throws ServerArchipelException
     */
    @Override
    public void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update contractcustomer c " +
                           " set c.enddate = ?, " +
                           "systemuser_id = ?, " +
                           "timestamp = ? " +
                           " where c.contractcustomer_id = ? ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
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


    /**
     * Get contract customer by contractID who has a active date
     * @param contractID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<ContractCustomer> getActiveContractCustomerForContractID(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // On any error the handler is called and null is returned instead of a partial list.
        // Callers must tell null apart from an empty list, which means no active customers.
        ArrayList<ContractCustomer> contractCustomers = new ArrayList();
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            String sqlStatement = "  \tselect cc.contractcustomer_id, cc.enddate, cc.startdate " +
                                  "   \tfrom contractcustomer cc " +
                                  "    where cc.contract_id = ? " +
                                  "      and cc.startdate <= ?  " +
                                  "\t\t and cc.enddate > ? ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setDate(2, currentDate);
            stmt.setDate(3, currentDate);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                cc.setEndDate(rs.getDate(index++));
                cc.setStartDate(rs.getDate(index++));
                contractCustomers.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            contractCustomers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;

    }


    /**
     * Return all customers for contract that has an end date after the contract's End date
     * @param contractID
     * @param contractEndDateLong
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<ContractCustomer> getContractCustomerForContractIDAndEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<ContractCustomer> contractCustomers = new ArrayList();
        Date contractEndDate = ABSUtil.fromLongToDate(contractEndDateLong);
        try {
            String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
                                  "   \tfrom contractcustomer cc " +
                                  "    where cc.contract_id = ?  " +
                                  "\t\t and cc.enddate > ? ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setDate(2, contractEndDate);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                cc.setCustomerID(rs.getLong(index++));
                cc.setEndDate(rs.getDate(index++));
                cc.setStartDate(rs.getDate(index++));
                contractCustomers.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            contractCustomers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;

    }

     /**
      * Return all customers for contract that has an end date equals or after the contract's termination date
      * @param contractID
      * @param contractTerminationDateLong
      * @return
      * @throws ServerArchipelException
      */
     @Override
     public ArrayList<ContractCustomer> getContractCustomerForContractIDAndTerminationDate(long contractID, long contractTerminationDateLong) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;

         ArrayList<ContractCustomer> contractCustomers = new ArrayList();
         Date contractEndDate = ABSUtil.fromLongToDate(contractTerminationDateLong);
         try {
             String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
                                   "   \tfrom contractcustomer cc " +
                                   "    where cc.contract_id = ?  " +
                                   "\t\t and cc.enddate >= ? ";
             stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
             stmt.setLong(1, contractID);
             stmt.setDate(2, contractEndDate);
             rs = stmt.executeQuery();

             while (rs.next()) {
                 int index = 1;
                 ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                 cc.setCustomerID(rs.getLong(index++));
                 cc.setEndDate(rs.getDate(index++));
                 cc.setStartDate(rs.getDate(index++));
                 contractCustomers.add(cc);
             }
         } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
             contractCustomers = null;
         } finally {
             DbUtils.close(rs, stmt);
         }
         return contractCustomers;

     }

    /**
     * If a contract has it's date extended, then all contractcustomers for this contract should follow the contract new end date
     * but need to keep their individual start dates
     * @param contractID
     * @param contractEndDateLong
     * @param newEndDateLong
     * @throws ServerArchipelException
     */
    @Override
    public void updateContractCustomersForExtendedContract(long contractID, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            Date newEndDate = ABSUtil.fromLongToDate(newEndDateLong);
            // Only customers active today are touched: start date on or before today and end date
            // after today. Customers that already ended or have not started yet keep their dates.
            ArrayList<ContractCustomer> contractCustomers = getActiveContractCustomerForContractID(contractID);
            // Only rows whose end date is on or after the old contract end date move. Of those,
            // only rows ending before the new end date, or ending exactly on the ABS max date, are
            // rewritten. Rows already ending past the new date and not on the max date keep their
            // end date.
            sqlStatement = "\tupdate contractcustomer cc " +
                           " \tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +
                           "  where cc.contractcustomer_id = ? " +
                           " \tand cc.enddate >= ? " +
                           " \tand (cc.enddate < ? or cc.enddate = ?) ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
            // Each row is updated with its own bound values because the clamped end date depends
            // on that row's start date. The statement is prepared once and reused for every row.
            Iterator<ContractCustomer> iterator = contractCustomers.iterator();
            while (iterator.hasNext()) {
                ContractCustomer cc = iterator.next();
                int index = 1;
                // if the new date is earlier than the start date, set it to the start date
                stmt.setDate(index++, ABSUtil.compareSQLDates(newEndDate, cc.getStartDate()) >= 0 ? newEndDate : cc.getStartDate());
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(index++, cc.getID());
                // where enddate >= the old contract end date
                stmt.setDate(index++, ABSUtil.fromLongToDate(contractEndDateLong));
                // and end date earlier than the new end date, or equal to the max date
                stmt.setDate(index++, ABSUtil.compareSQLDates(newEndDate, cc.getStartDate()) >= 0 ? newEndDate : cc.getStartDate());
                // Rows ending on the max date are included, so open-ended customers are pulled to
                // the new contract end date as well.
                stmt.setDate(index++, ABSUtil.getABSMaxDate());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * If a contract is terminated, then we have to terminate all all contractcustomers for this contract
     * @param contractID
     * @param newTerminationDateLong
     * @throws ServerArchipelException
     */
    @Override
    public void updateContractCustomersForTerminatedContract(long contractID, long newTerminationDateLong) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {

            Date newTerminationDate   = ABSUtil.fromLongToDate (newTerminationDateLong);
            // As with extension, only customers active today are considered, so those already
            // expired or starting later are left unchanged.
            ArrayList<ContractCustomer> contractCustomers  = getActiveContractCustomerForContractID(contractID);

            // Only rows ending on or after the termination date are shortened. A row that already
            // ends earlier keeps its own earlier end date.
            sqlStatement = "\tupdate contractcustomer cc " +
                           " \tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +
                           "  where cc.contractcustomer_id = ? " +
                           " \tand cc.enddate >= ? ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);

            for (Iterator iterator = contractCustomers.iterator(); iterator.hasNext();) {
                ContractCustomer cc = (ContractCustomer) iterator.next();
                int index = 1;
                // if the new date is earlier than the start date, set it to the start date
                stmt.setDate(index++, ABSUtil.compareSQLDates(newTerminationDate, cc.getStartDate()) >= 0 ? newTerminationDate : cc.getStartDate());
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(index++, cc.getID());
                // where enddate >= the new termination date
                stmt.setDate(index++, newTerminationDate);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Gets the contract customer for the given contract
     * @param contractID
     * @param isShowOnlyActive
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<ContractCustomer> getContractCustomerForContractID(long contractID, boolean isShowOnlyActive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<ContractCustomer> contractCustomers = new ArrayList();
        try {
            // Returns null on error, like the other list queries.
            String sqlStatement = " select cc.contractcustomer_id, cc.customer_link_id, c.customernumber, c.name, cc.startdate, cc.enddate, cc.systemuser_id, cc.timestamp " +
                                  "  from contractcustomer cc, customer c " +
                                  " where cc.contract_id = ? " +
                                  "  and cc.customer_link_id = c.customer_id ";
            // The date filter and its second parameter are added together; binding parameter 2
            // without the extra clause would fail.
            if (isShowOnlyActive)
                sqlStatement = sqlStatement + "  and cc.enddate > ? ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);

            if (isShowOnlyActive)
                stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                cc.setCustomerID(rs.getLong(index++));
                cc.setCustomer(new Customer(cc.getCustomerID()));
                cc.getCustomer().setNumber(rs.getLong(index++));
                cc.getCustomer().setName(rs.getString(index++));
                cc.setStartDate(rs.getDate(index++));
                cc.setEndDate(rs.getDate(index++));
                cc.setSystemUserID(rs.getLong(index++));
                cc.setTimestamp(rs.getTimestamp(index++));
                contractCustomers.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            contractCustomers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;
    }

    /**
     * Used to get the ContractCustomer collection for the given contractID and period, also the corresponding brand and qm group
     * @throws ServerArchipelException
     */


    @Override
    public ArrayList<ContractCustomer> getContractCustomerCollectionForCombo(long contractID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<ContractCustomer> contractCustomers = new ArrayList();
        try {
            // left outer joins keep contract customers that have no brand or qm group
             String sqlStatement = " select cc.contractcustomer_id, cc.customer_link_id, c.customernumber, c.name, cc.contract_id, cc.startdate, cc.enddate, cc.systemuser_id, cc.timestamp, cb.code, cb.description, cq.code, cq.description " +
                                  " \tfrom contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id\n" +
                                  "                            left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                                  " left outer join contractcustomerqmgroup ccq on  cc.contractcustomer_id = ccq.contractcustomer_id \n" +
                                  "      \t\t\t\t\t\t\t\t\t\t\t left outer join contractqmgroup cq on ccq.CONTRACTQMGROUP_ID = cq.CONTRACTQMGROUP_ID " +
                                  ", customer c " +
                                  "  where cc.contract_id = ?  " +
                                  "\t and cc.startdate <= ?  " +
                                  "\t and cc.enddate >= ?  " +
                                  "\t and cc.customer_link_id = c.customer_id ";
            stmt = (PreparedStatement)con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setDate(2, ABSUtil.fromLongToDate(cpoStartDateLong));
            stmt.setDate(3, ABSUtil.fromLongToDate(cpoEndDateLong));
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                long customerID = rs.getLong(index++);
                cc.setCustomerID(customerID);
                cc.setCustomer(new Customer(customerID));
                cc.getCustomer().setNumber(rs.getLong(index++));
                cc.getCustomer().setName(rs.getString(index++));
                long cotractID = rs.getLong(index++);
                cc.setContractID(cotractID);
                cc.setContract(new Contract(cotractID));
                // The dates are read into the customer-contract start and end fields here, not the
                // plain start and end date fields used by the other queries.
                cc.setStartDateCustomerContract(rs.getDate(index++));
                cc.setEndDateCustomerContract(rs.getDate(index++));
                cc.setSystemUserID(rs.getLong(index++));
                cc.setTimestamp(rs.getTimestamp(index++));
                cc.setBrandCode(rs.getString(index++));
                cc.setBrandDescription(rs.getString(index++));
                cc.setQmCode(rs.getString(index++));
                cc.setQmDescription(rs.getString(index++));
                contractCustomers.add(cc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            contractCustomers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;
    }

}
