/*
 * Handles a list action that asks for tax-bureau source files for the selected invoices. After the
 * permission check and the empty and size limits, it re-queries the selected rows. Each invoice is
 * then screened: a rejected one adds a reason line to a shared message buffer, and an accepted one
 * becomes a JSON entry grouped by buyer tax number, while the earliest and latest accepted invoice
 * dates are tracked. If any invoice passes, the grouped map and the date range go to
 * RpaFileDownApplyService.applyTaxFile in one call, and its result decides which notice is shown.
 * If none pass, only the collected reasons are shown.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.RpaFileDownApplyService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 下载税局源文件
 */
public class DownTaxFileOperateService extends InvoiceOperateService {

    /**
     * Stores the action type and form plugin in the inherited fields; operate later casts the
     * plugin to AbstractListPlugin, so it must be a list plugin.
     */
    public DownTaxFileOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if (this.checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownTaxFileOperateService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            // 限制数量
            int maxSizeDownEleFile = InvoiceDownloadConstant.getPageSizeFromConfig(5000, "max_size_down_ele_file");
            // The limit comes from configuration with 5000 as the default; a larger selection
            // stops here, before any query is run.
            if (selectCollection.size() > maxSizeDownEleFile) {
                String msg = String.format(ResManager.loadKDString("当前最大允许下载发票文件的数量为%1$s", "DownTaxFileOperateService_13", "imc-rim-formplugin"), maxSizeDownEleFile);
                this.plugin.getView().showTipNotification(msg, 2000);
                return;
            }

            // 查询所需字段
            QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            // One query loads every field needed both for screening and for the request payload;
            // collection.size(), not the selection size, is the total reported at the end.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,invoice_code,invoice_no"
                    + ",invoice_date,buyer_tax_no,invoice_type,serial_no,buyer_name,saler_tax_no,saler_name,total_amount", new QFilter[]{idFilter});

            // 获取所有发票的流水号
            Object[] serialNos = collection.stream().map(s -> s.getString("serial_no")).toArray();

            // 根据serialNos获取已经下载过税局文件的发票；
            Set<String> downloadedTaxFileNos = InvoiceDownHelper.getDownloadedTaxFileNos(serialNos);
            // Key is the buyer tax number and value is the JSON list of that buyer's accepted
            // invoices; the whole map is sent in a single apply call.
            Map<String, JSONArray> applyFiles = new HashMap<>(8);
            StringBuilder message = new StringBuilder();
            int successNum = 0;
            // The value is searched as a plain string with contains, so a buyer tax number matches
            // if it appears anywhere inside it, e.g. "A" matches a value "A,B".
            String lqTaxNoStr = ImcConfigUtil.getValue("rim_deduction", "leqi_taxno_down_ele_file");
            // 过滤数据
            Date minInvoiceDate = null;
            Date maxInvoiceDate = null;
            for (DynamicObject invoice : collection) {
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
                String invoiceCode = invoice.getString("invoice_code");
                String invoiceNo = invoice.getString("invoice_no");
                String buyerTaxNo = invoice.getString("buyer_tax_no");
                String serialNo = invoice.getString("serial_no");
                Date invoiceDate = invoice.getDate("invoice_date");
                String buyerName = invoice.getString("buyer_name");
                String salerTaxNo = invoice.getString("saler_tax_no");
                String salerName = invoice.getString("saler_name");
                String totalAmount = DynamicObjectUtil.fieldToString(invoice.get("total_amount"));
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);

