package obvatia.dal.pwb;
import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient
{

    public long createOrStore ( PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
    {
        long id = 0;
        int index = 1;
        Client client = ( Client ) po;

        if ( createOperation )
        {
            try
            {
                // On create the row id is drawn from the CLIENT sequence before any parameter is
                // bound, and any failure there is rethrown as a SQLException carrying only the
                // bundle message, so the original cause is dropped.
                id = getTableNextID( Transaction.getConnection (), "CLIENT" );
            }
            catch ( Exception ex )
            {
                throw new SQLException( getResourceBundle().getString( "msgFail_to_get_nextID" ) );
            }
            // The new id is written back onto the client so callers and the subtype rows that
            // follow can use it; the method also returns it, while an update returns 0.
            client.setID( id );
            stmt.setLong( 1, client.getID() );
            // Parameter 1 is the id only on create, so every later column shifts by one; on update
            // the id is bound last instead, for the WHERE clause.
            index++;
        }
        // The timestamp is always refreshed to the current time here, on both create and update,
        // before it is bound further down.
        client.setTimestamp( new Timestamp( System.currentTimeMillis() ) );
        // The customer must be set; a null customer fails here before anything is written.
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
            // A missing flag is stored as NULL rather than an id, so FLAG_ID is optional while the
            // flag start date below is bound as given.
            stmt.setNull( index, Types.NUMERIC );
        }
        else
        {
            stmt.setLong( index, client.getFlag().getID() );
        }
        // The index moves on once after either branch so the flag takes exactly one slot.
        index++;

        // FLAG_START_DATE
        stmt.setDate( index++, client.getFlagStartDate() );

        // DATE_ACTIVE
        stmt.setDate( index++, client.getDateActive() );

        // DATE_INACTIVE
        stmt.setDate( index++, client.getDateInactive() );
        stmt.setString( index++, client.getRemark() );
        // From here the bind order must match the column order of the statement passed in;
        // getSQLInsert lists CLIENTTYPE, SYSTEMUSER_ID, TIMESTAMP, presortnumber, SHORTCOUNTCODE,
        // PUBLICSERVICENUMBER, budgetclient, ALLOWONETIMECHARGE, ALLOWREPAIR, ONETIMECHARGED,
        // ADMINNUMBER in that order.
        stmt.setInt( index++, client.getClientType() );
        stmt.setLong( index++, sysUserID );
        stmt.setTimestamp( index++, client.getTimestamp() );

        // PRESORTNUMBER;
        stmt.setInt( index++, client.getPresortNumber() );
        stmt.setString( index++, client.getShortCountCode() );
        stmt.setString( index++, client.getPublicServiceNumber() );
        stmt.setInt( index++, client.getBudgetClient() );
        stmt.setInt( index++, client.getAllowOneTimeCharge() );
        stmt.setInt( index++, client.getAllowRepair() );
        stmt.setInt( index++, client.getOneTimeCharge() );
        stmt.setString( index++, client.getAdminNumber() );

        if ( ! createOperation )
        {
            // On update the record's own id fills the last placeholder, the key of the WHERE
            // clause; on create this slot does not exist.
            stmt.setLong( index++, po.getID() );
        }

        // On create, 27 parameters are bound, matching getParams(27) in getSQLInsert: the id plus
        // 26 columns.
        int rows = stmt.executeUpdate();

        // An update that touches no row means the client is gone or the key did not match, and is
        // reported with the NO_DATA_FOUND code; a create is not checked this way.
        if ( !createOperation && rows == 0 )
        {
            throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
        }
        
        return id;
    }

    /**
     * Writes the resident row for a client; its id must already be set, as it is reused from the
     * CLIENT row rather than drawn from a sequence.
     */
    private long createOrStoreResident ( PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
    {
        int index = 1;

        ClientResident clientresident = ( ClientResident ) po;

        if ( createOperation )
        {
            // On create the resident id goes first; on update it is bound last as the key.
            stmt.setLong( 1, clientresident.getID() );
            index++;
        }
        stmt.setString( index++, clientresident.getLabelName() );

        // BIRTH_DATE
        stmt.setDate( index++, clientresident.getBirthDate() );

        // DECEASED_DATE
        stmt.setDate( index++, clientresident.getDeceseadDate() );

        // The department room must be set, unlike the client category below, which may be NULL.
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
        // This binds the timestamp the resident already carries; it is not refreshed in this
        // method.
        stmt.setTimestamp( index++, clientresident.getTimestamp() );
        
        // The participant flag is stored as the text Y or N, not as a number.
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
        // The id returned is the one already on the object, for both create and update.
        return clientresident.getID();
    }

    /**
     * Writes the private person row; the id is reused from the CLIENT row. The connection
     * parameter is not used in this method.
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

        // The distribution point is required; only the delivery point may be NULL.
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
     * Returns the client holding the lowest client number, for one customer or, with -1, across
     * all customers.
     */
    @Override
    public PersistentObject getMinClient(long customer_id) throws ServerArchipelException
    {
        return getMinMaxClient(true, customer_id);
    }

    @Override
    public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException
    {
        return getMinMaxClient(false, customer_id);
    }

    /**
     * Builds a query that first finds the min or max client number and then the client id carrying
     * it; with customer 1 and min it reads "... where CLIENTNUMBER = (select min(...) from CLIENT
     * where CLIENT.CUSTOMER_ID = ?) and CUSTOMER_ID = ?".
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

            // -1 means no customer filter; any other value adds the filter both inside the
            // subquery and on the outer row, since client numbers can repeat across customers.
            if ( customerID != -1 )
            {
                sqlWhere = "where ";
                sqlWhere = sqlWhere.concat( " CLIENT.CUSTOMER_ID = ? " );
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
                // The same customer id is bound twice, once per placeholder, in the order they
                // appear in the text.
                stmt.setLong( idx++, customerID );
            }

            int i = 1;

            rs = stmt.executeQuery();

            // With no rows, or with only NULL client numbers, nothing matches and the empty result
            // is raised as an error.
            if ( ! rs.next() )
            {
                throw new ExhaustedResultSetException( getResourceBundle().getString( "No_data_found" ) );
            }

            // get the Client-Id
            long id = rs.getLong( 1 );
            Client client = getClientByID( id );
            return client;
        }
        catch ( Exception e )
        {
             // After the handler, execution falls through to return null, so callers must allow
             // for a null client.
             ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return null;
    }

    /**
     * Finds another client of the same customer using this short count code, leaving out the
     * client itself so a record does not clash with its own value; returns that client's number,
     * or -1 when there is none.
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
                // Only the first match is read; more than one clash still yields a single number.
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

            // An aggregate always returns one row, so next is not checked; when the customer has
            // no clients the max is NULL and getLong turns it into 0.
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
        // 0 is also returned after an error is handled, the same as for a customer without
        // clients.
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
        // The trailing "where 0 = 0" lets callers append further conditions starting with "and"
        // without checking whether a WHERE is already present.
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
        // Unlike the general select, this one uses inner joins, so only clients with a private
        // person row, a distribution point with a department, and a billing info row come back.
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
        // Only clients with a resident row, a department room with its department, and a billing
        // info row are returned; a missing client category or flag still leaves the row in.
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
     * Uses the same FROM and WHERE as getSQLSelectAllResidents so the count matches the rows it
     * returns; keep the two in step.
     */
    private static String getSQLSelectAllResidentsCountOnly()
    {
        // There is no space between the closing parenthesis and "from"; the statement relies on
        // the database reading the parenthesis as the end of the token.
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
        // Both subtype rows are left joined, so a null CR.CLIENT_ID or CPP.CLIENT_ID tells which
        // kind of client, if either, the row belongs to. C.TIMESTAMP is selected twice, at
        // positions 33 and 39.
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

    private static String getSQLInsert()
    {
        return "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, LEGACYCODE, NAME, SEARCHNAME, FIRSTNAME, " +
        "GENDER, EMAIL, PHONENUMBER, MOBILEPHONENUMBER, FLAG_ID, FLAGSTARTDATE, "+
        "DATEACTIVE, DATEINACTIVE, REMARK, CLIENTTYPE, SYSTEMUSER_ID, TIMESTAMP, presortnumber, SHORTCOUNTCODE, " +
        "PUBLICSERVICENUMBER, budgetclient, ALLOWONETIMECHARGE, ALLOWREPAIR, " + 
        "ONETIMECHARGED, ADMINNUMBER) values ( " + getParams(27) + " )";
    }
	    
}
