/*
 * Loads general price lists for a paged client list. dynamicGetCollection turns a comma-delimited
 * column specification into twenty visibility flags, maps the visible ones to result set
 * positions, then has createAndExecuteStatement build and run the query and converts each row into
 * a DTO. The select list passed on is fixed at 24 columns, and rows are read in that fixed order.
 * Contract price list and contract data are collapsed to a single entry or to a "multiple"
 * placeholder. The statement, result set and connection live in instance fields shared by both
 * methods, and a count selection returns a one-element list holding the count instead of DTOs.
 */
package obvatia.dal.customer;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOGeneralPriceListAssembler;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GeneralPDPriceListHelper {


    /**
     * One flag per client column index 0 to 19, set by extractVisibilityOfColumns; true means the
     * column was requested.
     */
    private boolean SHOWCOLUMN0 = false;
    private boolean SHOWCOLUMN1 = false;
    private boolean SHOWCOLUMN2 = false;
    private boolean SHOWCOLUMN3 = false;
    private boolean SHOWCOLUMN4 = false;
    private boolean SHOWCOLUMN5 = false;
    private boolean SHOWCOLUMN6 = false;
    private boolean SHOWCOLUMN7 = false;
    private boolean SHOWCOLUMN8 = false;
    private boolean SHOWCOLUMN9 = false;
    private boolean SHOWCOLUMN10 =false;
    private boolean SHOWCOLUMN11 =false;
    private boolean SHOWCOLUMN12 =false;
    private boolean SHOWCOLUMN13 =false;
    private boolean SHOWCOLUMN14 =false;
    private boolean SHOWCOLUMN15 =false;
    private boolean SHOWCOLUMN16 =false;
    private boolean SHOWCOLUMN17 =false;
    private boolean SHOWCOLUMN18 =false;
    private boolean SHOWCOLUMN19 =false;

    /**
     * 1-based result set positions assigned by setUpNeededColumns, where -1 means not selected;
     * A_PRICELIST_ID, A_CONTRACTPRICELIST_ID and A_CONTRACT_ID get a position on every call.
     */
    private int A_PRICELIST_ID = -1;
    private int A_CODE = -1;
    private int A_DESCRIPTION = -1;
    private int A_CURRENCYCODE = -1;
    private int A_AUTOMPRICEUPDATE = -1;
    private int A_ACTIVE = -1;
    private int A_PRICEIDXCODE = -1;
    private int A_ISGENERAL = -1;
    private int A_SYSTEMUSER_ID = -1;
    private int A_TIMESTAMP = -1;
    private int A_CHAIN_ID = -1;
    private int A_CHAIN_CODE = -1;
    private int A_PRICEUPDATELOCKDATE = -1;
    private int A_CONTRACTPRICELIST_ID = -1;
    private int A_CONTRACT_ID = -1;
    private int A_CONTRACTCODE = -1;
    private int A_CONTRACTDESC = -1;
    private int A_AGREED = -1;
    private int A_STARTDATE = -1;

    private int A_ONLYMAINTAINEDBY = -1;
    private int A_ONLYMAINTAINEDBYDESC = -1;
    private int A_AUTHORIZEDBY = -1;
    private int A_AUTHORIZEDBYDESC = -1;
    private int A_DEFAULTPRICELIST = -1;


    /**
     * Shared by dynamicGetCollection and createAndExecuteStatement: con is taken from Transaction
     * on each load, while stmt and rs hold the current query and are closed in
     * dynamicGetCollection's finally block.
     */
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection con = null;


    /**
     * Sets every SHOWCOLUMN flag by searching the specification for the column number followed by
     * a comma, and makes every column visible when the specification is empty; for example "0, 3"
     * becomes "0, 3,", so SHOWCOLUMN0 and SHOWCOLUMN3 are true while "1," through "19," are not
     * found.
     */
    private void extractVisibilityOfColumns(String visibleColumnsSpecification){

        //we append a trailing , so that the indexOf method does not need to add any checks
        visibleColumnsSpecification += ",";

        SHOWCOLUMN0 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("0,") >= 0 ? true : false;
        SHOWCOLUMN1 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("1,") >= 0 ? true : false;
        SHOWCOLUMN2 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("2,") >= 0 ? true : false;
        SHOWCOLUMN3 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("3,") >= 0 ? true : false;
        SHOWCOLUMN4 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("4,") >= 0 ? true : false;
        SHOWCOLUMN5 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("5,") >= 0 ? true : false;
        SHOWCOLUMN6 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("6,") >= 0 ? true : false;
        SHOWCOLUMN7 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("7,") >= 0 ? true : false;
        SHOWCOLUMN8 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("8,") >= 0 ? true : false;
        SHOWCOLUMN9 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("9,") >= 0 ? true : false;
        SHOWCOLUMN10 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("10,") >= 0 ? true : false;
        SHOWCOLUMN11 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("11,") >= 0 ? true : false;
        SHOWCOLUMN12 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("12,") >= 0 ? true : false;
        SHOWCOLUMN13 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("13,") >= 0 ? true : false;
        SHOWCOLUMN14 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("14,") >= 0 ? true : false;
        SHOWCOLUMN15 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("15,") >= 0 ? true : false;
        SHOWCOLUMN16 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("16,") >= 0 ? true : false;
        SHOWCOLUMN17 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("17,") >= 0 ? true : false;
        SHOWCOLUMN18 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("18,") >= 0 ? true : false;
        SHOWCOLUMN19 = visibleColumnsSpecification.equals(",") || visibleColumnsSpecification.indexOf("19,") >= 0 ? true : false;

    }


    /**
     * Assigns consecutive result set positions to the columns that are visible.
     */
     private void setUpNeededColumns(){
        // Positions start at 1 as JDBC columns do, and the price list id always takes 1; for
        // example with spec "1, 9" A_DESCRIPTION gets 2, A_CHAIN_ID 3, A_CHAIN_CODE 4,
        // A_CONTRACTPRICELIST_ID 5 and A_CONTRACT_ID 6, while the other fields are left unchanged.
        int resultSetOffsetIndex = 1;

        A_PRICELIST_ID = resultSetOffsetIndex++;
        if(SHOWCOLUMN0){
            A_CODE = resultSetOffsetIndex++;
        }
        if(SHOWCOLUMN1){
            A_DESCRIPTION = resultSetOffsetIndex++;
        }
        if(SHOWCOLUMN2){
            A_CURRENCYCODE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN3){
            A_AUTOMPRICEUPDATE = resultSetOffsetIndex++;
        }
        if(SHOWCOLUMN4){
            A_ACTIVE= resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN5){
            A_PRICEIDXCODE= resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN6){
            A_SYSTEMUSER_ID= resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN7){
            A_TIMESTAMP= resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN8){
            A_ISGENERAL = resultSetOffsetIndex++;
        }
        // Column 9 covers two result columns, the chain id and the chain code, so it advances the
        // position twice.
        if (SHOWCOLUMN9){
            A_CHAIN_ID = resultSetOffsetIndex++;
            A_CHAIN_CODE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN10){
            A_PRICEUPDATELOCKDATE = resultSetOffsetIndex++;
        }
        // The contract price list id and contract id are positioned whatever the flags say.
        A_CONTRACTPRICELIST_ID = resultSetOffsetIndex++;
        A_CONTRACT_ID = resultSetOffsetIndex++;
        if (SHOWCOLUMN11){
            A_CONTRACTCODE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN12){
            A_CONTRACTDESC = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN13){
            A_AGREED = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN14){
            A_STARTDATE = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN15){
            A_ONLYMAINTAINEDBY = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN16){
            A_ONLYMAINTAINEDBYDESC = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN17){
            A_AUTHORIZEDBY= resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN18){
            A_AUTHORIZEDBYDESC = resultSetOffsetIndex++;
        }
        if (SHOWCOLUMN19){
            A_DEFAULTPRICELIST= resultSetOffsetIndex++;
        }
    }


    /**
     *
     * @param visibleColumnsSpecification a comma delimited String('0, 1, 2' etc.) denoting which columns are visible
     */
    public ArrayList dynamicGetCollection(String visibleColumnsSpecification, SelectionCriteria sc, PDGeneralPriceList pdGeneralPriceList, Session session) throws ServerArchipelException {


        // Supplies the "lblMultiple" text shown as code and description when a price list has more
        // than one contract.
        ABSResourceBundle res = ABSResourceBundle.getBundle("GeneralPriceList_Res");

        // Stored in the field so that createAndExecuteStatement can prepare its statement on it.
        con = Transaction.getConnection();
        ArrayList al = null;

        // The flags must be set before setUpNeededColumns runs, because it reads them.
        extractVisibilityOfColumns(visibleColumnsSpecification);

        setUpNeededColumns();

        try{
            rs = createAndExecuteStatement(pdGeneralPriceList, sc);

            // The fetch size only sets the list's initial capacity; the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());

            // For a count selection the first column of the first row is the count, and returning
            // here still runs the finally block that closes rs and stmt.
            if(PDGeneralPriceList.isCountSelect(sc)){

                if(rs.next()){
                    al.add(rs.getLong(1));
                    return al;
                }
            }
            // Columns are read by advancing indx through the fixed select list built in
            // createAndExecuteStatement, not through the A_ positions, so any change to that
            // list's order must be mirrored here.
            while(rs.next()){

                int indx = 1;

                long id = rs.getLong(indx++);
                GeneralPriceList gpl = new GeneralPriceList(id);

                gpl.setCode(rs.getString(indx++));
                gpl.setDescription(rs.getString(indx++));

                gpl.setCurrency(new Currency());

                gpl.getCurrency().setCode(rs.getString(indx++));

                // Flag columns hold "Y" for true, and any other value gives false.
                gpl.setAutoPriceUpdate(rs.getString(indx++).equals("Y"));

                gpl.setActive(rs.getString(indx++).equals("Y"));

                gpl.setPriceIndexCode(rs.getString(indx++));

                gpl.setSystemUserID(rs.getLong(indx++));

                gpl.setTimestamp(rs.getTimestamp(indx++));

                gpl.setUsage(rs.getInt(indx++));

                gpl.setChain(new Chain(rs.getLong(indx++)));
                gpl.getChain().setCode(rs.getString(indx++));

                gpl.setPriceUpdateLockDate(rs.getDate(indx++));

                // These four values come from the LISTAGG subqueries, which join at most two ids
                // with "; ", plus the maximum contract code and description over all of the list's
                // contract price lists.
                String contractPriceLists = rs.getString(indx++),
                        contractLists = rs.getString(indx++),
                        contractCodeLists = rs.getString(indx++),
                        contractDescriptionCodes = rs.getString(indx++);
                // For example "15" gives ContractPriceList(15), "15; 22" or an empty string gives
                // ContractPriceList(0) to mark several, and null leaves no contract price list
                // set.
                if(contractPriceLists != null && contractPriceLists.indexOf(';') == -1 && contractPriceLists.length() > 0){ // single contract price list key.
                    gpl.setContractPriceList(new ContractPriceList(Long.parseLong(contractPriceLists)));
                }
                else if (contractPriceLists != null){
                    gpl.setContractPriceList(new ContractPriceList(0L));
                }

                // A non-null contract list is aggregated from the same contractpricelist rows as
                // the price list ids, so the contract price list was set above.
                if(contractLists != null && contractLists.indexOf(';') == -1 && contractLists.length() > 0){ // single contract key.
                    gpl.getContractPriceList().setContract(new Contract(Long.parseLong(contractLists)));

                    gpl.getContractPriceList().getContract().setCode(contractCodeLists);

                    gpl.getContractPriceList().getContract().setDescription(contractDescriptionCodes);

                    // Agreed and start date are read only in this branch; a null agreed value
                    // counts as not agreed, and a null start date leaves the start date unset.
                    String a_agreed = rs.getString(indx++);

                    if(a_agreed == null){
                        gpl.getContractPriceList().setAgreed(false);

                    } else{
                        gpl.getContractPriceList().setAgreed(a_agreed.equals("Y"));
                    }

                    Date a_startdate = rs.getDate(indx++);
                    if(a_startdate != null){
                        gpl.getContractPriceList().setStartDate(a_startdate);
                    }

                }
                else if (contractLists != null){
                    gpl.getContractPriceList().setContract(new Contract(0L));
                    gpl.getContractPriceList().getContract().setCode(res.getString("lblMultiple"));
                    gpl.getContractPriceList().getContract().setDescription(res.getString("lblMultiple"));
                    indx++;
                    indx++;
                }
                else{
                    // With no contracts the same two columns are skipped.
                    indx++;
                    indx++;
                }

                // Positions 20 to 24 hold the maintaining user group, its description, the
                // authorising user, that user's name and the default flag, where null counts as
                // false.
                gpl.setUserGroup(new UserGroup(rs.getLong(indx++)));
                gpl.getUserGroup().setDescription(rs.getString(indx++));
                gpl.setAuthorisedUser(new SysUserProfile(rs.getLong(indx++)));
                gpl.getAuthorisedUser().setName(rs.getString(indx++));
                String a_defaultpricelist = rs.getString(indx++);
                gpl.setDefaultPriceList(a_defaultpricelist != null?a_defaultpricelist.equals("Y"):false);

                // Each row is converted by DTOGeneralPriceListAssembler, so the returned list
                // holds DTOs rather than GeneralPriceList objects.
                al.add(DTOGeneralPriceListAssembler.createDTOGeneralPriceList(gpl));
            }
        } catch(SQLException e){
            // SQL errors are passed to ExceptionHandlerServer, and rs and stmt are closed either
            // way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }


    /**
     * Builds the select on GENERALPRICELIST, adds the user group filter and the criteria where
     * clause, lets the persistence delegate wrap it into the final SQL, then binds parameters and
     * runs it; the result set stays open for the caller to read and close.
     */
    private ResultSet createAndExecuteStatement(PDGeneralPriceList pdGeneralPriceList, SelectionCriteria sc) throws ServerArchipelException, SQLException {
        long currentUserGroupID = -1;
        if(sc != null){
            // The "currentUserGroup" condition, whose value must be a Long, is taken out of sc so
            // that getSQLWhere and doBindVariables below do not see it; it is applied through the
            // EXISTS clause instead, and this changes the caller's criteria object.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("currentUserGroup");
            if(co != null){
                currentUserGroupID = (Long)co.value;
                sc.removeCondition(co);
            }
        }

        // A fixed select list of 24 columns in the order dynamicGetCollection reads. The first two
        // LISTAGG subqueries stop at rownum < 3, so each holds one id or two ids joined by "; ",
        // which is enough to tell one contract from several.
        final String sqlColumns =
                "A.GENERALPRICELIST_ID, A.CODE ACODE, A.DESCRIPTION, B.CODE BCODE, A.AUTOPRICEUPDATE, A.ACTIVE, A.PRICEINDEXCODE, A.SYSTEMUSER_ID, A.TIMESTAMP, A.USAGE, A.CHAIN_ID, C.CODE CCODE, A.PRICEUPDATELOCKDATE," +
                "   (select  LISTAGG( cpl.contractpricelist_id, '; ')\r\n                          WITHIN GROUP (ORDER BY co.contract_id) \"ContractPriceList_id list\"\r\n                        from   contractpricelist cpl\r\n                                left outer join contract co\r\n                                 on co.contract_id = cpl.contract_id\r\n                         where  cpl.generalpricelist_id = a.generalpricelist_id" +
                "                       and rownum < 3) \"ContractPriceList_id list\",\r\n                      (select   LISTAGG(co.contract_id, '; ')\r\n                          WITHIN GROUP (ORDER BY co.contract_id) \"Contract_id list\"\r\n                        from   contractpricelist cpl\r\n                                left outer join contract co\r\n                                 on co.contract_id = cpl.contract_id\r\n                         where  cpl.generalpricelist_id = a.generalpricelist_id" +
                "                       and rownum < 3)  \"Contract_id list\",\r\n                       (select max( co.code)\r\n                          from   contractpricelist cpl\r\n                                left outer join contract co\r\n                                 on co.contract_id = cpl.contract_id\r\n                         where  cpl.generalpricelist_id = a.generalpricelist_id) \"coCode list\",\r\n                      (select max( co.description)\r\n                          from   contractpricelist cpl\r\n                                left outer join contract co\r\n                                 on co.contract_id = cpl.contract_id\r\n                         where  cpl.generalpricelist_id = a.generalpricelist_id) \"codesc list\",\r\n                      (select  max( cpl.agreed)\r\n                         from   contractpricelist cpl\r\n                                left outer join contract co\r\n                                 on co.contract_id = cpl.contract_id\r\n                         where  cpl.generalpricelist_id = a.generalpricelist_id) \"cpl agreed list\",\r\n                      (select min( cpl.startdate)\r\n                        from   contractpricelist cpl\r\n                                left outer join contract co\r\n                                 on co.contract_id = cpl.contract_id\r\n                         where  cpl.generalpricelist_id = a.generalpricelist_id)  \"cpl startdate list\", A.USERGROUP_ID, (SELECT UG.DESCRIPTION FROM USERGROUP UG WHERE UG.USERGROUP_ID = A.USERGROUP_ID) UGDESC, " +
                " A.AUTHORISED_ID, (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = A.AUTHORISED_ID) SUUSERNAME, " +
                "A.DEFAULTPRICELIST ";

        // Currency is an inner join through the WHERE condition, so price lists without a matching
        // currency are dropped; chain is a left outer join, so a missing chain leaves CHAIN_ID and
        // CCODE null.
        String sqlStatement = " FROM GENERALPRICELIST A left outer join CHAIN C on C.CHAIN_ID = A.CHAIN_ID  , CURRENCY B " +
                " WHERE A.CURRENCY_ID = B.CURRENCY_ID " ;

        if(currentUserGroupID > -1){ // match usergroups.
            // This placeholder comes before any placeholder in sqlWhere, so it is bound first, at
            // index 1.
            sqlStatement += " AND EXISTS (SELECT 1 FROM PRICELISTUSERGROUP PLUG WHERE PLUG.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID AND PLUG.USERGROUP_ID = ?)";
        }

        String sqlWhere = pdGeneralPriceList.getSQLWhere(sc);

        if(sqlWhere != null){
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }

        // Closes a statement left in the field by an earlier call before a new one is assigned.
        DbUtils.close(stmt);

        // The delegate receives the criteria, the FROM/WHERE text, the column list and
        // A.GENERALPRICELIST_ID as the key column, and returns the SQL that is prepared.
        String sqlToExecute = pdGeneralPriceList.getPersistenceDelegate().prepareDynamicSql(sc, sqlStatement, sqlColumns, "A.GENERALPRICELIST_ID", pdGeneralPriceList);

        stmt = con.prepareStatement(sqlToExecute);

        int index = 1;

        if(currentUserGroupID > -1){ // dynamic user group where condition
            stmt.setLong(index++, currentUserGroupID);
        }
        if(sqlWhere != null){
            // Criteria values are bound after the user group placeholder, starting at index 2 when
            // that filter is present and at 1 otherwise.
            pdGeneralPriceList.doBindVariables(index, stmt, sc);
        }

        PDGeneralPriceList.doBindRowLoadVariables(stmt, sc);

        rs = stmt.executeQuery();

        return rs;
    }

    /**
     * Determine which columns are needed.
     * @return a String containing the column names which correspond to the page
     * displayed ON THE CLIENT gui. eg "A.PRICELIST_ID, A.CODE, B.CODE ....
     */
    private String getNeededColumnNames() {
        // Concatenates the column expression for each A_ position that is not -1, in the same
        // order that setUpNeededColumns assigns positions; for example, with only the id and code
        // positioned it gives "A.GENERALPRICELIST_ID, A.CODE" after the trailing ", " is trimmed,
        // and with no position set it returns an empty string.
        String neededColumnNames = (A_PRICELIST_ID != -1 ? "A.GENERALPRICELIST_ID, " : "") +
                (A_CODE != -1 ? "A.CODE, " : "") +
                (A_DESCRIPTION != -1 ? "A.DESCRIPTION, " : "") +
                (A_CURRENCYCODE != -1 ? "B.CODE, " : "") +
                (A_AUTOMPRICEUPDATE != -1 ? "A.AUTOPRICEUPDATE, " : "") +
                (A_ACTIVE != -1 ? "A.ACTIVE, " : "") +
                (A_PRICEIDXCODE != -1 ? "A.PRICEINDEXCODE, " : "") +
                (A_SYSTEMUSER_ID != -1 ? "A.SYSTEMUSER_ID, " : "") +
                (A_TIMESTAMP != -1 ? "A.TIMESTAMP, " : "") +
                (A_ISGENERAL != -1 ? "A.USAGE, " : "")+
                (A_CHAIN_ID != -1 ? "A.CHAIN_ID, " : "")+
                (A_CHAIN_CODE != -1 ? "C.CODE, " : "") +
                (A_PRICEUPDATELOCKDATE != -1 ? "A.PRICEUPDATELOCKDATE, " : "") +
                (A_CONTRACTPRICELIST_ID != -1 ? "CPL.CONTRACTPRICELIST_ID, ": "") +
                (A_CONTRACT_ID != -1 ? "CO.CONTRACT_ID, " : "") +
                (A_CONTRACTCODE != -1 ? "CO.CODE, " : "") +
                (A_CONTRACTDESC != -1 ? "CO.DESCRIPTION, " : "") +
                (A_AGREED != -1 ? "CPL.AGREED, " : "") +
                (A_STARTDATE != -1 ? "CPL.STARTDATE, " : "") +
                (A_ONLYMAINTAINEDBY != -1 ? "A.USERGROUP_ID, " : "") +
                (A_ONLYMAINTAINEDBYDESC != -1 ?
                        "(SELECT UG.DESCRIPTION\n" +
                        "          FROM USERGROUP UG\n" +
                        "         WHERE UG.USERGROUP_ID = A.USERGROUP_ID), "
                        : "")  +
                (A_AUTHORIZEDBY != -1 ? " A.AUTHORISED_ID, " : "") +
                (A_AUTHORIZEDBYDESC != -1 ?
                        "(SELECT SU.USERNAME\n" +
                        "          FROM SYSTEMUSER SU\n" +
                        "         WHERE SU.SYSTEMUSER_ID = A.AUTHORISED_ID), "
                        : "") +
                (A_DEFAULTPRICELIST != -1 ? "A.DEFAULTPRICELIST, " : "");

        if (neededColumnNames.endsWith(", ")) {
            neededColumnNames = neededColumnNames.substring(0, neededColumnNames.length() - 2);
        }

        return neededColumnNames;

    }


}
