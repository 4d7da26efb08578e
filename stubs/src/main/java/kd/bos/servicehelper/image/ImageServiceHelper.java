/*
 * Stand-in for the host platform: the image service, which gives each bill an image number. The
 * records are rows of the entity bos_imageinfo in the data store (billtype, billid, billno,
 * creator, org, imageno).
 */
package kd.bos.servicehelper.image;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ImageServiceHelper {

    private static final String FIELDS = "billtype, billid, billno, creator, org, imageno";

    private ImageServiceHelper() {
    }

    private static DynamicObject find(ImageInfo info) {
        return QueryServiceHelper.queryOne("bos_imageinfo", FIELDS, new QFilter[] {
            new QFilter("billtype", "=", info.getBilltype()), new QFilter("billid", "=", info.getBillId())});
    }

    /** The image number of the bill (bill type and id), made and recorded on the first call. */
    public static String createImageInfo(ImageInfo info) {
        DynamicObject found = find(info);
        if (found != null) {
            return found.getString("imageno");
        }
        String imageNo = "IMG" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ID.genLongId();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_imageinfo");
        record.set("billtype", info.getBilltype());
        record.set("billid", info.getBillId());
        record.set("billno", info.getBillNo());
        record.set("creator", info.getCreator());
        record.set("org", info.getOrgId());
        record.set("imageno", imageNo);
        SaveServiceHelper.save(record);
        return imageNo;
    }

    /** The image record of the bill (bill type and id), or null when it has none. */
    public static ImageInfo getImageInfoInside(ImageInfo info) {
        DynamicObject found = find(info);
        if (found == null) {
            return null;
        }
        ImageInfo result = new ImageInfo();
        result.setBilltype(found.getString("billtype"));
        result.setBillId(found.getString("billid"));
        result.setBillNo(found.getString("billno"));
        result.setCreator(found.getString("creator"));
        result.setOrgId(found.getString("org"));
        result.setImageNo(found.getString("imageno"));
        return result;
    }
}
