/*
 * Bean-validates configuration objects with one validator built when the class loads, and also
 * exposes a shared Jackson mapper.
 */
package com.appdynamics.common.util.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Reads and validates configuration objects.
 */
public abstract class Reader {

    public static final ObjectMapper DEFAULT_JSON_MAPPER = new ObjectMapper();

    /**
     * Built once and reused by every validate call instead of creating a factory per call.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private Reader() {
    }

    /**
     * Bean-validates the object.
     *
     * @throws ConfigurationException with one line per violation
     */
    public static <T> void validate(T configuration) {
        Set<ConstraintViolation<T>> errors = VALIDATOR.validate(configuration);
        // An empty set means every constraint held, so the method returns without throwing.
        if (!errors.isEmpty()) {
            // All violations are combined into a single message, so the caller sees every failure
            // at once.
            throw new ConfigurationException(new DefaultErrorMessageBuilder<T>().buildErrorMessage(configuration, errors));
        }
    }
}
