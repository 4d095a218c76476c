// Stand-in for the platform's ResManager: multi-language texts; the given (default) text is returned.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
