/*
 * Formats the original-invoice registration list by filling a computed unsign_count column with
 * the number of invoices not yet registered.
 */
package kd.imc.rim.formplugin.expense;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 原始发票登记列表
 *
 */
public class ExpenseSignListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {

    }

    public void expandClick(ListExpandEvent evt) {
        System.out.print(1);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        // Only the unsign_count column is formatted. Its value is the row's invoice_count minus
        // sign_count, shown as an int; for example, 5 and 3 give 2.
        if ("unsign_count".equals(key)) {
            DynamicObject rowData = e.getRowData();
            BigDecimal invoice_count = rowData.getBigDecimal("invoice_count");
            BigDecimal sign_count = rowData.getBigDecimal("sign_count");
            e.setFormatValue(invoice_count.subtract(sign_count).intValue());
        }
    }
}
