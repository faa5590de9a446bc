package com.appdynamics.common.util.configuration;

import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Default implementation of {@link ErrorMessageBuilder}. All the errors will be combined
 * and each error displayed on a new line.
 *
 * <p>
 * The error message will be of format - {property-error-message} + [. Property [{property-name}]] +
 * . Found invalid value [{actual-value}]
 * </p>
 *
 * <p>
 * For example, given -
 *
 *  <pre>{@code
 *  class Foo {
 *   @Min(1)
 *   private int seats;
 *  }
 *
 *  Foo foo = new Foo();
 *  foo.seats = 0;
 *  }</pre>
 *
 *  this will generate the error message -
 *  <blockquote>"must be greater than or equal to 1. Property [seats]. Found invalid value [0]"</blockquote>
 * </p>
 *
 */
class DefaultErrorMessageBuilder<T> implements ErrorMessageBuilder<T>
{
    /**
     * An empty set gives an empty string. Entries follow the set's iteration order, and every
     * entry ends with a newline, including the last.
     */
    @Override
    public String buildErrorMessage(T configuration, Set<ConstraintViolation<T>> errors)
    {
        StringBuilder sb = new StringBuilder();
        for (ConstraintViolation<T> error : errors) {
            sb.append(error.getMessage());

            String propertyPath = error.getPropertyPath().toString();
            // A violation on the validated object itself has an empty path, so the Property part
            // is left out for it.
            if (!propertyPath.isEmpty()) {
                sb.append(". Property [").append(propertyPath).append(']');
            }
            sb.append(". Found invalid value [").append(error.getInvalidValue()).append("]").append("\n");
        }
        return sb.toString();
    }
}
