package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote
{
    private IPDPackingNote pdPackingNote;

    @Override
    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber,
	    ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException
    {

	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	// The linked set keeps notes in the order they first appear, which follows the ORDER BY chosen
	// below (box number for inscan, otherwise sequence number).
	LinkedHashSet<ClientDeliveryNote> al = new LinkedHashSet<ClientDeliveryNote>();
	try
	{
	    String sqlStatement = new StringBuilder(
		    " select a.clientdeliverynote_id, a.customer_link_id, c.printstickeratpackingstation, b.clientdeliverynoteline_id, b.finishingmethod_id, f.printstickeratoutscan,b.qtyscannedout, b.qtycountedout, a.boxnumber from clientdeliverynote a, clientdeliverynoteline b, customerresidentialsettings c, finishingmethod f where a.batch_id = ? and a.clientdeliverynote_id = b.clientdeliverinote_id and a.customer_link_id = c.customer_id and b.finishingmethod_id = f.finishingmethod_id ")
		    .append((presortNumber > 0) ? "and a.presortnumber = ? " : "").toString();

	    // Only filter values 1 and 2 narrow the print setting. Any other value adds no condition.
	    if (customerFilter != -1)
	    {
		if (customerFilter == 1)
		{
		    sqlStatement = new StringBuilder(sqlStatement).append(
			    " and c.printclientdeliverynote = 1 ").toString();
		}
		else if (customerFilter == 2)
		{
		    sqlStatement = new StringBuilder(sqlStatement).append(
			    " and c.printclientdeliverynote = 2 ").toString();
		}
	    }

	    if (clientDelNotes != null && clientDelNotes.size() > 0)
	    {
		// One placeholder is added per requested ID. Each element must be a Long, because it is
		// cast that way when bound below.
		sqlStatement = new StringBuilder(sqlStatement).append(" and a.clientdeliverynote_id in ").append(
			ABSUtil.addMarksInSQLStatement(clientDelNotes.size())).toString();
	    }

	    if (bInscan)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" order by a.boxnumber").toString();
	    }
	    else
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" order by a.SEQUENCENUMBER").toString();
	    }

	    stmt = con.prepareStatement(sqlStatement);

	    // Values are bound in the same order the placeholders were appended: batch, then presort
	    // number if positive, then each note ID.
	    int idx = 1;
	    stmt.setLong(idx++, batchID);
	    if (presortNumber > 0)
	    {
		stmt.setInt(idx++, presortNumber);
	    }

	    if (clientDelNotes != null && clientDelNotes.size() > 0)
	    {
		for (Object noteID : clientDelNotes)
		{
		    stmt.setLong(idx++, (Long) noteID);
		}
	    }

	    rs = stmt.executeQuery();

	    ClientDeliveryNote cdn = null;
	    boolean existsCDN = false;
	    long id = 0;
	    while (rs.next())
	    {
		id = rs.getLong(1);
		existsCDN = false;
		// A note with several lines comes back as several rows, so an existing note object is
		// looked up by ID and reused. This lets the lines gather on one note, and the set keeps
		// each note once.
		for (ClientDeliveryNote cldeln : al)
		{
		    if (cldeln.getID() == id)
		    {
			existsCDN = true;
			cdn = cldeln;
			break;
		    }
		}

		if (!existsCDN)
		{
		    cdn = new ClientDeliveryNote(id);
		}

		al.add(cdn);

		// These customer fields are set again on every row of the same note, so the values from
		// the note's last row are the ones kept.
		cdn.setCustomer(new Customer(rs.getLong(2)));
		cdn.getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(rs.getLong(2)));
		// Only the exact value "Y" gives true. Any other string gives false.
		cdn
			.getCustomer().getCustomerResidentialSettings().setPrintStickerAtPackingStation(
				rs.getString(3).equals("Y"));
		cdn.setBoxNumber(rs.getInt(9));

		ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(4));
		cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
		cdnl.getFinishingMethod().setPrintStickerAtOutscan(rs.getString(6).equals("Y"));
		cdnl.setQtyScannedOut(rs.getInt(7));
		cdnl.setQtyCountedOut(rs.getInt(8));
		cdn.addClientDeliveryNoteLine(cdnl);
	    }
	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}

	// Copying into a list keeps the set's first-seen order.
	List<ClientDeliveryNote> list = new ArrayList<ClientDeliveryNote>();

	for (Iterator it = al.iterator(); it.hasNext();)
	{
	    list.add((ClientDeliveryNote) it.next());
	}

	return list;
    }

    @Override
    public ArrayList getNotInvoicedClientDelNotes(long businessUnitID, long customerID, long clientID,
	    Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen)
	    throws ServerArchipelException
    {
	return getNotInvoicedClientDelNotes(businessUnitID, customerID, clientID, startDate, endDate, invoiceWeigth,
		tgForecastGen, false, 0);
    }

    @Override
    public ArrayList getNotInvoicedClientDelNotes(long businessUnitID, long customerID, long clientID,
	    Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen,
	    boolean printQueResidentialLabel, int clientInvoicedBasedOn) throws ServerArchipelException
    {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	ArrayList al = new ArrayList();
	try
	{
	    String sqlStatement = new StringBuilder(
		    " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id  ")
		    .append((clientInvoicedBasedOn == 1) ? ", b.batchdate, b.year, b.week " : "")
		    .append("from clientdeliverynote cdn ").toString();

	    // billing info condition
	    sqlStatement = new StringBuilder(sqlStatement).append(
		    ", clientbillinginfo cbi, clientinvoicecategory cic ").append(
		    (clientInvoicedBasedOn == 1) ? ", batch b " : "").append("where ").append(
		    (businessUnitID > 0) ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and "
			    : "").append("cdn.customer_link_id = ? and ").append(
		    (tgForecastGen || printQueResidentialLabel) ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ").append(
		    "cdn.closingdate is not null and cdn.status <> ? and ").append(
		    "cdn.weighingcategory_link_id is not null and ").append("(cdn.origin = ? or ").append(
		    (clientInvoicedBasedOn == 1) ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ").append(
		    (clientInvoicedBasedOn == 1) ? "cdn.batch_id=b.batch_id and b.batchdate <= ?  "
			    : "cdn.deliverydate <= ? ").append("and cdn.client_link_id = cbi.client_id and ").append(
		    "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ").toString();

	    if (clientID != -1)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" and cdn.client_link_id = ? ").toString();
	    }

	    if (!tgForecastGen || !printQueResidentialLabel)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(
			" for update of cdn.clientdeliverynote_id ").toString();
	    }

	    if (clientID != -1)
	    {
		// Ordering is by column position. Position 6 is deliverydate and 12 is packingnote_id, so
		// adding or moving select columns changes the sort.
		sqlStatement = new StringBuilder(sqlStatement).append(
			(clientInvoicedBasedOn == 1) ? "order by 12 desc " : " order by 6 desc ").toString();
	    }

	    stmt = con.prepareStatement(sqlStatement);

	    // Binding order must match the SQL text: the business unit only when positive, then
	    // customer, status, origin, start date, end date, and the client only when it is not -1.
	    int index = 1;
	    if (businessUnitID > 0)
		stmt.setLong(index++, businessUnitID);
	    stmt.setLong(index++, customerID);
	    // These two fixed values bind to the status and origin placeholders, in that order,
	    // because the SQL text lists status before origin.
	    stmt.setInt(index++, 1);
	    stmt.setInt(index++, 8);
	    stmt.setDate(index++, startDate);
	    stmt.setDate(index++, endDate);
	    if (clientID != -1)
	    {
		stmt.setLong(index++, clientID);
	    }

	    rs = stmt.executeQuery();

	    while (rs.next())
	    {
		ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
		cdn.setClient(new Client(rs.getLong(2)));
		cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
		// wasNull refers to column 3, read just above. A NULL weighing category is stored as null
		// rather than as a category with ID 0.
		if (rs.wasNull())
		    cdn.setWeighingCategory(null);
		cdn.setGrossWeight(rs.getDouble(4));
		cdn.setTareWeight(rs.getDouble(5));
		cdn.setDeliveryDate(rs.getDate(6));
		cdn.setNoteNumber(rs.getLong(7));
		cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
		cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
		cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
		cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
		cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
		// Column 12 is the packing note ID. wasNull tells NULL apart from 0, so only a real ID
		// creates a PackingNote.
		int idx = 12;
		long id = rs.getLong(idx++);
		if (rs.wasNull())
		{
		    cdn.setPackingNote(null);
		}
		else
		{
		    cdn.setPackingNote(new PackingNote(id));
		}

		// The batch columns follow the packing note only when they were selected, which happens
		// when clientInvoicedBasedOn is 1.
		if (clientInvoicedBasedOn == 1)
		{
		    Batch b = new Batch();
		    cdn.setBatch(b);
		    cdn.getBatch().setBatchDate(rs.getDate(idx++));
		    cdn.getBatch().setYear(rs.getInt(idx++));
		    cdn.getBatch().setWeek(rs.getInt(idx++));
		}
		else
		{
		    idx++;
		    idx++;
		    idx++;
		}
		al.add(cdn);
	    }

	    // The first query's resources are closed here because the variables are reused for the
	    // second query, and the finally block closes only the last ones.
	    rs.close();
	    stmt.close();

	    // notes without weighing category and without invoice business unit
	    sqlStatement = new StringBuilder(
		    " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id ")
		    .append((clientInvoicedBasedOn == 1) ? ", b.batchdate, b.year, b.week " : "")
		    .append("from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic ").append(
			    (clientInvoicedBasedOn == 1) ? ", batch b " : "").append("where ").append(
			    "nvl(cdn.invoicebusinessunit_id, 0) = 0 and ").append("cdn.customer_link_id = ? and ")
		    .append((tgForecastGen) ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ").append(
			    "cdn.closingdate is not null and cdn.status <> ? and ").append(
			    "nvl(cdn.weighingcategory_link_id, 0) = 0 and ").append("(cdn.origin = ? or ").append(
			    (clientInvoicedBasedOn == 1) ? "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and ")
		    .append(
			    (clientInvoicedBasedOn == 1) ? "cdn.batch_id=b.batch_id and b.batchdate <= ?  "
				    : "cdn.deliverydate <= ? ").append("and cic.customer_id = cdn.customer_link_id and ")
		    .append("cdn.client_link_id = cbi.client_id and ").append(
			    "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ").toString();

	    if (clientID != -1)
	    {
		sqlStatement = new StringBuilder(sqlStatement).append(" and cdn.client_link_id = ? ").toString();
	    }

	    // This second pass adds notes that have no weighing category and no invoice business unit,
	    // appending them after the first pass. It ignores businessUnitID and drops the
	    // invoice-line filter only for tgForecastGen.
	    stmt = con.prepareStatement(sqlStatement);

	    index = 1;
	    // The business unit is never bound here, so the first placeholder is the customer.
	    stmt.setLong(index++, customerID);
	    stmt.setInt(index++, 1);
	    stmt.setInt(index++, 8);
	    stmt.setDate(index++, startDate);
	    stmt.setDate(index++, endDate);
	    if (clientID != -1)
	    {
		stmt.setLong(index++, clientID);
	    }

	    rs = stmt.executeQuery();

	    while (rs.next())
	    {
		ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
		cdn.setClient(new Client(rs.getLong(2)));
		cdn.setWeighingCategory(null);
		cdn.setGrossWeight(rs.getDouble(4));
		cdn.setTareWeight(rs.getDouble(5));
		cdn.setDeliveryDate(rs.getDate(6));
		cdn.setNoteNumber(rs.getLong(7));
		cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
		cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
		cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
		cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
		cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
		int idx = 12;
		long id = rs.getLong(idx++);
		if (rs.wasNull())
		{
		    cdn.setPackingNote(null);
		}
		else
		{
		    cdn.setPackingNote(new PackingNote(id));
		}

		if (clientInvoicedBasedOn == 1)
		{
		    Batch b = new Batch();
		    cdn.setBatch(b);
		    cdn.getBatch().setBatchDate(rs.getDate(idx++));
		    cdn.getBatch().setYear(rs.getInt(idx++));
		    cdn.getBatch().setWeek(rs.getInt(idx++));
		}
		else
		{
		    idx++;
		    idx++;
		    idx++;
		}
		al.add(cdn);
	    }
	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	    // When the handler returns, the caller gets null rather than a partial list.
	    return null;
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}
	return al;
    }

    /*
     * Marks the given delivery notes as invoiced
     */
    @Override
    public void setNotesToInvoiced(java.util.ArrayList cdns) throws ServerArchipelException
    {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;

	// All rows updated in one call share a single timestamp.
	Timestamp timestamp = new Timestamp(System.currentTimeMillis());

	ArrayList<Long> pnListToUpdate = new ArrayList<Long>();
	long invoiceHeaderID = -1;

	try
	{
	    // A null or empty list does nothing. The finally block still runs with no statement to
	    // close.
	    if (cdns == null || cdns.size() == 0)
		return;

	    String sqlStatement = "update clientdeliverynote set invoiceline_id = ?, weightprice = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynote_id = ? ";
	    stmt = con.prepareStatement(sqlStatement);

	    boolean hasResidentDelNote = false;

	    try
	    {
		// If the module check fails, it is only logged and treated as absent, so no packing note
		// linking happens.
		hasResidentDelNote = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
	    }
	    catch (Exception ex)
	    {
		ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check RESIDENTDELNOTE module!");
	    }

	    for (Iterator it = cdns.iterator(); it.hasNext();)
	    {
		ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
		// Notes with no invoice line are left untouched.
		if (cdn.getInvoiceLine() == null)
		    continue;

		// An invoice line ID of -1 writes NULL, which unlinks the note from any invoice line.
		if (cdn.getInvoiceLine().getID() == -1)
			stmt.setNull(1, java.sql.Types.NUMERIC);
		else
			stmt.setLong(1, cdn.getInvoiceLine().getID());

			stmt.setDouble(2, cdn.getWeightPrice());

			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, timestamp);
			stmt.setLong(5, cdn.getID());

			stmt.executeUpdate();

			// Only notes that have a real invoice line and a packing note are collected for
			// container linking.
			if (hasResidentDelNote && cdn.getInvoiceLine().getID() != -1 && cdn.getPackingNote() != null)
			{
			    // The header is taken from the first qualifying note, and all collected packing
			    // notes are linked to that one header.
			    if (invoiceHeaderID == -1)
			    {
				invoiceHeaderID = cdn.getInvoiceLine().getInvoiceHeader().getID();
			    }

			    pnListToUpdate.add(cdn.getPackingNote().getID());
			}
		    }

	    // Residential delivery note module: link the packing note containers to the invoice header
	    if (invoiceHeaderID != -1)
	    {
		// The condition holds one placeholder per collected packing note ID, and these are bound
		// from index 4 after the three SET values.
		String inClause = ABSUtil.prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnListToUpdate.size());

		// Containers that already have an invoice header are left as they are.
		sqlStatement = new StringBuilder(
			"UPDATE PACKINGNOTECONTAINER SET INVOICEHEADER_ID = ?,SYSTEMUSER_ID = ?,TIMESTAMP = ? WHERE INVOICEHEADER_ID IS NULL AND ")
			.append(inClause).toString();

		stmt = con.prepareStatement(sqlStatement);

		stmt.setLong(1, invoiceHeaderID);
		stmt.setLong(2, getSession().getSysUserProfile().getID());
		stmt.setTimestamp(3, new java.sql.Timestamp((new java.util.Date()).getTime()));
		int i = 4;
		for (Iterator itVar = pnListToUpdate.iterator(); itVar.hasNext();)
		{
		    stmt.setLong(i++, (Long) itVar.next());
		}
		stmt.executeUpdate();

		// The packing note invoice status is updated after its containers are linked.
		pdPackingNote.updateInvoiceStatus(pnListToUpdate);
	    }

	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	}
	finally
	{
	    DbUtils.close(stmt);
	}
    }

    /*
     * Return true if the invoice line has any record of delivery note linked
     */
    @Override
    public boolean existsDeliveryHistory(long invoiceLineID) throws ServerArchipelException
    {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	// Single delivery note: invoice line information is in table CLIENTDELIVERYNOTE
	// Multiple delivery notes: invoice line information is in table CLIENTDELIVERYNOTELINE
	String sqlStatement = "select 1\r\n" + "  from CLIENTDELIVERYNOTE CDN\r\n" + " where CDN.INVOICELINE_ID = ?\r\n"
		+ "union\r\n" + "select 1\r\n" + "  from CLIENTDELIVERYNOTE CDN\r\n"
		+ "  left outer join CLIENTDELIVERYNOTELINE CDNL\r\n"
		+ "    on CDN.CLIENTDELIVERYNOTE_ID = CDNL.CLIENTDELIVERINOTE_ID\r\n"
		+ " where CDNL.INVOICELINE_ID = ?";
	try
	{
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, invoiceLineID);
	    stmt.setLong(2, invoiceLineID);
	    rs = stmt.executeQuery();
	    // The union needs to return only one row to show that a link exists. No match in either
	    // table gives false.
	    if (rs.next())
	    {
		return true;
	    }
	}
	catch (Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}
	return false;
    }

}
