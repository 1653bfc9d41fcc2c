package com.pelmerio.domino.jstore.basic;

import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.pelmerio.domino.jstore.converters.ValueConverter;

/**
 * Model class for Domino Replicators settings, providing default converters and such.
 *
 */
public class BasicGlobalSettings {

    public BasicGlobalSettings() {
    }

    /**
     * Returns null, which means no global default converter is set for any field.
     */
    public ValueConverter getDefaultValueConverter(FieldMapping field) {
        return null;
    }

}
