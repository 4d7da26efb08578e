/*
 * Handles invoice file jobs with down_type down. insert copies fields from a pushed JSON into a
 * fresh queue row, replacing any earlier row for the same id. doBusiness turns the stored row back
 * into JSON and runs it through FileSaveTask. setXmlUrlAndFileType runs first in insert and writes
 * xmlUrl and fileType into the pushed JSON from its invoiceFiles list, so those two values can
 * override what the push carried.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;

import org.apache.commons.collections.CollectionUtils;

public class FileHandleInvoiceDownService extends FileHandleService {

    /**
     * Deletes before saving, so a repeated push for the same id starts again at deal_times 0 and
     * status 0.
     */
    @Override
    public void insert(String fileId, JSONObject object) {
        QFilter filter = new QFilter("id", "=", fileId);
        DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter[] {filter});

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        // Must run before xmlUrl and fileType are read below, since it changes them in the passed
        // object.
        setXmlUrlAndFileType(object);
        obj.set("id", fileId);
        // The file id doubles as serial_no, which doBusiness passes on to FileSaveTask.
        obj.set("serial_no", fileId);
        obj.set("deal_times", 0);
        obj.set("update_time", new Date());
        obj.set("status", "0");
        obj.set("create_time", new Date());
        obj.set("ofd_url", object.getString("ofdUrl"));
        obj.set("snapshot_url", object.getString("snapshotUrl"));
        // Fallback order for the download URL is kdcloudUrl, then downloadUrl, then pdfUrl, then
        // imageUrl; for example, a push with only imageUrl stores that URL in download_url.
        String kdcloudUrl = object.getString("kdcloudUrl");
        if (StringUtils.isEmpty(kdcloudUrl)) {
            kdcloudUrl = object.getString("downloadUrl");
            if (StringUtils.isEmpty(kdcloudUrl)) {
                kdcloudUrl = StringUtils.isEmpty(object.getString("pdfUrl")) ? object.getString("imageUrl") : object.getString("pdfUrl");
            }
        }
        obj.set("download_url", kdcloudUrl);
        obj.set("file_type", object.getString("fileType"));
        obj.set("rotation_angle", object.getBigDecimal("rotationAngle"));
        obj.set("region", object.getString("region"));
        obj.set("pixel", object.getString("pixel"));
        obj.set("xml_url", object.getString("xmlUrl"));
        // 把一些状态信息放入remark字段中
        JSONObject info = new JSONObject();
        // remark gets JSON only when at least one state is present; for example, only
        // originalState "A" gives {"original_state":"A"}.
        if (object.getString("originalState") != null) {
            info.put("original_state", object.getString("originalState"));
        }
        if (object.getString("prevOriginalState") != null) {
            info.put("prev_original_state", object.getString("prevOriginalState"));
        }
        if (!info.isEmpty()) {
            obj.set("remark", info.toJSONString());
        }
        obj.set("down_type", DOWN_TYPE_DOWN);
        obj.set("attachment_name", object.getString("originalFileName"));
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * Maps the stored columns back to the JSON keys given to FileSaveTask, reversing insert:
     * download_url to kdcloudUrl, remark to originalStateInfo, xml_url to awsXmlUrl. Only a
     * non-empty errcode other than "0000" is a failure, so a result with no errcode counts as
     * success.
     */
    @Override
    public boolean doBusiness(DynamicObject object) {
        String serialNo = object.getString("serial_no");
        JSONObject json = new JSONObject();
        json.put("fileType", object.getString("file_type"));
        json.put("kdcloudUrl", object.getString("download_url"));
        json.put("region", object.getString("region"));
        json.put("pixel", object.getString("pixel"));
        json.put("rotationAngle", object.getString("rotation_angle"));
        json.put("snapshotUrl", object.getString("snapshot_url"));
        json.put("ofdUrl", object.getString("ofd_url"));
        json.put("serialNo", object.getString("serial_no"));
        json.put("originalStateInfo", object.getString("remark"));
        json.put("originalFileName",object.getString("attachment_name"));
        json.put("awsXmlUrl", object.getString("xml_url"));

        // The task is called directly on the current thread with the current RequestContext.
        FileSaveTask task = new FileSaveTask(RequestContext.get(), serialNo, json);
        JSONObject result = task.call();
        String errorCode = result.getString("errcode");
        if (StringUtils.isNotEmpty(errorCode) && !"0000".equals(errorCode)) {
            return false;
        }
        return true;
    }

    /**
     * 从 JSONObject 中提取 xml地址和文件类型，并写回原对象
     *
     * @param wxPush 原始的 JSONObject 对象
     */
    private void setXmlUrlAndFileType(JSONObject wxPush) {
        // 获取 invoiceFiles 数组
        JSONArray invoiceFiles = wxPush.getJSONArray("invoiceFiles");

        // 如果数组为空，直接返回
        if (CollectionUtils.isEmpty(invoiceFiles)) {
            // Without invoiceFiles nothing is written, so insert keeps the push's own xmlUrl and
            // fileType.
            return;
        }

        // 过滤 resource = 1 的对象
        List<JSONObject> filteredList = new ArrayList<>();
        // Only entries with resource 1 count for both values; for example, a resource-1 xml entry
        // at updateTime T1 and a resource-1 pdf entry at a later T2 give xmlUrl from the xml entry
        // and fileType "pdf".
        for (int i = 0; i < invoiceFiles.size(); i++) {
            JSONObject obj = invoiceFiles.getJSONObject(i);
            if (obj.getIntValue("resource") == 1) {
                filteredList.add(obj);
            }
        }

        // 找出 fileExtends 为 xml 的对象
        List<JSONObject> xmlList = new ArrayList<>();
        for (JSONObject obj : filteredList) {
            if ("xml".equals(obj.getString("fileExtends"))) {
                xmlList.add(obj);
            }
        }

        // 对 xmlList 按 updateTime 降序排序
        Collections.sort(xmlList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // updateTime is compared as text, so the order is lexicographic and follows time
                // only when all values share one format.
                return o2.getString("updateTime").compareTo(o1.getString("updateTime"));
            }
        });

        // 如果 xmlList 不为空，取第一个对象的 url 赋值给 xmlUrl
        if (!xmlList.isEmpty()) {
            JSONObject latestObj = xmlList.get(0);
            // Overwrites any xmlUrl the push already had.
            wxPush.put("xmlUrl", latestObj.getString("url"));
        }

        // 对 filteredList 按 updateTime 降序排序
        Collections.sort(filteredList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // 按 updateTime 降序排序
                return o2.getString("updateTime").compareTo(o1.getString("updateTime"));
            }
        });

        // 如果 filteredList 不为空,那么文件类型为最新的 fileExtends
        if (!filteredList.isEmpty()) {
            JSONObject latestObj = filteredList.get(0);
            // fileType comes from the newest resource-1 entry of any extension, which may differ
            // from the xml entry chosen above.
            wxPush.put("fileType", latestObj.getString("fileExtends"));
        }

    }

}
