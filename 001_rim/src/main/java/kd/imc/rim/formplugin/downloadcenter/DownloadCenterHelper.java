/*
 * Queues invoice file downloads in the bdm download center and starts the background work for
 * them. dispatch builds a bdm_download_center record with its file type, application time, a file
 * name made from the invoice type's name and the current time, delstate and handlestate "1", app
 * id "rim" and the current user as applicant. It adds one invoice_detail row per invoice with
 * deal_result "0", saves the record, and then starts the download job and the cleanup job.
 * invoiceType must parse as a long, otherwise parseLong throws before any record is built.
 * skipDownloadCenterNotify asks the user whether to open the download center now.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

public class DownloadCenterHelper {

    private static Log LOGGER = LogFactory.getLog(DownloadCenterHelper.class);

    private static final String STATE = "state";
    private static final String SERIAL_NO = "serial_no";
    private static final String OFD_URL = "ofd_url";
    private static final String PDF_URL = "pdf_url";
    private static final String IMAGE_URL = "image_url";

    /**
     * The Yes and No buttons are relabelled as go now and cancel. The answer comes back to the
     * plugin's confirm callback under the id passed in as type, so the caller must handle that id
     * there.
     */
    public static void skipDownloadCenterNotify(AbstractFormPlugin plugin, String type) {
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "DownloadCenterHelper_0", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立刻前往", "DownloadCenterHelper_1", "imc-rim-formplugin"));
        plugin.getView().showConfirm(ResManager.loadKDString("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度", "DownloadCenterHelper_2",
                        "imc-rim-formplugin"),
                "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(type),
                btnNameMaps);
    }

    /**
     * 数据下载
     *
     * @param invoiceList
     * @param invoiceType
     */
    public static void dispatch(List<Map<String, String>> invoiceList, String invoiceType) {
        // With this overload, originalType is null and is stored as such in down_original_types.
        dispatch(invoiceList, invoiceType, null);
    }

    /**
     * 数据下载
     *
     * @param invoiceList
     * @param invoiceType 发票类型
     */
    public static void dispatch(List<Map<String, String>> invoiceList, String invoiceType, String originalType) {
        // 发票中心-发票类型
        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(Long.parseLong(String.valueOf(invoiceType))));
        // 发票类型名称
        String name = typeEnum.getName();

        // 当前时间
        Date currentDate = new Date();
        // 加载下载中心bdm_download_center
        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");

        // The name becomes the type name, an underscore, the current time as 14 digits with no
        // separators, and ".zip". Two requests made in the same second for the same type get the
        // same file name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // 文件类型 2 zip 文件
        centerData.set("file_type", "2");
        // 申请时间
        centerData.set("applytime", currentDate);
        // 来源
        centerData.set("source", "发票文件下载");
        // 文件名称 为发票种类 + 下载日期
        centerData.set("filename", name + "_" + format.format(currentDate) + ".zip");
        // 删除状态默认未删除
        centerData.set("delstate", "1");
        // 处理状态默认未开始
        centerData.set("handlestate", "1");
        // 下载的应用编号
        centerData.set("appid", "rim");
        // 原始文件下载类型
        centerData.set("down_original_types", originalType);

        // 申请人
        centerData.set("applicant", RequestContext.get().getUserId());

        // 下载明细
        DynamicObjectCollection detail = centerData.getDynamicObjectCollection("invoice_detail");
        // Each map adds one row whose serial_no is the map's "id" value. Duplicate ids give
        // duplicate rows, a map without "id" gives a null serial_no, and an empty list saves a
        // record with no rows.
        for (Map<String, String> map : invoiceList) {
            // 插入发票id
            DynamicObject entity = detail.addNew();
            entity.set(SERIAL_NO, map.get("id"));
            entity.set("deal_result", "0");
        }
        // The record is saved before the background jobs are started, so they start only after it
        // exists. The cleanup is started on every dispatch, and its lock keeps concurrent runs
        // from overlapping.
        SaveServiceHelper.save(new DynamicObject[]{centerData});
        // 在异步线程执行下载操作
        new InvoiceFileDownloadService().dealSync();
        // 清除过期下载文件
        new InvoiceFileDownloadService().clearSync();
    }


    /**
     * 数据下载，入参增加筛选参数
     *
     * @param invoiceList
     * @param invoiceType
     */
    public static void dispatch(List<Map<String, String>> invoiceList, String invoiceType, String originalType, String downloadType, String types) {
        // 发票中心-发票类型
        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(Long.parseLong(String.valueOf(invoiceType))));
        // 发票类型名称
        String name = typeEnum.getName();

        // 当前时间
        Date currentDate = new Date();
        // 加载下载中心bdm_download_center
        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        // Unlike the other overload, the time here is formatted as "yyyy-MM-dd HH:mm:ss", so the
        // file name contains a space and colons. file_type also comes from downloadType instead of
        // the fixed "2".
        String format = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        // 文件类型
        centerData.set("file_type", downloadType);
        // 申请时间
        centerData.set("applytime", currentDate);
        // 来源
        centerData.set("source", "发票文件下载");
        // 文件名称 为发票种类 + 下载日期
        centerData.set("filename", name + "_" + format + ".zip");
        // 删除状态默认未删除
        centerData.set("delstate", "1");
        // 处理状态默认未开始
        centerData.set("handlestate", "1");
        // 下载的应用编号
        centerData.set("appid", "rim");
        // 原始文件下载类型
        centerData.set("down_original_types", originalType);
        // 申请人
        centerData.set("applicant", RequestContext.get().getUserId());
        // 总数量
        centerData.set("number", invoiceList.size());
        // 关键字支持筛选下载
        centerData.set("qfilter_tag", types);

        // 下载明细
        DynamicObjectCollection detail = centerData.getDynamicObjectCollection("invoice_detail");
        // number was set from the list size above, so it counts every entry, including duplicate
        // ids.
        for (Map<String, String> map : invoiceList) {
            // 插入发票id
            DynamicObject entity = detail.addNew();
            entity.set(SERIAL_NO, map.get("id"));
            entity.set("deal_result", "0");
        }
        // The save comes before the background jobs here too, as in the other overload.
        SaveServiceHelper.save(new DynamicObject[]{centerData});
        // 在异步线程执行下载操作
        new InvoiceFileDownloadService().dealSync();
        // 清除过期下载文件
        new InvoiceFileDownloadService().clearSync();
    }

}
