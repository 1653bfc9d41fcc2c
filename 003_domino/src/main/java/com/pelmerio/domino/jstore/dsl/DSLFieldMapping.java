package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.domino.dsl.enums.DominoFlag;
import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.basic.field.FieldMappingImpl;
import com.ibm.commons.util.StringUtil;

import groovy.lang.Closure;

import java.util.Collection;

/**
 * Basic implementation of the field-mapping interface, used for performing
 * transformation rules defined in the DSL.
 * 
 *
 */
public class DSLFieldMapping extends FieldMappingImpl {
	private Closure<Object> transformToPelmerio;
	private Closure<Object> transformToDomino;
	/**
	 * This closure is not copied by DSLArrayFieldMapping.toFieldMapping, and it is left out of
	 * toString.
	 */
	private Closure<Object> localeCallable;

	/**
	 * Flags come from the given collection; the varargs form below accepts them inline.
	 */
	public DSLFieldMapping(DominoType type, Collection<DominoFlag> flags) {
		super(type, flags);
	}

	public DSLFieldMapping(DominoType type, DominoFlag... flags) {
		super(type, flags);
	}

	public DSLFieldMapping(DominoType type) {
		super(type);
	}
	
	/**
	 * Defines a closure to run when converting the data from the
	 * Domino source field to the Pelmerio destination field. The closure's
	 * return value will be assigned to the destination field. The closure is
	 * given one argument, the value from the source field.
	 * 
	 * @param transformToPelmerio the closure to run
	 */
	public DSLFieldMapping transformToPelmerio(Closure<Object> transformToPelmerio) {
		this.transformToPelmerio = transformToPelmerio;
		return this;
	}
	/**
	 * Retrieves the closure to run when converting the data from the
	 * Domino source field to the Pelmerio destination field. Defaults to {@code null}
	 * @return the optional transformation Closure
	 */
	public Closure<Object> getTransformToPelmerio() {
		return this.transformToPelmerio;
	}
	
	/**
	 * Defines a closure to run when converting the data from the
	 * Pelmerio source field to the Domino destination field. The closure's
	 * return value will be assigned to the destination field. The 
	 * closure is given one argument, the value from the source field.
	 * 
	 * @param transformToDomino the closure to run
	 */
	public DSLFieldMapping transformToDomino(Closure<Object> transformToDomino) {
		this.transformToDomino = transformToDomino;
		return this;
	}
	/**
	 * Retrieves the closure to run when converting the data from the
	 * Pelmerio source field to the Domino destination field. Defaults to {@code null}
	 * @return the optional transformation Closure
	 */
	public Closure<Object> getTransformToDomino() {
		return this.transformToDomino;
	}
	
	/**
	 * Defines a closure to run when converting the data from the
	 * Domino source field to the Pelmerio destination field in order to get
	 * a java.util.Locale object (or compatible value).
	 * 
	 * @param localeCallable the closure to run
	 */
	public DSLFieldMapping localeCallable(Closure<Object> localeCallable) {
		this.localeCallable = localeCallable;
		return this;
	}
	/**
	 * Retrieves the closure to run when converting the data from the
	 * Domino source field to the Pelmerio destination field in order to get
	 * a java.util.Locale object (or compatible value)
	 * @return the optional Locale Closure
	 */
	public Closure<Object> getLocaleCallable() {
		return this.localeCallable;
	}

	@Override
	public String toString() {
		return StringUtil.format(
				"[{0}: type={1}, converter={2}, flags={3}, pelmerioField={4}, transformToPelmerio={5}, transformToDomino={6}, userDataFormatName={7}, isNameRegex={8}]", //$NON-NLS-1$
				getClass().getSimpleName(),
				getType(),
				getConverter(),
				getFlags(),
				getPelmerioField(),
				transformToPelmerio,
				transformToDomino,
				getUserDataFormatName(),
				isNameRegex());
	}
}
