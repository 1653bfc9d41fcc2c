/*
 * Stand-in for the vendor's com.pelmerio.commons.credentials.CredentialStore (not in this
 * repository): the platform service type of a credential store; the parts only name it to give the
 * "pelmerio/credentialstore" managed bean as that service.
 */
package com.pelmerio.commons.credentials;

public interface CredentialStore {
}
