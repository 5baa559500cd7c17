public final class Container
{
    /**
     * Created with the container, so clip is non-null from construction.
     */
    public StringHolder clip = new StringHolder ();
}
