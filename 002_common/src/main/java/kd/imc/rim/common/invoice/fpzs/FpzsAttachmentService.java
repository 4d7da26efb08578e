/*
 * Manages invoice attachment records (rim_attach) and their links to business serial numbers
 * (rim_attach_relation). saveAttach checks a stored file's name and extension, hashes its content
 * and maps the extension to an attach_type code. For PDF and OFD it also builds a preview image
 * through getAttachIconUrl, then saves the record. getAttachIconUrl converts the file to an image
 * and, when that yields nothing, falls back to a shared PDF icon in the file service, uploading it
 * from the classpath first if it is missing. The getPreviewIconUrl overloads choose which stored
 * URL to show, and the getPreviewIconFullUrl overloads make it absolute.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public class FpzsAttachmentService {
    private static Log logger = LogFactory.getLog(FpzsAttachmentService.class);

    private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";
    /**
     * Both the existence check and the upload of the fallback icon use this file-service path, so
     * once uploaded the icon is reused.
     */
    private static final String ATTACH_PDF_ICON_URL = "/rim/attach/" + ATTACH_PDF_ICON_NAME;



    /**
     * Extensions are matched after lowercasing, so "PDF" and "pdf" are both accepted.
     */
    private static final String[] ALLOW_FILE_TYPE = {"png", "bmp", "jpg", "jpeg", "webp","pdf","doc","docx","xls","xlsx","pptx","txt"};


    /**
     * 获得附件屏览快照url
     *
     * @param attachUrl
     * @return
     */
    public static String getAttachIconUrl(String attachUrl) {
        // A null type means the file goes through the PDF-to-jpg conversion branch.
        return getAttachIconUrl(attachUrl,null);
    }

    public static String getAttachIconUrl(String attachUrl,String fileType) {
        InputStream fileInputStream = null;
        String iconImage = "";
        try {
            fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachUrl);
            // The whole file is read into memory before conversion.
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            if("ofd".equalsIgnoreCase(fileType)){
                //ofd转图片
                iconImage = FileConvertUtils.ofd2image(streamByte,0);
            }else{
                iconImage = FileConvertUtils.pdf2image(streamByte, "jpg");
            }
        } catch (Exception e) {
            logger.error("pdf附件生成快照信息错误,使用本地icon", e);
        } finally {
            // The stream is closed in finally so it is released whether or not conversion
            // succeeded.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("关闭附件流失败", e);
                }
            }
        }

        // An OFD that produced no image returns an empty string and never gets the generic PDF
        // icon.
        if (StringUtils.isEmpty(iconImage)) {
            if("ofd".equalsIgnoreCase(fileType)){
                //ofd不生成基础的快照，为空即可
                return "";
            }
            FileService service = FileServiceFactory.getAttachmentFileService();
            boolean fileExist = service.exists(ATTACH_PDF_ICON_URL);
            if (fileExist) {
                iconImage = ATTACH_PDF_ICON_URL;
            } else {
                InputStream in = null;
                try {
                    // The icon is loaded from templates/fpy_icon_pdf.png on the context class
                    // loader and uploaded to the shared path; if that throws, the error is logged
                    // and an empty string is returned.
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    in = classLoader.getResourceAsStream("templates" + "/" + ATTACH_PDF_ICON_NAME);
                    String fileName = ATTACH_PDF_ICON_NAME;
                    iconImage = FileUploadUtils.upload("/rim/attach/" + fileName, fileName, in);
                } catch (Exception e) {
                    logger.error("上传本地附件icon失败", e);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        logger.error("关闭附件pdf_icon错误", e);
                    }
                }
            }
        }
        return iconImage;
    }


    /**
     * 保存附件对象
     *
     * @param originalFileName
     * @param urlPath
     * @return
     */
    public static DynamicObject saveAttach(String originalFileName, String urlPath, AbstractFormPlugin plugin) {
        // Returns null after showing a notification on the form when the name or type is refused;
        // otherwise it returns the saved record.
        String fileName = null;
        String fileType = null;
        if (StringUtils.isEmpty(originalFileName)) {
            // With no name given, the name is taken from the last URL segment. A segment with no
            // '.' keeps the whole segment as fileName and has no fileType, so it is refused below.
            originalFileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
            if (StringUtils.isNotBlank(originalFileName)) {
                int dotIndex = originalFileName.lastIndexOf('.');
                fileName = dotIndex == -1 ? originalFileName : originalFileName.substring(0, dotIndex);
                fileType = dotIndex == -1 ? null : originalFileName.substring(dotIndex + 1);
            } else {
                // A URL ending in '/' leaves a blank segment, so a random name is used; fileType
                // stays null and the type check below refuses it.
                fileName = UUID.randomUUID();
            }
        } else {
            // A supplied name with no '.' is refused at once.
            if (originalFileName.lastIndexOf('.') == -1) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("无法识别的文件类型", "FpzsAttachmentService_0", "imc-rim-common", new Object[0]));
                return null;
            }
            // The split is at the last dot: "scan.final.PDF" gives name "scan.final" and type
            // "PDF".
            fileName = originalFileName.substring(0, originalFileName.lastIndexOf('.'));
            fileType = originalFileName.substring(originalFileName.lastIndexOf('.') + 1);
        }
        // A name longer than 50 characters is cut to its first 30; for example, a 60-character
        // name keeps characters 0 to 29.
        if (fileName.length() > 50) {
            plugin.getView().showTipNotification(ResManager.loadKDString("文件名过长，已自动为您截取前30个字符", "FpzsAttachmentService_1", "imc-rim-common", new Object[0]));
            fileName = fileName.substring(0, 30);
        }
        if (fileType == null || !Arrays.asList(ALLOW_FILE_TYPE).contains(fileType.toLowerCase())) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("目前只支持图片/PDF/office文档/txt等格式作为附件", "FpzsAttachmentService_2", "imc-rim-common", new Object[0]));
            return null;
        }
        Date createTime = new Date();
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The file is read again from the file service to compute the SHA-256 stored as
        // attach_hash_value.
        InputStream fileInputStream = service.getInputStream(urlPath);
        String attachHash = FileUtils.getSHA256(fileInputStream);
        // The user id string from the request context must be numeric, or Long.parseLong throws
        // NumberFormatException.
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        // rim_user comes from the custom parameters the form was opened with.
        Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        String iconImage="";

        // attach_type codes are ofd 4, pdf 1, doc/docx 5, xls/xlsx 6, pptx 7, txt 8 and 2 for
        // everything else. PDF and OFD store the generated image as both icon_url and
        // snapshot_url. Office and txt files set neither, so their previews fall back to the
        // per-type icon.
        if ("ofd".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "4");
            iconImage = getAttachIconUrl(urlPath);
            dynamicObject.set("icon_url", iconImage);
            dynamicObject.set("snapshot_url", iconImage);
        } else if ("pdf".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "1");
            iconImage = getAttachIconUrl(urlPath);
            dynamicObject.set("icon_url", iconImage);
            dynamicObject.set("snapshot_url", iconImage);
        } else if ("doc".equalsIgnoreCase(fileType) || "docx".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "5");
        }else if ("xls".equalsIgnoreCase(fileType) || "xlsx".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "6");
        }else if ("pptx".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "7");
        }else if ("txt".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "8");
        }else {
            //屏览快照类型直接作为原文件
            dynamicObject.set("snapshot_url", urlPath);
            dynamicObject.set("attach_type", "2");
        }

        dynamicObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        dynamicObject.set("original_name", originalFileName);
        dynamicObject.set("attach_hash_value", attachHash);
        dynamicObject.set("update_time", new Date());
        dynamicObject.set("create_time", createTime);
        dynamicObject.set("attach_name", fileName);
        dynamicObject.set("user", userId);
        dynamicObject.set("file_extension", fileType);
        dynamicObject.set("rim_user", rim_user);
        String attachNo = UUID.randomUUID();
        dynamicObject.set("attach_no", attachNo);
        dynamicObject.set("attach_url", urlPath);
        // save returns the stored objects, and element 0 replaces the unsaved object so the caller
        // gets the persisted record.
        dynamicObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{dynamicObject})[0];
        return dynamicObject;
    }




    /**
     * Preference order is snapshot_url, then icon_url, then the default icon for the attach_type.
     * Type "2" (images) always ends with attach_url, even when a snapshot exists. For example, a
     * PDF with snapshot "/a.jpg" yields "/a.jpg".
     */
    public static String getPreviewIconUrl(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        String iconImage;
        if (StringUtils.isNotEmpty(dynamicObject.getString("snapshot_url"))) {
            iconImage = dynamicObject.getString("snapshot_url");
        } else if (StringUtils.isNotEmpty(dynamicObject.getString("icon_url"))) {
            iconImage = dynamicObject.getString("icon_url");
        } else {
            iconImage = AttachConstant.getAttachIconUrl(dynamicObject.getString("attach_type"));
        }
        if ("2".equals(dynamicObject.getString("attach_type"))) {
            iconImage = dynamicObject.getString("attach_url");
        }
        return iconImage;
    }


    /**
     * Same rules as the DynamicObject overload, read from camelCase keys.
     */
    public static String getPreviewIconUrl(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String iconImage;
        if (StringUtils.isNotEmpty(jsonObject.getString("snapshotUrl"))) {
            iconImage = jsonObject.getString("snapshotUrl");
        } else if (StringUtils.isNotEmpty(jsonObject.getString("iconUrl"))) {
            iconImage = jsonObject.getString("iconUrl");
        } else {
            iconImage = AttachConstant.getAttachIconUrl(jsonObject.getString("attachType"));
        }
        if ("2".equals(jsonObject.getString("attachType"))) {
            iconImage = jsonObject.getString("attachUrl");
        }
        return iconImage;
    }


    public static String getPreviewIconFullUrl(DynamicObject dynamicObject) {
        String iconImage = getPreviewIconUrl(dynamicObject);
        // The relative path chosen above is turned into a full URL; a null record gives a null
        // path here.
        return UrlServiceUtils.getFileFullUrl(iconImage);
    }


    public static String getPreviewIconFullUrl(JSONObject jsonObject) {
        String iconImage = getPreviewIconUrl(jsonObject);
        return UrlServiceUtils.getFileFullUrl(iconImage);
    }

    /**
     * Builds an unsaved rim_attach with timestamps, the current user, a random attach_no and the
     * "other" category. The caller fills in the file fields and saves it. rim_user is copied from
     * the map as is.
     */
    public static DynamicObject newAttachDynamicObj(Map<String, Object> customParam) {

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attachObject.set("create_time", new Date());
        attachObject.set("update_time", new Date());
        attachObject.set("user", userId);
        attachObject.set("rim_user", customParam.get("rim_user"));
        String attachNo = UUID.randomUUID();
        attachObject.set("attach_no", attachNo);
        attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);

        return attachObject;
    }

    public static void saveAttachRelation(String serialNo, String attachPkValue) {
        // Without a serial number there is nothing to link, so no row is written.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        // Relation type "3" ties the attachment to a serial number held in relation_id.
        QFilter attachRelationFilter = new QFilter("attach_id", "=",attachPkValue).and("relation_type","=","3").and("relation_id","=",serialNo);
        
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_attach_relation", "id",attachRelationFilter.toArray());
        
        // A row is inserted only when the query finds none, so a second call for an already linked
        // pair adds nothing.
        if(relations==null || relations.size()==0){
            DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            relationObject.set("attach_id", attachPkValue);
            relationObject.set("relation_type", "3");
            relationObject.set("relation_id", serialNo);
            SaveServiceHelper.save(new DynamicObject[]{relationObject});
        }
    }

}
