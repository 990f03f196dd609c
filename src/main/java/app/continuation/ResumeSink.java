package app.continuation;

import kotlin.coroutines.Continuation;

/**
 * ChannelProducer forwards both calls unchanged to its b_2 state.
 */
public interface ResumeSink {
    Object tryResume(Continuation continuation, Object value);
    Object completeResume(Object token);
}
