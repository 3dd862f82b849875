/*
 * Keeps RPC idempotency records in Redis. Each record is a hash keyed by tenant, account and
 * idempotent key, taken from RequestContext. A set per renewal instance lists the hashes that
 * instance keeps alive. save creates the hash only when it is absent and registers it in that set,
 * and renewal pushes back the expiry of every registered hash. executeCompleted stores the result
 * and drops the hash from the set, so its expiry falls back to aliveTime. executeException and
 * deleteIdem remove the hash, its set entry and any database row, while results over MAX_SIZE
 * bytes live in t_idem_rpcidempotentresult, with a marker in the hash that copySuccessResult
 * resolves.
 */
package kd.bos.kdtx.common.idemponent.storage;

import java.sql.ResultSet;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.idemponent.exception.IdemKeyConflictException;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;
import kd.bos.kdtx.common.idemponent.utils.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class IdempotentRedisStorageImpl implements IdempotentStorageService  {

    private static final Log logger = LogFactory.getLog(IdempotentRedisStorageImpl.class);
    /**
     * Region name used by getRedisUrl to pick a region-specific Redis URL before falling back to
     * the default one.
     */
    private static final String REDIS_REGION = "idempontent";
    /**
     * Every key built here is PREFIX + tenantId + ":" + accountId + ":" + suffix, so process
     * hashes and renewal-instance sets share one namespace per tenant and account.
     */
    private static final String PREFIX = "IDEM:";
    /**
     * Format for createdTime in the hash; get parses it back with the same pattern, so the two
     * must stay in step.
     */
    private static final String PATTERN= "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Byte limit for a result kept inline in Redis; longer results are moved to the database by
     * doComplete.
     */
    private static final int MAX_SIZE = 1024;
    /**
     * Marker stored in the hash's result field when the real result sits in
     * t_idem_rpcidempotentresult.
     */
    private static final String RESULT_TO_DB = "result_to_db";

    @Override
    public void save(DBRoute dbRoute, RpcIdempotentProcess rpcIdempotentProcess) {
        Long begin = System.currentTimeMillis();
        String idempotentKey = rpcIdempotentProcess.getIdempotentKey();
        String createdTime = DateUtils.formatDateToStr(rpcIdempotentProcess.getCreatedTime(), PATTERN);
        Long expireTime = rpcIdempotentProcess.getAliveTime();
        String aliveTime = String.valueOf(expireTime);
        String executeStatus = rpcIdempotentProcess.getExecuteStatus();
        String renewalTime = String.valueOf(rpcIdempotentProcess.getRenewalTime());
        String renewalInstance = rpcIdempotentProcess.getRenewalInstance();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX+tenantId+":"+accountId+":"+idempotentKey;
        String renewalInstanceKey = PREFIX+tenantId+":"+accountId+":"+renewalInstance;
        try (JedisClient jedisClient = getJedisClient()){
            // Exists-then-hmset runs atomically in one script, so two callers racing on the same
            // key cannot both create it. The expiry uses ARGV[8], aliveTime plus 90000 ms:
            // aliveTime 30000 gives a 120000 ms lifetime.
            String rpcLua = "if (redis.call('exists', KEYS[1]) == 0) then" +
                    " redis.call('hmset', KEYS[1], 'idempotentKey', ARGV[1], 'createdTime', ARGV[2], 'aliveTime', ARGV[3], " +
                    "'executeStatus', ARGV[4], 'renewalTime', ARGV[5], 'renewalInstance', ARGV[6]); redis.call('pexpire',KEYS[1] , ARGV[8]); return 1;" +
                    "else return 0;" +
                    "end;";
            Object result = jedisClient.eval(rpcLua, 1,
                    redisIdemKey,
                    idempotentKey, createdTime,
                    aliveTime, executeStatus, renewalTime, renewalInstance, idempotentKey, String.valueOf(expireTime + 90000));
            // A script result of 0 means the hash already existed, which is reported to the caller
            // as a conflict.
            if ("0".equals(result.toString())) {
                throw new IdemKeyConflictException("Idempotent key conflict!");
            }

            // Registers the hash in the instance's renewal set and gives the set 90000 ms, which
            // renewal must refresh for the set to survive.
            String jvmLua = "redis.call('sadd', KEYS[1], ARGV[1]);redis.call('pexpire',KEYS[1] , 90000);";
            jedisClient.eval(jvmLua, 1, renewalInstanceKey, redisIdemKey);
        } catch (IdemKeyConflictException e){
            throw e;
        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "hmset error. ", e);
        }
        Long end = System.currentTimeMillis();
        logger.debug("Redis保存幂等数据，耗时："+(end-begin)+"ms");
    }

    @Override
    public RpcIdempotentProcess get(DBRoute dbRoute, String idempotentKey) {
        Long begin = System.currentTimeMillis();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX+tenantId+":"+accountId+":"+idempotentKey;
        try (JedisClient jedisClient = getJedisClient()){
            List<String> hmGetList = jedisClient.hmget(redisIdemKey,
                    "idempotentKey", "createdTime", "aliveTime", "executeStatus", "renewalTime", "renewalInstance");
            // Fields absent from the hash come back as null and are stripped, so a missing hash
            // yields an empty list and a null return.
            if (hmGetList != null) {
                hmGetList.removeIf(new Predicate<String>() {
                    @Override
                    public boolean test(String s) {
                        return s==null;
                    }
                });
            }
            if (hmGetList == null || hmGetList.isEmpty()) {
                Long end = System.currentTimeMillis();
                logger.debug("Redis查询幂等数据，耗时："+(end-begin)+"ms");
                return null;
            }
            String instanceId = hmGetList.get(5);
            String key = PREFIX+tenantId+":"+accountId+":"+instanceId;
            // the renewal set holds the full redis keys of processes still being renewed
            boolean isUseNewRenewalTime = jedisClient.sismember(key, redisIdemKey);
            // While the hash is still in its instance's renewal set, the process counts as freshly
            // renewed and the current time is reported; otherwise the stored renewalTime is used.
            Long renewalTime = isUseNewRenewalTime ? System.currentTimeMillis() : Long.parseLong(hmGetList.get(4));
            RpcIdempotentProcess rpcIdempotentProcess = new RpcIdempotentProcess();
            rpcIdempotentProcess.setIdempotentKey(hmGetList.get(0));
            try {
                rpcIdempotentProcess.setCreatedTime(DateUtils.formatStrToDate(hmGetList.get(1), PATTERN));
            } catch (ParseException e){
                // An unparsable createdTime is replaced by the current time rather than failing
                // the lookup.
                rpcIdempotentProcess.setCreatedTime(new Date());
                ExceptionLogger.error(IdempotentRedisStorageImpl.class, "createTime parse exception" + hmGetList.get(1), e);
            }
            rpcIdempotentProcess.setAliveTime(Long.valueOf(hmGetList.get(2)));
            rpcIdempotentProcess.setExecuteStatus(hmGetList.get(3));
            rpcIdempotentProcess.setRenewalTime(renewalTime);
            rpcIdempotentProcess.setRenewalInstance(hmGetList.get(5));
            Long end = System.currentTimeMillis();
            logger.debug("Redis查询幂等数据，耗时："+(end-begin)+"ms");
            return rpcIdempotentProcess;
        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "get idempotentKey. ", e);
        }
        return null;
    }

    @Override
    public void renewal(DBRoute dbRoute, String renewalInstance) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String renewalInstanceKey = PREFIX+tenantId+":"+accountId+":"+renewalInstance;
        try (JedisClient jedisClient = getJedisClient()){

            Set<String> rpcKeys = jedisClient.smembers(renewalInstanceKey);
            // The set's own 90000 ms lifetime is refreshed on each call, so an instance that stops
            // renewing lets its set expire.
            jedisClient.pexpire(renewalInstanceKey, 90000);
            for (String rpcKey : rpcKeys){
                // For each registered hash that still exists, the expiry is reset to its aliveTime
                // plus 90000 ms counted from now; hashes already gone are skipped.
                String lua = "if (redis.call('exists', KEYS[1]) == 1) then local expiretime = redis.call('hget', KEYS[1], 'aliveTime');"+
                        "if expiretime ~= nil then " +
                             "   redis.call('pexpire', KEYS[1], tonumber(expiretime) + tonumber(90000));" +
                        "end;" +
                        "end;";
                jedisClient.eval(lua, 1, rpcKey);
            }
        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis renewal err "+renewalInstanceKey, e);
        }
    }

    @Override
    public String copySuccessResult(DBRoute dbRoute, String idempotentKey) {
        Long begin = System.currentTimeMillis();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX+tenantId+":"+accountId+":"+idempotentKey;
        // Stays empty when the hash does not exist or Redis fails.
        String result = "";
        try (JedisClient jedisClient = getJedisClient()){
            if (jedisClient.exists(redisIdemKey)) {
                result = jedisClient.hget(redisIdemKey, "result");
            }
        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis get idempotentKey. ", e);
        }
        // Results stored as the marker are read from the database instead; a missing row gives an
        // empty string.
        if (RESULT_TO_DB.equals(result)) {
            String resultSql = "select fresult from t_idem_rpcidempotentresult where fidempotentkey = ?";
            result = DB.query(dbRoute, resultSql, new Object[]{idempotentKey}, (ResultSet resultSet) -> {
                if (resultSet.next()) {
                    return resultSet.getString("fresult");
                }
                return "";
            });
        }
        Long end = System.currentTimeMillis();
        logger.debug("Redis查询幂等结果复制数据，耗时："+(end-begin)+"ms");
        return result;
    }

    @Override
    public void executeCompleted(DBRoute dbRoute, String idempotentKey, String result) {
        Long begin = System.currentTimeMillis();
        // Checked before doComplete so that a rollback of the enclosing transaction can undo the
        // Redis update and the result row.
        final boolean inTX = TX.inTX();
        doComplete(dbRoute, idempotentKey, result);
        if (inTX) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    // 提交方法暂时不做处理 when transaction is committed
                }
                @Override
                public void onRollbacked() {
                    // On rollback the hash, its set entry and the database row are deleted, so a
                    // retry can run the call again. Exceptions from deleteKeys are not caught
                    // here.
                    deleteKeys(dbRoute, idempotentKey);
                }
            });
        }
        Long end = System.currentTimeMillis();
        logger.debug("Redis更新幂等结果，耗时："+(end-begin)+"ms");
    }

    private void doComplete(DBRoute dbRoute, String idempotentKey, String result){
        // getBytes uses the platform default charset. Under UTF-8, 400 Chinese characters take
        // 1200 bytes, exceed 1024, and go to the database.
        if (result.getBytes().length > MAX_SIZE) {
            // Deleting first keeps one row per key when a result is completed again. These
            // database calls sit outside the try block, so their failures reach the caller.
            String sql = "delete from t_idem_rpcidempotentresult where fidempotentkey = ?";
            DB.execute(dbRoute, sql, new Object[]{idempotentKey});
            String resultSql = "insert into t_idem_rpcidempotentresult (fidempotentkey,fcreatedtime,fresult,ftype)" +
                    "  values (?,  ?, ?,?)";
            DB.execute(dbRoute, resultSql, new Object[]{idempotentKey, new Date(), result, "0"});
            result = RESULT_TO_DB;
        }
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX+tenantId+":"+accountId+":"+idempotentKey;
        try (JedisClient jedisClient = getJedisClient()){
            List<String> hmGetList = jedisClient.hmget(redisIdemKey, "renewalInstance", "aliveTime");
            String renewalInstanceKey = PREFIX+tenantId+":"+accountId+":"+hmGetList.get(0);
            String aliveTime = hmGetList.get(1);
            // Marks the hash completed with status '1' and resets its expiry to plain aliveTime,
            // dropping the 90000 ms margin that save added.
            String lua = " redis.call('hmset', KEYS[1], 'renewalTime', ARGV[1]," +
                    " 'executeStatus', '1', 'result', ARGV[2]); " +
                    "redis.call('pexpire', KEYS[1], ARGV[3]); ";
            jedisClient.eval(lua, 1, redisIdemKey, String.valueOf(System.currentTimeMillis()), result, aliveTime);
            // Removing the hash from the renewal set stops renewal from extending it any further.
            jedisClient.srem(renewalInstanceKey, redisIdemKey);
        } catch (Exception e) {
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis executeCompleted error. " + idempotentKey, e);
        }
    }

    @Override
    public void executeException(DBRoute dbRoute, String idempotentKey) {
        // Failures are only logged, so the caller continues even if the record was not removed.
        try {
            deleteKeys(dbRoute, idempotentKey);
        } catch (Exception e){
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis executeException error. " + idempotentKey, e);
        }
    }

    @Override
    public void cleanHistory(DBRoute dbRoute) {
        String sql = "delete from t_idem_rpcidempotentresult where ftype = '0' and fcreatedtime < ?";
        // TX.notSupported runs the delete outside any transaction the caller holds.
        try (TXHandle txHandle = TX.notSupported()) {
            // Only rows of type '0' older than one day in the system default zone are purged.
            LocalDateTime oneDayAgo = LocalDateTime.now().minusDays(1);
            Date oneDayAgoDate = Date.from(oneDayAgo.atZone(ZoneId.systemDefault()).toInstant());
            DB.execute(dbRoute, sql, new Object[]{oneDayAgoDate});
        }
    }

    @Override
    public void deleteIdem(DBRoute dbRoute, String idempotentKey) {
        try {
            deleteKeys(dbRoute, idempotentKey);
        } catch (Exception e){
            ExceptionLogger.error(IdempotentRedisStorageImpl.class, "redis deleteIdem error. " + idempotentKey, e);
        }
    }


    private void deleteKeys(DBRoute dbRoute, String idempotentKey){
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String redisIdemKey = PREFIX+tenantId+":"+accountId+":"+idempotentKey;
        try (JedisClient jedisClient = getJedisClient()){
            List<String> hmGetList = jedisClient.hmget(redisIdemKey, "renewalInstance", "aliveTime");
            // The renewal set is found through the hash's renewalInstance field, so it must be
            // read before the hash is deleted.
            String renewalInstanceKey = PREFIX+tenantId+":"+accountId+":"+hmGetList.get(0);
            // Redis errors here are not caught and propagate to the caller.
            jedisClient.del(redisIdemKey);
            jedisClient.srem(renewalInstanceKey, redisIdemKey);
        }
        // A null route skips the database cleanup and removes the Redis entries only.
        if (dbRoute != null) {
            String sql = "delete from t_idem_rpcidempotentresult where fidempotentkey = ?";
            DB.execute(dbRoute, sql, new Object[]{idempotentKey});
        }
    }

    /**
     * Each call opens a client; every caller closes it through try-with-resources.
     */
    private static JedisClient getJedisClient(){
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    private static String getRedisUrl(){
        String configKey = CacheConfigKeys.getSessionlessConfigKey(REDIS_REGION);
        String url = System.getProperty(configKey);
        // Falls back to the default sessionless key when no region-specific property is set; the
        // result is null if neither property exists.
        if (url == null){
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return url;
    }
}
