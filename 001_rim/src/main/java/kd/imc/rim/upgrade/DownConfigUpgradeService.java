/*
 * Moves the tax number, name and organization held on each t_rim_down_init header into a new child
 * row of t_rim_down_init_userorg. It also gives each header a generated number and name. Only
 * headers with no child row yet are selected, so a rerun skips headers already migrated.
 */
package kd.imc.rim.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imc.rim.common.utils.DateUtils;

/**
 * @description: 将下载配置的税号信息升级到分录
 */
public class DownConfigUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade DownConfig to items");


        //开始记录时间
        long startTime = System.currentTimeMillis();
        Set<Map<String,Object>> taxNos = new HashSet<>(16);
        String repeatSql = "select a.fid,a.ftax_no ,a.ftax_name,a.forg from t_rim_down_init a left join t_rim_down_init_userorg b on a.fid =b.fid where b.fid is null";

        DB.query(DBRoute.of("taxc"), repeatSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    Map<String,Object> map =  new HashMap<>(4);
                    // getLong returns 0 for a null fid or forg, so such values become 0 rather
                    // than null.
                    map.put("id",resultSet.getLong(1));
                    map.put("taxNo",resultSet.getString(2));
                    map.put("name",resultSet.getString(3));
                    map.put("orgId",resultSet.getLong(4));
                    taxNos.add(map);
                }
                return null;
            }
        });

        if(CollectionUtils.isEmpty(taxNos)) {
            return result;
        }

        List<Object[]> initParams = new ArrayList<>(taxNos.size());
        List<Object[]> itemsParams = new ArrayList<>(taxNos.size());

        String itemsSql = "INSERT INTO t_rim_down_init_userorg (fid, fentryid, fseq, ftaxpayer_org, ftaxpayer_tax_no, ftaxpayer_name) " +
                "VALUES(?, ?, ?, ?, ?, ?)";
        String initSql = "update t_rim_down_init set fnumber =?,fname =? where fid =?";
        // Header numbers are FPYDW, then today's date as yyyyMMdd, then a counter starting at
        // 1001: two headers migrated on the same day get suffixes 1001 and 1002. The set is
        // unordered, so which header gets which suffix is not fixed.
        String numberPre="FPYDW"+ DateUtils.format(new Date(), "yyyyMMdd");
        int seq = 1001;
        for (Map<String,Object> map : taxNos) {
           Long fid =  (Long)map.get("id");
           Long orgId =  (Long)map.get("orgId");
           String taxNo =  (String)map.get("taxNo");
           String name =  (String)map.get("name");

            Long fentryid = ID.genLongId();
            // Each header receives exactly one child row, with fseq 1 and a fresh id from
            // ID.genLongId.
            Object[] array = {fid, fentryid, 1, orgId, taxNo, name};
            itemsParams.add(array);

            String number =  numberPre+seq;
            // The generated code fills both fnumber and fname of the header.
            Object[] initParam = {number, number, fid};
            initParams.add(initParam);

            seq++;
        }
        // Headers are updated before the child rows are inserted.
        DB.executeBatch(DBRoute.of("taxc"), initSql, initParams);
        DB.executeBatch(DBRoute.of("taxc"), itemsSql, itemsParams);

        long endQIdTime = System.currentTimeMillis();
        result.setLog("end upgrade DownConfig to items" + (endQIdTime - startTime));
        return result;
    }
}
