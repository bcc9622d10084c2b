// Stand-in for the Chartboost SDK's delegate (com.chartboost.sdk.ChartboostDelegate).
package com.chartboost.sdk;

public interface ChartboostDelegate {
}
