/*
 * Provides a static entry point for card recognition on image files, Bitmaps and YUV frames, and
 * for image-attack detection, all routed through one shared recognizer instance. The static fields
 * hold the shared state: application context, model directory, app key, selected card type,
 * description type and a copy flag. initICCardRecognizer fills in that state, so it has to run
 * before calls that read mContext or modelPath. For path-based recognition, PNG files, and HEIF
 * files on newer API levels, are decoded to a Bitmap in Java; other paths go straight to the
 * path-based native call. A "304" result runs checkAuthorization304, which may re-run
 * initialization once before the caller sees the result.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.pelrofen.sdk.nativelib.VpuMoreCardPicPreKV;
import com.pelrofen.sdk.vpumorecardpicprekv.AppKeyManager;
import com.pelrofen.sdk.vpumorecardpicprekv.BaseCardRecognizer;
import com.pelrofen.sdk.vpumorecardpicprekv.DensityUtil;

import java.io.File;

/**
 * Extends BaseCardRecognizer so the static methods can call its instance methods through the
 * single sICCardUtil object; callers use only the static API.
 */
public class ICCardUtil extends BaseCardRecognizer {
    private final static String TAG = "ICCardUtil";
    /**
     * Holds the application context stored by initICCardRecognizer. It stays null until then, and
     * while it is null the detect-first branches and initRecognizerType do nothing.
     */
    private static Context mContext;

    /**
     * Lists the card kinds the native recognizer can switch to. id_card is the default and is the
     * only type for which initRecognizerType also loads the face and integrity models; the
     * attack-detection methods run only for id_card and bank_card.
     */
    public enum RecognizerType {
        // 身份证。
        id_card,

        // 银行卡。
        bank_card,

        // 营业执照
        business_license,

        // 行驶证。
        vehicle_license,

        // 驾驶证。
        driver_license,

        hongkong_id_card,

        hk_mocao_taiwan_passport
    }

    /**
     * Only stored and returned in this class; the default is the Chinese description.
     */
    public enum DescriptionType {
        // 中文描述信息
        description_zh,

        // 英文描述信息
        description_en
    }

    /**
     * Directory that model files are copied into. setModelPath creates it, and
     * initICCardRecognizer falls back to "is_modelPath" under the app files directory when it is
     * empty.
     */
    private static String modelPath;
    /**
     * Created eagerly, and every static method delegates to it, so all callers share one native
     * recognizer state.
     */
    private static ICCardUtil sICCardUtil = new ICCardUtil();
    private static ICCardUtil.RecognizerType recognizerType = ICCardUtil.RecognizerType.id_card;

    private static DescriptionType descriptionType = DescriptionType.description_zh;
    private static String appKey = "";
    /**
     * Set once detectYuvImageAndAttackStr has copied models, so repeated per-frame calls copy only
     * the first time; releaseICCardRecognizer clears it.
     */
    private static boolean copyTrue = false;

    /**
     * Recognizes with no border expansion (0).
     */
    public static void recognizeCard(String imgPath, String response, IRecogStatusListener listener) {
        LogUtils.log(TAG, "recognizeCard() called with: picPath = [" + imgPath + "], rootPath = [" + response + "], IRecogStatusListener = [" + listener + "]");
        recognizeCard(imgPath, response, 0, listener);
    }

    /**
     * When a context is known, copies the models and turns on the native detect-then-recognize
     * step, then recognizes the file with border 0; without a context it only recognizes.
     */
    public static void recognizeCardAndDetectImage(String imgPath, String response, IRecogStatusListener listener) {
        if (mContext != null) {
            String tempModelPath = modelPath + File.separator + "";
            DensityUtil.copyModelFiles(mContext, "", modelPath);
            //先检图再识别
            VpuMoreCardPicPreKV.setDetectImageAndRecognize(tempModelPath, 0);
        }
        LogUtils.log(TAG, "recognizeCard() called with: picPath = [" + imgPath + "], rootPath = [" + response + "], IRecogStatusListener = [" + listener + "]");
        recognizeCard(imgPath, response, 0, listener);
    }

