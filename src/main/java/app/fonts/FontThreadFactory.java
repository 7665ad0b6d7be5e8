/*
 * Creates threads in one of two ways, fixed by the constructor. The no-argument form builds
 * PriorityThread instances for font loading. The WorkTimer form builds default threads named with
 * a rising counter.
 */
package app.fonts;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import work.WorkTimer;

public final class FontThreadFactory implements ThreadFactory {
    public final int mode;
    public final Object source;
    /**
     * In mode 1 this counter starts at 0, so names run thread-0, thread-1 and so on. In mode 0 it
     * stays at 10 and is passed on unchanged.
     */
    public int threadNumber;

    public FontThreadFactory(WorkTimer timer) {
        this.mode = 1;
        this.source = timer;
        this.threadNumber = 0;
    }

    // Mode 0 creates font loader threads, any other mode numbered WorkManager timer threads
    @Override
    public final Thread newThread(Runnable r) {
        switch (this.mode) {
            case 0:
                return new PriorityThread(r, (String) this.source, this.threadNumber);
            default:
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName("WorkManager-WorkTimer-thread-" + this.threadNumber);
                ++this.threadNumber;
                return t;
        }
    }

    public FontThreadFactory() {
        this.mode = 0;
        this.source = "fonts-androidx";
        this.threadNumber = 10;
    }
}
