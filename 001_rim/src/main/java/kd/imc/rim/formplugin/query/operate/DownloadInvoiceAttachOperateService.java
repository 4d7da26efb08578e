/*
 * Exports the invoices selected in a list view, with their linked attachments, as a zip download.
 * operate checks the permission, checks that rows are selected and checks the selection count
 * against a configured cap. It hands selections of more than 10 to
 * InvoiceFileDownloadService.downloadFile and otherwise builds the archive itself through
 * getInvoiceAndAttachList, then opens the returned URL. That method reads rim_invoice,
 * rim_invoice_file, rim_attach_relation and rim_attach, joined on serial_no. It names each invoice
 * by the organisation's naming rule and writes one nested zip per invoice into an in-memory
 * archive before storing it. confirmCallBack opens the download center list when the user answers
 * Yes.
 */
package kd.imc.rim.formplugin.query.operate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 下载发票
 */
public class DownloadInvoiceAttachOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

    public DownloadInvoiceAttachOperateService() {

    }

    /**
     * plugin and type are inherited fields; operate and getInvoiceAndAttachList dereference
     * plugin, so a service made with the no-arg constructor needs them set before use.
     */
    public DownloadInvoiceAttachOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type= type;
    }

    @Override
    public void operate() {
        //校验权限
            if (checkPermission()) {
                // step1、获取选中发票列表
                AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
                // The cast assumes the plugin is a list plugin whose view is an IListView; only
                // the selected rows' primary keys are used later.
                ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
                if (CollectionUtils.isEmpty(selectCollection)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }
                // step2、导出的张数控制
                int MAX = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("downFileSize")).intValue();
                // A configured cap outside 1..5000 is replaced by 100, e.g. a downFileSize of 0 or
                // 8000 gives MAX = 100.
                if (MAX < 1 || MAX > 5000) {
                    MAX = 100;
                }
                int size = selectCollection.size();
                if (size > MAX) {
                    plugin.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("选择记录超过%1$s", "DownloadInvoiceAttachOperateService_2", "imc-rim-formplugin", new Object[0]), MAX),
                            3000);
                    return;
                }
                // MsgException messages reach the user as a tip; any other exception is only
                // logged, so the user sees nothing.
                try{
                    //判断下载大小
                    if (size > 10) {
                        // 数量较多时交由下载服务处理
                        InvoiceFileDownloadService.downloadFile(plugin, type, selectCollection.getPrimaryKeyValues(), "", "");
                    } else {
                        String url = "";
                        url = getInvoiceAndAttachList(selectCollection.getPrimaryKeyValues(), null);
                        if(!StringUtils.isEmpty(url)){
                            plugin.getView().openUrl(url);
                        } else {
                            plugin.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件", "InvoiceFileDownloadService_0", "imc-rim-formplugin", new Object[0]), 3000);
                        }
                    }
                }catch (Exception e) {
                    if (e instanceof MsgException){
                        plugin.getView().showTipNotification(e.getMessage(), 3000);
                    } else {
                        LOGGER.info("DownloadInvoiceAttachOperateService", e);
                    }
                }

            } else {
                plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“导出发票及关联附件文件”权限，请联系管理员。", "DownloadOperateService_5", "imc-rim-formplugin", new Object[0]));
            }


    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes leaves the view unchanged; Yes opens bdm_download_center_v1 as
        // a list in a new main tab.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center_v1");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }
    public String getInvoiceAndAttachList(Object[] pkList, String name){

        InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
        //设置发票命名规则
        String nowinvoicenamerule = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "nowinvoicenamerule");
        String invoicenameseparator = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "invoicenameseparator");
        // A blank separator parameter falls back to "_", which also joins the suffix that marks
        // duplicate names.
        if(StringUtils.isEmpty(invoicenameseparator)){
            invoicenameseparator = "_";
        }
        if (nowinvoicenamerule == null) {
            //默认"发票号码、发票代码"
            nowinvoicenamerule = "invoice_no,invoice_code";
        }
        // With the default rule the query selects "id,serial_no,invoice_no,invoice_code", so every
        // naming field can be read from the invoice row.
        String selectfields = "id,serial_no,"+nowinvoicenamerule;
        // A rule set to an empty string (not null) would leave a trailing comma, so only id and
        // serial_no are selected.
        if(StringUtils.isEmpty(nowinvoicenamerule)){
            selectfields = "id,serial_no";
        }

        QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", selectfields, new QFilter[]{filter});

        Map<String,DynamicObjectCollection> attachCollect = new HashMap<>(collect.size());
        Map<String,DynamicObject> fileNameMap = new HashMap<>(collect.size());
        List<String> serialNoList = new ArrayList<>(collect.size());
        // serial_no is the key that links an invoice to its file row and to its attachment
        // relations.
        for (DynamicObject invoice : collect) {
            serialNoList.add(invoice.getString("serial_no"));
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        QFilter attachRelationFilter = new QFilter("relation_id", "in", serialNoList);
        DynamicObjectCollection attachRelationCollect = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", new QFilter[]{attachRelationFilter});
        DynamicObjectCollection obtainFileName = QueryServiceHelper.query("rim_invoice_file", "serial_no,original_filename,pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url",
                new QFilter[]{serialFilter});
        // Maps each serial number to its file row; if several rows share a serial number, the last
        // one read wins.
        for (DynamicObject  fileNameAndUrl: obtainFileName) {
            String serialNo = fileNameAndUrl.getString("serial_no");
            if (fileNameAndUrl != null) {
                fileNameMap.put(serialNo, fileNameAndUrl);
            }
        }

        Map<String, List<Long>> attachidMap = new HashMap<>(8);
        // Groups attachment ids by relation_id, the invoice serial number; a non-numeric attach_id
        // throws NumberFormatException here, outside the zip try, and reaches operate's catch.
        for (DynamicObject attach : attachRelationCollect) {
            attachidMap.computeIfAbsent(attach.getString("relation_id"), k -> {
                return new ArrayList<>();
            })
                    .add(Long.parseLong(attach.getString("attach_id")));
        }

        // One rim_attach query runs per serial number that has relations; invoices without
        // relations get no attachCollect entry and later pass null.
        for (Map.Entry<String, List<Long>> entry : attachidMap.entrySet()) {
            String relationid = entry.getKey();
            List<Long> attachids =  entry.getValue();
            if (attachids.size() > 0) {
                QFilter attachidFilter = new QFilter("id", "in", attachids);
                DynamicObjectCollection attachObj = QueryServiceHelper.query("rim_attach", "attach_url,original_name,file_extension,attach_type", new QFilter[]{attachidFilter});
                if (attachObj != null) {
                    attachCollect.put(relationid, attachObj);
                }
            }
        }

        Map<String, Integer> fileNameIndexMap = new HashMap<>(collect.size());
        // nowinvoicenamerule cannot be null here because of the default above; an empty rule
        // splits to a single empty item, which the loop below treats as "no naming fields".
        String[] items = nowinvoicenamerule.split(",");
        List<String> itemList = new ArrayList<>(Arrays.asList(items));
        boolean isAllEmpty = true;
        //// 压缩包生成
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The zip stream must close before baos.toByteArray() is read below, so that the archive
        // is complete; try-with-resources closes it at the end of this block.
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            for (DynamicObject invoice : collect) {
                // 2. 处理发票数据
                String serialNo = invoice.getString("serial_no");
                // Stops at the first naming field with a value; if the rule is the single empty
                // item, the original filename path is used instead.
                for(String field : itemList){
                    if(itemList.size() == 1 && StringUtils.isEmpty(field)){
                        isAllEmpty = true;
                        break;
                    }
                    if(!StringUtils.isEmpty(invoice.getString(field))){
                        isAllEmpty = false;
                        break;
                    }
                }
                StringBuilder fileNameSb = new StringBuilder();
                if(!isAllEmpty){
                    // Formats each field value: dates through DateUtils, decimals with "#.00"
                    // (123.4 becomes "123.40"), other values with toString; empty values are
                    // skipped so no doubled separators appear, e.g. invoice_no "0012" and an empty
                    // invoice_code give "0012".
                    for(int i = 0;i<itemList.size();i++){
                        Object val = invoice.get(itemList.get(i));
                        String fieldvalue = "";
                        if(val instanceof Date){
                            fieldvalue = DateUtils.format((Date) val);
                        }else if(val instanceof BigDecimal){
                            DecimalFormat decimalFormat = new DecimalFormat("#.00");
                            fieldvalue = decimalFormat.format(val);
                        }else if(val != null ){
                            fieldvalue = val.toString();
                        }
                        if(StringUtils.isNotEmpty(fieldvalue)){
                            if(fileNameSb.length() > 0){
                                fileNameSb.append(invoicenameseparator);
                            }
                            fileNameSb.append(fieldvalue);
                        }
                    }
                }else {
                    // Uses the stored original filename without its extension, e.g. "scan.pdf"
                    // becomes "scan".
                    DynamicObject fileNameAndUrl = fileNameMap.get(serialNo);
                    if (fileNameAndUrl != null) {
                        String orginalname = fileNameAndUrl.getString("original_filename");
                        if(StringUtils.isNotEmpty(orginalname)){
                            fileNameSb.append(FilenameUtils.removeExtension(orginalname));
                        }
                    }
                }
                // When neither the rule nor the original filename yields text, the serial number
                // names the entry.
                if(fileNameSb.length() < 1){
                    fileNameSb.append(serialNo);
                }

                // 3. 处理重名
                String fileName = fileNameSb.toString();
                // Counts per base name: the first "A" stays "A", the second becomes "A_2" and the
                // third "A_3" (separator "_"), so entries in the archive do not collide.
                Integer index = fileNameIndexMap.get(fileName);
                if (index == null) {
                    index = 1;

                } else {
                    index++;
                    fileNameSb.append(invoicenameseparator).append(index);
                }
                fileNameIndexMap.put(fileName, index);
                String finalName = fileNameSb.toString();
                // 4. 获取发票文件流

                DynamicObjectCollection attachs = attachCollect.get(serialNo);

                // The service gathers this invoice's files and attachments under finalName; a null
                // stream adds no entry, so an invoice with nothing to download is left out.
                InputStream downloadStream = downloadService.downloadInvoiceFileInputStream(serialNo, finalName, attachs, fileNameMap.get(serialNo));
                if (downloadStream != null) { // 确保流有效
                    // Each invoice is written as its own nested zip entry named finalName +
                    // ".zip".
                    downloadService.addZipEntry(zos, finalName + ".zip", downloadStream);
                }
            }

        } catch (Exception e) {
            // MsgException is rethrown with the same message so operate can show it; other
            // exceptions are only logged and the method goes on with the bytes already in the
            // buffer.
            LOGGER.error("downloadAllFile IOException:",e);
            if(e instanceof MsgException){
                throw new MsgException(e.getMessage());
            }
        }

        String url = null;
        //直接下载
        if(StringUtils.isBlank(name)){
            Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
            name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType))).getName();
            String format = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            //保存文件
            try (InputStream in = new ByteArrayInputStream(baos.toByteArray())) {
                // Saves the archive to the temp file cache and receives a URL for it; a failure is
                // logged and leaves url null.
                url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + format + ".zip",
                        in, 5000);
            }catch (Exception e){
                LOGGER.info("downloadAllFile-download exception:{}",e);
            }
        }else {
            // With a name given, the bytes are uploaded through InvoiceFileDownloadService under
            // name + ".zip".
            InvoiceFileDownloadService invoiceFileDownloadService = new InvoiceFileDownloadService();
            url = invoiceFileDownloadService.upload(name+".zip", baos.toByteArray());
        }
        // Returns an empty string instead of null, which operate reads as "no downloadable files".
        if(StringUtils.isNotEmpty(url)){
            return url;
        } else {
            return "";
        }
    }

}
