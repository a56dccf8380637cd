package com.gitlab.peldetro;

import lombok.NonNull;

/**
 * Method of execution request.
 */
public interface RequestExecutor {

    /**
     * Execute request.
     *
     * @param requestData data of request.
     * @return response.
     */
    @NonNull
    ResponseData execute(@NonNull RequestData requestData);
}
