/*
 * Registers managed-bean factories from the <beans> XML kept in the replicator configuration note,
 * read through a new NSFSession that is freed when done.
 */
package com.pelmerio.domino.replicator;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.platform.beans.impl.AbstractXmlBeanExtension;
import com.pelmerio.domino.jstore.ReplicatorLog;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.wrap.NSFSession;

import org.w3c.dom.Document;

class ReplicatorConfigManagedBeansExtension extends AbstractXmlBeanExtension {

    private static final Logger log = ReplicatorLog.REPLICATOR;

    @Override
    @SuppressWarnings("nls")
    protected boolean initFactories() {
        NSFSession session = new NSFSession(DominoAPI.get());
        try {
            // loadDatabaseBeansXml substitutes an empty <beans/> document when no XML is stored,
            // so addFactories always gets a document.
            Document doc = ReplicatorAPI.loadDatabaseBeansXml(session);
            addFactories(doc);
        } catch(Exception e) {
            if(log.isErrorEnabled()) {
                log.e(e, "Error while initializing in-NSF managed beans");
            }

            // Errors are only logged; the method returns true on both paths.
            return true;
        } finally {
            session.free();
        }
        return true;
    }
}
