/*
 * Edit dialog for the agricultural-product preprocessing of a batch of invoices passed in the
 * custom parameter "invoices". Each invoice becomes one entry row, and the user picks a
 * preprocessing type per row. When the querytype is "agric_handle_selfproduced" only the
 * agric_prehandletype1 column is shown; for any other querytype only agric_prehandletype2 is
 * shown. propertyChanged recalculates a row's deduction purpose, agricultural partial amount and
 * effective tax amount when its type or partial amount changes. For one type it totals the
 * invoice's items, which are loaded once and cached as JSON in the row's "datajson_tag". On OK
 * every row is checked and turned into a JSON object; if any check fails the messages are shown,
 * otherwise the rows go back to the parent inside one parameter object.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 农产品预处理明细修改
 */
public class AgricHandleEditPlugin extends AbstractFormPlugin {

    /**
     * Key of the entry grid that holds one row per invoice.
     */
    private static final String ENTRY_GRID = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {"btnok", "btncancel"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parameter is serialized and parsed again so that each element can be read as a
        // JSONObject, whatever type it was passed as.
        JSONArray invoiceList = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get("invoices")));
        String querytype = (String) customParams.get("querytype");

        // The rows are written between beginInit and endInit, so they load as initial data.
        // updateView then refreshes the grid.
        getModel().beginInit();
        for (int i = 0; i < invoiceList.size(); i++) {
            JSONObject object = invoiceList.getJSONObject(i);
            int row = this.getModel().createNewEntryRow(ENTRY_GRID);
            getModel().setValue("id", object.getString("id"), row);
            getModel().setValue("invoice_code", object.getString("invoice_code"), row);
            getModel().setValue("invoice_no", object.getString("invoice_no"), row);
            getModel().setValue("electronic_no", object.getString("electronic_no"), row);
            getModel().setValue("serial_no", object.getString("serial_no"), row);
            Long itemInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            getModel().setValue("invoice_type", itemInvoiceType, row);

            getModel().setValue("invoice_date", object.getString("invoice_date"), row);
            getModel().setValue("invoice_amount", object.getString("invoice_amount"), row);
            getModel().setValue("total_tax_amount", object.getString("total_tax_amount"), row);
            BigDecimal effectiveTaxAmount = object.getBigDecimal("effective_tax_amount");
            // A missing or zero effective tax amount falls back to the total tax, so a row with
            // total tax 9.00 and effective 0 starts at 9.00.
            if (effectiveTaxAmount == null || effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                getModel().setValue("effective_tax_amount", object.getString("total_tax_amount"), row);
            } else {
                getModel().setValue("effective_tax_amount", effectiveTaxAmount, row);
            }
            getModel().setValue("buyer_tax_no", object.getString("buyer_tax_no"), row);
            // 默认用途为申报抵扣
            getModel().setValue("deduction_purpose", "1", row);
            // 默认所属组织
            getModel().setValue("org", DynamicObjectUtil.getDynamicObjectLongValue(object.get("org")), row);

            getModel().setValue("saler_name", object.getString("saler_name"), row);
            getModel().setValue("saler_tax_no", object.getString("saler_tax_no"), row);
            getModel().setValue("invoice_risk_level", object.getString("invoice_risk_level"), row);
            getModel().setValue("agric_handle_status", object.getString("agric_handle_status"), row);
        }
        getModel().endInit();
        this.getView().updateView();

        // Only the type column that matches the query type stays visible; the click handler reads
        // the same column.
        boolean isself = "agric_handle_selfproduced".equals(querytype);
        if (isself) {
            getView().setVisible(false, "agric_prehandletype2");
        } else {
            getView().setVisible(false, "agric_prehandletype1");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Every branch uses the row whose value was changed, taken from the change set.
        int[] selectRows = new int[] {e.getChangeSet()[0].getRowIndex()};
        if ("agric_prehandletype1".equals(fieldKey)) {

            Object agricPrehandletype1 = getModel().getValue("agric_prehandletype1", selectRows[0]);
            // This type zeroes both amounts and locks the purpose on this row only. The other
            // branches unlock it again.
            if ("14".equals(agricPrehandletype1)) {
                // 选择 法定不可抵扣业务，用途为不抵扣
                getModel().setValue("deduction_purpose", "2", selectRows[0]);
                getView().setEnable(false, selectRows[0], "deduction_purpose");
                getModel().setValue("effective_tax_amount", BigDecimal.ZERO, selectRows[0]);

                getModel().setValue("agric_partial_amount", BigDecimal.ZERO, selectRows[0]);

            } else if ("15".equals(agricPrehandletype1)) {
                // 选择了部分自产业务,用途默认是申报抵扣,但是可以修改。
                getModel().setValue("deduction_purpose", "1", selectRows[0]);
                // The amounts are left as they are here. The effective tax is recomputed once the
                // partial amount is edited.
                getView().setEnable(true, selectRows[0], "deduction_purpose");
            } else {
                // 默认用途为申报抵扣
                getModel().setValue("deduction_purpose", "1", selectRows[0]);

                // 选择其他业务，用途为申报抵扣，计算抵扣税额
                BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(getModel().getValue("invoice_amount", selectRows[0]))
                        .multiply(new BigDecimal("0.09"));

                // For the other types, the effective tax is 9% of the invoice amount, so an amount
                // of 1000 gives 90. The partial amount is reset to zero.
                getModel().setValue("effective_tax_amount", effectiveTaxAmount, selectRows[0]);

                getModel().setValue("agric_partial_amount", BigDecimal.ZERO, selectRows[0]);
                // 并设置可修改
                getView().setEnable(true, selectRows[0], "deduction_purpose");
            }
        } else if ("agric_prehandletype2".equals(fieldKey)) {
            Object agricPrehandletype2 = getModel().getValue("agric_prehandletype2", selectRows[0]);
            // 监控类型修改计算金额
            if ("17".equals(agricPrehandletype2)) {
                getModel().setValue("effective_tax_amount", getModel().getValue("total_tax_amount", selectRows[0]), selectRows[0]);
            } else {
                // Left is the summed pre-tax amount of the agricultural items and right is the
                // summed tax of the other items. The effective tax is right plus 9% of left:
                // agricultural items of 500 and other tax of 13 give 13 + 45 = 58, which is then
                // passed through BigDecimalUtil.format.
                Pair<BigDecimal, BigDecimal> partialItemsAmount = getPartialItemsAmount(selectRows[0]);
                BigDecimal agricPartialAmount = partialItemsAmount.getLeft();
                getModel().setValue("agric_partial_amount", agricPartialAmount, selectRows[0]);
                BigDecimal effectiveTaxAmount = partialItemsAmount.getRight();
                effectiveTaxAmount = effectiveTaxAmount.add(agricPartialAmount.multiply(new BigDecimal("0.09")));
                getModel().setValue("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount), selectRows[0]);
            }
        } else if ("agric_partial_amount".equals(fieldKey)) {
            // 部分金额改变后，重新计算抵扣税额
            Object agricPrehandletype1 = getModel().getValue("agric_prehandletype1", selectRows[0]);
            // Only a type-1 value of "15" ties the effective tax to the partial amount. For
            // example, 200 gives 18.
            if ("15".equals(agricPrehandletype1)) {
                BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(getModel().getValue("agric_partial_amount", selectRows[0]))
                        .multiply(new BigDecimal("0.09"));
                getModel().setValue("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount), selectRows[0]);
            }
        }
    }


    /**
     * 计算自产中，属于、不属于部分金额
     *
     * @param selectRow 行号
     * @return 属于、不属于部分金额
     */
    private Pair<BigDecimal, BigDecimal> getPartialItemsAmount(int selectRow) {
        // Both sums start at zero, so an invoice with no items yields (0, 0).
        BigDecimal agricAmount = BigDecimal.ZERO;
        BigDecimal otherTaxAmount = BigDecimal.ZERO;
        String serialNo = (String) this.getModel().getValue("serial_no", selectRow);
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("invoice_type", selectRow));
        String datajsonTag = (String) getModel().getValue("datajson_tag", selectRow);
        JSONObject invoice;
        // The first call for a row queries the invoice entity chosen by invoice type, matching on
        // serial number, and caches the result in "datajson_tag". Later calls for that row parse
        // the cache and skip the query.
        if (StringUtils.isNotBlank(datajsonTag)) {
            invoice = JSONObject.parseObject(datajsonTag);
        } else {
            invoice = new JSONObject();
            invoice.put("serialNo", serialNo);
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            QFilter qFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,items.goods_code,items.tax_rate,items.detail_amount,items.tax_amount", new QFilter[] {qFilter});
            // If no invoice or no items are found, the cached JSON has no "items" key. It is still
            // stored, so the row is not queried again.
            if (dynamicObject != null) {
                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
                if (CollectionUtils.isNotEmpty(items)) {
                    List<Map<String, Object>> maps = DynamicObjectUtil.dynamicObjectColletction2ListMap(items);
                    invoice.put("items", maps);
                }
            }
            getModel().setValue("datajson_tag", invoice.toJSONString(), selectRow);
        }
        JSONArray invItems = invoice.getJSONArray("items");
        if (CollectionUtils.isNotEmpty(invItems)) {
            for (int i = 0; i < invItems.size(); i++) {
                JSONObject item = invItems.getJSONObject(i);
                // DeductionUtils.isAgricItems classifies an item by its goods code and tax rate.
                boolean isAgricItems = DeductionUtils.isAgricItems(item.getString("goods_code"), item.getString("tax_rate"));
                if (isAgricItems) {
                    // Agricultural items add their pre-tax detail amount, and all other items add
                    // their tax amount.
                    agricAmount = agricAmount.add(BigDecimalUtil.transDecimal(item.get("detail_amount")));
                } else {
                    otherTaxAmount = otherTaxAmount.add(BigDecimalUtil.transDecimal(item.get("tax_amount")));
                }
            }
        }
        return Pair.of(agricAmount, otherTaxAmount);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_GRID);

            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            Object queryType = parentCustomParams.get("querytype");
            Object operatetype = parentCustomParams.get("operatetype");
            Object invoicetype = parentCustomParams.get("invoicetype");
            String deductName = (String) parentCustomParams.get("deductName");
            // invoicetype must be a numeric value; anything else makes Long.parseLong throw before
            // any row is checked.
            Long invoiceType = Long.parseLong(String.valueOf(invoicetype));

            JSONArray invoices = new JSONArray();
            // DeductionConstant.getSelectParamJson builds the base parameter from the query type,
            // operation type and invoice type. The invoices array is added to it at the end.
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, operatetype, invoiceType);

            StringBuilder message = new StringBuilder();
            // The purchaseTicket flag is "1" for the self-produced query and "2" for any other.
            if ("agric_handle_selfproduced".equals(queryType)) {// 收购凭票还是农产品收购
                param.put("purchaseTicket", "1");
            } else {
                param.put("purchaseTicket", "2");
            }

            // Every row is checked and converted even after an error, so all messages are gathered
            // in one pass.
            entryEntity.forEach(object -> {
                String taxNo = object.getString("buyer_tax_no");
                String agricPrehandleType;
                if ("agric_handle_selfproduced".equals(queryType)) {// 收购凭票还是农产品收购
                    agricPrehandleType = object.getString("agric_prehandletype1");
                } else {
                    agricPrehandleType = object.getString("agric_prehandletype2");
                }

                // A row without a type gets a message but is still converted, because the messages
                // stop the return later.
                if (StringUtils.isEmpty(agricPrehandleType)) {
                    String format = ResManager.loadKDString("发票：%s 预处理类型不能为空。", "AgricHandleEditPlugin_0", "imc-rim-formplugin", new Object[0]);
                    message.append(String.format(format, CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                // The partial amount is parsed only for types "15" and "16", because && skips the
                // parse for the rest. On those rows it must hold a numeric string.
                String agricPartialAmount = object.getString("agric_partial_amount");
                if ("15".equals(agricPrehandleType) && new BigDecimal(agricPartialAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    String format = ResManager.loadKDString("发票：%s 部分属于自产，农产品部分金额不能为零。", "AgricHandleEditPlugin_1", "imc-rim-formplugin", new Object[0]);
                    message.append(String.format(format, CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                // For type "15" the partial amount must lie above zero and at most the invoice
                // amount. For example, 1200 on a 1000 invoice is rejected.
                if ("15".equals(agricPrehandleType) && new BigDecimal(agricPartialAmount).compareTo(object.getBigDecimal("invoice_amount")) > 0) {
                    String format = ResManager.loadKDString("发票：%s 农产品部分金额不能大于发票金额。", "AgricHandleEditPlugin_2", "imc-rim-formplugin", new Object[0]);
                    message.append(String.format(format, CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                // A zero or negative partial amount on type "16" is an error only when
                // DeductionConstant.getDkType returns "5" for the buyer's tax number.
                if ("16".equals(agricPrehandleType) && new BigDecimal(agricPartialAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    String dkType = DeductionConstant.getDkType(taxNo);
                    if ("5".equals(dkType)) {
                        String format = ResManager.loadKDString("发票：%s 农产品部分金额不能为零，请检查该发票是否可以进行农产品确认。", "AgricHandleEditPlugin_3", "imc-rim-formplugin", new Object[0]);
                        message.append(String.format(format, CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"))));
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }

                // DeductionConstant.createSelectJson builds the base object from the row, and the
                // preprocessing fields are added to it. preAuthenticateFlag gets the same value as
                // agricHandleStatus.
                JSONObject json = DeductionConstant.createSelectJson(object);
                // 添加预处理类型
                json.put("agricPrehandleType", agricPrehandleType);
                json.put("agricPartialAmount", agricPartialAmount);
                json.put("effectiveTaxAmount", object.get("effective_tax_amount"));
                json.put("invoiceRiskLevel", object.get("invoice_risk_level"));
                String agricHandleStatus = object.getString("agric_handle_status");
                // 增加农产品预处理状态
                json.put("agricHandleStatus", agricHandleStatus);
                json.put("preAuthenticateFlag", agricHandleStatus);
                invoices.add(json);
            });
            // If any message was gathered, it is shown with the row count and nothing is returned,
            // so the dialog stays open for correction.
            if (StringUtils.isNotBlank(message.toString())) {
                ViewUtil.showMessage(this, deductName, message.toString(), 0, entryEntity.size());
                return;
            }

            // The validated rows go back to the parent under "invoices", and the dialog closes.
            param.put("invoices", invoices);
            this.getView().returnDataToParent(param);
            this.getView().close();
        }
        // Cancel closes the dialog without returning data.
        if ("btncancel".equals(control.getKey())) {
            this.getView().close();
        }
    }
}
