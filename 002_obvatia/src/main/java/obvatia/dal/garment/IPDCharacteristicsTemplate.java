package obvatia.dal.garment;

import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.garment.CharacteristicsTemplateLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Business model: CharacteristicsTemplate.
 */
public interface IPDCharacteristicsTemplate extends IPersistenceDelegate<CharacteristicsTemplate> {
	/**
	 * 
	 * @param partnerID
	 * @param active
	 * @return list of tempLines in an ArrayList
	 */
	public ArrayList getAllCharacteristicTemplatesLinesActive(long partnerID, boolean active) throws ServerArchipelException;


	/**
	 * Deletes by the partner link flex field group ID, not the template ID.
	 */
	public void deleteFlexFieldGroup(long partnerLinkFlexFieldGroupID) throws ServerArchipelException;

	/**
	 * The extra flag onlyActive changes how the collection loads; the SelectionCriteria alone does not
	 * set it.
	 */
	public ArrayList<CharacteristicsTemplate> getCollection(SelectionCriteria selection, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Typed overload of the untyped method above; the third flag tunes the query.
	 */
	public ArrayList<CharacteristicsTemplateLine> getAllCharacteristicTemplatesLinesActive(long partnerID, boolean active, boolean isLookUp) throws ServerArchipelException;

	/**
	 * gets the characteristics template for a code and dialog
	 * 
	 * @param code
	 * @param dialogID
	 * @throws ServerArchipelException
	 */
	public CharacteristicsTemplate getCharacteristicsTemplateForCodeAndDialog(String code, long dialogID) throws ServerArchipelException;

}
