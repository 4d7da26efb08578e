/*
 * Builds the data for a file preview control when the form creates its data. It reads fileType,
 * path and the rotateDeg, pixel and region values from the form's custom parameters. It resolves a
 * preview url and type for the path, then sends a one-entry list with the page id and display
 * settings to the control "customcontrolap".
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/*
图片预览
 */
public class FileViewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fileType = (String) customParams.get("fileType");
        String url = (String) customParams.get("path");
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        // The preview lookup runs only for a non-empty path; otherwise the entry carries only
        // rotateDeg, pixel and region.
        if (StringUtils.isNotEmpty(url)) {
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null);
            urlMap.putAll(map);
        }
        urlMap.put("rotateDeg", customParams.get("rotateDeg"));
        urlMap.put("pixel", customParams.get("pixel"));
        urlMap.put("region", customParams.get("region"));
        urlList.add(urlMap);
        CustomControl customcontrol = this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        // The list is built with exactly one entry, so showBtn is false here.
        map.put("showBtn", urlList.size() > 1);
        map.put("flexKey", "#invoice_flex_show");
        map.put("displayFlag", "cuteImage");
        // fileType "1" switches displayFlag from cuteImage to showOther; any other value,
        // including null, keeps cuteImage.
        if (StringUtils.equals(fileType, "1")) {
            map.put("displayFlag", "showOther");
        }
        map.put("time", System.currentTimeMillis());
        //增加自定义参数
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);
    }
}
