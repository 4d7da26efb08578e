/*
 * Opens a read-only status view for an asynchronous deduction-selection batch and lets the user
 * jump from it to a related list. The caller passes ids in the "idList" custom parameter.
 * afterCreateNewData loads the most recently updated account row for those ids and, for most
 * deduction purposes, the newest log row of the same batch. It then fills the form fields. The
 * batch number and log id are kept in the page cache so that click can later hand them back to the
 * parent view, which then closes this one.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class AsyncStatusShowPlugin extends AbstractFormPlugin {

    private static final String GOTO_LOG_LIST = "goto_log_list";
    private static final String VIEW = "view";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(GOTO_LOG_LIST, VIEW);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // idList arrives as a fastjson JSONArray; when it is missing or empty the form stays
        // blank.
        JSONArray array = (JSONArray) customParams.get("idList");
        if (array == null || array.isEmpty()) {
            return;
        }
        ArrayList<Long> idList = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            // Each element goes through BigDecimalUtil, so numeric or string ids both become
            // longs; ids that convert to 0 are dropped.
            long id = BigDecimalUtil.transDecimal(array.get(i)).longValue();
            if (id != 0) {
                idList.add(id);
            }
        }
        QFilter qFilter = new QFilter("id", "in", idList);
        // Sorting by update_time descending with a limit of 1 keeps only the newest account row,
        // so with several ids the form shows just one batch.
        DynamicObjectCollection dataEntities = QueryServiceHelper.query("rim_select_account", "batch_no,handle_status,create_time,update_time,deduction_purpose,select_result", qFilter.toArray(),"update_time desc", 1);
        if (CollectionUtils.isEmpty(dataEntities)) {
            return;
        }

        DynamicObject dataEntity = dataEntities.get(0);

        String batchNo = dataEntity.getString("batch_no");
        String deductionPurpose = dataEntity.getString("deduction_purpose");

        String desc = "";
        String dktype = "";
        String account = "";

        // For deduction purposes "5" and "-5" no log is read, so description, account and dktype
        // stay empty and no logId is cached.
        if (!"5".equals(deductionPurpose) && !"-5".equals(deductionPurpose)) {
            QFilter qFilter1 = new QFilter("batch_no", "=", batchNo);
            // Only the most recently updated log row of the batch is used.
            DynamicObjectCollection rimSelectLogDys = QueryServiceHelper.query("rim_select_log", "id,update_time,description,tax_no,account", qFilter1.toArray(), "update_time desc", 1);
            if (!rimSelectLogDys.isEmpty()) {
                DynamicObject rimSelectLogDy = rimSelectLogDys.get(0);
                desc = rimSelectLogDy.getString("description");
                account = rimSelectLogDy.getString("account");
                String tax_no = rimSelectLogDy.getString("tax_no");
                dktype = DeductionConstant.getDkType(tax_no);
                long pkid = rimSelectLogDy.getLong("id");
                // click reads this cached id when the log link is pressed.
                this.getPageCache().put("logId", Long.toString(pkid));
            }
        }

        // 结果状态
        String handleStatus = dataEntity.getString("handle_status");

        Date createTime = dataEntity.getDate("create_time");

        String selectResult = dataEntity.getString("select_result");

        this.getModel().setValue("batch_no", batchNo);
        //返回批次号
        this.getPageCache().put("batchNo", batchNo);
        this.getModel().setValue("deduction_purpose", deductionPurpose);
        this.getModel().setValue("handle_status", handleStatus);
        this.getModel().setValue("submit_time", createTime);
        this.getModel().setValue("select_result", selectResult);
        this.getModel().setValue("description", desc);

        // dktype is written only for "4" or "5"; any other value, including the empty default,
        // leaves the field untouched.
        if ("4".equals(dktype) || "5".equals(dktype)) {
            this.getModel().setValue("dktype", dktype);
        }

        if ("4".equals(dktype) && StringUtils.isNotEmpty(account)) {
           // The account is written only in encrypted form, and only when dktype is "4" and an
           // account was found.
           Object encryptedAccount =  CommonUtils.encrypt(account);
            this.getModel().setValue("account", encryptedAccount);
        }

        // 显示超链接
        showHyperLink(handleStatus);

    }


    @Override
    public void click(EventObject evt) {
        // Builds a map naming the target form plus the key that form needs, returns it to the
        // parent view and closes this view.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        HashMap<String, String> map = new HashMap<>();
        if (GOTO_LOG_LIST.equals(key)) {
            // logId is null here when afterCreateNewData skipped the log lookup or found no log
            // row.
            String logId = this.getPageCache().get("logId");
            map.put("logId", logId);
            map.put("formId", "rim_select_log_layout2");
        } else if (VIEW.equals(key)) {
            String batchNo = this.getPageCache().get("batchNo");
            map.put("formId", "rim_select_account_layout");
            map.put("batchNo", batchNo);
        }
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    private void showHyperLink(String handleStatus) {
        // The log link is visible only for handle status "3" and hidden for every other value,
        // including null.
        if ("3".equals(handleStatus)) {
            this.getView().setVisible(Boolean.TRUE, GOTO_LOG_LIST);
        } else {
            this.getView().setVisible(Boolean.FALSE, GOTO_LOG_LIST);
        }
    }

}
