/*
 * Answers a GET that carries a dbpath query parameter by opening that database in the current
 * user's Domino session and running the design analysis on it. The result is converted with the UI
 * generator and written to the response as JSON, and any other method is rejected. Exceptions it
 * throws reach the base class, which reports them through the service context.
 */
package com.pelmerio.domino.analysis.darwinoui;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.design.analysis.generator.PelmerioUIGenerator;
import com.pelmerio.domino.analysis.AbstractDominoServlet;
import com.pelmerio.domino.analysis.nsf.NSFAnalysis;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.lsxbe.NapiLotusUtil;
import com.pelmerio.domino.napi.wrap.NSFDatabase;
import com.pelmerio.domino.napi.wrap.NSFSession;
import com.pelmerio.domino.util.DominoUtil;

import java.io.IOException;

import javax.servlet.ServletException;

import lotus.domino.Session;

public class PelmerioUIServlet extends AbstractDominoServlet {
	private static final long serialVersionUID = 1L;
	
	@Override
	protected void service(AbstractHttpServiceContext context, HttpServiceFactories factories) throws ServletException, IOException {
		if(context.isGet()) {
			try {
				String dbPath = context.getQueryParameterString("dbpath");
				// A null or empty dbpath fails before any session is opened.
				if(StringUtil.isEmpty(dbPath)) {
					throw new IllegalArgumentException("dbpath parameter cannot be empty");
				}
				
				Session lotusSession = DominoUtil.getUserSession();
				NSFSession session = NapiLotusUtil.fromLotus(DominoAPI.get(), lotusSession, false, false);
				try {
					NSFDatabase database = session.getDatabase(dbPath);
					if(database==null) {
						throw new NullPointerException("Could not open database " + dbPath);
					}
					
					NSFAnalysis analysis = new NSFAnalysis(database);
					PelmerioUIGenerator generator = new PelmerioUIGenerator();
					JsonObject result = generator.process(analysis);
					context.emitJson(result);
				} finally {
					// Freed in finally so the wrapped session is released whether the analysis
					// succeeds or throws.
					session.free();
				}
			} catch(RuntimeException e) {
				throw e;
			} catch(IOException e) {
				throw e;
			} catch(Exception e) {
				throw new ServletException(e);
			}
		} else {
			throw new UnsupportedOperationException("Method not implemented in this servlet");
		}
	}
}
