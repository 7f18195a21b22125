package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessCreateOrUpdateFlexField;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.createorupdateflexfielddatarequest.CreateOrUpdateFlexFieldDataRequest;

import java.math.BigDecimal;
import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSCreateOrUpdateFlexFieldData extends InterfaceBOSGenericFlexField
{
	
	/**
	 * Call the process 		
	 * @throws ServerArchipelException 
	 * @throws ABSWebServiceException 
	 */
	@AbsTransactional(doCommit=true)
	public String processFlexField(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException, ABSWebServiceException 
	{
		initializeWebServiceForUsage(hasFLEXFIELDS, "FLEXFIELDS");
		
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;		
			
		try
		{
			// Only create or update transactions are accepted. The ABSWebServiceException is
			// caught below, so the caller receives ABS006 in the response instead of a thrown
			// exception.
			if(!isCreateOrUpdateModeOnly(header))
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			 
			CreateOrUpdateFlexFieldDataRequest flexFieldDataRequest = (CreateOrUpdateFlexFieldDataRequest) objType;
			processRequest(flexFieldDataRequest);
			// The commit happens only after every validation step and the create or store have
			// succeeded. Any exception rolls back all of it.
			Transaction.commit();		
		}
		catch(ABSWebServiceException wex)
		{
			Transaction.rollback();			
			// The exception message carries the error code, for example FFD005, and the additional
			// message carries the detail.
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch(Exception ex)
		{
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		}
		finally
		{
			//WebServiceLog creation (if requested)
			if(createWebServiceLog && (response == null || response.equals("")))
			{				
				try 
				{ 
					response = ProcessCreateOrUpdateFlexField.convertToXML(null);
				} 
				catch (Exception e) 
				{
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			try
			{
				// This runs on both success and failure. Its exceptions are only logged, so a
				// logging problem never replaces the returned response or the result of the
				// transaction.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);	
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		
		return response;
	}
	
	/**
	 * Processes the request
	 * @param flexFieldRequest
	 * @throws Exception 
	 */
	public void processRequest(CreateOrUpdateFlexFieldDataRequest flexFieldRequest) throws Exception
	{
		//1 Check the existence and the validity of the dialog
		Dialogs dialog = validateDialog(flexFieldRequest.getDialog()); 
		
		//2 Checking of existence or the entity 
		long entityID = validateEntity(dialog, flexFieldRequest.getEntityCode());
		
		//3 Check the existence and the validity of the characteristic from the request
		Characteristic characteristic = validateCharacteristicOfDialog(flexFieldRequest, dialog);
		
		//4 Check if exists dialog flex field request
		DialogFlexFields existingDialogFlexField = retrieveDialogFlexField(dialog.getID(),characteristic.getID(), entityID);
		
		//5 Create or Update dialog flex field 
		if(existingDialogFlexField == null)
			createNewDialogFlexField(characteristic, dialog, entityID, flexFieldRequest.getValue());
		else 			
			updateValueOfDialogFlexField(existingDialogFlexField,characteristic, flexFieldRequest.getValue());
	} 
		
	/**
	 * Validate the characteristic of dialog
	 * @param flexFieldRequest
	 * @param dialog
	 * @return characteristic
	 * @throws ABSWebServiceException
	 */
	private Characteristic validateCharacteristicOfDialog(CreateOrUpdateFlexFieldDataRequest flexFieldRequest, Dialogs dialog)	throws ABSWebServiceException 
	{
		// This calls the inherited lookup by code. This overload adds the missing check (FFD001)
		// and the inactive check (FFD002).
		Characteristic characteristic = validateCharacteristicOfDialog(flexFieldRequest.getFlexFieldsCode(), dialog); 
		if(characteristic!=null)
		{
			if(!characteristic.isActive())
				throw new ABSWebServiceException("FFD002");
		}
		else
			throw new ABSWebServiceException("FFD001");
		return characteristic;
	}
	
	/**
	 * Validates the entity that belongs to the System
	 * @param dialog
	 * @param entityCode
	 * @throws ABSWebServiceException 
	 */
	protected long validateEntity(Dialogs dialog, String entityCode) throws ABSWebServiceException
	{	
		long entityID;
		String tableName = null;
		String fieldName = null;
		Object entityCodeValue = entityCode;
		
		// A dialog code outside these four leaves tableName and fieldName null. The lookup then
		// fails and is reported as FFD003.
		switch(dialog.getCode())
		{
			case "Product": 
				tableName = "Product";
				fieldName = "code";
				break;
			case "Customer":
				tableName = "Customer";
				fieldName = "customernumber";
				try 
				{
					// Customer numbers are numeric, so the code is trimmed and parsed before the
					// lookup. A code that is not a number gives FFD004 instead of a failed lookup.
					entityCodeValue = Long.valueOf(entityCode.trim());
				}
				catch(NumberFormatException nfe) 
				{
					throw new ABSWebServiceException("FFD004");
				}
				
				break;
			case "BusinessUnit":
				tableName = "BusinessUnit";
				fieldName = "code";
				break;
			case "ProductGroup":
				tableName = "ProductGroup";
				fieldName = "code";
				break;	
		}
		
		try {
			entityID = HelperService.getIDByCode(tableName, fieldName, tableName + "_ID", entityCodeValue);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			throw new ABSWebServiceException("FFD003");
		}
		
		return entityID;
	}
	
	/**
	 * Retrieves the dialog flex field with the specified dialog, characteristic and entity
	 * @param dialogID
	 * @param characteristicID
	 * @param entityID
	 * @return foundDialogFlexField
	 * @throws ABSWebServiceException
	 */
	protected DialogFlexFields retrieveDialogFlexField(long dialogID, long characteristicID, long entityID) throws ABSWebServiceException	
	{
		//Variables and Objects
		DialogFlexFields foundDialogFlexField = null;
		//Body
		try 
		{
			foundDialogFlexField = pdDialogFlexFields.loadDialogFlexField(entityID, dialogID, characteristicID);
		} 
		catch (Exception ex) 
		{
			if(ex instanceof ABSWebServiceException)
			{
				throw (ABSWebServiceException)ex;
			}
			if(levelLog != NEVER_LOG)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			//with levelLog 2 other errors are not logged
			throw new ABSWebServiceException("ABS999");
		}
		//Results Return
		return foundDialogFlexField;
	}
	
	/**
 	 * Creates a new DialogFlexField and sets the given value 
	 * @param characteristic 
	 * @param dialog
	 * @param entityID
	 * @param value 
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException 
	 */
	private void createNewDialogFlexField(Characteristic characteristic,Dialogs dialog, long entityID, String value) throws ABSWebServiceException, ServerArchipelException 
	{
		//Objects and Variables
		DialogFlexFields newDialogFlexField;
		FlexObject flexObject;
		//Body
		newDialogFlexField = new DialogFlexFields();
		newDialogFlexField.setCharacteristic(characteristic);
		newDialogFlexField.setDialog(dialog);
		newDialogFlexField.setEntityID(entityID);
		flexObject = validateAndRetrieveDialogFlexFieldValue(value,characteristic);
		newDialogFlexField.setFlexObject(flexObject);
		//Operations Executed		
		pdDialogFlexFields.create(newDialogFlexField); 
	}
 
	/**
	 * Sets the validated value on an existing DialogFlexField and stores it
	 * @param existingDialogFlexField
	 * @param characteristic
	 * @param value
	 * @throws ABSWebServiceException
	 * @throws ServerArchipelException
	 */
	private void updateValueOfDialogFlexField(DialogFlexFields existingDialogFlexField, Characteristic characteristic, String value) throws ABSWebServiceException, ServerArchipelException 
	{
		//Objects and Variables
		FlexObject flexObject;
		//Body
		flexObject = validateAndRetrieveDialogFlexFieldValue(value, characteristic);
		existingDialogFlexField.setFlexObject(flexObject);
		//Operations Executed
		pdDialogFlexFields.store(existingDialogFlexField);
	}
	
	/**
	 * Validation of the value and its different characteristics
	 * @param value
	 * @param characteristic
	 * @return
	 * @throws ABSWebServiceException
	 */
	private FlexObject validateAndRetrieveDialogFlexFieldValue(String value, Characteristic characteristic) throws ABSWebServiceException   
	{
		int typeID = characteristic.getDatatype();
	
		switch(typeID)
		{
			case 1:
				return validateDataTypeNumberAndRestrictions(value, characteristic);
			case 2:
				return validateDataTypeStringAndRestrictions(value, characteristic);
			case 3:
				return validateDataTypeDateAndRestrictions(value, characteristic);
			case 5:
				return validateDataTypePredefinedValueAndRestrictions(value, characteristic);
			default:
				// Any datatype other than 1, 2, 3 or 5 yields a null FlexObject, which is stored
				// on the record without any error.
				return null;
		}
	}
	
	/**
	 * Create FlexObject for CreateOrUpdate XML FlexFields
	 * @param characteristic
	 * @param value 
	 * @return
	 */
	private FlexObject createFlexObject(Characteristic characteristic, Object value)  
	{		
		FlexObject flexObject = new FlexObject();
		flexObject.setDatatype(characteristic.getDatatype());
		flexObject.setValue(value);
		return flexObject;
	}
	
	/**
	 * Validate dataType number and the characteristic properties and restrictions
	 * @param value
	 * @param characteristic
	 * @return flexObject
	 * @throws ABSWebServiceException
	 */
	private FlexObject validateDataTypeNumberAndRestrictions(String value, Characteristic characteristic) throws ABSWebServiceException 
	{		
		//Objects
		double valueDouble = 0.0;
		//Body
		try 
		{
			// A null value fails here with a NullPointerException, not FFD004. The outer handler
			// turns it into a generic "Error" response.
			valueDouble = Double.parseDouble(value.trim());
		}
		catch(NumberFormatException nfe) 
		{
			throw new ABSWebServiceException("FFD004");
		}
		// BigDecimal.valueOf goes through Double.toString, so a large whole number can lose its ".0"
		// and result then has no second element for the decimals check.
		BigDecimal doubleValue = BigDecimal.valueOf(valueDouble);
		String defNumberValue = doubleValue.toPlainString();
		// Splits the plain form at the decimal point. Example: 12.5 gives "12" and "5"; 100.0
		// gives "100" and "0". The plain form keeps large values out of exponent notation.
		String[] result = defNumberValue.split("\\."); 
		//***MAX VALUE***
		if(characteristic.getMaxValue() != null && valueDouble > characteristic.getMaxValue())
			throw new ABSWebServiceException("FFD005");
		//***MIN VALUE***
		if((characteristic.getMinValue() != null) && (valueDouble < characteristic.getMinValue()))	
			throw new ABSWebServiceException("FFD005");
		//***LENGTH***
		if (result[0].length() > characteristic.getLength())
			throw new ABSWebServiceException("FFD005");
		//***DECIMALS***
		if(characteristic.getDecimals() > 0 && result.length > 1 && result[1].length() > characteristic.getDecimals())
			throw new ABSWebServiceException("FFD005");
		//Create FlexObject
		return createFlexObject(characteristic, valueDouble);
	}
	
	/**
	 * Validate dataType string and the characteristic properties and restrictions
	 * @param stringValue
	 * @param characteristic
	 * @return flexObject
	 * @throws ABSWebServiceException
	 */
	private FlexObject validateDataTypeStringAndRestrictions(String stringValue, Characteristic characteristic) throws ABSWebServiceException 
	{	
		//Check Length
		if((stringValue==null) || (stringValue.length() > characteristic.getLength()))
			throw new ABSWebServiceException("FFD005");
		
		//Create FlexObject
		FlexObject flexObject = createFlexObject(characteristic, stringValue); 
		return flexObject;
	}
	
	/**
	 * Validate date and the characteristic properties and restrictions
	 * @param dateValue
	 * @param characteristic
	 * @return flexObject
	 *@throws ABSWebServiceException
	 */
	private FlexObject validateDataTypeDateAndRestrictions(String dateValue, Characteristic characteristic) throws ABSWebServiceException 
	{	
	//errorHandled by exception throw 
		//Variables
		Date date;
		//Body
		//Parse date
		date = ABSUtil.getDate(dateValue, "yyyy-MM-dd");
		if(date == null)
			//Incorrect Date
			throw new ABSWebServiceException("FFD004");
		//Create Flex Object
		FlexObject flexObject = createFlexObject(characteristic, date);
		return flexObject;
	}
	
	/**
	 * Validate predefinedValue and the characteristic properties and restrictions
	 * @param value
	 * @param characteristic
	 * @return flexObject
	 * @throws ABSWebServiceException
	 */
	private FlexObject validateDataTypePredefinedValueAndRestrictions(String value, Characteristic characteristic) throws ABSWebServiceException
	{		
		//Objects and Variables
		FlexObject flexObject = null;
		//Body
		if(characteristic.getCharacteristicsPredefValues() == null ||
		   characteristic.getCharacteristicsPredefValues().isEmpty()) //No predefValue for this characteristic
			throw new ABSWebServiceException("FFD005");
		for(CharacteristicPredefValue predefValue : characteristic.getCharacteristicsPredefValues())
		{
			// A later match replaces an earlier one, so when string values repeat, the last
			// matching entry is stored. The comparison is case sensitive, and a null request value
			// never matches.
			if(predefValue.getStringValue().equals(value)) 
				flexObject = createFlexObject(characteristic, predefValue);
		} 
		//Throw exception if no predefined value matched
		if(flexObject == null)
			throw new ABSWebServiceException("FFD005");
		return  flexObject;
	} 
}
