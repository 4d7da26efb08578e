package kd.imc.rim.formplugin.h5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import stubs.server.RecognitionServer;

/** A photo uploaded on the H5 upload page is recognised by the OCR service and saved as an invoice. */
class H5UploadRecognitionTest {

    private RecognitionServer server;

    @BeforeEach
    void start() throws Exception {
        DataStore.get().clear();
        server = RecognitionServer.start(0).register("tc-key", "tc-secret");
        ImcConfigUtil.removeCache("rim_recog_check");
    }

    @AfterEach
    void stop() {
        server.stop();
        ImcConfigUtil.removeCache("rim_recog_check");
    }

    /** A PNG whose text chunk carries the printed invoice, as the OCR service reads it. */
    private static byte[] png(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        byte[] image = out.toByteArray();
        byte[] data = ("Comment\0" + text).getBytes(StandardCharsets.UTF_8);
        ByteBuffer chunk = ByteBuffer.allocate(data.length + 12).putInt(data.length).put("tEXt".getBytes(StandardCharsets.US_ASCII)).put(data);
        CRC32 crc = new CRC32();
        crc.update(chunk.array(), 4, data.length + 4);
        chunk.putInt((int) crc.getValue());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(image, 0, 33);
        file.write(chunk.array());
        file.write(image, 33, image.length - 33);
        return file.toByteArray();
    }

    @Test
    void uploadedQuotaInvoiceIsRecognisedAndSaved() throws Exception {
        String url = FileUploadUtils.uploadBytes("rim/tc/h5/", "quota.png",
                png("定额发票\n发票代码:144001900111\n发票号码:00012345\n金额:壹拾元整 ¥10.00"));
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{invsm_param_configuration:["
                + "{id:8901,config_type:'rim_recog_check',config_key:'rimpl',config_value:'kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService'},"
                + "{id:8902,config_type:'rim_recog_check',config_key:'rposturl',config_value:'http://127.0.0.1:" + server.getPort() + "/recognition'},"
                + "{id:8903,config_type:'rim_recog_check',config_key:'rappkey',config_value:'tc-key'},"
                + "{id:8904,config_type:'rim_recog_check',config_key:'rappsecret',config_value:'tc-secret'}]},"
                + "form:'rim_h5_inv_upload_list',params:{fileArray:[{url:'" + url + "',name:'quota.png',status:'success'}]}}"));
        assertNotNull(out.getJSONArray("steps").getJSONObject(0).getJSONObject("view"), out.toJSONString());
        // the recognition runs in the background; the launcher waits for it before its output
        JSONArray saved = out.getJSONObject("saved").getJSONArray("rim_inv_quota");
        assertEquals(1, saved.size(), out.toJSONString());
        assertEquals("00012345", saved.getJSONObject(0).getString("invoice_no"));
        assertEquals("144001900111", saved.getJSONObject(0).getString("invoice_code"));
        assertEquals(0, saved.getJSONObject(0).getBigDecimal("total_amount").compareTo(new java.math.BigDecimal("10.00")));
    }
}
