package obvatia.bl.applicationaccess;

/**
 * A label waiting in a print queue: a garment or emblem label ({@link PrintQueue}) or a residential
 * item label ({@link PrintQueueResidentialItem}).
 */
public interface IPrintQueue {

	/**
	 * The label printer the label is printed on.
	 */
	public LabelPrinter getLabelPrinter();
}
