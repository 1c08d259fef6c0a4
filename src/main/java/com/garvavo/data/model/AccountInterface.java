/*
 * Contract for a parcelable account with an ID, name, public key and pending flag.
 */
package com.garvavo.data.model;

import android.os.Parcelable;

public interface AccountInterface extends Parcelable {
   boolean equals(Object account);

   long getId();

   String getName();

   String getPublicKey();

   Boolean isPending();

   void testParcelable();
}
