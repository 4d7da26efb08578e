/*
 * Drives a mobile form that shows a list of invoices one at a time and lets the user page through
 * them, edit, delete, verify, relay or preview the original file of each, and manage the
 * attachments bound to it. The list, the current position, the list size and the current invoice
 * live as strings in the page cache under "invoiceArray", "index", "size" and "invoice". initView
 * fills them first, and every paging step, edit callback and delete rewrites them together so they
 * stay in step. showInvoiceFlex renders whichever invoice is current, and child forms report back
 * through closedCallBack keyed by action id. Changes reach the opening page through
 * notifyParentPage, which writes "notifyData" into that page's cache, and through
 * refreshParentViewAttachCnt for attachment lists and counts.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 描述：发票上传  领票箱
 */

public class H5InvoiceUpdatePlugin extends AbstractFormPlugin implements CellClickListener {
    private static Log logger = LogFactory.getLog(H5InvoiceUpdatePlugin.class);
    /**
     * Key of the card entry that lists the current invoice's attachments. initAttachList fills it,
     * dealAttachMore and showAttachDetail read its current row index, and dealAttachCallback
     * deletes or edits its rows.
     */
    private static final String ATTACH_ENTITY = "attach_entity";


    /**
     * Instance used only by deleteServerInvoice. checkInvoice builds a local instance of its own.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Clicks reach click() only for controls registered here, so every key that click() switches
     * on must be listed. The "more" button is registered separately on its Button control, and
     * cell clicks on the attachment card entry go to cellClick.
     */
    @Override
    public void registerListener(EventObject e) {
        String[] clickKey = new String[]{"edit_invoice", "del_invoice", "pre_page_flex", "next_page_flex", "show_more",
                "flex_invoice_class", "check_invoice", "relay_invoice","view_raw"};
        this.addClickListeners(clickKey);
        this.addItemClickListeners(new String[]{"flexpanelap4"});
        this.addItemClickListeners(new String[]{"show_more"});
        CardEntry cardEntry = this.getControl("attach_entity");
        cardEntry.addCellClickListener(this);
        // 为 more 按钮添加点击事件监听器
        Button moreButton = this.getControl("more");
        moreButton.addClickListener(this);
    }

    /**
     * The upload custom control set up here raises the "cameraUploadStart" and "cameraUpload"
     * events handled in customEvent. The check and relay buttons start hidden, and initView shows
     * them again only when the first invoice's checkStatus or expenseStatus allows it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化附件上传控件
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = this.getControl("customcontrolap");
        attachService.initH5AttachUpload(Boolean.FALSE, customcontrol, "add_attach");

        this.getView().setVisible(Boolean.FALSE, new String[]{"check_invoice"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"relay_invoice"});

        initView();
    }

    /**
     * Reads "attachid" without a row index, so it takes the model's current row of the card entry,
     * which is the clicked row. The detail form it opens reports back under action id
     * "rim_h5_attach_detail".
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        Long id = Long.parseLong(this.getModel().getValue("attachid").toString());
        showAttachDetail(id);

    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }


    /**
     * Dispatches on the clicked control's key. A key with no case, including one registered only
     * for item clicks, falls into default and does nothing.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "pre_page_flex":
                prePage();
                break;
            case "next_page_flex":
                nextPage();
                break;
            case "edit_invoice":
                showEditView();
                break;
            case "del_invoice":
                delInvoice();
                break;
            case "more":
                dealAttachMore();
                break;
            case "show_more":
                showMore();
                break;
            case "flex_invoice_class":
                InvoiceClassService.getInstance().openSelect(this);
                break;
            case "check_invoice":
                checkInvoice();
                break;
            case "relay_invoice":
                relayInvoice();
                break;
            case "view_raw":
                viewRaw();
                break;
            default:
                break;
        }
    }

    /**
     * Previews the original file of the current invoice. A fileType of "2" takes the image path
     * from "imageUrl", and any other value is previewed as a PDF from "pdfurl". An IOException
     * raised while reading the file for its MD5 is logged and rethrown as MsgException code
     * "0001".
     */
    private void viewRaw() {
        String invoiceStr = getView().getPageCache().get("invoice");
        if (StringUtils.isEmpty(invoiceStr)) {
            getView().showTipNotification(ResManager.loadKDString("发票数据丢失，请刷新页面", "H5InvoiceUpdatePlugin_16", "imc-rim-formplugin"));
            return;
        }
        JSONObject invoice = JSONObject.parseObject(invoiceStr);
        String fileType = invoice.getString("fileType");
        String originalFileUrl = "";
        // In the image branch the suffix of the stored path decides. A path with no suffix, or one
        // outside qualify's list, only shows the unsupported-format tip and opens nothing.
        if ("2".equals(fileType)) {
            originalFileUrl = invoice.getString("imageUrl");
            String suffix = FileUtils.getFileTypeByPath(originalFileUrl);
            if (!StringUtils.isEmpty(suffix)) {
                if (!qualify(suffix)) {
                    getView().showTipNotification(ResManager.loadKDString("当前格式暂不支持预览", "H5InvoiceUpdatePlugin_18", "imc-rim-formplugin"));
                    return;
                }
                try {
                    previewImg(invoice);
                } catch (IOException e) {
                    logger.info(e.getMessage(), e);
                    throw new MsgException("0001", ResManager.loadKDString("md5生成失败", "H5InvoiceUpdatePlugin_19", "imc-rim-formplugin"));
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("当前格式暂不支持预览", "H5InvoiceUpdatePlugin_18", "imc-rim-formplugin"));
            }
        } else {
            // 非图片类型的发票按pdf文件预览
            try {
                previewPdf(invoice);
            } catch (IOException e) {
                logger.info(e.getMessage(), e);
                throw new MsgException("0001", ResManager.loadKDString("md5生成失败", "H5InvoiceUpdatePlugin_19", "imc-rim-formplugin"));
            }
        }
    }

    /**
     * Builds the map that previewAttachment takes. The bos_attachment row whose ffileid equals
     * imageUrl supplies fileId, the stored file is streamed once to compute its content MD5, and
     * the URL-encoded path is wrapped into encrypted download and preview links. If imageUrl is
     * empty or no bos_attachment row matches, only a "file not found" tip is shown.
     */
    private void previewImg(JSONObject invoice) throws IOException {
        String domainContextUrl = UrlService.getDomainContextUrl();
        String imageUrl = invoice.getString("imageUrl");
        if (StringUtils.isEmpty(imageUrl)) {
            getView().showTipNotification(ResManager.loadKDString("文件不存在", "H5InvoiceUpdatePlugin_20", "imc-rim-formplugin"));
            return;
        }
        String fileType = FileUtils.getFileTypeByPath(imageUrl);//文件后缀
        // The display name hashes the path string, not the content, so the same path always yields
        // the same name. For example a path ending ".png" gives "<32 hex chars>.png".
        String fileName = MD5.md5Hex(imageUrl) + "." + fileType;//文件名
        QFilter billIdsFilter = new QFilter("ffileid", "=", imageUrl);
        DynamicObject idObject = QueryServiceHelper.queryOne(
                "bos_attachment",
                "id",
                billIdsFilter.toArray());
        // Returns before the file stream is opened, so a missing attachment row never reaches the
        // file service.
        if (ObjectUtils.isEmpty(idObject)) {
            getView().showTipNotification(ResManager.loadKDString("文件不存在", "H5InvoiceUpdatePlugin_20", "imc-rim-formplugin"));
            return;
        }
        Long id = (Long) idObject.get("id");//文件ID
        // 获取图片的 InputStream
        String md5;
        // try-with-resources closes the stream even when hashing fails. The IOException goes up to
        // viewRaw.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(imageUrl)) {
            md5 = DigestUtils.md5Hex(in);
        }
        // Encoding keeps characters such as "/" and "&" in the stored path inside the single
        // "path" query value of both links.
        String downloadUrl = urlEncode(imageUrl);
        String encodeDownUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/download.do?path=" + downloadUrl);
        String encodePreviewUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/preview.do?path=" + downloadUrl);

