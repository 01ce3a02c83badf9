// Stand-in for the Play licensing library (com.google.android.vending.licensing.StrictPolicy),
// which cannot be had: the policy that trusts only the server's latest answer.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
