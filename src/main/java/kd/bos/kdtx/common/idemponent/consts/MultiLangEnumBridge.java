/*
 * Holds one default text for an enum label and hands it back from loadKDString; the other two
 * constructor arguments are accepted but not kept.
 */
package kd.bos.kdtx.common.idemponent.consts;

/**
 * 枚举多语言桥接; 此处没有语言包, resourceId 与 systemType 不做查找, 返回默认描述
 */
public class MultiLangEnumBridge {

    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
