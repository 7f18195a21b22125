package obvatia.dal.ors;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTODepositORPackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique ORPacks. Holds, among others, the queries that
 * read deposit contents, look up a unique ORPack by its id code, and clear
 * delivery data when packing notes are cancelled.
 */
@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack {

	@Override
	public ArrayList<DTODepositORPackContents> getDepositORPackDetails(SelectionCriteria sc, long productID, long sizeDefinitionID, long finishingMethodID,
		long prodBUID, long deliveryBUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTODepositORPackContents> al = new ArrayList<>();
		long languageID = getSession().getCurrentLanguage().getID();
		// Status ID for the OR "60" status in the session locale; rows with this status are
		// excluded through the first placeholder after the select list.
		long statusORCancelled = AppServer.getInstance().getStatusID("OR", "60", getSession().getLocale());

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select UI.UNIQUEITEM_ID, ").append("\t\t\t\tUI.PRIMARYID, ").append("       P.PRODUCT_ID, ").append("       P.CODE, ");
			sb.append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")).append(", ");
			sb.append("       SD.SIZEDEFINITION_ID, ");
			sb.append("       SD.CODE, ");
			sb.append(getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ");
			sb.append("       FM.FINISHINGMETHOD_ID, ");
			sb.append("       FM.CODE, ");
			sb.append(getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ");
			sb.append("       PORP.STERILE, ");
			sb.append("       ST.STAYNR, ");
			sb.append(getCFsDescriptionSubSelect("ST.STAY_ID", "STAY")).append(", ");
			sb.append("       UORP.DEPOSITSTOCKLOCATION, ");
			sb.append("       UI.STAYCHANGEDATE, ");
			sb.append("       (case ");
			// These three CASE expressions must use the same stay number, or BUId, BUCode and
			// BUDesc could describe different business units.
			sb.append("         when ST.STAYNR = ? then ");
			sb.append("          UIBU.BUSINESSUNIT_ID ");
			sb.append("         else ");
			sb.append("          DELTOBU.BUSINESSUNIT_ID ");
			sb.append("       end) BUId, ");
			sb.append("       (case ");
			sb.append("         when ST.STAYNR = ? then ");
			sb.append("          UIBU.CODE ");
			sb.append("         else ");
			sb.append("          DELTOBU.CODE ");
			sb.append("       end) BUCode, ");
			sb.append("       (case ");
			sb.append("         when ST.STAYNR = ? then ");
			sb.append("          UIBU.DESCRIPTION ");
			sb.append("         else ");
			sb.append("          DELTOBU.DESCRIPTION ");
			sb.append("       end) BUDesc, ");
			sb.append("       PRODBU.BUSINESSUNIT_ID, ");
			sb.append("       PRODBU.CODE, ");
			sb.append("       PRODBU.DESCRIPTION, ");
			// Scalar subquery: it must return at most one row per item for this OR pairing, or the
			// whole query fails. With no shipment list, getLong below yields 0.
			sb.append("       (select SLOR.SHIPMENTLISTNUMBER ");
			sb.append("          from SHIPMENTLISTLINEORPACK SLLORP, ");
			sb.append("               SHIPMENTLISTLINEOR     SLLOR, ");
			sb.append("               SHIPMENTLISTOR         SLOR ");
			sb.append("         where SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ");
			sb.append("           and SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID ");
			sb.append("           and SLLOR.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID ");
			sb.append("           and SLOR.SHIPBYBUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID ");
			sb.append("           and SLOR.SHIPTOBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID), ").append("\t\t\t\t").append("S.CODE, ");
			sb.append(getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS")).append(", ");
			sb.append("       TT.CODE, ");
			sb.append(getCFsDescriptionSubSelect("TT.TREATMENTTYPE_ID", "TREATMENTTYPE")).append(", ");
			sb.append("       SR.CHARGENUMBER, ");
			sb.append("       UI.EXPIRATIONDATE, ");
			sb.append("       UORP.CREATIONTIMESTAMP, ");
			sb.append("       CREATIONEMP.EMPLOYEENUMBER, ");
			sb.append("       CREATIONEMP.NAME, ");
			sb.append("       LL.CODE, ");
			sb.append("       LL.DESCRIPTION, ");
			sb.append("       UORP.ASSEMBLETIMESTAMP, ");
			sb.append("       ASSEMBLEEMP.EMPLOYEENUMBER, ");
			sb.append("       ASSEMBLEEMP.NAME, ");
			sb.append("       UORP.ASSEMBLEENDTIMESTAMP, ");
			sb.append("       UORP.LOADTIMESTAMP, ");
			sb.append("       LOADEMP.EMPLOYEENUMBER, ");
			sb.append("       LOADEMP.NAME, ");
			sb.append("       STER.CODE, ");
			sb.append("       STER.DESCRIPTION, ");
			sb.append("       SR.STERILIZATIONTIMESTAMP, ");
			sb.append("       STEREMP.EMPLOYEENUMBER, ");
			sb.append("       STEREMP.NAME ");
			sb.append("  from UNIQUEITEM UI, UNIQUEORPACK UORP ");
			// The sterilization data is one optional group. Only the latest sterilization row per
			// item is joined. The inner joins to run, sterilizer and employee inside the
			// parentheses drop just that group, not the pack, when one of them is missing.
			sb.append("  left outer join (UNIQUEORPACKSTERILE UORPS ");
			sb.append("\t\t\t\t\t\t\t\t\t\t\tjoin (STERILIZATIONRUN SR ");
			sb.append("  \t\t\t\t\t\t\t\t\t\t\t\tjoin STERILIZER STER on SR.STERILIZER_ID = STER.STERILIZER_ID) ");
			sb.append("\t\t\t\t\t\t\t\t\t\ton UORPS.STERILIZATIONRUN_ID = SR.STERILIZATIONRUN_ID and ");
			sb.append("\t\t\t\t\t\t\t\t\t\t\t UORPS.STERILIZATIONTIMESTAMP = (select max(STERILIZATIONTIMESTAMP) ");
			sb.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom UNIQUEORPACKSTERILE UORPS1 ");
			sb.append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t where UORPS1.UNIQUEITEM_ID = UORPS.UNIQUEITEM_ID) ");
			sb.append("  join EMPLOYEE STEREMP ");
			sb.append("    on UORPS.STERILIZATIONEMPLOYEE_ID = STEREMP.EMPLOYEE_ID) on UORP.UNIQUEITEM_ID = UORPS.UNIQUEITEM_ID ");
			sb.append("  left outer join EMPLOYEE ASSEMBLEEMP ");
			sb.append("    on UORP.ASSEMBLEEMPLOYEE_ID = ASSEMBLEEMP.EMPLOYEE_ID ");
			sb.append("  left outer join EMPLOYEE LOADEMP ");
			sb.append("    on UORP.LOADEMPLOYEE_ID = LOADEMP.EMPLOYEE_ID, STAY ST, PRODUCTORPACK PORP ");
			sb.append("  left outer join TREATMENTTYPE TT ");
			sb.append("    on PORP.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID, PRODUCT P, ");
			sb.append(" SIZEDEFINITION SD, FINISHINGMETHOD FM, BUSINESSUNIT DELTOBU, ");
			sb.append(" BUSINESSUNIT PRODBU, ORDELIVERBUSINESSUNIT ORBU, BUSINESSUNIT UIBU, ");
			sb.append(" EMPLOYEE CREATIONEMP, LABELLAYOUT LL, STATUS S ");
			sb.append(" where UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID ");
			sb.append("   and UI.STAY_ID = ST.STAY_ID ");
			sb.append("   and UI.PRODUCT_ID = PORP.PRODUCT_ID ");
			sb.append("   and UI.PRODUCT_ID = P.PRODUCT_ID ");
			sb.append("   and UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ");
			sb.append("   and UI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ");
			sb.append("   and UI.STATUS_ID = S.STATUS_ID ");
			sb.append("   and UORP.CREATIONEMPLOYEE_ID = CREATIONEMP.EMPLOYEE_ID ");
			sb.append("   and UORP.LABELLAYOUT_ID = LL.LABELLAYOUT_ID ");
			sb.append("   and UI.BUSINESSUNIT_ID = UIBU.BUSINESSUNIT_ID ");
			sb.append("   and UORP.PRODUCEDBYBU_ID = PRODBU.BUSINESSUNIT_ID ");
			sb.append("   and ORBU.ORBUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID ");
			sb.append("   and ORBU.DELIVERTOBUSINESSUNIT_ID = DELTOBU.BUSINESSUNIT_ID ");
			sb.append("\t\tand S.STATUS_ID <> ? ");
			// A stay-45 item qualifies while it is at the delivery or the producing unit. A
			// stay-46 item qualifies only while it is at the producing unit and is on a shipment
			// list from the producing unit to the delivery unit.
			sb.append("   and ((ST.STAYNR = ? and ");
			sb.append("       UI.BUSINESSUNIT_ID in ");
			sb.append("       (DELTOBU.BUSINESSUNIT_ID, PRODBU.BUSINESSUNIT_ID)) or ");
			sb.append("       (ST.STAYNR = ? and UI.BUSINESSUNIT_ID = PRODBU.BUSINESSUNIT_ID and ");
			sb.append("\t\t\t\t\texists (select 1 ");
			sb.append("            \t\t\t\tfrom SHIPMENTLISTLINEORPACK SLLORP, ");
			sb.append("                 \t\t\t SHIPMENTLISTLINEOR     SLLOR, ");
			sb.append("                 \t\t\t SHIPMENTLISTOR         SLOR ");
			sb.append("           \t\t\t\twhere SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ");
			sb.append("             \t\t\t\tand SLLORP.SHIPMENTLISTLINEOR_ID = SLLOR.SHIPMENTLISTLINEOR_ID ");
			sb.append("           \t\t\t\t\tand SLLOR.SHIPMENTLISTOR_ID = SLOR.SHIPMENTLISTOR_ID ");
			sb.append("             \t\t\t\tand SLOR.SHIPBYBUSINESSUNIT_ID = ORBU.ORBUSINESSUNIT_ID ");
			sb.append("             \t\t\t\tand SLOR.SHIPTOBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID))) ");
			sb.append("   and P.PRODUCT_ID = ? ");
			sb.append("   and SD.SIZEDEFINITION_ID = ? ");
			sb.append("   and FM.FINISHINGMETHOD_ID = ? ");
			sb.append("   and PRODBU.BUSINESSUNIT_ID = ? ");
			sb.append("   and ORBU.DELIVERTOBUSINESSUNIT_ID = ? ");
			String sqlStatement = sb.toString();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The extra criteria are appended after the fixed filters, so they narrow the
				// result and never widen it.
				sqlStatement = sqlStatement.concat(new StringBuilder(" and ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound strictly in textual order. Each getCFsDescriptionSubSelect
			// fragment takes one language ID, so the select list needs four language IDs (product,
			// size, finishing method, stay). Then come three stay numbers for the CASE columns and
			// two more language IDs (status, treatment type). Adding, removing or reordering a
			// column or subselect above shifts every later index.
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			// The three CASE columns compare ST.STAYNR with 45. For that stay the business unit
			// shown is the item's own unit; for any other stay it is the delivery-to unit.
			stmt.setInt(idx++, 45);
			stmt.setInt(idx++, 45);
			stmt.setInt(idx++, 45);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			// Where-clause binds follow: excluded status, the two stay numbers of the OR condition
			// (45, then 46), and then the five key filters in the order they are appended.
			stmt.setLong(idx++, statusORCancelled);
			stmt.setInt(idx++, 45);
			stmt.setInt(idx++, 46);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setLong(idx++, prodBUID);
			stmt.setLong(idx++, deliveryBUID);
			if (sqlWhere != null) {
				// Extra criteria from getSQLWhere are appended last, so their variables start at
				// the index after the deliveryBUID bind.
				doBindVariables(idx++, stmt, sc);
			}
			rs = stmt.executeQuery();
			DTODepositORPackContents dto = null;
			// Columns are read in select-list order. For absent outer-join rows, getLong yields 0
			// and getString or getTimestamp yield null.
			while (rs.next()) {
				idx = 1;
				dto = new DTODepositORPackContents(rs.getLong(idx++));
				dto.setPrimaryID(rs.getString(idx++));
				dto.setProductID(rs.getLong(idx++));
				dto.setProductCode(rs.getString(idx++));
				dto.setProductDesc(rs.getString(idx++));
				dto.setSizeDefinitionID(rs.getLong(idx++));
				dto.setSizeDefinitionCode(rs.getString(idx++));
				dto.setSizeDefinitionDesc(rs.getString(idx++));
				dto.setFinishingMethodID(rs.getLong(idx++));
				dto.setFinishingMethodCode(rs.getString(idx++));
				dto.setFinishingMethodDesc(rs.getString(idx++));
				dto.setSterile(rs.getInt(idx++));
				dto.setStayCode(rs.getString(idx++));
				dto.setStayDesc(rs.getString(idx++));
				dto.setDepositStockLocation(rs.getString(idx++));
				dto.setStayChangeDate(rs.getTimestamp(idx++));
				dto.setBuID(rs.getLong(idx++));
				dto.setBuCode(rs.getString(idx++));
				dto.setBuDesc(rs.getString(idx++));
				dto.setProdBuID(rs.getLong(idx++));
				dto.setProdBuCode(rs.getString(idx++));
				dto.setProdBuDesc(rs.getString(idx++));
				dto.setShipmentListNumber(rs.getLong(idx++));
				dto.setStatusCode(rs.getString(idx++));
				dto.setStatusDesc(rs.getString(idx++));
				dto.setTreatmentTypeCode(rs.getString(idx++));
				dto.setTreatmentTypeDesc(rs.getString(idx++));
				dto.setChargeNumber(rs.getString(idx++));
				// Expiration is read as a date only; any time part is dropped.
				dto.setExpirationDate(rs.getDate(idx++));
				dto.setCreationTimestamp(rs.getTimestamp(idx++));
				dto.setCreationEmpNumber(rs.getLong(idx++));
				dto.setCreationEmpName(rs.getString(idx++));
				dto.setLabelLayoutCode(rs.getString(idx++));
				dto.setLabelLayoutDesc(rs.getString(idx++));
				dto.setAssembleTimestamp(rs.getTimestamp(idx++));
				dto.setAssembleEmpNumber(rs.getLong(idx++));
				dto.setAssembleEmpName(rs.getString(idx++));
				dto.setAssembleEndTimestamp(rs.getTimestamp(idx++));
				dto.setLoadTimestamp(rs.getTimestamp(idx++));
				dto.setLoadEmpNumber(rs.getLong(idx++));
				dto.setLoadEmpName(rs.getString(idx++));
				dto.setSterilizerCode(rs.getString(idx++));
				dto.setSterilizerDesc(rs.getString(idx++));
				dto.setSterilizationTimestamp(rs.getTimestamp(idx++));
				dto.setSterilizationEmpNumber(rs.getLong(idx++));
				dto.setSterilizationEmpName(rs.getString(idx++));

				al.add(dto);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed; the connection belongs to the current
			// Transaction.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueORPack uniqueORPack = null;

		try {
			String sqlString = "select UI.UNIQUEITEM_ID, UI.POOLITEM, UI.BUSINESSUNIT_ID, UORP.PRODUCEDBYBU_ID, ST.STAY_ID, ST.STAYNR "
				+ "  from UNIQUEITEM UI, UNIQUEORPACK UORP, STAY ST "
				+ " where UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID "
				+ "   and UI.STAY_ID = ST.STAY_ID "
				+ "   and UI.PRIMARYID = ?";

			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, idCode);
			rs = stmt.executeQuery();
			// Only the first matching row is used. If the PRIMARYID matches nothing, the method
			// returns null.
			if (rs.next()) {
				int idx = 1;
				uniqueORPack = new UniqueORPack(rs.getLong(idx++));
				uniqueORPack.setPrimaryID(idCode);
				uniqueORPack.setPoolItem(rs.getInt(idx++));
				// The item's business unit is built from its ID only; other fields are not loaded
				// here.
				uniqueORPack.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));

				// PRODUCEDBYBU_ID may be null. wasNull separates that case from an ID of 0, so a
				// real null gives no BusinessUnit instead of one with ID 0.
				long buID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					uniqueORPack.setProducedByBU(new BusinessUnit(buID));
				} else {
					uniqueORPack.setProducedByBU(null);
				}
				uniqueORPack.setStay(new Stay(rs.getLong(idx++)));
				uniqueORPack.getStay().setStayNr(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uniqueORPack;
	}

	@Override
	public void updateUniqueORPackForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			// This clears delivery data for every pack linked from scans carrying this note number
			// at this business unit with transaction type 2. It leaves unmatched packs untouched
			// and affects zero rows when nothing matches.
			String sqlStatement = "update uniqueorpack orp\r\n" +
				"   set orp.deliverytimestamp = null, orp.deliveryemployee_id = null\r\n" +
				" where exists (select 1\r\n" +
				"          from scan s where s.deliverynotenumber = ?\r\n" +
				"         and s.businessunit_id = ? and s.uniqueitem_link_id = orp.uniqueitem_id\r\n" +
				"         and s.transactiontype_id = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnNoteNumber);
			stmt.setLong(2, businessUnitID);
			// The transaction type is fixed; only scans of this type select packs to reset.
			stmt.setLong(3, 2L);

			// The update count is ignored, so zero updated rows is not treated as an error.
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The connection comes from the current Transaction, so only the statement is closed
			// here; commit and rollback are left to that transaction.
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateUniqueORPacksforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			// This resets only pool-item-3 packs whose delivery scan on this packing note has no
			// wearer employment link. Other delivery scans on the same note leave their packs
			// unchanged.
			String sqlStatement = "update uniqueorpack orp\r\n" +
				"   set orp.deliverytimestamp = null, orp.deliveryemployee_id = null\r\n" +
				" where exists (select 1\r\n" +
				"          from deliveryscan ds, uniqueitem u\r\n" +
				"         where ds.uniqueitem_link_id = u.uniqueitem_id\r\n" +
				"           and u.poolitem = 3\r\n" +
				"           and u.uniqueitem_id = orp.uniqueitem_id\r\n" +
				"           and ds.packingnote_id = ?\r\n" +
				"           and ds.weareremployment_link_id is null)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
