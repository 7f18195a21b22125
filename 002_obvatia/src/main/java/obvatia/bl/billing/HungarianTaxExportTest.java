/*
 * Tests the tax-export credentials for the current business unit's plant by asking the REST tax
 * client for a token. It then builds a localized success or failure message, writes it to the
 * database and returns it. The plant code is put into the settings before the client is built from
 * them. Whatever the token call does, the settings' request sequence number is stored afterwards
 * through updatereqSeqNoINDB, which is reached via self(this) and has REQUIRES_NEW propagation.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.IPDPlantTaxExportSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.ws.taxhu.clientrestws.RestClientTaxHU;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class HungarianTaxExportTest implements MethodObject{

    /**
     * Read once when the instance is created; with prototype scope, each new instance takes the
     * session that is current at that moment.
     */
    private Session session = AppServer.getCurrentSession();

    private IPDPlantTaxExportSettings pdPlantTaxExportSettings;

    @AbsTransactional(doCommit = true)
    public String testToken(PlantTaxExportSettings plantTaxExportSettings) throws ServerArchipelException {

        ABSResourceBundle res = ABSResourceBundle
                .getBundle(
                        "HungarianTaxExport_Res"
                        , ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        Plant plant = session.getCurrentBusinessUnit().getPlant();
        plantTaxExportSettings.setPlantCode(plant.getCode());
        RestClientTaxHU wsClient = new RestClientTaxHU(plantTaxExportSettings, plant);
        String message = "";
        try
        {
            HuTaxToken token = wsClient.getToken();
            // A token without a decoded value counts as a failed test, and its error code and
            // message are appended to the localized text.
            if (token.getDecodedToken() != null)
            {
                message = res.getString("msgCredentialsSuccessfullTested");
                ExceptionHandlerServer.writeMessageToDatabase(1,
                        session.getSysUserProfile().getName(),
                        message, null, null, null);
            }
            else
            {
                message = res.getString("msgCredentialsTestFailed") + " " + token.getErrorCode() + " " + token.getMessage();
                ExceptionHandlerServer.writeMessageToDatabase(3,
                        session.getSysUserProfile().getName(),
                        message, null, null, null);
            }
        }
        catch (Exception e)
        {
            message = res.getString("msgUnableTOGetToken") + " " + e.getMessage();
            ExceptionHandlerServer.writeMessageToDatabase(3,
                    session.getSysUserProfile().getName(),
                    message, null, null, null);
            // The finally block below still runs before this return, so the sequence number is
            // stored on this path too.
            return message;
        }
        finally
        {
            self(this).updatereqSeqNoINDB(plantTaxExportSettings);
        }
        return message;
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updatereqSeqNoINDB(PlantTaxExportSettings plantTaxExportSettings) throws ServerArchipelException {
        // Writes the settings' request sequence number to the row that has the settings' ID.
        pdPlantTaxExportSettings.updateReqSeqNo(plantTaxExportSettings.getRequestSequenceNR(), plantTaxExportSettings.getID());
    }
}
