/*
 * Wraps the native card-recognition library VpuMoreCardPicPreKV for Android callers through thin
 * public wrappers over its static calls, several of which first reject empty inputs with a
 * 40301-style code. The card, Bitmap and YUV recognizers create the output folder and then send
 * the native JSON through post_process, which parses it with Gson, cleans each field with the
 * helper for the current card type and serializes it again. Quality-inspection JSON, from the
 * attack-detection methods or from a "qualityInspect" item, goes through getQualityInspectionBean
 * so that its risk tags agree with the style and integrity verdicts. The card type that picks
 * these rules comes from ICCardUtil.getRecognizerType(), not from an argument. initRecognizer
 * refuses to run on the main thread before delegating to AppKeyManager.InitEngine.
 */
package com.pelrofen.sdk.vpumorecardpicprekv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.pelrofen.sdk.nativelib.VpuMoreCardPicPreKV;
import com.pelrofen.sdk.vpumorecardpicprekv.models.QualityInspectionBean;
import com.pelrofen.sdk.vpumorecardpicprekv.models.RecognizeResultData;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.ICCardUtil;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 基类
 */
public abstract class BaseCardRecognizer extends AppKeyManager {

    /**
     * Tag for the LogUtils calls in this class; trimImage's first log line is the one that goes to
     * android.util.Log under its own tag instead.
     */
    private static final String TAG = "ISBaseSDK";

    /**
     * Builds a fresh map on every call from each RecognizerType handled here to the lowercase name
     * that native setRecognizerType takes as its third argument; a type not in the map, null
     * included, looks up as null.
     */
    private HashMap<ICCardUtil.RecognizerType, String> getCardTypeMap() {
        HashMap<ICCardUtil.RecognizerType, String> typeHashMap = new HashMap<>();
        typeHashMap.put(ICCardUtil.RecognizerType.id_card, "id_card");
        typeHashMap.put(ICCardUtil.RecognizerType.bank_card, "bank_card");
        typeHashMap.put(ICCardUtil.RecognizerType.business_license, "business_license");
        typeHashMap.put(ICCardUtil.RecognizerType.vehicle_license, "vehicle_license");
        typeHashMap.put(ICCardUtil.RecognizerType.driver_license, "driver_license");
        typeHashMap.put(ICCardUtil.RecognizerType.hongkong_id_card, "hongkong_id_card");
        typeHashMap.put(ICCardUtil.RecognizerType.hk_mocao_taiwan_passport, "hk_mocao_taiwan_passport");
        return typeHashMap;
    }

    /**
     * Turns the description language into the native code: description_zh gives 0, description_en
     * gives 1, and any other value, null included, stays -1.
     */
    private int setDescriptionType(ICCardUtil.DescriptionType descriptionType) {
        int type = -1;
        if (descriptionType == ICCardUtil.DescriptionType.description_zh) {
            type = 0;
        } else if (descriptionType == ICCardUtil.DescriptionType.description_en) {
            type = 1;
        }
        return type;
    }


    /**
     * 设置人像识别模型地址
     *
     * @param face_model_path 设置人像识别模型路径，文件不存在时传 null
     * @return 底层返回值
     */
    public int SetFaceModelPath(String face_model_path) {
        LogUtils.log(TAG, "SetFaceModelPath() called with: face_model_path = [" + face_model_path + "]");
        // A path naming no existing file is sent on as null, so the native side sees the same null
        // for an absent argument and for a missing model file.
        if (face_model_path != null && !new File(face_model_path).exists()) {
            face_model_path = null;
        }
        return VpuMoreCardPicPreKV.setFaceModelPath(face_model_path);
    }

    /**
     * 获取版本号
     *
     * @return 版本号，出错时为空字符串
     */
    public String GetVersion() {
        LogUtils.log(TAG, "GetVersion() called");
        // Starts empty so that a native call failing with an Exception yields "" instead of
        // propagating.
        String version = "";
        try {
            version = VpuMoreCardPicPreKV.GetVersion();
        } catch (Exception e) {
            LogUtils.log(TAG, e);
        }
        return version;
    }

