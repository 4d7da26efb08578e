/*
 * Builds the list configuration for a query type and an invoice type. getListConfig reads a JSON
 * config, trying the combined key before the invoice type alone, and parses it into a ListConfig.
 * When nothing usable is found it falls back to a built-in column set per invoice type, then hands
 * the result to the extension service, whose answer is returned. getListColumn turns a ListConfig
 * into display columns. Built-in columns use keys prefixed with ref_ that point at the field of
 * the same name in the invoice table.
 */
package kd.imc.rim.common.invoice.query.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票列表配置：按查询类型和发票类型取配置（配置组 rim_list_config，key 为 "查询类型_发票类型" 或发票类型），
 * 未配置时按发票类型给出分表中的票种字段列；结果交由扩展服务调整。
 * <p>
 * 配置格式：{"columns":[{"key","caption","refField","displayFormatString","decimal","encrypt"}],
 * "filterColumns":[{"fieldName","type","multi"}]}
 */
public class ListConfigUtil {

    private static final Log logger = LogFactory.getLog(ListConfigUtil.class);

    private static final String CONFIG_TYPE = "rim_list_config";

    /**
     * 列标识前缀，避免与列表自身字段重名
     */
    private static final String REF_PREFIX = "ref_";

    public static ListConfig getListConfig(String queryType, String invoiceType) {
        // For example, queryType "personal" and invoiceType "9" try the key "personal_9" first and
        // fall back to "9" only when that is empty.
        String configStr = RimConfigUtils.getConfig(CONFIG_TYPE, queryType + "_" + invoiceType);
        if (StringUtils.isEmpty(configStr)) {
            configStr = RimConfigUtils.getConfig(CONFIG_TYPE, invoiceType);
        }
        ListConfig listConfig = null;
        if (StringUtils.isNotEmpty(configStr)) {
            try {
                // Malformed JSON throws inside this block, is logged with the raw text, and leaves
                // listConfig null so the default is used.
                listConfig = parseConfig(JSONObject.parseObject(configStr));
            } catch (Exception e) {
                logger.error("发票列表配置有误：" + configStr, e);
            }
        }
        if (listConfig == null) {
            // Reached both when no config exists and when parsing failed.
            listConfig = getDefaultConfig(invoiceType);
        }
        // Whatever the extension service returns for this config is the result.
        return EkServiceFactory.getInvoiceQueryEkService().getListConfig(queryType, invoiceType, listConfig);
    }

    /**
     * 配置的列转换为列表列
     */
    public static List<IListColumn> getListColumn(ListConfig listConfig) {
        // A null config gives an empty list rather than an error.
        List<IListColumn> columns = new ArrayList<>(8);
        if (listConfig == null) {
            return columns;
        }
        for (ColumnConfig columnConfig : listConfig.getListColumn()) {
            // Amount columns become DecimalListColumn and all others plain ListColumn. refField,
            // format and encrypt are not applied here and stay available through the ListConfig.
            AbstractListColumn column = columnConfig.isDecimal() ? new DecimalListColumn() : new ListColumn();
            column.setKey(columnConfig.getKey());
            // The key doubles as the list field key, so each column reads the list field named by
            // its key, such as ref_train_num.
            column.setListFieldKey(columnConfig.getKey());
            column.setCaption(new LocaleString(columnConfig.getCaption()));
            columns.add(column);
        }
        return columns;
    }

