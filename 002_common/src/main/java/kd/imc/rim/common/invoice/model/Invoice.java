package kd.imc.rim.common.invoice.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import lombok.Getter;
import lombok.Setter;

/**
 * 发票公共字段：识别、查验结果转换为各票种实体时，父类字段同样参与映射（ConvertFieldUtil 只取本类和直接父类的字段）。
 * 必填校验时，增值税类发票不校验父类字段。
 */
@Getter
@Setter
public class Invoice {

    /**
     * 流水号
     */
    private String serialNo;

    /**
     * 识别结果流水号
     */
    private String awsSerialNo;

    /**
     * 发票类型
     */
    @NullValidate
    private Long invoiceType;

    /**
     * 开票日期（定额发票、其他发票可无开票日期）
     */
    @NullValidate(exclude = {"961642274356212736", "961641254855173120"})
    @RecognitionConvert(keys = {"date", "invoiceDate", "IssueDate"})
    @CheckConvert(keys = {"kprq", "invoiceDate"})
    private Date invoiceDate;

    /**
     * 价税合计
     */
    @NullValidate
    @RecognitionConvert(keys = {"total", "totalAmount", "TotalAmount"})
    @CheckConvert(keys = {"jshj", "totalAmount"})
    private BigDecimal totalAmount;

    /**
     * 税额
     */
    @RecognitionConvert(keys = {"tax", "totalTaxAmount", "TotalTax"})
    @CheckConvert(keys = {"se", "hjse", "totalTaxAmount"})
    private BigDecimal totalTaxAmount;

    /**
     * 旋转角度
     */
    @RecognitionConvert(keys = {"orientation", "rotationAngle"})
    private BigDecimal rotationAngle;

    /**
     * 发票在影像中的区域
     */
    private String region;

    /**
     * 影像像素
     */
    private String pixel;

    /**
     * 所在页码
     */
    private String pageNo;

    /**
     * 快照地址
     */
    private String snapshotUrl;

    /**
     * 文件服务地址
     */
    private String kdcloudUrl;

    /**
     * 下载地址
     */
    private String downloadUrl;

    /**
     * 发票连续号（代码、号码与确认值不一致时为1）
     */
    @RecognitionConvert(keys = {"continuousNo", "continuous_no"})
    private String continuousNo;

    /**
     * 条形码
     */
    private Object barcode;

    /**
     * 二维码
     */
    private Object qrcode;

    /**
     * 币种代码
     */
    @RecognitionConvert(keys = {"currency_code", "currencyCode"})
    private String currency_code;

    /**
     * 是否有印章
     */
    @RecognitionConvert(keys = {"company_seal", "companySeal"})
    private String companySeal;
}
