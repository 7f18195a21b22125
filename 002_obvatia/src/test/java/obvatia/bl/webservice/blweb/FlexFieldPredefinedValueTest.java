package obvatia.bl.webservice.blweb;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.bl.session.AppServer;
import obvatia.webservice.generated.xmlbindings.createorupdateflexfieldrequest.CreateOrUpdateFlexFieldRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CREATEORUPDATEFLEXFIELD update of a flex field's predefined values: a value the field already has,
 * sent again without a Default flag, is kept as it is and not added a second time. The function
 * itself is refused on the test server by its licence check (FLEXFIELDS), so the test runs the
 * step that merges the predefined values. Ids 93500011...
 */
public class FlexFieldPredefinedValueTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void storedValueSentAgainWithoutDefaultIsNotAddedTwice() throws Exception {
        // The characteristic is held only in memory, with RED (id 93500012) already stored at
        // sequence number 1. The list is set before anything is added to it.
        Characteristic characteristic = new Characteristic(93500011L);
        CharacteristicPredefValue red = new CharacteristicPredefValue(93500012L);
        red.setCharacteristic(characteristic);
        red.setStringValue("RED");
        red.setSequenceNumber(1);
        characteristic.setCharacteristicsPredefValues(new ArrayList<>());
        characteristic.getCharacteristicsPredefValues().add(red);
        // The request is unmarshalled from XML as the endpoint receives it. Neither value carries
        // a Default element, and RED is sent again.
        CreateOrUpdateFlexFieldRequest request = (CreateOrUpdateFlexFieldRequest) JAXBContext.newInstance(CreateOrUpdateFlexFieldRequest.class)
                .createUnmarshaller().unmarshal(new StringReader("<CreateOrUpdateFlexFieldRequest><FlexField>"
                        + "<PredefinedValues><Value>RED</Value></PredefinedValues>"
                        + "<PredefinedValues><Value>BLUE</Value></PredefinedValues></FlexField></CreateOrUpdateFlexFieldRequest>"));

        InterfaceBOSCreateOrUpdateFlexField flexField = Main.getBean(InterfaceBOSCreateOrUpdateFlexField.class);
        TestServer.inTransaction(() -> {
            // The request's only FlexField.
            flexField.storeCharacteristicPredefValue(characteristic, request.getFlexField().get(0));
            return null;
        });

        // RED stays the one stored row; only BLUE is new
        assertEquals(2, characteristic.getCharacteristicsPredefValues().size());
        assertEquals("RED", characteristic.getCharacteristicsPredefValues().get(0).getStringValue());
        assertEquals("BLUE", characteristic.getCharacteristicsPredefValues().get(1).getStringValue());
        // 'I' marks BLUE as a row to insert. Only RED was there before the call, so a second RED
        // would make the size 3.
        assertEquals('I', characteristic.getCharacteristicsPredefValues().get(1).getDbFlag());
    }
}
