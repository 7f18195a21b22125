package obvatia.bl;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.util.HashMap;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Spring service that forwards lookups and column updates to the application-server data layer.
 * The static overloads fetch that layer from the Spring context, so they work without an injected
 * instance.
 */
@Service
public class HelperService extends GenericService {

    private transient IPDApplicationServer pdApplicationServer;
    private transient IPDWorkstation pdWorkstation;
    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDPlant pdPlant;
    private transient IPDLanguage pdLanguage;


    public int updateColumns(String tableName, String idFieldName, long id, HashMap updatableFieldsHM) throws ServerArchipelException {
        return pdApplicationServer.updateColumns(tableName, idFieldName, id, updatableFieldsHM);
    }

    public long getIDByCode(String tableName, String idFieldName, int pairs,
                            String[] fieldNames, Object[] values, boolean servweb) throws ServerArchipelException {
        return pdApplicationServer.getIDByCode(tableName, idFieldName, pairs, fieldNames, values, servweb);
    }

    public long getFirstID(String tableName, String idFieldName) throws ServerArchipelException {
        return getFirstID(tableName, idFieldName, null, null);
    }

    /**
     * A null field name and value, as passed by the two-argument overload, means no filter on a
     * second column.
     */
    public long getFirstID(String tableName, String idFieldName, String fieldName, Object value) throws ServerArchipelException {
        return pdApplicationServer.getFirstID(tableName, idFieldName, fieldName, value);
    }

    /**
     * get the ID of an Object by its Code
     *
     * @param tableName   Database table name
     * @param fieldName   Key field name to check
     * @param idFieldName Primary key field name
     * @param value       Key value to check
     * @return long object ID
     * @throws ServerArchipelException error
     */
    public static long getIDByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException {
        // Wraps the single key column in one-element arrays so that every arity ends in the same
        // array-based lookup.
        String[] fieldNames = {fieldName};
        Object[] values = {value};
        return getIDByCode(tableName, idFieldName, 1, fieldNames, values);
    }

    /**
     * get the ID of an Object by its Code
     *
     * @param tableName   Database table name
     * @param fieldName1  Key field name to check
     * @param value1      Key value 1 of object
     * @param fieldName2  Key field name to check
     * @param value2      Key value 2 of object
     * @param idFieldName Primary key field name
     * @return long object ID
     * @throws ServerArchipelException ServerArchipelException
     */
    public static long getIDByCode(String tableName, String idFieldName, String fieldName1, Object value1,
                                   String fieldName2, Object value2) throws ServerArchipelException {
        String[] fieldNames = {fieldName1, fieldName2};
        Object[] values = {value1, value2};
        return getIDByCode(tableName, idFieldName, 2, fieldNames, values);
    }


    /**
     * get the ID of an Object by its Code
     *
     * @param tableName   Database table name
     * @param fieldName1  Key field name to check
     * @param value1      Key value 1 of object
     * @param fieldName2  Key field name to check
     * @param value2      Key value 2 of object
     * @param fieldName3  Key field name to check
     * @param value3      Key value 3 of object
     * @param idFieldName Primary key field name
     * @return long object ID
     * @throws ServerArchipelException ServerArchipelException
     */
    public static long getIDByCode(String tableName, String idFieldName, String fieldName1, Object value1,
                                   String fieldName2, Object value2, String fieldName3, Object value3) throws ServerArchipelException {
        String[] fieldNames = {fieldName1, fieldName2, fieldName3};
        Object[] values = {value1, value2, value3};
        return getIDByCode(tableName, idFieldName, 3, fieldNames, values);
    }


