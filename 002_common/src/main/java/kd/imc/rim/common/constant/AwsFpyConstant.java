/*
 * Defines string message-type keys and request paths for invoice-service calls, plus two private
 * lookup tables that turn a message-type value into a relative URL (getUrl) or into an event code
 * held as a string (getEventType). Both HashMaps are filled in static initializers the first time
 * the class is initialized, and afterwards they are reached only through those two getters.
 * Because class initialization finishes before other threads can use the class, readers see the
 * filled maps. Lookups go by the constant's string value, and a type without an entry yields null
 * from either getter. Some constants, such as the REQUEST_PATH_* values, EVENT_TYPE_URL,
 * ALL_E_INVOICE_URL and WX_CARD_URL, appear in neither map.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description Aws通用接口服务常量类
 */

public class AwsFpyConstant {
    /**
     * Keyed to event code "37" in the first static block but given no URL entry in the second, so
     * getUrl(MSG_GET_TENANT) returns null while getEventType returns "37".
     */
    public static final String MSG_GET_TENANT = "MSG_GET_TENANT";
    // 发票拥管消息类型--登录
    public static final String MSG_FPDK_FIRST_LOGIN = "fpdk_first_login";
    // 发票拥管消息类型--发送验证码
    public static final String MSG_FPDK_SECOND_LOGIN = "fpdk_second_login";
    // 发票拥管消息类型--已勾选
    public static final String MSG_FPDK_DKTJCX = "fpdk_dkgx_dktjcx";
    // 发票拥管消息类型--未勾选
    public static final String MSG_FPDK_WKTJCX = "fpdk_dkgx_wktjcx";
    // 发票拥管消息类型--勾选已查验发票
    public static final String MSG_FPDK_DKGX = "fpdk_dkgx_gxInvoices";
    // 发票拥管消息类型--已查验不可抵扣发票
    public static final String MSG_FPDK_BDKGX = "fpdk_bdkgx_gxInvoices";
    // 发票拥管消息类型--生成抵扣统计报表
    public static final String MSG_FPDK_SCDKTJBB = "fpdk_scdktjbb";
    // 发票拥管消息类型--取消抵扣统计报表
    public static final String MSG_FPDK_QXDKTJBB = "fpdk_qxdktjbb";
    // 发票拥管消息类型--全量税源下载
    public static final String MSG_FPDK_QUERYINVOICE = "fpdk_queryInvoice";
    // 发票拥管消息类型--确认勾选
    public static final String MSG_FPDK_GXCONFIRM = "fpdk_gxConfirm";

    // 出口退税抵扣导入--------------

    // 抵扣导入--首次登录
    public static final String MSG_NEW_FPDK_LOGIN = "new_fpdk_login";

    // 抵扣导入--已勾选
    public static final String MSG_NEW_FPDK_DKTJCX = "new_fpdk_dkgx_dktjcx";

    // 抵扣导入--未勾选
    public static final String MSG_NEW_FPDK_WKTJCX = "new_fpdk_dkgx_wktjcx";

    // 抵扣导入--勾选已查验发票
    public static final String MSG_NEW_FPDK_DKGX = "new_fpdk_gxInvoices";

    // "抵扣导入--勾选已查验不可抵扣发票"
    public static final String MSG_NEW_NOT_FPDK_DKGX = "new_not_fpdk_gxInvoices";

    // 抵扣导入--根据须抵扣的污点文件勾选
    public static final String MSG_NEW_FPDK_CUSTOM_DKGX = "new_fpdk_custom_gxInvoices";

    // "抵扣导入--根据不须抵扣的污点文件勾选"
    public static final String MSG_NEW_NOT_FPDK_CUSTOM_DKGX = "new_not_fpdk_custom_gxInvoices";

    // 抵扣导入--查询待确认勾选---生成抵扣统计报表
    public static final String MSG_NEW_FPDK_SCDKTJBB = "new_fpdk_scdktjbb";

    // 抵扣导入--查询已确认勾选---取消抵扣统计报表
    public static final String MSG_NEW_FPDK_QXDKTJBB = "new_fpdk_qxdktjbb";

    // 抵扣导入--确认勾选
    public static final String MSG_NEW_FPDK_GXCONFIRM = "new_fpdk_gxConfirm";

    // 抵扣导入--属期进销项发票查询
    public static final String MSG_NEW_FPDK_QUERYINVOICE = "new_fpdk_queryInvoice";

    // 抵扣导入--属期污点发票查询
    public static final String MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE = "new_fpdk_queryCustomInvoice";

    // 出口退税抵扣导入--------------

    // 发票拥管消息类型--属期进销项发票查询
    public static final String MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE = "new_fpdk_texperiod_queryInvoice";

    // 发票拥管消息类型--属期污点发票查询
    public static final String MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE = "new_fpdk_texperiod_queryCustomInvoice";

    // 新接口 获取税款所属期
    public static final String MSG_NEW_FPDK_GET_TAX_PERIOD = "new_fpdk_gettaxperiod";

    // 进项发票全量(多环境)--查询
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY = "new_fpdk_inputDownloadQuery";

    // 进项发票文件下载(多环境)--申请
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_APPLY = "new_fpdk_inputDownloadFileApply";

    // 进项发票文件下载(多环境)--查询
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_QUERY = "new_fpdk_inputDownloadFileQuery";

    // 数电票全量(多环境)--申请
    public static final String MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY = "new_fpdk_fullInvoiceDownloadApply";

    // 数电票全量(多环境)--查询
    public static final String MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY = "new_fpdk_fullInvoiceDownloadQuery";

