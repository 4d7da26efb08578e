/*
 * Drives a form that shows one invoice, lets the user edit its fields and saves the edits. The
 * invoice comes either from a JSON body or from a serial number that the caller passes in the form
 * parameters. initView builds a JSON copy of the invoice, shows only the fields for its type and a
 * preview of its file, and stores the copy in the page cache under "invoice", with a load-time
 * snapshot under "invoiceInit". Field edits, button clicks and the save confirmation all read and
 * rewrite that cached copy, so initView must run first, from afterCreateNewData or the invoice
 * tab. A confirmed save sends the copy to the check-and-save service and returns the result to the
 * parent form.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceSalesListService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.multitenant.service.impl.AttachQueryServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.FpzsInvoiceCollectServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.FpzsViewInvoiceServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.InvoiceCollectServiceAdapter;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

/**
 * Acts as the form's click listener and as the listener for the "tabap" tab control, so every
 * button and tab event in this form comes back to this plugin.
 */
public class InvoiceCollectEditPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);

    private static String submitButton = "submitbutton";//保存按钮
    private static String detailButton = "detail_button";//发票明细
    private static String invoiceTypeCombo = "invoice_type_combo";//发票类型选择
    private static String VIEW_ORIGINAL_FILE = "view_original_file";//查看原发票
    private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";//查看底账图片
    private static String CREATE_IMAGE_FILE = "create_image_file";//生成发票图片
    private static String DOWNLOAD_INVOICE_FILE = "download_invoice_file";//下载发票文件
    private static String INVOICE_CACHE_KEY  = "invoice";
    /**
     * Fully qualified class name that click compares with the "cimpl" setting of
     * "rim_recog_check". A match turns on the buyer-tax-number requirement, just as check type "2"
     * does.
     */
    private static final String LQCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";

    /**
     * Only checkAndSaveInvoice is called on this adapter. The file, image, history, attachment and
     * record lookups all go through the adapter on the next line.
     */
    private InvoiceCollectServiceAdapter invoiceCollectService = new InvoiceCollectServiceAdapter();
    private FpzsInvoiceCollectServiceAdapter fpzsInvoiceCollectService = new FpzsInvoiceCollectServiceAdapter();

    /**
     * Registers the tab listener and the submit button listener one by one, and the other buttons
     * as a group. Each click goes to click(), which dispatches on the control key.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab= this.getControl("tabap");
        tab.addTabSelectListener(this);
        Button submit = this.getControl(submitButton);
        submit.addClickListener(this);
        this.addClickListeners(new String[]{
                "show_saleslist",
                "show_image",
                VIEW_ORIGINAL_FILE,
                CREATE_IMAGE_FILE,
                VIEW_SNAPSHOT_FILE,
                detailButton,
                DOWNLOAD_INVOICE_FILE
        });
    }

    /**
     * Handles a tab switch by showing one of two panels. On "tab_invoice", an empty cache means
     * the invoice was never loaded, so the same setup as afterCreateNewData runs. Otherwise the
     * code only switches panels. On "tab_attach", the attachments are fetched and embedded.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String key = tabSelectEvent.getTabKey();
        if ("tab_invoice".equals(key)) {
            // An empty cached invoice is the only sign that initView has not run yet. Checking it
            // here stops the form from reloading and overwriting edits the user has already made.
            if (StringUtils.isEmpty(this.getPageCache().get(INVOICE_CACHE_KEY))) {
                this.getView().setVisible(false, VIEW_SNAPSHOT_FILE, CREATE_IMAGE_FILE);
                initView();
                InvoiceSalesListService.getInstance().initSaleslist(this.getView());
            } else {
                this.getView().setVisible(false, "flexpanelap_atach");
                this.getView().setVisible(true, "flexpanelap");
            }
        } else if ("tab_attach".equals(key)) {
            this.getView().setVisible(false, "flexpanelap");
            this.getView().setVisible(true, "flexpanelap_atach");
            // Reads the serial number from the form parameters, not from the cache. It can be null
            // when the caller passed neither an invoice body nor a serial number.
            String serialNo = getSerialNo();
            AttachQueryServiceAdapter attachQueryService = new AttachQueryServiceAdapter();
            JSONArray attachs = attachQueryService.getAttachsMapByInvoiceSerialNo(serialNo);
            if (!CollectionUtils.isEmpty(attachs)) {
                // The attachment array goes to the "rim_view_attach" form as a custom parameter.
                // That form is shown inside the "flexpanelap_atach" container instead of a new
                // window.
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("attachArray", attachs);
                FormShowParameter param = new FormShowParameter();
                param.setCustomParams(customParams);
                param.setFormId("rim_view_attach");
                param.getOpenStyle().setShowType(ShowType.InContainer);
                param.getOpenStyle().setTargetKey("flexpanelap_atach");
                this.getView().showForm(param);
            } else {
                // With no attachments, a five-second tip appears and the invoice panel is
                // restored, so the attachment tab is never left showing an empty panel.
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前发票没有关联附件",
                                "InvoiceCollectEditPlugin_0",
                                "imc-rim-formplugin", new Object[0]), 5000);
                this.getView().setVisible(false, "flexpanelap_atach");
                this.getView().setVisible(true, "flexpanelap");
            }
        }
    }

    /**
     * Dispatches each button by control key. The save button checks for required data first, then
     * either closes the form or asks for confirmation. Each of the other buttons goes to its own
     * helper.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(submitButton, key)) {
            // Both cached snapshots must already exist. initView writes them, so save depends on
            // that method having run.
            JSONObject invoiceInit = JSONObject.parseObject(this.getPageCache().get("invoiceInit"));
            JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
            // The organisation's tax number decides the tenant's check type, which decides the
            // buyer-tax-number rule below.
            String taxNo = getTargetTaxNo(invoice);
            String checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            String buyerTaxNo = invoice.getString("buyerTaxNo");
            String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");

            // Example: with check type "2" and a type for which needCheck is true, an empty
            // buyerTaxNo stops the save with a tip. With any other check type and another
            // implementation class configured, the save goes on without it.
            boolean isLqcheck = "2".equals(checkType) || LQCHECKSERIVCESTR.equals(checkImplStr);
            if(isLqcheck &&
                    InputInvoiceTypeEnum.needCheck(invoiceType)
                    && StringUtils.isEmpty(buyerTaxNo)){
                this.getView().showTipNotification(ResManager.loadKDString("请补充填写购方纳税人识别号","InvoiceCollectEditPlugin_16", "imc-rim-formplugin", new Object[0]));
                return;
            }

            // checkRoadBridgeMustInput reports when a road-and-bridge toll invoice lacks both the
            // invoice code and the exit. The save then stops with a tip.
            if (InvoiceConvertUtils.checkRoadBridgeMustInput(invoice)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("过路过桥费发票代码、出口不能同时为空",
                                "InvoiceCollectEditPlugin_1",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }

            // Detects changes by comparing the serialized text of both snapshots. An unchanged
            // non-VAT invoice just closes the form. A VAT invoice always reaches the confirmation
            // step, changed or not.
            if (invoiceInit.toJSONString().equals(invoice.toJSONString()) &&
                    !InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {// 未修改发票时无需校验， 增值税发票无论是否修改，都需要校验
                this.getView().close();
            } else {
                // Relabels the Yes and No buttons by their MessageBoxResult values. The callback
                // id "updateInvoice" is what confirmCallBack looks for before it saves.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
                        "InvoiceCollectEditPlugin_2", "imc-rim-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认",
                        "InvoiceCollectEditPlugin_3", "imc-rim-formplugin", new Object[0]));
                this.getView().showConfirm(
                        ResManager.loadKDString("是否确认修改", "InvoiceCollectEditPlugin_4",
                                "imc-rim-formplugin", new Object[0]),
                        "",
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Save,
                        new ConfirmCallBackListener("updateInvoice"),
                        btnNameMaps);
            }
        } else if (StringUtils.equals("show_saleslist", key) ||
                StringUtils.equals("show_image", key)) {
            // Switching between the sales list and the image view is left to the shared sales-list
            // service, which works on this view.
            InvoiceSalesListService.clickChange(key, this.getView());
        } else if (StringUtils.equals(CREATE_IMAGE_FILE, key)) {
            createImage();
        } else if (StringUtils.equals(VIEW_ORIGINAL_FILE, key)) {
            // Argument "1" asks for the original file. Any other value, here "0", asks for the
            // snapshot image.
            showOriginalFile("1");
        } else if (StringUtils.equals(VIEW_SNAPSHOT_FILE, key)) {
            showOriginalFile("0");
        } else if (StringUtils.equals(detailButton, key)) {
            showDetail();
        } else if (StringUtils.equals(DOWNLOAD_INVOICE_FILE, key)) {
            downloadInvoiceFile();
        }
    }

    /**
     * Resolves the tax number in fallback order. First comes the cached "tax_no". Then a nonzero
     * "org_id". Then the organisation found from "orgNumber". Last comes the current request's
     * organisation. Example: with tax_no empty, org_id 0 and orgNumber set, the organisation is
     * looked up by that number, and its tax number is returned.
     */
    private String getTargetTaxNo(JSONObject invoice) {
        String taxNo = invoice.getString("tax_no");
        if (StringUtils.isEmpty(taxNo)) {
            Long org_id = invoice.getLong("org_id");
            // A zero org_id is treated the same as a missing one, so a default numeric value still
            // triggers the fallback lookups.
            if (org_id == null || org_id == 0) {
                if (StringUtils.isNotEmpty(invoice.getString("orgNumber"))) {
                    org_id = TenantUtils.getOrgByNumberOrTaxNo(invoice.getString("orgNumber"), null);
                } else {
                    org_id = RequestContext.get().getOrgId();
                }
            }
            taxNo = TenantUtils.getTaxNoByOrgId(org_id);
        }
        return taxNo;
    }

    /**
     * Downloads the invoice file by its serial number. isSuccess turns true only when the service
     * returns a non-empty URL. So one tip covers both a missing cached invoice and a failed or
     * empty download.
     */
    private void downloadInvoiceFile() {
        String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
        boolean isSuccess = false;
        if (!StringUtils.isEmpty(invoiceStr)) {
            JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
            String serialNo = invoiceJson.getString("serialNo");
            InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
            String downloadUrl = downloadService.downloadInvoiceFile(serialNo);
            if (StringUtils.isNotEmpty(downloadUrl)) {
                isSuccess = true;
                this.getView().openUrl(downloadUrl);
            }
        }
        if (!isSuccess) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无文件，或文件下载失败",
                            "InvoiceCollectEditPlugin_14", "imc-rim-formplugin", new Object[0])
            );
        }
    }

    /**
     * Shows either the original invoice file or the snapshot image. Afterwards it shows the button
     * for the other view and hides the button for the one now shown. The preview area is switched
     * to image mode first, so the file lands in a visible panel.
     */
    private void showOriginalFile(String originalStatus) {
        InvoiceSalesListService.clickChange("show_image", this.getView());
        String invoice = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (StringUtils.isNotEmpty(invoice)) {
            JSONObject invoiceJson = JSONObject.parseObject(invoice);
            // The file URL is looked up under several candidate keys, because the same file can be
            // stored as pdfurl, localUrl, pdfUrl or downloadUrl depending on where the invoice
            // came from.
            String pdfUrl = (String) CommonUtils.getJsonValue(invoiceJson, String.class,true, "pdfurl","localUrl", "pdfUrl", "downloadUrl");
            String fType = FileUtils.getFileType(pdfUrl);
            String fileType = invoiceJson.getString("fileType");
            // Falls back to "imageUrl" when no file URL exists. It also falls back when the file
            // is an OFD with fileType "4", so such files are shown through their image instead.
            if (StringUtils.isEmpty(pdfUrl) || ("ofd".equalsIgnoreCase(fType) && "4".equals(fileType))) {
                pdfUrl = invoiceJson.getString("imageUrl");
            }
            String snapshotUrl = invoiceJson.getString("snapshotUrl");
            String rotateDeg = invoiceJson.getString("orientation");
            // "orientation" comes first. "rotationAngle" is used only when orientation is empty.
            if (StringUtils.isEmpty(rotateDeg)) {
                rotateDeg = invoiceJson.getString("rotationAngle");
            }
            String pixel = invoiceJson.getString("pixel");
            String region = invoiceJson.getString("region");
            if ("1".equals(originalStatus)) {
                //如果fileType=4 的ofd文件应该当作pdf 、原图
                if (StringUtils.isNotEmpty(pdfUrl) && ("pdf".equalsIgnoreCase(fType) || "1".equals(fileType) || "4".equals(fileType))) {
                    fileType = "1";
                }
                showInvoiceInfo(pdfUrl, rotateDeg, pixel, region, fileType);
                this.getView().setVisible(true, VIEW_SNAPSHOT_FILE);
                this.getView().setVisible(false, VIEW_ORIGINAL_FILE);
            } else {
                // Snapshot images are always passed as file type "2", so they go through the image
                // display mode.
                showInvoiceInfo(snapshotUrl, rotateDeg, pixel, region, "2");
                this.getView().setVisible(false, VIEW_SNAPSHOT_FILE);
                this.getView().setVisible(true, VIEW_ORIGINAL_FILE);
            }
        }


    }

    /**
     * Asks the service to generate a snapshot image for the cached invoice. On success, the
     * returned file URLs are written back into the cache and shown.
     */
    private void createImage(){
        String invoice = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (StringUtils.isNotEmpty(invoice)) {
            JSONObject invoiceJson = JSONObject.parseObject(invoice);
            String checkStatus = invoiceJson.getString("checkStatus");
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
            //未查验的数电飞机、铁路发票不允许生成底账
            boolean isUncheckAirTrainEle = (!"1".equals(checkStatus) && !"4".equals(checkStatus))
                    && (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType));
            if (isUncheckAirTrainEle) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未查验的数电飞机/铁路发票不允许生成底账图片",
                                "InvoiceCollectEditPlugin_15", "imc-rim-formplugin", new Object[0]));
                return;
            }

            JSONObject result = fpzsInvoiceCollectService.createImage(invoice);
            if(ResultContant.isSuccess(result)){
                JSONObject data = result.getJSONObject("data");
                String snapshotUrl = data.getString("snapshotUrl");
                // Copies every returned URL into the cached copy. Later calls such as
                // showOriginalFile and download read the cache, so without this write-back they
                // would still see the old, empty file fields.
                invoiceJson.put("snapshotUrl", snapshotUrl);
                invoiceJson.put("localUrl", data.getString("localUrl"));
                invoiceJson.put("pdfUrl", data.getString("pdfUrl"));
                invoiceJson.put("kdcloudUrl", data.getString("kdcloudUrl"));
                invoiceJson.put("downloadUrl", data.getString("downloadUrl"));
                invoiceJson.put("fileType", data.getString("fileType"));

                this.getPageCache().put(INVOICE_CACHE_KEY,invoiceJson.toJSONString());
                // Shows the new snapshot with zero rotation and no pixel or region data. It then
                // hides the create button and shows the view-original button.
                this.showInvoiceInfo(snapshotUrl,"0","","","2");
                this.isShowCreateImg(false);
            }else{
                // The service's "description" field is put into the localized failure message
                // through the %1$s placeholder.
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("生成底账图片失败:%1$s",
                                "InvoiceCollectEditPlugin_5", "imc-rim-formplugin",new Object[0]),result.get("description"))
                );
            }
        }
    }


    /**
     * Opens the invoice detail form in a new main tab. The form receives a JSON map from the
     * invoice type to a one-element list holding this invoice's serial number.
     */
    private void showDetail() {
        // The type combo holds the invoice type code as a numeric string. parseLong fails on any
        // other value, so the combo must already be filled by initView.
        Long invoiceType = Long.parseLong((String) getModel().getValue(invoiceTypeCombo));
        String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
        if (StringUtils.isEmpty(invoiceStr)) {
            return;
        }
        JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("找不到发票的流水号，无法查看明细",
                            "InvoiceCollectEditPlugin_6",
                            "imc-rim-formplugin", new Object[0]));
            return;
        }
        // Example: type code T and serial S give the map {T: [S]}. It is serialized into the
        // "serialNoMapStr" parameter of "rim_invoice_query_detail".
        Map<Long, List<String>> typeSerialNoMap = new HashMap<>(1);
        List<String> serialNos = new ArrayList<>(1);
        serialNos.add(serialNo);
        typeSerialNoMap.put(invoiceType, serialNos);

        String invoiceDetailFormId = "rim_invoice_query_detail";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(invoiceDetailFormId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String serialNoMapStr = SerializationUtils.toJsonString(typeSerialNoMap);
        formShowParameter.setCustomParam("serialNoMapStr", serialNoMapStr);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 确认修改后校验并保存发票，再把结果返回父页面
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on a Yes answer to the "updateInvoice" confirmation. Other callbacks and a No
        // answer do nothing beyond the base class handling.
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            //修改前的发票
            if ("updateInvoice".equals(callBackId)) {
                JSONObject invoiceInit = JSONObject.parseObject(this.getPageCache().get("invoiceInit"));
                JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
                // Tells the save service whether anything was edited, using the same text
                // comparison as click.
                boolean unChangedFlag = invoiceInit.toJSONString().equals(invoice.toJSONString());  // 发票字段无修改时，不执行开关控制
                Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                String resoure = (String) params.get("resource");
                // The flag is true whenever the parameter is present, whatever value it carries.
                boolean uncheckListFlag = params.get("uncheckListFlag") != null;
                Map<String, Object> customParams = new HashMap<>(8);
                // Captured before any mapping or saving, because the service may return a
                // different serial number. The parent form needs the old one to find the row to
                // replace.
                String oldSerialNo = invoice.getString("serialNo");
                logger.info("修改保存前的发票数据：" + invoice);
                String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                // With "verify_save" set to "0", the invoice is marked as deleted or not from the
                // stored record before saving. Any other setting leaves "delete" untouched.
                if ("0".equals(verifySaveFlag)) { // 保存时的删除校验，发票被删除后，不可被保存
                    this.validDeleteStatus(invoice);
                }

                //证件号信息加密
                Long invoiceType = invoice.getLong("invoiceType");
                // Train and air invoices re-encode the customer ID number with 4 and 8 hidden
                // characters respectively. dealIDNumber then rebuilds the number from the hidden
                // middle part the form holds.
                if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                    InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum",4);
                    dealIDNumber(invoice, "customerIdentityNum",4);
                } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                    InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum",8);
                    dealIDNumber(invoice, "customerIdentityNum",8);
                } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                    // Withholding invoices reuse the seller tax number as their invoice code.
                    invoice.put("invoiceCode", invoice.getString("salerTaxNo"));
                }
                // 以下类型先把字段映射一下
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    invoice.put("invoiceDate", DateUtils.format(invoice.getDate("issueDate")));
                    invoice.put("purchaserName", invoice.getString("buyerName"));
                    invoice.put("purchaserUnifiedSocialCreditCode", invoice.getString("buyerTaxNo"));
                    invoice.put("totalTaxAmount", invoice.getBigDecimal("taxAmount"));
                }

                // Electronic train tickets need the same key mapping. In addition, detailAmount is
                // copied into invoiceAmount.
                if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                    invoice.put("totalTaxAmount", invoice.getBigDecimal("taxAmount"));
                    invoice.put("invoiceAmount", invoice.getString("detailAmount"));
                    invoice.put("purchaserName", invoice.getString("buyerName"));
                    invoice.put("purchaserUnifiedSocialCreditCode", invoice.getString("buyerTaxNo"));
                }
                //电子发票无代码
                if (InputInvoiceTypeEnum.isEleInvoice(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                    invoice.put("invoiceCode", "");
                }
                JSONObject saveResult;
                try{
                    invoice.put("uncheckListFlag", uncheckListFlag);//未查验非勾选手录发票
                    // All the mapping above changed only this local copy. The cached invoice still
                    // holds the user's values, and the history record below reads that cached
                    // version.
                    saveResult = invoiceCollectService.checkAndSaveInvoice(invoice, unChangedFlag);
                } catch (Exception e) {
                    logger.info("发票编辑保存失败：", e);
                    String message = e.getMessage();
                    // The exception text is searched for two database overflow phrases so a
                    // clearer message can be shown. Any other exception gets the generic
                    // save-failure tip.
                    if(message != null && (message.contains("value too long") || message.contains("numeric field overflow"))){
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("保存失败，部分字段超出数据库长度", "InvoiceCollectEditPlugin_13", "imc-rim-formplugin", new Object[0]));
                        return;
                    }
                    this.getView().showTipNotification(
                            ResManager.loadKDString("保存失败！", "InvoiceCollectEditPlugin_7", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                logger.info("修改保存结果：" + saveResult);
                // getBoolean on "saveFlag" gives a Boolean that is unboxed here, so the save
                // result must contain that key.
                if (!saveResult.getBoolean("saveFlag")) {
                    //保存失败
                    this.getView().showTipNotification(
                            ResManager.loadKDString("保存失败！", "InvoiceCollectEditPlugin_7", "imc-rim-formplugin", new Object[0]));
                } else {
                    JSONArray array = new JSONArray();
                    array.add(saveResult.getJSONObject("data"));
                    // Runs invoice classification on the saved data, wrapped in a one-element
                    // array as the method expects.
                    RecognitionCheckTask.classOfInvoice(array);
                    String finalSerialNo = saveResult.getJSONObject("data").getString("serialNo");
                    // 记录修改历史
                    fpzsInvoiceCollectService.insertModifyHisInfo(invoiceInit, JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY)), finalSerialNo);
                    // A caller that passes "resource" gets a summary nested as {data: {data:
                    // {...}}}, built from the local invoice. Any other caller gets the saved
                    // record plus row and entryName from this form's own parameters, so it can
                    // update the right entry row.
                    if (StringUtils.isNotEmpty(resoure)) {
                        JSONObject data = new JSONObject();
                        JSONObject invoiceData = new JSONObject();
                        JSONObject detailData = new JSONObject();
                        detailData.put("checkStatus", invoice.getString("checkStatus"));
                        detailData.put("expenseStatus", invoice.getString("expenseStatus"));
                        detailData.put("serialNo", invoice.getString("serialNo"));
                        detailData.put("oldSerialNo", invoice.getString("oldSerialNo"));
                        // The numeric type code is turned back into the caller-facing type value.
                        // The seller keys are read under the spelling "sallerName" and
                        // "sallerTaxNo".
                        detailData.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
                        detailData.put("invoiceCode",invoice.get("invoiceCode"));
                        detailData.put("invoiceNo", invoice.get("invoiceNo"));
                        detailData.put("amount", invoice.get("amount"));
                        detailData.put("totalAmount",invoice.get("totalAmount"));
                        detailData.put("totalTaxAmount",invoice.get("totalTaxAmount"));
                        detailData.put("taxAmount", invoice.get("taxAmount"));
                        detailData.put("sallerName",invoice.get("sallerName"));
                        detailData.put("sallerTaxNo",invoice.get("sallerTaxNo"));
                        invoiceData.put("data", detailData);
                        data.put("data", invoiceData);
                        this.getView().returnDataToParent(data);
                        this.getView().close();
                    } else {
                        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
                        customParams.put("repeat", saveResult.getBoolean("repeat"));
                        customParams.put(INVOICE_CACHE_KEY, saveResult.getJSONObject("data"));
                        customParams.put("oldSerialNo", oldSerialNo);
                        customParams.put("row", parentCustomParams.get("row"));
                        customParams.put("entryName", parentCustomParams.get("entryName"));

                        this.getView().returnDataToParent(customParams);
                        this.getView().close();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds an ID number from its visible start and end plus the "idNumMiddle" value the form
     * holds. For an 18-character value with enlength 4, characters 0 to 9 and 14 to 17 are kept
     * around the middle. With enlength 8, characters 0 to 5 and 14 to 17 are kept.
     */
    private void dealIDNumber(JSONObject invoice, String key, int enlength) {
        String idNumMiddle = invoice.getString("idNumMiddle");
        String customerIdNo = invoice.getString(key);
        String start = "";
        String end = "";
        if(StringUtils.isNotEmpty(customerIdNo)) {
            if (customerIdNo.length() == 18) {
                if (enlength == 4) {//火车票
                    start = customerIdNo.substring(0, 10);//拿前10位
                    end = customerIdNo.substring(14, 18);//拿后4位
                } else if (enlength == 8) {//飞机票
                    start = customerIdNo.substring(0, 6);//拿前6位
                    end = customerIdNo.substring(14, 18);//拿后4位
                }
                // When idNumMiddle is empty, the 18-character value is left unchanged. The rebuilt
                // value is only written when a middle part exists.
                if (StringUtils.isNotEmpty(idNumMiddle) && StringUtils.isNotEmpty(customerIdNo)) {
                    invoice.put(key, start  + idNumMiddle + end);
                }
            } else {
                // For lengths other than 18, the last two characters are dropped and the middle is
                // appended. Example: a 10-character value keeps its first 8 characters, then gets
                // idNumMiddle. A 1-character value is written back unchanged.
                if (customerIdNo.length() >= 2) {
                    start = customerIdNo.substring(0, customerIdNo.length() - 2);//拿前n-2位
                    if (StringUtils.isNotEmpty(idNumMiddle) && StringUtils.isNotEmpty(customerIdNo)) {
                        invoice.put(key, start + idNumMiddle);
                    }
                } else {
                    invoice.put(key, customerIdNo);
                }
            }
        }
    }

    /**
     * Sets "delete" on the invoice to "2" by default. It becomes "1" only if the stored main
     * record for the serial number has delete "1". The save then sees the stored deletion state.
     */
    private void validDeleteStatus(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        invoice.put("delete", "2");
        Map<String, Map<String, Object>> idObject = fpzsInvoiceCollectService.queryInvoiceDynamicObjectBySerialNo(invoice.getString("serialNo"));
        if (null != idObject) {
            Map<String, Object> mainMap = idObject.get("main");
            if (mainMap != null) {
                String delete = (String) mainMap.get("delete");
                if ("1".equals(delete)) {
                    invoice.put("delete", "1");
                }
            }
        }
    }

    /**
     * Runs the first load when the form opens. The snapshot and create-image buttons are hidden
     * before initView, which shows whichever ones apply.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, VIEW_SNAPSHOT_FILE, CREATE_IMAGE_FILE);
        initView();
        InvoiceSalesListService.getInstance().initSaleslist(this.getView());
    }

    /**
     * Keeps the cached invoice in step with the form. A type change swaps the visible field set.
     * Any other single-field change is written into the cache under every invoice key mapped to
     * that field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(invoiceTypeCombo, fieldKey)) {
            String newInvoiceType = "";
            ChangeData[] changeDatas = e.getChangeSet();
            // Only single-row change sets are handled. A batch change leaves the cache untouched.
            if (changeDatas.length == 1) {
                newInvoiceType = changeDatas[0].getNewValue().toString();
                logger.info("修改发票{}-{}", fieldKey, newInvoiceType);
                JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
                // Hides the fields of the old type first, so fields the two types share are shown
                // again below and no field of the old type stays visible.
                Map<String, String> oldInvoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                for (Map.Entry<String, String> invoiceField : oldInvoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        this.getView().setVisible(false, invoiceField.getValue());
                    }
                }
                invoice.put("invoiceType", newInvoiceType);
                //电子发票无代码
                if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(Long.parseLong(newInvoiceType)) ||
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(Long.parseLong(newInvoiceType))) {
                    invoice.put("invoiceCode", "");
                }
                if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(Long.parseLong(newInvoiceType))) {
                    invoice.put("trainTime", "");
                    invoice.put("invoiceCode", "");
                }
                // The cache is written before the new fields are filled, so the new type and the
                // cleared values are stored even if filling stops early.
                this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
                //按新发票类型显示字段并赋值
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        this.getView().setVisible(true, invoiceField.getValue());
                        //多个逗号分隔的键对应同一字段
                        if (invoiceField.getKey().contains(",")) {
                            String[] valueKeys = invoiceField.getKey().split(",");
                            for (String valueKey : valueKeys) {
                                // When several keys feed one field, each non-empty key overwrites
                                // the field in turn. Example: for "a,b" with both set, the field
                                // ends with b's value.
                                if (StringUtils.isNotEmpty(invoice.getString(valueKey)))
                                    this.getModel().setValue(invoiceField.getValue(), invoice.getString(valueKey));
                            }
                        } else {
                            this.getModel().setValue(invoiceField.getValue(), invoice.getString(invoiceField.getKey()));
                        }
                    }
                }
            }
        } else {
            Object newValue = null;
            ChangeData[] changeDatas = e.getChangeSet();
            if (changeDatas.length == 1) {
                newValue = changeDatas[0].getNewValue();
                logger.info("修改发票{}-{}", fieldKey, newValue);
                // Dates are stored as "yyyy-MM-dd" text and base-data references as their id. This
                // matches the plain JSON values the save service receives.
                if (newValue instanceof Date) {
                    newValue = DateUtils.format((Date)newValue, "yyyy-MM-dd");
                } else if (newValue instanceof DynamicObject) {
                    newValue = ((DynamicObject) newValue).get("id");
                }
                JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                // A field not mapped for the current type changes nothing, but the cache is still
                // rewritten with the same content.
                if (invoiceFieldMap.containsValue(fieldKey)) {
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
                            //多个逗号分隔的键对应同一字段
                            if (invoiceField.getKey().contains(",")) {
                                String[] valueKeys = invoiceField.getKey().split(",");
                                for (String valueKey : valueKeys) {
                                    // A comma-joined key spreads the one edited value to each
                                    // listed invoice key, so all of them stay equal.
                                    invoice.put(valueKey, newValue);
                                }
                            } else {
                                invoice.put(invoiceField.getKey(), newValue);
                            }
                        }
                    }
                }
                this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
            }
        }
    }

    /**
     * Builds the working invoice from one of two sources, checked in order: the "invoice" body,
     * then the "serialNo" parameter. With neither, the invoice stays an empty JSON object. Both
     * snapshots are then cached, the type's fields are filled, and a preview is chosen.
     */
    private void initView() {
        initHiding(); //初始化发票表单显示内容
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        //发票在内存中的情况
        Object invoiceBody = customParams.get(INVOICE_CACHE_KEY);
        //按流水号编辑的情况
        Object editSerialNo = customParams.get("serialNo");
        JSONObject invoice = new JSONObject();
        if (invoiceBody != null) {
            invoice = JSONObject.parseObject(invoiceBody.toString());
            String snapshotUrl = invoice.getString("snapshotUrl");
            String serialNo = invoice.getString("serialNo");
            // The main record is loaded only for its invoice class name. The lookup result is used
            // without a null check, so a record must exist for the serial number.
            Map<String, Object> mainMap = fpzsInvoiceCollectService.loadMainInvoice(serialNo);
            this.getModel().setValue("invoice_class", mainMap.get("invoiceClassName"));
            String invoiceType = invoice.getString("invoiceType");
            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            //控制发票字段必录
            setMust(type);

            //机票票价取数据库中的值
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {
                Map<String, Object> airInvoice = fpzsInvoiceCollectService.queryAirInvoice(serialNo);
                BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceAmount");
                if (airInvoice != null) {
                    invoice.put("invoiceAmount", airInvoice.get("invoice_amount"));
                } else {
                    invoice.put("invoiceAmount", invoiceAmount); //有可能数据库中还未保存这张发票，就用内存中去取
                }
            } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {
                Map<String, Object> airInvoice = fpzsInvoiceCollectService.queryAirEleInvoice(serialNo);
                BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceAmount");
                if (airInvoice != null) {
                    invoice.put("invoiceAmount", airInvoice.get("invoice_amount"));
                    invoice.put("ticketPrice", airInvoice.get("ticket_price"));
                } else {
                    invoice.put("invoiceAmount", invoiceAmount); //有可能数据库中还未保存这张发票，就用内存中去取
                }
            }

            //从数据库补充底账文件信息
            if (StringUtils.isEmpty(snapshotUrl)) {
                setFileInfo(invoice);
            } else if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http") && StringUtils.isNotEmpty(serialNo)) {
                String fileCache = CacheHelper.get("FileCache:"+serialNo);
                if (StringUtils.isNotEmpty(fileCache)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该发票预览图片正在处理中,请稍等片刻..", "InvoiceCollectEditPlugin_10", "imc-rim-formplugin", new Object[0]), 3000);
                }
                setFileInfo(invoice);
            }
        } else if (editSerialNo != null) {
            // In the serial-number path, the main, file and detail maps are merged into the main
            // map and converted by a converter chosen for the stored type. That yields the same
            // JSON shape as the body path.
            Map<String, Map<String, Object>> mainDetailMap = fpzsInvoiceCollectService.queryInvoiceDynamicObjectBySerialNo(editSerialNo.toString());
            Map<String, Object> mainMap = mainDetailMap.get("main");
            Long invoiceType = BigDecimalUtil.transDecimal(mainMap.get("invoice_type")).longValue();
            //控制发票字段必录
            setMust(invoiceType);
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);

            Map<String, Object> fileMap = mainDetailMap.get("file");
            Map<String, Object> bodyMap = mainDetailMap.get("detail");
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);
            invoice = convertService.convert(mainMap);

            //机票票价取明细中的值
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceAmount");
                if (bodyMap != null) {
                    invoice.put("invoiceAmount", bodyMap.get("invoice_amount"));
                } else {
                    invoice.put("invoiceAmount", invoiceAmount);
                }

            }

        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));

        // Hides "flexpanelap2" for non-VAT types. The detail button stays only for types listed in
        // getDetialType.
        if(!InvoiceConvertUtils.isVatInvoiceType(invoiceType)){
            this.getView().setVisible(false, "flexpanelap2");
        }
        List<InputInvoiceTypeEnum> detailType = Arrays.asList(InputInvoiceTypeEnum.getDetialType());
        if (!detailType.contains(InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType")))) {
            this.getView().setVisible(false, detailButton);
        }

        // The type is stored as a numeric code, and ID numbers are encoded, before "invoiceInit"
        // is cached. The snapshot and every later cache write then share one form, and click can
        // compare them as text.
        invoice.put("invoiceType", invoiceType);
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum",4);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum",8);
        }
        this.getPageCache().put("invoiceInit",invoice.toJSONString());

        this.getModel().setValue(invoiceTypeCombo, invoiceType);
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        //是否可编辑，也决定字段是否加密展示
        Boolean editAllowFlag = Boolean.FALSE;
        // 优先使用调用方传入的editAllow
        if (null != customParams.get("editAllow")) {
            editAllowFlag = (Boolean) customParams.get("editAllow");
        } else if (StringUtils.isNotEmpty(invoice.getString("expenseStatus")) && !"1".equals(invoice.getString("expenseStatus"))) {
            //报销状态不为1时不可编辑
            editAllowFlag = Boolean.FALSE;
        } else if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            editAllowFlag = Boolean.TRUE; // 非增值税类发票都是可编辑的
        } else if(InvoiceConvertUtils.isVatInvoiceType(invoiceType) && StringUtils.isNotEmpty(invoice.getString("checkStatus")) && !"1".equals(invoice.getString("checkStatus"))) {
            //未查验发票控制可编辑
            editAllowFlag = Boolean.TRUE;
        }

        // A type with no field map shows no fields, and the lock-down below is skipped.
        if (invoiceFieldMap != null) {
            //加载要显示的字段
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    this.getView().setVisible(true, invoiceField.getValue());
                    //判断是否需要加密
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
                    //多个逗号分隔的键对应同一字段
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = invoice.getString(valueKey);
                            if (StringUtils.isNotEmpty(fieldValue)) {
                                // Amount keys go through BigDecimalUtil.transToPoint with scale 2,
                                // unless the type carries a currency id.
                                if (amountField.contains(valueKey) && !InputInvoiceTypeEnum.containCurrencyId(invoiceType)) {
                                    //判断是否是金额数据
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                            }
                        }
                    } else {
                        String fieldValue = invoice.getString(invoiceField.getKey());
                        if (StringUtils.isNotEmpty(fieldValue)) {
                            if (amountField.contains(invoiceField.getKey()) && !InputInvoiceTypeEnum.containCurrencyId(invoiceType)) {
                                //判断是否是金额数据
                                fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                            }
                        }
                        Control control = this.getControl(invoiceField.getValue());
                        // Date controls are filled with a Date parsed from the JSON, because they
                        // do not take the string form.
                        if (control instanceof DateEdit) {
                            this.getModel().setValue(invoiceField.getValue(), invoice.getDate(invoiceField.getKey()));
                        } else {
                            this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                        }
                    }
                    // A locked form disables every shown field, hides the save button and the type
                    // combo, and relabels "buttonap1". The user can then only close it.
                    if(!editAllowFlag) {
                        this.getView().setEnable(false, invoiceField.getValue());
                    }
                }
            }
            if(!editAllowFlag) {
                this.getView().setVisible(false,submitButton);
                this.getView().setEnable(false, invoiceTypeCombo);
                //修改按钮显示文字
                Map<String,Object> map = new HashMap<>();
                Map<String,Object> map1 = new HashMap<>();
                map1.put("zh_CN",ResManager.loadKDString("我知道了", "InvoiceCollectEditPlugin_11", "imc-rim-formplugin", new Object[0]));
                map.put("text",map1);
                this.getView().updateControlMetadata("buttonap1",map);
            }
        }

        String snapshotUrl = invoice.getString("snapshotUrl");
        String ofdUrl = (String) CommonUtils.getJsonValue(invoice, String.class, true, "ofdurl", "ofdUrl");
        String pdfUrl = (String) CommonUtils.getJsonValue(invoice, String.class, true, "pdfUrl", "pdfurl");
        boolean showNoDataFlex = false;
        //是否只展示pdf
        boolean showPdfOnly = !StringUtils.isBlank(pdfUrl) && FpzsConstant.isShowPdf();
        if(showPdfOnly){
            int count = new FpzsViewInvoiceServiceAdapter().getInvoiceUrlCount(ofdUrl, pdfUrl);
            if(count>1){
                showPdfOnly = false;
            }
        }

        if(showPdfOnly) {
                //只有pdf
                showInvoiceInfo(pdfUrl, null, null, null,"1");
        }else if (!StringUtils.isBlank(snapshotUrl)){
            String rotateDeg = invoice.getString("orientation");
            if (StringUtils.isEmpty(rotateDeg)) {
                rotateDeg = invoice.getString("rotationAngle");
            }
            showInvoiceInfo(snapshotUrl,rotateDeg, invoice.getString("pixel"), invoice.getString("region"),"2");
        }else if(StringUtils.isNotEmpty(pdfUrl)){
            // 有pdf文件但没原始文件，当原始文件处理
            showInvoiceInfo(pdfUrl, null, null, null,"1");
        }else{
            /**
             *无底账原图
             */
            showNoDataFlex = true;
            if(InputInvoiceTypeEnum.canGeneratePdf(invoiceType)) {
                this.isShowCreateImg(true);
            } else {
                this.getView().setVisible(false, VIEW_ORIGINAL_FILE);
            }

        }
        if(showNoDataFlex) {
            this.getView().setVisible(true,"no_data_flex");
        }else{
            this.getView().setVisible(false,"no_data_flex");

            //控制查看原发票/查看底账的按钮显示情况
            if(showPdfOnly) {
                //已展示pdf，只显示查看底账图片按钮
                this.getView().setVisible(false, VIEW_ORIGINAL_FILE);
                this.getView().setVisible(true, VIEW_SNAPSHOT_FILE);
            }else{
                this.getView().setVisible(true, VIEW_ORIGINAL_FILE);
            }
        }

        // The cache is written last, after the fields were filled from this same object, so later
        // handlers start from the loaded values.
        this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
    }

    /**
     * Only "other" invoices get required fields, set by the "other_must" setting of
     * "rim_recog_check" (default "0"). Value "1" requires the number field and "2" also requires
     * the code field. Any other value requires neither.
     */
    private void setMust(Long invoiceType) {
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");
            //等于1时，只需控制发票号码必录
            if ("1".equals(otherMust)) {
                TextEdit invoiceNo = this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
            }
            //等于2时，需控制发票号和发票代码必录，
            else if ("2".equals(otherMust)) {
                TextEdit invoiceNo = this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
                TextEdit invoiceCode = this.getControl("invoicecode_11");
                invoiceCode.setMustInput(true);
            }
        }
    }

    /**
     * Merges the stored file record into the invoice only when it has a non-empty snapshot URL.
     * The record's keys overwrite the invoice's. The result tells whether a merge happened.
     */
    private boolean setFileInfo(JSONObject invoice) {
        String serialNo = invoice.getString("serialNo");
        JSONObject fileDynamicObject = fpzsInvoiceCollectService.getFileBySerial(serialNo);
        if (null != fileDynamicObject && StringUtils.isNotEmpty(fileDynamicObject.getString("snapshotUrl"))) {
            logger.info("从数据库中拉取得文件信息为：" + fileDynamicObject);
            invoice.putAll(fileDynamicObject);
            return true;
        }
        return false;
    }
    /**
     * Sends the preview payload to the custom control. In multi-tenant mode the URL is first
     * swapped for its local form when one exists. An empty URL still sends one entry holding only
     * the rotation, pixel and region values.
     */
    private void showInvoiceInfo(String url,String rotateDeg, String pixel, String region,String fileType) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        if(StringUtils.isNotEmpty(url)){
            MultiTenantService service = new MultiTenantService();
            if(service.isMultiTenant()){
                String newUrl = service.getLocalUrl(url);
                if(newUrl!=null){
                    url = newUrl;
                }
            }
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null);
            urlMap.putAll(map);
        }
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", pixel);
        urlMap.put("region", region);
        urlList.add(urlMap);
        CustomControl customcontrol = this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId",this.getView().getPageId());
        map.put("list",urlList);
        // The list always holds one entry here, so showBtn is always false.
        map.put("showBtn",urlList.size()>1);
        map.put("flexKey","#invoice_flex_show");
        map.put("displayFlag", "cuteImage");
        // File type "1" switches the control from the image cutter to "showOther". Types "2" and
        // others keep "cuteImage".
        if (StringUtils.equals(fileType, "1")) {
            map.put("displayFlag", "showOther");
        }
        // The timestamp makes each payload differ, even for the same URL shown twice.
        map.put("time", System.currentTimeMillis());
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);
    }

    /**
     * The create-image and view-original buttons are kept mutually exclusive: showing one hides
     * the other.
     */
    private void isShowCreateImg(Boolean value) {
        this.getView().setVisible(value,CREATE_IMAGE_FILE);
        this.getView().setVisible(!value,VIEW_ORIGINAL_FILE);
    }

    /**
     * Hides every field of every invoice type, so initView shows only the set for the current
     * type.
     */
    private void initHiding() {
        showAttachTab();
        Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
        this.getView().setVisible(false,allInvoiceField.toArray(new String[allInvoiceField.size()]));
    }

    /**
     * 初始化附件签
     */
    private void showAttachTab() {
        this.getView().setVisible(false, "flexpanelap_atach");
        this.getView().setVisible(true, "flexpanelap");
        // The attachment tab stays visible only when a serial number exists and the service
        // reports an attachment relation for it. Otherwise the tab is hidden.
        String serialNo = getSerialNo();
        if (StringUtils.isNotBlank(serialNo) && fpzsInvoiceCollectService.exsitAttachExpenseRelation(serialNo)) {
            return;
        }
        this.getView().setVisible(false, "tab_attach");
    }

    /**
     * Returns the serial number from the invoice body when one is passed, even if a separate
     * "serialNo" parameter is also present. Returns null when neither is given.
     */
    private String getSerialNo() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object invoiceBody = customParams.get(INVOICE_CACHE_KEY);
        Object editSerialNo = customParams.get("serialNo");
        JSONObject invoice = new JSONObject();
        if (invoiceBody != null) {
            invoice = JSONObject.parseObject(invoiceBody.toString());
            return invoice.getString("serialNo");
        } else if (editSerialNo != null) {
            return editSerialNo.toString();
        }
        return null;
    }


}
