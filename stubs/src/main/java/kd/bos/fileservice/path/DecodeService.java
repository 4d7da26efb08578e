/*
 * Stand-in for the host platform: turns the paths and contents that the file service hands out
 * back into plain ones. The stand-in's file service stores paths and files as they are given, so
 * both come back unchanged.
 */
package kd.bos.fileservice.path;

import java.io.InputStream;

public class DecodeService {

    DecodeService() {
    }

    public String getDecodeFilePath(String path) {
        return path;
    }

    public InputStream getDecodeFileStream(InputStream in) {
        return in;
    }
}
