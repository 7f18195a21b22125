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

/**
 * Client persistent delegate
 *
 */
@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

    private IPDDeliveryPoint    pdDeliveryPoint;

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDepartmentRoom pdDepartmentRoom;

    private IPDClientCategory pdClientCategory;

    private IPDLTXSortingScheme pdLTXSortingScheme;

    private IPDCustomer pdCustomer;

    private IPDDialogFlexFields pdDialogFlexFields;

    private static final String LOAD_CLIENT_LINK = "select CLIENTNUMBER, NAME from CLIENT_LINK where CLIENT_LINK_ID = ?";

    /**
     * Builds the fixed CRUD and lock statements once per instance, so the generic persistence base
     * can use them without asking this class again.
     */
    public PDClient(){
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }


    /**
     * Loads residents and private persons through one outer-joined query. Special
     * pseudo-conditions are taken out of the criteria, turned into SQL fragments here and bound by
     * position before the generic WHERE parameters. Returns a single count for a count select.
     * Returns null when an exception is passed to the handler.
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

        // A resident whose deceased date is today or earlier counts as stopped. See the check
        // below.
        Date currentDate = new Date(System.currentTimeMillis());

        // -1 means no default business unit condition was given. The bind block below tests for
        // this value.
        Long bu_id = Long.valueOf(-1);

        boolean hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");
        try {
            // The order of these columns is the read order in the loop. CR.CLIENT_ID and
            // CPP.CLIENT_ID decide the subtype, and the six resident columns come before the four
            // private-person columns.
            String sqlColumns = " C.CLIENT_ID, CR.CLIENT_ID id, CPP.CLIENT_ID cppId, C.CLIENTNUMBER, C.SEARCHNAME, C.NAME,  C.FIRSTNAME, C.CUSTOMER_ID, CUST.CUSTOMERNUMBER, C.ADMINNUMBER, C.CLIENTTYPE, C.DATEINACTIVE, c.PRESORTNUMBER, CR.DEPARTMENTROOM_ID, DR.ROOMNUMBER, DR.DEPARTMENT_ID, DEP1.DEPARTMENTNUMBER, DEP1.DESCRIPTION, CR.DECEASEDDATE, CPP.DISTRIBUTIONPOINT_ID, DIP.DEPARTMENT_ID dipId, DEP.DEPARTMENTNUMBER depNo, DEP.DESCRIPTION depDesc ";
            String sqlFromWhere = "from CLIENT C left outer join (CLIENTRESIDENT CR left outer join (DEPARTMENTROOM DR left outer join DEPARTMENT DEP1 on DR.Department_Id = DEP1.Department_Id)on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) on C.CLIENT_ID = CR.CLIENT_ID left outer join (CLIENTPRIVATEPERSON CPP left outer join (DISTRIBUTIONPOINT DIP left outer join DEPARTMENT DEP on DIP.Department_Id = DEP.Department_Id) on CPP.DISTRIBUTIONPOINT_ID = DIP.Distributionpoint_Id) on C.CLIENT_ID = CPP.CLIENT_ID, CUSTOMER CUST  where C.CUSTOMER_ID = CUST.CUSTOMER_ID ";
            SelectionCriteria.ConditionObject co = null;
            long excludeClientsWithoutFinishingMethodID = -1;

            // Removed from the criteria so getSQLWhere does not render it as a normal column. A
            // value of 0 or less removes the condition without adding a filter.
            co = sc.getConditionForField("excludeClientsWithoutFinishingMethodID");
            if (co != null) {
                if (((Long) co.value).longValue() > 0) {
                    excludeClientsWithoutFinishingMethodID = ((Long) co.value).longValue();
                }
                sc.removeCondition(co);
            }

            if (excludeClientsWithoutFinishingMethodID != -1) {
                // Keeps clients that have the given finishing method or have no finishing method
                // at all. The fragment has one placeholder.
                sqlFromWhere += " and (exists (select 1\n" +
                        "                from CLIENTFINISHINGMETHOD CLFM\n" +
                        "                where CLFM.CLIENT_ID = C.CLIENT_ID\n" +
                        "                 and CLFM.FINISHINGMETHOD_ID = ?) or not exists\r\n" +
                        "      (select 1\n" +
                        "         from CLIENTFINISHINGMETHOD CLFM\n" +
                        "        where CLFM.CLIENT_ID = C.CLIENT_ID))\n";
            }

            // A pseudo-condition that only sets a flag. It is removed so that it never reaches the
            // generated WHERE.
            boolean bRemoveResNoStop=false;
            if (sc!=null && sc.getConditionForField("residentsWithNoStops")!=null) {
                bRemoveResNoStop=true;
                sc.removeCondition(sc.getConditionForField("residentsWithNoStops"));
            }


            long filterForProcessingOrInvoiceingBU = -1;

            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {
                if (((Long) co.value).longValue() > 0) {
                    filterForProcessingOrInvoiceingBU = ((Long) co.value).longValue();
                }
                sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingBU > 0) {
                // Three placeholders, all bound with the same business unit id.
                sqlFromWhere += " AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" +
                        "     OR \n" +
                        "     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" +
                        "             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?))) \n";
            }

            long filterForProcessingOrInvoiceingOrInternalBU = -1;

            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {
            	// A null value removes the condition and leaves the filter off.
            	if (co.value != null) {
            		filterForProcessingOrInvoiceingOrInternalBU = ((Long) co.value).longValue();
            	}
            	sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
            	// Four placeholders. This is the same as the filter above plus the internal
            	// processing unit.
            	sqlFromWhere += " AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" +
            			"     OR \n" +
            			"     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" +
            			"             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ? OR CA.INTERNALPROCESSINGBU_ID = ?))) \n";
            }

            // The following fragment is added only when neither explicit business unit filter is
            // active. The bind block near the end checks the same condition.
            if (sc != null && sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice") != null) {
                bu_id = (Long) sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice").value;
                String sqlInternalCalc="";
                // The extra OR adds a fourth placeholder, but only when the INTERNALCALC module is
                // present.
                if (hasINTERNALCALC) sqlInternalCalc=" OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ";
                String additionalSQL = "(cust.defaultbusinessunit_id = ? or exists (select 1 from CUSTOMERACTIVITIES  where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID and (CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.Invoicebusinessunit_Id = ? "+sqlInternalCalc+")))";
                sc.removeCondition(sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice"));

                if (filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0) {
                    sqlFromWhere += " AND " + additionalSQL;
                }
            }

            // Built after all pseudo-conditions are removed, so it only covers real properties.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlFromWhere += " AND " + sqlWhere;
            }

            String sqlStatement = "select "+sqlColumns+sqlFromWhere;
            String sqlToEx=persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "C.CLIENT_ID", this, sqlStatement);
            stmt=con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Parameters are bound in the same order in which the fragments were appended.
            // Finishing method comes first, then the business unit filters, then the generic
            // WHERE. Changing the order of the appends requires changing this order too.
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

            if (filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0 && bu_id > -1) {
                // All placeholders get the same value, so the extra INTERNALCALC bind can come
                // first.
                if (hasINTERNALCALC) stmt.setLong(index++, bu_id);
                stmt.setLong(index++, bu_id);
                stmt.setLong(index++, bu_id);
                stmt.setLong(index++, bu_id);
            }

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }
            doBindRowLoadVariables(stmt, sc);

            rs=stmt.executeQuery();
            // The fetch size is only a starting capacity. The list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            boolean bAddClient=true;
            ClientResident cr=null;

            // A count select returns one row with the count in column 1.
            if (isCountSelect(sc) && rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
                return al;
            }

            while (rs.next()) {
                client = null;
                bAddClient = true;

                index = 1;
                long id = rs.getLong(index++);
                // A non-null CR.CLIENT_ID marks a resident. The CPP id column is then skipped.
                long idTemp = rs.getLong(index++);
                if (!rs.wasNull()) {
                    client = new ClientResident(idTemp);
                    index++;
                } else {
                    idTemp = rs.getLong(index++);
                    // A client with neither subtype row is logged and skipped instead of failing
                    // the whole load.
                    if(rs.wasNull()) {
                        String inconsistentClientUserMessage = String.format("Inconsistent CLIENT table: No matching found in RESIDENT or PRIVATEPERSON for the Client with ID = %d.", id);
                        Exception InconsistentClientEx = new RuntimeException(inconsistentClientUserMessage);
                        ExceptionHandlerServer.handleWithLogOnly(InconsistentClientEx, "");
                        continue;
                    }
                    client = new ClientPrivatePerson(idTemp);
                }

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

                if (client instanceof ClientResident) {
                    cr = (ClientResident) client;
                    cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));
                    cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));
                    cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
                    cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
                    cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++));
                    cr.setDeceseadDate(rs.getDate(index++));

                    // With residentsWithNoStops, residents deceased on or before today are read
                    // but left out of the result.
                    if (bRemoveResNoStop && cr.getDeceseadDate() != null && ABSUtil.compareSQLDates(cr.getDeceseadDate(), currentDate) <= 0) {
                        bAddClient = false;
                    }
                } else {
                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;
                    // Skips the six resident columns, from DEPARTMENTROOM_ID to DECEASEDDATE,
                    // which are null for private persons.
                    index += 6;
                    cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                    cpp.getDistributionPoint().setDepartment((new Department(rs.getLong(index++))));
                    cpp.getDistributionPoint().getDepartment().setNumber((rs.getLong(index++)));
                    cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
                }

                if (bAddClient) {
                    al.add(client);
                }
            }

            // A search by client number that found nothing is checked again against CLIENT alone.
            // The point is to tell the user which condition excluded the client. The
            // WarningException is thrown inside the try, so it reaches the general handler below.
            if(al.isEmpty() && sqlWhere != null && sqlWhere.indexOf("C.CLIENTNUMBER = ?")>=0) {

                String errorMsg = "";
                StringBuffer newSqlBuff = new StringBuffer("select distinct C.CLIENTNUMBER ");
                int noOfCond=sc.getNoConditions();
                int saveIndexClientNumber=-1;
                int saveIndexCustomerID=-1;

                // Customer and client number become WHERE parameters. Every other condition adds a
                // select column, in criteria order.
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
                String newSqlTables=" from CLIENT C ";
                String newSqlWhere=" where C.CLIENTNUMBER = ? ";

                if(saveIndexCustomerID!=-1) {
                    newSqlWhere+=" and C.CUSTOMER_ID = ? ";
                }

                newSql+=newSqlTables+newSqlWhere;

                // Close the ResultSet and PreparedStatement used so far, and create a new PreparedStatement for the new SQL String.
                DbUtils.close(rs, stmt);
                stmt=con.prepareStatement(newSql);

                // The client number is always parameter 1 and the customer id is parameter 2 when
                // present.
                stmt.setObject(1, sc.getValue(saveIndexClientNumber));
                if(saveIndexCustomerID!=-1){
                    stmt.setObject(2, sc.getValue(saveIndexCustomerID));
                }
                rs=stmt.executeQuery();

                if(rs.next()) {

                    // Column 1 is CLIENTNUMBER, so the extra columns start at 2. The loop must
                    // skip the same fields as the loop that built them, so that positions line up.
                    posToTakeObject=2;

                    for(int i=0 ; i<noOfCond ; i++) {

                        if(sc.getField(i).equals("customer") || sc.getField(i).equals("clientNumber")) {
                            continue;
                        } else if (sc.getField(i).equals("dateActive")) {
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
                            int dbObj = rs.getInt(posToTakeObject);
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
                                errorMsg += "\n - "+getResourceBundle().getString("msgPDClient4")+ " " + dbObj;
                            }
                        } else {
                            if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getObject(posToTakeObject))) {
                                errorMsg+="\n -  "+getResourceBundle().getString("msgPDCustomer15")+" "+getDBColumnByProperty(sc.getField(i))+":"+rs.getObject(posToTakeObject);
                            }
                        }

                        posToTakeObject++;
                    }

                    // cr and bAddClient hold the last row read by the main loop. They explain an
                    // exclusion caused by a stopped resident.
                    if(!bAddClient && cr!=null) {
                        errorMsg+="\n - "+getResourceBundle().getString("msgServiceStopped")+" "+ABSUtil.getDefaultDateFormat().format(cr.getDeceseadDate());
                    }
                } else {
                    // No client with this number exists, so only the not-found message is shown.
                    errorMsg="\n - "+getResourceBundle().getString("msgPDClient3");
                }

                throw new WarningException(errorMsg, "");
            }
            return al;

        } catch(ProcessCancelledException pce){
            // a cancelled process still returns what was collected so far
            return al;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            try {
                // rs and stmt may have been reassigned by the second query. Closing here covers
                // whichever pair is current.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

}
