// Stand-in for the card scanner's native recognition engine (a licensed vendor library that cannot be
// had). It carries the engine's licence check and has no valid licence: InitEngine always refuses
// (-1, which the SDK reports as 102), and every other call answers as an engine that is not
// initialised: recognition and detection give "304" (licence problem) or a negative code. It counts
// the camera frames it is handed (framesSeen).
package com.pelrofen.sdk.nativelib;

import android.content.Context;
import android.graphics.Bitmap;

public class VpuMoreCardPicPreKV {
    private static final String NOT_INITIALISED = "304";
    public static volatile int framesSeen;

    public static String GenerateSignature(Context context, String deviceId, String onlineAppKey) {
        return "";
    }

    public static int InitEngine(Context context, String key, String deviceId, String modelDir, String appkeySecond) {
        return -1;
    }

    public static String GetVersion() {
        return "stand-in";
    }

    public static int setFaceModelPath(String path) {
        return -1;
    }

    public static String RecognizeCard(String picPath, String rootPath, double expandPix) {
        return NOT_INITIALISED;
    }

    public static String RecognizeCardBmp(Bitmap bitmap, String rootPath, double expandPix) {
        return NOT_INITIALISED;
    }

    public static String RecognizeCardYUV(byte[] nv21, int width, int height, String rootPath, double expandPix) {
        framesSeen++;
        return NOT_INITIALISED;
    }

    public static void ReleaseMemory() {
    }

    public static int setRecognizerType(String modelDir, int type, String typeName, int descLang) {
        return -1;
    }

    public static int setVerification(int resolution) {
        return -1;
    }

    public static int trimImageS(String in, String out, int expansionCrop) {
        return -1;
    }

    public static int detectBorder(String path, int[] pointResult) {
        return -1;
    }

    public static int detectBorderYUV2(byte[] nv21, int width, int height, int[] border) {
        framesSeen++;
        return -1;
    }

    public static String checkCardFace(String faceModel, String imgPath, String facePath) {
        return NOT_INITIALISED;
    }

    public static int setDetectImageAndRecognize(String modelDir, int mode) {
        return -1;
    }

    public static int setDetectImageIntegrity(String modelFile, int mode) {
        return -1;
    }

    public static String detectImageAndAttack(String modelDir, String imgPath) {
        return NOT_INITIALISED;
    }

    public static String detectImageAndAttackBmp(String modelDir, Bitmap bitmap) {
        return NOT_INITIALISED;
    }

    public static String detectYuvImageAndAttack(String modelDir, byte[] nv21, int width, int height) {
        framesSeen++;
        return NOT_INITIALISED;
    }

    public static int setCustomPath(String path) {
        return -1;
    }

    public static int setLogLevel(int level) {
        return level;
    }

    public static int OpenCatchRaw(int boolOpenRaw) {
        return -1;
    }
}
