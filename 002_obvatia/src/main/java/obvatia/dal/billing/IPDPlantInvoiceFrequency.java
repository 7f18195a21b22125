/*
 * Persistence for invoice frequencies per plant. It supports removal, a BDE listing per customer
 * id, combo-box data, and single-frequency lookups for a plant.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDPlantInvoiceFrequency extends IPersistenceDelegate<PlantInvoiceFrequency> 
{
	/**
	 * plantIsParent is an int, not a boolean, so pass whatever values the implementation expects
	 * for it.
	 */
	public void removePlantInvoiceFrequency(long plant, long aFrequensy, int plantIsParent) throws ServerArchipelException;

	public ArrayList getInvoiceFrequenciesForBDE(long acsrnCustomerId) throws ServerArchipelException;

	/**
	 * Returns one InvoiceFrequency for the plant, not a list.
	 */
	public InvoiceFrequency getSmallestInvoiceFrequencyForPlant(long plantID) throws ServerArchipelException;

    public InvoiceFrequency getMonthlyInvoiceFrequencyForStatementGenerationProcess(long plantID, int Entity_Reference_Number_s_InvoiceFreq) throws ServerArchipelException;
    
    public ArrayList getInfoForComboBox(SelectionCriteria selCrit) throws ServerArchipelException;
    
    public boolean isDefinedInvoiceFrequencyMontlyWithCoefficient(long plantID) throws ServerArchipelException;
}
