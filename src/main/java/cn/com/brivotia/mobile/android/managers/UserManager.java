/*
 * Exposes user operations by delegating to one IMSUserAction built from the given Context. The
 * synchronous queries return its values directly, and the remote operations go through
 * IMSSdk.networkInterface. Each remote method first asks IMSUserAction to build a parameter map.
 * When that map is null, the method hands imsUserAction.getResult() to the listener at once and
 * sends nothing. Otherwise it posts the map to a path under '/' + IMSSdk.APP_NAME, runs the reply
 * through decodeFilter, and lets a matching IMSUserAction method turn it into the listener's
 * Result. A network failure instead yields a Result with a fixed error code and the failure
 * message, and is logged at SEVERE.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSUserAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class UserManager {
    /**
     * The single helper every method goes through; after one of its build methods returns null,
     * its getResult() is what the listener receives.
     */
    private IMSUserAction imsUserAction;

    /**
     * Each UserManager gets its own IMSUserAction built from this Context.
     */
    public UserManager(Context context) {
        imsUserAction = new IMSUserAction(context);
    }

    /**
     * 删除用户
     *
     * @param userName
     * @return
     */
    public boolean deleteUser(String userName) {
        // Returns removeUser's result directly; unlike the listener-based methods, nothing is
        // posted through networkInterface here.
        return imsUserAction.removeUser(userName);
    }

    /**
     * 获取用户邮箱地址
     *
     * @param userName
     * @return
     */
    public String getEmail(String userName) {
        // The email, mobile number and real name getters return IMSUserAction's value as is, so a
        // null or empty result comes straight from it.
        return imsUserAction.getEmail(userName);
    }

    /**
     * 获取用户手机号
     *
     * @param userName
     * @return
     */
    public String getMobileNo(String userName) {
        return imsUserAction.getMobileNo(userName);
    }

    /**
     * 获取用户姓名
     *
     * @param userName
     * @return
     */
    public String getRealName(String userName) {
        return imsUserAction.getRealName(userName);
    }

    /**
     * 远程更新签约码
     *
     * @param userName 用户帐号
     * @param pin      PIN码
     * @param type     签约码类型
     * @param listener
     */
    public void getSignCode(@NonNull String userName, @NonNull String pin, int type, @NonNull final Result.ResultListener listener) {
        // A null map means the inputs did not pass IMSUserAction's build step; the listener is
        // then called synchronously, before getSignCode returns, with the Result IMSUserAction
        // holds.
        Map<String, String> param = imsUserAction.buildSignCodeParams(userName, pin, type);
        if (param == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        // The post is asynchronous, so this method returns before the listener hears the outcome
        // of /user/refreshCode.do.
        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/user/refreshCode.do",
                param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        // The reply goes through the callback's decodeFilter before parsing, and
                        // the filtered object replaces the raw one.
                        jsonObject = super.decodeFilter(jsonObject);
                        listener.handleResult(imsUserAction.parseSignCodeResult(jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        // Transport failures map to code IE1007 with the network message attached.
                        Result result = new Result("IE1007", errMsg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:" + errMsg);
                    }
                });
    }

    /**
     * 获取已签约的用户列表
     *
     * @return
     */
    public List<String> getSignedUsers() {
        // Returns IMSUserAction's registered-user list as given; no remote call is made.
        return imsUserAction.getRegisteredUsers();
    }

    /**
     * 获取用户在线状态
     *
     * @param userName
     * @param listener
     */
    public void getStatusOnLine(@NonNull String userName, @NonNull final Result.ResultListener listener) {
        // Same build-then-post pattern as getSignCode, against /user/getUserState.do.
        Map<String, String> param = imsUserAction.buildStatusParams(userName);
        if (param == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/user/getUserState.do",
                param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        listener.handleResult(imsUserAction.parseStatusResult(jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        // Status failures use IE1049, the same code unLockUser and updateUserEmail
                        // report.
                        Result result = new Result("IE1049", errMsg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户状态获取失败:" + errMsg);
                    }
                });
    }

    /**
     * 是否证书用户
     *
     * @param userName
     * @return
     */
    public boolean isCertUser(String userName) {
        // isCertUser, isLocked and isTokenUser answer from IMSUserAction alone and post nothing.
        return imsUserAction.isCertEnabled(userName);
    }

    /**
     * 用户是否已被锁定
     *
     * @param userName 用户帐号
     * @return
     */
    public boolean isLocked(String userName) {
        return imsUserAction.isUserLocked(userName);
    }

    /**
     * 是否令牌用户
     *
     * @param userName
     * @return
     */
    public boolean isTokenUser(String userName) {
        return imsUserAction.isTokenEnabled(userName);
    }

    /**
     * 远程更新锁定状态
     *
     * @param userName 用户帐号
     * @param listener
     */
    public void lockUser(@NonNull final String userName, @NonNull final Result.ResultListener listener) {
        // userName is final because the success callback passes it to parseLockResult together
        // with the reply.
        Map<String, String> param = imsUserAction.buildLockParams(userName);
        if (param == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/user/lockUser.action",
                param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        listener.handleResult(imsUserAction.parseLockResult(userName, jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        // Lock failures use IE1027.
                        Result result = new Result("IE1027", errMsg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户锁定失败:" + errMsg);
                    }
                });
    }

    /**
     * 添加用户
     *
     * @param userName  用户帐号
     * @param realName  用户姓名
     * @param mobile    用户手机号
     * @param email     用户邮箱
     * @param algorithm 算法
     * @param keyLen    密钥大小
     * @param listener
     */
    public void newUser(@NonNull String userName,
                        @NonNull String realName,
                        @NonNull String mobile,
                        @NonNull String email,
                        int algorithm,
                        int keyLen,
                        @NonNull final Result.ResultListener listener) {
        // algorithm and keyLen are passed to buildAddUserParams unchanged, so any checks on them
        // happen there.
        Map<String, String> param = imsUserAction.buildAddUserParams(userName, realName, mobile, email, algorithm, keyLen);
        if (param == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/user/newUser.do",
                param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        listener.handleResult(imsUserAction.parseAddUserResult(jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        // newUser shares IE1007 with getSignCode, so the code alone does not tell
                        // the two apart; the log text does.
                        Result result = new Result("IE1007", errMsg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户添加失败:" + errMsg);
                    }
                });
    }

    /**
     * 用户签约
     *
     * @param userName 用户帐号
     * @param pin      密码
     * @param listener
     */
    public void signUp(@NonNull String userName,
                       @NonNull String pin,
                       @NonNull final Result.ResultListener listener) {
        Map<String, String> param = imsUserAction.buildSignParams(userName, pin);
        if (param == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        // Signing up posts to /user/getUserInfo.do, and on success the reply is handed to
        // saveUserInfo, whose return value is the listener's Result.
        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/user/getUserInfo.do",
                param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        listener.handleResult(imsUserAction.saveUserInfo(jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        // Sign-up failures use IE1026.
                        Result result = new Result("IE1026", errMsg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户签约失败:" + errMsg);
                    }
                });
    }

    /**
     * 解锁用户
     *
     * @param userName 用户帐号
     * @param pin      密码
     * @param listener
     */
    public void unLockUser(@NonNull final String userName,
                           @NonNull String pin,
                           @NonNull final Result.ResultListener listener) {
        // As in lockUser, userName is kept for the success callback, which passes it to
        // parseUnlockResult.
        Map<String, String> param = imsUserAction.buildUnlockParams(userName, pin);
        if (param == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/user/unlockUser.action",
                param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        listener.handleResult(imsUserAction.parseUnlockResult(userName, jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1049", errMsg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户解锁失败:" + errMsg);
                    }
                });
    }

    /**
     * 更新用户邮箱
     *
     * @param userName
     * @param pin
     * @param email
     * @param listener
     */
    public void updateUserEmail(@NonNull final String userName,
                                @NonNull String pin,
                                @NonNull String email,
                                @NonNull final Result.ResultListener listener) {
        // The email update posts to /user/updateUser.do and hands the reply, with userName, to
        // handleStatusResponse rather than a dedicated parser.
        Map<String, String> param = imsUserAction.buildEmailUpdateParams(userName, pin, email);
        if (param == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost(
                '/' + IMSSdk.APP_NAME + "/user/updateUser.do",
                param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        listener.handleResult(imsUserAction.handleStatusResponse(userName, jsonObject));
                    }

                    @Override
                    public void onFailed(@NonNull String errMsg) {
                        Result result = new Result("IE1049", errMsg);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户信息更新失败:" + errMsg);
                    }
                });
    }

    /**
     * 获取用户签约码
     *
     * @param userName 用户帐号
     * @return
     */
    public String getSignCode(String userName) {
        // This overload takes no pin, type or listener and returns IMSUserAction's value
        // synchronously instead of asking the server.
        return imsUserAction.getSignCode(userName);
    }
}
