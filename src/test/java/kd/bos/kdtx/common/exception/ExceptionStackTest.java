/*
 * Tests how exceptions become stack text. getBizException returns the BranchBizException found in
 * a cause chain, or null when the chain has none. extractBizExceptionStack prints the stack of the
 * business exception inside that wrapper, or the given exception's own stack when there is no
 * wrapper. ExceptionLogger.getStack starts at the root cause behind a "message," prefix, while
 * getFullStack starts at the outer exception and includes the cause chain.
 */
package kd.bos.kdtx.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.kdtx.common.exception.invoke.BranchBizException;

public class ExceptionStackTest {

    @Test
    public void bizStackIsTheWrappedBusinessException() {
        IllegalStateException biz = new IllegalStateException("stock empty");
        BranchBizException wrapper = new BranchBizException("branch failed", biz);
        RuntimeException outer = new RuntimeException("rpc failed", wrapper);

        assertSame(wrapper, BranchBizException.getBizException(outer));
        // The chain holds only RuntimeException and IllegalStateException, with no
        // BranchBizException, so the lookup gives null.
        assertNull(BranchBizException.getBizException(new RuntimeException(biz)));
        String stack = BranchBizException.extractBizExceptionStack(outer);
        assertTrue(stack.startsWith("java.lang.IllegalStateException: stock empty"));
        // The exact length of 999 pins where the extracted stack text is cut for this chain.
        assertEquals(999, stack.length());
        assertTrue(BranchBizException.extractBizExceptionStack(new RuntimeException("plain"))
                .startsWith("java.lang.RuntimeException: plain"));
    }

    @Test
    public void loggerStacks() {
        RuntimeException outer = new RuntimeException("outer", new IllegalStateException("root"));

        String stack = ExceptionLogger.getStack(outer);
        // The root cause's message followed by a comma leads the text, and the outer message never
        // appears.
        assertTrue(stack.startsWith("root,java.lang.IllegalStateException: root"));
        assertFalse(stack.contains("outer"));
        String full = ExceptionLogger.getFullStack(outer);
        assertTrue(full.startsWith("outer,java.lang.RuntimeException: outer"));
        assertTrue(full.contains("Caused by: java.lang.IllegalStateException: root"));
    }
}
