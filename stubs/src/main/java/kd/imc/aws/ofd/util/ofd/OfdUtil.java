/*
 * Replacement of outside code (the invoice cloud's OFD tools): OFD files are turned into PDF by
 * the served package org.ofdrw (ofdrw-converter).
 */
package kd.imc.aws.ofd.util.ofd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ofdrw.converter.export.PDFExporterPDFBox;

public class OfdUtil {

    private OfdUtil() {
    }

    /**
     * The PDF of every page of the OFD file.
     */
    public static byte[] convertToPdfNew(byte[] ofdBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDFExporterPDFBox exporter = new PDFExporterPDFBox(new ByteArrayInputStream(ofdBytes), out)) {
            exporter.export();
        }
        return out.toByteArray();
    }
}
