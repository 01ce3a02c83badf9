// Stand-in for the Play licensing library (com.google.android.vending.licensing.Policy), which
// cannot be had: the reason codes of an answer.
package com.google.android.vending.licensing;

public interface Policy {

	int NOT_LICENSED = 0x0231;
}
