// XML binding: object factory of the pickingassistantsettingsresponse binding classes.

package obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsresponse;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Every class reachable from the response has a create method here, including the nested SA and
 * Stock types.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Creates the factory for the classes of package pickingassistantsettingsresponse.
     */
    public ObjectFactory() {
    }

    /**
     * @return a new, empty PickingAssistantSettingsResponse
     */
    public PickingAssistantSettingsResponse createPickingAssistantSettingsResponse() {
        return new PickingAssistantSettingsResponse();
    }

    /**
     * @return a new, empty PickingAssistantSettingsType
     */
    public PickingAssistantSettingsType createPickingAssistantSettingsType() {
        return new PickingAssistantSettingsType();
    }

    /**
     * @return a new, empty PlantType
     */
    public PlantType createPlantType() {
        return new PlantType();
    }

    /**
     * @return a new, empty StockRoomAreasType
     */
    public StockRoomAreasType createStockRoomAreasType() {
        return new StockRoomAreasType();
    }

    /**
     * @return a new, empty StockRoomAreasType.SA
     */
    public StockRoomAreasType.SA createStockRoomAreasTypeSA() {
        // SA and Stock are static nested classes, so they are created without an instance of the
        // enclosing type.
        return new StockRoomAreasType.SA();
    }

    /**
     * @return a new, empty StockroomsType
     */
    public StockroomsType createStockroomsType() {
        return new StockroomsType();
    }

    /**
     * @return a new, empty StockroomsType.Stock
     */
    public StockroomsType.Stock createStockroomsTypeStock() {
        return new StockroomsType.Stock();
    }
}
