/*
 * Pairs a result code with a description. The one-argument constructor looks the code up in a
 * static table and falls back to "未知错误" for codes the table lacks. The two-argument constructor
 * accepts any description. The description can be replaced later, but the code cannot.
 * ResultListener is the callback through which a finished Result is handed on.
 */
package cn.com.brivotia.mobile.android.result;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务结果：结果码与描述。只给结果码时，描述取自结果码表；成功时描述可携带业务数据。
 */
public class Result {

    /**
     * Filled once in the static block and only read afterwards. Keys are six-character codes:
     * "000000" for success and IE-prefixed codes for errors.
     */
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put("000000", "成功");
        MESSAGES.put("IE1002", "证书请求生成失败");
        MESSAGES.put("IE1003", "证书导入失败");
        MESSAGES.put("IE1004", "令牌种子写入失败");
        MESSAGES.put("IE1005", "用户没有证书");
        MESSAGES.put("IE1007", "签名失败");
        MESSAGES.put("IE1008", "响应数据解析失败");
        MESSAGES.put("IE1010", "PIN码错误");
        MESSAGES.put("IE1012", "修改PIN码失败");
        MESSAGES.put("IE1013", "参数错误");
        MESSAGES.put("IE1015", "文件读写错误");
        MESSAGES.put("IE1017", "当前已是最新版本");
        MESSAGES.put("IE1019", "SDK在线初始化失败");
        MESSAGES.put("IE1022", "令牌未激活");
        MESSAGES.put("IE1023", "令牌已冻结");
        MESSAGES.put("IE1024", "令牌已激活");
        MESSAGES.put("IE1025", "令牌已注销");
        MESSAGES.put("IE1026", "用户注册网络错误");
        MESSAGES.put("IE1027", "锁定用户网络错误");
        MESSAGES.put("IE1028", "证书申请网络错误");
        MESSAGES.put("IE1029", "令牌状态查询网络错误");
        MESSAGES.put("IE1030", "令牌种子申请网络错误");
        MESSAGES.put("IE1031", "PDF上传网络错误");
        MESSAGES.put("IE1032", "印章图片错误");
        MESSAGES.put("IE1033", "印章下载网络错误");
        MESSAGES.put("IE1034", "PDF下载网络错误");
        MESSAGES.put("IE1035", "PDF签名验签网络错误");
        MESSAGES.put("IE1036", "扫码登录网络错误");
        MESSAGES.put("IE1037", "绑定电脑网络错误");
        MESSAGES.put("IE1039", "获取推送ID网络错误");
        MESSAGES.put("IE1040", "获取电脑列表网络错误");
        MESSAGES.put("IE1041", "版本检查网络错误");
        MESSAGES.put("IE1042", "在线验签网络错误");
        MESSAGES.put("IE1043", "设备注册网络错误");
        MESSAGES.put("IE1044", "PIN码校验内部错误");
        MESSAGES.put("IE1045", "用户已锁定");
        MESSAGES.put("IE1046", "动态口令生成失败");
        MESSAGES.put("IE1047", "不支持的证书算法");
        MESSAGES.put("IE1048", "响应数据为空");
        MESSAGES.put("IE1049", "用户信息网络错误");
        MESSAGES.put("IE1051", "印章图片过大");
        MESSAGES.put("IE1052", "PDF文件过大");
        MESSAGES.put("IE1055", "证书或令牌功能未开通");
    }

    private final String resultID;
    private String resultDesc;

    public Result(String resultID) {
        // containsKey decides the fallback, so a null id also gets it. For example, "IE1010" gets
        // "PIN码错误", while an unlisted "IE9999" gets "未知错误".
        this(resultID, MESSAGES.containsKey(resultID) ? MESSAGES.get(resultID) : "未知错误");
    }

    public Result(String resultID, String resultDesc) {
        this.resultID = resultID;
        this.resultDesc = resultDesc;
    }

    public String getResultID() {
        return resultID;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    @Override
    public String toString() {
        // Renders as code, colon, description, for example "IE1013:参数错误".
        return resultID + ":" + resultDesc;
    }

    public interface ResultListener {
        void handleResult(Result result);
    }
}
