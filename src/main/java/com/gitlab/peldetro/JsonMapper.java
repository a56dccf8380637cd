/*
 * Pluggable JSON conversion: serialises an object to bytes and reads bytes back into a plain class
 * or a GenericType.
 */
package com.gitlab.peldetro;

import java.io.IOException;

import lombok.NonNull;

public interface JsonMapper {
    byte[] toJsonBytes(@NonNull Object input) throws IOException;
    <T> T fromJson(@NonNull byte[] inputJson, @NonNull Class<T> outputType) throws IOException;
    <T> T fromJson(@NonNull byte[] inputJson, @NonNull GenericType<T> outputType) throws IOException;
}
