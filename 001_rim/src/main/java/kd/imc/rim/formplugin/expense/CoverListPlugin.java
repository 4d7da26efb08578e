/*
 * Generates image snapshots for selected cover records in a list. When the createimage toolbar
 * item is clicked, the primary keys of the selected rows load their rim_cover records. Each record
 * of cover type "1" with a cover URL has its attachment converted from PDF to an image. The
 * returned image value is written to snapshot_url together with a fresh update_time, and the
 * record is saved. Any failure is rethrown as a business exception, which stops the loop.
 */
package kd.imc.rim.formplugin.expense;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * 封面列表
 *
 */
public class CoverListPlugin extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("createimage".equals(evt.getItemKey())) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection collection = billList.getSelectedRows();
            Object[] pkValues = collection.getPrimaryKeyValues();
            if (pkValues.length > 0) {
                // Only the fields read or written below are loaded. The in-filter on the selected
                // keys means records deleted since the list was shown are simply missing from the
                // result.
                DynamicObject[] fileCollection = BusinessDataServiceHelper.load("rim_cover",
                        "id,cover_url,snapshot_url,update_time,cover_type", new QFilter[]{new QFilter("id", "in", pkValues)});
                FileConvertService fileConvertService = new FileConvertService();
                for (DynamicObject obj : fileCollection) {
                    boolean needUpdate = false;
                    String coverUrl = StringUtils.trimToEmpty(obj.getString("cover_url"));
                    String coverType = StringUtils.trimToEmpty(obj.getString("cover_type"));
                    try {
                        if ("1".equals(coverType) && StringUtils.isNotEmpty(coverUrl)) {
                            // The path comes from the MD5 of the URL, so the same cover URL maps
                            // to the same .jpg name on every run.
                            String path = FileUploadUtils.getInvoiceDir("cover") + MD5.md5Hex(coverUrl) + ".jpg";
                            String image = fileConvertService.pdf2imageByte(FileUtils.getAttachmentByte(coverUrl), path);
                            // An empty conversion result leaves the record unchanged and unsaved.
                            if (StringUtils.isNotEmpty(image)) {
                                obj.set("snapshot_url", image);
                                needUpdate = true;
                                obj.set("update_time", new Date());
                            }
                        }
                        if (needUpdate) {
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                        }
                    } catch (Exception e) {
                        // Any exception, whether from the download, the conversion or the save,
                        // ends the whole loop, so covers after the failing one are not processed.
                        throw new KDBizException(e, new ErrorCode(ResManager.loadKDString("生成快照失败", "InvoiceFileListPlugin_2", "imc-rim-formplugin", new Object[0]),
                                ResManager.loadKDString("生成快照失败", "InvoiceFileListPlugin_2", "imc-rim-formplugin", new Object[0])));
                    }
                    // The notification is issued inside the loop, once for each loaded cover,
                    // including covers that were skipped.
                    getView().showTipNotification(ResManager.loadKDString("操作成功", "InvoiceFileListPlugin_4", "imc-rim-formplugin", new Object[0]), 4000);
                }
            }
        }
    }
}
