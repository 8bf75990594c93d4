/*
 * Builds EsclApi Retrofit proxies for one scanner base URI. Every proxy shares one static OkHttp
 * client and decodes XML bodies with a JAXB converter.
 */
package com.velvenia.escl;

import com.velvenia.escl.okhttp.CustomReadTimeoutInterceptor;
import com.velvenia.escl.okhttp.UnsuccessfulOperationInterceptor;
import com.velvenia.http.CustomOkHttpClientBuilderBuilder;
import com.velvenia.utils.OkHttpUtils;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jaxb3.JaxbConverterFactory;

public class EsclApiFactory {

  private static final OkHttpClient CLIENT;
  static {
    // A pool with zero idle connections and a one-nanosecond keep-alive means connections are not
    // reused between requests.
    OkHttpClient.Builder builder = new CustomOkHttpClientBuilderBuilder().ignoreSslErrors()
        .build()
        .addInterceptor(new UnsuccessfulOperationInterceptor())
        .addInterceptor(new CustomReadTimeoutInterceptor())
        .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));
    OkHttpUtils.addLoggingInterceptor(builder);
    CLIENT = builder.build();
  }

  private final URI uri;

  public EsclApiFactory(URI uri) {
    this.uri = uri;
  }

  private static HttpLoggingInterceptor bodyLoggingInterceptor() {
    var loggingInterceptor = new HttpLoggingInterceptor(System.err::println);
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    return loggingInterceptor;
  }

  public EsclApi build() {
    return buildRetrofit(buildXmlConverterFactory()).create(EsclApi.class);
  }

  /**
   * Retrofit rejects a base URL whose path does not end in a slash, so a constructor URI with a
   * path must end in one.
   */
  Retrofit buildRetrofit(Converter.Factory converterFactory) {
    return new Retrofit.Builder()
        .baseUrl(uri.toASCIIString())
        .addConverterFactory(converterFactory)
        .client(CLIENT)
        .build();
  }

  Converter.Factory buildXmlConverterFactory() {
    return JaxbConverterFactory.create();
  }
}
