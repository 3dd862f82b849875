/*
 * Decides whether a request carrying an idempotent key should run, from a stored process record,
 * its execute status and its renewal and alive times, and lets the caller record the outcome
 * afterwards. idempotent() returns early if checks are skipped, creates the process and result
 * tables once per tenant, account and route, caps the alive time, calls
 * IdempotentSchedule.prepare, then loops in doIdempotentByBlocking. That loop saves a new record
 * and returns false, returns true, deletes an expired or failed record and reads again, or sleeps
 * and rechecks. initTableMap is the only shared state.
 */
package kd.bos.kdtx.common.idemponent.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.idemponent.concurrent.QuickExceptionStrategy;
import kd.bos.kdtx.common.idemponent.concurrent.QuickReturnStrategy;
import kd.bos.kdtx.common.idemponent.concurrent.ResultCopyStrategy;
import kd.bos.kdtx.common.idemponent.config.IdempotentConfig;
import kd.bos.kdtx.common.idemponent.exception.RetryIdempotentException;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.common.idemponent.watchdog.IdempotentWatchDog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Description :
 * 幂等处理帮助类
 *
 */
public class IdempotentServiceHelper<T> {

    /**
     * 1000 * 3600 is int arithmetic (3,600,000), then times 24L gives a long of 86,400,000 ms, one
     * day; validate caps alive time to this.
     */
    private static final Long MAX_ALIVE_TIME = 1000 * 3600 * 24L;
    /**
     * Guarded by IF NOT EXISTS on KSQL_USERTABLES; FEXECUTESTATUS defaults to '0', while the loop
     * treats "1" as finished and "2" as failed.
     */
    private static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_IDEM_RPCIDEMPOTENTPROCESS')CREATE TABLE " +
            "T_IDEM_RPCIDEMPOTENTPROCESS (FIDEMPOTENTKEY VARCHAR(64) DEFAULT ' ' NOT NULL,FCREATEDTIME DATETIME,FRENEWALINSTANCE VARCHAR(20) DEFAULT ' ' NOT " +
            "NULL,FRENEWALTIME BIGINT DEFAULT 0 NOT NULL,FALIVEDTIME BIGINT DEFAULT 0 NOT NULL,FRESULT NCLOB,FEXECUTESTATUS CHAR(1) DEFAULT '0' NOT NULL,FISRESULTNEW CHAR(1" +
            ") DEFAULT '0' NOT NULL);";
    private static final String CREATE_RESULT_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_IDEM_RPCIDEMPOTENTRESULT')CREATE TABLE " +
            "T_IDEM_RPCIDEMPOTENTRESULT (FIDEMPOTENTKEY VARCHAR(64) DEFAULT ' ' NOT NULL,FRESULT NCLOB,FCREATEDTIME DATETIME,FTYPE CHAR(1) " +
            "DEFAULT '1' NOT NULL);";
    /**
     * Run only right after the process table is created, naming FIDEMPOTENTKEY as the column.
     */
    private static final String CREATE_PK_ID = "EXEC P_ALTERPK 'PK_T_IDEM_RIPP', 'T_IDEM_RPCIDEMPOTENTPROCESS', 'FIDEMPOTENTKEY', '1'";
    private static final String CREATE_RESULT_PK_ID = "EXEC P_ALTERPK 'PK_T_IDEM_RESULT', 'T_IDEM_RPCIDEMPOTENTRESULT', 'FIDEMPOTENTKEY', '1'";
    /**
     * Used when IdempotentConfig.isIndexExistWithTableName() is false; checks the index name
     * alone.
     */
    private static final String CREATE_INDEX = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_IDEM_RPCIDEMPOTENTPROCESS') CREATE INDEX " +
            "IDX_IDEM_RPCIDEMPOTENTPROCESS ON T_IDEM_RPCIDEMPOTENTPROCESS ( FRENEWALINSTANCE );";
    /**
     * Also matches on the table name, so an index with this name on another table does not stop
     * creation here.
     */
    private static final String CREATE_INDEX_WITH_TABLE_NAME = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_IDEM_RPCIDEMPOTENTPROCESS' " +
            "AND KSQL_TABNAME = 'T_IDEM_RPCIDEMPOTENTPROCESS') CREATE INDEX IDX_IDEM_RPCIDEMPOTENTPROCESS ON T_IDEM_RPCIDEMPOTENTPROCESS ( FRENEWALINSTANCE );";
    private static final String CREATE_RESULT_INDEX = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_IDEM_RPCIDEMPOTENTRESULT') CREATE INDEX " +
            "IDX_IDEM_RPCIDEMPOTENTRESULT ON T_IDEM_RPCIDEMPOTENTRESULT ( FTYPE,FCREATEDTIME );";
    private static final String CREATE_RESULT_INDEX_WITH_TABLE_NAME = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_IDEM_RPCIDEMPOTENTRESULT' " +
            "AND KSQL_TABNAME = 'T_IDEM_RPCIDEMPOTENTRESULT') CREATE INDEX IDX_IDEM_RPCIDEMPOTENTRESULT ON T_IDEM_RPCIDEMPOTENTRESULT ( FTYPE,FCREATEDTIME );";
    /**
     * Run only when the process table already existed, for tables created without FISRESULTNEW;
     * the guard makes it a no-op once the column is there.
     */
    private static final String ADD_COLUMN = " IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_IDEM_RPCIDEMPOTENTPROCESS' AND KSQL_COL_NAME ='FISRESULTNEW'" +
            ") ALTER TABLE T_IDEM_RPCIDEMPOTENTPROCESS ADD (FISRESULTNEW CHAR(1) DEFAULT '0' NOT NULL );";

