package obvatia.bl.invgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Reads the invoice line types enabled for the plant of the current business unit.
 */
@Service
@Scope("prototype")
public class InvoiceUtilityBean {

	private Logger logger = Logger.getLogger(this.getClass());

	protected IPDPlantInvoiceLineType pdPlantInvoiceLineType;
	protected IPDSpecialCharge pdSpecialCharge;

	/** Special charges (not fixed amounts) that may be put on lines of an invoice line type. */
	private static final String SQL_INVOICE_LINE_TYPE_CHARGES = "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
			+ "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP from INVOICELINETYPECHARGE, SPECIALCHARGE "
			+ "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
			+ "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
			+ "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ";

	/**
	 * The invoice line types of the plant of the current business unit; the types that define
	 * special charges get their special charges loaded.
	 */
	public ArrayList<PlantInvoiceLineType> getAllPlantInvoiceLineTypes() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The result depends on the plant of the session's current business unit.
		sc.addCondition("plant", 1,
				Long.valueOf(AppServer.getCurrentSession().getCurrentBusinessUnit().getPlant().getID()), 9);
		ArrayList<PlantInvoiceLineType> plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(sc);
		// A null from the lookup becomes an empty list, so callers can loop without a null check.
		if (plantInvoiceLineTypes == null) {
			return new ArrayList<PlantInvoiceLineType>();
		}
		for (PlantInvoiceLineType pInvLineType : plantInvoiceLineTypes) {
			InvoiceLineType invoiceLineType = pInvLineType.getInvoiceLineType();
			// Line types that define no special charges, or are missing on the plant record, keep
			// their special charges as loaded.
			if (invoiceLineType != null && invoiceLineType.isDefineSpecialCharge()) {
				// Only charges that are not fixed amounts (FIXEDAMOUNT = 'N') are set on the line
				// type.
				invoiceLineType.setSpecialCharges(pdSpecialCharge.loadRelatedChildren(SQL_INVOICE_LINE_TYPE_CHARGES,
						invoiceLineType.getID(), "obvatia.bl.billing.SpecialCharge"));
			}
		}
		// The list read from the lookup is returned itself, with the charges set on its line
		// types.
		return plantInvoiceLineTypes;
	}

	/**
	 * The invoice line types keyed by their type number, or null when the plant has none of the
	 * rent and wash types 1 to 4 (no invoice can be generated then).
	 */
	public Map<Integer, InvoiceLineType> retrievePlantInvoiceLineTypes(ArrayList<PlantInvoiceLineType> plantInvoiceLineTypes) {
		// Null and an empty list both give null, and callers must read null as no invoice
		// possible.
		if (plantInvoiceLineTypes == null || plantInvoiceLineTypes.isEmpty()) {
			logger.warn("No invoice line types are defined for the plant");
			return null;
		}
		Map<Integer, InvoiceLineType> invoiceLineTypes = new HashMap<Integer, InvoiceLineType>();
		for (PlantInvoiceLineType pInvLineType : plantInvoiceLineTypes) {
			if (pInvLineType.getInvoiceLineType() != null) {
				// When two plant entries share a type number, the later one wins.
				invoiceLineTypes.put(pInvLineType.getInvoiceLineType().getType(), pInvLineType.getInvoiceLineType());
			}
		}
		// At least one of types 1 to 4 must be present. Other types alone give null.
		boolean found = invoiceLineTypes.get(1) != null || invoiceLineTypes.get(2) != null
				|| invoiceLineTypes.get(3) != null || invoiceLineTypes.get(4) != null;
		if (!found) {
			logger.warn("None of the invoice line types 1 to 4 is defined for the plant");
			return null;
		}
		return invoiceLineTypes;
	}

	/**
	 * The sequence number of each invoice line type of the plant, keyed by the type number.
	 */
	public Map<Integer, Integer> retrieveInvoiceLineSequences(ArrayList<PlantInvoiceLineType> plantInvoiceLineTypes) {
		// Never null: a null input gives an empty map. When type numbers repeat, the last sequence
		// is kept.
		Map<Integer, Integer> invoiceLineSequences = new HashMap<Integer, Integer>();
		if (plantInvoiceLineTypes != null) {
			for (PlantInvoiceLineType pInvLineType : plantInvoiceLineTypes) {
				if (pInvLineType.getInvoiceLineType() != null) {
					invoiceLineSequences.put(pInvLineType.getInvoiceLineType().getType(), pInvLineType.getSequenceNumber());
				}
			}
		}
		return invoiceLineSequences;
	}
}
