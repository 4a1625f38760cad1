package com.jalbeza.util;

/**
 * A callback taking any number of values, e.g. (captchaId, bitmap) or (key, count, json).
 */
@FunctionalInterface
public interface VarConsumer {

    void accept(Object... objects);
}
