// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.instance;

public class Instance {

    /**
     * True when the system property lightweightdeploy is "true"; false by default.
     */
    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightweightdeploy");
    }
}
