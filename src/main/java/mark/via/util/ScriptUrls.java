package mark.via.util;

public class ScriptUrls {
    /**
     * The javascript: url that an address carries, from "javascript:" on, or "".
     */
    public static String extract(String url) {
        int index = url == null ? -1 : url.indexOf("javascript:");
        return index >= 0 ? url.substring(index) : "";
    }
}
