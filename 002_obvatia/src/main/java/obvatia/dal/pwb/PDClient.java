package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.exceptions.NoDataFoundException;
import java.sql.SQLException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.ClientFinishingMethod;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientProdFinishingMethod;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExhaustedResultSetException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.exceptions.DelPointAlreadyExistsException;
import java.util.Iterator;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.dto.DTOSortBatchQuantities;
import java.util.Collections;
import java.util.List;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.util.ExceptionHandler;
import java.sql.CallableStatement;

/**
 * Client persistent delegate
 *
 */
@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

    /**
     * Used by actionsBeforeCreatePO to ask whether the customer already has a delivery point with
     * the private person's code; a positive ID means that delivery point is reused.
     */
    private IPDDeliveryPoint    pdDeliveryPoint;

    /**
     * Loads the distribution point reached through a resident's department room, in
     * getClientsToInvoice and getClientsByID.
     */
    private IPDDistributionPoint pdDistributionPoint;

    /**
     * Loads a resident's department room in getClientsToInvoice and getClientsByID, before the
     * distribution point hanging off that room is loaded.
     */
    private IPDDepartmentRoom pdDepartmentRoom;

    /**
     * Supplies the used-for options of a resident's client category when getClientsToInvoice is
     * asked for capped invoicing.
     */
    private IPDClientCategory pdClientCategory;

    /**
     * Builds the sort string that getClientsInBatchForSortDeviceScan stores as a client's legacy
     * code when the customer has a sorting scheme.
     */
    private IPDLTXSortingScheme pdLTXSortingScheme;

    /**
     * Supplies the customer's default business unit while loadDetails fills a client.
     */
    private IPDCustomer pdCustomer;

    /**
     * Loads, deletes and replaces a client's dialog flex fields under the entity name Client; each
     * use here is guarded by hasFlexFields().
     */
    private IPDDialogFlexFields pdDialogFlexFields;

    /**
     * Text of the CLIENT_LINK lookup by link ID; loadInfoLink prepares a statement with this same
     * text.
     */
    private static final String LOAD_CLIENT_LINK = "select CLIENTNUMBER, NAME from CLIENT_LINK where CLIENT_LINK_ID = ?";

    /**
     * Fills the inherited statement texts for insert, update, delete, single-row load and lock.
     * createOrStore binds parameters in exactly the column order written in getSQLInsert and
     * getSQLUpdate, so a column added there needs a matching bind in createOrStore.
     */
    public PDClient(){
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }


    /**
     * Returns the clients matching sc as light ClientResident or ClientPrivatePerson objects, or a
     * one-element list holding a row count when sc asks for a count. Several pseudo-fields are
     * pulled out of sc and turned into hand-written SQL before the remaining conditions go through
     * getSQLWhere. Placeholders are bound in the order the SQL pieces were appended, then the
     * criteria variables, then the row-load variables. The caller's sc is modified: each
     * pseudo-field found is removed from it.
     */
    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {

        int index;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        ArrayList al=null;
        Client client = null;
        int posToTakeObject = 0;

        // Today's date, compared with each resident's deceased date when residentsWithNoStops is
        // requested.
        Date currentDate = new Date(System.currentTimeMillis());

        // -1 means no DefaultBusinessUnitAndProcessingAndInvoice condition was given; the binding
        // step below binds business-unit values for it only when this is above -1.
        Long bu_id = Long.valueOf(-1);

        // When the INTERNALCALC module is present, the default-business-unit filter also accepts
        // the internal processing business unit, which adds one placeholder.
        boolean hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");
        try {
            // The 23 columns are read by position below. Column 1 is the client, 2 the resident
            // ID, 3 the private-person ID, 4 to 13 client and customer fields, 14 to 19 the
            // resident's room, department and deceased date, and 20 to 23 the private person's
            // distribution point and its department. Reordering them requires the same change in
            // the reading loop.
            String sqlColumns = " C.CLIENT_ID, CR.CLIENT_ID id, CPP.CLIENT_ID cppId, C.CLIENTNUMBER, C.SEARCHNAME, C.NAME,  C.FIRSTNAME, C.CUSTOMER_ID, CUST.CUSTOMERNUMBER, C.ADMINNUMBER, C.CLIENTTYPE, C.DATEINACTIVE, c.PRESORTNUMBER, CR.DEPARTMENTROOM_ID, DR.ROOMNUMBER, DR.DEPARTMENT_ID, DEP1.DEPARTMENTNUMBER, DEP1.DESCRIPTION, CR.DECEASEDDATE, CPP.DISTRIBUTIONPOINT_ID, DIP.DEPARTMENT_ID dipId, DEP.DEPARTMENTNUMBER depNo, DEP.DESCRIPTION depDesc ";
            // Resident and private-person branches are left outer joins, so a client appears once
            // whichever subtype it has; only CUSTOMER is an inner join. Each filter below appends
            // to this text, and its placeholders are bound later in the same order.
            String sqlFromWhere = "from CLIENT C left outer join (CLIENTRESIDENT CR left outer join (DEPARTMENTROOM DR left outer join DEPARTMENT DEP1 on DR.Department_Id = DEP1.Department_Id)on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) on C.CLIENT_ID = CR.CLIENT_ID left outer join (CLIENTPRIVATEPERSON CPP left outer join (DISTRIBUTIONPOINT DIP left outer join DEPARTMENT DEP on DIP.Department_Id = DEP.Department_Id) on CPP.DISTRIBUTIONPOINT_ID = DIP.Distributionpoint_Id) on C.CLIENT_ID = CPP.CLIENT_ID, CUSTOMER CUST  where C.CUSTOMER_ID = CUST.CUSTOMER_ID ";
            SelectionCriteria.ConditionObject co = null;
            long excludeClientsWithoutFinishingMethodID = -1;

            // The condition is removed even when its value is 0 or negative, in which case no
            // filter is added; only a positive finishing-method ID enables it.
            co = sc.getConditionForField("excludeClientsWithoutFinishingMethodID");
            if (co != null) {
                if (((Long) co.value).longValue() > 0) {
                    excludeClientsWithoutFinishingMethodID = ((Long) co.value).longValue();
                }
                sc.removeCondition(co);
            }

            if (excludeClientsWithoutFinishingMethodID != -1) {
                // Keeps clients that have the given finishing method, plus clients that have no
                // finishing method at all; a client with only other methods is dropped. This adds
                // one placeholder.
                sqlFromWhere += " and (exists (select 1\n" +
                        "                from CLIENTFINISHINGMETHOD CLFM\n" +
                        "                where CLFM.CLIENT_ID = C.CLIENT_ID\n" +
                        "                 and CLFM.FINISHINGMETHOD_ID = ?) or not exists\r\n" +
                        "      (select 1\n" +
                        "         from CLIENTFINISHINGMETHOD CLFM\n" +
                        "        where CLFM.CLIENT_ID = C.CLIENT_ID))\n";
            }

            // residentsWithNoStops is not a column condition. It is removed here and applied while
            // reading, by dropping residents whose deceased date has been reached.
            boolean bRemoveResNoStop=false;
            if (sc!=null && sc.getConditionForField("residentsWithNoStops")!=null) {
                bRemoveResNoStop=true;
                sc.removeCondition(sc.getConditionForField("residentsWithNoStops"));
            }


            long filterForProcessingOrInvoiceingBU = -1;

            // Like the finishing-method condition, this one is removed from sc in every case, and
            // only a value above 0 turns the filter on.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {
                if (((Long) co.value).longValue() > 0) {
                    filterForProcessingOrInvoiceingBU = ((Long) co.value).longValue();
                }
                sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingBU > 0) {
                // Matches the customer's default business unit, or any customer activity that
                // processes or invoices in that unit; the same ID fills all three placeholders.
                sqlFromWhere += " AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" +
                        "     OR \n" +
                        "     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" +
                        "             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?))) \n";
            }

            long filterForProcessingOrInvoiceingOrInternalBU = -1;

            // Unlike the previous filter, a null value is tolerated here; it leaves the filter at
            // -1, so nothing is added.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {
            	if (co.value != null) {
            		filterForProcessingOrInvoiceingOrInternalBU = ((Long) co.value).longValue();
            	}
            	sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            	// Same as the previous filter, with the internal processing unit as a fourth
            	// alternative, hence four placeholders bound to one ID.
            	sqlFromWhere += " AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" +
            			"     OR \n" +
            			"     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" +
            			"             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ? OR CA.INTERNALPROCESSINGBU_ID = ?))) \n";
            }

            // The condition is always removed, but its SQL is appended only when neither explicit
            // business-unit filter above is active. Example: with INTERNALCALC and value 12, four
            // placeholders are added, all bound to 12 further down.
            if (sc != null && sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice") != null) {
                bu_id = (Long) sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice").value;
                String sqlInternalCalc="";
                if (hasINTERNALCALC) sqlInternalCalc=" OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ";
                String additionalSQL = "(cust.defaultbusinessunit_id = ? or exists (select 1 from CUSTOMERACTIVITIES  where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID and (CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.Invoicebusinessunit_Id = ? "+sqlInternalCalc+")))";
                sc.removeCondition(sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice"));

                if (filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0) {
                    sqlFromWhere += " AND " + additionalSQL;
                }
            }

            // Called after every pseudo-field was removed, so only real property conditions are
            // turned into SQL through getDBColumnByProperty.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlFromWhere += " AND " + sqlWhere;
            }

            String sqlStatement = "select "+sqlColumns+sqlFromWhere;
            // The helper receives the from-where part and the full select, keyed on C.CLIENT_ID;
            // its result is the text actually executed.
            String sqlToEx=persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "C.CLIENT_ID", this, sqlStatement);
            // A scrollable, read-only result set is requested; the reading loop itself only moves
            // forward.
            stmt=con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Placeholders are bound in the order their SQL was appended: finishing method,
            // processing/invoicing unit (3), processing/invoicing/internal unit (4), default-unit
            // filter (3 or 4), then the generic criteria.
            index=1;
            if(excludeClientsWithoutFinishingMethodID != -1) {
                stmt.setLong(index++, excludeClientsWithoutFinishingMethodID);
            }

            if (filterForProcessingOrInvoiceingBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            	stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
            	stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
            	stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
            	stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
            }

            // Mirrors the condition under which additionalSQL was appended. With INTERNALCALC the
            // extra placeholder is bound first, which gives the same result because all of them
            // take bu_id.
            if (filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0 && bu_id > -1) {
                if (hasINTERNALCALC) stmt.setLong(index++, bu_id);
                stmt.setLong(index++, bu_id);
                stmt.setLong(index++, bu_id);
                stmt.setLong(index++, bu_id);
            }

            if (sqlWhere != null) {
                // Generic criteria placeholders start at the running index, so they follow the
                // hand-written ones.
                doBindVariables(index, stmt, sc);
            }
            // Called whether or not there is a generic where clause, after all filter values are
            // bound.
            doBindRowLoadVariables(stmt, sc);

            rs=stmt.executeQuery();
            // The fetch size is only used as the list's starting capacity.
            al = new ArrayList(rs.getFetchSize());

            boolean bAddClient=true;
            ClientResident cr=null;

            // For a count request, the first column of the single row is the count, returned as a
            // Long in a one-element list.
            if (isCountSelect(sc) && rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
                return al;
            }

            // bAddClient and cr are reset or overwritten on each row, so after the loop they
            // describe the last row read; the not-found diagnosis below relies on that.
            while (rs.next()) {
                client = null;
                bAddClient = true;

                index = 1;
                // A non-null column 2 means a resident; column 3 is then skipped, so index reaches
                // 4. Otherwise column 3 must be non-null for a private person, and reading it also
                // leaves index at 4.
                long id = rs.getLong(index++);
                long idTemp = rs.getLong(index++);
                if (!rs.wasNull()) {
                    client = new ClientResident(idTemp);
                    index++;
                } else {
                    idTemp = rs.getLong(index++);
                    // A client with neither subtype row is logged without interrupting the query
                    // and is left out of the result.
                    if(rs.wasNull()) {
                        String inconsistentClientUserMessage = String.format("Inconsistent CLIENT table: No matching found in RESIDENT or PRIVATEPERSON for the Client with ID = %d.", id);
                        Exception InconsistentClientEx = new RuntimeException(inconsistentClientUserMessage);
                        ExceptionHandlerServer.handleWithLogOnly(InconsistentClientEx, "");
                        continue;
                    }
                    client = new ClientPrivatePerson(idTemp);
                }

                // Columns 4 to 13, shared by both subtypes.
                client.setClientNumber(rs.getLong(index++));
                client.setSearchName(rs.getString(index++));
                client.setName(rs.getString(index++));
                client.setFirstName(rs.getString(index++));
                client.setCustomer(new Customer(rs.getLong(index++)));
                client.getCustomer().setNumber(rs.getLong(index++));
                client.setAdminNumber(rs.getString(index++));
                client.setClientType(rs.getInt(index++));
                client.setDateInactive(rs.getDate(index++));
                client.setPresortNumber(rs.getInt(index++));

                // Residents read columns 14 to 19. Room and department come from outer joins, so
                // their IDs and numbers read as 0 and their texts as null when the room is
                // missing.
                if (client instanceof ClientResident) {
                    cr = (ClientResident) client;
                    cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));
                    cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));
                    cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
                    cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
                    cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++));
                    cr.setDeceseadDate(rs.getDate(index++));

                    // Example: with residentsWithNoStops set, a resident deceased today or earlier
                    // is dropped, while one deceased tomorrow is kept.
                    if (bRemoveResNoStop && cr.getDeceseadDate() != null && ABSUtil.compareSQLDates(cr.getDeceseadDate(), currentDate) <= 0) {
                        bAddClient = false;
                    }
                } else {
                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;
                    // Private persons skip the six resident columns 14 to 19 and read 20 to 23.
                    index += 6;
                    cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                    cpp.getDistributionPoint().setDepartment((new Department(rs.getLong(index++))));
                    cpp.getDistributionPoint().getDepartment().setNumber((rs.getLong(index++)));
                    cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
                }

                // Residents excluded by the deceased-date rule are read but not added.
                if (bAddClient) {
                    al.add(client);
                }
            }

            // A search by client number that found nothing is checked again against CLIENT with its
            // room and distribution point only.
            // The point is to tell the user which condition excluded the client. The
            // WarningException is thrown inside the try, so it reaches the general handler below.
            if(al.isEmpty() && sqlWhere != null && sqlWhere.indexOf("C.CLIENTNUMBER = ?")>=0) {

                // Collects one line per condition the client fails; it becomes the
                // WarningException text.
                String errorMsg = "";
                // Column 1 is the client number, followed by one column per condition other than
                // customer and clientNumber, in condition order; the comparison loop below walks
                // the same order.
                StringBuffer newSqlBuff = new StringBuffer("select distinct C.CLIENTNUMBER ");
                int noOfCond=sc.getNoConditions();
                int saveIndexClientNumber=-1;
                int saveIndexCustomerID=-1;

                // customer and clientNumber are remembered by position so they can become WHERE
                // placeholders. Every other field must be known to getDBColumnByProperty, or an
                // IllegalArgumentException is raised.
                for(int i=0 ; i<noOfCond ; i++) {

                    if(sc.getField(i).equals("customer")) {
                        saveIndexCustomerID=i;
                    } else if(sc.getField(i).equals("clientNumber")) {
                        saveIndexClientNumber=i;
                    } else {
                        newSqlBuff.append(","+getDBColumnByProperty(sc.getField(i)));
                    }
                }

                String newSql=newSqlBuff.toString();
                // Only CLIENT and its subtype, room and distribution-point tables are joined, so
                // columns mapped to DR or DIP are available. None of the other filters of the
                // original query apply.
                String newSqlTables=" from CLIENT C left outer join (CLIENTRESIDENT CR left outer join DEPARTMENTROOM DR on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) on C.CLIENT_ID = CR.CLIENT_ID left outer join (CLIENTPRIVATEPERSON CPP left outer join DISTRIBUTIONPOINT DIP on CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID) on C.CLIENT_ID = CPP.CLIENT_ID ";
                String newSqlWhere=" where C.CLIENTNUMBER = ? ";

                if(saveIndexCustomerID!=-1) {
                    newSqlWhere+=" and C.CUSTOMER_ID = ? ";
                }

                newSql+=newSqlTables+newSqlWhere;

                // Close the ResultSet and PreparedStatement used so far, and create a new PreparedStatement for the new SQL String.
                DbUtils.close(rs, stmt);
                stmt=con.prepareStatement(newSql);

                // Placeholder 1 is the client number and placeholder 2, when present, the
                // customer, matching the WHERE text.
                stmt.setObject(1, sc.getValue(saveIndexClientNumber));
                if(saveIndexCustomerID!=-1){
                    stmt.setObject(2, sc.getValue(saveIndexCustomerID));
                }
                rs=stmt.executeQuery();

                // A row means the number exists and some other condition excluded it; no row means
                // no client has this number for the given customer.
                if(rs.next()) {

                    // Column 1 is the client number, so the first extra condition is in column 2.
                    // Example: conditions clientNumber, customer, dateInactive, presortNumber put
                    // dateInactive in column 2 and presortNumber in column 3; skipped fields do
                    // not advance the position.
                    posToTakeObject=2;

                    for(int i=0 ; i<noOfCond ; i++) {

                        if(sc.getField(i).equals("customer") || sc.getField(i).equals("clientNumber")) {
                            continue;
                        } else if (sc.getField(i).equals("dateActive")) {
                            // A date condition that fails adds a localized line with the stored
                            // date in the default date format.
                            Date dbObj = rs.getDate(posToTakeObject);
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
                                errorMsg += "\n - "+getResourceBundle().getString("msgPDClient1")+ " " + ABSUtil.getDefaultDateFormat().format(dbObj);
                            }
                        } else if (sc.getField(i).equals("dateInactive")) {
                            Date dbObj = rs.getDate(posToTakeObject);
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
                                errorMsg += "\n - "+getResourceBundle().getString("msgPDClient2Inactive")+ " " + ABSUtil.getDefaultDateFormat().format(dbObj);
                            }
                        } else if (sc.getField(i).equals("presortNumber")) {
                            // The presort number is compared as an int.
                            int dbObj = rs.getInt(posToTakeObject);
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
                                errorMsg += "\n - "+getResourceBundle().getString("msgPDClient4")+ " " + dbObj;
                            }
                        } else {
                            // Any other field reports its column name and raw value.
                            if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getObject(posToTakeObject))) {
                                errorMsg+="\n -  "+getResourceBundle().getString("msgPDCustomer15")+" "+getDBColumnByProperty(sc.getField(i))+":"+rs.getObject(posToTakeObject);
                            }
                        }

                        posToTakeObject++;
                    }

                    // True when the main query did find rows but the last one read was a resident
                    // dropped for its deceased date; the message then adds that service-stop date.
                    if(!bAddClient && cr!=null) {
                        errorMsg+="\n - "+getResourceBundle().getString("msgServiceStopped")+" "+ABSUtil.getDefaultDateFormat().format(cr.getDeceseadDate());
                    }
                } else {
                    // Replaces rather than appends, since no condition lines were collected.
                    errorMsg="\n - "+getResourceBundle().getString("msgPDClient3");
                }

                // Thrown in every case of this branch, whether or not any line was collected.
                throw new WarningException(errorMsg, "");
            }
            // Reached when rows were found or the search was not by client number; an empty list
            // is a normal result here.
            return al;

        } catch(ProcessCancelledException pce){
            // a cancelled process still returns what was collected so far
            return al;
        }
        catch (Exception e) {
            // If the handler returns, the caller gets null.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            try {
                // Closes whichever statement and result set are current, including the diagnostic
                // ones that replaced the originals.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

	/**
	 * Builds the client search list. Each row becomes a Client or ClientResident with customer,
	 * default business unit, dates and admin number; residents also get room, department, category
	 * and at most one contact person with address. The SRCH_ conditions handled here are removed
	 * from sc and written into SQL directly; the rest go through getSQLWhere using the SRCH_
	 * column names from getDBColumnByProperty.
	 */
	@Override
	public ArrayList getCollectionForSwitchBoard(SelectionCriteria sc)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet	rs = null;
		SelectionCriteria.ConditionObject co = null;

		Date currentDate = new Date(System.currentTimeMillis());

		ArrayList al = null;

		String sql1 = "";
		String sqlWhere = "";
		String sqlFrom = "";

		try
		{
			// Reads the customerclients setting, which decides whether the department filter uses
			// the room's department or the distribution point's department.
			String sql = "select crs.customerclients from customerresidentialsettings crs\n"
						+ "where crs.customer_id = ? ";

			// Columns are read by position: 1 and 2 are the client and resident IDs, 3 to 16
			// client, customer, business unit, gender, dates and admin number, 17 to 23 room,
			// department and category, and 24 to 30 contact person and address. distinct collapses
			// rows that differ only in the joined invoice headers, which are not selected.
			String sqlStatement = "select distinct cl.client_id, cr.client_id,\n"
								+ "\t\t\t cl.clientnumber,\n"
								+ "\t\t\t cl.searchname,\n"
								+ "      cl.firstname, \t\t\t cl.name,\n"
								+ "\t\t\t cust.customer_id,\n"
								+ "\t\t\t cust.customernumber,\n"
								+ "\t\t\t cust.name,\n"
								+ "\t\t\t bu.businessunit_id,\n"
								+ "\t\t\t bu.code,\n"
								+ "      bu.description,       cl.gender,\n"
								+ "      cl.dateactive,\n"
								+ "      cl.dateinactive,      cl.adminnumber,\n"
								+ "\t\t\t dr.departmentroom_id,\n"
								+ "\t\t\t dr.roomnumber,\n"
								+ "      dep.department_id, \n"
								+ "      dep.description, \t\t\t cat.clientcategory_id,\n"
								+ "\t\t\t cat.categorycode,\n"
								+ "\t\t\t cat.description,\n"
								+ "      ccp.clientcontactperson_id,      ccp.name,\n"
								+ "\t\t\t ccp.phone,\t\t\t a.address_id,\n"
								+ "\t\t\t a.street,\n"
								+ "\t\t\t a.zipcode,\n"
								+ "\t\t\t a.city \n";

			// The invoice-header join carries the first placeholder (document type) inside the
			// FROM text, so it is bound before anything in the WHERE clause. Room and department
			// are inner-joined inside the resident branch, so a resident without a room comes back
			// with null resident columns and is read as a plain Client.
			sqlFrom =
				"\tfrom customer cust, businessunit bu, client cl \n"
				+ "\tleft outer join(clientresident cr\n"
				+ "\tleft outer join clientcategory cat on cr.clientcategory_id = cat.clientcategory_id\n"
				+ "\tjoin (departmentroom dr join department dep on dep.department_id = dr.department_id )"
				+ " on cr.departmentroom_id = dr.departmentroom_id) on cl.client_id = cr.client_id\n"
				+ "\tleft outer join(clientcontactperson ccp\n"
				+ "\tjoin address a on a.address_id = ccp.address_id) on ccp.client_id = cl.client_id \n "
				+ "left outer join (invoiceheaderclient ihc "
				+ " left outer join invoiceheader ih"
				+ " on ihc.invoiceheader_id = ih.invoiceheader_id"
				+ " and ih.documenttype = ?) on cl.client_id = ihc.client_link_id ";

			// Customer and its default business unit are inner joins, so a client whose customer
			// has no default unit is not listed.
			sqlWhere = " where cust.customer_id = cl.customer_id\n"
					+ "\t and cust.defaultbusinessunit_id = bu.businessunit_id";

			long buID = -1;
			// A missing sc is replaced, so the condition lookups below can run unchanged.
			if (sc == null)
			{
				sc = new SelectionCriteria();
			}
			// A business unit above 0 matches customers whose default unit it is or that process
			// in it; the ID is written into the SQL as a number literal.
			co = sc.getConditionForField("SRCH_BUSINESSUNIT");
			if (co != null)
			{
				buID = ((Long)co.value).longValue();
				sc.removeCondition(co);
			}

			if (buID > 0)
				sql1 += " and ( bu.businessunit_id = " + buID + "      or exists ("
					+ "select 1 from customeractivities ca "
					+ "where ca.customer_id = cust.customer_id and ca.processbusinessunit_id = " + buID + ") )\n";

			long customerID = -1;
			int customerFunction = -1;

			// SRCH_CUSTOMER comes with SRCH_CUSTOMER_FUNCTION, which chooses how the ID is
			// compared: 0 customer, 1 debtor, 2 master account.
			co = sc.getConditionForField("SRCH_CUSTOMER");

			if (co != null) {
				customerID = ((Long)co.value).longValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("SRCH_CUSTOMER_FUNCTION");
				customerFunction = ((Integer)co.value).intValue();
				sc.removeCondition(co);
			}

			// A customer filter discards the business-unit text collected so far. Example: unit 5
			// and customer 77 with function 1 leave only "and cust.debtor_id = 77". A function
			// outside 0 to 2 leaves no customer filter, and the unit filter is still gone.
			if (customerID > 0) {
				sql1 = "";
				switch (customerFunction) {
					case 0:
						sql1 += " and cust.customer_id = " + customerID +" \n";
						break;
					case 1:
						sql1 += " and cust.debtor_id = " + customerID +" \n";
						break;
					case 2:
						sql1 += " and cust.masteraccount_id = " + customerID +" \n";
						break;
				}
			}

			boolean filterDepartment = false;

			// The department filter needs the customer's customerclients setting, which is read
			// only when both customer and department IDs are positive. Otherwise, or when no
			// settings row exists, the setting counts as 0 and the room's department is used.
			co = sc.getConditionForField("SRCH_DEPARTMENT");
			if (co != null) {
				long departmentID = ((Long)co.value).longValue();
				int customerClients = 0;
				if ((customerID > 0) && (departmentID > 0)) {
					stmt = con.prepareStatement(sql);
					stmt.setLong(1, customerID);
					rs = stmt.executeQuery();
					if (rs.next())
						customerClients = rs.getInt(1);
				}
				// customers with their own clients filter by distribution point department
				sql1 += (customerClients == 0 ? " and dr.department_id = "
					: "and dp.department_id = ") + departmentID +" \n";

				// The private-person join is added whenever a department is given, because the dp
				// alias is needed when customerclients is non-zero.
				sqlFrom += "left outer join (clientprivateperson cpp \n"
						+ "\t                 join distributionpoint dp on dp.distributionpoint_id"
							     + " = cpp.distributionpoint_id"
				                 + ") on cl.client_id = "
				                  + "cpp.client_id ";

				filterDepartment = true;

				sc.removeCondition(co);
			}

			boolean filterForActiveClients = false;

			co = sc.getConditionForField("SRCH_ACTIVECLIENTS");
			if (co != null) {
				// Active means started on or before today and ending after today; the two date
				// placeholders are bound after the document type.
				sql1 += " and cl.dateactive <= ? and "
						+ "cl.dateinactive > ? \n";
				filterForActiveClients = true;

				sc.removeCondition(co);
			}

			boolean filterForClientFlag = false;

			co = sc.getConditionForField("SRCH_CLIENTRFLAG");
			if (co != null) {
				long flagID = ((Long)co.value).longValue();
				// The flag ID is written into the SQL as a number literal.
				sql1  += " and cl.flag_id = " + flagID + " \n";
				filterForClientFlag = true;

				sc.removeCondition(co);
			}

			// All SRCH_ text is appended to the fixed join conditions before the generic criteria.
			sqlWhere += sql1;


			String sqlWhereSc = getSQLWhere(sc);

			if (sqlWhereSc != null)
				sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc);
			sqlStatement += sqlFrom + sqlWhere;
			
			// Releases the customerclients lookup, if one was run, before the variables are reused
			// for the main query.
			DbUtils.close(rs, stmt);
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// document type of the joined invoice headers
			stmt.setLong(index++, 3L);

			// The active-client dates take placeholders 2 and 3, so the generic criteria start at
			// 2 or 4.
			if (filterForActiveClients)
			{
				stmt.setDate(index++, currentDate);
				stmt.setDate(index++, currentDate);
			}

			if (sqlWhereSc != null)
				doBindVariables(index, stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			boolean bAddClient = true;
			ClientResident cr = null;
			int idx = 1;
			// Each row becomes its own object, so a client with two contact persons shows up
			// twice, and for a resident each copy holds one of them.
			while (rs.next())
			{
				Client client = null;

				idx = 1;

				long id = rs.getLong(idx++);
				// Only whether the resident ID is null matters; a non-resident becomes a plain
				// Client, not a ClientPrivatePerson.
				rs.getLong(idx++);
				if (!rs.wasNull())
					client = new ClientResident(id);
				else
					client = new Client(id);
				client.setClientNumber(rs.getLong(idx++));
				client.setSearchName(rs.getString(idx++));
				client.setFirstName(rs.getString(idx++));
				client.setName(rs.getString(idx++));
				client.setCustomer(new Customer(rs.getLong(idx++)));
				client.getCustomer().setNumber(rs.getLong(idx++));
				client.getCustomer().setName(rs.getString(idx++));
				BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
				bu.setCode(rs.getString(idx++));
				bu.setDescription(rs.getString(idx++));
				client.getCustomer().setDefaultBU(bu);
				client.setGender(rs.getByte(idx++));
				client.setDateActive(rs.getDate(idx++));
				client.setDateInactive(rs.getDate(idx++));
				client.setAdminNumber(rs.getString(idx++));
				// Resident data
				bAddClient = true;
				// Non-resident rows stop reading after column 16; their columns 17 to 30 are
				// ignored.
				if (client instanceof ClientResident)
				{
					cr = (ClientResident)client;
					cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
					cr.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
					cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(idx++)));
					cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
					ClientCategory cat = new ClientCategory(rs.getLong(idx++));
					cat.setCategoryCode(rs.getString(idx++));
					cat.setDescription(rs.getString(idx++));
					cr.setClientCategory(cat);
					// The contact person ID decides whether columns 25 to 30 are read; the address
					// is inner-joined to the contact person, so the two are present together.
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						ClientContactPerson ccp = new ClientContactPerson(id);
						ccp.setName(rs.getString(idx++));
						ccp.setPhone(rs.getString(idx++));
						Address a = new Address(rs.getLong(idx++));
						a.setStreet(rs.getString(idx++));
						a.setZipCodeNotNull(rs.getString(idx++));
						a.setCity(rs.getString(idx++));
						ccp.setAddress(a);
						ArrayList array = new ArrayList();
						array.add(ccp);
						cr.setAllContactPersons(array);
					}
					else
					{
						// skip the contact person and address columns
						idx++;idx++;idx++;idx++;idx++;idx++;
					}
				}
				al.add(client);
			}
			return al;

		}
		catch (SQLException sqle) {
			// After the handler, the method falls through to return null.
			ExceptionHandlerServer.handle(sqle);

		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}

	/* (non-Javadoc)
	 * @see obvatia.dal.pwb.IPDClient#getActiveClientNumberIfOnlyOne(long, java.sql.Date)
	 */
	@Override
	public long getActiveClientNumberIfOnlyOne(long customerID, Date delDate)
		throws ServerArchipelException
	{
		// no residents with no stops
		return getActiveClientNumberIfOnlyOne(customerID, delDate, false);
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.pwb.IPDClient#getActiveClientNumberIfOnlyOne(long, java.sql.Date, boolean)
	 */
	@Override
	public long getActiveClientNumberIfOnlyOne(long customerID, Date delDate, boolean onlyResidentsWithNoStops)
		throws ServerArchipelException
	{
		// Returns the client number when exactly one qualifying client exists for the customer,
		// and -1 when there are none or more than one. With delDate, a client qualifies if it
		// became active on or before that date and ends after it. With onlyResidentsWithNoStops,
		// residents deceased on or before delDate are skipped without being counted.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet	rs = null;

		long clientNumber = -1;

		try
		{
			String sqlStatement = "SELECT C.CLIENTNUMBER \n";
			// Column 2 is the resident's deceased date, null for private persons and for residents
			// without one.
			if (onlyResidentsWithNoStops)
				sqlStatement += " , (select cr.deceaseddate from clientresident cr where cr.client_id"
							    + " = c.client_id) ";
			sqlStatement += "FROM CLIENT C \n"
						  + "WHERE C.CUSTOMER_ID = ? \n" ;

			if (delDate != null)
				sqlStatement += "      AND C.DATEACTIVE <= ? AND ? < C.DATEINACTIVE ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, customerID);


			if (delDate != null)
			{
				stmt.setDate(idx++, delDate);
				stmt.setDate(idx++, delDate);

			}

			rs = stmt.executeQuery();

			// firstIteration stays true until a qualifying row is seen, so disqualified rows
			// before it are ignored. Example: rows A deceased then B valid give B's number. Rows B
			// valid then C return -1 on reaching C, even when C would itself be disqualified.
			boolean firstIteration = true;

			while (rs.next())
			{
				if (!firstIteration)
					return -1;

				boolean validClient = true;

				if (onlyResidentsWithNoStops)
				{
					Date deceasedDate = rs.getDate(2);
					if (deceasedDate != null && ABSUtil.compareSQLDates(deceasedDate, delDate) <= 0)
						validClient = false;
				}

				if (validClient)
				{
					clientNumber = rs.getLong(1);
					firstIteration = false;
				}
			}

			// -1 still holds when no row qualified.
			return clientNumber;
		}
		catch (Exception e) {
			// After the handler, whatever client number was found so far is returned.
			ExceptionHandlerServer.handle(e);

		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return clientNumber;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.pwb.IPDClient#getCollectionPrivatePersons(obvatia.util.SelectionCriteria, boolean, java.sql.Date)
	 */
	@Override
	public ArrayList getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive, Date deliveryDate)
		throws ServerArchipelException
	{
		// Loads full private persons with flag, distribution point, department, delivery point,
		// billing info and invoice category. Each row triggers a separate billing-info load and,
		// with FLEXFIELDS, another load for the flex fields.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet	rs = null;

		ArrayList al = null;
		try
		{
			// The base text already ends inside a WHERE clause, so each further condition is
			// appended with AND. Distribution point, department and billing info are inner joins,
			// so a private person lacking any of them is not returned.
			String sqlStatement = getSQLSelectAllPrivatePersons();

			// Active here means DATEINACTIVE on or after the date; the resident variant requires
			// it to be strictly after.
			if (onlyActive)
				sqlStatement = sqlStatement
							.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE >= ?");

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			// Placeholder 1 is the language of the flag-description subselect, the only
			// placeholder in the base text.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			if (onlyActive)
			{
				// Without a delivery date, today fills both date placeholders 2 and 3.
				if (deliveryDate == null)
				{
					Date today = new Date(System.currentTimeMillis());
					stmt.setDate(2, today);
					stmt.setDate(3, today);
				}
				else
				{
					stmt.setDate(2, deliveryDate);
					stmt.setDate(3, deliveryDate);
				}
			}

			// The criteria start at 4 when the two date placeholders were added, otherwise at 2.
			if (sqlWhere != null)
				doBindVariables(onlyActive ? 4 : 2, stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				// Column 1 is the client ID, and the helpers read on from column 2, each returning
				// the next column. Client data is in 2 to 25, private person 26 to 29, flag 30 and
				// 31, distribution point, delivery point and department 32 to 38, and invoice
				// category 39 to 42.
				ClientPrivatePerson cpp = new ClientPrivatePerson(rs.getLong(1));

				int index = loadClientFromRS(rs, cpp, 2);
				index = loadPrivatePersonFromRS(rs, cpp, index);
				index = loadClientFKFromRS(rs, cpp, index);
				index = loadPrivatePersonFKFromRS(rs, cpp, index);
				// Billing info is loaded by a separate query. When that finds nothing it is set to
				// null, and loadClientInvoiceCategoryInfoFromRS below then puts a fresh
				// ClientBillingInfo back to hold the category.
				cpp.setBillingInfo(new ClientBillingInfo(cpp.getID()));
				try
				{
					genericLoadInfo(cpp.getBillingInfo());
				}
				catch (NoDataFoundException ndfe)
				{
					cpp.setBillingInfo(null);
				}
				index = loadClientInvoiceCategoryInfoFromRS(rs, cpp, index);

				if (hasFlexFields())
					cpp.setAllDialogFlexFields(pdDialogFlexFields.loadAll(cpp.getID(), "Client"));

				al.add(cpp);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.pwb.IPDClient#getCollectionResidents(obvatia.util.SelectionCriteria, boolean, java.sql.Date)
	 */
	@Override
	public ArrayList getCollectionResidents(SelectionCriteria sc, boolean onlyActive, Date deliveryDate)
		throws ServerArchipelException
	{
		// Loads full residents with flag, room, department, category, billing info and invoice
		// category, using the same per-row extra loads as the private-person variant.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet	rs = null;

		ArrayList al = null;
		try
		{
			String sqlStatement = getSQLSelectAllResidents();

			// A resident is active when it started on or before the date and, if a deceased date
			// is set, that date is after it; otherwise its inactive date must be after it.
			// Example: deceased tomorrow but inactive since yesterday still counts as active.
			if (onlyActive) {
			sqlStatement = sqlStatement
							.concat(" AND C.DATEACTIVE <= ? AND  (((CR.DECEASEDDATE IS NOT NULL) AND (CR.DECEASEDDATE > ?)) OR ((CR.DECEASEDDATE IS NULL) AND (C.DATEINACTIVE > ?))) ");
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			// Placeholder 1 is the language of the flag-description subselect.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			if (onlyActive) {
				// The same date fills placeholders 2, 3 and 4.
				if (deliveryDate == null)
				{
					Date today = new Date(System.currentTimeMillis());
					stmt.setDate(2, today);
					stmt.setDate(3, today);
					stmt.setDate(4, today);
				}
				else
				{
					stmt.setDate(2, deliveryDate);
					stmt.setDate(3, deliveryDate);
					stmt.setDate(4, deliveryDate);
				}
			}

			// The criteria start at 5 after the three date placeholders, otherwise at 2.
			if (sqlWhere != null)
				doBindVariables(onlyActive ? 5 : 2, stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				// Columns: client data 2 to 25, resident 26 to 34, flag 35 and 36, room,
				// department and category 37 to 43, invoice category 44 to 47; each helper returns
				// the next start.
				ClientResident cr = new ClientResident(rs.getLong(1));

				int index = loadClientFromRS(rs, cr, 2);
				index = loadResidentFromRS(rs, cr, index);
				index = loadClientFKFromRS(rs, cr, index);
				index = loadResidentFKFromRS(rs, cr, index);
				cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
				try
				{
					genericLoadInfo(cr.getBillingInfo());
				}
				catch (NoDataFoundException ndfe)
				{
					cr.setBillingInfo(null);
				}
				index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);

				if (hasFlexFields())
					cr.setAllDialogFlexFields(pdDialogFlexFields.loadAll(cr.getID(), "Client"));

				al.add(cr);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

    /**
     * Lists residents for the web, ordered by client number, or with countOnly just their number
     * as a single Integer. The pseudo-fields clientActive, clientInactive, calledForMoveClientItem
     * and clientType are removed from sc and turned into date or type filters, and filters can add
     * a department list.
     */
    @Override
    public ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        int selectCriteria = 0;
        boolean selectCriteriaClientType = false;
        ArrayList<Long> departmentIDs = new ArrayList<>();
        int index;
        try {
            String sqlStatement = countOnly ? getSQLSelectAllResidentsCountOnly() : getSQLSelectAllResidents();
            // When several of these are present the later check wins: calledForMoveClientItem
            // overrides clientInactive, which overrides clientActive.
            if (sc != null && sc.getConditionForField("clientActive") != null) {
                selectCriteria = 2;
                sc.removeCondition(sc.getConditionForField("clientActive"));
            }
            if (sc != null && sc.getConditionForField("clientInactive") != null) {
                selectCriteria = 3;
                sc.removeCondition(sc.getConditionForField("clientInactive"));
            }
            if (sc != null && sc.getConditionForField("calledForMoveClientItem") != null) {
                selectCriteria = 4;
                sc.removeCondition(sc.getConditionForField("calledForMoveClientItem"));
            }
            if (sc != null && sc.getConditionForField("clientType") != null) {
                selectCriteriaClientType = true;
                sc.removeCondition(sc.getConditionForField("clientType"));
            }
            if (selectCriteria == 2) {
                // Selection 2 is active today (started on or before and ending after today);
                // selection 3 is inactive today (not yet started or already ended).
                sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE > ?\n");
            } else if (selectCriteria == 3) {
                sqlStatement = sqlStatement.concat(" AND (C.DATEACTIVE > ? OR C.DATEINACTIVE <= ?)\n");
            } else if (selectCriteria == 4) {
                // Selection 4 requires ending after today; the second clause repeats that test in
                // negated form, so both placeholders still take today.
                sqlStatement = sqlStatement.concat(" AND C.DATEINACTIVE > ? AND NOT C.DATEINACTIVE <= ? \n");
            }
            if (selectCriteriaClientType) {
                // Excludes client type 1, bound below.
                sqlStatement = sqlStatement.concat(" AND C.CLIENTTYPE != ? \n");
            }
            // filters holds [type, values]; type 1 means values is a comma-separated list of
            // department IDs.
            if(filters != null && filters.size() == 2){
                int type = (int) filters.get(0);
                String values = (String) filters.get(1);
                if(type == 1){
                    // comma separated department IDs, bound as parameters
                    StringBuilder placeholders = new StringBuilder();
                    // Blank entries are skipped, so "4, ,7" gives "?, ?" bound to 4 and 7. A
                    // non-numeric entry fails Long.valueOf and goes to the handler.
                    if (values != null) {
                        for (String value : values.split(",")) {
                            if (value.trim().isEmpty()) {
                                continue;
                            }
                            if (placeholders.length() > 0) {
                                placeholders.append(", ");
                            }
                            placeholders.append('?');
                            departmentIDs.add(Long.valueOf(value.trim()));
                        }
                    }
                    // With no usable ID the filter becomes IN (NULL), which matches no row, so the
                    // result is empty rather than unfiltered.
                    if (placeholders.length() == 0) {
                        placeholders.append("NULL");
                    }
                    sqlStatement = sqlStatement.concat(" AND DEP.DEPARTMENT_ID in ("+placeholders+")\n");
                }
            }            
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
            }
            // The count query returns one aggregate row, so it is not ordered.
            if (!countOnly) {
                sqlStatement = sqlStatement.concat(" ORDER BY C.CLIENTNUMBER ");
            }
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // The count text has no flag-description subselect and therefore no language
            // placeholder.
            if (!countOnly) {
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            }
            // Selections 2 and 3 bind today twice; selection 4 is bound in its own block with the
            // same values.
            if (selectCriteria == 2 || selectCriteria == 3) {
                Date today = new Date(System.currentTimeMillis());
                stmt.setDate(index++, today);
                stmt.setDate(index++, today);
            }
            if (selectCriteria == 4) {
                Date today = new Date(System.currentTimeMillis());
                stmt.setDate(index++, today);
                stmt.setDate(index++, today);
            }
            if (selectCriteriaClientType) {
                stmt.setInt(index++, 1);
            }
            // Department IDs follow the date and type values because their IN list was appended
            // after those clauses.
            for (Long departmentID : departmentIDs) {
                stmt.setLong(index++, departmentID);
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // The count arrives as the single row's first column.
                if (countOnly) {
                    int count = rs.getInt(1);
                    al.add(Integer.valueOf(count));
                    continue;
                }
                ClientResident cr = new ClientResident(rs.getLong(1));
                index = loadClientFromRS(rs, cr, 2);
                index = loadResidentFromRS(rs, cr, index);
                index = loadClientFKFromRS(rs, cr, index);
                index = loadResidentFKFromRS(rs, cr, index);

                cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
                try {
                    this.genericLoadInfo(cr.getBillingInfo());
                    // The bank institution is loaded only when the billing info names one with an
                    // ID above -1.
                    if (cr.getBillingInfo().getBankInstitution() != null && cr.getBillingInfo().getBankInstitution().getID() > -1) {
                        this.genericLoadInfo(cr.getBillingInfo().getBankInstitution());
                    }
                } catch (NoDataFoundException ndfe) {
                    cr.setBillingInfo(null);
                }
                index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);

                al.add(cr);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads every matching client through dynamicGetCollection by widening sc's row range from 1
     * to Integer.MAX_VALUE, which also changes sc for the caller. If the not-found
     * WarningException reaches here, the result is null.
     */
    @Override
    public ArrayList<Client> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        try {
            sc.setBeginRow(1);
            sc.setEndRow(Integer.MAX_VALUE);
            return this.dynamicGetCollection(sc);
        } catch (WarningException we) {
            return null;
        }
    }

    @Override
    public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // "0 = 0" gives a WHERE clause that any criteria text can be appended to with AND.
            // Only ID, customer, number and name are loaded.
            String sqlStatement = "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.NAME from CLIENT C where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // This overload binds from placeholder 1, since the base text has none.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;

                long id = rs.getLong(idx++);
                Client c = new Client(id);
                c.setCustomer(new Customer(rs.getLong(idx++)));
                c.setClientNumber(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                al.add(c);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure, the rows read so far are returned, or null if the query never ran.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Fetches the client (CLIENT_ID given) together with the RESIDENT or
     * PRIVATEPERSON row (can contain nulls). A missing row is reported as
     * NO_DATA_FOUND.
     */
    @Override
    public Client getClientByID(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Decoding, including the choice between resident and private person, is shared with
            // getClientsToInvoice through getClientFromRS.
            return getClientFromRS(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * <u>CREATION ORDER MATTERS!</u><br>
     * For field order @see private static String getSQLSelectOneRecord()
     */
    private int loadClientFromRS(ResultSet rs, Client client, int index) throws SQLException {
        // Reads 24 consecutive columns starting at index, from customer to admin number, and
        // returns index + 24. The order differs from getSQLInsert (budget client comes after the
        // charge flags here), so it follows the select texts only.
        client.setCustomer(new Customer(rs.getLong(index++)));
        client.setClientNumber(rs.getLong(index++));
        client.setLegacyCode(rs.getString(index++));
        client.setName(rs.getString(index++));
        client.setSearchName(rs.getString(index++));
        client.setFirstName(rs.getString(index++));
        client.setGender(rs.getByte(index++));
        client.setEmail(rs.getString(index++));
        client.setPhoneNumber(rs.getString(index++));
        client.setMobilePhoneNumber(rs.getString(index++));
        // A null flag column leaves the client without a Flag, which makes loadClientFKFromRS skip
        // the flag code and description.
        long flagID = rs.getLong(index++);
        if (rs.wasNull()) {
            client.setFlag(null);
        } else {
            client.setFlag(new Flag(flagID));
        }
        client.setFlagStartDate(rs.getDate(index++));
        client.setDateActive(rs.getDate(index++));
        client.setDateInactive(rs.getDate(index++));
        client.setRemark(rs.getString(index++));
        client.setClientType(rs.getInt(index++));
        client.setPresortNumber(rs.getInt(index++));
        client.setShortCountCode(rs.getString(index++));
        client.setPublicServiceNumber(rs.getString(index++));
        client.setAllowOneTimeCharge(rs.getInt(index++));
        client.setAllowRepair(rs.getInt(index++));
        client.setOneTimeCharge(rs.getInt(index++));
        client.setBudgetClient(rs.getInt(index++));
        client.setAdminNumber(rs.getString(index++));
        return index;
    }

    /**
     * <u>CREATION ORDER MATTERS!</u><br>
     * For field order @see private static String getSQLSelectOneRecord()
     */
    private int loadResidentFromRS(ResultSet rs, ClientResident cr, int index) throws SQLException {
        // Reads 9 resident columns (label, birth date, deceased date, room, category, system user,
        // timestamp, participant flag, number of locations) and returns index + 9.
        cr.setLabelName(rs.getString(index++));
        cr.setBirthDate(rs.getDate(index++));
        cr.setDeceseadDate(rs.getDate(index++));
        cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));
        // A null category gives no ClientCategory, which loadResidentFKFromRS uses to skip the
        // category code and description.
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
            cr.setClientCategory(null);
        } else {
            cr.setClientCategory(new ClientCategory(id));
        }
        cr.setSystemUserID(rs.getLong(index++));
        cr.setTimestamp(rs.getTimestamp(index++));
        // Only the exact string Y counts as participating; N or null give false.
        cr.setLaundryServicesParticipant("Y".equals(rs.getString(index++)));
        cr.setNumberOfLocations(rs.getInt(index++));
        return index;
    }

    /**
     * <u>CREATION ORDER MATTERS!</u><br>
     * For field order @see private static String getSQLSelectOneRecord()
     */
    private int loadPrivatePersonFromRS(ResultSet rs, ClientPrivatePerson cpp, int index) throws SQLException {
        // Reads 4 columns (distribution point, delivery point, system user, timestamp) and returns
        // index + 4.
        cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
        // A null delivery point leaves cpp without one; loadPrivatePersonFKFromRS then skips its
        // code and description.
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
            cpp.setDeliveryPoint(null);
        } else {
            cpp.setDeliveryPoint(new DeliveryPoint(id));
        }
        cpp.setSystemUserID(rs.getLong(index++));
        cpp.setTimestamp(rs.getTimestamp(index++));
        return index;
    }

    /**
     * Reads the flag code and its description in the session's language, or skips both when
     * loadClientFromRS found no flag; either way the returned index is index + 2.
     */
    private int loadClientFKFromRS(ResultSet rs, Client client, int index) throws SQLException {
        if (client.getFlag() != null) {
            client.getFlag().setCode(rs.getString(index++));
            DescriptionObject flagDesc = new DescriptionObject();
            flagDesc.setLanguage(getSession().getCurrentLanguage());
            flagDesc.setDescription(rs.getString(index++));
            client.getFlag().addDescription(flagDesc);
        } else {
            index++;
            index++;
        }
        return index;
    }

    /**
     * Reads 7 columns: room number, room active flag, department ID, number and description, then
     * category code and description. The category pair is skipped when loadResidentFromRS found no
     * category. Returns index + 7.
     */
    private int loadResidentFKFromRS(ResultSet rs, ClientResident cr, int index) throws SQLException {
        cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));
        cr.getDepartmentRoom().setActive("Y".equals(rs.getString(index++)));
        cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
        cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
        cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++));
        if (cr.getClientCategory() != null) {
            cr.getClientCategory().setCategoryCode(rs.getString(index++));
            cr.getClientCategory().setDescription(rs.getString(index++));
        } else {
            index += 2;
        }
        return index;
    }

    /**
     * Reads 4 invoice-category columns (ID, code, description, active) into the billing info,
     * first creating a billing info when there is none. A null ID skips the other three. Returns
     * index + 4.
     */
    private int loadClientInvoiceCategoryInfoFromRS(ResultSet rs, Client cr, int index) throws SQLException {
        if (cr.getBillingInfo() == null) {
            cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
        }
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
            cr.getBillingInfo().setInvoiceCategory(null);
            index = index + 3;
        } else {
            cr.getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(id));
            cr.getBillingInfo().getInvoiceCategory().setCode(rs.getString(index++));
            cr.getBillingInfo().getInvoiceCategory().setDescription(rs.getString(index++));
            cr.getBillingInfo().getInvoiceCategory().setActive("Y".equals(rs.getString(index++)));
        }
        return index;
    }

    /**
     * Reads 7 columns in select order: distribution point number and description, delivery point
     * code and description, then department ID, number and description. The delivery-point pair is
     * skipped when there is none. Returns index + 7.
     */
    private int loadPrivatePersonFKFromRS(ResultSet rs, ClientPrivatePerson cpp, int index) throws SQLException {
        cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
        cpp.getDistributionPoint().setDescription(rs.getString(index++));
        if (cpp.getDeliveryPoint() != null) {
            cpp.getDeliveryPoint().setCode(rs.getString(index++));
            cpp.getDeliveryPoint().setDescription(rs.getString(index++));
        } else {
            index += 2;
        }
        cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
        cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
        cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
        return index;
    }

    /**
     * Decodes a row laid out like getSQLSelectOneRecord. A non-null column 2 means a resident;
     * otherwise column 3 must hold the private-person ID, or a RuntimeException is thrown.
     */
    private Client getClientFromRS(ResultSet rs) throws SQLException {
        int index;

        Client client = null;

        long id = rs.getLong(1);
        rs.getLong(2);
        if (!rs.wasNull()) {
            client = new ClientResident(id);
        } else {
            id = rs.getLong(3);
            if (rs.wasNull()) {
                throw new RuntimeException("Inconsistent table CLIENT: no pair found in RESIDENT or PRIVATEPERSON; ID=" + id);
            }
            client = new ClientPrivatePerson(id);
        }

        // Client columns 4 to 27.
        index = 4;
        index = loadClientFromRS(rs, client, index);

        // fixed column positions of the resident and private person blocks
        index = 28;
        // Resident columns 28 to 36 are read only for residents.
        if (client instanceof ClientResident) {
            ClientResident cr = (ClientResident) client;
            index = loadResidentFromRS(rs, cr, index);
        }

        // Private-person columns start at 37 whatever was read before, because the resident block
        // is present, though null, for private persons.
        index = 37;
        if (client instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) client;
            index = loadPrivatePersonFromRS(rs, cpp, index);
        }
        return client;
    }

    /**
     * The base single-object load path is closed off; loading goes through getClientByID, whose
     * decoding chooses the subtype.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Client po) throws Exception {
        throw new UnsupportedOperationException("Call getClientByID instead !!!");
    }

    /**
     * Completes a client whose IDs are already set. It loads room and department, or distribution
     * point and delivery point with address, then category, contact persons, billing info,
     * finishing methods, flag, the customer's default unit, flex fields and production finishing
     * methods. Each related object is loaded through its own generic load call, so a resident
     * needs a room and a private person needs a distribution point.
     */
    @Override
    public void loadDetails(Client po) throws ServerArchipelException {
        Client client = po;
        if (client instanceof ClientResident) {
            ClientResident cr = (ClientResident) client;
            this.genericLoadInfo(cr.getDepartmentRoom());
            this.genericLoadInfo(cr.getDepartmentRoom().getDepartment());
            if (cr.getClientCategory() != null) {
                this.genericLoadInfo(cr.getClientCategory());
            }
            cr.setAllContactPersons(this.genericLoadAll(cr.getID(), ClientContactPerson.class));
        }
        if (client instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) client;
            this.genericLoadInfo(cpp.getDistributionPoint());
            this.genericLoadInfo(cpp.getDistributionPoint().getDepartment());
            if (cpp.getDeliveryPoint() != null) {
                this.genericLoadInfo(cpp.getDeliveryPoint());
                this.genericLoadInfo(cpp.getDeliveryPoint().getDeliveryAddress());
            }
        }
        // A fresh billing info keyed by the client ID is loaded; if none exists, the client keeps
        // null.
        client.setBillingInfo(new ClientBillingInfo(client.getID()));
        try {
            this.genericLoadInfo(client.getBillingInfo());
            this.genericLoadDetails(client.getBillingInfo());
        } catch (NoDataFoundException ndfe) {
            client.setBillingInfo(null);
        }
        client.setAllFinishingMethods(this.genericLoadAll(client.getID(), ClientFinishingMethod.class));
        if (client.getFlag() != null) {
            this.genericLoadInfo(client.getFlag());
        }
        if (client.getCustomer() != null) {
            client.getCustomer().setDefaultBU(pdCustomer.getCustomerDefalutBU(client.getCustomer().getID()));
        }
        if (hasFlexFields()) {
            client.setAllDialogFlexFields(pdDialogFlexFields.loadAll(client.getID(), "Client"));
        }
        client.setAllClientProdFinishingMethods(this.genericLoadAll(client.getID(), ClientProdFinishingMethod.class));
    }

    // Override because of the link
    @Override
    public long createInfo(Client obj) throws ServerArchipelException {
        // The link insert uses the client ID for both its key and client_id, so it is called only
        // after the base create has run.
        long id = super.createInfo(obj);
        createLink(obj);
        return id;
    }

    /*
    Override because of the link
     */
    @Override
    public void storeInfo(Client obj) throws ServerArchipelException {
        // The link row keyed by the client ID is updated after the client itself.
        super.storeInfo(obj);
        storeLink(obj);
    }

    @Override
    public void remove(long id) throws ServerArchipelException {
        // The link row is kept, with client_id set to null, before the client is deleted, so its
        // number and name stay readable through loadInfoLink.
        removeLink(id);
        super.remove(id);
    }


    @Override
    public long create(PreparedStatement stmt, Client po, long sysUserID) throws Exception {
        // createOrStore inserts the CLIENT row and sets the new ID and timestamp on po; the
        // subtype insert then reuses both.
        long id = createOrStore(stmt, po, sysUserID, true);
        PreparedStatement stmt1 = null;
        try {
            if (po instanceof ClientResident) {
                stmt1 = Transaction.getConnection().prepareStatement(this.getSQLInsertResident());
                createOrStoreResident(stmt1, po, sysUserID, true);
            }
            if (po instanceof ClientPrivatePerson) {
                stmt1 = Transaction.getConnection().prepareStatement(this.getSQLInsertPrivatePerson());                
                createOrStorePrivatePerson(Transaction.getConnection(), stmt1, po, sysUserID, true);
            }
        } catch (Exception ex) {
            // A failure in the subtype insert is passed to the handler, and the new ID is still
            // returned if the handler returns.
            ExceptionHandlerServer.handle(ex);
            return id;
        } finally {
            if (stmt1 != null) {
                stmt1.close();
            }
        }
        return id;
    }

    /**
     * RESIDENT or PRIVATEPERSON must exist on store
     */
    @Override
    public void store(PreparedStatement stmt, Client po, long sysUserID) throws Exception {
        // The CLIENT update sets a new timestamp on po first, and the subtype update then writes
        // that same value.
        createOrStore(stmt, po, sysUserID, false);
        PreparedStatement stmt1 = null;
        try {
            if (po instanceof ClientResident) {
                stmt1 = Transaction.getConnection().prepareStatement(this.getSQLUpdateResident());
                createOrStoreResident(stmt1, po, sysUserID, false);
            }
            if (po instanceof ClientPrivatePerson) {
                stmt1 = Transaction.getConnection().prepareStatement(this.getSQLUpdatePrivatePerson());                
                createOrStorePrivatePerson(Transaction.getConnection(), stmt1, po, sysUserID, false);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (stmt1 != null) {
                stmt1.close();
            }
        }
    }

    /**
     * Binds every CLIENT column in statement order and executes. On create, placeholder 1 gets a
     * new ID from getTableNextID and the others start at 2, 27 in all; on store they start at 1
     * and the client ID is bound last, again 27. An update that touches no row raises
     * NO_DATA_FOUND. Returns the new ID, or 0 on store.
     */
    public long createOrStore ( PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
    {
        long id = 0;
        int index = 1;
        Client client = ( Client ) po;

        if ( createOperation )
        {
            try
            {
                id = getTableNextID( Transaction.getConnection (), "CLIENT" );
            }
            catch ( Exception ex )
            {
                // Any failure to get the next ID becomes an SQLException with a localized message.
                throw new SQLException( getResourceBundle().getString( "msgFail_to_get_nextID" ) );
            }
            client.setID( id );
            stmt.setLong( 1, client.getID() );
            index++;
        }
        // The timestamp is set on po before binding, so the subtype row written next carries the
        // same value.
        client.setTimestamp( new Timestamp( System.currentTimeMillis() ) );
        stmt.setLong( index++, client.getCustomer().getID() );
        stmt.setLong( index++, client.getClientNumber() );
        stmt.setString( index++, client.getLegacyCode() );
        stmt.setString( index++, client.getName() );
        stmt.setString( index++, client.getSearchName() );
        stmt.setString( index++, client.getFirstName() );
        stmt.setByte( index++, client.getGender() );
        stmt.setString( index++, client.getEmail() );
        stmt.setString( index++, client.getPhoneNumber() );
        stmt.setString( index++, client.getMobilePhoneNumber() );

        // FLAG_ID
        if ( client.getFlag() == null )
        {
            // A missing flag is written as NULL; index is advanced once after either branch.
            stmt.setNull( index, Types.NUMERIC );
        }
        else
        {
            stmt.setLong( index, client.getFlag().getID() );
        }
        index++;

        // FLAG_START_DATE
        stmt.setDate( index++, client.getFlagStartDate() );

        // DATE_ACTIVE
        stmt.setDate( index++, client.getDateActive() );

        // DATE_INACTIVE
        stmt.setDate( index++, client.getDateInactive() );
        stmt.setString( index++, client.getRemark() );
        stmt.setInt( index++, client.getClientType() );
        // The user ID and timestamp sit between client type and presort number, as in getSQLInsert
        // and getSQLUpdate.
        stmt.setLong( index++, sysUserID );
        stmt.setTimestamp( index++, client.getTimestamp() );

        // PRESORTNUMBER;
        stmt.setInt( index++, client.getPresortNumber() );
        stmt.setString( index++, client.getShortCountCode() );
        stmt.setString( index++, client.getPublicServiceNumber() );
        // Budget client comes before the three charge flags here, matching the insert and update
        // column lists.
        stmt.setInt( index++, client.getBudgetClient() );
        stmt.setInt( index++, client.getAllowOneTimeCharge() );
        stmt.setInt( index++, client.getAllowRepair() );
        stmt.setInt( index++, client.getOneTimeCharge() );
        stmt.setString( index++, client.getAdminNumber() );

        if ( ! createOperation )
        {
            stmt.setLong( index++, po.getID() );
        }

        int rows = stmt.executeUpdate();

        if ( !createOperation && rows == 0 )
        {
            throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
        }
        
        return id;
    }

    /**
     * Binds the 10 CLIENTRESIDENT columns on create, or 9 plus the client ID on store. The
     * timestamp is read from the object, which createOrStore set just before, so CLIENT and
     * CLIENTRESIDENT get equal timestamps. A store that updates no row raises NO_DATA_FOUND.
     */
    private long createOrStoreResident ( PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
    {
        int index = 1;

        ClientResident clientresident = ( ClientResident ) po;

        if ( createOperation )
        {
            stmt.setLong( 1, clientresident.getID() );
            index++;
        }
        stmt.setString( index++, clientresident.getLabelName() );

        // BIRTH_DATE
        stmt.setDate( index++, clientresident.getBirthDate() );

        // DECEASED_DATE
        stmt.setDate( index++, clientresident.getDeceseadDate() );

        // A resident must have a department room; its ID is written as given.
        stmt.setLong( index++, clientresident.getDepartmentRoom().getID() );

        // CLIENTCATEGORY_ID
        if ( clientresident.getClientCategory() == null )
        {
            stmt.setNull( index++, Types.NUMERIC );
        }
        else
        {
            stmt.setLong( index++, clientresident.getClientCategory().getID() );
        }
        stmt.setLong( index++, sysUserID );
        stmt.setTimestamp( index++, clientresident.getTimestamp() );
        
        // The participant flag is stored as Y or N.
        if (clientresident.isLaundryServicesParticipant()) {
        	stmt.setString( index++, "Y" );
        } else {
        	stmt.setString( index++, "N" );
        }
        stmt.setInt( index++, clientresident.getNumberOfLocations() );
        
        if ( ! createOperation )
        {
            stmt.setLong( index++, po.getID() );
        }

        int rows = stmt.executeUpdate();

        if ( !createOperation && rows == 0 )
        {
            throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
        }
        return clientresident.getID();
    }

    /**
     * Binds the 5 CLIENTPRIVATEPERSON columns, or 4 plus the client ID on store; a missing
     * delivery point is written as NULL. The timestamp comes from the object, set by createOrStore
     * just before.
     */
    private long createOrStorePrivatePerson ( Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
    {
        int index = 1;

        ClientPrivatePerson clientprivateperson = ( ClientPrivatePerson ) po;

        if ( createOperation )
        {
            stmt.setLong( 1, clientprivateperson.getID() );
            index++;
        }

        stmt.setLong( index++, clientprivateperson.getDistributionPoint().getID() );

        if ( clientprivateperson.getDeliveryPoint() != null )
        {
            stmt.setLong( index++, clientprivateperson.getDeliveryPoint().getID() );
        }
        else
        {
            stmt.setNull( index++, Types.NUMERIC );
        }

        stmt.setLong( index++, sysUserID );
        stmt.setTimestamp( index++, clientprivateperson.getTimestamp() );

        if ( ! createOperation )
        {
            stmt.setLong( index++, po.getID() );
        }

        int rows = stmt.executeUpdate();

        if ( !createOperation && rows == 0 )
        {
            throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
        }
        
        return clientprivateperson.getID();
    }

    
    /**
     * Loads the client with the lowest client number of the customer, or of all clients when
     * customer_id is -1.
     */
    @Override
    public PersistentObject getMinClient(long customer_id) throws ServerArchipelException
    {
        return getMinMaxClient(true, customer_id);
    }

    /**
     * Same as getMinClient, using the highest client number.
     */
    @Override
    public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException
    {
        return getMinMaxClient(false, customer_id);
    }

    /**
     * Finds the ID of the row whose number equals the minimum or maximum number, then loads it
     * fully through getClientByID. Example for customer 7: select CLIENT.CLIENT_ID from CLIENT
     * where CLIENTNUMBER = (select min(CLIENT.CLIENTNUMBER) from CLIENT where CLIENT.CUSTOMER_ID =
     * ?) and CUSTOMER_ID = ?, with 7 bound twice.
     */
    public Client getMinMaxClient(boolean min, long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;
        try
        {
            String sqlStatement = "select CLIENT.CLIENT_ID from CLIENT where CLIENTNUMBER = ";
            String sqlAddit = "";
            if ( min )
                sqlAddit = "select min(CLIENT.CLIENTNUMBER) ";
            else
                sqlAddit = "select max(CLIENT.CLIENTNUMBER) ";

            String sqlWhere2 = "";
            String sqlTables = "from CLIENT ";
            String sqlWhere = null;

            if ( customerID != -1 )
            {
                sqlWhere = "where ";
                sqlWhere = sqlWhere.concat( " CLIENT.CUSTOMER_ID = ? " );
                // The outer customer test is needed because the same number can belong to another
                // customer's client, which would otherwise match too.
                sqlWhere2 = sqlWhere2.concat( " and CUSTOMER_ID = ? " );
            }

            if ( sqlWhere != null )
            {
                sqlStatement = sqlStatement + "(" + sqlAddit + sqlTables + sqlWhere + ")" + sqlWhere2;
            }
            else
                sqlStatement = sqlStatement + "(" + sqlAddit + sqlTables + ")";

            stmt = con.prepareStatement( sqlStatement );

            if ( customerID != -1 )
            {
                stmt.setLong( idx++, customerID );
                stmt.setLong( idx++, customerID );
            }

            int i = 1;

            rs = stmt.executeQuery();

            // With no client the min or max is null, so no row matches and
            // ExhaustedResultSetException goes to the handler; null is returned afterwards.
            if ( ! rs.next() )
            {
                throw new ExhaustedResultSetException( getResourceBundle().getString( "No_data_found" ) );
            }

            // get the Client-Id
            long id = rs.getLong( 1 );
            // Only the first row's ID is used.
            Client client = getClientByID( id );
            return client;
        }
        catch ( Exception e )
        {
             ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return null;
    }

    /**
     * Returns the client number of another client of the same customer (client ID not equal to
     * clientID) that already uses shortCountCode, or -1 when none does.
     */
    @Override
    public long getClientSameShortCountCode( long customerID, long clientID, String shortCountCode ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select cl.clientnumber\n" +
                                  "from client cl\n" +
                                  "where cl.client_id <> ? \n" +
                                  "and cl.customer_id =  ? \n" +
                                  "and cl.shortcountcode = ? ";

            stmt = con.prepareStatement( sqlStatement );
            int index = 1;
            stmt.setLong( index++, clientID );
            stmt.setLong( index++, customerID );
            stmt.setString( index++, shortCountCode );

            rs = stmt.executeQuery();

            if ( ! rs.next() )
            {
                return -1;
            }
            else
            {
                return rs.getLong( 1 );
            }
        }
        catch ( Exception e )
        {
             ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return -1;
    }


    /**
     * With no clients the aggregate is null and getLong gives 0, the same value returned after a
     * handled failure.
     */
    @Override
    public long getMaxClientNumber( long customerID ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select max(clientnumber) from client where customer_id = ? ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );

            rs = stmt.executeQuery();

            rs.next();
            return rs.getLong( 1 );
        }
        catch ( Exception e )
        {
             ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return 0;
    }

/*ESTRUCTURA DEL SELECT
 * [0] Client.ID, [1] ClientResident.ID, [2] ClientPrivatePerson.ID,[3] Customer.ID, [4] Client.clientNumber, [5] Client.legacyCode, [6] Client.name,[7] Client.searchName, [8] Client.firstName,[9] Client.gender, [10] Client.email,
[11] Client.phoneNumber, [12] Client.mobilePhoneNumber, [13] Flag.ID, [14] Client.flagStartDate, [15] Client.dateActive, [16] Client.dateInactive,[17] Client.remark,
[18] Presortnumber, [19] especialbudget, [20] AdminNumber, [21] ClientResident.labelName, [22] ClientResident.birthDate, [23] ClientResident.deceasedDate, [24] DepartmentRoom.ID,
[25] ClientCategory.ID, [26] SystemUser.ID, [27] ClientResident.timestamp, [28] DistributionPoint.ID, [29] DeliveryPoint.ID,[30] SystemUser.ID,[31] ClientPrivatePerson.timestamp,[32] Flag.code, [33] DepartmentRoom.roomNumber, [34] Department.ID,
[35] Department.departmentNumber, [36] Department.description, [37] ClientCategory.code, [38] ClientCategory.description, [39] DistributionPoint.distributionPointNumber, [40] DistributionPoint.description,
[41] DeliveryPoint.code,[42]  DeliveryPoint.description */
    private static String getSQLSelectAll()
    {
        // Same outer-join layout as dynamicGetCollection, extended with flag, category and
        // delivery point; "where 0 = 0" lets conditions be appended with AND.
        return "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, C.NAME, "
                + "C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, "
                + "C.presortnumber, c.budgetclient, C.ADMINNUMBER, "
                + "CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP, "
                + "CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP, F.CODE, "//32
                + "DR.ROOMNUMBER, DR.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, CC.CATEGORYCODE, "//37
                + "CC.DESCRIPTION, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION "//42
                + "from CLIENT C left outer join (CLIENTRESIDENT CR left outer join (DEPARTMENTROOM DR left outer join DEPARTMENT DEP on DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID) on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID) on C.CLIENT_ID = CR.CLIENT_ID left outer join (CLIENTPRIVATEPERSON CPP left outer join DISTRIBUTIONPOINT DIP on CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID left outer join DELIVERYPOINT DELP on CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID) on C.CLIENT_ID = CPP.CLIENT_ID left outer join FLAG F on C.FLAG_ID = F.FLAG_ID where 0 = 0";
    }
	
/*ESTRUCTURA DEL SELECT
[0] Client.ID, [1] Customer.ID, [2] Client.clientNumber,[3] Client.legacyCode, [4] Client.name, [5] Client.searchName, [6] Client.firstName,[7] Client.gender,[8] Client.email,
[9] Client.phoneNumber, [10] Client.mobilePhoneNumber, [11] Flag.ID, [12] Client.flagStartDate, [13] Client.dateActive, [14] Client.dateInactive, [15] Client.remark,[16] Client.clientType, [17] Client.presortNumber, 
[18] short count code, [19] public service number, [20] Client.allowOneTimeCharge, [21] Client.allowRepair, [22] Client.oneTimeCharged, [23] Client.budget. [24] Client.adminNumber,  [25] ClientPrivatePerson.distributionPoint.ID, [26] DeliveryPoint.ID, [27] SystemUser.ID,[28] ClientPrivatePerson.timestamp,
[29] Flag.code, [30] Flag.description, [31] DistributionPoint.distributionPointNumber, [32] DistributionPoint.description, [33] DeliveryPoint.code,[34] DeliveryPoint.description,
[35] DistributionPoint.department.ID, [36] Department.departmentNumber, [37] Department.description
[38] ClientInvoiceCategory.PK, [39] ClientInvoiceCategory.code, [40] ClientInvoiceCategory.description, [41] ClientInvoiceCategory.active*/
    private static String getSQLSelectAllPrivatePersons()
    {
        // Private persons only: CLIENTPRIVATEPERSON, DISTRIBUTIONPOINT, DEPARTMENT and
        // CLIENTBILLINGINFO are inner-joined, while FLAG, DELIVERYPOINT and the invoice category
        // are outer joins. The flag-description subselect holds the only placeholder. The column
        // order matches the helper sequence used in getCollectionPrivatePersons.
        return "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER,"    //2
	        + " C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID" // 11
	        + ", C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber"  //17
	        + ",C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED, C.budgetclient, C.ADMINNUMBER, "  //24   
             + "CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP, F.CODE, " +                 
	         PersistenceDelegate.getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG")+", "
             + "DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION, "//34
             + "DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION "//37
        + ", CB.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.DESCRIPTION, CIC.ACTIVE "
             +  "from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID, "
             + "CLIENTPRIVATEPERSON CPP left outer join DELIVERYPOINT DELP on CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID, "
             +"DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
             + ", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON "
             + "                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID "             
             + "where C.CLIENT_ID = CPP.CLIENT_ID and "
             + "CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
             + "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND "
             + "CB.CLIENT_ID = C.CLIENT_ID ";
    }

/*ESTRUCTURA DEL SELECT
[0] Client.ID, [1] Customer.ID, [2] Client.clientNumber,
[3] Client.legacyCode, [4] Client.name, [5] Client.searchName, [6] Client.firstName,[7] Client.gender,
[8] Client.email, [9] Client.phoneNumber, [10] Client.mobilePhoneNumber, [11] Flag.ID, [12] Client.flagStartDate, [13] Client.dateActive, [14] Client.dateInactive, 
[15] Client.remark, [16] Client.clientType, [17] Client.presortNumber, [18] short count code, [19] public service number, [20] Client.allowOneTimeCharge, 
[21] Client.allowRepair, [22] Client.oneTimeCharged, [23] Client.budget. [24] Client.adminNumber, [25] ClientResident.labelName, [26] ClientResident.birthDate,
[27] ClientResident.deceasedDate, [28] DepartmentRoom.ID, [29] ClientCategory.ID, [30] SystemUser.ID, [31] ClientResident.timestamp, 
[32] ClientResident.laundryServicesParticipant, [33] ClientResident.numberOfLocations, [34] Flag.code, [35] Flag.description, [36] DepartmentRoom.roomNumber, 
[37] DepartmentRoom.active, [38] DepartmentRoom.department.ID, [39] Department.departmentNumber, [40] Department.description, [41] ClientCategory.code, 
[42] ClientCategory.description, [43] ClientInvoiceCategory.PK, [44] ClientInvoiceCategory.code, [45] ClientInvoiceCategory.description, [46] ClientInvoiceCategory.active
*/
    private static String getSQLSelectAllResidents()
    {
        // Residents only, with the same inner/outer split as the private-person text. It adds the
        // resident, room, department, category and invoice-category columns read in
        // getCollectionResidents and getAllResidentsForWeb.
        return "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER,"
	        + " C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID" // 11
	        + ", C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber" //17
	        + ", C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED, C.budgetclient,C.ADMINNUMBER, "  //24	
             + "CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP, "
	        + "CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, F.CODE, " + 	
	         PersistenceDelegate.getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG")+", "
             + "DR.ROOMNUMBER,DR.ACTIVE, DR.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, CC.CATEGORYCODE, CC.DESCRIPTION  "
        + ", CB.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.DESCRIPTION,CIC.ACTIVE "
             + "from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID, "                           
             + "CLIENTRESIDENT CR left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID, "
             + "DEPARTMENTROOM DR, DEPARTMENT DEP "
             + ", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON "
             + "                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID "              
             + "where C.CLIENT_ID = CR.CLIENT_ID and "
             + "CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID and "
             + "DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND "
             + "CB.CLIENT_ID = C.CLIENT_ID ";
    }

    /**
     * Same FROM and WHERE as getSQLSelectAllResidents, so extra conditions restrict both alike;
     * the count has no subselect and no placeholder.
     */
    private static String getSQLSelectAllResidentsCountOnly()
    {
        return "select count(C.CLIENT_ID)"
             + "from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID, "
             + "CLIENTRESIDENT CR left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID, "
             + "DEPARTMENTROOM DR, DEPARTMENT DEP "
             + ", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON "
             + "                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID "  
             + "where C.CLIENT_ID = CR.CLIENT_ID and "
             + "CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID and "
             + "DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND "
             + "CB.CLIENT_ID = C.CLIENT_ID ";
    }
    
    
/*ESTRUCTURA DEL SELECT
[0] Client.ID, [1] ClientResident.ID, [2] ClientPrivatePerson.ID, [3] Customer.ID, [4] Client.clientNumber, [5] Client.legacyCode, [6] Client.name,[7] Client.searchName, [8] Client.firstName,[9] Client.gender, [10] Client.email, [11] Client.phoneNumber, 
[12] Client.mobilePhoneNumber, [13] Flag.ID, [14] Client.flagStartDate, [15] Client.dateActive,  [16] Client.dateInactive, [17] Client.remark,[18] Client.clientType, [19] Client.presortNumber,
[20] short count code, [21] public service number, [22] Client.allowOneTimeCharge, [23] Client.allowRepair, [24] Client.oneTimeCharged, [25] Client.budget, [26] Client.adminNumber, 
[27] ClientResident.labelName, [28] ClientResident.birthDate, [29] ClientResident.deceasedDate, [30] DepartmentRoom.ID, [31] ClientCategory.ID, [32] SystemUser.ID, [33] Client.timestamp, [34] ClientResident.laundryServicesParticipant,[35] ClientResident.numberOfLocations,
[36] ClientPrivatePerson.distributionPoint.ID, [37] DeliveryPoint.ID, [38] SystemUser.ID, [39] Client.timestamp*/
    private static String getSQLSelectOneRecord()
    {
        // Columns 1 to 3 are the client, resident and private-person IDs used to choose the
        // subtype, 4 to 27 client data, 28 to 36 resident data, and 37 to 40 private-person data.
        // getClientsToInvoice builds its own select with the same positions because it reuses
        // getClientFromRS.
        return "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, C.NAME, " +
	             "C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE,  " +
	             "C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, " +
	             "C.ALLOWREPAIR, C.ONETIMECHARGED, C.budgetclient,C.ADMINNUMBER, " +
                    "CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, C.TIMESTAMP,  " +
             "CR.LAUNDRYSERVICESPARTICIPANT, " +
	             "CR.NUMBEROFLOCATIONS, CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, " +
	             "C.TIMESTAMP from CLIENT C left outer join CLIENTRESIDENT CR on C.CLIENT_ID = CR.CLIENT_ID " +
	             "left outer join CLIENTPRIVATEPERSON CPP on C.CLIENT_ID = CPP.CLIENT_ID where C.CLIENT_ID = ?";
    }

    /**
     * 27 placeholders; createOrStore binds CLIENT_ID first and then the rest in this column order.
     */
    private static String getSQLInsert()
    {
        return "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, LEGACYCODE, NAME, SEARCHNAME, FIRSTNAME, " +
        "GENDER, EMAIL, PHONENUMBER, MOBILEPHONENUMBER, FLAG_ID, FLAGSTARTDATE, "+
        "DATEACTIVE, DATEINACTIVE, REMARK, CLIENTTYPE, SYSTEMUSER_ID, TIMESTAMP, presortnumber, SHORTCOUNTCODE, " +
        "PUBLICSERVICENUMBER, budgetclient, ALLOWONETIMECHARGE, ALLOWREPAIR, " + 
        "ONETIMECHARGED, ADMINNUMBER) values ( " + getParams(27) + " )";
    }

    /**
     * 26 assignments plus the CLIENT_ID condition, bound by createOrStore in this order.
     */
    private static String getSQLUpdate() {
        return "update CLIENT set " +
                "CUSTOMER_ID = ?, CLIENTNUMBER = ?, LEGACYCODE = ?, NAME = ?, SEARCHNAME = ?, " +
                "FIRSTNAME = ?, GENDER = ?, EMAIL = ?, " +
                "PHONENUMBER = ?, MOBILEPHONENUMBER = ?, " +
                "FLAG_ID = ?, FLAGSTARTDATE = ?, " +
                "DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, CLIENTTYPE = ?,  " +
                "SYSTEMUSER_ID = ?, TIMESTAMP = ?, presortnumber = ?, " +
                "SHORTCOUNTCODE = ?, PUBLICSERVICENUMBER = ?, budgetclient = ?, " +
                "ALLOWONETIMECHARGE = ?, ALLOWREPAIR = ?, ONETIMECHARGED = ?, " +
                "ADMINNUMBER = ? " +
                " where CLIENT_ID = ? ";
    }

    /**
     * 10 placeholders, bound by createOrStoreResident in this order.
     */
    private static String getSQLInsertResident() {
        return ("insert into CLIENTRESIDENT (" +
                "CLIENT_ID, LABELNAME, BIRTHDATE, DECEASEDDATE, " +
                "DEPARTMENTROOM_ID, CLIENTCATEGORY_ID, " +
                "SYSTEMUSER_ID, TIMESTAMP, LAUNDRYSERVICESPARTICIPANT, NUMBEROFLOCATIONS " +
                ") values ( ") + getParams(10) + " )";
    }

    /**
     * 9 assignments plus the CLIENT_ID condition, bound by createOrStoreResident.
     */
    private static String getSQLUpdateResident() {
        return "update CLIENTRESIDENT set " +
                "LABELNAME = ?, BIRTHDATE = ?, DECEASEDDATE = ?, " +
                "DEPARTMENTROOM_ID = ?, CLIENTCATEGORY_ID = ?, " +
                "SYSTEMUSER_ID = ?, TIMESTAMP = ? , " +
                "LAUNDRYSERVICESPARTICIPANT = ?, NUMBEROFLOCATIONS = ? " +
                "where CLIENT_ID = ? ";
    }

    /**
     * 5 placeholders, bound by createOrStorePrivatePerson.
     */
    private static String getSQLInsertPrivatePerson() {
        return ("insert into CLIENTPRIVATEPERSON (" +
                "CLIENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, " +
                "SYSTEMUSER_ID, TIMESTAMP " +
                ") values ( ") + getParams(5) + " )";
    }

    /**
     * 4 assignments plus the CLIENT_ID condition.
     */
    private static String getSQLUpdatePrivatePerson() {
        return "update CLIENTPRIVATEPERSON set " +
                "DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, " +
                "SYSTEMUSER_ID = ?, TIMESTAMP = ?  " +
                "where CLIENT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENT where CLIENT_ID = ? ";
    }

    /**
     * Locks the client row and returns its system user and timestamp.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENT where CLIENT_ID = ? for update ";
    }

    /**
     * Maps a criteria property to the column expression used in generated WHERE text. The aliases
     * must exist in the query that uses them: C, DR, DIP and F in the client queries, and cl, dr,
     * ccp, a, cat and ih for the SRCH_ names of getCollectionForSwitchBoard. Unknown names raise
     * IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("customer")) {
            return "C.CUSTOMER_ID";
        } else if (property.equals("client_ID")) {
            return "C.CLIENT_ID";
        } else if (property.equals("clientNumber")) {
            return "C.CLIENTNUMBER";
        } else if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        } else if (property.equals("name")) {
            return "C.NAME";
        } else if (property.equals("adminNumber")) {
            return "C.ADMINNUMBER";
        } else if (property.equals("departmentRoomNo")) {
            return "DR.ROOMNUMBER";
        } else if (property.equals("crdepartment")) {
            return "DR.DEPARTMENT_ID";
        } else if (property.equals("cppdepartment")) {
            return "DIP.DEPARTMENT_ID";
        } else if (property.equals("departmentRoom")) {
            return "DR.DEPARTMENTROOM_ID";
        } else if (property.equals("dateActive")) {
            return "C.DATEACTIVE";
        } else if (property.equals("dateInactive")) {
            return "C.DATEINACTIVE";
        } else if (property.equals("legacyCode")) {
            return "C.LEGACYCODE";
        } else if (property.equals("firstName")) {
            return "C.FIRSTNAME";
        } else if (property.equals("gender")) {
            return "C.GENDER";
        } else if (property.equals("email")) {
            return "C.EMAIL";
        } else if (property.equals("phoneNumber")) {
            return "C.PHONENUMBER";
        } else if (property.equals("mobilePhoneNumber")) {
            return "C.MOBILEPHONENUMBER";
        } else if (property.equals("flagStartDate")) {
            return "C.FLAGSTARTDATE";
        } else if (property.equals("remark")) {
            return "C.REMARK";
        } else if (property.equals("flag.code")) {
            return "F.CODE";
        } else if (property.equals("presortNumber")) {
            return "C.PRESORTNUMBER";
        } else if (property.equals("residentsWithNoStops")) {
            // dynamicGetCollection removes this condition before building any SQL.
            return "residentsWithNoStops";
        } else if (property.equals("SRCH_SEARCHNAME")) {
            return "cl.searchname";
        } else if (property.equals("SRCH_CLIENTNUMBER")) {
            return "cl.clientnumber";
        } else if (property.equals("SRCH_CLIENTNAME")) {
            return "cl.name";
        } else if (property.equals("SRCH_ADMINNUMBER")) {
            return "cl.adminnumber";
        } else if (property.equals("SRCH_ROOMNUMBER")) {
            return "dr.roomnumber";
        } else if (property.equals("SRCH_CONTACTPERSON_NAME")) {
            return "ccp.name";
        } else if (property.equals("SRCH_CONTACTPERSON_ZIPCODE")) {
            return "a.zipcode";
        } else if (property.equals("SRCH_CONTACTPERSON_PHONE")) {
            return "ccp.phone";
        } else if (property.equals("SRCH_INVOICECATEGORY")) {
            return "cat.categorycode";
        } else if (property.equals("SRCH_INVOICE_NUMBER")) {
            return "ih.invoicenumber";
        } else if (property.equals("calledForMoveClientItem")) {
            // getAllResidentsForWeb removes this condition before building any SQL.
            return "";
        } else if (property.equals("clientType")) {
            return "c.clienttype";
        }  else if (property.equals("departmentroom_id")) {
            return "DR.DEPARTMENTROOM_ID";
        } else
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Writes the child data of a newly inserted client, all keyed by its ID: contact persons for
     * residents, finishing methods, a new billing-info row, rent adjustments, no-budget clients,
     * flex fields and production finishing methods. The billing info must not be null.
     */
    @Override
    protected void actionsAfterCreatePO(Client obj) throws ServerArchipelException {
        Client c = obj;

        if (obj instanceof ClientResident) {
            ClientResident cr = (ClientResident) obj;
            genericStoreAll(cr.getID(), cr.getAllContactPersons());
        }

        genericStoreAll(c.getID(), c.getAllFinishingMethods());
        // The billing info takes the client's ID as its own before it is created.
        c.getBillingInfo().setID(obj.getID());
        genericCreate(c.getBillingInfo());
        genericStoreAll(c.getID(), c.getAllClientRentAdjustments(), ClientRentAdjustment.class);
        genericStoreAll(c.getID(), c.getAllNoBudgetClients());

        if (hasFlexFields() && obj.getAllDialogFlexFields() != null) {
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Client");
            pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
            Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
            while (it.hasNext()) {
                DialogFlexFields dff = it.next();
                dff.setDialog(new Dialogs(dialogID));
                dff.setEntityID(obj.getID());
                dff.setDbFlag('I');
            }
            genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
        }
        genericStoreAll(c.getID(), c.getAllClientProdFinishingMethods());
    }

    /**
     * Before a private person is inserted, its delivery point is resolved. The address is created
     * in both cases; then either an existing delivery point of the customer with the same code is
     * reused by ID, or a new one is created. The insert can then bind the delivery point ID.
     */
    @Override
    protected void actionsBeforeCreatePO(Client obj) throws ServerArchipelException {
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
            try {
                if (cpp.getDeliveryPoint() != null) {
                    long dpID = pdDeliveryPoint.existsDeliveryPoint(cpp.getCustomer().getID(), cpp.getDeliveryPoint().getCode());
                    if (dpID > 0) {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(dpID);
                    }
                    else {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(genericCreate(cpp.getDeliveryPoint()));
                    }
                }
            }
            catch (DelPointAlreadyExistsException dpe) {
                // The duplicate-delivery-point error is raised again with a localized text naming
                // the client number, keeping the original message.
                throw new DelPointAlreadyExistsException(getResourceBundle().getString("msgPrivatePerson1") + " " + cpp.getClientNumber()
                        + " " + getResourceBundle().getString("msgPrivatePerson2") + " " + getResourceBundle().getString("msgPrivatePerson3"),
                                                         dpe.getOriginalMessage());
            }
        }
    }

    /**
     * Same child writes as after create, except that billing info is created only while its ID is
     * still -1 and otherwise updated, and flex fields are replaced only when the list is
     * non-empty.
     */
    @Override
    protected void actionsAfterStorePO(Client obj) throws ServerArchipelException {
        Client c = obj;

        if (obj instanceof ClientResident) {
            ClientResident cr = (ClientResident) obj;
            genericStoreAll(cr.getID(), cr.getAllContactPersons());
        }

        if (obj.getBillingInfo().getID() == -1) {
            obj.getBillingInfo().setID(obj.getID());
            genericCreate(obj.getBillingInfo());
        }
        else
            genericStore(obj.getBillingInfo());

        genericStoreAll(c.getID(), c.getAllClientRentAdjustments());
        genericStoreAll(c.getID(), c.getAllNoBudgetClients());

        if (hasFlexFields() && c.getAllDialogFlexFields() != null && c.getAllDialogFlexFields().size() > 0) {
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Client");
            pdDialogFlexFields.removeAllDialogFlexFields(c.getID(), dialogID);
            Iterator<DialogFlexFields> it = c.getAllDialogFlexFields().iterator();
            while (it.hasNext()) {
                DialogFlexFields dff = it.next();
                dff.setDialog(new Dialogs(dialogID));
                dff.setEntityID(c.getID());
                dff.setDbFlag('I');
            }
            genericStoreAll(c.getID(), c.getAllDialogFlexFields());
        }
        genericStoreAll(c.getID(), c.getAllClientProdFinishingMethods());
    }

    /**
     * Before a private person is updated, a delivery point with ID -1 is created together with a
     * new address; for an existing one only the address is stored.
     */
    @Override
    protected void actionsBeforeStorePO(Client obj) throws ServerArchipelException {
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
            try {
                if (cpp.getDeliveryPoint() != null) {
                    if (cpp.getDeliveryPoint().getID() == -1) {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(genericCreate(cpp.getDeliveryPoint()));
                    }
                    else
                        genericStore(cpp.getDeliveryPoint().getDeliveryAddress());
                }
            }
            catch (DelPointAlreadyExistsException dpe) {
                throw new DelPointAlreadyExistsException(getResourceBundle().getString("msgPrivatePerson1") + " " + cpp.getClientNumber()
                        + " " + getResourceBundle().getString("msgPrivatePerson2") + " " + getResourceBundle().getString("msgPrivatePerson3"),
                                                         dpe.getOriginalMessage());
            }
        }
    }

    /**
     * Inserts the CLIENT_LINK row, with link ID and client ID both equal to the client ID. The
     * delivery point is filled only for private persons that have one and the department room only
     * for residents; the rest is NULL.
     */
    private void createLink(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                "insert into client_link " +
                "(client_link_id, client_id, customer_link_id, deliverypoint_link_id, " +
                "clientnumber, name, departmentroom_id, systemuser_id, timestamp) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, client.getID());
            stmt.setLong(2, client.getID());
            stmt.setLong(3, client.getCustomer().getID());
            if ((client instanceof ClientPrivatePerson) && (((ClientPrivatePerson) client).getDeliveryPoint() != null))
                stmt.setLong(4, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
            else stmt.setNull(4, Types.NUMERIC);
            stmt.setLong(5, client.getClientNumber());
            stmt.setString(6, client.getName());
            if (client instanceof ClientResident) stmt.setLong(7, ((ClientResident) client).getDepartmentRoom().getID());
            else stmt.setNull(7, Types.NUMERIC);
            // Uses the current user and time, not the client's own timestamp.
            stmt.setLong(8, getSysUserID());
            stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Updates the CLIENT_LINK row whose link ID equals the client ID, with the same values
     * createLink writes.
     */
    private void storeLink(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                "update client_link set client_id = ?, customer_link_id = ?, deliverypoint_link_id = ?, " +
                "clientnumber = ?, name = ?, departmentroom_id = ?, systemuser_id = ?, timestamp = ? " +
                "where client_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, client.getID());
            stmt.setLong(2, client.getCustomer().getID());
            if ((client instanceof ClientPrivatePerson) && (((ClientPrivatePerson) client).getDeliveryPoint() != null))
                stmt.setLong(3, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
            else stmt.setNull(3, Types.NUMERIC);
            stmt.setLong(4, client.getClientNumber());
            stmt.setString(5, client.getName());
            if (client instanceof ClientResident) stmt.setLong(6, ((ClientResident) client).getDepartmentRoom().getID());
            else stmt.setNull(6, Types.NUMERIC);
            stmt.setLong(7, getSysUserID());
            stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(9, client.getID());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Fills a ClientLink's number and name from CLIENT_LINK; a missing row is passed to the
     * handler as NO_DATA_FOUND. Link rows whose client was removed are found too, since removeLink
     * leaves them in place.
     */
    @Override
    public void loadInfoLink(PersistentObject po) throws ServerArchipelException {
        ClientLink clientLink = (ClientLink) po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;

        try {
            stmtLoadLink = con.prepareStatement("select CLIENTNUMBER, NAME from CLIENT_LINK where CLIENT_LINK_ID = ?");
            stmtLoadLink.setLong(1, clientLink.getID());
            rs = stmtLoadLink.executeQuery();
            if (rs.next()) {
                int idx = 1;
                clientLink.setClientNumber(rs.getLong(idx++));
                clientLink.setClientName(rs.getString(idx++));
            }
            else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        catch (SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        }
        finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink != null) stmtLoadLink.close();
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Detaches the link row from the client instead of deleting it, stamping the current user and
     * time.
     */
    private void removeLink(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "update client_link set client_id = null, systemuser_id = ?, timestamp = ? where client_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, id);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

	/**
	 * Fills customer number, name and currency, the client's department (through the room for
	 * residents, the distribution point for private persons), the room number for residents, and
	 * the flag with its data. Both queries use inner joins, so a client lacking any of these rows
	 * gets no row and is left unchanged, with no not-found error. The client's customer and its
	 * room or distribution point objects must already exist.
	 */
	@Override
	public void loadClientExtraInfoForMaintainScreen(
			final Client client)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		if (client == null)
		{
			return;
		}

		try
		{
			if (client instanceof ClientResident)
			{
				sqlStatement = "select "
						+ "c.customernumber, "
						+ "c.name, "
						+ "       dr.roomnumber, "
						+ "       d.department_id, "
						+ "d.departmentnumber, "
						+ "d.description , "
						+ "      c.customernumber, "
						+ "c.name, "
						+ "       crr.currency_id, "
						+ "crr.code, "
						+ "crr.description, "
						+ "crr.decimals, "
						+ "crr.invoiceamountdecimals "
						+ "       , cl.FLAG_ID "
						+ "from client cl, "
						+ "clientresident cr, "
						+ "customer c, "
						+ "department d, "
						+ "departmentroom dr, "
						+ "currency crr "
						+ "where cl.client_id = ? and "
						+
						"      cl.client_id = cr.client_id "
						+ "      and cl.customer_id = c.customer_id "
						+
						"      and cr.departmentroom_id = dr.departmentroom_id "
						+ "      and dr.department_id = d.department_id "
						+
						"      and c.currency_id = crr.currency_id";
			}
			else
			{
				// Same column layout as the resident query, with null in the room-number position
				// so that columns 4 onward line up.
				sqlStatement = "select "
						+ "c.customernumber, "
						+ "c.name, "
						+ "       null, "
						+ "       d.department_id, "
						+ "d.departmentnumber, "
						+ "d.description, "
						+ "       c.customernumber, "
						+ "c.name, "
						+ "       crr.currency_id, "
						+ "crr.code, "
						+ "crr.description, "
						+ "crr.decimals, "
						+ "crr.invoiceamountdecimals "
						+ "       , cl.FLAG_ID "
						+ "from client cl, "
						+
						"clientprivateperson cpp, "
						+ "customer c, "
						+ "department d, "
						+ "distributionpoint dp, "
						+ "currency crr "
						+ "where cl.client_id = ? and "
						+
						"      cl.client_id = cpp.client_id "
						+ "      and cl.customer_id = c.customer_id "
						+
						"      and cpp.distributionpoint_id = dp.distributionpoint_id "
						+ "      and dp.department_id = d.department_id "
						+
						"      and c.currency_id = crr.currency_id";

			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());

			rs = stmt.executeQuery();

			if (rs.next())
			{
				client.getCustomer().
						setNumber(rs.getLong(1));
				client.getCustomer().
						setName(rs.getString(2));

				if (client instanceof ClientResident)
				{
					((ClientResident) client).getDepartmentRoom().
							setRoomNumber(rs.getString(3));
					((ClientResident) client).getDepartmentRoom().
							setDepartment(new Department(rs.getLong(4)));
					((ClientResident) client).getDepartmentRoom().getDepartment().
							setNumber(rs.getLong(5));
					((ClientResident) client).getDepartmentRoom().getDepartment().
							setDescription(rs.getString(6));
				}
				else if (client instanceof ClientPrivatePerson)
				{
					((ClientPrivatePerson) client).getDistributionPoint().
							setDepartment(new Department(rs.getLong(4)));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().
							setNumber(rs.getLong(5));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().
							setDescription(rs.getString(6));
				}

				// Columns 7 and 8 repeat customer number and name, so these calls set the same
				// values again.
				client.getCustomer().
						setNumber(rs.getLong(7));
				client.getCustomer().
						setName(rs.getString(8));
				client.getCustomer().
						setCurrency(new Currency(rs.getLong(9)));
				client.getCustomer().getCurrency().
						setCode(rs.getString(10));
				client.getCustomer().getCurrency().
						setDescription(rs.getString(11));
				client.getCustomer().getCurrency().
						setDecimals(rs.getInt(12));
				client.getCustomer().getCurrency().
						setInvoiceAmountDecimals(rs.getInt(13));

				// A null flag clears the client's flag; otherwise the flag is loaded by its own
				// call.
				long flagID = rs.getLong(14);
				if (rs.wasNull())
				{
					client.setFlag(null);
				}
				else
				{
					client.setFlag(new Flag(flagID));

					this.genericLoadInfo(client.getFlag());
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills the data shown in the print queue. Residents get room, department, the room's
	 * distribution point and that point's delivery point, all inner-joined, so any missing link
	 * gives NO_DATA_FOUND. Private persons need a distribution point with a delivery point, and
	 * get either their own delivery point or, when they have none, the one linked to the
	 * distribution point.
	 */
	@Override
	public void loadClientExtraInfoForPrintQueue(
			final Client client)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		if (client == null)
		{
			return;
		}

		try
		{
			if (client instanceof ClientResident)
			{
				sqlStatement = "select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, "
						+
						"       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, "
						+
						"       dip.deliverypoint_id, delp.code, delp.description "
						+
						"from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp "
						+
						"where cr.client_id = ? " +
						"      and cr.departmentroom_id = dr.departmentroom_id "
						+ "      and dr.department_id = d.department_id "
						+
						"      and dr.distributionpoint_id = dip.distributionpoint_id "
						+ "      and dip.deliverypoint_id = delp.deliverypoint_id ";
			}
			else
			{
				sqlStatement = "select dip.distributionpointnumber, dip.description, "
						+
						"       cpp.deliverypoint_id, delp.code, delp.description, "
						+
						"       dip.deliverypoint_id, delPointLinkedToDIP.code, delPointLinkedToDIP.description "
						+
						"from clientprivateperson cpp left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, "
						+
						"     distributionpoint dip, DELIVERYPOINT delPointLinkedToDIP where cpp.client_id = ? " +
						"      and cpp.distributionpoint_id = dip.distributionpoint_id and delPointLinkedToDIP.deliverypoint_id = "
						+ "dip.deliverypoint_id ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());

			rs = stmt.executeQuery();

			if (rs.next())
			{
				if (client instanceof ClientResident)
				{
					ClientResident cr = (ClientResident) client;
					cr.getDepartmentRoom().
							setRoomNumber(rs.getString(1));
					cr.getDepartmentRoom().
							setDepartment(new Department(rs.getLong(2)));
					cr.getDepartmentRoom().getDepartment().
							setNumber(rs.getLong(3));
					cr.getDepartmentRoom().getDepartment().
							setDescription(rs.getString(4));
					cr.getDepartmentRoom().
							setDistributionPoint(new DistributionPoint(rs.getLong(5)));
					cr.getDepartmentRoom().getDistributionPoint().
							setDistributionPointNumber(rs.getLong(6));
					cr.getDepartmentRoom().getDistributionPoint().
							setDescription(rs.getString(7));
					cr.getDepartmentRoom().getDistributionPoint().
							setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().
							setCode(rs.getString(9));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().
							setDescription(rs.getString(10));
				}
				else if (client instanceof ClientPrivatePerson)
				{
					ClientPrivatePerson cpp = (ClientPrivatePerson) client;
					cpp.getDistributionPoint().
							setDistributionPointNumber(rs.getLong(1));
					cpp.getDistributionPoint().
							setDescription(rs.getString(2));

					// read the client's own delivery point so wasNull() reports on it
					rs.getLong(3);
					if (!rs.wasNull())
					{
						// Requires cpp to hold a DeliveryPoint object already, as loaded with the
						// client.
						cpp.getDeliveryPoint().setCode(rs.getString(4));
						cpp.getDeliveryPoint().setDescription(rs.getString(5));
					}
					else
					{
						// The fallback delivery point is stored on the distribution point, not on
						// the client.
						cpp.getDistributionPoint().
								setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
						cpp.getDistributionPoint().getDeliveryPoint().
								setCode(rs.getString(7));
						cpp.getDistributionPoint().getDeliveryPoint().
								setDescription(rs.getString(8));
					}
				}
			}
			else
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills invoicing data. Residents get the same data as for the print queue. Private persons
	 * get distribution point number, description, department ID and number, plus their own
	 * delivery point's code and description when the object has one. No row raises NO_DATA_FOUND.
	 */
	@Override
	public void loadClientExtraInfoForInvoicing(
			final Client client)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		if (client == null)
		{
			return;
		}

		try
		{
			if (client instanceof ClientResident)
			{
				sqlStatement = "select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, "
						+
						"       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, "
						+
						"       dip.deliverypoint_id, delp.code, delp.description "
						+
						"from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp "
						+
						"where cr.client_id = ? " +
						"      and cr.departmentroom_id = dr.departmentroom_id "
						+ "      and dr.department_id = d.department_id "
						+
						"      and dr.distributionpoint_id = dip.distributionpoint_id "
						+ "      and dip.deliverypoint_id = delp.deliverypoint_id ";
			}
			else
			{
				sqlStatement = "select dip.distributionpointnumber, dip.description, "
						+
						"       dip.department_id, dep.departmentnumber, "
						+
						"       delp.code, delp.description "
						+
						"from clientprivateperson cpp left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, "
						+ "distributionpoint dip, department dep where cpp.client_id = ? " +
						"      and cpp.distributionpoint_id = dip.distributionpoint_id "
						+ "      and dip.department_id = dep.department_id ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());

			rs = stmt.executeQuery();

			if (rs.next())
			{
				if (client instanceof ClientResident)
				{
					ClientResident cr = (ClientResident) client;
					cr.getDepartmentRoom().
							setRoomNumber(rs.getString(1));
					cr.getDepartmentRoom().
							setDepartment(new Department(rs.getLong(2)));
					cr.getDepartmentRoom().getDepartment().
							setNumber(rs.getLong(3));
					cr.getDepartmentRoom().getDepartment().
							setDescription(rs.getString(4));
					cr.getDepartmentRoom().
							setDistributionPoint(new DistributionPoint(rs.getLong(5)));
					cr.getDepartmentRoom().getDistributionPoint().
							setDistributionPointNumber(rs.getLong(6));
					cr.getDepartmentRoom().getDistributionPoint().
							setDescription(rs.getString(7));
					cr.getDepartmentRoom().getDistributionPoint().
							setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().
							setCode(rs.getString(9));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().
							setDescription(rs.getString(10));
				}
				else if (client instanceof ClientPrivatePerson)
				{
					ClientPrivatePerson cpp = (ClientPrivatePerson) client;
					cpp.getDistributionPoint().
							setDistributionPointNumber(rs.getLong(1));
					cpp.getDistributionPoint().
							setDescription(rs.getString(2));
					cpp.getDistributionPoint().
							setDepartment(new Department(rs.getLong(3)));
					cpp.getDistributionPoint().getDepartment().
							setNumber(rs.getLong(4));

					// The delivery-point columns come from an outer join and are null for private
					// persons without one; they are copied only when cpp holds a delivery point
					// object.
					if (cpp.getDeliveryPoint() != null)
					{
						cpp.getDeliveryPoint().setCode(rs.getString(5));
						cpp.getDeliveryPoint().setDescription(rs.getString(6));
					}
				}
			}
			else
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the other clients of the customer that share presortNumber, leaving out
	 * excludeClientID. Example: three clients in presort 4, asking for 4 while excluding one of
	 * them, gives 2.
	 */
	@Override
	public int getPresortSize(
			final int presortNumber,
			final long customerID,
			final long excludeClientID)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		try
		{
			sqlStatement = "select count(*) from client c where " +
					"c.presortnumber = ? and c.customer_id = ? and c.client_id != ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, presortNumber);
			stmt.setLong(2, customerID);
			stmt.setLong(3, excludeClientID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				return rs.getInt(1);
			}

			// count(*) without grouping yields one row, so this exception is not expected in
			// normal use.
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	/**
	 * Picks the presort number for a new client: the lowest positive presort with fewer than limit
	 * clients, or otherwise one above the customer's highest presort. Example with limit 20:
	 * presort 1 full with 20 and presort 2 with 12 gives 2; both full gives 3; no clients gives 0
	 * + 1 = 1. A presort with no clients never appears in the grouping, so gaps are not reused.
	 */
	@Override
	public int getDefaultPresortNumber(
			final long customerID,
			final int limit)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		try
		{
			// see if there is a presort with a count < limit
			sqlStatement = "select c.presortnumber, count(*) from client c where " +
					"c.customer_id = ? and c.presortnumber > 0 group by c.presortnumber " +
					"having count(*) < ? " +
					"order by c.presortnumber";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setInt(2, limit);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				// return the presort number
				return rs.getInt(1);
			}
			else
			{
				// no presort is under the limit

				rs.close();
				// The first statement is closed here before the variables are reassigned; finally
				// closes the second pair.
				stmt.close();

				// return a new presort number
				sqlStatement = "select max(c.presortnumber) from client c where " +
						"c.customer_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);

				rs = stmt.executeQuery();

				rs.next();

				// A null max reads as 0, giving 1.
				return rs.getInt(1) + 1;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	/**
	 * Returns the distribution point with cost center and department for a client, trying four
	 * paths joined by union: resident room, private person, CLIENT_LINK room and CLIENT_LINK
	 * delivery point. The same ID fills all four placeholders, so it serves both as client ID and
	 * as link ID. The first row wins; null when no path matches.
	 */
	@Override
	public DistributionPoint getDipAndCC(
			final long clientID)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		try
		{
			String sqlStatement = "select dr.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id "
					+ "from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc "
					+ "where cr.client_id = ? and cr.departmentroom_id = dr.departmentroom_id and dr.distributionpoint_id = dip.distributionpoint_id "
					+ "and dip.costcenter_id = cc.costcenter_id "
					+ "union "
					+ " select cpp.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id "
					+ "from clientprivateperson cpp, distributionpoint dip, costcenter cc "
					+ "where cpp.client_id = ? and cpp.distributionpoint_id = dip.distributionpoint_id and dip.costcenter_id = cc.costcenter_id "
					+ "union "
					+ " SELECT dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id "
					+ "from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc "
					+ "where cr.client_link_id = ? and cr.departmentroom_id = dr.departmentroom_id and dr.distributionpoint_id = dip.distributionpoint_id "
					+
					"and dip.costcenter_id = cc.costcenter_id  "
					+

					"union " +
					"SELECT  dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id  "
					+
					" from client_link    cpp,  distributionpoint dip,  costcenter        cc,   deliverypoint     dp\n"
					+
					" where cpp.client_link_id = ? \n" +
					"   and cpp.deliverypoint_link_id = dp.deliverypoint_id\n" +
					"   and dip.deliverypoint_id = dp.deliverypoint_id\n" +
					"   and dip.costcenter_id = cc.costcenter_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);
			stmt.setLong(3, clientID);
			stmt.setLong(4, clientID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setCostCenter(new CostCenter(rs.getLong(2)));
				dip.getCostCenter().setCode(rs.getString(3));
				dip.setDepartment(new Department(rs.getLong(4)));
				return dip;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Loads the clients of a customer whose billing info has an invoice category of type 0,
	 * ordered by number and optionally limited to an inclusive number range. Residents also get
	 * their room and the room's distribution point, and with cappedClientInvoice their category
	 * and its used-for options.
	 */
	@Override
	public ArrayList getClientsToInvoice(
			final long customerID,
			final long minClientNo,
			final long maxClientNo,
			final boolean cappedClientInvoice)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList al = null;

		try
		{
			// The column positions match getSQLSelectOneRecord because rows are decoded by
			// getClientFromRS.
			String sqlStatement = "select " +
					"C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, " +
					"C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED, C.budgetclient, C.ADMINNUMBER, "
					+
					"CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP,  CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, "
					+ "CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP "
					+ "from CLIENT C left outer join CLIENTRESIDENT CR on C.CLIENT_ID = CR.CLIENT_ID "
					+ "left outer join CLIENTPRIVATEPERSON CPP on C.CLIENT_ID = CPP.CLIENT_ID, "
					+ "CLIENTBILLINGINFO CBI, CLIENTINVOICECATEGORY CIG "
					+ "where C.CUSTOMER_ID = ? AND CBI.CLIENT_ID = C.CLIENT_ID "
					+ "AND CBI.CLIENTINVOICECATEGORY_ID = CIG.CLIENTINVOICECATEGORY_ID "
					+ "AND CIG.CLIENTINVOICETYPE = 0 ";

			// The range applies only when both bounds are above -1; one bound alone is ignored.
			if (minClientNo > -1 && maxClientNo > -1)
			{
				sqlStatement += " AND C.CLIENTNUMBER >= ? and C.CLIENTNUMBER <= ? ";
			}

			sqlStatement += " ORDER BY C.CLIENTNUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);

			if (minClientNo > -1 && maxClientNo > -1)
			{
				stmt.setLong(i++, minClientNo);
				stmt.setLong(i++, maxClientNo);
			}

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				Client client = this.getClientFromRS(rs);

				if (client instanceof ClientResident)
				{
					this.pdDepartmentRoom.loadInfo(
							((ClientResident) client).getDepartmentRoom());
					this.pdDistributionPoint.loadInfo(
							((ClientResident) client).getDepartmentRoom().getDistributionPoint());

					// Category details and options are loaded only for capped invoicing and only
					// for residents with a category.
					if (cappedClientInvoice &&
							((ClientResident) client).getClientCategory() != null)
					{
						this.genericLoad(((ClientResident) client).getClientCategory());

						((ClientResident) client).usedForOptionSelected =
								this.pdClientCategory.getAllUsedForOptionSelectedPerClientCategory(customerID,
										((ClientResident) client).getClientCategory().getID(), false);
					}
				}
				al.add(client);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// On failure, the list holds what was read before it, or null if the query itself failed.
		return al;
	}

    /**
     * Get client info from database.
     * @param customerID
     * @param clientNumber
     * @return Client.
     * @throws ServerArchipelException
     */
    @Override
    public Client getClientByNumber(long customerID, long clientNumber)
        throws ServerArchipelException {
        // Looks up the ID by customer and number, then loads the full client through
        // getClientByID; null when no client matches.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Client cl = null;
        try {
            String sqlStatement = " select c.client_id from client c"
                    + " where c.customer_id = ? and c.clientnumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, clientNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                cl = getClientByID(id);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return cl;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cl;
    }


    /**
     * Updating department room for client resident.
     * @param clientID
     * @param departmentRoomID
     * @throws ServerArchipelException
     */
    @Override
    public void updateForHL7DepartmentRoom(long clientID, long departmentRoomID)
        throws ServerArchipelException {

        // Moves a resident to another room, stamping the current user and time. A missing resident
        // row updates nothing and raises no error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        String sqlStatement =
            "update CLIENTRESIDENT " +
            "set DEPARTMENTROOM_ID = ?, " +
            "    SYSTEMUSER_ID = ?, " +
            "     TIMESTAMP = ? " +
            "where CLIENT_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, departmentRoomID);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, clientID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updating distribution point and delivery point for client private person.
     * @param clientID
     * @param distribPointID
     * @param deliveryPointID
     * @throws ServerArchipelException
     */
    @Override
    public void updateForHL7DistributionPoint(long clientID, long distribPointID, long deliveryPointID)
        throws ServerArchipelException {

        // Sets the distribution point and delivery point of a private person; a delivery point ID
        // of 0 or less is written as NULL.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        String sqlStatement =
            "update CLIENTPRIVATEPERSON " +
            "set DISTRIBUTIONPOINT_ID = ?, " +
            "DELIVERYPOINT_ID = ?, " +
            "    SYSTEMUSER_ID = ?, " +
            "     TIMESTAMP = ? " +
            "where CLIENT_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distribPointID);
            if (deliveryPointID > 0) {
                stmt.setLong(2, deliveryPointID);
            } else {
                stmt.setNull(2, Types.NUMERIC);
            }
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, clientID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updating end date for client.
     * @param clientID
     * @param endDate
     * @param deceasedDate
     * @throws ServerArchipelException
     */
    @Override
    public void updateForHL7ClientEndDate(long clientID, Date endDate, Date deceasedDate)
        throws ServerArchipelException {

        // Sets the inactive date of the client and, when deceasedDate is given, the resident's
        // deceased date, both stamped with one timestamp.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        String sqlStatement =
            "update CLIENT " +
            "set DATEINACTIVE = ?, " +
            "    SYSTEMUSER_ID = ?, " +
            "     TIMESTAMP = ? " +
            "where CLIENT_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, endDate);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, clientID);

            stmt.executeUpdate();

            if (deceasedDate != null) {
                // The first statement is closed before the variable takes the second; finally
                // closes whichever is current.
                DbUtils.close(stmt);

                sqlStatement =
                    "update CLIENTRESIDENT " +
                    "set DECEASEDDATE = ?, " +
                    "    SYSTEMUSER_ID = ?, " +
                    "     TIMESTAMP = ? " +
                    "where CLIENT_ID = ? ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setDate(1, deceasedDate);
                stmt.setLong(2, getSysUserID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, clientID);

                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updating date inactive and remark for client.
     * @param clientID
     * @param endDate
     * @param remark
     * @throws ServerArchipelException
     */
    @Override
    public void updateForHL7EndDateAndRemark(long clientID, java.sql.Date endDate, String remark)
        throws ServerArchipelException {

        // Sets the inactive date and remark in a single update.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        String sqlStatement =
            "update CLIENT " +
            "set DATEINACTIVE = ?, REMARK = ?, " +
            "    SYSTEMUSER_ID = ?, " +
            "    TIMESTAMP = ? " +
            "where CLIENT_ID = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, endDate);
            stmt.setString(2, remark);
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, clientID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Return for client specified type sorting info.
     * @param sortingType
     * @param clientID
     * @param isPrivatePerson
     * @return Sorting info for client.
     * @throws ServerArchipelException
     */
    @Override
    public String getClientSortingInfo(int sortingType, long clientID, boolean isPrivatePerson)
        throws ServerArchipelException {

        // Returns the sorting text for sortingType: types 1 and 7 give the department number, 2
        // the room number, 4 the delivery point code (the private person's own, or for residents
        // through room and distribution point), and 5 the service team code of the customer. Other
        // types return null without querying; no row also gives null.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String ret = null;

        try {
            String sqlStatement = "";
            switch (sortingType) {
                case 1 :
                case 2 :
                case 7 :
                    // One query serves types 1, 2 and 7; the second switch picks the column.
                    sqlStatement = "select dr.roomnumber, d.departmentnumber "
                            + "\n from clientresident cr, departmentroom dr, department d "
                            + "\n where cr.client_id = ? and " +
                            		"\n      cr.departmentroom_id = dr.departmentroom_id " +
                            		"\n       and dr.department_id = d.department_id ";
                    break;

                case 4 : // Delivery point
                    if (isPrivatePerson) {
                        sqlStatement =
                            "select dp.code "
                                  + "\n from clientprivateperson cp, deliverypoint dp "
                                  + "\n where cp.client_id = ? and " +
                                  		"\n       cp.deliverypoint_id = dp.deliverypoint_id ";
                    } else {
                        sqlStatement =
                            "select dp.code "
                                  + "\n from clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp "
                                  + "\n where cr.client_id = ? and " +
                                  		"\n       cr.departmentroom_id = dr.departmentroom_id " +
                                  		"\n       and dr.distributionpoint_id = dip.distributionpoint_id "
                                  + "\n       and dip.deliverypoint_id = dp.deliverypoint_id ";
                    }
                    break;

                case 5 : // Service team
                    sqlStatement =
                        "select st.code "
                              + "\n from client c, customer cust, serviceteam st "
                              + "\n where c.client_id = ? "
                              + "\n       and c.customer_id = cust.customer_id "
                              + "\n       and cust.serviceteam_id = st.serviceteam_id ";
                    break;

                default : // No sorting info for other types
                    return null;
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);

            String str1 = null;
            String str2 = null;
            long nr = 0;
            rs = stmt.executeQuery();
            if (rs.next()) {
                switch (sortingType) {
                    case 1 :
                    case 7 :
                        // The department number is read as a long and returned as its decimal
                        // text.
                        ret = String.valueOf(rs.getLong(2));
                        break;
                    case 2 :
                    case 4 :
                    case 5 :
                        ret = rs.getString(1);
                        break;
                    default :
                        ret = null;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    /**
     * Get client delivery point. For resident is assigned through department
     * room (distribution point).
     * @param clientID
     * @return Delivery point.
     * @throws ServerArchipelException
     */
    @Override
    public DeliveryPoint getClientDeliveryPoint(long clientID) throws ServerArchipelException {

        // Resident and private-person paths are joined by union; for a resident the delivery point
        // comes through room and distribution point. The first row wins; null when none.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryPoint dp = null;
        try {
			String sqlStatement =
				"select dp.deliverypoint_id, dp.code, dp.description " +

				"\nfrom client c, clientprivateperson cp, deliverypoint dp " +
				"\nwhere c.client_id = ? and" +
				"       c.client_id = cp.client_id " +
				"\n      and cp.deliverypoint_id = dp.deliverypoint_id " +

				"\nunion " +

				"\nselect dp.deliverypoint_id, dp.code, dp.description " +
				"\nfrom client c, clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp " +
				"\nwhere c.client_id = ? and" +
				"       c.client_id = cr.client_id " +
				"\n      and cr.departmentroom_id = dr.departmentroom_id " +
				"\n      and dr.distributionpoint_id = dip.distributionpoint_id " +
				"\n      and dip.deliverypoint_id = dp.deliverypoint_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				dp = new DeliveryPoint(rs.getLong(1));
				dp.setCode(rs.getString(2));
				dp.setDescription(rs.getString(3));
			}

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dp;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dp;
    }

    /**
     * Return client for array of client's id.
     * @param clientsID
     * @return ArrayList with requested client.
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getClientsByID(ArrayList clientsID) throws ServerArchipelException {

        // Loads each ID in order through getClientByID; residents also get room and distribution
        // point details. On an error, the clients loaded so far are returned.
        ArrayList al = new ArrayList<>();

        try {
			Iterator itClient = clientsID.iterator();
			while (itClient.hasNext()) {
				long id = (Long) itClient.next();
				Client client = getClientByID(id);
				if (client instanceof ClientResident) {
					pdDepartmentRoom.loadInfo(((ClientResident) client).getDepartmentRoom());
					pdDistributionPoint.loadInfo(((ClientResident) client).getDepartmentRoom().getDistributionPoint());
				}
				al.add(client);
			}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }

        return al;
    }

    /**
     * Picks a client's cost center by the customer's customerclients setting. A value of 0, or no
     * settings row, follows the resident room path and the CLIENT_LINK room path; 1 follows the
     * private-person distribution point path and the CLIENT_LINK delivery point path. clientID is
     * bound as both client ID and link ID, and the first row builds the cost center; null when
     * nothing matches.
     */
    @Override
    public CostCenter getDefaultCostCenter(long customerID,long clientID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
    	int custClients = 0;
    	CostCenter cc = null;
        try
        {
        	// 1. Read the customerclients setting of the customer
    		String sqlStatement=" select crs.customerclients, c.customer_id \n"
        								+ "  from customer c, customerresidentialsettings crs\n"
        								+ "   where c.customer_id=crs.customer_id\n"
        								+ "     and c.customer_id = ? \n "
        								;
    		
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, customerID);
    		rs = stmt.executeQuery();
    		if(rs.next())
    			custClients=rs.getInt(1);
    		DbUtils.close(stmt);
    		DbUtils.close(rs);
    		// 2. Depending on the setting, query the cost center assigned to the client
    		if(custClients==0){
    			// union all keeps the rows of both branches.
    			sqlStatement = "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, "   
    								+ "cc.INVOICEADDRESS_ID, cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, "   
    								+ "cc.budgetRelevant, "   
    								+ " cc.EXPORTEDI, cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER "
    								+ "from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc "
    								+ "where cr.client_id = ? "
    								+ "and cr.departmentroom_id = dr.departmentroom_id "   
    								+ "and dr.distributionpoint_id = dip.distributionpoint_id "   
    								+ "and dip.costcenter_id = cc.costcenter_id " 
    								+ "           union all          " 
    								+ "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, "   
    								+ "cc.INVOICEADDRESS_ID, cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, "   
    								+ "cc.budgetRelevant, "   
    								+ " cc.EXPORTEDI, cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER "
    								+ "from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc "
    								+ "where cr.client_link_id = ? "
    								+ "and cr.departmentroom_id = dr.departmentroom_id "   
    								+ "and dr.distributionpoint_id = dip.distributionpoint_id "   
    								+ "and dip.costcenter_id = cc.costcenter_id";
                
        		stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, clientID);
    			stmt.setLong(2, clientID);
        		rs = stmt.executeQuery();
    		}
    		else if(custClients==1){
    			sqlStatement = "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, "   
    								+ "cc.INVOICEADDRESS_ID, cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, "   
    								+ "cc.budgetRelevant, "   
    								+ " cc.EXPORTEDI, cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER "
    								+ "from clientprivateperson cpp, distributionpoint dip, costcenter cc "
    								+ "where cpp.client_id = ? "
    								+ "and cpp.distributionpoint_id = dip.distributionpoint_id "   
    								+ "and dip.costcenter_id = cc.costcenter_id "
    								+ "union all " 
    								+ "SELECT cc.COSTCENTER_ID, "
			                                + " cc.CODE, "
			                                + " cc.DESCRIPTION, " 
			                                + " cc.INVOICEADDRESS_ID, "
			                                + " cc.CONTACTPERSON_ID, "
			                                + " cc.BENCHMARKCATEGORY_ID, " 
			                                + " cc.budgetRelevant, "  
			                                + " cc.EXPORTEDI, "
			                                + " cc.REQUISITIONNUMBER, "
			                                + "\n       cc.ACCOUNTINGSTRING, "
			                                + " cc.EANNUMBER "
			                                + "\n  from client_link       cpp, "
			                                + " distributionpoint dip, " 
			                                + " costcenter        cc, "  
			                                + " deliverypoint     dp "
			                                + "\n "
			                                + " where cpp.client_link_id = ? "
			                                + "\n   and cpp.deliverypoint_link_id = dp.deliverypoint_id "
			                                + "\n   and dip.deliverypoint_id = dp.deliverypoint_id "
			                                + "\n   and dip.costcenter_id = cc.costcenter_id";
			                
		
    			// Query for private person clients
    			stmt = con.prepareStatement(sqlStatement);
    			stmt.setLong(1, clientID);
    			stmt.setLong(2, clientID);
        		rs = stmt.executeQuery();
    		}
    		
    		// 3. Build the cost center from the first row of the result
                  if(rs.next()){                
                    // Invoice address, contact person and benchmark category are set only when
                    // their IDs are not null.
                    cc =  new CostCenter(rs.getLong(1));
                    cc.setCode(rs.getString(2));
                    cc.setDescription(rs.getString(3));

                    long invoiceAddressID = rs.getLong(4);
                    if (rs.wasNull()) {
                        cc.setInvoiceAddress(null);
                    } else {
                        cc.setInvoiceAddress(new Address(invoiceAddressID));
                    }
                    long contactPersonID = rs.getLong(5);
                    if (rs.wasNull()) {
                        cc.setContactPerson(null);
                    } else {
                        cc.setContactPerson(
                            new ContactPerson(contactPersonID));
                    }
                    long benchmarkCategoryID = rs.getLong(6);
                    if (rs.wasNull()) {
                        cc.setBenchmarkCategory(null);
                    } else {
                        cc.setBenchmarkCategory(
                            new BenchmarkCategory(benchmarkCategoryID));
                    }
                    // budgetRelevant is true only for Y.
                    cc.setBudgetRelevant(rs.getString(7).equals("Y"));
                    cc.setExportEdi(rs.getInt(8));
                    cc.setRequisitionNumber(rs.getString(9));
                    cc.setAccountingString(rs.getString(10));
                    cc.setEanNumber(rs.getString(11));
                    
	            }  
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cc;
    }

    /**
     * Finds the active resident whose short count code, ignoring case, equals the whole code or
     * one of its prefixes, preferring the longest stored code, then adds its first sort session
     * location. Example for code AB1: the placeholders take AB1, then AB1, AB and A, so clients
     * coded AB1, AB or A match and AB1 comes first. Null for an empty code or no match.
     */
    @Override
    public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException {
        
    	if(code!=null && code.length()!=0) {	
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			// one alternative per prefix of the code, longest first
			StringBuffer condition = new StringBuffer();
			int i=code.length();
			// Adds one alternative per prefix length, from the full length down to 1, so a code of
			// length n gives n + 1 code placeholders including the first.
			do {
				condition
				.append(" or upper(c.shortcountcode) = ?");
			} while(--i>0);
			// Only active residents with room and department are searched; column 9 is the room's
			// sort order, falling back to the room number.
			String sqlStatement = new StringBuilder(
					"SELECT c.client_id, c.clientnumber, c.name, c.flag_id, cr.laundryservicesparticipant")
                    .append("\n, DR.DEPARTMENTROOM_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION ")
                    .append("\t,NVL (DR.SORTORDER, DR.ROOMNUMBER ) ,c.shortcountcode ")
                    .append("FROM client c, clientresident cr ,")
                    .append("DEPARTMENT DEP, DEPARTMENTROOM DR ")
                    .append("WHERE c.client_id = cr.client_id ")
                    .append("and c.customer_id = ? ")
                    .append("and c.dateactive <= ? ")
                    .append("and c.dateinactive > ? ")
                    .append("and (upper(c.shortcountcode) = ? ")
                    .append(condition.toString()).append(")") 
                    .append("\n")
                    .append("      AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID ")
                    .append("      AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID ")
                    .append("ORDER BY length(c.shortcountcode) desc")
                    .toString();

            int index = 1;
            
            try {
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(index++, customerID);
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                stmt.setString(index++, code.toUpperCase());
                // Binds the prefixes longest first, in the order the alternatives were appended.
                for (int len = code.length(); len > 0; len--) {
                    stmt.setString(index++, code.substring(0, len).toUpperCase());
                }
                rs = stmt.executeQuery();
                
                DTOSelectClient client = null;
                if (rs.next()) {
                	index = 1;
                    client = new DTOSelectClient(); 
                    client.setID(rs.getLong(index++));
                    client.setClientNumber(rs.getLong(index++));
                    client.setClientName(rs.getString(index++));
                    // The flag column is read first and wasNull decides; the Flag is loaded and
                    // attached only for a non-null ID.
                    Flag flag= new Flag(rs.getLong(index++));
                    if (!rs.wasNull()){
                    	genericLoadInfo(flag);
                    	client.setFlag(flag);  
                    }
                    client.setClientResidentServicesParticipant("Y".equalsIgnoreCase(rs.getString(index++)));
                    // Column 6 is the room ID, read only to test for null; department number,
                    // description and the sort-order-or-room number then fill from columns 7 to 9.
                    rs.getLong(index++);
                    if (!rs.wasNull()) {
	                    client.setDepartmentNo(rs.getLong(index++));
	                    client.setDepartmentDescription(rs.getString(index++));
	                    client.setRoomNo(rs.getString(index++));
                    } else {
                    	index++; // departmentNo
                        index++; // dep. desc
                        index++; // room no
                    }
                    client.setShortCountCode(rs.getString(index++));
                }
                DbUtils.close(rs, stmt);
                if (client == null) {
                	return null;
                }
                // The first location by row and position code is taken, if there is one; the
                // client is returned either way.
                stmt = con.prepareStatement("select lssl.rowcode, lssl.positioncode " +
                        "from ltxsortsessionlocation lssl, ltxsortsessionloccontents lsslc " +
                        "where lssl.ltxsortsessionlocation_id = lsslc.ltxsortsessionlocation_id " +
                        "and lsslc.client_id = ? " +
                        "order by lssl.rowcode, lssl.positioncode asc");
                stmt.setLong(1, client.getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                	client.setRowCode(rs.getString(1));
                	client.setPositionCode(rs.getString(2));
                }
                return client;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            } finally {
                DbUtils.close(rs, stmt);
            }
    	}    	
        return null;
    }

	/**
	 * Lists active residents of the customer whose short count code starts with code, ignoring
	 * case. Example: ab matches AB, AB7 and ABC. With showParticipantsOnly, only laundry-service
	 * participants are listed. Returns null for an empty code or a failure.
	 */
	@Override
    public ArrayList getAllClientsForShortCode(long customerID, String code,
                                               boolean showParticipantsOnly) throws ServerArchipelException {
        if (code == null || code.length() == 0) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = 
            "SELECT c.client_id,\n" +
            "       c.shortcountcode,\n" +
            "       c.clientnumber,\n" +
            "       c.name,\n" +
            "       (select dd.departmentnumber\n" +
            "          from department dd\n" +
            "         where dd.department_id = dr.department_id),\n" +
            "       (select dd.description\n" +
            "          from department dd\n" +
            "         where dd.department_id = dr.department_id),\n" +
            "       dr.roomnumber\t\t\t\t,cr.laundryservicesparticipant " +
            "  FROM client c, clientresident cr, departmentroom dr\n" +
            " WHERE c.customer_id = ?\n" +
            "   and upper(c.shortcountcode) like ? \n" +
            "   and c.client_id = cr.client_id\n" +
            "   and c.dateactive <= ? and c.dateinactive > ?\n" +
            "   and cr.departmentroom_id = dr.departmentroom_id\n";
            if(showParticipantsOnly)
            	sqlStatement += " and cr.laundryservicesparticipant = 'Y'";
            
        ArrayList result = new ArrayList();
        DTOSelectClient client = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, new StringBuilder(String.valueOf(code)).append("%").toString().toUpperCase());
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            int idx = 1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                client = new DTOSelectClient();
                client.setID(rs.getLong(idx++));
                client.setShortCountCode(rs.getString(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setClientName(rs.getString(idx++));
                client.setDepartmentNo(rs.getLong(idx++));
                client.setDepartmentDescription(rs.getString(idx++));
                client.setRoomNo(rs.getString(idx++));
                client.setClientResidentServicesParticipant("Y".equals(rs.getString(idx++)));
                result.add(client);
            }
	       } catch (Exception e) {
	           ExceptionHandlerServer.handle(e);
	           return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Joins the IDs into a comma-separated string for the string overload. Example: [3, 8] gives
     * "3,8"; an empty list gives an empty string, which means no department filter.
     */
    @Override
    public ArrayList<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds)
        throws ServerArchipelException {
        String departments = "";

        for (long d : departmentIds) {
            if (!"".equals(departments)) {
                departments += ",";
            }
            departments += String.valueOf(d);
        }
        return getAllClientsForWebReporting(customerId, departments);
    }

    /**
     * Lists residents of the customer by number, with ID, number and name, limited to rooms of the
     * given departments when the list is not empty; those departments must belong to the same
     * customer. Each list element becomes one placeholder, so "3,8" gives IN (?,?) bound to 3 and
     * 8. An empty element fails to parse, and an empty list is returned.
     */
    @Override
    public ArrayList<Client> getAllClientsForWebReporting(long customerId, String departments)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Client> clientList = new ArrayList<Client>();

        try {
            String[] departmentIdList = departments != null && !departments.isEmpty()
                    ? departments.split(",", -1) : new String[0];
            String sqlStatement =
                " SELECT cl.client_id, cl.clientnumber, cl.name \n" +
                " FROM client cl, clientresident cr \n" +
                " WHERE cl.customer_id = ? \n" +
                "       AND cl.client_id = cr.client_id \n";

                sqlStatement +=
                departmentIdList.length > 0
                ? "       AND cr.departmentroom_id IN ( \n" +
                  "           SELECT dr.departmentroom_id \n" +
                  "           FROM departmentroom dr, department d \n" +
                  "           WHERE dr.department_id = d.department_id \n" +
                  "                 AND d.customer_id = cl.customer_id \n" +
                  "                 AND d.department_id IN (" +
                  String.join(",", Collections.nCopies(departmentIdList.length, "?")) + ") ) \n"
                : " ";

            sqlStatement += " ORDER BY cl.clientnumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, customerId);
            // one bound parameter per department id of the comma separated list
            for (String departmentId : departmentIdList) {
                stmt.setLong(idx++, Long.parseLong(departmentId.trim()));
            }
            Client client = null;
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                client = new ClientResident(rs.getLong(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setName(rs.getString(idx++));

                clientList.add(client);
            }

        } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return clientList;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return clientList;
    }



    /**
     * Passes -1 as client ID, so either all current participants of the customer (batch -1) or the
     * clients of the batch are listed.
     */
    @Override
    public ArrayList getClientsInBatchForSortDeviceScan(long batchID, long customerID)
            throws ServerArchipelException {
        return getClientsInBatchForSortDeviceScan(batchID, customerID, -1L);
    }

    /**
     * Lists clients for a sort-device scan using one of two queries with the same 18 column
     * positions. With batch and client both -1, it lists each active resident of the customer that
     * takes part in laundry services. Otherwise it lists the clients of the delivery notes of one
     * client (clientID above -1) or of one batch. Each row gets customer, department, sort order
     * or delivery point code, and, when the customer has a sorting scheme, a sort string stored as
     * the legacy code.
     */
    @Override
    public ArrayList getClientsInBatchForSortDeviceScan(long batchID,
                                                        long customerID,
                                                        long clientID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList clientList = new ArrayList();
        Date currentDate = new java.sql.Date(System.currentTimeMillis());
        try {
            String sqlStatement = "";
            if (batchID == -1 && clientID == -1) {
                // Columns 1 to 3 all carry the client ID, so the reader's resident test passes.
                // Column 4 is null, so there is no delivery note ID, and column 11 gives -1 as the
                // distribution point. DECODE turns 0 locations into 1.
                sqlStatement =
                        " SELECT CLI.CLIENT_ID, CLI.CLIENT_ID, CLI.CLIENT_ID, null,  C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, " +
                        " DECODE(CR.NUMBEROFLOCATIONS,  0 , 1, CR.NUMBEROFLOCATIONS )," +
                        " CLI.CLIENTNUMBER," +
                        " CLI.SEARCHNAME, " +
                        " -1, /*CPP.DISTRIBUTIONPOINT_ID,*/" +
                        " DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION " +
                        " ,NVL (DR.SORTORDER, DR.ROOMNUMBER ), null " +
                        "\t,(SELECT SM.LTXSORTINGSCHEME_ID FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS" +
                        " WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND C.CUSTOMER_ID=CRS.CUSTOMER_ID) " +
                        " , CR.LAUNDRYSERVICESPARTICIPANT "+
                        " FROM" +
                        " CLIENT CLI, CLIENTRESIDENT CR, CUSTOMER C, DEPARTMENT DEP, DEPARTMENTROOM DR, CURRENCY CRR" +
                        " WHERE C.CUSTOMER_ID = ? AND  " +
                        "\t\t CLI.DATEACTIVE <= ? " +
                        "       AND CLI.DATEINACTIVE > ?" +
                        "       AND CLI.CLIENT_ID = CR.CLIENT_ID" +
                        "       AND CLI.CUSTOMER_ID = C.CUSTOMER_ID" +
                        "       AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID" +
                        "       AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
                        "       AND C.CURRENCY_ID = CRR.CURRENCY_ID" +
                        "      AND C.CURRENCY_ID = CRR.CURRENCY_ID"+
                        "\t\t\t AND CR.LAUNDRYSERVICESPARTICIPANT='Y'";               
            } else {
                // Resident and private-person branches are outer joins, and the department comes
                // from the room if there is one, otherwise from the distribution point. Rows are
                // ordered by the participant flag descending, then by resident client ID.
                sqlStatement =
                        " SELECT " +
                                "  CR.CLIENT_ID, CPP.CLIENT_ID, " +
                                " CLI.CLIENT_ID, CDN.CLIENTDELIVERYNOTE_ID, " +
                                " CUST.CUSTOMER_ID, CUST.CUSTOMERNUMBER, CUST.NAME, " +
                                " DECODE(CR.NUMBEROFLOCATIONS,  0 , 1, CR.NUMBEROFLOCATIONS )," +
                                "        CLI.CLIENTNUMBER," +

                                "        CLI.SEARCHNAME," +

                                "        CPP.DISTRIBUTIONPOINT_ID," +

                                "        NVL(DEP1.DEPARTMENT_ID," +
                                "DEP.DEPARTMENT_ID)," +
                                "        NVL(DEP1.DEPARTMENTNUMBER," +
                                " DEP.DEPARTMENTNUMBER)" +
                                "       , NVL(DEP1.DESCRIPTION," +
                                " DEP.DESCRIPTION) " +
                                " \t\t, NVL (DR.SORTORDER, DR.ROOMNUMBER ) " +
                                "\t\t\t, DELP.CODE" +
                                "\t\t\t, (SELECT SM.LTXSORTINGSCHEME_ID FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS" +
                                " WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND CUST.CUSTOMER_ID=CRS.CUSTOMER_ID)" +
                                "       , CR.LAUNDRYSERVICESPARTICIPANT "+
                                " FROM CLIENTDELIVERYNOTE CDN," +
                                " CLIENT CLI" +
                                "   LEFT OUTER JOIN(CLIENTRESIDENT CR" +
                                "   LEFT OUTER JOIN(DEPARTMENTROOM DR" +
                                "   LEFT OUTER JOIN DEPARTMENT DEP1" +
                                " ON DR.DEPARTMENT_ID = DEP1.DEPARTMENT_ID)" +
                                " ON CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID)" +
                                " ON CLI.CLIENT_ID = CR.CLIENT_ID" +

                                "   LEFT OUTER JOIN(CLIENTPRIVATEPERSON CPP" +
                                "   LEFT OUTER JOIN(DISTRIBUTIONPOINT DIP" +
                                "   LEFT OUTER JOIN DEPARTMENT DEP" +
                                " ON DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID)" +
                                " ON CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID)" +
                                " ON CLI.CLIENT_ID = CPP.CLIENT_ID" +

                                "  LEFT OUTER JOIN DELIVERYPOINT DELP" +
                                " ON CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID" +

                                "  ,CUSTOMER CUST" +
                                "  WHERE CLI.CUSTOMER_ID = CUST.CUSTOMER_ID" +
                                "  AND CDN.CLIENT_LINK_ID=CLI.CLIENT_ID " +
                                (clientID > -1 ? " AND CLI.CLIENT_ID = ? " : " AND CDN.BATCH_ID= ?  ") +
                                " ORDER BY CR.LAUNDRYSERVICESPARTICIPANT DESC, CR.CLIENT_ID ";
            }
            stmt = con.prepareStatement(sqlStatement);
            if (batchID == -1 && clientID == -1) {
                stmt.setLong(1, customerID);
                stmt.setDate(2, currentDate);
                stmt.setDate(3, currentDate);
            } else {
                // The second query has a single placeholder: the client ID when given, otherwise
                // the batch ID.
                stmt.setLong(1, clientID > -1 ? clientID : batchID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                long CLI_CLIENT_ID;
                long CDN_CLIENTDELIVERYNOTE_ID;
                long DP_DISTRIBUTIONPOINT_ID;
                long DEP_DEPARTMENT_ID;
                Client client;
                boolean isResident = false;
                long departmentNumber = 0;
                // a resident row has a value in the first column
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    isResident = true;
                }
                // Column 2 is not needed; column 3 is the client ID for both subtypes.
                idx++;
                CLI_CLIENT_ID = rs.getLong(idx++);
                client = null;
                if (!isResident) {
                    client = new ClientPrivatePerson(CLI_CLIENT_ID);
                } else {
                    client = new ClientResident(CLI_CLIENT_ID);
                }
                CDN_CLIENTDELIVERYNOTE_ID = rs.getLong(idx++);
                // A null delivery note ID becomes -1.
                client.setClientDeliveryNoteID(rs.wasNull() ? -1 : CDN_CLIENTDELIVERYNOTE_ID);
                client.setCustomer(new Customer(rs.getLong(idx++)));
                client.getCustomer().setNumber(rs.getLong(idx++));
                client.getCustomer().setName(rs.getString(idx++));
                // The number of locations is kept only for residents; columns 9 to 11 are number,
                // search name and distribution point.
                int numberOfLocations = rs.getInt(idx++);
                if (isResident) {
                    ((ClientResident) client).setNumberOfLocations(numberOfLocations);
                }
                client.setClientNumber(rs.getLong(idx++));
                client.setSearchName(rs.getString(idx++));
                DP_DISTRIBUTIONPOINT_ID = rs.getLong(idx++);
                DP_DISTRIBUTIONPOINT_ID = (rs.wasNull() ? -1 : DP_DISTRIBUTIONPOINT_ID);
                // The department number and description are read only when the department id is
                // not null; otherwise idx skips them, and a resident still gets an empty room.
                if (isResident) {
                    ClientResident cr = (ClientResident) client;
                    cr = (ClientResident) client;
                    DEP_DEPARTMENT_ID = rs.getLong(idx++);
                    cr.setDepartmentRoom(new DepartmentRoom(-1L));
                    if (!rs.wasNull()) {
                        cr.getDepartmentRoom().setDepartment(new Department(DEP_DEPARTMENT_ID));
                        cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(idx++));
                        cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cr.getDepartmentRoom().getDepartment().getNumber();
                    } else {
                        idx += 2;
                    }
                } else {
                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;
                    cpp.setDistributionPoint(new DistributionPoint(DP_DISTRIBUTIONPOINT_ID));
                    DEP_DEPARTMENT_ID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        cpp.getDistributionPoint().setDepartment(new Department(DEP_DEPARTMENT_ID));
                        cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                        cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cpp.getDistributionPoint().getDepartment().getNumber();
                    } else {
                        idx += 2;
                    }
                }
                // Column 15 is the sort order for residents and column 16 the delivery point code
                // for private persons; each subtype skips the other's column.
                if (isResident) {
                    ((ClientResident) client).getDepartmentRoom().setSortOrder(rs.getString(idx++));
                    idx++;
                } else {
                    idx++;
                    ((ClientPrivatePerson) client).setDeliveryPoint(new DeliveryPoint(-1L));
                    ((ClientPrivatePerson) client).getDeliveryPoint().setCode(rs.getString(idx++));
                }
                // Column 17 is the customer's sorting scheme, and a null scheme leaves the legacy
                // code unset. The sort string combines customer number, department number (0 when
                // none), sort order or delivery point code, client number and search name.
                long sortingShemeID = rs.getLong(idx++);

                if (!rs.wasNull()) {
                    client.setLegacyCode(pdLTXSortingScheme.makeSortSTring(
                            client.getCustomer().getNumber(),
                            departmentNumber,
                            isResident ? ((ClientResident) client).getDepartmentRoom().getSortOrder() : "",
                            client.getClientNumber(),
                            client.getSearchName(),
                            isResident ? "" : ((ClientPrivatePerson) client).getDeliveryPoint().getCode(),
                            sortingShemeID));
                }
                // Column 18 is read only for residents; any value other than Y gives false.
                if (isResident){
                    ((ClientResident) client).setLaundryServicesParticipant(rs.getString(idx++).equals("Y"));
                }else
                    idx++;
                
                clientList.add(client);
            }
	       } catch (Exception e) {
	           ExceptionHandlerServer.handle(e);
	           return clientList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clientList;
    }

    /**
     * Collects sort capacity figures: the active locations of the sorting station, the session
     * locations in use at the workstation, their difference as available, and the locations needed
     * by the customer's active participating residents.
     */
    @Override
    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(
            long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException {
        DTOSortBatchQuantities dtoSortBatchQuantities = new DTOSortBatchQuantities();
        String sqlString = " SELECT COUNT(1) FROM LTXSORTINGSTATIONLOCATION LSTL WHERE LSTL.ACTIVE='Y' ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("LSTL.LTXSORTINGSTATION_ID", 1, ltxSortingStationID, 9);
        long qtyLocations = ABSUtil.toLong(selectOneColumnGeneric(sqlString, sc), 0L);

        // The workstation ID is appended as a number literal, and -1 is passed as the fallback
        // value for the conversion of the result.
        sqlString =
                (" SELECT count(0)" +
                        " FROM" +
                        " LTXSORTINGSTATION T, WORKSTATION W, LTXSORTSESSION LSS, LTXSORTSESSIONLOCATION LSSL" +
                " WHERE" +
                " T.WORKSTATION_ID = W.WORKSTATION_ID AND LSS.LTXSORTINGSTATION_ID = T.LTXSORTINGSTATION_ID" +
                " AND" +
                " LSSL.LTXSORTSESSION_ID =  lss.ltxsortsession_id" +
                " AND" +
                " W.WORKSTATION_ID =  ").concat(String.valueOf(workStationID));
        long qtyUsed = ABSUtil.toLong(selectOneColumnGeneric(sqlString), -1L);
        long qtyNeeded = 0;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;
        Date currentDate = new java.sql.Date(System.currentTimeMillis());
        try {
            // For sort type 0, each resident needs max(1, number of locations); for type 1, each
            // resident needs one. Example: residents with 0, 2 and 3 locations need 6 under type 0
            // and 3 under type 1. Only the first group's value is used; with no rows it stays 0.
            String sqlStatement =
                    "SELECT DECODE( SM.SORTTYPE, 0, SUM ( GREATEST(1, CR.NUMBEROFLOCATIONS) ), 1, SUM( DECODE( CL.CLIENT_ID, 0, 0, CL.CLIENT_ID, 1 )  ) )  FROM CUSTOMER C, CLIENT CL, CLIENTRESIDENT CR, LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS  " +
                            "WHERE C.CUSTOMER_ID=CL.CUSTOMER_ID  AND CL.CLIENT_ID=CR.CLIENT_ID  " +
                            "AND CR.LAUNDRYSERVICESPARTICIPANT='Y'  AND CRS.CUSTOMER_ID=C.CUSTOMER_ID  AND CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID  " +
                            "AND CL.DATEACTIVE <= ?  AND CL.DATEINACTIVE > ?  AND C.CUSTOMER_ID = ?  GROUP BY SM.SORTTYPE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, currentDate);
            stmt.setDate(2, currentDate);
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                qtyNeeded = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A failure in this query returns null instead of the DTO.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        dtoSortBatchQuantities.setQtyLocations(qtyLocations);
        dtoSortBatchQuantities.setQtyUsed(qtyUsed);
        // Example: 40 locations with 25 in use gives 15 available; the difference is not limited
        // at 0.
        dtoSortBatchQuantities.setQtyAvailable(qtyLocations - qtyUsed);
        dtoSortBatchQuantities.setQtyNeeded(qtyNeeded);
        return dtoSortBatchQuantities;
    }

    /**
     * Passes a null delivery date, so onlyActive compares with today.
     */
    @Override
    public ArrayList getCollectionResidents(SelectionCriteria sc, boolean onlyActive)
            throws ServerArchipelException {
        return this.getCollectionResidents(sc, onlyActive, null);
    }

    /**
     * Passes a null delivery date, so onlyActive compares with today.
     */
    @Override
    public ArrayList getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive)
            throws ServerArchipelException {
        return this.getCollectionPrivatePersons(sc, onlyActive, null);
    }

    /**
     * Returns 1 for a resident and 2 for a private person; returns 0 when the client has neither
     * row, does not exist, or the query failed. The resident test comes first.
     */
    @Override
    public int isClientResidentOrPrivatePerson(long clientID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select c.client_id, cr.client_id, cpp.client_id\n" +
                "  from CLIENT C\n" +
                "  left outer join CLIENTRESIDENT CR\n" +
                "    on C.CLIENT_ID = CR.CLIENT_ID\n" +
                "  left outer join CLIENTPRIVATEPERSON CPP\n" +
                "    on C.CLIENT_ID = CPP.CLIENT_ID\n" +
                " where C.CLIENT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            rs = stmt.executeQuery();
            long foundID = 0;
            if (rs.next()) {
                foundID = rs.getLong(2);
                if (!rs.wasNull()) {
                    return 1;
                } else {
                    foundID = rs.getLong(3);
                    if (!rs.wasNull()) {
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

  /**
   * Calls the stored function getLastClientRentdate with the client ID and returns its DATE
   * result, or null when it returns null or fails.
   */
  @Override
  public Date getLastClientRentdate (long pId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    CallableStatement stmt = null;
    Date rc = null;
    try {
      // Stored function returns the last rent date of the client
      String sqlLastClientRentdate = "{? = call getLastClientRentdate(?)} ";
      stmt = con.prepareCall(sqlLastClientRentdate);
      stmt.registerOutParameter(1, Types.DATE);
      stmt.setLong(2, pId);
      stmt.execute();
      rc = stmt.getDate(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try { if (stmt != null) stmt.close(); }
      catch(Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return rc;
  }

  /**
   * Finds a resident of the customer whose name matches pName case-insensitively with LIKE, so the
   * caller may include % or _ wildcards. Only the first matching row is used; null when none.
   */
  @Override
  public ClientResident getClientByName (long pCustID, String pName) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ClientResident client = null;
    try {
      String sqlStatement =
          "SELECT c.client_id, c.clientnumber, c.name, dr.departmentroom_id, dr.roomnumber \n" +
          "FROM client c, clientresident cr, departmentroom dr \n" +
          "WHERE c.customer_id = ? \n" +
          "      AND c.client_id = cr.client_id \n" +
          "      AND cr.departmentroom_id = dr.departmentroom_id \n" +
          "      AND LOWER(c.name) LIKE LOWER(?) ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, pCustID);
      stmt.setString(idx++, pName);
      rs = stmt.executeQuery();
      if (rs.next()) {
        idx = 1;
        client = new ClientResident(rs.getLong(idx++));
        client.setClientNumber(rs.getLong(idx++));
        client.setName(rs.getString(idx++));
        client.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
        client.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return client;
  }


  /**
   * The argument is bound as the client ID in both branches. Returns the department of the private
   * person's distribution point or of the resident's room, or -1 when neither exists or on
   * failure.
   */
  @Override
  public long getClientDepartmentID(long pCustID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DeliveryPoint dp = null;
    try {
      String sqlStatement =
          "select dip.department_id \n" +
          "  from clientprivateperson cp, distributionpoint dip \n" +
          " where cp.client_id = ? " +
          "   and cp.distributionpoint_id = dip.distributionpoint_id \n" +
          "union \n" +
          "select dr.department_id \n" +
          "  from clientresident cr, departmentroom dr \n" +
          " where cr.client_id = ? " +
          "   and cr.departmentroom_id = dr.departmentroom_id \n" +
          "";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, pCustID);
      stmt.setLong(2, pCustID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return -1;
      }
      else {
        return rs.getLong(1);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return -1;
  }


  /**
   * Tells whether the clients behind the given delivery note IDs share one department. Each branch
   * gets one placeholder per ID followed by -1, so an empty list still forms a valid IN (-1).
   * Example for two IDs: IN (?,?,-1) appears twice, bound at positions 1, 2 and 3, 4.
   */
  @Override
  public boolean clientsHaveSameDepartment (ArrayList<Long> cdnIDs) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DeliveryPoint dp = null;
    try {
      StringBuilder sqlStatement =
          new StringBuilder("SELECT COUNT(DISTINCT(dep_id))\n" +
          "  FROM (SELECT de.department_id dep_id\n" +
          "          FROM clientresident     cr,\n" +
          "               departmentroom     de,\n" +
          "               distributionpoint  dp,\n" +
          "               clientdeliverynote cdn\n" +
          "         WHERE cr.departmentroom_id = de.departmentroom_id\n" +
          "           AND de.distributionpoint_id = dp.distributionpoint_id\n" +
          "           AND cdn.client_link_id = cr.client_id\n" +
          "           AND cdn.clientdeliverynote_id IN (");

      for (int i=0; i<cdnIDs.size(); i++) {
        sqlStatement.append("?,");
      }
      sqlStatement.append("-1) ");
      sqlStatement.append("UNION\n" +
          "\n" +
          "        SELECT dp.department_id dep_id\n" +
          "          FROM clientprivateperson cp,\n" +
          "               distributionpoint   dp,\n" +
          "               clientdeliverynote  cdn\n" +
          "         WHERE cp.distributionpoint_id = dp.distributionpoint_id\n" +
          "           AND cdn.client_link_id = cp.client_id\n" +
          "           AND cdn.clientdeliverynote_id IN (");
      for (int i=0; i<cdnIDs.size(); i++) {
        sqlStatement.append("?,");
      }
      sqlStatement.append("-1)) ");

      stmt = con.prepareStatement(sqlStatement.toString());
      Iterator<Long> it = cdnIDs.iterator();
      int idx = 1;
      // each id is bound once in the first and once in the second IN list
      while (it.hasNext()) {
        long id = it.next();
        stmt.setLong(idx, id);
        // The second list starts right after the first, so its position is offset by the list
        // size.
        stmt.setLong(idx + cdnIDs.size(), id);
        idx++;
      }
      rs = stmt.executeQuery();
      if (rs.next()){
        // The department ids of both branches are counted together, so notes in one shared
        // department give 1. Notes in different departments give more than 1, and the result is
        // false. No matching notes count 0, also false.
        return rs.getLong(1) == 1;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }


  /**
   * Any failure while asking for the FLEXFIELDS module counts as the module being absent.
   */
  private boolean hasFlexFields() {
    boolean hasFlexFields = false;

    try {
      hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
    }
    catch (Exception ex) {
      hasFlexFields = false;
    }

    return hasFlexFields;
  }

  /**
   * Finds a pool client for pClient's customer. When pSettings' allow-pool-clients value is 2,
   * active residents of client type 2 are searched, with conditions on pClient's own ID and on the
   * room. If that yields nothing, any client of type 3 is taken from the combo list. The first
   * client found is returned, or null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Client getPoolClient (CustomerResidentialSettings pSettings, Client pClient) throws ServerArchipelException {
    ArrayList<Client> allClients = new ArrayList<Client>();
    Client poolClient = null;

    if (pSettings.getAllowPoolClients() == 2) {
      try {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer", 1,
                        Long.valueOf(pClient.getCustomer().getID()), 9);
        sc.addCondition("clientType", 1, Integer.valueOf(2), 9);
        sc.addCondition("client_ID", 2, Long.valueOf(pClient.getID()), 9);
        sc.addCondition("departmentroom_id", 1, Integer.valueOf(-1), 9);
        allClients = (ArrayList<Client>) getCollectionResidents(sc, true);
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }


    if (allClients.isEmpty()) {
      try {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer", 1,
                        Long.valueOf(pClient.getCustomer().getID()), 9);
        sc.addCondition("clientType", 1, Integer.valueOf(3), 9);
        allClients = (ArrayList<Client>) getCollectionForCombo(sc);
      }
      catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }


    if (!allClients.isEmpty())
      poolClient = allClients.get(0);

    return poolClient;
  }

  /**
   * Lists ID, number and name of each client of the customer; on failure, the clients read so far.
   */
  @SuppressWarnings("unchecked")
  @Override
  public ArrayList<Client> getAllClientsForCustomer (long cust_id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Client> clients = new ArrayList<Client>();
    try {
      String sql = "SELECT c.client_id, c.clientnumber, c.name FROM client c WHERE c.customer_id = ?";

      stmt = con.prepareStatement(sql);
      stmt.setLong(1, cust_id);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        Client c = new Client(rs.getLong(idx++));
        // The client number is read as an int.
        c.setClientNumber(rs.getInt(idx++));
        c.setName(rs.getString(idx++));
        clients.add(c);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return clients;
  }

  /**
   * True when the customer already has a client with this number; false also after a handled
   * failure.
   */
  @Override
  public boolean existsClientByNumber (long customerID, long clientNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    boolean result = false;
    try {
      String sqlStatement =
          " select 1 from CLIENT C " +
          "where C.CUSTOMER_ID = ? and C.CLIENTNUMBER = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, clientNumber);
      rs = stmt.executeQuery();
      result = rs.next();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return result;
  }

  /**
   * Runs the same test as existsClientByNumber and returns true on the first row found.
   */
  @Override
  public boolean existsClientNoForCustomer (long customerId, long clientNo) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sql =
          "select 1\n" +
          "  from CLIENT CL\n" +
          " where CL.CUSTOMER_ID = ?\n" +
          "   and CL.CLIENTNUMBER = ?";
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, customerId);
      stmt.setLong(2, clientNo);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return true;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }
}