    /**
     * Bitmap counterpart of recognizeCardAndDetectImage, with the same context-gated detect step
     * and a border of 0.
     */
    public static void recognizeCardAndDetectImageBmp(Bitmap bitmap, String response, IRecogStatusListener listener) {
        if (mContext != null) {
            String tempModelPath = modelPath + File.separator + "";
            DensityUtil.copyModelFiles(mContext, "", modelPath);
            //先检图再识别
            VpuMoreCardPicPreKV.setDetectImageAndRecognize(tempModelPath, 0);
        }
        LogUtils.log(TAG, "recognizeCardBmp() called with: bitmap = [" + bitmap + "], rootPath = [" + response + "], IRecogStatusListener = [" + listener + "]");
        recognizeCardBmp(bitmap, response, 0, listener);
    }

    public static void recognizeCardBmp(Bitmap bitmap, String response, IRecogStatusListener listener) {
        LogUtils.log(TAG, "recognizeCardBmp() called with: bitmap = [" + bitmap + "], rootPath = [" + response + "], IRecogStatusListener = [" + listener + "]");
        recognizeCardBmp(bitmap, response, 0, listener);
    }

    /**
     * Unlike the listener-based convenience overloads, which pass 0, this one uses a fixed
     * expansion of 10.
     */
    public static String recognizeCardYUV(byte[] yuv, int width, int height, String response) {
        LogUtils.log(TAG, "recognizeCardYUV() called with: data = [" + yuv + "], width = [" + width + "], height = [" + height + "], rootPath = [" + response + "]");
        return recognizeCardYUV(yuv, width, height, response, 10);
    }

    /**
     * The detect step runs only when checkImage is true and a context has been stored; recognition
     * then runs with border 0 either way.
     */
    public static void recognizeCard(String imgPath, String response, IRecogStatusListener listener, boolean checkImage) {
        LogUtils.log(TAG, "recognizeCard() called with: picPath = [" + imgPath + "], rootPath = [" + response + "], IRecogStatusListener = [" + listener + "]");
        if (mContext != null && checkImage) {
            String tempModelPath = modelPath + File.separator + "";
            DensityUtil.copyModelFiles(mContext, "", modelPath);
            //先检图再识别
            VpuMoreCardPicPreKV.setDetectImageAndRecognize(tempModelPath, 0);
        }
        recognizeCard(imgPath, response, 0, listener);
    }

    /**
     * Same gating as the other checkImage overloads, but the caller's border is passed through
     * instead of 0.
     */
    public static void recognizeCardBmp(Bitmap bitmap, String response, IRecogStatusListener listener, double border, boolean checkImage) {
        LogUtils.log(TAG, "recognizeCardBmp() called with: bitmap = [" + bitmap + "], rootPath = [" + response + "], IRecogStatusListener = [" + listener + "]");
        if (mContext != null && checkImage) {
            String tempModelPath = modelPath + File.separator + "";
            DensityUtil.copyModelFiles(mContext, "", modelPath);
            //先检图再识别
            VpuMoreCardPicPreKV.setDetectImageAndRecognize(tempModelPath, 0);
        }
        recognizeCardBmp(bitmap, response, border, listener);
    }

    public static void recognizeCard(String imgPath, String response, IRecogStatusListener listener, double border, boolean checkImage) {
        LogUtils.log(TAG, "recognizeCard() called with: picPath = [" + imgPath + "], rootPath = [" + response + "], IRecogStatusListener = [" + listener + "]");
        if (mContext != null && checkImage) {
            String tempModelPath = modelPath + File.separator + "";
            DensityUtil.copyModelFiles(mContext, "", modelPath);
            //先检图再识别
            VpuMoreCardPicPreKV.setDetectImageAndRecognize(tempModelPath, 0);
        }
        recognizeCard(imgPath, response, border, listener);
    }

    public static void recognizeCardBmp(Bitmap bitmap, String response, IRecogStatusListener listener, boolean checkImage) {
        LogUtils.log(TAG, "recognizeCardBmp() called with: bitmap = [" + bitmap + "], rootPath = [" + response + "], IRecogStatusListener = [" + listener + "]");
        if (mContext != null && checkImage) {
            String tempModelPath = modelPath + File.separator + "";
            DensityUtil.copyModelFiles(mContext, "", modelPath);
            //先检图再识别
            VpuMoreCardPicPreKV.setDetectImageAndRecognize(tempModelPath, 0);
        }
        recognizeCardBmp(bitmap, response, 0, listener);
    }

