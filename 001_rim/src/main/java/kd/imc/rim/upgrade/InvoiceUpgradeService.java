package kd.imc.rim.upgrade;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description: 将指定发票类型的发票补充写入t_rim_invoice_A
 */
public class InvoiceUpgradeService implements IUpgradeService {

    /**
     * Copies the fids of invoices with five fixed invoice types into t_rim_invoice_A, leaving out
     * fids already there.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade invoice");


        //开始记录时间
        long startTime = System.currentTimeMillis();

        Set<Long > hasTarge = Sets.newHashSet();

        // If this particular fid is already in the table, the upgrade counts as done and returns
        // without inserting.
        String repeatSql = "select fid from t_rim_invoice_A where fid = 961640097369875456";

        DB.query(DBRoute.of("taxc"), repeatSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    hasTarge.add(resultSet.getLong(1));
                }
                return null;
            }
        });

        if(!hasTarge.isEmpty()){
            return result;
        }

        String types ="961634333825754112,961640926684439552,961641064953820160,961642651029877760,961642939052733440";
        // The inner join through b.finvoice_type limits the query to A rows whose invoices have
        // the listed types.
        String sql ="select a.fid from t_rim_invoice_a a left join t_rim_invoice b on a.fid = b.fid where b.finvoice_type in (%s)";

        Set<Long > ids = Sets.newHashSet();

        DB.query(DBRoute.of("taxc"),String.format(sql,types), new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    ids.add(resultSet.getLong(1));
                }
                return null;
            }
        });

        long endQIdTime = System.currentTimeMillis();
        result.setLog("endQIdTime invoice" + (endQIdTime - startTime));


        String fid = "";
        if(!ids.isEmpty()) {
            fid ="and fid not in (%s)";
            // Every existing fid is inlined as a literal, so the SQL text grows with the number of
            // rows. With no rows, the suffix is empty and every matching invoice is inserted.
            fid=String.format(fid,ids.stream().map(v -> Long.toString(v)).collect(Collectors.joining(",")));
        }
        String insertSql="insert into t_rim_invoice_A(fid)" +
                " select fid from t_rim_invoice" +
                " where finvoice_type in (%s) %s";

        insertSql=String.format(insertSql,types,fid);
        DB.execute(DBRoute.of("taxc"),insertSql);

        return result;
    }
}
