/*
 * Reads and writes the attachment lists tied to an expense bill by combining a per-bill cache
 * entry, which holds a JSON array, with the rim_attach and rim_attach_relation tables. Cache keys
 * come from getAttachKey, so every read, merge, delete and write for one bill must pass the same
 * expenseId, entityId and resource. queryFpzsAttach merges cached entries with attachments found
 * through relation rows and sorts them by relation order. addFpzsAttach and deleteFpzsAttach read
 * the cache, change it and write it back through cacheFpzsAttach, which also fills in attachNo and
 * createTime. Other lookups map invoice serial numbers to attachment records through relation rows
 * of type 2 or 3.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票相关附件查询服务
 *
 */
public class AttachQueryService {

    private static Log LOGGER = LogFactory.getLog(AttachQueryService.class);
    
    private static final String attachEntity = "rim_attach";
    
    /**
     * Column list used only by queryByFilter and loadByFilterOrderBy; the private JSON builder
     * queries every field from the entity metadata instead.
     */
    private static final String mainFields = "id, attach_name, create_time, remark, attach_url, icon_url, snapshot_url, "
            + "attach_type, attach_hash_value,update_time,attach_no";
    
    /**
     * Returns plain query rows, not loaded business objects; top is passed through as the row
     * limit.
     */
    public DynamicObjectCollection queryByFilter(QFilter qFilter, String orderBys, int top ) {
        return QueryServiceHelper.query(attachEntity, mainFields, new QFilter[] {qFilter}, orderBys, top);
    }
    
    /**
     * Loads rim_attach objects with only the mainFields columns, sorted by orderBys.
     */
    public DynamicObject[] loadByFilterOrderBy(QFilter qFilter, String orderBys ) {
        return BusinessDataServiceHelper.load(attachEntity, mainFields, new QFilter[] {qFilter}, orderBys);
    }
    
    /**
     * Queries the relation table rather than rim_attach, so each returned row carries only
     * attach_id.
     */
    public DynamicObjectCollection findByFilter(QFilter qFilter) {
        return QueryServiceHelper.query("rim_attach_relation","attach_id", new QFilter[] {qFilter});
    }
    

    /**
     * 查询费用发票相关附件
     * 
     * @param expenseId
     * @param entityId
     * @param resource
     * @param queryDb    true-也查询db; false-只查询缓存
     * @return
     */
    public JSONArray queryFpzsAttach(String expenseId, String entityId, String resource, boolean queryDb) {
        // The cache is always read first, even when queryDb is true, because cached entries are
        // merged into the result below.
        String key = getAttachKey(expenseId, entityId, resource);
        String cacheStr = CacheHelper.get(key);
        JSONArray attachCacheArray = new JSONArray();
        if (!StringUtils.isEmpty(cacheStr)) {
            attachCacheArray = JSONArray.parseArray(cacheStr);
        }
        
        // With queryDb false the result holds only cached entries, or an empty array when no cache
        // entry exists.
        if (!queryDb) { 
            return attachCacheArray;
        }

        Set<String> idSet = new HashSet<>(2);
        idSet.add(expenseId);
        String awsExpenseId = null;
        // Relation rows may store the id with the entity prefix, so both forms are queried. With
        // entityId "er" and expenseId "123", the set becomes {"123", "er_123"}; with expenseId
        // "er_123" only that id is used.
        if (StringUtils.isNotEmpty(entityId) && !expenseId.startsWith(entityId)) {
            awsExpenseId = entityId + '_' + expenseId;
            idSet.add(awsExpenseId); //同时查询带实体前缀的id
        }
        
        QFilter expesneFilter = new QFilter("expense_id", "in", idSet);

        // Ordering by relation id fixes the position that each database attachment takes in the
        // final sort.
        DynamicObjectCollection relationCollection = QueryServiceHelper.query("rim_attach_relation",
                "attach_id,expense_id,relation_id", new QFilter[] { expesneFilter }, "id");
        LOGGER.info("查询发票助手，条件：{}，结果：{}", expesneFilter, relationCollection);
        List<Long> attachIdList = new ArrayList<>(relationCollection.size());
        Map<Long, String> serialMap = new HashMap<>(relationCollection.size());
        for (DynamicObject relation : relationCollection) {
            // Rows whose attach_id is zero or negative are skipped, so they neither join the query
            // nor take a place in the ordering.
            Long id = BigDecimalUtil.transDecimal(relation.getString("attach_id")).longValue();
            if (id <= 0) {
                continue;
            }
            attachIdList.add(id);
            String serialNo = relation.getString("relation_id");
            if (!StringUtils.isEmpty(serialNo)) {
            	serialMap.put(id, serialNo);
            }
        }
        // The ordering index lists database ids first, then cached ids, so any id found in both
        // keeps its relation position.
        List<Long> attIndex = Lists.newArrayList(attachIdList);
        List<Long> cacheAttachIds = attachCacheArray.stream().map(v -> ((JSONObject)v).getLong("attachId")).collect(Collectors.toList());
        attIndex.addAll(cacheAttachIds);
        
        LOGGER.info("附件顺序："+attIndex);
        if (!attachIdList.isEmpty()) {
            if (!CollectionUtils.isEmpty(cacheAttachIds)) {
                // Ids already in the cache are removed before the query so the database copy does
                // not duplicate a cached entry; the cached version is the one kept.
                attachIdList = attachIdList.stream().filter(e -> !cacheAttachIds.contains(e))
                        .collect(Collectors.toList());
            }
            QFilter idFilter = new QFilter("id", "in", attachIdList);
            JSONArray attaches = queryFpzsAttach(idFilter);
            // Only entries loaded here get serialNo, taken from the relation's relation_id, or an
            // empty string when the relation has none; cached entries keep whatever they already
            // hold.
            attaches.forEach(e ->((JSONObject)e).put("serialNo", serialMap.getOrDefault((Long) ((JSONObject)e).get("attachId"), "")));
            attachCacheArray.addAll(attaches);
        }
        // indexOf returns the first position of an id, and an id absent from the index gives -1
        // and sorts ahead of all others.
        attachCacheArray.sort((o1, o2) -> attIndex.indexOf(((JSONObject) o1).getLong("attachId"))
                - attIndex.indexOf(((JSONObject) o2).getLong("attachId")));
        LOGGER.info("附件信息："+attachCacheArray);
        return attachCacheArray;
    }
    
