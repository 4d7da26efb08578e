/*
 * Deletes attachment rows in rim_attach together with their link rows in rim_attach_relation. It
 * can remove one or many attachments outright, or drop the single link between an attachment and a
 * serial number. In the second case the attachment is deleted only once no link to it remains, and
 * an empty serial number falls back to the full delete. Every delete runs in a required
 * transaction that is marked for rollback on any throwable and rethrown, so link rows and
 * attachment rows go together or not at all.
 */
package kd.imc.rim.common.invoice.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件删除：删除附件及其关联关系（rim_attach_relation），或只解除附件与某张发票的关联
 */
public class AttachSaveService {

    private static final Log logger = LogFactory.getLog(AttachSaveService.class);

    private static final String ATTACH = "rim_attach";

    private static final String ATTACH_RELATION = "rim_attach_relation";

    /**
     * 删除附件及其全部关联关系
     */
    public static void deleteAttach(Long attachId) {
        if (attachId == null) {
            return;
        }
        deleteAttach(Collections.singletonList(attachId));
    }

    /**
     * 批量删除附件及其全部关联关系
     */
    public static void deleteAttach(List<Long> attachIds) {
        if (attachIds == null || attachIds.isEmpty()) {
            return;
        }
        // attach_id in the link table is matched against string forms of the ids, e.g. 101L
        // becomes "101", while rim_attach is filtered with the original Long list.
        List<String> relationIds = new ArrayList<>(attachIds.size());
        for (Long attachId : attachIds) {
            relationIds.add(String.valueOf(attachId));
        }
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ATTACH_RELATION, new QFilter[]{new QFilter("attach_id", "in", relationIds)});
                DeleteServiceHelper.delete(ATTACH, new QFilter[]{new QFilter("id", "in", attachIds)});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // Reached only when the transaction block finished without throwing.
        logger.info("删除附件:{}", attachIds);
    }

    /**
     * 解除附件与发票（序列号）的关联；附件不再被其他发票或单据关联时一并删除附件。未给序列号时删除附件
     */
    public static void deleteAttach(Long attachId, String serialNo) {
        if (attachId == null) {
            return;
        }
        if (StringUtils.isEmpty(serialNo)) {
            deleteAttach(attachId);
            return;
        }
        QFilter attachFilter = new QFilter("attach_id", "=", String.valueOf(attachId));
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ATTACH_RELATION,
                        new QFilter[]{attachFilter, new QFilter("relation_type", "=", "3"), new QFilter("relation_id", "=", serialNo)});
                // Checked after the delete inside the same transaction, so it sees whether any
                // other link of any relation type still points at the attachment; only when none
                // is left is the attachment itself removed.
                if (!QueryServiceHelper.exists(ATTACH_RELATION, new QFilter[]{attachFilter})) {
                    DeleteServiceHelper.delete(ATTACH, new QFilter[]{new QFilter("id", "=", attachId)});
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
