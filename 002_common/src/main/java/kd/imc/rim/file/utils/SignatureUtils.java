package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Tells whether an invoice file is the issuer's original: an electronic invoice file carries the
 * issuer's electronic signature (a digital signature in a PDF, a signature package under Signs in
 * an OFD); a scan or a copy does not.
 */
public class SignatureUtils {

    private static final Log LOGGER = LogFactory.getLog(SignatureUtils.class);

    /** The file carries a signature. */
    private static final int ORIGIN_SIGNED = 1;

    private SignatureUtils() {
    }

    /**
     * By default only the presence of a signature is required.
     */
    public static Boolean isOriginal(byte[] content, String fileType) {
        return isOriginal(content, fileType, ORIGIN_SIGNED);
    }

    /**
     * originType 1: the file carries a signature; any other: for a PDF every signature must also
     * verify against its certificate.
     */
    public static Boolean isOriginal(byte[] content, String fileType, int originType) {
        // Empty content or a missing type never counts as original.
        if (content == null || content.length == 0 || fileType == null) {
            return Boolean.FALSE;
        }
        if ("pdf".equalsIgnoreCase(fileType)) {
            if (originType != ORIGIN_SIGNED) {
                // Full verification, including the requirement that one signature covers the whole
                // file.
                return PdfVerifyUtils.verifyWithCerInfo(content).isVerify();
            }
            try (PDDocument document = PDDocument.load(content)) {
                // This checks presence only; no cryptographic check is made here.
                return !document.getSignatureDictionaries().isEmpty();
            } catch (IOException e) {
                LOGGER.info("pdf签章读取失败:" + e.getMessage());
                return Boolean.FALSE;
            }
        }
        if ("ofd".equalsIgnoreCase(fileType)) {
            return hasOfdSignature(content);
        }
        // Images and any other types are never original.
        return Boolean.FALSE;
    }

    private static boolean hasOfdSignature(byte[] content) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // For example, Doc_0/Signs/Sign_0/SignedValue.dat matches. An entry whose path
                // starts with Signs/ and has no leading slash does not.
                if (name.contains("/Signs/") && name.endsWith("SignedValue.dat")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A broken archive gives false instead of throwing.
            LOGGER.info("ofd签章读取失败:" + e.getMessage());
        }
        return false;
    }
}
