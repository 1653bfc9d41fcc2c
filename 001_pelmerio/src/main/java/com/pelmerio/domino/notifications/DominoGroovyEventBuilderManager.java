/*
 * Serves as the event builder factory for the Groovy-driven Domino builder and can poll for
 * changes to the trigger file. When getRefreshInterval is positive, the constructor starts a
 * low-priority Eclipse job. The job asks the builder whether the file changed and, if so,
 * uninstalls and reinstalls the triggers, then reschedules itself.
 */
package com.pelmerio.domino.notifications;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.persistence.PersistenceService;
import com.pelmerio.platform.events.builder.EventBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DominoGroovyEventBuilderManager extends EventBuilderFactory {

	private Job job;
	
	public DominoGroovyEventBuilderManager(String dominoServer, String mobileDatabase) {
		this(new DominoGroovyEventBuilder( dominoServer, mobileDatabase),null);
	}
	
	public DominoGroovyEventBuilderManager(String dominoServer, String mobileDatabase, PersistenceService persistenceService) {
		this(new DominoGroovyEventBuilder(dominoServer, mobileDatabase),persistenceService);
	}
	
	public DominoGroovyEventBuilderManager(DominoGroovyEventBuilder builder, PersistenceService persistenceService) {
		super(builder,persistenceService);
		
		// Fire the reloading job
		final long refresh = getRefreshInterval();
		if(refresh>0) {
			job = new Job("Refresh Groovy Triggers") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// Refresh the triggers if needed
					try {
						if(getBuilder().shouldRefreshTriggers()) {
							uninstall();
							install();
						}
					} catch(Exception ex) {
						Platform.log(ex);
					}
					// Keep going
					schedule(refresh);
					return Status.OK_STATUS;
				}
			};
			job.setPriority(Job.LONG); // actually, this job shouldn't be executed often.
			job.schedule(refresh);
		}
	}

	@Override
	public DominoGroovyEventBuilder getBuilder() {
		return (DominoGroovyEventBuilder)super.getBuilder();
	}

	protected long getRefreshInterval() {
		return 0;
	}
}
