// Stand-in for Google Pay's masked wallet (com.google.android.gms.wallet.MaskedWallet); the app only
// keeps a field of this type.
package com.google.android.gms.wallet;

public final class MaskedWallet {
}