    /**
     * 识别证件
     *
     * @param picPath  图片路径
     * @param rootPath 保存活体检测图片路径
     * @return 识别结果
     */
    public String RecognizeCard(String picPath, String rootPath, double expand_pix /*外边框 长宽扩展的像素点个数,默认 10.0*/) {
        LogUtils.log(TAG, "RecognizeCard() called with: picPath = [" + picPath + "], rootPath = [" + rootPath + "], expand_pix = [" + expand_pix + "]");
        // Non-positive padding falls back to the 10-pixel default: 0 and -3.5 both become 10.0,
        // while 2.5 is passed through unchanged.
        if (expand_pix <= 0) {
            expand_pix = 10.0;
        }

        // An empty or non-existent image path returns the string code "40301" before any native
        // call is made.
        if (TextUtils.isEmpty(picPath)) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, picPath, "picPath cannot be null, please specify one");
            return "40301";
        } else {
            File path = new File(picPath);
            if (!path.exists()) {
                LogUtils.setLoglevel(LogUtils.LogLevel.e);
                LogUtils.log(TAG, picPath, "picPath not exist,Please specify a normal image path");
                return "40301";
            }
        }

        // An empty rootPath skips folder creation and is handed to the native call unchanged.
        if (!TextUtils.isEmpty(rootPath)) {
            File path = new File(rootPath);
            if (!path.exists()) {
                path.mkdirs();
            }
        }
        // The raw native output goes through post_process, so callers get cleaned JSON, "304"
        // unchanged, or null when the output is empty or cannot be parsed.
        String results = VpuMoreCardPicPreKV.RecognizeCard(picPath, rootPath, expand_pix);
        return post_process(results);
    }

    /**
     * 识别证件
     *
     * @param imgBitmap 图片
     * @param rootPath  保存活体检测图片路径
     * @return 识别结果
     */
    public String RecognizeCardBmp(Bitmap imgBitmap, String rootPath, double expand_pix /*外边框 长宽扩展的像素点个数,默认 10.0*/) {
        if (expand_pix <= 0) {
            expand_pix = 10.0;
        }
        LogUtils.log(TAG, "RecognizeCard() called with: picPath = [" + imgBitmap + "], rootPath = [" + rootPath + "], expand_pix = [" + expand_pix + "]");
        // Same contract as RecognizeCard, except that only a null Bitmap is rejected; the image
        // itself is not inspected here.
        if (imgBitmap == null) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "picPath cannot be null, please specify one");
            return "40301";
        }

        if (!TextUtils.isEmpty(rootPath)) {
            File path = new File(rootPath);
            if (!path.exists()) {
                path.mkdirs();
            }
        }
        String results = VpuMoreCardPicPreKV.RecognizeCardBmp(imgBitmap, rootPath, expand_pix);
        return post_process(results);
    }

    /**
     * 识别证件
     *
     * @param data     获得预览数据
     * @param width    预览宽
     * @param height   预览高
     * @param rootPath 保存活体检测图片路径
     * @param expand_pix  外边框 长宽扩展的像素点个数,默认 10.0
     * @return 识别结果
     */
    public String RecognizeCardYUV(byte[] data, int width, int height, String rootPath, double expand_pix) {
        LogUtils.log(TAG, "recognizeCardYUV() called with: data = [" + data + "], width = [" + width + "], height = [" + height + "], rootPath = [" + rootPath + "], expand_pix = [" + expand_pix + "]");
        if (expand_pix <= 0) {
            expand_pix = 10.0;
        }
        // Null or zero-length preview data is rejected with "40301"; width and height are not
        // checked against the buffer length and go to the native call as given.
        if (data == null || data.length == 0) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "data cannot be null, please specify one");
            return "40301";
        }

        if (!TextUtils.isEmpty(rootPath)) {
            File path = new File(rootPath);
            if (!path.exists()) {
                path.mkdirs();
            }
        }

        String results = VpuMoreCardPicPreKV.RecognizeCardYUV(data, width, height, rootPath, expand_pix);
        return post_process(results);
    }

    /**
     * 释放资源
     */
    public void releaseRecognizer() {
        LogUtils.log(TAG, "releaseRecognizer() called");
        // UnsatisfiedLinkError is caught, so a release that cannot reach the native symbol only
        // prints a stack trace and does not crash the caller.
        try {
            VpuMoreCardPicPreKV.ReleaseMemory();
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
        }
    }

    /**
     * @param modelPathMnnDet 初始化传入的mnn_det.jet 文件路径
     */
    public int initRecognizer(Context context, String key, String modelPathMnnDet) {
        LogUtils.log(TAG, "initRecognizer() called with: context = [" + context + "], appKey = [***], model_path_mnn_det = [" + modelPathMnnDet + "]");
        // The checks run in a fixed order and the first failure wins, each returning -40301:
        // calling thread, context, app key, then detector model path. Because a call on the main
        // thread is refused outright, initialization has to be scheduled on a worker thread.
        if (isMainThread()) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "please initialize in child thread");
            return -40301;
        }
        if (context == null) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "context cannot be null, please specify one");
            return -40301;
        }

        if (TextUtils.isEmpty(key)) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "appKey cannot be null, please specify one");
            return -40301;
        }
        if (TextUtils.isEmpty(modelPathMnnDet)) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "model_path_mnn_det cannot be null, please specify one");
            return -40301;
        }

        // AppKeyManager.InitEngine receives the arguments only after every check passes, and its
        // return value is passed back unchanged.
        return super.InitEngine(context, key, modelPathMnnDet);
    }

    /**
     * 设置识别的证件类型
     *
     * @param modelPathBankcardIdcard 识别模型路径
     * @param recognizerType          证件类型
     * @return 底层返回值，模型路径为空时为 40301
     */
    public int SetRecognizerType(String modelPathBankcardIdcard, ICCardUtil.RecognizerType recognizerType) {
        LogUtils.log(TAG, "SetRecognizerType() called with: model_path_bankcard_idcard = [" + modelPathBankcardIdcard + "], recognizerType = [" + recognizerType + "]");
        // Maps the enum to the integer the native layer takes, id_card 0 through
        // hk_mocao_taiwan_passport 6 in the order of the checks below, and a null type stays -1.
        // For example bank_card yields 1 here and the name "bank_card" through getCardTypeMap.
        int recognizer_type = -1;
        if (recognizerType == ICCardUtil.RecognizerType.id_card) {
            recognizer_type = 0;
        } else if (recognizerType == ICCardUtil.RecognizerType.bank_card) {
            recognizer_type = 1;
        } else if (recognizerType == ICCardUtil.RecognizerType.business_license) {
            recognizer_type = 2;
        } else if (recognizerType == ICCardUtil.RecognizerType.vehicle_license) {
            recognizer_type = 3;
        } else if (recognizerType == ICCardUtil.RecognizerType.driver_license) {
            recognizer_type = 4;
        } else if (recognizerType == ICCardUtil.RecognizerType.hongkong_id_card) {
            recognizer_type = 5;
        } else if (recognizerType == ICCardUtil.RecognizerType.hk_mocao_taiwan_passport) {
            recognizer_type = 6;
        }
        // This check runs after the mapping and returns positive 40301, whereas the other
        // int-returning checks in this class return -40301.
        if (TextUtils.isEmpty(modelPathBankcardIdcard)) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "model_path_bankcard_idcard cannot be null, please specify one");
            return 40301;
        }
        // The native call gets the model path, the integer code, the type's name string (null for
        // a null type) and the language code that setDescriptionType derives from
        // ICCardUtil.getDescriptionType().
        return VpuMoreCardPicPreKV.setRecognizerType(modelPathBankcardIdcard, recognizer_type, getCardTypeMap().get(recognizerType), setDescriptionType(ICCardUtil.getDescriptionType()));
    }

    /**
     * 设置边框检测分辨率
     *
     * @param resolution 边框检测分辨率
     * @return 底层返回值，出错时为 -1
     */
    public int SetVerification(int resolution) {
        LogUtils.log(TAG, "SetVerification() called with: verification = [" + resolution + "]");
        // Stays -1 when the native call throws an Exception.
        int result = -1;
        try {
            result = VpuMoreCardPicPreKV.setVerification(resolution);
        } catch (Exception e) {
            LogUtils.log(TAG, e);
        }
        return result;
    }

    /**
     * 裁剪图片
     *
     * @param in_path         传入文件的绝对路径
     * @param out_path        裁剪后存放文件的绝对路径
     * @param expansion_crop_ 外边框的像素点个数
     * @return -40301：路径为空，否则为底层返回值
     */
    public int trimImage(String in_path, String out_path, int expansion_crop_) {
        // This entry log goes straight to android.util.Log at error level under the tag
        // "trimImage", without passing through LogUtils.
        Log.e("trimImage", "trimImage() called with: path = [" + in_path + "], out_path = [" + out_path + "], expansionCrop = [" + expansion_crop_ + "]");
        // Both paths must be non-empty or -40301 is returned; the crop expansion is passed to
        // trimImageS without any range check.
        if (TextUtils.isEmpty(in_path)) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "path cannot be null, please specify one");
            return -40301;
        }
        if (TextUtils.isEmpty(out_path)) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "out_path cannot be null, please specify one");
            return -40301;
        }
        return VpuMoreCardPicPreKV.trimImageS(in_path, out_path, expansion_crop_);
    }


    /**
     * 边框检测
     *
     * @param path         图片路径
     * @param point_result 边框检测结果,外边框
     * @return -40301：路径为空，否则为底层返回值
     */
    public int detectBorder(String path, int[] point_result) {
        LogUtils.log(TAG, "detectBorder() called with: path = [" + path + "], border = [" + point_result + "]");
        if (TextUtils.isEmpty(path)) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "path cannot be null, please specify one");
            return -40301;
        }

        // The caller's point_result array goes to the native detector together with the path; no
        // size check is made here.
        return VpuMoreCardPicPreKV.detectBorder(path, point_result);
    }

    /**
     * 人脸比对
     *
     * @param bankcard_idcard_path 模型路径
     * @param img_path             证件图路径
     * @param face_path            人像图路径
     * @return 比对结果
     */
    public String CheckCardFace(String bankcard_idcard_path, String img_path, String face_path) {
        LogUtils.log(TAG, "CheckCardFace() called with: face_model_path = [" + bankcard_idcard_path + "], img_path = [" + img_path + "], image_face_path = [" + face_path + "]");
        // No argument is validated; every value, null included, goes straight to the native face
        // comparison.
        return VpuMoreCardPicPreKV.checkCardFace(bankcard_idcard_path, img_path, face_path);
    }

    /**
     * 检测攻击，仅身份证与银行卡
     *
     * @param model_path_mnn_cls 模型路径
     * @param imgPath            图片路径
     * @return 质量检测结果
     */
    public String DetectImageAndAttack(String model_path_mnn_cls, String imgPath) {
        // Attack detection runs only when ICCardUtil's current recognizer type is id_card or
        // bank_card; any other type returns "" without reaching the native layer.
        if (ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.id_card
                && ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.bank_card) {
            return "";
        }
        LogUtils.log(TAG, "DetectImageAndAttack() called with: model_path_mnn_cls = [" + model_path_mnn_cls + "], imgPath = [" + imgPath + "]");
        // The native detect-and-recognize setting is applied with this model path before each
        // detection, and the raw result is then reconciled by getQualityInspectionBean.
        VpuMoreCardPicPreKV.setDetectImageAndRecognize(model_path_mnn_cls, -4);
        String result = VpuMoreCardPicPreKV.detectImageAndAttack(model_path_mnn_cls, imgPath);
        return getQualityInspectionBean(result);
    }

    /**
     * 检测攻击，仅身份证与银行卡
     *
     * @param model_path_mnn_cls 模型路径
     * @param imgBitmap          图片bitmap
     * @return 质量检测结果
     */
    public String DetectImageAndAttackBmp(String model_path_mnn_cls, Bitmap imgBitmap) {
        if (ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.id_card
                && ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.bank_card) {
            return "";
        }
        // The type gate comes first, so for a type other than id_card or bank_card a null Bitmap
        // returns "" rather than "40301".
        if (imgBitmap == null) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "imgBitmap cannot be null, please specify one");
            return "40301";
        }
        LogUtils.log(TAG, "DetectImageAndAttack() called with: model_path_mnn_cls = [" + model_path_mnn_cls + "], imgPath = [" + imgBitmap + "]");
        VpuMoreCardPicPreKV.setDetectImageAndRecognize(model_path_mnn_cls, -4);
        String result = VpuMoreCardPicPreKV.detectImageAndAttackBmp(model_path_mnn_cls, imgBitmap);
        return getQualityInspectionBean(result);
    }

    /**
     * 检测 yuv 格式攻击，仅身份证与银行卡
     *
     * @param model_path_mnn_cls
     * @param yuv
     * @param width
     * @param height
     * @return 质量检测结果
     */
    public String detectYuvImageAndAttack(String model_path_mnn_cls, byte[] yuv, int width, int height) {
        if (ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.id_card
                && ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.bank_card) {
            return "";
        }
        LogUtils.log(TAG, "detectYuvImageAndAttack() called with: model_path_mnn_cls = [" + model_path_mnn_cls + "], yuvImage = [" + yuv + "], width = [" + width + "], height = [" + height + "]");

        // Unlike the path and Bitmap overloads, this one catches an Exception from the setup call,
        // logs it and still runs detection; the YUV buffer and its sizes are not validated.
        try {
            VpuMoreCardPicPreKV.setDetectImageAndRecognize(model_path_mnn_cls, -4);
        } catch (Exception e) {
            LogUtils.log(TAG, e);
        }
        String result = VpuMoreCardPicPreKV.detectYuvImageAndAttack(model_path_mnn_cls, yuv, width, height);
        return getQualityInspectionBean(result);
    }

    /**
     * Rewrites a quality-inspection JSON so that the risk_type tags and the risk_details results
     * agree with the crop_image_style and crop_image_integrity verdicts. It is called by the three
     * attack-detection methods and by post_process for a "qualityInspect" item.
     */
    private String getQualityInspectionBean(String qualityInspection) {
        // The type gate is repeated because post_process also calls in here; for any type other
        // than id_card or bank_card the inspection value becomes "".
        if (ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.id_card
                && ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.bank_card) {
            return "";
        }
        LogUtils.log(TAG, "getQualityInspectionBean() called with: qualityInspection = [" + qualityInspection + "]");
        // Empty input maps to null, while the code "304" triggers
        // ICCardUtil.checkAuthorization304() and is returned unchanged.
        if (TextUtils.isEmpty(qualityInspection)) {
            return null;
        } else if ("304".equals(qualityInspection)) {
            ICCardUtil.checkAuthorization304();
            return qualityInspection;
        } else {
            // Starts as the untouched input, so any exception while parsing or editing, such as
            // malformed JSON or a missing detect_risk object, returns the original string rather
            // than a partly rewritten one.
            String result = qualityInspection;
            try {
                final Gson gson = new Gson();
                final QualityInspectionBean inspectionBean = gson.fromJson(qualityInspection, QualityInspectionBean.class);
                final QualityInspectionBean.DetectRiskBean detectRiskBean = inspectionBean.getDetect_risk();
                final QualityInspectionBean.DetectRiskBean.RiskDetailsBean riskDetailsBean = detectRiskBean.getRisk_details();

                final List<String> risk_typeList = detectRiskBean.getRisk_type();
                // For bank cards the un-integrity tag is dropped whatever the verdict, and the
                // integrity result is set to "True/是"; List.remove(Object) removes only the first
                // occurrence.
                if (ICCardUtil.getRecognizerType() == ICCardUtil.RecognizerType.bank_card) {
                    //银行卡不需要完整性判断
                    if (risk_typeList.contains("un-integrity")) {
                        risk_typeList.remove("un-integrity");
                        final QualityInspectionBean.DetectRiskBean.RiskDetailsBean.IntegrityBean integrityBean = riskDetailsBean.getIntegrity();
                        if (null != integrityBean) {
                            integrityBean.setResult("True/是");
                        }
                    }
                }

                //版式检测结果
                final String crop_image_style = inspectionBean.getCrop_image_style();
                LogUtils.log(TAG, crop_image_style);
                // Only the two style verdicts "翻拍" and "黑白复印件" change anything: the style result
                // takes the trimmed verdict and the matching tag, "screen_remark" or "photocopy",
                // is appended. When riskDetailsBean has no style bean, neither the result nor the
                // tags change.
                if (!TextUtils.isEmpty(crop_image_style)) {
                    if ("翻拍".equals(crop_image_style.trim()) ||
                            "黑白复印件".equals(crop_image_style.trim())) {
                        final QualityInspectionBean.DetectRiskBean.RiskDetailsBean.StyleBean styleBean = riskDetailsBean.getStyle();
                        if (null != styleBean) {
                            LogUtils.log(TAG, styleBean.getResult());
                            styleBean.setResult(crop_image_style.trim());
                            if ("翻拍".equals(crop_image_style.trim())) {
                                risk_typeList.add("screen_remark");
                            } else if ("黑白复印件".equals(crop_image_style.trim())) {
                                risk_typeList.add("photocopy");
                            }
                        }
                    }
                }

                // "图像质量完好" clears the un-integrity tag and marks the result "True/是"; an occlusion
                // or missing-corner verdict adds the tag once and marks "False/否"; any other
                // non-empty text blanks crop_image_integrity. The integrity result is rewritten
                // only when the tag list actually changes.
                final String crop_image_integrity = inspectionBean.getCrop_image_integrity();
                LogUtils.log(TAG, crop_image_integrity);
                if (!TextUtils.isEmpty(crop_image_integrity)) {
                    if ("图像质量完好".equals(crop_image_integrity.trim())) {
                        if (risk_typeList.contains("un-integrity")) {
                            risk_typeList.remove("un-integrity");
                            final QualityInspectionBean.DetectRiskBean.RiskDetailsBean.IntegrityBean integrityBean = riskDetailsBean.getIntegrity();
                            if (null != integrityBean) {
                                integrityBean.setResult("True/是");
                            }
                        }
                    } else if ("图像有遮挡".equals(crop_image_integrity.trim()) || "图像存在缺边或少角".equals(crop_image_integrity.trim())) {
                        if (!risk_typeList.contains("un-integrity")) {
                            risk_typeList.add("un-integrity");
                            final QualityInspectionBean.DetectRiskBean.RiskDetailsBean.IntegrityBean integrityBean = riskDetailsBean.getIntegrity();
                            if (null != integrityBean) {
                                integrityBean.setResult("False/否");
                            }
                        }
                    } else {
                        inspectionBean.setCrop_image_integrity("");
                    }
                }

                // Only a fully processed bean replaces the input; Gson's re-serialization also
                // drops any JSON fields that QualityInspectionBean does not declare.
                result = gson.toJson(inspectionBean);
            } catch (Exception e) {

            }
            return result;
        }
    }


    /**
     * 设置相机自定义路径
     *
     * @param path SD卡中存放相机的文件路径
     * @return 底层返回值
     */
    public int SetCustomPath(String path) {
        LogUtils.log(TAG, "SetCustomPath() called with: custom_path = [" + path + "]");
        // The path is forwarded without an existence check or folder creation.
        return VpuMoreCardPicPreKV.setCustomPath(path);
    }

    public void setLogLevel(int logLevel) {
        LogUtils.log(TAG, "setLogLevel() called with: logLevel = [" + logLevel + "]");
        try {
            // Sets only the native library's log level, not LogUtils' level, and an Exception from
            // the native call is only logged.
            VpuMoreCardPicPreKV.setLogLevel(logLevel);
        } catch (Exception e) {
            LogUtils.log(TAG, e);
        }
    }

    /**
     * 一些参数调整
     *
     * @param jsonArray 证件识别结果json
     */
    public String post_process(String jsonArray) {
        // Parses the recognition JSON into RecognizeResultData, cleans each item with a non-empty
        // value using the helper for ICCardUtil's current recognizer type, replaces any
        // "qualityInspect" value with getQualityInspectionBean's rewrite, and serializes the
        // result back.
        LogUtils.log(TAG, jsonArray);
        // Empty input gives null, and "304" is passed back untouched; unlike
        // getQualityInspectionBean, this path does not call checkAuthorization304.
        if (TextUtils.isEmpty(jsonArray)) {
            return null;
        } else if ("304".equals(jsonArray)) {
            return jsonArray;
        } else {
            String result;
            try {
                final Gson gson = new Gson();
                final RecognizeResultData resultData = gson.fromJson(jsonArray, RecognizeResultData.class);
                final List<RecognizeResultData.ItemListBean> item_list = resultData.getItem_list();
                // A missing item_list is allowed, and the data is simply re-serialized as parsed.
                if (null != item_list) {
                    for (final RecognizeResultData.ItemListBean itemListBean : item_list) {
                        String key = itemListBean.getKey();
                        String value = itemListBean.getValue();
                        // Items with an empty value are skipped entirely, so the helpers below
                        // always receive a non-empty value when reached from here.
                        if (!TextUtils.isEmpty(value)) {
                            // This switch throws if the current type is null, and every helper
                            // except the Hong Kong ID one switches on the key and throws on a null
                            // key; either exception is caught below and makes the whole result
                            // null.
                            switch (ICCardUtil.getRecognizerType()) {
                                case id_card:
                                    post_process_id_card(itemListBean, key, value);
                                    break;
                                case bank_card:
                                    post_process_bank_card(itemListBean, key, value);
                                    break;
                                case business_license:
                                    post_process_business_license(itemListBean, key, value);
                                    break;
                                case vehicle_license:
                                    post_process_vehicle_license(itemListBean, key, value);
                                    break;
                                case driver_license:
                                    post_process_driver_license(itemListBean, key, value);
                                    break;
                                case hongkong_id_card:
                                    post_process_hongkong_id_card(itemListBean, key, value);
                                    break;
                                case hk_mocao_taiwan_passport:
                                    post_process_hk_mocao_taiwan_passport(itemListBean, key, value);
                                    break;
                            }
                            // Runs after the type helper, so a "qualityInspect" item ends up
                            // holding the reconciled inspection JSON, which is "" when the current
                            // type is neither id_card nor bank_card.
                            if ("qualityInspect".equals(key)) {
                                itemListBean.setValue(getQualityInspectionBean(value));
                            }
                        }
                    }
                }

                // Failure handling differs from getQualityInspectionBean: any exception here
                // discards the input and returns null.
                result = gson.toJson(resultData);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(e.toString());
                result = null;
            }

            return result;
        }


    }

    /**
     * 港澳台通行证
     *
     * @param itemListBean
     * @param key
     * @param value
     */
    private void post_process_hk_mocao_taiwan_passport(final RecognizeResultData.ItemListBean itemListBean, final String key, final String value) {
        // Every key, listed or not, reaches a break without a setValue call, so passport values
        // come back exactly as recognized.
        switch (key) {
            case "card_valid_period":
                //证件有效期限   不需要改变值
            case "issue_place":
                //签发地  不需要改变值
            case "MRZ_code":
                //MRZ 码
            case "name":
                //姓   不需要改变值
            case "contact_valid_period_for_hong_kong":
                //香港 通行证
            case "name_pinyin":
                //姓名拼音
            case "gender":
                //性别   不需要改变值
            case "card_number":
                //证件号码   不需要改变值
            case "issue_agency":
                //签发机关  不需要改变值
            case "birth_date":
                //生日   不需要改变值

                //通用
            case "contact_valid_period_for_macao":
                //澳门通行证
            case "issue_date":
                //签发日期
            case "birth_place":
                //出生地
            case "class_for_hong_kong":
                //香港 所持人类别
            case "remarks_for_hong_kong":
                //香港 备注
            case "remarks_for_macao":
                //澳门 备注
            case "class_for_macao":
                //澳门 类别
            case "id_card_number":
                //澳门 身份证小写

                break;

            default:

                break;
        }

    }

    /**
     * 香港身份证
     *
     * @param itemListBean
     * @param key
     * @param value
     */
    private static void post_process_hongkong_id_card(final RecognizeResultData.ItemListBean itemListBean, final String key, final String value) {
        // Unlike the other helpers, this one accepts a null key and leaves the item alone.
        if (key == null) {
            return;
        }
        switch (key) {
            // Removes all spaces, then inserts a space after each full group of four characters
            // and trims: "12345678 90" becomes "1234 5678 90", and "12345678" becomes "1234 5678"
            // once the trailing space is trimmed.
            case "name_code":
                //姓名码
                itemListBean.setValue(value.replace(" ", "").replaceAll("(.{4})", "$1 ").trim());
                break;
            // Keeps only characters in the CJK range U+4E00 to U+9FA5, so letters, digits,
            // punctuation and spaces are dropped; for example "大文 AB" becomes "大文".
            case "name":
                //中文名
                itemListBean.setValue(value.replaceAll("[^\\u4e00-\\u9fa5]+", "").replace(" ", ""));
                break;
            case "first_issue_date":
                //首次登记日期
                final String digits = value.replace("O", "0").replace("I", "1");
                final String first_issue_date = digits.endsWith(")") ? digits : digits + ")";
                itemListBean.setValue((!first_issue_date.startsWith("(") ? "(" + first_issue_date : first_issue_date).replace(" ", "").trim());
                break;
            // The name is mapped the other way (0 to O, 1 to I, < to K) and split at commas. With
            // two or more parts, the first part gets its leading letter uppercased and is followed
            // by ", " and then the second part with each word capitalised by extracted, and any
            // later parts are dropped; for example "chan,tai man" becomes "Chan, Tai Man", and
            // ",tai man" gives only "Tai Man".
            case "english_name":
                //英文名，数字与“<”统一替换为易混淆的字母
                final String name = value.replace("0", "O").replace("1", "I").replace("<", "K");

                final StringBuffer stringBuffer = new StringBuffer();
                final String[] names = name.split(",");
                if (names.length > 1) {
                    if (!TextUtils.isEmpty(names[0])) {
                        stringBuffer
                                .append(names[0].replace(names[0].substring(0, 1), names[0].substring(0, 1).toUpperCase()));
                        stringBuffer.append(", ");
                    }
                    stringBuffer.append(extracted(names[1]));
                } else {
                    // Without a comma, only the leading letter is uppercased and later words keep
                    // their case; for example "chan tai man" becomes "Chan tai man".
                    stringBuffer.append(name.replace(name.substring(0, 1), name.substring(0, 1).toUpperCase()));
                }
                itemListBean.setValue(stringBuffer.toString().trim());
                break;
            // Symbols use the letter mapping 0 to O, 1 to I, 2 to Z and < to K, so those four
            // characters never remain in this field.
            case "symbols":
                //符号
                final String symbols = value.replace("0", "O").replace("1", "I").replace("2", "Z").replace("<", "K");
                itemListBean.setValue(symbols.trim());
                break;
            // Values already equal to "女F" or "男M" are kept. Otherwise any 女, F or f wins over 男,
            // M or m, and text with none of them defaults to "男M": "Mf" becomes "女F" and "X"
            // becomes "男M". The empty case also gives "男M", but post_process never reaches it
            // because it skips empty values.
            case "sex":
                //性别
                if (TextUtils.isEmpty(value)) {
                    itemListBean.setValue("男M");
                } else if ("女F".equals(value) || "男M".equals(value)) {
                    //
                } else {
                    if (value.startsWith("女") || value.contains("女") || value.contains("F") || value.contains("f")) {
                        itemListBean.setValue("女F");
                    } else if (value.startsWith("男") || value.contains("男") || value.contains("M") || value.contains("m")) {
                        itemListBean.setValue("男M");
                    } else {
                        itemListBean.setValue("男M");
                    }
                }
                break;
            // A closing parenthesis is appended and spaces removed only when the value does not
            // already end in ")", so "A123456(7" becomes "A123456(7)", while a value already
            // ending in ")" keeps its spaces.
            case "id_number":
                //身份证号码，补全末尾括号
                if (!value.endsWith(")")) {
                    itemListBean.setValue((value + ")").replace(" ", "").trim());
                }

                break;

            default:
                break;
        }
    }

    /**
     * 营业执照
     *
     * @param itemListBean
     * @param key
     * @param value
     */
    private static void post_process_business_license(final RecognizeResultData.ItemListBean itemListBean, final String key, final String value) {
        switch (key) {
            case "BizLicenseRegistrationCode":
                //"经营者身份证号",
            case "BizLicenseSerialNumber":
                //"营业执照注册号",
                itemListBean.setValue(numbers(value).trim());
                break;
            // The credit code keeps only its ASCII letters and digits, in order.
            case "BizLicenseCreditCode":
                //"统一社会信用代码",
                itemListBean.setValue(numbersAndLetter(value).trim());
                break;
            // All three date-like fields are normalised by dateFormat, which keeps digits, the
            // date characters and the separators.
            case "BizLicenseStartTime":
                //"成立时间",
            case "BizLicenseRegistrationDate":
                //"登记时间",
            case "BizLicenseOperatingPeriod":
                //"营业期限",
                itemListBean.setValue(dateFormat(value).trim());
                break;
            default:

                break;
        }
    }

    /**
     * 驾驶证
     *
     * @param itemListBean
     * @param key
     * @param value
     */
    private void post_process_driver_license(final RecognizeResultData.ItemListBean itemListBean, final String key, final String value) {
        // Birth, validity and first-issue dates go through dateFormat; every other driver license
        // field is left as recognized.
        switch (key) {
            case "birthday":
                //出生日期
            case "validate_date":
                //有效期限
            case "issue_date":
                //初次领证日期
                itemListBean.setValue(dateFormat(value).trim());
                break;

            default:

                break;
        }
    }

    /**
     * 行驶证
     *
     * @param itemListBean
     * @param key
     * @param value
     */
    private void post_process_vehicle_license(final RecognizeResultData.ItemListBean itemListBean, final String key, final String value) {
        // Only the registration and issue dates are normalised; every other field is left as
        // recognized.
        switch (key) {
            case "register_date":
                //注册日期
            case "issue_date":
                //签发日期
                itemListBean.setValue(dateFormat(value).trim());
                break;

            default:

                break;
        }
    }

    /**
     * 银行卡
     *
     * @param itemListBean
     * @param key
     * @param value
     */
    private void post_process_bank_card(final RecognizeResultData.ItemListBean itemListBean, final String key, final String value) {
        // The card number is reduced by numbers and the expiry by dateFormat; holder, card type,
        // bank name, bank id and unknown keys are left as recognized.
        switch (key) {
            case "number":
                //卡号
                itemListBean.setValue(numbers(value).trim());
                break;
            case "expire":
                //有效载止
                itemListBean.setValue(dateFormat(value).trim());
                break;
            case "holder":
                //持卡人姓名
            case "card_type":
                //卡类型
            case "bank_name":
                //银行名称
            case "bank_id":
                //银行标识号
                break;

            default:
                break;
        }
    }

    /**
     * 身份证
     *
     * @param itemListBean
     * @param key
     * @param value
     */
    private static void post_process_id_card(final RecognizeResultData.ItemListBean itemListBean, final String key, final String value) {
        // The ID number is reduced by numbers, so letters other than X are dropped and a lowercase
        // x becomes X; validity and birth dates go through dateFormat.
        switch (key) {
            case "id_number":
                //身份证号码
                itemListBean.setValue(numbers(value).trim());
                break;
            case "validate_date":
                //有效期限
            case "birth":
                //生日
                itemListBean.setValue(dateFormat(value).trim());
                break;

            default:
                break;
        }
    }


    /**
     * 提取数字
     *
     * @param str
     * @return
     */
    private static String numbers(String str) {
        // Null or empty input returns "", and this is the only text helper here with that guard.
        LogUtils.log(TAG, "numbers() called with: str = [" + str + "]");
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        str = str.toUpperCase().replace("O", "0").replace("I", "1").replace("Z", "2");
        // Keeps runs of digits and of whitespace plus X, and drops everything else; for example
        // "1234o6x" becomes "1234O6X", then "123406X".
        String regEx = "\\d+|\\s+|x|X";
        final Matcher matcher = Pattern.compile(regEx).matcher(str);
        while (matcher.find()) {
            stringBuffer.append(matcher.group(0));
        }
        LogUtils.log(TAG, stringBuffer.toString());
        return stringBuffer.toString();
    }


    /**
     * 提取数字与字母
     *
     * @param str
     * @return
     */
    private static String numbersAndLetter(String str) {
        LogUtils.log(TAG, "numbersAndLetter() called with: str = [" + str + "]");
        StringBuffer stringBuffer = new StringBuffer();
        // The character class already covers every digit that \d+ matches, so the net effect is to
        // keep every ASCII letter and digit in order; for example "9131-0000 ABC" gives
        // "91310000ABC".
        String regEx = "\\d+|[0-9A-Za-z]";
        final Matcher matcher = Pattern.compile(regEx).matcher(str);
        while (matcher.find()) {
            stringBuffer.append(matcher.group(0));
        }
        LogUtils.log(TAG, stringBuffer.toString());
        return stringBuffer.toString();
    }

    /**
     * 日期格式统一
     *
     * @param str
     * @return
     */
    private static String dateFormat(String str) {
        LogUtils.log(TAG, "dateFormat() called with: str = [" + str + "]");
        StringBuffer stringBuffer = new StringBuffer();
        String strreplace = str.replace("O", "0").replace("I", "1").replace("Z", "2");
        // Keeps digits, the characters 年 月 日 长 期 至, the phrase 不约定期限 and the separators - . /, and
        // drops spaces and everything else; for example "1O .2" becomes "10.2" and "至 长期" becomes
        // "至长期".
        String regEx = "\\d+|年|月|日|长|期|至|不约定期限|-|\\.|\\/";
        final Matcher matcher = Pattern.compile(regEx).matcher(strreplace);
        while (matcher.find()) {
            stringBuffer.append(matcher.group(0));
        }
        LogUtils.log(TAG, stringBuffer.toString());
        return stringBuffer.toString();
    }

    private static String extracted(String str) {
        LogUtils.log(TAG, "extracted() called with: value = [" + str + "]");
        // Splits on single spaces and skips empty pieces, so repeated spaces collapse; each word's
        // first character is capitalised and the words are joined with one space, so "tai  man"
        // becomes "Tai Man".
        final String[] strings = str.split(" ");
        final StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            String name = strings[i].trim();
            LogUtils.log(TAG, name);
            if (!TextUtils.isEmpty(name)) {
                name = name.substring(0, 1).toUpperCase().concat(name.substring(1));
                stringBuffer.append(name);
                stringBuffer.append(" ");
            }
        }
        //此处需要去掉尾部空格
        return stringBuffer.toString().trim();
    }

    /**
     * 检查是否是主线程
     *
     * @return true:主线程，false:子线程
     */
    public boolean isMainThread() {
        // A thread without a Looper gets null from myLooper and counts as non-main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public int openCatchRaw(int boolopenraw) {
        LogUtils.log(TAG, "openCatchRaw() called with: boolopenraw = [" + boolopenraw + "]");
        try {
            // Returns the native result, or -1 when the native call throws an Exception.
            return VpuMoreCardPicPreKV.OpenCatchRaw(boolopenraw);
        } catch (Exception e) {
            LogUtils.log(TAG, e);
        }
        return -1;
    }

    public int detectBorder(byte[] yuv_data, int width, int height, int[] border_) {
        LogUtils.log(TAG, "detectBorder() called with: yuvImage = [" + yuv_data + "], width = [" + width + "], height = [" + height + "], outBorders = [" + border_ + "]");
        // In this YUV overload of detectBorder, a null or empty buffer returns -40301; otherwise
        // the buffer, dimensions and caller's border array go to detectBorderYUV2 unchanged.
        if (yuv_data == null || yuv_data.length == 0) {
            LogUtils.setLoglevel(LogUtils.LogLevel.e);
            LogUtils.log(TAG, "yuvImage cannot be null, please specify one");
            return -40301;
        }
        return VpuMoreCardPicPreKV.detectBorderYUV2(yuv_data, width, height, border_);
    }
}
