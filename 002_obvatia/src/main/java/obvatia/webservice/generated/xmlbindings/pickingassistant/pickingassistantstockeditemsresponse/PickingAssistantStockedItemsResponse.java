// XML binding for the PickingAssistantStockedItemsResponse element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantstockeditemsresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantStockedItemsResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "areaCode", "locationCode", "moveItemLines", "rowCode", "stockroomLocationUniqueID" })
@XmlRootElement(name = "PickingAssistantStockedItemsResponse")
public class PickingAssistantStockedItemsResponse {

    // This is the response root element. Fields left null are omitted when marshalled, so only
    // values set through these setters appear.
    @XmlElement(name = "AreaCode")
    protected String areaCode;
    @XmlElement(name = "LocationCode")
    protected String locationCode;
    @XmlElement(name = "MoveItemLines")
    protected PickingAssistantMoveItemLinesType moveItemLines;
    @XmlElement(name = "RowCode")
    protected String rowCode;
    // The value is kept as a String and written as given, with no numeric conversion.
    @XmlElement(name = "StockroomLocationUniqueID")
    protected String stockroomLocationUniqueID;

    /**
     * @param value the AreaCode element
     */
    public void setAreaCode(String value) {
        this.areaCode = value;
    }

    /**
     * @param value the LocationCode element
     */
    public void setLocationCode(String value) {
        this.locationCode = value;
    }

    /**
     * @param value the MoveItemLines element
     */
    public void setMoveItemLines(PickingAssistantMoveItemLinesType value) {
        // The reference is stored, so lines added to value afterwards still appear when this
        // response is marshalled.
        this.moveItemLines = value;
    }

    /**
     * @param value the RowCode element
     */
    public void setRowCode(String value) {
        this.rowCode = value;
    }

    /**
     * @param value the StockroomLocationUniqueID element
     */
    public void setStockroomLocationUniqueID(String value) {
        this.stockroomLocationUniqueID = value;
    }
}
