package com.gitlab.peldetro;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import lombok.Getter;

/**
 * Type token: subclass it anonymously, as in {@code new GenericType<List<Dto>>() {}}, so the full
 * type argument is kept at runtime.
 */
public abstract class GenericType<T> {
    @Getter private final Type type;

    protected GenericType() {
        // Reads the direct superclass only. A raw or indirect subclass gives no ParameterizedType
        // here, and the cast throws ClassCastException.
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
