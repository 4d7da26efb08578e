/*
 * Handles the invoice import operations for the full pool, selected by operation key. After a
 * permission check, operate either builds and downloads a blank Excel template or shows the user's
 * latest import result. afterUpload takes an uploaded file, reads it from the attachment service
 * and hands it to ExcelInvoiceUploadHelper with source "full_pool", then reports the helper's tip.
 * The result view reads the per-user cache of import keys and looks up the newest one.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.invoice.collector.InvoiceExcelImportTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 全票池引入发票：下载引入模板、上传填好的模板引入发票(后台处理)、查看最近一次引入的结果
 */
public class ImportOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(ImportOperateService.class);

    /** 模板各页的发票类型 */
    private static final InputInvoiceTypeEnum[] TEMPLATE_TYPES = {InputInvoiceTypeEnum.SPECIAL_PAPER, InputInvoiceTypeEnum.ORDINARY_PAPER,
            InputInvoiceTypeEnum.ORDINARY_ELECTRON, InputInvoiceTypeEnum.ELECTRIC_SPECIAL, InputInvoiceTypeEnum.ELECTRIC_ORDINARY};

    /** 模板字段：字段标识与标题 */
    private static final String[][] TEMPLATE_FIELDS = {
            {"invoice_code", "发票代码"}, {"invoice_no", "发票号码"}, {"invoice_date", "开票日期"}, {"invoice_amount", "金额"},
            {"total_tax_amount", "税额"}, {"total_amount", "价税合计"}, {"check_code", "校验码"}, {"buyer_name", "购方名称"},
            {"buyer_tax_no", "购方税号"}, {"saler_name", "销方名称"}, {"saler_tax_no", "销方税号"}, {"remark", "备注"}, {"tag", "发票标注"}};

    public ImportOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    /**
     * Only the template and result keys do anything. Any other key stops after the permission
     * check.
     */
    @Override
    public void operate() {
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无引入发票权限", "ImportOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        if (OPERATE_DOWNLOAD_TEMPLATE.equals(type)) {
            downloadTemplate();
        } else if (OPERATE_IMPORT_RESULT.equals(type)) {
            showImportResult();
        }
    }

    /**
     * 生成引入模板：每种发票一页，首行为"页名#实体#发票类型"，第三行为字段标识，第四行为标题，第五行起填写发票
     */
    private void downloadTemplate() {
        // Both the workbook and the buffer are closed by try-with-resources, even when writing
        // fails.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (InputInvoiceTypeEnum typeEnum : TEMPLATE_TYPES) {
                Sheet sheet = workbook.createSheet(typeEnum.getName());
                // Only the first cell of row 0 is filled, with name, entity and code joined by
                // '#'.
                sheet.createRow(0).createCell(0).setCellValue(typeEnum.getName() + '#' + InputInvoiceTypeEnum.getEntity(typeEnum.getCode()) + '#' + typeEnum.getCode());
                sheet.createRow(1);
                Row keyRow = sheet.createRow(2);
                Row captionRow = sheet.createRow(3);
                // The two fully digital types share the same field list minus invoice_code.
                boolean noCode = InputInvoiceTypeEnum.ELECTRIC_SPECIAL == typeEnum || InputInvoiceTypeEnum.ELECTRIC_ORDINARY == typeEnum;
                // The column counter advances only for written fields, so skipping a field leaves
                // no gap. Digital types get 12 columns starting with invoice_no at column 0, and
                // the others get all 13.
                int col = 0;
                for (String[] field : TEMPLATE_FIELDS) {
                    // Fully digital invoices have no invoice code column.
                    if (noCode && "invoice_code".equals(field[0])) {
                        continue;
                    }
                    keyRow.createCell(col).setCellValue(field[0]);
                    captionRow.createCell(col).setCellValue(field[1]);
                    col++;
                }
            }
            workbook.write(out);
            // The finished workbook bytes are uploaded as a temporary file, and the browser
            // downloads the returned URL.
            String url = FileUploadUtils.getTempFileUrl(RimConstellationUntrans.InvoiceCollectPlugin_101, new ByteArrayInputStream(out.toByteArray()), 5000);
            plugin.getView().download(url);
        } catch (IOException e) {
            LOGGER.error("生成全票池引入模板失败", e);
            plugin.getView().showErrorNotification(ResManager.loadKDString("生成模板失败", "ImportOperateService_1", "imc-rim-formplugin"));
        }
    }

    /**
     * 最近一次引入的处理状态：1解析中，2完成(有发票)，3完成(无发票或失败)；完成后下载引入结果
     */
    private void showImportResult() {
        // The cache entry for this user is a JSON array of result keys. The last element is the
        // newest, so ["k1","k2"] reads the result stored under "k2".
        JSONArray keys = JSONArray.parseArray(CacheHelper.get(InvoiceExcelImportTask.excelFileIdCacheKey + RequestContext.get().getUserId()));
        // A missing or empty key list, or a result no longer in the cache, all end in the same
        // notice.
        String resultStr = (keys == null || keys.isEmpty()) ? null : CacheHelper.get(keys.getString(keys.size() - 1));
        if (StringUtils.isBlank(resultStr)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有引入记录或引入结果已过期", "ImportOperateService_2", "imc-rim-formplugin"), 2000);
            return;
        }
        JSONObject result = JSONObject.parseObject(resultStr);
        // Status "1" means still resolving, so nothing is downloaded yet.
        if ("1".equals(result.getString("resolve_status"))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票正在引入中，请稍后查看", "ImportOperateService_3", "imc-rim-formplugin"), 2000);
            return;
        }
        // A finished import with no URL produced no invoices.
        String url = result.getString("url");
        if (StringUtils.isEmpty(url)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("引入的文件中没有发票数据", "ImportOperateService_4", "imc-rim-formplugin"), 2000);
            return;
        }
        plugin.getView().download(url);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded file is imported, and an empty upload does nothing.
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        // The permission checked is the result operation's, not the current operation key.
        if (!checkPermission(OPERATE_IMPORT_RESULT)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无引入发票权限", "ImportOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        String fileUrl = (String) urls[0];
        JSONObject fileParam = new JSONObject();
        fileParam.put("fileUrl", fileUrl);
        // The name is the text after the last '/'. For ".../a/pool.xlsx" that is "pool.xlsx". A
        // URL with no '/' keeps the whole string, since -1 + 1 = 0.
        fileParam.put("fileName", fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
        // The whole-pool import is for users that see every org.
        HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(plugin.getView());
        // A null permission result is treated as not admin.
        fileParam.put("isAdmin", permOrgResult != null && permOrgResult.hasAllOrgPerm());
        JSONObject paramResult = new JSONObject();
        paramResult.put("source", "full_pool");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            // The helper fills paramResult. Its tipDescription, when non-empty, replaces the
            // default "引入完成" message.
            ExcelInvoiceUploadHelper.getResolveResult(in, fileParam, null, paramResult);
            String tip = paramResult.getString("tipDescription");
            plugin.getView().showSuccessNotification(StringUtils.isNotEmpty(tip) ? tip
                    : ResManager.loadKDString("引入完成", "ImportOperateService_5", "imc-rim-formplugin"), 3000);
        } catch (MsgException e) {
            // A MsgException shows its own message. An IOException from reading the file is logged
            // and shown as a generic read failure.
            plugin.getView().showErrorNotification(e.getErrorMsg());
        } catch (IOException e) {
            LOGGER.error("读取引入文件失败", e);
            plugin.getView().showErrorNotification(ResManager.loadKDString("读取引入文件失败", "ImportOperateService_6", "imc-rim-formplugin"));
        }
    }
}
