package com.appdynamics.common.util.configuration;

import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Turns bean-validation failures into a message.
 */
public interface ErrorMessageBuilder<T> {

    String buildErrorMessage(T configuration, Set<ConstraintViolation<T>> errors);
}
