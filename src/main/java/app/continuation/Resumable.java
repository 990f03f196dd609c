package app.continuation;

import Y0.v_2;

/**
 * Lets one object serve as both a v_2 and a ResumeSink.
 */
public interface Resumable extends v_2, ResumeSink {
}
