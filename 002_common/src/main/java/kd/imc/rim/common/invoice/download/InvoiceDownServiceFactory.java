/*
 * Picks the implementation of a download or apply service for a tax number from its deduction
 * type, which DeductionConstant.getDkType supplies as a string code. Several branches first pass
 * that type through InvoiceDownloadConstant.convertLqCollect; the others use the raw type.
 * newInstanceForApply always returns a service, while the init-apply and download methods return
 * null when nothing matches. The login flag reaches only the in/out services for types "1" and
 * "4".
 */
package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.AisinoHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.AisinoInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.AisinoInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.BwHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.HolytaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewAgricInvoiceTableDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInOutInvoiceSyncDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInvoiceFileDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.TaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.ImcConfigUtil;

public class InvoiceDownServiceFactory {

    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        // The type is converted first; an unknown or null type falls back to the same
        // implementation as "2".
        String type = DeductionConstant.getDkType(taxNo);
        type = InvoiceDownloadConstant.convertLqCollect(taxNo, type);
        if ("2".equals(type)) {
            return new HolytaxInputOutInvoiceApplyServiceImpl();
        } else if ("3".equals(type)) {
            return new AisinoInputOutInvoiceApplyServiceImpl();
        } else if ("1".equals(type)) {
            return new ShuipanNewInputOutInvoiceApplyServiceImpl();
        } else if ("4".equals(type)) {
            return new NewEtaxInputOutInvoiceApplyServiceImpl();
        } else if ("5".equals(type)) {
            return new LqInputOutInvoiceApplyServiceImpl();
        } else {
            return new HolytaxInputOutInvoiceApplyServiceImpl();
        }
    }

    public static InputOutInvoiceApplyService newInstanceForInitApply(String taxNo) {
        // Uses the raw type with no conversion; returns null for anything but "5".
        String dkType = DeductionConstant.getDkType(taxNo);
        if ("5".equals(dkType)) {
            return new LqInputInvoiceInitApplyServiceImpl();
        }
        return null;
    }

    public static InvoiceDownService newInstanceForDown(String downType, String taxNo) {
        // Passes login as false.
        return newInstanceForDown(downType, taxNo, false);
    }

    public static InvoiceDownService newInstanceForDown(String downType, String taxNo, boolean login) {
        String dkType = DeductionConstant.getDkType(taxNo);
        // Looks up the tax number's deduction type, then dispatches on it.
        return newInstanceForDownByDkType(downType, dkType, login, taxNo);
    }

    public static InvoiceDownService newInstanceForDownByDkType(String downType, String dkType, String taxNo) {
        // Here the caller supplies the deduction type, so no lookup is made for the tax number;
        // login is false.
        return newInstanceForDownByDkType(downType, dkType, false, taxNo);
    }

    /**
     * Dispatches first on downType, then on the deduction type. Any pair that is not listed falls
     * through to null.
     */
    private static InvoiceDownService newInstanceForDownByDkType(String downType, String dkType, boolean login,
            String taxNo) {
        if ("head".equals(downType)) {
            // Header download converts the type first; type "1" has no header service here, so it
            // gives null.
            dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
            if ("2".equals(dkType)) {
                return new HeaderInvoiceDownServiceImpl();
            } else if ("3".equals(dkType)) {
                return new AisinoHeaderInvoiceDownServiceImpl();
            } else if ("5".equals(dkType)) {
                // 乐企
                return new LqHeaderInvoiceDownServiceImpl();
            } else if ("6".equals(dkType)) {
                return new BwHeaderInvoiceDownServiceImpl();
            } else if ("4".equals(dkType)) {
                // 新电子税局
                return new NewEtaxHeaderInvoiceDownServiceImpl();
            }
        } else if ("taxperiod".equals(downType)) {
            // When the config value rim_deduction/leqi_down_selected is "1", conversion is skipped
            // and the raw type decides; a raw "5" then finds no period service and gives null.
            String downSelected = ImcConfigUtil.getValue("rim_deduction", "leqi_down_selected");
            if (!"1".equals(downSelected)) {
                dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
            }
            if ("1".equals(dkType)) {
                return new ShuipanNewTaxperiodInvoiceDownServiceImpl();
            } else if ("2".equals(dkType)) {
                return new TaxperiodInvoiceDownServiceImpl();
            } else if ("4".equals(dkType)) {
                return new NewEtaxTaxperiodInvoiceDownServiceImpl();
            }
        } else if ("input_init_down".equals(downType)) {
            // Uses the raw type; only "5" has an initial download service.
            if ("5".equals(dkType)) {
                return new LqInputInvoiceInitDownServiceImpl();
            }
        } else if ("invoice_file_down".equals(downType)) {
            // Types "4" and "5" share the same file download service.
            if ("4".equals(dkType) || "5".equals(dkType)) {
                return new NewEtaxInvoiceFileDownServiceImpl();
            }
        } else if ("agric_invoice_down".equals(downType)) {
            // 新电子税局
            if ("4".equals(dkType)) {
                return new NewAgricInvoiceTableDownServiceImpl();
            }
        } else {
            // Handles "in_output" and any other downType not matched above, using the converted
            // type.
            dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
            if ("1".equals(dkType)) {
                return new ShuipanNewInOutInvoiceDownServiceImpl(login);
            } else if ("2".equals(dkType)) {
                return new InOutputInvoiceDownServiceImpl();
            } else if ("3".equals(dkType)) {
                return new AisinoInOutInvoiceDownServiceImpl();
            } else if ("4".equals(dkType)) {
                // For type "4", isSyncDown for the tax number chooses between the sync and the
                // non-sync implementation.
                if (!InvoiceDownloadConstant.isSyncDown(taxNo)) {
                    return new NewEtaxInOutInvoiceDownServiceImpl(login);
                } else {
                    return new NewEtaxInOutInvoiceSyncDownServiceImpl(login);
                }
            } else if ("5".equals(dkType)) {
                return new LqInOutInvoiceDownServiceImpl();
            }
        }
        // Reached by any combination not matched above; callers must handle null.
        return null;
    }
}
