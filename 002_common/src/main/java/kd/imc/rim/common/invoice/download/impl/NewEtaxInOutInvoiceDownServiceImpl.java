/*
 * Downloads the full input or output invoice list for one download-log record from the e-tax
 * service, page by page, and records progress and status on that record. invoiceDown builds the
 * paging request, fetches the first or resumed page through downLoadInvoices, then fetches the
 * remaining pages through downSurplusInvoice. Every non-empty page passes through
 * addExtInfoAndSave, which normalises the invoices before insertInputOutDataToTmp stores them. For
 * deductible input invoices it also starts header downloads and tax-period downloads. Old or
 * rejected task numbers are re-applied through handleOldTask, and exceptions go to
 * saveFailByException.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public class NewEtaxInOutInvoiceDownServiceImpl extends InvoiceDownService{

    private static Log LOGGER = LogFactory.getLog(NewEtaxInOutInvoiceDownServiceImpl.class);

    /**
     * dkType "4" is the value that checkOffFlag reads in invoiceDown to decide whether this
     * download channel is switched off for the tax number.
     */
    public NewEtaxInOutInvoiceDownServiceImpl(boolean login) {
        this.login = login;
        this.dkType = "4";
    }

    /**
     * Runs one download pass for the log record under a lock keyed by the record id, so two passes
     * over the same record never run together. The returned JSON carries the service result or an
     * error code. On the success path the record's gov_status, download_errcode, apply_step and
     * total_num are updated and saved.
     */
    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载进销项发票{}-{}",taxNo,downLog.get("batch_no"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        // An org id of zero means no org was passed, so the org of the current request context is
        // used instead.
        if(orgId == 0L){
            orgId = requestContext.getOrgId();
        }
        // A closed configuration ends the call before any request is built or any lock is taken,
        // with the NEED_LOGIN error code.
        if (checkOffFlag(dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }

        String taskNo = downLog.getString("taskno");
        Date startDate = downLog.getDate("invoice_startdate");
        Date endDate = downLog.getDate("invoice_enddate");
        String inout = downLog.getString("inout");
        String syncType = downLog.getString("sync_type");
        String awsInvoiceType = downLog.getString("aws_invoice_type");
        // billType is "1" only when the log's aws invoice type equals the customs (HGJKS) aws
        // type, and "0" in every other case.
        String billType = "0";
        if(InputInvoiceTypeEnum.HGJKS.getAwsType().equals(awsInvoiceType)){
            billType = "1";
        }
        int applyStep = downLog.getInt("apply_step");
        
        JSONObject param = new JSONObject();
        param.put("billType", billType);
        param.put("taxNo", taxNo);
        param.put("batchNo", taskNo);
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        Boolean canDeductionInv = InputInvoiceTypeEnum.canDeduction(invoiceType);
        // When the log has no positive invoice_type but does hold an aws type list, the raw list
        // string becomes the request type. The download counts as deductible if any value that
        // CommonUtils.getMultiValues splits out maps to a deductible invoice type.
        if(invoiceType <= 0 && StringUtils.isNotBlank(awsInvoiceType)) {
            awsType = awsInvoiceType;
            List<String> awsInvoiceTypeList = CommonUtils.getMultiValues(awsInvoiceType);
            for (String awsInvoiceTypeParam : awsInvoiceTypeList) {
                Long invoiceTypeByAwsType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceTypeParam);
                if(InputInvoiceTypeEnum.canDeduction(invoiceTypeByAwsType)) {
                    canDeductionInv = true;
                    break;
                }
            }
        }
        
        String startTime = DateUtils.format(startDate); 
        String endTime = DateUtils.format(endDate);
        // The page size defaults to 500 unless the config key supplies another value. The same
        // size is used later to work out the page count.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500,"all_etax_inout_down_pagesize");
        
        param.put("currentPage", 1);
        if (applyStep > 0) {
            // 如果已经存在第几页，则表示已经下载过第一页，修改为继续下载该页
            param.put("currentPage", applyStep);
        }
        param.put("pageSize", pageSize);
        // The lock key is derived from the log id. A second caller for the same record fails
        // tryLock and gets the "in progress" message.
        String key = getLockKey(downLog.get("id"));
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        String preGovStatus = downLog.getString("gov_status");
        Boolean downFileFlag = getDownFileFlag(downLog);
        
        try (DLock lock = LockUtils.createDLockByMd5(key, "NewEtaxInOutInvoiceDownServiceImpl.lock")) {
            if (lock.tryLock()) {
                try {
                    // 老任务号，则重新发起申请
                    if (StringUtils.isEmpty(taskNo) || taskNo.startsWith(taxNo)) {
                        // An empty task number, or one that starts with the tax number, is treated
                        // as old. A fresh application is made and FAIL is returned without saving
                        // the record here.
                        handleOldTask(downLog, inout, awsType, orgId, taxNo);
                        return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                                ResManager.loadKDString("旧任务号，重新申请中", "NewEtaxInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
                    }
                    
                    resultJson = downLoadInvoices(param, orgId);
                    if (resultJson != null && ResultContant.isSuccess(resultJson)) {
                        // total_num is reset only when starting at step 0 or 1. When a run resumes
                        // at page 2 or later, the count stored for earlier pages is kept, because
                        // addExtInfoAndSave reads total_num as its starting point.
                        if (applyStep < 2) {
                            downLog.set("total_num", 0);
                        }
                        int totalElement = resultJson.getIntValue("totalElement");
                        // 根据发票总数量和每页数量，得到总页数
                        int totalPages = (totalElement % pageSize == 0) ? (totalElement / pageSize) : (totalElement / pageSize + 1);
                        LOGGER.info("taskNo:{},totalElement:{},totalPages:{},pageSize:{}", taskNo, totalElement, totalPages, pageSize);
                        // "8" and "3" are the success defaults. The branches below may overwrite
                        // them with "6" for a partial download or with "9" and "4" for an empty
                        // result.
                        downLog.set("gov_status", "8");
                        downLog.set("download_errcode", "3");
                        // Header and tax-period downloads are only considered for the input
                        // direction ("1") with at least one deductible invoice type.
                        boolean isCanDeduction = "1".equals(inout) && canDeductionInv;
                        if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))){
                            //增加异步勾选表头下载
                            applyInputTable(requestContext, orgId, taxNo, startDate, endDate, isCanDeduction, syncType);
                        	if(downFileFlag) {
                        		resultJson.put("downFileFlag", "1");
                        	}
                        	addExtInfoAndSave(downLog, resultJson, inout);
                        	// Paging starts from the page after the one just fetched, which is
                        	// page 1 or the resumed applyStep. downSurplusInvoice overwrites
                        	// currentPage in param as it goes.
                        	boolean downSurplusInvoice = downSurplusInvoice(downLog,param, param.getIntValue("currentPage") + 1, totalPages, orgId, inout);
                            // The tax-period download is requested only when applyStep is exactly
                            // 1, in both the data and the empty-data branches.
                            if(applyStep == 1) {
                                applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                            }
                            applyInvoiceFileNew(downLog, inout, taxNo, orgId);
                            // After a full download the description is cleared and apply_step
                            // returns to 1. After a partial one, gov_status becomes "6" and
                            // apply_step keeps the failed page number set by downSurplusInvoice,
                            // so the next pass resumes there.
                            if (downSurplusInvoice) {
                                setDescription(downLog, (String)null);
                                downLog.set("apply_step", 1);
                            } else {
                                downLog.set("gov_status", "6");
                            }
                        }else {
                            // An empty first page is recorded as status "9" with error code "4",
                            // and nothing is stored.
                            downLog.set("gov_status", "9");
                            downLog.set("download_errcode", "4");
                            setDescription(downLog, (String)null);
                            if(applyStep == 1) {
                                applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[]{downLog});
                        return resultJson;
                    }
                    // Error codes in this configured set keep the record's current status and are
                    // never re-applied. Only the description and the stop check below apply to
                    // them.
                    Set<String> etaxAsynErrcodes = DeductionUtils.getEtaxHeadAsynRetryErrcodes("etax_whole_asyn_retrycode");
                    if(null != resultJson) {
                        if(!etaxAsynErrcodes.contains(resultJson.getString("errcode"))) {
                         	// Codes that needAgainApply accepts for this tax number trigger a new
                         	// application instead of a failure status.
                         	if(DeductionUtils.needAgainApply(resultJson.getString("errcode"), taxNo)) {
                                handleOldTask(downLog, inout, awsType, orgId, taxNo);
                                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                                        ResManager.loadKDString("旧任务号，重新申请中", "NewEtaxInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
                           	 }
                            downLog.set("gov_status", "7");
                            downLog.set("download_errcode", "7");
                        }
                        setDescription(downLog, resultJson);
                        // This local dkType comes from DeductionConstant for the tax number and
                        // hides the field set in the constructor. Only checkTaskStop uses it.
                        String dkType = DeductionConstant.getDkType(taxNo);
                        // 部分错误码重试次数达到后，标识任务失败，不在重试
                        if(checkTaskStop(dkType, resultJson)) {
                            // Once checkTaskStop reports that the retry limit for the code is
                            // reached, status "5" marks the task as finished with failure.
                            downLog.set("gov_status", "5");
                        }
                        SaveServiceHelper.save(new DynamicObject[]{downLog});
                    }
                } catch (Exception e) {
                    LOGGER.error(downLog.get("batch_no") +"下载失败", e);
                    // Any exception inside the locked block is turned into an error result, and
                    // the record is saved with its earlier gov_status.
                    resultJson = saveFailByException(downLog, preGovStatus, e);
                }
            } else {
                // The lock is held elsewhere, so nothing on the record is changed.
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
            }
        }
        // On a non-success service response, that response is returned as it came, including when
        // the service returned nothing.
        return resultJson;
    }
    
    /**
     * Returns true only when json_tag parses as JSON with a non-blank fileBatchNo. A null record,
     * a blank tag or unparseable text all give false.
     */
    private Boolean getDownFileFlag(DynamicObject downLog) {
    	if(downLog == null) {
    		return false;
    	}
    	String json = downLog.getString("json_tag");
    	if(StringUtils.isBlank(json)) {
    		return false;
    	}
    	String fileBatchNo = "";
    	if(StringUtils.isNotEmpty(json)) {
			try {
				JSONObject jsonObject = JSONObject.parseObject(json);
				fileBatchNo = jsonObject.getString("fileBatchNo");
			} catch (Exception e) {
				// 解析异常
                return false;
			}
        }
    	if(StringUtils.isBlank(fileBatchNo)) {
    		return false;
    	}
    	return true;
    }

    public JSONObject saveFailByException(DynamicObject downLog, String preGovStatus, Exception e) {
        JSONObject resultJson;
        // A MsgException keeps its own code and message. A KDException uses the code and message
        // of its ErrorCode. Anything else gets the generic FAIL code.
        if (e instanceof MsgException) {
            resultJson = ResultContant.createJSONObject(((MsgException)e).getErrorCode(),
                    ((MsgException)e).getErrorMsg());
        } else if (e instanceof KDException) {
            // 中间件异常特殊处理下
            KDException kdException = (KDException)e;
            resultJson = ResultContant.createJSONObject(kdException.getErrorCode().getCode(),
                    kdException.getErrorCode().getMessage());
        } else {
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载失败", "NewEtaxInOutInvoiceDownServiceImpl_1", "imc-rim-common"));// 下载失败
        }
        // The raw exception message goes into the description. Only gov_status is reset to its
        // value from before the lock; other fields already set on the record are saved as they
        // stand.
        setDescription(downLog, e.getMessage());
        downLog.set("gov_status", preGovStatus);

        SaveServiceHelper.save(new DynamicObject[]{downLog});
        return resultJson;
    }

    protected void addExtInfoAndSave(DynamicObject downLog, JSONObject resultJson, String inout) {
    	// total_num is read before the page is stored and is passed as the running count for this
    	// page.
    	int totalNum = downLog.getInt("total_num");
    	JSONArray data = resultJson.getJSONArray("data");
        addTypeAndDiscountType(data);
        // Electronic invoices are marked before storing, and only when the caller has flagged the
        // page with downFileFlag "1".
        if(StringUtils.equals("1", resultJson.getString("downFileFlag"))) {
        	setNotGenerateFile(data);
        }
        insertInputOutDataToTmp(downLog, resultJson, inout, totalNum);
    }
    
    private void setNotGenerateFile(JSONArray dataArray) {
    	// Empty entries are skipped. Each invoice whose aws type maps to an electronic invoice
    	// type gets downFileFlag "1".
    	for(int i=0; i<dataArray.size(); i++) {
    		JSONObject invoice = dataArray.getJSONObject(i);
    		if(ObjectUtils.isEmpty(invoice)){
                continue;
            }
    		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
    		if(InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
    			invoice.put("downFileFlag", "1");
    		}
    	}
    }

    // 下载后续发票，使用同一个批次号
    // 从指定页开始下载，直到最后一页
    private boolean downSurplusInvoice(DynamicObject downLog, JSONObject paramJson, int startPage, int totalPage,Long orgId, String inout) {
        // With one page or none, every invoice was already in the first response, so no request is
        // made and the call counts as complete.
        if (totalPage <= 1) {
            return true;
        }
        JSONObject resultJson = null;
        // For example, startPage 2 and totalPage 3 fetch pages 2 and 3. A failed page stops the
        // loop, stores its number in apply_step and writes the failure description, and the method
        // returns false.
        for (int currentPage = startPage; currentPage <= totalPage; currentPage++) {
            paramJson.put("currentPage", currentPage);
            resultJson = downLoadInvoices(paramJson, orgId);
            if (resultJson == null || !ResultContant.isSuccess(resultJson)) {
                downLog.set("apply_step", currentPage);
                setDescription(downLog, resultJson);
                return false;
            } 
            if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))){
            	// The file flag is read again for each page, so every stored page is marked the
            	// same way as the first page.
            	Boolean downFileFlag = getDownFileFlag(downLog);
            	if(downFileFlag) {
            		resultJson.put("downFileFlag", "1");
            	}
            	addExtInfoAndSave(downLog, resultJson, inout);
            }
        }
        return true;
    }

    // 返回值中会有一部分发票没有type字段，需要自己兼容下
    protected void addTypeAndDiscountType(JSONArray fullInvoices) {
        // Each invoice loses several flag fields before it is stored, and gets a derived type and
        // business type.
        for(int i=0; i<fullInvoices.size(); i++) {
            JSONObject invoiceJson = fullInvoices.getJSONObject(i);
            invoiceJson.remove("checkFlag"); //json报文会去掉
            invoiceJson.remove("authenticateFlag");
            invoiceJson.remove("checkAuthenticateFlag");
            invoiceJson.remove("scanAuthenticateFlag");
            invoiceJson.remove("operateTime"); //操作日期不确定是什么，也可能导致json报错
            // OFD普票无法识别红蓝，按照金额正负设置下
            String type = invoiceJson.getString("type");
            // A missing type is set from the sign of totalAmount. A total of -10 gives "1" (red),
            // while 0 or no amount gives "0" (blue).
            if (StringUtils.isEmpty(type)) {
                BigDecimal totalAmount = invoiceJson.getBigDecimal("totalAmount");
                type = "0";
                if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                    type = "1";
                }
                invoiceJson.put("type", type);
            }
            
            JSONArray items = invoiceJson.getJSONArray("items");
            if(!CollectionUtils.isEmpty(items)) {
                for (int j = 0; j < items.size(); j++) {
                    JSONObject jsonObject = items.getJSONObject(j);
                    String productName = jsonObject.getString("goodsName");

                    if (StringUtils.isNotEmpty(productName)) {
                        LOGGER.info("税局全量下载火车票产品名称:" + productName);
                        // Only the first item whose goods name matches sets businessType. In an
                        // item containing both phrases, "退票费" is checked first, so that item gives
                        // "退".
                        if (productName.contains("退票费")) {
                            invoiceJson.put("businessType", "退");
                            break;
                        } else if (productName.contains("票价")) {
                            invoiceJson.put("businessType", "售");
                            break;
                        }
                    }

                }
                // Discount types are set on the items using the type resolved above, so a derived
                // type also affects the items.
                ConvertFieldUtil.setDisCountType(items, type);
            }
        }
    }

    /**
     * Builds a query body with tax number, date range and aws type and fixed option values. It
     * passes the body to NewEtaxDeductService.queryInvoices and returns that service's answer.
     */
    protected JSONObject getDeductInfo(Long orgId, String taxNo, String awsType,String startTime, String endTime) {
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        bodyJson.put("synccondition", "");
        bodyJson.put("currentOrgId", 0);
        bodyJson.put("jksbz", 1);
        bodyJson.put("synctype", "04");
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", startTime);
        searchOpt.put("endTime", endTime);
        searchOpt.put("authenticateFlags", "");
        searchOpt.put("invoiceType", awsType);
        searchOpt.put("salerTaxNo", "");
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceCode", "");
        bodyJson.put("searchOpt", searchOpt);
        DeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.queryInvoices(bodyJson);
    }

    // 旧任务号时重新发起进销项下载申请
    private void handleOldTask(DynamicObject downLog, String inout, String invoiceType, Long orgId,String taxNo){
        // The new application reuses the record's id and its invoice start and end dates. The
        // invoice type passed is the aws type string, not the numeric type.
        NewEtaxInputOutInvoiceApplyServiceImpl applyService = new NewEtaxInputOutInvoiceApplyServiceImpl();
        applyService.applyInputOutDownInvoice(downLog.getLong("id"), null, invoiceType, inout, orgId, taxNo, downLog.getDate("invoice_startdate"), downLog.getDate("invoice_enddate"));
    }
    
    protected void applyTaxperiod(RequestContext requestContext,Long orgId,String taxNo,Long invoiceType,Date startDate, String syncType, boolean isCanDeduction) {
    	// Requires a deductible input download with syncType "3". The tax period is the year and
    	// month of startDate in yyyyMM form.
    	if(isCanDeduction && "3".equals(syncType)) {
    		// 小规模纳税人只能用全量下载，不能用勾选表头下载
            if(TenantUtils.isSmallScaleTaxpayer(taxNo)){
                return;
            }
    		NewEtaxTaxperiodInvoiceDownServiceImpl taxperiodDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
    		JSONObject taxperiodParam = new JSONObject();
            taxperiodParam.put("taxNo", taxNo);
            taxperiodParam.put("taxPeriod", DateUtils.format(startDate, "yyyyMM"));
            taxperiodDownService.downByParam(taxNo, orgId, null, requestContext, taxperiodParam);
    	}
    }

    protected void applyInputTable(RequestContext requestContext,Long orgId,String taxNo,Date startDate, Date endDate, boolean isCanDeduction, String syncType){
    	// Runs for syncType "2" or "3" on deductible input downloads. Small-scale taxpayers are
    	// skipped.
    	if(isCanDeduction && ("2".equals(syncType) || "3".equals(syncType))) {
            // 小规模纳税人只能用全量下载，不能用勾选表头下载
            if(TenantUtils.isSmallScaleTaxpayer(taxNo)){
                return;
            }
    		NewEtaxTaxperiodInvoiceDownServiceImpl taxperiodDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
            
            // When isSyncDown holds for the tax number, a single tax-period download replaces the
            // three header applications. It needs a start date to build the period.
            if(NewEtaxTaxperiodInvoiceDownServiceImpl.isSyncDown(taxNo)) {
                JSONObject taxperiodParam = new JSONObject();
                taxperiodParam.put("taxNo", taxNo);
                if(StringUtils.isBlank(startDate)) {
                    LOGGER.info("rpa通道-全量下载的历史月份下载，开票日期不能为空，税号-{}",taxNo);
                    return;
                }
                taxperiodParam.put("taxPeriod", DateUtils.format(startDate, "yyyyMM"));
                taxperiodDownService.downByParam(taxNo, orgId, null, requestContext, taxperiodParam);
                return;
            }
    		
            NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(orgId);
            JSONObject paramJson = new JSONObject();
            paramJson.put("taxNo", taxNo);
            List<String> billTypeList = new ArrayList<>(1);
            billTypeList.add("0");
            billTypeList.add("1");
            billTypeList.add("2");
            
            InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
            // Bill type "0" sends no invoiceType filter, "1" filters on customs documents and "2"
            // on withholding documents. paramJson is reused, so billType and searchOpt are
            // replaced on each pass.
            for (String billTypeParam : billTypeList) {
                paramJson.put("billType", billTypeParam); 
                
                JSONObject searchOpt = new JSONObject();
                
                Long invoiceType = 0L;
                if("1".equals(billTypeParam)) {
                    invoiceType = InputInvoiceTypeEnum.HGJKS.getCode();
                    searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
                }
                if("2".equals(billTypeParam)) {
                    invoiceType = InputInvoiceTypeEnum.WITHHOLDING.getCode();
                    searchOpt.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
                }
                //如果考虑可能有手动的勾选下载任务,如果有就可以不申请了
                if(taxperiodDownService.existTask(taxNo, startDate, endDate, invoiceType, "8", true)) {
                    // Skips a bill type when existTask finds a task of sync type "8" for the same
                    // tax number, date range and invoice type.
                    LOGGER.info("rpa-未勾选表头下载任务，不需新建下载申请");
                    continue;
                }
                
                // "0" takes both deductible and non-deductible invoices, and "-1" takes both
                // normal and voided ones.
                searchOpt.put("deductFlag", "0"); //包含抵扣和不抵扣
                searchOpt.put("invoiceStatus", "-1"); //包含正常和作废
                searchOpt.put("startTime", DateUtils.format(startDate, "yyyy-MM-dd"));
                searchOpt.put("endTime", DateUtils.format(endDate, "yyyy-MM-dd"));
                paramJson.put("searchOpt", searchOpt);
                JSONObject resultObject = newEtaxDeductService.downInvoiceHeadApply(paramJson);
                // Only a successful application is logged, as a sync type "8" header task with a
                // newly generated batch number. Failed ones are only written to the log output.
                if (resultObject != null && ResultContant.isSuccess(resultObject)) {
                    JSONObject logParam = new JSONObject();
                    logParam.put("searchOpt", searchOpt);
                    logParam.put("rpadownAsyn",paramJson.getString("rpadownAsyn"));
                    logParam.put("billType", billTypeParam);
                    logParam.put("taxNo",taxNo);
                    logParam.put("taskNo",UUID.getBatchNo(""));
                    logParam.put("syncType", "8");
                    invoiceHeaderDownService.insertDownLog(logParam, resultObject);
                } else {
                    LOGGER.info("rpa-未勾选异步表头下载申请失败, 税号-{}, 返回值-{}",taxNo, resultObject);
                }
            }
    	}
    }

    /**
     * A blank tax number returns code "0201" without calling the service. Otherwise the body is
     * sent unchanged to downFullInvoice.
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        String taxNo = bodyParam.getString("taxNo");
        //先判断是否填写了税号
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201",
                    ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxInOutInvoiceDownServiceImpl_3", "imc-rim-common"));
        }
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.downFullInvoice(bodyParam);
    }

}
