/*
 * Checks the invoices selected in a list view before a deduction check or uncheck, then passes
 * them to a login-and-select service. operate reloads the selected rows from rim_invoice and
 * collects one message for each rule an invoice breaks. If there are none, a select opens the
 * rim_deduct_edit modal and any other type asks for confirmation. Both the modal's close and a Yes
 * on the confirmation reach selectInvoice, which splits the invoices by buyer tax number, caches
 * one request per number under deduct_tax_no and starts the deduct_login_select service. The type
 * string given at construction drives every branch and is also the callback id matched on return.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 描述：抵扣类操作类
 */
public class DeductOperateService extends InvoiceOperateService {
    private static Log logger = LogFactory.getLog(DeductOperateService.class);
    /**
     * 视图-参数键：操作类型
     */
    public static final String OPERATE_TYPE = "operatetype";
    /**
     * 视图-参数键：发票列表
     */
    public static final String INVOICES = "invoices";

    /**
     * Stores the plugin, operation type and org id in inherited fields; type is compared with
     * literals such as deduction_select and deduction_unselect throughout, and currentOrgId is
     * handed on to the login service.
     */
    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId =currentOrgId;
    }

    @Override
    public void operate() {
        // The cast requires the plugin to be a list plugin; any other AbstractFormPlugin fails
        // here with a ClassCastException.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // Clears the previous selection result from the page cache before a new run starts.
        plugin.getPageCache().remove("selectResult");
        ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            // An empty selection stops here with a two-second tip, before any query runs.
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductOperateService_58", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
        // querytype comes from the list page's own open parameters and picks the drawback checks,
        // the action name and the deduction purpose below; queryType.toString() later requires it
        // to be present.
        Object queryType = parentCustomParams.get("querytype");
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Rows are read again from the database rather than taken from the list, so the checks see
        // stored states; ids not found in rim_invoice are simply absent, so count can be smaller
        // than the selection.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level"
                , new QFilter[]{filte});
        int count = invoiceCollection.size();
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        StringBuilder message = new StringBuilder();
        JSONArray invoices = new JSONArray();
        // Every rule is checked for every invoice and messages are appended rather than returned
        // early, so the user sees all problems in one dialog.
        for (DynamicObject object : invoiceCollection) {
            String authenticateFlag = object.getString("authenticate_flag");
            String isVoucher = object.getString("isvoucher");
            String invoiceCode = object.getString("invoice_code");
            String invoiceNo = object.getString("invoice_no");
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
            // For a select, only an empty flag, "0" or "4" passes; for example "1" adds a message
            // for that invoice.
            if ("deduction_select".equals(type)) {
                if (!StringUtils.isEmpty(authenticateFlag)
                        && !"0".equals(authenticateFlag)  && !"4".equals(authenticateFlag)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s勾选中、已勾选或者已认证，请选择“未勾选”或“预勾选”状态的发票。",
                            "DeductOperateService_52", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }

            // For an unselect, the flag must be exactly "1"; an empty or null flag also fails.
            if ("deduction_unselect".equals(type)) {
                if (!"1".equals(authenticateFlag)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s未勾选、预勾选、勾选中或者已认证，请选择“已勾选”状态的发票。",
                            "DeductOperateService_53", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }

            if ("deduction_unselect".equals(type)) {
            	// An invoice whose isvoucher is "1" cannot be unselected, independent of its
            	// authenticate flag.
            	if ("1".equals(isVoucher)) {
            		String msg = String.format(ResManager.loadKDString("发票：%1$s已生成凭证,请删除凭证后再操作。”状态的发票。",
                            "DeductOperateService_68", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }
            // These two checks depend only on the query type being drawback, so they run for both
            // select and unselect.
            if ("drawback".equals(queryType)) {
                // 进项转出不为空
                String outputType = object.getString("output_type");
                if (StringUtils.isNotEmpty(outputType)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s已进项进项转出，请选择未转出的发票。",
                            "DeductOperateService_55", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                // 代办退税的发票不能退税勾选
                String remark = object.getString("remark");
                // The match is a substring test on remark, so any remark containing the phrase
                // blocks the invoice.
                if (StringUtils.isNotEmpty(remark) && remark.contains("代办退税")) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s代办退税的发票不能退税勾选。",
                            "DeductOperateService_56", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            String invoiceStatus = object.getString("invoice_status");
            // Customs payment documents and withholding certificates skip the status check; other
            // invoices must have status "0" or "7" to be selected.
            if ("deduction_select".equals(type) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                    &&  !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s已红冲或者作废，请选择“正常”或“部分红冲”状态的发票。",
                        "DeductOperateService_57", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            //风险等级异常、疑点发票、异常凭证 不能进行勾选操作
            String invoiceRiskLevel = object.getString("invoice_risk_level");
            // Risk level is compared both against the codes "2" and "3" and against two text
            // values, and only for a select.
            if("deduction_select".equals(type) && ("2".equals(invoiceRiskLevel) || "3".equals(invoiceRiskLevel) || "疑点发票".equals(invoiceRiskLevel) || "异常凭证".equals(invoiceRiskLevel))){
            	  String msg = String.format(ResManager.loadKDString("发票：%1$s风险等级异常，请选择发票风险等级为“正常”的发票。",
                          "DeductOperateService_77", "imc-rim-formplugin", new Object[0]), codeGroup);
                  message.append(msg);
                  message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 代扣代缴完税凭证，填开日期为空时不能进行勾选操作
            if(InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && object.getDate("invoice_date") == null){
            	  String msg = String.format(ResManager.loadKDString("代扣代缴完税凭证：%1$s填开日期为空，不允许操作勾选。",
                          "DeductOperateService_69", "imc-rim-formplugin", new Object[0]), codeGroup);
            	  message.append(msg);
                  message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 汇总价税合计与税额
            totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(object.get("total_amount")));
            totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(object.get("total_tax_amount")));
            // The whole row is converted to a map, so the modal receives every field queried
            // above.
            Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(object);
            invoices.add(invoiceMap);
        }
        String totalInfo = String.format(ResManager.loadKDString("发票数量：%1$s份，总价税合计：%2$s，总可抵扣税额：%3$s",
                "DeductOperateService_59", "imc-rim-formplugin", new Object[0]),
                count, BigDecimalUtil.decimalFormat(totalAmount), BigDecimalUtil.decimalFormat(totalTaxAmount));
        String deductName = ResManager.loadKDString("抵扣勾选", "DeductOperateService_65", "imc-rim-formplugin", new Object[0]);
        // The name is resolved in order: the default check name, replaced for the two undeduction
        // query types, then replaced again when the purpose is "2" or "3", so the purpose wins if
        // both apply.
        boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
        if (checkUndeduction) {
            deductName = ResManager.loadKDString("不抵扣勾选", "DeductOperateService_66", "imc-rim-formplugin", new Object[0]);
        }
        String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
        if ("2".equals(deductionPurpose)) {
            deductName = ResManager.loadKDString("不抵扣勾选", "DeductOperateService_66", "imc-rim-formplugin", new Object[0]);
        } else if ("3".equals(deductionPurpose)) {
            deductName = ResManager.loadKDString("退税勾选", "DeductOperateService_67", "imc-rim-formplugin", new Object[0]);
        }
        String messageText = message.toString();
        // Any collected message ends the operation after showing all of them under the action name
        // with the invoice count.
        if(StringUtils.isNotBlank(messageText)) {
        	ViewUtil.showMessage(plugin, deductName,  message.toString(), 0, count);
            return;
        }
        // A second pass over the same invoices collects only orgs of customs documents that lack a
        // buyer tax number, have a non-zero org and have no tax number on that org.
        List<Long> orgList = Lists.newArrayListWithExpectedSize(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            Long orgId = invoice.getLong("org");
            String buyerTaxNo = invoice.getString("buyer_tax_no");
            Long invoiceType = invoice.getLong("invoice_type");
            // 海关缴款书的购买方税号可能为空，此处要校验组织下是否维护了纳税人识别号
            if (InputInvoiceTypeEnum.HGJKS.getCode().compareTo(invoiceType) == 0
                    && StringUtils.isEmpty(buyerTaxNo) && orgId != null && orgId != 0L) {
                String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                if (StringUtils.isEmpty(taxNo)) {
                    orgList.add(orgId);
                }
            }
        }
        if (orgList != null && !orgList.isEmpty()) {
            // The collected orgs are loaded from the bos_org cache and their names joined with "、"
            // into the notification, and the operation stops.
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(orgList.toArray(), "bos_org");
            if(loadFromCache != null) {
                String fomat = ResManager.loadKDString("所选数据关联的核算组织：%s未维护税号，勾选失败", "DeductOperateService_60", "imc-rim-formplugin", new Object[0]);
                String orgInfo = loadFromCache.values().stream().map(v -> v.getLocaleString("name").getLocaleValue()).collect(Collectors.joining("、"));
                plugin.getView().showTipNotification(String.format(fomat, orgInfo));
                return;
            }
        }
        // Select path: the custom-params map read from the list view is filled with purpose, name,
        // invoices and operatetype and passed to the modal as its parameters.
        if ("deduction_select".equals(type)) {
            FormShowParameter showParameter = new FormShowParameter();
            parentCustomParams.put("deductionPurpose", deductionPurpose);
            parentCustomParams.put("deductName", deductName);
            parentCustomParams.put("invoices", invoices);
            parentCustomParams.put("operatetype", type);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_deduct_edit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback's action id is the type, which closedCallBack compares before it uses
            // the return data.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "DeductOperateService_61", "imc-rim-formplugin", new Object[0]), deductName));
            plugin.getView().showForm(showParameter);
            // Stores the title under deduct_title in the page cache after the modal is requested.
            plugin.getPageCache().put("deduct_title", ResManager.loadKDString("发票勾选", "DeductOperateService_62", "imc-rim-formplugin", new Object[0]));
        } else {
            // Non-select path: no form opens; a delete-style confirmation with callback id equal
            // to type shows the count and totals.
            plugin.getPageCache().put("deduct_title", ResManager.loadKDString("撤销勾选", "DeductOperateService_63", "imc-rim-formplugin", new Object[0]));
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定撤销%s吗？", "DeductOperateService_64", "imc-rim-formplugin", new Object[0]), deductName), totalInfo,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Closures of other forms opened by the same plugin carry other action ids and are ignored
        // here, and a null return does nothing.
        if (StringUtils.equals(type, actionId)) {
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            if(returnData != null) {
            	// The returned JSON must contain an invoices array, because selectInvoice reads
            	// and removes it directly.
            	selectInvoice(returnData, Boolean.TRUE, this::showResult);
            }
        }
    }

    /**
     * The title argument is ignored; results are always shown through DeductionUtils for this
     * plugin.
     */
    private void showResult(String title) {
    	DeductionUtils.showResultSelect(plugin);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on the deduction_unselect confirmation goes on; any other id or answer does
        // nothing.
        if ("deduction_unselect".equals(callBackId)
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again at confirmation time and reloaded with the same field
            // list as operate.
            ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                    "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level", new QFilter[]{filte});
            // 查询对应的数据

            Map<String, Object> parentCustomParams = plugin.getView().getFormShowParameter().getCustomParams();
            Object queryType = parentCustomParams.get("querytype");
            Object invoicetype = parentCustomParams.get("invoicetype");
            // invoicetype must be present and numeric: String.valueOf turns null into "null", and
            // Long.valueOf then throws NumberFormatException.
            Long invoiceType = Long.valueOf(String.valueOf(invoicetype));
            // The base request comes from the query type, operation type and invoice type; the
            // cancel type "1" and the invoices are added to it below.
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, type, invoiceType);

            JSONArray invoices = new JSONArray();
            String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
            // 取消勾选类型
            String cancelSelectType = "1";
            param.put("cancelSelectType", cancelSelectType);
            for (DynamicObject object : invoiceCollection) {
                // Each row becomes a request entry using the purpose derived from the query type,
                // so all entries share one purpose.
                invoices.add(DeductionConstant.createSelectJson(object, deductionPurpose));
            }
            param.put("invoices", invoices);
            selectInvoice(param, Boolean.TRUE, this::showResult);
        }
    }
    
    /**
     * 按购买方税号分组后缓存勾选参数，并交给登录勾选服务执行
     * @param param 勾选请求参数，含发票列表
     * @param consumer 勾选结果回调
     */
    public void selectInvoice(JSONObject param,Boolean showTip, Consumer<String> consumer) {
    	 // The invoices array is removed from param so that each per-group copy made below carries
    	 // only the shared fields plus its own list.
    	 JSONArray invoices = param.getJSONArray("invoices");
         param.remove("invoices");
         // 发票信息按纳税人识别号进行分组 处理 纳税人编码为空情况
         List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
         Map<String, List<JSONObject>> invoiceGroupMap = list.stream()
        		 											 .map(t -> {
        		 												if(null == t.get("buyerTaxNo")) {
        		 													t.put("buyerTaxNo", "");
        		 												}
        		 												return t;
        		 											  })
        		 										     .collect(Collectors.groupingBy(s-> s.getString("buyerTaxNo")));
         if (MapUtils.isEmpty(invoiceGroupMap)) {
             plugin.getView().showTipNotification(ResManager.loadKDString("所选发票的税号信息为空", "DeductOperateService_70", "imc-rim-formplugin", new Object[0]));
         }
         Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
         // 分批标识
         String taskNo = UUID.randomUUID();
         JSONObject cacheJson = new JSONObject();
        
         RimConfigUtils.getConfig("open_select_syn"); // 是否开启勾选同步开关
 		 DeductionLoginOperateService deductionLoginOperateService = new DeductionLoginOperateService("deduct_login_select", currentOrgId, plugin);
        // Each group gets a fresh request copied from the shared fields, with its tax number and
        // the batch task number added.
        for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
        	JSONObject paramJson = new JSONObject();
        	paramJson.putAll(param);
            Long orgId = null;
            // 按照纳税人识别号进行分组
            String taxNo = entry.getKey();
            paramJson.put("taxNo", taxNo);
            paramJson.put("taskNo", taskNo);
            List<JSONObject> invoiceList = entry.getValue();
            // orgId is taken from the first invoice in the group that has a non-empty one, and the
            // orgId key is removed from every invoice so it appears only at request level.
            for (JSONObject invoice : invoiceList) {
                if (ObjectUtils.isEmpty(orgId)) {
                    orgId = invoice.getLong("orgId");
                }
                invoice.remove("orgId");
            }
            paramJson.put("orgId", orgId);
            paramJson.put("invoices", invoiceList);
            // 判断纳税人编码是否存在 税号不存在提示用户维护
			if (StringUtils.isBlank(taxNo)) {
				deductionLoginOperateService.setCacheTip(taxNo, JSONArray.parseArray(JSON.toJSONString(invoiceList)),  ErrorType.TAXNO_NULL.getName());
			} else {
				// 判断当前发票税号的收票通道
				String dkType = DeductionConstant.getDkType(taxNo);
				logger.info("{}收票通道:{}", taxNo, dkType);
				paramJson.put("pageSelect", "1");//标识从页面发起的勾选
				// Keys are unique per group because they come from groupingBy, so each non-blank
				// tax number adds exactly one request.
				cacheJson.put(taxNo, paramJson);
			}
        }
        // When every group had a blank tax number, results are shown at once and no login service
        // is started.
        if(ObjectUtils.isEmpty(cacheJson)) {
        	DeductionUtils.showResultSelect(plugin);
        	return;
        }
        // 存储缓存
        plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
        // 交给登录勾选服务执行
        InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_select", currentOrgId, plugin, consumer);
        // batchNolist is removed from the page cache before operate runs, so an entry from an
        // earlier run is not present when the service starts.
        plugin.getPageCache().remove("batchNolist");
        service.operate();
    }
    
    /**
     * 拼接失败信息
     */
    private String getFailMsg(List<JSONObject> invoiceList, String failMsg) {
        // Builds one line per invoice, each with its code and number group followed by the same
        // failure text.
        StringBuilder message = new StringBuilder();
        for (JSONObject invoice : invoiceList) {
            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "DeductOperateService_71", "imc-rim-formplugin", new Object[0]),
                            CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), failMsg))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
        return message.toString();
    }

    private void showTips(String tip) {
    }

}
