package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 勾选日志（rim_select_log）的一条记录，由 SelectAccountService.insertSelectLog 写入
 */
@Getter
@Setter
public class SelectLog {

    /**
     * 任务号
     */
    private String taskNo;

    /**
     * 批次号
     */
    private String batchNo;

    /**
     * 是否异步
     */
    private String asyncFlag;

    /**
     * 勾选类型
     */
    private String selectType;

    /**
     * 操作类型（抵扣方式）
     */
    private String operateType;

    /**
     * 勾选操作类型
     */
    private String selectOperaType;

    /**
     * 组织
     */
    private Long orgId;

    /**
     * 操作人
     */
    private String userId;

    /**
     * 税号
     */
    private String taxNo;

    /**
     * 处理状态
     */
    private String handleStatus;

    /**
     * 描述
     */
    private String description;

    /**
     * 总数
     */
    private int totalNum;

    /**
     * 成功数
     */
    private int successNum;

    /**
     * 失败数
     */
    private int failNum;

    /**
     * 税额合计
     */
    private BigDecimal totalTaxAmount;

    /**
     * 金额合计
     */
    private BigDecimal invoiceAmount;

    /**
     * 有效税额合计
     */
    private BigDecimal effectiveTaxAmount;

    /**
     * 税款所属期
     */
    private Date taxPeriod;

    /**
     * 单据类型
     */
    private String billType;

    /**
     * 账号
     */
    private String account;

    /**
     * 统计结果
     */
    private JSONObject resultJson;

    /**
     * 统计结果文本
     */
    private String resultJsonText;

    /**
     * 统计状态
     */
    private String statisticsStatus;
}
