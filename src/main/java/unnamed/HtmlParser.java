package unnamed;

import java.util.Vector;

/**
 * Reads the text, headings and images out of HTML, as stories and stored pages carry it.
 */
public final class HtmlParser {
    /** Tags that start a new line of text. */
    private static final String BREAK_TAGS = " br p div li tr h1 h2 h3 h4 h5 h6 ";

    /**
     * The text without markup; block tags become line breaks.
     */
    public static String stripTags(String html) {
        StringBuffer text = new StringBuffer();
        int i = 0;
        while (i < html.length()) {
            int start = html.indexOf('<', i);
            int end = (start == -1) ? -1 : html.indexOf('>', start);
            if (end == -1) {
                text.append(html.substring(i));
                break;
            }
            text.append(html.substring(i, start));
            String name = tagName(html.substring(start + 1, end));
            if (BREAK_TAGS.indexOf(" " + name + " ") != -1) {
                text.append('\n');
            }
            i = end + 1;
        }
        return TextUtil.clean(text.toString(), false, true);
    }

    /**
     * The sources of the img tags, in order.
     */
    public static Vector extractImages(String html) {
        Vector images = new Vector();
        String lower = html.toLowerCase();
        int start = lower.indexOf("<img");
        while (start != -1) {
            int end = lower.indexOf('>', start);
            if (end == -1) {
                break;
            }
            String source = attribute(html.substring(start, end), "src");
            if ((source != null) && (source.length() > 0)) {
                images.addElement(source);
            }
            start = lower.indexOf("<img", end);
        }
        return images;
    }

    /**
     * Returns the text of the page's body. Fills title with the page's title (storyTitle when it
     * has none), heading with its first heading and keywords with its meta keywords; a holder
     * keeps its value when the page lacks that part.
     */
    public static String parse(String html, String storyTitle, StringHolder title,
            StringHolder heading, StringHolder keywords) {
        String lower = html.toLowerCase();
        String pageTitle = element(html, lower, "<title", "</title");
        setValue(title, (pageTitle != null) ? pageTitle : storyTitle);

        int first = -1;
        for (int level = 1; level <= 6; level += 1) {
            int index = lower.indexOf("<h" + level);
            if ((index != -1) && ((first == -1) || (index < first))) {
                first = index;
            }
        }
        if (first != -1) {
            setValue(heading, element(html.substring(first), lower.substring(first),
                    lower.substring(first, first + 3), "</h"));
        }

        int meta = lower.indexOf("<meta");
        while (meta != -1) {
            int end = lower.indexOf('>', meta);
            if (end == -1) {
                break;
            }
            String tag = html.substring(meta, end);
            if ("keywords".equalsIgnoreCase(attribute(tag, "name"))) {
                setValue(keywords, attribute(tag, "content"));
            }
            meta = lower.indexOf("<meta", end);
        }

        int bodyStart = lower.indexOf("<body");
        bodyStart = (bodyStart == -1) ? 0 : lower.indexOf('>', bodyStart) + 1;
        int bodyEnd = lower.indexOf("</body", bodyStart);
        bodyEnd = (bodyEnd == -1) ? html.length() : bodyEnd;
        String body = removeElements(html.substring(bodyStart, bodyEnd), "script");
        body = removeElements(body, "style");
        return TextUtil.clean(stripTags(body), true, true);
    }

    /**
     * The text between the end of the tag that starts with open and the next close, or null.
     */
    private static String element(String html, String lower, String open, String close) {
        int start = lower.indexOf(open);
        int startEnd = (start == -1) ? -1 : lower.indexOf('>', start);
        int end = (startEnd == -1) ? -1 : lower.indexOf(close, startEnd);
        if (end == -1) {
            return null;
        }
        return TextUtil.clean(stripTags(html.substring(startEnd + 1, end)), true, false);
    }

    /**
     * Removes every element of the named tag with its content.
     */
    private static String removeElements(String html, String name) {
        String lower = html.toLowerCase();
        StringBuffer result = new StringBuffer();
        int i = 0;
        int start = lower.indexOf("<" + name);
        while (start != -1) {
            result.append(html.substring(i, start));
            int end = lower.indexOf("</" + name, start);
            end = (end == -1) ? -1 : lower.indexOf('>', end);
            i = (end == -1) ? html.length() : end + 1;
            start = lower.indexOf("<" + name, i);
        }
        result.append(html.substring(i));
        return result.toString();
    }

    /**
     * The value of the named attribute of a tag (quoted or not), or null.
     */
    private static String attribute(String tag, String name) {
        String lower = tag.toLowerCase().replace('\n', ' ').replace('\t', ' ').replace('\r', ' ');
        int index = lower.indexOf(" " + name + "=");
        if (index == -1) {
            return null;
        }
        index += name.length() + 2;
        if (index >= tag.length()) {
            return "";
        }
        char quote = tag.charAt(index);
        if ((quote == '"') || (quote == '\'')) {
            int end = tag.indexOf(quote, index + 1);
            return tag.substring(index + 1, (end == -1) ? tag.length() : end);
        }
        int end = lower.indexOf(' ', index);
        return tag.substring(index, (end == -1) ? tag.length() : end);
    }

    private static String tagName(String tag) {
        String lower = tag.toLowerCase().trim();
        if (lower.startsWith("/")) {
            lower = lower.substring(1);
        }
        int end = 0;
        while ((end < lower.length())
                && (Character.isLowerCase(lower.charAt(end)) || Character.isDigit(lower.charAt(end)))) {
            end += 1;
        }
        return lower.substring(0, end);
    }

    private static void setValue(StringHolder holder, String value) {
        if ((value != null) && (value.length() > 0)) {
            holder.value = value;
        }
    }
}
