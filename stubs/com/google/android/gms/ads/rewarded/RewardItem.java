// Stand-in for Google Mobile Ads' RewardItem: the stand-in network's blank ad grants a blank reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
