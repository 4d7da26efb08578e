package kd.imc.rim.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormViewHost;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

class PreviewGoFilterIniPluginTest {

    private static String defaultAfterInit(String goUpAndDown) {
        FormView view = FormViewHost.openList("rim_invoice", Collections.singletonMap("goupanddown", goUpAndDown));
        FilterColumn column = new CommonFilterColumn();
        column.setDefaultValue("2026-01-01");
        List<FilterColumn> common = new ArrayList<>(Collections.singletonList(column));
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof PreviewGoFilterIniPlugin) {
                ((PreviewGoFilterIniPlugin) plugin).filterContainerInit(new FilterContainerInitArgs(view, common, new ArrayList<>()));
            }
        }
        return column.getDefaultValue();
    }

    @Test
    void clearsTheDefaultFiltersOnlyForUpAndDownLookups() {
        assertEquals("", defaultAfterInit("1"));
        assertEquals("2026-01-01", defaultAfterInit("0"));
    }
}
