/*
 * Processes the pending rows of one input-table batch on a worker thread. It queries the ids of
 * rows with this batch_no and status "3", ordered by id, and splits them into pages. The page size
 * comes from the config key input_table_deal_size, with 200 as the default. Each page's id array
 * goes to DeductionUtils.handleInputTable, and a page that throws is logged without stopping the
 * later pages.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ListUtils;

/**
 * 处理一个批次引入表(rim_input_table)中待处理的发票：转换为下载发票的格式并保存到发票
 */
public class DealInputTableTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(DealInputTableTask.class);

    private static final int DEFAULT_SIZE = 200;

    private RequestContext ctx;

    private String batchNo;

    public DealInputTableTask(RequestContext ctx, String batchNo) {
        this.ctx = ctx;
        this.batchNo = batchNo;
    }

    @Override
    public void run() {
        // The context must be set before the query, so the query and the handling run under the
        // caller's context.
        RequestContext.copyAndSet(ctx);
        QFilter batchFilter = new QFilter("batch_no", "=", batchNo);
        // 状态3为待处理
        QFilter statusFilter = new QFilter("status", "=", "3");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_input_table", "id",
                new QFilter[]{batchFilter, statusFilter}, "id");
        if (CollectionUtils.isEmpty(collection)) {
            LOGGER.info("引入表没有待处理的发票:{}", batchNo);
            return;
        }
        List<Object> ids = collection.stream().map(s -> s.get("id")).collect(Collectors.toList());
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "input_table_deal_size");
        // A zero or negative configured size falls back to 200, so splitList never gets an
        // unusable page size.
        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
        for (List<Object> idList : ListUtils.splitList(ids, size)) {
            try {
                DeductionUtils.handleInputTable(idList.toArray());
            } catch (Exception e) {
                LOGGER.error("引入表发票处理失败:" + batchNo, e);
            }
        }
        // The count logged is the number of ids found, not the number handled without error,
        // because failures are caught per page above.
        LOGGER.info("引入表发票处理完成:{},{}", batchNo, ids.size());
    }
}
