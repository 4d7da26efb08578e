/*
 * Static helpers that turn an uploaded file path into a saved rim_attach record and work out
 * preview icon URLs and preview display flags. saveAttach first re-uploads files whose path is
 * longer than 200 characters. It then splits a name into base name and extension, and a missing or
 * disallowed extension gives an error notification on the calling plugin's view and a null result.
 * Otherwise it hashes the stored content with SHA-256 and saves a new record for the logged-in
 * user and the opener's rim_user. The two getPreviewIconUrl overloads apply the same selection
 * rule to record fields and to camel-case JSON keys, and the full-URL variants wrap them.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsAttachmentService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件服务类
 */
public class FpzsAttachService {

    private static Log logger = LogFactory.getLog(FpzsAttachService.class);
    
    private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";
    private static final String ATTACH_PDF_ICON_URL = "/rim/attach/" + ATTACH_PDF_ICON_NAME;

    /**
     * Plain delegation to FpzsAttachmentService.
     */
    public static String getAttachIconUrl(String attachUrl) {
        return FpzsAttachmentService.getAttachIconUrl(attachUrl);
    }

    /**
     * 附件保存方法
     */
    public static DynamicObject saveAttach(String originalFileName, String urlPath, AbstractFormPlugin plugin) {
        // Both stay null until the name is parsed below; a null fileType ends in rejection at the
        // extension check.
        String fileName = null;
        String fileType = null;

        // urlPath过长时先下载再转存
        if (StringUtils.isNotEmpty(urlPath) && urlPath.length() > 200) {
            // A long path is read through the attachment file service, decoded, and stored again
            // under the invoice directory, and urlPath is switched to the new upload's path. On
            // IOException the method carries on with whatever urlPath holds at that moment.
            try (InputStream fileInputStream = UrlServiceUtils
                    .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService()
                            .getInputStream(urlPath))) {
                // The new name is a random id plus the type taken from the original file name.
                String newFileName = UUID.randomUUID() + "." + FileUtils.getFileType(originalFileName);
                String storePath = FileUploadUtils.getInvoiceDir("invoice") + newFileName;
                String sourceUrlPath = urlPath;
                urlPath = FileUploadUtils.upload(storePath, newFileName, fileInputStream);
                // Deletes the source file at the original long urlPath once the new copy is uploaded.
                FileUploadUtils.delete(sourceUrlPath);
            } catch (IOException e) {
                // 出现异常不处理
            }
        }

        // With no name given, the last path segment is used instead: "dir/report.v2.pdf" gives
        // name "report.v2" and type "pdf". A segment without a dot leaves fileType null.
        if (StringUtils.isEmpty(originalFileName)) {
            originalFileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
            if (StringUtils.isNotBlank(originalFileName)) {
                int dotIndex = originalFileName.lastIndexOf('.');
                fileName = dotIndex == -1 ? originalFileName : originalFileName.substring(0, dotIndex);
                fileType = dotIndex == -1 ? null : originalFileName.substring(dotIndex + 1);
            }
            else {
                // A blank last segment gets a random name, but fileType stays null, so the file is
                // rejected further down.
                fileName = UUID.randomUUID();
            }
        }
        else {
            // A supplied name without any dot is rejected straight away, before any record is
            // built.
            if (originalFileName.lastIndexOf('.') == -1) {
                plugin.getView()
                        .showErrorNotification(ResManager.loadKDString("无法识别的文件类型", "FpzsAttachService_0",
                                "imc-rim-formplugin", new Object[0]));
                return null;
            }
            // Splitting at the last dot turns "a.b.docx" into name "a.b" and type "docx"; ".pdf"
            // gives an empty name and type "pdf".
            fileName = originalFileName.substring(0, originalFileName.lastIndexOf('.'));
            fileType = originalFileName.substring(originalFileName.lastIndexOf('.') + 1);
        }

