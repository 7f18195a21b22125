package obvatia.dal.pwb;
import obvatia.bl.billing.Stop;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ProductCountsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of client delivery notes.
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

	@Override
	public void batchUpdateClientDeliveryNotesForCustomerRouteDate(ArrayList<Stop> stops) throws ServerArchipelException {
		// A null or empty list does nothing and leaves the notes unchanged.
		if (stops != null && !stops.isEmpty()) {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			int count = 0;
			int batchSize = 100;
			// Only notes for the route and delivery date that have no stop yet (stop_id null or 0)
			// are assigned, so running this again does not move notes already tied to a stop.
			String sql = "update clientdeliverynote\r\n"
					+ "   set stop_id         = ?,\r\n"
					+ "       routecontrol_id = ?,\r\n"
					+ "       stopnumber      = ?,\r\n"
					+ "       systemuser_id   = ?,\r\n"
					+ "       timestamp       = ?\r\n"
					+ " where clientdeliverynote_id in      \r\n"
					+ "       (select cdn.clientdeliverynote_id\r\n"
					+ "          from clientdeliverynote cdn, deliverypoint delp\r\n"
					+ "         where cdn.deliverydate = ?\r\n"
					+ "           and cdn.route_id = ?\r\n"
					+ "           and nvl(cdn.stop_id, 0) = 0\r\n"
					+ "           and delp.deliverypoint_id =\r\n"
					+ "               (select dp.deliverypoint_id\r\n"
					+ "                  from clientresident    cr,\r\n"
					+ "                       departmentroom    de,\r\n"
					+ "                       department        d,\r\n"
					+ "                       distributionpoint dp\r\n"
					+ "                 where cdn.client_link_id = cr.client_id\r\n"
					+ "                   and cr.departmentroom_id = de.departmentroom_id\r\n"
					+ "                   and de.department_id = d.department_id\r\n"
					+ "                   and de.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?\r\n"
					+ "                union \r\n"
					+ "                select cp.deliverypoint_id\r\n"
					+ "                  from clientprivateperson cp\r\n"
					+ "                 where cdn.client_link_id = cp.client_id\r\n"
					+ "\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?)\r\n"
					+ " and (delp.deliverypoint_id = ? OR 1 = ?) )";

			try {
				stmt = con.prepareStatement(sql);

				for (Stop stop : stops) {
					// Stops without a route stop or delivery point get -1, which turns off the
					// delivery point filter below; getRouteStop() is still dereferenced for the
					// route ID further down.
					long deliveryPointID = (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null) ? stop.getRouteStop().getDeliveryPoint().getID() : -1;

					int idx = 1;
					stmt.setLong(idx++, stop.getID());
					stmt.setLong(idx++, stop.getRouteControl().getID());
					stmt.setInt(idx++, stop.getStopNumber());
					// Stamps every updated note with the current session user and the time of this
					// call.
					stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
					stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
					stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
					stmt.setLong(idx++, stop.getRouteStop().getRoute().getID());

					// The customer ID is bound twice because both arms of the UNION in the
					// delivery point subquery filter on it.
					stmt.setLong(idx++, stop.getCustomer().getID());
					stmt.setLong(idx++, stop.getCustomer().getID());

					// The parameter is bound even when it is -1; with the flag at 1 the "1 = ?"
					// arm is true and this value no longer filters, with 2 only rows at this
					// delivery point match.
					stmt.setLong(idx++, deliveryPointID);
					// "1 = 1" drops the delivery point filter when the stop has no delivery point
					if (deliveryPointID > 0)
						stmt.setLong(idx++, 2L);
					else
						stmt.setLong(idx++, 1L);

					stmt.addBatch();
					count++;
					// Flushes every 100 stops so the pending batch stays bounded; the final
					// executeBatch after the loop sends the remainder, e.g. 250 stops run as 100,
					// 100 and 50.
					if (count % batchSize == 0) {
						stmt.executeBatch();

					}
				}
				stmt.executeBatch();
			} catch (SQLException e) {
				// SQL errors are passed to the shared handler and the statement is closed in
				// finally; batches already executed before an error are not undone here.
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		}
	}

	@Override
	public ClientDeliveryNote getClientDelNoteForResidentialItem(long uniqueResidentialItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ClientDeliveryNote cdn = null;
		try {
			String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID, CDN.NAME, CDN.CLIENTDELIVERYNOTENUMBER, CDN.CLIENT_LINK_ID\n" + "  from CLIENTDELNOTELINESCAN CDLS,\n"
					+ "       CLIENTDELIVERYNOTELINE    CDL,\n" + "       CLIENTDELIVERYNOTE    CDN\n" + " where CDLS.UNIQUERESIDENTIALITEM_LINK_ID = ?\n" + "   and CDLS.OUTSCANCLIENTDELNOTELINE_ID is null\n"
					+ "   and CDL.CLIENTDELIVERYNOTELINE_ID = CDLS.INSCANCLIENTDELNOTELINE_ID\n" + "   and CDN.CLIENTDELIVERYNOTE_ID = CDL.CLIENTDELIVERINOTE_ID\n" + "   and CDN.CLOSINGDATE is null\n"
					+ "\torder by CDLS.INSCANTIMESTAMP desc ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, uniqueResidentialItemID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setName(rs.getString(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setClient(new Client(rs.getLong(idx)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return cdn;
	}

	@Override
	public ClientDeliveryNote getClientDelNoteForURI(long uniqueResidentialItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ClientDeliveryNote cdn = null;
		try {

			// The inner query sorts by outscan time and the outer "rownum = 1" takes the newest
			// row; rownum is applied after the ordering only because the sort sits in the
			// subquery.
			String sqlStatement =
					  "select * from (\r\n" 
					+ "select CDN.CLIENTDELIVERYNOTE_ID,\r\n" 
					+ "       CDN.NAME,\r\n"
					+ "       CDN.CLIENTDELIVERYNOTENUMBER,\r\n"
					+ "       CDN.CLIENT_LINK_ID,\r\n"
					+ "       CDN.CLOSINGDATE\r\n"
					+ "  from CLIENTDELNOTELINESCAN  CDLS,\r\n"
					+ "       CLIENTDELIVERYNOTELINE CDL,\r\n"
					+ "       CLIENTDELIVERYNOTE     CDN\r\n"
					+ " where CDLS.UNIQUERESIDENTIALITEM_LINK_ID = ?\r\n"
					+ "   and CDL.CLIENTDELIVERYNOTELINE_ID = CDLS.OUTSCANCLIENTDELNOTELINE_ID\r\n"
					+ "   and CDN.CLIENTDELIVERYNOTE_ID = CDL.CLIENTDELIVERINOTE_ID\r\n"
					+ " order by CDLS.OUTSCANTIMESTAMP desc) x\r\n"
					+ " where rownum =1 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, uniqueResidentialItemID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setName(rs.getString(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setClient(new Client(rs.getLong(idx++)));
				cdn.setClosingDate(rs.getTimestamp(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return cdn;
	}

	@Override
	public ArrayList<ProductCountsDTO> getProductCountsForCDNList(ArrayList<Long> cdnIDlist, long langID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductCountsDTO> list = new ArrayList<ProductCountsDTO>();

		try {
			String sqlStatement ="select SORTAD.SORTADDRESS,\r\n"
					+ "       P.CODE as PRODUCTCODE,\r\n"
					+ "       NVL(PD.DESCRIPTION,P.CODE) DESCRIPTION, \r\n"
					+ "       count(CDS.CLIENTDELNOTELINESCAN_ID) as MISSINGSCANS, \r\n"
					+ "\t\t\t\tSORTAD.FINISHINGMETHOD_ID \r\n"
				+ "  from CLIENTDELIVERYNOTE CDN\r\n"
				+ "  join CLIENTDELIVERYNOTELINE CDL\r\n"
				+ "    on CDL.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID\r\n"
				+ "  join CLIENTDELNOTELINESCAN CDS\r\n"
				+ "    on CDS.INSCANCLIENTDELNOTELINE_ID = CDL.CLIENTDELIVERYNOTELINE_ID\r\n"
				+ "   and CDS.OUTSCANCLIENTDELNOTELINE_ID is null\r\n"
				+ "  join PRODUCT P\r\n"
				+ "    on P.PRODUCT_ID = CDL.PRODUCT_LINK_ID\r\n"
				+ "  left outer join PRODUCT_DESC PD\r\n"
				+ "    on PD.PRODUCT_ID = CDL.PRODUCT_LINK_ID\r\n"
				+ "   and PD.LANGUAGE_ID = ? \r\n"
				+ "  join UNIQUERESIDENTIALITEM URI\r\n"
				+ "    on URI.UNIQUERESIDENTIALITEM_ID = CDS.UNIQUERESIDENTIALITEM_LINK_ID\r\n"
				+ "  join STAY S\r\n"
				+ "    on S.STAY_ID = URI.STAY_ID\r\n"
				+ "   and S.STAYNR <> 40\r\n"
				+ "   and S.STAYNR <> 50\r\n"
				+ "  join SORTADDRESSPERFINISHINGMETH SORTAD\r\n"
				+ "    on SORTAD.FINISHINGMETHOD_ID = CDL.FINISHINGMETHOD_ID and SORTAD.SORTADDRESS is not null \r\n"
				+ " where CDN.CLIENTDELIVERYNOTE_ID in " + ABSUtil.addMarksInSQLStatement(cdnIDlist.size()) + " group by SORTAD.SORTADDRESS, P.CODE, PD.DESCRIPTION, SORTAD.FINISHINGMETHOD_ID \r\n"
				+ "order by 1,2";
							
			stmt = con.prepareStatement(sqlStatement);
			// The language parameter comes first in the SQL, so the note IDs are bound from index
			// 2 onward, matching the placeholders created from the list size.
			stmt.setLong(1, langID);
			int idx = 2;
			if (cdnIDlist != null && cdnIDlist.size() > 0) {
				for (Long noteID : cdnIDlist) {
					stmt.setLong(idx++, noteID);
				}
			}

			rs = stmt.executeQuery();

		
			while (rs.next()) {
				idx = 1;
				ProductCountsDTO po = new ProductCountsDTO();
				po.setSortAddress(rs.getString(idx++));
				po.setCode(rs.getString(idx++));
				po.setDescription(rs.getString(idx++));
				po.setCounts(rs.getInt(idx++));
				po.setFinishingMethodID(rs.getLong(idx++));
				list.add(po);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public int getResidentialInscansForCDNList(ArrayList<Long> templist) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int residentialsCount = 0;

		try {
			String sqlStatement ="select count(CDS.CLIENTDELNOTELINESCAN_ID)\r\n"
				+ "  from CLIENTDELIVERYNOTE     CDN,\r\n"
				+ "       CLIENTDELIVERYNOTELINE CDL,\r\n"
				+ "       CLIENTDELNOTELINESCAN  CDS\r\n"
				+ "  left outer join CLIENTDELIVERYNOTELINE CDLOUT\r\n"
				+ "    on CDLOUT.CLIENTDELIVERYNOTELINE_ID = CDS.OUTSCANCLIENTDELNOTELINE_ID\r\n"
				+ " where CDN.CLIENTDELIVERYNOTE_ID in " + ABSUtil.addMarksInSQLStatement(templist.size())
				+ "   and CDL.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID\r\n"
				+ "   and CDS.INSCANCLIENTDELNOTELINE_ID = CDL.CLIENTDELIVERYNOTELINE_ID\r\n"
				+ "   and ((CDS.OUTSCANCLIENTDELNOTELINE_ID is null) or\r\n"
				+ "       (CDLOUT.CLIENTDELIVERINOTE_ID = ?))\r\n";
							
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (templist != null && templist.size() > 0) {
			for (Long noteID : templist)
				stmt.setLong(idx++, noteID);
			}
			// The count also includes scans whose outscan line belongs to the first note of the
			// list, so the list order matters; templist.get(0) throws on an empty list, and the IN
			// clause is sized from templist.size() before this, so a null list fails earlier
			// still.
			stmt.setLong(idx++,templist.get(0));
			rs = stmt.executeQuery();

			if (rs.next()) {
				residentialsCount = rs.getInt(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return residentialsCount;
	}
}
