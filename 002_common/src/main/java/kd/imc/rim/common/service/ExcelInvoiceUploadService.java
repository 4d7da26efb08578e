/*
 * Checks that the uploaded file name is an Excel name, opens the stored attachment at fileUrl as a
 * decoded stream, and hands it to one of three ExcelInvoiceUploadHelper parsers. The choice
 * depends on the itemKey and resource values in businessParam. The helper's successData and
 * failData arrays are packed into a result JSON with errcode "0000", together with the tips object
 * the helper fills. Any exception thrown while fetching or parsing becomes errcode "0001" with the
 * exception message. The singleton keeps no per-call state, so one instance serves every caller.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class ExcelInvoiceUploadService {

    private static ExcelInvoiceUploadService instance = null;
    private static Log logger = LogFactory.getLog(ExcelInvoiceUploadService.class);

    private ExcelInvoiceUploadService() {
    }

    /**
     * The lock is taken on every call, so concurrent first calls still create exactly one
     * instance.
     */
    public static ExcelInvoiceUploadService getInstance() {
        synchronized (ExcelInvoiceUploadService.class) {
            if (instance == null) {
                instance = new ExcelInvoiceUploadService();
            }
        }
        return instance;
    }

    /**
     * An empty or non-Excel file name returns the fixed failure result before any file access;
     * otherwise the result always carries errcode, description and data.
     */
    public JSONObject uploadExcelInvoice(String fileUrl, String fileName, IRecognitionListener recognitionListener, JSONObject businessParam) {
        // 校验上传文件格式是否正确
        if (StringUtils.isEmpty(fileName) || !FileUtils.isExcel(fileName)) {
            return InvoiceUploadErrorType.getFailResult();
        }
        Long orgId = RequestContext.get().getOrgId();
        // A null businessParam is replaced by an empty object so the later getString calls,
        // including those in the catch block, cannot hit null.
        if (businessParam == null) {
            businessParam = new JSONObject();
        }
        // An org_id in businessParam overrides the organisation of the current request context.
        if (businessParam != null && businessParam.getLong("org_id") != null) {
            orgId = businessParam.getLong("org_id");
        }
        JSONObject tips = new JSONObject();
        JSONObject result = new JSONObject();
        // excelType is not changed anywhere below, so every success result reports 0.
        int excelType = 0;
        JSONArray recognitionResultData = null;
        // try-with-resources closes the decoded stream after parsing or on failure; a failure to
        // fetch the attachment is reported through the catch block as errcode 0001.
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            JSONArray failResultData = null;
            Boolean isAdmin = Boolean.FALSE;
            if (businessParam != null && businessParam.getBoolean("isAdmin") != null) {
                isAdmin = businessParam.getBoolean("isAdmin");
            }
            JSONObject fileParam = new JSONObject();
            fileParam.put("fileName", fileName);
            fileParam.put("fileUrl", fileUrl);
            fileParam.put("isAdmin", isAdmin);
            fileParam.put("orgId", orgId);
            fileParam.put("itemKey", businessParam.getString("itemKey"));
            fileParam.put("resource", businessParam.getString("resource"));
            // Both tax import item keys use the tax parser; a trailing entry whose desc says the
            // import continues in the background is appended to the success array, which must
            // therefore be non-null.
            if ("import_tax_excel".equals(businessParam.getString("itemKey")) || "import_hgjk_full".equals(businessParam.getString("itemKey"))) {
                JSONObject recognitionResult = ExcelInvoiceUploadHelper.getResolveTaxExcelResult(fileInputStream, fileParam, recognitionListener, tips);
                recognitionResultData = recognitionResult.getJSONArray("successData");
                recognitionResultData.add(new JSONObject().fluentPut("desc", ResManager.loadKDString("数据导入正在后台执行", "ExcelInvoiceUploadService_0", "imc-rim-common", new Object[0])));
                failResultData = recognitionResult.getJSONArray("failData");
            } else {
                // Only this exact resource value takes the general parser; it also appends the
                // background-import notice.
                if ("收票管理".equals(businessParam.getString("resource"))) {
                    JSONObject recognitionResult = ExcelInvoiceUploadHelper.getResolveResult(fileInputStream, fileParam, recognitionListener, tips);
                    recognitionResultData = recognitionResult.getJSONArray("successData");
                    recognitionResultData.add(new JSONObject().fluentPut("desc", ResManager.loadKDString("数据导入正在后台执行", "ExcelInvoiceUploadService_0", "imc-rim-common", new Object[0])));
                    failResultData = recognitionResult.getJSONArray("failData");
                } else {
                    // This parser receives only fileParam, not the stream opened above.
                    JSONObject recognitionResult = ExcelInvoiceUploadHelper.recognitionFpzsExcel(fileParam, recognitionListener);
                    recognitionResultData = recognitionResult.getJSONArray("successData");
                    failResultData = recognitionResult.getJSONArray("failData");
                }
            }

            result.put("errcode", "0000");
            result.put("description", ResManager.loadKDString("识别查验成功", "ExcelInvoiceUploadService_1", "imc-rim-common", new Object[0]));
            result.put("data", recognitionResultData);
            // failData is added only when it holds at least one entry.
            if (!CollectionUtils.isEmpty(failResultData)) {
                result.put("failData", failResultData);
            }
            result.put("excelType", excelType);
            result.put("tips", tips);
        } catch (Exception e) {
            logger.info("上传excel出错：", e);
            // For itemKey import_tax_excel the raw exception message replaces the formatted text;
            // import_hgjk_full keeps the formatted text. In both cases data holds one entry with
            // the raw message.
            String errorMessage = String.format(ResManager.loadKDString("识别查验失败:%1$s", "ExcelInvoiceUploadService_2", "imc-rim-common", new Object[0]), e.getMessage());
            if ("import_tax_excel".equals(businessParam.getString("itemKey"))) {
                errorMessage = e.getMessage();
            }
            recognitionResultData = new JSONArray();
            recognitionResultData.add(new JSONObject().fluentPut("desc", e.getMessage()));
            result.put("errcode", "0001");
            result.put("description", errorMessage);
            result.put("data", recognitionResultData);
        }
        return result;
    }

}
