// XML binding for the TransferSoilType element.

package obvatia.webservice.generated.xmlbindings.transfersoilrequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.TimeType;

/**
 * Java binding of the TransferSoilType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "abUsedCount", "currentDate", "currentTime", "custID", "deeDeliverySchemeID", "delPointID", "delayedEvenExchangeValue", "distrPointID", "finMethodID", "keyPadCount", "lichtFrameCount", "plpcid", "plpdid", "prodID", "sizeDefID", "systemUserID", "typeOfMerchandiseValue" })
public class TransferSoilType {

    // The counts are BigInteger with no upper bound, and their getters return null when absent.
    // The IDs below are Long and read as 0 when absent.
    @XmlElement(name = "AbUsedCount")
    protected BigInteger abUsedCount;
    @XmlElement(name = "CurrentDate")
    protected DateTimeStamp currentDate;
    @XmlElement(name = "CurrentTime")
    protected TimeType currentTime;
    @XmlElement(name = "CustID")
    protected Long custID;
    @XmlElement(name = "DeeDeliverySchemeID")
    protected Long deeDeliverySchemeID;
    @XmlElement(name = "DelPointID")
    protected Long delPointID;
    @XmlElement(name = "DelayedEvenExchangeValue")
    protected Integer delayedEvenExchangeValue;
    @XmlElement(name = "DistrPointID")
    protected Long distrPointID;
    @XmlElement(name = "FinMethodID")
    protected Long finMethodID;
    @XmlElement(name = "KeyPadCount")
    protected BigInteger keyPadCount;
    @XmlElement(name = "LichtFrameCount")
    protected BigInteger lichtFrameCount;
    // propOrder names the field (plpcid), not the element (PLPCID); keep both in step when
    // renaming.
    @XmlElement(name = "PLPCID")
    protected Long plpcid;
    @XmlElement(name = "PLPDID")
    protected Long plpdid;
    @XmlElement(name = "ProdID")
    protected Long prodID;
    @XmlElement(name = "SizeDefID")
    protected Long sizeDefID;
    @XmlElement(name = "SystemUserID")
    protected Long systemUserID;
    @XmlElement(name = "TypeOfMerchandiseValue")
    protected Integer typeOfMerchandiseValue;

    /**
     * @return the AbUsedCount element
     */
    public BigInteger getAbUsedCount() {
        // Null when the element is absent; check it before doing arithmetic on it.
        return abUsedCount;
    }

    /**
     * @return the CurrentDate element
     */
    public DateTimeStamp getCurrentDate() {
        // Null when the element is absent.
        return currentDate;
    }

    /**
     * @return the CurrentTime element
     */
    public TimeType getCurrentTime() {
        return currentTime;
    }

    /**
     * @return the CustID element, or 0 when it is absent
     */
    public long getCustID() {
        // This class has no isSet methods, so an absent CustID and a sent 0 cannot be told apart
        // through the getters. The same holds for every ID getter below.
        if (custID == null) {
            return 0;
        }
        return custID;
    }

    /**
     * @return the DeeDeliverySchemeID element, or 0 when it is absent
     */
    public long getDeeDeliverySchemeID() {
        if (deeDeliverySchemeID == null) {
            return 0;
        }
        return deeDeliverySchemeID;
    }

    /**
     * @return the DelPointID element, or 0 when it is absent
     */
    public long getDelPointID() {
        if (delPointID == null) {
            return 0;
        }
        return delPointID;
    }

    /**
     * @return the DelayedEvenExchangeValue element, or 0 when it is absent
     */
    public int getDelayedEvenExchangeValue() {
        // Integer values read as 0 when absent, like the IDs.
        if (delayedEvenExchangeValue == null) {
            return 0;
        }
        return delayedEvenExchangeValue;
    }

    /**
     * @return the DistrPointID element, or 0 when it is absent
     */
    public long getDistrPointID() {
        if (distrPointID == null) {
            return 0;
        }
        return distrPointID;
    }

    /**
     * @return the FinMethodID element, or 0 when it is absent
     */
    public long getFinMethodID() {
        if (finMethodID == null) {
            return 0;
        }
        return finMethodID;
    }

    /**
     * @return the KeyPadCount element
     */
    public BigInteger getKeyPadCount() {
        // Null when absent, like AbUsedCount.
        return keyPadCount;
    }

    /**
     * @return the LichtFrameCount element
     */
    public BigInteger getLichtFrameCount() {
        return lichtFrameCount;
    }

    /**
     * @return the PLPCID element, or 0 when it is absent
     */
    public long getPLPCID() {
        // The getter keeps the element's capitals while the field is lower case. JAXB does not use
        // the getter, since access is by field.
        if (plpcid == null) {
            return 0;
        }
        return plpcid;
    }

    /**
     * @return the PLPDID element, or 0 when it is absent
     */
    public long getPLPDID() {
        if (plpdid == null) {
            return 0;
        }
        return plpdid;
    }

    /**
     * @return the ProdID element, or 0 when it is absent
     */
    public long getProdID() {
        if (prodID == null) {
            return 0;
        }
        return prodID;
    }

    /**
     * @return the SizeDefID element, or 0 when it is absent
     */
    public long getSizeDefID() {
        if (sizeDefID == null) {
            return 0;
        }
        return sizeDefID;
    }

    /**
     * @return the SystemUserID element, or 0 when it is absent
     */
    public long getSystemUserID() {
        if (systemUserID == null) {
            return 0;
        }
        return systemUserID;
    }

    /**
     * @return the TypeOfMerchandiseValue element, or 0 when it is absent
     */
    public int getTypeOfMerchandiseValue() {
        if (typeOfMerchandiseValue == null) {
            return 0;
        }
        return typeOfMerchandiseValue;
    }
}
