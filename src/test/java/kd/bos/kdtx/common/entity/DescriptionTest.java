/*
 * Checks several text forms. Branch info joins scene and status with a colon and adds the error
 * only once it is set. TxInfo joins its two values with a dash, and one concurrency policy reports
 * its display name.
 */
package kd.bos.kdtx.common.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.response.CompensateResponse;

public class DescriptionTest {

    @Test
    public void descriptions() {
        BranchExecuteInfo info = new BranchExecuteInfo();
        info.setBranchSceneName("Pay");
        info.setBranchStatusDesc("Failed");
        assertEquals("Pay:Failed", info.toString());
        info.setBranchError("timeout");
        assertEquals("Pay:Failed:timeout", info.toString());

        assertEquals("a1-pay", new CompensateResponse.TxInfo("a1", "pay").toString());
        assertEquals("返回执行结果", ConcurrentPolicyEnum.COPY_EXECUTE_RESULT.getName());
    }
}
