/* Stand-in for the framework's download result: 0 on success, else an error status. */
package com.me.devicemanagement.framework.server.downloadmgr;

public class DownloadStatus {
    private final int status;

    public DownloadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "DownloadStatus[" + status + "]";
    }
}
