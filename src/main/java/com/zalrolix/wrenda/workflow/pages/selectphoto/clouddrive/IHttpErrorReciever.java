package com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive;

/**
 * Hears of an HTTP request that an online source answered with an error status.
 */
public interface IHttpErrorReciever {
    void OnHttpError(int statusCode, String message);
}
