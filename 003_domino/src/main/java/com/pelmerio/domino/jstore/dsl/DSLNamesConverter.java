/*
 * Runs the basic name conversion first and then, if one is set, passes its result through a Groovy
 * closure, using one closure for each direction. The fluent setters return this converter, so a
 * DSL block can chain them. With no closure set, the basic conversion's result comes back
 * unchanged.
 */
package com.pelmerio.domino.jstore.dsl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.domino.dsl.DSLUtil;
import com.pelmerio.domino.jstore.basic.BasicNamesConverter;

import groovy.lang.Closure;

public class DSLNamesConverter extends BasicNamesConverter {	
	private Closure<Object> transformToPelmerio;
	private Closure<Object> transformToDomino;
	
	/**
	 * Fluent setter: keeps the closure applied to Pelmerio-bound names and returns this converter
	 * so calls can be chained.
	 */
	public DSLNamesConverter toPelmerio(Closure<Object> callable) {
		this.transformToPelmerio=callable;
		return this;
	}
	/**
	 * Counterpart of toPelmerio for values going to Domino; a second call replaces the closure
	 * stored by the first.
	 */
	public DSLNamesConverter toDomino(Closure<Object> callable) {
		this.transformToDomino=callable;
		return this;
	}
	
	@Override
	public Object dominoToPelmerio(Object s) throws JsonException {
		Object ret = super.dominoToPelmerio(s);
		if(transformToPelmerio!=null) {
			// The closure receives the already converted value, not the raw input s.
			ret = DSLUtil.callClosure(transformToPelmerio, ret);
		}
		return ret;
	}

	@Override
	public Object pelmerioToDomino(Object s) throws JsonException {
		Object ret = super.pelmerioToDomino(s);
		if(transformToDomino!=null) {
			ret = DSLUtil.callClosure(transformToDomino, ret);
		}
		return ret;
	}

}
