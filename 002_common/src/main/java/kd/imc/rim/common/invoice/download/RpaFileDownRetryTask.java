/*
 * Runs one re-application on a worker thread: it installs the captured request context, rebuilds
 * apply data for the given invoice numbers and submits it with the original date range and retry
 * count. It returns TRUE once the work finishes; exceptions propagate to whoever collects the
 * result.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.MapUtils;

/**
 * 重新申请执行线程
 */
public class RpaFileDownRetryTask implements Callable<Boolean> {

	private final static Log LOGGER = LogFactory.getLog(RpaFileDownRetryTask.class);

	/**
	 * RequestContext
	 */
	private RequestContext rc;

	/**
	 * 纳税人识别号
	 */
	private String taxNo;

	/**
	 * 需要重新申请的发票号码
	 */
	private List<String> invoiceNoList;

	/**
	 * 发票类型，大于0时按此类型过滤
	 */
	private Long invoiceTypeParam;

	private Date invoiceStartdate;

	private Date invoiceEnddate;

	/**
	 * Passed through to the download log, which records it only when positive.
	 */
	private int reapplyTimes;

	// 构造器
	public RpaFileDownRetryTask(RequestContext rc,
								String taxNo,
								List<String> invoiceNoList,
								Long invoiceType,
								Date invoiceStartdate,
								Date invoiceEnddate,
								int reapplyTimes) {
		this.rc = rc;
		this.taxNo = taxNo;
		this.invoiceNoList = invoiceNoList;
		this.invoiceTypeParam = invoiceType;
		this.invoiceStartdate = invoiceStartdate;
		this.invoiceEnddate = invoiceEnddate;
		this.reapplyTimes = reapplyTimes;
	}

	@Override
	public Boolean call() throws Exception {
		// Must run before the service is used, since its queries and saves run on this thread.
		RequestContext.copyAndSet(rc);
		RpaFileDownApplyService rpaFileDownApplyService = new RpaFileDownApplyService();
		Map<String, JSONArray> applyFiles = rpaFileDownApplyService.replenishApplyData(taxNo, invoiceNoList, invoiceTypeParam);
		// No qualifying invoices means no request; the attempt is only logged.
		if (MapUtils.isNotEmpty(applyFiles)) {
			rpaFileDownApplyService.applyTaxFile(applyFiles, invoiceStartdate, invoiceEnddate, reapplyTimes);
		} else {
			LOGGER.info("重新申请文件下载，组装参数为空，不申请");
		}
		return Boolean.TRUE;
	}

}
