/*
 * Runs the mobile QR-scan invoice collection. operate asks the client to open its scanner, and
 * customEvent receives the scanned text. A single https link is treated as a blockchain invoice:
 * getUserKey fetches a signed user key, a remote lookup returns the invoice fields, and then the
 * invoice check runs. Any other comma-separated payload is first filtered by checkInvoice on its
 * type field, and its positional fields go to the check in notBlockChain. A "0000" result is
 * cached on the page and shown in a floating mobile form; any other result shows an error
 * notification.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorCodeConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang.StringUtils;

public class ScanOperateService extends AbstractOperateService
{
    /**
     * Accepted values of the type field (index 1) of a comma-separated payload; checkInvoice
     * rejects any payload whose type is not in this list.
     */
    private static String[] VAT_TYPE = new String[]{"10", "04", "01", "31", "20", "32", "33", "34"};

    private static Log LOGGER = LogFactory.getLog(ScanOperateService.class);

    /**
     * One collector per service object, shared by the blockchain and the field-based paths for the
     * final invoice check.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    public ScanOperateService(String type, AbstractFormPlugin plugin)
    {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate()
    {

        // 判断企业是否使用乐企，排除乐企通道
        boolean isLqcheck = getCheckType();
        // Returning here means no client command is sent, so no scan starts and customEvent gets
        // no scan result from this operation.
        if (isLqcheck)
        {
            plugin.getView().showTipNotification(ResManager.loadKDString("扫码采集不支持使用乐企通道", "InvoiceCollectEnterPlugin_3", "imc-rim-formplugin", new Object[0]));
            return;
        }
        LOGGER.info("移动端扫码采集");
        // The client command names the API method to call, and needResult 1 asks for the scan
        // result to be sent back, which customEvent then handles.
        HashMap<String, Object> map = new HashMap(2);
        map.put("method", "scanQRCode");
        HashMap<String, Object> args = new HashMap(2);
        args.put("needResult", 1);
        map.put("args", args);
        this.plugin.getView().executeClientCommand("callYZJApi", new Object[]{map});
        // Records under scanQRCodeType in the plugin page cache that the pending scan is for
        // invoices.
        this.plugin.getPageCache().put("scanQRCodeType", "invoice");
    }


    @Override
    public void customEvent(CustomEventArgs e)
    {
        String value = e.getEventArgs();
        LOGGER.info("移动端扫码结果：" + value);
        JSONObject qrcodeInfo = JSON.parseObject(value);
        String infoStr = qrcodeInfo.getString("qrcode_str");
        // For a payload such as "01,01,CODE,NO,100.00,DATE,CHECK", split gives 7 fields: index 1
        // is the type, 2 the code, 3 the number, 4 the amount, 5 the date and 6 the check code.
        String[] invoice = infoStr.split(",");
        JSONObject checkResultJson = new JSONObject();
        // Only a payload with no comma that begins with https takes the blockchain path; every
        // other payload goes through the type filter and the field-based check.
        if (invoice.length == 1 && invoice[0].startsWith("https"))
        {
            try
            {
                // If an IOException is thrown, checkResultJson stays the empty object created
                // above, not null. It then fails the "0000" test, has a blank description, and so
                // shows the generic nonstandard-invoice message.
                checkResultJson = isBlockChain(invoice);
            } catch (IOException ioException)
            {
                LOGGER.error("区块链发票接口获取userKey异常：" + ioException.getMessage());
            }
        } else
        {
            boolean isAllow = checkInvoice(invoice);
            if (!isAllow)
            {
                plugin.getView().showErrorNotification(ResManager.loadKDString("不支持非增值税发票的扫码", "ScanOperateService_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            checkResultJson = notBlockChain(invoice);
        }
        // Null reaches here when isBlockChain passes on a null user-key result, for example when
        // getUserKey finds no AWS config and has already shown its own notification.
        if (checkResultJson == null)
        {
            plugin.getView().showErrorNotification(ResManager.loadKDString("查验返回结果为空", "ScanOperateService_1", "imc-rim-formplugin", new Object[0]));
            return;
        }

        if ("0000".equals(checkResultJson.getString("errcode")))
        {
            JSONObject invoiceInfo = checkResultJson.getJSONObject("data");
            // mainId sits at the top level of the check result and is copied into the invoice data
            // so that the detail form receives it together with the invoice.
            Long mainId = checkResultJson.getLong("mainId");
            invoiceInfo.put("mainId", mainId);
            String serialNo = invoiceInfo.getString("serialNo");
            // Looks up the stored invoice file by serial number to get its snapshot URL;
            // snapshotUrl is set to null first so the key is present even when no file row exists.
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url",
                    new QFilter[]{filter});
            invoiceInfo.put("snapshotUrl", null);
            if (!ObjectUtils.isEmpty(object))
            {
                invoiceInfo.put("snapshotUrl", object.get("snapshot_url"));
            }
            // The full invoice JSON is cached under mobileCheckInvoiceInfo in the view's page
            // cache before the detail form opens.
            this.plugin.getView().getPageCache().put("mobileCheckInvoiceInfo", invoiceInfo.toJSONString());
            Map<String, Object> customParams = getCustomParams();
            customParams.put("invoice_info", invoiceInfo);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_mobile_check_info");
            FpzsAnonymousUserService.addEventCode(customParams, this.plugin.getView().getPageId());
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // When the detail form closes, the callback goes to this plugin with the action id
            // "mobile_min".
            showParameter.setCloseCallBack(new CloseCallBack(this.plugin, "mobile_min"));
            this.plugin.getView().showForm(showParameter);
            return;
        }
        String desc = checkResultJson.getString("description");
        // A blank description, or one that contains the localized edit-button text, is replaced by
        // the generic nonstandard-invoice message.
        if (StringUtils.isBlank(desc) || desc.contains(ResManager.loadKDString("编辑按钮", "ScanOperateService_2", "imc-rim-formplugin", new Object[0])))
        {
            desc = ResManager.loadKDString("发票不规范，查验失败", "ScanOperateService_3", "imc-rim-formplugin", new Object[0]);
        }
        this.plugin.getView().showErrorNotification(desc);
    }

    /**
     * Builds the check arguments from the positional fields and calls the collector. Any exception
     * thrown along the way is turned into a PARAM_FORMAT_ERROR result whose description
     * customEvent shows as is.
     */
    private JSONObject notBlockChain(String[] invoice)
    {
        try
        {
            // getValue returns null for missing positions, so a short payload gives null fields
            // here instead of an index error.
            String invoiceCode = getValue(invoice, 2);
            String invoiceNo = getValue(invoice, 3);
            String invoiceAmountStr = getValue(invoice, 4);
            String invoiceDateStr = getValue(invoice, 5);
            String checkCodeStr = getValue(invoice, 6);

            // 发票类型转换
            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            // The invoice type is derived from the code and the number, not from the scanned type
            // field, and is then mapped to the input type id.
            Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // 校验码只取后6位
            if (checkCodeStr != null && checkCodeStr.length() > 5)
            {
                // For example, a 20-character check code becomes its last 6 characters through
                // substring(14); a code of exactly 6 characters is kept whole.
                checkCodeStr = checkCodeStr.substring(checkCodeStr.length() - 6);
            }
            JSONObject checkResultJson = new JSONObject();
            Map<String, Object> indexInfo = getCustomParams();
            // The business parameters come from the page's custom params, tagged with the H5 scan
            // collect type and the mobile-scan resource label.
            JSONObject businessParam = FpzsMainService.getBusinessParam(indexInfo,
                    CollectTypeEnum.H5_SCAN.getCode());
            businessParam.put("resource", ResManager.loadKDString("移动端扫码采集", "ScanOperateService_4", "imc-rim-formplugin",
                    new Object[0]));

            // 检验
            if (StringUtils.isEmpty(checkCodeStr))
            {
                // Which optional values are sent depends on what was scanned: with no check code
                // only the amount is passed, with a check code but no amount only the check code
                // is passed, and with both both are passed.
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo,
                        invoice_type, invoiceDateStr, BigDecimalUtil.transDecimal(invoiceAmountStr), null, businessParam);
            } else if (StringUtils.isEmpty(invoiceAmountStr))
            {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo,
                        invoice_type, invoiceDateStr, null, checkCodeStr, businessParam);
            } else
            {
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo,
                        invoice_type, invoiceDateStr, BigDecimalUtil.transDecimal(invoiceAmountStr), checkCodeStr, businessParam);
            }
            LOGGER.info("移动端扫码采集发票查验结果：" + checkResultJson);
            return checkResultJson;

        } catch (Exception e)
        {
            LOGGER.error("扫描二维码格式转换失败：" + e);
            JSONObject checkResultJson = new JSONObject();
            checkResultJson.put("errcode", ErrorCodeConstant.PARAM_FORMAT_ERROR);
            checkResultJson.put("description", ResManager.loadKDString("暂不支持该票的二维码扫描上传", "ScanOperateService_5", "imc-rim-formplugin", new Object[0]));
            return checkResultJson;
        }
    }

    /**
     * Returns null when the array is null or the index is past its end.
     */
    private String getValue(String[] invoice, int index)
    {
        if (invoice != null && invoice.length > index)
        {
            return invoice[index];
        }
        return null;
    }

    /**
     * Keeps only the hash, bill_num and total_amount query parameters, renamed to txHash,
     * invoiceNo and totalAmount. For example "...?hash=H&bill_num=N&total_amount=A" gives
     * {txHash:H, invoiceNo:N, totalAmount:A}; all other parameters are ignored.
     */
    private JSONObject isBlockChain(String[] invoice) throws IOException
    {
        String path = invoice[0];
        // A link without a query part, or a parameter without "=", yields empty values below.
        String pathValue = StringUtils.substringAfter(path, "?");
        String[] keyValueStr = pathValue.split("&");
        Map<String, Object> map = Maps.newHashMap();
        for (String keyValue : keyValueStr)
        {
            String key = keyValue.split("=")[0];
            // The value is everything after the first "=", so a value that itself contains "=" is
            // kept whole.
            String value = StringUtils.substringAfter(keyValue, "=");
            if (StringUtils.equals(key, "hash"))
            {
                map.put("txHash", value);
            } else if (StringUtils.equals(key, "bill_num"))
            {
                map.put("invoiceNo", value);
            } else if (StringUtils.equals(key, "total_amount"))
            {
                map.put("totalAmount", value);
            }
        }
        JSONObject checkResultJson = new JSONObject();
        JSONObject userKeyResult = getUserKey();
        // The remote lookup runs only with a successful user key. Otherwise the user-key result
        // itself, whether null or an error object, is returned for customEvent to report.
        if (userKeyResult != null && "0000".equals(userKeyResult.getString("errcode")))
        {
            String userKey = userKeyResult.getJSONObject("data").getString("userKey");
            map.put("userKey", userKey);
            // Posts the collected parameters and the user key to block_chain_check for the current
            // organisation.
            JSONObject resData = AwsFpyService.newInstance().postAppJson("block_chain_check", RequestContext.get()
                    .getOrgId(), map);
            LOGGER.info("移动端区块链发票-发票云返回结果：" + resData);
            // If the lookup fails, the empty object is returned, and customEvent shows the generic
            // nonstandard-invoice message.
            if (resData != null && "0000".equals(resData.getString("errcode")))
            {
                Map<String, Object> indexInfo = getCustomParams();
                JSONObject businessParam = FpzsMainService.getBusinessParam(indexInfo,
                        CollectTypeEnum.H5_SCAN.getCode());
                businessParam.put("resource", ResManager.loadKDString("移动端扫码采集", "ScanOperateService_4", "imc-rim-formplugin",
                        new Object[0]));

                JSONObject invoiceDataJson = resData.getJSONObject("data");
                String invoiceCode = invoiceDataJson.getString("invoiceCode");
                String invoiceNo = invoiceDataJson.getString("invoiceNo");
                String invoiceDate = invoiceDataJson.getString("invoiceDate");
                String invoiceAmount = invoiceDataJson.getString("amount");
                String checkCode = invoiceDataJson.getString("checkCode");
                // The type is derived the same way as in notBlockChain: from the code and number
                // that the lookup returns.
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo,
                        invoice_type, invoiceDate, BigDecimalUtil.transDecimal(invoiceAmount), checkCode, businessParam);

            }
            return checkResultJson;
        }
        return userKeyResult;
    }

    /**
     * Requests a user key with a request signed as the MD5 of client_id, client_secret and the
     * current timestamp. The MD5 of the page id serves as linkKey and is reused as billNumber and
     * bxd_key.
     */
    private JSONObject getUserKey() throws IOException
    {
        String linkKey = plugin.getView().getPageId();
        linkKey = MD5.md5Hex(linkKey);
        AwsFpyService service = AwsFpyService.newInstance();
        RequestContext request = RequestContext.get();
        Long orgId = request.getOrgId();
        JSONObject config = service.getAwsConfig(orgId);
        // With no AWS config, a notification is shown and null is returned; customEvent then also
        // shows its empty-result notification, so the user sees two messages.
        if (ObjectUtils.isEmpty(config))
        {
            plugin.getView().showErrorNotification(ResManager.loadKDString("AwsConfig为空", "ScanOperateService_6", "imc-rim-formplugin", new Object[0]));
            return null;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);

        JSONObject map = new JSONObject();
        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
        map.put("eid", Long.parseLong(request.getUserId()));
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);
        map.put("linkKey", linkKey);
        map.put("random", System.currentTimeMillis());
        map.put("billNumber", linkKey);
        map.put("bxd_key", linkKey);
        map.put("ticketParam", "00000");
        String url = service.getUrl("get_user_key");
        JSONObject userKeyResult = service.postAppJson(url, map.toJSONString());
        // Only the errcode is logged, not the whole response.
        LOGGER.info("移动端扫码区块链发票userKey获取结果：" + (userKeyResult == null ? null : userKeyResult.getString("errcode")));
        return userKeyResult;
    }

    /**
     * Returns true only when the payload has at least three fields and its index-1 type is listed
     * in VAT_TYPE.
     */
    private boolean checkInvoice(String[] invoice)
    {
        boolean flag = true;
        if (invoice.length < 3)
        {
            flag = false;
        } else
        {
            String invoiceType = getValue(invoice, 1);
            if (!Arrays.asList(VAT_TYPE).contains(invoiceType))
            {
                flag = false;
            }
        }
        return flag;
    }
}
