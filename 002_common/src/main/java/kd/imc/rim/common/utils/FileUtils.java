/*
 * Static helpers that fetch invoice files over HTTP or from the attachment file service, work out
 * each file's type, and then either return the bytes or upload them and return the stored
 * location. The download methods share one shape: build a client with or without the proxy from
 * AwsFpyService, issue a GET, follow at most one 302 redirect, take the type from
 * Content-Disposition, then Content-Type, then the URL, and close every response in finally.
 * downLoadAndUpload keys each remote URL by getFileId and records results in the rim_download_file
 * entity, so a later call for the same URL returns the saved location without downloading again.
 * Smaller helpers convert between extensions and numeric type codes, read streams into byte arrays
 * or Base64, hash with SHA-256, shorten file names and copy spreadsheet values between workbooks.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 功能描述:文件工具类
 *
 */
public class FileUtils {

    /**
     * Shared logger; the download methods log elapsed time and failures instead of throwing, so
     * callers see a failed download only as an empty, null or partly filled result.
     */
    private static Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * Type names written to the rim_download_file record by convertFileType; the pdf, ofd and xml
     * constants also serve as switch labels when ranking invoice files in getFileType(JSONObject).
     */
    public static final String FILE_TYPE_PDF = "pdf";

    public static final String FILE_TYPE_OFD = "ofd";

    public static final String FILE_TYPE_JPG = "jpg";

    public static final String FILE_TYPE_XML = "xml";

    private static final String USER_DIR = "user.dir";

    private static final String FILE_TEMP = "fileTemp";

    /**
     * Resolved once at class load from the working directory and ends in a separator, e.g. a
     * working directory of "/app" gives "/app/fileTemp/".
     */
    public static final String BASE_UPLOAD_ABS_PATH = System.getProperty(USER_DIR) + File.separator + FILE_TEMP + File.separator;

    // 是否是图片
    public static boolean isImage(String fileType) {
        // Case-insensitive match on png, bmp, jpg, jpeg and webp; null returns false, and gif is
        // not counted as an image here.
        return "png".equalsIgnoreCase(fileType) || "bmp".equalsIgnoreCase(fileType)
                || "jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)
                || "webp".equalsIgnoreCase(fileType);
    }

    /**
     * 附件中心支持预览的文件类型
     *
     * @param fileType 文件类型 图片（png,bmp） pdf, ofd, txt, ppt/pptx, doc/docx, xls/xlsx, 代码文件
     * @return 是否支持预览
     */
    public static boolean isAllowPreviewFileType(String fileType) {
        // Besides extensions, the digit codes 1, 2, 4, 5, 6, 7 and 8 that getFileTypeByExtension
        // produces are accepted, so a stored type code can be checked directly; code 9 and the xml
        // extension are not accepted.
        return isImage(fileType) || "pdf".equalsIgnoreCase(fileType) || "ofd".equalsIgnoreCase(fileType)
                || "txt".equalsIgnoreCase(fileType) || "pptx".equalsIgnoreCase(fileType)
                || "ppt".equalsIgnoreCase(fileType) || "doc".equalsIgnoreCase(fileType)
                || "docx".equalsIgnoreCase(fileType) || "xls".equalsIgnoreCase(fileType)
                || "xlsx".equalsIgnoreCase(fileType)
                ||"2".equalsIgnoreCase(fileType)
                ||"1".equalsIgnoreCase(fileType)
                ||"4".equalsIgnoreCase(fileType)
                ||"7".equalsIgnoreCase(fileType)||"6".equalsIgnoreCase(fileType)||"8".equalsIgnoreCase(fileType)||"5".equalsIgnoreCase(fileType);
    }
    
