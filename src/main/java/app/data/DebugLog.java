/*
 * Logging entry points whose empty bodies discard every message and tag.
 */
package app.data;

public class DebugLog {
    public static void log(String message) {
        // 日志输出已关闭
    }
    public static void logWithTag(String tag, String message) {
        // 日志输出已关闭
    }
}
