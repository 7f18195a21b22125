// XML binding for the PickingAssistantSettingsResponse element.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PickingAssistantSettingsResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "plant", "settings", "stockRoomAreas", "stockrooms" })
@XmlRootElement(name = "PickingAssistantSettingsResponse")
public class PickingAssistantSettingsResponse {

    // JAXB writes these fields in propOrder: Plant, Settings, StockRoomAreas, then Stockrooms.
    // That order holds no matter which setter runs first.
    @XmlElement(name = "Plant")
    protected PlantType plant;
    @XmlElement(name = "Settings")
    protected PickingAssistantSettingsType settings;
    @XmlElement(name = "StockRoomAreas")
    protected StockRoomAreasType stockRoomAreas;
    @XmlElement(name = "Stockrooms")
    protected StockroomsType stockrooms;

    /**
     * @param value the Plant element
     */
    public void setPlant(PlantType value) {
        // A null value drops the element from the marshalled response.
        this.plant = value;
    }

    /**
     * @param value the Settings element
     */
    public void setSettings(PickingAssistantSettingsType value) {
        this.settings = value;
    }

    /**
     * @param value the StockRoomAreas element
     */
    public void setStockRoomAreas(StockRoomAreasType value) {
        this.stockRoomAreas = value;
    }

    /**
     * @param value the Stockrooms element
     */
    public void setStockrooms(StockroomsType value) {
        this.stockrooms = value;
    }
}
