/*
 * Runs seal and PDF-signing operations against the server, pairing IMSPDFAction (request building,
 * response parsing and mode flags) with a SignManager that signs encoded seal images. PDF signing
 * is a chain: signPDF checks the PIN, doPDFDigest posts the signing parameters and receives
 * attributes, and doSignPDF picks one of three finishing paths from the action's collaborative and
 * PDF-sign-mode flags. Of those paths, the two-step one adds a further round trip through
 * doPDFcollaborateSign. Seal registration and update both encode the image, sign the encoded
 * string and hand image and signature to doSealerUpload, differing only in the endpoint. Download,
 * file and verify calls are single posts, and each map-building step treats a null map as failure
 * and reports the action's stored result.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSPDFAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * <p>
 * PDF业务管理类
 * </p>
 */
@Keep
public class PDFManager {

    /**
     * Builds every request, parses every response and holds the collaborative and PDF-sign-mode
     * flags that steer the signing chain. Its getResult() is what listeners receive when a build
     * step fails.
     */
    private IMSPDFAction imsPDFAction;
    /**
     * Produces the signature over the encoded seal image in registeSealer and updateSealer.
     */
    private SignManager signManager;

    public PDFManager(Context context) {
        imsPDFAction = new IMSPDFAction(context);
        signManager = new SignManager(context);
    }

    /**
     * First network step of signPDF, reached only after the PIN check passes. The endpoint depends
     * on the action's flags: with both collaborative and PDF-sign mode set it posts to
     * initPdfData.do, and any other combination goes to getPdfData.do. For example, collaborative
     * true with PDF-sign mode false still uses getPdfData.do.
     */
    private void doPDFDigest(@NonNull final String userId, @NonNull final String pin, final int signType, @NonNull final String sealId,
            @NonNull final String docID, final int pageIndex, @NonNull final Rect rect, @NonNull final String reason,
            @NonNull final Result.ResultListener listener) {
        Map<String, String> params = imsPDFAction.buildDigestParams(userId, sealId, signType, docID, pageIndex, rect, reason);
        if (params == null) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            String API;
            if (imsPDFAction.isCollaborative() && imsPDFAction.isPdfSignMode()) {
                API = "/pdf/initPdfData.do";
            } else {
                API = "/pdf/getPdfData.do";
            }
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + API, params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    // The decoded reply becomes attr for doSignPDF, which sends the finishing
                    // request, so the listener is not called on this success path.
                    doSignPDF(userId, pin, sealId, json, listener);
                }

