package obvatia.bl;

/**
 * A child row ordered by a sequence number that is unique within its owner.
 */
public interface IPOSequence extends IPOChild {

    public short getSequenceNumber();

    /**
     * The number must stay unique within the owner, so renumbering must not create two equal
     * numbers.
     */
    public void setSequenceNumber(short sequenceNumber);
}