    /**
     * Main file-path recognizer that the other path overloads end in. A null listener returns
     * before any work, so no recognition happens. Only the extension is checked: "scan.PNG" gives
     * "PNG", which matches png ignoring case, so the file is decoded and sent as a Bitmap, while
     * "scan.jpg" goes to the native path call unchanged.
     */
    public static void recognizeCard(String imgPath, String response, double border, IRecogStatusListener listener) {
        LogUtils.log(TAG, "recognizeCard() called with: picPath = [" + imgPath + "], rootPath = [" + response + "], expand_pix = [" + border + "], listener = [" + listener + "]");
        if (listener == null) {
            return;
        }

        String recogResult;

        //解码图片
        if (imgPath != null && isSupportImageTypeOtherThanJpg(imgPath, null)) {
            // decodeFile can return null for an unreadable file; the null is still passed on, and
            // the recycle below is skipped.
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            recogResult = sICCardUtil.RecognizeCardBmp(bitmap, response, border);
            if (bitmap != null) {
                // Recycled right after the native call because the result is already a String and
                // the pixels are not needed again.
                bitmap.recycle();
            }
        } else {
            recogResult = sICCardUtil.RecognizeCard(imgPath, response, border);
        }

        // Comparing from the constant side keeps a null result from throwing; a null result then
        // goes to onRecognizeSuccess.
        if ("304".equals(recogResult)) {
            checkAuthorization304();
            listener.onRecognizeError(304);
        } else {
            listener.onRecognizeSuccess(recogResult);
        }
    }

    /**
     * Same result handling as the path version but with no decoding, so the caller keeps ownership
     * of the Bitmap and it is not recycled here.
     */
    public static void recognizeCardBmp(Bitmap bitmap, String response, double border, IRecogStatusListener listener) {
        LogUtils.log(TAG, "recognizeCardBmp() called with: bitmap = [" + bitmap + "], rootPath = [" + response + "], expand_pix = [" + border + "], listener = [" + listener + "]");
        if (listener == null) {
            return;
        }
        String recogResult;
        recogResult = sICCardUtil.RecognizeCardBmp(bitmap, response, border);
        if ("304".equals(recogResult)) {
            checkAuthorization304();
            listener.onRecognizeError(304);
        } else {
            listener.onRecognizeSuccess(recogResult);
        }
    }

    /**
     * context must be non-null because getApplicationContext is called on it at once. Storing the
     * application context means later static calls do not hold on to an Activity. The key and
     * model directory are set before any copy, and the current recognizer type is applied before
     * initRecognizer in both branches. The result is the native init return value.
     */
    public static int initICCardRecognizer(Context context, String appKey) {
        LogUtils.log(TAG, "initICCardRecognizer() called with: context = [" + context + "], appKey = [" + appKey + "]");
        setContext(context.getApplicationContext());
        setAppKey(appKey);
        if (TextUtils.isEmpty(getModelPath())) {
            ICCardUtil.setModelPath(context.getFilesDir().getAbsolutePath() + File.separator + "is_modelPath");
        }
        int result;
        // Appending the separator plus an empty name gives the directory path with a trailing
        // separator, which is what is checked below and what the else branch passes to
        // initRecognizer.
        String modelPath2 = ICCardUtil.modelPath + File.separator + "";
        File file = new File(modelPath2);
        // setModelPath normally creates the directory, so this branch is the usual one: models go
        // into the sibling "is_modelPath2" directory and init is given that location, while the
        // else branch copies into modelPath itself.
        if (file.isDirectory()) {
            String modelPath2Temp = context.getFilesDir().getAbsolutePath() + File.separator + "is_modelPath2";
            modelPath2Temp = modelPath2Temp + File.separator + "";
            DensityUtil.copyModelFiles(context, "", context.getFilesDir().getAbsolutePath() + File.separator + "is_modelPath2");
            ICCardUtil.initRecognizerType(ICCardUtil.getRecognizerType());
            result = sICCardUtil.initRecognizer(context, appKey, modelPath2Temp);
        } else {
            DensityUtil.copyModelFiles(context, "", ICCardUtil.modelPath);
            ICCardUtil.initRecognizerType(ICCardUtil.getRecognizerType());
            result = sICCardUtil.initRecognizer(context, appKey, modelPath2);
        }
        return result;
    }

