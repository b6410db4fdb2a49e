package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document, a bundled resource or a stored file, through a SAX handler.
 */
public final class OpmlImporter {
    private InputStream input = null;

    /**
     * A path starting with "/" is a resource, any other a stored file. False when it is missing.
     */
    public final boolean load(String resource) {
        if (resource.startsWith("/")) {
            input = getClass().getResourceAsStream(resource);
        } else {
            byte[] data = ContentFilter.read(resource);
            input = (data == null) ? null : new ByteArrayInputStream(data);
        }
        return input != null;
    }

    /**
     * False when the document is not well-formed XML or nothing was loaded.
     */
    public final boolean parse(DefaultHandler handler) {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }
}