    /**
     * Keyed by getKey; true once initialization succeeded in this JVM. Two threads may both run
     * the initialization before either stores true; the IF NOT EXISTS checks let the guarded
     * statements repeat.
     */
    private static final Map<String, Boolean> initTableMap = new ConcurrentHashMap<>(4);
    private static final String TABLE_NAME = "T_IDEM_RPCIDEMPOTENTPROCESS";
    private static final String RESULT_TABLE_NAME = "T_IDEM_RPCIDEMPOTENTRESULT";
    private static Log logger = LogFactory.getLog(IdempotentServiceHelper.class);

    /**
     * 幂等处理
     *
     * @return true 已经执行过或正在执行; false 未执行过, 或上次执行异常, 需要继续执行
     */
    public static boolean idempotent(IdempotentProperties idempotentProperties) {
        // 轻量化部署或配置了跳过时, 不做幂等检查
        if (skipIdempotentCheck()) {
            // No record is saved here, and executeCompleted and executeException return early
            // under the same check, so nothing is stored at any step.
            return false;
        }
        Long begin = System.currentTimeMillis();
        // initTable returns at once for a null route, so a null route reaches validate below and
        // fails there with KDException.
        initTable(idempotentProperties.getDbRoute());
        Long end = System.currentTimeMillis();
        logger.info("初始化本地幂等记录表，耗时：" + (end - begin) + "ms");
        validate(idempotentProperties);
        IdempotentSchedule.prepare(idempotentProperties.getDbRoute());
        return doIdempotentByBlocking(idempotentProperties);
    }


    /**
     * Loops with no attempt limit until it returns or throws. count starts at 1 and grows on every
     * pass, including passes that only delete a record, so the backoff sleeps 100, 400, 900 ms and
     * so on.
     */
    private static boolean doIdempotentByBlocking(IdempotentProperties idempotentProperties) {
        ConcurrentPolicyEnum concurrentPolicy = idempotentProperties.getConcurrentPolicy();
        int count = 1;
        while (true) {
            // 获取该请求的幂等信息
            RpcIdempotentProcess rpcIdem = IdempotentStorageHelper.get(
                    idempotentProperties.getStorageStrategy(),
                    idempotentProperties.getDbRoute(),
                    idempotentProperties.getIdempotentKey());

            // 第一次请求
            if (rpcIdem == null) {
                // Returning false after saving means the caller must run the work and then call
                // executeCompleted or executeException to update this record.
                IdempotentStorageHelper.save(idempotentProperties.getStorageStrategy(),
                        idempotentProperties.getDbRoute(),
                        idempotentProperties);
                return false;
            } else {
                // 此类请求为"重复请求, 已经存在执行信息"
                long currentTimeMillis = System.currentTimeMillis();
                // The record is valid until renewal time plus alive time, e.g. renewal 1,000,000
                // and alive 60,000 give a deadline of 1,060,000 ms; past that the record is
                // deleted below.
                if (currentTimeMillis < rpcIdem.getAliveTime() + rpcIdem.getRenewalTime()) { // 当前时间未超过续期时间加有效时长
                    String executeStatus = rpcIdem.getExecuteStatus();
                    if ("1".equals(executeStatus)) { // 已经执行过
                        return true;
                    }
                    // After deleting, the next pass reads null, saves a fresh record and returns
                    // false, so a failed request runs again.
                    if ("2".equals(executeStatus)) { // 上次执行出现异常, 重试
                        // 清理该请求幂等信息, 重新执行
                        IdempotentStorageHelper.deleteIdem(idempotentProperties.getStorageStrategy(), idempotentProperties.getDbRoute(), idempotentProperties.getIdempotentKey());
                    } else if (currentTimeMillis < rpcIdem.getRenewalTime() + IdempotentWatchDog.INTERVAL_TIME) { // 正在执行
                        // 正在执行的请求, 进入"并发策略"处理
                        if (ConcurrentPolicyEnum.COPY_EXECUTE_RESULT != concurrentPolicy) {
                            return true;
                        }
                        // 先尝试退避，尽量避免出现重复加载
                        try {
                            Thread.sleep(100L * count * count);
                        } catch (InterruptedException e) {
                            logger.error("kd.bos.kdtx.common.idemponent.helper.IdempotentServiceHelper.doIdempotentByBlocking:Thread name={},error={}", Thread.currentThread().getName(), e.getMessage());
                            // 恢复中断标记并放弃等待
                            Thread.currentThread().interrupt();
                            // The interrupt flag is restored before throwing, so the caller
                            // neither runs the work nor loses the interrupt.
                            throw new KDException("idempotent wait interrupted");
                        }
                    } else {
                        // 超过续期间隔未续期, 清理后重新判断
                        IdempotentStorageHelper.deleteIdem(idempotentProperties.getStorageStrategy(), idempotentProperties.getDbRoute(), idempotentProperties.getIdempotentKey());
                    }
                } else {
                    // 已经超出最大存活时间, 清理后重新判断
                    IdempotentStorageHelper.deleteIdem(idempotentProperties.getStorageStrategy(), idempotentProperties.getDbRoute(), idempotentProperties.getIdempotentKey());
                }
            }
            // Reached after a delete or a sleep; the next pass re-reads the record from storage.
            count++;
        }
    }


