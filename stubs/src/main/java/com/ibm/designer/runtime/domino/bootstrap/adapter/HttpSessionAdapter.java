/* Stand-in for IBM's com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter (not in this repository): the
 * HTTP task's view of the HTTP session, passed to HttpService.doService. The parts' services decline every request
 * without reading it, so it has no members. */
package com.ibm.designer.runtime.domino.bootstrap.adapter;

public interface HttpSessionAdapter {
}
