/*
 * Declares the single GET endpoint for radio replacement parts; the query string is fixed in the
 * path, so calls take no parameters.
 */
package com.syvatec.controlpro.http;

import com.syvatec.controlpro.http.model.ReplacementPartEnvelope;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ControlProWebService {
    @GET("/controlpro/webservices_prod/controlpro.php?message=radioreplacementparts&client=pc&color=blue")
    Call<ReplacementPartEnvelope> getRadioReplacementParts();
}
