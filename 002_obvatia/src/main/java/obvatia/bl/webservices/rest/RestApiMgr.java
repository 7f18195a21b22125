package obvatia.bl.webservices.rest;

import obvatia.bl.GenericManager;

/**
 * Base class of the managers behind the REST API. They run in the server like the other
 * managers and pass the requests on to their processing method objects.
 */
public abstract class RestApiMgr extends GenericManager {

}
