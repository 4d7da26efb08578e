package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.util.ofd.OfdUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.model.FileConvertResult;

/**
 * Conversions of invoice files and their storage in the attachment file service: hashes, OFD to
 * PDF, the first page of a PDF or OFD as an image, and uploads.
 */
public class FileConvertUtils {

    private static final Log LOGGER = LogFactory.getLog(FileConvertUtils.class);

    /** The scale of a page rendered as an image (1 is 72 dpi). */
    private static final float DEFAULT_SCALE = 2.0f;

    private FileConvertUtils() {
    }

    /**
     * The SHA-256 of the content as lower-case hex.
     */
    public static String getSHA256(byte[] content) {
        // Null content is hashed as empty input.
        return FileUtils.getSHA256(new ByteArrayInputStream(content == null ? new byte[0] : content));
    }

    /**
     * Stores the content under a new name of the file type in the invoice directory; gives its
     * path.
     */
    public static String upload(byte[] content, String fileType) {
        // Each call gets a fresh random name. A missing type gives the extension ".dat".
        String fileName = UUID.randomUUIDZero() + "." + (StringUtils.isEmpty(fileType) ? "dat" : fileType);
        // The stored path is the invoice directory followed by the generated name.
        return upload(content, fileName, FileUploadUtils.getInvoiceDir("invoice") + fileName);
    }

    /**
     * Stores the content at the path (replacing what is there), under the file name or, when it is
     * null, the last part of the path; gives its path.
     */
    public static String upload(byte[] content, String fileName, String storePath) {
        String name = fileName;
        if (StringUtils.isEmpty(name)) {
            // Only '/' separates parts; a path without one is taken whole as the name.
            int index = storePath.lastIndexOf('/');
            name = index < 0 ? storePath : storePath.substring(index + 1);
        }
        return FileUploadUtils.uploadBytes(storePath, name, content);
    }

    /**
     * The first page of the PDF as an image of the type (jpg, png).
     */
    public static byte[] pdf2imageByte(byte[] pdfContent, String imageType) {
        return pdf2imageByte(pdfContent, 0, imageType, DEFAULT_SCALE);
    }

    /**
     * The page (from 0, kept within the document) of the PDF as an image of the type.
     */
    private static byte[] pdf2imageByte(byte[] pdfContent, int pageIndex, String imageType, float scale) {
        try (PDDocument document = PDDocument.load(pdfContent);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The index is clamped into the page range: 5 on a 3-page PDF renders page 2, and -1
            // renders page 0.
            int page = Math.max(0, Math.min(pageIndex, document.getNumberOfPages() - 1));
            // RGB rendering has no alpha channel, so the image can be written as jpg.
            BufferedImage image = new PDFRenderer(document).renderImage(page, scale, ImageType.RGB);
            // If ImageIO has no writer for the type, nothing is written and the bytes come back
            // empty.
            ImageIO.write(image, imageType, out);
            return out.toByteArray();
        } catch (IOException e) {
            // The exception is wrapped unchecked so that convert can catch it as a
            // RuntimeException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The first page of the PDF stored as an image of the type; gives its path.
     */
    public static String pdf2image(byte[] pdfContent, String imageType) {
        return pdf2image(pdfContent, imageType, DEFAULT_SCALE);
    }

    /**
     * As pdf2image, rendered at the scale.
     */
    public static String pdf2image(byte[] pdfContent, String imageType, float scale) {
        return upload(pdf2imageByte(pdfContent, 0, imageType, scale), imageType);
    }

    /**
     * The first page of the PDF stored as a jpg at the path, under the file name; gives its path.
     */
    public static String pdf2imageAndUpload(byte[] pdfContent, String fileName, String storePath) {
        return upload(pdf2imageByte(pdfContent, "jpg"), fileName, storePath);
    }

    /**
     * The OFD stored as a PDF at the path, under the file name; gives its path.
     */
    public static String ofd2pdf(byte[] ofdContent, String fileName, String storePath) {
        return upload(ofd2pdfByte(ofdContent), fileName, storePath);
    }

    private static byte[] ofd2pdfByte(byte[] ofdContent) {
        try {
            return OfdUtil.convertToPdfNew(ofdContent);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The page (from 0) of the OFD stored as a jpg; gives its path.
     */
    public static String ofd2image(byte[] ofdContent, int pageIndex) {
        return upload(ofd2imageByte(ofdContent, pageIndex), "jpg");
    }

    /**
     * The page (from 0) of the OFD stored as a jpg at the path, under the file name; gives its
     * path.
     */
    public static String ofd2image(byte[] ofdContent, int pageIndex, String fileName, String storePath) {
        return upload(ofd2imageByte(ofdContent, pageIndex), fileName, storePath);
    }

    private static byte[] ofd2imageByte(byte[] ofdContent, int pageIndex) {
        // An OFD page is rendered through its PDF, so the page index is clamped to the PDF's
        // pages.
        return pdf2imageByte(ofd2pdfByte(ofdContent), pageIndex, "jpg", DEFAULT_SCALE);
    }

    /**
     * Stores the file of the type (pdf, ofd or an image) with its PDF and the image of its first
     * page: the OFD gets ofdUrl and pdfUrl, a PDF pdfUrl, and every file imageUrl and snapshotUrl.
     * A file that cannot be converted gives a result that is not successful.
     */
    public static FileConvertResult convert(byte[] content, String fileType) {
        FileConvertResult result = new FileConvertResult();
        // Returns before any upload, and success is never set.
        if (content == null || content.length == 0) {
            return result;
        }
        try {
            // The type is matched ignoring case, so "PDF" takes the pdf path.
            String type = fileType == null ? "" : fileType.toLowerCase();
            byte[] pdf = null;
            if ("ofd".equals(type)) {
                // The OFD is stored before conversion. If conversion fails, ofdUrl stays set while
                // success is false.
                result.setOfdUrl(upload(content, "ofd"));
                pdf = ofd2pdfByte(content);
            } else if ("pdf".equals(type)) {
                pdf = content;
            }
            if (pdf != null) {
                result.setPdfUrl(upload(pdf, "pdf"));
                result.setImageUrl(upload(pdf2imageByte(pdf, "jpg"), "jpg"));
            } else {
                // Any other type is taken to be an image already and is stored unchanged. No type
                // stores it as jpg.
                result.setImageUrl(upload(content, StringUtils.isEmpty(type) ? "jpg" : type));
            }
            // The snapshot points to the same stored image; nothing is uploaded a second time.
            result.setSnapshotUrl(result.getImageUrl());
            result.setSuccess(true);
        } catch (RuntimeException e) {
            LOGGER.error("文件转换失败:" + fileType, e);
            result.setSuccess(false);
        }
        return result;
    }
}
