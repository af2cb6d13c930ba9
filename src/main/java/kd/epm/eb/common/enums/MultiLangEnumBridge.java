/*
 * Keeps only the three final strings, so an instance can be serialized and passed on, and each
 * loadKDString call resolves the text anew through ResManager.
 */
package kd.epm.eb.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存原文、资源键和资源工程，取值时按当前语言加载
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;
    private final String key;
    private final String resource;

    public MultiLangEnumBridge(String text, String key, String resource) {
        this.text = text;
        this.key = key;
        this.resource = resource;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, resource);
    }
}
