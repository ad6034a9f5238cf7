// Stand-in for the Mobile Ads OnInitializationCompleteListener under its obfuscated name v.c_2.
package v;

public interface c_2 {
    void onInitializationComplete(b_2 status);
}