    /**
     * Clearing copyTrue makes the next detectYuvImageAndAttackStr call copy the models again.
     */
    public static void releaseICCardRecognizer() {
        LogUtils.log(TAG, "releaseICCardRecognizer() called");
        copyTrue = false;
        sICCardUtil.releaseRecognizer();
    }

    public static int setVerification(int verification) {
        LogUtils.log(TAG, "setVerification() called with: verification = [" + verification + "]");
        return sICCardUtil.SetVerification(verification);
    }

    public static String getNativeVersion() {
        LogUtils.log(TAG, "getNativeVersion() called");
        return sICCardUtil.GetVersion();
    }

    /**
     * Appends the native version to a fixed prefix, so the result identifies both the Java layer
     * and the native library.
     */
    public static String getSDKVersion() {
        LogUtils.log(TAG, "getSDKVersion() called");
        return "PelroFen_Android_VPU_KV_More_Card_Picture_Preview_newAuth_v2023.08.15_" + getNativeVersion();
    }

    /**
     * Gives the native call a fresh eight-int array to fill. A negative return yields null;
     * otherwise the filled array is returned.
     */
    public static int[] detectBorder(byte[] yuv, int width, int height) {
        LogUtils.log(TAG, "detectBorder() called with: yuvImage = [" + yuv + "], width = [" + width + "], height = [" + height + "]");
        int[] border = new int[8];
        int ret = sICCardUtil.detectBorder(yuv, width, height, border);
        return ret < 0 ? null : border;
    }

    /**
     * An empty string means detection was not run because the current type is neither id_card nor
     * bank_card. Models are copied only on the first call after start or release, which suits
     * per-frame camera use.
     */
    public static String detectYuvImageAndAttackStr(Context context, byte[] yuvImage, int width, int height) {

        LogUtils.log(TAG, "detectYuvImageAndAttack() called with: context = [" + context + "], yuvImage = [" + yuvImage + "], width = [" + width + "], height = [" + height + "]");
        if ((getRecognizerType() != RecognizerType.id_card) && (getRecognizerType() != RecognizerType.bank_card)) {
            return "";
        }
        String typeFile = "";
        String tempModelPath = modelPath + File.separator + typeFile;
        if (!copyTrue) {
            DensityUtil.copyModelFiles(context, "", modelPath);
            // Only reached while copyTrue is false, so this always sets it to true.
            copyTrue = !copyTrue;
        }
        return sICCardUtil.detectYuvImageAndAttack(tempModelPath, yuvImage, width, height);
    }

