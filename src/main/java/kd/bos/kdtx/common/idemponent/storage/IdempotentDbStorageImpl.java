/*
 * Keeps idempotency records for remote calls in two database tables: t_idem_rpcidempotentprocess
 * holds one row per key with its execute status, renewal time and alive time, and
 * t_idem_rpcidempotentresult holds result strings. A call is recorded by save and kept alive by
 * renewal while its status is '0'. It is then closed by executeCompleted (status '1', result
 * stored) or by executeException (status '2'). get and copySuccessResult read these rows back, and
 * cleanHistory and deleteIdem remove them. frenewaltime and falivedtime are milliseconds, compared
 * directly with System.currentTimeMillis().
 */
package kd.bos.kdtx.common.idemponent.storage;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class IdempotentDbStorageImpl implements IdempotentStorageService {

    private final static Log logger = LogFactory.getLog(IdempotentDbStorageImpl.class);

    /**
     * Added to frenewaltime by each renewal, in milliseconds to match the stored epoch-millisecond
     * times.
     */
    private final static Long RENEWAL_INTERVAL = 60 * 1000L; // 任务自动续期时间 1分钟

    @Override
    public void save(DBRoute dbRoute, RpcIdempotentProcess rpcIdempotentProcess) {
        Long begin=System.currentTimeMillis();
        try {
            String sql =
                    "insert into t_idem_rpcidempotentprocess(fidempotentkey,fcreatedtime,frenewalinstance,frenewaltime,falivedtime,fexecutestatus,fisResultNew) "
                            + "values (?, ?, ?, ?, ?, ?, ?)";
            String idempotentKey = rpcIdempotentProcess.getIdempotentKey();
            Date createdTime = rpcIdempotentProcess.getCreatedTime();
            String renewalInstance = rpcIdempotentProcess.getRenewalInstance();
            Long renewalTime = rpcIdempotentProcess.getRenewalTime();
            Long alivedTime = rpcIdempotentProcess.getAliveTime();
            String executeStatus = rpcIdempotentProcess.getExecuteStatus();
            // fisResultNew is always written as "1", so rows saved here take the result-table path
            // in executeCompleted rather than storing the result in the process row.
            Object[] param = {
                    idempotentKey, createdTime, renewalInstance, renewalTime, alivedTime,
                    executeStatus,"1"
            };
            try (TXHandle tx = TX.notSupported()) {
                DB.execute(dbRoute, sql, param);
            }

        } catch (Exception e) {
            // Any SQL failure is rethrown unchecked with the original as its cause, and the debug
            // timing is then not logged.
            throw new RuntimeException(e);
        }
        Long end=System.currentTimeMillis();
        logger.debug("DB保存幂等数据，耗时："+(end-begin)+"ms");
    }

    @Override
    public RpcIdempotentProcess get(DBRoute dbRoute, String idempotentKey) {

        Long begin=System.currentTimeMillis();
        String sql =
                "select fidempotentkey,fexecutestatus,frenewaltime,falivedtime from t_idem_rpcidempotentprocess where fidempotentkey = ?";
        return DB.query(dbRoute, sql, new Object[] {idempotentKey},
                new ResultSetHandler<RpcIdempotentProcess>() {
                    @Override
                    public RpcIdempotentProcess handle(ResultSet resultSet) throws Exception {
                        // Only the first matching row is mapped, and only four columns are read,
                        // so created time, renewal instance and result stay unset. A SQL NULL in
                        // either time column comes back as 0 from getLong. When no row matches,
                        // the method returns null rather than an empty object.
                        if (resultSet.next()) {
                            RpcIdempotentProcess rpcIdempotentProcess = new RpcIdempotentProcess();
                            rpcIdempotentProcess.setIdempotentKey(resultSet.getString("fidempotentkey"));
                            rpcIdempotentProcess.setExecuteStatus(resultSet.getString("fexecutestatus"));
                            rpcIdempotentProcess.setRenewalTime(resultSet.getLong("frenewaltime"));
                            rpcIdempotentProcess.setAliveTime(resultSet.getLong("falivedtime"));
                            Long end=System.currentTimeMillis();
                            logger.debug("DB查询幂等数据，耗时："+(end-begin)+"ms");
                            return rpcIdempotentProcess;
                        }
                        Long end=System.currentTimeMillis();
                        logger.debug("DB查询幂等数据，耗时："+(end-begin)+"ms");
                        return null;
                    }
                });
    }

    @Override
    public void renewal(DBRoute dbRoute, String renewalInstance) {
        // Extends only rows owned by this instance that are still in status '0' and not yet
        // expired. For example, frenewaltime 1000000 and falivedtime 30000 at now 1020000 gives
        // 1030000 > 1020000, so frenewaltime becomes 1060000. At now 1040000 the row is left to
        // expire.
        String sql =
                "update t_idem_rpcidempotentprocess SET frenewaltime = frenewaltime + ? WHERE frenewalinstance = ? AND fexecutestatus = '0' AND frenewaltime + falivedtime > ?";
        try (TXHandle h = TX.notSupported()) {
            DB.execute(dbRoute, sql, new Object[] {
                    RENEWAL_INTERVAL, renewalInstance, System.currentTimeMillis()
            });
        }
    }

    @Override
    public String copySuccessResult(DBRoute dbRoute, String idempotentKey) {
        Long begin=System.currentTimeMillis();
        String resultSql=  "select fresult from t_idem_rpcidempotentresult where fidempotentkey = ?";
        // Looks in the result table first, where executeCompleted writes results for flagged rows;
        // a missing row yields "" so that isBlank routes to the fallback.
        String result= DB.query(dbRoute, resultSql, new Object[] {idempotentKey}, resultSet->{
            if (resultSet.next()){
                return resultSet.getString("fresult");
            }
            return "";
        });

        // Falls back to the fresult column of the process row, which executeCompleted fills for
        // unflagged rows, and only once its status is '1'. The method returns "" when neither
        // table has a result.
        if (StringUtils.isBlank(result)){
            String sql = "select fresult from t_idem_rpcidempotentprocess where fidempotentkey = ? and fexecutestatus = '1'";
            return  DB.query(dbRoute, sql, new Object[] {idempotentKey}, resultSet->{
                Long end=System.currentTimeMillis();
                logger.debug("DB查询幂等结果复制数据，耗时："+(end-begin)+"ms");
                if (resultSet.next()){
                    return resultSet.getString("fresult");
                }
                return "";
            });
        }
        return result;
    }

    @Override
    public void executeCompleted(DBRoute dbRoute, String idempotentKey, String result) {
        Long begin=System.currentTimeMillis();
        String selectSql="select fisResultNew from t_idem_rpcidempotentprocess where fidempotentkey = ?";
        // Starts false, so a key with no process row is treated like an unflagged row and goes to
        // the plain update, which then matches nothing.
        AtomicBoolean fisResultNew=new AtomicBoolean(false);
        DB.query(dbRoute, selectSql, new Object[] {idempotentKey}, resultSet -> {
            if (resultSet.next()){
                fisResultNew. set( resultSet.getBoolean("fisResultNew"));
            }
            return null;
        });
        //如果是新的结果
        if (fisResultNew.get()){
            String sql =
                    "update t_idem_rpcidempotentprocess set fexecutestatus = ?, frenewaltime = ? where fidempotentkey = ?";
            String resultSql="insert into t_idem_rpcidempotentresult (fidempotentkey,fcreatedtime,fresult,ftype) "
                    + " values (?, "
                    + " ?, ?,?)";
            // All three statements share one TX.required handle. Deleting first means a repeated
            // completion for the same key replaces the earlier result row instead of adding a
            // second one.
            try (TXHandle h = TX.required()) {
                //先删除原有
                String deleteSql="delete from t_idem_rpcidempotentresult where fidempotentkey = ?";
                DB.execute(dbRoute, deleteSql, new Object[] {idempotentKey});
                // frenewaltime is reset to now on completion, so the row lives for falivedtime
                // more milliseconds before cleanHistory removes it.
                DB.execute(dbRoute, sql, new Object[] {
                        "1", System.currentTimeMillis(), idempotentKey
                });
                // ftype "1" marks these rows for the one-day purge in cleanHistory.
                DB.execute(dbRoute, resultSql, new Object[] {
                        idempotentKey,new Date(),result,"1"
                });
            }
        }else {
            String sql =
                    "update t_idem_rpcidempotentprocess set fresult = ?, fexecutestatus = ?, frenewaltime = ? where fidempotentkey = ?";
            try (TXHandle h = TX.required()) {
                DB.execute(dbRoute, sql, new Object[] {
                        result, "1", System.currentTimeMillis(), idempotentKey
                });
            }
        }

        Long end=System.currentTimeMillis();
        logger.debug("DB更新幂等结果，耗时："+(end-begin)+"ms");
    }

    @Override
    public void executeException(DBRoute dbRoute, String idempotentKey) {
        String sql =
                "update t_idem_rpcidempotentprocess set fexecutestatus = ?, frenewaltime = ? where fidempotentkey = ?";
        try (TXHandle h = TX.notSupported()) {
            // Status "2" is not '0', so renewal no longer extends the row, and the fallback in
            // copySuccessResult, which needs '1', returns nothing for it. Setting frenewaltime to
            // now starts the expiry countdown.
            DB.execute(dbRoute, sql, new Object[] {
                    "2", System.currentTimeMillis(), idempotentKey
            });
        }
    }

    @Override
    public void cleanHistory(DBRoute dbRoute) {
        // Removes process rows whose renewal time plus alive time has already passed, whatever
        // their status.
        String sql =
                "delete from t_idem_rpcidempotentprocess where frenewaltime + falivedtime < ?";
        try (TXHandle h = TX.notSupported()) {
            DB.execute(dbRoute, sql, new Object[] {System.currentTimeMillis()});
        }

        // Result rows are purged by age instead: ftype '1' rows created more than one day ago in
        // the system default time zone, regardless of their process row.
        String resultSql=  "delete from t_idem_rpcidempotentresult where ftype = '1' and fcreatedtime < ?";
        try (TXHandle h = TX.notSupported()) {
            LocalDateTime oneDayAgo = LocalDateTime.now().minusDays(1);
            Date oneDayAgoDate = Date.from(oneDayAgo.atZone(ZoneId.systemDefault()).toInstant());
            DB.execute(dbRoute, resultSql, new Object[] {oneDayAgoDate});
        }
    }

    @Override
    public void deleteIdem(DBRoute dbRoute, String idempotentKey) {
        String sql =
                "delete from t_idem_rpcidempotentprocess where fidempotentkey = ?";
        String resultSql=  "delete from t_idem_rpcidempotentresult where fidempotentkey = ?";
        // Both deletes run under one handle, and afterwards get returns null and copySuccessResult
        // returns "" for the key.
        try (TXHandle h = TX.notSupported()) {
            DB.execute(dbRoute, sql, new Object[] {idempotentKey});
            DB.execute(dbRoute, resultSql, new Object[] {idempotentKey});
        }
    }
}
