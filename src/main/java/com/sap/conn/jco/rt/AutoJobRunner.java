/*
 * Runs a repeating job in one of two ways: the runtime takes it, or, when the runtime declines, a
 * new daemon thread in the JCo thread group runs it. That thread sleeps for the job's interval,
 * runs the job, and loops until runJob returns false.
 */
package com.sap.conn.jco.rt;

/**
 * Runs a job that repeats at its own interval. The runtime is asked to take the job first; when it
 * does not, the job gets a daemon thread of its own.
 */
final class AutoJobRunner implements Runnable {

    interface AutoJob {
        /**
         * @return the milliseconds to wait before the next run; read again before each run
         */
        long getInterval();

        /**
         * @return false to end the job
         */
        boolean runJob();
    }

    private final AutoJob job;

    private AutoJobRunner(AutoJob job) {
        this.job = job;
    }

    /**
     * The thread is a daemon, so it never keeps the VM alive. The job's first run happens only
     * after one full interval.
     */
    static void start(AutoJob job, String threadName) {
        if (!JCoRuntimeFactory.getRuntime().startAutoJob(job)) {
            Thread thread = new Thread(JCoRuntime.jcoThreadGroup, new AutoJobRunner(job), threadName);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void run() {
        try {
            do {
                // Math.max turns a zero or negative interval into 1 ms. Thread.sleep rejects a
                // negative value, and a wait of 0 would make the loop spin without pausing.
                Thread.sleep(Math.max(1, job.getInterval()));
            }
            while (job.runJob());
        }
        catch (InterruptedException ex) {
            // An interrupt ends the loop for good; nothing here starts the job again.
            Trace.fireTraceCritical("[JCoAPI] " + Thread.currentThread().getName() + " was interrupted and stops", ex);
        }
    }
}
