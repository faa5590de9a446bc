/*
 * Turns bean-validation constraint violations into a JSON array of objects, each holding the
 * violation's property path as location and its message as errorMessage. The instance method and
 * the static single-error helper both build ErrorDetails entries and hand them to one shared
 * serializer that uses Reader.DEFAULT_JSON_MAPPER. Each value is JSON-escaped when its entry is
 * built, before the mapper writes it out.
 */
package com.appdynamics.common.util.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableList;

import java.util.Set;

import javax.validation.ConstraintViolation;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringEscapeUtils;

public class JsonErrorMessageBuilder<T> implements ErrorMessageBuilder<T>
{
    @Override
    public String buildErrorMessage(T configuration, Set<ConstraintViolation<T>> errors)
    {
        // A null configuration, a null set or an empty set yields an empty string, not an empty
        // JSON array.
        if (configuration == null || errors == null || errors.isEmpty()) {
            return "";
        }
        ImmutableList.Builder<ErrorDetails> errorDetailsBuilder = ImmutableList.builder();
        for (ConstraintViolation<T> error : errors) {
            // Entries keep the set's iteration order, so their order in the output is only as
            // stable as the set passed in.
            errorDetailsBuilder.add(new ErrorDetails(error.getPropertyPath().toString(), error.getMessage()));
        }
        ImmutableList<ErrorDetails> errorDetails = errorDetailsBuilder.build();
        return serializeToJson(errorDetails);
    }

    public static String serializeErrorToJson(String location, String errorMessage)
    {
        return serializeToJson(ImmutableList.of(new ErrorDetails(location, errorMessage)));
    }

    private static String serializeToJson(ImmutableList<ErrorDetails> errorDetails)
    {
        try {
            return Reader.DEFAULT_JSON_MAPPER.writeValueAsString(errorDetails);
        } catch (JsonProcessingException e) {
            // Jackson's checked exception is rethrown unchecked, with the entries' toString output
            // attached to show what failed.
            throw new RuntimeException("Error occurred while serializing the following error details into JSON format\n"
                + errorDetails.toString(), e);
        }
    }

    @Getter
    @ToString
    private static class ErrorDetails
    {
        private final String location;
        private final String errorMessage;

        @JsonCreator
        private ErrorDetails(@JsonProperty("location") String location,
            @JsonProperty("errorMessage") String errorMessage)
        {
            // With commons-lang3, a null location or message stays null here instead of failing.
            this.location = StringEscapeUtils.escapeJson(location);
            this.errorMessage = StringEscapeUtils.escapeJson(errorMessage);
        }
    }
}
