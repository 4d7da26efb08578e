/*
 * Queue handler that creates images and snapshots for invoices whose pdf or ofd source is already
 * stored. insert queues one row per file id, preferring the ofd address over the pdf. doBusiness
 * reads the file from the attachment service and renders a snapshot through SnapshotService. It
 * then creates or updates the current tenant's rim_invoice_file row for the serial number. A false
 * return leaves the row for another attempt, while true finishes it.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 已有 pdf/ofd 源文件的发票生成图片和快照，写回发票文件表（rim_invoice_file）
 */
public class FileHandleCreateImgService extends FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleCreateImgService.class);

    @Override
    public void insert(String fileId, JSONObject object) {
        DynamicObject exists = QueryServiceHelper.queryOne("rim_invoice_file_aws", "id",
                new QFilter[]{new QFilter("id", "=", fileId)});
        if (exists != null) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id", fileId);
        // The serial number falls back to the file id when none is given.
        obj.set("serial_no", StringUtils.defaultIfEmpty(object.getString("serialNo"), fileId));
        String fileUrl = object.getString("ofdUrl");
        String fileType = "ofd";
        // When both addresses are given, the ofd is queued. With only pdfUrl, the pdf is queued.
        // With neither, download_url stays empty and doBusiness finishes the row at once.
        if (StringUtils.isEmpty(fileUrl)) {
            fileUrl = object.getString("pdfUrl");
            fileType = "pdf";
        }
        obj.set("download_url", fileUrl);
        obj.set("file_type", fileType);
        obj.set("deal_times", 0);
        obj.set("status", "0");
        obj.set("create_time", new Date());
        obj.set("update_time", new Date());
        obj.set("down_type", DOWN_TYPE_IMG);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        String serialNo = object.getString("serial_no");
        String fileUrl = object.getString("download_url");
        String fileType = object.getString("file_type");
        if (StringUtils.isEmpty(fileUrl)) {
            return true;
        }
        // The lookup is limited to the current tenant, so the same serial number under another
        // tenant is not matched.
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject fileIdObject = QueryServiceHelper.queryOne("rim_invoice_file", "id,snapshot_url",
                new QFilter[]{tenantFilter, serialFilter});
        // A snapshot made meanwhile (for example by the recognition upload) finishes the row.
        if (fileIdObject != null && StringUtils.isNotEmpty(fileIdObject.getString("snapshot_url"))) {
            return true;
        }
        byte[] content;
        // The stream is closed by the try block. A read failure returns false, so the row is kept
        // for another attempt.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            content = inputStream.readAllBytes();
        } catch (Exception e) {
            logger.error("读取发票文件失败:" + fileUrl, e);
            return false;
        }
        if (content == null || content.length == 0) {
            return false;
        }
        // The snapshot is named after the serial number with the source extension, and its hash is
        // computed from the bytes just read.
        JSONObject snapshot = new SnapshotService().createSnapshot(content, FileConvertUtils.getSHA256(content), fileUrl,
                serialNo + "." + fileType, fileType, true);
        String snapshotUrl = snapshot.getString("snapshotUrl");
        // Without a snapshot address nothing is written and the row stays pending.
        if (StringUtils.isEmpty(snapshotUrl)) {
            return false;
        }
        DynamicObject fileObject;
        // A new file row records the source under ofd_url or pdf_url according to its type.
        // original_type becomes "4" for ofd and "1" otherwise.
        if (fileIdObject == null) {
            fileObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileObject.set("tenant_no", TenantUtils.getTenantNo());
            fileObject.set("serial_no", serialNo);
            fileObject.set("create_time", new Date());
            fileObject.set(StringUtils.equalsIgnoreCase("ofd", fileType) ? "ofd_url" : "pdf_url", fileUrl);
            fileObject.set("original_type", StringUtils.equalsIgnoreCase("ofd", fileType) ? "4" : "1");
        } else {
            // The existing row is loaded as a full object so it can be changed and saved back.
            fileObject = BusinessDataServiceHelper.loadSingle(fileIdObject.get("id"), "rim_invoice_file");
        }
        // A PDF produced by the snapshot only fills an empty pdf_url. For a new pdf-type row,
        // pdf_url already holds the source, so the snapshot's PDF is not used.
        if (StringUtils.isNotEmpty(snapshot.getString("pdfUrl")) && StringUtils.isEmpty(fileObject.getString("pdf_url"))) {
            fileObject.set("pdf_url", snapshot.getString("pdfUrl"));
        }
        // One address serves as both image and snapshot, as in the upload task's pdf and ofd case.
        fileObject.set("image_url", snapshotUrl);
        fileObject.set("snapshot_url", snapshotUrl);
        fileObject.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{fileObject});
        return true;
    }
}
