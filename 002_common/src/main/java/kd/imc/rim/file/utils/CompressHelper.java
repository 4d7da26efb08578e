package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks the compressed texts the tax platforms send: GZIP data carried as Base64.
 */
public class CompressHelper {

    private CompressHelper() {
    }

    /**
     * The UTF-8 text of the Base64 GZIP data; null for empty input.
     */
    public static String decodeBase64AndGZip(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        // The MIME decoder skips line breaks in the Base64 text. Characters outside the alphabet
        // throw IllegalArgumentException.
        byte[] compressed = Base64.getMimeDecoder().decode(data);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Data that is not valid GZIP surfaces as an unchecked exception.
            throw new UncheckedIOException(e);
        }
    }
}
