/*
 * Pairs a Process with an ApplicationServer and offers the pair as an IPlantProcess. It holds no
 * other state, and both references stay null until their setters are called.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.loadbalancer.IPlantProcess;

/**
 * Fail over process as loaded and stored by its persistence delegate.
 */
public class FailOverProcess extends PersistentObject implements IPlantProcess {

	private static final long serialVersionUID = 1L;

	private ApplicationServer applicationServer;
	private Process process;

	public FailOverProcess() {
		super();
	}

	public FailOverProcess(long id) {
		super(id);
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	/**
	 * Stores the reference as given, so one ApplicationServer object may be shared by several
	 * processes.
	 */
	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

}
