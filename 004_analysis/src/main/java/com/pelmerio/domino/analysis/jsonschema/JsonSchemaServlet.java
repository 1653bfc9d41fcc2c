/*
 * Serves GET requests by reading the database named in the dbpath query parameter with the current
 * user's Domino session. It wraps that database in an NSFAnalysis and emits the JSON array that
 * JsonSchemaGenerator produces from it. The Lotus session is wrapped as an NSFSession, which is
 * freed whether generation succeeds or fails. Other HTTP methods throw
 * UnsupportedOperationException.
 */
package com.pelmerio.domino.analysis.jsonschema;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.services.AbstractHttpServiceContext;
import com.pelmerio.commons.services.HttpServiceFactories;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.design.analysis.generator.JsonSchemaGenerator;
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

public class JsonSchemaServlet extends AbstractDominoServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(AbstractHttpServiceContext context,
            HttpServiceFactories factories) throws ServletException, IOException {
        if (context.isGet()) {
            try {
                String dbPath = context.getQueryParameterString("dbpath");
                // A missing or empty dbpath is rejected before any session is created, so nothing
                // has to be freed on this path.
                if (StringUtil.isEmpty(dbPath))
                    throw new IllegalArgumentException(
                            "dbpath parameter cannot be empty");

                Session lotusSession = DominoUtil.getUserSession();
                NSFSession session = NapiLotusUtil.fromLotus(
                        DominoAPI.get(), lotusSession, false, false);
                try {
                    NSFDatabase db = session.getDatabase(dbPath);
                    // A database that cannot be opened is reported as a NullPointerException
                    // carrying the path. Because it is a RuntimeException, it reaches the
                    // container unwrapped.
                    if (db == null) {
                        throw new NullPointerException(
                                "Could not open database " + dbPath);
                    }
                    NSFAnalysis analysis = new NSFAnalysis(db);
                    JsonSchemaGenerator generator = new JsonSchemaGenerator();
                    JsonArray result = generator.process(analysis);
                    // Analysis and JSON output both finish inside the try block because the
                    // database comes from the session that the finally block frees.
                    context.emitJson(result);
                } finally {
                    session.free();
                }
            } catch (RuntimeException e) {
                // IOException and RuntimeException are rethrown as they are. Only other checked
                // exceptions, such as DominoException, are wrapped in ServletException.
                throw e;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            }
            return;
        }

        throw new UnsupportedOperationException(
                "Method not implemented in this servlet");
    }

}
