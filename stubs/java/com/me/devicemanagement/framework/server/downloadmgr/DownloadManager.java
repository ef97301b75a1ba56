/*
 * Stand-in for the framework's download manager: fetches a URL through host.Http (on the local
 * base) into a file, creating its folder. Status 0 on success, else the HTTP status, or 10008 when
 * the server cannot be reached.
 */
package com.me.devicemanagement.framework.server.downloadmgr;

import host.Http;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadStatus downloadFile(String url, String destFile, SSLValidationType[] sslValidationTypes) {
        HttpResponse<byte[]> response;
        try {
            response = Http.send("GET", url);
        } catch (IOException e) {
            Logger.getLogger(DownloadManager.class.getName()).log(Level.WARNING, "Download failed: " + url, e);
            return new DownloadStatus(10008);
        }
        if (response.statusCode() / 100 != 2) {
            return new DownloadStatus(response.statusCode());
        }
        try {
            Path target = Paths.get(destFile);
            Files.createDirectories(target.toAbsolutePath().getParent());
            Files.write(target, response.body());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + destFile, e);
        }
        return new DownloadStatus(0);
    }
}
