/*
 * Mutable out-parameter through which ContentFilter.readText and HtmlParser.parse hand back text.
 */
package unnamed;

public final class StringHolder {
    /**
     * Starts empty, so an unfilled holder reads as "".
     */
    public String value = "";
}
