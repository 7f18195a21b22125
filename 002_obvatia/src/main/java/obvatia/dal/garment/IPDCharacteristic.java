package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicsTemplateLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDCharacteristic extends IPersistenceDelegate<Characteristic> {
	/**
	 * Untyped list; sortOptions is a boxed Boolean and may be null.
	 */
	public ArrayList getAllTreatmentsAndCharacteristicsForTreatmentScan(String code, Boolean sortOptions) throws ServerArchipelException;


	/**
	 * Untyped list returned for the treatment scan maintenance screen.
	 */
	public ArrayList getAllCharacteristicsForMaintainTreatmentScans() throws ServerArchipelException;


	/**
	 * gets all flexFields that can be added to a ProductPartner
	 * 
	 * @param selection
	 * @return ArrayList
	 */
	public ArrayList<CharacteristicsTemplateLine> getAllFlexFields(SelectionCriteria selection) throws ServerArchipelException;


	/**
	 * just loads the mandatory and combo details, not the collections
	 * 
	 * @throws ServerArchipelException
	 */
	public void loadCharacteristicDetails(PersistentObject po, boolean details) throws ServerArchipelException;


	/**
	 * method to get all FlexFields for productPartner dialog
	 * 
	 * @param customerID
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList<Characteristic> getAllFlexFieldsForDialog(long customerID) throws ServerArchipelException;

	/**
	 * Returns the characteristics that belong to one flex field template.
	 */
	public ArrayList<Characteristic> selectAllCharacteristicsFromCharacteristicTemplate(long flexFieldTemplateID) throws ServerArchipelException;

}
