/*
 * Runs upgrade services against the taxc database through Launcher upgrade requests and reads the
 * resulting rows back with plain SQL. Test rows are written straight with DB.execute and are
 * marked by ids from 99101 or by names starting up99. CLEAN can therefore delete exactly those
 * rows, before and after each test, along with clearing the store. The down-config test instead
 * seeds its rows through the store and reads them with BusinessDataServiceHelper.
 */
package kd.imc.rim.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpgradeServicesTest {

    /**
     * All direct SQL here goes to the taxc route, the same dbKey that the upgrade requests name.
     */
    private static final DBRoute TAXC = DBRoute.of("taxc");

    /**
     * Deletes only test-marked rows: ids 99101 to 99103, serial numbers from UP99, names from
     * up99, the fpzs expense type, and user 99501's permissions; child tables come before their
     * parents.
     */
    private static final String[] CLEAN = {
        "delete from t_rim_invoice_a where fid between 99101 and 99103",
        "delete from t_rim_invoice where fserial_no like 'UP99%'",
        "delete from t_rim_verify where fblack_list like '%up99%' or fsensitive_word like '%up99%'",
        "delete from t_bdm_blacklist_config where fname like 'up99%'", "delete from t_bdm_sensitive_wordlist where fname like 'up99%'",
        "delete from t_rim_fpzs_config_entry where fbill_number like 'up99%'", "delete from t_rim_fpzs_config where fschema_number like 'up99%'",
        "delete from t_rim_expense_type where fnumber like 'up99%' or fnumber = 'fpzs'", "delete from t_perm_userpermdetail where fuserid = 99501"};

    /**
     * Running both before and after each test keeps a failed test's leftovers from breaking the
     * next test or staying in the database.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        DataStore.get().clear();
        for (String sql : CLEAN) {
            DB.execute(TAXC, sql);
        }
    }

    /**
     * Sends ver '1.0' with an empty iteration and sqlFileName, and returns the first step, whose
     * result carries a success flag.
     */
    private static JSONObject upgrade(String name) throws Exception {
        return Launcher.runRequest(JSON.parseObject("{upgrade:'" + name + "',ver:'1.0',iteration:'',dbKey:'taxc',sqlFileName:''}"))
                .getJSONArray("steps").getJSONObject(0);
    }

    /**
     * Returns column one of every row as strings, in row order, or an empty list for no rows; the
     * assertions compare the list's toString, such as "[a, b]".
     */
    private static List<String> column(String sql, Object... params) {
        return DB.query(TAXC, sql, params, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    @Test
    void invoiceUpgradeAddsTheInvoicesOfTheListedTypesOnce() throws Exception {
        // Three invoices of three types; 99102 already has its t_rim_invoice_a row.
        DB.execute(TAXC, "insert into t_rim_invoice(fid, fserial_no, finvoice_type) values (99101, 'UP991', 961634333825754112),"
                + " (99102, 'UP992', 961640926684439552), (99103, 'UP993', 961640097369875456)");
        DB.execute(TAXC, "insert into t_rim_invoice_a(fid) values (99102)");
        assertTrue(upgrade("InvoiceUpgradeService").getJSONObject("result").getBooleanValue("success"));
        // 99101 gains a row, 99102 keeps its single row, and 99103 gets none.
        assertEquals("[99101, 99102]", column("select fid from t_rim_invoice_a where fid between 99101 and 99103 order by fid").toString());
    }

    @Test
    void downConfigUpgradeMovesTheTaxNoIntoAnEntry() throws Exception {
        // 99201 has a tax number but no entries; 99202 already has an entry.
        Launcher.runRequest(JSON.parseObject("{store:{rim_down_init:[{id:99201,tax_no:'91320000UP99201',tax_name:'Up Co',org:99200},"
                + "{id:99202,tax_no:'X',tax_name:'Y',org:1,userorg:[{id:99203,seq:1,taxpayer_tax_no:'X'}]}]},"
                + "upgrade:'DownConfigUpgradeService',ver:'1.0',iteration:'',dbKey:'taxc',sqlFileName:''}"));
        DynamicObject init = BusinessDataServiceHelper.loadSingle(99201L, "rim_down_init");
        DynamicObject entry = init.getDynamicObjectCollection("userorg").get(0);
        // The new entry takes seq 1, org 99200, and the config's tax number and name, joined into
        // one string so a mismatch shows all four.
        assertEquals("1|99200|91320000UP99201|Up Co", entry.getInt("seq") + "|" + entry.getDynamicObject("taxpayer_org").getPkValue() + "|"
                + entry.getString("taxpayer_tax_no") + "|" + entry.getString("taxpayer_name"));
        // The converted config also gets a number starting FPYDW, while 99202, which already had
        // an entry, keeps an empty number.
        assertTrue(init.getString("number").startsWith("FPYDW"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(99202L, "rim_down_init").getString("number"));
    }

    @Test
    void blackSenseUpgradeCopiesTheWordsOfTheVerifyRules() throws Exception {
        // The first rule has one blacklisted word and two sensitive words; the second has only a
        // repeat of 'up99 word', which must not be copied twice.
        DB.execute(TAXC, "insert into t_rim_verify(fblack_list, fsensitive_word) values ('[\"up99 black\"]', '[\"up99 word\",\"up99 other\"]'),"
                + " (null, '[\"up99 word\"]')");
        upgrade("BlackSenseUpgradeService");
        // The blacklist row is saved with fenable '1' and fstatus 'C'.
        assertEquals("[up99 black|1|C]", column("select fname || '|' || fenable || '|' || fstatus from t_bdm_blacklist_config where fname like 'up99%'").toString());
        // Two distinct words, in name order.
        assertEquals("[up99 other, up99 word]", column("select fname from t_bdm_sensitive_wordlist where fname like 'up99%' order by fname").toString());
    }

    @Test
    void billConfigUpgradeMigratesTheOldBillTypes() throws Exception {
        // Two up99 bill types with different upload and qrcode settings, plus one type numbered
        // fpzs.
        DB.execute(TAXC, "insert into t_rim_expense_type(fnumber, fname, foperate_upload, foperate_qrcode_type) values"
                + " ('up99bill', 'Bill', '1', 'weixin'), ('up99bill2', 'Bill 2', '0', 'app'), ('fpzs', 'Fpzs', '1', '')");
        upgrade("BillConfigUpgradeService");
        // qrcode type 'weixin' comes out as '2' and 'app' as '1'.
        assertEquals("[up99bill|2, up99bill2|1]", column("select fschema_number || '|' || fqrcode_type from t_rim_fpzs_config"
                + " where fschema_number like 'up99%' order by fschema_number").toString());
        // The fpzs type produces no config.
        assertEquals(0, column("select fid from t_rim_fpzs_config where fschema_number = 'fpzs'").size());
        // Each migrated config has its one entry, matched on fid.
        assertEquals(2, column("select e.fbill_number from t_rim_fpzs_config_entry e join t_rim_fpzs_config c on c.fid = e.fid"
                + " where e.fbill_number like 'up99%'").size());
    }

    @Test
    void permissionTransferGivesTheViewersTheNewItems() throws Exception {
        // User 99501 holds one permission item on rim_invoice in the rim app.
        DB.execute(TAXC, "insert into t_perm_userpermdetail(fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fpermitemid, fentitytypeid, fbizappid)"
                + " values (99500, 99501, 'DIM_ORG', 1, '1', 'up99e1', 1, '47150e89000000ac', 'rim_invoice', 'rim')");
        // Running it a second time must leave no duplicates, which the exact row list below
        // checks.
        assertTrue(upgrade("RimPermissonTransferUpgradeImpl").getJSONObject("result").getBooleanValue("success"));
        upgrade("RimPermissonTransferUpgradeImpl");
        // The seeded item stays and five are added, four on rim_invoice and one on rim_agric_down,
        // sorted by the first column.
        assertEquals("[rim_agric_down|4XI/A6VQ8=6J, rim_invoice|47150e89000000ac, rim_invoice|4XHZEMD6GM0=, rim_invoice|4XHZN0MRD2RI,"
                + " rim_invoice|4XI+2KABPSE7, rim_invoice|4XI+65QZEGGD]",
                column("select fentitytypeid || '|' || fpermitemid from t_perm_userpermdetail where fuserid = 99501 order by 1").toString());
    }
}
