package kd.imc.rim.file.utils;

import java.util.Date;

/**
 * The outcome of verifying the digital signatures of a PDF: whether every signature is intact
 * and matches its certificate, and who signed (the certificate of the last signature).
 */
public class PdfVerifyResult {

    /**
     * False until set. A new result does not verify.
     */
    private boolean verify;

    /** 签章数量 */
    private int signatureCount;

    /** 签名者（证书主体） */
    private String signer;

    /** 证书颁发者 */
    private String issuer;

    /** 证书序列号 */
    private String serialNumber;

    /** 签署时间 */
    private Date signDate;

    /**
     * On failure, this holds "no signature" or the message of the exception that stopped the
     * check.
     */
    private String message;

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public int getSignatureCount() {
        return signatureCount;
    }

    public void setSignatureCount(int signatureCount) {
        this.signatureCount = signatureCount;
    }

    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * This is hexadecimal without leading zeros, as BigInteger.toString(16) gives.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * The date comes from the last signature that has one, even if that signature failed.
     */
    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PdfVerifyResult{verify=" + verify + ", signatureCount=" + signatureCount + ", signer=" + signer
            + ", issuer=" + issuer + ", serialNumber=" + serialNumber + ", signDate=" + signDate + ", message="
            + message + "}";
    }
}
