/* Stand-in for IBM's com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter (not in this repository): the
 * HTTP task's view of the servlet response, passed to HttpService.doService. The parts' services decline every request
 * without reading it, so it has no members. */
package com.ibm.designer.runtime.domino.bootstrap.adapter;

public interface HttpServletResponseAdapter {
}
