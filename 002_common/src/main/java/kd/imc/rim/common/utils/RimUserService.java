package kd.imc.rim.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收票用户(rim_user)：未在系统中登记的外部用户(如第三方系统的用户)以 openid 标识，
 * openid 为 MD5(租户 + 来源 + 外部用户ID)
 */
public class RimUserService {

    private static Log LOGGER = LogFactory.getLog(RimUserService.class);

    public static final String ENTITY_RIM_USER = "rim_user";

    private RimUserService() {
    }

    /**
     * 外部用户的 openid
     */
    public static String getOpenid(RequestContext ctx, String resource, String userId) {
        return MD5.md5Hex(ctx.getTenantId() + resource + userId);
    }

    /**
     * 取 openid 对应的收票用户，不存在时新建
     *
     * @param userId   外部用户ID
     * @param resource 来源
     * @param userType 用户类型，如 third
     * @param openId   openid
     * @param userName 用户名称
     * @return 收票用户ID
     */
    public static Long createRimUser(String userId, String resource, String userType, String openId, String userName) {
        Long id = queryRimUser(openId);
        if (id != null) {
            return id;
        }
        try (DLock lock = DLock.create("rim_user_create_" + openId, "createRimUser")) {
            lock.lock();
            id = queryRimUser(openId);
            if (id != null) {
                return id;
            }
            DynamicObject rimUser = BusinessDataServiceHelper.newDynamicObject(ENTITY_RIM_USER);
            rimUser.set("user_id", userId);
            rimUser.set("resource", resource);
            rimUser.set("user_type", userType);
            rimUser.set("openid", openId);
            rimUser.set("name", StringUtils.isEmpty(userName) ? userId : userName);
            rimUser.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{rimUser});
            id = rimUser.getLong("id");
            LOGGER.info("新建收票用户:{}-{}-{}", resource, userId, id);
            return id;
        }
    }

    /**
     * 移动端授权后的收票用户：openid 已登记时取登记的用户；否则当前收票用户(oldRimUser)存在时把授权信息记到该用户上，
     * 不存在时新建
     *
     * @param oldRimUser 当前收票用户ID，0 为没有
     * @param userType   授权来源类型
     * @param openId     授权得到的 openid
     * @param userName   授权得到的用户名称
     * @return 收票用户ID
     */
    public static Long createRimUser(Long oldRimUser, String userType, String openId, String userName) {
        Long id = queryRimUser(openId);
        if (id != null) {
            return id;
        }
        if (oldRimUser != null && oldRimUser > 0L) {
            try (DLock lock = DLock.create("rim_user_create_" + openId, "createRimUser")) {
                lock.lock();
                id = queryRimUser(openId);
                if (id != null) {
                    return id;
                }
                DynamicObject rimUser = BusinessDataServiceHelper.loadSingle(ENTITY_RIM_USER,
                        "id,user_type,openid,name", new QFilter[]{new QFilter("id", "=", oldRimUser)});
                if (rimUser != null) {
                    rimUser.set("user_type", userType);
                    rimUser.set("openid", openId);
                    if (StringUtils.isNotEmpty(userName)) {
                        rimUser.set("name", userName);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{rimUser});
                    LOGGER.info("收票用户绑定授权信息:{}-{}", oldRimUser, userType);
                    return oldRimUser;
                }
            }
        }
        return createRimUser(openId, userType, userType, openId, userName);
    }

    private static Long queryRimUser(String openId) {
        if (StringUtils.isEmpty(openId)) {
            return null;
        }
        DynamicObject rimUser = QueryServiceHelper.queryOne(ENTITY_RIM_USER, "id",
                new QFilter[]{new QFilter("openid", "=", openId)});
        return rimUser == null ? null : rimUser.getLong("id");
    }
}
