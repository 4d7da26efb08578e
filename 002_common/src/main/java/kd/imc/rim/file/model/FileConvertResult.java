package kd.imc.rim.file.model;

/**
 * The stored files of an invoice file after conversion: the original (OFD or PDF), the PDF, the
 * page image and the snapshot shown in lists.
 */
public class FileConvertResult {

    private boolean success;

    private String ofdUrl;

    private String pdfUrl;

    private String imageUrl;

    private String snapshotUrl;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getOfdUrl() {
        return ofdUrl;
    }

    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    @Override
    public String toString() {
        return "FileConvertResult{success=" + success + ", ofdUrl=" + ofdUrl + ", pdfUrl=" + pdfUrl + ", imageUrl="
            + imageUrl + ", snapshotUrl=" + snapshotUrl + "}";
    }
}
