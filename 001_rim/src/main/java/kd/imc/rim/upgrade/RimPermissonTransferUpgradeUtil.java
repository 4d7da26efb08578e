/*
 * Copies existing permission grants from an old form and permission item onto a new form and
 * permission item, and can also add admin scheme detail rows for the new pair. upgrade takes a
 * list of mapping arrays and holds a distributed lock for the whole run. Each mapping is processed
 * in its own new transaction. For each of six permission tables the code follows the same three
 * steps: read the source rows into a DataSet, read a copy of it to build keys of target rows that
 * already exist, then batch-insert only the rows whose key is missing. The first mapping that
 * fails is rolled back, logged and ends the run with a failed result. Caches are cleared and the
 * lock released on every exit.
 */
package kd.imc.rim.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 追加权限项授权升级处理
 */
public class RimPermissonTransferUpgradeUtil {
	
	/**
	 * Instance logger, used by upgrade for skipped and failed mappings.
	 */
	private final Log logger = LogFactory.getLog(RimPermissonTransferUpgradeUtil.class);
	
	/**
	 * Returns ok when the list is null or empty, or when every mapping succeeds or is skipped. It
	 * returns fail with the exception message as soon as one mapping throws; mappings handled
	 * before that one were already committed in their own transactions. processInfo collects the
	 * error text and may be passed as null.
	 */
	public PermResult upgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder processInfo) {
		
		DLock lock = null;
		try {
			// The lock key is fixed, so concurrent calls run one at a time across nodes. The
			// finally block always releases the lock, but only when the create call returned a
			// lock.
			lock = DLock.create("bos/permissinon/AppendPermItemAuthUpgradeUtil");
			lock.lock();
			
			// A null processInfo is replaced by a local builder, so appends below never fail; the
			// caller then cannot read the error text.
			if (null == processInfo) {
				processInfo = new StringBuilder();
			}
			
			// An empty list still passes through finally, so caches are cleared even when nothing
			// is migrated.
			if (null == oldEntPerItem2NewMapList || oldEntPerItem2NewMapList.isEmpty()) {
				logger.info("AppendPermItemAuthUpgradeUtil.upgrade, oldEntPerItem2NewMapList is empty.");
				return PermResult.ok();
			}
			
			// Each non-empty array must have at least four elements in this order: old form
			// number, old permission item id, new form number, new permission item id. An optional
			// fifth element holds a Long[] of admin scheme entry ids.
			for (int i = 0; i < oldEntPerItem2NewMapList.size(); i++) {
				Object[] oldEntPerItem2NewMap = oldEntPerItem2NewMapList.get(i);
				// Null or zero-length arrays are skipped with a log line and do not stop the loop.
				if (null == oldEntPerItem2NewMap || Objects.equals(0, oldEntPerItem2NewMap.length)) {
					logger.info("AppendPermItemAuthUpgradeUtil.upgrade, oldEntPerItem2NewMap is empty, i:{}", i);
					continue;
				}
				
				Object oldEntNumObj = oldEntPerItem2NewMap[0];
				Object oldPermItemIdObj = oldEntPerItem2NewMap[1];
				Object newEntNumObj = oldEntPerItem2NewMap[2];
				Object newPermItemIdObj = oldEntPerItem2NewMap[3];
				// Both target values are required; a null new form or permission item skips the
				// mapping rather than failing the run.
				if (Objects.isNull(newEntNumObj) || Objects.isNull(newPermItemIdObj)) {
					logger.info("AppendPermItemAuthUpgradeUtil.upgrade, oldEntNumObj:{}, oldPermItemIdObj:{}, newEntNumObj:{}, newPermItemIdObj:{}, i:{}",
							oldEntNumObj, oldPermItemIdObj, newEntNumObj, newPermItemIdObj, i);
					continue;
				}
				
				String newEntNum = (String) newEntNumObj;
				String newPermItemId = (String) newPermItemIdObj;
				// Empty strings are also skipped. From here on, newEntNum and newPermItemId are
				// known to be non-empty.
				if (StringUtils.isEmpty(newEntNum) || StringUtils.isEmpty(newPermItemId)) {
					logger.info("AppendPermItemAuthUpgradeUtil.upgrade, newEntNum or newPermItemId is empty, oldEntNumObj:{}, oldPermItemIdObj:{}, newEntNum:{}, newPermItemId:{}, i:{}",
							oldEntNumObj, oldPermItemIdObj, newEntNum, newPermItemId, i);
					continue;
				}
				
				// For example, {"oldForm","item1","newForm","item2"} has length 4, so the entry
				// ids become an empty array and the admin scheme step below does not run. A fifth
				// element that is null has the same effect.
				Object threeStrategyEntryIdObj = Objects.equals(4, oldEntPerItem2NewMap.length) ? null : oldEntPerItem2NewMap[4];
				Long[] threeStrategyEntryIdArr = Objects.isNull(threeStrategyEntryIdObj) ? new Long[0] : (Long[]) threeStrategyEntryIdObj;
				
				// Old values may be null or empty. Mapping them to "" lets the guard below skip
				// every copy step, so only the admin scheme step can run for a mapping that has no
				// source.
				String oldEntNum = Objects.isNull(oldEntNumObj) ? "" : (String) oldEntNumObj;
				String oldPermItemId = Objects.isNull(oldPermItemIdObj) ? "" : (String) oldPermItemIdObj;
				
				// requiresNew gives each mapping its own transaction. If one mapping is rolled
				// back, work already done for earlier mappings stays in place, and the failing
				// mapping's writes inside this scope are undone together.
				try (TXHandle h = TX.requiresNew()) {
					try {
						// 添加三员方案明细
						if (threeStrategyEntryIdArr.length > 0 && StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
							appendAdminSchemeDetail(threeStrategyEntryIdArr, newEntNum, newPermItemId);
						}

						// The copy steps run only when both the old and the new pair are present.
						// All six receive a single new permission item through their varargs
						// parameter.
						if (StringUtils.isNotEmpty(oldEntNum) && StringUtils.isNotEmpty(oldPermItemId)
								&& StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
							ArrayList<String> oldEntNumList = Lists.newArrayList(oldEntNum);
							// 获取表单编码对应的应用标识
							Map<String, String> oldEntNumAppIdMap = FormHelper.getAppIdByFormNum(oldEntNumList);
							String oldAppId = oldEntNumAppIdMap.get(oldEntNum);

							ArrayList<String> newEntNumList = Lists.newArrayList(newEntNum);
							// 获取表单编码对应的应用标识
							Map<String, String> newEntNumAppIdMap = FormHelper.getAppIdByFormNum(newEntNumList);
							String newAppId = newEntNumAppIdMap.get(newEntNum);
							// 新旧表单所属应用不一致时中止
							if (StringUtils.isNotEmpty(oldAppId) && StringUtils.isNotEmpty(newAppId)
									&& !Objects.equals(oldAppId, newAppId)) {
								// The check runs only when both forms resolve to an app id. If
								// either lookup returns null or empty, copying continues without
								// comparing apps.
								throw new KDBizException(
										ResManager.loadKDString(
												"旧表单与新表单所属应用不一致。",
												"AppendPermItemAuthUpgradeUtil_0",
												"bos-permission-cache",
												new Object[0]));
							}

							// 管理员组功能权限
							copyPermForAdmingroupFunperm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);

							// 功能授权明细
							copyPermForUserPermDetail(oldEntNum, newEntNum, oldPermItemId, newPermItemId);

							// 禁用的功能权限
							copyPermForDisFunPerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);

							// 角色授权明细
							copyPermForRolePermDetail(oldEntNum, newEntNum, oldPermItemId, newPermItemId);

							// 业务角色权限数据
							copyPermForBizRolePerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);

							// 业务角色禁用权限数据
							copyPermForBizRoleDisPerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);
						}
					} catch (Exception e) {
						// The message embeds all four keys, the entry ids and the cause. The same
						// text goes to the error log, to processInfo and to the operation log.
						String errInfo = String.format(
								ResManager.loadKDString(
										"【追加权限项授权】升级异常，oldEntNum：%1$s，oldPermItemId：%2$s，newEntNum：%3$s，newPermItemId：%4$s，threeStrategyEntryIdArr：%5$s，%6$s",
										"AppendPermItemAuthUpgradeUtil_1",
										"bos-permission-cache",
										new Object[0]),
								oldEntNum, oldPermItemId,
								newEntNum, newPermItemId,
								Arrays.toString(threeStrategyEntryIdArr),
								e.getMessage());
						logger.error(errInfo, e);
						// Marking rollback before rethrowing undoes this mapping's inserts when
						// the handle is closed by try-with-resources.
						h.markRollback();
						processInfo.append(errInfo);
						addOperLog(errInfo);
						// Rethrowing ends the loop, so later mappings are not attempted after the
						// first failure.
						throw e;
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the loop, including a cast failure on a malformed element, is
			// turned into a failed PermResult instead of propagating.
			return PermResult.fail(e.getMessage());
		} finally {
			// Permission caches are cleared on every path, so readers see the newly inserted
			// grants even when the run failed partway.
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			if (null != lock) {
				lock.unlock();
			}
		}
		// This point is reached only when no mapping threw.
		return PermResult.ok();
	}

	/**
	 * Adds one admin scheme detail row for each combination of entry id, new permission item and
	 * matching app/form pair that is not already stored. It does nothing when the new form is not
	 * found under the listed business clouds.
	 */
	private void appendAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String newEntNum, String... newPermItemIds) {
		// 应用id -> 实体编码
		Map<String, String> appEntMap = new HashMap<>(8);

		final StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.fnumber, a.fbizappid");
		sb.append(" from t_meta_entitydesign a ");
		sb.append(" inner join t_meta_bizapp b on a.fbizappid = b.fid");
		// 限定所属业务云
		final HashSet<String> cloudSet = Sets.newHashSet("0QLCSO6KKZC9", "83bfebc800000bac");
		// The cloud ids are joined into a quoted IN list directly in the SQL. Only the form number
		// is passed as a bind parameter.
		String cloudSetStr = String.join("','", cloudSet);
		sb.append(" where b.fbizcloudid in ('").append(cloudSetStr).append("')");
		sb.append(" and a.fnumber = ? ");
		// The map is keyed by app id. The query filters on a single form number, so in practice it
		// holds at most one entry per app that owns that form.
		DB.query(DBRoute.meta, sb.toString(), new Object[]{newEntNum}, rs -> {
			while (rs.next()) {
				String fbizappid = rs.getString("fbizappid");
				String fnumber = rs.getString("fnumber");
				if (StringUtils.isEmpty(fbizappid) || StringUtils.isEmpty(fnumber)) {
					continue;
				}
				appEntMap.put(fbizappid, fnumber);
			}
			return null;
		});

		// No matching form under the listed clouds means there is nothing to add and no ids are
		// generated.
		if (appEntMap.isEmpty()) {
			return;
		}

		// 查询数据库中已存在的三员方案明细
		Set<String> exist = queryForAdminSchemeDetail(threeStrategyEntryIdArr, appEntMap, newPermItemIds);

		// The number of rows to generate is the product of all combinations minus the ones already
		// stored. For example, 2 entry ids × 1 app × 1 item = 2 candidates; with 1 existing, size
		// is 1, one id is generated and one row is inserted.
		int size = threeStrategyEntryIdArr.length * appEntMap.size() * newPermItemIds.length - exist.size();

		long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", size);

		List<Object[]> paramList = new ArrayList<>(size);

		// idx moves forward only when a row is added, so generated ids are used in order with no
		// gaps across skipped combinations.
		int idx = 0;
		for (Long threeStrategyEntryId : threeStrategyEntryIdArr) {
			for (String newPermItemId : newPermItemIds) {
				for (Map.Entry<String, String> appEnt : appEntMap.entrySet()) {
					// 应用id和实体number
					String appId = appEnt.getKey();
					String entNum = appEnt.getValue();

					// The key must be built in the same entry_app_form_item order as in
					// queryForAdminSchemeDetail, otherwise existing rows are not recognised and
					// duplicates are inserted.
					String unique = threeStrategyEntryId + "_" + appId + "_" + entNum + "_" + newPermItemId;
					if (exist.contains(unique)) {
						// 数据库中已存在，就跳过
						continue;
					}

					// fseq is always written as 0 for these rows.
					paramList.add(new Object[]{threeStrategyEntryId, detailIds[idx], 0, appId, entNum, newPermItemId});
					idx++;
				}
			}
		}

		String sql = "insert into t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
		// Rows are inserted through SqlUtil in batches of 5000 on the base route.
		SqlUtil.syncInsert(paramList, sql, 5000, DBRoute.base, true);
	}

	/**
	 * 查询已有的三员方案受控对象明细
	 *
	 * @param threeStrategyEntryIdArr 三员方案分录Id
	 * @param appEntMap               应用id与实体编码
	 * @param newPermItemIds          目标权限项
	 */
	private Set<String> queryForAdminSchemeDetail(Long[] threeStrategyEntryIdArr, Map<String, String> appEntMap, String[] newPermItemIds) {
		// Each IN filter narrows the search to the combinations that appendAdminSchemeDetail may
		// insert. The returned keys use the entry_app_form_item order so they can be compared with
		// the insert loop's keys.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail where 1=1 ");
		// 三员方案分录
		sqlBuilder.appendIn(" and fentryid", threeStrategyEntryIdArr);
		// 应用id
		sqlBuilder.appendIn(" and fbizappid", appEntMap.keySet().toArray(new String[0]));
		// 单据number
		sqlBuilder.appendIn(" and fentitynum", appEntMap.values().toArray(new String[0]));
		// 新权限项
		sqlBuilder.appendIn(" and fpermitemid", newPermItemIds);

		// The set is created inside the callback, so each call returns a fresh set.
		return DB.query(DBRoute.basedata, sqlBuilder, rs -> {
			Set<String> exist = new HashSet<>(8);
			while (rs.next()) {
				exist.add(rs.getObject("fentryid")
						+ "_" + rs.getObject("fbizappid")
						+ "_" + rs.getObject("fentitynum")
						+ "_" + rs.getObject("fpermitemid"));
			}
			return exist;
		});
	}

	/**
	 * Copies disabled business-role permission rows from the old form/item to each new item under
	 * the new form. It passes a copy of the DataSet to the existence check so the original can
	 * still be read by the insert pass.
	 */
	private void copyPermForBizRoleDisPerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId, String... newPermItemIds) {
		DataSet dataSet = queryForBizRoleDisPerm(oldEntityTypeId, oldPermItemId);

		Set<String> exist = new HashSet<>(8);
		// count is the number of source rows. It sizes id generation as count × items, which is an
		// upper bound because existing rows are skipped later.
		int count = existForBizRoleDisPerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);

		insertForBizRoleDisPerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);

	}

	/**
	 * Inserts one row per source row and new item whose fid_item_form_app key is not already in
	 * exist. Each inserted row gets a freshly generated fentryid and keeps fid, fseq and fbizappid
	 * from the source row.
	 */
	private void insertForBizRoleDisPerm(Set<String> exist, DataSet dataSet, int count, String newEntityTypeId, String[] newPermItemIds) {
		// More ids may be generated than are used. index advances only for inserted rows, so
		// unused ids are left at the end of the array.
		long[] entryIds = DB.genLongIds("t_perm_bizroledisperm", count * newPermItemIds.length);
		int index = 0;
		List<Object[]> insertParams = new ArrayList<>(count * newPermItemIds.length);
		for (Row row : dataSet) {
			for (String newPermItemId : newPermItemIds) {
				// This key order must match the one built in existForBizRoleDisPerm.
				String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_" + row.get("fbizappid");
				if (!exist.contains(unique)) {
					Object[] params = new Object[6];
					params[0] = entryIds[index++];
					params[1] = row.get("fid");
					params[2] = row.get("fseq");
					params[3] = newPermItemId;
					params[4] = newEntityTypeId;
					params[5] = row.get("fbizappid");
					insertParams.add(params);
				}
			}
		}

		// When every candidate already exists, or there are no source rows, no statement is
		// issued.
		if (insertParams.size() <= 0) {
			return;
		}

		String insertSql = "INSERT INTO t_perm_bizroledisperm (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid) VALUES(?,?,?,?,?,?);";
		DB.executeBatch(DBRoute.basedata, insertSql, insertParams);
	}

	/**
	 * Reads the DataSet once to count rows and collect role ids and app ids. It then loads the
	 * matching target rows for the new form and items into exist as fid_item_form_app keys. The IN
	 * filters are added only when their sets are non-empty, so with no source rows the query is
	 * limited only by form and item.
	 */
	private int existForBizRoleDisPerm(Set<String> exist, DataSet dataSet, String newEntityTypeId, String[] newPermItemIds) {
		Set<Object> ids = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		int count = 0;
		for (Row row : dataSet) {
			ids.add(row.get("fid"));
			bizAppIds.add(row.get("fbizappid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm");
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(ids)) {
			existSql.appendIn(" and  fid ", ids.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}

		// The callback fills the caller's set. The value it returns is not used.
		DB.query(DBRoute.basedata, existSql, rs -> {
			while (rs.next()) {
				exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
			}
			return exist;
		});
		return count;
	}

	/**
	 * Selects every disabled business-role permission row bound to the old form and permission
	 * item.
	 */
	private DataSet queryForBizRoleDisPerm(String oldEntityTypeId, String oldPermItemId) {
		Object[] queryParam = new Object[]{oldEntityTypeId, oldPermItemId};
		String querySql = "select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm " +
				" where fentitytypeid = ? and fpermitemid = ? ";
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForBizRoleDisPerm", DBRoute.basedata, querySql, queryParam);
	}

	/**
	 * Same flow as copyPermForBizRoleDisPerm, applied to the business role permission table.
	 */
	private void copyPermForBizRolePerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId, String... newPermItemIds) {
		DataSet dataSet = queryForBizRolePerm(oldEntityTypeId, oldPermItemId);

		Set<String> exist = new HashSet<>(8);
		int count = existForBizRolePerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);

		insertForBizRolePerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
	}

	/**
	 * Inserts missing fid_item_form_app combinations with new fentryid values. fid, fseq and
	 * fbizappid are copied from the source row and the permission item and form are replaced.
	 */
	private void insertForBizRolePerm(Set<String> exist, DataSet dataSet, int count, String newEntityTypeId, String[] newPermItemIds) {
		long[] entryIds = DB.genLongIds("t_perm_bizroleperm", count * newPermItemIds.length);
		int index = 0;
		List<Object[]> insertParams = new ArrayList<>(10);
		for (Row row : dataSet) {
			for (String newPermItemId : newPermItemIds) {
				String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_" + row.get("fbizappid");
				if (!exist.contains(unique)) {
					Object[] params = new Object[6];
					params[0] = entryIds[index++];
					params[1] = row.get("fid");
					params[2] = row.get("fseq");
					params[3] = newPermItemId;
					params[4] = newEntityTypeId;
					params[5] = row.get("fbizappid");
					insertParams.add(params);
				}
			}
		}

		if (insertParams.size() <= 0) {
			return;
		}

		String insertSql = "INSERT INTO t_perm_bizroleperm (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid) VALUES(?,?,?,?,?,?);";
		DB.executeBatch(DBRoute.basedata, insertSql, insertParams);
	}

	/**
	 * Collects fid and fbizappid values from the source copy and loads the existing target keys
	 * into exist. It returns the source row count used to size id generation.
	 */
	private int existForBizRolePerm(Set<String> exist, DataSet dataSet, String newEntityTypeId, String[] newPermItemIds) {
		Set<Object> ids = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		int count = 0;
		for (Row row : dataSet) {
			ids.add(row.get("fid"));
			bizAppIds.add(row.get("fbizappid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm");
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(ids)) {
			existSql.appendIn(" and  fid ", ids.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, rs -> {
			while (rs.next()) {
				exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
			}
			return exist;
		});
		return count;
	}

	/**
	 * Selects business role permission rows for the old form and permission item.
	 */
	private DataSet queryForBizRolePerm(String oldEntityTypeId, String oldPermItemId) {
		Object[] queryParam = new Object[]{oldEntityTypeId, oldPermItemId};
		String querySql = "select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm " +
				" where fentitytypeid = ? and fpermitemid = ? ";
		return DB.queryDataSet("", DBRoute.basedata, querySql, queryParam);
	}

	/**
	 * 追加权限项授权：禁用的功能权限，升级
	 */
	private void copyPermForDisFunPerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId, String... newPermItemIds) {
		DataSet dataSet = queryForDisFunPerm(oldEntityTypeId, oldPermItemId);

		// 比较已有的权限数据，只迁移不存在的
		Set<String> exist = new HashSet<>(8);
		// The count and the exist set are both computed from the copy, so the original DataSet is
		// read only once, by the insert pass.
		int count = existForDisFunPerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);

		// 批量插入数据
		insertForUserRoleDisFunPerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
	}

	/**
	 * Inserts disabled function permission rows with newly generated string ids in fid. All other
	 * columns except the permission item and form are copied from the source row.
	 */
	private void insertForUserRoleDisFunPerm(Set<String> exist, DataSet copy, int count, String newEntityTypeId, String... newPermItemIds) {
		List<Object[]> insertParams = new ArrayList<>(10);
		String[] ids = DB.genStringIds("t_perm_disfunperm", count * newPermItemIds.length);
		int index = 0;
		for (Row row : copy) {
			for (String newPermItemId : newPermItemIds) {
				// The duplicate key is user_org_app_form_item_dimtype_includesub. A source row is
				// skipped only when all seven values match an existing target row.
				String unique = row.get("fuserid") + "_" + row.get("forgid") + "_" + row.get("fbizappid") + "_" + newEntityTypeId + "_" + newPermItemId + "_" + row.get("fdimtype") + "_" + row.get("fisincludesuborg");
				if (!exist.contains(unique)) {
					Object[] params = new Object[12];
					// index is incremented only for inserted rows, so ids are taken in order from
					// the front of the generated array.
					params[0] = ids[index++];
					params[1] = row.get("fuserid");
					params[2] = row.get("forgid");
					params[3] = newPermItemId;
					params[4] = newEntityTypeId;
					params[5] = row.get("fentryid");
					params[6] = row.get("ffrom");
					params[7] = row.get("fbizappid");
					params[8] = row.get("fsource");
					params[9] = row.get("fbizroleid");
					params[10] = row.get("fdimtype");
					params[11] = row.get("fisincludesuborg");
					insertParams.add(params);
				}
			}
		}
		if (insertParams.size() <= 0) {
			return;
		}
		String insertSql = "INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg) " +
				" VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";
		DB.executeBatch(DBRoute.basedata, insertSql, insertParams);
	}

	/**
	 * Selects all columns of disabled function permission rows for the old form and permission
	 * item, so they can be copied unchanged apart from the form and item.
	 */
	private DataSet queryForDisFunPerm(String oldEntityTypeId, String oldPermItemId) {
		Object[] queryParam = new Object[]{oldEntityTypeId, oldPermItemId};
		String querySql = "select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm " +
				" where fentitytypeid = ? and fpermitemid = ? ";
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForDisFunPerm", DBRoute.basedata, querySql, queryParam);
	}

	/**
	 * Narrows the existence query by the user, org and app ids seen in the source rows. It records
	 * existing rows with the same seven-part key used by insertForUserRoleDisFunPerm.
	 */
	private int existForDisFunPerm(Set<String> exist, DataSet dataSet, String newEntityTypeId, String... newPermItemIds) {
		Set<Object> userIds = new HashSet<>(8);
		Set<Object> orgIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		int count = 0;
		for (Row row : dataSet) {
			userIds.add(row.get("fuserid"));
			orgIds.add(row.get("forgid"));
			bizAppIds.add(row.get("fbizappid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fuserid,forgid,fbizappid,fentitytypeid,fpermitemid,fdimtype,fisincludesuborg from t_perm_disfunperm");
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(userIds)) {
			existSql.appendIn(" and fuserid ", userIds.toArray());
		}
		if (!CollectionUtils.isEmpty(orgIds)) {
			existSql.appendIn(" and forgid ", orgIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid", bizAppIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, rs -> {
			while (rs.next()) {
				// The column order in this key must match the insert loop's key, otherwise
				// existing rows are not detected.
				exist.add(rs.getObject("fuserid") + "_" + rs.getObject("forgid") + "_" + rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("fdimtype") + "_" + rs.getObject("fisincludesuborg"));
			}
			return exist;
		});

		return count;
	}

	/**
	 * 追加权限项授权：角色授权明细，升级
	 */
	private void copyPermForRolePermDetail(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId, String... newPermItemIds) {
		DataSet dataSet = queryForRolePermDetail(oldEntityTypeId, oldPermItemId);
		Set<String> exist = new HashSet<>(8);
		// Role permission detail rows follow the same query, existence-check and insert flow as
		// the other tables.
		int count = existForRolePermDetail(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
		insertForUserRolePermDetail(exist, dataSet, count, newEntityTypeId, newPermItemIds);
	}

	/**
	 * Selects role permission detail rows for the old form and permission item, including the
	 * control and inherit modes that are copied over.
	 */
	private DataSet queryForRolePermDetail(String oldEntityTypeId, String oldPermItemId) {
		Object[] queryParam = new Object[]{oldEntityTypeId, oldPermItemId};
		String querySql = "select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial " +
				" where fentitytypeid = ? and fpermitemid = ? ";
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForRolePermDetail", DBRoute.basedata, querySql, queryParam);
	}

	/**
	 * Collects app ids and role ids from the source copy and records existing target rows as
	 * app_form_item_role keys.
	 */
	private int existForRolePermDetail(Set<String> exist, DataSet dataSet, String newEntityTypeId, String... newPermItemIds) {
		Set<Object> bizAppIds = new HashSet<>(8);
		Set<Object> roleIds = new HashSet<>(8);
		int count = 0;
		for (Row row : dataSet) {
			bizAppIds.add(row.get("fbizappid"));
			roleIds.add(row.get("froleid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fbizappid,fentitytypeid,fpermitemid,froleid from t_perm_rolepermdetial");
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}
		if (!CollectionUtils.isEmpty(roleIds)) {
			existSql.appendIn(" and froleid", roleIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, rs -> {
			while (rs.next()) {
				exist.add(rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("froleid"));
			}
			return exist;
		});
		return count;
	}

	/**
	 * A source row is skipped when its app, role and the new form/item already exist. Each
	 * inserted row keeps the source fid and receives a new string fentryid.
	 */
	private void insertForUserRolePermDetail(Set<String> exist, DataSet dataSet, int count, String newEntityTypeId, String... newPermItemIds) {
		String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", count * newPermItemIds.length);
		int index = 0;
		List<Object[]> insertParams = new ArrayList<>(10);
		for (Row row : dataSet) {
			for (String newPermItemId : newPermItemIds) {
				String unique = row.get("fbizappid") + "_" + newEntityTypeId + "_" + newPermItemId + "_" + row.get("froleid");
				if (!exist.contains(unique)) {
					Object[] params = new Object[9];
					// fid is copied from the source row, not generated. Only fentryid is new.
					params[0] = row.get("fid");
					params[1] = entryIds[index++];
					params[2] = row.get("fseq");
					params[3] = row.get("fcontrolmode");
					params[4] = newPermItemId;
					params[5] = row.get("finheritmode");
					params[6] = newEntityTypeId;
					params[7] = row.get("fbizappid");
					params[8] = row.get("froleid");
					insertParams.add(params);
				}
			}
		}
		if (insertParams.size() <= 0) {
			return;
		}
		String insertSql = "INSERT INTO t_perm_rolepermdetial (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) " +
				" VALUES(?,?,?,?,?,?,?,?,?);";
		DB.executeBatch(DBRoute.basedata, insertSql, insertParams);
	}

	/**
	 * User permission detail rows are copied for the single new item that upgrade passes in.
	 */
	private void copyPermForUserPermDetail(String oldEntNum, String newEntNum, String oldPermItemId, String... newPermItemIds) {
		DataSet dataSet = queryForUserPermDetail(oldEntNum, oldPermItemId);
		Set<String> exist = new HashSet<>(8);
		int count = existForUserPermDetail(exist, dataSet.copy(), newEntNum, newPermItemIds);
		insertForUserPermDetail(exist, dataSet, count, newEntNum, newPermItemIds);
	}

	/**
	 * Selects user permission detail rows for the old form and permission item, with their
	 * dimension, source and business role columns.
	 */
	private DataSet queryForUserPermDetail(String oldEntNum, String oldPermItemId) {
		Object[] queryParam = new Object[]{oldEntNum, oldPermItemId};
		String querySql = "select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail " +
				" where fentitytypeid = ? and fpermitemid = ? ";
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForUserPermDetail", DBRoute.basedata, querySql, queryParam);
	}

	/**
	 * Filters existing target rows by the user, app and dimension ids seen in the source. It
	 * records them as user_app_form_item_dimid_dimtype_includesub keys.
	 */
	private int existForUserPermDetail(Set<String> exist, DataSet dataSet, String newEntNum, String... newPermItemIds) {
		Set<Object> userIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		Set<Object> dimIds = new HashSet<>(8);
		int count = 0;
		for (Row row : dataSet) {
			userIds.add(row.get("fuserid"));
			bizAppIds.add(row.get("fbizappid"));
			dimIds.add(row.get("fdimid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fuserid,fbizappid,fentitytypeid,fpermitemid,fdimid,fdimtype,fisincludesub from t_perm_userpermdetail");
		existSql.append(" where fentitytypeid = ?", newEntNum);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(userIds)) {
			existSql.appendIn(" and  fuserid ", userIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}
		if (!CollectionUtils.isEmpty(dimIds)) {
			existSql.appendIn(" and fdimid ", dimIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, rs -> {
			while (rs.next()) {
				exist.add(rs.getObject("fuserid") + "_" + rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_" + rs.getObject("fdimid") + "_" + rs.getObject("fdimtype") + "_" + rs.getObject("fisincludesub"));
			}
			return exist;
		});
		return count;
	}

	/**
	 * Inserts missing user permission detail rows. fid is kept from the source row and a new
	 * fentryid is assigned.
	 */
	private void insertForUserPermDetail(Set<String> exist, DataSet dataSet, int count, String newEntNum, String... newPermItemIds) {
		List<Object[]> insertParams = new ArrayList<>(10);
		long[] entryIds = DB.genLongIds("t_perm_userpermdetail", count * newPermItemIds.length);
		int index = 0;
		for (Row row : dataSet) {
			for (String newPermItemId : newPermItemIds) {
				String unique = row.get("fuserid") + "_" + row.get("fbizappid") + "_" + newEntNum + "_" + newPermItemId + "_" + row.get("fdimid") + "_" + row.get("fdimtype") + "_" + row.get("fisincludesub");
				if (!exist.contains(unique)) {
					Object[] params = new Object[13];
					params[0] = row.get("fid");
					params[1] = row.get("fuserid");
					params[2] = row.get("fdimtype");
					params[3] = row.get("fdimid");
					params[4] = row.get("fisincludesub");
					// The generated long id is stored as its decimal string in fentryid.
					params[5] = String.valueOf(entryIds[index++]);
					params[6] = row.get("fseq");
					params[7] = row.get("fcontrolmode");
					params[8] = newPermItemId;
					params[9] = newEntNum;
					params[10] = row.get("fbizappid");
					params[11] = row.get("fsource");
					params[12] = row.get("fbizroleid");
					insertParams.add(params);
				}
			}
		}
		if (insertParams.size() <= 0) {
			return;
		}
		String insertSql = "INSERT INTO t_perm_userpermdetail (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid) " +
				" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);";
		DB.executeBatch(DBRoute.basedata, insertSql, insertParams);
	}

	/**
	 * Copies administrator group function permission rows from the old form/item to the new form
	 * and items.
	 */
	private void copyPermForAdmingroupFunperm(String oldEntNum, String newEntNum, String oldPermItemId, String... newPermItemIds) {
		DataSet dataSet = queryForAdmingroupFunperm(oldEntNum, oldPermItemId);
		Set<String> exist = new HashSet<>(8);
		int count = existForAdmingroupFunperm(exist, dataSet.copy(), newEntNum, newPermItemIds);
		insertForAdmingroupFunperm(exist, dataSet, count, newEntNum, newPermItemIds);
	}

	/**
	 * Selects admin group function permission rows by form number and permission item.
	 */
	private DataSet queryForAdmingroupFunperm(String oldEntNum, String oldPermItemId) {
		Object[] queryParam = new Object[]{oldEntNum, oldPermItemId};
		String querySql = "select fid, fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm " +
				" where fentitynum = ? and fpermitemid = ? ";
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForAdmingroupFunperm", DBRoute.basedata, querySql, queryParam);
	}

	/**
	 * Collects user group ids and app ids from the source copy and records existing target rows as
	 * group_app_form_item keys.
	 */
	private int existForAdmingroupFunperm(Set<String> exist, DataSet dataSet, String newEntNum, String... newPermItemIds) {
		Set<Object> usrgrpIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		int count = 0;
		for (Row row : dataSet) {
			usrgrpIds.add(row.get("fusergroupid"));
			bizAppIds.add(row.get("fappid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm");
		existSql.append(" where fentitynum = ?", newEntNum);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(usrgrpIds)) {
			existSql.appendIn(" and  fusergroupid ", usrgrpIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fappid ", bizAppIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, rs -> {
			while (rs.next()) {
				exist.add(rs.getObject("fusergroupid") + "_" + rs.getObject("fappid") + "_" + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
			}
			return exist;
		});
		return count;
	}

	/**
	 * Each inserted row gets a new fid. Only the user group and app id are carried over from the
	 * source row.
	 */
	private void insertForAdmingroupFunperm(Set<String> exist, DataSet dataSet, int count, String newEntNum, String... newPermItemIds) {
		List<Object[]> insertParams = new ArrayList<>(10);
		long[] entryIds = DB.genLongIds("t_perm_admingroupfunperm", count * newPermItemIds.length);
		int index = 0;
		for (Row row : dataSet) {
			for (String newPermItemId : newPermItemIds) {
				String unique = row.get("fusergroupid") + "_" + row.get("fappid") + "_" + newEntNum + "_" + newPermItemId;
				if (!exist.contains(unique)) {
					Object[] params = new Object[5];
					// ids are used in order; any beyond the number of inserted rows stay unused.
					params[0] = entryIds[index++];
					params[1] = row.get("fusergroupid");
					params[2] = row.get("fappid");
					params[3] = newPermItemId;
					params[4] = newEntNum;
					insertParams.add(params);
				}
			}
		}
		if (insertParams.size() <= 0) {
			return;
		}
		String insertSql = "INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fpermitemid, fentitynum) " +
				" VALUES(?,?,?,?,?);";
		DB.executeBatch(DBRoute.basedata, insertSql, insertParams);
	}

	/**
	 * Writes an application operation log entry for a failed mapping. The user, org, client type
	 * and IP come from the current request context, the time from the time service, and the
	 * description from procInfo.
	 */
	private void addOperLog(String procInfo) {
		AppLogInfo appLogInfo = new AppLogInfo();
		// The user id string from the request context is parsed to a Long; a non-numeric value
		// throws NumberFormatException here.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		appLogInfo.setUserID(userId);
		appLogInfo.setOrgID(RequestContext.get().getOrgId());
		appLogInfo.setOpTime(TimeServiceHelper.now());
		appLogInfo.setOpName(ResManager.loadKDString(
						"【追加权限项授权】升级",
						"AppendPermItemAuthUpgradeUtil_2",
						"bos-permission-cache",
						new Object[0]));
		appLogInfo.setOpDescription(procInfo);
		appLogInfo.setClientType(RequestContext.get().getClient());
		appLogInfo.setClientIP(RequestContext.get().getLoginIP());
		LogServiceHelper.addLog(appLogInfo);
	}
}
