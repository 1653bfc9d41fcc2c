package com.pelmerio.domino.application;

import com.pelmerio.platforms.onprem.OnPremEnvironment;

/**
 * Encapsulation of the Domino server environment
 * 
 */
public class DominoEnvironment extends OnPremEnvironment {
	@Override
	public String[] getConfigFilesSuffixes() {
		// Config files with either the on-prem or the Domino suffix apply.
		return new String[]{".onprem",".domino"};
	}
}
