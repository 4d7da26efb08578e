/*
 * Shows a progress bar for a batch invoice-checking job and stops the job when the page closes or
 * a button is clicked. afterBindData validates the show parameters and caches them in the page
 * cache. It sums total_num over the rows matching the batch numbers, starts the bar and submits a
 * RimProgressTask with this page's id to a shared pool. The bar then calls onProgress. getProgress
 * returns 100 once the cache holds finishFlag "1"; until then it estimates progress from elapsed
 * time, reaching 90 after four minutes. At 100 the summary is shown, the bar stops and the cached
 * query settings are removed. The stop request is a flag in CacheHelper keyed by the first batch
 * number.
 */
package kd.imc.rim.formplugin.progress;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.RimProgressConstant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.process.RimProgressTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 进度页面
 */
public class RimProcessPlugin  extends AbstractFormPlugin implements ProgresssListener {
    private static Log LOGGER = LogFactory.getLog(RimProcessPlugin.class);

    /**
     * 控件标识
     */
    private static final String CTRL_PRO_KEY = "rim_progressbarap";
    /**
     * Page-cache key for the start time, stored as "yyyy-MM-dd HH:mm:ss"; getProgress parses it
     * back with the same pattern.
     */
    private static final String START_TIME = "start_time";
    /**
     * 完成标志
     */
    public static final String FINISH_FLAG = "finishFlag";

    /**
     * Keys of the title label, summary label, percentage label and view-log button.
     */
    public static final String TITLE = "title";
    public static final String SUM_TIP = "sum_tip";
    public static final String CURRENT_PROGRESS = "current_progress";
    public static final String VIEW_LOG = "view_log";

