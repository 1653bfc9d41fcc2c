/*
 * Converts user names between Domino's slash form and LDAP comma form through DominoUtil, applying
 * dominoNameToLdap in one direction and ldapNameToDomino in the other. Each direction accepts
 * null, a single String, an Iterable or an object array, turning collection elements into strings
 * with StringUtil.toString, and logs the input and result at debug level.
 */
package com.pelmerio.domino.jstore.basic;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.jstore.converters.ValueConverter;
import com.pelmerio.domino.util.DominoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Converts a Domino Name (CN=Joe Smith/O=Acme) into an LDAP Name (cn=Joe Smith,o=Acme).
 */
public class BasicNamesConverter implements ValueConverter {

    /**
     * Uses the DOCUMENT_CONVERTER logger, so its debug output follows that logger's configured
     * level.
     */
    private static final Logger log = ReplicatorLog.DOCUMENT_CONVERTER;
    
    @Override
    public Object dominoToPelmerio(final Object name) throws JsonException {
        if (name == null) {
            // Checking isDebugEnabled first avoids building the message arguments when debug
            // output is off.
            if (log.isDebugEnabled()) {
                log.debug("{0}#dominoToPelmerio asked to convert '{1}', returning '{2}'", this.getClass().getSimpleName(), name, null);
            }
            return null;
        }

        if (name instanceof Iterable<?>) {
            // Iterable input becomes a Vector of converted strings in the same order, and an empty
            // Iterable gives an empty Vector.
            final Vector<String> result = new Vector<String>();
            for (Object n : (Iterable<?>) name) {
                result.add(DominoUtil.dominoNameToLdap(StringUtil.toString(n)));
            }
            if (log.isDebugEnabled()) {
                log.debug("{0}#dominoToPelmerio asked to convert '{1}', returning '{2}'", this.getClass().getSimpleName(), name, result);
            }
            return result;
        }

        if (name.getClass().isArray()) {
            // Only arrays of object references are handled, since a primitive array passes isArray
            // but not this cast. This direction returns an ArrayList for arrays, while the reverse
            // direction returns a Vector.
            final Object[] namesArray = (Object[]) name;
            final List<String> result = new ArrayList<String>(namesArray.length);
            for (Object n : namesArray) {
                result.add(DominoUtil.dominoNameToLdap(StringUtil.toString(n)));
            }
            if (log.isDebugEnabled()) {
                log.debug("{0}#dominoToPelmerio asked to convert '{1}', returning '{2}'", this.getClass().getSimpleName(), name, result);
            }
            return result;
        }

        // Any other non-null value must be a String, or the cast throws ClassCastException.
        final String result = DominoUtil.dominoNameToLdap((String) name);
        if (log.isDebugEnabled()) {
            log.debug("{0}#dominoToPelmerio asked to convert '{1}', returning '{2}'", this.getClass().getSimpleName(), name, result);
        }
        return result;
    }

    @Override
    public Object pelmerioToDomino(final Object name) throws JsonException {
        if (name == null) {
            if (log.isDebugEnabled()) {
                log.debug("{0}#pelmerioToDomino asked to convert '{1}', returning '{2}'", this.getClass().getSimpleName(), name, null);
            }
            return null;
        }

        if (name instanceof Iterable<?>) {
            final Vector<String> result = new Vector<String>();
            for (Object n : (Iterable<?>) name) {
                result.add(DominoUtil.ldapNameToDomino(StringUtil.toString(n)));
            }
            if (log.isDebugEnabled()) {
                log.debug("{0}#pelmerioToDomino asked to convert '{1}', returning '{2}'", this.getClass().getSimpleName(), name, result);
            }
            return result;
        }

        if (name.getClass().isArray()) {
            final Object[] namesArray = (Object[]) name;
            // Arrays yield a Vector here, the same type as the Iterable branch in this direction.
            final Vector<String> result = new Vector<String>(namesArray.length);
            for (Object n : namesArray) {
                result.add(DominoUtil.ldapNameToDomino(StringUtil.toString(n)));
            }
            if (log.isDebugEnabled()) {
                log.debug("{0}#pelmerioToDomino asked to convert '{1}', returning '{2}'", this.getClass().getSimpleName(), name, result);
            }
            return result;
        }

        final String result = DominoUtil.ldapNameToDomino((String) name);
        if (log.isDebugEnabled()) {
            log.debug("{0}#pelmerioToDomino asked to convert '{1}', returning '{2}'", this.getClass().getSimpleName(), name, result);
        }
        return result;
    }

}
