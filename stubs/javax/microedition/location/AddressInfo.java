// Stand-in for the JSR-179 Location API class javax.microedition.location.AddressInfo, which no
// registry serves. The program only probes that the class exists (SystemProperty).
package javax.microedition.location;

/**
 * Marks that the location API is present.
 */
public class AddressInfo {
}
