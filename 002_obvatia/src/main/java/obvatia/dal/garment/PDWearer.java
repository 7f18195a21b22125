/*
 * Persists WEARER rows and runs the wearer queries used by web screens, handheld route exports,
 * scan and import flows and plant processes. create, store and loadInfo fill the CREATE, STORE and
 * LOAD statements prepared from the templates set in the constructor. The actionsBefore/After
 * hooks cascade the write into employments, budget transactions, unique item flags and the wearer
 * profile through the delegate fields. Every query takes its connection from
 * Transaction.getConnection, so the statements of one call share the caller's transaction, and
 * each method closes the statements and result sets it opens. Most failures go to
 * ExceptionHandlerServer, after which a method returns its default value such as null, 0, -1,
 * false or the list built so far.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvTransXML;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.DTOWearerForUI;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemLink;
import obvatia.dto.ra.InactiveWearerDTO;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Repository for the Wearer type; its only fields are the delegate references below, so all
 * per-call data lives in locals and in the transaction-bound connection.
 */
@Repository
public final class PDWearer extends PersistenceDelegate<Wearer> implements IPDWearer {
    /**
     * Supplies customer data: minimal info for web rows, web detail for loadDetails, and minimal
     * handheld info for the RA export.
     */
    private IPDCustomer pdCustomer;
    /**
     * Employment delegate. It is handed the parent wearer through setWearer before employments are
     * stored, and it books budget and dispenser transactions, loads employment budget and delivery
     * point data, and creates or updates employments for LCT transactions.
     */
    private IPDWearerEmployment pdWearerEmployment;
    /**
     * Used only by getCollectionForPDA, to price each inventory row at the route date.
     */
    private IPDWearerInvPrice pdWearerInvPrice;
    /**
     * Loads flag details for web rows and resolves the automatic flag used when unique item flags
     * are attached after a store.
     */
    private IPDFlag pdFlag;
    /**
     * Used by the LCT clean-up to clear unique item links; it returns the IDs of the wearer
     * inventories that were touched.
     */
    private IPDUniqueItemLink pdUniqueItemLink;
    /**
     * Creates or updates unique item flags after a store, when the wearer asks for them.
     */
    private IPDUniqueItemFlag pdUniqueItemFlag;
    /**
     * Fetches the work orders and work order lines of each wearer for the RA export.
     */
    private IPDWorkOrder pdWorkOrder;
    /**
     * Fetches the modification history of each wearer inventory for the RA export.
     */
    private IPDWearerInventory pdWearerInventory;
    /**
     * Tells the RA export whether state tax on losses is suppressed for a product's tax group.
     */
    private IPDTaxGroup pdTaxGroup;
    /**
     * Loads a status by type and code in getWearerForUniqueItem.
     */
    private IPDStatus pdStatus;

    /**
     * Sets the SQL templates used for the generic create, store, load and remove. CREATE names 26
     * columns with wearer_id first. STORE sets the same 25 other columns and takes wearer_id as
     * its last placeholder. LOAD returns the 26 columns in the positions loadInfo reads. The bind
     * order in createOrStore and the read order in loadInfo follow these lists, so a new column
     * has to be added to all of them together.
     */
    public PDWearer() {
        super();
        CREATE = (new StringBuilder("insert into WEARER (wearer_id, customer_id, wearernumber, fullname, searchname, emblemname ")
                .append("\t, customeremployeenumber, sex, dummyforpool, dateactive, dateinactive, remark ")
                .append("\t, flag_id, flagstartdate, systemuser_id, timestamp, firstname, garmentsbudgetchangedate, webwearer, emailaddress, password, convertedpassword, language_id, alloworderingviaweb, emailstatus, emblemnameoption) ")
                .append("values (").append(getParams(26)).append(")")).toString();
        STORE = "update WEARER set customer_id = ?, wearernumber = ?, fullname = ?, searchname = ?, " +
                " \temblemname = ?, customeremployeenumber = ?, sex = ?, dummyforpool = ?, dateactive = ?, dateinactive = ?, " +
                " \tremark = ?, flag_id = ?, flagstartdate = ?, systemuser_id = ?, timestamp = ?, firstname = ?, garmentsbudgetchangedate = ?, webwearer = ?, emailaddress = ?, password = ?, convertedpassword = ?, language_id = ?, alloworderingviaweb = ?, emailstatus = ?, emblemnameoption = ? " +
                " where wearer_id = ?";
        LOAD = "select wearer_id, customer_id, wearernumber, fullname, searchname, emblemname " +
                "\t, customeremployeenumber, sex, dummyforpool, dateactive, dateinactive, remark " +
                "\t, flag_id, flagstartdate, systemuser_id, timestamp, firstname, garmentsbudgetchangedate, webwearer, emailaddress, password, convertedpassword, language_id, alloworderingviaweb, emailstatus, emblemnameoption from WEARER where wearer_id = ? ";
        REMOVE = "delete from WEARER where wearer_id = ?";
    }

