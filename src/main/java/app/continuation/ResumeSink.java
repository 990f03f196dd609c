package app.continuation;

/**
 * ChannelProducer forwards both calls unchanged to its b_2 state.
 */
public interface ResumeSink {
    Object tryResume(G0.d_2 continuation, Object value);
    Object completeResume(Object token);
}
