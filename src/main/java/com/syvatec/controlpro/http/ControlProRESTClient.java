/*
 * Builds a Retrofit client over OkHttp with basic request logging, pointed at a fixed base
 * address, and exposes the generated service plus a blocking helper that fetches the
 * replacement-part list. The constructor does all setup once. getReplacementParts then calls the
 * service synchronously and unwraps the envelope.
 */
package com.syvatec.controlpro.http;

import com.syvatec.controlpro.http.model.ReplacementPart;
import com.syvatec.controlpro.http.model.ReplacementPartEnvelope;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ControlProRESTClient {
    private static final String BASE_URL = "http://services.vendor.example";

    private final ControlProWebService service;

    public ControlProRESTClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        this.service = retrofit.create(ControlProWebService.class);

    }

    public ControlProWebService getService() {
        return this.service;
    }

    public List<ReplacementPart> getReplacementParts() throws IOException {
        // execute() runs the request on the calling thread and blocks until the reply arrives;
        // transport failures surface here as IOException.
        Response<ReplacementPartEnvelope> replacementPartEnvelopeResponse = getService().getRadioReplacementParts().execute();
        // Retrofit leaves body() null for a non-2xx reply, so that case becomes an IOException
        // carrying the status, e.g. "No replacement parts: HTTP 404".
        if (replacementPartEnvelopeResponse.body() == null) {
            throw new IOException("No replacement parts: HTTP " + replacementPartEnvelopeResponse.code());
        }
        // Can still be null when the JSON lacks the radioreplacement_parts key, since Gson then
        // leaves the field unset.
        return replacementPartEnvelopeResponse.body().replacementPartList;
    }
}
