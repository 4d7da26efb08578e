package kd.imc.rim.file.utils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Verifies the digital signatures of a PDF: each signature's PKCS#7 data is checked against the
 * bytes it signs and against the certificate it carries (RSA, ECDSA and SM2 signatures).
 */
public class PdfVerifyUtils {

    private static final Log LOGGER = LogFactory.getLog(PdfVerifyUtils.class);

    /**
     * A single provider instance is passed explicitly to the certificate converter and the
     * verifier builder; it is not registered globally.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private PdfVerifyUtils() {
    }

    /**
     * The verification of every signature of the PDF; verify is true only when the PDF has at least
     * one signature and all of them hold. A PDF that cannot be read gives a result that does not
     * verify, with the reason.
     */
    public static PdfVerifyResult verifyWithCerInfo(byte[] pdfContent) {
        PdfVerifyResult result = new PdfVerifyResult();
        try (PDDocument document = PDDocument.load(pdfContent)) {
            List<PDSignature> signatures = document.getSignatureDictionaries();
            // The count is set before any check, so a failing PDF still reports how many
            // signatures it has.
            result.setSignatureCount(signatures.size());
            if (signatures.isEmpty()) {
                result.setMessage("no signature");
                return result;
            }
            boolean allValid = true;
            boolean coversFile = false;
            for (PDSignature signature : signatures) {
                // &= does not short-circuit, so every signature is checked and the certificate
                // fields end up describing the last one.
                allValid &= verifySignature(signature, pdfContent, result);
                int[] byteRange = signature.getByteRange();
                // At least one signature must span the whole file. For example, [0, 1000, 5000,
                // 2000] covers a 7000-byte file. Bytes appended after that signature make verify
                // false.
                coversFile |= byteRange.length == 4 && byteRange[0] == 0
                    && (long) byteRange[2] + byteRange[3] == pdfContent.length;
            }
            result.setVerify(allValid && coversFile);
        } catch (IOException | RuntimeException e) {
            LOGGER.info("pdf验签失败:" + e.getMessage());
            result.setVerify(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static boolean verifySignature(PDSignature signature, byte[] pdfContent, PdfVerifyResult result)
        throws IOException {
        // contents holds the PKCS#7 data; signedContent holds the file bytes named by the byte
        // range.
        byte[] contents = signature.getContents(pdfContent);
        byte[] signedContent = signature.getSignedContent(pdfContent);
        if (contents == null || contents.length == 0) {
            return false;
        }
        // The sign date is recorded before the checks, so it is kept even when the signature
        // fails.
        if (signature.getSignDate() != null) {
            result.setSignDate(signature.getSignDate().getTime());
        }
        try {
            // The signature is detached: the signed bytes are supplied separately from the PKCS#7
            // data.
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(signedContent), contents);
            Store<X509CertificateHolder> certificates = signedData.getCertificates();
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                return false;
            }
            for (SignerInformation signer : signers) {
                Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
                if (matches.isEmpty()) {
                    return false;
                }
                // Only the first certificate that matches the signer is used.
                X509CertificateHolder holder = matches.iterator().next();
                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(holder);
                // The certificate details are recorded before verifying, so a failed signature
                // still reports who signed.
                result.setSigner(certificate.getSubjectX500Principal().getName());
                result.setIssuer(certificate.getIssuerX500Principal().getName());
                result.setSerialNumber(certificate.getSerialNumber().toString(16));
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(certificate))) {
                    return false;
                }
            }
            return true;
        } catch (CMSException | OperatorCreationException | java.security.cert.CertificateException e) {
            result.setMessage(e.getMessage());
            return false;
        }
    }
}
