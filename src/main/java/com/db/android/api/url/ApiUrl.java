/*
 * Builds the fixed endpoint URLs once, at class initialization, by appending a path to a shared
 * base URL.
 */
package com.db.android.api.url;

public final class ApiUrl {
	
	private static String domain;
	private static String HTTP = "http://";
	private static String httpsPrefix = "https://";

    private final static String getDomain(){
        return "api.adplatform.example";
    }

    static {
        domain = getDomain();
    }
	

    private static final String slash = "/";
    // The system property dbapi.url (e.g. http://127.0.0.1:8080/) replaces the whole prefix.
    private static String baseUrl = System.getProperty("dbapi.url", new StringBuilder(httpsPrefix).append(domain).append(slash).toString());
    /**
     * Paths are appended directly, so a property value must end with a slash, or the host and path
     * run together.
     */
    public static final String deviceRegisterUrl = new StringBuilder(baseUrl)
    	                                      .append("dbGold/deviceRegister.do").toString();
    public static final String materialsUrl = new StringBuilder(baseUrl)
	                                      .append("dbGold/getMaterials.do").toString();
    public static final String postActivityInfoUrl = new StringBuilder(baseUrl)
                                              .append("dbGold/postActivityInfo.do").toString();
    public static final String transmitResultUrl = new StringBuilder(baseUrl)
                                                .append("dbGold/transmitResult.do").toString();

    static {
        // 应用开关地址，结果未保存
        new StringBuilder(baseUrl).append("dbGold/getAppSwitch.do");
    }

    private static String extraUrl;

}
