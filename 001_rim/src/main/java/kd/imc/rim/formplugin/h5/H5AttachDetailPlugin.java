/*
 * Backs a mobile attachment-detail form: it loads one rim_attach record by the 'id' custom
 * parameter, fills the model and an image-viewer control, and starts read-only. Five buttons drive
 * the rest: edit shows the edit panel, cancel restores saved values, confirm saves the name and
 * remark, delete asks for confirmation, and view_raw opens the stored file in the platform
 * previewer. The original_ fields hold the last saved name and remark, and the page-cache
 * 'editFlag' records whether anything changed. After a save or delete, the parent receives a JSON
 * result, and when freshAttachNum is set its entry row and cached 'attachIds' list are updated
 * directly.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 移动端附件明细
 */
public class H5AttachDetailPlugin extends AbstractMobFormPlugin {

    /**
     * Records the preview attempt and logs IO or encoding failures before they are rethrown as
     * MsgException.
     */
    private static Log logger = LogFactory.getLog(H5AttachDetailPlugin.class);

    /**
     * Keys of the five form buttons; registerListener wires these keys and click dispatches on the
     * same ones, so any rename must match the form's control keys.
     */
    private static final String EDIT_BUTTON = "edit_button";
    private static final String DELETE_BUTTON = "delete";
    private static final String CONFIRM_BUTTON = "confirm";
    private static final String CANCEL_BUTTON = "cancel";
    private static final String viewRaw_BUTTON = "view_raw";


    /**
     * Runs once the new data model exists, so the form is filled from the record before it is
     * shown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    /**
     * Registers this plugin as the click listener of all five buttons so their clicks reach
     * click().
     */
    @Override
    public void registerListener(EventObject e) {
        Button editButton = this.getControl(EDIT_BUTTON);
        editButton.addClickListener(this);
        Button deleteButton = this.getControl( DELETE_BUTTON );
        deleteButton.addClickListener(this);
        Button confirmButton = this.getControl( CONFIRM_BUTTON );
        confirmButton.addClickListener(this);
        Button cancelButton = this.getControl( CANCEL_BUTTON );
        cancelButton.addClickListener(this);
        Button viewRawButton = this.getControl( viewRaw_BUTTON );
        viewRawButton.addClickListener(this);
    }