        Map<String, Object> map = new HashMap<>();
        // The image preview carries its single preview link in "urlList" as well as in
        // "previewUrl". The PDF variant sets only "previewUrl".
        String[] urlList = new String[1];
        urlList[0] = encodePreviewUrl;
        map.put("urlList", urlList);
        map.put("downloadUrl", encodeDownUrl);
        map.put("fileExt", fileType);
        map.put("fileId", id);//为在bos_attachment的id
        map.put("fileName", fileName);
        map.put("filesource", "1");
        map.put("previewType", UrlServiceUtils.getPreviewType());
        map.put("md5", md5);
        map.put("supportOnlinePreview", true);
        map.put("previewUrl", encodePreviewUrl);
        logger.info("发票预览原图片文件的map：{}", map);
        getView().previewAttachment(map);
    }


    /**
     * Same lookup and hashing as previewImg, but it reads "pdfurl" and builds no "urlList". The
     * preview link also gets the session's CSRF token.
     */
    private void previewPdf(JSONObject invoice) throws IOException {
        String domainContextUrl = UrlService.getDomainContextUrl();
        String pdfUrl = invoice.getString("pdfurl");
        if (StringUtils.isEmpty(pdfUrl)) {
            getView().showTipNotification(ResManager.loadKDString("文件不存在", "H5InvoiceUpdatePlugin_20", "imc-rim-formplugin"));
            return;
        }
        String fileType = FileUtils.getFileTypeByPath(pdfUrl);//文件后缀
        String fileName = MD5.md5Hex(pdfUrl) + "." + fileType;//文件名
        QFilter billIdsFilter = new QFilter("ffileid", "=", pdfUrl);
        DynamicObject idObject = QueryServiceHelper.queryOne(
                "bos_attachment",
                "id",
                billIdsFilter.toArray());

        if (ObjectUtils.isEmpty(idObject)) {
            getView().showTipNotification(ResManager.loadKDString("文件不存在", "H5InvoiceUpdatePlugin_20", "imc-rim-formplugin"));
            return;
        }
        Long id = (Long) idObject.get("id");//文件ID
        // The token is appended after encryptSession, as a plain "kd_cs_ticket" parameter outside
        // the encrypted part. The download link gets no token.
        String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        String downloadUrl = urlEncode(pdfUrl);
        String encodePreviewUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/preview.do?path=" + downloadUrl) + "&kd_cs_ticket=" + csrfTokenValue;
        String encodeDownUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/download.do?path=" + downloadUrl);


        String md5;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(pdfUrl)) {
            md5 = DigestUtils.md5Hex(in);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("downloadUrl", encodeDownUrl);
        map.put("fileExt", fileType);
        map.put("fileId", id);//为在bos_attachment的id
        map.put("fileName", fileName);
        map.put("filesource", "1");
        map.put("md5", md5);
        map.put("supportOnlinePreview", true);
        map.put("previewType", UrlServiceUtils.getPreviewType());
        map.put("previewUrl", encodePreviewUrl);
        logger.info("发票预览原PDF文件的map：{}", map);
        getView().previewAttachment(map);
    }


    /**
     * Case-insensitive check against five suffixes. For example "JPG" lowercases to "jpg" and
     * passes, while "tiff" or "ofd" fail. The set is rebuilt on every call.
     */
    private boolean qualify(String fileSuffix) {
        Set<String> stringSet = new HashSet<>();
        stringSet.add("jpg");
        stringSet.add("jpeg");
        stringSet.add("png");
        stringSet.add("pdf");
        stringSet.add("bmp");
        String lowerCaseString = fileSuffix.toLowerCase();
        if (stringSet.contains(lowerCaseString)) {
            return true;
        }
        return false;
    }

    /**
     * Form-encodes the path with URLEncoder, so a space becomes "+" and "/" becomes "%2F". An
     * UnsupportedEncodingException becomes MsgException code "0001".
     */
    private String urlEncode(String url) {
        try {
            String encodeUrl = URLEncoder.encode(url, "UTF-8");
            return encodeUrl;
        } catch (UnsupportedEncodingException e) {
            logger.info(e.getMessage(), e);
            throw new MsgException("0001", ResManager.loadKDString("url转义失败", "H5InvoiceUpdatePlugin_21", "imc-rim-formplugin"));
        }
    }

    /**
     * Opens the floating form rim_inv_relay_mb for the current invoice. "ids" is a one-element
     * list holding its mainId, and the operating user id and "rim_user" are copied from this
     * page's own custom params. Non-null return data from that form closes this page as well (see
     * the "invoiceRelay" branch of closedCallBack).
     */
    private void relayInvoice() {
        String invoiceStr = getView().getPageCache().get("invoice");
        if (StringUtils.isEmpty(invoiceStr)) {
            getView().showTipNotification(ResManager.loadKDString("发票数据丢失，请刷新页面", "H5InvoiceUpdatePlugin_16", "imc-rim-formplugin"));
            return;
        }
        JSONObject invoice = JSONObject.parseObject(invoiceStr);
        List<Long> ids = Lists.newArrayList();
        ids.add(invoice.getLong("mainId"));
        // 弹出费控流程
        MobileFormShowParameter mfsp = new MobileFormShowParameter();
        mfsp.setShowTitle(false);
        mfsp.setShowClose(false);
        mfsp.setFormId("rim_inv_relay_mb");
        mfsp.setCloseCallBack(new CloseCallBack(this, "invoiceRelay"));
        mfsp.getOpenStyle().setShowType(ShowType.Floating);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
        customParams.put("ids", ids);
        Map<String, Object> customParamsPage = this.getView().getFormShowParameter().getCustomParams();
        customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, customParamsPage.get(InvoiceSaveConstant.OPERATE_USER_ID));
        customParams.put("rim_user", customParamsPage.get("rim_user"));
        FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());
        mfsp.setCustomParams(customParams);
        this.getView().showForm(mfsp);
    }

    /**
     * Verifies the current invoice through InvoiceCollectService. Used-car invoices and types
     * flagged by needReplaceAmountType are checked with totalAmount. Other types use invoiceAmount
     * and fall back to totalAmount when it is empty, so invoiceAmount "" with totalAmount "100.00"
     * checks 100.00. Errcode "0000" shows success and closes this page. Any other code shows the
     * returned description and keeps the page open.
     */
    private void checkInvoice() {
        String invoiceStr = getView().getPageCache().get("invoice");
        if (StringUtils.isEmpty(invoiceStr)) {
            getView().showTipNotification(ResManager.loadKDString("发票数据丢失，请刷新页面", "H5InvoiceUpdatePlugin_16", "imc-rim-formplugin"));
            return;
        }
        JSONObject invoice = JSONObject.parseObject(invoiceStr);
        String totalAmount = invoice.getString("totalAmount");
        String invoiceAmount = invoice.getString("invoiceAmount");
        Long invoiceType = invoice.getLong("invoiceType");
        String checkAmount;
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)) {
            checkAmount = totalAmount;
        } else {
            checkAmount = invoiceAmount;
            if (StringUtils.isEmpty(invoiceAmount)) {
                checkAmount = totalAmount;
            }
        }


        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

        // 查验必选业务参数
        JSONObject businessParam = new JSONObject();
        // "isSetUser" = "1" is the only business parameter sent with the check.
        businessParam.put("isSetUser", "1");

        JSONObject checkResult = invoiceCollectService.checkInvoice(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"),
                invoiceType, invoice.getString("invoiceDate"), BigDecimalUtil.transDecimal(checkAmount), invoice.getString("checkCode"), businessParam);
        if (!"0000".equals(checkResult.getString("errcode"))) {
            getView().showTipNotification(checkResult.getString("description"));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("查验成功", "H5InvoiceUpdatePlugin_17", "imc-rim-formplugin"));
            getView().close();
        }


    }

    /**
     * Routes child-form results by action id. The four ids match the CloseCallBack ids set in
     * showEditView, dealAttachMore, showAttachDetail, relayInvoice and the class selector opened
     * from click.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Returns without change when the edit form closed with no data or no "invoice" entry.
        if ("h5_eidtInvoice".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null == callBackData || null == callBackData.get("invoice")) {
                return;
            }
            // The cached invoice from before the edit is kept to compare serial numbers and to
            // carry over its uploadSeq and old type panel.
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            JSONObject editInvoice = (JSONObject) callBackData.get("invoice");
            Long mainId = editInvoice.getLong("mainId");

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            logger.info("customParams：" + customParams);
            JSONObject businessParam = new JSONObject();
            if (customParams.get("businessParam") != null) {
                businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            }
            // The edited invoice is re-read by mainId through VerifyUtil, so verify results and
            // statuses shown come from that call, not from the edit form's copy. Its invoiceType
            // is then converted from the type code to the Long code used everywhere else on this
            // page.
            editInvoice = VerifyUtil.verifyByMainIds(businessParam, Stream.of(mainId).collect(Collectors.toList()), true).getJSONObject(0);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(editInvoice.getString("invoiceType"));
            editInvoice.put("invoiceType", invoiceType);

            JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
            int index = Integer.parseInt(this.getView().getPageCache().get("index"));
            // The verified invoice replaces the entry at the cached index.
            invoiceArray.set(index, editInvoice);

            // When the serial number changed, the old type's panel is hidden, and every other
            // entry that now carries the same serial number is dropped. The scan runs from the end
            // so removals do not shift entries still to be visited. Each removal before the
            // current position lowers index by one so it still points at the edited invoice.
            // Example: [A,B,C,D] with index 2 edited to A's serial removes A, giving [B,C',D] and
            // index 1.
            if (!editInvoice.getString("serialNo").equals(invoice.getString("serialNo"))) {
                String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
                // 隐藏修改前发票的界面
                this.getView().setVisible(false, new String[]{"invoice_" + awsInvoiceType});
                // 删除重复的相同发票
                for (int invoiceIndex = invoiceArray.size() - 1; invoiceIndex >= 0; invoiceIndex--) {
                    JSONObject invoiceTemp = invoiceArray.getJSONObject(invoiceIndex);
                    if (index != invoiceIndex && editInvoice.getString("serialNo").equals(invoiceTemp.getString("serialNo"))) {
                        invoiceArray.remove(invoiceIndex);
                        if (invoiceIndex < index) {
                            index -= 1;
                        }
                    }
                }
            }

            // editInvoice is the same object that now sits in invoiceArray, so the pre-edit
            // uploadSeq set here also ends up in the serialized list below.
            editInvoice.put("uploadSeq", invoice.getLong("uploadSeq"));
            // All four cache keys are rewritten together because paging and delete read them as
            // one consistent set.
            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            this.getView().getPageCache().put("invoice", editInvoice.toJSONString());
            this.getView().getPageCache().put("index", index + "");

            // After duplicates are removed, one invoice may be left, and the paging arrows are
            // hidden. They are never re-shown here because the list cannot grow in this branch.
            if (invoiceArray.size() == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"pre_page_flex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"next_page_flex"});
            }
            showInvoiceFlex(editInvoice);
            notifyParentPage();
            Label pageLabelap = this.getControl("page_labelap");
            // The page label is 1-based, so index 1 of 3 shows "2/3".
            pageLabelap.setText((index + 1) + "/" + invoiceArray.size());
            this.getView().showTipNotification(ResManager.loadKDString("保存成功！", "H5InvoiceUpdatePlugin_0", "imc-rim-formplugin"));
        } else if ("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId()) ||
                "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())) {
            // Both attachment forms return a JSONObject or nothing, and dealAttachCallback ignores
            // an empty result.
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            dealAttachCallback(returnData);
            notifyParentPage();
        } else if ("select_class".equals(closedCallBackEvent.getActionId())) {
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            // The selected class is saved against the current invoice's mainId, then the class
            // service updates its progress display.
            InvoiceClassService.getInstance().selectCloseCallBack(this, closedCallBackEvent,
                    invoice.getLong("mainId"));
            InvoiceClassService.getInstance().callBackProBar(this);
        } else if ("invoiceRelay".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null)
                this.getView().close();
        }
    }

    /**
     * Attachment upload runs in two phases. "cameraUploadStart" only shows the loading dialog,
     * "cameraUpload" carries the uploaded files, and any other event is ignored. Each file with
     * status "success" is stored through FpzsAttachService.saveAttach. It is linked to the
     * invoice's serial number with relation type "3", and the link is added only when the same
     * attach_id/relation_id/relation_type row does not already exist, so a repeated event adds no
     * second link.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        if ("cameraUploadStart".equals(e.getEventName())) {
            logger.info("发票上传附件信息-cameraUploadStart：" + eventArgs);
            setLoading(true);
            return;
        } else if ("cameraUpload".equals(e.getEventName())) {
            logger.info("发票上传附件信息-cameraUpload：" + eventArgs);
        } else {
            return;
        }
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        // Attachments are linked by serialNo, so an invoice without one cannot take attachments
        // and the upload is not recorded.
        if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
            getView().showTipNotification(ResManager.loadKDString("发票关键字段缺失，不支持绑定附件，请编辑补全", "H5InvoiceUpdatePlugin_1", "imc-rim-formplugin"));
            return;
        }
        String serialNo = invoice.getString("serialNo");
        // 保存附件信息
        JSONObject uploadData = JSON.parseObject(eventArgs);
        JSONArray fileArray = uploadData.getJSONArray("fileArray");
        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject fileJson = fileArray.getJSONObject(i);
            if ("success".equals(fileJson.getString("status"))) {
                String urlPath = fileJson.getString("url");
                String originalFileName = fileJson.getString("name");
                DynamicObject dynamicObject = FpzsAttachService.saveAttach(originalFileName, urlPath, this);
                // A file that saveAttach could not store is skipped, and the rest of the batch
                // continues.
                if (dynamicObject == null || ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                String attachid = dynamicObject.getString("id");
                //  保存附件关联关系
                QFilter relationFilter = new QFilter("attach_id", "=", attachid)
                        .and("relation_id", "=", serialNo)
                        .and("relation_type", "=", "3");
                DynamicObject relationObject = QueryServiceHelper.queryOne("rim_attach_relation",
                        "attach_id, relation_type",
                        relationFilter.toArray());
                if (ObjectUtils.isEmpty(relationObject)) {
                    relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                    relationObject.set("attach_id", attachid);
                    relationObject.set("relation_type", "3");
                    relationObject.set("relation_id", serialNo);
                    ImcSaveServiceHelper.save(relationObject);
                }
                // Runs once per stored file, so each new attachment id is toggled into the parent
                // row's list separately.
                refreshParentViewAttachCnt(Long.parseLong(attachid));
            }
        }
        // The list is reloaded from the database after the batch, so the card entry shows the
        // stored state, then the parent is told and the loading dialog is hidden.
        this.initAttachList(serialNo);
        notifyParentPage();
        setLoading(false);
    }

    /**
     * Loads the invoice list from the custom params, in this order. A non-empty "invoices" JSON
     * array is parsed directly. Otherwise "serialNos" is verified as one serial number string (it
     * is not split). Otherwise "mainIds" and "uncheckIds" are split on commas, blanks dropped and
     * each trimmed to a Long, so "12, 34,," gives [12, 34]. A non-empty result shows its first
     * invoice and seeds the cache with index "0". A missing or empty result shows the empty-state
     * layout.
     */
    private void initView() {
        this.getView().setEnable(Boolean.FALSE, new String[]{"inv_message"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flex_invoice_verify"});
        invisibleInvoiceFlex();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        Object parentPageId = customParams.get("parentPageId");
        Object invoices = customParams.get("invoices");//JSONArray
        Object serialNos = customParams.get("serialNos");
        Object mainIds = customParams.get("mainIds");
        // A missing "uncheckIds" becomes "", which after the split and blank filter yields an
        // empty list.
        String uncheckIds = customParams.get("uncheckIds") == null ? "" : customParams.get("uncheckIds").toString();
        if (customParams.get("businessParam") != null) {
            JSONObject businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            logger.info("parentBusinessParam:" + businessParam);
            // Cached under "fpzs_param_cache" so getBusinessParam can find it later without
            // calling FpzsMainService.
            this.getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }
        if (parentPageId != null) {
            this.getView().getPageCache().put("parentPageId", parentPageId.toString());
        }
        JSONArray invoiceArray = null;
        if (!ObjectUtils.isEmpty(invoices)) {
            invoiceArray = JSONObject.parseArray(invoices.toString());
        } else {
            if (serialNos != null) {
                invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), Stream.of(serialNos.toString()).collect(Collectors.toList()), true);
            } else if (mainIds != null) {
                invoiceArray = VerifyUtil.verifyByMainIds(new HashMap<>(), Arrays.asList(mainIds.toString().split(",")).stream().filter(StringUtils::isNotEmpty).map(mainId -> Long.parseLong(mainId.trim())).collect(Collectors.toList()), Arrays.asList(uncheckIds.split(",")).stream().filter(StringUtils::isNotEmpty).map(uncheckId -> Long.parseLong(uncheckId.trim())).collect(Collectors.toList()), true);
            }
        }

        if (invoiceArray != null && invoiceArray.size() > 0) {
            if (invoiceArray.size() > 1) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pre_page_flex"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"next_page_flex"});
                // Sorting by ascending uploadSeq happens only for lists passed in as "invoices"
                // whose first entry has an uploadSeq. The comparator unboxes each entry's
                // uploadSeq.
                if (!ObjectUtils.isEmpty(invoices) && invoiceArray.getJSONObject(0).getLong("uploadSeq") != null) {
                    invoiceArray.sort((o1, o2) -> {
                        JSONObject jsonObject1 = (JSONObject) o1;
                        JSONObject jsonObject2 = (JSONObject) o2;
                        return jsonObject1.getLong("uploadSeq").compareTo(jsonObject2.getLong("uploadSeq"));
                    });
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"pre_page_flex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"next_page_flex"});
            }
            JSONObject invoice = invoiceArray.getJSONObject(0);
            // The type is stored as its Long code before caching, so later getAwsType calls on the
            // cached invoice build the right "invoice_" panel key.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            invoice.put("invoiceType", invoiceType);
            showInvoiceFlex(invoice);
            String checkStatus = invoice.getString("checkStatus");
            // The check and relay buttons are decided here from the first invoice only. Paging
            // does not change their visibility.
            if ("2".equals(checkStatus)) {
                //查验按钮
                this.getView().setVisible(Boolean.TRUE, new String[]{"check_invoice"});
            }

            if ("1".equals(invoice.getString("expenseStatus"))) {
                // 费控按钮
                this.getView().setVisible(Boolean.TRUE, new String[]{"relay_invoice"});
            }

            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("index", "0");
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            this.getView().getPageCache().put("invoice", invoice.toJSONString());
            Label pageLabelap = this.getControl("page_labelap");
            pageLabelap.setText("1/" + invoiceArray.size());
        } else {
            showInitFlex();
        }
    }

    /**
     * Toggles the cache flag "show_more" between "1" (expanded) and "0" (collapsed). A missing or
     * "0" flag counts as collapsed, so the first click expands. The label and arrow icons follow
     * the new state, and showInvoiceInfo applies it to the field controls.
     */
    private void showMore() {
        String showMore = this.getView().getPageCache().get("show_more");
        Label labelap = this.getView().getControl("show_more_text");
        if (!StringUtils.isEmpty(showMore) && !"0".equals(showMore)) {
            this.getView().getPageCache().put("show_more", "0");
            labelap.setText(ResManager.loadKDString("展示更多", "H5InvoiceUpdatePlugin_5", "imc-rim-formplugin"));
            this.getView().setVisible(Boolean.TRUE, new String[]{"vector_down"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"vector_up"});
        } else {
            this.getView().getPageCache().put("show_more", "1");
            labelap.setText(ResManager.loadKDString("收起", "H5InvoiceUpdatePlugin_4", "imc-rim-formplugin"));
            this.getView().setVisible(Boolean.FALSE, new String[]{"vector_down"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"vector_up"});

        }
        showInvoiceInfo();
    }


    /**
     * Returns the business params cached under "fpzs_param_cache". When that key is absent,
     * FpzsMainService.cacheCustomParam(this) is called and the cache is read again. Edit and
     * attachment forms pass the result on to their child forms.
     */
    private JSONObject getBusinessParam() {
        JSONObject businessParam = new JSONObject();

        if (this.getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(this.getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(this.getPageCache().get("fpzs_param_cache"));
        }
        logger.info("businessParam:" + businessParam);
        return businessParam;
    }

    /**
     * An empty toast hides the toast panel. A non-empty one shows it with the text. verifyLevel
     * "2" sets one background/font colour pair on the panel and label, and any other level,
     * including null, sets the other pair.
     */
    private void showToastMessage(String toast, String verifyLevel) {
        if (StringUtils.isNotEmpty(toast)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"inv_toast_flex"});
            if (StringUtils.isNotEmpty(verifyLevel) && "2".equals(verifyLevel)) {
                Map<String, Object> flexFieldMap = new HashMap<>();
                flexFieldMap.put("bc", "#fffbf2");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);
                Map<String, Object> labelapFieldMap = new HashMap<>();
                labelapFieldMap.put("fc", "#ff991c");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);
                Label invToastLabelap = this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            } else {
                Map<String, Object> flexFieldMap = new HashMap<>();
                flexFieldMap.put("bc", "#fff2f4");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);
                Map<String, Object> labelapFieldMap = new HashMap<>();
                labelapFieldMap.put("fc", "#fb2623");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);
                Label invToastLabelap = this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            }

        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"inv_toast_flex"});
        }

    }

    // 上一张发票
    private void prePage() {
        int size = Integer.parseInt(this.getView().getPageCache().get("size"));
        if (size == 1) {
            return;
        }
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
        // 隐藏当前发票的详情
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_" + awsInvoiceType});

        int index = Integer.parseInt(this.getView().getPageCache().get("index"));
        JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
        int showIndex;
        if (index == 0) {
            showIndex = size - 1;
        } else {
            showIndex = index - 1;
        }
        invoice = invoiceArray.getJSONObject(showIndex);
        this.getView().getPageCache().put("invoice", invoice.toJSONString());
        this.getView().getPageCache().put("index", showIndex + "");
        showInvoiceFlex(invoice);
        Label pageLabelap = this.getControl("page_labelap");
        pageLabelap.setText((showIndex + 1) + "/" + invoiceArray.size());

    }

    // 下一张发票
    private void nextPage() {
        int size = Integer.parseInt(this.getView().getPageCache().get("size"));
        if (size == 1) {
            return;
        }
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
        // 隐藏当前发票的详情
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_" + awsInvoiceType});

        int index = Integer.parseInt(this.getView().getPageCache().get("index"));
        JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
        int showIndex;
        if (index == size - 1) {
            showIndex = 0;
        } else {
            showIndex = index + 1;
        }
        invoice = invoiceArray.getJSONObject(showIndex);
        this.getView().getPageCache().put("invoice", invoice.toJSONString());
        this.getView().getPageCache().put("index", showIndex + "");
        showInvoiceFlex(invoice);
        Label pageLabelap = this.getControl("page_labelap");
        pageLabelap.setText((showIndex + 1) + "/" + invoiceArray.size());
    }

    /**
     * Renders one invoice in these steps. It sets the invoice class, clears the toast and shows
     * the panel for the invoice's type. It then sends the file image to the viewer and turns
     * verify results into a toast and a message block. Next it copies invoice fields into the
     * type's controls and applies the show-more state. Last it sets edit and delete visibility and
     * loads attachments. Callers hide the previous type's panel themselves before calling.
     */
    private void showInvoiceFlex(JSONObject invoice) {
        InvoiceClassService.getInstance().initInvoiceClass(invoice);
        InvoiceClassService.getInstance().setValueInvoiceClass(this, invoice);
        showToastMessage(null, null);
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        this.getView().setVisible(Boolean.TRUE, new String[]{"invoice_" + awsInvoiceType});
        String localUrl = "";
        // A non-empty "localUrl" wins, then "downloadUrl". With neither, the viewer gets an empty
        // file path.
        if (StringUtils.isNotEmpty(invoice.getString("localUrl"))) {
            localUrl = invoice.getString("localUrl");
        } else if (StringUtils.isNotEmpty(invoice.getString("downloadUrl"))) {
            localUrl = invoice.getString("downloadUrl");
        }

        showInvoiceImage(localUrl, invoice.getString("snapshotUrl"), invoice.getString("rotationAngle"), invoice.getString("pixel"), invoice.getString("region"), invoice.getString("fileType"));
        logger.info("发票详情, {}", invoice.toJSONString());
        List<VerifyResultDto> resultList = new ArrayList<>(8);
        if (invoice.getJSONArray("verifyResult") != null) {
            resultList = JSON.parseArray(invoice.getJSONArray("verifyResult").toJSONString(), VerifyResultDto.class);
            if (resultList.size() > 0) {
                StringBuilder filter0 = new StringBuilder();
                // The block starts with a line separator, and each collected message ends with
                // one. Two results with config "0" and messages "a" and "b" give "\na\nb\n".
                filter0.append(System.lineSeparator());
                boolean isFilter = false;
                for (int resultIndex = 0; resultIndex < resultList.size(); resultIndex++) {
                    VerifyResultDto verifyResultDto = resultList.get(resultIndex);
                    if ("check_status".equals(verifyResultDto.getConfigType())) {
                        // A result with config type "check_status" drives the toast, with its
                        // config as the colour level. If several such results appear, the last
                        // one's message stays.
                        showToastMessage(verifyResultDto.getMsg(), verifyResultDto.getConfig());
                    }
                    if ("0".equals(verifyResultDto.getConfig())) {
                        isFilter = true;
                        filter0.append(verifyResultDto.getMsg()).append(System.lineSeparator());
                    }
                }
                if (isFilter) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flex_invoice_verify"});
                    this.getModel().setValue("invoice_verify_result", filter0.toString());
                }
            }
        } else {
            // Without verify results, the only toast is the missing-required-fields message, and
            // it is shown only when the invoice has no serialNo.
            if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
                showToastMessage(ResManager.loadKDString("该发票必填字段缺失", "H5InvoiceUpdatePlugin_6", "imc-rim-formplugin"), null);
            }
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"vector_up"});
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        // getEditAllowFlag decides first. A custom param "allowEdit" set to false then forces
        // editing off whatever that returned.
        Boolean editFlag = getEditAllowFlag(invoice);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Object flag = customParams.get("allowEdit");
            if (flag != null && !(Boolean) flag) {
                editFlag = Boolean.FALSE;
            }
        }
        // The field map pairs invoice JSON keys with control keys. Controls not on this form are
        // skipped. Each value is written to the model, through InvoiceConvertService.encrypt when
        // the control is flagged for encryption.
        if (invoiceFieldMap != null) {
            this.getModel().setValue("invoicetype", invoiceType);
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null == this.getControl(invoiceField.getValue())) {
                    continue;
                }
                Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), Boolean.FALSE);
                // A composite key such as "a,b" feeds one control. Each non-empty sub-value is
                // written in turn, so the last non-empty one is what remains. Amount sub-keys pass
                // through transToPoint with scale 2. If every sub-value is empty, the control is
                // set to "".
                if (invoiceField.getKey().contains(",")) {
                    String[] valueKeys = invoiceField.getKey().split(",");
                    boolean nullFlag = true;
                    for (String valueKey : valueKeys) {
                        String fieldValue = invoice.getString(valueKey);
                        if (StringUtils.isNotEmpty(fieldValue)) {
                            nullFlag = false;
                            if (amountField.contains(valueKey)) {
                                fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                            }
                            this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                        }
                    }
                    if (nullFlag) {
                        this.getModel().setValue(invoiceField.getValue(), "");
                    }
                    continue;
                }
                String fieldValue = invoice.getString(invoiceField.getKey());
                // An issueDate held as a Long is treated as epoch milliseconds and shown as
                // yyyy-MM-dd.
                if ("issueDate".equals(invoiceField.getKey())&&invoice.get(invoiceField.getKey()) instanceof Long) {
                    Date dateVal = new Date(invoice.getLong(invoiceField.getKey()));
                    fieldValue = DateUtils.format(dateVal, "yyyy-MM-dd");
                }
                // For the electronic train ticket type, businessType shows the display name of its
                // combo item in rim_inv_train_ele.business_type rather than the stored value.
                if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType) && invoiceField.getKey().equals("businessType")) {
                    fieldValue = MetadataUtil.getComboItemName("rim_inv_train_ele", "business_type", invoice.getString("businessType"));
                }
                if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                    // Overseas invoices keep the raw amount and instead set the control's display
                    // scale from the currency's amount precision. All other types pass amounts
                    // through transToPoint with scale 2.
                    if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
                        Long currencyId = invoice.getLong("currencyId");
                        int precision = CurrencyUtils.getAmtPrecision(currencyId);
                        CurrencyUtils.modifyScaleDynamically(this, invoiceField.getValue(), precision);
                    } else {
                        fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                    }

                }
                this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
            }
        }
        // Runs after "invoicetype" has been set above, because showInvoiceInfo reads the type from
        // the model.
        showInvoiceInfo();
        this.getView().setVisible(Boolean.TRUE, new String[]{"del_flexpanelap"});
        logger.info("editFlag1111, {}", editFlag);
        this.getView().setVisible(editFlag, new String[]{"edit_invoice"});
        // Cached as "true" or "false" for showEditView, which refuses to open the editor on
        // "false".
        this.getPageCache().put("allowInvoiceEdit", editFlag.toString());
        if ((customParams != null)) {
            String showAttach = (String) customParams.get("showAttach");
            // A "showAttach" of "0" hides the attachment area and returns, so the attachment list
            // and the addAttach/allowDel handling below are skipped for this invoice.
            if (!StringUtils.isEmpty(showAttach) && "0".equals(showAttach)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"attach_flex"});
                return;
            }
        }
        List<Long> attachIds = new ArrayList<>(16);
        // Attachment relations are keyed by serialNo, so the attachment area is enabled and loaded
        // only when the invoice has one.
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"flexpanelap11"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"inv_attach"});
            attachIds = this.initAttachList(invoice.getString("serialNo"));
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"flexpanelap11"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"inv_attach"});
        }
        if (customParams != null) {
            // When "addAttach" is false, attachments are read-only. The hint label is swapped and
            // the entry's extra panel is hidden. With no attachments the whole attachment section
            // is hidden, otherwise only the add button is. attachIds is null here when
            // initAttachList found no relation rows.
            if ((customParams.get("addAttach") != null) && !(Boolean) customParams.get("addAttach")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"labelap11"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"labelap1"});
                Map<String, Object> showMore = new HashMap<>(1);
                showMore.put("vi", Boolean.FALSE);
                this.getView().updateControlMetadata("cardentryflexpanelap1", showMore);
                if (CollectionUtils.isEmpty(attachIds)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"attach_flex"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"add_attach"});
                }
            }
            // When "allowDel" is false, the delete panel made visible above is hidden again.
            if ((customParams.get("allowDel") != null) && !(Boolean) customParams.get("allowDel")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"del_flexpanelap"});
            }
        }
    }

    /**
     * For OTHER_INVOICE, the config "rim_recog_check" key "other_must" (default "0") sets required
     * fields. "1" makes the invoice number required, "2" makes both number and code required, and
     * any other value changes nothing. Other types return at once.
     */
    private void setMust(Long invoiceType) {
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");
            if ("1".equals(otherMust)) {
                TextEdit invoiceNo = this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
            } else if ("2".equals(otherMust)) {
                TextEdit invoiceNo = this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
                TextEdit invoiceCode = this.getControl("invoicecode_11");
                invoiceCode.setMustInput(true);
            }
        }
    }

    /**
     * Shows or hides field controls for the show-more state. Types with four or fewer mapped
     * fields hide the toggle and change nothing else. Otherwise each shown field counts one slot
     * and each part of a composite key counts one. Expanded shows all. Collapsed shows a control
     * only while the count is below 4, and for a composite the last of its counts decides. Example
     * collapsed: A(1) shown, "b,c"(2,3) shown, D(4) hidden.
     */
    private void showInvoiceInfo() {
        Object invoiceTypeObj = this.getModel().getValue("invoicetype");
        if (ObjectUtils.isEmpty(invoiceTypeObj)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到发票类型", "H5InvoiceUpdatePlugin_7", "imc-rim-formplugin"));
            return;
        }
        Long invoiceType = Long.parseLong(invoiceTypeObj.toString());
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        if (invoiceFieldMap != null) {
            String showMore = this.getView().getPageCache().get("show_more");
            int showMoreCount = 0;
            if (invoiceFieldMap.size() <= 4) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"show_more"});
                return;
            }
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null == this.getControl(invoiceField.getValue())) {
                    continue;
                }
                if (invoiceField.getKey().contains(",")) {
                    String[] valueKeys = invoiceField.getKey().split(",");
                    for (String valueKey : valueKeys) {
                        showMoreCount++;
                        // && binds tighter than ||, so this reads "(expanded) or count below 4".
                        if (!StringUtils.isEmpty(showMore) && !"0".equals(showMore) || showMoreCount < 4) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{invoiceField.getValue()});
                        } else {
                            this.getView().setVisible(Boolean.FALSE, new String[]{invoiceField.getValue()});
                        }
                    }
                    continue;
                }
                showMoreCount++;
                if (!StringUtils.isEmpty(showMore) && !"0".equals(showMore) || showMoreCount < 4) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{invoiceField.getValue()});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{invoiceField.getValue()});
                }


            }
        }
    }

    /**
     * Opens the modal editor rim_h5_inv_edit with the cached invoice JSON and the business params.
     * Only an exact cached "false" blocks it, so a missing flag allows editing. The result comes
     * back to closedCallBack under "h5_eidtInvoice".
     */
    private void showEditView() {
        String allowInvoiceEdit = this.getPageCache().get("allowInvoiceEdit");
        if ("false".equals(allowInvoiceEdit)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前发票不允许进行编辑", "H5InvoiceUpdatePlugin_8", "imc-rim-formplugin"));
            return;
        }
        String invoice = this.getView().getPageCache().get("invoice");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoice", invoice);
        customParams.put("businessParam", getBusinessParam());
        FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_h5_inv_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_eidtInvoice");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Only asks for confirmation. The delete itself runs in confirmCallBack when the answer is Yes
     * under callback id "delCallBack". Button captions are replaced through btnNameMaps.
     */
    private void delInvoice() {
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "H5InvoiceUpdatePlugin_9", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "H5InvoiceUpdatePlugin_10", "imc-rim-formplugin"));
        this.getView().showConfirm(ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？", "H5InvoiceUpdatePlugin_11", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("delCallBack"), btnNameMaps);


    }


    /**
     * On Yes for "delCallBack", the current invoice is deleted on the server when it has a
     * serialNo. An invoice without one is only removed from the page list. User ids for the server
     * call are read from this page's custom params.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            if ("delCallBack".equals(callBackId)) {
                JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
                if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                    Long userId = FpzsMainService.getUserId(parentCustomParams);
                    Long rimUser = FpzsMainService.getRimUser(parentCustomParams);
                    deleteServerInvoice(invoice.getString("serialNo"), userId, rimUser);
                }
                // The deleted invoice's type panel is hidden before another invoice is rendered,
                // because showInvoiceFlex only shows the new one.
                String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
                // 隐藏当前发票的详情
                this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_" + awsInvoiceType});

                JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
                int index = Integer.parseInt(this.getView().getPageCache().get("index"));
                // The invoice at the cached index is removed from the page list whatever the
                // server delete returned. `deleteServerInvoice` only shows a tip on failure.
                invoiceArray.remove(index);
                this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
                this.getView().getPageCache().put("size", invoiceArray.size() + "");
                // The last invoice is gone, so the empty list is handed back through
                // returnDataToParent together with the "row" and "isFilter" values this page was
                // opened with, and the page closes.
                if (invoiceArray.size() == 0) {
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("invoices", invoiceArray.toJSONString());
                    customParams.put("row", parentCustomParams.get("row"));
                    customParams.put("isFilter", parentCustomParams.get("isFilter"));
                    this.getView().returnDataToParent(customParams);
                    this.getView().close();
                } else {
                    // After a delete the page always returns to the first remaining invoice, not a
                    // neighbour, and resets the cached index to "0".
                    notifyParentPage();
                    invoice = invoiceArray.getJSONObject(0);
                    if (invoiceArray.size() == 1) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"pre_page_flex"});
                        this.getView().setVisible(Boolean.FALSE, new String[]{"next_page_flex"});
                    }
                    this.getView().getPageCache().put("index", "0");
                    this.getView().getPageCache().put("invoice", invoice.toJSONString());
                    showInvoiceFlex(invoice);
                    Label pageLabelap = this.getControl("page_labelap");
                    pageLabelap.setText("1" + "/" + invoiceArray.size());
                }
            }
        }
    }


    /**
     * 入口页面的发票详情不可见
     */
    private void invisibleInvoiceFlex() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_1"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_2"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_3"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_4"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_5"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_6"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_15"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_12"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_13"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_7"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_23"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_9"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_10"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_16"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_20"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_8"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_14"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_17"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_18"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_22"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_23"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_28"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_29"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_11"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_19"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_21"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_24"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_25"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_26"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_27"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_30"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_29"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_28"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_83"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_84"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"flexpanelap11"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"inv_attach"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"init_flex"});
    }

    /**
     * Deletes on the server by serial number. A false result only shows a tip for 3000 ms. Nothing
     * is thrown, and callers carry on.
     */
    private void deleteServerInvoice(String serialNo, Long userId, Long rimUser) {
        boolean delResult = invoiceCollectService.delInvoice(serialNo, userId, rimUser);
        if (!delResult) {
            this.getView().showTipNotification(ResManager.loadKDString("删除失败!", "H5InvoiceUpdatePlugin_12", "imc-rim-formplugin"), 3000);
        }
    }

    /**
     * 无发票页面
     */
    private void showInitFlex() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"inv_image_flex"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"inv_toast_flex"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"inv_message"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"inv_attach"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"init_flex"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"del_flexpanelap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"show_more"});
    }

    /**
     * Clears the card entry first so rows do not pile up across paging, then loads relation rows
     * for the serial number. The relation type is the "relationType" param, or "3" when it is
     * absent or empty. Each linked id is loaded from rim_attach with one query per relation, and
     * rows whose attachment is missing are skipped. The return is null when there are no relation
     * rows at all, and can be an empty list when relations exist but none of their attachments do.
     */
    private List<Long> initAttachList(String serialNo) {
        this.getModel().deleteEntryData(ATTACH_ENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String relationType = null;
        if (!CollectionUtils.isEmpty(customParams)) {
            relationType = (String) customParams.get("relationType");
        }
        QFilter relationFilter = null;
        if (StringUtils.isEmpty(relationType)) {
            relationFilter = new QFilter("relation_id", "=", serialNo)
                    .and("relation_type", "=", "3");
        } else {
            relationFilter = new QFilter("relation_id", "=", serialNo)
                    .and("relation_type", "=", relationType);
        }
        DynamicObjectCollection relationObjects = QueryServiceHelper.query("rim_attach_relation",
                "attach_id", relationFilter.toArray());
        if (relationObjects.isEmpty()) {
            return null;
        }
        List<Long> attachIds = new ArrayList<>(relationObjects.size());
        for (DynamicObject relationObject : relationObjects) {
            if (ObjectUtils.isEmpty(relationObject)) {
                continue;
            }
            Long attachId = relationObject.getLong("attach_id");
            if (ObjectUtils.isEmpty(attachId)) {
                continue;
            }
            QFilter attachFilter = new QFilter("id", "=", attachId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                    "id, attach_url, attach_name, attach_type, snapshot_url, icon_url, create_time, remark",
                    attachFilter.toArray());
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            attachIds.add(attachId);
            int rowIndex = this.getModel().createNewEntryRow(ATTACH_ENTITY);
            this.getModel().setValue("attachid", attachId, rowIndex);
            this.getModel().setValue("attach_url", dynamicObject.getString("attach_url"), rowIndex);
            this.getModel().setValue("attach_name", dynamicObject.getString("attach_name"), rowIndex);
            this.getModel().setValue("create_time", dynamicObject.getDate("create_time"), rowIndex);
            this.getModel().setValue("remark", dynamicObject.getString("remark"), rowIndex);
            // The icon URL comes from FpzsAttachService using the loaded rim_attach row, not from
            // the stored icon_url field directly.
            String url = FpzsAttachService.getPreviewIconFullUrl(dynamicObject);
            this.getModel().setValue("attach_image", url, rowIndex);
        }
        return attachIds;
    }

    /**
     * Opens the modal attachment-operation form for the card entry's current row. It passes that
     * row's attachid, the invoice serialNo, the row index and common business params. The form's
     * result returns through "rim_h5_attach_operate" to dealAttachCallback, which uses the same
     * row index.
     */
    private void dealAttachMore() {
        MobileFormShowParameter moreForm = new MobileFormShowParameter();
        moreForm.setFormId("rim_h5_attach_operate");
        moreForm.getOpenStyle().setShowType(ShowType.Modal);
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        Long id = Long.parseLong(this.getModel().getValue("attachid").toString());
        Map<String, Object> customerParam = new HashMap<>(3);
        customerParam.put("attachId", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        customerParam.put("rowIndex", this.getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        H5PluginService.setCommonParam(customerParam, getBusinessParam());
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
        moreForm.setCloseCallBack(closeCallBack);
        FpzsAnonymousUserService.addEventCode(customerParam, this.getView().getPageId());
        moreForm.setCustomParams(customerParam);
        this.getView().showForm(moreForm);
    }

    /**
     * Applies the attachment form's result to the card entry row given by "rowIndex". "delete"
     * removes the row and toggles the id out of the parent's list. "edit" copies the new name and
     * remark into the row. "cancel" does nothing. Any other type shows an error. Empty data or an
     * empty "type" returns first.
     */
    private void dealAttachCallback(JSONObject returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        String operateType = returnData.getString("type");
        if (org.apache.commons.lang.StringUtils.isEmpty(operateType)) {
            return;
        }
        int rowIndex = returnData.getInteger("rowIndex");
        switch (operateType) {
            case "delete":
                // The id is read before deleteEntryRow, because after the delete that row index
                // refers to a different row or none.
                Long attachId = Long.parseLong(this.getView().getModel().getValue("attachid", rowIndex).toString());
                this.getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
                refreshParentViewAttachCnt(attachId);
                this.getView().showSuccessNotification(ResManager.loadKDString("附件删除成功", "H5InvoiceUpdatePlugin_13", "imc-rim-formplugin"));
                break;
            case "edit":
                String attachName = returnData.getString("attach_name");
                String remark = returnData.getString("remark");
                this.getView().getModel().setValue("attach_name", attachName, rowIndex);
                this.getView().getModel().setValue("remark", remark, rowIndex);
                break;
            case "cancel":
                break;
            default:
                this.getView().showErrorNotification(ResManager.loadKDString("不支持的附件操作类型", "H5InvoiceUpdatePlugin_14", "imc-rim-formplugin"));
        }
    }

    /**
     * Opens the floating detail form for one attachment, with its id, the invoice serialNo, the
     * current row index and the common business params. A non-empty "allowEditAttach" from this
     * page's params is passed on as "allowEdit".
     */
    private void showAttachDetail(Long id) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);
        JSONObject customerParam = new JSONObject();
        customerParam.put("id", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        customerParam.put("rowIndex", this.getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        Map<String, Object> ParentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        H5PluginService.setCommonParam(customerParam, getBusinessParam());
        if (!CollectionUtils.isEmpty(ParentCustomParams) && !ObjectUtils.isEmpty(ParentCustomParams.get("allowEditAttach"))) {
            customerParam.put("allowEdit", ParentCustomParams.get("allowEditAttach"));
        }
        FpzsAnonymousUserService.addEventCode(customerParam, this.getView().getPageId());
        showAttachEditForm.setCustomParams(customerParam);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

    /**
     * Publishes the current list to the opening page by writing "notifyData" into that page's
     * cache through a PageCache built from its stored page id. It does nothing unless
     * "parentPageId" is cached and a "row" param exists. When opened with "invoices", it compares
     * errorLevel of the parent's first invoice with this list's first. Parent "0" and current not
     * "0" sets needRemove "1", the reverse sets "0", and equal states set no needRemove.
     */
    private void notifyParentPage() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (this.getView().getPageCache().get("parentPageId") == null || customParams == null
                || customParams.get("row") == null) {
            return;
        }
        Object invoices = customParams.get("invoices");//JSONArray
        IPageCache cache = new PageCache(this.getView().getPageCache().get("parentPageId"));
        JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
        JSONObject notifyData = new JSONObject();
        if (invoices != null) {
            JSONArray parentInvoices = (JSONArray) invoices;
            JSONObject parentInvoice = parentInvoices.getJSONObject(0);
            JSONObject invoice = invoiceArray.getJSONObject(0);
            //设置验证错误提示样式
            if (!"0".equals(invoice.getString("errorLevel"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flex_invoice_verify"});
            }

            if ("0".equals(parentInvoice.getString("errorLevel")) && !"0".equals(invoice.getString("errorLevel"))) {
                notifyData.put("needRemove", "1");//父页面需要移除
            } else if (!"0".equals(parentInvoice.getString("errorLevel")) && "0".equals(invoice.getString("errorLevel"))) {
                notifyData.put("needRemove", "0");//父页面需要添加
            }
        }
        int row = Integer.parseInt(customParams.get("row").toString());
        notifyData.put("row", row);
        notifyData.put("invoiceArray", invoiceArray);
        cache.put("notifyData", notifyData.toJSONString());
    }

    /**
     * Editing is off when expenseStatus is non-empty and not "1". Otherwise any non-VAT type can
     * be edited. A VAT type can be edited only when checkStatus is non-empty and not "1".
     * Examples: VAT with checkStatus "1" or "" gives false, and non-VAT with empty expenseStatus
     * gives true.
     */
    private Boolean getEditAllowFlag(JSONObject invoice) {
        Boolean editAllowFlag = Boolean.FALSE;
        if (StringUtils.isNotEmpty(invoice.getString("expenseStatus")) && !"1".equals(invoice.getString("expenseStatus"))) {
            editAllowFlag = Boolean.FALSE;
        } else if (!InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {
            editAllowFlag = Boolean.TRUE;
        } else if (InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType")) && StringUtils.isNotEmpty(invoice.getString("checkStatus"))
                && !"1".equals(invoice.getString("checkStatus"))) {
            editAllowFlag = Boolean.TRUE;
        }
        return editAllowFlag;
    }


    /**
     * Sends one file entry to the viewer control. The "rim_fpzs" config key "invoice_view_type" of
     * "1" builds preview links, and any other value, default "0", builds download links. A URL
     * containing "http" is passed as is. A non-empty relative one gets the attachment path prefix
     * and goes through getCsPath, and an empty one stays empty. Rotation, pixel, region and file
     * type are passed through unchanged.
     */
    private void showInvoiceImage(String localUrl, String snapshotUrl, String rotateDeg, String pixel, String region,
                                  String fileType) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        String attachmentType = "attachment/download.do?path=";
        //设置获取预览地址查看还是下载地址查看
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        String invoiceViewType = (String) StringUtils.defaultIfEmpty(fpzsConfig.get("invoice_view_type"), "0");
        String baseUrl = H5PluginService.getBaseUrl(this.getView());//获取环境地址
        if ("1".equals(invoiceViewType)) {
            attachmentType = "attachment/preview.do?path=";
            localUrl = UrlServiceUtils.getPreviewUrl(localUrl, baseUrl);
            snapshotUrl = UrlServiceUtils.getPreviewUrl(snapshotUrl, baseUrl);
        } else {
            localUrl = UrlServiceUtils.getDownloadUrl(localUrl, baseUrl);
            snapshotUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl, baseUrl);
        }
        if (snapshotUrl.contains("http")) {
            urlMap.put("snapshotUrl", snapshotUrl);
        } else {
            if (StringUtils.isNotEmpty(snapshotUrl)) {
                snapshotUrl = UrlServiceUtils.getCsPath(attachmentType + snapshotUrl);
            }
            urlMap.put("snapshotUrl", snapshotUrl);
        }
        if (localUrl.contains("http")) {
            urlMap.put("localUrl", localUrl);
        } else {
            if (StringUtils.isNotEmpty(localUrl)) {
                localUrl = UrlServiceUtils.getCsPath(attachmentType + localUrl);
            }
            urlMap.put("localUrl", localUrl);
        }
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", pixel);
        urlMap.put("region", region);
        urlMap.put("fileType", fileType);

        urlList.add(urlMap);
        CustomControl customcontrol = this.getControl("viewinvoice_custom");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_file_show");
        map.put("displayFlag", "cuteImage");
        // Current milliseconds, so two calls for the same invoice still send different data to the
        // control.
        map.put("time", System.currentTimeMillis());
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);

    }


    /**
     * Shows or hides the loading dialog plugin over "flexpanelap6". customEvent turns it on at
     * upload start and off after the batch.
     */
    private void setLoading(boolean visible) {
        CustomControl customControlAp = this.getControl("dialog_customcontrolap");
        InvoiceAttachCaremaService.loadDialogPlugin(customControlAp, "flexpanelap6", visible, null);
    }

    /**
     * Runs only when "freshAttachNum" is true. It toggles attachId in the parent row's
     * comma-separated id field (field name from "attach_ids"), removing it if present and adding
     * it if not, and an empty field becomes just this id. Example: "5,7" with id 7 becomes "5" and
     * count 1, and with id 9 becomes "5,7,9" and count 3. The list and its size go to the parent
     * fields named by "attach_ids" and "inv_attach_cnt", and the row's count label shows only for
     * a non-empty list.
     */
    private void refreshParentViewAttachCnt(Long attachId) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (!ObjectUtils.isEmpty(customParams.get("freshAttachNum"))
                && (boolean) customParams.get("freshAttachNum")) {
            List<Long> invAttachIdsTemp = Lists.newArrayList(attachId);
            int row = (int) customParams.get("row");
            String attachIdFiled = (String) customParams.get("attach_ids");
            IFormView parentView = this.getView().getParentView();
            DynamicObject dynamicObject = parentView.getModel().getEntryRowEntity("entryentity", row);
            String attachIds = dynamicObject.getString(attachIdFiled);
            if (StringUtils.isNotBlank(attachIds)) {
                invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds, ",")).map(invAttachId -> Long.parseLong(invAttachId)).collect(Collectors.toList());
                if (invAttachIdsTemp.contains(attachId)) {
                    // attachId is a Long, so remove(Object) drops the matching value rather than
                    // an element at that position.
                    invAttachIdsTemp.remove(attachId);
                } else {
                    invAttachIdsTemp.add(attachId);
                }
            }
            String attachCntFiled = (String) customParams.get("inv_attach_cnt");
            parentView.getModel().setValue(attachIdFiled, StringUtils.join(invAttachIdsTemp.toArray(), ","), row);
            parentView.getModel().setValue(attachCntFiled, invAttachIdsTemp.size(), row);
            // 显示附件数量
            CardEntry cardEntry = parentView.getControl("entryentity");
            if (invAttachIdsTemp.size() > 0) {
                cardEntry.setChildVisible(true, row, "inv_attach_label");
            } else {
                cardEntry.setChildVisible(false, row, "inv_attach_label");
            }

            // When the row is not selected in the parent card entry, only the row's own fields
            // change. sendFormAction pushes the parent view's pending updates with this page's
            // response.
            if (!ArrayUtils.contains(cardEntry.getSelectRows(), row)) {
                this.getView().sendFormAction(parentView);
                return;
            }

            // For a selected row, the parent's selected-attachment set changes too. Without a
            // cached "attachIds" list on the parent, the id is toggled in the index page's
            // selection through AbstractOperateService, based on the "attachIds" list this page
            // was opened with.
            String cacheValue = parentView.getPageCache().get("attachIds");
            if (StringUtils.isBlank(cacheValue)) {
                String indexPageId = (String) customParams.get("indexPageId");
                List<Long> attachIds1 = (List<Long>) customParams.get("attachIds");
                if (attachIds1.contains(attachId)) {
                    AbstractOperateService.deleteSelected(indexPageId, null, Collections.singletonList(attachId));
                } else {
                    AbstractOperateService.addSelected(indexPageId, null, Collections.singletonList(attachId));
                }
                this.getView().sendFormAction(parentView);
                return;
            }
            // Otherwise the cached list is toggled, written back, and its size is shown in
            // whichever of the two summary labels exist and in "attach_selected_cnt" when the
            // parent model has that property.
            List<Long> attachIds1 = JSON.parseObject(cacheValue, List.class);
            if (attachIds1.contains(attachId)) {
                attachIds1.remove(attachId);
            } else {
                attachIds1.add(attachId);
            }
            parentView.getPageCache().remove("attachIds");
            parentView.getPageCache().put("attachIds", JSON.toJSONString(attachIds1));
            Label labelap = (Label) parentView.getControl("labelap2");
            Label labelap4 = (Label) parentView.getControl("labelap5");
            if (labelap != null) {
                labelap.setText(String.format(ResManager.loadKDString("元，%s张附件", "H5InvoiceUpdatePlugin_15", "imc-rim-formplugin"), attachIds1.size()));
            }
            if (labelap4 != null) {
                labelap4.setText(String.format(ResManager.loadKDString("元，%s张附件", "H5InvoiceUpdatePlugin_15", "imc-rim-formplugin"), attachIds1.size()));
            }
            if (parentView.getModel().getDataEntity(true).getDynamicObjectType().getProperty("attach_selected_cnt") != null) {
                parentView.getModel().setValue("attach_selected_cnt", attachIds1.size());
            }
            this.getView().sendFormAction(parentView);

        }

    }
}
