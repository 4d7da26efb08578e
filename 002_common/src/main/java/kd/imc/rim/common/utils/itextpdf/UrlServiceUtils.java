/*
 * Turns stored attachment paths into preview and download URLs, and runs attachment streams
 * through the file service decoder. A path that does not start with http is first decoded by the
 * decode service, then made absolute by UrlService. encryptAcessToken adds a session-based query
 * parameter and getCsPath adds a kd_cs_ticket and accountId suffix. getPreviewType picks the
 * preview mode from configuration, and getAttachmentPreviewUrlAndType combines that mode with
 * Excel detection, a configured replace URL and WPS settings into one map for the caller. The
 * download and preview builders read the session id from the current RequestContext, so one must
 * be active when they are called.
 */
package kd.imc.rim.common.utils.itextpdf;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * All members are static; the parent's static URL helpers are called through UrlService by name.
 */
public class UrlServiceUtils extends UrlService {
    private static final Log logger = LogFactory.getLog(UrlServiceUtils.class);


    /**
     * 获取附件的预览地址及类型
     *
     * @param path 地址
     * @param fileType 非可预览类型处理类型: 1 pdf 2 jpg 4 ofd 8 txt 9 xml 10 zip
     * @param fileName 附件名称
     * @return
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path, String fileType, String fileName) {
        // The base map is built before the empty check, so an empty path still returns url,
        // downloadUrl, previewType and contextPath entries, with the empty path as both URLs.
        Map<String, String> map = getAttachmentPreviewUrlAndType(path);
        if (StringUtils.isEmpty(path)) {
            return map;
        }
        // The type taken from the path wins; only when it is empty are the caller's fileType code
        // and fileName consulted through getFileTypeCode.
        String fileType1 = FileUtils.getFileTypeByPath(path);
        if (StringUtils.isEmpty(fileType1)) {
            fileType1 = getFileTypeCode(fileType, fileName);
        }
        // Mode "3" is the mode for which getPreviewType may add the customjs script. Images are
        // switched back to mode "0" and the script entry is removed.
        if (FileUtils.isImage(fileType1) && "3".equals(map.get("previewType"))) {
            map.put("previewType", "0");
            map.remove("customjs");
        }
        logger.info("预览文件{},{},{},{}", path, fileType, fileName, fileType1);
        map.put("fileType", fileType1);
        // fileKey is the MD5 hex of the raw path, so one path always yields the same key. fileName
        // is rebuilt as that key plus "." plus the type, for example key + ".pdf", and the
        // caller's own file name is not kept.
        map.put("fileKey", MD5.md5Hex(path));
        map.put("fileName", map.get("fileKey") + "." + map.get("fileType"));
        // fileType1 is never null here, because getFileTypeCode returns a literal or a non-empty
        // lowercased string, so the switch in getDocumentType gets a non-null value.
        map.put("fileDocumentType", getDocumentType(fileType1));
        return map;
    }

    /**
     * Builds the core map: url from the private getPreviewUrl, downloadUrl, the preview mode, an
     * optional replace URL and WPS settings for non-default modes, and the client context path.
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path) {
        // getPreviewType may write customjs into this map while it decides the mode, so the map
        // has to exist before that call.
        Map<String, String> map = new HashMap(2);
        String previewType = UrlServiceUtils.getPreviewType(map);
        String previewUrl = UrlServiceUtils.getPreviewUrl(path);
        map.put("url", previewUrl);
        map.put("downloadUrl", UrlServiceUtils.getDownloadUrl(path));
        map.put("previewType", previewType);
        // Only under the default mode "0" is an Excel path moved to mode "2". Under any other
        // configured mode it keeps that mode.
        if ("0".equals(previewType) && isExcel(path)) {
            map.put("previewType", "2");
        }
        // 如果不是默认预览
        if (!"0".equals(map.get("previewType"))) {
            // The replace URL is added only for non-default modes; when the config value is empty,
            // no replaceurl key is written.
            String url = RimConfigUtils.getConfig("rim_fpzs", "preview_replaceurl");
            if (!StringUtils.isEmpty(url)) {
                map.put("replaceurl", url);
            }
            // This tests the type after the Excel override. An Excel file moved to "2" above gets
            // the replace URL and the WPS settings.
            if ("2".equals(map.get("previewType"))) {
                String wpsDomain = RimConfigUtils.getConfig("rim_plugin_viewinvoice", "wps_domain");
                if (StringUtils.isNotEmpty(wpsDomain)) {
                    map.put("wpsDomain", wpsDomain);
                }
                String wpsAppId = RimConfigUtils.getConfig("rim_plugin_viewinvoice", "wps_appid");
                if (StringUtils.isNotEmpty(wpsAppId)) {
                    map.put("wpsAppId", wpsAppId);
                }
                String wpsTokenType = RimConfigUtils.getConfig("rim_plugin_viewinvoice", "wps_tokentype");
                if (StringUtils.isNotEmpty(wpsTokenType)) {
                    map.put("wpsTokenType", wpsTokenType);
                }
                // accountId is written in mode "2" whether or not any WPS setting was found.
                map.put("accountId", RequestContext.get().getAccountId());
            }
        }
        // contextPath is added in every case, including an empty path.
        map.put("contextPath", RequestContext.get().getClientFullContextPath());
        logger.info("附件预览地址{}", map);
        return map;
    }

    /**
     * Matches on the string suffix, not on a dotted extension, so any path ending in "xls" or
     * "xlsx" counts. A path with no dot is resolved through FileUtils.getRealPath and that result
     * is tested instead. A dotted path with another ending returns false without a lookup.
     */
    private static boolean isExcel(String path) {
        if (path == null) {
            return false;
        }
        if (!(path.endsWith("xls") || path.endsWith("xlsx"))) {
            if (!path.contains(".")) {
                String realPath = FileUtils.getRealPath(path);
                return realPath.endsWith("xls") || realPath.endsWith("xlsx");
            }
            return false;
        }
        return true;
    }