    /**
     * Any field change marks the page as edited; submitAttach treats a missing or '0' flag as no
     * change and skips the save.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        this.getPageCache().put("editFlag" , "1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (EDIT_BUTTON.equals( control.getKey() ) ) {
            this.getView().setEnable(Boolean.FALSE, "attach_name" );
            this.showEdit();
        }
        // Only opens a Yes/No confirmation with localized captions; the deletion itself runs in
        // confirmCallBack when the result is Yes under callback id 'delCallBack'.
        if (DELETE_BUTTON.equals( control.getKey() ) ) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "H5AttachDetailPlugin_0", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "H5AttachDetailPlugin_1", "imc-rim-formplugin"));
            this.getView().showConfirm(ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？", "H5AttachDetailPlugin_2", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("delCallBack"), btnNameMaps);
        }
        // The form is closed after submitAttach returns, whichever of its paths ran: saved, no
        // change, or empty name rejected.
        if (CONFIRM_BUTTON.equals( control.getKey() ) ) {
            this.submitAttach();
            this.getView().close();
        }
        // Restores the last saved name and remark, which buildDetailData kept in the original_
        // fields, then returns to the read-only detail panel.
        if (CANCEL_BUTTON.equals( control.getKey() ) ) {
            this.getModel().setValue( "attach_name", this.getModel().getValue("original_attach_name"));
            this.getModel().setValue( "remark", this.getModel().getValue("original_remark"));
            this.showDetail();
        }
        // Any IOException from reading the stored file is logged and rethrown as a MsgException
        // with code 0001.
        if (viewRaw_BUTTON.equals( control.getKey() ) ) {
            try {
                this.viewRaw();
            } catch (IOException e) {
                logger.info(e.getMessage(), e);
                throw new MsgException("0001", ResManager.loadKDString("md5生成失败", "H5InvoiceUpdatePlugin_19", "imc-rim-formplugin"));
            }
        }
    }

    /**
     * 预览文件
     *
     * @throws IOException
     */
    private void viewRaw() throws IOException {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // The 'id' custom parameter is required; a missing value throws on toString and a
        // non-numeric one throws NumberFormatException.
        long id = Long.parseLong( parentCustomParams.get("id").toString() );
        QFilter idFilter = new QFilter( "id", "=", id);
        // Queries the record again instead of reading the model, so the file path, type and
        // extension come straight from rim_attach.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne( "rim_attach"
                , "id, create_time, attach_name, remark, attach_url, attach_type, snapshot_url, icon_url, file_extension"
                , idFilter.toArray() );
        if (ObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据库中找不到附件该附件信息", "H5AttachDetailPlugin_5", "imc-rim-formplugin"));
            return;
        }
        //动态获取域名
        String domainContextUrl = UrlService.getDomainContextUrl();
        // The CSRF token of the current global session is later appended to the preview link as
        // kd_cs_ticket.
        String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        String attachUrl = dynamicObject.getString("attach_url");
        //读取存储的文件计算md5
        String md5;
        // Streams the whole stored file through MD5; try-with-resources closes the stream even if
        // hashing fails, and the hex digest is passed to the previewer as 'md5'.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachUrl)) {
            md5 = DigestUtils.md5Hex(in);
        }
        //转义路径
        String downloadUrl = this.urlEncode(attachUrl);
        //加密会话路径
        String encodeDownUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/download.do?path=" + downloadUrl);
        // Both links share the encoded path; the preview link gets the ticket appended outside the
        // encrypted string.
        String encodePreviewUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/preview.do?path=" + downloadUrl) + "&kd_cs_ticket=" + csrfTokenValue;
        Map<String,Object> map = new HashMap<>();
        // For attach_type '2' the preview link is rebuilt without the ticket and also passed as a
        // one-element urlList; other types send no urlList.
        if (dynamicObject.getString( "attach_type" ).equals( "2" )) {
            encodePreviewUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/preview.do?path=" + downloadUrl );
            String[] urlList = {encodePreviewUrl};
            map.put("urlList",urlList);
        }
        // These keys form the payload handed to previewAttachment; online preview is always
        // flagged as supported.
        map.put("downloadUrl",encodeDownUrl);
        map.put("fileExt",dynamicObject.getString( "file_extension" ));
        map.put("fileId",dynamicObject.get( "id" ));
        map.put("fileName",dynamicObject.getString( "attach_name" ));
        map.put("filesource","1");
        map.put("md5",md5);
        map.put("supportOnlinePreview",true);
        map.put("previewType", UrlServiceUtils.getPreviewType());
        map.put("previewUrl",encodePreviewUrl);
        logger.info("移动端附件预览原文件，附件id：{}",map.get("fileId"));
        this.getView().previewAttachment(map);
    }

    /**
     * Encodes the path as a UTF-8 form-encoded query value, so '/' becomes %2F and a space becomes
     * '+'; for example 'a/b c' turns into 'a%2Fb+c'.
     */
    private String urlEncode(String url) {
        try {
            String encodeUrl = URLEncoder.encode(url, "UTF-8");
            return encodeUrl;
        } catch (UnsupportedEncodingException e) {
            logger.info(e.getMessage(), e);
            throw new MsgException("0001", ResManager.loadKDString("url转义失败", "H5InvoiceUpdatePlugin_21", "imc-rim-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && "delCallBack".equals(callBackId)) {
            this.deleteAttach();
            this.buildReturnData("delete");
            this.getView().close();
        }
    }

    /**
     * 提交附件修改
     */
    private void submitAttach() {
        // Without a recorded change the method only shows a tip and switches back to detail mode,
        // with no load or save.
        String editFlag = this.getPageCache().get("editFlag");
        if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据未作改动", "H5AttachDetailPlugin_3", "imc-rim-formplugin"));
            this.showDetail();
            return;
        }
        // attachid was set by initData; loadSingle fetches only the fields that are written back.
        String attachIdStr = this.getModel().getValue("attachid").toString();
        Long attachId = Long.parseLong(attachIdStr);
        QFilter idFilter = new QFilter( "id", "=", attachId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_attach", "id, attach_name, remark, update_time"
                , new QFilter[]{idFilter});
        Object attachNameObj = this.getModel().getValue("attach_name");
        Object remarkObj = this.getModel().getValue("remark");
        String attachName = "";
        String remark = "";
        // An empty name stops the save with an error notification, while an empty remark is saved
        // as an empty string.
        if (!ObjectUtils.isEmpty(attachNameObj)) {
            attachName = attachNameObj.toString();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("附件名不能为空", "H5AttachDetailPlugin_4", "imc-rim-formplugin"));
            return;
        }
        if (!ObjectUtils.isEmpty(remarkObj)) {
            remark = remarkObj.toString();
        }
        obj.set("attach_name", attachName);
        obj.set("remark", remark);
        // update_time is stamped with the current server time on every save.
        obj.set("update_time", new Date());
        ImcSaveServiceHelper.update(obj);
        // After saving, the original_ fields take the new values, so a later cancel restores these
        // rather than the initial ones; the parent then gets type 'edit' and, if requested, its
        // row is updated.
        this.buildDetailData(attachName, remark);
        this.showDetail();
        this.buildReturnData("edit");
        this.refreshParentViewAttachCnt("update",attachId,attachName,remark);
    }

    /**
     * 删除附件
     */
    private void deleteAttach() {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // The serialNo custom parameter is passed with the id to AttachSaveService.deleteAttach;
        // the parent's row and cached id list are updated afterwards when freshAttachNum is set.
        Long attachId = Long.parseLong(this.getModel().getValue("attachid").toString());
        String serialNo = (String) parentCustomParams.get("serialNo");
        AttachSaveService.deleteAttach(attachId, serialNo);
        this.refreshParentViewAttachCnt("delete",attachId,null,null);
    }

    /**
     * 构建返回值
     * @param returnType
     */
    private void buildReturnData(String returnType) {
        // rowIndex is copied unchanged from the custom parameters so the parent can locate its
        // row; the JSON carries type ('edit' or 'delete'), rowIndex, attach_name and remark.
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        Object rowIndex = parentCustomParams.get("rowIndex");
        JSONObject returnData = new JSONObject();
        returnData.put("type", returnType);
        returnData.put("rowIndex", rowIndex);
        returnData.put("attach_name",this.getModel().getValue("attach_name"));
        returnData.put("remark",this.getModel().getValue("remark"));
        this.getView().returnDataToParent(returnData);
    }

    /**
     * 只看详情
     */
    private void showDetail() {
        // The detail and edit panels are shown one at a time; showEdit sets the opposite state for
        // the same four items.
        this.getView().setEnable(Boolean.FALSE, "attach_name" );
        this.getView().setEnable(Boolean.FALSE, "remark" );
        this.getView().setVisible(Boolean.FALSE, "edit_pannel");
        this.getView().setVisible(Boolean.TRUE, "detail_pannel");
    }

    /**
     * 编辑模式
     */
    private void showEdit() {
        this.getView().setEnable(Boolean.TRUE, "attach_name" );
        this.getView().setEnable(Boolean.TRUE, "remark" );
        this.getView().setVisible(Boolean.TRUE, "edit_pannel");
        this.getView().setVisible(Boolean.FALSE, "detail_pannel");
    }

    private void initData() {
        // When allowEdit is explicitly false, the edit icon and detail panel are hidden; a missing
        // allowEdit leaves them shown.
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        long id = Long.parseLong( parentCustomParams.get("id").toString() );
        Boolean allowEdit = (Boolean) parentCustomParams.get("allowEdit");
        if(allowEdit != null && !allowEdit){//不允许编辑
            this.getView().setVisible( Boolean.FALSE, "edit_flex" );//不显示编辑图标
            this.getView().setVisible( Boolean.FALSE, "detail_pannel" );
        }
        QFilter idFilter = new QFilter( "id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne( "rim_attach"
                , "create_time, attach_name, remark, attach_url, attach_type, snapshot_url, icon_url,file_extension"
                , idFilter.toArray() );
        // If no record matches, an error is shown and the model stays unfilled.
        if (ObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据库中找不到附件该附件信息", "H5AttachDetailPlugin_5", "imc-rim-formplugin"));
            return;
        }
        String attachName = dynamicObject.getString("attach_name");
        Date createTime = dynamicObject.getDate("create_time");
        AttachQueryService attachSaveService = new AttachQueryService();
        // getAttachUrl derives the display URL from the queried row; it feeds the image control,
        // not the raw-file preview.
        String attachUrl = attachSaveService.getAttachUrl(dynamicObject);
        String remark = dynamicObject.getString("remark");
        this.showInvoiceImage(attachUrl,dynamicObject.getString( "attach_type" ) );
        this.getModel().setValue( "create_time", createTime );
        this.getModel().setValue( "attachid", id );
        this.getModel().setValue( "file_extension", dynamicObject.get("file_extension") );
        this.buildDetailData(attachName, remark);
        // Starts in read-only detail state; the edit panel appears only after the edit button is
        // clicked.
        this.getView().setEnable(Boolean.FALSE, "attach_name" );
        this.getView().setEnable(Boolean.FALSE, "remark" );
        this.getView().setVisible(Boolean.FALSE, "edit_pannel");
    }

    /**
     * Builds the single-entry image list for the custom viewer control. A download URL starting
     * with http is used as-is; otherwise a non-empty raw path gets the relative endpoint prefixed,
     * e.g. 'x/y.pdf' becomes 'attachment/download.do?path=x/y.pdf', unencoded.
     */
    private void showInvoiceImage(String url,String attachType) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        String previewUrl = UrlServiceUtils.getDownloadUrl(url, baseUrl);
        if (previewUrl.startsWith("http")) {
            urlMap.put("localUrl", previewUrl);
            urlMap.put("snapshotUrl", previewUrl);
        } else {
            if (StringUtils.isNotEmpty(url)) {
                url = "attachment/download.do?path=" + url;
            }
            urlMap.put("snapshotUrl", url);
            urlMap.put("localUrl", url);
        }
        String iconUrl = AttachConstant.getAttachIconUrl(attachType);
        // 不支持的格式 只显示图标
        if(!"1".equalsIgnoreCase(attachType) && StringUtils.isEmpty(url) && StringUtils.isNotEmpty(iconUrl)){
            url = UrlServiceUtils.getLoaclIconFullUrl(iconUrl, baseUrl);
            urlMap.put("snapshotUrl", url);
            urlMap.put("localUrl", url);
            Label label = this.getControl("labelap");
            label.setText(ResManager.loadKDString("暂不支持该格式预览", "H5AttachDetailPlugin_6", "imc-rim-formplugin"));
            Map<String, Object> ctrl = new HashMap<>(2);
            ctrl.put("text", new LocaleString(ResManager.loadKDString("下载文件", "H5AttachDetailPlugin_7", "imc-rim-formplugin")));
            this.getView().updateControlMetadata(viewRaw_BUTTON, ctrl);
            return;
        }
        // Angle 0 shows the image unrotated.
        urlMap.put("rotationAngle", 0);
        urlList.add(urlMap);
        CustomControl customcontrol = (CustomControl) this.getControl("viewinvoice_custom");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_attach_show");
        map.put("displayFlag", "cuteImage");
        // The current millisecond timestamp makes successive payloads differ from one another.
        map.put("time", System.currentTimeMillis());
        //add CustomParam
        ScannerService.addCustomParam(map, "viewinvoice");
        // The map, extended by ScannerService with its viewinvoice parameters, is pushed to the
        // control as its data.
        customcontrol.setData(map);
    }

    /**
     * 设置数据
     * @param attachName
     * @param remark
     */
    private void buildDetailData(String attachName, String remark) {
        // Writes each value twice: to the editable field and to its original_ copy, which the
        // cancel button restores from.
        this.getModel().setValue( "attach_name", attachName );
        this.getModel().setValue( "original_attach_name", attachName );
        this.getModel().setValue( "remark", remark );
        this.getModel().setValue( "original_remark", remark );
        this.getView().setEnable(Boolean.FALSE, "attach_name" );
        this.getView().setEnable(Boolean.FALSE, "remark" );
    }

    /**
     * 更新其他界面上的附件数量
     * @param action
     * @param attachId
     */
    private void refreshParentViewAttachCnt(String  action, Long attachId,String attachName,String remark){
        	//需要更新主界面 附件数量与更新主界面附件数据
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Runs only when freshAttachNum is Boolean true and an id is given; the entryentity
            // and row parameters are then required, and row must be an Integer for the unboxing
            // cast.
            if (!ObjectUtils.isEmpty(customParams.get("freshAttachNum")) && (boolean) customParams.get("freshAttachNum") && attachId!=null) {
                IFormView parentView = this.getView().getParentView();
                String entryEntityFiled = (String)customParams.get("entryentity");
                int row =  (int)customParams.get("row");
                // For update, the attach_name and attach_remark parameters hold the parent's field
                // keys, and the new values are written into that row.
                if(StringUtils.equals("update",action)){
                    String attachNameFiled = (String)customParams.get("attach_name");
                    String remarkFiled = (String)customParams.get("attach_remark");
                    parentView.getModel().setValue(attachNameFiled, attachName, row);
                    parentView.getModel().setValue(remarkFiled, remark, row);
                }else if(StringUtils.equals("delete",action)){
                    List<Long> ids=Lists.newArrayList();
                    // The parent's page cache keeps the attachment ids as a JSON array; a blank or
                    // missing entry starts from an empty list.
                    String cacheValue = parentView.getPageCache().get("attachIds");
                    if (StringUtils.isNotBlank(cacheValue)){
                        ids = JSON.parseObject(cacheValue, List.class);
                    }
                    List<Long> [] idsfinal=new List[]{ids};
                    List<Long> attachIds= Lists.newLinkedList();
                    attachIds.add(attachId);
                    // Removes every occurrence of the deleted id; for example, cached [5, 7, 5]
                    // with id 5 leaves [7].
                    idsfinal[0]=idsfinal[0].stream().filter(b-> attachId.longValue() != b.longValue()).collect(Collectors.toList());
                    String indexPageId = (String)customParams.get("indexPageId");
                    // The deleted id is also removed from the selection of the page named by
                    // indexPageId.
                    AbstractOperateService.deleteSelected(indexPageId, null, attachIds);
                    // The cache entry is replaced by the filtered list, then the row is deleted
                    // from the parent's entry and the parent view is refreshed.
                    parentView.getPageCache().remove("attachIds");
                    parentView.getPageCache().put("attachIds", JSON.toJSONString(idsfinal[0]));
                    parentView.getModel().deleteEntryRows(entryEntityFiled, new int[]{row});
                    parentView.updateView();
                }
                // Sends the parent view's accumulated updates along with this view's response, for
                // both update and delete.
                this.getView().sendFormAction(parentView);
            }
    }

}
