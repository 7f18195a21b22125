/*
 * Reads and writes label print jobs in the PRINTQUEUE table. The constructor fills the inherited
 * CREATE, STORE, LOAD and REMOVE statements, and createOrStore and loadInfo bind and read them by
 * position in the same column order, so a column change must touch all three together. The
 * collection queries join each job to its printer, layout, customer, wearer employment, item,
 * business units, invoice header and reason code. They map each row by advancing a running column
 * index that must skip the columns a null link leaves unread, and each row also asks the cost
 * center delegate for a historical cost center. Further methods list unprocessed jobs for one
 * printer, mark a job processed, test whether a customer still has unprocessed jobs in a business
 * unit, and select processed, uninvoiced jobs of a period before stamping them with an invoice
 * header. Queries run on the connection from Transaction.getConnection(), and most methods hand
 * exceptions to ExceptionHandlerServer.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOPrintQueue2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPrintQueue extends PersistenceDelegate<PrintQueue> implements IPDPrintQueue {

	/**
	 * Product delegate asked for the invoicing business unit of a customer and product pair in
	 * actionsBeforeCreatePO.
	 */
	private IPDProduct pdProduct;
	/**
	 * Cost center delegate called once per mapped row in getCollection, dynamicGetCollection and
	 * getDTOCollection; its result list carries the code at index 0 and the description at index
	 * 1.
	 */
	private IPDCostCenter pdCostCenter;
	
	/**
	 * Builds the four statement texts once per instance. Their column and placeholder order is the
	 * contract that createOrStore and loadInfo follow by position, so moving a column here without
	 * changing those methods shifts every value that follows it.
	 */
	public PDPrintQueue() {

		// Lists 26 columns with printqueue_id first, matching the 26 passed to getParams; on
		// create, createOrStore binds the new ID at parameter 1 and the remaining 25 values in
		// this order, ending with finishingmethod_id at 26.
		CREATE = new StringBuilder()
			.append("insert into PRINTQUEUE (printqueue_id")
			.append(", labelprinter_id")
			.append(", creationdate")
			.append(", labellayout_id")
			.append(", labeltype ")
			.append("	, processed")
			.append(", invoiceHeader_ID")
			.append(", customer_link_id")
			.append(", weareremployment_link_id")
			.append(", product_link_id")
			.append(", sizedefinition_link_id ")
			.append("	, quantity")	
			.append(", stationnumber")
			.append(", systemuser_id")
			.append(", timestamp")
			.append(", uniqueitem_link_id")
			.append(", businessunit_id ")
			.append("	, issuedate")
			.append(", garmentsequencenumber")
			.append(", status")
			.append(", invoicebusinessunit_id")
			.append(", amount")
			.append(", price")
			.append(", reasoncode_id")
			.append(", sterilizationrun_id")
			.append(", finishingmethod_id")
			.append(" ) values (").append(getParams(26)).append(")").toString();

		// Sets the same 25 columns as CREATE in the same order and puts the key last, so on store
		// createOrStore binds labelprinter_id at parameter 1 through finishingmethod_id at 25, and
		// the ID at 26.
		STORE = 
		"update PRINTQUEUE set labelprinter_id = ?, creationdate = ?, labellayout_id = ?, "+ 
		" 	labeltype = ?, processed = ?, invoiceHeader_ID = ?, customer_link_id = ?, weareremployment_link_id = ?, product_link_id = ?, "+ 
		" 	sizedefinition_link_id = ?, quantity = ?, stationnumber = ?, systemuser_id = ?, timestamp = ?, uniqueitem_link_id = ?, "+ 
		" 	businessunit_id = ?, issuedate = ?, garmentsequencenumber = ?, status = ?, invoicebusinessunit_id = ?, amount = ?, price = ?, reasoncode_id = ?, sterilizationrun_id = ?, finishingmethod_id = ? "  + 
		" where printqueue_id = ? ";
				
		// Selects all 26 columns with the key first; loadInfo binds the ID and then starts reading
		// at column 2, since the key is already known.
		LOAD =
			"select printqueue_id, labelprinter_id, creationdate, labellayout_id, labeltype " + 
			"	, processed, invoiceHeader_ID, customer_link_id, weareremployment_link_id, product_link_id, sizedefinition_link_id " + 
			"	, quantity, stationnumber, systemuser_id, timestamp, uniqueitem_link_id, businessunit_id " + 
			"	, issuedate, garmentsequencenumber, status, invoicebusinessunit_id, amount, price, reasoncode_id, sterilizationrun_id, finishingmethod_id from PRINTQUEUE where printqueue_id = ? ";

		// Deletes one job by its ID, the only parameter.
		REMOVE = "delete from PRINTQUEUE where printqueue_id = ? ";		
	}	
	
	/**
	 * define all actions to do on bl before create
	 * 
	 * @param obj
	 * @throws ServerArchipelException
	 */
	@Override
	protected void actionsBeforeCreatePO(PrintQueue obj) throws ServerArchipelException {
		
		// Derives the invoicing business unit only when both customer and product are set and none
		// was given, so a value already on the object is kept. Store runs this too, so a job
		// stored with its invoicing business unit cleared gets it derived again.
		PrintQueue history = obj;
		if (history.getCustomer() != null && history.getProduct() != null && history.getInvoicedBusinessUnit() == null){
			history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(history.getCustomer().getID() , history.getProduct().getID() ));	
		}
		
	}
		
	/**
	 * define all actions to do on bl before store
	 * 
	 * @param obj
	 * @throws ServerArchipelException
	 */
	@Override
	protected void actionsBeforeStorePO(PrintQueue obj) throws ServerArchipelException {
		// Reuses the create rule so updated jobs also get an invoicing business unit filled in
		// when it is missing.
		actionsBeforeCreatePO(obj);
	}


	/**
	 * Loads full PrintQueue objects matching the criteria. Each row is mapped by position against
	 * the select list; the running index idx must land on the same column in every branch, so a
	 * branch that skips a null link increments idx once per column it leaves unread. Example: with
	 * no customer, column 18 is null, and idx jumps from 19 to 21, over customer number and name,
	 * to reach the printer description.
	 */
	@Override
	public ArrayList<PrintQueue> getCollection(SelectionCriteria sc) 
		throws ServerArchipelException {
					
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PrintQueue> al = null;
		boolean useMemoPerf = false;
		
		try {
			// check memory performance 
			if (sc != null) { 				
				// A condition on the pseudo field "memoryCheck" is only a flag. It is removed from
				// the criteria before getSQLWhere turns the rest into SQL, and it switches linked
				// values to the lighter DTONumber and DTOCodeDesc holders instead of full business
				// objects. The removal changes the criteria object the caller passed in.
				SelectionCriteria.ConditionObject co = sc.getConditionForField("memoryCheck");
				if (co != null) {
					sc.removeCondition(co);
					useMemoPerf = true;
				}
			}
			// Column positions used by the mapping loop: 1 id, 2 printer, 3 creation date, 4
			// layout, 5-7 label type, processed, invoice header, 8-9 product and size, 10-13
			// quantity to timestamp, 14 item link, 15-17 business unit, issue date, sequence,
			// 18-20 customer, 21-24 printer and layout texts, 25-27 wearer, 28-30 pool item, 31-32
			// ragged item, 33 status, 34 layout label type, 35-37 invoiced business unit, 38-40
			// amount, price, invoice number, 41 distribution point, 42-43 reason code, 44-45
			// sterilization run and finishing method, and 46 the reason code description in the
			// session language.
			String sqlStatement = "SELECT pr.printqueue_id" + 
			" ,pr.labelprinter_id, pr.creationdate" + 
			" , pr.labellayout_id ,pr.labeltype ,pr.processed ,pr.invoiceHeader_ID" +
			" ,  pr.product_link_id" + 
			",  pr.sizedefinition_link_id, pr.quantity" +
			" ,pr.stationnumber ,pr.systemuser_id" + 
			" ,  pr.timestamp, pr.uniqueitem_link_id" + 
			" ,pr.businessunit_id" + 
			" ,  pr.issuedate, pr.garmentsequencenumber" +
			",  pr.customer_link_id, cust.customernumber, cust.name" + 
			" , lp.description, lp.code, ll.code, ll.description" +
			" , pr.weareremployment_link_id, wearer.wearernumber, wearer.wearername" +  
			",  uni.uniqueitem_id, ui.poolitem, ui.primaryid" + 
			", uni.raggeditem_id, ri.primaryid, pr.status, ll.labeltype" +
			", pr.invoicebusinessunit_id" + 
			" , businessunit.code, businessunit.description, pr.amount" +
			", pr.price, ih.invoicenumber" +
			" , wearer.distributionpoint_link_id, rc.code, rc.reasoncode_id" +
			", pr.sterilizationrun_id, pr.finishingmethod_id," +
			getCFsDescriptionSubSelect("PR.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) +
			"FROM PRINTQUEUE pr " + 
			"left outer join INVOICEHEADER ih on pr.INVOICEHEADER_ID = ih.INVOICEHEADER_ID "+
			"left outer join customer_link cust on pr.customer_link_id = cust.customer_link_id " +	
			"left outer join businessunit on pr.invoicebusinessunit_id = businessunit.businessunit_id " +			
			"left outer join weareremployment_link wearer on pr.weareremployment_link_id = wearer.weareremployment_link_id " +
			"left outer join ( uniqueitem_link uni " + 
			"left outer join uniqueitem ui on uni.uniqueitem_id = ui.uniqueitem_id " +	
			"left outer join raggeditem ri on uni.raggeditem_id = ri.raggeditem_id " +
			") on pr.uniqueitem_link_id = uni.uniqueitem_link_id  " +
			"  left outer join reasoncode rc on pr.reasoncode_id = rc.reasoncode_id, " +
			" labelprinter lp , labellayout ll   "+
			"WHERE  "+
			"pr.labelprinter_id= lp.labelprinter_id and "+
			"pr.labellayout_id = ll.labellayout_id  " ;
			
			// The base WHERE already holds the printer and layout join conditions, so extra
			// criteria are appended with AND. Because those are plain equality conditions, jobs
			// without a matching printer or layout never appear.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND "+ sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders exist only when getSQLWhere produced text, so variables are bound only
			// in that case.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<PrintQueue>(rs.getFetchSize());
			// Without the flag the list is presized from the driver's fetch size hint; with it,
			// the list starts at default capacity.
			if (useMemoPerf) {
				al = new ArrayList<PrintQueue>();
			} else {
				al = new ArrayList<PrintQueue>(rs.getFetchSize());
			}
					
			while (rs.next()) {
				
				// Reset for each row; every read below advances it, so the mapping depends on the
				// order of reads.
				int idx = 1;
				PrintQueue printqueue = new PrintQueue(rs.getLong(idx++));
				// getLong returns 0 for SQL NULL, so the wasNull call right after each read
				// decides whether a link exists; that check must directly follow the read it
				// belongs to.
				long labelPrinterID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setLabelPrinter(null);
				else 
					printqueue.setLabelPrinter(new LabelPrinter(labelPrinterID));
					
				printqueue.setCreationDate(rs.getTimestamp(idx++));
				long labelLayoutID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setLabelLayout(null);
				else 
					printqueue.setLabelLayout(new LabelLayout(labelLayoutID));
					
				printqueue.setLabelType(rs.getInt(idx++));
				// Only the exact string "Y" counts as processed; "N", null or any other value maps
				// to false.
				printqueue.setProcessed("Y".equals(rs.getString(idx++)));
				printqueue.setInvoiceHeaderID(rs.getLong(idx++));
				// Under the memoryCheck flag only the ID is kept, in a DTONumber, instead of a
				// Product.
				long productID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setProduct(null);
				else if (useMemoPerf)
					printqueue.setProduct(new DTONumber(productID));
				else
					printqueue.setProduct(new Product(productID));
					
				long sizeDefinitionID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setSizeDefinition(null);
				else if (useMemoPerf)
					printqueue.setSizeDefinition(new DTONumber(sizeDefinitionID));
				else 
					printqueue.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
					
				printqueue.setQuantity(rs.getInt(idx++));
				printqueue.setStationNumber(rs.getString(idx++));
				printqueue.setSystemUserID(rs.getLong(idx++));
				printqueue.setTimestamp(rs.getTimestamp(idx++));
					
				// Column 14, the item link ID, is skipped; the item is rebuilt from the joined
				// uniqueitem_id and raggeditem_id at columns 28 and 31.
				idx++; //UniqueItemLinkID
				// In memoryCheck mode the business unit gets an empty description, because no
				// business unit text is selected for column 15.
				long businessUnitID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setBusinessUnit(null);
				else if (useMemoPerf)
					printqueue.setBusinessUnit(new DTOCodeDesc(businessUnitID, ""));
				else 
					printqueue.setBusinessUnit(new BusinessUnit(businessUnitID));
					
				printqueue.setIssueDate(rs.getDate(idx++));
				printqueue.setGarmentSequenceNumber(rs.getLong(idx++));
				
					
				// custId stays in scope after this block and is passed to the cost center lookup;
				// for a job without a customer it is 0, the value getLong gives for NULL.
				long custId = rs.getLong(idx++);

				if( ! rs.wasNull()) {
					PersistentObject cust;
					if (useMemoPerf) {
						// Java evaluates arguments left to right, so the customer number is read
						// before the name and idx ends two columns further on.
						cust = new DTONumber(custId, rs.getLong(idx++), rs.getString(idx++));
					}
					else {
						cust = new Customer(custId);
						((Customer)cust).setNumber(rs.getLong(idx++));
						((Customer)cust).setName(rs.getString(idx++));
					}
					printqueue.setCustomer(cust);
				} else {
					printqueue.setCustomer(null);
					idx++;
					idx++;
				}

				// The WHERE clause requires matching printer and layout rows, so both objects were
				// created above and these calls never meet a null.
				printqueue.getLabelPrinter().setDescription(rs.getString(idx++));
				printqueue.getLabelPrinter().setCode(rs.getString(idx++));
				printqueue.getLabelLayout().setCode(rs.getString(idx++));
				printqueue.getLabelLayout().setDescription(rs.getString(idx++));
				
				// Wearer employment; memoryCheck mode keeps wearer number and name in a DTONumber
				// with ID -1, because the wearer's own ID is not selected.
				long wearerEmpl = rs.getLong(idx++);
				if (!rs.wasNull()) {
					WearerEmployment wel = new WearerEmployment(wearerEmpl);
					if (useMemoPerf) {
						wel.setDTOWearer(new DTONumber(-1, rs.getLong(idx++), rs.getString(idx++)));
					}
					else {
						wel.setWearer(new Wearer());
						wel.getWearer().setWearerNumber(rs.getLong(idx++));
						wel.getWearer().setFullName(rs.getString(idx++));
					}
					printqueue.setWearerEmployment(wel);
 
				} else {
					printqueue.setWearerEmployment(null);
					idx++;
					idx++;
				}
				
				// Pool item branch: on a missing item link, both the pool flag and the primary ID
				// columns are skipped, and the job's unique item is left as it is rather than set
				// to null.
				long uiID = rs.getLong(idx++);
				if( ! rs.wasNull()) {
					int poolItem = rs.getInt(idx++);
					// Any pool flag other than 1, including 0 from a NULL, becomes 2, the kind the
					// ragged item branch also uses. Example: poolitem NULL gives getInt 0, which
					// is stored as 2.
					if(poolItem != 1){
						poolItem = 2;
					}
					
					if (useMemoPerf) {
						printqueue.setUniqueItem(new DTONumber(uiID, poolItem, rs.getString(idx++)));
					}
					else {
						printqueue.setUniqueItem(new UniqueItemPool(uiID));
						printqueue.getUniqueItem().setPrimaryID(rs.getString(idx++));
					}
				} else {
					idx++;
					idx++;
				}
				// Ragged item. It is read after the pool item, so when both IDs are present the
				// ragged item replaces the unique item set above.
				long riID = rs.getLong(idx++);
				if( ! rs.wasNull()) {
					if (! useMemoPerf) {
						printqueue.setUniqueItem(new UniqueItemNonPool(riID));
						printqueue.getUniqueItem().setPrimaryID(rs.getString(idx++));
					}
					else {
						printqueue.setUniqueItem(new DTONumber(riID, 2, rs.getString(idx++)));
					}
				} else { 	
					idx++;
				}	
				printqueue.setStatus(rs.getInt(idx++));
				// The layout's own label type from column 34 is stored apart from the job's label
				// type read from column 5.
				printqueue.getLabelLayout().setLabelType(rs.getInt(idx++));

				// Invoiced business unit with its code and description; when the ID is NULL, both
				// text columns are skipped.
				long invoicedBusinessUnitID = rs.getLong(idx++);
					
				if (rs.wasNull()){
					printqueue.setInvoicedBusinessUnit(null);
					idx++;
					idx++;
				} else {
					if (useMemoPerf) { 
						printqueue.setInvoicedBusinessUnit(new DTOCodeDesc(invoicedBusinessUnitID, rs.getString(idx++), rs.getString(idx++)));
					}
					else {
						printqueue.setInvoicedBusinessUnit(new BusinessUnit(invoicedBusinessUnitID));
						printqueue.getInvoicedBusinessUnit().setCode(rs.getString(idx++));
						printqueue.getInvoicedBusinessUnit().setDescription(rs.getString(idx++));
					}
				}	

				printqueue.setAmount(rs.getDouble(idx++));
				printqueue.setPrice(rs.getDouble(idx++));

				// The invoice number is read only when the job has an invoice header ID above 0;
				// otherwise its column is skipped and the invoice number stays unset.
				if(printqueue.getInvoiceHeaderID() > 0L){
					printqueue.setInvoiceNumber(rs.getLong(idx++));
				} else {
					idx++;
				}								
				
				// A missing distribution point becomes -1 before the cost center lookup.
				long distPointLinkID = rs.getLong(idx++);
				if(rs.wasNull()){
					distPointLinkID = -1L;
				}
				ArrayList cc = new ArrayList(2);
				// One lookup per row, keyed by distribution point and customer. With an empty
				// result the cost center fields stay unset; otherwise element 0 is the code and
				// element 1 the description.
				cc = pdCostCenter.getHistoryCostCenter(distPointLinkID, custId);
				if (!cc.isEmpty()) {
					printqueue.setCostCenterCode((String) cc.get(0));
					printqueue.setCostCenterDesc((String) cc.get(1));
				}

				// The code is read before the ID, so the NULL test concerns the ID, and a code
				// without an ID is dropped.
				String rcCode = rs.getString(idx++);
				Long rcID = rs.getLong(idx++);
				if (rs.wasNull())
					printqueue.setReasonCode(null);
				else {
					printqueue.setReasonCode(new ReasonCode(rcID));
					printqueue.getReasonCode().setCode(rcCode);
				}

				Long srId = rs.getLong(idx++);
				if (rs.wasNull())
					printqueue.setSterilizationRun(null);
				else {
					printqueue.setSterilizationRun(new SterilizationRun(srId));
				}

				Long fmId = rs.getLong(idx++);
				if (rs.wasNull())
					printqueue.setFinishingMethod(null);
				else {
					printqueue.setFinishingMethod(new FinishingMethod(fmId));
				}

				// The description from column 46 is attached for the session language only when a
				// reason code exists.
				String rcDescr = rs.getString(idx++);
				if (!rs.wasNull() && printqueue.getReasonCode() != null) {
					printqueue.getReasonCode().setAllDescriptions(getSession().getCurrentLanguage(), rcDescr);
				}				
				
				if (useMemoPerf) {
					if (!al.add(printqueue)) 
						return al;
				}
				else {
					al.add(printqueue);
				}
					
			}
			return al;
		} catch (Exception e) { 
			// Every failure, mapping errors included, goes to ExceptionHandlerServer.handle. The
			// return after this block is reached only if that call returns, and it then yields
			// whatever list was built so far, possibly null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Same row mapping as getCollection, but the SELECT is assembled by
	 * persistenceDelegateHelper.prepareDynamicSql from the FROM/WHERE text and the fixed column
	 * list. Returns a raw list holding PrintQueue objects, or a single Long for a count request.
	 */
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc) 
	throws ServerArchipelException {
				
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean useMemoPerf = false;
		
		try {
			// check memory performance 
			if (sc != null) { 				
				SelectionCriteria.ConditionObject co = sc.getConditionForField("memoryCheck");
				if (co != null) {
					sc.removeCondition(co);
					useMemoPerf = true;
				}
			}
			// Starts at FROM; getCFsDescription adds the join that provides
			// REASONCODE_DESC.DESCRIPTION, the last fixed column.
			String sqlStatement =
			" FROM PRINTQUEUE pr " + 
			"left outer join INVOICEHEADER ih on pr.INVOICEHEADER_ID = ih.INVOICEHEADER_ID "+
			"left outer join customer_link cust on pr.customer_link_id = cust.customer_link_id " +
			getCFsDescription("pr.REASONCODE_ID", "REASONCODE") +		
			"left outer join businessunit on pr.invoicebusinessunit_id = businessunit.businessunit_id " +			
			"left outer join weareremployment_link wearer on pr.weareremployment_link_id = wearer.weareremployment_link_id " +
			"left outer join ( uniqueitem_link uni " + 
			"left outer join uniqueitem ui on uni.uniqueitem_id = ui.uniqueitem_id " +	
			"left outer join raggeditem ri on uni.raggeditem_id = ri.raggeditem_id " +
			") on pr.uniqueitem_link_id = uni.uniqueitem_link_id  " +
			"  left outer join reasoncode rc on pr.reasoncode_id = rc.reasoncode_id, " +
			" labelprinter lp , labellayout ll   "+
			"WHERE  "+
			"pr.labelprinter_id= lp.labelprinter_id and "+
			"pr.labellayout_id = ll.labellayout_id  " ;


			// Aliases such as prlabeltype and illabeltype keep duplicate column names apart. The
			// mapping loop reads by position, so this list must keep the same order as
			// getCollection's select, ending with the reason code description at 46.
			String fixedColumns = "pr.printqueue_id" +
			" ,pr.labelprinter_id, pr.creationdate" + 
			" , pr.labellayout_id ,pr.labeltype prlabeltype, pr.processed ,pr.invoiceHeader_ID" +
			" , pr.product_link_id, pr.sizedefinition_link_id, pr.quantity" +
			" ,pr.stationnumber ,pr.systemuser_id" + 
			" , pr.timestamp, pr.uniqueitem_link_id" + 
			" ,pr.businessunit_id, pr.issuedate, pr.garmentsequencenumber" +
			", pr.customer_link_id, cust.customernumber, cust.name" + 
			" , lp.description, lp.code lpcode, ll.code llcode, ll.description lldescr" +
			", pr.weareremployment_link_id, wearer.wearernumber, wearer.wearername" + 
			", uni.uniqueitem_id, ui.poolitem, ui.primaryid uiprimaryid" + 
			", uni.raggeditem_id, ri.primaryid riprimaryid, pr.status, ll.labeltype illabeltype" +
			", pr.invoicebusinessunit_id" + 
			" , businessunit.code bucode, businessunit.description budesc, pr.amount" +
			", pr.price, ih.invoicenumber" +
			", wearer.distributionpoint_link_id, rc.code rccode, rc.reasoncode_id" +
			", pr.sterilizationrun_id, pr.finishingmethod_id, REASONCODE_DESC.DESCRIPTION rcdesc";
			
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) 
				sqlStatement = sqlStatement.concat(" AND "+ sqlWhere);

			// The key column pr.PRINTQUEUE_ID and this delegate are passed to the helper with the
			// criteria, the FROM/WHERE text and the fixed columns.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "pr.PRINTQUEUE_ID", this);
		
			stmt = con.prepareStatement(sqlToExecute);
			// The session language ID takes parameter 1, ahead of the criteria variables, which
			// are therefore bound from parameter 2.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) 
				doBindVariables(2, stmt, sc);
			// Binds the variables the criteria add for row loading, after the filter variables.
			doBindRowLoadVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			al = new ArrayList<PrintQueue>(rs.getFetchSize());
			if (useMemoPerf) 
				al = new ArrayList<PrintQueue>();
			else 
				al = new ArrayList<PrintQueue>(rs.getFetchSize());
					
			// For a count request, the first column of the first row is returned as a Long in a
			// one-element list; if no row comes back, the loop below finds none either and an
			// empty list is returned.
			if (isCountSelect(sc)){
				if (rs.next()) {
					al.add(rs.getLong(1));
					return al;
				}				
			}
			// Mapping identical to getCollection, column for column, so a change to one loop must
			// be made in the other.
			while (rs.next()) {
				
				int idx = 1;
				PrintQueue printqueue = new PrintQueue(rs.getLong(idx++));
				long labelPrinterID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setLabelPrinter(null);
				else 
					printqueue.setLabelPrinter(new LabelPrinter(labelPrinterID));
					
				printqueue.setCreationDate(rs.getTimestamp(idx++));
				long labelLayoutID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setLabelLayout(null);
				else 
					printqueue.setLabelLayout(new LabelLayout(labelLayoutID));
					
				printqueue.setLabelType(rs.getInt(idx++));
				printqueue.setProcessed("Y".equals(rs.getString(idx++)));
				printqueue.setInvoiceHeaderID(rs.getLong(idx++));
				long productID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setProduct(null);
				else if (useMemoPerf)
					printqueue.setProduct(new DTONumber(productID));
				else
					printqueue.setProduct(new Product(productID));
					
				long sizeDefinitionID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setSizeDefinition(null);
				else if (useMemoPerf)
					printqueue.setSizeDefinition(new DTONumber(sizeDefinitionID));
				else 
					printqueue.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
					
				printqueue.setQuantity(rs.getInt(idx++));
				printqueue.setStationNumber(rs.getString(idx++));
				printqueue.setSystemUserID(rs.getLong(idx++));
				printqueue.setTimestamp(rs.getTimestamp(idx++));
					
				// Column 14, the item link, is skipped as in getCollection.
				idx++; //UniqueItemLinkID
				long businessUnitID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setBusinessUnit(null);
				else if (useMemoPerf)
					printqueue.setBusinessUnit(new DTOCodeDesc(businessUnitID, ""));
				else 
					printqueue.setBusinessUnit(new BusinessUnit(businessUnitID));
					
				printqueue.setIssueDate(rs.getDate(idx++));
				printqueue.setGarmentSequenceNumber(rs.getLong(idx++));
				
					
				long custId = rs.getLong(idx++);

				if( ! rs.wasNull()) {
					PersistentObject cust;
					if (useMemoPerf) {
						cust = new DTONumber(custId, rs.getLong(idx++), rs.getString(idx++));
					}
					else {
						cust = new Customer(custId);
						((Customer)cust).setNumber(rs.getLong(idx++));
						((Customer)cust).setName(rs.getString(idx++));
					}
					printqueue.setCustomer(cust);
				} else {
					printqueue.setCustomer(null);
					idx++;
					idx++;
				}

				printqueue.getLabelPrinter().setDescription(rs.getString(idx++));
				printqueue.getLabelPrinter().setCode(rs.getString(idx++));
				printqueue.getLabelLayout().setCode(rs.getString(idx++));
				printqueue.getLabelLayout().setDescription(rs.getString(idx++));
				
				long wearerEmpl = rs.getLong(idx++);
				if (!rs.wasNull()) {
					WearerEmployment wel = new WearerEmployment(wearerEmpl);
					if (useMemoPerf) {
						wel.setDTOWearer(new DTONumber(-1, rs.getLong(idx++), rs.getString(idx++)));
					}
					else {
						wel.setWearer(new Wearer());
						wel.getWearer().setWearerNumber(rs.getLong(idx++));
						wel.getWearer().setFullName(rs.getString(idx++));
					}
					printqueue.setWearerEmployment(wel);
 
				} else {
					printqueue.setWearerEmployment(null);
					idx++;
					idx++;
				}
				
				long uiID = rs.getLong(idx++);
				if( ! rs.wasNull()) {
					int poolItem = rs.getInt(idx++);
					if(poolItem != 1){
						poolItem = 2;
					}
				
					if (useMemoPerf) {
						printqueue.setUniqueItem(new DTONumber(uiID, poolItem, rs.getString(idx++)));
					}
					else {
						printqueue.setUniqueItem(new UniqueItemPool(uiID));
						printqueue.getUniqueItem().setPrimaryID(rs.getString(idx++));
					}
				} else {
					idx++;
					idx++;
				}
				long riID = rs.getLong(idx++);
				if( ! rs.wasNull()) {
					if (! useMemoPerf) {
						printqueue.setUniqueItem(new UniqueItemNonPool(riID));
						printqueue.getUniqueItem().setPrimaryID(rs.getString(idx++));
					}
					else {
						printqueue.setUniqueItem(new DTONumber(riID, 2, rs.getString(idx++)));
					}
				} else { 	
					idx++;
				}	
				printqueue.setStatus(rs.getInt(idx++));
				printqueue.getLabelLayout().setLabelType(rs.getInt(idx++));

				long invoicedBusinessUnitID = rs.getLong(idx++);
					
				if (rs.wasNull()){
					printqueue.setInvoicedBusinessUnit(null);
					idx++;
					idx++;
				} else {
					if (useMemoPerf) { 
						printqueue.setInvoicedBusinessUnit(new DTOCodeDesc(invoicedBusinessUnitID, rs.getString(idx++), rs.getString(idx++)));
					}
					else {
						printqueue.setInvoicedBusinessUnit(new BusinessUnit(invoicedBusinessUnitID));
						printqueue.getInvoicedBusinessUnit().setCode(rs.getString(idx++));
						printqueue.getInvoicedBusinessUnit().setDescription(rs.getString(idx++));
					}
				}	

				printqueue.setAmount(rs.getDouble(idx++));
				printqueue.setPrice(rs.getDouble(idx++));

				if(printqueue.getInvoiceHeaderID() > 0L){
					printqueue.setInvoiceNumber(rs.getLong(idx++));
				} else {
					idx++;
				}								
				
				long distPointLinkID = rs.getLong(idx++);
				if(rs.wasNull()){
					distPointLinkID = -1L;
				}
				ArrayList cc = new ArrayList(2);
				// As in getCollection, one cost center lookup per row.
				cc = pdCostCenter.getHistoryCostCenter(distPointLinkID, custId);
				if (!cc.isEmpty()) {
					printqueue.setCostCenterCode((String) cc.get(0));
					printqueue.setCostCenterDesc((String) cc.get(1));
				}

				String rcCode = rs.getString(idx++);
				Long rcID = rs.getLong(idx++);
				if (rs.wasNull())
					printqueue.setReasonCode(null);
				else {
					printqueue.setReasonCode(new ReasonCode(rcID));
					printqueue.getReasonCode().setCode(rcCode);
				}
				
				Long srId = rs.getLong(idx++);
				if (rs.wasNull())
					printqueue.setSterilizationRun(null);
				else {
					printqueue.setSterilizationRun(new SterilizationRun(srId));
				}
				
				Long fmId = rs.getLong(idx++);
				if (rs.wasNull())
					printqueue.setFinishingMethod(null);
				else {
					printqueue.setFinishingMethod(new FinishingMethod(fmId));
				}
				
				String rcDescr = rs.getString(idx++);
				if (!rs.wasNull() && printqueue.getReasonCode() != null) {
					printqueue.getReasonCode().setAllDescriptions(getSession().getCurrentLanguage(), rcDescr);
				}				
				
				if (useMemoPerf) {
					if (!al.add(printqueue)) 
						return al;
				}
				else {
					al.add(printqueue);
				}
					
			}
			return al;
		} catch (Exception e) { 
			// Same failure path as getCollection: the return after the block is reached only if
			// the handler returns.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Flat DTO variant: no linked objects are built, only codes, numbers and descriptions, so NULL
	 * numeric columns arrive as 0 through getLong.
	 */
	@Override
	public ArrayList<DTOPrintQueue2> getDTOCollection(SelectionCriteria sc) 
	throws ServerArchipelException {
				
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOPrintQueue2> al = null;
		
		try {
			// Column positions: 1 id, 2 creation date, 3 label type, 4 processed, 5-8 quantity to
			// timestamp, 9-10 issue date and sequence, 11-13 customer link, number and name, 14-17
			// printer and layout texts, 18-19 wearer, 20-21 pool and ragged primary IDs, 22
			// status, 23 layout label type, 24-25 invoiced business unit, 26-27 amount and price,
			// 28 invoice number, 29 distribution point, 30 reason code, 31 its description in the
			// session language.
			String sqlStatement =
			"SELECT pr.printqueue_id" + 
			", pr.creationdate" + 
			" , pr.labeltype ,pr.processed" +
			",  pr.quantity ,pr.stationnumber ,pr.systemuser_id" + 
			" ,  pr.timestamp, pr.issuedate, pr.garmentsequencenumber" +
			", pr.customer_link_id, cust.customernumber, cust.name" + 
			" , lp.description, lp.code, ll.code, ll.description" +
			" , wearer.wearernumber, wearer.wearername" + 
			",  ui.primaryid, ri.primaryid" + 
			",pr.status, ll.labeltype" +
			", businessunit.code, businessunit.description, pr.amount, pr.price" +
			", ih.invoicenumber" +
			" , wearer.distributionpoint_link_id, rc.code, "+
			getCFsDescriptionSubSelect("PR.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) +		
			"FROM PRINTQUEUE pr " + 
			"left outer join INVOICEHEADER ih on pr.INVOICEHEADER_ID = ih.INVOICEHEADER_ID "+
			"left outer join customer_link cust on pr.customer_link_id = cust.customer_link_id " +				
			"left outer join businessunit on pr.invoicebusinessunit_id = businessunit.businessunit_id " +			
			"left outer join weareremployment_link wearer on pr.weareremployment_link_id = wearer.weareremployment_link_id " +
			"left outer join ( uniqueitem_link uni " + 
			"left outer join uniqueitem ui on uni.uniqueitem_id = ui.uniqueitem_id " +	
			"left outer join raggeditem ri on uni.raggeditem_id = ri.raggeditem_id " +
			") on pr.uniqueitem_link_id = uni.uniqueitem_link_id  " +
			"  left outer join reasoncode rc on pr.reasoncode_id = rc.reasoncode_id, " +
			" labelprinter lp , labellayout ll   "+
			"WHERE  "+
			"pr.labelprinter_id= lp.labelprinter_id and "+
			"pr.labellayout_id = ll.labellayout_id  " ;
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND "+ sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<DTOPrintQueue2>(rs.getFetchSize());

					
			while (rs.next()) {
				
				int idx = 1;
				// The DTO is filled strictly in select order, one read per column in the list
				// above, with no skips.
				DTOPrintQueue2 dtoPQ2 = new DTOPrintQueue2(rs.getLong(idx++));
				dtoPQ2.setCreationDate(rs.getTimestamp(idx++));
				dtoPQ2.setLabelType(rs.getInt(idx++));
				dtoPQ2.setProcessed("Y".equals(rs.getString(idx++)));
				dtoPQ2.setQuantity(rs.getInt(idx++));
				dtoPQ2.setStationNr(rs.getString(idx++));
				dtoPQ2.setSystemUserID(rs.getLong(idx++));
				dtoPQ2.setTimestamp(rs.getTimestamp(idx++));
					
				dtoPQ2.setIssueDate(rs.getDate(idx++));
				dtoPQ2.setGarmentSeqNr(rs.getLong(idx++));
					
				// The customer link ID is not put on the DTO; it only keys the cost center lookup
				// below.
				long custId = rs.getLong(idx++);

				dtoPQ2.setCustNr(rs.getLong(idx++));
				dtoPQ2.setCustName(rs.getString(idx++));
				dtoPQ2.setLabelPrinterDesc(rs.getString(idx++));
				dtoPQ2.setLabelPrinterCode(rs.getString(idx++));
				dtoPQ2.setLabelLayoutCode(rs.getString(idx++));
				dtoPQ2.setLabelLayoutDesc(rs.getString(idx++));

				dtoPQ2.setWearerNr(rs.getLong(idx++));
				dtoPQ2.setWearerFullName(rs.getString(idx++));
				
				// The pool item's primary ID is set first and is replaced by the ragged item's
				// primary ID when that one is not null.
				dtoPQ2.setUniqueItemPrimaryID(rs.getString(idx++));

				String primaryID = rs.getString(idx++);
				if(primaryID != null)
					dtoPQ2.setUniqueItemPrimaryID(primaryID);
				dtoPQ2.setStatus(rs.getInt(idx++));
				// Overwrites the job's label type from column 3 with the layout's label type from
				// column 23.
				dtoPQ2.setLabelType(rs.getInt(idx++));

				dtoPQ2.setInvoicedBUCode(rs.getString(idx++));
				dtoPQ2.setInvoicedBUDesc(rs.getString(idx++));
				dtoPQ2.setAmount(rs.getDouble(idx++));
				dtoPQ2.setPrice(rs.getDouble(idx++));
				// A NULL invoice number arrives here as 0, since getLong returns 0 for SQL NULL.
				dtoPQ2.setInvoiceNr(rs.getLong(idx++)); //zou in sommige gevallen null kunnen zijn??														
				
				
				// A missing distribution point is passed to the lookup as -1.
				long distPointLinkID = rs.getLong(idx++);
				if(rs.wasNull()){
					distPointLinkID = -1;
				}
				ArrayList<String> cc =  pdCostCenter.getHistoryCostCenter(distPointLinkID, custId);
				if (!cc.isEmpty()) {
					dtoPQ2.setCostCenterCode(cc.get(0));
					dtoPQ2.setCostCenterDesc(cc.get(1));
				}

				dtoPQ2.setReasonCodeCode(rs.getString(idx++));
				dtoPQ2.setReasonCodeDesc(rs.getString(idx++));
				
				if(!al.add(dtoPQ2))
					return al;
					
			}
			return al;
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Lists the jobs of one label printer that have processed 'N', ordered by ID, as light
	 * PrintQueue objects carrying IDs, layout code and label types but no customer or wearer
	 * texts. Returns a raw list of PrintQueue.
	 */
	@Override
	public ArrayList getNotProcessedJobs(long labelPrinterID) 
		throws ServerArchipelException {			
			
		ArrayList al = null;
		ResultSet rs = null;
		PreparedStatement stmtNotProcessedJobs = null;
		
		try {
			// Here the item link column is joined directly to UNIQUEITEM.UNIQUEITEM_ID, without
			// the uniqueitem_link table the collection queries go through. Columns: 1-4 id,
			// creation date, layout, label type; 5-8 customer, wearer employment, product, size;
			// 9-10 quantity and station; 11-12 item and pool flag; 13-15 business unit, issue
			// date, sequence; 16-17 layout label type and code.
			stmtNotProcessedJobs = Transaction.getConnection().prepareStatement(	"select PQ.PRINTQUEUE_ID, PQ.CREATIONDATE, PQ.LABELLAYOUT_ID, PQ.LABELTYPE"+
			", PQ.CUSTOMER_LINK_ID, PQ.WEAREREMPLOYMENT_LINK_ID, PQ.PRODUCT_LINK_ID"+
			", PQ.SIZEDEFINITION_LINK_ID, PQ.QUANTITY, PQ.STATIONNUMBER"+
			", PQ.UNIQUEITEM_LINK_ID, UI.POOLITEM, PQ.BUSINESSUNIT_ID, PQ.ISSUEDATE, PQ.GARMENTSEQUENCENUMBER"+
			", LL.LABELTYPE, LL.CODE "+ 
			"from PRINTQUEUE PQ left outer join "+ 
			" UNIQUEITEM UI on PQ.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID, "+
			"LABELLAYOUT LL "+
			"where PQ.LABELPRINTER_ID = ? and PQ.PROCESSED = 'N' and PQ.LABELLAYOUT_ID = LL.LABELLAYOUT_ID "+
			"order by PQ.PRINTQUEUE_ID ");
			
			stmtNotProcessedJobs.setLong(1,labelPrinterID);
	
			rs = stmtNotProcessedJobs.executeQuery(); 
			al = new ArrayList(rs.getFetchSize()); 
				
			while (rs.next()) { 
		
				int idx = 1;
				PrintQueue printqueue = new PrintQueue(rs.getLong(idx++));
				printqueue.setCreationDate(rs.getTimestamp(idx++));
				printqueue.setLabelLayout(new LabelLayout(rs.getLong(idx++)));
				printqueue.setLabelType(rs.getInt(idx++));
				// Set without reading the column, because the query only returns rows with
				// PROCESSED = 'N'.
				printqueue.setProcessed(false);
				
				long custID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setCustomer(null);
				else 
					printqueue.setCustomer(new Customer(custID));

				long wEmpID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setWearerEmployment(null);
				else 
					printqueue.setWearerEmployment(new WearerEmployment(wEmpID));

				long productID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setProduct(null);
				else 
					printqueue.setProduct(new Product(productID));

				long sizeDefID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setSizeDefinition(null);
				else 
					printqueue.setSizeDefinition(new SizeDefinition(sizeDefID));
					
				printqueue.setQuantity(rs.getInt(idx++));
				printqueue.setStationNumber(rs.getString(idx++));
		
				// With no item, the pool flag column is skipped and the item is explicitly set to
				// null.
				long uiID = rs.getLong(idx++);
				if (rs.wasNull()) {
					printqueue.setUniqueItem(null);
					idx++;
				} else {
					// Pool flag 1 makes a pool item; any other value, including 0 when no
					// UNIQUEITEM row joined, makes a non-pool item with the same ID.
					int poolItem = rs.getInt(idx++);
					if (poolItem == 1)
						printqueue.setUniqueItem(new UniqueItemPool(uiID));			
					else
						printqueue.setUniqueItem(new UniqueItemNonPool(uiID));						
				} 
				
				printqueue.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				printqueue.setIssueDate(rs.getDate(idx++));
				printqueue.setGarmentSequenceNumber(rs.getLong(idx++));
				printqueue.getLabelLayout().setLabelType(rs.getInt(idx++));
				printqueue.getLabelLayout().setCode(rs.getString(idx++));

				al.add(printqueue);
				
			}
				
			return al;
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		} finally {
			// Result set and statement are closed separately here; an error while closing is also
			// sent to the handler.
			try { DbUtils.close(rs); if (stmtNotProcessedJobs != null) stmtNotProcessedJobs.close(); } catch (Exception e) { ExceptionHandlerServer.handle(e); }
		}
		// Reached only when the handler returns after a failure; callers then get null rather than
		// a list.
		return null;
	}
	
	/**
	 * Fills an existing PrintQueue from the LOAD statement prepared by the caller, which also
	 * stays responsible for closing that statement.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, PrintQueue po) throws Exception {
		
		PrintQueue printqueue = po;
		// idx binds the ID at parameter 1 and is then 2, which is also the first column to read,
		// because column 1 repeats the known ID.
		int idx = 1;
		stmt.setLong(idx++, printqueue.getID()); 
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(); 	
			if (rs.next()) { 
					
				long labelPrinterID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setLabelPrinter(null);
				else 
					printqueue.setLabelPrinter(new LabelPrinter(labelPrinterID));
					
				Timestamp creationDate = rs.getTimestamp(idx++);
				if (rs.wasNull()) 
					printqueue.setCreationDate(null);
				else 
					printqueue.setCreationDate(creationDate);
				
				long labelLayoutID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setLabelLayout(null);
				else 
					printqueue.setLabelLayout(new LabelLayout(labelLayoutID));
					
				printqueue.setLabelType(rs.getInt(idx++));
				printqueue.setProcessed("Y".equals(rs.getString(idx++)));
				printqueue.setInvoiceHeaderID(rs.getLong(idx++));
				
				long customerID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setCustomer(null);
				else 
					printqueue.setCustomer(new Customer(customerID));
					
				long wearerEmploymentID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setWearerEmployment(null);
				else 
					printqueue.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
					
				long productID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setProduct(null);
				else 
					printqueue.setProduct(new Product(productID));
					
				long sizeDefinitionID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setSizeDefinition(null);
				else 
					printqueue.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
					
				printqueue.setQuantity(rs.getInt(idx++));
				printqueue.setStationNumber(rs.getString(idx++));
				printqueue.setSystemUserID(rs.getLong(idx++));
				printqueue.setTimestamp(rs.getTimestamp(idx++));
				// Column 16, the item link, is not mapped onto the object in this load.
				idx++; //UniqueItemLinkID
				
				long businessUnitID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setBusinessUnit(null);
				else 
					printqueue.setBusinessUnit(new BusinessUnit(businessUnitID));
					
				printqueue.setIssueDate(rs.getDate(idx++));
				printqueue.setGarmentSequenceNumber(rs.getLong(idx++));
				printqueue.setStatus(rs.getInt(idx++));
				
				long invoicedBusinessUnitID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setInvoicedBusinessUnit(null);
				else 
					printqueue.setInvoicedBusinessUnit(new BusinessUnit(invoicedBusinessUnitID));
					
				printqueue.setAmount(rs.getDouble(idx++));
				printqueue.setPrice(rs.getDouble(idx++));
				
				long reasonCodeID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setReasonCode(null);
				else 
					printqueue.setReasonCode(new ReasonCode(reasonCodeID));

				long sterilizationRunID = rs.getLong(idx++);
				if (rs.wasNull()) 
						printqueue.setSterilizationRun(null);
				else {
						printqueue.setSterilizationRun(new SterilizationRun(sterilizationRunID));
				} 

				long finishingMethodID = rs.getLong(idx++);
				if (rs.wasNull()) 
					printqueue.setFinishingMethod(null);
				else 
					printqueue.setFinishingMethod(new FinishingMethod(finishingMethodID));
				
			} else { 
					// An ID with no row raises an SQLException whose vendor code is
					// ExceptionHandlerServer.NO_DATA_FOUND; the result set is closed in both
					// cases.
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
			} 
		} 
		finally { DbUtils.close(rs); }
	}
	
	
	/**
	 * load details of object
	 * @param obj
	 * @throws ServerArchipelException
	 */
	 @Override
	 public void loadDetails(PrintQueue obj) throws ServerArchipelException{
		// Only the label printer is loaded in depth, through genericLoad; a null object, or a job
		// without a printer, returns without any query.
		PrintQueue pq = null;
		if (obj == null) return;
		pq  = obj;
		
		if (pq.getLabelPrinter() != null) {
			genericLoad(pq.getLabelPrinter());
		}
	}

	/**
	 * Shared binder for the CREATE and STORE statements: CREATE expects the new ID first, STORE
	 * expects it last, and the 25 values in between follow the same order in both. Returns the new
	 * ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		
		long id = 0L;
		int index = 1;

		PrintQueue printqueue = (PrintQueue) po;
		
		if (createOperation) {
			// The ID comes from getTableNextID for PRINTQUEUE and is written into the object
			// before the insert runs, so the object holds the new ID even if the insert then
			// fails.
			id = getTableNextID(Transaction.getConnection(), "PRINTQUEUE");
			stmt.setLong(index++, id); 
			po.setID(id);	
		}

		if (printqueue.getLabelPrinter() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getLabelPrinter().getID());
		if (printqueue.getCreationDate() == null) stmt.setNull(index++, Types.DATE); else stmt.setTimestamp(index++, printqueue.getCreationDate());
		if (printqueue.getLabelLayout() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getLabelLayout().getID());
		stmt.setInt(index++, printqueue.getLabelType());
		stmt.setString(index++, printqueue.isProcessed() ? "Y" : "N");
		// An invoice header ID of 0 or below is stored as NULL, which the readers turn back into
		// 0.
		if (printqueue.getInvoiceHeaderID() > 0)
			stmt.setLong(index++, printqueue.getInvoiceHeaderID()); 
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (printqueue.getCustomer() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getCustomer().getID());
		if (printqueue.getWearerEmployment() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getWearerEmployment().getID());
		if (printqueue.getProduct() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getProduct().getID());
		if (printqueue.getSizeDefinition() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getSizeDefinition().getID());
		stmt.setInt(index++, printqueue.getQuantity());
		stmt.setString(index++, printqueue.getStationNumber());
		// User and timestamp are not taken from the object: the user is the sysUserID argument,
		// and the timestamp is the current time on every create and store.
		stmt.setLong(index++, sysUserID); 
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Only the unique item's ID is written, whether it is a pool or a non-pool item.
		if (printqueue.getUniqueItem() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getUniqueItem().getID());
		if (printqueue.getBusinessUnit() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getBusinessUnit().getID());
		if (printqueue.getIssueDate() == null) stmt.setNull(index++, Types.TIMESTAMP); else stmt.setDate(index++, printqueue.getIssueDate());
		stmt.setLong(index++, printqueue.getGarmentSequenceNumber());
		stmt.setInt(index++, printqueue.getStatus());
		if (printqueue.getInvoicedBusinessUnit() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, printqueue.getInvoicedBusinessUnit().getID());
		stmt.setDouble(index++, printqueue.getAmount());
		stmt.setDouble(index++, printqueue.getPrice());
		if (printqueue.getReasonCode() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, printqueue.getReasonCode().getID());
		if (printqueue.getSterilizationRun() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, printqueue.getSterilizationRun().getID());
		if (printqueue.getFinishingMethod() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, printqueue.getFinishingMethod().getID());
		// On store, the WHERE key goes last, at parameter 26.
		if (! createOperation) stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// An update touching no row raises NO_DATA_FOUND, as loadInfo does for a missing row; the
		// row count of a create is not checked.
		if (! createOperation && rows == 0) { 
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
		} 
		return id;
	}
		
	/**
	 * Thin wrappers that fix the createOperation flag; create returns the ID assigned by
	 * createOrStore.
	 */
	@Override
	public long create(PreparedStatement stmt, PrintQueue po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
		
	@Override
	public void store(PreparedStatement stmt, PrintQueue po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Marks one job processed and stamps it with the session user and the current time, leaving
	 * the other columns untouched. An ID that matches no row updates nothing, and no error is
	 * raised for it.
	 */
	@Override
	public void setPrintQueueToProcessed(long printQueueID) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = "update PRINTQUEUE set PROCESSED = ?" +
								  ", SYSTEMUSER_ID = ?" +
								  ", TIMESTAMP = ?" +
								  " where PRINTQUEUE_ID = ? ";
								  
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1,"Y");
			stmt.setLong(2,getSysUserID());
			stmt.setTimestamp(3,timestamp);
			stmt.setLong(4,printQueueID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Translates a PrintQueue property name into a qualified column of the collection queries; the
	 * names use the aliases pr, ih, lp, ll, cust and wearer defined there, so they only resolve
	 * inside those joins.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// labelPrinter and labelPrinterCode both resolve to lp.code, as labelLayout and
		// labelLayoutCode both resolve to ll.code. An unknown name raises
		// IllegalArgumentException, and a null name a NullPointerException from property.equals.
		if(property.equals("creationDate"))
			return "pr.creationdate";
		else if(property.equals("labelType"))
			return "pr.labeltype";
		else if(property.equals("invoiceHeaderID"))
			return "pr.invoiceHeader_ID";
		else if(property.equals("invoiceNumber"))
			return "ih.invoicenumber";
		else if(property.equals("quantity"))
			return "pr.quantity";
		else if(property.equals("stationNumber"))
			return "pr.stationnumber";
		else if(property.equals("labelPrinter"))
			return "lp.code";
		else if(property.equals("labelLayout"))
			return "ll.code";	
		else if(property.equals("issueDate"))
			return "pr.issuedate";	
		else if(property.equals("garmentSequenceNumber"))
			return "pr.garmentsequencenumber";	
		else if(property.equals("processed"))
			return "pr.processed";
		else if(property.equals("labelLayoutCode"))
			return "ll.code";
		else if(property.equals("labelLayoutDescription"))
			return "ll.description";
		else if(property.equals("customerNumber"))
			return "cust.customernumber";
		else if(property.equals("customerName"))
			return "cust.name";
		else if(property.equals("wearerNumber")) 
			return "wearer.wearernumber";
		else if(property.equals("wearerName")) 
			return "wearer.wearername";
		else if(property.equals("labelPrinterCode")) 
			return "lp.code";
		else if(property.equals("labelPrinterDescription")) 
			return "lp.description";
		else if(property.equals("status")) 
			return "pr.status";						
		else if(property.equals("invoicedBusinessUnit")) 
			return "pr.invoicebusinessunit_id";
		else 
			throw new IllegalArgumentException("Wrong property : " + property);
	} 

	/**
	 * Tells whether any unprocessed job exists in the business unit for the customer, linked
	 * either directly or through a wearer employment whose wearer belongs to that customer.
	 * Example: a count of 3 returns true, and a count of 0 returns false.
	 */
	@Override
	public boolean existNotPrintedLabels(long customerID, long buID)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// The customer ID is bound twice, once for the direct link and once inside the wearer
			// subquery.
			String sqlStatement =
				"select count(*) from PRINTQUEUE where BUSINESSUNIT_ID = ? and PROCESSED = 'N' and " +
				"(CUSTOMER_LINK_ID = ? or " +
				"WEAREREMPLOYMENT_LINK_ID in " +
				"  (select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT, WEARER where" + 
				"   WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " + 
				"WEARER.CUSTOMER_ID = ? ))";
							
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				return (rs.getLong(1) >= 1L ? true : false);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returned when no row comes back, and also when the handler returns after a failure.
		return false;
	}
	
	/**
	 * Collects the customer's processed jobs that have no invoice header and whose creation day
	 * falls between startDate and endDate inclusive. The union's first branch takes jobs linked to
	 * the customer directly; the second takes jobs reached through a wearer employment of one of
	 * the customer's wearers. Rows come back ordered by column 11, the job's business unit.
	 */
	@Override
	public ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList lines = new ArrayList();

		
		try {
			// trunc drops the time of creationdate, so a job created late on endDate still counts.
			// The second branch keeps only jobs whose customer link differs from the customer or
			// is empty; the nvl test is needed because a NULL link fails the != comparison.
			// Together these conditions keep a job that is linked both directly and through a
			// wearer from appearing twice.
			String sqlStatement =
				"select pq.PRINTQUEUE_ID, pq.STATUS, pq.QUANTITY, pq.creationdate, "+
				" LABELLAYOUT.LABELLAYOUT_ID, LABELLAYOUT.LABELTYPE, LABELLAYOUT.CODE, LABELLAYOUT.DESCRIPTION, "+
				" we.weareremployment_id,\n       dp.costcenter_id, pq.businessunit_id "+
				"from PRINTQUEUE pq left outer join (weareremployment we \n     join distributionpoint dp on \n"+
				"     dp.distributionpoint_id = we.distributionpoint_id)on \n"+
				"                     we.weareremployment_id = pq.weareremployment_link_id  , LABELLAYOUT where " +
				(invoiceBU != null ? "pq.INVOICEBUSINESSUNIT_ID = ? and " : "") +
				" pq.PROCESSED = 'Y' and "+
				"trunc(pq.creationdate) >= ? and trunc(pq.creationdate) <= ? "+
				"and nvl(pq.INVOICEHEADER_ID, 0) = 0 and "+
				"pq.LABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID AND " +
				"pq.CUSTOMER_LINK_ID = ? "+
				"union all "+
				"select pq.PRINTQUEUE_ID, pq.STATUS, pq.QUANTITY, pq.creationdate, "+
				" LABELLAYOUT.LABELLAYOUT_ID, LABELLAYOUT.LABELTYPE, LABELLAYOUT.CODE, LABELLAYOUT.DESCRIPTION,"+
				" we.WEAREREMPLOYMENT_ID, dip.COSTCENTER_ID, pq.businessunit_id "+
				"from PRINTQUEUE pq, LABELLAYOUT, WEAREREMPLOYMENT we,WEARER w, DISTRIBUTIONPOINT dip " +
				"where "+
				(invoiceBU != null ? "pq.INVOICEBUSINESSUNIT_ID = ? and " : "") +
				" pq.PROCESSED = 'Y' and "+
				"trunc(pq.creationdate) >= ? and trunc(pq.creationdate) <= ? "+
				"and nvl(pq.INVOICEHEADER_ID, 0) = 0 and "+
				"pq.LABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID AND "+
				"pq.WEAREREMPLOYMENT_LINK_ID = we.WEAREREMPLOYMENT_ID AND "+
				"w.wearer_id = we.wearer_id and \n"+
				"w.customer_id = ? and "+
				"dip.DISTRIBUTIONPOINT_ID = we.DISTRIBUTIONPOINT_ID and "+
				"(pq.CUSTOMER_LINK_ID != ? or nvl(pq.CUSTOMER_LINK_ID, 0) = 0) "+
				"order by 11";

			// The invoice business unit filter is optional in both branches, so parameter
			// positions shift. Example: with invoiceBU given, the parameters are 1 BU, 2 start, 3
			// end, 4 customer, 5 BU, 6 start, 7 end, 8 and 9 customer; without it there are 7,
			// starting with the start date. customer must not be null.
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			if (invoiceBU != null) 
				stmt.setLong(index++, invoiceBU.getID());
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, endDate);
			stmt.setLong(index++, customer.getID());
			if (invoiceBU != null) 
				stmt.setLong(index++, invoiceBU.getID());
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, endDate);
			stmt.setLong(index++, customer.getID());
			stmt.setLong(index++, customer.getID());
			
			rs = stmt.executeQuery();
			while (rs.next()){	

				PrintQueue printQueue = new PrintQueue(rs.getLong(1));
				printQueue.setStatus(rs.getInt(2));
				printQueue.setQuantity(rs.getInt(3));
				printQueue.setCreationDate(rs.getTimestamp(4));
				printQueue.setLabelLayout(new LabelLayout(rs.getLong(5)));
				printQueue.getLabelLayout().setLabelType(rs.getInt(6));
				printQueue.getLabelLayout().setCode(rs.getString(7));
				printQueue.getLabelLayout().setDescription(rs.getString(8));
				long weID = rs.getLong(9);
				// Only employment IDs of 1 or more count. The cost center comes from the
				// employment's distribution point and is placed on a new DistributionPoint object
				// with no ID of its own.
				if (!rs.wasNull() && weID >= 1) {
					printQueue.setWearerEmployment(new WearerEmployment(weID));
					printQueue.getWearerEmployment().setDistributionPoint(new DistributionPoint());
					printQueue.getWearerEmployment().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(10)));
				} else 
					printQueue.setWearerEmployment(null);

				printQueue.setBusinessUnit(new BusinessUnit(rs.getLong(11)));

				lines.add(printQueue);
			}
			return lines;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Returned only if the handler returns after a failure.
		return null;
	}

	/**
	 * Writes the invoice header ID, together with each line's own price, status and amount, back
	 * to the given jobs; a null or empty list returns before any statement is prepared.
	 */
	@Override
	public void setLinesToInvoiced(ArrayList printLines, InvoiceHeader invoiceHeader)
		throws ServerArchipelException {		
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		
		// Taken once for the whole call, so all lines of one invoice share the same timestamp.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			if (printLines == null || printLines.size() == 0){
				return;
			}
			String sqlStatement = "update PRINTQUEUE set INVOICEHEADER_ID = ?, PRICE = ?, STATUS = ?, AMOUNT = ?, " +
								  "SYSTEMUSER_ID = ?, TIMESTAMP = ? "+								  
								  "where PRINTQUEUE_ID = ? ";
								  
			// One statement is reused for all lines: all seven parameters are rebound on each
			// pass, and each line is a separate executeUpdate. Every element must be a PrintQueue,
			// and invoiceHeader must not be null.
			stmt = con.prepareStatement(sqlStatement);
			Iterator it = printLines.iterator();
			while(it.hasNext()){
				PrintQueue printQueue = (PrintQueue)it.next();
				stmt.setLong(1,invoiceHeader.getID());
				stmt.setDouble(2, printQueue.getPrice());
				stmt.setInt(3, printQueue.getStatus());
				stmt.setDouble(4, printQueue.getAmount());
				stmt.setLong(5, getSysUserID());
				stmt.setTimestamp(6, timestamp);
				stmt.setLong(7, printQueue.getID());
				stmt.executeUpdate();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
