/*
 * Opens the floating list of invoices selected on the index page. The selected invoices, a JSON
 * object keyed by invoice id, and the selected attachments, a JSON array, are read from the cache
 * by index page id. The invoice keys become a Long id list that is passed as "data" with the
 * attachment ids and the showAttach flag. The close callback uses this service's type as its
 * action id.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.compress.utils.Lists;

public class SelectedInvoiceOperateService extends AbstractOperateService
{

    private static Log logger = LogFactory.getLog(SelectedInvoiceOperateService.class);

    public SelectedInvoiceOperateService(String type, AbstractFormPlugin plugin)
    {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate()
    {
        String indexPageId = (String) getCustomParams().get("indexPageId");

        // 是否展示附件
        String showAttach = (String) getCustomParams().get("showAttach");

        // 从缓存中获取已选发票和已选附件
        String invoiceIds = CacheHelper.get(indexPageId + "cache_selected_invoice");
        String attachIds = CacheHelper.get(indexPageId + "cache_selected_attach");
        // Returns when no invoices are cached, or when the attachment value is exactly "{}"; an
        // absent attachment value does not stop the form from opening.
        if (StringUtils.isEmpty(invoiceIds) || "{}".equals(attachIds))
        {
            return;
        }
        // 打开已选发票列表
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        // OrderedField keeps the keys in the order they are stored in the cache, so idList follows
        // that order.
        JSONObject invoiceList = JSONObject.parseObject(invoiceIds, Feature.OrderedField);
        logger.info("缓存中的发票信息:{}", invoiceList);
        // 取出已选发票的id
        List<Long> idList = new ArrayList(invoiceList.size());
        Set<String> set = invoiceList.keySet();
        // Each key must parse as a long; a key that does not throws NumberFormatException.
        set.stream().forEach(p -> idList.add(Long.parseLong(p)));
        logger.info("已选发票的id列表:{}", idList);
        customParams.put("data", idList);
        // When no attachments are cached, an empty list is sent instead of null.
        customParams.put("attachIds", StringUtils.isEmpty(attachIds) ? Lists.newArrayList() : JSONObject.parseArray(attachIds));
        customParams.put("showAttach", showAttach);

        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_inv_selected_mobile");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

}
