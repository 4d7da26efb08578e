/*
 * Wraps the platform permission service for the rim forms. One group of methods returns the
 * organisations where a user holds a permission item. They turn an app number into an app id
 * through the app metadata cache, and fall back to the entity's own app when that lookup throws.
 * Another group checks a single item, either returning a boolean or, on denial, throwing a
 * business error or hiding a button container. The class also writes temp-file access records into
 * the distributed cache and reads the system parameter that switches button hiding on.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

/**
 * 权限相关工具类
 */
public class PermissionUtils {
    /**
     * 获取所有有权限的组织
     *
     * @param view 表单上下文
     * @return 操作组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // Delegates with a fixed permission item id, so callers get the organisations for that one
        // item on the view's form; the app and entity are resolved as in the two-argument overload
        // below.
        return getAllPermOrgs(view, "47150e89000000ac");
    }

    /**
     * 获取所有有权限的组织
     *
     * @param appNumber
     * @param entityid
     * @param perm
     * @return
     */
    public static HasPermOrgResult getAllPermOrgs(String appNumber, String entityid, String perm) {
        // Uses the current request's user; getUserId must hold a decimal number or parseLong
        // throws.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return getAllPermOrgsByUserId(appNumber, entityid, perm, userId);
    }

    /**
     * 获取指定用户所有有权限的组织，用户为空或0时取当前用户
     *
     * @param appNumber 应用编码
     * @param entityid  实体编码
     * @param perm      权限项
     * @param userId    用户ID
     * @return 操作组织
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appNumber, String entityid, String perm, Long userId) {
        // appid stays null when appNumber is blank, and the permission service is then called with
        // a null app.
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                // If looking up the app by number throws, the app id is taken from the entity's
                // metadata instead, so entityid must name a known entity for that fallback to
                // work.
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        // A null or zero userId falls back to the current user, e.g. 0L becomes the id from the
        // request context; any other value is used as given.
        userId = (userId == null || userId == 0L) ? Long.valueOf(RequestContext.get().getUserId()) : userId;
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityid, perm);
        return hasPermOrgResult;
    }

    /**
     * @return kd.bos.permission.api.HasPermOrgResult
     * @description 获取有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String perm) {
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        String entityid = view.getEntityId();
        // List views report the list's own id, so the bill form id is used to check rights against
        // the underlying bill entity.
        if (view instanceof ListView) {
            entityid = ((ListView) view).getBillFormId();
        }
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityid, perm);
        return hasPermOrgResult;
    }

    /**
     * @return kd.bos.permission.api.HasPermOrgResult
     * @description 获取有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String perm) {
        // Same lookup as the overload above, but the caller names the entity, so the list-view
        // substitution is not applied.
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                appid = mainEntityType.getAppId();
            }
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityId, perm);
        return hasPermOrgResult;
    }

    /**
     * @return java.lang.Boolean
     * @description 校验用户是否有权限
     */
    public static Boolean checkPermission(String userId, Long orgId, IFormView view, String perm) {
        // The app is fixed to "rim" rather than taken from the view, and any positive result from
        // the service counts as granted.
        String appid = "rim";
        int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, appid, view.getEntityId(), perm);
        return checkPerm > 0;
    }

    /**
     * Grants access if any one of the permission items passes, stopping at the first that does; an
     * empty perms array returns false.
     */
    public static Boolean checkPermission(String userId, Long orgId, String entityId, String... perms) {
        String appid = "rim";
        for (String perm : perms) {
            int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, appid, entityId, perm);
            if (checkPerm > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验用户对某个实体是否拥有对应的功能权限
     *
     * @param entityId       实体编码，即单据标识
     * @param that           AbstractFormPlugin子类
     * @param permItemEnum   权限项
     * @param groupControlId 按钮对应的基础容器控件ID
     */
    public static void checkPermissionNew(String entityId, AbstractFormPlugin that, RimPermItemEnum permItemEnum, String groupControlId) {
        // A blank entityId is replaced by the view's entity, so plugins on list views are checked
        // against the bill form.
        if (kd.imc.rim.common.utils.StringUtils.isBlank(entityId)) {
            entityId = getEntityIdByView(that.getView());
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String appId = mainEntityType.getAppId();
        // Passes a null action, so a denial raises the error instead of hiding the button
        // container.
        checkPermission(appId, entityId, that, permItemEnum, null, groupControlId);
    }

    /**
     * 校验用户对某个实体是否拥有对应的功能权限
     *
     * @param that         AbstractFormPlugin子类
     * @param permItemEnum 权限项
     * @param groupCtrlId  按钮对应的基础容器控件ID
     */
    public static void checkPermission(AbstractFormPlugin that, RimPermItemEnum permItemEnum, String groupCtrlId) {
        // Behaves like checkPermissionNew with a blank entityId: the app id comes from the entity
        // metadata and a denial throws.
        String entityId = getEntityIdByView(that.getView());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String appId = mainEntityType.getAppId();
        checkPermission(appId, entityId, that, permItemEnum, null, groupCtrlId);
    }

    /**
     * 校验用户对某个实体是否拥有对应的功能权限
     *
     * @param appId        业务程序ID
     * @param entityId     实体编码，即单据标识
     * @param that         AbstractFormPlugin子类
     * @param permItemEnum 权限项
     * @param action       如果是“隐藏”操作，传RimPermItemEnum.ACTION_HIDE.getPermId()
     * @param groupCtrlId  按钮对应的基础容器控件ID
     */
    public static void checkPermission(String appId, String entityId, AbstractFormPlugin that, RimPermItemEnum permItemEnum, String action, String groupCtrlId) {
        RequestContext requestContext = RequestContext.get();

        String caption = that.getView().getFormShowParameter().getCaption();
        // The check uses the user and organisation from the request context, and only a result of
        // exactly 1 counts as granted here, unlike the > 0 tests above.
        if (PermissionServiceHelper.checkPermission(Long.valueOf(requestContext.getUserId()), Long.valueOf(requestContext.getOrgId()), appId, entityId, permItemEnum.getPermId()) != 1) {
            // With the hide action the container named by groupCtrlId is made invisible and no
            // error is raised; any other action, null included, throws.
            if (!RimPermItemEnum.ACTION_HIDE.getPermId().equals(action)) {
                if (StringUtils.isBlank(caption)) {
                    // The error names the form by its caption, falling back to the form name when
                    // the caption is blank.
                    caption = that.getView().getFormShowParameter().getFormName();
                }
                throw new KDBizException(String.format(ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限", "PermissionUtils_0", "imc-rim-common", new Object[0]), caption, permItemEnum.getDescription()));
            } else {
                that.getView().setVisible(Boolean.FALSE, new String[]{groupCtrlId});
            }
        }
    }

    /**
     * Returns the bill form id for list views and the view's entity id otherwise.
     */
    public static String getEntityIdByView(IFormView view) {
        String entityId = view.getEntityId();
        if (view instanceof ListView) {
            entityId = ((ListView) view).getBillFormId();
        }
        return entityId;
    }

    public static void addTempFilePermission(String url, String entityId, String permissionItemId) {
        // Uses the "rim" app, no bill id and the default temp-file timeout from CommonUtils.
        addTempFilePermission(url, "rim", entityId, null, permissionItemId, CommonUtils.getTempFileMaxTimeout());
    }

    public static void addTempFilePermission(String url, String entityId, String permissionItemId, int timeout) {
        addTempFilePermission(url, "rim", entityId, null, permissionItemId, timeout);
    }

    public static void addTempFilePermission(String url, String appId, String entityId, Object billPkId, String permissionItemId, int timeout) {
        // Any failure while building or writing the entry is swallowed, so callers get no sign
        // that the record was not stored.
        try {
            // Stores the entity, permission item, app and optional bill id as JSON under
            // "TempFileCheckId:" plus the url's id parameter, kept for the given timeout.
            DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
                    new DistributeCacheHAPolicy(true, true));
            String tempFileId = kd.bos.form.control.UrlUtil.getParam(url, "id");
            Map<String, Object> refEntitiyMap = new HashMap<>(2);
            refEntitiyMap.put("entityNum", entityId);
            refEntitiyMap.put("permissionItemId", permissionItemId);
            refEntitiyMap.put("appId", appId);
            refEntitiyMap.put("billPkId", billPkId);
            redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), timeout);
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * 获取「单据无权限隐藏」系统参数值
     * 默认为false,不做隐藏权限控制
     *
     * @param orgId
     * @return
     */
    public static boolean genEnableNoPermBtnHide(Long orgId) {
        // Reads the enable_nopermbtnhide parameter of a fixed app for the given org, with view
        // type "15" and account book 0.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");//参数所属的单据
        appParam.setViewType("15");
        appParam.setOrgId(orgId);
        appParam.setActBookId(0L);
        Object isEnable = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "enable_nopermbtnhide");
        // A missing value becomes the string "null", which parses to false; only a value whose
        // text is "true", in any case, gives true.
        return Boolean.parseBoolean(String.valueOf(isEnable));
    }
}
