/*
 * Stand-in for the host platform: the file service. The stand-in keeps each file under its path in
 * the host's file folder (host.properties file.dir), in the sub-folder of the service.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDException;
import stubs.host.HostSettings;

public class FileService {

    private final String folderName;
    private final FileServiceExt ext = new FileServiceExt();

    FileService(String folderName) {
        this.folderName = folderName;
    }

    private File fileOf(String path) {
        String relative = path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return new File(new File(HostSettings.fileDir(), folderName), relative);
    }

    /** Stores the item's content under its path (replacing a file there) and gives the path. */
    public String upload(FileItem item) {
        File file = fileOf(item.getPath());
        file.getParentFile().mkdirs();
        try {
            Files.copy(item.getInStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public boolean exists(String path) {
        return path != null && fileOf(path).isFile();
    }

    public void delete(String path) {
        fileOf(path).delete();
    }

    public InputStream getInputStream(String path) {
        File file = fileOf(path);
        if (!file.isFile()) {
            throw new KDException("File not found in the file service: " + path);
        }
        try {
            return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}
