/*
 * Collects, as string constants, the identifiers of the entities this module reads and writes.
 * They cover invoice records of each kind, files, vouchers, expense and cover links, download
 * tasks, accounts and logs, and configuration tables. Callers pass these names wherever an entity
 * identifier is needed, so each identifier is written in one place. Most values carry the "rim_"
 * prefix, while DOWNLOAD_CENTER and AGRIC_GOODSCODE use "bdm_". INVOICE_TRAIN_ELE and
 * TRAIN_ELE_INVOICE hold the same string, "rim_inv_train_ele", so both names point at one entity.
 */
package kd.imc.rim.common.constant;

/**
 * Interface fields are implicitly public static final. Because these are compile-time string
 * constants, their values are copied into the classes that use them, and a changed value only
 * takes effect in those classes after they are recompiled. The interface has no methods; it is
 * only a holder for names.
 */
public interface InputEntityConstant {

    /**
     * 进项发票基本信息 /融合数据
     */
    String INVOICE_MAIN = "rim_invoice";

    /**
     * 进项发票基本信息独立库 / 老数据
     */
    String INVOICE_HIS = "rim_invoice_his";

    /**
     * 待确认 / 防重表
     */
    String INVOICE_UNCHECK = "rim_invoice_uncheck";

    /**
     * 发票文件信息
     */
    String INVOICE_FILE = "rim_invoice_file";

    /**
     * 选择账号表
     */
    String INVOICE_SELECT_ACCOUNT = "rim_select_account";

    /**
     * 发票凭证类
     */
    String INVOICE_VOUCHER = "rim_invoice_voucher";

    /**
     * 选择日志表
     */
    String INVOICE_SELECT_LOG = "rim_select_log";

    /**
     * 水盘用户密码表
     */
    String SHUIPAN_LOGIN = "rim_shuipan_passwd";

    /**
     * 普票
     */
    String INVOICE_ORDINARY = "rim_inv_ordinary";

    /**
     * 专票
     */
    String INVOICE_SPECIAL = "rim_inv_special";

    /**
     * 飞机票
     */
    String INVOICE_AIR = "rim_inv_air";

    /**
     * 通行费
     */
    String INVOICE_TOLL = "rim_inv_toll";

    /**
     * 机动车发票
     */
    String INVOICE_MOTOR = "rim_inv_motor";

    /**
     * 二手车发票
     */
    String INVOICE_USEDCAR = "rim_inv_usedcar";

    /**
     * 通用票据
     */
    String INVOICE_GENERAL = "rim_inv_general";

    /**
     * 纸质火车票
     */
    String INVOICE_TRAIN = "rim_inv_train";

    /**
     * 电子火车票
     */
    String INVOICE_TRAIN_ELE = "rim_inv_train_ele";

    /**
     * 综服运输类票据表
     */
    String INVOICE_TRANSPORT = "rim_inv_transport";

    /**
     * 综服出租车票据表
     */
    String INVOICE_TAXI = "rim_inv_taxi";

    /**
     * 定额发票
     */
    String INVOICE_QUOTA = "rim_inv_quota";

    /**
     * 其他类型
     */
    String INVOICE_OTHER = "rim_inv_other";

    /**
     * 完税证明
     */
    String INVOICE_TAX_PROOF = "rim_inv_tax_proof";

    /**
     * 海关缴款书
     */
    String INVOICE_CUSTOM = "rim_inv_custom";

    /**
     * 火车票退票
     */
    String TRAIN_REFUND = "rim_inv_train_refund";

    /**
     * 财政票据
     */
    String FINANCIAL_INVOICE = "rim_inv_financial";

    /**
     * 全电发票
     */
    String INVOICE_ELECTRIC = "rim_inv_electric";

    /**
     * 境外发票
     */
    String INVOICE_OVERSEA = "rim_inv_oversea";

    /**
     * 电子航空发票
     */
    String AIR_ELE_INVOICE = "rim_inv_air_ele";

    /**
     * 电子铁路发票
     */
    String TRAIN_ELE_INVOICE = "rim_inv_train_ele";

    /**
     * 代扣代缴完税证明
     */
    String WITHHOLDING = "rim_inv_withholding";

    /**
     * 境外收据
     */
    String OVERSEA_RECEIPT = "rim_inv_oversea_receipt";

    /**
     * 电子机动车发票
     */
    String MOTOR_ELE_INVOICE = "rim_inv_motor_ele";

    /**
     * 电子二手车发票
     */
    String USEDCAR_ELE_INVOICE = "rim_inv_usedcar_ele";

    /**
     * 发票流水表
     */
    String INVOICE_SERIAL = "rim_invoice_serial";

    /**
     * 查验表
     */
    String VERIFY = "rim_verify";

    /**
     * 费用申请主表
     */
    String INVOICE_EXPENSE = "rim_expense";

    /**
     * 费用申请报销关联表
     */
    String INVOICE_EXPENSE_RELATION = "rim_expense_relation";

    /**
     * 封面关联表
     */
    String COVER_EXPENSE_RELATION = "rim_cover_relation";

    /**
     * 封面生成表
     */
    String COVER = "rim_cover";

    /**
     * 申请附件关联表
     */
    String ATTACH_EXPENSE_RELATION = "rim_attach_relation";

    /**
     * 申请附件表
     */
    String ATTACH = "rim_attach";

    /**
     * 凭证
     */
    String VOUCH = "rim_vouch";

    /**
     * 凭证关联
     */
    String VOUCH_RELATION = "rim_vouch_relation";

    /**
     * 查验统计表
     */
    String VERIFY_STATISTICS = "rim_verify_statistics";

    /**
     * 状态流转记录表
     */
    String EXPENSE_STATUS_LOG = "rim_expense_status_log";

    /**
     * 下载任务初始表
     */
    String DOWN_INIT = "rim_down_init";

    /**
     * 下载账号表
     */
    String DOWN_ACCOUNT = "rim_down_account";

    /**
     * 任务日志表
     */
    String DOWN_LOG = "rim_down_log";

    /**
     * 进项下载表
     */
    String DOWN_INPUT = "rim_down_input";

    /**
     * 下载申请记录表
     */
    String DOWN_APPLY_LOG = "rim_down_apply_log";

    /**
     * 授权配置
     */
    String APP_AUTHORIZATION = "rim_app_authorization";

    /**
     * 用户
     */
    String RIM_USER = "rim_user";

    /**
     * 下载中心
     */
    String DOWNLOAD_CENTER = "bdm_download_center";

    /**
     * 进项发票文件
     */
    String INVOICE_FILE_AWS = "rim_invoice_file_aws";

    /**
     * 报销日志
     */
    String EXPENSE_LOG = "rim_expense_log";

    /**
     * 批量抵扣
     */
    String BATCH_DEDUCT = "rim_batch_deduct";

    /**
     * 进项表
     */
    String INPUT_TABLE = "rim_input_table";

    /**
     * 乐企用途
     */
    String LEQI_PURPOSE = "rim_leqi_purpose";

    /**
     * 真伪分析配置表
     */
    String FPZS_CONFIG = "rim_fpzs_config";

    /**
     * 农产品-商品税目表
     */
    String AGRIC_GOODSCODE = "bdm_agric_goodscode";

}
