package obvatia.dal.ors;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTODepositORPacks;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack {

    @Override
    public boolean existsORPackOnDeliveryDepositLocation(long buID, long deliveryBUID, String oldLocation, int locationType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Location types 0 and 2 select the "in" stay, while 1 and any other value select "out";
        // this expression is repeated in updateDeliveryDepositLocationForORPack and the two must
        // stay aligned.
        boolean in = (locationType == 0 || locationType == 2);
        // Types 0 and 1 count as sterile, so type 0 is sterile in, 1 sterile out, 2 non-sterile in
        // and anything else non-sterile out.
        boolean sterile = (locationType == 0 || locationType == 1);
        boolean existsInDeliveryLocation = false;
        try {
            // The sterile flag is written into the SQL text as "is not null" or "is null" on
            // TREATMENTTYPE_ID rather than bound, because a null check cannot take a parameter.
            String sqlStatement = " select count(UI.UNIQUEITEM_ID) "
                    + "  from UNIQUEORPACK UORP, UNIQUEITEM UI, STAY ST, ORDELIVERBUSINESSUNIT ORBU "
                    + " where UORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                    + "   and UI.STAY_ID = ST.STAY_ID "
                    + "   and ST.STAYNR = ? "
                    + "   and UORP.TREATMENTTYPE_ID is " + (sterile ? "not" : "") + " null "
                    + "\t\tand UORP.DEPOSITSTOCKLOCATION = ? "
                    + "   and ORBU.ORBUSINESSUNIT_ID = ? "
                    + "   and ORBU.DELIVERTOBUSINESSUNIT_ID = ? "
                    + "   and UORP.PRODUCEDBYBU_ID = ORBU.ORBUSINESSUNIT_ID ";
            // Items on the "in" stay must sit at the deliver-to business unit and items on the
            // "out" stay at the producing one; this is the only clause that differs between the
            // two directions.
            if (in) sqlStatement += "   and UI.BUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID ";
            else sqlStatement += "   and UI.BUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID ";
            
            // Placeholders are bound purely by position: stay number, old location, OR business
            // unit, then deliver-to business unit. Reordering the SQL fragments means reordering
            // these calls too.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // stay number: 45 = in, 46 = out
            stmt.setLong(index++, (in ? 45 : 46));
            stmt.setString(index++, oldLocation);
            stmt.setLong(index++, buID);
            stmt.setLong(index++, deliveryBUID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Any matching pack makes this true. If no row is read, or the query fails, the
                // flag keeps its initial false.
                existsInDeliveryLocation = (rs.getLong(1) > 0);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The result is false both when nothing matches and when an exception went to
        // ExceptionHandlerServer without being rethrown.
        return existsInDeliveryLocation;
    }

    @Override
    public void updateDeliveryDepositLocationForORPack(long buID, long deliveryBUID, String oldLocation, String newLocation, int locationType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        boolean in = (locationType == 0 || locationType == 2);
        boolean sterile = (locationType == 0 || locationType == 1);
        try {
            // The subquery refers to the outer UORP row, so each pack is judged on its own
            // treatment type, current location and producer. Only packs still at oldLocation are
            // moved.
            String sqlStatement = " update UNIQUEORPACK UORP "
                    + "   set UORP.DEPOSITSTOCKLOCATION = ? "
                    + " where UORP.UNIQUEITEM_ID in "
                    + "\t\t(select UI.UNIQUEITEM_ID from UNIQUEITEM UI, STAY ST, ORDELIVERBUSINESSUNIT ORBU "
                    + "\t\t\twhere UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID "
                    + "\t\t\t\tand UI.STAY_ID = ST.STAY_ID "
                    + "\t\t\t\tand ST.STAYNR = ? "
                    + "   \t\tand UORP.TREATMENTTYPE_ID is " + (sterile ? "not" : "") + " null "
                    + "\t\t\t\tand UORP.DEPOSITSTOCKLOCATION = ? "
                    + "   \t\tand ORBU.ORBUSINESSUNIT_ID = ? "
                    + "   \t\tand ORBU.DELIVERTOBUSINESSUNIT_ID = ? "
                    + "\t\t\t\tand UORP.PRODUCEDBYBU_ID = ORBU.ORBUSINESSUNIT_ID ";
            // The closing parenthesis of the subquery is part of both branches, so it must stay
            // here if the condition changes.
            if (in) sqlStatement += "   and UI.BUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID) ";
            else sqlStatement += "   and UI.BUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID) ";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The new location is the first placeholder because the SET clause comes before the
            // WHERE subquery; the remaining order matches existsORPackOnDeliveryDepositLocation.
            stmt.setString(index++, newLocation);
            // stay number: 45 = in, 46 = out
            stmt.setLong(index++, (in ? 45 : 46));
            stmt.setString(index++, oldLocation);
            stmt.setLong(index++, buID);
            stmt.setLong(index++, deliveryBUID);
            // The affected row count is ignored, so zero matching packs is not treated as an
            // error.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /* ------------------------------- OR pack deposit ------------------------------------------------------------------------*/
 
    @Override
    public ArrayList<DTODepositORPacks> getDepositORPacks(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTODepositORPacks> al = new ArrayList<DTODepositORPacks>();
        // One language ID is bound for each of the three description subselects in the select
        // list.
        long languageID = getSession().getCurrentLanguage().getID();
        
        // status ID of cancelled ORs
        long statusORCancelled = AppServer.getInstance().getStatusID("OR", "60", getSession().getLocale());
        // extract the min and max dates used to select packing notes
        Timestamp minDate = null;
        Timestamp maxDate = null;
        boolean deliveryDateSelection = false;
        // These date conditions are taken out of the criteria before getSQLWhere runs, so they
        // only feed the orderedQty subselect and never become generic WHERE clauses. The min and
        // max dates are read only when the selection flag is present.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("orDeliveryDateSelection");
        if (co != null) {
            deliveryDateSelection = ((Boolean)co.value).booleanValue();
            // The casts to Boolean and Timestamp assume the caller stored those types, and a wrong
            // type fails here, outside the try block.
            sc.removeCondition(co);
            co = sc.getConditionForField("orDepositMinAssembleEndTimestamp");
            if (co != null) {
                minDate = (Timestamp)co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("orDepositMaxAssembleEndTimestamp");
            if (co != null) {
                maxDate = (Timestamp)co.value;
                sc.removeCondition(co);
            }
        }
        
        try {
            // Each count column counts only rows whose CASE yields 1, because a CASE without ELSE
            // gives null and count skips nulls. orderedQty is a correlated sum per product, size,
            // finishing method and deliver-to unit, filtered by packing-note status and a date
            // window.
            String sqlStatement = "select P.PRODUCT_ID, " 
                + "       P.CODE, "
                + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")
                + ", "
                + "       SD.SIZEDEFINITION_ID, "
                + "       SD.CODE, "
                + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")
                + ", "
                + "       FM.FINISHINGMETHOD_ID, "
                + "       FM.CODE, "
                + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
                + ", "
                + "       PORP.STERILE, "
                + "       DELTOBU.BUSINESSUNIT_ID, "
                + "       DELTOBU.CODE, "
                + "       DELTOBU.DESCRIPTION, "
                + "       PRODBU.BUSINESSUNIT_ID, "
                + "       PRODBU.CODE, "
                + "       PRODBU.DESCRIPTION, "
                + "       count (case "
                + "               when ST.STAYNR = ? and UI.BUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID and "
                + "                      ((PORP.STERILE = ? and UORP.DEPOSITSTOCKLOCATION = PRODBU.DEPOSITLOCATIONSTERILE) "
                + "                        or "
                + "                      (PORP.STERILE = ? and UORP.DEPOSITSTOCKLOCATION = PRODBU.DEPOSITLOCATIONNONSTERILE)) then "
                + "                1 "
                + "             end) as availableQty, "
                + "\t\t\t\tcount (case "
                + "               when ST.STAYNR = ? and UI.UNIQUEITEM_ID in "
                + "                 (select SLLORP.UNIQUEITEM_ID from SHIPMENTLISTLINEORPACK SLLORP, SHIPMENTLISTLINEOR SLLOR, SHIPMENTLISTOR SLOR "
                + "                         where SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                + "                         and SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID "
                + "                         and SLLOR.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID "
                + "\t\t\t\t\t\t\t\t\t\t\t\t\tand SLOR.SHIPBYBUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID "
                + "\t\t\t\t\t\t\t\t\t\t\t\t\tand SLOR.SHIPTOBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID) then "
                + "                1 "  
                + "             end) as transferQty, "
                + "\t\t\t\t(select sum(PNL.TOBEDELIVEREDAMOUNT - PNL.DELIVEREDAMOUNT) from PACKINGNOTE PN, PACKINGNOTELINE PNL, STATUS S "
                + "       \t\twhere PN.STATUS_ID = S.STATUS_ID "
                + "       \t\t\tand S.CODE <> ? "
                + "       \t\t\tand S.CODE <> ? "
                + "       \t\t\tand PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                + "       \t\t\tand PNL.PRODUCT_ID = P.PRODUCT_ID "
                + "       \t\t\tand PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                + "       \t\t\tand PNL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                + "\t\t\t\t\t\t\tand PN.PROCESSBUSINESSUNIT_ID = DELTOBU.BUSINESSUNIT_ID "
                + (deliveryDateSelection ? " and PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? " : " and PN.PRODUCTIONDATE >= ? and PN.PRODUCTIONDATE <= ? ")
                + "\t\t\t\t\t\t\t\t ) as orderedQty, "
                + "       count (case "
                + "               when ST.STAYNR = ? and " 
                + "                    UI.BUSINESSUNIT_ID = DELTOBU.BUSINESSUNIT_ID then "
                + "                1 " 
                + "             end) as depositInQty "
                + "  \t\t\tfrom UNIQUEITEM      UI, "
                + "       \t\t\tUNIQUEORPACK    UORP, "
                + "       \t\t\tSTAY            ST, "
                + "       \t\t\tSTATUS          S, "
                + "       \t\t\tPRODUCTORPACK   PORP, "
                + "       \t\t\tPRODUCT         P, "
                + "       \t\t\tSIZEDEFINITION  SD, "
                + "       \t\t\tFINISHINGMETHOD FM, "
                + "       \t\t\tBUSINESSUNIT    DELTOBU, "
                + "       \t\t\tBUSINESSUNIT    PRODBU, "
                + "\t\t\t\t\t\t\tORDELIVERBUSINESSUNIT ORBU "
                + " \t\t\twhere UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID "
                + "   \t\t\tand UI.STAY_ID = ST.STAY_ID "
                + "\t\t\t\t\tand UI.STATUS_ID = S.STATUS_ID "
                + "   \t\t\tand UI.PRODUCT_ID = PORP.PRODUCT_ID "
                + "   \t\t\tand UI.PRODUCT_ID = P.PRODUCT_ID "
                + "   \t\t\tand UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                + "   \t\t\tand UI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                + "   \t\t\tand UORP.PRODUCEDBYBU_ID = PRODBU.BUSINESSUNIT_ID "
                + "\t\t\t\t\tand ORBU.ORBUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID "
                + "\t\t\t\t\tand ORBU.DELIVERTOBUSINESSUNIT_ID = DELTOBU.BUSINESSUNIT_ID "
                + "   \t\t\tand ((ST.STAYNR = ? and UI.BUSINESSUNIT_ID in (DELTOBU.BUSINESSUNIT_ID, PRODBU.BUSINESSUNIT_ID)) or "
                + "\t\t\t\t\t\t\t\t(ST.STAYNR = ? and UI.BUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID "
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and UI.UNIQUEITEM_ID in "
                + "                    \t\t\t\t\t\t\t\t\t\t\t(select SLLORP.UNIQUEITEM_ID "
                + "                       \t\t\t\t\t\t\t\t\t\tfrom SHIPMENTLISTLINEORPACK SLLORP, SHIPMENTLISTLINEOR SLLOR, SHIPMENTLISTOR SLOR "
                + "                      \t\t\t\t\t\t\t\t\t\twhere SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
                + "                        \t\t\t\t\t\t\t\t\t\tand SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID "
                + "                        \t\t\t\t\t\t\t\t\t\tand SLLOR.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID "
                + "                        \t\t\t\t\t\t\t\t\t\tand SLOR.SHIPBYBUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID "
                + "                        \t\t\t\t\t\t\t\t\t\tand SLOR.SHIPTOBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID) "
                + "\t\t\t\t\t\t\t)) "
                + "\t\t\t\t\tand S.STATUS_ID <> ? ";
            // The extra criteria are appended after the fixed cancelled-status condition, so their
            // bind variables follow all the fixed ones.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement += (" and " + sqlWhere);
            }
            // Group by value
            sqlStatement += " \t\t\tgroup by P.PRODUCT_ID, "
                         + "       \t   \t\t\tP.CODE, "
                         + "          \t \t\t\tSD.SIZEDEFINITION_ID, "
                         + "          \t \t\t\tSD.CODE, "
                         + "          \t \t\t\tFM.FINISHINGMETHOD_ID, "
                         + "          \t \t\t\tFM.CODE, "
                         + "          \t \t\t\tPORP.STERILE, "
                         + "          \t \t\t\tDELTOBU.BUSINESSUNIT_ID, "
                         + "          \t \t\t\tDELTOBU.CODE, "
                         + "          \t \t\t\tDELTOBU.DESCRIPTION, "
                         + "          \t \t\t\tPRODBU.BUSINESSUNIT_ID, "
                         + "          \t \t\t\tPRODBU.CODE, "
                         + "          \t \t\t\tPRODBU.DESCRIPTION ";
            // The bind order below mirrors the order of the placeholders in the text:
            // descriptions, availableQty, transferQty, orderedQty, depositInQty, the stay filter
            // in WHERE, then the status.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            // availableQty uses the "in" stay, with 1 paired to DEPOSITLOCATIONSTERILE and 0 to
            // DEPOSITLOCATIONNONSTERILE. Swapping them would count packs against the wrong deposit
            // location.
            stmt.setInt(idx++, 45);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 46);
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "40");            
            // Without the date selection flag both dates are null. The range comparison then
            // matches no packing note, the sum is null, and getLong reads it as 0.
            stmt.setTimestamp(idx++, minDate);
            stmt.setTimestamp(idx++, maxDate);
            // The first 45 is depositInQty; the pair 45 and 46 that follows belongs to the WHERE
            // filter, which keeps in-stay items at either unit and out-stay items already on a
            // shipment list between the two units.
            stmt.setInt(idx++, 45);
            stmt.setInt(idx++, 45);
            stmt.setInt(idx++, 46);
            // Items in the cancelled OR status are excluded from every count.
            stmt.setLong(idx++, statusORCancelled);
            // Binding of the criteria starts at the first index after the fixed parameters.
            if (sqlWhere != null) doBindVariables(idx++, stmt, sc);
            rs = stmt.executeQuery();
            DTODepositORPacks dto = null;
            // Columns are read by position in select-list order, so a column added to the SELECT
            // must also be added here at the same place. This includes a matching GROUP BY entry
            // for non-aggregated columns.
            while (rs.next()) {
                idx = 1;
                dto = new DTODepositORPacks();
                dto.setProductID(rs.getLong(idx++));             // product id
                dto.setProductCode(rs.getString(idx++));         // product code
                dto.setProductDesc(rs.getString(idx++));         // product desc
                dto.setSizeDefinitionID(rs.getLong(idx++));      // sizeDefinition id
                dto.setSizeDefinitionCode(rs.getString(idx++));  // sizeDefinition code
                dto.setSizeDefinitionDesc(rs.getString(idx++));  // sizeDefinition desc
                dto.setFinishingMethodID(rs.getLong(idx++));     // finishingMethod id
                dto.setFinishingMethodCode(rs.getString(idx++)); // finishingMethod code
                dto.setFinishingMethodDesc(rs.getString(idx++)); // finishingMethod desc
                dto.setSterile(rs.getInt(idx++));                // sterile status
                dto.setBuID(rs.getLong(idx++));                  // deliver to bu id
                dto.setBuCode(rs.getString(idx++));              // deliver to bu code
                dto.setBuDesc(rs.getString(idx++));              // deliver to bu description
                dto.setProdBuID(rs.getLong(idx++));              // produced by bu id
                dto.setProdBuCode(rs.getString(idx++));          // produced by bu code
                dto.setProdBuDesc(rs.getString(idx++));          // produced by bu description
                dto.setAvailableQty(rs.getLong(idx++));          // available qty
                dto.setTransferQty(rs.getLong(idx++));           // transfer qty
                dto.setOrderedQty(rs.getLong(idx++));            // ordered qty
                dto.setDepositInQty(rs.getLong(idx++));          // deposit in qty   
                al.add(dto);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

}