    /**
     * Pairs gives how many entries of fieldNames and values are used, so both arrays need at least
     * that many elements. The web-server flag is always false on this path.
     */
    public static long getIDByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values)
            throws ServerArchipelException {
        // Looked up by the concrete class on every call, because a static method cannot use the
        // injected field.
        IPDApplicationServer pdApplicationServer = Main.getBean(PDApplicationServer.class);
        return pdApplicationServer.getIDByCode(tableName, idFieldName, pairs, fieldNames, values, false);
    }

    public static Object getObjectByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values)
            throws ServerArchipelException {
        IPDApplicationServer pdApplicationServer = Main.getBean(PDApplicationServer.class);
        return pdApplicationServer.getObjectByCode(tableName, idFieldName, pairs, fieldNames, values);
    }

    /**
     * Typed variant that passes the expected class down, so callers receive T without a cast.
     */
    public static <T> T getObjectByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values, Class<T> classType)
            throws ServerArchipelException {
        IPDApplicationServer pdApplicationServer = Main.getBean(PDApplicationServer.class);
        return pdApplicationServer.getObjectByCode(tableName, idFieldName, pairs, fieldNames, values, classType);
    }


    /**
     * Returns the plant's EXPORTCHARSET setting, or 0 when any lookup throws
     * ServerArchipelException.
     */
    public int getExportCharset(Session session, Plant plant) {
        int chset = 0;
        try {
            // With no business unit on the session, one is built from the workstation's unit and
            // stored on the session. Later calls then skip this loading.
            if (session.getCurrentBusinessUnit() == null) {
                Workstation workstation = (Workstation) pdWorkstation.getWorkstation(session.getWorkstation().getCode(), false);
                BusinessUnit businessunit = new BusinessUnit(workstation.getBusinessUnit().getID());

                pdBusinessUnit.load(businessunit);
                // The given plant is loaded and attached in place of the unit's own plant, so the
                // setting is read from this plant.
                pdPlant.load(plant);
                businessunit.setPlant(plant);

                // Reloads the plant's language by ID so the session's plant carries a fully loaded
                // language.
                Language language = new Language(businessunit.getPlant().getLanguage().getID());
                pdLanguage.load(language);
                businessunit.getPlant().setLanguage(language);

                session.setBusinessUnit(businessunit);
            }
            chset = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (ServerArchipelException ex) {
            chset = 0;
        }
        return chset;
    }

    /**
     * get the ID of an Object by its Code
     *
     * @param tableName   Database table name
     * @param fieldName   Key field name to check
     * @param idFieldName Primary key field name
     * @param value       Key value to check
     * @return long object ID
     * @throws ServerArchipelException error
     */
    public long getIdByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException {
        String[] fieldNames = {fieldName};
        Object[] values = {value};
        return pdApplicationServer.getIdByCode(tableName, idFieldName, 1, fieldNames, values);
    }

    /**
     * Relies on the naming rule that a table marks its default row with DEFAULT<table> = 'Y' and
     * has the key <table>_ID. For example, PLANT reads DEFAULTPLANT and PLANT_ID.
     */
    public long getDefaultForTable(String table, Locale locale) throws ServerArchipelException {
        long objectID = 0;
        try {
            objectID = getIdByCode(table, "DEFAULT" + table, table + "_ID", "Y");
        } catch (ExhaustedResultSetException sae) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
            throw new ServerArchipelException(res.getString("msgDefault_for") + " " + table + " " + res.getString("msgnot_found_1"), sae.getMessage());
        }
        return objectID;
    }

    public long getDefaultPlantDepartmentID(Plant plant, Locale locale) throws ServerArchipelException {
        long plantDepID = 0;
        try {
            // Looks for the department of this plant that is flagged as default. Both columns must
            // match.
            plantDepID = getIDByCode("PLANTDEPARTMENT",
                    "PLANTDEPARTMENT_ID",
                    "PLANT_ID", plant.getID(),
                    "DEFAULTPLANTDEPARTMENT", "Y");
        } catch (ExhaustedResultSetException erse) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
            throw new ServerArchipelException(res.getString("msgDefault_Plant"), erse.getMessage());
        }
        return plantDepID;
    }
}
