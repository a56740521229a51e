/*
 * Stand-in for the Market billing service's binder interface (IMarketBillingService.aidl),
 * which no registry serves. Only the members that the app calls. A binder that is not a local
 * IMarketBillingService (the host gave none) is no billing service: asInterface gives null.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {

        public static IMarketBillingService asInterface(IBinder binder) {
            return binder instanceof IMarketBillingService ? (IMarketBillingService) binder : null;
        }
    }
}
