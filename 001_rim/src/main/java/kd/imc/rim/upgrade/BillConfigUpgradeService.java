/*
 * Copies bill settings from t_rim_expense_type into t_rim_fpzs_config and t_rim_fpzs_config_entry
 * during an upgrade, one header row and one linked entry row per bill number. It first reads the
 * entry table to learn which bill numbers already exist and which sequence to continue from. It
 * then reads the old table, skips numbers already present, and maps each remaining row to a JSON
 * object. Those objects become PC and mobile feature JSON, and both tables are filled by batch
 * inserts, headers before entries. A rerun adds nothing for numbers already in the entry table.
 */
package kd.imc.rim.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * @description: 单据配置升级添加新增单据类
 */
public class BillConfigUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade bill config");


        //开始记录时间
        long startTime = System.currentTimeMillis();
        //已经存在的单据不用重复添加
        Set<String> newConfigNumberSet = new HashSet<>(8);
        String newConfigSql = "select fbill_number, fseq from t_rim_fpzs_config_entry";
        //单据配置的排序号
        Integer[] seq = {0};

        // seq is a one-element array so the anonymous handler can write to it. After the loop it
        // holds the fseq of the last row the query returned, or 0 when the entry table is empty.
        DB.query(DBRoute.of("taxc"), newConfigSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    String configNumber = resultSet.getString(1);
                    seq[0] = resultSet.getInt(2);
                    newConfigNumberSet.add(configNumber);
                }
                return null;
            }
        });

        JSONArray oldConfigArray = new JSONArray();
        //已经添加的单据跳过
        Set<String> oldConfigNumberSet = new HashSet<>(8);
        String oldConfigSql = "select fnumber,fname,foperate_upload,foperate_scanner,foperate_qrcode,foperate_qrcode_type,foperate_enter," +
                "foperate_san_gun,foperate_company_invoice,foperate_person_invoice,foperate_excel_import,foperate_attach_upload,foperate_attach_scanner," +
                "foperate_attach_qrcode,foperate_att_qrcode_type from t_rim_expense_type";

        // Each expense-type row becomes a JSON object unless its number is already in the entry
        // table or appeared earlier in this same query. Duplicate numbers in the old table
        // therefore yield a single config.
        DB.query(DBRoute.of("taxc"), oldConfigSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    String configNumber = resultSet.getString(1);
                    //老的单据配置和新的单据配置都做判断，都不存在的时候才添加
                    if(oldConfigNumberSet.contains(configNumber) || newConfigNumberSet.contains(configNumber)) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("number", resultSet.getString(1));
                    jsonObject.put("name", resultSet.getString(2));
                    jsonObject.put("operate_upload", resultSet.getString(3));
                    jsonObject.put("operate_scanner", resultSet.getString(4));
                    jsonObject.put("operate_qrcode", resultSet.getString(5));
                    String oldOperateType = resultSet.getString(6);
                    // The old QR code type is mapped to the new code: "weixin" becomes "2", and
                    // any other value, including null, becomes "1".
                    if("weixin".equals(oldOperateType)) {
                        jsonObject.put("operate_qrcode_type", "2");
                    } else {
                        jsonObject.put("operate_qrcode_type", "1");
                    }
                    jsonObject.put("operate_enter", resultSet.getString(7));
                    jsonObject.put("operate_san_gun", resultSet.getString(8));
                    jsonObject.put("operate_company_invoice", resultSet.getString(9));
                    jsonObject.put("operate_person_invoice", resultSet.getString(10));
                    jsonObject.put("operate_excel_import", resultSet.getString(11));
                    jsonObject.put("operate_attach_upload", resultSet.getString(12));
                    jsonObject.put("operate_attach_scanner", resultSet.getString(13));
                    jsonObject.put("operate_attach_qrcode", resultSet.getString(14));
                    jsonObject.put("operate_att_qrcode_type", resultSet.getString(15));

                    oldConfigNumberSet.add(configNumber);
                    oldConfigArray.add(jsonObject);
                }
                return null;
            }
        });
        // With nothing to migrate the method returns here, before the user id is read, so no
        // insert runs.
        if(oldConfigArray.size() <= 0) {
            result.setLog("upgrade bill config - configArray is null");
            return result;
        }
        // The current user's id becomes fcreater on every header row; Long.parseLong throws if the
        // request context holds a non-numeric id.
        Long user = Long.parseLong(RequestContext.get().getUserId());
        if (!CollectionUtils.isEmpty(oldConfigArray)) {
            List<Object[]> configParam = new ArrayList<>(oldConfigArray.size());
            List<Object[]> configEntryParam = new ArrayList<>(oldConfigArray.size());
            String fpzsConfigSql = "insert into t_rim_fpzs_config(fid, fschema_number, fschema_name, fsuitable_bill_types, fqrcode_type, "
                    + "fcreatedate, fmodifydate, fcreater, fstatus, fpc_config_tag, fmobile_config_tag) "
                    + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            String fpzsConfigEntrySql = "insert into t_rim_fpzs_config_entry(fid, fentryid, fseq, fbill_number, fbill_name) "
                    + "values(?, ?, ?, ?, ?)";

            // Entries continue numbering after the existing sequence: if the last fseq read was 5
            // and two bills are added, they get fseq 6 and 7.
            int seqNum = seq[0];
            for (int i = 0; i < oldConfigArray.size(); i ++) {

                JSONObject config = oldConfigArray.getJSONObject(i);
                if(config == null) {
                    continue;
                }
                seqNum = seqNum + 1;

                // The same random id is used as the header fid and as the entry fid, which is what
                // links each entry row to its header.
                Long id = Long.parseLong(UUID.getRandomNum(19));
                String number = config.getString("number");
                if ("fpqs".equals(number) || "adqs".equals(number) || "fpzs".equals(number)) {
                    //新增单据排除发票列表，累计抵扣，单据展示的单据编码
                    continue;
                }

                //第一步 添加旧单据配置主数据record
                String name = config.getString("name");
                // Every migrated header gets fsuitable_bill_types "0" and keeps the QR code type
                // mapped while reading.
                String suitableType = "0";
                String qrcodeType = config.getString("operate_qrcode_type");
                // 适用PC端功能
                JSONObject pcConfig = new JSONObject();
                // PC features copy the old operation flags as stored, while the four pc_* section
                // switches are always set to "1".
                pcConfig.put("operate_upload", config.getString("operate_upload"));
                pcConfig.put("operate_qrcode", config.getString("operate_qrcode"));
                pcConfig.put("operate_enter", config.getString("operate_enter"));
                pcConfig.put("operate_scanner", config.getString("operate_scanner"));
                pcConfig.put("operate_san_gun", config.getString("operate_san_gun"));
                pcConfig.put("operate_company_invoice", config.getString("operate_company_invoice"));
                pcConfig.put("operate_person_invoice", config.getString("operate_person_invoice"));
                pcConfig.put("operate_excel_import", config.getString("operate_excel_import"));
                //添加附件
                pcConfig.put("operate_attach_qrcode", config.getString("operate_attach_qrcode"));
                pcConfig.put("operate_attach_upload", config.getString("operate_attach_upload"));
                pcConfig.put("operate_attach_scanner", config.getString("operate_attach_scanner"));
                pcConfig.put("pc_invoice", "1");
                pcConfig.put("pc_oversea", "1");
                pcConfig.put("pc_contract", "1");
                pcConfig.put("pc_attach", "1");

                // 适用移动端功能
                JSONObject mobileConfig = new JSONObject();
                // The mobile capture switches come from the rim_fpzs settings, not from the old
                // row. Each of scan, email, hand and message is "1" only when its setting is
                // exactly "1", and "0" otherwise, including when the key is absent.
                Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
                String sacnConfig = fpzsConfig.get("scan");
                String scan = "0";
                if("1".equals(sacnConfig)) {
                    scan = "1";
                }
                String emailConfig = fpzsConfig.get("email");
                String email = "0";
                if("1".equals(emailConfig)) {
                    email = "1";
                }
                String handConfig = fpzsConfig.get("hand");
                String hand = "0";
                if("1".equals(handConfig)) {
                    hand = "1";
                }
                String message = "0";
                String messageConfig = fpzsConfig.get("message");
                if("1".equals(messageConfig)) {
                    message = "1";
                }

                // Mobile camera capture for invoices and attachments mirrors the old upload flags,
                // while the pockets and the three mobile_* sections are fixed at "1".
                mobileConfig.put("mob_invoice_camera", config.getString("operate_upload"));
                mobileConfig.put("mob_invoice_scan_qrcode", scan);
                mobileConfig.put("mob_invoice_hand_add", hand);
                mobileConfig.put("mob_invoice_message", message);
                mobileConfig.put("mob_invoice_email", email);
                mobileConfig.put("mob_invoice_pocket", "1");

                //检查附件相机
                mobileConfig.put("mob_attach_camera", config.getString("operate_attach_upload"));
                mobileConfig.put("mob_attach_pocket", "1");

                mobileConfig.put("mobile_invoice", "1");
                mobileConfig.put("mobile_attach", "1");
                mobileConfig.put("mobile_oversea", "1");

                // The values follow the column order of the insert: creation and modification
                // dates are both now, fstatus is 1, and the two feature objects are stored as JSON
                // text.
                Object[] configParamArray = {id, number, name, suitableType, qrcodeType, new Date(), new Date(),
                        user, 1, pcConfig.toJSONString(), mobileConfig.toJSONString()};
                configParam.add(configParamArray);

                //第二步 添加旧单据配置分录，取原来的number
                Long entryId = Long.parseLong(UUID.getRandomNum(19));
                // The entry row carries the old bill number and name unchanged, together with the
                // next sequence number.
                Object[] configParamEntryArray = {id, entryId, seqNum, number, name};
                configEntryParam.add(configParamEntryArray);
            }

            // Headers are inserted before entries. Each batch is skipped when its list is empty,
            // which happens when every remaining number was excluded.
            if (configParam.size() > 0) {
                DB.executeBatch(DBRoute.of("taxc"), fpzsConfigSql, configParam);
            }
            if (configEntryParam.size() > 0) {
                DB.executeBatch(DBRoute.of("taxc"), fpzsConfigEntrySql, configEntryParam);
            }
        }
        long endQIdTime = System.currentTimeMillis();
        // The log ends with the elapsed time in milliseconds.
        result.setLog("end upgrade blackList and sensitive words" + (endQIdTime - startTime));
        return result;
    }
}