    /**
     * Looked up under its value "msg_oversea_invoice_recognition". The second static block maps it
     * to a path under /ai instead of the /m3, /m6 or /fpdk-gov prefixes used by many other keys,
     * and it has no event code.
     */
    public static final String MSG_OVERSEA_INVOICE_RECOGNITION = "msg_oversea_invoice_recognition";
    //XBRL参数解析
    public static final String MSG_XBRL_ANALYSIS = "xbrl_analysis";
    // 发票拥管请求路径-获取税款所属期
    public static final String REQUEST_PATH_GET_TAX_PERIOD = "/fpdk/getSkssq";
    
    // 发票拥管请求路径-获取税款所属期-属期
    public static final String REQUEST_PATH_QUERY_INVOICES = "/fpdk/queryInvoice";
    
    // 发票拥管请求路径-获取税款所属期-属期-污点
    public static final String REQUEST_PATH_QUERY_CUSTOM_INVOICES = "/fpdk/customBill/query";
    // 蓝字发票进项属期未勾选发票查询
    public static final String REQUEST_PATH_TEXPERIOD_QUERYINVOICE = "/fpdk/query/ygxInvoices";

    /**
     * The REQUEST_PATH_* constants are bare /fpdk/ paths that are neither keys nor values in
     * URL_MAP, so getUrl never returns them. Several equal a URL_MAP value once its /fpdk-gov
     * prefix and fpdk_type query are removed. For example, REQUEST_PATH_GET_TAX_PERIOD
     * "/fpdk/getSkssq" corresponds to "/fpdk-gov/fpdk/getSkssq?fpdk_type=4" for
     * MSG_NEW_FPDK_GET_TAX_PERIOD.
     */
    public static final String REQUEST_PATH_QUERY_TEXPERIOD_CUSTOM_INVOICE = "/fpdk/query/ygxCustomBill";

    // 发票拥管请求路径-勾选进项发票
    public static final String REQUEST_PATH_FPDK_DKGX = "/fpdk/dkgx/gxInvoices";
    // 发票拥管请求路径-不抵扣勾选进项发票
    public static final String REQUEST_PATH_NOT_FPDK_DKGX = "/fpdk/bdkgx/gxInvoices";

    // 污点进项发票-根据须抵扣勾选
    public static final String REQUEST_PATH_FPDK_CUSTOM_DKGX = "/fpdk/customBill/dkgx";
    // 污点进项发票-根据不须抵扣勾选
    public static final String REQUEST_PATH_NOT_FPDK_CUSTOM_DKGX = "/fpdk/customBill/bdkgx";

    // 发票拥管请求路径-待确认勾选统计查询
    public static final String REQUEST_PATH_FPDK_DKTJCX = "/fpdk/dkgx/dqtjcx";

    // 发票拥管请求路径-查询未确认的勾选统计
    public static final String REQUEST_PATH_FPDK_WKTJCX = "/fpdk/dkgx/wqtjcx";

    // 发票拥管请求路径-生成抵扣统计报表
    public static final String REQUEST_PATH_FPDK_SCDKTJBB = "/fpdk/dkgx/scdktjbb";

    // 发票拥管请求路径-取消抵扣统计报表
    public static final String REQUEST_PATH_FPDK_QXDKTJBB = "/fpdk/dkgx/qxdktjbb";

    // 发票拥管请求路径-确认勾选
    public static final String REQUEST_PATH_FPDK_GXCONFIRM = "/fpdk/dkgx/gxConfirm";

    // 发票拥管请求路径--进项发票全量下载--查询
    public static final String REQUEST_PATH_FPDK_INPUT_DOWNLOAD_QUERY = "/fpdk/queryFullInvoices";

    // 抵扣发票全量下载--查询 即税款属期污点发票查询
    public static final String REQUEST_PATH_FPDK_CUSTOM_DOWNLOAD_QUERY = "/fpdk/customBill/queryFull";
    // 发票拥管请求路径-勾选提示性发票
    public static final String REQUEST_PATH_FPDK_TSGX = "/fpdk/tsgx/gxInvoices";

    // 发票拥管请求路径-查询提示性发票
    public static final String REQUEST_PATH_FPDK_TSGX_QUERYTSYTB = "/fpdk/tsgx/querytsytb";

    // 发票拥管请求路径-提示性发票风险确认
    public static final String REQUEST_PATH_FPDK_TSGX_TSYTCOMFIRM = "/fpdk/tsgx/tsytComfirm";

    // 发票拥管请求路径-查询提示性发票台账
    public static final String REQUEST_PATH_FPDK_TSGX_QUERYINVOICES = "/fpdk/tsgx/queryInvoices";

    // 发票拥管请求路径-已勾选进项发票查询
    public static final String REQUEST_PATH_FPDK_TSGX_YGXINVOICES = "/fpdk/tsyt/ygxInvoices";

    // 发票拥管请求路径-修改抵扣模式
    public static final String REQUEST_PATH_FPDK_CHANGE_TAXPERIOD = "/fpdk/taxPeriod";
    
   //  检查通知状态接口
    public static final String REQUEST_PATH_FPDK_LOGIN_STATUS = "/fpdk/etax/login/status";

    // 证书版消息类型
    public static final String MSG_FPDK_CERT_GET_TAX_PERIOD = "fpdk_getTaxPeriod";

    /**
     * The nine certificate keys from MSG_FPDK_CERT_GET_TAX_PERIOD through
     * MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY get event codes "1" to "9" in declaration order and
     * URLs under /m3/bill/firmament/img/holytax. This one maps to .../holytax/invoices/query and
     * code "2".
     */
    public static final String MSG_FPDK_CERT_QUERY_INVOICES = "fpdk_queryInvoices";

    /**
     * Code "3", URL .../holytax/statistics/query. The create, cancel and confirm keys that follow
     * map to sibling paths ending in create, cancel and confirm, with codes "4", "5" and "6".
     */
    public static final String MSG_FPDK_CERT_GET_STATISTIC_TABLE = "fpdk_getStatisticTable";

