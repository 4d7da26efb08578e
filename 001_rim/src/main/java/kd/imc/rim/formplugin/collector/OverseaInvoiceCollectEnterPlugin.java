/*
 * Handles manual entry of either an oversea invoice or an oversea receipt on one form, chosen by
 * the invoicetype_1 field. On create, every oversea field is hidden and those of the initial type
 * are shown. propertyChanged swaps the visible fields when the type changes and keeps common
 * values typed so far as JSON in the page cache under "overSeaReceiptAndOverSea", so they can be
 * copied into the new type's fields. Clicking save_btn clears that cache, builds a JSON payload
 * from the chosen type's fields, attaches the first uploaded file and saves through
 * InvoiceSaveService. It then returns the result to the parent and closes, or shows a failure tip.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.recognitionnew.task.FileUploadAndSignTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 海外发票手工录入
 */
public class OverseaInvoiceCollectEnterPlugin extends AbstractFormPlugin {


    private static Log logger = LogFactory.getLog(OverseaInvoiceCollectEnterPlugin.class);

    /**
     * Key of the submit button, shared by registerListener, which attaches the click listener, and
     * click, which matches on it.
     */
    private static final String submitButton = "save_btn";
    /**
     * 事件注册
     */
    @Override
    public void registerListener(EventObject e) {
        Button submitbutton = this.getControl(submitButton);
        submitbutton.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // The cached field values are dropped on each click, before the key check, so a type
        // switch after this no longer copies earlier typed values.
        this.getPageCache().remove("overSeaReceiptAndOverSea");
        //提交按钮
        if (submitButton.equals(control.getKey())) {
            //发票种类
            Long invoiceType = Long.parseLong((String) this.getModel().getValue("invoicetype_1"));
            //海外发票
            if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)){
                // Any type code other than the oversea invoice code goes down the receipt path.
                enterOverseaInvoice();
            }else {
                //海外收据
                enterOverReceiptInvoice();
            }
        }
    }

    /**
     * Uses only the first attachment in the panel, and only if its name has a pdf, ofd, jpg, png
     * or jpeg type; otherwise invoiceData gets no file keys. The file is copied from the temp
     * cache to the invoice directory and read back decoded. Null content makes fileType "2" and
     * points both imageUrl and snapshotUrl at the uploaded path; otherwise the upload-and-sign
     * task's result is merged in and fileHash is set to the SHA-256 of the content.
     */
    private void putOverseaInvoiceFile(JSONObject invoiceData){
        //处理上传文件
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> fileInfos = panel.getAttachmentData();
        if (!CollectionUtils.isEmpty(fileInfos)) {
            Map<String, Object> file = fileInfos.get(0);
            if (!file.isEmpty()) {
                String url = (String) file.get("url");
                String name = (String) file.get("name");
                if (FileUtils.checkFileType(name, new String[]{"pdf", "ofd", "jpg", "png", "jpeg"})) {
                    //文件类型
                    String fileType = FileUtils.getFileType(name);
                    TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

                    try (InputStream inputStream = tempFileCache.getInputStream(url)) {

                        // The stored name joins the invoice directory, the MD5 hex of the temp url
                        // and the original name without separators, so the same temp url and name
                        // always give the same path.
                        String path = FileUploadUtils.upload (FileUploadUtils.getInvoiceDir ("invoice") + MD5.md5Hex(url) + name, name, inputStream);
                        //源文件类型
                        invoiceData.put("fileType", fileType);
                        //源文件状态
                        invoiceData.put("originalState", "0");
                        //源文件名称
                        invoiceData.put("fileName", name);
                        //生成快照
                        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(path))) {
                            byte[] fileContent = FileUtils.getByte(fileInputStream);
                            if (fileContent == null) {
                                //无文件内容时直接使用文件地址
                                invoiceData.put("fileType","2");
                                //影像地址
                                invoiceData.put("imageUrl", path);
                                //快照地址
                                invoiceData.put("snapshotUrl", path);
                            } else {
                                FileUploadAndSignTask fileUploadAndSignTask = new FileUploadAndSignTask(path, fileContent, name,
                                        fileType, FileConvertUtils.getSHA256(fileContent), false,
                                        "1", RequestContext.get());
                                // call() is invoked directly, so the task runs in this thread, and
                                // putAll lets its keys replace ones already set, such as fileType.
                                JSONObject fileDetail = fileUploadAndSignTask.call();
                                invoiceData.putAll(fileDetail);
                                //文件hash
                                invoiceData.put("fileHash",FileConvertUtils.getSHA256(fileContent));
                            }

                        }
                    } catch (Exception e) {
                        // Any failure is only logged, so the caller goes on to save the payload
                        // without file details.
                        logger.info("海外发票手工录入-快照生成失败：{}", e);
                    }
                }
            }

        }

    }

    /**
     * Builds the oversea invoice payload and picks the save service by the oversea invoice code as
     * a string. If there is no service, or the file handling or the save throws, customParams
     * stays empty and a failure tip is shown. Otherwise the parent gets the payload, now carrying
     * the save result's serialNo and invoice_info, plus a one-element id list, and the form
     * closes.
     */
    private void enterOverseaInvoice(){
        JSONObject invoiceData = getValueObj();
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode() + "");
        Map<String,Object> customParams = new HashMap<>(1);
        if (invoiceSaveService != null){
            //保存用户保存的发票
            List<Long> invoiceIds = new ArrayList<>(8);
            try {
                //处理附件文件
                putOverseaInvoiceFile(invoiceData);
                InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                invoiceData.put("serialNo", saveResult.getSerialNo());
                invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                // A main id that is not a Long throws here, before customParams is filled, so this
                // case also ends in the failure tip.
                invoiceIds.add((Long) saveResult.getMainId());
                customParams.put("invoice", invoiceData);
                customParams.put("invoiceIds", invoiceIds);
            } catch (Exception e) {
                logger.info("海外发票手工录入保存失败:{}", e);
            }
        }
        if (customParams.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("处理失败", "InvSignByExpensePlugin_110", "imc-rim-formplugin"));
        } else {
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

    /**
     * Same flow as enterOverseaInvoice, but it uses the receipt payload and the save service for
     * the oversea receipt code.
     */
    private void enterOverReceiptInvoice(){
        JSONObject invoiceData = getOverReceiptValueObj();
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode() + "");
        Map<String,Object> customParams = new HashMap<>(1);
        if (invoiceSaveService != null){
            //保存用户保存的发票
            List<Long> invoiceIds = new ArrayList<>(8);
            try {
                //处理附件文件
                putOverseaInvoiceFile(invoiceData);
                InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                invoiceData.put("serialNo", saveResult.getSerialNo());
                invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                invoiceIds.add((Long) saveResult.getMainId());
                customParams.put("invoice", invoiceData);
                customParams.put("invoiceIds", invoiceIds);
            } catch (Exception e) {
                logger.info("海外收据手工录入保存失败:{}", e);
            }
        }
        if (customParams.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("处理失败", "InvSignByExpensePlugin_110", "imc-rim-formplugin"));
        } else {
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }

    }


    /**
     * Reads the oversea invoice fields, the keys without a "1" suffix, into a save payload. A date
     * field that does not hold a Date, such as an empty one, is sent as an empty string; otherwise
     * it is formatted as yyyyMMdd. Buyer name and due date appear only in this payload, not in the
     * receipt one.
     */
    private JSONObject getValueObj(){
        JSONObject invoiceData = new JSONObject();
        //发票号码
        String invoiceNo = (String) this.getModel().getValue("invoiceno");
        //开票日期
        Object invoiceDateValue = this.getModel().getValue("invoicedate");
        String invoiceDate = "";
        if (invoiceDateValue instanceof Date){
            invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
        }
        //金额
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
        //税额
        BigDecimal totalTaxAmount = (BigDecimal) this.getModel().getValue("totaltaxamount");
        //币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        //買方姓名
        String buyerName = (String) this.getModel().getValue("buyer_name");
        //卖方姓名
        String salerName = (String) this.getModel().getValue("saler_name");
        //到期日期
        Object dueDateValue = this.getModel().getValue("due_date");
        String dueDate = "";
        if (dueDateValue instanceof Date){
            dueDate = DateUtils.format((Date) dueDateValue, "yyyyMMdd");
        }
        invoiceData.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
        invoiceData.put("invoiceNo",invoiceNo);
        invoiceData.put("invoiceDate",invoiceDate);
        invoiceData.put("totalAmount", totalAmount);
        invoiceData.put("totalTaxAmount",totalTaxAmount);
        // Currency values are only added when the currency field is filled.
        if (!ObjectUtils.isEmpty(currency)){
            invoiceData.put("currencyName",currency.getString("name"));
            invoiceData.put("currencyId", currency.getPkValue());
        }
        invoiceData.put("buyerName",buyerName);
        invoiceData.put("salerName",salerName);
        invoiceData.put("dueDate", dueDate);
        JSONObject businessParam = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("businessParam") != null) {
            businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            // The business parameters are merged after the form fields, so any of their keys that
            // share a name with a field key replace the value read from the form.
            invoiceData.putAll(businessParam);
        }
        // serialNo is set last, so every call yields a fresh random id even if businessParam
        // carried one.
        invoiceData.put("serialNo", kd.imc.rim.common.utils.UUID.randomUUID());
        return invoiceData;
    }

    /**
     * Reads the receipt fields, the keys with a "1" suffix, into a save payload. Compared with the
     * invoice payload, it adds the no-tax amount as invoiceAmount and the seller tax number, and
     * has no buyer name or due date. Dates, currency, business parameters and serialNo are handled
     * the same way as in getValueObj.
     */
    private JSONObject getOverReceiptValueObj(){
        JSONObject invoiceData = new JSONObject();
        //发票号码
        String invoiceNo = (String) this.getModel().getValue("invoiceno1");
        //开票日期
        Object invoiceDateValue = this.getModel().getValue("invoicedate1");
        String invoiceDate = "";
        if (invoiceDateValue instanceof Date){
            invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
        }
        //金额
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount1");
        //税额
        BigDecimal totalTaxAmount = (BigDecimal) this.getModel().getValue("totaltaxamount1");
        //不含税金额
        BigDecimal invoiceAmount = (BigDecimal) this.getModel().getValue("notaxamount1");
        //币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency1");
        //卖方税号
        String salerTaxNo = (String) this.getModel().getValue("saler_taxno1");
        //卖方姓名
        String salerName = (String) this.getModel().getValue("saler_name1");

        // The receipt payload is tagged with the oversea receipt code, matching the receipt save
        // service.
        invoiceData.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
        invoiceData.put("invoiceNo",invoiceNo);
        invoiceData.put("invoiceDate",invoiceDate);
        invoiceData.put("totalAmount", totalAmount);
        invoiceData.put("totalTaxAmount",totalTaxAmount);
        if (!ObjectUtils.isEmpty(currency)){
            invoiceData.put("currencyName",currency.getString("name"));
            invoiceData.put("currencyId", currency.getPkValue());
        }
        invoiceData.put("salerName",salerName);
        invoiceData.put("invoiceAmount", invoiceAmount);
        invoiceData.put("salerTaxNo",salerTaxNo);
        JSONObject businessParam = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("businessParam") != null) {
            businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            invoiceData.putAll(businessParam);
        }
        invoiceData.put("serialNo", kd.imc.rim.common.utils.UUID.randomUUID());
        return invoiceData;
    }

    /**
     * On each field change, the cached JSON is loaded, or started empty when absent, updated and
     * written back. Non-type fields are matched by substring, so for example both invoiceno and
     * invoiceno1 update the same invoiceNo entry. That lets a value typed under one type carry
     * over to the other.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        JSONObject invoice = JSONObject.parseObject(this.getPageCache().get("overSeaReceiptAndOverSea"));
        if (invoice == null){
            invoice = new JSONObject();
        }
        if (StringUtils.equals("invoicetype_1", fieldKey)){
            String newInvoiceType = "";
            String oldInvoiceType = "";
            ChangeData[] changeDatas = e.getChangeSet();
            // Only a single-row change set is handled; with any other count the visible fields
            // stay as they are.
            if (changeDatas.length == 1){
                newInvoiceType = changeDatas[0].getNewValue().toString();
                oldInvoiceType = changeDatas[0].getOldValue().toString();
                logger.info("选择海外发票种类{}-{}", fieldKey, newInvoiceType);
                //隐藏字段
                Map<String, String> oldInvoiceFieldMap = InvoiceCollectField.getOverSeaAndRecField(Long.parseLong(oldInvoiceType));
                for (Map.Entry<String, String> invoiceField : oldInvoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())){
                        this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                    }
                }

                //显示字段
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getOverSeaAndRecField(Long.parseLong(newInvoiceType));
                if (!invoice.isEmpty()){
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (null != this.getControl(invoiceField.getValue())){
                            this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                            // Each visible field is filled from the cache by its map key; a key
                            // that is not in the cache sets the field to null.
                            this.getModel().setValue(invoiceField.getValue(), invoice.get(invoiceField.getKey()));
                        }
                    }
                }else {
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (null != this.getControl(invoiceField.getValue())){
                            this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                        }
                    }
                }
            }
        }else if (fieldKey.contains("invoiceno")){
            invoice.put("invoiceNo", this.getModel().getValue(fieldKey));
        }else if (fieldKey.contains("invoicedate")){
            if (this.getModel().getValue(fieldKey) instanceof Date){
                // The cached date uses DateUtils' default format, not the yyyyMMdd used in the
                // save payloads.
                invoice.put("invoiceDate",DateUtils.format((Date) this.getModel().getValue(fieldKey)));
            }
        }else if (fieldKey.contains("totalamount")){
            invoice.put("totalAmount",this.getModel().getValue(fieldKey));
        }else if (fieldKey.contains("totaltaxamount")){
            invoice.put("totalTaxAmount",this.getModel().getValue(fieldKey));
        }else if (fieldKey.contains("currency")){
            DynamicObject currency = (DynamicObject) this.getModel().getValue(fieldKey);
            // The currency id is stored under currencyName, and a cleared currency stores null.
            invoice.put("currencyName", currency == null ? null : currency.get("id"));
        }else if (fieldKey.contains("saler_name")){
            invoice.put("salerName", this.getModel().getValue(fieldKey));
        }
        // Written back even when no branch matched, which keeps the cache in step with whatever
        // was loaded.
        this.getPageCache().put("overSeaReceiptAndOverSea", JSON.toJSONString(invoice));
    }


    /**
     * All oversea fields are hidden first, then only the initial type's fields are shown; a null
     * field map leaves every field hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initHiding();
        //获取初始化化发票种类
        Long invoiceType = Long.parseLong((String) this.getModel().getValue("invoicetype_1"));
        logger.info("初始发票种类：{}", invoiceType);
        //发票控制字段
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getOverSeaAndRecField(invoiceType);
        if (invoiceFieldMap != null) {
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())){
                    this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                }
            }
        }
    }

    /**
     * Hides every field returned by getOverSeaField in one call, so no field from either type
     * stays visible before the initial type is applied.
     */
    private void initHiding(){
        Set<String> allInvoiceField = InvoiceCollectField.getOverSeaField();
        this.getView().setVisible(Boolean.FALSE, allInvoiceField.toArray(new String[allInvoiceField.size()]));
    }


}
