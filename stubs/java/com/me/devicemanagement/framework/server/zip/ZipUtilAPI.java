/*
 * Stand-in for the framework's zip API, on java.util.zip. unzip extracts flat into the destination,
 * overwriting: every entry whose path is one of the names, or ends with "/" and one of them, is
 * written under its file name alone; names not in the archive are skipped.
 */
package com.me.devicemanagement.framework.server.zip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtilAPI {

    public void unzip(String zipPath, String destFolder, boolean overwrite, boolean keepPaths, String[] names) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                for (String name : names) {
                    if (entry.isDirectory() || !(entry.getName().equals(name) || entry.getName().endsWith("/" + name))) {
                        continue;
                    }
                    Path target = Paths.get(destFolder, keepPaths ? entry.getName() : Paths.get(entry.getName()).getFileName().toString());
                    if (overwrite || !Files.exists(target)) {
                        Files.createDirectories(target.toAbsolutePath().getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.getLogger(ZipUtilAPI.class.getName()).log(Level.WARNING, "Cannot unzip " + zipPath, e);
        }
    }
}
