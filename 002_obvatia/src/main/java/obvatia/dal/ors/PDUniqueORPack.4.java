package obvatia.dal.ors;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack>
		implements IPDUniqueORPack {
	
	/*
	 *  SQL COMMANDS
	 */
	
	private static String getSQLUpdate() {
		return
		"update UNIQUEORPACK set TREATMENTTYPE_ID = ?, STOCKEXPIRATIONDATE = ?, "
				+ "CREATIONTIMESTAMP = ?, CREATIONEMPLOYEE_ID = ?, LABELLAYOUT_ID = ?, ASSEMBLETIMESTAMP = ?, "
				+ "ASSEMBLEEMPLOYEE_ID = ?, ASSEMBLYPACKINGNOTELINE_ID = ?, "
				+ "LOADTIMESTAMP = ?, LOADEMPLOYEE_ID = ?, DELIVERYTIMESTAMP = ?, "
				+ "DELIVERYEMPLOYEE_ID = ?, "
				+ "CANCELTIMESTAMP = ?, CANCELEMPLOYEE_ID = ?, RECALLTIMESTAMP = ?, RECALLEMPLOYEE_ID = ?, "
				+ "REASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, INSCANTIMESTAMP = ?, "
				+ "PRODUCEDBYBU_ID = ?, DEPOSITSTOCKLOCATION = ? "
				+ " where UNIQUEITEM_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return
		"delete from UNIQUEORPACK where UNIQUEITEM_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
		return
		"select SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACK where UNIQUEITEM_ID = ? for update ";
	}
	
	/*
	 *  METHODS
	 */
	
	@Override
	public void getPackContentFromQuickAssemble(String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, ArrayList<Long> packsList, ArrayList<String> packsCode, StringBuffer packsAlreadyAssigned,
			StringBuffer differentPacks) throws ServerArchipelException {
		
		// Init local variables
		String prodId = "", productCode = "";
		
		// Retrieve connection
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The PRIMARYID range is inclusive at both ends and compared as strings, so ordering is
		// lexical, not numeric.
		String sqlString = "select UI.UNIQUEITEM_ID, UI.PRIMARYID, P.VOLUMEUNITS, S.CODE, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UOP.TREATMENTTYPE_ID " +
						" from UNIQUEITEM UI, PRODUCT P, STATUS S, UNIQUEORPACK UOP "
				+ "where UI.PRIMARYID >= ? and UI.PRIMARYID <= ? "
				+ " and UI.PRODUCT_ID = P.PRODUCT_ID "
				+ " and UI.STATUS_ID = S.STATUS_ID "
				+ " and UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID order by UI.PRIMARYID asc";

		try {
			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, firstUniqueItemID);
			stmt.setString(2, lastUniqueItemID);
			
			rs = stmt.executeQuery();
			
			// Init local variables
			int i = 0;
			
			while (rs.next()) {
				
				// If some packs have already been assigned
				if (rs.getString(4) != null && !rs.getString(4).equals("10")) {
					packsAlreadyAssigned.append(rs.getString(2) + ", ");				
					continue;

				}
				
				// Product / size definition / treatment type key
				prodId = Long.valueOf(rs.getLong(5)).toString() + "/" +
								 Long.valueOf(rs.getLong(6)).toString() + "/" +
								 Long.valueOf(rs.getLong(7)).toString();
				// If it is the first pack
				if (productCode.isEmpty()) {

					// The first assignable row sets the product/size/treatment key. Every later
					// row must match it or is reported in differentPacks. Rows come in ascending
					// PRIMARYID order, so the lowest matching id decides the key.
					productCode = prodId;

				} else if (!productCode.equals(prodId)) {
					// If the products do not match
					differentPacks.append(rs.getString(2) + ", ");
					
					continue;
				} 
				
				
				i++;
				
				// Check cart volume capacity
				if ((cartID > 0) && (cartVolume < i * rs.getFloat(3))) {
					// The close here runs before the throw, and the finally block closes rs and
					// stmt again.
					DbUtils.close(rs, stmt);
					throw new ServerArchipelException(
							getResourceBundle().getString(
									"CartVolumeExceeded"),
							getResourceBundle().getString(
									"CartVolumeExceeded"));
				}
				
				packsList.add(rs.getLong(1));
				packsCode.add(rs.getString(2));

				
			}
		} catch (Exception e) {
			// Errors, including the volume exception, pass to ExceptionHandlerServer. Lists filled
			// before the failure keep their entries.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
	}
}