    public static final String MSG_FPDK_CERT_CREATE_STATISTIC_TABLE = "fpdk_createStatisticTable";

    public static final String MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE = "fpdk_cancelStatisticTable";

    public static final String MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE = "fpdk_confirmStatisticTable";

    /**
     * Callers pass the value "fpdk_selectInvoices". It maps to .../holytax/invoices/gx and event
     * code "7".
     */
    public static final String MSG_FPDK_CERT_SELECT_IINVOICES = "fpdk_selectInvoices";

    /**
     * Apply and query form a pair with codes "8" and "9". Their URLs differ only in the final
     * segment: .../download/invoices/apply and .../download/invoices/query.
     */
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY = "fpdk_downloadInvoicesApply";

    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY = "fpdk_downloadInvoicesQuery";

    /**
     * The two drawback keys have URL entries under /m6/bill/sync/invoices/drawback but no event
     * code, so getEventType returns null for them.
     */
    public static final String MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY = "fpdk_drawbackStatisticQuery";
    
    public static final String MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC = "fpdk_drawbackConfirmStatistic";


    /** 下载黑名单 */
    public static final String MSG_BLACK_LIST_DOWNLOAD = "download_blackList";
    /** M3票据验真 */
    public static final String MSG_CHECK = "aws_check";
    /** M3识别 */
    public static final String MSG_RECOGNITION = "msg_recognition";
    /** 纯OCR识别 */
    public static final String PURE_RECOGNITION = "pure_recognition";
    /** 地点黄页映射 */
    public static final String MSG_PLACEMAP = "msg_placemap";

    /** 获取钉钉LinkKey */
    public static final String MSG_GET_LINK_KEY = "get_link_key";
    /** 无userKey发起查验 */
    public static final String MSG_GET_USER_KEY = "get_user_key";
    /** 二维码生成 */
    public static final String MSG_QR_CODE = "get_qrcode";
    /** 获取urlscheme */
    public static final String MSG_URL_SCHEME = "get_url_scheme";
    /** 发票查验结果查询 */
    public static final String MSG_QUERY_INVOICE = "query_invoice";
    /** 蓝字发票查验 */
    public static final String MSG_BLOCK_CHAIN_CHECK = "block_chain_check";

    /** 输入领票码/NFC领票码获取授权页面 */
    public static final String MSG_YUNPIAO_VALIDATE_CODE = "yunpiao_validatecode";

    /** 公网持续轮询，直到NFC获取发票完成 */
    public static final String MSG_YUNPIAO_AUTHORIZATION = "yunpiao_authorization";

    /** 结果查询 */
    public static final String MSG_YUNPIAO_QUERY_INVOICE = "yunpiao_query_invoice";

    /** 配置邮箱标签 */
    /** 发送验证码 */
    public static final String SEND_VERIFY_CODE = "send_verify_code";
    /** 绑定邮箱 */
    public static final String BIND_MAIL = "bind_mail";
    /** 获取已绑定的邮箱 */
    public static final String MYMAIL_LIST = "mymail_list";
    /** 解绑邮箱 */
    public static final String UNBAND_MAIL = "unbind_mail";
    /** 获取任务信息 */
    public static final String MAIL_TASK = "mail_task";
    /** 重试任务 */
    public static final String MAIL_RETRYTASK = "mail_retrytask";
    /** 删除任务 */
    public static final String MAIL_DELTASK = "mail_deltask";
    /** 创建发票全票面PDF */
    public static final String MSG_CREATE_INVOICE_PDF = "create_invoice_pdf";

    /** 归集协同任务确认 */
    public static final String MSG_COLLECT_CONFIRM = "msg_collect_confirm";
    /** 归集协同任务查询 */
    public static final String MSG_TASK_LIST = "msg_task_list";
    /** 归集协同任务重试 */
    public static final String MSG_TASK_RETRY = "msg_task_retry";
    /** 删除归集协同任务 */
    public static final String MSG_TASK_DEL = "msg_task_del";

    /** 发票报销接口 */
    /* 查询报销attachmentId */
    public static final String MSG_QUERY_SERIALNO = "msg_query_serial";
    /* 获取发票 */
    public static final String MSG_POLLING = "msg_polling";
    /* 查询用户票夹识别结果并报销 */
    public static final String MSG_RECEIPT = "msg_receipt";
    /* 提交结果结论 */
    public static final String MSG_STATUS_UPDATE = "msg_status_update";
    /** 根据报销单ID查询发票信息/KD 数据源 */
    public static final String MSG_GET_INVOICE_BY_EXPENSE = "msg_getInvoiceByExpense";
    /** 根据报销单ID查询发票信息/AWS 数据源 */
    public static final String MSG_GET_INVOICE_BY_EXPENSE_ID = "msg_getInvoiceByExpense_id";

    /** 合同识别 */
    public static final String MSG_CONTRACT = "msg_contract";
    /** 税盘消息对接 */
    public static final String MSG_SHUIPAN = "msg_shuipan";
    /* 数电票数据解析图片事件上报 */
    public static final String EVENT_TYPE_URL = "/m3/bill/firmament/img/handle";

    /* 数电票全量下载全局push地址 */
    public static final String ALL_E_INVOICE_URL = "/bill-websocket/v2/invoicewebsocket/push";

