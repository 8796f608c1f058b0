/*
 * Stand-in for the Answers kit of the Fabric crash-reporting service, which no registry serves.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
