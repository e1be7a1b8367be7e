package com.dl.fingerlib.helper;

/**
 * 指纹校验结果
 */
public interface FingerCheckListener {
    /** 校验通过 */
    void suc();

    /** 校验通过，并带回保存的密码 */
    void suc(String pwd);

    /** 用户取消 */
    void cancel();

    /** 出错后取消 */
    void errCancel(String code, String msg);

    /** 识别不再继续 */
    void stop(int code);

    /** 出错，可重试 */
    void err(String msg);
}
