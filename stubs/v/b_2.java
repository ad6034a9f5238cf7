// Stand-in for the Mobile Ads InitializationStatus under its obfuscated name v.b_2.
package v;

public interface b_2 {
}
