/*
 * Tests PdfVerifyUtils, FileConvertUtils and CompressHelper with JUnit 5 on files the tests make
 * themselves, so no fixture file is read. The pdf helper writes a one-page PDF with PDFBox and,
 * when asked, signs it through Bouncy Castle with a fresh RSA key and certificate. The verify test
 * checks that signature, a copy changed by one byte, an unsigned PDF and bytes that are not a PDF
 * at all. The convert test reads the stored files back through the attachment file service by the
 * URLs in the result. The last test packs a text the way the unpacker expects it: GZIP first, then
 * MIME Base64.
 */
package kd.imc.rim.file.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.file.model.FileConvertResult;

/** The file rules the collection jobs use: signature check of invoice PDFs, conversion to stored PDF/image, packed platform texts. */
class FileHandlingRulesTest {

    /**
     * Works in two passes. A plain one-page document is saved first; when signed, those bytes are
     * reloaded and signed with saveIncremental, which appends the signature as a new revision
     * after the plain bytes.
     */
    private static byte[] pdf(boolean signed) throws Exception {
        byte[] plain;
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.save(out);
            plain = out.toByteArray();
        }
        if (!signed) {
            return plain;
        }
        try (PDDocument document = PDDocument.load(plain); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A new key pair is made on each call, and the certificate is signed with that same
            // key, so no outside authority issued it, yet the verify test expects it to pass.
            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
            // 4660 is 0x1234, which is why the check expects the serial number text "1234".
            // 86400000 ms makes the certificate valid for one day from now.
            X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("CN=Tax Office"), BigInteger.valueOf(4660),
                    new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Seller Co"), keys.getPublic()).build(signer);
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setSignDate(Calendar.getInstance());
            // PDFBox calls this back with the bytes the signature covers, which is the file
            // without the gap left for the signature, and expects a CMS block back. The callback
            // may only throw IOException, so other failures are wrapped in one.
            document.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
                    generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
                    // false makes the CMS block detached, so the covered bytes are not copied into
                    // it, as the detached PKCS#7 sub-filter set above calls for.
                    return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
            });
            document.saveIncremental(out);
            return out.toByteArray();
        }
    }

    @Test
    void signedInvoicePdfVerifiesAndAChangedOrUnsignedOneDoesNot() throws Exception {
        byte[] signed = pdf(true);
        PdfVerifyResult good = PdfVerifyUtils.verifyWithCerInfo(signed);
        assertTrue(good.isVerify(), good.getMessage());
        assertEquals(1, good.getSignatureCount());
        // The signer is the certificate's subject, not its issuer CN=Tax Office.
        assertEquals("CN=Seller Co", good.getSigner());
        assertEquals("1234", good.getSerialNumber());
        assertNotNull(good.getSignDate());

        // The change is made on a copy so that signed stays intact.
        byte[] changed = signed.clone();
        // ISO-8859-1 maps each byte to one char, so the text index is also the byte index. Turning
        // /MediaBox into /mediaBox keeps the length, so offsets and the signed byte range still
        // fit and only the digest of the covered bytes changes.
        int at = new String(changed, StandardCharsets.ISO_8859_1).indexOf("/MediaBox");
        changed[at + 1] = 'm';
        assertFalse(PdfVerifyUtils.verifyWithCerInfo(changed).isVerify());

        // An unsigned PDF, and on the last line bytes that are no PDF, must come back as a failed
        // result rather than an exception.
        PdfVerifyResult unsigned = PdfVerifyUtils.verifyWithCerInfo(pdf(false));
        assertFalse(unsigned.isVerify());
        assertEquals(0, unsigned.getSignatureCount());
        assertFalse(PdfVerifyUtils.verifyWithCerInfo("not a pdf".getBytes()).isVerify());
    }

    @Test
    void pdfIsStoredWithItsFirstPageImageAndABrokenOneFails() throws Exception {
        byte[] pdf = pdf(false);
        // For PDF input the result points at stored copies through attachment file service URLs.
        FileConvertResult result = FileConvertUtils.convert(pdf, "PDF");
        assertTrue(result.isSuccess());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(result.getPdfUrl())) {
            // The stored PDF is byte for byte the input.
            assertArrayEquals(pdf, in.readAllBytes());
        }
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(result.getImageUrl())) {
            assertNotNull(ImageIO.read(in));
        }
        // For PDF input the snapshot and the image are the same stored file, and no OFD URL is
        // set.
        assertEquals(result.getImageUrl(), result.getSnapshotUrl());
        assertNull(result.getOfdUrl());
        // Broken bytes give an unsuccessful result rather than an exception.
        assertFalse(FileConvertUtils.convert("broken".getBytes(), "pdf").isSuccess());
        // The expected value is the lowercase hex SHA-256 digest of "abc", 64 characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileConvertUtils.getSHA256("abc".getBytes()));
    }

    @Test
    void platformDataPackedAsBase64GzipIsUnpacked() throws Exception {
        // Repeated so the packed text runs long: MIME Base64 breaks lines every 76 characters, so
        // a longer text carries line breaks the unpacker has to skip. The Chinese value checks
        // that the result is read back as UTF-8.
        String text = "{\"fpdm\":\"\",\"fphm\":\"24110000000000990001\",\"xfmc\":\"销方\"}".repeat(20);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The GZIP stream has to be closed before out is read, because closing writes the trailer
        // and without it the data is cut short.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(text, CompressHelper.decodeBase64AndGZip(Base64.getMimeEncoder().encodeToString(out.toByteArray())));
        // Empty input gives null, not an empty text.
        assertNull(CompressHelper.decodeBase64AndGZip(""));
    }
}
