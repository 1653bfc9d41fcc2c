/*
 * Holds the rules that map Domino item names to field mappings and answers lookups against them.
 * Plain names are stored lowercased in a case-insensitive map and regex names go into a separate
 * map. Mappings flagged to force converters are also copied into a third map, and array mappings
 * have a map of their own. getFieldMapping tries an exact name, then the names returned by
 * getPelmerioField, then the regexes, and caches results per name and flag. Every addField for a
 * FieldMapping clears that cache, and the each methods walk the maps in key order until a callback
 * returns false.
 */
package com.pelmerio.domino.jstore.util;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.jstore.basic.field.ArrayFieldMapping;
import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.FormulaException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import lotus.domino.NotesException;

/**
 * Container of {@link FieldMapping}
 */
@ParametersAreNonnullByDefault
public class FieldMappingContainer {
    
    public FieldMappingContainer() {}
    
    /**
     * Callback for eachFieldMapping and eachForcedFieldMapping: returning true moves on to the
     * next entry, and false ends the walk.
     */
    public interface FieldMappingCallable {
        boolean call(String itemName, @Nullable FieldMapping field) throws JsonException, NotesException, IOException, DominoException;
    }
    /**
     * Same contract as FieldMappingCallable, applied to array mappings.
     */
    public interface ArrayFieldMappingCallable {
        boolean call(String itemName, @Nullable ArrayFieldMapping arrayField) throws JsonException, NotesException, IOException, DominoException, FormulaException;
    }
    
    /**
     * Plain-name mappings keyed by lowercased item name; the map is created on the first add, so
     * it is null until then.
     */
    private @Nullable Map<String, FieldMapping>         fieldMappings;
    /**
     * Regex mappings keyed by the pattern text as given; because the map ignores case, patterns
     * that differ only in case replace each other.
     */
    private @Nullable Map<String, FieldMapping>         patternFieldMappings;
    /**
     * Mappings with force converters set, keyed by the name as given, plain or regex; only
     * eachForcedFieldMapping reads them.
     */
    private @Nullable Map<String, FieldMapping>         forcedFieldMappings;
    /**
     * Array mappings, keyed lowercased for plain names and as given for regex names.
     */
    private @Nullable Map<String, ArrayFieldMapping>    arrayFieldMappings;

    /**
     * Lookup cache keyed by item name plus the pelmerioField flag, e.g. "Subject" and true give
     * "Subjecttrue"; cleared whenever a field mapping is added.
     */
    private Map<String, FieldMapping> fieldMappingCache = new HashMap<>();

    public void addField(String itemName, @Nullable FieldMapping field) {
        Map<String, FieldMapping> fieldMappings = _getFieldMappings();
        if(field != null) {
            Set<DominoFlag> flags = field.getFlags();
            // Only one TAGS mapping may exist. The plain mappings are scanned, and a TAGS mapping
            // under another name, compared ignoring case, throws. Re-adding the same name, for
            // example "Tags" over "tags", replaces the old entry.
            if(flags != null && flags.contains(DominoFlag.TAGS)) {
                for(Map.Entry<String, FieldMapping> fm : fieldMappings.entrySet()) {
                    Set<DominoFlag> fmFlags = fm.getValue() == null ? null : fm.getValue().getFlags();
                    if(fmFlags != null && fmFlags.contains(DominoFlag.TAGS)) {
                        if(!StringUtil.equalsIgnoreCase(fm.getKey(), itemName)) {
                            throw new IllegalArgumentException("Only one TAGS field is permitted per document converter");
                        }
                    }
                }
            }
        }
        // A null field goes in as a plain entry under the lowercased name, so lookups for it find
        // null and fall through to the later searches.
        if (field != null && field.isNameRegex()) {
            _getPatternFieldMappings().put(itemName, field);
        } else {
            _getFieldMappings().put(itemName.toLowerCase(), field);
        }
        // Clearing the cache keeps stale hits and cached misses from hiding the new mapping.
        this.fieldMappingCache.clear();
        
        // A forced mapping is recorded in addition to its plain or regex entry, not instead of it.
        if (field != null && field.isForceConverters()) {
                _getForcedFieldMappings().put(itemName, field);
        }
    }
    
