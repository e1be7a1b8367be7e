/*
 * Holds the fields of one ID card side and the path of its saved image. fromJson maps the
 * recognizer JSON through Gson into RecognizeResultData and requires the "id_card" type. It then
 * copies each known item key into its field and decides the side from which fields were found.
 * Finally it reads the rotation from the raw JSON's top-level "angle" key.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.idcardscan;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelrofen.sdk.vpumorecardpicprekv.models.RecognizeResultData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 身份证识别结果：人像面或国徽面的字段，与保存的卡片图像路径
 */
public class ResultData implements Serializable {
    /**
     * True for the portrait side: set when neither an issuing authority nor a validity period was
     * read.
     */
    private boolean front;
    private String name;
    private String sex;
    private String national;
    private String birthday;
    private String address;
    private String id;
    private String issueAuthority;
    private String validity;
    private String oriImagePath;
    /**
     * Rotation reported by the recognizer, 0 when absent.
     */
    private int angel;

    /** The engine's recognition JSON, parsed as the SDK parses it; null when it holds no ID card. */
    public static ResultData fromJson(String json, String oriImagePath) {
        RecognizeResultData data;
        try {
            data = new Gson().fromJson(json, RecognizeResultData.class);
        } catch (RuntimeException e) {
            // Malformed JSON makes Gson throw, which yields no result.
            return null;
        }
        if (data == null || data.getItem_list() == null || !"id_card".equals(data.getType())) {
            return null;
        }
        ResultData result = new ResultData();
        for (RecognizeResultData.ItemListBean item : data.getItem_list()) {
            String value = item.getValue();
            // String.valueOf turns a null key into "null", which falls to the default case instead
            // of making the string switch throw.
            switch (String.valueOf(item.getKey())) {
                case "name": result.name = value; break;
                case "sex": result.sex = value; break;
                case "nation": result.national = value; break;
                case "birth": result.birthday = value; break;
                case "address": result.address = value; break;
                case "id_number": result.id = value; break;
                case "issue_authority": result.issueAuthority = value; break;
                case "validate_date": result.validity = value; break;
                // Keys not listed are ignored, and a repeated key keeps its last value.
                default: break;
            }
        }
        // Example: items with only "name" and "id_number" give front true, while any non-empty
        // "issue_authority" or "validate_date" value gives false.
        result.front = TextUtils.isEmpty(result.issueAuthority) && TextUtils.isEmpty(result.validity);
        // Stored as given; the scan activity writes the image to this path only after this method
        // returns.
        result.oriImagePath = oriImagePath;
        try {
            // The JSON is parsed a second time because the angle is outside the mapped model;
            // optInt gives 0 when the key is missing or not a number.
            result.angel = new JSONObject(json).optInt("angle");
        } catch (JSONException e) {
            result.angel = 0;
        }
        return result;
    }

    public boolean isFront() { return front; }
    public String getName() { return name; }
    public String getSex() { return sex; }
    public String getNational() { return national; }
    public String getBirthday() { return birthday; }
    public String getAddress() { return address; }
    public String getId() { return id; }
    public String getOriImagePath() { return oriImagePath; }
    public int getAngel() { return angel; }
    public String getValidity() { return validity; }

    @Override
    public String toString() {
        return "ResultData{front=" + front + ", name=" + name + ", sex=" + sex + ", national=" + national + ", birthday=" + birthday
                + ", address=" + address + ", id=" + id + ", issueAuthority=" + issueAuthority + ", validity=" + validity
                + ", oriImagePath=" + oriImagePath + ", angel=" + angel + "}";
    }
}
