/*
 * Gives Retrofit the single XmlDestinationsConverter for any response type and annotations, so
 * every call on a Retrofit built with this factory is parsed as a DestinationsResponse.
 */
package com.obtafen.epda2.destinations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public final class XmlConverterFactory extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return XmlDestinationsConverter.INSTANCE;
    }
}
