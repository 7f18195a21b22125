package obvatia.dal.billing;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    /**
     * Load stop information for handhelds.
     *
     * @param rc RouteControl whose stops are loaded
     * @param loadInfoPDAEU also load survey, contact person and call information
     * @param loadNavFields also load the navigation street and house fields
     */
    @Override
    public ArrayList loadStopInfoForHHT(RouteControl rc, boolean loadInfoPDAEU, boolean loadNavFields) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtDetail = null; // CUSTOMERSURVEYTYPE
        PreparedStatement stmtCP = null; // CONTACTPERSON
        PreparedStatement stmtCall = null; // CONTACT
        ResultSet rs = null;
        ResultSet rsDetail = null;
        ResultSet rsCP = null;
        ResultSet rsCall = null;
        ArrayList al = null;
        try {
            // The outer joins here will assure that stops without CUSTOMERRANKING, DELIVERYPOINT, CONTACTPERSON will be loaded.
            String sqlStatement = "select S.STOP_ID, S.ROUTESTOP_ID, S.STOPNUMBER, S.ARRIVALTIME, S.DEPARTURETIME, "
                    + "S.TRAVELMINUTES, S.VISITMINUTES, S.ROUTELISTINSTRUCTIONS, S.SYSTEMUSER_ID, S.TIMESTAMP, "
                    + // 10
                    "S.CUSTOMER_LINK_ID, CUST.CUSTOMERNUMBER, CUST.NAME, CUST.VISITADDRESS_ID, " + "ADDR.STREET, ADDR.STREET2, ADDR.CITY, "
                    + "ADDR.STATE, ADDR.ZIPCODE, CP.CONTACTPERSON_ID, " + // 20
                    "CP.NAME, CP.PHONE, CP.MOBILEPHONE, CUST.SIGNATUREREQUIRED, CUST.LOCKERMANAGEMENT , RS.ROUTELISTINSTRUCTIONS, " + // 26
                    "S.STATUS, " + "  CR.CUSTOMERRANKING_ID, CR.RANKING , " + "S.DELIVERYPOINT_ID , " + // 30
                    "CRI.ROUTEDESCRIPTION , " + // 31
                    "S.REASONCODE_ID  , " + "CUST.SUPPRESSPRINTDELNOTE, " + "DP.DELIVERYADDRESS_ID, " + "ADRD.STREET, ADRD.STREET2,"
                    + " ADRD.CITY, " + "ADRD.STATE, " + "ADRD.ZIPCODE, " + " CC.CODE , " + // 40
                    "RS.STOPTYPE, " + // 41
                    " cust.phoneno, " + "cust.routeassistantonsitesoilscan, " + "cust.chargeresidualvalue " // 44
                    + (loadNavFields ? ", rtrim(substr(extract_housenr(ADDR.address_id,CC.code),1,30)),   rtrim(substr(extract_housenr(ADDR.address_id,CC.code),31,5)) ||  rtrim(substr(extract_housenr(ADDR.address_id,CC.code),36,6)),  rtrim(substr(extract_housenr(ADRD.address_id,CC.code),1,30)),   rtrim(substr(extract_housenr(ADRD.address_id,CC.code),31,5)) ||  rtrim(substr(extract_housenr(ADRD.address_id,CC.code),36,6))" : "")
                    + " , CUST.states_id, " + "CUST.chargelosscharge, " + "CUST.paymentmethod, " + " " + " CP2.CONTACTPERSON_ID, CP2.NAME, CP2.PHONE, CP2.MOBILEPHONE, CBI.FULLPAYMENTONDELIVERY\n" + "  from STOP S\n"
                    + "  left outer join CONTACTPERSON CP2\n" + "\t \t\ton S.CONTACTPERSON_ID = CP2.CONTACTPERSON_ID\n" + "  left outer join (ROUTESTOP RS \n"
                    + "    left outer join CONTACTPERSON CP  \n" + "         on (RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID) )\n"
                    + "    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID \n" + "  left outer join(DELIVERYPOINT DP\n"
                    + "  left outer join ADDRESS ADRD\n" + "    on DP.DELIVERYADDRESS_ID = ADRD.ADDRESS_ID) on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID, CUSTOMER CUST\n"
                    + "  left outer join customerrouteinfo cri\n" + "    on cri.customer_id = cust.customer_id\n" + "  left outer join customerranking cr\n"
                    + "    on cr.customerranking_id = cust.customerranking_id\n" + "\t left outer join(CUSTOMERBILLINGINFO CBI\n" + "  left outer join CUSTOMER C1\n"
                    + "    on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) on CBI.CUSTOMER_ID = CUST.DEBTOR_ID, ADDRESS ADDR,\n" + " COUNTRY CC\n"
                    + " where S.ROUTECONTROL_ID = ?\n" + "   and S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\n" + "   and CUST.VISITADDRESS_ID = ADDR.ADDRESS_ID\n"
                    + "   and S.STATUS != ?\n" + "   and S.STATUS != ?\n" + "   AND CC.COUNTRY_ID = CUST.COUNTRY_ID\n" + " order by S.STOPNUMBER\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rc.getID());
            // stop statuses that are excluded
            stmt.setLong(2, 1L);
            stmt.setLong(3, 2L);
            // The three detail statements are prepared once and run again for every stop, so each
            // extra query per row costs one execution instead of one prepare.
            if (loadInfoPDAEU) {
                stmtDetail = con
                        .prepareStatement("select  CST.CUSTOMERSURVEYTYPE_ID  from CUSTOMERSURVEYTYPE CST , surveyType where  CST.CUSTOMER_ID = ? and   CST.NEXTSURVEYDATE <= ? and surveyType.surveyType_id = CST.surveyType_id and    surveyType.EXPORTTOROUTEASSISTANT = 'Y' ");
                stmtCP = con.prepareStatement(" SELECT CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.PHONE, CP.MOBILEPHONE, \n"
                        + "       CPF.CONTACTPERSONFUNCTION_ID\n" + "       FROM CONTACTPERSON CP , CONTACTPERSONFUNCTION CPF WHERE\n"
                        + "       CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID \n" + "       AND CP.ACTIVE = 'Y' \n"
                        + "       AND CP.CUSTOMER_ID  = ?");
                stmtCall = con.prepareStatement(" SELECT C.CALLNUMBER, C.FOLLOWUPNOTES, C.NEWDATE, C.STATUS, C.CONTACTNOTES , C.CONTACTPERSON_ID,\n"
                        + " C.CONTACTCATEGORY_ID , CC.CODE, CP.CONTACTPERSONNUMBER \n"
                        + " FROM CONTACT C left outer join contactperson cp on (cp.contactperson_id = c.contactperson_id )\n"
                        + "     , CONTACTCATEGORY CC  WHERE \n" + "     C.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID AND \n" + "     C.CUSTOMER_LINK_ID  = ? AND \n"
                        + "       C.STATUS <> 4 AND C.SHOWONROUTELIST = ? and C.NEWDATE <= ? ");
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint; the list still grows as rows are added.
            al = new ArrayList<Stop>(rs.getFetchSize());
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                long id = rs.getLong(2);

                // ROUTESTOP_ID is nullable; wasNull must be checked right after getLong, because
                // getLong returns 0 for SQL null.
                if (rs.wasNull()) {
                    stop.setRouteStop(null);
                } else {
                    stop.setRouteStop(new RouteStop(id));
                }
                stop.setStopNumber(rs.getInt(3));
                stop.setArrivalTime(rs.getTime(4));
                stop.setDepartureTime(rs.getTime(5));
                stop.setTravelMinutes(rs.getInt(6));
                stop.setVisitMinutes(rs.getInt(7));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
                stop.setSystemUserID(rs.getLong(9));
                stop.setTimestamp(rs.getTimestamp(10));

                stop.setCustomer(new Customer(rs.getLong(11)));
                stop.getCustomer().setNumber(rs.getLong(12));
                stop.getCustomer().setName(rs.getString(13));
                // The stop type is read only when a route stop exists; column 41 comes from the
                // outer-joined ROUTESTOP.
                if (stop.getRouteStop() != null) {
                    stop.getRouteStop().setStopType(rs.getInt(41));
                }
                long idDP = rs.getLong(30);
                if (rs.wasNull()) {
                    stop.setDeliveryPoint(null);
                } else {
                    stop.setDeliveryPoint(new DeliveryPoint(idDP));
                }
                // A non-null DP.DELIVERYADDRESS_ID means the delivery point has its own address,
                // which is loaded instead of the visit address. The customer's visit address is
                // left unset in that case, and the nav fields come from the delivery address
                // (47-48) instead of the visit address (45-46).
                if (rs.getString(34) == null) {
                    stop.getCustomer().setVisitAddress(new Address(rs.getLong(14)));
                    stop.getCustomer().getVisitAddress().setStreet(rs.getString(15));
                    stop.getCustomer().getVisitAddress().setStreet2(rs.getString(16));
                    stop.getCustomer().getVisitAddress().setCity(rs.getString(17));
                    stop.getCustomer().getVisitAddress().setState(rs.getString(18));
                    String zipCode = rs.getString(19);
                    // A null zip code is stored as an empty string so the handheld always receives
                    // a value.
                    if (rs.wasNull()) {
                        stop.getCustomer().getVisitAddress().setZipCode("");
                    } else {
                        stop.getCustomer().getVisitAddress().setZipCode(zipCode);
                    }
                    if (loadNavFields) {
                        stop.setStreetNav(rs.getString(45));
                        stop.setHouseNav(rs.getString(46));
                    }
                } else {
                    // The delivery point is non-null here, because column 34 comes from an outer
                    // join through DP, so a non-null value implies a delivery point row.
                    stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(34)));
                    stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(35));
                    stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(36));
                    stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(37));
                    stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(38));
                    String zipCode = rs.getString(39);
                    if (rs.wasNull()) {
                        stop.getDeliveryPoint().getDeliveryAddress().setZipCode("");
                    } else {
                        stop.getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
                    }
                    if (loadNavFields) {
                        stop.setStreetNav(rs.getString(47));
                        stop.setHouseNav(rs.getString(48));
                    }
                }
                // Column positions shift by four when loadNavFields is true, because the four
                // navigation columns (45-48) are inserted before CUST.states_id. The stop's own
                // contact person therefore sits at 52-55 with nav fields and at 48-51 without; any
                // new select column must be added to both index sets.
                id = loadNavFields ? rs.getLong(52) : rs.getLong(48);
                if (!rs.wasNull()) {
                    stop.setContactPerson(new ContactPerson(id));
                    stop.getContactPerson().setName(loadNavFields ? rs.getString(53) : rs.getString(49));
                    stop.getContactPerson().setPhone(loadNavFields ? rs.getString(54) : rs.getString(50));
                    stop.getContactPerson().setMobilePhone(loadNavFields ? rs.getString(55) : rs.getString(51));
                } else {
                    // The contact person linked on the stop (CP2) takes precedence. The route
                    // stop's contact person (CP, columns 20-23) is used only when the stop has
                    // none, and when both are null the stop keeps no contact person.
                    id = rs.getLong(20);
                    if (!rs.wasNull()) {
                        stop.setContactPerson(new ContactPerson(id));
                        stop.getContactPerson().setName(rs.getString(21));
                        stop.getContactPerson().setPhone(rs.getString(22));
                        stop.getContactPerson().setMobilePhone(rs.getString(23));
                    }
                }

                if (loadInfoPDAEU) {
                    stmtDetail.setLong(1, stop.getCustomer().getID());
                    stmtDetail.setDate(2, rc.getDrivingDate());

                    // The previous stop's result set is closed before the statement runs again;
                    // the last one is closed in the finally block.
                    if (rsDetail != null) {
                        rsDetail.close();
                    }
                    rsDetail = stmtDetail.executeQuery();
                    // The stop is flagged for a survey when at least one survey type for the
                    // customer is due on or before the driving date and is marked for export to
                    // the route assistant.
                    if (rsDetail.next()) {
                        stop.setSatisfacSurvey(true);
                    } else {
                        stop.setSatisfacSurvey(false);
                    }

                    stmtCP.setLong(1, stop.getCustomer().getID());
                    if (rsCP != null) {
                        rsCP.close();
                    }
                    rsCP = stmtCP.executeQuery();
                    ArrayList<ContactPerson> cpList = new ArrayList<ContactPerson>();
                    while (rsCP.next()) {
                        ContactPerson cp = new ContactPerson(rsCP.getLong(1));
                        cp.setContactPersonNumber(rsCP.getInt(2));
                        cp.setName(rsCP.getString(3));
                        cp.setPhone(rsCP.getString(4));
                        cp.setMobilePhone(rsCP.getString(5));
                        cp.setContactPersonFunction(new ContactPersonFunction(rsCP.getLong(6)));
                        // This is one extra lookup per active contact person, on top of the
                        // per-stop queries.
                        genericLoadInfo(cp.getContactPersonFunction());
                        cpList.add(cp);
                    }
                    stop.setContactPersons(cpList);

                    stmtCall.setLong(1, stop.getCustomer().getID());
                    // Only calls with SHOWONROUTELIST 'Y', status other than 4, and a new date on
                    // or before the driving date are sent.
                    stmtCall.setString(2, "Y");
                    stmtCall.setDate(3, rc.getDrivingDate());
                    if (rsCall != null) {
                        rsCall.close();
                    }
                    rsCall = stmtCall.executeQuery();
                    ArrayList<Contact> callList = new ArrayList<Contact>();
                    while (rsCall.next()) {
                        Contact call = new Contact();
                        call.setCallNumber(rsCall.getLong(1));
                        call.setFollowUpNotes(rsCall.getString(2));
                        call.setNewDate(rsCall.getDate(3));
                        call.setStatus(rsCall.getInt(4));
                        call.setContactNotes(rsCall.getString(5));

                        long cpID = rsCall.getLong(6);
                        if (!rsCall.wasNull()) {
                            call.setContactPerson(new ContactPerson(cpID));
                            call.getContactPerson().setContactPersonNumber(rsCall.getInt(9));
                        } else {
                            call.setContactPerson(null);
                        }
                        long ccID = rsCall.getLong(7);
                        if (!rsCall.wasNull()) {
                            call.setContactCategory(new ContactCategory(ccID));
                            call.getContactCategory().setCode(rsCall.getString(8));
                        } else {
                            call.setContactCategory(null);
                        }
                        callList.add(call);
                    }
                    stop.setCalls(callList);

                    // The customer ranking is filled only when loadInfoPDAEU is set, even though
                    // the columns are always selected.
                    long idRanking = rs.getLong(28);
                    if (!rs.wasNull()) {
                        stop.getCustomer().setCustomerRanking(new CustomerRanking(idRanking));
                        stop.getCustomer().getCustomerRanking().setRanking(rs.getString(29));
                    }
                }
                stop.getCustomer().setSignatureRequired("Y".equals(rs.getString(24)));
                stop.getCustomer().setLockerManagement("Y".equals(rs.getString(25)));
                stop.setStatus(rs.getInt(27));

                // -1 marks a route info object built only to carry the description, not a
                // persisted row. The country uses -1 in the same way.
                stop.getCustomer().setCustomerRouteInfo(new CustomerRouteInfo(-1));
                stop.getCustomer().getCustomerRouteInfo().setRouteDescription(rs.getString(31));
                long idReason = rs.getLong(32);
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(idReason));
                } else {
                    stop.setReasonCode(null);
                }

                stop.getCustomer().setSuppressPrintDelNote("Y".equals(rs.getString(33)));

                stop.getCustomer().setCountry(new Country(-1, rs.getString(40), ""));
                stop.getCustomer().setPhoneNo(rs.getString(42));
                stop.getCustomer().setRouteAssistantOnSiteSoilScan("Y".equals(rs.getString(43)));
                // A fresh billing info object is created for every stop so that full payment on
                // delivery can be set on it. It carries no id.
                stop.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo());
                stop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(44)));
                // Same four-column shift as for the contact person. With nav fields, states_id is
                // 49 and full payment is 56; without them, states_id is 45 and full payment is 52.
                if (loadNavFields) {
                    stop.getCustomer().setStates(new States(rs.getLong(49)));
                    stop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(50)));
                    stop.getCustomer().setPaymentMethod(rs.getInt(51));
                    stop.getCustomer().getCustomerBillingInfo().setFullPaymentOnDelivery("Y".equals(rs.getString(56)));
                } else {
                    stop.getCustomer().setStates(new States(rs.getLong(45)));
                    stop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(46)));
                    stop.getCustomer().setPaymentMethod(rs.getInt(47));
                    stop.getCustomer().getCustomerBillingInfo().setFullPaymentOnDelivery("Y".equals(rs.getString(52)));
                }

                stop.setRouteControl(rc);
                al.add(stop);
            }
        } catch (Exception e) {
            // Errors are passed to the handler, and whatever was collected so far (or null if the
            // query never ran) is returned unless the handler throws.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // All statements and result sets are closed here whether or not loading succeeded.
                // The detail ones may be null when loadInfoPDAEU was false.
                DbUtils.close(rs, stmt);
                if (rsDetail != null) {
                    rsDetail.close();
                }
                if (stmtDetail != null) {
                    stmtDetail.close();
                }
                if (rsCP != null) {
                    rsCP.close();
                }
                if (stmtCP != null) {
                    stmtCP.close();
                }
                if (rsCall != null) {
                    rsCall.close();
                }
                if (stmtCall != null) {
                    stmtCall.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Load stop information for handhelds.
     *
     * @param routeControlID id of the RouteControl whose stops are loaded
     */
    @Override
    public ArrayList loadStopInfoForHHT(long routeControlID) throws ServerArchipelException {
        // Delegates to the overload without survey, contact and call information; nav field
        // loading is decided by that overload.
        return loadStopInfoForHHT(new RouteControl(routeControlID), false);
    }

    @Override
    public ArrayList<Stop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Defaults: full info, no delivered-for route control (-1), and not restricted to stops
        // still to be delivered.
        return getCollection(sc, false, -1, false);
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop) throws ServerArchipelException {
        // Passes false for the final flag of the five-argument overload.
        return getCollection(sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, false);
    }
}
