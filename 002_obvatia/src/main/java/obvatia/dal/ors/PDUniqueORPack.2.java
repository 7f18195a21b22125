package obvatia.dal.ors;

import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique ORPacks. Lists ORPacks with their related product, stay,
 * cart, sterilizer, delivery and recall details, and maps each result row onto a transfer object.
 */
@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack  {

    /**
     * Lists unique ORPacks visible to a business unit, optionally narrowed by lot number, internal
     * and processing business unit, a production or delivery date range and the selection
     * criteria, mapping each row to a DTOORPackStatusControlPacks. The order in which filter text
     * is appended must match the order of the bind calls below, because placeholders are bound by
     * position.
     */
    @Override
    public ArrayList getORPacks(SelectionCriteria sc,long intBusinessUnitID,long procBusinessUnitID,int dateType,Date fromDate,Date toDate,boolean forDepositORPack) throws ServerArchipelException {

        // Values of dateType that add a date filter; any other value adds no date clause.
        final int DATE_PRODUCTION = 1;
        final int DATE_DELIVERY = 2;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList orPacks = null;

        // Every localized description subquery in the select list is bound to this language, so
        // descriptions come back in the session's current language.
        long languageID = getSession().getCurrentLanguage().getID();
        // Used in place of intBusinessUnitID when that is not positive, both for the visible
        // business unit set and for the plant department filter.
        long currentBUID = getSession().getCurrentBusinessUnit().getID();

        try {

            // The select list has exactly ten language placeholders, in this order: product,
            // status, treatment type, size definition, stay, cart type, reject reason, cancel
            // reason, recall reason and finishing method. Adding or removing a localized subquery
            // shifts every later parameter index and the fixed range bound below. Column order
            // here is also the read order in the mapping loop. Rows need a product, status,
            // business unit, size definition, stay, creation employee and label layout, because
            // these are inner joined. All other related data is outer joined and may be null. The
            // closing subquery admits the ORPack's own business unit plus every business unit it
            // delivers to.
            String sqlStatement = "select v.uniqueitem_id,\n" +
                    "       v.primaryid,\n" +
                    "       p.code,\n" +
                    "       (select pd.description\n" +
                    "          from product_desc pd\n" +
                    "         where pd.product_id = v.product_id\n" +
                    "           and pd.language_id = ?),\n" +
                    "       (select std.description\n" +
                    "          from status_desc std\n" +
                    "         where std.status_id = v.status_id\n" +
                    "           and std.language_id = ?),\n" +
                    "       (select ttd.description\n" +
                    "          from treatmenttype_desc ttd\n" +
                    "         where ttd.treatmenttype_id = v.treatmenttype_id\n" +
                    "           and ttd.language_id = ?),\n" +
                    "       v.chargenumber,\n" +
                    "       v.expirationdate,\n" +
                    "       bu.code,\n" +
                    "       bu.description,\n" +
                    "       sd.code,\n" +
                    "       (select sdd.description\n" +
                    "          from sizedefinition_desc sdd\n" +
                    "         where sdd.sizedefinition_id = v.sizedefinition_id\n" +
                    "           and sdd.language_id = ?),\n" +
                    "       s.code,\n" +
                    "       st.staynr,\n" +
                    "       (select stayd.description\n" +
                    "          from stay_desc stayd\n" +
                    "         where stayd.stay_id = v.stay_id\n" +
                    "           and stayd.language_id = ?),\n" +
                    "       tt.code,\n" +  // getTreatmentTypeCode()
                    "       v.stockexpirationdate,\n" +
                    "       v.creationtimestamp,\n" +
                    "       creationemp.employeenumber,\n" +
                    "       creationemp.name,\n" +
                    "       ll.code,\n" +
                    "       ll.description,\n" +
                    "       v.assembletimestamp,\n" +
                    "       assembleemp.employeenumber,\n" +
                    "       assembleemp.name,\n" +
                    "       v.loadtimestamp,\n" +
                    "       loademp.employeenumber,\n" +
                    "       loademp.name,\n" +
                    "       c.cartnumber,\n" +
                    "       (select ctt.code from carttype ctt where ctt.carttype_id = c.carttype_id),\n" +
                    "       (select ctd.description\n" +
                    "          from carttype_desc ctd\n" +
                    "         where ctd.carttype_id = c.carttype_id\n" +
                    "           and ctd.language_id = ?),\n" +
                    "       cuid.primaryid,\n" +
                    "       ster.code,\n" +
                    "       ster.description,\n" +
                    "       v.sterilizationtimestamp,\n" +
                    "       steremp.employeenumber,\n" +
                    "       steremp.name,\n" +
                    "       rc.code,\n" +

                    "       (select rcd.description\n" +
                    "          from reasoncode_desc rcd\n" +
                    "         where rcd.reasoncode_id = v.rejectreasoncode_id\n" +
                    "           and rcd.language_id = ?),\n" +
                    "       v.deliverytimestamp,\n" +

                    "       delivemp.employeenumber,\n" +
                    "       delivemp.name,\n" +
                    "       pn.notenumber,\n" +

                    "       pn.deliverydate,\n" +

                    "       delivbu.code,\n" +
                    "       delivbu.description,\n" +
                    "       dp.distributionpointnumber,\n" +
                    "       dp.description,\n" +
                    "       d.departmentnumber,\n" +
                    "       d.description,\n" +
                    "       cust.customernumber,\n" +
                    "       cust.name,\n" +
                    "       v.canceltimestamp,\n" +
                    "       cancelemp.employeenumber,\n" +
                    "       cancelemp.name,\n" +
                    "       cancelrc.code,\n" +
                    "       (select rcd.description\n" +
                    "          from reasoncode_desc rcd\n" +
                    "         where rcd.reasoncode_id = v.cancelreasoncode_id\n" +
                    "           and rcd.language_id = ?),\n" +

                    "       v.recalltimestamp,\n" +
                    "       recallemp.employeenumber,\n" +
                    "       recallemp.name,\n" +
                    "       recallrc.code,\n" +
                    "       (select rcdd.description\n" +
                    "          from reasoncode_desc rcdd\n" +
                    "         where rcdd.reasoncode_id = v.recallreasoncode_id\n" +
                    "           and rcdd.language_id = ?),\n" +

                    "       porp.sterile,\n" +
                    "       pn.packingnote_id,\n" +

                    "       v.product_id,\n" +
                    "       v.customer_id,\n" +
                    "       v.distributionpoint_id,\n" +
                    "       v.sizedefinition_id,\n" +
                    "       v.recallreasoncode_id,\n" +
                    "       v.finishingmethod_id,\n" +
                    "       delp.code,\n" +
                    "       delp.description,\n" +
                    "       fm.code,\n" +
                    "       fm.color,\n" +
                    "       (select fmd.description\n" +
                    "          from finishingmethod_desc fmd\n" +
                    "         where fmd.language_id = ?\n" +
                    "           and fmd.finishingmethod_id = fm.finishingmethod_id), \n" +
                    "           v.plantdepartment_id \n" +
                    "  from product        p,\n" +
                    "       productorpack  porp,\n" +
                    "       status         s,\n" +
                    "       businessunit   bu,\n" +
                    "       sizedefinition sd,\n" +
                    "       stay           st,\n" +
                    "       employee       creationemp,\n" +
                    "       labellayout    ll,\n" +
                    "       v_uniqueorpack v\n" +
                    "  left outer join employee assembleemp on v.assembleemployee_id =\n" +
                    "                                          assembleemp.employee_id\n" +
                    "  left outer join employee loademp on v.loademployee_id =\n" +
                    "                                      loademp.employee_id\n" +
                    "  left outer join employee delivemp on v.deliveryemployee_id =\n" +
                    "                                       delivemp.employee_id\n" +
                    "  left outer join employee cancelemp on v.cancelemployee_id =\n" +
                    "                                        cancelemp.employee_id\n" +
                    "  left outer join employee recallemp on v.recallemployee_id =\n" +
                    "                                        recallemp.employee_id\n" +
                    "  left outer join employee steremp on v.sterilizationemployee_id =\n" +
                    "                                      steremp.employee_id\n" +
                    "  left outer join sterilizer ster on v.sterilizer_id = ster.sterilizer_id\n" +
                    "  left outer join packingnote pn on pn.packingnote_id = v.packingnote_id\n" +
                    "  left outer join businessunit delivbu on v.deliverybusinessunit_id =\n" +
                    "                                          delivbu.businessunit_id\n" +
                    "  left outer join treatmenttype tt on v.treatmenttype_id =\n" +
                    "                                      tt.treatmenttype_id\n" +
                    "  left outer join reasoncode rc on v.rejectreasoncode_id = rc.reasoncode_id\n" +
                    "  left outer join reasoncode cancelrc on v.cancelreasoncode_id =\n" +
                    "                                         cancelrc.reasoncode_id\n" +
                    "  left outer join reasoncode recallrc on v.recallreasoncode_id =\n" +
                    "                                         recallrc.reasoncode_id\n" +
                    "  left outer join((distributionpoint dp\n" +
                    " inner join deliverypoint delp on dp.deliverypoint_id =\n" +
                    "                                  delp.deliverypoint_id)\n" +
                    " inner join(department d\n" +
                    " inner join customer cust on d.customer_id = cust.customer_id) on dp.department_id = d.department_id) on (nvl(v.distributionpoint_id,v.lastdistributionpoint_id) = dp.distributionpoint_id)\n" +

                    "  left outer join(cart c\n" +
                    "  left outer join carttype ct on ct.carttype_id = c.cart_id\n" +
                    "  left outer join cartuniqueid cuid on cuid.cart_id = c.cart_id) on v.cart_id = c.cart_id\n" +
                    "  left outer join finishingmethod fm on v.finishingmethod_id =\n" +
                    "                                        fm.finishingmethod_id\n" +
                    "\n" +
                    " where v.product_id = p.product_id\n" +
                    "   and v.product_id = porp.product_id\n" +
                    "   and v.status_id = s.status_id\n" +
                    "   and v.businessunit_id = bu.businessunit_id\n" +
                    "   and v.sizedefinition_id = sd.sizedefinition_id\n" +
                    "   and v.stay_id = st.stay_id\n" +
                    "   and v.creationemployee_id = creationemp.employee_id\n" +
                    "   and v.labellayout_id = ll.labellayout_id\n" +
                    "   and v.businessunit_id  in\n" +
                    "               (select ordbu.delivertobusinessunit_id\n" +
                    "                   from ordeliverbusinessunit ordbu\n" +
                    "                  where ordbu.orbusinessunit_id = ? UNION select ? from dual)\n";


            // The lot number lives in uniqueorpackcontents rather than the view, so it is handled
            // here as an exists subquery and not by the generic criteria.
            SelectionCriteria.ConditionObject lotCondition = sc.getConditionForField("orPackLotNumber");
            boolean hasLotNumber = false;
            String lotNumber = null;
            if(lotCondition != null) {

                // The condition is expected to carry a non-null value.
                lotNumber = lotCondition.value.toString();

                sqlStatement = sqlStatement.concat(" and exists (select upc.uniqueitem_id\n" +
                        "          from uniqueorpackcontents upc\n" +
                        "         where upc.uniqueitem_id = v.uniqueitem_id\n" +
                        "           and upc.lotnumber = ?)\n");
                hasLotNumber = true;
                // Removed so that getSQLWhere does not render the same field a second time against
                // a column the view lacks.
                sc.removeCondition(lotCondition);

            }

            // Skipped for deposit ORPacks. Packs whose packing note has no internal processing
            // business unit fall back to matching on their own business unit. This clause has two
            // placeholders, both bound to intBusinessUnitID.
            if(intBusinessUnitID>0 && !forDepositORPack){
                sqlStatement += "\n and ( ( pn.INTERNALPROCESSINGBU_ID = ?) or (pn.INTERNALPROCESSINGBU_ID is null and v.businessunit_id=? ))";
            }
            if(procBusinessUnitID>0){
                sqlStatement +=
                        "\n and  (pn.PROCESSBUSINESSUNIT_ID = ?)";
            }
            // The "is null" branch keeps packs that have no packing note, or a note without a
            // date, even when a range is given.
            if(dateType==DATE_PRODUCTION){
                sqlStatement +=
                        "\n and  (pn.productiondate between ? AND ? or pn.productiondate is null) ";
            }
            if(dateType==DATE_DELIVERY){
                sqlStatement +=
                        "\n and  (pn.Deliverydate between ?  AND  ? or pn.deliverydate is null) ";

            }

            // Packs pass this filter in three cases: no plant department on the packing note; a
            // delivery link from the processing business unit whose plant department is empty or
            // equal to the note's; or the note's plant department belongs to the plant of the
            // business unit bound last.
            sqlStatement += "\n and (pn.PLANTDEPARTMENT_ID is null or (exists\n" +
                    "             (select 1 from  ordeliverbusinessunit ordbu\n" +
                    "            where pn.processbusinessunit_id=ordbu.delivertobusinessunit_id\n";

            // Same condition as the internal business unit filter above, so the link must also
            // start from the note's internal processing business unit.
            if(intBusinessUnitID>0 && !forDepositORPack){
                sqlStatement += "  and pn.internalprocessingbu_id=ordbu.orbusinessunit_id\n";
            }
            // nvl makes a link with no plant department match any plant department.
            sqlStatement += "            and nvl(ordbu.orplantdepartment_id, pn.plantdepartment_id)=pn.plantdepartment_id ))";

            sqlStatement += " or pn.plantdepartment_id in ( select pda.plantdepartment_id from plantdepartment pda, businessunit orbus where \n" +
            "     pda.plant_id = orbus.plant_id and orbus.businessunit_id = ?) ) ";


            // Rendered after the fixed clauses, so its placeholders always come last in the
            // statement.
            String sqlWhere = getSQLWhere(sc);

            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);

           //initialize parameter index and set languageID
            int i;
            // Parameters 1 through 10 are the language placeholders of the select list.
            for(i = 1 ; i <= 10; i++)
                stmt.setLong(i, languageID);

            // Parameters 11 and 12 are the two placeholders of the visible business unit subquery.
            int index = 11;
            stmt.setLong(index++, (intBusinessUnitID > 0 ? intBusinessUnitID : currentBUID));
            stmt.setLong(index++, (intBusinessUnitID > 0 ? intBusinessUnitID : currentBUID));

            // Bound only when the lot exists clause was appended, keeping positions aligned.
            if(hasLotNumber)
                stmt.setString(index++, lotNumber);

            // The same condition as when the clause was appended, so the bind count matches the
            // placeholder count.
            if(intBusinessUnitID>0 && !forDepositORPack){
                stmt.setLong(index++, intBusinessUnitID);
                stmt.setLong(index++, intBusinessUnitID);
            }
            if(procBusinessUnitID>0){
                stmt.setLong(index++, procBusinessUnitID);
            }
            // Binding both dates relies on the date clause being present. This holds when dateType
            // is DATE_PRODUCTION or DATE_DELIVERY. Other values should be -1, which binds nothing.
            if(dateType!=-1){
                stmt.setDate(index++,fromDate);
            }
            if(dateType!=-1){
                stmt.setDate(index++,toDate);
            }

            // Binds the business unit for the plant department subquery that closes the fixed
            // filter.
            if(intBusinessUnitID>0){
                stmt.setLong(index++, intBusinessUnitID);
            }else{
                stmt.setLong(index++, currentBUID);
            }

            if(sqlWhere != null )
                doBindVariables(index++, stmt, sc);

            // The list is created only after the query succeeds.
            rs = stmt.executeQuery();
            orPacks = new ArrayList();
            DTOORPackStatusControlPacks dto = null;

            index=1;
            // Columns are read by position in select list order. A change to the query needs the
            // same change here.
            while(rs.next()) {
                index=1;
                // The first column is the unique item ID, used as the primary key.
                dto = new DTOORPackStatusControlPacks(rs.getLong(index++)); // getPrimaryKey()
                dto.setPrimaryID(rs.getString(index++)); //getPrimaryID()
                dto.setProductCode(rs.getString(index++));//getProductCode()
                dto.setProductDesc(rs.getString(index++)); //getProductDesc()
                dto.setStatusDesc(rs.getString(index++)); //getStatusDesc()
                dto.setTreatmentTypeDesc(rs.getString(index++)); //getTreatmentTypeDesc()
                dto.setChargeNumber(rs.getString(index++)); //getChargeNumber()
                dto.setExpirationDate(rs.getDate(index++)); //getExpirationDate()
                dto.setBUCode(rs.getString(index++)); //getBUCode()
                dto.setBUDesc(rs.getString(index++)); //getBUDesc()
                dto.setSizeDefinitionCode(rs.getString(index++)); //getSizeDefinitionCode()
                dto.setSizeDefinitionDesc(rs.getString(index++)); // getSizeDefinitionDesc()
                dto.setStatusCode(rs.getString(index++)); //getStatusCode()
                dto.setStayCode(rs.getString(index++)); //getStayCode()
                dto.setStayDesc(rs.getString(index++)); //getStayDesc()
                dto.setTreatmentTypeCode(rs.getString(index++));//getTreatmentTypeCode()
                dto.setStockExpirationDate(rs.getDate(index++));
                dto.setCreationTimestamp(rs.getTimestamp(index++)); //getCreationTimestamp()
                // Per JDBC, getLong and getInt return 0 for SQL NULL. Outer joined numbers, such
                // as employee, cart, packing note and distribution point numbers, therefore read
                // as 0 when the related row is absent.
                dto.setCreationEmpNumber(rs.getLong(index++)); //getCreationEmpNumber()
                dto.setCreationEmpName(rs.getString(index++)); //getCreationEmpName()
                dto.setLabelLayoutCode(rs.getString(index++)); //getLabelLayoutCode()
                dto.setLabelLayoutDesc(rs.getString(index++)); //getLabelLayoutDesc()
                dto.setAssembleTimestamp(rs.getTimestamp(index++)); //getAssembleTimestamp()
                dto.setAssembleEmpNumber(rs.getLong(index++)); //getAssembleEmpNumber()
                dto.setAssembleEmpName(rs.getString(index++)); //getAssembleEmpName()
                dto.setLoadTimestamp(rs.getTimestamp(index++)); //getLoadTimestamp()
                dto.setLoadEmpNumber(rs.getLong(index++)); // getLoadEmpNumber()
                dto.setLoadEmpName(rs.getString(index++)); //getLoadEmpName()
                dto.setCartNumber(rs.getLong(index++)); //getCartNumber()
                dto.setCartTypeCode(rs.getString(index++)); //getCartTypeCode()
                dto.setCartTypeDesc(rs.getString(index++)); //getCartTypeDesc()
                dto.setCartPrimaryID(rs.getString(index++)); //getCartPrimaryID()
                dto.setSterilizerCode(rs.getString(index++)); //getSterilizerCode()
                dto.setSterilizerDesc(rs.getString(index++)); //getSterilizerDesc()
                dto.setSterilizationTimestamp(rs.getTimestamp(index++));//getSterilizationTimestamp()
                dto.setSterilizationEmpNumber(rs.getLong(index++)); //getSterilizationEmpNumber()
                dto.setSterilizationEmpName(rs.getString(index++)); //getSterilizationEmpName()
                dto.setRejectReasonCode(rs.getString(index++)); //getRejectReasonCode()
                dto.setRejectReasonCodeDesc(rs.getString(index++)); //getRejectReasonCodeDesc()
                dto.setDeliveryTimestamp(rs.getTimestamp(index++)); //getDeliveryTimestamp()
                dto.setDeliveryEmpNumber(rs.getLong(index++)); //getDeliveryEmpNumber()
                dto.setDeliveryEmpName(rs.getString(index++)); //getDeliveryEmpName()
                dto.setPackingNoteNumber(rs.getLong(index++)); //getPackingNoteNumber()
                dto.setPackingNoteDeliveryDate(rs.getDate(index++));//getPackingNoteDeliveryDate()
                dto.setDeliveryBUCode(rs.getString(index++)); //getDeliveryBUCode()
                dto.setDeliveryBUDesc(rs.getString(index++)); // getDeliveryBUDesc()
                // Distribution point data comes from the current distribution point, or the last
                // one when no current one is set. Department and customer data come from that
                // point.
                dto.setDistributionPointNumber(rs.getLong(index++)); //getDistributionPointNumber()
                dto.setDistributionPointDesc(rs.getString(index++)); //getDistributionPointDesc()
                dto.setDistributionPointDepartmentNumber(rs.getLong(index++)); //getDistributionPointDepartmentNumber()
                dto.setDistributionPointDepartmentDesc(rs.getString(index++)); //getDistributionPointDepartmentDesc()
                dto.setDistributionPointDepartmentCustomerNumber(rs.getLong(index++)); //getDistributionPointDepartmentCustomerNumber()
                dto.setDistributionPointDepartmentCustomerName(rs.getString(index++)); //getDistributionPointDepartmentCustomerName()
                dto.setCancelTimestamp(rs.getTimestamp(index++)); //getCancelTimestamp()
                dto.setCancelEmpNumber(rs.getLong(index++)); //getCancelEmpNumber()
                dto.setCancelEmpName(rs.getString(index++)); //getCancelEmpName()
                dto.setCancelReasonCode(rs.getString(index++));//getCancelReasonCode()
                dto.setCancelReasonCodeDesc(rs.getString(index++)); //getCancelReasonCodeDesc()
                dto.setRecallTimestamp(rs.getTimestamp(index++)); //getRecallTimestamp()
                dto.setRecallEmpNumber(rs.getLong(index++)); //getRecallEmpNumber()
                dto.setRecallEmpName(rs.getString(index++)); //getRecallEmpName()
                dto.setRecallReasonCode(rs.getString(index++)); //getRecallReasonCode()
                dto.setRecallReasonCodeDesc(rs.getString(index++)); // getRecallReasonCodeDesc()
                dto.setSterile(rs.getInt(index++)); //getSterile()
                dto.setPackingNoteID(rs.getLong(index++));  //getPackingNoteID()
                // The raw foreign keys from the view follow the display columns. Null keys read as
                // 0.
                dto.setProductID(rs.getLong(index++));
                dto.setCustomerID(rs.getLong(index++));
                dto.setDistributionPointID(rs.getLong(index++));
                dto.setSizeDefinitionID(rs.getLong(index++));
                dto.setRecallReasonCodeID(rs.getLong(index++));
                dto.setFinishingMethodID(rs.getLong(index++));
                dto.setDeliveryPointCode(rs.getString(index++));
                dto.setDeliveryPointDesc(rs.getString(index++));
                dto.setFinishingMethodCode(rs.getString(index++));
                dto.setFinishingMethodColor(rs.getString(index++));
                dto.setFinishingMethodDesc(rs.getString(index++));
                // The plant department ID is the final column of the select list.
                dto.setPlantDepartmentID(rs.getLong(index++));
                
                
                orPacks.add(dto);
            }

        } catch(Exception e) {
            // Every failure, SQL or otherwise, goes to the central handler. What is returned after
            // that depends on the handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement on every path. The connection belongs to the
            // transaction and is not closed here.
            DbUtils.close(rs, stmt);
        }

        return orPacks;
    }

}