    /**
     * Type gate as in the YUV variant, but models are copied on every call. File routing works as
     * in recognizeCard: PNG or HEIF paths are decoded and checked as Bitmaps, other paths go to
     * the native path check.
     */
    public static String detectImageAndAttack(Context context, String img_path) {
        LogUtils.log(TAG, "DetectImageAndAttack() called with: context = [" + context + "], imgPath = [" + img_path + "]");
        if ((getRecognizerType() != RecognizerType.id_card) && (getRecognizerType() != RecognizerType.bank_card)) {
            return "";
        }
        String typeFile = "";
        String tempModelPath = modelPath + File.separator + typeFile;
        DensityUtil.copyModelFiles(context, "", modelPath);
        String recogResult;
        //解码图片
        if (img_path != null && isSupportImageTypeOtherThanJpg(img_path, null)) {
            Bitmap bitmap = BitmapFactory.decodeFile(img_path);
            recogResult = sICCardUtil.DetectImageAndAttackBmp(tempModelPath, bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else {
            recogResult = sICCardUtil.DetectImageAndAttack(tempModelPath, img_path);
        }
        return recogResult;
    }

    /**
     * The caller keeps ownership of the Bitmap, which is not recycled here, unlike the decoded one
     * in detectImageAndAttack.
     */
    public static String detectImageAndAttackBmp(Context context, Bitmap bitmap) {
        LogUtils.log(TAG, "DetectImageAndAttack() called with: context = [" + context + "], imgPath = [" + bitmap + "]");
        if ((getRecognizerType() != RecognizerType.id_card) && (getRecognizerType() != RecognizerType.bank_card)) {
            return "";
        }
        String typeFile = "";
        String tempModelPath = modelPath + File.separator + typeFile;
        DensityUtil.copyModelFiles(context, "", modelPath);
        String recogResult;
        recogResult = sICCardUtil.DetectImageAndAttackBmp(tempModelPath, bitmap);
        return recogResult;
    }


    /**
     * Setting the type already in use is a no-op. The field is assigned before initRecognizerType
     * because setDetectImageIntegrity reads the field, not the argument. Without a stored context,
     * only the field changes.
     */
    public static void setRecognizerType(RecognizerType recognizerType) {
        LogUtils.log(TAG, "setRecognizerType() called with: recognizerType = [" + recognizerType + "]");
        if (ICCardUtil.recognizerType != recognizerType) {
            ICCardUtil.recognizerType = recognizerType;
            initRecognizerType(recognizerType);
        }
    }

    /**
     * Copies the type's model files and passes the type to the native side. For id_card it first
     * sets the face model and the integrity model.
     */
    public static void initRecognizerType(RecognizerType recognizerType) {
        LogUtils.log(TAG, "initRecognizerType() called with: recognizerType = [" + recognizerType + "]");
        if (mContext != null) {
            String typeFile = null;
            ICCardUtil.RecognizerType type = recognizerType;
            if (type == RecognizerType.id_card) {
                typeFile = "";
                setFaceModelPath(mContext);
                setDetectImageIntegrity();
            } else if (type == RecognizerType.hk_mocao_taiwan_passport) {
                typeFile = "";
            } else if (type == RecognizerType.bank_card) {
                typeFile = "";
            } else if (type == RecognizerType.business_license) {
                typeFile = "";
            } else if (type == RecognizerType.vehicle_license) {
                typeFile = "";
            } else if (type == RecognizerType.driver_license) {
                typeFile = "";
            } else if (type == RecognizerType.hongkong_id_card) {
                typeFile = "";
            }
            String tempModelPath = modelPath + File.separator + typeFile;

            DensityUtil.copyModelFiles(mContext, typeFile, modelPath);
            sICCardUtil.SetRecognizerType(tempModelPath, recognizerType);
        }
    }

    public static ICCardUtil.RecognizerType getRecognizerType() {
        return recognizerType;
    }


    /**
     * Builds the face model path as face.xml under modelPath and copies models before the native
     * check, the same setup used by setFaceModelPath.
     */
    private static String checkCardFace(Context context, String String_model_path, String face_path) {
        LogUtils.log(TAG, "CheckCardFace() called with: context = [" + context + "], img_path = [" + String_model_path + "], image_face_path = [" + face_path + "]");
        String String_model_path_face = modelPath + File.separator + "face.xml";
        DensityUtil.copyModelFiles(context, "", modelPath);
        return sICCardUtil.CheckCardFace(String_model_path_face, String_model_path, face_path);
    }

    private static int setFaceModelPath(Context context) {
        LogUtils.log(TAG, "SetFaceModelPath() called with: context = [" + context + "]");
        String String_model_path_face = modelPath + File.separator + "face.xml";
        DensityUtil.copyModelFiles(context, "", modelPath);
        return sICCardUtil.SetFaceModelPath(String_model_path_face);
    }

    /**
     * Reads the static type, so it acts only when the stored type is id_card; both callers of
     * initRecognizerType store the type before reaching here.
     */
    private static void setDetectImageIntegrity() {
        if (getRecognizerType() == RecognizerType.id_card) {
            String String_model_path_integrity = modelPath + File.separator + "kv_mnn_cls_integrity.data";
            DensityUtil.copyModelFiles(mContext, "", modelPath);
            VpuMoreCardPicPreKV.setDetectImageIntegrity(String_model_path_integrity, 0);
        }
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        ICCardUtil.appKey = appKey;
    }

    public static String getModelPath() {
        return modelPath;
    }

    /**
     * Creates the directory, including parents, when it is missing so later model copies have a
     * target.
     */
    public static void setModelPath(String modelPath) {
        LogUtils.log(TAG, "setModelPath() called with: modelPath = [" + modelPath + "]");
        ICCardUtil.modelPath = modelPath;
        File file = new File(modelPath);

        //如果路径不存在则需新建文件夹
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    // Recursively deletes a file or a directory with its contents
    private static void deleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        // Children are deleted first because File.delete does not remove a non-empty directory.
        // When listFiles returns null or an empty array, only the directory itself is deleted.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && children.length != 0) {
                for (int i = 0; i < children.length; i++) {
                    deleteFile(children[i]);
                }
                file.delete();
            } else {
                file.delete();
            }
        }
    }

