package app.continuation;

import kotlin.coroutines.Continuation;

/**
 * ChannelProducer forwards both calls unchanged to its ChannelState.
 */
public interface ResumeSink {
    Object tryResume(Continuation continuation, Object value);
    Object completeResume(Object token);
}
