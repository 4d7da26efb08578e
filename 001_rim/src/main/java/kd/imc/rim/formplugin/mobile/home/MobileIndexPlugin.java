/*
 * Builds the mobile home form for collecting invoices and attachments. On creation it works out
 * the working parameters from one of three entry modes, caches them, and decides which collection
 * sections and buttons to show. It then opens a websocket, fills the user and org labels, and
 * loads the upload and app-auth front-end plugins. Clicks, closed child forms, message-box
 * confirmations and custom front-end events are routed by key to a service from
 * AbstractOperateService.newInstance; keys it does not recognise fall through to the handling
 * written here. The parameter map cached through FpzsMainService, and flags in the page cache such
 * as checkAppAuth and showAttach, are the state shared between these handlers.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.InvoiceListOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.WXCardOperateService;

/**
 * 首页
 *
 */
public class MobileIndexPlugin extends LicenseFormPlugin {
	
	private static Log logger = LogFactory.getLog(MobileIndexPlugin.class);
	
	@Override
    public void registerListener(EventObject e) {
        // Each key registered here is the action id that click passes to
        // AbstractOperateService.newInstance, so a control missing from this list never reaches
        // any operate service.
        addClickListeners("imageap_scan", "imageap_handwork");
        addClickListeners("imageap_dd", "imageap_mail");
        addClickListeners("imageap_ype", "imageap_invoicelist");
        addClickListeners("imageap_file", "imageap_wxcard");
        addClickListeners("select_invoice", "select_attach");
        addClickListeners("push_pc", "imageap_msg", "back");
        addClickListeners("filebag_scan");
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// The custom params are serialised and reparsed with fastjson so that fpzsPageId and
		// eventCode can be read as strings whatever type they were stored as.
		String jsonStr = SerializationUtils.toJsonString(customParams);
		logger.info("MobileIndexPlugin-cacheCustomParam:" + jsonStr);
		
		logger.info("首页pageId"+this.getView().getPageId());
        JSONObject jsonObj = JSON.parseObject(jsonStr);
        String fpzsPageId = jsonObj.getString("fpzsPageId");
        String appType = (String) customParams.get("appType");
        String eventCode = jsonObj.getString("eventCode");
        String billType = "";
        
        String socketId = null;
        Long orgId = 0L;
        Long userId = 0L;
        Map<String,Object> param = null;
        // There are three entry modes: an eventCode means parameters are built and cached from
        // this form; an fpzsPageId means the helper page's cached parameters are reused; anything
        // else is a direct mobile entry. Each branch sets socketId, billType, orgId and userId for
        // the steps below.
        if(StringUtils.isNotEmpty(eventCode)) {
        	param = FpzsMainService.cacheCustomParam(this);
        	socketId = (String)param.get("linkKey");
        	billType = (String)param.get("billType");
        	orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
			userId = BigDecimalUtil.transDecimal(param.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
			Map<String, Object> ctrl = new HashMap<String, Object>(2);
			// The push_pc button is relabelled with the localised "import bill" text in this mode
			// and in the direct-entry mode, but not when coming from a helper page id.
			ctrl.put("text", new LocaleString(ResManager.loadKDString("导入单据", "MobileIndexPlugin_0", "imc-rim-formplugin")));
	        this.getView().updateControlMetadata("push_pc", ctrl);
        }else if(fpzsPageId != null) {
        	
        	param = FpzsMainService.getCustomParam(fpzsPageId);
        	logger.info("发票助手扫码进入移动端首页参数:{}", param);
        	// When appType is "0", the helper page id is kept as indexPageId, so this page and the
        	// helper share one index id. Any other appType uses this view's own page id. socketId
        	// is taken from indexPageId below, so the websocket channel follows this choice.
        	if(!"0".equals(appType)) {
        		//更新indexPageId
        		param.put("indexPageId", this.getView().getPageId());
        	}else {
        		param.put("indexPageId", fpzsPageId);
        	}
        	
        	param.put("fpzsPageId", fpzsPageId);
        	String sourceSys = (String)param.get("sourceSys");
        	billType = (String)param.get("billType");
        	orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
			userId = BigDecimalUtil.transDecimal(param.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        	// An empty source, or the helper's own source name, is replaced with the
        	// mobile-collection value, so later reads of sourceSys see the mobile origin.
        	if(StringUtils.isEmpty(sourceSys) || "发票助手".equals(sourceSys) ) {
        		param.put("sourceSys", "移动端采集");
        	}
        	socketId = (String)param.get("indexPageId");
        	// The edited map must be written back to the cache; handlers that read the cached
        	// parameters later would otherwise miss indexPageId, fpzsPageId and the new sourceSys.
        	FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(param));
        }else {
        	// Flags the direct entry in the show parameter's custom params before they are cached.
        	customParams.put("fromMobile", "1");
        	//从移动端直接进入首页
			param = FpzsMainService.cacheCustomParam(this);
			logger.info("移动端进入移动端首页参数:{}", param);
        	socketId = (String)param.get("indexPageId");
        	String sourceSys = (String)param.get("sourceSys");
        	if(StringUtils.isEmpty(sourceSys) || "发票助手".equals(sourceSys) ) {
        		param.put("sourceSys", "移动端采集");
        		// The map is re-cached only when sourceSys was rewritten; otherwise the cached
        		// copy already matches.
        		FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(param));
        	}
        	billType = (String)param.get("billType");
        	orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
			userId = BigDecimalUtil.transDecimal(param.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
			Map<String, Object> ctrl = new HashMap<String, Object>(2);
			ctrl.put("text", new LocaleString(ResManager.loadKDString("导入单据", "MobileIndexPlugin_0", "imc-rim-formplugin")));
	        this.getView().updateControlMetadata("push_pc", ctrl);
        }
        
        // A zero or negative id from the parameters falls back to the current request's org or
        // user, so the permission checks in showAndHideButton run with a concrete id.
        if(orgId <= 0L) {
			orgId = RequestContext.get().getOrgId();
		}
		if(userId <= 0L) {
			userId = Long.valueOf(RequestContext.get().getUserId());
		}
        
		String openLog = ImcConfigUtil.getValue("rim_deduction", "mobileindex_open_log");
		// Extra logging of the resolved ids happens only when the deduction config value
		// mobileindex_open_log is exactly "1".
		if(StringUtils.equals("1", openLog)) {
			MobileIndexPlugin.logger.info("mobileindex, 机构id,{}, 用户id,{}", orgId, userId);
		}
        //所有的按钮的类型和单据菜单上配置
        String flexKey = showAndHideButton(billType, orgId, userId);
        
        //费用报销接入或配置开启时显示微信卡包
        Object resource = customParams.get("resource");
        String showWxCard = RimConfigUtils.getConfig("show_wxcard");
		// The card section is hidden only when both conditions fail. For example, resource
		// "expense_mobile" with show_wxcard "0" still shows it.
		if (!"expense_mobile".equals(resource) && !"1".equals(showWxCard)) {
        	this.getView().setVisible(Boolean.FALSE, "mob_invoice_wxcard");
        }else {
        	this.getView().setVisible(Boolean.TRUE, "mob_invoice_wxcard");
        }
        
		// 设置websocket
        CustomControl customControl = (CustomControl) this.getControl("custom_interval");
        // The websocket id is derived from socketId; customEvent treats pushData and onMessage
        // events as pushes on this channel.
        ScannerService.startWebScoket(customControl, AbstractOperateService.getIndexWebsocketId(socketId));
        
        //加载用户和首页
        Map<String,String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        loadUserAndOrgInfo(param);

		// Both selection badges start at zero before the selection refresh below updates them.
		this.initCount("select_invoice");
		this.initCount("select_attach");
		
		//重置之前选中的发票
		InvoiceListOperateService listOperateService = new InvoiceListOperateService("imageap_invoicelist", this);
		listOperateService.refreshSelectedInfo("close");
		
		//加载统一上传插件
		loadUploadPlugin(fpzsConfig, param, flexKey);
		
		//加载app授权定制插件
		loadAppAuthCustonPlugin(appType,  fpzsConfig);

      	// The back area is shown only when the caller supplied a closedCallBackUrl.
      	String closedCallBackUrl = (String)param.get("closedCallBackUrl");
   		if(StringUtils.isNotEmpty(closedCallBackUrl)) {
   			this.getView().setVisible(Boolean.TRUE, "back_flex");
   		}else {
   			this.getView().setVisible(Boolean.FALSE, "back_flex");
   		}
   		
	}
	
	@Override
	public void click(EventObject evt) {
		// Any clicked key without a matching operate service is ignored.
		Control control = (Control) evt.getSource();
        String actionId = control.getKey();
        AbstractOperateService operate = AbstractOperateService.newInstance(actionId, this);
        if (operate != null) {
            operate.operate();
        }
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The closed child form's action id picks the service, so child forms must be opened with
		// an action id that newInstance recognises.
		String actionId = closedCallBackEvent.getActionId();
    	AbstractOperateService operate = AbstractOperateService.newInstance(actionId, this);
        if (operate != null) {
        	operate.closedCallBack(closedCallBackEvent);
        }
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The message box's callback id picks the service, just as the action id does for closed
		// forms.
		String callBackId = messageBoxClosedEvent.getCallBackId();
        AbstractOperateService operate = AbstractOperateService.newInstance(callBackId, this);
        if (operate != null) {
        	operate.confirmCallBack(messageBoxClosedEvent);
        }
	}
	
	/**
	 * A matching operate service is tried first. Only then are the built-in names showmsg,
	 * interval, pushData/onMessage and appauth checked, and finally the camera service lookup. A
	 * service registered under one of the built-in names would take over that event.
	 */
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		logger.info("MobileIndexPlugin.customEvent:{},{}", eventName, eventArgs);
		//文件袋扫码复用scanQRCode事件
		if("scanQRCode".equals(eventName)) {
			// A scanQRCode event is redirected to the filebag_scan service when the page cache
			// marks the scan type as "filebag". Any other scan type keeps the original event name.
			String scanQRCodeType = this.getPageCache().get("scanQRCodeType");
			if("filebag".equals(scanQRCodeType)) {
				eventName = "filebag_scan";
			}
		}
		AbstractOperateService operate = AbstractOperateService.newInstance(eventName, this);
        if (operate != null) {
        	operate.customEvent(e);
        }else if("showmsg".equals(eventName)) {
        	this.getView().showTipNotification(eventArgs,
 	   			4000);
        }else if("interval".equals(eventName)){
        	InvoiceListOperateService service = new InvoiceListOperateService("imageap_invoicelist", this);
        	Map<String, Object> customParams = service.getCustomParams();
        	String indexPageId = (String)customParams.get("indexPageId");
        	// Records for one hour (3600 seconds) that this index page is being polled. The key is
        	// indexPageId plus "pushType", for example "abc" becomes "abcpushType". The selection
        	// is then refreshed in poll mode.
        	CacheHelper.put(indexPageId + "pushType", "poll", 3600);
        	service.refreshSelectedInfo("poll");
        }
        else if("pushData".equals(eventName) || "onMessage".equals(eventName)) {
        	// Card pushes are handled first. Only when dealWxCardPushData returns false is the
        	// message treated as a generic selection update and recorded as a websocket push.
        	if(!this.dealWxCardPushData(eventArgs)) {
        		InvoiceListOperateService service = new InvoiceListOperateService("imageap_invoicelist", this);
        		Map<String, Object> customParams = service.getCustomParams();
        		String indexPageId = (String)customParams.get("indexPageId");
        		CacheHelper.put(indexPageId + "pushType", "websocket", 3600);
        		service.refreshSelectedInfo("websocket");
        	}
        }else if("appauth".equals(eventName)) {
        	// Auth results are processed only after loadAppAuthCustonPlugin stored checkAppAuth,
        	// which happens only for a non-empty appType other than "0".
        	String checkAppAuth = this.getPageCache().get("checkAppAuth");
        	if(StringUtils.isNotEmpty(checkAppAuth)) {
        		//移动端授权信息
            	JSONObject auth = JSONObject.parseObject(e.getEventArgs());
            	// Only errcode "0000" counts as success; openId and name are then read from
            	// result.data.
            	if("0000".equals(auth.getString("errcode"))) {
            		JSONObject  result = auth.getJSONObject("result");
                	String type = auth.getString("type");
                	JSONObject data = result.getJSONObject("data");
                	String openId = data.getString("openId");
                	String openName = data.getString("name");
                	Map<String, Object> map = FpzsMainService.getCustomParam(this);
                	// The previously cached rim_user id is passed in, so createRimUser can work
                	// from the existing user. The returned id and the openId are written back into
                	// the cached parameters.
                	Long oldRimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
                	Long rimUser = RimUserService.createRimUser(oldRimUser, type, openId, openName);
            		map.put("rim_user", rimUser);
            		map.put("openId", openId);
            		FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(map));
            	}else {
            		this.getView().showTipNotification(ResManager.loadKDString("获取移动端用户信息失败","MobileIndexPlugin_1", "imc-rim-formplugin"),
          	   			4000);
            	}
        	}
        }else {
        	//自定义上传，相机拍照的扫码的回调
        	AbstractOperateService cameraService = AbstractOperateService.getCameraService(eventName, eventArgs, this);
        	if(cameraService != null) {
        		cameraService.customEvent(e);
        	}
        }
	}

	/**
	 * 初始化选中单据计数
	 * 
	 * @param key
	 */
	private void initCount(String key) {
		// The badge starts at zero with no dot, and 99 is set as its overflow count.
		Image image = (Image) this.getControl(key);
		BadgeInfo checkFailInfo = new BadgeInfo();
		checkFailInfo.setOverflowCount(99);
		checkFailInfo.setDot(false);
		checkFailInfo.setCount(0);
		image.setBadgeInfo(checkFailInfo);
	}
	
	
	/**
	 * 设置单据的显示和隐藏
	 * 
	 * @param billType
	 * @param orgId
	 * @param userId
	 * @return
	 */
	@SuppressWarnings("static-access")
	private String showAndHideButton(String billType, Long orgId, Long userId) {
		// Works out visibility for the invoice, attach, oversea and filebag sections. It returns
		// the comma-joined keys of the capture entries the upload plugin should offer, for example
		// "imageap_upload,imageap_attach,imageap_oversea". LinkedHashSet keeps them in insertion
		// order.
		String formId = this.getView().getEntityId();
		// Each value in this config is a show type that getPermissionResult combines with a
		// permission id, the form id, the org and the user to give a yes or no.
		JSONObject mobileConfig = FpzsMainService.getOperateConfigMap(billType, "mobile_config_tag", orgId);
		Boolean showAttachFlex = Boolean.TRUE;
		Boolean showFileBagFlex = Boolean.TRUE;
		Boolean showOverseaFlex = Boolean.TRUE;
		Set<String> flexKeySet = new LinkedHashSet<>(4);
		Boolean showInvoiceFlex = Boolean.TRUE;

		List<String> mobileInvoiceConfigKey= Arrays.asList(FpzsConstant.default_mob_invoice_operate);
		// A section is hidden when initMobileFlex reports that none of its buttons ended up
		// visible, or that its section-level gate denied it.
		Boolean allHide = initMobileFlex(mobileConfig, mobileInvoiceConfigKey, "invoice", orgId, userId);
		if(allHide) {
			showInvoiceFlex = Boolean.FALSE;
		}
		String invoiceCameraShowType = mobileConfig.getString("mob_invoice_camera");
		// 拍摄发票
		Boolean showInvoiceCamera = FpzsMainService.getPermissionResult(invoiceCameraShowType, "2V02RZGF97HS", formId, orgId, userId);

		//显示隐藏附件流程
		List<String> mobileAttachConfigKey= Arrays.asList(FpzsConstant.default_mob_attach_operate);
		allHide = initMobileFlex(mobileConfig, mobileAttachConfigKey, "attach", orgId, userId);
		if(allHide) {
			showAttachFlex = Boolean.FALSE;
		}
		//显示隐藏出境发票采集流程
		List<String> mobileOverseaConfigKey= Arrays.asList(FpzsConstant.default_mob_oversea_operate);
		allHide = initMobileFlex(mobileConfig, mobileOverseaConfigKey, "oversea", orgId, userId);
		if(allHide) {
			showOverseaFlex = Boolean.FALSE;
		}
		//显示隐藏文件袋采集流程
		List<String> mobileFileBagConfigKey= Arrays.asList(FpzsConstant.default_mob_filebag_operate);
		allHide = initMobileFlex(mobileConfig, mobileFileBagConfigKey, "filebag", orgId, userId);
		if(allHide) {
			showFileBagFlex = Boolean.FALSE;
		}
		String attachCameraShowType = mobileConfig.getString("mob_attach_camera");
		// 拍摄附件
		Boolean showAttachCamera = FpzsMainService.getPermissionResult(attachCameraShowType, "2V031VW2NS9Q", formId, orgId, userId);

		// Sections are first made visible, then the hidden ones are switched off along with their
		// extra controls, so the final state depends only on the four flags.
		if(showInvoiceFlex) {
			this.getView().setVisible(Boolean.TRUE, "invoice_flex");
		}
		if(showAttachFlex) {
			this.getView().setVisible(Boolean.TRUE, "attach_flex");
		}
		if(showOverseaFlex) {
			this.getView().setVisible(Boolean.TRUE, "oversea_flex");
		}
		if(showFileBagFlex) {
			this.getView().setVisible(Boolean.TRUE, "filebag_flex");
		}
		// Hiding the invoice section also hides its selection badge and its amount and total
		// labels, and leaves imageap_upload out of the returned keys.
		if (!showInvoiceFlex) {
			this.getView().setVisible(Boolean.FALSE, "invoice_flex");
			this.getView().setVisible(Boolean.FALSE, "select_invoice");
			this.getView().setVisible(Boolean.FALSE, "label_amount");
			this.getView().setVisible(Boolean.FALSE, "total_labelap");
		}else {
			//显示隐藏统一采集插件
			if(showInvoiceCamera) {
				flexKeySet.add("imageap_upload");
			}
		}
		if (!showAttachFlex) {
			this.getView().setVisible(Boolean.FALSE, "attach_flex");
			this.getView().setVisible(Boolean.FALSE, "select_attach");
			// The page cache records "0" under showAttach so other handlers on this page can tell
			// the attach flow is off.
			this.getPageCache().put("showAttach", "0");
		}else {
			if(showAttachCamera) {
				flexKeySet.add("imageap_attach");
			}
		}
		if(!showOverseaFlex) {
			this.getView().setVisible(Boolean.FALSE, "oversea_flex");
		}else {
			// The oversea capture key is added whenever its section is visible; unlike invoices
			// and attachments, it has no separate camera check.
			flexKeySet.add("imageap_oversea");
		}
		// The filebag section only toggles visibility and adds no key to the result.
		if(!showFileBagFlex) {
			this.getView().setVisible(Boolean.FALSE, "filebag_flex");
		}
		// The file-upload keys depend only on whether those controls exist on this form, not on
		// any permission.
		Control control1 = this.getControl("imageap_upload_file");
		if(control1 != null) {
			flexKeySet.add("imageap_upload_file");
		}
		
		Control control2 = this.getControl("imageap_attach_file");
		if(control2 != null) {
			flexKeySet.add("imageap_attach_file");
		}
		String flexKey = String.join(",", flexKeySet);
		// When neither invoices nor attachments may be collected, an error is shown, but the key
		// list is still returned and used.
		if(!showAttachFlex && !showInvoiceFlex) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有采集发票和采集附件的权限，请先配置好权限后再进行采集!", "MobileIndexPlugin_2", "imc-rim-formplugin"));
		}
		return flexKey;
	}
	
	/**
	 * 微信卡包的推送
	 */
	private Boolean dealWxCardPushData(String eventArgs) {
		// Returns false for text that does not parse, for null, for missing data, or for any type
		// other than updateSelected, so customEvent falls back to the generic refresh.
		JSONObject result = null;
		try{
	    	result = JSON.parseObject(eventArgs);
	    }catch(Exception ex){
	    	return Boolean.FALSE;
	    }
		
		if(null == result) {
			return Boolean.FALSE;
		}
		
		result.getString("resource");
    	JSONObject data = result.getJSONObject("data");
    	String type = result.getString("type");
    	if(null != data && "updateSelected".equals(type)) {
    		JSONArray invoiceJSONArray = data.getJSONArray("invoiceData");
    		WXCardOperateService operateService = new WXCardOperateService("imageap_wxcard", this);
			Map<String, Object> customParams = operateService.getCustomParams();
        	String indexPageId = (String)customParams.get("indexPageId");
        	// The business params for the card collect type are merged into each invoice before
        	// saving; putAll overwrites any invoice fields with the same names.
        	JSONObject businessParam = FpzsMainService.getBusinessParam(this.getView().getPageId(), 
        			CollectTypeEnum.WEIXIN.getCode());
        	Map<Long, BigDecimal> invoiceIdsMap = new HashMap<>(16);
        	Map<Long, Long> currencyIdsMap = new HashMap<>(16);
        	
        	for(int i = 0;i<invoiceJSONArray.size();i++) {
    			JSONObject invoiceJson = invoiceJSONArray.getJSONObject(i);
    			// Invoices whose type has no save service are skipped and do not join the
    			// selection.
    			InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
    			if(service != null) {
    				try {
    					invoiceJson.putAll(businessParam);
    					InvoiceSaveResult saveResult = service.save(invoiceJson);
    					// The saved main id is mapped to the pushed totalAmount; these amounts
    					// feed the selection added below.
    					invoiceIdsMap.put(BigDecimalUtil.transDecimal(saveResult.getMainId()).longValue(), invoiceJson.getBigDecimal("totalAmount"));
    					
    					String invoiceType = invoiceJson.getString("invoiceType");
    					//支持币别的发票类型保存其币别
    					if(InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType)) {
    						currencyIdsMap.put(BigDecimalUtil.transDecimal(saveResult.getMainId()).longValue(), invoiceJson.getLong("currencyId"));
    					}else {
    						currencyIdsMap.put(BigDecimalUtil.transDecimal(saveResult.getMainId()).longValue(), CurrencyUtils.FpzsMainService_100_id);
    					}
    				} catch (MsgException e) {
    					// A MsgException drops only that invoice and the loop carries on; other
    					// exceptions are not caught here.
    					logger.error("MobileIndexPlugin发票保存失败", e.getMessage());
    				}
    			}
    		}
        	// The saved invoices, with an empty second list, are added to the selection of this
        	// index page before the badges are refreshed in close mode.
        	AbstractOperateService.addSelected(indexPageId, invoiceIdsMap, new ArrayList<>(0), currencyIdsMap);
        	operateService.refreshSelectedInfo("close");
        	
        	
    		// The frame page whose id was cached under frame_page_id is closed if it is still
    		// open.
    		String pageId = this.getPageCache().get("frame_page_id");
    		if(!StringUtils.isEmpty(pageId)) {
    			IFormView frameTagView = this.getView().getView(pageId);
    			if(frameTagView != null) {
    				frameTagView.close();
    			}
    		}
        	return Boolean.TRUE;
    	}else {
    		return Boolean.FALSE;
    	}
	}
	
	
	/**
	 * 加载用户信息
	 */
	private void loadUserAndOrgInfo(Map<String,Object> param) {
		// The user comes from the operate-user parameter, falling back to the request's user. The
		// displayed name starts as the request's user name and is replaced only when the user
		// lookup returns a row.
		RequestContext requestContext = RequestContext.get();
		List<Long> userIds = new ArrayList<Long>(1);
		String userName = requestContext.getUserName();
		Long userId = BigDecimalUtil.transDecimal(param.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
		if(userId <= 0L){
			userId = Long.parseLong(requestContext.getUserId());
		}
		userIds.add(userId);
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		if (!CollectionUtils.isEmpty(userInfoList)) {
			Map<String, Object> userInfo = userInfoList.get(0);
			ILocaleString name = (ILocaleString) userInfo.get("name");
            // A user row without a localised name shows an empty name rather than the request's
            // user name.
            if(name != null){
                userName = name.getLocaleValue();
            }else{
                userName = "";
            }
			Image image = (Image) this.getControl("imageap");
			String picturefield = (String) userInfo.get("picturefield");
			String fileServerUrl = ConfigurationFactory.getGlobalConfiguration().getProperty("fileserver");
			if (picturefield != null) {
				// A picture path not starting with "http" is treated as relative and prefixed with
				// the fileserver setting, for example "/p/a.png" becomes fileserver plus
				// "/p/a.png". Absolute URLs are used as they are.
				if (!picturefield.startsWith("http")) {
					image.setUrl(fileServerUrl + (String) userInfo.get("picturefield"));
				} else {
					image.setUrl(picturefield);
				}
			}
		}
		// An org id below 1 falls back to the request's org. The org is then read from the bos_org
		// cache to fill the org name label.
		long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
		if (orgId < 1) {
			orgId = requestContext.getOrgId();
		}
		Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(new Object[]{orgId},"bos_org");
		Label username = (Label) this.getView().getControl("username");
		username.setText(userName);
		Label orgname = (Label) this.getView().getControl("orgname");
		Object org = orgMap.get(orgId);
		orgname.setText(((DynamicObject)org).getString("name"));
	}
	
	

	/**
	 * 加载app授权定制插件
	 * 
	 * @param appType
	 * @param fpzsConfig
	 */
	private void loadAppAuthCustonPlugin(String appType, Map<String,String> fpzsConfig) {
		// Runs only for a non-empty appType other than "0". The flag stored here is what lets
		// customEvent accept later appauth events.
		if(StringUtils.isNotEmpty(appType) && !"0".equals(appType)) {
			this.getPageCache().put("checkAppAuth", appType);
			
			// 授权config自定义插件
			JSONObject authUploadParam = new JSONObject();
			// 插件js地址
			String jsurl = fpzsConfig.get("appjs");
			// A configured appjs address takes precedence over the built-in default script
			// address.
			if (StringUtils.isEmpty(jsurl)) {
				authUploadParam.put("url", "https://static.yunzhijia.com/public/js/qing/latest/qing.js");
			} else {
				authUploadParam.put("url", jsurl);
			}
			// urlType passes the appType on to the front-end plugin alongside the script address.
			authUploadParam.put("urlType", appType);

			IFormView view = this.getView();
			// 获取自定义插件控件
			CustomControl authControlAp = (CustomControl) view.getControl("customcontrolap_app");
			// 传递插件参数
			authControlAp.setData(authUploadParam);
		}
	}
	
	/**
	 * 加载统一上传插件
	 * 
	 * @param fpzsConfig
	 * @param customParams
	 * @param flexKey
	 */
	private void loadUploadPlugin(Map<String,String> fpzsConfig, Map<String,Object> customParams, String flexKey) {
		CustomControl uploadCustomControlAp = (CustomControl) this.getControl("customcontrolap_upload");
		// The cached parameter map and the capture keys from showAndHideButton are handed to the
		// shared loader, which configures the upload control.
		InvoiceAttachCaremaService.loadPlugin(fpzsConfig, customParams, uploadCustomControlAp, flexKey);
	}
	
	/**
	 * 初始化单据的按钮显示
	 * 
	 * @param fpzsConfig
	 * @param defaultConfigList
	 * @param flexType
	 * @param orgId
	 * @param userId
	 * @return
	 */
	private Boolean initMobileFlex(JSONObject fpzsConfig, List<String> defaultConfigList, String flexType, Long orgId, Long userId) {
		// Each flexType is first checked against its section-level config key. A denial returns
		// TRUE at once and leaves the section's buttons untouched; types without a gate skip this
		// step. Otherwise every default key's button is shown or hidden by its own permission, and
		// the result is FALSE if any button is visible. For example, keys [a, b] with a denied and
		// b allowed hide a, show b and return FALSE.
		String entityId = this.getView().getEntityId();
		Map<String, String> permMap = FpzsConstant.createPermMap();
		Boolean allHide = Boolean.TRUE;
		
		if("attach".equals(flexType)){
			String attachShowType = fpzsConfig.getString("mobile_attach");
			Boolean attachShowFlag = FpzsMainService.getPermissionResult(attachShowType, permMap.get("mobile_attach"), entityId, orgId, userId);
			if(!attachShowFlag) {
				return allHide;
			}
		}
		if("invoice".equals(flexType)) {
			String invoiceShowType = fpzsConfig.getString("mobile_invoice");
			Boolean invoiceShowFlag = FpzsMainService.getPermissionResult(invoiceShowType, permMap.get("mobile_invoice"), entityId, orgId, userId);
			if(!invoiceShowFlag) {
				return allHide;
			}
		}
		if("oversea".equals(flexType)) {
			String invoiceShowType = fpzsConfig.getString("mob_oversea_camera");
			Boolean invoiceShowFlag = FpzsMainService.getPermissionResult(invoiceShowType, permMap.get("mob_oversea_camera"), entityId, orgId, userId);
			if(!invoiceShowFlag) {
				return allHide;
			}
		}
		if("filebag".equals(flexType)) {
			String fileBagShowType = fpzsConfig.getString("mobile_filebag_scan");
			Boolean fileBagShowFlag = FpzsMainService.getPermissionResult(fileBagShowType, permMap.get("mobile_filebag_scan"), entityId, orgId, userId);
			if(!fileBagShowFlag) {
				return allHide;
			}
		}

		// The config key doubles as the control key, so each default operate key must match a
		// control on this form.
		for(String defaultConfig : defaultConfigList) {
			String showType = fpzsConfig.getString(defaultConfig);
			Boolean showFlag = FpzsMainService.getPermissionResult(showType, permMap.get(defaultConfig), entityId, orgId, userId);
			this.getView().setVisible(showFlag, defaultConfig);
			if(showFlag) {
				allHide = Boolean.FALSE;
			}
		}
		return allHide;
	}
	
}
