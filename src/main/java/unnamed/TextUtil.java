package unnamed;

/**
 * Text for display.
 */
public final class TextUtil {
    private static final String[] ENTITIES = { "amp", "lt", "gt", "quot", "apos", "nbsp" };
    private static final String ENTITY_CHARS = "&<>\"' ";

    /**
     * Null-safe: null gives "". With decodeEntities, character entities become their characters.
     * Runs of white space become one space and the ends are trimmed; with keepLines line breaks
     * stay, two at the most in a row.
     */
    public static String clean(String text, boolean decodeEntities, boolean keepLines) {
        if (text == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        boolean space = false;
        int lines = 0;
        for (int i = 0; i < text.length(); i += 1) {
            char c = text.charAt(i);
            int end = (decodeEntities && (c == '&')) ? text.indexOf(';', i) : -1;
            if ((end != -1) && (end - i <= 8)) {
                int decoded = decode(text.substring(i + 1, end));
                if (decoded != -1) {
                    c = (char) decoded;
                    i = end;
                }
            }
            if (keepLines && (c == '\n')) {
                lines += 1;
            } else if (c <= ' ') {
                space = true;
            } else {
                // White space is written only before the next visible character, so the ends
                // stay trimmed.
                if ((result.length() > 0) && (lines > 0)) {
                    result.append((lines > 1) ? "\n\n" : "\n");
                } else if ((result.length() > 0) && space) {
                    result.append(' ');
                }
                result.append(c);
                space = false;
                lines = 0;
            }
        }
        return result.toString();
    }

    /**
     * Trimmed, with http:// added when the address names no scheme.
     */
    public static String cleanUrl(String url) {
        String result = (url == null) ? "" : url.trim();
        if (result.indexOf("://") == -1) {
            result = "http://" + result;
        }
        return result;
    }

    private static int decode(String name) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return Integer.parseInt(name.substring(2), 16);
            }
            if (name.startsWith("#")) {
                return Integer.parseInt(name.substring(1));
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        for (int i = 0; i < ENTITIES.length; i += 1) {
            if (ENTITIES[i].equals(name)) {
                return ENTITY_CHARS.charAt(i);
            }
        }
        return -1;
    }
}
