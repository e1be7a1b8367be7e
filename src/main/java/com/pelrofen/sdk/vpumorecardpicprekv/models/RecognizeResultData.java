/*
 * Gson model of a recognizer result: the card type string and its list of key/value items.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.models;

import java.util.List;

/**
 * 识别结果：卡片类型与字段列表
 */
public class RecognizeResultData {
    private String type;
    /**
     * Both card parsers give no result when this list is null or the type does not match.
     */
    private List<ItemListBean> item_list;

    public String getType() {
        return type;
    }

    public List<ItemListBean> getItem_list() {
        return item_list;
    }

    public static class ItemListBean {
        private String key;
        private String value;
        private String description;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
