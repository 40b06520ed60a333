package com.brivodor.klik.live;

/**
 * Unchecked, so helper callbacks can throw it without declaring it.
 */
public class LiveStreamingException extends RuntimeException {

    private static final long serialVersionUID = 498703247311939894L;

    /**
     * Initializes LiveStreamingException
     */
    public LiveStreamingException() {
        super();
    }

    /**
     * Initializes LiveStreamingException with the provided message
     *
     * @param message
     */
    public LiveStreamingException(String message) {
        super(message);
    }

    /**
     * Initializes LiveStreamingException with the provided message and cause
     *
     * @param message
     * @param cause
     */
    public LiveStreamingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Initializes LiveStreamingException with the provided formatted string and the args
     * that are used as replacement values for the format specifiers in string
     *
     * @param format
     * @param args
     */
    public LiveStreamingException(String format, Object... args) {
        // A lone String argument selects the String constructor, not this one. For example,
        // ("Failed after %d tries", 3) gives "Failed after 3 tries".
        this(String.format(format, args));
    }

    /**
     * Initializes LiveStreamingException with the given cause
     *
     * @param cause
     */
    public LiveStreamingException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns only the message, without the class name. The result is null for the no-argument
     * constructor.
     */
    @Override
    public String toString() {
        return getMessage();
    }
}
