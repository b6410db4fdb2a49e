package unnamed;

/**
 * Out-parameter for the list index found by ChannelListScreen's find methods.
 */
public final class IndexHolder {
    public int index = -1;
}