    /**
     * 查询发票助手附件
     * 
     * @param attachIds 发票助手附件编号
     * @return
     */
    public JSONArray queryFpzsAttach(List<Object> attachIds) {
        // Matches on attach_no, not on the numeric id.
        QFilter filter = new QFilter("attach_no", "in", attachIds);
        return queryFpzsAttach(filter);
    }
    
    /**
     * 查询发票相关附件
     * 
     * @param filter
     * @return
     */
    private JSONArray queryFpzsAttach(QFilter filter) {
        JSONArray attaches = new JSONArray();
        // Every field defined for rim_attach is queried, because the JSON below reads columns
        // outside mainFields, such as original_name, size and attach_category.
        String fields = MetadataUtil.getFields(attachEntity);
        DynamicObjectCollection collection = QueryServiceHelper.query(attachEntity, fields, new QFilter[] { filter });
        // The 1-based row counter is appended to attachNo, so attach_no "X" in the second row
        // gives attachNo "X2", while attachNo_1 keeps the raw "X".
        int i= 0;
        for (DynamicObject att : collection) {
        	i++;
            att.getLong("id");
            JSONObject dataJson = new JSONObject();
            dataJson.put("attachId", att.get("id"));
            dataJson.put("attachUrl", att.get("attach_url"));
            dataJson.put("attachType", att.get("attach_type"));
            dataJson.put("attachNo", att.getString("attach_no")+i);
            dataJson.put("attachNo_1", att.getString("attach_no"));
            dataJson.put("attachName", att.get("attach_name"));
            dataJson.put("remark", att.get("remark"));
            dataJson.put("snapshotUrl", att.get("snapshot_url"));
            dataJson.put("originalFileName", att.get("original_name"));
            dataJson.put("fileExtension", att.get("file_extension"));
            //图标
            dataJson.put("attachIcon", att.get("icon_url"));
            dataJson.put("attachSize", att.get("size"));
            //附件类型
            dataJson.put("attachCategory", att.get("attach_category"));
            dataJson.put("createTime", DateUtils.format(att.getDate("create_time"),"yyyy-MM-dd HH:mm:ss"));
            attaches.add(dataJson);
        }

        return attaches;
    }
    
