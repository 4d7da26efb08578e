/*
 * Handles attachment jobs: insert queues a row with down_type att, and doBusiness turns that row
 * into a rim_attach record plus a rim_attach_relation link. Some queue columns are reused: ofd_url
 * carries the expense or relation id, xml_url the user id, and region "invoice" marks an invoice
 * link. If an attachment with the row's serial number already exists, it is reused and only the
 * user and the link are filled in. Otherwise both URLs are downloaded and re-uploaded before a new
 * attachment is saved.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

public class FileHandleAttachDownService extends FileHandleService {

    private static final Log Logger = LogFactory.getLog(FileHandleAttachDownService.class);

    /**
     * Returns true for a row with neither URL, so operate deletes it without creating anything; it
     * returns false only when the uploads leave both URLs empty, which lets the row be retried.
     */
    @Override
    public boolean doBusiness(DynamicObject object) {
        String serialNo = object.getString("serial_no");
        String localUrl = object.getString("download_url");
        String snapshotUrl = object.getString("snapshot_url");
        String expenseId = object.getString("ofd_url");
        String userId = object.getString("xml_url");
        String region = object.getString("region");
        boolean isInvoiceRelation = StringUtils.equals("invoice", region);
        if (StringUtils.isEmpty(localUrl) && StringUtils.isEmpty(snapshotUrl)) {
            return true;
        }
        // attach_no is matched against the queue row's serial number, so a retried or repeated job
        // finds the attachment created earlier instead of adding a second one.
        QFilter filter = new QFilter("attach_no", "=", serialNo);
        // At most two keys are fetched and only the first is used.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_attach",
                new QFilter[] {filter}, "id", 2);
        // Relation type "1" is used for expense links and "3" for invoice links; for example,
        // insert receives relationType "1" and stores region "invoice", and this method then
        // writes relation_type "3".
        String relationType = "1";
        if (isInvoiceRelation){
            relationType = "3";
        }
        if (pks != null && !pks.isEmpty()) {
            Object id = pks.get(0);
            DynamicObject attachSave = BusinessDataServiceHelper.loadSingle(id, "rim_attach");
            if (attachSave != null) {
                long user = DynamicObjectUtil.getDynamicObjectLongValue(attachSave.get("user"));
                // The user is filled in only when the stored attachment has none, so an existing
                // owner is kept; a non-numeric user id throws from Long.valueOf, which operate
                // counts as a failure.
                if (user <= 0 && StringUtils.isNotBlank(userId)) {
                    attachSave.set("user", Long.valueOf(userId));
                    SaveServiceHelper.save(new DynamicObject[] {attachSave});
                }
            }
            String attachId = String.valueOf(id);
            QFilter filter1 = new QFilter("attach_id", "=", attachId);
            QFilter filter2 = null;
            QFilter  filter3 = null;
            // Invoice links are matched by relation_id and relation_type, expense links by
            // expense_id alone.
            if (isInvoiceRelation){
                filter2 = new QFilter("relation_id", "=", expenseId);
                filter3 = new QFilter("relation_type", "=", relationType);
            }else {
                filter2 = new QFilter("expense_id", "=", expenseId);
            }
            DynamicObject relation = QueryServiceHelper.queryOne("rim_attach_relation", "id",
                    new QFilter[] {filter1, filter2, filter3});
            // An existing link means the job is already done, so it returns true without saving.
            if (relation != null) {
                return true;
            }
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            item.set("relation_type",relationType);
            item.set("attach_id", attachId);
            if (isInvoiceRelation){
                item.set("relation_id", expenseId);
            }else {
                item.set("expense_id", expenseId);
            }
            SaveServiceHelper.save(new DynamicObject[] {item});
        } else {

            // The download call also reports the file type, which is used below to build a name
            // when none was given.
            JSONObject localObj =
                    FileUtils.downLoadAndUploadWithFileType(localUrl, MD5.md5Hex(localUrl));
            String fileType = "";
            // If the call returns null, localUrl keeps the original URL.
            if (localObj != null) {
                localUrl = localObj.getString("file_url");
                fileType = localObj.getString("file_type");
            }
            snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl, MD5.md5Hex(snapshotUrl));
            // Checked on the values after upload; false leaves the row in the queue for another
            // attempt.
            if (StringUtils.isEmpty(localUrl) && StringUtils.isEmpty(snapshotUrl)) {
                return false;
            }
            DynamicObject needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
            // Prefers the uploaded main file and falls back to the snapshot.
            needSaveAttach.set("attach_url",
                    StringUtils.isNotEmpty(localUrl) ? localUrl : snapshotUrl);
            needSaveAttach.set("snapshot_url", snapshotUrl);
            needSaveAttach.set("attach_name", object.getString("attachment_name"));
            String originalFileName = object.getString("original_file_name");
            // Example: attachment_name "receipt" with a reported type "pdf" gives "receipt.pdf";
            // an original name that was given is kept as is.
            if (StringUtils.isEmpty(originalFileName) && StringUtils.isNotEmpty(fileType)) {
                originalFileName = object.getString("attachment_name") + "." + fileType;
            }
            needSaveAttach.set("original_name", originalFileName);
            needSaveAttach.set("attach_type", object.getString("file_type"));
            needSaveAttach.set("remark", object.getString("remark"));
            needSaveAttach.set("attach_no", serialNo);
            if (StringUtils.isNotBlank(userId)) {
                needSaveAttach.set("user", Long.valueOf(userId));
            }
            needSaveAttach.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] {needSaveAttach});
            // A new attachment is linked only when there is an id to link to; without one it is
            // saved with no relation.
            if (!StringUtils.isEmpty(expenseId)) {
                DynamicObject item =
                        BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                item.set("relation_type",relationType);
                item.set("attach_id", String.valueOf(needSaveAttach.getPkValue()));
                if (isInvoiceRelation){
                    item.set("relation_id", expenseId);
                }else {
                    item.set("expense_id", expenseId);
                }
                SaveServiceHelper.save(new DynamicObject[] {item});
            }
        }
        return true;
    }

    /**
     * Does nothing when a row with this id already exists, so a repeated push keeps the first
     * queued row and its attempt count.
     */
    @Override
    public void insert(String fileId, JSONObject object) {
        QFilter filter = new QFilter("id", "=", fileId);
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice_file_aws", "id",
                new QFilter[] {filter});
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
            obj.set("id", fileId);
            obj.set("serial_no", object.getString("serialNo"));
            obj.set("download_url", object.getString("localUrl"));
            obj.set("snapshot_url", object.getString("snapshotUrl"));
            obj.set("ofd_url", object.getString("expenseId"));
            String fileType = object.getString("fileType");
            // An empty fileType falls back to attachmentType.
            if (StringUtils.isEmpty(fileType)) {
                fileType = object.getString("attachmentType");
            }
            obj.set("file_type", fileType);
            obj.set("attachment_name", object.getString("attachmentName"));
            obj.set("remark", object.getString("remark"));
            obj.set("deal_times", 0);
            obj.set("update_time", new Date());
            obj.set("status", "0");
            obj.set("create_time", new Date());
            obj.set("down_type", DOWN_TYPE_ATT);
            String relationType = object.getString("relationType");
            // Only relationType "1" sets region; any other value leaves it empty, and doBusiness
            // then treats the job as an expense link.
            if (StringUtils.equals("1", relationType)){
                obj.set("region", "invoice");
            }
            String userId = object.getString("userId");
            // The user id is stored only when given; doBusiness copies it onto the attachment.
            if (StringUtils.isNotEmpty(userId)) {
                obj.set("xml_url", userId);
            }
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }
}