    /**
     * 根据并发策略获取并发请求的返回结果
     *
     * @param idempotentProperties 幂等对象
     * @param tClass               类对象
     * @return 返回结果
     */
    public static <T extends Serializable> T getConcurrentResult(IdempotentProperties idempotentProperties, Class<T> tClass) {
        // Comparisons use ==, so a null policy matches neither branch and falls to
        // QuickExceptionStrategy.
        ConcurrentPolicyEnum concurrentPolicy = idempotentProperties.getConcurrentPolicy();
        if (ConcurrentPolicyEnum.QUICK_RETURN == concurrentPolicy) {
            return QuickReturnStrategy.result(tClass);
        } else if (ConcurrentPolicyEnum.COPY_EXECUTE_RESULT == concurrentPolicy) {
            return ResultCopyStrategy.result(idempotentProperties, tClass);
        }
        return QuickExceptionStrategy.result();
    }

    /**
     * 取jsonStr结果
     *
     * @param idempotentProperties properties
     * @return 返回结果
     */
    public static String getConcurrentResult(IdempotentProperties idempotentProperties) {
        // Always uses the copy strategy, whatever the policy, and returns the stored result as a
        // string.
        return ResultCopyStrategy.result(idempotentProperties);
    }

    /**
     * 执行完成
     *
     * @param idempotentKey 幂等键
     * @param result        执行结果
     */
    public static void executeCompleted(StorageStrategyEnum storageStrategy,
                                        DBRoute dbRoute,
                                        String idempotentKey,
                                        ConcurrentPolicyEnum concurrentPolicy,
                                        String result) throws Exception {
        // Same check as idempotent(), so when no record was saved none is updated.
        if (skipIdempotentCheck()) {
            return;
        }
        IdempotentStorageHelper.executeCompleted(storageStrategy, dbRoute, idempotentKey, result);
    }

    /**
     * 执行异常
     *
     * @param storageStrategy 存储策略
     * @param dbRoute         数据库路由
     * @param idempotentKey   幂等键
     */
    public static void executeException(StorageStrategyEnum storageStrategy, DBRoute dbRoute, String idempotentKey) {
        // Skipping here matches idempotent(), where no record was written.
        if (skipIdempotentCheck()) {
            return;
        }
        IdempotentStorageHelper.executeException(storageStrategy, dbRoute, idempotentKey);
    }

    /**
     * Any exception from idempotent(), such as the null-route KDException or an interrupted wait,
     * becomes a RetryIdempotentException; the boolean result is discarded.
     */
    public static void retryIdempotent(IdempotentProperties idemProp) {
        try {
            idempotent(idemProp);
        } catch (Exception e) {
            throw new RetryIdempotentException(e);
        }
    }


    /**
     * 删除幂等记录后重新进行幂等处理
     *
     * @param properties Properties对象
     */
    @Deprecated
    private static void deleteAndRetryIdempotent(IdempotentProperties properties) {
        IdempotentStorageHelper.deleteIdem(properties.getStorageStrategy(), properties.getDbRoute(), properties.getIdempotentKey());
        retryIdempotent(properties);
    }

