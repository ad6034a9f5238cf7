// Stand-in for the Mobile Ads mediation adapter creator under its obfuscated name p8.
package ads.core;

public class p8 {
}
