package app.continuation;

import kotlinx.coroutines.Job;

/**
 * Lets one object serve as both a Job and a ResumeSink.
 */
public interface Resumable extends Job, ResumeSink {
}
