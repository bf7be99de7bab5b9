/* Stand-in for the OpenVPN engine's VPN profile, under its shrunk name. */
package d.a.a;

public class a_2 {

    /** The profile's name. */
    public String i;
    public String host;
    public String port;
    public String protocol;
}