    /**
     * 发票助手附件单据缓存
     * 
     * @param expenseId
     * @param entityId
     * @param resource
     * @param array
     */
    public void addFpzsAttach(String expenseId, String entityId, String resource, JSONArray array) {
        // An empty or null array leaves the cache untouched; cacheFpzsAttach is the method that
        // clears it.
        if (CollectionUtils.isEmpty(array)) {
            return;
        }
        // 先读后写
        String key = getAttachKey(expenseId, entityId, resource);
        String cacheStr = CacheHelper.get(key);
        if (StringUtils.isEmpty(cacheStr)) {
            // With no cache entry, the new array is stored as it is, with no merging or sorting.
            cacheFpzsAttach(expenseId, entityId, resource, array);
        } else {
            JSONArray attachCacheArray = JSONArray.parseArray(cacheStr);
            // The index records cached ids first and then new ids, which keeps cached entries
            // ahead of new ones after the sort.
            List<Long> attIndex = Lists.newArrayListWithExpectedSize(attachCacheArray.size() + array.size());
            Map<String, JSONObject> map = new HashMap<>(array.size());
            Map<String, JSONObject> map2 = new HashMap<>(attachCacheArray.size());
            
            // map2 collects the cached ids so that new entries already present in the cache are
            // not appended a second time.
            for (int i = 0; i < attachCacheArray.size(); i++) {
            	
                JSONObject obj = attachCacheArray.getJSONObject(i);
                attIndex.add(obj.getLong("attachId"));
                String attachId = obj.getString("attachId");
                JSONObject obj2 = map.get(attachId);
                if (obj2 != null) {
                	attachCacheArray.set(i, obj2); 
                }
                map2.put(attachId, obj);
            }
            
            // When the new array repeats an attachId, the later object replaces the earlier one in
            // map.
            for (int i = 0 ; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                attIndex.add(obj.getLong("attachId"));
                map.put(obj.getString("attachId"), obj);
            }
            
            // HashMap iteration order is arbitrary, so appended entries are put in order only by
            // the sort that follows.
            for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
            	if (!map2.containsKey(entry.getKey())) {
            		attachCacheArray.add(entry.getValue());
            	} 
            }

            attachCacheArray.sort((o1, o2) -> attIndex.indexOf(((JSONObject) o1).getLong("attachId"))
                    - attIndex.indexOf(((JSONObject) o2).getLong("attachId")));
            // The merged array is written back through cacheFpzsAttach, which rewrites attachNo
            // and createTime and renews the cache lifetime.
            cacheFpzsAttach(expenseId, entityId, resource, attachCacheArray);
        }
    }

    /**
     * 删除发票助手附件
     * 
     * @param expenseId
     * @param entityId
     * @param resource
     * @param attachIds
     */
    public void deleteFpzsAttach(String expenseId, String entityId, String resource, List<String> attachIds) {
        // 先读后写
        String key = getAttachKey(expenseId, entityId, resource);
        // Cache entries match when their attachId, read as a string, equals one of attachIds.
        String cacheStr = CacheHelper.get(key);
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray attachCacheArray = JSONArray.parseArray(cacheStr);
            Iterator<Object> it = attachCacheArray.iterator();
            while (it.hasNext()) {
                JSONObject value = (JSONObject) it.next();
                if(attachIds.contains(value.getString("attachId"))) {
                    it.remove();
                }
            }
            // If every entry was removed, cacheFpzsAttach gets an empty array and deletes the
            // cache key.
            cacheFpzsAttach(expenseId, entityId, resource, attachCacheArray);
        }

        QFilter awsExpenseFilter = null;
        // The prefixed form of the expense id is matched the same way as in queryFpzsAttach, so
        // relations stored under either form are deleted.
        if (StringUtils.isNotEmpty(entityId) && !expenseId.startsWith(entityId)) {
            String awsExpenseId = entityId + '_' + expenseId;
            awsExpenseFilter = new QFilter("expense_id", "=", awsExpenseId);
        }
        QFilter expesneFilter = new QFilter("expense_id", "=", expenseId).or(awsExpenseFilter);

        // 删除关联关系
        QFilter idFilter = new QFilter("attach_id", "in", attachIds);
        // The two filters together limit deletion to relation rows of this bill that point at the
        // given attachments; the rim_attach rows themselves are not deleted here.
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] { expesneFilter, idFilter });

    }

    
    /**
     * 缓存发票助手附件
     * 
     * @param expenseId
     * @param entityId
     * @param resource
     * @param array
     */
    public void cacheFpzsAttach(String expenseId, String entityId, String resource, JSONArray array) {
    	 
        // The key is built before the empty check because an empty array removes the existing
        // entry instead of storing one.
        String key = getAttachKey(expenseId, entityId, resource);
        if (CollectionUtils.isEmpty(array)) {
            // 清除缓存数据
            CacheHelper.remove(key);
        } else {
        	// One timestamp is taken for the whole array, so every entry that lacks both
        	// createTime and uploadDate gets the same value.
        	String dateStr = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        	for(int i=0;i<array.size();i++){
        		JSONObject obj = array.getJSONObject(i);
        		// attachNo_1 keeps the value from before the suffix; for example, "A_B" at index 2
        		// becomes attachNo "A_B2" with attachNo_1 "A_B". Values without an underscore are
        		// left as they are.
        		obj.put("attachNo_1", obj.getString("attachNo"));
        		if(obj.getString("attachNo").contains("_")){
        			obj.put("attachNo", obj.getString("attachNo")+i);
        			array.set(i,obj);
        		}
        		// createTime is filled only when missing, taken from uploadDate when present and
        		// otherwise from the current time.
        		if(obj.get("createTime")==null) {
        			
        			if( obj.getDate("uploadDate")!=null) {
	        			obj.put("createTime", DateUtils.format(obj.getDate("uploadDate"),"yyyy-MM-dd HH:mm:ss"));
	
        			}else  {
        				obj.put("createTime", dateStr);
        			}
        			array.set(i,obj);
        		}
        	}
        	
            // Stored as a JSON string, with 7200 passed to CacheHelper as the lifetime.
            CacheHelper.put(key, array.toJSONString(), 7200);
        }
    }
    

    /**
     * 获取附件URL
     * 
     * @param attachObj
     * @return
     */
    public String getAttachUrl(DynamicObject attachObj) {
        // Reads the four URL columns and delegates to the string overload, so both overloads
        // follow one rule.
        String attachType = attachObj.getString("attach_type");
        String snapshotUrl = attachObj.getString("snapshot_url");
        String iconUrl = attachObj.getString("icon_url");
        String attachUrl = attachObj.getString("attach_url");
        
        return getAttachUrl(attachType, snapshotUrl, iconUrl, attachUrl);
    }
    
    /**
     * 获取附件URL
     * 
     * @param attachType
     * @param snapshotUrl
     * @param iconUrl
     * @param attachUrl
     * @return
     */
    public String getAttachUrl(String attachType, String snapshotUrl, String iconUrl, String attachUrl) {
        // Type "2" uses attachUrl only when it is non-empty, then falls back to snapshotUrl.
        // Otherwise iconUrl is returned even when it is empty or null.
        if ("2".equals(attachType) && !StringUtils.isEmpty(attachUrl)) {
            // 原始附件URL
            return attachUrl;
        } else if (!StringUtils.isEmpty(snapshotUrl)) {
            // 快照URL
            return snapshotUrl;
        } else {
            // 其他附件，为图标Url
            return iconUrl;
        }
    }

    /**
     * 获取发票助手缓存key
     * 
     * @param expenseId
     * @param entityId
     * @param resource
     * @return
     */
    private String getAttachKey(String expenseId, String entityId, String resource) {
        // A non-empty entityId takes priority over resource. For example, expenseId "100" with
        // entityId "er" gives "CACHE_INVOICE_ATTACH100er", and a blank entityId with a null
        // resource gives "CACHE_INVOICE_ATTACH100".
        if (StringUtils.isNotEmpty(entityId)) {
            // 使用expenseId + entityId
            return "CACHE_INVOICE_ATTACH" + expenseId + StringUtils.trimToEmpty(entityId);
        } else {
            // 使用expenseId + resource
            return "CACHE_INVOICE_ATTACH" + expenseId + StringUtils.trimToEmpty(resource);
        }
    }
    
    public JSONObject getAttachsByInvoiceSerialNo(List<String> serialNoList){
        JSONObject result = new JSONObject();
        QFilter attachFilter = new QFilter("relation_id", "in", serialNoList);
        // Only relations of type "3" are used here, unlike the single-serial overload, which also
        // accepts type "2".
        QFilter typeFilter = new QFilter("relation_type", "=", "3");

        DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation",
                "id,attach_id,relation_id", new QFilter[] { attachFilter,typeFilter});
        if (!CollectionUtils.isEmpty(collect)) {
            List<Long> attachIdList = new ArrayList<>(collect.size());
            collect.forEach(obj -> {
                attachIdList.add(BigDecimalUtil.transDecimal(obj.get("attach_id")).longValue());
            });
            
            // Each attachment is loaded in full as a business object so that coverInvoiceAttach
            // can reach the attach_category reference.
            DynamicObject[] attachList = BusinessDataServiceHelper.load(attachIdList.toArray(), EntityMetadataCache.getDataEntityType(attachEntity));
            // Keys are the id's string form so that they match the attach_id string read from each
            // relation row.
            Map<String,DynamicObject> attachMap = new HashMap<>(serialNoList.size());
            for (DynamicObject attach:attachList) {
            	attachMap.put(attach.get("id").toString(), attach);
            }
            
            // The result is keyed by serial number, and each array keeps relation query order. A
            // relation whose attachment did not load is skipped, so serial numbers without a
            // loaded attachment are absent from the result.
            for (DynamicObject relation : collect) {
                String serialNo = relation.getString("relation_id");
                String attachId = relation.getString("attach_id");
                DynamicObject att = attachMap.get(attachId);
                if (att != null) {
                    JSONArray array = result.getJSONArray(serialNo);
                    if (array == null) {
                        array = new JSONArray();
                    }
                    array.add(coverInvoiceAttach(att, serialNo));
                    result.put(serialNo, array);
                }
            }
        }
        return result;
    }
    
    public DynamicObject[] getAttachsByInvoiceSerialNo(String serialNo) {
        List<String> typeList = org.apache.commons.compress.utils.Lists.newArrayList();
        typeList.add("2");
        typeList.add("3");
        QFilter attachFilter = new QFilter("relation_id", "=", serialNo);
        QFilter typeFilter = new QFilter("relation_type", "in", typeList);

        // 取出attach_id，转long
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id,attach_id",
                new QFilter[] { attachFilter, typeFilter });
        if (!CollectionUtils.isEmpty(collect)) {
            // The set drops repeated attach ids, so an attachment linked more than once is loaded
            // once.
            Set<Long> attachIdList = new HashSet<>(collect.size());
            collect.forEach(obj -> {
                attachIdList.add(BigDecimalUtil.transDecimal(obj.get("attach_id")).longValue());
            });
            return BusinessDataServiceHelper.load(attachIdList.toArray(), EntityMetadataCache.getDataEntityType(attachEntity));
        }
        // Returns null, not an empty array, when no relation matches.
        return null;
    }
    
    public JSONArray getAttachsMapByInvoiceSerialNo(String serialNo) {
    	DynamicObject[] attachs = this.getAttachsByInvoiceSerialNo(serialNo);
    	// Null or empty both lead to a null return, so callers must check for null.
    	if (!ObjectUtils.isEmpty(attachs)) {
    		JSONArray array = new JSONArray();
    		for (DynamicObject obj:attachs) {
    			array.add(this.coverInvoiceAttach(obj,serialNo));
    		}
    		
    		return array;
    	}
    	return null;
    }

    /**
     * Builds the invoice-side JSON shape, whose keys differ from the expense-bill JSON built by
     * the private queryFpzsAttach.
     */
    private JSONObject coverInvoiceAttach(DynamicObject obj, String serialNo) {
        JSONObject json = new JSONObject();
        json.put("id", obj.getLong("id"));
        json.put("attachNo", obj.getString("attach_no"));
        json.put("localUrl", obj.getString("attach_url"));
        json.put("snapshotUrl", obj.getString("snapshot_url"));
        json.put("attachName", obj.getString("attach_name"));
        json.put("attachCategory", obj.getString("attach_category_id"));
        try
        {
        	// Any exception in this block leaves out the category fields. If reading the name
        	// fails after the number is set, attachCategoryNo stays in the JSON while
        	// attachCategoryName is absent.
        	json.put("attachCategoryNo", obj.getDynamicObject("attach_category").get("number"));
        	ILocaleString local = obj.getDynamicObject("attach_category").getLocaleString("name");
        	json.put("attachCategoryName", local.getLocaleValue()); 

        }catch(Exception e ) {
        	// 附件分类缺失时忽略
        }
        json.put("fileType", obj.getString("attach_type"));
        json.put("attachRemark", obj.getString("remark"));
        // createTime is kept as a Date here, not a formatted string as in the expense-bill JSON.
        json.put("createTime", obj.getDate("create_time"));
        json.put("fileExtension", obj.get("file_extension"));
        json.put("serialNo", serialNo);
        return json;
    }


	public void cacheFpzsPushAttachs(String billId, String entityId, String resource, JSONArray attachCacheArray) {
		// The key is removed first, so the pushed array replaces the cache instead of being
		// merged; an empty array leaves no entry.
		String key = getAttachKey(billId, entityId, resource);
		CacheHelper.remove(key);
		if (!CollectionUtils.isEmpty(attachCacheArray)) {
			cacheFpzsAttach(billId, entityId, resource, attachCacheArray);
		}
	}
}
