/*
 * Drives a test form that exercises the invoice services from one page: toolbar buttons, an upload
 * control and a hyperlink column on the invoice grid all route into this plugin. Most buttons
 * gather the bill id and number, bill type, org, resource and entity id, plus the company and
 * seller grid rows, into a parameter map. They then either open a modal form or call a remote
 * FpzsService method. Forms opened with a close callback return their data to closedCallBack,
 * which appends returned invoices as new grid rows. The operate button reads a method name and a
 * JSON text from the form and runs maintenance actions on download logs, caches, configuration and
 * invoice files, while the page cache carries the last method name and a one-shot relevance flag
 * between clicks.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AesUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.SignatureUtils;
import kd.imc.rim.formplugin.message.service.AwsSyncExpenseOpenService;
import kd.imc.rim.formplugin.message.service.AwsSyncSerialOpenService;
import kd.imc.rim.formplugin.message.service.InvoiceUpdateOpenService;
import kd.imc.rim.upgrade.DownConfigUpgradeService;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class FpzsTestPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {

    /**
     * Shared logger, used by the seal-update path to record a file path or serial number whose
     * processing failed without interrupting the user.
     */
    private static Log LOGGER = LogFactory.getLog(FpzsTestPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks are routed to itemClick, the same toolbar's upload control sends its
        // files to afterUpload, and hyperlink cells in the invoice grid go to hyperLinkClick;
        // these registrations are what connect the handlers below to the form.
        addItemClickListeners("toolbarap");
        Toolbar toolbarap = this.getView().getControl("toolbarap");
        toolbarap.addUploadListener(this);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds bill id and bill number from the clock so each new test form acts as a distinct
        // expense bill; the two values come from separate clock reads, so they can differ by a
        // millisecond.
        this.getModel().setValue("expenseid", System.currentTimeMillis());
        this.getModel().setValue("expense_num", System.currentTimeMillis());
    }

    public void afterUpload(UploadEvent evt) {
        // The upload event carries the stored file URLs as an object array; each is turned into a
        // string key for the attachment file service.
        Object[] urls = (Object[]) evt.getUrls();
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        // One JSONObject is reused for every URL, so each file overwrites the keys written for the
        // previous one and the message reflects the last file processed.
        JSONObject result = new JSONObject();

        for (Object url : urls) {
            String urlStr = String.valueOf(url);
            result.put("file", urlStr);
            // 判断文件是否存在于文件服务器中
            if (fileService.exists(urlStr)) {
                // Files the service reports as missing are skipped, leaving only the file key set
                // for them.
                String fileType = FileUtils.getFileType(urlStr);
                // All timings are measured from this single start, so they are cumulative: if
                // reading takes 40 ms, the signature check ends at 55 ms and conversion at 120 ms,
                // the result holds getByte 40, SignatureUtils 55 and convert 120.
                long start = System.currentTimeMillis();
                byte[] byteArray = FileUtils.getByte(fileService.getInputStream(urlStr));
                result.put("getByte", System.currentTimeMillis() - start);
                // Checks the raw bytes against the file type and reports the outcome as isOriginal
                // in the message.
                Boolean isOriginal = SignatureUtils.isOriginal(byteArray, fileType);
                result.put("SignatureUtils", System.currentTimeMillis() - start);
                result.put("isOriginal", isOriginal);

                // 文件格式转换
                FileConvertResult convertResult = FileConvertUtils.convert(byteArray, fileType);
                result.put("convertResult", convertResult);
                result.put("convert", System.currentTimeMillis() - start);

                // PDF/OFD 文件解析发票数据
                if ("pdf".equals(fileType)){
                    // PDF bytes go to the PDF analyzer with its flag false and OFD bytes to the
                    // OFD reader; any other file type gets no invoice key.
                    JSONObject pdfInvoice = PdfAnalysisService.analysis(byteArray, false);
                    result.put("invoice",pdfInvoice);
                }else if ("ofd".equals(fileType)){
                    result.put("invoice",OfdReadUtils.readData(byteArray));
                }
            }
        }
        // The collected timings, flags and parsed invoice are shown as one JSON message; with no
        // URLs the message is an empty object.
        this.getView().showMessage(result.toJSONString());
    }

    // 组件所有响应的点击事件，是通过函数回调的方式响应的，所以需要在下面一个公共的方法中，根据itemKey去做不同的处理
    public void itemClick(ItemClickEvent evt) {
        // Each branch is a separate if, but the keys are distinct, so one click runs at most one
        // action.
        String key = evt.getItemKey();
        if ("import".equals(key)) {
            importInvoice();
        }
        if ("edit".equals(key)) {
            // Opens the invoice edit form modally with editing allowed, passing the first row's
            // tax_no value as serialNo; its result returns through closedCallBack under the
            // rim_inv_collect_edit action id.
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("serialNo", (String) getModel().getValue("tax_no", 0));
            customParams.put("editAllow", Boolean.TRUE);
            customParams.put("resource", ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin"));
            param.setCaption(ResManager.loadKDString("发票编辑", "FpzsTestPlugin_1", "imc-rim-formplugin"));
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_inv_collect_edit");
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
        if ("view".equals(key)) {
            viewInvoice();
        }
        if ("savevoucher".equals(key)) {
            saveVoucher("");
        }
        if ("delete".equals(key)) {
            deleteInvoice();
        }
        if ("save".equals(key)) {
            // Save and submit share one path: the status string, 1 for save and 30 for submit, is
            // written on the bill and on each invoice entry sent to the service.
            saveInvoice("1");
        }
        if ("submit".equals(key)) {
            saveInvoice("30");
        }
        if ("query".equals(key)) {
            queryInvoice();
        }
        if ("socket".equals(key)) {
            socket();
        }
        if ("operate".equals(key)) {
            operate();
        }
        if ("del_attach".equals(key)) {
            showAttachDel();
        }
        if ("send_bds".equals(key)) {
            sendBds();
        }
        if ("request_aws".equals(key)) {
            requestAws();
        }
    }

    private void requestAws() {
        // Drops the cached fpy configuration before reading it, so edits to the URL, client id,
        // secret or proxy take effect on the next click.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        Map<String, String> map = ImcConfigUtil.getValue("dim_imc_config_fpy");
        String url = map.get("dim_imc_config_fpy_url") + "/base/oauth/token";
        String clientId = map.get("dim_imc_config_fpy_clientid");
        String proxy = map.get("dim_imc_config_fpy_proxy");
        String clientSecret = map.get("dim_imc_config_fpy_clientsecret");
        // The connection goes through the configured proxy value, and the token endpoint is the
        // configured base URL with /base/oauth/token appended.
        HttpClient client = HttpUtil.getConnection(proxy);
        HttpPost post = new HttpPost(url);
        CloseableHttpResponse response = null;
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The request is signed with an MD5 hex digest of client id, client secret and the
        // millisecond timestamp concatenated in that order; the same timestamp string is sent in
        // the body next to the sign.
        String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
        JSONObject param = new JSONObject();
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("timestamp", timestamp);
        String rs = null;
        try {
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Accept", "application/json");
            StringEntity httpEntity = new StringEntity(param.toJSONString(), "UTF-8");
            post.setEntity(httpEntity);
            // The body is read fully and consumed before the status check, so both the success and
            // the failure message can include the response text.
            response = (CloseableHttpResponse) client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                rs = EntityUtils.toString(entity, "UTF-8");
                EntityUtils.consume(entity);
            }
            // Both 200 and 500 count as a reached server and produce the success message; any
            // other status, such as 404, produces the failure message, each showing URL, status
            // and body.
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                this.getView().showMessage(String.format(ResManager.loadKDString("连接失败[%1$s]statusCode[%2$s]statusCode[%3$s]", "FpzsTestPlugin_10", "imc-rim-formplugin",
                        new Object[0]), new Object[] { url, Integer.valueOf(statusCode), rs }));
            } else {
                this.getView().showMessage(String.format(ResManager.loadKDString("连接成功[%1$s]statusCode[%2$s]statusCode[%3$s]", "FpzsTestPlugin_9", "imc-rim-formplugin",
                        new Object[0]), new Object[] { url, Integer.valueOf(statusCode), rs }));
            }
        } catch (Exception e) {
            // Network or protocol errors show the URL and exception message instead of propagating
            // to the form.
            this.getView().showMessage(String.format(ResManager.loadKDString("连接失败[%1$s]error[%2$s]", "FpzsTestPlugin_16", "imc-rim-formplugin", new Object[0]), new Object[] { url, e.getMessage() }));
        } finally {
            // Cleanup closes the response and then aborts and releases the post, swallowing errors
            // so a failed close cannot replace the message already shown.
            try {
                if (response != null)
                    response.close();
            } catch (IOException iOException) {
            }
            try {
                post.abort();
                post.releaseConnection();
            } catch (Exception exception) {}
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every form opened here with a close callback lands in this method; return data is cast
        // to JSONObject, and a null return, as when a form closes without data, is ignored.
        JSONObject data = (JSONObject) closedCallBackEvent.getReturnData();
        if (data != null) {
            // Only an invoiceData array adds rows; each element becomes one new grid row, so two
            // returned invoices append two rows after the existing ones.
            List list = data.getJSONArray("invoiceData");
            if (list != null) {
                for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                    Map<String, Object> map = (Map<String, Object>) iterator.next();
                    int index = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("serial_no", map.get("serialNo"), index);
                    this.getModel().setValue("invoice_code", map.get("invoiceCode"), index);
                    this.getModel().setValue("invoice_no", map.get("invoiceNo"), index);
                    // availableAmount from the returned invoice is converted to a decimal and
                    // stored as the row's use_amount, which saveInvoice later sends as useAmount.
                    this.getModel().setValue("use_amount", BigDecimalUtil.transDecimal(map.get("availableAmount")), index);
                }
            }
            // The whole return payload is also shown as JSON, whether or not it carried invoices.
            this.getView().showMessage(SerializationUtils.toJsonString(data));
        }
    }

    public void importInvoice() {
        // Builds the parameter map for the invoice assistant main form and opens it modally;
        // invoices picked there come back through closedCallBack.
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("billNo", this.getModel().getValue("expense_num"));
        customParams.put("showBillData", this.getModel().getValue("showbilldata"));

        // Resource falls back in order: the form field, then the fpzs_test_resource configuration,
        // then the localized default label. setResouceAndEntityid repeats this chain for other
        // actions, so changes to one should be mirrored in the other.
        String resource = (String) getModel().getValue("resource");
        if (StringUtils.isEmpty(resource)) {
            resource = RimConfigUtils.getConfig("fpzs_test_resource");
            if (StringUtils.isEmpty(resource)) {
                resource = ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin");
            }
        }
        customParams.put("resource", resource);
        // sourceSys and viewPage mark the caller as the test page; the same pair is sent by the
        // view, save and delete actions.
        customParams.put("sourceSys", "fpzsTest");
        customParams.put("viewPage", "fpzsTest");

        String entityId = (String) getModel().getValue("entityid");
        if (StringUtils.isEmpty(entityId)) {
            entityId = "fpzsTest";
        }
        customParams.put("entityId", entityId);

        // A bound user is passed only when the fpzs_test_rim_user configuration is set: its open
        // id is looked up for the resolved resource and handed to createRimUser, whose returned id
        // goes in as rim_user.
        String extenduserId = RimConfigUtils.getConfig("fpzs_test_rim_user");
        if (StringUtils.isNotEmpty(extenduserId)) {
            String openId = RimUserService.getOpenid(RequestContext.get(), resource, extenduserId);
            Long rimUser = RimUserService.createRimUser(extenduserId, resource, "third", openId, "");
            customParams.put("rim_user", rimUser);
        }

        // billType is the number of the selected bill type and is omitted when no type is chosen.
        DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
        if (typeObject != null) {
            customParams.put("billType", typeObject.getString("number"));
        }

        // orgId is put here without a check, unlike saveInvoice, which sends it only when greater
        // than zero.
        customParams.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid")));

        String show = (String) getModel().getValue("show");
        // A show value of 0 adds delete=2 to the parameters; other values leave delete unset.
        if ("0".equals(show)) {
            customParams.put("delete", "2");
        }

        // companyInfo and salerInfo are lists of taxNo/name maps, one per grid row; an empty grid
        // yields an empty list rather than no key, and two company rows give two maps in row
        // order.
        List<Map<String, String>> list = new ArrayList<>(8);
        int total = this.getModel().getEntryRowCount("company_info");
        for (int i = 0; i < total; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String) this.getModel().getValue("tax_no", i));
            map.put("name", (String) this.getModel().getValue("company_name", i));
            list.add(map);
        }
        customParams.put("companyInfo", list);

        List<Map<String, String>> salerList = new ArrayList<>(8);
        int salerTotal = this.getModel().getEntryRowCount("saler_info");
        for (int i = 0; i < salerTotal; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String) this.getModel().getValue("saler_tax_no", i));
            map.put("name", (String) this.getModel().getValue("saler_name", i));
            salerList.add(map);
        }
        customParams.put("salerInfo", salerList);

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_main");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_main");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    public void viewInvoice() {
        // Opens the invoice view modally for the invoices on this bill; serial numbers are taken
        // from each grid row as they stand, blanks included, while attachment numbers skip blank
        // values.
        FormShowParameter param = new FormShowParameter();
        List<String> taxNoList = new ArrayList<>(8);
        DynamicObjectCollection existedInvoices = (DynamicObjectCollection) getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(existedInvoices)) {
            for (DynamicObject existedInvoice : existedInvoices) {
                taxNoList.add(existedInvoice.getString("serial_no"));
            }
        }

        List<String> attachList = null;
        DynamicObjectCollection existedAttaches = (DynamicObjectCollection) getModel().getEntryEntity("attachinfo");
        if (!CollectionUtils.isEmpty(existedAttaches)) {
            attachList = new ArrayList<>(existedAttaches.size());
            for (DynamicObject attach : existedAttaches) {
                String serialNo = attach.getString("attach_no");
                if (StringUtils.isNotBlank(serialNo)) {
                    attachList.add(serialNo);
                }
            }
        }

        DynamicObject typeObject = (DynamicObject)this.getModel().getValue("bill_type");
        Map<String, Object> customParams = new HashMap<>(8);
        if (typeObject != null) {
            customParams.put("billType", typeObject.getString("number"));
        }
        customParams.put("expenseId", getModel().getValue("expenseid"));
        customParams.put("sourceSys", "fpzsTest");
        customParams.put("viewPage", "fpzsTest");
        setResouceAndEntityid(customParams);

        customParams.put("serialList", taxNoList);
        // attachList is sent only when at least one non-blank attachment number was found.
        if (attachList != null && attachList.size() > 0) {
            customParams.put("attachList", attachList);
        }

        // The relevance flag is set by the viewRepeatInvoie operation and removed here after one
        // use, so only the next view after that operation sends relevance ids.
        if (StringUtils.equals((String) getPageCache().get("relevanceExpenseId"), "1")) {
            //查看发票是否存在同一报销路径
            String extParam = (String) getModel().getValue("param_text_tag");
            List<String> relevanceExpenseIds = Lists.newArrayList();
            if (StringUtils.isNotBlank(extParam)) {
                // param_text_tag is split on commas without trimming: A,B gives [A, B], and a
                // blank field still sends an empty list.
                String[] split = extParam.split(",");
                relevanceExpenseIds.addAll(Arrays.stream(split).collect(Collectors.toList()));
            }
            customParams.put("relevanceExpenseId", relevanceExpenseIds);
            getPageCache().remove("relevanceExpenseId");

        }

        List<Map<String, String>> list = new ArrayList<>(8);
        int total = this.getModel().getEntryRowCount("company_info");
        for (int i = 0; i < total; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String) this.getModel().getValue("tax_no", i));
            map.put("name", (String) this.getModel().getValue("company_name", i));
            list.add(map);
        }
        customParams.put("companyInfo", list);

        List<Map<String, String>> salerList = new ArrayList<>(8);
        int salerTotal = this.getModel().getEntryRowCount("saler_info");
        for (int i = 0; i < salerTotal; i++) {
            Map<String, String> map = new HashMap<>(8);
            map.put("taxNo", (String) this.getModel().getValue("saler_tax_no", i));
            map.put("name", (String) this.getModel().getValue("saler_name", i));
            salerList.add(map);
        }
        customParams.put("salerInfo", salerList);

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Sends the bill and its grid invoices to the remote FpzsService save method with the given
     * status; errcode 0000 is treated as success and any other code shows the returned
     * description.
     */
    public void saveInvoice(String status) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("billId", this.getModel().getValue("expenseid"));
        map.put("billNo", this.getModel().getValue("expense_num"));
        map.put("sourceSys", "fpzsTest");
        map.put("viewPage", "fpzsTest");
        setResouceAndEntityid(map);
        map.put("status", status);
        if (this.getModel().getValue("expenseid") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("报销单id为空", "FpzsTestPlugin_3", "imc-rim-formplugin", new Object[0]));
        }
        DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
        if (typeObject != null) {
            map.put("billType", typeObject.getString("number"));
        }

        int total = this.getModel().getEntryRowCount("entryentity");
        if (total == 0) {
            total = 2;
        }
        List<Map<String, Object>> list = new ArrayList<>(2);
        for (int i = 0; i < total; i++) {
            Map<String, Object> invoiceMap = new HashMap<>();
            // Each invoice entry carries its serial number, used amount, deductionFlag 1 and the
            // same status as the bill.
            invoiceMap.put("serialNo", this.getModel().getValue("serial_no", i));
            invoiceMap.put("useAmount", this.getModel().getValue("use_amount", i));
            invoiceMap.put("deductionFlag", "1");
            invoiceMap.put("status", status);
            list.add(invoiceMap);
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid"));
        // orgId is sent only when the org field resolves to a value greater than zero.
        if (orgId > 0L) {
            map.put("orgId", orgId);
        }
        // coveData
        String cove_no = (String) getModel().getValue("cover_no");
        String cove_url = (String) getModel().getValue("cover_url");
        // A cover is attached only when cover_no is filled; the file at cover_url is read from
        // attachment storage and sent base64-encoded together with the number as coverData.
        if (StringUtils.isNotEmpty(cove_no)) {
            JSONObject coverData = new JSONObject();
            coverData.put("coveNo", cove_no);
            String retStr = Base64.encodeBase64String(FileUtils.getAttachmentByte(cove_url));
            coverData.put("base64", retStr);
            map.put("coverData", coverData);
        }
        map.put("invoiceData", list);

        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object[] { map });
        if ("0000".equals(result.getString("errcode"))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FpzsTestPlugin_2", "imc-rim-formplugin", new Object[0]));
        } else {
            this.getView().showErrorNotification(result.getString("description"));
        }
    }

    /**
     * Shared by viewInvoice and saveInvoice: writes resource and entityId into the map using the
     * same fallbacks as importInvoice, resource from the field, then configuration, then the
     * default label, and entityId from the field, else fpzsTest.
     */
    private void setResouceAndEntityid(Map<String, Object> map) {
        String resource = (String) getModel().getValue("resource");
        if (StringUtils.isEmpty(resource)) {
            resource = RimConfigUtils.getConfig("fpzs_test_resource");
            if (StringUtils.isEmpty(resource)) {
                resource = ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin");
            }
        }

        String entityId = (String) getModel().getValue("entityid");
        if (StringUtils.isEmpty(entityId)) {
            entityId = "fpzsTest";
        }
        map.put("entityId", entityId);
        map.put("resource", resource);
    }

    public void sendBds() {
        // Pushes the bill id and number to the bill service's receiveBill with the fixed entity
        // fpzsTest; the returned value is not read, so nothing is shown to the user.
        Map<String, Object> customParams = new HashMap<String, Object>(4);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("billNo", this.getModel().getValue("expense_num"));
        customParams.put("entityId", "fpzsTest");
        DispatchServiceHelper.invokeBizService("imc", "bds", "BillService", "receiveBill", new Object[] { customParams });
    }

    public void showAttachDel() {
        // Opens the attachment delete form modally for this bill with the fixed entity, default
        // resource and queryDb set; closing it returns to closedCallBack.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_fpzs_attach_delete");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("billId", this.getModel().getValue("expenseid"));
        customParams.put("entityId", "fpzsTest");
        customParams.put("resource",ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin"));
        customParams.put("queryDb", Boolean.TRUE);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_delete");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    public void deleteInvoice() {
        // Unlike save, delete sends a fixed entityId and no resource, and the service's raw result
        // is shown as JSON instead of being checked for success.
        Map<String, Object> map = new HashMap<>(8);
        map.put("billId", this.getModel().getValue("expenseid"));
        map.put("billNo", this.getModel().getValue("expense_num"));
        map.put("sourceSys", "fpzsTest");
        map.put("viewPage", "fpzsTest");
        map.put("entityId", "fpzsTest");
        if (this.getModel().getValue("expenseid") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("报销单id为空", "FpzsTestPlugin_3", "imc-rim-formplugin", new Object[0]));
        }
        DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
        if (typeObject != null) {
            map.put("billType", typeObject.getString("number"));
        }
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "delete", new Object[] { map });
        this.getView().showMessage(SerializationUtils.toJsonString(result));
    }

    public void queryInvoice() {
        // Collects each grid row's serial number, null values included, and shows the remote query
        // result as JSON.
        List<String> list = new ArrayList<>(2);
        int total = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < total; i++) {
            list.add((String) this.getModel().getValue("serial_no", i));
        }
        Object result = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "query", new Object[] { list });
        this.getView().showMessage(SerializationUtils.toJsonString(result));
    }

    public void socket() {
        // Uses the first company row as a message test: its tax_no value is the target identifier
        // and company_name the text given to the message sender, and both are echoed back.
        String identifytype = (String) this.getModel().getValue("tax_no", 0);
        String msg = (String) this.getModel().getValue("company_name", 0);
        MsgSendFactory.getSender().send(identifytype, msg);
        this.getView().showMessage(identifytype + "  " + msg);
    }

    public void saveVoucher(String status) {
        // Builds a fixed voucher payload, with id, number and accounting date plus two fixed
        // serial numbers, and calls the service's saveVoucher method.
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> voucherInfo = new HashMap<>();
        voucherInfo.put("vouchId", "billId21221");
        voucherInfo.put("vouchNo", "billNo2122");
        voucherInfo.put("accountDate", "2021-02-03");

        List<String> list = new ArrayList<String>();
        list.add("0cfc56dcca9642e5b6bfa9166c3b734b0");
        list.add("783cd4339dce417eaed769f0ede610af0");

        map.put("serialNoArray", list);
        map.put("voucherInfo", voucherInfo);

        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "saveVoucher", new Object[] { map });
        if ("0000".equals(result.getString("errcode"))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FpzsTestPlugin_2", "imc-rim-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(result.getString("description"));
        }
    }

    public void operate() {
        // Reads the operation name from the method field and its argument text from
        // param_text_tag; most branches parse that text as JSON.
        String method = (String) this.getModel().getValue("method");
        String param = (String) this.getModel().getValue("param_text_tag");
        // A filled method field is remembered in the page cache; when the field is left empty, the
        // last remembered method runs again with the current parameter text.
        if (StringUtils.isEmpty(method)) {
            method = (String) this.getPageCache().get("method");
        } else {
            this.getPageCache().put("method", method);
        }

        // Branches are tested in order, so a name such as FpzsAwsService.x matches none of the
        // exact names before it and is caught by the prefix test ahead of the generic fallback at
        // the end.
        if ("schedule".equals(method)) {
            try {
                RequestContext context = RequestContext.get();
                // The class is loaded without running its static initializers and must extend
                // AbstractTask. It is then created through its no-argument constructor and run
                // with the current request context and a null parameter map. Any failure,
                // including the type check, becomes a MsgException.
                Class<?> taskClass = Class.forName(param, false, FpzsTestPlugin.class.getClassLoader());
                if (!AbstractTask.class.isAssignableFrom(taskClass)) {
                    throw new IllegalArgumentException(param);
                }
                AbstractTask task = (AbstractTask) taskClass.newInstance();
                task.execute(context, null);
            } catch (Exception e) {
                throw new MsgException(e, ResManager.loadKDString("错误", "FpzsTestPlugin_4", "imc-rim-formplugin", new Object[0]));
            }
        } else if ("syncExpenseInfo".equals(method)) {
            AwsSyncExpenseOpenService service = new AwsSyncExpenseOpenService();
            // The parameter text must be a JSON array; it is passed whole to the expense sync
            // service and the ApiResult is shown.
            JSONArray array = JSONArray.parseArray(param);
            ApiResult result = service.doBusiness(array);
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("qd".equals(method)) {
            // Generic query: the JSON gives t as the entity name, s as the selected fields and f
            // as a filter array of {p property, c comparison, v value}. For example {t:
            // rim_invoice, s: id, f: [{p: serial_no, c: =, v: X}]} runs one equality filter. The
            // call passes no ordering and a limit argument of 1000, and rows are shown as a list
            // of maps.
            JSONObject json = JSONObject.parseObject(param);
            List<QFilter> qfilters = new ArrayList<QFilter>(8);
            JSONArray array = json.getJSONArray("f");
            for (int i = 0; i < array.size(); i++) {
                JSONObject fj = array.getJSONObject(i);
                qfilters.add(new QFilter(fj.getString("p"), fj.getString("c"), fj.get("v")));
            }
            DynamicObjectCollection collection = QueryServiceHelper.query(json.getString("t"), json.getString("s"), qfilters.toArray(new QFilter[0]), null, 1000);
            List<Map<String, Object>> reulst = DynamicObjectUtil.dynamicObjectslist2ListMap(collection);
            this.getView().showMessage(SerializationUtils.toJsonString(reulst));
        } else if ("updateInvoiceMain".equals(method)) {
            ExpenseService service = new ExpenseService();
            // The parameter text is a JSON array of serial numbers, each read as a string and
            // handed to updateInvoiceMain with a null second argument; nothing is shown
            // afterwards.
            JSONArray array = JSONArray.parseArray(param);
            List<String> serial = new ArrayList<String>(8);
            for (int i = 0; i < array.size(); i++) {
                serial.add(array.getString(i));
            }
            service.updateInvoiceMain(serial, null);
        } else if ("syncSerial".equals(method)) {
            AwsSyncSerialOpenService service = new AwsSyncSerialOpenService();
            // The parameter text is one JSON object for the serial sync service, and the ApiResult
            // is shown.
            JSONObject jsonObj = JSONObject.parseObject(param);
            ApiResult result = service.doBusiness(jsonObj);
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if (method.indexOf("FpzsAwsService.") >= 0) {
            // A method containing FpzsAwsService. calls that remote service with every occurrence
            // of the prefix removed, so FpzsAwsService.query invokes query with the parsed JSON
            // object; the InputService branch below works the same way.
            JSONObject json = JSONObject.parseObject(param);
            Object result = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsAwsService", method.replace("FpzsAwsService.", ""),new Object[] { json });
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if (method.indexOf("InputService.") >= 0) {
            JSONObject json = JSONObject.parseObject(param);
            Object result = DispatchServiceHelper.invokeBizService("imc", "rim", "InputService", method.replace("InputService.", ""),new Object[] { json });
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("InvoiceUpdateOpenService".equals(method)) {
            // The raw parameter text, not parsed JSON, is passed to the invoice update service.
            InvoiceUpdateOpenService service = new InvoiceUpdateOpenService();
            ApiResult result = service.doBusiness(param);
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        } else if ("removeCache".equals(method)) {
            // removeCache clears one configuration group named by the parameter text; getCache
            // reloads and shows that group as JSON; getStringCache shows the plain string stored
            // under the given key.
            ImcConfigUtil.removeCache(param);

        } else if ("getCache".equals(method)) {
            Map<String, String> map = ImcConfigUtil.getValue(param);
            this.getView().showMessage(SerializationUtils.toJsonString(map));
        } else if ("getStringCache".equals(method)) {
            String value = CacheHelper.get(param);
            this.getView().showMessage(value);
        } else if ("setCache".equals(method)) {
            try {
                // Expects {data, cacheKey} with data base64-encoded; a missing key or missing data
                // stops with a parameter error. The decoded text is stored under cacheKey, and any
                // exception is rethrown as a business exception naming the parameter text.
                JSONObject paramJson = JSONObject.parseObject(param);
                String data = paramJson.getString("data");
                String cacheKey = paramJson.getString("cacheKey");
                if (StringUtils.isEmpty(cacheKey) || StringUtils.isEmpty(data)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("参数错误", "FpzsTestPlugin_11", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                String dataTag = AesUtil.base64DecodeToString(data);
                if(StringUtils.isEmpty(dataTag)){
                    this.getView().showErrorNotification(ResManager.loadKDString("参数data错误", "FpzsTestPlugin_12", "imc-rim-formplugin", new Object[0]));
                }
                CacheHelper.put(cacheKey,dataTag);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "FpzsTestPlugin_13", "imc-rim-formplugin", new Object[0]));
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format( ResManager.loadKDString("%s操作失败", "FpzsTestPlugin_14", "imc-rim-formplugin", new Object[0]), param)));
            }
        } else if ("updateDownLog".equals(method)) {
            try {
                // Bulk-edits download log records. It expects batchNos or taxNos, plus optional
                // queryStatus, inout, startDate and endDate as filters, and govStatus, totalNum,
                // applyDate and applyStep as new values. govStatus defaults to 6 when not given.
                JSONObject paramJson = JSONObject.parseObject(param);
                String govStatus = paramJson.getString("govStatus");
                String queryStatus = paramJson.getString("queryStatus");
                String totalNum = paramJson.getString("totalNum");
                String applyDate = paramJson.getString("applyDate");
                Date startDate = paramJson.getDate("startDate");
                Date endDate = paramJson.getDate("endDate");
                String taxNos = paramJson.getString("taxNos");
                String inout = paramJson.getString("inout");
                Integer applyStep = paramJson.getInteger("applyStep");
                if (StringUtils.isEmpty(govStatus)) {
                    govStatus = "6";
                }
                String batchNos = paramJson.getString("batchNos");
                // If neither batch numbers nor tax numbers are given, an error notification is
                // shown and nothing is loaded.
                if(!StringUtils.isNotEmpty(batchNos) && !StringUtils.isNotEmpty(taxNos)){
                    this.getView().showErrorNotification(ResManager.loadKDString("批次号不能为空", "FpzsTestPlugin_5", "imc-rim-formplugin", new Object[0]));
                }else{
                    //批次号
                    QFilter batchFilter = null;
                    if(StringUtils.isNotEmpty(batchNos)){
                        // Whitespace, tabs and line breaks are stripped before splitting, so A1,
                        // B2 with a trailing line break becomes A1,B2 ahead of getMultiValues.
                        batchNos = batchNos.replaceAll("\\s*|\t|\r|\n","");
                        batchFilter = new QFilter("batch_no","in",CommonUtils.getMultiValues(batchNos));
                    }
                    //税号
                    QFilter taxFilter = null;
                    if(StringUtils.isNotEmpty(taxNos)){
                        taxNos = taxNos.replaceAll("\\s*|\t|\r|\n","");
                        taxFilter = new QFilter("tax_no","in",CommonUtils.getMultiValues(taxNos));
                    }
                    //状态
                    QFilter statusFilter = null;
                    if(StringUtils.isNotEmpty(queryStatus)){
                        // queryStatus and inout filter the existing records, while govStatus is
                        // the value written. Both date filters apply to invoice_startdate, giving
                        // an inclusive range.
                        statusFilter = new QFilter("gov_status","in",CommonUtils.getMultiValues(queryStatus));
                    }
                    //类型
                    QFilter inoutFilter = null;
                    if(StringUtils.isNotBlank(inout)){
                        inoutFilter = new QFilter("inout","in",CommonUtils.getMultiValues(inout));
                    }
                    //开票起始日期
                    QFilter startFilter = null;
                    if(startDate != null){
                        startFilter = new QFilter("invoice_startdate",">=",startDate);
                    }
                    //开票结束日期
                    QFilter endFilter = null;
                    if(endDate != null){
                        endFilter = new QFilter("invoice_startdate","<=",endDate);
                    }
                    // Loads id and the fields set below, which are the ones changed before the
                    // save.
                    DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_log",
                            "id,gov_status,total_num,apply_date,modifytime,apply_step",
                            new QFilter[] { batchFilter,taxFilter,inoutFilter,statusFilter,startFilter,endFilter });
                    //更新状态
                    if (!ObjectUtils.isEmpty(objects)) {
                        for (DynamicObject object : objects) {
                            object.set("gov_status", govStatus);
                            object.set("modifytime", new Date());
                            if(StringUtils.isNotEmpty(totalNum)){
                                // totalNum is parsed as an int, so a non-numeric value throws into
                                // the catch and is reported as an update failure before anything
                                // is saved; applyStep is written only when it is greater than
                                // zero.
                                object.set("total_num", Integer.parseInt(totalNum));
                            }
                            if(StringUtils.isNotEmpty(applyDate)){
                                object.set("apply_date", DateUtils.stringToDate(applyDate));
                            }

                            if(applyStep != null && applyStep>0){
                                object.set("apply_step", applyStep);
                            }
                        }
                        SaveServiceHelper.save(objects);
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format( ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin", new Object[0]), param)));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        } else if ("againApply".equals(method)) {
            try {
                // Requeues download applications, and either batchNos or startTime must be given.
                // With batch numbers, only the batch filter and an optional syncType apply.
                // Without them, govStatus is required, and startTime becomes the lower bound on
                // createtime, with optional taxNos, downloadErrcode and endTime.
                JSONObject paramJson = JSONObject.parseObject(param);
                String syncType = paramJson.getString("syncType");
                Date startTime = paramJson.getDate("startTime");
                Date endTime = paramJson.getDate("endTime");
                String downloadErrcode = paramJson.getString("downloadErrcode");
                String batchNos = paramJson.getString("batchNos");
                if(StringUtils.isEmpty(batchNos) && startTime == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("批次号和时间不能同时为空", "FpzsTestPlugin_7", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                // Only logs whose inout is 1, 2 or 6 are considered.
                QFilter qFilter = new QFilter("inout","in",new String[] { "1", "2", "6" });
                if(StringUtils.isNotEmpty(syncType)){
                    qFilter.and("sync_type","=",syncType);
                }
                if(StringUtils.isNotEmpty(batchNos)){
                    batchNos = batchNos.replaceAll("\\s*|\t|\r|\n","");
                    qFilter.and("batch_no","in",CommonUtils.getMultiValues(batchNos));
                }else{
                    String govStatus = paramJson.getString("govStatus");
                    String taxNos = paramJson.getString("taxNos");
                    if (StringUtils.isEmpty(govStatus)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("同步状态不能为空", "FpzsTestPlugin_8", "imc-rim-formplugin", new Object[0]));
                        return;
                    }
                    QFilter taxFilter = null;
                    if(StringUtils.isNotEmpty(taxNos)){
                        taxNos = taxNos.replaceAll("\\s*|\t|\r|\n","");
                        qFilter.and("tax_no","in",CommonUtils.getMultiValues(taxNos));
                    }
                    if(StringUtils.isNotEmpty(downloadErrcode)){
                        qFilter.and("download_errcode","=",downloadErrcode);
                    }
                    qFilter.and("gov_status","=",govStatus);
                    qFilter.and("createtime",">=",startTime);
                    if(endTime != null){
                        qFilter.and("createtime","<=",endTime);
                    }
                }
                // Only id, tax_no and inout are queried, which is enough to choose the service and
                // the record to reapply.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_down_log","id,tax_no,inout",qFilter.toArray());
                if(!CollectionUtils.isEmpty(dynamicObjects)){
                    String taxNo = "";
                    long id = 0L;
                    InputOutInvoiceApplyService inputOutInvoiceApplyService = null;
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        id = dynamicObject.getLong("id");
                        taxNo = dynamicObject.getString("tax_no");
                        String inout = dynamicObject.getString("inout");
                        // inout 6 uses the initial-apply service and other values use the normal
                        // apply service, each built for the row's tax number, and a null service
                        // skips that log. For example, rows (id 10, inout 6) and (id 11, inout 1)
                        // call againApply(10) on an init service and againApply(11) on an apply
                        // service.
                        if("6".equals(inout)){
                            inputOutInvoiceApplyService = InvoiceDownServiceFactory.newInstanceForInitApply(taxNo);
                        }else{
                            inputOutInvoiceApplyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                        }
                        if (inputOutInvoiceApplyService == null) {
                            continue;
                        }
                        inputOutInvoiceApplyService.againApply(id);
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format( ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin", new Object[0]), param)));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        }else if ("updateDownInput".equals(method)) {
            try {
                // Resets download input records for reprocessing: matched records get sync_status
                // 2, handle_num 0 and a fresh modify time. A null parse result leaves all fields
                // empty, so the filter becomes sync_status = 0 alone.
                JSONObject paramJson = JSONObject.parseObject(param);
                String serialNos = "";
                String inout = "";
                String syncStatus = "";
                if(paramJson != null){
                    serialNos = paramJson.getString("serialNos");
                    inout  = paramJson.getString("inout");
                    syncStatus = paramJson.getString("syncStatus");
                }
                if(StringUtils.isEmpty(syncStatus)){
                    syncStatus = "0";
                }
                QFilter qFilter = new QFilter("sync_status", "=",syncStatus);
                if(StringUtils.isNotEmpty(inout)){
                    qFilter.and("inout","=",inout);
                }
                if(StringUtils.isNotEmpty(serialNos)){
                    // serialNos here is passed to getMultiValues without the whitespace stripping
                    // used by the other list parameters.
                    qFilter.and("serial_no","in",CommonUtils.getMultiValues(serialNos));
                }
                DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_input",
                        "id,handle_num,sync_status,modifytime",qFilter.toArray());
                if (!ObjectUtils.isEmpty(objects)) {
                    for (DynamicObject object : objects) {
                        object.set("sync_status", "2");
                        object.set("modifytime", new Date());
                        object.set("handle_num", 0);
                    }
                    SaveServiceHelper.save(objects);
                }

            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format( ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin", new Object[0]), param)));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        } else if("initDownConfig".equals(method)){
          try {
              // Runs the download configuration upgrade step directly with fixed arguments, and
              // any error is rethrown with the parameter text.
              DownConfigUpgradeService downConfigUpgradeService = new DownConfigUpgradeService();
              downConfigUpgradeService.afterExecuteSqlWithResult("a","a","taxc","s");
          } catch (Exception e) {
              throw new KDBizException(e, new ErrorCode("001", String.format( ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin", new Object[0]), param)));
          }
          this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        }else if ("updateDownInit".equals(method)) {
            try {
                // Restarts download init records by number, and both numbers and startTime are
                // required. Each match gets begin set to startTime, end cleared and modifydate
                // set. If either input is missing, no record is loaded.
                JSONObject paramJson = JSONObject.parseObject(param);
                String numbers = paramJson.getString("numbers");
                Date startTime = paramJson.getDate("startTime");
                if(StringUtils.isNotEmpty(numbers) && startTime != null){
                    numbers = numbers.replaceAll("\\s*|\t|\r|\n","");
                        QFilter qFilter = new QFilter("number", "in",CommonUtils.getMultiValues(numbers));
                        DynamicObject[] objects = BusinessDataServiceHelper.load("rim_down_init",
                                "id,begin,end,modifydate",qFilter.toArray());
                        if (!ObjectUtils.isEmpty(objects)) {
                            for (DynamicObject object : objects) {
                                object.set("modifydate", new Date());
                                object.set("end", null);
                                object.set("begin", startTime);
                            }
                            SaveServiceHelper.save(objects);
                        }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format( ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin", new Object[0]), param)));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        }else if("removeBillCache".equals(method)){
            // The parameter text is an entity number; cached business data for that entity's
            // metadata type is cleared.
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(param));
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        }else if("createPdfUrl".equals(method)){
            try {
                // Creates one rim_invoice_file_aws record per serial number with status 0;
                // invoiceType, if given, becomes attachment_name, and down_type defaults to gen.
                // Each record is saved on its own, so a failure partway leaves the earlier records
                // saved.
                JSONObject paramJson = JSONObject.parseObject(param);
                String serialNos = paramJson.getString("serialNos");
                String invoiceType = paramJson.getString("invoiceType");
                String downType = paramJson.getString("downType");
                if(StringUtils.isNotEmpty(serialNos)){
                    serialNos = serialNos.replaceAll("\\s*|\t|\r|\n","");
                    List<String> serialNoList = CommonUtils.getMultiValues(serialNos);
                    if(!ObjectUtils.isEmpty(serialNoList)){
                        for (String serialNo : serialNoList) {
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
                            dynamicObject.set("serial_no",serialNo);
                            dynamicObject.set("status","0");
                            if(StringUtils.isNotEmpty(invoiceType)){
                                dynamicObject.set("attachment_name",invoiceType);
                            }
                            if(StringUtils.isNotEmpty(downType)){
                                dynamicObject.set("down_type",downType);
                            }else{
                                dynamicObject.set("down_type","gen");
                            }
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format( ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin", new Object[0]), param)));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        } else if("gdTaxNoConfig".equals(method)){
            try {
                // With initData 1, the tax numbers are the numbers of all enterprises whose
                // authtype is 4; otherwise they come from taxNos. Only numbers with no value in
                // the rim_gd_taxno configuration get a new entry with value 1, so existing A and
                // input A,B add only B. The cache is then cleared so the next read sees the new
                // rows.
                JSONObject paramJson = JSONObject.parseObject(param);
                List<String> taxNos = Lists.newArrayList();
                if ("1".equals(paramJson.getString("initData"))) {
                    QFilter filter = new QFilter("authtype", "=", "4");
                    DynamicObjectCollection objs = QueryServiceHelper.query("bdm_enterprise_baseinfo", "number", new QFilter[] {filter});
                    if(!CollectionUtils.isEmpty(objs)){
                        taxNos = objs.stream().map(s -> s.getString("number")).collect(Collectors.toList());
                    }
                } else {
                    taxNos = CommonUtils.getMultiValues(paramJson.getString("taxNos"));
                }

                if(!CollectionUtils.isEmpty(taxNos)){
                    Map<String, String> map = ImcConfigUtil.getValue("rim_gd_taxno");
                    List<DynamicObject> configs = Lists.newArrayList();
                    for (String taxNo : taxNos) {
                        if(StringUtils.isEmpty(map.get(taxNo))){
                            DynamicObject configuration2 = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                            configuration2.set("config_type", "rim_gd_taxno");
                            configuration2.set("config_key",taxNo);
                            configuration2.set("config_value","1");
                            configs.add(configuration2);
                        }
                    }
                    SaveServiceHelper.save(configs.toArray(new DynamicObject[0]));
                    ImcConfigUtil.removeCache("rim_gd_taxno");
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("001", String.format( ResManager.loadKDString("%s更新失败", "FpzsTestPlugin_15", "imc-rim-formplugin", new Object[0]), param)));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "FpzsTestPlugin_6", "imc-rim-formplugin", new Object[0]));
        } else if("updateCompanySeal".equals(method)){
            // The parameter text is a path in attachment storage to a text file with one serial
            // number per line, and each line is processed in turn. A read error ends the loop
            // quietly, other failures are logged with the path, and the reader, stream reader and
            // stream are closed in that order.
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream stream=null;
            InputStreamReader ibf = null;
            BufferedReader bf = null;
            try{
                stream = fileService.getInputStream(param);
                ibf = new InputStreamReader(stream);
                bf = new BufferedReader(ibf);
                String str;
                try {
                    while ((str = bf.readLine()) != null) {
                        updateCompanySeal(str);
                    }
                } catch (IOException ignored){
                }
            }catch (Exception e){
                LOGGER.info("文件处理失败{}",param);
            } finally {
                try {
                    if(bf!=null){
                        bf.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    if(ibf!=null){
                        ibf.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    if(stream!=null){
                        stream.close();
                    }
                } catch (IOException ignored) {
                }
            }
        } else if ("viewRepeatInvoie".equals(method)) {
            // Sets the one-shot flag that makes viewInvoice send relevance ids parsed from
            // param_text_tag; viewInvoice clears it after reading.
            getPageCache().put("relevanceExpenseId", "1");
            viewInvoice();
        } else if ("viewInvoice".equalsIgnoreCase(method)) {
            // Matched without regard to case; the parameter JSON object becomes the view form's
            // custom parameters as is, and no close callback is registered, so nothing returns to
            // closedCallBack.
            FormShowParameter showparam = new FormShowParameter();
            Map<String, Object> customParams = (Map<String, Object>) JSONObject.parseObject(param);
            showparam.setCustomParams(customParams);
            showparam.getOpenStyle().setShowType(ShowType.Modal);
            showparam.setFormId("rim_view_invoice");
            this.getView().showForm(showparam);
        } else if ("wxCard".equals(method)) {
            // Only operate getInvoice does anything. With isEncrypt 1, the invoice array is
            // wrapped as {cardAry: [...]} and sent as backdata text; otherwise the array text is
            // sent as cardData. The access token is passed through, and the mobile check list
            // opens in a new main tab.
            JSONObject paramJson = JSONObject.parseObject(param);
            String operate = paramJson.getString("operate");
            if ("getInvoice".equals(operate)) {
                JSONArray array = paramJson.getJSONArray("invoice");
                FormShowParameter showParameter = new FormShowParameter();
                Map<String, Object> params = new HashMap();
                params.put("access_token", paramJson.getString("access_token"));
                if ("1".equals(paramJson.getString("isEncrypt"))) {
                    JSONObject backdata = new JSONObject();
                    backdata.put("cardAry", array);
                    params.put("backdata", backdata.toJSONString());
                } else {
                    params.put("cardData", array.toJSONString());
                }
                showParameter.setCustomParams(params);
                showParameter.setFormId("rim_mobile_check_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            }
        } else {
            // Fallback: any other name is invoked on FpzsService with the parsed parameter, which
            // may be an object, array or scalar depending on the text, and the result is shown as
            // JSON.
            Object json = JSON.parse(param);
            Object result = DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", method,new Object[] { json });
            this.getView().showMessage(SerializationUtils.toJsonString(result));
        }
    }

    /**
     * Clicking a serial number cell opens the invoice view for that single row in a new main tab.
     * Unlike viewInvoice, resource and entityId are fixed here rather than taken from the fallback
     * chain, and no attachment or relevance data is sent.
     */
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        String fieldName = arg0.getFieldName();
        if ("serial_no".equals(fieldName)) {
            FormShowParameter param = new FormShowParameter();
            List<String> taxNoList = new ArrayList<>(8);
            // The row index carried by the event selects the grid row whose serial number is sent.
            DynamicObject existedInvoice = ((DynamicObjectCollection) this.getModel().getEntryEntity("entryentity"))
                    .get(arg0.getRowIndex());
            taxNoList.add(existedInvoice.getString("serial_no"));
            DynamicObject typeObject = (DynamicObject) this.getModel().getValue("bill_type");
            Map<String, Object> customParams = new HashMap<>(8);
            if (typeObject != null) {
                customParams.put("billType", typeObject.getString("number"));
            }
            customParams.put("expenseId", this.getModel().getValue("expenseid"));
            customParams.put("sourceSys", "fpzsTest");
            customParams.put("viewPage", "fpzsTest");
            customParams.put("entityId", "fpzsTest");
            customParams.put("resource", ResManager.loadKDString("发票助手4", "FpzsTestPlugin_0", "imc-rim-formplugin"));
            customParams.put("serialList", taxNoList);
            List<Map<String, String>> list = new ArrayList<>(8);
            int total = this.getModel().getEntryRowCount("company_info");
            for (int i = 0; i < total; i++) {
                Map<String, String> map = new HashMap<>(8);
                map.put("taxNo", (String) this.getModel().getValue("tax_no", i));
                map.put("name", (String) this.getModel().getValue("company_name", i));
                list.add(map);
            }
            customParams.put("companyInfo", list);
            List<Map<String, String>> salerList = new ArrayList<>(8);
            int salerTotal = this.getModel().getEntryRowCount("saler_info");
            for (int i = 0; i < salerTotal; i++) {
                Map<String, String> map = new HashMap<>(8);
                map.put("taxNo", (String) this.getModel().getValue("saler_tax_no", i));
                map.put("name", (String) this.getModel().getValue("saler_name", i));
                salerList.add(map);
            }
            customParams.put("salerInfo", salerList);
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("rim_view_invoice");
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }
    /**
     * Re-runs recognition on one invoice's stored image to set its company seal flag. Empty lines,
     * unknown serial numbers and invoices already flagged 1 are skipped before any file work.
     */
    private void updateCompanySeal(String serialNo) {
        if(StringUtils.isEmpty(serialNo)){
            return;
        }
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject object = QueryServiceHelper.queryOne("rim_invoice", "id,company_seal", new QFilter[] { filter });
        if (object == null || "1".equals(object.get("company_seal"))) {
            return;
        }
        DynamicObject fileobject = QueryServiceHelper.queryOne("rim_invoice_file", "id,image_url,snapshot_url", new QFilter[] { filter });
        // The image URL is preferred; the snapshot URL is used when the image URL is empty.
        String fileUrl = fileobject.getString("image_url");
        if (StringUtils.isEmpty(fileUrl)) {
            fileUrl = fileobject.getString("snapshot_url");
        }
        Map<String, Object> extMap = new HashMap<>(8);
        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
        // The file name is a fixed placeholder with the extension taken from the URL, for example
        // aaa.pdf when getFileType returns pdf.
        String fileName = "aaa." + FileUtils.getFileType(fileUrl);
        FormFileEntity fileEntity;
        try {
            fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName, null);
            List<JSONObject> recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, extMap);
            if (!recognitionResultList.isEmpty()) {
                // Only the first recognition result is checked; when its companySeal is 1, the
                // full invoice is loaded and saved with the flag set. Other values leave the
                // invoice unchanged, and exceptions are logged with the serial number so the file
                // loop moves on to the next line.
                boolean companySeal = "1".equals(recognitionResultList.get(0).getString("companySeal"));
                if (companySeal) {
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle(object.get("id"), "rim_invoice");
                    invoice.set("company_seal", "1");
                    SaveServiceHelper.save(new DynamicObject[] { invoice });
                }
            }
        } catch (Exception e) {
            LOGGER.info("修改签章标识失败{}", serialNo);
        }
    }
}