    /**
     * Callers in this class pass null data, so the result depends only on the extension. HEIF
     * counts only on API level 28 or higher, where the platform decoder handles it; otherwise such
     * files go down the native path route.
     */
    private static boolean isSupportImageTypeOtherThanJpg(String filePath, byte[] data) {
        LogUtils.log(TAG, "isSupportImageTypeOtherThanJpg() called with: path = [" + filePath + "], imageData = [" + data + "]");
        return isImagePng(filePath, data) || (Build.VERSION.SDK_INT >= 28 && isImageHeif(filePath, data));
    }


    /**
     * A non-empty path is judged only by its extension ("jpg" or "jpeg", ignoring case). Otherwise
     * the first two and last two bytes must be the JPEG start and end markers; data shorter than
     * two bytes throws, is caught and gives false.
     */
    private boolean isImageJpg(String filePath, byte[] data) {
        LogUtils.log(TAG, "isImageJpg() called with: path = [" + filePath + "], imageData = [" + data + "]");
        if (filePath != null && !filePath.isEmpty()) {
            return getFileExtension(filePath).equalsIgnoreCase("jpg") ||
                    getFileExtension(filePath).equalsIgnoreCase("jpeg");
        } else if (data != null) {
            try {

                byte lastByte1 = data[data.length - 2];
                byte lastByte2 = data[data.length - 1];
                byte firstByte1 = data[0];
                byte firstByte2 = data[1];
                // JPEG start (FF D8) and end (FF D9) markers
                if (firstByte1 == -1 &&
                        firstByte2 == -40 &&
                        lastByte1 == -1 &&
                        lastByte2 == -39) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return false;
    }


    /**
     * A non-empty path is judged only by its extension. For raw data, Java bytes are signed, so
     * the 0x89 signature byte compares as -119. Data shorter than ten bytes throws inside the try
     * and returns false.
     */
    private static boolean isImagePng(String filePath, byte[] data) {
        LogUtils.log(TAG, "isImagePng() called with: path = [" + filePath + "], imageData = [" + data + "]");
        if (filePath != null && !filePath.isEmpty()) {
            return getFileExtension(filePath).equalsIgnoreCase("png");
        } else if (data != null) {
            try {
                byte lastByte1 = data[data.length - 2];
                byte lastByte2 = data[data.length - 1];
                byte firstByte1 = data[0];
                byte firstByte2 = data[1];
                byte firstByte3 = data[2];
                byte firstByte4 = data[3];
                byte firstByte5 = data[4];
                byte firstByte6 = data[5];
                byte firstByte7 = data[6];
                byte firstByte8 = data[7];
                byte firstByte9 = data[8];
                byte firstByte10 = data[9];
                // PNG signature bytes 89 50 4E 47 0D 0A 1A
                if (firstByte1 == -119 &&
                        firstByte2 == 80 &&
                        firstByte3 == 78 &&
                        firstByte4 == 71 &&
                        firstByte5 == 13 &&
                        firstByte6 == 10 &&
                        firstByte7 == 26
                ) {

                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * A non-empty path matches "heif" or "heic", ignoring case. Raw data needs at least twelve
     * bytes: the first three must be zero and bytes 8 to 11 must spell "hei" plus 'c' or 'f';
     * shorter data throws, is caught and gives false.
     */
    private static boolean isImageHeif(String path, byte[] imageData) {
        LogUtils.log(TAG, "isImageHeif() called with: path = [" + path + "], imageData = [" + imageData + "]");
        if (path != null && !path.isEmpty()) {
            return getFileExtension(path).equalsIgnoreCase("heif")
                    || getFileExtension(path).equalsIgnoreCase("heic");
        } else if (imageData != null) {
            try {
                byte firstByte1 = imageData[0];
                byte firstByte2 = imageData[1];
                byte firstByte3 = imageData[2];
                byte fragment1 = imageData[8];
                byte fragment2 = imageData[9];
                byte fragment3 = imageData[10];
                byte fragment4 = imageData[11];
                // "hei" followed by 'c' or 'f' at offset 8
                if (firstByte1 == 0 &&
                        firstByte2 == 0 &&
                        firstByte3 == 0 &&
                        fragment1 == 104 &&
                        fragment2 == 101 &&
                        fragment3 == 105 &&
                        (fragment4 == 99 || fragment4 == 102)
                ) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Returns the text after the last dot, or "" when there is none. A leading dot does not count:
     * ".png" gives "" because the index must be above 0, while "photo.heic" gives "heic".
     */
    public static String getFileExtension(String filePath) {
        LogUtils.log(TAG, "getFileExtension() called with: path = [" + filePath + "]");
        String extension = "";

        // Find the index of the last dot in the file path
        if (filePath != null && !filePath.isEmpty()) {
            int lastDotIndex = filePath.lastIndexOf('.');
            if (lastDotIndex > 0) {
                // Extract the file extension from the substring after the last dot
                extension = filePath.substring(lastDotIndex + 1);
            }
        }
        return extension;
    }

    private static Context getContext() {
        return mContext;
    }

    private static void setContext(Context mContext) {
        ICCardUtil.mContext = mContext;
    }

    public static DescriptionType getDescriptionType() {
        return descriptionType;
    }

    public static void setDescriptionType(DescriptionType descriptionType) {
        LogUtils.log(TAG, "setDescriptionType() called with: descriptionType = [" + descriptionType + "]");
        ICCardUtil.descriptionType = descriptionType;
    }

    public static int setOpenCatchRaw(int boolOpenRaw) {
        LogUtils.log(TAG, "setOpenCatchRaw() called with: boolopenraw = [" + boolOpenRaw + "]");
        return sICCardUtil.openCatchRaw(boolOpenRaw);
    }

    public static int setCustomPath(String setCustomPath) {
        LogUtils.log(TAG, "setCustomPath() called with: setCustomPath = [" + setCustomPath + "]");
        return sICCardUtil.SetCustomPath(setCustomPath);
    }

    /**
     * Switches both the Java log flag and the native log level: 2 when enabled, 0 when disabled.
     */
    public static void setLogEnable(boolean logEnable) {
        LogUtils.setShowLog(logEnable);
        if (logEnable) {
            sICCardUtil.setLogLevel(2);
        } else {
            sICCardUtil.setLogLevel(0);
        }
    }


    /**
     * The parameter named modelPath hides the static field; it holds the caller's response
     * argument, not the model directory. A "304" result runs the authorization check but is still
     * returned to the caller.
     */
    public static String recognizeCardYUV(byte[] yuv, int width, int height, String modelPath, double expandPix) {
        LogUtils.log(TAG, "recognizeCardYUV() called with: data = [" + yuv + "], width = [" + width + "], height = [" + height + "], rootPath = [" + modelPath + "], expand_pix = [" + expandPix + "]");
        String result = sICCardUtil.RecognizeCardYUV(yuv, width, height, modelPath, expandPix);
        if ("304".equals(result)) {
            checkAuthorization304();
        }
        return result;
    }


    /**
     * Keys containing "-" skip this step. Otherwise, when authorizationDes304One is set,
     * authorizationDes304 is raised only for the length of one re-initialization using the stored
     * context and key, then cleared.
     */
    public static void checkAuthorization304() {
        if (appKey.contains("-")) {
            return;
        }
        if (AppKeyManager.authorizationDes304One) {
            AppKeyManager.authorizationDes304 = true;
            initICCardRecognizer(mContext, getAppKey());
            AppKeyManager.authorizationDes304 = false;
        }
    }

    /**
     * Delegates to DensityUtil and returns its success flag.
     */
    public static boolean saveBitmap(String imgNamePath, Bitmap bitmap) {
        LogUtils.log(TAG, "saveBitmap() called with: fileName = [" + imgNamePath + "" + bitmap + "]");
        return DensityUtil.saveBitmapFile(imgNamePath, bitmap);
    }

    /**
     * Returns the code followed by " : " and msg.
     */
    public static String commentMsgRecg(int retValue) {
        LogUtils.log(TAG, "commentMsgRecg() called with: code = [" + retValue + "]");
        String msg = "";

        switch (retValue) {
            case 101:
                break;
            case 102:
                break;
            case 103:
                break;
            case 104:
                break;
            case 201:
                break;
            case 203:
                break;
            case 204:
                break;
            case 205:
                break;
            case 302:
                break;
            case 303:
                break;
            case 304:
                break;
            case 309:
                break;
            case 40301:
                break;
            case -1001:
                break;
            case 0:
                break;
        }
        return retValue + " : " + msg;
    }

}
