// XML binding for the RouteStopTimeRequest element.

package obvatia.webservice.generated.xmlbindings.routestoptimerequest;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;



/**
 * Java binding of the RouteStopTimeRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "closingHours", "customerNumber", "dayNumber", "deliveryPointCode", "openingHours", "plantCode", "routeNumber", "serviceMinutes", "stopNumber", "travelMinutes" })
@XmlRootElement(name = "RouteStopTimeRequest")
public class RouteStopTimeRequest {

    // XmlSchemaType forces xs:dateTime, so both hours carry a full date and time, not a bare time
    // of day.
    @XmlElement(name = "ClosingHours")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar closingHours;
    // Wrapper types keep an absent element apart from 0. The primitive getters below lose that
    // difference, so use the isSet methods where 0 could be a real value.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DayNumber")
    protected Integer dayNumber;
    @XmlElement(name = "DeliveryPointCode")
    protected String deliveryPointCode;
    @XmlElement(name = "OpeningHours")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar openingHours;
    @XmlElement(name = "PlantCode")
    protected String plantCode;
    @XmlElement(name = "RouteNumber")
    protected Long routeNumber;
    // Duration follows xs:duration despite the field name: 15 minutes is written PT15M.
    // Duration.getMinutes alone returns only the minutes field, so PT1H30M gives 30, not 90.
    @XmlElement(name = "ServiceMinutes")
    protected Duration serviceMinutes;
    @XmlElement(name = "StopNumber")
    protected BigInteger stopNumber;
    @XmlElement(name = "TravelMinutes")
    protected Duration travelMinutes;

    /**
     * @return the ClosingHours element
     */
    public XMLGregorianCalendar getClosingHours() {
        return closingHours;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // The null check is required because returning the Long unboxes it, and unboxing null
        // throws NullPointerException.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DayNumber element, or 0 when it is absent
     */
    public int getDayNumber() {
        // An absent DayNumber and an explicit 0 both read as 0 here. No isSet method covers
        // DayNumber, so callers cannot tell them apart.
        if (dayNumber == null) {
            return 0;
        }
        return dayNumber;
    }

    /**
     * @return the DeliveryPointCode element
     */
    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }

    /**
     * @return the OpeningHours element
     */
    public XMLGregorianCalendar getOpeningHours() {
        return openingHours;
    }

    /**
     * @return the PlantCode element
     */
    public String getPlantCode() {
        return plantCode;
    }

    /**
     * @return the RouteNumber element, or 0 when it is absent
     */
    public long getRouteNumber() {
        // An absent RouteNumber and an explicit 0 both read as 0, and no isSet method covers
        // RouteNumber.
        if (routeNumber == null) {
            return 0;
        }
        return routeNumber;
    }

    /**
     * @return the ServiceMinutes element
     */
    public Duration getServiceMinutes() {
        return serviceMinutes;
    }

    /**
     * @return the StopNumber element
     */
    public BigInteger getStopNumber() {
        return stopNumber;
    }

    /**
     * @return the TravelMinutes element
     */
    public Duration getTravelMinutes() {
        return travelMinutes;
    }

    /**
     * @return true if the ClosingHours element is present
     */
    public boolean isSetClosingHours() {
        return (this.closingHours != null);
    }

    /**
     * @return true if the CustomerNumber element is present
     */
    public boolean isSetCustomerNumber() {
        return (this.customerNumber != null);
    }

    /**
     * @return true if the DeliveryPointCode element is present
     */
    public boolean isSetDeliveryPointCode() {
        return (this.deliveryPointCode != null);
    }

    /**
     * @return true if the OpeningHours element is present
     */
    public boolean isSetOpeningHours() {
        return (this.openingHours != null);
    }

    /**
     * @return true if the ServiceMinutes element is present
     */
    public boolean isSetServiceMinutes() {
        return (this.serviceMinutes != null);
    }

    /**
     * @return true if the StopNumber element is present
     */
    public boolean isSetStopNumber() {
        return (this.stopNumber != null);
    }

    /**
     * @return true if the TravelMinutes element is present
     */
    public boolean isSetTravelMinutes() {
        return (this.travelMinutes != null);
    }
}
