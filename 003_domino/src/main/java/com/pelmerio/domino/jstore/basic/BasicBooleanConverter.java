/*
 * Maps a boolean to and from a pair of configurable stored values, 1 and 0 by default. Reading
 * compares the stored value with the true value first and then with the false value, using numeric
 * comparison when the configured value is a Number.
 */
package com.pelmerio.domino.jstore.basic;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.jstore.converters.UnconvertibleDocumentException;
import com.pelmerio.domino.jstore.converters.ValueConverter;

public class BasicBooleanConverter implements ValueConverter {

    private final Object trueValue;
    private final Object falseValue;

    public BasicBooleanConverter() {
        trueValue = 1;
        falseValue = 0;
    }

    public BasicBooleanConverter(Object trueValue, Object falseValue) {
        this.trueValue = trueValue;
        this.falseValue = falseValue;
    }

    @Override
    public Boolean dominoToPelmerio(Object value) throws JsonException {
        if (value == null) {
            return null;
        }

        if (areEqual(trueValue, value)) {
            return true;
        }
        if (areEqual(falseValue, value)) {
            return false;
        }

        // A value matching neither fails; with the defaults, a stored 2 ends here.
        throw new UnconvertibleDocumentException("Value '" + value + "' cannot be converted to a boolean");
    }

    private static boolean areEqual(final Object o1, final Object o2) {
        if (o1 == null) {
            if (o2 == null) {
                return true;
            }
            return false;
        }

        if (o2 == null) {
            return false;
        }

        // Numbers compare by double value, so 1, 1L and 1.0 all match the default true value; a
        // non-numeric input such as "yes" against a numeric configured value throws instead of
        // returning false.
        if (o1 instanceof Number) {
            if (!(o2 instanceof Number)) {
                throw new UnconvertibleDocumentException("Value '" + o2 + "' cannot be converted to a boolean");
            }
            if (((Number) o1).doubleValue() == ((Number) o2).doubleValue()) {
                return true;
            }

            return false;
        }

        return o1.equals(o2);
    }

    @Override
    public Object pelmerioToDomino(Object value) throws JsonException {

        // Only a Boolean or null is accepted, and null maps to null in both directions.
        if (value != null && !(value instanceof Boolean)) {
            throw new IllegalArgumentException("value '" + value + "' is not a boolean");
        }

        if (value == null) {
            return null;
        }

        if (((Boolean) value).booleanValue()) {
            return trueValue;
        }

        return falseValue;
    }

}