    /** 抵扣查验 */
    /* 进项发票抵扣查验申请 */
    public static final String MSG_ETAX_DUDUCT_APPLY = "msg_etax_duduct_apply";
    /* 进项发票抵扣查验结果查询 */
    public static final String MSG_ETAX_DUDUCT_QUERY = "msg_etax_duduct_query";
    /* 海关缴款书抵扣查验申请 */
    public static final String MSG_ETAX_CUSTOMS_DUDUCT_APPLY = "msg_etax_customs_duduct_apply";
    /* 海关缴款书抵扣查验结果查询 */
    public static final String MSG_ETAX_CUSTOMS_DUDUCT_QUERY = "msg_etax_customs_duduct_query";
    /* 代扣代缴凭证抵扣查验申请 */
    public static final String MSG_ETAX_WITHHOLDING_DUDUCT_APPLY = "msg_etax_withholding_duduct_apply";
    /* 代扣代缴凭证抵扣查验结果查询 */
    public static final String MSG_ETAX_WITHHOLDING_DUDUCT_QUERY = "msg_etax_withholding_duduct_query";
    /** 税务公众号 */
    // 税务公众号获取ticket
    public static final String WX_CARD_URL = "/m4-web/thirdApp/wap/getTicket";

    /** 出口退税抵扣导入 工具 */
    /* 备案中心票据备案 */
    public static final String MSG_NEW_FPRZ_RECORDED_COMMIT = "msg_new_fprz_recorded_commit";
    /**
     * Apply and query keys come in pairs from here on. Each _QUERY key maps to the same /etax-bill
     * path as its apply key, with the last segment apply replaced by query, e.g.
     * .../entry/mark/submit/apply and .../entry/mark/submit/query. None of these pairs has an
     * event code.
     */
    public static final String MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY = "msg_new_fprz_recorded_commit_query";

    /* 农产品发票头数信息下载申请 */
    public static final String MSG_NEW_AGRIC_INVOICE_DOWN_APPLY = "msg_new_agric_invoice_down_apply";
    /**
     * Maps to /etax-bill/farm-product/invoice/header/query, the partner of the header/apply path
     * of the key above.
     */
    public static final String MSG_NEW_AGRIC_INVOICE_DOWN_QUERY = "msg_new_agric_invoice_down_query";
    /* 农产品发票经办处理接口 */
    public static final String MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY = "msg_new_agric_invoice_handle_apply";
    /**
     * Partner of the handle apply key; both sit under /etax-bill/farm-product/invoice/check.
     */
    public static final String MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY = "msg_new_agric_invoice_handle_query";

    /* 数电全量批量查询税源 */
    public static final String BATCH_QUERY_INPUT_ASYNC_TASK = "batch_query_input_async_task";
    /* 数电进销台账下载 */
    public static final String MSG_NEW_FPRZ_RECORDED_UPDATE = "msg_new_fprz_recorded_update";
    /**
     * The update pair maps to .../entry/mark/update/apply and .../update/query, next to the submit
     * pair under the same /etax-bill/invoice/entry/mark prefix.
     */
    public static final String MSG_NEW_FPRZ_RECORDED_UPDATE_QUERY = "msg_new_fprz_recorded_update_query";
    /* 纸质发票头数筛查 */
    public static final String MSG_NEW_HEADER_DOWN_UNCONFIRMED = "msg_new_header_down_unconfirmed";
    /**
     * Header screening uses four keys per document kind: unconfirmed and confirmed, each with
     * apply and query. For invoices they map under /etax-bill/invoice/unconfirmed/header and
     * /etax-bill/invoice/confirmed/header.
     */
    public static final String MSG_NEW_HEADER_DOWN_UNCONFIRMED_QUERY = "msg_new_header_down_unconfirmed_query";
    public static final String MSG_NEW_HEADER_DOWN_CONFIRMED = "msg_new_header_down_confirmed";
    public static final String MSG_NEW_HEADER_DOWN_CONFIRMED_QUERY = "msg_new_header_down_confirmed_query";
    /* 海关缴款书头数筛查 */
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED = "msg_new_customs_header_down_unconfirmed";
    /**
     * Customs variant of the same four-key pattern, mapped under
     * /etax-bill/customs/unconfirmed/header and /etax-bill/customs/confirmed/header.
     */
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED_QUERY = "msg_new_customs_header_down_unconfirmed_query";
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED = "msg_new_customs_header_down_confirmed";
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED_QUERY = "msg_new_customs_header_down_confirmed_query";
    /* 代扣代缴头数筛查 */
    public static final String MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED = "msg_new_withholding_header_unconfirmed";
    /**
     * Withholding variant of the four-key pattern, mapped under
     * /etax-bill/withhold/voucher/unconfirmed/header and .../confirmed/header.
     */
    public static final String MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED_QUERY = "msg_new_withholding_header_unconfirmed_query";
    public static final String MSG_NEW_WITHHOLDING_HEADER_CONFIRMED = "msg_new_withholding_header_confirmed";
    public static final String MSG_NEW_WITHHOLDING_HEADER_CONFIRMED_QUERY = "msg_new_withholding_header_confirmed_query";
    /* 发票全量下载 */
    public static final String MSG_NEW_ETAX_INVOICE_FULL_APPLY = "new_etax_invoice_full_apply";
    /**
     * Maps to /etax-bill/invoice/full/query. The customs pair below uses /etax-bill/customs/full
     * with the same apply and query endings.
     */
    public static final String MSG_NEW_ETAX_INVOICE_FULL_QUERY = "new_etax_invoice_full_query";
    /* 海关缴款书全量下载 */
    public static final String MSG_NEW_ETAX_CUSTOMS_FULL_APPLY = "new_etax_customs_full_apply";
    public static final String MSG_NEW_ETAX_CUSTOMS_FULL_QUERY = "new_etax_customs_full_query";
    /* 数电发票文件批量下载 */
    public static final String MSG_NEW_ETAX_ELE_FILEDOWN_APPLY = "new_etax_ele_filedown_apply";
    /**
     * Maps to /etax-bill/invoice/file/download/query, the partner of the file/download/apply path.
     */
    public static final String MSG_NEW_ETAX_ELE_FILEDOWN_QUERY = "new_etax_ele_filedown_query";
    /* 批量放弃尚未执行的任务 */
    public static final String MSG_NEW_ETAX_DISCARD_TASKS = "new_etax_discard_tasks";
    /* 微信端发票查询 */
    public static final String MSG_SYNC_WECHATINVOICE = "syncWechatInvoices";

