package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListUserGroup;
import obvatia.bl.customer.PriceUpdates;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDGeneralPriceList extends PersistenceDelegate<GeneralPriceList> implements IPDGeneralPriceList {

    /**
     * Delegate for customer price-list rows. actionsBeforeStorePO calls it with the old and the
     * new default ID to move customers from the previous default type-9 list to the one being
     * stored.
     */
    private IPDPriceListPerCustomer pdPriceListPerCustomer;


    /**
     * Fills the four SQL templates inherited from PersistenceDelegate. createOrStore and loadInfo
     * bind and read these by position, so adding or moving a column here means changing those
     * methods in the same way.
     */
    public PDGeneralPriceList() {
        // Eighteen columns with the ID first, and getParams(18) supplies the matching value list.
        // createOrStore binds the ID it draws from getTableNextID at position 1 and the other
        // seventeen values in this order, ending with SALESVOLUMEPRICE and then DEFAULTPRICELIST.
        CREATE =
                "insert into GENERALPRICELIST "
                + "(GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE,"
                + "PRICEINDEXCODE, CURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP, USAGE, USERGROUP_ID, AUTHORISED_ID,"
                + "AUTHORISEDTIMESTAMP, CHAIN_ID, PRICEUPDATELOCKDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST) values ("
                + getParams(18) + ")";
        // Sets the same seventeen non-key columns as CREATE, in the same order, and takes the key
        // in the WHERE clause. On store, createOrStore leaves out the leading ID and binds it
        // last, so both statements share one bind sequence.
        STORE =
                "update GENERALPRICELIST set "
                + "PRICETYPE = ?, CODE = ?, DESCRIPTION = ?, ACTIVE = ?, "
                + "AUTOPRICEUPDATE = ?, PRICEINDEXCODE = ?, CURRENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
                + "USAGE = ?, USERGROUP_ID = ?, AUTHORISED_ID = ?, AUTHORISEDTIMESTAMP = ?, "
                + "CHAIN_ID = ?, PRICEUPDATELOCKDATE = ?, SALESVOLUMEPRICE = ?, DEFAULTPRICELIST = ?"
                + "where GENERALPRICELIST_ID = ? ";
        // Unlike CREATE and STORE, DEFAULTPRICELIST comes before SALESVOLUMEPRICE here, and
        // loadInfo reads them in this order. The key is selected as column 1, but loadInfo skips
        // it because the object already carries its ID.
        LOAD =
                "select GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, "
                + "PRICEINDEXCODE, CURRENCY_ID, SYSTEMUSER_ID, TIMESTAMP, USAGE, USERGROUP_ID, AUTHORISED_ID,"
                + "AUTHORISEDTIMESTAMP, CHAIN_ID, PRICEUPDATELOCKDATE, DEFAULTPRICELIST, SALESVOLUMEPRICE "
                + "from GENERALPRICELIST "
                + "where GENERALPRICELIST_ID = ? ";
        // The statement touches only the GENERALPRICELIST row with the given key.
        REMOVE =
                "delete from GENERALPRICELIST where GENERALPRICELIST_ID = ? ";
    }

    /**
     * With the EASYCARE module, storing a type-9 price list flagged as default moves the customers
     * of the current default list over to this one. Any other type, a non-default flag or a
     * missing module returns at once. The lookup needs the previous default to be still flagged.
     * Once updateDefaultPriceList has run for this list, the only type-9 row flagged 'Y' is this
     * one, so old_id would equal its ID and no customers would move.
     */
    @Override
    protected void actionsBeforeStorePO(GeneralPriceList obj) throws ServerArchipelException {
        if (this.hasEasyCare()) {
            GeneralPriceList gpl = obj;
            // Both conditions must hold. A type-9 list stored with the default flag off, or a
            // default list of another type, changes no customer assignments.
            if (gpl.getPriceType() != 9 || !gpl.isDefaultPriceList())
                return;
            // nothing to do if this price list already is the default one
            long old_id = getDefaultGeneralPriceList();
            // getDefaultGeneralPriceList returns -1 when no type-9 list is flagged, so the first
            // default list still reaches the call below with -1 as the old ID.
            if (old_id == gpl.getID())
                return;
            // switch the customers from the previous default price list to this one
            pdPriceListPerCustomer.changeDefaultGeneralPriceList(old_id, gpl.getID());
        }
    }

    /**
     * Runs after both create and store, since actionsAfterCreatePO delegates here. Price lines are
     * stored on every call. The default flag is set again only with EASYCARE. User-group links are
     * stored only with the PRICELISTUSERGROUPACCESS module and a non-null list, so a null list
     * leaves the stored links untouched by this method.
     */
    @Override
    public void actionsAfterStorePO(GeneralPriceList obj) throws ServerArchipelException {
        GeneralPriceList gpl = obj;
        // genericStoreAll gets the parent ID. On create this is the ID that createOrStore has just
        // drawn and written back into the object, which is why this step comes after the row is
        // written.
        genericStoreAll(gpl.getID(), gpl.getPriceLines());
        // Rewrites DEFAULTPRICELIST across all type-9 lists so that only this one keeps 'Y'. It
        // also runs when the list was already the default, and then the end state does not change.
        if (this.hasEasyCare() && gpl.isDefaultPriceList())
            this.updateDefaultPriceList(gpl.getID(), true);
        // store usergroups
        if (this.hasPriceListUserGroupAccess() && gpl.getAllUserGroupsPerPriceList() != null)
            genericStoreAll(gpl.getID(), gpl.getAllUserGroupsPerPriceList());
    }

    /**
     * Creation needs the same follow-up as an update: price lines, the default flag and user
     * groups.
     */
    @Override
    public void actionsAfterCreatePO(GeneralPriceList obj) throws ServerArchipelException {
        actionsAfterStorePO(obj);
    }

    /**
     * Loads the price lists that match the criteria, joined to CURRENCY so that the criteria can
     * use currency columns. Three fields are handled here instead of by getSQLWhere. chainIdOrNull
     * keeps lists with no chain or with the given chain. loadcontractpricelist = "N" skips the
     * contract price-list query for each row. currentUserGroup keeps lists linked to that user
     * group. Each field is removed from the criteria once handled, so the caller's
     * SelectionCriteria comes back changed.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // By default each row's contract price list is loaded, which costs one extra query per
        // row.
        boolean loadContractPriceList = true;
        // Cache for this call only, keyed by currency ID, so each distinct currency is loaded
        // once. For example, 50 lists in 2 currencies cost 2 genericLoadInfo calls, and lists with
        // the same currency share one Currency instance.
        HashMap<Long, Currency> currencies = new HashMap<>();
        try {
            String sqlStatement = "SELECT A.GENERALPRICELIST_ID, A.PRICETYPE, A.CODE, A.DESCRIPTION, A.ACTIVE, A.AUTOPRICEUPDATE, "
                    + "A.PRICEINDEXCODE, A.CURRENCY_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.USAGE, A.USERGROUP_ID, A.AUTHORISED_ID, "
                    + "A.AUTHORISEDTIMESTAMP , A.CHAIN_ID, A.PRICEUPDATELOCKDATE, A.DEFAULTPRICELIST "
                    + "FROM GENERALPRICELIST A, CURRENCY B "
                    + "WHERE A.CURRENCY_ID = B.CURRENCY_ID ";
            // -1 and false mean no chain filter. They change only when the criteria carry
            // chainIdOrNull.
            long chainId = -1;
            boolean filterOnChain = false;
            // check if there is criterion for chain
            SelectionCriteria.ConditionObject co = sc.getConditionForField("chainIdOrNull");
            if (co != null) {
                chainId = (Long) co.value;
                // This placeholder is bound first below, because its text is appended before any
                // other condition.
                sqlStatement += "\n   and (a.chain_id is null or a.chain_id = ?) ";
                // Removed so that getSQLWhere does not see it. The other fields handled in this
                // method are removed the same way.
                sc.removeCondition(co);
                filterOnChain = true;
            }
            co = sc.getConditionForField("loadcontractpricelist");
            if (co != null) {
                // Any value other than "N" keeps the default of loading contract price lists.
                if ("N".equals((String) co.value))
                    loadContractPriceList = false;
                sc.removeCondition(co);
            }
            long currentUserGroupID = -1;
            if (sc != null) {
                co = sc.getConditionForField("currentUserGroup");
                if (co != null) {
                    currentUserGroupID = (Long) co.value;
                    // A value of -1 removes the condition without adding a filter.
                    if (currentUserGroupID > -1) {
                        sqlStatement += " AND EXISTS (SELECT 1 FROM PRICELISTUSERGROUP PLUG WHERE PLUG.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID AND PLUG.USERGROUP_ID = ?)";
                    }
                    sc.removeCondition(co);
                }
            }
            // Renders the remaining conditions, or null when nothing is left to filter on.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);

            // Binds in the order the fragments were appended: chain, then user group, then the
            // generic criteria from the next free position. With both filters set, for example,
            // the criteria start at position 3.
            int idx = 1;
            if (filterOnChain)
                stmt.setLong(idx++, chainId);
            if (currentUserGroupID > 0)
                stmt.setLong(idx++, currentUserGroupID);
            if (sqlWhere != null)
                doBindVariables(idx, stmt, sc);
            rs = stmt.executeQuery();
            // getFetchSize only sets the initial capacity, and the list grows as rows arrive.
            al = new ArrayList(rs.getFetchSize());
            idx = 1;
            long id = 0;
            // Columns are read by position and must follow the SELECT list above, so idx is reset
            // for each row. SALESVOLUMEPRICE is not selected, so that flag keeps whatever value
            // new GeneralPriceList(id) gives it.
            while (rs.next()) {
                idx = 1;
                id = rs.getLong(idx++);
                GeneralPriceList generalpricelist = new GeneralPriceList(id);
                generalpricelist.setPriceType(rs.getShort(idx++));
                generalpricelist.setCode(rs.getString(idx++));
                generalpricelist.setDescription(rs.getString(idx++));
                // ACTIVE and AUTOPRICEUPDATE map 'Y' to true and any other text to false.
                generalpricelist.setActive((rs.getString(idx++).equals("Y") ? true : false));
                generalpricelist.setAutoPriceUpdate((rs.getString(idx++).equals("Y") ? true : false));
                generalpricelist.setPriceIndexCode(rs.getString(idx++));
                generalpricelist.setCurrency(new Currency(rs.getLong(idx++)));
                generalpricelist.setSystemUserID(rs.getLong(idx++));
                generalpricelist.setTimestamp(rs.getTimestamp(idx++));
                generalpricelist.setUsage(rs.getInt(idx++));

                // The nullable foreign keys check wasNull after getLong, because getLong returns 0
                // for SQL NULL. A NULL user group, authorised user or chain becomes a null
                // reference instead of an object with ID 0.
                id = rs.getLong(idx++);
                if (rs.wasNull())
                    generalpricelist.setUserGroup(null);
                else
                    generalpricelist.setUserGroup(new UserGroup(id));

                id = rs.getLong(idx++);
                if (rs.wasNull())
                    generalpricelist.setAuthorisedUser(null);
                else
                    generalpricelist.setAuthorisedUser(new SysUserProfile(id));

                generalpricelist.setAuthorisedTimestamp(rs.getTimestamp(idx++));

                id = rs.getLong(idx++);
                if (rs.wasNull())
                    generalpricelist.setChain(null);
                else
                    generalpricelist.setChain(new Chain(id));

                generalpricelist.setPriceUpdateLockDate(rs.getDate(idx++));
                // DEFAULTPRICELIST is compared with "Y".equals, so NULL reads as false.
                generalpricelist.setDefaultPriceList("Y".equals(rs.getString(idx++)));

                // Passing -1 as the contract means no contract filter. The contract price list
                // with the latest start date is attached, or null when the list is on no contract.
                if (loadContractPriceList)
                    generalpricelist.setContractPriceList(getContractPriceList(generalpricelist.getID(), -1));

                // Replaces the Currency built from the row's ID with the cached, fully loaded one.
                if (!currencies.containsKey(generalpricelist.getCurrency().getID())) {
                    genericLoadInfo(generalpricelist.getCurrency());
                    currencies.put(generalpricelist.getCurrency().getID(), generalpricelist.getCurrency());
                }
                generalpricelist.setCurrency(currencies.get(generalpricelist.getCurrency().getID()));

                al.add(generalpricelist);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // al is still null if an SQLException was handled before the query ran.
        return al;
    }

    /**
     * Load collection for grid already converted into DTO
     *
     * @param visibleColumnsSpecification - specification for visible columns
     * @param c                           - selection criteria
     * @return - collection of DTOs for this grid
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollectionForGrid(String visibleColumnsSpecification, SelectionCriteria c) throws ServerArchipelException {
        // Builds the grid rows through GeneralPDPriceListHelper, passing it this delegate and the
        // current session. The choice of columns and the conversion to DTOs happen there.
        return (new GeneralPDPriceListHelper()).dynamicGetCollection(visibleColumnsSpecification, c, this, getSession());
    }

    /**
     * Returns a collection of GeneralPriceList objects sensitive to CONTRACTUSAGE, CUSTOMERID, CUSTALLOWSOTHERPRICELISTS
     * for master account management issue
     *
     * @param sc - selection criteria to use in creating the collection
     * @return - collection of GeneralPriceList objects sensitive to CONTRACTUSAGE, CUSTOMERID, CUSTALLOWSOTHERPRICELISTS
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollectionForCombo_MAManagement(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // customerID, masterAccountID and custAllowsOtherPriceLists are read from the criteria
        // only when contractUsage is 1. Otherwise they keep these defaults.
        long customerID = 0;
        long masterAccountID = 0;
        boolean custAllowsOtherPriceLists = false;
        int contractUsage = 0;
        String sqlStatementB = "";

        // Today's date from the JVM clock. It is bound twice below, so contract customers and
        // contract price lists that end on or before today are left out.
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

        try {
            // Fifteen shared columns, with the lock date as column 15. The contract branch adds
            // ten real columns and the non-contract branch adds ten constants, so the reader uses
            // the same positions for both.
            String sqlColumns = " SELECT A.GENERALPRICELIST_ID, A.PRICETYPE, A.CODE, A.DESCRIPTION, A.ACTIVE, A.AUTOPRICEUPDATE, "
                    + "A.PRICEINDEXCODE, A.CURRENCY_ID, \n" +
                    "A.SYSTEMUSER_ID, A.TIMESTAMP, A.USAGE, A.USERGROUP_ID, A.AUTHORISED_ID, A.AUTHORISEDTIMESTAMP, priceUpdateLockDate \n ";
            String sqlTables = " FROM GENERALPRICELIST A, CURRENCY B ";
            String sqlWhereClause = " WHERE A.CURRENCY_ID = B.CURRENCY_ID ";
            // check contractUsage value
            SelectionCriteria.ConditionObject co = sc.getConditionForField("contractUsage");
            // contractUsage chooses the query. A value of 1 lists the customer's contract price
            // lists, plus free lists when allowed. A value of 0 lists only lists that are not
            // attached to any contract. When the field is absent it stays 0.
            if (co != null) {
                contractUsage = ((Integer) co.value).intValue();
                sc.removeCondition(co);
            }
            long chainId = -1;
            boolean addChainSelection = false;
            // check if chain filter was set
            co = sc.getConditionForField("chainIdOrNull");
            if (co != null) {
                chainId = (Long) co.value;
                addChainSelection = true;
                sc.removeCondition(co);
            }
            // The chain fragment goes into sqlWhereClause, which both UNION branches reuse. Its
            // placeholder therefore appears once in each branch and is bound once for each branch
            // below.
            if (addChainSelection) {
                sqlWhereClause += "\n" +
                        "   and (a.chain_id is null or a.chain_id = ?) ";
            }

            long currentUserGroupID = -1;
            if (sc != null) {
                co = sc.getConditionForField("currentUserGroup");
                if (co != null) {
                    currentUserGroupID = (Long) co.value;
                    // Like the chain filter, this fragment is repeated in both branches when
                    // custAllowsOtherPriceLists is set.
                    if (currentUserGroupID > -1) {
                        sqlWhereClause += " AND EXISTS (SELECT 1 FROM PRICELISTUSERGROUP PLUG WHERE PLUG.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID AND PLUG.USERGROUP_ID = ?)";
                    }
                    sc.removeCondition(co);
                }
            }

            // With contractUsage 1, the customer, master account and custAllowsOtherPriceLists
            // fields are read and removed. They shape the SQL instead of filtering on a column.
            if (contractUsage == 1) {
                co = sc.getConditionForField("customerID");
                if (co != null) {
                    customerID = ((Long) co.value).longValue();
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("masterAccountID");
                if (co != null) {
                    masterAccountID = ((Long) co.value).longValue();
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("custAllowsOtherPriceLists");
                if (co != null) {
                    custAllowsOtherPriceLists = ((Boolean) co.value).booleanValue();
                    sc.removeCondition(co);
                }

                // Rendered only after the special fields are removed. The rendered text also goes
                // into sqlWhereClause, so it is repeated in the UNION branch, which is why
                // doBindVariables can run twice below.
                String sqlWhere = getSQLWhere(sc);
                if (sqlWhere != null)
                    sqlWhereClause = sqlWhereClause + " AND " + sqlWhere;

                // first construct SQL statement for pricelists that were already selected for contracts
                String sqlStatement = sqlColumns +
                        ", CPL.CONTRACTPRICELIST_ID, CPL.AGREED, CC.CONTRACT_ID, CONTRACTCUSTOMER_ID, CC.STARTDATE, CC.ENDDATE, " +
                        " C.CODE, C.DESCRIPTION, C.terminationdate " +
                        (((masterAccountID > 0) && (masterAccountID != customerID)) ?
                                ", (SELECT CC_MA.CONTRACT_ID FROM CONTRACTCUSTOMER CC_MA WHERE CC_MA.CUSTOMER_LINK_ID = ? AND CC_MA.CONTRACT_ID = C.CONTRACT_ID) " :
                                ", CC.CONTRACT_ID ")
                        + sqlTables +
                        ", CONTRACTPRICELIST CPL, CONTRACTCUSTOMER CC, CONTRACT C \n " +
                        sqlWhereClause + " AND A.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID AND\n" +
                        "CPL.CONTRACT_ID = CC.CONTRACT_ID AND\n" +
                        "C.CONTRACT_ID = CC.CONTRACT_ID AND\n" +
                        "CC.CUSTOMER_LINK_ID = ? AND\n" +
                        "CC.ENDDATE > ? AND\n" +
                        "CPL.ENDDATE > ? \n ";

                // if customer allows other price lists, also select all pricelists that are not selected for contracts
                if (custAllowsOtherPriceLists) {
                    // UNION ALL keeps every row of both branches. The branches cannot overlap,
                    // because the second one excludes every list that has any contract price list,
                    // while the first one contains only such lists.
                    sqlStatement += " UNION ALL \n ";
                    // The ten constants line up with the contract columns of the first branch. -1
                    // fills the contract price list, contract, contract customer and
                    // master-account columns. null fills agreed, the two customer dates and the
                    // contract code, description and termination date. The reader treats -1 in
                    // column 16 as no contract.
                    sqlStatementB = sqlColumns +
                            ", -1, null, -1, -1, null, null, null, null, null, -1 " +
                            sqlTables + sqlWhereClause +
                            " AND not exists (select CP.CONTRACTPRICELIST_ID FROM CONTRACTPRICELIST CP WHERE CP.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID )";
                    sqlStatement += sqlStatementB;
                }

                // Placeholders come in text order. The master-account subselect in the column list
                // is first, then the WHERE of the contract branch (chain, user group, criteria,
                // customer, two dates), then the WHERE of the UNION branch.
                stmt = con.prepareStatement(sqlStatement);
                int positionToBindVar = 1;
                // The subselect is in the text only when the master account differs from the
                // customer, and the same test decides this bind.
                if ((masterAccountID > 0) && (masterAccountID != customerID))
                    stmt.setLong(positionToBindVar++, masterAccountID);
                if (addChainSelection)
                    stmt.setLong(positionToBindVar++, chainId);
                if (currentUserGroupID > 0)
                    stmt.setLong(positionToBindVar++, currentUserGroupID);
                // noOfExtraConditions is the first criteria position, and the customer position is
                // computed from it without using doBindVariables' result. The arithmetic counts
                // one placeholder for each remaining condition. For example, master account, chain
                // and user group at 1 to 3 give 4. With two criteria at 4 and 5, the customer goes
                // to 2 + 4 = 6 and the dates to 7 and 8.
                int noOfExtraConditions = positionToBindVar;
                if (sqlWhere != null)
                    doBindVariables(positionToBindVar, stmt, sc);
                positionToBindVar = sc.getNoConditions() + noOfExtraConditions;
                // The customer and today's date, twice, fill the CC.CUSTOMER_LINK_ID, CC.ENDDATE
                // and CPL.ENDDATE placeholders of the contract branch. Both end dates must be
                // strictly after today.
                stmt.setLong(positionToBindVar++, customerID);
                stmt.setDate(positionToBindVar++, today);
                stmt.setDate(positionToBindVar++, today);
                // Binds the placeholders of the UNION ALL branch in the order they appear in its
                // WHERE text. The chain value comes first, then the user group, then the same
                // criteria again.
                if (custAllowsOtherPriceLists) {
                    if (addChainSelection)
                        stmt.setLong(positionToBindVar++, chainId);
                    if (currentUserGroupID > 0)
                        stmt.setLong(positionToBindVar++, currentUserGroupID);
                    // doBindVariables is the last bind here, so the position after it is not
                    // needed.
                    if (sqlWhere != null)
                        doBindVariables(positionToBindVar, stmt, sc);
                }

            } else if (contractUsage == 0) {

                // add where clause
                String sqlWhere = getSQLWhere(sc);
                if (sqlWhere != null)
                    sqlWhereClause += " AND " + sqlWhere;

                // select all pricelists that are not selected for contracts
                sqlStatementB = sqlColumns +
                        ", -1, null, -1, -1, null, null, null, null, null, -1 " +
                        sqlTables + sqlWhereClause +
                        " AND not exists (select CP.CONTRACTPRICELIST_ID FROM CONTRACTPRICELIST CP WHERE CP.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID )";

                // Only the non-contract branch runs. Its placeholders start with chain and user
                // group, then the criteria, and there is no customer or date to bind.
                stmt = con.prepareStatement(sqlStatementB);
                int positionToBindVar = 1;
                if (addChainSelection)
                    stmt.setLong(positionToBindVar++, chainId);
                if (currentUserGroupID > 0)
                    stmt.setLong(positionToBindVar++, currentUserGroupID);
                if (sqlWhere != null)
                    doBindVariables(positionToBindVar, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            // Rows from both branches share one layout. The first 15 columns map the price list
            // itself, and column 16 decides whether a contract price list is attached.
            while (rs.next()) {
                long id = rs.getLong(1);
                GeneralPriceList generalpricelist = new GeneralPriceList(id);
                generalpricelist.setPriceType(rs.getShort(2));
                generalpricelist.setCode(rs.getString(3));
                generalpricelist.setDescription(rs.getString(4));
                generalpricelist.setActive((rs.getString(5).equals("Y") ? true : false));
                generalpricelist.setAutoPriceUpdate((rs.getString(6).equals("Y") ? true : false));
                generalpricelist.setPriceIndexCode(rs.getString(7));
                generalpricelist.setCurrency(new Currency(rs.getLong(8)));
                generalpricelist.setSystemUserID(rs.getLong(9));
                generalpricelist.setTimestamp(rs.getTimestamp(10));
                generalpricelist.setUsage(rs.getInt(11));

                id = rs.getLong(12);
                if (rs.wasNull())
                    generalpricelist.setUserGroup(null);
                else
                    generalpricelist.setUserGroup(new UserGroup(id));

                id = rs.getLong(13);
                if (rs.wasNull())
                    generalpricelist.setAuthorisedUser(null);
                else
                    generalpricelist.setAuthorisedUser(new SysUserProfile(id));

                generalpricelist.setAuthorisedTimestamp(rs.getTimestamp(14));
                // idx continues from 15 so that the contract columns after it can be skipped
                // depending on the data.
                int idx = 15;
                generalpricelist.setPriceUpdateLockDate(rs.getDate(idx++));
                long contractPriceList = rs.getLong(idx++);
                // -1 is what the non-contract branch returns, so those rows get no contract price
                // list. A real ID leads to reading agreed (column 17), contract (18) and contract
                // customer (19).
                if (!rs.wasNull() && contractPriceList > -1) {
                    generalpricelist.setContractPriceList(new ContractPriceList(contractPriceList));
                    // AGREED is read with equals, so it must be non-null on rows that carry a real
                    // contract price list.
                    generalpricelist.getContractPriceList().setAgreed(rs.getString(idx++).equals("Y"));
                    generalpricelist.getContractPriceList().setContract(new Contract(rs.getLong(idx++)));
                    generalpricelist.getContractPriceList().setContractCustomer(new ContractCustomer(rs.getLong(idx++)));
                    // wasNull here refers to column 19. A NULL contract customer drops the object
                    // and skips its dates in columns 20 and 21, so idx still points at the
                    // contract code.
                    if (rs.wasNull()) {
                        generalpricelist.getContractPriceList().setContractCustomer(null);
                        idx++;
                        idx++;
                    } else {
                        generalpricelist.getContractPriceList().getContractCustomer().setStartDate(rs.getDate(idx++));
                        generalpricelist.getContractPriceList().getContractCustomer().setEndDate(rs.getDate(idx++));
                    }
                    generalpricelist.getContractPriceList().getContract().setCode(rs.getString(idx++));
                    generalpricelist.getContractPriceList().getContract().setDescription(rs.getString(idx++));
                    generalpricelist.getContractPriceList().getContract().setTerminationDate(rs.getDate(idx++));
                    // Column 25 exists in both layouts but is read only in the master-account
                    // case. Its subselect gives the contract ID when the master account is also a
                    // contract customer on that contract, and NULL otherwise. When the customer is
                    // its own master account, the flag is set without reading.
                    if ((masterAccountID > 0) && (masterAccountID != customerID)) {
                        long idContractMA = rs.getLong(idx++);
                        if ((idContractMA > 0) && !rs.wasNull()) {
                            generalpricelist.getContractPriceList().getContract().setContractAlsoForMasterAccount(true);
                        }
                    } else if ((masterAccountID > 0) && (masterAccountID == customerID)) {
                        generalpricelist.getContractPriceList().getContract().setContractAlsoForMasterAccount(true);
                    }
                } else
                    generalpricelist.setContractPriceList(null);
                al.add(generalpricelist);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Null if an exception was handled before the query returned.
        return al;
    }

    /**
     * Returns the contract price list of the given general price list with the latest start date,
     * or null when there is none. A contractID above zero limits the search to that contract,
     * while 0 or -1 searches all contracts. Only the first row after the descending sort is used,
     * so with two contracts the link that started more recently wins.
     */
    @Override
    public ContractPriceList getContractPriceList(long generalPriceListID, long contractID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContractPriceList cpl = null;
        try {
            String sqlStatement = "select CPL.CONTRACTPRICELIST_ID,\r\n" + "       CPL.CONTRACT_ID,\r\n"
                    + "       CPL.STARTDATE,\r\n" + "       CPL.ENDDATE,\r\n" + "       CPL.AGREED,\r\n"
                    + "       C.CODE,\r\n" + "       C.DESCRIPTION,\r\n" + "       CPL.SYSTEMUSER_ID,\r\n"
                    + "       CPL.TIMESTAMP,\r\n" + "       C.ALLOWNOTAGREEDPRICELISTS\r\n"
                    + "  from CONTRACTPRICELIST CPL, CONTRACT C\r\n" + " where CPL.GENERALPRICELIST_ID = ?\r\n"
                    + "   and CPL.CONTRACT_ID = C.CONTRACT_ID\r\n";
            if (contractID > 0)
                sqlStatement += "and C.CONTRACT_ID = ?\r\n";
            sqlStatement += "order by CPL.STARTDATE desc\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, generalPriceListID);
            if (contractID > 0)
                stmt.setLong(idx++, contractID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                cpl = new ContractPriceList(rs.getLong(idx++), false);
                cpl.setContract(new Contract(rs.getLong(idx++), false));
                cpl.setStartDate(rs.getDate(idx++));
                cpl.setEndDate(rs.getDate(idx++));
                cpl.setAgreed("Y".equals(rs.getString(idx++)));
                cpl.getContract().setCode(rs.getString(idx++));
                cpl.getContract().setDescription(rs.getString(idx++));
                cpl.setSystemUserID(rs.getLong(idx++));
                cpl.setTimestamp(rs.getTimestamp(idx++));
                // ALLOWNOTAGREEDPRICELISTS is compared with "Y".equals, so NULL reads as false.
                cpl.getContract().setAllowNotAgreedPriceLists(("Y".equals(rs.getString(idx++))));
                // Sets the same db flag 'X' that loadBothPricelists sets on the price lists it
                // builds.
                cpl.setDbFlag('X');
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cpl;
    }

    /**
     * Fills po from the LOAD statement, which the caller has prepared. idx starts at 1 to bind the
     * key and is left at 2, which is exactly the PRICETYPE column, so the reads continue without a
     * reset. No row raises an SQLException carrying NO_DATA_FOUND, and other errors reach the
     * caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, GeneralPriceList po) throws Exception {
        ResultSet rs = null;
        try {
            GeneralPriceList generalpricelist = po;
            int idx = 1;
            stmt.setLong(idx++, generalpricelist.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                generalpricelist.setPriceType(rs.getShort(idx++));
                generalpricelist.setCode(rs.getString(idx++));
                generalpricelist.setDescription(rs.getString(idx++));
                generalpricelist.setActive((rs.getString(idx++).equals("Y") ? true : false));
                generalpricelist.setAutoPriceUpdate((rs.getString(idx++).equals("Y") ? true : false));
                generalpricelist.setPriceIndexCode(rs.getString(idx++));
                generalpricelist.setCurrency(new Currency(rs.getLong(idx++)));
                generalpricelist.setSystemUserID(rs.getLong(idx++));
                generalpricelist.setTimestamp(rs.getTimestamp(idx++));
                generalpricelist.setUsage(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                if (rs.wasNull())
                    generalpricelist.setUserGroup(null);
                else
                    generalpricelist.setUserGroup(new UserGroup(id));
                id = rs.getLong(idx++);
                if (rs.wasNull())
                    generalpricelist.setAuthorisedUser(null);
                else
                    generalpricelist.setAuthorisedUser(new SysUserProfile(id));
                generalpricelist.setAuthorisedTimestamp(rs.getTimestamp(idx++));
                id = rs.getLong(idx++);
                if (rs.wasNull())
                    generalpricelist.setChain(null);
                else
                    generalpricelist.setChain(new Chain(id));
                generalpricelist.setPriceUpdateLockDate(rs.getDate(idx++));
                // DEFAULTPRICELIST may be NULL and then counts as false. idx is advanced on its
                // own line because the column is read twice.
                generalpricelist.setDefaultPriceList(rs.getString(idx) != null ?
                        rs.getString(idx).equals("Y") : false);
                idx++;
                // SALESVOLUMEPRICE is read with equals on the string, so this column is expected
                // to be non-null.
                generalpricelist.setSalesVolumePrice(rs.getString(idx++).equals("Y"));
            } else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Returns the general price lists attached to a contract, ordered by contract price-list
     * priority. Each one carries its details and its contract price list for this contract. The
     * criteria may carry ActivePriceListCond, which keeps only active lists whose contract link
     * covers today, and code, which requires an exact code. Both are handled here and removed
     * before getSQLWhere renders the rest.
     */
    @Override
    public ArrayList loadBothPricelists(SelectionCriteria sc, long contractID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        GeneralPriceList gpl = null;
        // Bound twice when the active filter is on, as CPL.STARTDATE <= today and today <=
        // CPL.ENDDATE, both inclusive.
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        try {
            String sqlStatement =
                    "  select CPL.GENERALPRICELIST_ID, GPL.PRICETYPE, GPL.CODE, GPL.DESCRIPTION, "
                            + "        GPL.ACTIVE, GPL.AUTOPRICEUPDATE, "
                            + "        GPL.PRICEINDEXCODE, GPL.CURRENCY_ID, GPL.SYSTEMUSER_ID, GPL.TIMESTAMP, "
                            + "        GPL.USAGE, GPL.USERGROUP_ID, GPL.AUTHORISED_ID, GPL.AUTHORISEDTIMESTAMP "
                            + "         from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL "
                            + "         where  CPL.CONTRACT_ID = ? and "
                            + "          GPL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID ";

            // get ActivePriceListCond
            boolean filterOnActivePriceList = false;
            String code = null;
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("ActivePriceListCond");
                if (co != null) {
                    // ActivePriceListCond carries a Boolean. False leaves the query unfiltered,
                    // the same as leaving the field out.
                    filterOnActivePriceList = ((Boolean) co.value).booleanValue();
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("code");
                if (co != null) {
                    // The code is taken as text through toString and bound as a string, so it is
                    // matched exactly and not through getSQLWhere.
                    code = co.value.toString();
                    sc.removeCondition(co);
                }

                if (filterOnActivePriceList) {
                    sqlStatement += "\n"
                            + "   and (GPL.ACTIVE = 'Y' and  CPL.STARTDATE <= ? and ? <= CPL.ENDDATE"
                            + " ) ";
                }
                if (code != null) {
                    sqlStatement += "\n" + "   and GPL.CODE = ?  ";
                }
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            // ORDER BY is appended after the criteria so that the WHERE text stays in one piece.
            sqlStatement = sqlStatement.concat(" order by CPL.PRIORITY");

            stmt = con.prepareStatement(sqlStatement);
            // Binding follows the text: contract, the two optional dates, the optional code, then
            // the criteria from the next position.
            int idx = 1;
            stmt.setLong(idx++, contractID);
            if (filterOnActivePriceList) {
                stmt.setDate(idx++, today);
                stmt.setDate(idx++, today);
            }
            if (code != null) {
                stmt.setString(idx++, code);
            }
            if (sqlWhere != null)
                doBindVariables(idx, stmt, sc);

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                gpl = new GeneralPriceList(rs.getLong(idx++), false);
                gpl.setPriceType(rs.getShort(idx++));
                gpl.setCode(rs.getString(idx++));
                gpl.setDescription(rs.getString(idx++));
                gpl.setActive((rs.getString(idx++).equals("Y") ? true : false));
                gpl.setAutoPriceUpdate((rs.getString(idx++).equals("Y") ? true : false));
                gpl.setPriceIndexCode(rs.getString(idx++));
                gpl.setCurrency(new Currency(rs.getLong(idx++)));
                gpl.setSystemUserID(rs.getLong(idx++));
                gpl.setTimestamp(rs.getTimestamp(idx++));
                gpl.setUsage(rs.getInt(idx++));
                // Unlike getCollection, NULL keys leave the fields untouched instead of setting
                // them to null. On a new object that means the constructor default.
                long id = rs.getLong(idx++);
                if (!rs.wasNull())
                    gpl.setUserGroup(new UserGroup(id));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    gpl.setAuthorisedUser(new SysUserProfile(id));
                gpl.setAuthorisedTimestamp(rs.getTimestamp(idx++));
                // loadDetails with false loads currency, user group, authorised user and
                // user-group links but skips its own contract price-list query. The next line
                // fetches the link for this contract instead of the latest one overall. Chain is
                // not selected here, so it is not loaded.
                loadDetails(gpl, false);
                gpl.setContractPriceList(getContractPriceList(gpl.getID(), contractID));
                gpl.setDbFlag('X');
                all.add(gpl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Full detail load, including the latest contract price list across all contracts.
     */
    @Override
    public void loadDetails(GeneralPriceList po) throws ServerArchipelException {
        loadDetails(po, true);
    }

    /**
     * Loads the referenced objects one by one with genericLoadInfo. The currency is loaded without
     * a null check, so it must be set. User group, authorised user and chain are loaded only when
     * present. loadCPL decides whether the latest contract price list is fetched, and the
     * user-group links are loaded only with the PRICELISTUSERGROUPACCESS module.
     */
    public void loadDetails(PersistentObject po, boolean loadCPL) throws ServerArchipelException {
        GeneralPriceList generalpricelist = (GeneralPriceList) po;
        genericLoadInfo(generalpricelist.getCurrency());
        if (generalpricelist.getUserGroup() != null)
            genericLoadInfo(generalpricelist.getUserGroup());
        if (generalpricelist.getAuthorisedUser() != null)
            genericLoadInfo(generalpricelist.getAuthorisedUser());
        if (generalpricelist.getChain() != null)
            genericLoadInfo(generalpricelist.getChain());
        if (loadCPL)
            generalpricelist.setContractPriceList(this.getContractPriceList(generalpricelist.getID(), -1));
        if (hasPriceListUserGroupAccess()) {
            generalpricelist.setAllUserGroupsPerPriceList(genericLoadAll(generalpricelist.getID(),
                    PriceListUserGroup.class));
        }
    }

    /**
     * Shared body of create and store. It binds the eighteen placeholders of CREATE or STORE in
     * their column order. On create it draws the next table ID, binds it first and writes it back
     * into po before anything else is bound. On store the key goes last for the WHERE clause.
     * SYSTEMUSER_ID and TIMESTAMP always take sysUserID and the current time, whatever the object
     * holds. A store that updates no row throws NO_DATA_FOUND. Create returns the new ID and store
     * returns 0.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        GeneralPriceList generalpricelist = (GeneralPriceList) po;
        int idx = 1;
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "GENERALPRICELIST");
            stmt.setLong(idx++, id);
            po.setID(id);
        }
        stmt.setInt(idx++, generalpricelist.getPriceType());
        stmt.setString(idx++, generalpricelist.getCode());
        stmt.setString(idx++, generalpricelist.getDescription());
        stmt.setString(idx++, (generalpricelist.isActive() ? "Y" : "N"));
        stmt.setString(idx++, (generalpricelist.isAutoPriceUpdate() ? "Y" : "N"));
        stmt.setString(idx++, generalpricelist.getPriceIndexCode());
        // Null references are bound as typed NULLs, so the foreign-key columns stay empty instead
        // of getting 0.
        if (generalpricelist.getCurrency() != null)
            stmt.setLong(idx++, generalpricelist.getCurrency().getID());
        else
            stmt.setNull(idx++, Types.NUMERIC);
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(idx++, generalpricelist.getUsage());
        if (generalpricelist.getUserGroup() != null)
            stmt.setLong(idx++, generalpricelist.getUserGroup().getID());
        else
            stmt.setNull(idx++, Types.NUMERIC);
        if (generalpricelist.getAuthorisedUser() != null)
            stmt.setLong(idx++, generalpricelist.getAuthorisedUser().getID());
        else
            stmt.setNull(idx++, Types.NUMERIC);

        if (generalpricelist.getAuthorisedTimestamp() != null)
            stmt.setTimestamp(idx++, generalpricelist.getAuthorisedTimestamp());
        else
            stmt.setNull(idx++, Types.TIMESTAMP);

        if (generalpricelist.getChain() != null)
            stmt.setLong(idx++, generalpricelist.getChain().getID());
        else
            stmt.setNull(idx++, Types.NUMERIC);

        // The lock date is passed through as it is, including null.
        stmt.setDate(idx++, generalpricelist.getPriceUpdateLockDate());

        // Sales volume price comes before the default flag, matching CREATE and STORE, while LOAD
        // reads them in the other order.
        stmt.setString(idx++, (generalpricelist.isSalesVolumePrice() ? "Y" : "N"));
        stmt.setString(idx++, (generalpricelist.isDefaultPriceList() ? "Y" : "N"));

        if (!createOperation)
            stmt.setLong(idx++, po.getID());
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    /**
     * Makes the given list the only type-9 list flagged as default, using two updates on the
     * transaction connection. The first update clears DEFAULTPRICELIST on every type-9 row. The
     * second sets 'Y' on this ID only if the list is of type 9. For example, with lists 10 and 20
     * of type 9 and 20 as default, a call for 10 leaves 10 as 'Y' and 20 as 'N'. For a list of
     * another type, every type-9 flag ends up 'N'. With isDefaultPriceList false nothing runs.
     */
    private void updateDefaultPriceList(long generalPriceListID, boolean isDefaultPriceList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpd = null;
        try {
            String sqlStatement = "";

            if (isDefaultPriceList) {
                sqlStatement = "update generalpricelist \n"
                        + " set defaultpricelist = ?, systemuser_id = ?, timestamp = ? \n"
                        + " where pricetype = ? ";
                stmtUpd = con.prepareStatement(sqlStatement);
                stmtUpd.setString(1, "N");
                stmtUpd.setLong(2, getSysUserID());
                stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmtUpd.setLong(4, 9L);
                stmtUpd.executeUpdate();
                // The first statement is closed before stmtUpd is reused for the second, so the
                // finally block only has to close the last one.
                if (stmtUpd != null) {
                    stmtUpd.close();
                }

                String sqlStatement1 = "update generalpricelist \n"
                        + " set defaultpricelist = ?, systemuser_id = ?, timestamp = ? \n"
                        + " where generalpricelist_id = ? and pricetype = ? ";
                stmtUpd = con.prepareStatement(sqlStatement1);
                stmtUpd.setString(1, "Y");
                stmtUpd.setLong(2, getSysUserID());
                stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmtUpd.setLong(4, generalPriceListID);
                stmtUpd.setLong(5, 9L);
                stmtUpd.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpd != null)
                    stmtUpd.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Whether the EASYCARE module is installed. A failure in the lookup is logged and counted as
     * not installed.
     */
    private boolean hasEasyCare() {
        boolean hasEasyCare = false;
        try {
            hasEasyCare = AppServer.getInstance().hasModule("EASYCARE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        return hasEasyCare;
    }

    /**
     * Same pattern for the PRICELISTUSERGROUPACCESS module: any exception is logged and gives
     * false.
     */
    private boolean hasPriceListUserGroupAccess() {
        try {
            return AppServer.getInstance().hasModule("PRICELISTUSERGROUPACCESS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return false;
        }
    }

    /**
     * create and store differ only in the flag they pass to createOrStore.
     */
    @Override
    public long create(PreparedStatement stmt, GeneralPriceList po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, GeneralPriceList po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * @param sc - selection criteria
     * @return - collection of distinct price index codes (strings)
     */
    @Override
    public ArrayList getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // DISTINCT over one column returns each non-null code once. There is no ORDER BY, so
            // the order is whatever the database returns. Criteria use the alias A, as in
            // getDBColumnByProperty.
            String sqlStatement = "SELECT DISTINCT A.PRICEINDEXCODE FROM GENERALPRICELIST A WHERE A.PRICEINDEXCODE is not null ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            // The two-argument doBindVariables leaves the start position to the base class, since
            // no placeholders come before the criteria here.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                String priceIndexCode = rs.getString(1);
                al.add(priceIndexCode);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Maps a criteria property name to its column. Names are compared case-sensitively and must be
     * spelled exactly as written, such as "GENERALPRICELIST_ID", "pricetype" or "priceIndexCode".
     * A is the GENERALPRICELIST alias and B the CURRENCY alias of the queries in this class, and
     * any other name throws IllegalArgumentException. Fields that the query methods handle
     * themselves, such as chainIdOrNull, are not listed.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("GENERALPRICELIST_ID")) {
            return "A.GENERALPRICELIST_ID";
        }
        if (property.equals("pricetype")) {
            return "A.PRICETYPE";
        }
        if (property.equals("active")) {
            return "A.ACTIVE";
        }
        if (property.equals("currency")) {
            return "A.CURRENCY_ID";
        }
        if (property.equals("AUTOPRICEUPDATE")) {
            return "A.AUTOPRICEUPDATE";
        }
        if (property.equals("code")) {
            return "A.CODE";
        }
        if (property.equals("description")) {
            return "A.DESCRIPTION";
        }
        if (property.equals("currency_code")) {
            return "B.CODE";
        }
        if (property.equals("priceIndexCode")) {
            return "A.PRICEINDEXCODE";
        }
        if (property.equals("usage")) {
            return "A.USAGE";
        }
        if (property.equals("defaultpricelist")) {
            return "A.DEFAULTPRICELIST";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Lists active general price lists of the given type with USAGE 0, ordered by code. A
     * contractID above zero hides lists already attached to that contract. Each row is then filled
     * with loadInfo(gpl), one more call per list.
     */
    @Override
    public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select gpl.generalpricelist_id \n" + " from generalpricelist gpl \n"
                    + " where gpl.active = 'Y' \n" + "       and gpl.pricetype = ? \n" + "       and gpl.usage = 0 \n "
                    + (contractID <= 0 ?
                    " "
                    :
                    " and not exists (select cpl.contract_id from contractpricelist cpl "
                            + "       where cpl.generalpricelist_id = gpl.generalpricelist_id and cpl.contract_id = ?) ")
                    + "order by gpl.code ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, priceType);
            if (contractID > 0)
                stmt.setLong(idx++, contractID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            GeneralPriceList gpl = null;
            while (rs.next()) {
                gpl = new GeneralPriceList(rs.getLong(1));
                loadInfo(gpl);
                al.add(gpl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Ends a contract price list on endDate. When putEndDateOnCustomerPriceList is set, it also
     * pulls back DATEINACTIVE on the matching customer price-list rows: those for this general
     * price list whose customer is on the contract and whose inactive date is later than endDate.
     * A row that is already inactive on or before endDate is left alone. The rows are found first
     * and then updated one by one with a second prepared statement.
     */
    @Override
    public void inactivateContractPriceList(long contractPriceListID, long contractID, long generalPriceListID, java.sql.Date endDate, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "update contractpricelist \n" + " set enddate = ?, systemuser_id = ?, timestamp = ? \n"
                    + " where contractpricelist_id = ? ";
            stmtUpd = con.prepareStatement(sqlStatement);
            stmtUpd.setDate(1, endDate);
            stmtUpd.setLong(2, getSysUserID());
            stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            // The contract price-list row is ended in every case. The customer rows follow only on
            // request.
            stmtUpd.setLong(4, contractPriceListID);
            stmtUpd.executeUpdate();
            // Closed before stmtUpd is reassigned to the customer update. The finally block closes
            // whichever statement it holds last.
            if (stmtUpd != null)
                stmtUpd.close();

            if (putEndDateOnCustomerPriceList) {
                sqlStatement = "update pricelistpercustomer set dateinactive = ?, systemuser_id = ?, timestamp = ? where pricelistpercustomer_id = ?";
                stmtUpd = con.prepareStatement(sqlStatement);
                sqlStatement = "select distinct plc.pricelistpercustomer_id \n" + " from pricelistpercustomer plc \n"
                        + " where plc.generalpricelist_id = ? \n" + "       and plc.customer_id in (select distinct cc.customer_link_id from contractcustomer cc \n"
                        + "                              where cc.contract_id = ?) \n" + "       and plc.dateinactive > ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, generalPriceListID);
                stmt.setLong(2, contractID);
                stmt.setDate(3, endDate);
                // Customers come from every contract customer of the contract, and DISTINCT lists
                // each price-list row once.
                rs = stmt.executeQuery();
                long id = -1;
                while (rs.next()) {
                    id = rs.getLong(1);
                    stmtUpd.setDate(1, endDate);
                    stmtUpd.setLong(2, getSysUserID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, id);
                    stmtUpd.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtUpd != null)
                    stmtUpd.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Proposes the next numeric code for a price list type. Codes are sorted by numeric value,
     * largest first, using the database functions isnumeric and castVarcharAsNumber, and
     * non-numeric codes sort as 0. The first code that Long.parseLong reads as a positive number
     * is returned plus one. For example, codes "105", "42" and "ABC" give "106", and no positive
     * numeric code gives "1".
     */
    @Override
    public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException {
        String ret = "1";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select gpl.code from generalpricelist gpl where gpl.pricetype = ? \n"
                    + " order by (case when isnumeric(gpl.code) = 1 then castVarcharAsNumber(gpl.code) "
                    + " else 0 end) desc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, priceType);
            rs = stmt.executeQuery();
            String hlp = "";
            boolean found = false;
            long nr = 0;
            while (!found && rs.next()) {
                hlp = rs.getString(1);
                // A code that Long.parseLong rejects counts as 0, so the loop moves on to the next
                // row instead of failing.
                try {
                    nr = Long.parseLong(hlp);
                } catch (NumberFormatException nfe) {
                    nr = 0;
                }
                if (nr > 0) {
                    found = true;
                    nr++;
                    ret = "" + nr;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Delegates unchanged to PersistenceDelegate.
     */
    @Override
    public String getSQLWhere(SelectionCriteria sc) {
        return super.getSQLWhere(sc);
    }

    /**
     * Delegates unchanged to PersistenceDelegate.
     */
    @Override
    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        super.doBindVariables(stmt, sc);
    }

    /**
     * Fills gpl's contract information for one customer. Among the contracts that link this
     * general price list and have the customer as contract customer, the one with the latest
     * contract start date, then the lowest code, supplies the agreed flag, contract ID, code and
     * description. The list's USAGE is also refreshed from the table. No match leaves gpl
     * unchanged.
     */
    @Override
    public void fillGenericPriceForMasterAccManagement(GeneralPriceList gpl, long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select cpl.agreed, c.contract_id, c.code, c.description, gpl.usage \n" +
                    "from contractpricelist cpl, contract c, contractcustomer cc, generalpricelist gpl \n" +
                    "where gpl.generalpricelist_id = ? \n" + "      and cpl.generalpricelist_id = gpl.generalpricelist_id \n" +
                    "      and cpl.contract_id = c.contract_id \n" + "      and c.contract_id = cc.contract_id \n" +
                    "      and cc.customer_link_id = ? \n" + "ORDER BY C.STARTDATE DESC, C.CODE ASC ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, gpl.getID());
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                // A new ContractPriceList replaces whatever was attached, and only the agreed flag
                // and the contract fields are set on it.
                gpl.setContractPriceList(new ContractPriceList());
                gpl.getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));
                gpl.getContractPriceList().setContract(new Contract(rs.getLong(idx++)));
                gpl.getContractPriceList().getContract().setCode(rs.getString(idx++));
                gpl.getContractPriceList().getContract().setDescription(rs.getString(idx++));
                gpl.setUsage(rs.getInt(idx++));
            }
            // The contract's contract-customer list is set, to two entries, only when a second
            // matching row exists. A single match leaves that field unset.
            if (rs.next()) {
                ArrayList ccList = new ArrayList();
                ccList.add(new String("1"));
                ccList.add(new String("2"));
                gpl.getContractPriceList().getContract().setContractCustomer(ccList);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns one of three answers. It is null when no list has this code and type, true when the
     * list found is active, and false when it exists but is inactive. Only the first row of the
     * first query is checked, so if several lists shared the code and type, the database's row
     * order decides which one counts. After a handled exception the method falls through to false.
     */
    @Override
    public Boolean existsCodeAndPriceTypeCombination(String priceListCode, int priceType) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long gpl_id = -1;
        try {
            String sqlStatement = " select gpl.generalpricelist_id from generalpricelist gpl\n"
                    + " where gpl.code = ? \n" + "   and gpl.pricetype = ?  ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, priceListCode);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            if (rs.next()) {
                gpl_id = rs.getLong(1);
            }

            // null signals that the combination of code and type is unused.
            if (gpl_id == -1L)
                return null;

            // The first statement is closed before stmt is reused for the active check, and the
            // finally block closes the second.
            DbUtils.close(stmt);

            sqlStatement = " select gpl.generalpricelist_id from generalpricelist gpl\n"
                    + " where gpl.active = 'Y' and\n" + "       gpl.generalpricelist_id = ?  ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, gpl_id);
            long activeGPL_id = -1;
            rs = stmt.executeQuery();
            if (rs.next())
                activeGPL_id = rs.getLong(1);
            // activeGPL_id stays -1 when the row exists but ACTIVE is not 'Y', which leads to the
            // false at the end.
            if (activeGPL_id != -1)
                return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Answers whether the list has at least one price line in any of the eight line tables (wash,
     * rent, replacement, sales, weight, repair, emblem, insurance) and its currency equals
     * currencyID. Every branch selects the same CURRENCY_ID of the same list, and UNION removes
     * duplicates. The result is therefore one row when any line exists and empty otherwise, and
     * only that row's value is compared.
     */
    @Override
    public boolean isLineLinkedToGeneralPriceList(long generalPriceListID, long currencyID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isLineLinked = false;
        try {
            String sqlStatement = "select gpl.currency_id "
                    + "from generalpricelist gpl, generalwashprice gwp "
                    + "where gpl.generalpricelist_id = gwp.generalpricelist_id  and gpl.generalpricelist_id = ? "
                    + "union "
                    + "select gpl.currency_id "
                    + "from generalpricelist gpl, generalrentprice grp "
                    + "where gpl.generalpricelist_id = grp.generalpricelist_id  and gpl.generalpricelist_id = ? "
                    + "union "
                    + "select gpl.currency_id "
                    + "from generalpricelist gpl, generalreplacementprice greplacep "
                    + "where gpl.generalpricelist_id = greplacep.generalpricelist_id  and gpl.generalpricelist_id = ? "
                    + "union "
                    + "select gpl.currency_id "
                    + "from generalpricelist gpl, generalsalesprice gsp "
                    + "where gpl.generalpricelist_id = gsp.generalpricelist_id  and gpl.generalpricelist_id = ? "
                    + "union "
                    + "select gpl.currency_id "
                    + "from generalpricelist gpl, generalweightprice gwp "
                    + "where gpl.generalpricelist_id = gwp.generalpricelist_id  and gpl.generalpricelist_id = ? "
                    + "union "
                    + "select gpl.currency_id "
                    + "from generalpricelist gpl, generalrepairprice grepairp "
                    + "where gpl.generalpricelist_id = grepairp.generalpricelist_id  and gpl.generalpricelist_id = ? "
                    + "union "
                    + "select gpl.currency_id "
                    + "from generalpricelist gpl, generalemblemprice gep "
                    + "where gpl.generalpricelist_id = gep.generalpricelist_id  and gpl.generalpricelist_id = ? "
                    + "union "
                    + "select gpl.currency_id "
                    + "from generalpricelist gpl, generalinsuranceprice gip "
                    + "where gpl.generalpricelist_id = gip.generalpricelist_id  and gpl.generalpricelist_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // The list ID fills placeholders 1 to 8, one for each UNION branch. Adding a branch
            // means raising the bound.
            for (int i = 1; i < 9; i++)
                stmt.setLong(i, generalPriceListID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                if (rs.getLong(1) == currencyID)
                    isLineLinked = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return isLineLinked;
    }

    /**
     * @param sc - selection criteria for general price lists
     * @return - collection of GeneralPricelist objects that are defined on a customer as not allowed price lists
     *         and fulfil selection criteria sc
     */
    @Override
    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException {
        // Defaults to the master-account scope.
        return notAllowedPriceListsDefined(sc, false);
    }

    /**
     * @param sc                        - selection criteria for general price lists
     * @param isForCurrentCustomerOnly- flag allowing loading all not allowed price lists for given subaccount, otherwise loads all not allowed price lists for masteraccount
     * @return - collection of GeneralPricelist objects that are defined on a customer as not allowed price lists
     *         and fulfil selection criteria sc
     */
    @Override
    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The customerID criterion feeds the only placeholder before the criteria. Depending on
        // isForCurrentCustomerOnly, it is used as one customer's ID or as the master account whose
        // customers are searched. When absent it stays -1.
        long customerID = -1;
        String sqlStatementB = "";
        try {
            String sqlColumns = " SELECT A.GENERALPRICELIST_ID, A.PRICETYPE, A.CODE, A.DESCRIPTION\n ";
            String sqlTables = " FROM GENERALPRICELIST A, CURRENCY B, PRICELISTPERCUSTOMER PC ";
            // Joins PRICELISTPERCUSTOMER for the customers in scope. There is no DISTINCT, so a
            // list held by several customers in scope appears once for each of them.
            String sqlWhereClause = " WHERE A.CURRENCY_ID = B.CURRENCY_ID AND  PC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID AND ";
            // Master-account scope matches the rows of every customer whose MASTERACCOUNT_ID
            // equals the bound value. Current-customer scope matches only that customer's rows.
            if (!isForCurrentCustomerOnly) {
                sqlWhereClause += " PC.CUSTOMER_ID in (select cu.customer_id from customer cu where cu.masteraccount_id = ? )\n ";
            } else {
                sqlWhereClause += "PC.CUSTOMER_ID = ? \n";
            }

            SelectionCriteria.ConditionObject co = sc.getConditionForField("contractUsage");
            co = sc.getConditionForField("customerID");
            if (co != null) {
                customerID = ((Long) co.value).longValue();
                sc.removeCondition(co);
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlWhereClause += " AND " + sqlWhere;

            // The ten constant columns are selected but not read. Only the first four columns are
            // mapped, and lists attached to any contract are excluded.
            sqlStatementB = sqlColumns +
                    ", -1, null, -1, -1, null, null, null, null, null, -1 " +
                    sqlTables + sqlWhereClause +
                    " AND not exists (select CP.CONTRACTPRICELIST_ID FROM CONTRACTPRICELIST CP WHERE CP.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID )";

            stmt = con.prepareStatement(sqlStatementB);
            // The customer placeholder is bound first and the criteria from position 2, matching
            // their order in the text.
            stmt.setLong(1, customerID);
            if (sqlWhere != null)
                doBindVariables(2, stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                GeneralPriceList generalpricelist = new GeneralPriceList(id);
                generalpricelist.setPriceType(rs.getShort(2));
                generalpricelist.setCode(rs.getString(3));
                generalpricelist.setDescription(rs.getString(4));
                al.add(generalpricelist);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Updates the price index code and/or the price update lock date of a general price list.
     *
     * @param generalPriceListID- a general price list to be updated
     * @param newPriceIndexCode-  new price index code to be set on general price list (if null it won't be changed)
     * @param newLockDate-        new locked date to be set on general price list (if null it won't be changed)
     */
    @Override
    public void updatePerChain(long generalPriceListID, String newPriceIndexCode, java.sql.Date newLockDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpd = null;
        try {
            // Only the columns with a non-null value enter the SET list, and the binds below use
            // the same tests in the same order. With only a lock date the text is
            // "priceUpdateLockDate = ?, systemuser_id = ?, timestamp = ?", bound at 1 to 3, with
            // the ID at 4. With both values null, only the audit columns change.
            String sqlStatement = new StringBuilder("update generalpricelist set ")
                    .append(newPriceIndexCode != null ? "priceindexcode = ?, " : "")
                    .append(newLockDate != null ? "priceUpdateLockDate = ?, " : "")
                    .append("systemuser_id = ?, timestamp = ? ")
                    .append("where generalpricelist_id = ? ").toString();
            stmtUpd = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (newPriceIndexCode != null) {
                stmtUpd.setString(idx++, newPriceIndexCode);
            }
            if (newLockDate != null) {
                stmtUpd.setDate(idx++, newLockDate);
            }
            stmtUpd.setLong(idx++, getSysUserID());
            stmtUpd.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmtUpd.setLong(idx++, generalPriceListID);
            stmtUpd.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpd != null)
                    stmtUpd.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * @return ID of general price list that is marked as default price list
     */
    @Override
    public long getDefaultGeneralPriceList() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // -1 when no type-9 list is flagged 'Y'. If several are flagged, the first row returned
        // wins. actionsBeforeStorePO relies on this value to know whose customers to move.
        long gpl_id = -1;
        try {
            String sqlStatement = "SELECT gpl.generalpricelist_id FROM generalpricelist gpl "
                    + "WHERE gpl.pricetype = ? AND gpl.defaultpricelist = 'Y'";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, 9L);

            rs = stmt.executeQuery();
            if (rs.next()) {
                gpl_id = rs.getLong(1);
            }
            DbUtils.close(stmt);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return gpl_id;
    }

    /**
     * Checks whether the price-line table for priceType has any row for the list. The type picks
     * the table general<name>price, for example 4 gives generalsalesprice. A type not in the
     * switch leaves the name empty, so the statement names generalprice.
     */
    @Override
    public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean arePricesDefinedForPriceList = false;
        String tableName = "";
        switch (priceType) {
            case 1:
                tableName = "WASH";
                break;
            case 2:
                tableName = "RENT";
                break;
            case 3:
                tableName = "REPLACEMENT";
                break;
            case 4:
                tableName = "SALES";
                break;
            case 5:
                tableName = "WEIGHT";
                break;
            case 6:
                tableName = "REPAIR";
                break;
            case 7:
                tableName = "EMBLEM";
                break;
            case 9:
                tableName = "INSURANCE";
                break;
            case 10:
                tableName = "SPECIALCHARGE";
                break;
        }
        try {
            String sqlStatement = new StringBuilder("select gp.generalpricelist_id\n ")
                    .append(" from  general").append(tableName).append("price gp\n")
                    .append(" where gp.generalpricelist_id = ? \n").toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceListID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                arePricesDefinedForPriceList = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arePricesDefinedForPriceList;
    }

    /**
     * True when any general price list assigned to the customer in PRICELISTPERCUSTOMER has a
     * sales price line for this product and size and has SALESVOLUMEPRICE 'Y'.
     */
    @Override
    public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id, long size_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT 1\n" +
                    "  FROM generalpricelist gpl\n" +
                    " WHERE gpl.generalpricelist_id IN (\n" +
                    "       SELECT DISTINCT gsp.generalpricelist_id\n" +
                    "         FROM generalsalesprice gsp\n" +
                    "        WHERE gsp.generalpricelist_id IN\n" +
                    "              (SELECT DISTINCT plc.generalpricelist_id\n" +
                    "                 FROM pricelistpercustomer plc\n" +
                    "                WHERE plc.customer_id = ?\n" +
                    "                  AND plc.generalpricelist_id IS NOT NULL)\n" +
                    "          AND gsp.product_id = ?\n" +
                    "          AND gsp.sizedefinition_id = ?)\n" +
                    "   AND gpl.salesvolumeprice = 'Y'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust_id);
            stmt.setLong(2, prod_id);
            stmt.setLong(3, size_id);
            rs = stmt.executeQuery();
            if (rs.next())
                return true;

            DbUtils.close(stmt);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Lists price lines awaiting ratification. A positive priceType runs the statement for that
     * type, while zero or below joins the statements of all nine types with UNION ALL in a fixed
     * order. Every statement yields the same 28 columns in the same order, which the loop below
     * reads by position. A generalPriceListID above zero, or else a currencyID above zero, narrows
     * the rows through getSQLWhereForRatification.
     */
    @Override
    public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // An empty immutable list is returned when the statement fails before the result list is
        // created.
        List<DTOPriceRatification> resultList = Collections.emptyList();
        String sqlStatement = null;
        if (priceType > 0) {
            switch (priceType) {
                case 1:
                    sqlStatement = getSQLStatementForWashPrice(generalPriceListID, currencyID);
                    break;
                case 2:
                    sqlStatement = getSQLStatementForRentPrice(generalPriceListID, currencyID);
                    break;
                case 3:
                    sqlStatement = getSQLStatementForReplacementPrice(generalPriceListID, currencyID);
                    break;
                case 4:
                    sqlStatement = getSQLStatementForSalesPrice(generalPriceListID, currencyID);
                    break;
                case 5:
                    sqlStatement = getSQLStatementForWeightPrice(generalPriceListID, currencyID);
                    break;
                case 6:
                    sqlStatement = getSQLStatementForRepairPrice(generalPriceListID, currencyID);
                    break;
                case 7:
                    sqlStatement = getSQLStatementForEmblemPrice(generalPriceListID, currencyID);
                    break;
                case 9:
                    sqlStatement = getSQLStatementForInsurancePrice(generalPriceListID, currencyID);
                    break;
                case 10:
                    sqlStatement = getSQLStatementForSpecialChargePrice(generalPriceListID, currencyID);
                    break;
            }
        } else {
            // Each branch is put in parentheses and joined with UNION ALL, so rows of different
            // types stay side by side and duplicates are not removed.
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(getSQLStatementForWashPrice(generalPriceListID, currencyID)).append(")\r\n");
            sb.append("union all\r\n");
            sb.append("(").append(getSQLStatementForRentPrice(generalPriceListID, currencyID)).append(")\r\n");
            sb.append("union all\r\n");
            sb.append("(").append(getSQLStatementForReplacementPrice(generalPriceListID, currencyID)).append(")\r\n");
            sb.append("union all\r\n");
            sb.append("(").append(getSQLStatementForSalesPrice(generalPriceListID, currencyID)).append(")\r\n");
            sb.append("union all\r\n");
            sb.append("(").append(getSQLStatementForWeightPrice(generalPriceListID, currencyID)).append(")\r\n");
            sb.append("union all\r\n");
            sb.append("(").append(getSQLStatementForRepairPrice(generalPriceListID, currencyID)).append(")\r\n");
            sb.append("union all\r\n");
            sb.append("(").append(getSQLStatementForEmblemPrice(generalPriceListID, currencyID)).append(")\r\n");
            sb.append("union all\r\n");
            sb.append("(").append(getSQLStatementForInsurancePrice(generalPriceListID, currencyID)).append(")\r\n");
            sb.append("union all\r\n");
            sb.append("(").append(getSQLStatementForSpecialChargePrice(generalPriceListID, currencyID)).append(")\r\n");
            sqlStatement = sb.toString();
        }
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The language ID is bound for every description subselect, and the mappers below bind
            // it as many times as their statement calls getCFsDescriptionSubSelect.
            long languageID = getSession().getCurrentLanguage().getID();
            if (priceType > 0) {
                switch (priceType) {
                    case 1:
                        idx = mapParametersForWashPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                    case 2:
                        idx = mapParametersForRentPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                    case 3:
                        idx = mapParametersForReplacementPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                    case 4:
                        idx = mapParametersForSalesPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                    case 5:
                        idx = mapParametersForWeightPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                    case 6:
                        idx = mapParametersForRepairPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                    case 7:
                        idx = mapParametersForEmblemPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                    case 9:
                        idx = mapParametersForInsurancePrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                    case 10:
                        idx = mapParametersForSpecialChargePrice(stmt, idx, generalPriceListID, currencyID, languageID);
                        break;
                }
            } else {
                // The mapper calls follow the branch order of the UNION text, each starting from
                // the index the previous one returned. With a list ID given, wash binds 1 to 6
                // (three language IDs, type, max date, list ID), rent binds 7 to 12 and
                // replacement binds 13 to 17.
                idx = mapParametersForWashPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForRentPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForReplacementPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForSalesPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForWeightPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForRepairPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForEmblemPrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForInsurancePrice(stmt, idx, generalPriceListID, currencyID, languageID);
                idx = mapParametersForSpecialChargePrice(stmt, idx, generalPriceListID, currencyID, languageID);
            }
            rs = stmt.executeQuery();
            resultList = new ArrayList<DTOPriceRatification>();
            while (rs.next()) {
                // Column 1 is the list's price type, which confirmRatification and
                // deleteForRatification later use to pick the table. Column 2 is the line ID
                // within that table.
                idx = 1;
                DTOPriceRatification gp = new DTOPriceRatification();
                gp.setPriceListType(rs.getInt(idx++));
                gp.setID(rs.getLong(idx++));
                // The customer number and name fields receive the price list code and description,
                // the third and fourth columns.
                gp.setCustomerNumber(rs.getString(idx++));
                gp.setCustomerName(rs.getString(idx++));
                gp.setCurrencyCode(rs.getString(idx++));
                gp.setPrice(rs.getDouble(idx++));
                gp.setRatificationStartDate(rs.getDate(idx++));
                gp.setCreationUser(rs.getString(idx++));
                gp.setCreationTimestamp(rs.getTimestamp(idx++));
                gp.setSystemUser(rs.getString(idx++));
                gp.setTimestamp(rs.getTimestamp(idx++));
                gp.setProductCode(rs.getString(idx++));
                gp.setProductDescription(rs.getString(idx++));
                gp.setSizeCode(rs.getString(idx++));
                gp.setSizeDescription(rs.getString(idx++));
                gp.setFinishingMethodCode(rs.getString(idx++));
                gp.setFinishingMethodDescription(rs.getString(idx++));
                // Column 18 has a real value only for wash lines. The other types select the
                // constant 0.
                gp.setPriceType(rs.getInt(idx++));
                gp.setChangesPerWeek(rs.getInt(idx++));
                gp.setTypeOfRent(rs.getInt(idx++));
                gp.setInvoiceFrequencyNumber(rs.getInt(idx++));
                gp.setVolumePrice(rs.getInt(idx++));
                gp.setPercentage(rs.getDouble(idx++));
                gp.setMinimumAmount(rs.getDouble(idx++));
                gp.setMaximumAmount(rs.getDouble(idx++));
                gp.setPricePerMinute(rs.getDouble(idx++));
                gp.setSelectableFor(rs.getInt(idx++));
                // Only weight lines select a soil value. The others select an empty string, which
                // reads as false.
                gp.setSoil("Y".equals(rs.getString(idx++)));
                resultList.add(gp);
            }
        } catch (SQLException sqlex) {
            ExceptionHandlerServer.handle(sqlex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultList;
    }

    /**
     * Builds the wash branch. In text order, its placeholders are the language IDs for the
     * product, size and finishing-method descriptions (as bound by mapParametersForWashPrice), the
     * price type, the start date compared by day through trunc, and then the optional list or
     * currency filter.
     */
    private String getSQLStatementForWashPrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       gwp.generalwashprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       gwp.price,\r\n")
                .append("       gwp.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gwp.creationuser_id),\r\n")
                .append("       gwp.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gwp.systemuser_id),\r\n")
                .append("       gwp.timestamp,\r\n")
                .append("       (select p.code from product p where p.product_id = gwp.product_id) p_code,\r\n")
                .append(getCFsDescriptionSubSelect("gwp.product_id", "product")).append(",\r\n")
                .append("       (select sd.code\r\n")
                .append("          from sizedefinition sd\r\n")
                .append("         where sd.sizedefinition_id = gwp.sizedefinition_id) sd_code,\r\n")
                .append(getCFsDescriptionSubSelect("gwp.sizedefinition_id", "sizedefinition")).append(",\r\n")
                .append("       (select fm.code\r\n")
                .append("          from finishingmethod fm\r\n")
                .append("         where fm.finishingmethod_id = gwp.finishingmethod_id) fm_code,\r\n")
                .append(getCFsDescriptionSubSelect("gwp.finishingmethod_id", "finishingmethod")).append(",\r\n")
                .append("       gwp.pricetype,\r\n")
                .append("       0 changesperweek,\r\n")
                .append("       0 typeofrent,\r\n")
                .append("       0 invoicefrequencynumber,\r\n")
                .append("       0 volumeprice,\r\n")
                .append("       0 percentage,\r\n")
                .append("       0 minimumAmount,\r\n")
                .append("       0 maximumAmount,\r\n")
                .append("       0 priceperminute,\r\n")
                .append("       0 selectableFor,\r\n")
                .append("       '' soil\r\n")
                .append("  from generalpricelist gpl, generalwashprice gwp\r\n")
                .append(" where gwp.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(gwp.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * Binds the wash branch starting at idx and returns the next free index. Only lines whose
     * start date equals ABSUtil.getABSMaxDate() match. confirmRatification moves the start date to
     * the ratification start date, which takes a line out of this list.
     */
    private int mapParametersForWashPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID,
            long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 1);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Rent branch with the same layout. It puts changes per week, type of rent and invoice
     * frequency in columns 19 to 21, and 0 in the price type column.
     */
    private String getSQLStatementForRentPrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       grp.generalrentprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       grp.price,\r\n")
                .append("       grp.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = grp.creationuser_id),\r\n")
                .append("       grp.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = grp.systemuser_id),\r\n")
                .append("       grp.timestamp,\r\n")
                .append("       (select p.code from product p where p.product_id = grp.product_id) p_code,\r\n")
                .append(getCFsDescriptionSubSelect("grp.product_id", "product")).append(",\r\n")
                .append("       (select sd.code\r\n")
                .append("          from sizedefinition sd\r\n")
                .append("         where sd.sizedefinition_id = grp.sizedefinition_id) sd_code,\r\n")
                .append(getCFsDescriptionSubSelect("grp.sizedefinition_id", "sizedefinition")).append(",\r\n")
                .append("       (select fm.code\r\n")
                .append("          from finishingmethod fm\r\n")
                .append("         where fm.finishingmethod_id = grp.finishingmethod_id) fm_code,\r\n")
                .append(getCFsDescriptionSubSelect("grp.finishingmethod_id", "finishingmethod")).append(",\r\n")
                .append("       0 pricetype,\r\n")
                .append("       grp.changesperweek,\r\n")
                .append("       grp.typeofrent,\r\n")
                .append("       grp.invoicefrequencynumber,\r\n")
                .append("       0 volumeprice,\r\n")
                .append("       0 percentage,\r\n")
                .append("       0 minimumAmount,\r\n")
                .append("       0 maximumAmount,\r\n")
                .append("       0 priceperminute,\r\n")
                .append("       0 selectableFor,\r\n")
                .append("       '' soil\r\n")
                .append("  from generalpricelist gpl, generalrentprice grp\r\n")
                .append(" where grp.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(grp.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * Three language IDs again (product, size, finishing method), then type 2.
     */
    private int mapParametersForRentPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID,
            long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 2);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Replacement lines have no finishing method, so its code and description are empty strings
     * and only two description subselects remain.
     */
    private String getSQLStatementForReplacementPrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       grpp.generalreplacementprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       grpp.price,\r\n")
                .append("       grpp.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = grpp.creationuser_id),\r\n")
                .append("       grpp.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = grpp.systemuser_id),\r\n")
                .append("       grpp.timestamp,\r\n")
                .append("       (select p.code from product p where p.product_id = grpp.product_id) p_code,\r\n")
                .append(getCFsDescriptionSubSelect("grpp.product_id", "product")).append(",\r\n")
                .append("       (select sd.code\r\n")
                .append("          from sizedefinition sd\r\n")
                .append("         where sd.sizedefinition_id = grpp.sizedefinition_id) sd_code,\r\n")
                .append(getCFsDescriptionSubSelect("grpp.sizedefinition_id", "sizedefinition")).append(",\r\n")
                .append("       '' fm_code,\r\n") // finishingmethod does not exist
                .append("       '' fm_desc,\r\n")
                .append("       0 pricetype,\r\n")
                .append("       0 changesperweek,\r\n")
                .append("       0 typeofrent,\r\n")
                .append("       0 invoicefrequencynumber,\r\n")
                .append("       0 volumeprice,\r\n")
                .append("       0 percentage,\r\n")
                .append("       0 minimumAmount,\r\n")
                .append("       0 maximumAmount,\r\n")
                .append("       0 priceperminute,\r\n")
                .append("       0 selectableFor,\r\n")
                .append("       '' soil\r\n")
                .append("  from generalpricelist gpl, generalreplacementprice grpp\r\n")
                .append(" where grpp.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(grpp.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * Two language IDs, matching the two description subselects of the replacement branch, then
     * type 3.
     */
    private int mapParametersForReplacementPrice(PreparedStatement stmt, int idx, long generalPriceListID,
            long currencyID, long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 3);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Sales branch, like replacement without a finishing method, plus the line's VOLUMEPRICE in
     * column 22.
     */
    private String getSQLStatementForSalesPrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       gsp.generalsalesprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       gsp.price,\r\n")
                .append("       gsp.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gsp.creationuser_id),\r\n")
                .append("       gsp.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gsp.systemuser_id),\r\n")
                .append("       gsp.timestamp,\r\n")
                .append("       (select p.code from product p where p.product_id = gsp.product_id) p_code,\r\n")
                .append(getCFsDescriptionSubSelect("gsp.product_id", "product")).append(",\r\n")
                .append("       (select sd.code\r\n")
                .append("          from sizedefinition sd\r\n")
                .append("         where sd.sizedefinition_id = gsp.sizedefinition_id) sd_code,\r\n")
                .append(getCFsDescriptionSubSelect("gsp.sizedefinition_id", "sizedefinition")).append(",\r\n")
                .append("       '' fm_code,\r\n") // finishingmethod does not exist
                .append("       '' fm_desc,\r\n")
                .append("       0 pricetype,\r\n")
                .append("       0 changesperweek,\r\n")
                .append("       0 typeofrent,\r\n")
                .append("       0 invoicefrequencynumber,\r\n")
                .append("       gsp.volumeprice,\r\n")
                .append("       0 percentage,\r\n")
                .append("       0 minimumAmount,\r\n")
                .append("       0 maximumAmount,\r\n")
                .append("       0 priceperminute,\r\n")
                .append("       0 selectableFor,\r\n")
                .append("       '' soil\r\n")
                .append("  from generalpricelist gpl, generalsalesprice gsp\r\n")
                .append(" where gsp.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(gsp.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * Two language IDs, then type 4.
     */
    private int mapParametersForSalesPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID,
            long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 4);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Weight branch. The weighing category code and description take the product columns, size and
     * finishing method are empty, and column 28 holds the line's SOIL value.
     */
    private String getSQLStatementForWeightPrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       gwgp.generalweightprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       gwgp.price,\r\n")
                .append("       gwgp.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gwgp.creationuser_id),\r\n")
                .append("       gwgp.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gwgp.systemuser_id),\r\n")
                .append("       gwgp.timestamp,\r\n")
                .append("       (select w.code\r\n")
                .append("          from weighingcategory w\r\n")
                .append("         where w.weighingcategory_id = gwgp.weighingcategory_id) w_code,\r\n")
                .append(getCFsDescriptionSubSelect("gwgp.weighingcategory_id", "weighingcategory")).append(",\r\n")
                .append("       '' sd_code,\r\n") // sizedefinition does not exist
                .append("       '' sd_desc,\r\n")
                .append("       '' fm_code,\r\n") // finishingmethod does not exist
                .append("       '' fm_desc,\r\n")
                .append("       0 pricetype,\r\n")
                .append("       0 changesperweek,\r\n")
                .append("       0 typeofrent,\r\n")
                .append("       0 invoicefrequencynumber,\r\n")
                .append("       0 volumeprice,\r\n")
                .append("       0 percentage,\r\n")
                .append("       0 minimumAmount,\r\n")
                .append("       0 maximumAmount,\r\n")
                .append("       0 priceperminute,\r\n")
                .append("       0 selectableFor,\r\n")
                .append("       gwgp.soil\r\n")
                .append("  from generalpricelist gpl, generalweightprice gwgp\r\n")
                .append(" where gwgp.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(gwgp.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * One language ID for the weighing-category description, then type 5.
     */
    private int mapParametersForWeightPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID,
            long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 5);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Repair branch. It joins REPAIRTYPE for the code shown in the product column and for
     * SELECTABLEFOR in column 27, and reports PRICEPERMINUTE in column 26. The join is an inner
     * join, so a line without a matching repair type row does not appear.
     */
    private String getSQLStatementForRepairPrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       grep.generalrepairprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       grep.price,\r\n")
                .append("       grep.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = grep.creationuser_id),\r\n")
                .append("       grep.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = grep.systemuser_id),\r\n")
                .append("       grep.timestamp,\r\n")
                .append("       rt.code rt_code,\r\n")
                .append(getCFsDescriptionSubSelect("grep.repairtype_id", "repairtype")).append(",\r\n")
                .append("       '' sd_code,\r\n") // sizedefinition does not exist
                .append("       '' sd_desc,\r\n")
                .append("       '' fm_code,\r\n") // finishingmethod does not exist
                .append("       '' fm_desc,\r\n")
                .append("       0 pricetype,\r\n")
                .append("       0 changesperweek,\r\n")
                .append("       0 typeofrent,\r\n")
                .append("       0 invoicefrequencynumber,\r\n")
                .append("       0 volumeprice,\r\n")
                .append("       0 percentage,\r\n")
                .append("       0 minimumAmount,\r\n")
                .append("       0 maximumAmount,\r\n")
                .append("       grep.priceperminute,\r\n")
                .append("       rt.selectableFor,\r\n")
                .append("       '' soil\r\n")
                .append("  from generalpricelist gpl, generalrepairprice grep, repairtype rt\r\n")
                .append(" where grep.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and grep.repairtype_id = rt.repairtype_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(grep.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * One language ID for the repair-type description, then type 6.
     */
    private int mapParametersForRepairPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID,
            long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 6);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Emblem branch, with product and size as in sales, no finishing method and no type-specific
     * columns.
     */
    private String getSQLStatementForEmblemPrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       gep.generalemblemprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       gep.price,\r\n")
                .append("       gep.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gep.creationuser_id),\r\n")
                .append("       gep.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gep.systemuser_id),\r\n")
                .append("       gep.timestamp,\r\n")
                .append("       (select p.code from product p where p.product_id = gep.product_id) p_code,\r\n")
                .append(getCFsDescriptionSubSelect("gep.product_id", "product")).append(",\r\n")
                .append("       (select sd.code\r\n")
                .append("          from sizedefinition sd\r\n")
                .append("         where sd.sizedefinition_id = gep.sizedefinition_id) sd_code,\r\n")
                .append(getCFsDescriptionSubSelect("gep.sizedefinition_id", "sizedefinition")).append(",\r\n")
                .append("       '' fm_code,\r\n") // finishingmethod does not exist
                .append("       '' fm_desc,\r\n")
                .append("       0 pricetype,\r\n")
                .append("       0 changesperweek,\r\n")
                .append("       0 typeofrent,\r\n")
                .append("       0 invoicefrequencynumber,\r\n")
                .append("       0 volumeprice,\r\n")
                .append("       0 percentage,\r\n")
                .append("       0 minimumAmount,\r\n")
                .append("       0 maximumAmount,\r\n")
                .append("       0 priceperminute,\r\n")
                .append("       0 selectableFor,\r\n")
                .append("       '' soil\r\n")
                .append("  from generalpricelist gpl, generalemblemprice gep\r\n")
                .append(" where gep.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(gep.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * Two language IDs, then type 7.
     */
    private int mapParametersForEmblemPrice(PreparedStatement stmt, int idx, long generalPriceListID, long currencyID,
            long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 7);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Insurance branch, with the same descriptive columns as wash including finishing method, but
     * 0 in the price type column.
     */
    private String getSQLStatementForInsurancePrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       gip.generalinsuranceprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       gip.price,\r\n")
                .append("       gip.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gip.creationuser_id),\r\n")
                .append("       gip.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gip.systemuser_id),\r\n")
                .append("       gip.timestamp,\r\n")
                .append("       (select p.code from product p where p.product_id = gip.product_id) p_code,\r\n")
                .append(getCFsDescriptionSubSelect("gip.product_id", "product")).append(",\r\n")
                .append("       (select sd.code\r\n")
                .append("          from sizedefinition sd\r\n")
                .append("         where sd.sizedefinition_id = gip.sizedefinition_id) sd_code,\r\n")
                .append(getCFsDescriptionSubSelect("gip.sizedefinition_id", "sizedefinition")).append(",\r\n")
                .append("       (select fm.code\r\n")
                .append("          from finishingmethod fm\r\n")
                .append("         where fm.finishingmethod_id = gip.finishingmethod_id) fm_code,\r\n")
                .append(getCFsDescriptionSubSelect("gip.finishingmethod_id", "finishingmethod")).append(",\r\n")
                .append("       0 pricetype,\r\n")
                .append("       0 changesperweek,\r\n")
                .append("       0 typeofrent,\r\n")
                .append("       0 invoicefrequencynumber,\r\n")
                .append("       0 volumeprice,\r\n")
                .append("       0 percentage,\r\n")
                .append("       0 minimumAmount,\r\n")
                .append("       0 maximumAmount,\r\n")
                .append("       0 priceperminute,\r\n")
                .append("       0 selectableFor,\r\n")
                .append("       '' soil\r\n")
                .append("  from generalpricelist gpl, generalinsuranceprice gip\r\n")
                .append(" where gip.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(gip.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * Three language IDs, then type 9.
     */
    private int mapParametersForInsurancePrice(PreparedStatement stmt, int idx, long generalPriceListID,
            long currencyID, long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 9);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Special charge branch. The special charge code and description take the product columns, and
     * PERCENTAGE, MINIMUMAMOUNT and MAXIMUMAMOUNT fill columns 23 to 25.
     */
    private String getSQLStatementForSpecialChargePrice(long generalPriceListID, long currencyID) {
        return new StringBuilder("select gpl.pricetype,\r\n")
                .append("       gscp.generalspecialchargeprice_id,\r\n")
                .append("       gpl.code,\r\n")
                .append("       gpl.description,\r\n")
                .append("       (select c.code from currency c where gpl.currency_id = c.currency_id),\r\n")
                .append("       gscp.price,\r\n")
                .append("       gscp.ratificationstartdate,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gscp.creationuser_id),\r\n")
                .append("       gscp.creationtimestamp,\r\n")
                .append("       (select su.username\r\n")
                .append("          from systemuser su\r\n")
                .append("         where su.systemuser_id = gscp.systemuser_id),\r\n")
                .append("       gscp.timestamp,\r\n")
                .append("       (select sc.code\r\n")
                .append("          from specialcharge sc\r\n")
                .append("         where sc.specialcharge_id = gscp.specialcharge_id) sc_code,\r\n")
                .append(getCFsDescriptionSubSelect("gscp.specialcharge_id", "specialcharge")).append(",\r\n")
                .append("       '' sd_code,\r\n") // sizedefinition does not exist
                .append("       '' sd_desc,\r\n")
                .append("       '' fm_code,\r\n") // finishingmethod does not exist
                .append("       '' fm_desc,\r\n")
                .append("       0 pricetype,\r\n")
                .append("       0 changesperweek,\r\n")
                .append("       0 typeofrent,\r\n")
                .append("       0 invoicefrequencynumber,\r\n")
                .append("       0 volumeprice,\r\n")
                .append("       gscp.percentage,\r\n")
                .append("       gscp.minimumAmount,\r\n")
                .append("       gscp.maximumAmount,\r\n")
                .append("       0 priceperminute,\r\n")
                .append("       0 selectableFor,\r\n")
                .append("       '' soil\r\n")
                .append("  from generalpricelist gpl, generalspecialchargeprice gscp\r\n")
                .append(" where gscp.generalpricelist_id = gpl.generalpricelist_id\r\n")
                .append("   and gpl.pricetype = ?\r\n")
                .append("   and trunc(gscp.startdate) = trunc(?)\r\n")
                .append(getSQLWhereForRatification(generalPriceListID, currencyID))
                .toString();
    }

    /**
     * One language ID for the special-charge description, then type 10.
     */
    private int mapParametersForSpecialChargePrice(PreparedStatement stmt, int idx, long generalPriceListID,
            long currencyID, long languageID) throws SQLException {
        stmt.setLong(idx++, languageID);
        stmt.setInt(idx++, 10);
        stmt.setDate(idx++, ABSUtil.getABSMaxDate());
        idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID, currencyID);
        return idx;
    }

    /**
     * Adds at most one filter: the list ID when it is above zero, otherwise the currency when it
     * is above zero, otherwise none. mapParametersWhereForRatification applies the same two tests
     * and must stay identical. For example, list 0 and currency 5 give "and gpl.currency_id = ?",
     * bound to 5.
     */
    private String getSQLWhereForRatification(long generalPriceListID, long currencyID) {
        return new StringBuilder(generalPriceListID > 0 ? "   and gpl.generalpricelist_id = ?\r\n" : "")
                .append(generalPriceListID <= 0 && currencyID > 0 ? "   and gpl.currency_id = ?\r\n" : "")
                .toString();
    }

    /**
     * Binds the filter that getSQLWhereForRatification chose and returns the next index. With
     * neither filter it returns idx unchanged.
     */
    private int mapParametersWhereForRatification(PreparedStatement stmt, int idx, long generalPriceListID,
            long currencyID) throws SQLException {
        if (generalPriceListID > 0)
            stmt.setLong(idx++, generalPriceListID);
        if (generalPriceListID <= 0 && currencyID > 0)
            stmt.setLong(idx++, currencyID);
        return idx;
    }

    /**
     * Ratifies each price line by copying RATIFICATIONSTARTDATE into STARTDATE and stamping the
     * ratification and audit user and time. The table is chosen per DTO from its price list type,
     * so a new statement is prepared for each entry. A duplicate-key or primary-key violation ends
     * the loop with a ServerArchipelException holding a localized message with the type code and
     * ratification date. That exception leaves the method directly, since the outer catch takes
     * only SQLException. Updates before the failing entry have already run on the transaction
     * connection.
     */
    @Override
    public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String tableName = "";
        try {
            for (DTOPriceRatification gp : prices) {
                switch (gp.getPriceListType()) {
                    case 1:
                        tableName = "WASH";
                        break;
                    case 2:
                        tableName = "RENT";
                        break;
                    case 3:
                        tableName = "REPLACEMENT";
                        break;
                    case 4:
                        tableName = "SALES";
                        break;
                    case 5:
                        tableName = "WEIGHT";
                        break;
                    case 6:
                        tableName = "REPAIR";
                        break;
                    case 7:
                        tableName = "EMBLEM";
                        break;
                    case 9:
                        tableName = "INSURANCE";
                        break;
                    case 10:
                        tableName = "SPECIALCHARGE";
                        break;
                }
                // Both the ratification columns and the audit columns receive the session user and
                // the current time.
                String sqlStatement = new StringBuilder("update general").append(tableName).append("price gp \r\n")
                        .append("   set gp.startdate             = gp.ratificationstartdate,\r\n")
                        .append("       gp.ratificationuser_id   = ?,\r\n")
                        .append("       gp.ratificationtimestamp = ?,\r\n")
                        .append("       gp.systemuser_id         = ?,\r\n")
                        .append("       gp.timestamp             = ? \r\n")
                        .append(" where gp.general").append(tableName).append("price_id = ?\r\n").toString();
                // Closes the statement prepared in the previous iteration before a new one is
                // prepared for this entry's table.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(idx++, gp.getID());
                try {
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    // Error codes are compared with constants defined by ExceptionHandlerServer.
                    // Any other SQL error is rethrown and reaches ExceptionHandlerServer.handle
                    // through the outer catch.
                    int sqlErrorCode = e.getErrorCode();
                    if (sqlErrorCode == ExceptionHandlerServer.DUP_VAL_ON_INDEX
                            || sqlErrorCode == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                        String msg = new StringBuilder(getResourceBundle("PriceRatification_Res")
                                .getString("msgOverlappingPrices")).append(" ")
                                .append(PriceUpdates.getPriceListTypeCode(gp.getPriceListType(), false, getSession().getLocale()))
                                .append(", ")
                                .append(getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate"))
                                .append(" ")
                                .append(gp.getRatificationStartDate())
                                .toString();
                        // raise exception with appropriate message
                        throw new ServerArchipelException(msg);
                    } else {
                        throw e;
                    }
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes each listed price line from the table that its price list type selects, one
     * statement per entry. Any failure stops the loop and goes to ExceptionHandlerServer, and this
     * method does not undo the deletes already done.
     */
    @Override
    public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String tableName = "";
        try {
            for (DTOPriceRatification gp : prices) {
                switch (gp.getPriceListType()) {
                    case 1:
                        tableName = "WASH";
                        break;
                    case 2:
                        tableName = "RENT";
                        break;
                    case 3:
                        tableName = "REPLACEMENT";
                        break;
                    case 4:
                        tableName = "SALES";
                        break;
                    case 5:
                        tableName = "WEIGHT";
                        break;
                    case 6:
                        tableName = "REPAIR";
                        break;
                    case 7:
                        tableName = "EMBLEM";
                        break;
                    case 9:
                        tableName = "INSURANCE";
                        break;
                    case 10:
                        tableName = "SPECIALCHARGE";
                        break;
                }
                // Both the table and the ID column come from the type. For example, type 4 gives
                // generalsalesprice and generalsalesprice_id.
                String sqlStatement = new StringBuilder("delete from general").append(tableName).append("price gp \r\n")
                        .append(" where gp.general").append(tableName).append("price_id = ?\r\n").toString();
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                stmt.setLong(idx++, gp.getID());
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Return all general price lists which are defined on contract according to user selection  with contractPriceLists included
     *
     * @param contractID - ID of contract which is source for general price lists
     * @param priceType  - type of general price list
     * @return - collection of general price lists
     **/
    @Override
    public ArrayList<GeneralPriceList> getAllGeneralPriceListForCombo(long contractID, int priceType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        ArrayList<GeneralPriceList> generalPriceLists = new ArrayList<GeneralPriceList>();
        try {
            // Unlike the other loaders, the end-date cut-off uses the database's sysdate instead
            // of the JVM clock, and it is strict, so a contract price list ending now or earlier
            // is left out. Only code, description and the contract price-list priority and dates
            // are filled.
            sqlStatement = "select gpl.generalpricelist_id, gpl.code, gpl.description, cpl.contractpricelist_id, "
                    + "cpl.priority, cpl.startdate, cpl.enddate "
                    + "  from generalpricelist gpl, contractpricelist cpl "
                    + " where cpl.contract_id = ? "
                    + "   and cpl.generalpricelist_id = gpl.generalpricelist_id "
                    + "   and gpl.pricetype = ? "
                    + "   and cpl.enddate > sysdate ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                final GeneralPriceList gpl = new GeneralPriceList(rs.getLong(index++));
                gpl.setCode(rs.getString(index++));
                gpl.setDescription(rs.getString(index++));
                gpl.setContractPriceList(new ContractPriceList(rs.getLong(index++)));
                gpl.getContractPriceList().setPriority(rs.getShort(index++));
                gpl.getContractPriceList().setStartDate(rs.getDate(index++));
                gpl.getContractPriceList().setEndDate(rs.getDate(index++));
                generalPriceLists.add(gpl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return generalPriceLists;
    }

    /**
     * Runs the stored procedure that exports the given general price lists for the process job
     * part, passing the session user last. SQLException is not caught here and reaches the caller.
     */
    @Override
    public void externalUpdatePrices(long generalWashPriceListID, long generalRentPriceListID,
                                     long generalReplacementPriceListID, long generalSalesPriceListID, long generalWeightsPriceListID,
                                     long generalRepairPriceListID,
                                     long absLogProcessJobPartID) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();

        try {
            stmt = conn.prepareCall("{call bgg_excel_pricelist.export_generalpricelists(?, ?, ?, ?, ?, ?, ?, ?)}");
            int idx = 1;
            // The bind order is wash, rent, repair, replacement, sales, weights, job part, user,
            // which is not the Java parameter order. Reordering either side changes which ID the
            // procedure receives in each position.
            stmt.setLong(idx++, generalWashPriceListID);
            stmt.setLong(idx++, generalRentPriceListID);
            stmt.setLong(idx++, generalRepairPriceListID);
            stmt.setLong(idx++, generalReplacementPriceListID);
            stmt.setLong(idx++, generalSalesPriceListID);
            stmt.setLong(idx++, generalWeightsPriceListID);
            stmt.setLong(idx++, absLogProcessJobPartID);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.execute();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Same pattern for one customer's price lists: customer, job part, session user. SQLException
     * reaches the caller.
     */
    @Override
    public void externalUpdatePrices(long customerID,
                                     long absLogProcessJobPartID) throws SQLException {
        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();

        try {
            stmt = conn.prepareCall("{call bgg_excel_pricelist.export_customerpricelists(?, ?, ?)}");
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, absLogProcessJobPartID);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.execute();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Runs the import procedure for the job part with the session user. SQLException reaches the
     * caller.
     */
    @Override
    public void importExternalPrices(long absLogProcessJobPartID) throws SQLException {
        Connection conn = null;
        CallableStatement stmt = null;
        conn = Transaction.getConnection();

        try {
            stmt = conn.prepareCall("{call bgg_excel_pricelist.import_pricelist(?, ?)}");
            int idx = 1;
            stmt.setLong(idx++, absLogProcessJobPartID);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.execute();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets ACTIVE to 'Y' with the session user and the current time. An ID that matches no row
     * updates nothing and raises no error.
     */
    @Override
    public void activateGPL(long generalPriceListID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpd = null;
        try {
            String sqlStatement = "update GENERALPRICELIST set ACTIVE = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALPRICELIST_ID = ? ";
            stmtUpd = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmtUpd.setString(idx++, "Y");
            stmtUpd.setLong(idx++, getSysUserID());
            stmtUpd.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmtUpd.setLong(idx++, generalPriceListID);
            stmtUpd.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmtUpd);
        }
    }

    /**
     * Returns the helper field inherited from the base class.
     */
    @Override
    public PersistenceDelegateHelper getPersistenceDelegate() {
        return persistenceDelegateHelper;
    }

    /**
     * True when a list of the given type is flagged as default in the given currency. Unlike
     * getDefaultGeneralPriceList, the type is a parameter and the currency is part of the match.
     */
    @Override
    public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select * \n" +
                    "from   GENERALPRICELIST gpl \n" +
                    "where  GPL.DEFAULTPRICELIST = 'Y' \n" +
                    "and    GPL.PRICETYPE = ? \n" +
                    "and    GPL.CURRENCY_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, priceType);
            stmt.setLong(2, currencyID);

            rs = stmt.executeQuery();
            if (rs.next())
                return true;

            DbUtils.close(stmt);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }
}
