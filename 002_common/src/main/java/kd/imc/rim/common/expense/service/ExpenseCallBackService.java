/*
 * Recounts the sign-for totals on reimbursement bills after the original_state of invoices
 * changes. updateExpenseSignCount finds, through rim_expense_relation, each bill linked to the
 * given serial numbers; a bill is identified by the triple expense_id, entityid and resource. It
 * then reads all invoices of that bill from rim_invoice and writes invoice_count, sign_count and
 * original_state onto every matching rim_expense row, in one batch update at the end. The status
 * argument is only logged, because the counts come from the stored original_state, so the
 * invoices' new state must be saved before these methods run.
 */
package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * After invoices are signed for (their paper original received) or unsigned, brings the bills
 * they are reimbursed on up to date: each bill's count of invoices, count of signed originals and
 * original state (1 all signed, 2 some signed, 0 none), as the bill's sign detail page counts
 * them.
 */
public class ExpenseCallBackService {

    private static final Log LOGGER = LogFactory.getLog(ExpenseCallBackService.class);

    private ExpenseCallBackService() {
    }

    /**
     * The invoices were signed for (status "1") or unsigned (status "0").
     */
    public static void signInvoiceBatch(List<String> serialNos, String status) {
        LOGGER.info("发票签收状态{}回写单据:{}", status, serialNos);
        updateExpenseSignCount(serialNos);
    }

    /**
     * The invoices were unsigned.
     */
    public static void unSignInvoiceBatch(List<String> serialNos) {
        // Takes the same path as signing; the "0" appears only in the log.
        signInvoiceBatch(serialNos, "0");
    }

    private static void updateExpenseSignCount(List<String> serialNos) {
        // Null or empty input returns before any query is made.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation",
            "expense_id,entityid,resource", new QFilter[] {new QFilter("serial_no", "in", serialNos)});
        // Several invoices of one bill give several relation rows; the key
        // expense_id|entityid|resource makes sure each bill is recounted only once per call.
        Set<String> handled = new HashSet<>(relations.size());
        List<DynamicObject> updates = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            String expenseId = relation.getString("expense_id");
            String entityId = relation.getString("entityid");
            String resource = relation.getString("resource");
            if (!handled.add(expenseId + "|" + entityId + "|" + resource)) {
                continue;
            }
            QFilter[] billFilters = new QFilter[] {new QFilter("expense_id", "=", expenseId),
                new QFilter("entityid", "=", entityId), new QFilter("resource", "=", resource)};
            // A relation whose bill has no rim_expense row is skipped, so no update is written for
            // it.
            DynamicObjectCollection expenses = QueryServiceHelper.query("rim_expense", "id", billFilters);
            if (expenses.isEmpty()) {
                continue;
            }
            // Reads every serial number of the bill, not only those passed in, so the counts cover
            // the whole bill.
            DynamicObjectCollection billRelations =
                QueryServiceHelper.query("rim_expense_relation", "serial_no", billFilters);
            List<String> billSerialNos = new ArrayList<>(billRelations.size());
            for (DynamicObject billRelation : billRelations) {
                billSerialNos.add(billRelation.getString("serial_no"));
            }
            // A serial number that has no rim_invoice row is left out of both invoice_count and
            // sign_count.
            DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "serial_no,original_state",
                new QFilter[] {new QFilter("serial_no", "in", billSerialNos)});
            int signCount = 0;
            for (DynamicObject invoice : invoices) {
                if ("1".equals(invoice.getString("original_state"))) {
                    signCount++;
                }
            }
            // With 3 invoices of which 1 has original_state "1", signCount is 1 and the state is
            // "2"; 3 of 3 gives "1"; none signed gives "0", and so does a bill with no invoices.
            String originalState = signCount == 0 ? "0" : (signCount == invoices.size() ? "1" : "2");
            // Every rim_expense row that matches the triple gets the same counts.
            for (DynamicObject expense : expenses) {
                DynamicObject update = BusinessDataServiceHelper.newDynamicObject("rim_expense");
                update.set("id", expense.get("id"));
                update.set("invoice_count", invoices.size());
                update.set("sign_count", signCount);
                update.set("original_state", originalState);
                updates.add(update);
            }
        }
        // Saves all bills in one call; when no bill matched, nothing is saved.
        if (!updates.isEmpty()) {
            SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
        }
    }
}
