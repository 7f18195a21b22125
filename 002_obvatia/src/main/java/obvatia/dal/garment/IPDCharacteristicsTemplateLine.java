package obvatia.dal.garment;

import obvatia.bl.garment.CharacteristicsTemplateLine;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Business model: CharacteristicsTemplateLine.
 */
public interface IPDCharacteristicsTemplateLine extends IPDPOChild<CharacteristicsTemplateLine> {
	/**
	 * Untyped list of the lines of one template.
	 */
	public ArrayList loadAllCharacteristicsTemplateLines(long tempID) throws ServerArchipelException;

	/**
	 * add records to the templateline table
	 */
	public void addAllCharacteristicsTemplateLines(long tempID, ArrayList selectedFlexFieldsForPartnerLink) throws ServerArchipelException;

	/**
	 * remove records from the templatelines table according to the collection given
	 * 
	 * @param tempID
	 * @param selectedFlexFieldsForPartnerLink
	 */
	public void removeAllCharacteristicsTemplateLines(long tempID, ArrayList selectedFlexFieldsForPartnerLink) throws ServerArchipelException;

	/**
	 * 
	 * @param partnerID
	 * @param active
	 * @return list of CharacteristicsTemplateLine objects in an ArrayList
	 */
	public ArrayList<CharacteristicsTemplateLine> getAllCharacteristicTemplatesLinesActive(long partnerID, boolean active) throws ServerArchipelException;

	/**
	 * isLookUp selects the variant of the load used for lookups.
	 */
	public ArrayList<CharacteristicsTemplateLine> getAllCharacteristicTemplatesLinesActive(long partnerID, boolean active, boolean isLookUp) throws ServerArchipelException;

	/**
	 * get the maximum sequencenumber for the characteristic template
	 * 
	 * @param partnerID
	 * @return maximum sequenceNumber
	 * @throws ServerArchipelException
	 */
	public short getMaxSequenceNumberForCharacteristicTemplateID(long partnerID) throws ServerArchipelException;

	/**
	 * deletes all temlines for a characteristicID
	 * 
	 * @param flexfieldID
	 */
	public void deleteAllTempLinesForCharacteristicID(long flexfieldID) throws ServerArchipelException;

}