    /**
     * 获取SHA256值
     * 
     * @param file
     * @return
     */
    public static String getSHA256(InputStream file) {
        try {
            // Reads the stream to its end in 8 KB chunks; the stream is closed in finally on every
            // path, so the caller cannot reuse it afterwards. Any failure, including a read error,
            // returns null instead of throwing.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int length = -1;
            while ((length = file.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            // Hex.encodeHex gives lowercase digits, so a successful result is 64 characters long.
            return new String(Hex.encodeHex(digest.digest()));
        } catch (Exception e) {
            return null;
        }finally {
            try {
                if(file != null)
                    file.close();
            } catch (IOException e) {
            }
        }
    }
    
    public static String downLoadAndUpload(String fileUrl) {
        // No explicit name is passed, so the stored name comes from the URL or the response
        // headers.
        return downLoadAndUpload(fileUrl, null);

    }

    public static InputStream getInputStreamByGet(String url) throws ClientProtocolException, IOException {
        // Both the connection and the read timeout are 60000 ms.
        return getInputStreamByGet(url, 60000, 60000);
    }

    /**
     * The proxy is chosen by HttpUtil.getProxy for this URL; the response itself is not closed
     * here and only its content stream is returned, so the caller must read and close that stream
     * to end the exchange.
     */
    private static InputStream getInputStreamByGet(String url, int connectionTimeout, int readTimeout) throws ClientProtocolException, IOException {
        CloseableHttpClient httpclient = null;
        String proxy = HttpUtil.getProxy(url, null);
        httpclient = HttpUtil.getConnection(proxy, false, connectionTimeout, readTimeout);
        HttpGet httpGet = HttpUtil.getHttpGet(HttpUtil.replaceUrl(url));
        CloseableHttpResponse response = httpclient.execute(httpGet);
        return response.getEntity().getContent();

    }

    /**
     * 下载并上传pdf或者ofd文件返回访问地址
     */
    public static String downLoadAndUploadTemp(String fileUrl, String fileName) {
        String fileType = "";
        String tempSavePath = "";
        // Only URLs starting with "http" are fetched; any other value, including null, is returned
        // unchanged at the end of the method.
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileUrl) && fileUrl.indexOf("http") == 0) {
            AwsFpyService service = AwsFpyService.newInstance();
            HttpClient client = HttpUtil.getConnection(service.getProxy(), false);
            HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
            CloseableHttpResponse response = null;
            try {
                long start = System.currentTimeMillis();
                response = (CloseableHttpResponse) client.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                if (200 == statusCode) {
                    // Type comes from Content-Disposition first and then from Content-Type; both
                    // can leave it null.
                    fileType = getSuffixFromDisposition(response);
                    if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
                        fileType = getSuffixFromContentType(response);
                    }
                    HttpEntity entity = response.getEntity();
                    // A missing name becomes a random one with the detected type, and a name
                    // without a dot gets the type appended, e.g. "inv" with pdf becomes "inv.pdf".
                    if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
                        fileName = UUID.randomUUIDZero() + '.' + fileType;
                    } else {
                        if (fileName.indexOf('.') < 0) {
                            fileName = fileName + '.' + fileType;
                        }
                    }
                    // Stores the body in the common temp file cache and returns that cache URL
                    // rather than uploading to the attachment service.
                    tempSavePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                            entity.getContent(), 5000);
                } else if (302 == statusCode) {
                    // A redirect is not followed here but handed to downLoadAndUpload with the
                    // same name, so the redirected file is uploaded as an attachment, recorded in
                    // rim_download_file, and that result is returned instead of a temp cache URL.
                    Header header = response.getFirstHeader("location");
                    String newUrl = header.getValue();
                    logger.info("重定向:" + newUrl);
                    return downLoadAndUpload(newUrl, fileName);
                } else {
                    logger.error(String.format("下载文件失败[%s]%s", statusCode, fileUrl));
                }
                logger.info(String.format("下载文件耗时[%s]%s",System.currentTimeMillis() - start, fileUrl));
            } catch (IOException e) {
                logger.error("下载文件失败" + fileUrl, e);
            } finally {
                // Closing the response and then aborting and releasing the GET frees the
                // connection even when the body was never read, as after a non-200 status.
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException e) {
                    }
                }
                try {
                    get.abort();
                    get.releaseConnection();
                } catch (Exception e) {
                }
            }
            // Empty string when the status was neither 200 nor 302 or when the request threw.
            return tempSavePath;
        }
        return fileUrl;
    }

    /**
     * 下载并上传pdf或者ofd文件返回附件服务的文件号
     */
    public static String downLoadAndUpload(String fileUrl, String fileName) {
        // The cast holds because needFileType false makes every return path of the four-argument
        // overload yield a String.
        return (String) downLoadAndUpload(fileUrl, fileName, true, false);
    }

    public static JSONObject downLoadAndUploadWithFileType(String fileUrl, String fileName) {
        // The cast holds because needFileType true makes every return path build or query a
        // JSONObject.
        return (JSONObject) downLoadAndUpload(fileUrl, fileName, true, true);
    }

    /**
     * 下载并上传pdf或者ofd文件返回附件服务的文件号
     */
    public static String downLoadAndUpload(String fileUrl, String fileName, boolean proxy) {
        return (String) downLoadAndUpload(fileUrl, fileName, proxy, false);
    }

    /**
     * 下载并上传pdf或者ofd文件返回附件服务的文件号
     */
    public static Object downLoadAndUpload(String fileUrl, String fileName, boolean proxy, boolean needFileType) {
        String tempSavePath = "";// 结果
        String urlFileType = "";// 文件类型
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileUrl) && fileUrl.indexOf("http") == 0) {
            // The record id depends only on the URL string, so the same URL always maps to the
            // same record, while two different URLs for the same file are downloaded and stored
            // separately.
            String fileId = getFileId(fileUrl);
            // 查询是否已经下载过
            if (needFileType) {
                // A cache hit needs a record with a non-empty file_url; queryFilePathAndType
                // returns null otherwise and the download goes ahead.
                JSONObject pathAndType = queryFilePathAndType(fileId);
                if (pathAndType != null) {
                    return pathAndType;
                }
            } else {
                String path = queryFilePath(fileId);
                if (!org.apache.commons.lang.StringUtils.isEmpty(path)) {
                    return path;
                }
            }

            HttpClient client = null;// 设置代理，部分地址需要代理
            AwsFpyService service = AwsFpyService.newInstance();
            // proxy chooses between the AwsFpyService proxy and a direct connection.
            if (proxy) {
                client = HttpUtil.getConnection(service.getProxy(), false);
            } else {
                client = HttpUtil.getConnection(null, false);
            }
            HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
            CloseableHttpResponse response1 = null;
            CloseableHttpResponse response302 = null;
            try {
                // The extension comes from the URL path with its query removed, and "do" counts as
                // no type. When a type is found, any caller-supplied name is replaced by a random
                // name with that extension, e.g. ".../inv.ofd?x=1" yields a random name ending in
                // ".ofd".
                urlFileType = getFileType(fileUrl);// 根据参数中的参数判断文件类型
                if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType) && !"do".equals(urlFileType)) {
                    fileName = UUID.randomUUIDZero() + '.' + urlFileType;// 指定文件名称
                }
                long start = System.currentTimeMillis();
                response1 = (CloseableHttpResponse) client.execute(get);
                int statusCode1 = response1.getStatusLine().getStatusCode();
                if (200 == statusCode1) {
                    // dealResponse uploads the body and returns the stored location on the left
                    // and the header-derived type on the right; a non-empty header type overrides
                    // the type taken from the URL.
                    Pair<String, String> pair = dealResponse(response1, fileName, fileUrl);
                    tempSavePath = pair.getLeft();
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(pair.getRight())) {// 不为空时，指定保存的文件类型
                        urlFileType = pair.getRight();
                    }
                } else if (302 == statusCode1) {
                    // Only this one redirect is followed; if the target answers 302 again it is
                    // logged as a failure.
                    Header header = response1.getFirstHeader("location");
                    String newUrl = header.getValue();
                    logger.info("重定向:" + newUrl);
                    // The redirect URL is consulted for a type only when no name is known yet,
                    // neither supplied by the caller nor set from the first URL.
                    if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {// 根据重定向中的参数判断文件类型
                        urlFileType = getFileType(newUrl);
                        if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {// 指定文件名称
                            fileName = UUID.randomUUIDZero() + '.' + urlFileType;
                        }
                    }

                    HttpGet newget = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
                    response302 = (CloseableHttpResponse) client.execute(newget);
                    int statusCode2 = response302.getStatusLine().getStatusCode();
                    if (200 == statusCode2) {
                        Pair<String, String> pair = dealResponse(response302, fileName, newUrl);
                        tempSavePath = pair.getLeft();
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(pair.getRight())) {// 不为空时，指定保存的文件类型
                            urlFileType = pair.getRight();
                        }
                    } else {
                        logger.error("下载文件失败302[{}]{}", statusCode2, newUrl);
                    }
                } else {
                    logger.error("下载文件失败[{}]{}", statusCode1, fileUrl);
                }
                // Elapsed time is logged for 200, 302 and other statuses alike, but not when
                // execute throws.
                logger.info("下载文件耗时[{}]{}",System.currentTimeMillis() - start, fileUrl);
            } catch (IOException e) {
                logger.error("下载文件失败" + fileUrl, e);
            } finally {
                if (response1 != null) {
                    try {
                        response1.close();
                    } catch (IOException e) {
                    }
                }
                if (response302 != null) {
                    try {
                        response302.close();
                    } catch (IOException e) {
                    }
                }
                try {
                    get.abort();
                    get.releaseConnection();
                } catch (Exception e) {
                }
            }
            // Only a successful upload is recorded, so a failed download is attempted again on the
            // next call for the same URL.
            if (!org.apache.commons.lang.StringUtils.isEmpty(tempSavePath)) {
                // 登记下载记录
                saveFilePath(fileUrl, tempSavePath, fileId, urlFileType);
            }
            // On a fresh download file_type holds the raw extension or header type, whereas a
            // cache hit returns the value convertFileType stored, one of pdf, ofd, xml or jpg.
            if (needFileType) {
                JSONObject result = new JSONObject();
                result.put("file_url", tempSavePath);
                result.put("file_type", urlFileType);
                return result;
            }
            return tempSavePath;
        }

        // Non-http input, including null or empty, is neither downloaded nor recorded; the JSON
        // form then carries only file_url.
        if (needFileType) {
            JSONObject result = new JSONObject();
            result.put("file_url", fileUrl);
            return result;
        }
        // 直接返回原url
        return fileUrl;
    }

    /**
     * 下载文件
     *
     * @param fileUrl
     * @param fileName
     * @return
     */
    public static Pair<String, byte[]> downLoadFileToByte(String fileUrl, String fileName) {
        // Defaults to going through the proxy.
        return downLoadFileToByte(fileUrl, fileName, true);
    }

    public static Pair<String, byte[]> downLoadFileToByte(String fileUrl, String fileName, boolean proxy) {
        logger.info("downLoadFileToByte,fileUrl:{}, fileName:{}",fileUrl, fileName);
        // Returns null for non-http input; otherwise always a pair whose bytes are null when the
        // download failed and whose type may be empty or null.
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileUrl) && fileUrl.indexOf("http") == 0) {
            byte[] fileByte = null;
            String urlFileType = "";// 文件类型
            HttpClient client = null;
            AwsFpyService service = AwsFpyService.newInstance();
            if (proxy) {
                client = HttpUtil.getConnection(service.getProxy(), false);
            } else {
                client = HttpUtil.getConnection(null, false);
            }
            HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
            CloseableHttpResponse response1 = null;
            CloseableHttpResponse response302 = null;
            try {
                // Same URL-based naming as downLoadAndUpload; here the name is not stored, it only
                // decides whether the redirect URL is consulted for a type.
                urlFileType = getFileType(fileUrl);// 根据参数中的参数判断文件类型
                if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType) && !"do".equals(urlFileType)) {
                    fileName = UUID.randomUUIDZero() + '.' + urlFileType;// 指定文件名称
                }
                long start = System.currentTimeMillis();
                response1 = (CloseableHttpResponse) client.execute(get);
                int statusCode1 = response1.getStatusLine().getStatusCode();
                if (200 == statusCode1) {
                    HttpEntity entity1 = response1.getEntity();
                    // getByte pulls the whole body into memory before finally closes the response.
                    fileByte = getByte(entity1.getContent());
                    // Only Content-Disposition serves as a fallback; Content-Type is not consulted
                    // in this method, so the type can stay null.
                    if (org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
                        urlFileType = getSuffixFromDisposition(response1);
                    }
                } else if (302 == statusCode1) {
                    Header header = response1.getFirstHeader("location");
                    String newUrl = header.getValue();
                    logger.info("重定向:" + newUrl);
                    if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {// 根据重定向中的参数判断文件类型
                        urlFileType = getFileType(newUrl);
                    }

                    HttpGet newget = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
                    response302 = (CloseableHttpResponse) client.execute(newget);
                    int statusCode2 = response302.getStatusLine().getStatusCode();
                    if (200 == statusCode2) {
                        HttpEntity entity2 = response302.getEntity();
                        fileByte = getByte(entity2.getContent());
                        if (org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
                            urlFileType = getSuffixFromDisposition(response302);
                        }
                    } else {
                        // The whole response object is serialized into the log line for diagnosis.
                        logger.error("下载文件失败302[{}]{}:{}",statusCode2, newUrl, JSON.toJSONString(response302));
                    }
                } else {
                    logger.error("下载文件失败[{}]{}:{}",statusCode1, fileUrl, JSON.toJSONString(response1));
                }
                logger.info("下载文件耗时[{}]{}",System.currentTimeMillis() - start, fileUrl);
            } catch (IOException e) {
                logger.error("下载文件失败" + fileUrl, e);
            } finally {
                if (response1 != null) {
                    try {
                        response1.close();
                    } catch (IOException e) {
                    }
                }
                if (response302 != null) {
                    try {
                        response302.close();
                    } catch (IOException e) {
                    }
                }
                try {
                    get.abort();
                    get.releaseConnection();
                } catch (Exception e) {
                }
            }
            return Pair.of(urlFileType, fileByte);
        }
        return null;
    }

    /**
     * Settles the type and the file name, then uploads the body under the invoice directory from
     * FileUploadUtils. Returns the stored URL and the type; the URL is null when no usable name
     * could be formed, and the body is then left unread.
     */
    private static Pair<String, String> dealResponse(CloseableHttpResponse response, String fileName, String fileUrl)
            throws UnsupportedOperationException, IOException {
        String fileType = getSuffixFromDisposition(response);
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            fileType = getSuffixFromContentType(response);
            // Content-Type maps any octet-stream to ofd, so a binary body takes the extension of
            // the name when it has one, e.g. name "x.pdf" with octet-stream yields pdf.
            if ("ofd".equals(fileType)) {// 如果是二进制流，则 根据参数中的参数进行判断，如果仍不能确定，则保持ofd
                String fileTypeFromName = getFileType(fileName);
                if (!org.apache.commons.lang.StringUtils.isEmpty(fileTypeFromName)) {
                    fileType = fileTypeFromName;
                }
            }
        }
        HttpEntity entity = response.getEntity();
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            fileName = UUID.randomUUIDZero() + '.' + fileType;
        } else {
            if (fileName.indexOf('.') < 0) {
                fileName = fileName + '.' + fileType;
            }
        }

        // Keeps only the last path segment of the name, e.g. "a/b/inv.pdf" becomes "inv.pdf", so
        // the upload path is the invoice directory plus a bare name.
        fileName = getBaseFileName(fileName);

        // The upload is cancelled when the name is empty, or when no type is known and the name
        // has no dot.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)
                || (org.apache.commons.lang.StringUtils.isEmpty(fileType) && fileName.indexOf('.') < 0)) {
            logger.error("文件类型错误取消上传:" + fileUrl);
            return Pair.of(null, fileType);
        } else {
            // The body is buffered fully so it can be wrapped in a ByteArrayInputStream that
            // try-with-resources closes after the upload.
            byte[] fileByte = getByte(entity.getContent());
            try (ByteArrayInputStream bs = new ByteArrayInputStream(fileByte)) {
                String url = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, bs);
                return Pair.of(url, fileType);
            }
        }
    }
    
    /**
     * FilenameUtils.getName drops everything up to the last slash or backslash; "." and ".." map
     * to "" so the caller treats them as no name.
     */
    private static String getBaseFileName(String fileName) {
        String name = FilenameUtils.getName(fileName);
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }

    /**
     * Writes one rim_download_file row linking the remote URL, its id, the stored location, the
     * creation time and the normalized type. Empty URLs skip the write, and any save exception is
     * swallowed, so a failed record never fails the download that called it.
     */
    public static void saveFilePath(String remoteurl, String localurl, String fileId, String urlFileType) {
        try {
            if (org.apache.commons.lang.StringUtils.isEmpty(remoteurl)
                    || org.apache.commons.lang.StringUtils.isEmpty(localurl)) {
                logger.info("文件地址不完整{}", fileId);
                return;
            }
            DynamicObject downResult = BusinessDataServiceHelper.newDynamicObject("rim_download_file");
            downResult.set("fileid", fileId);
            downResult.set("http_url", remoteurl);
            downResult.set("file_url", localurl);
            downResult.set("create_time", new Date());
            downResult.set("file_type", convertFileType(urlFileType));
            SaveServiceHelper.save(new DynamicObject[] {downResult});
        } catch (Exception e) {}
    }
    
    /**
     * Collapses types to four names: the codes 1, 4, 9 and their extensions map to pdf, ofd and
     * xml, and everything else, including null, png or an unknown code, becomes jpg. Matching is
     * case-sensitive, so "PDF" also yields jpg.
     */
    public static String convertFileType(String fileType) {
        logger.info("下载文件类型{}",fileType);
        if ("1".equals(fileType) || "pdf".equals(fileType)) {// pdf
            return FILE_TYPE_PDF;
        } else if ("4".equals(fileType) || "ofd".equals(fileType)) {// OFD
            return FILE_TYPE_OFD;
        } else if ("9".equals(fileType) || "xml".equals(fileType)) {// XML
            return FILE_TYPE_XML;
        } else {// jpg/png
            return FILE_TYPE_JPG;
        }
    }
    
    /**
     * Same grouping as convertFileType but returns the numeric code, e.g. "png", "PDF" or null all
     * give "2".
     */
    public static String convertFileTypeNum(String fileType) {
        if ("1".equals(fileType) || "pdf".equals(fileType)) {// pdf
            return "1";
        } else if ("4".equals(fileType) || "ofd".equals(fileType)) {// OFD
            return "4";
        } else if ("9".equals(fileType) || "xml".equals(fileType)) {// XML
            return "9";
        } else {// jpg/png
            return "2";
        }
    }
    
    /**
     * Returns null for an empty id, for no record, or for a record with an empty file_url.
     */
    public static String queryFilePath(String fileId) {
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            QFilter filter = new QFilter("fileid", "=", fileId);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_download_file", "id,file_url", new QFilter[] {filter});
            if (obj != null && !org.apache.commons.lang.StringUtils.isEmpty(obj.getString("file_url"))) {
                logger.info("已存在路径fileId:{},{}", fileId, obj.getString("file_url"));

                return obj.getString("file_url");
            }
        }
    
        return null;
    }
    
    /**
     * Returns ("", "") instead of null when nothing usable is found, so callers can read both
     * sides without checking the pair for null.
     */
    public static Pair<String, String> queryFileUrl(String fileId) {
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            QFilter filter = new QFilter("fileid", "=", fileId);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_download_file", "id,file_url,http_url",
                    new QFilter[] {filter});
            if (obj != null && !org.apache.commons.lang.StringUtils.isEmpty(obj.getString("file_url"))) {
                return Pair.of(obj.getString("file_url"), obj.getString("http_url"));
            }
        }
    
        return Pair.of("", "");
    }
    
    /**
     * Returns null both for an empty id and for a missing or empty record; the JSON object is
     * returned only with a non-empty file_url.
     */
    public static JSONObject queryFilePathAndType(String fileId) {
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            JSONObject result = new JSONObject();
            QFilter filter = new QFilter("fileid", "=", fileId);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_download_file", "id,file_url,file_type",
                    new QFilter[] {filter});
            if (obj != null && !org.apache.commons.lang.StringUtils.isEmpty(obj.getString("file_url"))) {
                result.put("file_url", obj.getString("file_url"));
                result.put("file_type", obj.getString("file_type"));
                return result;
            }
        }
    
        return null;
    }

    /**
     * 从Disposition获取后缀
     *
     * @param response
     * @return
     */
    public static String getSuffixFromDisposition(CloseableHttpResponse response) {
        // Takes the extension from the first Content-Disposition header that names a file. Quotes
        // and semicolons are stripped and the name is read from ten characters after "filename",
        // the length of "filename*=", e.g. "attachment;filename*=UTF-8''a.ofd" yields "ofd".
        // "filename" at position 0 is skipped, and null is returned when no header gives a name
        // with a dot after its first character.
        Header[] headers = response.getHeaders("Content-Disposition");
        if (headers == null) {
            headers = response.getHeaders("content-disposition");
        }
        if (headers != null) {
            for (Header header : headers) {
                String value = header.getValue().replace("\"", "");
                logger.info("getSuffixFromDisposition headervalue:{}",value);
                int nameIndex = value.indexOf("filename");
                if (nameIndex > 0 && value.length() > 10) {
                    String fileName = value.substring(nameIndex + 10, value.length());
                    fileName = fileName.replace(";","");
                    if (fileName.lastIndexOf('.') > 0) {
                        return fileName.substring(fileName.lastIndexOf('.') + 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the first Content-Type header that matches a rule, tested in this order: "pdf" after
     * position 0, "octet" after position 0 (reported as ofd), image/png, image/gif, any other
     * "image" as jpg, then "html"; e.g. "application/octet-stream" gives "ofd" and "image/jpeg"
     * gives "jpg". Returns null when nothing matches.
     */
    private static String getSuffixFromContentType(CloseableHttpResponse response) {
        Header[] headers = response.getHeaders("Content-Type");
        if (headers != null) {
            for (Header header : headers) {
                if (header.getValue().indexOf("pdf") > 0) {
                    return "pdf";
                } else if (header.getValue().indexOf("octet") > 0) {
                    return "ofd";
                } else if (header.getValue().indexOf("image/png") >= 0) {
                    return "png";
                } else if (header.getValue().indexOf("image/gif") >= 0) {
                    return "gif";
                } else if (header.getValue().indexOf("image") >= 0) {
                    return "jpg";
                }else if (header.getValue().indexOf("html") >= 0) {
                    return "html";
                }
            }
        }
        return null;
    }

    /**
     * 克隆流
     *
     * @param input
     * @return
     */
    public static ByteArrayOutputStream cloneInputStream(InputStream input) {
        // Copies the whole stream into memory without closing it, so the caller can build several
        // ByteArrayInputStreams from the result; on a read error it logs and returns null.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            return baos;
        } catch (IOException e) {
            logger.error("获取开票人异常:" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 是否是excel
     *
     * @param fileName
     * @return
     */
    public static boolean isExcel(String fileName) {
        // Case-insensitive and works on URLs too, because getFileType strips the query, e.g.
        // "a.XLSX" is true.
        return checkFileType(fileName, "xls", "xlsx");

    }

    /**
     * @param fileName
     * @param types
     * @return 是否符合types中的某种文件类型
     */
    public static boolean checkFileType(String fileName, String... types) {
        // A null name, null or empty types, or a name without an extension all return false.
        if (fileName == null || types == null || types.length < 1) {
            return false;
        }
        String fileType = getFileType(fileName);
        if ("".equals(fileType)) {
            return false;
        }
        for (String type : types) {
            if (fileType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取文件类型
     *
     * @param fileName
     * @return
     */
    @SdkDeprecated
    public static String getFileType(String fileName, String fileUrl) {
        // Falls back to getFileTypeByPath on the URL, which can resolve an attachment id to its
        // stored path.
        String fileType = getFileType(fileName);
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            fileType = getFileTypeByPath(fileUrl);
        }
        return fileType;
    }

    /**
     * 获取文件类型
     *
     * @param fileName
     * @return
     */
    @SdkDeprecated
    public static String getFileType(String fileName) {

        if (fileName != null && fileName.startsWith("http")) {
            // 去掉参数
            int idx = fileName.indexOf("?");
            if (idx > 0) {
                fileName = fileName.substring(0, idx);
            }
            // 定位最后一个 /
            idx = fileName.lastIndexOf("/");
            if (idx <= 7) {
                return "";
            }
            fileName = fileName.substring(idx, fileName.length());
        }

        return FilenameUtils.getExtension(fileName);
    }

    /**
     * 获取文件类型
     *
     * @param fileName
     * @return
     */
    public static String getFileTypeByPath(String fileName) {
        // When the name has no extension it is treated as an attachment id, and the extension of
        // its real path from getRealPath is used instead.
        String type = getFileType(fileName);
        if (org.apache.commons.lang.StringUtils.isEmpty(type)) {
            return getFileType(getRealPath(fileName));
        } else {
            return type;
        }
    }

    /**
     * 获取真实地址
     *
     * @param fileId
     * @return
     */
    public static String getRealPath(String fileId) {
        // Empty input and URLs give "" without any lookup. The attachment entity is searched by
        // number when its metadata exists; if that throws or finds nothing, the base-route table
        // t_bas_filepathmapping is queried, the last matching row winning, and any failure there
        // leaves "".
        if (org.apache.commons.lang.StringUtils.isEmpty(fileId) || fileId.startsWith("http")) {
            return "";
        }
        if (MetadataUtil.exists("bos_svc_attachment")) {
            try{
                QFilter filter = new QFilter("number", "=", fileId);
                DynamicObject object =
                    QueryServiceHelper.queryOne("bos_svc_attachment", "path", filter.toArray());
                if (object != null) {
                    return object.getString("path");
                }
            }catch(Exception e){

            }
        }
        String path = "";
        try {
            String sql = "select fpath from t_bas_filepathmapping where FFILEID = ? ";
            path = DB.query(DBRoute.base, sql, new String[] {fileId}, new ResultSetHandler<String>() {

                @Override
                public String handle(ResultSet rs) throws Exception {
                    String path = "";
                    while (rs.next()) {
                        path = rs.getString("fpath");
                    }
                    return path;
                }
            });
        } catch (Exception e) {
            logger.info("查询真实地址失败："+e);
        }
        return path;
    }

    /**
     * 获取文件类型和内容
     *
     * @param fileUrl
     * @return
     */
    public static Pair<String, byte[]> getFileContent(String fileUrl) {
        return getFileContent(fileUrl, Boolean.TRUE);
    }

    /**
     * 获取文件类型和内容
     *
     * @param fileUrl
     * @param proxy
     * @return
     */
    public static Pair<String, byte[]> getFileContent(String fileUrl, Boolean proxy) {
        // Null or empty input gives null; anything not starting with "http" is a path in the
        // attachment file service and is read whole when it exists.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl)) {
            return null;
        }
        // 内部文件
        if (fileUrl.indexOf("http") != 0) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            if (service.exists(fileUrl)) {
                // Type comes from the path's own extension first, then from the real path mapped
                // to it.
                String fileType = getFileType(fileUrl);
                if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
                    String path = getRealPath(fileUrl);
                    fileType = getFileType(path);
                }
                return Pair.of(fileType, getByte(service.getInputStream(fileUrl)));
            } else {
                logger.info("文件不存在:" + fileUrl);
                return null;
            }

        }

        AwsFpyService service = AwsFpyService.newInstance();// 设置代理，部分地址需要代理
        // proxy selects between the AwsFpyService proxy and a direct connection.
        HttpClient client = HttpUtil.getConnection(proxy ? service.getProxy() : null, false);

        HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
        CloseableHttpResponse response = null;
        CloseableHttpResponse response302 = null;
        try {

            long start = System.currentTimeMillis();
            response = (CloseableHttpResponse) client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                // getContentFromResonse reads the body into a byte array, so the returned pair
                // stays valid after finally closes the response.
                return getContentFromResonse(fileUrl, response);
            } else if (302 == statusCode) {
                Header header = response.getFirstHeader("location");
                String newUrl = header.getValue();
                logger.info("重定向:" + newUrl);
                HttpGet get302 = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
                response302 = (CloseableHttpResponse) client.execute(get302);
                int statusCode302 = response302.getStatusLine().getStatusCode();
                if (200 == statusCode302) {
                    // The original URL, not the redirect target, is passed, so its extension
                    // decides the type of an octet-stream body.
                    return getContentFromResonse(fileUrl, response302);
                } else {
                    logger.error(String.format("下载文件失败302[%s]%s:%s", statusCode302, newUrl,
                           JSON.toJSONString(response302)));
                }
            }
            // Reached only for non-200 outcomes; every such path ends by returning null.
            logger.info("下载文件耗时[{}]{},{}",System.currentTimeMillis() - start, statusCode,fileUrl);
        } catch (IOException e) {
            logger.error("下载文件失败" + fileUrl, e);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
            if (response302 != null) {
                try {
                    response302.close();
                } catch (IOException e) {
                }
            }
            try {
                get.abort();
                get.releaseConnection();
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static Pair<String, byte[]> getContentFromResonse(String fileUrl, CloseableHttpResponse response)
            throws IOException {
        // Same header order as dealResponse, but an octet-stream body whose URL has no extension
        // keeps "ofd", e.g. ".../download?id=1" gives "ofd" while ".../a.pdf" gives "pdf".
        String fileType = getSuffixFromDisposition(response);
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            fileType = getSuffixFromContentType(response);
            if ("ofd".equals(fileType)) {
                fileType = getFileType(fileUrl);// 如果是二进制流，则 根据参数中的参数进行判断，如果仍不能确定，则保持ofd
                if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
                    fileType = "ofd";
                }
            }
        }
        HttpEntity entity = response.getEntity();
        return Pair.of(fileType, getByte(entity.getContent()));
    }

    // 根据附件号转换为byte数组
    public static byte[] getAttachmentByte(String savePath) {
        // try-with-resources closes the attachment stream; a read or close error returns null.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream bos = service.getInputStream(savePath)) {
            return getByte(bos);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 流转换为byte
     *
     * @param inputStream
     * @return
     */
    public static byte[] getByte(InputStream inputStream) {
        // Reads until end of stream into memory; the input stream is left open for the caller, and
        // a read error gives null.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * 将传入文件转为base64格式字符串
     *
     * @param inputFile 被转换的文件
     * @return
     * @throws Exception
     */
    public static String encodeBase64File(InputStream inputFile) throws Exception {
        // Reads the whole stream in 4 KB chunks without closing it; read errors propagate to the
        // caller, and null input gives null.
        if (inputFile == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        while (-1 != (n = inputFile.read(buffer))) {
            output.write(buffer, 0, n);
        }
        String retStr = Base64.encodeBase64String(output.toByteArray());
        return retStr;
    }

    /**
     * Keeps the last extension and cuts the base name to fit maxLength, e.g. ("report_final.pdf",
     * 10) gives "report.pdf". Null, "" and names within the limit come back unchanged; if the
     * extension alone fills the limit the result is "".
     */
    public static String truncateFileName(String fileName, int maxLength) {
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            return fileName;
        }

        if (fileName.length() <= maxLength) {
            return fileName;
        }

        // 分离文件名和扩展名
        int dotIndex = fileName.lastIndexOf('.');
        String nameWithoutExtension;
        String extension = "";

        if (dotIndex != -1) {
            nameWithoutExtension = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        } else {
            // 没有扩展名
            nameWithoutExtension = fileName;
        }

        // 计算可用的长度（减去扩展名长度）
        int availableLength = maxLength - extension.length();

        if (availableLength <= 0) {
            // 如果扩展名已经达到最大长度，返回空字符串
            return "";
        }

        // 截取文件名主体部分
        String truncatedName = nameWithoutExtension.substring(0, Math.min(availableLength, nameWithoutExtension.length()));

        return truncatedName + extension;
    }
    
    /**
     * The record id covers the full URL string, query included.
     */
    public static String getFileId(String url) {
        return MD5.md5Hex(url);
    }

    /**
     * 获取优先级最高文件格式
     *
     * @param invoiceJson
     * @return
     */
    public static String getFileType(JSONObject invoiceJson) {
        // Ranks each entry of invoiceFiles by type: xml 1, ofd 2, pdf 3, images 4, other types 5,
        // missing fileExtends 6, the lowest rank winning.
        ArrayList<Integer> priority = new ArrayList<>();// 文件下载优先级
        JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
        if (invoiceFiles == null) {
            // 1.如果没有invoiceFiles则 无法下载
            logger.info("找不到文件");
            return "";
        } else {
            for (int i = 0; i < invoiceFiles.size(); i++) {
                JSONObject invoice = invoiceFiles.getJSONObject(i);
                String fileExtends = "";
                String originalExtends = invoice.getString("fileExtends");
                if (originalExtends == null) {
                    // add(i, ...) appends, because i always equals the list size at this point.
                    priority.add(i, 6);
                } else {
                    if (FileUtils.isImage(originalExtends)) {// 图片统一按img处理
                        fileExtends = "img";
                    } else {
                        fileExtends = originalExtends.toLowerCase();
                    }
                    switch (fileExtends) {
                        case FILE_TYPE_XML: // xml 优先级高
                            priority.add(i, 1);
                            break;
                        case FILE_TYPE_OFD:// ofd
                            priority.add(i, 2);
                            break;
                        case FILE_TYPE_PDF: // pdf
                            priority.add(i, 3);
                            break;
                        case "img":
                            priority.add(i, 4);
                            break;
                        default:
                            priority.add(i, 5);

                    }
                }
            }
        }
        int minIndex = -1;
        int minValue = 5;
        // The scan starts at 5, so entries ranked 6 never win; ties go to the later entry because
        // of <=, e.g. [pdf, xml, png] gives xml and [ofd, ofd] picks index 1.
        for (int i = 0; i < priority.size(); i++) {
            if (priority.get(i) <= minValue) {// 优先匹配前面的，保持原有逻辑，所以这里<=
                minValue = priority.get(i);
                minIndex = i;
            }
        }
        // An empty array, or one where every entry lacks fileExtends, leaves minIndex at -1 and
        // returns "".
        if (minIndex != -1) {
            // A best rank of 5 means only unrecognized types exist, so null is returned; otherwise
            // the entry's original fileExtends, not lowercased, is returned.
            if (minValue == 5) {// 没有匹配到文件
                return null;
            } else {
                JSONObject finalInvoice = invoiceFiles.getJSONObject(minIndex);
                logger.info("获取的文件后缀：{}",finalInvoice.getString("fileExtends"));
                return finalInvoice.getString("fileExtends");
            }
        } else {
            logger.info("找不到文件");
            return "";
        }
    }
    
    /**
     * Case-insensitive: pdf 1, ofd 4, xml 9, doc and docx 5, xls and xlsx 6, txt 8, pptx 7, and
     * each code maps to itself. Images, null and "" give "2"; anything else, e.g. "ZIP" or "ppt",
     * comes back lowercased.
     */
    public static String getFileTypeByExtension(String fileExtension) {
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileExtension) && !isImage(fileExtension)) {
            fileExtension = fileExtension.toLowerCase();
            switch (fileExtension) {
                case "pdf":
                case "1":
                    return "1";
                case "ofd":
                case "4":
                    return "4";
                case "xml":
                case "9":
                    return "9";
                case "doc":
                case "docx":
                case "5":
                    return "5";
                case "xls":
                case "xlsx":
                case "6":
                    return "6";
                case "txt":
                case "8":
                    return "8";
                case "pptx":
                case "7":
                    return "7";
            }
        } else {
            return "2";
        }
        return fileExtension;
    }
    
    /**
     * Reverse of getFileTypeByExtension; codes shared by two extensions pick one (5 doc, 6 xls), 2
     * gives jpg, and unknown input comes back lowercased.
     */
    public static String getExtensionByFileType(String fileType) {
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            return "";
        }
        fileType = fileType.toLowerCase();
        switch (fileType) {
            case "1":
                return "pdf";
            case "4":
                return "ofd";
            case "9":
                return "xml";
            case "5":
                return "doc";
            case "6":
                return "xls";
            case "7":
                return "pptx";
            case "8":
                return "txt";
            case "2":
                return "jpg";
            default:
                return fileType;
        }
    }
    
    /**
     * 从源工作簿复制到目标工作簿 只保留值，不带格式
     *
     * @param sourceSheet 源Sheet对象
     * @param destWorkbook 目标工作数组
     * @param newSheetName 目标Sheet名称
     */
    public static void copySheet(Sheet sourceSheet, Workbook destWorkbook, String newSheetName) {
        // Copies values only; missing rows and cells are skipped, and the rest keep their source
        // row and column indexes.
        Sheet newSheet = destWorkbook.createSheet(newSheetName);
        for (int i = 0; i <= sourceSheet.getLastRowNum(); i++) {
            Row sourceRow = sourceSheet.getRow(i);
            if (sourceRow == null) continue;

            Row newRow = newSheet.createRow(i);
            // getLastCellNum is one past the last cell, so < covers every cell; it is -1 for a row
            // with no cells, which skips the loop.
            for (int j = 0; j < sourceRow.getLastCellNum(); j++) {
                Cell sourceCell = sourceRow.getCell(j);
                if (sourceCell == null) continue;

                Cell newCell = newRow.createCell(j);
                // 仅复制值
                copyCellValueOnly(sourceCell, newCell);
            }
        }
        // Widths are copied for as many columns as row 0 has, so the source sheet needs a row 0.
        for (int i = 0; i < sourceSheet.getRow(0).getLastCellNum(); i++) {
            // 复制列宽
            newSheet.setColumnWidth(i, sourceSheet.getColumnWidth(i));
        }
    }

    // 仅复制单元格值，不带格式
    private static void copyCellValueOnly(Cell sourceCell, Cell newCell) {
        // Formula cells get their cached result, numeric first and the string result when the
        // numeric read throws IllegalStateException. Error cells and any other type become blank.
        switch (sourceCell.getCellType()) {
            case STRING:
                newCell.setCellValue(sourceCell.getStringCellValue());
                break;
            case NUMERIC:
                newCell.setCellValue(sourceCell.getNumericCellValue());
                break;
            case BOOLEAN:
                newCell.setCellValue(sourceCell.getBooleanCellValue());
                break;
            case FORMULA:
                // 对于公式单元格，尝试获取计算后的值
                try {
                    newCell.setCellValue(sourceCell.getNumericCellValue());
                } catch (IllegalStateException e) {
                    newCell.setCellValue(sourceCell.getStringCellValue());
                }
                break;
            case BLANK:
                newCell.setBlank();
                break;
            default:
                newCell.setBlank();
                break;
        }
    }
}
