/*
 * Edits one custom verification rule in a dialog built around a filter grid whose columns come
 * from the fields of entity "rim_verify_filter". The columns are set up in beforeBindData, so
 * afterBindData can then load a saved condition into the grid when the caller passes an "index"
 * with the rule's values. On OK, click serializes the grid condition to JSON, rejects it if it is
 * too long or its brackets do not evaluate, and returns the four header values plus the JSON and
 * index to the parent view.
 */
package kd.imc.rim.formplugin.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.ScriptUtils;

/**
 * @description: 自定义认证配置
 */
public class CostomVerifyPlugin extends AbstractFormPlugin {

    private static final String FILTERGRIDAP = "filtergridap";
    private static final String BTN_OK = "btnok";

    /**
     * Upper limit on the length of the serialized condition JSON; click rejects anything longer
     * than 10000 characters.
     */
    private static int CONFIG_TEXT_MAX_LENGTH = 10000;

    /**
     * Fields whose operators removeSomeTypes narrows to COMPARE_TYPES.
     */
    private static final Set<String> CUSTOM_CONFIG_FIELDS = new HashSet<String>(Arrays.asList("items_spec_model", "items_goods_code", "seat_grade_name"));
    /**
     * Fields that also lose operator ids containing a hyphen and the null or not-null variants;
     * items_spec_model and items_goods_code appear in both sets, so both rules apply to them.
     */
    private static final Set<String> CUSTOM_CONFIG_FIELDS_1 = new HashSet<String>(Arrays.asList("special_type_mark", "ticket_changes", "business_type", "items_zerotaxrate_flag", "items_spec_model", "items_goods_code", "authenticate_flag", "tax_recorded_status"));

