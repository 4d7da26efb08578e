/*
 * Produces identifiers, batch numbers, sequential document numbers and random strings for the rest
 * of the module. Time-based and prefixed batch numbers come from a cluster-wide lock, the platform
 * ID generator or the clock. Fixed-width digit strings are built by concatenating generated long
 * IDs. Sequential numbers take a per-key distributed lock and read and write a cached counter,
 * falling back to a database scan of existing numbers when the cache is empty. Random strings draw
 * from one shared SecureRandom and the 36-character symbol table filled by the static block.
 */
package kd.imc.rim.common.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class UUID {

    /**
     * Total length of a batch number built by getBatchNoByTaxNo, tax number included.
     */
    private final static int AISNO_BATCH_LENGTH = 32 ;
    /**
     * Digit count assumed for one generated long ID when getRandomNum works out how many IDs to
     * concatenate.
     */
    private static final int ID_LENGTH = 19 ;

    /**
     * Holds '0'..'9' at indexes 0-9 and 'a'..'z' at 10-35, so limiting an index to below 10 yields
     * digits only.
     */
    private static final char[] symbols = new char[36];

    static {
        for (int idx = 0; idx < 10; ++idx)
            symbols[idx] = (char) ('0' + idx);
        for (int idx = 10; idx < 36; ++idx) {
            symbols[idx] = (char) ('a' + idx - 10);
        }
    }

    /**
     * Synchronized like randomUUID; it only delegates, so both return the same 32-character form.
     */
    public static synchronized String next() {
        return randomUUID();
    }

    /**
     * random
     *
     * @return String
     */
   @SdkDeprecated
    public static synchronized String randomUUID() {
        // java.util.UUID text is 36 characters with four hyphens; stripping them leaves 32
        // lowercase hex digits.
        String uuid = java.util.UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        return uuid.toLowerCase();
    }

    public static synchronized String randomUUIDZero() {
        String uuid = java.util.UUID.randomUUID().toString();
        // Same 32 hex digits as randomUUID with a literal '0' appended, giving 33 characters.
        uuid = uuid.replace("-", "") + "0";
        return uuid;
    }

    public static String getBatchNumber(){
        // The lock is scoped to the current request's organisation, so only callers in the same
        // organisation wait on each other.
        String lockKey = "batchNumberlock"+ RequestContext.get().getOrgId();
        String batchNumber;
        try(DLock lock = DLock.create(lockKey)) {
            // Throws KDBizException rather than returning when the lock is not acquired within the
            // wait; the lock is released when the try block closes.
            boolean lockSuccess = lock.tryLock(150000L);
            if (lockSuccess) {
                // A 17-digit timestamp down to milliseconds.
                batchNumber = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            } else {
                throw new KDBizException(ResManager.loadKDString("无法获取编号","UUID_0",
                        "imc-rim-common", new Object[0]));
            }
        }
        return batchNumber;
    }

    public static String getBatchNo() {
        return getBatchNo("rim");
    }

    /**
     * Returns prefix-yyyyMMdd-longId, with the date taken from the ID's own creation time, so the
     * date and the ID always agree. A null or empty prefix becomes "rim".
     */
    public static String getBatchNo(String prefix){
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(prefix)){
            prefix = "rim";
        }
        // Preset as the return value: if ID generation or formatting throws, the exception is
        // swallowed and this 32-character random UUID is returned instead.
        String batchNo = randomUUID();
        try {
            long longId = ID.genLongId();
            Date createTime = ID.getCreateTime(longId);
            StringBuilder sbr = new StringBuilder();
            batchNo = sbr.append(prefix).append('-')
                    .append((DateUtils.format(createTime, "yyyyMMdd"))).append('-')
                    .append(longId).toString();
        } catch (Exception e) {

        }
        return batchNo;
    }

    /**
     * Pads a tax number to 32 characters with digits from generated IDs, e.g. an 18-character tax
     * number gets 14 trailing digits. A null or empty tax number yields 32 digits.
     */
    public static String getBatchNoByTaxNo(String taxNo){
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(taxNo)){
            taxNo = "";
        }
        int length = AISNO_BATCH_LENGTH - taxNo.length();
        String batchNo =taxNo + UUID.getRandomNum(length);
        // getRandomNum may return fewer digits than asked when the IDs are shorter than 19 digits,
        // so a second call fills the gap.
        if(batchNo.length()<AISNO_BATCH_LENGTH){
            batchNo = batchNo +UUID.getRandomNum(AISNO_BATCH_LENGTH-batchNo.length());
        }
        return batchNo;
    }

    public static String getBatchNoForAisino(String taxNo){
        String randomNum = UUID.getRandom(8);
        // Tax number, then 8 random digits, then a 17-digit millisecond timestamp.
        return taxNo+randomNum+ DateUtils.format(new Date(),"yyyyMMddHHmmssSSS");
    }

    public static String getRandomNum(int length){
        StringBuilder result = new StringBuilder();
        // Ceiling division: length 25 needs two IDs, 19 needs one, 0 needs none and returns an
        // empty string.
        int count = length%ID_LENGTH==0?length/ID_LENGTH:length/ID_LENGTH+1;
        for( int i =0;i<count;i++ ){
            result.append(ID.genLongId());
        }
        String randomNum = result.toString();
        if(randomNum.length()>length){
            // Keeps the rightmost length characters, e.g. two 19-digit IDs (38 digits) cut to
            // their last 25.
            randomNum = randomNum.substring(randomNum.length()-length) ;
        }
        return randomNum;
    }

    /**
     * 获取编号：采用缓存+边界值包装，减少持久层的访问
     * 获取规则：numberPre + 4位自增长数字
     *
     * @param numberPre 编号前缀
     * @param cacheKey  缓存键值
     * @param entityId  取编号后缓存单据的标准
     * */
    public static String getNumber(String numberPre, String cacheKey, String entityId) {
        // Reads and writes the entity field named "number".
        return getNumber(numberPre, cacheKey, entityId, "number");
    }

    public static String getReqid() {
        StringBuilder builder = new StringBuilder();
        // Ties the request ID to the current trace, followed by six random characters from 0-9 and
        // a-z.
        builder.append(RequestContext.get().getTraceId())
                .append('-')
                .append(getRandomString(6, false, false));
        return builder.toString();
    }

    /**
     * 获取编号：采用缓存+边界值包装，减少持久层的访问
     * 获取规则：numberPre + 4位自增长数字
     *
     * @param numberPre 编号前缀
     * @param cacheKey  缓存键值
     * @param entityId  取编号后缓存单据的标准
     * @param numberKey getValue编号属性的方法
     * @return String
     */
    public static String getNumber(String numberPre, String cacheKey, String entityId, String numberKey) {
        // The lock key is per cache key, so numbering sequences with different cache keys do not
        // block each other; the lock is released when the try block closes.
        try (DLock lock = DLock.create("numberlock" + cacheKey)) {
            if (!lock.tryLock(150000L)) {
                throw new KDBizException(ResManager.loadKDString("无法获取编号", "UUID_0",
                        "imc-rim-common", new Object[0]));
            }
        String cacheNumber = CacheHelper.get(cacheKey);
        // replace removes every occurrence of the prefix, not only a leading one, before the
        // remainder is checked for digits.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(cacheNumber) && cacheNumber.contains(numberPre)) {
            cacheNumber = cacheNumber.replace(numberPre, "");
        }
        if (kd.bos.dataentity.utils.StringUtils.isBlank(cacheNumber)) {
            // Cache miss: loads every record whose number starts with the prefix and takes the
            // largest all-digit suffix; suffixes with other characters are ignored.
            DynamicObject[] dyObjArr = BusinessDataServiceHelper.load(entityId, numberKey, new QFilter[] { new QFilter(numberKey, "like", numberPre + "%") });
            // With no matching records this default of 1 is then incremented below, so the first
            // number issued is prefix+"0002".
            Integer numberMax = 1;
            Optional<Integer> optional = Arrays.stream(dyObjArr).map(v -> v.getString(numberKey).replace(numberPre, ""))
                    .filter(v -> Pattern.matches("^[0-9]+$", v)).map(v -> Integer.parseInt(v)).max((v, u) -> v.compareTo(u));
            if (optional.isPresent()) {
                numberMax = optional.get();
            }
            cacheNumber = numberMax.toString();
        }
        // Increments the numeric counter, e.g. cached "ABC0041" with prefix "ABC" becomes "0041",
        // then 42. A non-numeric remainder restarts at "0001".
        if (cacheNumber != null && Pattern.matches("^[0-9]+$", cacheNumber)) {
            Integer numberMax = Integer.parseInt(cacheNumber) + 1;
            cacheNumber = numberMax.toString();
        } else {
            cacheNumber = "0001";
        }
        // Left-pads to at least four digits, "42" becoming "0042"; values above 9999 keep their
        // full width.
        while (cacheNumber.length() < 4) {
            cacheNumber = "0" + cacheNumber;
        }
        cacheNumber = numberPre + cacheNumber;
        // The cache read and write are guarded by a lock on the cache key, so two callers never
        // read the same value.
        CacheHelper.put(cacheKey, cacheNumber);
        return cacheNumber;
        }
    }

    /**
     * Throws IllegalArgumentException for length below 1. onlyNum limits draws to digits;
     * noStartWithZero draws the first character from index 1 upward so it is never '0'.
     */
    public static String getRandomString(int length, boolean onlyNum, boolean noStartWithZero) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }

        // All draws share one SecureRandom instance.
        SecureRandom random = RandomSingleton.getInstance();

        char[] buf = new char[length];

        int l = symbols.length;
        if(onlyNum){
            l=10;
        }
        // First-character index, replaced below when the first character must not be '0'.
        int index = random.nextInt(l);
        if(noStartWithZero){
            index = random.nextInt(l-1)+1;
        }
        buf[0]=symbols[index];
        for (int idx = 1; idx < buf.length; ++idx) {
            buf[idx] = symbols[random.nextInt(l)];
        }
        return new String(buf);
    }

    /**
     * Returns length independent decimal digits, leading zeros allowed; throws
     * IllegalArgumentException for length below 1.
     */
    public static String getRandom(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }

        SecureRandom random = RandomSingleton.getInstance();

        StringBuilder sb = new StringBuilder();

        for (int idx = 0; idx < length; ++idx) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Returns a value from 0 up to bound-1; throws IllegalArgumentException for a bound below 1.
     */
    public static int getOneRandom(int bound) {
        if (bound < 1) {
            throw new IllegalArgumentException("bound < 1: " + bound);
        }

        SecureRandom random = RandomSingleton.getInstance();

        return random.nextInt(bound);
    }



}
