/*
 * Exposes one permission name string as a constant for code.
 */
package tv.quavetra.player;

public final class Manifest
{
    public static final class permission
    {
        public static final String player = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.tv.quavetra.player";
    }
}
