/*
 * Shared static list of download tasks, with lookup by tag and a bulk cancel.
 */
package app.data;

import app.search.core.task.FileDownloadTask;

import java.util.LinkedList;
import java.util.List;

/**
 * 全局共用的下载异步任务列表
 *
 */

public class TaskRegistry {

    public static final int maxTasks = 5;

    public static List<FileDownloadTask> tasks = new LinkedList<>();

    /**
     * Returns the first task whose tag equals the argument, or null if none matches.
     */
    public static FileDownloadTask findTaskByTag(String tag) {
        for (FileDownloadTask task : tasks) {
            if (task.getTag().equals(tag)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Calls cancel(true) on every task but leaves each one in the list.
     */
    public static void cancelAll() {
        for (FileDownloadTask task : tasks) {
            task.cancel(true);
        }
    }


}
