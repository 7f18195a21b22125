package obvatia.util;

import java.io.Serializable;

/**
 * An image (logo, signature, picture) passed between server and clients as its raw file bytes
 * (BMP, PNG, JPEG...), with their number.
 */
public class InternalImage implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] internalImageData;
    /**
     * Only setImage keeps this equal to the array length. setInternalImageData leaves it
     * unchanged.
     */
    private int internalImageSize;

    public InternalImage() {
    }

    public byte[] getInternalImageData() {
        return internalImageData;
    }

    public void setInternalImageData(byte[] internalImageData) {
        this.internalImageData = internalImageData;
    }

    public int getInternalImageSize() {
        return internalImageSize;
    }

    public void setInternalImageSize(int internalImageSize) {
        this.internalImageSize = internalImageSize;
    }

    /**
     * Sets the bytes and their number.
     */
    public void setImage(byte[] image) {
        this.internalImageData = image;
        // Null gives a size of 0.
        this.internalImageSize = image == null ? 0 : image.length;
    }

    /**
     * The bytes of the image, null when there is none.
     */
    public byte[] getImage() {
        return internalImageData;
    }

    /**
     * @return true when the image has bytes
     */
    public boolean hasImage() {
        // An empty array counts as no image.
        return internalImageData != null && internalImageData.length > 0;
    }
}
