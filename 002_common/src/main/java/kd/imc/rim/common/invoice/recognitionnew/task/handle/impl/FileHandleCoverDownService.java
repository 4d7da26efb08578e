/*
 * Queue handler that brings synced document covers into local storage. insert adds a queue row to
 * rim_invoice_file_aws for the cover handler type. doBusiness later processes each such row. It
 * reuses a cover with the same number, or downloads the cover and snapshot and saves a new
 * rim_cover. It then links the cover to the document in rim_cover_relation if no link exists yet.
 * doBusiness returns true when the row needs no more work and false when it should be tried again.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * 同步的单据封面：下载封面文件和快照存为封面（rim_cover），并与单据关联（rim_cover_relation）。
 * 队列行中 serial_no 为封面编号，ofd_url 为单据id，remark 为封面来源
 */
public class FileHandleCoverDownService extends FileHandleService {

    @Override
    public void insert(String fileId, JSONObject object) {
        // Queuing is keyed on fileId. A second insert with the same id is ignored and the first
        // row's data stays.
        DynamicObject exists = QueryServiceHelper.queryOne("rim_invoice_file_aws", "id",
                new QFilter[]{new QFilter("id", "=", fileId)});
        if (exists != null) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id", fileId);
        obj.set("serial_no", object.getString("coverNo"));
        obj.set("download_url", object.getString("localUrl"));
        obj.set("snapshot_url", object.getString("snapshotUrl"));
        obj.set("ofd_url", object.getString("expenseId"));
        obj.set("file_type", object.getString("fileType"));
        obj.set("remark", object.getString("resource"));
        // A new row starts with zero attempts and status "0", the same starting values the other
        // handlers use.
        obj.set("deal_times", 0);
        obj.set("status", "0");
        obj.set("create_time", new Date());
        obj.set("update_time", new Date());
        obj.set("down_type", DOWN_TYPE_COV);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        String coverNo = object.getString("serial_no");
        String expenseId = object.getString("ofd_url");
        String resource = object.getString("remark");
        // A cover already saved under this number is reused without downloading, so a rerun can at
        // most add the relation.
        DynamicObject cover = QueryServiceHelper.queryOne("rim_cover", "id",
                new QFilter[]{new QFilter("cover_no", "=", coverNo)});
        Object coverId;
        if (cover != null) {
            coverId = cover.get("id");
        } else {
            String localUrl = object.getString("download_url");
            String snapshotUrl = object.getString("snapshot_url");
            // With nothing to download, the row is finished without a cover and without a
            // relation.
            if (StringUtils.isEmpty(localUrl) && StringUtils.isEmpty(snapshotUrl)) {
                return true;
            }
            if (StringUtils.isNotEmpty(localUrl)) {
                // Each source URL is copied into local file storage under the MD5 of that URL. The
                // stored address replaces the source URL, and an empty result is treated as a
                // failed download below.
                localUrl = FileUtils.downLoadAndUpload(localUrl, MD5.md5Hex(localUrl));
            }
            if (StringUtils.isNotEmpty(snapshotUrl)) {
                snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl, MD5.md5Hex(snapshotUrl));
            }
            // Both downloads failed: try again later.
            if (StringUtils.isEmpty(localUrl) && StringUtils.isEmpty(snapshotUrl)) {
                return false;
            }
            DynamicObject needSaveCover = BusinessDataServiceHelper.newDynamicObject("rim_cover");
            needSaveCover.set("cover_no", coverNo);
            // The file type defaults to "1" when the queue row has none.
            needSaveCover.set("cover_type", StringUtils.defaultIfEmpty(object.getString("file_type"), "1"));
            // Each address falls back on the other, so a single successful download fills both
            // columns. For example, if only the snapshot downloads, cover_url and snapshot_url
            // both hold the snapshot address.
            needSaveCover.set("cover_url", StringUtils.isNotEmpty(localUrl) ? localUrl : snapshotUrl);
            needSaveCover.set("snapshot_url", StringUtils.isNotEmpty(snapshotUrl) ? snapshotUrl : localUrl);
            needSaveCover.set("resource", resource);
            needSaveCover.set("create_time", new Date());
            needSaveCover.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{needSaveCover});
            // The key of the cover just saved becomes the coverId used for the relation.
            coverId = needSaveCover.getPkValue();
        }
        // Without a document id the cover alone completes the row.
        if (StringUtils.isEmpty(expenseId)) {
            return true;
        }
        // Checking both cover and document before inserting stops a rerun from adding a second
        // identical link. Cover ids are compared and stored as strings.
        DynamicObject relation = QueryServiceHelper.queryOne("rim_cover_relation", "id",
                new QFilter[]{new QFilter("cover_id", "=", String.valueOf(coverId)), new QFilter("expense_id", "=", expenseId)});
        if (relation == null) {
            DynamicObject needSaveRelation = BusinessDataServiceHelper.newDynamicObject("rim_cover_relation");
            needSaveRelation.set("cover_id", String.valueOf(coverId));
            needSaveRelation.set("expense_id", expenseId);
            needSaveRelation.set("resource", resource);
            needSaveRelation.set("create_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{needSaveRelation});
        }
        return true;
    }
}