    /**
     * 获取下载地址，并替换域
     *
     * @param path
     * @param baseUrl
     * @return
     */

    public static String getDownloadUrl(String path, String baseUrl) {
        // The same signed download URL as the one-argument overload, with its domain context
        // swapped for baseUrl by replacePath.
        String newPath = UrlServiceUtils.getDownloadUrl(path);
        return UrlServiceUtils.replacePath(newPath, baseUrl);
    }

    /**
     * 获取下载地址，按客户实际情况返回
     *
     * @param path
     * @return
     */
    public static String getDownloadUrl(String path) {
        // Three cases, each ending with the session parameter and the cs ticket. A raw http path
        // is signed as is. Otherwise the decoder's result is used directly if it is an http URL,
        // or else it is made absolute with UrlService.getAttachmentFullUrl. A null or empty path
        // comes back unchanged.
        if (StringUtils.isNotEmpty(path)) {
            String token = RequestContext.get().getGlobalSessionId();
            if (path.startsWith("http")) {
                return getCsPath(encryptAcessToken(path, token));
            }
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            if (arfterDecodePath.startsWith("http")) {
                return getCsPath(encryptAcessToken(arfterDecodePath, token));
            }
            String previewUrl = UrlService.getAttachmentFullUrl(arfterDecodePath);
            return getCsPath(encryptAcessToken(previewUrl, token));
        }
        return path;
    }

