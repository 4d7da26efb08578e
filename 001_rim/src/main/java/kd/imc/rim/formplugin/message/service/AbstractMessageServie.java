/*
 * Defines the base type for message handlers and the factory that maps a message type string to a
 * new handler instance, returning null for a type it does not know so that callers can report a
 * parameter error. Subclasses implement doBusiness to process the request payload and may build
 * their reply with successResult. getOrgIdByNumber lets them turn an organisation number into its
 * id, falling back to the organisation of the current request.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.message.constant.ErrorType;
import kd.imc.rim.formplugin.message.service.v2.BillCreateService;
import kd.imc.rim.formplugin.message.service.v2.BillUpdateService;
import kd.imc.rim.formplugin.message.service.v2.PersonalInvoiceCreateService;
import kd.imc.rim.formplugin.message.service.v2.PersonalInvoiceDeleteService;
import kd.imc.rim.formplugin.message.service.v2.PersonalInvoiceQueryService;
import kd.imc.rim.formplugin.message.service.v2.StatusUpdateService;
import kd.imc.rim.formplugin.message.service.v2.SyncWechatInvoicesQueryService;
import kd.imc.rim.formplugin.message.service.v2.SyncWechatInvoicesService;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
* 服务抽象类
*/
public abstract class AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(AbstractMessageServie.class);

    /**
     * Message type keys sent by callers in messageType; matching against them is exact and
     * case-sensitive.
     */
    public static final String MSG_BILL_CREATE = "billCreate";
    public static final String MSG_BILL_UPDATE = "billUpdate";
    public static final String MSG_STATUS_UPDATE = "statusUpdate";

    public static final String MSG_EVENTCODE = "getEventCode";
    public static final String MSG_BILL_SAVE="billSave";
    public static final String MSG_BILL_DELETE="billDel";
    public static final String MSG_BILL_SIGN="billSign";
    public static final String MSG_INVOICE_QYERY="invoiceQuery";
    public static final String MSG_INVOICE_CHECK="invoiceCheck";
    public static final String MSG_VOUCHER_SAVE="voucherSave";
    public static final String MSG_VOUCHER_COVER_SAVE="saveVoucherCover";
    public static final String MSG_VOUCHER_DELETE="voucherDel";
    public static final String MSG_PUSH="queryPushMsg";
    public static final String MSG_EXPENSE_VOUCHER="expenseVoucherSave";
    public static final String MSG_RECOGNITIONCHECK = "recognitionCheck";
    public static final String MSG_FILE_UPLOAD = "uploadFile";
    public static final String MSG_INVOICEEDIT = "invoiceEdit";
    public static final String MSG_CHECKREPEAT = "checkRepeat";
    public static final String MSG_QUERYTAXPERIOD = "queryTaxPeriod";
    public static final String MSG_DEDUCTSELECT = "deductSelect";
    public static final String MSG_STATISTICOPERATE = "statisticOperate";
    public static final String MSG_SELECTCONFIRM = "selectConfirm";
    public static final String MSG_TAX_LOGIN = "taxLogin";
    public static final String MSG_DELETE_ATTACH = "deleteAttach";
    public static final String MSG_INVOICE_UPDATE = "invoiceUpdate";
    public static final String MSG_SYNC_EXPENSE = "syncExpenseInfo";
    public static final String MSG_SYNC_SERIAL = "syncSerial";
    public static final String MSG_DELETE_INVOICE = "deleteInvoice";
    public static final String MSG_INVOICE_RELAY = "invoiceRelay";
    public static final String MSG_DEL_PERSONINVOICE = "delPersonInvoice";
    public static final String MSG_CHANGE_ORG = "changeOrg";
    public static final String MSG_PERSONAL_QUERY = "personalInvoiceQuery";
    public static final String MSG_SYNC_WECHATINVOICE = "syncWechatInvoices";

    public static final String MSG_SYNC_WECHATINVOICE_QUERY = "syncWechatInvoicesQuery";
    public static final String MSG_PERSONAL_INVOICE_CREATE = "personalInvoiceCreate";
    public static final String MSG_PERSONAL_INVOICE_DELETE = "personalInvoiceDelete";

    /**
     * 按消息类型创建对应的服务，未知类型返回null
     */
    @SdkDeprecated
    public static AbstractMessageServie newInstance(String type) {
        // A null type throws NullPointerException from this switch instead of reaching default.
        // Each call creates a new instance, so no handler object is shared between requests.
        switch (type) {
            // The bill create, bill update and status update types, plus the WeChat and
            // personal-invoice types, build classes from the v2 subpackage; the other cases build
            // classes from this package.
            case MSG_BILL_CREATE: {
                return new BillCreateService();
            }
            case MSG_BILL_UPDATE: {
                return new BillUpdateService();
            }
            case MSG_STATUS_UPDATE: {
                return new StatusUpdateService();
            }
            case MSG_EVENTCODE: {
                return new EventCodeService();
            }
            case MSG_BILL_SAVE: {
                return new BillSaveService();
            }
            case MSG_BILL_DELETE:{
                return new BillDeleteService();
            }
            case MSG_INVOICE_QYERY:{
                return new InvoiceQueryService();
            }
            case MSG_PUSH:{
                return new PushMsgService();
            }
            case MSG_INVOICE_CHECK:{
                return new InvoiceCheckService();
            }
            case MSG_VOUCHER_SAVE:{
                return new VoucherSaveService();
            }
            case MSG_VOUCHER_COVER_SAVE:{
                return new VoucherCoverSaveService();
            }
            case MSG_VOUCHER_DELETE:{
                return new VoucherDelService();
            }
            case MSG_EXPENSE_VOUCHER:{
                return new ExpenseVoucherSaveService();
            }
            case MSG_RECOGNITIONCHECK: {
                return new RecognitionCheckOpenService();
            }
            case MSG_INVOICEEDIT: {
                return new InvoiceEditOpenService();
            }
            case MSG_CHECKREPEAT: {
                return new CheckRepeatOpenService();
            }
            case MSG_DELETE_ATTACH: {
                return new DeleteAttachService();
            }
            case MSG_FILE_UPLOAD: {
                return new UploadFileService();
            }
            case MSG_TAX_LOGIN: {
                return new TaxLoginOpenService();
            }
            case MSG_INVOICE_UPDATE: {
                return new InvoiceUpdateOpenService();
            }
            case MSG_SYNC_EXPENSE: {
                return new AwsSyncExpenseOpenService();
            }
            case MSG_SYNC_SERIAL: {
                return new AwsSyncSerialOpenService();
            }
            case MSG_DELETE_INVOICE: {
                return new DeleteInvoiceService();
            }
            case MSG_INVOICE_RELAY: {
                return new RelayInvoiceOpenService();
            }
            case MSG_DEL_PERSONINVOICE: {
                return new DelPersonInvoiceOpenService();
            }
            case MSG_CHANGE_ORG: {
                return new ChangeOrgService();
            }
            case MSG_BILL_SIGN: {
                return new BillSignService();
            }
            case MSG_SYNC_WECHATINVOICE:{
                return new SyncWechatInvoicesService();
            }
            case MSG_SYNC_WECHATINVOICE_QUERY:{
                return new SyncWechatInvoicesQueryService();
            }
            case MSG_PERSONAL_QUERY: {
                return new PersonalInvoiceQueryService();
            }
            case MSG_PERSONAL_INVOICE_CREATE: {
                return new PersonalInvoiceCreateService();
            }
            case MSG_PERSONAL_INVOICE_DELETE: {
                return new PersonalInvoiceDeleteService();
            }
            // Any other string, including an empty one, yields null; both web API plugins turn
            // that into the PARAM_ERROR code.
            default:
                return null;
        }
    }

    /**
     *具体的业务执行
     */
    @SdkDeprecated
    public abstract ApiResult doBusiness(Object reqObject);

    /**
     * 成功默认报文
     */
    public ApiResult successResult() {
        // A new result is built on each call, so a caller may change it without affecting other
        // replies. The code and message come from the SUCCESS entry of the message-level
        // ErrorType.
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }

    /**
     * 通过组织编码获取组织id
     * 查询失败返回当前用户组织id
     */
    public Long getOrgIdByNumber(String orgNumber){
        // A null or empty number skips the query and goes straight to the current request's org
        // id.
        if (!StringUtils.isEmpty(orgNumber)){
            try {
                QFilter filter = new QFilter("number", "=", orgNumber);
                // Looks up bos_org primary keys whose number equals the given code; only the first
                // returned key is used.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter}, null, 2);
                if (!CollectionUtils.isEmpty(pks)) {
                    // The cast expects the key to be a Long; any other type throws
                    // ClassCastException, which the catch below logs before the method falls back.
                    return (Long) pks.get(0);
                }else {
                    LOGGER.info("组织编码{}不存在",orgNumber);
                }
            }catch (Exception e){
                // Query errors are logged at info level with their message only and then
                // swallowed, so the caller still gets an id.
                LOGGER.info("组织编码{}查询组织失败:{}",orgNumber,e.getMessage());
            }
        }
        // Fallback for an empty number, no matching org or a failed query: the org id of the
        // current request context.
        return RequestContext.get().getOrgId();
    }
}
