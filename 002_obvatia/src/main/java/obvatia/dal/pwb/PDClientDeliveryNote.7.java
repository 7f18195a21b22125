package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote>
	implements IPDClientDeliveryNote
{
	/**
     * Retrieves a collection of ClientDeliveryNotes for one Customer, invoiceBU 
	 * and deliverydate
     * The array of ClientDeliveryNote contains objects with some information 
	 * like batch, nr delnote, delivery date and origin
     *
     * @param  invoiceBU long the businessunit to invoice for, 0 for all
	 * @param  customerID long the customer ID
     * @param  startDate java sql Date for start date of delivery of the Delnotes 
     * @param  toDate java sql Date for end date of delivery of the Delnotes 
     * @return an arraylist with the client delivery notes
     * @see obvatia.bl.plant.BusinessUnit
	 * @see obvatia.bl.customer.Customer
     * @exception ServerArchipelException
     */
    @Override
    public ArrayList getNotesInfo(long invoiceBU, long customerID, Date startDate, Date toDate) 
		throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
				"select CDN.BATCH_ID, "
                	+ "B.BATCHNUMBER, "
                	+ "B.BUSINESSUNIT_ID, "
                	+ "(SELECT  BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID), "
                	+ " B.YEAR, "
                	+ "B.WEEK, "
                	+ "B.DAY_ID, "
                	+ "CDN.CLIENTDELIVERYNOTE_ID, "
                	+ "CDN.CLIENTDELIVERYNOTENUMBER, "
                	+ "CDN.DELIVERYDATE, "
                	+ "CDN.ORIGIN "
                	+ "from CLIENTDELIVERYNOTE CDN , BATCH B " 
                	+ "  where CDN.customer_link_id = ? and "
                	+ (invoiceBU > 0 ? "CDN.INVOICEBUSINESSUNIT_ID = ? and " : "")
                	+ "CDN.DELIVERYDATE >= ? and CDN.DELIVERYDATE <= ? and "
                	+ "nvl(CDN.CLOSINGDATE, to_date('01/01/0001',\'dd/mm/yyyy\')) = to_date('01/01/0001',\'dd/mm/yyyy\') "
                	+ " AND B.BATCH_ID = CDN.BATCH_ID\n"
                	+ " ORDER BY B.BATCHNUMBER, B.BATCH_ID";
     
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
			stmt.setLong(index++, customerID);
			// Binding mirrors the optional clause in the SQL, otherwise the date parameters would
			// shift by one position.
			if(invoiceBU > 0){
            	stmt.setLong(index++, invoiceBU);
			}
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, toDate);

            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            int idx = 1;
            while (rs.next()) {
 			    // Column index is reset for each row; the reads below must follow the select
 			    // column order.
 			    idx = 1;
                Batch batch = new Batch(rs.getLong(idx++));
				batch.setBatchNumber(rs.getLong(idx++));
				BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
				bu.setCode(rs.getString(idx++));
				batch.setBusinessUnit(bu);				
				batch.setYear(rs.getInt(idx++));
				batch.setWeek(rs.getInt(idx++));
				batch.setDay(new Day(rs.getLong(idx++)));
				
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(idx++));         
                cdn.setNoteNumber(rs.getLong(idx++));
                cdn.setDeliveryDate(rs.getDate(idx++));
                cdn.setOrigin(rs.getInt(idx++));
				cdn.setBatch(batch);
                al.add(cdn);
            }      
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the handler is called and null is returned, so callers must handle null
            // as well as an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


	/**
	 * See if the DeliveryDate can be updated, that is if there is no 
	 * ClientDeliveryNote in the batch with a line or special charge
	 * that refers to an invoice line
	 *
	 * @param  batchID long the batch ID
	 * @return a boolean with the info
     * @exception ServerArchipelException
     */
	@Override
	public boolean getChangeDelDateInBatch(long batchID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				" select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN "
				+ "  where CDN.Batch_Id = ? "
				+ "  and (exists (select CDNSC.ClientDeliveriNote_Id from CLIENTDELIVERYNOTESPECCHARGE CDNSC where " 
				+ "    CDNSC.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id and CDNSC.InvoiceLine_Id is not null ) " 				
				+ "		 or exists (select CDNL.ClientDeliveriNote_Id from CLIENTDELIVERYNOTELINE CDNL where "
				+ "				CDNL.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id and CDNL.InvoiceLine_Id is not null ))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
            // No row means no note in the batch has a line or special charge linked to an invoice
            // line, so the date may be changed.
            if (!rs.next()) {
            	return true;
            }
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		// Also reached when the handler returns after an error, so an error reports the date as
		// not changeable.
		return false;
	}

	
	/**
	 * Update the DeliveryDate in all clientdeliverynotes of the batch
	 *
	 * @param  batchID long the batch ID
	 * @param  newDate java sql Date to set
     * @exception ServerArchipelException
     */
	@Override
	public void updateDelDateInBatch(long batchID, Date newDate)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;		
		try {
			String sqlStatement = 
				" update CLIENTDELIVERYNOTE " +
				"    set DELIVERYDATE  = ?, " +
				"        SYSTEMUSER_ID = ?, " +
				"        TIMESTAMP     = ? " +
				"  where BATCH_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, newDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, batchID);
			stmt.executeUpdate();
			
			boolean hasRESIDENTDELNOTE = false;		
			// Failure to read the module setting is handled here and treated as module absent, so
			// the note update above still runs.
			try{
				hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
			}catch(Exception e){
				ExceptionHandler.handle(e);
			}
						
			if( hasRESIDENTDELNOTE){
				// The first statement is closed before its variable is reused for the packing note
				// update.
				stmt.close();
				sqlStatement = 
					" update PACKINGNOTE PN " +
					"   set PN.DELIVERYDATE = ?, " +
					"       PN.SYSTEMUSER_ID = ?, " +
					"       PN.TIMESTAMP = ? " +
					" where PN.PACKINGNOTE_ID =                        " +
					"       (SELECT CDN.PACKINGNOTE_ID                  " +
					"          FROM CLIENTDELIVERYNOTE CDN              " +
					"         WHERE CDN.BATCH_ID = ?) 			      ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setDate(1, newDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, batchID);
				stmt.executeUpdate();				
			}
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			try{ 
				DbUtils.close(stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}			
		}		
	}
	
	
	/**
	 * Get the lowest deliverydate for the ClientDeliveryNotes belonging to a batch
	 *
	 * @param  batchID long the batch ID
     * @exception ServerArchipelException
     */
	@Override
	public Date getMinDeliveryDateInBatch(long batchID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				" select min(DELIVERYDATE) from CLIENTDELIVERYNOTE "
				+ "  where Batch_Id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
            if (rs.next()) {
				// min over no rows still returns one row holding null, so a batch without notes
				// yields null.
				return rs.getDate(1);
			}
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return null;
	}

	 /**
     * Retrieves the ClientDeliveryNotes of one Client delivered within the
	 * configured number of weeks (setting CLIENTDELNOTEHISTORY, 13 by default)
     *
	 * @param  clientID long the client ID
     * @return an arraylist of dto's with the client delivery notes
     * @exception ServerArchipelException
     */
	@Override
	public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOClientDeliveryNoteForWeb> al = null;
		
		// Default of 13 weeks, also used when the setting cannot be read.
		int clientDelNoteHistory = 13;
		try{
	  		clientDelNoteHistory  = AppServer.getIntSettingValue("CLIENTDELNOTEHISTORY");
		}catch(Exception ex){
	  		clientDelNoteHistory  = 13;
		} 
		try {
			String sqlStatement = 
				"select cdl.clientdeliverynote_id," + "\n" +
				"       cdl.clientdeliverynotenumber," + "\n" +
				"       cdl.deliverydate," + "\n" +
				"       cdl.remark," + "\n" +
				"       (select wcd.description" + "\n" +
				"          from weighingcategory_desc wcd" + "\n" +
				"         where wcd.language_id = ?" + "\n" +
				"           and wcd.weighingcategory_id = cdl.weighingcategory_link_id)," + "\n" +
				"       cdl.grossweight," + "\n" +
				"       cdl.tareweight," + "\n" +
				"				(select sum(cdnl.qtyscannedout + cdnl.qtycountedout) from clientdeliverynoteline cdnl where cdnl.clientdeliverinote_id = cdl.clientdeliverynote_id)" + "\n" +
				"  from clientdeliverynote cdl" + "\n" +
				" where cdl.client_link_id = ?" + "\n" +
				"  and cdl.deliverydate > ?  order by cdl.clientdeliverynotenumber desc";
     
			stmt = con.prepareStatement(sqlStatement);
			// The language binds the weighing category description subquery, which is read into
			// the weight sequence number field.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, clientID);
			// Cut-off is the first day of the current week minus the history in weeks; with 13
			// weeks that is 91 days back, and only later delivery dates are returned.
			Date deliveryDate = ABSUtil.getDatePlusDays(ABSUtil.getDateFirstDayOfWeek(new Date(System.currentTimeMillis())) ,( clientDelNoteHistory * -7));
            stmt.setDate(3, deliveryDate);
                       

            DTOClientDeliveryNoteForWeb cdl = null;
            rs = stmt.executeQuery();
            al = new ArrayList<DTOClientDeliveryNoteForWeb>(rs.getFetchSize());
            int index = -1;
            while (rs.next()) {
 			    index = 1;
                cdl =  new DTOClientDeliveryNoteForWeb(rs.getLong(index++));
                cdl.setNoteNumber(rs.getLong(index++));
                cdl.setDeliveryDate(rs.getDate(index++));
                cdl.setRemark(rs.getString(index++));
				cdl.setWeightSequenceNumber(rs.getString(index++));
				cdl.setGrossWeight(rs.getDouble(index++));
				cdl.setTareWeight(rs.getDouble(index++));
				cdl.setQuantityOut(rs.getInt(index++));
				
                al.add(cdl);
            }      
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // After an error the handler is called and al is returned, which is null if it failed
        // before the list was created.
        return al;
	}


	
	/**
	 * Construct a query to select all data of ClientDeliveryNotes to make
	 * a direct invoice for one Businessunit and a set of Batch'es.
	 * 
	 * The Delnotes that will be selected are for the BusinessUnit and batches
	 * given, they must have a InvoiceBusinessUnit equal to 0 or the given
	 * BusinessUnit, they must be for clients with a clientinvoicecategory that
	 * has clientinvoicetype equal True
	 *
	 * @param  businessUnitID long
	 * @param  batches java.util.ArrayList 
	 * @return ArrayList with ClientDeliveryNote objects, null on error
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getClientDelNotesForDirectInvoice(long businessUnitID, ArrayList batches)
		throws ServerArchipelException
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		ArrayList al = new ArrayList();	
		String sqlStatement = null;

		try {
			// Nothing is queried for a null or empty batch list; an empty list is returned.
			if( batches == null || batches.size() <= 0){
				DbUtils.close(rs, stmt);				
				return al;
			}
			
			int nrBatches = batches.size();
			int j = 0;

			Iterator batchIt = batches.iterator();
			Iterator batchValueIt = batches.iterator();
			// the batch IDs are bound in chunks of at most 1000 per "in" list
            while(batchIt.hasNext() && nrBatches > 0){
				// A new statement text starts whenever j is a multiple of 1000, and the first "?"
				// of the "in" list is counted here, so j always equals the number of batch
				// placeholders written so far.
				if( j % 1000 == 0){
					// The previous chunk's statement and result set are closed before the next
					// statement is prepared.
					DbUtils.close(rs, stmt);
	    			sqlStatement = 
						"select distinct cdn.clientdeliverynote_id, b.batch_id, "+
							"cdn.customer_link_id, cdn.client_link_id, " +
							"cdn.processbusinessunit_id, cdn.packingnote_id " +
						" from batch b, clientdeliverynote cdn, clientbillinginfo cbi, " +
							"clientinvoicecategory cic, clientdeliverynoteline cdnl" +
						" where (cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0)" +
						" and " +
						"        cic.clientinvoicetype = 1 and "+
						"        cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "+
						"        cdn.client_link_id = cbi.client_id and " +
						" 		 b.batch_id = cdn.batch_id and" +
						"        cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id and" +
						"        nvl(cdnl.invoiceline_id, 0) = 0 and " +
						" 		 b.batch_id in (? ";
					j++;
				}

				batchIt.next();	
				// When exactly one ID remains, its placeholder is the one already written with "in
				// (?", so no extra ", ?" is added; otherwise each further ID adds one.
				if( nrBatches != 1){
					sqlStatement += ", ? ";
					j++;
				}
			
				// The chunk is closed when every remaining ID has been placed (short final chunk)
				// or when 1000 placeholders are reached; e.g. 2300 batches give chunks of 1000,
				// 1000 and 300, and the column-count check "j == nrBatches" only applies below
				// 1000.
				if( j != 0 && (nrBatches < 1000 && j == nrBatches || j % 1000 == 0)){
					sqlStatement += ")  order by 3";
					if(logger.isDebugEnabled()){
						logger.debug("sqlStatement = " +sqlStatement);
					}
					stmt = con.prepareStatement(sqlStatement);
		
					int index = 1;
					// The first parameter is always the business unit, bound before the batch IDs
					// in every chunk.
					stmt.setLong(index++, businessUnitID);
        			for(int i = 0 ; i < j; i++){
						// batchValueIt advances separately from batchIt and consumes exactly j
						// batches per chunk, so the bound IDs match the placeholders in order; the
						// list must hold Batch objects.
						long batchID = ((Batch)batchValueIt.next()).getID();			
						stmt.setLong(index++, batchID);	
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
						cdn.setBatch(new Batch(rs.getLong(2)));
						cdn.setCustomer(new Customer(rs.getLong(3)));
						cdn.setClient(new Client(rs.getLong(4)));
						cdn.setProcessBU(new BusinessUnit(rs.getLong(5)));

						al.add(cdn);
					}
					// Remaining count drops by the chunk size, and j resets so the next pass
					// rebuilds the statement.
					nrBatches = nrBatches - j;
					j = 0;
				}
			}
			DbUtils.close(rs, stmt);
        } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
	}


	/**
	 * For a number of ClientDeliveryNotes get the NOT Invoiced ones 
	 * used in a direct invoice
	 *
	 * @param  cdnIDs java.util.ArrayList with ClientDeliveryNote's
	 * @param  tgForecastGen boolean if true the selected rows are not 
	 * 		   locked for update
	 * @return ArrayList with ClientDeliveryNote objects, null on error
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getNotInvoicedClientDelNotesDirect(ArrayList cdnIDs, boolean tgForecastGen)
		throws ServerArchipelException
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		ArrayList al = new ArrayList();	
		String sqlStatement = null;

		try {
			// Nothing is queried for a null or empty list; an empty list is returned.
			if( cdnIDs == null || cdnIDs.size() <= 0){
				DbUtils.close(rs, stmt);			
				return al;
			}
			
			int nrCdn = cdnIDs.size();
			int j = 0;

			Iterator cdnIt = cdnIDs.iterator();
			Iterator cdnValueIt = cdnIDs.iterator();
			// the note IDs are bound in chunks of at most 1000 per "in" list
            while(cdnIt.hasNext() && nrCdn > 0){
				if( j % 1000 == 0){
					DbUtils.close(rs, stmt);			
	    			sqlStatement = 
						" select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, " +
						" cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, " +
						" cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, " +
						"cdn.processbusinessunit_id from clientdeliverynote cdn ";
						
					sqlStatement += ", clientbillinginfo cbi, clientinvoicecategory cic "+
						"where " +
						"cdn.closingdate is not null and " +
						"cdn.weighingcategory_link_id is not null and " +
						"cdn.client_link_id = cbi.client_id and " +
						"cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and " +
						"cdn.clientdeliverynote_id in (? ";
					j++;
				}
				cdnIt.next();	
				if( nrCdn != 1){
					sqlStatement += ", ? ";
					j++;
				}
			
				// Same chunk rule as for batches: close on the last remaining ID or at 1000
				// placeholders.
				if( j != 0 && (nrCdn < 1000 && j == nrCdn || j % 1000 == 0)){
					sqlStatement += ")";
					// Rows are locked only when not generating a forecast, so concurrent invoicing
					// cannot pick up the same notes.
					if(tgForecastGen == false){
						sqlStatement += " for update of cdn.clientdeliverynote_id ";
					}
					sqlStatement += " order by 6 desc ";
					
					if(logger.isDebugEnabled()){
						logger.debug("sqlStatement = " +sqlStatement);
					}
					stmt = con.prepareStatement(sqlStatement);
		
					int index = 1;
					
        			for(int i = 0 ; i < j; i++){
						// cdnValueIt consumes exactly j notes per chunk, keeping bound IDs aligned
						// with placeholders; the list must hold ClientDeliveryNote objects.
						long cdnID = ((ClientDeliveryNote)cdnValueIt.next()).getID();			
						stmt.setLong(index++, cdnID);	
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
						cdn.setClient(new Client(rs.getLong(2)));
						cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
						// A null weighing category id reads as 0 from getLong, so wasNull is
						// checked to store null instead of a category with id 0.
						if(rs.wasNull()){
							cdn.setWeighingCategory(null);
						}
						cdn.setGrossWeight(rs.getDouble(4));
						cdn.setTareWeight(rs.getDouble(5));
						cdn.setDeliveryDate(rs.getDate(6));
						cdn.setNoteNumber(rs.getLong(7));
						// The billing info is created with the client id from column 2, then
						// filled with the invoice category columns 8 to 10.
						cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
						cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
						cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
						cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
						cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
						
						al.add(cdn);
					}
					nrCdn = nrCdn - j;
					j = 0;
				}
			}
			DbUtils.close(rs, stmt);			
        } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
           // On failure null is returned, unlike the empty list for empty input.
           return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
	}
	
	/**
	 * Update the box number of the CLIENTDELIVERYNOTES on basis of the position
	 * of the location in the sorting session
	 *
	 * @param  batchID long the batch ID
	 * @param  ltxSortSessionID long the sort session ID
	 * @return ArrayList with ClientDeliveryNote objects
     * @exception ServerArchipelException
     */
	@Override
	public ArrayList updateCDNForSortDeviceScan(long batchID,
												long ltxSortSessionID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement =
				" SELECT DISTINCT LSS.LTXSORTSESSION_ID, CDN.CLIENTDELIVERYNOTE_ID, MIN( LSSL.ROWCODE ), MIN (LSSL.POSITIONCODE) " +
					" FROM CLIENTDELIVERYNOTE CDN, LTXSORTSESSIONLOCATION LSSL, LTXSORTSESSIONLOCCONTENTS LSSLC , LTXSORTSESSION LSS " +
					" WHERE LSSL.LTXSORTSESSION_ID = LSS.LTXSORTSESSION_ID " +
					"  AND LSSLC.LTXSORTSESSIONLOCATION_ID = LSSL.LTXSORTSESSIONLOCATION_ID " +
					"  AND CDN.CLIENTDELIVERYNOTE_ID = LSSLC.CLIENTDELIVERYNOTE_ID " +
					" and lss.ltxsortsession_id = ? " +
					" GROUP BY LSS.LTXSORTSESSION_ID, CDN.CLIENTDELIVERYNOTE_ID ORDER BY MIN( LSSL.ROWCODE ), MIN (LSSL.POSITIONCODE) ";


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ltxSortSessionID);
			
			ClientDeliveryNote cdn = null;
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int index = -1;
			while (rs.next()) {
				index = 1;
				// Column 1 (the sort session id) is skipped; the note id is read from column 2.
				index++;
				cdn = new ClientDeliveryNote(rs.getLong(index++));
				int row = rs.getInt(index++);
				int pos = rs.getInt(index++);

				// One update per note, issued while the result set is still open.
				updateColumn("CLIENTDELIVERYNOTE",
							 "CLIENTDELIVERYNOTE_ID",
							 Long.valueOf(cdn.getID()),
							 "BOXNUMBER",
							 Integer.valueOf((row * 10) + pos),
							 2);

				al.add(cdn);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
