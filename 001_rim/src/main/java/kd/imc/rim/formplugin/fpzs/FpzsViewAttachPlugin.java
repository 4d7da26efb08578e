/*
 * Shows an invoice's attachments as a card entry with a preview custom control and a download
 * button. New data splits the incoming "attachArray" into sales-list items (category
 * ATTACH_LIST_CATEGORY_ID) and other attachments. All sales-list items share one entry row and
 * preview as a gallery whose JSON is kept in the page cache under "urlList"; every other
 * attachment gets its own row. Row clicks and "imageIndex" events from the control rewrite the row
 * fields and the preview, and the download button passes the model's attach URL, name and type to
 * AttachFileDownloadService.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.downloadcenter.AttachFileDownloadService;

public class FpzsViewAttachPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static Log LOGGER = LogFactory.getLog(FpzsViewAttachPlugin.class);

    private static final String KEY_ENTRYENTITY = "entryentity";
    // 下载文件
    private static String DOWNLOAD_FILE = "download_file";
    // 图片地址
    private static String ATTACH_URL = "attachUrl";

    private static String ATTACH_NAME = "attachName";

    private static String FILE_TYPE = "fileType";


    @Override
    public void registerListener(EventObject e) {
        CardEntry cardEntry = (CardEntry) this.getView().getControl(KEY_ENTRYENTITY);
        cardEntry.addRowClickListener(this);

        this.addClickListeners(DOWNLOAD_FILE);
    }

    @Override
    public void click(EventObject evt) {
        // Download reads attach_url, attach_name and file_type without a row index.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(DOWNLOAD_FILE, key)) {
            // 下载文件
            String attachUrl = (String) this.getModel().getValue("attach_url");
            String attachName = (String) this.getModel().getValue("attach_name");
            String fileType = (String) this.getModel().getValue("file_type");

            Map<String, String> map = new HashMap<>(2);
            map.put(ATTACH_URL, attachUrl);
            map.put(ATTACH_NAME, attachName);
            map.put(FILE_TYPE, fileType);

            AttachFileDownloadService downloadService = new AttachFileDownloadService();
            downloadService.downloadAttachFile(map, this);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // The args are either JSON such as {"index":2}, where "index" starts at position 2 and so
        // passes the check, or a plain number such as "2". The chosen sales-list item is written
        // into row 0, the single row shared by all of them.
        if ("imageIndex".equals(eventName)) {
            String urlListStr = getPageCache().get("urlList");
            if (StringUtils.isNotEmpty(eventArgs) && StringUtils.isNotEmpty(urlListStr)) {
                int index = 0;
                if (eventArgs.indexOf("index") > 0) {
                    JSONObject json = JSONObject.parseObject(eventArgs);
                    index = json.getIntValue("index");
                } else {
                    index = Integer.parseInt(eventArgs);
                }
                JSONArray attachListArray = JSONArray.parseArray(urlListStr);
                JSONObject attach = attachListArray.getJSONObject(index);
                this.updateAttachModel(attach, 0);
            }
        }
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化页面数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Serializing and re-parsing turns the param, whatever its runtime type, into a fastjson
        // array.
        JSONArray attachArray = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get("attachArray")));
        JSONArray saleList = new JSONArray();
        JSONArray attachList = new JSONArray();
        if (!CollectionUtils.isEmpty(attachArray)) {
            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject attach = attachArray.getJSONObject(i);
                Long attachCategory = attach.getLong("attachCategory");
                if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(attachCategory)) {
                    // 详单还是图片
                    JSONObject saleListObj = this.handleAttachList(attach);
                    // handleAttachList returns null only for a null element, and such elements are
                    // skipped.
                    if (saleListObj == null) {
                        continue;
                    }
                    saleList.add(saleListObj);
                } else {
                    attachList.add(attach);
                }
            }
            // Only the first sales-list item gets an entry row, which is row 0 because it is
            // created before any other row. The whole list goes to the gallery at index 0 and into
            // the cache for later swaps.
            if (saleList.size() > 0) {
                JSONObject saleListFirst = saleList.getJSONObject(0);
                int row = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
                this.updateAttachModel(saleListFirst, row);
                this.showImages(saleList, 0);
                this.getPageCache().put("urlList", saleList.toJSONString());
            }
            // Other attachments follow the sales-list row, one row each, in their original order.
            for (int j = 0; j < attachList.size(); j++) {
                JSONObject attach = attachList.getJSONObject(j);
                int row = this.getModel().createNewEntryRow(KEY_ENTRYENTITY);
                this.updateAttachModel(attach, row);
            }
            // With no sales list the preview shows row 0 alone; an empty attachArray creates no
            // rows and shows nothing.
            if (saleList.size() == 0) { // 没有清单
                this.showImage(0);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A click on row 0 reopens the gallery when a sales list exists; any other row previews a
        // single file.
        int row = evt.getRow();
        this.showImages(row);
    }

    /**
     * 处理销货清单
     */
    private JSONObject handleAttachList(JSONObject attach) {
        if (attach == null) {
            return null;
        }
        String fileType = attach.getString("fileType");
        if ("2".equals(fileType)) {
            attach.put("displayFlag", "showImage");
        } else {
            attach.put("displayFlag", "showOther");
        }
        String url = attach.getString("localUrl");
        Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null);
        attach.putAll(previewMap);
        attach.put("rotateDeg", "");
        return attach;
    }

    private void updateAttachModel(JSONObject attach, int row) {
        Long attachCategory = attach.getLong("attachCategory");
        String fileType = attach.getString("fileType");
        // fseq is one-based, so row 0 shows 1 and row 3 shows 4.
        this.getModel().setValue("fseq", row + 1, row);
        String url = attach.getString("localUrl");
        this.getModel().setValue("attach_url", url, row);
        this.getModel().setValue("file_type", fileType, row);
        this.getModel().setValue("attach_category", attachCategory, row);
        this.getModel().setValue("attach_name", attach.get("attachName"), row);
        this.getModel().setValue("file_extension", attach.get("fileExtension"), row);
        this.getModel().setValue("create_time", attach.get("createTime"), row);

        this.getModel().setValue("attach_remark", CommonUtils.getJsonValue(attach, String.class, "attachRemark", "remark"), row);
    }
    /**
     * The gallery payload opens at the given index, shows navigation buttons only for more than
     * one item, and carries the current millis so every call sends different data.
     */
    private void showImages(JSONArray urlList, int row) {
        CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#image_show");
        map.put("currentIndex", row);
        map.put("showBtn", urlList.size() > 1);
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * Row 0 with a cached list shows the gallery and rewrites row 0 from the first sales-list
     * item, undoing any earlier imageIndex swap. Any other row, or no cache, previews that row's
     * own file.
     */
    private void showImages(int row) {
        String urlListStr = getPageCache().get("urlList");
        if (row == 0 && !StringUtils.isEmpty(urlListStr)) {
            JSONArray urlList = JSONArray.parseArray(urlListStr);
            this.showImages(urlList, row);
            JSONObject attach = urlList.getJSONObject(0);
            this.updateAttachModel(attach, 0);
        } else {
            this.showImage(row);
        }

    }

    /**
     * Builds a one-item list from the row's stored URL and file type, so showBtn is always false
     * and no currentIndex is sent. The "viewinvoice" param is added through ScannerService before
     * the data is set.
     */
    private void showImage(int row) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, row);
        String url = entryRowEntity.getString("attach_url");
        String fileType = entryRowEntity.getString("file_type");
        Map<String, Object> urlMap = new HashMap<>(8);
        Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null);
        urlMap.putAll(previewMap);
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        FpzsAttachService.setImgMap(urlMap, fileType);
        urlList.add(urlMap);
        CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#image_show");
        map.put("showBtn", urlList.size() > 1);
        map.put("time", System.currentTimeMillis());
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);
    }

}
