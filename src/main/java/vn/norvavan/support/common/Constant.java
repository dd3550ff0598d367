/*
 * Holds shared string constants: the auth token parameter name and the keys for stored temporary
 * and token-related values.
 */
package vn.norvavan.support.common;

public class Constant {
    public static final String PARAM_X_AUTH = "x-auth-token";

    public static final String SP_TEMP = "temp";
    public static final String SP_GCM_TOKEN = "token";
    public static final String SP_GCM_STS = "sts";
    public static final String SP_GCM_APP_VER = "aver";
}
