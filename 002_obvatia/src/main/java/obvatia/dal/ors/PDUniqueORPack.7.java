package obvatia.dal.ors;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

// Loads packs for sterilization run status control: all packs of a sterilization run,
// or a single pack by its unique item ID, mapping the rows to DTOs.
@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack {

	/**
	 * Returns every pack of the given sterilization run as a DTOORPackStatusControlPacks, in the
	 * order the database returns them, because the query has no ORDER BY. Descriptions use the
	 * session's current language. The list is empty when the run has no packs.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getAllPacksForSterilizationRun(final long sterilizationRunID)
			throws ServerArchipelException {
		
		// The list is created before the query runs, so it is returned as is, possibly empty or
		// partly filled, when handling an exception does not throw.
		final ArrayList result = new ArrayList();

		// The connection comes from the current Transaction and is not closed here. Only the
		// result set and statement are released in finally.
		final Connection con = obvatia.dal.Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Product, stay, business unit, size definition and status are inner joins, so a pack
		// missing any of them is left out of the result. All other links are outer joins and may
		// come back as NULL.
		final String sqlString = 
				"select vsr.primaryid,\n"+
						"       vsr.uniqueitem_id,\n"+
						"       p.code,\n"+
						"       (select pdesc.description\n"+
						"          from product_desc pdesc\n"+
						"         where p.product_id = pdesc.product_id\n"+
						"           and pdesc.language_id = ?) description,\n"+
						"       s.staynr,\n"+
						"       (select sdesc.description\n"+
						"          from stay_desc sdesc\n"+
						"         where s.stay_id = sdesc.stay_id\n"+
						"           and sdesc.language_id = ?) description,\n"+
						"       c.customernumber,\n"+
						"       c.name,\n"+
						"       bu.code,\n"+
						"       bu.description,\n"+
						"       sd.code,\n"+
						"       (select sddesc.description\n"+
						"          from sizedefinition_desc sddesc\n"+
						"         where sd.sizedefinition_id = sddesc.sizedefinition_id\n"+
						"           and sddesc.language_id = ?) description,\n"+
						"       st.code,\n"+
						"       (select stdesc.description\n"+
						"          from status_desc stdesc\n"+
						"         where st.status_id = stdesc.status_id\n"+
						"           and stdesc.language_id = ?) description,\n"+
						"       vsr.expirationdate,\n"+
						"       crt.cartnumber,\n"+
						"       (select crtu.primaryid\n"+
						"          from cartuniqueid crtu\n"+
						"         where crtu.cart_id = crt.cart_id\n"+
						"           and crtu.plant_id = ?),\n"+
						"       crtt.code,\n"+
						"       vsr.deliverytimestamp,\n"+
						"       delemp.employeenumber,\n"+
						"       delemp.name,\n"+
						"       pn.notenumber,\n"+
						"       pn.deliverydate,\n"+
						"       delbu.code,\n"+
						"       delbu.description,\n"+
						"       dp.distributionpointnumber,\n"+
						"       dp.description,\n"+
						"       vsr.departmentnumber,\n"+
						"       vsr.description,\n"+
						"       vsr.canceltimestamp,\n"+
						"       cempl.employeenumber,\n"+
						"       cempl.name,\n"+
						"       crc.code,\n"+
						"       (select crcdesc.description\n"+
						"          from reasoncode_desc crcdesc\n"+
						"         where crc.reasoncode_id = crcdesc.reasoncode_id\n"+
						"           and crcdesc.language_id = ?) description,\n"+
						"       vsr.chargenumber\n"+
						"  from v_sterilizationrun_packs vsr\n"+
						"  left outer join customer c\n"+
						"    on vsr.customer_id = c.customer_id\n"+
						"  left outer join(cart crt\n"+
						"  join carttype crtt\n"+
						"    on crt.carttype_id = crtt.carttype_id) on vsr.cart_id = crt.cart_id\n"+
						"  left outer join packingnote pn\n"+
						"    on vsr.packingnote_id = pn.packingnote_id\n"+
						"  left outer join businessunit delbu\n"+
						"    on vsr.deliveryscan_businessunit_id = delbu.businessunit_id\n"+
						"  left outer join(reasoncode crc)\n"+
						"    on vsr.cancelreasoncode_id = crc.reasoncode_id\n"+
						"  left outer join employee delemp\n"+
						"    on vsr.deliveryemployee_id = delemp.employee_id\n"+
						"  left outer join employee cempl\n"+
						"    on vsr.cancelemployee_id = cempl.employee_id\n"+
						"  left outer join distributionpoint dp\n"+
						"    on vsr.distributionpoint_id = dp.distributionpoint_id\n"+
						"  join product p\n"+
						"    on p.product_id = vsr.product_id\n"+
						"  join stay s\n"+
						"    on s.stay_id = vsr.stay_id\n"+
						"  join businessunit bu\n"+
						"    on vsr.uniqueitem_businessunit_id = bu.businessunit_id\n"+
						"  join sizedefinition sd\n"+
						"    on vsr.sizedefinition_id = sd.sizedefinition_id\n"+
						"  join status st\n"+
						"    on vsr.status_id = st.status_id\n"+
						" where vsr.sterilizationrun_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlString);

			// The binds follow the order of the placeholders in the SQL text. The first four are
			// the product, stay, size definition and status description languages. Then come the
			// plant that picks the cart's primary ID, the cancel reason language, and the run ID.
			// Moving a subselect in the query means moving its bind here.
			int bindIndex = 1;
			
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			// This is the plant of the session's business unit, not a language. The cart subselect
			// returns that plant's primary ID for the cart. If the cart has more than one row for
			// this plant, the scalar subselect fails.
			stmt.setLong(bindIndex++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, sterilizationRunID);

			rs = stmt.executeQuery();
		
			while (rs.next()) {
				
				final DTOORPackStatusControlPacks pack = new DTOORPackStatusControlPacks();
				// Columns are read by position, so this order must match the select list exactly.
				// Four columns share the alias "description", and several tables expose both
				// "code" and "description", so reading by name would be ambiguous.
				int idx = 1;
				
				pack.setPrimaryID(rs.getString(idx++));
				pack.setID(rs.getLong(idx++));
				pack.setProductCode(rs.getString(idx++));
				pack.setProductDesc(rs.getString(idx++));
				pack.setStayCode(rs.getString(idx++));
				pack.setStayDesc(rs.getString(idx++));
				// Customer, cart, packing note, delivery and cancel data come from outer joins and
				// may be NULL. JDBC getLong returns 0 for NULL, so numeric fields read as 0 when
				// the pack has no such link.
				pack.setDistributionPointDepartmentCustomerNumber(rs.getLong(idx++));
				pack.setDistributionPointDepartmentCustomerName(rs.getString(idx++));
				pack.setBUCode(rs.getString(idx++));
				pack.setBUDesc(rs.getString(idx++));
				pack.setSizeDefinitionCode(rs.getString(idx++));
				pack.setSizeDefinitionDesc(rs.getString(idx++));
				pack.setStatusCode(rs.getString(idx++));
				pack.setStatusDesc(rs.getString(idx++));
				pack.setExpirationDate(rs.getDate(idx++));
				pack.setCartNumber(rs.getLong(idx++));
				pack.setCartPrimaryID(rs.getString(idx++));
				pack.setCartTypeCode(rs.getString(idx++));
				pack.setDeliveryTimestamp(rs.getTimestamp(idx++));
				pack.setDeliveryEmpNumber(rs.getLong(idx++));
				pack.setDeliveryEmpName(rs.getString(idx++));
				pack.setPackingNoteNumber(rs.getLong(idx++));
				pack.setPackingNoteDeliveryDate(rs.getDate(idx++));
				pack.setDeliveryBUCode(rs.getString(idx++));
				pack.setDeliveryBUDesc(rs.getString(idx++));
				pack.setDistributionPointNumber(rs.getLong(idx++));
				pack.setDistributionPointDesc(rs.getString(idx++));
				pack.setDistributionPointDepartmentNumber(rs.getLong(idx++));
				pack.setDistributionPointDepartmentDesc(rs.getString(idx++));
				pack.setCancelTimestamp(rs.getTimestamp(idx++));
				pack.setCancelEmpNumber(rs.getLong(idx++));
				pack.setCancelEmpName(rs.getString(idx++));
				pack.setCancelReasonCode(rs.getString(idx++));
				pack.setCancelReasonCodeDesc(rs.getString(idx++));
				pack.setChargeNumber(rs.getString(idx++));
				
				
				result.add(pack);
			}
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Closing in finally releases the statement and result set even when mapping throws
			// midway.
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	/**
	 * Loads one pack by its unique item ID with its full history: creation, assembly, load,
	 * sterilization, delivery, cancel and recall. Descriptions use the session's current language.
	 * Returns null when no pack has that ID.
	 */
	@Override
	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(long packID) throws ServerArchipelException {
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// This stays null unless a row is found, and that null is the "not found" result returned
		// to the caller.
		DTOORPackStatusControlPacks dto = null;
		
		try {
			
			// Product, product pack, creation employee and label layout are inner joins in the
			// comma-separated from list. A pack lacking any of them is not returned at all. The
			// stay, size definition and status descriptions are outer joined on language, so a
			// missing translation gives NULL rather than dropping the row.
			String sqlStatement =   "select v.uniqueitem_id,\n"+
					"       v.primaryid,\n"+
					"       p.code,\n"+
					"       (select pd.description\n"+
					"          from product_desc pd\n"+
					"         where pd.product_id = v.product_id\n"+
					"           and pd.language_id = ?),\n"+
					"       (select std.description\n"+
					"          from status_desc std\n"+
					"         where std.status_id = v.status_id\n"+
					"           and std.language_id = ?),\n"+
					"       (select ttd.description\n"+
					"          from treatmenttype_desc ttd\n"+
					"         where ttd.treatmenttype_id = v.treatmenttype_id\n"+
					"           and ttd.language_id = ?),\n"+
					"       v.chargenumber,\n"+
					"       v.expirationdate,\n"+
					"       s.staynr,\n"+
					"       sdesc.description,\n"+
					"       tt.code,\n"+
					"       v.stockexpirationdate,\n"+
					"       v.creationtimestamp,\n"+
					"       creationemp.employeenumber,\n"+
					"       creationemp.name,\n"+
					"       ll.code,\n"+
					"       ll.description,\n"+
					"       v.assembletimestamp,\n"+
					"       assembleemp.employeenumber,\n"+
					"       assembleemp.name,\n"+
					"       v.loadtimestamp,\n"+
					"       loademp.employeenumber,\n"+
					"       loademp.name,\n"+
					"       crt.cartnumber,\n"+
					"       (select crtu.primaryid\n"+
					"          from cartuniqueid crtu\n"+
					"         where crtu.cart_id = crt.cart_id\n"+
					"           and crtu.plant_id = ?),\n"+
					"       crtt.code,\n"+
					"       ster.code,\n"+
					"       ster.description,\n"+
					"       v.sterilizationtimestamp,\n"+
					"       steremp.employeenumber,\n"+
					"       steremp.name,\n"+
					"       rc.code,\n"+
					"       (select rcd.description\n"+
					"          from reasoncode_desc rcd\n"+
					"         where rcd.reasoncode_id = v.rejectreasoncode_id\n"+
					"           and rcd.language_id = ?),\n"+
					"       v.deliverytimestamp,\n"+
					"       delivemp.employeenumber,\n"+
					"       delivemp.name,\n"+
					"       pn.notenumber,\n"+
					"       pn.deliverydate,\n"+
					"       cust.customernumber,\n"+
					"       cust.name,\n"+
					"       v.canceltimestamp,\n"+
					"       cancelemp.employeenumber,\n"+
					"       cancelemp.name,\n"+
					"       cancelrc.code,\n"+
					"       (select rcd.description\n"+
					"          from reasoncode_desc rcd\n"+
					"         where rcd.reasoncode_id = v.cancelreasoncode_id\n"+
					"           and rcd.language_id = ?),\n"+
					"       v.recalltimestamp,\n"+
					"       recallemp.employeenumber,\n"+
					"       recallemp.name,\n"+
					"       recallrc.code,\n"+
					"       (select rcdd.description\n"+
					"          from reasoncode_desc rcdd\n"+
					"         where rcdd.reasoncode_id = v.recallreasoncode_id\n"+
					"           and rcdd.language_id = ?),\n"+
					"       porp.sterile,\n"+
					"       pn.packingnote_id,\n"+
					"       bu.code,\n"+
					"       bu.description,\n"+
					"       sd.code,\n"+
					"       sddesc.description,\n"+
					"       st.code,\n"+
					"       stdesc.description\n"+
					"  from product        p,\n"+
					"       productorpack  porp,\n"+
					"       employee       creationemp,\n"+
					"       labellayout    ll,\n"+
					"       v_sterilizationrun_packs v\n"+
					"  left outer join employee assembleemp on v.assembleemployee_id =\n"+
					"                                          assembleemp.employee_id\n"+
					"  left outer join employee loademp on v.loademployee_id =\n"+
					"                                      loademp.employee_id\n"+
					"  left outer join employee delivemp on v.deliveryemployee_id =\n"+
					"                                       delivemp.employee_id\n"+
					"  left outer join employee cancelemp on v.cancelemployee_id =\n"+
					"                                        cancelemp.employee_id\n"+
					"  left outer join employee recallemp on v.recallemployee_id =\n"+
					"                                        recallemp.employee_id\n"+
					"  left outer join employee steremp on v.sterilizationemployee_id =\n"+
					"                                      steremp.employee_id\n"+
					"  left outer join sterilizer ster on v.sterilizer_id = ster.sterilizer_id\n"+
					"  left outer join packingnote pn on pn.packingnote_id = v.packingnote_id\n"+
					"  left outer join treatmenttype tt on v.treatmenttype_id =\n"+
					"                                      tt.treatmenttype_id\n"+
					"  left outer join reasoncode rc on v.rejectreasoncode_id = rc.reasoncode_id\n"+
					"  left outer join reasoncode cancelrc on v.cancelreasoncode_id =\n"+
					"                                         cancelrc.reasoncode_id\n"+
					"  left outer join reasoncode recallrc on v.recallreasoncode_id =\n"+
					"                                         recallrc.reasoncode_id\n"+
					"  left outer join businessunit bu on v.uniqueitem_businessunit_id = \n"+
					"                                        bu.businessunit_id\n"+
					"  left outer join(distributionpoint dp\n"+
					" inner join(department d\n"+
					" inner join customer cust on d.customer_id = cust.customer_id) on dp.department_id = d.department_id) on ((v.status_id <> ? and v.distributionpoint_id = dp.distributionpoint_id)"+
					"        or (v.status_id = ? and v.lastdistributionpoint_link_id = dp.distributionpoint_id))\n"+
					"  left outer join(cart crt\n"+
					"  join carttype crtt\n"+
					"    on crt.carttype_id = crtt.carttype_id) on v.cart_id = crt.cart_id,\n"+
					" stay s left outer join stay_desc sdesc on s.stay_id = sdesc.stay_id and sdesc.language_id = ?,\n"+
					" sizedefinition sd left outer join sizedefinition_desc sddesc on sd.sizedefinition_id = sddesc.sizedefinition_id and sddesc.language_id = ?, status st left outer join status_desc stdesc on st.status_id = stdesc.status_id and stdesc.language_id = ?\n\n"+
					" where v.product_id = p.product_id\n"+
					"   and v.product_id = porp.product_id\n"+
					"   and v.status_id = st.status_id\n"+
					"   and v.stay_id = s.stay_id\n"+
					"   and v.creationemployee_id = creationemp.employee_id\n"+
					"   and v.labellayout_id = ll.labellayout_id\n"+
					"   and v.sizedefinition_id = sd.sizedefinition_id\n"+
					" and v.uniqueitem_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);

			// The placeholders are bound in the order they appear in the SQL text, not grouped by
			// meaning. The order is: product, status and treatment type description languages; the
			// plant for the cart primary ID; reject, cancel and recall reason languages; the
			// status ID twice; the stay, size definition and status description languages; and
			// finally the pack ID. If a subselect or join condition is added or moved, this
			// sequence must change with it.
			int bindIndex=1;
			
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			
			// Packs in this status are joined to their last distribution point instead of the current one
			long statusORUsed = AppServer.getInstance().getStatusID("OR", "50", this.getSession().getLocale());
			// The same status ID is bound twice because the distribution point join tests it in
			// both branches: packs not in this status take their current distribution point, packs
			// in it take their last distribution point. The two branches exclude each other, so
			// each pack joins at most one distribution point. Both binds must stay together, right
			// after the seven earlier parameters.
			stmt.setLong(bindIndex++, statusORUsed);
			stmt.setLong(bindIndex++, statusORUsed);

			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(bindIndex++, packID);

			rs = stmt.executeQuery();
			

			// The uniqueitem_id filter is expected to match at most one row, so only the first row
			// is read. If no pack matches, dto stays null and null is returned.
			if (rs.next()) {
				// Reading is positional and must follow the select list. Here the first column is
				// uniqueitem_id, which goes to the constructor, and primaryid comes second. This
				// is the reverse of getAllPacksForSterilizationRun, where primaryid comes first.
				int idx=1;
				dto = new DTOORPackStatusControlPacks(rs.getLong(idx++));

				dto.setPrimaryID(rs.getString(idx++));
				dto.setProductCode(rs.getString(idx++));
				dto.setProductDesc(rs.getString(idx++));
				dto.setStatusDesc(rs.getString(idx++));
				dto.setTreatmentTypeDesc(rs.getString(idx++));
				dto.setChargeNumber(rs.getString(idx++));
				dto.setExpirationDate(rs.getDate(idx++));
				dto.setStayCode(rs.getString(idx++));
				dto.setStayDesc(rs.getString(idx++));
				dto.setTreatmentTypeCode(rs.getString(idx++));
				dto.setStockExpirationDate(rs.getDate(idx++));
				dto.setCreationTimestamp(rs.getTimestamp(idx++));
				dto.setCreationEmpNumber(rs.getLong(idx++));
				dto.setCreationEmpName(rs.getString(idx++));
				dto.setLabelLayoutCode(rs.getString(idx++));
				dto.setLabelLayoutDesc(rs.getString(idx++));
				dto.setAssembleTimestamp(rs.getTimestamp(idx++));
				dto.setAssembleEmpNumber(rs.getLong(idx++));
				dto.setAssembleEmpName(rs.getString(idx++));
				dto.setLoadTimestamp(rs.getTimestamp(idx++));
				dto.setLoadEmpNumber(rs.getLong(idx++));
				dto.setLoadEmpName(rs.getString(idx++));
				dto.setCartNumber(rs.getLong(idx++));
				dto.setCartPrimaryID(rs.getString(idx++));
				dto.setCartTypeCode(rs.getString(idx++));
				dto.setSterilizerCode(rs.getString(idx++));
				dto.setSterilizerDesc(rs.getString(idx++));
				dto.setSterilizationTimestamp(rs.getTimestamp(idx++));
				dto.setSterilizationEmpNumber(rs.getLong(idx++));
				dto.setSterilizationEmpName(rs.getString(idx++));
				dto.setRejectReasonCode(rs.getString(idx++));
				dto.setRejectReasonCodeDesc(rs.getString(idx++));
				dto.setDeliveryTimestamp(rs.getTimestamp(idx++));
				dto.setDeliveryEmpNumber(rs.getLong(idx++));
				dto.setDeliveryEmpName(rs.getString(idx++));
				dto.setPackingNoteNumber(rs.getLong(idx++));
				dto.setPackingNoteDeliveryDate(rs.getDate(idx++));
				dto.setDistributionPointDepartmentCustomerNumber(rs.getLong(idx++));
				dto.setDistributionPointDepartmentCustomerName(rs.getString(idx++));
				dto.setCancelTimestamp(rs.getTimestamp(idx++));
				dto.setCancelEmpNumber(rs.getLong(idx++));
				dto.setCancelEmpName(rs.getString(idx++));
				dto.setCancelReasonCode(rs.getString(idx++));
				dto.setCancelReasonCodeDesc(rs.getString(idx++));
				dto.setRecallTimestamp(rs.getTimestamp(idx++));
				dto.setRecallEmpNumber(rs.getLong(idx++));
				dto.setRecallEmpName(rs.getString(idx++));
				dto.setRecallReasonCode(rs.getString(idx++));
				dto.setRecallReasonCodeDesc(rs.getString(idx++));
				// Each getLong, getInt and getDate call here follows JDBC rules. A NULL from an
				// outer join yields 0 for the numeric getters and null for the date and timestamp
				// getters. So a pack with no delivery, cancel, recall or cart reports 0 for those
				// numbers, not an absent value.
				dto.setSterile(rs.getInt(idx++));
				dto.setPackingNoteID(rs.getLong(idx++));
				
				dto.setBUCode(rs.getString(idx++));
				dto.setBUDesc(rs.getString(idx++));
				dto.setSizeDefinitionCode(rs.getString(idx++));
				dto.setSizeDefinitionDesc(rs.getString(idx++));
				dto.setStatusCode(rs.getString(idx++));
				dto.setStatusDesc(rs.getString(idx++));

			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement and result set are closed on every path. The connection stays open for
			// the surrounding transaction.
			DbUtils.close(rs, stmt);
		}
		
		return dto;
	}
}
