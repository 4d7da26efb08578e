/*
 * Hooks into invoice saving at the beforeSave step. It only logs a fixed marker and reads the
 * invoice_info string from the first object, writing nothing back to either object or to the JSON
 * parameters.
 */
package kd.imc.rim.common.ek.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;

public class EkSaveTestServiceImpl implements InvoiceSaveEkService {

    private static Log LOGGER = LogFactory.getLog(EkSaveTestServiceImpl.class);
    @Override
    public void beforeSave(DynamicObject po, DynamicObject dboj, JSONObject paramJo) {

        LOGGER.info("二开测试EkSaveTestServiceImpl.beforeSave");
        String invoiceInfo = po.getString("invoice_info");
        invoiceInfo.equals("ex");
    }

}