        // 附件名称如果超过50位截取
        if (fileName.length() > 50) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("文件名过长，已自动为您截取前30个字符", "FpzsAttachService_1",
                            "imc-rim-formplugin", new Object[0]));
            fileName = fileName.substring(0, 30);
        }
        // Also catches an empty extension, as in "file.", which the split above yields as "".
        if (fileType == null || StringUtils.isEmpty(fileType)) {
            plugin.getView()
                    .showErrorNotification(ResManager.loadKDString("无法识别文件格式，请确认文件是否正常",
                            "FpzsAttachService_3", "imc-rim-formplugin", new Object[0]));
            return null;
        }
        // Accepted when the all-types flag is on, or when the lower-cased extension is in
        // InputInvoiceConstant.ALLOW_FILE_TYPE.
        if (FpzsConstant.isAttachAallType() || Arrays.asList(InputInvoiceConstant.ALLOW_FILE_TYPE).contains(fileType.toLowerCase())) {
            Date createTime = new Date();
            FileService service = FileServiceFactory.getAttachmentFileService();
            InputStream fileInputStream = service.getInputStream(urlPath);
            // The hash is taken over the content at the final urlPath, which is the re-uploaded
            // copy when the path was long.
            String attachHash = FileUtils.getSHA256(fileInputStream);

            // 当前登陆人
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            
            Map<String, Object> cParams = plugin.getView().getFormShowParameter().getCustomParams();
            // Same rim_user value that the attachment list filters on, so the saved record appears
            // under that filter.
            Long rim_user = BigDecimalUtil.transDecimal(cParams.get("rim_user")).longValue();
            
            // 新建对象并保存
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
            
            // attach_type codes: "4" ofd, "1" pdf, "5" doc/docx, "6" xls/xlsx, "7" pptx, "8" txt,
            // "2" image; any other type stores its lower-cased extension. Only pdf and image set
            // preview URLs here.
            String iconImage = "";
            if ("ofd".equalsIgnoreCase(fileType)) {
                dynamicObject.set("attach_type", "4");
            } else if ("pdf".equalsIgnoreCase(fileType)) {
                dynamicObject.set("attach_type", "1");
                iconImage = FpzsAttachmentService.getAttachIconUrl(urlPath);
                dynamicObject.set("icon_url", iconImage);
                dynamicObject.set("snapshot_url", iconImage);
            } else if ("doc".equalsIgnoreCase(fileType) || "docx".equalsIgnoreCase(fileType)) {
                dynamicObject.set("attach_type", "5");
            } else if ("xls".equalsIgnoreCase(fileType) || "xlsx".equalsIgnoreCase(fileType)) {
                dynamicObject.set("attach_type", "6");
            } else if ("pptx".equalsIgnoreCase(fileType)) {
                dynamicObject.set("attach_type", "7");
            } else if ("txt".equalsIgnoreCase(fileType)) {
                dynamicObject.set("attach_type", "8");
            } else if (FileUtils.isImage(fileType)) {
                dynamicObject.set("snapshot_url", urlPath);
                dynamicObject.set("attach_type", "2");
            } else { // 其他类型使用文件扩展名
                dynamicObject.set("attach_type", fileType == null ? "" : fileType.toLowerCase());
            }
            // Every new attachment starts in the "other" category.
            dynamicObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
            dynamicObject.set("original_name", originalFileName);
            dynamicObject.set("attach_hash_value", attachHash);
            dynamicObject.set("update_time", new Date());
            dynamicObject.set("create_time", createTime);
            dynamicObject.set("attach_name", fileName);
            dynamicObject.set("user", userId);
            dynamicObject.set("file_extension", fileType);
            dynamicObject.set("rim_user", rim_user);
            // attach_no is a fresh random id for each save.
            String attachNo = UUID.randomUUID();
            dynamicObject.set("attach_no", attachNo);
            dynamicObject.set("attach_url", urlPath);

            // Returns the saved object, the first element of the array SaveServiceHelper.save
            // gives back.
            dynamicObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[] {dynamicObject})[0];
            return dynamicObject;
        }
        else {
            plugin.getView()
                    .showErrorNotification(ResManager.loadKDString("目前只支持图片/PDF/office文档/txt等格式作为附件",
                            "FpzsAttachService_2", "imc-rim-formplugin", new Object[0]));
            return null;
        }
    }
    
    /**
     * Picks snapshot_url first, then icon_url, then the default icon for attach_type. For images
     * (type "2"), attach_url wins over all of these.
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
     * Same rule as the record overload, reading camel-case keys from JSON.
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
        // The relative path from getPreviewIconUrl is turned into a full URL.
        String iconImage = getPreviewIconUrl(dynamicObject);
        return UrlServiceUtils.getFileFullUrl(iconImage);
    }
    
	public static String getPreviewIconFullUrl(JSONObject jsonObject) {
		String iconImage = getPreviewIconUrl(jsonObject);
		return UrlServiceUtils.getFileFullUrl(iconImage);
	}
    
    /**
     * Sets displayFlag for a preview map: "showImage" for images. OFD (code "4" or "ofd") and
     * types FileUtils does not allow for preview get the url of a placeholder page carrying a
     * not-supported message, and their downloadUrl is removed. Previewable types keep their url. A
     * null map is left alone.
     */
    public static void setImgMap(Map<String, Object> urlMap, String attachType) {
        if (urlMap == null) {
            return ;
        }
        if ("2".equalsIgnoreCase(attachType)) {
            urlMap.put("displayFlag", "showImage");
        } else if ("4".equalsIgnoreCase(attachType) || "ofd".equalsIgnoreCase(attachType)) {
            String domain = UrlService.getDomainContextUrl();
            String text = ResManager.loadKDString("暂不支持该格式预览", "H5AttachDetailPlugin_6", "imc-rim-formplugin", new Object[0]);
            urlMap.put("url", domain.concat("/kingdee/imc/viewinvoice/default.html?text=").concat(text));
            urlMap.remove("downloadUrl");
            urlMap.put("displayFlag", "showOther");
        } else if (FileUtils.isAllowPreviewFileType(attachType)) {
            urlMap.put("displayFlag", "showOther");
        } else {
            String domain = UrlService.getDomainContextUrl();
			String text = ResManager.loadKDString("暂不支持该格式预览", "H5AttachDetailPlugin_6",
					"imc-rim-formplugin", new Object[0]);
            urlMap.put("url", domain.concat("/kingdee/imc/viewinvoice/default.html?text=").concat(text));
            urlMap.remove("downloadUrl");
            urlMap.put("displayFlag", "showOther");
        }
    }
}
