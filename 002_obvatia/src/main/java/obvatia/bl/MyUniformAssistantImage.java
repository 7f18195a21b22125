package obvatia.bl;

/**
 * Image shown by the My Uniform Assistant app for a plant or a product. The ID is the one of the
 * owning plant or product; -1 means no image is stored. The picture itself is kept as a blob.
 */
public class MyUniformAssistantImage extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Picture data as stored in the blob (for example PNG or JPEG bytes).
     */
    private byte[] image;

    public MyUniformAssistantImage() {
        super();
    }

    public MyUniformAssistantImage(long ID) {
        super(ID);
    }

    /**
     * The picture bytes, null while no picture is loaded or set.
     */
    public byte[] getData() {
        // Returns the stored array itself, so changes made through it change this object.
        return image;
    }

    public void setImage(byte[] image) {
        // Keeps the given array without a copy. Null means no picture.
        this.image = image;
    }
}