                // This check uses continue, so later checks are skipped and the invoice neither
                // gets a second reason nor is counted as accepted.
                if (downloadedTaxFileNos.contains(serialNo)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s已经下载了税局文件，请勿重复申请。", "DownTaxFileOperateService_7", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                // Checks run in order: type, invoice date, buyer tax number, then receiving
                // channel. Only the first failing check produces a reason for an invoice.
                if (!InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s非数电发票，不支持下载税局文件。", "DownTaxFileOperateService_2", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else if (invoiceDate == null
                        || DateUtils.isTimeZero(invoiceDate)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s开票日期不完整，请先从税局同步数据后重试。", "DownTaxFileOperateService_3", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else if (StringUtils.isEmpty(buyerTaxNo)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s购方税号为空，请先重新采集发票后重试。", "DownTaxFileOperateService_4", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else {
                    // The buyer's dkType selects the path; only "4", "5", or a buyer tax number
                    // found in the configured string gets past this point.
                    String dkType = DeductionConstant.getDkType(buyerTaxNo);
                    // Both flags can hold at once: a dkType of "4" whose tax number is also in the
                    // configured string must pass both the city check and the account check.
                    boolean isLqTaxno = "5".equals(dkType) || (StringUtils.isNotBlank(lqTaxNoStr) && lqTaxNoStr.contains(buyerTaxNo));
                    if ("4".equals(dkType) || isLqTaxno) {
                        // The city is looked up for every accepted invoice and sent as cityCode,
                        // but it must be non-empty only on the isLqTaxno path; a "4"-only invoice
                        // may send an empty value.
                        String taxCity = AllEleAuthUtil.getTaxCity(buyerTaxNo);
                        if (isLqTaxno) {
                            if (StringUtils.isEmpty(taxCity)) {
                                String msg = String.format(ResManager.loadKDString("收票通道为【乐企平台】,发票：%1$s购方税号%2$s，必须在发票云企业基础资料配置企业所属税局地区编码才能下载数电版式⽂件。", "DownTaxFileOperateService_14", "imc-rim-formplugin"), codeGroup, buyerTaxNo);
                                message.append(msg);
                                message.append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }
                        if ("4".equals(dkType)) {
                            // On the "4" path the buyer must have an account configured; otherwise
                            // the invoice is skipped with a reason.
                            String allEaccount = AllEleAuthUtil.getAllEaccount(buyerTaxNo);
                            if (StringUtils.isEmpty(allEaccount)) {
                                String msg = String.format(ResManager.loadKDString("收票通道为【新电子发票服务平台】,发票：%1$s购方税号%2$s未配置数电账号，请先到“发票云-基础资料-企业管理-数电配置”配置收票账号。", "DownTaxFileOperateService_6", "imc-rim-formplugin"), codeGroup, buyerTaxNo);
                                message.append(msg);
                                message.append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }
                        // Running min/max: the first accepted date sets both bounds, and later
                        // dates only widen them. For example, dates 5, 2 and 9 give min 2 and max
                        // 9.
                        if (minInvoiceDate == null) {
                            minInvoiceDate = invoiceDate;
                        } else {
                            if (minInvoiceDate.compareTo(invoiceDate) > 0) {
                                minInvoiceDate = invoiceDate;
                            }
                        }

                        if (maxInvoiceDate == null) {
                            maxInvoiceDate = invoiceDate;
                        } else {
                            if (maxInvoiceDate.compareTo(invoiceDate) < 0) {
                                maxInvoiceDate = invoiceDate;
                            }
                        }
                        // getOrDefault plus put creates the buyer's list on its first invoice and
                        // then reuses it, since getOrDefault alone does not store the new array.
                        JSONArray invoices = applyFiles.getOrDefault(buyerTaxNo, new JSONArray());
                        JSONObject json = new JSONObject();
                        json.put("invoiceNo", invoiceNo);
                        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
                        Set<Integer> fileTypeSet = new HashSet<>(1);
                        // fileTypes always holds the single value -1, passed to the apply service
                        // as it stands.
                        fileTypeSet.add(-1);
                        json.put("fileTypes", fileTypeSet);
                        json.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
                        json.put("buyerTaxNo", buyerTaxNo);
                        json.put("buyerName", buyerName);
                        json.put("salerTaxNo", salerTaxNo);
                        json.put("salerName", salerName);
                        json.put("totalAmount", totalAmount);
                        json.put("cityCode", taxCity);
                        invoices.add(json);
                        applyFiles.put(buyerTaxNo, invoices);
                        successNum++;
                    } else {
                        String msg = String.format(ResManager.loadKDString("发票：%1$s购方税号%2$s的收票通道非【新电子发票服务平台】或【乐企平台】，请先到“发票云-基础资料-企业管理-企业信息”配置收票通道。", "DownTaxFileOperateService_5", "imc-rim-formplugin"), codeGroup, buyerTaxNo);
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }
            }
            String msg = message.toString();
            // The map is non-empty exactly when at least one invoice passed every check.
            if (!ObjectUtils.isEmpty(applyFiles)) {
                // 发起RPA申请
                RpaFileDownApplyService rpaFileDownApplyService = new RpaFileDownApplyService();
                JSONObject rtn = rpaFileDownApplyService.applyTaxFile(applyFiles, minInvoiceDate, maxInvoiceDate, 0);
                // On failure only the service description is shown, and the local rejection
                // reasons collected in message are dropped.
                if (!ResultContant.isSuccess(rtn)) {
                    this.plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败:%1$s", "DownTaxFileOperateService_10", "imc-rim-formplugin"), rtn.getString("description")));
                    return;
                }
                // The success count shown comes from the service result, not the local counter.
                // Failures are the total minus that count, e.g. 10 queried and 7 reported gives 3,
                // which includes the locally rejected invoices.
                int successNumResult = rtn.getIntValue("successNum");
                // The summary with reasons appears only when some invoice was rejected locally;
                // otherwise the plain success notice is shown.
                if (StringUtils.isNotEmpty(msg)) {
                    this.plugin.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条，下载税局源文件申请成功%2$s条，下载记录请到“发票归集管理-数据同步日志查询”列表中查看。申请失败%3$s条", "DownTaxFileOperateService_12", "imc-rim-formplugin"), collection.size(), successNumResult, collection.size() - successNumResult), message.toString(), MessageTypes.Default);
                } else {
                    this.plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功，下载记录请到“发票归集管理-数据同步日志查询”列表中查看", "DownTaxFileOperateService_11", "imc-rim-formplugin"));
                }
            } else {
                // Nothing was accepted, so the reasons are shown with 0 successes out of the
                // queried total.
                ViewUtil.showMessage(this.plugin, ResManager.loadKDString("下载税局源文件", "DownTaxFileOperateService_8", "imc-rim-formplugin"), msg, 0, collection.size());
            }
        } else {
            // Without permission no selection is read and no query is run.
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“下载税局源文件”权限，请联系管理员。", "DownTaxFileOperateService_1", "imc-rim-formplugin"));
        }
    }
}
