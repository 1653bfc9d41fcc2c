package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.domino.dsl.enums.DominoType;
import com.pelmerio.domino.jstore.basic.field.ArrayFieldMappingImpl;
import com.pelmerio.domino.jstore.basic.field.FieldMapping;
import com.ibm.commons.util.StringUtil;

import groovy.lang.Closure;

/**
 * Array field-mapping implementation, used for performing
 * transformation rules defined in the DSL.
 */
public class DSLArrayFieldMapping extends ArrayFieldMappingImpl {
	
	/**
	 * Both closures may stay null, in which case no transform is applied in that direction.
	 */
	private Closure<Object> transformToPelmerio;
	private Closure<Object> transformToDomino;

	public DSLArrayFieldMapping(DominoType type) {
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
	public DSLArrayFieldMapping transformToPelmerio(Closure<Object> transformToPelmerio) {
		this.transformToPelmerio = transformToPelmerio;
		return this;
	}
	/**
	 * Retrieves the closure to run when converting the data from the
	 * Domino source field to the Pelmerio destination field.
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
	public DSLArrayFieldMapping transformToDomino(Closure<Object> transformToDomino) {
		this.transformToDomino = transformToDomino;
		return this;
	}
	/**
	 * Retrieves the closure to run when converting the data from the
	 * Pelmerio source field to the Domino destination field.
	 */
	public Closure<Object> getTransformToDomino() {
		return this.transformToDomino;
	}

	@Override
	public FieldMapping toFieldMapping() {
		// Converts the array mapping into a single DSLFieldMapping, copying type, flags,
		// converter, both transform closures and user data format name; the Pelmerio field,
		// name-regex setting and locale closure are not copied here.
		DSLFieldMapping mapping = new DSLFieldMapping(getType());
		mapping.flags(getFlags()).converter(getConverter());
		mapping.transformToPelmerio(this.transformToPelmerio).transformToDomino(this.transformToDomino);
		mapping.userDataFormatName(getUserDataFormatName());
		return mapping;
	}

	@Override
	public String toString() {
		// The output also includes pelmerioField and nameRegex, which toFieldMapping does not carry
		// over.
		return StringUtil.format(
				"[{0}: type={1}, converter={2}, flags={3}, pelmerioField={4}, transformToPelmerio={5}, transformToDomino={6}, userDataFormatName={7}, nameRegex={8}]", //$NON-NLS-1$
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
