/* Stand-in for IBM's com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter (not in this repository): the
 * HTTP task's view of the servlet request, passed to HttpService.doService. The parts' services decline every request
 * without reading it, so it has no members. */
package com.ibm.designer.runtime.domino.bootstrap.adapter;

public interface HttpServletRequestAdapter {
}
