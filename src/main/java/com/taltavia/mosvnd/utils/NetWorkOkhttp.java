/*
 * Builds OkHttpClient instances that all start from the timeouts in builder(). getSafeOkHttpClient
 * returns that builder's client unchanged. getUnsafeOkHttpClient adds its own SSLContext, trust
 * manager and hostname verifier on top of the same builder. Each call creates a new client.
 */
package com.taltavia.mosvnd.utils;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * OkHttpClient:Safe依平台憑證檢查,Unsafe接受任何憑證
 */
public class NetWorkOkhttp {

    /**
     * Sets 30 seconds to connect and 60 seconds for each read and write. A fresh builder per call
     * means the two clients never share settings.
     */
    private static OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
    }

    public static OkHttpClient getSafeOkHttpClient(String protocol) {
        return builder().build();
    }

    public static OkHttpClient getUnsafeOkHttpClient(String protocol) {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            return builder().sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (Exception e) {
            // A missing TLS provider or a failed init surfaces as an unchecked
            // IllegalStateException that wraps the cause.
            throw new IllegalStateException(e);
        }
    }
}
