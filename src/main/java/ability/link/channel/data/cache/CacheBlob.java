package ability.link.channel.data.cache;

/**
 * Cache data the printer reports with a cache request (12528); the app only passes it on.
 */
public class CacheBlob {
}