    /**
     * 替换当前域地址
     *
     * @param path    地址
     * @param baseUrl 需要替换的地址
     * @return
     */
    public static String replacePath(String path, String baseUrl) {
        // Replaces only when the URL begins with the current domain context URL. String.replace
        // swaps every occurrence, so with context C and baseUrl B, "C/x" becomes "B/x". A URL from
        // another domain, or an empty baseUrl, leaves the path unchanged.
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(baseUrl)) {
            return path;
        }
        String context = UrlService.getDomainContextUrl();
        if (path.startsWith(context)) {
            return path.replace(context, baseUrl);
        }
        return path;
    }

    /**
     * Public entry to the private preview builder, followed by the same domain swap that
     * getDownloadUrl applies.
     */
    public static String getPreviewUrl(String path, String baseUrl) {
        String newPath = UrlServiceUtils.getPreviewUrl(path);
        return UrlServiceUtils.replacePath(newPath, baseUrl);
    }


    /**
     * 获取预览地址，按客户实际情况返回
     *
     * @param path 地址
     * @return
     */
    private static String getPreviewUrl(String path) {
        // Follows the same three cases as getDownloadUrl, but the final step asks UrlService for
        // the attachment preview URL instead of the full URL.
        if (StringUtils.isNotEmpty(path)) {
            String token = RequestContext.get().getGlobalSessionId();
            // 给实体地址加密
            if (path.startsWith("http")) {
                return getCsPath(encryptAcessToken(path, token));
            }
            // 解密地址
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            // 如果是url，直接结束
            if (arfterDecodePath.startsWith("http")) {
                return getCsPath(encryptAcessToken(arfterDecodePath, token));
            }
            String previewUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
            return getCsPath(encryptAcessToken(previewUrl, token));
        }
        return path;
    }

    /**
     * 获取预览地址，按客户实际情况返回
     *
     * @param path 地址
     * @return
     */
    public static String getAttachmentPreviewUrl(String path) {
        // Unlike the private getPreviewUrl, http URLs here get only the cs ticket and no session
        // parameter. File service paths are dispatched by preview mode, and both the original and
        // the decoded path are handed on.
        logger.info("解密前的地址：" + path);
        if (StringUtils.isNotEmpty(path)) {
            if (path.startsWith("http")) {
                return getCsPath(path);
            }
            String returnUrl = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            logger.info("解密后的地址：" + returnUrl);
            // 如果是url，直接结束
            if (returnUrl.startsWith("http")) {
                return getCsPath(returnUrl);
            }
            // Called without a map, so any customjs address found for mode "3" is not kept here.
            String previewType = UrlServiceUtils.getPreviewType();
            if ("0".equals(previewType)) {
                return getPreviewUrlDefault(path, returnUrl);
            } else {
                return getPreviewUrlOther(path, returnUrl);
            }
        }
        return path;
    }

    /**
     * Non-Excel files return the preview URL with only the cs ticket. For Excel, the signed URL is
     * fetched and the response body is parsed as JSON, and its url field becomes the result. An
     * empty body leaves the unsigned preview URL, and any failure is rethrown as KDBizException.
     */
    private static String getPreviewUrlDefault(String path, String arfterDecodePath) {
        String previewUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
        String realPath = previewUrl;

        // A path without a dot carries no extension, so the real path is used for the Excel test.
        // An empty real path falls back to the preview URL.
        if (!path.contains(".")) {
            realPath = FileUtils.getRealPath(path);
            logger.info("附件的真实地址为：{}", realPath);
            if (StringUtils.isEmpty(realPath)) {
                realPath = previewUrl;
            }
        }
        if (realPath.endsWith("xls") || realPath.endsWith("xlsx")) {
            String token = RequestContext.get().getGlobalSessionId();
            try {
                String url = getCsPath(encryptAcessToken(previewUrl, token));
                logger.info("excel预览地址1:{}", url);
                Pair<String, byte[]> pair = FileUtils.getFileContent(url, Boolean.FALSE);
                assert pair != null;
                // The body is read as UTF-8 text before JSON parsing. The returned converted URL
                // gets no cs ticket added.
                String returnUrlStr = new String((byte[]) pair.getRight(), StandardCharsets.UTF_8);
                if (StringUtils.isNotEmpty(returnUrlStr)) {
                    logger.info("excel预览地址{}", returnUrlStr);
                    JSONObject returnUrlJson = JSONObject.parseObject(returnUrlStr);
                    previewUrl = returnUrlJson.getString("url");
                }
            } catch (Exception e) {
                logger.info("excel获取转换地址失败", e);
                throw new KDBizException(
                        ResManager.loadKDString("excel地址转换失败，无法预览，请检查域名是否准确", "UrlServiceUtils_0",
                                "imc-rim-common"));
            }
        } else {
            return getCsPath(previewUrl);
        }
        return previewUrl;
    }

    /**
     * Does the same fetch-and-parse as the Excel branch of getPreviewUrlDefault, but for every
     * file type. Elapsed milliseconds are logged with the response. A failure raises the same
     * KDBizException message key, UrlServiceUtils_0.
     */
    private static String getPreviewUrlOther(String path, String arfterDecodePath) {
        long start = System.currentTimeMillis();
        String previewUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
        String token = RequestContext.get().getGlobalSessionId();
        try {
            String url = getCsPath(encryptAcessToken(previewUrl, token));
            logger.info("附件预览地址1:{}", url);
            Pair<String, byte[]> pair = FileUtils.getFileContent(url, Boolean.FALSE);
            assert pair != null;
            String returnUrlStr = new String((byte[]) pair.getRight(), StandardCharsets.UTF_8);
            if (StringUtils.isNotEmpty(returnUrlStr)) {
                logger.info("附件预览地址{},{}", System.currentTimeMillis() - start, returnUrlStr);
                JSONObject returnUrlJson = JSONObject.parseObject(returnUrlStr);
                previewUrl = returnUrlJson.getString("url");
            }
        } catch (Exception e) {
            logger.info("附件获取转换地址失败", e);
            throw new KDBizException(
                    ResManager.loadKDString("excel地址转换失败，无法预览，请检查域名是否准确", "UrlServiceUtils_0",
                            "imc-rim-common"));
        }
        return previewUrl;
    }


    /**
     * Appends kdedcba, the URL-encoded Base64 of the session id plus "~~" plus the current time in
     * milliseconds, so the value differs on each call. A URL that already carries the parameter
     * past position 0 is returned as is, so repeated calls do not stack. The separator is "?" when
     * there is no query yet, else "&": "a/b" becomes "a/b?kdedcba=..." and "a/b?x=1" becomes
     * "a/b?x=1&kdedcba=...". Any exception, including one from a null URL, returns the input
     * unchanged.
     */
    private static String encryptAcessToken(String url, String accessToken) {
        try {
            if (url.indexOf("kdedcba=") > 0) {
                return url;
            }
            String value = accessToken + "~~" + System.currentTimeMillis();
            Base64.Encoder encoder =
                    Base64.getEncoder();
            String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
            String flag = "&";
            if (url != null && url.indexOf('?') == -1) {
                flag = "?";
            }
            return url + flag + "kdedcba=" + URLEncoder.encode(encodeValue, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * 获取流文件，根据反编译标识，自处理
     *
     * @param fileInputStream 原流文件
     * @return
     */
    public static InputStream getAttachmentDecodedStream(InputStream fileInputStream) {
        // A null stream comes back as null. The available() calls serve only the log lines, but an
        // IOException from either one returns the original stream instead of the decoded one.
        try {
            if (fileInputStream == null) {
                return fileInputStream;
            }
            logger.info("解密前的流文件：" + fileInputStream.available());
            InputStream decodedStream = null;
            decodedStream = DecodeFileFactory.getDecodeService().getDecodeFileStream(fileInputStream);
            logger.info("解密后的流文件：" + decodedStream.available());
            return decodedStream;
        } catch (IOException e) {
            logger.error("获取流文件大小失败", e);
            return fileInputStream;
        }
    }


    /**
     * 获取流文件，根据反编译标识，自处理，添加文件字节，可以在解密失败的情况下，使用转用文件字节获取流
     *
     * @param fileInputStream 原流文件
     * @return
     */
    public static InputStream getAttachmentDecodedStream(InputStream fileInputStream, byte[] fileByte) {
        // The filebyte switch is read before the null check. The decoded stream is replaced by a
        // ByteArrayInputStream over fileByte when its available() is 55 or the switch is "1",
        // provided fileByte is non-null. A count of 55 with no fileByte throws KDBizException,
        // which is not an IOException and so escapes the catch.
        try {
            String fileFlag = RimConfigUtils.getConfig("rim_recog_check", "filebyte");
            if (fileInputStream == null) {
                return fileInputStream;
            }
            logger.info("解密前的流文件：" + fileInputStream.available());
            InputStream decodedStream = null;
            decodedStream = DecodeFileFactory.getDecodeService().getDecodeFileStream(fileInputStream);
            logger.info("解密后的流文件：" + decodedStream.available());
            if ((decodedStream.available() == 55 || "1".equals(fileFlag)) && fileByte != null) {
                logger.info("转用文件字节获取流：" + decodedStream.available());
                return new ByteArrayInputStream(fileByte);
            } else if (decodedStream.available() == 55) {
                throw new KDBizException(
                        ResManager.loadKDString("文件服务器多实例，请联系管理员调整文件流配置", "UrlServiceUtils_1",
                                "imc-rim-common"));
            }
            return decodedStream;
        } catch (IOException e) {
            logger.error("获取流文件大小失败", e);
            return fileInputStream;
        }
    }


    /**
     * 根据参数判断是否需要加密参数
     *
     * @param path 文件地址
     * @return
     */
    public static String getCsPath(String path) {
        // Repeat calls add nothing, because a URL already holding kd_cs_ticket is returned as is.
        // Otherwise the suffix is joined with "&" or "?" depending on whether a query exists, so
        // "a/b" becomes "a/b?kd_cs_ticket=T&accountId=A".
        if (StringUtils.isEmpty(path) || path.contains("kd_cs_ticket")) {
            return path;
        }
        String csTicketSuffix = getCsTicketSuffix();
        if (path.contains("?")) {
            path = path + "&" + csTicketSuffix;
        } else {
            path = path + "?" + csTicketSuffix;
        }
        return path;
    }

    public static String getCsTicketSuffix() {
        // The ticket is the session's kdCsrfToken attribute. A missing session id gives an empty
        // token, which leaves "kd_cs_ticket=" with no value. accountId is appended only when it is
        // not blank.
        String kdCsTicket = getCsrfToken(RequestContext.get().getGlobalSessionId());
        String kdCsTicketSuffix = "kd_cs_ticket=" + kdCsTicket;
        String accountId = RequestContext.get().getAccountId();
        if (StringUtils.isNotBlank(accountId)) {
            kdCsTicketSuffix += "&accountId=" + accountId;
        }
        return kdCsTicketSuffix;
    }

    public static String getCsrfToken(String sessionId) {
        String tkey = "kdCsrfToken";
        String returnValue = "";
        if (StringUtils.isNotEmpty(sessionId)) {
            // Only the one attribute is requested from the session store. A null or empty result
            // leaves the empty string.
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { tkey });
            if (sessionInfo != null && sessionInfo.size() > 0) {
                returnValue = sessionInfo.get(tkey);
            }
        }
        return returnValue;
    }

    /**
     * 获取当前的地址预览方式
     *
     * @return 预览方式
     */
    public static String getPreviewType(Map<String, String> map) {
        // Sources are tried in order. A non-empty rim_file_show previewtype is returned as is.
        // Next comes the bos_fileserverconfig group, and last the older previewconfig parameter,
        // where only "1" or "2" change the default "0". A failure in the outer block leaves "0".
        String previewtype = "0";
        try {
            String type = RimConfigUtils.getConfig("rim_file_show", "previewtype");
            if (StringUtils.isNotEmpty(type)) {
                return type;
            }
            /**6.0模块后的配置*/
            try {
                // The method is looked up by name at run time and invoked on a new instance. Any
                // Throwable, such as a missing method, is logged and control falls through to the
                // previewconfig lookup.
                Class clazz = SystemParamServiceHelper.class;
                Method method = clazz.getMethod("loadPublicParametersFromCache", String.class);
                Map<String, Object> setting =
                        (Map<String, Object>) method.invoke(clazz.newInstance(),
                                "bos_fileserverconfig");
                if (!ObjectUtils.isEmpty(setting)) {
                    String preview = (String) setting.get("previewbuttongroup");
                    if (StringUtils.isNotBlank(preview)) {
                        // With a map and mode "3", the first non-empty OnlyOffice address (slot 1,
                        // then slot 2) plus the api.js path is stored as customjs. Mode "3" is
                        // returned whether or not an address was found.
                        if (map != null && "3".equals(preview)) {
                            String onlyofficeserviceaddress = (String) setting.get("onlyofficeserviceaddress1");
                            if (StringUtils.isEmpty(onlyofficeserviceaddress)) {
                                onlyofficeserviceaddress = (String) setting.get("onlyofficeserviceaddress2");
                            }
                            if (StringUtils.isNotEmpty(onlyofficeserviceaddress)) {
                                map.put("customjs", onlyofficeserviceaddress + "/web-apps/apps/api/documents/api.js");
                                return preview;
                            }
                        }
                        return preview;
                    }
                }
            } catch (Throwable e) {
                logger.error("获取6.0预览类型错误" + e.getMessage());
            }
            // The older parameter is a JSON string parsed into a map. Values other than "1" and
            // "2" keep the default.
            Object setStr = SystemParamServiceHelper.loadPublicParameterFromCache("previewconfig");
            if (!ObjectUtils.isEmpty(setStr)) {
                Map<String, Object> setting = (Map<String,
                        Object>) SerializationUtils.fromJsonString(setStr.toString(), Map.class);
                if ("1".equals(setting.get("previewtype"))) {
                    previewtype = "1";
                }
                if ("2".equals(setting.get("previewtype"))) {
                    previewtype = "2";
                }
            }
        } catch (Exception e) {
            logger.error("获取预览类型错误" + e.getMessage());
        }
        return previewtype;
    }

    /**
     * Passing null means customjs is never written, although mode "3" can still be returned.
     */
    public static String getPreviewType() {
        return UrlServiceUtils.getPreviewType(null);
    }

    /**
     * 本地图标地址获取
     *
     * @param path 地址
     * @param baseUrl 需要更换的地址
     * @return
     */
    public static String getLoaclIconFullUrl(String path, String baseUrl) {
        // Builds the local icon URL on the current domain context, then swaps that context for
        // baseUrl when one is given.
        String url = getLoaclIconFullUrl(path);
        return replacePath(url, baseUrl);
    }

    /**
     * 本地图标地址获取
     *
     * @param path
     * @return
     */
    public static String getLoaclIconFullUrl(String path) {
        // Only one leading slash is removed before joining with "/", so "/img/a.png" becomes the
        // context plus "/img/a.png", while a path starting with two slashes keeps one extra slash.
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        String domianUrl = UrlService.getDomainContextUrl();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return domianUrl + '/' + path;
    }

    /**
     * A null baseUrl makes replacePath return the URL unchanged, so the current domain is kept.
     */
    public static String getFileFullUrl(String iconImage) {
        return getFileFullUrl(iconImage, null);
    }


    /**
     * Local icons, as judged by AttachConstant.isLocalIcon, get a domain-based URL. Any other
     * value is treated as a file service path and turned into a signed download URL. A blank input
     * is returned as is.
     */
    public static String getFileFullUrl(String iconImage, String baseUrl) {
        if (!StringUtils.isBlank(iconImage)) {
            if (AttachConstant.isLocalIcon(iconImage)) {
                // 本地图片取全路径地址
                iconImage = getLoaclIconFullUrl(iconImage, baseUrl);
            } else {
                // 文件服务图标id，取下载地址
                iconImage = getDownloadUrl(iconImage, baseUrl);
            }
        }
        return iconImage;
    }


    /**
     * A type derived from the file name wins and is lowercased. Otherwise the numeric codes listed
     * for getAttachmentPreviewUrlAndType, or the extension words, map to extensions, so "10" or
     * "ZIP" gives "zip". Anything unmatched gives the empty string.
     */
    private static String getFileTypeCode(String fileType, String fileName) {
        if (StringUtils.isEmpty(fileType) && StringUtils.isEmpty(fileName)) {
            return "";
        }
        // 根据文件名称判断
        String type = FileUtils.getFileType(fileName);
        if (!StringUtils.isEmpty(type)) {
            return StringUtils.lowerCase(type);
        }
        if ("1".equals(fileType) || "pdf".equalsIgnoreCase(fileType)) {
            return "pdf";
        } else if ("2".equals(fileType) || FileUtils.isImage(type)) {
            return "jpg";
        } else if ("4".equals(fileType) || "ofd".equalsIgnoreCase(fileType)) {
            return "ofd";
        } else if ("8".equals(fileType) || "txt".equalsIgnoreCase(fileType)) {
            return "txt";
        } else if ("9".equals(fileType) || "xml".equalsIgnoreCase(fileType)) {
            return "xml";
        } else if ("10".equals(fileType) || "zip".equalsIgnoreCase(fileType)) {
            return "zip";
        } else {
            return "";
        }
    }


    /**
     * 根据类型获取档型类型
     * @param type 类型
     * @return 文档的模板类型
     */
    private static String getDocumentType(String type) {
        // Groups extensions into word, cell or slide, with pdf, txt and xml counted as word.
        // Matching is case-sensitive, and unlisted types such as jpg or ofd are returned unchanged
        // by the default branch falling through to the final return.
        switch (type) {
            case "doc":
            case "docm":
            case "docx":
            case "dot":
            case "dotm":
            case "dotx":
            case "epub":
            case "fb2":
            case "fodt":
            case "htm":
            case "html":
            case "mht":
            case "mhtml":
            case "odt":
            case "ott":
            case "rtf":
            case "stw":
            case "sxw":
            case "txt":
            case "wps":
            case "wpt":
            case "xml":
            case "pdf":
                return "word";
            case "csv":
            case "et":
            case "ett":
            case "fods":
            case "ods":
            case "ots":
            case "sxc":
            case "xls":
            case "xlsb":
            case "xlsm":
            case "xlsx":
            case "xlt":
            case "xltm":
            case "xltx":
                return "cell";
            case "dps":
            case "dpt":
            case "fodp":
            case "odp":
            case "otp":
            case "pot":
            case "potm":
            case "potx":
            case "pps":
            case "ppsm":
            case "ppsx":
            case "ppt":
            case "pptm":
            case "pptx":
            case "sxi":
                return "slide";
            default:

        }
        return type;
    }

}
