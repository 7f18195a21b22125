package obvatia.dal.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dto.ors.DTOORPackStatusControlPackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack{

	private IPDStatus pdStatus;
	
	@Override
	public ArrayList<DTOORPackStatusControlPackContents> getORPackContents(SelectionCriteria sc) throws ServerArchipelException
    {
        ArrayList<DTOORPackStatusControlPackContents> al = null;
 /* do not use try with resource or close connections to not close connections shared by other delegates */
@SuppressWarnings("squid:S1941")
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // sql query to load the pack contents
            String sqlStatement = "SELECT UPC.UNIQUEORPACKCONTENTS_ID,\n" +
                    "       UPUC.UNIQUEORPACKCONTENTS_ID,\n" +//not null if the line holds a unique item, otherwise null
                    "       UPC.PACKSEQUENCE,\n" +
                    "       P.CODE,\n" +
                    "       PR.CODE,\n" +
                    "       (SELECT PD.DESCRIPTION\n" +
                    "          FROM PRODUCT_DESC PD\n" +
                    "         WHERE PD.PRODUCT_ID = P.PRODUCT_ID\n" +
                    "           AND PD.LANGUAGE_ID = ?),\n" +
                    "       (SELECT PD.DESCRIPTION\n" +
                    "          FROM PRODUCT_DESC PD\n" +
                    "         WHERE PD.PRODUCT_ID = PR.PRODUCT_ID\n" +
                    "           AND PD.LANGUAGE_ID = ?),\n" +
                    "       SD.CODE,\n" +
                    "       SDD.CODE,\n" +
                    "       UI.PRIMARYID,\n" +// 10
                    "       UPC.QTYNONUNIQUE,\n" +
                    "       UPC.LOTNUMBER,\n" +
                    "       S.CODE,\n" +
                    "       ST.STAYNR,\n" +
                    "       (SELECT SDDESC.DESCRIPTION\n" +
                    "          FROM SIZEDEFINITION_DESC SDDESC\n" +
                    "         WHERE SDDESC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                    "           AND SDDESC.LANGUAGE_ID = ?),\n" +
                    "       (SELECT SDDESC.DESCRIPTION\n" +
                    "          FROM SIZEDEFINITION_DESC SDDESC\n" +
                    "         WHERE SDDESC.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID\n" +
                    "           AND SDDESC.LANGUAGE_ID = ?),\n" +
                    "       UPC.REMARK,\n" +
                    "       FM.CODE,\n" +// 18
                    "       (SELECT FMD.DESCRIPTION\n" +
                    "          FROM FINISHINGMETHOD_DESC FMD\n" +
                    "         WHERE FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                    "           AND FMD.LANGUAGE_ID = ?),\n" +
                    "       (SELECT SDESC.DESCRIPTION\n" +
                    "          FROM STATUS_DESC SDESC\n" +
                    "         WHERE SDESC.STATUS_ID = S.STATUS_ID\n" +
                    "           AND SDESC.LANGUAGE_ID = ?),\n" +
                    "       (SELECT STDESC.DESCRIPTION\n" +
                    "          FROM STAY_DESC STDESC\n" +
                    "         WHERE STDESC.STAY_ID = ST.STAY_ID\n" +
                    "           AND STDESC.LANGUAGE_ID = ?),\n" +
                    "       UI.LASTSCANDATE,\n" +
                    "       UI.LASTINSCANDATE,\n" +
                    "       SU.USERNAME,\n" +// 24
                    "       UPC.TIMESTAMP,\n" +
                    "       UI.UNIQUEITEM_ID,\n" +
                    "       UPC.ROWNUMBER,\n" +
                    "       UPC.POSITIONNUMBER,\n" +
                    "       FM.COLOR\n" +// 29
                    "  FROM PRODUCT              P,\n" +
                    "       SIZEDEFINITION       SD,\n" +
                    "       FINISHINGMETHOD      FM,\n" +
                    "       SYSTEMUSER           SU,\n" +
                    "       UNIQUEORPACKCONTENTS UPC\n" +
                    " LEFT OUTER JOIN (UNIQUEORPACKUNIQUECONTENTS UPUC\n" +
                    " INNER JOIN(UNIQUEITEM UI\n" +
                    " INNER JOIN PRODUCT PR\n" +
                    "    ON UI.PRODUCT_ID = PR.PRODUCT_ID\n" +
                    " INNER JOIN SIZEDEFINITION SDD\n" +
                    "    ON UI.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID\n" +
                    " INNER JOIN STATUS S\n" +
                    "    ON UI.STATUS_ID = S.STATUS_ID\n" +
                    " INNER JOIN STAY ST\n" +
                    "    ON UI.STAY_ID = ST.STAY_ID) ON UPUC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID) ON UPC.UNIQUEORPACKCONTENTS_ID = UPUC.UNIQUEORPACKCONTENTS_ID\n" +
                    " WHERE UPC.PRODUCT_ID = P.PRODUCT_ID\n" +
                    "   AND UPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                    "   AND UPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                    "   AND UPC.SYSTEMUSER_ID = SU.SYSTEMUSER_ID\n";
                   
            //ragged
            String sqlRagged = "SELECT UPC.UNIQUEORPACKCONTENTS_ID,\n" +
                                "       UPC.PACKSEQUENCE,\n" +
                                "       P.CODE,\n" +
                                "       (SELECT PD.DESCRIPTION\n" +
                                "          FROM PRODUCT_DESC PD\n" +
                                "         WHERE PD.PRODUCT_ID = P.PRODUCT_ID\n" +
                                "           AND PD.LANGUAGE_ID = ?),\n" +
                                "       SD.CODE,\n" +
                                "      (SELECT SDDESC.DESCRIPTION\n" +
                                "          FROM SIZEDEFINITION_DESC SDDESC\n" +
                                "         WHERE SDDESC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                                "           AND SDDESC.LANGUAGE_ID = ?),\n" +
                                "       FM.CODE,\n" +
                                "       (SELECT FMD.DESCRIPTION\n" +
                                "          FROM FINISHINGMETHOD_DESC FMD\n" +
                                "         WHERE FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
                                "           AND FMD.LANGUAGE_ID = ?),\n" +
                                "       RI.PRIMARYID,\n" +
                                "       UPC.REMARK,\n" +
                                "       (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE  UPC.SYSTEMUSER_ID = SU.SYSTEMUSER_ID),\n" +
                                "       UPC.TIMESTAMP,\n" +
                                "       RI.RAGGEDITEM_ID,\n" +
                                "       UPC.ROWNUMBER,\n" +
                                "       UPC.POSITIONNUMBER,\n" +
                                "       FM.COLOR\n" +// 16
                                "  FROM UNIQUEORPACKCONTENTS UPC\n" +
                                " INNER JOIN(UNIQUEORPACKRAGCONTENTS UPRC\n" +
                                " INNER JOIN(RAGGEDITEM RI\n" +
                                " INNER JOIN PRODUCT P\n" +
                                "    ON RI.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
                                " INNER JOIN SIZEDEFINITION SD\n" +
                                "    ON RI.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID\n" +
                                " LEFT OUTER JOIN FINISHINGMETHOD FM\n" +
                                "    ON RI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID \t) ON UPRC.RAGGEDITEM_ID = RI.RAGGEDITEM_ID\n" +
                                " ) ON UPC.UNIQUEORPACKCONTENTS_ID = UPRC.UNIQUEORPACKCONTENTS_ID";
            // Results are ordered as all regular and unique lines first, then all ragged lines; no
            // combined sort is applied.
            al = new ArrayList<>();
            al.addAll(processResultsForORPack(sqlStatement, con, sc));
            //run the ragged part
            al.addAll(processResultsForRaggedORPack(sqlRagged,con, sc));
        }
        catch (Exception e)
        {
            // On any exception the handler is called, and the list returned may be empty, only
            // partly filled, or null if the failure came before it was created.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // rs and stmt are never assigned in this method, so this close has nothing to release;
            // each helper closes its own statement. The connection is deliberately left open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * The same criteria are appended to both queries, so every column returned by
     * getDBColumnByProperty for these criteria must use an alias present in both: UPC, P, SD and
     * FM exist in both, while UI, S, ST and PR exist only in the unique query.
     */
    public ArrayList<DTOORPackStatusControlPackContents> processResultsForORPack(String sqlStatement, Connection con, SelectionCriteria sc ) throws SQLException, ServerArchipelException {
        //language ID for the description subqueries
        long languageID = getSession().getCurrentLanguage().getID();
        // A null WHERE clause means no criteria, and then no extra parameters are bound.
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null)
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
        PreparedStatement stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // The main query has seven language placeholders before any WHERE criteria: product,
        // unique-item product, two size descriptions, finishing method, status and stay, so the
        // loop binds parameters 1 to 7 with the same language ID.
        for (int i=index; i<=7; i++){
            stmt.setLong(i, languageID);
        }
        // Criteria placeholders follow the seven language placeholders, so binding starts at 8;
        // adding another description subquery to the SELECT means raising both the loop bound and
        // this start index.
        index=8;
        if (sqlWhere != null)
            this.doBindVariables(index, stmt, sc);
        ResultSet rs = stmt.executeQuery();
        ArrayList<DTOORPackStatusControlPackContents> al = new ArrayList<>();
        DTOORPackStatusControlPackContents dto = null;
        String color;
        while (rs.next()) {
            dto = new DTOORPackStatusControlPackContents(rs.getLong(1));
            long upucID = rs.getLong(2);
            //no unique item: non-unique contents
            if (upucID == 0) {
                //skip lines without a non-unique quantity
                if(rs.getLong(11) == 0) {
                    // A non-unique line with zero or NULL quantity is dropped from the result,
                    // since getLong also returns 0 for NULL.
                    continue;
                }
                dto.setProductCode(rs.getString(4));
                dto.setProductDesc(rs.getString(6));
                dto.setSizeCode(rs.getString(8));
                dto.setIDCode("");
                dto.setQuantityNonUnique(rs.getLong(11));
                dto.setLotNumber(rs.getString(12));
                dto.setStatusCode("");
                dto.setStayCode("");
                dto.setSizeDesc(rs.getString(15));
                dto.setStatusDesc("");
                dto.setStayDesc("");
                dto.setLastScanDate(null);
                dto.setReturnDate(null);
            }
            //unique item
            else{
                // For a unique item, product, size and descriptions come from the item's own joins
                // (PR, SDD, S, ST, columns 5, 7, 9, 16), not from the contents line, which is why
                // each description subquery appears twice in the SQL.
                dto.setProductCode(rs.getString(5));
                dto.setProductDesc(rs.getString(7));
                dto.setSizeCode(rs.getString(9));
                dto.setIDCode(rs.getString(10));
                dto.setQuantityNonUnique(0);
                dto.setLotNumber("");
                dto.setStatusCode(rs.getString(13));
                dto.setStayCode(rs.getString(14));
                dto.setSizeDesc(rs.getString(16));
                dto.setStatusDesc(rs.getString(20));
                dto.setStayDesc(rs.getString(21));
                dto.setLastScanDate(rs.getDate(22));
                // The return date (column 23, last in-scan date) is filled only when the stay
                // description contains "at customer", matched case-insensitively; any other stay,
                // or a missing description, leaves it null. The match depends on the description
                // text in the current language.
                if(dto.getStayDesc() != null && dto.getStayDesc().toLowerCase().indexOf("at customer") != -1){
                    dto.setReturnDate(rs.getDate(23));
                }
                else{
                    dto.setReturnDate(null);
                }
                dto.setUpucUniqueItemID(rs.getLong(26));
            }
            // These columns come from the contents line itself and apply to both unique and
            // non-unique rows; column numbers must track the SELECT order, e.g. 29 is FM.COLOR.
            dto.setSequenceNumber(rs.getLong(3));
            dto.setRemark(rs.getString(17));
            dto.setFinishingMethodCode(rs.getString(18));
            dto.setFinishingMethodDesc(rs.getString(19));
            dto.setSystemUser(rs.getString(24));
            dto.setTimestamp(rs.getTimestamp(25));
            dto.setRowNumber(rs.getInt(27));
            dto.setPositionNumber(rs.getInt(28));
            //add finishing method color
            color = rs.getString(29);
            // wasNull checks the last column read, so it must stay directly after the getString
            // for the colour.
            if (!rs.wasNull()) {
                dto.setFinishingMethodColor(color);
            }else{
                dto.setFinishingMethodColor(null);
            }
            al.add(dto);
        }
        // Only this method's own statement and result set are closed; the connection is shared and
        // stays open.
        DbUtils.close(rs, stmt);
        return al;
    }

    public ArrayList<DTOORPackStatusControlPackContents> processResultsForRaggedORPack(String sqlStatement, Connection con, SelectionCriteria sc) throws SQLException, ServerArchipelException {
        //language ID for the description subqueries
        long languageID = getSession().getCurrentLanguage().getID();
        //get the status of this ragged item
        Status statusORDelivered = new Status();
        // Ragged rows carry no status, so every ragged line is shown with the fixed "UI" status of
        // code 40, looked up once per call rather than once per row.
        statusORDelivered.setStatusType("UI");
        statusORDelivered.setCode("40"); //OR Delivered
        this.pdStatus.loadByUniqueIndex(statusORDelivered);
        String statusCode = statusORDelivered.getCode();
        DescriptionObject desc = statusORDelivered.getDescription(new Language(languageID));
        // A status without a description in the current language yields an empty string instead of
        // null.
        String statusDesc = (desc != null) ? desc.getDescription() : "";
        
        //continue to build query
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null)
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
        PreparedStatement stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // The ragged query has exactly three language placeholders (product, size and finishing
        // method descriptions) in SELECT order; criteria binding then starts at 4.
        stmt.setLong(index++, languageID); //product desc in sql subquery
        stmt.setLong(index++, languageID); //SD desc in sql subquery
        stmt.setLong(index++, languageID); //FM desc in sql subquery

        if (sqlWhere != null)
            this.doBindVariables(index, stmt, sc);
        ResultSet rs = stmt.executeQuery();
        ArrayList<DTOORPackStatusControlPackContents> al = new ArrayList<>();
        DTOORPackStatusControlPackContents dto = null;
        
        //process the ragged only parts (i.e. that do not exist in non-ragged)
        while (rs.next()) {
            // The column index is reset for each row because it walks the ragged SELECT list in
            // order; inserting a column in that SQL shifts every later getter.
            index = 1;
            dto = new DTOORPackStatusControlPackContents(rs.getLong(index++));

            //the sequence of the line in the or pack contents
            dto.setSequenceNumber(rs.getLong(index++));
            dto.setProductCode(rs.getString(index++));
            dto.setProductDesc(rs.getString(index++));
            dto.setSizeCode(rs.getString(index++));
            dto.setSizeDesc(rs.getString(index++));
            dto.setFinishingMethodCode(rs.getString(index++));
            dto.setFinishingMethodDesc(rs.getString(index++));
            dto.setIDCode(rs.getString(index++));
            dto.setRemark(rs.getString(index++));
            dto.setSystemUser(rs.getString(index++));
            dto.setTimestamp(rs.getTimestamp(index++));
            // For ragged rows this holds the ragged item ID (RI.RAGGEDITEM_ID), not a unique item
            // ID.
            dto.setUpucUniqueItemID(rs.getLong(index++));
            dto.setRowNumber(rs.getInt(index++));
            dto.setPositionNumber(rs.getInt(index++));
            String color = rs.getString(index++);
            // wasNull refers to the colour just read; the LEFT OUTER JOIN on finishing method
            // means colour, code and description can all be null here.
            if (!rs.wasNull()) {
                dto.setFinishingMethodColor(color);
            }else{
                dto.setFinishingMethodColor(null);
            }

            //ragged does not have these columns in the sql Query but the gui displays them,
            //so populate them manually as these items are accepted in OR
            dto.setStatusCode(statusCode);
            dto.setStatusDesc(statusDesc);
            
            al.add(dto);
        }
        DbUtils.close(rs, stmt);

        return al;
    }

    @Override
	public String getDBColumnByProperty(String property) {
        if (property.equals("orPackProduct"))
            return "p.product_id";
        if (property.equals("orPackChargeNumber"))
            return "v.chargenumber";
        if (property.equals("orPackStatus"))
            return "s.status_id";
        if (property.equals("orPackSterilizer"))
            return "v.sterilizer_id";
        if (property.equals("orPackNoteNumber"))
            return "pn.notenumber";
        if (property.equals("orPackCustomer"))
            return "d.customer_id";
        if (property.equals("orPackProduct"))
            return "p.product_id";
        if (property.equals("orPackExpirationDate"))
            return "v.expirationdate";
        if (property.equals("orPackLabelGeneratedDate"))
            return "v.creationtimestamp";
        if (property.equals("orPackAssembledDate"))
            return "v.assembletimestamp";
        if (property.equals("orPackLoadedDate"))
            return "v.loadtimestamp";
        if (property.equals("orPackSterilizedDate"))
            return "v.sterilizationtimestamp";
        if (property.equals("orPackDeliveredDate"))
            return "v.deliverytimestamp";        
        if (property.equals("orPackSterile"))
            return "porp.sterile";        
        if (property.equals("orPackPrimaryID"))
            return "v.primaryid";  
        if (property.equals("orPackBUCode"))
            return "bu.code";
        if (property.equals("orPackSizeDefCode"))
            return "sd.code";
        if (property.equals("orPackStatusCode"))
            return "s.code";
       if (property.equals("orPackStayCode"))
            return "st.staynr";
        
        if (property.equals("orPackTreatmentTypeCode"))
            return "tt.code";
        if (property.equals("orPackStockExpirationDate"))
            return "v.stockexpirationdate";
        if (property.equals("orPackEmployeeNumber"))
            return "creationemp.employeenumber";
        if (property.equals("orPackEmployeeName"))
            return "creationemp.name";
        if (property.equals("orPackLabelLayoutCode"))
            return "ll.code";   
      
        if (property.equals("packContentsID"))
            return "upc.uniqueitem_id";
        if (property.equals("sequenceNumber"))
            return "upc.packsequence";

        if (property.equals("orDepositDeliveryBU"))
            return "DELTOBU.BUSINESSUNIT_ID";
        if (property.equals("orDepositProducingBU"))
            return "PRODBU.BUSINESSUNIT_ID";
        if (property.equals("orDepositSterile"))
            return "PORP.STERILE";
        if (property.equals("orDepositPackProduct"))
            return "UI.PRODUCT_ID";

        return null;
	}


    /**
     * Selects every column of UNIQUEORPACK except INSCANTIMESTAMP; "where 0=0" lets callers append
     * conditions that each start with AND.
     */
    private static String getSQLSelectAll() {
        return "select UNIQUEITEM_ID, TREATMENTTYPE_ID, STOCKEXPIRATIONDATE, CREATIONTIMESTAMP, CREATIONEMPLOYEE_ID, LABELLAYOUT_ID, ASSEMBLETIMESTAMP, ASSEMBLEEMPLOYEE_ID, ASSEMBLYPACKINGNOTELINE_ID, LOADTIMESTAMP, LOADEMPLOYEE_ID, DELIVERYTIMESTAMP, DELIVERYEMPLOYEE_ID, CANCELTIMESTAMP, CANCELEMPLOYEE_ID, RECALLTIMESTAMP, RECALLEMPLOYEE_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCEDBYBU_ID, DEPOSITSTOCKLOCATION from UNIQUEORPACK where 0=0";
    }

    /**
     * Unlike the select-all query this includes INSCANTIMESTAMP, giving 23 columns keyed by
     * UNIQUEITEM_ID.
     */
    private static String getSQLSelectOneRecord() {
        return "select UNIQUEITEM_ID, TREATMENTTYPE_ID, STOCKEXPIRATIONDATE, CREATIONTIMESTAMP, CREATIONEMPLOYEE_ID, LABELLAYOUT_ID, ASSEMBLETIMESTAMP, ASSEMBLEEMPLOYEE_ID, ASSEMBLYPACKINGNOTELINE_ID, LOADTIMESTAMP, LOADEMPLOYEE_ID, DELIVERYTIMESTAMP, DELIVERYEMPLOYEE_ID, CANCELTIMESTAMP, CANCELEMPLOYEE_ID, RECALLTIMESTAMP, RECALLEMPLOYEE_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP, INSCANTIMESTAMP, PRODUCEDBYBU_ID, DEPOSITSTOCKLOCATION from UNIQUEORPACK where UNIQUEITEM_ID = ?";
    }

    private static String getSQLInsert() {
        // Column count and the placeholder count passed to getParams must match: 23 here, so
        // adding a column means updating both.
        return new StringBuilder("insert into UNIQUEORPACK (UNIQUEITEM_ID, TREATMENTTYPE_ID, STOCKEXPIRATIONDATE, CREATIONTIMESTAMP, CREATIONEMPLOYEE_ID, LABELLAYOUT_ID, ASSEMBLETIMESTAMP, ASSEMBLEEMPLOYEE_ID, ASSEMBLYPACKINGNOTELINE_ID, LOADTIMESTAMP, LOADEMPLOYEE_ID, DELIVERYTIMESTAMP, DELIVERYEMPLOYEE_ID, CANCELTIMESTAMP, CANCELEMPLOYEE_ID, RECALLTIMESTAMP, RECALLEMPLOYEE_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP, INSCANTIMESTAMP, PRODUCEDBYBU_ID, DEPOSITSTOCKLOCATION )"
                + " values ( ").append(getParams(23)).append(" )").toString();
    }

}
