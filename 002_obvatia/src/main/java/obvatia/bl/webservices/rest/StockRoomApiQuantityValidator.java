/*
 * Validates stock room API requests by resolving submitted codes to database IDs and checking
 * business rules, and throws RestValidationException with an HTTP status and a localized message
 * at the first failed check. Several checks depend on earlier ones: location lookup and the rights
 * check need the ID from getStockRoomID, and checkExistsProductSize needs the IDs from
 * getProductID and getSizeDefinitionID. Message lookup and the rights check both read the current
 * session from AppServer, so a session must be active whenever a check can fail.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDBusinessUnitPerUserGroup;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup from the Spring context its own instance; the class holds no
 * state besides its injected data-access fields.
 */
@Service
@Scope("prototype")
public class StockRoomApiQuantityValidator implements MethodObject {

	@Autowired
	private IPDStockRoom pdStockRoom;

	@Autowired
	private IPDStockRoomLocation pdStockRoomLocation;

	@Autowired
	private IPDProduct pdProduct;

	@Autowired
	private IPDSizeDefinition pdSizeDefinition;

	@Autowired
	private IPDProductSize pdProductSize;

	@Autowired
	private IPDQualityGrade pdQualityGrade;

	@Autowired
	private IPDReasonCode pdReasonCode;

	@Autowired
	private IPDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;

	/**
	 * The data layer signals an unknown code with a negative ID, which becomes a 400 error; an ID
	 * of 0 passes.
	 */
	public long getStockRoomID(String stockRoomCode) throws ServerArchipelException {
		long stockRoomID = pdStockRoom.getStockRoomByCode(stockRoomCode);

		if (stockRoomID < 0) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgStockRoomDoesNotExist"));
		}
		return stockRoomID;
	}

	/**
	 * Finds the business unit that manages the stock room and requires it to be assigned to the
	 * current session's user; unlike the lookup checks, failure here gives 403.
	 */
	public void checkStockRoomUserRights(long stockRoomID) throws ServerArchipelException {
		DTOBusinessUnit stockRoomBU = pdStockRoom.getManagedByBUForStockRoom(stockRoomID);

		boolean isBusinessUnitDefined = pdBusinessUnitPerUserGroup
				.isBusinessUnitDefinedForUser(getCurrentSession().getSysUserProfile().getID(), stockRoomBU.getID());

		if (!isBusinessUnitDefined) {
			throw new RestValidationException(RestApiStatusCode.FORBIDDEN,
					getMessageFromResourceBundle("msgUserNotAllowedToPerformStockRoomTransactions"));
		}
	}

	/**
	 * A location is identified by row, location and area within one stock room, so stockRoomID
	 * must be resolved first; a null result becomes 400, otherwise the location's own ID is
	 * returned.
	 */
	public long getStockRoomLocation(long stockRoomID, String stockroomRow, String stockroomLocation,
			String stockroomArea) throws ServerArchipelException {
		StockRoomLocation stockRoomLocation = pdStockRoomLocation.getStockRoomLocation(stockRoomID, stockroomRow,
				stockroomLocation, stockroomArea);

		if (stockRoomLocation == null) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgStockRoomLocationDoesNotExist"));
		}
		return stockRoomLocation.getID();
	}

	public long getProductID(String productCode) throws ServerArchipelException {
		long productID = pdProduct.getProductByCode(productCode);

		if (productID < 0) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgProductDoesNotExist"));
		}
		return productID;
	}

	/**
	 * Only products flagged to record passive stock pass; the ID must already be resolved by
	 * getProductID.
	 */
	public void checkProductRecordPassiveStock(long productID) throws ServerArchipelException {
		boolean recordPassiveStock = pdProduct.isRecordPassiveStock(productID);

		if (!recordPassiveStock) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgProductNotRecordPassiveStock"));
		}
	}

	public long getSizeDefinitionID(String sizeCode) throws ServerArchipelException {
		long sizeDefinitionID = pdSizeDefinition.getSizeDefinitionByCode(sizeCode);

		if (sizeDefinitionID < 0) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgSizeDoesNotExist"));
		}
		return sizeDefinitionID;
	}

	/**
	 * A product and a size that each exist can still fail here when that size is not defined for
	 * that product.
	 */
	public void checkExistsProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		ProductSize productSize = pdProductSize.getProductSize(productID, sizeDefinitionID);

		if (productSize == null) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgProductSizeDoesNotExist"));
		}
	}

	public long getQualityGradeID(String qualityGradeCode) throws ServerArchipelException {
		long qualityGradeID = pdQualityGrade.getQualityGradeByCode(qualityGradeCode);

		if (qualityGradeID < 0) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgQualityGradeDoesNotExist"));
		}
		return qualityGradeID;
	}

	/**
	 * Takes no input because the data layer picks the reason code for stock inventory
	 * transactions; a negative result means none was found and is reported as 400.
	 */
	public long getReasonCodeIDForStockInventory() throws ServerArchipelException {
		long reasonCodeID = pdReasonCode.getReasonCodeIDForStockInventoryTransaction();

		if (reasonCodeID < 0) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgReasonCodeDoesNotExist"));
		}
		return reasonCodeID;
	}

	/**
	 * The upper bound is inclusive: 99999 passes and 100000 fails. Negative values pass here and
	 * are rejected only by checkNegativeStockQuantity, so both must be called to enforce 0 to
	 * 99999.
	 */
	public void checkStockQuantity(long stockQuantityNew) throws ServerArchipelException {
		if (stockQuantityNew > 99999) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgOutOfRangeStockQuantity"));
		}
	}

	public void checkNegativeStockQuantity(long stockQuantityNew) throws ServerArchipelException {
		if (stockQuantityNew < 0) {
			throw new RestValidationException(RestApiStatusCode.BAD_REQUEST,
					getMessageFromResourceBundle("msgNegativeStockQuantity"));
		}
	}

	/**
	 * The locale comes from the current session's language code, and the text from the
	 * StockRoomApi_Res bundle. ResourceBundle.getString throws MissingResourceException for an
	 * absent key, so every key used above must exist in that bundle.
	 */
	public String getMessageFromResourceBundle(String key) {
		java.util.Locale appLocale = obvatia.util.ABSUtil
				.getLocale(AppServer.getCurrentSession().getCurrentLanguage().getCode());
		ResourceBundle textMessages = ABSResourceBundle.getBundle("StockRoomApi_Res", appLocale);
		return textMessages.getString(key);
	}

	/**
	 * checkStockRoomUserRights takes the user ID from this session.
	 */
	public Session getCurrentSession() {
		return AppServer.getCurrentSession();
	}

}
