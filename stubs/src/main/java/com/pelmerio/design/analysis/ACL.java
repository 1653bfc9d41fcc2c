/* Stand-in for the vendor's design analysis model (not in this repository): the access control list. */
package com.pelmerio.design.analysis;

import java.util.Date;
import java.util.List;

public interface ACL {
	List<ACLEntry> getEntries();

	List<String> getRoles();

	Date getLastModified();
}
