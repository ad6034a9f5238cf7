// Stand-in for the Mobile Ads RewardItem under its obfuscated name e0.b_2.
package e0;

public class b_2 {
}