                @Override
                public void onFailed(@NonNull String error) {
                    // Digest failures share IE1035 with every later PDF-signing step, so the code
                    // alone does not show which round trip failed.
                    Result result = new Result("IE1035", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:" + error);
                }
            });
        }
    }

    /**
     * Second round trip of the two-step collaborative path. Here data is the decoded reply from
     * getSignedValNew.do, and it is combined with userId, pin and docID into the final request
     * whose reply parseSignUrlResult turns into the listener's Result.
     */
    private void doPDFcollaborateSign(@NonNull final String userId, @NonNull final String pin, @NonNull final String docID, @NonNull JSONObject data,
            @NonNull final Result.ResultListener listener) {
        Map<String, String> params = imsPDFAction.buildHomoFinalParams(userId, pin, docID, data);
        if (params == null) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/pdf/getPdfUrl", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsPDFAction.parseSignUrlResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1035", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:" + error);
                }
            });
        }
    }

    /**
     * Uploads a seal image (picData) together with its signature (picSignature). When update is
     * true the request posts to the update endpoint, otherwise to register.
     */
    private void doSealerUpload(@NonNull final String userId, final String picData, final String picSignature, final int sealType, final String sealInfo, final boolean update,
            @NonNull final Result.ResultListener listener) {
        // picData and picSignature carry no @NonNull. Both callers pass a non-empty picData and
        // the description text of a successful sign result.
        Map<String, String> params = imsPDFAction.buildStampUploadParams(userId, picData, picSignature, sealType, sealInfo);
        if (params == null) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            // The update flag only switches the path, true to update.do and false to register,
            // while parameters and parsing stay the same.
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + (update ? "/stamper/cert/update.do" : "/stamper/cert/register"), params,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onSucceed(@NonNull JSONObject response) {
                            JSONObject json = super.decodeFilter(response);
                            listener.handleResult(imsPDFAction.parseStampUploadResult(json));
                        }

                        @Override
                        public void onFailed(@NonNull String error) {
                            // Register and update failures both report IE1032.
                            Result result = new Result("IE1032", error);
                            listener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "签章上传失败:" + error);
                        }
                    });
        }
    }

    /**
     * Final stage of signPDF, dispatching on the two flags as read from the action at this point,
     * after the digest round trip. Collaborative plus PDF-sign mode posts once to getXTPdfUrl.do.
     * Collaborative without PDF-sign mode takes two requests, and non-collaborative posts once to
     * getPdfUrl. All three end in parseSignUrlResult and report transport failures as IE1035.
     */
    private void doSignPDF(@NonNull final String userId, @NonNull final String pin, @NonNull final String docID, @NonNull JSONObject attr,
            @NonNull final Result.ResultListener listener) {
        // 协同签
        if (imsPDFAction.isCollaborative()) {
            // PDF协同签
            if (imsPDFAction.isPdfSignMode()) {
                // This branch needs both flags true, the same combination that made doPDFDigest
                // use initPdfData.do, and it puts the pin and the attributes from that endpoint
                // into one finishing request.
                Map<String, String> params = imsPDFAction.buildServerSignParams(userId, pin, docID, attr);
                if (params == null) {
                    listener.handleResult(imsPDFAction.getResult());
                } else {
                    IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/pdf/getXTPdfUrl.do", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onSucceed(@NonNull JSONObject response) {
                            JSONObject json = super.decodeFilter(response);
                            listener.handleResult(imsPDFAction.parseSignUrlResult(json));
                        }

                        @Override
                        public void onFailed(@NonNull String error) {
                            Result result = new Result("IE1035", error);
                            listener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:" + error);
                        }
                    });
                }
            }
            // 两步协同签：先取签名值，再取签章后的PDF
            else {
                // The two-step branch builds its first request from userId and attr only. The
                // callback keeps pin and docID and uses them in doPDFcollaborateSign once the
                // signed value returns.
                Map<String, String> params = imsPDFAction.buildHomoInitParams(userId, attr);
                if (params == null) {
                    listener.handleResult(imsPDFAction.getResult());
                } else {
                    IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getSignedValNew.do", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onSucceed(@NonNull JSONObject response) {
                            JSONObject json = super.decodeFilter(response);
                            // Because of this chaining, the listener hears nothing until the
                            // second request finishes or a step fails.
                            doPDFcollaborateSign(userId, pin, docID, json, listener);
                        }

                        @Override
                        public void onFailed(@NonNull String error) {
                            Result result = new Result("IE1035", error);
                            listener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:" + error);
                        }
                    });
                }
            }
        }
        // 普通签
        else {
            // Plain non-collaborative signing sends one request carrying pin, docID and attr, and
            // the reply is parsed the same way as the collaborative results.
            Map<String, String> params = imsPDFAction.buildSignedPdfParams(userId, pin, docID, attr);
            if (params == null) {
                listener.handleResult(imsPDFAction.getResult());
            } else {
                IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/pdf/getPdfUrl", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject response) {
                        JSONObject json = super.decodeFilter(response);
                        listener.handleResult(imsPDFAction.parseSignUrlResult(json));
                    }

                    @Override
                    public void onFailed(@NonNull String error) {
                        Result result = new Result("IE1035", error);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:" + error);
                    }
                });
            }
        }

    }

    /**
     * Requests a download for docID and ID. parsePdfUrlResult builds the listener's Result, and
     * transport failures use IE1034.
     */
    public void downloadPDF(@NonNull final String docID, @NonNull final String ID, @NonNull final Result.ResultListener listener) {
        Map<String, String> params = imsPDFAction.buildUrlParams(docID, ID);
        if (params == null) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/stamper/sign/pdf/plain/download", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsPDFAction.parsePdfUrlResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1034", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF下载失败:" + error);
                }
            });
        }
    }

    /**
     * Fetches the user's seal of the given sealType. The reply is parsed by parseStamperResult,
     * and failures use IE1033.
     */
    public void downloadSealer(@NonNull final String userId, final int sealType, @NonNull final Result.ResultListener listener) {
        Map<String, String> params = imsPDFAction.buildStampDownloadParams(userId, sealType);
        if (params == null) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/stamper/stamper/get", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsPDFAction.parseStamperResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1033", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "签章下载失败:" + error);
                }
            });
        }
    }

    /**
     * Builds parameters from tokenID and the local file and posts them. The reply is parsed with
     * parseRandomResult, and failures use IE1031.
     */
    public void randomFromFile(@NonNull final String tokenID, @NonNull final File file, @NonNull final Result.ResultListener listener) {
        Map<String, String> params = imsPDFAction.buildLocalPdfParams(tokenID, file);
        if (params == null) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/stamper/qrcode/image/get/base64", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsPDFAction.parseRandomResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1031", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:" + error);
                }
            });
        }
    }

    /**
     * Unlike the other methods this one is synchronous and makes no request: the scanned string
     * goes to parseQrCodeData and that value is returned as is.
     */
    public String randomFromQR(String data) {
        return imsPDFAction.parseQrCodeData(data);
    }

    /**
     * Registers a new seal image. encodeSealImage turns src into a string, and a null or empty
     * string stops the flow with the action's result. Otherwise the string is signed and then
     * uploaded with update set to false.
     */
    public void registeSealer(@NonNull final String userId, @NonNull final String pin, @NonNull File src, final int sealType, @NonNull final String sealInfo,
            @NonNull final Result.ResultListener listener) {

        String picData = imsPDFAction.encodeSealImage(src);
        if (TextUtils.isEmpty(picData)) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            // The encoded string's bytes are what get signed, so the server can check picSignature
            // against picData. The 0 is the attempts value passed to the signer.
            signManager.sign(userId, pin, picData.getBytes(), 0, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    // Only a result ID of "000000" counts as success, and the signature is then
                    // read from the result description and passed on as picSignature.
                    if (TextUtils.equals("000000", result.getResultID())) {
                        String picSignature = result.getResultDesc();
                        doSealerUpload(userId, picData, picSignature, sealType, sealInfo, false, listener);
                    } else {
                        // A signing failure is passed to the caller unchanged rather than wrapped
                        // in the upload error code, and is then logged.
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "签章注册失败:" + result.toString());
                    }
                }
            });
        }
    }

    /**
     * Entry point of PDF signing. A new CertManager checks the PIN first, and doPDFDigest runs
     * only on "000000". Any other verification Result goes to the listener as is and no PDF
     * request is sent. pageIndex, rect and reason are used only by the digest step.
     */
    public void signPDF(@NonNull final String userId, @NonNull final String pin, final int signType, @NonNull final String sealId, @NonNull final String docID,
            final int pageIndex, @NonNull final Rect rect, @NonNull final String reason, @NonNull final Result.ResultListener listener) {
        new CertManager(IMSSdk.mContext).verifyPIN(userId, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    doPDFDigest(userId, pin, signType, sealId, docID, pageIndex, rect, reason, listener);
                } else {
                    listener.handleResult(result);
                }
            }
        });

    }

    /**
     * Runs the same encode, sign and upload sequence as registeSealer but ends at the update
     * endpoint. Encoding or signing failures reach the listener before any upload is tried.
     */
    public void updateSealer(@NonNull final String userId, @NonNull final String pin, @NonNull File src, final int sealType, @NonNull final String sealInfo,
            @NonNull final Result.ResultListener listener) {

        String picData = imsPDFAction.encodeSealImage(src);
        if (TextUtils.isEmpty(picData)) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            signManager.sign(userId, pin, picData.getBytes(), 0, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    if (TextUtils.equals("000000", result.getResultID())) {
                        String picSignature = result.getResultDesc();
                        doSealerUpload(userId, picData, picSignature, sealType, sealInfo, true, listener);
                    } else {
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "签章更新失败:" + result.toString());
                    }
                }
            });
        }

    }

    public void verifyPDFFile(final String accountID, final File pdf, final Result.ResultListener listener) {
        Map<String, String> params = imsPDFAction.buildPdfHexParams(accountID, pdf);
        if (params == null) {
            listener.handleResult(imsPDFAction.getResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/sign/pdfSignedVerifyContent.do", params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(@NonNull JSONObject response) {
                    JSONObject json = super.decodeFilter(response);
                    listener.handleResult(imsPDFAction.parseStampDownloadResult(json));
                }

                @Override
                public void onFailed(@NonNull String error) {
                    Result result = new Result("IE1035", error);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF验签失败:" + error);
                }
            });
        }
    }

}
