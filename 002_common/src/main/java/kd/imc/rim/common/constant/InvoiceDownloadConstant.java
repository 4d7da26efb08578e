/*
 * Holds the codes, cache keys, lock prefixes and status values for downloading invoice data. It
 * also has helpers that decide, per taxpayer number, how a download is handled. Several helpers
 * read a map-valued configuration through ImcConfigUtil. The map is keyed by "all_taxno", by a
 * single taxpayer number, or by "taxnos" holding a comma-separated list, and any one of these can
 * switch a taxpayer on. convertLqCollect moves a collection type to "5", and lqTaxNoConvertRpa
 * moves "5" to "4". The other helpers convert aws type codes or read a page size from
 * configuration.
 */
package kd.imc.rim.common.constant;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

public class InvoiceDownloadConstant {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownloadConstant.class);

    /**
     * Resolved once when the class is initialised, through a static method call, so it holds the
     * text for the language active at that moment.
     */
    public static final String SHOW_TIPS1 = getSHOW_TIPS1();

    // 纳税人名称
    public static final String TAXPAYERNAME = "tax_name";

    // 纳税人识别号
    public static final String TAXPAYERNO = "tax_no";

    // 下载发票类型-进项
    public static final String DATA_TYPE_INPUT = "1";

    // 下载发票类型-销项
    public static final String DATA_TYPE_OUTPUT = "2";

    // 下载发票类型-抬头
    public static final String DATA_TYPE_HEADER = "3";

    // 下载发票类型-进项增量
    public static final String DATA_TYPE_INPUT_INCREMENT = "4";

    // 下载发票类型-销项增量
    public static final String DATA_TYPE_OUTPUT_INCREMENT = "5";

    // 下载发票类型-进项初始化
    public static final String DATA_TYPE_INPUT_INIT = "6";

    // 下载发票类型-进项发票文件
    public static final String DATA_TYPE_INPUT_DOWN_FILE = "7";

    // 下载发票类型-销项发票文件
    public static final String DATA_TYPE_OUTPUT_DOWN_FILE = "8";

    // 下载发票类型-农产品发票
    public static final String DATA_TYPE_INPUT_DOWN_AGRIC = "9";

    // 组织未配置纳税人信息的提示
    private static String getSHOW_TIPS1() {
        return ResManager.loadKDString("当前组织没有配置对应的纳税人识别号或名称",
                "InvoiceDownloadConstant_0", "imc-rim-common", new Object[0]);
    }


    /**
     * Holds DATA_TYPE_OUTPUT ("2") and DATA_TYPE_OUTPUT_DOWN_FILE ("8"), the output-side download
     * types. HashSet.contains can test membership directly.
     */
    public static final Set<String> OUTPUT_TYPE_LIST = Sets.newHashSet("2", "8");

    /**
     * Has the same value, "3", as DATA_TYPE_HEADER, so the two cannot be told apart by value
     * alone.
     */
    public static final String DATA_TYPE_INPUTTABLE = "3";

    // 同步状态已同步
    public static final String SYNC_STATUS_YES = "1";

    // 同步状态未同步
    public static final String SYNC_STATUS_NO = "2";

    // 同步状态同步失败
    public static final String SYNC_STATUS_FAIL = "0";

    // 发票类型抬头查验
    public static final String DATA_TYPE_HEAD = "1";

    // 发票类型明细较少查验
    public static final String DATA_TYPE_LACK = "2";

    // 发票类型明细完整
    public static final String DATA_TYPE_COMPLETE = "3";

    // 发票类型下载文件
    public static final String DATA_TYPE_FILE = "4";

    /**
     * The cache keys below are plain distinct strings; code that reads and writes a cache must use
     * the same constant.
     */
    public static final String INVOICE_HEAD_CACHE_KEY = "invoice_head_down_cache";

    public static final String INVOICE_FULL_CACHE_KEY = "invoice_full_down_cache";

    public static final String INVOICE_FULL_RPA_CACHE_KEY = "invoice_full_down_rpa_cache";

    public static final String INVOICE_FULL_INIT_CACHE_KEY = "invoice_down_init_cache";

    public static final String ASYNC_DEDUCT_CACHE_KEY = "list_async_deduct_cache";

    public static final String INVOICE_INCREMENT_CACHE_KEY = "invoice_increment_down_cache";

    public static final String DOWN_BATCH_PREFIX = "DOWN";

    public static final String DOWN_TYPE_HEAD = "head";

    public static final String DOWN_TYPE_TAXPERIOD = "taxperiod";

    public static final String DOWN_TYPE_INOUTPUT = "in_output";

    public static final String DOWN_TYPE_INPUT_INIT_APPLY = "input_init_apply";

    public static final String DOWN_TYPE_INPUT_INIT = "input_init_down";

    public static final String DOWN_TYPE_INVOICE_FILE_DOWN = "invoice_file_down";

    public static final String DOWN_TYPE_AGRIC_INVOICE_DOWN = "agric_invoice_down";

    /**
     * A single semicolon-separated string; whoever reads it must split on ";" before using the
     * numbers.
     */
    public static final String DEFAULT_DOWN_FREQUENCY = "5;10;15;20;26";

    // 是否勾选开启查验配置项Key
    public static final String DOWN_CHECK_CONFIG_KEY = "down_check_config_key";

    // 配置生成查验纳税人信息key
    public static final String DOWN_CONFIG_ORG_TAXNO_KEY = "down_org_taxno_key";

    // rpa下载有文件纳税识别号
    public static final String DOWN_FILE_TAXNO_KEY = "down_file_taxno_key";

    /** 下载全量缓存key */
    public static final String DOWN_INVOICE_LOCK = "rim.collectinvoicedata-";

    /** 申请下载缓存key */
    public static final String APPLY_INVOICE_LOCK = "InvoiceDownApplyLock-";

    /** rpa 锁 */
    public static final String RPA_ACCOUNT_LOCK = "rim.account-";

    /** rpa下载缓存key */
    public static final String DOWN_LOGIN_LOCK = "e_down_login_";

    // 完成
    public static final String HANDLE_STATUS_SUCC = "1";

    // 已申请，待查询
    public static final String HANDLE_STATUS_UNCHECK = "2";

    // 已申请，已超期
    public static final String HANDLE_STATUS_OVERDUE = "3";

    // 未抵扣汇总
    public static final String HANDLE_STATUS_LESS_DEDUCT = "4";

    // 进销项-待下载
    public static final String HANDLE_STATUS_INOUT_DOWN = "5";

    // 已申请，核对异常
    public static final String HANDLE_STATUS_CHECK_FAIL = "6";

    // 发票文件-待下载
    public static final String HANDLE_STATUS_INVOICE_FILE_DOWN = "7";

    // 发票文件-下载失败
    public static final String HANDLE_STATUS_INVOICE_FILE_DOWN_FAIL = "11";

    // 完成
    public static final String GOV_STATUS_SUCC = "1";

    // 待抬头查验
    public static final String GOV_STATUS_INOUT_UNFINISH = "2";

    // 待申请下载
    public static final String GOV_STATUS_HEADER_SUCC = "3";

    // 进销项下载失败
    public static final String GOV_STATUS_INOUT_FAIL = "5";

    // 处理中
    public static final String GOV_STATUS_INOUT_HANDLING = "6";

    // 已申请，核对异常
    public static final String GOV_STATUS_INOUT_APPLY_FAIL = "7";

    // 待下载发票
    public static final String GOV_STATUS_INOUT_DOWNLOAD = "8";

    // 暂无发票数据，无法下载
    public static final String GOV_STATUS_INOUT_NON_INVOICE = "9";

    /**
     * 禁止更新统计状态
     */
    public static final String[] UPDATE_STATUS = {"2", "3", "8"};

    /**
     * 允许下载状态
     */
    public static final String[] ALLOW_DOWN_STATUS = {"2", "6"};

    /**
     * 判断是否为允许下载的状态
     */
    public static boolean isAllowDownStatus(String status) {
        // Arrays.asList wraps the shared array without copying it. The check is by equals, so null
        // gives false, and of all status strings only "2" and "6" give true.
        List<String> list = Arrays.asList(ALLOW_DOWN_STATUS);
        return list.contains(status);
    }

    /**
     * 获取每批次处理的数量
     */
    public static int getPageSizeFromConfig(int initPage, String configKey) {
        // The config type is fixed to "rim_deduction". initPage is handed to RimConfigUtils along
        // with the caller's key.
        return RimConfigUtils.getPageSizeFromConfig(initPage, "rim_deduction", configKey);
    }

    /**
     * The codes "85" to "88" are resolved here before InputInvoiceTypeEnum is asked. For example,
     * "85" gives SPECIAL_PAPER's code even if InputInvoiceTypeEnum would map it differently. Every
     * other value goes through InputInvoiceTypeEnum.getInvoiceTypeByAwsType.
     */
    public static long getInvoiceTypeByAwsType(String awsType) {
        if ("85".equals(awsType)) {
            return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        } else if ("86".equals(awsType)) {
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
        } else if ("87".equals(awsType)) {
            return InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
        } else if ("88".equals(awsType)) {
            return InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode();
        }
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
    }

    /**
     * 判断是否是电子票据、增值税发票
     */
    public static boolean isElectricPaper(String awsType) {
        // True only for the four codes "85", "86", "87" and "88"; null and every other value give
        // false.
        return "85".equals(awsType) || "86".equals(awsType) || "87".equals(awsType) || "88".equals(awsType);
    }

    /**
     * The four codes accepted by isElectricPaper are returned unchanged. Any other value is
     * converted by InputInvoiceTypeEnum.getLqInvoiceType.
     */
    public static String getLqTypeByAwsType(String awsType) {
        if (isElectricPaper(awsType)) {
            return awsType;
        }
        return InputInvoiceTypeEnum.getLqInvoiceType(awsType);
    }

    /**
     * 组织纳税人识别在配置中是否需要同步
     */
    public static boolean isSyncDown(String taxNo) {
        // A missing or empty config map, or an empty taxNo, means no sync, before any key is read.
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_down_sync");
        if (ObjectUtils.isEmpty(downAsyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        // all_taxno 为1表示全部纳税人都适用
        String allAsync = downAsyncMap.get("all_taxno");
        // 获取配置中当前组织
        String taxNoAsync = downAsyncMap.get(taxNo);
        // 获取同步处理配置的纳税人识别号，英文逗号分割
        String batchTaxNos = downAsyncMap.get("taxnos");
        // Any one of three settings turns sync on: the "taxnos" string contains taxNo, "all_taxno"
        // is "1", or the taxNo key is "1". For example, taxnos "A1,B2" with taxNo "B2" gives true.
        return StringUtils.contains(batchTaxNos, taxNo)
                || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

    /**
     * 组织纳税人识别在配置中是否无需查询乐企状态
     */
    public static boolean isNotQueryLqStatus(String taxNo) {
        // Same rule as isSyncDown, read from the "rim_lq_not_status" config instead.
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_lq_not_status");
        if (ObjectUtils.isEmpty(downAsyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        // all_taxno 为1表示全部乐企不需要操作
        String allAsync = downAsyncMap.get("all_taxno");
        // 获取配置中当前组织
        String taxNoAsync = downAsyncMap.get(taxNo);
        // 获取不需要乐企处理的的纳税人识别号，英文逗号分割
        String batchTaxNos = downAsyncMap.get("taxnos");
        return StringUtils.contains(batchTaxNos, taxNo)
                || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

    /**
     * 配置的纳税人在对应的类型下转为乐企处理
     */
    public static String convertLqCollect(String taxNo, String dkType) {
        // Type "5" is returned unchanged, and so is an empty taxNo or dkType, so the config is
        // only read for other types.
        if ("5".equals(dkType) || ObjectUtils.isEmpty(taxNo) || ObjectUtils.isEmpty(dkType)) {
            return dkType;
        }
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_leqi_collect");
        if (ObjectUtils.isEmpty(downAsyncMap)) {
            return dkType;
        }
        // 获取配置中当前组织
        String taxNoAsync = downAsyncMap.get(taxNo);
        // A per-taxpayer value of "1" switches every type for that taxpayer to "5", before the
        // per-type list is checked.
        if ("1".equals(taxNoAsync)) {
            return "5";
        }
        // 获取该类型配置的纳税人识别号，英文逗号分割
        String batchTaxNos = downAsyncMap.get("taxnos_" + dkType);
        if (StringUtils.isEmpty(batchTaxNos)) {
            return dkType;
        }
        // The special value "alltaxnos" applies to every taxpayer; otherwise String.contains is
        // used. For example, taxnos_4 = "X1,Y2", taxNo "Y2" and dkType "4" give "5", while taxNo
        // "Z3" leaves "4".
        if (!"alltaxnos".equals(batchTaxNos) && !batchTaxNos.contains(taxNo)) {
            return dkType;
        }
        return "5";
    }

    /**
     * 配置的纳税人将乐企转为RPA处理
     */
    public static String lqTaxNoConvertRpa(String taxNo, String dkType) {
        // This is the reverse of convertLqCollect: only dkType "5" can change, and every other
        // type comes back as given.
        if (!"5".equals(dkType) || ObjectUtils.isEmpty(taxNo) || ObjectUtils.isEmpty(dkType)) {
            return dkType;
        }
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_leqi_rpa");
        if (ObjectUtils.isEmpty(downAsyncMap)) {
            return dkType;
        }
        // all_taxno 为1表示全部转RPA处理
        String allAsync = downAsyncMap.get("all_taxno");
        // 获取配置中当前组织
        String taxNoAsync = downAsyncMap.get(taxNo);
        // 获取转RPA处理的纳税人识别号，英文逗号分割
        String batchTaxNos = downAsyncMap.get("taxnos");
        // Uses the same three-way rule as isSyncDown, read from "rim_leqi_rpa". For example,
        // "all_taxno" = "1" turns "5" into "4" for every non-empty taxNo.
        boolean isConvertRpa = StringUtils.contains(batchTaxNos, taxNo)
                || "1".equals(allAsync)
                || "1".equals(taxNoAsync);
        return isConvertRpa ? "4" : dkType;
    }
}
