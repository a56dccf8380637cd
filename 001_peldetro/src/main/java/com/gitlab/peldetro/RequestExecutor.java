package com.gitlab.peldetro;

import lombok.NonNull;

/**
 * Carries out a request; receives the requester so it can read defaults such as the JSON mapper.
 */
public interface RequestExecutor {
    TestResponse execute(@NonNull PeldeTro requester, @NonNull TestRequest testRequest);
}
