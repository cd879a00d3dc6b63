/*
 * Stand-in for the host product's com.ti.common.ui bundle, which no registry serves: work that a
 * plug-in registers to run once the workbench is up.
 */
package com.ti.common.ui;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public interface IStartupParticipant {

    /**
     * A group of participants; each group runs as a job with the group as its scheduling rule.
     */
    enum StartupGroup implements ISchedulingRule {
        APP_CENTER;

        @Override
        public boolean contains(ISchedulingRule rule) {
            return rule == this;
        }

        @Override
        public boolean isConflicting(ISchedulingRule rule) {
            return rule == this;
        }
    }

    void startup(StartupGroup group);
}
