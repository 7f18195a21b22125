package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("rawtypes")
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {



	private IPDCustomer pdCustomer;



	@Override
	public ArrayList getFromDateCreditARTransactions(long customerLinkID, Date date, long businessUnitID, boolean memoryImpr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtForOpenAmount = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = new StringBuilder("select a.invoicenumber, a.totalappliedamount, a.amount, ").
			// {1} {2} {3}
			append(" a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id, ").
			// {4} {5} {6}
			append(" a.deltocustomer_link_id, a.artransactiondate, a.debitcredit, ").
			// {7} {8} {9}
			append(" a.artransactiontype_id, a.currency_id, ").
			// {10} {11}
			append(" a.route_id, a.paymenttype, a.remitidentification, ").
			// {12} {13} {14}
			append(" null, a.remark, ").
			// {15} {16}
			append(" null, a.timestamp, a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, a1.typenumber, ").
			// {17} {18} {19} {20} {21} {22}
			append(getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))).append(" DESCR ").
			// {23}
			append(" ,cc.invoiceamountdecimals, remitbatch.batchnumber \n").
			// {24} {25}
			append(", a1.predefined, a.isopen_yn ").
			// {26} {27}
			append("from artransaction a ").
			append("   left outer join remitbatch on a.remitbatch_id = remitbatch.remitbatch_id,\n").
			append(" artransactiontype a1, currency cc\n").
			append(" where a.debitcredit = 'C'\n").

					append("   and a.billtocustomer_link_id = ?\n").
					append("   and cc.currency_id = a.currency_id\n").toString();

			// Only original transactions are kept, meaning rows whose own ID equals
			// originaltransaction_id. The type must also be type number 5 or not predefined.
			sqlStatement = sqlStatement + "   and a.artransactiondate >= ?\n"
			+ "   and a.artransactiontype_id = a1.artransactiontype_id\n"
			+ "   and (a1.typenumber = 5  or a1.predefined = 'N') \n"
			+ "   and a.artransaction_id = a.originaltransaction_id ";
			// A business unit ID of -1 means every unit. The filter and its bound parameter are
			// added or left out together so the placeholder count stays in step.
			if (businessUnitID != -1) {
				sqlStatement += " and a.businessunit_id = ?   ";
			}
			
			// Rows come out ordered by transaction ID and then by type number, highest first.
			sqlStatement += "order by a.artransaction_id, a1.typenumber desc ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerLinkID);
			int index = 2;
			stmt.setDate(index++,  date);
			if (businessUnitID != -1) {
				stmt.setLong(index++, businessUnitID);
			}
			rs = stmt.executeQuery();
			al = new ArrayList();
			// idd is reused for every nullable long column. rs.wasNull() must be checked right
			// after each getLong, because getLong returns 0 for SQL NULL.
			long idd = -1;
			while (rs.next()) {
				ARTransaction artransaction;
				artransaction = new ARTransaction( -1);
				artransaction.setInvoiceNumber(rs.getLong(1));
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setID(rs.getLong(4));
				artransaction.setAmount(rs.getDouble(3));


				if (memoryImpr) {
					DTOCodeDesc bu = new DTOCodeDesc(rs.getLong(5), "");					
					artransaction.setBusinessUnit(bu);		
				} else {
					artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				}
				if (memoryImpr) {
					DTOCustomer billCustomer = new DTOCustomer(rs.getLong(6));
					artransaction.setBillToCustomerLinK(billCustomer);
				} else {
					artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
				}
				idd = rs.getLong(7);
				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				} else { 
					if (memoryImpr) {
						DTOCustomer delCustomer = new DTOCustomer(idd);
						artransaction.setDelToCustomerLink(delCustomer);
					} else {
						artransaction.setDelToCustomerLink(new CustomerLink(idd));
					}	
				}
				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));				
				artransaction.setCurrency(new Currency(rs.getLong(11), false));
				idd = rs.getLong(12);
				if (rs.wasNull()) {
					artransaction.setRoute(null);
				}  else { 
					if (memoryImpr) {
						DTORoute route = new DTORoute(idd, 0);
						artransaction.setRoute(route);
					} else {
						artransaction.setRoute(new Route(idd));
					}					
				}
				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));
				idd = rs.getLong(20);
				if (rs.wasNull()) {
					artransaction.setRemitBatch(null);
				}  else {
					artransaction.setRemitBatch(new RemitBatch(idd, false));
				}
				idd = rs.getLong(21);
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				}  else {
					if (memoryImpr) {
						DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(idd);
						artransaction.setInvoiceHeader(invoiceHeader);
					} else {
						artransaction.setInvoiceHeader(new InvoiceHeader(idd));
					}					
				}
				artransaction.setDiscount(0);
				ArrayList allDescriptions = new ArrayList();
				// The type description from the sub-select is stored only under the session's
				// current language. It replaces any descriptions already on the type.
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(23)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(24));
				if (artransaction.getRemitBatch() != null) {
					// The batch number is set only when a remit batch ID was present, because
					// column 25 comes from the outer join and is NULL otherwise.
					artransaction.getRemitBatch().setBatchNumber(rs.getLong(25));
				}
				artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(27)));
				al.add(artransaction);
			}
		} catch (Exception e) {
			// Any failure is handed to the server exception handler. If that handler returns, the
			// method returns whatever list was built so far, or null when the failure came before
			// the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the main statement and result set are closed here. The connection belongs to
			// the surrounding Transaction.
			try { DbUtils.close(rs, stmt ); } catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		return al;
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, boolean allBu, boolean memoryImpr) throws ServerArchipelException {
		// When allBu is false, the session's current business unit is used. If the session has no
		// current unit, the call falls back to -1, meaning all units.
		if (allBu) {
			return getOpenDebitARTransactions(customerLinkID, -1, memoryImpr);
		} else {
			return getOpenDebitARTransactions(customerLinkID,
					getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID(): -1,
					memoryImpr);
		}
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, long businessUnitID) throws ServerArchipelException {
		// This overload returns full business objects rather than DTOs.
		return getOpenDebitARTransactions(customerLinkID, businessUnitID, false);
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, long businessUnitID, boolean memoryImprove) throws ServerArchipelException {
		return getOpenDebitARTransactions(customerLinkID, businessUnitID, memoryImprove, false);
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, long businessUnitID, boolean memoryImprove,
			boolean selectOnlyInvoiceTransactions) throws ServerArchipelException {
		// By default PWB transactions are included.
		return getOpenDebitARTransactions(customerLinkID, businessUnitID, memoryImprove, selectOnlyInvoiceTransactions,
				true);
	}

	@Override
	public ArrayList getOpenDebitARTransactions(long customerLinkID, long businessUnitID, boolean memoryImprove,
			boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtForPaidAmount = null;
		ResultSet rs = null;
		ResultSet rsC4 = null;
		ResultSet rsForPaidAmount = null;
		ArrayList al = null;
		try {
			
			// The debtor flag has to be known before the SQL is built, because it decides whether
			// the statement has a second customer/business-unit parameter block.
			boolean isCustomerDebtor = pdCustomer.isCustDebtor(customerLinkID);
			
			String sqlStatement = getSqlForInvoicesTabFromCustFinDetail(null, businessUnitID, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor);
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the order the generated SQL expects: the customer, then the
			// business unit when it is not -1. For a debtor customer the same pair is bound again
			// for the second part of the statement. With a unit filter this makes 4 parameters for
			// a debtor and 2 otherwise.
			int indx = 1;
			stmt.setLong(indx++, customerLinkID);
			if (businessUnitID != -1L) {
				stmt.setLong(indx++, businessUnitID);
			}
			if (isCustomerDebtor) {
				stmt.setLong(indx++, customerLinkID);
				if (businessUnitID != -1L) {
					stmt.setLong(indx++, businessUnitID);
				}
			}
			rs = stmt.executeQuery();
			al = new ArrayList();
			long invNo = -1;
			long invHeader_id = -1;
			int typeNo = 0;
			long arTransID = -1;
			Date arTransDate =  ABSUtil.getABSMinDate();
			int noOfDecimals = 0;
			long id = -1; 
			ARTransaction artrans = new ARTransaction( -1);

			while (rs.next()) {
				invNo = rs.getLong(1);
				invHeader_id = rs.getLong(21);
				arTransID = rs.getLong(4);

				arTransDate = rs.getDate(8);
				ARTransaction artransaction;
				artransaction = new ARTransaction( -1);
				artransaction.setInvoiceNumber(invNo);
				artransaction.setTotalAppliedAmount(rs.getDouble(2));
				artransaction.setAmount(rs.getDouble(3));
				artransaction.setID(arTransID);
				if (memoryImprove) {
					DTOCodeDesc bu = new DTOCodeDesc(rs.getLong(5), "");
					artransaction.setBusinessUnit(bu);		
				} else {					
					artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
				}
				if (memoryImprove) {
					DTOCustomer billCustomer = new DTOCustomer(rs.getLong(6));
					artransaction.setBillToCustomerLinK(billCustomer);
				} else {
					artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
				}
				id = rs.getLong(7);
				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				} else { 
					if (memoryImprove) {
						DTOCustomer delCustomer = new DTOCustomer(id);
						artransaction.setDelToCustomerLink(delCustomer);
					} else {
						artransaction.setDelToCustomerLink(new CustomerLink(id));
					}
				}
				artransaction.setArtransactionDate(rs.getDate(8));
				artransaction.setDebitCredit(rs.getString(9));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
				artransaction.setCurrency(new Currency(rs.getLong(11), false));
				id = rs.getLong(12);
				if (rs.wasNull()) {
					artransaction.setRoute(null);
				}  else { 
					if (memoryImprove) {
						DTORoute route = new DTORoute(id, 0);
						artransaction.setRoute(route);
					} else {
						artransaction.setRoute(new Route(id));
					}
				}
				artransaction.setPaymenttype(rs.getInt(13));
				artransaction.setRemitIdentification(rs.getString(14));
				artransaction.setRemark(rs.getString(16));
				artransaction.setTimestamp(rs.getTimestamp(18));
				artransaction.setSystemUserID(rs.getLong(19));
				id = rs.getLong(20);
				if (rs.wasNull()) {
					artransaction.setRemitBatch(null);
				} else {
					artransaction.setRemitBatch(new RemitBatch(id, false));
				}
				id = rs.getLong(21);
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
				} else { 
					if (memoryImprove) {
						DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(id);
						// Column 22 is the parent invoice header. NULL is stored as -1.
						id = rs.getLong(22);
						if (rs.wasNull()) {
							invoiceHeader.setParentInvoiceHeaderID(-1);
						} else {
							invoiceHeader.setParentInvoiceHeaderID(id);
						}					
						invoiceHeader.setSplitUpCode(rs.getString(23));
						invoiceHeader.setSplitUpDesc(rs.getString(24));
						invoiceHeader.setCityAddress(rs.getString(25));
						artransaction.setInvoiceHeader(invoiceHeader);
					} else { 
						artransaction.setInvoiceHeader(new InvoiceHeader(id));
						id = rs.getLong(22);
						if (rs.wasNull()) {
							artransaction.getInvoiceHeader().setParentInvoiceHeaderID(-1);
						} else {
							artransaction.getInvoiceHeader().setParentInvoiceHeaderID(id);
						}					
						artransaction.getInvoiceHeader().setSplitUpCode(rs.getString(23));
						artransaction.getInvoiceHeader().setSplitUpDesc(rs.getString(24));
						// For full objects the city is kept on a placeholder delivery address with
						// ID -1. The DTO path stores it directly as the city address.
						artransaction.getInvoiceHeader().setDeliveryAddress(new Address(-1, false));
						artransaction.getInvoiceHeader().getDeliveryAddress().setCity(rs.getString(25));
					}	
				}
				artransaction.getARTransactionType().setTypeNumber(rs.getInt(26));
				ArrayList allDescriptions = new ArrayList();
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(27)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				if (memoryImprove) {
					if (artransaction.getDTODelToCustomerLink() != null) {
						artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(28));
						artransaction.getDTODelToCustomerLink().setName(rs.getString(29));
					}
				} else {
					if (artransaction.getDelToCustomerLink() != null) {
						artransaction.getDelToCustomerLink().setCustomerNumber(rs.getLong(28));
						artransaction.getDelToCustomerLink().setName(rs.getString(29));
					}
				}
				noOfDecimals = rs.getInt(30);
				artransaction.getCurrency().setInvoiceAmountDecimals(noOfDecimals);
				// The new debtor ID is read only when a delivery-to link exists. A NULL in column
				// 31 is stored as -999 so it stays apart from real IDs.
				if (artransaction.getDelToCustomerLink() != null) {
					id = rs.getLong(31);
					if (rs.wasNull()) {
						artransaction.setNewDebtorID(-999);
					} else {
						artransaction.setNewDebtorID(id);
					}
				}
				if (artransaction.getInvoiceHeader() != null) {
					// The due date is set here and set again in the block below that reads column
					// 32, for both kinds of header.
					artransaction.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
				}
				if (memoryImprove) {
					if (artransaction.getDTORoute() != null) {
						String s = rs.getString(34); 
						// Column 34 is read as "routeNumber*drivingDayID*description", split at
						// the first two '*' characters. For example "12*3*North" gives route 12,
						// driving day 3 and description "North". A null value or a value without
						// two '*' fails here, so this only runs when the row has a route.
						int firstpoz = s.indexOf('*');
						int secondpoz = s.indexOf('*', firstpoz + 1);					
						artransaction.getDTORoute().setNumber(Integer.parseInt(s.substring(0, firstpoz)));
						artransaction.getDTORoute().setDrivingDay(
								new DTOCodeDesc(
										Long.parseLong(
												s.substring(firstpoz + 1, secondpoz)
										), ""
								)
						);					
						artransaction.getDTORoute().setDescription(s.substring(secondpoz + 1, s.length()));
					}
				} else {
					if (artransaction.getRoute() != null) {
						String s = rs.getString(34); 
						int firstpoz = s.indexOf('*');
						int secondpoz = s.indexOf('*', firstpoz + 1);					
						artransaction.getRoute().setRouteNumber(Integer.parseInt(s.substring(0, firstpoz)));
						artransaction.getRoute().setDrivingDay(
								new Day (
										Long.parseLong(
												s.substring(firstpoz + 1, secondpoz)
										)
								)
						);					
						artransaction.getRoute().setDescription(s.substring(secondpoz + 1, s.length()));
					}
				}
				
				// The bill-to number and name take columns 35 and 36 only when a bill-to link is
				// set. The plant code and name are then read from whatever index is left, so a
				// missing bill-to link shifts those two reads onto columns 35 and 36.
				int index = 35;
				if (memoryImprove) {					
					if (artransaction.getDTOBillToCustomerLinK() != null) {
						artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(index++));
						artransaction.getDTOBillToCustomerLinK().setName(rs.getString(index++));
					}
				} else {
					if (artransaction.getBillToCustomerLinK() != null) {
						artransaction.getBillToCustomerLinK().setCustomerNumber(rs.getLong(index++));
						artransaction.getBillToCustomerLinK().setName(rs.getString(index++));
					}
				}				
				// Each row gets a new processing business unit and plant, holding only the plant
				// code and name from the query.
				artransaction.setProcessBusinessUnitID(new BusinessUnit());
				artransaction.getProcessBusinessUnit().setPlant(new Plant());
				artransaction.getProcessBusinessUnit().getPlant().setCode(rs.getString(index++));
				artransaction.getProcessBusinessUnit().getPlant().setName(rs.getString(index++));
				artrans = artransaction;
				if (memoryImprove) {
					if (artrans.getDTOInvoiceHeader() != null) {
						artrans.getDTOInvoiceHeader().setInvoiceFrequency(rs.getInt(32));
						artrans.getDTOInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
						artrans.getDTOInvoiceHeader().setDocumentType(rs.getInt(42));
					}	
				} else {
					if (artrans.getInvoiceHeader() != null) {
						artrans.getInvoiceHeader().setInvoiceFrequency(new InvoiceFrequency());
						artrans.getInvoiceHeader().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(32));
						artrans.getInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
						artrans.getInvoiceHeader().setDocumentType(rs.getInt(42));
					}
				}
				// The discount comes from column 39 here, while getFromDateCreditARTransactions
				// always sets it to 0.
				artrans.setDiscount(rs.getDouble(39));
				artrans.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(40)));
				artrans.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(41)));
				al.add(artrans);
			}

		} catch (SQLException e) {
			// Only SQLException is handled. Other runtime failures, such as a malformed route
			// string, propagate to the caller.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) { 
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
}