    /**
     * Its URL keeps a fixed keyPrefix query parameter inside the stored string, so getUrl returns
     * path and query together. A caller adding parameters has to join them with & rather than ?.
     */
    public static final String MSG_GENERATE_SNAPSHOTS = "msg_generate_snapshots";

    /**
     * Looks up the relative URL for a message-type value in URL_MAP. An unknown type, or null,
     * gives null because no null key is ever stored, so callers must handle a missing route.
     * Example: getUrl("aws_check") returns "/m3/bill/firmament/img/invoice/check".
     */
    public static String getUrl(String type) {
        return URL_MAP.get(type);
    }

    /**
     * Returns the event code string for a message type, e.g. getEventType("msg_recognition") gives
     * "10". Types without a code, including many URL keys such as MSG_NEW_FPDK_LOGIN, return null.
     */
    public static String getEventType(String type) {
        return EVENTTYPE_MAP.get(type);
    }

    /** 埋点 */
    private final static Map<String, String> EVENTTYPE_MAP = new HashMap<>();

    /**
     * Blank final: Java requires the second static block to assign it exactly once. The reference
     * cannot change afterwards, but the HashMap it holds is still mutable.
     */
    private final static Map<String, String> URL_MAP;

    static {
        // EVENTTYPE_MAP is initialized at its declaration, which comes before this block in the
        // source, and static initializers run in textual order, so the map exists when these puts
        // run. Keys are the string values, so if two constants ever held the same value, the later
        // put would overwrite the earlier code.
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_GET_TAX_PERIOD, "1");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_QUERY_INVOICES, "2");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_GET_STATISTIC_TABLE, "3");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_CREATE_STATISTIC_TABLE, "4");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE, "5");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE, "6");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_SELECT_IINVOICES, "7");
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY, "8");
        // Codes "1" through "9" follow the declaration order of the nine certificate keys. The
        // codes for the remaining keys start at "10".
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY, "9");
        /** M3识别 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_RECOGNITION, "10");
        /** M3票据验真 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_CHECK, "11");
        /** 地点黄页 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_PLACEMAP, "12");
        /** 下载黑名单 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_BLACK_LIST_DOWNLOAD, "13");
        /** 获取钉钉LinkKey */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_GET_LINK_KEY, "14");
        /** 无userKey发起查验 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_GET_USER_KEY, "15");
        /** 二维码生成 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_QR_CODE, "16");
        /** 获取除蓝字发票二维码外的发票流水号 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_QUERY_INVOICE, "17");
        /** 蓝字发票查验 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_BLOCK_CHAIN_CHECK, "18");
        /* 输入领票码/NFC领票码获取授权页面 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_YUNPIAO_VALIDATE_CODE, "19");
        /* 公网持续轮询，直到NFC获取发票完成 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_YUNPIAO_AUTHORIZATION, "20");
        /* 商户号查询发票 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_YUNPIAO_QUERY_INVOICE, "21");

        /** 发送验证码 */
        EVENTTYPE_MAP.put(AwsFpyConstant.SEND_VERIFY_CODE, "22");
        /** 绑定邮箱 */
        EVENTTYPE_MAP.put(AwsFpyConstant.BIND_MAIL, "23");
        /** 获取已绑定的邮箱 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MYMAIL_LIST, "24");
        /** 解绑邮箱 */
        EVENTTYPE_MAP.put(AwsFpyConstant.UNBAND_MAIL, "25");
        /** 获取任务信息 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MAIL_TASK, "26");
        /** 重试任务 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MAIL_RETRYTASK, "27");
        /** 删除任务 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MAIL_DELTASK, "28");
        /** 创建发票全票面PDF */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_CREATE_INVOICE_PDF, "29");
        /** 归集协同任务确认 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_COLLECT_CONFIRM, "30");
        /** 归集协同任务查询 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_TASK_LIST, "31");
        /** 归集协同任务重试 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_TASK_RETRY, "32");
        /** 删除归集协同任务 */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_TASK_DEL, "33");

        /** 发票报销接口 */
        /* 查询报销attachmentId */
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_QUERY_SERIALNO, "34");

        /** 纯OCR识别 */
        EVENTTYPE_MAP.put(AwsFpyConstant.PURE_RECOGNITION, "35");

        EVENTTYPE_MAP.put(AwsFpyConstant.PURE_RECOGNITION, "35");

        // MSG_GET_TENANT is declared first in the class but receives the last code here, "37".
        EVENTTYPE_MAP.put(AwsFpyConstant.MSG_GET_TENANT, "37");

    }

    static {
        // Double-brace initialization: an anonymous HashMap subclass whose instance initializer
        // calls put, so the map is filled before the reference is assigned to URL_MAP. Every
        // stored value begins with a slash and carries no scheme or host, so each is relative.
        URL_MAP = new HashMap<String, String>() {
            // HashMap is Serializable, so the anonymous subclass is a new serializable class; this
            // gives it a fixed serialization id.
            private static final long serialVersionUID = 1L;

            {
                // This first group maps the older fpdk_ keys under /fpdk-gov with no query string.
                // The new_fpdk_ keys further down reuse several of the same paths with
                // ?fpdk_type=4 appended, e.g. /fpdk-gov/fpdk/firstLogin becomes
                // /fpdk-gov/fpdk/firstLogin?fpdk_type=4 for MSG_NEW_FPDK_LOGIN.
                put(AwsFpyConstant.MSG_FPDK_FIRST_LOGIN, "/fpdk-gov/fpdk/firstLogin");
                // MSG_FPDK_SECOND_LOGIN has no new_ counterpart in this map.
                put(AwsFpyConstant.MSG_FPDK_SECOND_LOGIN, "/fpdk-gov/fpdk/secondLogin");
                put(AwsFpyConstant.MSG_FPDK_DKTJCX, "/fpdk-gov/fpdk/dkgx/dqtjcx");
                put(AwsFpyConstant.MSG_FPDK_WKTJCX, "/fpdk-gov/fpdk/dkgx/wqtjcx");
                put(AwsFpyConstant.MSG_FPDK_DKGX, "/fpdk-gov/fpdk/dkgx/gxInvoices");
                put(AwsFpyConstant.MSG_FPDK_BDKGX, "/fpdk-gov/fpdk/bdkgx/gxInvoices");
                put(AwsFpyConstant.MSG_FPDK_SCDKTJBB, "/fpdk-gov/fpdk/dkgx/scdktjbb");
                put(AwsFpyConstant.MSG_FPDK_QXDKTJBB, "/fpdk-gov/fpdk/dkgx/qxdktjbb");
                put(AwsFpyConstant.MSG_FPDK_QUERYINVOICE, "/fpdk-gov/fpdk/queryInvoice");
                put(AwsFpyConstant.MSG_FPDK_GXCONFIRM, "/fpdk-gov/fpdk/dkgx/gxConfirm");
                // The WeChat sync key sits among the fpdk entries but routes to
                // /m6/bill/invoice/queryInvoiceByPhone. Its value "syncWechatInvoices" is what
                // callers must pass.
                put(AwsFpyConstant.MSG_SYNC_WECHATINVOICE, "/m6/bill/invoice/queryInvoiceByPhone");
                // 证书版
                put(AwsFpyConstant.MSG_FPDK_CERT_GET_TAX_PERIOD, "/m3/bill/firmament/img/holytax/period/query");
                put(AwsFpyConstant.MSG_FPDK_CERT_QUERY_INVOICES, "/m3/bill/firmament/img/holytax/invoices/query");
                put(AwsFpyConstant.MSG_FPDK_CERT_GET_STATISTIC_TABLE,
                        "/m3/bill/firmament/img/holytax/statistics/query");
                put(AwsFpyConstant.MSG_FPDK_CERT_CREATE_STATISTIC_TABLE,
                        "/m3/bill/firmament/img/holytax/statistics/create");
                put(AwsFpyConstant.MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE,
                        "/m3/bill/firmament/img/holytax/statistics/cancel");
                put(AwsFpyConstant.MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE,
                        "/m3/bill/firmament/img/holytax/statistics/confirm");
                put(AwsFpyConstant.MSG_FPDK_CERT_SELECT_IINVOICES,
                        "/m3/bill/firmament/img/holytax/invoices/gx");
                put(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY,
                        "/m3/bill/firmament/img/holytax/download/invoices/apply");
                put(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY,
                        "/m3/bill/firmament/img/holytax/download/invoices/query");
                // 识别图片 票据验真 地点黄页 下载黑名单
                put(AwsFpyConstant.MSG_RECOGNITION, "/m3/bill/firmament/img/invoice/recognition/check");
                // Looked up by "aws_check", the value of MSG_CHECK, not by the constant name.
                put(AwsFpyConstant.MSG_CHECK, "/m3/bill/firmament/img/invoice/check");
                put(AwsFpyConstant.MSG_PLACEMAP, "/m3/bill/firmament/img/invoice/place/query");
                put(AwsFpyConstant.MSG_BLACK_LIST_DOWNLOAD, "/m3/bill/firmament/img/invoice/blackList/query");
                // 钉钉
                put(AwsFpyConstant.MSG_GET_LINK_KEY, "/m4/fpzs/getLinkKey");
                // Four keys map under /m4/fpzs. MSG_URL_SCHEME, two lines down, has a URL but no
                // event code, unlike MSG_GET_LINK_KEY, MSG_GET_USER_KEY and MSG_QR_CODE.
                put(AwsFpyConstant.MSG_GET_USER_KEY, "/m4/fpzs/getUserKey");
                put(AwsFpyConstant.MSG_QR_CODE, "/m4/fpzs/expense/mini/program/qrcode");
                put(AwsFpyConstant.MSG_URL_SCHEME, "/m4/fpzs/expense/mini/program/url/scheme");
                // 生成PDF快照
                put(AwsFpyConstant.MSG_GENERATE_SNAPSHOTS,
                        "/m5/bill/cosmic/invoice/analysis/pdf-snapshots/generate?keyPrefix=riminv");

                // 查验除蓝字外的其它票
                put(AwsFpyConstant.MSG_QUERY_INVOICE, "/m6/bill/invoice/query/v2");

                // 自动识别任务轮询
                put(AwsFpyConstant.MSG_POLLING, "/polling/fpzs/invoice/data/v2");
                // 自动识别-获客-接收发票
                put(AwsFpyConstant.MSG_RECEIPT, "/polling/fpzs/portal/receipt");
                // 自动识别-状态更新
                put(AwsFpyConstant.MSG_STATUS_UPDATE, "/m4/bill/fpzs/expense/status/update");
                // 根据报销ID查询发票 /m4 代表kd 数据源
                put(AwsFpyConstant.MSG_GET_INVOICE_BY_EXPENSE, "/m4/bill/expense/message/query/expenseId/thirdparty");
                // 根据报销ID查询发票 /m6 代表AWS 数据源
                put(AwsFpyConstant.MSG_GET_INVOICE_BY_EXPENSE_ID,
                        "/m6/bill/expense/message/query/expenseId/thirdparty");
                // 出口退税抵扣导入
                // 首次登录
                put(AwsFpyConstant.MSG_NEW_FPDK_LOGIN, "/fpdk-gov/fpdk/firstLogin?fpdk_type=4");
                // 已勾选
                put(AwsFpyConstant.MSG_NEW_FPDK_DKTJCX, "/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4");
                // From here the new_ keys mirror the /fpdk-gov paths of the older group, each with
                // ?fpdk_type=4 fixed in the stored string.
                put(AwsFpyConstant.MSG_NEW_FPDK_WKTJCX, "/fpdk-gov/fpdk/dkgx/wqtjcx?fpdk_type=4");
                put(AwsFpyConstant.MSG_NEW_FPDK_DKGX, "/fpdk-gov/fpdk/dkgx/gxInvoices?fpdk_type=4");
                put(AwsFpyConstant.MSG_NEW_NOT_FPDK_DKGX, "/fpdk-gov/fpdk/bdkgx/gxInvoices?fpdk_type=4");
                put(AwsFpyConstant.MSG_NEW_FPDK_SCDKTJBB, "/fpdk-gov/fpdk/dkgx/scdktjbb?fpdk_type=4");
                put(AwsFpyConstant.MSG_NEW_FPDK_QXDKTJBB, "/fpdk-gov/fpdk/dkgx/qxdktjbb?fpdk_type=4");
                put(AwsFpyConstant.MSG_NEW_FPDK_GXCONFIRM, "/fpdk-gov/fpdk/dkgx/gxConfirm?fpdk_type=4");
                put(AwsFpyConstant.MSG_NEW_FPDK_QUERYINVOICE, "/fpdk-gov/fpdk/queryinvoice?fpdk_type=4");
                // Same path as REQUEST_PATH_GET_TAX_PERIOD, with the /fpdk-gov prefix and the
                // fpdk_type query added.
                put(AwsFpyConstant.MSG_NEW_FPDK_GET_TAX_PERIOD, "/fpdk-gov/fpdk/getSkssq?fpdk_type=4");
                // Maps to queryFullInvoices, which matches REQUEST_PATH_FPDK_INPUT_DOWNLOAD_QUERY
                // once the /fpdk-gov prefix is added.
                put(AwsFpyConstant.MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY,
                        "/fpdk-gov/fpdk/queryFullInvoices?fpdk_type=4");
                // 根据须抵扣的污点文件勾选
                put(AwsFpyConstant.MSG_NEW_FPDK_CUSTOM_DKGX, "/fpdk-gov/fpdk/customBill/dkgx?fpdk_type=4");
                // The custom-bill pair differs only in dkgx versus bdkgx under
                // /fpdk-gov/fpdk/customBill. Once prefixed, these match
                // REQUEST_PATH_FPDK_CUSTOM_DKGX and REQUEST_PATH_NOT_FPDK_CUSTOM_DKGX.
                put(AwsFpyConstant.MSG_NEW_NOT_FPDK_CUSTOM_DKGX, "/fpdk-gov/fpdk/customBill/bdkgx?fpdk_type=4");
                // Tax-period queries go to /fpdk/query/ygxInvoices and /fpdk/query/ygxCustomBill
                // under /fpdk-gov. These are the prefixed forms of
                // REQUEST_PATH_TEXPERIOD_QUERYINVOICE and
                // REQUEST_PATH_QUERY_TEXPERIOD_CUSTOM_INVOICE.
                put(AwsFpyConstant.MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE,
                        "/fpdk-gov/fpdk/query/ygxInvoices?fpdk_type=4");
                put(AwsFpyConstant.MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE,
                        "/fpdk-gov/fpdk/query/ygxCustomBill?fpdk_type=4");
                // Prefixed form of REQUEST_PATH_QUERY_CUSTOM_INVOICES, /fpdk/customBill/query.
                put(AwsFpyConstant.MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE,
                        "/fpdk-gov/fpdk/customBill/query?fpdk_type=4");

                // 合同识别
                put(AwsFpyConstant.MSG_CONTRACT, "/m3/bill/firmament/img/contract-recognition");

                // 数电票统计查询
                put(AwsFpyConstant.MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY, "/m6/bill/sync/invoices/drawback/query");
                // 数电票统计确认
                put(AwsFpyConstant.MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC, "/m6/bill/sync/invoices/drawback/confirm");

                // 税盘
                put(AwsFpyConstant.MSG_SHUIPAN, "/bill-websocket/invoicewebsocket/push?fpdk_type=1");
                // XBRL参数解析
                put(AwsFpyConstant.MSG_XBRL_ANALYSIS, "/m3/bill/unencrypted/xbrl/extract-check");

                // The four digital-invoice download keys route through /bill-websocket with
                // fpdk_type=4. The MSG_SHUIPAN entry above uses the same prefix with fpdk_type=1.
                put(AwsFpyConstant.MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_APPLY,
                        "/bill-websocket/digitalInvoice/input/download/apply?fpdk_type=4");

                put(AwsFpyConstant.MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_QUERY,
                        "/bill-websocket/digitalInvoice/input/download/query?fpdk_type=4");

                // Full-download apply/query pair; the query path differs from the apply path only
                // in the segment before the query string.
                put(AwsFpyConstant.MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY,
                        "/bill-websocket/digitalInvoice/apply?fpdk_type=4");

                put(AwsFpyConstant.MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY,
                        "/bill-websocket/digitalInvoice/query?fpdk_type=4");
                // 抵扣查验
                put(AwsFpyConstant.MSG_ETAX_DUDUCT_APPLY, "/etax-bill/invoice/deduction/check/apply");
                // The deduction-check keys form three apply/query pairs under /etax-bill, with
                // invoice, customs and withhold/voucher paths. None of them has an event code.
                put(AwsFpyConstant.MSG_ETAX_DUDUCT_QUERY, "/etax-bill/invoice/deduction/check/query");
                put(AwsFpyConstant.MSG_ETAX_CUSTOMS_DUDUCT_APPLY, "/etax-bill/customs/deduction/check/apply");
                put(AwsFpyConstant.MSG_ETAX_CUSTOMS_DUDUCT_QUERY, "/etax-bill/customs/deduction/check/query");
                put(AwsFpyConstant.MSG_ETAX_WITHHOLDING_DUDUCT_APPLY,
                        "/etax-bill/withhold/voucher/deduction/check/apply");
                put(AwsFpyConstant.MSG_ETAX_WITHHOLDING_DUDUCT_QUERY,
                        "/etax-bill/withhold/voucher/deduction/check/query");
                // 识别海外发票
                put(AwsFpyConstant.MSG_OVERSEA_INVOICE_RECOGNITION,
                        "/ai/knowledge/nlpService/overseaInvoice/extraction");
                // 出口退税抵扣导入 工具
                put(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_COMMIT, "/etax-bill/invoice/entry/mark/submit/apply");
                // The entry-mark submit pair; the apply and query paths differ only in the final
                // segment.
                put(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY, "/etax-bill/invoice/entry/mark/submit/query");

                put(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_UPDATE, "/etax-bill/invoice/entry/mark/update/apply");
                put(AwsFpyConstant.MSG_NEW_FPRZ_RECORDED_UPDATE_QUERY,
                        "/etax-bill/invoice/entry/mark/update/query");

                // Farm-product invoice keys map under /etax-bill/farm-product/invoice, with header
                // for the download pair and check for the handle pair.
                put(AwsFpyConstant.MSG_NEW_AGRIC_INVOICE_DOWN_APPLY,
                        "/etax-bill/farm-product/invoice/header/apply");
                put(AwsFpyConstant.MSG_NEW_AGRIC_INVOICE_DOWN_QUERY,
                        "/etax-bill/farm-product/invoice/header/query");

                put(AwsFpyConstant.MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY,
                        "/etax-bill/farm-product/invoice/check/apply");
                put(AwsFpyConstant.MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY,
                        "/etax-bill/farm-product/invoice/check/query");

                put(AwsFpyConstant.MSG_NEW_HEADER_DOWN_UNCONFIRMED,
                        "/etax-bill/invoice/unconfirmed/header/apply");
                put(AwsFpyConstant.MSG_NEW_HEADER_DOWN_UNCONFIRMED_QUERY,
                        "/etax-bill/invoice/unconfirmed/header/query");

                put(AwsFpyConstant.MSG_NEW_HEADER_DOWN_CONFIRMED, "/etax-bill/invoice/confirmed/header/apply");
                put(AwsFpyConstant.MSG_NEW_HEADER_DOWN_CONFIRMED_QUERY,
                        "/etax-bill/invoice/confirmed/header/query");

                put(AwsFpyConstant.MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED,
                        "/etax-bill/customs/unconfirmed/header/apply");
                put(AwsFpyConstant.MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED_QUERY,
                        "/etax-bill/customs/unconfirmed/header/query");

                put(AwsFpyConstant.MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED,
                        "/etax-bill/customs/confirmed/header/apply");
                put(AwsFpyConstant.MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED_QUERY,
                        "/etax-bill/customs/confirmed/header/query");

                // The full-download pairs for invoices and customs share the same shape, ending in
                // /full/apply and /full/query.
                put(AwsFpyConstant.MSG_NEW_ETAX_INVOICE_FULL_APPLY, "/etax-bill/invoice/full/apply");
                put(AwsFpyConstant.MSG_NEW_ETAX_INVOICE_FULL_QUERY, "/etax-bill/invoice/full/query");

                put(AwsFpyConstant.MSG_NEW_ETAX_CUSTOMS_FULL_APPLY, "/etax-bill/customs/full/apply");
                put(AwsFpyConstant.MSG_NEW_ETAX_CUSTOMS_FULL_QUERY, "/etax-bill/customs/full/query");

                // File download pair under /etax-bill/invoice/file/download. These are separate
                // from the /bill-websocket input download keys that carry fpdk_type=4.
                put(AwsFpyConstant.MSG_NEW_ETAX_ELE_FILEDOWN_APPLY,
                        "/etax-bill/invoice/file/download/apply");
                put(AwsFpyConstant.MSG_NEW_ETAX_ELE_FILEDOWN_QUERY,
                        "/etax-bill/invoice/file/download/query");

                put(AwsFpyConstant.MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED,
                        "/etax-bill/withhold/voucher/unconfirmed/header/apply");
                put(AwsFpyConstant.MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED_QUERY,
                        "/etax-bill/withhold/voucher/unconfirmed/header/query");

                put(AwsFpyConstant.MSG_NEW_WITHHOLDING_HEADER_CONFIRMED,
                        "/etax-bill/withhold/voucher/confirmed/header/apply");
                put(AwsFpyConstant.MSG_NEW_WITHHOLDING_HEADER_CONFIRMED_QUERY,
                        "/etax-bill/withhold/voucher/confirmed/header/query");

                // The discard and batch-status keys both map under /etax-bill/fpdk, and neither
                // has an apply/query partner in this map.
                put(AwsFpyConstant.MSG_NEW_ETAX_DISCARD_TASKS, "/etax-bill/fpdk/discard/tasks");
                // Its key value is "batch_query_input_async_task". This is the last put, so the
                // map is complete when the instance initializer returns and the reference is
                // assigned to URL_MAP.
                put(AwsFpyConstant.BATCH_QUERY_INPUT_ASYNC_TASK, "/etax-bill/fpdk/input/query/tasks/status");
            }
        };
    }

}
