/*
 * Form plugin for a deduction configuration bill. The user builds an invoice filter in a filter
 * grid, and the filter is kept as JSON text in the custom_config_tag field. On a new bill it
 * generates a number and writes a default filter. Before binding it defines the grid's selectable
 * columns from a hand-built entity, and after binding it parses the stored text back into the
 * grid. The toolbar item and the reset button both restore the default filter, dates and
 * identities, then refresh the grid. On save the grid's current condition is serialized into the
 * field, so the text field, not the grid, carries the configuration.
 */
package kd.imc.rim.formplugin.deduction;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;

import org.apache.commons.compress.utils.Lists;

public class DeductConfigPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(DeductConfigPlugin.class);
    /**
     * Key of the filter grid control; iniFilterGrid uses the same literal.
     */
    private static final String FILTERGRIDAP = "filtergridap";
    /**
     * Field holding the serialized FilterCondition; it is read by setFilterGrid and written by
     * initSetFilter and saveFilterToText.
     */
    private static final String KEY_FILTER = "custom_config_tag";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items reach itemClick, while the separate bar_reset button needs its own click
        // listener to reach click().
        addItemClickListeners("tbmain");
        Button buttonap = this.getView().getControl("bar_reset");
        buttonap.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 赋编号
        initNumber();
        // Writing the default filter text here lets afterBindData load it into the grid for a new
        // bill.
        initSetFilter();
    }

    @Override
    public void beforeBindData(EventObject e) {
        //初始化条件控件分录字段属性
        iniFilterGrid();
        // Columns are defined before binding because setFilterGrid, run in afterBindData, applies
        // a condition whose field names must match these columns.
        super.beforeBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The toolbar item key is "barreset" (no underscore) and the button key is "bar_reset", so
        // each handler covers one entry point with the same reset steps.
        if ("barreset".equals(evt.getItemKey())) {
            //默认条件
            initSetFilter();
            this.getModel().setValue("air_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("train_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("air_person_identity", "1");
            this.getModel().setValue("train_person_identity", "1");
            //刷新控件
            setFilterGrid();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //刷新条件控件
        setFilterGrid();
        super.afterBindData(e);
    }

    private void setFilterGrid() {
        // A null or whitespace-only value leaves the grid as it is; otherwise the JSON is parsed
        // into a FilterCondition and pushed into the grid.
        Object filterObj = getModel().getValue("custom_config_tag");
        FilterCondition filterCondition = null;
        if (!StringUtils.isBlank(filterObj)) {

            filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);

        }
        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill gets a fresh number instead of keeping the source's; the filter text is
        // copied unchanged.
        super.afterCopyData(e);
        //生成编号
        initNumber();
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("bar_reset".equals(control.getKey())) {
            //默认条件
            initSetFilter();
            this.getModel().setValue("air_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("train_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("air_person_identity", "1");
            this.getModel().setValue("train_person_identity", "1");
            //刷新控件
            setFilterGrid();
        }
    }

    /**
     * 赋编号
     */
    private void initNumber() {
        String date = DateUtils.formatDate(new Date(), "yyyyMMdd");
        // nextInt(99) gives 0 to 98, so the suffix runs from "00" to "98"; for example 7 becomes
        // "07" and the number is "FPY" + eight-digit day + "07".
        String random = String.format("%02d", new SecureRandom().nextInt(99));
        String number = "FPY" + date + random;
        this.getModel().setValue("number", number);
    }

    /**
     * 初始化条件控件
     */
    private void initSetFilter() {
        // Default condition of six rows: one on invoice_date, four on items.goods_name wrapped in
        // a bracket that opens on the first row and closes on the fifth, and one on
        // special_type_mark. Each compare id used here passes removeSomeTypes for its field.
        String filter = "{\"filterRow\":[{\"id\":\"2C7TJVLNV67G\",\"leftBracket\":\"(\",\"compareType\":\"65\",\"fieldName\":\"invoice_date\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5J7\",\"value\":\"2019-04-01\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV67H\",\"leftBracket\":\"\",\"compareType\":\"60\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5J8\",\"value\":\"*运输服务\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV67I\",\"leftBracket\":\"\",\"compareType\":\"59\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5J9\",\"value\":\"客运\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV67J\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJVLNV5J=\",\"value\":\"国际\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV67K\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\")\",\"logic\":\"1\",\"value\":[{\"id\":\"2C7TJVLNV5JA\",\"value\":\"港澳台\"}],\"baseDataIds\":[]},{\"id\":\"2C7TJVLNV11K\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"special_type_mark\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2C7TJV12V5JA\",\"value\":\"12\"}],\"baseDataIds\":[]}],\"forList\":false}";
        getModel().setValue(KEY_FILTER, filter);
    }

    private void iniFilterGrid() {
        FilterGrid filterGrid = getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // Rows left in the grid state are dropped; the stored condition is applied again later by
        // setFilterGrid.
        filterCondition.getFilterRow().clear();
        // A transient entity type is built in code, not loaded from metadata, only to describe the
        // four filterable fields of rim_inv_ordinary.
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAppId("rim");
        mainEntity.setMainOrg("org");
        mainEntity.setExtendName("rim_inv_ordinary");

        mainEntity.setFromDatabase(BusinessDataServiceHelper.newDynamicObject("rim_inv_ordinary"));
        mainEntity.setDBRouteKey("taxc");
        DateProp dateProp = new DateProp();
        dateProp.setName("invoice_date");
        dateProp.setDisplayName(new LocaleString(ResManager.loadKDString("开票日期", "DeductConfigPlugin_0", "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(dateProp);
        TextProp textProp = new TextProp();
        // The dotted name matches the field path used in the default filter JSON.
        textProp.setName("items.goods_name");
        textProp.setDisplayName(new LocaleString(ResManager.loadKDString("商品名称", "DeductConfigPlugin_1", "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(textProp);
        TextProp textProp1 = new TextProp();
        textProp1.setName("saler_name");
        textProp1.setDisplayName(new LocaleString(ResManager.loadKDString("销方名称", "DeductConfigPlugin_2", "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(textProp1);
        ComboProp specialMark = new ComboProp();
        specialMark.setName("special_type_mark");
        specialMark.setDisplayName(new LocaleString(ResManager.loadKDString("特定业务类型", "DeductConfigPlugin_3", "imc-rim-formplugin", new Object[0])));
        // One combo option per SpecialTypeMarkEnum constant, with its code as value and its name
        // as label.
        List<ValueMapItem> combos = Lists.newArrayList();
        for (SpecialTypeMarkEnum stme : SpecialTypeMarkEnum.values()) {
            ValueMapItem item = new ValueMapItem();
            item.setValue(stme.getCode());
            item.setName(new LocaleString(stme.getName()));
            combos.add(item);
        }
        specialMark.setComboItems(combos);
        mainEntity.addProperty(specialMark);
        DataEntityPropertyCollection mainPros = mainEntity.getProperties();
        List<Map<String, Object>> filterColumns = new ArrayList<>(8);
        for (IDataEntityProperty property : mainPros) {
            // The cast relies on each of the four properties added above being a field handle.
            IFieldHandle handle = (IFieldHandle) property;
            FilterField filterField = handle.createFilterField(mainEntity, property.getName());
            Map<String, Object> filterColumn = filterField.createFilterColumn(true);
            if (filterColumn != null) {
                List<CompareTypeDto> compareTypes = (List) filterColumn.get("compareTypes");
                // Compare types are pruned per field; if pruning leaves nothing, the column keeps
                // its original list.
                List<CompareTypeDto> finalCompareTypes = this.removeSomeTypes(property.getName(), compareTypes);
                if (!CollectionUtils.isEmpty(finalCompareTypes)) {
                    filterColumn.put("compareTypes", finalCompareTypes);
                }
            }

            // One column entry is added per property, in the order they were added to the entity.
            filterColumns.add(filterColumn);
        }

        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber("rim_inv_ordinary");
    }

    /**
     * 去掉不支持的比较方式，非开票日期字段另外去掉 21、36、19、65
     */
    private List<CompareTypeDto> removeSomeTypes(String propertyName, List<CompareTypeDto> compareTypes) {
        // Because && binds tighter than ||, ids 21, 36, 19 and 65 are removed only for fields
        // other than invoice_date. Any id containing '-' and ids 25, 73, 8, 26, 79 and 69 are
        // removed for every field. For example, "65" stays on invoice_date but is removed for
        // saler_name.
        List<CompareTypeDto> finalCollect = new ArrayList<>(16);
        for (CompareTypeDto dto : compareTypes) {
            String id = dto.getId();
            if (id.indexOf('-') >= 0 || "25".equals(id) || "73".equals(id) || "8".equals(id) || "26".equals(id)
                    || "79".equals(id) || "69".equals(id) || !"invoice_date".equals(propertyName)
                    && ("21".equals(id) || "36".equals(id) || "19".equals(id) || "65".equals(id))) {
                continue;
            }
            finalCollect.add(dto);
        }
        return finalCollect;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        FormOperate oprate = (FormOperate) evt.getSource();
        String operationKey = oprate.getOperateKey();
        // Only the save operation (case-insensitive) syncs the grid, and it does so before super
        // so the saved data holds the grid's latest condition.
        if (StringUtils.equalsIgnoreCase("save", operationKey)) {
            FilterCondition filterCondition = getFilter();
            saveFilterToText(filterCondition);
        }
        super.beforeDoOperation(evt);
    }

    /**
     * 从filterGrid控件中获取用户设置的筛选配置
     */
    private FilterCondition getFilter() {
        FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // Returns the state's own condition object as the grid currently holds it.
        FilterCondition condition = filterGridState.getFilterCondition();
        return condition;
    }

    /**
     * 将配置序列化后写入 custom_config_tag 字段
     */
    private String saveFilterToText(FilterCondition filterCondition) {
        // A null condition writes null into the field, which setFilterGrid then treats as blank on
        // the next load.
        String filter = null;
        if (filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        getModel().setValue(KEY_FILTER, filter);
        return filter;
    }
}
