// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.context;

/**
 * The platform attaches an operation context to its logs; there is none here, so this does nothing.
 */
public class OperationContextCreator {

    public static void getOrCreateDefault(String appId) {
    }
}
