/*
 * Backs an attachment preview dialog that shows attachment details next to an image preview and
 * can save edits to the attachment record. On new data, showEditView fills the model from one of
 * three sources, checked in this order: a passed attachment list (read-only, switched by the
 * front-end "imageIndex" event), a stored attachment looked up by id, or the raw custom
 * parameters. It then hands the built preview list to the custom control. Every property change
 * sets the "editFlag" page-cache entry, and the submit click reads it to choose between closing
 * and saving. The category F7 is replaced by a modal selector whose close callback writes the
 * chosen id back.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.collector.InvoiceCollectEditPlugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 *@desc 附件预览 编辑界面
 */
public class FpzsEditAttachPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);

    /**
     * Key of the save button; click treats every key other than the two download keys as this save
     * path.
     */
    private static String submitButton = "submitbutton";// 保存附件信息


    /**
     * The two download keys below are handled identically in click.
     */
    private static String downloadButton = "download";//下载附件

    private static String downloadButton2 = "download_file";//下载附件

    @Override
    public void afterCreateNewData(EventObject e) {
       // Runs once when the form's data is first created, so every field and preview is set before
       // the user can interact.
       showEditView();
    }

    @Override
    public void registerListener(EventObject e) {
        // All three buttons share the click handler, which tells them apart only by control key.
        Button submit = this.getControl(submitButton);
        Button download = this.getControl(downloadButton);
        Button download2 = this.getControl(downloadButton2);
        submit.addClickListener(this);
        download.addClickListener(this);
        download2.addClickListener(this);

        // Its F7 lookup is intercepted by beforeF7Select, which cancels the default list and opens
        // a custom selector.
        BasedataEdit control = this.getControl("attach_category");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Any field change marks the page as edited; click closes without saving unless this flag is
     * present and not "0".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //标记附件信息已编辑
        getPageCache().put("editFlag","1");
    }

    /**
     * The front end reports the selected image index either as JSON such as {"index":2} or as a
     * bare number such as "2".
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("imageIndex".equals(eventName) && !StringUtils.isEmpty(eventArgs)) {
            int index = 0;
            // A JSON payload starts with "{", so "index" is found after position 0 and the JSON
            // branch yields 2; the bare "2" has no "index" and is parsed directly.
            if (eventArgs.indexOf("index") > 0) {
                JSONObject json = JSONObject.parseObject(eventArgs);
                index= json.getIntValue("index");
            }else {
                index = Integer.parseInt(eventArgs);
            }
            // Passing FALSE refills only the form fields for that entry; the preview list already
            // on the client is kept.
            updateAttachView(index, Boolean.FALSE);
        }
    }

    /**
     * 下载附件或保存附件信息
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
            //下载附件
        if (downloadButton.equals(key) || downloadButton2.equals(key)) {
            // The attachment id must come from the caller's custom parameters; without it the
            // dialog reports an error and closes.
            Object attachId = getView().getFormShowParameter().getCustomParams().get("attachid");
                if (attachId == null || "".equals(attachId)){
                    getView().showErrorNotification(ResManager.loadKDString("没有传入附件的id", "FpzsEditAttachPlugin_0", "imc-rim-formplugin"));
                    getView().close();
                    return;
            }
                // attach_url is filled only by updateAttachView and loadAttachById, so a dialog
                // opened from raw parameters reaches the tip below instead of downloading.
                String attach_url = (String)this.getModel().getValue("attach_url");
                if (StringUtils.isEmpty(attach_url)){
                    getView().showTipNotification(ResManager.loadKDString("找不到附件的地址", "FpzsEditAttachPlugin_1", "imc-rim-formplugin"));
                    return;
                }
                // The stored value is turned into a full download address before the browser is
                // asked to fetch it.
                String fullUrl = UrlServiceUtils.getAttachmentFullUrl(attach_url);
                getView().download(fullUrl);
        }else {
            //未编辑时直接关闭窗口

            String editFlag = (String)getPageCache().get("editFlag");
            // A missing flag means no field changed since opening, so there is nothing to persist.
            if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag) ){
                getView().close();
                return;
            }
            //更新附件信息
            FormShowParameter formShowParameter = (FormShowParameter) this.getView().getFormShowParameter();
            // 获取自定义参数
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            //返回页面客户端的数据
            Map<String, Object> returnData = new HashMap<>(8);
            Object attachName = this.getModel().getValue("attach_name");
            Object attachType = this.getModel().getValue("attach_type");
            Object remark = this.getModel().getValue("attach_remark");
            // The category is read from the attach_category2 combo, whose value is a string, and
            // converted to a long id before loading the bdm_attach_type record.
            Long attachCategoryId = BigDecimalUtil.transDecimal(getModel().getValue("attach_category2")).longValue();
            DynamicObject attachCategory = BusinessDataServiceHelper.loadSingle(attachCategoryId, "bdm_attach_type");
            // serialNo is echoed back unchanged so the parent can match the returned data to its
            // own row.
            returnData.put("serialNo", customParams.get("serialNo"));
            returnData.put("attach_name", attachName);
            returnData.put("attach_type", attachType);
            returnData.put("attach_remark", remark);
            // 更新附件
            String attachIdStr = this.getModel().getValue("attachid").toString();
            // The stored record is updated only when the model holds an attachment id; otherwise
            // the edits are only returned to the parent.
            if(StringUtils.isNotBlank(attachIdStr)) {
                Long attachId = Long.valueOf(attachIdStr);
                QFilter idFilter = new QFilter("id", "=", attachId);
                // Only the listed fields are loaded, so only these can be set and saved on the
                // record.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_attach", "id,attach_category,attach_name,attach_type,remark,update_time", new QFilter[]{idFilter});
                obj.set("attach_name", attachName);
                obj.set("attach_type", attachType);
                obj.set("attach_category", attachCategory);
                obj.set("remark", remark);
                // update_time is stamped with the current server time on each save.
                obj.set("update_time", new Date());
                ImcSaveServiceHelper.update(obj);
                returnData.put("attach_category", attachCategory.get("id"));
                returnData.put("attach_category_simplify", attachCategory.get("simplify_name"));
            }
            // The category id is returned whether or not a stored record was updated.
            returnData.put("attach_category", attachCategory.get("id"));
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Cancelling stops the platform's default basedata list so the custom selector can be
        // shown instead.
        beforeF7SelectEvent.setCancel(true);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_attachtype_select");
        //携带eventCode参数到匿名用户页面
        FpzsAnonymousUserService.addEventCode(showParameter, this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "bdm_attach_type" is what closedCallBack matches to recognise this
        // selector's result.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdm_attach_type");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bdm_attach_type".equals(closedCallBackEvent.getActionId())) {
            // The selector returns a Long category id; null means it closed without a choice, and
            // the field is then left unchanged.
            Long id = (Long) closedCallBackEvent.getReturnData();
            if(id!=null){
                this.getModel().setValue("attach_category", id);
            }
        }
    }

    /**
     * 显示编辑界面
     */
    private void showEditView() {
        //attach_sum 附件数量
        getView().setVisible(Boolean.FALSE, new String[]{"attach_sum"});
        //加载附件类别下拉项
        ComboEdit targCombo = this.getView().getControl("attach_category2");
        // The combo options must be loaded before any branch below writes attach_category2.
        targCombo.setComboItems(FpzsMainService.loadAttachType());

        // 获取自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取传入附件id
        String url = "";
        Object attachId = customParams.get("attachid");
        String editFlag = (String) customParams.get("editFlag");
        List<Map<String, Object>> urlList = new ArrayList<>();
        // The list view takes priority over an attachment id; the last branch runs only when
        // neither is supplied.
        if ("viewAttach".equals(customParams.get("viewAttach"))) {
            urlList = updateAttachView(0, Boolean.TRUE);
        }else if (attachId != null) {
            // Inside this branch the id is already non-null, so only an empty-string id reaches
            // the error.
            if (attachId == null || "".equals(attachId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有传入附件的id", "FpzsEditAttachPlugin_0", "imc-rim-formplugin"));
                this.getView().close();
                return;
            }
            // The pair holds the stored URL on the left and the stored attachment type on the
            // right, or two empty strings when no record was found.
            Pair<String, String> pair = loadAttachById(attachId, editFlag);
            url = pair.getLeft();
            Map<String, Object> urlMap = new HashMap<>();
            Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, "", "");
            urlMap.putAll(previewMap);
            //未传入附件类型时取附件记录上的类型
            Object attachType = customParams.get("attach_type");
            // An attachment type passed by the caller overrides the type stored on the record.
            if (ObjectUtils.isEmpty(attachType)) {
                attachType = pair.getRight();
            }
            // Adds preview entries to urlMap chosen from the attachment type.
            FpzsAttachService.setImgMap(urlMap, String.valueOf(attachType));
            urlList.add(urlMap);
        } else {
            //无附件id，使用传入参数显示
            //attach_category为空时使用其他类别
            Object attach_category = customParams.get("attach_category");
            // Without a passed category the attachment falls back to the "other" category
            // constant.
            if (attach_category == null) {
                attach_category = AttachConstant.ATTACH_OTHER_CATEGORY_ID;
            }
            // The combo receives the category as a string, while the basedata field receives the
            // raw value.
            this.getModel().setValue("attach_category2", attach_category.toString());
            this.getModel().setValue("attach_category", attach_category);
            this.getModel().setValue("attach_name", customParams.get("attach_name"));
            this.getModel().setValue("file_extension", customParams.get("file_extension"));
            this.getModel().setValue("attach_type", customParams.get("attach_type"));
            this.getModel().setValue("attach_remark", customParams.get("attach_remark"));
            this.getModel().setValue("upload_date", customParams.get("upload_date"));
            // The creation time shown is the passed upload date, since no stored record is read
            // here.
            this.getModel().setValue("create_time", customParams.get("upload_date"));
            this.getModel().setValue("attachid", customParams.get("attachid"));
            url = (String) customParams.get("attach_url");
            Map<String, Object> urlMap = new HashMap<>();
            Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
            urlMap.putAll(previewMap);
            String attachType = String.valueOf(customParams.get("attach_type"));
            FpzsAttachService.setImgMap(urlMap, attachType);
            urlList.add(urlMap);
        }

        CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");
        //urlList=[{key:url},{key:url}...]
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        //图片Flex
        map.put("flexKey", "#image_flex");
        // The front end shows image-switch buttons only when more than one preview exists, which
        // only the list view can produce.
        map.put("showBtn", urlList.size() > 1);
        map.put("time", System.currentTimeMillis());
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);
    }

    /**
     * 图片预览显示切换
     */
    private List<Map<String, Object>> updateAttachView(int index, Boolean isFirstLoad) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The list view expects the caller to pass the attachments as a JSONArray under
        // "attachInfoList"; index must lie within it.
        JSONArray attachList = (JSONArray) customParams.get("attachInfoList");
        List<Map<String, Object>> urlList = new ArrayList<>();
        // With a missing or empty list no fields are filled and an empty preview list is returned,
        // though the controls below are still locked.
        if (attachList != null && attachList.size() > 0) {
            JSONObject attachInfo = attachList.getJSONObject(index);
            //显示数据
            this.getModel().setValue("attach_category", attachInfo.get("attach_category"));
            this.getModel().setValue("attach_category2", attachInfo.getString("attach_category"));
            this.getModel().setValue("attach_name", attachInfo.get("attach_name"));
            this.getModel().setValue("attach_type", attachInfo.get("attach_type"));
            this.getModel().setValue("attach_remark", attachInfo.get("remark"));
            Object update_time = attachInfo.get("update_time");
            // Times stored as epoch-millisecond Longs are formatted as "yyyy-MM-dd HH:mm:ss";
            // values of other types are shown unchanged.
            if (update_time instanceof Long) {
                Date updateTime = new Date((Long) update_time);
                update_time = DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss");
            }
            this.getModel().setValue("upload_date", update_time);
            this.getModel().setValue("attachid", attachInfo.get("id"));
            this.getModel().setValue("attach_sum", attachList.size() == 0 ? 1 : attachList.size());
            String attachUrl = attachInfo.getString("attach_url");
            this.getModel().setValue("attach_url", attachUrl);
            //文件类型、创建时间
            Object create_time = attachInfo.get("create_time");
            if (create_time instanceof Long) {
                Date createTime = new Date((Long) create_time);
                create_time = DateUtils.format(createTime, "yyyy-MM-dd HH:mm:ss");
            }
            String fileExtension = attachInfo.getString("file_extension");
            this.getModel().setValue("create_time", create_time);
            this.getModel().setValue("file_extension", fileExtension);

            //xls/xlsx展示文件下载按钮
            if ("xls".equalsIgnoreCase(fileExtension) || "xlsx".equalsIgnoreCase(fileExtension)) {
                getView().setVisible(Boolean.TRUE, new String[]{"download_flex"});
            }

            // The full preview list is built only on the first load; later index switches just
            // refill the fields above.
            if (isFirstLoad) {
                //构造图片mapList
                for (int i = 0; i < attachList.size(); i++) {
                    Map<String, Object> urlMap = new HashMap<>(2);
                    attachInfo = attachList.getJSONObject(i);
                    Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(attachInfo.getString("attach_url"));
                    urlMap.putAll(previewMap);
                    FpzsAttachService.setImgMap(urlMap, attachInfo.getString("attach_type"));
                    urlList.add(urlMap);
                }
            }
        }
        //禁用输入项并隐藏保存按钮
        this.getView().setEnable(Boolean.FALSE, new String[]{"attach_category", "attach_category2", "attach_sum", "create_time", "attach_name", "attach_type", "attach_remark"});
        getView().setVisible(Boolean.FALSE, new String[]{"submitbutton"});
        getView().setVisible(Boolean.TRUE, new String[]{"attach_sum"});
        getView().setVisible(Boolean.FALSE, new String[]{"attach_name", "file_extension", "attach_remark"});
        return urlList;
    }

    /**
     * 根据id加载附件信息
     *
     * @param attachId
     */
    private Pair<String, String> loadAttachById(Object attachId, String editFlag) {
        // The attachment record comes back as JSON from the multitenant service instance.
        JSONObject dynamicObject = AbstractFpzsPluginService.newInstance().loadAttachById(Long.parseLong(attachId.toString()));
        // A record counts as found only if it has a non-empty id; otherwise no field is set and an
        // empty URL and type are returned.
        if (dynamicObject != null && !StringUtils.isEmpty(dynamicObject.getString("id"))) {
            if (dynamicObject.get("attach_category") != null) {
                // The combo needs the category as a string, so it is set only when a category
                // exists.
                this.getModel().setValue("attach_category2", dynamicObject.get("attach_category").toString());
            }
            this.getModel().setValue("attach_category", dynamicObject.get("attach_category"));
            this.getModel().setValue("attach_name", dynamicObject.get("attach_name"));
            this.getModel().setValue("attach_type", dynamicObject.get("attach_type"));
            this.getModel().setValue("attach_remark", dynamicObject.get("remark"));
            this.getModel().setValue("create_time", DateUtils.format(dynamicObject.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            this.getModel().setValue("attachid", dynamicObject.get("id"));
            String fileExtension = dynamicObject.getString("file_extension");
            this.getModel().setValue("file_extension", fileExtension);
            String url = dynamicObject.getString("attach_url");
            this.getModel().setValue("attach_url", url);
            this.getModel().setValue("attach_sum", dynamicObject.getInteger("attach_sum"));
            Long attach_category = dynamicObject.getLong("attach_category");
            // Attachments in the list category are locked the same way as the list view, including
            // showing the attachment count.
            if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(attach_category)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"attach_category", "attach_category2", "attach_sum", "create_time", "attach_name", "attach_type", "attach_remark"});
                getView().setVisible(Boolean.FALSE, new String[]{"submitbutton"});
                getView().setVisible(Boolean.TRUE, new String[]{"attach_sum"});
                getView().setVisible(Boolean.FALSE, new String[]{"attach_name", "file_extension", "attach_remark"});
            }
            //editFlag为0时禁用输入项
            if ("0".equals(editFlag)) {
                getView().setVisible(Boolean.FALSE, new String[]{"submitbutton"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"attach_category", "attach_category2","attach_sum", "create_time",
                        "attach_name", "attach_type", "attach_remark"});
            }
            // The URL feeds the preview and the type is the fallback used when the caller passed
            // no type.
            return Pair.of(url, dynamicObject.getString("attach_type"));
        } else {
            return Pair.of("","");
        }
    }

}
