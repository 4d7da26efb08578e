/*
 * Opens a list with blank filter defaults when the caller passes the custom parameter goupanddown
 * set to "1". Otherwise the filter columns keep their defaults.
 */
package kd.imc.rim.common.plugin;

import java.util.Map;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 上下查打开列表时清空过滤条件的默认值
 **/
public class PreviewGoFilterIniPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(PreviewGoFilterIniPlugin.class);

    /**
     * The empty body adds no extra filter conditions.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs event){
        log.info("上下查清空过滤条件filterContainerInit");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A null parameter map, or any value other than the exact string "1", leaves the defaults
        // in place.
        if(customParams!=null && "1".equals(customParams.get("goupanddown"))) {
            log.info("上下查清空过滤条件");
            event.getCommonFilterColumns().forEach(s->s.setDefaultValue(""));
            event.getSchemeFilterColumns().forEach(s->s.setDefaultValue(""));
        }
    }


}
