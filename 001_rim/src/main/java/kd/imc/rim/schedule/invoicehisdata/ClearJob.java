/*
 * Scheduled task that deletes aged rows from invoice recognition, check, download, selection and
 * log tables. execute takes a distributed lock and, only when it gets it, runs the cleanups in a
 * fixed order. Each private cleanup method catches and logs its own exception, so one failure does
 * not stop the later steps. Each retention window is a fixed count or a configured value, turned
 * into a cutoff by stepping back from the current time.
 */
package kd.imc.rim.schedule.invoicehisdata;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.downloadcenter.DownLoadService;

public class ClearJob extends AbstractTask {

    private static Log logger = LogFactory.getLog(ClearJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("ClearJob");

        // The lock is closed by try-with-resources; when tryLock fails because another run holds
        // it, this run does nothing.
        try (DLock lock = DLock.create("rim-ClearJob");) {
            if (lock.tryLock()) {
                //清理识别结果临时数据，默认24小时
                clearRecogTemp();
                //清理下载中心过期数据
                clearDownloadFile();
                //清理查验临时结果，至少10天
                clearCheckResult();
                //清理下载查询的明细数据表t_rim_down_account 30天
                delete("t_rim_down_account","fcreatetime",30);
                //关联操作日志 90天
                delete("t_rim_invoice_log","fcreate_time",90);
                //清理下载查询的断点日志 30天
                delete("t_rim_down_input","fmodifytime",30);
                //清理下载查询的申请日志 5天
                delete("t_rim_down_apply_log","fcreatetime",5);
                //清理缓存
                CommonUtils.deleteCache(100000);
                //清理乐企用途临时数据
                deleteLeqiPurpose();
                //清理勾选台账
                deleteSelectAccount();
                //台账 45 天
                delete("t_rim_select_account","fcreate_time",45);
                // 勾选日志 45 天
                delete("t_rim_select_log", "fcreate_time", 45);

                // Retention for the payment-on-behalf invoice log comes from rim_config and must
                // be an integer string; an empty value keeps the 180-day default, and "365" keeps
                // a year.
                String saveDateNum = RimConfigUtils.getConfig("rim_config", "expense_df_log_save_date");
                int dateNum = 180;
                if (StringUtils.isNotEmpty(saveDateNum)) {
                    dateNum = Integer.parseInt(saveDateNum);
                }
                // 代付发票日志
                delete("t_rim_expense_df_log", "fcreate_time", dateNum);
            }
        }
    }

    /**
     * 删除指定表中日期列早于指定天数之前的数据
     */
    private void delete(String table,String dateColum,int date) {
        // Logs the negative offset passed to DateUtils.addDay, so a 30-day window logs -30.
        logger.info("开始删除临时数据{},{},{}",table,dateColum,0 - date);
        try {
            // The comparison is inclusive, so a row stamped exactly at the cutoff is removed;
            // table and column names are spliced into the statement text, and execute passes only
            // fixed literals.
            String sql = "delete from "+table+" where "+dateColum+"<= ?";
            // For date 30, the single bind value is the current time shifted by -30 days.
            DBUtils.execute(sql, new Object[]{DateUtils.addDay(new Date(), 0 - date)});
        } catch (Exception e) {
            logger.error("删除数据失败"+table, e);
        }
    }

    /**
     * 删除乐企用途临时数据
     */
    private void deleteLeqiPurpose() {
        logger.info("开始删除乐企用途临时数据");
        try {
            // Only rows with handle status "1" older than five days are removed; rows in any other
            // status stay.
            String initSql = "delete from t_rim_leqi_purpose  where fhandle_status = ? and fcreatetime <= ?";
            DBUtils.execute(initSql, new Object[]{"1", DateUtils.addDay(new Date(), -5)});
        } catch (Exception e) {
            logger.error("删除乐企用途临时数据失败", e);
        }
    }

    /**
     * 删除勾选台账数据
     */
    private void deleteSelectAccount() {
        logger.info("开始删除勾选台账数据");
        try {
            // Rows not in status "3" go after 30 days. Status "3" rows stay until the 45-day
            // delete on the same table, which execute runs after this method.
            String initSql = "delete from t_rim_select_account  where fhandle_status != ? and fcreate_time <= ?";
            DBUtils.execute(initSql, new Object[]{"3", DateUtils.addDay(new Date(), -30)});
        } catch (Exception e) {
            logger.error("开始删除勾选台账数据失败", e);
        }
    }


    private void clearCheckResult() {
        try {
            // The window is in days even though the log text below says hours.
            int date = 10;
            String checkdate = RimConfigUtils.getConfig("checkdate");
            if (StringUtils.isNotEmpty(checkdate)) {
                // The configured value is parsed as a decimal and truncated by intValue, so "15.7"
                // gives 15.
                date = BigDecimalUtil.transDecimal(checkdate).intValue();
            }
            // The window has a floor of 10 days: "3" still keeps 10 days.
            if (date < 10) {
                date = 10;
            }
            logger.info("清除查验临时表:{}小时", date);
            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            // 往前推date天
            cd.add(Calendar.DAY_OF_MONTH, 0 - date);
            // Strictly earlier than the cutoff, unlike the inclusive SQL deletes. The delete goes
            // through DeleteServiceHelper on the entity, not raw SQL.
            QFilter filter3 = new QFilter("check_time", "<", cd.getTime());
            DeleteServiceHelper.delete("rim_check_result", new QFilter[]{filter3});
        } catch (Exception e) {
            logger.info("清除查验临时表失败" + e.getMessage());
        }
    }

    private void clearRecogTemp() {
        try {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String cachhour = configMap.get("cache_hour");
            //默认24h
            int cacheHour = 24;
            // An empty cache_hour keeps the 24-hour default. A negative value is clamped to 0,
            // which puts the cutoff at the current moment, so every record created before it is
            // deleted.
            if (!StringUtils.isEmpty(cachhour)) {
                cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
                if (cacheHour < 0) {
                    cacheHour = 0;
                }
            }
            logger.info("清除识别临时表:{}小时", cacheHour);
            Calendar cd = Calendar.getInstance();
            cd.setTime(new Date());
            // 往前推cacheHour小时
            cd.add(Calendar.HOUR, 0 - cacheHour);
            QFilter filter3 = new QFilter("create_time", "<", cd.getTime());
            DeleteServiceHelper.delete("rim_recognition_result", new QFilter[]{filter3});
        } catch (Exception e) {
            logger.info("清除识别临时表失败" + e.getMessage());
        }
    }


    /**
     * 清理下载中心过期数据
     */
    private void clearDownloadFile() {
        try {
            logger.info("清除下载中心过期数据");
            // DownLoadService.clear decides what counts as expired. Its failures are caught and
            // logged at info level.
            new DownLoadService().clear();
        } catch (Exception e) {
            logger.info("清除识别临时表失败" + e.getMessage());
        }
    }

}
