package provider;

/**
 * The app's default provider, registered with {@link registry.Registry} at start.
 */
public class DefaultProvider {
}
