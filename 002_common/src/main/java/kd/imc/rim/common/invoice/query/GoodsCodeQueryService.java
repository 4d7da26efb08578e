/*
 * Finds a tax classification code for a goods name by searching item rows of four invoice tables
 * in a fixed order, caching the answer per trimmed name. The first table with a non-blank code
 * wins; an empty string means no table had one.
 */
package kd.imc.rim.common.invoice.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 税收分类编码查询：按商品名称取已入库的增值税发票明细中同名商品的税收分类编码
 */
public class GoodsCodeQueryService {

    private static final Log logger = LogFactory.getLog(GoodsCodeQueryService.class);

    private static final String CACHE_KEY = "rim_goods_code_";

    private static final int CACHE_TIME_OUT = 60 * 60;

    /**
     * 增值税发票明细所在的分表，按查找顺序
     */
    private static final String[] ITEM_ENTITIES = {"rim_inv_electric", "rim_inv_special", "rim_inv_ordinary", "rim_inv_toll"};

    /**
     * 按商品名称查询税收分类编码，未找到时返回空字符串
     */
    public static String getGoodsCodeByName(String goodsName) {
        if (StringUtils.isBlank(goodsName)) {
            return "";
        }
        String name = goodsName.trim();
        // The trimmed name forms the key, so " pen " and "pen" share one cache entry and one
        // query.
        String cached = CacheHelper.get(CACHE_KEY + name);
        if (cached != null) {
            return cached;
        }
        String goodsCode = "";
        QFilter nameFilter = new QFilter("items.goods_name", "=", name);
        QFilter codeFilter = new QFilter("items.goods_code", "!=", "");
        for (String entity : ITEM_ENTITIES) {
            try {
                DynamicObject obj = QueryServiceHelper.queryOne(entity, "items.goods_code as goods_code",
                        new QFilter[]{nameFilter, codeFilter});
                if (obj != null && StringUtils.isNotBlank(obj.getString("goods_code"))) {
                    goodsCode = obj.getString("goods_code");
                    break;
                }
            } catch (Exception e) {
                // A failing table is logged and skipped, so the remaining tables are still
                // searched.
                logger.info("查询{}税收分类编码失败:{}", entity, e.getMessage());
            }
        }
        // An empty result is cached too, so an unknown name keeps returning the empty string from
        // cache until the 3600 timeout runs out.
        CacheHelper.put(CACHE_KEY + name, goodsCode, CACHE_TIME_OUT);
        return goodsCode;
    }
}
