/*
 * Turns the card recognizer's JSON into a serializable bank card result. Gson maps the JSON onto
 * RecognizeResultData, and only the "bank_card" type is accepted. The number, bank name and expiry
 * items are then copied out.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.ccrengine;

import com.google.gson.Gson;
import com.pelrofen.sdk.vpumorecardpicprekv.models.RecognizeResultData;

import java.io.Serializable;

/**
 * 银行卡识别结果
 */
public class CCREngine {

    public static class ResultData implements Serializable {
        private String cardNumber;
        private String bankName;
        private String expire;

        /** The engine's recognition JSON, parsed as the SDK parses it; null when it holds no bank card number. */
        public static ResultData fromJson(String json) {
            RecognizeResultData data;
            try {
                data = new Gson().fromJson(json, RecognizeResultData.class);
            } catch (RuntimeException e) {
                return null;
            }
            if (data == null || data.getItem_list() == null || !"bank_card".equals(data.getType())) {
                return null;
            }
            ResultData result = new ResultData();
            // Items are matched by key, so a repeated key keeps its last value and unknown keys
            // are ignored.
            for (RecognizeResultData.ItemListBean item : data.getItem_list()) {
                if ("number".equals(item.getKey())) {
                    // Spaces inside the number are removed, so "6222 0211 0000" becomes
                    // "622202110000".
                    result.cardNumber = item.getValue() == null ? null : item.getValue().replace(" ", "");
                } else if ("bank_name".equals(item.getKey())) {
                    result.bankName = item.getValue();
                } else if ("expire".equals(item.getKey())) {
                    result.expire = item.getValue();
                }
            }
            // A card without a number counts as no result, even if a bank name or expiry was read.
            return result.cardNumber == null || result.cardNumber.isEmpty() ? null : result;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        @Override
        public String toString() {
            return "ResultData{cardNumber=" + cardNumber + ", bankName=" + bankName + ", expire=" + expire + "}";
        }
    }
}
