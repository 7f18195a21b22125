package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * A collection of processes concerning the stackcheck module.
 */
@Service
@Scope("prototype")
public class StackCheckProcesses implements MethodObject {
	private IPDWorkstation pdWorkstation;
	private ScanService scanService;

	/**
	 * Captured at construction, so a prototype instance is bound to the session that created it.
	 */
	private Session session;

	public StackCheckProcesses() {
		this.session = AppServer.getCurrentSession();
	}

	/**
	 * Generates a new stacklabel, and assigns it to the current workstation.
	 *
	 * @return The stacklabel
	 * @throws ServerArchipelException
	 */
	public String getNewStackLabel() throws ServerArchipelException {
		// id code type 4: stack label
		String stackLabel = scanService.generateIdCode(4);
		Workstation workStation = session.getWorkstation();
		// Stores the label as CURRENTBATCHNO of the session's workstation.
		pdWorkstation.updateColumn("WORKSTATION", "CURRENTBATCHNO", workStation.getID(), stackLabel);
		return stackLabel;
	}

}
