package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> 
                             implements IPDClient {

    private IPDLTXSortingScheme pdLTXSortingScheme;
	
	@Override
    public ArrayList getAllClientsForShortCode(long customerID, String code,
                                               boolean showParticipantsOnly) throws ServerArchipelException {
        // A null or empty code returns null, not an empty list; callers must handle both.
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
            // The code is upper-cased and given a trailing wildcard to match the upper(...) like
            // in the query, so "ab" matches any short code starting with "AB" in any case.
            stmt.setString(2, new StringBuilder(String.valueOf(code)).append("%").toString().toUpperCase());
            // Today's date bounds both sides of the active window: active on or before today and
            // inactive only after today.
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

    @Override
    public ArrayList<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds)
        throws ServerArchipelException {
        // Ids are joined with commas, e.g. [3, 7] becomes "3,7"; an empty list gives "", which
        // lists all clients of the customer.
        String departments = "";

        for (long d : departmentIds) {
            if (!"".equals(departments)) {
                departments += ",";
            }
            departments += String.valueOf(d);
        }
        return getAllClientsForWebReporting(customerId, departments);
    }

    @Override
    public ArrayList<Client> getAllClientsForWebReporting(long customerId, String departments)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Client> clientList = new ArrayList<Client>();

        try {
            // split with limit -1 keeps empty trailing entries, so "3," yields an empty id whose
            // parse fails and ends in the catch block.
            String[] departmentIdList = departments != null && !departments.isEmpty()
                    ? departments.split(",", -1) : new String[0];
            String sqlStatement =
                " SELECT cl.client_id, cl.clientnumber, cl.name \n" +
                " FROM client cl, clientresident cr \n" +
                " WHERE cl.customer_id = ? \n" +
                "       AND cl.client_id = cr.client_id \n";

                // One placeholder is generated per id, so the SQL and the bound values always
                // agree in count; with no ids the department filter is left out.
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
                // Each id is trimmed, so "3, 7" is accepted; a non-numeric id throws
                // NumberFormatException.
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



    @Override
    public ArrayList getClientsInBatchForSortDeviceScan(long batchID, long customerID)
            throws ServerArchipelException {
        // -1 means no client filter; with the batch also -1 the customer-wide query is used.
        return getClientsInBatchForSortDeviceScan(batchID, customerID, -1L);
    }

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
            // With no batch and no client, every active laundry participant of the customer is
            // returned and no delivery note is involved; otherwise rows come from delivery notes,
            // filtered by client when clientID is above -1 and by batch otherwise.
            if (batchID == -1 && clientID == -1) {
                // This query returns the client id in the first three columns and a null delivery
                // note, so its rows always have a non-null first column and are read as residents;
                // the -1 distribution point keeps the column count equal to the other query.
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
                // The delivery-note query has a single parameter, chosen the same way as the WHERE
                // clause so the two stay in step.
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
                idx++;
                CLI_CLIENT_ID = rs.getLong(idx++);
                client = null;
                if (!isResident) {
                    client = new ClientPrivatePerson(CLI_CLIENT_ID);
                } else {
                    client = new ClientResident(CLI_CLIENT_ID);
                }
                CDN_CLIENTDELIVERYNOTE_ID = rs.getLong(idx++);
                // A null delivery note id is stored as -1, because getLong returns 0 for SQL NULL.
                client.setClientDeliveryNoteID(rs.wasNull() ? -1 : CDN_CLIENTDELIVERYNOTE_ID);
                client.setCustomer(new Customer(rs.getLong(idx++)));
                client.getCustomer().setNumber(rs.getLong(idx++));
                client.getCustomer().setName(rs.getString(idx++));
                int numberOfLocations = rs.getInt(idx++);
                if (isResident) {
                    ((ClientResident) client).setNumberOfLocations(numberOfLocations);
                }
                client.setClientNumber(rs.getLong(idx++));
                client.setSearchName(rs.getString(idx++));
                DP_DISTRIBUTIONPOINT_ID = rs.getLong(idx++);
                DP_DISTRIBUTIONPOINT_ID = (rs.wasNull() ? -1 : DP_DISTRIBUTIONPOINT_ID);
                // The department number and description are read only when the department id is
                // not null; otherwise idx is not advanced for them, so later columns are read from
                // shifted positions for that row.
                if (isResident) {
                    ClientResident cr = (ClientResident) client;
                    cr = (ClientResident) client;
                    DEP_DEPARTMENT_ID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        cr.setDepartmentRoom(new DepartmentRoom(-1L));
                        cr.getDepartmentRoom().setDepartment(new Department(DEP_DEPARTMENT_ID));
                        cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(idx++));
                        cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cr.getDepartmentRoom().getDepartment().getNumber();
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
                    }
                }
                // Resident and private-person rows consume the same columns in a different order:
                // a resident reads the sort order and skips the delivery point code, a private
                // person skips the sort order and reads the code. Both paths must advance idx by
                // exactly two so the sorting scheme column lines up.
                if (isResident) {
                    ((ClientResident) client).getDepartmentRoom().setSortOrder(rs.getString(idx++));
                    idx++;
                } else {
                    idx++;
                    ((ClientPrivatePerson) client).setDeliveryPoint(new DeliveryPoint(-1L));
                    ((ClientPrivatePerson) client).getDeliveryPoint().setCode(rs.getString(idx++));
                }
                long sortingShemeID = rs.getLong(idx++);

                // The legacy sort string is built only when the customer has a sorting method with
                // a scheme. Residents pass their room sort order and an empty delivery code;
                // private persons pass the reverse.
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
                // A null participant flag on a resident row makes this call throw, which ends the
                // loop and returns the rows read so far.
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

    @Override
    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(
            long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException {
        DTOSortBatchQuantities dtoSortBatchQuantities = new DTOSortBatchQuantities();
        String sqlString = " SELECT COUNT(1) FROM LTXSORTINGSTATIONLOCATION LSTL WHERE LSTL.ACTIVE='Y' ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("LSTL.LTXSORTINGSTATION_ID", 1, ltxSortingStationID, 9);
        // A missing result counts as 0 locations.
        long qtyLocations = ABSUtil.toLong(selectOneColumnGeneric(sqlString, sc), 0L);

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
        // qtyUsed falls back to -1 when no value comes back, which makes qtyAvailable one more
        // than qtyLocations.
        long qtyUsed = ABSUtil.toLong(selectOneColumnGeneric(sqlString), -1L);
        long qtyNeeded = 0;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;
        Date currentDate = new java.sql.Date(System.currentTimeMillis());
        try {
            // Sort type 0 counts each participant's locations with at least one each; sort type 1
            // counts one per client. A customer with no settings gives no row, leaving qtyNeeded
            // at 0.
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
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        dtoSortBatchQuantities.setQtyLocations(qtyLocations);
        dtoSortBatchQuantities.setQtyUsed(qtyUsed);
        // Available may go negative when more locations are in use than are active.
        dtoSortBatchQuantities.setQtyAvailable(qtyLocations - qtyUsed);
        dtoSortBatchQuantities.setQtyNeeded(qtyNeeded);
        return dtoSortBatchQuantities;
    }

    @Override
    public ArrayList getCollectionResidents(SelectionCriteria sc, boolean onlyActive)
            throws ServerArchipelException {
        return this.getCollectionResidents(sc, onlyActive, null);
    }

    @Override
    public ArrayList getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive)
            throws ServerArchipelException {
        return this.getCollectionPrivatePersons(sc, onlyActive, null);
    }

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
            // Returns 1 for a resident, 2 for a private person, and 0 when the client is unknown,
            // is neither, or the query fails. Residency is checked first, so a client in both
            // tables gives 1.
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
}