    private static ListConfig parseConfig(JSONObject config) {
        ListConfig listConfig = new ListConfig();
        JSONArray columns = config.getJSONArray("columns");
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                JSONObject columnJson = columns.getJSONObject(i);
                ColumnConfig column = new ColumnConfig();
                column.setKey(columnJson.getString("key"));
                // A missing caption becomes an empty string, so the LocaleString built later never
                // wraps null.
                column.setCaption(StringUtils.defaultString(columnJson.getString("caption")));
                // refField is taken as written, and unlike the default columns no ref_ prefix is
                // added to the key.
                column.setRefField(columnJson.getString("refField"));
                column.setDisplayFormatString(columnJson.getString("displayFormatString"));
                // getBooleanValue yields false for an absent key, so decimal and encrypt default
                // to off.
                column.setDecimal(columnJson.getBooleanValue("decimal"));
                column.setEncrypt(columnJson.getBooleanValue("encrypt"));
                listConfig.addColumn(column);
            }
        }
        JSONArray filterColumns = config.getJSONArray("filterColumns");
        if (filterColumns != null) {
            for (int i = 0; i < filterColumns.size(); i++) {
                JSONObject filterJson = filterColumns.getJSONObject(i);
                CommonFilterColumn filterColumn = new CommonFilterColumn();
                filterColumn.setFieldName(filterJson.getString("fieldName"));
                filterColumn.setType(filterJson.getString("type"));
                // fieldName and type are copied as given; multi is false when absent.
                filterColumn.setMulti(filterJson.getBooleanValue("multi"));
                listConfig.addFilterColumn(filterColumn);
            }
        }
        // A config with no columns or filterColumns arrays still comes back non-null with empty
        // lists, so it counts as found and the default is not used.
        return listConfig;
    }

    /**
     * 默认配置：单一票种的列表附加该票种特有的字段
     */
    private static ListConfig getDefaultConfig(String invoiceTypeStr) {
        ListConfig listConfig = new ListConfig();
        // Only a single numeric type code gets defaults; null, empty, or a list such as "1,2"
        // fails isNumeric and yields an empty config.
        if (!StringUtils.isNumeric(invoiceTypeStr)) {
            return listConfig;
        }
        Long invoiceType = Long.valueOf(invoiceTypeStr);
        String[][] fields;
        // Each row holds a table field and its caption; a third element of any value marks the
        // column as masked.
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            fields = new String[][]{
                    {"train_num", ResManager.loadKDString("车次", "ListConfigUtil_1", "imc-rim-common", new Object[0])},
                    {"station_get_on", ResManager.loadKDString("出发站", "ListConfigUtil_2", "imc-rim-common", new Object[0])},
                    {"station_get_off", ResManager.loadKDString("到达站", "ListConfigUtil_3", "imc-rim-common", new Object[0])},
                    {"seat_grade", ResManager.loadKDString("席别", "ListConfigUtil_4", "imc-rim-common", new Object[0])},
                    {"passenger_name", ResManager.loadKDString("乘车人", "ListConfigUtil_5", "imc-rim-common", new Object[0])},
                    {"customer_id_no", ResManager.loadKDString("身份证号", "ListConfigUtil_6", "imc-rim-common", new Object[0]), "encrypt"}};
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            // The electronic train ticket uses the same captions as the paper one, but its own
            // field names for stations, seat and identity number.
            fields = new String[][]{
                    {"train_num", ResManager.loadKDString("车次", "ListConfigUtil_1", "imc-rim-common", new Object[0])},
                    {"departure_station", ResManager.loadKDString("出发站", "ListConfigUtil_2", "imc-rim-common", new Object[0])},
                    {"destination_station", ResManager.loadKDString("到达站", "ListConfigUtil_3", "imc-rim-common", new Object[0])},
                    {"seat_level", ResManager.loadKDString("席别", "ListConfigUtil_4", "imc-rim-common", new Object[0])},
                    {"passenger_name", ResManager.loadKDString("乘车人", "ListConfigUtil_5", "imc-rim-common", new Object[0])},
                    {"id_number", ResManager.loadKDString("身份证号", "ListConfigUtil_6", "imc-rim-common", new Object[0]), "encrypt"}};
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            fields = new String[][]{
                    {"place_of_departure", ResManager.loadKDString("出发地", "ListConfigUtil_7", "imc-rim-common", new Object[0])},
                    {"destination", ResManager.loadKDString("目的地", "ListConfigUtil_8", "imc-rim-common", new Object[0])},
                    {"flight_num", ResManager.loadKDString("航班号", "ListConfigUtil_9", "imc-rim-common", new Object[0])},
                    {"seat_grade", ResManager.loadKDString("座位等级", "ListConfigUtil_10", "imc-rim-common", new Object[0])},
                    {"customer_name", ResManager.loadKDString("乘机人", "ListConfigUtil_11", "imc-rim-common", new Object[0])},
                    {"customer_id_no", ResManager.loadKDString("身份证号", "ListConfigUtil_6", "imc-rim-common", new Object[0]), "encrypt"}};
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            // This differs from the paper air itinerary only in the identity-number field.
            fields = new String[][]{
                    {"place_of_departure", ResManager.loadKDString("出发地", "ListConfigUtil_7", "imc-rim-common", new Object[0])},
                    {"destination", ResManager.loadKDString("目的地", "ListConfigUtil_8", "imc-rim-common", new Object[0])},
                    {"flight_num", ResManager.loadKDString("航班号", "ListConfigUtil_9", "imc-rim-common", new Object[0])},
                    {"seat_grade", ResManager.loadKDString("座位等级", "ListConfigUtil_10", "imc-rim-common", new Object[0])},
                    {"customer_name", ResManager.loadKDString("乘机人", "ListConfigUtil_11", "imc-rim-common", new Object[0])},
                    {"customer_identity_num", ResManager.loadKDString("身份证号", "ListConfigUtil_6", "imc-rim-common", new Object[0]), "encrypt"}};
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            // These reuse the station fields of the paper train ticket, captioned as origin,
            // destination and passenger.
            fields = new String[][]{
                    {"station_get_on", ResManager.loadKDString("出发地", "ListConfigUtil_7", "imc-rim-common", new Object[0])},
                    {"station_get_off", ResManager.loadKDString("到达地", "ListConfigUtil_12", "imc-rim-common", new Object[0])},
                    {"passenger_name", ResManager.loadKDString("乘客", "ListConfigUtil_13", "imc-rim-common", new Object[0])},
                    {"customer_id_no", ResManager.loadKDString("身份证号", "ListConfigUtil_6", "imc-rim-common", new Object[0]), "encrypt"}};
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            // No taxi column is masked.
            fields = new String[][]{
                    {"time_get_on", ResManager.loadKDString("上车时间", "ListConfigUtil_14", "imc-rim-common", new Object[0])},
                    {"time_get_off", ResManager.loadKDString("下车时间", "ListConfigUtil_15", "imc-rim-common", new Object[0])},
                    {"mileage", ResManager.loadKDString("里程", "ListConfigUtil_16", "imc-rim-common", new Object[0])},
                    {"place", ResManager.loadKDString("所在地", "ListConfigUtil_17", "imc-rim-common", new Object[0])}};
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
            // Both the buyer's and the seller's certificate numbers are masked.
            fields = new String[][]{
                    {"license_plate_number", ResManager.loadKDString("车牌号", "ListConfigUtil_18", "imc-rim-common", new Object[0])},
                    {"vehicle_type", ResManager.loadKDString("车辆类型", "ListConfigUtil_19", "imc-rim-common", new Object[0])},
                    {"buyer_id_no", ResManager.loadKDString("买方证件号", "ListConfigUtil_20", "imc-rim-common", new Object[0]), "encrypt"},
                    {"saler_id_no", ResManager.loadKDString("卖方证件号", "ListConfigUtil_21", "imc-rim-common", new Object[0]), "encrypt"}};
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)) {
            fields = new String[][]{
                    {"vehicle_type", ResManager.loadKDString("车辆类型", "ListConfigUtil_19", "imc-rim-common", new Object[0])},
                    {"brand_model", ResManager.loadKDString("厂牌型号", "ListConfigUtil_22", "imc-rim-common", new Object[0])},
                    {"engine_num", ResManager.loadKDString("发动机号码", "ListConfigUtil_23", "imc-rim-common", new Object[0])}};
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            fields = new String[][]{
                    {"custom_declaration_no", ResManager.loadKDString("缴款书号码", "ListConfigUtil_24", "imc-rim-common", new Object[0])},
                    {"dept_name", ResManager.loadKDString("缴款单位", "ListConfigUtil_25", "imc-rim-common", new Object[0])}};
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            fields = new String[][]{
                    {"entrance", ResManager.loadKDString("入口", "ListConfigUtil_26", "imc-rim-common", new Object[0])},
                    {"exit", ResManager.loadKDString("出口", "ListConfigUtil_27", "imc-rim-common", new Object[0])},
                    {"place", ResManager.loadKDString("所在地", "ListConfigUtil_17", "imc-rim-common", new Object[0])}};
        } else {
            // Any other invoice type gets an empty config, so no extra columns are added.
            return listConfig;
        }
        for (String[] field : fields) {
            ColumnConfig column = new ColumnConfig();
            // For example, the row for train_num gives key ref_train_num and refField train_num;
            // the prefix keeps the key apart from the list's own field of the same name.
            column.setKey(REF_PREFIX + field[0]);
            column.setCaption(field[1]);
            column.setRefField(field[0]);
            // Any row longer than two elements is masked, and addColumn then records keys such as
            // ref_customer_id_no in the masked set.
            column.setEncrypt(field.length > 2);
            listConfig.addColumn(column);
        }
        return listConfig;
    }
}
