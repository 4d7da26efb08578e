/*
 * Maps an operation key, such as a toolbar button or hyperlink field key from an invoice query
 * page, to a new InvoiceOperateService that carries it out. The first newInstance is a long chain
 * of string comparisons that passes the key itself to the chosen service, so one service class can
 * serve several related keys and branch on the key internally. orgId is forwarded only to the
 * deduction and login-based services. The second overload covers only the login services that take
 * an end callback, and both overloads return null for keys they do not know, so callers must check
 * the result before using it.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.hyperlink.AsyncStatusHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.AuditResultHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ClassInvoiceHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ExpenseDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.VoucherDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.impl.BatchDeductLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DownInvoiceLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.GetAsyncResultLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplyDownLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplySelectLoginOperateService;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

/**
 * @Description 发票操作工厂创建操作实例
 */
public class InvoiceOperateFactory {

    /**
     * 操作工厂创建实例
     * <p>
     * 根据操作类型，创建对应的实例
     *
     * @param method 操作的key
     */
    public static InvoiceOperateService newInstance(String method, Long orgId, AbstractFormPlugin plugin) {

        // Each comparison puts the literal on the left, so a null method matches nothing, falls to
        // the final else and yields null instead of throwing.
        if ("add_expense".equals(method)) {
            return new ExpenseOperateService(method, plugin);
        } else if ("mul_class_name".equals(method)) {
            // A hyperlink service can be returned here because the hyperlink services are
            // InvoiceOperateService subtypes, so field-link clicks and button operations share
            // this one entry point.
            return new ClassInvoiceHyperLinkService(method, plugin);
        } else if ("download_invoice".equals(method)) {
            return new DownloadOperateService(method, plugin);
        } else if ("download_xml".equals(method)) {
            return new DownloadElectricOperateService(method, plugin);
        } else if ("download_inv_attach".equals(method)) {
            return new DownloadInvoiceAttachOperateService(method, plugin);
        } else if ("add_vouch".equals(method)) {
            return new VouchOperateService(method, plugin);
        } else if ("export".equals(method) || "export_head".equals(method)) {
            // Both export keys share one service, which receives the exact key and can tell the
            // two apart by it.
            return new ExportOperateService(method, plugin);
        } else if ("deduction_select".equals(method) || "deduction_unselect".equals(method)) {
            // Deduct selection needs orgId, unlike the services above, so it is passed along with
            // the key and plugin.
            return new DeductOperateService(method, orgId, plugin);
        } else if ("deduction_tax".equals(method) || "undeduction_tax".equals(method)) {
            return new DeductTaxOperateService(method, plugin);
        } else if ("invoice_sign".equals(method)) {
            // Signing and unsigning have separate branches but build the same class; the key
            // passed in is the only thing that differs.
            return new SignOperateService(method, plugin);
        } else if ("invoice_unsign".equals(method)) {
            return new SignOperateService(method, plugin);
        } else if ("change_org".equals(method) || "change_taxorg".equals(method)) {
            return new ChangeOrgOperateService(method, plugin);
        } else if ("delete_invoice".equals(method)) {
            return new DeleteOperateService(method, plugin);
        } else if ("download_template".equals(method) || "import_invoice".equals(method) || "import_result".equals(method) || "item_import".equals(method)) {
            // Four import-related keys map to one ImportOperateService, which receives whichever
            // key triggered it.
            return new ImportOperateService(method, plugin);
        } else if ("invoice_detail".equals(method)) {
            return new InvoiceDetailOperateService(method, plugin);
        } else if ("invoice_no".equals(method) || "total_amount".equals(method)) {
            // The links on invoice number, total amount, sequence number and e-ticket number all
            // open through InvoiceDetailHyperLinkService, differing only by the key passed in.
            return new InvoiceDetailHyperLinkService(method, plugin);
        } else if ("sequence_no".equals(method)) {
            return new InvoiceDetailHyperLinkService(method, plugin);
        } else if ("eticket_no".equals(method)) {
            return new InvoiceDetailHyperLinkService(method, plugin);
        } else if ("audit_result".equals(method)) {
            return new AuditResultHyperLinkService(method, plugin);
        } else if ("vouch_no".equals(method)) {
            return new VoucherDetailHyperLinkService(method, plugin);
        } else if ("expense_num".equals(method)) {
            return new ExpenseDetailHyperLinkService(method, plugin);
        } else if ("tax_recorded_status".equals(method) || "authenticate_flag".equals(method) || "agric_handle_status".equals(method)) {
            // Three status columns share AsyncStatusHyperLinkService, which gets the column key to
            // know which status was clicked.
            return new AsyncStatusHyperLinkService(method, plugin);
        } else if ("invoice_tag".equals(method)) {
            return new EditTagOperateService(method, plugin);
        } else if ("invoice_check".equals(method)) {
            return new CheckOperateService(method, plugin);
        } else if ("delete_person_invoice".equals(method)) {
            return new DelPersonInvoiceService(method, plugin);
        }else if ("update_vouch".equals(method)) {
            return new UpdateVouchService(method, plugin);
        } else if ("class_invoice".equals(method)) {
            return new ClassInvoiceService(method, plugin);
        } else if ("close".equals(method)) {
            // The close key creates no service: it closes the parent of the current view and then
            // leaves the chain, so the method returns null through the final return below.
            plugin.getView().getParentView().close();
        } else if ("export_config".equals(method)) {
            return new ExportConfigOperateService(method, plugin);
        } else if ("deduct_login".equals(method)) {
            // From here to the ready-select key, each login-based deduction service receives orgId
            // in addition to the key and plugin.
            return new DeductionLoginOperateService(method, orgId, plugin);
        } else if ("deduct_login_select".equals(method)) {
            return new DeductSelectLoginOperateService(method, orgId, plugin);
        } else if ("deduct_login_batch_deduct".equals(method)) {
            return new BatchDeductLoginOperateService(method, orgId, plugin);
        } else if ("deduct_login_down_invoice".equals(method)) {
            return new DownInvoiceLoginOperateService(method, orgId, plugin);
        } else if ("down_reapply_login".equals(method)) {
            return new ReapplyDownLoginOperateService(method, orgId, plugin);
        } else if ("select_reapply_login".equals(method)) {
            return new ReapplySelectLoginOperateService(method, orgId, plugin);
        } else if ("deduct_login_get_async_result".equals(method)) {
            return new GetAsyncResultLoginOperateService(method, orgId, plugin);
        } else if ("deduct_login_ready_select".equals(method)) {
            return new ReadySelectConfirmLoginOperateService(method, orgId, plugin);
        } else if ("excel_select".equals(method) || "excel_select_upload".equals(method) || "excel_select_result".equals(method)) {
            return new SelectInvoiceExcelService(method, plugin);
        } else if ("collect_invoice".equals(method)) {
            return new CollectInvoiceService(method, plugin);
        } else if ("relay_invoice".equals(method)) {
            return new RelayInvoiceService(method, plugin);
        } else if ("down_tax_file".equals(method)) {
            return new DownTaxFileOperateService(method, plugin);
        } else if ("agric_handle".equals(method)) {
            return new AgricHandleConfirmOperateService(method, plugin);
        } else if ("modify_deduction_flag".equals(method)) {
            return new ModifyDeductionFlagService(method, plugin);
        } else if ("recorded_commit".equals(method) || "recorded_update".equals(method) || "recorded_revoke".equals(method)
                || "maintain_recorded_purpose".equals(method) || "recorded_etax_callback".equals(method) || "maintain_recorded_time".equals(method)) {
            // Six recorded-related keys go to TaxRecordedOperateService, which branches on the key
            // it is given.
            return new TaxRecordedOperateService(method, plugin);
        } else if ("rim_progress_window".equals(method)) {
            return new RimProgressOperateService(method, plugin);
        }else if ("deduction_ready_select".equals(method)){
            return new DeductionReadySelectService(method, plugin);
        } else if ("deduction_ready_select_cancel".equals(method)){
            return new DeductionReadySelectCancelService(method, plugin);
        } else {
            // Any key not listed above returns null, which callers must treat as no operation to
            // run.
            return null;
        }

        // Reached only after the close branch, since every other branch returns directly.
        return null;
    }

    /**
     * Overload for services that report completion: endCallback is handed to the service
     * constructor. Only three login keys are supported here, and any other key, including keys the
     * first overload knows, returns null.
     */
    public static InvoiceOperateService newInstance(String method, Long orgId, AbstractFormPlugin plugin, Consumer<String> endCallback) {
        if ("deduct_login_batch_deduct".equals(method)) {
            return new BatchDeductLoginOperateService(method, orgId, plugin, endCallback);
        } else if ("deduct_login_ready_select".equals(method)) {
            return new ReadySelectConfirmLoginOperateService(method, orgId, plugin, endCallback);
        } else if ("deduct_login_select".equals(method)) {
            return new DeductSelectLoginOperateService(method, orgId, plugin, endCallback);
        }
        return null;
    }
}
