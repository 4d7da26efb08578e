/*
 * Lets a user upload an Excel file of invoices, parse it by the import type its caller chose,
 * validate the rows and store them as one batch in the invoice input table for background
 * processing. afterCreateNewData caches the import type, and upload records the file's path and
 * name. The confirm button runs excelUpload, which builds a parameter object (tax period, org id,
 * file path, org tax number, file name) and opens the workbook. resolveExcel then parses each
 * relevant sheet through analyzeTaxExcelDeduct, validates via ExcelInvoiceImportUtil, saves the
 * rows and queues a DealInputTableTask. A result object with code "0000" or "0001" is always
 * returned to the parent form before the view closes.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.util.io.IOUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.helper.ExcelInvoiceImportUtil;
import kd.imc.rim.common.invoice.deduction.DealInputTableTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
* 发票引入页面逻辑, 使用excel
* */
public class TaxInvoiceImportPlugin extends AbstractFormPlugin implements UploadListener {

	private static final Log logger = LogFactory.getLog(TaxInvoiceImportPlugin.class);

	/**
	 * excel类型
	 */
	public static final String EXCEL_TYPE = "excelType";

	/**
	 * 组织
	 */
	public static final String ORG = "org";

	/**
	 * 认证抵扣导入 税期
	 */
	public static final String TAX_PERIOD = "tax_period";

	/**
	 * Control and field keys on this form; click() dispatches on the button keys, and upload() and
	 * resetFile() read or write the file fields and panels.
	 */
	public static final String BTN_RESET_FILE = "btn_reset_file";

	public static final String BTN_UPLOAD = "btnok";

	public static final String BTN_FILE_UPLOAD = "btn_file_upload";

	public static final String BTN_CANCEL = "btncancel";

	public static final String UPLOAD_FILEPATH = "filepath";

	public static final String UPLOAD_FILENAME = "filename";

	public static final String UPLOAD_FILEPANEL = "filepanel";

	public static final String UPLOAD_PANEL = "uploadpanel";
	
	/**
	 * 抵扣excel模板-Excel字段校验
	 */
	private static Set<String> deductCheckSet = Sets.newHashSet("checkFlag", "invoiceDate", "invoiceAmount",
			"totalTaxAmount", "effectiveTaxAmount", "buyerTaxNo", "invoiceType");

