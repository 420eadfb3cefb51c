/*
 * Pairs a downloaded file's path with the notification id of its batch.
 */
package com.data;

public class DownloadRecord {
    public String path;
    public int notificationId;

    public DownloadRecord(String path, int notificationId) {
        this.path = path;
        this.notificationId = notificationId;
    }
}