    /**
     * Full list: passes bGetAdditionalInfo as true, so each wearer also gets its customer info and
     * all its employments, which costs extra queries for every row.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc, true);
    }

    /**
     * Runs a WEARER query filtered by the selection criteria and maps each row to a Wearer. It
     * reads 18 columns, fewer than LOAD, so first name, the web login fields, language and the web
     * flags stay unset on the results.
     */
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(SelectionCriteria sc, boolean bGetAdditionalInfo) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement, sqlwhereAdditional;
        ArrayList al = null;
        con = Transaction.getConnection();
        try {
            sqlStatement = "SELECT W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME, " +
                    " W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, W.SEX, W.DUMMYFORPOOL, W.DATEACTIVE, " +
                    " W.DATEINACTIVE, W.REMARK, W.FLAG_ID, W.FLAGSTARTDATE, W.SYSTEMUSER_ID, W.TIMESTAMP, W.garmentsbudgetchangedate, W.emblemnameoption FROM WEARER W";
            // hasGarmentDispencer has no column behind it. It is taken out of sc before
            // getSQLWhere runs, so the criteria builder never sees it, and it becomes an EXISTS
            // test for an employment that has a dispenser. The removal changes the caller's
            // SelectionCriteria object.
            sqlwhereAdditional = null;
            if ((sc != null) && (sc.getConditionForField("hasGarmentDispencer") != null)) {
                sqlwhereAdditional = "exists (select * from  weareremployment we where we.wearer_id = w.wearer_id and we.garmentdispenser_id is not null) ";
                sc.removeCondition(sc.getConditionForField("hasGarmentDispencer"));
            }
            String sqlWhere = getSQLWhere(sc);
            // There are four outcomes: criteria plus the dispenser test, criteria only, the
            // dispenser test only, or no WHERE at all. The dispenser test is appended after the
            // criteria and has no placeholders, so the criteria binds still start at position 1.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat((new StringBuilder(" WHERE ")).append(sqlWhere).toString());
                if (sqlwhereAdditional != null) {
                    sqlStatement += " and " + sqlwhereAdditional;
                }
            } else if (sqlwhereAdditional != null) {
                sqlStatement = sqlStatement + " where " + sqlwhereAdditional;
            }
            stmt = con.prepareStatement(sqlStatement);
            // Bind only when getSQLWhere produced text; otherwise the statement has no
            // placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // getFetchSize only sets the starting capacity; the list grows as rows arrive.
            al = new ArrayList(rs.getFetchSize());
            Wearer wearer = null;
            Date date = null;
            while (rs.next()) {
                long id = rs.getLong(1);
                wearer = new Wearer(id);
                wearer.setCustomer(new Customer(rs.getLong(2)));
                wearer.setWearerNumber(rs.getLong(3));
                wearer.setFullName(rs.getString(4));
                wearer.setSearchName(rs.getString(5));
                wearer.setEmblemName(rs.getString(6));
                wearer.setCustomerEmployeeNumber(rs.getString(7));
                // SEX is read as its first character and DUMMYFORPOOL is true only for 'Y'. A NULL
                // in either column would fail here, so both are expected to be filled.
                wearer.setSex(rs.getString(8).charAt(0));
                wearer.setDummyForPool(rs.getString(9).equals("Y") ? true : false);
                wearer.setDateActive(rs.getDate(10));
                wearer.setDateInactive(rs.getDate(11));
                wearer.setRemark(rs.getString(12));
                // getLong returns 0 for a NULL FLAG_ID, so 0 is read as "no flag".
                if (rs.getLong(13) == 0) {
                    wearer.setFlag(null);
                } else {
                    wearer.setFlag(new Flag(rs.getLong(13)));
                }
                date = rs.getDate(14);
                // wasNull refers to the column read last, so it has to follow the getDate call
                // directly.
                if (rs.wasNull()) {
                    wearer.setFlagStartDate(null);
                } else {
                    wearer.setFlagStartDate(date);
                }
                wearer.setSystemUserID(rs.getLong(15));
                wearer.setTimestamp(rs.getTimestamp(16));
                wearer.setGarmentsBudgetChangeDate(rs.getDate(17));
                wearer.setEmblemNameOption(rs.getInt(18));
                // Two extra loads per row: the customer's info and every employment of the wearer,
                // both through the generic loaders.
                if (bGetAdditionalInfo) {
                    genericLoadInfo(wearer.getCustomer());
                    wearer.setWearerEmployments(genericLoadAll(wearer.getID(), WearerEmployment.class));
                }
                al.add(wearer);
            }
        } catch (Exception e) {
            // The error goes to the central handler. If the handler returns, the method returns
            // the list built so far, or null when the failure came before the query ran. The same
            // pattern is used by most methods below.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    /**
     * Builds one dynamic query over employments joined to wearer, distribution point, department,
     * delivery point and cost center, limited to what the web user may see, and returns one
     * WearerEmployment per row. Rows of the same wearer share one Wearer object. With onlyCount
     * the same FROM and WHERE are counted instead and the list holds one Integer. Placeholders are
     * added in this order: language, web user twice, optional web user, filter values, active or
     * inactive dates, criteria. They are bound below in the same order.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollectionForWEB(boolean allCustomers, long webUserID, SelectionCriteria sc, ArrayList filters, long languageID, boolean onlyCount) throws ServerArchipelException {
        Connection con;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int type;
        String idLIst;
        int idx;
        ArrayList al = null;
        try {
            // The module check runs once per call and is reused for every row.
            boolean isModuleWearerGarmentBudget = isModuleWearerGarmentBudget();
            String sqlStatement = "";
            // The count form has no select list, so the language placeholder exists only when rows
            // are fetched; the bind below repeats the same test.
            if (onlyCount) {
                sqlStatement += " SELECT COUNT(1) ";
            } else {
                sqlStatement += "select WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, " +
                        "       W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME,W.FIRSTNAME, " +
                        "       W.EMBLEMNAME, W.CUSTOMEREMPLOYEENUMBER, W.SEX, W.DUMMYFORPOOL, " +
                        "       W.DATEACTIVE, W.DATEINACTIVE, W.garmentsbudgetchangedate, w.customer_id, " +
                        "       WEMP.DISTRIBUTIONPOINT_ID, WEMP.FLAG_ID, WEMP.FLAGSTARTDATE, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, " +
                        "       DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, " +
                        "       WEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION, " +
                        "       WEMP.LOCKER_ID, L.BANK, L.LOCKER, WEMP.EXTERNALLOCKER_ID," +
                        "       (select ll.bank from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID),\n" +
                        "       (select ll.locker from locker ll where ll.locker_id = WEMP.EXTERNALLOCKER_ID)," +
                        "       WEMP.DELIVERYPOINT_ID, L.DELIVERYPOINT_ID, GD.DELIVERYPOINT_ID, " +
                        "       DIP.COSTCENTER_ID , CC.CODE, CC.DESCRIPTION ," +
                        "       GD.GARMENTDISPENSER_ID, GD.CODE, GD.DESCRIPTION,F.CODE, " +
                        (languageID != -1 ? "( select description from flag_desc f where f.flag_id = WEMP.flag_id and language_id = ? ), " : "") +
                        "       WEMP.dispensecredit,WEMP.cardnumber, w.remark ";
                // Two correlated counts per employment: unique items not in a pool, and non-unique
                // items held in its inventories. Together they decide setExistUniqueItemNonPool.
                sqlStatement += "     , (SELECT count(1) FROM uniqueitemnonpool uin \n" +
                        "        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n";
                sqlStatement += "     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" +
                        "        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" +
                        "              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n";
            }
            // Function, locker, dispenser and flag are outer-joined, so employments without them
            // still appear. Distribution point, department, delivery point and cost center are
            // inner joins, so an employment whose distribution point lacks any of them is left
            // out.
            sqlStatement += " from WEAREREMPLOYMENT WEMP " +
                    "      LEFT OUTER JOIN WEARERFUNCTION WF ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID " +
                    "      LEFT OUTER JOIN LOCKER L ON WEMP.LOCKER_ID = L.LOCKER_ID " +
                    "      LEFT OUTER JOIN GARMENTDISPENSER GD ON WEMP.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID " +
                    "      LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID, " +
                    " WEARER W, " +
                    " DISTRIBUTIONPOINT DIP, " +
                    " DEPARTMENT DEP, DELIVERYPOINT DP, " +
                    " COSTCENTER CC " +
                    " where WEMP.WEARER_ID = W.WEARER_ID and " +
                    "       WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                    "       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID  " +
                    "       AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND CC.COSTCENTER_ID = DIP.COSTCENTER_ID \n";
            // the first one checks if no user-related department exist, so all departments should be taken into account
            // the second one checks if the user related department exist
            sqlStatement += " AND (\n" +
                    "       NOT EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n" +
                    "                   WHERE WCUST.WEBUSER_ID = ? \n" +
                    "                         AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID \n" +
                    "                         AND WCUST.CUSTOMER_ID = W.CUSTOMER_ID) \n" +
                    "       OR \n" +
                    "       EXISTS (SELECT 1 FROM WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST \n" +
                    "               WHERE WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n" +
                    "                     AND WCUST.WEBUSER_ID = ? \n" +
                    "                     AND WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID \n" +
                    "                     AND WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) \n" +
                    "    ) \n";
            // allCustomers further limits the wearers to customers linked to the web user, which
            // adds a third web-user placeholder.
            if (allCustomers) {
                sqlStatement += " AND W.CUSTOMER_ID IN (SELECT WCUST.Customer_Id FROM WEBUSERCUSTOMER WCUST WHERE WCUST.WEBUSER_ID = ?) \n";
            }
            String sqlFilters = null;
            List<Object> filterValues = new ArrayList<Object>();
            // filters is a two-element list: an Integer filter type and a comma-separated value
            // string. Types 1 to 4 compare IDs as numbers, type 5 compares sex codes as text, and
            // any other type adds nothing. The values are bound as parameters rather than written
            // into the SQL.
            if ((filters != null) && (filters.size() == 2)) {
                type = ((Integer) filters.get(0)).intValue();
                idLIst = (String) filters.get(1);
                sqlFilters = "";
                if (type == 1) { // Function
                    List<Object> values = parseFilterValues(idLIst, true);
                    sqlFilters += " and wf.wearerfunction_id in ( " + getParams(values.size()) + ") ";
                    filterValues.addAll(values);
                } else if (type == 2) { // costcenter
                    List<Object> values = parseFilterValues(idLIst, true);
                    sqlFilters += " and CC.COSTCENTER_ID in ( " + getParams(values.size()) + ") ";
                    filterValues.addAll(values);
                } else if (type == 3) { // department
                    List<Object> values = parseFilterValues(idLIst, true);
                    sqlFilters += " and DEP.DEPARTMENT_ID in ( " + getParams(values.size()) + ") ";
                    filterValues.addAll(values);
                } else if (type == 4) { // delivery point
                    // A delivery point can match on any of three sources, so the same value list
                    // fills three IN lists, in order. Example: '7,9' yields three IN (?,?) lists
                    // and six bound values 7,9,7,9,7,9.
                    List<Object> values = parseFilterValues(idLIst, true);
                    String params = String.valueOf(getParams(values.size()));
                    sqlFilters += " and ( WEMP.DELIVERYPOINT_ID in ( " + params + ") or \n" +
                            "       L.DELIVERYPOINT_ID in (" + params + ") or \n" +
                            "       GD.DELIVERYPOINT_ID in (" + params + ") )";
                    filterValues.addAll(values);
                    filterValues.addAll(values);
                    filterValues.addAll(values);
                } else if (type == 5) { // sex
                    List<Object> values = parseFilterValues(idLIst, false);
                    sqlFilters += " and W.SEX in ( " + getParams(values.size()) + ") ";
                    filterValues.addAll(values);
                }
            }
            String extraWhereConditions = null;
            boolean inactiveOnly = false;
            boolean activeOnly = false;
            // wearerInactive and wearerActive have no column behind them. Each becomes a date test
            // against today and is removed from sc so that getSQLWhere skips it. Inactive means
            // the wearer has not started yet (DATEACTIVE after today) or has already ended (today
            // on or after DATEINACTIVE).
            if ((sc != null) && (sc.getConditionForField("wearerInactive") != null)) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInactive");
                if ((co != null) && (co.value.equals("Y"))) {
                    if (extraWhereConditions == null) {
                        extraWhereConditions = "";
                    }
                    extraWhereConditions += " AND ( W.DATEACTIVE > ? OR ? >= W.DATEINACTIVE) ";
                    inactiveOnly = true;
                }
                if (co != null) {
                    sc.removeCondition(co);
                }
            }
            // Active is the complement: started on or before today and ending strictly after
            // today. If both tests are requested, both are appended and both are bound.
            if ((sc != null) && (sc.getConditionForField("wearerActive") != null)) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerActive");
                sc.removeCondition(co);
                if ((co != null) && (co.value.equals("Y"))) {
                    if (extraWhereConditions == null) {
                        extraWhereConditions = "";
                    }
                    extraWhereConditions += " AND ( W.DATEACTIVE <= ? AND ? < W.DATEINACTIVE) ";
                    activeOnly = true;
                }
                if (co != null) {
                    sc.removeCondition(co);
                }
            }
            // Keeps only employments with at least one work order whose status has type WO and a
            // code other than the two listed; this adds no placeholders.
            if ((sc != null) && (sc.getConditionForField("isWearerWithOSWorkorder") != null)) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("isWearerWithOSWorkorder");
                sc.removeCondition(co);
                if ((co != null) && (((String) co.value).equals("Y"))) {
                    if (extraWhereConditions == null) {
                        extraWhereConditions = "";
                    }
                    extraWhereConditions += " and exists ( select 1 " +
                            "              from workorder wo , status s " +
                            "              where wo.weareremployment_link_id =  WEMP.WEAREREMPLOYMENT_ID and " +
                            "                    s.status_id = wo.status_id and " +
                            "                    s.statustype = '" + "WO" + "' AND " +
                            "                    s.CODE != '" + "40" + "' AND " +
                            "                    s.CODE != '" + "30" + "' )";
                }
            }
            // The text is concatenated in bind order: filters, then date tests, then criteria.
            if (sqlFilters != null) {
                sqlStatement = sqlStatement.concat(sqlFilters);
            }
            if (extraWhereConditions != null) {
                sqlStatement = sqlStatement.concat(extraWhereConditions);
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // The base query already has a WHERE, so criteria text is joined with AND.
                sqlStatement = sqlStatement.concat((new StringBuilder(" AND ")).append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            // The language is bound first because its placeholder sits in the select list, ahead
            // of every WHERE placeholder.
            idx = 1;
            if ((languageID != -1) && (!onlyCount)) {
                stmt.setLong(idx++, languageID);
            }
            stmt.setLong(idx++, webUserID);
            stmt.setLong(idx++, webUserID);
            if (allCustomers) {
                stmt.setLong(idx++, webUserID);
            }
            // Filter values are Long for the numeric filters and String for sex, as
            // parseFilterValues produces them.
            for (Object value : filterValues) {
                if (value instanceof Long) {
                    stmt.setLong(idx++, (Long) value);
                } else {
                    stmt.setString(idx++, (String) value);
                }
            }
            // One date serves all date placeholders, taken once so both sides of each test compare
            // against the same day.
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            if (inactiveOnly) {
                stmt.setDate(idx++, today);
                stmt.setDate(idx++, today);
            }
            if (activeOnly) {
                stmt.setDate(idx++, today);
                stmt.setDate(idx++, today);
            }
            if (sqlWhere != null) {
                // Criteria placeholders continue at idx, after every bind made above.
                doBindVariables(idx, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList();
            WearerEmployment wemp;
            Wearer wearer;
            while (rs.next()) {
                // The count query yields a single row, returned at once as a one-element list.
                if (onlyCount) {
                    int cnt = rs.getInt(1);
                    al.add(cnt);
                    return al;
                }
                idx = 1;
                wemp = new WearerEmployment(rs.getLong(idx++));
                wemp.setSequenceNumber(rs.getShort(idx++));
                long idWearer = rs.getLong(idx++);
                wearer = null;
                // Scans the employments collected so far for a Wearer already built from an
                // earlier row. A match is reused, so one wearer's employment list gathers all of
                // its employments.
                Iterator it = al.iterator();
                while (it.hasNext() && (wearer == null)) {
                    WearerEmployment wemp1 = (WearerEmployment) it.next();
                    if (wemp1.getWearer().getID() == idWearer) {
                        wearer = wemp1.getWearer();
                    }
                }
                // First row for this wearer: read its 12 columns, then replace the ID-only
                // Customer with the minimal customer info, which the budget and sort-customer
                // checks below read.
                if (wearer == null) {
                    wearer = new Wearer(idWearer);
                    wearer.setWearerEmployments(new ArrayList());
                    wearer.setWearerNumber(rs.getLong(idx++));
                    wearer.setFullName(rs.getString(idx++));
                    wearer.setSearchName(rs.getString(idx++));
                    wearer.setFirstName(rs.getString(idx++));
                    wearer.setEmblemName(rs.getString(idx++));
                    wearer.setCustomerEmployeeNumber(rs.getString(idx++));
                    wearer.setSex(rs.getString(idx++).charAt(0));
                    wearer.setDummyForPool(rs.getString(idx++).equals("Y") ? true : false);
                    wearer.setDateActive(rs.getDate(idx++));
                    wearer.setDateInactive(rs.getDate(idx++));
                    wearer.setGarmentsBudgetChangeDate(rs.getDate(idx++));
                    wearer.setCustomer(new Customer(rs.getLong(idx++)));
                    wearer.setCustomer(pdCustomer.getCustomerMinimalInfo(wearer.getCustomer().getID()));
                } else {
                    // Later row of a known wearer: skip the same 12 wearer columns (positions 4 to
                    // 15) so idx lands on the distribution point at 16.
                    idx += (19 - 7);
                }
                // Budget figures come from a separate load per employment. It runs only when the
                // module is enabled and the wearer's customer uses wearer garment budgets; if that
                // load returns null the fields stay unset.
                if ((isModuleWearerGarmentBudget) && (wearer.getCustomer() != null)
                        && (wearer.getCustomer().isWearerGarmentsBudget())) {
                    WearerEmployment we = pdWearerEmployment.loadWEBudgetInfo(wemp.getID());
                    if (we != null) {
                        wemp.setActualBudget(we.getActualBudget());
                        wemp.setReservedBudget(we.getReservedBudget());
                        wemp.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
                        wemp.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
                    }
                }
                wemp.setWearer(wearer);
                wearer.getWearerEmployments().add(wemp);
                wemp.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                // A flagged employment also gets its flag loaded through pdFlag. The F.CODE column
                // read further down then sets the code again.
                long idFlag = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    Flag flag = new Flag(idFlag);
                    wemp.setFlag(flag);
                    pdFlag.loadInfo(flag);
                }
                Date date = rs.getDate(idx++);
                if (rs.wasNull()) {
                    wemp.setFlagStartDate(null);
                } else {
                    wemp.setFlagStartDate(date);
                }
                wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                wemp.getDistributionPoint().setDescription(rs.getString(idx++));
                wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                wemp.setWearerFunction(new WearerFunction(rs.getLong(idx++)));
                wemp.getWearerFunction().setCode(rs.getString(idx++));
                wemp.getWearerFunction().setDescription(rs.getString(idx++));
                // A NULL locker ID still has its bank and locker columns skipped, so idx stays
                // aligned. The same two-column skip follows for the external locker, cost center
                // and dispenser.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wemp.setLocker(new Locker(id));
                    wemp.getLocker().setBank(rs.getString(idx++));
                    wemp.getLocker().setLocker(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wemp.setExternalLocker(new Locker(id));
                    wemp.getExternalLocker().setBank(rs.getString(idx++));
                    wemp.getExternalLocker().setLocker(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                // The delivery point is the first non-null of the employment's, the locker's and
                // the dispenser's, and idx always moves past all three. Example: employment NULL,
                // locker 12 gives 12 and skips the dispenser column. If all three are NULL the
                // last getLong leaves 0.
                long delPointID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    delPointID = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        delPointID = rs.getLong(idx++);
                    } else {
                        idx++;
                    }
                } else {
                    idx++;
                    idx++;
                }
                wemp.setDeliveryPoint(new DeliveryPoint(delPointID));
                // A failed delivery point load is only logged, so one bad row does not abort the
                // whole list.
                try {
                    genericLoadInfo(wemp.getDeliveryPoint());
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                long ccID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    CostCenter cc = new CostCenter(ccID);
                    cc.setCode(rs.getString(idx++));
                    cc.setDescription(rs.getString(idx++));
                    wemp.getDistributionPoint().setCostCenter(cc);
                } else {
                    idx++;
                    idx++;
                }
                long gdID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    GarmentDispenser gd = new GarmentDispenser(gdID);
                    gd.setCode(rs.getString(idx++));
                    gd.setDescription(rs.getString(idx++));
                    wemp.setGarmentDispenser(gd);
                } else {
                    idx++;
                    idx++;
                }
                // F.CODE is always in the row; the translated description column exists only when
                // a language was given. Without a flag both columns are skipped.
                if (wemp.getFlag() != null) {
                    wemp.getFlag().setCode(rs.getString(idx++));
                    DescriptionObject descObj;
                    descObj = new DescriptionObject();
                    if (languageID != -1) {
                        descObj.setLanguage(new Language(languageID));
                        descObj.setDescription(rs.getString(idx++));
                        wemp.getFlag().addDescription(descObj);
                    }
                } else {
                    idx++;
                    if (languageID != -1) {
                        idx++;
                    }
                }
                wemp.setDispenseCredit(rs.getInt(idx++));
                wemp.setCardNumber(rs.getString(idx++));
                //to put also the remark for wearer, if it is the case
                wearer.setRemark(rs.getString(idx++));
                //buffer the number of Unique Items and Non Unique Items
                long noOfUniqueItems = rs.getLong(idx++);
                if (rs.wasNull()) {
                    noOfUniqueItems = 0;
                }
                long noOfNonUniqueItems = rs.getLong(idx++);
                if (rs.wasNull()) {
                    noOfNonUniqueItems = 0;
                }
                // True when the employment holds any non-pool unique item or any non-unique item;
                // NULL counts are taken as 0.
                wemp.setExistUniqueItemNonPool(noOfUniqueItems > 0 || noOfNonUniqueItems > 0);
                if (wemp != null) {
                    // For a customer with a sort customer, the employment gets the main customer's
                    // delivery point when its ID is above 0, and null otherwise.
                    if (wemp.getWearer().getCustomer().getSortCustomer() != null) {
                        long mainCustDelPoint = pdWearerEmployment.getMainCustomerDeliveryPointID(wemp.getID());
                        if (mainCustDelPoint > 0) {
                            wemp.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
                        } else {
                            wemp.setMainCustDeliveryPoint(null);
                        }
                    }
                }
                al.add(wemp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    /**
     * Splits a comma list, trims each entry and drops empty entries. In numeric mode ' 4, ,7'
     * gives [4L, 7L], and a non-numeric token throws NumberFormatException. In text mode one pair
     * of surrounding single quotes is stripped, so "'M','F'" gives ["M", "F"].
     */
    private static List<Object> parseFilterValues(String idList, boolean numeric) {
        List<Object> values = new ArrayList<Object>();
        for (String token : idList.split(",")) {
            String value = token.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (numeric) {
                values.add(Long.valueOf(value));
            } else {
                if ((value.length() >= 2) && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                values.add(value);
            }
        }
        return values;
    }

    /*
     * this method is used to get a combo list of wearer info for some steps of creating online Wearer orders
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollectionForWEBCombo(long customerID, long webUserID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        ArrayList al = null;

        con = Transaction.getConnection();

        try {
            sqlStatement = "select W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.SEARCHNAME " +
                    "from WEARER W where W.CUSTOMER_ID = ? ";
            // With a web user, only wearers with an employment in a department linked to that user
            // for this customer are returned. -1 removes the restriction along with its second
            // placeholder.
            if (webUserID != -1) {
                sqlStatement += " and exists (select * from WEAREREMPLOYMENT WEMP, DISTRIBUTIONPOINT DIP, " +
                        "WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST, wearer ww " +
                        "where WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                        "DIP.DEPARTMENT_ID = WDEP.DEPARTMENT_ID and " +
                        "ww.wearer_id = wemp.wearer_id and " +
                        "ww.wearer_id = w.wearer_id and " +
                        "WCUST.WEBUSER_ID = ? and " +
                        "WCUST.CUSTOMER_ID = W.CUSTOMER_ID and " +
                        "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
            }
            // Results are ordered by wearer number.
            sqlStatement += "order by W.WEARERNUMBER";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            if (webUserID != -1) {
                stmt.setLong(2, webUserID);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            Wearer wearer = null;
            while (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                wearer.setWearerNumber(rs.getLong(2));
                wearer.setFullName(rs.getString(3));
                wearer.setSearchName(rs.getString(4));
                al.add(wearer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    /**
     * Same query as getCollection, without the per-row customer and employment loads.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc, false);
    }

    /**
     * Fills an existing Wearer from the LOAD statement, binding its ID as the only parameter; the
     * column positions follow the LOAD list in the constructor. When no row is found it throws
     * SQLException carrying ExceptionHandlerServer.NO_DATA_FOUND.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Wearer po) throws Exception {
        Wearer wearer = po;
        stmt.setLong(1, wearer.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (rs.next()) {
                wearer.setCustomer(new Customer(rs.getLong(2)));
                wearer.setWearerNumber(rs.getLong(3));
                wearer.setFullName(rs.getString(4));
                wearer.setSearchName(rs.getString(5));
                wearer.setEmblemName(rs.getString(6));
                wearer.setCustomerEmployeeNumber(rs.getString(7));
                wearer.setSex(rs.getString(8).charAt(0));
                wearer.setDummyForPool(rs.getString(9).equals("Y") ? true : false);
                // prevDummyForPool is set to the same loaded value, keeping a copy of the pool
                // flag as read.
                wearer.setPrevDummyForPool(rs.getString(9).equals("Y") ? true : false);
                wearer.setDateActive(rs.getDate(10));
                wearer.setDateInactive(rs.getDate(11));
                wearer.setRemark(rs.getString(12));
                if (rs.getLong(13) == 0) {
                    wearer.setFlag(null);
                } else {
                    wearer.setFlag(new Flag(rs.getLong(13)));
                }
                Date date = rs.getDate(14);
                if (rs.wasNull()) {
                    wearer.setFlagStartDate(null);
                } else {
                    wearer.setFlagStartDate(date);
                }
                wearer.setSystemUserID(rs.getLong(15));
                wearer.setTimestamp(rs.getTimestamp(16));
                wearer.setFirstName(rs.getString(17));
                wearer.setGarmentsBudgetChangeDate(rs.getDate(18));
                wearer.setWebWearer(rs.getString(19).equals("Y") ? true : false);
                wearer.setEmailAddress(rs.getString(20));
                wearer.setPassword(rs.getString(21));
                wearer.setConvertedPassword(rs.getString(22));
                wearer.setLanguageID(rs.getLong(23));
                wearer.setAllowOrderingViaWeb(rs.getLong(24));
                wearer.setEmailStatus(rs.getLong(25));
                wearer.setEmblemNameOption(rs.getInt(26));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Customer info and web details are loaded first, because the employment load needs the
     * customer and whether it has a sort customer.
     */
    @Override
    public void loadDetails(Wearer po) throws ServerArchipelException {
        Wearer wearer = po;
        genericLoadInfo(wearer.getCustomer());
        pdCustomer.loadDetailForWeb(wearer.getCustomer());
        wearer.setWearerEmployments(pdWearerEmployment.getInfoCollection(wearer.getID(),
                (wearer.getCustomer().getSortCustomer() != null), wearer.getCustomer()));
    }

    /**
     * Reloads the wearer itself, then its customer, its flag when one is set, and every employment
     * with all of its details.
     */
    @Override
    public void loadAllWearerInfo(Wearer po) throws ServerArchipelException {
        loadInfo(po);
        Wearer wearer = po;
        genericLoadInfo(wearer.getCustomer());
        if (wearer.getFlag() != null) {
            genericLoadInfo(wearer.getFlag());
        }
        wearer.setWearerEmployments(pdWearerEmployment.loadEveryting(wearer.getID()));
    }

    /**
     * Runs before the update only when the inactive date changed, the budget module is enabled and
     * the customer uses wearer garment budgets.
     */
    @Override
    protected void actionsBeforeStorePO(Wearer obj) throws ServerArchipelException {
        Wearer wearer = obj;
        if (wearer.isChangeDateInactive() && isModuleWearerGarmentBudget()
                && wearer.getCustomer().isWearerGarmentsBudget()) {
            Iterator it = wearer.getWearerEmployments().iterator();
            while (it.hasNext()) {
                WearerEmployment we = (WearerEmployment) it.next();
                // A real end date, one different from ABSUtil.getABSMaxDate, books a quit
                // transaction for each employment, with -1 as the user ID. An end date put back to
                // the max date books a normal budget transaction instead.
                if (ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) != 0) {
                    pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, -1);
                } else {
                    pdWearerEmployment.storeGarmentBudgetTransaction(we);
                }
            }
        }
    }

    /**
     * Web variant: under the same three conditions it books the quit transaction for every
     * employment with the web user's ID, whatever the new end date is.
     */
    @Override
    public void checkGarmentBudgetTransaction(PersistentObject obj, long webUserID) throws ServerArchipelException {
        Wearer wearer = (Wearer) obj;
        if (wearer.isChangeDateInactive() && isModuleWearerGarmentBudget()
                && wearer.getCustomer().isWearerGarmentsBudget()) {
            Iterator it = wearer.getWearerEmployments().iterator();
            while (it.hasNext()) {
                WearerEmployment we = (WearerEmployment) it.next();
                pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(we, webUserID);
            }
        }
    }


    /**
     * Shared binder for CREATE and STORE. The bind order follows the constructor's column lists,
     * with wearer_id first for an insert and last for an update. On insert the new ID comes from
     * getTableNextID and is written to po before binding, so rows stored afterwards can refer to
     * it. Returns that ID, or 0 for an update.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int rows, i;

        i = 1;
        Wearer wearer = (Wearer) po;
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "WEARER");
            stmt.setLong(i++, id);
            po.setID(id);
        }
        stmt.setLong(i++, wearer.getCustomer().getID());
        stmt.setLong(i++, wearer.getWearerNumber());
        stmt.setString(i++, wearer.getFullName());
        // SEARCHNAME is always stored in upper case.
        stmt.setString(i++, wearer.getSearchName().toUpperCase());
        stmt.setString(i++, wearer.getEmblemName());
        stmt.setString(i++, wearer.getCustomerEmployeeNumber());
        stmt.setString(i++, String.valueOf(wearer.getSex()));
        stmt.setString(i++, wearer.isDummyForPool() ? "Y" : "N");
        stmt.setDate(i++, wearer.getDateActive());
        stmt.setDate(i++, wearer.getDateInactive());
        stmt.setString(i++, wearer.getRemark());
        if (wearer.getFlag() == null) {
            stmt.setNull(i++, Types.NUMERIC);
        } else {
            stmt.setLong(i++, wearer.getFlag().getID());
        }
        if (wearer.getFlagStartDate() == null) {
            stmt.setNull(i++, Types.DATE);
        } else {
            stmt.setDate(i++, wearer.getFlagStartDate());
        }
        stmt.setLong(i++, sysUserID);
        // TIMESTAMP is always set to now; any value carried by the object is ignored.
        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(i++, wearer.getFirstName());
        stmt.setDate(i++, wearer.getGarmentsBudgetChangeDate());
        stmt.setString(i++, wearer.isWebWearer() ? "Y" : "N");
        // The web login fields are kept only for web wearers. Otherwise email, both password
        // columns and language are written as NULL, which on update clears earlier values.
        if (wearer.isWebWearer()) {
            stmt.setString(i++, wearer.getEmailAddress());
            stmt.setString(i++, wearer.getPassword());
            stmt.setString(i++, wearer.getConvertedPassword());
            stmt.setLong(i++, wearer.getLanguageID());
        } else {
            stmt.setNull(i++, Types.VARCHAR);
            stmt.setNull(i++, Types.VARCHAR);
            stmt.setNull(i++, Types.VARCHAR);
            stmt.setNull(i++, Types.NUMERIC);
        }
        stmt.setLong(i++, wearer.getAllowOrderingViaWeb());
        stmt.setLong(i++, wearer.getEmailStatus());
        stmt.setLong(i++, wearer.getEmblemNameOption());
        if (!createOperation) {
            stmt.setLong(i++, po.getID());
        }
        rows = stmt.executeUpdate();
        // An update that touches no row means the wearer ID is gone; it is reported as
        // NO_DATA_FOUND.
        if ((!createOperation) && (rows == 0)) {
            throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    /**
     * Insert path of createOrStore.
     */
    @Override
    public long create(PreparedStatement stmt, Wearer po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
     * Runs after the insert. The employment delegate gets the parent first, so genericStoreAll can
     * persist the employments under the new wearer ID. A profile present on the wearer is inserted
     * as a new row.
     */
    @Override
    protected void actionsAfterCreatePO(Wearer obj) throws ServerArchipelException {
        Wearer wearer = obj;
        pdWearerEmployment.setWearer(wearer);
        genericStoreAll(obj.getID(), wearer.getWearerEmployments());
        if (wearer.getMuaWearerProfile() != null) {
            genericCreate(wearer.getMuaWearerProfile());
        }
    }


    @Override
    public void store(PreparedStatement stmt, Wearer po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Runs after the update: stores employments the same way, then does the follow-up work the
     * wearer's change flags ask for.
     */
    @Override
    protected void actionsAfterStorePO(Wearer obj) throws ServerArchipelException {
        Wearer wearer = obj;
        pdWearerEmployment.setWearer(wearer);
        genericStoreAll(obj.getID(), wearer.getWearerEmployments());
        // Dispenser transactions are created only for the first employment that has a dispenser;
        // the loop stops there.
        if (wearer.isChangedWearerGD()) {
            Iterator it = wearer.getWearerEmployments().iterator();
            WearerEmployment we;
            while (it.hasNext()) {
                we = (WearerEmployment) it.next();
                if (we.getGarmentDispenser() != null) {
                    pdWearerEmployment.createGDTransactionsForChangeWearer(we);
                    break;
                }
            }
        }
        // Collects the IDs of employments marked for attaching unique item flags. The flag is the
        // one for automatic flag ID 21; -1 is passed when none is found or the lookup failed and
        // the handler returned. An empty collection is passed on as null.
        if (wearer.isAttachUniqueItemFlags()) {
            ArrayList changedEmployments = new ArrayList();
            Iterator it = wearer.getWearerEmployments().iterator();
            while (it.hasNext()) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.isAttachUniqueItemFlags()) {
                    changedEmployments.add(we.getID());
                }
            }
            Flag flag = null;
            try {
                flag = pdFlag.getFlagForAutomaticFlagID(21L);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
            pdUniqueItemFlag.createOrUpdateUniqueItemFlag(
                    wearer.getCustomer().getID(), wearer.getID(),
                    (flag == null) ? -1 : flag.getID(), wearer.getAttachFlagStartDate(),
                    wearer.getAttachFlagRemark(), changedEmployments.size() > 0 ? changedEmployments : null);
        }
        // Insert or update: a unique-constraint failure on insert means the profile row already
        // exists, so it is stored instead.
        if (wearer.getMuaWearerProfile() != null) {
            try {
                genericCreate(wearer.getMuaWearerProfile());
            } catch (UniqueConstrainedException ex) {
                genericStore(wearer.getMuaWearerProfile());
            }
        }
    }

    /**
     * get the max wearerNumber
     *
     * @param customerID
     * @return max wearer number
     */
    @Override
    public long getMaxWearerNumber(long customerID) throws ServerArchipelException {
        return getMinMaxWearerNumber(customerID, true);
    }

    @Override
    public long getMinWearerNumber(long customerID) throws ServerArchipelException {
        return getMinMaxWearerNumber(customerID, false);
    }

    /**
     * get the min or max number of wearers for a customer
     *
     * @param customerID customer local key
     * @param bMax       true for max, false for min
     * @return long the min or max wearer number
     */
    public long getMinMaxWearerNumber(long customerID, boolean bMax) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        String sMinMax;
        if (bMax)
            sMinMax = "max";
        else
            sMinMax = "min";
        long number = 0;

        con = Transaction.getConnection();
        try {

            sqlStatement = "select " + sMinMax + "(WEARER.WEARERNUMBER)  " +
                    " from WEARER  " +
                    " where WEARER.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                number = rs.getLong(1);
            }
            // Both modes return the extreme plus one: max 120 gives 121, min 5 gives 6. A customer
            // without wearers gets a NULL aggregate, read as 0, so the result is 1.
            number++;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return number;
    }


    /*
     * get the first free wearer number
     * wearer number starts with 1
     * @param customerID cutomer ID
     * @return long wearer number
     */
    @Override
    public long getFirstFreeWearerNumber(long customerID) throws ServerArchipelException {
        // With no exclusions, every number is accepted.
        return getFirstFreeWearerNumber(customerID, "");
    }


    /*
     * get the first free wearer number
     * wearer number starts with 1
     * @param customerID cutomer ID
     * @return long wearer number
     */
    @Override
    public long getFirstFreeWearerNumber(long customerID, String wearerNrStr) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        long number = 0;

        con = Transaction.getConnection();
        try {
            sqlStatement = "select distinct WEARER.WEARERNUMBER   " +
                    "from WEARER   " +
                    "where WEARER.CUSTOMER_ID = ? ";
            sqlStatement += " order by wearer.wearernumber";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            long id = -1;
            long firstFree = -1;
            // Walks the distinct numbers in ascending order, with id holding the last number seen.
            // A gap before the first number (when it is above 1) or between two numbers offers
            // candidates. The first candidate below the next used number that is not excluded ends
            // the walk. Example: with 1,2,3,5 the candidate 4 is found at 5, id becomes 3, and the
            // result is 4.
            while (rs.next()) {
                number = rs.getLong(1);
                // first check if there is a gap between the 2 numbers
                if ((id != -1) && (number - id) > 1) {
                    firstFree = id + 1;
                    // find first free not excluded wearer number
                    while ((!isValidNumber(firstFree, wearerNrStr)) && (firstFree < number)) {
                        firstFree++;
                    }
                    if (firstFree < number) {
                        id = firstFree - 1;
                        break;
                    }
                } else if ((id == -1) && (number > 1)) {
                    id = 0;
                    firstFree = id + 1;
                    // find first free not excluded wearer number
                    while ((!isValidNumber(firstFree, wearerNrStr)) && (firstFree < number)) {
                        firstFree++;
                    }
                    if (firstFree < number) {
                        id = firstFree - 1;
                        break;
                    }
                }
                // No usable gap here, so the current number becomes the last one seen.
                id = number;
            }
            if (id == -1) {
                id = 0;
            }
            // The answer is one past the last number kept, moved on past any excluded numbers.
            // Example: 1,2,4 with ',3,' excluded: candidate 3 is skipped, the walk reaches 4, and
            // the result is 5. With no wearers id stays -1, becomes 0, and the result is 1.
            number = id + 1;
            // find first free not excluded wearer number
            while ((!isValidNumber(number, wearerNrStr)) && (number < Long.MAX_VALUE)) {
                number++;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        // A negative result restarts the search at 1, again skipping excluded numbers.
        if (number < 0) {
            // in case something went wrong still return a valid wearer-number
            number = 1;
            // find first free not excluded wearer number
            while ((!isValidNumber(number, wearerNrStr)) && (number < Long.MAX_VALUE)) {
                number++;
            }
        }

        return number;
    }

    /**
     * The exclusion string lists numbers each wrapped in commas, such as ',3,,8,'. A number is
     * rejected when ',n,' occurs in it, so 3 and 8 are rejected while 38 is not.
     */
    private boolean isValidNumber(long freeNumber, String wearerNrStr) {
        boolean valid = true;
        if (!wearerNrStr.equals("")) {
            if (!wearerNrStr.equals("")) {
                if (wearerNrStr.indexOf("," + freeNumber + ",") >= 0) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * set the date inactive to a wearer is the date active is after it
     *
     * @param customer
     * @param inactiveDate
     * @throws SQLException
     */
    @Override
    public void setWearerInactive(Customer customer, java.sql.Date inactiveDate) throws SQLException {
        Connection con;
        PreparedStatement stmt = null;
        String sqlStatement;
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        con = Transaction.getConnection();
        try {
            // First update: every wearer of the customer who is active on the date (started on or
            // before it, ending after it) gets that date as end date. Both updates stamp the
            // session's system user and one shared timestamp.
            sqlStatement = "UPDATE WEARER " +
                    " SET DATEINACTIVE = ? , " +
                    "SYSTEMUSER_ID = ?, " +
                    "TIMESTAMP = ? " +
                    " WHERE CUSTOMER_ID = ? AND " +
                    "DATEACTIVE <= ? AND " +
                    "DATEINACTIVE > ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, inactiveDate);
            stmt.setLong(2, sysUserID);
            stmt.setTimestamp(3, timeStamp);
            stmt.setLong(4, customer.getID());
            stmt.setDate(5, inactiveDate);
            stmt.setDate(6, inactiveDate);
            stmt.execute();

            // Second update: wearers starting after the date get their own start date as end date,
            // so none of the customer's wearers stays open after the first update.
            sqlStatement = "UPDATE WEARER " +
                    " SET DATEINACTIVE = DATEACTIVE , " +
                    "SYSTEMUSER_ID = ?, " +
                    "TIMESTAMP = ? " +
                    " WHERE CUSTOMER_ID = ? AND " +
                    "DATEACTIVE > ? ";
            // The first statement is closed before its variable is reused.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sysUserID);
            stmt.setTimestamp(2, timeStamp);
            stmt.setLong(3, customer.getID());
            stmt.setDate(4, inactiveDate);
            stmt.execute();

        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * get column name for searching
     *
     * @param property
     */
    @Override
    public String getDBColumnByProperty(String property) {
        // Maps a criteria property to a qualified column. The aliases W, WEMP, L, WF, DIP and CC
        // are those of the getCollectionForWEB query. 'code' and 'description' resolve to the
        // wearer function columns. Unknown names throw IllegalArgumentException.
        if (property.equals("customer"))
            return "W.CUSTOMER_ID";
        else if (property.equals("searchName"))
            return "W.SEARCHNAME";
        else if (property.equals("fullName"))
            return "W.FULLNAME";
        else if (property.equals("wearerNumber"))
            return "W.WEARERNUMBER";
        else if (property.equals("customerEmployeeNumber"))
            return "W.CUSTOMEREMPLOYEENUMBER";
        else if (property.equals("locker"))
            return "L.LOCKER";
        else if (property.equals("dummyForPool"))
            return "W.DUMMYFORPOOL";
        else if (property.equals("dateActive"))
            return "W.DATEACTIVE";
        else if (property.equals("dateInactive"))
            return "W.DATEINACTIVE";
        else if (property.equals("WGarmentsBudgetChangeDate"))
            return "W.GARMENTSBUDGETCHANGEDATE";
        else if (property.equals("deliveryPoint"))
            return "WEMP.DELIVERYPOINT_ID";
        else if (property.equals("flag"))
            return "W.FLAG_ID";
        else if (property.equals("bank"))
            return "L.BANK";
        else if (property.equals("code"))
            return "WF.CODE";
        else if (property.equals("description"))
            return "WF.DESCRIPTION";
        else if (property.equals("sex"))
            return "W.SEX";
        else if (property.equals("distributionpointnumber"))
            return "DIP.DISTRIBUTIONPOINTNUMBER";
        else if (property.equals("description"))
            return " DIP.DESCRIPTION";
        else if (property.equals("code"))
            return "CC.CODE";
        else if (property.equals("description"))
            return "CC.DESCRIPTION";
        else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }


    @Override
    public long getWearerEmploymentForConversionUniqueItem(long customer_id, long dpoint_id, long wearer_id, String locker, String bank) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();

        try {
            // Any employment of the wearer that has a dispenser wins, whatever distribution point
            // or locker was passed.
            sqlStatement = "select we.weareremployment_id from ";
            sqlStatement += "weareremployment we where we.wearer_id = ? and we.garmentdispenser_id is not null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearer_id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
            DbUtils.close(rs,stmt);
            // Without a locker the match is by distribution point only; no match returns 0 and
            // nothing is created.
            if ((locker == null) || (locker.equals(""))) {
                sqlStatement = "select we.weareremployment_id from ";
                sqlStatement += "weareremployment we where we.wearer_id = ? and we.distributionpoint_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearer_id);
                stmt.setLong(2, dpoint_id);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getLong(1);
                }
                DbUtils.close(rs,stmt);
                return 0;
            } else {
                sqlStatement = "select we.weareremployment_id from weareremployment we,locker ";
                sqlStatement += "where we.wearer_id = ? and we.locker_id = locker.locker_id and locker.locker = ? and ";
                // A blank bank matches a NULL or single-space bank through nvl and needs no
                // placeholder; a given bank becomes the third parameter.
                if ((bank == null) || (bank.equals(""))) {
                    sqlStatement += " nvl(locker.bank, ' ') = ' ' ";
                } else {
                    sqlStatement += " locker.bank = ? ";
                }
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearer_id);
                stmt.setString(2, locker);
                if ((bank != null) && (!bank.equals(""))) {
                    stmt.setString(3, bank);
                }
                rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getLong(1);
                }
                DbUtils.close(rs,stmt);
                long locker_id = 0;
                // No employment on this locker yet: look up the customer's locker by code and
                // bank. A failed lookup returns 0.
                try {
                    locker_id = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "LOCKER", locker, "BANK",
                            (bank == null) ? null : ((bank.equals("")) ? null : bank), "CUSTOMER_ID", Long.toString(customer_id));
                } catch (Exception e) {
                    return 0;
                }
                // The new employment gets the next sequence number, max plus one, or 1 when the
                // wearer has none, because a NULL max reads as 0.
                short sequence = 0;
                sqlStatement = "select max(sequencenumber) from weareremployment ";
                sqlStatement += " where wearer_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearer_id);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    sequence = rs.getShort(1);
                }
                DbUtils.close(rs,stmt);
                WearerEmployment we = new WearerEmployment();
                we.setLocker(new Locker(locker_id));
                we.setDistributionPoint(new DistributionPoint(dpoint_id));
                we.setWearer(new Wearer(wearer_id));
                we.setSequenceNumber((short) (sequence + 1));
                we.setID(genericCreate(we));
                // Commits the whole current transaction right after creating the employment, not
                // only this insert.
                Transaction.commit();
                return we.getID();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return 0;
    }


    @Override
    public long getWearerEmploymentForConversionScan(long wearer_id, long product_id, long size_id) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();

        try {
            // Returns the first employment whose inventory holds the product in that size, or 0.
            // No order is given, so with several matches any one of them may come back.
            sqlStatement = "select we.weareremployment_id from weareremployment we,wearerinventory wi where we.wearer_id = ? ";
            sqlStatement += "and we.weareremployment_id = wi.weareremployment_id and wi.product_id = ? and ";
            sqlStatement += "wi.sizedefinition_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearer_id);
            stmt.setLong(2, product_id);
            stmt.setLong(3, size_id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return 0;
    }

    @Override
    public void exportForLineCards(PlantProcess plantprocess) throws Exception {
        // Writes a CSV of wearer inventories with their route, stop and customer address, and
        // records the outcome in a process log.
        ScheduledProcessLogFile log = new ScheduledProcessLogFile(getServerResourceBundle().getString("exportForLineCards"),
                ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), "",
                3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));

        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        // The file lands in processes/linecards under the log folder, which is created when
        // missing; each run overwrites the file.
        String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes" + File.separatorChar + "linecards";
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        path = dir.getPath();

        String fileName = path + File.separatorChar + "Duluth_Wearers.csv";
        new File(fileName);
        BufferedWriter file = null;

        con = Transaction.getConnection();
        // US MEDIUM dates contain a comma. Like every text field it is replaced with a space
        // below, so each line keeps exactly 17 comma-separated fields.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        try {
            file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                    StandardCharsets.UTF_8));

            // One line per distinct combination of route day, route, stop, customer, address,
            // wearer, product and finishing method, ordered by product code. The statement's only
            // placeholder sits in the product description sub-select and takes the session
            // language.
            sqlStatement = "select distinct R.DRIVINGDAY_ID, R.ROUTENUMBER, RS.STOPNUMBER, " +
                    "                C.CUSTOMERNUMBER, C.NAME, " +
                    "                A.STREET, A.STREET2, A.CITY, A.STATE, A.ZIPCODE, " +
                    "                 W.WEARERNUMBER, W.FULLNAME, W.DATEACTIVE, W.DATEINACTIVE, " +
                    "                P.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", FM.CODE " +
                    "from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W, CUSTOMER C, ADDRESS A, " +
                    "    ROUTE R, ROUTESTOP RS, " +
                    "    PRODUCT P, FINISHINGMETHOD FM  " +
                    "where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND WE.WEARER_ID = W.WEARER_ID AND  " +
                    "      W.CUSTOMER_ID = C.CUSTOMER_ID AND C.VISITADDRESS_ID = A.ADDRESS_ID " +
                    "     AND C.CUSTOMER_ID = RS.CUSTOMER_ID AND RS.ROUTE_ID = R.ROUTE_ID  " +
                    "     AND WI.PRODUCT_ID = P.PRODUCT_ID AND WI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  " +
                    "     ORDER BY P.CODE\t ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            String expLine = "";
            Date date;
            String field;
            while (rs.next()) {
                expLine = "";
                long field1 = rs.getLong(1);
                expLine += field1 + ",";

                long field2 = rs.getLong(2);
                expLine += field2 + ",";

                long field3 = rs.getLong(3);
                expLine += field3 + ",";

                long field4 = rs.getLong(4);
                expLine += field4 + ",";

                // NULL text becomes an empty field and commas become spaces, which keeps the
                // column count fixed.
                field = rs.getString(5).replace(',', ' ');
                expLine += field + ",";

                field = rs.getString(6);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field + ",";

                field = rs.getString(7);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field + ",";

                field = rs.getString(8);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field + ",";

                field = rs.getString(9);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field + ",";

                field = rs.getString(10);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field + ",";

                long field11 = rs.getLong(11);
                expLine += field11 + ",";

                field = rs.getString(12);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field + ",";

                // A date that fails to format is logged and left empty, so the export keeps going.
                date = rs.getDate(13);
                field = "";
                if (!rs.wasNull()) {
                    try {
                        field = df.format(date);
                        field = field.replace(',', ' ');
                    } catch (Exception ex) {
                        log.addMessageLine(getServerResourceBundle().getString("msgWrongDate") +
                                " " + date);
                        field = "";
                    }
                }
                expLine += field + ",";


                date = rs.getDate(14);
                field = "";
                if (!rs.wasNull()) {
                    try {
                        field = df.format(date);
                        field = field.replace(',', ' ');
                    } catch (Exception ex) {
                        log.addMessageLine(getServerResourceBundle().getString("msgWrongDate") +
                                " " + date);
                        field = "";
                    }
                }
                expLine += field + ",";

                field = rs.getString(15);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field + ",";

                field = rs.getString(16);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field + ",";

                field = rs.getString(17);
                if (field == null)
                    field = "";
                field = field.replace(',', ' ');
                expLine += field;

                file.write(expLine);
                file.newLine();
            }
            // The success message is logged after the last row; any failure logs the failure
            // message instead.
            log.addMessageLine(getServerResourceBundle().getString("msgSuccessLC") + " " + fileName);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            log.addMessageLine(getServerResourceBundle().getString("msgSuccessLCNot") + " " + fileName);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
            DbUtils.close(rs,stmt);
        }
    }

    @Override
    public boolean isAnyWearerEmployemtUsingLocker(long wearer_id) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();

        try {
            // True as soon as one employment of the wearer has a locker.
            sqlStatement = "select we.weareremployment_id, we.locker_id from ";
            sqlStatement += "weareremployment we where we.wearer_id = ? and we.locker_id is not null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearer_id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return false;
    }


    @Override
    public short getMaxWearerEmploymentSeq(long wearerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();

        try {
            // Highest employment sequence number. A wearer without employments gets a NULL max,
            // read as 0.
            sqlStatement = "select max(sequencenumber) ";
            sqlStatement += " from weareremployment ";
            sqlStatement += "  where wearer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getShort(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return 0;
    }

    @Override
    public ArrayList getWearersOfStandardInventory(long wearerFunctionID, long productID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        ArrayList al = null;
        con = Transaction.getConnection();
        try {
            // Wearers still active today (end after today) whose employment with this function
            // holds the product at exactly the standard inventory's put-in-use quantity. Each
            // comes back once, as an ID-only Wearer.
            sqlStatement = "select distinct a.wearer_id from wearer a,weareremployment b, wearerinventory c, standardinventory d ";
            sqlStatement += "where a.wearer_id = b.wearer_id and b.wearerfunction_id = ? ";
            sqlStatement += "and b.weareremployment_id = c.weareremployment_id and c.product_id = ? ";
            sqlStatement += "and a.dateinactive > ? and d.wearerfunction_id = b.wearerfunction_id ";
            sqlStatement += "and d.product_id = c.product_id and d.putinuse = c.maxinventory ";
            stmt = con.prepareStatement(sqlStatement);


            stmt.setLong(1, wearerFunctionID);
            stmt.setLong(2, productID);
            stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            Wearer wearer = null;
            while (rs.next()) {
                long id = rs.getLong(1);
                wearer = new Wearer(id);
                al.add(wearer);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }


    @Override
    public boolean hasWearerInvetoriesInCirc(long wearerID, long employmentID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();
        try {
            // Counts the wearer's inventories with items in circulation. An employmentID above 0
            // narrows the count to that employment and adds the second placeholder.
            sqlStatement = "select count(*) from wearerinventory wi, weareremployment we where wi.weareremployment_id = we.weareremployment_id ";
            sqlStatement += "      and we.wearer_id = ? and wi.circinventory > 0 ";

            if (employmentID > 0)
                sqlStatement += " and we.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            if (employmentID > 0)
                stmt.setLong(2, employmentID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return (rs.getLong(1) > 0);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return false;
    }


    @Override
    public boolean areMultipleWearersOnSameBankLocker(long customerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Counts distinct wearer numbers per locker of the customer. max starts at 1, so the
            // result is true only when some locker serves two or more wearer numbers. Example:
            // counts 1, 1, 3 give true.
            sqlStatement = "select count(distinct a.wearernumber) from wearer a, weareremployment b where a.customer_id = ? ";
            sqlStatement += "and a.wearer_id = b.wearer_id and b.locker_id is not null group by b.locker_id ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            int max = 1;
            while (rs.next()) {
                if (max < rs.getInt(1))
                    max = rs.getInt(1);
            }
            return (max > 1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return false;
    }

    @Override
    public long getDeliveryPointOfEmployment(long wearer_id, int seqNr) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // For the employment with the given sequence number, returns the locker's delivery
            // point, else the employment's own, else the dispenser's. 0 means none is set or no
            // such employment exists.
            sqlStatement = "select b.deliverypoint_id, c.deliverypoint_id, d.deliverypoint_id from weareremployment a ";
            sqlStatement += "left outer join locker b on a.locker_id = b.locker_id ";
            sqlStatement += "left outer join deliverypoint c on a.deliverypoint_id = c.deliverypoint_id ";
            sqlStatement += "left outer join garmentdispenser d on a.garmentdispenser_id = d.garmentdispenser_id ";
            sqlStatement += "where a.wearer_id = ? and a.sequencenumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearer_id);
            stmt.setInt(2, seqNr);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            long id = rs.getLong(1);
            if (!rs.wasNull())
                return id;
            id = rs.getLong(2);
            if (!rs.wasNull())
                return id;
            id = rs.getLong(3);
            if (!rs.wasNull())
                return id;

            return 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getWearersForLindstromPoC(long custID, long wearerID) throws ServerArchipelException {
        // Handheld collection for today's date, narrowed to one wearer.
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        return getCollectionForPDA(today, custID, wearerID);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollectionForPDA(java.sql.Date dateRoute, long custID) throws ServerArchipelException {
        // Handheld collection for a route date over all wearers of the customer; -1 means no
        // wearer filter.
        return getCollectionForPDA(dateRoute, custID, -1);
    }

    @SuppressWarnings("unchecked")
    public ArrayList getCollectionForPDA(java.sql.Date dateRoute, long custID, long wearerID) throws ServerArchipelException {
        // Returns one first-sequence employment per wearer, with its inventories and each
        // inventory's price at the route date. A wearer qualifies when its end date is after the
        // route date, or when it ended within the 90 days up to it while an inventory still has
        // items in circulation and the customer's product list holds that product and finishing
        // method with size code '*', active after the route date.
        String sqlStatement = "SELECT WEMP.WEAREREMPLOYMENT_ID,\n" +
                "       W.WEARER_ID,\n" +
                "       W.WEARERNUMBER,\n" +
                "       W.FULLNAME,\n" +
                "       W.FIRSTNAME,\n" +
                "       W.EMBLEMNAME,\n" +
                "       W.CUSTOMEREMPLOYEENUMBER,\n" +
                "       W.DATEACTIVE,\n" +
                "       W.DATEINACTIVE,\n" +
                "       WEMP.DISTRIBUTIONPOINT_ID,\n" +
                "       DIP.DEPARTMENT_ID,\n" +
                "       WEMP.WEARERFUNCTION_ID,\n" +
                "       WEMP.LOCKER_ID,\n" +
                "       L.BANK,\n" +
                "       L.LOCKER,\n" +
                "       WI.WEARERINVENTORY_ID,\n" +
                "       WI.PRODUCT_ID,\n" +
                "       WI.SIZEDEFINITION_ID,\n" +
                "       WI.MAXINVENTORY,\n" +
                "       WI.CHANGESPERWEEK,\n" +
                "       WI.EMBLEMTEMPLATE_ID,\n" +
                "       WI.CIRCINVENTORY,\n" +
                "       WI.FREEOFCHARGEQTY,\n" +
                "       WI.FINISHINGMETHOD_ID,\n" +
                "       WI.DATEINACTIVE\n" +
                "  FROM WEAREREMPLOYMENT WEMP\n" +
                "  LEFT OUTER JOIN WEARERFUNCTION WF\n" +
                "    ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\n" +
                "  LEFT OUTER JOIN LOCKER L\n" +
                "    ON WEMP.LOCKER_ID = L.LOCKER_ID\n" +
                "  LEFT OUTER JOIN WEARERINVENTORY WI\n" +
                "    ON WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID, WEARER W,\n" +
                " DISTRIBUTIONPOINT DIP, DEPARTMENT DEP\n" +
                " WHERE WEMP.WEARER_ID = W.WEARER_ID\n" +
                "   AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
                "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                "   AND WEMP.SEQUENCENUMBER = 1\n" +
                "   AND DEP.CUSTOMER_ID = W.CUSTOMER_ID\n" +
                "      \n" +
                "   AND ((W.DATEINACTIVE > ?) OR\n" +
                "       (W.DATEINACTIVE <= ? AND (W.DATEINACTIVE > ? - 90) AND WI.CIRCINVENTORY > 0 AND EXISTS\n" +
                "        (SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                "            FROM PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD\n" +
                "           WHERE PLPC.PRODUCT_ID = WI.PRODUCT_ID\n" +
                "             AND PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\n" +
                "             AND PLPC.CUSTOMER_ID = W.CUSTOMER_ID\n" +
                "             AND PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                "             AND SD.CODE = '*'\n" +
                "             AND PLPC.DATEINACTIVE > ?)))\n" +
                "   AND W.CUSTOMER_ID = ?\n";
        // With a single wearer no order is needed. Otherwise rows come sorted by wearer number,
        // which the grouping below relies on.
        if (wearerID != -1) {
            sqlStatement += " and W.WEARER_ID = ? ";
        } else {
            sqlStatement += "order by W.WEARERNUMBER ";
        }
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        ArrayList aWI = null;
        con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // All four date placeholders take the route date; the customer follows, then the
            // optional wearer.
            stmt.setDate(1, dateRoute);
            stmt.setDate(2, dateRoute);
            stmt.setDate(3, dateRoute);
            stmt.setDate(4, dateRoute);
            stmt.setLong(5, custID);
            if (wearerID != -1) {
                stmt.setLong(6, wearerID);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            long lastWearerNumber = -1;
            WearerEmployment wemp = null;
            aWI = new ArrayList();
            Wearer wearer = null;
            while (rs.next()) {
                // Rows arrive grouped by wearer number. When the number changes, the finished
                // employment is added with its inventory list and a fresh list is started.
                if ((lastWearerNumber != -1) && (wemp != null) && (lastWearerNumber != rs.getLong(3))) {
                    wemp.setWearerInventories(aWI);
                    al.add(wemp);
                    lastWearerNumber = rs.getLong(3);
                    wemp = null;
                    aWI = null;
                    aWI = new ArrayList();
                }
                // First row of a wearer: build the employment and the wearer from columns 1 to 15.
                // Function and locker are set only when their IDs are present.
                if (wemp == null) {
                    lastWearerNumber = rs.getLong(3);
                    wemp = new WearerEmployment(rs.getLong(1));
                    wearer = new Wearer(rs.getLong(2));
                    wearer.setWearerNumber(rs.getLong(3));
                    wearer.setFullName(rs.getString(4));
                    wearer.setFirstName(rs.getString(5));
                    wearer.setEmblemName(rs.getString(6));
                    wearer.setCustomerEmployeeNumber(rs.getString(7));
                    wearer.setDateActive(rs.getDate(8));
                    wearer.setDateInactive(rs.getDate(9));
                    wemp.setWearer(wearer);
                    wemp.setDistributionPoint(new DistributionPoint(rs.getLong(10)));
                    wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(11)));
                    long id;
                    id = rs.getLong(12);
                    if (!rs.wasNull()) {
                        wemp.setWearerFunction(new WearerFunction(id));
                    }
                    id = rs.getLong(13);
                    if (!rs.wasNull()) {
                        wemp.setLocker(new Locker(id));
                        wemp.getLocker().setBank(rs.getString(14));
                        wemp.getLocker().setLocker(rs.getString(15));
                    }
                }
                long wiID = rs.getLong(16);

                WearerInventory wi = new WearerInventory(wiID);
                wi.setCircInventory(rs.getInt(22));
                wi.setDateInActive(rs.getDate(25));
                wi.setProduct(new Product(rs.getLong(17)));
                wi.setSizeDefinition(new SizeDefinition(rs.getLong(18)));
                wi.setMaxInventory(rs.getInt(19));
                wi.setChangesPerWeek(rs.getInt(20));
                wi.setFinishingMethod(new FinishingMethod(rs.getLong(24)));
                long embID = rs.getLong(21);
                if (!rs.wasNull()) {
                    wi.setEmblemTemplate(new EmblemTemplate(embID));
                }

                IPOPrice prepPrice = null;
                // One price lookup per inventory row, at the route date.
                prepPrice = pdWearerInvPrice.getActualPrice(wiID, dateRoute);
                wi.setActualPrice(prepPrice);
                aWI.add(wi);
            }
            // The last wearer is added after the loop, since no change of number follows it.
            if (wemp != null) {
                wemp.setWearerInventories(aWI);
                al.add(wemp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    @Override
    public long getSumDispensCredit(long wearerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        long sum = 0;

        con = Transaction.getConnection();
        try {
            // Sum of dispense credit over all employments. A wearer without employments gets a
            // NULL sum, read as 0.
            sqlStatement = "select sum(dispensecredit) from weareremployment we where we.wearer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            rs = stmt.executeQuery();
            if (rs.next())
                sum = rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return sum;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getGarmentDispensersConnectedToWearer(long wearerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        ArrayList al = null;
        con = Transaction.getConnection();
        try {
            // Distinct dispensers across the wearer's employments, returned as ID-only objects.
            sqlStatement = "select distinct garmentdispenser_id from weareremployment where wearer_id = ? and garmentdispenser_id is not null";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                GarmentDispenser gd = new GarmentDispenser(id);
                al.add(gd);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    /*
     * get the highest wearer number of the currently active wearers of a customer
     */
    @Override
    public long getMaxWearerActive(long customerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Active today includes both bounds. No active wearer gives a NULL max, read as 0.
            sqlStatement = "select max(WEARER.WEARERNUMBER)   " +
                    "from WEARER   " +
                    "where WEARER.CUSTOMER_ID = ? and WEARER.DATEACTIVE <= ? and WEARER.DATEINACTIVE >= ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return 0;
    }


    /*
     * Method to check number of active wearers within a certain date in a cost center
     */
    @Override
    public long getCountActiveWearersPerCustomer(long customerID, java.sql.Date dt, long costCenterID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long returnValue = 0;
        try {
            // With a cost center, the inner DISTINCT keeps one row per wearer, cost center and
            // department, so several employments of a wearer in one department count once. Without
            // a cost center, every wearer of the customer active on the date is counted. BETWEEN
            // includes both bounds.
            if (costCenterID > 0) {
                String sqlStatement = "select count(wr2.wearer_id)\n" +
                        "from(select distinct w.wearer_id, dep.costcenter_id, dep.department_id\n" +
                        "  from wearer w, weareremployment e, distributionpoint dp, department dep\n" +
                        " where w.customer_id = ? \n" +
                        "   and ? between w.dateactive and w.dateinactive\n" +
                        "   and e.wearer_id = w.wearer_id\n" +
                        "   and e.distributionpoint_id = dp.distributionpoint_id\n" +
                        "   and dp.department_id = dep.department_id\n" +
                        "   and dep.costcenter_id = ? ) wr2";
                stmt = con.prepareStatement(sqlStatement);
            } else {
                String sqlStatement = "select count(wearer_id) from wearer where customer_id = ? and ? between dateactive and dateinactive";
                stmt = con.prepareStatement(sqlStatement);
            }

            stmt.setLong(1, customerID);
            stmt.setDate(2, dt);

            if (costCenterID > 0) {
                stmt.setLong(3, costCenterID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                returnValue = rs.getLong(1);
            } else {
                return returnValue;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return returnValue;
    }


    /*
     * This method is used for the Wearers Overview by the STO numbers
     * The Wearer overview for STO on web
     */

    public PreparedStatement prepWearerOverviewStmt(long customerNumber, int custType, boolean selectOnly) throws ServerArchipelException {

        // Builds and binds the overview query for the customer with this number; the caller owns
        // the returned statement and closes it. custType 2 covers all customers sharing this
        // customer's debtor, 3 all sharing its master account, and 1 its common customer plus
        // every customer sharing that common customer. Only types 1 to 3 add a query body.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        int index;

        try {
            sqlStatement = " ";
            // With selectOnly false the body is wrapped in an EXISTS probe on dual, closed at the
            // end. With selectOnly true, ten columns are returned.
            if (!selectOnly) {
                sqlStatement = "select 1 from dual where exists ( ";
            }

            if (custType == 2) {        // OT
                sqlStatement += "select ";
                sqlStatement += (selectOnly ? " w.wearernumber, w.fullname, b.code, w.wearer_id, c1.customer_id, b.businessunit_id, " +
                        "w.dateactive, w.dateinactive, c1.customernumber, b.description " : " 1 ");
                sqlStatement += "  from wearer w, customer c, customer debt, customer c1";
                sqlStatement += (selectOnly ? ", businessunit b " : "");
                sqlStatement += " where c.debtor_id = debt.customer_id ";
                sqlStatement += "   and debt.customer_id = c1.debtor_id ";
                sqlStatement += "   and c1.customer_id = w.customer_id ";
                sqlStatement += "   and c.customernumber = ? ";
                sqlStatement += (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
            }

            if (custType == 3) {       // sto
                sqlStatement += "select ";
                sqlStatement += (selectOnly ? " w.wearernumber, w.fullname, b.code, w.wearer_id, c1.customer_id, b.businessunit_id, " +
                        "w.dateactive, w.dateinactive, c1.customernumber, b.description " : " 1 ");
                sqlStatement += "  from wearer w, customer c, customer ma, customer c1";
                sqlStatement += (selectOnly ? ", businessunit b " : "");
                sqlStatement += " where c.masteraccount_id = ma.customer_id ";
                sqlStatement += "   and c1.masteraccount_id = ma.customer_id ";
                sqlStatement += "   and c1.customer_id = w.customer_id ";
                sqlStatement += "   and c.customernumber = ? ";
                sqlStatement += (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
            }

            if (custType == 1) { // standalone
                sqlStatement += " select ";
                sqlStatement += (selectOnly ? " w.wearernumber, w.fullname, b.code, w.wearer_id, cc.customer_id, b.businessunit_id, " +
                        "w.dateactive, w.dateinactive, cc.customernumber, b.description " : " 1 ");
                sqlStatement += "  from wearer w, customer c, customer cc";
                sqlStatement += (selectOnly ? ", businessunit b " : "");
                sqlStatement += " where c.commoncustomer_id = cc.customer_id ";
                sqlStatement += " and cc.customer_id = w.customer_id ";
                sqlStatement += "   and c.customernumber = ? ";
                // The first branch skips a common customer that points to itself. That customer is
                // still reached by the second branch, since it shares itself as common customer,
                // so its wearers are not listed twice by the UNION ALL.
                sqlStatement += " and (nvl(cc.commoncustomer_id, 0) = 0 or " +
                        "cc.commoncustomer_id <> cc.customer_id) ";
                sqlStatement += (selectOnly ? "   and cc.defaultbusinessunit_id = b.businessunit_id " : "");
                sqlStatement += "union all ";

                sqlStatement += "select ";
                sqlStatement += (selectOnly ? " w.wearernumber, w.fullname, b.code, w.wearer_id, c1.customer_id, b.businessunit_id, " +
                        "w.dateactive, w.dateinactive, c1.customernumber, b.description " : " 1 ");
                sqlStatement += "  from wearer w, customer c, customer cc, customer c1";
                sqlStatement += (selectOnly ? ", businessunit b " : "");
                sqlStatement += " where c.commoncustomer_id = cc.customer_id ";
                sqlStatement += "   and c1.commoncustomer_id = cc.customer_id ";
                sqlStatement += "   and c1.customer_id = w.customer_id ";
                sqlStatement += "   and c.customernumber = ? ";
                sqlStatement += (selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
            }

            // The select form is ordered by full name, then customer number.
            sqlStatement += selectOnly ? " order by 2, 9  " : " ) ";
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            if (custType == 2) {        // OT
                stmt.setLong(index++, customerNumber);
            }

            if (custType == 3) {        // sto
                stmt.setLong(index++, customerNumber);
            }

            // The standalone query has two branches, each with its own customer number
            // placeholder.
            if (custType == 1) {        // standalone
                stmt.setLong(index++, customerNumber);
                stmt.setLong(index++, customerNumber);
            }

            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        // Returns null after a handled failure; callers test for it.
        return null;
    }

    /*
     * get overview of all of the wearers
     */
    @Override
    public ArrayList getWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList overview = null;

        try {
            // Returns null when nothing is found, because the list is only created on the first
            // row.
            stmt = prepWearerOverviewStmt(customerNumber, custType, true);
            if (stmt == null) {
                return null;
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Wearer w = new Wearer(rs.getLong(4));
                w.setWearerNumber(rs.getLong(1));
                w.setFullName(rs.getString(2));
                w.setCustomer(new Customer(rs.getLong(5)));
                w.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
                w.getCustomer().getDefaultBU().setCode(rs.getString(3));
                w.getCustomer().getDefaultBU().setDescription(rs.getString(10));
                w.setDateActive(rs.getDate(7));
                w.setDateInactive(rs.getDate(8));
                w.getCustomer().setNumber(rs.getLong(9));

                // Each row yields a Wearer with its customer, the customer's default business unit
                // code and description, and the active period.
                if (overview == null) {
                    overview = new ArrayList();
                }
                overview.add(w);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }

        return overview;
    }

    /*
     * Method to check if we have wearers for single customer, debtor, master or group of customers
     */
    @Override
    public boolean existsWearerOverview(long customerNumber, int custType) throws ServerArchipelException {
        Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        new java.sql.Date(System.currentTimeMillis());

        try {
            // Runs the full select form and reports whether it returns at least one row.
            stmt = prepWearerOverviewStmt(customerNumber, custType, true);
            if (stmt == null) {
                return false;
            }
            rs = stmt.executeQuery();
            if (rs.next()) {  // records are found
                return true;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }

        return false;
    }

    /**
     * Loads the active period of a wearer
     */
    @Override
    public Wearer getWearerInfoForActive(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Wearer wearer = null;
        String sqlStatement;

        try {
            // Reads only the active period; the first selected column is not used. Returns null
            // when the wearer does not exist.
            sqlStatement = "SELECT C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE FROM WEARER C WHERE C.WEARER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                wearer = new Wearer(wearerID);
                wearer.setDateActive(rs.getDate(2));
                wearer.setDateInactive(rs.getDate(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return wearer;
    }

    /**
     * Gets all the wearers beloging to the business units related to the plants and writes in the file
     *
     * @param plantId the plant
     * @param osw     the file
     */
    @Override
    public long getWearersForExportToIndaut(long plantId, OutputStreamWriter osw) throws ServerArchipelException, IOException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        long count = 0;
        Wearer wr = null;
        WearerEmployment wre = null;
        DistributionPoint dp = null;
        ArrayList wearersEmp = null;
        WearerFunction wf = null;
        Customer cu = null;
        Locker l = null;
        Department dep = null;
        GarmentDispenser gd = null;
        Flag flag = null;

        try {
            Connection con = Transaction.getConnection();
            // A customer belongs to the plant through its default business unit, or through any
            // customer activity whose processing or invoicing business unit is in that plant; the
            // plant ID fills all three placeholders. Only the employment with the wearer's highest
            // sequence number is exported. The flag code is the wearer's own flag, or the
            // employment's when the wearer has none.
            String sqlStatement = "select w.wearer_id, cu.customernumber, w.wearernumber, w.searchname, w.fullname, w.sex, \n" +
                    "       (select dep.departmentnumber\n" +
                    "        from department dep, distributionpoint dis\n" +
                    "        where we.distributionpoint_id= dis.distributionpoint_id\n" +
                    "        and dis.department_id =dep.department_id),\n" +
                    "        w.customeremployeenumber, \n" +
                    "         l.bank, l.locker,\n" +
                    "        wf.code , gd.code, w.dateactive, w.dateinactive, coalesce(fl1.code,fl2.code)                                                \n" +
                    "from   customer cu , wearer w inner join ( weareremployment we left outer join wearerfunction wf \n" +
                    "                                                                          on we.wearerfunction_id=wf.wearerfunction_id\n" +
                    "                                                                     left outer join garmentdispenser gd \n" +
                    "                                                                          on we.garmentdispenser_id=gd.garmentdispenser_id\n" +
                    "                                                                     left outer join flag fl2\n" +
                    "                                                                          on we.flag_id =fl2.flag_id\n" +
                    "                                                                     left outer join locker l\n" +
                    "                                                                          on l.locker_id=we.locker_id)\n" +
                    "                                                 on w.wearer_id=we.wearer_id\n" +
                    "                              left outer join flag fl1 on fl1.flag_id= w.flag_id,      businessunit dbu \n" +
                    "where cu.defaultbusinessunit_id = dbu.businessunit_id and \n" +
                    "( dbu.plant_id = ? \n" +
                    "or exists (select 1\n" +
                    "          from customeractivities cua , businessunit buproc\n" +
                    "          where cua.processbusinessunit_id = buproc.businessunit_id\n" +
                    "          and cua.customer_id=cu.customer_id\n" +
                    "          and buproc.plant_id = ? )\n" +
                    "or exists (select 1\n" +
                    "          from customeractivities cua , businessunit buinv\n" +
                    "          where cua.invoicebusinessunit_id = buinv.businessunit_id\n" +
                    "          and cua.customer_id=cu.customer_id\n" +
                    "          and buinv.plant_id = ? ))\n" +
                    "and w.customer_id = cu.customer_id\n" +
                    "and we.sequencenumber = (select max(wempl.sequencenumber) \n" +
                    "                         from weareremployment wempl \n" +
                    "                         where wempl.wearer_id=w.wearer_id)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantId);
            stmt.setLong(2, plantId);
            stmt.setLong(3, plantId);

            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                // Each row becomes a throw-away Wearer with one employment that holds the
                // department number, locker, function and dispenser codes, as getLineFromWearer
                // reads them.
                wr = new Wearer(rs.getLong(idx++));

                cu = new Customer();
                cu.setNumber(rs.getLong(idx++));

                wr.setCustomer(cu);

                wr.setWearerNumber(rs.getLong(idx++));
                wr.setSearchName(rs.getString(idx++));
                wr.setFullName(rs.getString(idx++));
                wr.setSex(rs.getString(idx++).charAt(0));

                wre = new WearerEmployment();
                dp = new DistributionPoint();
                dep = new Department();
                dep.setNumber(rs.getLong(idx++));
                dp.setDepartment(dep);

                wre.setDistributionPoint(dp);
                wearersEmp = new ArrayList();

                wr.setCustomerEmployeeNumber(rs.getString(idx++));

                l = new Locker();
                l.setBank(rs.getString(idx++));
                l.setLocker(rs.getString(idx++));

                wre.setLocker(l);

                wf = new WearerFunction();
                wf.setCode(rs.getString(idx++));
                wre.setWearerFunction(wf);

                gd = new GarmentDispenser();
                gd.setCode(rs.getString(idx++));
                wre.setGarmentDispenser(gd);

                wr.setDateActive(rs.getDate(idx++));
                wr.setDateInactive(rs.getDate(idx++));

                flag = new Flag();
                flag.setCode(rs.getString(idx++));
                wr.setFlag(flag);

                wearersEmp.add(wre);
                wr.setWearerEmployments(wearersEmp);

                osw.write(InterfaceIndaut.getLineFromWearer(wr) + "\r\n");
                // Each line ends in CRLF and is flushed, so lines written before a failure stay in
                // the output and are counted.
                osw.flush();
                count++;
            }
        } catch (final Exception e) {
            // Failures are only logged; the method returns the number of lines written so far.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            DbUtils.close(rs,stmt);
        }

        return count;
    }

    /**
     * Gets the IDs of the wearers of the business units of a plant to inactivate or to delete
     *
     * @param refDate the date
     * @param plantID the plant
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getAllWearersByDateAndPlantForInactivateOrDelete(Date refDate, long plantID, boolean forDelete) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();
        ArrayList res = new ArrayList();
        try {
            // For delete: wearers of the plant's customers whose end date is on or before refDate.
            // For inactivation: wearers still ending on the ABS max date, not changed after
            // refDate, with no inventory that has items in circulation or free of charge, and no
            // employment or inventory changed after refDate.
            sqlStatement = "  select wearer_id " +
                    "    from wearer w, customer c, businessunit bu" +
                    "    where w.customer_id = c.customer_id " +
                    "     and bu.businessunit_id = c.defaultbusinessunit_id " +
                    "     and bu.plant_id = ? " +
                    (forDelete ? "     and w.dateinactive <= ? " :
                            "     and w.dateinactive = ? " +
                                    "     and w.timestamp <= ? " +
                                    "     and not exists( " +
                                    "                     select 1 " +
                                    "                       from weareremployment we, wearerinventory wi" +
                                    "                       where we.wearer_id = w.wearer_id " +
                                    "                         and wi.weareremployment_id = we.weareremployment_id " +
                                    "                         and (    wi.circinventory > 0 " +
                                    "                               or wi.freeofchargeqty > 0 " +
                                    "                               or wi.timestamp > ? " +
                                    "                               or we.timestamp > ? " +
                                    "                             ) " +
                                    "                     ) ");
            int idx;
            idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the SQL: plant first. For inactivation come the max date and then
            // refDate three times; for delete, refDate once.
            stmt.setLong(idx++, plantID);
            if (!forDelete) {
                stmt.setDate(idx++, ABSUtil.getABSMaxDate());
                stmt.setDate(idx++, refDate);
                stmt.setDate(idx++, refDate);
            }
            stmt.setDate(idx++, refDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                res.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return res;
    }

    @Override
    public void deleteWearersWithoutEmployments(long wearerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        String sqlStatement;
        con = Transaction.getConnection();
        new java.sql.Timestamp(System.currentTimeMillis());

        try {

            // Deletes the wearer only when no employment refers to it; otherwise no row is
            // affected and nothing is reported.
            sqlStatement = " DELETE FROM WEARER W_DEL " +
                    " WHERE W_DEL.WEARER_ID = ? " +
                    "AND  NOT EXISTS" +
                    " (SELECT 1 FROM WEARER W, WEAREREMPLOYMENT WE" +
                    " WHERE W_DEL.WEARER_ID = W.WEARER_ID" +
                    " AND WE.WEARER_ID = W.WEARER_ID) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * update the names of the  WearerEmplyments_link
     */
    @Override
    public void updateWearerEmploymentNames(long custID, long wearerNumber) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        String sqlStatement;
        con = Transaction.getConnection();
        long sysUserID = getSession().getSysUserProfile().getID();
        java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());

        try {
            // Copies the wearer's current full name into WEARERNAME of every link row whose
            // employment belongs to the wearer given by customer and number, stamping time and
            // system user.
            sqlStatement = " UPDATE WEAREREMPLOYMENT_LINK WL" +
                    " SET WL.WEARERNAME = (SELECT W.FULLNAME FROM WEARER W" +
                    " WHERE W.CUSTOMER_ID = ?" +
                    " AND W.WEARERNUMBER = ?)," +
                    " WL.TIMESTAMP = ?," +
                    " WL.SYSTEMUSER_ID = ?" +
                    " WHERE EXISTS (SELECT 1 FROM WEAREREMPLOYMENT WE, WEARER W" +
                    " WHERE W.CUSTOMER_ID = ?" +
                    " AND W.WEARERNUMBER = ?" +
                    " AND WE.WEARER_ID = W.WEARER_ID" +
                    " AND WE.WEAREREMPLOYMENT_ID = WL.WEAREREMPLOYMENT_ID)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            stmt.setLong(2, wearerNumber);
            stmt.setTimestamp(3, timeStamp);
            stmt.setLong(4, sysUserID);
            stmt.setLong(5, custID);
            stmt.setLong(6, wearerNumber);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /*
    * Returns a free wearer number of a customer when the given one is already in use
    * */
    @Override
    public long getFirstFreeWearerPerCustomerNumber(long custID, long wearerNumber, int defWearer, ArrayList wearersList) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        long wearerNr = wearerNumber;

        con = Transaction.getConnection();


        try {
            sqlStatement = "select WEARER_ID, WEARERNUMBER, FULLNAME  from WEARER W \n" +
                    "     where  W.CUSTOMER_ID = ?" +
                    "     AND W.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            stmt.setLong(2, wearerNumber);
            rs = stmt.executeQuery();
            // The number is taken; if no row is found, wearerNumber is returned unchanged.
            if (rs.next()) {
                DbUtils.close(rs,stmt);
                long wearerNrMax = -1;
                StringBuilder notInWearers = new StringBuilder("");
                // Numbers in the import list are excluded too. Each is appended as ',n,', giving
                // for example ',5,,9,', the form isValidNumber searches, and the highest one is
                // kept.
                if ((wearersList != null) && (wearersList.size() > 0)) {
                    wearerNr = -1;
                    for (int i = 0; i < wearersList.size(); i++) {
                        InvTransXML invTrans = (InvTransXML) wearersList.get(i);
                        ABSUtil.concatenateStringsToStringBuilder(notInWearers, new String[]{"," + invTrans.getWearerNr(), ","});
                        if (wearerNrMax < invTrans.getWearerNr()) {
                            wearerNrMax = invTrans.getWearerNr();
                        }
                    }
                }
                // defWearer 1 fills the first gap not used by the list. Otherwise take the stored
                // max plus one and move past the list. Example: highest stored 40 gives 41; if the
                // list holds 45, the result is 46.
                if (defWearer == 1) {
                    wearerNr = getFirstFreeWearerNumber(custID, notInWearers.toString());
                } else {
                    wearerNr = getMinMaxWearerNumber(custID, true);
                    if (wearerNr <= wearerNrMax) {
                        wearerNr = wearerNrMax + 1;
                    }
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return wearerNr;
    }


    /*
     * to import the LCT Bag Contents LTC # as  wearer inventories
     * */
    @Override
    public boolean createOrStoreWearerForLtcTransaction(long customerID, long wearerNumber, String productCode,
                                                        String transactionNumber, Date deliveryDate) throws ServerArchipelException {

        long wearerID = 0;

        String languageCode = getSession().getCurrentLanguage().getCode();
        languageCode = languageCode.toLowerCase();

        boolean plpcFound = false;
        try {
            // A missing wearer shows up as an exception from getIDByCode and is treated as 0,
            // which means create.
            wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID), "WEARERNUMBER", Long.valueOf(wearerNumber));
        } catch (Exception ex) {
            wearerID = 0;
        }

        Wearer wearer = new Wearer(wearerID);
        long productID = -1;
        try {
            // An unknown product stops the import with the Not_imported_Reason3 message.
            productID = HelperService.getIDByCode("Product", "CODE", "PRODUCT_ID", productCode);
        } catch (ServerArchipelException sae) {
            throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").
                    getString("Not_imported_Reason3"));
        }

        // Existing wearer: reload it, put the transaction number in the search name, reopen it to
        // the ABS max date and store it; then the employment delegate updates its employment for
        // the product.
        if (wearerID > 0) {
            load(wearer);
            wearer.setSearchName(transactionNumber);
            wearer.setDateInactive(ABSUtil.getABSMaxDate());
            store(wearer);
            plpcFound = pdWearerEmployment.updateWearerEmploymentForLctTransaction(customerID,
                    wearerID, productID, deliveryDate, transactionNumber);
        } else {
            // New wearer: the full name is the wearer number as text, the first name BAG (which
            // the LCT export and the bag scan check look for), sex M, active from the delivery
            // date.
            wearer.setCustomer(new Customer(customerID));
            wearer.setWearerNumber(wearerNumber);
            wearer.setFullName(String.valueOf(wearerNumber));
            wearer.setSearchName(transactionNumber);
            wearer.setDateActive(deliveryDate);
            wearer.setSex('M');
            wearer.setFirstName("BAG");
            create(wearer);
            plpcFound = pdWearerEmployment.createWearerEmploymentForLctTransaction(customerID,
                    wearer, productID, deliveryDate, transactionNumber);
        }
        // Returns what the employment delegate reports for the product list lookup.
        return plpcFound;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList getCollectionExportLCTTransaction(long packingNoteID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString;
        ArrayList result = new ArrayList();
        ArrayList dto = null;
        int index;
        ArrayList uniqueIDs = new ArrayList();

        con = Transaction.getConnection();
        try {
            // Scans on the packing note that belong to wearers whose first name is BAG in any
            // letter case.
            sqlString = "select pn.notenumber, pn.deliverydate, wel.wearersearchname, ui.primaryid, p.code, ds.uniqueitem_link_id\n" +
                    "  from packingnote      pn,\n" +
                    "       deliveryscan     ds,\n" +
                    "       weareremployment we,\n" +
                    "       weareremployment_link wel,\n" +
                    "       wearer           w,\n" +
                    "       uniqueitem       ui,\n" +
                    "       product          p\n" +
                    " where pn.packingnote_id = ?\n" +
                    "   and pn.packingnote_id = ds.packingnote_id\n" +
                    "   and ds.weareremployment_link_id = we.weareremployment_id\n" +
                    "   and ds.weareremployment_link_id = wel.weareremployment_link_id\n" +
                    "   and we.wearer_id = w.wearer_id\n" +
                    "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
                    "   and ds.product_link_id = p.product_id\n" +
                    "   and upper(w.firstname) = 'BAG'";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                dto = new ArrayList();
                // Each result row is a five-element list: note number, delivery date, link wearer
                // search name, item primary ID and product code.
                dto.add(rs.getLong(index++));
                dto.add(rs.getDate(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));
                dto.add(rs.getString(index++));
                uniqueIDs.add(rs.getLong(index++));
                result.add(dto);
            }
            // When rows exist, the unique item link IDs are appended as one extra final element,
            // in row order, which callers have to treat apart from the rows. Example: two scans
            // give [row1, row2, [id1, id2]].
            if (uniqueIDs.size() > 0) {
                result.add(uniqueIDs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return result;
    }

    @Override
    public void updateDeleteWearerAndInventoriesLCTTransaction(ArrayList uniqueLinkIDs) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String inClause;
        String sqlStatement;
        con = Transaction.getConnection();
        // The same IN list appears in the sub-select and in the outer WHERE, so the ID list is
        // bound twice: with three IDs, positions 1 to 3 and then 4 to 6. Each inventory's
        // circulation drops by the number of listed items it holds.
        inClause = ABSUtil.prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueLinkIDs.size());
        sqlStatement = new StringBuilder("update wearerinventory wi set wi.circinventory = wi.circinventory - ")
                .append("(select count(*) from uniqueitemnonpool uinp where uinp.wearerinventory_id = wi.wearerinventory_id and ").append(inClause).append(") ")
                .append("where wi.wearerinventory_id in (select distinct wearerinventory_id from uniqueitemnonpool uinp where ").append(inClause).append(") ")
                .toString();
        try {

            //1.update the wearer inventories
            stmt = con.prepareStatement(sqlStatement);
            // First of four steps: lower the circulation, clear the item links, delete the emptied
            // inventories, then end wearers left without inventory.
            for (int i = 0; i < uniqueLinkIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) uniqueLinkIDs.get(i));
                stmt.setLong(i + 1 + uniqueLinkIDs.size(), (Long) uniqueLinkIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();

            //2. delete the relations
            ArrayList inventoryIDs = pdUniqueItemLink.updateForLCTTransaction(uniqueLinkIDs);

            //3. delete the wearer inventories
            String inClauseWI = ABSUtil.prepareConditionsForSqlInSplitted("wi.wearerinventory_id", inventoryIDs.size());
            // Employment IDs are collected before the delete, so step 4 can still find the
            // employments those inventories belonged to.
            sqlStatement = new StringBuilder("select distinct wi.weareremployment_id from wearerinventory wi where ").append(inClauseWI).toString();
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }
            rs = stmt.executeQuery();
            ArrayList employmentIDs = new ArrayList();
            while (rs.next()) {
                employmentIDs.add(rs.getLong(1));
            }
            rs.close();
            stmt.close();

            String inClauseWE = ABSUtil.prepareConditionsForSqlInSplitted("we.weareremployment_id", employmentIDs.size());

            // Only inventories whose circulation has reached 0 are deleted.
            sqlStatement = new StringBuilder("delete from wearerinventory wi where wi.circinventory = 0 and ").append(inClauseWI).toString();
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < inventoryIDs.size(); i++) {
                stmt.setLong(i + 1, (Long) inventoryIDs.get(i));
            }
            stmt.executeUpdate();
            stmt.close();

            //4. inactivate wearers without any inventories
            sqlStatement = new StringBuilder("update wearer w set w.dateinactive = ? where w.wearer_id in ")
                    .append("(select distinct we.wearer_id\n")
                    .append("  from weareremployment we\n")
                    .append(" where 0 = (select count(wi.wearerinventory_id)\n")
                    .append("              from wearerinventory wi\n")
                    .append("             where wi.weareremployment_id = we.weareremployment_id\n")
                    .append("             ) and ").append(inClauseWE).append(")")
                    .toString();
            // Wearers whose listed employments now hold no inventory get today as end date. The
            // date is parameter 1 and the employment IDs start at 2.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
            for (int i = 0; i < employmentIDs.size(); i++) {
                stmt.setLong(i + 2, (Long) employmentIDs.get(i));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
    }

    @Override
    public Wearer validateItemForIssueBagContentsScan(ABSResourceBundle res, String IDCode) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        Wearer wearer = null;

        con = Transaction.getConnection();
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        try {
            // Get BAG wearer and check dateInactive
            sqlStatement = "  select wearer_id, w.dateinactive, w.firstname, w.searchname, " +
                    " ( select count('A') " +
                    " from wearerinventory wi, weareremployment we " +
                    " where we.wearer_id=w.wearer_id " +
                    " and wi.weareremployment_id=we.weareremployment_id " +
                    " and wi.maxinventory > wi.circinventory )" +
                    "     from wearer w, customer c " +
                    "    where w.customer_id = c.customer_id " +
                    "\t\tand w.wearernumber = ? " +
                    "\t\tand c.searchname= ? ";
            // The scanned code is matched as wearer number under the customer with a fixed search
            // name. Each failed check below raises ServerArchipelException with its own message,
            // which is passed to ExceptionHandlerServer.handle like any other error.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCode);
            stmt.setString(2, "KLM");
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ServerArchipelException(getResourceBundle().
                        getString("msgBagNotFoundForCustomer"));
            }
            wearer = new Wearer(rs.getLong(1));
            java.sql.Date dateInactive = rs.getDate(2);
            wearer.setSearchName(rs.getString(4));
            // The bag must still be active after today.
            if (ABSUtil.compareSQLDates(dateInactive, today) <= 0) {
                throw new ServerArchipelException(getResourceBundle().
                        getString("msgNoBagContentsFound"));
            }
            // Only a wearer whose first name is exactly BAG counts as a bag.
            if (!"BAG".equals(rs.getString(3))) {
                throw new ServerArchipelException(getResourceBundle().
                        getString("msgWererNotRecognised"));
            }
            int inv = rs.getInt(5);
            // The count covers inventories whose maximum exceeds their circulation; 0 means
            // nothing is left to issue.
            if (rs.wasNull() || (inv == 0)) {
                throw new ServerArchipelException(getResourceBundle().
                        getString("msgBagAlreadyIssued"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return wearer;
    }


    /**
     * get wearer ID by number
     *
     * @return wearerID or -1
     */
    @Override
    public long getWearerByNumber(long customerID, long wearerNumber) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Returns the wearer ID, or -1 when the customer has no wearer with that number.
            sqlStatement = "select WEARER.WEARER_ID   " +
                    "from WEARER   " +
                    "where WEARER.CUSTOMER_ID = ? " +
                    "  and   WEARER.WEARERNUMBER = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, wearerNumber);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            long id = rs.getLong(1);
            return id;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return -1;
    }

    /**
     * get wearer by number - for import via GD
     *
     * @return Wearer
     */
    @Override
    public Wearer getWearerByNumberGD(long customerNumber, Object personalNumber, int useWearerIDField) throws ServerArchipelException {
        // A null key returns null without a query.
        if (personalNumber == null) {
            return null;
        }
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        Wearer wearer = null;

        con = Transaction.getConnection();
        try {
            // useWearerIDField 0 matches the wearer number; any other value matches the customer
            // employee number. A Long key is bound as a number, anything else as a String.
            sqlStatement = "SELECT W.WEARER_ID, W.DATEINACTIVE, W.WEARERNUMBER \n" +
                    "  FROM WEARER W, CUSTOMER C\n" +
                    " WHERE W.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    ((useWearerIDField == 0) ?
                            "   AND W.WEARERNUMBER = ?\n" : "   AND W.CUSTOMEREMPLOYEENUMBER = ?\n") +
                    "   AND C.CUSTOMERNUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);
            if (personalNumber instanceof Long) {
                stmt.setLong(1, (Long) personalNumber);
            } else {
                stmt.setString(1, (String) personalNumber);
            }
            stmt.setLong(2, customerNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                wearer = new Wearer(rs.getLong(1));
                wearer.setDateInactive(rs.getDate(2));
                wearer.setWearerNumber(rs.getLong(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return wearer;
    }

    /**
     * get wearer by email
     *
     * @return Wearer
     */
    @Override
    public Wearer getWearerByEmail(String email) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Returns the first wearer with this address, with its stored password passed through
            // ABSCripto.decryptPassword; null when none matches.
            sqlStatement = "select WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.PASSWORD   " +
                    "from WEARER   " +
                    "where WEARER.emailaddress = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, email);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            long id = rs.getLong(1);
            Wearer wearer = new Wearer(id);
            wearer.setWearerNumber(rs.getLong(2));
            wearer.setEmailAddress(email);
            wearer.setPassword(ABSCripto.decryptPassword(rs.getString(3)));
            return wearer;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return null;
    }

    protected boolean isModuleWearerGarmentBudget() throws ServerArchipelException {
        boolean moduleWearerGarmentBudget = false;
        try {
            // A failed module check counts as disabled.
            moduleWearerGarmentBudget = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            moduleWearerGarmentBudget = false;
        }
        return moduleWearerGarmentBudget;
    }


    /**
     * get wearer objects by email
     *
     * @return List<Wearer>
     */
    @Override
    public List<Wearer> getWebWearersByEmail(String email, long customerId) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        List<Wearer> wearers = new ArrayList<Wearer>();

        con = Transaction.getConnection();
        try {
            // Each match is fully loaded through loadInfo, then its password is set from the
            // query's own PASSWORD column. No match gives an empty list.
            sqlStatement = "select W.WEARER_ID, W.PASSWORD from WEARER w \n" +
                    " where W.EMAILADDRESS = ? \n" +
                    " and  W.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, email);
            stmt.setLong(2, customerId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Wearer wearer = new Wearer(rs.getLong(1));
                loadInfo(wearer);
                wearer.setPassword(rs.getString(2));
                wearers.add(wearer);
            }
            return wearers;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return null;
    }

    /**
     * get the web wearer by email and password
     *
     * @return the loaded wearer or null
     */
    @Override
    public Wearer getWearerByLoginInfo(String email, String password) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Besides email and password, the wearer must be a web wearer, its customer active at
            // sysdate, the customer's internet options must allow the portal and web wearers, and
            // an active web user with useforwearerweb 1 and a customer link must exist.
            sqlStatement = "select w.wearer_id from wearer w\n" +
                    "where w.emailaddress = ? \n" +
                    "and   w.password = ? \n" +
                    "and   w.webwearer = 'Y' \n" +
                    "and   exists (select 1 from customer c where c.customer_id = w.customer_id and c.dateactive <= sysdate and c.dateinactive > sysdate)\n" +
                    "and   exists (select 1 from customerinternetoptions cio where cio.customer_id = w.customer_id and cio.garmentswebportal = 'Y' and cio.allowwebwearers = 'Y')\n" +
                    "and   exists (select 1 from webuser wu where wu.useforwearerweb = 1 and wu.active = 'Y' and exists (select 1 from webusercustomer wuc, customer c \n" +
                    "              where wuc.webuser_id = wu.webuser_id and wuc.customer_id = c.customer_id))";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, email);
            // The given password is compared in ABSCripto encrypted form, the same form
            // changeWearerPassword writes. No match raises ExhaustedResultSetException, passed to
            // the handler.
            stmt.setString(2, ABSCripto.encryptPassword(password));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().
                        getString("No_data_found"));
            }

            Wearer wearer = new Wearer(rs.getLong(1));
            load(wearer);
            return wearer;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return null;
    }

    /**
     * Checks if exists any wearer with default password
     *
     * @param password
     * @return true if exists any wearer with default password
     */
    @Override
    public boolean checkForDefaultPassword(String password) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // True when some wearer's password equals both the given value and its customer's
            // webwearerspassword. The value is compared exactly as passed.
            sqlStatement = "select count(w.wearer_id) from wearer w, customerinternetoptions cio \n" +
                    "where w.customer_id = cio.customer_id\n" +
                    "and   w.password = ?\n" +
                    "and   w.password = cio.webwearerspassword\n ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, password);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return false;
    }

    /**
     * get web user ID by wearer ID
     *
     * @return webuserID
     */
    @Override
    public long getWebUserByWearer(long wearerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Returns the first web user with useforwearerweb 1 that is linked to the wearer's
            // customer, or -1.
            sqlStatement = "select wu.webuser_id from webuser wu, webusercustomer wuc, wearer w\n" +
                    "where wu.webuser_id = wuc.webuser_id\n" +
                    "and w.customer_id = wuc.customer_id\n" +
                    "and w.wearer_id = ? \n and wu.useforwearerweb = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            stmt.setInt(2, 1);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            long id = rs.getLong(1);
            return id;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return -1;
    }

    /**
     * Changes the password of a wearer
     *
     * @param wearerId
     * @param newPassword
     */
    @Override
    public void changeWearerPassword(long wearerId, String newPassword) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            sqlStatement = "update wearer set password = ?, timestamp = ?, systemuser_id = ? where wearer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            // Stores the new password in ABSCripto encrypted form and stamps timestamp and system
            // user.
            stmt.setString(idx++, ABSCripto.encryptPassword(newPassword));
            stmt.setTimestamp(idx++, now);
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, wearerId);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Changes the email/username of a wearer
     *
     * @param wearerId
     * @param newEmail
     */
    @Override
    public void changeWearerEmail(long wearerId, String newEmail) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Replaces the login email and stamps timestamp and system user.
            sqlStatement = "update wearer set emailaddress = ?, timestamp = ?, systemuser_id = ? where wearer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            stmt.setString(idx++, newEmail);
            stmt.setTimestamp(idx++, now);
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, wearerId);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<WearerDTO> getAllWearersAndWearerInventoriesForRA(List<Long> customerIDList, java.sql.Date minRouteDate,
                                                                  long routeControl_id, int showWoForLastXDays) throws ServerArchipelException {
        // Builds one DTO per first-sequence wearer of the listed customers, each with its work
        // orders and qualifying inventories. A null or empty customer list returns null.
        if ((customerIDList == null) || customerIDList.isEmpty()) {
            return null;
        }
        Connection con = Transaction.getConnection();
        ArrayList<WearerDTO> wearersDTO = new ArrayList<WearerDTO>();
        WearerDTO prevWearer = new WearerDTO();
        prevWearer.setWearerID(-1L);
        WearerInventoryDTO wi;
        long prevCustomerID = -1;
        Customer prevCustomer = new Customer();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Inventories join in when active after the route date, or when ended within the 90
            // days up to it while the employment still has items in circulation. The wearer
            // condition repeats the same test. Per inventory the query adds the highest invoice
            // line of the matching type on the route control's invoices with the given status, and
            // the replacement price from PACK_PRICE.
            String sqlStatement = "SELECT W.WEARER_ID,"
                    + "        WEMP.WEAREREMPLOYMENT_ID,"
                    + "        W.CUSTOMER_ID,"
                    + "        W.WEARERNUMBER,"
                    + "        W.FULLNAME,"
                    + "        W.FIRSTNAME,"
                    + "        W.EMBLEMNAME,"
                    + "        W.REMARK,"
                    + "        W.CUSTOMEREMPLOYEENUMBER,"
                    + "        W.DATEACTIVE,"
                    + "        W.DATEINACTIVE,"
                    + "        DIP.DEPARTMENT_ID,"
                    + "        WEMP.WEARERFUNCTION_ID,"
                    + "        WEMP.LOCKER_ID,"
                    + "        L.BANK,"
                    + "        L.LOCKER,"
                    + "        WI.wearerinventory_id,"
                    + "        WI.WEAREREMPLOYMENT_ID,"
                    + "        WI.PRODUCT_ID,"
                    + "        WI.SIZEDEFINITION_ID,"
                    + "        WI.FINISHINGMETHOD_ID,"
                    + "        WI.EMBLEMTEMPLATE_ID,"
                    + "        WI.MAXINVENTORY,"
                    + "        WI.CIRCINVENTORY,"
                    + "        WI.CHANGESPERWEEK,"
                    + "        WI.DATEACTIVE,"
                    + "        WI.DATEINACTIVE, "
                    + " \t\t\t(select max(ILP.INVOICELINE_ID)\r\n"
                    + "  \t\t\t\tfrom INVOICELINEPRODUCT ILP, INVOICELINE IL, INVOICEHEADER IH\r\n"
                    + " \t\t\twhere IH.STATUS_ID = ? --Not settled invoices  \r\n"
                    + "   \t\t\tand IH.ROUTECONTROL_ID = ?\r\n"
                    + "   \t\t\tand IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\r\n"
                    + "   \t\t\tand IL.INVOICELINETYPE_ID =\r\n9\r\n"
                    + "   \t\t\tand ILP.WEAREREMPLOYMENT_LINK_ID = WEMP.WEAREREMPLOYMENT_ID\r\n"
                    + "   \t\t\tand IL.INVOICELINE_ID = ILP.INVOICELINE_ID\r\n"
                    + "   \t\t\tand ILP.PRODUCT_LINK_ID = WI.PRODUCT_ID\r\n"
                    + "   \t\t\tand ILP.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID\r\n"
                    + "   \t\t\tand ILP.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID), "
                    + "\t\t\tPACK_PRICE.REPLACEMENT_PRICE(W.CUSTOMER_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, sysdate) REPLACEPRICE,\n"
                    + "\t\t\t\tWI.SPECIALGRADE_ID\n"
                    + "  FROM WEAREREMPLOYMENT WEMP "
                    + "  LEFT OUTER JOIN WEARERFUNCTION WF "
                    + "    ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
                    + "  LEFT OUTER JOIN LOCKER L "
                    + "    ON WEMP.LOCKER_ID = L.LOCKER_ID "
                    + "  LEFT OUTER JOIN WEARERINVENTORY WI "
                    + "    ON WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
                    + " and ((WI.DATEINACTIVE > ?) or\r\n"
                    + "        (WI.DATEINACTIVE <= ? and WI.DATEINACTIVE >= (? -90) and\r\n"
                    + "        (select sum(WI.CIRCINVENTORY)\r\n"
                    + "           from WEARERINVENTORY WI \r\n"
                    + "          where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0)), \r\n"
                    + "  WEARER W, "
                    + " DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP "
                    + " WHERE WEMP.WEARER_ID = W.WEARER_ID "
                    + "   AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "   AND WEMP.SEQUENCENUMBER = 1 "
                    + "    AND DEP.CUSTOMER_ID = W.CUSTOMER_ID "
                    + "   AND " + ABSUtil.prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size())
                    + "   AND ((W.DATEINACTIVE > ?) OR\n"
                    + "       (W.DATEINACTIVE <= ?  AND W.DATEINACTIVE >= (? - 90) AND \n"
                    + "       (SELECT SUM(WI.CIRCINVENTORY)\n"
                    + "            FROM WEARERINVENTORY WI\n"
                    + "           WHERE WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0)) "
                    + " GROUP BY W.WEARER_ID, "
                    + "          WEMP.WEAREREMPLOYMENT_ID, "
                    + "          W.CUSTOMER_ID, "
                    + "          W.WEARERNUMBER, "
                    + "          W.FULLNAME, "
                    + "          W.FIRSTNAME, "
                    + "          W.EMBLEMNAME, "
                    + "          W.REMARK, "
                    + "          W.CUSTOMEREMPLOYEENUMBER, "
                    + "          W.DATEACTIVE, "
                    + "          W.DATEINACTIVE, "
                    + "          DIP.DEPARTMENT_ID, "
                    + "          WEMP.WEARERFUNCTION_ID, "
                    + "          WEMP.LOCKER_ID, "
                    + "          L.BANK, "
                    + "          L.LOCKER, "
                    + "          WI.wearerinventory_id, "
                    + "          WI.WEAREREMPLOYMENT_ID, "
                    + "          WI.PRODUCT_ID, "
                    + "          WI.SIZEDEFINITION_ID, "
                    + "          WI.FINISHINGMETHOD_ID, "
                    + "          WI.EMBLEMTEMPLATE_ID, "
                    + "          WI.MAXINVENTORY, "
                    + "          WI.CIRCINVENTORY, "
                    + "          WI.CHANGESPERWEEK, "
                    + "          WI.DATEACTIVE, "
                    + "          WI.DATEINACTIVE, "
                    + "          WI.SPECIALGRADE_ID"
                    + " ORDER BY W.WEARER_ID ASC ";

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders: 1 is the status with type IN and code 1, 2 the route control, 3 to 5
            // the route date in the inventory join, and 6 to 8 the route date in the wearer
            // condition. The customer list binds no values.
            long unsettledStatusID = AppServer.getInstance().getStatusID("IN", "1", getSession().getLocale());
            stmt.setLong(1, unsettledStatusID);
            stmt.setLong(2, routeControl_id);
            stmt.setDate(3, minRouteDate);
            stmt.setDate(4, minRouteDate);
            stmt.setDate(5, minRouteDate);
            stmt.setDate(6, minRouteDate);
            stmt.setDate(7, minRouteDate);
            stmt.setDate(8, minRouteDate);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                WearerDTO wearer;

                //1. Wearer info
                long wearerID = rs.getLong(idx++);

                //Wearers without wearer inventories will be added too
                //But row will be populated with wearer data only
                if (wearerID != prevWearer.getWearerID()) {
                    // Rows are ordered by wearer ID, so a new ID starts a new DTO. A wearer
                    // without qualifying inventories still yields one row, whose inventory columns
                    // are NULL.
                    wearer = new WearerDTO();
                    wearer.setWearerID(wearerID);
                    wearer.setWearerEmploymentID(rs.getLong(idx++));
                    wearer.setCustomerID(rs.getLong(idx++));
                    wearer.setWearerNumber(rs.getLong(idx++));
                    wearer.setFullName(rs.getString(idx++));
                    wearer.setFirstName(rs.getString(idx++));
                    wearer.setEmblemName(rs.getString(idx++));
                    wearer.setRemark(rs.getString(idx++));
                    wearer.setAdminNumber(rs.getString(idx++));
                    wearer.setDateActive(ABSUtil.fromDateToLong(rs.getDate(idx++)));
                    wearer.setDateInactive(ABSUtil.fromDateToLong(rs.getDate(idx++)));
                    wearer.setDepartmentID(rs.getLong(idx++));
                    wearer.setFunctionID(rs.getLong(idx++));
                    wearer.setLockerID(rs.getLong(idx++));
                    wearer.setBankCode(rs.getString(idx++));
                    wearer.setLockerCode(rs.getString(idx++));

                    // Work orders are fetched once per wearer, looking back the given number of
                    // days.
                    wearer.setWorkOrderList(pdWorkOrder.getAllWorkOrdersAndWOLinesForRA(wearer, showWoForLastXDays));

                    wearersDTO.add(wearer);
                    prevWearer = wearer;

                    // Customer minimal info is cached while consecutive wearers share a customer
                    // ID; it feeds the tax check below.
                    if (prevCustomerID != wearer.getCustomerID()) {
                        prevCustomer = pdCustomer.getCustomerMinimalInfoForPDA(wearer.getCustomerID());
                        prevCustomerID = prevCustomer.getID();
                    }
                } else {
                    // Repeat row for the same wearer: skip the 15 wearer columns (2 to 16) to
                    // reach the inventory ID at column 17.
                    idx += 15;
                }

                long wearerInventoryID = rs.getLong(idx++);
                // A NULL inventory ID is the outer join's empty side, and no inventory DTO is
                // added.
                if (!rs.wasNull()) {
                    wi = new WearerInventoryDTO();
                    wi.setWearerInventoryID(wearerInventoryID);
                    wi.setCustomerID(prevWearer.getCustomerID());
                    wi.setWearerID(prevWearer.getWearerID());
                    wi.setWearerEmploymentID(rs.getLong(idx++));
                    wi.setProductID(rs.getLong(idx++));
                    wi.setSizeID(rs.getLong(idx++));
                    wi.setFinishingMethodID(rs.getLong(idx++));
                    wi.setEmblemTemplateID(rs.getLong(idx++));
                    wi.setMaxInv(rs.getInt(idx++));
                    wi.setCircInv(rs.getInt(idx++));
                    wi.setChangesPerWeek(rs.getInt(idx++));
                    wi.setDateActive(ABSUtil.fromDateToLong(rs.getDate(idx++)));
                    wi.setDateInactive(ABSUtil.fromDateToLong(rs.getDate(idx++)));
                    // A NULL invoice line or special grade reads as 0.
                    wi.setExtLossChargeInvoiceLineID(rs.getLong(idx++));
                    wi.setReplacementPrice(rs.getDouble(idx++));
                    wi.setSpecialGradeId(rs.getLong(idx++));

                    // modifications of the wearer inventory
                    wi.setWearerInvModifications(pdWearerInventory.getAllModificationsPerWearerInvForRA(wearerInventoryID));

                    //2. WearerInventory info
                    if ((prevCustomer.getCountry() != null) && (prevCustomer.getStates() != null)) {
                        wi.setSuppressStateTaxLoss("Y".equals(pdTaxGroup.
                                getSuppressStateTaxForProductTaxGroup(prevCustomer.getCountry().getID(),
                                        wi.getProductID(), prevCustomer.getStates().getID())));
                    }

                    prevWearer.getWearerInventoriesList().add(wi);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return wearersDTO;
    }

    @Override
    public Wearer getWearerInfoFromWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Minimal wearer for an employment: ID, full name, number and customer employee
            // number; null when the employment is unknown.
            sqlStatement = "select w.wearer_id, w.fullname, w.wearernumber, w.customeremployeenumber\n" +
                    "from weareremployment we, wearer w\n" +
                    "where we.wearer_id = w.wearer_id\n" +
                    "and we.weareremployment_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (!rs.next()) {
                return null;
            }
            Wearer wearer = new Wearer(rs.getLong(idx++));
            wearer.setFullName(rs.getString(idx++));
            wearer.setWearerNumber(rs.getLong(idx++));
            wearer.setCustomerEmployeeNumber(rs.getString(idx++));

            return wearer;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return null;
    }

    private ABSResourceBundle getServerResourceBundle() {
        // Bundle for the server messages used in the export log and the LCT import.
        return super.getResourceBundle("ServerMessages_Res");
    }

    /**
     * Returns a wearer, who has an empty of duplicated admin number
     * @param customerID customer number parent
     */
    @Override
    public Wearer getWearerWithEmptyOrDuplicateAdminNumber(long customerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        try {
            // Returns one wearer, in no set order, whose customer employee number is NULL or
            // shared with another wearer of the same customer; null when all of them are filled
            // and unique.
            sqlStatement = "select w.wearer_id, w.wearernumber\n" +
                    "  from wearer w\n" +
                    " where w.customer_id = ?\n" +
                    "   and (w.customeremployeenumber is null \n" +
                    "        or exists(select 1\n" +
                    "                    from wearer w2\n" +
                    "                   where w2.customer_id = w.customer_id\n" +
                    "                     and w2.customeremployeenumber = w.customeremployeenumber\n" +
                    "                     and w2.wearer_id <> w.wearer_id))";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (!rs.next()) {
                return null;
            }
            Wearer wearer = new Wearer(rs.getLong(idx++));
            wearer.setWearerNumber(rs.getLong(idx++));

            return wearer;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return null;
    }

    /**
     * Get wearer by wearer employment id
     * @param wearerEmploymentID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Wearer getWearerByWearerEmploymentID(long wearerEmploymentID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        Wearer wearer = null;

        try {
            // Loads the wearer of an employment with most LOAD columns; the garments budget change
            // date, web wearer and web ordering fields are not read. Returns null when the
            // employment is unknown.
            sqlStatement = "select w.wearer_id, w.customer_id,  w.wearernumber,  w.fullname,  w.searchname,  w.emblemname " +
                    "\t,  w.customeremployeenumber,  w.sex,  w.dummyforpool,  w.dateactive,  w.dateinactive,  w.remark " +
                    "\t,  w.flag_id,  w.flagstartdate,  w.systemuser_id,  w.timestamp,  w.firstname,   w. emailaddress, " +
                    " w.password,  w.convertedpassword,  w.language_id, w.emailstatus,  w.emblemnameoption" +
                    " from weareremployment we, wearer w\n" +
                    "where we.wearer_id = w.wearer_id\n" +
                    "and we.weareremployment_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                wearer = new Wearer(rs.getLong(idx++));
                wearer.setCustomer(new Customer(rs.getLong(idx++)));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx++));
                wearer.setSearchName(rs.getString(idx++));
                wearer.setEmblemName(rs.getString(idx++));
                wearer.setCustomerEmployeeNumber(rs.getString(idx++));
                wearer.setSex(rs.getString(idx++).charAt(0));
                wearer.setDummyForPool(rs.getString(idx++).equals("Y") ? true : false);
                wearer.setPrevDummyForPool(wearer.isDummyForPool());
                wearer.setDateActive(rs.getDate(idx++));
                wearer.setDateInactive(rs.getDate(idx++));
                wearer.setRemark(rs.getString(idx++));
                // Here a NULL FLAG_ID is detected with wasNull and gives no flag.
                long idFlag = rs.getLong(idx++);
                if (rs.wasNull()) {
                    wearer.setFlag(null);
                } else {
                    wearer.setFlag(new Flag(idFlag));
                }
                Date date = rs.getDate(idx++);
                if (rs.wasNull()) {
                    wearer.setFlagStartDate(null);
                } else {
                    wearer.setFlagStartDate(date);
                }
                wearer.setSystemUserID(rs.getLong(idx++));
                wearer.setTimestamp(rs.getTimestamp(idx++));
                wearer.setFirstName(rs.getString(idx++));
                wearer.setEmailAddress(rs.getString(idx++));
                wearer.setPassword(rs.getString(idx++));
                wearer.setConvertedPassword(rs.getString(idx++));
                wearer.setLanguageID(rs.getLong(idx++));
                wearer.setEmailStatus(rs.getLong(idx++));
                wearer.setEmblemNameOption(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }

        return wearer;
    }

    /**
     * get wearer function for export to garment dispenser
     */
    @Override
    public List<String> getWearerFunctionForGarmentDispenserExport(long customerID, long wearerNumber) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        con = Transaction.getConnection();
        List<String> wearerFunction = new ArrayList<>();

        try {
            // Returns [export code, code] of the function of the first matching employment.
            sqlStatement = "select WF.EXPORTGDCODE, WF.CODE\n" +
                    "  from WEARER W\n" +
                    "  join WEAREREMPLOYMENT WE\n" +
                    "    on WE.WEARER_ID = W.WEARER_ID\n" +
                    "  join WEARERFUNCTION WF\n" +
                    "    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\n" +
                    " where W.CUSTOMER_ID = ?\n" +
                    "   and W.WEARERNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, wearerNumber);
            rs = stmt.executeQuery();
            idx = 1;
            // Only the first row is used; a wearer without a function gives an empty list.
            if (rs.next()) {
                wearerFunction.add(rs.getString(idx++));
                wearerFunction.add(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }

        return wearerFunction;
    }

    /**
     * Get list of inactive wearers for RA
     *
     * @param customerIDList
     * @param minRouteDate
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public List<InactiveWearerDTO> getInactiveWearersForRA(List<Long> customerIDList, java.sql.Date minRouteDate) throws ServerArchipelException {
        // A null or empty customer list returns null without a query.
        if ((customerIDList == null) || customerIDList.isEmpty()) {
            return null;
        }
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();

        InactiveWearerDTO inactiveWearerDTO = null;
        List<InactiveWearerDTO> inactiveWearerList = null;
        try {
            // First-sequence wearers of the listed customers that ended on or before the route
            // date and whose employment holds nothing in circulation, has no inventory, or ended
            // more than 90 days before the route date while still holding items. Both placeholders
            // take the route date.
            sqlStatement = "select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER\r\n"
                    + "  from WEAREREMPLOYMENT  WEMP,\r\n"
                    + "       WEARER            W,\r\n"
                    + "       DISTRIBUTIONPOINT DIP,\r\n"
                    + "       DEPARTMENT        DEP\r\n"
                    + " where WEMP.WEARER_ID = W.WEARER_ID\r\n"
                    + "   and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\r\n"
                    + "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n"
                    + "   and WEMP.SEQUENCENUMBER = 1\r\n"
                    + "   and DEP.CUSTOMER_ID = W.CUSTOMER_ID\r\n"
                    + "   and " + ABSUtil.prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) + "\r\n"
                    + "   and W.DATEINACTIVE <= ?\r\n"
                    + "   and (((select sum(WI.CIRCINVENTORY)\r\n"
                    + "            from WEARERINVENTORY WI\r\n"
                    + "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) = 0)\r\n"
                    + "       \r\n"
                    + "       or ((select sum(WI.CIRCINVENTORY)\r\n"
                    + "               from WEARERINVENTORY WI\r\n"
                    + "              where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0 and\r\n"
                    + "       W.DATEINACTIVE < (? -90)) or\r\n"
                    + "       (not exists\r\n"
                    + "        (select 1\r\n"
                    + "            from WEARERINVENTORY W2\r\n"
                    + "           where W2.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID)))\r\n"
                    + " order by W.WEARERNUMBER asc\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            rs = stmt.executeQuery();
            inactiveWearerList = new ArrayList<InactiveWearerDTO>(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                inactiveWearerDTO = new InactiveWearerDTO();
                inactiveWearerDTO.setId(rs.getLong(index++));
                inactiveWearerDTO.setCustomerID(rs.getLong(index++));
                inactiveWearerDTO.setWearerNumber(rs.getLong(index++));
                inactiveWearerList.add(inactiveWearerDTO);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }

        return inactiveWearerList;
    }

    /**
     * Removes from the list the customerIDs with more than maxWearersPDA
     * active permanent wearers
     *
     * @param customerIDList
     * @param minRouteDate
     * @param maxWearersPDA
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public List<Long> getCustListWithMaxActivePermWearersForRA(List<Long> customerIDList,
                                                               java.sql.Date minRouteDate, int maxWearersPDA) throws ServerArchipelException {
        // Changes and returns the caller's list. A null or empty input gives a new empty list.
        if ((customerIDList == null) || customerIDList.isEmpty()) {
            return new ArrayList<Long>();
        }

        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();

        try {
            // Counts, per customer, the wearers active after the route date or ended within the 90
            // days up to it with items in circulation, and keeps customers above maxWearersPDA.
            // Example: with a limit of 500, a customer with 620 such wearers is returned here and
            // removed below.
            sqlStatement = "select W.CUSTOMER_ID\r\n"
                    + "  from WEARER W, WEAREREMPLOYMENT WEMP\r\n"
                    + " where " + ABSUtil.prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) + "\r\n"
                    + "   and WEMP.WEARER_ID = W.WEARER_ID\r\n"
                    + "   and WEMP.SEQUENCENUMBER = 1\r\n"
                    + "   and ((W.DATEINACTIVE > ?) or\r\n"
                    + "       (W.DATEINACTIVE <= ? and W.DATEINACTIVE >= (? -90) and\r\n"
                    + "       (select sum(WI.CIRCINVENTORY)\r\n"
                    + "            from WEARERINVENTORY WI\r\n"
                    + "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
                    + " having count(W.WEARER_ID) > ?\r\n"
                    + " group by W.CUSTOMER_ID\r\n"
                    + " order by W.CUSTOMER_ID asc\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setDate(index++, minRouteDate);
            stmt.setInt(index++, maxWearersPDA);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Long.valueOf makes this call remove(Object), which removes the customer ID
                // itself rather than the element at that index.
                customerIDList.remove(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }

        return customerIDList;
    }

    /**
     * scanCode needs to be compared against ID fields in UNIQUEITEM AND in case
     * @param customerId customer id
     * @param idCode scanned code
     *  the customer wants to use also a secondary ID, then scanCode needs to be also compared against ID field
     * in SECONDARYUNIQUEITEM
     * @param useSecondaryId flag to use or not use secondary ID
     * @return  if found, return the DTO.Wearer object -> with its ID and the status in Circulation
     * @throws ServerArchipelException in case an error occurred
     */
    @Override
    public List<DTOWearerForUI> getWearerForUniqueItem (boolean useSecondaryId, String idCode, long customerId) throws ServerArchipelException {
        List<DTOWearerForUI> lstDtoWearerForUniqItm = new ArrayList<DTOWearerForUI>();
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();
        Wearer wearer = null;
        try {
            // Finds the wearer that holds the scanned item through its non-pool assignment within
            // the customer. The code is matched as primary ID, and also as secondary ID when
            // useSecondaryId is set, which adds a UNION branch and a second placeholder for the
            // same code.
            sqlStatement = new StringBuilder("with scanCodeInDb as (select UI.UNIQUEITEM_ID as UNIQUEITEM_ID, UI.STATUS_ID as STATUS_ID ")
                    .append(" from UNIQUEITEM UI ")
                    .append(" where UI.PRIMARYID = ? ")
                    .append(useSecondaryId ? " union " : "")
                    .append(useSecondaryId ? " select UI.UNIQUEITEM_ID, UI.STATUS_ID as STATUS_ID " : "")
                    .append(useSecondaryId ? "  from SECONDARYUNIQUEITEM SECONDUI, UNIQUEITEM UI " : "")
                    .append(useSecondaryId ? " \twhere UI.UNIQUEITEM_ID=SECONDUI.UNIQUEITEM_ID " : "")
                    .append(useSecondaryId ? " \tand SECONDUI.SECONDARYID = ?" : "")
                    .append(" ) ")
                    .append(" select W.WEARER_ID, W.PASSWORD, scanCodeInDb.STATUS_ID ")
                    .append("  from scanCodeInDb, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W ")
                    .append("  where scanCodeInDb.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID ")
                    .append("   and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID ")
                    .append("   and WE.WEARER_ID = W.WEARER_ID ")
                    .append(" and W.CUSTOMER_ID = ? ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);

            int idx = 0;
            stmt.setString(++idx, idCode);
            if (useSecondaryId) {
                stmt.setString(++idx, idCode);
            }
            stmt.setLong(++idx, customerId);

            rs = stmt.executeQuery();
            if (rs.next()) {
                long statusID = rs.getLong(3);

                // Only the first row is used, so the list holds at most one entry. The
                // in-circulation flag is true when the item's status is the one loaded by type UI
                // and code 20.
                Status statusInCirc = new Status();
                statusInCirc.setStatusType("UI");
                statusInCirc.setCode("20");
                pdStatus.loadByUniqueIndex(statusInCirc);

                wearer = new Wearer(rs.getLong(1));
                loadInfo(wearer);
                // The password is set again from the query's own PASSWORD column after the full
                // load.
                wearer.setPassword(rs.getString(2));

                DTOWearerForUI dtoWearerForUI = new DTOWearerForUI();
                dtoWearerForUI.setWearer(wearer);
                dtoWearerForUI.setStatusInCircForUI(statusID == statusInCirc.getID() ? true : false);

                lstDtoWearerForUniqItm.add(dtoWearerForUI);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return lstDtoWearerForUniqItm;
    }

    /** get wearer for temporary assignment
     *
     * @param customerID
     * @param deliveryLoadID
     * @param uniqueItemID
     * @return a list with the wearer for temporary assignment
     * @throws ServerArchipelException if an error occurred
     */
    @Override
    public ArrayList<Wearer> getWearersForTemporaryAssignment(long customerID, long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
        ArrayList<Wearer> wearerList = new ArrayList<Wearer>();
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        con = Transaction.getConnection();
        Wearer wearer = null;
        try {
            // Finds the wearer whose inventory for the item's product and size is on the delivery
            // load with quantity still open, meaning TODELIVERQUANTITY is above the scans already
            // made. Example: 3 to deliver with 2 scans qualifies; 3 with 3 does not.
            sqlStatement = "select WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FIRSTNAME, WE.WEAREREMPLOYMENT_ID\r\n"
                    + "  from WEARER,\r\n"
                    + "       WEAREREMPLOYMENT   WE,\r\n"
                    + "       WEARERINVENTORY    WI,\r\n"
                    + "       DELIVERYLOADDETAIL DLD,\r\n"
                    + "       UNIQUEITEM         UI\r\n"
                    + " where WEARER.CUSTOMER_ID = ?\r\n"
                    + "   and WE.WEARER_ID = WEARER.WEARER_ID\r\n"
                    + "   and WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n"
                    + "   and WI.PRODUCT_ID = UI.PRODUCT_ID\r\n"
                    + "   and WI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\r\n"
                    + "   and DLD.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\r\n"
                    + "   and DLD.DELIVERYLOAD_ID = ?\r\n"
                    + "   and UI.UNIQUEITEM_ID = ?\r\n"
                    + "   and DLD.TODELIVERQUANTITY >\r\n"
                    + "       (select count(DLDS.DELIVERYLOADDETAILSCAN_ID)\r\n"
                    + "          from DELIVERYLOADDETAILSCAN DLDS\r\n"
                    + "         where DLDS.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID)\r\n"
                    + " order by DLD.SORTPOSITION, WEARER.WEARERNUMBER\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, deliveryLoadID);
            stmt.setLong(index++, uniqueItemID);
            rs = stmt.executeQuery();
            // Rows are ordered by sort position, then wearer number. Only the first is returned,
            // with one ID-only employment.
            if (rs.next()) {
                index = 1;
                wearer = new Wearer(rs.getLong(index++));
                wearer.setWearerNumber(rs.getLong(index++));
                wearer.setFirstName(rs.getString(index++));
                wearer.setWearerEmployments(new ArrayList<WearerEmployment>());
                wearer.getWearerEmployments().add(new WearerEmployment(rs.getLong(index++)));
                wearerList.add(wearer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return wearerList;
    }
}
