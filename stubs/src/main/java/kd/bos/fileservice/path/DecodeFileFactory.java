/*
 * Stand-in for the host platform: hands out the file service's decode service.
 */
package kd.bos.fileservice.path;

public final class DecodeFileFactory {

    private static final DecodeService SERVICE = new DecodeService();

    private DecodeFileFactory() {
    }

    public static DecodeService getDecodeService() {
        return SERVICE;
    }
}