    /**
     * Looks up by item name first, then by Pelmerio field name when pelmerioField is true, then by
     * regex; returns null when nothing matches.
     */
    public @Nullable FieldMapping getFieldMapping(@Nullable String itemName, boolean pelmerioField) {
        // Uses containsKey rather than a null check because misses are cached as null values.
        if(fieldMappingCache.containsKey(itemName+pelmerioField)) {
            return fieldMappingCache.get(itemName+pelmerioField);
        }

        // Null or empty names are cached as misses too.
        if(itemName == null || itemName.isEmpty()) {
            fieldMappingCache.put(itemName+pelmerioField, null);
            return null;
        }
        
        // Pelmerio names keep their case for the exact getPelmerioField comparison below; the
        // TreeMap lookup is case-insensitive either way.
        String lcName = pelmerioField ? itemName : itemName.toLowerCase();
        
        Map<String, FieldMapping> fieldMappings = this.fieldMappings; 
        // Exact lookup; with pelmerioField false the name is already lowercased, and the
        // case-insensitive map accepts either form.
        FieldMapping fieldMapping = fieldMappings==null ? null : fieldMappings.get(lcName);
        if(fieldMapping!=null) {
            fieldMappingCache.put(itemName+pelmerioField, fieldMapping);
            return fieldMapping;
        }
        
        // Do a linear search
        if(pelmerioField && fieldMappings!=null) {
            // Compares the name with each mapping's getPelmerioField in key order,
            // case-sensitively; a hit here is returned without being cached.
            for(FieldMapping fm : fieldMappings.values()) {
                if(fm!=null && StringUtil.equals(lcName, fm.getPelmerioField())) {
                    return fm;
                }
                
            }
        }
        
        Map<String, FieldMapping> patternFieldMappings = this.patternFieldMappings;
        if (patternFieldMappings != null) {
            // Patterns are tried in the map's case-insensitive key order and compiled on each
            // lookup. A pattern must match the whole name, ignoring case: "Body_.*" matches
            // "body_1" but not "xbody_1".
            for (Map.Entry<String, FieldMapping> entry : patternFieldMappings.entrySet()) {
                Pattern namePattern = Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE);
                if (namePattern.matcher(lcName).matches()) {
                    fieldMappingCache.put(itemName+pelmerioField, entry.getValue());
                    return entry.getValue();
                }
            }
        }
        // Caching the miss lets repeated lookups of an unmapped name skip all three searches.
        fieldMappingCache.put(itemName+pelmerioField, null);
        
