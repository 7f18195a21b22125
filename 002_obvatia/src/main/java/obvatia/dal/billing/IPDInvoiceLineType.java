/*
 * Declares persistence for invoice line types beyond IPersistenceDelegate. Lookups by int type
 * return the InvoiceLineType, its TurnoverGroup or descriptions, and child-type listings are
 * filtered by SelectionCriteria and optionally by plant and usage dates. Customer-specific tax and
 * turnover definitions are read per customer and line type id. Most results are raw ArrayList or
 * Hashtable, so callers cast elements, and every method declares ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;

public interface IPDInvoiceLineType extends IPersistenceDelegate<InvoiceLineType> 
{
	public InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException;

	/**
	 * Same lookup as the one-argument form with an escalationRent flag added.
	 */
	public InvoiceLineType getInvoiceLineTypeForType(int type, boolean escalationRent) throws ServerArchipelException;

	public TurnoverGroup getTurnoverGroupOfInvoiceLineType(int type) throws ServerArchipelException;

	public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria selCrit) throws ServerArchipelException;
	public long getNoOfCustGDefTaxChangedForInvoiceLineType(long customerID, long invoiceLineTypeID) throws ServerArchipelException;
	public ArrayList getCustomerInvLineTypeTaxTurnoverDef(long customerID, long invoiceLineTypeID) throws ServerArchipelException;

	public Hashtable getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoiceLineType,int subType, int subSubType, SelectionCriteria selCrit) throws ServerArchipelException;

	public ArrayList getInvLineTypeSpecialCharges(int iLineType) throws ServerArchipelException;
		
	public ArrayList getInvoiceLineSubtypePerType(long invLineTypeID) throws ServerArchipelException;
	
	public TaxGroup getDefaultMiscTaxGroup(long turnoverGroupID) throws ServerArchipelException;
	
	/**
	 * The per-plant form adds a usage date range and a chMethod id on top of the plant id, while
	 * the two-argument overload below filters by plant alone.
	 */
	public ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria selCrit, long plantID, java.sql.Date usageFrom, java.sql.Date usageTo, long chMethod) throws ServerArchipelException;

	public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria selCrit, long plantID) throws ServerArchipelException;
	
	public String getDescriptionByType(int type, long execCntrctStrtgy) throws ServerArchipelException;
	
	public int getTaxType(long idInvLineTyp) throws ServerArchipelException;
	/**
	 * The only method in this interface that takes a caller-supplied Connection, so the caller
	 * owns that connection's lifecycle.
	 */
	public int getTypeForInvoiceLineTypeId(Connection conn, long idInvLineTyp) throws ServerArchipelException;
}
