package com.talvadex.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Date;

/**
 * Reads a license date claim: a number is a JWT NumericDate (seconds since the epoch), text is an
 * ISO-8601 date-time with its offset.
 */
public class CustomDateDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        if (parser.currentToken() == JsonToken.VALUE_NUMBER_INT || parser.currentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
            return new Date((long) (parser.getDoubleValue() * 1000));
        }
        return Date.from(OffsetDateTime.parse(parser.getText().trim()).toInstant());
    }
}