        return null;
    } 
    
    /**
     * Array mappings are not covered by fieldMappingCache, so adding them needs no cache clear.
     * As for field mappings, regex names keep their text and plain names are lowercased.
     */
    public void addField(String itemName, @Nullable ArrayFieldMapping arrayFieldMapping) {
        _getArrayFieldMappings().put(arrayFieldMapping != null && arrayFieldMapping.isNameRegex() ? itemName : itemName.toLowerCase(), arrayFieldMapping);
    }
    
    public @Nullable ArrayFieldMapping getArrayFieldMapping(@Nullable String itemName) {
        // Null or empty names never match.
        if (StringUtil.isEmpty(itemName)) {
            return null;
        }
        Map<String, ArrayFieldMapping> map = this.arrayFieldMappings;
        if(map != null) {
            // There is no keyed lookup: every entry is tested in key order and the first match
            // wins, so a regex can shadow a plain name. With keys "a.*" and "abc", "a.*" sorts
            // first because '.' comes before 'b', so it is returned for "ABC".
            for (Map.Entry<String, ArrayFieldMapping> entry : map.entrySet()) {
                // An entry with a null value is compared as a plain name and yields null when it
                // matches.
                if (entry.getValue() != null && entry.getValue().isNameRegex()) {
                    Pattern namePattern = Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE);
                    if (namePattern.matcher(itemName).matches()) {
                        return entry.getValue();
                    }
                } else {
                    if (StringUtil.equalsIgnoreCase(itemName, entry.getKey())) {
                        return entry.getValue();
                    }
                }
            }
        }
        
        return null;
    }

    
    
    /**
     * Walks the plain mappings first, then the regex mappings, each in key order. Plain names
     * arrive lowercased, and a false from the callback also skips the regex phase.
     */
    public void eachFieldMapping(FieldMappingCallable callable) throws JsonException, NotesException, DominoException, IOException {
        Map<String, FieldMapping> map = this.fieldMappings;
        if(map != null) {
            for (Map.Entry<String, FieldMapping> entry : map.entrySet()) {
                String itemName = entry.getKey();
                if(itemName==null) {
                    throw new IllegalStateException("itemName cannot be null");
                }
                if( !callable.call(itemName, entry.getValue()) ) {
                    return;
                }
            }
        }
        
        map = this.patternFieldMappings;
        if (map!= null) {
            for (Map.Entry<String, FieldMapping> entry : map.entrySet()) {
                String itemName = entry.getKey();
                if(itemName==null) {
                    throw new IllegalStateException("itemName cannot be null");
                }
                if( !callable.call(itemName, entry.getValue()) ) {
                    return;
                }
            }
        }
    }
    
    /**
     * Names arrive with their original case, since forced keys are not lowercased.
     */
    public void eachForcedFieldMapping(FieldMappingCallable callable) throws JsonException, NotesException, DominoException, IOException {
        Map<String, FieldMapping> map = this.forcedFieldMappings;
        if(map != null) {
            for (Map.Entry<String, FieldMapping> entry : map.entrySet()) {
                String itemName = entry.getKey();
                if(itemName==null) {
                    throw new IllegalStateException("itemName cannot be null");
                }
                if( !callable.call(itemName, entry.getValue()) ) {
                    return;
                }
            }
        }
    }
    
    /**
     * Keys arrive as stored, lowercased only for plain names, and the walk stops at the first
     * false.
     */
    public void eachArrayFieldMapping(ArrayFieldMappingCallable callable) throws JsonException, NotesException, DominoException, IOException, FormulaException {
        Map<String, ArrayFieldMapping> map = this.arrayFieldMappings;
        if(map != null) {
            for (Map.Entry<String, ArrayFieldMapping> entry : map.entrySet()) {
                String itemName = entry.getKey();
                if(itemName==null) {
                    throw new IllegalStateException("itemName cannot be null");
                }
                if( !callable.call(itemName, entry.getValue()) ) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the first plain key whose Pelmerio field equals itemName exactly, or itemName itself;
     * plain keys come back lowercased.
     */
    public String findDominoNameForPelmerioField(String itemName) {
        // Do a reverse-linear search to determine which field to use
        if(fieldMappings!=null) {
            // Key order decides ties: if "a" and "b" both map to field "x", "a" is returned.
            // Entries with a null value are skipped.
            for(Map.Entry<String, FieldMapping> fm : fieldMappings.entrySet()) {
                if(fm.getValue() != null && StringUtil.equals(itemName, fm.getValue().getPelmerioField())) {
                    return fm.getKey();
                }
            }
        }
        return itemName;
    }

    /**
     * Each of these getters creates its map lazily and only the add methods call them; readers use
     * the fields directly and treat null as empty.
     */
    private synchronized Map<String, FieldMapping> _getFieldMappings() {
        if (this.fieldMappings == null) {
            return this.fieldMappings = new TreeMap<String, FieldMapping>(String.CASE_INSENSITIVE_ORDER);
        } else {
            return this.fieldMappings;
        }
    }
    
    private synchronized Map<String, FieldMapping> _getPatternFieldMappings() {
        if (this.patternFieldMappings == null) {
            return this.patternFieldMappings = new TreeMap<String, FieldMapping>(String.CASE_INSENSITIVE_ORDER);
        } else {
            return this.patternFieldMappings;
        }
    }
    
    private synchronized Map<String, FieldMapping> _getForcedFieldMappings() {
        if (this.forcedFieldMappings == null) {
            return this.forcedFieldMappings = new TreeMap<String, FieldMapping>(String.CASE_INSENSITIVE_ORDER);
        } else {
            return this.forcedFieldMappings;
        }
    }
    
    private synchronized Map<String, ArrayFieldMapping> _getArrayFieldMappings() {
        if (this.arrayFieldMappings == null) {
            return this.arrayFieldMappings = new TreeMap<String, ArrayFieldMapping>(String.CASE_INSENSITIVE_ORDER);
        } else {
            return this.arrayFieldMappings;
        }
    }

}