    /**
     * Ids of the equality, membership and like-style operators, the only ones kept for
     * CUSTOM_CONFIG_FIELDS.
     */
    private static final Set<String> COMPARE_TYPES = Stream.of(CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.LIKE, CompareTypeEnum.NOTLIKE, CompareTypeEnum.LEFTLIKE, CompareTypeEnum.RIGHTLIKE).map(CompareTypeEnum::getId).collect(Collectors.toSet());
    private final static String KEY_ = "";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_OK});

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Columns and entity number are set here, before afterBindData writes a saved condition
        // into the same grid.
        this.iniFilterGrid();

    }


    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);

        // A non-null "index" means an existing rule is being edited; the same value is passed back
        // to the parent in click.
        Object index = customParams.get("index");
        if (index != null) {
            this.getModel().setValue("custom_name", customParams.get("custom_name"));
            this.getModel().setValue("custom_level", customParams.get("custom_level"));
            this.getModel().setValue("custom_invoice_type", customParams.get("custom_invoice_type"));
            this.getModel().setValue("custom_desc", customParams.get("custom_desc"));

            // custom_config holds the JSON that click produced earlier; an empty or missing value
            // leaves the grid without rows.
            String custom_config = (String) customParams.get("custom_config");
            if (StringUtils.isNotEmpty(custom_config)) {
                FilterCondition filterCondition2 = SerializationUtils.fromJsonString(custom_config, FilterCondition.class);
                filterGrid.SetValue(filterCondition2);
            }
        }
    }

    /**
     * Copies the same four header values into the new data when editing; afterBindData sets them
     * again and also restores the filter condition.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object index = customParams.get("index");
        if (index != null) {
            this.getModel().setValue("custom_name", customParams.get("custom_name"));
            this.getModel().setValue("custom_level", customParams.get("custom_level"));
            this.getModel().setValue("custom_invoice_type", customParams.get("custom_invoice_type"));
            this.getModel().setValue("custom_desc", customParams.get("custom_desc"));
        }
    }

    /**
     * Clears any existing filter rows, then builds one column for each field-handle property of
     * rim_verify_filter except id, invoice_type_id and items_tax_rate. Each column's compareTypes
     * are replaced by the removeSomeTypes result, but only when that result is non-empty;
     * otherwise the platform's default list stays.
     */
    private void iniFilterGrid() {
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        filterCondition.getFilterRow().clear();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_verify_filter");
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();

        List<Map<String, Object>> filterColumns = new ArrayList<>(8);
        for (IDataEntityProperty property : mainPros) {
            if (property instanceof IFieldHandle) {
                IFieldHandle handle = (IFieldHandle) property;

                // 获取字段名称 key
                String propertyName = property.getName();
                if ("id".equals(propertyName) || "invoice_type_id".equals(propertyName) || "items_tax_rate".equals(propertyName)) {
                    continue;  // 排除掉id,发票种类,税率 这几个字段
                }
                FilterField filterField = handle.createFilterField(mainEntityType, property.getName());
                Map<String, Object> filterColumn = filterField.createFilterColumn(true);
                if (filterColumn != null) {
                    List<CompareTypeDto> compareTypes = (List) filterColumn.get("compareTypes");

                    List<CompareTypeDto> finalCompareTypes = this.removeSomeTypes(propertyName, compareTypes);
                    // An empty result, for example for a field matched by no rule in
                    // removeSomeTypes, keeps the column's original operator list.
                    if (!CollectionUtils.isEmpty(finalCompareTypes)) {
                        filterColumn.put("compareTypes", finalCompareTypes);
                    }
                }
                filterColumns.add(filterColumn);
            }
        }

        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber("rim_verify_filter");
    }


    /**
     * 删除不需要的条件
     *
     * @param propertyName 字段
     * @param compareTypes 原始条件
     * @return 需要的条件列表
     */
    private List<CompareTypeDto> removeSomeTypes(String propertyName, List<CompareTypeDto> compareTypes) {
        // Starts from an empty list, so a field matched by no branch returns empty and its caller
        // keeps the defaults. For example, seat_grade_name is first narrowed to the eight
        // COMPARE_TYPES, then loses LEFTLIKE and RIGHTLIKE. That leaves at most EQUAL, NOTEQUAL,
        // IN, NOTIN, LIKE and NOTLIKE.
        List<CompareTypeDto> finalCollect = new ArrayList<>();

        // Invoice code and invoice number keep every operator except the four ordering
        // comparisons.
        if ("invoice_code".equals(propertyName) || "invoice_no".equals(propertyName)) {
            finalCollect = compareTypes.stream().filter(f -> !CompareTypeEnum.GREATER.getId().equals(f.getId())
                    && !CompareTypeEnum.LESS.getId().equals(f.getId())
                    && !CompareTypeEnum.LESSOREQUAL.getId().equals(f.getId())
                    && !CompareTypeEnum.GREATEROREQUAL.getId().equals(f.getId()))
                    .collect(Collectors.toList());
        } else if (CUSTOM_CONFIG_FIELDS.contains(propertyName)) {
            finalCollect = compareTypes.stream().filter(f -> COMPARE_TYPES.contains(f.getId()))
                    .collect(Collectors.toList());
            if ("seat_grade_name".equals(propertyName)) {
                finalCollect = finalCollect.stream().filter(f -> !CompareTypeEnum.LEFTLIKE.getId().equals(f.getId())
                        && !CompareTypeEnum.RIGHTLIKE.getId().equals(f.getId()))
                        .collect(Collectors.toList());
            }
        } else if (propertyName.equals("items_tax_rate")) {
            Set<String> tmp = Stream.of(CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL).map(CompareTypeEnum::getId).collect(Collectors.toSet());
            finalCollect = compareTypes.stream().filter(f -> tmp.contains(f.getId())).collect(Collectors.toList());
        }

        if (CUSTOM_CONFIG_FIELDS_1.contains(propertyName)) {
            // If no branch above produced anything, filtering starts from the full original list
            // instead of the empty one.
            finalCollect = finalCollect.isEmpty() ? compareTypes : finalCollect;
            // An operator counts as excluded when its id contains a hyphen or equals one of the
            // four null or not-null ids.
            Function<CompareTypeDto, Boolean> isFieldCompare = f -> f.getId().contains("-") ||
                    f.getId().equals(CompareTypeEnum.ISNULL.getId()) || f.getId().equals(CompareTypeEnum.ISNOTNULL.getId())
                    || f.getId().equals(CompareTypeEnum.COMBOBOXISNOTNULL.getId()) || f.getId().equals(CompareTypeEnum.COMBOBOXISNULL.getId());
            finalCollect = finalCollect.stream()
                    .filter(f -> !isFieldCompare.apply(f)).collect(Collectors.toList());
        }
        return finalCollect;
    }


    @Override
    public void click(EventObject evt) {
        // Only BTN_OK is registered in registerListener; any other clicked control just closes the
        // view without returning data.
        Control control = (Control) evt.getSource();
        if (BTN_OK.equals(control.getKey())) {
            // 取到过滤字段对象
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            String customConfig = SerializationUtils.toJsonString(filterCondition);
            // The length check runs before the bracket check. Once the JSON is too long, the user
            // sees the same tip and the dialog stays open.
            if (customConfig.length() > CONFIG_TEXT_MAX_LENGTH) {
                this.getView().showTipNotification(ResManager.loadKDString("过滤条件配置错误，请修改", "CostomVerifyPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }
            // 检验正确性
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            // Turns the rows into a boolean expression with "true" for each condition, so only the
            // bracket and logic structure is tested. For example, a row with "(" and logic "0" and
            // a row with ")" and logic "1" give "(true&&" and then "true)||". The closing "true"
            // completes "(true&&true)||true".
            StringBuilder sb = new StringBuilder();
            for (SimpleFilterRow row : filterRowList) {
                if (StringUtils.isNotEmpty(row.getLeftBracket())) {
                    sb.append(row.getLeftBracket());
                }
                sb.append("true");
                if (StringUtils.isNotEmpty(row.getRightBracket())) {
                    sb.append(row.getRightBracket());
                }
                // Logic "0" becomes AND and every other value becomes OR. Every row appends an
                // operator, including the last one, which is why a final "true" follows the loop.
                if ("0".equals(row.getLogic())) {
                    sb.append("&&");

                } else {
                    sb.append("||");
                }
            }
            sb.append("true");
            try {
                // If evaluating the expression throws, for example on an unbalanced
                // "((true&&true)||true", the dialog shows the error tip and stays open.
                ScriptUtils.eval(sb.toString());
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("过滤条件配置错误，请修改", "CostomVerifyPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }
            Map<String, String> result = new HashMap<>(4);
            result.put("custom_name", (String) this.getModel().getValue("custom_name"));
            result.put("custom_level", (String) this.getModel().getValue("custom_level"));
            result.put("custom_invoice_type", (String) this.getModel().getValue("custom_invoice_type"));
            result.put("custom_desc", (String) this.getModel().getValue("custom_desc"));
            result.put("custom_config", customConfig);

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object index = customParams.get("index");
            // The index is returned as a string only when an existing rule was being edited; a new
            // rule's result has no "index" key.
            if (index != null) {
                result.put("index", index.toString());
            }

            this.getView().returnDataToParent(result);
            this.getView().close();

        } else {
            this.getView().close();
        }

    }

    private List<CompareType> getCompareTypes() {
        CompareTypeEnum[] typeEnum = new CompareTypeEnum[]{CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL};
        List<CompareType> list = new ArrayList<>(8);
        for (CompareTypeEnum type : typeEnum) {
            CompareType compare = new CompareType();
            compare.setId(type.getId());
            compare.setName(new LocaleString(type.name()));

            list.add(compare);
        }
        return list;
    }

}
