/*
 * Adds or updates flex fields for a web-service request. Flex fields are stored as characteristics
 * grouped under a characteristics template that belongs to a dialog. processFlexField picks add or
 * update mode from the header, rejects group codes longer than 12 characters, and delegates to
 * processAddMode or processModifyMode. It commits on success, rolls back on any exception and
 * turns the failure into an error code for the log and response. Add mode creates the template if
 * needed, then creates each characteristic with its description and predefined values and appends
 * a template line. Update mode requires the template and every characteristic to exist and writes
 * only what the request sets.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.garment.CharacteristicsTemplateLine;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessCreateOrUpdateFlexField;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.createorupdateflexfieldrequest.CreateOrUpdateFlexFieldRequest;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope yields a new instance per bean lookup. Fields used here but not declared here,
 * such as session, logger and the pd persistence helpers, come from InterfaceBOSGenericFlexField.
 */
@Service
@Scope("prototype")
public class InterfaceBOSCreateOrUpdateFlexField extends InterfaceBOSGenericFlexField {

	/**
	 * Creates or updates one or more flex fields for a business object.
	 * @param session		current session data
	 * @param objType		CreateOrUpdateFlexFieldRequest object for data.
	 * @param header		ABS Service Header
	 * @return				CreateOrUpdateFlexFieldResponse object (if selected).
	 * @throws ServerArchipelException on crucial errors
	 * @throws ABSWebServiceException for any other exceptions.
	 */
	@AbsTransactional(doCommit = true)
	public String processFlexField(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException {
		// This call runs before the try block, so an exception it throws reaches the caller
		// without a rollback and without the log written in the finally block.
		initializeWebServiceForUsage(hasFLEXFIELDS, "FLEXFIELDS");
		logger.debug(objType);
		
		// No step in the try block assigns response, so it is still empty when the finally block
		// runs. The finally block only fills it when web-service logging is enabled.
		String response = "";
		String returnCode = "OK";
		
		String errorCode = null;
		String errorMessageDetailed = null;
		
		try {
			
			// Only a header in add-only or update-only mode proceeds. Any other transaction type
			// falls through to the ABS006 error below.
			if (isAddModeOnly(header) || isUpdateModeOnly(header)) {
				// If both mode checks were true, add mode would win, because the mode is taken
				// from isAddModeOnly alone.
				boolean isAddMode = isAddModeOnly(header);
				// The cast assumes the caller passed a CreateOrUpdateFlexFieldRequest. Any other
				// type throws ClassCastException, which the generic catch reports as "Error".
				CreateOrUpdateFlexFieldRequest flexFieldType = (CreateOrUpdateFlexFieldRequest)objType;	
				
				// A group code of 13 or more characters is rejected with FLX013 before any data is
				// touched. A null code would make the length call throw, and the generic catch
				// would report it.
				if (flexFieldType.getFlexFieldGroupCode().length() > 12) throw new ABSWebServiceException("FLX013");
				
				if (isAddMode) {
					processAddMode(header, flexFieldType);						
				}
				else {
					processModifyMode(header, flexFieldType);
				}
				// The commit is reached only after every flex field in the request has been
				// processed. A failure on any field skips it and lands in a catch block that rolls
				// back, so earlier fields of the same request are undone too.
				Transaction.commit();
			}
			else {
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
			}
			
		} 
		catch (ABSWebServiceException wex) {
			// For service errors the exception message carries the error code, such as FLX009, and
			// the additional message carries the detail.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();			
			returnCode = "ERROR";
		}
		catch (Exception ex) {
			// Unexpected exceptions are logged and reported with the fixed code "Error" and the
			// exception text as detail.
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";		
		}
		finally {
			// When logging is on and nothing was built, an XML body is produced from a null
			// response object so the log entry has content.
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessCreateOrUpdateFlexField.convertToXML(null);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			// The log and message response are written on every path. Exceptions from this step
			// are only logged, so they cannot replace the outcome already decided.
			try {
				setWebServiceLogAndMessageResponse(header, errorCode, 
													errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// The method returns an empty string unless the finally block generated XML.
		return response;
	}
	
	/**
	 * processing steps for ADD (Creation) Mode 
	 * @param header
	 * @param flexFieldRequest
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 * @throws Exception
	 */
	public void processAddMode(final ABSServiceHeader header, final CreateOrUpdateFlexFieldRequest flexFieldRequest) throws ABSWebServiceException, ServerArchipelException, Exception {
		Dialogs dialog = validateDialog(flexFieldRequest.getDialog());	
												
		// A null result is treated as "no template with this code for this dialog", which add mode
		// handles by creating one.
		CharacteristicsTemplate characteristicsTemplate = validateCharacteristicTemplate(flexFieldRequest.getFlexFieldGroupCode(), dialog.getID());
		if (characteristicsTemplate == null) {
			characteristicsTemplate = createNewCharacteristicsTemplate(dialog.getID(), flexFieldRequest);
		}			
		
		// Each flex field is processed in request order. A code that already exists on the dialog
		// aborts the request with FLX009, and the rollback removes anything created for earlier
		// fields, including a new template.
		for (CreateOrUpdateFlexFieldRequest.FlexField flexField:flexFieldRequest.getFlexField()) {	
			Characteristic characteristic = validateCharacteristicOfDialog(flexField.getCode(), dialog);
			if (characteristic != null) { //flexField already exists 
				throw new ABSWebServiceException("FLX009");
			}
			
			// createNewCharacteristic persists the characteristic before the template line is
			// built, so its ID is available for that line.
			characteristic = createNewCharacteristic(flexField, dialog);
	
			createNewCharacteristicTempLine(characteristicsTemplate, characteristic);
		}
	}
	
	/**
	 * processing steps for UPDATE (Modification) Mode
	 * @param header
	 * @param flexFieldRequest
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	public void processModifyMode(final ABSServiceHeader header, final CreateOrUpdateFlexFieldRequest flexFieldRequest) throws ABSWebServiceException, ServerArchipelException, SQLException {
		Dialogs dialog = validateDialog(flexFieldRequest.getDialog());
		
		CharacteristicsTemplate characteristicsTemplate = validateCharacteristicTemplate(flexFieldRequest.getFlexFieldGroupCode(), dialog.getID());
		
		// Two separate helper beans are initialized for the two description tables. They are
		// created before the template is checked for null.
		DescriptionObjectPDHelper pdDescriptionObjectCharacteristic = Main.getBean(DescriptionObjectPDHelper.class);
		pdDescriptionObjectCharacteristic.initialize("CHARACTERISTIC_DESC");
		
		DescriptionObjectPDHelper pdDescriptionObjectCharacteristicTemplate = Main.getBean(DescriptionObjectPDHelper.class);
		pdDescriptionObjectCharacteristicTemplate.initialize("CHARACTERISTICSTEMPLATE_DESC");				
		
		// Update mode never creates a template. A missing one fails with FLX011.
		if (characteristicsTemplate == null) {
			throw new ABSWebServiceException("FLX011");
		}
		
		// The template's active flag and description are written before any characteristic is
		// touched.
		storeCharacteristicsTemplate(characteristicsTemplate, flexFieldRequest, pdDescriptionObjectCharacteristicTemplate);
		
		for (CreateOrUpdateFlexFieldRequest.FlexField flexField:flexFieldRequest.getFlexField()) {						
			Characteristic characteristic;
			// Every code in the request must already exist on the dialog, otherwise FLX010 aborts
			// and rolls back the whole request.
			characteristic = validateCharacteristicOfDialog(flexField.getCode(), dialog);
			if (characteristic == null) {
				throw new ABSWebServiceException("FLX010");
			}
			// This flag is set on each characteristic changed here. Add mode does not set it.
			characteristic.setComingFromFlexFields(true);
			storeCharacteristic(characteristic, flexField, pdDescriptionObjectCharacteristic);
		}	
	}
		
	/**
	 * Creates a new CharacteristicsTemplate entity and writes into the database.  
	 * @param dialogID
	 * @param flexFieldRequest (root element)
	 * @return
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 */
	public CharacteristicsTemplate createNewCharacteristicsTemplate(final long dialogID, final CreateOrUpdateFlexFieldRequest flexFieldRequest) throws ABSWebServiceException, ServerArchipelException {
		CharacteristicsTemplate characteristicsTemplate = new CharacteristicsTemplate();
		characteristicsTemplate.setDialog(new Dialogs(dialogID));
		characteristicsTemplate.setCode(flexFieldRequest.getFlexFieldGroupCode());
		// Active defaults to true when not sent. Otherwise only the exact string "Y" gives true,
		// so "y" or "N" give false.
		characteristicsTemplate.setActive(flexFieldRequest.isSetActive() ? ("Y".equals(flexFieldRequest.getActive())) : true);	
		// The template type is always set to 2 for templates created by this service.
		characteristicsTemplate.setType(2);
		
		// The description is required. If it is absent, FLX008 is thrown before the template is
		// persisted.
		createNewCharacteristicTemplateDesc(characteristicsTemplate, flexFieldRequest);		
			
		pdCharacteristicsTemplate.create(characteristicsTemplate);
		
		return characteristicsTemplate;
	}
	
	/**
	 * Writes Characteristic-Template entity changes to the database in https request of type "update".
	 * @param characteristicsTemplate
	 * @param flexFieldRequest
	 * @param pdDescriptionObjectCharacteristicTemplate
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	public void storeCharacteristicsTemplate(final CharacteristicsTemplate characteristicsTemplate, final CreateOrUpdateFlexFieldRequest flexFieldRequest, final DescriptionObjectPDHelper pdDescriptionObjectCharacteristicTemplate) throws ABSWebServiceException, ServerArchipelException, SQLException {
						
		// The template is stored only when active was sent and differs from the current value. For
		// example, a stored true with a request value "N" sets false and stores it, while "Y"
		// leaves it alone.
		if ( ((flexFieldRequest.isSetActive()) && ("Y".equals(flexFieldRequest.getActive()) != characteristicsTemplate.isActive())) ) {
			characteristicsTemplate.setActive("Y".equals(flexFieldRequest.getActive()));
			pdCharacteristicsTemplate.store(characteristicsTemplate);
		}
		
		// The description update runs whether or not the active flag changed.
		storeCharacteristicTemplateDesc(characteristicsTemplate, flexFieldRequest, pdDescriptionObjectCharacteristicTemplate);
	
	}
	
	/**
	 * Sets the new description to the Characteristics template object entity.
	 * @param characteristicsTemplate
	 * @param flexFieldRequest
	 * @throws ABSWebServiceException
	 */
	public void createNewCharacteristicTemplateDesc(final CharacteristicsTemplate characteristicsTemplate, final CreateOrUpdateFlexFieldRequest flexFieldRequest) throws ABSWebServiceException {
		// Only one description is added, in the session's current language.
		if (flexFieldRequest.isSetFlexFieldGroupDesc()) {
			DescriptionObject description = new DescriptionObject();
			description.setDescription(flexFieldRequest.getFlexFieldGroupDesc());
			description.setLanguage(session.getCurrentLanguage());	
			characteristicsTemplate.addDescription(description);	
		}
		else {
			throw new ABSWebServiceException("FLX008");
		}
	}
	
	/**
	 * Writes changed characteristic template description in the database
	 * @param characteristicsTemplate
	 * @param flexFieldRequest
	 * @param pdDescriptionObjectCharacteristicTemplate
	 * @throws ABSWebServiceException
	 * @throws SQLException
	 */
	public void storeCharacteristicTemplateDesc(final CharacteristicsTemplate characteristicsTemplate, final CreateOrUpdateFlexFieldRequest flexFieldRequest, final DescriptionObjectPDHelper pdDescriptionObjectCharacteristicTemplate) throws ABSWebServiceException, SQLException {
		if (flexFieldRequest.isSetFlexFieldGroupDesc()) {				
			// All stored descriptions are reloaded from the database, replacing whatever the
			// template held in memory.
			characteristicsTemplate.setAllDescriptions(pdDescriptionObjectCharacteristicTemplate.loadDescriptions(characteristicsTemplate.getID()));
						
			for (DescriptionObject descObject:characteristicsTemplate.getAllDescriptions()) {
				// Only the description in the session's language is replaced and flagged 'U'.
				// Other languages are kept as loaded, and if none matches the current language, no
				// text changes.
				if (descObject.getLanguage().getID() == session.getCurrentLanguage().getID()) {
					descObject.setDescription(flexFieldRequest.getFlexFieldGroupDesc());
					descObject.setDbFlag('U');
				}
			}	
			pdDescriptionObjectCharacteristicTemplate.storeDescriptions(characteristicsTemplate.getID(), characteristicsTemplate.getAllDescriptions());
		}
	}
	
	/**
	 * Creates a new Characteristics entity and writes into the database.
	 * @param flexField (root element)
	 * @param dialog
	 * @return
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 */
	public Characteristic createNewCharacteristic(final CreateOrUpdateFlexFieldRequest.FlexField flexField, final Dialogs dialog) throws ABSWebServiceException, ServerArchipelException {
		Characteristic characteristic = new Characteristic();
		characteristic.setDialog(dialog);
		characteristic.setCode(flexField.getCode());
		// Active and mandatory default to true when not sent. Here the comparison ignores case, so
		// "y" also gives true.
		characteristic.setActive(flexField.isSetActive() ? ("Y".equalsIgnoreCase(flexField.getActive())) : true);
		characteristic.setMandatory(flexField.isSetMandatory() ? ("Y".equalsIgnoreCase(flexField.getMandatory())) : true);
		// Every characteristic created by this service keeps its value.
		characteristic.setKeepValue(true);	
				
		if (flexField.isSetDataType()) {
			// Only data types 1, 2, 3 and 5 are accepted. For example, 4, 0 or 6 give FLX002.
			if (flexField.getDataType() == 4 || flexField.getDataType() < 1 || flexField.getDataType() > 5) {
				throw new ABSWebServiceException("FLX002");
			}
		}
		else {
			// Add mode requires a data type and fails with FLX012 without one.
			throw new ABSWebServiceException("FLX012");
		}
		
		characteristic.setDatatype(flexField.getDataType());
		
		if ((flexField.getDataType() == 1) || (flexField.getDataType() == 2)) {
			// Types 1 and 2 need a length: 1 to 10 for type 1 and 1 to 255 for type 2. For
			// example, type 2 with length 300, or either type with no length, gives FLX003.
			if ((!flexField.isSetLength()) || ((flexField.getDataType() == 1) && ((flexField.getLength() < 1) || (flexField.getLength() > 10))) || ((flexField.getDataType() == 2) && ((flexField.getLength() < 1) || (flexField.getLength() > 255)))) {
				throw new ABSWebServiceException("FLX003");
			}
			characteristic.setLength(flexField.getLength());	
		}	
		
		if (flexField.getDataType() == 1) {
			// Type 1 needs decimals between 0 and 4, otherwise FLX004.
			if (!flexField.isSetDecimals() || flexField.getDecimals() < 0 || flexField.getDecimals() > 4) {
				throw new ABSWebServiceException("FLX004");
			}			
			characteristic.setDecimals(flexField.getDecimals());
			
			// Min and max are checked against the length and decimals set just above, so these
			// steps must stay in this order. For example, with length 5 and decimals 2, a min of
			// 1.234 has three fraction digits and gives FLX015.
			if (flexField.isSetMinValue()) {
				checkIfMinOrMaxNumberValueMatches(flexField.getMinValue(), characteristic);
				characteristic.setMinValue(flexField.getMinValue());
			}
			if (flexField.isSetMaxValue()) {
				checkIfMinOrMaxNumberValueMatches(flexField.getMaxValue(), characteristic);
				characteristic.setMaxValue(flexField.getMaxValue());
			}
		}
		// The default number is checked against the min and max assigned above, as well as against
		// length and decimals.
		if ((flexField.getDataType() == 1) && flexField.isSetDefaultNumberValue()) {
			checkIfNumberValueMatches(flexField, characteristic);
			characteristic.setDefNumberValue(flexField.getDefaultNumberValue());					
		}
		
		if ((flexField.getDataType() == 2) && flexField.isSetDefaultStringValue()) {			
			// On success the helper itself assigns the default string. On violation it throws
			// FLX006.
			checkIfDefaultStringValueMatches(flexField.getDefaultStringValue(), characteristic);
		}		
		
		if ((flexField.getDataType() == 3) && flexField.isSetDefaultDateValue()) {
			// The date default is stored as a boolean: "Y" gives true, anything else false.
			characteristic.setDefDateValue("Y".equals(flexField.getDefaultDateValue()));
		}
		if (flexField.isSetToolTip()) {
			characteristic.setTooltip(flexField.getToolTip());
		}
		
		// Predefined values are only applied for data type 5. For other types they are ignored.
		if (flexField.isSetPredefinedValues() && (flexField.getDataType() == 5)) {
			createNewCharacteristicPredefValue(characteristic, flexField);
		}
			
		// The description is required. Without it FLX014 is thrown and the characteristic is not
		// created.
		createNewCharacteristicDesc(characteristic, flexField);
		
		// The characteristic is persisted only after every validation above has passed.
		pdCharacteristic.create(characteristic);
	
		return characteristic;
	}
	
	
	/**
	 * Write changes in the Characteristics entity in the database.
	 * @param characteristic (Entity object)
	 * @param flexField (XML root element)
	 * @param pdDescriptionObjectCharacteristic
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	public void storeCharacteristic(final Characteristic characteristic, final CreateOrUpdateFlexFieldRequest.FlexField flexField, final DescriptionObjectPDHelper pdDescriptionObjectCharacteristic) throws ABSWebServiceException, ServerArchipelException, SQLException {
		
		// This flag tracks whether the characteristic row needs storing. The description is stored
		// separately whether or not it is set.
		boolean isSomethingChanged = false;
		
		if (flexField.isSetActive()) {
			// In update mode only the exact string "Y" gives true.
			characteristic.setActive("Y".equals(flexField.getActive()));
			isSomethingChanged = true;
		}
		
		if (flexField.isSetMandatory()) {
			characteristic.setMandatory("Y".equals(flexField.getMandatory()));			
			isSomethingChanged = true;
		}
		
		if (flexField.isSetDataType()) {
			// The same data-type rule as add mode applies, but a missing type is allowed and keeps
			// the stored one.
			if (flexField.getDataType() == 4 || flexField.getDataType() < 1 || flexField.getDataType() > 5) {
				throw new ABSWebServiceException("FLX002");
			}
			characteristic.setDatatype(flexField.getDataType());	
			isSomethingChanged = true;
		}
		
		// This block runs when the stored type is 1 or 2 and either length or type is sent. The
		// range check reads the characteristic's type, which already holds any type sent in the
		// request. The length is then applied as sent.
		if ((flexField.isSetLength() || flexField.isSetDataType()) && ((characteristic.getDatatype() == 1) || (characteristic.getDatatype() == 2))) {
			if (((characteristic.getDatatype() == 1) && ((flexField.getLength() < 1) || (flexField.getLength() > 10))) || ((characteristic.getDatatype() == 2) && ((flexField.getLength() < 1) || (flexField.getLength() > 255)))) {
				throw new ABSWebServiceException("FLX003");
			}
			characteristic.setLength(flexField.getLength());
			isSomethingChanged = true;
		}
				
		// Decimals are set when decimals or any data type is sent and the resulting type is 1.
		// They must lie between 0 and 4, otherwise FLX004.
		if ((flexField.isSetDecimals() || flexField.isSetDataType()) && (characteristic.getDatatype() == 1)) {
			if (flexField.getDecimals() < 0 || flexField.getDecimals() > 4) {
				throw new ABSWebServiceException("FLX004");
			}		
			characteristic.setDecimals(flexField.getDecimals());
			isSomethingChanged = true;
		}
	
		// A new min is checked against the current length and decimals. When none is sent, the
		// stored min is rechecked, so shrinking the length can fail: a stored min of 12345 with a
		// new length of 3 gives FLX015.
		if (flexField.isSetMinValue()) {
			checkIfMinOrMaxNumberValueMatches(flexField.getMinValue(), characteristic);
			characteristic.setMinValue(flexField.getMinValue());
			isSomethingChanged = true;
		}
		else if (characteristic.getMinValue() != null) {
			checkIfMinOrMaxNumberValueMatches(characteristic.getMinValue(), characteristic);
		}
		
		// The max follows the same rule as the min: a sent value is checked and set, and a stored
		// one is rechecked.
		if (flexField.isSetMaxValue()) {
			checkIfMinOrMaxNumberValueMatches(flexField.getMaxValue(), characteristic);
			characteristic.setMaxValue(flexField.getMaxValue());
			isSomethingChanged = true;
		}
		else if (characteristic.getMaxValue() != null) {
			checkIfMinOrMaxNumberValueMatches(characteristic.getMaxValue(), characteristic);
		}
					
		// For type 1 the default number is validated and set whenever a default or any data type
		// is sent. Otherwise the stored default is kept.
		if (characteristic.getDatatype() == 1) {
			if (flexField.isSetDefaultNumberValue() || flexField.isSetDataType()) {
				checkIfNumberValueMatches(flexField, characteristic);
				characteristic.setDefNumberValue(flexField.getDefaultNumberValue());
				isSomethingChanged = true;
			}
			else {
				characteristic.setDefNumberValue(characteristic.getDefNumberValue());
			}
		}
		
		if (characteristic.getDatatype() == 2) {
			// When a default string or any data type is sent, the helper validates and sets the
			// request's value. A null value returns early without change. Otherwise a stored
			// default is rechecked against the current length.
			if ((flexField.isSetDefaultStringValue()) || flexField.isSetDataType()) {
				checkIfDefaultStringValueMatches(flexField.getDefaultStringValue(), characteristic);
				isSomethingChanged = true;
			}
			else {
				if (characteristic.getDefStringValue() != null) {
					checkIfDefaultStringValueMatches(characteristic.getDefStringValue(), characteristic);
				}
			}
		}	
		
		// For type 3 the flag is set from the request whenever a date default or any data type is
		// sent. It is true only for "Y".
		if ((flexField.isSetDefaultDateValue() || flexField.isSetDataType()) && (characteristic.getDatatype() == 3)) {
			characteristic.setDefDateValue("Y".equals(flexField.getDefaultDateValue()));
			isSomethingChanged = true;
		}
		
		if (flexField.isSetToolTip()) {				
			characteristic.setTooltip(flexField.getToolTip());
			isSomethingChanged = true;
		}
				
		// Unlike add mode, predefined values are merged here whatever the characteristic's data
		// type.
		if (flexField.isSetPredefinedValues()) {						
			storeCharacteristicPredefValue(characteristic, flexField);
			isSomethingChanged = true;
		}
		
		// The characteristic row is written only when at least one field was set above.
		if (isSomethingChanged) {
			pdCharacteristic.store(characteristic);
		}
			
		// The description update runs even when nothing else changed.
		storeCharacteristicDesc(characteristic, flexField, pdDescriptionObjectCharacteristic);
	}
	
	/**
	 * Add new Description to Characteristic.
	 * @param characteristic
	 * @param flexField (XML root element)
	 * @throws ABSWebServiceException
	 */
	public void createNewCharacteristicDesc(final Characteristic characteristic, final CreateOrUpdateFlexFieldRequest.FlexField flexField) throws ABSWebServiceException {
		// Like the template description, only one entry is added, in the session's current
		// language.
		if (flexField.isSetDescription()) { 
			DescriptionObject description = new DescriptionObject();
			description.setDescription(flexField.getDescription());
			description.setLanguage(session.getCurrentLanguage());		
			characteristic.addDescription(description);		
		}
		else {
			throw new ABSWebServiceException("FLX014");
		}
	}
	
	/**
	 * Writes the description object changes to the database.
	 * @param characteristic
	 * @param flexField (XML root element)
	 * @param pdDescriptionObjectCharacteristic
	 * @throws ABSWebServiceException
	 * @throws SQLException
	 */
	public void storeCharacteristicDesc(final Characteristic characteristic, final CreateOrUpdateFlexFieldRequest.FlexField flexField, final DescriptionObjectPDHelper pdDescriptionObjectCharacteristic) throws ABSWebServiceException, SQLException {
		if (flexField.isSetDescription()) { 
				// Stored descriptions are reloaded first. Only the one in the session's language
				// is then overwritten and flagged 'U' before all are written back.
				characteristic.setAllDescriptions(pdDescriptionObjectCharacteristic.loadDescriptions(characteristic.getID()));
			
			for (DescriptionObject descObject:characteristic.getAllDescriptions()) {
				if (descObject.getLanguage().getID() == session.getCurrentLanguage().getID()) {
					descObject.setDescription(flexField.getDescription());
					descObject.setDbFlag('U');
				}
			}	
			pdDescriptionObjectCharacteristic.storeDescriptions(characteristic.getID(), characteristic.getAllDescriptions());
		}
	}
	
	/**
	 * Creates predefinedValue objects for the CharacteristicsPredefValues class and assigns them to
	 * its extension characteristic entity.
	 * @param characteristic
	 * @param flexField (XML root element)
	 * @throws ABSWebServiceException
	 */
	public void createNewCharacteristicPredefValue(final Characteristic characteristic, CreateOrUpdateFlexFieldRequest.FlexField flexField) throws ABSWebServiceException {
		// Sequence numbers start at 1 and follow the order of values in the request.
		int sequence = 1;
		// Any list already on the characteristic is replaced by a fresh one.
		characteristic.setCharacteristicsPredefValues(new ArrayList<>());
		for (CreateOrUpdateFlexFieldRequest.FlexField.PredefinedValues predefinedValues:flexField.getPredefinedValues()) {		
			CharacteristicPredefValue characteristicPredefValue = new CharacteristicPredefValue();
			characteristicPredefValue.setCharacteristic(characteristic);				
			characteristicPredefValue.setStringValue(predefinedValues.getValue());
			// A value is default only when its default is sent as "Y". Nothing in this method
			// limits defaults to one.
			characteristicPredefValue.setDefaultValue((predefinedValues.isSetDefault() && "Y".equals(predefinedValues.getDefault())) ? true : false);
			characteristicPredefValue.setSequenceNumber(sequence++);
			// These values carry only a string, so the number value is cleared.
			characteristicPredefValue.setNumberValue(null);
			characteristic.getCharacteristicsPredefValues().add(characteristicPredefValue);
		}
	}
	
	/**
	 * Compares the predefined values from XML file with CharacteristicsPredefValues objects of the
	 * Characteristic entity object. Writes changes/new PredefValues objects into the database.
	 * If default values are changed some will be reset to non-default. 
	 * @param characteristic
	 * @param flexField (XML root element)
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 */
	public void storeCharacteristicPredefValue(final Characteristic characteristic, final CreateOrUpdateFlexFieldRequest.FlexField flexField) throws ABSWebServiceException, ServerArchipelException {
		boolean isPredefinedValueAlreadyDefined;
		
		CharacteristicPredefValue oldDefaultcharacteristicPredefValue;				
		// A null list is replaced by an empty one so the matching loop and the appends below work.
		if (characteristic.getCharacteristicsPredefValues() == null) {
			characteristic.setCharacteristicsPredefValues(new ArrayList<>());
		}
		
		// New values are numbered after the highest sequence already stored. For example, a stored
		// maximum of 4 gives 5, 6 and so on to new values in request order.
		int nextSequenceNumber = pdCharacteristicPredefValue.getMaxSequenceNumberForCharacteristicID(characteristic.getID()) + 1;
		
		for (CreateOrUpdateFlexFieldRequest.FlexField.PredefinedValues predefinedValues:flexField.getPredefinedValues()) {
			isPredefinedValueAlreadyDefined = false;
			
			// Each requested value is compared with every value on the characteristic. Values
			// already present but absent from the request stay unchanged.
			for (CharacteristicPredefValue characteristicPredefinedValue:characteristic.getCharacteristicsPredefValues()) {
				// An existing value is matched by its string. Its default flag is updated only
				// when the request sets one.
				if (characteristicPredefinedValue.getStringValue().equals(predefinedValues.getValue())) {
					if (predefinedValues.isSetDefault()) {
						characteristicPredefinedValue.setDefaultValue("Y".equals(predefinedValues.getDefault()));
						characteristicPredefinedValue.setDbFlag('U');
					}
					isPredefinedValueAlreadyDefined = true;
				}
			}
			
			// A requested value with no string match is appended as a new row flagged 'I', taking
			// the next sequence number.
			if (!isPredefinedValueAlreadyDefined) {
				CharacteristicPredefValue characteristicPredefValue = new CharacteristicPredefValue();
				characteristicPredefValue.setCharacteristic(characteristic);				
				characteristicPredefValue.setStringValue(predefinedValues.getValue());
				characteristicPredefValue.setDefaultValue((predefinedValues.isSetDefault() && "Y".equals(predefinedValues.getDefault())) ? true : false);
				characteristicPredefValue.setSequenceNumber(nextSequenceNumber++);
				characteristicPredefValue.setNumberValue(null);
				characteristicPredefValue.setDbFlag('I');
				characteristic.getCharacteristicsPredefValues().add(characteristicPredefValue);
			}
		}
		
		// After merging, only the last value marked default in list order keeps that flag, and
		// each earlier default is cleared. For example, with stored A (default) and new B
		// (default), A becomes non-default.
		if (characteristic.getCharacteristicsPredefValues() != null && characteristic.getCharacteristicsPredefValues().size() > 0) {
			oldDefaultcharacteristicPredefValue = null;
			
			for (CharacteristicPredefValue predefinedValues:characteristic.getCharacteristicsPredefValues()) {
				if (predefinedValues.isDefaultValue()) {
					if (oldDefaultcharacteristicPredefValue != null) {
						oldDefaultcharacteristicPredefValue.setDefaultValue(false);
						// A cleared default with a positive ID is flagged 'U'. One without keeps
						// its current flag, such as 'I'.
						if (oldDefaultcharacteristicPredefValue.getID() > 0) {
							oldDefaultcharacteristicPredefValue.setDbFlag('U');
						}								
					}
					oldDefaultcharacteristicPredefValue = predefinedValues;
				}
			}
		}
	}
	
	/**
	 * Creates a Characteristic-TemplateLine line.
	 * @param characteristicsTemplate
	 * @param characteristic (Entity object)
	 * @throws ServerArchipelException
	 */
	private void createNewCharacteristicTempLine(CharacteristicsTemplate characteristicsTemplate, Characteristic characteristic) throws ServerArchipelException {
		// The line is keyed by the characteristic's ID, so the characteristic must be persisted
		// first.
		CharacteristicsTemplateLine characteristicsTemplateLine = new CharacteristicsTemplateLine(characteristic.getID());
		characteristicsTemplateLine.setCharacteristicsTemplate(characteristicsTemplate);				
		
		short maxSeqNumber = pdCharacteristicTemplateLine.getMaxSequenceNumberForCharacteristicTemplateID(characteristicsTemplate.getID());
		characteristicsTemplateLine.setSequenceNumber(++maxSeqNumber);
		pdCharacteristicTemplateLine.create(characteristicsTemplateLine);
	}
	
	/**
	 * Compares given default number values with min/max and decimals values if they match
	 * or are within the set/preset allowed range.
	 * This function throws an exception if a range violation is detected.
	 * @param flexField (XML element)  
	 * @param characteristic (Entity object)
	 * @throws ABSWebServiceException
	 */
	public void checkIfNumberValueMatches(final CreateOrUpdateFlexFieldRequest.FlexField flexField, final Characteristic characteristic) throws ABSWebServiceException {
		// BigDecimal.valueOf goes through Double.toString, and toPlainString avoids exponent
		// notation. Splitting on the dot yields integer and fraction digits: 12.255 gives "12" and
		// "255".
		BigDecimal doubleValue = BigDecimal.valueOf(flexField.getDefaultNumberValue());
		String defNumberValue = doubleValue.toPlainString();
		String[] result = defNumberValue.split("\\.");			
				
		// large values can be printed without a decimal part
		if ((characteristic.getMaxValue() != null && flexField.getDefaultNumberValue() > characteristic.getMaxValue()) || (characteristic.getMinValue() != null && flexField.getDefaultNumberValue() < characteristic.getMinValue()) || (result[0].length() > characteristic.getLength()) || (result.length == 2 && result[1].length() > characteristic.getDecimals())) {
			throw new ABSWebServiceException("FLX005");
		}			
	}
	
	/**
	 * Compares given value against its length and decimals value 
	 * This function throws an exception if a range violation is detected.
	 * @param flexFieldValue
	 * @param characteristic (Entity object)
	 * @throws ABSWebServiceException
	 */
	public void checkIfMinOrMaxNumberValueMatches(final double flexFieldValue, final Characteristic characteristic) throws ABSWebServiceException {
		// Min and max are split into digits the same way as the default. Only length and decimals
		// are compared here, not each other.
		BigDecimal doubleValue = BigDecimal.valueOf(flexFieldValue);
		String defNumberValue = doubleValue.toPlainString();
		String[] result = defNumberValue.split("\\.");			
				
		// Too many integer digits for the length, or fraction digits beyond decimals, give FLX015.
		// For example, 1234.5 fails a length of 3.
		if ((result.length > 0 && result[0].length() > characteristic.getLength()) || (result.length == 2 && result[1].length() > characteristic.getDecimals())) {
			throw new ABSWebServiceException("FLX015");
		}
	}
	
	/**
	 * Sets the given (default) string value to the Entity object if it matches its range.
	 * This function throws an exception if a range violation is detected.
	 * @param defStringValue
	 * @param characteristic
	 * @throws ABSWebServiceException
	 */
	public void checkIfDefaultStringValueMatches(final String defStringValue, final Characteristic characteristic) throws ABSWebServiceException {
		// A null value means nothing to check, and the stored default is left unchanged.
		if (defStringValue == null) {
			return;
		}			
		// The string must fit the characteristic's length and be at most 99 characters. For
		// example, a length of 255 with a 120-character default gives FLX006.
		if ((defStringValue.length() <= characteristic.getLength()) && (defStringValue.length() <= 99)) {
			characteristic.setDefStringValue(defStringValue);		
		}
		else {
			throw new ABSWebServiceException("FLX006");
		}
	}
}
