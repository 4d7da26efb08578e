/*
 * Handles agricultural invoices by reusing the batch submission and ledger logging of
 * DeductSelectService. It overrides only the title and the status write, which marks submitted
 * invoices through the agricultural handling status with value "1".
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;

/**
 * 农产品发票处理：与勾选相同的分批提交与台账记录，处理中的状态记在发票的农产品处理状态上
 */
public abstract class AgricInvoiceHandleService extends DeductSelectService {

    @Override
    public String getTitle() {
        return ResManager.loadKDString("农产品处理", "AgricInvoiceHandleService_0", "imc-rim-common");
    }

    /**
     * 提交成功的发票记为农产品处理中
     */
    @Override
    public void updateInvoiceSelecting(Map<String, String> serialNoStatusMap) {
        // Drops any entry with a null serial number; the caller's map must therefore be mutable.
        serialNoStatusMap.remove(null);
        if (CollectionUtils.isEmpty(serialNoStatusMap)) {
            return;
        }
        // When the map has entries left, they are all written with handling status "1".
        new DeductInvoiceOperateService().updateMainInvoiceHanding(serialNoStatusMap, "1");
    }
}
