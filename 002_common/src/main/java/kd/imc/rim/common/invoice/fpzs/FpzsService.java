/*
 * Gives callers one entry point for invoice collection: saving, deleting, querying, verifying,
 * signing, editing and voucher handling. Nearly every method passes its argument to a new object
 * from AbstractFpzsService.newInstance() and returns that result unchanged, so no state is kept
 * between calls. A few methods work here instead: date values are formatted in place, voucher
 * cover saves go through VoucherService, and an organization's invoice permission is checked
 * against bdm_invoice_permission.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang.StringUtils;

public class FpzsService {


    /**
     * Used by fileExists and queryPermissionByOrgId to log missing files and failed permission
     * checks.
     */
    private static final Log logger = LogFactory.getLog(FpzsService.class);

    public Map<String, Object> saveBatch(List<Map<String, Object>> param) {
        // A fresh service object is obtained on every call, so each operation runs on its own
        // instance.
        return AbstractFpzsService.newInstance().saveBatch(param);
    }

    public Map<String, Object> save(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().save(param);
    }

    public Map<String, Object> deleteBatch(List<Map<String, Object>> param) {
        return AbstractFpzsService.newInstance().deleteBatch(param);
    }

    public Map<String, Object> delete(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().delete(param);
    }

    public Map<String, Object> deleteAttach (Map<String, Object> param) {
        return AbstractFpzsService.newInstance().deleteAttach(param);
    }

    public Map<String, Object> deleteInvoice(List<String> serialList) {
        return AbstractFpzsService.newInstance().deleteInvoice(serialList);
    }

    public Map<String, Object> query(List<String> param, String resource) {
        // Passes a null orgType; the one-argument query below also passes a null resource, so all
        // three overloads end in the same delegated call.
        return query(param, resource, null);
    }

    public Map<String, Object> query(List<String> param, String resource, String orgType) {
        return AbstractFpzsService.newInstance().query(param, resource, orgType);
    }

    /**
     * Replaces each named entry holding epoch milliseconds with formatted text in the same map; a
     * null map does nothing.
     */
    public void convertDateLong(Map<String, Object> bodyMap, String ... timeKeys) {
        if (bodyMap == null) {
            return;
        }

        for (String timeKey : timeKeys) {
            String pattern = "yyyy-MM-dd HH:mm:ss";
            // Both the snake_case and camelCase invoice date keys get a date-only pattern, and
            // every other key also gets the time of day.
            if ("invoice_date".equals(timeKey) || "invoiceDate".equals(timeKey)) {
                pattern = "yyyy-MM-dd";
            }
            try {
                // A missing value fails on unboxing and a non-Long value fails on the cast; both
                // are caught, so those entries, and any already converted to strings, stay as they
                // are.
                Long time = (Long) bodyMap.get(timeKey);
                Date date = new Date(time);
                SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                String dateString = formatter.format(date);
                bodyMap.put(timeKey, dateString);
            } catch(Exception e) {
                continue;
            }
        }
    }

    public Map<String, Object> query(List<String> param) {
        return query(param, null);
    }

    public Map<String, Object> queryVerify(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().queryVerify(param);
    }

    public Map<String, Object> check(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().check(param);
    }
    
    public Map<String, Object> checkNew(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().checkNew(param);
    }

    public Map<String, Object> saveVoucherCover(Map<String, Object> param) {
        // A null or empty map is rejected with PARAM_NULL before VoucherService is created.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        try {
            VoucherService service = new VoucherService();
            service.saveVoucherCover(param);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }

    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().saveVoucher(param);
    }

    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().queryInvoiceAndFile(param);
    }

    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().queryInvoice(param);
    }

    public Map<String, Object> queryAttach(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().queryAttach(param);
    }

    public Map<String, Object> queryCover(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().queryCover(param);
    }
    
    public Map<String, Object> deleteVoucher(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().deleteVoucher(param);
    }
    
    public Map<String, Object> syncSimInvoice(Map<String, Object> param) {
       return AbstractFpzsService.newInstance().syncSimInvoice(param);
    }

    public Map<String, Object> downOutFile(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().downOutFile(param);
    }

    private boolean fileExists(String url){
        // Opens the attachment stream and passes it through the decoder; try-with-resources closes
        // it, and any failure while opening is logged and gives false.
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            return true;
        } catch (Exception e) {
            logger.info("syncSimInvoice-文件不存在{}", url);
            return false;
        }
    }

    public List<Map<String, String>> queryFile(List<String> serialList) {
        return AbstractFpzsService.newInstance().queryFile(serialList);
    }
    
    public Map<String, Object> queryPermissionByOrgId(Long orgId) {
        if (orgId == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // The organization is resolved to a tax number first, because permission rows are matched
        // by tax number, not by org id.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(taxNo)) {
            logger.info("许可控制当前组织{}税号为空", orgId);
            return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
        }
        QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
        // A row counts only when its servergroup is "1" and its authstate is "1"; one matching row
        // is enough.
        QFilter groupFilter = new QFilter("servergroup", "=", "1");
        QFilter stateFilter = new QFilter("authstate", "=", "1");
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission", "id,orginfo.id as org_id,authstate", new QFilter[]{taxFilter,groupFilter,stateFilter});
        if (collect == null || collect.isEmpty()) {
            logger.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
            return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
        }
        // The success result carries no permission data, so callers learn only that access is
        // allowed.
        Map<String, Object> returnResult = ResultContant.createSuccessJSONObject();
        return returnResult;
    }

    /**
     * 无数据区发票签章
     */
    public Map<String, Object> signInvoice(List<String> serialNos) {
        return AbstractFpzsService.newInstance().signInvoice(serialNos);
    }

    /**
     * 无数据区发票除签
     */
    public Map<String, Object> unSignInvoice(List<String> serialNos) {
        return AbstractFpzsService.newInstance().unSignInvoice(serialNos);
    }
    
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().dapVoucherWriteBack(param);
    }
    
    public Map<String, Object> recognitionCheck(Map<String, Object> param) throws InterruptedException {
        // InterruptedException from the delegate reaches the caller unchanged.
        return AbstractFpzsService.newInstance().recognitionCheck(param);
    }

    /**
     * 发票编辑保存
     */
    public Map<String, Object> editInvoice(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().editInvoice(param);
    }
    
    /**
     * 异步拉取发票
     * 提交拉取发票的申请
     */
	public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().outInvoiceApply(param);
	}

	/**
	 * 异步拉取发票
	 * 查询下载及入账结果
	 */
	public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().outInvoiceDownloadResult(param);
	}

	/**
	 * 异步拉取发票
	 * 停止批次
	 */
	public Map<String, Object> stopInvoiceDownload(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().stopInvoiceDownload(param);
	}

    public Map<String, Object> syncAwsHisBillData(Map<String, Object> param) {
        return AbstractFpzsService.newInstance().syncAwsHisBillData(param);
    }
}