    /**
     * Static, so one pool of size 6 is shared by every instance of this plugin.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("Thead-RimProcessPlugin", 6);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes the bar call onProgress on this plugin.
        ProgressBar bar = (ProgressBar)getView().getControl(CTRL_PRO_KEY);
        bar.addProgressListener(this);
        addClickListeners(VIEW_LOG);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing, empty or incomplete parameter map stops binding with a MsgException before
        // anything is cached or started.
        if (!this.checkParam(customParams)) {
            LOGGER.info("customParams" + customParams);
            throw new MsgException("0001",
                    ResManager.loadKDString("必传字段缺失","RimProcessPlugin_0", "imc-rim-formplugin"));
        }
        // 页面缓存
        IPageCache pageCache = this.getView().getPageCache();
        // batchNolist is a JSON array string; caching it early lets beforeClosed and click find
        // the batch to stop.
        String batchNoListStr = (String) customParams.get("batchNolist");
        LOGGER.info("RimProcessPlugin，batchNolist--"+batchNoListStr);
        pageCache.put("batchNolist",batchNoListStr);
        String entityName = (String)customParams.get("entityName");
        String statusFieldName = (String)customParams.get("statusFieldName");
        String queryFields = (String)customParams.get("queryFields");
        String handlingStatusListStr = (String)customParams.get("handlingStatusList");
        String filterFieldName = (String)customParams.get("filterFieldName");
        String title = (String)customParams.get("title");
        // 进度条显示
        ProgressBar bar = (ProgressBar)getControl(CTRL_PRO_KEY);
        // 初始化进度
        Date now = new Date();
        // 开始时间
        pageCache.put(START_TIME, DateUtils.format(now, "yyyy-MM-dd HH:mm:ss"));
        // 下次唤醒页面时间
        Date date = RimProcessPlugin.calculateNextEndDate(LocalDateTime.now());
        // lastTime starts at now plus 2 seconds (see calculateNextEndDate), and getProgress treats
        // it as the earliest time it will report.
        pageCache.put("lastTime", DateUtils.format(date, "yyyy-MM-dd HH:mm:ss"));

        // The batch numbers become an "in" filter on filterFieldName, and total_num is summed over
        // every matching row, e.g. rows with 3 and 5 give 8.
        JSONArray jsonArray = JSON.parseArray(batchNoListStr);
        QFilter qFilter = new QFilter(filterFieldName,"in",jsonArray);
        DynamicObjectCollection countReuslt = QueryServiceHelper.query(entityName,"total_num, success_num",new QFilter[]{qFilter});
        int totalNum = 0;
        for(DynamicObject dynamicObject :countReuslt){
            totalNum +=dynamicObject.getInt("total_num");
        }

        String sumTip = String.format(ResManager.loadKDString("共%1$s份发票勾选中...","RimProcessPlugin_2", "imc-rim-formplugin"),totalNum);

        if(StringUtils.isNotBlank(sumTip)){
            Label label = (Label)getControl(SUM_TIP);
            label.setText(sumTip);
        }

        if(StringUtils.isNotBlank(title)){
            Label label = (Label)getControl(TITLE);
            label.setText(title);
        }
        // The bar and percentage label both start at 0 before the bar begins polling.
        int progress = 0;
        Label currentProgressControl = (Label)this.getControl(CURRENT_PROGRESS);
        currentProgressControl.setText(String.valueOf(progress) + "%");
        bar.setPercent(progress);
        // 开始进度
        bar.start();

        // 缓存信息
        pageCache.put("batchNolist", batchNoListStr);
        // The query settings are cached under fixed keys; RimProgressTask is given this page's id
        // rather than these values, and removeCache clears them on completion.
        pageCache.put("entityName",entityName);
        pageCache.put("statusFieldName",statusFieldName);
        pageCache.put("queryFields",queryFields);
        pageCache.put("handlingStatusList",handlingStatusListStr);
        pageCache.put("filterFieldName",filterFieldName);

        // 提交一个新的进度任务
        String rimProgressTaskTime = ImcConfigUtil.getValue("rim_deduction", "rim_progress_task_time");
        Long runTime = 10 * 60 * 1000L;
        try {
            runTime = Long.valueOf(rimProgressTaskTime).longValue();
        } catch (NumberFormatException numberFormatException) {
            LOGGER.info("类型转换异常");
        }
        // The task carries the current RequestContext so it runs for the same user and tenant off
        // the request thread.
        RimProgressTask rimProgressTask = new RimProgressTask(RequestContext.get(), this.getView().getPageId(), runTime);
        RimProcessPlugin.threadPool.execute(rimProgressTask);
    }

    /**
     * Fails on a null or empty map, or when any name in RimProgressConstant.mustHaveParam is
     * absent or mapped to null.
     */
    private boolean checkParam(Map<String, Object> customParams){
        if(MapUtils.isEmpty(customParams)){
            return false;
        }
        for(String fieldName : RimProgressConstant.mustHaveParam){
            if(!customParams.containsKey(fieldName) || Objects.isNull(customParams.get(fieldName))){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar bar = (ProgressBar)getControl(CTRL_PRO_KEY);
        int progress = getProgress();
        LOGGER.info("progress"+progress);
        // totalNum, successNum and failNum are only read from the page cache here; this class
        // never writes them, and String.format prints "null" for an absent one.
        if (progress >= 100) {
            Label label = (Label)getControl(SUM_TIP);

            IPageCache pageCache = this.getView().getPageCache();

            String totalNum = pageCache.get("totalNum");
            String successNum = pageCache.get("successNum");
            String failNum = pageCache.get("failNum");
            label.setText(String.format(ResManager.loadKDString("共%1$s份发票勾选结束，勾选成功%2$s份，勾选失败%3$s份","RimProcessPlugin_1", "imc-rim-formplugin"),totalNum,successNum,failNum));
            // The bar is set to 100 before it is stopped. removeCache then drops START_TIME, so
            // any later getProgress call also returns 100 through the blank start-time check.
            evt.setProgress(100);
            // 停止进度条
            bar.stop();
            // 去除缓存信息
            removeCache();
        }else {
            evt.setProgress(progress);
        }
        // 更新进度显示
        Label currentProgressControl = (Label)this.getControl(CURRENT_PROGRESS);
        // The label shows the raw value from getProgress, which is at most 100 in every branch.
        currentProgressControl.setText(String.valueOf(progress) + "%");
    }

    /**
     * 去除页面缓存数据
     */
    private void removeCache(){
        // batchNolist is not removed here, so beforeClosed and click can still raise the stop flag
        // after completion.
        this.getView().getPageCache().remove("lastTime");
        this.getView().getPageCache().remove(START_TIME);
        this.getView().getPageCache().remove(FINISH_FLAG);
        this.getView().getPageCache().remove("entityName");
        this.getView().getPageCache().remove("statusFieldName");
        this.getView().getPageCache().remove("queryFields");
        this.getView().getPageCache().remove("handlingStatusList");
        this.getView().getPageCache().remove("filterFieldName");
    }

    /**
     * Checks run in order: finish flag, missing start time, then the time estimate. If now is not
     * after lastTime, lastTime is used, otherwise lastTime moves to now. Example: start 10:00:00
     * and lastTime 10:00:02; a poll at 10:00:01 uses 10:00:02, giving 2 s and progress 0. A poll
     * at 10:01:00 stores that time and gives 60 s and progress 22.
     */
    private int getProgress(){
        String finishFlag = (String)this.getView().getPageCache().get(FINISH_FLAG);
        if("1".equals(finishFlag)){
            return 100;
        }
        // 1. 拿起始时间
        String startTime = (String)this.getView().getPageCache().get(START_TIME);
        if(StringUtils.isBlank(startTime)){
            return 100;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime startDate = LocalDateTime.parse(startTime, formatter);
        // 2. 下次唤醒页面时间
        Date nowDate = new Date();
        IPageCache pageCache = this.getView().getPageCache();
        String lastTime = pageCache.get("lastTime");
        if(StringUtils.isNotBlank(lastTime)){
            Date lastDate = DateUtils.stringToDate(lastTime, "yyyy-MM-dd HH:mm:ss");

            if(nowDate.compareTo(lastDate) <=0){
                nowDate = lastDate;
            }else{
                // 2.1 更新下次唤醒时间
                pageCache.put("lastTime",DateUtils.format(nowDate,"yyyy-MM-dd HH:mm:ss"));
            }
        }
        // Formatting and reparsing drops milliseconds, so the interval is measured in whole
        // seconds like the stored start time.
        LocalDateTime now = LocalDateTime.parse(DateUtils.format(nowDate, "yyyy-MM-dd HH:mm:ss"),formatter);
        return this.calculateProgress(startDate,now);
    }

    /**
     * 计算进度
     * @param startDate 任务开始时间
     * @param endDate  预估进度结束时间
     * @return 进度
     */
    public int calculateProgress(LocalDateTime startDate, LocalDateTime endDate) {
        // 计算时间间隔
        Duration duration = Duration.between(startDate, endDate);
        // 计算总时长（4 分钟）
        long twoMinutesInSeconds = 4 * 60;
        // 计算时间间隔的秒数
        long elapsedSeconds = duration.getSeconds();

        // At 240 s or more the result stays at 90, leaving 90 to 100 for the finish flag. Below
        // that it is elapsed/240 × 90 truncated, e.g. 120 s gives 45 and 3 s gives 1.
        if (elapsedSeconds >= twoMinutesInSeconds) {
            // 如果时间间隔超过 4 分钟，则进度条为最大值 90
            return 90;
        } else {
            // 计算当前进度的百分比
            double progressPercent = (double) elapsedSeconds / twoMinutesInSeconds;
            // 将进度百分比映射到指定的进度范围（0 到 90）
            return (int) (progressPercent * 90);
        }
    }

    /**
     *  计算下次进度唤醒时间
     *  在当前时间上增加一个进度单位的时长；发票勾选的进度（90）默认在4分钟内完成
     */
    public static Date calculateNextEndDate(LocalDateTime endDate) {
        // 计算总时长（4 分钟转换成秒）
        long twoMinutesInSeconds = 4 * 60;

        // 240 / 90 ≈ 2.67 seconds per progress unit; the cast below truncates it to 2 seconds.
        double timePerProgressUnit = (double) twoMinutesInSeconds / 90;

        long secondsToAdd = (long) (timePerProgressUnit );
        // 更新预估结束时间
        endDate = endDate.plusSeconds(secondsToAdd);
        // 转换为Date
        return RimProcessPlugin.convertToLocalDate(endDate);
    }

    /**
     * Interprets the local date-time in the JVM's default time zone, the same zone new Date() is
     * formatted in elsewhere in this class.
     */
    public static Date convertToLocalDate(LocalDateTime localDateTime) {
        // 获取系统默认时区
        ZoneId zoneId = ZoneId.systemDefault();
        // 将 LocalDateTime 转换为 Instant
        Instant instant = localDateTime.atZone(zoneId).toInstant();
        // 将 Instant 转换为 Date（时间戳）
        Date date = Date.from(instant);
        return date;
    }

    /**
     * Uses only the first batch number in the JSON array and sets "progressStopFlag"+batchNo to
     * "1" with 60 passed as its lifetime, only when no value is present yet. A blank string or
     * empty array does nothing.
     */
    public void stopRimTaskByBatchNo(String batchNoListStrAdd){
        if(StringUtils.isNotBlank(batchNoListStrAdd)){
            JSONArray jsonArrayAdd = JSONArray.parseArray(batchNoListStrAdd);
            if(CollectionUtils.isNotEmpty(jsonArrayAdd)){
                String batchNo = jsonArrayAdd.getString(0);
                // 是否已存在当前取消信息
                CacheHelper.get("progressStopFlag"+batchNo);
                if(StringUtils.isBlank(CacheHelper.get("progressStopFlag"+batchNo))){
                    CacheHelper.put("progressStopFlag"+batchNo,"1",60);
                }
            }
        }
    }

    /**
     * Closing the page by any route requests a stop of the running task first.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String batchNoListStr = this.getView().getPageCache().get("batchNolist");
        // 取消勾选任务
        this.stopRimTaskByBatchNo(batchNoListStr);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();

        // Every click, including view log, requests the stop before the key is checked.
        String batchNoListStr = this.getView().getPageCache().get("batchNolist");
        this.stopRimTaskByBatchNo(batchNoListStr);
        if(StringUtils.equals(VIEW_LOG,control.getKey())){
            showlogPage(control.getKey());
        }
    }

    /**
     * 返回日志查看参数给父页面并关闭页面
     */
    private void showlogPage(String itemKey){
        // 获取批次号
        String batchNoListStr = this.getView().getPageCache().get("batchNolist");
        // 移除批次号缓存
        this.getView().getPageCache().remove("batchNolist");
        // batchNolist is removed from the cache before this check. When present, {viewLog:"1",
        // itemKey, batchNolist} goes to the parent and the cached settings are cleared; the page
        // closes in either case.
        if(StringUtils.isNotBlank(batchNoListStr)){
            JSONArray jsonArray = JSON.parseArray(batchNoListStr);
            JSONObject resultObject=new JSONObject();
            resultObject.put("viewLog", "1");
            resultObject.put("itemKey", itemKey);
            resultObject.put("batchNolist", jsonArray);
            // 将数据返回给父页面
            this.getView().returnDataToParent(resultObject);
            this.removeCache();
        }
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any child form closing sets "stopFlag" in the page cache; no method in this class reads
        // it.
        this.getView().getPageCache().put("stopFlag", "1");
    }
}
