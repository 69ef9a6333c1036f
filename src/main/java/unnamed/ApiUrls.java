package unnamed;

import android.util.ArrayMap;

import com.drarobex.main.util.Signature;

import java.util.Map;

/**
 * 接口地址表与请求参数签名。
 * hostUrls 是接口主机列表（第一个为当前使用的主机，可由服务器下发替换）；各接口地址 = 主机 + 路径。
 */
public abstract class ApiUrls {

    /** 内置的默认主机。 */
    public static final String DEFAULT_BASE_URL = StringDecoder.decode("", "");

    public static final String[] hostUrls = {
            DEFAULT_BASE_URL,
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
    };

    /** 搜索联想地址，后接关键字。 */
    public static String searchSuggestionUrl = StringDecoder.decode("", "");

    public static String getDefaultBaseUrl() {
        return DEFAULT_BASE_URL;
    }

    public static String getBaseUrl() {
        return hostUrls[0];
    }

    /** 第一个非空的主机，都为空时用内置主机。 */
    public static String getBaseUrlOrFallback() {
        for (String host : hostUrls) {
            if (!AppUtils.isBlank(host)) {
                return host;
            }
        }
        return DEFAULT_BASE_URL;
    }

    public static String buildBaseUrlOrFallback() {
        return getBaseUrlOrFallback();
    }

    /** 获取接口主机的地址（未保存主机时请求）。 */
    public static String getHostListUrl() {
        return StringDecoder.decode("", "");
    }

    /** IP 地址库文件。 */
    public static String buildGeoIpUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    /** 域名后缀列表文件。 */
    public static String buildSuffixListUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    /** 推广收益数据。 */
    public static String buildPromotionIncomeUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    /** 提现申请。 */
    public static String buildWithdrawRequestUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String withdrawHistoryUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String nodeListUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getSessionUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getRegisterUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getLoginUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getRefreshUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getBindUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getCouponUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getFeedbackUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getThirdPartyUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getCircleUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getLotteryInfoUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getLotteryDrawUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    /** 邀请链接前缀，后接邀请码。 */
    public static String getPromotionUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    public static String getUpdateCheckUrl() {
        return getBaseUrlOrFallback() + StringDecoder.decode("", "");
    }

    /**
     * 请求参数加上账号参数和公共参数，再加上签名。
     */
    public static ArrayMap signParams(Map params) {
        ArrayMap signed = new ArrayMap();
        if (params != null) {
            signed.putAll(params);
        }
        UserManager.getInstance().fillParams(signed);
        NetworkUtils.addCommonParams(AppBootstrap.getApplication(), signed);
        signed.put(StringDecoder.decode("", ""), Signature.buildSignature(signed));
        return signed;
    }
}
