package obvatia.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * FileWriter that writes in the file encoding of the server instead of the platform default:
 * the setting FileEncoding of server.properties (UTF-8 when not set). Callers that need a
 * particular character set (ASCII exports) pass it.
 */
public class FileEncodingWriter extends FileWriter {

    public static final String ENCODING_SETTING = "FileEncoding";
    public static final String DEFAULT_ENCODING = "UTF-8";

    public FileEncodingWriter(String fileName) throws IOException {
        // The character set is looked up each time a writer is created. It is not cached here.
        super(fileName, getServerCharset());
    }

    public FileEncodingWriter(String fileName, boolean append) throws IOException {
        super(fileName, getServerCharset(), append);
    }

    public FileEncodingWriter(File file) throws IOException {
        super(file, getServerCharset());
    }

    public FileEncodingWriter(File file, boolean append) throws IOException {
        super(file, getServerCharset(), append);
    }

    /**
     * This constructor and the three below ignore the FileEncoding setting and use the given
     * character set.
     */
    public FileEncodingWriter(String fileName, Charset charset) throws IOException {
        super(fileName, charset);
    }

    public FileEncodingWriter(String fileName, Charset charset, boolean append) throws IOException {
        super(fileName, charset, append);
    }

    public FileEncodingWriter(File file, Charset charset) throws IOException {
        super(file, charset);
    }

    public FileEncodingWriter(File file, Charset charset, boolean append) throws IOException {
        super(file, charset, append);
    }

    /**
     * The character set files are written in; an unknown name in the settings falls back to
     * UTF-8.
     */
    public static Charset getServerCharset() {
        // DEFAULT_ENCODING is also the value used when the setting is absent.
        String name = ServerPropertiesImpl.getInstance().getProperty(ENCODING_SETTING, DEFAULT_ENCODING);
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException ex) {
            return Charset.forName(DEFAULT_ENCODING);
        }
    }
}
