/*
 * Defines the string keys of a parameter map that describes a batch-progress query. The keys cover
 * the entity to read, its status field, the statuses still counted as in progress and the field
 * that filters by batch number. Extras cover a title, query fields and a manual-stop flag.
 */
package kd.imc.rim.common.constant;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * mustHaveParam names five of the eight keys. PROGRESS_STOP_FLAG, QUERY_FIELDS and TITLE are not
 * in it.
 */
public class RimProgressConstant {

    /** 批次号列表 **/
    public static final String BATCHNO_LIST= "batchNolist";
    /**是否手工停止*/
    public static final String PROGRESS_STOP_FLAG= "progressStopFlag";

    /**实体名称*/
    public static final String ENTITY_NAME = "entityName";

    /**状态字段*/
    public static final String STATUS_FIELD_NAME = "statusFieldName";
    /**查询字段*/
    public static final String QUERY_FIELDS = "queryFields";
    /**处理中状态列表*/
    public static final String HANDLING_STATUS_LIST = "handlingStatusList";
    /**批次号过滤字段*/
    public static final String FILTER_FIELD_NAME = "filterFieldName";

    /**标题*/
    public static final String TITLE = "title";

    /**
     * 传入参数必须存在的key
     */
    public static final Set<String> mustHaveParam = Sets.newHashSet(BATCHNO_LIST,ENTITY_NAME,STATUS_FIELD_NAME,HANDLING_STATUS_LIST,FILTER_FIELD_NAME);
}
