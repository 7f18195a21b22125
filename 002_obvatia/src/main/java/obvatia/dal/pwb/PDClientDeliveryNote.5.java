package obvatia.dal.pwb;

import obvatia.bl.HelperService;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@SuppressWarnings("rawtypes")
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

    private IPDBusinessUnit pdBusinessUnit;
    private IPDBatch pdBatch;
    
    private IPDWorkstation pdWorkstation;
    
    @Override
    public long getClientDelNoteIDInBatch(long clientID, long batchID, int origin, boolean onlyOpenCDNs) throws ServerArchipelException
    {
        Connection  con = Transaction.getConnection();
        PreparedStatement       stmt = null;
        ResultSet               rs = null;
        String                  sqlStatement = "";
        try
        {
            sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN " +
                              "  where CDN.Client_Link_Id = ? and CDN.Batch_Id = ? and " +
                              "        CDN.AdditionalToNote_ID is null ";
            // An origin of -1 means any origin; the bind at position 3 below must follow the same
            // condition or the statement has an unbound parameter.
            if(origin!=-1)sqlStatement += " and CDN.ORIGIN = ? ";
            
            if(onlyOpenCDNs) 
                sqlStatement = sqlStatement.concat(" and CDN.CLOSINGDATE is null ");
             
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, batchID);
            if(origin!=-1)stmt.setInt(3, origin);
            rs = stmt.executeQuery();
            // Only the first matching row is returned and there is no ORDER BY, so with several
            // matches which id comes back is not fixed.
            if (rs.next())
            {
                return rs.getLong(1);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns instead of throwing; -1 then stands for "no note
        // found", the same as an empty result.
        return -1;
    }

    @Override
    public long getClientDelNoteIDInBatchFromOutscan(long batchID, long uriID) throws ServerArchipelException
    {
        Connection  		con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = "" +
                    " select cdn.clientdeliverynote_id " +
                    "  from clientdeliverynote cdn, clientdeliverynoteline cdnl, clientdelnotelinescan cds " +
                    "  where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
                    "  and cdnl.clientdeliverynoteline_id = cds.outscanclientdelnoteline_id " +
                    "  and cdn.batch_id = ? " +
                    "  and cds.uniqueresidentialitem_link_id = ? " +
                    "  and cdn.closingdate is null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, uriID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getLong(1);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    @Override
    public long getAnyClientDelNoteIDInBatch(long customerID, long batchID, long departmentID) throws ServerArchipelException
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN " +
                           "  where CDN.Batch_Id = ? ";
            
            if(customerID > 0) sqlStatement+=" and CDN.Customer_Link_Id = ? ";
            // The department filter applies only when a customer is also given, and it needs the
            // department id bound twice, once for each branch of the union, which the binding
            // below keeps in step.
            if(customerID > 0 && departmentID > 0) sqlStatement +=" and CDN.client_link_id in\r\n"+
            												      "       (select cr.client_id\r\n" + 
            												      "          from clientresident cr, departmentroom de\r\n" + 
            												      "         where cr.departmentroom_id = de.departmentroom_id\r\n" + 
            												      "           and de.department_id = ?\r\n" + 
            												      "        union\r\n" + 
            												      "        select cp.client_id\r\n" + 
            												      "          from clientprivateperson cp, distributionpoint dp\r\n" + 
            												      "         where cp.distributionpoint_id = dp.distributionpoint_id\r\n" + 
            												      "           and dp.department_id = ?) ";
            // Parameter positions shift with the optional clauses, so idx must advance in the same
            // order as the clauses were appended.
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, batchID);
            if(customerID > 0) stmt.setLong(idx++, customerID);
            if(customerID > 0 && departmentID > 0){
            	stmt.setLong(idx++, departmentID);
            	stmt.setLong(idx++, departmentID);
            }
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getLong(1);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }
    
    /**
     * Methode to return a suitable client delivery note for given client account
     * that sits in a bulk basket for the given masterbatch
     */
    @Override
     public long getClientDelNoteIDInBulkBatch(long clientID, long masterBatchID) throws ServerArchipelException
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN, BATCH B where CDN.Client_Link_Id = ? and CDN.Batch_Id = B.BATCH_ID and B.Bulkmasterbatch_Id = ? and " +
                              "      CDN.AdditionalToNote_ID is null";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, masterBatchID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getLong(1);
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

	@Override
	protected void actionsBeforeStorePO(ClientDeliveryNote obj) throws ServerArchipelException {
		// The check here repeats the box validation of the create path for every store, whatever
		// the note number.
		ClientDeliveryNote	clientdeliverynote = (ClientDeliveryNote) obj;
		
		try {
	
			// The box check runs only when paterNosterCheckOk allows it; a failed lookup of the
			// workstation boxes is only logged and leaves the map empty, so the store goes ahead.
			if(paterNosterCheckOk(clientdeliverynote)) {
				
				HashMap wbpHm = new HashMap();
				
				try {
					
					wbpHm = (HashMap)this.pdWorkstation.getWorkstationBoxPosition(this.getSession().getWorkstation().getID(), clientdeliverynote.getBoxNumber());
					
				}catch(Exception e) {
					
					ExceptionHandler.handleWithLogOnly(e, "");
				}

				// An empty or null box map means the workstation has no box set-up, and then any
				// box number is accepted.
				if(wbpHm != null && wbpHm.size() > 0){
					
					if (!wbpHm.containsKey(clientdeliverynote.getBoxNumber())){
						
						String errM = "Box number " + clientdeliverynote.getBoxNumber() + " not set up for this workstation.";
						throw new ServerArchipelException(errM);
					}
				}
			}
		}catch(Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	@Override
	protected void actionsBeforeCreatePO(ClientDeliveryNote obj) throws ServerArchipelException {
		
		ClientDeliveryNote      cdn = (ClientDeliveryNote) obj;

        try
        {
            // A note number of zero means none was assigned yet; a preset number is kept and the
            // box check is skipped too.
            if (cdn.getNoteNumber() == 0)
            {
                String buCode = "";
                if(cdn.getProcessBU() != null){

                    // When the process business unit has no code loaded, the code is read by its
                    // id, because the sequence name depends on it.
                    if(ABSUtil.isEmpty(cdn.getProcessBU().getCode())){
                        buCode = this.pdBusinessUnit.getBusinessUnitCodeAndDesc(cdn.getProcessBU().getID()).getCode();
                    }else{
                        buCode = cdn.getProcessBU().getCode();
                    }
                }else{
                    buCode = this.getSession().getCurrentBusinessUnit().getCode();
                }

                // Numbers come from a separate sequence per business unit, so the unit code must
                // match an existing sequence name.
                long noteNumber = this.getSequenceNextVal("SEQ_CLIENTDELNOTE_" + buCode);
                cdn.setNoteNumber(noteNumber);

                // The box check comes after the number is taken, so a rejected box number has
                // still used up a sequence value.
                if(paterNosterCheckOk(cdn)){
                    HashMap wbpHm = new HashMap();
                    try {
                        wbpHm = (HashMap)this.pdWorkstation.getWorkstationBoxPosition(this.getSession().getWorkstation().getID(), cdn.getBoxNumber());
                    }catch(Exception e) {
                        ExceptionHandler.handleWithLogOnly(e, "");
                    }

                    if(wbpHm != null && wbpHm.size() > 0){
                        if (!wbpHm.containsKey(cdn.getBoxNumber())){
                            String errM = "Box number " + cdn.getBoxNumber() + " not set up for this workstation.";
                            throw new ServerArchipelException(errM);
                        }
                    }
                }
            }


            // ABS-39118 - Disallow insert of CDNs if batch already closed (except for origin 8)
            if (cdn.getBatch() != null && cdn.getOrigin() != 8 && this.pdBatch.isBatchClosed( cdn.getBatch().getID() )) {

                // The closed-batch check runs for every insert, numbered or not; origin 8 notes
                // are exempt and may still go into a closed batch.
                throw new ServerArchipelException("Cannot insert client delivery note nr = "
                        + cdn.getNoteNumber() + " in an already closed batch with id = " + cdn.getBatch().getID()
                        + " ! (ABS-39118)");
            }
        }catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
	}

	@Override
	public ArrayList getCollectionForSort(long    batchID,
										  long    customerID,
										  long    routeID,
										  int     presortNumber,
										  int     sortOrder) throws ServerArchipelException
	{
		Connection  		    con = Transaction.getConnection();
		PreparedStatement   stmt = null;
		ResultSet           rs = null;
		ArrayList			    al = new ArrayList();
		String              sqlStatement = "";

		try
		{
		    int i = 1;
		    ArrayList customers = new ArrayList();
		    // A customerID of zero or below means every customer in the batch is sorted, each in
		    // the order of its route number, route stop and customer number.
		    if (customerID <= 0){
		        sqlStatement = "select b.routenumber, c.routestop_id, a.customer_link_id from clientdeliverynote a left outer join " +
                                "(routestop c left outer join route b on c.route_id = b.route_id)" +
		                        "on a.route_id = c.route_id and a.customer_link_id = c.customer_id ,customer d where a.batch_id = ? and a.customer_link_id = d.customer_id " +
                                (routeID>0?"and a.route_id = ? " : "" )	+
		                        "order by b.routenumber, c.routestop_id, d.customernumber";
		        stmt = con.prepareStatement(sqlStatement);
		        i = 1;
		        stmt.setLong(i++, batchID);
		        if(routeID>0)	    stmt.setLong(i++, routeID);
		        rs = stmt.executeQuery();
		        while(rs.next()){
		            long id = rs.getLong(3);
		            // The route query returns one row per note, so a customer appears many times;
		            // only the first occurrence is kept, which preserves the route and stop order
		            // of the query.
		            if (!customers.contains(id)){
		                customers.add(id);
		            }
		        }
		        rs.close();
                stmt.close();
		    }else{
		        customers.add(customerID);
		    }

		    // An empty customer list returns null rather than an empty list, so callers must check
		    // for null.
		    if (customers.size() == 0) return null;
		    Iterator it = customers.iterator();
		    while (it.hasNext()){
		        customerID = (Long)it.next();
		        // Each customer's own SORTORDER setting replaces the sortOrder argument, so the
		        // passed value is never used for ordering.
		        sortOrder = (int)HelperService.getIDByCode("CUSTOMERRESIDENTIALSETTINGS", "CUSTOMER_ID", "SORTORDER", Long.valueOf(customerID));
		        sqlStatement = "select a.clientdeliverynote_id, a.client_link_id, a.sequencenumber from clientdeliverynote a, client b left outer join"+
		                       " (clientresident c left outer join "+
		                       "     (departmentroom d "+
		                       "     left outer join department dt on "+
		                       "       d.department_id = dt.department_id) "+
		                       "   on c.departmentroom_id = d.departmentroom_id) on b.client_id = c.client_id where a.batch_id = ? and a.customer_link_id = ? "+
					              (routeID>0?"and a.route_id = ? " : "" )+
						          "and a.client_link_id = b.client_id "+
					              (presortNumber>0 ?
						              "and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber "+
                              "         else b.presortnumber end " : "");

		        String orderBy = "";

		        // A sortOrder outside 0 to 4 leaves orderBy empty, and the statement then ends in
		        // a bare " order by " that the database rejects.
		        switch(sortOrder){
		        	case 0 :	orderBy = "a.clientdeliverynotenumber";
		        				break;
		        	case 1 :	orderBy = "b.clientnumber";
		          				break;
		        	case 2 : 	orderBy = "b.searchname";
		          				break;
		        	// Cases 3 and 4 order by department and room columns that come from outer
		        	// joins, so clients without a resident room have null there and sort as the
		        	// database places nulls.
		        	case 3 :	orderBy = "dt.departmentnumber, d.roomnumber, a.clientdeliverynotenumber";
		        				break;
		        	case 4 :  	orderBy = "dt.departmentnumber, d.sequencenumber, d.roomnumber, a.clientdeliverynotenumber";
		        				break;
		        }

		        sqlStatement += " order by " + orderBy;

		        stmt = con.prepareStatement(sqlStatement);
		        i = 1;
		        stmt.setLong(i++, batchID);
		        stmt.setLong(i++, customerID);
		        if(routeID>0)	    stmt.setLong(i++, routeID);
		        if(presortNumber>0) stmt.setInt(i++, presortNumber);
		        rs = stmt.executeQuery();

		        while(rs.next())
		        {
		            ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
		            cdn.setClient(new Client(rs.getLong(2)));
		            cdn.setSequenceNumber(rs.getInt(3));
		            al.add(cdn);
		        }
		        rs.close();
                stmt.close();
		    }
			return al;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

			return al;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

    @Override
    public int getHighestSequenceNumberInBatch(long batchID) throws ServerArchipelException
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = "select max(sequencenumber) from clientdeliverynote where batch_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // MAX over no rows gives one row holding null, which getInt reads as 0, so an
                // empty batch yields 0 and the else branch does not run in practice.
                return rs.getInt(1);
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public int getHighestBoxNumberInBatch(long batchID, int presortnr) throws ServerArchipelException
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        try
        {
            sqlStatement = "select max(boxnumber) from clientdeliverynote where batch_id = ?";
            // With a presort number this query replaces the plain one and applies the same rule as
            // getCollectionForSort: the note's presort number wins when above zero, else the
            // client's is used.
            if(presortnr>0) sqlStatement = "select max(a.boxnumber) from clientdeliverynote a, client b where a.client_link_id = b.client_id and a.batch_id = ? and "+
                                           "? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber "+
                                           "         else b.presortnumber end ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            if(presortnr>0) stmt.setInt(2, presortnr);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // As with the sequence number, an empty batch or presort group gives 0 through the
                // null MAX.
                return rs.getInt(1);
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Counts the print queue items tied to the note; 0 when there are none or when the query fails
     * and the handler returns.
     */
    public long getNumberOfLabels(long clientDeliveryNoteID) throws ServerArchipelException {

		Connection		con = Transaction.getConnection();
		PreparedStatement	stmt = null;
		ResultSet		rs = null;
        long result = 0;

		try {

			String sqlStatement = "select count(*) from printqueueresidentialitem pq "
                                + " where pq.clientdeliverynote_id = ? ";

			stmt= con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {

                result = rs.getLong(1);
            }
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

    /**
     * Checks if this CDN is invoiced
     */
    @Override
    public boolean isNoteInvoiced(long clientDeliveryNoteId) throws ServerArchipelException {

        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        boolean isInvoiced = false;

        try
        {
            sqlStatement =
                "SELECT MAX(cdl.invoiceline_id) \n" +
                "FROM clientdeliverynoteline cdl \n" +
                "WHERE cdl.clientdeliverinote_id = ? \n" +
                "      AND cdl.invoiceline_id IS NOT NULL ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteId);
            rs = stmt.executeQuery();

            long invoiceLineId = -1L;
            if (rs.next()) {

                invoiceLineId = rs.getLong(1);

                // MAX returns null when the note has no invoiced lines; the explicit null check
                // keeps that apart from a real id and maps it to -1.
                if (rs.wasNull()) {

                    invoiceLineId = -1L;
                }
            }

            // The note counts as invoiced when at least one of its lines carries an invoice line
            // id greater than zero.
            isInvoiced = (invoiceLineId > 0);
        }
        catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        }
        finally {

            DbUtils.close(rs, stmt);
        }

        return isInvoiced;
    }


    /**
     * Tries to find another correction note that was created for a client delivery note, before relating that note to
     * another one and binding them by their client delivery note ids.
     *
     * @param correctedNoteId       - id of client delivery note, that should be corrected with a creation of
     *                                another one.
     * @param correctionNoteId      - id of another client delivery note
     * @return                      - boolean telling if a correction note connected to <b>correctedNoteId</b>
     *                                but different from <b>correctionNoteId</b> is exists or not.
     * @throws ServerArchipelException
     */
    @Override
    public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException {

        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        String              sqlStatement = "";
        boolean isAlreadyCorrectedByAnotherNote = false;

        try
        {
            sqlStatement =
                "SELECT MAX(cdn.clientdeliverynote_id) \n" +
                "FROM clientdeliverynote cdn \n" +
                "WHERE cdn.clientdeliverynote_id <> ? \n" +
                "      AND cdn.correctionclientdelnote_id = ? ";

            // The first parameter excludes the correction note itself, so a note that already
            // points at correctedNoteId is not counted against itself.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, correctionNoteId);
            stmt.setLong(idx++, correctedNoteId);
            rs = stmt.executeQuery();

            long anotherCorrectionNoteId = -1L;
            if (rs.next()) {

                anotherCorrectionNoteId = rs.getLong(1);

                if (rs.wasNull()) {

                    anotherCorrectionNoteId = -1L;
                }
            }

            // True only when some other note already names correctedNoteId as its corrected note.
            isAlreadyCorrectedByAnotherNote = (anotherCorrectionNoteId > 0);
        }
        catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        }
        finally {

            DbUtils.close(rs, stmt);
        }

        return isAlreadyCorrectedByAnotherNote;
    }
    
    @Override
    public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(long batchID) throws ServerArchipelException 
    {
        Connection          con = Transaction.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs = null;
        ArrayList<ClientDeliveryNote>           al = new ArrayList<ClientDeliveryNote>();
        String              sqlStatement = "";
        
        try
        {
        	// Notes are returned in ascending box number, with only the id and box number filled
        	// in.
        	sqlStatement = "SELECT a.clientdeliverynote_id, a.boxnumber \n"+
        				   "FROM clientdeliverynote a \n" +
        			 	   "WHERE a.batch_id = ? \n" +
        				   "ORDER BY a.boxnumber ASC \n";
            
        	int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, batchID);
            
            ClientDeliveryNote cdn = null;
            rs = stmt.executeQuery();

            while (rs.next())
            {   
                idx = 1;
                cdn = new ClientDeliveryNote(rs.getLong(idx++));
                cdn.setBoxNumber(rs.getInt(idx++));
                al.add(cdn);
            }
            
            return al;
        }
        catch (Exception e) {
            
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            
        	DbUtils.close(rs, stmt);
        }
        return al;
    }
}
