/*
 * Stand-in for the ad mediation SDK's reward of a fully watched video (an ad service, not rebuilt).
 */
package com.bytedance.msdk.api.reward;

public class RewardItem {
}
