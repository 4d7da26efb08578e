/*
 * Runs the expense forms against a seeded DataStore through Launcher and reads back the saved rows
 * and the rendered view. One test opens the sign detail of an expense bill and checks its recount.
 * Another checks the unsigned count derived on the list. The last uploads a one-page PDF and asks
 * the cover list to render snapshots for the selected covers.
 */
package kd.imc.rim.formplugin.expense;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class ExpenseFormsTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void signDetailRecountsTheSignedInvoices() throws Exception {
        // Three relations point at bill E9051, but only two share its entityid er_bill, and the
        // counts below leave the one with entityid other out.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{rim_expense:[{id:9051,expense_id:'E9051',entityid:'er_bill',resource:'1',invoice_count:0,sign_count:0}],"
                + "rim_expense_relation:[{id:9052,expense_id:'E9051',entityid:'er_bill',resource:'1',serial_no:'S9053'},"
                + "{id:9054,expense_id:'E9051',entityid:'er_bill',resource:'1',serial_no:'S9055'},{id:9056,expense_id:'E9051',entityid:'other',resource:'1',serial_no:'S9057'}],"
                + "rim_invoice:[{id:9053,serial_no:'S9053',original_state:'1'},{id:9055,serial_no:'S9055',original_state:'0'},{id:9057,serial_no:'S9057',original_state:'1'}]},"
                + "form:'rim_expense_sign_detail',params:{pkId:9051}}"));
        JSONObject expense = out.getJSONObject("saved").getJSONArray("rim_expense").getJSONObject(0);
        // Of the two counted invoices, S9053 has original_state 1 and S9055 has 0, so
        // invoice_count is 2 and sign_count is 1.
        assertEquals(2, expense.getIntValue("invoice_count"));
        assertEquals(1, expense.getIntValue("sign_count"));
        // With one of the two invoices signed, the bill's own original_state is expected to be 2.
        assertEquals("2", expense.getString("original_state"));
        JSONObject shown = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view").getJSONObject("model")
                .getJSONArray("entryentity").getJSONObject(0);
        // The detail grid's first row carries S9053, the serial of the first counted relation.
        assertEquals("S9053", shown.getString("serial_no"));
    }

    @Test
    void signListShowsTheUnsignedCount() throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{rim_expense:[{id:9058,expense_num:'B9058',invoice_count:5,sign_count:3}]},form:'rim_expense'}"));
        // The seeded bill has invoice_count 5 and sign_count 3, so the list row shows 5 - 3 = 2
        // unsigned.
        assertEquals(2, out.getJSONArray("steps").getJSONObject(0).getJSONObject("view").getJSONArray("rows").getJSONObject(0).getIntValue("unsign_count"));
    }

    @Test
    void coverListRendersASnapshotOfThePdfCover() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Builds a PDF with one blank page in memory, so the cover has a real file to render.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        // The upload returns the stored URL, which is put into the first cover row because the
        // request JSON is written before the file exists.
        String url = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("cover9071.pdf", "/rim/test/cover9071.pdf", new ByteArrayInputStream(pdf.toByteArray())));
        JSONObject request = JSON.parseObject("{store:{rim_cover:[{id:9071,cover_type:'1'},{id:9072,cover_type:'2',cover_url:'x'}]},"
                + "form:'rim_cover',events:[{event:'selectRows',key:'billlistap',pks:[9071,9072]},{event:'itemClick',key:'toolbarap',item:'createimage'}]}");
        request.getJSONObject("store").getJSONArray("rim_cover").getJSONObject(0).put("cover_url", url);
        JSONObject out = Launcher.runRequest(request);
        JSONObject cover = out.getJSONObject("saved").getJSONArray("rim_cover").getJSONObject(0);
        // Both covers are selected, yet only 9071, the type-1 cover holding the uploaded PDF,
        // comes back in saved.
        assertEquals(1, out.getJSONObject("saved").getJSONArray("rim_cover").size());
        assertEquals(9071, cover.getIntValue("id"));
        // The message argument prints the actual snapshot URL when it does not end in .jpg.
        assertEquals(true, cover.getString("snapshot_url").endsWith(".jpg"), cover.getString("snapshot_url"));
    }
}
