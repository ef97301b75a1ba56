/* Stand-in for the framework's file access: plain files by path; writes create parent folders. */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileAccessAPI {

    public InputStream getInputStream(String path) throws IOException {
        return Files.newInputStream(Paths.get(path));
    }

    public InputStream readFile(String path) throws IOException {
        return getInputStream(path);
    }

    public boolean isFileExists(String path) {
        return new File(path).exists();
    }

    public long getFileSize(String path) {
        return new File(path).length();
    }

    public void writeFile(String path, byte[] data) throws IOException {
        Path target = Paths.get(path);
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.write(target, data);
    }

    public boolean copyFileWithResponse(String source, String destination) throws IOException {
        Path target = Paths.get(destination);
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.copy(Paths.get(source), target, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** Copies a file, or a folder with everything in it. */
    public void copyFile(String source, String destination) throws IOException {
        Path from = Paths.get(source);
        Path to = Paths.get(destination);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.toAbsolutePath().getParent());
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public boolean deleteFile(String path) throws IOException {
        return Files.deleteIfExists(Paths.get(path));
    }

    public void deleteDirectory(String path) throws IOException {
        if (Files.exists(Paths.get(path))) {
            try (Stream<Path> files = Files.walk(Paths.get(path))) {
                for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(file);
                }
            }
        }
    }
}
