public final class Container
{
    /**
     * Created with the container, so state is non-null from construction.
     */
    public StringHolder state = new StringHolder ();
}
