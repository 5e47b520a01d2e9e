/*
 * Mutable state of one download row, changed through setters and read by SelectableRecordAdapter.
 * Only fileName is set by the constructor, and it alone decides identity, so lookups in lists and
 * sets match records by name. Sorting a list of records orders it by time, newest first.
 */
package com.welberex.directsearch.module;

/**
 * One row of the download records: a database record or a file found in the download folder.
 * Records are equal when they name the same file; they sort newest time first.
 */
public class FileDownload implements Comparable<FileDownload> {
    private String fileName;
    private String url;
    private String filePath;
    private String title;
    /**
     * Total byte count. At 0, isComplete is false unless the record is local.
     */
    private int totalSize;
    private int savedProgress; // 已保存的字节数（断点）
    private int progress;      // 当前下载的字节数
    /**
     * Epoch milliseconds, since the record list formats it with java.util.Date. This is the only
     * value the sort order compares.
     */
    private long time;
    private boolean downloading;
    private boolean local;     // 下载目录中找到的文件
    /**
     * Speed label shown while downloading. The record list shows null as empty.
     */
    private String speedText;

    public FileDownload(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getSavedProgress() {
        return savedProgress;
    }

    public void setSavedProgress(int savedProgress) {
        this.savedProgress = savedProgress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getSpeedText() {
        return speedText;
    }

    public void setSpeedText(String speedText) {
        this.speedText = speedText;
    }

    // 文件夹中的文件，或保存进度已达总大小的记录
    public boolean isComplete() {
        // Example: totalSize 1000 with savedProgress 1000 is complete, while savedProgress 999 is
        // not. A non-local record with totalSize 0 never is.
        return local || (totalSize > 0 && savedProgress >= totalSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileDownload)) {
            return false;
        }
        String other = ((FileDownload) o).fileName;
        // Two null names count as equal, which matches hashCode giving 0 for null.
        return fileName == null ? other == null : fileName.equals(other);
    }

    @Override
    public int hashCode() {
        return fileName == null ? 0 : fileName.hashCode();
    }

    @Override
    public int compareTo(FileDownload o) {
        // The arguments are swapped to sort in descending order. A record at time 5 compared with
        // one at time 9 gives 1, so the later record comes first.
        return Long.compare(o.time, time);
    }
}
