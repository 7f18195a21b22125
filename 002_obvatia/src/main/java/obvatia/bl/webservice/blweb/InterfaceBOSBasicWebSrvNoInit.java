package obvatia.bl.webservice.blweb;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Basic web-service bean that skips the module look-ups at creation (all hasWS_ flags stay false).
 * Used where only the logging and response helpers of the base class are needed, e.g. to log a
 * request that failed before its function ran.
 */
@Service
@Scope("prototype")
public class InterfaceBOSBasicWebSrvNoInit extends InterfaceBOSBasicWebSrv {

	public InterfaceBOSBasicWebSrvNoInit() {
		super();
		// Clearing the flag keeps all hasWS_ module flags false for this bean.
		shouldLoadInfoOnInit = false;
	}
}
