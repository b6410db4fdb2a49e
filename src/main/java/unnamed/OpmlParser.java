package unnamed;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns an OPML list of feeds into channels: a Channel for each group outline, an Article for
 * each outline with an xmlUrl, in the group that holds it.
 */
public final class OpmlParser {
    private Vector channels = null;
    private Channel channel = null;

    public final DefaultHandler handler = new DefaultHandler() {
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {
            if (!qName.equals("outline")) {
                return;
            }
            String title = attributes.getValue("text");
            if (title == null) {
                title = attributes.getValue("title");
            }
            String xmlUrl = attributes.getValue("xmlUrl");
            if (xmlUrl == null) {
                channel = new Channel(title);
                channels.addElement(channel);
            } else if (channel != null) {
                channel.articles.addElement(new Article(0, title, xmlUrl));
            }
        }
    };

    public final void setChannels(Vector channels) {
        this.channels = channels;
    }
}
