package socrates.quotes.dubapps;

/**
 * How an episode plays by default; the names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