	/**
	 * 海关缴款excel模板-Excel字段校验
	 */
	private static Set<String> hgjkDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceNo", "invoiceDate",
			"totalAmount", "effectiveTaxAmount");

	/**
	 * Excel columns validated for the withholding import types (import_dkdj_deduct and
	 * import_dkdj_not_deduct), chosen in resolveExcel.
	 */
	private static Set<String> dkdjDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceNo", "invoiceDate", "salerTaxNo",
			"salerName", "totalTaxAmount", "invoiceAmount", "effectiveTaxAmount");

	/**
	 * 不抵扣excel模板-Excel字段校验
	 */
	private static Set<String> notDeductCheckSet = Sets.newHashSet("checkFlag", "invoiceDate", "salerName",
			"salerTaxNo", "invoiceAmount", "totalTaxAmount", "effectiveTaxAmount", "invoiceType");

	/**
	 * Required columns for the first sheet of the authenticate import; it is registered under
	 * sheet index 0 only when that sheet yields invoices.
	 */
	private static Set<String> mustFirstSheetSet = Sets.newHashSet("invoiceDate", "invoiceAmount",
			"totalTaxAmount", "invoiceType");

	/**
	 * Required columns for the optional second (customs) sheet of the authenticate import,
	 * registered under sheet index 1.
	 */
	private static Set<String> mustSecondSheetSet = Sets.newHashSet("invoiceNo", "invoiceDate",
			"totalTaxAmount");

	/**
	 * Required columns for the optional third (withholding) sheet of the authenticate import,
	 * registered under sheet index 2.
	 */
	private static Set<String> mustThirdSheetSet = Sets.newHashSet("invoiceNo", "invoiceDate",
			"salerTaxNo");
	
	/**
	 * Runs once when the form's data is created, before binding, so the import type is cached
	 * before afterBindData and excelUpload read it.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
        // 根据前页传入参数判断要导入的excel类型
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The caller must pass this custom parameter; a blank value aborts opening the form with a
        // message.
        String excelType = (String) customParams.get(EXCEL_TYPE);
        // excelType不允许为空
        if (StringUtils.isBlank(excelType)) {
            throw new MsgException("0001", ResManager.loadKDString("导入Excel文件类型不能为空",  "DeductInvoiceImportPlugin_12",
					   "imc-rim-common"));
        }
        // 设置核算组织
        this.getModel().setValue(ORG, RequestContext.get().getOrgId());
        // Kept in the page cache because later events (afterBindData, excelUpload) read the type
        // from there rather than from the show parameters.
        this.getPageCache().put(EXCEL_TYPE, excelType);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 设置文件上传按钮/文件信息边框显示或隐藏
        this.getView().setVisible(Boolean.FALSE, UPLOAD_FILEPANEL);
		// The authenticate import hides the tax period field; excelUpload demands a period only
		// for types accepted by isDeductTaxExcelImport.
		if ("import_authenticate_excel".equals(getPageCache().get(EXCEL_TYPE))) {
			getView().setVisible(false, new String[] { TAX_PERIOD });
		}
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // 事件注册
        this.addClickListeners(BTN_RESET_FILE, BTN_UPLOAD, BTN_CANCEL);
        // The upload control is an Image; registering this plugin as its listener is what makes
        // upload() receive the uploaded file URLs.
        Image uploadImage = (Image) getControl(BTN_FILE_UPLOAD);
        uploadImage.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String id = control.getKey();
        // Reset and cancel share the same handling, deleting the stored file and restoring the
        // upload panel; keys not listed are ignored.
        switch (id) {
            case BTN_RESET_FILE:
            case BTN_CANCEL:
                resetFile();
                break;
            case BTN_UPLOAD:
                excelUpload();
                break;
        }
    }

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		
	}
    /**
     *  excel模版导入
     */
    protected void excelUpload() {
		// Start time used for the total duration logged after parsing, whether it succeeded or
		// failed.
		long taskStart = System.currentTimeMillis();

		JSONObject fileParam = new JSONObject();
		String excelType = (String) getPageCache().get(EXCEL_TYPE);
		// 拿到选择“抵扣勾选、不抵扣”界面的税期
		Date tax_periodDate = (Date) getModel().getValue(TAX_PERIOD);
		String taxPeriod = null;
		InputStream inputStream = null;
		JSONObject resultObject = new JSONObject();

		// Every failure in this block, including the MsgExceptions thrown by resolveExcel, ends up
		// as code "0001" with the exception's message, so the parent form always gets a result.
		try {
			// 抵扣勾选导入、统计确认认证导入，需要增加税期字段
			if (TaxExcelImportConstant.isDeductTaxExcelImport(excelType)) {
				if (Objects.isNull(tax_periodDate)) {
					throw new MsgException("0001", ResManager.loadKDString("税期不能为空",  "DeductInvoiceImportPlugin_13",
							   "imc-rim-common"));
				}
				// Formats the period as a four-digit year followed by a two-digit month; the value
				// is stamped on every invoice as a default in analyzeTaxExcelDeduct.
				taxPeriod = DateUtils.format(tax_periodDate, "yyyyMM");
				fileParam.put("taxPeriod", taxPeriod);
			}
			fileParam.put(EXCEL_TYPE, excelType);

			// Filled by upload() and cleared by resetFile(), so a blank value means no file is
			// currently attached.
			String filepath = (String) this.getModel().getValue(UPLOAD_FILEPATH);
			if (StringUtils.isBlank(filepath)) {
				throw new MsgException("0001", ResManager.loadKDString("请上传数据文件后操作", "DeductInvoiceImportPlugin_14",
						"imc-rim-common"));
			}

			// 核算组织id
			DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
			if (Objects.isNull(org)) {
				throw new MsgException("0001", ResManager.loadKDString("核算组织不能为空",  "DeductInvoiceImportPlugin_15",
						   "imc-rim-common"));
			}
			long orgId = org.getLong("id");
			fileParam.put("orgId", orgId);
			fileParam.put("filePath", filepath);

			// 选中租户所自带的纳税人信息,
			String taxNoByOrgId = TenantUtils.getTaxNoByOrgId(orgId);
			if (StringUtils.isBlank(taxNoByOrgId)) {
				throw new MsgException("0001", ResManager.loadKDString("所选组织无税号信息",  "DeductInvoiceImportPlugin_16",
						   "imc-rim-common"));
			}
			fileParam.put("taxNoInput", taxNoByOrgId);
			fileParam.put("fileName", getView().getModel().getValue(UPLOAD_FILENAME));


			FileService service = FileServiceFactory.getAttachmentFileService();
			// Preset to success before parsing; only the catch block below overwrites it.
			resultObject.put("code","0000");
			inputStream = service.getInputStream(filepath);
			// WorkbookFactory detects the workbook format from the stream itself, so both older
			// and newer Excel files can be opened here.
			Workbook workbook = WorkbookFactory.create(inputStream);
			resolveExcel(workbook,fileParam,resultObject);
		}catch (Exception e){
			logger.error("解析excel异常，message: " + e.getMessage(), e);
			resultObject.put("code","0001");
			resultObject.put("message",e.getMessage());
		} finally {
			// Closes the stream on success and failure alike, without raising a second exception.
			IOUtils.closeQuietly(inputStream);
		}
		logger.info(String.format("%s抵扣、不抵扣，excel解析导入，总耗时%s",RequestContext.get().getTraceId(),System.currentTimeMillis() - taskStart));
		// The parent receives the result before this dialog closes.
		this.getView().returnDataToParent(resultObject);
		this.getView().close();
	}


    /**
	 * 解析excel，校验后存入发票引入表并异步处理
	 */
	private JSONObject resolveExcel(Workbook workbook, JSONObject fileParam, JSONObject resultObject) {
		// Errors carrying codes 0002, 0003 or 0005 are rethrown with their own message; any other
		// failure, including the 0001 errors thrown here, is replaced by a generic
		// template-changed message with the original as cause.
		try {
			if (workbook == null) {
				throw new MsgException("0001", ResManager.loadKDString("文件不存在，请重新上传",  "DeductInvoiceImportPlugin_0",
						   "imc-rim-common"));
			}
			int sheetCounts = workbook.getNumberOfSheets();
			// 因为通用，暂时选用第一个
			Sheet firstSheet = workbook.getSheetAt(0);
			if (firstSheet == null) {
				throw new MsgException("0001", ResManager.loadKDString("导入的数据格式有误(sheet信息为空)，请按照下载的excel模板填写",  "DeductInvoiceImportPlugin_1",
						   "imc-rim-common"));
			}
			String excelType = fileParam.getString("excelType");
			// Row indexes are zero-based: by default the header is row 0 and data starts at row 1;
			// the authenticate template uses header row 2, data from row 3, with row 1 holding
			// buyer label-value pairs.
			int invoiceStart = 1;
			int fieldNameRowNo = 0;
			Sheet secondSheet = null;
			Sheet thirdSheet = null;
			// The template type selects how header labels map to invoice fields when cells are
			// read; any excelType not matched below keeps "deduct".
			String type = "deduct";
			if ("import_hkjk_deduct".equals(excelType) || "import_hkjk_not_deduct".equals(excelType)) {
				type = "hkjk_deduct";
			}
			if ("import_dkdj_deduct".equals(excelType) || "import_dkdj_not_deduct".equals(excelType)) {
				type = "dkdj_deduct";
			}
			if ("import_authenticate_excel".equals(excelType)) {
				invoiceStart = 3;
				fieldNameRowNo = 2;
				type = "auth";
				// Only the authenticate import reads extra sheets, and only when they exist; each
				// present one must have a non-empty first header cell and the expected sheet name,
				// or the whole import fails.
				if (sheetCounts >= 2) {
					secondSheet = workbook.getSheetAt(1);
					if (secondSheet == null) {
						throw new MsgException("0001", ResManager.loadKDString("读取第二个sheet失败",  "DeductInvoiceImportPlugin_7",
								   "imc-rim-common"));
					}
					String sheetName = secondSheet.getSheetName();
					Row firstRowSecond = secondSheet.getRow(fieldNameRowNo);
					if (firstRowSecond == null || firstRowSecond.getCell(0) == null || !"海关缴款书".equals(sheetName)) {
						throw new MsgException("0001", ResManager.loadKDString("第二个sheet，导入的数据格式有误（%1$s的首行信息为空），请按照下载的excel模板填写",  "DeductInvoiceImportPlugin_8",
								   "imc-rim-common"));
					}
				}
				if (sheetCounts >= 3) {
					thirdSheet = workbook.getSheetAt(2);
					if (thirdSheet == null) {
						throw new MsgException("0001", ResManager.loadKDString("读取第三个sheet失败",  "DeductInvoiceImportPlugin_22",
								   "imc-rim-common"));
					}
					String sheetName = thirdSheet.getSheetName();
					Row firstRowThird = thirdSheet.getRow(fieldNameRowNo);
					if (firstRowThird == null || firstRowThird.getCell(0) == null || !"代扣代缴".equals(sheetName)) {
						throw new MsgException("0001", ResManager.loadKDString("第三个sheet，导入的数据格式有误（%1$s的首行信息为空），请按照下载的excel模板填写",  "DeductInvoiceImportPlugin_23",
								   "imc-rim-common"));
					}
				}
			}
			// The first sheet must have a header row with a first cell at the header index for the
			// chosen template.
			Row firstRow = firstSheet.getRow(fieldNameRowNo);
			if (firstRow == null || firstRow.getCell(0) == null) {
				throw new MsgException("0001", String.format(ResManager.loadKDString("导入的数据格式有误（%1$s的首行信息为空），请按照下载的excel模板填写",  "DeductInvoiceImportPlugin_11",
						   "imc-rim-common"), firstSheet));
			}
			// The second and third sheets are parsed with their own template types, "customs" and
			// "withholdremit", instead of the first sheet's type.
			JSONObject[] invoiceArray = analyzeTaxExcelDeduct(firstSheet, fileParam, invoiceStart, fieldNameRowNo, type);
			JSONObject[] customsInvoiceArray = null;
			JSONObject[] withHoldRemitInvoiceArray = null;
			if (secondSheet != null) {
				// 海关缴款书
				customsInvoiceArray = analyzeTaxExcelDeduct(secondSheet, fileParam, invoiceStart, fieldNameRowNo, "customs");
			}
			if (thirdSheet != null) {
				// 代扣代缴
				withHoldRemitInvoiceArray = analyzeTaxExcelDeduct(thirdSheet, fileParam, invoiceStart, fieldNameRowNo,
						"withholdremit");
			}
			// Both maps are keyed by sheet index (0, 1, 2) and pair each sheet's parsed rows with
			// the column set checkInvoice must find in them.
			Set<String> checkFiledSet = null;
			Map<Integer, JSONObject[]> checkDataParam = new HashMap<>();
			Map<Integer, Set<String>> checkFieldMap = new HashMap<>();
			// Deduct-style imports use only the first sheet, which must produce at least one
			// invoice.
			if (TaxExcelImportConstant.isDeductTaxExcelImport(excelType)) {
				if (ObjectUtils.isEmpty(invoiceArray)) {
					throw new MsgException("0002", ResManager.loadKDString("关键字段缺失！请检查文件是否有发票数据",  "DeductInvoiceImportPlugin_6",
							   "imc-rim-common"));
				}
				// 获取excel模板-excel字段校验
				if ("import_deduct_excel".equals(excelType)) {
					checkFiledSet = deductCheckSet;
				} else if ("import_not_deduct_excel".equals(excelType)) {
					checkFiledSet = notDeductCheckSet;
				} else if ("import_hkjk_deduct".equals(excelType) || "import_hkjk_not_deduct".equals(excelType)) {
					checkFiledSet = hgjkDeductCheckSet;
				} else if ("import_dkdj_deduct".equals(excelType) || "import_dkdj_not_deduct".equals(excelType)) {
					checkFiledSet = dkdjDeductCheckSet;
				}
				checkDataParam.put(0,invoiceArray);
				checkFieldMap.put(0, checkFiledSet);
			} else if ("import_authenticate_excel".equals(excelType)) {
				// The authenticate import succeeds if any of the three sheets produced invoices;
				// empty sheets are left out of both maps so they are not validated.
				if (ObjectUtils.isEmpty(invoiceArray) && ObjectUtils.isEmpty(customsInvoiceArray) && ObjectUtils.isEmpty(withHoldRemitInvoiceArray)) {
					throw new MsgException("0002", ResManager.loadKDString("关键字段缺失！请检查文件是否有发票数据",  "DeductInvoiceImportPlugin_6",
							   "imc-rim-common"));
				}
				// 拼接校验字段
				if (!ObjectUtils.isEmpty(invoiceArray)) {
					checkDataParam.put(0,invoiceArray);
					checkFieldMap.put(0, mustFirstSheetSet);
				}
				if (!ObjectUtils.isEmpty(customsInvoiceArray)) {
					checkDataParam.put(1, customsInvoiceArray);
					checkFieldMap.put(1, mustSecondSheetSet);
				}
				if (!ObjectUtils.isEmpty(withHoldRemitInvoiceArray)) {
					checkDataParam.put(2, withHoldRemitInvoiceArray);
					checkFieldMap.put(2, mustThirdSheetSet);
				}
			} else {
				throw new MsgException("0001", ResManager.loadKDString("请从抵扣勾选/不抵扣、统计确认，进行导入发票文件",  "DeductInvoiceImportPlugin_4",
						   "imc-rim-common"));
			}
			// checkInvoice returns the invoices that are to be imported; an empty result is
			// reported with code 0005, which keeps its message when rethrown.
			invoiceArray = ExcelInvoiceImportUtil.checkInvoice(workbook, fileParam, checkFieldMap, fieldNameRowNo, checkDataParam);
			if (ObjectUtils.isEmpty(invoiceArray)) {
				throw new MsgException("0005", ResManager.loadKDString("需要导入的发票数据为空！请到'查看发票引入结果'，查看结果",  "DeductInvoiceImportPlugin_2",
						   "imc-rim-common"));
			}
			// excel导入发票批次号
			String buyerTaxNo = invoiceArray[0].getString("buyerTaxNo");
			String batchNo = randomUUID();
			// Serializing and reparsing turns the JSONObject array into the JSONArray the save
			// call takes.
			JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(invoiceArray));
			// 存储发票至发票引入表
			Long orgId = (Long) fileParam.get("orgId");
			DeductionUtils.saveInvoiceToInputTable(jsonArray, orgId, buyerTaxNo, batchNo,
					CollectTypeEnum.TAX_EXCEL_IMPORT.getName(), CollectTypeEnum.TAX_EXCEL_IMPORT.getCode(), "1");

			// 异步处理本批次引入表中的发票
			DealInputTableTask dealInputTableTask = new DealInputTableTask(RequestContext.get(), batchNo);
			ThreadPools.executeOnce("InvoiceDownProgressPool-deduct", dealInputTableTask);
			logger.info("抵扣/非抵扣转换完成，已输出到 发票引入结果");
			// Returned unchanged; the "0000" code was already set by excelUpload.
			return 	resultObject;
		}catch (Exception e){
            logger.error("解析excel异常：",e);
			if (e instanceof MsgException) {
				MsgException msgException = (MsgException) e;

				String errorCode = msgException.getErrorCode();
				if ("0003".equals(errorCode) || "0002".equals(errorCode) || "0005".equals(errorCode)) {
					throw new MsgException(e.getMessage());
				}
			}
			throw new MsgException(e, ResManager.loadKDString("解析失败，税局模板可能已经变化，请联系管理员处理",  "DeductInvoiceImportPlugin_3",
					   "imc-rim-common"));
        }
	}

	/**
	 * <p>
	 * 生成发票的批次号
	 *
	 */
	public static synchronized String randomUUID() {
		// A random UUID with its four hyphens removed and lowercased, giving a 32-character
		// hexadecimal batch number.
		String uuid = UUID.randomUUID().toString();
		uuid = uuid.replace("-", "");
		return uuid.toLowerCase();
	}

	/**
	 *  解析excel抵扣发票
	 * @param sheet sheet其中的一页
	 * @param fileParam 前端文件参数
	 * @param invoiceStart 起始行
	 * @param fieldNameRowNo excel字段名称所在行
	 * @param type 哪种excel模板
	 * @return 发票信息
	 */
	private JSONObject[] analyzeTaxExcelDeduct(Sheet sheet, JSONObject fileParam, int invoiceStart, int fieldNameRowNo, String type) {
		// A missing sheet yields an empty array, which the caller treats the same as a sheet
		// without invoices.
		if (sheet == null) {
			return new JSONObject[0];
		}
		logger.info( "抵扣/不抵扣、统计确认， 解析excel开始");
		long startTime = System.currentTimeMillis();
		// 获取sheet最后一行索引
		int invoiceLast = sheet.getLastRowNum();
		String taxNoInput = fileParam.getString("taxNoInput");
		String excelType = fileParam.getString("excelType");

		//发票用途
		String deductionPurpose = null;
		boolean checkNotDeductibleType = false;
		JSONObject defaultInvoice = new JSONObject();
		// Deduct-style types stamp default fields on every parsed invoice: purpose "1" for the
		// three deduct types and "2" for the rest, with the non-deductible type check switched on
		// only for import_not_deduct_excel.
		if (TaxExcelImportConstant.isDeductTaxExcelImport(excelType)) {
			// 区分结果 勾选、不抵扣 统计确认
			if ("import_deduct_excel".equals(excelType) ||"import_hkjk_deduct".equals(excelType) || "import_dkdj_deduct".equals(excelType)) {
				deductionPurpose = "1";
			} else {
				deductionPurpose = "2";
				if ("import_not_deduct_excel".equals(excelType)) {
					checkNotDeductibleType = true;
				}
			}
			defaultInvoice.put("deductionPurpose",deductionPurpose);
			defaultInvoice.put("checkAuthenticateFlag","0");
			defaultInvoice.put("manageStatus","0");
			defaultInvoice.put("taxPeriod", fileParam.getString("taxPeriod"));
		} else if ("import_authenticate_excel".equals(excelType)) {
			deductionPurpose = "1";
			defaultInvoice.put("deductionPurpose",deductionPurpose);
			defaultInvoice.put("manageStatus","0");
			defaultInvoice.put("checkFlag", "1");
			defaultInvoice.put("authenticateFlag", "2");
			defaultInvoice.put("checkAuthenticateFlag","1");
			// 解析第一个sheet，抽出发票的收方纳税人相关信息
			// 第一个sheet第二行，统一放具体的数据
			getBuyerInfo(sheet, type, defaultInvoice);
			String buyerTaxNo = defaultInvoice.getString("buyerTaxNo");

			// taxNoInput cannot be blank here because excelUpload rejects an org without a tax
			// number; a mismatch raises code 0003, whose message resolveExcel keeps.
			if (!taxNoInput.equals(buyerTaxNo)) {
				throw new MsgException("0003", ResManager.loadKDString("购方税号和所选组织税号不一致，请检查",  "DeductInvoiceImportPlugin_10",
						   "imc-rim-common"));
			}
			// Forces the authenticate template's row layout regardless of the arguments;
			// resolveExcel already passes these same values for this type.
			invoiceStart = 3;
			fieldNameRowNo = 2;
		} else {
			throw new MsgException("0001", ResManager.loadKDString("请从抵扣勾选/不抵扣、统计确认，进行导入发票文件",  "DeductInvoiceImportPlugin_4",
					   "imc-rim-common"));
		}
		// 获取列字段对应
		// 根据类型
		Row fieldRow = sheet.getRow(fieldNameRowNo);
		JSONObject[] invoiceArray = ExcelInvoiceImportUtil.getInvoiceObjectArray(sheet, type, invoiceStart, invoiceLast, fieldRow, defaultInvoice, checkNotDeductibleType, taxNoInput);
		logger.info( "抵扣/不抵扣、统计确认， 解析excel完成");
		logger.info( "抵扣/不抵扣、统计确认, 解析excel耗时: {}", System.currentTimeMillis() - startTime);
		return invoiceArray;
	}

	/**
	 * 从第二行按“名称-值”成对抽取收方纳税人信息，写入默认发票
	 * 
	 * @param sheet
	 * @param type
	 * @param mainInvoice
	 */
	private static void getBuyerInfo(Sheet sheet, String type, JSONObject mainInvoice) {

		// Row 1 is read as alternating label and value cells: a label in column i has its value in
		// column i+1, e.g. labels in columns 0, 2 and 4 with values in 1, 3 and 5.
		Row headRow = sheet.getRow(1);

		for (int i = 0; i < headRow.getLastCellNum(); i++) {
			Cell keyCell = headRow.getCell(i);
			if (keyCell == null) {
				// Missing or blank label cells advance by a single column, so a pair that starts
				// one column later is still found.
				continue;
			}
			String key = keyCell.getStringCellValue();
			if (kd.bos.dataentity.utils.StringUtils.isBlank(key)) {
				continue;
			}
			// 下一个格子拿 value 用于赋值
			Cell valueCell = headRow.getCell(i + 1);
			String value = valueCell.getStringCellValue();
			if (kd.bos.dataentity.utils.StringUtils.isBlank(key)) {
				throw new MsgException("0001", ResManager.loadKDString("统计确认发票数据导入--纳税人信息没有对应","ExcelInvoiceUploadHelper_23","imc-rim-common"));
			}
			// The label is mapped to an invoice field name for the given template type, and the
			// value is stored as a default for every invoice of the sheet.
			String fieldName = ExcelInvoiceImportUtil.invoiceCell2Name(key, type);
			mainInvoice.put(fieldName, value);
			// Together with the loop increment this skips the value cell, so the next iteration
			// starts at the next label.
			i++;
		}
	}

	//重新上传文件
	protected void resetFile() {

		// Removes the stored file and clears both fields, so excelUpload refuses to run until
		// another file is uploaded.
		String filePath = (String) this.getView().getModel().getValue(UPLOAD_FILEPATH);
		FileUploadUtils.delete(filePath);
		this.getView().getModel().setValue(UPLOAD_FILENAME, "");
		this.getView().getModel().setValue(UPLOAD_FILEPATH, "");
        // 设置文件上传按钮/文件信息边框显示或隐藏
        this.getView().setVisible(Boolean.FALSE, UPLOAD_FILEPANEL);
        this.getView().setVisible(Boolean.TRUE, UPLOAD_PANEL);
    }



    /**
     *  上传文件
     */
    @Override
	public void upload(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		// Only the first URL is used; an event with no URLs leaves the form unchanged.
		if (urls.length > 0) {
			String url = (String) urls[0];
            // 设置文件上传按钮/文件信息边框显示或隐藏
            this.getView().setVisible(Boolean.TRUE, UPLOAD_FILEPANEL);
            this.getView().setVisible(Boolean.FALSE, UPLOAD_PANEL);
            // The file name is the text after the last slash, e.g. "a/b/inv.xlsx" gives
            // "inv.xlsx"; a URL without a slash is used whole, since lastIndexOf returns -1 and
            // the substring starts at 0.
            this.getModel().setValue(UPLOAD_FILENAME, url.substring(url.lastIndexOf('/') + 1));
            this.getModel().setValue(UPLOAD_FILEPATH, url);
		}
		
	}

}
