/*
 * Migrates blacklist and sensitive-word settings, stored as JSON string arrays in t_rim_verify
 * rows, into t_bdm_blacklist_config and t_bdm_sensitive_wordlist. It collects the distinct column
 * values and parses each into words. The words are merged into sets so that a word shared by
 * several rows is inserted once. Each table then gets one enabled row per word through a single
 * batch insert.
 */
package kd.imc.rim.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * @description: 升级黑名单和敏感词
 */
public class BlackSenseUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade blackList and sensitive words");


        //开始记录时间
        long startTime = System.currentTimeMillis();
        // The sets drop identical column texts before parsing. A row whose column is null adds
        // null here, which the empty-string check below skips.
        Set<String> hasSensitiveWords = new HashSet<>(16);
        Set<String> hasBlackList = new HashSet<>(16);

        String repeatSql = "select fblack_list,fsensitive_word from t_rim_verify";

        DB.query(DBRoute.of("taxc"), repeatSql, new ResultSetHandler() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    hasBlackList.add(resultSet.getString(1));
                    hasSensitiveWords.add(resultSet.getString(2));
                }
                return null;
            }
        });


        // Both sets are empty only when t_rim_verify has no rows; in that case nothing is
        // inserted.
        if(CollectionUtils.isEmpty(hasBlackList) && CollectionUtils.isEmpty(hasSensitiveWords)) {
            return result;
        }
        List<String> blackList = new ArrayList<>(16);
        List<String> sensitiveWordsList = new ArrayList<>(16);
        if(!CollectionUtils.isEmpty(hasSensitiveWords)) {
            for (String sensitiveWords : hasSensitiveWords) {
                if(StringUtils.isEmpty(sensitiveWords)) {
                    continue;
                }
                // Each value is parsed as a JSON array of strings; a value that parses to an empty
                // list adds nothing.
                List<String> billSensitiveList = SerializationUtils.fromJsonStringToList(sensitiveWords, String.class);
                if(CollectionUtils.isEmpty(billSensitiveList)) {
                    continue;
                }
                sensitiveWordsList.addAll(billSensitiveList);
            }
        }
        if(!CollectionUtils.isEmpty(hasBlackList)) {
            for (String blackListWords : hasBlackList) {
                if(StringUtils.isEmpty(blackListWords)) {
                    continue;
                }
                List<String> billBlackList = SerializationUtils.fromJsonStringToList(blackListWords, String.class);
                if (CollectionUtils.isEmpty(billBlackList)) {
                    continue;
                }
                blackList.addAll(billBlackList);
            }

        }

        // Merging into sets removes words repeated across rows: rows holding ["a","b"] and
        // ["b","c"] give three inserts, for a, b and c.
        Set<String> blackListSet = new HashSet<>(blackList);
        Set<String>  sensitiveWordsSet = new HashSet<>(sensitiveWordsList);
        Date date = new Date();
        // The current user id is parsed once and used as fcreatorid for both tables; a non-numeric
        // id makes parseLong throw before any insert.
        Long user = Long.parseLong(RequestContext.get().getUserId());
        DateUtils.format(date, "yyyy-MM-dd HH:mm:ss");

        if(!CollectionUtils.isEmpty(blackListSet)) {
            List<Object[]> blackListParam = new ArrayList<>(blackListSet.size());
            String blackListSql = "insert into t_bdm_blacklist_config(fid, fname, fcreatetime, fmodifytime, fenable, fmasterid, fstatus, fcreatorid) "+
                    "values(?, ?,?, ?, ?, ?, ?, ?)";
            for (String blackListword : blackListSet) {
                if(StringUtils.isEmpty(blackListword)) {
                    continue;
                }
                // Each word gets a random id that also fills fmasterid. Rows are inserted enabled
                // ("1"), with status "C" and the current user as creator.
                Long id = Long.parseLong(UUID.getRandomNum(19));
                Object[] array = {id , blackListword, new Date(), new Date(),
                        "1", id, "C", user};
                blackListParam.add(array);

            }
            // The batch runs only inside the non-empty check, and its list is non-empty unless
            // every word in the set was empty.
            DB.executeBatch(DBRoute.of("taxc"), blackListSql, blackListParam);
        }
        if(!CollectionUtils.isEmpty(sensitiveWordsSet)) {
            List<Object[]> sensitivWordsParam = new ArrayList<>(sensitiveWordsSet.size());
            String sensitiveWordSql = "insert into t_bdm_sensitive_wordlist(fid, fname, fcreatetime, fmodifytime, fenable, fmasterid, fstatus, fcreatorid) " +
                    "values(?, ?,?, ?, ?, ?, ?, ?)";
            for (String sensitiveWord : sensitiveWordsSet) {
                if(StringUtils.isEmpty(sensitiveWord)) {
                    continue;
                }
                Long id = Long.parseLong(UUID.getRandomNum(19));
                Object[] array = {id , sensitiveWord, new Date(), new Date(),
                        "1", id, "C", user};
                sensitivWordsParam.add(array);
            }
            // Sensitive words use the same row layout as the blacklist batch.
            DB.executeBatch(DBRoute.of("taxc"), sensitiveWordSql, sensitivWordsParam);
        }
        long endQIdTime = System.currentTimeMillis();
        result.setLog("end upgrade blackList and sensitive words" + (endQIdTime - startTime));
        return result;
    }
}