    private static void validate(IdempotentProperties idempotentProperties) {
        // Mutates the passed properties, so the save in the loop stores the capped value; e.g. two
        // days (172,800,000 ms) becomes 86,400,000.
        if (idempotentProperties.getAlivedTime() > MAX_ALIVE_TIME) {
            logger.info("有效时长alivetime大于1天");
            idempotentProperties.setAlivedTime(MAX_ALIVE_TIME);
        }
        if (idempotentProperties.getDbRoute() == null) {
            throw new KDException("dbRoute is  null");
        }
    }

    /**
     * 是否跳过幂等检查
     */
    private static boolean skipIdempotentCheck() {
        boolean lightWeightDeploy = Instance.isLightWeightDeploy();
        // Read on every call, so a configuration change applies to later requests; only the exact
        // lowercase "true" skips, and a missing property does not.
        String skipIdemCheck = ConfigurationFactory.getGlobalConfiguration().getProperty("skipidemcheck");
        return lightWeightDeploy || "true".equals(skipIdemCheck);
    }


    /**
     * 初始化幂等记录表和结果表
     *
     * @param dbRoute 数据库路由
     */
    private static void initTable(DBRoute dbRoute) {
        // The DDL runs inside a not-supported transaction scope rather than the caller's
        // transaction; try-with-resources closes the handle on every exit, including the early
        // return.
        try (TXHandle tx = TX.notSupported()) {
            if (dbRoute == null) {
                return;
            }
            String tableExistsKey = getKey(dbRoute);
            // The map entry is written only after every statement succeeds, so if any DB.execute
            // throws, the next call runs the whole initialization again.
            if (!initTableMap.getOrDefault(tableExistsKey, false)) {
                // 检查表是否存在
                if (!DB.exitsTable(dbRoute, TABLE_NAME)) {
                    DB.execute(dbRoute, CREATE_TABLE_SQL);
                    DB.execute(dbRoute, CREATE_PK_ID);
                } else {
                    // 如果表存在做兼容修改
                    DB.execute(dbRoute, ADD_COLUMN);
                }
                // The process index is attempted whether the table is new or old, while the result
                // index is created only together with a new result table.
                DB.execute(dbRoute, getCreateIndexSql());
                // 检查结果表是否存在
                if (!DB.exitsTable(dbRoute, RESULT_TABLE_NAME)) {
                    DB.execute(dbRoute, CREATE_RESULT_TABLE_SQL);
                    DB.execute(dbRoute, CREATE_RESULT_PK_ID);
                    DB.execute(dbRoute, getCreateResultIndexSql());
                }
                initTableMap.put(tableExistsKey, true);
            }
            // 每次都执行表结构增量变更SQL
            for (String alterSql : getAlterTableSql(dbRoute)) {
                // Runs on every call, outside the cached check, so any statement returned by
                // getAlterTableSql must be safe to repeat.
                DB.execute(dbRoute, alterSql);
            }
        }
    }

    /**
     * 表结构增量变更所需要的sql
     *
     * @return 表结构变更所需要的sql
     */
    private static List<String> getAlterTableSql(DBRoute dbRoute) {
        List<String> ret = new ArrayList<>();
        return ret;
    }

    /**
     * 获取创建索引SQL
     */
    static String getCreateIndexSql() {
        // Both index getters follow this one setting, so the process and result index SQL always
        // use the same form.
        if (IdempotentConfig.isIndexExistWithTableName()) {
            return CREATE_INDEX_WITH_TABLE_NAME;
        } else {
            return CREATE_INDEX;
        }
    }

    /**
     * 获取创建结果表索引SQL
     */
    static String getCreateResultIndexSql() {
        if (IdempotentConfig.isIndexExistWithTableName()) {
            return CREATE_RESULT_INDEX_WITH_TABLE_NAME;
        } else {
            return CREATE_RESULT_INDEX;
        }
    }

    /**
     * 生成表初始化状态的缓存键
     *
     * @param dbRoute 路由配置
     * @return tenantId + '_' + accountId + '_' + routeKey
     */
    private static String getKey(DBRoute dbRoute) {
        // Requires a current RequestContext; e.g. tenant "t1", account "100", route key "r" give
        // "t1_100_r", so each tenant, account and route pair is initialized separately.
        StringBuilder sb = new StringBuilder(RequestContext.get().getTenantId());
        sb.append("_").append(RequestContext.get().getAccountId()).append("_").append(dbRoute.getRouteKey());
        return sb.toString();
    }

}
