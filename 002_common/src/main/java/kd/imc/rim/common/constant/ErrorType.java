/*
 * Enumerates result codes paired with messages for the invoice-receiving functions. Each constant
 * carries a string code and a bridge that yields its message through getName. No lookup from code
 * to constant is defined here, so callers compare getCode values themselves.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum ErrorType {
    /**
     * Codes are strings of different lengths, such as "0000", "99711" and "69101", so compare them
     * as text. Parsing them as numbers would make "0201" equal to "201" and lose the leading zero.
     */
    SUCCESS("0000", new MultiLangEnumBridge("成功", "ErrorType_0", "imc-rim-common")), FAIL("9999", new MultiLangEnumBridge("失败", "ErrorType_1", "imc-rim-common")),

    PARAM_NULL("2001", new MultiLangEnumBridge("参数为空", "ErrorType_2", "imc-rim-common")), PARAM_ERROR("2002", new MultiLangEnumBridge("参数错误", "ErrorType_3", "imc-rim-common")),

    ALL_REPEAT("3002", new MultiLangEnumBridge("全部重复报销", "ErrorType_4", "imc-rim-common")),

    PART_REPEAT("3003", new MultiLangEnumBridge("部分重复报销", "ErrorType_5", "imc-rim-common")),

    NO_ACCESS("3004", new MultiLangEnumBridge("当前组织没有发票云收票特性分组许可，请联系管理员", "ErrorType_6", "imc-rim-common")),

    TAX_NO_NULL("0201", new MultiLangEnumBridge("当前组织未配置税号，请在发票云-基础资料-企业管理中配置", "ErrorType_7", "imc-rim-common")),

    NEED_LOGIN("99711", new MultiLangEnumBridge("需要手工登录", "ErrorType_8", "imc-rim-common")),

    ALl_E_LOGIN_FAIL("99712", new MultiLangEnumBridge("登录失败", "ErrorType_9", "imc-rim-common")),

    ALL_E_CLIENT_SHUTDOWN("1000", new MultiLangEnumBridge("发票智慧管家客户端未启动，请启动客户端", "ErrorType_10", "imc-rim-common")),

    ALL_E_TOKEN_FAIL("1300", new MultiLangEnumBridge("token已经失效", "ErrorType_11", "imc-rim-common")),

    TAXNO_NULL("3201", new MultiLangEnumBridge("税号为空", "ErrorType_20", "imc-rim-common")),

    DKTYPE_NULL("3202", new MultiLangEnumBridge("税号对应的收票通道为空", "ErrorType_21", "imc-rim-common")),

    STATUS_HANDLING("6910", new MultiLangEnumBridge("异步任务处理中，请稍后再查询", "ErrorType_12", "imc-rim-common")),

    HANDLE_TIMEOUT("69101", new MultiLangEnumBridge("乐企超期未处理", "ErrorType_24", "imc-rim-common")),

    STATUS_TIMEOUT("6004", new MultiLangEnumBridge("接口连接超时", "ErrorType_13", "imc-rim-common")),

    LQ_SERVICE_ERROR("69500", new MultiLangEnumBridge("服务接入异常，请联系管理员", "ErrorType_22", "imc-rim-common")),

    /**
     * Shares the message and resource key of LQ_SERVICE_ERROR under a different code. The message
     * text alone cannot tell which of the two constants produced it.
     */
    LQ_SERVICE_ERROR_6099("6099", new MultiLangEnumBridge("服务接入异常，请联系管理员", "ErrorType_22", "imc-rim-common")),

    LQ_NONSUPPORT("3104", new MultiLangEnumBridge("乐企不支持此功能", "ErrorType_14", "imc-rim-common")),

    ETAX_HANDLING_1("1307", new MultiLangEnumBridge("任务处理中，请稍后再试", "ErrorType_1307", "imc-rim-common")),

    /**
     * ETAX_HANDLING_1 and ETAX_HANDLING also show the same text for codes "1307" and "1309", so
     * only the code tells them apart.
     */
    ETAX_HANDLING("1309", new MultiLangEnumBridge("任务处理中，请稍后再试", "ErrorType_1309", "imc-rim-common")),

    DOWN_HEAD_NOT_SUPPORT("3203", new MultiLangEnumBridge("暂不支持该通道的表头下载申请", "ErrorType_3203", "imc-rim-common")),

    DKDJ_NONSUPPORT("3105", new MultiLangEnumBridge("不支持代扣代缴完税凭证勾选操作", "ErrorType_15", "imc-rim-common")),

    AGRIC_HANDLE_NONSUPPORT("3106", new MultiLangEnumBridge("该组织不支持农产品处理操作", "ErrorType_17", "imc-rim-common")),

    /**
     * The limit of 1000 appears only in the message text, and nothing in this enum enforces it.
     */
    OVER_BILL_OPERATE_MAX_SIZE("3606", new MultiLangEnumBridge("超出允许操作的最大单据数量，允许的最大数量为1000", "ErrorType_23", "imc-rim-common")),

    AGRIC_DOWN_NONSUPPORT("3107", new MultiLangEnumBridge("该组织不支持待处理农产品发票下载操作", "ErrorType_18", "imc-rim-common")),

    SMALL_SCALE_TAXPAYER_DOWN("4001", new MultiLangEnumBridge("小规模纳税人不支持抵扣类勾选数据下载，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。", "ErrorType_26", "imc-rim-common")),

    SMALL_SCALE_TAXPAYER_DEDUCT("4002", new MultiLangEnumBridge("小规模纳税人不支持抵扣类勾选，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。","ErrorType_25", "imc-rim-common")),

    STATISTICS_STATUS_LOCKED("4003", new MultiLangEnumBridge("当前税款所属期统计表已生成，请撤销统计再勾选，或使用【当期抵扣勾选统计】查询更新统计。", "ErrorType_27", "imc-rim-common")),

    DUPLICATE_TASK("4005", new MultiLangEnumBridge("相同的任务重复请求过于频繁，请3分钟后再重试","ErrorType_28", "imc-rim-common")),

    REPEAT_SAVE_INVOICE("3111", new MultiLangEnumBridge("同一发票不能并发入库", "ErrorType_16", "imc-rim-common")),

    /**
     * The lone semicolon ends the constant list, which lets the last constant keep its trailing
     * comma.
     */
    ;

    private String code;

    private MultiLangEnumBridge bridge;

    private ErrorType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    @SdkDeprecated
    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }


}
